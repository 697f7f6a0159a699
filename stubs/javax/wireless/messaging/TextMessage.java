// Stand-in for the phone's JSR-120 (Wireless Messaging API) type javax.wireless.messaging.TextMessage.
// MicroEmulator lacks JSR-120 and no registry serves it; this holds only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
