/*
 * Holds the player's items in five lists indexed by category, plus gold and a list of task
 * strings. Items are built by name from GameConfig.itemTable rows. Adding an item already held in
 * any list raises its count instead of making a second entry.
 */
package unnamed;

import cn.com.cyrotor.cls.system.GameConfig;
import java.util.Vector;

public final class Inventory
{

	private Vector lists[];

	private int gold;

	private Vector notices;

	public Inventory()
	{
		lists = (new Vector[] { new Vector(), new Vector(), new Vector(),
				new Vector(), new Vector() });
		gold = 0;
		notices = new Vector();
	}

	public static InventoryItem createItem(String name, int count)
	{
		for (int j = 0; j < GameConfig.itemTable.length; j++)
		{
			if (GameConfig.itemTable[j][0].equals(name))
			{
				// The type label in column 1 picks list 0 to 4; an unrecognized label leaves -1.
				byte category = -1;
				if (GameConfig.itemTable[j][1].equals("武器"))
				{
					 category = 0;
				}
				else if (GameConfig.itemTable[j][1].equals("恢复"))
				{
					category = 1;
				}
				else if (GameConfig.itemTable[j][1].equals("成长"))
				{
					category = 2;
				}
				else if (GameConfig.itemTable[j][1].equals("特殊"))
				{
					category = 3;
				}
				else if (GameConfig.itemTable[j][1].equals("任务"))
				{
					category = 4;
				}
				if (category == 0)
				{
					// Column 5 holds animation names split on "|", and slots 0 and 2 decide the
					// type. Both set gives 2, only slot 2 gives 1, and anything else gives 0; for
					// example, "a|b|null" gives 0.
					String anims[] = Util.split(GameConfig.itemTable[j][5], "|");
					int type = 0;
					if (!anims[0].equals("null"))
					{
						if (!anims[2].equals("null"))
						{
							type = 2;
						}
						else
						{
							type = 0;
						}
					}
					else if (!anims[2].equals("null"))
					{
						type = 1;
					}

					return new Skill(name, category, Integer.parseInt(GameConfig.itemTable[j][2]),
							GameConfig.itemTable[j][3], GameConfig.itemTable[j][4], count, type, anims);
				}
				else
				{
					return new InventoryItem(name, category, Integer.parseInt(GameConfig.itemTable[j][2]),
							GameConfig.itemTable[j][3], GameConfig.itemTable[j][4], count);
				}
			}
		}

		return null;
	}

	public final void addItem(String name, int quantity)
	{
		for (int i = 0; i < lists.length; i++)
		{
			for (int j = 0; j < lists[i].size(); j++)
			{
				InventoryItem item;
				if ((item = (InventoryItem) lists[i].elementAt(j)).getName().equals(name))
				{
					item.addCount(quantity);
					return;
				}
			}
		}

		InventoryItem item = createItem(name, quantity);
		lists[item.getCategory()].addElement(item);
	}

	public final void removeItem(InventoryItem item, int count)
	{
		// Removing as many as are held, or more, drops the whole entry.
		if (item.getCount() > count)
		{
			item.subtractCount(count);
		}
		else
		{
			lists[item.getCategory()].removeElement(item);
		}
	}

	public final InventoryItem findItem(String name)
	{
		for (int i = 0; i < lists.length; i++)
		{
			for (int j = 0; j < lists[i].size(); j++)
			{
				InventoryItem item;
				if ((item = (InventoryItem) lists[i].elementAt(j)).getName().equals(name))
				{
					return item;
				}
			}
		}

		return null;
	}

	public final InventoryItem[] getItems(int category)
	{
		if (lists[category].size() > 0)
		{
			// Category 0 returns a Skill array, since createItem builds Skill objects for that
			// category; an empty list returns null rather than an empty array.
			if (category == 0)
			{
				Skill skills[] = new Skill[lists[category].size()];
				lists[category].copyInto(skills);
				return skills;
			}
			else
			{
				InventoryItem items[] = new InventoryItem[lists[category].size()];
				lists[category].copyInto(items);
				return items;
			}
		}
		else
		{
			return null;
		}
	}

	public final int getGold()
	{
		return gold;
	}

	public final Vector[] getItemGroups()
	{
		// These are the live lists, so changes made through them change the inventory.
		return lists;
	}

	public final void addTask(String content)
	{
		notices.addElement(content);
	}

	public final void setGold(int amount)
	{
		gold = amount;
		clampGold();
	}

	public final Vector getTasks()
	{
		return notices;
	}

	public final void removeTask(String content)
	{
		notices.removeElement(content);
	}

	public final void addGold(int amount)
	{
		// The sign is dropped, so addGold(-50) still adds 50 and spendGold(-50) still subtracts
		// 50.
		gold += Math.abs(amount);
		clampGold();
	}

	public final void spendGold(int amount)
	{
		gold -= Math.abs(amount);
		clampGold();
	}

	private void clampGold()
	{
		// Keeps gold between 0 and 9999999.
		gold = Math.max(Math.min(gold,9999999),0);
	}
}
