/*
 * Stand-in for JSR-120 (Wireless Messaging API), the SMS billing service: the message that a
 * MessageConnection sends. The game calls none of its members.
 */
package javax.wireless.messaging;

/**
 * JSR-120 Message also declares getAddress, setAddress and getTimestamp.
 */
public interface Message
{
}
