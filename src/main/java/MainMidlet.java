/*
 * Builds the game canvas when the MIDlet is constructed, runs it on its own thread and shows it;
 * the lifecycle callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

	public GameCanvas canvas = null;
	public MainMidlet()
	{
		// This is the entry point into the code
		canvas = new GameCanvas(this);
		
		Display display = Display.getDisplay(this);
		
		// Thread(canvas) requires GameCanvas to be Runnable, so its run method executes apart from
		// the constructor.
		Thread t = new Thread(canvas);
		t.start();
		
		display.setCurrent(canvas);
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {	}

	public void pauseApp() {}

	public void startApp() throws MIDletStateChangeException {}

}
