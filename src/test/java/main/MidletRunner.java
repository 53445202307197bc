package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the MIDlet once, headless, as MicroEmulator starts it, and loads each test class through
 * the MIDlet's class loader, so that the test sees the running game's classes and resources. The
 * emulator's event thread is then held, so that only the tests tick the game (GameCanvas.run).
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	/**
	 * One loader serves every test class, so the MIDlet starts only once per JVM.
	 */
	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> test) throws Exception {
		super(load(test));
	}

	/**
	 * This is synchronized so that two runners built at the same time cannot start the emulator
	 * twice.
	 */
	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (loader == null) {
			Headless.main(new String[] {"--appclassloader", "delegating", "main.Main"});
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
			// JUnit finds the tests by these annotations: they must stay the runner's own classes
			loader.disableClassPreporcessing("org.junit.Test");
			loader.disableClassPreporcessing("org.junit.Before");
			// and the tests watch the emulator through the bridge that the MIDlet uses
			loader.disableClassPreporcessing("org.microemu.MIDletBridge");
			loader.disableClassPreporcessing("org.microemu.MicroEmulator");
			loader.disableClassPreporcessing("org.microemu.MIDletContext");
			loader.disableClassPreporcessing("org.microemu.MIDletAccess");
			// The runnable wakes this thread and then waits on held. Nothing notifies held again,
			// so the event thread stays parked for the rest of the run.
			final Object held = new Object();
			synchronized (held) {
				Display.getDisplay(midlet).callSerially(new Runnable() {
					public void run() {
						synchronized (held) {
							held.notifyAll();
							try {
								held.wait();
							} catch (InterruptedException e) {
							}
						}
					}
				});
				// Waiting releases held, so the runnable can enter. This returns once the event
				// thread is parked inside it.
				held.wait();
			}
		}
		// The test class is defined by the MIDlet's loader, so the game classes it names resolve
		// to the running ones.
		loader.addClassURL(test.getName());
		return loader.loadClass(test.getName());
	}
}
