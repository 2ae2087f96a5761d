package unnamed;

import cn.com.cyrotor.cls.system.GameConfig;
import java.util.Vector;

/**
 * Items sorted into five category lists indexed by the category byte from the item table, plus
 * gold and text notices.
 */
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

	public static InventoryItem createItem(String s, int i)
	{
		for (int j = 0; j < GameConfig.itemTable.length; j++)
		{
			if (GameConfig.itemTable[j][0].equals(s))
			{
				byte byte0 = -1;
				// Type words from the item table map to categories 0 to 4; an unknown word leaves
				// -1.
				if (GameConfig.itemTable[j][1].equals("武器"))
				{
					 byte0 = 0;
				}
				else if (GameConfig.itemTable[j][1].equals("恢复"))
				{
					byte0 = 1;
				}
				else if (GameConfig.itemTable[j][1].equals("成长"))
				{
					byte0 = 2;
				}
				else if (GameConfig.itemTable[j][1].equals("特殊"))
				{
					byte0 = 3;
				}
				else if (GameConfig.itemTable[j][1].equals("任务"))
				{
					byte0 = 4;
				}
				if (byte0 == 0)
				{
					String as[] = Util.split(GameConfig.itemTable[j][5], "|");
					int type = 0;
					// Field 5 is split on "|"; whether entries 0 and 2 are "null" gives skill type
					// 0, 1 or 2.
					if (!as[0].equals("null"))
					{
						if (!as[2].equals("null"))
						{
							type = 2;
						}
						else
						{
							type = 0;
						}
					}
					else if (!as[2].equals("null"))
					{
						type = 1;
					}

					return new Skill(s, byte0, Integer.parseInt(GameConfig.itemTable[j][2]),
							GameConfig.itemTable[j][3], GameConfig.itemTable[j][4], i, type, as);
				}
				else
				{
					return new InventoryItem(s, byte0, Integer.parseInt(GameConfig.itemTable[j][2]),
							GameConfig.itemTable[j][3], GameConfig.itemTable[j][4], i);
				}
			}
		}

		// Null when the name is not in the table; addItem would then throw on getCategory.
		return null;
	}

	public final void addItem(String resName, int quantity)
	{
		// An existing stack of the same name in any category is increased instead of adding a
		// duplicate.
		for (int i = 0; i < lists.length; i++)
		{
			for (int j = 0; j < lists[i].size(); j++)
			{
				InventoryItem item;
				if ((item = (InventoryItem) lists[i].elementAt(j)).getName().equals(resName))
				{
					item.addCount(quantity);
					return;
				}
			}
		}

		InventoryItem item = createItem(resName, quantity);
		lists[item.getCategory()].addElement(item);
	}

	public final void removeItem(InventoryItem item, int i)
	{
		// Removing as many as are held, or more, drops the entry entirely.
		if (item.getCount() > i)
		{
			item.subtractCount(i);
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
		// Returns null, not an empty array, for an empty category; category 0 yields a Skill
		// array.
		if (lists[category].size() > 0)
		{
			if (category == 0)
			{
				Skill as[] = new Skill[lists[category].size()];
				lists[category].copyInto(as);
				return as;
			}
			else
			{
				InventoryItem as1[] = new InventoryItem[lists[category].size()];
				lists[category].copyInto(as1);
				return as1;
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
		// The sign is ignored, so adding a negative amount still adds.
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
		// Gold stays within 0 to 9999999.
		gold = Math.max(Math.min(gold,9999999),0);
	}
}
