import javax.microedition.midlet.MIDlet;
import com.game.core.system.Engine;

public class GameMidlet extends MIDlet {
	
	static GameCanvas controller;
	Engine engine = null;

	public GameMidlet() {
		this.engine = Engine.getInstance(this);
		GameMidlet.controller = new GameCanvas(this);
	}

	@Override
	protected final void i() {
        try {
			// Any exception raised while exiting is swallowed, so this method never throws.
			GameMidlet.controller.exitApp();
        }
        catch (Exception ex) {}
	}

	@Override
	protected final void j() {
		this.engine.release(GameMidlet.controller);
	}
}
