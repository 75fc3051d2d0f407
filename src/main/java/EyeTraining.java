/*
 * MIDlet entry point: startApp creates the GameUtil screen and its thread once and keeps them in
 * static fields, so a later startApp only reshows it. pauseApp and destroyApp pass through to
 * GameUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EyeTraining extends MIDlet {
	private static GameUtil game;
	private static Display display;

	public final void startApp() {
		display = Display.getDisplay(this);
		if (game == null) {
			game = new GameUtil(this, display);
			display.setCurrent(game);
			new Thread(game).start();
		} else
			display.setCurrent(game);
	}

	public final void pauseApp() {
		if (game != null)
			GameUtil.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null)
			GameUtil.resetState();
	}
}
