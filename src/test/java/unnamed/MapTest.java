/*
 * Drives a new game through Host: each public scenario builds or reuses the running game, presses
 * keys with Host.press and Host.hold, reads private state with Host.get, and checks positions,
 * events, items and screens. The @Test methods only hand a scenario name to Host.run, so each
 * scenario executes inside the MIDlet's class loader next to the game's classes. newGame leaves
 * the shared static fields game and player set, and waitFor, waitIdle and waitScene poll until the
 * game settles before a check, failing after 15 seconds. rules instead builds a Layer and two
 * Actors itself and calls move without any keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;

/**
 * The map jobs of a new game, played with keys in the host: walking, riding, talking, the
 * treasure box, the monster, map changes with day and night, scripts, and the pause.
 */
public class MapTest {

    /**
     * Shared by all scenarios and replaced by each newGame; check reads player to add its position
     * to a failure message.
     */
    static RolePlayingCanvas game;
    static Character player;

    /**
     * A new game on the first map; its script shows a hint, which fire closes. The player stands
     * at (80,112), the old man (NPC 10) at (232,96), the box at (48,176), the wolf at (160,320).
     */
    static void newGame() {
        // The canvas only runs once it is the Display's screen; the wait then polls the private
        // dialog field until the map's opening hint is visible.
        game = new RolePlayingCanvas(null);
        Display.getInstance().setScreen(game);
        waitFor(new Host.Check() {
            public boolean ok() {
                return ((FileUtil) Host.get(game, "dialog")).isVisible();
            }
        });
        // Fire closes the hint, and waitIdle waits for the script to end, so player is read from a
        // settled game.
        Host.press(-5);
        waitIdle();
        player = game.getPlayer();
    }

    /**
     * Every wait in these scenarios gives up after 15 seconds, half of what Host allows for
     * start-up.
     */
    static void waitFor(Host.Check c) {
        Host.waitUntil(c, 15000);
    }

    /**
     * Both must hold: the canvas reports idle and its private dialog is closed.
     */
    static void waitIdle() {
        waitFor(new Host.Check() {
            public boolean ok() {
                return game.isIdle() && ((FileUtil) Host.get(game, "dialog")).isVisible() == false;
            }
        });
    }

    /**
     * A scene counts as reached only when the private sceneName equals name and both the canvas
     * and its private screen renderer are idle, so checks never read the player while the renderer
     * is still busy.
     */
    static void waitScene(final String name) {
        waitFor(new Host.Check() {
            public boolean ok() {
                return name.equals(Host.get(game, "sceneName")) && game.isIdle()
                        && ((AnimationRenderer) Host.get(game, "screen")).isIdle();
            }
        });
    }

