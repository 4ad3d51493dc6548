/*
 * Prepares a stage through successive loadStep calls keyed by screen.stageIndex. The early steps
 * fill static image fields, and step 4 empties the entity lists. Step 5 creates the MapView once
 * and fills its grid and entities from the Labels tables, step 6 spawns decorations and traps,
 * step 7 resets the player, and step 9 loads the map images. Step 9 needs the map created in step
 * 5. addEntity and removeEntity mirror Enemy sprites into the static enemies list.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads a stage step by step. loadStep returns true only for step 10.
 */
public class StageState extends Stage {

	public StageState(final TombGameScreen screen) {
		this.screen = screen;
		// enemies is static, so it is built once, bound to the first StageState, and reused
		// afterwards.
		if (enemies == null)
			enemies = new EntityList(this);
	}

	public boolean loadStep(final int step) {
		// Step 8 and any unlisted step do nothing and return false.
		switch (step) {
		case 1:
			// fly_up is loaded only for stage 2 and cleared otherwise.
			if (screen.stageIndex == 2)
				while (flyUpImage == null)
					flyUpImage = Gfx.loadImage("/fly_up");
			else
				flyUpImage = null;
			while (guai2Image == null)
				guai2Image = Gfx.loadImage("/guai2.png");
			break;
		case 2:
			// A failed load here stays null and is tried again the next time step 2 runs.
			if (flySkillImage == null)
				flySkillImage = Gfx.loadImage("/flyskill.png");
			if (bulletExplodeImage == null)
				bulletExplodeImage = Gfx.loadImage("/bulletExplode.png");
			break;
		case 3:
			while (guai6Image == null)
				guai6Image = Gfx.loadImage("/guai6.png");
			while (guai5Image == null)
				guai5Image = Gfx.loadImage("/guai5.png");
			while (guai3Image == null)
				guai3Image = Gfx.loadImage("/guai3.png");
			break;
		case 4:
			// Clears both lists before steps 5 and 6 spawn the new stage.
			clear();
			enemies.clear();
			break;
		case 5:
			if (screen.map == null)
				screen.map = new MapView(screen);

			loadMap();
			break;
		case 6:
			loadDecorations();
			loadTraps();
			break;
		case 7:
			if (TombGameScreen.player == null)
				TombGameScreen.player = new Hero();

			TombGameScreen.player.restart();
			break;
		case 9:
			screen.map.loadImages();
			break;
		case 10:
			if (hpGoodImage == null) {
				hpGoodImage = Gfx.loadImage("/hp_good.png");
			}
			if (qianImage == null) {
				qianImage = Gfx.loadImage("/qian.png");
			}
			return true;
		}
		return false;
	}

	public void addEntity(final Drawable sprite) {
		super.addEntity(sprite);
		if (sprite instanceof Enemy) {
			Enemy enemy = (Enemy) sprite;
			// Kinds 3, 4 and 5 are kept out of enemies, but removal drops any Enemy.
			if (enemy.kind != 4 && enemy.kind != 5 && enemy.kind != 3) {
				enemies.add(sprite);
			}
		}
	}

	public void removeEntity(final Drawable sprite) {
		super.removeEntity(sprite);

		if (sprite instanceof Enemy) {
			enemies.remove(sprite);
		}
	}

	private void loadDecorations() {
		int[][] decoration = null;
		switch (screen.stageIndex) {
		case 1:
			decoration = Gfx.copy2D(Labels.decorations1);
			break;
		case 2:
			decoration = Gfx.copy2D(Labels.decorations2);
			break;
		case 3:
			decoration = Gfx.copy2D(Labels.decorations3);
			break;
		case 4:
			decoration = Gfx.copy2D(Labels.decorations4);
			break;
		case 5:
			decoration = Gfx.copy2D(Labels.decorations5);
			break;
		}
		// Each row passes its first three columns to Target.spawn. A stage outside 1..5 spawns
		// none.
		if (decoration != null && decoration.length > 0) {
			for (int n = 0; n < decoration.length; ++n) {
				Target.spawn(decoration[n][0], decoration[n][1], decoration[n][2]);
			}
		}
	}

