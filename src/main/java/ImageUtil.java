/*
 * Loads images from the jar, draws image parts, outlined labels and digit strips, and wraps text
 * into lines by measured pixel width. It also holds the main menu's entries, one tip per track and
 * one shared random source. drawText and drawDigit both draw through drawRegion, so a cell of zero
 * or negative size draws nothing. wrapText measures with a Font rather than counting characters,
 * so the same text wraps differently in another font.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image, text and number helpers, and the game's menu entries and track tips.
 */
public final class ImageUtil {
    // the main menu's entries
    static final String[] menuItems = { "\u5f00 \u59cb \u6e38 \u620f", "\u6e38 \u620f \u8bbe \u7f6e",
            "\u6e38 \u620f \u5e2e \u52a9", "\u6e38 \u620f \u5173 \u4e8e", "\u9000 \u51fa \u6e38 \u620f" };

    // one tip per track, title and text split at the full-width colon
    static final String[] tips = {
            "\u65b0\u624b\u8d5b\u9053\uff1a\u6cbf\u7740\u9053\u8def\u4e2d\u592e\u884c\u9a76\uff0c\u6309\u5de6\u53f3\u952e\u8eb2\u5f00\u5bf9\u624b\u3002",
            "\u6ee8\u6d77\u5927\u9053\uff1a\u5f2f\u9053\u524d\u63d0\u524d\u8f6c\u5411\uff0c\u522b\u51b2\u51fa\u8def\u8fb9\u3002",
            "\u8001\u57ce\u533a\uff1a\u62fe\u53d6\u65f6\u949f\u53ef\u4ee5\u589e\u52a0\u5341\u79d2\u6bd4\u8d5b\u65f6\u95f4\u3002",
            "\u5de5\u4e1a\u533a\uff1a\u649e\u4e0a\u8def\u969c\u8d5b\u8f66\u4f1a\u7ffb\u8f66\uff0c\u5c0f\u5fc3\u7ed5\u884c\u3002",
            "\u5c71\u95f4\u516c\u8def\uff1a\u6309\u4e0b\u952e\u51cf\u901f\uff0c\u8fc7\u5f2f\u66f4\u7a33\u3002",
            "\u591c\u57ce\uff1a\u5bf9\u624b\u8d8a\u6765\u8d8a\u591a\uff0c\u770b\u51c6\u7a7a\u9699\u518d\u8d85\u8f66\u3002",
            "\u96a7\u9053\uff1a\u649e\u5230\u5bf9\u624b\u4f1a\u88ab\u5f39\u5f00\uff0c\u5411\u53cd\u65b9\u5411\u8f6c\u5411\u53ef\u4ee5\u5c3d\u5feb\u6062\u590d\u3002",
            "\u6e2f\u53e3\uff1a\u65f6\u95f4\u8017\u5c3d\u6bd4\u8d5b\u5c31\u5931\u8d25\u4e86\uff0c\u6293\u7d27\u8d76\u8def\u3002",
            "\u9ad8\u67b6\u6865\uff1a\u62fe\u53d6\u65f6\u949f\u7684\u540c\u65f6\u8fd8\u80fd\u83b7\u5f97\u91d1\u5e01\u3002",
            "\u4e2d\u592e\u516c\u56ed\uff1a\u7ffb\u8f66\u540e\u8d5b\u8f66\u4f1a\u5728\u51fa\u4e8b\u5730\u70b9\u9644\u8fd1\u91cd\u65b0\u51fa\u53d1\u3002",
            "\u6c99\u6f20\u516c\u8def\uff1a\u8d8a\u5feb\u7684\u8d5b\u8f66\u8d8a\u9700\u8981\u65f6\u95f4\u52a0\u901f\u3002",
            "\u96ea\u539f\uff1a\u6bcf\u8f86\u8d5b\u8f66\u7684\u901f\u5ea6\u3001\u52a0\u901f\u3001\u64cd\u63a7\u548c\u8010\u649e\u6027\u80fd\u5404\u4e0d\u76f8\u540c\u3002",
            "\u5ce1\u8c37\uff1a\u51b2\u8fc7\u7ec8\u70b9\u7ebf\u5373\u53ef\u5f00\u542f\u4e0b\u4e00\u6761\u8d5b\u9053\u3002",
            "\u53e4\u9547\uff1a\u8def\u969c\u548c\u5bf9\u624b\u6324\u5728\u4e00\u8d77\u65f6\uff0c\u4ece\u4e24\u4fa7\u901a\u8fc7\u3002",
            "\u6d77\u5e95\u96a7\u9053\uff1a\u4fdd\u6301\u6700\u9ad8\u901f\u5ea6\u624d\u80fd\u5728\u65f6\u9650\u5185\u5230\u8fbe\u7ec8\u70b9\u3002",
            "\u706b\u5c71\u53e3\uff1a\u8d8a\u9ad8\u7ea7\u7684\u8d5b\u9053\u8def\u969c\u8d8a\u591a\u3002",
            "\u96e8\u6797\uff1a\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u6682\u505c\u6e38\u620f\u3002",
            "\u5929\u7a7a\u4e4b\u57ce\uff1a\u7ea7\u522b\u8d8a\u9ad8\uff0c\u53ef\u4ee5\u9009\u62e9\u7684\u8d5b\u8f66\u8d8a\u591a\u3002",
            "\u6781\u5149\u5927\u9053\uff1a\u51b7\u9759\u9a7e\u9a76\uff0c\u4e0d\u8981\u8d2a\u5feb\u3002",
            "\u51a0\u519b\u4e4b\u8def\uff1a\u6700\u540e\u4e00\u7ad9\uff0c\u795d\u4f60\u593a\u51a0\uff01",
    };

