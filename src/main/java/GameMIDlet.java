/*
 * Drives a MIDlet game through one background thread that measures frame time, chooses what to run
 * and paints synchronously each loop pass. When gameRunning is true, a built-in state machine runs
 * in order: locale list, sound prompt, then the subclass game. When gameRunning is false, the
 * selected Screen gets applyPendingSwitch, tick and update calls. Key and command events from the
 * canvas go to the same screen or state machine, and the settings value is read once at
 * construction and written back when the loop exits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, Screen
{
  /**
   * Time in ms since the last resetTiming, accumulated from raw frame gaps that are never capped.
   */
  private int elapsedTotal = -1;
  private long lastFrameTime = -1L;
  private int frameIndex = -1;
  /**
   * Ring of the last eight capped frame times; frameTimeSum always equals their total, so
   * measureElapsed can average without re-summing.
   */
  private int[] frameTimes;
  private int frameTimeSum = -1;
  /**
   * Screen chosen for the current loop pass; it stays null while gameRunning is true, and that is
   * what routes paint, keys and commands to the state machine.
   */
  private Screen currentScreen;
  protected CommandRegistry canvas;
  protected MidiPlayer soundPlayer;
  protected DialogScreen dialogScreen;
  protected HighScores highScores;
  private boolean exitRequested;
  private boolean started;
  private boolean destroyed;
  private boolean paused;
  private boolean storageClosed;
  private boolean fullRedraw;
  /**
   * Set only inside requestRepaint, so paintFrame ignores system-initiated paints and draws only
   * when the game thread asks.
   */
  public boolean repainting;
  /**
   * Set after a completed paint; the loop calls update on the current screen only once per
   * painted frame and then clears it.
   */
  private boolean needsRepaint;
  /**
   * Cleared when no stored settings record exists, which makes state 1 show the locale list; when
   * true, state 1 skips straight to 2.
   */
  private boolean settingsLoaded = true;
  private boolean gameRunning;
  /**
   * Menu state: -1 not started, 1 locale list, 2 sound prompt, 3 game running.
   */
  public int state = -1;
  /**
   * Command received on the event thread, consumed and cleared by updateMenu on the game thread.
   */
  private Command pendingCommand;
  private boolean soundPromptBuilt;
  private Command selectCommand;
  private Command backCommand;
  private int localeCount;
  String[] localeLabels;
  private boolean listBuilt;
  private Thread gameThread;
  public static int screenWidth;
  public static int screenHeight;
  private static GameMIDlet instance;
  
  /**
   * Builds the canvas, sound player and dialog screen, reads the stored locale setting and loads
   * text before creating the menu; any failure abandons construction silently.
   */
  public GameMIDlet() {
    instance = this;
    try {
      frameTimes = new int[8];
      resetTiming();
      
      canvas = ObjectFactory.createCommandRegistry();
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      
      soundPlayer = ObjectFactory.createMidiPlayer();
      soundPlayer.setEnabled(false);
      
      dialogScreen = new DialogScreen(canvas);
      
      DataInputStream stream;
      // The settings record holds one int; it is stored as SaveData value 2 and written back from
      // that same slot on exit.
      if ((stream = SaveData.openReader("settings")) != null)
      {
        SaveData.setIntValue(2, stream.readInt());
        stream.close();
      } else {
        settingsLoaded = false;
      }
      SaveData.closeStreams();
      
      TextResources.init();
      
      if (TextResources.getLocaleNames().length == 1) {
        SaveData.setCounter(2, 1);
      }
      
      Dialogs.init(dialogScreen.getValues());
      SaveData.setCounter(4, 1);
      
      highScores = ObjectFactory.createHighScores();
      highScores.init(this, dialogScreen, canvas);
      SaveData.setCounter(6, 1);
    }
    catch (Throwable ex) {
      return;
    }
  }
  
  public static final GameMIDlet getInstance() {
    return instance;
  }
  
  private void closeStorage() {
    if (!storageClosed)
    {
      TextResources.close();
      storageClosed = true;
    }
  }
  
  /**
   * The first call runs onStart and onInit before the canvas is attached and the thread is
   * started; later calls after a pause only resume.
   */
  protected final void startApp() {
    try {
      if (started) {
        resumeGame();
      }
      else {
        gameRunning = true;
        onStart();
        onInit();
        
        canvas.midlet = this;
        canvas.setActive(true);
        
        gameThread = new Thread(this);
        gameThread.start();
        started = true;
      }
    } catch (Throwable ex) {}
  }
  
  /**
   * Stops sound and sets paused, so the loop keeps yielding without updating or painting until
   * resumeGame.
   */
  protected final void pauseApp() {
    try {
      soundPlayer.reset();
      paused = true;
      onPause();
    } catch (Throwable ex) {}
  }
  

  protected final void resumeGame()
  {
    try
    {
      SaveData.backdropReady = true;
      // Restarting the frame clock here keeps the time spent paused out of the next frame's
      // elapsed value.
      lastFrameTime = System.currentTimeMillis();
      paused = false;
      if (state != -1) {
        Dialogs.scroll(0);
      }
    } catch (Throwable ex) {}
  }
  
  /**
   * Setting exitRequested and joining waits for run() to save settings and call onSave/onStop;
   * destroyed stops run() from also calling notifyDestroyed. The wait is bounded: when the system
   * calls this on the thread that paints, run() may be waiting in serviceRepaints for that thread,
   * and it saves once this returns.
   */
  protected final void destroyApp(boolean unconditional) {
    try {
      destroyed = true;
      exitRequested = true;
      if (gameThread != null) {
        gameThread.join(2000);
        gameThread = null;
      }
    } catch (Throwable ex) {}
  }
  
  /**
   * Each pass: average the frame time, pick a screen, let it run, then paint synchronously;
   * sleeping 40 ms between passes gives the event thread a turn and keeps a pass near the 40 ms
   * frame that the timing and the animations assume; with no pause, a fast host's passes take
   * under a millisecond and average to an elapsed time of 0.
   */
  public final void run() {
    try {
      int elapsed;
      while (!exitRequested)
      {
        if (!paused)
        {
          elapsed = measureElapsed();
          
          currentScreen = selectScreen();
          if (currentScreen != null) {
            currentScreen.applyPendingSwitch();
            
            // Selecting again after applyPendingSwitch detects a screen switch requested there; a
            // switch calls onEnter on the incoming screen and restarts timing so the new screen
            // does not see the old screen's elapsed time.
            Screen next = selectScreen();
            if (currentScreen == next)
            {
              if (currentScreen == dialogScreen)
              {
                applySoundSetting();
              }
            }
            else
            {
              if (next != null) {
                next.onEnter();
                resetTiming();
              }
              currentScreen = next;
            }
            
            if ((!exitRequested) && (!paused))
            {
              if (currentScreen != this) {
                tick(elapsed, elapsedTotal);
              }
              // update runs only after a paint has completed, since paintFrame is what sets
              // needsRepaint.
              if (needsRepaint) {
                currentScreen.update(elapsed, elapsedTotal);
                needsRepaint = false;
              }
              
              // Painting is synchronous: serviceRepaints returns only after paintFrame has run on
              // this frame's state.
              requestRepaint();

            }
            
          }
          else if (gameRunning) {
            // In menu mode, a false result means the game has just ended, so no repaint is done
            // for that pass.
            boolean handled = updateMenu(elapsed, elapsedTotal);
            if ((!exitRequested) && (!paused) && (handled)) {
              requestRepaint();
            }
          }
        }
        
        try
        {
          Thread.sleep(40);
        } catch (Exception ex) {}
      }
      
      // Persists the locale setting before the subclass save and stop hooks, then closes text
      // storage.
      if (exitRequested)
      {
        soundPlayer.reset();
        
        DataOutputStream stream;
        (stream = SaveData.openWriter("settings")).writeInt(SaveData.getIntValue(2));
        stream.close();
        SaveData.closeStreams();
        
        onSave();
        onStop();
        closeStorage();
        
        if (!destroyed) {
          notifyDestroyed();
        }
      }
    } catch (Throwable ex) {}
  }
  
  /**
   * The repainting flag brackets repaint and serviceRepaints so only paints triggered from here
   * draw anything.
   */
  public final void requestRepaint() {
    repainting = true;
    canvas.repaint();
    canvas.serviceRepaints();
    repainting = false;
  }
  
  public final void paintFrame(Graphics graphics) {
    if (!repainting) { return;
    }
    if (currentScreen != null) {
      // The backdrop is painted before the screen itself while SaveData.backdropReady is set;
      // resumeGame sets it after a pause.
      if ((currentScreen != this) && (SaveData.backdropReady)) {
        paintBackdrop(graphics);
      }
      currentScreen.paint(graphics, fullRedraw);
    }
    else if (gameRunning) {
      paintMenu(graphics);
    }
    
    needsRepaint = true;
  }
  
  public final void keyPressed(int keyCode) {
    int action = 0;
    
    try
    {
      action = canvas.getGameAction(keyCode);
    } catch (Exception ex) {}
    if (currentScreen != null) {
      currentScreen.onKeyPressed(keyCode, action);
    }
    else if (gameRunning) {
      handleMenuKey(keyCode, action);
    }
  }
  
  public final void keyReleased(int keyCode) {
    if (currentScreen != null) {
      canvas.getGameAction(keyCode);
    }
  }
  
  public final void keyRepeated(int keyCode) {
    if (currentScreen != null) {
      canvas.getGameAction(keyCode);
    }
  }
  
  /**
   * While the state machine runs, commands are queued for updateMenu; in state 3 they also act
   * like the 5 key with the fire action, which reaches the game's onKeyPressed.
   */
  public final void commandAction(Command command) {
    if (currentScreen != null) {
      currentScreen.onCommand(command);
    }
    else if (gameRunning) {
      pendingCommand = command;
      if (state == 3) {
        handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
      }
    }
  }
  
  protected abstract void onStart();
  
  protected abstract void onPause();
  
  protected abstract void onStop();
  
  protected abstract void onInit();
  
  protected abstract void onSave();
  
  protected abstract void onMenuStart();
  
  protected abstract void onMenuEnd();
  
  protected abstract boolean updateGame(int elapsed, int total);
  
  protected abstract void paintGame(Graphics graphics);
  
  protected abstract void paintBackdrop(Graphics graphics);
  
  protected abstract void tick(int elapsed, int total);
  
  protected abstract void applySoundSetting();
  
  public abstract int[][] getScoreTables();
  
  public abstract String getText(int type, int index, int value);
  
  public abstract void onKeyPressed(int keyCode, int action);
  
  private void initMenu() {
    onMenuStart();
  }
  
  private void exitMenu() {
    onMenuEnd();
  }
  
  /**
   * Only state 1 (locale list) and state 3 (game) react to keys; the other states ignore them.
   */
  private void handleMenuKey(int keyCode, int action) {
    switch (state) {
    case 0: 
      break;
    case 1: 

      // SaveData.selectedItem is the highlighted locale index and stays within 0..localeCount-1;
      // each move scrolls the list and replaces the select command so its label shows the newly
      // highlighted locale's name.
      if ((keyCode == Canvas.KEY_NUM8) || (action == Canvas.DOWN)) { if (SaveData.selectedItem < localeCount - 1)
        {
          SaveData.selectedItem += 1;
          Dialogs.scroll(1);
          canvas.removeCommand(selectCommand);
          selectCommand = new Command(localeLabels[SaveData.selectedItem], Command.OK, 1);
          canvas.addCommand(selectCommand, null);
        }
      }
      else if ((keyCode == Canvas.KEY_NUM2) || (action == Canvas.UP))
      {
        if (SaveData.selectedItem > 0)
        {
          SaveData.selectedItem -= 1;
          Dialogs.scroll(-1);
          canvas.removeCommand(selectCommand);
          selectCommand = new Command(localeLabels[SaveData.selectedItem], Command.OK, 1);
          canvas.addCommand(selectCommand, null);
        }
      }
      else if ((keyCode == Canvas.KEY_NUM5) || (action == Canvas.FIRE))
      {
        // Confirming only queues the select command; updateMenu on the game thread applies the
        // choice.
        pendingCommand = selectCommand;
      }
      break;
    case -1: 
    case 2: 
      break;
    case 3: 
      onKeyPressed(keyCode, action);
      break;
    }
    
  }
  
  /**
   * Advances the menu state machine once per pass and returns whether a repaint is wanted.
   */
  private boolean updateMenu(int elapsed, int elapsedTotal)
  {
    boolean result = true;
    Dialogs.scroll(0);
    switch (state) {
    case -1: 
      initMenu();
      state = 1;
      // Recursing lets state 1 set up in the same pass that ran onMenuStart, instead of waiting a
      // frame.
      result = updateMenu(elapsed, elapsedTotal);
      break;
    case 1: 
      if (settingsLoaded) {
        state = 2;
      } else if (!listBuilt) {
        // For each locale, its string 5 is loaded to build a command label; the list itself shows
        // the raw locale names.
        String[] names = TextResources.getLocaleNames();
        localeCount = names.length;
        localeLabels = new String[localeCount];
        
        for (int i = 0; i < localeCount; i++)
        {
          TextResources.loadLocale(i);
          localeLabels[i] = TextResources.getString(5);
        }
        
        Dialogs.openMenu(names.length, null, -1, 1, 0, 0, screenWidth, screenHeight, null);
        
        for (int i = 0; i < names.length; i++) {
          Dialogs.setMenuItem(i, null, names[i], 0);
        }
        // Starts on the locale findLocaleIndex reports, or on the first entry when it returns -1.
        SaveData.selectedItem = TextResources.findLocaleIndex();
        if (SaveData.selectedItem == -1) {
          SaveData.selectedItem = 0;
        }
        
        selectCommand = new Command(localeLabels[SaveData.selectedItem], Command.OK, 1);
        canvas.addCommand(selectCommand, null);
        
        Dialogs.scroll(0);
        listBuilt = true;
      } else if (pendingCommand != null) {
        if (pendingCommand == selectCommand) {
          Dialogs.close();
          canvas.removeCommand(selectCommand);
          selectCommand = null;
          TextResources.loadLocale(SaveData.selectedItem);
          SaveData.setIntValue(2, SaveData.selectedItem);
          state = 2;
        }
        pendingCommand = null;
      }
      break;
    case 2: 
      // Builds the prompt once with two commands from strings 11 and 12 and an image box showing
      // string 13.
      if (!soundPromptBuilt) {
        selectCommand = new Command(TextResources.getString(11), Command.OK, 1);
        backCommand = new Command(TextResources.getString(12), Command.CANCEL, 1);
        canvas.addCommand(selectCommand, null);
        canvas.addCommand(backCommand, null);
        
        Dialogs.openMessage(TextResources.getImage(-2147483647), -1, 1, 0, 0, screenWidth, screenHeight, null);
        Dialogs.setText(TextResources.getString(13));
        soundPromptBuilt = true;
      }
      else if (pendingCommand != null)
      {
        // Select stores 0 in setting 3 and enables sound, back stores 1 and disables it; any
        // pending command closes the prompt and moves to state 3.
        if (pendingCommand == selectCommand) {
          SaveData.setIntValue(3, 0);
          if (soundPlayer != null) {
            soundPlayer.setEnabled(true);
          }
        }
        else if (pendingCommand == backCommand) {
          SaveData.setIntValue(3, 1);
          if (soundPlayer != null) {
            soundPlayer.setEnabled(false);
          }
        }
        Dialogs.close();
        canvas.removeCommand(selectCommand);
        canvas.removeCommand(backCommand);
        selectCommand = null;
        backCommand = null;
        state = 3;
      }
      break;
    case 3: 
      // A false result from updateGame ends the game: onMenuEnd runs, the state resets to -1 and
      // gameRunning is cleared, so selectScreen starts choosing screens from the next pass.
      if (!updateGame(elapsed, elapsedTotal)) {
        exitMenu();
        state = -1;
        gameRunning = false;
        result = false;
        SaveData.setActiveScreen(0);
      }
      break;
    }
    return result;
  }
  
  private void paintMenu(Graphics graphics) {
    switch (state) {
    case -1: 
      break;
    case 1: 
      Dialogs.paint(graphics);
      break;
    case 2: 
      Dialogs.paint(graphics);
      break;
    case 3: 
      paintGame(graphics);
    }
  }
  
  /**
   * Seeds all eight slots with 40 ms (sum 320), so the first averages read 40 until real samples
   * replace them.
   */
  protected final void resetTiming() {
    elapsedTotal = 0;
    lastFrameTime = System.currentTimeMillis();
    frameIndex = 0;
    for (int i = 0; i < 8; i++) {
      frameTimes[i] = 40;
    }
    frameTimeSum = 320;
  }
  
  // Returns the average of the last eight frame times, each capped at 500 ms
  private int measureElapsed() {
    long now = System.currentTimeMillis();
    int elapsed = (int)(now - lastFrameTime);
    // elapsedTotal takes the raw gap, while the ring takes the capped one: a 900 ms gap adds 900
    // to the total, but after a reset the ring sum becomes 320 - 40 + 500 = 780, returning 97.
    elapsedTotal += elapsed;
    lastFrameTime = now;
    
    if (elapsed > 500) {
      elapsed = 500;
    }
    frameTimeSum -= frameTimes[frameIndex];
    frameTimeSum += elapsed;
    frameTimes[frameIndex] = elapsed;
    // Masking with 7 wraps the slot index from 7 back to 0.
    frameIndex = frameIndex + 1 & 0x7;
    return frameTimeSum >> 3;
  }
  
  /**
   * Returns null while the state machine runs; otherwise SaveData.getActiveScreen picks the screen:
   * 2 highScores, 0 dialogScreen, 1 this, 4 requests exit, and any other value keeps the current
   * screen.
   */
  private Screen selectScreen() {
    if (gameRunning) {
      return null;
    }
    
    switch (SaveData.getActiveScreen())
    {
    case 2: 
      return highScores;
    case 0: 
      return dialogScreen;
    case 1: 
      return this;
    case 4: 
      exitRequested = true;
      return null;
    case 3: 
      return currentScreen;
    }
    return currentScreen;
  }
}
