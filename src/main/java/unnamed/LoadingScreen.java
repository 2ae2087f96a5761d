/*
 * Shows a series of images centred on a white screen, 2 seconds each, and then switches the
 * display to the next screen. A loader calls onEnter to size the image array, loadStep for each
 * index below getLoadStepCount, and onLoaded to drop the path list and start the timer. After
 * that, update moves to the next image each time the timer runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 依次显示一组 Logo 图片，结束后切换到下一屏。
 */
public final class LoadingScreen extends BaseScreen {

	// Logo 切换计时
	private CountdownTimer	    timer;

	// 下一屏
	private BaseScreen	  nextScreen;

	// 待加载的资源列表
	private String[]	        imagePaths;

	// 已加载的 Logo 图片
	private Image[]	            images;

	// 当前显示的图片索引
	private int			        frameIndex;

	// 绘制设备
	private Display 		    display;

	// 是否继续Loading
	private boolean			    running;

	public LoadingScreen(String[] paths, BaseScreen newScreen) {
		display = Display.getInstance();
		running = true;
		imagePaths = paths;
		nextScreen = newScreen;
	}

	public final void onEnter() {
		images = new Image[imagePaths.length];
		timer = new CountdownTimer(2000L);
	}

	/**
	 * imagePaths is released once loaded; loadStep would fail after this point.
	 */
	public final void onLoaded() {
		imagePaths = null;
		timer.reset();
		timer.run();
	}

	/**
	 * This returns the number of resources to load, so loadStep is called for each index below
	 * it.
	 */
	public final int getLoadStepCount() {
		return images.length;
	}

	/**
	 * A failure is reported and the method returns false, leaving that slot null.
	 */
	public final boolean loadStep(int index) {
		try {
			images[index] = Image.createImage(imagePaths[index]);
			return true;
		} catch (Throwable e) {
			display.reportError(e, "LogoCanvas.loadResource(" + index + ")",
			        0);
			return false;
		}
	}

	public final void paint(Graphics gr) {

		// 背景图片
		gr.setColor(0x00FFFFFF);
		gr.fillRect(0, 0, display.screenWidth, display.screenHeight);
		gr.drawImage(images[frameIndex], display.screenWidth >> 1, display.screenHeight >> 1,
		        Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * The counts are ignored; during loading the screen is only cleared to white.
	 */
	public final void drawProgress(Graphics g, int done, int total) {
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, display.screenWidth, display.screenHeight);
	}

	public final void update() {
		if ((timer.getRemaining() == 0L) && (running)) {

			// Logo时间为2秒
			timer.reset();
			timer.run();
			// After the last image, running turns false, so setScreen is called once and the index
			// stays on the last image.
			if (frameIndex < images.length - 1) {
				frameIndex++;
			} else {
				running = false;
				display.setScreen(nextScreen);
			}
		}
		display.repaint();
		display.serviceRepaints();
	}

	public final void onShow() {
		display.resume();
	}

	public final void onHide() {
		display.pause();
	}

	/**
	 * The timer is held while paused and runs again on resume, so the time shown per image doesn't
	 * count the pause.
	 */
	public final void onPause() {
		timer.hold();
	}

	public final void onResume() {
		timer.run();
	}

}
