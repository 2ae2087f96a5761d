/*
 * Stand-in for JSR-120 (Wireless Messaging API), the SMS billing service: the host lacks it.
 * Only the members the game calls are declared. The host's Connector knows no "sms:" scheme,
 * so no connection of this type is ever opened there and every purchase stays unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The real interface also has receive, setMessageListener and numberOfSegments.
 */
public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type, String address);

    void send(Message message) throws IOException;
}
