package unnamed;

/**
 * One purchase's billing record from FeeLookup: the price of one message, the optional free first
 * message, the text shown to the player, and the number and text of each message sent.
 */
public final class FeeInfo
{
    /**
     * All fields are final and set once, so a record does not change after lookup.
     */
    private final int    unitPrice;
    private final String freeMessage;
    private final String infoText;
    private final String number;
    private final String text;

    public FeeInfo(int unitPrice, String freeMessage, String infoText, String number, String text)
    {
        this.unitPrice   = unitPrice;
        this.freeMessage = freeMessage;
        this.infoText    = infoText;
        this.number      = number;
        this.text        = text;
    }

    public final int getUnitPrice()
    {
        return unitPrice;
    }

    /**
     * Null when the purchase has no free first message.
     */
    public final String getFreeMessage()
    {
        return freeMessage;
    }

    public final String getInfoText()
    {
        return infoText;
    }

    public final String getNumber()
    {
        return number;
    }

    public final String getText()
    {
        return text;
    }
}
