package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test harness: starts the game in MicroEmulator's headless host (240x320, RMS in memory) once
 * per JVM, and runs a test's scenario inside the MIDlet's class loader, where the game's classes
 * live, so the scenario uses them directly.
 */
public final class Host {

    /**
     * A condition polled by waitUntil; ok() runs on the test's thread, once every 20 ms.
     */
    public interface Check {
        boolean ok();
    }

    /**
     * Set once, under start's lock, and then shared by every test in the JVM.
     */
    private static MIDlet midlet;

    /** Runs public static void scenario() of test, loaded inside the MIDlet's class loader. */
    public static void run(Class test, String scenario) throws Throwable {
        // The test class is loaded again through the MIDlet's loader. That copy's game types and
        // static fields are the running game's, not the ones JUnit loaded.
        ClassLoader loader = start().getClass().getClassLoader();
        try {
            // The scenario must be public, static and take no arguments; invoke with a null target
            // fails on an instance method.
            loader.loadClass(test.getName()).getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so the test reports the scenario's own AssertionError, not the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    /**
     * Synchronized so that tests started together boot only one host.
     */
    private static synchronized MIDlet start() {
        if (midlet == null) {
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] { "--resizableDevice", "240", "320",
                            "cn.com.cyrotor.cls.system.Startup" });
                }
            };
            // A daemon thread does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
            // Startup's constructor ends by showing the game's canvas.
            waitUntil(new Check() {
                public boolean ok() {
                    return bridge("getCurrentMIDlet", null) != null && display("getCurrent") != null;
                }
            }, 30000);
            midlet = (MIDlet) bridge("getCurrentMIDlet", null);
        }
        return midlet;
    }

    /**
     * Calls a static MIDletBridge method of the host itself: the MIDlet's class loader holds a
     * second, empty copy of the emulator's classes, so the host's are reached through the system
     * class loader.
     */
    private static Object bridge(String method, Object midlet) {
        try {
            Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
            // A null midlet selects the no-argument method, so a one-argument method can never be
            // called with null.
            return midlet == null ? bridge.getMethod(method).invoke(null)
                    : bridge.getMethod(method, new Class[] { MIDlet.class }).invoke(null, new Object[] { midlet });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the host's DisplayAccess: a key event with its code, or getCurrent. */
    private static Object display(String method, int... keyCode) {
        try {
            Object access = bridge("getMIDletAccess", bridge("getCurrentMIDlet", null));
            ClassLoader host = ClassLoader.getSystemClassLoader();
            // Null until the MIDlet has a display, so start's check can poll before boot finishes
            // without failing.
            Object display = access == null ? null
                    : host.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
            if (display == null) {
                return null;
            }
            Class type = host.loadClass("org.microemu.DisplayAccess");
            // Only the first key code is used; it is boxed for the reflective int parameter.
            return keyCode.length == 0 ? type.getMethod(method).invoke(display)
                    : type.getMethod(method, new Class[] { int.class }).invoke(display, new Object[] { new Integer(keyCode[0]) });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a device key through the host's display, as a player does. */
    public static void press(int keyCode) {
        hold(keyCode, 150);
    }

    /** Holds a device key down for ms milliseconds. */
    public static void hold(int keyCode, long ms) {
        display("keyPressed", keyCode);
        sleep(ms);
        display("keyReleased", keyCode);
        // The pause after release lets the game handle it before the next key or check.
        sleep(150);
    }

    /** Polls c until it holds, failing the test after ms milliseconds. */
    public static void waitUntil(Check c, long ms) {
        // The deadline is tested only after a failed poll, so c always runs at least once and a
        // wait may overrun ms by one poll.
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of target (any access, any superclass) by name. */
    public static Object get(Object target, String name) {
        try {
            // The search starts at the runtime class, so a field shadowed in a subclass is the one
            // read; primitive values come back boxed.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a field of target (any access, any superclass) by name. */
    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) {
        // Walks up to Object; the nearest declaring class wins.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }
}
