// Stand-in for the host platform's AttachmentMarkListener.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    default void mark(AttachmentMarkEvent evt) {
    }
}
