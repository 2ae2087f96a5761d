/*
 * Checks resource loading and drawing in two ways: scenarios that need the running game go through
 * Host.run, while the other @Test methods call the loaders and classes without the host's keys.
 * They cover the loading screen shown while a map loads, the .ant animation sets read by
 * ResourceLoader, the image pack's list, gzip data read through ReadBuffer, PropertyMap equality,
 * frame timing, and the AnimationRenderer's fade and shade.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;
import cn.com.cyrotor.cls.system.MainScreen;
import cn.com.cyrotor.cls.system.ResourceEntry;
import cn.com.cyrotor.cls.system.SoundMenu;

/**
 * The map's loading screen; animation sets (.ant), image packs, gzip data, key files, frame timing
 * and the renderer's fade and shade.
 */
public class ResourceTest {

    @Test
    public void newGameShowsLoadingScreen() throws Throwable {
        Host.run(ResourceTest.class, "newGame");
    }

    /** Main menu, new game: while the map loads, its tip and animation show and the steps rise. */
    public static void newGame() {
        // Walks the start chain: back on the sound menu, fire on the intro, and fire on the main
        // menu starts a new game.
        StartChainTest.waitFor(SoundMenu.class, 10000);
        Host.press(-7);
        StartChainTest.waitFor(IntroScreen.class, 3000);
        Host.press(-5);
        StartChainTest.waitFor(MainScreen.class, 3000);
        Host.press(-5);
        final Display display = Display.getInstance();
        final Vector steps = new Vector();
        // Each poll paints the Display into a 240x320 image while the map is still loading (step
        // below steps) and records the step when both the tip band and the lower-left corner have
        // a non-black pixel; two different steps show the progress is drawn as it rises.
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                int step = ((Integer) Host.get(display, "step")).intValue();
                if (Host.get(display, "screen") instanceof RolePlayingCanvas
                        && step < ((Integer) Host.get(display, "steps")).intValue()) {
                    Image canvas = Image.createImage(240, 320);
                    display.paint(canvas.getGraphics());
                    // the tip at the top, the animation at the bottom left
                    if (lit(canvas, 0, 30, 240, 40) && lit(canvas, 0, 260, 150, 60)
                            && steps.indexOf(new Integer(step)) < 0) {
                        steps.addElement(new Integer(step));
                    }
                }
                return steps.size() >= 2;
            }
        }, 10000);
    }

    /**
     * True as soon as any pixel in the rectangle has non-zero RGB; the alpha byte is masked off.
     */
    private static boolean lit(Image canvas, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        canvas.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadingAnimationPlaysAndDraws() throws Throwable {
        Host.run(ResourceTest.class, "loadingAnimation");
    }

    /** The shipped loading set and pack: loading_2 draws image 2 and moves on after its 200 ms. */
    public static void loadingAnimation() throws Exception {
        // Only slot 2 of the image array is filled, so drawing the expected pixels shows the
        // animation draws from image 2 alone.
        ResourceLoader set = ResourceLoader.load(GameConstants.animationDir + "game_loading.ant");
        Animation anim = Animation.copyOf(set.getAnimation("loading_2"));
        assertTrue(anim.usesImage(2));
        assertFalse(anim.usesImage(0));
        ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir, "game_loading.bin", 2);
        assertEquals("loading_2.png", entry.name);
        Image[] images = new Image[4];
        images[2] = Image.createImage(entry.data, 0, entry.data.length);
        anim.play();
        // Before its 200 ms the first frame gives 0x4080e0 at (36,30); after 250 ms advance moves
        // on, and the next frame gives 0xffffff there and 0x4080e0 at (66,20).
        assertEquals(0x4080e0, pixelAfterDraw(anim, images, 36, 30));
        Host.sleep(250);
        anim.advance();
        assertEquals(0xffffff, pixelAfterDraw(anim, images, 36, 30));
        assertEquals(0x4080e0, pixelAfterDraw(anim, images, 66, 20));
    }

    /**
     * Draws the animation at the origin into a fresh 240x60 image and returns the RGB of one
     * point.
     */
    private static int pixelAfterDraw(Animation anim, Image[] images, int x, int y) {
        Image canvas = Image.createImage(240, 60);
        anim.draw(canvas.getGraphics(), images, 0, 0, 0, 0, 240, 60, null);
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void fadeCallsBackAndStaysCoveredShadeHalves() throws Throwable {
        Host.run(ResourceTest.class, "fade");
    }

    public static void fade() {
        // A one-element array, so the anonymous listener can count completions.
        final int[] completed = new int[1];
        AnimationRenderer screen = new AnimationRenderer();
        screen.fade(true, 4, new AnimListener() {
            public void onFrame(Animation anim) {
            }

            public void onComplete(Animation anim) {
                completed[0]++;
            }
        });
        // The first update starts the fade; 600 ms later two updates finish it, and onComplete is
        // called exactly once.
        screen.update();
        assertFalse(screen.isIdle());
        assertEquals(0, completed[0]);
        Host.sleep(600);
        screen.update();
        screen.update();
        assertTrue(screen.isIdle());
        assertEquals(1, completed[0]);
        Image canvas = Image.createImage(240, 320);
        // A covering fade stays drawn after it completes: a corner pixel painted afterwards is 0.
        screen.paint(canvas.getGraphics());
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, 230, 300, 1, 1);
        assertEquals(0, rgb[0] & 0xffffff);
        // the shade under asides and menus halves the colour below it
        Graphics g = canvas.getGraphics();
        g.setColor(0xc8a064);
        g.fillRect(0, 0, 10, 10);
        AnimationRenderer.drawShade(g, 0, 0, 10, 10);
        canvas.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        // Each channel is halved: 0xc8 to 0x64, 0xa0 to 0x50 and 0x64 to 0x32.
        assertEquals(0x645032, rgb[0] & 0xffffff);
    }

    @Test
    public void readerBuildsModulesCompositesFramesAndBoxes() {
        // rules.ant holds two animations; getAnimation looks one up by name and gives null for an
        // unknown name.
        ResourceLoader set = ResourceLoader.load("/ant/rules.ant");
        assertEquals(2, set.animations.length);
        Animation walk = set.animations[0];
        assertEquals("行走", walk.name);
        assertSame(walk, set.getAnimation("行走"));
        assertNull(set.getAnimation("run"));
        // part 2 is module 1 (8x4) turned 90 degrees at (10,-4): the box spans x 0..14, y -4..20
        Composite c = walk.frames[0].getFrame();
        assertEquals(-4, c.minY);
        assertEquals(14, c.width);
        assertEquals(24, c.height);
        // The first frame's offset is (3,4) and its duration 60 ms; only the second frame carries
        // a payload.
        assertEquals(3, walk.frames[0].offsetX);
        assertEquals(4, walk.frames[0].offsetY);
        assertEquals(60L, walk.frames[0].duration);
        assertNull(walk.frames[0].payload);
        assertEquals("hit", walk.frames[1].payload);
        // Items compare by value, so effect and trigger boxes are checked with equals.
        assertEquals(new Item(1, 2, 3, 4, "hurt"), walk.frames[0].getEffect(0));
        assertEquals(new Item(5, 6, 7, 8, null), walk.frames[0].getTrigger(0));
        assertEquals(0, walk.frames[1].effectCount());
        assertTrue(set.usesImage(1));
        assertFalse(set.usesImage(2));
        assertFalse(set.animations[1].usesImage(0));
        // copyOf gives new Animation objects that are equal to, not the same as, the originals.
        ResourceLoader copy = ResourceLoader.copyOf(set);
        assertTrue(copy.getAnimation("once") != set.getAnimation("once"));
        assertEquals(set.getAnimation("once"), copy.getAnimation("once"));
    }

    @Test
    public void readerRejectsMissingFileAndBadLine() {
        try {
            ResourceLoader.load("/ant/none.ant");
            fail();
        } catch (IllegalArgumentException e) {
            // A missing file's message names its path; a bad line's message has the form
            // "path:line: text".
            assertTrue(e.getMessage().indexOf("/ant/none.ant") >= 0);
        }
        try {
            ResourceLoader.load("/ant/bad.ant");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("/ant/bad.ant:2: c 0,0,0", e.getMessage());
        }
    }

    @Test
    public void packIndexCountsListLines() throws IOException {
        String list = GameConstants.imageDir + "game_loading/game_loading.str";
        // The list has 4 lines, so pack entries are 0..3 and index 4 is rejected.
        assertEquals(4, FileUtil.countLines(list));
        try {
            GameConstants.loadEntry(GameConstants.imageDir, "game_loading.bin", 4);
            fail();
        } catch (IllegalArgumentException e) {
            // past the last line
        }
        try {
            FileUtil.readLine("/res/none/none.str", 0);
            fail();
        } catch (IOException e) {
            // missing list
        }
    }

    @Test
    public void gzipDataReadsWholeAndCorruptionIsReported() throws IOException {
        // A fixed byte pattern, so the round trip can be compared exactly.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 % 251);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(data);
        gzip.close();
        byte[] bytes = zipped.toByteArray();
        // asking available() before each read loses no decoded byte
        ReadBuffer in = new ReadBuffer(new ByteArrayInputStream(bytes));
        int n = 0;
        for (in.available(); in.read() >= 0; in.available()) {
            n++;
        }
        assertEquals(data.length, n);
        // a stream that hands over one byte a read, as pipes may
        assertArrayEquals(data, readAll(new ReadBuffer(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        })));
        // A gzip file ends with its CRC-32 and length, 8 bytes; flipping one bit of the CRC must
        // make reading fail with IOException.
        bytes[bytes.length - 8] ^= 1;
        try {
            readAll(new ReadBuffer(new ByteArrayInputStream(bytes)));
            fail("a wrong checksum passes");
        } catch (IOException e) {
            // reported
        }
    }

    /**
     * Reads until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void keyFilesEqualByContent() {
        // the same keys in another table order
        assertEquals(new PropertyMap(new String[] { "a=1", "b=2" }),
                new PropertyMap(new String[] { "b=2", "a=1", "#", "#", "#", "#", "#" }));
        // One differing value makes the two maps unequal.
        assertFalse(new PropertyMap(new String[] { "a=1", "b=2" }).equals(new PropertyMap(new String[] { "a=1", "b=3" })));
    }

    @Test
    public void framesAdvanceAfterTheirTimeAndRepeatsEnd() {
        // once has two frames and plays through a single time.
        Animation anim = Animation.copyOf(ResourceLoader.load("/ant/rules.ant").getAnimation("once"));
        final int[] completed = new int[1];
        anim.setListener(new AnimListener() {
            public void onFrame(Animation a) {
            }

            public void onComplete(Animation a) {
                completed[0]++;
            }
        });
        anim.play();
        // An advance right after play stays on the first frame; after 90 ms it moves to the
        // second.
        anim.advance();
        assertSame(anim.frames[0], anim.currentFrame());
        Host.sleep(90);
        anim.advance();
        assertSame(anim.frames[1], anim.currentFrame());
        // Two more 90 ms steps end the run: it stays on the last frame and onComplete has fired
        // exactly once.
        Host.sleep(90);
        anim.advance();
        Host.sleep(90);
        anim.advance();
        assertSame(anim.frames[1], anim.currentFrame());
        assertEquals(1, completed[0]);
    }
}
