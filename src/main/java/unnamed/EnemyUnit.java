package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy that picks its target at random, weighted by target stats, and picks its attack from a
 * table of string rows.
 */
public final class EnemyUnit
    extends BattleUnit
{

    private String[][] encounterTable;

    private int hpGain;

    private int level;

    public EnemyUnit( final String name, final int hpMax, final int hp, final int atk, final int acc, final int def,
                      final int eva, final int x, final int y, final ResourceLoader weapons,
                      final ResourceLoader skills, final Image[] frames, final String[][] encounterTable )
    {
        super( name, hpMax, hp, atk, acc, def, eva, x, y, weapons, skills, frames );
        this.encounterTable = encounterTable;
    }

    public final void render( final Graphics graphic )
    {
        super.render( graphic );
        if ( getState() == 0 )
        {
            // health bar: white frame with a red fill proportional to the remaining hp
            graphic.setClip( 0, 0, 240, 320 );
            graphic.setColor( 0xFFFFFF );
            graphic.fillRect( this.getX() - 26,
                              this.getY() - 20,
                              5, 20 );

            graphic.setColor( 0xFF0000 );
            // The fill height is 18*hp/maxHp. For example, hp 50 of 100 gives 9 pixels, drawn from
            // the bottom of the 20-pixel frame upward.
            graphic.fillRect( this.getX() - 25,
                              this.getY() - 1 - 18 * this.getHp() / this.getMaxHp(),
                              3,
                              18 * this.getHp() / this.getMaxHp() );
        }
    }

    public final int attack()
    {
        // Each level from the chosen table row adds to the hit chance; hpGain adds to the damage.
        if ( Util.rollChance( BattleCanvas.defaultAccuracy + level, 100 ) )
        {
            return getAttack() + hpGain;
        }
        return 0;
    }

    public final void reset()
    {
        hpGain = 0;
        level = 0;
        super.reset();
    }

    public final void chooseEncounter()
    {
        if ( getTargets() != null )
        {
            int totalGain = 0;
            final int[] gains = new int[getTargets().length];

            // weight each living target; the target is picked at random by weight
            for ( int i = 0; i < gains.length; i++ )
            {
                if ( getTargets()[i] == null || getTargets()[i].isDead() )
                {
                    gains[i] = 0;
                }
                else
                {
                    // Wounded targets weigh more because maxHp/hp grows as hp drops. For example,
                    // atk 20, armor 10 and hp 25 of 100 give 20+4=24. The division needs armor and
                    // hp above 0.
                    gains[i] = getTargets()[i].getAttack() * 10 / getTargets()[i].getArmor()
                                    + getTargets()[i].getMaxHp() / getTargets()[i].getHp();
                }
                totalGain += gains[i];
            }
            // If every target is dead, the total weight is 0 and the random range runs from 1 to
            // 0.
            int randGain = Util.randomInt( 1, totalGain );
            int loss = 0;
            for ( int i = 0; i < gains.length; i++ )
            {
                if ( ( loss += gains[i] ) >= randGain )
                {
                    selectTarget( i );
                    break;
                }
            }
            randGain = Util.randomInt( 0, encounterTable.length - 1 );
            // Row layout: [0] attack kind, where the listed text selects 0 and anything else 1;
            // [1] and [2] are passed on; [3] is a percent of attack added as bonus damage; [4] is
            // the level.
            hpGain = getAttack() * Integer.parseInt( encounterTable[randGain][3] ) / 100;
            level = Integer.parseInt( encounterTable[randGain][4] );
            super.startAction( encounterTable[randGain][0].equals( "\u8fd1" )
                                  ? 0 : 1,
                              encounterTable[randGain][1], encounterTable[randGain][2] );
        }
        else
        {
            reset();
        }
    }
}
