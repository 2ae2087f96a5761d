/*
 * Holds a mutable rectangle with an arbitrary tag; equals compares the four numbers and the tags,
 * where two null tags count as equal.
 */
package unnamed;

/**
 * 带标签的矩形：场景的物品与阻挡、动作帧的效果与触发框。
 */
public class Item {
    public int x, y, width, height;
    public Object tag;

    public Item(int x, int y, int width, int height, Object tag) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tag = tag;
    }

    /**
     * The copy gets new coordinates but keeps the same tag reference.
     */
    public final Item copy() {
        return new Item(x, y, width, height, tag);
    }

    public boolean equals(Object other) {
        if (other instanceof Item) {
            Item rhs = (Item) other;
            return x == rhs.x && y == rhs.y && width == rhs.width && height == rhs.height
                    && (tag == null ? rhs.tag == null : tag.equals(rhs.tag));
        }
        return false;
    }
}
