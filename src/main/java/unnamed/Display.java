/*
 * Keeps one engine instance set up by create, with the logical screen size and its centre, a few
 * system fonts, outlined text, and region drawing through a transform-code table. getInstance
 * gives whatever the last create stored, so create must run before any screen paints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏引擎单例：逻辑屏幕尺寸、字体、描边文字和区域绘制。帧循环与屏幕切换见 FrameCanvas。
 */
public class Display extends FrameCanvas {

	/**
	 * Each call to create replaces this, so getInstance always returns the latest canvas.
	 */
	private static Display instance;

	// 逻辑屏幕尺寸与中心
	public int screenWidth, screenHeight, centerX, centerY;

	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font CAPTION_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Composite 的变换码（0-18）对应的 Sprite.TRANS_* 值
	private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 4, 7, 0, 3, 1, 2, 0, 0, 0, 0, 0, 6, 7, 4 };

	private Display(MIDlet midlet, int w, int h, int leftSoft, int rightSoft) {
		super(midlet, leftSoft, rightSoft);
		screenWidth = w;
		screenHeight = h;
		// The shift halves the size, so 240 by 320 gives a centre of 120, 160.
		centerX = w >> 1;
		centerY = h >> 1;
	}

	public static Display create(MIDlet midlet, int w, int h, int leftSoft, int rightSoft) {
		instance = new Display(midlet, w, h, leftSoft, rightSoft);
		return instance;
	}

	public static Display getInstance() {
		return instance;
	}

	public void show() {
		// Written in full because this class's own name hides the lcdui Display.
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(this);
	}

	public void setFullScreen(boolean full) {
		setFullScreenMode(full);
	}

	/**
	 * Draws s in the current colour over a one-pixel outline of the given colour.
	 */
	public static void drawString(Graphics g, int outline, String s, int x, int y, int anchor) {
		// Saves the caller's colour so that, after the four outline passes at one pixel left,
		// right, up and down, the text on top is drawn in it, and the Graphics ends in the same
		// colour it came with.
		int colour = g.getColor();
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Graphics.drawRegion with a Composite transform code.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx,
	        int dy, int anchor) {
		// The Composite code is an index into TRANSFORMS, so a code outside 0 to 18 throws
		// ArrayIndexOutOfBoundsException.
		g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], dx, dy, anchor);
	}
}
