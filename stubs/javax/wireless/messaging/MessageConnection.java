// Stand-in for the WMA API (javax.wireless.messaging), which no registry serves.
// Only what SmsPayment.sendSms calls. Nothing implements it: the emulator offers no
// sms connection, so a payment never reaches send() and always answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
