package unnamed;

/**
 * 地图角色：播放身体动画，在图层上移动，被图层的障碍和其它角色挡住；走进图层的物品区域时，
 * 由监听者执行物品的脚本。碰撞用当前帧的外框。
 */
public abstract class Actor extends AnimatedElement {

    // 执行物品脚本的监听者
    private ActorListener listener;

    public Actor(Animation body, int x, int y) {
        super(body, x, y);
    }

    public void setListener(RolePlayingCanvas world) {
        listener = world;
    }

    public final void setActorListener(ActorListener actorListener) {
        listener = actorListener;
    }

    /**
     * The box of the current frame's image with the actor at (x, y), frame offsets left out so
     * that it stays put while the actor walks: {x, y, width, height}, or null without a frame.
     */
    final int[] box(int x, int y) {
        ActionSet frame = getAnimation() == null ? null : getAnimation().currentFrame();
        if (frame == null) {
            return null;
        }
        Composite c = frame.getFrame();
        // Frame offsets are left out, so the box does not jitter as walking frames change.
        return new int[] { x + c.minX, y + c.minY, c.width, c.height };
    }

    private static boolean overlaps(int[] a, int x, int y, int w, int h) {
        return Util.rangesOverlap(a[0], a[2], x, w) && Util.rangesOverlap(a[1], a[3], y, h);
    }

    /**
     * The actor's box overlaps the rectangle.
     */
    public boolean intersects(int mode, int x, int y, int w, int h, int flags) {
        int[] b = box(getX(), getY());
        return b != null && overlaps(b, x, y, w, h);
    }

    /**
     * Whether box overlaps one of the layer's blocks or, unless ignoreActors, another actor of the
     * layer, leaving out what the box from (null for none) overlaps already.
     */
    private boolean hits(Layer layer, int[] box, int[] from, boolean ignoreActors) {
        // Blocks and actors that from already overlaps are skipped, so an actor stuck inside one
        // can still walk out.
        for (int i = 0; box != null && i < layer.blocks.size(); i++) {
            Item block = (Item) layer.blocks.elementAt(i);
            if (overlaps(box, block.x, block.y, block.width, block.height)
                    && (from == null || !overlaps(from, block.x, block.y, block.width, block.height))) {
                return true;
            }
        }
        for (int i = 0; box != null && !ignoreActors && i < layer.sprites.size(); i++) {
            Object other = layer.sprites.elementAt(i);
            if (other != this && other instanceof Actor && ((Actor) other).intersects(0, box[0], box[1], box[2], box[3], 0)
                    && (from == null || !((Actor) other).intersects(0, from[0], from[1], from[2], from[3], 0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the actor may stand at (x, y): inside the layer and, as hits tells, clear of it.
     */
    private boolean free(Layer layer, int x, int y, int[] from, boolean ignoreActors) {
        // Only the position point is kept inside the layer. The box may reach past the edge.
        return x >= 0 && y >= 0 && x < layer.width && y < layer.height && !hits(layer, box(x, y), from, ignoreActors);
    }

    public final boolean collidesWith(Layer layer, boolean ignoreActors, boolean force, boolean ignoreEvents,
            Object unused) {
        return hits(layer, box(getX(), getY()), null, ignoreActors);
    }

    public final boolean collidesWith(Actor other, boolean unusedFlag, Object unusedArg) {
        int[] b = box(getX(), getY());
        return b != null && other.intersects(0, b[0], b[1], b[2], b[3], 0);
    }

    /**
     * Moves up to dist pixels in dir (1 up, 2 down, 4 left, 8 right), stopping short of the map
     * edge and the layer's blocks, and of other actors unless ignoreActors (a monster reaches the
     * player so); what the actor already overlaps does not hold it. Unless ignoreEvents, the tag
     * script of each layer item the actor's position enters runs through the listener, with the
     * actor as host. Where the way ahead is blocked but open from a place at most slide pixels to
     * one side, the actor steps sideways toward the nearest such place by up to slideStep pixels.
     * force is not used: every caller passes it equal to ignoreActors. Returns whether the whole
     * distance was covered.
     */
    public boolean move(Layer layer, int dir, int dist, int slide, int slideStep, boolean ignoreActors,
            boolean force, boolean ignoreEvents) {
        // Any direction other than 1, 2, 4 or 8 leaves dx and dy at 0. The actor stays put and, if
        // its spot is free, reports the full distance.
        int dx = dir == 4 ? -1 : dir == 8 ? 1 : 0;
        int dy = dir == 1 ? -1 : dir == 2 ? 1 : 0;
        int oldX = getX();
        int oldY = getY();
        int[] from = box(oldX, oldY);
        int d = 0;
        // The actor advances one pixel at a time, so it stops on the last free pixel before an
        // obstacle.
        while (d < dist && free(layer, oldX + dx * (d + 1), oldY + dy * (d + 1), from, ignoreActors)) {
            d++;
        }
        setX(oldX + dx * d);
        setY(oldY + dy * d);
        // sideways is along x for a move up or down, along y for one left or right
        int px = dy * dy;
        int py = dx * dx;
        // Once a side is blocked at some offset, larger offsets on that side are not tried, so a
        // slide never jumps over an obstacle.
        boolean[] open = { true, true };
        slide:
        for (int s = 1; d < dist && s <= slide; s++) {
            for (int i = 0; i < 2; i++) {
                // The left or upper side, -1, is tried before +1 at the same offset.
                int side = i * 2 - 1;
                int x = getX() + px * side * s;
                int y = getY() + py * side * s;
                open[i] = open[i] && free(layer, x, y, from, ignoreActors);
                if (open[i] && free(layer, x + dx, y + dy, from, ignoreActors)) {
                    // If the opening is 6 pixels aside and slideStep is 2, this call moves 2
                    // pixels toward it.
                    int step = side * Math.min(s, slideStep);
                    setX(getX() + px * step);
                    setY(getY() + py * step);
                    break slide;
                }
            }
        }
        // An item fires only on entry: the old position was outside it and the new one is inside.
        // Points are tested, not the box.
        for (int i = 0; !ignoreEvents && listener != null && i < layer.items.size(); i++) {
            Item item = (Item) layer.items.elementAt(i);
            if (!Util.overlaps(oldX, oldY, item.x, item.y, item.width, item.height)
                    && Util.overlaps(getX(), getY(), item.x, item.y, item.width, item.height)) {
                listener.accept(item.tag, this);
            }
        }
        // A sideways slide does not count toward dist.
        return d == dist;
    }
}
