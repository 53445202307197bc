package main;

import javax.microedition.lcdui.Graphics;

/**
 * Receives sprite lifecycle, collision, paint and key callbacks.
 */
public abstract class SpriteListener{
	/**
	 * One flag per event kind; 24 kinds are tracked per listener.
	 */
	public boolean[] eventFlags = new boolean[24];

	public abstract void onAttach(Sprite sprite);
	public abstract void onCollide(Sprite sprite, Sprite bumpedSprite);
	public abstract void onSeparate(Sprite sprite, Sprite bumpedSprite);
	public abstract void onEvent(Sprite sprite, int animationIndex, short eventId);
	public abstract void onDetach(Sprite sprite);
	public abstract void onUpdate(Sprite sprite);
	public abstract void onDestroy(Sprite sprite);
	public abstract void paintSprite(Sprite sprite, Graphics g);
	public abstract void paintLayer(Graphics g);
	public abstract void reset();
	public abstract void release();


	public abstract void keyPressed(int eventFlag);
	public abstract void keyReleased(int eventFlag);
	public abstract void keyRepeated(int eventFlag);
}
