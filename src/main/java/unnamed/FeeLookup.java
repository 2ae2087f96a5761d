package unnamed;

/**
 * The fee table for a purchase. The billing service's own numbers are not part of the game:
 * every message goes to the made-up number 10000000, which is no real service number, at 1 yuan a
 * message and with no free message; the text is the four billing codes and the price.
 */
public final class FeeLookup
{
    public static FeeInfo lookup(String product, String channel, String code, String subCode, String price)
    {
        // The unit price is always 1 whatever price says; the codes are joined with no separator.
        return new FeeInfo(1, null, "短信号码10000000为虚构号码。", "10000000",
                product + channel + code + subCode + price);
    }
}
