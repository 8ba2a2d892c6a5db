/*
 * Shows the one text widget that was opened last, for every screen of the game: a list whose
 * highlighted item is SaveData.selectedItem (openMenu), a text box under an optional image and
 * title (openMessage) and a box at a rectangle (configure). Texts are word-wrapped to the width,
 * the two characters backslash and n break a line, and a text scrolls by lines. A height of -1
 * makes the widget as tall as its rows need, down to the screen's bottom margin. drawMode 1 clears
 * the whole screen first; 0 draws over what is there.
 * The nine ints of the script m (init) are, in order: background, text, highlight bar, highlighted
 * text, title and frame colours, the screen colour for drawMode 1, the margin and the extra space
 * between rows.
 * A box at a rectangle takes a fill style (0: no background or frame) and a drawMode, and an int[]
 * of background, text and frame colours (-1: the default; null: the text takes the colour that
 * the caller set). The last such box keeps its arguments, text and scroll line (the box fields),
 * so that the game can open it again after the pause menu has used the widget.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialogs
{
  private static final int NONE = 0;
  private static final int LIST = 1;
  private static final int TEXT = 2;
  private static final int BOX = 3;
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int[] values;
  private static int kind = NONE;
  private static int x;
  private static int y;
  private static int width;
  private static int height;
  private static int drawMode;
  private static int fill;
  private static int[] colours;
  private static Image image;
  private static String title;
  private static String[] items;
  private static Image[] icons;
  private static int itemCount;
  private static String[] lines;
  /** First item or line in view. */
  private static int top;

  public static boolean dialogPending;
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  public static int boxFill;
  public static int boxMode;
  public static int[] boxColours;
  public static String boxText;
  public static int boxLine;

  public static final void init(int[] metrics) {
    values = metrics;
  }

  private static void show(int newKind, Image img, int titleId, int mode, int left, int topY, int w, int h) {
    kind = newKind;
    image = img;
    title = (titleId >= 0) ? TextResources.getString(titleId) : null;
    drawMode = mode;
    x = left;
    y = topY;
    width = w;
    height = h;
    fill = 1;
    colours = null;
    lines = new String[0];
    top = 0;
  }

  public static final void openMenu(int count, Image img, int titleId, int mode, int left, int topY, int w, int h, Object unused) {
    show(LIST, img, titleId, mode, left, topY, w, h);
    items = new String[count];
    icons = new Image[count];
    itemCount = 0;
  }

  public static final void setMenuItem(int index, Image icon, String text, int flag) {
    items[index] = text;
    icons[index] = icon;
    itemCount = Math.max(itemCount, index + 1);
  }

  public static final void openMessage(Image img, int titleId, int mode, int left, int topY, int w, int h, String text) {
    show(TEXT, img, titleId, mode, left, topY, w, h);
    setText(text);
  }

  /**
   * Opens a box at a rectangle with the text of the last box, which setText replaces.
   */
  public static final void configure(int left, int topY, int w, int h, int fillStyle, int mode, int[] boxColourList) {
    show(BOX, null, -1, mode, left, topY, w, h);
    fill = fillStyle;
    colours = boxColourList;
    boxX = left;
    boxY = topY;
    boxWidth = w;
    boxHeight = h;
    boxFill = fillStyle;
    boxMode = mode;
    boxColours = boxColourList;
    dialogPending = true;
    lines = wrapText(boxText, width - 2 * values[7], font);
  }

  public static final void setText(String text) {
    lines = wrapText(text, width - 2 * values[7], font);
    top = 0;
    if (kind == BOX) {
      boxText = text;
      boxLine = 0;
    }
  }

  public static final void close() {
    kind = NONE;
  }

  private static int rowHeight() {
    return font.getHeight() + values[8];
  }

  private static int count() {
    return (kind == LIST) ? itemCount : lines.length;
  }

  private static int firstRowY() {
    int rowY = y + values[7];
    if (image != null) {
      rowY += image.getHeight();
    }
    if (title != null) {
      rowY += rowHeight();
    }
    return rowY;
  }

  /** Rows in view. */
  private static int rows() {
    int bottom = (height < 0) ? GameMIDlet.screenHeight - values[7] : y + height;
    int rows = (bottom - values[7] - firstRowY()) / rowHeight();
    return (height < 0) ? Math.min(count(), rows) : rows;
  }

  private static int bottom() {
    return (height < 0) ? firstRowY() + rows() * rowHeight() + values[7] : y + height;
  }

  /**
   * A list scrolls to keep SaveData.selectedItem in view; a text moves by delta lines.
   */
  public static final void scroll(int delta) {
    if (kind == LIST) {
      top = Math.min(top, SaveData.selectedItem);
      top = Math.max(top, SaveData.selectedItem - rows() + 1);
    } else if (kind != NONE) {
      top = Math.max(0, Math.min(top + delta, lines.length - rows()));
      if (kind == BOX) {
        boxLine = top;
      }
    }
  }

  /**
   * Whether the last line of the text is in view.
   */
  public static final boolean isConfirmed() {
    return top + rows() >= lines.length;
  }

  private static int colour(int index, int value) {
    return ((colours == null) || (colours[index] == -1)) ? values[value] : colours[index];
  }

  public static final void paint(Graphics g) {
    if (kind == NONE) {
      return;
    }
    int textColour = ((kind == BOX) && (colours == null)) ? g.getColor() : colour(1, 1);
    if (drawMode == 1) {
      g.setColor(values[6]);
      g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    int bottom = bottom();
    if (fill != 0) {
      g.setColor(colour(0, 0));
      g.fillRect(x, y, width, bottom - y);
      g.setColor(colour(2, 5));
      g.drawRect(x, y, width - 1, bottom - y - 1);
    }
    g.setFont(font);
    int centre = x + (width >> 1);
    int rowY = y + values[7];
    if (image != null) {
      g.drawImage(image, centre, rowY, Graphics.TOP | Graphics.HCENTER);
      rowY += image.getHeight();
    }
    if (title != null) {
      g.setColor(values[4]);
      g.drawString(title, centre, rowY, Graphics.TOP | Graphics.HCENTER);
      rowY += rowHeight();
    }
    int rows = rows();
    for (int i = top; (i < top + rows) && (i < count()); i++) {
      int textX = x + values[7];
      g.setColor(textColour);
      if (kind == LIST) {
        if (i == SaveData.selectedItem) {
          g.setColor(values[2]);
          g.fillRect(x + 1, rowY, width - 2, rowHeight());
          g.setColor(values[3]);
        }
        if (icons[i] != null) {
          g.drawImage(icons[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
          textX += icons[i].getWidth() + 2;
        }
        g.drawString((items[i] == null) ? "" : items[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawString(lines[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
      }
      rowY += rowHeight();
    }
    g.setColor(textColour);
    if (top > 0) {
      drawDialog(g, x + width - 15, y + 2, false);
    }
    if (top + rows < count()) {
      drawDialog(g, x + width - 15, bottom - 8, true);
    }
  }

  /**
   * Draws a 12 by 6 arrow at x, y in the current colour, pointing down or up.
   */
  public static final void drawDialog(Graphics g, int x, int y, boolean down) {
    if (down) {
      g.fillTriangle(x, y, x + 12, y, x + 6, y + 6);
    } else {
      g.fillTriangle(x, y + 6, x + 12, y + 6, x + 6, y);
    }
  }

  public static final String[] wrapText(String text, int width, Font font) {
    Vector out = new Vector();
    if (text == null) {
      text = "";
    }
    int start = 0;
    int end;
    do {
      end = text.indexOf("\\n", start);
      wrapLine((end < 0) ? text.substring(start) : text.substring(start, end), width, font, out);
      start = end + 2;
    } while (end >= 0);
    String[] result = new String[out.size()];
    out.copyInto(result);
    return result;
  }

  /**
   * Breaks one paragraph at spaces, and a word wider than the line between characters.
   */
  private static void wrapLine(String text, int width, Font font, Vector out) {
    int lineStart = 0;
    do {
      int end = -1;
      for (int i = lineStart; i <= text.length(); i++) {
        if ((i == text.length()) || (text.charAt(i) == ' ')) {
          if (font.substringWidth(text, lineStart, i - lineStart) > width) {
            break;
          }
          end = i;
        }
      }
      if (end < 0) {
        end = lineStart + 1;
        while ((end < text.length()) && (font.substringWidth(text, lineStart, end + 1 - lineStart) <= width)) {
          end++;
        }
      }
      out.addElement(text.substring(lineStart, end));
      lineStart = end;
      while ((lineStart < text.length()) && (text.charAt(lineStart) == ' ')) {
        lineStart++;
      }
    } while (lineStart < text.length());
  }

  public static final String[][] splitPages(String text, int linesPerPage, int width, Font font) {
    String[] all = wrapText(text, width, font);
    String[][] pages = new String[(all.length + linesPerPage - 1) / linesPerPage][];
    for (int p = 0; p < pages.length; p++) {
      pages[p] = new String[Math.min(linesPerPage, all.length - p * linesPerPage)];
      System.arraycopy(all, p * linesPerPage, pages[p], 0, pages[p].length);
    }
    return pages;
  }
}
