// Stand-in for the host platform's WarnMessageReceiverTypeEnum: the kinds of message receivers.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

public enum WarnMessageReceiverTypeEnum {

    /** The person held in a field of the warned object. */
    RelationPerson
}
