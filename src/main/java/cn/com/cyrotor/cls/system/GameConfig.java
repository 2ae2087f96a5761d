/*
 * Fixed game data: an item table whose rows hold name, kind, price, text, effect and, for weapons,
 * an action column, plus numbers that tune how map monsters move and respawn.
 */
package cn.com.cyrotor.cls.system;

/**
 * 游戏配置：物品表与地图怪物的参数。
 */
public final class GameConfig {

    /**
     * 物品表：名字、类别（武器/恢复/成长/特殊/任务）、价格、说明、效果，武器另有动作
     * "出招1|受击1|出招2|受击2"。特殊物品的效果是三段战斗脚本，按白展堂|吕秀才|郭芙蓉的顺序。
     */
    public static final String[][] itemTable = {
            { "木棍", "武器", "20", "结实的木棍", "setStrengthExtra(10)", "attack|beaten1|null|null" },
            { "飞刀", "武器", "30", "远距离投掷", "setAccuracyExtra(10)", "null|null|throw_light|beaten_knife" },
            { "金创药", "恢复", "10", "恢复100点生命", "restoreHP(100)" },
            { "霹雳弹", "特殊", "40", "炸伤敌人",
                    "script.openScriptList;player.jumpToTarget;player.setSequence(attack);script.break;"
                            + "player.setTargetSequence(beaten1);script.break;player.damageTarget(80);"
                            + "player.jumpBack;player.freeze;script.closeScriptList"
                            + "|script.openScriptList;player.setSequence(skill);script.break;"
                            + "player.setAllTargetsSequence(beaten1);script.break;player.damageAllTargets(50);"
                            + "player.freeze;script.closeScriptList"
                            + "|script.openScriptList;player.jumpToTarget;player.setSequence(attack);script.break;"
                            + "player.setTargetSequence(beaten);script.break;player.damageTarget(100);"
                            + "player.jumpBack;player.freeze;script.closeScriptList" } };

    // 地图怪物：重生等待、游荡间隔、每步像素、追击/拴绳/游荡半径、每次游荡步数
    public static final int respawnDelay = 10000;
    /**
     * Wait before a wander step, picked between these bounds in milliseconds.
     */
    public static final int wanderDelayMin = 1000;
    public static final int wanderDelayMax = 3000;
    public static final int stepSize = 8;
    /**
     * The chase range is below the leash range, so a monster starts chasing within 64 pixels and
     * may be pulled back beyond 128.
     */
    public static final int chaseRange = 64;
    public static final int leashRange = 128;
    public static final int wanderRadius = 48;
    /**
     * Number of steps in one wander, from 1 to 4 inclusive.
     */
    public static final int wanderStepsMin = 1;
    public static final int wanderStepsMax = 4;
}
