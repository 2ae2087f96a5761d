/*
 * Drives one combatant. Each turn calls tick for status effects, engage starts an attack, and
 * updateState, called every frame, advances the clip and acts on frame payloads ("hit", "shoot",
 * "damage"). An attacker calls the target's takeHit, which stores the damage until the target's
 * own clip reaches its "damage" frame. The unit listens to its own clip, so onFrame runs when a
 * cycle ends and mostly returns the unit to standing. returnPending keeps an attacker in place
 * until its target stands again or dies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A combatant on the battle screen; state is 0 stand, 1 melee, 2 ranged, 3 hit, 4 dodge, 5 dead, 6
 * finished, 7 charging (the critical's "charge" before its attack).
 */
public class BattleUnit implements AnimListener
{

	private ResourceLoader actionResources;

	private ResourceLoader specialResources;

	private Animation anim;

	private String actionName;

	private String hitName;

	private int statusType;

	private int statusTurns;

	private Image images[];

	private String name;

	private int hp;

	private int maxHp;

	private int attackPower;

	private int speed;

	private int armor;

	private int agility;

	private int x;

	private int y;

	private final int homeX;

	private final int homeY;

	private final int baseAttack;

	private final int baseSpeed;

	private final int baseArmor;

	private final int baseAgility;

	private int state;

	private int numbTurns;

	private int poisonTurns;

	private int weakTurns;

	private int pendingDamage;

	private BattleUnit target;

	private BattleUnit targets[];

	private boolean ready;

	private boolean finished;

	private boolean hitDone;

	private boolean shooting;

	private boolean damageDone;

	/**
	 * Set when an attack is over; updateState then sends the unit home once the target is standing
	 * or dead.
	 */
	private boolean returnPending;

	private Projectile projectile;

	public BattleScreen screen;

	public BattleUnit(String name, int health, int maxHealth, int attack, int speed, int defense, int agility, int x, int y, ResourceLoader actionResources, ResourceLoader specialResources, Image spriteImage[])
	{
		this.name = name;
		hp = health;
		maxHp = maxHealth;
		attackPower = attack;
		baseAttack = attack;
		this.speed = speed;
		baseSpeed = speed;
		armor = defense;
		baseArmor = defense;
		this.agility = agility;
		baseAgility = agility;
		this.x = x;
		homeX = x;
		this.y = y;
		homeY = y;
		this.actionResources = actionResources;
		this.specialResources = specialResources;
		images = spriteImage;
		target = null;
		targets = null;
		ready = false;
		stand();
	}

	public void render(Graphics graphics)
	{
		anim.draw(graphics, images, x, y, 0, 0, 240, 320, null);
		if (projectile != null && !projectile.isDone())
		{
			projectile.draw(graphics);
		}
		
		if(state == 0)
		{
			  // Status icons stack downward from 60 px above y, 13 px apart, in numb, poison, weak
			  // order, and are drawn only while standing.
			  int iconY = y - 60;
			  
			  if(numbTurns > 0)
			  {
		          if(screen != null)
		          {
		          	screen.drawNamedImage(graphics, "numb",x-30,iconY);
		          }
		          iconY += 13;
			  }
	          
	          if(poisonTurns > 0)
	          {
		          if(screen != null)
		          {
		          	screen.drawNamedImage(graphics, "poison",x-30,iconY);
		          }
		          iconY += 13;
	          }
	          
	          if(weakTurns > 0)
	          {
		          if(screen != null)
		          {
		          	screen.drawNamedImage(graphics, "weak",x-30,iconY);
		          }
	          }
		}
	}

