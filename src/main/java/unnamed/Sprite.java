package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for game objects.
 * <p>
 * A Sprite manages:
 * <ul>
 * <li>Animation frame sequencing</li>
 * <li>Movement and position in world coordinates</li>
 * <li>Collision detection via bounding boxes</li>
 * <li>Rendering to the screen through the current {@link Viewport}</li>
 * </ul>
 * </p>
 * <p>
 * Positions are kept in <b>world coordinates</b>. Conversion to screen
 * coordinates is done via {@link #screenX()} and {@link #screenY()},
 * which delegate to the shared {@link #camera Viewport}.
 * </p>
 *
 * <p>
 * Static references {@link #game} and {@link #camera} provide access to the
 * current {@link GameCanvas} instance and the active camera viewport.
 * </p>
 *
 * @see Effect
 */
public class Sprite {

    /** X coordinate of the current animation frame in the sprite sheet (pixels). */
    public int frameX;

    /** Y coordinate of the current animation frame in the sprite sheet (pixels). */
    public int frameY;

    /** Width of the current sprite frame (pixels). */
    public int frameWidth;

    /** Height of the current sprite frame (pixels). */
    public int frameHeight;

    /** Current world X coordinate (pixels). */
    public int worldX;

    /** Current world Y coordinate (pixels). */
    public int worldY;

    /** Horizontal movement speed (pixels per update). */
    public int speedX;

    /** Vertical movement speed (pixels per update). */
    public int speedY;

    /** Whether this sprite is currently active and alive in the game world. */
    public boolean alive;

    /**
     * Object category identifier used for game state logic.
     * @see Effect
     */
    public int kind;

    /** Current animation state (subclass-defined constants). */
    public int animState;

    /** Current animation tick counter used for frame sequencing. */
    public int animTick;

    /** World X coordinate of the hit box (used in collision detection). */
    public int hitX;

    /** World Y coordinate of the hit box (used in collision detection). */
    public int hitY;

    /** Width of the collision hit box (pixels). */
    public int hitWidth;

    /** Height of the collision hit box (pixels). */
    public int hitHeight;

    /** Reference to the active {@link GameCanvas} instance. */
    public static GameCanvas game;

    /** Shared {@link Viewport} representing the camera used for rendering. */
    public static Viewport camera;

    /**
     * Advances the animation frame up to a certain limit, then resets to 0.
     *
     * @param max The maximum frame index allowed before wrapping around.
     */
    public void cycleFrame(final int max) {
        // Counts 0..max inclusive, so max 3 cycles 0, 1, 2, 3, 0.
        if (animTick >= max) {
        	animTick = 0;
        } else {
        	animTick++;
        }
    }

    /**
     * Advances animation by one frame without wrapping.
     */
    public void nextFrame() {
    	animTick++;
    }

    /**
     * Resets the animation tick to zero.
     */
    public void resetFrame() {
    	animTick = 0;
    }

    /**
     * Sets the animation state to 1, which draws the sprite unflipped, facing right.
     */
    public void faceRight() {
    	animState = 1;
    }

    /**
     * Sets the animation state to 0, which draws the sprite flipped, facing left.
     */
    public void faceLeft() {
    	animState = 0;
    }

    /**
     * Moves this sprite horizontally by a given number of pixels.
     *
     * @param dx Offset in world X coordinate (pixels).
     */
    public void moveX(final int dx) {
        worldX += dx;
    }

    /**
     * Moves this sprite vertically by a given number of pixels.
     *
     * @param dy Offset in world Y coordinate (pixels).
     */
    public void moveY(final int dy) {
        worldY += dy;
    }

    /**
     * Moves this sprite according to its current horizontal and vertical speed.
     * <p>Adds {@link #speedX} and {@link #speedY} to the current world position.</p>
     */
    public void move() {
        // Speeds may be negative, which moves the sprite left or up.
        worldX += speedX;
        worldY += speedY;
    }

    /**
     * Marks this sprite as alive.
     */
    public void activate() {
        alive = true;
    }

    /**
     * Marks this sprite as no longer alive.
     */
    public void deactivate() {
        alive = false;
    }

    /**
     * Checks whether this sprite collides with a rectangular area.
     *
     * @param tLeft   Left edge of the target rectangle.
     * @param tTop    Bottom edge (Y) of the target rectangle.
     * @param width   Width of the target rectangle.
     * @param height  Height of the target rectangle.
     * @return {@code true} if the sprite intersects with the target area,
     *         {@code false} otherwise.
     */
    public boolean collidesWith(final int tLeft, final int tTop, final int width, final int height) {
        // hitY is the bottom edge and the box spans hitY - hitHeight up to hitY. Edges that only
        // touch count as a hit, so hitX 10 with width 5 collides with tLeft 15.
        return hitX + hitWidth >= tLeft && hitX <= tLeft + width
                && hitY - hitHeight <= tTop && hitY >= tTop - height;
    }

    /**
     * Checks whether this sprite intersects another sprite's hit box.
     *
     * @param other The other sprite to check collision against.
     * @return {@code true} if the two sprites overlap, {@code false} otherwise.
     */
    public boolean collidesWith(final Sprite other) {
        // Only the other sprite's alive flag is checked, not this sprite's.
        if (other == null || !other.alive)
            return false;
        return collidesWith(other.hitX, other.hitY,
                other.hitWidth, other.hitHeight);
    }

    /**
     * Updates the active animation frame bounds.
     *
     * @param x      X position in the sprite sheet.
     * @param y      Y position in the sprite sheet.
     * @param width  Width of the frame.
     * @param height Height of the frame.
     */
    public void setFrame(final int x, final int y, final int width, final int height) {
        frameX = x;
        frameY = y;
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * Sets the hit box position and size.
     *
     * @param x      Hit box world X coordinate.
     * @param y      Hit box world Y coordinate.
     * @param width  Hit box width.
     * @param height Hit box height.
     */
    public void setHitBox(final int x, final int y, final int width, final int height) {
        hitX = x;
        hitY = y;
        hitWidth = width;
        hitHeight = height;
    }

    /**
     * Synchronizes the hit box position (hitX/hitY) to match worldX/worldY.
     */
    public void syncHitBox() {
        // Only the position follows the world coordinates. The hit box size is unchanged.
        hitX = worldX;
        hitY = worldY;
    }

    /**
     * Updates the width and height of the collision hit box.
     *
     * @param width  New hit box width.
     * @param height New hit box height.
     */
    public void setHitSize(final int width, final int height) {
        hitWidth = width;
        hitHeight = height;
    }

    /**
     * Resets the hit box size to match the current frame dimensions.
     */
    public void resetHitSize() {
        hitWidth = frameWidth;
        hitHeight = frameHeight;
    }

    /**
     * Draws this sprite to the screen using {@code Graphics}.
     *
     * @param g   Graphics context on which to paint.
     * @param img Sprite sheet image containing all frames.
     * @param dx  Additional horizontal screen offset (pixels).
     * @param dy  Additional vertical screen offset (pixels).
     *
     * <p>Vertical alignment is performed by subtracting the frame height
     * from the base Y position, ensuring bottom-alignment of sprites.
     * The frame is drawn flipped when {@link #animState} is 0 or 9.</p>
     */
    public void draw(final Graphics g, final Image img, final int dx, final int dy) {
        boolean flip = false;
        // State 0, set by faceLeft, draws flipped and state 1, set by faceRight, does not.
        switch (animState) {
            case 0:
            case 9:
                flip = true;
                break;
        }
        if (flip) {
            // worldY is the sprite's bottom. For example, screenY 100 and frameHeight 28 put the
            // top at 72.
            Gfx.drawClippedFlipped(g, img, screenX() + dx, screenY() - frameHeight + dy,
                    frameX, frameY, frameWidth, frameHeight);
        } else {
            Gfx.drawClipped(g, img, screenX() + dx, screenY() - frameHeight + dy, frameX, frameY,
                    frameWidth, frameHeight);
        }
    }

    /**
    * Draws the sprite with horizontal flipping when <code>flip</code> is true.
    * 
    * @param g  Graphics context.
    * @param img Sprite sheet image.
    * @param dx horizontal offset.
    * @param dy vertical offset.
    * @param flip whether horizontal flipping should be applied.
    */
    public void drawWithFlip(final Graphics g, final Image img, final int dx, final int dy, boolean flip) {
        if (flip) {
            Gfx.drawClippedFlipped(g, img, screenX() + dx, screenY() - frameHeight + dy,
                    frameX, frameY, frameWidth, frameHeight);
        } else {
            Gfx.drawClipped(g, img, screenX() + dx, screenY() - frameHeight + dy, frameX, frameY,
                    frameWidth, frameHeight);
        }
    }

    /**
     * Returns the screen X coordinate of this sprite by converting from world
     * coordinates using the shared {@link #camera Viewport}.
     *
     * @return Screen X coordinate (pixels), relative to the game canvas origin.
     * @see Viewport#toLocalX(int)
     */
    public int screenX() {
        // Requires the static camera to be set before any sprite is drawn or tested. It is shared
        // by every sprite.
        return camera.toLocalX(worldX);
    }

    /**
     * Returns the screen Y coordinate of this sprite by converting from world
     * coordinates using the shared {@link #camera Viewport}.
     *
     * @return Screen Y coordinate (pixels), relative to the game canvas origin.
     * @see Viewport#toLocalY(int)
     */
    public int screenY() {
        return camera.toLocalY(worldY);
    }

    /**
     * Answers {@link Drawable#isAlive()} with the {@link #alive} flag.
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Checks whether this sprite is currently visible on screen.
     * <p>Uses freshly computed screen coordinates and performs a rectangular
     * intersection test against the screen boundaries.</p>
     *
     * @return {@code true} if the sprite is visible, {@code false} otherwise.
     */
    public boolean isVisible() {
        // Dead sprites never count as visible. The screen bounds are inclusive.
        if (!alive)
            return false;
        int localX = screenX();
        int localY = screenY();
        return localX + frameWidth >= 0 && localX <= game.getWidth()
                && localY + frameHeight >= 0 && localY <= game.getHeight();
    }
}
