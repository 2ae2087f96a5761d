package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 一屏游戏画面：Display 在切换时依次调用 onEnter、getLoadStepCount、每帧一次 loadStep(i)、onLoaded，之后每帧
 * update 和 paint。默认实现什么都不做。
 */
public abstract class BaseScreen {

	public BaseScreen() {
	}

	// 准备
	public void onEnter() {
	}

	// 加载步数
	public int getLoadStepCount() {
		return 0;
	}

	// 第 i 步加载，失败返回 false
	public boolean loadStep(int i) {
		return true;
	}

	// 加载中的画面
	public void drawProgress(Graphics g, int done, int total) {
	}

	// 加载完成，开始运行
	public void onLoaded() {
	}

	// 每帧更新
	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void onKeyPressed(int bits) {
	}

	public void keyReleased(int bits) {
	}

	// 离开本屏时调用
	public void onLeave() {
	}

	// 画布显示 / 隐藏
	public void onShow() {
	}

	public void onHide() {
	}

	// 程序暂停 / 恢复
	public void onPause() {
	}

	public void onResume() {
	}
}
