/*
 * Walks the menu pages of the running game with key presses, checking their items, the stored
 * settings and the switch to German, in one test that starts and ends on the main menu, page 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Up, down, fire and back through the menu pages, as the script m lays them out. */
public class MenuIT
{
  @Test
  public void menuPagesOptionsHelpAndAbout() throws Exception {
    Emulator.toMainMenu(false);
    Emulator.choose("Help");
    Emulator.waitFor("the help text", () -> Emulator.onPage(12) && Emulator.text().startsWith("Swap two"));
    assertFalse(Dialogs.isConfirmed());
    // Key 8 scrolls the help text until the dialog reports it confirmed; the bound of 20 presses
    // fails the test instead of looping forever.
    for (int i = 0; !Dialogs.isConfirmed(); i++) {
      assertTrue("the help text scrolls to its end", i < 20);
      Emulator.press('8');
    }
    assertTrue((Integer) Emulator.get(Dialogs.class, "top") > 0);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));

    Emulator.choose("About");
    Emulator.waitFor("the about box", () -> SaveData.getCurrentPage() == 13 && Emulator.text().startsWith("A match-three"));
    Emulator.press('5');
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));

    Emulator.choose("Options");
    Emulator.waitFor("the options", () -> Emulator.onPage(10));
    assertArrayEquals(new String[] {"Sound [Off]", "Difficulty [Easy]", "Tips [On]", "Language", "Back"}, Emulator.items());
    // 5 toggles Sound; 8 moves down; 6, 6 and 4 step Difficulty from Easy up two and back one to
    // Normal; 8 moves to Tips and 5 toggles it.
    Emulator.press('5', '8', '6', '6', '4', '8', '5');
    assertArrayEquals(new String[] {"Sound [On]", "Difficulty [Normal]", "Tips [Off]", "Language", "Back"}, Emulator.items());
    // Save-data int 3 reads 0 once sound is on, 11 reads 1 for Normal, and 12 reads 1 with Tips
    // off.
    assertEquals(0, SaveData.getIntValue(3));
    assertEquals(1, SaveData.getIntValue(11));
    assertEquals(1, SaveData.getIntValue(12));
    assertTrue("the sound setting reaches the player", (Boolean) Emulator.get(Emulator.game.soundPlayer, "enabled"));

    Emulator.choose("Language");
    Emulator.waitFor("the language list", () -> Emulator.onPage(21));
    assertArrayEquals(new String[] {"English", "Deutsch"}, Emulator.items());
    Emulator.choose("Deutsch");
    Emulator.waitFor("the options in German", () -> Emulator.onPage(10) && Emulator.items()[0].equals("Ton [An]"));
    // The language choice is kept in save-data int 2, here 1 for the second entry.
    assertEquals(1, SaveData.getIntValue(2));
    Emulator.choose("Zurück");
    Emulator.waitFor("the main menu in German", () -> Emulator.onPage(5) && Emulator.items()[0].equals("Neues Spiel"));
  }
}
