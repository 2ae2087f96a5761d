/*
 * Draws one fixed image from the sprite's frames at its position, clipped to the given rectangle;
 * it never animates, and its update and intersection checks always answer true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 不播放动画的地图元素：画一张元素图片。
 */
public final class StaticElement extends Sprite {

    // 元素图片的索引
    private final short image;

    public StaticElement(short image, int x, int y) {
        super(x, y);
        this.image = image;
    }

    public final boolean update() {
        return true;
    }

    public final boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        return true;
    }

    public final void render(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
        Image[] frames = getFrames();
        // Nothing is drawn while the frames are not loaded or the slot at this index is empty.
        if (frames != null && frames[image] != null) {
            g.setClip(cx, cy, cw, ch);
            g.drawImage(frames[image], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
