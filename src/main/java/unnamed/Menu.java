/*
 * Screen state machine for the title flow, drawn and updated by GameCanvas in phase 0. States 8
 * and 9 show the first logo for 20 updates and then load the splash into state 1. State 1 waits 20
 * more updates and moves to 2. Settings (3) and the states 6 and 7 return on key presses, and
 * render draws the logo or the arrow set for the current state. The arrow images load on first use
 * and can be released and reloaded later.
 */
package unnamed;

import game.AbstractMain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
	private GameCanvas canvas;
	/**
	 * selected is the highlighted item, from 0 to itemCount - 1. returnSelection is put back when
	 * the settings, 6 or 7 screens close.
	 */
	public int selected;
	public int returnSelection;
	public int helpTopic;
	public int itemCount;
	private Image arrowImage;
	private Image arrowSmallImage;
	private Image logoImage;
	public int state = 8;
	public int previousState;
	/**
	 * Counts update calls on the timed logo states and is reset to 0 on each change of state.
	 */
	private byte animTicks = 0;

	public Menu(GameCanvas canvas) {
		this.canvas = canvas;
		logoImage = Gfx.loadImage("logo1");
	}

	public void moveSelection() {
		if (KeyState.getInstance().getState((byte) 1) == 1) {
			// Wraps both ways. With itemCount 3, KeyState code 1 takes 2 to 0, and code 0 takes 0
			// to (0 + 2) % 3 = 2. itemCount must be positive.
			selected = (selected + 1) % itemCount;
		} else if (KeyState.getInstance().getState((byte) 0) == 1) {
			selected = (selected + (itemCount - 1)) % itemCount;
		}
	}

	public void drawLeftArrow(Graphics g) {
		drawArrows(g, (byte) 0, (byte) -1);
	}

	public void drawRightArrow(Graphics g) {
		drawArrows(g, (byte) 1, (byte) -1);
	}

	// 绘制方向键集合
	private void drawArrowSet(Graphics g) {
		// Only the first and last items get a single arrow. With itemCount 1, item 0 takes the
		// first branch.
		if (selected == 0) {
			// 向上键
			drawCenterArrowUp(g);
		} else if (selected == itemCount - 1) {
			// 向下键
			drawCenterArrowDown(g);
		} else {
			// 上下键
			drawCenterArrowBoth(g);
		}
	}

	public void openSettings() {
		// previousState lets confirmChoice return to the screen that opened settings.
		previousState = state;
		state = 3;
		// The highlighted item shows the current flag: item 0 while sound is on, item 1 otherwise.
		if (AbstractMain.soundEnabled) {
			selected = 0;
		} else {
			selected = 1;
		}
	}

	public void openHelp() {
		previousState = state;
		state = 4;
		selected = 0;
	}

	private void confirmChoice() {
		// Keys 7 and 8 both confirm. Item 0 turns the sound on, and any other item turns it off.
		if (KeyState.getInstance().getState((byte) 8) >= 1
				|| KeyState.getInstance().getState((byte) 7) >= 1) {
			if (selected == 0) {
				AbstractMain.soundEnabled = true;
			} else {
				AbstractMain.soundEnabled = false;
			}
			state = previousState;
			selected = returnSelection;
			// Clearing key state stops the confirming press from also acting on the screen it
			// returns to.
			KeyState.getInstance().reset();
		} else if (KeyState.getInstance().getState((byte) 9) >= 1) {
			// Key 9 backs out and leaves the sound setting unchanged.
			state = previousState;
			selected = returnSelection;
			// 重置按键状态
			KeyState.getInstance().reset();
			// 执行菜单导航功能
		} else {
			moveSelection();
		}
	}

	/** 绘制向下键 */
	private void drawCenterArrowDown(Graphics g) {
		drawArrows(g, (byte) 2, (byte) 0);
	}

	/** 绘制向上键 */
	private void drawCenterArrowUp(Graphics g) {
		drawArrows(g, (byte) 2, (byte) 1);
	}

	/** 绘制上下键 */
	private void drawCenterArrowBoth(Graphics g) {
		drawArrows(g, (byte) 2, (byte) 2);
	}

	private void drawArrows(Graphics g, byte position, byte type) {
		// 如果图片未加载完成，尝试反复加载
		while (arrowImage == null) {
			arrowImage = Gfx.loadImage("/arrow.png");
		}
		// The strip holds three equal cells, and position is the cell index. Each arrow sits one
		// cell width above the bottom edge.
		int cellWidth = arrowImage.getWidth() / 3;
		int height = arrowImage.getHeight();
		switch (position) {
		case 0: {
			// 绘制左方向箭头
			Gfx.drawClipped(g, arrowImage, 0, canvas.getHeight() - cellWidth, cellWidth
					* position, 0, cellWidth, height);
			break;
		}
		case 1: {
			// 绘制右方向箭头
			Gfx.drawClipped(g, arrowImage, canvas.getWidth() - cellWidth, canvas
					.getHeight()
					- cellWidth, cellWidth * position, 0, cellWidth, height);
			break;
		}
		case 2: {
			// 绘制中间方向箭头
			Gfx.drawClipped(g, arrowImage, (canvas.getWidth() - cellWidth) / 2, canvas
					.getHeight()
					- cellWidth, cellWidth * position, 0, cellWidth, height);
			drawArrowSprite(g, (canvas.getWidth() - cellWidth) / 2, canvas
					.getHeight()
					- cellWidth, type);
			break;
		}
		}
	}

	/** 绘制小箭头图标 */
	private void drawArrowSprite(Graphics g, int x, int y, byte type) {
		// 如果图片未加载完成，尝试反复加载
		while (arrowSmallImage == null) {
			arrowSmallImage = Gfx.loadImage("/arrow1.png");
		}
		// Centre-cell sizes come from arrowImage, which drawArrows loads before calling here.
		final int cellWidth = arrowImage.getWidth() / 3;
		final int height = arrowImage.getHeight();
		final int spriteWidth = arrowSmallImage.getWidth() / 2;
		final int ih = arrowSmallImage.getHeight();
		// Centres the small sprite in the cell. With cellWidth 24 and spriteWidth 12, it starts 6
		// px in.
		int xoffset = x + (cellWidth - spriteWidth) / 2;
		int yoffset = y + (height - ih) / 2;
		switch (type) {
		case 0: {
			// Type 0 draws sprite cell 0, moved down 1 px.
			yoffset++;
			Gfx.drawClipped(g, arrowSmallImage, xoffset, yoffset, spriteWidth * 0,
					0, spriteWidth, ih);
			break;
		}
		case 1: {
			Gfx.drawClipped(g, arrowSmallImage, xoffset, yoffset, spriteWidth * 1,
					0, spriteWidth, ih);
			break;
		}
		case 2: {
			// 上下箭头
			yoffset = y + (height - 2 * ih) / 2;
			Gfx.drawClipped(g, arrowSmallImage, xoffset, yoffset, spriteWidth * 1,
					0, spriteWidth, ih);
			Gfx.drawClipped(g, arrowSmallImage, xoffset, yoffset + ih,
					spriteWidth * 0, 0, spriteWidth, ih);
			break;
		}
		}
	}

	/** 清空箭头图片的缓存 */
	public void releaseImages() {
		// drawArrows and loadImages reload these on next use.
		arrowImage = null;
		arrowSmallImage = null;
	}

	public void loadImages() {
		while (arrowImage == null) {
			// loadImage expands "arrow" to "/arrow.png", the same file drawArrows loads.
			arrowImage = Gfx.loadImage("arrow");
		}
	}

	public void render(Graphics g) {
		switch (state) {
		case 1:
		case 8:
		case 9: {
			// The three logo states draw the current logo centred on a white screen.
			Gfx.fillScreen(g, 16777215);
			g.drawImage(logoImage, (canvas.getWidth() - logoImage.getWidth()) / 2,
					(canvas.getHeight() - logoImage.getHeight()) / 2,
					0);
			break;
		}
		case 2:
		case 5: {
			// 绘制左方向箭头
			drawLeftArrow(g);
			break;
		}
		case 3:
		case 4: {
			// 绘制左右方向箭头
			drawLeftArrow(g);
			drawRightArrow(g);
			break;
		}
		case 6:
		case 7: {
			// 绘制右方向箭头
			drawRightArrow(g);
			break;
		}
		case 10: {
			// 绘制右方向箭头和中间方向箭头
			drawRightArrow(g);
			drawArrowSet(g);
			break;
		}
		}
	}

	public void update() {
		switch (state) {
		case 1: {
			// After 20 updates, state 1 drops the splash, moves to 2 and starts a transition.
			animTicks++;
			if (animTicks >= 20) {
				animTicks = 0;
				// 动画播放完成，先清空LOGO图片资源
				logoImage = null;
				state = 2;
				// 重置按键状态
				KeyState.getInstance().reset();
				TransitionEffect.getInstance().start(-1, (byte) 1);
			}
			break;
		}
		case 3: {
			confirmChoice();
			break;
		}
		case 6:
		case 7: {
			// These states react only to key 9, which returns to state 2.
			if (KeyState.getInstance().getState((byte) 9) >= 1) {
				state = 2;
				selected = returnSelection;
				KeyState.getInstance().reset();
			}
			break;
		}
		case 8: {
			animTicks++;
			if (animTicks >= 20) {
				animTicks = 0;
				// State 8 swaps in the splash after 20 updates with no transition. State 9 does
				// the same and also starts one.
				logoImage = null;
				logoImage = Gfx.loadImage("splash");
				state = 1;
				break;
			}
			break;
		}
		case 9: {
			animTicks++;
			if (animTicks >= 20) {
				logoImage = null;
				logoImage = Gfx.loadImage("splash");
				state = 1;
				animTicks = 0;
				TransitionEffect.getInstance().start(-1, (byte) 1);
			}
			break;
		}
		}
	}
}
