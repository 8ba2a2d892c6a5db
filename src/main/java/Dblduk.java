/*
 * Runs a 10x8 tile-swapping puzzle as a MIDlet screen, from a timed splash, through a stepwise
 * loader with a progress bar, to the round itself. updateGame and paintGame handle the splash, and
 * update is the main per-frame step: it loads one resource batch per call, then drives the state
 * machine held in state, returnState and overlayMode. onKeyPressed moves the two cursors and asks
 * BoardController for a swap. update then watches the controller and game flags to settle matches,
 * show tips in the sliding EffectsPanel, end the round or start a bonus round. paint redraws the
 * board, status line, panel and score overlay, guided by forceRedraw, redrawAll and per-cell dirty
 * flags. Requests to leave the game go into nextAction and are applied later by
 * applyPendingSwitch, and the level and tips setting persist as two ints in the "rs_d" record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dblduk extends GameMIDlet
  implements Screen
{
  /**
   * One-shot flag set by startGame, by the last loader step and by key handling while a panel page
   * is shown; paint consumes it by drawing the background or gradient once and clearing it.
   */
  private boolean ready;
  /**
   * A single row of two values, handed out unchanged by getScoreTables.
   */
  static final int[][] scoreTables = { { 2, 3 } };
  /**
   * Running total of update deltas in milliseconds; after it passes 60000, update sets nextAction
   * to 1 on each call.
   */
  private int elapsedMs = 0;
  private Random random = new Random(System.currentTimeMillis());

  /**
   * Splash phase: -1 idle, 0 intro image, 1 scene image; any key while it is not -1 only sets
   * skipRequested.
   */
  private int phase = -1;
  /**
   * Absolute time, in the same base as updateGame's second argument, at which the current splash
   * phase ends.
   */
  private int phaseDeadline = -1;
  private boolean skipRequested = false;
  private Image introImage;
  private Image sceneImage;
  public Image backgroundImage;
  private Image badgeImage;
  private boolean needRedraw = false;

  /**
   * Soft commands are rebuilt with new labels for the splash, the loader and play; onCommand turns
   * them into key presses.
   */
  Command primaryCommand;
  Command secondaryCommand;
  public boolean isPaused;
  /**
   * Set from outside; while a panel page is shown, update consumes it to move to the next page or
   * close the panel.
   */
  public boolean pendingAdvance;
  /**
   * 0 before play and after actions 4 or 5, 1 while a round runs, 2 after the pause action.
   */
  public int mode;
  /**
   * Sound id to play on the next update; update resets it to -1 after checking it, and drops it if
   * the cooldown is still running.
   */
  public int pendingSound;
  /**
   * Milliseconds left before another queued sound may play; set to 500 after each play and clamped
   * at zero.
   */
  public int soundCooldown;
  private Image tileImage;
  private TileBoard board;
  private Image leftBorderImage;
  private Image rightBorderImage;
  /**
   * Forces paint to take the full redraw path on its next call; paint clears it there.
   */
  public boolean redrawAll = true;
  private Image titleImage;
  public static Font smallFont;
  private EffectsPanel effects;
  private boolean firstRun;
  private String titleText;
  private String subtitleText;
  private String[] menuItems;
  private int menuItemCount = 1;
  static Font menuFont;
  /**
   * Exit request read by applyPendingSwitch: 1 finish, 2 leave, 3 pause, 4 and 5 return to menu
   * pages; 0 means none.
   */
  private int nextAction = 0;
  private Command backCommand;
  private Image menuBackground;
  private BoardController controller;
  private boolean needsInit = true;
  private boolean soundEnabled = true;
  public boolean initialized;
  /**
   * Loader progress in percent, advanced by 10 per update until initialized; drawProgressBar
   * scales the bar by it.
   */
  public int initStep;
  public int barX;
  public int barY;
  public int barWidth;
  public int barHeight;
  /**
   * Game state: -1 loading, 1 picking a tile, 2 picking the swap partner, 3 waiting for the
   * controller to settle a move, 4 to 7 round-end handling, 8 to 11 panel open, shown and closing,
   * 12 finished, 13 score summary pending.
   */
  private int state;
  /**
   * State to resume when the panel closes; -1 makes the close lead to state 12.
   */
  private int returnState = -1;
  /**
   * True during the bonus round that follows a cleared board; in it, running out of moves goes to
   * rating (7) instead of game over (5).
   */
  private boolean bonusActive;
  /**
   * 0 for normal play, 1 while the score summary covers the screen; update skips all game logic
   * unless it is 0.
   */
  private int overlayMode = 0;
  /**
   * Turned into a one-frame fullRedraw by paint, then cleared.
   */
  private boolean forceRedraw;
  /**
   * One-shot request for paintBackdrop to fill black, set when the game finishes.
   */
  private boolean blankScreen;
  /**
   * Pixel offsets for grid indices: the constructor fills columnX in 16-pixel steps and rowY in
   * 18-pixel steps.
   */
  public static int[] columnX;
  public static int[] rowY;
  /**
   * Three splash sprites: position, frame (-1 before the first frame, up to 5) and milliseconds to
   * the next frame change.
   */
  private int[][] spritePositions;
  private int[] spriteFrames;
  private int[] spriteTimers;
  private int playWidth;
  private int playHeight;
  /**
   * Fixed 176x208 play rectangle centred on the screen by onStart; the right and bottom edges are
   * cached.
   */
  public static int boardX;
  public static int boardY;
  public static int boardWidth;
  public static int boardHeight;
  public static int boardRight;
  public static int boardBottom;

  public Dblduk()
  {
    // m is max(10, 8) = 10, so the lower bound of 6 never applies and both tables get 10 entries;
    // for example columnX[9] = 144 and rowY[9] = 162.
    this.menuBackground = TextResources.getImage(-2147483643);
    int m;
    if ((m = Math.max(10, 8)) < 6)
    {
      m = 6;
    }
    columnX = new int[m];
    rowY = new int[m];
    for (int i = 0; i < m; i++)
    {
      columnX[i] = (i << 4);
      rowY[i] = (i * 18);
    }
    this.mode = 0;
  }

  static
  {
    // Shared bold monospace font used by paint and drawOverlay.
    menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  protected final void onStart()
  {
    // Counter 7 is set to 1 here and when a finished game hands control back, and to 0 by
    // startGame.
    SaveData.setCounter(7, 1);
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // The bar width is three quarters of the screen, padded by its remainder mod 3 plus 2. For a
    // width of 176: 132, then 134, which leaves (134-2)/3 = 44 three-pixel cells, and barX =
    // (176-134)>>1 = 21.
    this.barWidth = (3 * screenWidth / 4);
    this.barWidth += this.barWidth % 3 + 2;
    this.barHeight = 8;
    this.barX = (screenWidth - this.barWidth >> 1);
    this.barY = (screenHeight - (screenHeight >> 2));
    boardWidth = 176;
    // The shift binds after the subtraction, so this is (screenWidth-176)/2, rounded down, and
    // negative on screens narrower than 176.
    boardX = screenWidth - boardWidth >> 1;
    boardRight = boardX + boardWidth;
    boardHeight = 208;
    boardY = screenHeight - boardHeight >> 1;
    boardBottom = boardY + boardHeight;
  }

  protected final void onPause() {
    // Pausing mid-round only queues the pause action; applyPendingSwitch performs it. Sound stops
    // in every case.
    if (this.mode == 1) {
      this.nextAction = 3;
    }
    soundPlayer.reset();
  }

  protected final void onStop() {
    soundPlayer.reset();
  }

  /**
   * Reads level (slot 11) and then tips setting (slot 12) in the same order onSave writes them;
   * any exception ends the load silently.
   */
  protected final void onInit() {
    try {
      DataInputStream stream;
      if ((stream = SaveData.openReader("rs_d")) != null) {
        SaveData.setIntValue(11, stream.readInt());
        SaveData.setIntValue(12, stream.readInt());
      }
      SaveData.closeStreams();
      return;
    }
    catch (Exception e) {
    }
  }

  /**
   * Writes slot 11 and then slot 12, matching onInit's read order; streams are closed only when
   * the writer opened.
   */
  protected final void onSave() {
    try {
      DataOutputStream stream;
      if ((stream = SaveData.openWriter("rs_d")) != null) {
        stream.writeInt(SaveData.getIntValue(11));
        stream.writeInt(SaveData.getIntValue(12));
        SaveData.closeStreams();
      }
      return;
    }
    catch (Exception e)
    {
    }
  }

  protected final void onMenuStart()
  {
    // Splash images are loaded here and released again in onMenuEnd.
    this.introImage = TextResources.getImage(-2147483642);
    this.sceneImage = TextResources.getImage(-2147483641);
    TextResources.getImage(-2147483637);

    // Sprites stay inside the screen minus a 38x45 margin; each starts at frame -1 with a random
    // delay of 0 to 1499 ms.
    this.playWidth = (screenWidth - 38);
    this.playHeight = (screenHeight - 45);
    this.spritePositions = new int[3][2];
    this.spriteFrames = new int[3];
    this.spriteTimers = new int[3];
    int i = 3;
    while (--i >= 0) {
      this.spritePositions[i][0] = (Math.abs(this.random.nextInt()) % this.playWidth);
      this.spritePositions[i][1] = (Math.abs(this.random.nextInt()) % this.playHeight);
      this.spriteFrames[i] = -1;
      this.spriteTimers[i] = (Math.abs(this.random.nextInt()) % 1500);
    }
  }

  /**
   * Drops the splash images and sprite arrays and loads backgroundImage, which tick and
   * paintBackdrop need; gc reclaims the released images.
   */
  protected final void onMenuEnd() {
    this.introImage = null;
    this.sceneImage = null;
    this.backgroundImage = TextResources.getImage(-2147483644);
    this.playWidth = (screenWidth - 38);
    this.playHeight = (screenHeight - 45);
    this.spritePositions = null;
    this.spriteFrames = null;
    this.spriteTimers = null;
    System.gc();
  }

  // Splash sequence: phase 0 shows the intro image, phase 1 the scene image.
  protected final boolean updateGame(int elapsedMs, int i)
  {
    // Returns true while the splash still runs and false on the call that ends it.
    boolean r = true;

    if (this.phase == -1) {
      // The first call arms a 2-second intro; phase 0 then runs in the same call.
      this.phaseDeadline = (i + 2000);
      this.phase = 0;
      this.needRedraw = true;
    }
    if (this.phase == 0) {
      this.primaryCommand = new Command(TextResources.getString(40), Command.BACK, 1);

      this.secondaryCommand = new Command(TextResources.getString(40), Command.OK, 1);

      this.canvas.addCommand(this.primaryCommand, null);
      this.canvas.addCommand(this.secondaryCommand, null);
      // The intro ends on its deadline or a key press and arms a 5-second scene; sound 29 starts
      // only when slot 3 is 0, the same test applySoundSetting uses for sound on.
      if ((this.phaseDeadline < i) || (this.skipRequested)) {
        this.phaseDeadline = (i + 5000);
        this.phase = 1;
        this.skipRequested = false;
        if (SaveData.getIntValue(3) == 0)
          soundPlayer.playInterrupting(29, -1);
      }
      this.needRedraw = true;
    }
    if (this.phase == 1) {
      tick(elapsedMs, i);
      int n = 3;
      // Each sprite counts down its timer. On expiry it steps to the next frame and waits 128 ms;
      // after frame 5 it moves to a new random spot with a new random delay. For example, a 1000
      // ms delay at 40 ms per frame expires after 25 updates, then six frames take about 768 ms.
      while (--n >= 0) {
        this.spriteTimers[n] -= elapsedMs;
        if (this.spriteTimers[n] <= 0) {
          if (++this.spriteFrames[n] >= 6) {
            this.spriteFrames[n] = -1;
            this.spritePositions[n][0] = (Math.abs(this.random.nextInt()) % this.playWidth);
            this.spritePositions[n][1] = (Math.abs(this.random.nextInt()) % this.playHeight);
            this.spriteTimers[n] = (Math.abs(this.random.nextInt()) % 1500);
          }
          else {
            this.spriteTimers[n] = 128;
          }
          this.needRedraw = true;
        }
      }
      // Ending the scene resets phase to -1, so a later call starts the splash over, and swaps in
      // the play commands.
      if ((this.phaseDeadline < i) || (this.skipRequested)) {
        this.canvas.removeCommand(this.primaryCommand);
        this.canvas.removeCommand(this.secondaryCommand);
        this.phase = -1;
        r = false;
        this.skipRequested = false;
        this.primaryCommand = new Command(TextResources.getString(7), Command.BACK, 1);

        this.secondaryCommand = new Command(TextResources.getString(6), Command.OK, 1);

        this.canvas.addCommand(this.primaryCommand, null);
        this.canvas.addCommand(this.secondaryCommand, null);
      }
    }
    return r;
  }

  protected final void paintGame(Graphics g) {
    // Redraws only when updateGame flagged a change; anchor 3 centres the image on both axes.
    if (this.needRedraw) {
      if (this.phase == 0) {
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.introImage != null)
          g.drawImage(this.introImage, screenWidth >> 1, screenHeight >> 1, 3);
      }
      else if (this.phase == 1) {
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.sceneImage != null) {
          g.drawImage(this.sceneImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
      }
      this.needRedraw = false;
    }
  }

  public final void update(int elapsedMs, int i)
  {
    this.elapsedMs += elapsedMs;
    // The minute counter is checked before anything else, so it fires even during loading.
    if (this.elapsedMs > 60000) {
      this.nextAction = 1;
    }
    // While loading, each update runs one loader step; on the step that completes loading,
    // startGame runs and the rest of this update continues.
    if (this.state == -1) {
      initByStep();
      if (!this.initialized) {
        return;
      }
      startGame();
    }
    // The cooldown falls by the frame delta and is clamped at 0, so a queued sound can play only
    // once it has fully run out.
    if (this.soundCooldown > 0) {
      this.soundCooldown -= elapsedMs;
      if (this.soundCooldown < 0) {
        this.soundCooldown = 0;
      }
    }
    if (this.pendingSound != -1) {
      if (this.soundCooldown == 0)
      {
        try {
          soundPlayer.play(this.pendingSound, 1);
        }
        catch (Exception e) {
        }
        this.soundCooldown = 500;
      }
      this.pendingSound = -1;
    }
    switch (this.overlayMode) {
      case 0:
        // In state 10, a page-advance request shows the next page, or closes the panel when
        // nextPage returns false.
        if ((this.state == 10) && (this.pendingAdvance)) {
          if (!this.effects.nextPage()) {
            this.effects.retractPanel();
            this.state = 11;
          }
          this.forceRedraw = true;
          this.pendingAdvance = false;
        }
        // The controller is not stepped while the panel is opening, shown or closing, so the board
        // is frozen under it.
        if ((this.state != 9) && (this.state != 10) && (this.state != 11) && (this.controller != null)) {
          this.controller.update(elapsedMs, i);
          // Controller message codes 29 to 44 are forwarded as sounds and cleared, so each plays
          // at most once.
          if ((this.controller.messageCode >= 29) && (this.controller.messageCode <= 44))
          {
            this.pendingSound = this.controller.messageCode;
            this.controller.messageCode = 0;
          }
          // A tip flag of 1 means a tip is due; setting it to 2 stops it from being shown again.
          // The current state is saved so play resumes where it was once the panel closes.
          if ((this.controller.game != null) && ((this.controller.game.hasKindEight == 1) || (this.controller.game.hasKindNine == 1) || (this.controller.game.hasKindTen == 1) || (this.controller.game.failedSwapTip == 1)))
          {
            this.returnState = this.state;
            if (this.controller.game.hasKindEight == 1) {
              this.controller.game.hasKindEight = 2;
              this.effects.loadText(6, 0);
            }
            if (this.controller.game.hasKindNine == 1) {
              this.controller.game.hasKindNine = 2;
              this.effects.loadText(7, 0);
            }
            if (this.controller.game.hasKindTen == 1) {
              this.controller.game.hasKindTen = 2;
              this.effects.loadText(8, 0);
            }
            if (this.controller.game.failedSwapTip == 1) {
              this.controller.game.failedSwapTip = 2;
              this.effects.loadText(9, 0);
            }
            this.effects.selectItem(0, false, 0);
            this.effects.showPage(0);
            this.state = 8;
          }
        }
        switch (this.state) {
          case 3:
            // In the controller's states 4, 0, 9 and 10, each cover cell is copied into the tile
            // map, three map rows below the grid row. Step 2 uses tile 58+marker, and step 1 uses
            // 49 + phase*3 + marker; for example phase 2 with marker 1 gives 56.
            if ((this.controller.state == 4) || (this.controller.state == 0) || (this.controller.state == 9) || (this.controller.state == 10))
            {
              for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 10; k++) {
                  Cell cell;
                  if ((cell = this.controller.game.covers[k][j]).step == 2) {
                    int m;
                    if (this.board.tileAt(k, j + 3) != (m = 58 + cell.marker))
                    {
                      byte b = (byte)m;

                      // The cell is flagged dirty only when setTile returns true, so
                      // drawBoardCells repaints just those cells.
                      if (this.board.setTile(k, j + 3, b)) {
                        this.controller.game.covers[k][j].dirty = true;
                      }
                    }
                  }
                  else if ((this.controller.game.covers[k][j].step != 0) && (cell.step == 1))
                  {
                    byte b = (byte)(49 + this.controller.game.covers[k][j].phase * 3 + cell.marker);
                    if (this.board.setTile(k, j + 3, b)) {
                      this.controller.game.covers[k][j].dirty = true;
                    }
                  }
                }
              }
            }
            // Once the controller is idle: a complete board goes to 4. Otherwise, if
            // trySwapForMatch returns false and tryAutoSwap also returns false, play ends, with
            // game over (5) in a normal round or rating (7) in the bonus round. Any true result
            // returns to picking a tile.
            if (this.controller.state == 0) {
              if (this.controller.isComplete()) {
                this.state = 4;
              } else if (!this.controller.game.trySwapForMatch()) {
                if (!this.controller.game.tryAutoSwap()) {
                  if (!this.bonusActive) {
                    this.pendingSound = 44;
                    this.state = 5;
                  }
                  else
                  {
                    this.state = 7;
                  }
                } else {
                  this.state = 1;
                  this.controller.setState(1);
                }
              }
              else {
                this.state = 1;
                this.controller.setState(1);
              }
            } break;
          case 8:
            // State 8 is a one-update stop that starts the panel opening.
            this.state = 9;
            this.effects.openPanel();
            break;
          case 9:
          case 10:
          case 11:
            this.effects.slide(elapsedMs, i);
            // The union of the panel's saved and current rectangles is passed to uncoverAll, so
            // every cell the sliding panel touched is restored.
            int left = Math.min(this.effects.savedPos[0][0], this.effects.panelPos[0][0]);
            int top = Math.min(this.effects.savedPos[0][1], this.effects.panelPos[0][1]);
            int right = Math.max(this.effects.savedPos[1][0], this.effects.panelPos[1][0]);
            int bottom = Math.max(this.effects.savedPos[1][1], this.effects.panelPos[1][1]);

            this.controller.game.uncoverAll(left, top, right, bottom);
            break;
        }

        switch (this.state) {
          case 4:
            // Board cleared: shows text 4, plays sound 41, and sets returnState 6 so closing the
            // panel starts the bonus round.
            this.effects.selectItem(0, false, 0);
            this.effects.loadText(4, 0);
            this.effects.showPage(0);
            this.returnState = 6;
            this.state = 9;
            this.effects.openPanel();

            this.pendingSound = 41;
            break;
          case 13:
            this.controller.game.recalculateScore();
            setOverlay(1);
            this.state = 12;
            break;
          case 5:
            // Game over: the total is saved into comboCount and submitted as a high score, then
            // the panel opens and returns to 13 for the score summary.
            this.controller.game.comboCount = this.controller.game.totalScore;
            this.highScores.submitScore(0, new int[] { this.controller.game.totalScore }, null);

            this.effects.selectItem(4, true, 0);

            this.state = 9;
            this.returnState = 13;
            this.effects.openPanel();
            break;
          case 6:
            this.state = 7;
            break;
          case 7:
            int remaining = this.controller.game.countNonBlank();
            int rating = 0;

            // Rating by share of the 80 cells cleared. 10 cells left gives 87% and rating 0; 30
            // left gives 5000/80 = 62 and rating 1; 31 left gives 61 and rating 2.
            int clearedPercent = (80 - remaining) * 100 / 80;
            if (clearedPercent >= 87) {
              rating = 0;
            }
            else if (clearedPercent >= 62) {
              rating = 1;
            }
            else {
              rating = 2;
            }

            this.effects.selectItem(this.controller.difficulty + 1, true, rating);

            this.controller.game.recalculateScore();
            this.highScores.submitScore(0, new int[] { this.controller.game.totalScore }, null);

            this.pendingSound = 42;
            this.returnState = 13;
            // Going through state 8 opens the panel on the next update; closing it leads to 13.
            this.state = 8;
            break;
          case 9:
            // Once the panel reports state 3, the page is up and the state moves to 10.
            if (this.effects.state == 3) {
              this.state = 10;
              this.effects.hidePanel();
            }
            break;
          case 11:
            // When the panel reports state 0 it is fully closed: the board is fully redrawn and
            // play continues at returnState, or finishes at 12 if none was set.
            if (this.effects.state == 0) {
              this.redrawAll = true;
              if (this.returnState >= 0) {
                this.state = this.returnState;
                switch (this.returnState) {
                  case 1:
                    this.controller.setState(1);
                    break;
                  // returnState 6 starts the bonus round in tile-picking state, with comboCount
                  // holding the score reached before it.
                  case 6:
                    this.forceRedraw = true;
                    this.bonusActive = true;
                    this.state = 1;
                    this.controller.setState(1);
                    this.controller.game.bonusRound = this.bonusActive;

                    this.controller.game.comboCount = this.controller.game.totalScore;
                    break;
                }

                this.returnState = -1;
              } else {
                this.state = 12;
              }
            }
            break;
        }

        // Reaching 12 with no overlay ends the game: action 1 is queued, slot 7 is cleared and the
        // next backdrop is painted black.
        if ((this.state == 12) && (this.overlayMode == 0)) {
          SaveData.setCounter(7, 1);
          this.nextAction = 1;
          SaveData.setIntValue(7, 0);
          this.blankScreen = true;
        }
    }
  }

  protected final void applySoundSetting()
  {
    // Slot 3 being 0 means sound on; sound 29 replays only on an off-to-on change.
    boolean wasEnabled = this.soundEnabled;
    if (SaveData.getIntValue(3) == 0) {
      this.soundEnabled = true;
    }
    else {
      this.soundEnabled = false;
    }
    soundPlayer.setEnabled(this.soundEnabled);
    if ((!wasEnabled) && (this.soundEnabled))
      soundPlayer.playInterrupting(29, -1);
  }

  public final void onEnter()
  {
    SaveData.setIntValue(8, 0);
    // On page 31, the application's Download-URL property is passed to platformRequest, using a
    // placeholder string when the property is missing or unreadable, and the game asks to leave
    // (action 2).
    if (SaveData.getCurrentPage() == 31) {
      String url;
      try {
        url = getAppProperty("Download-URL");
      }
      catch (Exception e) {
        url = "INVALID URL!!!";
      }
      if (url == null) {
        url = "INVALID URL!!!";
      }
      try
      {
        platformRequest(url);
      }
      catch (Exception e) {
      }
      this.nextAction = 2;

      return;
    }

    // Slot 9 set to 1 restores a pending dialog box with its stored geometry and scroll line.
    if (SaveData.getIntValue(9) == 1) {
      if (Dialogs.dialogPending) {
        Dialogs.configure(Dialogs.boxX, Dialogs.boxY, Dialogs.boxWidth, Dialogs.boxHeight, Dialogs.boxFill, Dialogs.boxMode, Dialogs.boxColours);

        Dialogs.scroll(Dialogs.boxLine);
      }
    }

    // Before loading has finished, state -1 makes update run the loader, and update calls
    // startGame itself when loading completes.
    if (!this.initialized) {
      this.state = -1;
      return;
    }

    startGame();
  }

  private void startGame()
  {
    this.isPaused = false;
    this.mode = 1;
    this.nextAction = 0;
    this.backCommand = new Command("", Command.BACK, 1);
    // The back command carries the menu background image; action 1 or 2 removes it again.
    this.canvas.addCommand(this.backCommand, this.menuBackground);
    SaveData.setCounter(7, 0);
    soundPlayer.reset();
    // With slot 9 at 1, the running round resumes: only a full redraw and the soft commands are
    // restored, and the level is not restarted.
    if (SaveData.getIntValue(9) == 1) {
      this.forceRedraw = true;
      if (Dialogs.dialogPending) {
        Dialogs.configure(Dialogs.boxX, Dialogs.boxY, Dialogs.boxWidth, Dialogs.boxHeight, Dialogs.boxFill, Dialogs.boxMode, Dialogs.boxColours);

        Dialogs.scroll(Dialogs.boxLine);
      }

      this.canvas.addCommand(this.primaryCommand, null);
      this.canvas.addCommand(this.secondaryCommand, null);
    }
    else {
      this.forceRedraw = true;
      // Otherwise a new round starts at the saved level, 1 or 2, with any other value treated as
      // 0, and the saved tips setting is restored.
      int level = SaveData.getIntValue(11);
      this.controller.tipsHidden = SaveData.getIntValue(12);
      switch (level) {
      case 1:
        startLevel(1);
        break;
      case 2:
        startLevel(2);
        break;
      default:
        startLevel(0);
      }
    }

    this.ready = true;
  }

  public final void applyPendingSwitch()
  {
    // Called outside the frame step, so screen switches never happen in the middle of update or
    // paint; nextAction is cleared on every path.
    switch (this.nextAction) {
    case 1:
      this.canvas.removeCommand(this.backCommand);
      this.dialogScreen.onSelect(1);
      break;
    case 3:
      // The pause action sets slot 8 to 1, which onEnter clears again on return.
      this.mode = 2;
      this.isPaused = true;
      SaveData.setIntValue(8, 1);
      this.dialogScreen.onSelect(0);
      this.dialogScreen.load(24);
      soundPlayer.reset();
      break;
    case 4:
      this.isPaused = false;
      this.mode = 0;
      this.dialogScreen.onSelect(0);
      this.dialogScreen.load(22);
      break;
    case 5:
      this.isPaused = false;
      this.mode = 0;
      this.dialogScreen.onSelect(0);
      this.dialogScreen.load(5);
      break;
    case 2:
      if (this.backCommand != null) {
        this.canvas.removeCommand(this.backCommand);
      }
      this.dialogScreen.onSelect(2);
    }

    this.nextAction = 0;
  }

  public final void paint(Graphics g, boolean fullRedraw)
  {
    if (this.ready) {
      this.ready = false;

      if (this.backgroundImage != null) {
        g.drawImage(this.backgroundImage, screenWidth >> 1, 0, 17);
      }

      // With no title image, a vertical gradient is drawn in 16.16 fixed point, with red rising to
      // about 255 and blue to about 64. For a height of 208, stepR is 80659 and row 104 gets red
      // 8388536>>16 = 127.
      if (this.titleImage == null) {
        // vertical gradient in 16.16 fixed point
        int stepR = 16711680 / screenHeight;
        int stepG = 0 / screenHeight;
        int stepB = 4194304 / screenHeight;

        int colorR = 0; int colorG = 0; int colorB = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < screenHeight; y++) {
          g.setColor(colorR >> 16, colorG >> 16, colorB >> 16);
          g.fillRect(0, y, screenWidth, 1);
          colorR += stepR; colorG += stepG; colorB += stepB;
        }
      } else {
        g.drawImage(this.titleImage, 0, 0, 20);
      }
    }

    int left = -1;
    int right = -1;
    int top = -1;
    int bottom = -1;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    // While loading, only the progress bar is drawn.
    if (this.state == -1) {
      drawProgressBar(g);
      return;
    }

    g.setClip(boardX, boardY, boardWidth, boardHeight);

    if (this.forceRedraw) {
      fullRedraw = true;
      this.forceRedraw = false;
    }

    g.setFont(menuFont);
    switch (this.state) {
    case 9:
    case 10:
    case 11:
      int panelLeft = Math.min(this.effects.savedPos[0][0], this.effects.panelPos[0][0]);
      int panelTop = Math.min(this.effects.savedPos[0][1], this.effects.panelPos[0][1]);
      int panelRight = Math.max(this.effects.savedPos[1][0], this.effects.panelPos[1][0]);
      int panelBottom = Math.max(this.effects.savedPos[1][1], this.effects.panelPos[1][1]);

      // The panel's sweep rectangle is clamped to the board's right and bottom edges and to zero,
      // so the partial repaint stays on the board.
      if ((left = Math.min(panelLeft, boardRight - 1)) < 0) left = 0;
      if ((right = Math.min(panelRight, boardRight - 1)) < 0) right = 0;
      if ((top = Math.min(panelTop, boardBottom - 1)) < 0) top = 0;
      if ((bottom = Math.min(panelBottom, boardBottom - 1)) < 0) bottom = 0;
    }

    g.setClip(0, 0, screenWidth, screenHeight);

    // Partial path: with no full redraw requested and no new score, only the area under the
    // sliding panel and the status-line texts are repainted.
    if ((!fullRedraw) && (!this.redrawAll) && (!this.controller.game.scoreReady))
    {
      switch (this.state) {
      case 9:
      case 10:
      case 11:
        if ((left != right) && (top != bottom)) if (left < 168)
          {
            g.drawImage(this.leftBorderImage, boardX, boardY, 20);
            g.drawImage(this.rightBorderImage, boardX + 168, boardY, 20);
            g.clipRect(boardX + left, boardY + top, right - left, bottom - top);
            // The repaint is clipped to the map width plus the 8-pixel left border and to row 207,
            // so drawRegion never reads past the map.
            int regionRight =
              (right >= this.board.mapWidth + 8 ? this.board.mapWidth + 8 - 1 : right);
            int regionBottom = (bottom >= 208 ? 207 : bottom);
            this.board.drawRegion(g, 8, 0, regionRight, regionBottom, 0, 176);
            g.setClip(clipX, clipY, clipW, clipH);
          }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777130);
        g.drawString(this.titleText, boardX + 40, boardY + 182, 17);
      }

      if (this.controller.game.scoreText != null)
      {
        // The score is drawn on both paths; clearing scoreReady lets the next frames take the
        // partial path again.
        this.controller.game.scoreReady = false;

        g.setColor(16777130);
        g.drawString(this.controller.game.scoreText, boardX + 88, boardY + 182, 17);
      }

      if (this.controller.game.bonusRound) {
        if (this.badgeImage != null) {
          g.drawImage(this.badgeImage, boardX + 113, boardY + 176, 20);
        }

        g.setColor(16776990);
        g.drawString(this.subtitleText, boardX + 127, boardY + 182, 17);
      }
    }
    else
    {
      this.redrawAll = false;

      // Full path: board strip, whole tile map, status texts, both borders and, in the bonus
      // round, the badge and level name.
      this.board.draw(g, boardX + 8, boardY, 160, 48);

      this.board.drawRegion(g, 8, 0, 168, 208, 0, 176);

      g.setClip(0, 0, screenWidth, screenHeight);

      g.setColor(16777130);
      g.drawString(this.titleText, boardX + 40, boardY + 182, 17);

      if (this.controller.game.scoreText != null)
      {
        this.controller.game.scoreReady = false;

        g.setColor(16777130);
        g.drawString(this.controller.game.scoreText, boardX + 88, boardY + 182, 17);
      }

      g.drawImage(this.leftBorderImage, boardX, boardY, 20);
      g.drawImage(this.rightBorderImage, boardX + 168, boardY, 20);

      if ((this.badgeImage != null) && (this.controller.game.bonusRound)) {
        g.drawImage(this.badgeImage, boardX + 113, boardY + 176, 20);
      }

      if ((this.subtitleText != null) && (this.controller.game.bonusRound)) {
        g.setColor(16776990);
        g.drawString(this.subtitleText, boardX + 127, boardY + 182, 17);
      }
    }

    // When hasAvailableMove(3, true) returns true, a 48-pixel-high strip of the map is redrawn 8
    // pixels higher.
    if (this.controller.game.hasAvailableMove(3, true)) {
      this.board.draw(g, boardX + 8, boardY + 48 - 8, 168, 48);
    }

    // Draw order sets the layering: cell backgrounds, then the controller's tiles and cursors,
    // then the panel, then the score overlay on top.
    drawBoardCells(g, fullRedraw);
    this.controller.paint(g, fullRedraw);
    switch (this.state) {
    case 9:
    case 10:
    case 11:
      this.effects.paintPanel(g, fullRedraw);
    }

    if (this.overlayMode == 1) {
      drawOverlay(g);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private final void drawProgressBar(Graphics g)
  {
    int flip = 0;
    g.setColor(2237220);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(12259072);
    g.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
    // Cell count is computed as ((barWidth-2)/3) * initStep / 100; for example 44 cells at step 50
    // gives 22. Each cell is two 3x3 squares in opposite colours, and the colours swap every cell,
    // giving a checker pattern.
    int filled = (this.barWidth - 2) / 3 * this.initStep / 100;
    for (int m = 0; m < filled; m++) {
      if (flip == 0) g.setColor(16777215); else
        g.setColor(0);
      g.fillRect(this.barX + 1 + m * 3, this.barY + 1, 3, 3);
      if (flip == 0) g.setColor(0); else
        g.setColor(16777215);
      g.fillRect(this.barX + 1 + m * 3, this.barY + 3 + 1, 3, 3);
      flip = (flip + 1) % 2;
    }
  }

  /**
   * Only cells that are dirty, or all cells on a full redraw, get their background repainted. On a
   * partial redraw, the matching tile is flagged dirty so controller.paint redraws it over the
   * fresh background.
   */
  private final void drawBoardCells(Graphics g, boolean full) {
    for (int row = 0; row < 8; row++)
      for (int col = 0; col < 10; col++)
        if ((full) || (this.controller.game.covers[col][row].dirty))
        {
          int x = columnX[col];
          int y = columnX[row];

          this.board.drawRegion(g, 8, 0, x + 16 + 8, y + 16 + 48, x, y + 48);

          this.controller.game.covers[col][row].dirty = false;
          if (!full) {
            this.controller.game.tiles[col][row].dirty = true;
          }
        } else {
          this.controller.game.tiles[col][row].dirty = false;
        }
  }

  public final void onKeyPressed(int keyCode, int gameAction)
  {
    // During the splash any key only skips the current phase.
    if (this.phase != -1) {
      this.skipRequested = true;
      return;
    }
    int key = mapKeyToAction(keyCode, gameAction);
    // Any key dismisses the score summary.
    if (this.overlayMode == 1) {
      setOverlay(0);
      this.forceRedraw = true;
      return;
    }
    // Key 14 comes from the primary soft command: when not paused it removes the soft commands and
    // queues the pause action, and when paused it puts them back.
    if (key == 14) {
      if (!this.isPaused) {
        this.canvas.removeCommand(this.primaryCommand);
        this.canvas.removeCommand(this.secondaryCommand);
        this.nextAction = 3;
        return;
      }
      this.canvas.addCommand(this.primaryCommand, null);
      this.canvas.addCommand(this.secondaryCommand, null);
      return;
    }
    switch (this.state) {
    case 1:
    case 2:
      if (this.controller != null) {
        int x1;
        int y1;
        int x2;
        int y2;
        // In state 1 both cursor ends are the single selected cell; in state 2 the second end is
        // the candidate swap partner.
        if (this.state == 1) {
          x1 = this.controller.cursorCells[0][0];
          y1 = this.controller.cursorCells[0][1];
          x2 = x1;
          y2 = y1;
        }
        else
        {
          x1 = this.controller.cursorCells[0][0];
          y1 = this.controller.cursorCells[0][1];
          x2 = this.controller.cursorCells[1][0];
          y2 = this.controller.cursorCells[1][1];
        }

        if (this.state == 1) {
          // cursor wraps around the 10x8 board
          switch (key) {
          case 1:
            if (x2 > 0) x2--; else
              x2 = 9;
            if (y2 > 0) y2--; else
              y2 = 7; break;
          case 2:
            if (y2 > 0) y2--; else
              y2 = 7; break;
          case 3:
            if (x2 < 9) x2++; else
              x2 = 0;
            if (y2 > 0) y2--; else
              y2 = 7; break;
          case 4:
            if (x2 > 0) x2--; else
              x2 = 9; break;
          case 6:
            if (x2 < 9) x2++; else
              x2 = 0; break;
          case 7:
            if (x2 > 0) x2--; else
              x2 = 9;
            if (y2 < 7) y2++; else
              y2 = 0; break;
          case 8:
            if (y2 < 7) y2++; else
              y2 = 0; break;
          case 9:
            if (x2 < 9) x2++; else
              x2 = 0;
            if (y2 < 7) y2++; else
              y2 = 0; break;
          default:
            break;
          }

          // Any key in state 1 turns off the controller's timer.
          this.controller.setTimerEnabled(false);
        }
        else if (this.state == 2) {
          // In state 2 only orthogonal moves are taken and there is no wrap-around. A move that
          // succeeds becomes key 12, so the swap is tried at once; a blocked move falls through to
          // a plain cursor update.
          switch (key) {
          case 2:
            if (y2 > 0) {
              y2--;
              this.controller.moveCursor(1, x2, y2);
              key = 12;
            }
            break;
          case 4:
            if (x2 > 0) {
              x2--;
              this.controller.moveCursor(1, x2, y2);
              key = 12;
            }
            break;
          case 6:
            if (x2 < 9) {
              x2++;
              this.controller.moveCursor(1, x2, y2);
              key = 12;
            }
            break;
          case 8:
            if (y2 < 7) {
              y2++;
              this.controller.moveCursor(1, x2, y2);
              key = 12;
            }
          }

        }

        switch (key) {
        case 0:
        case 10:
        case 11:
          break;
        case 5:
        case 12:
        case 13:
          // Only a non-blank tile can be picked; it starts pulsing and the state moves to 2.
          if (this.state == 1) {
            if (this.controller.game.tiles[x1][y1].tileType != TileAnimator.TYPE_BLANK) {
              this.state = 2;
              this.controller.setState(2);
              this.controller.game.tiles[x1][y1].startPulse();
              this.controller.game.uncoverNeighbors(x1, y1);
            }
          }
          else if (this.state == 2) {
            // Choosing the picked cell again cancels the pick. Diagonal partners, or two blank
            // cells, snap the second cursor back. Only a direct neighbour triggers a swap; for
            // example (3,4) with (3,5) swaps vertically, while (3,4) with (3,6) does nothing.
            if ((x1 == x2) && (y1 == y2)) {
              this.state = 1;
              this.controller.game.tiles[x1][y1].reset();
              this.controller.game.uncoverNeighbors(x1, y1);
              this.controller.setState(1);
            } else if ((x1 != x2) && (y1 != y2)) {
              this.controller.moveCursor(1, x1, y1);
            } else if ((this.controller.game.tiles[x1][y1].tileType == TileAnimator.TYPE_BLANK)
                && (this.controller.game.tiles[x2][y2].tileType == TileAnimator.TYPE_BLANK)) {
              this.controller.moveCursor(1, x1, y1);
            } else if (x1 == x2) {
              // swap with a vertical neighbour
              if ((y1 == y2 + 1) || (y1 == y2 - 1)) {
                this.controller.game.tiles[x1][y1].reset();
                this.controller.game.uncoverNeighbors(x1, y1);

                this.controller.game.tiles[x2][y2].reset();
                this.controller.game.uncoverNeighbors(x2, y2);
                this.controller.requestMove(x1, y1, x2, y2);

                this.state = 3;
                this.pendingSound = 39;
              }
            }
            else if ((x1 == x2 + 1) || (x1 == x2 - 1)) {
              // swap with a horizontal neighbour
              this.controller.game.tiles[x1][y1].reset();
              this.controller.game.uncoverNeighbors(x1, y1);

              this.controller.game.tiles[x2][y2].reset();
              this.controller.game.uncoverNeighbors(x2, y2);
              this.controller.requestMove(x1, y1, x2, y2);

              this.pendingSound = 39;
              this.state = 3;
            }
          }
          break;
        default:
          // Any other key, including -1 for an unmapped one, moves the active cursor to the new
          // position.
          if (this.state == 1) {
            this.controller.moveCursor(0, x2, y2);
          }
          else if (this.state == 2) {
            this.controller.moveCursor(1, x2, y2);
          }
        }

      }

      break;
    case 9:
    case 11:
      // While the panel slides, a key saves the panel layout and forces a redraw.
      this.effects.saveLayout();
      this.forceRedraw = true;
      break;
    case 10:
      // With the page shown, down, 5 and select close the panel once Dialogs.isConfirmed returns
      // true and otherwise scroll forward; up scrolls back.
      if ((key == 8) || (key == 5)) {
        if (Dialogs.isConfirmed()) {
          this.effects.retractPanel();
          this.state = 11;
          this.pendingAdvance = false;
        }
        else
        {
          Dialogs.scroll(1);
        }
      }
      else if (key == 2) {
        Dialogs.scroll(-1);
      }
      else if (key == 12) {
        if (Dialogs.isConfirmed()) {
          this.effects.retractPanel();
          this.state = 11;
          this.pendingAdvance = false;
        } else {
          Dialogs.scroll(1);
        }
      }

      this.forceRedraw = true;
      this.ready = true;
      break;
    }
  }

  public final void onCommand(Command c) {
    // Soft commands act as key presses: code 5000 maps to action 14 (pause) and KEY_NUM5 to 12
    // (select).
    if (c == this.primaryCommand)
      onKeyPressed(5000, 0);
    else if (c == this.secondaryCommand)
      onKeyPressed(Canvas.KEY_NUM5, 0);
  }

  public final int[][] getScoreTables() {
    return scoreTables;
  }

  public final String getText(int kind, int code, int value) {
    // The kind and code arguments are ignored; the value comes back in decimal.
    return new StringBuffer().append("").append(value).toString();
  }

  private int mapKeyToAction(int keyCode, int gameAction) {
    // Key codes map to phone-keypad directions: 2 up, 8 down, 4 left, 6 right, 1/3/7/9 diagonals
    // and 5 select (12). Synthetic codes 5000 and 5001 give 14 and 13. Other keys fall back to
    // game actions, and anything else gives -1.
    switch (keyCode) {
    case 1:
    case Canvas.KEY_NUM2:
      return 2;
    case 6:
    case Canvas.KEY_NUM8:
      return 8;
    case 5:
    case Canvas.KEY_NUM6:
      return 6;
    case 2:
    case Canvas.KEY_NUM4:
      return 4;
    case 8:
    case Canvas.KEY_NUM5:
      return 12;
    case Canvas.KEY_NUM0:
      return 0;
    case Canvas.KEY_POUND:
      return 11;
    case Canvas.KEY_STAR:
      return 10;
    case Canvas.KEY_NUM1:
      return 1;
    case Canvas.KEY_NUM3:
      return 3;
    case Canvas.KEY_NUM7:
      return 7;
    case Canvas.KEY_NUM9:
      return 9;
    case 5000:
      return 14;
    case 5001:
      return 13;
    }
    if (gameAction == Canvas.FIRE)
      return 12;
    if (gameAction == Canvas.UP)
      return 2;
    if (gameAction == Canvas.DOWN)
      return 8;
    if (gameAction == Canvas.RIGHT)
      return 6;
    if (gameAction == Canvas.LEFT) {
      return 4;
    }
    return -1;
  }

  protected final void tick(int delta, int now)
  {
    // backdropReady is set only after onMenuEnd has loaded backgroundImage.
    if (this.backgroundImage == null) return;
    SaveData.backdropReady = true;
  }

  protected final void paintBackdrop(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // Checks run in priority order: the one-shot black fill, then a red fill for pages 28, 29, 30
    // and 32, then black for active screen 2, then the normal backdrop.
    if (this.blankScreen) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.blankScreen = false;
      return;
    }
    int v;
    if (((v = SaveData.getCurrentPage()) == 28) || (v == 29) || (v == 30) || (v == 32))
    {
      g.setColor(16711680);
      g.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }

    if (SaveData.getActiveScreen() == 2) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }

    g.setClip(0, 0, screenWidth, screenHeight);

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (this.titleImage != null) {
      g.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, 3);
    }
    g.drawImage(this.backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
  }

  // Loads resources one step per call; initStep also drives the progress bar.
  private final void initByStep()
  {
    // Each call runs the step matching initStep, and values between the listed cases do nothing.
    // Step order is the dependency order: effects (20) before its font (30), controller (40)
    // before its game (50) and difficulty (60).
    switch (this.initStep) {
    case 0:
      this.titleText = TextResources.getString(92);
      this.primaryCommand = new Command(TextResources.getString(7), Command.BACK, 1);

      this.secondaryCommand = new Command(TextResources.getString(5), Command.OK, 1);

      TextResources.getString(42);

      this.canvas.removeCommand(this.primaryCommand);
      this.canvas.removeCommand(this.secondaryCommand);
      break;
    case 30:
      this.effects.font = smallFont;
      break;
    case 50:
      this.controller.game = new GameBoard();
      break;
    case 90:
      this.leftBorderImage = TextResources.getImage(-2147483639);
      this.rightBorderImage = TextResources.getImage(-2147483638);
      break;
    case 40:
      this.controller = new BoardController();
      break;
    case 70:
      this.tileImage = TextResources.getImage(-2147483636);
      this.board = new TileBoard(-2147483640, this.tileImage, 16, 16);
      break;
    case 60:
      switch (SaveData.getIntValue(11)) {
      case 1:
        this.controller.setDifficulty(1);
        break;
      case 2:
        this.controller.setDifficulty(2);
        break;
      default:
        this.controller.setDifficulty(0);
      }
      break;
    case 100:
      this.state = 0;
      this.canvas.addCommand(this.primaryCommand, null);
      this.canvas.addCommand(this.secondaryCommand, null);
      this.initialized = true;
      this.ready = true;
      break;
    case 20:
      this.effects = new EffectsPanel();
      break;
    case 80:
      this.menuItemCount = 1;
      break;
    }
    // The counter stops at 100 once loading completes, so the bar stays full.
    if (!this.initialized)
      this.initStep += 10;
  }

  protected final boolean placeTile(int x, int y)
  {
    Cell cell;
    // Only an untouched cover cell (step 0) is filled with tile 58+marker; it returns whether
    // anything was placed.
    if ((cell = this.controller.game.covers[x][y]).step == 0) {
      cell.reset(2);
      byte b = (byte)(58 + cell.marker);
      this.board.setTile(x, y + 3, b);
      return true;
    }
    return false;
  }

  protected final void startLevel(int difficulty)
  {
    boolean[] cornerFree = { true, true, true, true };

    this.pendingAdvance = false;
    this.mode = 1;
    this.soundPlayer.resume();
    this.redrawAll = true;
    this.board.load();
    this.controller.setDifficulty(difficulty);
    this.effects.selectItem(0, false, 0);
    this.controller.restart(this.needsInit);
    int i;
    int j;
    for (i = 0; i < 8; i++) {
      for (j = 0; j < 10; j++) {
        Cell tile;
        if ((tile = this.controller.game.covers[j][i]) != null)
          tile.marker = (byte)(this.board.tileAt(j, i + 3) - 26);
      }
    }
    // number of corners left without preset tiles
    switch (difficulty) { case 1:
      i = 2;
      this.subtitleText = TextResources.getString(74); break;
    case 2:
      i = 4;
      this.subtitleText = TextResources.getString(75); break;
    default:
      i = 0;
      this.subtitleText = TextResources.getString(73);
    }

    this.badgeImage = TextResources.getImage(-1);

    while (i > 0) {
      int corner;
      // The search starts at a random corner and probes forward to the next free one; for example
      // a random value of 6 starts at corner 2 and moves to 3 if 2 is taken.
      for (corner = Math.max(j = this.controller.game.random.nextInt(), -j) % 4; !cornerFree[corner]; corner = (corner + 1) % 4);
      cornerFree[corner] = false; i--;
    }

    // Corners 0 to 3 are the 2x2 blocks at top-left, bottom-left, top-right and bottom-right; each
    // corner still free gets its four cells preset.
    if (cornerFree[0]) {
      placeTile(0, 0);
      placeTile(1, 0);
      placeTile(0, 1);
      placeTile(1, 1);
    }
    if (cornerFree[1]) {
      placeTile(0, 7);
      placeTile(0, 6);
      placeTile(1, 6);
      placeTile(1, 7);
    }
    if (cornerFree[2]) {
      placeTile(9, 0);
      placeTile(8, 0);
      placeTile(8, 1);
      placeTile(9, 1);
    }
    if (cornerFree[3]) {
      placeTile(8, 6);
      placeTile(9, 6);
      placeTile(8, 7);
      placeTile(9, 7);
    }
    this.needsInit = false;
    this.bonusActive = false;
    this.controller.game.bonusRound = this.bonusActive;
    this.controller.game.comboCount = 0;
    this.controller.game.totalScore = 0;
    this.controller.game.scoreReady = true;
    this.controller.game.scoreText = String.valueOf(this.controller.game.totalScore);

    this.controller.game.gainedScore = 0;

    this.controller.game.penalty = 0;
    this.controller.game.swapCount = 0;
    this.canvas.addCommand(this.primaryCommand, null);
    this.canvas.addCommand(this.secondaryCommand, null);

    // Each level starts with the score and counters zeroed, 10000 on the controller's timer and
    // both cursors at cell (0,0).
    this.controller.timeLeft = 10000;
    this.controller.moveCursor(0, 0, 0);
    this.controller.moveCursor(1, 0, 0);
    // Only the first level after launch opens the intro panel (text 0) before play; later levels
    // go straight to picking a tile.
    if (!this.firstRun) {
      this.firstRun = true;
      this.effects.selectItem(0, false, 0);
      this.effects.loadText(0, 0);
      this.effects.showPage(0);
      this.returnState = 1;
      this.state = 9;
      this.effects.openPanel();
    }
    else {
      this.state = 1;
      this.controller.setState(1);
    }

    this.pendingSound = 43;
  }

  private final void setOverlay(int newState)
  {
    this.overlayMode = newState;
    // Mode 1 builds the five summary labels; any mode other than 0 or 1 is turned into 0.
    switch (this.overlayMode)
    {
    case 1:
      this.menuItems = new String[5];

      this.menuItems[0] = TextResources.getString(70);

      this.menuItems[1] = TextResources.getString(71);

      this.menuItems[2] = TextResources.getString(72);

      this.menuItems[3] = TextResources.getString(40);

      this.menuItems[4] = TextResources.getString(76);

      this.menuItemCount = 5;
      break;
    case 0:
      this.redrawAll = true;
      break;
    default:
      this.overlayMode = 0;
      this.redrawAll = true;
    }
  }

  private final void drawOverlay(Graphics g)
  {
    int[] values = new int[5];

    if (this.overlayMode == 1) {
      g.setFont(menuFont);
      int rowHeight = g.getFont().getHeight();
      int colX = screenWidth - 35;

      g.setColor(8949384);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(12259072);
      g.fillRect(0, 0, screenWidth, 32);
      g.setColor(0);
      g.drawRect(0, 0, screenWidth, screenHeight);

      if (this.menuItems != null) {
        g.setColor(16777215);

        int idx = 0;

        int startY = 45;
        // The five rows show comboCount, penalty, the rest of the total, a blank row and the
        // total. For example, total 500 with combo 300 and penalty 50 gives 150.
        values[idx++] = this.controller.game.comboCount;
        values[idx++] = this.controller.game.penalty;
        values[idx++] = (this.controller.game.totalScore - this.controller.game.comboCount - this.controller.game.penalty);

        values[idx++] = -1;
        values[idx++] = this.controller.game.totalScore;
        idx = 0;
        while (idx < 5)
        {
          // negative entries leave the row without a number
          if (values[idx] >= 0) {
            // Numbers are right-aligned 10 pixels from the edge (anchor 24); labels start at x=10
            // (anchor 20).
            g.drawString(String.valueOf(values[idx]), screenWidth - 10, startY, 24);
          }
          startY += rowHeight;

          idx++;
        }

        int startY2 = 45;

        for (idx = 0; idx < this.menuItemCount; idx++) {
          // Labels wider than screenWidth-35 are wrapped, and each wrapped line moves the
          // following labels down one row.
          if (g.getFont().stringWidth(this.menuItems[idx]) > colX)
          {
            String[] lines = Dialogs.wrapText(this.menuItems[idx], colX, g.getFont());

            for (int line = 0; line < lines.length; line++) {
              g.drawString(lines[line], 10, startY2, 20);
              startY2 += rowHeight;
            }
          } else {
            g.drawString(this.menuItems[idx], 10, startY2, 20);
            startY2 += rowHeight;
          }

        }

        // The dialog is drawn one row below the last label.
        Dialogs.drawDialog(g, screenWidth - 12 >> 1, startY2 + rowHeight, true);
      }
    }
  }
}
