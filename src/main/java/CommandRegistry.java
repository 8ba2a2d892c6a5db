/*
 * The game's one Canvas, in full-screen mode. Paint and keys go to the MIDlet; the soft keys
 * (key codes -6 left and -7 right) go to midlet.commandAction with the command on that side.
 * BACK, CANCEL, EXIT and STOP commands sit on the right, the other types on the left, and a command
 * added to a side replaces the one there. Each side's label, or its image, is drawn in its bottom
 * corner after the frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandRegistry extends Canvas
{
  public GameMIDlet midlet;
  private Command[] commands = new Command[2];
  private Image[] images = new Image[2];
  private static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public CommandRegistry() {
    setFullScreenMode(true);
  }

  public final void setActive(boolean active) {
    if (active) {
      Display.getDisplay(midlet).setCurrent(this);
    }
  }

  private static int side(Command command) {
    switch (command.getCommandType()) {
    case Command.BACK:
    case Command.CANCEL:
    case Command.EXIT:
    case Command.STOP:
      return 1;
    }
    return 0;
  }

  public final void addCommand(Command command, Image image) {
    int side = side(command);
    commands[side] = command;
    images[side] = image;
  }

  public final void removeCommand(Command command) {
    if (command == null) {
      return;
    }
    int side = side(command);
    if (commands[side] == command) {
      commands[side] = null;
      images[side] = null;
    }
  }

  protected final void paint(Graphics g) {
    midlet.paintFrame(g);
    if (midlet.repainting) {
      g.setClip(0, 0, getWidth(), getHeight());
      g.setFont(labelFont);
      for (int i = 0; i < 2; i++) {
        int anchor = Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT);
        int x = (i == 0) ? 0 : getWidth();
        if (images[i] != null) {
          g.drawImage(images[i], x, getHeight(), anchor);
        } else if (commands[i] != null) {
          String label = commands[i].getLabel();
          int w = labelFont.stringWidth(label) + 4;
          g.setColor(0);
          g.fillRect((i == 0) ? 0 : x - w, getHeight() - labelFont.getHeight(), w, labelFont.getHeight());
          g.setColor(16777215);
          g.drawString(label, (i == 0) ? 2 : x - 2, getHeight(), anchor);
        }
      }
    }
  }

  protected final void keyPressed(int keyCode) {
    if ((keyCode == -6) || (keyCode == -7)) {
      Command command = commands[(keyCode == -6) ? 0 : 1];
      if (command != null) {
        midlet.commandAction(command);
      }
      return;
    }
    midlet.keyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    midlet.keyReleased(keyCode);
  }

  protected final void keyRepeated(int keyCode) {
    midlet.keyRepeated(keyCode);
  }
}
