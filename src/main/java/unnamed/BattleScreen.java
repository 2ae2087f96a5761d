package unnamed;

import java.util.Vector;

import cn.com.cyrotor.cls.system.AnimationRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle menu and HUD: the team's status, the command menu of the acting hero (attack, item,
 * special, healing item, shop, escape), the item and target lists, floating numbers and effects,
 * status icons and the victory panel, which also hands the experience to the team.
 */
public final class BattleScreen
{

	/**
	 * Order matters: index 1 and 3 open item lists and 0 and 2 do not, which cancel and paint both
	 * assume.
	 */
	private static final String[] COMMANDS = { "攻击", "道具", "绝技", "恢复", "商店", "逃跑" };

	private ResourceLoader ui;

	private Image[] uiImages;

	private HeroUnit[] heroes;

	private EnemyUnit[] enemies;

	private Inventory inventory;

	/** The seat of the acting hero, -1 for none. */
	private int selected = -1;

	private int menuIndex;

	/** 0 the commands, 1 an item list, 2 a target list. */
	private int level;

	private InventoryItem[] list;

	private boolean shopList;

	private int itemIndex;

	private BattleUnit[] units;

	private int unitIndex;

	private boolean messageVisible = true;

	/** Holds input for a moment after a hero is selected, so a key meant for the last one is not taken. */
	private CountdownTimer menuTimer = new CountdownTimer(0);

	/** Floating effects: {Integer value or Animation, long[] {x, y, kind, end time}}. */
	private Vector effects = new Vector();

	private String[] result;

	public BattleScreen(ResourceLoader ui, Image[] uiImages, HeroUnit[] heroes, EnemyUnit[] enemies, Inventory inventory)
	{
		this.ui = ui;
		this.uiImages = uiImages;
		this.heroes = heroes;
		this.enemies = enemies;
		this.inventory = inventory;
	}

	public final void selectCharacter(int seat)
	{
		selected = seat;
		// Any new selection, -1 included, returns to the command row.
		level = 0;
		if (seat >= 0)
		{
			// For 200 ms after this, isTimerIdle is false.
			menuTimer.setDuration(200);
			menuTimer.reset();
			menuTimer.run();
		}
	}

	public final boolean hasSelection()
	{
		return selected >= 0;
	}

	public final boolean isTimerIdle()
	{
		return menuTimer.getRemaining() == 0;
	}

	public final int getMenuIndex()
	{
		return menuIndex;
	}

	public final void setMenuIndex(int index)
	{
		menuIndex = index;
	}

	public final boolean isItemMenuOpen()
	{
		return level == 1;
	}

	public final boolean isUnitMenuOpen()
	{
		return level == 2;
	}

	/**
	 * Opens the target list: the living enemies, or every hero (a dead one can be revived).
	 */
	public final void setTargetMode(boolean onEnemies)
	{
		units = onEnemies ? enemies : heroes;
		// Starting at -1 lets nextTarget land on index 0, or on the first living enemy after it.
		unitIndex = -1;
		level = 2;
		nextTarget();
	}

	public final BattleUnit getCurrentUnit()
	{
		// Null outside the target list.
		return level == 2 ? units[unitIndex] : null;
	}

	public final void showItemsOf(int category)
	{
		showItems(inventory.getItems(category));
		// Must come after showItems, which sets shopList; inventory lists show counts, other lists
		// show prices.
		shopList = false;
	}

	public final void showItems(InventoryItem[] items)
	{
		list = items;
		shopList = true;
		itemIndex = 0;
		level = 1;
	}

	public final int getItemIndex()
	{
		return itemIndex;
	}

	public final void previousTarget()
	{
		move(-1);
	}

	public final void nextTarget()
	{
		move(1);
	}

	/** Moves the cursor of the open list, wrapping round; a target list skips dead enemies. */
	private void move(int step)
	{
		if (level == 0)
		{
			// Adding the length keeps the sum non-negative on a step of -1: index 0 of 6 goes to
			// 5.
			menuIndex = (menuIndex + step + COMMANDS.length) % COMMANDS.length;
		}
		else if (level == 1 && list != null)
		{
			itemIndex = (itemIndex + step + list.length) % list.length;
		}
		else if (level == 2)
		{
			// At most one full lap, so the loop ends even when every enemy is dead.
			for (int i = 0; i < units.length; i++)
			{
				unitIndex = (unitIndex + step + units.length) % units.length;
				if (units == heroes || !units[unitIndex].isDead())
				{
					return;
				}
			}
		}
	}

	/** Closes the lists once the hero has acted. */
	public final void reset()
	{
		level = 0;
		selected = -1;
	}

	/** Goes back one level: from the targets to the item list they came from, or to the commands. */
	public final void cancel()
	{
		// Targets reached from the item or healing command go back to that list; the others go to
		// the commands.
		level = level == 2 && (menuIndex == 1 || menuIndex == 3) ? 1 : 0;
	}

	public final void setMessageVisible(boolean visible)
	{
		messageVisible = visible;
	}

	/**
	 * The victory panel: every member on the team gains exp, and level-ups are listed.
	 */
	public final void showResult(int exp, int gold, String loot, PlayerData[] team)
	{
		Vector lines = new Vector();
		lines.addElement("战斗胜利");
		lines.addElement("经验 +" + exp);
		lines.addElement("金钱 +" + gold);
		lines.addElement("物品 " + (loot.length() > 0 ? loot : "无"));
		for (int i = 0; i < team.length; i++)
		{
			// Only members in the team gain exp; a line is listed when addExp returns true.
			if (team[i].isInTeam() && team[i].addExp(exp))
			{
				lines.addElement(team[i].getName() + " 升到 " + team[i].getLevel() + " 级");
			}
		}
		result = new String[lines.size()];
		lines.copyInto(result);
	}

