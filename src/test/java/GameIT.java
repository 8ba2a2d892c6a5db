/*
 * Plays one game on the easy level through the emulator and checks the board's rules, its panels
 * and the pause menu. All the tests share that game and run in name order, a_ to i_, each starting
 * from the board and cursor the one before left. Helpers write known candy kinds into
 * GameBoard.tiles, move the cursor with the keypad and swap with 5 and a direction key, then wait
 * until the board takes keys again (state 1) or a panel shows (state 10).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game on the easy level from the main menu: the board, the cursor, swaps, panels and pauses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameIT
{
  @BeforeClass
  public static void startGame() throws Exception {
    Emulator.toMainMenu(false);
    Emulator.newGame();
    // A seeded Random makes the candies that refill the board the same on every run.
    Emulator.board().random = new java.util.Random(1);
  }

  /** A board with no line and no swap that makes one: kind (x + 2y) % 5 + 1. */
  static void setNoMoves(GameBoard board) {
    // Along a row the kind steps by 1 and down a column by 2, modulo 5: row 0 reads 1 2 3 4 5 1,
    // column 0 reads 1 3 5 2 4 1.
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        board.tiles[x][y].setTileType((byte) ((x + 2 * y) % 5 + 1));
      }
    }
  }

  /** The same board, where swapping (5,3) with (5,4) lines up 5 5 5 at x 3 to 5 of row 3. */
  static void setOneMove(GameBoard board) {
    setNoMoves(board);
    // (3,3) is already 5, while (4,3) was 1 and (5,4) was 4; row 3 reads 5 5 2 until the swap, and
    // row 4 reads 3 5 5 1 from x 4, so no line stands beforehand.
    board.tiles[4][3].setTileType((byte) 5);
    board.tiles[5][4].setTileType((byte) 5);
  }

  static boolean hasLine(GameBoard board) {
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        int kind = board.tiles[x][y].tileType;
        // Each cell is tried as the first of three, to the right or downwards; x < 8 and y < 6
        // keep x + 2 and y + 2 inside the 10 by 8 board.
        if ((x < 8 && board.tiles[x + 1][y].tileType == kind && board.tiles[x + 2][y].tileType == kind)
            || (y < 6 && board.tiles[x][y + 1].tileType == kind && board.tiles[x][y + 2].tileType == kind)) {
          return true;
        }
      }
    }
    return false;
  }

  static void moveCursorTo(int x, int y) throws Exception {
    int[] cursor = Emulator.controller().cursorCells[0];
    for (int i = 0; (i < 20) && ((cursor[0] != x) || (cursor[1] != y)); i++) {
      // Keys 6 and 4 set x first, then 8 and 2 set y; 20 presses exceed the 9 + 7 that a
      // corner-to-corner move needs.
      Emulator.press(cursor[0] < x ? '6' : cursor[0] > x ? '4' : cursor[1] < y ? '8' : '2');
    }
    assertArrayEquals(new int[] {x, y}, cursor);
  }

  /** Selects (x,y) and swaps it with the neighbour in the direction of key. */
  static void swap(int x, int y, int key) throws Exception {
    Emulator.closePanels();
    moveCursorTo(x, y);
    Emulator.press('5', key);
    Emulator.waitFor("the board to settle", () -> Emulator.gameState() == 1 || Emulator.gameState() == 10);
  }

  @Test
  public void a_newGameFillsTheBoardWithoutLinesAndGildsTheCorners() throws Exception {
    GameBoard board = Emulator.board();
    assertFalse(hasLine(board));
    int gilded = 0;
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        assertTrue(board.tiles[x][y].tileType >= 1 && board.tiles[x][y].tileType <= 5);
        gilded += (board.covers[x][y].step == 2) ? 1 : 0;
      }
    }
    assertEquals("four corners of four covers on the easy level", 16, gilded);
    assertEquals(2, board.covers[9][7].step);
    TileBoard map = (TileBoard) Emulator.get(Emulator.game, "board");
    // Board row 7 lies at map row 10, where the tile is 58 plus the cover's marker.
    assertEquals(58 + board.covers[9][7].marker, map.tileAt(9, 10));
    assertEquals("0", board.scoreText);
  }

  @Test
  public void b_cursorMovesInEightDirectionsAndWraps() throws Exception {
    int[] cursor = Emulator.controller().cursorCells[0];
    moveCursorTo(0, 0);
    // Each step is a key and the cell it must lead to; every edge wraps, so 4 from (0,0) lands on
    // (9,0) and 3 from (9,7) on (0,6).
    int[][] steps = {{'4', 9, 0}, {'2', 9, 7}, {'1', 8, 6}, {'9', 9, 7}, {'3', 0, 6}, {'7', 9, 7}, {'6', 0, 7}, {'8', 0, 0}};
    for (int[] step : steps) {
      Emulator.press(step[0]);
      assertArrayEquals("after key " + (char) step[0], new int[] {step[1], step[2]}, cursor);
    }
  }

  @Test
  public void c_swapThatMakesALineRemovesItGildsTheCoversAndScores() throws Exception {
    GameBoard board = Emulator.board();
    setOneMove(board);
    swap(5, 3, '8');
    for (int x = 3; x <= 5; x++) {
      assertEquals("cover " + x + ",3", 2, board.covers[x][3].step);
    }
    assertFalse(hasLine(board));
    assertTrue(board.totalScore >= 3);
    assertEquals(String.valueOf(board.totalScore), board.scoreText);
  }

  @Test
  public void d_swapWithoutALineSwapsBackAndShowsItsTip() throws Exception {
    GameBoard board = Emulator.board();
    setOneMove(board);
    // Key 6 swaps (0,6), kind 3, with (1,6), kind 4; no line forms, so both kinds are back once
    // the tip closes.
    swap(0, 6, '6');
    assertEquals(10, Emulator.gameState());
    assertEquals("That swap made no line, so it was undone.", Dialogs.boxText);
    Emulator.closePanels();
    assertEquals(4, board.tiles[1][6].tileType);
    assertEquals(3, board.tiles[0][6].tileType);
  }

  @Test
  public void e_idleBoardPulsesAHint() throws Exception {
    GameBoard board = Emulator.board();
    setOneMove(board);
    // The hint is set once swapPositions[0][0] is 0 or more, and both cells then pulse.
    Emulator.waitFor("the hint", () -> board.swapPositions[0][0] >= 0
        && board.tiles[board.swapPositions[0][0]][board.swapPositions[0][1]].mode == TileAnimator.MODE_PULSE);
    int[][] hint = board.swapPositions;
    assertEquals(TileAnimator.MODE_PULSE, board.tiles[hint[1][0]][hint[1][1]].mode);
    assertEquals("neighbours", 1, Math.abs(hint[0][0] - hint[1][0]) + Math.abs(hint[0][1] - hint[1][1]));
    TileAnimator first = board.tiles[hint[0][0]][hint[0][1]];
    // The two TileAnimators are swapped in the array directly, not through the game, only to test
    // whether the hinted move lines up.
    board.tiles[hint[0][0]][hint[0][1]] = board.tiles[hint[1][0]][hint[1][1]];
    board.tiles[hint[1][0]][hint[1][1]] = first;
    assertTrue("the hinted swap makes a line", hasLine(board));
  }

  @Test
  public void f_specialCandyShowsItsPanelOnceThenPauseAndContinueKeepIt() throws Exception {
    GameBoard board = Emulator.board();
    setOneMove(board);
    // A kind 8 candy and a cleared hasKindEight make the first-bomb panel show after the next
    // swap, after which hasKindEight is 2.
    board.tiles[0][7].setTileType((byte) 8);
    board.hasKindEight = 0;
    swap(5, 3, '8');
    Emulator.waitFor("the bomb panel", () -> Emulator.gameState() == 10);
    assertEquals("A bomb! Match it to blow up the candies around it.", Dialogs.boxText);
    assertEquals(2, board.hasKindEight);

    // Continue must bring back the panel's text, which Dialogs keeps in its box fields while the
    // pause menu uses the widget.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    assertArrayEquals(new String[] {"Continue", "Options", "Help", "Main menu"}, Emulator.items());
    assertEquals(1, SaveData.getIntValue(8));
    Emulator.choose("Continue");
    Emulator.waitFor("the game", () -> SaveData.getActiveScreen() == 1);
    assertEquals(10, Emulator.gameState());
    assertEquals("A bomb! Match it to blow up the candies around it.", String.join(" ", (String[]) Emulator.get(Dialogs.class, "lines")));
    Emulator.closePanels();
  }

  @Test
  public void g_pauseMenuContinueReturnsToTheSameBoardAndMainMenuOffersContinue() throws Exception {
    GameBoard board = Emulator.board();
    // The kinds must survive both the pause menu's Continue and the main menu's, and the GameBoard
    // must stay the same object.
    byte[] before = kinds(board);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    Emulator.choose("Continue");
    Emulator.waitFor("the game", () -> SaveData.getActiveScreen() == 1 && Emulator.gameState() == 1);
    assertArrayEquals(before, kinds(board));
    assertTrue(board == Emulator.board());

    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    Emulator.choose("Main menu");
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
    assertEquals("Continue", Emulator.items()[0]);
    Emulator.choose("Continue");
    Emulator.waitFor("the game", () -> SaveData.getActiveScreen() == 1 && Emulator.gameState() == 1);
    assertArrayEquals(before, kinds(board));
  }

  @Test
  public void h_hostPauseStopsSoundAndResumesIntoThePauseMenu() throws Exception {
    // A playing sound gives the host's pause a player to release; on resume the game opens the
    // pause menu, not the board.
    Emulator.game.soundPlayer.setEnabled(true);
    Emulator.game.soundPlayer.play(43, 1);
    assertTrue(Emulator.get(Emulator.game.soundPlayer, "player") != null);
    org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
    assertNull(Emulator.get(Emulator.game.soundPlayer, "player"));
    org.microemu.MIDletBridge.getMIDletAccess().startApp();
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    Emulator.choose("Continue");
    Emulator.waitFor("the game", () -> SaveData.getActiveScreen() == 1 && Emulator.gameState() == 1);
  }

  @Test
  public void i_allCoversGoldCompletesTheLevelAndStartsTheBonusRound() throws Exception {
    GameBoard board = Emulator.board();
    setOneMove(board);
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        // With every cover already at step 2, the swap at (0,6), which makes no line, is enough to
        // complete the level.
        board.covers[x][y].reset(2);
      }
    }
    swap(0, 6, '6');
    Emulator.waitFor("the level-complete panel", () -> Emulator.gameState() == 10);
    assertTrue(Dialogs.boxText.startsWith("Level complete!"));
    Emulator.closePanels();
    assertTrue(board.bonusRound);
    assertTrue((Boolean) Emulator.get(Emulator.game, "bonusActive"));
    assertEquals("Easy", Emulator.get(Emulator.game, "subtitleText"));
    assertEquals(board.totalScore, board.comboCount);
  }

  static byte[] kinds(GameBoard board) {
    // Kinds in row order: index i is cell (i % 10, i / 10), 80 cells for the 10 by 8 board.
    byte[] kinds = new byte[80];
    for (int i = 0; i < 80; i++) {
      kinds[i] = board.tiles[i % 10][i / 10].tileType;
    }
    return kinds;
  }
}
