/*
 * Player-side battle unit that picks a skill by weighted random, applies the skill's text-encoded
 * effects and may chain up to two combo attacks. attackWith chooses the skill and rolls a
 * critical. A critical first plays a charge, and onComplete starts the attack when the charge
 * ends; otherwise the attack starts at once. After the action, reset clears the extras and either
 * rolls a combo, which replays through playRandomAttack and returns early, or clears the skill and
 * combo state before the parent reset. Action points rise on damaging hits and through gainAP,
 * capped at maxActionPoints.
 */
package unnamed;

import cn.com.cyrotor.cls.system.GameConstants;
import javax.microedition.lcdui.Image;

/**
 * 我方战斗单位：可选技能、连击机制
 */
public final class HeroUnit extends BattleUnit {
    // 可选技能列表
    private Skill[] skills;
    /**
     * Skill chosen for the current attack. null selects the plain attack and stops reset from
     * rolling a combo.
     */
    private Skill currentTarget;
    private int actionPoints;
    private int maxActionPoints;
    /**
     * Set by skill effects or by engage and zeroed in reset. attack adds strengthExtra to damage
     * and accuracyExtra to the hit percentage.
     */
    private int strengthExtra;
    private int accuracyExtra;
    private boolean critical;
    /**
     * Combos already chained in this action. reset allows another only while this is below 2, so
     * at most two follow-ups happen.
     */
    private int comboCount;
    private Inventory skillSet;

    public HeroUnit(String name, int hp, int maxHp, int attack, int speed, int defense, int agility, int x, int y, ResourceLoader actionResources, ResourceLoader specialResources, Image[] images, int ap, int maxAp) {
        super(name, hp, maxHp, attack, speed, defense, agility, x, y, actionResources, specialResources, images);
        this.actionPoints = ap;
        this.maxActionPoints = maxAp;
        this.strengthExtra = 0;
        this.accuracyExtra = 0;
        this.critical = false;
        this.comboCount = 0;
    }

    private void playRandomAttack() {
        String hitAnim;
        int attackType;
        String actionAnim;
        int type;
        // With no skill chosen, the attack falls back to type 0 with the plain "attack" animation
        // and "beaten1" hit animation.
        if(currentTarget == null) {
            attackType = 0;
            actionAnim = "attack";
            hitAnim="beaten1";
        } else {
            // Skill effects are applied before the attack plays, so the strength and accuracy
            // extras are in place when attack runs.
            applyEffects(currentTarget.getEffect());
            // Type 2 is resolved to 0 or 1 by a random roll and passed back through setType, which
            // reset later reads with getType. Type 0 takes the skill's first animation pair, any
            // other value the second.
            if((type = currentTarget.getType()) == 2) {
                type = Util.randomInt(0, 1);
            }
            currentTarget.setType(type);
            attackType=type;
            actionAnim=type==0?currentTarget.getFirstAnim():currentTarget.getSecondAnim();
            hitAnim=type==0?currentTarget.getFirstHitAnim():currentTarget.getSecondHitAnim();
        }
        startAction(attackType, actionAnim,hitAnim);
    }

    // ------------------------------------------------------------------

    /**
     * 按权重从技能列表中随机选择一个技能并出招
     */
    public final void attackWith(BattleUnit unit, Inventory skillSet) {
        // Returns early for a missing or dead target, leaving skills, currentTarget and critical
        // from the previous action.
        if (unit == null || unit.isDead()) {
            return;
        }
        this.skillSet = skillSet;
        this.skills = (Skill[]) this.skillSet.getItems(0);
        setTarget(unit);

        if (this.skills != null) {
            // 按权重加权随机
            Skill[] options = this.skills;
            int totalWeight = 0;
            for (int i = 0; i < options.length; i++) {
                totalWeight += options[i].getWeight();
            }
            // Weighted pick. With weights 3, 1, 6 (total 10), a roll of 4 passes 3 on the first
            // skill and reaches 4 on the second, which is selected; rolls of 5 to 10 land on the
            // third.
            int r = Util.randomInt(1, totalWeight);
            int acc = 0;
            Skill selected = null;
            for (int i = 0; i < options.length; i++) {
                acc += options[i].getWeight();
                if (acc >= r) {
                    selected = options[i];
                    break;
                }
            }
            currentTarget = selected;

            // 标志 4 未置位时消耗技能
            if (!GameConstants.isFeeMarked(4)) {
                this.skillSet.removeItem(currentTarget, 1);
            }
        } else {
            currentTarget = null;
        }

        // 重击判定：敏捷/4，上限 40
        int critRate = getAgility() / 4;
        // Agility 100 gives 100/4 = 25% crit chance. Agility 200 gives 50, which is capped to 40.
        critical = critRate < 40 ? Util.rollChance(critRate, 100) : Util.rollChance(40, 100);
        
        // A critical goes through startCharge(7) and the "charge" animation; the attack itself is
        // played from onComplete once state 7 finishes.
        if (critical) {
            startCharge(7);
            playAnim("charge");
        } else {
            playRandomAttack();
        }
    }

    public final void takeHit(int damage, String animName) {
        // Only damaging hits grant the 6 action points, so a miss (0 damage) gives none.
        if (damage > 0) {
            actionPoints += 6;
            if (actionPoints > maxActionPoints) {
                actionPoints = maxActionPoints;
            }
        }
        super.takeHit(damage, animName);
    }

