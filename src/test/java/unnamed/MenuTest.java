/*
 * Drives the map's menus with keys through Host: each @Test passes a scenario name to Host.run,
 * which runs it in the MIDlet's class loader. Each scenario begins with MapTest.newGame and then
 * waitIdle, which also refreshes the shared game and menu fields from whatever screen the Display
 * currently shows, so they follow a canvas recreated by continue. Results are read through the
 * menu's private rows method, the inventory and private fields of the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.MainScreen;

/**
 * The map's menus through the keys: the game menu's status and items, save and continue, a branch
 * choice and a trade. The mall page is SmsTest's.
 */
public class MenuTest {

    @Test
    public void gameMenuShowsStatusAndItems() throws Throwable {
        Host.run(MenuTest.class, "statusAndItems");
    }

    @Test
    public void saveReturnAndContinue() throws Throwable {
        Host.run(MenuTest.class, "saveAndContinue");
    }

    @Test
    public void branchRunsTheChosenScript() throws Throwable {
        Host.run(MenuTest.class, "branch");
    }

    @Test
    public void tradeBuysAndRefusesWhenGoldIsShort() throws Throwable {
        Host.run(MenuTest.class, "trade");
    }

    /**
     * Reassigned by waitIdle on every poll that finds an idle map, not only by start.
     */
    private static RolePlayingCanvas game;
    private static MenuController menu;

    /** A new game, idle on its first map after its opening dialog. */
    private static void start() {
        MapTest.newGame();
        waitIdle(null);
    }

    /** Waits for check (if any), then until the current screen is a map waiting for the player. */
    private static void waitIdle(final Host.Check check) {
        // 30 seconds, as after continue the map loads from scratch.
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                Object screen = Host.get(Display.getInstance(), "screen");
                if (!(screen instanceof RolePlayingCanvas) || !((RolePlayingCanvas) screen).isIdle()) {
                    return false;
                }
                game = (RolePlayingCanvas) screen;
                menu = (MenuController) Host.get(game, "menu");
                return check == null || check.ok();
            }
        }, 30000);
    }

    /** The starting items of a new game, "name*count", one kind in the shipped data. */
    private static String startingItems() {
        // The value has the form "name*count"; saveAndContinue splits it at '*'.
        return new PropertyMap("/str/config_belonging.str").get("初始道具");
    }

    /**
     * rows is private, so it is called by reflection; each row is followed by a newline, so no
     * rows give an empty string.
     */
    private static String rows() throws Exception {
        Method m = MenuController.class.getDeclaredMethod("rows", new Class[0]);
        m.setAccessible(true);
        StringBuffer s = new StringBuffer();
        String[] rows = (String[]) m.invoke(menu, new Object[0]);
        for (int i = 0; i < rows.length; i++) {
            s.append(rows[i]).append('\n');
        }
        return s.toString();
    }

    public static void statusAndItems() throws Exception {
        start();
        // -6 opens the menu and fire opens its first entry, the status page, whose first row
        // starts with the leader's name, level, and HP over max HP.
        Host.press(-6);
        assertTrue(menu.isMenuShowing());
        Host.press(-5);
        PlayerData leader = game.getTeam()[0];
        String status = rows();
        assertTrue(status, status.startsWith(leader.getName() + " Lv1 HP" + leader.getHp() + "/" + leader.getMaxHp()));
        // Back closes the page; down and fire open the items page, where "name*count" reads "name
        // xcount".
        Host.press(-7);
        Host.press(-2);
        Host.press(-5);
        assertEquals(startingItems().replace("*", " x") + "\n", rows());
        Host.press(-7);
        Host.press(-7);
        assertFalse(menu.isMenuShowing());
    }

    public static void saveAndContinue() throws Exception {
        start();
        // 23 gold, two of one item and a position are saved; the gold and move made after saving
        // must not survive, so 100 plus 23 gives the 123 checked below.
        game.accept("player.addGold(23);player.addItem(木棍,2);player.setPosition(100,120)", game);
        // as on a map whose script names no scene
        Host.set(game, "sceneName", null);
        save(game);
        assertFalse(menu.isMenuShowing());
        game.accept("player.addGold(1);player.setPosition(60,120)", game);
        // menu, up to the last entry: back to the main menu
        Host.press(-6);
        Host.press(-1);
        Host.press(-5);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return Host.get(Display.getInstance(), "screen") instanceof MainScreen;
            }
        }, 5000);
        // continue, the only slot
        final RolePlayingCanvas old = game;
        // Down and fire pick continue and fire loads the slot; waitIdle waits for a new canvas
        // object, since the old one would also count as idle.
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        waitIdle(new Host.Check() {
            public boolean ok() {
                return game != old;
            }
        });
        assertEquals("home.map", Host.get(game, "mapFile"));
        assertEquals(100, game.getPlayer().getX());
        assertEquals(120, game.getPlayer().getY());
        assertEquals(123, game.getInventory().getGold());
        assertEquals(2, game.getInventory().findItem("木棍").getCount());
        String item = startingItems();
        assertEquals(Integer.parseInt(item.substring(item.indexOf('*') + 1)),
                game.getInventory().findItem(item.substring(0, item.indexOf('*'))).getCount());
        // Only the old man is on the loaded map.
        assertEquals(1, ((java.util.Vector) Host.get(game, "npcList")).size());
    }

    /** Saves into slot 1 through the game menu: menu, down twice to save, fire, slot 1. */
    static void save(final RolePlayingCanvas game) {
        Host.press(-6);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        // The save is done once slot 1, index 0 of saveSlots, holds data and the private saveState
        // is back to 0.
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return GameConstants.saveSlots[0] != null && ((Integer) Host.get(game, "saveState")).intValue() == 0;
            }
        }, 5000);
    }

    public static void branch() throws Exception {
        start();
        int gold = game.getInventory().getGold();
        // Each choice is a label, a key file and an index; picking the second with down and fire
        // adds 7 gold, as the check shows.
        game.accept("game.branch(甲,menu_branch.str,0,乙,menu_branch.str,1)", game);
        assertTrue(menu.isBranchShowing());
        // the back key cannot dismiss a choice
        Host.press(-7);
        assertTrue(menu.isBranchShowing());
        Host.press(-2);
        Host.press(-5);
        assertFalse(menu.isBranchShowing());
        assertEquals(gold + 7, game.getInventory().getGold());
    }

    public static void trade() throws Exception {
        start();
        Inventory bag = game.getInventory();
        // With 100 gold and the second ware costing 40, two buys leave 20; a third is refused,
        // leaving gold and count unchanged and showing a message.
        bag.setGold(100);
        game.accept("system.trade(木棍|霹雳弹)", game);
        assertTrue(menu.isTradeShowing());
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        assertEquals(20, bag.getGold());
        assertEquals(2, bag.findItem("霹雳弹").getCount());
        Host.press(-5);
        assertEquals(20, bag.getGold());
        assertEquals(2, bag.findItem("霹雳弹").getCount());
        assertEquals("金钱不足", Host.get(game, "messageText"));
        Host.press(-7);
        assertFalse(menu.isTradeShowing());
        // The first ware was never bought, so it is not in the bag.
        assertNull(bag.findItem("木棍"));
    }
}
