/*
 * MIDlet entry point: the constructor keeps the running instance in a static field for exit(), and
 * startApp creates the GameCanvas only on its first call.
 */
package zenrevio;

import javax.microedition.midlet.MIDlet;

public class ARPGmidlet extends MIDlet {
	GameCanvas gameField;
	static ARPGmidlet instance;
	public ARPGmidlet() {

		instance = this;
	}

	public void startApp() {

		if(gameField == null){

			gameField = new GameCanvas();
		}

	}
	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
