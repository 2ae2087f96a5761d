package unnamed;

/**
 * 对象修饰器接口
 */
public interface Modifier {
    /**
     * Returns the sprite to add to layer in place of sprite, or null to leave it out.
     */
    Sprite apply(Sprite sprite, Layer layer);
}
