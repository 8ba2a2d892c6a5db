/*
 * Animates a single board tile. mode selects a behaviour, the start methods set a mode and a
 * target offset, and update advances time and sets dirty when the tile may need repainting. posX
 * and posY are pixel offsets from the tile's rest position. Forward moves slide from 0 toward the
 * target, while returns and timed moves jump to the target and slide back to 0. Blank tiles also
 * run an idle animation after a random delay, and sweeper tiles drift sideways.
 */
import java.util.Random;

public final class TileAnimator
{
  // Animation mode constants
  public static final int MODE_IDLE            = 0;
  public static final int MODE_SWAP_FORWARD    = 1;
  public static final int MODE_MOVED           = 2;
  public static final int MODE_PULSE           = 3;
  public static final int MODE_BOUNCE          = 4;
  public static final int MODE_RETURN          = 5;
  public static final int MODE_FALL_IN         = 6;
  public static final int MODE_GONE            = 7;
  public static final int MODE_SWEEP           = 8;

  // Tile type constants
  public static final int TYPE_EMPTY           = 0;
  public static final int TYPE_BASIC           = 1;
  public static final int TYPE_SWEEPER_LEFT    = 10;
  public static final int TYPE_SWEEPER_RIGHT   = 11;
  public static final int TYPE_BLANK           = 12;

  /**
   * One generator shared by every tile, seeded once from the clock.
   */
  public static Random random = new Random(System.currentTimeMillis());

  public byte tileType       = TYPE_BASIC;
  public int  mode           = MODE_IDLE;
  public int  stage;                         // animation frame index
  /**
   * Milliseconds into the current frame-based animation: idle, pulse or bounce.
   */
  private int elapsed;
  /**
   * Milliseconds into the current slide or sweep.
   */
  private int progress;
  /**
   * Set whenever the tile changes; this class never clears it.
   */
  public boolean dirty       = true;
  public int  posX;                          // current display X (px)
  public int  posY;                          // current display Y (px)
  private int targetX;
  private int targetY;
  public int  duration       = 1000;         // total duration of MODE_FALL_IN in ms
  /**
   * Idle delay in ms before a blank tile animates.
   */
  private int threshold      = 1000;
  /**
   * Milliseconds a blank tile has waited in MODE_IDLE.
   */
  private int counter;
  public int  bonus;
  public int  flash;
  public int  hits;

  public TileAnimator()
  {
    threshold = random.nextInt();
    if ( threshold < 0 ) { threshold = -threshold; }
    // A nonnegative draw gives a first delay of 16000 to 31999 ms.
    threshold = threshold % 16000 + 16000;
  }

