/*
 * Stand-in for JSR-120 (Wireless Messaging API), the SMS billing service: a text message, with
 * only the member the game calls.
 */
package javax.wireless.messaging;

/**
 * The real interface also declares getPayloadText.
 */
public interface TextMessage extends Message
{
    void setPayloadText(String text);
}
