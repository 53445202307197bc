/*
 * Callbacks a sprite system drives: per-sprite events such as ticks, collisions, tile contact,
 * state changes, animation end and creation, along with painting, reset and release, and key and
 * application events.
 */
package main;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteListener{
	/**
	 * Twenty-four flags, all false at construction.
	 */
	public boolean[] eventFlags = new boolean[24];

	public abstract void onTick(Sprite sprite);
	public abstract void onCollide(Sprite sprite, Sprite bumpedSprite);
	public abstract void onStillColliding(Sprite sprite, Sprite bumpedSprite);
	public abstract void onTileContact(Sprite sprite, int tileIndex, short tile);
	public abstract void onStateChange(Sprite sprite);
	public abstract void onAnimationEnd(Sprite sprite);
	public abstract void onCreate(Sprite sprite);
	public abstract void paintSprite(Sprite sprite, Graphics g);
	public abstract void paintLayer(Graphics g);
	public abstract void reset();
	public abstract void release();


	public abstract void keyPressed(int key);
	public abstract void keyReleased(int key);
	public abstract void onAppEvent(int event);
}