    /**
     * Failure messages carry the player's position once a game exists, since most checks are about
     * where the player ended up.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(player == null ? what : what + " (player at " + player.getX() + "," + player.getY() + ")");
        }
    }

    /**
     * Sums counts over every group, so two of one item count as 2; box compares this total before
     * and after opening.
     */
    static int itemCount() {
        Vector[] groups = game.getInventory().getItemGroups();
        int n = 0;
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].size(); j++) {
                n += ((InventoryItem) groups[i].elementAt(j)).getCount();
            }
        }
        return n;
    }

    public static void walk() {
        newGame();
        // Held left for 1.5 s from x 80, the player walks until the wall stops it at exactly x 24.
        Host.hold(-3, 1500);
        check(player.getX() == 24 && player.getY() == 112, "left stops at the wall");
        // Keypad 9 and 1 walk diagonally; only the direction of change is checked, as the distance
        // depends on timing.
        Host.hold(Canvas.KEY_NUM9, 600);
        check(player.getX() > 24 && player.getY() > 112, "9 walks down-right");
        int x = player.getX(), y = player.getY();
        Host.hold(Canvas.KEY_NUM1, 300);
        check(player.getX() < x && player.getY() < y, "1 walks up-left");
        // accept runs a script line at once; set below the old man at (232,96) and held up, the
        // player stops at y 120, which is 96 plus the 24-pixel box height, facing direction 1.
        game.accept("player.setPosition(232,160)", null);
        Host.hold(-1, 1500);
        check(player.getX() == 232 && player.getY() == 120 && player.getDirection() == 1, "up stops at the old man");
        // The camera fields are private, so they are read by reflection: x must be at least 202
        // (30 left of the player) and y within 40 of 120.
        int cx = ((Integer) Host.get(game, "cameraX")).intValue(), cy = ((Integer) Host.get(game, "cameraY")).intValue();
        check(cx >= 232 - 30 && Math.abs(cy - 120) <= 40, "camera follows: " + cx + "," + cy);
        // the wall across y 192..208 has a gap at x 128..192; the player's box is 16 wide
        game.accept("player.setPosition(130,186)", null);
        // At x 130 the 16-wide box reaches 8 to the left, to 122, into the wall; the down move
        // slides it to 136, whose box 128..144 starts at the gap's edge.
        Host.hold(-2, 400);
        check(player.getX() == 136 && player.getY() > 192, "down slides round the wall's end into the gap");
    }

    public static void ride() {
        newGame();
        // Star toggles riding; without the fee marked the player stays on foot in state 0 and the
        // renderer's private asideText shows a notice.
        Host.press(Canvas.KEY_STAR);
        check(player.getState() == 0 && "\u8bf7\u5230\u5546\u57ce\u6fc0\u6d3b".equals(Host.get(Host.get(game, "screen"), "asideText")),
                "unpaid: the mall notice, no ride");
        // markFee(0) marks the first fee as paid in static state that lives for the whole JVM; the
        // finally unmarks it so later scenarios in the same started game still see it unpaid.
        GameConstants.markFee(0);
        try {
            Host.sleep(1000);
            Host.press(Canvas.KEY_STAR);
            // Riding is state 2 and switches the player's animation to run_down.
            check(player.getState() == 2 && player.getAnimation().name.equals("run_down"), "paid: riding");
            Host.press(Canvas.KEY_STAR);
            check(player.getState() == 0, "off again");
        } finally {
            GameConstants.unmarkFee(0);
        }
    }

    public static void talk() {
        newGame();
        // Placed just below the old man, up turns the player toward him and fire starts his talk.
        game.accept("player.setPosition(232,130)", null);
        Host.press(-1);
        Host.press(-5);
        final FileUtil dialog = (FileUtil) Host.get(game, "dialog");
        // The dialog's text and portraits are private, so they are read by reflection; the first
        // line must carry two portraits.
        check(dialog.isVisible() && "\u5e74\u8f7b\u4eba\uff0c\u4f60\u9192\u4e86\u3002".equals(Host.get(dialog, "text"))
                && ((Animation[]) Host.get(dialog, "portraits")).length == 2, "first line with portraits");
        // Two more presses reach the third line; event 101, which the talk marks, is set only
        // after its last line.
        Host.press(-5);
        Host.press(-5);
        check(dialog.isVisible() && !game.isEventMarked("101"), "third line");
        Host.press(-5);
        waitIdle();
        check(game.isEventMarked("101"), "talk done");
        // With 101 marked, the same fire gives a different line, so the talk depends on that
        // event.
        Host.press(-5);
        check(dialog.isVisible() && "\u5357\u8fb9\u6709\u72fc\u51fa\u6ca1\uff0c\u5c0f\u5fc3\u3002".equals(Host.get(dialog, "text")),
                "second talk takes the other line");
    }

    public static void box() {
        newGame();
        int items = itemCount();
        // From (80,180), held left, the player stops at x 64 against the box at (48,176), which
        // opens it: event id 1 is marked and one item is added.
        game.accept("player.setPosition(80,180)", null);
        Host.hold(-3, 1000);
        check(player.getX() == 64 && game.isEventMarkedById(1) && itemCount() == items + 1, "box opened");
        // Stepping away with -4 and walking back into the box must not add a second item.
        Host.hold(-4, 300);
        Host.hold(-3, 600);
        check(itemCount() == items + 1, "opens once");
    }

    public static void monster() {
        newGame();
        // The first monster is the wolf; waiting until it leaves (160,320) proves it wanders
        // before the player is placed 40 above it.
        final MovingSprite wolf = (MovingSprite) ((Vector) Host.get(game, "monsterList")).elementAt(0);
        waitFor(new Host.Check() {
            public boolean ok() {
                return wolf.getX() != 160 || wolf.getY() != 320;
            }
        });
        game.accept("player.setPosition(" + wolf.getX() + "," + (wolf.getY() - 40) + ")", null);
        // isEngaged turns true once the wolf reacts to the player; the short sleep lets the
        // Display change screen before its private screen field is read.
        waitFor(new Host.Check() {
            public boolean ok() {
                return wolf.isEngaged();
            }
        });
        Host.sleep(200);
        Object screen = Host.get(Display.getInstance(), "screen");
        check(Host.get(game, "inBattle") == Boolean.TRUE && screen instanceof BattleCanvas, "battle started");
    }

    public static void changeMap() {
        newGame();
        // Up from (160,70) leaves the first map; the cellar places the player at (160,80) facing
        // direction 2.
        game.accept("player.setPosition(160,70)", null);
        Host.hold(-1, 1000);
        waitScene("\u5730\u7a96");
        check(player.getX() == 160 && player.getY() == 80 && player.getDirection() == 2, "arrived in the cellar");
        Host.hold(-1, 1000);
        waitScene("\u5c0f\u5c4b");
        check(player.getX() == 160 && player.getY() == 80, "back, the start script skipped");
        // timeIndex advances with each map change, reaching 2 after the two trips while it is
        // still day.
        check(((Integer) Host.get(game, "timeIndex")).intValue() == 2 && !game.isNightTime(), "two steps of the day");
        // The script moves the clock; night shows only after the next map change, which switches
        // the status animation to day_night and the map's animation set to home_night.ant.
        game.accept("time.setCurrent(false,5)", null);
        Host.hold(-1, 1000);
        waitScene("\u5730\u7a96");
        check(game.isNightTime() && ((Animation) Host.get(game, "statusAnimation")).name.equals("day_night")
                && Host.get(game, "antName").equals("home_night.ant"), "night falls");
        // Setting the clock back with true and crossing again plays night_day.
        game.accept("time.setCurrent(true,5)", null);
        Host.hold(-1, 1000);
        waitScene("\u5c0f\u5c4b");
        check(!game.isNightTime() && ((Animation) Host.get(game, "statusAnimation")).name.equals("night_day"), "day again");
    }

    public static void scripts() {
        newGame();
        // Loading the map already ran its own script (event 100) and the NPC's element script,
        // which set his portrait file.
        check(game.isEventMarked("100") && ((Npc) ((Vector) Host.get(game, "npcList")).elementAt(0)).portraitName
                .equals("portrait_npc_1.ant"), "map and element scripts ran");
        // Commands separated by ';' run in order; script.wait(800) holds the list, so 400 ms in
        // event 7 is marked but 8 not yet; a bracketed condition runs its command only when it
        // holds.
        game.accept("script.openScriptList;game.markEvent(7);script.wait(800);game.markEvent(8)[eventMarked(7)];"
                + "game.markEvent(9)[!eventMarked(7)];script.closeScriptList", null);
        Host.sleep(400);
        check(game.isEventMarked("7") && !game.isEventMarked("8"), "the list waits");
        waitIdle();
        check(game.isEventMarked("8") && !game.isEventMarked("9"), "conditions after the wait");
        // An item named none is not owned and counts 0, so "less than 1" holds and "more than 0"
        // does not.
        game.accept("game.markEvent(21)[player.isItemLessThan(none,1)];game.markEvent(22)[player.isItemMoreThan(none,0)]", null);
        check(game.isEventMarked("21") && !game.isEventMarked("22"), "an item not owned counts 0");
        // the player's scripted move leaves the old man's walk on its own line
        final Npc man = (Npc) ((Vector) Host.get(game, "npcList")).elementAt(0);
        // The check inside the poll fails at once if the old man leaves y 96 or walks past 216 on
        // his way left.
        game.accept("player.move(down,8,false);npc.moveTo(10,216,96,4)", null);
        waitFor(new Host.Check() {
            public boolean ok() {
                check(man.getX() >= 216 && man.getY() == 96, "the old man at " + man.getX() + "," + man.getY());
                return man.getX() == 216;
            }
        });
        // a path of one node: he walks to it and stays
        man.moveVertical = true;
        man.setVelocity(4);
        man.addNode(200, 96);
        waitFor(new Host.Check() {
            public boolean ok() {
                return man.getX() == 200;
            }
        });
        // 300 ms later he is still at 200 and pathIndex is 0, so a one-node path does not move him
        // on.
        Host.sleep(300);
        check(man.getX() == 200 && ((Integer) Host.get(man, "pathIndex")).intValue() == 0, "stays on his one node");
    }

    public static void pause() {
        newGame();
        // After pause and resume of the Display the game stays paused: left moves nothing until
        // star resumes it.
        Display.getInstance().pause();
        Display.getInstance().resume();
        Host.hold(-3, 300);
        check(player.getX() == 80 && Host.get(game, "paused") == Boolean.TRUE, "paused");
        Host.press(Canvas.KEY_STAR);
        Host.hold(-3, 300);
        check(player.getX() < 80, "goes on after *");
    }

    /**
     * Actor.move on a 160x160 layer with a block across y 80..96, an item at (40..56, 48..64) and
     * a second actor; the actors' boxes are 16x24 above their position.
     */
    public static void rules() {
        // The loaded animation only gives the actors a body; the Layer's short arguments make a 10
        // by 10 grid of 16-pixel cells, 160x160.
        Animation body = ResourceLoader.load("/ant/npc_1.ant").animations[0];
        Layer layer = new Layer((short) 10, (short) 10, (short) 16, (short) 16, "l", 0, false);
        layer.addBlock(new Item(0, 80, 160, 16, null));
        layer.addItem(new Item(40, 48, 16, 16, "door"));
        final Vector fired = new Vector();
        // Actor a starts at (48,40), so its box spans y 16..40.
        Actor a = new Actor(Animation.copyOf(body), 48, 40) {
        };
        layer.add(a);
        layer.add(new Actor(Animation.copyOf(body), 100, 60) {
        });
        a.setActorListener(new ActorListener() {
            public void accept(Object script, Object host) {
                fired.addElement(script);
            }
        });
        // Direction 2 moves down 12 to y 52; the box 28..52 now overlaps the item's 48..64, so the
        // listener fires once and move returns true.
        check(a.move(layer, 2, 12, 0, 0, false, false, false) && fired.size() == 1, "the item fires on entry");
        // Asked to go 100 further down, a stops with y at 80, the block's top, and move returns
        // false.
        check(!a.move(layer, 2, 100, 0, 0, false, false, false) && a.getY() == 80, "a block stops the move");
        // The two true flags, which let actors through below, still do not pass a block.
        check(!a.move(layer, 2, 10, 0, 0, true, true, false) && a.getY() == 80, "a block stops a monster too");
        // At y 90 the box 66..90 lies inside the block; moving up 30 to y 60 is allowed, and the
        // last flag skips events, so crossing the item does not fire again.
        a.setY(90);
        check(a.move(layer, 1, 30, 0, 0, false, false, true) && a.getY() == 60 && fired.size() == 1,
                "leaves the block it stands in; events ignored");
        // Direction 8 moves right; the second actor at (100,60) stops a at 84, 16 short of it.
        check(!a.move(layer, 8, 100, 0, 0, false, false, false) && a.getX() == 84, "the other actor stops it");
        // With the flags set, a passes through the actor: 84 plus 30 is 114.
        check(a.move(layer, 8, 30, 0, 0, true, true, false) && a.getX() == 114, "actors ignored");
        // The layer's right edge at 160 stops a at 159.
        check(!a.move(layer, 8, 100, 0, 0, false, false, false) && a.getX() == 159, "map edge");
        // the background cache paints what the tiles paint
        short[][] cells = new short[10][10];
        cells[3][2] = 1;
        // The same one-tile layer is painted twice, once without and once with its cache, into two
        // 64x64 views.
        layer = new Layer(cells, (short) 10, (short) 10, (short) 16, (short) 16, "l", 0, true);
        Image[] tiles = { null, Image.createImage(16, 16) };
        int[][] rgb = new int[2][64 * 64];
        for (int i = 0; i < 2; i++) {
            Image view = Image.createImage(64, 64);
            // Each view is first filled with the Graphics' default colour, so both passes start
            // from the same pixels.
            view.getGraphics().fillRect(0, 0, 64, 64);
            layer.setCacheEnabled(i == 1);
            layer.createCache(6, 6);
            layer.paint(view.getGraphics(), tiles, -10, -20, 0, 0, 64, 64, false);
            view.getRGB(rgb[i], 0, 64, 0, 0, 64, 64);
        }
        // The pixel at (30,36) must differ from the one at (20,36), so the tile was drawn at all,
        // and the two passes must match pixel for pixel.
        check(rgb[0][36 * 64 + 30] != rgb[0][36 * 64 + 20] && java.util.Arrays.equals(rgb[0], rgb[1]), "cache");
    }

    @Test
    public void walkTest() throws Throwable {
        Host.run(MapTest.class, "walk");
    }

    @Test
    public void rideTest() throws Throwable {
        Host.run(MapTest.class, "ride");
    }

    @Test
    public void talkTest() throws Throwable {
        Host.run(MapTest.class, "talk");
    }

    @Test
    public void boxTest() throws Throwable {
        Host.run(MapTest.class, "box");
    }

    @Test
    public void monsterTest() throws Throwable {
        Host.run(MapTest.class, "monster");
    }

    @Test
    public void changeMapTest() throws Throwable {
        Host.run(MapTest.class, "changeMap");
    }

    @Test
    public void scriptsTest() throws Throwable {
        Host.run(MapTest.class, "scripts");
    }

    @Test
    public void pauseTest() throws Throwable {
        Host.run(MapTest.class, "pause");
    }

    @Test
    public void rulesTest() throws Throwable {
        Host.run(MapTest.class, "rules");
    }
}
