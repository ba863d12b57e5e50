package main;

import javax.microedition.midlet.MIDlet;

/**
 * This is the Java ME MIDlet interface for this game.
 *
 */
public class cMIDlet extends MIDlet {

	/**
	 * A reference to this MIDlet.
	 */
	static cMIDlet instance;
	/**
	 * A reference to the GameCanvas class.
	 */
	static GameCanvas game;
	/**
	 * Shared resources.
	 */
	public static MainCanvas resources;

	/** Creates a new instance of the MIDlet. */
	public cMIDlet() {
		instance = this;
		game = new GameCanvas();
		resources = new MainCanvas();
	}

	public void startApp() {
		// startApp also runs when resuming from a pause, so the game thread is started only before
		// the first launch.
		if (!GameBase.pauseRequested) {
			game.display.setCurrent(game);
			new Thread(game).start();
		} else {
			game.showNotify();
		}
	}

	public void pauseApp() {
		if (!GameBase.pauseRequested)
			game.hideNotify();
	}

	public void destroyApp(boolean u) {
		game.display.setCurrent(null);
		// A negative exit code opens the site URL before the MIDlet ends; a failed request still
		// lets it exit.
		if (GameBase.state < 0) {
			try {
				instance.platformRequest(GameSaveData.getSiteUrl());
			} catch (Exception e) {
			}
		}
		// 游戏结束
		notifyDestroyed();
	}
}