  public final void update( int deltaMs, int total )
  {
    switch ( mode )
    {
      // IDLE - blank tiles animate after a random delay
      case MODE_IDLE:
        if ( tileType == TYPE_BLANK )
        {
          counter += deltaMs;
          // Example: elapsed 450 gives stage 2; the stage is capped at 4, and after 800 ms the
          // cycle restarts.
          if ( counter > threshold )
          {
            elapsed += deltaMs;

            // restart the delay after a full animation cycle
            if ( elapsed > 800 )
            {
              elapsed   = 0;
              counter   = 0;
              threshold = random.nextInt();
              if ( threshold < 0 ) { threshold = -threshold; }
              // Later delays are 4000 to 13999 ms for a nonnegative draw.
              threshold = threshold % 10000 + 4000;
            }

            stage = elapsed / 200;
            if ( stage > 4 )
            {
              stage = 4;
            }

            dirty = true;
            return;
          }
        }
        break;

      // SWAP_FORWARD - slide from origin to target over 300 ms
      case MODE_SWAP_FORWARD:
        // A tile already at its target finishes at once; for example, a target of (0, 0) from rest
        // never slides.
        if ( posX == targetX && posY == targetY )
        {
          // already there — snap and signal done
          posX = targetX;
          posY = targetY;
          mode = MODE_MOVED;
        }
        else
        {
          // clamp delta to 50 ms to prevent large jumps on slow frames
          if ( deltaMs > 50 ) { progress += 50; }
          else                { progress += deltaMs; }

          if ( progress >= 300 )
          {
            posX = targetX;
            posY = targetY;
            mode = MODE_MOVED;
          }
          else
          {
            // Linear from 0 to the target, e.g. target 16 at progress 150 gives 8.
            posX = progress * targetX / 300;
            posY = progress * targetY / 300;
          }
        }

        dirty = true;
        return;

      // PULSE: loop through stages 1-2
      case MODE_PULSE:
        elapsed += deltaMs;
        if ( elapsed >= 400 )
        {
          elapsed = elapsed % 400;
        }

        // Example: elapsed 250 gives stage 2; the wrap at 400 keeps the stage at 1 or 2.
        stage = 1 + elapsed / 200;
        dirty = true;
        return;

      // BOUNCE: stages 3-5, then GONE (blank tiles go there at once)
      case MODE_BOUNCE:
        if ( tileType != TYPE_BLANK )
        {
          elapsed += deltaMs;
          if ( elapsed > 600 )
          {
            mode    = MODE_GONE;
            elapsed = elapsed % 600;
            stage   = 5;
          }
          else
          {
            stage = 3 + elapsed / 200;
          }
          // An elapsed value of exactly 600 gives 3 + 3 = 6, which is clamped to 5.
          if ( stage >= 6 )
          {
            stage = 5;
          }
        }
        else
        {
          mode = MODE_GONE;
        }
        dirty = true;
        return;

      // RETURN - slide from target back to origin over 300 ms
      case MODE_RETURN:
        if ( posX == 0 && posY == 0 )
        {
          // reached rest position — finish
          posX = 0;
          posY = 0;
          mode = MODE_MOVED;
        }
        else
        {
          // Unlike the forward slide, a long frame is not capped at 50 ms here.
          progress += deltaMs;
          if ( progress >= 300 )
          {
            posX = 0;
            posY = 0;
            mode = MODE_MOVED;
          }
          else
          {
            // Example: target 16 at progress 100 gives 16 - 5 = 11, using integer division.
            posX = targetX - progress * targetX / 300;
            posY = targetY - progress * targetY / 300;
          }
        }

        dirty = true;
        return;

      // FALL_IN: custom duration slide back to origin
      case MODE_FALL_IN:
        if ( posX == 0 && posY == 0 )
        {
          posX = 0;
          posY = 0;
          mode = MODE_MOVED;
        }
        else
        {
          progress += deltaMs;
          // With a duration of 0 this test holds at once, so the division below never runs.
          if ( progress >= duration )
          {
            posX = 0;
            posY = 0;
            mode = MODE_MOVED;
          }
          else
          {
            posX = targetX - progress * targetX / duration;
            posY = targetY - progress * targetY / duration;
          }
        }

        dirty = true;
        return;

      // SWEEP: horizontal drift for sweeper tiles
      case MODE_SWEEP:
        if ( tileType == TYPE_SWEEPER_LEFT || tileType == TYPE_SWEEPER_RIGHT )
        {
          if ( deltaMs > 50 ) { progress += 50; }
          else                { progress += deltaMs; }

          // Grows with progress and has no end here; e.g. progress 400 gives 20 px, negated for
          // TYPE_SWEEPER_LEFT.
          posX = progress * 10 / 200;
          if ( tileType == TYPE_SWEEPER_LEFT )
          {
            posX = -posX;
          }
          posY = 0;
        }

        dirty = true;
        break;

      default:
        break;
    }
  }

  public final void setTileType( byte type )
  {
    // Types outside 0..12 are ignored; mode is left unchanged either way.
    if ( type >= TYPE_EMPTY && type <= TYPE_BLANK )
    {
      tileType = type;
      stage    = 0;
      elapsed  = 0;
    }
  }

  /**
   * elapsed, progress and counter are kept.
   */
  public final void reset()
  {
    mode   = MODE_IDLE;
    stage  = 0;
    dirty  = true;
    posX   = 0;
    posY   = 0;
    targetX = 0;
    targetY = 0;
  }

  public final void startBounce()
  {
    mode    = MODE_BOUNCE;
    elapsed = 0;
    dirty   = true;
  }

  public final void startPulse()
  {
    mode    = MODE_PULSE;
    elapsed = 0;
    dirty   = true;
  }

  // Start the drift for sweeper tiles
  public final void prepareSpecial()
  {
    // Only the two sweeper types enter MODE_SWEEP; other types keep their current mode.
    if ( tileType >= TYPE_EMPTY && tileType < TYPE_BLANK )
    {
      switch ( tileType )
      {
        case TYPE_SWEEPER_LEFT:
        case TYPE_SWEEPER_RIGHT:
          mode    = MODE_SWEEP;
          targetX = 0;
          progress = 0;
          break;

        default:
          break;
      }
    }
  }

  // Start slide forward
  public final void startMoving( int x, int y )
  {
    // posX is not set, so the first tick jumps to progress * target / 300, near 0. If the tile
    // already sits at the target, it finishes at once.
    targetX  = x;
    targetY  = y;
    mode     = MODE_SWAP_FORWARD;
    progress = 0;
  }

  // Start slide back to origin
  public final void startReturning( int x, int y )
  {
    targetX = x;
    targetY = y;
    // The tile jumps to the target and then slides back to 0 over 300 ms.
    posX    = targetX;
    posY    = targetY;
    mode    = MODE_RETURN;
    progress = 0;
  }

  // Custom-duration slide
  public final void startTimedMove( int x, int y, int durationMs )
  {
    targetX  = x;
    targetY  = y;
    posX     = targetX;
    posY     = targetY;
    mode     = MODE_FALL_IN;
    progress = 0;
    // This duration replaces the 300 ms used by the other slides, and stage restarts at 0.
    duration = durationMs;
    stage    = 0;
  }
}
