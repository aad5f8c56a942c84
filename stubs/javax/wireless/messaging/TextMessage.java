// Stand-in for the phone's SMS API (javax.wireless.messaging, JSR 120), which no registry serves: called members only.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
