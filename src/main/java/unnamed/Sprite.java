/*
 * A base for anything placed on a map or screen: it holds x, y, an optional frame array and an
 * untyped public tag, and leaves updating, hit testing and drawing to subclasses. setX, setY and
 * setFrames can be overridden, so subclasses can react to position or frame changes, while the
 * getters stay final.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{

    private int x;

    private int y;

    private Image[] frames;

    /**
     * Public and untyped. Nothing in this class reads it.
     */
    public Object tag;

    public Sprite( final int x, final int y )
    {
        this.x = x;
        this.y = y;
    }

    public void setX( final int x )
    {
        this.x = x;
    }

    public final int getX()
    {
        return x;
    }

    public void setY( final int y )
    {
        this.y = y;
    }

    public final int getY()
    {
        return y;
    }

    public void setFrames( final Image[] frames )
    {
        this.frames = frames;
    }

    public final Image[] getFrames()
    {
        return frames;
    }

    public abstract boolean update();

    public abstract boolean intersects( final int mode, final int selfX, final int selfY, final int selfWidth,
                                        final int selfHeight, final int flags );

    public abstract void render( final Graphics graphic, final int absX, final int absY, final int clipX,
                                 final int clipY, final int clipW, final int clipH );
}