	public final void updateState()
	{
		anim.advance();
       
        if(returnPending && (target.state == 0 || target.isDead()))
        {
            returnPending = false;
        	reset();
        }
        
		switch(state)
		{
		case 1:
			// hitDone lets the hit land once per swing; onFrame clears it when the swing's cycle
			// ends.
			if ((!hitDone) && anim.currentFrame().payload != null && anim.currentFrame().payload.equals("hit"))
			{
				target.takeHit(attack(),hitName);
				hitDone = true;
				
			}
			break;

		case 2:
			if ((!shooting) && anim.currentFrame().payload != null && anim.currentFrame().payload.equals("shoot"))
			{
				    String weapon = ""; 
					Animation shotClip = null;
					
					// An actionName such as "x_heavy" gives weapon "heavy", which passes 6 and
					// true to Projectile; "light" passes 4 and anything else passes 2. The flight
					// clip is looked up in specialResources by the text after hitName's
					// underscore. Unless both names have an underscore past index 0, weapon stays
					// empty and the clip is null.
					if (actionName.indexOf("_") > 0 && hitName.indexOf("_") > 0)
					{
						weapon = actionName.substring(actionName.indexOf("_") + 1);
						shotClip = specialResources.getAnimation(hitName.substring(hitName.indexOf("_") + 1));
					}
				
					// The shot starts 40 px from the shooter and ends 40 px short of the target on
					// the facing side, both 60 px above y.
					boolean targetOnLeft = (x > target.x);
				
					projectile = new Projectile(shotClip, images, (targetOnLeft ? x - 40 : x + 40), y - 60, (targetOnLeft ? target.x + 40 : target.x - 40), target.y - 60, weapon.equals("light") ? 4 : weapon.equals("heavy") ? 6 : 2, weapon.equals("heavy"));
		              
					shooting = true;
			 }
			 break;
		case 3:
			if(!damageDone && anim.currentFrame().payload != null && anim.currentFrame().payload.equals("damage"))
			{
				damage(pendingDamage);
				pendingDamage = 0;
				damageDone = true;
			}
			break;
		default:
			break;
		}
		// This sits outside the switch because onFrame may already have set the shooter back to
		// standing while the projectile flies. The hit lands when the projectile arrives, or at
		// once if there is none.
		if (shooting)
		{
			if (projectile == null || projectile.isDone())
			{
				target.takeHit(attack(),hitName);

				shooting = false;
                returnPending = true;
			}
			else
			{
				projectile.update();
			}
		}
      
	}

	public final boolean usesImage(int index)
	{
		return actionResources.usesImage(index);
	}

	public final boolean isReady()
	{
		return ready;
	}

	public void reset()
	{
		stand();
		resetPosition();
		ready = false;
	}

	/**
	 * Called once per turn. With numbTurns 2, the first tick leaves the unit not ready; the second
	 * brings it to 0 and makes it ready.
	 */
	public final void tick()
	{
		if(!isDead())
		{
			ready = true;
			if (numbTurns > 0)
			{
				ready = false;
				numbTurns--;
				if (numbTurns == 0)
				{
					ready = true;
				}
			}
			if (poisonTurns > 0)
			{
				// poison takes 2% of max hp, at least 1
				int poisonDamage = (maxHp * 2) / 100;
				// For example, maxHp 30 gives 60/100 = 0, which is raised to 1; maxHp 250 gives 5.
				if(poisonDamage == 0) poisonDamage = 1;
				damage(poisonDamage);
				poisonTurns--;
			}
			if (weakTurns > 0)
			{
				weakTurns--;
				if (weakTurns == 0)
				{
					// When weakness ends, all four stats go back to their base values.
					attackPower = baseAttack;
					speed = baseSpeed;
					armor = baseArmor;
					agility = baseAgility;
				}
			}
		}
	}

	public final void stand()
	{
		state = 0;
		playAnim("stand");
	}

	public void die()
	{
		hp = 0;
		numbTurns = 0;
		poisonTurns = 0;
		weakTurns = 0;
		ready = false;
		state = 5;
		// The clip plays once, so it stays on its last frame; onComplete does nothing in state 5.
		playAnimOnce("dead", 1);
	}

	public final void restoreHp(int health)
	{
		// Sets hp rather than adding to it, and calls stand even for a dead unit, which revives
		// it; the effect shows the requested amount, not the clamped hp.
		hp = health;
		if (hp > maxHp)
		{
			hp = maxHp;
		}
		stand();
		if(screen != null)
		{
			screen.addEffect(health, 800, x, y-80, 1, 222);
		}
	}

	public final void startAction(int attackType, String actionAnim, String hitAnim)
	{
		if(target != null && !target.isDead())
		{
			actionName = actionAnim;
			hitName = hitAnim;
			// The clip starts before the type is checked, so a type other than 0 or 1 plays it but
			// leaves the state unchanged.
			playAnim(actionName);
			if (attackType == 0)
			{
				moveToTarget();
				state = 1;
				return;
			}
			if (attackType == 1)
			{
				state = 2;
				return;
			}
		}
	}

	public void engage(BattleUnit target, int attackType, String actionAnim, String hitAnim, int status, int turns)
	{
		this.target = target;
		if (this.target == null || this.target.isDead())
		{
			return;
		}
		
		startAction(attackType, actionAnim, hitAnim);
		// The stored status is applied to the target when the action's cycle ends in onFrame.
		statusType = status;
		statusTurns = turns;

	}

	public void takeHit(int hit,String animName)
	{
		if (!isDead())
		{
			// A hit of 0 is a miss from attack and becomes a dodge.
			if (hit > 0)
			{
				state = 3;
				playAnim(animName);
				// The damage waits for this unit's "damage" frame. For example, hit 50, armor 20
				// and factor 9 give 27; a hit at or below armor gives 1.
				pendingDamage = hit - armor > 0 ? ((hit - armor) * Util.randomInt(9, 11)) / 10 : 1;
				return;
			}
			state = 4;
			playAnim("dodge");
			if(screen != null)
			{
				screen.addNamedEffect("dodge", 600, x, y-80, 1);
			}
		}
	}

