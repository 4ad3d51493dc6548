package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Transient visual effect entity.
 * <p>
 * An {@code Effect} represents short-lived, auto-expiring game objects:
 * <ul>
 *   <li>Explosion animations (kind 2)</li>
 *   <li>Numbers floating upward (kind 3)</li>
 * </ul>
 * Each effect is added to the current level and deactivates itself
 * after a few frames.
 */
public class Effect extends Sprite implements Combatant {

	/**
	 * Internal constructor - instances must be created via static {@link #spawn} helpers.
	 *
	 * @param worldX world X coordinate
	 * @param worldY world Y coordinate
	 * @param kind   2 for an explosion, otherwise the number to show
	 */
	private Effect(final int worldX, final int worldY, final int kind) {
		activate();
		this.worldX = worldX;
		this.worldY = worldY;
		this.kind = kind;
		switch (kind) {
			case 2:
				this.frameWidth = 32;
				this.frameHeight = 28;
				break;
			// Any kind other than 2 is a number to show, so the number 2 itself cannot be shown
			// this way because it spawns an explosion.
			default:
				// the number to show is kept in hitX
				this.hitX = kind;
				// Set after hitX so the shown number survives in hitX.
				this.kind = 3;
				break;
		}
		resetFrame();
	}

	/**
	 * Spawns a new {@code Effect} at the specified location and adds it to
	 * the current level.
	 *
	 * @param worldX world X coordinate
	 * @param worldY world Y coordinate
	 * @param type   2 for an explosion, otherwise the number to show
	 */
	public static void spawn(final int worldX, final int worldY, final int type) {
		game.getLevel().addEntity(new Effect(worldX, worldY, type));
	}

	/**
	 * Spawns an explosion animation and plays its sound effect.
	 *
	 * @param worldX world X coordinate
	 * @param worldY world Y coordinate
	 */
	public static void spawnExplosion(final int worldX, final int worldY) {
		game.getLevel().addEntity(new Effect(worldX, worldY, 2));
		game.getSoundPlayer().play("explode", 1);
	}

	/**
	 * Advances the effect animation each frame.
	 * <p>
	 * Explosion: advances the animation and deactivates after the last frame.
	 * </p>
	 * <p>
	 * Number: drifts upward and deactivates after its lifetime.
	 * </p>
	 */
	public void update() {
		switch (kind) {
			case 2:
				// animTick runs 0..3, giving four 32-pixel frames at source x 0, 32, 64 and 96.
				// The update after the last frame deactivates the effect.
				if (animTick >= 3) {
					deactivate();
				} else {
					nextFrame();
				}
				break;
			case 3:
				// Rises 6 pixels per update for five updates, 30 pixels in all, then deactivates.
				if (animTick >= 5) {
					deactivate();
				} else {
					moveY(-6);
					nextFrame();
				}
				break;
		}
	}

	/**
	 * Draws the effect according to its type.
	 * <p>
	 * Explosion: displays sprite frames from the explosion image.
	 * Number: draws the number at the effect's screen position.
	 * </p>
	 *
	 * @param g graphics context
	 */
	public void render(final Graphics g) {
		Image img = null;
		switch (kind) {
			case 2:
				img = StageState.bulletExplodeImage;
				// The frame is chosen at draw time because update changes animTick. animState
				// stays 0, so the explosion draws flipped.
				setFrame(frameWidth * animTick, 0, frameWidth, frameHeight);
				break;
			case 3:
				MapView.drawNumber(g, hitX, 3, screenX(), screenY());
				break;
		}
		if (img != null) {
			draw(g, img, 0, 0);
		}
	}

	/**
	 * Indicates whether this effect remains active.
	 *
	 * @return {@code true} if active; {@code false} if deactivated
	 */
	public boolean isActive() {
		return alive;
	}
}
