/*
 * Drives the running game from a test thread: each JUnit method passes the name of a static
 * scenario to Host.run, and the scenarios press keys through Host and wait on private fields read
 * by reflection. The scenarios share one RolePlayingCanvas in rpc, which is started through the
 * menus once and rebuilt for each later game. Dice are fixed by reseeding Util's shared Random
 * with rig, and hits are forced with BattleCanvas.defaultAccuracy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.MainScreen;

/**
 * Battles as a player meets them: from a map monster and from game.fight, the commands, the
 * shop, escape, victory and defeat; then the rules the turns rest on.
 */
public class BattleTest {

    /**
     * Device codes for the fire key and the right soft key; EngineTest shows them arriving as bits
     * 1 and 0x40000.
     */
    static final int FIRE = -5, RIGHT_SOFT = -7;

    static RolePlayingCanvas rpc;

    @Test
    public void monsterAndScriptStartBattlesEscapeAndVictory() throws Throwable {
        Host.run(BattleTest.class, "mapBattles");
    }

    /** A touching monster starts a random battle, escaped; game.fight starts a boss battle, won. */
    public static void mapBattles() throws Exception {
        final RolePlayingCanvas map = newGame();
        final Object scene = Host.get(map, "sceneName");
        // The wolf is moved inside the frame lock so the game loop sees both coordinates together;
        // placing it 4 pixels right of the player is what starts the battle.
        locked(new Runnable() {
            public void run() {
                MovingSprite wolf = (MovingSprite) ((Vector) Host.get(map, "monsterList")).elementAt(0);
                Actor player = (Actor) Host.get(map, "player");
                wolf.setX(player.getX() + 4);
                wolf.setY(player.getY());
            }
        });
        BattleCanvas bc = battle();
        assertFalse(((Boolean) Host.get(bc, "isBossFight")).booleanValue());
        int count = ((Integer) Host.get(bc, "enemyCount")).intValue();
        // A random battle brings one or two enemies.
        assertTrue(count == 1 || count == 2);
        heroTurn(bc);
        // The next randomInt(0, 1) after the escape key gives 0, and with it the map is expected
        // to come back.
        rig(2, 0);
        Host.press(Canvas.KEY_NUM6);
        backOnMap(map);

        bc = fight(map);
        // The script fight leaves seat 0 empty and seats the boss at 1.
        assertNull(enemy(bc, 0));
        assertNotNull(enemy(bc, 1));
        heroTurn(bc);
        Host.press(Canvas.KEY_NUM6);
        // Escape is refused in this fight, and the battle screen stays current.
        assertEquals("不能逃跑", Host.get(bc, "pendingMessage"));
        assertSame(bc, Host.get(Display.getInstance(), "screen"));

        final Inventory inv = map.getInventory();
        final PlayerData member = map.getTeam()[0];
        final int gold = inv.getGold(), exp = member.getExp(), level = member.getLevel();
        int potions = count(inv, "金创药"), bombs = count(inv, "霹雳弹");
        // One hp and full accuracy make the first attack win; battle state 3 is the won state,
        // checked by the result on the menu and by 500 gold added.
        Host.set(enemy(bc, 1), "hp", new Integer(1));
        BattleCanvas.defaultAccuracy = 100;
        Host.press(Canvas.KEY_NUM1);
        Host.press(FIRE);
        waitState(bc, 3);
        assertNotNull(Host.get(Host.get(bc, "battleMenu"), "result"));
        assertEquals(gold + 500, inv.getGold());
        // boss lv 3: exp lv*2 = 6, times 5
        assertTrue(member.getLevel() > level || member.getExp() == exp + 30);
        String loot = (String) Host.get(bc, "lootLog");
        // Each loot name in lootLog adds one item, so each count grows by that name's occurrences.
        assertEquals(potions + occurrences(loot, "金创药"), count(inv, "金创药"));
        assertEquals(bombs + occurrences(loot, "霹雳弹"), count(inv, "霹雳弹"));
        backOnMap(map);
        // The map returns to the same scene it left.
        assertEquals(scene, Host.get(map, "sceneName"));
    }

    @Test
    public void attackDamageDodgeCritical() throws Throwable {
        Host.run(BattleTest.class, "attack");
    }

