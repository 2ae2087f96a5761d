/*
 * Runs the exploration screen of a role-playing game. onEnter sizes the image arrays. loadStep
 * then fills them one slot per step and builds the scene, player and team, and onLoaded starts
 * play. Each frame, update handles movement from keys, scripted actor moves, the deferred script
 * queue, mini games and saving, and paint draws the map, overlays, menus and dialog. Map elements,
 * NPCs, timers and fee results send script text to accept, whose statements are gated by
 * checkConditions against variables in storage. Saving writes two record stores, and loadGame must
 * read the second back field for field in the same order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.MainScreen;
import cn.com.cyrotor.cls.system.ResourceEntry;

/**
 * Acts as its own listener. Animations report to onComplete, the fee sender to onSent and
 * onCancelled, and scene loading to apply through Modifier. The same instance therefore owns the
 * map state and reacts to everything that runs on it.
 */
public final class RolePlayingCanvas extends BaseScreen implements ActorListener, SendListener, AnimListener, Modifier {

    /**
     * A 40 by 40 off-screen image. paint draws the map around the player into it while a save is
     * pending, and update reads its pixels as the save slot's thumbnail.
     */
    private Image snapshot;
    private Graphics snapshotGraphics;
    /**
     * Holds the scene's cached background image across release, so the next load can hand it to
     * the new Scene through setImage.
     */
    private Image mapBackground;
    /**
     * Image slots are indexed by entry number inside the matching .bin pack. Each array is sized
     * from the line count of the pack's .str list and filled one slot per step by loadStep, so an
     * entry that was not needed stays null.
     */
    private Image[] actorImages;
    private Image[] tileImages;
    private Image[] elementImages;
    private Image[] portraitImages;
    private Image[] uiImages;
    /**
     * Animation sets loaded from .ant files: the UI (menus and the day/night status icon), the
     * player's body, the current map's elements, and monsters.
     */
    private ResourceLoader uiAnimation;
    private ResourceLoader bodyAnimation;
    private ResourceLoader mapAnimation;
    private ResourceLoader monsterAnimation;
    /**
     * The day/night icon drawn at the top left. onComplete swaps it for the next one each time it
     * finishes, and changeMap picks a new one when the time of day changes.
     */
    private Animation statusAnimation;
    private Character player;
    /**
     * One NPC per team member, built once from 0.str, 1.str and 2.str. A member who is out of the
     * team is shown on the map through the matching entry.
     */
    private Npc[] teamNpcs;
    /**
     * When set, paint draws only this actor over black instead of the map. The showNpc and
     * showPlayer script commands set it and clear resets it.
     */
    private Actor spotlightActor;
    private Scene map;
    private Inventory inventory;
    /**
     * Every mask region a script has added on this map. The masks are also on layer 2 of the
     * scene, and this list is what gets saved, since removeAllMask only disables them.
     */
    private Vector maskRegions;
    /**
     * Per-map registries filled by apply while the scene loads, or by loadGame. They serve lookups
     * by id, saving, and the choice of which actor images to decode.
     */
    private Vector npcList;
    private Vector monsterList;
    private Vector treasureBoxList;
    /**
     * Statements deferred by an open script list, each an Object[] of {statement, host}. update
     * drains them in order once nothing else is running.
     */
    private Vector scriptQueue;
    /**
     * Script files preloaded by the script load command, keyed by name and holding each file's
     * lines. include reads from here before falling back to the file.
     */
    private Hashtable scriptCache;
    private String mapFile;
    private String antName;
    private String elementBinName;
    private String tileBinName;
    private String sceneName;
    /**
     * Where the player appears on the next load. changeMap sets them for a fresh entry, and
     * loadGame fills them from a save for the rebuilt player.
     */
    private int startX;
    private int startY;
    /**
     * Direction codes follow checkConditions: 1 up, 2 down, 4 left, 8 right. A fresh game faces
     * down, and -1 makes loadStep leave the player's direction as it is.
     */
    private int startDirection = 2;
    private int startState = 0;
    /**
     * Guide hint target and text from the guide script commands. The text is shown when the
     * cancel-bit key is pressed, and all three values are saved with the game.
     */
    private int guideTargetX;
    private int guideTargetY;
    private String guideText;
    /**
     * Text that paint shows through screen.drawMessage until messageTimer runs out; paint then
     * sets it back to null.
     */
    private String messageText;
    /**
     * waitTimer holds back the script queue after a wait statement. textStepTimer (constructed
     * with 200) paces typed text one character at a time, and textHoldTimer (3000) keeps finished
     * text on screen. countdownTimer times countdownScript.
     */
    private CountdownTimer waitTimer;
    private CountdownTimer messageTimer;
    private CountdownTimer textStepTimer;
    private CountdownTimer textHoldTimer;
    private CountdownTimer countdownTimer;
    private Display platform;
    private Storage storage;
    /**
     * Set by the first complete load. From then on loadStep skips the first-load-only work:
     * animations, menu, player, team and the thumbnail image.
     */
    private boolean loaded;
    /**
     * flyEnabled is set by script and saved. grayscale makes loadStep decode most images in gray,
     * and ignoreCollision lets a scripted player moveTo pass through obstacles.
     */
    private boolean flyEnabled;
    private boolean grayscale;
    private boolean ignoreCollision;
    /**
     * scriptPaused is set while a script list is open, and it stops update from running the queue
     * and the queued actor moves. scriptListActive additionally drops statements until the list's
     * own openScriptList statement passes its conditions.
     */
    private boolean scriptPaused;
    private boolean scriptListActive;
    /**
     * Held directions as bits: 2 up, 4 down, 8 left, 16 right, the same bits waitForKey gives
     * those names. Diagonals are sums, such as 10 for up plus left.
     */
    private int pressedKeys;
    /**
     * Width of the black fill and clip under the map each frame, set in the constructor to 20
     * pixels more than the screen width.
     */
    private int clipWidth;
    /**
     * The day/night clock. While timeActive is set, each changeMap increments timeIndex and every
     * sixth change flips nightTime. All three values are saved.
     */
    private boolean timeActive = true;
    private boolean nightTime;
    private int timeIndex = 0;
    /**
     * Twelve slots of scripted moves, kept as parallel arrays of actor, target x, target y and
     * speed. A target of -1 means that axis is done, and the slot is freed once both axes are
     * done. Slot 0 serves player moveTo; npc moveTo and npc in take the first free slot.
     */
    private Actor[] actorQueue;
    private int[] actorTargetX;
    private int[] actorTargetY;
    private int[] actorSpeed;
    /**
     * Actor the camera follows. It is null while a script places or moves the camera.
     */
    private Actor focusActor;
    /**
     * Camera centre in map coordinates. cameraMaxDx and cameraMaxDy, one eighth of the screen
     * size, bound how far the camera may trail focusActor.
     */
    private int cameraX;
    private int cameraY;
    private int cameraMaxDx;
    private int cameraMaxDy;
    /**
     * Target and per-frame speed of a camera moveTo. -1 in both coordinates means no camera move
     * is running, which is also one of the conditions for the script queue to drain.
     */
    private int moveToX;
    private int moveToY;
    private int moveSpeed;
    /**
     * Cinematic bars at the top and bottom. marginSize slides by GameConstants.marginSpeed each
     * frame toward marginMax or 0, depending on marginShown.
     */
    private int marginMax;
    private int marginSize;
    private boolean marginShown;
    private MenuController menu;
    private AnimationRenderer screen;
    private FileUtil dialog;
    /**
     * The three party members. leader always refers to teamMembers[0], whose walk and fly speeds
     * drive player movement.
     */
    private PlayerData[] teamMembers;
    private PlayerData leader;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * The save being resumed. It stays non-null from construction until the final load step, and
     * during that time apply drops map NPCs, monsters and treasure boxes because loadGame rebuilds
     * them.
     */
    private SaveSlot saveSource;
    /**
     * Player position right after a scripted move or stair step, or -1. The next movePlayer or
     * moveActor call on the player uses it once, to restore the coordinate off the player's
     * heading.
     */
    private int moveFromX;
    private int moveFromY;
    /**
     * 0 means idle, 1 a save was requested, 2 write now. Passing through 1 gives paint one frame
     * to draw the thumbnail before update writes it. saveSlot selects the record stores.
     */
    private int saveState;
    private int saveSlot;
    /**
     * Set by onPause. While it is set, only the key bit 32768, the bit waitForKey calls *, is
     * accepted, and that key restarts the music.
     */
    private boolean paused;
    private int[] teamUnlocked;
    /**
     * True from a fight command or a random battle until onLoaded. It makes the next load keep the
     * map and player and decode only the images that releaseImages dropped.
     */
    private boolean inBattle;
    /**
     * vibrating shakes the map by cycling vibrateStep through 0 to 3. monsterVisible is toggled by
     * scripts and read through isMonsterVisible. readyForInput is recomputed each frame and
     * returned by isIdle.
     */
    private boolean vibrating;
    private boolean monsterVisible;
    private boolean readyForInput;
    /**
     * Typed-out text. While either array is non-null, that text owns the screen. textLine and
     * textCursor mark the last character shown and are shared by both modes.
     */
    private String[] verseLines;
    private String[] blackScreenLines;
    private int textLine;
    private int textCursor;
    /**
     * flashCount full-screen frames of flashColor remain; flashOn alternates them with normal
     * frames.
     */
    private int flashCount;
    private int flashColor;
    private boolean flashOn;
    private int vibrateStep;
    /**
     * Script line to run once when countdownTimer reaches zero. While it is non-null, paint shows
     * the remaining seconds and the timer is held during menus, fee flows and battles.
     */
    private String countdownScript;
    private Vector rockList;
    /**
     * When false, release keeps the element images and onEnter keeps the old array, so the next
     * map reuses them. loadStep skips element decoding while it is false.
     */
    private boolean elementImagesEnabled = true;
    /**
     * State of waitForKey. waitKeyMask is the set of key bits that end the wait, and paint draws
     * waitKeyHint while the mask is non-zero.
     */
    private String waitKeyHint;
    private int waitKeyMask;
    /**
     * Debounce for menus opened by the showMenu script command; keys are ignored until it runs
     * out.
     */
    private CountdownTimer menuKeyTimer;
    /**
     * Set when a script starts a fee flow or a trade. onSent and onCancelled then skip reopening
     * menu page i.
     */
    private boolean feeActive;
    private boolean outdoor;
    private Animation loadingAnimation;
    private Image[] loadingImages;
    private String[] loadingTips;
    /**
     * 0 means no mini game. 1 means touching any map NPC runs the end script. 2 is the spawning
     * game run in update.
     */
    private int miniGameType = 0;
    /**
     * Settings for mini game 2 from startMiniGame2: spawn direction, NPC speed, removal range past
     * the player, spawns left, hits so far, total spawns, spawn interval timer, template and
     * target NPCs, the two hit sequences, and the live spawned NPCs.
     */
    private String miniGameEndScript;
    private int miniGameDirection;
    private int miniGameSpeed;
    private int miniGameRange;
    private int miniGameRemaining;
    private int miniGameHits;
    private int miniGameTotal;
    private CountdownTimer miniGameTimer;
    private Npc miniGameTemplate;
    private Npc miniGameTarget;
    private String miniGameHitSequence;
    private String miniGameNpcSequence;
    private Vector miniGameNpcs;
    /**
     * Set once a key press has been handled and cleared at the end of update, so at most one key
     * press is acted on per frame.
     */
    private boolean keyHandled;