	public final void drawNamedImage(Graphics g, String name, int x, int y)
	{
		ui.getAnimation(name).draw(g, uiImages, x, y, 0, 0, 240, 320, null);
	}

	/** A floating number; kind 1 is a gain (green), 2 a loss (red); the style is not used. */
	public final void addEffect(int value, int ms, int x, int y, int kind, int style)
	{
		// The end time is absolute, so update can drop the effect by comparing it with the clock.
		effects.addElement(new Object[] { new Integer(value), new long[] { x, y, kind, System.currentTimeMillis() + ms } });
	}

	/** A floating clip of battle_ui.ant, such as "dodge" or "combo". */
	public final void addNamedEffect(String name, int ms, int x, int y, int kind)
	{
		// A copy, so each effect keeps its own frame position apart from the loader's clip.
		Animation a = Animation.copyOf(ui.getAnimation(name));
		a.play();
		effects.addElement(new Object[] { a, new long[] { x, y, kind, System.currentTimeMillis() + ms } });
	}

	/** Effects rise and expire. */
	public final void update()
	{
		long now = System.currentTimeMillis();
		// Walking backwards keeps a removal from skipping the next element.
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Object[] e = (Object[]) effects.elementAt(i);
			long[] p = (long[]) e[1];
			if (p[3] <= now)
			{
				effects.removeElementAt(i);
			}
			else
			{
				// Rises one pixel per update.
				p[1]--;
				if (e[0] instanceof Animation)
				{
					((Animation) e[0]).advance();
				}
			}
		}
	}

	public final void paint(Graphics g)
	{
		Font font = Display.defaultFont;
		int h = font.getHeight() + 2;
		g.setFont(font);
		g.setClip(0, 0, 240, 320);
		if (messageVisible)
		{
			// team status along the bottom
			int top = 320 - heroes.length * h - 4;
			AnimationRenderer.drawShade(g, 0, top, 240, 320 - top);
			for (int i = 0; i < heroes.length; i++)
			{
				HeroUnit u = heroes[i];
				g.setColor(i == selected ? 0xffff00 : 0xffffff);
				g.drawString(u.getName(), 4, top + 2 + i * h, 20);
				g.drawString("生命 " + u.getHp() + "/" + u.getMaxHp(), 70, top + 2 + i * h, 20);
				g.drawString("怒 " + u.getActionPoints(), 236, top + 2 + i * h, 24);
			}
			if (selected >= 0)
			{
				// the commands in a row along the top
				AnimationRenderer.drawShade(g, 0, 0, 240, h + 4);
				for (int i = 0; i < COMMANDS.length; i++)
				{
					g.setColor(i == menuIndex ? (level == 0 ? 0xffff00 : 0xc0c0c0) : 0xffffff);
					// Anchor 17 centres each label; 20 + i * 40 spreads the six across 240 pixels.
					g.drawString(COMMANDS[i], 20 + i * 40, 2, 17);
				}
				if (level >= 1 && menuIndex != 0 && menuIndex != 2)
				{
					String[] names = new String[list == null ? 1 : list.length];
					names[0] = "无";
					for (int i = 0; list != null && i < list.length; i++)
					{
						names[i] = list[i].getName() + (shopList ? " " + list[i].getPrice() + "金" : " x" + list[i].getCount());
					}
					// Keeps the cursor inside a six-row window: itemIndex 8 shows rows 3 to 8.
					int first = Math.max(0, itemIndex - 5);
					AnimationRenderer.drawShade(g, 40, h + 6, 160, Math.min(6, names.length) * h + 4);
					for (int i = first; i < names.length && i < first + 6; i++)
					{
						g.setColor(i == itemIndex ? (level == 1 ? 0xffff00 : 0xc0c0c0) : 0xffffff);
						g.drawString(names[i], 44, h + 8 + (i - first) * h, 20);
					}
				}
				if (level == 2)
				{
					// the cursor over the target
					BattleUnit u = units[unitIndex];
					g.setColor(0xffff00);
					// A downward triangle from 66 to 58 pixels above the unit's y.
					g.fillTriangle(u.getX() - 6, u.getY() - 66, u.getX() + 6, u.getY() - 66, u.getX(), u.getY() - 58);
				}
			}
		}
		for (int i = 0; i < effects.size(); i++)
		{
			Object[] e = (Object[]) effects.elementAt(i);
			long[] p = (long[]) e[1];
			if (e[0] instanceof Animation)
			{
				((Animation) e[0]).draw(g, uiImages, (int) p[0], (int) p[1], 0, 0, 240, 320, null);
			}
			else
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(p[2] == 1 ? 0x00ff00 : 0xff0000);
				// The sign comes from the kind, so value is passed as a magnitude: 35 of kind 2
				// shows "-35" in red.
				Display.drawString(g, 0, (p[2] == 1 ? "+" : "-") + e[0], (int) p[0], (int) p[1], 17);
			}
		}
		if (result != null)
		{
			g.setClip(0, 0, 240, 320);
			// Centres the panel on y 160: five lines at h = 18 start at 115.
			int top = 160 - result.length * h / 2;
			AnimationRenderer.drawShade(g, 30, top - 6, 180, result.length * h + 12);
			g.setColor(0xffffff);
			for (int i = 0; i < result.length; i++)
			{
				g.drawString(result[i], 120, top + i * h, 17);
			}
		}
	}
}