    /**
     * A single Random serves every nextInt call; it is seeded by the library's default
     * constructor.
     */
    private static Random random = new Random(); // random source

    // loads an image of the jar; null if it is missing
    public static Image loadImage(String path) {
        // Image.createImage reads the path as a resource of the jar. A missing or unreadable file
        // throws IOException, and the caller gets null back instead of an exception.
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            System.out.println("image err:" + path + " " + ex);
            return null;
        }
    }

    // 0..n-1 at random
    public static int nextInt(int n) {
        // Random.nextInt throws for n of 0 or less; for n of 3 the result is 0, 1 or 2.
        return random.nextInt(n);
    }

    // lines no wider than width pixels in font; the newline character also breaks a line
    public static String[] wrapText(String text, Font font, int width, char newline) {
        // Each pass either ends a line at a newline or ends it when adding the character at i
        // would make the line wider than width. Traced for "abcabca\n\nb" with width equal to
        // "abc": "abca" overflows at i 3 and again at i 6, giving "abc" twice. The newline at 7
        // gives "a", the newline at 8 gives "", and the tail gives "b".
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == newline) {
                // The newline itself is dropped, and two newlines in a row yield an empty line.
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                // start becomes i, not i + 1, because the character that overflowed opens the next
                // line.
                start = i;
            }
        }
        // This adds the text after the last break. A text ending in the newline adds no empty last
        // line, and an empty text gives an empty array.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // part of an image at (dx, dy); transform 0 plain, 1 mirrored; nothing for an empty part
    public static void drawRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy,
            int transform, Image img) {
        // A zero or negative size returns before any drawing happens.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only transform 1 mirrors; any other value draws the part unmirrored. The anchor is
        // always top-left, so (dx, dy) is the part's top-left corner on screen.
        g.drawRegion(img, sx, sy, w, h, transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                dx, dy, Graphics.LEFT | Graphics.TOP);
    }

    // text in color with an edge of edgeColor around it
    public static void drawLabel(Graphics g, String text, int edgeColor, int color, int x, int y,
            int anchor) {
        // The four one-pixel offsets in edgeColor are drawn first, so the final copy in color at
        // (x, y) lies on top and leaves a one-pixel outline.
        g.setColor(edgeColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // digits from a strip of ten w x h cells, left to right from x
    public static void drawText(Graphics g, String digits, int w, int h, int x, int y, Image strip) {
        // Each digit's cell starts at (digit - '0') * w in the strip. For "07" with w 8, the cells
        // at strip x 0 and 56 are drawn at x and x + 8.
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, (digits.charAt(i) - '0') * w, 0, w, h, x + i * w, y, 0, strip);
        }
    }

    // as drawText; right-aligned digits end at x
    public static void drawDigit(Graphics g, String digits, int w, int h, int x, int y, Image strip,
            boolean right) {
        // For right alignment the start moves left by the whole run: three digits of width 8
        // ending at x 100 begin at 76.
        drawText(g, digits, w, h, right ? x - digits.length() * w : x, y, strip);
    }
}
