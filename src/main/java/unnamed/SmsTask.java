package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one message of a purchase for SmsFeeSender, then moves it on: to sending the next message
 * once this one is counted and stored, or to the paused page when the send fails.
 */
public final class SmsTask implements Runnable
{
    private final SmsFeeSender sender;

    public SmsTask(SmsFeeSender sender)
    {
        this.sender = sender;
    }

    public final void run()
    {
        // Marks the sender busy while this message goes out. In this method only the failure path
        // sets it back.
        sender.idle = false;
        FeeInfo info = SmsFeeSender.getFeeInfo(sender);
        try
        {
            // The address is rebuilt from the current fee info on every run.
            SmsFeeSender.setAddress(sender, "sms://" + info.getNumber());
            // One connection serves every message of the purchase.
            if (SmsFeeSender.getConnection(sender) == null)
            {
                SmsFeeSender.setConnection(sender,
                        (MessageConnection) Connector.open(SmsFeeSender.getAddress(sender)));
            }
            MessageConnection connection = SmsFeeSender.getConnection(sender);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE,
                    SmsFeeSender.getAddress(sender));
            message.setPayloadText(info.getText());
            connection.send(message);
        }
        catch (Exception e)
        {
            // No messaging here, or the player refused: the sender waits on the paused page.
            SmsFeeSender.closeConnection(sender);
            // idle is reset before advancing, so the paused page starts with the sender free.
            sender.idle = true;
            SmsFeeSender.advance(sender, SmsFeeSender.ST_PAUSED);
            return;
        }
        // The count rises only after send returned, so a failed send is neither counted nor
        // stored.
        int sent = SmsFeeSender.getSentCount(sender) + 1;
        SmsFeeSender.setSentCount(sender, sent);
        // Stored after each message rather than once at the end of the purchase.
        SmsFeeSender.storeSentCount(sent);
        if (sent >= SmsFeeSender.getTotalCount(sender))
        {
            // Only the last message of the purchase closes the shared connection.
            SmsFeeSender.closeConnection(sender);
        }
        SmsFeeSender.advance(sender, SmsFeeSender.ST_SENDING);
    }
}