	public int attack()
	{
		if (Util.rollChance(BattleCanvas.defaultAccuracy, 100)) 
		{
			return attackPower;
		}
		return 0;
	}

	public final void setTarget(BattleUnit t)
	{
		target = t;
	}

	public final void selectTarget(int index)
	{
		if (index >= 0 && index < targets.length)
		{
			target = targets[index];
		}
	}

	public final void setTargets(BattleUnit targets[])
	{
		this.targets = targets;
	}

	public final BattleUnit getTarget()
	{
		return target;
	}

	public final BattleUnit[] getTargets()
	{
		return targets;
	}

	public final void damage(int damage)
	{
		hp -= damage;
		if (hp <= 0)
		{
			hp = 0;
			die();
		}
		if(screen != null)
		{
			screen.addEffect(damage, 600, x, y-80, 2, 333);
		}
	}

	public final void heal(int heal)
	{
		// A dead unit gains nothing but still shows a 0 effect.
		if (!isDead())
		{
			hp += heal;
			if (hp > maxHp)
			{
				hp = maxHp;
			}
			if(screen != null)
			{
				screen.addEffect(heal, 800, x, y-80, 1, 222);
			}
		}
		else if(screen != null)
		{
			screen.addEffect(0, 800, x, y-80, 1, 222);
		}		
	}

	public final void startCharge(int count)
	{
		state = 7;
	}

	public final int getState()
	{
		return state;
	}

	public final String getName()
	{
		return name;
	}

	public final int getMaxHp()
	{
		return maxHp;
	}

	public final int getHp()
	{
		return hp;
	}

	public final int getAttack()
	{
		return attackPower;
	}

	public final int getSpeed()
	{
		return speed;
	}

	public final int getArmor()
	{
		return armor;
	}

	public final int getAgility()
	{
		return agility;
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	private void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void moveToTarget()
	{
		// The attacker stops 40 px from the target, on the side it came from.
		if (x > target.x)
		{
			setPosition(target.x + 40, target.y);
		}
		else
		{
			setPosition(target.x - 40, target.y);
		}
	}

	public final void resetPosition()
	{
		setPosition(homeX, homeY);
	}

	// status codes: 11 numb, 12 poison, 13 weak
	private void applyStatus(int status, int turns)
	{
		if (!isDead())
		{
			switch (status)
			{
			case 11:
				ready = false;
				numbTurns = turns;
				break;

			case 12:
				poisonTurns = turns;
				break;

			case 13:
				weakTurns = turns;
				// Scaling starts from the base values, so a repeated weakness does not compound:
				// base 25 gives 22.
				attackPower = (baseAttack * 9) / 10;
				speed = (baseSpeed * 9) / 10;
				armor = (baseArmor * 9) / 10;
				agility = (baseAgility * 9) / 10;
				break;
			}
		}
	}

	public final boolean isDead()
	{
		return state == 5;
	}

	public final void playAnim(String name)
	{
		// Copying gives the unit its own frame index and timer. Setting the listener is what
		// routes cycle ends to onFrame and onComplete.
		anim = Animation.copyOf(actionResources.getAnimation(name));
		anim.setListener(this);
		anim.play();
	}

	public final void playAnimOnce(String name, int times)
	{
		playAnim(name);
		// A repeat count of 1 plays one cycle and then fires onComplete.
		anim.setRepeat(1);
	}

	public final void finish()
	{
		state = 6;
		finished = true;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Runs when a cycle of the current clip ends, not on every frame.
	 */
	public void onFrame(Animation animation)
	{
		switch (state)
		{
		case 0:
			return;

		case 1:
			// The melee clip freezes and the unit stays beside the target until updateState sees
			// returnPending.
			animation.pause();
			hitDone = false;

			if (statusType > 0 && statusTurns > 0)
			{
				target.applyStatus(statusType, statusTurns);
				statusType = 0;
				statusTurns = 0;
			}
            returnPending = true;
            break;
		case 2:
			animation.pause();
			stand();
			if (statusType > 0 && statusTurns > 0)
			{
				target.applyStatus(statusType, statusTurns);
				statusType = 0;
				statusTurns = 0;
				return;
			}
			break;

		case 3:
			animation.pause();
			damageDone = false;
			stand();
			return;

		case 4:
			animation.pause();
			stand();
			break;

		default:
			
			return;
		}
	}

	/**
	 * Fires when the clip's repeat count runs out; in state 6 it clears finished and stands.
	 */
	public void onComplete(Animation animation)
	{
		switch (state)
		{
		case 6:
			finished = false;
			stand();
			break;

		default:
			break;
		}
	}

}
