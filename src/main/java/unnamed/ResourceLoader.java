package unnamed;

import java.util.Vector;

import cn.com.cyrotor.cls.system.GameConstants;

/**
 * 动画集（.ant）：按名字查找的一组动画。
 * <p>
 * The .ant file is UTF-8 text, one record per line, fields separated by single spaces; blank
 * lines and lines starting with '#' are skipped:
 * <pre>
 * m image x y w h                  module: a region of image (indexed in file order from 0)
 * c module,dx,dy,transform ...     composite: one or more parts (indexed in file order from 0),
 *                                  transform is the Composite code (0 none, 1 flip H, 2 flip V, ...)
 * a name repeats                   starts animation name (-1 endless, n plays)
 * f composite dx dy ms [payload]   a frame of the current animation; payload e.g. hit/shoot/damage
 * e x y w h [tag]                  an effect box (Item) on the last frame
 * t x y w h [tag]                  a trigger box (Item) on the last frame
 * </pre>
 * A missing file or a bad line makes load throw an IllegalArgumentException that names the file
 * (and the line), after logging it.
 */
public final class ResourceLoader {

    /** In file order; [0] is an actor's default. */
    public Animation[] animations;

    private ResourceLoader(Animation[] animations) {
        this.animations = animations;
    }

    public static ResourceLoader load(String path) {
        String[] lines;
        try {
            lines = FileUtil.readLines(path);
        } catch (RuntimeException e) {
            GameConstants.log(9, "no animation file " + path);
            throw e;
        }
        Vector modules = new Vector(), composites = new Vector(), animations = new Vector();
        Vector frames = null;
        Composite[] shared = null;
        String name = null;
        int repeats = 0;
        ActionSet last = null;
        // One extra pass with a made-up "a" line stores the last animation. The check n <
        // lines.length stops it from starting a new one.
        for (int n = 0; n <= lines.length; n++) {
            String line = n < lines.length ? lines[n] : "a";
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            try {
                String[] f = Util.split(line, " ");
                // A first field longer than one character becomes '?' and is rejected below.
                char kind = f[0].length() == 1 ? f[0].charAt(0) : '?';
                if (kind == 'm') {
                    // The image field is parsed as a number too. Example: "m 2 0 0 16 16" gives
                    // {2, 0, 0, 16, 16}.
                    modules.addElement(ints(f, 1, 5, 6));
                } else if (kind == 'c') {
                    int[][] parts = new int[f.length - 1][];
                    for (int i = 0; i < parts.length; i++) {
                        // Each part must be exactly four comma-separated numbers.
                        parts[i] = ints(Util.split(f[i + 1], ","), 0, 4, 4);
                    }
                    // Each composite gets the modules defined so far, so a module listed after a
                    // 'c' line is not visible to it.
                    int[][] m = new int[modules.size()][];
                    modules.copyInto(m);
                    composites.addElement(new Composite(m, parts));
                } else if (kind == 'a') {
                    if (name != null) {
                        // frames is never null here, because it is set in the same branch as name.
                        ActionSet[] frameArray = new ActionSet[frames.size()];
                        frames.copyInto(frameArray);
                        animations.addElement(new Animation(frameArray, name, null, repeats, (short) 0, shared, null));
                    }
                    if (n < lines.length) {
                        // A real 'a' line must have exactly a name and a repeat count.
                        if (f.length != 3) {
                            throw new IllegalArgumentException();
                        }
                        name = f[1];
                        repeats = Integer.parseInt(f[2]);
                        frames = new Vector();
                        last = null;
                    }
                } else if (kind == 'f') {
                    // The composites are fixed at the first 'f' line. Composites listed later fail
                    // the index check below.
                    if (shared == null) {
                        shared = new Composite[composites.size()];
                        composites.copyInto(shared);
                    }
                    int[] v = ints(f, 1, 4, 6);
                    if (v[0] < 0 || v[0] >= shared.length) {
                        throw new IllegalArgumentException();
                    }
                    // The payload is the optional sixth field.
                    last = new ActionSet((short) v[0], v[1], v[2], v[3], f.length == 6 ? f[5] : null, shared);
                    frames.addElement(last);
                } else if (kind == 'e' || kind == 't') {
                    int[] v = ints(f, 1, 4, 6);
                    Item box = new Item(v[0], v[1], v[2], v[3], f.length == 6 ? f[5] : null);
                    if (kind == 'e') {
                        // last is reset on every 'a'. A box before the animation's first frame
                        // throws here and is reported as a bad line.
                        last.addEffect(box);
                    } else {
                        last.addTrigger(box);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                String where = path + ":" + (n + 1) + ": " + line;
                GameConstants.log(9, "bad animation line " + where);
                throw new IllegalArgumentException(where);
            }
        }
        Animation[] result = new Animation[animations.size()];
        animations.copyInto(result);
        return new ResourceLoader(result);
    }

    /**
     * The count numbers from f[from]; the line has at most max fields.
     */
    private static int[] ints(String[] f, int from, int count, int max) {
        if (f.length < from + count || f.length > max) {
            throw new IllegalArgumentException();
        }
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = Integer.parseInt(f[from + i]);
        }
        return v;
    }

    /**
     * A loader of its own with every animation copied.
     */
    public static ResourceLoader copyOf(ResourceLoader source) {
        Animation[] copies = new Animation[source.animations.length];
        for (int i = 0; i < copies.length; i++) {
            // Each animation is copied, so the new loader shares none of the source's Animation
            // objects.
            copies[i] = Animation.copyOf(source.animations[i]);
        }
        return new ResourceLoader(copies);
    }

    /**
     * The loader's own (shared) animation of that name, or null.
     */
    public Animation getAnimation(String name) {
        for (int i = 0; i < animations.length; i++) {
            // The first match wins for duplicate names. Callers that play it on their own take
            // Animation.copyOf, as Poult does.
            if (animations[i].name.equals(name)) {
                return animations[i];
            }
        }
        return null;
    }

    /**
     * Some animation draws from image index.
     */
    public boolean usesImage(int index) {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i].usesImage(index)) {
                return true;
            }
        }
        return false;
    }
}
