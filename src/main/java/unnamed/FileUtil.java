/*
 * Reads UTF-8 text resources into lines, and shows a dialog box. The static side loads the whole
 * resource, splits it on '\n' and strips a trailing '\r'. An instance wraps its text with
 * TextPager into the box, less a 4-pixel margin on each side. It shows one page at a time:
 * nextPage steps forward and hides the box after the last page. paint draws the portrait
 * animations standing on the box's top edge, then the black box with a white frame and the page's
 * lines.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文本资源（UTF-8，按行读取）与对话框：底部分页显示文字，左侧（玩家说话）或右侧绘制两个头像动画。
 */
public final class FileUtil {

    /**
     * The lines of a text resource (absolute path); '\r' is dropped and a trailing empty line is
     * not counted. A missing file gives an IllegalArgumentException naming the path.
     */
    public static String[] readLines(String path) {
        try {
            return read(path);
        } catch (IOException e) {
            // The checked IOException becomes an unchecked IllegalArgumentException, so callers
            // need no try.
            throw new IllegalArgumentException(path);
        }
    }

    /**
     * Line index (from 0) of the file; a bad index gives an IllegalArgumentException.
     */
    public static String readLine(String path, int index) throws IOException {
        // Reads and splits the whole file on each call.
        String[] lines = read(path);
        if (index < 0 || index >= lines.length) {
            throw new IllegalArgumentException(path + ":" + index);
        }
        return lines[index];
    }

    public static int countLines(String path) {
        return readLines(path).length;
    }

    private static String[] read(String path) throws IOException {
        // A missing resource gives null, which is turned into an IOException naming the path.
        InputStream in = FileUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        String text;
        try {
            // The finally closes the stream even when reading or decoding fails.
            text = new String(Util.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
        Vector lines = new Vector();
        int start = 0;
        // A final '\n' ends the loop without an empty line, because start then equals the length.
        // For example, "a\r\nb\n" gives "a" and "b", and an empty file gives no lines. An empty
        // line in the middle, as in "a\n\nb", is kept.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---------------------------- 对话框 ----------------------------

    private int width, height;
    private Font font;
    private int style;
    private String text;
    private TextPager pager;
    private int page;
    private Animation[] portraits;
    private boolean playerSpeaking;
    private boolean visible;

    public FileUtil(int width, int height, Font font, int style) {
        this.font = font;
        this.style = style;
        // font and style are set first because setSize rewraps the text through setText. At
        // construction the text is null, so there is no pager.
        setSize(width, height);
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setText(text);
    }

    /**
     * The text is wrapped to the box and shown from its first page; null clears it.
     */
    public final void setText(String text) {
        this.text = text;
        // The wrap area is 8 smaller each way, which matches the 4-pixel inset the lines are drawn
        // at in paint.
        pager = text == null ? null : new TextPager(text, width - 8, height - 8, style, font);
        page = 1;
    }

    public final void setPortraits(Animation[] portraits) {
        this.portraits = portraits;
        for (int i = 0; portraits != null && i < portraits.length; i++) {
            // Starts every portrait's clip, because paint only advances them.
            portraits[i].play();
        }
    }

    public final void setPlayerSpeaking(boolean playerSpeaking) {
        this.playerSpeaking = playerSpeaking;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Turns to the next page; after the last page the box hides.
     */
    public final void nextPage() {
        // Past the last page, or with no text, the box hides and page goes back to 1, so the next
        // showing starts at the top. With 3 pages, the calls go 1 to 2, 2 to 3, then hide.
        if (pager == null || page >= pager.getPageCount()) {
            visible = false;
            page = 1;
        } else {
            page++;
        }
    }

    /**
     * Paints the box with its anchor point at (x, y); the portraits stand on its top edge, at the
     * left when the player speaks, else at the right.
     */
    public final void paint(Graphics g, int x, int y, int anchor, Image[] portraitImages) {
        if (!visible) {
            return;
        }
        // Turns the anchor into the top-left corner. For example, HCENTER at x 120 with a width of
        // 200 gives a left edge of 20.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - height : (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
        Display display = Display.getInstance();
        // Clears any smaller clip a caller left behind, so the portraits above the box are not cut
        // off.
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                ActionSet frame = portraits[i].currentFrame();
                if (frame != null) {
                    Composite c = frame.getFrame();
                    // Subtracting minX and offsetX puts the frame's left edge at the box's left
                    // edge. In the other case, the frame's right edge goes to left + width.
                    int px = playerSpeaking ? left - c.minX - frame.offsetX : left + width - c.minX - c.width - frame.offsetX;
                    // The clip advances on each paint, so it moves at the paint rate.
                    portraits[i].advance();
                    // This y puts the bottom of the frame on the box's top edge.
                    portraits[i].draw(g, portraitImages, px, top - c.minY - c.height - frame.offsetY, 0, 0,
                            display.screenWidth, display.screenHeight, null);
                }
            }
        }
        g.setColor(0);
        g.fillRect(left, top, width, height);
        g.setColor(0xffffff);
        // drawRect covers width + 1 pixels, so width - 1 keeps the frame inside the filled area.
        g.drawRect(left, top, width - 1, height - 1);
        if (pager != null) {
            g.setFont(font);
            String[] lines = pager.getPage(page);
            for (int i = 0; i < lines.length; i++) {
                // Each line is font height + 10 pixels below the one before.
                g.drawString(lines[i], left + 4, top + 4 + i * (font.getHeight() + 10), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
