/*
 * Keeps playing a perched clip until Util.isNear reports the player within 48 of it. It then swaps
 * to its own copy of the flying clip and moves 4 pixels left and 4 up on every update, and
 * super.update advances the clip and gives the result.
 */
package unnamed;

/**
 * 鸟：停着播放"鸟"，玩家走近时播放"鸟飞"，向左上飞走。
 */
public final class Bird extends AnimatedElement {

    private final ResourceLoader animations;
    private final RolePlayingCanvas world;
    private boolean flying;

    public Bird(ResourceLoader animations, RolePlayingCanvas world, int x, int y) {
        super(Animation.copyOf(animations.getAnimation("鸟")), x, y);
        this.animations = animations;
        this.world = world;
    }

    public final boolean update() {
        Character player = world.getPlayer();
        // The !flying check makes the swap happen once, so the flying clip is not restarted on
        // every frame.
        if (!flying && Util.isNear(player.getX(), player.getY(), getX(), getY(), 48)) {
            flying = true;
            setAnimation(Animation.copyOf(animations.getAnimation("鸟飞")));
        }
        if (flying) {
            setX(getX() - 4);
            setY(getY() - 4);
        }
        return super.update();
    }
}
