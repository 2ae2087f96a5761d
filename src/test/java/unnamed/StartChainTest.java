package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.com.cyrotor.cls.system.MainScreen;
import cn.com.cyrotor.cls.system.SoundMenu;
import cn.com.cyrotor.cls.system.Startup;

/**
 * The start as a player sees it: logo, sound menu (left key = music on), intro, main menu, and
 * exit from the main menu ends the MIDlet.
 */
public class StartChainTest {

    @Test
    public void logoSoundIntroMenuExit() throws Throwable {
        Host.run(StartChainTest.class, "chain");
        // notifyDestroyed hands the host over to its launcher
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                // Names are compared, so a Startup class from any class loader still counts as
                // Startup.
                return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(Startup.class.getName());
            }
        }, 5000);
    }

    public static void chain() throws Exception {
        waitFor(LoadingScreen.class, 5000);
        waitFor(SoundMenu.class, 10000);
        assertFalse(musicEnabled());
        Host.press(-6);
        waitFor(IntroScreen.class, 3000);
        assertTrue(musicEnabled());
        assertEquals("/mid/title.mid", MusicPlayer.getSource());
        Host.press(-5);
        waitFor(MainScreen.class, 3000);
        // Two presses of -2 reach the third entry, which is expected to be exit.
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
    }

    static boolean musicEnabled() throws Exception {
        java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("enabled");
        f.setAccessible(true);
        // The argument is null because the field is static.
        return f.getBoolean(null);
    }

    /** Waits until a screen of type c is current and entered. */
    static void waitFor(final Class c, long ms) {
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                Display d = Display.getInstance();
                // Checking ready as well keeps keys from reaching a screen that has not been
                // entered. d is null before the display exists.
                return d != null && c.isInstance(Host.get(d, "screen")) && Boolean.TRUE.equals(Host.get(d, "ready"));
            }
        }, ms);
    }
}
