/*
 * Drives a map character whose animation is picked from its resource set by joining a move state
 * and a facing into a name such as "walk_left", which is then shown through the Actor base.
 * setState and setDirection both lead into updateAnimation, which changes nothing unless both
 * fields hold valid codes; that is why the constructor sets the direction first. setState also
 * asks the owning canvas's scene whether state 2 may be entered, and reverts to state 0 if the
 * character then collides with layer 1. A countdown timer lets render lift the sprite by 3 pixels,
 * and an optional face animation is drawn 48 pixels above it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;

/**
 * 角色。
 */
public final class Character extends Actor {

    // 角色所使用的动画资源
    private ResourceLoader      animationSet;

    // 在角色上方绘制的附加动画
    private Animation           face;

    // 该角色所在的游戏
    private RolePlayingCanvas   game;

    // 移动状态：0 stand，1 walk，2 run，3 running，-1 不接受改变
    private int                 moveState;

    // 角色当前方向：1 上，2 下，4 左，8 右
    private int                 direction;

    // 角色锁状态
    private boolean             locked;

    // 角色图片载入状态
    private boolean             imagesLoaded;

    private Display             display;

    // 计时器
    private CountdownTimer      frameTimer;

    private AnimationRenderer     renderer;

    public Character(ResourceLoader animData, int x, int y, AnimationRenderer renderer, RolePlayingCanvas game) {
        super(animData.animations[0], x, y);
        animationSet = ResourceLoader.copyOf(animData);
        this.renderer = renderer;
        this.game = game;
        display = Display.getInstance();
        // The duration is twice the display frame delay, so a 50 ms delay gives 100 ms; render
        // lifts the sprite during the first half of each countdown.
        frameTimer = new CountdownTimer(display.getFrameDelay() << 1);
        frameTimer.run();
        frameTimer.clear();
        // Because moveState is still at its default 0, this call already loads stand_down through
        // updateAnimation.
        setDirection(2);
        setState(0, false, true);
    }

    /**
     * A non-null face is started here; render advances it once per call.
     */
    public final void setFace(Animation drawable) {
        face = drawable;
        if (face != null) {
            face.play();
        }
    }

    /**
     * Only the codes 1, 2, 4 and 8 are accepted; any other value, or the current direction, leaves
     * both the field and the animation unchanged.
     */
    public final void setDirection(int newDirection) {
        if (direction != newDirection) {
            switch (newDirection) {
                case 1:
                case 2:
                case 4:
                case 8:
                    direction = newDirection;
                    updateAnimation();
                    break;
            }
        }
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * Returns true only when the new state was applied and kept. newMove must be true to leave the
     * -1 state that playSequence sets, and restart forces the current state's animation to reload
     * from frame 0.
     */
    public final synchronized boolean setState(int state, boolean restart, boolean newMove) {
        boolean rideHorse = false;

        // 不接受移动状态改变
        if ((moveState == -1) && (!newMove)) {
            return false;
        }

        // 相同的移动状态
        if ((!restart) && (moveState == state)) {
            return false;
        }

        // The scene checks run only when the canvas has a scene: going from 0 to 2 needs
        // isFlyEnabled, otherwise a message is shown for 1000 ms and nothing changes.
        if (game.getScene() != null) {
            if (state == 2 && moveState == 0) {
                if (!game.isFlyEnabled()) {
                    game.showInfo("\u6b64\u5904\u65e0\u6cd5\u9a91\u4e58\u5750\u9a91", 1000L);
                    return false;
                }
                rideHorse = true;
                GameConstants.log(2, "----\u4e0a\u5750\u9a91----");
            } else if (state == 0 && moveState == 2) {
                GameConstants.log(2, "----\u4e0b\u5750\u9a91----");
            }
        }
        // The animation is switched before the collision test, so the test sees the character as
        // it looks in the new state.
        moveState = state;
        updateAnimation();

        // If the state-2 form overlaps something on layer 1, the character falls back to stand and
        // the call reports false after a 1000 ms message.
        if (rideHorse && collidesWith(game.getScene().layers[1], false, false, false, null)) {
            game.showInfo("\u6b64\u5904\u7a7a\u95f4\u72ed\u5c0f", 1000L);
            moveState = 0;
            updateAnimation();
            return false;
        }
        return true;
    }

    public final int getState() {
        return moveState;
    }

    /**
     * Example: moveState 1 with direction 4 selects "walk_left". State -1, or any code outside the
     * listed ones, returns early and keeps the current animation.
     */
    private void updateAnimation() {
        String action;
        switch (moveState) {
            case 0:
                action = "stand";
                break;
            case 1:
                action = "walk";
                break;
            case 2:
                action = "run";
                break;
            case 3:
                action = "running";
                break;
            default:
                return;
        }

        String dirName;
        switch (direction) {
            case 1:
                dirName = "up";
                break;
            case 2:
                dirName = "down";
                break;
            case 4:
                dirName = "left";
                break;
            case 8:
                dirName = "right";
                break;
            default:
                return;
        }

        // Every switch restarts the animation from frame 0, even when the same name is chosen
        // again.
        Animation am = animationSet.getAnimation(action + "_" + dirName);
        am.setFrame(0);
        am.rewindFrame();
        am.play();
        setAnimation(am);
    }

    /**
     * Restarts the lift timer only once the previous countdown has reached 0, so repeated calls
     * during a cycle don't stretch it.
     */
    public final void climbStairs() {
        if (frameTimer.getRemaining() == 0L) {
            frameTimer.reset();
            frameTimer.run();
        }
    }

    /**
     * Marks the character busy for isBusy and shows the named animation from frame 0 without
     * changing moveState or calling play.
     */
    public final void playAnimation(String animationName) {
        locked = true;
        Animation anim = animationSet.getAnimation(animationName);
        anim.setFrame(0);
        setAnimation(anim);
    }

    /**
     * With moveState set to -1, updateAnimation keeps this animation in place, and setState
     * refuses changes unless newMove is true.
     */
    public final void playSequence(String animationName, int times) {
        Animation anim = animationSet.getAnimation(animationName);
        anim.setFrame(0);
        anim.setRepeat(times);
        setAnimation(anim);
        moveState = -1;
    }

    public final boolean isBusy() {
        return locked;
    }

    public final void setOffset(int mapX, int mapY) {
        super.setX(mapX);
        super.setY(mapY);
    }

    /**
     * Only the first call hands frames to the base class; later calls are ignored.
     */
    public final void setFrames(Image[] frames) {
        if (!imagesLoaded) {
            imagesLoaded = true;
            super.setFrames(frames);
        }
    }

    /**
     * With a 100 ms duration, the sprite is drawn 3 pixels higher while between 50 and 100 ms
     * remain, and at mapY otherwise.
     */
    public final void render(Graphics gfx, int mapX, int mapY, int clipX, int clipY, int clipW, int clipH) {

        // 根据计时器使 Y 轴偏移量上下浮动
        super.render(gfx, mapX,  (frameTimer.getRemaining() >= (frameTimer.getDuration() >> 1) ? mapY - 3 : mapY), clipX, clipY, clipW, clipH);

        // 在角色上方绘制附加动画
        if (face != null) {
            // The face advances once per render, so its speed follows the paint rate; it shares
            // the character's clip rectangle.
            face.advance();
            renderer.drawAnimation(gfx, face, mapX, mapY - 48, clipX, clipY, clipW, clipH);
        }
    }

}
