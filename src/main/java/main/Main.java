/*
 * Starts one GameCanvas on the first startApp; later startApp and pauseApp calls reach the current
 * level's sprite manager as app events 2 and 1.
 */
package main;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Main instance;

	protected void startApp()
	{
		if(instance == null)
		{
			instance = this;
			new GameCanvas().start();
		}
		else if(GameCanvas.currentLevel != null)
			GameCanvas.currentLevel.spriteManager.onAppEvent(2);
	}

	protected void pauseApp()
	{
		if(GameCanvas.currentLevel != null)
			GameCanvas.currentLevel.spriteManager.onAppEvent(1);
	}

	public void destroyApp(boolean unconditional) {}
}
