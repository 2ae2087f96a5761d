package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 帧循环画布：切换屏幕、分帧加载、把按键转成位标志交给当前屏幕。GameLoopThread 驱动它。
 */
public abstract class FrameCanvas extends Canvas {

	// 所属 MIDlet，退出时通知
	MIDlet midlet;

	// 左右软键的设备键码
	private int leftSoft, rightSoft;

	/**
	 * 60 ms per frame.
	 */
	private FrameClock clock = new FrameClock(60);

	// 运行中的循环线程
	private GameLoopThread loop;
	private int activeThreads;
	private boolean exitRequested;
	private boolean paused;

	// 0 时不限帧率
	private int mode = -1;

	// 最近一次错误的级别
	private int errorLevel;

	// 当前屏幕、待切换的屏幕、加载进度
	private BaseScreen screen;
	private BaseScreen nextScreen;
	private int step, steps;
	private volatile boolean ready;

	// 按键事件：正数按下，负数松开
	private Vector keys = new Vector();

	FrameCanvas(MIDlet midlet, int leftSoft, int rightSoft) {
		this.midlet = midlet;
		this.leftSoft = leftSoft;
		this.rightSoft = rightSoft;
	}

	static int getActiveThreads(FrameCanvas c) {
		return c.activeThreads;
	}

	static void setActiveThreads(FrameCanvas c, int n) {
		c.activeThreads = n;
	}

	static FrameClock getClock(FrameCanvas c) {
		return c.clock;
	}

	static boolean isUnthrottled(FrameCanvas c) {
		return c.mode == 0;
	}

	static boolean isExitRequested(FrameCanvas c) {
		return c.exitRequested;
	}

	static void setExitRequested(FrameCanvas c, boolean b) {
		c.exitRequested = b;
	}

	final boolean needsRepaint() {
		return ready;
	}

	/**
	 * One frame of logic: a pending screen is entered, else one load step runs (onLoaded after the
	 * last), else the screen updates.
	 */
	static synchronized void updateLogic(FrameCanvas c) {
		try {
			if (c.nextScreen != null) {
				BaseScreen s = c.nextScreen;
				c.nextScreen = null;
				// Cleared while the new screen is entered, so paint, showNotify and hideNotify
				// skip it.
				c.ready = false;
				if (c.screen != null) {
					c.screen.onLeave();
				}
				c.screen = s;
				c.step = c.steps = 0;
				try {
					s.onEnter();
					c.steps = s.getLoadStepCount();
					if (c.steps <= 0) {
						s.onLoaded();
					}
				} finally {
					// Set even when onEnter throws, so the new screen is still painted and
					// updated.
					c.ready = true;
				}
			} else if (c.screen == null) {
				return;
			} else if (c.step < c.steps) {
				// a step that fails is not run again
				try {
					c.screen.loadStep(c.step);
					if (c.step + 1 == c.steps) {
						c.screen.onLoaded();
					}
				} finally {
					// In the finally, so a throwing step still advances and loading cannot stall.
					c.step++;
				}
			} else {
				c.screen.update();
			}
		} catch (Throwable t) {
			// The error is logged at level 0, and the next frame runs as usual.
			c.reportError(t, "FrameCanvas.updateLogic()", 0);
		}
	}

	/**
	 * Hands the queued keys to the screen: releases, and at most one press per frame. Keys that
	 * come while a screen loads are dropped.
	 */
	static synchronized void processInput(FrameCanvas c) {
		boolean pressed = false;
		while (true) {
			int e;
			// The queue is shared with the event thread, which adds keys under the same lock.
			synchronized (c.keys) {
				// A second press stays queued for the next frame; releases that come before it
				// still pass.
				if (c.keys.size() == 0 || (pressed && ((Integer) c.keys.firstElement()).intValue() > 0)) {
					return;
				}
				e = ((Integer) c.keys.firstElement()).intValue();
				c.keys.removeElementAt(0);
			}
			if (c.ready && c.step >= c.steps && c.nextScreen == null) {
				if (e > 0) {
					pressed = true;
					c.screen.onKeyPressed(e);
				} else {
					c.screen.keyReleased(-e);
				}
			}
		}
	}

