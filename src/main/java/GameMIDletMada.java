/*
 * Entry point: the constructor registers the MIDlet with GameScreen and takes the canvas it
 * builds, startApp makes that canvas current and resumes, and pauseApp pauses.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDletMada extends MIDlet implements Runnable {

	private static GameCanvas gameCanvas;
	private static Displayable displayable;

	public GameMIDletMada() {
		GameScreen.midlet = this;
		GameMIDletMada.gameCanvas = GameScreen.initGame();
		GameMIDletMada.displayable = GameMIDletMada.gameCanvas;
	}

	@Override
	public void destroyApp(boolean unconditional) {}

	@Override
	public void pauseApp() {
		GameScreen.pauseGame(true);
	}

	@Override
	public void startApp() {
		Displayable current = GameMIDletMada.displayable;
		if (current != null) {
			if (GameScreen.display.getCurrent() != current) {
				GameScreen.display.setCurrent(current);
			}
		}
		if (GameMIDletMada.displayable == GameMIDletMada.gameCanvas) {
			GameScreen.resumeGame();
		}
	}

	@Override
	public void run() {
		// The thread counts itself in activeThreads while intro resources load, and the counter is
		// always decremented because load exceptions are swallowed.
		GameScreen.activeThreads++;
		try {
			GameScreen.loadIntroResources();
		} catch (Exception ignored) {}
		GameScreen.activeThreads--;
		GameScreen.threads[0] = null;
	}

	public final String getPropertyOr(String key, String defaultValue) {
		String app = super.getAppProperty(key);
		return app == null ? defaultValue : app.trim();
	}
}
