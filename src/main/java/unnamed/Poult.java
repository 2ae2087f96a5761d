/*
 * Wraps a private copy of a named animation, defaulting to a fixed name. On each update it steps 2
 * pixels on each axis away from the player whenever Util.isNear reports them within 32, then runs
 * the normal animation update.
 */
package unnamed;

/**
 * 小鸡：播放"小鸡"，玩家走近时向远离玩家的方向跳开。
 */
public class Poult extends AnimatedElement {

    private final RolePlayingCanvas world;

    public Poult(ResourceLoader animations, RolePlayingCanvas world, int x, int y) {
        this(animations, world, x, y, "小鸡");
    }

    Poult(ResourceLoader animations, RolePlayingCanvas world, int x, int y, String animation) {
        super(Animation.copyOf(animations.getAnimation(animation)), x, y);
        this.world = world;
    }

    public final boolean update() {
        Character player = world.getPlayer();
        if (Util.isNear(player.getX(), player.getY(), getX(), getY(), 32)) {
            // When the coordinates are equal, the test is false, so the chick moves +2 on that
            // axis.
            setX(getX() + (getX() < player.getX() ? -2 : 2));
            setY(getY() + (getY() < player.getY() ? -2 : 2));
        }
        return super.update();
    }
}
