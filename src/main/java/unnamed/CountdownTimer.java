package unnamed;

/**
 * 毫秒级倒计时器：start/pause/resume/clear 计时
 */
public final class CountdownTimer {
    /** 计时总时长（毫秒） */
    private long duration;
    /** 计时基准时刻 */
    private long remaining;
    /** 开始时刻 */
    private long startedAt;
    /** 是否运行中 */
    private boolean running;

    public CountdownTimer(long duration) {
        this.duration = duration;
        start();
    }

    public final void start() {
        this.running = true;
        this.startedAt = System.currentTimeMillis();
        // remaining stores a base timestamp, not a count of milliseconds.
        this.remaining = this.startedAt;
    }

    public final void clear() {
        remaining = 0;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return duration;
    }

    public final void pauseAt(long elapsed) {
        startedAt = System.currentTimeMillis();
        remaining = startedAt - duration;
    }

    /**
     * 获取剩余时间
     * @return 剩余毫秒数，最小 0
     */
    public final long getRemaining() {
        long now = System.currentTimeMillis();
        // Remaining time is base + duration - now, plus the time elapsed since startedAt while
        // running.
        long base = remaining + duration - now;
        long delta = running ? now - startedAt : 0L;
        long result = base + delta;
        return result > 0L ? result : 0L;
    }

    public final void pause() {
        if (running) {
            running = false;
            // Pausing folds the elapsed running time into the base.
            remaining += System.currentTimeMillis() - startedAt;
        }
    }

    public final void resume() {
        if (!running) {
            running = true;
            startedAt = System.currentTimeMillis();
        }
    }

    public final boolean isRunning() {
        return running;
    }
}
