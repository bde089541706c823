/*
 * Starts and runs the game as a single MIDlet, keeping all shared state in static fields so other
 * classes and the static helpers can reach it. The first startApp reads the application
 * properties, loads one language file unless multi-language mode is on, builds the session
 * SaveRecord and hands it to ResourceManager, then creates the GameScreen and starts image loading
 * on a separate thread. While the loading flag is set, pause and resume only switch
 * ResourceManager's busy state. Once onLoadingFinished clears the flag, they stop and restart the
 * game thread instead. savedDisplayable keeps the screen that was showing at pause so that resume
 * can bring it back.
 */
package com.ixvovio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageLoadTask;
import unnamed.SaveRecord;
import unnamed.ResourceManager;
import unnamed.GameScreen;
import unnamed.SoundPlayer;
import unnamed.Messages;

/**
 * Only one instance runs: the constructor publishes itself so static helpers such as exit and
 * loadLang can reach it.
 */
public class GameMIDletAQUA extends MIDlet {

	public static Display display;

	public static Displayable savedDisplayable;

	public static SaveRecord sessionConfig;

	public static boolean hasSave;

	public static GameMIDletAQUA instance;

	public static GameScreen gameScreen;

	public static int deviceId;

	public static int carrierId;

	public static String server;

	public static boolean swapKeys;

	public static boolean cheatsEnabled;

	/**
	 * Delay value of 100, replaced by the Aqua-Tuning property when that parses to a non-negative
	 * integer.
	 */
	public static int frameMillis = 100;

	/**
	 * Stays true from launch until onLoadingFinished, and it picks the branch taken in both
	 * pauseApp and startApp.
	 */
	public static boolean loading = true;

	public static boolean multiLang;

	public static String langFile;

	/**
	 * A language file named in the properties is loaded only if it equals one of these entries;
	 * otherwise entry 0 is used.
	 */
	public static final String[] langFiles = {
		"lang.dat",
		"fr.dat",
		"de.dat",
		"it.dat",
		"es.dat",
		"pt.dat"
	};

	public static String demoUrl;

	public static String upSellUrl;

	public static int demoModeLevel;

	public static int upSellLevel;

	public GameMIDletAQUA() {
		instance = this;
	}

	public void startApp() {
		// display is null only on the very first call, so everything in this branch runs once, and
		// later calls are resumes after pauseApp.
		if (display == null) {
			display = Display.getDisplay(this);

			readAppProperties();

			// In multi-language mode nothing is loaded here; onLoadingFinished shows menu 15
			// instead of calling loadStrings.
			if (!multiLang) {
				boolean loaded = false;
				if (langFile != null) {
					for (int i = 0; i < langFiles.length; ++i) {
						if (langFile.equals(langFiles[i])) {
							loadLang(langFile);
							loaded = true;
							break;
						}
					}
				}
				if (!loaded) {
					loadLang(langFiles[0]);
				}
			}

			GameScreen.computeSoftKeyPriorities();

			// carrierId is narrowed to a byte, so a value above 127 wraps, for example 200 becomes
			// -56, while deviceId is passed as an int.
			sessionConfig = new SaveRecord(
				(byte) 0,
				(byte) carrierId, // CARRIER
				(byte) 1,
				62,
				(byte) 1,
				deviceId, // DEVICE
				"sioux",
				server);
			ResourceManager.initialize(this, sessionConfig);
			savedDisplayable = gameScreen = new GameScreen();

			// Started only after gameScreen exists, on its own thread so startApp returns quickly.
			new Thread(new ImageLoadTask(-1)).start();
		} else {
			if (loading) {
				ResourceManager.setBusy(false);
			} else if (GameScreen.gameThread == null) {
				GameScreen.startThread();
			}
		}

		// Restores the screen saved by pauseApp, or the new GameScreen on first start, and skips
		// setCurrent when that screen is already shown.
		if (display.getCurrent() != savedDisplayable) {
			display.setCurrent(savedDisplayable);
		}
	}

	/**
	 * Stores the progress counters on GameScreen and repaints so the loading screen can show them.
	 */
	public static final void setLoadingProgress(int loaded, int total) {
		GameScreen.loadProgress = loaded;
		GameScreen.loadTotal = total;
		gameScreen.repaint();
	}

