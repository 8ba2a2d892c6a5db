/*
 * Drives one puzzle board through an integer state machine. update() first advances the tile
 * animations in game, then runs the step for the current state. Several states poll
 * game.hasAvailableMove each tick until it returns false; the others call board operations and
 * pick the next state. A player move runs through requestMove (state 3), the swap in state 6 and
 * the evaluation in state 5, then loops through states 4, 9, 10 and 11 until state 5 finds nothing
 * left and returns to 0. setState, moveCursor and paint handle the two-cell cursor, while restart
 * and setDifficulty configure a round.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardController
{

  public GameBoard            game;
  /**
   * Cursor sprite for the first selected cell. paint draws it only in states 1 and 2 while its
   * mode is nonzero, and setState(3) sets mode 0 to hide it.
   */
  private Spinner     cursor;
  /**
   * Cells touched by the last clear, 10 rows by 8 columns. For each row, update redraws from the
   * first marked column to the right edge.
   */
  private boolean[][]        marked;
  /**
   * Two cursor cells: [0] is the first selection and [1] its swap partner. moveCursor clamps
   * element 0 of each pair to 0..9, which is the first index into game.covers, and element 1 to
   * 0..7.
   */
  public int[][]             cursorCells;

  /**
   * Starts at 8. update has no step for 8, and moveCursor does nothing until the state becomes 0,
   * 1 or 2.
   */
  public int  state      = 8;
  public int  difficulty       = 0;
  /**
   * Milliseconds gathered in state 9 since the last clear wave; a wave runs once this reaches 125.
   */
  private int holdTimer;
  /**
   * Set by update to pick a message (30 to 38 here); this class never reads it.
   */
  public int  messageCode;
  /**
   * Countdown length in ms, chosen by restart from difficulty. A value of 0 makes state 1 skip the
   * countdown entirely.
   */
  public int  maxTime    = 5000;
  /**
   * Remaining countdown in state 1; the hint appears on the tick this reaches zero.
   */
  public int  timeLeft     = 10000;
  /**
   * How long the hint stays up after the countdown ends, before the countdown restarts.
   */
  public int  graceTime  = 2000;
  /**
   * When nonzero, restart sets the three kind flags and failedSwapTip to 2 instead of 0.
   */
  public int  tipsHidden     = 0;

  /**
   * The pair the player swapped, copied from cursorCells in state 6. A value of -1 tells state 5
   * it is running a follow-up pass rather than the pass right after a player swap.
   */
  private int selRow1;
  private int selCol1;
  private int selRow2;
  private int selCol2;

  /**
   * Flipped by each clear wave in state 9 so that message 30 is set on every other wave. State 5
   * sets it true, so the first wave sets the message.
   */
  private boolean alternate;

  public BoardController()
  {
    cursor = new Spinner();
    cursor.setMode( 0 );

    marked  = new boolean[10][8];
    cursorCells = new int[ 2 ][ 2 ];
    cursorCells[ 0 ][ 0 ] = 0;
    cursorCells[ 0 ][ 1 ] = 0;
    cursorCells[ 1 ][ 0 ] = 0;
    cursorCells[ 1 ][ 1 ] = 0;

    // state is still 8 here, so both calls skip their body and both cursor cells stay at (0, 0).
    moveCursor( 0 , cursorCells[ 0 ][ 0 ] , cursorCells[ 0 ][ 1 ] );
    moveCursor( 1 , cursorCells[ 1 ][ 0 ] , cursorCells[ 1 ][ 1 ] );

    state = 8;
  }

  /**
   * Paints the cursor first and the board after it; each is skipped when absent.
   */
  public final void paint( Graphics g , boolean fullRedraw )
  {
    if ( ( state == 1 || state == 2 )
        && cursor != null && cursor.mode != 0 )
    {
      cursor.paint( g , fullRedraw );
    }

    if ( game != null )
    {
      game.paintBoard( g , fullRedraw );
    }
  }

  /**
   * Advances tile animations on every tick, then runs one step for the current state; deltaMs is
   * the elapsed time in ms.
   */
  public final void update( int deltaMs , int total )
  {
    // Output buffer filled by findMatches; it is allocated fresh each tick and not read here.
    int[] matchInfo = new int[3];

    if ( game != null )
    {
      game.updateTiles( deltaMs , total );
    }

    switch ( state )
    {

      // 1: cursor input, countdown timer
      case 1:
        if ( cursor != null )
        {
          cursor.update( deltaMs , total );
          // Redraws the cell under the cursor so the cursor's new frame shows.
          game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
        }

        if ( maxTime > 0 )
        {
          // Example with maxTime 5000 and 40 ms ticks: on the tick where timeLeft is 40, graceTime
          // becomes 2040 and the hint appears. The same tick drops timeLeft to 0 and graceTime to
          // 2000, so the hint lasts 50 more ticks before the reset.
          if ( timeLeft > 0 && timeLeft <= deltaMs )
          {
            // Adding deltaMs cancels the graceTime subtraction made below on this same tick.
            graceTime = 2000 + deltaMs;
            setTimerEnabled( true );
          }

          timeLeft -= deltaMs;
          if ( timeLeft <= 0 )
          {
            graceTime -= deltaMs;
            if ( graceTime <= 0 )
            {
              // timeLeft is set to maxTime before the call, so the timeLeft == maxTime test in
              // setTimerEnabled passes and the hint tiles are reset.
              timeLeft = maxTime;
              setTimerEnabled( false );
              return;
            }
          }
        }
        break;

      // 2: show selected tile highlight
      case 2:
        game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
        return;

      // 3: go to state 6 once hasAvailableMove(2) fails
      case 3:
        // requestMove enters this state; the swap itself waits for this check to fail and then
        // runs in state 6.
        if ( !game.hasAvailableMove( 2 , false ) )
        {
          state = 6;
          return;
        }
        break;

      // 4: highlight marked columns, drop them, then go to state 5
      case 4:
        if ( !game.hasAvailableMove( 1 , false ) )
        {
          // The while loop pushes col to 8, which also ends the for loop. Only the first marked
          // cell of a row counts, and everything from it to the right edge is redrawn.
          for ( int row = 0; row < 10; ++row )
          {
            for ( int col = 0; col < 8; ++col )
            {
              if ( marked[ row ][ col ] )
              {
                while ( col < 8 )
                {
                  game.covers[ row ][ col ].dirty = true;
                  ++col;
                }
              }
            }
          }
          // After the drop, state 5 evaluates the new board.
          game.dropColumns();

          state = 5;

          return;
        }
        break;

      // 5: evaluate the board after a move
      case 5:
        // The same row redraw as in state 4, repeated every tick while state 5 waits.
        for ( int row = 0; row < 10; ++row )
        {
          for ( int col = 0; col < 8; ++col )
          {
            if ( marked[ row ][ col ] )
            {
              while ( col < 8 )
              {
                game.covers[ row ][ col ].dirty = true;
                ++col;
              }
            }
          }
        }

        if ( !game.hasAvailableMove( 2 , false ) )
        {
          boolean shifted = false;
          // In a bonus round, a successful shiftEmptyColumns leaves the state at 5, so the next
          // tick evaluates the shifted board.
          if ( game.bonusRound && game.shiftEmptyColumns() )
          {
            shifted = true;
          }

          if ( !shifted )
          {
            // Primes state 9 so its first wave sets message 30.
            alternate = true;

            // Cleared so that the next clear records only its own cells.
            int row = marked.length;
            while ( --row >= 0 )
            {
              for ( int col = marked[ row ].length; --col >= 0; )
              {
                marked[ row ][ col ] = false;
              }
            }

            // A kind flag of 0 triggers updateKindFlags here. A flag of 1 keeps the machine in
            // state 5 to retry on later ticks, and 2 (set by restart when tips are hidden) skips
            // both.
            if ( game.hasKindEight == 0 || game.hasKindNine == 0 || game.hasKindTen == 0 )
            {
              game.updateKindFlags();
            }

            // proceed only while none of the kind flags is 1
            if ( game.hasKindEight != 1 && game.hasKindNine != 1 && game.hasKindTen != 1 )
            {
              // On success the machine goes to state 10, which refills the board and returns here.
              if ( game.adjustSpecialKind() )
              {
                messageCode = 37;
                state = 10;
                game.cascadeMode = true;
              }
              else
              {
                // selRow1 >= 0 only on the first pass after a player swap. That pass records the
                // total as baseScore; later passes store the gain since then as bonusScore.
                if ( selRow1 >= 0 )
                {
                  game.baseScore = game.totalScore;
                  game.bonusScore = 0;
                  game.cascadeMode = true;
                }
                else
                {
                  game.bonusScore = game.totalScore - game.baseScore;
                  game.cascadeMode = false;
                }
                game.clearScoreTable();

                // Checks run in this order: a pending target kind, a pending bomb redraw, bomb
                // candies, special candies, then plain matches. The first that applies picks the
                // next state.
                if ( game.targetKind > 0 )
                {
                  if ( game.needsRedraw )
                  {
                    game.spreadBombs();
                    game.needsRedraw = false;
                  }

                  game.computeScore( false );
                  game.revealMatched( marked );
                  game.fillEmptyKinds();
                  state = 9;
                  holdTimer = 0;
                  messageCode = 38;
                }
                else if ( game.needsRedraw )
                {
                  // State 11 spreads the bombs and scores in one tick.
                  state = 11;
                }
                else
                {
                  game.resetAllCells();
                  game.targetKind = -1;

                  // A result of 3 clears through the timed waves of state 9, the same path as a
                  // target kind.
                  if ( game.activateBombCandyMain() == 3 )
                  {
                    game.revealMatched( marked );
                    if ( selRow1 >= 0 )
                    {
                      game.findMatches( selRow1 , selCol1 , selRow2 ,
                          selCol2 , matchInfo );
                    }

                    game.fillEmptyKinds();
                    state = 9;
                    holdTimer = 0;
                    messageCode = 38;
                  }
                  else
                  {
                    // A result of 2 scores, clears and sets message 36, then drops through state
                    // 4.
                    if ( game.markSpecialCandies() == 2 )
                    {
                      messageCode = 36;
                      game.computeScore( false );
                      game.revealMatched( marked );
                      if ( selRow1 >= 0 )
                      {
                        game.findMatches( selRow1 , selCol1 , selRow2 ,
                            selCol2 , matchInfo );
                      }
                      game.fillEmptyKinds();
                      state = 4;
                    }
                    else
                    {
                      // A result of 1 scores and clears the board. computeScore gets true only on
                      // the first pass after a player swap.
                      if ( game.scanMatches( selRow1 ,
                          selCol1 , selRow2 ,
                          selCol2 ) == 1 )
                      {
                        if ( selRow1 >= 0 )
                        {
                          game.computeScore( true );
                        }
                        else
                        {
                          game.computeScore( false );
                        }
                        game.revealMatched( marked );
                        if ( selRow1 >= 0 )
                        {
                          game.findMatches( selRow1 , selCol1 , selRow2 ,
                              selCol2 , matchInfo );
                        }

                        // message depends on the number of pending removals
                        switch ( game.pendingRemovals )
                        {
                          // Example: 3 pending removals gives message 33; 0 or anything above 4
                          // falls to 35.
                          case 1:
                            messageCode = 31;
                            break;
                          case 2:
                            messageCode = 32;
                            break;
                          case 3:
                            messageCode = 33;
                            break;
                          case 4:
                            messageCode = 34;
                            break;
                          default:
                            messageCode = 35;
                        }

                        game.fillEmptyKinds();
                        state = 4;
                      }
                      else if ( selRow1 < 0 )
                      {
                        // A follow-up pass that finds nothing ends the chain and returns to input
                        // state 0.
                        game.resetTileStates();
                        state = 0;
                      }
                      else
                      {
                        // Swaps the pair back and removes the swap from swapCount. State 7 then
                        // waits for hasAvailableMove(2, false) to fail. failedSwapTip moves from 0
                        // to 1 only on the first such failure.
                        game.swapTiles( selRow1 , selCol1 , selRow2 ,
                            selCol2 );
                        state = 7;
                        game.swapCount--;
                        if ( game.failedSwapTip == 0 )
                        {
                          game.failedSwapTip = 1;
                        }
                      }
                    }
                  }
                }
              }

              // Cleared on every path that reaches here, so the next state 5 pass after a drop
              // runs as a follow-up with selRow1 set to -1.
              selRow1 = -1;
              selCol1 = -1;
              selRow2 = -1;
              selCol2 = -1;
              return;
            }
          }
        }
        break;

      // 6: perform the swap and remember the selection
      case 6:
        // Swaps the current cursorCells pair, not the cells passed to requestMove.
        game.swapTilesCounted( cursorCells[ 0 ][ 0 ] , cursorCells[ 0 ][ 1 ] , cursorCells[ 1 ][ 0 ] , cursorCells[ 1 ][ 1 ] );
        selRow1 = cursorCells[ 0 ][ 0 ];
        selCol1 = cursorCells[ 0 ][ 1 ];
        selRow2 = cursorCells[ 1 ][ 0 ];
        selCol2 = cursorCells[ 1 ][ 1 ];
        state = 5;
        return;

      // 7: no match -> swapped back, return to state 0
      case 7:
        // Both cells are redrawn while the machine waits.
        game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
        game.covers[ cursorCells[ 1 ][ 0 ] ][ cursorCells[ 1 ][ 1 ] ].dirty = true;
        if ( !game.hasAvailableMove( 2 , false ) )
        {
          game.resetTileStates();
          state = 0;
          return;
        }
        break;

      // 9: timed clear animation ticks
      case 9:
        holdTimer += deltaMs;
        // Example with 40 ms ticks: a wave runs every fourth tick (at 160 ms). holdTimer restarts
        // at 0, so the extra 35 ms is dropped.
        if ( holdTimer >= 125 )
        {
          holdTimer = 0; // clear tile flags for next wave
          for ( int col = 0; col < 8; ++col )
          {
            for ( int row = 0; row < 10; ++row )
            {
              game.marks[ row ][ col ] = 0;
            }
          }

          // When matchTargetKind(1) returns 0 the waves end: the machine goes to state 11 if
          // needsRedraw is set, otherwise to state 4.
          if ( game.matchTargetKind( 1 ) == 0 )
          {
            game.targetKind = -1;
            if ( game.needsRedraw )
            {
              state = 11;
              return;
            }

            state = 4;
            return;
          }

          if ( alternate )
          {
            alternate = false;
            messageCode = 30;
          }
          else
          {
            alternate = true;
          }

          game.revealMatched( marked );
          game.fillEmptyKinds();
        }
        break;

      // 10: refill the board and mark the selected cells
      case 10:
        if ( !game.hasAvailableMove( 1 , false ) )
        {
          game.copyRemovableKinds();
          game.fillEmptyKinds();
          game.dropColumns();

          for ( int col = 0; col < 8; ++col )
          {
            for ( int row = 0; row < 10; ++row )
            {
              // Copies game.selected into marked so state 5 redraws those rows.
              marked[ row ][ col ] = game.selected[ row ][ col ];
            }
          }

          state = 5;
        }
        break;

      // 11: spread bombs and score
      case 11:
        // Runs in a single tick without polling and then goes to state 4 to drop.
        game.spreadBombs();
        game.needsRedraw = false;
        game.computeScore( false );
        game.revealMatched( marked );
        game.fillEmptyKinds();
        messageCode = 36;
        state = 4;
        return;

      default:
        break;
    }
  }

  /**
   * true shows a hint. It reuses the swap stored in game.swapPositions, or searches with
   * trySwapForMatch and then tryAutoSwap, and pulses both cells of the first swap found. false
   * resets those cells and refills the countdown.
   */
  public final void setTimerEnabled( boolean enabled )
  {
    if ( enabled )
    {
      // enable hint highlighting
      if ( game.swapPositions[ 0 ][ 0 ] < 0 )
      {
        game.trySwapForMatch();
      }
      if ( game.swapPositions[ 0 ][ 0 ] < 0 )
      {
        game.tryAutoSwap();
      }
      if ( game.swapPositions[ 0 ][ 0 ] >= 0 )
      {
        int row = game.swapPositions[ 0 ][ 0 ];
        int col = game.swapPositions[ 0 ][ 1 ];
        game.tiles[ row ][ col ].startPulse();
        game.uncoverNeighbors( row , col );
        row = game.swapPositions[ 1 ][ 0 ];
        col = game.swapPositions[ 1 ][ 1 ];
        game.tiles[ row ][ col ].startPulse();
        game.uncoverNeighbors( row , col );
      }
    }
    else
    {
      // disable hint highlighting — timer ran out or was reset
      if ( ( timeLeft <= 0 || timeLeft == maxTime ) && game.swapPositions[ 0 ][ 0 ] >= 0 )
      {
        int row = game.swapPositions[ 0 ][ 0 ];
        int col = game.swapPositions[ 0 ][ 1 ];
        game.tiles[ row ][ col ].reset();
        game.uncoverNeighbors( row , col );
        row = game.swapPositions[ 1 ][ 0 ];
        col = game.swapPositions[ 1 ][ 1 ];
        game.tiles[ row ][ col ].reset();
        game.uncoverNeighbors( row , col );
      }
      // This runs whether or not the tiles were reset, so the countdown restarts in both cases.
      timeLeft = maxTime;
    }
  }

  /**
   * Refills the board for a new round; fullReset first rebuilds the covers and tiles. timeLeft is
   * not touched here.
   */
  public final void restart( boolean fullReset )
  {
    game.targetKind = 0;
    if ( fullReset )
    {
      game.createCovers();
      game.createTiles();
    }

    game.fillRandom();
    game.resetCovers();

    // Flags of 0 let state 5 compute them through updateKindFlags; flags of 2 skip that.
    if ( tipsHidden == 0 )
    {
      game.hasKindEight = 0;
      game.hasKindNine = 0;
      game.hasKindTen = 0;
      game.failedSwapTip = 0;
    }
    else
    {
      game.hasKindEight = 2;
      game.hasKindNine = 2;
      game.hasKindTen = 2;
      game.failedSwapTip = 2;
    }

    selRow1 = -1;
    selCol1 = -1;
    selRow2 = -1;
    selCol2 = -1;
    // Clearing swapPositions makes the next hint search again.
    game.setSwapPositions( -1 , -1 , -1 , -1 );

    switch ( difficulty )
    {
      case 1:
        maxTime = 10000;
        break;
      case 2:
        maxTime = 0; // no timer
        break;
      default:
        maxTime = 5000;
        break;
    }
  }

  /**
   * The state is assigned before the switch so that moveCursor's state check passes in case 2.
   */
  public final void setState(int newState)
  {
    this.state = newState;
    switch ( this.state )
    {
      case 1:
        if ( cursor != null )
        {
          cursor.setMode( 1 );
        }
        game.covers[ cursorCells[ 1 ][ 0 ] ][ cursorCells[ 1 ][ 1 ] ].dirty = true;
        break;

      case 2:
        if ( cursor != null )
        {
          cursor.setMode( 2 );
        }
        game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
        // The partner cursor starts on the selected cell.
        moveCursor( 1 , cursorCells[ 0 ][ 0 ] , cursorCells[ 0 ][ 1 ] );
        break;

      case 3:
        // Mode 0 makes paint skip the cursor.
        if ( cursor != null )
        {
          cursor.setMode( 0 );
        }
        break;

      default:
        break;
    }
  }

  /**
   * Accepted only in states 0 and 2 and ignored elsewhere. Hands the pair to game.setSwapOffsets
   * and enters state 3.
   */
  public final void requestMove( int row1 , int col1 , int row2 , int col2 )
  {
    if ( state == 0 || state == 2 )
    {
      state = 3;
      game.setSwapOffsets(row1, col1, row2, col2);
    }
  }

  /**
   * Ignored outside states 0 to 2. Example: which 0, col 12, row -1 clamps to cell (9, 0).
   */
  public final void moveCursor( int which , int col , int row )
  {
    if ( state == 0 || state == 1 || state == 2 )
    {
      // clamp to grid bounds
      if ( col >= 10 ) { col = 9; }
      if ( col < 0 )            { col = 0; }
      if ( row >= 8 ) { row = 7; }
      if ( row < 0 )            { row = 0; }

      // pixel position of new cursor cell
      int px = Dblduk.columnX[ col ] + 8;
      // y reads the same columnX table as x, with 48 added instead of 8.
      int py = Dblduk.columnX[ row ] + 48;

      switch ( which )
      {
        case 0: // source (first selected) cell
          // The old cell is redrawn before the store and the new cell after it, so both repaint.
          game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
          cursorCells[ 0 ][ 0 ] = col;
          cursorCells[ 0 ][ 1 ] = row;
          cursor.setPosition( px , py );
          game.covers[ cursorCells[ 0 ][ 0 ] ][ cursorCells[ 0 ][ 1 ] ].dirty = true;
          break;

        // Only case 0 moves the cursor sprite; the partner cell is just stored and redrawn.
        case 1: // destination (swap partner) cell
          game.covers[ cursorCells[ 1 ][ 0 ] ][ cursorCells[ 1 ][ 1 ] ].dirty = true;
          cursorCells[ 1 ][ 0 ] = col;
          cursorCells[ 1 ][ 1 ] = row;
          game.covers[ cursorCells[ 1 ][ 0 ] ][ cursorCells[ 1 ][ 1 ] ].dirty = true;
          break;

        default:
          break;
      }
    }
  }

  /**
   * Returns true when there is no board. In a normal round the board is complete when every cover
   * has a nonzero step; in a bonus round, when every tile is TYPE_BLANK. The first failing cell
   * returns false.
   */
  public final boolean isComplete()
  {
    if ( game != null )
    {
      if ( !game.bonusRound )
      {
        for ( int col = 0; col < 8; ++col )
        {
          for ( int row = 0; row < 10; ++row )
          {
            if ( game.covers[ row ][ col ].step == 0 )
            {
              return false;
            }
          }
        }

        return true;
      }

      for ( int col = 0; col < 8; ++col )
      {
        for ( int row = 0; row < 10; ++row )
        {
          if ( game.tiles[ row ][ col ].tileType != TileAnimator.TYPE_BLANK )
          {
            return false;
          }
        }
      }

      return true;
    }
    else
    {
      return true;
    }
  }

  /**
   * Sets the kind count and two multipliers: 1 gives 6, 15, 20; 2 gives 7, 20, 30; any other value
   * gives 5, 10, 15. maxTime changes only at the next restart.
   */
  public final void setDifficulty( int d )
  {
    this.difficulty = d;
    switch ( difficulty )
    {
      case 1:
        game.kindCount     = 6;
        game.multiplier    = 15;
        game.hardMultiplier = 20;
        break;
      case 2:
        game.kindCount     = 7;
        game.multiplier    = 20;
        game.hardMultiplier = 30;
        break;
      default:
        game.kindCount     = 5;
        game.multiplier    = 10;
        game.hardMultiplier = 15;
        break;
    }
  }
}