	/**
	 * The device key as a bit flag: number keys first, then * and #, the soft keys, and the game
	 * actions; 0 for any other key.
	 */
	final int toBits(int raw) {
		if (raw >= KEY_NUM0 && raw <= KEY_NUM9) {
			// Key 0 gives 0x20 and key 9 gives 0x4000.
			return 0x20 << (raw - KEY_NUM0);
		} else if (raw == KEY_STAR) {
			return 0x8000;
		} else if (raw == KEY_POUND) {
			return 0x10000;
		} else if (raw == leftSoft) {
			return 0x20000;
		} else if (raw == rightSoft) {
			return 0x40000;
		}
		int action;
		try {
			// Uses super because getGameAction in this class takes bit flags, not key codes.
			action = super.getGameAction(raw);
		} catch (IllegalArgumentException e) {
			// Canvas throws for a code that is no key; such a key is ignored.
			return 0;
		}
		switch (action) {
		case UP:
			return 2;
		case DOWN:
			return 4;
		case LEFT:
			return 8;
		case RIGHT:
			return 0x10;
		case FIRE:
			return 1;
		}
		return 0;
	}

	/**
	 * Key bits as directions: 2, 8, 4, 6 and 5 give up, down, left, right and fire; other bits
	 * come back unchanged.
	 */
	public int getGameAction(int bits) {
		switch (bits) {
		// 0x80 is key 2 (0x20 << 2); the results are the bits toBits gives UP, DOWN, LEFT, RIGHT
		// and FIRE, so the number keys and the pad act alike.
		case 0x80:
			return 2;
		case 0x2000:
			return 4;
		case 0x200:
			return 8;
		case 0x800:
			return 0x10;
		case 0x400:
			return 1;
		}
		return bits;
	}

	protected void keyPressed(int raw) {
		queueKey(toBits(raw));
	}

	protected void keyReleased(int raw) {
		// A release is queued as the negative of the press's bits; queueKey never queues 0.
		queueKey(-toBits(raw));
	}

	private void queueKey(int e) {
		if (e != 0) {
			synchronized (keys) {
				keys.addElement(new Integer(e));
			}
		}
	}

	protected void paint(Graphics g) {
		// A local copy, since the loop thread may swap the screen while this paints.
		BaseScreen s = screen;
		if (ready && s != null) {
			if (step < steps) {
				s.drawProgress(g, step, steps);
			} else {
				s.paint(g);
			}
		}
	}

	protected void showNotify() {
		if (ready) {
			screen.onShow();
		}
	}

	protected void hideNotify() {
		if (ready) {
			screen.onHide();
		}
	}

	/**
	 * The screen is entered on the loop thread before the next frame, also when it is the
	 * current one.
	 */
	public void setScreen(BaseScreen s) {
		nextScreen = s;
		// the old screen may already have released what it paints
		ready = false;
	}

	/**
	 * Starts the frame loop; the screen hears onResume only after a pause.
	 */
	public void resume() {
		if (loop == null) {
			loop = new GameLoopThread(this);
			// Only one loop at a time; another resume does not start a second one.
			new Thread(loop).start();
		}
		if (paused) {
			paused = false;
			if (ready) {
				screen.onResume();
			}
		}
	}

	public void pause() {
		// The loop is asked to stop before the screen hears onPause.
		stopLoop();
		if (!paused) {
			paused = true;
			if (ready) {
				screen.onPause();
			}
		}
	}

	private void stopLoop() {
		if (loop != null) {
			GameLoopThread.requestStop(loop);
			loop = null;
		}
	}

	/**
	 * Requests the exit and stops loop and music: the last loop thread to stop calls
	 * notifyDestroyed, or this does when no loop runs.
	 */
	public void exit() {
		exitRequested = true;
		destroy();
		if (activeThreads == 0) {
			exitRequested = false;
			midlet.notifyDestroyed();
		}
	}

	public void destroy() {
		stopLoop();
		MusicPlayer.stop();
		MusicPlayer.setSource(null);
	}

	public void reportError(Throwable t, String where, int level) {
		errorLevel = level;
		System.out.println(new StringBuffer(where).append(" [").append(level).append("] ").append(t).toString());
		t.printStackTrace();
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public int getFrameDelay() {
		return clock.getPeriod();
	}

	/**
	 * -1 keeps the fixed frame rate; 0 runs unthrottled.
	 */
	public void setMode(int mode) {
		// Read through isUnthrottled; any value other than 0 keeps the fixed rate.
		this.mode = mode;
	}
}
