/**
 * Drives a small prompt screen through a byte state. States 0 to 2 draw the matching image centred
 * on white, and state 3 draws a question on black with one-character labels in the bottom corners.
 * pause loads the images from GameCanvas.exitImages, measures the text and jumps straight to state
 * 3. resume moves the image states forward every 30 calls, or on key values 16, 32 or 4096. In
 * state 3, key 32 starts music and sets GameMain.paused true, key 64 calls play with -1 and sets
 * it false, and both set nextScreen to 1. getInstance hands out one shared instance.
 */
public final class MusicPrompt implements Drawable {

	private javax.microedition.lcdui.Image[] images = null;
	private byte state = -1;
	private final byte stateFirst = 0;
	private final byte stateSecond = 1;
	private final byte stateThird = 2;
	private final byte stateConfirm = 3;
	private GameCanvas owner = null;
	private int noWidth;
	private String questionText;
	private int questionWidth;
	private int textHeight;
	static MusicPrompt instance = null;
	/**
	 * Static, so the 30-call rhythm carries over between instances.
	 */
	static int frameCounter = 0;

	public MusicPrompt() {
	}

	private MusicPrompt(GameCanvas owner) {
		this.owner = owner;
	}

	public static MusicPrompt getInstance(GameCanvas canvas) {
		if (instance == null)
			instance = new MusicPrompt(canvas);
		return instance;
	}

	@Override
	public final void update() {
		for (int i = 0; i < GameCanvas.exitImages.length; i++)
			images[i] = null;
	}

	@Override
	public final void render(javax.microedition.lcdui.Graphics painter) {
		switch (state) {
		case 0:
		case 1:
		case 2:
			painter.setColor(255, 255, 255);
			painter.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
			// images[state] must have been loaded by pause before an image state is rendered.
			painter.drawImage(images[state], (owner.screenWidth - images[state].getWidth()) / 2, (owner.screenHeight - images[state].getHeight()) / 2, 0);
			break;
		case 3:
			painter.setColor(0, 0, 0);
			painter.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
			painter.setColor(255, 255, 255);
			painter.drawString(questionText, (owner.screenWidth - questionWidth) / 2, (owner.screenHeight - textHeight) / 2, 0);
			painter.drawString("\u662f", 0, owner.screenHeight - textHeight, 0);
			painter.drawString( "\u5426", owner.screenWidth
					- noWidth, owner.screenHeight - textHeight, 0);
			break;
		}
	}

	@Override
	public final void pause() {
		owner.screenHeight = owner.getHeight();
		owner.screenWidth = owner.getWidth();
		if (GameCanvas.exitImages != null && GameCanvas.exitImages.length != 0) {
			images = new javax.microedition.lcdui.Image[GameCanvas.exitImages.length];
			for (int i = 0; i < GameCanvas.exitImages.length; i++)
				images[i] = DrawUtil.loadImageIfNull(images[i], "/"
						+ GameCanvas.exitImages[i]);
		}
		questionText = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";
		state = stateConfirm;
		questionWidth = GameCanvas.font.stringWidth(questionText);
		textHeight = GameCanvas.font.getHeight();
		// The width of a single character, used to pull the right-hand label in from the screen
		// edge.
		noWidth = GameCanvas.font.stringWidth("\u4e00");
	}

	@Override
	public final void resume() {
		// Counts only the calls made outside state 3, so the question state does not advance on
		// its own.
		if (state != stateConfirm && ++frameCounter % 30 == 0)
			state++;
		if (GameCanvas.stickyKeys != 0) {
			if (state != stateConfirm) {
				switch (GameCanvas.stickyKeys) {
				case 16:
				case 32:
				case 4096:
					state++;
					break;
				}
			} else {
				switch (GameCanvas.stickyKeys) {
				case 32:
					GameMain.music.setVolume(20);
					GameMain.music.play((byte) 0, -1);
					GameCanvas.nextScreen = 1;
					GameMain.paused = true;
					break;
				case 64:
					GameMain.music.play((byte) -1, 0);
					GameCanvas.nextScreen = 1;
					GameMain.paused = false;
					break;
				}
			}
			// Runs whenever any key value is set, whether or not it matched a case.
			owner.clearKeys();
		}
	}
}
