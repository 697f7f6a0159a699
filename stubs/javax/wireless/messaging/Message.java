// Stand-in for the phone's JSR-120 (Wireless Messaging API) type javax.wireless.messaging.Message.
// MicroEmulator lacks JSR-120 and no registry serves it; SmsSender uses the type only.
package javax.wireless.messaging;

public interface Message {
}
