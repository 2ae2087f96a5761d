/*
 * A sprite that owns one animation. update advances the animation each tick, and render draws its
 * current frame with the sprite's own images. intersects tests the current frame's image box,
 * shifted by the frame offset, against a rectangle. With no animation, nothing is advanced or
 * drawn and nothing intersects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 播放一个动画的 Sprite：update 推进动画，render 用 getFrames() 的图片绘制当前帧。
 */
public class AnimatedElement extends Sprite {

    private Animation animation;

    public AnimatedElement(int x, int y) {
        super(x, y);
    }

    public AnimatedElement(Animation animation, int x, int y) {
        super(x, y);
        setAnimation(animation);
    }

    /**
     * The animation is started as it is set.
     */
    public void setAnimation(Animation animation) {
        this.animation = animation;
        if (animation != null) {
            // Setting an animation starts it playing; null clears the animation without further
            // calls.
            animation.play();
        }
    }

    public Animation getAnimation() {
        return animation;
    }

    public boolean update() {
        if (animation != null) {
            animation.advance();
        }
        // Returns true whether or not an animation is set.
        return true;
    }

    /**
     * The current frame's box, placed at the sprite's position, overlaps the rectangle.
     */
    public boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        ActionSet frame = animation == null ? null : animation.currentFrame();
        // The frame offset is added here; Actor overrides this to leave the offsets out.
        return frame != null && frame.getFrame().overlaps(getX() + frame.offsetX, getY() + frame.offsetY, x, y, w, h);
    }

    public void render(Graphics g, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH) {
        if (animation != null) {
            // Draws with the images from getFrames() and passes the clip rectangle on.
            animation.draw(g, getFrames(), screenX, screenY, clipX, clipY, clipW, clipH, null);
        }
    }
}
