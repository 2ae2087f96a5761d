/*
 * Plays a sequence of ActionSet frames, each shown for its own duration under one CountdownTimer,
 * and paints the current one. The caller drives it by calling advance each tick. advance moves to
 * the next frame once the timer has run out, then at the last frame wraps or stops according to
 * the repeat count and tells the AnimListener. play, pause and setFrame share that timer, so the
 * hold state carries across frame changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{

	public final ActionSet frames[];

	public final String name;

	private Object data;

	private Composite[] parts;

	/**
	 * Cycles still to play: -1 loops forever, 0 stops stepping, n plays n more passes.
	 */
	private int repeats;

	private AnimListener listener;

	private short frameIndex;

	private CountdownTimer timer;

	Animation(ActionSet frames[], String name, Object data, int repeats,
			short frameIndex, Composite[] parts, AnimListener listener) 
	{
		this.frames = frames;
		this.name = name;
		this.data = data;
		this.repeats = repeats;
		this.frameIndex = frameIndex;
		this.parts = parts;
		this.listener = listener;
		// An empty clip gets no timer, so the methods below guard on frames.length or a null
		// timer.
		if (frames.length > 0)
		{
			timer = new CountdownTimer(frames[frameIndex].duration);
		}
	}

	public final void setRepeat(int times)
	{
		if (times < -1)
		{
			throw new IllegalArgumentException();
		}
		repeats = times;
	}

	public final void setListener(AnimListener animListener)
	{
		listener = animListener;
	}

	public final void advance()
	{
		// Steps only when the frame timer runs and has nothing left; a repeat count of 0
		// freezes on the last frame.
		if (frames.length > 0 && !timer.isHeld()
				&& timer.getRemaining() == 0L)
		{
			if (frames.length > 0 && repeats != 0)
			{
				boolean wasHeld = timer.isHeld();

				if (frameIndex < frames.length - 1)
				{
					frameIndex++;
					timer.setDuration(frames[frameIndex].duration);
					timer.reset();
					if (!wasHeld)
					{
						timer.run();
					}
				}
				else
				{
					// At the last frame with repeats 2, the count drops to 1, the index goes back
					// to 0 and onFrame fires. On the next pass it drops to 0, the index stays on
					// the last frame, and onFrame then onComplete fire.
					if (repeats == -1)
					{
						frameIndex = 0;
					}
					else
					{
						repeats--;
						if (repeats > 0)
						{
							frameIndex = 0;
						}
					}
					// The timer is reset even when the clip stops, which leaves it held (see
					// rewindFrame), so later advance calls do nothing.
					timer.setDuration(frames[frameIndex].duration);
					timer.reset();
					if (repeats == 0)
					{
						if (listener != null)
						{
							listener.onFrame(this);
							listener.onComplete(this);
						}
					}
					else
					{
						if (!wasHeld)
						{
							timer.run();
						}
						if (listener != null)
						{
							listener.onFrame(this);
						}
					}
				}
			}
		}
	}

	public final ActionSet currentFrame()
	{
		if (frames.length > 0)
		{
			return frames[frameIndex];
		}
		else
		{
			return null;
		}
	}

	public final void setFrame(int i)
	{
		// An empty clip always throws here, since no index is in range.
		if (i < 0 || i >= frames.length)
		{
			throw new IllegalArgumentException();
		}

		if (frames.length > 0)
		{
			boolean held = timer.isHeld();
			frameIndex = (short) i;
			timer.setDuration(frames[frameIndex].duration);
			timer.reset();
			if (!held)
			{
				timer.run();
			}
		}
	}

	public final void draw(Graphics graphics, Image images[], int x, int y,
			int clipX, int clipY, int clipWidth, int clipHeight,
			ValueSupplier supplier)
	{
		if (frames.length > 0)
		{
			frames[frameIndex].getFrame().paintParts(graphics, images,
					frames[frameIndex].offsetX + x,
					frames[frameIndex].offsetY + y, clipX, clipY,
					clipWidth, clipHeight, frames[frameIndex].payload,
					supplier);
		}
	}

	/**
	 * rewindFrame sets the current frame's time back to full and holds it; play lets it run and
	 * pause holds it.
	 */
	public final void rewindFrame()
	{
		if (timer != null)
		timer.reset();
	}
	public final void play()
	{
		if (timer != null)
			timer.run();
	}
	public final void pause()
	{
		if (timer != null)
			timer.hold();
	}
	public final boolean isFinished()
	{
		if (timer != null)
		{
			return timer.isHeld();
		}
		return true;
	}
	/**
	 * Compares parts and frames element by element; name, data, repeats and the current index are
	 * not compared.
	 */
	public final boolean equals(Object other)
	{
		if (other instanceof Animation)
		{
			Animation animation = (Animation) other;
			if (parts.length == animation.parts.length
					&& frames.length == animation.frames.length)
			{
				for (int i = 0; i < parts.length; i++)
				{
					if (!parts[i].equals(animation.parts[i]))
					{
						return false;
					}
				}

				for (int j = 0; j < frames.length; j++)
				{
					if (!frames[j].equals(animation.frames[j]))
					{
						return false;
					}
				}

				return true;
			}
		}
		return false;
	}

	public final boolean usesImage(int imageIndex)
	{
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i].getFrame().usesImage(imageIndex))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Frames are copied one by one through ActionSet.copyOf, while data, parts and listener are
	 * the same references. The constructor gives the copy its own timer, starting at the source's
	 * current frame.
	 */
	public static Animation copyOf(Animation source)
	{
		ActionSet copies[] = new ActionSet[source.frames.length];
		for (int i = 0; i < copies.length; i++)
		{
			copies[i] = ActionSet.copyOf(source.frames[i]);
		}
		return new Animation(copies, source.name, source.data, source.repeats, source.frameIndex,
				source.parts, source.listener);
	}
}
