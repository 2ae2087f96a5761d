package unnamed;

/**
 * 固定帧率的时钟：getSleepTime 给出本帧剩余的等待时间。
 */
final class FrameClock {

	// 帧间隔（毫秒）
	private int period;

	// 本帧开始时刻
	private long frameStart;

	FrameClock(int period) {
		this.period = period;
	}

	final void beginFrame() {
		frameStart = System.currentTimeMillis();
	}

	/**
	 * The loop calls this right after beginFrame and does the frame's work afterwards, so the
	 * work is measured in getSleepTime.
	 */
	final void endFrame() {
	}

	final long getSleepTime() {
		long sleep = period - (System.currentTimeMillis() - frameStart);
		// At least 5 ms, so the loop always yields: period 60 with 20 ms of work gives 40, and
		// with 70 ms gives 5.
		return sleep < 5L ? 5L : sleep;
	}

	final int getPeriod() {
		return period;
	}
}
