package unnamed;

/**
 * An item stack of the inventory: name, category (0 weapon, 1 healing, 2 growth, 3 special, 4
 * quest, -1 unknown), price, description (column 3), effect (column 4) and count.
 */
public class InventoryItem
{

	private String name;

	private int category;

	private int price;

	private String description;

	private String effect;

	private int count;

	public InventoryItem(String name, int category, int price, String description, String effect, int count)
	{
		this.name = name;
		this.category = category;
		this.price = price;
		this.description = description;
		this.effect = effect;
		this.count = count;
	}

	public final String getName()
	{
		return name;
	}

	public final int getCategory()
	{
		return category;
	}

	public final int getPrice()
	{
		return price;
	}

	/**
	 * Column 4: an applyEffects string ("restoreHP(100)") for weapons and healing items, or one
	 * battle script per hero separated by "|" for special items.
	 */
	public final String getEffect()
	{
		return effect;
	}

	public final int getCount()
	{
		return count;
	}

	public final void addCount(int n)
	{
		// No bound is applied: n is added as given, negative included.
		count += n;
	}

	public final void subtractCount(int n)
	{
		count -= n;
	}
}
