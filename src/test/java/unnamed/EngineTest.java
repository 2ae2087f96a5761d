/*
 * Checks the engine against the one running Display, in name order, because each step leaves the
 * game where the next expects it: the sound menu first, then screens of the test's own. Recorder
 * is a BaseScreen that logs each lifecycle and key hook into a string, and show makes a screen
 * current and waits until its load steps are done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.GameData;
import cn.com.cyrotor.cls.system.SoundMenu;

/**
 * The engine's rules: the sound menu's "off" key, device keys to bits, the screen lifecycle,
 * pause and resume, the logo timer held by a pause, and the saves read at start for continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {

    @Test
    public void a_soundMenuRightKeyTurnsMusicOff() throws Throwable {
        Host.run(EngineTest.class, "soundOff");
    }

    @Test
    public void b_keysBecomeBits() throws Throwable {
        Host.run(EngineTest.class, "keys");
    }

    @Test
    public void c_lifecycleAndPause() throws Throwable {
        Host.run(EngineTest.class, "lifecycle");
    }

    @Test
    public void d_pauseHoldsTheLogo() throws Throwable {
        Host.run(EngineTest.class, "logoPause");
    }

    @Test
    public void e_startReadsTheSaves() throws Throwable {
        Host.run(EngineTest.class, "readSaves");
    }

    /**
     * The right soft key on the sound menu moves to the intro with music off and no source.
     */
    public static void soundOff() throws Exception {
        StartChainTest.waitFor(SoundMenu.class, 10000);
        MusicPlayer.setEnabled(true);
        Host.press(-7);
        StartChainTest.waitFor(IntroScreen.class, 3000);
        assertFalse(StartChainTest.musicEnabled());
        assertNull(MusicPlayer.getSource());
    }

    public static void keys() {
        Display d = Display.getInstance();
        Recorder r = show(new Recorder(0));
        r.log.setLength(0);
        // Expected bits: digit n gives 0x20 shifted left n (1 gives 0x40, 5 gives 0x400), star
        // gives 0x8000, pound 0x10000, -6 and -7 give 0x20000 and 0x40000, -1 to -4 give 2, 4, 8
        // and 0x10, and -5 gives 1; each press logs a down and an up.
        int[] codes = { Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND, -6, -7, -1, -2, -3, -4, -5 };
        for (int i = 0; i < codes.length; i++) {
            Host.press(codes[i]);
        }
        assertEquals(" d40 u40 d400 u400 d8000 u8000 d10000 u10000 d20000 u20000 d40000 u40000 d2 u2 d4 u4 d8 u8 d10 u10 d1 u1",
                r.log.toString());
        // two presses in one frame reach the screen in two frames
        r.log.setLength(0);
        // Calling keyPressed twice without waiting delivers the presses in different frames, as
        // pressFrames shows.
        d.keyPressed(Canvas.KEY_NUM2);
        d.keyPressed(Canvas.KEY_NUM3);
        Host.sleep(300);
        assertEquals(" d80 d100", r.log.toString());
        assertTrue(r.pressFrames[1] > r.pressFrames[0]);
        // 2, 8, 4, 6, 5 act as directions and fire; other bits pass through
        int[] bits = { 0x80, 0x2000, 0x200, 0x800, 0x400, 2, 0x40, 0x10000, 0x20000, 0x40000 };
        int[] actions = { 2, 4, 8, 0x10, 1, 2, 0x40, 0x10000, 0x20000, 0x40000 };
        for (int i = 0; i < bits.length; i++) {
            assertEquals(actions[i], d.getGameAction(bits[i]));
        }
    }

    public static void lifecycle() {
        Display d = Display.getInstance();
        Recorder a = show(new Recorder(3));
        // A screen with 3 load steps gets enter, count, each step, loaded, then frames.
        assertEquals(" enter count step0 step1 step2 loaded update", a.log.toString());
        Recorder b = show(new Recorder(0));
        // Making b current calls leave on a.
        assertEquals(" enter count step0 step1 step2 loaded update leave", a.log.toString());
        // Repeated pause and resume calls reach the screen once each, and frames run again after
        // resume.
        d.pause();
        d.pause();
        d.resume();
        d.resume();
        assertEquals(" enter count loaded update pause resume", b.log.toString());
        int frames = b.frames;
        Host.sleep(300);
        assertTrue(b.frames > frames);
    }

    public static void logoPause() {
        Display d = Display.getInstance();
        final Recorder next = new Recorder(0);
        LoadingScreen logo = (LoadingScreen) show(new LoadingScreen(new String[] { "/logo/logo.png" }, next));
        d.pause();
        CountdownTimer timer = (CountdownTimer) Host.get(logo, "timer");
        // The logo's countdown stands still while paused and runs again after resume; the logo
        // then moves on to next.
        long left = timer.getRemaining();
        Host.sleep(300);
        assertEquals(left, timer.getRemaining());
        d.resume();
        Host.sleep(300);
        assertTrue(timer.getRemaining() < left);
        StartChainTest.waitFor(Recorder.class, 3000);
    }

    public static void readSaves() throws Exception {
        // the game's own save into slot 1, read back as at start; slot 2 has none
        MapTest.newGame();
        // The save lands in slot index 0; initialize reads the saves back and leaves index 1
        // empty.
        MenuTest.save(MapTest.game);
        long time = GameConstants.saveSlots[0].getSaveTime();
        // Clearing the slot first means the values checked afterwards can only come from reading
        // the stored save.
        GameConstants.saveSlots[0] = null;
        GameData.initialize();
        assertNull(GameConstants.saveSlots[1]);
        assertEquals(time, GameConstants.saveSlots[0].getSaveTime());
        assertEquals("home.map", GameConstants.saveSlots[0].mapFile);
    }

    /** Shows s and waits until it runs (its load steps done). */
    static BaseScreen show(final BaseScreen s) {
        final Display d = Display.getInstance();
        d.setScreen(s);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                // The screen must be current, with its load steps done and ready; the 200 ms sleep
                // after this lets the game loop run frames.
                return Host.get(d, "screen") == s && ((Integer) Host.get(d, "step")).intValue() >= ((Integer) Host.get(d, "steps")).intValue() && Boolean.TRUE.equals(Host.get(d, "ready"));
            }
        }, 3000);
        Host.sleep(200);
        return s;
    }

    static Recorder show(Recorder r) {
        return (Recorder) show((BaseScreen) r);
    }

    /** Logs the hooks the engine calls. */
    static class Recorder extends BaseScreen {
        StringBuffer log = new StringBuffer();
        int steps, frames;
        int[] pressFrames = new int[2];

        Recorder(int steps) {
            this.steps = steps;
        }

        void add(String s) {
            log.append(' ').append(s);
        }

        public void onEnter() {
            add("enter");
        }

        public int getLoadStepCount() {
            add("count");
            return steps;
        }

        public boolean loadStep(int i) {
            add("step" + i);
            return true;
        }

        public void onLoaded() {
            add("loaded");
        }

        public void update() {
            // Only the first frame is logged, so the log stays fixed while frames keeps counting.
            if (frames++ == 0) {
                add("update");
            }
        }

        public void onKeyPressed(int bits) {
            // Keeps the frame numbers of the last two presses.
            pressFrames[0] = pressFrames[1];
            pressFrames[1] = frames;
            add("d" + Integer.toHexString(bits));
        }

        public void keyReleased(int bits) {
            add("u" + Integer.toHexString(bits));
        }

        public void onLeave() {
            add("leave");
        }

        public void onPause() {
            add("pause");
        }

        public void onResume() {
            add("resume");
        }
    }
}
