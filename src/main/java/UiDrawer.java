import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing helpers, text wrapping, random numbers and the help and about pages. A kind
 * argument tells which soft-key icons a box shows: 1 OK, 2 cancel, 3 both.
 */
public final class UiDrawer {
    private static final Random random = new Random();
    private static Image okImage;
    private static Image cancelImage;
    private static final String[] textPages = new String[]{
        "操作说明\n5键或确认键：掷骰子\n左软键：行动菜单\n*键：卡片  #键：地图\n0键：系统菜单\n右软键：取消\n"
            + "轮流掷骰前进，停在空地可建楼，停在别人的楼盘要付过路费或买下。现金和存款都用光就破产，最后留下的人获胜。",
        "关于\n三人轮流掷骰、买地建楼、使用卡片的棋盘游戏。\n银行、医院、监狱、法院、商店等处各有事件。"
    };
    private int textIndex;

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a copy of image whose pixels take the alpha of argb, keeping their own colour.
     */
    public static final Image adjustColor(int argb, Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb & 0xFF000000 | pixels[i] & 0xFFFFFF;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * A 10 px triangle with its box at (x, y): dir 0 left, 1 right, 2 up, 3 down.
     */
    public static final void drawArrow(Graphics g, int x, int y, byte dir) {
        g.setColor(136, 117, 72);
        switch (dir) {
            case 0:
                g.fillTriangle(x + 10, y, x + 10, y + 10, x, y + 5);
                break;
            case 1:
                g.fillTriangle(x, y, x, y + 10, x + 10, y + 5);
                break;
            case 2:
                g.fillTriangle(x, y + 6, x + 10, y + 6, x + 5, y);
                break;
            default:
                g.fillTriangle(x, y, x + 10, y, x + 5, y + 6);
        }
    }

    /**
     * A box from y - 42 to y + 46 across the screen. Text sits above y, the title centred 20 px
     * below it between the callers' arrows.
     */
    public static final void drawDialog(Graphics g, int y, String title, int kind) {
        drawBox(g, 10, y - 42, RichManCanvas.screenWidth - 20, 88, kind);
        if (title != null) {
            g.setFont(RichManCanvas.smallFont);
            g.setColor(0);
            g.drawString(title, RichManCanvas.screenWidth >> 1, y + 20 - (RichManCanvas.smallFont.getHeight() >> 1), 17);
        }
    }

    /**
     * A one-line caption 30 px high with its top at y.
     */
    public static final void drawCaptionBox(Graphics g, int y, String text, int kind) {
        drawBox(g, 10, y, RichManCanvas.screenWidth - 20, 30, kind);
        g.setFont(RichManCanvas.smallFont);
        g.setColor(0);
        g.drawString(text, RichManCanvas.screenWidth >> 1, y + 15 - (RichManCanvas.smallFont.getHeight() >> 1), 17);
    }

    /**
     * The frame behind the menus and the volume bars.
     */
    public static final void drawFrame(Graphics g, int kind) {
        drawBox(g, 20, 55, RichManCanvas.screenWidth - 40, 150, kind);
    }

    /**
     * The panel behind the card description, centred on y.
     */
    public static final void drawPanel(Graphics g, int y) {
        drawBox(g, 10, y - 25, RichManCanvas.screenWidth - 20, 50, 0);
    }

    /**
     * The amount box of the bank; the amount itself is drawn at (148, 67).
     */
    public static final void drawSelectionPanel(Graphics g) {
        drawBox(g, 40, 50, RichManCanvas.screenWidth - 80, 50, 3);
        g.setFont(RichManCanvas.smallFont);
        g.setColor(0);
        g.drawString("金额：", 50, 67, 20);
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int kind) {
        g.setColor(16768135);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(136, 117, 72);
        g.drawRoundRect(x, y, width, height, 10, 10);
        if (okImage == null) {
            okImage = loadImage("ok.png");
            cancelImage = loadImage("cancel.png");
        }

        if ((kind & 1) != 0) {
            g.drawImage(okImage, x + 3, y + height - 3, 36);
        }

        if ((kind & 2) != 0) {
            g.drawImage(cancelImage, x + width - 3, y + height - 3, 40);
        }
    }

    /**
     * Draws value in the small font, centred on x with its top at y. Callers draw it just outside
     * the clip they set for an icon, so the clip is opened to the whole screen first.
     */
    public static final void drawNumber(int x, int y, int value, Graphics g) {
        g.setClip(0, 0, RichManCanvas.screenWidth, RichManCanvas.screenHeight);
        g.setFont(RichManCanvas.smallFont);
        g.setColor(0);
        g.drawString(String.valueOf(value), x, y, 17);
    }

    public static final int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Breaks text at '\n' and wherever the next character would pass width pixels. Never returns
     * an empty array.
     */
    public static final String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }

        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Turns to the next text page, back to the first after the last.
     */
    public final void nextText() {
        this.textIndex = (this.textIndex + 1) % textPages.length;
    }

    public final String getCurrentText() {
        return textPages[this.textIndex];
    }
}
