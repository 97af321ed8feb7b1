// Stand-in for the host platform's MessageChannels: the channels a message is sent through.
package kd.bos.message.api;

public enum MessageChannels {
    /** e-mail */
    EMAIL,
    /** short message */
    SMS,
    /** the system's message centre */
    MC
}
