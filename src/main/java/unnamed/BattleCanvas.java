/*
 * Runs one turn-based battle from setup to exit. onEnter reads the battle config, builds heroes
 * from the world team and enemies from a boss line or a random roll, and interleaves them in
 * combatants. loadStep then fills the image arrays one part at a time while drawProgress draws the
 * loading screen, and onLoaded starts the music and the attack timer. update is the per-frame
 * driver: it drains queued script statements, updates the units and steps battleState through
 * menu, target choice, move, win and loss. onKeyPressed drives the hero menu, and runScript is the
 * shared command interpreter for items, boss waves, SMS callbacks and the queue.
 */
package unnamed;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.ResourceEntry;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the fight canvas, it simulates the battle process.
 */
public final class BattleCanvas extends BaseScreen implements ActorListener, SendListener {

    /**
     * The display that shows this screen
     */
    private Display display;
    /**
     * The world screen
     */
    private RolePlayingCanvas world;
    /** The text renderer used to draw dialogs. */
    private AnimationRenderer textRenderer;

    /**
     * The battle menu
     */
    private BattleScreen battleMenu;

    /**
     * The global skill resource
     */
    private ResourceLoader weaponData;

    /**
     * Six portrait-set slots. Slots are filled by team index in onEnter for heroes, and as enemy
     * index plus 3 by createEnemy. showDialogBox takes its two portrait clips from the slot named
     * in its arguments, and hasPortrait searches slots 3 to 5.
     */
    private ResourceLoader[] portraitSets;

    /**
     * Background clip chosen in onEnter from indoor or outdoor and day or night. Its usesImage
     * result decides which background images loadStep actually loads.
     */
    private Animation background;

    /**
     * One of four loading_ clips, chosen at random in onEnter. It is drawn with loadingImages,
     * where only the slot matching the chosen index is filled.
     */
    private Animation loadingAnimation;

    /**
     * The current battle state.
     */
    private int battleState;

    /**
     * The fight message
     */
    private String pendingMessage;

    /* 战斗状态: p_menu 战斗菜单中, p_select 选择攻击目标中, p_move 战斗动画播放中, p_win 胜利, p_loss 全军覆没 */
    private final static int p_menu = 0, p_select = 0x01, p_move = 0x02,
            p_win = 0x03, p_loss = 0x04;

    /** The count down timers. */
    private CountdownTimer attackTimer, scriptTimer, messageTimer, resultTimer;

    /**
     * Paged dialog box, 232 by 80. While it is visible, update neither drains the script queue nor
     * advances battleState, and the UP game action turns its pages.
     */
    private FileUtil dialogBox;

    /**
     * Expression store shared by every script. It holds lv while enemy formulas are evaluated, and
     * event flags stored under names of the form event plus a number.
     */
    private Storage variables;

    /**
     * Elements are Object[]{statement, source}. runScript adds them while a script list is open,
     * and update removes and runs them in order once the units are idle.
     */
    private Vector scriptQueue;

    /**
     * scriptRunning is true between openScriptList and closeScriptList, so statements in that
     * range are queued instead of run. scriptSuppressed is set together with it and is cleared
     * only when the openScriptList statement passes its conditions. If those conditions fail, the
     * rest of the list is dropped rather than queued, which makes the list a conditional block.
     */
    private boolean scriptRunning, scriptSuppressed;

    /**
     * Maps a script name to all its lines, filled by the script load command. The include command
     * uses the cached lines when present, otherwise it reads a single line from the file.
     */
    private Hashtable loadedScripts;

    /** 参战单位。<br>
     * 偶数位为我方, 奇数位为敌方。
     */
    private BattleUnit[] combatants;
    /** 我方实例数组。 */
    private HeroUnit[] players;
    /** 敌方实例数组。 */
    private EnemyUnit[] enemies;
    /**
     * Index of the acting combatant.
     */
    private int activeIndex;

    /**
     * items holds inventory type 3 used on targets, healingItems holds type 1, and shopItems is
     * built from SHOP_ITEMS. All three are filled in the last loadStep part, and items and
     * healingItems are re-read from the inventory after each use.
     */
    private InventoryItem[] items, healingItems, shopItems;

    /**
     * Each array is sized in onEnter from the line count of its listing file. A slot stays null
     * unless loadStep decides the image is used, or, for loadingImages, it is the chosen index.
     */
    private Image[] actionImages, backgroundImages, uiImages, loadingImages,
            portraitImages;

    /**
     * The player count.
     */
    private int playerCount;
    /**
     * The number of monsters.
     */
    private int enemyCount;
    /**
     * The BOSS object id.
     */
    private int bossId;

    /**
     * Number of rounds played.
     */
    private int waveCounter;

    /** Scripts run at given rounds of a boss battle. <p/> null if there are none. */
    private String[][] bossWaves;

    /**
     * Experience and money rewards.
     */

    private int expReward, moneyReward;

    /**
     * The str of reward.
     */
    private String lootLog = "";

    //掉落奖品
    private Vector lootItems;

    /**
     * True when bossId is zero or more. It makes tryEscape refuse to leave the battle.
     */
    private boolean isBossFight;
    /**
     * The tips array.
     */
    private String[] tips;

    /** The text shown while waiting for a key. */
    private String waitKeyText;

    /** The keys the script waits for, as a bit mask. */
    private int waitKeyMask;

    /**
     * Constructs a new FightCanvas against the specified boss (random enemies if negative) and sets the music.
     */
    public BattleCanvas(RolePlayingCanvas roleCanvas, int boss, String music) {
        this.display = Display.getInstance();
        world = roleCanvas;
        bossId = boss;
        // A negative boss id selects the random-encounter path in onEnter. Zero or more selects a
        // line of boss.str.
        this.isBossFight = bossId >= 0;
        // The literal string "null" means absent here, just like a Java null. The same convention
        // is used for boss waves, enemy slots, portraits and palette lines.
        if (music != null && !music.equals("null")) {
            MusicPlayer.setSource(new StringBuffer(GameConstants.musicDir).append(music).append(".mid")
                    .toString());
        }
    }

