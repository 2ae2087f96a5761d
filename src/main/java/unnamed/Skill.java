package unnamed;

/**
 * A weapon stack (category 0). Its animations are "anim1|hit1|anim2|hit2": the attacker's clip and
 * the target's hit-reaction clip of the first (melee) and the second (ranged) form; type 0 has only
 * the first form, 1 only the second, 2 both.
 */
public final class Skill extends InventoryItem
{

	private int type;

	private String[] anims;

	public Skill(String name, int category, int price, String description, String effect, int count, int type, String[] anims)
	{
		super(name, category, price, description, effect, count);
		this.type = type;
		// Stored as given, not copied. The animation getters read indexes 0 to 3, so the array
		// needs four entries even when type leaves one form unused.
		this.anims = anims;
	}

	/** The weight of the random weapon pick is the number held. */
	public final int getWeight()
	{
		return getCount();
	}

	public final int getType()
	{
		return type;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	public final String getFirstAnim()
	{
		return anims[0];
	}

	public final String getFirstHitAnim()
	{
		return anims[1];
	}

	public final String getSecondAnim()
	{
		return anims[2];
	}

	public final String getSecondHitAnim()
	{
		return anims[3];
	}
}
