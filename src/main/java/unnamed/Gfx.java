/*
 * Static helpers for a fixed 176 by 220 screen: timed waits, image loading with path fixing,
 * centred and side-aligned text, clipped sprite blits with optional mirroring, random integers,
 * filled shapes and 2D array copies. Their only shared state is a Random created on first use.
 * Each helper that narrows the clip resets it to the full screen before returning.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏里专用的图形处理类
 */
public class Gfx {
    private static Random random;
    
    private Gfx() {
    }

    /**
     * 线程休眠，抛出的异常不做处理
     */
    public static void sleep(long timeout, Object obj) {
        // wait needs the monitor of obj, so the lock is taken first. An interrupt just ends the
        // sleep early.
        synchronized(obj) {
            try {
                obj.wait(timeout);
            } catch(InterruptedException e) {
            }
        }
    }
    
    /**
     * 加载图片，此方法不抛出异常
     */
    public static Image loadImage(String path) {
        Image image;
        
        // "arrow" becomes "/arrow.png". A path that already contains ".png" anywhere keeps its
        // ending.
        if(!path.startsWith("/")) path = "/" + path;
        if(path.indexOf(".png") == -1) path = path + ".png";
        
        image = null;
        // Any failure returns null instead of throwing, so callers have to test the result.
        try {
            image = Image.createImage(path);
        } catch(Exception e) {
        }
        return image;
    }
    
    /**
     * 绘制文本，支持换行
     */
    public static void drawCenteredLines(Graphics g, String[] lines,
    		final int start, final int end, final int y_offset) {
        // size is the number of lines in the range and must be nonzero, or the division for h
        // throws. Each line gets an equal band: with y_offset 20 and 4 lines, h is (220 - 40) / 4
        // = 45.
        final int  size=end-start;
        final Font font = g.getFont();
        final int  width = maxWidth(lines, start, end, font);
        final int  x    = (176 - width) / 2;
        final int  h    = (220-y_offset*2)/size;
        g.setColor(16777215);
        for (int i=start,j=0; i < end && i < lines.length; i++,j++) {
            // A line with "T" anywhere is drawn on its own, first character dropped and the rest
            // centred. maxWidth also skips such lines when it finds the shared left edge.
            if (lines[i].indexOf("T") != -1) {
                String s=lines[i].substring(1,lines[i].length());
                g.drawString(s, (176 - font.stringWidth(s))/2, y_offset + j*h, 0);
                continue;
            }
            g.drawString(lines[i], x, y_offset + j*h, 0);
        }
    }
    
    /**
     * 绘制文本行，支持换行
     */
    public static void drawLines(Graphics g,String[] lines,int x,int y,int text_h,boolean is_left) {
        if (lines == null) return;
        Font font=g.getFont();
        for (int i=0; i < lines.length; i++, y+=text_h) {
            if (is_left)g.drawString(lines[i], x, y,Graphics.TOP|Graphics.LEFT);
            else g.drawString(lines[i], 176-x-font.stringWidth(lines[i]), y,Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * 绘制菜单文字，支持换行
     */
    public static void drawMenuText(Graphics g, String[] lines, int y_offset) {
    	final int  HEIGHT = GameCanvas.smallFont.getHeight();
        g.setColor(1048575);
        g.setFont(GameCanvas.smallFont);
        // All lines share one left edge, which centres the widest line.
        int x = (176-maxWidth(lines, GameCanvas.smallFont)) / 2;
        for (int i=0, j=0; i < lines.length; i++,j++) {
            g.drawString(lines[i], x, y_offset + j* HEIGHT,
                    0);
        }
    }
    
    /**
     * 返回范围内的文本最大宽度
     */
    public static int maxWidth(String[] lines, int start, int end, Font font) {
        int widest = 0;
        for (int i = start; i < end && i < lines.length; i++) {
            // Lines containing "T" never widen the block. An empty range returns 0.
            if ( lines[i].indexOf("T") == -1 && widest < font.stringWidth(lines[i])) {
                widest = font.stringWidth(lines[i]);
            }
        }
        return widest;
    }
    
    /**
     * 返回整个字符数组的文本最大宽度
     */
    public static int maxWidth(String[] lines, Font font) {
        return maxWidth(lines, 0, lines.length, font);
    }
    
    /**
     * 绘制动画之类的精灵效果
     */
    public static void drawClipped(Graphics g, Image image, int dx, int dy,
    		int sx, int sy, int w, int h) {
        g.setClip(dx, dy, w, h);
        // Shifting the image back by the source offset and clipping to the target box shows only
        // the w by h cell at (sx, sy).
        g.drawImage(image, dx-sx, dy-sy,  0);
        g.setClip(0, 0, 176, 220);
    }
    
    /**
     * 绘制动画之类的精灵效果，支持翻转特效
     * */
    public static void drawClippedFlipped(Graphics g, Image image, int dx, int dy, 
    		int sx, int sy, int w, int h) {
        // Mirroring moves source column sx to width - sx - w. With a 100 px image, sx 10 and w 30,
        // fx is 60, so the image is placed at dx - 60.
        final int  fx = image.getWidth() - sx - w;
        g.setClip(dx, dy, w, h);
        g.drawRegion(image, 0, 0, image.getWidth(),
                image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                dx - fx, dy - sy, Graphics.TOP	| Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * 取得指定范围内的随机数
     */
    public static int randomInt(int min, int max) {
        if (random == null){
        	random = new Random();
        }
        // The remainder lies between -(span - 1) and span - 1, and abs folds it into 0 to span -
        // 1. With min 2 and max 5 the span is 4, giving 2 to 5. max must not be below min.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }
    
    /**
     * 绘制带边框的盒子
     */
    public static void drawFramedRect(Graphics g, int x, int y, int w, int h) {
        // Black fill, then a white outline. drawRect covers w + 1 by h + 1 px, so the outline runs
        // one pixel past the fill on the right and bottom.
        Gfx.fillRect(g,0,x,y,w,h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h);
    }
    
    /**
     * 填充整个屏幕
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176,220);
    }
    
    /**
     * 填充指定区域
     */
    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    /**
     * 填充圆角矩形
     */
    public static void fillRoundRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        // The corner arc is half the height, so a 2 px bar gets 1 px corners.
        g.fillRoundRect(x, y, w, h, h/2, h/2);
    }
    
    /**
     * 拷贝二维数组
     */
    public static byte[][] copy2D(byte src[][]) {
        // Row length comes from row 0, so every row must be at least that long and src needs at
        // least one row.
        byte dst[][] = new byte[src.length][src[0].length];
        for (int i=0; i < src.length; i++) System.arraycopy(src[i], 0, dst[i], 0, src[0].length);
        
        return dst;
    }
    
    /**
     * 拷贝二维数组
     */
    public static int[][] copy2D(int src[][]) {
        int dst[][] = new int[src.length][src[0].length];
        for (int i=0; i < src.length; i++) System.arraycopy(src[i], 0, dst[i], 0, src[0].length);
        
        return dst;
    }
}
