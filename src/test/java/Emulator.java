import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts Dblduk in MicroEmulator inside the test JVM (once: each test class runs in a JVM of its
 * own) and presses its keys, soft keys included, through the CommandRegistry, as the device does.
 */
final class Emulator
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static GameMIDlet game;
  static CommandRegistry canvas;

  static GameMIDlet start() throws Exception {
    if (game == null) {
      Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/dblduk.jad", "Dblduk"});
      waitFor("the MIDlet shows its canvas", () -> (GameMIDlet.getInstance() != null)
          && (Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof CommandRegistry));
      game = GameMIDlet.getInstance();
      canvas = (CommandRegistry) Display.getDisplay(game).getCurrent();
      // Until the language list is built, the game thread reads the locale files, whose stream
      // TextResources shares with any test that reads strings.
      waitFor("the language list", () -> game.state == 1 && label(0) != null);
    }
    return game;
  }

  /** Presses and releases a key, then leaves the game a few frames to take it. */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      Thread.sleep(200);
    }
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    waitFor(what, 15000, condition);
  }

  static void waitFor(String what, long timeout, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + timeout;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting until " + what);
      }
      Thread.sleep(20);
    }
  }

  /** From the first start through the language list, the sound question and the splash. */
  static void toMainMenu(boolean sound) throws Exception {
    start();
    press(LEFT_SOFT);
    waitFor("the sound question", () -> game.state == 2 && label(1) != null);
    press(sound ? LEFT_SOFT : RIGHT_SOFT);
    waitFor("the splash", () -> game.state == 3);
    press(RIGHT_SOFT, RIGHT_SOFT);
    waitFor("the main menu", () -> (game.state == -1) && onPage(5));
  }

  static boolean onPage(int page) throws Exception {
    return (SaveData.getActiveScreen() == 0) && (SaveData.getCurrentPage() == page) && (items() != null)
        && !((Boolean) get(DialogScreen.class, "needsLayout"));
  }

  /** Picks a menu item by its text on the page that shows. */
  static void choose(String text) throws Exception {
    int index = java.util.Arrays.asList(items()).indexOf(text);
    if (index < 0) {
      throw new AssertionError(text + " is not among " + java.util.Arrays.toString(items()));
    }
    for (int i = 0; (i < 20) && (SaveData.selectedItem != index); i++) {
      press(SaveData.selectedItem < index ? '8' : '2');
    }
    if (SaveData.selectedItem != index) {
      throw new AssertionError("cannot reach " + text + " (selected item " + SaveData.selectedItem + ", page "
          + SaveData.getCurrentPage() + "/" + SaveData.getActiveScreen() + ", mode " + get(DialogScreen.class, "mode")
          + ", items " + get(DialogScreen.class, "itemCount") + ")");
    }
    press('5');
  }

  /** From the main menu into a new game, past the first-game tip. */
  static void newGame() throws Exception {
    choose("New game");
    waitFor("the first-game tip", () -> gameState() == 10 || gameState() == 1);
    closePanels();
  }

  /** Closes the panels that show, until the board takes keys again. */
  static void closePanels() throws Exception {
    try {
      waitFor("the board to take keys", () -> {
        if (gameState() == 10) {
          press('5');
        }
        return gameState() == 1;
      });
    } catch (AssertionError e) {
      throw new AssertionError(e.getMessage() + " (state " + gameState() + ", board " + controller().state + ")");
    }
  }

  static String label(int side) throws Exception {
    Object command = ((Object[]) get(canvas, "commands"))[side];
    return (command == null) ? null : ((javax.microedition.lcdui.Command) command).getLabel();
  }

  static String[] items() throws Exception {
    String[] items = (String[]) get(Dialogs.class, "items");
    return (items == null) ? null : java.util.Arrays.copyOf(items, (Integer) get(Dialogs.class, "itemCount"));
  }

  static String text() throws Exception {
    return String.join(" ", (String[]) get(Dialogs.class, "lines"));
  }

  static int gameState() throws Exception {
    return (Integer) get(game, "state");
  }

  static BoardController controller() throws Exception {
    return (BoardController) get(game, "controller");
  }

  static GameBoard board() throws Exception {
    return controller().game;
  }

  /**
   * Starts the MIDlet again after it ended, with the same record stores. Its classes are loaded
   * anew, as on a device, so the new instance is only reached through reflection.
   */
  static Object restart() throws Exception {
    Object common = get(org.microemu.app.Common.class, "instance");
    ((org.microemu.app.classloader.MIDletClassLoaderConfig) get(common, "mIDletClassLoaderConfig")).setDelegationType("relaxed");
    ((org.microemu.app.Common) common).initMIDlet(true);
    waitFor("the second start", () -> org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Dblduk")
        && (org.microemu.MIDletBridge.getCurrentMIDlet() != game));
    return org.microemu.MIDletBridge.getCurrentMIDlet();
  }

  /** A field of an object, or a static field of a class, whatever its access. */
  static Object get(Object owner, String name) throws Exception {
    Field field = field(owner, name);
    return field.get(owner instanceof Class ? null : owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    field(owner, name).set(owner instanceof Class ? null : owner, value);
  }

  private static Field field(Object owner, String name) throws Exception {
    for (Class c = (owner instanceof Class) ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
