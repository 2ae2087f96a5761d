package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot flying in a straight line from the shooter to its target, speed pixels per update; it is
 * done on arrival. Without a clip it is drawn as a small ball, a larger one when heavy.
 */
public final class Projectile
{

	private Animation clip;

	private Image[] images;

	private int x, y, toX, toY, speed;

	private boolean heavy;

	public Projectile(Animation clip, Image[] images, int fromX, int fromY, int toX, int toY, int speed, boolean heavy)
	{
		if (clip != null)
		{
			this.clip = Animation.copyOf(clip);
			this.clip.play();
		}
		this.images = images;
		x = fromX;
		y = fromY;
		this.toX = toX;
		this.toY = toY;
		this.speed = speed;
		this.heavy = heavy;
	}

	public final boolean isDone()
	{
		return x == toX && y == toY;
	}

	public final void update()
	{
		int dx = toX - x, dy = toY - y;
		// The step is scaled so the longer axis moves exactly speed. Example: dx 30, dy 10, speed
		// 6 moves by 6 and 2. The last step snaps onto the target so isDone can compare exactly.
		int d = Math.max(Math.abs(dx), Math.abs(dy));
		if (d <= speed)
		{
			x = toX;
			y = toY;
		}
		else
		{
			x += dx * speed / d;
			y += dy * speed / d;
		}
		if (clip != null)
		{
			clip.advance();
		}
	}

	public final void draw(Graphics g)
	{
		if (clip != null)
		{
			clip.draw(g, images, x, y, 0, 0, 240, 320, null);
		}
		else
		{
			int r = heavy ? 5 : 3;
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffff00);
			// A full circle of diameter 2r centered on x, y.
			g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
		}
	}
}
