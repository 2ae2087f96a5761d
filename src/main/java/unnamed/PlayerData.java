/*
 * Holds one character's stats and equipment names, loaded from a key=value config whose attribute
 * values are formulas of the level. The level is recorded in a Storage instance as lv. recalculate
 * then evaluates each formula through it into the base stats, so the level must be set before
 * recalculate runs. Each effective stat is its base plus a bonus that only changes through the
 * add*Bonus methods. HP and rage are clamped to their maxima in every setter and adder. addExp
 * handles level-ups and recurses to carry overflow experience.
 */
package unnamed;

import cn.com.cyrotor.cls.system.GameConstants;

/**
 * 玩家角色数据：等级/经验/HP/攻击/顽力/身法/运气 属性、头像、描述
 */
public final class PlayerData {
    private String name;
    private boolean enabled;
    private int level; // 等级
    private int exp; // 当前经验
    private int maxExp; // 升级所需经验
    private int moveSpeed; // 移动速度
    private int rideSpeed;
    private int hp; // HP
    private int baseMaxHp; // 基础最大HP
    private int anger; // 怒气值
    private int maxAnger; // 最大怒气值

    // 基础属性
    private int baseAtk; // 基础攻击力
    private int baseAgility;
    private int baseDefense; // 基础顽力
    private int baseLuck; // 基础运气

    // 额外增益（装备加成等）
    private int hpBonus = 0;
    private int atkBonus = 0;
    private int agilityBonus = 0;
    private int defenseBonus = 0;
    private int luckBonus = 0;

    // 配置项，公式
    public String levelUpExp;
    public String maxHpConfig;
    public String attackConfig;
    public String agilityConfig;
    public String defenseConfig;
    public String luckConfig;
    // 公式解析器
    private Storage stats;
    // 法力、命中、闪避、暴击
    private int mp, maxMp, accuracy, evasion, critical;
    // 状态说明
    public String statusText;
    // 装备：武器、衣服、头盔、鞋、项链、戒指
    public String weapon = "无", armor = "无", helmet = "无", shoes = "无", necklace = "无", ring = "无";
    // 详细介绍
    private String description;
    // 头像
    private ResourceLoader avatar;
    // 头像名
    public String avatarName;

    public PlayerData() {
        this.enabled = true;
        this.stats = new Storage();
    }

    /**
     * 从配置文件加载玩家数据
     */
    public final void load(String cfgPath) {
        // Every numeric key read here must exist and hold an integer, or Integer.parseInt throws.
        // 头像 must also exist, because setAvatarName calls equals on it.
        PropertyMap cfg = new PropertyMap(cfgPath);
        this.avatarName = cfg.get("头像");
        setAvatarName(this.avatarName);
        this.name = cfg.get("名字");
        GameConstants.log(2, "loadConfig()配置文件加载：" + name);
        this.moveSpeed = Integer.parseInt(cfg.get("移动速度"));
        this.rideSpeed = Integer.parseInt(cfg.get("骑乘速度"));
        // The level must be recorded before recalculate, because the formulas read lv.
        setLevel(Integer.parseInt(cfg.get("初始等级")));
        this.exp = Integer.parseInt(cfg.get("初始经验"));
        this.levelUpExp = cfg.get("升级所需经验");
        this.maxHpConfig = cfg.get("最大生命值");
        this.attackConfig = cfg.get("武力");
        this.defenseConfig = cfg.get("顽力");
        this.agilityConfig = cfg.get("身法");
        this.luckConfig = cfg.get("运气");

        recalculate();

        // Rage starts at 0 out of 100 on every load.
        this.anger = 0;
        this.maxAnger = 100;
        // HP is refilled only after recalculate has set the new maximum.
        setHp(getMaxHp());
        this.description = cfg.get("人物介绍");
    }

    /**
     * 从等级公式解析属性并设置到玩家上
     */
    public final void recalculate() {
        GameConstants.log(2, "playerData.loadConfig()----"+this.maxHpConfig);
        GameConstants.log(2, "playerData.loadConfig()----"+(int)stats.getValue(this.maxHpConfig));
        // maxExp is re-evaluated for the current lv, so each level has its own experience
        // threshold.
        this.maxExp = (int) stats.getValue(this.levelUpExp);
        this.baseMaxHp = (int) stats.getValue(this.maxHpConfig);
        // The formula value is clamped by getMaxHp, so hp never exceeds baseMaxHp plus hpBonus.
        setHp((int) stats.getValue(this.maxHpConfig));
        // Formula results are truncated to int and then scaled by 10: a result of 12 becomes 120.
        this.baseAtk = (int) stats.getValue(this.attackConfig) * 10;
        this.baseDefense = (int) stats.getValue(this.defenseConfig) * 10;
        this.baseAgility = (int) stats.getValue(this.agilityConfig) * 10;
        this.baseLuck = (int) stats.getValue(this.luckConfig) * 10;
    }

    // ----------------------------- 基础信息 -----------------------------------

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final ResourceLoader getPortrait() {
        return avatar;
    }

    public final int getWalkSpeed() {
        return moveSpeed;
    }

    public final void setWalkSpeed(int moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public final int getFlySpeed() {
        return rideSpeed;
    }

    public final void setFlySpeed(int rideSpeed) {
        this.rideSpeed = rideSpeed;
    }

    // ----------------------------- 等级/经验 -----------------------------------

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        // The level goes to the formula parser first, so later getValue calls see the new lv.
        stats.record("lv=" + level);
        this.level = level;
    }

    /**
     * 提升等级并重新计算属性、回满 HP
     */
    public final void gainExp(int amount) {
        // amount is added to the level, not to experience. Each call recomputes stats and refills
        // HP.
        setLevel(this.level + amount);
        recalculate();
        setHp(getMaxHp());
    }

