/*
 * Drives the running game through the emulator to check the high-score table and a full game that
 * ends with no moves. The tests run in name order and share emulator state: a ends on the main
 * menu, b plays a game from there and enters a name, and c exits and restarts to read back what b
 * stored. GameIT's board helpers force first one move and then none, so the game ends quickly with
 * a positive score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high-score table from the menu, and a game that ends with no moves and ranks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresIT
{
  @Test
  public void a_tableFromTheMenuListsThreeRows() throws Exception {
    Emulator.toMainMenu(false);
    Emulator.choose("High scores");
    Emulator.waitFor("the table", () -> SaveData.getActiveScreen() == 2 && Emulator.text().contains("3. PLAYER:"));
    assertEquals("High scores", Emulator.get(Dialogs.class, "title"));
    // A fresh table holds the default name with a zero score in every row, so its whole text is
    // fixed.
    assertEquals("1. PLAYER:   0 2. PLAYER:   0 3. PLAYER:   0", Emulator.text());
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
  }

  @Test
  public void b_gameWithNoMovesLeftEndsIntoSummaryAndNameEntry() throws Exception {
    Emulator.newGame();
    GameBoard board = Emulator.board();
    GameIT.setOneMove(board);
    GameIT.swap(5, 3, '8');
    // If the game is still in state 1 after the first swap, play goes on, so the board is reset to
    // have no moves and a second swap ends it.
    if (Emulator.gameState() == 1) {
      GameIT.setNoMoves(board);
      GameIT.swap(0, 6, '6');
    }
    Emulator.waitFor("the end panel", () -> {
      // Any other box shown in state 10 is pressed away with 5 until the no-moves box appears.
      if (Emulator.gameState() == 10 && !"No more moves!".equals(Dialogs.boxText)) {
        Emulator.press('5');
      }
      return Emulator.gameState() == 10 && "No more moves!".equals(Dialogs.boxText);
    });
    int score = board.totalScore;
    assertTrue(score > 0);
    assertEquals("No more moves!", Dialogs.boxText);
    Emulator.press('5');
    Emulator.waitFor("the score summary", () -> (Integer) Emulator.get(Emulator.game, "overlayMode") == 1);
    assertEquals("Total", ((String[]) Emulator.get(Emulator.game, "menuItems"))[4]);
    assertEquals(score, board.totalScore);
    Emulator.press('5');
    Emulator.waitFor("the name entry", () -> SaveData.getActiveScreen() == 2 && "PLAYER_".equals(Emulator.text()));
    assertEquals("Your name", Emulator.get(Dialogs.class, "title"));
    assertEquals("Clear", Emulator.label(1));
    // Six right-soft presses, labelled Clear, empty the six letters of the default name before
    // typing.
    for (int i = 0; i < 6; i++) {
      Emulator.press(Emulator.RIGHT_SOFT);
    }
    Emulator.press('2');
    // The pause lets the first letter settle, so the next 2 starts a new one: 2, then 2 2, then 3
    // give A, B and D.
    Thread.sleep(1400);
    Emulator.press('2', '2', '3');
    assertEquals("ABD", SaveData.getStringValue(0));
    // Clear removes the D, leaving AB, and the left soft key confirms the name.
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
    Emulator.waitFor("the ranked table", () -> Emulator.text().startsWith("You are number 1!"));
    assertTrue(Emulator.text(), Emulator.text().contains("1. AB:   " + score + " 2. PLAYER:   0"));
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
    assertEquals("New game", Emulator.items()[0]);
  }

  @Test
  public void c_scoresSurviveARestart() throws Exception {
    Emulator.choose("Exit");
    Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emulator.game);
    Object again = Emulator.restart();
    Emulator.waitFor("the high scores", () -> Emulator.get(again, "highScores") != null);
    String[][] names = (String[][]) Emulator.get(Emulator.get(again, "highScores"), "names");
    assertEquals("AB", names[0][0]);
    assertEquals("PLAYER", names[0][1]);
  }
}
