/*
 * Keeps one current page as an int and drives and draws it. The open and show methods set the page
 * and the cursor, and keyPressed moves selectedIndex over the lines that rows() rebuilds on each
 * call. Confirms go to choose. close resets the page to NONE, clears scriptMenu and resumes the
 * world's timers, while the mall hands off to the SMS fee sender without that. paintPage draws
 * title(), rows() and the cursor highlight for every page kind.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;

/**
 * 地图上的菜单：游戏菜单（状态、物品、存档、读档、回主菜单）、商城、分支选择、交易，以及 HUD。
 */
public final class MenuController {

    // 当前页：0 无，1 游戏菜单，2 状态，3 物品，4 存档，5 读档，6 商城，7 分支，8 交易
    private static final int NONE = 0, MAIN = 1, STATUS = 2, ITEMS = 3, SAVE = 4, LOAD = 5, MALL = 6, BRANCH = 7,
            TRADE = 8;

    /**
     * The order matters: entries 0 to 3 map to the pages STATUS to LOAD by adding STATUS, and the
     * last entry returns to the main menu.
     */
    private static final String[] MAIN_ITEMS = { "\u72b6\u6001", "\u7269\u54c1", "\u5b58\u6863", "\u8bfb\u6863",
            "\u56de\u4e3b\u83dc\u5355" };

    // 商城列出 SMS_TEXTS 的前 9 行；第 9 行（复活）只在战斗中用
    private static final int MALL_ITEMS = 9;

    /**
     * Cleared by close; it is not read anywhere else here.
     */
    public boolean scriptMenu;
    public int selectedIndex;

    private RolePlayingCanvas world;
    private AnimationRenderer screen;
    private int page;

    // 分支的两个选项和脚本
    private String[] branchLabels, branchScripts;

    // 交易的货物（InventoryItem）
    private Vector goods = new Vector();

    public MenuController(RolePlayingCanvas world, AnimationRenderer screen, ResourceLoader animations, Image[] images) {
        this.world = world;
        this.screen = screen;
    }

    public final boolean isBranchShowing() {
        return page == BRANCH;
    }

    public final boolean isMenuShowing() {
        // This covers MAIN up to MALL, so a branch or a trade does not count as a menu.
        return page >= MAIN && page <= MALL;
    }

    public final boolean isTradeShowing() {
        return page == TRADE;
    }

    public final void openMainMenu() {
        page = MAIN;
        selectedIndex = 0;
    }

    /**
     * The mall page with the cursor on paid item index.
     */
    public final void openMenu(int index) {
        page = MALL;
        selectedIndex = index;
    }

    public final void showBranch(String labelA, String scriptA, String labelB, String scriptB) {
        branchLabels = new String[] { labelA, labelB };
        branchScripts = new String[] { scriptA, scriptB };
        page = BRANCH;
        selectedIndex = 0;
    }

