/*
 * Contract for a game screen: entry hook, pending switch, per-frame update and paint, key and
 * command input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void applyPendingSwitch();

  void onEnter();

  void update( int elapsed, int total );

  void paint( Graphics graphics, boolean fullRedraw );

  void onKeyPressed( int keyCode, int gameAction );

  void onCommand( Command command );
}
