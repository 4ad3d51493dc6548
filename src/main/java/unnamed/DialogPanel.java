/*
 * Shows one shared dialog box that displays text two lines at a time in a framed band ending at y
 * 220 on a 176-pixel-wide area, with a speaker portrait above it. show loads the lines and a
 * style. update moves on by two lines when key 8, 9 or 7 reads 1, and for style 2 counts ticks
 * until the panel clears itself. paint draws the current pair, and hasMessages tells callers
 * whether any lines remain.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel {
    private String[] lines;
    private byte scrollIndex;
    private byte style;
    private byte ticks;
    private Image avatar;
    private static DialogPanel instance;

    public static DialogPanel getInstance() {
        if (instance == null) {
            instance = new DialogPanel();
        }
        return instance;
    }

    private DialogPanel() {
        if (avatar == null) {
            avatar = Gfx.loadImage("/avatar.png");
        }
    }

    /**
     * Resetting scrollIndex and ticks makes each new message start at its first pair and restarts
     * the style 2 timer.
     */
    public void show(String[] newLines, byte style) {
        lines = newLines;
        scrollIndex = 0;
        ticks = 0;
        this.style = style;
    }

    public void clear() {
        lines = null;
    }

    public void paint(Graphics graphics) {
        Font f = graphics.getFont();
        int h = f.getHeight();
        // The box is two font lines tall plus 4 pixels of padding. With a font height of 14, rectH
        // is 32 and bandH is 188, so the text starts at y 191.
        int rectH = h * 2 + 4;
        int bandH = 220 - rectH;
        int textY = bandH + 3;
        Gfx.drawFramedRect(graphics, 0, bandH, 176, rectH);
        if (style == 2) {
            // style 2 blinks
            if (ticks % 4 == 0) {
                // On ticks 0, 4, 8 and so on only the frame is drawn, with no text and no avatar.
                return;
            }
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(0xFFFFFF);
        }
        // Both visible lines share one x, which centres the wider of the two.
        int textX = (176 - Gfx.maxWidth(lines, scrollIndex, scrollIndex + 2, f)) / 2;
        for (int i = 0; i + scrollIndex < lines.length && i < 2; i++) {
            String line = lines[i + scrollIndex];
            // A line containing "null" is not drawn but still takes its row.
            if (line.indexOf("null") != -1) {
                continue;
            }
            // a leading "F" or "K" marks the speaker and is not shown
            if (line.startsWith("F") || line.startsWith("K")) {
                line = line.substring(1);
            }
            graphics.drawString(line, textX, textY + i * h, 0);
        }
        // The avatar image holds two halves. Lines that start with F show the right half near x
        // 156, and lines that start with K show the left half at x 20. The choice is made by the
        // first visible line only.
        int halfW = avatar.getWidth() / 2;
        // Indexing lines[scrollIndex] needs scrollIndex < lines.length, which is the condition
        // hasMessages tests.
        if (lines[scrollIndex].startsWith("F")) {
            Gfx.drawClipped(graphics, avatar, 156 - halfW, bandH - avatar.getHeight(), halfW, 0, halfW, avatar.getHeight());
        } else if (lines[scrollIndex].startsWith("K")) {
            Gfx.drawClipped(graphics, avatar, 20, bandH - avatar.getHeight(), 0, 0, halfW, avatar.getHeight());
        }
    }

    public void update() {
        if (hasMessages()) {
            if (KeyState.getInstance().getState((byte) 8) == 1 || KeyState.getInstance().getState((byte) 9) == 1 || KeyState.getInstance().getState((byte) 7) == 1) {
                // Moving past the end ends the dialog. With 3 lines scrollIndex goes 0, 2, 4, and
                // at 4 hasMessages is false.
                scrollIndex += 2;
                KeyState.getInstance().reset();
            }
            tick();
        }
    }

    private void tick() {
        if (style == 2) {
            ticks++;
            // A style 2 message clears itself on the 41st tick.
            if (ticks > 40) {
                clear();
            }
        }
    }

    public boolean hasMessages() {
        // The panel counts as empty both after clear and after scrolling past the last line.
        return lines != null && scrollIndex < lines.length;
    }
}