    /**
     * Lists the goods for sale; buying takes each item's price from the team's gold. Only buying
     * is called.
     */
    public final void showTrade(Inventory goods, boolean buying) {
        // Flattens all item groups into one list, so the cursor index picks an item across groups.
        this.goods.removeAllElements();
        Vector[] groups = goods.getItemGroups();
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].size(); j++) {
                this.goods.addElement(groups[i].elementAt(j));
            }
        }
        page = TRADE;
        selectedIndex = 0;
    }

    /**
     * Up and down move the cursor, fire or the left soft key chooses, the right soft key goes
     * back; a branch has no way back.
     */
    public final void keyPressed(int key) {
        // The row count is rebuilt on each key, so a list that changed since the last paint still
        // wraps correctly.
        int count = rows().length;
        switch (Display.getInstance().getGameAction(key)) {
            case 2:
                if (count > 0 && page != STATUS) {
                    // Adding count before subtracting keeps the remainder non-negative: with 5
                    // rows, index 0 becomes (0 + 4) % 5 = 4. The status page has no cursor.
                    selectedIndex = (selectedIndex + count - 1) % count;
                }
                break;
            case 4:
                if (count > 0 && page != STATUS) {
                    selectedIndex = (selectedIndex + 1) % count;
                }
                break;
            case 1:
            case 0x20000:
                choose();
                break;
            case 0x40000:
                if (page >= STATUS && page <= LOAD) {
                    // Returns to the main menu with the cursor on the entry that opened this page;
                    // for example LOAD (5) gives index 3.
                    selectedIndex = page - STATUS;
                    page = MAIN;
                } else if (page != BRANCH) {
                    // All other pages close, but a branch ignores back and must be answered.
                    close();
                }
                break;
            default:
                break;
        }
    }

    private void choose() {
        switch (page) {
            case MAIN:
                if (selectedIndex == MAIN_ITEMS.length - 1) {
                    close();
                    world.returnToMainMenu();
                } else {
                    // Cursor 0 to 3 opens STATUS to LOAD, with the new page's cursor at the top.
                    page = STATUS + selectedIndex;
                    selectedIndex = 0;
                }
                break;
            // The items page is not listed here, so confirming on it does nothing.
            case STATUS:
                selectedIndex = 0;
                page = MAIN;
                break;
            case SAVE:
                close();
                // The menu is closed and the timers resumed before the save request is made.
                world.requestSave(selectedIndex);
                break;
            case LOAD:
                // An empty slot leaves the load page open and does nothing.
                if (GameConstants.saveSlots[selectedIndex] != null) {
                    close();
                    Display.getInstance().setScreen(new RolePlayingCanvas(GameConstants.saveSlots[selectedIndex]));
                }
                break;
            case MALL:
                // The timers stay paused: the world resumes them and reopens this page with the
                // result.
                String[] item = GameConstants.SMS_TEXTS[selectedIndex];
                // Fields 1 and 4 of the chosen row must parse as ints, or a NumberFormatException
                // leaves the menu already hidden. Field 4 is the same value the mall row shows as
                // its price.
                page = NONE;
                SmsFeeSender.getInstance().start(Integer.parseInt(item[1]), Integer.parseInt(item[4]), item[5], world);
                break;
            case BRANCH:
                close();
                // Closing first means that a script which opens another page is not undone by this
                // close.
                world.accept(branchScripts[selectedIndex], world);
                break;
            case TRADE:
                // Each confirm buys one unit of the item under the cursor; with too little gold,
                // only a message is shown and the page stays open.
                if (goods.size() > 0) {
                    InventoryItem goodsItem = (InventoryItem) goods.elementAt(selectedIndex);
                    Inventory inventory = world.getInventory();
                    if (inventory.getGold() < goodsItem.getPrice()) {
                        world.showInfo("\u91d1\u94b1\u4e0d\u8db3", 1000L);
                    } else {
                        inventory.spendGold(goodsItem.getPrice());
                        inventory.addItem(goodsItem.getName(), 1);
                        world.showInfo("\u8d2d\u4e70\u4e86" + goodsItem.getName(), 1000L);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void close() {
        page = NONE;
        scriptMenu = false;
        world.resumeTimers();
    }

    private String title() {
        switch (page) {
            case MAIN:
                return "\u83dc\u5355";
            case ITEMS:
            case TRADE:
                return "\u91d1\u94b1 " + world.getInventory().getGold();
            case MALL:
                return "\u5546\u57ce";
            case BRANCH:
                return "\u8bf7\u9009\u62e9";
            default:
                // This covers STATUS, SAVE and LOAD, whose titles are their main menu entries; for
                // example SAVE (4) gives index 2.
                return MAIN_ITEMS[page - STATUS];
        }
    }

    /**
     * The lines of the current page.
     */
    private String[] rows() {
        Vector rows = new Vector();
        switch (page) {
            case MAIN:
                // The main and branch pages return their arrays directly; the other pages build a
                // fresh list.
                return MAIN_ITEMS;
            case STATUS:
                PlayerData[] team = world.getTeam();
                for (int i = 0; i < team.length; i++) {
                    // Each team member who is present and in the team adds three lines, so the
                    // status page can be longer than the screen.
                    if (team[i] != null && team[i].isInTeam()) {
                        rows.addElement(team[i].getName() + " Lv" + team[i].getLevel() + " HP" + team[i].getHp() + "/"
                                + team[i].getMaxHp());
                        rows.addElement("\u7ecf\u9a8c" + team[i].getExp() + "/" + team[i].getMaxExp() + " \u653b\u51fb"
                                + team[i].getAttack() + " \u9632\u5fa1" + team[i].getDefense());
                        rows.addElement("\u8eab\u6cd5" + team[i].getAgility() + " \u8fd0\u6c14" + team[i].getLuck());
                    }
                }
                break;
            case ITEMS:
                Vector[] groups = world.getInventory().getItemGroups();
                for (int i = 0; i < groups.length; i++) {
                    for (int j = 0; j < groups[i].size(); j++) {
                        InventoryItem item = (InventoryItem) groups[i].elementAt(j);
                        rows.addElement(item.getName() + " x" + item.getCount());
                    }
                }
                break;
            case SAVE:
            case LOAD:
                for (int i = 0; i < GameConstants.saveSlots.length; i++) {
                    SaveSlot slot = GameConstants.saveSlots[i];
                    // Slots are shown numbered from 1, while the cursor index stays 0-based.
                    rows.addElement((i + 1) + " " + (slot == null ? "\u7a7a" : slot.getSaveTimeText()));
                }
                break;
            case MALL:
                for (int i = 0; i < MALL_ITEMS; i++) {
                    // Each row is field 0 followed by field 4, the amount that choose passes to
                    // the fee sender.
                    rows.addElement(GameConstants.SMS_TEXTS[i][0] + " " + GameConstants.SMS_TEXTS[i][4] + "\u5143");
                }
                break;
            case BRANCH:
                return branchLabels;
            case TRADE:
                for (int i = 0; i < goods.size(); i++) {
                    InventoryItem item = (InventoryItem) goods.elementAt(i);
                    rows.addElement(item.getName() + " " + item.getPrice());
                }
                break;
            default:
                break;
        }
        String[] lines = new String[rows.size()];
        rows.copyInto(lines);
        return lines;
    }

    public final void paintBranch(Graphics g) {
        paintPage(g);
    }

    public final void paintTrade(Graphics g) {
        paintPage(g);
    }

    public final void paintMenu(Graphics g) {
        paintPage(g);
    }

    /**
     * A panel with the title and the rows, the cursor row highlighted and scrolled into view,
     * and the soft key labels.
     */
    private void paintPage(Graphics g) {
        Display display = Display.getInstance();
        Font font = Display.defaultFont;
        int rowH = font.getHeight() + 6;
        String[] rows = rows();
        // Rows that fit below the title, capped by the row count. With a 320-pixel screen and a
        // font 14 pixels high, the row height is 20 and (320 - 40) / 20 - 1 = 13.
        int visible = Math.min(rows.length, (display.screenHeight - 40) / rowH - 1);
        // Scrolls so that a cursor past the window sits on the last visible row; with 13 visible
        // rows and cursor 15, top is 3. The status page always starts at row 0.
        int top = page == STATUS ? 0 : Math.max(0, selectedIndex - visible + 1);
        // Height of the visible rows plus the title row and 12 pixels of padding, centred on the
        // screen's middle.
        int h = (visible + 1) * rowH + 12;
        int y = display.centerY - (h >> 1);
        screen.draw(g, 10, y, display.screenWidth - 20, h, false);
        g.setFont(font);
        g.setColor(0x604020);
        g.drawString(title(), display.centerX, y + 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < visible; i++) {
            int rowY = y + 6 + (i + 1) * rowH;
            // The highlight is drawn before the text so the text stays on top; the status page has
            // no cursor to show.
            if (top + i == selectedIndex && page != STATUS) {
                screen.draw(g, 16, rowY - 3, display.screenWidth - 32, rowH, true);
            }
            g.setColor(0);
            g.drawString(rows[top + i], 20, rowY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.setFont(Display.softKeyFont);
        Display.drawString(g, 0, "\u786e\u5b9a", 0, display.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        // A branch gets no back label, matching keyPressed, which ignores back there.
        if (page != BRANCH) {
            Display.drawString(g, 0, "\u8fd4\u56de", display.screenWidth, display.screenHeight,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The leader's name and HP and the gold above the soft key labels; the world draws the time of
     * day and the scene name at the top.
     */
    public final void paintHud(Graphics g) {
        Display display = Display.getInstance();
        PlayerData[] team = world.getTeam();
        int i = 0;
        // Finds the first member in the team; the loop stops at the last index, so with nobody in
        // the team the last member is shown.
        while (i < team.length - 1 && !team[i].isInTeam()) {
            i++;
        }
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        g.setFont(Display.defaultFont);
        g.setColor(0xffffff);
        // The HP and gold line sits just above the soft key labels.
        int y = display.screenHeight - Display.softKeyFont.getHeight() - 2;
        Display.drawString(g, 0, team[i].getName() + " HP" + team[i].getHp() + "/" + team[i].getMaxHp() + " \u91d1\u94b1"
                + world.getInventory().getGold(), 2, y, Graphics.LEFT | Graphics.BOTTOM);
        g.setFont(Display.softKeyFont);
        Display.drawString(g, 0, "\u83dc\u5355", 0, display.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        Display.drawString(g, 0, "\u5546\u57ce", display.screenWidth, display.screenHeight,
                Graphics.RIGHT | Graphics.BOTTOM);
    }
}
