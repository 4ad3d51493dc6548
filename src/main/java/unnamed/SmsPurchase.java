/*
 * Sends a paid text message for an in-game purchase and draws its confirmation overlay. The single
 * instance is made on the first getInstance call and reads a three-number code from the resource
 * w.w into storeCode. activate records the product and sets the active flag, drawPurchaseScreen
 * shows that product's hints, onKeyPressed closes or reopens the overlay, and sendPurchase builds
 * the message body from storeCode and the product before sending it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchase {

    /**
     * True while the purchase overlay should be shown; set by activate and cleared by
     * onKeyPressed.
     */
    private boolean active = false;

    public boolean isActive() {
        return active;
    }

    /**
     * Product of the pending purchase; only "01" and "07" are told apart.
     */
    private String productCode;

    public String getProductCode() {
        return productCode;
    }

    private SmsPurchase() {
        loadConfig();
    }

    private String storeId = null;

    private String storeCode = null;

    /**
     * Reads three ints from w.w and joins them as G<first>W<second>PS<third>. Returns null when
     * the resource is missing or any read fails, because str is assigned only after all three
     * reads; in that case storeId may already hold the first number.
     */
    private String readConfig() {
        String str = null;
        InputStream in = getClass().getResourceAsStream("w.w");
        DataInputStream dis = new DataInputStream(in);
        if (in != null)
            try {
                storeId = String.valueOf(dis.readInt());
                str = "G" + storeId + "W" + dis.readInt() + "P" + "S"
                        + dis.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                    in = null;
                    dis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return str;
    }

    private final String[] lifeHints = { "按7键增加生命" };

    private final String[] buyHints = { "发送短信买命", "", "资费:1元", "确定键:发送", "右软键:返回" };

    private final String[] levelHints = { "进入精彩下一关", "", "资费:1元", "确定键:发送",
            "右软键:返回" };

    /**
     * Without a readable config, both identifiers become NOFILE, and that value then goes into
     * every message body.
     */
    private void loadConfig() {
        String configStr = readConfig();
        if (configStr != null) {
            storeCode = configStr;
        } else {
            storeId = "NOFILE";
            storeCode = "NOFILE";
        }
    }

    private static SmsPurchase instance;

    public static SmsPurchase getInstance() {
        if (instance == null) {
            instance = new SmsPurchase();
        }
        return instance;
    }

    /**
     * Body is YX, then storeCode, then PM10 for product 01, or PM12 for 07, any other code or
     * null. With storeCode G1W2PS3 and product 07, this gives YXG1W2PS3PM12.
     */
    public boolean sendPurchase() {
        boolean flag = false;
        String msgNo = "00000";
        String msgContent = "";
        String sc = storeCode;
        if (productCode != null && productCode.equals("07")) {
            msgContent = "YX" + sc;
            msgContent += "PM12";
        } else if (productCode != null && productCode.equals("01")) {
            msgContent = "YX" + sc;
            msgContent += "PM10";
        } else {
            msgContent = "YX" + sc;
            msgContent += "PM12";
        }
        flag = sendSms(msgNo, msgContent);
        return flag;
    }

    /**
     * A null message or an IOException starts another attempt by calling itself with the same
     * arguments, and that attempt's result is returned. Any other error makes the result false, as
     * does a failed close; if the connection never opened, false is returned directly.
     */
    private boolean sendSms(String msgNo, String msgContent) {
        MessageConnection messageconnection = null;
        boolean totalFlag = true;
        try {
            String url = "sms://" + msgNo;
            messageconnection = (MessageConnection) Connector.open(url);
            // The first newMessage result is only checked for null; a second message is created
            // and sent.
            if (messageconnection.newMessage(MessageConnection.TEXT_MESSAGE) == null) {
                return sendSms(msgNo, msgContent);
            }
            final TextMessage textmessage = (TextMessage) messageconnection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            textmessage.setAddress(url);
            textmessage.setPayloadText("" + msgContent);
            messageconnection.send(textmessage);

        } catch (java.io.IOException ex) {
            return sendSms(msgNo, msgContent);
        } catch (Throwable e) {
            totalFlag = false;
        }
        // close
        if (messageconnection != null) {
            try {
                messageconnection.close();
            } catch (Exception e) {
                totalFlag = false;
            }
        } else {
            return false;
        }
        return totalFlag;
    }

    public void activate(String productCode) {
        this.productCode = productCode;
        this.active = true;
    }

    public void drawPurchaseScreen(Graphics g) {
        // Dims a fixed 176 by 220 area with black at alpha 0x88, then draws the hints and the two
        // corner labels.
        fillRect(g, 0, 0, 176, 220,
                0x88000000);

        drawHints(g);
        int h = GameCanvas.smallFont.getHeight();
        g.setColor(0xffffff);
        g.drawString("确定", 0, 220 - h, 0);
        g.drawString("返回",
                176
                        - GameCanvas.smallFont.stringWidth("返回"),
                220 - h,
                0);
    }

    public void onKeyPressed(int keyCode) {
        switch (keyCode) {
        // -7 and -6 both close the overlay; 35 and 55, the MIDP key codes for # and 7, open it for
        // product 07.
        case -7:
            active = false;
            break;
        case -6:
            active = false;
            break;
        case 35:
        case 55:
            activate("07");
            break;
        }
    }

    private void drawHints(Graphics g) {
        // Centers the five hint lines vertically but never starts lower than y 20. productCode
        // must be non-null here, and codes other than 01 and 07 draw no hints.
        int y = (220 - levelHints.length
                                * GameCanvas.smallFont.getHeight()) / 2;
        if (y > 20)
            y = 20;
        if (productCode.equals("01")) {
            Gfx.drawMenuText(g, levelHints, y);
        } else if (productCode.equals("07")) {
            Gfx.drawMenuText(g, buyHints, y);
        }
    }

    public static void fillRect(Graphics g, int x, int y, int width,
            int height, int color) {
        // Builds a width by height ARGB buffer of one color by copying the filled prefix onto the
        // following part; for 10 pixels the filled length goes 1, 2, 4, 8, then the last copy is
        // capped at 2. width * height must be at least 1, or the write to tmp[0] throws.
        int[] tmp = new int[width * height];
        tmp[0] = color;
        for (int i = 1; i < tmp.length;) { // doubles the filled part each pass
            int len = i;
            if (i + len > tmp.length) {
                len = tmp.length - i;
            }
            System.arraycopy(tmp, 0, tmp, i, len);
            i += len;
        }
        // With processAlpha true, drawRGB blends the color's alpha over what is already drawn.
        g.drawRGB(tmp, 0, width, x, y, width, height, true);
    }
}