    public static void attack() throws Exception {
        newGame();
        // bare hands: no weapon roll before the critical roll
        InventoryItem[] weapons = rpc.getInventory().getItems(0);
        for (int i = 0; weapons != null && i < weapons.length; i++) {
            rpc.getInventory().removeItem(weapons[i], weapons[i].getCount());
        }
        final BattleCanvas bc = fight(rpc);
        final BattleUnit boss = enemy(bc, 1), hero = hero(bc);
        // Both sides get 99999 hp so no hit ends the battle during the test.
        sturdy(hero);
        sturdy(boss);
        // Plain damage is attack minus armor; the asserts allow 90% to 110% of it, so a base of 50
        // gives 45..55.
        int base = hero.getAttack() - boss.getArmor();

        heroTurn(bc);
        BattleCanvas.defaultAccuracy = 100;
        int hp = boss.getHp();
        Host.press(Canvas.KEY_NUM1);
        // The next randomInt(0, 99) gives 99, and the hit is expected at normal strength.
        rig(100, 99);
        Host.press(FIRE);
        heroTurn(bc);
        assertBetween(base * 9 / 10, base * 11 / 10, hp - boss.getHp());

        // Accuracy 0 makes the hero miss: the boss reaches state 4, an Animation is the last entry
        // in the menu's effects, and its hp is unchanged.
        BattleCanvas.defaultAccuracy = 0;
        hp = boss.getHp();
        Host.press(Canvas.KEY_NUM1);
        Host.press(FIRE);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return boss.getState() == 4;
            }
        }, 3000);
        Vector effects = (Vector) Host.get(Host.get(bc, "battleMenu"), "effects");
        assertTrue(((Object[]) effects.lastElement())[0] instanceof Animation);
        heroTurn(bc);
        assertEquals(hp, boss.getHp());

        BattleCanvas.defaultAccuracy = 100;
        hp = boss.getHp();
        // A critical is 1.5 times attack before armor, in integer math: attack 40 and armor 10
        // give 50.
        int crit = hero.getAttack() * 15 / 10 - boss.getArmor();
        Host.press(Canvas.KEY_NUM1);
        // A roll of 0 gives the critical; the test then waits for the hero's state 7.
        rig(100, 0);
        Host.press(FIRE);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return hero.getState() == 7;
            }
        }, 2000);
        heroTurn(bc);
        assertBetween(crit * 9 / 10, crit * 11 / 10, hp - boss.getHp());
    }

    @Test
    public void healingItemSpecialItemAndRage() throws Throwable {
        Host.run(BattleTest.class, "items");
    }

    public static void items() throws Exception {
        newGame();
        final Inventory inv = rpc.getInventory();
        inv.addItem("金创药", 1);
        inv.addItem("霹雳弹", 1);
        rpc.getTeam()[0].setRage(100);
        final BattleCanvas bc = fight(rpc);
        final HeroUnit hero = hero(bc);
        final BattleUnit boss = enemy(bc, 1);
        sturdy(boss);
        BattleCanvas.defaultAccuracy = 100;

        heroTurn(bc);
        // From 20 hp, one 金创药 brings the hero to 120.
        Host.set(hero, "hp", new Integer(20));
        int potions = count(inv, "金创药");
        Host.press(Canvas.KEY_NUM4);
        Host.press(FIRE);
        Host.press(FIRE);
        assertEquals(120, hero.getHp());
        assertEquals(potions - 1, count(inv, "金创药"));

        heroTurn(bc);
        // Rage set on the member before the battle becomes the hero's 100 action points.
        assertEquals(100, hero.getActionPoints());
        // The rage skill with full rage leaves the boss numbed for 2 turns and spends action
        // points; a second try is refused with 怒气不足.
        Host.press(Canvas.KEY_NUM3);
        Host.press(FIRE);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return ((Integer) Host.get(boss, "numbTurns")).intValue() == 2;
            }
        }, 3000);
        heroTurn(bc);
        assertTrue(hero.getActionPoints() < 100);
        Host.press(Canvas.KEY_NUM3);
        assertEquals("怒气不足", Host.get(bc, "pendingMessage"));

        int hp = boss.getHp();
        // NUM2 and two fire presses use the only 霹雳弹, which the count of 0 confirms.
        Host.press(Canvas.KEY_NUM2);
        Host.press(FIRE);
        Host.press(FIRE);
        heroTurn(bc);
        // 霹雳弹 for 白展堂: 80 + (80/60) * strength bonus
        assertEquals(80 + rpc.getTeam()[0].getStrengthBonus(), hp - boss.getHp());
        assertEquals(0, count(inv, "霹雳弹"));
    }

    @Test
    public void shopBuysAndRefusesWhenGoldIsShort() throws Throwable {
        Host.run(BattleTest.class, "shop");
    }

    public static void shop() throws Exception {
        newGame();
        final Inventory inv = rpc.getInventory();
        // With 100 gold, one 金创药 costs 20; at 10 gold the purchase is refused, the gold is kept
        // and the fee sender opens, and the right soft key dismisses it back to state 0.
        inv.setGold(100);
        BattleCanvas bc = fight(rpc);
        heroTurn(bc);
        int potions = count(inv, "金创药");
        Host.press(Canvas.KEY_NUM5);
        Host.press(FIRE);
        assertEquals(80, inv.getGold());
        assertEquals(potions + 1, count(inv, "金创药"));
        inv.setGold(10);
        Host.press(FIRE);
        assertEquals("金钱不足", Host.get(bc, "pendingMessage"));
        assertEquals(10, inv.getGold());
        assertTrue(SmsFeeSender.getInstance().isActive());
        Host.press(RIGHT_SOFT);
        assertFalse(SmsFeeSender.getInstance().isActive());
        assertEquals(0, ((Integer) Host.get(bc, "battleState")).intValue());
    }

    @Test
    public void defeatOffersReviveThenMainMenu() throws Throwable {
        Host.run(BattleTest.class, "defeat");
    }

    public static void defeat() throws Exception {
        newGame();
        BattleCanvas bc = fight(rpc);
        sturdy(enemy(bc, 1));
        heroTurn(bc);
        // With 1 hp and a sturdy boss, the hero's turn ends in defeat, battle state 4.
        Host.set(hero(bc), "hp", new Integer(1));
        BattleCanvas.defaultAccuracy = 100;
        Host.press(Canvas.KEY_NUM1);
        Host.press(FIRE);
        waitState(bc, 4);
        // The fee sender is offered on defeat; refusing it with the right soft key leads to the
        // main menu.
        assertTrue(SmsFeeSender.getInstance().isActive());
        Host.press(RIGHT_SOFT);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return Host.get(Display.getInstance(), "screen") instanceof MainScreen;
            }
        }, 5000);
    }

    @Test
    public void rules() throws Throwable {
        Host.run(BattleTest.class, "rulesOfTurnsAndRewards");
    }

    /**
     * Rage per hit and the least damage, the heroes' stats, turn order by speed with ties to the
     * lower slot and one action per round, and the rewards with the double-reward fee.
     */
    public static void rulesOfTurnsAndRewards() throws Exception {
        newGame();
        ResourceLoader ant = ResourceLoader.load("/ant/fight_0.ant");
        HeroUnit unit = new HeroUnit("x", 100, 100, 33, 10, 10, 0, 0, 0, ant, ant, null, 0, 100);
        unit.takeHit(30, "beaten1");
        // A 30-damage hit gives 6 action points; a 5-damage hit still leaves 1 pending damage.
        assertEquals(6, unit.getActionPoints());
        unit.takeHit(5, "beaten1");
        assertEquals(1, ((Integer) Host.get(unit, "pendingDamage")).intValue());

        // The battle is built directly without being shown; onEnter alone fills its units and
        // rewards.
        BattleCanvas bc = new BattleCanvas(rpc, 0, "null");
        bc.onEnter();
        BattleUnit hero = hero(bc), boss = enemy(bc, 1);
        // a member's 身法, 顽力 and 运气 are the hero's speed, armor and agility, as an enemy's are
        PlayerData m = rpc.getTeam()[0];
        assertEquals(m.getAgility() + " " + m.getDefense() + " " + m.getLuck(),
                hero.getSpeed() + " " + hero.getArmor() + " " + hero.getAgility());
        Method next = BattleCanvas.class.getDeclaredMethod("selectNextActor", new Class[0]);
        next.setAccessible(true);
        // With equal speed, the hero in slot 0 goes before the boss at index 3.
        Host.set(boss, "speed", new Integer(hero.getSpeed()));
        next.invoke(bc, new Object[0]);
        assertEquals(0, ((Integer) Host.get(bc, "activeIndex")).intValue());
        // After the hero's reset, the next actor is the boss at 3; after the boss's reset, and
        // with the boss faster, a second round begins (waveCounter 2) and the boss goes first.
        hero.reset();
        next.invoke(bc, new Object[0]);
        assertEquals(3, ((Integer) Host.get(bc, "activeIndex")).intValue());
        boss.reset();
        Host.set(boss, "speed", new Integer(hero.getSpeed() + 1));
        next.invoke(bc, new Object[0]);
        assertEquals(3, ((Integer) Host.get(bc, "activeIndex")).intValue());
        assertEquals(2, ((Integer) Host.get(bc, "waveCounter")).intValue());

        // The double-reward fee is marked only while onEnter runs, which fixes the rewards at 60
        // exp and 1000 gold, twice the 30 and 500 seen in mapBattles.
        GameConstants.markFee(1);
        bc = new BattleCanvas(rpc, 0, "null");
        bc.onEnter();
        GameConstants.unmarkFee(1);
        assertEquals(60, ((Integer) Host.get(bc, "expReward")).intValue());
        assertEquals(1000, ((Integer) Host.get(bc, "moneyReward")).intValue());
    }

    // ------------------------------------------------------------------ helpers

    /** A new game on its first map: through the main menu the first time, then as it does. */
    static RolePlayingCanvas newGame() {
        // The first call walks through the sound menu, the intro and the main menu; the right soft
        // key there turns music off.
        final Display d = Display.getInstance();
        if (rpc == null) {
            screen(d, cn.com.cyrotor.cls.system.SoundMenu.class, 10000);
            Host.press(RIGHT_SOFT);
            screen(d, IntroScreen.class, 3000);
            Host.press(FIRE);
            screen(d, MainScreen.class, 3000);
            Host.press(FIRE);
            screen(d, RolePlayingCanvas.class, 15000);
            rpc = (RolePlayingCanvas) Host.get(d, "screen");
        } else {
            // Later calls show a new RolePlayingCanvas and wait for it to load.
            d.setScreen(rpc = new RolePlayingCanvas(null));
            backOnMap(rpc);
        }
        // the opening dialog pages away with fire, then the map takes input
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                if (((FileUtil) Host.get(rpc, "dialog")).isVisible()) {
                    Host.press(FIRE);
                }
                return rpc.isIdle();
            }
        }, 10000);
        // 白展堂 alone, so the hero turns and the item scripts are his
        rpc.getTeam()[1].setInTeam(false);
        rpc.getTeam()[2].setInTeam(false);
        return rpc;
    }

    /** game.fight(0,null) run by the map's script parser, as a map script would. */
    static BattleCanvas fight(final RolePlayingCanvas map) {
        locked(new Runnable() {
            public void run() {
                // game.fight(0,null) goes through accept under the frame lock, so it does not
                // interleave with a frame.
                map.accept("game.fight(0,null)", map);
            }
        });
        return battle();
    }

    static BattleCanvas battle() {
        screen(Display.getInstance(), BattleCanvas.class, 10000);
        return (BattleCanvas) Host.get(Display.getInstance(), "screen");
    }

    static void backOnMap(RolePlayingCanvas map) {
        screen(Display.getInstance(), map, 15000);
    }

    /** Waits until the screen s, or one of class s, is current and loaded. */
    static void screen(final Display d, final Object s, long ms) {
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                Object now = Host.get(d, "screen");
                // s may be the screen itself or its class; loaded means ready, with the load step
                // count reached.
                return (s == now || s instanceof Class && ((Class) s).isInstance(now)) && Boolean.TRUE.equals(Host.get(d, "ready"))
                        && ((Integer) Host.get(d, "step")).intValue() >= ((Integer) Host.get(d, "steps")).intValue();
            }
        }, ms);
    }

    /** Waits for the hero's command menu. */
    static void heroTurn(final BattleCanvas bc) {
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                BattleScreen menu = (BattleScreen) Host.get(bc, "battleMenu");
                // State 0 with a selection and an idle menu timer means keys reach the command
                // menu.
                return ((Integer) Host.get(bc, "battleState")).intValue() == 0 && menu.hasSelection()
                        && menu.isTimerIdle();
            }
        }, 10000);
    }

    static void waitState(final BattleCanvas bc, final int state) {
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return ((Integer) Host.get(bc, "battleState")).intValue() == state;
            }
        }, 10000);
    }

    static HeroUnit hero(BattleCanvas bc) {
        return ((HeroUnit[]) Host.get(bc, "players"))[0];
    }

    static EnemyUnit enemy(BattleCanvas bc, int seat) {
        return ((EnemyUnit[]) Host.get(bc, "enemies"))[seat];
    }

    /** Enough hp to outlast the test. */
    static void sturdy(BattleUnit u) {
        Host.set(u, "maxHp", new Integer(99999));
        Host.set(u, "hp", new Integer(99999));
    }

    static int count(Inventory inv, String name) {
        InventoryItem item = inv.findItem(name);
        return item == null ? 0 : item.getCount();
    }

    static int occurrences(String s, String word) {
        int n = 0;
        // Counts overlapping matches by stepping one character past each.
        for (int i = s.indexOf(word); i >= 0; i = s.indexOf(word, i + 1)) {
            n++;
        }
        return n;
    }

    static void assertBetween(int min, int max, int value) {
        assertTrue(value + " not in " + min + ".." + max, value >= min && value <= max);
    }

    /** Runs r between two frames of the game loop. */
    static void locked(Runnable r) {
        // FrameCanvas.class is the lock held for a frame, so r never runs in the middle of one.
        synchronized (FrameCanvas.class) {
            r.run();
        }
    }

    /** Seeds the game's dice so that the next randomInt(0, mod - 1) gives value. */
    static void rig(int mod, int value) throws Exception {
        Field f = Util.class.getDeclaredField("random");
        f.setAccessible(true);
        long seed = 0;
        // Mirrors randomInt with min 0: the first nextInt of a Random seeded with seed, masked and
        // taken modulo mod, must equal value; setSeed then makes the shared Random repeat that
        // sequence.
        while ((new Random(seed).nextInt() & 0x7fffffff) % mod != value) {
            seed++;
        }
        ((Random) f.get(null)).setSeed(seed);
    }
}
