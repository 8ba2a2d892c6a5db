/*
 * Checks a first start, an exit and a second start in fixed name order, each test going on from
 * the state the one before leaves. The first picks English and no sound; the second changes
 * options, exits and reads the record stores the exit wrote; the third restarts under another
 * class loader and reads the settings back. The last destroys that restarted MIDlet from the
 * display's event thread and checks that the game thread ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First start, exit, and the second start that reads what the first one wrote. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT
{
  @Test
  public void a_firstStartAsksLanguageAndSoundThenShowsSplashAndMenu() throws Exception {
    GameMIDlet game = Emulator.start();
    Emulator.waitFor("the language list", () -> game.state == 1 && Emulator.label(0) != null);
    assertArrayEquals(new String[] {"English", "Deutsch"}, Emulator.items());
    assertEquals("Select", Emulator.label(0));
    // Moving down to Deutsch relabels the select key at once, and 2 moves back up to English
    // before it is chosen.
    Emulator.press('8');
    assertEquals("Wählen", Emulator.label(0));
    Emulator.press('2', Emulator.LEFT_SOFT);
    Emulator.waitFor("the sound question", () -> game.state == 2 && "Play with sound?".equals(Emulator.text()));
    assertEquals("Yes", Emulator.label(0));
    assertEquals("No", Emulator.label(1));
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the splash", () -> game.state == 3);
    assertEquals("Skip", Emulator.label(1));
    // Answering No to sound leaves 1 in save-data int 3.
    assertEquals(1, SaveData.getIntValue(3));
    Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
    assertArrayEquals(new String[] {"New game", "Options", "High scores", "Help", "About", "Exit"}, Emulator.items());
  }

  @Test
  public void b_exitWritesTheRecordsAndEndsTheMidlet() throws Exception {
    Emulator.choose("Options");
    Emulator.waitFor("the options", () -> Emulator.onPage(10));
    // 8 and then 6 twice raise Difficulty from Easy to Hard; 8 and 5 switch Tips off.
    Emulator.press('8', '6', '6', '8', '5');
    assertEquals("Difficulty [Hard]", Emulator.items()[1]);
    assertEquals("Tips [Off]", Emulator.items()[2]);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
    Emulator.choose("Exit");
    Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emulator.game);
    // The settings record starts with int 0, rs_d with 2 and 1 for Hard and Tips off, and HoF with
    // the default name.
    assertEquals(0, record("settings").readInt());
    DataInputStream rsd = record("rs_d");
    assertEquals(2, rsd.readInt());
    assertEquals(1, rsd.readInt());
    assertEquals("PLAYER", record("HoF").readUTF());
  }

  @Test
  public void c_secondStartSkipsTheLanguageListAndReadsTheRecords() throws Exception {
    Object again = Emulator.restart();
    Emulator.waitFor("the sound question", () -> again.getClass().getField("state").getInt(again) == 2);
    // listBuilt stays false because the second start goes straight to the sound question.
    assertFalse((Boolean) Emulator.get(again, "listBuilt"));
    // The restarted game runs under another class loader, so its SaveData is reached by reflection
    // and is not the test's own class.
    Class saveData = again.getClass().getClassLoader().loadClass("SaveData");
    assertEquals(2, saveData.getMethod("getIntValue", int.class).invoke(null, 11));
    assertEquals(1, saveData.getMethod("getIntValue", int.class).invoke(null, 12));
    assertTrue(saveData != SaveData.class);
  }

  @Test
  public void d_destroyOnTheThreadThatPaintsLetsTheGameThreadEnd() throws Exception {
    Object again = org.microemu.MIDletBridge.getCurrentMIDlet();
    Thread loop = (Thread) Emulator.get(again, "gameThread");
    org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
    boolean[] returned = new boolean[1];
    // The event thread is busy for a moment, so the game thread waits in serviceRepaints for it.
    Display.getDisplay((MIDlet) again).callSerially(() -> {
      try {
        Thread.sleep(300);
        access.destroyApp(true);
        returned[0] = true;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Emulator.waitFor("destroyApp to return and the game thread to end", () -> returned[0] && !loop.isAlive());
  }

  /**
   * Reads record 1 of a store that must already exist; with false, openRecordStore does not create
   * a missing store.
   */
  private static DataInputStream record(String name) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return new DataInputStream(new java.io.ByteArrayInputStream(data));
  }
}
