/*
 * Callbacks that report whether a paid item's sending finished or was cancelled.
 */
package unnamed;

public interface SendListener
{

    void onSent(int itemIndex);

    void onCancelled(int itemIndex);

}
