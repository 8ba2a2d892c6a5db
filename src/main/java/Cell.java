/**
 * Runs a three-phase, 150 ms-per-phase animation while step is 1, switching step to 2 once 450 ms
 * have passed; dirty flags a needed redraw, and reset restarts it.
 */
public final class Cell
{
  public byte marker;
  public int phase;
  
  public Cell() {
    step = 0;
    dirty = true;
  }
  
  public int step; private int elapsed;
  public boolean dirty;
  
  public final void advance(int mills, int seconds) {
    if (step == 1) {
      elapsed += mills;
      
      if (elapsed >= 450) {
        step = 2;
        elapsed %= 450;
      }
      
      phase = (elapsed / 150);
      if (phase >= 3) {
        phase = 2;
      }
      dirty = true;
    }
  }
  
  public final void reset(int newStep) {
    step = newStep;
    phase = 0;
    elapsed = 0;
    dirty = true;
  }
}
