/*
 * MIDlet entry point: construction records the instance and creates the single GameCanvas,
 * startApp shows that canvas and runs it on a new thread, and pauseApp raises GameCanvas.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG12 extends MIDlet implements FontTables
{
  static IMARPG12 instance;
  static GameCanvas canvas;

  public IMARPG12()
  {
    instance = this;

    canvas = new GameCanvas();
  }

  public void startApp()
  {
    Display disp = Display.getDisplay(this);
    disp.setCurrent(this.canvas);
    new Thread(this.canvas).start();
  }

  public void pauseApp() {
    GameCanvas.paused = true;
    notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
