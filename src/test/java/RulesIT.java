/*
 * Checks board, controller, score table, dialog, tile map and record rules by calling the game's
 * classes directly inside the emulator that startEmulator starts once for the class. Most tests
 * build a fresh board with board(), whose no-moves pattern holds no lines until a test writes some
 * with kinds. The tests then read the game's arrays, such as marks, newKinds and covers, instead
 * of pressing keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, through the game's own classes in the started emulator. */
public class RulesIT
{
  @BeforeClass
  public static void startEmulator() throws Exception {
    Emulator.start();
  }

  /** A board on the easy level with the no-moves pattern of GameIT and fresh covers. */
  static GameBoard board() {
    GameBoard board = new GameBoard();
    board.createCovers();
    board.createTiles();
    // The scoring test counts with multiplier 10, which gives one unit of score per newly gilded
    // cover.
    board.multiplier = 10;
    board.hardMultiplier = 15;
    GameIT.setNoMoves(board);
    return board;
  }

  /**
   * Writes the given kinds into row y from column 0 rightwards; columns past the list keep their
   * tiles.
   */
  static void kinds(GameBoard board, int y, int... kinds) {
    for (int x = 0; x < kinds.length; x++) {
      board.tiles[x][y].setTileType((byte) kinds[x]);
    }
  }

  @Test
  public void matchingFindsLinesOfThreeAcrossAndDownAndMakesSpecialsFromLongerOnes() throws Exception {
    GameBoard board = board();
    // scanMatches with all -1 arguments scans the whole board; it returns 0 here and 1 below, even
    // with two lines present.
    assertEquals(0, board.scanMatches(-1, -1, -1, -1));
    kinds(board, 0, 4, 4, 4, 1, 2, 3, 3, 3, 3, 3);
    assertEquals(1, board.scanMatches(-1, -1, -1, -1));
    // marks hold each matched tile's kind: 4 for the line at columns 0 to 2, 3 for the line at 5
    // to 9, and 0 for unmatched column 3.
    assertEquals(4, board.marks[2][0]);
    assertEquals(0, board.marks[3][0]);
    assertEquals(3, board.marks[9][0]);
    int[] stats = new int[3];
    board.findMatches(-1, -1, -1, -1, stats);
    assertArrayEquals("five in a line make a colour bomb", new int[] {1, 0, 0}, stats);
    // The colour bomb, kind 9, goes to column 7, the middle of the five at columns 5 to 9, and
    // stats counts it in slot 0.
    assertEquals(9, board.newKinds[7][0]);

    board = board();
    // Rows 2 to 5 of column 6 make a line of four down; its bomb, kind 8, goes to row 4 and is
    // counted in stats slot 2.
    for (int y = 2; y < 6; y++) {
      board.tiles[6][y].setTileType((byte) 2);
    }
    assertEquals(1, board.scanMatches(-1, -1, -1, -1));
    board.findMatches(-1, -1, -1, -1, stats);
    assertArrayEquals("four in a line make a bomb", new int[] {0, 0, 1}, stats);
    assertEquals(8, board.newKinds[6][4]);
  }

  @Test
  public void cascadesMoveTheRestOfAColumnIntoTheGapAndRefillTheEnd() throws Exception {
    GameBoard board = board();
    byte[] column = new byte[8];
    for (int y = 0; y < 8; y++) {
      column[y] = board.tiles[0][y].tileType;
    }
    board.clearMarksAndKinds();
    board.marks[0][2] = column[2];
    board.newKinds[0][2] = 5;
    board.dropColumns();
    // The tile before the gap keeps its row; tiles after it move one row toward the gap, row 3 to
    // 2 and row 7 to 6; the new kind 5 fills row 7 at the far end, and the moved tiles fall in.
    assertEquals(column[1], board.tiles[0][1].tileType);
    assertEquals(column[3], board.tiles[0][2].tileType);
    assertEquals(column[7], board.tiles[0][6].tileType);
    assertEquals(5, board.tiles[0][7].tileType);
    assertEquals(TileAnimator.MODE_FALL_IN, board.tiles[0][2].mode);

    board = board();
    for (int y = 0; y < 8; y++) {
      board.tiles[4][y].setTileType((byte) TileAnimator.TYPE_BLANK);
      board.tiles[5][y].setTileType((byte) TileAnimator.TYPE_BLANK);
    }
    // With columns 4 and 5 blank, shiftEmptyColumns reports a change, and counting from row 0
    // finds columns 0 and 1 empty and columns 2 to 9 full.
    assertTrue(board.shiftEmptyColumns());
    for (int x = 0; x < 10; x++) {
      assertEquals("the bonus round's empty columns move to the left: column " + x, (x < 2) ? 0 : 8, board.countTilesFrom(x, 0));
    }
  }

