/*
 * MIDlet entry point that builds one game canvas on first start, makes it current and shows its
 * opening screen, then forwards pause, resume and destroy events to it; shutdown releases shared
 * resources and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Alphaman extends MIDlet {

  protected MainCanvas game;

  public void startApp() {
    if (game == null) {
      game = new MainCanvas(this);
      Display.getDisplay(this).setCurrent(game);
      game.setState(MainCanvas.STATE_RESTART);
      game.repaint();
    }
    else {
      game.startThread();
    }

  }

  public void pauseApp() {
    if (game.getState() == MainCanvas.STATE_PLAYING) {
      game.pauseGame();
    }
  }

  public void destroyApp(boolean isForced) {
    if (game != null) {
      game.exit();
    }
  }

  public void shutdown() {
    SoundManager.getInstance().release();
    game = null;
    System.gc();
    notifyDestroyed();
  }

}
