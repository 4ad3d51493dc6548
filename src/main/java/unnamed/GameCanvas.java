/*
 * Base canvas that drives one game loop. runLoop calls tick and repaint about every 100 ms while
 * the canvas is shown, until stop is called. paint clips to a fixed 176 by 220 area, draws the
 * current phase through renderPhase, then overlays any running TransitionEffect. Key presses
 * become game actions and go to KeyState, or to handleAction while an SmsPurchase is active.
 * Subclasses supply tick, the Stage and the Menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 画布的抽象类，自定义扩展基类，游戏的所有场景都由他执行
 */
public abstract class GameCanvas extends Canvas {
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * phase picks the branch in renderPhase and updatePhase. onWin and onDeath both park it at 6,
	 * which draws only a left arrow, and store 3 or 5 in nextPhase for whatever reads it after the
	 * transition.
	 */
	public byte         phase;
    public byte         nextPhase;
    public int          frameCount;
    public int          stageIndex;
    public int          score;
    private boolean     stopRequested;
    public boolean loaded = false;
    // 主角受过伤，HUD 的生命条显示失去的部分
    public boolean damaged;
    // 语音播放器
    private SoundPlayer soundPlayer;

    /**
     * 构造函数，全屏显示
     */
    public GameCanvas() {
        setFullScreenMode(true);
        phase = 0;
    }

    /**
     * The logical size is fixed at 176 by 220, matching the constants used in paint,
     * drawLoadingBar and Gfx. The real display size is never read here.
     */
    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 220;
    }

    public SoundPlayer getSoundPlayer() {
        // Created on first request and reused on every later call.
        if(soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        return soundPlayer;
    }

    /**
     * 游戏成功通关的处理
     */
    public void onWin() {
        nextPhase = 3;
        phase = 6;
        // 恭喜通关
        getSoundPlayer().play("pass",1);
        TransitionEffect.getInstance().start(-1, (byte) 1);
    }
    
    /**
     * 终结画面线程
     */
	public void stop() {
		stopRequested = true;
	}
    
    /**
     * 主角死亡的处理
     */
    public void onDeath() {
        nextPhase = 5;
        phase = 6;
        getSoundPlayer().play("death", 1);
        TransitionEffect.getInstance().start(-1, (byte) 1);
    }

	/**
	 * 按键按下的处理
	 */
	public void keyPressed(int keyCode) {
		int gameAction;
		gameAction = toGameAction(keyCode);
		// While the purchase screen is active, a press goes straight to handleAction and skips
		// KeyState. keyReleased still sends the release to KeyState either way.
		if (SmsPurchase.getInstance().isActive()) {
			handleAction(gameAction);
		} else {
			KeyState.getInstance().press(gameAction);
		}
	}

	public abstract void handleAction(int keyCode);

    /**
     * 按键松开的处理
     */
	public void keyReleased(int keyCode) {
		int gameAction;
		gameAction = toGameAction(keyCode);
		KeyState.getInstance().release(gameAction);
	}

	private int toGameAction(int keyCode) {
		// 处理数字键
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
				|| keyCode == Canvas.KEY_POUND) {
			// Digit keys and pound pass through as their raw key codes, not as game actions.
			return keyCode;
		}
		//　处理自定义键值
		int gameAction;
		// Codes -6 and -7 are also kept raw instead of going through getGameAction.
		if (keyCode == -6 || keyCode == -7) {
			gameAction = keyCode;
		} else {
			gameAction = getGameAction(keyCode);
		}
		return gameAction;
	}

    /**
     * 画布全局线程
     */
    public boolean runLoop() {
        // Clearing the flag first lets the loop run again after an earlier stop.
        stopRequested = false;
        while(!stopRequested) {
            // While the canvas is hidden, no ticks or repaints happen, but the loop keeps polling.
            if(isShown()) {
                tick();
                repaint();
            }
            // Waits on this canvas for up to 100 ms, so each frame takes the tick time plus up to
            // 100 ms. A notify on this object ends the wait early.
            Gfx.sleep(100L, this);
        }
        return true;
    }
    
    /**
     * 绘制游戏的主逻辑，所有游戏状态包括状态切换都在此完成
     */
	public void paint(Graphics g) {
		// 设置字体
		g.setFont(smallFont);
		// 设置裁剪矩形
		g.setClip(0, 0, 176, 220);
		// 绘制画面
		renderPhase(g);
		// 绘制特效
		if (!TransitionEffect.getInstance().isFinished()) {
			// Drawn after renderPhase so the transition sits over the phase picture.
			TransitionEffect.getInstance().draw(g);
		}
	}
    
    /**
     * 绘制进度条
     */
    public void drawLoadingBar(Graphics g, int y, int count, int all,
    		int w) {
        // With all 10 and w 8, the bar is 80 px and the frame 86 px at x 45. The fill starts 3 px
        // in, at x 48. count must not exceed all for the fill to stay inside the frame.
        Gfx.fillScreen(g, 0);
        
        int barWidth = all*w;
        int x = (176-barWidth-6) / 2;
        
        Gfx.drawFramedRect(g, x, y, barWidth+6, 6);
        y += 2;
        x += 3;
        
        // 默认进度
        Gfx.fillRoundRect(g, 16777215, x, y, all*w, 2);
        // The red fill is drawn over the white track. With count 4, all 10 and w 8, 32 of the 80
        // px are red.
        Gfx.fillRoundRect(g, 16711680, x, y, count*w, 2);
        g.setColor(16711680);
        
        Font f = g.getFont();
        String text = "\u8f7d\u5165\u4e2d...";
        // The label is centred across the width, one font height above the track.
        final int sx = (getWidth()-f.stringWidth(text))/2;
        g.drawString(text, sx,y-f.getHeight(), 0);
    }
    
    /**
     * 绘制逻辑
     */
    public void renderPhase(Graphics g) {
        // Phases with no case here, such as 1 and 3, draw nothing in this method.
        switch(phase) {
            case 0: {
            	getMenu().render(g);
                break;
            }
            case 2:
            	// In phase 2, queued dialog text takes the place of the left arrow.
            	if (DialogPanel.getInstance().hasMessages()) {
                DialogPanel.getInstance().paint(g);
            	} else {
            		getMenu().drawLeftArrow(g);
            	}
                break;
            case 4:
            case 5:
                // 绘制左右方向键
            	getMenu().drawLeftArrow(g);
            	getMenu().drawRightArrow(g);
                break;
            case 6:
                // 绘制向左方向键
            	getMenu().drawLeftArrow(g);
                break;
            case 7: {
                if(DialogPanel.getInstance().hasMessages()) DialogPanel.getInstance().paint(g);
                break;
            }
        }
    }

    /**
     * 更新逻辑
     */
    public void updatePhase() {
        switch(phase) {
        	case 0: {
        		getMenu().update();
                break;
            }
            case 7: {
                // The dialog keeps updating until its queue is empty. On that same tick it is
                // cleared, a transition starts and phase 7 becomes 2.
                if(DialogPanel.getInstance().hasMessages()) {
                    DialogPanel.getInstance().update();
                } else {
                    // 重置对话框状态
                    DialogPanel.getInstance().clear();
                    TransitionEffect.getInstance().start(-1, (byte) 1);
                    phase = 2;
                }
                break;
            }
        }

        // 更新按键状态
        KeyState.getInstance().update();
    }

    /**
     * 驱动逻辑
     */
    public abstract void tick();

    /**
     * 返回Stage
     * */
    public abstract Stage getLevel();

    /**
     * 返回Menu
     * */
    public abstract Menu getMenu();
}