  @Test
  public void matchedCoversTurnGoldAndTheLevelCompletesWhenAllAreGold() throws Exception {
    BoardController controller = new BoardController();
    controller.game = board();
    GameBoard board = controller.game;
    assertFalse(controller.isComplete());
    board.marks[3][3] = 1;
    board.revealMatched(null);
    assertEquals(1, board.covers[3][3].step);
    // advance takes elapsed ms: after 300 ms the cover is still at step 1, and a further 200 ms,
    // 500 in all, bring it to step 2.
    board.covers[3][3].advance(300, 0);
    assertEquals(1, board.covers[3][3].step);
    board.covers[3][3].advance(200, 0);
    assertEquals(2, board.covers[3][3].step);
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        board.covers[x][y].reset(2);
      }
    }
    assertTrue(controller.isComplete());
    board.bonusRound = true;
    assertFalse("the bonus round completes only when every tile is cleared", controller.isComplete());
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 8; y++) {
        board.tiles[x][y].setTileType((byte) TileAnimator.TYPE_BLANK);
      }
    }
    assertTrue(controller.isComplete());
  }

  @Test
  public void scoringCountsNewlyGildedCoversAndLongerLinesCountMore() throws Exception {
    GameBoard board = board();
    kinds(board, 3, 1, 2, 4, 4, 4);
    board.scanMatches(-1, -1, -1, -1);
    board.computeScore(true);
    assertEquals("three new covers at 10 points a ten", 3, board.totalScore);

    board = board();
    kinds(board, 3, 1, 2, 4, 4, 4, 4);
    board.scanMatches(-1, -1, -1, -1);
    board.computeScore(true);
    // Four covers at multiplier 13 make 52, kept as 5 whole tens, just as three covers at
    // multiplier 10 make 30, kept as 3.
    assertEquals("four in a line raise the multiplier to 13", 5, board.totalScore);

    board = board();
    kinds(board, 3, 1, 2, 4, 4, 4);
    for (int x = 2; x < 5; x++) {
      board.covers[x][3].reset(2);
    }
    board.scanMatches(-1, -1, -1, -1);
    board.computeScore(true);
    assertEquals("covers already gold score nothing", 0, board.totalScore);
  }

  @Test
  public void hintFindsTheSwapThatMakesALineAndItsDelayDependsOnDifficulty() throws Exception {
    GameBoard board = board();
    // No swap makes a line on the no-moves board; after setOneMove one does, and its two cells are
    // left in swapPositions.
    assertFalse(board.trySwapForMatch());
    GameIT.setOneMove(board);
    assertTrue(board.trySwapForMatch());
    int[][] hint = board.swapPositions;
    TileAnimator first = board.tiles[hint[0][0]][hint[0][1]];
    // Swapping the two hinted tiles by hand must make a line, so the hint is a real move.
    board.tiles[hint[0][0]][hint[0][1]] = board.tiles[hint[1][0]][hint[1][1]];
    board.tiles[hint[1][0]][hint[1][1]] = first;
    assertTrue(GameIT.hasLine(board));

    BoardController controller = new BoardController();
    controller.game = board();
    int[] delays = new int[3];
    for (int difficulty = 0; difficulty < 3; difficulty++) {
      controller.setDifficulty(difficulty);
      // restart(false) sets maxTime, the idle ms before a hint, from the difficulty; 0 on level 2
      // gives no hint.
      controller.restart(false);
      delays[difficulty] = controller.maxTime;
    }
    assertArrayEquals("5 s, 10 s, never", new int[] {5000, 10000, 0}, delays);

    controller.setDifficulty(0);
    controller.restart(false);
    GameIT.setOneMove(controller.game);
    controller.setState(1);
    controller.timeLeft = controller.maxTime;
    // 125 frames of 40 ms make 5000 ms, exactly the easy level's maxTime.
    for (int frame = 0; frame < 125; frame++) {
      controller.update(40, 0);
    }
    hint = controller.game.swapPositions;
    assertTrue("a hint is chosen once the idle time runs out", hint[0][0] >= 0);
    assertEquals("the hint pulses once 5 s of 40 ms frames have passed", TileAnimator.MODE_PULSE,
        controller.game.tiles[hint[0][0]][hint[0][1]].mode);
  }

  @Test
  public void highScoresKeepTheBestThreeInOrderAndSurviveInTheRecord() throws Exception {
    HighScores scores = new HighScores();
    scores.init(Emulator.game, Emulator.game.dialogScreen, Emulator.canvas);
    // Ranks count from 1: 50 ranks 1 in an empty table, 70 goes above it, 60 goes between them at
    // 2, and 10, below all three, returns 4.
    assertEquals(1, scores.submitScore(0, new int[] {50}, "A"));
    assertEquals(1, scores.submitScore(0, new int[] {70}, "B"));
    assertEquals(2, scores.submitScore(0, new int[] {60}, "C"));
    assertEquals("not ranked", 4, scores.submitScore(0, new int[] {10}, "D"));
    // A second table reads the stored record, so the order B, C, A and the 60 in slot [0][1][0]
    // show that the ranks were written.
    HighScores again = new HighScores();
    again.init(Emulator.game, Emulator.game.dialogScreen, Emulator.canvas);
    assertArrayEquals(new String[] {"B", "C", "A"}, java.util.Arrays.copyOf((String[]) ((Object[]) Emulator.get(again, "names"))[0], 3));
    assertEquals(60, ((int[][][]) Emulator.get(again, "scores"))[0][1][0]);
  }

  @Test
  public void multiTapCyclesAKeysLettersUntilItRestsAndClearDeletes() throws Exception {
    DialogScreen screen = Emulator.game.dialogScreen;
    Emulator.set(DialogScreen.class, "needsLayout", false);
    SaveData.setStringValue(0, "");
    screen.start(3, 0, new Command[] {new Command("OK", Command.OK, 1)});
    // Page 3 with second argument 0 takes letters into save-data string 0; two quick presses of 2
    // cycle from A to B.
    screen.onKeyPressed('2', 0);
    screen.onKeyPressed('2', 0);
    assertEquals("B", SaveData.getStringValue(0));
    // 1300 ms without a key end the letter, so the next 2 starts a new A, and the two presses of 0
    // append a 0.
    screen.update(1300, 0);
    screen.onKeyPressed('2', 0);
    screen.onKeyPressed('0', 0);
    screen.onKeyPressed('0', 0);
    assertEquals("BA0", SaveData.getStringValue(0));
    screen.onCommand(new Command("Clear", Command.CANCEL, 1));
    assertEquals("BA", SaveData.getStringValue(0));
    // Starting again with 1 keeps the text but takes digits only, so key 7 appends 7.
    screen.start(3, 1, new Command[0]);
    screen.onKeyPressed('7', 0);
    assertEquals("digits only", "BA7", SaveData.getStringValue(0));
    assertNotNull(Emulator.label(1));
    screen.load(24);
    assertNull("a page that has no right command shows none", Emulator.label(1));
  }

  @Test
  public void theBoardMapDrawsOnlyItsOwnColumns() throws Exception {
    TileBoard map = new TileBoard(0x80000000 | 8, TextResources.getImage(0x80000000 | 12), 16, 16);
    Image screen = Image.createImage(176, 48);
    map.draw(screen.getGraphics(), 0, 0, 168, 48);
    int[] pixels = new int[2];
    // With 16 px columns the tenth runs from 144 to 159 px, so pixel 159 is in the map and pixel
    // 160 lies in the 8 px between the 168 px draw width and the 176 px image.
    screen.getRGB(pixels, 0, 2, 159, 20, 2, 1);
    assertEquals("the tenth column is drawn", 0xFF305030, pixels[0]);
    assertEquals("the 8 px past the map are left as they were", 0xFFFFFFFF, pixels[1]);
  }

  @Test
  public void recordsWrittenOnExitReadBackAsTheyWere() throws Exception {
    DataOutputStream out = SaveData.openWriter("settings");
    out.writeInt(1);
    // The writer is closed before the reader opens the same record.
    SaveData.closeStreams();
    assertEquals(1, SaveData.openReader("settings").readInt());
    SaveData.closeStreams();

    SaveData.setIntValue(11, 2);
    SaveData.setIntValue(12, 1);
    Emulator.game.onSave();
    // Zeroing ints 11 and 12 before onInit shows that their values come back from the record
    // onSave wrote.
    SaveData.setIntValue(11, 0);
    SaveData.setIntValue(12, 0);
    Emulator.game.onInit();
    assertEquals(2, SaveData.getIntValue(11));
    assertEquals(1, SaveData.getIntValue(12));
  }
}
