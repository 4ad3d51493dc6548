/*
 * Draws full-screen black wipe transitions over a fixed 176 by 220 surface, one step per draw
 * call. A single shared instance is configured by start, which picks a stage and sets cell sizes,
 * offsets and speeds. Each draw then advances the offset by an accelerating speed and fills the
 * clipped regions that the current stage and type describe. Type 2 routes to drawAlternate, which
 * handles stages 0 to 16, while every other type uses drawPrimary, which handles 0 to 10. When a
 * stage's offset passes its limit, the stage becomes -1, which isFinished reports.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TransitionEffect {
    /**
     * Set in configure; draw sends 2 to drawAlternate and any other value to drawPrimary.
     */
    private byte type;
    /**
     * Current animation pattern; -1 means idle or finished, and isFinished tests only for that
     * value.
     */
    private int stage;
    /**
     * Size of one tile or band in pixels; offsetX and offsetY move toward these limits, or toward
     * the screen size, as each stage advances.
     */
    private int cellWidth;
    private int offsetX;
    private int cellHeight;
    private int offsetY;
    /**
     * Per-frame step, increased by one after each use, so the wipe accelerates.
     */
    private int speedX;
    private int speedY;
    /**
     * Band counts, read only by stages 15 and 16 in drawAlternate.
     */
    private int rowCount;
    private int columnCount;
    /**
     * Fixed surface size in pixels; every clip and fill is computed against these values rather
     * than the Graphics size.
     */
    private final int screenWidth = 176;
    private final int screenHeight = 220;
    private static TransitionEffect instance;

    /**
     * Starting at -1 makes the first configure pick its stage at random and makes isFinished true
     * before any start.
     */
    private TransitionEffect() {
        stage = -1;
    }

    public static TransitionEffect getInstance() {
        if (instance == null) {
            instance = new TransitionEffect();
        }
        return instance;
    }

    /**
     * Calling this while a transition runs restarts it: the offsets and speeds the chosen stage
     * reads are reset, so an unfinished wipe begins again.
     */
    public void start(int effectStage, byte transitionType) {
        configure(effectStage, transitionType);
    }

    private void configure(int effectStage, byte transitionType) {
        type = transitionType;
        // The requested effectStage is used only while the current stage is 0 or 1. Otherwise,
        // including the first call when stage is -1, Gfx.randomInt(0, 2) picks the stage.
        if (stage >= 0 && stage < 2) {
            stage = effectStage;
        } else {
            stage = Gfx.randomInt(0, 2);
        }

        // Fields a stage does not set keep their values from earlier calls, such as speedY in
        // stage 0 or cellWidth in stages 5 to 10, which do not read them.
        switch (stage) {
            case 0:
                cellWidth = 22;
                offsetX = 0;
                cellHeight = 0;
                offsetY = 0;
                speedX = 3;
                break;
            case 1:
                cellHeight = 27;
                offsetY = 0;
                offsetX = 0;
                cellWidth = 0;
                speedY = 3;
                break;
            case 2:
                cellWidth = 22;
                cellHeight = 27;
                offsetX = 0;
                offsetY = 0;
                speedX = 3;
                speedY = 3;
                break;
            case 3:
            case 4:
                // In drawPrimary, stages 3 and 4 count offsetX down from the full screen, while
                // drawAlternate counts it up from 0. With any type other than 1, drawPrimary's
                // stages 3 and 4 end on their first draw because offsetX is already 0.
                if (transitionType == 1) {
                    offsetX = 176;
                    offsetY = 220;
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }
                speedX = 4;
                speedY = 4;
                break;
            case 5:
            case 6:
                offsetX = 0;
                speedX = 12;
                break;
            case 7:
            case 8:
                offsetY = 0;
                speedY = 16;
                break;
            case 9:
            case 10:
                offsetY = 0;
                speedY = 8;
                break;
            case 11:
            case 12:
                offsetX = 0;
                cellWidth = 88;
                speedX = 8;
                break;
            case 13:
            case 14:
                offsetX = 0;
                offsetY = 0;
                cellWidth = 88;
                cellHeight = 110;
                speedX = 11;
                speedY = 13;
                break;
            case 15:
                offsetX = 0;
                cellWidth = 176;
                cellHeight = 27;
                rowCount = 8;
                speedX = 16;
                break;
            case 16:
                offsetY = 0;
                cellHeight = 220;
                cellWidth = 22;
                columnCount = 8;
                speedY = 16;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of the selected stage: while the offset is short of its limit it advances the
     * offset and fills the regions still black; once the limit is reached it sets stage to -1
     * without drawing.
     */
    private void drawPrimary(Graphics graphics) {
        switch (stage) {
            case 0:
                // With cellWidth 22 and speed 3, offsetX goes 3, 7, 12, 18, 25, so each column's
                // black strip narrows over five frames and the stage ends on the sixth call.
                if (offsetX < cellWidth) {
                    offsetX += speedX++;
                    // 176 / 22 is 8, so the loop visits nine columns, the last starting at x =
                    // 176.
                    for (int i = screenWidth / cellWidth; i >= 0; i--) {
                        graphics.setClip(i * cellWidth, 0, cellWidth - offsetX, screenHeight);
                        fillBlack(graphics);
                    }
                } else {
                    stage = -1;
                }
                break;
            case 1:
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    // 220 / 27 is 8, so rows start every 27 pixels from 0 to 216, and each strip's
                    // black height is cellHeight - offsetY.
                    for (int i = screenHeight / cellHeight; i >= 0; i--) {
                        graphics.setClip(0, i * cellHeight, screenWidth, cellHeight - offsetY);
                        fillBlack(graphics);
                    }
                } else {
                    stage = -1;
                }
                break;
            case 2:
                // Both offsets advance together, and the nested loops fill a 9 by 9 grid of tiles
                // that shrink in width and height.
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    offsetX += speedX++;
                    for (int k = screenWidth / cellWidth; k >= 0; k--) {
                        for (int i = screenHeight / cellHeight; i >= 0; i--) {
                            graphics.setClip(i * cellWidth, k * cellHeight, cellWidth - offsetX, cellHeight - offsetY);
                            fillBlack(graphics);
                        }
                    }
                } else {
                    stage = -1;
                }
                break;
            case 3:
                // The body runs only after type 1 set offsetX to 176; offsetY keeps the screen's
                // aspect ratio, and i and k are the side and top margins, since minus binds
                // tighter than the shift. First step: offsetX 172, offsetY 215, i 2, k 2, so four
                // black margins grow inward until offsetX reaches 0.
                if (offsetX > 0) {
                    offsetX -= speedX++;
                    offsetY = offsetX * screenHeight / screenWidth;
                    int i = screenWidth - offsetX >> 1;
                    int k = screenHeight - offsetY >> 1;
                    graphics.setClip(0, 0, i, screenHeight);
                    fillBlack(graphics);
                    graphics.setClip(screenWidth - i, 0, i, screenHeight);
                    fillBlack(graphics);
                    graphics.setClip(0, 0, screenWidth, k);
                    fillBlack(graphics);
                    graphics.setClip(0, screenHeight - k, screenWidth, k);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 4:
                if (offsetX > 0) {
                    offsetX -= speedX++;
                    offsetY = offsetX * screenHeight / screenWidth;
                    // A centered black rectangle, offsetX by offsetY, shrinks toward the middle as
                    // offsetX counts down.
                    graphics.setClip(screenWidth - offsetX >> 1, screenHeight - offsetY >> 1, offsetX, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 5:
                // Speed 12 moves offsetX through 12, 25, 39 and on up to 187, eleven frames; the
                // black area is everything right of offsetX.
                if (offsetX < screenWidth) {
                    offsetX += speedX++;
                    graphics.setClip(offsetX, 0, screenWidth - offsetX, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 6:
                if (offsetX < screenWidth) {
                    offsetX += speedX++;
                    graphics.setClip(0, 0, screenWidth - offsetX, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 7:
                // Speed 16 reaches 220 after eleven steps, ending at 231; the black area is the
                // part below offsetY.
                if (offsetY < screenHeight) {
                    offsetY += speedY++;
                    graphics.setClip(0, offsetY, screenWidth, screenHeight - offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 8:
                if (offsetY < screenHeight) {
                    offsetY += speedY++;
                    graphics.setClip(0, 0, screenWidth, screenHeight - offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 9:
                // The limit is half the screen height, 110; with speed 8, offsetY goes 8, 17, 27
                // and on up to 125, ten frames. The black band is centered and offsetY << 1 tall.
                if (offsetY < screenHeight / 2) {
                    offsetY += speedY++;
                    graphics.setClip(0, screenHeight / 2 - offsetY, screenWidth, offsetY << 1);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 10:
                if (offsetY < screenHeight / 2) {
                    offsetY += speedY++;
                    // Two bands of offsetY height grow inward from the top and bottom edges.
                    graphics.setClip(0, 0, screenWidth, offsetY);
                    fillBlack(graphics);
                    graphics.setClip(0, screenHeight - offsetY, screenWidth, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
        }
    }

    /**
     * Counterpart of drawPrimary for type 2, with the same offset stepping and end test but its
     * own region shapes; stages 11 to 16 exist only here.
     */
    private void drawAlternate(Graphics graphics) {
        switch (stage) {
            case 0:
                if (offsetX < cellWidth) {
                    offsetX += speedX++;
                    for (int i = screenWidth / cellWidth; i >= 0; i--) {
                        // Here each column's black strip is offsetX wide and grows from its left
                        // edge.
                        graphics.setClip(i * cellWidth, 0, offsetX, screenHeight);
                        fillBlack(graphics);
                    }
                } else {
                    stage = -1;
                }
                break;
            case 1:
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    for (int i = screenHeight / cellHeight; i >= 0; i--) {
                        graphics.setClip(0, i * cellHeight, screenWidth, offsetY);
                        fillBlack(graphics);
                    }
                } else {
                    stage = -1;
                }
                break;
            case 2:
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    offsetX += speedX++;
                    for (int k = screenWidth / cellWidth; k >= 0; k--) {
                        for (int i = screenHeight / cellHeight; i >= 0; i--) {
                            graphics.setClip(i * cellWidth, k * cellHeight, offsetX, offsetY);
                            fillBlack(graphics);
                        }
                    }
                } else {
                    stage = -1;
                }
                break;
            case 3:
                // With type 2, offsetX starts at 0, so a centered rectangle with the screen's
                // aspect ratio grows outward; the <= test allows one more step once offsetX equals
                // 176.
                if (offsetX <= screenWidth) {
                    offsetX += speedX++;
                    offsetY = offsetX * screenHeight / screenWidth;
                    graphics.setClip(screenWidth - offsetX >> 1, screenHeight - offsetY >> 1, offsetX, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 4:
                if (offsetX < screenWidth) {
                    offsetX += speedX++;
                    offsetY = offsetX * screenHeight / screenWidth;
                    // i and k are the side and top margins; they start near 88 and 110 and shrink
                    // as offsetX grows, so the black frame thins toward the edges.
                    int i = screenWidth - offsetX >> 1;
                    int k = screenHeight - offsetY >> 1;
                    graphics.setClip(0, 0, i, screenHeight);
                    fillBlack(graphics);
                    graphics.setClip(screenWidth - i, 0, i, screenHeight);
                    fillBlack(graphics);
                    graphics.setClip(0, 0, screenWidth, k);
                    fillBlack(graphics);
                    graphics.setClip(0, screenHeight - k, screenWidth, k);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 5:
                if (offsetX < screenWidth) {
                    offsetX += speedX++;
                    graphics.setClip(0, 0, offsetX, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 6:
                if (offsetX < screenWidth) {
                    offsetX += speedX++;
                    graphics.setClip(offsetX, 0, screenWidth - offsetX, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 7:
                if (offsetY < screenHeight) {
                    offsetY += speedY++;
                    graphics.setClip(0, 0, screenWidth, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 8:
                if (offsetY < screenHeight) {
                    offsetY += speedY++;
                    graphics.setClip(0, screenHeight - offsetY, screenWidth, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 9:
                if (offsetY < screenHeight / 2) {
                    offsetY += speedY++;
                    graphics.setClip(0, 0, screenWidth, offsetY);
                    fillBlack(graphics);
                    graphics.setClip(0, screenHeight - offsetY, screenWidth, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 10:
                if (offsetY < screenHeight / 2) {
                    offsetY += speedY++;
                    graphics.setClip(0, screenHeight / 2 - offsetY, screenWidth, offsetY * 2);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 11:
                // Speed 8 toward the half width of 88 gives 8, 17, 27, 38, 50, 63, 77, 92, eight
                // frames, with bands closing in from both side edges.
                if (offsetX < cellWidth) {
                    offsetX += speedX++;
                    graphics.setClip(0, 0, offsetX, screenHeight);
                    fillBlack(graphics);
                    graphics.setClip(screenWidth - offsetX, 0, offsetX, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 12:
                if (offsetX < cellWidth) {
                    offsetX += speedX++;
                    // A single band centered on x = 88 widens to 2 * offsetX.
                    graphics.setClip(cellWidth - offsetX, 0, offsetX << 1, screenHeight);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 13:
                // One band centered vertically spans the full width, and two vertical pieces
                // centered at x = 88 fill above and below it, forming a growing cross. offsetY
                // steps 13, 27, 42, 58, 75, 93, 112, so the stage ends after seven frames with
                // offsetX at 98.
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    offsetX += speedX++;
                    graphics.setClip(0, cellHeight - offsetY, screenWidth, offsetY << 1);
                    fillBlack(graphics);
                    graphics.setClip(cellWidth - offsetX, 0, offsetX << 1, cellHeight - offsetY);
                    fillBlack(graphics);
                    graphics.setClip(cellWidth - offsetX, cellHeight + offsetY, offsetX << 1, cellHeight - offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 14:
                // The end test uses offsetX only; offsetY grows alongside it, and the four
                // rectangles expand from the corners.
                if (offsetX < cellWidth) {
                    offsetY += speedY++;
                    offsetX += speedX++;
                    graphics.setClip(0, 0, offsetX, offsetY);
                    fillBlack(graphics);
                    graphics.setClip(0, screenHeight - offsetY, offsetX, offsetY);
                    fillBlack(graphics);
                    graphics.setClip(screenWidth - offsetX, 0, offsetX, offsetY);
                    fillBlack(graphics);
                    graphics.setClip(screenWidth - offsetX, screenHeight - offsetY, offsetX, offsetY);
                    fillBlack(graphics);
                } else {
                    stage = -1;
                }
                break;
            case 15:
                if (offsetX < cellWidth) {
                    offsetX += speedX++;
                    // Pre-decrement visits rowCount - 1 down to 0. With speed 16, offsetX goes
                    // 16, 33, 51, 70, 90, 111, 133, 156, 180, so the bands finish in nine frames.
                    for (int i = rowCount; --i >= 0; ) {
                        if ((i & 1) == 0) {
                            graphics.setClip(0, i * cellHeight, offsetX, cellHeight);
                            fillBlack(graphics);
                        } else {
                            graphics.setClip(screenWidth - offsetX, i * cellHeight, offsetX, cellHeight);
                            fillBlack(graphics);
                        }
                    }
                } else {
                    stage = -1;
                }
                break;
            case 16:
                if (offsetY < cellHeight) {
                    offsetY += speedY++;
                    // Like stage 15 but in columns: even columns fill downward from the top, odd
                    // ones upward from the bottom, and speed 16 needs eleven frames to pass 220.
                    for (int i = columnCount; --i >= 0; ) {
                        if ((i & 1) == 0) {
                            graphics.setClip(i * cellWidth, 0, cellWidth, offsetY);
                            fillBlack(graphics);
                        } else {
                            graphics.setClip(i * cellWidth, cellHeight - offsetY, cellWidth, offsetY);
                            fillBlack(graphics);
                        }
                    }
                } else {
                    stage = -1;
                }
                break;
        }
    }

    /**
     * Each call advances the animation by one step; once stage is -1, calls draw nothing.
     */
    public void draw(Graphics graphics) {
        if (type == 2) {
            drawAlternate(graphics);
        } else {
            drawPrimary(graphics);
        }
    }

    public boolean isFinished() {
        return stage == -1;
    }


    /**
     * Fills the whole surface and relies on the clip set by the caller to limit the black to one
     * region; the Graphics keeps that clip afterwards.
     */
    private void fillBlack(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
}
