/*
 * Holds and runs a 10 by 8 tile-matching board: parallel per-cell grids for tile animators,
 * covers, match marks, replacement kinds and selection flags, plus a table of score entries.
 * scanMatches writes marks and group ids into each tile's bonus and flash fields; findMatches,
 * markSpecialCandies, spreadBombs, markLine and activateBombCandyMain read and extend them;
 * computeScore and the other scorers fold them into scoreTable through addScoreEntry, and
 * recalculateScore totals it. Refilling needs fillEmptyKinds to give every marked cell a kind
 * before dropColumns compacts columns toward y = 0, and shiftEmptyColumns moves empty columns to x
 * = 0. updateTiles advances animations and sweepers, and paintBoard draws. createTiles and
 * createCovers must run first, because most methods read grid cells without null checks.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    /**
     * Every grid here is indexed [x][y], x from 0 to 9 and y from 0 to 7; drawing places the first
     * index horizontally and the second vertically. Many loops call the x index row and the y
     * index col, so read an index by which array dimension it walks, not by its variable name.
     */
    public TileAnimator[][]   tiles      = new TileAnimator[10][8];
    /**
     * A cover whose step is 0 is what revealCell, computeScore, matchTargetKind and markLine count
     * as a hit outside the bonus round, and revealing a cell calls reset(1) on its cover only
     * while the step is 0.
     */
    public Cell[][]    covers    = new Cell[10][8];
    /**
     * Match marks: 0 means the cell is not being removed, a positive value is the kind recorded
     * for it, and findMatches negates the marks of cells it has already used for a five, cross or
     * four so its later passes, which all need a positive mark, skip them. fillEmptyKinds and
     * revealMatched treat any nonzero mark, negative included, as a removed cell.
     */
    public int[][]    marks     = new int[10][8];
    /**
     * Kind each cell takes when dropColumns rebuilds its column; 0 keeps the current tile.
     * findMatches writes 8, 9, 10 or 11 where a special tile is born, and fillEmptyKinds fills
     * every other marked cell.
     */
    public byte[][]   newKinds  = new byte[10][8];
    /**
     * Set by revealCell for a tile a sweeper starts bouncing, and by adjustSpecialKind for the
     * live sweeper it turns.
     */
    public boolean[][] selected  = new boolean[10][8];


    /**
     * Seeded from the clock, so fills, refills and the random cell picked for a cross pattern
     * differ between runs.
     */
    public Random     random    = new Random(java.lang.System.currentTimeMillis());
    /**
     * Both images are static but assigned in the constructor, so constructing another board
     * reloads them for every instance; paintBoard skips a draw while the image it needs is null.
     */
    static Image candyImage;
    static Image specialImage;
    /**
     * Ordinary kind taken by activateBombCandyMain from the tile beside a triggered type-9 tile;
     * matchTargetKind collects tiles of this kind and does nothing while it is 0 or less.
     */
    public int       targetKind;
    /**
     * The two swapped cells findMatches tests for a cross pattern, each as {x, y}.
     */
    public int[][]   tempCoords;
    /**
     * Six {x, y} cells of a cross pattern: 0 to 2 are the first swapped cell and its two line
     * partners, 3 to 5 the second cell and its partners; entries 2 and 5 hold -1 in x until a
     * partner pair is found.
     */
    public int[][]   matchCoords;

    /**
     * Ordinary kinds are numbered 1 to kindCount. The random fills draw from that range, and the
     * pattern detectors treat any type not above kindCount as ordinary.
     */
    public int       kindCount     = 5;
    /**
     * Scale factors in recalculateScore; hardMultiplier is applied only in the bonus round, where
     * the divisor is 1000 instead of 100.
     */
    public int       multiplier;
    public int       hardMultiplier;
    /**
     * Number of slots in scoreTable and scoreRows; when one pass produces more distinct group ids
     * than this, the extra ones are not recorded.
     */
    private int      historyLength;
    /**
     * Horizontal offset of each kind's strip in its sprite image; paintBoard adds
     * Dblduk.rowY[stage] to it to pick the frame.
     */
    private int[]    kindOffsets;
    /**
     * Scratch buffer of one column's tile references, shared by dropColumns and shiftEmptyColumns;
     * each fills the entries it reads before using them.
     */
    TileAnimator[] column;
    /**
     * Changes several rules: cover state stops mattering when counting hits, refilled cells get
     * TYPE_BLANK instead of a random kind, scoring also multiplies by hardMultiplier, and
     * recalculateScore adds a penalty when fewer than 20 non-blank tiles remain.
     */
    public boolean     bonusRound;
    public int comboCount;
    /**
     * Set to 1 by updateKindFlags once a type-8, type-9 or sweeper tile is seen; nothing here sets
     * them back to 0.
     */
    public int hasKindEight;
    public int hasKindNine;
    public int hasKindTen;
    /**
     * Both are added into totalScore by recalculateScore; gainedScore leaves baseScore out.
     */
    public int baseScore;
    public int bonusScore;
    public int failedSwapTip;

    /**
     * Allocates the small work arrays and score tables and loads the sprite images; the tile and
     * cover grids stay empty until createTiles and createCovers run.
     */
    public GameBoard() {
        this.swapPositions = new int[2][2];
        this.tempCoords    = new int[2][2];
        this.matchCoords   = new int[6][2];
        this.column       = new TileAnimator[8];
        this.kindOffsets  = new int[13];

        // Kinds 1 to 7 and 12 are strips in candyImage and kinds 8 to 11 restart from 0 in
        // specialImage, each 108 pixels from the previous one; entry 0 stays 0 and paintBoard
        // never draws a type that uses it.
        this.kindOffsets[1]  = 324;
        this.kindOffsets[2]  = 0;
        this.kindOffsets[3]  = 432;
        this.kindOffsets[4]  = 108;
        this.kindOffsets[5]  = 216;
        this.kindOffsets[6]  = 540;
        this.kindOffsets[7]  = 648;
        this.kindOffsets[12] = 756;
        this.kindOffsets[8]  = 0;
        this.kindOffsets[9]  = 108;
        this.kindOffsets[10] = 216;
        this.kindOffsets[11] = 324;

        specialImage = TextResources.getImage(-2147483626);
        candyImage  = TextResources.getImage(-2147483627);

        // Set before the two tables below are sized, because both use it as their row count.
        this.historyLength = 26;
        this.scoreTable    = new int[this.historyLength][5];
        this.scoreRows     = new int[this.historyLength][3];
    }

    /**
     * Fills all 80 grid slots with new animators. dropColumns and shiftEmptyColumns later move and
     * reuse these same objects rather than creating new ones.
     */
    public final void createTiles() {
        int col = 8;
        while (--col >= 0) {
            int row = 10;
            while (--row >= 0) {
                tiles[row][col] = new TileAnimator();
            }
        }
    }

    /**
     * Fills all 80 cover slots. dropColumns and shiftEmptyColumns move only tiles, so a cover
     * stays at its grid position while tiles pass over it.
     */
    public final void createCovers() {
        int col = 8;
        while (--col >= 0) {
            int row = 10;
            while (--row >= 0) {
                covers[row][col] = new Cell();
            }
        }
    }

    /**
     * Applies a sweeper's pass to cell (col, row), where col is the x index. A tile in MOVED, IDLE
     * or PULSE mode may score, then starts bouncing and is flagged in selected; the tile and its
     * cover are flagged dirty in every case. The cover test runs before reset(1), so it sees the
     * step the cover had when the sweeper reached it.
     */
    private void revealCell(int col, int row) {
        TileAnimator tile;
        if ((tile = this.tiles[col][row]).mode == TileAnimator.MODE_MOVED
                || tile.mode == TileAnimator.MODE_IDLE || tile.mode == TileAnimator.MODE_PULSE) {
            Cell cover = this.covers[col][row];
            // Reads as (bonusRound and non-blank) or step 0. The entry goes to the tier held in
            // lastMatchKind and adds 1 only to its column 4, so three cells swept this way add 3
            // there before recalculateScore reprices the whole table.
            if (this.bonusRound && tile.tileType != TileAnimator.TYPE_BLANK || cover.step == 0) {
                this.addScoreEntry(this.lastMatchKind, 0, 0, 1);
                this.recalculateScore();
            }
            // Tiles in any other mode, such as one already bouncing, skip this block and only get
            // the dirty flag below.
            tile.startBounce();
            this.selected[col][row] = true;
        }
        tile.dirty = true;

        Cell cover2;
        // reset(1) runs only on a cover still at step 0; a cover already in progress keeps its
        // step.
        if ((cover2 = this.covers[col][row]).step == 0) {
            cover2.reset(1);
        }
        cover2.dirty = true;
    }

    /**
     * Advances every tile by (dt, delta), lets each live sweeper reveal the cells in its line that
     * its pixel position has passed, retires a sweeper once it leaves the board, and advances each
     * cover whose step is nonzero. The outer loop walks y and the inner loop x.
     */
    public final void updateTiles(int dt, int delta) {
        // Holds the dirty flag of the last non-null tile updated; it is copied onto the cover at
        // the same position.
        boolean dirty = false;
        int col = 0;
        int        row;
        TileAnimator tile;
        while (col < 8) {
            row = 0;
            while (row < 10) {
                if ((tile = this.tiles[row][col]) != null) {
                    tile.update(dt, delta);
                    dirty = tile.dirty;
                    if (tile.tileType == TileAnimator.TYPE_SWEEPER_LEFT) {
                        if (tile.mode == TileAnimator.MODE_SWEEP) {
                            // Pixel x of the sweeper: its cell's Dblduk.columnX entry plus its
                            // animated offset; row is the x index here.
                            int tileX = Dblduk.columnX[row] + tile.posX;
                            if (row > 0) {
                                int left      = row - 1;
                                // The threshold starts at columnX of the cell to the left plus 8
                                // and drops by 16 for each further cell, so a cell is revealed
                                // once the sweeper's x has moved below its mark. Cells already
                                // passed are visited again on later frames; revealCell's mode and
                                // step tests decide whether a repeat visit does more than set
                                // dirty flags.
                                int leftEdge  = Dblduk.columnX[left] + 8;
                                while (left >= 0 && leftEdge > tileX) {
                                    this.revealCell(left, col);
                                    --left;
                                    leftEdge -= 16;
                                }
                                // Retired once its x is more than 16 pixels below the board
                                // origin; MODE_GONE drops it from hasAvailableMove,
                                // adjustSpecialKind and paintBoard.
                                if (tileX + 8 + 8 < 0) {
                                    tile.mode = TileAnimator.MODE_GONE;
                                }
                            } else {
                                // A sweeper at x = 0 has no cells to its left and is retired at
                                // once.
                                tile.mode = TileAnimator.MODE_GONE;
                            }
                        }
                    } else if (tile.tileType == TileAnimator.TYPE_SWEEPER_RIGHT
                            && tile.mode == TileAnimator.MODE_SWEEP) {
                        int tileX = Dblduk.columnX[row] + tile.posX;
                        if (row < 9) {
                            int right      = row + 1;
                            // Mirror of the left sweep: the threshold starts at columnX of the
                            // cell to the right plus 8 and rises by 16 per cell.
                            int rightEdge  = Dblduk.columnX[right] + 8;
                            while (right < 10 && rightEdge < tileX) {
                                this.revealCell(right, col);
                                ++right;
                                rightEdge += 16;
                            }
                            Cell cover;
                            // After the loop, right is the first cell the sweeper has not yet
                            // passed; its cover is flagged dirty without being revealed.
                            if (right < 10 && (cover = this.covers[right][col]) != null) {
                                cover.dirty = true;
                            }
                            // The two 8s cancel, so this retires the sweeper once tileX is past
                            // Dblduk.boardWidth.
                            if (tileX - 8 + 8 > Dblduk.boardWidth) {
                                tile.mode = TileAnimator.MODE_GONE;
                            }
                        } else {
                            // A sweeper at x = 9 has nothing to its right and is retired at once.
                            tile.mode = TileAnimator.MODE_GONE;
                        }
                    }
                }
                Cell cover;
                if ((cover = this.covers[row][col]) != null) {
                    // Covers at step 0 are not advanced.
                    if (cover.step != 0) {
                        cover.advance(dt, delta);
                    }
                    if (dirty) {
                        cover.dirty = dirty;
                    }
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Reports whether something is still in motion. Type 1 is true if any tile is bouncing or any
     * sweeper is not yet gone; type 2 is true if any tile is in a swap, return or fall-in move;
     * any other type scans and returns false. The scan stops at the first hit.
     */
    public final boolean hasAvailableMove(int moveType, boolean scanFullRow) {
        int lastRow;
        int row;
        // When true only y = 0 is scanned, because the countdown starts at 1; otherwise all eight
        // lines are scanned from y = 7 down.
        if (scanFullRow) {
            lastRow = 1;
        } else {
            lastRow = 8;
        }
        row = lastRow;
        while (--row >= 0) {
            int col = 10;
            while (--col >= 0) {
                TileAnimator tile = this.tiles[col][row];
                switch (moveType) {
                    case 1:
                        if (tile.mode == TileAnimator.MODE_BOUNCE) {
                            return true;
                        }
                        if (tile.tileType != TileAnimator.TYPE_SWEEPER_LEFT
                                && tile.tileType != TileAnimator.TYPE_SWEEPER_RIGHT
                                || tile.mode == TileAnimator.MODE_GONE) {
                            break;
                        }
                        return true;
                    case 2:
                        if (tile.mode != TileAnimator.MODE_SWAP_FORWARD && tile.mode != TileAnimator.MODE_RETURN
                                && tile.mode != TileAnimator.MODE_FALL_IN) {
                            break;
                        }
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Counts, in line y, the cells on one side of x whose cover step is 0: x - 1 down to 0 when
     * scanLeft, else x + 1 up to 9. Covered cells do not stop the count, so it totals the whole
     * side rather than a contiguous run. At x = 0 scanning left it returns 0.
     */
    public final int countCoveredRun(int col, int row, boolean scanLeft) {
        int uncoveredCount = 0;
        int delta;
        if (scanLeft) {
            delta = col - 1;
        } else {
            delta = col + 1;
        }
        int scanCol = delta;
        while (scanCol >= 0 && scanCol < 10) {
            Cell cover;
            if ((cover = this.covers[scanCol][row]).step == 0) {
                uncoveredCount++;
            }
            if (scanLeft) {
                scanCol--;
            } else {
                scanCol++;
            }
        }
        return uncoveredCount;
    }

    /**
     * Handles the first live sweeper in scan order (y, then x): flags it in selected, turns it by
     * comparing the step-0 covers on each side, calls prepareSpecial and returns true; returns
     * false when there is none. On a tie it keeps its direction. Example: a left sweeper with 1
     * such cell on its left and 4 on its right becomes a right sweeper.
     */
    public final boolean adjustSpecialKind() {
        boolean changed = false;
        int     row     = 0;
        TileAnimator tile;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                // selected is cleared only for cells visited before the first live sweeper; the
                // early return leaves later cells as they were.
                this.selected[col][row] = false;
                if ((tile = this.tiles[col][row]).tileType != TileAnimator.TYPE_SWEEPER_LEFT
                        && tile.tileType != TileAnimator.TYPE_SWEEPER_RIGHT || tile.mode == TileAnimator.MODE_GONE) {
                    col++;
                    continue;
                }
                this.selected[col][row] = true;
                int leftRun  = this.countCoveredRun(col, row, true);
                int rightRun = this.countCoveredRun(col, row, false);
                // point the sweeper toward the side with more uncovered cells
                if (tile.tileType == TileAnimator.TYPE_SWEEPER_LEFT && leftRun < rightRun) {
                    tile.tileType = TileAnimator.TYPE_SWEEPER_RIGHT;
                }
                if (tile.tileType == TileAnimator.TYPE_SWEEPER_RIGHT && leftRun > rightRun) {
                    tile.tileType = TileAnimator.TYPE_SWEEPER_LEFT;
                }
                tile.prepareSpecial();
                changed = true;
                return changed;
            }
            row++;
        }
        return changed;
    }

    /**
     * Draws the part of img that falls inside a window of board-relative x from 8 to 168 and y
     * from 48 to 176, then restores the caller's clip; nothing is drawn when g or img is null. w
     * by h is the sprite's size and (srcX, srcY) its position inside img. Example: x = 160 with w
     * = 18 trims w to 8; x = 2 clips from 8 with width 12.
     */
    public final void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        boolean visible = true;
        if (g != null && img != null) {
            int clipX      = g.getClipX();
            int clipY      = g.getClipY();
            int clipWidth  = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Past the right limit the sprite is either hidden, when x is beyond 168, or trimmed
            // to the part before 168; w reaches 0 only when x is exactly 168.
            if (x + w > 168) {
                if (x > 168) {
                    visible = false;
                } else {
                    w = 168 - x;
                    if (w <= 0) {
                        visible = false;
                    }
                }
            }
            // Same rule for the limit of 176 on y.
            if (y + h > 176) {
                if (y > 176) {
                    visible = false;
                } else {
                    h = 176 - y;
                    if (h <= 0) {
                        visible = false;
                    }
                }
            }
            if (visible == true) {
                int drawX = x;
                int drawY = y;
                int drawW = w;
                int drawH = h;
                // The limits at 8 and 48 move the clip start and shrink the clip size by the
                // overhang; the image itself is still placed at the unclipped x and y.
                if (x < 8) {
                    drawX = 8;
                    drawW -= 8 - x;
                }
                if (y < 48) {
                    drawY = 48;
                    drawH -= 48 - y;
                }
                // clipRect intersects with the current clip, so the sprite is limited both to this
                // window and to whatever clip the caller set.
                g.clipRect(Dblduk.boardX + drawX, Dblduk.boardY + drawY, drawW, drawH);
                // Offsetting by -srcX and -srcY puts the sprite's frame at (x, y) in board space;
                // anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(img, Dblduk.boardX + x - srcX, Dblduk.boardY + y - srcY, 20);
                // Restores the clip saved on entry so later draws are not confined to this
                // sprite's rectangle.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws each tile that is dirty, or every tile when forceAll, skipping gone ones. Kinds 1 to 7
     * and 12 come from candyImage, 8 and 9 from specialImage, and 10 and 11 are held back and
     * drawn after the loop from specialImage one pixel further along y; other types draw nothing.
     * Only the last 10 or 11 tile accepted in scan order is kept, so with several, only the one
     * with the highest y, then x, is drawn in that call.
     */
    public final void paintBoard(Graphics g, boolean forceAll) {
        int tileType;
        int pendingCol  = -1;
        int pendingRow  = -1;
        int row        = 0;
        TileAnimator tile;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                if ((tile = this.tiles[col][row]) != null
                        && (forceAll || tile.dirty) && tile.mode != TileAnimator.MODE_GONE) {
                    switch (tileType = tile.tileType) {
                        default:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 12:
                            int stage = tile.stage;
                            // Dblduk.rowY[stage] picks the animation frame inside the kind's
                            // strip.
                            int srcX  = this.kindOffsets[tileType] + Dblduk.rowY[stage];
                            if (candyImage != null) {
                                // The 18-pixel sprite is placed 1 pixel before the cell origin on
                                // both axes, plus the tile's animated offset; columnX is used for
                                // both axes.
                                int x = Dblduk.columnX[col] + 8 + tile.posX - 1;
                                int y = Dblduk.columnX[row] + 48 + tile.posY - 1;
                                this.drawClipped(g, candyImage, x, y, 18, 18, srcX, 0);
                                // dirty is cleared only once the tile is in IDLE or PULSE mode, so
                                // moving or bouncing tiles are drawn again every call.
                                if (tile.mode == TileAnimator.MODE_IDLE || tile.mode == TileAnimator.MODE_GONE
                                        || tile.mode == TileAnimator.MODE_PULSE) {
                                    tile.dirty = false;
                                }
                            }
                            break;
                        case 8:
                        case 9:
                            stage = tile.stage;
                            srcX  = this.kindOffsets[tileType] + Dblduk.rowY[stage];
                            if (specialImage != null) {
                                int x = Dblduk.columnX[col] + 8 + tile.posX - 1;
                                int y = Dblduk.columnX[row] + 48 + tile.posY - 1;
                                this.drawClipped(g, specialImage, x, y, 18, 18, srcX, 0);
                                if (tile.mode == TileAnimator.MODE_IDLE || tile.mode == TileAnimator.MODE_GONE
                                        || tile.mode == TileAnimator.MODE_PULSE) {
                                    tile.dirty = false;
                                }
                            }
                            break;
                        case 10:
                        case 11:
                            // line tiles are drawn last, on top of the rest
                            pendingCol = col;
                            pendingRow = row;
                            break;
                    }
                }
                col++;
            }
            row++;
        }
        // pendingCol and pendingRow stay -1 unless a 10 or 11 tile passed the dirty test in the
        // loop.
        if (pendingCol >= 0 && pendingRow >= 0) {
            tile = this.tiles[pendingCol][pendingRow];
            if ((forceAll || tile.dirty) && tile.mode != TileAnimator.MODE_GONE) {
                int srcX;
                srcX = this.kindOffsets[tile.tileType] + Dblduk.rowY[tile.stage];
                if (specialImage != null) {
                    int x = Dblduk.columnX[pendingCol] + 8 + tile.posX - 1;
                    int y = Dblduk.columnX[pendingRow] + 48 + tile.posY - 1;
                    this.drawClipped(g, specialImage, x, y + 1, 18, 18, srcX, 0);
                    if (tile.mode == TileAnimator.MODE_IDLE || tile.mode == TileAnimator.MODE_GONE
                            || tile.mode == TileAnimator.MODE_PULSE) {
                        tile.dirty = false;
                    }
                }
            }
        }
    }

    /**
     * Gives every tile a random ordinary kind in scan order (y, then x) and resets it. Each pick
     * is compared only with cells already filled, the two at lower x and the two at lower y, and
     * is bumped to the next kind, wrapping past kindCount to 1, when they both equal it.
     */
    public final void fillRandom() {
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                TileAnimator tile = this.tiles[col][row];
                // Absolute value of the draw modulo kindCount, plus 1, gives a kind from 1 to
                // kindCount.
                int raw = this.random.nextInt();
                if (raw < 0) {
                    raw = -raw;
                }
                byte kind = (byte)(raw % this.kindCount + 1);
                // avoid starting with three in a row horizontally
                if (col > 1 && this.tiles[col - 1][row].tileType == kind
                        && this.tiles[col - 2][row].tileType == kind) {
                    // Example with kindCount 5: two 5s at lower x turn a drawn 5 into 1; if the
                    // tile at y - 1 is then 1 as well, it becomes 2. The y check below follows the
                    // same steps.
                    if (++kind > this.kindCount) {
                        kind = 1;
                    }
                    if (row > 1 && this.tiles[col][row - 1].tileType == kind && ++kind > this.kindCount) {
                        kind = 1;
                    }
                }
                // and vertically
                if (row > 1 && this.tiles[col][row - 1].tileType == kind
                        && this.tiles[col][row - 2].tileType == kind) {
                    if (++kind > this.kindCount) {
                        kind = 1;
                    }
                    if (col > 1 && this.tiles[col - 1][row].tileType == kind && ++kind > this.kindCount) {
                        kind = 1;
                    }
                }
                // setTileType then reset on the existing animator; no tiles are created here.
                tile.setTileType(kind);
                tile.reset();
                col++;
            }
            row++;
        }
    }

    /**
     * Turns current group ids into score entries. Each non-blank tile with a positive bonus is
     * tallied in scoreRows by its id: column 1 counts tiles with ids under 1000, column 2 counts
     * hits. Ids under 1000 become entries with that count and hits; ids of 1000 or more are blast
     * tiles, whose hits go to column 4 of the entry for id minus 1000. Example: group 3 with four
     * tiles, two uncovered, plus five tiles at 1003 with three uncovered gives tier 3 count 4,
     * column 2 +2, column 4 +3.
     */
    public final void computeScore(boolean comboChain) {
        int index;
        // scoreRows is scratch for this call only and is cleared first.
        for (index = 0; index < this.historyLength; index++) {
            this.scoreRows[index][0] = 0;
            this.scoreRows[index][1] = 0;
            this.scoreRows[index][2] = 0;
        }
        int col = 0;
        TileAnimator tile;
        Cell cover;
        while (col < 8) {
            int row = 0;
            while (row < 10) {
                if ((tile = this.tiles[row][col]).bonus > 0
                        && tile.tileType != TileAnimator.TYPE_BLANK) {
                    index = 0;
                    while (index < this.historyLength) {
                        // Slots fill in order, so the first empty slot is reached only after every
                        // used slot has been compared; a new id takes it, and with all slots used
                        // by other ids the tile is not tallied.
                        if (this.scoreRows[index][0] == 0) {
                            this.scoreRows[index][0] = tile.bonus;
                            if (tile.bonus < 1000) {
                                this.scoreRows[index][1] = 1;
                            }
                            if (this.bonusRound) {
                                this.scoreRows[index][2] = 1;
                            } else {
                                cover = this.covers[row][col];
                                if (cover.step == 0) {
                                    this.scoreRows[index][2] = 1;
                                }
                            }
                            break;
                        }
                        if (this.scoreRows[index][0] == tile.bonus) {
                            if (tile.bonus < 1000) {
                                int[] array = this.scoreRows[index];
                                array[1]++;
                            }
                            if (this.bonusRound) {
                                int[] array = this.scoreRows[index];
                                array[2]++;
                            } else {
                                cover = this.covers[row][col];
                                if (cover.step == 0) {
                                    int[] array = this.scoreRows[index];
                                    array[2]++;
                                }
                            }
                            break;
                        }
                        index++;
                    }
                }
                row++;
            }
            col++;
        }
        for (index = 0; index < this.historyLength; index++) {
            if (this.scoreRows[index][0] > 0) {
                if (this.scoreRows[index][0] < 1000) {
                    this.addScoreEntry(this.scoreRows[index][0], this.scoreRows[index][1], this.scoreRows[index][2], 0);
                } else {
                    this.addScoreEntry(this.scoreRows[index][0] - 1000, this.scoreRows[index][1], 0, this.scoreRows[index][2]);
                }
            }
        }
        // Set before totalling, so it decides whether recalculateScore prices the table as one
        // combined chain or entry by entry.
        this.cascadeMode = comboChain;
        this.recalculateScore();
    }

    /**
     * Counts non-blank tiles over all 80 cells; recalculateScore uses it for the bonus-round
     * penalty.
     */
    public final int countNonBlank() {
        int     count = 0;
        int     col   = 0;
        TileAnimator tile;
        while (col < 8) {
            int row = 0;
            while (row < 10) {
                if ((tile = this.tiles[row][col]).tileType != TileAnimator.TYPE_BLANK) {
                    count++;
                }
                row++;
            }
            col++;
        }
        return count;
    }

    /**
     * Marks tiles of targetKind that are neither bouncing nor gone, scanning y then x, giving each
     * bonus 1 and a dirty flag, and scores them under activeSlot. Reaching limit records only the
     * hits, with 0 in the count column, and returns at once; finishing the scan below limit
     * records both count and hits. Returns the number marked, and 0 when limit or targetKind is
     * not positive.
     */
    public final int matchTargetKind(int limit) {
        int count      = 0;
        int coverHits  = 0;
        if (limit > 0 && this.targetKind > 0) {
            int col = 0;
            TileAnimator tile;
            Cell cover;
            while (col < 8) {
                int row = 0;
                while (row < 10) {
                    if ((tile = this.tiles[row][col]).tileType == this.targetKind
                            && tile.mode != TileAnimator.MODE_BOUNCE && tile.mode != TileAnimator.MODE_GONE) {
                        // The mark is the tile's own kind, so later passes that read marks treat
                        // it like any matched cell.
                        this.marks[row][col] = tile.tileType;
                        tile.bonus  = 1;
                        tile.dirty  = true;
                        cover = this.covers[row][col];
                        if (this.bonusRound || cover.step == 0) {
                            coverHits++;
                        }
                        count++;
                        if (count >= limit) {
                            this.addScoreEntry(this.activeSlot, 0, 0, coverHits);
                            this.recalculateScore();
                            return count;
                        }
                    }
                    row++;
                }
                col++;
            }
            if (count > 0) {
                this.addScoreEntry(this.activeSlot, count, 0, coverHits);
                this.recalculateScore();
            }
        }
        return count;
    }

    /**
     * Zeroes marks and newKinds only; each tile's bonus, flash and hits are kept, unlike
     * resetAllCells.
     */
    public final void clearMarksAndKinds() {
        int col = 0;
        while (col < 8) {
            int row = 0;
            while (row < 10) {
                this.marks[row][col]    = 0;
                this.newKinds[row][col] = 0;
                row++;
            }
            col++;
        }
    }

    /**
     * Back-fills the two cells behind a new run of three: base + d and base + 2d get the mark kind
     * and the group id. A tile that already has an id keeps it in bonus and takes the new one in
     * flash, which scanMatches later merges. Example: the third equal tile at x = 5 with dCol -1
     * marks x = 4 and x = 3.
     */
    public final void setMarkValues(int baseCol, int baseRow, int dCol, int dRow, int groupId, int kind, int mode) {
        this.marks[baseCol + (dCol << 1)][baseRow + (dRow << 1)] = kind;
        this.marks[baseCol + dCol][baseRow + dRow]                = kind;
        TileAnimator tile;
        if ((tile = this.tiles[baseCol + (dCol << 1)][baseRow + (dRow << 1)]).bonus > 0) {
            tile.flash = groupId;
        } else {
            tile.bonus = groupId;
        }
        // hits is overwritten with mode on both tiles, whichever field took the id.
        tile.hits = mode;
        if ((tile = this.tiles[baseCol + dCol][baseRow + dRow]).bonus > 0) {
            tile.flash = groupId;
        } else {
            tile.bonus = groupId;
        }
        tile.hits = mode;
    }

    /**
     * Marks the line through a special tile at (x, y): length1 cells toward the lower index and
     * length2 toward the higher index on the axis the direction code gives, the order
     * countRunLengths returns. Each cell joins the centre's group id and counts a hit when its
     * cover step is 0 or in the bonus round. Kind 9 uses the fixed id 500 in activeSlot and scores
     * the line, centre included; other kinds add no score entry here.
     */
    public final void markLine(int col, int row, int direction, int length1, int length2, int kind) {
        int     backCol;
        int     backRow;
        int     frontCol = backCol = col;
        int     frontRow = backRow = row;
        int     dCol1   = 0;
        int     dRow1   = 0;
        int     dCol2   = 0;
        int     dRow2   = 0;
        byte    anchorKind = 0;
        int     scoreCount = 0;
        int     hits       = 0;
        // Codes 1, 7, 3 and 8 walk the y axis, codes 2, 6, 4 and 5 the x axis. anchorKind is the
        // ordinary kind the detector found beside the centre: the cell at y - 1 for 1 and 7, y + 1
        // for 3 and 8, x + 1 for 2 and 6, x - 1 for 4 and 5.
        switch (direction) {
            default: break;
            case 1:
            case 7:
                dRow1   = -1;
                anchorKind = this.tiles[frontCol][frontRow - 1].tileType;
                dCol2   = 0;
                dRow2   = 1;
                break;
            case 2:
            case 6:
                dCol1   = -1;
                anchorKind = this.tiles[frontCol + 1][frontRow].tileType;
                dCol2   = 1;
                dRow2   = 0;
                break;
            case 3:
            case 8:
                dCol1   = 0;
                dRow1   = -1;
                anchorKind = this.tiles[frontCol][frontRow + 1].tileType;
                dCol2   = 0;
                dRow2   = 1;
                break;
            case 4:
            case 5:
                dCol1   = -1;
                dRow1   = 0;
                anchorKind = this.tiles[frontCol - 1][frontRow].tileType;
                dCol2   = 1;
                dRow2   = 0;
                break;
        }
        int groupId;
        // A type-9 line always gets id 500, written onto the centre tile as well; any other kind
        // takes whatever id the caller already put on the centre.
        if (kind == 9) {
            this.activeSlot = 500;
            this.tiles[frontCol][frontRow].bonus = this.activeSlot;
            groupId         = this.activeSlot;
        } else {
            groupId = this.tiles[frontCol][frontRow].bonus;
        }
        // Nothing here checks the board edge, so the lengths must come from countRunLengths, whose
        // walks stop at the edge.
        int cursorCol   = backCol + dCol1;
        int cursorRow   = backRow + dRow1;
        int index       = 0;
        TileAnimator tile;
        Cell cover;
        while (length1 > 0) {
            // A cell already marked keeps its mark; an unmarked one gets the special kind if it is
            // that kind, otherwise anchorKind. Its group id below is overwritten either way.
            if (this.marks[cursorCol][cursorRow] == 0) {
                if (this.tiles[cursorCol][cursorRow].tileType == kind) {
                    this.marks[cursorCol][cursorRow] = kind;
                } else {
                    this.marks[cursorCol][cursorRow] = anchorKind;
                }
            }
            tile = this.tiles[cursorCol][cursorRow];
            tile.bonus = groupId;
            scoreCount++;
            cover       = this.covers[cursorCol][cursorRow];
            // Hits count only the leg cells; the centre's cover is not checked.
            if (this.bonusRound || cover.step == 0) {
                hits++;
            }
            cursorCol += dCol1;
            cursorRow += dRow1;
            --length1;
        }
        cursorCol = backCol + dCol2;
        cursorRow = backRow + dRow2;
        while (length2 > 0) {
            if (this.marks[cursorCol][cursorRow] == 0) {
                if (this.tiles[cursorCol][cursorRow].tileType == kind) {
                    this.marks[cursorCol][cursorRow] = kind;
                } else {
                    this.marks[cursorCol][cursorRow] = anchorKind;
                }
            }
            tile = this.tiles[cursorCol][cursorRow];
            tile.bonus = groupId;
            scoreCount++;
            cover       = this.covers[cursorCol][cursorRow];
            if (this.bonusRound || cover.step == 0) {
                hits++;
            }
            cursorCol += dCol2;
            cursorRow += dRow2;
            --length2;
        }
        // Adds the centre, so legs of 0 and 2 give 3.
        scoreCount++;
        if (kind == 9) {
            this.activeSlot = 500;
            this.addScoreEntry(this.activeSlot, scoreCount, hits, 0);
        }
    }

    /**
     * Measures how far a matched line extends from the special tile at (x, y) on each side,
     * counting cells of the neighbour's kind or of the special kind and stopping at the first
     * other cell or the board edge. For codes 2, 3, 6 and 8 the first walk goes toward the higher
     * index, so the results are swapped at the end: outLengths[0] always ends as the low-index
     * side and [1] as the high-index side, the order markLine expects.
     */
    public final void countRunLengths(int baseCol, int baseRow, int direction, int kind, int[] outLengths) {
        int     frontCol = baseCol;
        int     frontRow = baseRow;
        int     dCol1   = 0;
        int     dRow1   = 0;
        int     dCol2   = 0;
        int     dRow2   = 0;
        byte    lineKind = 0;
        switch (direction) {
            default: break;
            case 1:
            case 7:
                dRow1   = -1;
                lineKind = this.tiles[frontCol][frontRow - 1].tileType;
                dCol2   = 0;
                dRow2   = 1;
                break;
            case 2:
            case 6:
                dCol1   = 1;
                lineKind = this.tiles[frontCol + 1][frontRow].tileType;
                dCol2   = -1;
                dRow2   = 0;
                break;
            case 3:
            case 8:
                dCol1   = 0;
                dRow1   = 1;
                lineKind = this.tiles[frontCol][frontRow + 1].tileType;
                dCol2   = 0;
                dRow2   = -1;
                break;
            case 4:
            case 5:
                dCol1   = -1;
                dRow1   = 0;
                lineKind = this.tiles[frontCol - 1][frontRow].tileType;
                dCol2   = 1;
                dRow2   = 0;
                break;
        }
        int cursorCol   = frontCol + dCol1;
        int cursorRow   = frontRow + dRow1;
        int stopped     = 0;
        outLengths[0]   = 0;
        while (cursorCol >= 0 && cursorCol < 10
                && cursorRow >= 0 && cursorRow < 8
                && stopped == 0) {
            if (this.tiles[cursorCol][cursorRow].tileType == lineKind
                    || this.tiles[cursorCol][cursorRow].tileType == kind) {
                cursorCol += dCol1;
                cursorRow += dRow1;
                outLengths[0]++;
            } else {
                stopped = 1;
            }
        }
        cursorCol   = baseCol + dCol2;
        cursorRow   = baseRow + dRow2;
        stopped     = 0;
        outLengths[1] = 0;
        while (cursorCol >= 0 && cursorCol < 10
                && cursorRow >= 0 && cursorRow < 8
                && stopped == 0) {
            if (this.tiles[cursorCol][cursorRow].tileType == lineKind
                    || this.tiles[cursorCol][cursorRow].tileType == kind) {
                cursorCol += dCol2;
                cursorRow += dRow2;
                outLengths[1]++;
            } else {
                stopped = 1;
            }
        }
        // Example for code 2 with the special tile at x = 3, kind 2 at x = 4 and 5 and another
        // ordinary kind at x = 2 and 6: the walks give [2, 0], swapped to [0, 2], and markLine
        // then marks x = 4 and 5.
        switch (direction) {
            case 2:
            case 3:
            case 6:
            case 8:
                int swapped   = outLengths[0];
                outLengths[0] = outLengths[1];
                outLengths[1] = swapped;
                break;
        }
    }

    /**
     * Finds each type-8 tile in a line of three (other type-8 tiles count as partners), gives it a
     * new label 1, 2, ... in bonus, marks its longer line through markLine, then marks the
     * unmarked cells of the square around it with label + 1000. Starts by clearing marks, newKinds
     * and every tile's bonus, flash and hits. Returns 2 when at least one type-8 tile triggered,
     * else 0.
     */
    public final int markSpecialCandies() {
        int index  = 0;
        int[] dirA = new int[2];
        int[] dirB = new int[2];
        int row    = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                this.marks[col][row]    = 0;
                this.newKinds[col][row] = 0;
                TileAnimator tile;
                (tile = this.tiles[col][row]).bonus = 0;
                tile.flash = 0;
                tile.hits  = 0;
                col++;
            }
            row++;
        }
        int labels      = 0;
        int bombCount   = 0;
        row = 0;
        TileAnimator tile;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                // A type-8 tile already marked 8 by another one's line is skipped, and because its
                // hits stays 0 it is not a blast centre in the second pass either.
                if ((tile = this.tiles[col][row]).tileType == 8
                        && this.marks[col][row] != 8) {
                    tile = this.tiles[col][row];
                    if (tile.hits == 0) {
                        int lineDirection  = this.detectColumnPattern(col, row, 8);
                        int bombDirection  = this.detectLinePattern(col, row, 8);
                        if (lineDirection != 0 || bombDirection != 0) {
                            // Both arrays are zeroed per tile because only the detected directions
                            // are measured, and an unmeasured side must compare as 0.
                            dirA[0] = dirA[1] = dirB[0] = dirB[1] = 0;
                            if (lineDirection != 0) {
                                this.countRunLengths(col, row, lineDirection, 8, dirA);
                            }
                            if (bombDirection != 0) {
                                this.countRunLengths(col, row, bombDirection, 8, dirB);
                            }
                            this.marks[col][row]        = 8;
                            labels++;
                            tile                        = this.tiles[col][row];
                            tile.bonus                  = labels;
                            tile.hits                   = 1;
                            // The longer line wins and ties go to the y-axis pattern; a side with
                            // no pattern sums to 0 and loses to any detected one.
                            if (dirA[0] + dirA[1] > dirB[0] + dirB[1]) {
                                this.markLine(col, row, lineDirection, dirA[0], dirA[1], 8);
                            } else {
                                this.markLine(col, row, bombDirection, dirB[0], dirB[1], 8);
                            }
                            ++bombCount;
                        }
                    }
                }
                col++;
            }
            row++;
        }
        if (bombCount > 0) {
            row        = 0;
            while (row < 8) {
                int col = 0;
                while (col < 10) {
                    tile = this.tiles[col][row];
                    // Only centres handled above have hits set; line cells that were merely marked
                    // 8 do not.
                    if (this.marks[col][row] == 8 && tile.hits != 0) {
                        tile = this.tiles[col][row];
                        // The square is clamped to x 0 to 9 and y 0 to 7, so a tile on an edge
                        // covers 2 by 3 cells and one in a corner 2 by 2.
                        int minCol = Math.max(0, col - 1);
                        int minRow = Math.max(0, row - 1);
                        int maxCol = Math.min(9, col + 1);
                        int maxRow = Math.min(7, row + 1);
                        int subRow = minRow;
                        while (subRow <= maxRow) {
                            int subCol = minCol;
                            while (subCol <= maxCol) {
                                if (this.marks[subCol][subRow] == 0) {
                                    this.marks[subCol][subRow] = this.tiles[subCol][subRow].tileType;
                                    tile = this.tiles[subCol][subRow];
                                    // Only unmarked cells are claimed, so cells already in a line
                                    // keep their ids; the + 1000 lets computeScore file them as
                                    // blast hits under this label.
                                    tile.bonus = this.tiles[col][row].bonus + 1000;
                                }
                                subCol++;
                            }
                            subRow++;
                        }
                    }
                    col++;
                }
                row++;
            }
            index = 2;
            return index;
        }
        return index;
    }

    /**
     * Looks for a y-axis line of three through a tile of type candy at (x, y) and returns where
     * its partners are: 1 for y - 1 and y - 2, 7 for y - 1 and y + 1, 8 when y - 1 is another
     * candy and y + 1 ordinary, 3 for y + 1 and y + 2, 0 for none. The near partner must be
     * ordinary and the far one that kind or candy. Checks run in that order and the first match
     * wins. Example: candy at y = 4, kind 3 at y = 3 and 5, something else at y = 2 gives 7.
     */
    public final int detectLinePattern(int baseCol, int baseRow, int candy) {
        TileAnimator tile;
        byte group;
        if ((tile = this.tiles[baseCol][baseRow]).tileType == candy) {
            if (baseRow > 0) {
                TileAnimator prev;
                if ((group = (prev = this.tiles[baseCol][baseRow - 1]).tileType) <= this.kindCount) {
                    if (baseRow > 1) {
                        prev = this.tiles[baseCol][baseRow - 2];
                        if (prev.tileType == group || prev.tileType == candy) {
                            return 1;
                        }
                    }
                    if (baseRow < 7) {
                        prev = this.tiles[baseCol][baseRow + 1];
                        if (prev.tileType == group || prev.tileType == candy) {
                            return 7;
                        }
                    }
                } else if (group == candy && baseRow < 7
                        && this.tiles[baseCol][baseRow + 1].tileType <= this.kindCount) {
                    return 8;
                }
            }
            // Reached when no pattern using y - 1 was found; needs y below 6 so y + 2 is on the
            // board.
            if (baseRow < 6) {
                TileAnimator next;
                if ((group = (next = this.tiles[baseCol][baseRow + 1]).tileType) <= this.kindCount) {
                    next = this.tiles[baseCol][baseRow + 2];
                    if (next.tileType == group || next.tileType == candy) {
                        return 3;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The x-axis twin of detectLinePattern: 4 for x - 1 and x - 2, 5 for x - 1 and x + 1, 6 when x
     * - 1 is another candy and x + 1 ordinary, 2 for x + 1 and x + 2, 0 for none. It differs in
     * one check: for code 4 the cell at x - 2 must be the ordinary kind itself, and a candy there
     * does not count.
     */
    public final int detectColumnPattern(int baseCol, int baseRow, int candy) {
        TileAnimator tile;
        byte group;
        if ((tile = this.tiles[baseCol][baseRow]).tileType == candy) {
            if (baseCol > 0) {
                TileAnimator left;
                if ((group = (left = this.tiles[baseCol - 1][baseRow]).tileType) <= this.kindCount) {
                    if (baseCol > 1) {
                        left = this.tiles[baseCol - 2][baseRow];
                        if (left.tileType == group) {
                            return 4;
                        }
                    }
                    if (baseCol < 9) {
                        left = this.tiles[baseCol + 1][baseRow];
                        if (left.tileType == group || left.tileType == candy) {
                            return 5;
                        }
                    }
                } else if (group == candy && baseCol < 9
                        && this.tiles[baseCol + 1][baseRow].tileType <= this.kindCount) {
                    return 6;
                }
            }
            if (baseCol < 8) {
                TileAnimator right;
                if ((group = (right = this.tiles[baseCol + 1][baseRow]).tileType) <= this.kindCount) {
                    right = this.tiles[baseCol + 2][baseRow];
                    if (right.tileType == group || right.tileType == candy) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Triggers the first type-9 tile, in scan order y then x, that is neither gone nor bouncing
     * and sits in a line: takes the longer of its two lines (ties go to the y axis), sets
     * targetKind to the ordinary kind beside it, clears marks and newKinds, marks the centre and
     * the line through markLine, and rescores. Returns 3 when a tile triggered, 0 when none did;
     * at most one tile triggers per call.
     */
    public final int activateBombCandyMain() {
        int[] dirA = new int[2];
        int[] dirB = new int[2];
        int[] dirC = new int[2];
        int row = 0;
        TileAnimator tile;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                tile              = this.tiles[col][row];
                int candyId       = tile.tileType;
                tile              = this.tiles[col][row];
                if (tile.mode != TileAnimator.MODE_GONE) {
                    tile              = this.tiles[col][row];
                    if (tile.mode != TileAnimator.MODE_BOUNCE && candyId == 9) {
                        int lineDirection = this.detectColumnPattern(col, row, 9);
                        int bombDirection = this.detectLinePattern(col, row, 9);
                        if (lineDirection != 0 || bombDirection != 0) {
                            if (lineDirection != 0) {
                                this.countRunLengths(col, row, lineDirection, 9, dirA);
                            }
                            if (bombDirection != 0) {
                                this.countRunLengths(col, row, bombDirection, 9, dirB);
                            }
                            int direction;
                            if (dirA[0] + dirA[1] > dirB[0] + dirB[1]) {
                                direction = lineDirection;
                                dirC[0]  = dirA[0];
                                dirC[1]  = dirA[1];
                            } else {
                                direction = bombDirection;
                                dirC[0]  = dirB[0];
                                dirC[1]  = dirB[1];
                            }
                            // The neighbour read for each code is the same cell markLine uses for
                            // anchorKind, so targetKind equals the kind the line was built from.
                            switch (direction) {
                                case 1:
                                case 7:
                                    this.targetKind = this.tiles[col][row - 1].tileType;
                                    break;
                                case 2:
                                case 6:
                                    this.targetKind = this.tiles[col + 1][row].tileType;
                                    break;
                                case 3:
                                case 8:
                                    this.targetKind = this.tiles[col][row + 1].tileType;
                                    break;
                                case 4:
                                case 5:
                                    this.targetKind = this.tiles[col - 1][row].tileType;
                                    break;
                            }
                            // Only marks and newKinds are cleared; tile ids from earlier passes
                            // remain.
                            this.clearMarksAndKinds();
                            this.marks[col][row] = 9;
                            this.markLine(col, row, direction, dirC[0], dirC[1], 9);
                            this.recalculateScore();
                            return 3;
                        }
                    }
                }
                col++;
            }
            row++;
        }
        return 0;
    }

    /**
     * Finds every run of three or more equal non-blank kinds along x and along y, marks its cells
     * and gives each run a new group id in tile.bonus, or in tile.flash for a tile already in a
     * run. If any run exists and startCol is not negative, the cells at (startCol, startRow) and
     * (endCol, endRow) are also marked when they hold TYPE_BLANK, each with its own id. Crossing
     * runs are then merged into one id. Returns 1 when any run was found, else 0.
     */
    public final int scanMatches(int startCol, int startRow, int endCol, int endRow) {
        // Starts from a clean board: marks, newKinds and every tile's bonus, flash and hits are
        // zeroed.
        this.resetAllCells();
        int found              = 0;
        int colorGroup         = 0;
        TileAnimator tile;
        byte kind;
        // lastColor is not reset between lines, only consecutive is; either way the first cell of
        // a line starts a count of 1.
        int lastColor          = -1;
        int consecutive        = 0;
        int     col;
        int     row;
        col = 0;
        while (col < 8) {
            row = 0;
            while (row < 10) {
                kind = this.tiles[row][col].tileType;
                if (kind == lastColor && lastColor != TileAnimator.TYPE_BLANK) {
                    // The third equal tile opens a new group and back-fills the two before it;
                    // longer runs keep adding cells to that group below.
                    if (++consecutive == 3) {
                        found = 1;
                        colorGroup++;
                        this.setMarkValues(row, col, -1, 0, colorGroup,
                                kind, 0);
                    }
                    if (consecutive >= 3) {
                        this.marks[row][col] = kind;
                        if ((tile = this.tiles[row][col]).bonus > 0) {
                            tile.flash = colorGroup;
                        } else {
                            tile.bonus = colorGroup;
                        }
                    }
                } else {
                    lastColor   = kind;
                    consecutive = 1;
                }
                row++;
            }
            consecutive = 0;
            col++;
        }
        int colWiseLastColor   = -1;
        int colWiseConsecutive = 0;
        col = 0;
        while (col < 10) {
            row = 0;
            while (row < 8) {
                kind = this.tiles[col][row].tileType;
                if (kind == colWiseLastColor && colWiseLastColor != TileAnimator.TYPE_BLANK) {
                    if (++colWiseConsecutive == 3) {
                        found = 1;
                        colorGroup++;
                        this.setMarkValues(col, row, 0, -1, colorGroup,
                                kind, 0);
                    }
                    if (colWiseConsecutive >= 3) {
                        this.marks[col][row] = kind;
                        if ((tile = this.tiles[col][row]).bonus > 0) {
                            tile.flash = colorGroup;
                        } else {
                            tile.bonus = colorGroup;
                        }
                    }
                } else {
                    colWiseLastColor   = kind;
                    colWiseConsecutive = 1;
                }
                row++;
            }
            colWiseConsecutive = 0;
            col++;
        }
        // Each blank cell taken here gets its own id, and the counter advances twice around it.
        // Example: after runs 1 and 2, a blank start cell gets id 3 and the counter ends at 4.
        if (colorGroup > 0 && startCol >= 0) {
            tile = this.tiles[startCol][startRow];
            if (tile.tileType == TileAnimator.TYPE_BLANK) {
                row = startRow;
                col = startCol;
                this.marks[col][row] = TileAnimator.TYPE_BLANK;
                colorGroup++;
                tile.bonus = colorGroup;
                colorGroup++;
            }
            tile = this.tiles[endCol][endRow];
            if (tile.tileType == TileAnimator.TYPE_BLANK) {
                row = endRow;
                col = endCol;
                this.marks[col][row] = TileAnimator.TYPE_BLANK;
                colorGroup++;
                tile.bonus = colorGroup;
                colorGroup++;
            }
        }
        int markValue;
        int groupId;
        // pendingRemovals starts at the id counter and drops by one for each group folded away
        // below.
        this.pendingRemovals = colorGroup;
        if (found == 1) {
            // tiles in two crossing runs: fold the second group id into the first
            col = 0;
            while (col < 8) {
                int row2 = 0;
                while (row2 < 10) {
                    if ((markValue = this.marks[row2][col]) > 0
                            && (groupId = (tile = this.tiles[row2][col]).flash) > 0) {
                        // Example: a run along x with id 1 crosses a run along y with id 2 at one
                        // tile, which holds bonus 1 and flash 2. Every tile with bonus 2 becomes
                        // 1, the shared tile's flash is cleared because its bonus already is 1,
                        // and pendingRemovals goes from 2 to 1.
                        int bonus      = tile.bonus;
                        int subRow     = 0;
                        while (subRow < 8) {
                            int subCol      = 0;
                            while (subCol < 10) {
                                if ((markValue = this.marks[subCol][subRow]) > 0) {
                                    tile = this.tiles[subCol][subRow];
                                    if (tile.bonus == groupId) {
                                        tile.bonus = bonus;
                                    } else if (tile.flash == groupId) {
                                        if (tile.bonus == bonus) {
                                            tile.flash = 0;
                                        } else {
                                            tile.flash = bonus;
                                        }
                                    }
                                }
                                subCol++;
                            }
                            subRow++;
                        }
                        this.pendingRemovals = this.pendingRemovals - 1;
                    }
                    row2++;
                }
                col++;
            }
            return found;
        }
        return found;
    }

    /**
     * Searches for one swap of two neighbouring cells that would create a run of three, stores it
     * with setSwapPositions and returns true; false when none exists. The first pass walks lines
     * along x and the second along y. After two equal tiles it tries the cells that could complete
     * them at either end, straight ahead or from the neighbouring lines; the first pass also tries
     * filling the gap in patterns like A _ A along either axis.
     */
    public final boolean trySwapForMatch() {
        int count          = 0;
        int lastColor      = -1;
        int consecutive    = 0;
        int     col;
        int     row;
        TileAnimator tile;
        col = 0;
        while (col < 8) {
            row = 0;
            while (row < 10) {
                tile = this.tiles[row][col];
                if (tile.tileType == lastColor
                        && lastColor != TileAnimator.TYPE_BLANK) {
                    consecutive++;
                    // The pair ends at (x, y) and began at x - 1. Candidates in order: x - 2 from
                    // line y - 1, x + 1 from line y - 1, x - 3 in line, x + 2 in line, then x - 2
                    // and x + 1 from line y + 1; each swap moves that tile into the free end cell.
                    if (consecutive == 2) {
                        if (col > 0) {
                            if (row > 1) {
                                tile = this.tiles[row - 2][col - 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row - 2, col, row - 2, col - 1);
                                    return true;
                                }
                            }
                            if (row < 9) {
                                tile = this.tiles[row + 1][col - 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row + 1, col, row + 1, col - 1);
                                    return true;
                                }
                            }
                        }
                        if (row > 2) {
                            tile = this.tiles[row - 3][col];
                            if (tile.tileType == lastColor) {
                                this.setSwapPositions(row - 3, col, row - 2, col);
                                return true;
                            }
                        }
                        if (row < 8) {
                            tile = this.tiles[row + 2][col];
                            if (tile.tileType == lastColor) {
                                this.setSwapPositions(row + 2, col, row + 1, col);
                                return true;
                            }
                        }
                        if (col < 7) {
                            if (row > 1) {
                                tile = this.tiles[row - 2][col + 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row - 2, col, row - 2, col + 1);
                                    return true;
                                }
                            }
                            if (row < 9) {
                                tile = this.tiles[row + 1][col + 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row + 1, col, row + 1, col + 1);
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // A new kind starts at (x, y). Gap checks: if x + 2 matches, try bringing a
                    // match into x + 1 from y - 1 or y + 1; if y + 2 matches, try bringing one
                    // into y + 1 from x - 1 or x + 1. A cell equal to its predecessor skips these
                    // checks.
                    lastColor   = tile.tileType;
                    consecutive = 1;
                    if (lastColor != TileAnimator.TYPE_BLANK) {
                        if (row < 8) {
                            tile = this.tiles[row + 2][col];
                            if (tile.tileType == lastColor) {
                                if (col > 0) {
                                    tile = this.tiles[row + 1][col - 1];
                                    if (tile.tileType == lastColor) {
                                        this.setSwapPositions(row + 1, col, row + 1, col - 1);
                                        return true;
                                    }
                                }
                                if (col < 7) {
                                    tile = this.tiles[row + 1][col + 1];
                                    if (tile.tileType == lastColor) {
                                        this.setSwapPositions(row + 1, col, row + 1, col + 1);
                                        return true;
                                    }
                                }
                            }
                        }
                        if (col < 6) {
                            tile = this.tiles[row][col + 2];
                            if (tile.tileType == lastColor) {
                                if (row > 0) {
                                    tile = this.tiles[row - 1][col + 1];
                                    if (tile.tileType == lastColor) {
                                        this.setSwapPositions(row - 1, col + 1, row, col + 1);
                                        return true;
                                    }
                                }
                                if (row < 9) {
                                    tile = this.tiles[row + 1][col + 1];
                                    if (tile.tileType == lastColor) {
                                        this.setSwapPositions(row, col + 1, row + 1, col + 1);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                row++;
            }
            consecutive = 0;
            col++;
        }
        // Second pass along y, with the same end checks for a pair ending at y: partners from line
        // x - 1, straight ahead at y - 3 and y + 2, then from line x + 1. It has no gap checks;
        // the first pass covered gaps on both axes.
        lastColor      = -1;
        consecutive    = 0;
        row = 0;
        while (row < 10) {
            col = 0;
            while (col < 8) {
                tile = this.tiles[row][col];
                if (tile.tileType == lastColor
                        && lastColor != TileAnimator.TYPE_BLANK) {
                    consecutive++;
                    if (consecutive == 2) {
                        if (row > 0) {
                            if (col > 1) {
                                tile = this.tiles[row - 1][col - 2];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row, col - 2, row - 1, col - 2);
                                    return true;
                                }
                            }
                            if (col < 7) {
                                tile = this.tiles[row - 1][col + 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row, col + 1, row - 1, col + 1);
                                    return true;
                                }
                            }
                        }
                        if (col > 2) {
                            tile = this.tiles[row][col - 3];
                            if (tile.tileType == lastColor) {
                                this.setSwapPositions(row, col - 2, row, col - 3);
                                return true;
                            }
                        }
                        if (col < 6) {
                            tile = this.tiles[row][col + 2];
                            if (tile.tileType == lastColor) {
                                this.setSwapPositions(row, col + 1, row, col + 2);
                                return true;
                            }
                        }
                        if (row < 9) {
                            if (col > 1) {
                                tile = this.tiles[row + 1][col - 2];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row, col - 2, row + 1, col - 2);
                                    return true;
                                }
                            }
                            if (col < 7) {
                                tile = this.tiles[row + 1][col + 1];
                                if (tile.tileType == lastColor) {
                                    this.setSwapPositions(row, col + 1, row + 1, col + 1);
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    lastColor   = tile.tileType;
                    consecutive = 1;
                }
                col++;
            }
            consecutive = 0;
            row++;
        }
        return false;
    }

    /**
     * Looks for a type-8 or type-9 tile that would form a line with partners if swapped with a
     * neighbour. Trials go left, right, y - 1, then y + 1, stopping after the first success; both
     * detectors run at the neighbour's cell, where the special tile sits during the trial, and the
     * pair is stored with setSwapPositions. Returns true at the first success, false when none
     * works.
     */
    public final boolean tryAutoSwap() {
        boolean success = false;
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                byte kind = this.tiles[col][row].tileType;
                if (kind != 8 && kind != 9) {
                    col++;
                    continue;
                }
                // each neighbour is swapped in trial, tested, then swapped back
                if (col > 0) {
                    int otherCol = col - 1;
                    int otherRow = row;
                    TileAnimator temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                    if (this.detectColumnPattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col - 1, row, col, row);
                    }
                    if (!success && this.detectLinePattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col - 1, row, col, row);
                    }
                    temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                }
                if (!success && col < 9) {
                    int otherCol = col + 1;
                    int otherRow = row;
                    TileAnimator temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                    if (this.detectColumnPattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col + 1, row, col, row);
                    }
                    if (!success && this.detectLinePattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col + 1, row, col, row);
                    }
                    temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                }
                if (!success && row > 0) {
                    int otherCol = col;
                    int otherRow = row - 1;
                    TileAnimator temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                    if (this.detectColumnPattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col, row, col, row - 1);
                    }
                    if (!success && this.detectLinePattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col, row, col, row - 1);
                    }
                    temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                }
                if (!success && row < 7) {
                    int otherCol = col;
                    int otherRow = row + 1;
                    TileAnimator temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                    if (this.detectColumnPattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col, row, col, row + 1);
                    }
                    if (!success && this.detectLinePattern(otherCol, otherRow, kind) != 0) {
                        success = true;
                        this.setSwapPositions(col, row, col, row + 1);
                    }
                    temp = this.tiles[col][row];
                    this.tiles[col][row] = this.tiles[otherCol][otherRow];
                    this.tiles[otherCol][otherRow] = temp;
                }
                if (success) {
                    return true;
                }
                col++;
            }
            row++;
        }
        return success;
    }

    /**
     * swapPositions[0] and [1] hold the two cells as {x, y}; which cell comes first differs
     * between callers.
     */
    public final void setSwapPositions(int x1, int y1, int x2, int y2) {
        this.swapPositions[0][0] = x1;
        this.swapPositions[0][1] = y1;
        this.swapPositions[1][0] = x2;
        this.swapPositions[1][1] = y2;
    }

    /**
     * Gives each marked cell that has no replacement kind yet a random ordinary kind, or
     * TYPE_BLANK in the bonus round. Negative marks count as marked, and special kinds already
     * written by findMatches survive because only zero entries are filled. Must run before
     * dropColumns, which keeps any tile whose newKinds entry is 0.
     */
    public final void fillEmptyKinds() {
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                if (this.newKinds[col][row] == 0
                        && this.marks[col][row] != 0) {
                    byte kind;
                    if (this.bonusRound) {
                        kind = TileAnimator.TYPE_BLANK;
                    } else {
                        int raw = this.random.nextInt();
                        if (raw < 0) {
                            raw = -raw;
                        }
                        kind = (byte)(raw % this.kindCount + 1);
                    }
                    this.newKinds[col][row] = kind;
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Starts the removal bounce on every marked tile, and reset(1) on its cover when the cover's
     * step is 0. When flags is given it is overwritten for every cell, true where marked and false
     * elsewhere; null skips it.
     */
    public final void revealMatched(boolean[][] flags) {
        int     row  = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                if (this.marks[col][row] != 0) {
                    this.tiles[col][row].startBounce();
                    Cell cover;
                    if ((cover = this.covers[col][row]).step == 0) {
                        cover.reset(1);
                    }
                    if (flags != null) {
                        flags[col][row] = true;
                    }
                } else if (flags != null) {
                    flags[col][row] = false;
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Rebuilds each column from newKinds, moving tiles toward y = 0. A cell with an ordinary new
     * kind is removed: its animator is retyped, reset and set aside, and offset counts it. A cell
     * with a special new kind keeps its animator, retyped in place. Kept tiles move toward y = 0
     * by the current offset with a timed move. Example: ordinary kinds at y = 2 and 3 only leave y
     * 0 and 1 in place, move y 4 to 7 to y 2 to 5, and refill y 6 and 7, all with
     * startTimedMove(0, columnX[2], 600).
     */
    public final void dropColumns() {
        byte tileType;
        int col    = 0;
        while (col < 10) {
            int row     = 0;
            while (row < 8) {
                this.column[row] = null;
                row++;
            }
            // offset and dropCount rise together, so both equal the number of cells removed so far
            // in this column.
            int offset   = 0;
            int dropCount = 0;
            row = 0;
            while (row < 8) {
                tileType = this.newKinds[col][row];
                if (tileType != 0) {
                    // Special kinds stay on the cell the match created them on, shifting with the
                    // surviving tiles.
                    if (tileType == 8 || tileType == TileAnimator.TYPE_SWEEPER_LEFT
                            || tileType == TileAnimator.TYPE_SWEEPER_RIGHT || tileType == 9) {
                        TileAnimator tile = this.tiles[col][row];
                        tile.setTileType(tileType);
                        tile.reset();
                        if (offset > 0) {
                            this.tiles[col][row - offset] = tile;
                            this.tiles[col][row] = null;
                            tile.startTimedMove(0, Dblduk.columnX[offset], offset * 300);
                        }
                    } else {
                        TileAnimator tile = this.tiles[col][row];
                        this.column[dropCount++] = tile;
                        offset++;
                        tile.setTileType(tileType);
                        tile.reset();
                        this.tiles[col][row] = null;
                    }
                } else if (offset > 0) {
                    TileAnimator tile = this.tiles[col][row];
                    this.tiles[col][row - offset] = tile;
                    this.tiles[col][row] = null;
                    tile.startTimedMove(0, Dblduk.columnX[offset], offset * 300);
                } else {
                    // Tiles before the first removal in the column are only reset.
                    TileAnimator tile = this.tiles[col][row];
                    tile.reset();
                }
                row++;
            }
            // removed tiles are reused at the top of the column
            if (dropCount > 0) {
                int slot = 0;
                // Reused animators fill the last dropCount cells, all starting from the same
                // offset, the column's total removal count.
                row = 8 - dropCount;
                while (row < 8) {
                    TileAnimator tile = this.column[slot];
                    this.column[slot] = null;
                    this.tiles[col][row] = tile;
                    tile.startTimedMove(0, Dblduk.columnX[offset], offset * 300);
                    slot++;
                    row++;
                }
            }
            col++;
        }
    }

    /**
     * Counts non-blank tiles in column x from y up to 7; an x outside 0 to 9 gives 0.
     */
    public final int countTilesFrom(int col, int y) {
        int count  = 0;
        int     row;
        TileAnimator tile;
        if (col >= 0 && col < 10) {
            row = 0;
            while (row + y < 8) {
                tile = this.tiles[col][row + y];
                if (tile.tileType != TileAnimator.TYPE_BLANK) {
                    count++;
                }
                row++;
            }
        }
        return count;
    }

    /**
     * Moves every empty column that has tiles at lower x to x = 0, shifting the columns in between
     * one place toward x = 9, and starts a timed slide for each column that moved. Works from x =
     * 9 down and returns true when any shift happened.
     */
    public final boolean shiftEmptyColumns() {
        int cols;
        boolean moved  = false;
        int shiftCount = 0;
        int[] counts = new int[10];
        for (int i = 0; i < 10; i++) {
            counts[i] = this.countTilesFrom(i, 0);
        }
        cols = 9;
        while (cols >= 0) {
            // an empty column with tiles to its left is moved to the far left
            if (counts[cols] == 0) {
                int travel = 0;
                for (int i = 0; i < cols; i++) {
                    travel += counts[i];
                }
                // travel is the number of tiles at lower x; when it is 0 every lower column is
                // empty as well and nothing moves.
                if (travel > 0) {
                    int row     = 0;
                    while (row < 8) {
                        TileAnimator tile = this.tiles[cols][row];
                        this.column[row] = tile;
                        row++;
                    }
                    int count    = 0;
                    int     src    = cols - 1;
                    int     dst    = src + 1;
                    // Copies columns cols - 1 down to 0 one place up, then puts the saved empty
                    // column at x = 0; counts moves with them.
                    while (src >= 0) {
                        count = 0;
                        while (count < 8) {
                            TileAnimator tile = this.tiles[src][count];
                            this.tiles[dst][count] = tile;
                            count++;
                        }
                        counts[dst] = counts[src];
                        --src;
                        --dst;
                    }
                    row = 0;
                    while (row < 8) {
                        this.tiles[0][row] = this.column[row];
                        row++;
                    }
                    counts[0] = 0;
                    shiftCount++;
                    // the column moved in may be empty too, so the same index is checked again
                    continue;
                }
            }
            // When the loop leaves index cols, shiftCount equals how many places that column's
            // tiles moved, since every shift at this index or above moved it once. Each tile then
            // starts -columnX[shiftCount] away with duration shiftCount * 300; after two shifts,
            // that is -columnX[2] and 600.
            if (shiftCount > 0) {
                int row = 0;
                while (row < 8) {
                    TileAnimator tile = this.tiles[cols][row];
                    tile.startTimedMove(-Dblduk.columnX[shiftCount], 0, shiftCount * 300);
                    row++;
                }
            }
            --cols;
        }
        if (shiftCount > 0) {
            moved = true;
        }
        return moved;
    }

    /**
     * Blasts each type-8 tile with a positive id: every unmarked cell in its clamped 3 by 3 square
     * is marked with its own kind and gets 1000 plus the blaster's id, except a type-8 tile, which
     * takes the blaster's id negated. That negative id fails the positive test, so the tile does
     * not blast later in the same scan; the final loop makes all ids positive, leaving it with the
     * blaster's id.
     */
    public final void spreadBombs() {
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                if (this.tiles[col][row].tileType == 8
                        && this.tiles[col][row].bonus > 0) {
                    int minCol = Math.max(0, col - 1);
                    int minRow = Math.max(0, row - 1);
                    int maxCol = Math.min(9, col + 1);
                    int maxRow = Math.min(7, row + 1);
                    int subRow = minRow;
                    while (subRow <= maxRow) {
                        int subCol = minCol;
                        while (subCol <= maxCol) {
                            if (this.marks[subCol][subRow] == 0) {
                                this.marks[subCol][subRow] = this.tiles[subCol][subRow].tileType;
                                // a negative id marks a bomb reached by another bomb
                                if (this.marks[subCol][subRow] == 8) {
                                    this.tiles[subCol][subRow].bonus = -this.tiles[col][row].bonus;
                                } else {
                                    this.tiles[subCol][subRow].bonus = 1000 + this.tiles[col][row].bonus;
                                }
                            }
                            subCol++;
                        }
                        subRow++;
                    }
                }
                col++;
            }
            row++;
        }
        int column = 0;
        while (column < 8) {
            row = 0;
            while (row < 10) {
                if (this.tiles[row][column].bonus < 0) {
                    this.tiles[row][column].bonus = -this.tiles[row][column].bonus;
                }
                row++;
            }
            column++;
        }
    }

    /**
     * Zeroes marks, newKinds and every tile's bonus, flash and hits over the whole board.
     */
    public final void resetAllCells() {
        int col = 0;
        while (col < 8) {
            int row = 0;
            while (row < 10) {
                this.marks[row][col]    = 0;
                this.newKinds[row][col] = 0;
                TileAnimator tile;
                (tile = this.tiles[row][col]).bonus = 0;
                tile.flash = 0;
                tile.hits  = 0;
                row++;
            }
            col++;
        }
    }

    /**
     * Adds to the slot whose key equals tier, or claims the first empty slot (key 0): count goes
     * to column 1, basePoints to column 2 and multBonus to column 4; column 3 is left for
     * recalculateScore. When every slot holds another tier nothing is recorded. A tier of 0 adds
     * to the first empty slot without claiming it, so a later tier can take that slot along with
     * its sums.
     */
    public final void addScoreEntry(int tier, int count, int basePoints, int multBonus) {
        int index;
        for (index = 0; index < this.historyLength
                && this.scoreTable[index][0] != tier
                && this.scoreTable[index][0] != 0; index++) {
        }
        if (index < this.historyLength) {
            if (this.scoreTable[index][0] == 0) {
                this.scoreTable[index][0] = tier;
            }
            this.scoreTable[index][1] += count;
            this.scoreTable[index][2] += basePoints;
            this.scoreTable[index][4] += multBonus;
        }
    }

    public final void clearScoreTable() {
        int row = 0;
        while (row < this.historyLength) {
            int col = 0;
            while (col < 5) {
                this.scoreTable[row][col] = 0;
                col++;
            }
            row++;
        }
    }

    /**
     * Prices scoreTable. The count multiplier for a count n is 10, plus 3 for each tile past 3: 10
     * for 3, 16 for 5. In cascade mode one count multiplier from the summed counts applies to the
     * summed columns 2 and 4; otherwise each slot is priced by its own count and the
     * integer-divided results are added. Each price is (column 2 + column 4) times multiplier
     * times the count multiplier over 100, or also times hardMultiplier over 1000 in the bonus
     * round.
     */
    public final void recalculateScore() {
        int     totalScore   = 0;
        int     well         = 0;
        int     accumulated  = 0;
        int     rowIndex     = 0;
        int     index        = 0;
        if (this.cascadeMode) {
            index = 0;
            while (index < this.historyLength) {
                well        += this.scoreTable[index][1];
                accumulated += this.scoreTable[index][2];
                rowIndex    += this.scoreTable[index][4];
                index++;
            }
            // Example: counts summing to 7 give 10 + 4 * 3 = 22; with columns 2 and 4 summing to 5
            // and multiplier 2, a normal round adds 5 * 2 * 22 / 100 = 2.
            int firstRowMult = well > 3 ? 10 + (well - 3) * 3 : 10;
            index = 0;
            while (index < this.historyLength) {
                this.scoreTable[index][3] = firstRowMult;
                index++;
            }
            if (this.bonusRound) {
                totalScore += (accumulated + rowIndex) * this.multiplier
                        * this.hardMultiplier * firstRowMult / 1000;
            } else {
                totalScore += (accumulated + rowIndex) * this.multiplier
                        * firstRowMult / 100;
            }
        } else {
            index = 0;
            while (index < this.historyLength) {
                // Same formula per slot; an empty slot gets 10 and, with zero sums, adds nothing.
                int multiplier = this.scoreTable[index][1] > 3
                        ? 10 + (this.scoreTable[index][1] - 3) * 3 : 10;
                this.scoreTable[index][3] = multiplier;
                if (this.bonusRound) {
                    totalScore += (this.scoreTable[index][2] + this.scoreTable[index][4])
                            * this.multiplier * this.hardMultiplier * this.scoreTable[index][3] / 1000;
                } else {
                    totalScore += (this.scoreTable[index][2] + this.scoreTable[index][4])
                            * this.multiplier * this.scoreTable[index][3] / 100;
                }
                index++;
            }
        }
        // Fewer than 20 non-blank tiles sets penalty to 5 per missing tile, so 12 tiles give 40;
        // with 20 or more, penalty keeps whatever value it already had.
        if (this.bonusRound) {
            int nonBlank = this.countNonBlank();
            if (nonBlank < 20) {
                this.penalty = (20 - nonBlank) * 5;
            }
        }
        // penalty is added, not subtracted, and scoreText mirrors the new total.
        this.totalScore = this.baseScore + this.bonusScore + totalScore + this.penalty;
        this.scoreReady = true;
        this.scoreText  = String.valueOf(this.totalScore);
        // gainedScore is the part of the total above baseScore.
        this.gainedScore = this.totalScore - this.baseScore;
        String.valueOf(this.gainedScore);
    }

    /**
     * After clearing marks and newKinds, marks each tile that is gone or still sweeping with its
     * own kind; tile ids are not touched.
     */
    public final void copyRemovableKinds() {
        int     col = 0;
        int     row = 0;
        this.clearMarksAndKinds();
        while (col < 8) {
            row = 0;
            while (row < 10) {
                TileAnimator tile;
                if ((tile = this.tiles[row][col]).mode == TileAnimator.MODE_GONE
                        || tile.mode == TileAnimator.MODE_SWEEP) {
                    this.marks[row][col] = tile.tileType;
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Sets hasKindEight, hasKindNine and hasKindTen to 1 when a type-8, type-9 or sweeper tile is
     * present; flags already at 1 stay 1.
     */
    public final void updateKindFlags() {
        int col = 0;
        TileAnimator tile;
        while (col < 8) {
            int row = 0;
            while (row < 10) {
                tile = this.tiles[row][col];
                if (this.hasKindEight == 0 && tile.tileType == 8) {
                    this.hasKindEight = 1;
                }
                if (this.hasKindNine == 0 && tile.tileType == 9) {
                    this.hasKindNine = 1;
                }
                if (this.hasKindTen == 0
                        && (tile.tileType == TileAnimator.TYPE_SWEEPER_LEFT
                        || tile.tileType == TileAnimator.TYPE_SWEEPER_RIGHT)) {
                    this.hasKindTen = 1;
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Upgrades matched groups into special tiles and returns how many were made, counting them in
     * statsA: [0] runs of five, [1] crosses, [2] runs of four. Passes run five, cross, four; each
     * negates the marks it uses, and every pass needs a positive mark and an id from 1 to 999, so
     * a cell feeds at most one special. Runs count equal group ids, not kinds. A five puts 9 at
     * its middle cell, a four puts 8 at its third cell, and a cross puts 10 or 11 at one random
     * cell of six.
     */
    public final int findMatches(int x1, int y1, int x2, int y2, int[] statsA) {
        int count       = 0;
        int matchCount  = 0;
        statsA[0] = 0;
        statsA[1] = 0;
        statsA[2] = 0;
        int     col;
        int     row;
        int groupId     = 0;
        int     runLength   = 0;
        int     markValue;
        col = 0;
        while (col < 8) {
            row = 0;
            while (row < 10) {
                TileAnimator tile = this.tiles[row][col];
                // count holds the previous cell's group id, not a count; -1 after a finished run
                // makes the next cell start fresh.
                groupId = tile.bonus;
                if ((markValue = this.marks[row][col]) > 0 && groupId > 0
                        && groupId < 1000) {
                    if (groupId == count) {
                        ++runLength;
                        // Example: group 4 on x = 2 to 6 in line y = 3 reaches 5 at x = 6; marks x
                        // = 2 to 6 are negated and newKinds[4][3] becomes 9. A sixth tile of group
                        // 4 at x = 7 then starts a new count of 1.
                        if (runLength == 5) {
                            this.marks[row - 4][col] = -markValue;
                            this.marks[row - 3][col] = -markValue;
                            this.marks[row - 2][col] = -markValue;
                            this.marks[row - 1][col] = -markValue;
                            this.marks[row][col]      = -markValue;
                            this.newKinds[row - 2][col] = 9;
                            matchCount++;
                            statsA[0]++;
                            count   = -1;
                            runLength = 0;
                        }
                    } else {
                        count   = groupId;
                        runLength = 1;
                    }
                } else {
                    count   = groupId;
                    runLength = 1;
                }
                row++;
            }
            runLength = 0;
            col++;
        }
        int runLengthColWise = 0;
        col = 0;
        while (col < 10) {
            row = 0;
            while (row < 8) {
                TileAnimator tile = this.tiles[col][row];
                groupId = tile.bonus;
                if ((markValue = this.marks[col][row]) > 0 && groupId > 0
                        && groupId < 1000) {
                    if (groupId == count) {
                        runLengthColWise++;
                        if (runLengthColWise == 5) {
                            this.marks[col][row - 4] = -markValue;
                            this.marks[col][row - 3] = -markValue;
                            this.marks[col][row - 2] = -markValue;
                            this.marks[col][row - 1] = -markValue;
                            this.marks[col][row]      = -markValue;
                            this.newKinds[col][row - 2] = 9;
                            matchCount++;
                            statsA[0]++;
                            count   = -1;
                            runLengthColWise = 0;
                        }
                    } else {
                        count   = groupId;
                        runLengthColWise = 1;
                    }
                } else {
                    count   = groupId;
                    runLengthColWise = 1;
                }
                row++;
            }
            runLengthColWise = 0;
            col++;
        }
        // Cross check for the two swapped cells, when given: their ids must differ and be under
        // 1000, and both marks must be positive and not 12.
        if (x1 >= 0) {
            int cell1Mark = this.marks[x1][y1];
            int cell2Mark = this.marks[x2][y2];
            int cell1Kind = this.tiles[x1][y1].bonus;
            int cell2Kind = this.tiles[x2][y2].bonus;
            // both swapped tiles completed separate matches
            if (cell1Kind > 0 && cell1Kind < 1000 && cell2Kind > 0
                    && cell2Kind < 1000 && cell1Kind != cell2Kind
                    && cell1Mark > 0 && cell2Mark > 0 && cell1Mark != 12
                    && cell2Mark != 12) {
                this.tempCoords[0][0] = x1;
                this.tempCoords[0][1] = y1;
                this.tempCoords[1][0] = x2;
                this.tempCoords[1][1] = y2;
                this.matchCoords[0][0] = x1;
                this.matchCoords[0][1] = y1;
                this.matchCoords[3][0] = x2;
                this.matchCoords[3][1] = y2;
                this.matchCoords[2][0] = -1;
                this.matchCoords[5][0] = -1;
                int index = 0;
                while (index < 2) {
                    boolean hit = false;
                    int     tx  = this.tempCoords[index][0];
                    int     ty  = this.tempCoords[index][1];
                    // seed and seed2 are this cell's two partner slots: 1 and 2 for the first
                    // cell, 4 and 5 for the second.
                    int seed      = index * 3 + 1;
                    int seed2     = seed + 1;
                    int refMark   = this.marks[tx][ty];
                    // Partners are the first pair, in this order, of cells sharing the cell's
                    // mark: y - 1 and y - 2, y - 1 and y + 1, y + 1 and y + 2, then the same three
                    // along x. Negated marks never equal the positive refMark, so cells used by a
                    // five are excluded.
                    if (ty > 0 && this.marks[tx][ty - 1] == refMark) {
                        if (ty > 1 && this.marks[tx][ty - 2] == refMark) {
                            this.matchCoords[seed][0] = tx;
                            this.matchCoords[seed][1] = ty - 1;
                            this.matchCoords[seed2][0] = tx;
                            this.matchCoords[seed2][1] = ty - 2;
                            hit = true;
                        }
                        if (!hit && ty < 7 && this.marks[tx][ty + 1] == refMark) {
                            this.matchCoords[seed][0] = tx;
                            this.matchCoords[seed][1] = ty - 1;
                            this.matchCoords[seed2][0] = tx;
                            this.matchCoords[seed2][1] = ty + 1;
                            hit = true;
                        }
                    }
                    if (!hit && ty < 6 && this.marks[tx][ty + 1] == refMark
                            && this.marks[tx][ty + 2] == refMark) {
                        this.matchCoords[seed][0] = tx;
                        this.matchCoords[seed][1] = ty + 1;
                        this.matchCoords[seed2][0] = tx;
                        this.matchCoords[seed2][1] = ty + 2;
                        hit = true;
                    }
                    if (!hit && tx > 0 && this.marks[tx - 1][ty] == refMark) {
                        if (tx > 1 && this.marks[tx - 2][ty] == refMark) {
                            this.matchCoords[seed][0] = tx - 1;
                            this.matchCoords[seed][1] = ty;
                            this.matchCoords[seed2][0] = tx - 2;
                            this.matchCoords[seed2][1] = ty;
                            hit = true;
                        }
                        if (!hit && tx < 9 && this.marks[tx + 1][ty] == refMark) {
                            this.matchCoords[seed][0] = tx - 1;
                            this.matchCoords[seed][1] = ty;
                            this.matchCoords[seed2][0] = tx + 1;
                            this.matchCoords[seed2][1] = ty;
                            hit = true;
                        }
                    }
                    if (!hit && tx < 8 && this.marks[tx + 1][ty] == refMark
                            && this.marks[tx + 2][ty] == refMark) {
                        this.matchCoords[seed][0] = tx + 1;
                        this.matchCoords[seed][1] = ty;
                        this.matchCoords[seed2][0] = tx + 2;
                        this.matchCoords[seed2][1] = ty;
                        hit = true;
                    }
                    ++index;
                }
                // Only when both cells found partners: a random cell of the six gets 10 if its x
                // is 5 or more, else 11, and lastMatchKind records the first cell's group id,
                // which revealCell later uses as a score tier.
                if (this.matchCoords[2][0] >= 0 && this.matchCoords[5][0] >= 0) {
                    int randomIndex = this.random.nextInt();
                    if (randomIndex < 0) {
                        randomIndex = -randomIndex;
                    }
                    randomIndex %= 6;
                    int specialX = this.matchCoords[randomIndex][0];
                    int specialY = this.matchCoords[randomIndex][1];
                    if (specialX >= 5) {
                        this.newKinds[specialX][specialY] = 10;
                    } else {
                        this.newKinds[specialX][specialY] = 11;
                    }
                    matchCount++;
                    statsA[1]++;
                    this.lastMatchKind = cell1Kind;
                    index = 0;
                    // Negating all six takes them out of the four pass that follows.
                    while (index < 6) {
                        this.marks[this.matchCoords[index][0]][this.matchCoords[index][1]] =
                                -this.marks[this.matchCoords[index][0]][this.matchCoords[index][1]];
                        index++;
                    }
                }
            }
        }
        // Fours run last so they use only cells the five and cross passes left. count is not reset
        // here; it only decides whether the first cell continues a run, and that cell starts a
        // count of 1 either way.
        runLength = 0;
        col = 0;
        while (col < 8) {
            row = 0;
            while (row < 10) {
                TileAnimator tile = this.tiles[row][col];
                groupId = tile.bonus;
                if ((markValue = this.marks[row][col]) > 0 && groupId > 0
                        && groupId < 1000) {
                    if (groupId == count) {
                        ++runLength;
                        if (runLength == 4) {
                            this.marks[row - 3][col] = -markValue;
                            this.marks[row - 2][col] = -markValue;
                            this.marks[row - 1][col] = -markValue;
                            this.marks[row][col]      = -markValue;
                            this.newKinds[row - 1][col] = 8;
                            matchCount++;
                            statsA[2]++;
                            count   = -1;
                            runLength = 0;
                        }
                    } else {
                        count   = groupId;
                        runLength = 1;
                    }
                } else {
                    count   = groupId;
                    runLength = 1;
                }
                row++;
            }
            runLength = 0;
            col++;
        }
        runLengthColWise = 0;
        col = 0;
        while (col < 10) {
            row = 0;
            while (row < 8) {
                TileAnimator tile = this.tiles[col][row];
                groupId = tile.bonus;
                if ((markValue = this.marks[col][row]) > 0 && groupId > 0
                        && groupId < 1000) {
                    if (groupId == count) {
                        runLengthColWise++;
                        if (runLengthColWise == 4) {
                            this.marks[col][row - 3] = -markValue;
                            this.marks[col][row - 2] = -markValue;
                            this.marks[col][row - 1] = -markValue;
                            this.marks[col][row]      = -markValue;
                            this.newKinds[col][row - 1] = 8;
                            matchCount++;
                            statsA[2]++;
                            count   = -1;
                            runLengthColWise = 0;
                        }
                    } else {
                        count   = groupId;
                        runLengthColWise = 1;
                    }
                } else {
                    count   = groupId;
                    runLengthColWise = 1;
                }
                row++;
            }
            runLengthColWise = 0;
            col++;
        }
        return matchCount;
    }

    /**
     * Starts the two tiles moving toward each other's cell without changing tiles; each offset is
     * the other cell's pixel position minus its own, built from Dblduk.columnX plus 8 on x and 48
     * on y. Always returns true.
     */
    public final boolean setSwapOffsets(int x1, int y1, int x2, int y2) {
        int         srcPixX     = Dblduk.columnX[x1] + 8;
        int         srcPixY     = Dblduk.columnX[y1] + 48;
        int         dstPixX     = Dblduk.columnX[x2] + 8;
        int         dstPixY     = Dblduk.columnX[y2] + 48;
        TileAnimator src        = this.tiles[x1][y1];
        TileAnimator dst        = this.tiles[x2][y2];
        src.startMoving(dstPixX - srcPixX, dstPixY - srcPixY);
        dst.startMoving(srcPixX - dstPixX, srcPixY - dstPixY);
        boolean flag  = true;
        return flag;
    }

    /**
     * Exchanges the two grid entries, then starts each tile returning with an offset pointing at
     * the slot it just left.
     */
    public final void swapTiles(int x1, int y1, int x2, int y2) {
        TileAnimator temp = this.tiles[x1][y1];
        this.tiles[x1][y1] = this.tiles[x2][y2];
        this.tiles[x2][y2] = temp;
        int         aPosX   = Dblduk.columnX[x1] + 8;
        int         aPosY   = Dblduk.columnX[y1] + 48;
        int         bPosX   = Dblduk.columnX[x2] + 8;
        int         bPosY   = Dblduk.columnX[y2] + 48;
        TileAnimator a      = this.tiles[x1][y1];
        TileAnimator b      = this.tiles[x2][y2];
        a.startReturning(bPosX - aPosX, bPosY - aPosY);
        b.startReturning(aPosX - bPosX, aPosY - bPosY);
    }

    /**
     * Sets only the mode of every tile, to MODE_IDLE; kinds and dirty flags are untouched.
     */
    public final void resetTileStates() {
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 10) {
                this.tiles[col][row].mode = TileAnimator.MODE_IDLE;
                col++;
            }
            row++;
        }
    }

    /**
     * Exchanges the two grid entries, resets both tiles in their new slots and adds one to
     * swapCount. Always returns 0.
     */
    public final int swapTilesCounted(int x1, int y1, int x2, int y2) {
        int     a      = 0;
        int     b      = 0;
        int[]   info   = new int[2];
        TileAnimator animatorA  = null;
        TileAnimator animatorB  = null;
        TileAnimator temp       = this.tiles[x1][y1];
        this.tiles[x1][y1] = this.tiles[x2][y2];
        this.tiles[x2][y2] = temp;
        animatorA = this.tiles[x1][y1];
        animatorA.reset();
        animatorB = this.tiles[x2][y2];
        animatorB.reset();
        this.swapCount++;
        return 0;
    }

    /**
     * Sets only the dirty flag of every cover.
     */
    public final void uncoverAll(int a, int b, int c, int d) {
        int     col     = 0;
        int     row     = 0;
        int     tileType = 0;
        byte    kind    = 0;
        row = 0;
        while (row < 8) {
            col = 0;
            while (col < 10) {
                Cell cover  = this.covers[col][row];
                cover.dirty = true;
                col++;
            }
            row++;
        }
    }

    /**
     * Flags dirty the covers in the 3 by 3 square around (x, y), clamped to the board.
     */
    public final void uncoverNeighbors(int col, int row) {
        int     minCol  = Math.max(0, col - 1);
        int     maxCol  = Math.min(col + 1, 9);
        int     minRow  = Math.max(0, row - 1);
        int     maxRow  = Math.min(row + 1, 7);
        int     xx  = minCol;
        while (xx <= maxCol) {
            int yy = minRow;
            while (yy <= maxRow) {
                Cell cover  = this.covers[xx][yy];
                cover.dirty = true;
                yy++;
            }
            xx++;
        }
    }

    /**
     * Puts every cover back to step 0 and phase 0 and flags it dirty, so each again counts as a
     * hit in the scoring passes.
     */
    public final void resetCovers() {
        int     col = 0;
        int     row = 0;
        row = 0;
        while (row < 8) {
            col = 0;
            while (col < 10) {
                Cell cover      = this.covers[col][row];
                cover.step = 0;
                cover.dirty      = true;
                cover.phase      = 0;
                col++;
            }
            row++;
        }
    }


    /**
     * Scratch for computeScore: per group id, column 0 the id, column 1 the tiles with ids under
     * 1000, column 2 the hits.
     */
    private int[][]   scoreRows;
    /**
     * Score entries keyed by tier in column 0: column 1 tile count, column 2 hits from matched
     * lines and groups, column 3 the count multiplier written by recalculateScore, column 4 hits
     * added by blasts, sweeps and matchTargetKind.
     */
    public int[][]    scoreTable;
    /**
     * Group id of the first swapped cell in the last cross pattern; revealCell files sweep hits
     * under it.
     */
    public int        lastMatchKind;
    public String     scoreText;
    public boolean    scoreReady;
    public int        totalScore;
    public int        gainedScore;
    public int        penalty;
    /**
     * Incremented by swapTilesCounted.
     */
    public int        swapCount;
    /**
     * The swap found by trySwapForMatch or tryAutoSwap, as two {x, y} cells.
     */
    public int[][]    swapPositions;
    /**
     * Set by computeScore; chooses combined or per-entry pricing in recalculateScore.
     */
    public boolean    cascadeMode;
    /**
     * Set by scanMatches from its id counter, less one per merged group.
     */
    public int        pendingRemovals;
    /**
     * Tier for type-9 scoring; markLine sets it to 500 and matchTargetKind files its results under
     * it.
     */
    public int        activeSlot;
    public boolean    needsRedraw;
}
