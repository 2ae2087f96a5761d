package unnamed;

/**
 * 毫秒级倒计时器：reset 回到满时长并停住，run 开始倒数，hold 停住，clear 使时间到
 */
public final class CountdownTimer {
    /** 计时总时长（毫秒） */
    private long duration;
    /** 计时基准时刻 */
    private long baseTime;
    /** 停住的时刻 */
    private long heldSince;
    /** 是否停住（停住时剩余时间不变） */
    private boolean held;

    public CountdownTimer(long duration) {
        this.duration = duration;
        reset();
    }

    public final void reset() {
        this.held = true;
        this.heldSince = System.currentTimeMillis();
        // baseTime stores a base timestamp, not a count of milliseconds.
        this.baseTime = this.heldSince;
    }

    public final void clear() {
        baseTime = 0;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return duration;
    }

    public final void pauseAt(long elapsed) {
        heldSince = System.currentTimeMillis();
        baseTime = heldSince - duration;
    }

    /**
     * 获取剩余时间
     * @return 剩余毫秒数，最小 0
     */
    public final long getRemaining() {
        long now = System.currentTimeMillis();
        // Remaining time is baseTime + duration - now, plus the time elapsed since heldSince while
        // held.
        long base = baseTime + duration - now;
        long delta = held ? now - heldSince : 0L;
        long result = base + delta;
        return result > 0L ? result : 0L;
    }

    public final void run() {
        if (held) {
            held = false;
            // Running folds the time held into the base.
            baseTime += System.currentTimeMillis() - heldSince;
        }
    }

    public final void hold() {
        if (!held) {
            held = true;
            heldSince = System.currentTimeMillis();
        }
    }

    public final boolean isHeld() {
        return held;
    }
}
