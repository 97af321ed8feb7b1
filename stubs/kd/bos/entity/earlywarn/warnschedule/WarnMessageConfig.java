// Stand-in for the host platform's WarnMessageConfig: the messages a schedule sends and to whom.
package kd.bos.entity.earlywarn.warnschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;

public class WarnMessageConfig {

    private String singleContent;

    private boolean mergeSendMessage;

    private MessageContent mergeMessageContent;

    private String mergeContent;

    private String groupField;

    private final List<WarnMessageReceiverType> receiverTypes = new ArrayList<>();

    /** The template of the message sent for each object: text with ${field path} macros. */
    public String getSingleContent() {
        return singleContent;
    }

    public void setSingleContent(String singleContent) {
        this.singleContent = singleContent;
    }

    public boolean isMergeSendMessage() {
        return mergeSendMessage;
    }

    public MessageContent getMergeMessageContent() {
        return mergeMessageContent;
    }

    public String getMergeContent() {
        return mergeContent;
    }

    public String getGroupField() {
        return groupField;
    }

    public List<WarnMessageReceiverType> getReceiverTypes() {
        return receiverTypes;
    }
}
