package unnamed;

/**
 * 对象修饰器接口
 */
public interface Modifier {
    /**
     * Returns the sprite that results from applying the action to obj.
     */
    Sprite apply(Sprite obj, Attack action);
}
