/*
 * Shared helpers: randomInt draws from one static Random that every caller shares, the string
 * helpers collect results in a Vector before copying them to an array, and the image helpers
 * rebuild pixels or PNG bytes before handing them to Image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 工具方法：随机数、字符串切分与换行、区域判断、图片（灰度、调色板）与数据流。
 */
public final class Util {

    private static final Random random = new Random();

    /**
     * A random int from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Masking the sign bit keeps the draw non-negative before the modulo; randomInt(3, 5) with
        // a draw of 10 gives 3 + 10 % 3 = 4.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * True with probability n/d.
     */
    public static boolean rollChance(int n, int d) {
        // rollChance(30, 100) is true for 30 of the 100 values 0..99; with d of 1 or less the draw
        // is always 0, so the result is just n > 0.
        return randomInt(0, d - 1) < n;
    }

    /**
     * Breaks s into lines no wider than width pixels, at any character; '\n' also ends a line.
     */
    public static String[] wrapText(String s, int width, Font font) {
        Vector lines = new Vector();
        if (s != null) {
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // '\n' always ends the current line, so two in a row give an empty line; nothing
                // is added after a final '\n'.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    continue;
                }
                // The break comes before the character that would overflow; the length check means
                // a single character wider than width still gets a line of its own.
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits s at each delim; empty fields are kept. Null gives null, "" gives no fields.
     */
    public static String[] split(String s, String delim) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        // "a,,b" gives a, an empty field and b, and "a," gives a and an empty last field.
        if (s.length() > 0) {
            int start = 0, at;
            while ((at = s.indexOf(delim, start)) >= 0) {
                parts.addElement(s.substring(start, at));
                start = at + delim.length();
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Replaces every occurrence of find in s with repl.
     */
    public static String replace(String s, String find, String repl) {
        StringBuffer sb = new StringBuffer();
        int start = 0, at;
        while ((at = s.indexOf(find, start)) >= 0) {
            sb.append(s.substring(start, at)).append(repl);
            start = at + find.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /**
     * Both axis distances are within range.
     */
    public static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        // A square test, not a circle: (0,0) and (3,3) are near at range 3.
        return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
    }

    /**
     * The point (px,py) lies inside the rectangle.
     */
    public static boolean overlaps(int px, int py, int rx, int ry, int rw, int rh) {
        // Half-open: the left and top edges are inside, the right and bottom edges are not.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    public static boolean rangesOverlap(int a, int aLen, int b, int bLen) {
        // Ranges that only touch do not overlap: 0 with length 5 and 5 with length 3 give false.
        return a < b + bLen && b < a + aLen;
    }

    /**
     * Integer square root, rounded down.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(n);
        // The two loops correct any rounding in the floating root: 24 gives 4, and 25 gives
        // exactly 5.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    public static DataInputStream createDataStream(byte[] data, int off, int len) {
        return new DataInputStream(new ByteArrayInputStream(data, off, len));
    }

    /**
     * A gray copy of the PNG, alpha kept.
     */
    public static Image createGrayImage(byte[] png, int off, int len) {
        Image image = Image.createImage(png, off, len);
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            // Weighted sum of red, green and blue at 30, 59 and 11 per hundred; opaque pure red
            // becomes gray 76, that is 0xFF4C4C4C.
            int g = (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
            rgb[i] = (c & 0xff000000) | (g << 16) | (g << 8) | g;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * The indexed PNG with its PLTE payload replaced by the palette bytes (RGB triplets) and the
     * chunk CRC recomputed.
     */
    public static Image createPalettedImage(byte[] png, int off, int len, byte[] plt, int pOff, int pLen) {
        // chunks start after the 8-byte signature: length, type, data, crc
        int at = off + 8;
        // Each pass reads one chunk header; the loop stops once fewer than 8 bytes remain.
        while (at + 8 <= off + len) {
            int size = ((png[at] & 0xff) << 24) | ((png[at + 1] & 0xff) << 16) | ((png[at + 2] & 0xff) << 8)
                    | (png[at + 3] & 0xff);
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                // tail is the first byte after the old PLTE's CRC; the new file differs in length
                // from the old only by the change in palette size.
                int tail = at + 12 + size;
                byte[] out = new byte[len - size + pLen];
                System.arraycopy(png, off, out, 0, at - off);
                int p = at - off;
                out[p] = (byte) (pLen >> 24);
                out[p + 1] = (byte) (pLen >> 16);
                out[p + 2] = (byte) (pLen >> 8);
                out[p + 3] = (byte) pLen;
                System.arraycopy(png, at + 4, out, p + 4, 4);
                System.arraycopy(plt, pOff, out, p + 8, pLen);
                // The CRC covers the 4 type bytes and the new palette, pLen + 4 bytes starting at
                // the type field.
                int crc = Crc32.update(out, 0, p + 4, pLen + 4);
                p += 8 + pLen;
                out[p] = (byte) (crc >> 24);
                out[p + 1] = (byte) (crc >> 16);
                out[p + 2] = (byte) (crc >> 8);
                out[p + 3] = (byte) crc;
                System.arraycopy(png, tail, out, p + 4, off + len - tail);
                return Image.createImage(out, 0, out.length);
            }
            at += 12 + size;
        }
        // With no PLTE chunk, the PNG is decoded unchanged.
        return Image.createImage(png, off, len);
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads in 1024-byte pieces until read returns -1.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
