/*
 * Forwards every canvas callback (visibility, key presses and releases, painting, commands, the
 * thread body and size changes) straight to static GameScreen methods, so the canvas keeps no
 * state of its own. Hiding pauses the game and showing resumes it, but only when
 * GameScreen.ignoreNotify is false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public GameCanvas() {
		super.setFullScreenMode(true);
		super.getWidth();
	}

	@Override
	public final void hideNotify() {
		if (!GameScreen.ignoreNotify) {
			GameScreen.pauseGame(true);
		}
	}

	@Override
	public final void showNotify() {
		if (!GameScreen.ignoreNotify) {
			GameScreen.resumeGame();
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		GameScreen.handleKey(keyCode, true);
	}

	@Override
	public final void keyReleased(int keyCode) {
		GameScreen.handleKey(keyCode, false);
	}

	public static void launchUrl(MIDlet midlet, String url) {
		// If platformRequest throws, the exception is swallowed and notifyDestroyed is skipped, so
		// the MIDlet keeps running.
		try {
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception ignored) {}
	}

	@Override
	public final void run() {
		GameScreen.runGameLoop();
	}

	@Override
	public final void paint(Graphics graphics) {
		GameScreen.paintGame(graphics);
	}

	@Override
	public final void commandAction(Command command, Displayable displayable) {
		GameScreen.handleCommand(command);
	}

	@Override
	public final void sizeChanged(int width, int height) {
		// A height below GameScreen.minHeight re-requests full-screen mode and does not resize the
		// game.
		if (height < GameScreen.minHeight) {
			super.setFullScreenMode(true);
		} else {
			GameScreen.setScreenSize(width, height);
		}
	}
}