	public static final void onLoadingFinished() {
		// Clearing the loading flag makes later pause and resume calls stop and restart the game thread
		// instead of toggling ResourceManager busy.
		loading = false;
		GameScreen.loadSprites();
		if (multiLang) {
			GameScreen.setMenu(15);
			GameScreen.changeState(8);
		} else {
			GameScreen.loadStrings();
		}
		GameScreen.startThread();
	}

	public void pauseApp() {
		if (loading) {
			ResourceManager.setBusy(true);
		} else if (GameScreen.gameThread != null) {
			// startApp calls startThread again only when this field is null, so clearing it here
			// is what lets a later resume restart the game.
			GameScreen.gameThread = null;
			SoundPlayer.stop();
			if ((GameScreen.state & 0x70) != 0) {
				GameScreen.setMenu(1);
				GameScreen.needsResume = true;
			}
		}
		// Captured last so that the next startApp shows whatever screen was current at the moment
		// of pausing.
		savedDisplayable = display.getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Depends on instance, which the constructor sets.
	 */
	public static final void exit() {
		instance.destroyApp(true);
	}

	public static void loadLang(String file) {
		try {
			// The name is made absolute from the root of the jar, so "fr.dat" becomes "/fr.dat".
			// Any exception, including one from a missing resource, is swallowed and startup
			// carries on.
			InputStream is = GameMIDletAQUA.instance.getClass().getResourceAsStream('/' + file);
			DataInputStream dis = new DataInputStream(is);
			Messages.load(dis);
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Must run before the language step in startApp, because multiLang and langFile are only set
	 * here.
	 */
	public final void readAppProperties() {
		String value;

		demoUrl = getProperty("ms-demoUrl");
		upSellUrl = getProperty("ms-upSellUrl");

		value = getProperty("ms-demoMode");
		// Any value other than "1" or "2", or a missing property, leaves the level at its default
		// of 0.
		if (value != null && value.equals("1")) {
			demoModeLevel = 1;
		} else if (value != null && value.equals("2")) {
			demoModeLevel = 2;
		}

		value = getProperty("ms-upSell");
		if (value != null && value.equals("1")) {
			upSellLevel = 1;
		} else if (value != null && value.equals("2")) {
			upSellLevel = 2;
		}

		value = getProperty("SWP-Server");
		// Any value except exactly "stage" selects "live".
		server = value != null && value.equals("stage") ? "stage" : "live";

		// The default of 5 is replaced only by a positive parsed value, so "0" keeps 5.
		carrierId = 5;
		value  = getProperty("SWP-Carrier-Id");
		if (value != null) {
			int i = Integer.parseInt(value);
			if (i > 0) {
				carrierId = i;
			}
		}

		deviceId = 135;
		value = getProperty("SWP-Device-Id");
		if (value != null) {
			int i = Integer.parseInt(value);
			if (i > 0) {
				deviceId = i;
			}
		}

		value = getProperty("JAD_SK_PLACEMENT");
		swapKeys = value != null && value.equals("1");

		value = getProperty("Aqua-Cheats");
		// Any value other than "false", even an empty one, turns cheats on.
		if (value != null && !value.equals("false")) {
			cheatsEnabled = true;
		}

		value = getProperty("ms-multiLang");
		// "1" turns on multi-language mode; any other value is taken as a file name and later
		// checked against langFiles.
		if (value != null) {
			if (value.equals("1")) {
				multiLang = true;
			} else {
				multiLang = false;
				langFile = value;
			}
		}

		value = getProperty("Aqua-Tuning");
		if (value != null) {
			try {
				int i = Integer.parseInt(value);
				// A negative number, or text that fails to parse, leaves frameMillis at its
				// previous value.
				if (i >= 0) {
					frameMillis = i;
				}
			} catch (Exception ex) {
			}
		}
	}

	public final String getProperty(String key) {
		String value = getAppProperty(key);
		// Trimming lets padded values still compare equal, so " 1 " matches "1".
		return value != null ? value.trim() : null;
	}

	public static String getVersion() {
		String value = instance.getProperty("MIDlet-Version");
		// Used when the MIDlet-Version property is absent.
		return value != null ? value : "1.0.0";
	}

}
