/*
 * Shows a prompt on black and goes to the next screen when a key is pressed or three seconds pass.
 * The timer starts in onLoaded, and FrameCanvas only calls update after loading, so update always
 * sees a timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 片头：黑屏提示三秒，按任意键或时间到后进入下一屏。
 */
public final class IntroScreen extends BaseScreen {

	private BaseScreen next;

	private CountdownTimer timer;

	public IntroScreen(BaseScreen next) {
		this.next = next;
	}

	public final void onLoaded() {
		timer = new CountdownTimer(3000L);
		timer.run();
	}

	public final void update() {
		if (timer.getRemaining() == 0L) {
			goOn();
		}
	}

	public final void onKeyPressed(int bits) {
		goOn();
	}

	private void goOn() {
		// next is cleared after the first switch, so a key press and the timeout in the same
		// stretch ask for only one screen change.
		if (next != null) {
			Display.getInstance().setScreen(next);
			next = null;
		}
	}

	public final void paint(Graphics g) {
		Display display = Display.getInstance();
		g.setColor(0);
		g.fillRect(0, 0, display.screenWidth, display.screenHeight);
		g.setColor(0xFFFFFF);
		g.setFont(Display.defaultFont);
		// The prompt is centred on the screen horizontally, with its top at the vertical centre.
		g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", display.centerX, display.centerY, Graphics.HCENTER | Graphics.TOP);
	}
}