    /**
     * Builds the empty containers, timers and sizes. Images and animations come later from onEnter
     * and loadStep; a save passed in is only remembered here.
     */
    public RolePlayingCanvas(SaveSlot slot) {
        try {
            saveSource = slot;
            platform = Display.getInstance();
            screen = GameConstants.getRenderer();
            // screenWidth and screenHeight are still 0 at this point, so dialog.setSize below
            // replaces this size once the real values are read.
            dialog = new FileUtil(screenWidth - 8, screenHeight >> 2, Display.defaultFont,
                    GameConstants.dialogStyle);
            teamMembers = new PlayerData[3];
            storage = new Storage();
            // These durations are constructor values. messageTimer and countdownTimer get theirs
            // from setDuration before each use.
            messageTimer = new CountdownTimer(1000L);
            waitTimer = new CountdownTimer(1000L);
            textStepTimer = new CountdownTimer(200L);
            textHoldTimer = new CountdownTimer(3000L);
            countdownTimer = new CountdownTimer(0L);
            menuKeyTimer = new CountdownTimer(300L);
            maskRegions = new Vector();
            scriptQueue = new Vector();
            npcList = new Vector();
            monsterList = new Vector();
            treasureBoxList = new Vector();
            rockList = new Vector();
            scriptCache = new Hashtable();
            // Each pack's slot count is the number of lines in <imageDir><name>/<name>.str, where
            // name is the .bin file name without .bin. For example, actors.bin would be listed in
            // actors/actors.str.
            String actorDir = Util.replace(GameConstants.actorImageBin, ".bin", "");
            actorImages = new Image[FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.imageDir)).append(actorDir)
                    .append("/").append(actorDir).append(".str").toString()).length];
            String portraitDir = Util.replace(GameConstants.portraitImageBin, ".bin", "");
            portraitImages = new Image[FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.imageDir))
                    .append(portraitDir).append("/").append(portraitDir).append(".str").toString()).length];
            teamUnlocked = new int[2];
            teamNpcs = new Npc[3];
            uiImages = new Image[FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.imageDir))
                    .append("game_ui/game_ui.str").toString()).length];
            // Twelve scripted-move slots. Every loop over them uses the same literal 12.
            actorQueue = new Actor[12];
            actorTargetX = new int[12];
            actorTargetY = new int[12];
            actorSpeed = new int[12];
            screenWidth = platform.screenWidth;
            screenHeight = platform.screenHeight;
            centerX = platform.centerX;
            centerY = platform.centerY;
            clipWidth = screenWidth + 20;
            // On a 240-pixel-wide screen the camera may trail its actor by at most 30 pixels
            // horizontally.
            cameraMaxDx = screenWidth >> 3;
            cameraMaxDy = screenHeight >> 3;
            // Maximum bar height: on a 320-pixel-high screen, integer division by 6 gives 53
            // pixels.
            marginMax = screenHeight / 6;
            dialog.setSize(screenWidth - 8, screenHeight >> 2);
            // A fresh game starts from the initial map files. onEnter overrides these names with
            // the save's files when one is given.
            mapFile = GameConstants.initialMap;
            antName = GameConstants.initialAnt;
            elementBinName = GameConstants.initialElements;
            tileBinName = GameConstants.initialTiles;
            flyEnabled = true;
            miniGameNpcs = new Vector();
        } catch (Throwable throwable) {
            platform.reportError(throwable, "RolePlayingCanvas()", 1);
        }
    }

    /**
     * Prepares one load round and runs before loadStep. It picks a random loading tip and
     * animation, applies a save's file names, switches outdoor night maps to night tiles, and
     * sizes the tile and element arrays that loadStep fills.
     */
    public final void onEnter() {
        try {
            // Reads one random line of the tips file (index 0 to line count - 1) and wraps it to
            // the screen width minus 20.
            loadingTips = Util.wrapText(FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                    .append("tips_in_loading.str").toString(),
                    Util.randomInt(0,
                    FileUtil.countLines(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                    .append("tips_in_loading.str").toString()) - 1)), screenWidth - 20, Display.defaultFont);
            // The same random index selects both the loading animation and the one loading image
            // decoded into the matching slot of a four-slot array. The other three slots stay
            // null.
            int index = Util.randomInt(0, 3);
            loadingAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                    .append("game_loading.ant").toString())
                    .getAnimation(new StringBuffer("loading_").append(index).toString());
            ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir, "game_loading.bin", index);
            loadingImages = new Image[4];
            loadingImages[index] = Image.createImage(entry.data, 0, entry.data.length);
            loadingAnimation.play();
        } catch (Exception e) {
            platform.reportError(e, "initLoadingRandomly()", 9);
        }
        // -1 clears any guide target left from the previous map; loadGame refills it when
        // resuming.
        guideTargetX = -1;
        guideTargetY = -1;
        if (saveSource != null) {
            mapFile = saveSource.mapFile;
            antName = saveSource.antFile;
            elementBinName = saveSource.elementFile;
            tileBinName = saveSource.tileFile;
        }
        try {
            // A map counts as outdoor when its file name starts with od_. This selects night
            // palettes here and the outdoor battle scene in startRandomBattle.
            outdoor = mapFile.startsWith("od_");
            if (nightTime && outdoor && !inBattle) {
                // Replaces everything from the first dot with _night.bin, so tiles.bin becomes
                // tiles_night.bin. Not done while inBattle.
                tileBinName = new StringBuffer(String.valueOf(tileBinName.substring(0, tileBinName.indexOf("."))))
                        .append("_night.bin").toString();
            }
            String tileDir = Util.replace(tileBinName, ".bin", "");
            // Tiles are sized every round because release sets tileImages to null.
            tileImages = new Image[FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.imageDir))
                    .append(tileDir).append("/").append(tileDir).append(".str").toString()).length];
            // When element images are kept from the previous map, both the sizing below and the
            // element decoding in loadStep are skipped.
            if (!elementImagesEnabled) {
                return;
            }
            String elementDir = Util.replace(elementBinName, ".bin", "");
            elementImages = new Image[FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.imageDir))
                    .append(elementDir).append("/").append(elementDir).append(".str").toString()).length];
        } catch (Throwable e) {
            platform.reportError(e, "RolePlayingCanvas.init()", 1);
        }
    }

    /**
     * Drops per-map data before another map loads; the cached background is kept in mapBackground
     * so loadStep can reuse it.
     */
    public final void release() {
        // Taken before map is nulled below. loadStep passes it back through map.setImage when
        // background caching is on.
        mapBackground = map.getImage();
        npcList.removeAllElements();
        monsterList.removeAllElements();
        treasureBoxList.removeAllElements();
        rockList.removeAllElements();
        // Actor slots are emptied but the array is kept, since the constructor fixed its length.
        // The tile array, and the element array when enabled, are dropped, and onEnter sizes new
        // ones for the next map.
        for (int i = 0; i < actorImages.length; i++) {
            actorImages[i] = null;
        }
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        tileImages = null;
        if (elementImagesEnabled) {
            for (int i = 0; i < elementImages.length; i++) {
                elementImages[i] = null;
            }
            elementImages = null;
        }
        mapAnimation = null;
        // Nulls each row of every layer's cell grid, so the System.gc() below can reclaim the map
        // data.
        for (int i = 0; i < map.layers.length; i++) {
            short[][] cells = map.layers[i].getCells();
            for (int j = 0; cells != null && j < cells.length; j++) {
                cells[j] = null;
            }
        }
        // Cancels any scripted moves, since their actors belong to the old map.
        for (int i = 0; i < 12; i++) {
            actorQueue[i] = null;
        }
        map = null;
        messageText = null;
        dialog.setPortraits(null);
        dialog.setText(null);
        maskRegions.removeAllElements();
        // Pending statements and preloaded scripts belong to the old map and are discarded.
        scriptQueue.removeAllElements();
        scriptCache.clear();
        System.gc();
    }

    /**
     * One step per image slot, plus step 0 (scene and team) and the final setup step. With 10
     * actor, 20 tile, 30 element, 5 portrait and 40 UI slots this gives 107 steps, numbered 0 to
     * 106. onEnter must have sized the tile and element arrays first.
     */
    public final int getLoadStepCount() {
        return actorImages.length + tileImages.length + elementImages.length + portraitImages.length + uiImages.length + 2;
    }

    /**
     * Loads one step of a staged load, from 0 to getLoadStepCount() - 1. Step 0 builds the player,
     * map and team; then come actor, tile, element, UI and portrait images in that order; the
     * final step finishes setup and runs the map script.
     */
    public final boolean loadStep(int step) {
        try {
            // Step 0 creates the shared objects on the very first load, then builds or restores
            // the map unless the load is a return from battle.
            if (step == 0) {
                if (!loaded) {
                    // Publishes the screen size as the script variables screen.width and
                    // screen.height for later expressions.
                    storage.evaluate(new StringBuffer("screen.width=").append(screenWidth).toString());
                    storage.evaluate(new StringBuffer("screen.height=").append(screenHeight).toString());
                    bodyAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                            .append(GameConstants.playerAnimations[0]).toString());
                    monsterAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                            .append(GameConstants.monsterAnimation).toString());
                    uiAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                            .append("game_ui.ant").toString());
                    // The menu is built here, before any UI image is decoded; later steps fill the
                    // same array in place.
                    menu = new MenuController(this, screen, uiAnimation, uiImages);
                    GameConstants.log(2,
                            new StringBuffer("\u7b2c\u4e00\u6b21\u52a0\u8f7d:").append(GameConstants.playerAnimations)
                            .toString());
                    // Built with the body of member 0. When resuming a save, it is replaced below
                    // by the body of the first in-team member.
                    player = new Character(bodyAnimation, startX, startY, screen, this);
                    player.setState(0, true, true);
                    player.setFrames(actorImages);
                    player.setListener(this);
                }
                // Full scene setup. After a battle, the old map and player are kept and only the
                // background cache is re-enabled.
                if (!inBattle) {
                    monsterVisible = true;
                    screen.setCenter(centerX, centerY);
                    // A fresh map entry places the player at the startX and startY set by
                    // changeMap. A resumed save positions the player when it is rebuilt further
                    // down.
                    if (saveSource == null) {
                        player.setX(startX);
                        player.setY(startY);
                        if (startDirection != -1) {
                            player.setDirection(startDirection);
                        }
                    }
                    // Night maps use an _night variant of the element animation, so town.ant
                    // becomes town_night.ant.
                    if (nightTime) {
                        antName = new StringBuffer(String.valueOf(antName.substring(0, antName.indexOf("."))))
                                .append("_night.ant").toString();
                    }
                    mapAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                            .append(antName).toString());
                    // When resuming, loadGame builds the scene itself after restoring the
                    // variables, so it is not loaded here.
                    if (saveSource == null) {
                        map = Scene.load(new StringBuffer(String.valueOf(GameConstants.mapDir)).append(mapFile)
                                .toString(), mapAnimation, this);
                    }
                    // Team, inventory and status icon are set up once; later map loads keep them.
                    if (!loaded) {
                        teamMembers[0] = new PlayerData();
                        teamMembers[1] = new PlayerData();
                        teamMembers[2] = new PlayerData();
                        leader = teamMembers[0];
                        if (saveSource != null) {
                            // Fills team, inventory, NPCs, monsters, boxes, masks and start fields
                            // from the save slot's record.
                            loadGame();
                        } else {
                            inventory = new Inventory();
                            PropertyMap config = new PropertyMap(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append("config_belonging.str").toString());
                            // Starting gold and items come from config_belonging.str. The item
                            // value is a comma-separated list.
                            inventory.setGold(Integer.parseInt(config.get("\u521d\u59cb\u91d1\u94b1")));
                            String[] items;
                            if ((items = Util.split(config.get("\u521d\u59cb\u9053\u5177"), ",")) != null) {
                                for (int i = 0; i < items.length; i++) {
                                    GameConstants.log(2,
                                            new StringBuffer("Loading-Belonging-").append(i).append("-").append(items[i])
                                            .toString());
                                    // Each entry is name*count: the text before the first * is the
                                    // item name and the text after it is the count, so potion*3
                                    // adds three potions. An entry without * throws and fails this
                                    // step.
                                    String itemName = items[i].substring(0, items[i].indexOf("*"));
                                    int count = Integer.parseInt(items[i].substring(items[i].indexOf("*") + 1));
                                    inventory.addItem(itemName, count);
                                }
                            }
                            // A new game loads each member from its config file; a resumed game
                            // loads the members inside loadGame.
                            teamMembers[0].load(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append(GameConstants.memberConfigs[0]).toString());
                            teamMembers[1].load(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append(GameConstants.memberConfigs[1]).toString());
                            teamMembers[2].load(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append(GameConstants.memberConfigs[2]).toString());
                        }
                        // Picks the status icon. Right after a day/night flip (timeIndex 0 with
                        // the clock running) a one-shot transition plays; otherwise the idle loop
                        // plays, and onComplete takes over from there. changeMap repeats this same
                        // choice.
                        if (nightTime) {
                            if (timeIndex == 0 && timeActive) {
                                statusAnimation = uiAnimation.getAnimation("day_night");
                                statusAnimation.setRepeat(1);
                            } else {
                                statusAnimation = uiAnimation.getAnimation("night_normal");
                                statusAnimation.setRepeat(20);
                            }
                        } else if (timeIndex == 0 && timeActive) {
                            statusAnimation = uiAnimation.getAnimation("night_day");
                            statusAnimation.setRepeat(1);
                        } else {
                            statusAnimation = uiAnimation.getAnimation("day_normal");
                            statusAnimation.setRepeat(4);
                        }
                        statusAnimation.setListener(this);
                        // Rebuilds the player with the body of the lowest-indexed in-team member,
                        // or member 0 if none is in the team. It uses the start position, state
                        // and direction that loadGame read from the save.
                        if (saveSource != null) {
                            int member = 0;
                            for (int i = 0; i < teamMembers.length; i++) {
                                if (teamMembers[i].isInTeam()) {
                                    member = i;
                                    break;
                                }
                            }
                            bodyAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                    .append(GameConstants.playerAnimations[member]).toString());
                            player = new Character(bodyAnimation, startX, startY, screen, this);
                            player.setFrames(actorImages);
                            player.setListener(this);
                            player.setState(startState, true, true);
                            player.setDirection(startDirection);
                        }
                        // Member NPCs are built from 0.str, 1.str and 2.str in the script
                        // directory. They start standing (state 0), face down (2), and report to
                        // this canvas.
                        for (int i = 0; i < teamNpcs.length; i++) {
                            PropertyMap config = new PropertyMap(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append(i).append(".str").toString());
                            teamNpcs[i] = new Npc(map.layers[1].name, config.get("\u52a8\u753b\u6587\u4ef6"),
                                    ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                    .append(config.get("\u52a8\u753b\u6587\u4ef6")).toString()), actorImages, 0, 0, i,
                                    config.get("\u540d\u5b57"), Integer.parseInt(config.get("\u540d\u5b57\u9ad8\u5ea6")),
                                    config.get("\u5de6\u53f3\u79fb\u52a8").equals("\u662f"),
                                    config.get("\u4e0a\u4e0b\u79fb\u52a8").equals("\u662f"),
                                    GameConstants.parseRegion(config.get("\u5bf9\u8bdd\u533a\u57df")),
                                    FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                    .append(config.get("\u5bf9\u8bdd\u6587\u4ef6")).toString()), screen);
                            teamNpcs[i].setState(0);
                            teamNpcs[i].setDirection(2);
                            teamNpcs[i].setListener(this);
                            teamNpcs[i].setActorListener(this);
                        }
                    }
                    // When resuming, each NPC read by loadGame goes onto the layer whose name
                    // matches the one saved with it, and saved masks go back onto layer 2.
                    if (saveSource != null) {
                        int layerIndex = 1;
                        int size = npcList.size();
                        for (int i = 0; i < size; i++) {
                            Npc npc = (Npc) npcList.elementAt(i);
                            for (int j = 0; j < map.layers.length; j++) {
                                if (npc.getLayerName().equals(map.layers[j].name)) {
                                    layerIndex = j;
                                    break;
                                }
                            }
                            map.layers[layerIndex].add(npc);
                        }
                        int maskCount = maskRegions.size();
                        for (int i = 0; i < maskCount; i++) {
                            map.layers[2].add((MaskRegion) maskRegions.elementAt(i));
                        }
                    }
                    // Background caching reuses the image that release kept. A cache is only
                    // created when the scene does not already have one.
                    if (GameConstants.cacheMapBackground) {
                        map.setImage(mapBackground);
                        if (!map.hasBackgroundCache()) {
                            map.createBackgroundCache(platform.screenWidth, platform.screenHeight);
                            map.setBackgroundEnabled(true);
                        }
                    }
                } else if (GameConstants.cacheMapBackground) {
                    map.setBackgroundEnabled(true);
                }
                // Hands the element image array to the scene; its slots are still empty here and
                // are filled by later steps.
                map.loadImages(elementImages);
            } else if (step <= actorImages.length) {
                // Steps 1 to actorImages.length load actor slot step - 1.
                int index = step - 1;
                GameConstants.log(4,
                        new StringBuffer("(isFighting || !initialized)=").append(inBattle || !loaded).toString());
                // Slots 0 to 3 are always loaded. Any other slot loads only when an NPC, monster,
                // member NPC or rock animation uses it.
                if (index < 4 || isActorImageUsed(index)) {
                    GameConstants.log(4, new StringBuffer("imgActor=").append(step).toString());
                    ResourceEntry entry;
                    // .png entries are decoded directly, and .pix entries are read as a PixImage
                    // and turned into an RGB image with alpha. Any other extension leaves the slot
                    // null. Every pack below follows the same pattern.
                    if ((entry = GameConstants.loadEntry(GameConstants.imageDir, GameConstants.actorImageBin,
                            index)).name.endsWith(".png")) {
                        // Grayscale mode leaves slots 0, 1 and 11 in colour.
                        if (grayscale && index != 0 && index != 1 && index != 11) {
                            actorImages[index] = Util.createGrayImage(entry.data, 0, entry.data.length);
                        } else {
                            actorImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                        }
                    } else if (entry.name.endsWith(".pix")) {
                        PixImage pix = PixImage.read(Util.createDataStream(entry.data, 0, entry.data.length));
                        actorImages[index] = Image.createRGBImage(pix.rgb, pix.width, pix.height, true);
                    }
                }
            } else if (step <= actorImages.length + tileImages.length) {
                // Tile steps follow the actor steps: with 10 actor slots, step 11 loads tile 0.
                // Only tiles the scene uses are decoded.
                int index = step - actorImages.length - 1;
                if (map.usesTile(index)) {
                    GameConstants.log(4, new StringBuffer("imgTile=").append(step).toString());
                    ResourceEntry entry;
                    if ((entry = GameConstants.loadEntry(GameConstants.imageDir, tileBinName, index)).name.endsWith(".png")) {
                        if (grayscale) {
                            tileImages[index] = Util.createGrayImage(entry.data, 0, entry.data.length);
                        } else {
                            tileImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                        }
                    } else if (entry.name.endsWith(".pix")) {
                        PixImage pix = PixImage.read(Util.createDataStream(entry.data, 0, entry.data.length));
                        tileImages[index] = Image.createRGBImage(pix.rgb, pix.width, pix.height, true);
                    }
                }
            } else if (step <= actorImages.length + tileImages.length + elementImages.length) {
                // Element steps follow the tiles. An element is decoded only when element images
                // are enabled and the map animation uses it.
                int index = step - actorImages.length - tileImages.length - 1;
                if (elementImagesEnabled && mapAnimation.usesImage(index)) {
                    GameConstants.log(4, new StringBuffer("imgElement=").append(step).toString());
                    ResourceEntry entry;
                    if ((entry = GameConstants.loadEntry(GameConstants.imageDir, elementBinName, index)).name.endsWith(".png")) {
                        if (grayscale) {
                            elementImages[index] = Util.createGrayImage(entry.data, 0, entry.data.length);
                        } else if (nightTime && outdoor) {
                            // outdoor maps at night use a separate palette per element image
                            String paletteName;
                            // outdoor_plt.str has one line per element index naming that element's
                            // palette file. The line null means decode as usual.
                            if ((paletteName = FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.imageDir))
                                    .append("outdoor_plt/outdoor_plt.str").toString(), index)).equals("null")) {
                                elementImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                            } else {
                                InputStream paletteStream;
                                // The palette file's bytes are read whole from the jar and applied
                                // while the element image is decoded.
                                byte[] palette = Util.readAll(paletteStream = getClass()
                                        .getResourceAsStream(new StringBuffer(String.valueOf(GameConstants.imageDir))
                                        .append("outdoor_plt/").append(paletteName).toString()));
                                elementImages[index] = Util.createPalettedImage(entry.data, 0, entry.data.length, palette, 0,
                                        palette.length);
                            }
                        } else {
                            elementImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                        }
                    } else if (entry.name.endsWith(".pix")) {
                        PixImage pix = PixImage.read(Util.createDataStream(entry.data, 0, entry.data.length));
                        elementImages[index] = Image.createRGBImage(pix.rgb, pix.width, pix.height, true);
                    }
                }
            } else if (step <= actorImages.length + tileImages.length + elementImages.length + uiImages.length) {
                // UI images stay loaded across map changes, since release keeps them. They are
                // decoded only on the first load or after releaseImages cleared them for a battle.
                int index = step - actorImages.length - tileImages.length - elementImages.length - 1;
                if ((inBattle || !loaded) && uiAnimation.usesImage(index)) {
                    GameConstants.log(4, new StringBuffer("imgUI=").append(step).toString());
                    ResourceEntry entry;
                    if ((entry = GameConstants.loadEntry(GameConstants.imageDir, "game_ui.bin", index)).name
                            .endsWith(".png")) {
                        uiImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                    } else if (entry.name.endsWith(".pix")) {
                        PixImage pix = PixImage.read(Util.createDataStream(entry.data, 0, entry.data.length));
                        uiImages[index] = Image.createRGBImage(pix.rgb, pix.width, pix.height, true);
                    }
                }
            } else if (step <= actorImages.length + tileImages.length + elementImages.length + uiImages.length
                    + portraitImages.length) {
                // Portrait slots come last. Slots 0 to 2 follow the UI rule, and any other slot
                // loads only when some NPC's portrait animation uses it.
                int index = step - actorImages.length - tileImages.length - elementImages.length - uiImages.length - 1;
                ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir, GameConstants.portraitImageBin,
                        index);
                if ((inBattle || !loaded) && (index == 0 || index == 1 || index == 2) || isPortraitUsed(index)) {
                    GameConstants.log(4, new StringBuffer("imgPortrait=").append(step).toString());
                    if (entry.name.endsWith(".png")) {
                        portraitImages[index] = Image.createImage(entry.data, 0, entry.data.length);
                    } else if (entry.name.endsWith(".pix")) {
                        PixImage pix = PixImage.read(Util.createDataStream(entry.data, 0, entry.data.length));
                        portraitImages[index] = Image.createRGBImage(pix.rgb, pix.width, pix.height, true);
                    }
                }
            } else {
                // Final step: finishes setup and starts the map.
                if (!loaded) {
                    // The thumbnail image and its Graphics are created once and reused for every
                    // save.
                    snapshot = Image.createImage(40, 40);
                    snapshotGraphics = snapshot.getGraphics();
                    loaded = true;
                }
                // Resets per-map transient state, so no dialog, camera move, bars, script list or
                // wait carries over from the previous map.
                dialog.setVisible(false);
                moveToX = -1;
                moveToY = -1;
                marginSize = 0;
                marginShown = false;
                scriptPaused = false;
                scriptListActive = false;
                // The camera snaps to the player instead of sliding from its old position.
                focusActor = player;
                cameraX = focusActor.getX();
                cameraY = focusActor.getY();
                waitTimer.setDuration(0L);
                map.layers[1].setActive(true);
                // After a battle the player was never taken off layer 1, so it is only added on a
                // real map load.
                if (!inBattle) {
                    map.layers[1].add(player);
                }
                // A resumed game restarts its saved music with loop count -1 and skips the map's
                // entry script. Clearing saveSource here lets apply add NPCs, monsters and boxes
                // normally from now on.
                if (saveSource != null) {
                    MusicPlayer.setLoopCount(-1);
                    MusicPlayer.start();
                    saveSource = null;
                } else {
                    // A fresh entry runs the scene's tag script, with the scene as host.
                    accept(map.tag, map);
                }
                // Clears movement state, so a stale scripted position or a key held during loading
                // has no effect. Then the camera is placed for the first frame.
                moveFromX = -1;
                moveFromY = -1;
                pressedKeys = 0;
                updateCamera();
            }
            return true;
        } catch (Throwable e) {
            platform.reportError(e, new StringBuffer("RolePlayingCanvas.loadResource(").append(step).append(")").toString(), 1);
            System.gc();
            return false;
        }
    }

    /**
     * True when any NPC on this map has a portrait animation that uses the given portrait image
     * index. loadStep uses it to skip portrait slots that are not needed.
     */
    private boolean isPortraitUsed(int imageIndex) {
        for (int i = 0; i < npcList.size(); i++) {
            if (((Npc) npcList.elementAt(i)).getPortrait() != null
                    && ((Npc) npcList.elementAt(i)).getPortrait().usesImage(imageIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any map NPC, monster, member NPC or drop rock animation uses the given actor image
     * index. Only lists built so far count, so it relies on apply or loadGame having run during
     * step 0.
     */
    private boolean isActorImageUsed(int imageIndex) {
        for (int i = 0; i < npcList.size(); i++) {
            if (((Npc) npcList.elementAt(i)).usesImage(imageIndex)) {
                return true;
            }
        }
        for (int i = 0; i < monsterList.size(); i++) {
            if (((MovingSprite) monsterList.elementAt(i)).usesImage(imageIndex)) {
                return true;
            }
        }
        for (int i = 0; i < teamNpcs.length; i++) {
            if (teamNpcs[i] != null && teamNpcs[i].usesImage(imageIndex)) {
                return true;
            }
        }
        if (rockList != null && rockList.size() > 0) {
            for (int i = 0; i < rockList.size(); i++) {
                DropRock rock = (DropRock) rockList.elementAt(i);
                if (rock.resources.usesImage(imageIndex)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Called when the load is finished. A return from battle first resumes the timers paused for
     * the fight; then the status icon starts and the screen fades in using startDirection.
     */
    public final void onLoaded() {
        if (inBattle) {
            resumeTimers();
            inBattle = false;
        }
        elementImagesEnabled = true;
        statusAnimation.play();
        screen.fade(false, startDirection, null);
    }

    public final void onLeave() {
        screen.reset();
    }

    /**
     * Handles at most one key press per frame, in priority order: pause, fee sender, script-menu
     * debounce, wait-for-key, dialog paging, menus, then movement and command keys. i uses the
     * same key bits as waitKeyMask; getGameAction converts it where a game action is needed.
     */
    public final void onKeyPressed(int i) {
        if (keyHandled) {
            return;
        }
        // While paused, only the bit 32768 (the bit waitForKey calls *) resumes play and restarts
        // the music.
        if (paused) {
            if (i == 32768) {
                paused = false;
                MusicPlayer.start();
            }
            return;
        }
        // An active fee flow receives every key as a game action.
        if (SmsFeeSender.getInstance().isActive()) {
            SmsFeeSender.getInstance().handleKey(platform.getGameAction(i));
            keyHandled = true;
            return;
        }
        if (menu.scriptMenu) {
            // In a script-opened menu, keys are ignored until menuKeyTimer runs out, which
            // debounces the press that opened it.
            if (menuKeyTimer.getRemaining() > 0L) {
                keyHandled = true;
                return;
            }
            menuKeyTimer.reset();
            menuKeyTimer.run();
        }
        // When the only waited key is # (65536), presses whose game action is 65536 or 262144 are
        // swallowed, so they neither end the wait nor reach the menus.
        if (waitKeyMask == 65536) {
            switch (platform.getGameAction(i)) {
                case 65536:
                case 262144:
                    keyHandled = true;
                    return;
                default:
                    break;
            }
        }
        // A key in the waited set ends the wait. The key is then also processed below, because the
        // mask is back to 0.
        if ((waitKeyMask & i) != 0) {
            clearWaitKey();
        }
        // With any mask other than # alone, keys outside the mask are ignored until the wait ends.
        if (waitKeyMask == 65536 || waitKeyMask == 0) {
            if (dialog.isVisible()) {
                // Game action 1 (the bit waitForKey calls fire) turns the dialog page. Other keys
                // do nothing while a dialog is showing.
                if (platform.getGameAction(i) == 1) {
                    dialog.nextPage();
                }
            } else if (!menu.isBranchShowing() && !menu.isMenuShowing() && !menu.isTradeShowing()) {
                if (i != 0 && saveState == 0 && !dialog.isVisible()) {
                    // A key closes black-screen text only once its last character is showing;
                    // earlier presses are ignored. Verse text below follows the same rule.
                    if (blackScreenLines != null) {
                        if (textLine == blackScreenLines.length - 1
                                && textCursor == blackScreenLines[textLine].length() - 1) {
                            blackScreenLines = null;
                        }
                    } else if (verseLines != null) {
                        if (textLine == verseLines.length - 1 && textCursor == verseLines[textLine].length() - 1) {
                            verseLines = null;
                        }
                    } else if (!hasMovingActors() && marginSize == 0 && scriptQueue.size() == 0 && screen.isIdle()) {
                        keys: switch (i) {
                            // The four bits that waitForKey calls 1, 3, 7 and 9 press two
                            // directions at once: 1 is up plus left, 3 is up plus right, 7 is down
                            // plus left, and 9 is down plus right.
                            case 64:
                                pressedKeys |= 2;
                                pressedKeys |= 8;
                                break;
                            case 256:
                                pressedKeys |= 2;
                                pressedKeys |= 0x10;
                                break;
                            case 4096:
                                pressedKeys |= 4;
                                pressedKeys |= 8;
                                break;
                            case 16384:
                                pressedKeys |= 4;
                                pressedKeys |= 0x10;
                                break;
                            case 32768:
                                // * switches between standing (0) and flying (2), outside mini
                                // game 2, but only when fee 0 is marked. Without the mark, a short
                                // aside text is shown for 1000.
                                if (miniGameType != 2) {
                                    if (GameConstants.isFeeMarked(0)) {
                                        switch (player.getState()) {
                                            case 0:
                                                {
                                                    player.setState(2, false, true);
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    player.setState(0, false, true);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    screen.showAside(screenWidth, "\u8bf7\u5230\u5546\u57ce\u6fc0\u6d3b", 1000L);
                                }
                                break;
                            // This key bit opens the main menu, pauses monster and countdown
                            // timers, and clears held directions so the player does not keep
                            // walking behind the menu.
                            case 131072:
                                if (miniGameType != 2) {
                                    menu.openMainMenu();
                                    pauseTimers();
                                    pressedKeys = 0;
                                }
                                keyHandled = true;
                                return;
                            // The bit waitForKey calls cancel shows the guide hint as a player
                            // line when a hint is set. Otherwise it resets the selection and opens
                            // menu page 0.
                            case 262144:
                                if (guideText != null) {
                                    dialog.setText(guideText);
                                    dialog.setPlayerSpeaking(true);
                                    dialog.setVisible(true);
                                    player.setState(0, false, true);
                                } else {
                                    menu.selectedIndex = 0;
                                    feeActive = false;
                                    menu.openMenu(0);
                                    pauseTimers();
                                    pressedKeys = 0;
                                }
                                keyHandled = true;
                                return;
                            // Other keys are converted to game actions. On fire, each NPC gets an
                            // interact call in list order and the first that returns true consumes
                            // the key. The four direction actions add their bit and fall through
                            // to the state change below.
                            default:
                                {
                                    int gameAction;
                                    switch (gameAction = platform.getGameAction(i)) {
                                        case 1:
                                            {
                                                int size = npcList.size();
                                                for (int j = 0; j < size; j++) {
                                                    if (((Npc) npcList.elementAt(j)).interact()) {
                                                        keyHandled = true;
                                                        return;
                                                    }
                                                }
                                                break;
                                            }
                                        case 2:
                                        case 4:
                                        case 8:
                                        case 16:
                                            pressedKeys |= gameAction;
                                            break keys;
                                        default:
                                            break;
                                    }
                                    keyHandled = true;
                                    return;
                                }
                        }
                        // Pressing a direction starts the walk animation from standing (0 to 1) or
                        // the moving form of flight (2 to 3). update then performs the actual
                        // movement.
                        if (player.getState() == 0) {
                            if ((pressedKeys & 8) != 0) {
                                player.setState(1, false, true);
                            } else if ((pressedKeys & 0x10) != 0) {
                                player.setState(1, false, true);
                            } else if ((pressedKeys & 2) != 0) {
                                player.setState(1, false, true);
                            } else if ((pressedKeys & 4) != 0) {
                                player.setState(1, false, true);
                            }
                        } else if (player.getState() == 2) {
                            if ((pressedKeys & 8) != 0) {
                                player.setState(3, false, true);
                            } else if ((pressedKeys & 0x10) != 0) {
                                player.setState(3, false, true);
                            } else if ((pressedKeys & 2) != 0) {
                                player.setState(3, false, true);
                            } else if ((pressedKeys & 4) != 0) {
                                player.setState(3, false, true);
                            }
                        }
                    }
                }
            } else {
                // While a branch, menu or trade is showing, the menu controller receives the raw
                // key.
                menu.keyPressed(i);
            }
        }
        keyHandled = true;
    }

    /**
     * Clears the same bits onKeyPressed set, so a diagonal key release stops both axes.
     */
    public final void keyReleased(int bits) {
        if (bits != 0) {
            switch (bits) {
                case 64:
                    pressedKeys &= ~2;
                    pressedKeys &= ~8;
                    return;
                case 256:
                    pressedKeys &= ~2;
                    pressedKeys &= ~0x10;
                    return;
                case 4096:
                    pressedKeys &= ~4;
                    pressedKeys &= ~8;
                    return;
                case 16384:
                    pressedKeys &= ~4;
                    pressedKeys &= ~0x10;
                    return;
                default:
                    // Other keys clear the bit of their game action.
                    pressedKeys &= ~platform.getGameAction(bits);
                    break;
            }
        }
    }

    /**
     * Freezes monster animations and, when a countdown script is pending, holds the countdown.
     * resumeTimers undoes both, so calls are paired around menus, fee flows and battles.
     */
    private void pauseTimers() {
        for (int i = 0; i < monsterList.size(); i++) {
            ((MovingSprite) monsterList.elementAt(i)).pauseAnim();
        }
        if (countdownScript != null) {
            countdownTimer.hold();
        }
    }

    public final void resumeTimers() {
        for (int i = 0; i < monsterList.size(); i++) {
            ((MovingSprite) monsterList.elementAt(i)).resumeAnim();
        }
        if (countdownScript != null) {
            countdownTimer.run();
        }
    }

    /**
     * Sets the script variable event<id> to 1; isEventMarkedById reads the same variable.
     */
    public final void markEventById(int id, boolean marked) {
        storage.evaluate(new StringBuffer("event").append(id).append("=1").toString());
    }

    /**
     * Writes event<name>=1 or =0 into storage, so prize1 sets eventprize1=1. checkConditions and
     * isEventMarked read it back.
     */
    private void setEventMark(String event, boolean marked) {
        storage.evaluate(new StringBuffer("event").append(event).append(marked ? "=1" : "=0").toString());
    }

    public final void notifyEvent(int i) {}

    /**
     * Moves the player on layer 1. If a scripted move left moveFromX/Y set, the coordinate the
     * player was not heading along is reset to it: heading up or down restores x, and heading left
     * or right restores y. The stored position is used only once.
     */
    private void movePlayer(int direction, int distance, int step, boolean unused, boolean checkCollision) {
        player.move(map.layers[1], direction, distance, step, distance, false, false, checkCollision);
        if (moveFromX != -1 && moveFromY != -1) {
            int playerDirection;
            if ((playerDirection = player.getDirection()) != 4 && playerDirection != 8) {
                player.setX(moveFromX);
            }
            if (playerDirection != 1 && playerDirection != 2) {
                player.setY(moveFromY);
            }
            moveFromX = -1;
            moveFromY = -1;
        }
    }

    /**
     * Same as movePlayer for any actor, but the scripted-move correction applies only when the
     * actor is the player. force is passed for both of Actor.move's flags.
     */
    private void moveActor(Actor actor, int direction, int distance, int step, boolean force, boolean checkCollision) {
        actor.move(map.layers[1], direction, distance, step, distance, force, force, checkCollision);
        if (actor == player && moveFromX != -1 && moveFromY != -1) {
            int playerDirection;
            if ((playerDirection = player.getDirection()) != 4 && playerDirection != 8) {
                actor.setX(moveFromX);
            }
            if (playerDirection != 1 && playerDirection != 2) {
                actor.setY(moveFromY);
            }
            moveFromX = -1;
            moveFromY = -1;
        }
    }

    /**
     * Advances the camera one frame. A scripted moveTo heads straight for its target; otherwise
     * the camera chases focusActor. On an axis where the map is no larger than the screen, the
     * camera stays at the map centre.
     */
    private void updateCamera() {
        if (moveToX != -1 && moveToY != -1) {
            int dx = cameraX - moveToX;
            int dy = cameraY - moveToY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            int stepX;
            int stepY;
            // move along the longer axis at full speed and scale the other one in 10-bit fixed point
            if (absX > absY) {
                stepX = Math.min(moveSpeed, absX);
                // Example: dx = -100, dy = -40 and moveSpeed 10 give stepX 10 and stepY ((40 <<
                // 10) / 100 * 10) >> 10 = (409 * 10) >> 10 = 3, so the camera moves right 10 and
                // down 3. When the remaining distance fits in one step, the exact remainder is
                // used so the target is reached.
                stepY = absX == stepX ? absY : (absY << 10) / absX * stepX >> 10;
            } else {
                stepY = Math.min(moveSpeed, absY);
                stepX = absY == stepY ? absX : (absX << 10) / absY * stepY >> 10;
            }
            cameraX = map.width > screenWidth ? cameraX + (dx > 0 ? -stepX : stepX) : map.width >> 1;
            cameraY = map.height > screenHeight ? cameraY + (dy > 0 ? -stepY : stepY) : map.height >> 1;
            // Reaching the target exactly ends the move, which also lets the script queue drain
            // again.
            if (cameraX == moveToX && cameraY == moveToY) {
                moveToX = -1;
                moveToY = -1;
                return;
            }
        } else if (focusActor != null) {
            // Follow mode moves at most cameraSpeed per axis toward the actor, then clamps the
            // camera to within cameraMaxDx/Dy of it. Example: actor x 200, camera 150, cameraSpeed
            // 4, cameraMaxDx 30: 154 is clamped up to 170, so a far camera jumps to the edge of
            // the allowed band.
            int dx = cameraX - focusActor.getX();
            int dy = cameraY - focusActor.getY();
            int stepX = Math.min(GameConstants.cameraSpeed, Math.abs(dx));
            int stepY = Math.min(GameConstants.cameraSpeed, Math.abs(dy));
            cameraX = map.width > screenWidth ? Math.max(Math.min(cameraX + (dx > 0 ? -stepX : stepX),
                    focusActor.getX() + cameraMaxDx), focusActor.getX() - cameraMaxDx) : map.width >> 1;
            cameraY = map.height > screenHeight ? Math.max(Math.min(cameraY + (dy > 0 ? -stepY : stepY),
                    focusActor.getY() + cameraMaxDy), focusActor.getY() - cameraMaxDy) : map.height >> 1;
        }
    }

    /**
     * Per-frame tick. It advances the status icon, then runs either the game (saveState 0) or one
     * stage of saving, advances verse text, updates the renderer and requests a repaint.
     * Exceptions are reported instead of propagating.
     */
    public final void update() {
        try {
            statusAnimation.advance();
            if (saveState == 0) {
                // Black-screen text types one character each time textStepTimer runs out, and
                // moves to the next line after a line's last character. Each new character
                // restarts textHoldTimer, so the text disappears one hold period after the last
                // character appeared. With the lines ab and c, the screen shows a, ab, then c, and
                // is then held and cleared.
                if (blackScreenLines != null) {
                    if (textStepTimer.getRemaining() == 0L) {
                        if (textLine < blackScreenLines.length - 1) {
                            if (textCursor < blackScreenLines[textLine].length() - 1) {
                                textCursor++;
                            } else {
                                textCursor = 0;
                                textLine++;
                            }
                            textHoldTimer.reset();
                            textHoldTimer.run();
                        } else if (textCursor < blackScreenLines[textLine].length() - 1) {
                            textCursor++;
                            textHoldTimer.reset();
                            textHoldTimer.run();
                        }
                        textStepTimer.reset();
                        textStepTimer.run();
                    }
                    if (textHoldTimer.getRemaining() == 0L) {
                        blackScreenLines = null;
                    }
                } else {
                    // readyForInput, read through isIdle, is true when no statements are queued
                    // and no dialog is showing. It only changes while the renderer is idle.
                    if (screen.isIdle()) {
                        if (scriptQueue.size() <= 0 && !dialog.isVisible()) {
                            readyForInput = true;
                        } else {
                            readyForInput = false;
                        }
                        // Scripted moves and the queue both wait for all of these: no fee flow, no
                        // wait-for-key, no typed text, an expired waitTimer, and no open script
                        // list.
                        if (!SmsFeeSender.getInstance().isActive() && waitKeyMask == 0 && blackScreenLines == null
                                && verseLines == null && waitTimer.getRemaining() <= 0L && !scriptPaused) {
                            // Each occupied slot moves along x first, then y. An axis whose target
                            // is -1 is skipped, and the slot is freed when both targets are -1.
                            // The player walks at the leader's walk speed and honours
                            // ignoreCollision; NPCs walk at the slot's speed with collision on.
                            if (hasMovingActors()) {
                                for (int i = 0; i < 12; i++) {
                                    if (actorQueue[i] != null) {
                                        if (actorTargetX[i] != -1) {
                                            int dx;
                                            if ((dx = actorTargetX[i] - actorQueue[i].getX()) == 0) {
                                                if (actorQueue[i] == player) {
                                                    if (actorTargetY[i] == -1) {
                                                        if (player.getState() == 1) {
                                                            player.setState(0, false, true);
                                                        }
                                                        actorQueue[i] = null;
                                                    } else if (actorTargetY[i] == player.getY()) {
                                                        if (player.getState() == 1) {
                                                            player.setState(0, false, true);
                                                        }
                                                        actorTargetY[i] = -1;
                                                        actorQueue[i] = null;
                                                    }
                                                } else if (actorQueue[i] instanceof Npc) {
                                                    // An NPC sent by npc in disappears on arrival: it
                                                    // leaves npcList and layer 1 and is marked joined.
                                                    Npc npc = (Npc) actorQueue[i];
                                                    if (actorTargetY[i] == -1) {
                                                        npc.setState(0);
                                                        actorQueue[i] = null;
                                                        if (npc.entering) {
                                                            npc.entering = false;
                                                            npcList.removeElement(npc);
                                                            map.layers[1].remove(npc);
                                                            npc.joined = true;
                                                        }
                                                    } else if (actorTargetY[i] == npc.getY()) {
                                                        npc.setState(0);
                                                        actorTargetY[i] = -1;
                                                        actorQueue[i] = null;
                                                        if (npc.entering) {
                                                            npc.entering = false;
                                                            npcList.removeElement(npc);
                                                            map.layers[1].remove(npc);
                                                            npc.joined = true;
                                                        }
                                                    }
                                                }
                                                // The x axis is done; y is handled from the next
                                                // frame on.
                                                actorTargetX[i] = -1;
                                            } else {
                                                // Moves min(speed, distance) per frame. With dx =
                                                // -25 at speed 8, the actor moves left 8, 8, 8 and
                                                // then 1, after which the x target is cleared.
                                                int direction = dx < 0 ? 4 : 8;
                                                if (actorQueue[i] == player) {
                                                    if (player.getState() == 0) {
                                                        player.setState(1, false, true);
                                                    }
                                                    int speed = leader.getWalkSpeed();
                                                    player.setDirection(direction);
                                                    int distance;
                                                    if ((distance = Math.abs(dx)) > speed) {
                                                        moveActor(player, direction, speed, 0, true, !ignoreCollision);
                                                    } else {
                                                        moveActor(player, direction, distance, 0, true, !ignoreCollision);
                                                        actorTargetX[i] = -1;
                                                        if (actorTargetY[i] == -1) {
                                                            if (player.getState() == 1) {
                                                                player.setState(0, false, true);
                                                            }
                                                            actorQueue[i] = null;
                                                        }
                                                    }
                                                } else if (actorQueue[i] instanceof Npc) {
                                                    Npc npc;
                                                    (npc = (Npc) actorQueue[i]).setState(1);
                                                    npc.setDirection(direction);
                                                    int speed = actorSpeed[i];
                                                    int distance;
                                                    if ((distance = Math.abs(dx)) > speed) {
                                                        moveActor(npc, direction, speed, 0, true, true);
                                                    } else {
                                                        moveActor(npc, direction, distance, 0, true, true);
                                                        actorTargetX[i] = -1;
                                                        if (actorTargetY[i] == -1) {
                                                            npc.setState(0);
                                                            actorQueue[i] = null;
                                                            if (npc.entering) {
                                                                npc.entering = false;
                                                                npcList.removeElement(npc);
                                                                map.layers[1].remove(npc);
                                                                npc.joined = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (actorTargetY[i] != -1) {
                                            int dy;
                                            if ((dy = actorTargetY[i] - actorQueue[i].getY()) == 0) {
                                                if (actorQueue[i] == player) {
                                                    if (player.getState() == 1) {
                                                        player.setState(0, false, true);
                                                    }
                                                    actorQueue[i] = null;
                                                } else if (actorQueue[i] instanceof Npc) {
                                                    Npc npc;
                                                    (npc = (Npc) actorQueue[i]).setState(0);
                                                    actorQueue[i] = null;
                                                    if (npc.entering) {
                                                        npc.entering = false;
                                                        npcList.removeElement(npc);
                                                        map.layers[1].remove(npc);
                                                        npc.joined = true;
                                                    }
                                                }
                                                actorTargetY[i] = -1;
                                            } else {
                                                int direction = dy < 0 ? 1 : 2;
                                                if (actorQueue[i] == player) {
                                                    if (player.getState() == 0) {
                                                        player.setState(1, false, true);
                                                    }
                                                    int speed = leader.getWalkSpeed();
                                                    player.setDirection(direction);
                                                    int distance;
                                                    if ((distance = Math.abs(dy)) > speed) {
                                                        moveActor(player, direction, speed, 0, true, !ignoreCollision);
                                                    } else {
                                                        moveActor(player, direction, distance, 0, true, !ignoreCollision);
                                                        if (player.getState() == 1) {
                                                            player.setState(0, false, true);
                                                        }
                                                        actorTargetY[i] = -1;
                                                        actorQueue[i] = null;
                                                    }
                                                } else if (actorQueue[i] instanceof Npc) {
                                                    Npc npc;
                                                    (npc = (Npc) actorQueue[i]).setState(1);
                                                    npc.setDirection(direction);
                                                    int speed = actorSpeed[i];
                                                    int distance;
                                                    if ((distance = Math.abs(dy)) > speed) {
                                                        moveActor(npc, direction, speed, 0, true, true);
                                                    } else {
                                                        moveActor(npc, direction, distance, 0, true, true);
                                                        npc.setState(0);
                                                        actorTargetY[i] = -1;
                                                        actorQueue[i] = null;
                                                        if (npc.entering) {
                                                            npc.entering = false;
                                                            npcList.removeElement(npc);
                                                            map.layers[1].remove(npc);
                                                            npc.joined = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (moveToX == -1 && moveToY == -1 && !dialog.isVisible() && !player.isBusy()) {
                                // Queued statements run only when nothing is moving, the camera is
                                // not scripted, no dialog is open and the player is not busy. They
                                // drain in order. A script wait or break whose conditions hold
                                // stops draining, and wait also sets waitTimer to its evaluated
                                // first argument so the rest resumes when it expires. A wait or
                                // break whose conditions fail is dropped.
                                while (scriptQueue.size() > 0) {
                                    Object[] entry;
                                    String statement;
                                    String command = GameConstants.getCommand(statement = (String) (entry = (Object[]) scriptQueue.firstElement())[0]);
                                    scriptQueue.removeElementAt(0);
                                    if (statement.startsWith("script") && (command.equals("wait") || command.equals("break"))) {
                                        GameConstants.trace(statement);
                                        if (checkConditions(GameConstants.parseConditions(statement))) {
                                            if (command.equals("wait")) {
                                                waitTimer.setDuration((int) storage.evaluate(GameConstants.parseArguments(statement)[0]));
                                                waitTimer.reset();
                                                waitTimer.run();
                                            }
                                            break;
                                        }
                                    } else {
                                        // Every other statement goes through accept with the host
                                        // that queued it.
                                        accept(statement, entry[1]);
                                    }
                                }
                            }
                        }
                    }
                    // While paused by onPause, the world stands still: no camera, bar, movement or
                    // layer updates.
                    if (!paused) {
                        if (map != null) {
                            updateCamera();
                        }
                        // Bars move by marginSpeed per frame and stop exactly at marginMax or 0.
                        if (marginShown) {
                            if (marginSize < marginMax) {
                                marginSize = Math.min(marginSize + GameConstants.marginSpeed, marginMax);
                            }
                        } else if (marginSize > 0) {
                            marginSize = Math.max(marginSize - GameConstants.marginSpeed, 0);
                        }
                        movement: {
                            // Movement from keys and the countdown run only when nothing scripted
                            // or modal is active. This is the idle test onKeyPressed uses for
                            // direction keys, plus a menu check.
                            if (!hasMovingActors() && marginSize == 0 && scriptQueue.size() == 0 && !dialog.isVisible()
                                    && screen.isIdle() && !menu.isMenuShowing()) {
                                // The script is cleared before it runs, so it fires only once and
                                // a setMillis inside it can start a new countdown.
                                if (this.countdownScript != null && countdownTimer.getRemaining() == 0L) {
                                    String script = this.countdownScript;
                                    this.countdownScript = null;
                                    accept(script, this);
                                }
                                // With no direction held, the player drops back from walking to
                                // standing, or from moving flight to hovering flight.
                                if (pressedKeys == 0) {
                                    switch (player.getState()) {
                                        case 1:
                                            {
                                                player.setState(0, false, true);
                                                break;
                                            }
                                        case 3:
                                            {
                                                player.setState(2, false, true);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                } else {
                                    // States 0 and 1 move at the leader's walk speed, and states 2
                                    // and 3 at the fly speed. Any other state skips movement for
                                    // this frame.
                                    int oldX = player.getX();
                                    int oldY = player.getY();
                                    int speed;
                                    int step;
                                    switch (player.getState()) {
                                        case 0:
                                            {
                                                player.setState(1, false, true);
                                            }
                                            // falls through
                                        case 1:
                                            speed = leader.getWalkSpeed();
                                            step = GameConstants.walkStep;
                                            break;
                                        case 2:
                                            {
                                                player.setState(3, false, true);
                                            }
                                            // falls through
                                        case 3:
                                            speed = leader.getFlySpeed();
                                            step = GameConstants.walkStep;
                                            break;
                                        default:
                                            break movement;
                                    }
                                    if (miniGameType == 2) {
                                        // in the second mini game the player may only move across the spawn direction
                                        switch (pressedKeys) {
                                            // Keys along the spawn axis are dropped, and diagonals
                                            // keep only their cross-axis part. With spawn
                                            // direction 1 or 2, up plus left (10) becomes left
                                            // (8); with 4 or 8, it becomes up (2).
                                            case 2:
                                            case 4:
                                                if (miniGameDirection != 1 && miniGameDirection != 2) {
                                                    break;
                                                }
                                                pressedKeys = 0;
                                                break;
                                            case 8:
                                            case 16:
                                                if (miniGameDirection != 4 && miniGameDirection != 8) {
                                                    break;
                                                }
                                                pressedKeys = 0;
                                                break;
                                            case 10:
                                                if (miniGameDirection == 1 || miniGameDirection == 2) {
                                                    pressedKeys = 8;
                                                }
                                                if (miniGameDirection != 4 && miniGameDirection != 8) {
                                                    break;
                                                }
                                                pressedKeys = 2;
                                                break;
                                            case 12:
                                                if (miniGameDirection == 1 || miniGameDirection == 2) {
                                                    pressedKeys = 8;
                                                }
                                                if (miniGameDirection != 4 && miniGameDirection != 8) {
                                                    break;
                                                }
                                                pressedKeys = 4;
                                                break;
                                            case 18:
                                                if (miniGameDirection == 1 || miniGameDirection == 2) {
                                                    pressedKeys = 16;
                                                }
                                                if (miniGameDirection != 4 && miniGameDirection != 8) {
                                                    break;
                                                }
                                                pressedKeys = 2;
                                                break;
                                            case 20:
                                                if (miniGameDirection == 1 || miniGameDirection == 2) {
                                                    pressedKeys = 16;
                                                }
                                                if (miniGameDirection != 4 && miniGameDirection != 8) {
                                                    break;
                                                }
                                                pressedKeys = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Moves for each key combination. A single bit moves at full
                                    // speed with GameConstants.walkStep. A diagonal moves both
                                    // axes at speed * 7 / 10 with step 0 (speed 10 becomes 7),
                                    // which keeps the diagonal distance close to a straight step.
                                    switch (pressedKeys) {
                                        case 2:
                                            movePlayer(1, speed, step, false, false);
                                            break;
                                        case 4:
                                            movePlayer(2, speed, step, false, false);
                                            break;
                                        case 8:
                                            movePlayer(4, speed, step, false, false);
                                            break;
                                        case 10:
                                            speed = speed * 7 / 10;
                                            movePlayer(1, speed, 0, false, true);
                                            movePlayer(4, speed, 0, false, false);
                                            break;
                                        case 12:
                                            speed = speed * 7 / 10;
                                            movePlayer(2, speed, 0, false, true);
                                            movePlayer(4, speed, 0, false, false);
                                            break;
                                        case 16:
                                            movePlayer(8, speed, step, false, false);
                                            break;
                                        case 18:
                                            speed = speed * 7 / 10;
                                            movePlayer(1, speed, 0, false, true);
                                            movePlayer(8, speed, 0, false, false);
                                            break;
                                        case 20:
                                            speed = speed * 7 / 10;
                                            movePlayer(2, speed, 0, false, true);
                                            movePlayer(8, speed, 0, false, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Facing follows the actual displacement when it reached a
                                    // full step on an axis, checking x first. When the player was
                                    // blocked, facing falls back to the held keys, left and right
                                    // before up and down.
                                    if (player.getX() <= oldX - speed) {
                                        player.setDirection(4);
                                    } else if (player.getX() >= oldX + speed) {
                                        player.setDirection(8);
                                    } else if (player.getY() <= oldY - speed) {
                                        player.setDirection(1);
                                    } else if (player.getY() >= oldY + speed) {
                                        player.setDirection(2);
                                    } else if ((pressedKeys & 8) != 0) {
                                        player.setDirection(4);
                                    } else if ((pressedKeys & 0x10) != 0) {
                                        player.setDirection(8);
                                    } else if ((pressedKeys & 2) != 0) {
                                        player.setDirection(1);
                                    } else if ((pressedKeys & 4) != 0) {
                                        player.setDirection(2);
                                    }
                                    // Mini game 2 fixes the player's facing opposite to the spawn
                                    // direction, as startMiniGame2 set it.
                                    if (miniGameType == 2) {
                                        switch (miniGameDirection) {
                                            case 1:
                                                player.setDirection(2);
                                                break;
                                            case 2:
                                                player.setDirection(1);
                                                break;
                                            case 4:
                                                player.setDirection(8);
                                                break;
                                            case 8:
                                                player.setDirection(4);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // Layers and mini games advance only while no menu, branch or trade is
                        // showing, which freezes the map behind them.
                        if (!menu.isMenuShowing() && !menu.isBranchShowing() && !menu.isTradeShowing()) {
                            Scene scene = map;
                            for (int i = 0; i < scene.layers.length; i++) {
                                scene.layers[i].update();
                            }
                            switch (miniGameType) {
                                // Mini game 1: touching any map NPC runs the end script.
                                case 1:
                                    for (int i = 0; i < npcList.size(); i++) {
                                        if (player.collidesWith((Npc) npcList.elementAt(i), true, null)) {
                                            accept(miniGameEndScript, null);
                                        }
                                    }
                                    break;
                                case 2:
                                    {
                                        // When a hit sequence finishes, the player returns to
                                        // standing.
                                        if (player.getAnimation().isFinished()) {
                                            player.setState(0, true, true);
                                        }
                                        // The player is held inside the first activity region of
                                        // the target NPC, along the axis across the spawn
                                        // direction. region holds x, y, width and height.
                                        int[] region = (int[]) miniGameTarget.activityRegions.elementAt(0);
                                        switch (miniGameDirection) {
                                            case 1:
                                            case 2:
                                                if (player.getX() < region[0]) {
                                                    player.setX(region[0]);
                                                    break;
                                                }
                                                if (player.getX() > region[0] + region[2]) {
                                                    player.setX(region[0] + region[2]);
                                                }
                                                break;
                                            case 4:
                                            case 8:
                                                if (player.getY() < region[1]) {
                                                    player.setY(region[1]);
                                                    break;
                                                }
                                                if (player.getY() > region[1] + region[3]) {
                                                    player.setY(region[1] + region[3]);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Each time the spawn timer expires, a copy of the
                                        // template NPC appears at the target's position, walking
                                        // in the spawn direction. Its id is 1000 + the remaining
                                        // count, so the first of 5 spawns gets 1005.
                                        if (miniGameRemaining > 0 && miniGameTimer.getRemaining() == 0L) {
                                            Npc spawned;
                                            (spawned = new Npc(miniGameTemplate.getLayerName(), miniGameTemplate.animationFile,
                                                    miniGameTemplate.getAnimations(), miniGameTemplate.getFrames(),
                                                    miniGameTarget.getX(), miniGameTarget.getY(), 1000 + miniGameRemaining,
                                                    miniGameTemplate.caption, miniGameTemplate.captionOffset,
                                                    miniGameTemplate.moveHorizontal, miniGameTemplate.moveVertical, null, null,
                                                    null)).setState(1);
                                            spawned.setDirection(miniGameDirection);
                                            this.miniGameNpcs.addElement(spawned);
                                            map.layers[1].add(spawned);
                                            miniGameRemaining--;
                                            miniGameTimer.reset();
                                            miniGameTimer.run();
                                        }
                                        for (int i = 0; i < this.miniGameNpcs.size(); i++) {
                                            Npc npc = (Npc) this.miniGameNpcs.elementAt(i);
                                            // A spawned NPC is removed once it is more than
                                            // miniGameRange past the player in its direction of
                                            // travel, or once its animation has finished. i--
                                            // keeps the following element from being skipped.
                                            if (miniGameDirection == 1 && npc.getY() < player.getY() - miniGameRange
                                                    || miniGameDirection == 2 && npc.getY() > player.getY() + miniGameRange
                                                    || miniGameDirection == 4 && npc.getX() < player.getX() - miniGameRange
                                                    || miniGameDirection == 8 && npc.getX() > player.getX() + miniGameRange
                                                    || npc.getAnimation().isFinished()) {
                                                this.miniGameNpcs.removeElement(npc);
                                                map.layers[1].remove(npc);
                                                i--;
                                            } else if (npc.getState() == 1) {
                                                if (player.collidesWith(npc, true, null)) {
                                                    player.playSequence(miniGameHitSequence, 1);
                                                    npc.setState(0);
                                                    npc.playSequence(miniGameNpcSequence, 1);
                                                    miniGameHits++;
                                                }
                                                npc.move(map.layers[1], npc.getDirection(), miniGameSpeed, 0, textCursor,
                                                        true, true, true);
                                            }
                                        }
                                        // The game ends when no spawns are left. Hitting every
                                        // spawn marks prize1, more than two thirds marks prize2,
                                        // and anything less marks prize3. With 9 spawns, 9 hits
                                        // gives prize1, 7 gives prize2 (7 > 18 / 3 = 6), and 6
                                        // gives prize3.
                                        if (miniGameRemaining == 0 && this.miniGameNpcs.size() == 0) {
                                            miniGameType = 0;
                                            player.setState(0, true, true);
                                            if (miniGameHits == miniGameTotal) {
                                                setEventMark("prize1", true);
                                            } else if (miniGameHits > (miniGameTotal << 1) / 3) {
                                                setEventMark("prize2", true);
                                            } else {
                                                setEventMark("prize3", true);
                                            }
                                            accept(miniGameEndScript, null);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if (saveState == 1) {
                // Stage 1 only advances to stage 2, leaving one frame in which paint draws the
                // thumbnail and the saving text.
                saveState = 2;
            } else if (saveState == 2) {
                // Stage 2 writes two record stores for the slot. The first holds a summary
                // (thumbnail, time, map files); the second holds the full game state that loadGame
                // reads. The field order below is the file format, and loadGame must match it
                // exactly.
                RecordStore store = null;
                ByteArrayOutputStream stream = null;
                DataOutputStream output = null;
                try {
                    // The thumbnail is 40 x 40 = 1600 pixels.
                    int[] pixels = new int[1600];
                    snapshot.getRGB(pixels, 0, 40, 0, 0, 40, 40);
                    // A new slot object is created the first time a slot is used; after that, the
                    // existing one is updated in place.
                    if (GameConstants.saveSlots[saveSlot] == null) {
                        GameConstants.saveSlots[saveSlot] = new SaveSlot(saveSlot, pixels, System.currentTimeMillis(),
                                mapFile, antName, elementBinName, tileBinName);
                    } else {
                        GameConstants.saveSlots[saveSlot].thumbnail = pixels;
                        GameConstants.saveSlots[saveSlot].mapFile = mapFile;
                        GameConstants.saveSlots[saveSlot].antFile = antName;
                        GameConstants.saveSlots[saveSlot].elementFile = elementBinName;
                        GameConstants.saveSlots[saveSlot].tileFile = tileBinName;
                        GameConstants.saveSlots[saveSlot].setSaveTime(System.currentTimeMillis());
                    }
                    // Summary layout: pixel count, the pixels, save time, then the map, animation,
                    // element and tile file names. The store holds one record, added the first
                    // time and overwritten as record 1 afterwards.
                    store = RecordStore.openRecordStore(new StringBuffer("WLWZ_SAVE_DATA").append(saveSlot).toString(),
                            true);
                    stream = new ByteArrayOutputStream();
                    (output = new DataOutputStream(stream)).writeInt(GameConstants.saveSlots[saveSlot].thumbnail.length);
                    int length = GameConstants.saveSlots[saveSlot].thumbnail.length;
                    for (int i = 0; i < length; i++) {
                        output.writeInt(GameConstants.saveSlots[saveSlot].thumbnail[i]);
                    }
                    output.writeLong(GameConstants.saveSlots[saveSlot].getSaveTime());
                    output.writeUTF(GameConstants.saveSlots[saveSlot].mapFile);
                    output.writeUTF(GameConstants.saveSlots[saveSlot].antFile);
                    output.writeUTF(GameConstants.saveSlots[saveSlot].elementFile);
                    output.writeUTF(GameConstants.saveSlots[saveSlot].tileFile);
                    byte[] bytes = stream.toByteArray();
                    if (store.getNumRecords() == 0) {
                        store.addRecord(bytes, 0, bytes.length);
                    } else {
                        store.setRecord(1, bytes, 0, bytes.length);
                    }
                    output.close();
                    stream.close();
                    store.closeRecordStore();
                    output = null;
                    stream = null;
                    store = null;
                    // Full state layout, in order: music, time of day, scene name, camera,
                    // grayscale, script variables, player, guide, masks, countdown, fly flag,
                    // teamUnlocked, members, tasks, items, gold, NPCs, monsters and treasure
                    // boxes.
                    store = RecordStore.openRecordStore(new StringBuffer("WLWZ_SLOT").append(saveSlot).toString(), true);
                    stream = new ByteArrayOutputStream();
                    output = new DataOutputStream(stream);
                    GameConstants.log(1, new StringBuffer("---write----").append(1).toString());
                    if (MusicPlayer.getSource() != null) {
                        output.writeBoolean(true);
                        output.writeUTF(MusicPlayer.getSource());
                    } else {
                        output.writeBoolean(false);
                    }
                    output.writeBoolean(nightTime);
                    output.writeInt(timeIndex);
                    output.writeBoolean(timeActive);
                    output.writeUTF(sceneName == null ? "" : sceneName);
                    output.writeInt(cameraX);
                    output.writeInt(cameraY);
                    output.writeBoolean(grayscale);
                    // Every script variable is stored as a name and a long value; loadGame replays
                    // them as name=value assignments.
                    String[] names = storage.getNames();
                    output.writeInt(names.length);
                    for (int i = 0; i < names.length; i++) {
                        output.writeUTF(names[i]);
                        output.writeLong(storage.evaluate(names[i]));
                    }
                    // Player position, state and direction; loadGame reads them into startX,
                    // startY, startState and startDirection.
                    output.writeInt(player.getX());
                    output.writeInt(player.getY());
                    output.writeInt(player.getState());
                    output.writeInt(player.getDirection());
                    output.writeInt(guideTargetX);
                    output.writeInt(guideTargetY);
                    if (guideText != null) {
                        output.writeBoolean(true);
                        output.writeUTF(guideText);
                    } else {
                        output.writeBoolean(false);
                    }
                    GameConstants.log(1, new StringBuffer("---write----").append(2).toString());
                    output.writeInt(maskRegions.size());
                    for (int i = 0; i < maskRegions.size(); i++) {
                        MaskRegion mask = (MaskRegion) maskRegions.elementAt(i);
                        output.writeInt(mask.getX());
                        output.writeInt(mask.getY());
                        output.writeInt(mask.width);
                        output.writeInt(mask.height);
                        output.writeBoolean(mask.enabled);
                    }
                    GameConstants.log(1, new StringBuffer("---write----").append(3).toString());
                    if (countdownScript != null) {
                        output.writeBoolean(true);
                        // The countdown is saved as its remaining time, so loading restarts it
                        // with whatever was left.
                        output.writeLong(countdownTimer.getRemaining());
                        output.writeUTF(countdownScript);
                    } else {
                        output.writeBoolean(false);
                    }
                    output.writeBoolean(flyEnabled);
                    for (int i = 0; i < teamUnlocked.length; i++) {
                        output.writeInt(teamUnlocked[i]);
                    }
                    // Per member: name, walk and fly speeds, optional status text, team flag,
                    // level, six equipment names and fourteen stat values. loadGame recalculates
                    // from the equipment before applying the stored stats.
                    for (int i = 0; i < teamMembers.length; i++) {
                        output.writeUTF(teamMembers[i].getName());
                        GameConstants.log(1, teamMembers[i].getName());
                        output.writeInt(teamMembers[i].getWalkSpeed());
                        output.writeInt(teamMembers[i].getFlySpeed());
                        if (teamMembers[i].statusText != null) {
                            output.writeBoolean(true);
                            output.writeUTF(teamMembers[i].statusText);
                        } else {
                            output.writeBoolean(false);
                        }
                        output.writeBoolean(teamMembers[i].isInTeam());
                        output.writeInt(teamMembers[i].getLevel());
                        output.writeUTF(teamMembers[i].weapon);
                        output.writeUTF(teamMembers[i].armor);
                        output.writeUTF(teamMembers[i].helmet);
                        output.writeUTF(teamMembers[i].shoes);
                        output.writeUTF(teamMembers[i].necklace);
                        output.writeUTF(teamMembers[i].ring);
                        output.writeInt(teamMembers[i].getExp());
                        output.writeInt(teamMembers[i].getMaxHp());
                        output.writeInt(teamMembers[i].getHp());
                        output.writeInt(teamMembers[i].getMaxRage());
                        output.writeInt(teamMembers[i].getRage());
                        output.writeInt(teamMembers[i].getAttack());
                        output.writeInt(teamMembers[i].getDefense());
                        output.writeInt(teamMembers[i].getAgility());
                        output.writeInt(teamMembers[i].getMaxMp());
                        output.writeInt(teamMembers[i].getMp());
                        output.writeInt(teamMembers[i].getAccuracy());
                        output.writeInt(teamMembers[i].getEvasion());
                        output.writeInt(teamMembers[i].getCritical());
                        output.writeInt(teamMembers[i].getLuck());
                        GameConstants.log(1,
                                new StringBuffer(String.valueOf(teamMembers[i].getName())).append("--end").toString());
                    }
                    GameConstants.log(1, new StringBuffer("---write----").append(4).toString());
                    Vector tasks = inventory.getTasks();
                    output.writeInt(tasks.size());
                    for (int i = 0; i < tasks.size(); i++) {
                        output.writeUTF((String) tasks.elementAt(i));
                    }
                    // Items from the five inventory groups are flattened into one list of name and
                    // count, and index i walks through the groups in order. With group sizes 2, 3,
                    // 0, 1 and 4 there are 10 items, and i = 4 is element 2 of group 1.
                    Vector[] groups;
                    int itemCount = (groups = inventory.getItemGroups())[0].size() + groups[1].size() + groups[2].size()
                            + groups[3].size() + groups[4].size();
                    output.writeInt(itemCount);
                    for (int i = 0; i < itemCount; i++) {
                        if (i < groups[0].size()) {
                            InventoryItem item = (InventoryItem) groups[0].elementAt(i);
                            output.writeUTF(item.getName());
                            output.writeInt(item.getCount());
                        } else if (i < groups[0].size() + groups[1].size()) {
                            int index = i - groups[0].size();
                            InventoryItem item = (InventoryItem) groups[1].elementAt(index);
                            output.writeUTF(item.getName());
                            output.writeInt(item.getCount());
                        } else if (i < groups[0].size() + groups[1].size() + groups[2].size()) {
                            int index = i - groups[0].size() - groups[1].size();
                            InventoryItem item = (InventoryItem) groups[2].elementAt(index);
                            output.writeUTF(item.getName());
                            output.writeInt(item.getCount());
                        } else if (i < groups[0].size() + groups[1].size() + groups[2].size() + groups[3].size()) {
                            int index = i - groups[0].size() - groups[1].size() - groups[2].size();
                            InventoryItem item = (InventoryItem) groups[3].elementAt(index);
                            output.writeUTF(item.getName());
                            output.writeInt(item.getCount());
                        } else if (i < groups[0].size() + groups[1].size() + groups[2].size() + groups[3].size()
                                + groups[4].size()) {
                            int index = i - groups[0].size() - groups[1].size() - groups[2].size() - groups[3].size();
                            InventoryItem item = (InventoryItem) groups[4].elementAt(index);
                            output.writeUTF(item.getName());
                            output.writeInt(item.getCount());
                        }
                    }
                    output.writeInt(inventory.getGold());
                    GameConstants.log(1, new StringBuffer("---write----").append(5).toString());
                    // NPCs use writeNpc's layout. Monsters store position, name and the engaged
                    // flag; boxes store position and box id.
                    output.writeInt(npcList.size());
                    for (int i = 0; i < npcList.size(); i++) {
                        Npc npc = (Npc) npcList.elementAt(i);
                        GameConstants.trace(new StringBuffer("---npc----").append(npc).toString());
                        writeNpc(output, npc);
                    }
                    output.writeInt(monsterList.size());
                    for (int i = 0; i < monsterList.size(); i++) {
                        MovingSprite monster = (MovingSprite) monsterList.elementAt(i);
                        output.writeInt(monster.getX());
                        output.writeInt(monster.getY());
                        output.writeUTF(monster.baseName);
                        output.writeBoolean(monster.isEngaged());
                    }
                    output.writeInt(treasureBoxList.size());
                    for (int i = 0; i < treasureBoxList.size(); i++) {
                        TreasureBox box = (TreasureBox) treasureBoxList.elementAt(i);
                        output.writeInt(box.getX());
                        output.writeInt(box.getY());
                        output.writeInt(box.boxId);
                    }
                    GameConstants.log(1, new StringBuffer("---write---end-").append(6).toString());
                    byte[] slotBytes = stream.toByteArray();
                    if (store.getNumRecords() == 0) {
                        store.addRecord(slotBytes, 0, slotBytes.length);
                    } else {
                        store.setRecord(1, slotBytes, 0, slotBytes.length);
                    }
                } catch (Throwable e) {
                    // Any failure is reported. The finally block closes whatever is open and
                    // always returns saveState to 0, so a failed save is not retried every frame.
                    platform.reportError(e, "RolePlayingCanvas.save()", 1);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    saveState = 0;
                }
            }
            // Verse text types out the same way as black-screen text and shares textLine and
            // textCursor with it.
            if (verseLines != null) {
                if (textStepTimer.getRemaining() == 0L) {
                    if (textLine < verseLines.length - 1) {
                        if (textCursor < verseLines[textLine].length() - 1) {
                            textCursor++;
                        } else {
                            textCursor = 0;
                            textLine++;
                        }
                        textHoldTimer.reset();
                        textHoldTimer.run();
                    } else if (textCursor < verseLines[textLine].length() - 1) {
                        textCursor++;
                        textHoldTimer.reset();
                        textHoldTimer.run();
                    }
                    textStepTimer.reset();
                    textStepTimer.run();
                }
                if (textHoldTimer.getRemaining() == 0L) {
                    verseLines = null;
                }
            }
            screen.update();
            // Clearing keyHandled here lets the next frame accept one more key press.
            keyHandled = false;
            platform.repaint();
            platform.serviceRepaints();
        } catch (Throwable e) {
            platform.reportError(e, "RolePlayingCanvas.update()", 1);
        }
    }

    /**
     * Draws one frame, back to front. Black-screen text is drawn alone. Otherwise a flash frame,
     * or the map, rocks, countdown, scene name, status icon, verse text, renderer effects, bars,
     * menu or HUD, dialog, info and fee overlay, then at most one of the save, pause, wait-key or
     * message texts.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(Display.defaultFont);
            // Black-screen mode draws only black plus the typed text. When the first line starts
            // with null, the screen stays plain black.
            if (blackScreenLines != null) {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (!blackScreenLines[0].startsWith("null")) {
                    graphics.setColor(16777215);
                    String[] lines = blackScreenLines;
                    int shownLines = textLine + 1;
                    int cursor = textCursor;
                    int x = platform.centerX;
                    Font font = Display.defaultFont;
                    // Lines are 30 pixels apart and centred vertically as a block: 3 lines with
                    // centerY 160 start at 160 - 45 = 115.
                    int top = platform.centerY - (lines.length * 30 >> 1);
                    graphics.setFont(font);
                    int row = 0;
                    int count = Math.min(shownLines, lines.length);
                    for (int i = 0; i < count; i++) {
                        // The line being typed is drawn from the left edge its full width would
                        // have when centred. Characters therefore appear in place, and the line
                        // does not re-centre as it grows.
                        if (i == shownLines - 1) {
                            int stringWidth = font.stringWidth(lines[i]);
                            graphics.drawSubstring(lines[i], 0, cursor + 1, x - (stringWidth >> 1), top + row * 30, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString(lines[i], x, top + row * 30, Graphics.HCENTER | Graphics.TOP);
                        }
                        row++;
                    }
                    return;
                }
                return;
            }
            // A flash alternates a full-screen flashColor frame with a normal frame, counting down
            // on the normal ones: flashCount 2 gives colour, map, colour, map.
            if (flashCount > 0) {
                if (flashOn) {
                    flashOn = false;
                    graphics.setColor(flashColor);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                }
                flashOn = true;
                flashCount--;
            }
            // Draw offset is the camera minus the screen centre, clamped to the map edges. A map
            // smaller than the screen gets a negative offset that centres it. Example: map width
            // 640, screen 240 and cameraX 500 give 500 - 120 = 380, inside 0 to 400. Vertically 15
            // more pixels are subtracted, which shows a little more above the camera.
            int offsetX = map.width > screenWidth ? Math.max(Math.min(cameraX - centerX, map.width - screenWidth), 0)
                    : (map.width >> 1) - centerX;
            int offsetY = map.height > screenHeight ? Math.max(Math.min(cameraY - centerY - 15, map.height - screenHeight), 0)
                    : (map.height >> 1) - centerY;
            int viewWidth = this.screenWidth;
            int viewX;
            // A map narrower than the screen is drawn in a centred viewport: a 200-wide map on a
            // 240-wide screen gives viewX 20 and viewWidth 200.
            if (map.width < viewWidth) {
                viewX = viewWidth - map.width >> 1;
                viewWidth = map.width;
            } else {
                viewX = 0;
            }
            int viewY;
            int viewHeight;
            if (map.height < screenHeight) {
                viewY = screenHeight - map.height >> 1;
                viewHeight = map.height;
            } else {
                viewY = 0;
                viewHeight = screenHeight;
            }
            // The shake cycles through four frames: the map shifted 10 left, 10 right, 10 up and
            // 10 down, each drawn into the full screen.
            if (vibrating) {
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, clipWidth, screenHeight);
                if (vibrateStep < 2) {
                    map.paint(graphics, tileImages, (vibrateStep == 0 ? -10 : 10) - offsetX, -offsetY, 0, 0, screenWidth,
                            screenHeight, false);
                } else {
                    map.paint(graphics, tileImages, -offsetX, -offsetY + (vibrateStep == 2 ? -10 : 10), 0, 0, screenWidth,
                            screenHeight, false);
                }
                vibrateStep = (vibrateStep + 1) % 4;
            } else {
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, clipWidth, screenHeight);
                // With a spotlight actor set, only that actor is rendered, at its map position.
                if (spotlightActor != null) {
                    spotlightActor.render(graphics, -offsetX + spotlightActor.getX(), -offsetY + spotlightActor.getY(), viewX,
                            viewY, viewWidth, viewHeight);
                } else {
                    map.paint(graphics, tileImages, -offsetX, -offsetY, viewX, viewY, viewWidth, viewHeight, false);
                }
            }
            if (rockList != null && rockList.size() > 0) {
                for (int i = 0; i < rockList.size(); i++) {
                    ((DropRock) rockList.elementAt(i)).paint(graphics, -offsetX, -offsetY, viewX, viewY, viewWidth,
                            viewHeight);
                }
            }
            // The countdown shows whole seconds left, so 12500 remaining shows 12.
            if (countdownScript != null) {
                graphics.setFont(Display.defaultFont);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Display.drawString(graphics, 0, String.valueOf(countdownTimer.getRemaining() / 1000L), 10, 10, Graphics.TOP | Graphics.LEFT);
            }
            if (sceneName != null) {
                graphics.setFont(Display.defaultFont);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Display.drawString(graphics, 0, sceneName, platform.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            }
            // The day/night icon is hidden while the renderer runs an effect.
            if (statusAnimation != null && screen.isIdle()) {
                statusAnimation.draw(graphics, uiImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
            }
            if (verseLines != null) {
                AnimationRenderer.drawShade(graphics, 0, 0, platform.screenWidth, platform.screenHeight);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // verses are drawn in vertical columns from right to left
                for (int i = 0; i <= textLine; i++) {
                    if (i != textLine) {
                        // Column i sits at x = screenWidth - 10 - 25 * i, and its characters are
                        // font height + 10 apart starting at y 30. Finished columns show in full
                        // and the current one up to textCursor. On a 240-wide screen, column 1 is
                        // at x 205.
                        for (int j = 0; j < verseLines[i].length(); j++) {
                            graphics.drawChar(verseLines[i].charAt(j), platform.screenWidth - 10 - i * 25,
                                    30 + j * (Display.defaultFont.getHeight() + 10), Graphics.RIGHT | Graphics.TOP);
                        }
                    } else {
                        for (int j = 0; j <= this.textCursor && j < verseLines[i].length(); j++) {
                            graphics.drawChar(verseLines[i].charAt(j), platform.screenWidth - 10 - i * 25,
                                    30 + j * (Display.defaultFont.getHeight() + 10), Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            screen.paint(graphics);
            // The bars cover marginSize pixels at the top and bottom, over everything drawn so
            // far.
            if (marginSize > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(GameConstants.marginColor);
                graphics.fillRect(0, 0, screenWidth, marginSize);
                graphics.fillRect(0, screenHeight - marginSize, screenWidth, marginSize);
            }
            // Menus and the HUD are drawn only when idle. A showing branch, trade or menu takes
            // the place of the HUD, and the HUD also needs an empty script queue.
            if (verseLines == null && !hasMovingActors() && marginSize == 0 && screen.isIdle()) {
                if (menu.isBranchShowing()) {
                    menu.paintBranch(graphics);
                } else if (menu.isTradeShowing()) {
                    menu.paintTrade(graphics);
                } else if (menu.isMenuShowing()) {
                    menu.paintMenu(graphics);
                } else if (scriptQueue.size() == 0) {
                    menu.paintHud(graphics);
                }
            }
            dialog.paint(graphics, centerX, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM, portraitImages);
            screen.paintInfo(graphics, centerX, centerY, Display.defaultFont, Graphics.HCENTER | Graphics.VCENTER);
            SmsFeeSender.getInstance().paint(graphics, screen);
            // While saving, the map around the player is drawn into the 40 x 40 thumbnail. It
            // spans 20 pixels to either side of the player and starts 45 pixels above the player
            // (65 in state 2). A fixed status text is shown in the centre of the screen.
            if (saveState != 0) {
                int snapshotX = player.getX() - 20;
                int playerY = player.getY();
                int snapshotOffset = player.getState() == 2 ? 65 : 45;
                map.paint(snapshotGraphics, tileImages, -snapshotX, -(playerY - snapshotOffset), 0, 0, 40, 40, false);
                screen.drawText(graphics, "\u6b63\u5728\u5b58\u50a8", centerX, centerY, Display.defaultFont, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Only one of these texts shows, in order of priority: the pause hint, then the
            // wait-for-key hint at a quarter of the screen height, then the timed message, which
            // is cleared once its timer runs out.
            if (paused) {
                screen.drawText(graphics, "\u6309*\u952e\u7ee7\u7eed", centerX, centerY, Display.defaultFont, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (waitKeyMask != 0) {
                screen.drawText(graphics, waitKeyHint, centerX, centerY >> 1, Display.defaultFont, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            if (messageText == null) {
                return;
            }
            if (messageTimer.getRemaining() > 0L) {
                screen.drawMessage(graphics, messageText);
                return;
            }
            messageText = null;
        } catch (Throwable e) {
            platform.reportError(e, "RolePlayingCanvas.paint(g)", 1);
        }
    }

    public final boolean isScriptQueueEmpty() {
        if (scriptQueue.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Queues a move to another map. It advances the day/night clock, picks the status icon, stores
     * the new file names and start position, and starts a fade. When the fade completes,
     * onComplete releases this map and shows the screen again.
     */
    private void changeMap(String mapFile, String tileFile, String antFile, String elementFile, int x, int y,
            int direction) {
        // Every sixth map change while time is active flips day and night. Day with timeIndex 5
        // becomes night with timeIndex 0, which then shows the day_night transition icon.
        if (timeActive) {
            timeIndex++;
            if (timeIndex >= 6) {
                nightTime = !nightTime;
                timeIndex = 0;
            }
        }
        if (nightTime) {
            if (timeIndex == 0 && timeActive) {
                statusAnimation = uiAnimation.getAnimation("day_night");
                statusAnimation.setRepeat(1);
            } else {
                statusAnimation = uiAnimation.getAnimation("night_normal");
                statusAnimation.setRepeat(20);
            }
        } else if (timeIndex == 0 && timeActive) {
            statusAnimation = uiAnimation.getAnimation("night_day");
            statusAnimation.setRepeat(1);
        } else {
            statusAnimation = uiAnimation.getAnimation("day_normal");
            statusAnimation.setRepeat(4);
        }
        statusAnimation.setListener(this);
        if (this.mapFile != null) {
            if (Util.split(this.mapFile, "_")[0].startsWith(Util.split(mapFile, "_")[0])) {
                GameConstants.log(2, "*****************\u56fe\u7247\u4e0d\u91ca\u653e********************");
                elementImagesEnabled = false;
            } else {
                elementImagesEnabled = true;
            }
        } else {
            elementImagesEnabled = true;
        }
        elementImagesEnabled = true;
        // onEnter and loadStep read these fields on the next load.
        this.mapFile = mapFile;
        antName = antFile;
        elementBinName = elementFile;
        tileBinName = tileFile;
        startX = x;
        startY = y;
        startDirection = direction;
        // Passing true makes this canvas the fade's listener, which leads to onComplete releasing
        // the map.
        fadeOut(true);
        stopPlayerWalking();
    }

    /**
     * Ends the walk animation: walking (1) becomes standing (0), and moving flight (3) becomes
     * hovering flight (2). Other states are left alone.
     */
    private void stopPlayerWalking() {
        if (player.getState() == 1) {
            player.setState(0, false, true);
            return;
        }
        if (player.getState() == 3) {
            player.setState(2, false, true);
        }
    }

    /**
     * With notify false the screen fades without triggering a map reload, as the world fadeOut
     * command uses it.
     */
    private void fadeOut(boolean notify) {
        screen.fade(true, startDirection, notify ? this : null);
    }

    /**
     * Returns the first map NPC with the given id, or null. Member NPCs count only while they are
     * in npcList.
     */
    private Npc findNpc(int id) {
        int size = npcList.size();
        for (int i = 0; i < size; i++) {
            Npc npc;
            if ((npc = (Npc) npcList.elementAt(i)).id == id) {
                return npc;
            }
        }
        return null;
    }

    /**
     * True while any scripted-move slot is occupied. This blocks key movement, menus and the HUD.
     */
    private boolean hasMovingActors() {
        for (int i = 0; i < 12; i++) {
            if (actorQueue[i] != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean isMonsterVisible() {
        return monsterVisible;
    }

    /**
     * True while the menu, the trade screen or the fee flow is showing.
     */
    public final boolean isMenuOpen() {
        if (!menu.isMenuShowing() && !menu.isTradeShowing() && !SmsFeeSender.getInstance().isActive()) {
            return false;
        }
        return true;
    }

    /**
     * Only requests a save; update writes it over the next two frames through saveState.
     */
    public final void requestSave(int slot) {
        saveState = 1;
        this.saveSlot = slot;
    }

    /**
     * Reads one NPC in exactly the layout writeNpc writes, and returns null when the leading flag
     * is false. A saved caption of the string null becomes a null caption, and a state of -1 is
     * followed by the name of the sequence to play.
     */
    private Npc readNpc(DataInputStream stream) throws IOException {
        if (stream.readBoolean()) {
            String portrait = null;
            String layerName = stream.readUTF();
            String animationFile = stream.readUTF();
            if (stream.readBoolean()) {
                portrait = stream.readUTF();
            }
            int x = stream.readInt();
            int y = stream.readInt();
            int id = stream.readInt();
            String name = stream.readUTF();
            int nameHeight = stream.readInt();
            boolean moveHorizontal = stream.readBoolean();
            boolean moveVertical = stream.readBoolean();
            int[][] talkRegion;
            if (stream.readBoolean()) {
                // Rows and then columns are read, then all values row by row. The writer stores
                // every row using the first row's length.
                talkRegion = new int[stream.readInt()][stream.readInt()];
                for (int i = 0; i < talkRegion.length; i++) {
                    for (int j = 0; j < talkRegion[0].length; j++) {
                        talkRegion[i][j] = stream.readInt();
                    }
                }
            } else {
                talkRegion = null;
            }
            String[] dialogLines;
            if (stream.readBoolean()) {
                dialogLines = new String[stream.readInt()];
                for (int i = 0; i < dialogLines.length; i++) {
                    dialogLines[i] = stream.readUTF();
                }
            } else {
                dialogLines = null;
            }
            Npc npc;
            (npc = new Npc(layerName, animationFile,
                    ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir)).append(animationFile)
                    .toString()), actorImages, x, y, id, name.equals("null") ? null : name, nameHeight, moveHorizontal,
                    moveVertical, talkRegion, dialogLines, screen)).entering = stream.readBoolean();
            npc.joined = stream.readBoolean();
            npc.setState(stream.readInt());
            npc.setDirection(stream.readInt());
            if (npc.getState() == -1) {
                npc.setSequence(stream.readUTF());
            }
            npc.setVelocity(stream.readInt());
            npc.setBound(stream.readBoolean());
            npc.setIgnoreEvent(stream.readBoolean());
            npc.setAiEnabled(stream.readBoolean());
            npc.setReversed(stream.readBoolean());
            // Listeners and the portrait are attached again, since they are not part of the saved
            // data.
            npc.setListener(this);
            npc.setActorListener(this);
            npc.setPortrait(portrait);
            int regionCount = stream.readInt();
            for (int i = 0; i < regionCount; i++) {
                npc.addActivityRegion(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
            }
            int nodeCount = stream.readInt();
            for (int i = 0; i < nodeCount; i++) {
                npc.addNode(stream.readInt(), stream.readInt());
            }
            return npc;
        }
        return null;
    }

    public final boolean isFlyEnabled() {
        return flyEnabled;
    }

    public final boolean isNightTime() {
        return nightTime;
    }

    /**
     * Restores a saved game from record 1 of the slot's full-state store, reading fields in the
     * order update writes them. An empty store leaves everything as constructed. Runs inside load
     * step 0, after onEnter set the file names from the slot.
     */
    private void loadGame() {
        RecordStore store = null;
        DataInputStream stream = null;
        try {
            if ((store = RecordStore.openRecordStore(new StringBuffer("WLWZ_SLOT").append(saveSource.slot).toString(),
                    true)).getNumRecords() > 0) {
                byte[] record;
                stream = Util.createDataStream(record = store.getRecord(1), 0, record.length);
                GameConstants.log(1, new StringBuffer("---read----").append(1).toString());
                if (stream.readBoolean()) {
                    MusicPlayer.setSource(stream.readUTF());
                }
                nightTime = stream.readBoolean();
                timeIndex = stream.readInt();
                timeActive = stream.readBoolean();
                sceneName = stream.readUTF();
                cameraX = stream.readInt();
                cameraY = stream.readInt();
                grayscale = stream.readBoolean();
                // The map animation is loaded here because the scene below needs it, and loadStep
                // does not build the scene when resuming.
                mapAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                        .append(antName).toString());
                int variableCount = stream.readInt();
                for (int i = 0; i < variableCount; i++) {
                    // Replays each saved variable as an assignment, such as eventprize1=1, before
                    // the scene loads, so conditions checked by apply see the restored values.
                    storage.evaluate(new StringBuffer(String.valueOf(stream.readUTF())).append("=").append(stream.readLong())
                            .toString());
                }
                // This canvas is passed as the scene's Modifier. Because saveSource is set, apply
                // drops map NPCs, monsters and boxes, and they are rebuilt from the save below.
                map = Scene.load(new StringBuffer(String.valueOf(GameConstants.mapDir)).append(mapFile).toString(),
                        mapAnimation, this);
                // Player values go into the start fields; the Character is built from them later
                // in loadStep.
                startX = stream.readInt();
                startY = stream.readInt();
                startState = stream.readInt();
                startDirection = stream.readInt();
                guideTargetX = stream.readInt();
                guideTargetY = stream.readInt();
                if (stream.readBoolean()) {
                    guideText = stream.readUTF();
                }
                GameConstants.log(1, new StringBuffer("---read----").append(2).toString());
                // Masks are collected here and put on layer 2 by loadStep.
                int maskCount = stream.readInt();
                for (int i = 0; i < maskCount; i++) {
                    MaskRegion mask;
                    (mask = new MaskRegion(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt())).enabled = stream.readBoolean();
                    maskRegions.addElement(mask);
                }
                GameConstants.log(1, new StringBuffer("---read----").append(3).toString());
                // A pending countdown restarts with the time that was left when the game was
                // saved.
                if (stream.readBoolean()) {
                    countdownTimer.setDuration(stream.readLong());
                    countdownScript = stream.readUTF();
                    countdownTimer.reset();
                    countdownTimer.run();
                }
                flyEnabled = stream.readBoolean();
                for (int i = 0; i < teamUnlocked.length; i++) {
                    teamUnlocked[i] = stream.readInt();
                }
                for (int i = 0; i < teamMembers.length; i++) {
                    // The formulas come from the member config; the saved values below win.
                    teamMembers[i].load(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                            .append(GameConstants.memberConfigs[i]).toString());
                    teamMembers[i].setName(stream.readUTF());
                    GameConstants.log(1, teamMembers[i].getName());
                    teamMembers[i].setWalkSpeed(stream.readInt());
                    teamMembers[i].setFlySpeed(stream.readInt());
                    if (stream.readBoolean()) {
                        teamMembers[i].setStatusText(stream.readUTF());
                    }
                    teamMembers[i].setInTeam(stream.readBoolean());
                    teamMembers[i].setLevel(stream.readInt());
                    teamMembers[i].weapon = stream.readUTF();
                    teamMembers[i].armor = stream.readUTF();
                    teamMembers[i].helmet = stream.readUTF();
                    teamMembers[i].shoes = stream.readUTF();
                    teamMembers[i].necklace = stream.readUTF();
                    teamMembers[i].ring = stream.readUTF();
                    // Equipment-based values are recalculated first, so the stored stats that
                    // follow override them.
                    teamMembers[i].recalculate();
                    teamMembers[i].setExp(stream.readInt());
                    teamMembers[i].setMaxHp(stream.readInt());
                    teamMembers[i].setHp(stream.readInt());
                    teamMembers[i].setMaxRage(stream.readInt());
                    teamMembers[i].setRage(stream.readInt());
                    teamMembers[i].setAttack(stream.readInt());
                    teamMembers[i].setDefense(stream.readInt());
                    teamMembers[i].setAgility(stream.readInt());
                    teamMembers[i].setMaxMp(stream.readInt());
                    teamMembers[i].setMp(stream.readInt());
                    teamMembers[i].setAccuracy(stream.readInt());
                    teamMembers[i].setEvasion(stream.readInt());
                    teamMembers[i].setCritical(stream.readInt());
                    teamMembers[i].setLuck(stream.readInt());
                    // The introduction text is not saved; it is read again from the member config.
                    teamMembers[i].setIntroduction(new PropertyMap(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                            .append(GameConstants.memberConfigs[i]).toString()).get("\u4eba\u7269\u4ecb\u7ecd"));
                }
                GameConstants.log(1, new StringBuffer("---read----").append(4).toString());
                // Tasks, items and gold go into a new empty inventory. Items are re-added by name
                // and count, so addItem decides their groups.
                inventory = new Inventory();
                int taskCount = stream.readInt();
                for (int i = 0; i < taskCount; i++) {
                    inventory.addTask(stream.readUTF());
                }
                int itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    inventory.addItem(stream.readUTF(), stream.readInt());
                }
                inventory.setGold(stream.readInt());
                GameConstants.log(1, new StringBuffer("---read----").append(5).toString());
                int npcCount = stream.readInt();
                for (int i = 0; i < npcCount; i++) {
                    // NPCs are only collected here; loadStep later adds them to the layer
                    // whose name matches.
                    Npc npc = readNpc(stream);
                    npcList.addElement(npc);
                }
                GameConstants.log(1, new StringBuffer("---read----").append(6).append(" ==").append(monsterAnimation)
                        .toString());
                int monsterCount = stream.readInt();
                for (int i = 0; i < monsterCount; i++) {
                    int x = stream.readInt();
                    int y = stream.readInt();
                    String name = stream.readUTF();
                    // Monsters and boxes go straight onto layer 1 of the scene built above.
                    MovingSprite monster = new MovingSprite(x, y, name, monsterAnimation, actorImages, this);
                    if (stream.readBoolean()) {
                        monster.engage(true);
                    }
                    map.layers[1].add(monster);
                    monsterList.addElement(monster);
                }
                int boxCount = stream.readInt();
                for (int i = 0; i < boxCount; i++) {
                    TreasureBox box = new TreasureBox(mapAnimation, this, stream.readInt(), stream.readInt(),
                            stream.readInt());
                    treasureBoxList.addElement(box);
                    map.layers[1].add(box);
                }
                GameConstants.log(1, new StringBuffer("---read--end--").append(7).toString());
            }
        } catch (Throwable e) {
            // Failures are reported, and the game continues with whatever was read. The finally
            // block closes the stream and the store.
            platform.reportError(e, "RolePlayingCanvas.load()", 1);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one NPC in this order: present flag, layer, animation file, optional portrait,
     * position, id, caption (null written as the string null), caption height, movement flags,
     * optional collision boxes, optional event lines, entering, joined, state, direction, sequence
     * name when the state is -1, velocity, four flags, activity regions and waypoints. readNpc
     * reads it back in the same order.
     */
    private static void writeNpc(DataOutputStream stream, Npc npc) throws IOException {
        if (npc != null) {
            stream.writeBoolean(true);
            stream.writeUTF(npc.getLayerName());
            stream.writeUTF(npc.animationFile);
            if (npc.portraitName != null) {
                stream.writeBoolean(true);
                stream.writeUTF(npc.portraitName);
            } else {
                stream.writeBoolean(false);
            }
            stream.writeInt(npc.getX());
            stream.writeInt(npc.getY());
            stream.writeInt(npc.id);
            stream.writeUTF(npc.caption != null ? npc.caption : "null");
            stream.writeInt(npc.captionOffset);
            stream.writeBoolean(npc.moveHorizontal);
            stream.writeBoolean(npc.moveVertical);
            if (npc.collisionBoxes != null) {
                stream.writeBoolean(true);
                stream.writeInt(npc.collisionBoxes.length);
                stream.writeInt(npc.collisionBoxes[0].length);
                for (int i = 0; i < npc.collisionBoxes.length; i++) {
                    for (int j = 0; j < npc.collisionBoxes[0].length; j++) {
                        stream.writeInt(npc.collisionBoxes[i][j]);
                    }
                }
            } else {
                stream.writeBoolean(false);
            }
            if (npc.events != null) {
                stream.writeBoolean(true);
                stream.writeInt(npc.events.length);
                for (int i = 0; i < npc.events.length; i++) {
                    stream.writeUTF(npc.events[i]);
                }
            } else {
                stream.writeBoolean(false);
            }
            stream.writeBoolean(npc.entering);
            stream.writeBoolean(npc.joined);
            stream.writeInt(npc.getState());
            stream.writeInt(npc.getDirection());
            if (npc.getState() == -1) {
                stream.writeUTF(npc.getAnimation().name);
            }
            stream.writeInt(npc.getVelocity());
            stream.writeBoolean(npc.isBound());
            stream.writeBoolean(npc.isIgnoreEvent());
            stream.writeBoolean(npc.isAiEnabled());
            stream.writeBoolean(npc.isReversed());
            stream.writeInt(npc.activityRegions.size());
            for (int i = 0; i < npc.activityRegions.size(); i++) {
                int[] region = (int[]) npc.activityRegions.elementAt(i);
                stream.writeInt(region[0]);
                stream.writeInt(region[1]);
                stream.writeInt(region[2]);
                stream.writeInt(region[3]);
            }
            stream.writeInt(npc.waypoints.size());
            for (int i = 0; i < npc.waypoints.size(); i++) {
                int[] node = (int[]) npc.waypoints.elementAt(i);
                stream.writeInt(node[0]);
                stream.writeInt(node[1]);
            }
            return;
        }
        stream.writeBoolean(false);
    }

    public final Character getPlayer() {
        return player;
    }

    public final Inventory getInventory() {
        return inventory;
    }

    public final Scene getScene() {
        return map;
    }

    /**
     * Sets whether bars are wanted. With immediate true, the size starts at the opposite end, so
     * update slides the bars in or out. With immediate false, it jumps straight to the end value,
     * marginMax or 0.
     */
    private void setScreenMargin(boolean shown, boolean immediate) {
        marginShown = shown;
        if (immediate) {
            if (!marginShown) {
                marginSize = marginMax;
                return;
            }
        } else if (marginShown) {
            marginSize = marginMax;
            return;
        }
        marginSize = 0;
    }

    /**
     * Every non-empty condition must hold, and the first failing one returns false. Entries are
     * trimmed in place and empty ones are skipped. Recognised forms test facing, event marks, fee
     * marks, item counts, gold, team membership and time of day; any other text fails.
     */
    public final boolean checkConditions(String[] conditions) {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].trim();
            if (conditions[i].length() > 0) {
                if (conditions[i].equals("player.dir==up")) {
                    if (player.getDirection() != 1) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==down")) {
                    if (player.getDirection() != 2) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==left")) {
                    if (player.getDirection() != 4) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==right")) {
                    if (player.getDirection() != 8) {
                        return false;
                    }
                } else if (conditions[i].startsWith("eventMarked")) {
                    // eventMarked(name) passes when the variable event<name> is 1; the ! form
                    // fails only when it is exactly 1.
                    if (!isEventMarked(GameConstants.parseConditionArguments(conditions[i])[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!eventMarked")) {
                    if (storage.evaluate(new StringBuffer("event")
                            .append(GameConstants.parseConditionArguments(conditions[i])[0]).toString()) == 1L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("feeMarked")) {
                    if (!GameConstants.isFeeMarked(Integer.parseInt(GameConstants.parseConditionArguments(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!feeMarked")) {
                    if (GameConstants.isFeeMarked(Integer.parseInt(GameConstants.parseConditionArguments(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.isItemMoreThan")) {
                    // A missing item counts as 0, and the limit is an evaluated expression. With 3
                    // of an item, isItemMoreThan passes for a limit of 2 and fails for 3;
                    // isItemLessThan is strict in the other direction.
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    InventoryItem item = inventory.findItem(args[0]);
                    if ((item == null ? 0 : item.getCount()) <= (int) storage.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.isItemLessThan")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    InventoryItem item = inventory.findItem(args[0]);
                    if ((item == null ? 0 : item.getCount()) >= (int) storage.evaluate(args[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.itemExists")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    if (inventory.findItem(args[0]) == null) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.isGoldMoreThan")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    if (inventory.getGold() <= (int) storage.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("player.isGoldLessThan")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    if (inventory.getGold() >= (int) storage.evaluate(args[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("team.isPlayerExist")) {
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    // The argument is evaluated to a member index, 0 to 2, into teamMembers.
                    int member = (int) storage.evaluate(args[0]);
                    if (!teamMembers[member].isInTeam()) {
                        return false;
                    }
                } else {
                    if (!conditions[i].startsWith("!team.isPlayerExist")) {
                        if (conditions[i].startsWith("time.isNightTime")) {
                            if (nightTime) {
                                return true;
                            }
                            return false;
                        }
                        if (conditions[i].startsWith("time.isDayTime")) {
                            if (nightTime) {
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }
                    String[] args = GameConstants.parseConditionArguments(conditions[i]);
                    int member = (int) storage.evaluate(args[0]);
                    if (teamMembers[member].isInTeam()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public final boolean isEventMarked(String event) {
        if (storage.evaluate(new StringBuffer("event").append(event).toString()) == 1L) {
            return true;
        }
        return false;
    }

    public final boolean isEventMarkedById(int id) {
        if (storage.evaluate(new StringBuffer("event").append(id).toString()) == 1L) {
            return true;
        }
        return false;
    }

    /**
     * Scene-loading hook. It runs an element's tag script and returns the object to place instead
     * of the element, or null to drop it. element statements swap in a typed object (NPC, monster,
     * rock, animal, box and so on); later npc statements in the same script then configure the NPC
     * created earlier.
     */
    public final Sprite apply(Sprite element, Layer layer) {
        String script;
        if (element.tag != null && (script = ((String) element.tag).trim()).length() > 0) {
            // player.x and player.y are published so tag conditions and expressions can use the
            // player's position.
            storage.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
            storage.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
            if (script.endsWith(";")) {
                script = script.substring(0, script.length() - 1);
            }
            Npc npc = null;
            String[] statements = GameConstants.splitStatements(script);
            for (int i = 0; i < statements.length; i++) {
                statements[i] = statements[i].trim();
                String command = GameConstants.getCommand(statements[i]);
                String[] args = GameConstants.parseArguments(statements[i]);
                GameConstants.trace(new StringBuffer("# ").append(statements[i]).toString());
                if (checkConditions(GameConstants.parseConditions(statements[i]))) {
                    if (statements[i].startsWith("element")) {
                        if (command.equals("addToNpc")) {
                            // While a save is being resumed, NPCs, monsters and boxes come from
                            // loadGame, so the map-placed ones are dropped.
                            if (saveSource != null) {
                                return null;
                            }
                            int id = (int) storage.evaluate(args[0]);
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                // A second argument ending in .str is an NPC config file. Any
                                // other value is taken as an animation file for a plain NPC with
                                // no caption, talk region or dialog.
                                if (args[1].endsWith(".str")) {
                                    PropertyMap config = new PropertyMap(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                            .append(args[1]).toString());
                                    System.out.println(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                            .append(config.get("\u52a8\u753b\u6587\u4ef6")).toString());
                                    npc = new Npc(layer.name, config.get("\u52a8\u753b\u6587\u4ef6"),
                                            ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                            .append(config.get("\u52a8\u753b\u6587\u4ef6")).toString()), actorImages,
                                            element.getX(), element.getY(), id, config.get("\u540d\u5b57"),
                                            Integer.parseInt(config.get("\u540d\u5b57\u9ad8\u5ea6")),
                                            config.get("\u5de6\u53f3\u79fb\u52a8").equals("\u662f"),
                                            config.get("\u4e0a\u4e0b\u79fb\u52a8").equals("\u662f"),
                                            GameConstants.parseRegion(config.get("\u5bf9\u8bdd\u533a\u57df")),
                                            FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                            .append(config.get("\u5bf9\u8bdd\u6587\u4ef6")).toString()), screen);
                                } else {
                                    npc = new Npc(layer.name, args[1],
                                            ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                            .append(args[1]).toString()), actorImages, element.getX(), element.getY(), id,
                                            null, 0, false, false, null, null, screen);
                                }
                                npc.setListener(this);
                                npc.setActorListener(this);
                                npcList.addElement(npc);
                            } catch (IOException e) {
                                platform.reportError(e, new StringBuffer("RolePlayingCanvas.initElement(").append(element)
                                        .append(")").toString(), 1);
                            }
                            // On an IOException npc stays null, so the element is dropped.
                            element = npc;
                        } else if (command.equals("addToMonster")) {
                            if (saveSource != null) {
                                return null;
                            }
                            element = new MovingSprite(element.getX(), element.getY(), args[0], monsterAnimation, actorImages, this);
                            monsterList.addElement(element);
                        } else if (command.equals("addToDropRock")) {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                GameConstants.log(9, "\u52a0\u8f7d\u843d\u77f3");
                                // The rock animation file is npc_<n>.ant for the evaluated first
                                // argument, and rock 10 gets the true flag.
                                element = new DropRock(ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                        .append("npc_").append((int) storage.evaluate(args[0])).append(".ant").toString()),
                                        actorImages, (int) storage.evaluate(args[0]) == 10);
                                rockList.addElement(element);
                            } catch (IOException e) {
                                platform.reportError(e, "\u843d\u77f3\u6587\u4ef6\u52a0\u8f7d\u5f02\u5e38", 1);
                            }
                        } else if (command.equals("addToBird")) {
                            element = new Bird(mapAnimation, this, element.getX(), element.getY());
                        } else if (command.equals("addToFish")) {
                            element = new FishSkill(mapAnimation, element.getX(), element.getY(), true);
                        } else if (command.equals("addToWave")) {
                            element = new FishSkill(mapAnimation, element.getX(), element.getY(), false);
                        } else if (command.equals("addToButterfly")) {
                            element = new Toggle(mapAnimation, element.getX(), element.getY());
                        } else if (command.equals("addToPoult")) {
                            element = new Poult(mapAnimation, this, element.getX(), element.getY());
                        } else if (command.equals("addToTreasureBox")) {
                            if (saveSource != null) {
                                return null;
                            }
                            element = new TreasureBox(mapAnimation, this, element.getX(), element.getY(),
                                    (int) storage.evaluate(args[0]));
                            treasureBoxList.addElement(element);
                        } else if (command.equals("addToCock")) {
                            element = new Cock(mapAnimation, this, element.getX(), element.getY());
                        } else if (command.equals("addToCloud")) {
                            element = new Cloud(mapAnimation, this);
                        } else if (command.equals("remove")) {
                            // remove takes the element out of whichever registry holds it and
                            // drops it from the scene.
                            if (element instanceof Npc) {
                                npcList.removeElement(element);
                            } else if (element instanceof MovingSprite) {
                                monsterList.removeElement(element);
                            } else if (element instanceof TreasureBox) {
                                treasureBoxList.removeElement(element);
                            } else if (element instanceof DropRock) {
                                rockList.removeElement(element);
                            }
                            return null;
                        }
                    } else if (statements[i].startsWith("npc") && npc != null) {
                        // Applies only after an element addToNpc statement earlier in the same
                        // script created npc.
                        if (command.equals("addInitialPosition")) {
                            npc.addInitialPosition((int) storage.evaluate(args[0]), (int) storage.evaluate(args[1]));
                        } else if (command.equals("addActivityRegion")) {
                            npc.addActivityRegion((int) storage.evaluate(args[0]), (int) storage.evaluate(args[1]),
                                    (int) storage.evaluate(args[2]), (int) storage.evaluate(args[3]));
                        } else if (command.equals("addNode")) {
                            npc.addNode((int) storage.evaluate(args[0]), (int) storage.evaluate(args[1]));
                        } else if (command.equals("setVelocity")) {
                            npc.setVelocity((int) storage.evaluate(args[0]));
                        } else if (command.equals("setState")) {
                            if (args[0].equals("walk")) {
                                npc.setState(1);
                            } else if (args[0].equals("stand")) {
                                npc.setState(0);
                            }
                        } else if (command.equals("setDirection")) {
                            npc.setDirection(GameConstants.parseDirection(args[0]));
                        } else if (command.equals("setSequence")) {
                            npc.setSequence(args[0]);
                        } else if (command.equals("setPosition")) {
                            npc.setPosition((int) storage.evaluate(args[0]), (int) storage.evaluate(args[1]));
                        } else if (command.equals("setAiEnabled")) {
                            if (args[0].equals("true")) {
                                npc.setAiEnabled(true);
                            } else {
                                npc.setAiEnabled(false);
                            }
                        } else if (command.equals("removeNode")) {
                            npc.removeNode();
                        } else if (command.equals("setIgnoreEvent")) {
                            npc.setIgnoreEvent(args[0].equals("true"));
                        } else if (command.equals("setPortrait")) {
                            try {
                                npc.setPortrait(args[0]);
                            } catch (Exception e) {
                                platform.reportError(e, new StringBuffer("RolePlayingCanvas.initElement(").append(element)
                                        .append(")").toString(), 1);
                            }
                        }
                    }
                }
            }
        }
        Animation animation;
        // Animated elements start on a random frame. Animations whose name starts with one fixed
        // prefix are first swapped for a map animation named that prefix plus a number from
        // Util.randomInt(0, 3).
        if (element instanceof AnimatedElement && (animation = ((AnimatedElement) element).getAnimation()) != null) {
            if (animation.name.startsWith("\u6e38\u9c7c")) {
                ((AnimatedElement) element).setAnimation(mapAnimation.getAnimation(new StringBuffer("\u6e38\u9c7c")
                        .append(Util.randomInt(0, 3)).toString()));
            }
            if (animation.frames.length > 0) {
                // randomInt(1, n) - 1 picks a frame index for an animation with n frames.
                animation.setFrame(Util.randomInt(1, animation.frames.length) - 1);
            }
        }
        return element;
    }

    /**
     * Shows the text through paint for the given duration, restarting the timer. A newer call
     * replaces the text.
     */
    public final void showInfo(String text, long duration) {
        messageText = text;
        messageTimer.setDuration(duration);
        messageTimer.reset();
        messageTimer.run();
    }

    /**
     * True when no member before index is in the team, that is, when index would be the lowest
     * in-team member, whose body the player uses.
     */
    private boolean noMemberBefore(int index) {
        for (int i = 0; i < index; i++) {
            if (teamMembers[i].isInTeam()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the lowest in-team member index at or after index, or -1.
     */
    private int findMemberFrom(int index) {
        for (int i = index; i < teamMembers.length; i++) {
            if (teamMembers[i].isInTeam()) {
                return i;
            }
        }
        return -1;
    }

    public final Npc[] getTeamNpcs() {
        return teamNpcs;
    }

    /**
     * Script interpreter: runs each statement of a script against the host that triggered it. A
     * statement's prefix picks the subject (script, element, world, player, npc, team, user,
     * camera, dialogBox, guide, game, countdownTimer, midi, time or system), and its conditions
     * must pass checkConditions. Statements between openScriptList and closeScriptList are queued
     * for update. A null or blank script does nothing.
     */
    public final void accept(Object scriptObject, Object host) {
        if (scriptObject == null) {
            return;
        }
        String script;
        if ((script = ((String) scriptObject).trim()).length() > 0) {
            // player.x and player.y are refreshed first, so expressions in this script see the
            // current position.
            storage.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
            storage.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
            if (script.endsWith(";")) {
                script = script.substring(0, script.length() - 1);
            }
            String[] statements = GameConstants.splitStatements(script);
            for (int i = 0; i < statements.length; i++) {
                // opensList marks the openScriptList statement itself, so that statement is
                // executed rather than queued.
                int opensList = 0;
                statements[i] = statements[i].trim();
                String command = GameConstants.getCommand(statements[i]);
                if (statements[i].startsWith("script")) {
                    // Opening a list pauses the queue runner and drops the following statements
                    // until its own conditions pass. closeScriptList always resumes direct
                    // execution, even while paused. Example: for A, openScriptList, B,
                    // closeScriptList, C, statement A runs, B is queued, C runs, and update runs B
                    // later.
                    if (command.equals("openScriptList")) {
                        scriptPaused = true;
                        scriptListActive = true;
                        opensList = 1;
                    } else if (command.equals("closeScriptList")) {
                        GameConstants.trace(statements[i]);
                        scriptPaused = false;
                        scriptListActive = false;
                        continue;
                    }
                }
                if (scriptPaused && opensList == 0) {
                    // statements inside an open script list are queued and run one by one in update()
                    if (!scriptListActive) {
                        GameConstants.trace(new StringBuffer("<< ").append(statements[i]).toString());
                        scriptQueue.addElement(new Object[]{statements[i], host});
                    }
                } else {
                    String[] args = GameConstants.parseArguments(statements[i]);
                    GameConstants.trace(statements[i]);
                    if (checkConditions(GameConstants.parseConditions(statements[i]))) {
                        if (statements[i].startsWith("element")) {
                            // element setSequence plays a copy of the named map animation on the
                            // host from its first frame, with the evaluated repeat count.
                            if (command.equals("setSequence") && host instanceof AnimatedElement) {
                                Animation animation;
                                (animation = Animation.copyOf(mapAnimation.getAnimation(args[0])))
                                        .setRepeat((int) storage.evaluate(args[1]));
                                animation.rewindFrame();
                                animation.play();
                                ((AnimatedElement) host).setAnimation(animation);
                            }
                        } else if (statements[i].startsWith("world")) {
                            // addMask re-enables an existing mask with exactly the same rectangle
                            // instead of adding a duplicate. Otherwise a new mask goes onto layer
                            // 2 and into maskRegions.
                            if (command.equals("addMask")) {
                                int maskX = (int) storage.evaluate(args[0]);
                                int maskY = (int) storage.evaluate(args[1]);
                                int maskWidth = (int) storage.evaluate(args[2]);
                                int maskHeight = (int) storage.evaluate(args[3]);
                                int found = 0;
                                int size = maskRegions.size();
                                for (int j = 0; j < size; j++) {
                                    MaskRegion mask = (MaskRegion) maskRegions.elementAt(j);
                                    if (mask.getX() == maskX && mask.getY() == maskY && mask.width == maskWidth
                                            && mask.height == maskHeight) {
                                        mask.enabled = true;
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    MaskRegion mask = new MaskRegion(maskX, maskY, maskWidth, maskHeight);
                                    map.layers[2].add(mask);
                                    maskRegions.addElement(mask);
                                }
                                continue;
                            }
                            if (command.equals("setName")) {
                                sceneName = args[0];
                            } else {
                                // removeAllMask only disables the masks; they stay in the list and
                                // in the save.
                                if (command.equals("removeAllMask")) {
                                    int size = maskRegions.size();
                                    for (int j = 0; j < size; j++) {
                                        ((MaskRegion) maskRegions.elementAt(j)).enabled = false;
                                    }
                                    continue;
                                }
                                // Arguments: map file, tile pack, element animation, element pack,
                                // x, y and direction.
                                if (command.equals("change")) {
                                    changeMap(args[0], args[1], args[2], args[3], (int) storage.evaluate(args[4]),
                                            (int) storage.evaluate(args[5]), GameConstants.parseDirection(args[6]));
                                } else if (command.equals("fadeOut")) {
                                    fadeOut(false);
                                } else if (command.equals("setFlyEnabled")) {
                                    flyEnabled = args[0].equals("true");
                                }
                            }
                        } else if (statements[i].startsWith("player")) {
                            if (command.equals("moveTo")) {
                                // player moveTo always uses slot 0, replacing any earlier player
                                // target. A third argument of true lets the walk ignore
                                // collisions.
                                ignoreCollision = args[2].equals("true");
                                actorQueue[0] = player;
                                actorTargetX[0] = (int) storage.evaluate(args[0]);
                                actorTargetY[0] = (int) storage.evaluate(args[1]);
                            } else if (command.equals("move")) {
                                // With one argument, the player steps along its current facing at
                                // walk speed. With three, the direction and evaluated distance are
                                // given. A last argument of true turns collision checking off.
                                if (args.length == 1) {
                                    moveActor(player, player.getDirection(), leader.getWalkSpeed(), GameConstants.walkStep,
                                            true, !args[0].equals("true"));
                                } else {
                                    moveActor(player, GameConstants.parseDirection(args[0]), (int) storage.evaluate(args[1]),
                                            0, true, !args[2].equals("true"));
                                }
                                // The position after a scripted move is kept so the player's next
                                // movePlayer or moveActor call restores the cross-axis coordinate.
                                moveFromX = player.getX();
                                moveFromY = player.getY();
                                storage.evaluate(new StringBuffer("player.x=").append(moveFromX).toString());
                                storage.evaluate(new StringBuffer("player.y=").append(moveFromY).toString());
                            } else if (command.equals("takeTheStairs")) {
                                // Stairs move the player at half walk speed in the given direction
                                // and also record moveFromX/Y.
                                player.climbStairs();
                                moveActor(player, GameConstants.parseDirection(args[0]), leader.getWalkSpeed() >> 1, 0, false,
                                        true);
                                moveFromX = player.getX();
                                moveFromY = player.getY();
                            } else if (command.equals("playAnimation")) {
                                player.playAnimation(args[0]);
                            } else if (command.equals("setSequence")) {
                                // A second argument of true plays the sequence with repeat -1;
                                // false plays it once.
                                player.playSequence(args[0], args[1].equals("true") ? -1 : 1);
                            } else if (command.equals("setState")) {
                                if (args[0].equals("stand")) {
                                    player.setState(0, false, true);
                                } else if (args[0].equals("move")) {
                                    player.setState(1, false, true);
                                } else if (args[0].equals("fly")) {
                                    player.setState(2, false, true);
                                }
                            } else if (command.equals("setVelocity")) {
                                // Changes the leader's walk speed, which queued player moves also
                                // use.
                                leader.setWalkSpeed((int) storage.evaluate(args[0]));
                            } else if (command.equals("setDirection")) {
                                player.setDirection(GameConstants.parseDirection(args[0]));
                            } else if (command.equals("setPosition")) {
                                player.setOffset((int) storage.evaluate(args[0]), (int) storage.evaluate(args[1]));
                                storage.evaluate(new StringBuffer("player.x=").append(player.getX()).toString());
                                storage.evaluate(new StringBuffer("player.y=").append(player.getY()).toString());
                            } else if (command.equals("addItem")) {
                                inventory.addItem(args[0], Integer.parseInt(args[1]));
                            } else if (command.equals("removeItem")) {
                                InventoryItem item = inventory.findItem(args[0]);
                                inventory.removeItem(item, Integer.parseInt(args[1]));
                            } else if (command.equals("addGold")) {
                                inventory.addGold((int) storage.evaluate(args[0]));
                            } else if (command.equals("reduceGold")) {
                                inventory.spendGold((int) storage.evaluate(args[0]));
                            } else if (command.equals("setGold")) {
                                inventory.setGold((int) storage.evaluate(args[0]));
                            } else if (command.equals("healing")) {
                                leader.setHp(leader.getMaxHp());
                            } else if (command.equals("angry")) {
                                teamMembers[0].restoreRage(teamMembers[0].getMaxRage());
                                teamMembers[1].restoreRage(teamMembers[0].getMaxRage());
                                teamMembers[2].restoreRage(teamMembers[0].getMaxRage());
                            } else {
                                if (command.equals("levelup")) {
                                    // levelup marks fee 500 and gives the evaluated experience to
                                    // each in-team member.
                                    GameConstants.markFee(500);
                                    for (int i2 = 0; i2 < teamMembers.length; i2++) {
                                        if (teamMembers[i2].isInTeam()) {
                                            teamMembers[i2].gainExp((int) storage.evaluate(args[0]));
                                        }
                                    }
                                    continue;
                                }
                                if (command.equals("showFace")) {
                                    player.setFace(screen.getFace(args[0]));
                                } else if (command.equals("hideFace")) {
                                    player.setFace(null);
                                } else if (command.equals("firstTask")) {
                                    Vector tasks;
                                    if ((tasks = inventory.getTasks()).size() > 0) {
                                        tasks.setElementAt(args[0], 0);
                                    } else {
                                        inventory.addTask(args[0]);
                                    }
                                } else if (command.equals("task")) {
                                    // task adds a task after index 0. On an empty list, a fixed
                                    // placeholder goes in first, which keeps index 0 for
                                    // firstTask.
                                    Vector tasks;
                                    if ((tasks = inventory.getTasks()).size() > 0) {
                                        inventory.addTask(args[0]);
                                    } else {
                                        inventory.addTask("\u65e0");
                                        inventory.addTask(args[0]);
                                    }
                                } else if (command.equals("removeTask") && inventory.getTasks().size() > 0) {
                                    inventory.removeTask(args[0]);
                                }
                            }
                        } else if (statements[i].startsWith("npc")) {
                            // npc reverse with one argument applies to the host NPC. Every other
                            // npc command takes an evaluated NPC id first and is ignored when no
                            // NPC has that id.
                            if (command.equals("reverse") && args.length == 1) {
                                if (host instanceof Npc) {
                                    ((Npc) host).setReversed(args[0].equals("true"));
                                }
                            } else {
                                Npc npc;
                                if ((npc = findNpc((int) storage.evaluate(args[0]))) != null) {
                                    if (command.equals("moveTo")) {
                                        // Takes the first free slot from 0; with all 12 slots
                                        // busy, the move is dropped. Arguments after the id are x,
                                        // y and speed.
                                        for (int j = 0; j < 12; j++) {
                                            if (actorQueue[j] == null) {
                                                actorQueue[j] = npc;
                                                actorTargetX[j] = (int) storage.evaluate(args[1]);
                                                actorTargetY[j] = (int) storage.evaluate(args[2]);
                                                actorSpeed[j] = (int) storage.evaluate(args[3]);
                                                break;
                                            }
                                        }
                                        continue;
                                    }
                                    if (command.equals("setState")) {
                                        if (args[1].equals("walk")) {
                                            npc.setState(1);
                                        } else if (args[1].equals("stand")) {
                                            npc.setState(0);
                                        }
                                    } else if (command.equals("setDirection")) {
                                        npc.setDirection(GameConstants.parseDirection(args[1]));
                                    } else if (command.equals("setPosition")) {
                                        npc.setPosition((int) storage.evaluate(args[1]), (int) storage.evaluate(args[2]));
                                    } else if (command.equals("setSequence")) {
                                        npc.setSequence(args[1]);
                                    } else if (command.equals("setAiEnabled")) {
                                        if (args[1].equals("true")) {
                                            npc.setAiEnabled(true);
                                        } else {
                                            npc.setAiEnabled(false);
                                        }
                                    } else if (command.equals("reverse")) {
                                        npc.setReversed(args[1].equals("true"));
                                    } else if (command.equals("setIgnoreEvent")) {
                                        npc.setIgnoreEvent(args[1].equals("true"));
                                    } else {
                                        // in walks the NPC to the player's position at this
                                        // moment. On arrival, update removes it from the map and
                                        // marks it joined.
                                        if (command.equals("in")) {
                                            npc.entering = true;
                                            for (int j = 0; j < 12; j++) {
                                                if (actorQueue[j] == null) {
                                                    actorQueue[j] = npc;
                                                    actorTargetX[j] = player.getX();
                                                    actorTargetY[j] = player.getY();
                                                    actorSpeed[j] = (int) storage.evaluate(args[1]);
                                                    break;
                                                }
                                            }
                                            continue;
                                        }
                                        if (command.equals("showFace")) {
                                            npc.setFace(screen.getFace(args[1]));
                                        } else if (command.equals("hideFace")) {
                                            npc.setFace(null);
                                        } else if (command.equals("bindPlayer")) {
                                            npc.setBound(true);
                                        } else if (command.equals("unbindPlayer")) {
                                            npc.setBound(false);
                                        }
                                    }
                                }
                            }
                        } else if (statements[i].startsWith("team")) {
                            // Arguments: the member index, 0 to 2, and the id of the NPC that
                            // stands for the member on the map.
                            int member = Integer.parseInt(args[0]);
                            int npcId = Integer.parseInt(args[1]);
                            if (command.equals("setMemberIn")) {
                                if (!teamMembers[member].isInTeam()) {
                                    teamMembers[member].setInTeam(true);
                                    // When the joining member becomes the lowest-indexed in-team
                                    // member, the player is rebuilt in place with that member's
                                    // body. For example, with members 0 and 1 out, member 1
                                    // joining changes the body.
                                    if (noMemberBefore(member)) {
                                        try {
                                            if (false) {
                                                throw (IOException) null;
                                            }
                                            bodyAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                                    .append(GameConstants.playerAnimations[member]).toString());
                                            map.layers[1].remove(player);
                                            player = new Character(bodyAnimation, player.getX(), player.getY(), screen, this);
                                            player.setState(0, true, true);
                                            player.setDirection(startDirection);
                                            player.setFrames(actorImages);
                                            player.setListener(this);
                                            map.layers[1].add(player);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The NPC standing in for the member leaves the map.
                                    map.layers[1].remove(findNpc(npcId));
                                    npcList.removeElement(findNpc(npcId));
                                }
                            } else if (command.equals("setMemberOut")) {
                                if (teamMembers[member].isInTeam()) {
                                    teamMembers[member].setInTeam(false);
                                    int nextMember;
                                    // When the leaving member was the lowest in-team one, the body
                                    // switches to the next in-team member after it, and stays as
                                    // it is if none is left. The member's NPC then appears at the
                                    // player's position with the given id.
                                    if (noMemberBefore(member) && (nextMember = findMemberFrom(member)) >= 0) {
                                        try {
                                            if (false) {
                                                throw (IOException) null;
                                            }
                                            bodyAnimation = ResourceLoader.load(new StringBuffer(String.valueOf(GameConstants.animationDir))
                                                    .append(GameConstants.playerAnimations[nextMember]).toString());
                                            map.layers[1].remove(player);
                                            player = new Character(bodyAnimation, player.getX(), player.getY(), screen, this);
                                            player.setState(0, true, true);
                                            player.setDirection(startDirection);
                                            player.setFrames(actorImages);
                                            player.setListener(this);
                                            map.layers[1].add(player);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    teamNpcs[member].id = npcId;
                                    teamNpcs[member].setPosition(player.getX(), player.getY());
                                    teamNpcs[member].setState(0);
                                    teamNpcs[member].setDirection(startDirection);
                                    npcList.addElement(teamNpcs[member]);
                                    map.layers[1].add(teamNpcs[member]);
                                }
                            } else if (command.equals("showOutsideMember") && !teamMembers[member].isInTeam()) {
                                // showOutsideMember places an out-of-team member's NPC at literal
                                // x, y and direction arguments.
                                teamNpcs[member].id = npcId;
                                teamNpcs[member].setPosition(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                                teamNpcs[member].setState(0);
                                teamNpcs[member].setDirection(GameConstants.parseDirection(args[4]));
                                npcList.addElement(teamNpcs[member]);
                                map.layers[1].add(teamNpcs[member]);
                            }
                        } else if (!statements[i].startsWith("item")) {
                            // item statements are accepted and do nothing here.
                            if (statements[i].startsWith("user")) {
                                if (command.equals("addHP")) {
                                    leader.setHp(leader.getHp() + (int) storage.evaluate(args[0]));
                                }
                            } else if (statements[i].startsWith("camera")) {
                                // Focus commands snap the camera to their target and cancel any
                                // camera move. moveTo makes update slide the camera at the given
                                // speed with no focus actor.
                                if (command.equals("setFocusOnPlayer")) {
                                    focusActor = player;
                                    cameraX = focusActor.getX();
                                    cameraY = focusActor.getY();
                                    moveToX = -1;
                                    moveToY = -1;
                                } else if (command.equals("setFocusOnNpc")) {
                                    Npc npc;
                                    if ((npc = findNpc((int) storage.evaluate(args[0]))) != null) {
                                        focusActor = npc;
                                        cameraX = focusActor.getX();
                                        cameraY = focusActor.getY();
                                        moveToX = -1;
                                        moveToY = -1;
                                    }
                                } else if (command.equals("setPosition")) {
                                    focusActor = null;
                                    cameraX = (int) storage.evaluate(args[0]);
                                    cameraY = (int) storage.evaluate(args[1]);
                                    moveToX = -1;
                                    moveToY = -1;
                                } else if (command.equals("moveTo")) {
                                    focusActor = null;
                                    moveToX = (int) storage.evaluate(args[0]);
                                    moveToY = (int) storage.evaluate(args[1]);
                                    moveSpeed = (int) storage.evaluate(args[2]);
                                }
                            } else if (statements[i].startsWith("dialogBox")) {
                                if (command.equals("showDialogBox")) {
                                    // One argument shows text without portraits. Otherwise, a
                                    // second argument of 0, 1 or 2 means that member speaks with
                                    // the member's portraits, and any other value is an NPC id.
                                    // The third and fourth arguments name the two portrait
                                    // animations.
                                    if (args.length == 1) {
                                        dialog.setText(args[0]);
                                        dialog.setPortraits(null);
                                    } else {
                                        dialog.setText(args[0]);
                                        dialog.setPlayerSpeaking(args[1].equals("0") || args[1].equals("1") || args[1].equals("2"));
                                        ResourceLoader portraits;
                                        if (!args[1].equals("0") && !args[1].equals("1") && !args[1].equals("2")) {
                                            portraits = findNpc(Integer.parseInt(args[1])).getPortrait();
                                        } else {
                                            portraits = teamMembers[Integer.parseInt(args[1])].getPortrait();
                                        }
                                        dialog.setPortraits(new Animation[]{portraits.getAnimation(args[2]),
                                                portraits.getAnimation(args[3])});
                                        player.setState(0, false, false);
                                    }
                                    dialog.setVisible(true);
                                } else if (command.equals("hideDialog")) {
                                    dialog.setVisible(false);
                                }
                            } else if (statements[i].startsWith("guide")) {
                                if (command.equals("setText")) {
                                    guideText = args[0];
                                    // A blank guide text becomes null, so the cancel-bit key opens
                                    // the menu instead of showing a hint.
                                    if (guideText != null && guideText.trim().length() == 0) {
                                        guideText = null;
                                    }
                                } else if (command.equals("setTarget")) {
                                    guideTargetX = (int) storage.evaluate(args[0]);
                                    guideTargetY = (int) storage.evaluate(args[1]);
                                }
                            } else if (statements[i].startsWith("script")) {
                                // load caches a whole script file by name. include runs one line
                                // of a script file, from the cache when it is loaded, recursively
                                // and with the same host.
                                if (command.equals("load")) {
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        scriptCache.put(args[0],
                                                FileUtil.readLines(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                .append(args[0]).append(".str").toString()));
                                    } catch (IOException e) {
                                        platform.reportError(e, "RolePlayingCanvas.parse(script,host)", 1);
                                    }
                                } else if (command.equals("include")) {
                                    try {
                                        Object cached;
                                        if ((cached = scriptCache.get(args[0])) == null) {
                                            accept(FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                    .append(args[0]).append(".str").toString(), (int) storage.evaluate(args[1])),
                                                    host);
                                        } else {
                                            accept(((String[]) cached)[(int) storage.evaluate(args[1])], host);
                                        }
                                    } catch (IOException e) {
                                        platform.reportError(e, "RolePlayingCanvas.parse(script,host)", 1);
                                    }
                                } else if (command.equals("openScriptList")) {
                                    scriptListActive = false;
                                }
                            } else if (statements[i].startsWith("game")) {
                                if (command.equals("markEvent")) {
                                    setEventMark(args[0], true);
                                } else if (command.equals("unmarkEvent")) {
                                    setEventMark(args[0], false);
                                } else if (command.equals("showMenu")) {
                                    // A script-opened menu starts the debounce timer, so the key
                                    // that triggered it does not act inside the menu.
                                    menu.scriptMenu = true;
                                    menuKeyTimer.reset();
                                    menuKeyTimer.run();
                                    menu.openMainMenu();
                                } else if (command.equals("showFee")) {
                                    // Arguments 0, 3 and 4 go to the fee sender. Timers pause and
                                    // the player stops until onSent or onCancelled.
                                    feeActive = true;
                                    SmsFeeSender.getInstance().start((int) storage.evaluate(args[0]), (int) storage.evaluate(args[3]),
                                            args[4], this);
                                    pauseTimers();
                                    player.setState(0, false, true);
                                    pressedKeys = 0;
                                } else if (command.equals("dropRock")) {
                                    ((DropRock) rockList.elementAt((int) storage.evaluate(args[0])))
                                            .drop((int) storage.evaluate(args[1]), map.width, map.height);
                                } else if (command.equals("dropRockClear")) {
                                    // dropRock and dropRockClear index rockList in the order the
                                    // rocks were added; clearing deactivates the rock.
                                    DropRock rock = (DropRock) rockList.elementAt((int) storage.evaluate(args[0]));
                                    rock.active = false;
                                } else {
                                    if (command.equals("waitForKey")) {
                                        // Builds the key set from |-separated names, replacing any
                                        // previous wait. Digits 0 to 9 map to bits 0x20 to 0x4000,
                                        // * to 0x8000, # to 0x10000, the directions to 2, 4, 8 and
                                        // 16, fire to 1 and cancel to 0x40000; left|fire gives 9.
                                        // Unknown names add nothing.
                                        String[] keyNames = Util.split(args[0], "|");
                                        waitKeyHint = args[1];
                                        clearWaitKey();
                                        for (int j = 0; j < keyNames.length; j++) {
                                            if (keyNames[j].equals("0")) {
                                                waitKeyMask |= 0x20;
                                            } else if (keyNames[j].equals("1")) {
                                                waitKeyMask |= 0x40;
                                            } else if (keyNames[j].equals("2")) {
                                                waitKeyMask |= 0x80;
                                            } else if (keyNames[j].equals("3")) {
                                                waitKeyMask |= 0x100;
                                            } else if (keyNames[j].equals("4")) {
                                                waitKeyMask |= 0x200;
                                            } else if (keyNames[j].equals("5")) {
                                                waitKeyMask |= 0x400;
                                            } else if (keyNames[j].equals("6")) {
                                                waitKeyMask |= 0x800;
                                            } else if (keyNames[j].equals("7")) {
                                                waitKeyMask |= 0x1000;
                                            } else if (keyNames[j].equals("8")) {
                                                waitKeyMask |= 0x2000;
                                            } else if (keyNames[j].equals("9")) {
                                                waitKeyMask |= 0x4000;
                                            } else if (keyNames[j].equals("*")) {
                                                waitKeyMask |= 0x8000;
                                            } else if (keyNames[j].equals("#")) {
                                                waitKeyMask |= 0x10000;
                                            } else if (keyNames[j].equals("left")) {
                                                waitKeyMask |= 8;
                                            } else if (keyNames[j].equals("right")) {
                                                waitKeyMask |= 0x10;
                                            } else if (keyNames[j].equals("up")) {
                                                waitKeyMask |= 2;
                                            } else if (keyNames[j].equals("down")) {
                                                waitKeyMask |= 4;
                                            } else if (keyNames[j].equals("fire")) {
                                                waitKeyMask |= 1;
                                            } else if (keyNames[j].equals("cancel")) {
                                                waitKeyMask |= 0x40000;
                                            }
                                        }
                                        continue;
                                    }
                                    if (command.equals("branch")) {
                                        try {
                                            pressedKeys = 0;
                                            // Shows a two-choice branch. Each choice takes a text
                                            // argument and a script line read from a file at an
                                            // evaluated index.
                                            menu.showBranch(args[0],
                                                    FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                    .append(args[1]).toString(), (int) storage.evaluate(args[2])), args[3],
                                                    FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                    .append(args[4]).toString(), (int) storage.evaluate(args[5])));
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (command.equals("gray")) {
                                        grayscale = args[0].equals("true");
                                    } else if (command.equals("fight")) {
                                        // A fight stops the music, pauses timers, drops all images
                                        // and switches to the battle screen. inBattle makes the
                                        // next load take the battle path of loadStep.
                                        MusicPlayer.stop();
                                        MusicPlayer.setSource(null);
                                        pauseTimers();
                                        inBattle = true;
                                        stopPlayerWalking();
                                        releaseImages();
                                        Display.getInstance().setScreen(new BattleCanvas(this, Integer.parseInt(args[0]), args[1]));
                                    } else if (command.equals("flicker")) {
                                        // flicker evaluates its count and colour; a colour of
                                        // 16777215 is white.
                                        flashCount = (int) storage.evaluate(args[0]);
                                        flashColor = (int) storage.evaluate(args[1]);
                                        flashOn = true;
                                    } else if (command.equals("vibrate")) {
                                        vibrating = true;
                                        vibrateStep = 0;
                                    } else if (command.equals("black")) {
                                        // black and verse take literal \n sequences as line
                                        // breaks. black wraps to the screen width minus 30, and
                                        // verse is split by GameConstants.wrapColumns using three
                                        // quarters of the screen height. Both start typing from
                                        // the first character.
                                        blackScreenLines = Util.wrapText(Util.replace(args[0], "\\n", "\n"),
                                                platform.screenWidth - 30, Display.textFont);
                                        textLine = 0;
                                        textCursor = 0;
                                        textStepTimer.reset();
                                        textStepTimer.run();
                                        textHoldTimer.reset();
                                        textHoldTimer.run();
                                    } else if (command.equals("showNpc")) {
                                        // showNpc and showPlayer set the spotlight actor, and
                                        // clear ends flashing, shaking and the spotlight.
                                        spotlightActor = findNpc((int) storage.evaluate(args[0]));
                                    } else if (command.equals("showPlayer")) {
                                        spotlightActor = player;
                                    } else if (command.equals("clear")) {
                                        flashCount = 0;
                                        vibrating = false;
                                        spotlightActor = null;
                                    } else if (command.equals("showMonster")) {
                                        monsterVisible = true;
                                    } else if (command.equals("hideMonster")) {
                                        monsterVisible = false;
                                    } else if (command.equals("verse")) {
                                        verseLines = GameConstants.wrapColumns(Util.replace(args[0], "\\n", "\n"),
                                                platform.screenHeight * 3 >> 2, 10, Display.textFont);
                                        textLine = 0;
                                        textCursor = 0;
                                        textStepTimer.reset();
                                        textStepTimer.run();
                                        textHoldTimer.reset();
                                        textHoldTimer.run();
                                    } else if (command.equals("startMiniGame1")) {
                                        // Mini game 1 only needs its end script, read from one
                                        // line of a file.
                                        miniGameType = 1;
                                        try {
                                            miniGameEndScript = FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                    .append(args[0]).append(".str").toString(), Integer.parseInt(args[1]));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (command.equals("startMiniGame2")) {
                                        // Arguments: direction, camera x and y, template NPC id,
                                        // target NPC id, speed, range, spawn count, spawn
                                        // interval, player hit sequence, NPC hit sequence, end
                                        // script file and line. The player faces against the spawn
                                        // direction and the camera is fixed in place.
                                        miniGameHits = 0;
                                        miniGameType = 2;
                                        if (args[0].equals("up")) {
                                            miniGameDirection = 1;
                                            player.setDirection(2);
                                        } else if (args[0].equals("down")) {
                                            miniGameDirection = 2;
                                            player.setDirection(1);
                                        } else if (args[0].equals("left")) {
                                            miniGameDirection = 4;
                                            player.setDirection(8);
                                        } else if (args[0].equals("right")) {
                                            miniGameDirection = 8;
                                            player.setDirection(4);
                                        }
                                        focusActor = null;
                                        cameraX = (int) storage.evaluate(args[1]);
                                        cameraY = (int) storage.evaluate(args[2]);
                                        moveToX = -1;
                                        moveToY = -1;
                                        miniGameTemplate = findNpc(Integer.parseInt(args[3]));
                                        this.miniGameTarget = findNpc(Integer.parseInt(args[4]));
                                        // The target NPC is allowed to move across the spawn
                                        // direction.
                                        switch (miniGameDirection) {
                                            case 1:
                                            case 2:
                                                {
                                                    miniGameTarget.moveHorizontal = true;
                                                    break;
                                                }
                                            case 4:
                                            case 8:
                                                {
                                                    miniGameTarget.moveVertical = true;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        miniGameSpeed = Integer.parseInt(args[5]);
                                        miniGameRange = Integer.parseInt(args[6]);
                                        miniGameRemaining = Integer.parseInt(args[7]);
                                        miniGameTotal = Integer.parseInt(args[7]);
                                        miniGameTimer = new CountdownTimer(Integer.parseInt(args[8]));
                                        miniGameHitSequence = args[9];
                                        miniGameNpcSequence = args[10];
                                        try {
                                            miniGameEndScript = FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                    .append(args[11]).append(".str").toString(),
                                                    Integer.parseInt(args[12]));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        miniGameNpcs.removeAllElements();
                                        miniGameTimer.reset();
                                        miniGameTimer.run();
                                    } else if (command.equals("endMiniGame")) {
                                        miniGameType = 0;
                                    } else if (command.equals("clearMiniGamePrize")) {
                                        setEventMark("prize1", false);
                                        setEventMark("prize2", false);
                                        setEventMark("prize3", false);
                                    }
                                }
                            } else if (statements[i].startsWith("countdownTimer")) {
                                if (command.equals("setMillis")) {
                                    // setMillis starts the countdown with an evaluated duration
                                    // and reads the script line to run when it ends; stop cancels
                                    // it.
                                    countdownTimer.setDuration(storage.evaluate(args[0]));
                                    countdownTimer.reset();
                                    countdownTimer.run();
                                    try {
                                        countdownScript = FileUtil.readLine(new StringBuffer(String.valueOf(GameConstants.scriptDir))
                                                .append(args[1]).toString(), (int) storage.evaluate(args[2]));
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else if (command.equals("stop")) {
                                    countdownScript = null;
                                }
                            } else if (statements[i].startsWith("midi")) {
                                if (command.equals("play")) {
                                    // play switches the music only when the renderer is idle,
                                    // using the evaluated loop count; the file is
                                    // <musicDir><name>.mid.
                                    if (screen.isIdle()) {
                                        MusicPlayer.stop();
                                        MusicPlayer.setSource(null);
                                        MusicPlayer.setLoopCount((int) storage.evaluate(args[1]));
                                        MusicPlayer.setSource(new StringBuffer(String.valueOf(GameConstants.musicDir))
                                                .append(args[0]).append(".mid").toString());
                                        MusicPlayer.start();
                                    }
                                } else if (command.equals("stop")) {
                                    MusicPlayer.stop();
                                    MusicPlayer.setSource(null);
                                }
                            } else if (statements[i].startsWith("time")) {
                                if (command.equals("setCurrent")) {
                                    // setCurrent accepts an index from 0 to 11, and anything else
                                    // becomes 0. Since changeMap flips at 6, any index of 5 or
                                    // more flips day and night at the next map change.
                                    nightTime = args[0].equals("true");
                                    int index = Integer.parseInt(args[1]);
                                    timeIndex = index >= 0 && index < 12 ? index : 0;
                                } else if (command.equals("activate")) {
                                    timeActive = true;
                                } else if (command.equals("freeze")) {
                                    timeActive = false;
                                }
                            } else if (statements[i].startsWith("system")) {
                                // showInfo shows a timed message and showAsideInfo a renderer
                                // aside, both with an evaluated duration.
                                if (command.equals("showInfo")) {
                                    showInfo(args[0], storage.evaluate(args[1]));
                                }
                                if (command.equals("showAsideInfo")) {
                                    screen.showAside(screenWidth, args[0], storage.evaluate(args[1]));
                                } else {
                                    if (command.equals("trade")) {
                                        // trade offers one of each |-separated item name.
                                        String[] itemNames = Util.split(args[0], "|");
                                        Inventory goods = new Inventory();
                                        for (int j = 0; j < itemNames.length; j++) {
                                            goods.addItem(itemNames[j], 1);
                                        }
                                        pressedKeys = 0;
                                        feeActive = true;
                                        menu.showTrade(goods, true);
                                        continue;
                                    }
                                    if (command.equals("returnToMainMenu")) {
                                        returnToMainMenu();
                                    } else if (command.equals("showScreenMargin")) {
                                        // Showing the bars stops the player first.
                                        player.setState(0, false, false);
                                        setScreenMargin(true, args[0].equals("true"));
                                    } else if (command.equals("hideScreenMargin")) {
                                        setScreenMargin(false, args[0].equals("true"));
                                    } else if (command.equals("markFee")) {
                                        GameConstants.markFee(Integer.parseInt(args[0]));
                                    } else if (command.equals("unmarkFee")) {
                                        GameConstants.unmarkFee(Integer.parseInt(args[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void clearWaitKey() {
        GameConstants.log(2, "\u6559\u5b66\u952e\u6e05\u9664");
        waitKeyMask = 0;
    }

    public final void onFrame(Animation animation) {}

    /**
     * The status icon cycles. After the night idle loop, one of three random one-shots plays and
     * then the loop again; daytime works the same way with two one-shots. Any other animation that
     * completes here ends the current map: the music stops, release runs and the screen is set
     * again.
     */
    public final void onComplete(Animation animation) {
        if (animation == statusAnimation) {
            statusAnimation.setFrame(0);
            if (nightTime) {
                if (animation.name.equals("night_normal")) {
                    switch (Util.randomInt(0, 2)) {
                        case 0:
                            statusAnimation = uiAnimation.getAnimation("night_alarm");
                            break;
                        case 1:
                            statusAnimation = uiAnimation.getAnimation("night_drool");
                            break;
                        case 2:
                            statusAnimation = uiAnimation.getAnimation("night_scratch");
                            break;
                        default:
                            break;
                    }
                    statusAnimation.setRepeat(1);
                } else {
                    statusAnimation = uiAnimation.getAnimation("night_normal");
                    statusAnimation.setRepeat(4);
                }
            } else if (animation.name.equals("day_normal")) {
                switch (Util.randomInt(0, 1)) {
                    case 0:
                        statusAnimation = uiAnimation.getAnimation("day_eye");
                        break;
                    case 1:
                        statusAnimation = uiAnimation.getAnimation("day_hot");
                        break;
                    default:
                        break;
                }
                statusAnimation.setRepeat(1);
            } else {
                statusAnimation = uiAnimation.getAnimation("day_normal");
                statusAnimation.setRepeat(20);
            }
            statusAnimation.setListener(this);
            statusAnimation.play();
            return;
        }
        MusicPlayer.stop();
        MusicPlayer.setSource(null);
        release();
        platform.setScreen(this);
    }

    public final void onHide() {
        platform.pause();
    }

    public final void onShow() {
        platform.resume();
    }

    public final void onResume() {}

    /**
     * Stops the music, closes the fee sender and switches to the main screen.
     */
    public final void returnToMainMenu() {
        MusicPlayer.stop();
        MusicPlayer.setSource(null);
        SmsFeeSender.getInstance().close();
        platform.setScreen(new MainScreen());
    }

    public final void drawProgress(Graphics graphics, int progress, int total) {
        graphics.setFont(Display.defaultFont);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        for (int i = 0; i < loadingTips.length; i++) {
            graphics.drawString(loadingTips[i], 10, 30 + i * 30, 0);
        }
        loadingAnimation.advance();
        loadingAnimation.draw(graphics, loadingImages, 0, screenHeight - 60, 0, 0, screenWidth, screenHeight, null);
        String text = "\u8bfb\u53d6\u4e2d";
        for (int i = 0; i < progress % 7; i++) {
            text = new StringBuffer(String.valueOf(text)).append(".").toString();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(text, screenWidth - 80, screenHeight - 60, 0);
        graphics.drawString(new StringBuffer(String.valueOf(progress * 100 / total)).append("%").toString(), screenWidth - 80,
                screenHeight - 30, 0);
    }

    /**
     * A pause during a fee flow does not set paused, because the fee sender keeps handling keys.
     * Held directions are cleared either way.
     */
    public final void onPause() {
        if (!SmsFeeSender.getInstance().isActive()) {
            paused = true;
        }
        pressedKeys = 0;
        MusicPlayer.stop();
    }

    /**
     * Starts a battle with -1 and the outdoor or indoor battle scene.
     */
    public final void startRandomBattle() {
        MusicPlayer.stop();
        MusicPlayer.setSource(null);
        pauseTimers();
        inBattle = true;
        stopPlayerWalking();
        releaseImages();
        Display.getInstance().setScreen(new BattleCanvas(this, -1, outdoor ? "battle_od" : "battle_id"));
    }

    /**
     * Drops every image for the battle. Element images are re-enabled so all packs load again
     * afterwards, and the cached background is dropped and disabled.
     */
    private void releaseImages() {
        for (int i = 0; i < actorImages.length; i++) {
            actorImages[i] = null;
        }
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = null;
        }
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        for (int i = 0; i < elementImages.length; i++) {
            elementImages[i] = null;
        }
        elementImagesEnabled = true;
        map.setBackgroundEnabled(false);
        mapBackground = null;
    }

    public final boolean isOutdoor() {
        return outdoor;
    }

    public final PlayerData[] getTeam() {
        return teamMembers;
    }

    public final boolean isIdle() {
        return readyForInput;
    }

    /**
     * Both fee results run the matching script from GameConstants.SMS_SCRIPTS: column 1 when
     * cancelled, column 0 when sent. Each reopens menu page i unless a script started the flow,
     * and resumes the timers paused for it.
     */
    public final void onCancelled(int i) {
        accept(GameConstants.SMS_SCRIPTS[i][1], this);
        if (!feeActive) {
            menu.openMenu(i);
        }
        resumeTimers();
    }

    public final void onSent(int i) {
        accept(GameConstants.SMS_SCRIPTS[i][0], this);
        if (!feeActive) {
            menu.openMenu(i);
        }
        resumeTimers();
    }
}
