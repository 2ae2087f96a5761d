/*
 * Draws screen overlays and keeps their timing: a black fade cover, a timed aside caption,
 * outlined text, message panels, face animations and a half-dark shade. fade and showAside start
 * their countdowns, and update must be called each tick so that a finished fade clears its flag
 * and calls its listener once. paint and paintInfo only draw; they read the timers and change no
 * state. isIdle reports when neither a fade nor an aside is still running. Face images are loaded
 * the first time getFace is called, and drawAnimation draws with them.
 */
package cn.com.cyrotor.cls.system;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimListener;
import unnamed.Animation;
import unnamed.CountdownTimer;
import unnamed.Display;
import unnamed.FileUtil;
import unnamed.ResourceLoader;
import unnamed.Util;

/**
 * 画面效果与文字：淡入淡出、旁白、描边文字、提示框、面板、表情动画（/ant/face.ant 与 face.bin 图片包）与暗色遮罩。
 */
public final class AnimationRenderer {

    /**
     * Length of every fade in milliseconds; paint scales the cover to the elapsed part of it.
     */
    private static final long FADE_TIME = 500L;

    private int centerX, centerY;

    // 淡入淡出：方向 1 上、2 下、4 左、8 右，其他值从中心展开
    private CountdownTimer fadeTimer = new CountdownTimer(FADE_TIME);
    /**
     * covered keeps the screen black after a finished fade-out, so paint still fills the whole
     * cover when fading is false.
     */
    private boolean fading, fadingOut, covered;
    private int fadeDirection;
    private AnimListener fadeListener;

    // 旁白
    private CountdownTimer asideTimer = new CountdownTimer(0L);
    private String asideText;
    private int asideWidth;

    // 表情
    private ResourceLoader faces;
    private Image[] faceImages;

