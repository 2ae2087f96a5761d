/*
 * Holds one action: an index that picks its current frame from a shared Composite array, a fixed
 * x/y offset, a duration, an opaque payload, and two ordered lists of Item effects and triggers.
 * The lists start empty and only grow through addEffect and addTrigger. copyOf gives independent
 * copies of both lists but keeps the frame array and payload shared. equals and matches compare
 * actions field by field and list by list.
 */
package unnamed;

import java.util.Vector;

/**
 * 动作数据：帧索引、效果与触发器列表
 */
public final class ActionSet {
    /** 在 frames 中的索引 */
    private short index;
    public final int offsetX;
    public final int offsetY;
    public long duration;
    public Object payload;
    private Vector effects;
    private Vector triggers;
    /** 帧引用 */
    private Composite[] frames;

    /**
     * Package-private, and both lists start empty.
     */
    ActionSet(short index, int offsetX, int offsetY, long duration, Object payload, Composite[] frames) {
        this.index = index;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.duration = duration;
        this.payload = payload;
        this.frames = frames;
        this.effects = new Vector();
        this.triggers = new Vector();
    }

    /**
     * index must be below frames.length, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Composite getFrame() {
        return frames[index];
    }

    public final void addEffect(Item effect) {
        effects.addElement(effect);
    }

    public final Item getEffect(int idx) {
        return (Item) effects.elementAt(idx);
    }

    public final int effectCount() {
        return effects.size();
    }

    public final void addTrigger(Item trigger) {
        triggers.addElement(trigger);
    }

    public final Item getTrigger(int idx) {
        return (Item) triggers.elementAt(idx);
    }

    public final int triggerCount() {
        return triggers.size();
    }

    /**
     * The scalar and size checks run first, so the loops below can index both sides with the same
     * i. payload is not compared, and list order matters: the same items in another order are
     * unequal.
     */
    public final boolean equals(Object other) {
        if (other instanceof ActionSet) {
            ActionSet rhs = (ActionSet) other;
            if (this.index != rhs.index || this.offsetX != rhs.offsetX || this.offsetY != rhs.offsetY || this.duration != rhs.duration || this.effects.size() != rhs.effects.size() || this.triggers.size() != rhs.triggers.size() || this.frames.length != rhs.frames.length) {
                return false;
            }

            for (int i = 0; i < this.effects.size(); i++) {
                if (!this.effects.elementAt(i).equals(rhs.effects.elementAt(i))) {
                    return false;
                }
            }

            for (int i = 0; i < this.triggers.size(); i++) {
                if (!this.triggers.elementAt(i).equals(rhs.triggers.elementAt(i))) {
                    return false;
                }
            }

            for (int i = 0; i < this.frames.length; i++) {
                if (!this.frames[i].equals(rhs.frames[i])) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Each effect and trigger is duplicated with Item.copy, so editing the copy's lists leaves src
     * untouched. The frames array and payload are passed by reference and stay shared.
     */
    public static ActionSet copyOf(ActionSet src) {
        ActionSet copy = new ActionSet(src.index, src.offsetX, src.offsetY, src.duration, src.payload, src.frames);
        for (int i = 0; i < src.effects.size(); i++) {
            copy.addEffect(((Item) src.effects.elementAt(i)).copy());
        }
        for (int i = 0; i < src.triggers.size(); i++) {
            copy.addTrigger(((Item) src.triggers.elementAt(i)).copy());
        }
        return copy;
    }

    /**
     * Same test as equals except that frames are not compared, so two actions over different frame
     * arrays still match when index, offsets, duration and both lists agree.
     */
    static boolean matches(ActionSet a, ActionSet b) {
        if (a.index != b.index || a.offsetX != b.offsetX || a.offsetY != b.offsetY || a.duration != b.duration || a.effects.size() != b.effects.size() || a.triggers.size() != b.triggers.size()) {
            return false;
        }

        for (int i = 0; i < a.effects.size(); i++) {
            if (!a.effects.elementAt(i).equals(b.effects.elementAt(i))) {
                return false;
            }
        }

        for (int i = 0; i < a.triggers.size(); i++) {
            if (!a.triggers.elementAt(i).equals(b.triggers.elementAt(i))) {
                return false;
            }
        }

        return true;
    }
}