    public final int getExp() {
        return exp;
    }

    public final void setExp(int exp) {
        this.exp = exp;
    }

    /**
     * 添加经验，自动升级（支持连续升级）
     * @return true=升级，false=未升级
     */
    public final boolean addExp(int expAmount) {
        // maxExp is captured before any level-up, so the overflow passed down is measured against
        // the old threshold. With threshold 100, exp 90 and a gain of 150, the total 240 raises
        // the level by one, sets exp to 0, and addExp(140) is then tested against the new level's
        // threshold.
        int maxExp = this.maxExp;
        int currentLevel = this.level;
        int originalExp = this.exp + expAmount;
        boolean leveledUp;
        if (originalExp < maxExp) {
            // 经验不足以升级，直接添加返回
            this.exp = originalExp;
            leveledUp = false;
        } else if (GameConstants.isFeeMarked(500)) {
            // 标志 500 置位时不受等级上限限制，多余经验递归结转
            this.exp = 0;
            gainExp(1);
            addExp(originalExp - maxExp);
            leveledUp = true;
        } else if (currentLevel < 100) {
            // 升级后余额递归结转（支持溢出经验连续升级）
            this.exp = 0;
            gainExp(1);
            addExp(originalExp - maxExp);
            leveledUp = true;
        } else {
            // 满级，经验封顶
            this.exp = maxExp;
            leveledUp = false;
        }
        // true means at least this call leveled up. Further levels gained inside the recursion do
        // not change the result.
        return leveledUp;
    }

    public final int getMaxExp() {
        return maxExp;
    }

    // ----------------------------- 属性 -----------------------------------

    public final int getMaxHp() {
        return baseMaxHp + hpBonus;
    }

    /**
     * Changes only the base and does not re-clamp hp, so hp can exceed getMaxHp until the next
     * setHp or addHp.
     */
    public final void setMaxHp(int baseMaxHp) {
        this.baseMaxHp = baseMaxHp;
    }

    public final int getHp() {
        return hp;
    }

    public final void setHp(int hp) {
        // Clamps to 0..getMaxHp. With a max of 500, setHp(-20) stores 0 and setHp(900) stores 500.
        this.hp = Math.min(Math.max(hp, 0), getMaxHp());
    }

    public final void addHp(int delta) {
        this.hp = Math.min(Math.max(this.hp + delta, 0), getMaxHp());
    }

    public final int getRage() {
        return anger;
    }

    public final void setRage(int anger) {
        // Clamped to 0..maxAnger like HP. setMaxRage does not re-clamp the stored value.
        this.anger = Math.min(Math.max(anger, 0), this.maxAnger);
    }

    public final void restoreRage(int delta) {
        this.anger = Math.min(Math.max(this.anger + delta, 0), this.maxAnger);
    }

    public final int getMaxRage() {
        return maxAnger;
    }

    public final void setMaxRage(int maxAnger) {
        this.maxAnger = maxAnger;
    }

    public final int getAttack() {
        return baseAtk + atkBonus;
    }

    public final void setAttack(int baseAtk) {
        this.baseAtk = baseAtk;
    }

    public final int getDefense() {
        return baseDefense + defenseBonus;
    }

    public final void setDefense(int baseDefense) {
        this.baseDefense = baseDefense;
    }

    public final int getAgility() {
        return baseAgility + agilityBonus;
    }

    public final void setAgility(int baseAgility) {
        this.baseAgility = baseAgility;
    }

    public final int getLuck() {
        return baseLuck + luckBonus;
    }

    public final void setLuck(int baseLuck) {
        this.baseLuck = baseLuck;
    }

    // 增益属性
    public final void addHpBonus(int amount) {
        // Adds to the running bonus, so undoing a gain needs a matching negative amount.
        this.hpBonus += amount;
    }

    public final int getHpBonus() {
        return hpBonus;
    }

    public final void addAtkBonus(int amount) {
        this.atkBonus += amount;
    }

    public final int getAtkBonus() {
        return atkBonus;
    }

    public final void addAgilityBonus(int amount) {
        this.agilityBonus += amount;
    }

    public final int getAgilityBonus() {
        return agilityBonus;
    }

    public final void addDefenseBonus(int amount) {
        this.defenseBonus += amount;
    }

    public final int getStrengthBonus() {
        return defenseBonus;
    }

    public final void addLuckBonus(int amount) {
        this.luckBonus += amount;
    }

    public final int getLuckBonus() {
        return luckBonus;
    }

    public final int getMp() {
        return mp;
    }

    public final void setMp(int mp) {
        this.mp = mp;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    public final void setMaxMp(int maxMp) {
        this.maxMp = maxMp;
    }

    public final int getAccuracy() {
        return accuracy;
    }

    public final void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public final int getEvasion() {
        return evasion;
    }

    public final void setEvasion(int evasion) {
        this.evasion = evasion;
    }

    public final int getCritical() {
        return critical;
    }

    public final void setCritical(int critical) {
        this.critical = critical;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final String getDescription() {
        return description;
    }

    public final void setIntroduction(String description) {
        this.description = description;
    }

    // ----------------------------- 启用 -----------------------------------

    public final boolean isInTeam() {
        return enabled;
    }

    public final void setInTeam(boolean enabled) {
        this.enabled = enabled;
    }

    // ----------------------------- 头像 -----------------------------------

    public final void setAvatarName(String avatarName) {
        // 无 means no avatar: the method returns without loading anything. Because load stores
        // avatarName before calling this, 无 still ends up there.
        if (avatarName.equals("无")) {
            return;
        }
        this.avatarName = avatarName;
        // The portrait is loaded from the animation directory joined with the name.
        this.avatar = ResourceLoader.load(GameConstants.animationDir + avatarName);
    }
}
