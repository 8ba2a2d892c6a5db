/*
 * Runs the game with sound on and finds which resource the sound player opened from how far
 * TextResources has read its stream. It then turns sound off from the pause menu and checks that
 * nothing plays. It starts the emulator itself instead of relying on state left by other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound on: the looping splash music and the swap sound reach MidiPlayer; sound off: nothing does. */
public class SoundIT
{
  /** The r0 item that TextResources read last, found from where its stream stopped. */
  static int lastItemRead() throws Exception {
    // An item was read last when its offset plus its size equals the stream position; negative
    // offsets are skipped, and -1 means no item ends there.
    int[] offsets = (int[]) Emulator.get(TextResources.class, "offsets");
    int position = (Integer) Emulator.get(TextResources.class, "resourcePosition");
    for (int id = 0; id < 45; id++) {
      if (offsets[id] >= 0 && offsets[id] + TextResources.getSize(id) == position) {
        return id;
      }
    }
    return -1;
  }

  @Test
  public void soundOnPlaysSplashMusicAndEffectsAndSoundOffPlaysNothing() throws Exception {
    Emulator.start();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the sound question", () -> Emulator.game.state == 2 && Emulator.label(1) != null);
    // The left soft key answers yes to sound, and this right-soft press with the one below leaves
    // the splash for the menu.
    Emulator.press(Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT);
    MidiPlayer player = Emulator.game.soundPlayer;
    Emulator.waitFor("the splash music", () -> Emulator.get(player, "player") != null);
    assertEquals(29, lastItemRead());
    assertTrue("the music loops until it is interrupted", (Boolean) Emulator.get(player, "suspended"));
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));

    Emulator.newGame();
    // A seeded Random makes the board's random draws the same on every run.
    Emulator.board().random = new java.util.Random(1);
    GameIT.setOneMove(Emulator.board());
    GameIT.moveCursorTo(5, 3);
    // Clearing the player field means the wait below sees only the player that the swap creates.
    Emulator.set(player, "player", null);
    Emulator.press('5', '8');
    Emulator.waitFor("the swap sound", () -> Emulator.get(player, "player") != null);
    assertEquals(39, lastItemRead());
    Emulator.closePanels();

    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    assertNull("pausing stops the sound", Emulator.get(player, "player"));
    Emulator.choose("Options");
    Emulator.waitFor("the options", () -> Emulator.onPage(10));
    Emulator.press('5');
    assertEquals("Sound [Off]", Emulator.items()[0]);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> Emulator.onPage(24));
    Emulator.choose("Continue");
    Emulator.closePanels();
    GameIT.setOneMove(Emulator.board());
    GameIT.swap(5, 3, '8');
    Thread.sleep(500);
    assertNull("no sound with sound off", Emulator.get(player, "player"));
    assertNotNull(Emulator.board());

    // Direct calls check interruption: starting the looping music with playInterrupting closes the
    // Player of the swap sound.
    player.setEnabled(true);
    player.play(39, 1);
    Player sound = (Player) Emulator.get(player, "player");
    player.playInterrupting(29, -1);
    assertEquals("the music stops the sound that plays", Player.CLOSED, sound.getState());
  }
}
