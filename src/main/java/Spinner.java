/*
 * Draws a 16x16 indicator from a horizontal strip image of 16 px frames, clipped to one frame at
 * an offset from Dblduk.boardX/boardY. In mode 1 it cycles frames 0 to 2; in mode 2 it holds frame
 * 3; in mode 0 it is not drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spinner
{
  public int mode = 0;
  private int frame;
  private int angle;
  private int posX = 8;
  private int posY = 48;
  static Image spinnerImage;
  
  public Spinner() {
    spinnerImage = TextResources.getImage(-2147483625);
  }
  
  /**
   * In mode 1 the angle wraps every 375 ms and gives frames of 125 ms each; 300 + 100 = 400 wraps
   * to 25, which is frame 0.
   */
  public final void update(int mills, int seconds) {
    switch (mode) {
    case 0: 
      break;
    case 1: 
      angle += mills;
      if (angle >= 375) {
        angle %= 375;
      }
      frame = (angle / 125);
      break;
    case 2: 
      frame = 3;
    }
  }
  
  public final void paint(Graphics graphics, boolean forced) {
    if (mode != 0) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      

      graphics.clipRect(Dblduk.boardX + posX, Dblduk.boardY + posY, 16, 16);
      


      // Shifting the strip left by frame*16 places the chosen frame inside the clip.
      graphics.drawImage(spinnerImage, Dblduk.boardX + posX - frame * 16, Dblduk.boardY + posY, 20);
      
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  

  /**
   * Setting the current mode again does nothing, so an animation in progress is not restarted.
   */
  public final void setMode(int newMode)
  {
    if (mode == newMode) { return;
    }
    switch (newMode) {
    case 1: 
      frame = 0;
      angle = 0;
      break;
    case 2: 
      frame = 3;
    }
    
    mode = newMode;
  }
  
  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }
}
