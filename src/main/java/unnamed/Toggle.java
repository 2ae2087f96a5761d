package unnamed;

/**
 * 每次动画回调时，在两组动画之间随机切换。
 */
public final class Toggle extends AnimatedElement implements AnimListener {

	private Animation	firstAnimation, secondAnimation;

	public Toggle(ResourceLoader resources, int x, int y) {
		super(x, y);
		// Each animation is copied so that the listener and playback state set here are not shared
		// with the loader's instance.
		firstAnimation = Animation.copyOf(resources
		        .getAnimation("\u8774\u8776"));
		secondAnimation = Animation.copyOf(resources
		        .getAnimation("\u8774\u87761"));
		firstAnimation.setListener(this);
		secondAnimation.setListener(this);
		setAnimation(firstAnimation);
	}

	public final void onFrame(Animation anim) {
		// On each frame callback there is a 90% chance of switching to secondAnimation and a 10%
		// chance of switching back.
		if (Util.rollChance(90, 100)) {
			setAnimation(secondAnimation);
		} else {
			setAnimation(firstAnimation);
		}
	}

	public final void onComplete(Animation anim) {
	}
}
