/*
 * An enemy in battle that draws a health gauge while in state 0, picks a target and a move from
 * its attack table on each turn, and rolls its own hits. chooseAction stores a damage bonus and a
 * hit bonus from one random table row, attack reads both, and reset sets them back to 0. An attack
 * made after reset uses only the base attack and the default accuracy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyUnit
    extends BattleUnit
{

    /**
     * Each row needs at least five strings. Column 0 picks action kind 0 or 1, columns 1 and 2 go
     * to startAction, column 3 is a percentage of attack added as damage, and column 4 is an
     * integer added to the hit chance.
     */
    private String[][] attackTable;

    private int bonusDamage;

    private int level;

    public EnemyUnit( final String name, final int hp, final int maxHp, final int attack, final int speed, final int defense,
                      final int agility, final int x, final int y, final ResourceLoader actionResources,
                      final ResourceLoader specialResources, final Image[] frames, final String[][] attackTable )
    {
        super( name, hp, maxHp, attack, speed, defense, agility, x, y, actionResources, specialResources, frames );
        this.attackTable = attackTable;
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
            // The fill is scaled to an 18-pixel height and grows upward from one pixel above the
            // frame's bottom. For example, hp 50 of maxHp 100 gives 18*50/100 = 9 pixels.
            // Multiplying before dividing keeps precision, but 1 hp of 100 still rounds down to an
            // empty bar.
            graphic.fillRect( this.getX() - 25,
                              this.getY() - 1 - 18 * this.getHp() / this.getMaxHp(),
                              3,
                              18 * this.getHp() / this.getMaxHp() );
        }
    }

    public final int attack()
    {
        // Each level from the chosen table row adds to the hit chance; bonusDamage adds to the damage.
        if ( Util.rollChance( BattleCanvas.defaultAccuracy + level, 100 ) )
        {
            // A missed roll returns 0 damage.
            return getAttack() + bonusDamage;
        }
        return 0;
    }

    public final void reset()
    {
        bonusDamage = 0;
        level = 0;
        super.reset();
    }

    public final void chooseAction()
    {
        if ( getTargets() != null )
        {
            int totalWeight = 0;
            final int[] weights = new int[getTargets().length];

            // weight each living target; the target is picked at random by weight
            for ( int i = 0; i < weights.length; i++ )
            {
                if ( getTargets()[i] == null || getTargets()[i].isDead() )
                {
                    weights[i] = 0;
                }
                else
                {
                    // Stronger and more wounded targets weigh more. For example, attack 30, armor
                    // 10, maxHp 100 and hp 25 give 30*10/10 + 100/25 = 34. Null or dead targets
                    // get weight 0.
                    weights[i] = getTargets()[i].getAttack() * 10 / getTargets()[i].getArmor()
                                    + getTargets()[i].getMaxHp() / getTargets()[i].getHp();
                }
                totalWeight += weights[i];
            }
            int roll = Util.randomInt( 1, totalWeight );
            int acc = 0;
            for ( int i = 0; i < weights.length; i++ )
            {
                // This is a pick by cumulative weight. With weights 0, 34 and 10 (total 44), a
                // roll of 20 picks index 1 and a roll of 40 picks index 2. A zero weight never
                // raises acc, so a dead target can't be reached.
                if ( ( acc += weights[i] ) >= roll )
                {
                    selectTarget( i );
                    break;
                }
            }
            roll = Util.randomInt( 0, attackTable.length - 1 );
            // Column 3 is a percentage of attack. For example, attack 40 with "25" gives a bonus
            // of 10.
            bonusDamage = getAttack() * Integer.parseInt( attackTable[roll][3] ) / 100;
            level = Integer.parseInt( attackTable[roll][4] );
            // Kind 0 is chosen only when column 0 equals the one-character marker. Any other value
            // gives kind 1.
            super.startAction( attackTable[roll][0].equals( "\u8fd1" )
                                  ? 0 : 1,
                              attackTable[roll][1], attackTable[roll][2] );
        }
        else
        {
            // With no target list the unit does not act and its per-turn bonuses are cleared.
            reset();
        }
    }
}
