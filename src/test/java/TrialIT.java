/*
 * Plays a trial game until the trial-over page, page 28, appears, then checks its text and labels,
 * the platform request its left key makes, and that Continue returns to that page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The 60-second trial: play ends into the trial-over page, which offers the JAD's Download-URL. */
public class TrialIT
{
  @Test
  public void trialEndsPlayAfterSixtySecondsAndOffersTheDownload() throws Exception {
    Vector<String> messages = new Vector<String>();
    // The emulator's messages are collected so that the request to open the download URL can be
    // seen.
    org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
    Emulator.toMainMenu(false);
    Emulator.newGame();
    long started = System.currentTimeMillis();
    Emulator.waitFor("the trial-over page", 70000, () -> Emulator.onPage(28));
    // The 70 s wait with a 50 s lower bound checks that play ends close to the sixty seconds.
    assertTrue(System.currentTimeMillis() - started > 50000);
    assertEquals("The trial is over. Get the full game to play on.", Emulator.text());
    assertEquals("Get the game", Emulator.label(0));
    assertEquals("Main menu", Emulator.label(1));
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the main menu", () -> Emulator.onPage(5));
    Emulator.waitFor("the platform request", () -> messages.contains(
        "MIDlet requests that the device handle the following URL: http://localhost/"));

    Emulator.choose("Continue");
    Emulator.waitFor("the trial-over page again", () -> Emulator.onPage(28));
  }
}
