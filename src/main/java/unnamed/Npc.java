/*
 * A map character that stands, wanders at random, or walks a path of waypoints, and that starts a
 * scripted event when the player faces it. update moves it once per frame. With waypoints it heads
 * for the current one and turns back along the path when blocked. Without waypoints it waits on
 * the walk timer and then walks a random number of steps in one direction, kept inside its
 * activity regions. setState and setDirection choose a stand or walk animation through
 * updateAnimation, and playSequence overrides that until the state changes. While bound, every
 * position change of the NPC also moves the player, who comes from the canvas passed to
 * setListener; that call must come before update, interact, render or addInitialPosition.
 */
package unnamed;

import java.util.Vector;

import cn.com.cyrotor.cls.system.AnimationRenderer;
import cn.com.cyrotor.cls.system.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc
    extends Actor
{

    public final String animationFile;
    private RolePlayingCanvas game;

    /**
     * The wait length is drawn at random between the walk delay constants. A new wander walk
     * starts only after getRemaining reaches 0.
     */
    private CountdownTimer walkTimer;

    /**
     * Supplies the stand and walk animations, the named sequences, and the answer for usesImage.
     */
    private ResourceLoader loader;

    /**
     * An optional extra animation, drawn 48 pixels above the NPC and advanced once per render.
     */
    private Animation face;

    /**
     * Box coordinates are offsets from the NPC's position. interact also needs the player to face
     * the direction in the fifth entry, while the caption in render ignores it.
     */
    public int[][] collisionBoxes;

    /**
     * interact sends one entry, chosen at random, from those whose conditions pass.
     */
    public String[] events;

    public String caption;
    public int id;
    public boolean entering, joined;

    /**
     * The caption's bottom edge is drawn this many pixels above the NPC's draw point.
     */
    public int captionOffset;

    public boolean solid;

    public boolean interactive;

    /**
     * Starts at 0. It becomes -1 after playSequence.
     */
    private int moveState;
    /**
     * Starts at 0, which matches none of the four directions, so updateAnimation loads nothing
     * until a direction is set.
     */
    private int direction;

    /**
     * Pixels per move call. A value of 0 turns off all movement in update.
     */
    private int speed;

    /**
     * The steps left in the current wander walk. It drops by one for each move that succeeds.
     */
    private int stepsLeft;

    /**
     * The index into waypoints of the waypoint being walked toward.
     */
    private int pathIndex;
    /**
     * Together with remainingY, this is the offset still to cover to the current waypoint. When
     * both are 0, the next update measures it again.
     */
    private int remainingX;
    private int remainingY;

    /**
     * While true, setX and setY shift the player by the same amount.
     */
    private boolean trackingEnabled;

    /**
     * Passed as the last argument of every move call. It starts true.
     */
    private boolean ignoreEvents;
    private boolean active;
    private boolean reversing;

    /**
     * Set when the travel direction on the path flips, so the next update measures toward the new
     * waypoint even in mid-route.
     */
    private boolean needsRepath;

    /**
     * Positions where the player did not collide with the NPC. The start position is the first
     * entry.
     */
    private Vector freePositions;

    /**
     * If neither moveHorizontal nor moveVertical is set, update moves nothing. If only one is set,
     * wander directions are limited to that axis.
     */
    public boolean moveHorizontal;
    public boolean moveVertical;

    /**
     * Entries are {x, y, width, height}. Wandering steps are taken only inside them.
     */
    public final Vector activityRegions;
    /**
     * Entries are {x, y}.
     */
    public final Vector waypoints;
    /**
     * A scratch list used only inside interact. It is emptied after each use.
     */
    private final Vector pendingEvents;

    private ResourceLoader icon;

    public String portraitName;
    private AnimationRenderer animationRenderer;
    private String layerName;

    public Npc( String layerName, String animationFile, final ResourceLoader loader, final Image[] frames,
                final int startX, final int startY, int id, String caption, int captionOffset, boolean moveHorizontal,
                boolean moveVertical, int[][] collisionBoxes, String[] events, final AnimationRenderer animationRenderer )
    {
        super( null, startX, startY );
        // This calls the parent's setFrames directly, because this class overrides setFrames to do
        // nothing. Frames can be stored only here.
        super.setFrames( frames );

        this.layerName = layerName;
        this.animationFile = animationFile;
        this.loader = loader;

        this.id = id;

        this.caption = caption;
        this.captionOffset = captionOffset;

        this.moveHorizontal = moveHorizontal;
        this.moveVertical = moveVertical;

        this.collisionBoxes = collisionBoxes;
        this.events = events;

        this.animationRenderer = animationRenderer;
        this.freePositions = new Vector();
        this.activityRegions = new Vector();
        this.waypoints = new Vector();
        this.pendingEvents = new Vector();

        // Each NPC draws its own first wait, so NPCs built together do not start walking together.
        this.walkTimer = new CountdownTimer(
            Util.randomInt( GameConstants.WALK_DELAY_MIN, GameConstants.WALK_DELAY_MAX ) );

        // The start position seeds the list of known free positions, so addInitialPosition always has at least
        // one entry to fall back on.
        freePositions.addElement( new int[]{ startX, startY} );
        this.ignoreEvents = true;
        // active starts false, so this call takes effect: it clears stepsLeft and starts the walk
        // timer.
        setAiEnabled( true );
    }

    public final boolean usesImage( int index )
    {
        return loader.usesImage( index );
    }

    public final void setListener( final RolePlayingCanvas game )
    {
        this.game = game;
    }

    public final void setDirection( final int direction )
    {
        // Setting the same direction again returns early. updateAnimation rewinds to frame 0, so
        // without this check the running animation would restart on every call.
        if ( this.direction == direction )
        {
            return;
        }
        // 1 = up, 2 = down, 4 = left, 8 = right
        switch ( direction )
        {
            case 1:
            case 2:
            case 4:
            case 8:

                // Values other than 1, 2, 4 and 8 leave the direction as it was.
                this.direction = direction;

                updateAnimation();
                return;

            default:
                return;
        }
    }

    public final int getDirection()
    {
        return direction;
    }

    /**
     * Only 0 and 1 are accepted. playSequence sets the state to -1, so the next call with 0 or 1
     * always reloads the stand or walk animation.
     */
    public final void setState( final int moveState )
    {
        // The early return keeps a running animation from restarting, as in setDirection.
        if ( this.moveState == moveState )
        {
            return;
        }
        // 0 = standing, 1 = walking
        switch ( moveState )
        {
            case 0:
            case 1:

                this.moveState = moveState;

                updateAnimation();
                return;

            default:
                return;
        }
    }

    public final ResourceLoader getAnimations()
    {
        return loader;
    }

    public final void playSequence( final String name, final int times )
    {
        Animation animation = Animation.copyOf( loader.getAnimation( name ) );
        animation.setFrame( 0 );
        // setSequence passes -1 here.
        animation.setRepeat( times );
        setAnimation( animation );

        // -1 is not a stand or walk state, so updateAnimation does nothing until setState is
        // called with 0 or 1.
        moveState = -1;
    }

    public final void setSequence( final String name )
    {
        playSequence( name, -1 );
    }

    public final void setPosition( final int x, final int y )
    {
        // This goes through the overridden setters, so a bound player moves as well.
        setX( x );
        setY( y );
    }

    public final int getState()
    {
        return moveState;
    }

    public final void addInitialPosition( final int x, final int y )
    {

        final Character player = game.getPlayer();

        // The NPC is moved here only to test for collision with the player. If it is bound, this
        // trial move also shifts the player.
        setX( x );
        setY( y );

        if ( !player.collidesWith( this, false, null ) )
        {
            freePositions.addElement( new int[]{ x, y} );
        }

        // fall back to one of the positions known to be free
        final int[] target = (int[]) freePositions.elementAt( Util.randomInt( 0, freePositions.size() - 1 ) );
        setX( target[0] );
        setY( target[1] );
    }

    public final void addActivityRegion( final int x, final int y, final int width, final int height )
    {
        activityRegions.addElement( new int[]{ x, y, width, height} );
    }

    public final void addNode( final int x, final int y )
    {
        waypoints.addElement( new int[]{ x, y} );
    }

    public final void removeNode()
    {
        // Without waypoints, update falls back to wandering.
        waypoints.removeAllElements();
        remainingX = 0;
        remainingY = 0;
        pathIndex = 0;

        needsRepath = false;
    }

    public final void setReversed( final boolean reversing )
    {
        if ( this.reversing == reversing )
        {
            return;
        }
        // With the flag changed, advanceWaypoint at once steps pathIndex toward the new end. For
        // example, while heading to waypoint 2, reversing makes waypoint 1 the target, and
        // needsRepath makes the next update measure toward it.
        this.reversing = reversing;

        needsRepath = true;

        advanceWaypoint();
    }

    public final void setX( final int x )
    {
        if ( trackingEnabled )
        {
            final Character player = game.getPlayer();

            player.setDirection( direction );
            // The delta uses the old getX, so it must be computed before super.setX changes the
            // position. The player also turns to face the NPC's direction.
            player.setX( player.getX() + x - getX() );
        }
        super.setX( x );
    }

    public final void setY( final int y )
    {
        if ( trackingEnabled )
        {
            final Character player = game.getPlayer();

            player.setDirection( direction );
            player.setY( player.getY() + y - getY() );
        }
        super.setY( y );
    }

    public final void setFace( final Animation animation )
    {
        // A null animation removes the face.
        face = animation;
        if ( face != null )
        {
            face.play();
        }
    }

    public final void setVelocity( final int speed )
    {
        this.speed = speed;
    }

    /**
     * On activation the wander step count is reset, and the walk timer is reset and set running.
     */
    public final void setAiEnabled( final boolean active )
    {
        if ( this.active == active )
        {
            return;
        }
        this.active = active;

        if ( active )
        {
            stepsLeft = 0;

            walkTimer.reset();
            walkTimer.run();
        }
        else
        {
            // Stopping switches the NPC to its standing animation.
            setState( 0 );
        }
    }

    public final void setBound( final boolean tracking )
    {
        trackingEnabled = tracking;
    }

    public final void setPortrait( final String iconName )
    {
        // A null name keeps the current portrait.
        if ( iconName == null )
        {
            return;
        }
        this.portraitName = iconName;
        // The portrait is loaded from the animation directory plus the given name.
        icon = ResourceLoader.load(
            new StringBuffer( String.valueOf( GameConstants.animationDir ) ).append( iconName ).toString() );
    }

    public final ResourceLoader getPortrait()
    {
        return icon;
    }

    /**
     * Frames set after construction are ignored.
     */
    public final void setFrames( final Image[] frames )
    {
    }

    public final void setIgnoreEvent( final boolean ignore )
    {
        ignoreEvents = ignore;
    }

    public final boolean isIgnoreEvent()
    {
        return ignoreEvents;
    }

    public final boolean isDone()
    {
        // Always reports not done.
        return false;
    }

    public final boolean interact()
    {
        // Returns true only when one event was sent to the canvas. That needs a box that matches
        // both the player's facing and position, and at least one entry whose conditions pass.
        if ( events != null && events.length > 0 )
        {
            final Character player = game.getPlayer();
            final int direction = player.getDirection();
            final int x = getX();
            final int y = getY();
            boolean use = false;
            if ( collisionBoxes != null )
            {
                // each box: x, y, width, height, required player direction
                for ( int i = 0; i < collisionBoxes.length; i++ )
                {
                    final int[] box = collisionBoxes[i];
                    // Boxes whose direction value differs from the player's facing are skipped.
                    if ( box[4] != direction )
                    {
                        continue;
                    }
                    // The box is shifted by the NPC's position before the player's position is
                    // tested against it.
                    if ( Util.overlaps( player.getX(), player.getY(), x + box[0], y + box[1], box[2], box[3] ) )
                    {
                        use = true;
                        break;
                    }
                }
            }
            if ( use )
            {
                final String[] events = this.events;
                for ( int i = 0; i < events.length; i++ )
                {
                    // entry format: "conditions#script", conditions separated by ','
                    final String[] condsAndEvent = Util.split( events[i], "#" );

                    if ( game.checkConditions( Util.split( condsAndEvent[0], "," ) ) )
                    {
                        pendingEvents.addElement( condsAndEvent[1].trim() );
                    }
                }
                if ( pendingEvents.size() > 0 )
                {
                    // One passing script is chosen at random. It is sent with a null second
                    // argument.
                    game.accept( pendingEvents.elementAt(
                        Util.randomInt( 0, pendingEvents.size() - 1 ) ), null );
                    pendingEvents.removeAllElements();
                    return true;
                }
            }
        }
        return false;
    }

    private void updateAnimation()
    {
        String animationName;

        // Builds a name such as "walk_left" from the state and direction. It returns without
        // changing anything while either is unset, as with direction 0 at construction or state -1
        // after playSequence.
        switch ( moveState )
        {
            case 0:
                animationName = "stand";
                break;
            case 1:
                animationName = "walk";
                break;
            default:
                return;
        }
        switch ( direction )
        {
            case 1:
                animationName += "_up";
                break;
            case 2:
                animationName += "_down";
                break;
            case 4:
                animationName += "_left";
                break;
            case 8:
                animationName += "_right";
                break;
            default:
                return;
        }
        // Unlike playSequence, this uses the loaded animation itself without copying it, and
        // rewinds it to frame 0.
        Animation animation = loader.getAnimation( animationName );
        animation.setFrame( 0 );
        animation.rewindFrame();
        animation.play();
        setAnimation( animation );
    }

    /**
     * Ping-pongs along the waypoints. For waypoints 0..3 the index goes 0,1,2,3,2,1,0,1,... and
     * turns at each end by flipping reversing; with a single waypoint it stays 0.
     */
    private void advanceWaypoint()
    {
        if ( reversing )
        {
            if ( pathIndex > 0 )
            {
                pathIndex--;
            }
            else
            {
                reversing = false;
                if ( waypoints.size() > 1 )
                {
                    pathIndex++;
                }
            }
        }
        else if ( pathIndex < waypoints.size() - 1 )
        {
            pathIndex++;
        }
        else
        {
            reversing = true;
            if ( waypoints.size() > 1 )
            {
                pathIndex--;
            }
        }
    }

    /**
     * Returns the base class result. NPC movement runs only while it moves vertically or horizontally, speed is
     * above 0 and the NPC is active.
     */
    public final boolean update()
    {
        if ( ( moveVertical || moveHorizontal ) && speed > 0 && active )
        {
            // Waypoint mode. Waypoints take priority over wandering.
            if ( waypoints.size() > 0 )
            {
                final int oldX = getX();
                final int oldY = getY();

                // The offset is measured on arrival or after a flip. The update that measures does
                // not move, so movement starts on the next update.
                if ( needsRepath || ( remainingX == 0 && remainingY == 0 ) )
                {
                    final int[] waypoint = (int[]) waypoints.elementAt( pathIndex );
                    needsRepath = false;

                    remainingX = waypoint[0] - oldX;
                    remainingY = waypoint[1] - oldY;
                }
                else
                {
                    final int absX = Math.abs( remainingX );
                    final int absY = Math.abs( remainingY );

                    // split the speed between both axes in proportion to the remaining distance
                    final int absRSQX = absX * absX;
                    final int absRSQY = absY * absY;
                    final int speedSQ = speed * speed;
                    // For example, remaining (30, 40) at speed 5 gives 900 and 1600 against 25, so
                    // xc = sqrt(900*25/2500) = 3 and yc = sqrt(1600*25/2500) = 4, a diagonal step
                    // of length 5. Each value is capped by its remaining distance so the last step
                    // stops on the waypoint. The sum of squares is never 0 here, because both
                    // offsets 0 take the other branch.
                    int xc = Math.min( Util.sqrt( absRSQX * speedSQ / ( absRSQX + absRSQY ) ), absX );
                    int yc = Math.min( Util.sqrt( absRSQY * speedSQ / ( absRSQX + absRSQY ) ), absY );

                    setState( 1 );

                    // The axis with more distance left decides which way the NPC faces. The other
                    // axis moves without turning it.
                    if ( absX >= absY )
                    {
                        // Rounding can give 0 on both axes at low speed. For example, remaining
                        // (3, 1) at speed 1 gives xc = sqrt(9/10) = 0 and yc = 0, so xc is forced
                        // to 1. When both remaining distances are equal, both axes are forced to
                        // 1.
                        if ( xc == 0 && yc == 0 )
                        {
                            xc = 1;
                            if ( absX == absY )
                            {
                                yc = 1;
                            }
                        }
                        if ( remainingX > 0 )
                        {
                            setDirection( 8 );
                            move( game.getScene()
                                .layers[1], 8, xc, 0, 0, false, false, ignoreEvents );
                        }
                        else if ( remainingX < 0 )
                        {
                            setDirection( 4 );
                            move( game.getScene()
                                .layers[1], 4, xc, 0, 0, false, false, ignoreEvents );
                        }
                        if ( remainingY > 0 )
                        {
                            move( game.getScene()
                                .layers[1], 2, yc, 0, 0, false, false, ignoreEvents );
                        }
                        else if ( remainingY < 0 )
                        {
                            move( game.getScene()
                                .layers[1], 1, yc, 0, 0, false, false, ignoreEvents );
                        }
                    }
                    else
                    {
                        // Here absY is larger than absX, so only yc needs forcing to keep the NPC
                        // moving.
                        if ( xc == 0 && yc == 0 )
                        {
                            yc = 1;
                        }
                        if ( remainingX > 0 )
                        {
                            move( game.getScene()
                                .layers[1], 8, xc, 0, 0, false, false, ignoreEvents );
                        }
                        else if ( remainingX < 0 )
                        {
                            move( game.getScene()
                                .layers[1], 4, xc, 0, 0, false, false, ignoreEvents );
                        }
                        if ( remainingY > 0 )
                        {
                            setDirection( 2 );
                            move( game.getScene()
                                .layers[1], 2, yc, 0, 0, false, false, ignoreEvents );
                        }
                        else if ( remainingY < 0 )
                        {
                            setDirection( 1 );
                            move( game.getScene()
                                .layers[1], 1, yc, 0, 0, false, false, ignoreEvents );
                        }
                    }

                    // The distance actually travelled is measured from the position, not from xc
                    // and yc, because move may move less when blocked.
                    final int reducedX = getX() - oldX;
                    final int reducedY = getY() - oldY;
                    // blocked: turn around on the path
                    if ( reducedX == 0 && reducedY == 0 )
                    {
                        // Flipping also steps pathIndex back and sets needsRepath. The subtraction
                        // below then takes off zero, and the next update measures toward the
                        // previous waypoint.
                        setReversed( !reversing );
                    }
                    remainingX -= reducedX;
                    remainingY -= reducedY;
                }

                // This also runs right after a fresh measurement that finds the NPC already on its
                // waypoint.
                if ( remainingX == 0 && remainingY == 0 )
                {
                    advanceWaypoint();
                }
            }
            else if ( stepsLeft > 0 )
            {
                // Activity regions are allowed areas: the step is taken only while the current
                // position lies inside some region widened by speed in the facing direction.
                // Otherwise the walk ends.
                boolean inside = false;
                for ( int i = 0, n = activityRegions.size(); i < n; i++ )
                {
                    final int[] region = (int[]) activityRegions.elementAt( i );

                    // For example, region {100, 0, 50, 50} at speed 4, facing right, is tested as
                    // {96, 0, 54, 50}: it is widened by speed on the side the NPC comes from.
                    if ( Util.overlaps( getX(), getY(),
                        direction == 8 ? region[0] - speed : region[0],
                        direction == 2 ? region[1] - speed : region[1],
                        !( direction == 4 || direction == 8 )
                            ? region[2] : region[2] + speed,
                        !( direction == 1 || direction == 2 )
                            ? region[3] : region[3] + speed ) )
                    {
                        inside = true;
                        break;
                    }
                }
                if ( inside )
                {
                    // A move that fails ends the walk at once.
                    if ( move( game.getScene().layers[1], direction, speed, 0, 0,
                                 false, false, ignoreEvents ) )
                    {
                        stepsLeft--;
                    }
                    else
                    {
                        stepsLeft = 0;
                    }
                }
                else
                {
                    stepsLeft = 0;
                }

                if ( stepsLeft == 0 )
                {
                    // run sets the timer going again for the wait before the next walk. Its new
                    // duration was set when this walk began.
                    setState( 0 );
                    walkTimer.run();
                }
                else
                {
                    setState( 1 );
                }
            }
            else
            {
                if ( walkTimer.getRemaining() == 0 )
                {
                    // t is drawn from the same random number as the step count. moveVertical limits t
                    // to up or down, and moveHorizontal limits it to left or right; when both or neither
                    // are set, all four directions stay possible.
                    stepsLeft = Util.randomInt( GameConstants.WANDER_MIN_STEPS, GameConstants.WANDER_MAX_STEPS );
                    // 0 = up, 1 = down, 2 = left, 3 = right
                    int t = stepsLeft % 4;
                    // The distance of the shortest possible walk. The start check widens each
                    // region by this much on the side behind the chosen direction.
                    final int lookAhead = speed * GameConstants.WANDER_MIN_STEPS;

                    // For example, with only moveVertical set, a draw of 7 gives t = 3, which is
                    // mapped to 1 (down).
                    if ( moveVertical != moveHorizontal )
                    {
                        if ( moveVertical )
                        {
                            switch ( t )
                            {
                                case 2:
                                    t = 0;
                                    break;
                                case 3:
                                    t = 1;
                                    break;
                            }
                        }
                        else
                        {
                            switch ( t )
                            {
                                case 0:
                                    t = 2;
                                    break;
                                case 1:
                                    t = 3;
                                    break;
                            }
                        }
                    }
                    boolean inside = false;

                    for ( int i = 0, n = activityRegions.size(); i < n; i++ )
                    {
                        final int[] region = (int[]) activityRegions.elementAt( i );

                        if ( Util.overlaps( getX(), getY(),
                            t == 3
                                ? region[0] - lookAhead : region[0],
                            t == 1
                                ? region[1] - lookAhead : region[1],
                            t != 2 && t != 3
                                ? region[2] : region[2] + lookAhead,
                            t != 0 && t != 1
                                ? region[3] : region[3] + lookAhead ) )
                        {
                            inside = true;
                            break;
                        }
                    }
                    if ( inside )
                    {
                        // The direction and a fresh random wait are set only when the start check
                        // passes.
                        switch ( t )
                        {
                            case 0:
                                setDirection( 1 );
                                break;
                            case 1:
                                setDirection( 2 );
                                break;
                            case 2:
                                setDirection( 4 );
                                break;
                            case 3:
                                setDirection( 8 );
                                break;
                        }
                        walkTimer.setDuration( Util.randomInt( GameConstants.WALK_DELAY_MIN,
                                                            GameConstants.WALK_DELAY_MAX ) );
                        walkTimer.reset();
                    }
                }
            }
        }
        // Returns the base class result whether or not the NPC moved.
        return super.update();
    }

    public final void render( final Graphics graphics, final int transX, final int transY,
                              final int clipX, final int clipY, final int clipWidth, final int clipHeight )
    {
        super.render( graphics, transX, transY, clipX, clipY, clipWidth, clipHeight );
        // The caption shows only while the canvas is idle and the player overlaps any box,
        // whatever the player's facing.
        if ( caption != null && collisionBoxes != null && game.isIdle() )
        {
            final Sprite player = game.getPlayer();
            boolean show = false;
            for ( int i = 0; i < collisionBoxes.length; i++ )
            {
                final int[] box = collisionBoxes[i];
                if ( Util.overlaps( player.getX(), player.getY(), getX() + box[0], getY() + box[1], box[2],
                                    box[3] ) )
                {
                    show = true;
                    break;
                }
            }
            if ( show )
            {
                // The caller's clip is restored before the caption is drawn.
                graphics.setClip( clipX, clipY, clipWidth, clipHeight );
                graphics.setColor( 0xFFFFFF );
                graphics.setFont( Display.CAPTION_FONT );
                Display.drawString( graphics, 0, caption, transX, transY - captionOffset, Graphics.HCENTER | Graphics.BOTTOM );
            }
        }
        if ( face != null )
        {
            // The face advances once per render call, so its speed follows the render rate.
            face.advance();
            animationRenderer.drawAnimation( graphics, face, transX, transY - 48, clipX, clipY, clipWidth,
                                    clipHeight );
        }
    }

    public final int getVelocity()
    {
        return speed;
    }

    public final boolean isBound()
    {
        return trackingEnabled;
    }

    public final boolean isAiEnabled()
    {
        return active;
    }

    public final boolean isReversed()
    {
        return reversing;
    }

    /**
     * Returns the layer name given to the constructor. Every move call in this class uses scene
     * layer 1.
     */
    public final String getLayerName()
    {
        return layerName;
    }
}
