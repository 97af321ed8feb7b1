// Stand-in for the base-service app's MsgTemplateConstants: the message template keys and the send statuses.
package kd.sihc.soebs.common.constants;

public interface MsgTemplateConstants {

    /** A message template. */
    String MSG_TEMPLATE = "soebs_msgtemplate";

    /** A variable that a use scene's templates may hold. */
    String TEMP_VARIABLE = "soebs_tempvariable";

    /** A message sent, as the message centre keeps it. */
    String MESSAGE = "msg_message";

    /** The slide form that previews a filled template. */
    String PREVIEW_FORM = "soebs_msgtemplatepreview";

    /** Send status of a message that reached its receiver. */
    String SEND_SUCCESS = "1";

    /** Send status of a message that could not be sent. */
    String SEND_FAIL = "0";
}
