/*
 * Animates a text panel sliding horizontally toward a target x and paints a boxed panel with a
 * header or selected image over paged dialog text. selectItem or loadText chooses a string by
 * category and item, splits it into three-line pages, and showPage lays out a text box below the
 * image. slide must be called each frame while the state is 1, 2, 5 or 6; it moves panelPos toward
 * targetX and then sets state 3 after opening or 0 after retracting. openPanel and retractPanel
 * set the start position, target and state according to movingIn.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectsPanel
{
  public Random random = new Random(System.currentTimeMillis());
  /**
   * Panel state: 1 and 2 open sliding, 3 open at rest, 4 hidden, 5 and 6 retracting, 0 idle.
   */
  public int state;
  /**
   * -1 means no selection, 0 means the single item of category 4, and 1 or more means item + 1
   * from categories 1 to 3.
   */
  public int selectedIndex;
  public boolean movingIn;
  public Font font;
  private String currentText;
  public String[] currentLines;
  public String[][] pages;
  public int pageCount;
  private int pageIndex;
  static Image headerImage;
  static Image footerImage;
  static Image boxImage;
  static Image selectedImage;
  public int[][] savedPos;
  /**
   * Two panel positions as [x, y]; entry 1 always trails entry 0 by 98 px horizontally.
   */
  public int[][] panelPos;
  public int targetX;
  private int slideSpeed;
  private int[] keyGroup1;
  private int[] keyGroup2;
  private int[] keyGroup3;
  private int[] keyGroup4;
  
  public EffectsPanel()
  {
    headerImage = TextResources.getImage(-2147483624);
    
    boxImage = TextResources.getImage(-2147483628);
    new TileBoard(-2147483630, boxImage, 10, 10);
    
    state = 0;
    
    savedPos = new int[2][2];
    panelPos = new int[2][2];
    panelPos[0][0] = -85;
    panelPos[0][1] = 160;
    panelPos[1][0] = -85;
    panelPos[1][1] = 160;
    targetX = 0;
    selectedIndex = -1;
    movingIn = false;
    
    keyGroup1 = new int[3];
    keyGroup1[0] = 78;
    keyGroup1[1] = 79;
    keyGroup1[2] = 80;
    
    keyGroup2 = new int[3];
    keyGroup2[0] = 81;
    keyGroup2[1] = 82;
    keyGroup2[2] = 83;
    
    keyGroup3 = new int[3];
    keyGroup3[0] = 84;
    keyGroup3[1] = 85;
    keyGroup3[2] = 86;
    
    keyGroup4 = new int[1];
    keyGroup4[0] = 87;
  }
  

  /**
   * Per pixel step is speed*120>>10 with speed clamped to 9..125, so a step is between 1 and 14 px
   * (speed 40 gives 4800>>10 = 4 px); overshoot is clamped to targetX.
   */
  public final void slide(int speed, int unused)
  {
    switch (state) {
    case 1: 
    case 2: 
    case 5: 
    case 6: 
      break;
    default: 
      return;
    }
    
    if (panelPos[0][0] != targetX) {
      if (speed > 125) {
        slideSpeed = 125;
      } else {
        slideSpeed = speed;
      }
      // The lower clamp of 9 keeps the step at least 1 px, so the panel always reaches its target.
      if (slideSpeed < 9) {
        slideSpeed = 9;
      }
      savedPos[0][0] = panelPos[0][0];
      savedPos[0][1] = panelPos[0][1];
      savedPos[1][0] = panelPos[1][0];
      savedPos[1][1] = panelPos[1][1];
      if (headerImage != null) {
        panelPos[1][1] = (160 + headerImage.getHeight());
      } else {
        panelPos[1][1] = 160;
      }
      if (movingIn) {
        panelPos[0][0] += slideSpeed * 120 >> 10;
        if (panelPos[0][0] > targetX) {
          panelPos[0][0] = targetX;
        }
      } else {
        panelPos[0][0] -= slideSpeed * 120 >> 10;
        if (panelPos[0][0] < targetX) {
          panelPos[0][0] = targetX;
        }
      }
      panelPos[1][0] = (panelPos[0][0] + 98);
      
      return;
    }
    
    // Reaching the target ends a retract (5 or 6) in state 0 and an open (1 or 2) in state 3.
    if ((state == 5) || (state == 6)) {
      state = 0;
    } else {
      state = 3;
    }
  }
  

  /**
   * Draws only when text is loaded and the panel is not sliding; the panel is 160 px wide and
   * centred, then shifted 2 px left (a 176 px screen gives x = 6).
   */
  public final void paintPanel(Graphics graphics, boolean flag)
  {
    if (currentLines != null)
    {
      if ((state != 1) && (state != 2) && (state != 5) && (state != 6))
      {
        int panelWidth = 160;
        int paintX = (GameMIDlet.screenWidth - panelWidth >> 1) - 2;
        int paintH;
        if (headerImage != null) {
          paintH = 140 + (2 + headerImage.getHeight());
        } else {
          // Without a header image the panel is made taller by a quarter of the screen height plus
          // 12.
          paintH = 140 + ((GameMIDlet.screenHeight >> 2) + 12);
        }
        graphics.setClip(paintX, 4, panelWidth, paintH);
        graphics.setColor(8949384);
        graphics.fillRect(paintX, 4, panelWidth, paintH);
        graphics.setColor(15790320);
        graphics.drawRect(paintX, 4, panelWidth - 1, paintH - 1);
        
        if (headerImage != null) {
          int imageX = paintX + (panelWidth - headerImage.getWidth() >> 1);
          if (selectedIndex > 0) {
            if (selectedImage != null) {
              graphics.drawImage(selectedImage, imageX, 5, 20);
            }
          } else {
            graphics.drawImage(headerImage, imageX, 11, 20);
          }
        }
        
        graphics.setColor(0);
        Dialogs.scroll(0);
        Dialogs.paint(graphics);
      }
    }
  }
  
  /**
   * Categories 1 to 3 take item 0..2 from their key group, category 5 uses keyGroup4's only entry,
   * and the rest have fixed ids; the text is split into three-line pages at 140 px width.
   */
  public final void loadText(int index, int item)
  {
    pageCount = 1;
    

    int textId = -1;
    switch (index) {
    case 0: 
      textId = 43;
      break;
    case 3: 
      textId = keyGroup3[item];
      break;
    case 4: 
      textId = 65;
      break;
    case 5: 
      textId = keyGroup4[0];
      break;
    case 1: 
      textId = keyGroup1[item];
      break;
    case 2: 
      textId = keyGroup2[item];
      break;
    case 6: 
      textId = 66;
      break;
    case 7: 
      textId = 67;
      break;
    case 8: 
      textId = 68;
      break;
    case 9: 
      textId = 69;
    }
    
    currentText = TextResources.getString(textId);
    
    pages = Dialogs.splitPages(currentText, 3, 160 - 20, font);
    pageCount = pages.length;
  }
  
  /**
   * Stores the page even when it is past the end, so repeated nextPage calls keep returning false
   * once the pages run out.
   */
  public final boolean showPage(int page) {
    pageIndex = page;
    if (pageIndex < pageCount) {
      currentLines = pages[pageIndex];
      int height = 160 - 12;
      int x = GameMIDlet.screenWidth - 160 >> 1;
      int y = 4;
      if (selectedIndex > 0) {
        if (selectedImage != null) {
          y = 4 + selectedImage.getHeight();
        } else {
          height = 160 - 12 + (GameMIDlet.screenHeight >> 2);
        }
      } else if (headerImage != null) {
        y = 4 + headerImage.getHeight();
      } else {
        height = 160 - 12 + (GameMIDlet.screenHeight >> 2);
      }
      
      // The box starts below the selected image when an item is chosen, otherwise below the
      // header; with a 30 px header, y = 34 and the box height is 148 - (17 + 4) = 127.
      Dialogs.configure(x, y, 158, height - ((y >> 1) + 4), 0, 4, null);
      Dialogs.setText(currentText);
      
      return true;
    }
    return false;
  }
  
  public final boolean nextPage() {
    return showPage(pageIndex + 1);
  }
  
  /**
   * Categories 1 to 3 store item + 1 and load image 25 + item; when select is true, the matching
   * text opens at page 0.
   */
  public final void selectItem(int index, boolean select, int item) {
    random.nextInt();
    switch (index) {
    case 0: 
      selectedIndex = -1;
      break;
    case 3: 
      selectedIndex = (item + 1);
      selectedImage = TextResources.getImage(25 + item);
      if (select) {
        loadText(3, selectedIndex - 1);
        showPage(0);
      }
      break;
    case 4: 
      selectedIndex = 0;
      if (select) {
        loadText(5, selectedIndex);
        showPage(0);
      }
      break;
    case 1: 
      selectedIndex = (item + 1);
      selectedImage = TextResources.getImage(25 + item);
      if (select) {
        loadText(1, selectedIndex - 1);
        showPage(0);
      }
      break;
    case 2: 
      selectedIndex = (item + 1);
      selectedImage = TextResources.getImage(25 + item);
      if (select) {
        loadText(2, selectedIndex - 1);
        showPage(0);
      }
      break;
    }
    if ((footerImage != null) && (selectedIndex >= 0)) {
      footerImage.getHeight();
      footerImage.getWidth();
    }
  }
  
  /**
   * Opening from the left starts at -85 and slides right to 10; otherwise it starts at 176 and
   * slides left to 100.
   */
  public final void openPanel() {
    if (movingIn) {
      panelPos[0][0] = -85;
      panelPos[1][0] = -85;
      targetX = 10;
      state = 1;
    }
    else {
      panelPos[0][0] = 176;
      panelPos[1][0] = 176;
      targetX = 100;
      state = 2;
    }
  }
  
  public final void hidePanel() {
    state = 4;
  }
  
  /**
   * The retract target is on the side matching movingIn, because slide moves right when movingIn
   * is true and left otherwise.
   */
  public final void retractPanel() {
    if (movingIn) {
      targetX = 176;
      state = 5;
    }
    else {
      targetX = -85;
      state = 6;
    }
  }
  
  /**
   * Snaps the panel straight to targetX without animating, keeping the previous position in
   * savedPos.
   */
  public final void saveLayout() {
    savedPos[0][0] = panelPos[0][0];
    savedPos[0][1] = panelPos[0][1];
    savedPos[1][0] = panelPos[1][0];
    savedPos[1][1] = panelPos[1][1];
    panelPos[0][0] = targetX;
    panelPos[1][0] = (panelPos[0][0] + 98);
  }
}
