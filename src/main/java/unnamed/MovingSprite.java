/*
 * Runs a map monster that roams around its starting point, chases the player, and starts a battle
 * on contact. Each update takes one branch: hidden monsters snap home, a busy world defers to
 * Actor.update, and an engaged monster waits out the respawn timer. Otherwise the monster checks
 * for contact, chases within a leash around home, walks back home, or takes a random walk paced by
 * wanderTimer. Facing animations are swapped only when the direction changes.
 */
package unnamed;

import cn.com.cyrotor.cls.system.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends Actor
{

	private final int homeX;

	private final int homeY;

	public final String baseName;

	/**
	 * Facing codes are 1 up, 2 down, 4 left and 8 right, matching the animation names chosen at
	 * the end of update.
	 */
	private int direction;

	/**
	 * Steps left in the current random walk; 0 means waiting on wanderTimer.
	 */
	private int stepsLeft;

	/**
	 * Set when a chase leaves the leash range; the sprite then ignores the player until it is back
	 * inside the wander radius.
	 */
	private boolean gaveUpChase;

	private boolean engaged;

	private CountdownTimer respawnTimer;

	private CountdownTimer wanderTimer;

	private RolePlayingCanvas world;

	private ResourceLoader resources;

	public MovingSprite(int x, int y, String baseName, ResourceLoader resources, Image frames[], RolePlayingCanvas world)
	{
		// The sprite starts facing down.
		super(Animation.copyOf(resources.getAnimation((new StringBuffer()).append(baseName).append("_down").toString())), x, y);
		super.setFrames(frames);
		this.baseName = baseName;
		this.resources = resources;
		respawnTimer = new CountdownTimer(GameConfig.respawnDelay);
		wanderTimer = new CountdownTimer(Util.randomInt(GameConfig.wanderDelayMin, GameConfig.wanderDelayMax));
		this.world = world;
		homeX = getX();
		homeY = getY();
		wanderTimer.clear();
	}

	public final boolean usesImage(int index)
	{
		return resources.usesImage(index);
	}

	public final boolean update()
	{
		int oldDirection = direction;

		if (!world.isMonsterVisible())
		{
			setX(homeX);
			setY(homeY);
			engaged = false;
			gaveUpChase = false;
			return true;
		}

		if (!world.isIdle())
		{
			return super.update();
		}

		if (engaged)
		{
			if (world.isMenuOpen())
			{
				// While a menu is open, the respawn countdown is not checked.
				return true;
			}

			// The respawn timer is reset and set running in engage, and pauseAnim holds it;
			// at zero the sprite goes home and roams again.
			if (respawnTimer.getRemaining() == 0L)
			{
				setX(homeX);
				setY(homeY);
				engaged = false;
				gaveUpChase = false;
			}
		}
		else
		{
			super.update();

			if (world.isMenuOpen())
			{
				return true;
			}

			Actor player;

			if (Util.isNear((player = world.getPlayer()).getX(), player.getY(), getX(), getY(), GameConfig.stepSize))
			{
				// Contact means being within one step of the player.
				engage(true);
				world.startRandomBattle();
			}
			else if (!gaveUpChase && Util.isNear(player.getX(), player.getY(), getX(), getY(), GameConfig.chaseRange))
			{
				// chase the player while still close enough to home
				if (Util.isNear(getX(), getY(), homeX, homeY, GameConfig.leashRange))
				{
					stepsLeft = 0;
					wanderTimer.clear();
					// Each call may move on both axes, horizontal first. When both apply, the
					// vertical direction is the one kept for facing; for example, a player to the
					// right and below ends with direction 2.
					if (player.getX() > getX())
					{
						direction = 8;
						move(world.getScene().layers[1], 8, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
					}
					else if (player.getX() < getX())
					{
						direction = 4;
						move(world.getScene().layers[1], 4, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
					}
					if (player.getY() > getY())
					{
						direction = 2;
						move(world.getScene().layers[1], 2, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
					}
					else if (player.getY() < getY())
					{
						direction = 1;
						move(world.getScene().layers[1], 1, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
					}
				}
				else
				{
					gaveUpChase = true;
				}
			}
			else if (!Util.isNear(getX(), getY(), homeX, homeY, GameConfig.wanderRadius))
			{
				// walk back towards home
				if (homeX > getX())
				{
					direction = 8;
					move(world.getScene().layers[1], 8, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
				}
				else if (homeX < getX())
				{
					direction = 4;
					move(world.getScene().layers[1], 4, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
				}
				if (homeY > getY())
				{
					direction = 2;
					move(world.getScene().layers[1], 2, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
				}
				else if (homeY < getY())
				{
					direction = 1;
					move(world.getScene().layers[1], 1, GameConfig.stepSize, GameConfig.chaseRange, GameConfig.stepSize, true, true, true);
				}
			}
			else
			{
				if (gaveUpChase)
				{
					gaveUpChase = false;
				}
				if (stepsLeft > 0)
				{
					// A blocked step ends the walk early; either way, wanderTimer then runs to
					// time the pause before the next walk.
					if (move(world.getScene().layers[1], direction, GameConfig.stepSize, 0, 0, true, true, true))
					{
						stepsLeft--;
					}
					else
					{
						stepsLeft = 0;
					}
					if (stepsLeft == 0)
					{
						wanderTimer.run();
					}
				}
				else if (wanderTimer.getRemaining() == 0L)
				{
					// pick a random direction and step count that stays inside the wander area
					int steps = Util.randomInt(GameConfig.wanderStepsMin, GameConfig.wanderStepsMax);
					int dirIndex = Util.randomInt(0, 3);
					int dist = GameConfig.stepSize * steps;
					// The walk is accepted only if its end point stays inside wanderRadius of
					// home; otherwise nothing happens and a new pick is tried on a later update.
					// For dirIndex, 0 is up, 1 down, 2 left and 3 right.
					if (Util.isNear(dirIndex == 2 ? getX() - dist : dirIndex == 3 ? getX() + dist : getX(), dirIndex == 0 ? getY() - dist : dirIndex == 1 ? getY() + dist : getY(), homeX, homeY, GameConfig.wanderRadius))
					{
						stepsLeft = steps;
						switch (dirIndex)
						{
							case 2:
								direction = 4;
								break;

							case 1:
								direction = 2;
								break;

							case 0:
								direction = 1;
								break;

							case 3:
								direction = 8;
								break;
						}
						wanderTimer.setDuration(Util.randomInt(GameConfig.wanderDelayMin, GameConfig.wanderDelayMax));
						// reset holds the timer at a new random delay until the walk ends and run
						// is called above.
						wanderTimer.reset();
					}
				}
			}
			// A fresh copy is made per change, so facing clips do not share frame state.
			if (oldDirection != direction)
			{
				switch (direction)
				{
					case 1:
						setAnimation(Animation.copyOf(resources.getAnimation((new StringBuffer(String.valueOf(baseName))).append("_up").toString())));
						break;

					case 2:
						setAnimation(Animation.copyOf(resources.getAnimation((new StringBuffer(String.valueOf(baseName))).append("_down").toString())));
						break;

					case 4:
						setAnimation(Animation.copyOf(resources.getAnimation((new StringBuffer(String.valueOf(baseName))).append("_left").toString())));
						break;

					case 8:
						setAnimation(Animation.copyOf(resources.getAnimation((new StringBuffer(String.valueOf(baseName))).append("_right").toString())));
						break;
				}
			}
		}
		return true;
	}

	public final void render(Graphics graphics, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		if (!world.isMonsterVisible())
		{
			return;
		}

		// An engaged monster is not drawn until it goes home.
		if (!engaged)
		{
			super.render(graphics, x, y, clipX, clipY, clipW, clipH);
		}
	}

	public final void resumeAnim()
	{
		respawnTimer.run();
	}

	public final void pauseAnim()
	{
		respawnTimer.hold();
	}

	/**
	 * Does nothing, so only the constructor's direct super.setFrames call sets the frames.
	 */
	public final void setFrames(Image frames[])
	{
	}

	public final boolean isEngaged()
	{
		return engaged;
	}

	/**
	 * Sets the respawn countdown back to its full delay and lets it run.
	 */
	public final void engage(boolean unused)
	{
		respawnTimer.reset();
		respawnTimer.run();
		engaged = true;
	}

}
