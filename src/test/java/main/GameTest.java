package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** Drives the running game: keys through GameCanvas.keyPressed/keyReleased, ticks through run. */
public abstract class GameTest {
	/**
	 * The digit codes are the MIDP Canvas codes for keys 2, 8, 4, 6 and 5; STAR and POUND are
	 * KEY_STAR and KEY_POUND. SOFT is passed on as it stands.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT = -6, STAR = 42, POUND = 35;

	static void tick(int n) {
		for (int i = 0; i < n; i++)
			GameCanvas.instance.run();
	}

	static void press(int key) {
		hold(key, 1);
	}

	/**
	 * The key stays down for the given ticks, and one more tick runs after the release. That way
	 * an effect that lands on the release, or on the tick after it, is in place before the caller
	 * asserts.
	 */
	static void hold(int key, int ticks) {
		GameCanvas.instance.keyPressed(key);
		tick(ticks);
		GameCanvas.instance.keyReleased(key);
		tick(1);
	}

	/** Loads a level at a stage, as the tick after a changeLevel does, even when it is the current one. */
	static void open(int level, int stage) {
		GameCanvas.loadLevel(level, stage);
	}

	/** Confirms on a music entry twice: the music goes off or on, and back. */
	static void confirmFlipsMusicTwice() {
		boolean music = CGameLogics2.musicOn;
		press(FIRE);
		assertEquals(!music, CGameLogics2.musicOn);
		assertEquals(!music, MusicPlayer.enabled);
		press(FIRE);
		assertEquals(music, CGameLogics2.musicOn);
	}

	static int stage() {
		return GameCanvas.currentLevel.currentStage;
	}

	/**
	 * Returns the first sprite of that kind in list order, or null when none is loaded.
	 */
	static Sprite find(int kind) {
		for (int i = 0; i < GameCanvas.currentLevel.spriteCount; i++) {
			Sprite sprite = (Sprite) GameCanvas.currentLevel.sprites.elementAt(i);
			if (sprite.index == kind)
				return sprite;
		}
		return null;
	}

	static Image paint() {
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Graphics g = screen.getGraphics();
		GameCanvas.instance.paint(g);
		return screen;
	}

	/**
	 * Only fields declared by the owner's own class are found, not inherited ones.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs the action and tells whether the MIDlet asked the host to end it; the host is kept. */
	static boolean endsMidlet(Runnable action) {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// the request is made in a context of the test thread's own, so the game's stays registered
		final MIDletContext asked = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(asked);
		final boolean[] ended = {false};
		// Calls made for the test's own context are swallowed, and only notifyDestroyed sets the
		// flag. Calls without arguments, or for any other context, go on to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (args != null && args[0] == asked) {
							ended[0] |= method.getName().equals("notifyDestroyed");
							return null;
						}
						return method.invoke(host, args);
					}
				}));
		// The real emulator is restored even when the action throws, so later tests never run
		// against the proxy.
		try {
			action.run();
		} finally {
			MIDletBridge.setMicroEmulator(host);
			MIDletBridge.setThreadMIDletContext(null);
		}
		return ended[0];
	}
}