    /**
     * Initializes the screen.
     */
    public final void onEnter() {
        // All setup runs in one try block. A failure stops at that step, is reported with code 1,
        // and leaves the later fields unset.
        try {
            // Rounds are counted from zero so that boss wave rounds in boss.str line up with
            // selectNextActor's counter.
            waveCounter = 0;
            // Failures in the loading tips or animation are reported with code 9 and do not stop
            // the rest of the setup.
            try {
                // Picks a line index from 0 to the line count minus 1 of tips_in_loading.str. That
                // line is wrapped to 220 pixels for drawProgress.
                this.tips = Util.wrapText(FileUtil.readLine(
                        new StringBuffer(GameConstants.scriptDir).append("tips_in_loading.str").toString(),
                        Util.randomInt(0, FileUtil.countLines(new StringBuffer(GameConstants.scriptDir).append(
                                "tips_in_loading.str").toString()) - 1)), 220, Display.defaultFont);
                // The same index, 0 to 3, selects both the clip loading_<index> and the entry of
                // game_loading.bin. The clip therefore only refers to the single image that gets
                // loaded.
                int index = Util.randomInt(0, 3);
                loadingAnimation = (ResourceLoader.load(new StringBuffer(GameConstants.animationDir).append(
                        "game_loading.ant").toString())).getAnimation(new StringBuffer("loading_").append(index).toString());
                ResourceEntry resource = GameConstants.loadEntry(GameConstants.imageDir,"game_loading.bin",index);
                loadingImages = new Image[4];
                loadingImages[index] = Image.createImage(resource.data,0,resource.data.length);
                loadingAnimation.play();
            } catch (Exception e) {
                display.reportError(e, "initLoadingRandomly()", 9);
            }
            // Must exist before createEnemy runs, because each enemy appends its drop items here.
            lootItems = new Vector();
            // Counts the team members marked in-team. The count sets the random enemy range and
            // the size of the packed hero array given to the menu.
            playerCount = 0;
            for (int i = 0; i < world.getTeam().length; i++) {
                if (world.getTeam()[i].isInTeam()) {
                    playerCount++;
                }
            }
            // Zero-length timers read as already expired, so no message shows and the queue is not
            // held until showMessage or a wait statement sets them.
            messageTimer = new CountdownTimer(0);
            scriptTimer = new CountdownTimer(0);

            // Integer.parseInt throws on any missing key in config_battle.str, which aborts the
            // setup through the outer catch.
            PropertyMap map = new PropertyMap(FileUtil.readLines(new StringBuffer(GameConstants.scriptDir).append(
                    "config_battle.str").toString()));
            // Static, so the value read here is shared by every battle screen instance.
            BattleCanvas.defaultAccuracy = Integer.parseInt(map.get("default_accuracy"));
            for (int i = 0; i < 3; i++) {
                // Three (x, y) slots per side, read from keys player_X1 to player_Y3 and enemy_X1
                // to enemy_Y3.
                playerPositions[i][0] = Integer.parseInt(map.get(new StringBuffer("player_X").append(i + 1).toString()));
                playerPositions[i][1] = Integer.parseInt(map.get(new StringBuffer("player_Y").append(i + 1).toString()));
                enemyPositions[i][0] = Integer.parseInt(map.get(new StringBuffer("enemy_X").append(i + 1).toString()));
                enemyPositions[i][1] = Integer.parseInt(map.get(new StringBuffer("enemy_Y").append(i + 1).toString()));
            }
            // Starting in the move state with activeIndex at -1 means the first actor is chosen by
            // selectNextActor. That happens once the 500 ms attackTimer, started in onLoaded,
            // reaches zero.
            this.battleState = p_move;
            attackTimer = new CountdownTimer(500);
            // The win result stays on screen for 5000 ms before exitBattle returns to the world.
            resultTimer = new CountdownTimer(5000);
            activeIndex = -1;
            variables = new Storage();
            scriptQueue = new Vector();
            loadedScripts = new Hashtable();
            dialogBox = new FileUtil(232, 80, Display.defaultFont, GameConstants.dialogStyle);
            textRenderer = GameConstants.getRenderer();

            portraitSets = new ResourceLoader[6];
            // 视实际使用的图片总数量设置
            actionImages = new Image[FileUtil
                    .countLines(new StringBuffer(GameConstants.imageDir).append("battle_actions/battle_actions.str")
                            .toString())];
            // loadStep numbers its parts across these arrays in this order: action, background, UI
            // and then portrait images. The array lengths fixed here therefore define the part
            // ranges.
            backgroundImages = new Image[FileUtil.countLines(new StringBuffer(GameConstants.imageDir)
                    .append("battle_background/battle_background.str").toString())];
            uiImages = new Image[FileUtil.countLines(new StringBuffer(GameConstants.imageDir).append("battle_ui/battle_ui.str")
                    .toString())];
            portraitImages = new Image[FileUtil.countLines(new StringBuffer(GameConstants.imageDir).append("portrait/portrait.str")
                    .toString())];
            // 初始化全局技能
            weaponData = ResourceLoader.load(new StringBuffer(GameConstants.animationDir).append("battle_weapons.ant")
                    .toString());
            // 初始化主角
            players = new HeroUnit[3];
            // i walks the team slots and j packs in-team members into players without gaps.
            // Position and the fight_<i>.ant animation are taken by team slot i, so each hero
            // keeps its own place and sprite.
            for (int i = 0, j = 0; i < world.getTeam().length; i++) {
                if (world.getTeam()[i].isInTeam()) {
                    players[j] = new HeroUnit((world.getTeam()[i]).getName(),
                            (world.getTeam()[i]).getHp(), (world.getTeam()[i]).getMaxHp(),
                            (world.getTeam()[i]).getAttack(), (world.getTeam()[i]).getAgility(),
                            (world.getTeam()[i]).getDefense(), (world.getTeam()[i]).getLuck(),
                            this.playerPositions[i][0], this.playerPositions[i][1], ResourceLoader.load(
                                    new StringBuffer(GameConstants.animationDir).append("fight_").append(i).append(".ant")
                                            .toString()), weaponData, actionImages, world.getTeam()[i].getRage(),
                            world.getTeam()[i].getMaxRage());
                    j++;
                }
            }
            // 初始化敌人
            if (bossId >= 0) {
                // A boss.str line is split on "|". Field 0 is the enemy list for loadBoss, and
                // field 1 is the wave scripts or "null".
                String[] boss = Util.split(FileUtil.readLine(
                        new StringBuffer(GameConstants.scriptDir).append("boss.str").toString(), bossId), "|");
                loadBoss(boss[0]);
                // 加载 BOSS 战脚本（可能有多套）
                if (!boss[1].equals("null")) {
                    // Waves are separated by "#", and each wave is round$script, split at the
                    // first "$". For example "3$X" becomes {"3", "X"}, so any later "$" stays part
                    // of the script.
                    String[] wave = Util.split(boss[1], "#");
                    bossWaves = new String[wave.length][2];
                    for (int i = 0; i < wave.length; i++) {
                        bossWaves[i][0] = wave[i].substring(0, wave[i].indexOf("$"));
                        bossWaves[i][1] = wave[i].substring(wave[i].indexOf("$") + 1);
                    }
                }
            } else {
                loadRandomEnemies();
            }
            // 设置被攻击对象
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    this.players[i].setTargets(enemies);
                }
            }
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i] != null) {
                    this.enemies[i].setTargets(players);
                }
            }
            // Six slots: even indices hold players[i / 2] and odd indices hold enemies[i / 2]. For
            // example index 4 is players[2] and index 5 is enemies[2], so a hero's combatant index
            // divided by 2 is its players slot.
            this.combatants = new BattleUnit[this.players.length + this.enemies.length];
            for (int i = 0; i < this.combatants.length; i++) {
                if (i % 2 == 0) {
                    if (this.players[i / 2] != null) {
                        this.combatants[i] = this.players[i / 2];
                    }
                } else {
                    if (this.enemies[i / 2] != null) {
                        this.combatants[i] = this.enemies[i / 2];
                    }
                }
            }
            // 截取
            HeroUnit[] p = new HeroUnit[playerCount];
            EnemyUnit[] e = new EnemyUnit[enemyCount];
            for (int i = 0, j = 0; i < players.length; i++) {
                if (players[i] != null) {
                    p[j] = players[i];
                    j++;
                }
            }
            for (int i = 0, j = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    e[j] = enemies[i];
                    j++;
                }
            }
            battleMenu = new BattleScreen(ResourceLoader.load(new StringBuffer(GameConstants.animationDir)
                    .append("battle_ui.ant").toString()), uiImages, p, e, world.getInventory());
            // Every unit shares the one battle menu through its screen field.
            for (int i = 0; i < this.combatants.length; i++) {
                if (this.combatants[i] != null) {
                    this.combatants[i].screen = battleMenu;
                }
            }
            // 初始化背景图
            this.background = (ResourceLoader.load(new StringBuffer(GameConstants.animationDir).append(
                    "battle_background.ant").toString())).getAnimation(new StringBuffer(
                    world.isOutdoor() ? "outdoor_" : "indoor_").append(world.isNightTime() ? "night" : "day")
                    .toString());
            // 加载所有人的头像
            for (int i = 0; i < world.getTeam().length; i++) {
                if (world.getTeam()[i].isInTeam()) {
                    // Hero portrait sets go into the slot matching the team index.
                    portraitSets[i] = world.getTeam()[i].getPortrait();
                }
            }
        } catch (Exception e) {
            // 输出错误信息
            display.reportError(e, "FightCanvas.init()", 1);
        }
    }

    /**
     * Returns the number of resource loading steps.
     */
    public final int getLoadStepCount() {
        // One step for each action, background, UI and portrait image, plus one final step that
        // builds the item lists. loadStep(part) is called with parts 0 to this value minus 1.
        return actionImages.length + backgroundImages.length + uiImages.length + portraitImages.length + 1;
    }

    /**
     * Loads the specified part of the battle resources.
     */
    public final boolean loadStep(int part) {

        InputStream is;
        try {
            // Example part ranges with 10 action, 4 background, 6 UI and 8 portrait images: parts
            // 0-9 are actions, 10-13 backgrounds, 14-19 UI, 20-27 portraits, and part 28 builds
            // the item lists. getLoadStepCount returns 29 in that case.
            if (part < actionImages.length) {
                // An action image is loaded only when a combatant or the shared weapon set refers
                // to it. Unused slots stay null.
                boolean inBattle = false;
                for (int i = 0; i < combatants.length; i++) {
                    if (combatants[i] != null && combatants[i].usesImage(part)) {
                        inBattle = true;
                        break;
                    }
                }
                if (inBattle || weaponData.usesImage(part)) {
                    ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir,"battle_actions.bin",part);
                    // The entry's name suffix picks the decoder. A .pix entry becomes an RGB image
                    // with alpha, a .png entry is decoded directly, and any other suffix leaves
                    // the slot null.
                    if (entry.name.endsWith(".pix")) {
                        PixImage pi = PixImage.read(Util.createDataStream(entry.data, 0,entry.data.length));
                        actionImages[part] = Image.createRGBImage(pi.rgb, pi.width, pi.height,true);
                    } else if (entry.name.endsWith(".png")) {
                        actionImages[part] = Image.createImage(entry.data, 0, entry.data.length);
                    }
                }
            } else if (part < actionImages.length + backgroundImages.length) {
                // Only images the chosen background clip uses are loaded, indexed relative to the
                // start of the background range.
                if (this.background.usesImage(part - actionImages.length)) {
                    ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir,"battle_background.bin",
                            part - actionImages.length);
                    // At night, the matching line of battle_background_plt.str names a palette
                    // file that is applied to the image data. A "null" line, or daytime, keeps the
                    // image as stored.
                    if (world.isNightTime()) {
                        String plt = FileUtil.readLine(
                                new StringBuffer(GameConstants.imageDir)
                                        .append("battle_background_plt/battle_background_plt.str").toString(),
                                part - actionImages.length);
                        if (!plt.equals("null")) {
                            is = getClass().getResourceAsStream(
                                    new StringBuffer(GameConstants.imageDir).append("battle_background_plt/").append(plt)
                                            .toString());
                            byte[] plts = Util.readAll(is);

                            backgroundImages[part - actionImages.length] = Util.createPalettedImage(entry.data, 0,
                                    entry.data.length, plts, 0, plts.length);
                        } else {
                            backgroundImages[part - actionImages.length] = Image.createImage(entry.data, 0,
                                    entry.data.length);
                        }
                    } else {
                        backgroundImages[part - actionImages.length] = Image.createImage(entry.data, 0,
                                entry.data.length);
                    }
                }
            } else if (part < actionImages.length + backgroundImages.length + uiImages.length) {
                ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir,"battle_ui.bin",
                        part - actionImages.length - backgroundImages.length);
                uiImages[part - actionImages.length - backgroundImages.length] = Image.createImage(
                        entry.data, 0, entry.data.length);
            } else if (part < actionImages.length + backgroundImages.length + uiImages.length
                    + portraitImages.length) {
                boolean required = false;
                int index = part - actionImages.length - backgroundImages.length - uiImages.length;
                // 强制加载的头像3个
                if (index == 0 || index == 1 || index == 2) {
                    required = true;
                } else {
                    // 若当前队伍中没有则不加载
                    required = hasPortrait(index);
                }
                if (required) {
                    ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir,"portrait.bin",index);
                    portraitImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                }
            } else {
                // Final part: reads battle items (type 3) and healing items (type 1) from the
                // inventory, then builds the shop list.
                healingItems = world.getInventory().getItems(1);
                items = world.getInventory().getItems(3);
                shopItems = new InventoryItem[GameConstants.SHOP_ITEMS.length];
                for (int i = 0; i < shopItems.length; i++) {
                    // Maps the category text in column 1 of SHOP_ITEMS to type 0, 1 or 2; any
                    // other text gives -1. Type 0 entries are built as Skill objects.
                    int type = GameConstants.SHOP_ITEMS[i][1].equals("武器") ? 0
                            : GameConstants.SHOP_ITEMS[i][1].equals("恢复") ? 1
                            : GameConstants.SHOP_ITEMS[i][1].equals("成长") ? 2 : -1;
                    if (type == 0) {
                        // The price in column 2 is doubled by the shift, so "15" becomes 30.
                        shopItems[i] = new Skill(GameConstants.SHOP_ITEMS[i][0], type,
                                Integer.parseInt(GameConstants.SHOP_ITEMS[i][2]) << 1, GameConstants.SHOP_ITEMS[i][3],
                                GameConstants.SHOP_ITEMS[i][4], 1, 0, null);
                    } else {
                        shopItems[i] = new InventoryItem(GameConstants.SHOP_ITEMS[i][0], type,
                                Integer.parseInt(GameConstants.SHOP_ITEMS[i][2]) << 1, GameConstants.SHOP_ITEMS[i][3],
                                GameConstants.SHOP_ITEMS[i][4], 1);
                    }
                }
            }
        } catch (Throwable t) {
            // 输出错误信息
            display.reportError(t, "FightCanvas.loadResource(" + part + ")", 1);
            // 垃圾回收
            System.gc();
            // Catching Throwable also covers errors such as OutOfMemoryError. The failure is
            // reported, garbage collection is requested, and false tells the caller this part did
            // not load.
            return false;
        }
        return true;
    }

    /**
     * Draws the loading screen with tips and progress.
     */
    public final void drawProgress(Graphics g, int done, int total) {
        g.setFont(Display.defaultFont);
        // Clears the whole 240 by 320 screen in the current colour, then draws the tip lines in
        // white, 30 pixels apart from y = 30.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        for (int i = 0; i < tips.length; i++) {
            g.drawString(tips[i], 10, 30 + i * 30, 0);
        }
        // Advances the loading clip one step per call and draws it at y = 260 using the partly
        // filled loadingImages.
        loadingAnimation.advance();
        loadingAnimation.draw(g, loadingImages, 0, 260, 0, 0, 240, 320, null);
        // Adds done % 7 dots to the label, so the dot count cycles from 0 to 6; for example, done
        // = 9 gives two dots.
        String label = "user01";
        for (int i = 0; i < done % 7; i++) {
            label = new StringBuffer(label).append(".").toString();
        }
        // Restores a full-screen clip before the text is drawn.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString(label, 160, 260, 0);
        // Integer percentage: done = 5 of total = 29 gives 500 / 29 = 17%.
        g.drawString(new StringBuffer(String.valueOf((done * 100 / total))).append("%").toString(), 160, 290,
                0);
    }

    /**
     * Searches only portrait-set slots 3 to 5, which createEnemy fills as index + 3 for enemy
     * portraits. Slots 0 to 2 hold hero portrait sets.
     */
    private boolean hasPortrait(int id) {
        for (int i = 3; i < portraitSets.length; i++) {
            if (portraitSets[i] != null && portraitSets[i].usesImage(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Instance field initialisers run during construction, so these 3 by 2 arrays exist before
     * onEnter fills them from the config.
     */
    private int[][] playerPositions = new int[3][2],
            enemyPositions = new int[3][2];


    /**
     * Starts the music and the attack timer.
     */
    public final void onLoaded() {
        // Music starts only after loading, because the constructor only sets the source.
        MusicPlayer.start();
        // Starts the first move-state countdown that leads to the first selectNextActor call.
        attackTimer.run();
    }

    private void loadBoss(String enemyList) {
        String[] entries;
        // Enemy list format is three "#"-separated entries, each "file$level" or "null". For
        // example "a$5#null#b$7" fills enemies[0] and enemies[2] and gives enemyCount = 2.
        enemyCount = 0;
        this.enemies = new EnemyUnit[3];
        if (enemyList != null) {
            entries = Util.split(enemyList, "#");
            // Empty slots stay null but keep their index, so each enemy keeps its configured
            // position and its portrait slot index plus 3.
            for (int i = 0; i < enemies.length; i++) {
                if (!entries[i].equals("null")) {
                    String[] fileAndLevel = Util.split(entries[i], "$");
                    enemies[i] = createEnemy(i, fileAndLevel[0], Integer.parseInt(fileAndLevel[1]), enemyPositions[i][0],
                            enemyPositions[i][1]);
                    enemyCount++;
                }
            }
        }
    }

    private void loadRandomEnemies() {
        this.enemies = new EnemyUnit[3];
        // Enemy count range by party size: one hero gives 1-2, two heroes give 1-3, three heroes
        // give 2-3, as bounds passed to randomInt. Any other party size leaves enemyCount
        // unchanged.
        switch (playerCount) {
            case 1:
                this.enemyCount = Util.randomInt(1, 2);
                break;
            case 2:
                this.enemyCount = Util.randomInt(1, 3);
                break;
            case 3:
                this.enemyCount = Util.randomInt(2, 3);
        }
        // 初始化随机敌人，见 battle.str
        String[] lvSetting = FileUtil.readLines(new StringBuffer(GameConstants.scriptDir).append(
                "battle.str").toString());
        String[] temp;
        int lvMin = 0, lvMax = 0;
        // battle.str lines have the form event:min-max. The first line whose event is marked
        // supplies the level range, and the last line is used regardless. For example, with lines
        // A:1-3, B:4-6 and C:7-9, an unmarked A and a marked B give 4-6, and no marks give 7-9.
        for (int i = 0; i < lvSetting.length; i++) {
            temp = Util.split(lvSetting[i], ":");
            if (i == lvSetting.length - 1 || world.isEventMarked(temp[0])) {
                String[] lv = Util.split(temp[1], "-");
                lvMin = Integer.parseInt(lv[0]);
                lvMax = Integer.parseInt(lv[1]);
                break;
            }
        }
        // Random enemies fill slots 0 upward without gaps, each read from enemy_1, enemy_2 or
        // enemy_3 .str at a random level.
        for (int i = 0; i < enemyCount; i++) {
            String name = new StringBuffer("enemy_").append(Util.randomInt(1, 3)).append(".str").toString();
            enemies[i] = createEnemy(i, name, Util.randomInt(lvMin, lvMax), enemyPositions[i][0],
                    enemyPositions[i][1]);
        }
    }

    private EnemyUnit createEnemy(int index, String enemyfile, int level, int posx, int posy) {
        // 1. 敌人的基本属性
        // 2. 敌人攻击时的图像和特效
        // 3. 敌人的掉落物
        PropertyMap map = new PropertyMap(new StringBuffer(GameConstants.scriptDir).append(enemyfile).toString());
        // A portrait entry of "null" means no portrait. Otherwise the set is loaded into slot
        // index plus 3, where dialogs and hasPortrait look for enemy portraits.
        if (!(map.get("头像").equals("null"))) {
            portraitSets[index + 3] = ResourceLoader.load(new StringBuffer(GameConstants.animationDir).append(
                    map.get("头像")).toString());
        }
        // Skills are separated by "#", and each skill's fields by "|", giving one string row per
        // skill.
        String[] skills = Util.split(map.get("技能"), "#");
        String[][] battleSkill = new String[skills.length][];
        for (int i = 0; i < skills.length; i++) {
            battleSkill[i] = Util.split(skills[i], "|");
        }

        // lv is set in the shared store before any formula is evaluated, so every stat and drop
        // formula below can use the level.
        variables.evaluate(new StringBuffer("lv=").append(level).toString());
        int exp = (int) variables.evaluate(map.get("掉落经验"));
        int gold = (int) variables.evaluate(map.get("掉落金钱"));

        // Rewards accumulate over all enemies of the battle. Fee mark 1 doubles the base values
        // before scaling. For example, exp = 12 adds 60, or 120 when marked, and gold = 3 adds
        // 1500, or 3000 when marked.
        expReward += ((GameConstants.isFeeMarked(1)) ? exp << 1 : exp) * 5;
        moneyReward += ((GameConstants.isFeeMarked(1)) ? gold << 1 : gold) * 500;

        // Drops are comma-separated name(count) entries. For example "X(3)" creates item X with
        // count 3, and that count later serves as its weight in the win draw.
        String[] lootinfo = Util.split(map.get("掉落物品"), ",");

        for (int j = 0; j < lootinfo.length; j++) {
            InventoryItem item = Inventory.createItem(
                    lootinfo[j].substring(0, lootinfo[j].indexOf("(")),
                    Integer.parseInt(lootinfo[j].substring(lootinfo[j].indexOf("(") + 1, lootinfo[j].indexOf(")"))));
            System.out.println(item.getName());
            lootItems.addElement(item);
        }
        // The hp formula is evaluated twice, once for current and once for maximum hit points, so
        // an enemy starts at full health.
        return new EnemyUnit("enemy", (int) variables.evaluate(map.get("生命")),
                (int) variables.evaluate(map.get("生命")), (int) variables.evaluate(map.get("武力")),
                (int) variables.evaluate(map.get("身法")), (int) variables.evaluate(map.get("顽力")),
                (int) variables.evaluate(map.get("运气")), posx, posy, ResourceLoader.load(new StringBuffer(
                GameConstants.animationDir).append(map.get("动画")).toString()), weaponData, actionImages,
                battleSkill);
    }

    /**
     * Releases the action and background images and clears the text renderer.
     */
    public final void onLeave() {
        // Only the action and background images are released; UI and portrait arrays remain
        // referenced.
        this.actionImages = null;
        this.backgroundImages = null;
        textRenderer.reset();
    }


    /**
     * Paints the background, the combatants, the menu and the messages.
     */
    public final void paint(Graphics g) {
        // Draw order is background, units, menu, prompts, dialog, info text and the SMS overlay,
        // so each later layer appears on top.
        try {

            g.setFont(Display.defaultFont);
            this.background.draw(g, this.backgroundImages, 0, 0, 0, 0, 240, 320, null);
            for (int i = 0; i < this.combatants.length; i++) {
                if (combatants[i] != null) {
                    // While the active unit's state is 1, it is skipped in its own slot and drawn
                    // right after its current target. This places the attacker over the unit it is
                    // hitting.
                    if (this.activeIndex >= 0 && this.activeIndex < combatants.length
                            && this.combatants[this.activeIndex].getState() == 1) {
                        // 攻击者画在其目标之上
                        if (i != this.activeIndex) {
                            this.combatants[i].render(g);
                        }
                        if (this.combatants[i] == this.combatants[this.activeIndex].getTarget()) {
                            this.combatants[this.activeIndex].render(g);
                        }
                    } else {
                        // 画全部的
                        this.combatants[i].render(g);
                    }
                }
            }
            this.battleMenu.paint(g);

            // Only one centre text shows, in this order of priority: the pause prompt, then the
            // wait-for-key text, then the timed message.
            if (keyPromptShown) {
                this.textRenderer
                        .drawText(g, "按*键继续", 120, 160, Display.defaultFont, 3);
            } else {
                if (waitKeyMask != 0) {
                    this.textRenderer.drawText(g, this.waitKeyText, 120, 160, Display.defaultFont,
                            33);
                } else {
                    if (pendingMessage != null) {
                        // The message is drawn until its timer reaches zero. It is then dropped,
                        // so showMessage must be called again to show text.
                        if (messageTimer.getRemaining() > 0) {
                            textRenderer.drawMessage(g, pendingMessage);
                        } else {
                            pendingMessage = null;
                        }
                    }
                }
            }
            dialogBox.paint(g, 120, 318, 33, this.portraitImages);

            this.textRenderer.paintInfo(g, 120, 160, Display.defaultFont, 3);
            SmsFeeSender.getInstance().paint(g, textRenderer);
        } catch (Throwable t) {
            display.reportError(t, "FightCanvas.paint(g)", 1);
        }
    }

    private boolean inputConsumed;
    private boolean keyPromptShown;

    /**
     * Runs queued scripts, updates the combatants and advances the battle state.
     */
    public final void update() {
        try {
            // While the pause prompt or the SMS sender is active, all battle logic is frozen, but
            // the screen is still repainted below.
            if (!keyPromptShown && !SmsFeeSender.getInstance().isActive()) {

                // The queue is drained only when no key is awaited, the script wait has expired,
                // no script list is open and no dialog is showing.
                if (waitKeyMask == 0 && scriptTimer.getRemaining() <= 0
                        && !scriptRunning && !dialogBox.isVisible()) {

                    // 未设置key，时钟已走完，脚本没在运行；所有参战单位空闲时才执行脚本队列
                    boolean busy = false;
                    // Queued statements are held back while any combatant reports isFinished.
                    for (int i = 0; i < this.combatants.length; i++) {
                        if (combatants[i] != null && combatants[i].isFinished()) {
                            busy = true;
                            break;
                        }
                    }
                    if (!busy) {
                        // Each statement is removed before it runs. A wait or break that fails its
                        // conditions is simply dropped. One that passes stops draining for this
                        // frame, and a wait also runs scriptTimer for the evaluated number of
                        // milliseconds. Other statements go through runScript with scriptRunning
                        // false, so they execute at once.
                        while (scriptQueue.size() > 0) {
                            Object[] element = (Object[]) scriptQueue.firstElement();
                            String script = (String) element[0];
                            String header = GameConstants.getCommand(script);
                            scriptQueue.removeElementAt(0);
                            if (script.startsWith("script")
                                    && (header.equals("wait") || header.equals("break"))) {

                                if (checkConditions(GameConstants.parseConditions(script))) {
                                    if (header.equals("wait")) {
                                        scriptTimer.setDuration((int) variables.evaluate(GameConstants
                                                .parseArguments(script)[0]));
                                        scriptTimer.reset();
                                        scriptTimer.run();
                                    }
                                    break;
                                }
                            } else {
                                runScript(script, element[1]);
                            }
                        }
                    }
                }
                // The menu and the units update every frame, even while statements are still
                // queued.
                this.battleMenu.update();
                for (int i = 0; i < this.combatants.length; i++) {
                    if (combatants[i] != null) {
                        this.combatants[i].updateState();
                    }
                }

                // The battle state machine advances only when the queue is empty and no dialog is
                // shown, so scripted scenes always finish first.
                if (scriptQueue.size() == 0 && !dialogBox.isVisible()) {

                    switch (battleState) {
                        // Enemy turn: the enemy picks its own action, then the move state waits
                        // for it to finish.
                        case p_select:
                            ((EnemyUnit) combatants[activeIndex]).chooseAction();
                            battleState = p_move;
                            break;
                        case p_move:
                            // A timer still at its full duration has not started yet. It starts
                            // once the actor stops being ready. The outcome is checked when it
                            // reaches zero, and the reset below returns it to full duration for
                            // the next turn.
                            if (attackTimer.getDuration() == attackTimer.getRemaining()) {
                                if (!combatants[activeIndex].isReady()) {
                                    attackTimer.run();
                                }
                            } else if (attackTimer.getRemaining() == 0) {
                                // 检查所有参与者是否存活，如果一方全灭则结束战斗
                                int numEnemy = 0, numPlayer = 0;
                                boolean gameOver = false;
                                for (int i = 0; i < combatants.length; i++) {
                                    if (combatants[i] instanceof HeroUnit && !combatants[i].isDead()) {
                                        numPlayer++;
                                    } else if (combatants[i] instanceof EnemyUnit && !combatants[i].isDead()) {
                                        numEnemy++;
                                    }
                                }
                                if (numEnemy == 0) {
                                    // 战斗结束，奖励经验和金钱
                                    battleState = p_win;
                                    for (int i = 0; i < this.players.length; i++) {
                                        if (players[i] != null && !players[i].isDead()) {
                                            players[i].playAnimOnce("win", 1);
                                        }
                                    }

                                    // 检查战利品的件数（0-4件）
                                    int rndCount = Util.randomInt(0,
                                            Math.min(4, lootItems.size()));
                                    System.out.println("trophy total:" + rndCount);
                                    for (int i = 0; i < rndCount; i++) {
                                        // 掉落种类总权重
                                        int chances = 0;
                                        for (int j = 0; j < lootItems.size(); j++) {
                                            chances += ((InventoryItem) lootItems
                                                    .elementAt(j)).getCount();
                                        }
                                        int rndReward = Util.randomInt(1, chances);
                                        // 挑出第i件战利品
                                        System.out.println("--result " + i + "--");
                                        for (int j = 0; j < lootItems.size(); j++) {
                                            InventoryItem item = (InventoryItem) lootItems
                                                    .elementAt(j);
                                            if ((rndReward -= item.getCount()) <= 0) {
                                                System.out.println("trophy " + i + ":"
                                                        + item.getName());
                                                world.getInventory()
                                                        .addItem(item.getName(),
                                                                1);
                                                lootLog = new StringBuffer(lootLog).append(item.getName()).append(" ")
                                                        .toString();
                                                lootItems.removeElement(item);
                                                break;
                                            }

                                        }
                                    }

                                    // 增加队伍金钱
                                    world.getInventory().addGold(moneyReward);
                                    battleMenu.showResult(expReward, moneyReward, lootLog,
                                            world.getTeam());
                                    // Starts the 5 second display that the win state waits on
                                    // before exitBattle.
                                    resultTimer.run();
                                    battleMenu.selectCharacter(-1);
                                    activeIndex = -1;
                                    gameOver = true;
                                } else if (numPlayer == 0) {
                                    // 玩家全部死亡，游戏失败
                                    battleState = p_loss;
                                    // On defeat, SMS row 9 is started with this screen as
                                    // listener. Because update skips all logic while the sender is
                                    // active, the loss state only returns to the main menu after
                                    // it finishes. A callback script such as backToLife can set
                                    // battleState back to the move state first.
                                    SmsFeeSender.getInstance().start(
                                            Integer.parseInt(GameConstants.SMS_TEXTS[9][1]),
                                            Integer.parseInt(GameConstants.SMS_TEXTS[9][4]),
                                            GameConstants.SMS_TEXTS[9][5], this);
                                    battleMenu.selectCharacter(-1);
                                    activeIndex = -1;
                                    gameOver = true;
                                }
                                // The next actor is chosen only while both sides still have living
                                // units.
                                if (!gameOver) {
                                    selectNextActor();
                                }
                                attackTimer.reset();

                            }
                            break;
                        case p_win:
                            if (resultTimer.getRemaining() == 0) {
                                exitBattle();
                            }
                            break;
                        case p_loss:
                            // Runs on every frame in this state.
                            this.world.returnToMainMenu();
                    }
                }
            }

            // Clearing the flag here allows exactly one key to be handled per update. The
            // synchronous repaint draws the new state within the same call.
            inputConsumed = false;
            display.repaint();
            display.serviceRepaints();
        } catch (Throwable t) {
            // 输出错误信息
            display.reportError(t, "FightCanvas.update()", 1);
        }

    }

    /**
     * Handles a key. Keys are bit masks: fire=1, up=2, down=4, left=8, right=0x10, 数字键0-9=0x20-0x4000,
     * *=0x8000, #=0x10000, cancel=0x40000.
     */
    public final void onKeyPressed(int keys) {
        // While the SMS sender is active, it receives every key.
        if (SmsFeeSender.getInstance().isActive()) {
            SmsFeeSender.getInstance().handleKey(keys);
            return;
        }

        if (inputConsumed) {
            return;
        }

        // While paused, only the * key (0x8000) resumes play and music.
        if (keyPromptShown) {
            if (keys == 0x8000) {
                keyPromptShown = false;
                MusicPlayer.start();
            }
        } else if (dialogBox.isVisible()) {
            // The dialog pages on the UP game action. When the last page closes, the menu's
            // message area is shown again.
            if (display.getGameAction(keys) == Canvas.UP) {
                dialogBox.nextPage();
                if (!dialogBox.isVisible()) {
                    battleMenu.setMessageVisible(true);
                }
            }
        } else if (waitKeyMask != 0 || scriptQueue.size() == 0) {
            if (battleMenu.isTimerIdle()) {
                // Pressing an awaited key clears the wait. Because the mask is then zero, the same
                // key also reaches the menu below; for example, waiting on fire and pressing fire
                // also confirms the menu.
                if ((waitKeyMask & keys) != 0) {
                    clearWaitKey();
                }

                if (waitKeyMask == 0) {
                    switch (battleState) {
                        case p_menu:
                            // Menu keys act only while a hero has the menu, meaning
                            // selectNextActor chose a hero.
                            if (battleMenu.hasSelection()) {
                                // Up or left selects the previous target; down or right selects
                                // the next.
                                switch (keys) {
                                    case 2:
                                        battleMenu.previousTarget();
                                        break;
                                    case 4:
                                        battleMenu.nextTarget();
                                        break;
                                    case 8:
                                        battleMenu.previousTarget();
                                        break;
                                    case 16:
                                        battleMenu.nextTarget();
                                        break;
                                    // 2048 is the bit waitForKey assigns to "6". It is a shortcut
                                    // to escape, and 64, 128, 256, 512 and 1024 are digits 1 to 5,
                                    // shortcuts to entries 0 to 4.
                                    case 2048:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(5);
                                            tryEscape();
                                        }
                                        break;
                                    case 1:
                                    case 131072:
                                        // Each entry works in stages. A first confirm opens a list
                                        // or target mode, and a confirm with the unit menu open
                                        // performs the action, switches to the move state and
                                        // resets the menu so update can time the turn.
                                        switch (battleMenu.getMenuIndex()) {
                                            case 0:
                                                if (battleMenu.isUnitMenuOpen()) {
                                                    ((HeroUnit) combatants[activeIndex])
                                                            .attackWith(battleMenu.getCurrentUnit(),
                                                                    world.getInventory());
                                                    battleState = p_move;
                                                    battleMenu.reset();
                                                } else {
                                                    battleMenu.setTargetMode(true);
                                                }
                                                break;
                                            case 1:
                                                // The item's effect holds three "|" separated
                                                // scripts. The acting hero's name picks column 0, 1
                                                // or 2, and that script runs at once with a null
                                                // source. One item is removed and the list is
                                                // re-read.
                                                if (battleMenu.isUnitMenuOpen()) {
                                                    combatants[activeIndex].setTarget(battleMenu.getCurrentUnit());

                                                    String[] s = Util.split(
                                                            items[battleMenu.getItemIndex()].getEffect(), "|");
                                                    if (combatants[activeIndex].getName().equals("白展堂")) {
                                                        runScript(s[0], null);
                                                    } else if (combatants[activeIndex].getName().equals("吕秀才")) {
                                                        runScript(s[1], null);
                                                    } else if (combatants[activeIndex].getName().equals("郭芙蓉")) {
                                                        runScript(s[2], null);
                                                    }
                                                    world.getInventory()
                                                            .removeItem(items[battleMenu.getItemIndex()], 1);
                                                    items = world.getInventory().getItems(3);
                                                    battleState = p_move;
                                                    battleMenu.reset();
                                                } else if (battleMenu.isItemMenuOpen()) {
                                                    if (items != null) {
                                                        battleMenu.setTargetMode(true);
                                                    }
                                                } else {
                                                    battleMenu.showItemsOf(3);
                                                }
                                                break;
                                            case 2:
                                                if (battleMenu.isUnitMenuOpen()) {
                                                    // The special move's arguments are chosen by the
                                                    // acting hero's name. It is only reachable with
                                                    // exactly 100 action points, which are spent unless
                                                    // fee mark 8 is set.
                                                    String name = combatants[activeIndex].getName();
                                                    ((HeroUnit) combatants[activeIndex])
                                                            .engage(battleMenu
                                                                            .getCurrentUnit(),
                                                                    name.equals("吕秀才") ? 1 : 0,
                                                                    "skill",
                                                                    name.equals("白展堂") ? "beaten1"
                                                                            : name.equals("郭芙蓉") ? "beaten"
                                                                            : "beaten_xiucai",
                                                                    name.equals("白展堂") ? 11 : name
                                                                            .equals("郭芙蓉") ? 13 : 12,
                                                                    name.equals("白展堂") ? 2 : 5);
                                                    if (!GameConstants.isFeeMarked(8)) {
                                                        ((HeroUnit) combatants[activeIndex]).consumeAp(100);
                                                    }
                                                    battleState = p_move;
                                                    battleMenu.reset();
                                                } else {
                                                    if (((HeroUnit) combatants[activeIndex]).getActionPoints() == 100) {
                                                        battleMenu.setTargetMode(true);
                                                    } else {
                                                        showMessage("怒气不足", 1500);
                                                    }
                                                }
                                                break;
                                            case 3:
                                                // Healing applies the item effect to the selected
                                                // unit and resets the active hero. One item is
                                                // removed and the healing list is re-read.
                                                if (battleMenu.isUnitMenuOpen()) {
                                                    ((HeroUnit) battleMenu.getCurrentUnit())
                                                            .applyEffects(healingItems[battleMenu.getItemIndex()]
                                                                    .getEffect());
                                                    ((HeroUnit) combatants[activeIndex]).reset();

                                                    world.getInventory().removeItem(healingItems[battleMenu.getItemIndex()],
                                                            1);
                                                    healingItems = world.getInventory().getItems(
                                                            1);
                                                    battleState = p_move;
                                                    battleMenu.reset();
                                                } else if (battleMenu.isItemMenuOpen()) {
                                                    if (healingItems != null) {
                                                        // Healing passes false to setTargetMode, while
                                                        // attack, battle items and the special move pass
                                                        // true.
                                                        battleMenu.setTargetMode(false);
                                                    }
                                                } else {
                                                    battleMenu.showItemsOf(1);
                                                }
                                                break;
                                            case 4:
                                                if (battleMenu.isItemMenuOpen()) {
                                                    // A purchase needs enough gold and a stock below
                                                    // 999. It then adds one item and spends the price.
                                                    // Without enough gold, a message shows and SMS row 2
                                                    // starts.
                                                    if (world.getInventory().getGold() >= shopItems[battleMenu
                                                            .getItemIndex()].getPrice()) {
                                                        InventoryItem item = world.getInventory().findItem(
                                                                shopItems[battleMenu.getItemIndex()].getName());
                                                        if (item != null && item.getCount() >= 999) {
                                                            showMessage("此物品到达携带上限", 1000);
                                                            break;
                                                        }
                                                        world.getInventory().addItem(
                                                                shopItems[battleMenu.getItemIndex()].getName(), 1);
                                                        world.getInventory().spendGold(
                                                                shopItems[battleMenu.getItemIndex()].getPrice());
                                                        showMessage("购买"
                                                                + shopItems[battleMenu.getItemIndex()].getName()
                                                                + "成功", 1000);
                                                    } else {
                                                        showMessage("金钱不足", 1000);
                                                        SmsFeeSender.getInstance().start(
                                                                Integer.parseInt(GameConstants.SMS_TEXTS[2][1]),
                                                                Integer.parseInt(GameConstants.SMS_TEXTS[2][4]),
                                                                GameConstants.SMS_TEXTS[2][5], this);
                                                    }
                                                } else {
                                                    battleMenu.showItems(shopItems);
                                                }
                                                break;
                                            case 5:
                                                tryEscape();
                                                break;
                                        }
                                        break;

                                    case 64:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(0);
                                            battleMenu.setTargetMode(true);
                                        }
                                        break;
                                    case 128:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(1);
                                            battleMenu.showItemsOf(3);
                                        }
                                        break;
                                    case 256:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(2);
                                            if (((HeroUnit) combatants[activeIndex]).getActionPoints() == 100) {
                                                battleMenu.setTargetMode(true);
                                            } else {
                                                showMessage("怒气不足", 1500);
                                            }
                                        }
                                        break;
                                    case 512:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(3);
                                            battleMenu.showItemsOf(1);
                                        }
                                        break;
                                    case 1024:
                                        if (!battleMenu.isItemMenuOpen() && !battleMenu.isUnitMenuOpen()) {
                                            battleMenu.setMenuIndex(4);
                                            battleMenu.showItems(shopItems);
                                        }
                                        break;

                                    case 262144:
                                        battleMenu.cancel();
                                        break;
                                    default:
                                        break;
                                }
                            }

                    }
                }

            }
        }
        // Set on every path that gets past the SMS check and this flag, so no further key is
        // handled until update clears it.
        inputConsumed = true;
    }

    /**
     * Conditions are combined with AND: empty entries are skipped, any unknown condition fails,
     * and the caller's array is trimmed in place. eventMarked needs a nonzero flag, while
     * !eventMarked fails only on a flag equal to exactly 1.
     */
    private boolean checkConditions(String[] conditions) {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].trim();
            if (conditions[i].length() > 0) {
                if (conditions[i].startsWith("eventMarked")) {
                    if (variables.evaluate("event" + GameConstants.parseConditionArguments(conditions[i])[0]) == 0) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!" + "eventMarked")) {
                    if (variables.evaluate("event" + GameConstants.parseConditionArguments(conditions[i])[0]) == 1) {
                        return false;
                    }
                } else if (conditions[i].startsWith("feeMarked")) {
                    if (!GameConstants.isFeeMarked(Integer.parseInt(GameConstants.parseConditionArguments(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!" + "feeMarked")) {
                    if (GameConstants.isFeeMarked(Integer.parseInt(GameConstants.parseConditionArguments(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("team" + ".isPlayerExist")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    int index = (int) variables.evaluate(args[0]);
                    // The team slot index is evaluated as an expression. It passes only if that
                    // member is in the team and no dead battle unit has the same name.
                    if (world.getTeam()[index].isInTeam()) {
                        for (int j = 0; j < players.length; j++) {
                            if (players[j] != null
                                    && world.getTeam()[index].getName().equals(players[j].getName())
                                    && players[j].isDead()) {
                                //死亡
                                return false;
                            }
                        }
                    } else {
                        //不在队伍中
                        return false;
                    }
                } else if (conditions[i].startsWith("!team" + ".isPlayerExist")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    int index = (int) variables.evaluate(args[0]);
                    // Passes only if the member is out of the team and no living battle unit
                    // shares the name.
                    if (!world.getTeam()[index].isInTeam()) {
                        for (int j = 0; j < players.length; j++) {
                            if (players[j] != null
                                    && world.getTeam()[index].getName().equals(players[j].getName())
                                    && !players[j].isDead()) {
                                //在队伍中并且没死
                                return false;
                            }
                        }
                    } else {
                        //在队伍中
                        return false;
                    }
                } else {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Listener entry point that forwards to runScript with the given source.
     */
    public final void accept(Object scriptObject, Object source) {
        runScript(scriptObject, source);
    }

    /**
     * Parses and runs a script. Commands between openScriptList and closeScriptList are queued.
     */
    public final void runScript(Object scriptObject, Object source) {
        if (scriptObject == null) {
            return;
        }
        // Only one trailing ";" is stripped before the text is split into statements.
        String script = ((String) scriptObject).trim();
        if (script.length() > 0) {
            if (script.endsWith(";")) {
                script = script.substring(0, script.length() - 1);
            }

            String[] scripts = GameConstants.splitStatements(script);
            for (int i = 0; i < scripts.length; i++) {
                boolean isList = false;
                scripts[i] = scripts[i].trim();
                String header = GameConstants.getCommand(scripts[i]);

                if (scripts[i].startsWith("script")) {
                    // Opening a list sets both flags, and the open statement itself still runs now
                    // so that its conditions can clear scriptSuppressed. Closing resets both flags
                    // and is itself neither run nor queued.
                    if (header.equals("openScriptList")) {
                        scriptRunning = true;
                        scriptSuppressed = true;
                        isList = true;
                    } else if (header.equals("closeScriptList")) {
                        scriptRunning = false;
                        scriptSuppressed = false;
                        continue;
                    }
                }

                // The command runs now unless a list is open. Queued commands run later from
                // update, one by one, after the combatants have finished their animations.
                if (!scriptRunning || isList) {
                    String[] args = GameConstants.parseArguments(scripts[i]);

                    GameConstants.trace(scripts[i]);
                    // Conditions are checked per statement, so one failing statement does not stop
                    // the others.
                    if (checkConditions(GameConstants.parseConditions(scripts[i]))) {
                        if (scripts[i].startsWith("player")) {
                            // Player commands act on combatants[activeIndex], so they are only
                            // meaningful while an actor is selected. Each animated unit gets
                            // finish() after playAnimOnce.
                            if (header.equals("setSequence")) {
                                this.combatants[activeIndex].playAnimOnce(args[0], 1);
                                this.combatants[this.activeIndex].finish();
                            } else if (header.equals("setTargetSequence")) {
                                if (!this.combatants[activeIndex].getTarget().isDead()) {
                                    this.combatants[activeIndex].getTarget().playAnimOnce(args[0], 1);
                                    this.combatants[this.activeIndex].getTarget().finish();
                                }
                            } else if (header.equals("setAllTargetsSequence")) {
                                for (int j = 0; j < combatants[activeIndex].getTargets().length; j++) {
                                    if (combatants[activeIndex].getTargets()[j] != null
                                            && !combatants[activeIndex].getTargets()[j].isDead()) {
                                        this.combatants[activeIndex].getTargets()[j]
                                                .playAnimOnce(args[0], 1);
                                        this.combatants[this.activeIndex].getTargets()[j].finish();
                                    }
                                }
                            } else if (header.equals("damageTarget")) {
                                // 对单体目标造成伤害
                                int point = Integer.parseInt(args[0]);
                                // Bonus damage uses the team member whose name matches the actor,
                                // as point + (point / 60) * strengthBonus. For example, point =
                                // 120 with bonus 3 gives 126, while point = 50 gives 50 because 50
                                // / 60 is 0.
                                int realDamage = 0;
                                for (int j = 0; j < this.world.getTeam().length; j++) {
                                    if ((this.world.getTeam()[j]).getName().equals(
                                            this.combatants[activeIndex].getName())) {
                                        realDamage = point + (point / 60) * world.getTeam()[j].getStrengthBonus();
                                        break;
                                    }
                                }

                                this.combatants[activeIndex].getTarget().damage(realDamage);
                            } else if (header.equals("damageAllTargets")) {
                                // 对所有目标造成伤害
                                int point = Integer.parseInt(args[0]);
                                int realDamage = 0;
                                for (int j = 0; j < this.world.getTeam().length; j++) {
                                    if ((this.world.getTeam()[j]).getName().equals(
                                            this.combatants[activeIndex].getName())) {
                                        realDamage = point + (point / 60) * world.getTeam()[j].getStrengthBonus();
                                        break;
                                    }
                                }
                                // Hits every living unit in the actor's targets array; null and
                                // dead slots are skipped.
                                for (int j = 0; j < this.combatants[activeIndex].getTargets().length; j++) {
                                    if (combatants[activeIndex].getTargets()[j] != null
                                            && !combatants[activeIndex].getTargets()[j].isDead()) {
                                        this.combatants[activeIndex].getTargets()[j].damage(realDamage);
                                    }
                                }
                            } else if (header.equals("jumpToTarget")) {
                                // 攻击者跳到目标位置
                                this.combatants[activeIndex].moveToTarget();
                            } else if (header.equals("jumpBack")) {
                                // 攻击者跳回原来位置
                                this.combatants[activeIndex].resetPosition();
                                this.combatants[activeIndex].stand();
                            } else if (header.equals("freeze")) {
                                this.combatants[activeIndex].reset();
                            } else if (header.equals("addGold")) {
                                world.getInventory().addGold(Integer.parseInt(args[0]));
                            }
                        } else if (scripts[i].startsWith("dialogBox")) {
                            if (header.equals("showDialogBox")) {
                                // One argument shows plain text with no portraits. Otherwise
                                // args[1] is the portrait slot and args[2] and args[3] are clip
                                // names in that slot's set.
                                if (args.length == 1) {// 只显示说明文字
                                    dialogBox.setText(args[0]);
                                    dialogBox.setPortraits((Animation[]) null);
                                } else {// 显示剧情对话框
                                    dialogBox.setText(args[0]);
                                    // A team member speaks only when the portrait slot is a hero
                                    // slot (0 to 2). The two portraits are clips taken from that
                                    // slot's portrait set, which must be loaded.
                                    dialogBox.setPlayerSpeaking(args[1].equals("0") || args[1].equals("1")
                                            || args[1].equals("2"));
                                    dialogBox
                                            .setPortraits(new Animation[]{portraitSets[Integer.parseInt(args[1])]
                                                            .getAnimation(args[2]),
                                                    portraitSets[Integer.parseInt(args[1])].getAnimation(args[3])});
                                }
                                // Showing a dialog hides the menu message area until the last page
                                // is closed in onKeyPressed.
                                dialogBox.setVisible(true);
                                battleMenu.setMessageVisible(false);

                            } else if (header.equals("hideDialog")) {
                                dialogBox.setVisible(false);
                            }
                        } else if (scripts[i].startsWith("script")) {
                            if (header.equals("load")) {
                                // Caches every line of /str/<name>.str for later include commands.
                                loadedScripts.put(args[0],
                                        FileUtil.readLines(new StringBuffer("/str/").append(args[0]).append(".str")
                                                .toString()));
                            } else if (header.equals("include")) {
                                // args[1] is evaluated as a line index. The line is run
                                // recursively with the same source, so an open script list also
                                // applies to its statements.
                                try {
                                    Object lines = loadedScripts.get(args[0]);
                                    if (lines == null) {
                                        String line = FileUtil.readLine(
                                                new StringBuffer("/str/").append(args[0]).append(".str").toString(),
                                                (int) variables.evaluate(args[1]));
                                        runScript(line, source);
                                    } else {
                                        String text = ((String[]) lines)[(int) variables.evaluate(args[1])];
                                        runScript(text, source);
                                    }
                                } catch (IOException ex) {
                                    display
                                            .reportError(ex, "RolePlayingCanvas.parse(script,host)", 1);
                                }
                            } else if (header.equals("openScriptList")) {
                                // Reached only when the opening statement passes its conditions,
                                // which lets the following list statements be queued.
                                scriptSuppressed = false;
                            }
                        } else if (scripts[i].startsWith("game")) {
                            if (header.equals("markEvent")) {
                                // Event flags live in the expression store as event<N> = 1 or 0,
                                // which checkConditions reads back.
                                variables.evaluate("event" + args[0] + "=1");
                            } else if (header.equals("unmarkEvent")) {
                                variables.evaluate("event" + args[0] + "=0");
                            } else if (header.equals("waitForKey")) {
                                // Key names separated by "|" become mask bits, after clearing any
                                // earlier mask. For example "1|fire" gives 0x40 | 1 = 0x41, and
                                // unknown names add no bit.
                                String[] keys = Util.split(args[0], "|");
                                waitKeyText = args[1];
                                clearWaitKey();
                                for (int j = 0; j < keys.length; j++) {
                                    if (keys[j].equals("0")) {
                                        waitKeyMask |= 0x20;
                                    } else if (keys[j].equals("1")) {
                                        waitKeyMask |= 0x40;
                                    } else if (keys[j].equals("2")) {
                                        waitKeyMask |= 0x80;
                                    } else if (keys[j].equals("3")) {
                                        waitKeyMask |= 0x100;
                                    } else if (keys[j].equals("4")) {
                                        waitKeyMask |= 0x200;
                                    } else if (keys[j].equals("5")) {
                                        waitKeyMask |= 0x400;
                                    } else if (keys[j].equals("6")) {
                                        waitKeyMask |= 0x800;
                                    } else if (keys[j].equals("7")) {
                                        waitKeyMask |= 0x1000;
                                    } else if (keys[j].equals("8")) {
                                        waitKeyMask |= 0x2000;
                                    } else if (keys[j].equals("9")) {
                                        waitKeyMask |= 0x4000;
                                    } else if (keys[j].equals("*")) {
                                        waitKeyMask |= 0x8000;
                                    } else if (keys[j].equals("#")) {
                                        waitKeyMask |= 0x10000;
                                    } else if (keys[j].equals("left")) {
                                        waitKeyMask |= 8;
                                    } else if (keys[j].equals("right")) {
                                        waitKeyMask |= 0x10;
                                    } else if (keys[j].equals("up")) {
                                        waitKeyMask |= 2;
                                    } else if (keys[j].equals("down")) {
                                        waitKeyMask |= 4;
                                    } else if (keys[j].equals("fire")) {
                                        waitKeyMask |= 1;
                                    } else if (keys[j].equals("cancel")) {
                                        waitKeyMask |= 0x40000;
                                    }
                                }
                            } else if (header.equals("backToMenu")) {
                                // Clearing world before exiting hands a null to setScreen.
                                world = null;
                                // Stops the music and hands the world reference to the display.
                                exitBattle();
                            } else if (header.equals("backToLife")) {
                                // Revives every hero to full hit points and restarts turn
                                // selection in the move state.
                                for (int j = 0; j < this.players.length; j++) {
                                    if (this.players[j] != null) {
                                        this.players[j].restoreHp(this.players[j].getMaxHp());
                                    }
                                }
                                battleState = p_move;
                                selectNextActor();
                            }

                        } else if (scripts[i].startsWith("system")) {
                            // showInfo is a timed message, with its duration given as an
                            // expression. showAsideInfo is passed a width of 240.
                            if (header.equals("showInfo")) {
                                showMessage(args[0], variables.evaluate(args[1]));
                            }
                            if (header.equals("showAsideInfo")) {
                                textRenderer.showAside(240, args[0], variables.evaluate(args[1]));
                            } else if (header.equals("markFee")) {
                                GameConstants.markFee(Integer.parseInt(args[0]));
                            } else if (header.equals("unmarkFee")) {
                                GameConstants.unmarkFee(Integer.parseInt(args[0]));
                            }
                        } else if (scripts[i].startsWith("midi")) {
                            if (header.equals("play")) {
                                // Stops and clears the old source before setting the loop count
                                // and the new /mid/ file, then starts playback.
                                MusicPlayer.stop();
                                MusicPlayer.setSource(null);
                                MusicPlayer.setLoopCount((int) variables.evaluate(args[1]));
                                MusicPlayer.setSource(new StringBuffer("/mid/").append(args[0]).append(
                                        ".mid").toString());
                                MusicPlayer.start();
                            } else if (header.equals("stop")) {
                                MusicPlayer.stop();
                                MusicPlayer.setSource(null);
                            }

                        }

                    }
                } else if (!scriptSuppressed) {
                    GameConstants.trace("<< " + scripts[i]);
                    scriptQueue.addElement(new Object[]{scripts[i], source});
                }
            }
        }
    }

    /**
     * Sets a temporary message.
     *
     * @param text   the string to display
     * @param duration the duration value
     */
    private void showMessage(String text, long duration) {
        // Each call replaces the message and restarts its timer from the full duration.
        pendingMessage = text;
        messageTimer.setDuration(duration);
        messageTimer.reset();
        messageTimer.run();
    }

    /**
     * Picks the ready unit with the highest getSpeed. On equal speed the lower index is kept, so a
     * hero in slot 0 goes before an equally fast enemy in slot 1.
     */
    private void selectNextActor() {
        // find the fighter with the largest speed
        this.activeIndex = -1;
        for (int i = 0; i < this.combatants.length; i++) {
            if (combatants[i] != null && this.combatants[i].isReady()) {
                if (this.activeIndex == -1) {
                    this.activeIndex = i;
                } else if (this.combatants[i].getSpeed() > this.combatants[this.activeIndex].getSpeed()) {
                    this.activeIndex = i;
                }
            }
        }

        // if all are tired, restore every energy
        if (this.activeIndex == -1) {
            // Nobody is ready, so a new round begins. Only the first boss wave is compared, so
            // waves must be listed in rising round order. Every unit then ticks, and the search
            // repeats until some unit becomes ready.
            waveCounter++;
            // 到达指定回合时执行BOSS战脚本
            if (bossWaves != null && Integer.parseInt(bossWaves[0][0]) == waveCounter) {
                String waveScript = bossWaves[0][1];
                if (bossWaves.length > 1) {
                    String[][] remaining = new String[bossWaves.length - 1][];
                    for (int i = 0; i < remaining.length; i++) {
                        remaining[i] = bossWaves[i + 1];
                    }
                    bossWaves = remaining;
                } else {
                    bossWaves = null;
                }

                runScript(waveScript, this);
            }
            // 能量恢复
            for (int i = 0; i < this.combatants.length; i++) {
                if (this.combatants[i] != null) {
                    this.combatants[i].tick();
                }
            }
            selectNextActor();
            return;
        }

        // A hero opens the menu at its players slot, activeIndex / 2. An enemy hides the menu
        // selection and waits for update's select state.
        if (this.combatants[this.activeIndex] instanceof HeroUnit) {
            // show menu
            battleState = p_menu;
            battleMenu.selectCharacter(this.activeIndex / 2);
        } else if (this.combatants[this.activeIndex] instanceof EnemyUnit) {
            // choose offense
            battleMenu.selectCharacter(-1);
            battleState = p_select;
        }
    }

    private void tryEscape() {
        // Boss fights cannot be escaped. Otherwise rollChance(1, 2) decides, and a failed attempt
        // resets the actor and ends its turn through the move state.
        if (this.isBossFight) {
            showMessage("不能逃跑", 1000);
        } else {
            if (Util.rollChance(1, 2)) {
                exitBattle();
            } else {
                //逃跑失败

                showMessage("逃跑失败", 1000);
                this.combatants[this.activeIndex].reset();
                this.battleState = p_move;
                battleMenu.reset();
            }
        }
    }

    private void exitBattle() {
        MusicPlayer.stop();
        MusicPlayer.setSource(null);
        // Hands control back to the screen held in world.
        display.setScreen(world);
    }

    private void clearWaitKey() {
        // Logs and clears the awaited-key mask, which releases the queue and menu input in update
        // and onKeyPressed.
        GameConstants.log(2, "教学键清除");
        waitKeyMask = 0;
    }

    public final void onShow() {
        display.resume();
    }

    public final void onHide() {
        display.pause();
    }

    public final void onPause() {
        // Marks the battle as paused and stops the music. Play resumes only through the * key in
        // onKeyPressed or through onSent.
        keyPromptShown = true;
        MusicPlayer.stop();
    }

    public final void onResume() {

    }

    public final void onCancelled(int orderIndex) {
        // A cancelled order runs column 1 of its SMS_SCRIPTS row, and a sent order runs column 0.
        // Both then detach the sender so update resumes.
        runScript(GameConstants.SMS_SCRIPTS[orderIndex][1], this);
        SmsFeeSender.getInstance().detach();
    }

    public final void onSent(int orderIndex) {
        // A sent order also clears the pause prompt and restarts the music before its script runs.
        keyPromptShown = false;
        MusicPlayer.start();

        runScript(GameConstants.SMS_SCRIPTS[orderIndex][0], this);
        SmsFeeSender.getInstance().detach();
    }


    /**
     * Default hit accuracy read from the battle config.
     */
    public static int defaultAccuracy;
}
