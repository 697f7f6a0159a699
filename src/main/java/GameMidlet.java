/*
 * MIDlet entry point. It builds a single GameCanvas when constructed, shows it every time the
 * platform starts the app, and asks it to exit when the app is destroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Display;

public class GameMidlet extends MIDlet {
	
	/**
	 * Static, so other code can reach the canvas through the class.
	 */
	static GameCanvas controller;
	Display engine = null;

	public GameMidlet() {
		this.engine = Display.getDisplay(this);
		GameMidlet.controller = new GameCanvas(this);
	}

	@Override
	protected final void destroyApp(boolean unconditional) {
        try {
			GameMidlet.controller.exitApp();
        }
        catch (Exception ex) {}
	}

	@Override
	protected final void startApp() {
		this.engine.setCurrent(GameMidlet.controller);
	}

	@Override
	protected final void pauseApp() {
	}
}