    /**
     * Starts with the display's centre as the point that centred fades and messages grow from.
     */
    public AnimationRenderer() {
        Display display = Display.getInstance();
        setCenter(display.centerX, display.centerY);
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * A black cover slides in (out) or away from the side dir; when it is done the listener's
     * onComplete gets null. After a fade-out the screen stays black until the next fade or reset.
     */
    public final void fade(boolean out, int dir, AnimListener listener) {
        fading = true;
        fadingOut = out;
        fadeDirection = dir;
        fadeListener = listener;
        // Reset comes before run, so a fade started while another is running starts again from
        // zero.
        fadeTimer.reset();
        fadeTimer.run();
    }

    public final void reset() {
        fading = false;
        covered = false;
        fadeListener = null;
        asideText = null;
    }

    public final boolean isIdle() {
        // An aside whose timer has reached zero counts as done even though its text is still set.
        return !fading && (asideText == null || asideTimer.getRemaining() == 0L);
    }

    public final void showAside(int width, String text, long ms) {
        asideWidth = width;
        asideText = text;
        asideTimer.setDuration(ms);
        asideTimer.reset();
        asideTimer.run();
    }

    public final void update() {
        if (fading && fadeTimer.getRemaining() == 0L) {
            fading = false;
            covered = fadingOut;
            // The listener field is cleared before onComplete runs, so a listener that starts a
            // new fade keeps its new listener and is not called twice.
            AnimListener listener = fadeListener;
            fadeListener = null;
            if (listener != null) {
                listener.onComplete(null);
            }
        }
    }

    /**
     * Paints the fade cover.
     */
    public final void paint(Graphics g) {
        if (!fading && !covered) {
            return;
        }
        Display display = Display.getInstance();
        int w = display.screenWidth, h = display.screenHeight;
        // Elapsed milliseconds: with 200 left, part is 300 while fading out, and it becomes 500 -
        // 300 = 200 while fading in, so the cover shrinks.
        int part = (int) (FADE_TIME - fadeTimer.getRemaining());
        if (!fading) {
            part = (int) FADE_TIME;
        } else if (!fadingOut) {
            part = (int) FADE_TIME - part;
        }
        // The cover size is scaled to the screen: with w = 240 and part = 200, cw = 240 * 200 /
        // 500 = 96.
        int cw = w * part / (int) FADE_TIME, ch = h * part / (int) FADE_TIME;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        switch (fadeDirection) {
            case 1:
                g.fillRect(0, 0, w, ch);
                break;
            case 2:
                g.fillRect(0, h - ch, w, ch);
                break;
            case 4:
                g.fillRect(0, 0, cw, h);
                break;
            case 8:
                g.fillRect(w - cw, 0, cw, h);
                break;
            default:
                // Any direction other than 1, 2, 4 or 8 grows a rectangle around centerX/centerY.
                g.fillRect(centerX - (cw >> 1), centerY - (ch >> 1), cw, ch);
                break;
        }
    }

    /**
     * Paints the running aside, wrapped to its width, with (x, y) as the anchor of the block.
     */
    public final void paintInfo(Graphics g, int x, int y, Font font, int anchor) {
        if (asideText == null || asideTimer.getRemaining() == 0L) {
            return;
        }
        // Leaves 20 pixels of the aside width as margin for wrapping.
        String[] lines = Util.wrapText(asideText, asideWidth - 20, font);
        int lineH = font.getHeight() + 4;
        // The whole block is placed by the anchor, and each line is then drawn top-aligned from
        // that top.
        int top = top(y, lines.length * lineH, anchor);
        Display display = Display.getInstance();
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        // The shade spans the full screen width and extends 4 pixels above and below the lines.
        drawShade(g, 0, top - 4, display.screenWidth, lines.length * lineH + 8);
        for (int i = 0; i < lines.length; i++) {
            // Vertical anchor bits are masked off because top already applied them; only the
            // horizontal alignment is kept.
            drawText(g, lines[i], x, top + i * lineH, font, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
        }
    }

    /**
     * White text outlined in black; a vertical-centre or bottom anchor is taken from the font
     * height.
     */
    public final void drawText(Graphics g, String s, int x, int y, Font font, int anchor) {
        Display display = Display.getInstance();
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        // The y is turned into a top edge, so only the horizontal anchor bits go on, together with
        // TOP.
        Display.drawString(g, 0, s, x, top(y, font.getHeight(), anchor),
                (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
    }

    /**
     * With y = 100 and h = 20, VCENTER gives 90, BOTTOM gives 80, and any other anchor gives 100
     * unchanged.
     */
    private static int top(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    /**
     * A message in a panel at the centre.
     */
    public final void drawMessage(Graphics g, String s) {
        Display display = Display.getInstance();
        Font font = Display.defaultFont;
        // The text is wrapped 40 pixels narrower than the screen, which leaves 10 pixels inside
        // the panel's 10-pixel side margins.
        String[] lines = Util.wrapText(s, display.screenWidth - 40, font);
        int lineH = font.getHeight() + 4;
        // Adds 6 pixels of padding above and below the lines; the panel is centred on centerY.
        int h = lines.length * lineH + 12;
        draw(g, 10, centerY - (h >> 1), display.screenWidth - 20, h, false);
        g.setFont(font);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], centerX, centerY - (h >> 1) + 6 + i * lineH, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A copy of the face animation name from /ant/face.ant; its images come from the face.bin
     * pack.
     */
    public final Animation getFace(String name) {
        // The face pack is loaded only on the first call, and faceImages is filled at the same
        // time.
        if (faces == null) {
            faces = ResourceLoader.load(GameConstants.animationDir + "face.ant");
            // The image array has one slot per line of the pack's .str list, since loadEntry uses
            // each line index as an entry index.
            faceImages = new Image[FileUtil.countLines(GameConstants.imageDir + "face/face.str")];
            for (int i = 0; i < faceImages.length; i++) {
                // Only images the face animations use are decoded; the other slots stay null.
                if (faces.usesImage(i)) {
                    try {
                        ResourceEntry entry = GameConstants.loadEntry(GameConstants.imageDir, "face.bin", i);
                        faceImages[i] = Image.createImage(entry.data, 0, entry.data.length);
                    } catch (IOException e) {
                        // A missing or unreadable entry becomes an unchecked exception that names
                        // the pack and the index.
                        throw new IllegalArgumentException("face.bin " + i);
                    }
                }
            }
        }
        return Animation.copyOf(faces.getAnimation(name));
    }

    /**
     * Draws the animation with the face images.
     */
    public final void drawAnimation(Graphics g, Animation animation, int x, int y, int cx, int cy, int cw, int ch) {
        // faceImages is filled only by getFace, so a face must have been fetched before this
        // draws.
        animation.draw(g, faceImages, x, y, cx, cy, cw, ch, null);
    }

    /**
     * A light panel with a border, orange when highlighted.
     */
    public final void draw(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        Display display = Display.getInstance();
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        g.setColor(0xf0e8d0);
        g.fillRect(x, y, w, h);
        g.setColor(highlighted ? 0xff8000 : 0x604020);
        // Two outlines are drawn, the inner one inset by 2 pixels on each side; the -1 and -5 keep
        // both outlines inside w by h.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * Darkens the rectangle by half.
     */
    public static void drawShade(Graphics g, int x, int y, int w, int h) {
        // Zero or negative widths return early, because createRGBImage rejects a width below 1.
        if (w <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // Black with alpha 0x80, so each blended pixel keeps about half its brightness.
            row[i] = 0x80000000;
        }
        // drawImage blends the alpha; the host's drawRGB only overwrites the pixels
        Image line = Image.createRGBImage(row, w, 1, true);
        // The single one-pixel row is drawn h times, once per row; if h is zero or less, nothing
        // is drawn.
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}