	private void loadTraps() {
		int[][] traps = null;
		switch (screen.stageIndex) {
		case 1:
			traps = Gfx.copy2D(Labels.traps1);
			break;
		case 2:
			traps = Gfx.copy2D(Labels.traps2);
			break;
		case 3:
			traps = Gfx.copy2D(Labels.traps3);
			break;
		case 4:
			traps = Gfx.copy2D(Labels.traps4);
			break;
		case 5:
			traps = Gfx.copy2D(Labels.traps5);
			break;
		}
		spawnSprites(traps);
	}

	private void spawnSprites(final int[][] sprites) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i) {
				// Column 3 goes last, in the same position spawnEntities uses for mode, so trap
				// rows keep mode in column 3.
				Enemy.spawn(sprites[i][0], sprites[i][1], sprites[i][2], sprites[i][4], sprites[i][5],
						sprites[i][3]);
			}
		}
	}

	private void loadMap() {
		byte[][] entities = null;
		byte[][] layer = null;
		switch (screen.stageIndex) {
		case 1:
			layer = Gfx.copy2D(Labels.tiles1);
			entities = Gfx.copy2D(Labels.entities1);
			break;
		case 2:
			layer = Gfx.copy2D(Labels.tiles2);
			entities = Gfx.copy2D(Labels.entities2);
			break;
		case 3:
			layer = Gfx.copy2D(Labels.tiles3);
			entities = Gfx.copy2D(Labels.entities3);
			break;
		case 4:
			layer = Gfx.copy2D(Labels.tiles4);
			entities = Gfx.copy2D(Labels.entities4);
			break;
		case 5:
			layer = Gfx.copy2D(Labels.tiles5);
			entities = Gfx.copy2D(Labels.entities5);
			break;
		}
		// A stage outside 1..5 leaves mapData null.
		screen.map.mapData = layer;
		spawnEntities(entities);
		// Must run after mapData is assigned, because it rewrites the grid.
		replaceSwitchTiles();
	}

	private void spawnEntities(final byte[][] rows) {
		if (rows == null) {
			return;
		}
		for (int i = 0; i < rows.length; ++i) {
			// Columns 0, 1, 4 and 5 are tile coordinates scaled to pixels, so [3,7,...] gives x 96
			// and y 224.
			final int x = rows[i][0] * 32;
			final int y = rows[i][1] * 32;
			final byte kind = rows[i][2];
			final byte mode = rows[i][3];
			final int x2 = rows[i][4] * 32;
			final int y2 = rows[i][5] * 32;
			if(kind == 5) {
				// Kind 5 is placed 14 px left and takes its origin from columns 6 and 7, so its
				// rows need at least 8 columns.
				Enemy sprite = Enemy.create(x - 14, y, kind, x2, y2, mode);
				sprite.setOrigin(rows[i][6], rows[i][7]);
				Enemy.addSprite(sprite);
			}else {
				Enemy.spawn(x, y, kind, x2, y2, mode);
			}
		}
	}

	private void replaceSwitchTiles() {
		for (int row = 0; row < screen.map.mapData.length; ++row) {
			for (int col = 0; col < screen.map.mapData[0].length; ++col) {
				// Each tile 22 becomes empty and gets a kind-3 enemy at its pixel position, with
				// row*32 passed as the fourth argument and mode -1.
				switch (screen.map.mapData[row][col]) {
				case 22:
					screen.map.mapData[row][col] = 0;
					Enemy.spawn(col * 32, row * 32, 3, row * 32, 0, -1);
					break;
				}
			}
		}
	}

	public static Image flySkillImage;

	public static Image bulletExplodeImage;

	private TombGameScreen screen;

	public static Image hpGoodImage;

	public static Image qianImage;

	public static Image guai2Image;

	public static Image guai6Image;

	public static Image guai5Image;

	public static Image guai3Image;

	public static Image flyUpImage;

	public static EntityList enemies;
}