    /**
     * 骰命中：命中率 = 默认 + 额外
     */
    public final int attack() {
        System.out.println("命中:"+BattleCanvas.defaultAccuracy+"+"+accuracyExtra);
        // Hit chance is a percentage roll. Damage is attack plus strengthExtra, and a critical
        // multiplies it by 1.5 with integer division: (30 + 3) * 15 / 10 = 49.
        if (Util.rollChance(BattleCanvas.defaultAccuracy + accuracyExtra, 100)) {
            System.out.println((critical?"重击:":"普通:")+getAttack()+"+"+strengthExtra);
            if (critical) {
                return (getAttack() + strengthExtra) * 15 / 10;
            }
            return getAttack() + strengthExtra;
        }
        System.out.println("未命中");
        return 0;
    }

    // ------------------------------------------------------------------

    public final void die() {
        actionPoints = 0;
        super.die();
    }

    public final void reset() {
        // The extras are cleared before the combo roll, and a combo re-applies its skill's effects
        // through playRandomAttack, so a follow-up only gets the extras its own skill sets.
        strengthExtra = 0;
        accuracyExtra = 0;

        // 连击判定：有当前技能、目标存活、连击次数<2，且标志 7 置位或通过概率（敏捷/3，上限 60）
        int chance;
        // Agility 90 gives 90/3 = 30% combo chance. Agility 240 gives 80, which is capped to 60.
        if (currentTarget != null && getTarget().getHp() > 0 && comboCount < 2
                && (GameConstants.isFeeMarked(7) ? true
                        : (chance = getAgility() / 3) < 60 ? Util.rollChance(chance, 100) : Util.rollChance(60, 100))) {
            if (currentTarget.getType() == 0) {
                // 技能类型为 0：直接用当前技能再次出招
                comboCount++;
                System.out.println("--连击--");
                if (screen != null) {
                    screen.addNamedEffect("combo", 600, getX(), getY() - 80, 1);
                }
                // Repeating a type-0 skill does not remove another copy from skillSet, unlike the
                // reselection path below.
                playRandomAttack();
                return;
            }

            // 从同类型技能中重新选择一个
            this.skills = (Skill[]) skillSet.getItems(0);
            if (this.skills != null) {
                // 按权重加权随机
                Skill[] options = this.skills;
                // Only skills of the last skill's type are weighted. If none has positive weight,
                // selected stays null and the action ends with the normal reset below.
                int targetType = currentTarget.getType();
                int totalWeight = 0;
                for (int i = 0; i < options.length; i++) {
                    if (options[i].getType() == targetType) {
                        totalWeight += options[i].getWeight();
                    }
                }
                Skill selected = null;
                if (totalWeight > 0) {
                    int r = Util.randomInt(1, totalWeight);
                    int acc = 0;
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].getType() == targetType) {
                            acc += options[i].getWeight();
                            if (acc >= r) {
                                selected = options[i];
                                break;
                            }
                        }
                    }
                }
                currentTarget = selected;
            } else {
                currentTarget = null;
            }

            if (currentTarget != null) {
                if (!GameConstants.isFeeMarked(4)) {
                    skillSet.removeItem(currentTarget, 1);
                }
                comboCount++;
                System.out.println("--连击--");
                if (screen != null) {
                    screen.addNamedEffect("combo", 600, getX(), getY() - 80, 1);
                }
                playRandomAttack();
                return;
            }
        }

        // Reached when no combo happens. Clearing critical, the combo count and the skill lets the
        // next attackWith start fresh.
        critical = false;
        comboCount = 0;
        currentTarget = null;
        super.reset();
    }

    public final void consumeAp(int amount) {
        actionPoints -= amount;
        if (actionPoints < 0) {
            actionPoints = 0;
        }
    }

    public final int getActionPoints() {
        return actionPoints;
    }

    public final void applyEffects(String effects) {
        // effects looks like fn(a,b);fn(c). Each entry must contain '(' and ')', or substring
        // throws, and numeric arguments must parse as int. Unknown names are ignored.
        String[] effectArray = Util.split(effects, ";");
        for (int i = 0; i < effectArray.length; i++) {

            String fn = effectArray[i].substring(0, effectArray[i].indexOf("("));
            String[] args = Util.split(effectArray[i].substring(effectArray[i].indexOf("(") + 1, effectArray[i].indexOf(")")), ",");
            if (fn.equals("backToLife")) {
                restoreHp(Integer.parseInt(args[0]));
            } else if (fn.equals("setStrengthExtra")) {

                // A truncated percentage of current attack: attack 80 with argument 25 gives 20.
                strengthExtra = getAttack() * Integer.parseInt(args[0]) / 100;
            } else if (fn.equals("setAccuracyExtra")) {
                accuracyExtra = Integer.parseInt(args[0]);
            } else if (fn.equals("restoreHP")) {
                heal(Integer.parseInt(args[0]));
            } else if (fn.equals("gainAP")) {
                int points = Integer.parseInt(args[0]);
                // A dead unit gains no points and shows a 0 popup instead.
                if (!isDead()) {
                    actionPoints += points;
                    if (actionPoints > maxActionPoints) {
                        actionPoints = maxActionPoints;
                    }
                    if (screen != null) {
                        screen.addEffect(points, 800, getX(), getY() - 80, 1, 222);
                    }
                } else if (screen != null) {
                    screen.addEffect(0, 800, getX(), getY() - 80, 1, 222);
                }
            }
        }
    }

    // ------------------------------------------------------------------

    public final void engage(BattleUnit target, int attackType, String actionAnim, String hitAnim, int status, int turns) {
        setTarget(target);
        // The doubled extra makes attack deal attack + 2 × attack, and an accuracyExtra of 100
        // adds a full 100 to the hit percentage.
        strengthExtra = getAttack() << 1;
        accuracyExtra = 100;
        super.engage(target, attackType, actionAnim, hitAnim, status, turns);
    }

    public final void onComplete(Animation anim) {
        switch (getState()) {
            case 7: // 蓄力状态：暂停动画后出招
                anim.pause();
                playRandomAttack();
                return;
            default:
                super.onComplete(anim);
        }
    }
}
