package unnamed;

/**
 * 每次动画回调时，在两组动画之间随机切换。
 */
public final class Toggle extends Sprite2 implements AnimListener {

	private Animation	normalFrame, pressedFrame;

	public Toggle(ResourceLoader resources, int imageW, int imageH) {
		super(imageW, imageH);
		// Each animation is copied so that the listener and playback state set here are not shared
		// with the loader's instance.
		normalFrame = Animation.copyOf(resources
		        .getAnimation("\u8774\u8776"));
		pressedFrame = Animation.copyOf(resources
		        .getAnimation("\u8774\u87761"));
		normalFrame.setListener(this);
		pressedFrame.setListener(this);
		setAnimation(normalFrame);
	}

	public final void onFrame(Animation anim) {
		// On each frame callback there is a 90% chance of switching to pressedFrame and a 10%
		// chance of switching back.
		if (Util.rollChance(90, 100)) {
			setAnimation(pressedFrame);
		} else {
			setAnimation(normalFrame);
		}
	}

	public final void onComplete(Animation anim) {
	}
}
