// Stand-in for the phone's JSR-120 (Wireless Messaging API) type javax.wireless.messaging.MessageConnection.
// MicroEmulator lacks JSR-120 and no registry serves it; this holds only what SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
