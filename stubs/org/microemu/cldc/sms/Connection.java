// Stand-in for the phone's SMS service: MicroEmulator opens "sms://<number>" through this class. A sent message is
// printed on standard output as "SMS to <number>: <text>"; an address that is not a phone number is refused.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static final String PREFIX = "sms://";

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    /**
     * Any type gives a text message here, whereas JSR 120 throws IllegalArgumentException for an
     * unknown type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        String number = text.address.startsWith(PREFIX) ? text.address.substring(PREFIX.length()) : text.address;
        if (!number.matches("\\+?[0-9]+")) {
            throw new IOException("not a phone number: " + number);
        }
        System.out.println("SMS to " + number + ": " + text.payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address = "";
        private String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
