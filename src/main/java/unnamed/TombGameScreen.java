/*
 * Runs a game screen as a state machine keyed on the inherited phase number: tick advances the
 * current phase, renderPhase draws it, and both finish by calling the base class. Starting a new
 * game sets frameCount to the chapter number and enters phase 1, which loads the stage over ten
 * ticks, then shows the chapter title (phase 8), runs the story dialog (phase 7) and enters play
 * (phase 2). During play the stage, player and camera update each tick and the clock advances
 * until the map end is reached. The result screen (phases 4 and 5) and the stats screen (phase 6)
 * wait for keys that restart, return to the menu or open the SmsPurchase dialog. While that dialog
 * is active it takes over drawing, and handleAction applies its outcome.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TombGameScreen
extends GameCanvas {
    /**
     * Run statistics are public and static, so other classes can raise them directly; resetStats
     * zeroes all four together with the inherited score.
     */
    public static int statsScore;
    public static int itemCount;
    public static int killCount;
    public static int elapsedSeconds;
    /**
     * Shared by two jobs: tickTimer counts ticks toward each elapsed second, and phase 8 counts
     * how long the chapter title stays up.
     */
    private byte frameTimer;
    private StageState level;
    public MapView map;
    private MenuScreen menu;
    public static Hero player;
    private String[] chapterTitles;
    /**
     * Runs from 0 to 10 during phase 1 and is returned to 0 once loading ends.
     */
    private byte loadingStep;

    public TombGameScreen() {
        // Sprite gets its static back-reference before the menu, sounds and titles are set up.
        Sprite.game = this;
        this.getMenu();
        this.loadSounds();
        this.initChapterTitles();
    }

    private void initChapterTitles() {
        if (this.chapterTitles == null) {
            // Indexed by frameCount - 1, so frameCount 1 to 5 selects one of these five chapter
            // titles.
            this.chapterTitles = new String[]{"\u68a6\u4e2d\u7684\u53ec\u5524", "\u53e4\u5893\u5165\u53e3", "\u8fdb\u5165\u5893\u7a74", "\u5c0f\u7cbe\u7075\u4e4b\u6b7b", "\u7236\u4eb2\u7684\u6307\u5f15"};
        }
    }

    /**
     * Creates the StageState lazily and returns it as a Stage; advanceLoading casts it back to
     * reach loadStep.
     */
    public Stage getLevel() {
        if (this.level == null) {
            this.level = new StageState(this);
        }
        return this.level;
    }

    public Menu getMenu() {
        if (this.menu == null) {
            this.menu = new MenuScreen(this);
        }
        return this.menu;
    }

    private void loadSounds() {
        this.getSoundPlayer().preload("select");
        this.getSoundPlayer().preload("event");
        this.getSoundPlayer().preload("ground");
        this.getSoundPlayer().preload("explode");
        this.getSoundPlayer().preload("lostBlood");
        this.getSoundPlayer().preload("hitBlock");
        this.getSoundPlayer().preload("start");
        this.getSoundPlayer().preload("pass");
        this.getSoundPlayer().preload("over");
        this.getSoundPlayer().preload("death");
    }

    /**
     * Runs one loading step per tick: loadingStep 1 to 10 goes to the stage state, then the counter
     * rewinds and the chapter title is shown.
     */
    private void advanceLoading() {
        // Starting from 0, ticks 1 to 10 pass steps 1 to 10 to the stage, and the 11th tick leaves
        // loading for phase 8.
        if (this.loadingStep < 10) {
            ++this.loadingStep;
            StageState sd = (StageState)this.getLevel();
            sd.loadStep(this.loadingStep);
        } else {
            this.loadingStep = 0;
            this.phase = 8;
            this.getSoundPlayer().play("start", 1);
            // Key state is cleared so that a key held during loading does not carry into the title
            // screen.
            KeyState.getInstance().reset();
            this.getSoundPlayer().play("start", 1);
        }
    }

    public void renderPhase(Graphics g) {
        // the purchase dialog covers the whole screen while it is open
        if (SmsPurchase.getInstance().isActive()) {
            SmsPurchase.getInstance().drawPurchaseScreen(g);
            return;
        }
        switch (this.phase) {
            case 1: {
                // The bar takes loadingStep out of 10, so step 5 draws it half full.
                super.drawLoadingBar(g, this.getHeight() - 20, this.loadingStep, 10, 4);
                break;
            }
            case 2: {
                // In spikes the map is drawn again over the stage entities and player, so they
                // appear behind it; otherwise the map is the bottom layer. The HUD always goes on
                // top.
                if (Hero.inSpikes) {
                    this.map.drawBackground(g);
                } else {
                    this.map.drawMap(g);
                }
                this.getLevel().paint(g);
                player.render(g);
                if (Hero.inSpikes) {
                    this.map.drawMap(g);
                }
                this.map.drawHud(g);
                break;
            }
            // Both result phases share one screen, and paintResult picks its title and message by
            // whether phase is 4.
            case 4: 
            case 5: {
                Gfx.fillScreen(g, 0);
                this.paintResult(g);
                break;
            }
            case 6: {
                Gfx.fillScreen(g, 0);
                this.paintStats(g);
                break;
            }
            case 7: {
                this.map.drawMap(g);
                break;
            }
            case 8: {
                this.map.drawMap(g);
                Font f = g.getFont();
                // frameCount is 1-based, so chapter 1 reads entry 0.
                String s0 = this.chapterTitles[this.frameCount - 1];
                // Centres the title horizontally and places its top one font height above the
                // middle; the box behind it extends 15 pixels past the text on each side and 5
                // pixels above and below.
                int x0 = (this.getWidth() - f.stringWidth(s0)) / 2;
                int y0 = this.getHeight() / 2 - f.getHeight();
                Gfx.fillRect(g, 0, x0 - 15, y0 - 5, f.stringWidth(s0) + 30, f.getHeight() + 10);
                g.setColor(0xFFFFFF);
                // Anchor 0 places the text by its top-left corner at (x0, y0).
                g.drawString(s0, x0, y0, 0);
            }
        }
        // The base class draws after the phase content, so its output goes on top; the early
        // purchase-dialog return skips this call.
        super.renderPhase(g);
    }

    private void paintStats(Graphics g) {
        this.paintFrame(g);
        Font f = g.getFont();
        int h = f.getHeight();
        int y = 30;
        int x = 20;
        String title = "\u6280\u672f\u7edf\u8ba1";
        int w = f.stringWidth(title);
        g.setColor(16762932);
        g.drawLine(x, y + h / 2, this.getWidth() - x, y + h / 2);
        g.setColor(0);
        // A black segment under the title's width covers the middle of the full-width line,
        // leaving the line visible only on either side of the text.
        g.drawLine((this.getWidth() - w) / 2, y + h / 2, (this.getWidth() - w) / 2 + w, y + h / 2);
        g.setColor(0xFFFFFF);
        // Anchor 17 is HCENTER | TOP, so the title is centred on the screen width.
        g.drawString(title, this.getWidth() / 2, y, 17);
        y += h * 2;
        String[] labels = new String[]{"\u7528\u65f6\uff1a", "\u5f97\u5206\uff1a", "\u4efb\u52a1\u5b8c\u6210\uff1a", "\u6740\u654c\uff1a", "\u83b7\u5f97\u6587\u7269\uff1a"};
        // Labels and values are drawn from the same x and y with the same row step; the last
        // argument most likely sets how the two columns align.
        Gfx.drawLines(g, labels, x + 2, y, h + 3, true);
        // For example, 135 seconds is shown as 2 minutes 15 seconds.
        int sec = elapsedSeconds % 60;
        int min = elapsedSeconds / 60;
        // When nextPhase is 3, progress shows 100%; otherwise it is the camera x over the map
        // width, so startX 800 on a 100-column row gives 800 * 100 / 3200 = 25%.
        int progress = this.nextPhase == 3 ? 100 : this.map.startX * 100 / (this.map.mapData[0].length * 32);
        String[] values = new String[]{min + " \u5206 " + sec + " \u79d2", statsScore + "", progress + "%", killCount + "", itemCount + ""};
        Gfx.drawLines(g, values, x + 2, y, h + 3, false);
    }

    private void paintResult(Graphics g) {
        this.paintFrame(g);
        Font f = g.getFont();
        int h = f.getHeight();
        int y = 30;
        int x = 20;
        String title = 4 == this.phase ? "\u6e38\u620f\u901a\u5173\uff01" : "\u6e38\u620f\u5931\u8d25\uff01";
        int w = f.stringWidth(title);
        g.setColor(16762932);
        g.drawLine(x, y + h / 2, this.getWidth() - x, y + h / 2);
        g.setColor(0);
        g.drawLine((this.getWidth() - w) / 2, y + h / 2, (this.getWidth() - w) / 2 + w, y + h / 2);
        g.setColor(0xFFFFFF);
        g.drawString(title, this.getWidth() / 2, y, 17);
        String[] msg = 4 == this.phase ? new String[]{"\u606d\u559c\u4f60\uff0c", "\u987a\u5229\u5b8c\u6210\u4efb\u52a1\uff0c", "\u662f\u5426\u91cd\u73a9\uff1f"} : new String[]{"\u4f60\u5df2\u7ecf\u6b7b\u4e86\uff0c", "\u63a2\u9669\u5c1a\u672a\u5b8c\u6210\uff0c", "\u662f\u5426\u7ee7\u7eed\u6311\u6218\uff1f"};
        Gfx.drawCenteredLines(g, msg, 0, 4, y + h * 2);
    }

    /**
     * Draws three nested rounded rectangles, each inset one pixel further than the last: a filled
     * outer panel, a border outline and a black inner fill that the text screens draw on.
     */
    private void paintFrame(Graphics g) {
        int r = 7;
        int margin = 1;
        int y = 1 + margin;
        g.setColor(991155);
        g.fillRoundRect(margin, margin, this.getWidth() - margin * 2, this.getHeight() - margin * 2, r, r);
        g.setColor(12178675);
        g.drawRoundRect(y, y, this.getWidth() - y * 2 - 1, this.getHeight() - y * 2 - 1, r, r);
        g.setColor(0);
        g.fillRoundRect(y + 1, y + 1, this.getWidth() - (y + 1) * 2, this.getHeight() - (y + 1) * 2, r, r);
    }

    private void buildStory() {
        String[] lines = null;
        // Only chapter 1 has story lines; for other chapters nothing is queued and phase 7 ends on
        // its first tick.
        switch (this.frameCount) {
            case 1: {
                lines = new String[]{"F\u53ef\u6765\u513f\uff0c\u53ef\u6765\u513f\uff0c", "F\u6211\u7684\u53ef\u6765\u513f\uff0c\u8fd8", "F\u8bb0\u5f97\u4f60\u7684\u7236\u4eb2\u5417?", "F\u8fd9\u4e9b\u5e74\u6211\u4e00\u76f4\u5728", "F\u7b49\u5f85\u4f60\u7684\u5230\u6765\u3002", "Fnull", "K\u6211\u662f\u5728\u505a\u68a6\u5417\uff1f", "Knull", "F\u5b69\u5b50\uff0c\u8fd9\u4e0d\u662f\u68a6\uff0c", "F\u4f60\u5feb\u6765\u5427\u3002", "K\u53c8\u505a\u68a6\u4e86\uff0c\u600e\u4e48", "K\u8fd8\u662f\u90a3\u4e2a\u68a6\uff0c\u8fd9", "K\u4e2a\u68a6\u6211\u6700\u8fd1\u505a\u4e86", "K\u597d\u591a\u904d\u4e86\u3002\u4e0d\u7ba1", "K\u662f\u771f\u662f\u5047\uff0c\u6211\u90fd", "K\u8981\u5230\u53e4\u5893\u8d70\u4e00\u8d9f\u3002"};
            }
        }
        if (lines != null) {
            // Each line starts with a letter, F or K, that the dialog panel reads along with the
            // text.
            DialogPanel.getInstance().show(lines, (byte)1);
        }
    }

    public void tick() {
        switch (this.phase) {
            case 1: {
                this.advanceLoading();
                break;
            }
            case 2: {
                // The world update is paused while the purchase dialog is open, but the dialog and
                // menu-key checks below still run.
                if (!SmsPurchase.getInstance().isActive()) {
                    // Cleared every tick before the stage and player update, so a value left over
                    // from an earlier tick does not carry over.
                    Hero.onPlatform = false;
                    this.getLevel().update();
                    player.update();
                    this.map.updateCameraPosition();
                    // The clock advances only on ticks where the player has not reached the map
                    // end.
                    if (this.map.isAtEnd(player)) {
                        this.onWin();
                        KeyState.getInstance().reset();
                        KeyState.getInstance().startDebounce();
                    } else {
                        this.tickTimer();
                    }
                }
                if (DialogPanel.getInstance().hasMessages()) {
                    DialogPanel.getInstance().update();
                    break;
                }
                // Key state 8 at 1 or above opens the game menu; the reset and debounce stop the
                // same press from acting on the menu.
                if (KeyState.getInstance().getState((byte)8) >= 1) {
                    this.navigate("\u6e38\u620f\u83dc\u5355");
                    KeyState.getInstance().reset();
                    KeyState.getInstance().startDebounce();
                    break;
                }
                break;
            }
            case 4: 
            case 5: {
                // Key 9 is checked first, so if both are pressed it returns to the main menu
                // instead of restarting.
                if (KeyState.getInstance().getState((byte)9) >= 1) {
                    this.navigate("\u4e3b\u83dc\u5355");
                    KeyState.getInstance().reset();
                    KeyState.getInstance().startDebounce();
                    break;
                }
                if (KeyState.getInstance().getState((byte)8) < 1) break;
                this.restartGame();
                KeyState.getInstance().reset();
                KeyState.getInstance().startDebounce();
                break;
            }
            case 6: {
                if (KeyState.getInstance().getState((byte)8) < 1) break;
                // Key 8 on the stats screen: when nextPhase is 3, chapter 5 or later goes to the
                // result screen and earlier chapters open purchase product "01", and the
                // statistics are reset; otherwise product "07" is opened and the statistics are
                // kept.
                if (this.nextPhase == 3) {
                    if (this.frameCount >= 5) {
                        this.phase = 4;
                        this.getSoundPlayer().play("over", 1);
                    } else if (6 == this.phase) {
                        SmsPurchase.getInstance().activate("01");
                    }
                    this.resetStats();
                } else if (6 == this.phase) {
                    SmsPurchase.getInstance().activate("07");
                }
                KeyState.getInstance().reset();
                KeyState.getInstance().startDebounce();
                break;
            }
            case 7: {
                // The story stays in phase 7 until every queued dialog message is used up, then
                // play begins with a transition.
                if (DialogPanel.getInstance().hasMessages()) {
                    DialogPanel.getInstance().update();
                    break;
                }
                DialogPanel.getInstance().clear();
                TransitionEffect.getInstance().start(-1, (byte)1);
                this.phase = 2;
                break;
            }
            case 8: {
                // Starting from 0, the title stays up for 31 ticks and the story starts on the
                // 32nd; frameTimer may not be 0 on entry, because tickTimer also uses it.
                if (this.frameTimer > 30) {
                    this.frameTimer = 0;
                    this.buildStory();
                    TransitionEffect.getInstance().start(-1, (byte)1);
                    this.phase = 7;
                    KeyState.getInstance().reset();
                    break;
                }
                ++this.frameTimer;
            }
        }
        // Runs on every tick, including ticks where a case above breaks early.
        super.updatePhase();
    }

    /**
     * Restarts the current chapter without reloading the stage: the player and statistics reset,
     * the fairy is turned off, queued dialog is dropped and play resumes directly.
     */
    private void restartGame() {
        player.initialize();
        Hero.fairyEnabled = false;
        this.resetStats();
        DialogPanel.getInstance().clear();
        this.phase = 2;
        this.getSoundPlayer().play("start", 1);
        TransitionEffect.getInstance().start(-1, (byte)1);
    }

    private void resetStats() {
        statsScore = 0;
        killCount = 0;
        itemCount = 0;
        elapsedSeconds = 0;
        score = 0;
    }

    private void tickTimer() {
        // Counting from 0, frameTimer climbs to 12 over twelve ticks, and the thirteenth tick
        // resets it and adds one second, so one second passes every 13 ticks.
        if (this.frameTimer >= 12) {
            this.frameTimer = 0;
            ++elapsedSeconds;
        } else {
            ++this.frameTimer;
        }
    }

    /**
     * Leaving play releases the map images and resuming reloads them; both do nothing before a map
     * exists.
     */
    private void pauseMap() {
        if (this.map != null) {
            this.map.releaseImages();
        }
    }

    private void resumeMap() {
        if (this.map != null) {
            this.map.loadImages();
        }
    }

    /**
     * Words that match none of the branches are ignored; the first two both release the map and
     * set phase 0 before the menu gets the word.
     */
    public void navigate(String word) {
        if (word.equals("\u4e3b\u83dc\u5355")) {
            this.pauseMap();
            this.phase = 0;
            this.menu.onMenuAction("\u4e3b\u83dc\u5355");
        } else if (word.equals("\u6e38\u620f\u83dc\u5355")) {
            this.pauseMap();
            player.cancelAction();
            this.phase = 0;
            this.menu.onMenuAction("\u6e38\u620f\u83dc\u5355");
        } else if (word.equals("\u65b0\u6e38\u620f")) {
            this.startNewGame();
        } else if (word.equals("\u7ee7\u7eed\u6e38\u620f")) {
            this.resumeMap();
            this.phase = 2;
            TransitionEffect.getInstance().start(-1, (byte)1);
        } else if (word.equals("\u9000\u51fa\u6e38\u620f")) {
            this.stop();
        }
    }

    private void startNewGame() {
        this.stageIndex = 3;
        score = 0;
        // The menu selection is 0-based and frameCount is 1-based, so selection 0 starts chapter
        // 1.
        this.frameCount = this.getMenu().selected + 1;
        this.phase = 1;
    }

    /**
     * MIDP calls hideNotify when the canvas leaves the display; during play this opens the game
     * menu so play does not keep running unseen.
     */
    public void hideNotify() {
        if (this.phase == 2) {
            this.navigate("\u6e38\u620f\u83dc\u5355");
        }
    }

    /**
     * Keys do anything here only while the purchase dialog is active, and then only the two soft
     * keys; every other key is dropped.
     */
    public void handleAction(int keyCode) {
        if (SmsPurchase.getInstance().isActive()) {
            // only the soft keys (-6 left, -7 right) answer the purchase dialog
            if (keyCode == -6 || keyCode == -7) {
                String product;
                // A successful send with product "01" moves to the next chapter and reloads it
                // through phase 1; with "07" it restores the player's energy.
                if (keyCode == -6 && SmsPurchase.getInstance().sendPurchase() && (product = SmsPurchase.getInstance().getProductCode()) != null) {
                    if (product.equals("01")) {
                        ++this.frameCount;
                        this.phase = 1;
                        this.repaint();
                    } else if (product.equals("07")) {
                        player.restoreEnergy();
                    }
                }
                // Declining product "01" returns to the main menu before the dialog sees the key,
                // and the stats-screen follow-up below is skipped.
                if (keyCode == -7 && (product = SmsPurchase.getInstance().getProductCode()) != null && product.equals("01")) {
                    this.navigate("\u4e3b\u83dc\u5355");
                    SmsPurchase.getInstance().onKeyPressed(keyCode);
                    return;
                }
                SmsPurchase.getInstance().onKeyPressed(keyCode);
                // After the dialog handles the key on the stats screen, the chapter restarts if
                // the player is alive with energy left; otherwise control goes to the main menu.
                if (this.phase == 6) {
                    if (player.energy > 0 && player.alive) {
                        this.restartGame();
                    } else {
                        this.navigate("\u4e3b\u83dc\u5355");
                    }
                }
                return;
            }
            return;
        }
    }
}
