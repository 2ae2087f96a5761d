/*
 * The title menu. It draws either three fixed entries or, after the second entry is chosen, one
 * row per filled save slot with its thumbnail and save time. onKeyPressed moves a wrapping
 * selection through whichever list is shown and confirms or backs out. choose starts the
 * role-playing screen with no save or with the selected slot, exits, or builds the slot list from
 * GameConstants.saveSlots. The slots field decides which list is active.
 */
package cn.com.cyrotor.cls.system;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.Display;
import unnamed.RolePlayingCanvas;
import unnamed.SaveSlot;

/**
 * 主菜单：新游戏、继续游戏（选择存档位）、退出。
 */
public final class MainScreen extends BaseScreen
{
  /**
   * Order matters: choose treats index 0 as a new game, 2 as exit, and any other as the save list.
   */
  private static final String[] ITEMS = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u9000\u51fa" };

  private Display game = Display.getInstance();

  /**
   * Index into whichever list is shown.
   */
  private int selected;

  // 继续游戏时列出的存档，为 null 时显示主菜单
  private Vector slots;

  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
    g.setFont(Display.defaultFont);
    // Slot rows are 50 pixels high, which fits the 40-pixel thumbnail.
    int rowHeight = this.slots == null ? Display.defaultFont.getHeight() + 10 : 50;
    int count = this.slots == null ? ITEMS.length : this.slots.size();
    // Centres the block vertically: three rows of 30 pixels start 45 pixels above centerY.
    int y = this.game.centerY - count * rowHeight / 2;
    for (int i = 0; i < count; i++, y += rowHeight)
    {
      g.setColor(i == this.selected ? 0xFFFF00 : 0xFFFFFF);
      if (this.slots == null)
      {
        g.drawString(ITEMS[i], this.game.centerX, y, Graphics.HCENTER | Graphics.TOP);
        continue;
      }
      SaveSlot slot = (SaveSlot) this.slots.elementAt(i);
      // The thumbnail is drawn as a 40 by 40 ARGB block at x 20 with scan length 40, without
      // alpha.
      g.drawRGB(slot.thumbnail, 0, 40, 20, y, 40, 40, false);
      g.drawString((slot.slot + 1) + " " + slot.getSaveTimeText(), 70, y + 10, Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(0xFFFFFF);
    g.setFont(Display.softKeyFont);
    g.drawString("\u786e\u5b9a", 0, this.game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    if (this.slots != null)
      g.drawString("\u8fd4\u56de", this.game.screenWidth, this.game.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
  }

  public final void onKeyPressed(int key)
  {
    int count = this.slots == null ? ITEMS.length : this.slots.size();
    switch (this.game.getGameAction(key))
    {
    case 2:
      // Adding count before the modulo keeps the index non-negative: with 3 items, 0 moves to 2.
      this.selected = (this.selected + count - 1) % count;
      break;
    case 4:
      this.selected = (this.selected + 1) % count;
      break;
    case 1:
    case 131072:
      choose();
      break;
    case 262144:
      if (this.slots != null)
      {
        this.slots = null;
        // Going back puts the cursor on the entry that opened the list.
        this.selected = 1;
      }
    }
  }

  private void choose()
  {
    if (this.slots != null)
      this.game.setScreen(new RolePlayingCanvas((SaveSlot) this.slots.elementAt(this.selected)));
    else if (this.selected == 0)
      this.game.setScreen(new RolePlayingCanvas(null));
    else if (this.selected == 2)
      this.game.exit();
    else
    {
      // Continue lists the slots that hold a save; with none the menu stays.
      Vector v = new Vector();
      for (int i = 0; i < GameConstants.saveSlots.length; i++)
        if (GameConstants.saveSlots[i] != null)
          v.addElement(GameConstants.saveSlots[i]);
      // With no saved slot, slots stays null and the main menu remains.
      if (v.size() > 0)
      {
        this.slots = v;
        this.selected = 0;
      }
    }
  }
}
