/*
 * Drifts one pixel right on each update. Once x passes the scene width, the cloud goes back to x 0
 * at a height from Util.randomInt(0, scene.height).
 */
package unnamed;

/**
 * 云：播放"云"，从左向右飘过地图，飘出右边后从左边随机的高度重新飘进来。
 */
public final class Cloud extends AnimatedElement {

    private final RolePlayingCanvas world;

    public Cloud(ResourceLoader animations, RolePlayingCanvas world) {
        super(Animation.copyOf(animations.getAnimation("云")), 0, 0);
        this.world = world;
    }

    public final boolean update() {
        Scene scene = world.getScene();
        setX(getX() + 1);
        // Uses > rather than >=, so the cloud is still drawn at x equal to the width before it
        // wraps.
        if (getX() > scene.width) {
            setX(0);
            setY(Util.randomInt(0, scene.height));
        }
        return super.update();
    }
}
