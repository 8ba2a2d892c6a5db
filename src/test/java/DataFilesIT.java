/*
 * Checks, on the running game in MicroEmulator, that the data files hold what the code reads:
 * images and their sizes, the sounds, the board map, the strings of both locales and the menu
 * pages of DialogScreen, and that Dialogs wraps and pages text as expected. Emulator.start runs
 * once, before any test, and waits for the language list, so that reading strings here does not
 * share the locale stream with the game thread. Tests read private fields through Emulator.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every image, sound, string and menu page that the code names, read through the game's classes. */
public class DataFilesIT
{
  /**
   * The top bit, ORed into the image and map ids below; images 25 to 27 and the sounds are looked
   * up without it.
   */
  static final int OWN_FILE = 0x80000000;

  @BeforeClass
  public static void startEmulator() throws Exception {
    Emulator.start();
  }

  @Test
  public void everyImageSoundAndMapTheCodeNamesIsThere() throws Exception {
    for (int id : new int[] {1, 4, 5, 6, 7, 9, 10, 11, 12, 20, 21, 22, 23, 24}) {
      assertNotNull("image file " + id, TextResources.getImage(OWN_FILE | id));
    }
    for (int id = 25; id <= 27; id++) {
      assertNotNull("image " + id, TextResources.getImage(id));
    }
    assertEquals(864, TextResources.getImage(OWN_FILE | 21).getWidth());
    assertEquals(208, TextResources.getImage(OWN_FILE | 9).getHeight());
    // The tile sheet is cut into 16 by 16 cells, and width / 16 times height / 16 cells must come
    // to at least 60.
    assertTrue("60 board tiles", TextResources.getImage(OWN_FILE | 12).getWidth() / 16 * (TextResources.getImage(OWN_FILE | 12).getHeight() / 16) >= 60);
    for (int id = 29; id <= 44; id++) {
      // Each sound must begin with the four bytes MThd of the standard MIDI file header.
      assertEquals("sound " + id, "MThd", new String(TextResources.getBytes(id), 0, 4));
    }
    TileBoard board = new TileBoard(OWN_FILE | 8, TextResources.getImage(OWN_FILE | 12), 16, 16);
    assertEquals(160, board.mapWidth);
    // Board cell (x, y) sits at map row y + 3, so the 10 by 8 play field covers map rows 3 to 10,
    // and each of its cells must hold one of the tiles 26 to 28.
    for (int x = 0; x < 10; x++) {
      for (int y = 3; y <= 10; y++) {
        assertTrue("a cover variant in the play field", board.tileAt(x, y) >= 26 && board.tileAt(x, y) <= 28);
      }
    }
  }

  @Test
  public void everyStringTheCodeShowsIsThereInBothLanguages() throws Exception {
    int[] ids = {2, 5, 6, 7, 8, 11, 12, 13, 40, 42, 43, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
        78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 92, 117, 118, 121, 122, 124, 128};
    assertArrayEquals(new String[] {"English", "Deutsch"}, TextResources.getLocaleNames());
    // Locale 1 is loaded first, so the loop ends with locale 0, English by getLocaleNames, in
    // place for the tests after it.
    for (int locale = 1; locale >= 0; locale--) {
      TextResources.loadLocale(locale);
      for (int id : ids) {
        String text = TextResources.getString(id);
        assertTrue("string " + id + " of locale " + locale, text != null && text.length() > 0);
      }
      // String 117 takes one argument, which must appear in the formatted result.
      assertTrue(TextResources.getFormattedString(117, new String[] {"2"}).contains("2"));
    }
  }

  @Test
  public void everyPageOfTheMenuScriptLaysOut() throws Exception {
    DialogScreen screen = Emulator.game.dialogScreen;
    // Each pair is a page and the DialogScreen mode that loading it must set; pages of mode 4 and
    // above are not laid out here.
    int[][] pages = {{5, 0}, {10, 0}, {21, 0}, {24, 0}, {22, 0}, {12, 1}, {28, 1}, {13, 2}, {7, 4}, {31, 4}, {9, 5}};
    for (int[] page : pages) {
      screen.load(page[0]);
      assertEquals("page " + page[0], page[1], Emulator.get(DialogScreen.class, "mode"));
      if (page[1] < 4) {
        // update lays the page out into Dialogs, which then holds a list of items for mode 0 and a
        // text for modes 1 to 3.
        screen.update(0, 0);
        if (page[1] == 0) {
          for (String item : Emulator.items()) {
            assertTrue("an item of page " + page[0], item.length() > 0);
          }
        } else {
          assertTrue("the text of page " + page[0], Emulator.text().length() > 0);
        }
      }
    }
    // Int value 7 chooses where page 8 leads: 0 to page 9, 1 to page 28.
    SaveData.setIntValue(7, 0);
    screen.load(8);
    assertEquals("a game that ended goes to the high scores", 9, SaveData.getCurrentPage());
    SaveData.setIntValue(7, 1);
    screen.load(8);
    assertEquals("a game whose time ran out goes to the trial page", 28, SaveData.getCurrentPage());
    // The keypad labels: key 2 carries its letters and digit, and key 0 a space and its digit.
    String[] keys = (String[]) Emulator.get(DialogScreen.class, "digitLabels");
    assertEquals("ABC2", keys[2]);
    assertEquals(" 0", keys[0]);
  }

  @Test
  public void textsWrapAtTheWidthAndAtBackslashN() throws Exception {
    Font font = Font.getDefaultFont();
    // A width of exactly "one two" keeps those words on one line and pushes "three" to the next,
    // and the backslash-n pair starts "four" on a line of its own.
    assertArrayEquals(new String[] {"one two", "three", "four"},
        Dialogs.wrapText("one two three\\nfour", font.stringWidth("one two"), font));
    // abcdefgh has no space and is wider than abc, so wrapLine breaks it between characters; no
    // line may be empty or too wide, and no character may be lost.
    String[] lines = Dialogs.wrapText("abcdefgh", font.stringWidth("abc"), font);
    assertTrue(lines.length >= 3);
    for (String line : lines) {
      assertFalse(line.isEmpty());
      assertTrue(font.stringWidth(line) <= font.stringWidth("abc"));
    }
    assertEquals("abcdefgh", String.join("", lines));
    // At the width of one letter, each of the 7 letters takes a line, so 3 lines per page give (7
    // + 2) / 3 = 3 pages, the last holding only g.
    String[][] pages = Dialogs.splitPages("a b c d e f g", 3, font.stringWidth("a"), font);
    assertEquals(3, pages.length);
    assertArrayEquals(new String[] {"g"}, pages[2]);
  }
}
