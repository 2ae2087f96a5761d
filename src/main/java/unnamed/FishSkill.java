/*
 * Decorative animation, a jumping fish or a ripple chosen by fly, that waits a random 2000 to
 * 10000 ms between plays. onComplete arms the timer, and update only advances the animation while
 * the timer reads zero.
 */
package unnamed;

/**
 * 跳鱼/水纹装饰物：动画播完后随机等待一段时间再继续
 */
public final class FishSkill extends AnimatedElement implements AnimListener {
    private CountdownTimer timer;

    public FishSkill(ResourceLoader r, int x, int y, boolean fly) {
        super(x, y);
        // A zero-length timer that has just been reset and held reports 0 remaining, so the first
        // play starts at once.
        this.timer = new CountdownTimer(0);

        Animation anim = Animation.copyOf(r.getAnimation(fly ? "跳鱼" : "水纹2"));
        anim.setListener(this);
        setAnimation(anim);
    }

    public final boolean update() {
        if (this.timer.getRemaining() == 0) {
            super.update();
        }
        return true;
    }

    public final boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        // 计时结束时返回 true
        return this.timer.getRemaining() == 0;
    }

    public final void onComplete(Animation anim) {
        this.timer.setDuration(Util.randomInt(2000, 10000));
        this.timer.reset();
        this.timer.run();
    }

    public final void onFrame(Animation anim) {
    }
}
