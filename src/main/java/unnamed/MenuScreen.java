/*
 * Draws the game's menus and handles their input as one state machine over the inherited state and
 * selected fields: state 2 is the main list, 5 the in-game list, 3 settings, 4 the help topic
 * list, 10 a help text page and 7 an info page. On each frame, render reloads the images the
 * current state needs, sets itemCount and draws that state. On each frame, update reads KeyState
 * and either acts on the selected item or passes the input to moveSelection. Item lists combine a
 * shared slot strip, an animated cursor strip and one label sheet per list, whose 13-pixel rows
 * follow the item order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Menu {

    /**
     * The owning game screen, used for its height when centering and as the target of navigate.
     */
    private TombGameScreen screen;
    
    private Image backgroundImage;
    
    private Image settingsMenuImage;

    private Image helpImage;

    private Image gameMenuImage;

    private Image cursorImage;

    private Image mainMenuImage;

    /**
     * Counts draws for the cursor animation from 0 to 100 and wraps, so it stays inside the byte
     * range.
     */
    private byte animFrame = 0;

    /**
     * Shared slot strip: the selected item uses its full 103-pixel width from x 0, and the other
     * items use a 90-pixel part starting at x 33.
     */
    private Image menuImage;

    /**
     * Top of the item list, recomputed on each draw so that itemCount items of 25 pixels sit
     * vertically centered.
     */
    private int menuY;

    /**
     * Left edge of the item labels; this class never changes it from 0.
     */
    private int menuX = 0;

    public MenuScreen(TombGameScreen game) {
        super(game);
        this.screen = game;
        loadImages();
    }

    /**
     * Paints the background, then one slot per item, spaced h pixels apart and raised 4 pixels
     * above its label row, and the cursor beside the selected slot. The cursor source x is
     * ((animFrame % 6) / 2) * 10, so it cycles through three 10-pixel frames, each held for two
     * draws: animFrame 7 gives 0 and animFrame 10 gives 20.
     */
    private void drawMenuItems(Graphics g, int x, int y, int h, int count,
            int sel) {
        drawBackground(g);
        for (int i = 0; i < count; i++) {
            if (i != sel) {
                Gfx.drawClipped(g, menuImage, x, y - 4 + i * h, 33, 0, 90, 25);
            } else {
                Gfx.drawClipped(g, menuImage, x, y - 4 + i * h, 0, 0, 103, 25);

                Gfx.drawClipped(g, cursorImage, 91, y - 8 + i * h,
                        ((animFrame % 6) / 2) * 10, 0, 10, 16);
            }
        }

        if (animFrame >= 100) {
            animFrame = 0;
        } else {
            animFrame++;
        }
    }

    /**
     * Draws the background at x 0, vertically centered on the screen height.
     */
    private void drawBackground(Graphics g){
    	  g.drawImage(backgroundImage, 0, (screen.getHeight() - backgroundImage.getHeight()) / 2,
                  0);
    }

    /**
     * Centers the list, draws the slots, then overlays each label from row 13*i of the main-menu
     * sheet, shifting the selected label 18 pixels right. On a 220-pixel-high screen with 5 items,
     * menuY is (220 - 125) / 2 = 47.
     */
    private void drawMainMenu(Graphics g, int x) {
         menuY = (screen.getHeight() - itemCount * 25) / 2;
        drawMenuItems(g, x, menuY, 25, itemCount, selected);

        for (int i = 0; i < itemCount; i++) {
            if (i != selected) {
                Gfx.drawClipped(g, mainMenuImage, x, menuY + i * 25, 0, 13 * i,
                        49, 13);
            } else {
                Gfx.drawClipped(g, mainMenuImage, x + 18, menuY + i * 25, 0,
                        13 * i, 49, 13);
            }
        }
    }

    /**
     * Same layout as drawMainMenu, with labels from the in-game menu sheet.
     */
    private void drawGameMenu(Graphics g, int x) {
         menuY = (screen.getHeight() - itemCount * 25) / 2;
        drawMenuItems(g, x, menuY, 25, itemCount, selected);

        for (int i = 0; i < itemCount; i++) {
            if (i != selected) {
                Gfx.drawClipped(g, gameMenuImage, x, menuY + 25 * i, 0,
                        i * 13, 49, 13);
            } else {
                Gfx.drawClipped(g, gameMenuImage, x + 18, menuY + 25 * i, 0,
                        i * 13, 49, 13);
            }
        }
    }

    /**
     * Same layout with labels from the settings sheet; itemCount is 2 here, so only the first two
     * rows are used.
     */
    private void drawSettingsMenu(Graphics g, int x) {
         menuY = (screen.getHeight() - itemCount * 25) / 2;
        drawMenuItems(g, x, menuY, 25, itemCount, selected);

        for (int i = 0; i < itemCount; i++) {
            if (i != selected) {
                Gfx.drawClipped(g, settingsMenuImage, x, menuY + 25 * i, 0,
                        i * 13, 49, 13);
            } else {
                Gfx.drawClipped(g, settingsMenuImage, x + 18, menuY + 25 * i,
                        0, i * 13, 49, 13);
            }
        }
    }

    /**
     * Same layout for the help topic list, with labels from the help sheet.
     */
    private void drawHelpMenu(Graphics g) {
        int x = menuX;
         menuY = (screen.getHeight() - itemCount * 25) / 2;
        drawMenuItems(g, x, menuY, 25, itemCount, selected);

        for (int i = 0; i < itemCount; i++) {
            if (i != selected) {
                Gfx.drawClipped(g, helpImage, x, menuY + 25 * i, 0, i * 13, 49,
                        13);
            } else {
                Gfx.drawClipped(g, helpImage, x + 18, menuY + 25 * i, 0,
                        i * 13, 49, 13);
            }
        }
    }

    /**
     * Help text page. helpTopic holds the topic chosen in state 4 and picks which text is shown.
     */
    private void drawHelpPage(Graphics g) {
        drawBackground(g);
        // Topics outside 0 to 2 draw only the background.
        switch (helpTopic) {
        case 0:
        	drawTipOne(g);
            break;
        case 1:
            drawTipTwo(g);
            break;
        case 2:
            drawTipThree(g);
            break;
        }
        
    }

    /**
     * In state 10, selected is the page index, so both bounds advance by 8 per page: page 0 passes
     * 0 and 8, and page 1 passes 8 and 16.
     */
    private void drawTipOne(Graphics g)
    {
    	drawBackground(g);
    	   Gfx.drawCenteredLines(g, Labels.firstHelpText, 8 * selected, ((selected + 1) * 8), 30);
    }
    /**
     * Same paging as drawTipOne, for the second help text.
     */
    private void drawTipTwo(Graphics g)
    {
    	drawBackground(g);
 	   Gfx.drawCenteredLines(g, Labels.secondHelpText, 8 * selected, ((selected + 1) * 8), 30);
    }
    /**
     * Same paging as drawTipOne, for the third help text.
     */
    private void drawTipThree(Graphics g)
    {
    	drawBackground(g);
 	   Gfx.drawCenteredLines(g, Labels.thirdHelpText, 8 * selected, ((selected + 1) * 8), 30);
    }
    
    public void render(Graphics g) {
        // This runs on every frame because onMenuAction and handleMainPress change state without
        // loading anything. Images that are already loaded are kept, and the label sheets of the
        // other menu states are dropped.
        loadImages();
        // itemCount must match the current state before drawing, because the list centering and
        // the page count depend on it.
        updateMenuSize();
        switch (state) {
        case 10:
            drawHelpPage(g);
            break;
        case 2:
            drawMainMenu(g, menuX);
            break;
        case 5:
            drawGameMenu(g, menuX);
            break;
        case 3:
            drawSettingsMenu(g, menuX);
            break;
        case 4:
            drawHelpMenu( g);
            break;
       
        case 7:
            drawInfo(g);
            break;
        }
        super.render(g);
    }

    /**
     * Only states 10, 2, 5 and 4 read keys here; every state then reaches super.update.
     */
    public void update() {
        switch (state) {
        case 10:
            handlePagePress();
            break;
        case 2:
            handleMainPress();
            break;
        case 5:
            handleGamePress();
            break;
        case 4:
            handleHelpPress();
            break;
        }
        super.update();
    }

    /**
     * Key 8 or 7 acts on the selected item only when its KeyState value is exactly 1, while the
     * other handlers accept any value of 1 or more.
     */
    private void handleMainPress() {
        if (KeyState.getInstance().getState((byte) 8) == 1
                || KeyState.getInstance().getState((byte) 7) == 1) {
            // Saved so that handleHelpPress can restore this selection when backing out of help.
            returnSelection = selected;
            switch (selected) {
            case 0:
                onMenuAction("新游戏");
                break;

            case 1:
                openSettings();
                break;

            case 2:
                openHelp();
                break;
            case 3:
            {
            	// Item 3 opens the info page directly, without going through onMenuAction.
            	state = 7;
            	selected = 0;
            	break;
            }
            case 4:// 退出游戏
                onMenuAction("退出游戏");
                break;

            }
            // Clearing the keys keeps the same press from being handled again by the next state's
            // handler on the following frame.
            KeyState.getInstance().reset();
        } else {
            moveSelection();
        }
    }

    /**
     * In-game list: continue, settings, help, back to the main list, or quit, using the same
     * confirm keys.
     */
    private void handleGamePress() {
        if (KeyState.getInstance().getState((byte) 8) >= 1
                || KeyState.getInstance().getState((byte) 7) >= 1) {
            returnSelection = selected;
            switch (selected) {
            case 0:
                onMenuAction("继续游戏");
                break;

            case 1:
                openSettings();
                break;

            case 2:
                openHelp();
                break;

            case 3:
                // Going back to the main list only switches state; the main sheet is loaded by the
                // next render.
                onMenuAction("主菜单");
                break;

            case 4:
                onMenuAction("退出游戏");
                break;

            }
            KeyState.getInstance().reset();
        } else {
            moveSelection();
        }

    }

    /**
     * Confirm opens the text page for the selected topic. Key 9 returns to the list that opened
     * help, with its selection restored.
     */
    private void handleHelpPress() {
        if (KeyState.getInstance().getState((byte) 8) >= 1
                || KeyState.getInstance().getState((byte) 7) >= 1) {
            // The chosen topic is kept in helpTopic so that backing out of the text page can
            // reselect it. Paging starts at 0.
            helpTopic = selected;
            selected = 0;
            state = 10;
            KeyState.getInstance().reset();

        } else if (KeyState.getInstance().getState((byte) 9) >= 1) {
            selected = returnSelection;
            state = previousState;
            KeyState.getInstance().reset();
        } else {
            moveSelection();
        }
    }

    /**
     * Key 9 returns to the topic list with the topic reselected. Any other input goes to
     * moveSelection, which here moves between pages because selected is the page index.
     */
    private void handlePagePress() {
        if (KeyState.getInstance().getState((byte) 9) >= 1) {
            selected = helpTopic;
            state = 4;
            KeyState.getInstance().reset();
        } else {
            moveSelection();
        }
    }

    private void drawInfo(Graphics g)
    {
    	drawBackground(g);
    	// The info text is always drawn with bounds 0 and 8, so it has only one page.
    	Gfx.drawCenteredLines(g, Labels.infoText, 0, (0 + 1) * 8, 30);
    }
    
	
    /**
     * Actions are matched by exact string. New game, continue and load release every image before
     * navigating; the two menu actions only switch state with the first item selected, and quit
     * navigates without releasing.
     */
    public void onMenuAction(String action) {
        if (action.equals("新游戏")) {
            releaseImages();
            screen.navigate("新游戏");
        } else if (action.equals("继续游戏")) {
            releaseImages();
            screen.navigate("继续游戏");
        } else if (action.equals("主菜单")) {
            selected = 0;
            state = 2;
        } else if (action.equals("游戏菜单")) {
            selected = 0;
            state = 5;
        } else if (action.equals("载入进度")) {
            releaseImages();
            screen.navigate("载入进度");
        } else if (action.equals("退出游戏")) {
            screen.navigate("退出游戏");
        }
    }

    /**
     * Releases the images of this screen.
     */
    public void releaseImages() {
        // Nulling the fields makes loadImages load all of them again on its next call.
        super.releaseImages();
        mainMenuImage = null;
        backgroundImage = null;
        cursorImage = null;
        menuImage = null;
        helpImage = null;
        gameMenuImage = null;
        settingsMenuImage = null;
    }

    /**
     * Loads the images of the current menu.
     */
    public void loadImages() {
        // Each missing image is requested repeatedly until Gfx.loadImage returns non-null, so this
        // call does not return until all needed images are held; images already held are not
        // reloaded.
        super.loadImages();
      
        while (backgroundImage == null) {
            backgroundImage = Gfx.loadImage("cdbg");
        }
        while (cursorImage == null) {
            cursorImage = Gfx.loadImage("cd3");
        }
        while (menuImage == null) {
            menuImage = Gfx.loadImage("menu");
        }

        // For each list state, the three other label sheets are dropped and the current one is
        // loaded. States 10 and 7 leave the sheets as they are, so the help sheet stays held while
        // a help page shows.
        switch (state) {
        case 2:

            helpImage = null;
            settingsMenuImage = null;
            gameMenuImage = null;

            while (mainMenuImage == null) {
                mainMenuImage = Gfx.loadImage("main");
            }
            break;
        case 5:

            helpImage = null;
            settingsMenuImage = null;
            mainMenuImage = null;

            while (gameMenuImage == null) {
                gameMenuImage = Gfx.loadImage("game");
            }
            break;

        case 3:

            helpImage = null;
            gameMenuImage = null;
            mainMenuImage = null;

            while (settingsMenuImage == null) {
                settingsMenuImage = Gfx.loadImage("setmenu");
            }
            break;
        case 4:

            settingsMenuImage = null;
            gameMenuImage = null;
            mainMenuImage = null;

            while (helpImage == null) {
                helpImage = Gfx.loadImage("help");
            }
            break;
            
        }
    }

    /**
     * States without a case, such as 7, keep the previous itemCount.
     */
    private void updateMenuSize() {
        switch (state) {
        case 2:
            itemCount = 5;
            break;
        case 5:
            itemCount = 5;
            break;
        case 3:
            itemCount = 2;
            break;
        case 4:
            itemCount = 3;
            break;
        case 10:
            // In state 10 the item count is the number of help pages for topic helpTopic. Any other
            // topic gets 1.
            switch (helpTopic) {
            case 2:
            case 1:
                itemCount = 2;
                break;
            case 0:
                itemCount = 3;
                break;
            default:
                itemCount = 1;
                break;
            }
        }
    }
}
