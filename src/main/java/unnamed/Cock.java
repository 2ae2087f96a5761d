/*
 * Poult's behaviour, passing the clip name 公鸡 instead.
 */
package unnamed;

/**
 * 公鸡：和小鸡一样躲开玩家，播放"公鸡"。
 */
public final class Cock extends Poult {

    public Cock(ResourceLoader animations, RolePlayingCanvas world, int x, int y) {
        super(animations, world, x, y, "公鸡");
    }
}
