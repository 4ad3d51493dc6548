/*
 * Keeps a level's tile grid (mapData, one byte per 32-pixel tile) and the scroll position
 * startX/startY; it draws the background, the visible tiles and the HUD, and resolves the hero's
 * collisions against the grid. The camera follows TombGameScreen.player: updateCamera snaps to it,
 * while updateCameraPosition moves halfway to a target each frame, applies the short vertical
 * shake queued by startScroll, and clamps to the map. The three resolve methods read cells through
 * tileAt, which treats off-grid cells as empty, and they correct the hero's world position in
 * place. mapData must be assigned before any camera, drawing or collision call, and loadImages
 * must run before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView extends Viewport {

	public MapView(GameCanvas canvas) {
		super(canvas);
		originX = 0;
		originY = 0;
		xSize = canvas.getWidth();
		xCamBox = 26;
		xLifeBarMin = canvas.getWidth() - 35;
		yRoleLife = 12;
		xRoleLife = 29;
		xFairyIcon = 26;
		yFairyIcon = 20;
		// The last MapView constructed becomes the camera shared through Sprite.
		Sprite.camera = this;
	}

	public void startScroll(int i) {
		// A request is ignored while a shake is running. The two frames of scrollDelay make
		// updateScroll move up by the step and then back down by the same amount, so the net
		// offset is zero.
		if (scrollDelay <= 0) {
			scrollDirection = i;
			scrollDelay = 2;
		}
	}

	public void releaseImages() {
		background = null;
		element = null;
		number = null;
		mapImgs = null;
	}

	public void loadImages() {
		background = null;
		// Stage indices outside 1..5 leave background null.
		switch (game.stageIndex) {
		case 1:
			background = Gfx.loadImage("/bg1.png");
			break;
		case 2:
			background = Gfx.loadImage("/bg2.png");
			break;
		case 3:
			background = Gfx.loadImage("/bg3.png");
			break;
		case 4:
			background = Gfx.loadImage("/bg4.png");
			break;
		case 5:
			background = Gfx.loadImage("/bg5.png");
			break;
		default:
			break;
		}

		// Each of these three loads repeats until an image comes back, so none of them is null
		// once this method returns.
		while (element == null) {
			element = Gfx.loadImage("/element.png");
		}

		while (number == null) {
			number = Gfx.loadImage("/number.png");
		}

		while (mapImgs == null) {
			mapImgs = Gfx.loadImage("/map.png");
		}
	}

	public void updateCamera(final Hero sprite) {
		// State 0 keeps the hero 10 px inside the right edge and state 1 keeps it 10 px inside the
		// left edge. Any other state keeps the previous startX.
		switch (sprite.animState) {
		case 0:
			startX = sprite.worldX + 10 + sprite.frameWidth - game.getWidth();
			break;
		case 1:
			startX = sprite.worldX - 10;
			break;
		default:
			break;
		}
		// Clamps to 0..map width minus screen width. For example, 100 columns on a 240-px screen
		// gives a maximum of 3200 - 240 = 2960.
		if (startX < 0)
			startX = 0;
		else if (startX > mapData[0].length * 32 - game.getWidth())
			startX = mapData[0].length * 32 - game.getWidth();
		// Uses the player rather than the sprite argument, which puts the player's foot 30 px
		// below screen middle.
		startY = TombGameScreen.player.worldY - game.getHeight() / 2 - 30;
		if (startY < 0)
			startY = 0;
		else if (startY > mapData.length * 32 - game.getHeight())
			startY = mapData.length * 32 - game.getHeight();
		// Targets equal the start values, so the smoothing in updateCameraPosition begins already
		// settled.
		targetX = startX;
		targetY = startY;
	}

	private void updateScroll() {
		if (scrollDelay > 0) {
			int step = 4;
			if (scrollDirection == 1)
				step = 8;
			if (scrollDelay > 1) {
				startY -= step;
				game.getSoundPlayer().play("ground", 1);
			} else
				startY += step;
			scrollDelay--;
		}
	}

	public void drawMap(final Graphics graphics) {

		// The background is skipped while Hero.inSpikes is set.
		if(!Hero.inSpikes)
			drawBackground(graphics);

		// Rows count from startY and columns from startX. The extra row and two columns cover
		// tiles only partly on screen.
		int firstRow = startY >> 5;
		int firstColumn = startX >> 5;
		int endRow = 1 + firstRow + (game.getHeight() >> 5);
		int endColumn = 2 + firstColumn + (game.getWidth() >> 5);

		if (firstRow < 0) {
			firstRow = 0;
		}
		if (firstColumn < 0) {
			firstColumn = 0;
		}
		// The end bounds are exclusive, so they are capped at the grid size.
		if (endRow >= mapData.length) {
			endRow = mapData.length;
		}
		if (endColumn >= mapData[0].length) {
			endColumn = mapData[0].length;
		}
		for (int i = firstRow; i < endRow; ++i) {
			for (int j = firstColumn; j < endColumn; ++j) {
				// Tile 0 is empty. A value v selects cell v-1 of map.png, which is four cells
				// wide: v=7 gives id 6, which is column 2 (sx 64) and row 1 (sy 32).
				if (mapData[i][j] != 0) {
					int mapId = mapData[i][j] - 1;
					int drawX = (j << 5) - startX;
					int drawY = (i << 5) - startY;
					int sx = mapId % 4 << 5;
					Gfx.drawClipped(graphics, mapImgs, drawX,
							drawY, sx, mapId >> 2 << 5, 32, 32);
				}
			}
		}
	}

	public void drawBackground(final Graphics graphics) {
		// Covers the screen with two clipped copies that wrap every screen width. With width 240
		// and startX 300, x is 60: the first copy is drawn at -60 and clipped to 0..180, and the
		// second starts at 180.
		int x = startX % game.getWidth();
		graphics.setClip(0, 0, game.getWidth() - x, game.getHeight());
		graphics.drawImage(background, -x, 0, 0);
		graphics.setClip(game.getWidth() - x, 0, x, game.getHeight());
		graphics.drawImage(background, game.getWidth() - x, 0, 0);
	}

	public void drawHud(final Graphics graphics) {
		graphics.setClip(0, 0, game.getWidth(), game.getHeight());
		graphics.drawImage(element, 0, 0, 0);
		String minutes;
		// The bar spans 60 px for 8 energy, and the filled part covers the lost share. Energy 6
		// fills from 29+45=74 with a width of 15. Negative energy is reset to 0 on the player
		// itself.
		if (game.damaged) {
			graphics.setColor(16777215);
			if (TombGameScreen.player.energy < 0)
				TombGameScreen.player.energy = 0;
			graphics.fillRect(xRoleLife + 60 * TombGameScreen.player.energy / 8, yRoleLife, 60
					- 60 * TombGameScreen.player.energy / 8, 4);
		}
		// The icon image is loaded lazily and dropped while the fairy is off. Its gauge spans 41
		// px for a charge of 800.
		if (Hero.fairyEnabled) {
			if (spriteE == null) {
				spriteE = Gfx.loadImage("spriteE");
			}
			graphics.drawImage(spriteE, xFairyIcon, yFairyIcon, 0);
			graphics.setColor(16777215);
			graphics.fillRect(xFairyIcon + 22 + 41 * TombGameScreen.player.spiritCharge / 800, yFairyIcon + 1,
					41 - 41 * TombGameScreen.player.spiritCharge / 800, 2);
		} else
			spriteE = null;
		if (game.phase == 2) {
			minutes = String.valueOf(TombGameScreen.elapsedSeconds / 60);
			String seconds = String.valueOf(TombGameScreen.elapsedSeconds % 60);
			if (TombGameScreen.elapsedSeconds % 60 < 10)
				seconds = "0" + seconds;
			// Minutes are padded to two digits, so 125 seconds shows "02:05".
			if (TombGameScreen.elapsedSeconds / 60 < 10) {
				if (TombGameScreen.elapsedSeconds / 60 > 0)
					minutes = "0" + minutes;
				else
					minutes = "00";
			}
			String timeText = minutes + ":" + seconds;
			graphics.setColor(16776960); //黄色
			Font font = graphics.getFont();
			// Right-aligned to xSize.
			graphics.drawString(timeText, xSize - font.stringWidth(timeText), 26, 0);
		}
		drawNumber(graphics, game.score, 5, xLifeBarMin, yRoleLife);
	}

	// Checks the tiles below the hero's next position; returns false and snaps it onto the ground on contact
	public boolean resolveFloor(final Hero hero) {
		// Probes the tile row the foot will reach after this frame's fall, in the column at
		// worldX+5. Outside the grid vertically, the hero counts as still falling.
		int mapY = (hero.worldY + hero.speedY) >> 5;
		int mapX = (hero.worldX + 5) >> 5;

		if (mapY >= mapData.length || mapY < 0) {
			return true;
		}

		boolean falling = true;

		// Contact counts only when the next foot y lands in the top 20 px of a solid tile.
		if (isSolid(mapY, mapX) && hero.worldY + hero.speedY < (mapY << 5) + 20) {
			if (isSpring(mapY, mapX) && hero.energy > 0) {
				int tileX = mapX << 5;
				if (hero.worldX + 35 > tileX && hero.worldX < (tileX + 32 - 10)) {//触弹簧
					hero.takeDamage(1);//扣血1格
				}
			} else if (isSpike(mapY, mapX)) {
				int tileX = mapX << 5;
				if (hero.worldX + 35 > tileX + 16 && hero.worldX < tileX //重叠一半
					|| hero.worldX < tileX + 16 && hero.worldX + 35 > tileX) {
					Hero.inSpikes = true;
					return true;
				}
			}
			falling = false;
		}
		// The hero spans two columns, so the next column is tested too; it blocks only when the
		// hero's right side (worldX+30) reaches it.
		if (isSolid(mapY, mapX + 1)) {
			int tileY = mapY << 5;
			if (isSpring(mapY, mapX + 1) && hero.energy > 0) {
				int tileX = (mapX + 1) << 5;
				if (hero.worldX + 30 > tileX + 10 && hero.worldX < (tileX + 32 - 10)) {
					hero.takeDamage(1); //扣血1格
				}
			} else if (hero.worldY + hero.speedY < tileY + 20 && hero.worldX + 30 >= (mapX + 1) << 5) {
				falling = false;
			}
		}

		if (!falling) {
			// Snaps the foot to the tile top. For example, worldY 318 with speedY 4 gives row
			// 322>>5=10 (322 < 340), so worldY becomes 320.
			hero.worldY = mapY << 5;
		}

		return falling;
	}

	private boolean isSpring(int y, int x) {
		return tileAt(y, x) == 18;
	}

	private boolean isSpike(int y, int x) {
		return tileAt(y, x) == 20;
	}

	// Checks the hero's head against the tiles above; returns false and pushes it down on contact
	public boolean resolveCeiling(final Hero hero) {
		// At a map edge, checkBounds may already have clamped worldX, and the ceiling is not
		// tested.
		if (checkBounds(hero)) {
			return true;
		}

		int foot_y = hero.worldY;
		// The head row is taken from the foot minus frameHeight plus this frame's vertical speed.
		int mapY = (foot_y - hero.frameHeight + hero.speedY) >> 5;
		int mapX = hero.worldX >> 5;
		int offset = -10;

		if (hero.animState == 1)
			offset = -20;

		if (isSolid(mapY, mapX) || isSlope(mapY, mapX)) {//触斜坡
			// The box tested is the cell just below the hit tile, shifted left by offset.
			if (hero.collidesWith((mapX << 5) + offset, (mapY << 5) + 32, 32, 32)) {
				// Puts the head 4 px above the hit tile's bottom edge.
				hero.worldY = (mapY << 5) + 32 + hero.frameHeight - 4;
				// Each head hit flips tile 21 and tile 23 into each other. Other tiles are left as
				// they are.
				toggleSlope(mapY, mapX);
				return false;
			}
		}

		if (isSolid(mapY, mapX + 1) || isSlope(mapY, mapX + 1)) {//触斜坡
			if (hero.worldX + 33 > (mapX + 1) << 5 && hero.collidesWith(((mapX + 1) << 5) + offset,
					(mapY << 5) + 32, 32, 32)) {//判断精灵是否跨在两个方块之间
				hero.worldY = (mapY << 5) + 32 + hero.frameHeight - 4;
				toggleSlope(mapY, mapX + 1);
				return false;
			}
		}

		return true;
	}

	// Pushes the hero out of walls in the direction it faces
	public boolean resolveWalls(final Hero hero) {
		// Unlike resolveCeiling, a map edge reports blocked (false).
		if (checkBounds(hero)) {
			return false;
		}

		int foot_y = hero.worldY;
		int mapY = foot_y >> 5, mapX;

		// A foot exactly on a tile boundary belongs to the row above, so worldY 320 gives row 9.
		if (foot_y % 32 == 0)
			mapY = mapY - 1;

		// Facing state 0 probes 8 px left of worldX and pushes the hero to that tile's right edge.
		// The row above is tested only when the hero's box overlaps it.
		if (hero.animState == 0) {
			//取精灵左侧坐标
			mapX = (hero.worldX - 8) >> 5;
			if (mapX < 0)
				mapX = 0;
			if (isSolid(mapY, mapX)) {
				hero.worldX = (mapX << 5) + 32;
				return false;
			}
			else if (isSolid(mapY - 1, mapX) && hero.collidesWith(mapX << 5, (mapY - 1) << 5, 32, 32)) {
				hero.worldX = (mapX << 5) + 32;
				return false;
			}
		} else {
			// The other facing probes worldX+35 and places worldX 33 px left of the tile.
			mapX = (hero.worldX + 35) >> 5;
			if (isSolid(mapY, mapX)) {
				hero.worldX = (mapX << 5) - 33;
				return false;
			}
			else if (isSolid(mapY - 1, mapX) && hero.collidesWith(mapX << 5, (mapY - 1) << 5, 32, 32)) {
				hero.worldX = (mapX << 5) - 33;
				return false;
			}
		}
		return true;
	}

	private boolean isSolid(final int y, final int x) {
		// Only 0, 10, 14 and 15 are passable. Every other value, including 18, 20, 21 and 23,
		// counts as solid.
		switch (tileAt(y, x)) {
		case 0:
		case 10:
		case 14:
		case 15:
			return false;
		}
		return true;
	}

	//是否有坡面
	private boolean isSlope(final int y, final int x) {
		switch (tileAt(y, x)) {
		case 21:
		case 23:
			return true;
		}
		return false;
	}

	private byte tileAt(final int y, final int x) {
		// Off-grid cells read as 0, so the map's outside is open. Every row is assumed as wide as
		// row 0.
		return isOutside(y, x) ? 0 : mapData[y][x];
	}

	private boolean isOutside(final int y, final int x) {
		return y < 0 || y >= mapData.length || x < 0 || x >= mapData[0].length;
	}

	private boolean checkBounds(final Hero hero) {
		int deltax = 0;
		// Kind 2 gets a 6-px margin and is clamped onto the edge. Other kinds are only reported.
		if (hero.kind == 2) {
			deltax = 6;
		}
		switch (hero.animState) {
		case 0:
			if (hero.worldX - deltax <= 0) {
				if (hero.kind == 2) {
					hero.worldX = 0;
				}
				return true;
			}
			break;
		case 1:
			if (hero.worldX + deltax >= mapData[0].length * 32 - 32) {
				if (hero.kind == 2) {
					hero.worldX = mapData[0].length * 32 - 32;
				}
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public boolean isAtEnd(final Hero hero) {
		if (game.stageIndex == 1) {
			// With 100 columns, the end is reached past worldX 3136.
			return hero.worldX > (mapData[0].length - 2) * 32;
		}
		if (game.stageIndex == 2) {
			return hero.worldX > 96 && toLocalY(hero.worldY) < 10;
		}
		return hero.worldX > (mapData[0].length - 2) * 32;
	}

	private void toggleSlope(final int y, final int x) {
		byte type=tileAt(y, x);
		switch (type) {
		case 21:
			mapData[y][x] = 23;
			break;
		case 23:
			mapData[y][x] = 21;
			break;
		default:
			return;
		}
	}

	private static void drawDigit(final Graphics graphics, final int x, final int y, final int digit) {
		// number.png holds ten equal-width glyphs, 7 px high, so digit must be 0..9.
		int digitWidth = number.getWidth() / 10;
		Gfx.drawClipped(graphics, number, x, y, digit * digitWidth, 0, digitWidth, 7);
	}

	/**
	 * Draws value zero-padded to that many digits, e.g. 42 with digits 5 shows "00042". Digits
	 * beyond that are dropped from the high end.
	 */
	public static void drawNumber(final Graphics graphics, final int value, final int digits, int x, final int y) {
		int[] array = new int[digits];

		int n_value = value;
		int n_index = 0;
		for (int i = array.length - 1; i >= 0; --i) {
			array[i] = 0;
		}
		// Digits are stored least significant first, and a value of 0 leaves all zeros.
		while (n_value != 0 && n_index < array.length) {
			array[n_index++] = n_value % 10;
			n_value /= 10;
		}
		// Drawing from the array's end puts the most significant digit leftmost, with each glyph 7
		// px apart.
		for (int i = array.length - 1; i >= 0; --i) {
			drawDigit(graphics, x + 7 * (array.length - 1 - i), y, array[i]);
		}
	}

	public void updateCameraPosition() {
		final Sprite player = TombGameScreen.player;

		switch (player.animState) {
		case 0:
			// A fixed 33 px stands in for frame width, with a 20-px margin on either facing.
			targetX = player.worldX + 20 + 33 - game.getWidth();
			break;
		case 1:
			targetX = player.worldX - 20;
			break;
		default:
			break;
		}
		// Smooth
		startX = (targetX + startX) >> 1;
		// Smoothing halves the gap each frame: a target of 100 from 60 gives 80, then 90.
		if (startX < 0) {
			startX = 0;
		}

		if (startX > mapData[0].length * 32 - game.getWidth()) {
			startX = mapData[0].length * 32 - game.getWidth();
		}
		// Vertical following pauses during a shake so the shake's offsets are not averaged away.
		if (scrollDelay == 0) {
			targetY = TombGameScreen.player.worldY - game.getHeight() / 2 - 30;
			startY = (targetY + startY) >> 1;
		}
		// The shake is applied before clamping, so it never leaves the map.
		updateScroll();
		if (startY < 0) {
			startY = 0;
		} else if (startY > mapData.length * 32 - game.getHeight()) {
			startY = mapData.length * 32 - game.getHeight();
		}
	}

	private Image element;

	private Image background;

	private Image spriteE;

	/**
	 * Static, because the static drawNumber reads it.
	 */
	private static Image number;

	public static Image mapImgs;

	private final int originX;

	private final int originY;

	private final int xSize;

	private final int xRoleLife;

	private final int xLifeBarMin;

	/**
	 * Indexed [row][column] in 32-px tiles, and assigned by StageState.loadMap.
	 */
	public byte[][] mapData;

	private final int xFairyIcon;

	private final int yFairyIcon;

	private final int xCamBox;

	private final int yRoleLife;

	/**
	 * Frames left in the current shake. At zero, vertical following resumes.
	 */
	private int scrollDelay;

	private int targetX;

	private int targetY;

	/**
	 * A value of 1 doubles the shake step from 4 to 8.
	 */
	private int scrollDirection;
}
