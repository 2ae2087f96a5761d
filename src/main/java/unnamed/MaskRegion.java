/*
 * Acts as a sprite with no animation: update always returns true, and it counts as intersecting
 * only while enabled and when both axes overlap. When rendered, it fills its rectangle with black
 * inside the given clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 遮罩：启用时把地图的一块矩形涂黑。
 */
public final class MaskRegion extends Sprite {

    public final int width, height;
    public boolean enabled = true;

    public MaskRegion(int x, int y, int width, int height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    public final boolean update() {
        return true;
    }

    public final boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        return enabled && Util.rangesOverlap(getX(), width, x, w) && Util.rangesOverlap(getY(), height, y, h);
    }

    public final void render(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
        g.setClip(cx, cy, cw, ch);
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }
}
