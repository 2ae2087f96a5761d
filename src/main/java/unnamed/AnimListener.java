/*
 * Receives an Animation's end-of-cycle and run-out callbacks.
 */
package unnamed;

public interface AnimListener
{
	public abstract void onFrame(Animation anim);

	public abstract void onComplete(Animation anim);
}
