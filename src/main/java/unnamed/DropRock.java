/*
 * Sprites that drop stay off until drop gives them a speed and the map size. Each update then
 * advances the clip and moves the sprite down by speed. Once below the map, a repeating rock calls
 * drop again at a new random x, and any other rock goes inactive. render draws nothing, so only
 * paint shows the sprite, and intersects never reports a hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 落石：game.dropRock 让它从地图顶上随机的位置落下，每帧落下 speed 像素；落到底后，repeat 时
 * 换个位置再落，否则停下。RolePlayingCanvas 把它画在地图上面。
 */
public final class DropRock extends Sprite {

    // 落石的动画资源（npc_<n>.ant）
    public final ResourceLoader resources;
    public boolean active;
    private final Animation animation;
    private final Image[] images;
    private final boolean repeat;
    private int speed, mapWidth, mapHeight;

    public DropRock(ResourceLoader resources, Image[] images, boolean repeat) {
        super(0, 0);
        this.resources = resources;
        this.images = images;
        this.repeat = repeat;
        // A copy, so each rock keeps its own frame position even when they share one resource.
        animation = Animation.copyOf(resources.animations[0]);
        animation.play();
    }

    public final void drop(int speed, int mapWidth, int mapHeight) {
        this.speed = speed;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        // The x is random across the map and y starts at 0, the top edge.
        setX(Util.randomInt(0, mapWidth));
        setY(0);
        active = true;
    }

    public final boolean update() {
        if (active) {
            animation.advance();
            setY(getY() + speed);
            // The rock only counts as gone once y is past mapHeight. For example, with speed 6 and
            // a height of 300, it stops at y 306.
            if (getY() > mapHeight) {
                if (repeat) {
                    // Restarts with the same speed and map size, at a new x.
                    drop(speed, mapWidth, mapHeight);
                } else {
                    active = false;
                }
            }
        }
        // Returns true whether or not the rock is active.
        return true;
    }

    public final boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        return false;
    }

    /**
     * Drawn by paint, above the map.
     */
    public final void render(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
    }

    public final void paint(Graphics g, int offsetX, int offsetY, int cx, int cy, int cw, int ch) {
        if (active) {
            // The sprite's map position plus the view offset gives the screen position.
            animation.draw(g, images, offsetX + getX(), offsetY + getY(), cx, cy, cw, ch, null);
        }
    }
}
