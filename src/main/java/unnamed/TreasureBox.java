/*
 * Swaps a closed box for an open one the first time the player touches it while the world is idle,
 * marks its event and adds one random item. Whether the box starts open is read back from that
 * event mark when the box is built.
 */
package unnamed;

import cn.com.cyrotor.cls.system.GameConfig;

/**
 * 宝箱：地图动画里的 box_closed，打开后为 box_opened。玩家碰到它时（没有脚本在执行），宝箱编号作为事件
 * 被标记，玩家得到物品表中随机的一件物品。已标记的宝箱一直是打开的。
 */
public final class TreasureBox extends Actor {

    public final int boxId;
    private final ResourceLoader animations;
    private final RolePlayingCanvas world;

    public TreasureBox(ResourceLoader animations, RolePlayingCanvas world, int x, int y, int boxId) {
        super(Animation.copyOf(animations.getAnimation(world.isEventMarkedById(boxId) ? "box_opened" : "box_closed")), x, y);
        this.animations = animations;
        this.world = world;
        this.boxId = boxId;
    }

    public final boolean update() {
        int[] b = box(getX(), getY());
        // The player's test box is widened by 2 pixels on every side; once the event mark is set,
        // this condition fails on every later frame, so the box pays out once.
        if (b != null && !world.isEventMarkedById(boxId) && world.isIdle()
                && world.getPlayer().intersects(0, b[0] - 2, b[1] - 2, b[2] + 4, b[3] + 4, 0)) {
            world.markEventById(boxId, true);
            setAnimation(Animation.copyOf(animations.getAnimation("box_opened")));
            String name = GameConfig.itemTable[Util.randomInt(0, GameConfig.itemTable.length - 1)][0];
            world.getInventory().addItem(name, 1);
            world.showInfo("获得" + name, 1500L);
        }
        return super.update();
    }
}
