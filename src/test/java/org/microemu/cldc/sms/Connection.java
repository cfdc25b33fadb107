package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test class path only: MicroEmulator's Connector looks up "sms://" as the class
 * org.microemu.cldc.sms.Connection. While {@link #paid} is false (the default) there is no sms
 * line, exactly as with the stand-in alone, so every payment answers unpaid; a test sets it to
 * let the sends go through. Nothing outside the tests can see this class.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) {
        sent++;
    }

    public void close() {
    }
}
