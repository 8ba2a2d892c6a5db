import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void onShow();

  void onHide();

  void onKeyPressed( int key, int action );

  void paint( Graphics canvas, boolean flag );

  void onKeyReleased( int key, int keycode );

  void onCommand( Command command );
}
