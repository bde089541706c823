package com.ixvovio.game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Level;
import unnamed.MenuState;
import unnamed.Unit;

/**
 * Test helper: boots MicroEmulator (240x320, record stores in memory, no display) in the test JVM
 * and starts the MIDlet with the given JAD lines. The game keeps its state in statics, so each test
 * class runs in a JVM of its own (surefire reuseForks=false) and boots once.
 */
final class Phone {
   static GameMIDletAQUA midlet;
   static final List<String> platformRequests = new ArrayList<String>();
   /** Keypad 8, 5 and 2: down, fire and up, as the game reads them. */
   static final int DOWN = 56, FIRE = 53, UP = 50, LEFT_SOFT = -21, RIGHT_SOFT = -22;
   private static Method updateState;
   private static long started;
   private static Common common;

   static void start(String... jadLines) throws Exception {
      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent displayComponent = new NoUiDisplayComponent();
         private final InputMethod inputMethod = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() { return displayComponent; }
         public InputMethod getDeviceInputMethod() { return inputMethod; }
         public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
         public FontManager getDeviceFontManager() { return fontManager; }
         public InputStream getResourceAsStream(String name) {
            // Resource paths resolve through the MIDlet's class, so the test classpath stands in
            // for the jar.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }
         // Requests are recorded, not opened, and reported as handled.
         public boolean platformRequest(String url) {
            platformRequests.add(url);
            return true;
         }
      };
      common = new Common(context);
      // --rms memory keeps record stores in memory, off the disk.
      common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      // The MIDlet reads its JAD properties at start, so they must be set before startApp.
      jad(jadLines);
      midlet = new GameMIDletAQUA();
      // getResourceAsStream and ended both look up this MIDlet through MIDletBridge.
      MIDletBridge.setCurrentMIDlet(midlet);
      midlet.startApp();
      // loaded waits until 1000 ms after this.
      started = System.currentTimeMillis();
   }

   /**
    * The properties the emulator reads as the JAD's, as --propertiesjad would set them for a started
    * class. Values are handed on as written: a phone need not trim them, as MicroEmulator does.
    */
   static void jad(String... jadLines) throws Exception {
      // MIDlet-Version is the 1.0.0 the About and demo pages show.
      StringBuffer text = new StringBuffer("MIDlet-1: Aqua,,com.ixvovio.game.GameMIDletAQUA\nMIDlet-Version: 1.0.0\n");
      for (String line : jadLines) {
         text.append(line).append("\n");
      }
      JadProperties jad = new JadProperties() {
         public String getProperty(String key, String defaultValue) {
            String value = getMainAttributes().getValue(key);
            return value != null ? value : defaultValue;
         }
      };
      jad.read(new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
      // Common keeps the JAD in a private field, replaced here directly.
      Field jadField = Common.class.getDeclaredField("jad");
      jadField.setAccessible(true);
      jadField.set(common, jad);
   }

   /**
    * Waits for the loader thread to hand on, then stops the game thread so the test ticks it. It also
    * waits past the showNotify that the first setCurrent brings, which sleeps 500 ms.
    */
   static void loaded() throws Exception {
      // The loader gets up to 20 seconds.
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.gameThread == null && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      // With gameThread null, GameScreen.run's loop ends, so only tick() moves the game on.
      GameScreen.gameThread = null;
      // At least 300 ms, and until 1000 ms after start; 1200 ms after start already, it still
      // waits 300.
      Thread.sleep(Math.max(300, started + 1000 - System.currentTimeMillis()));
   }

   /** One game tick, as GameScreen.run does it: update, then paint. */
   static void tick() throws Exception {
      if (updateState == null) {
         updateState = GameScreen.class.getDeclaredMethod("updateState", int.class);
         updateState.setAccessible(true);
      }
      updateState.invoke(null, 50);
      // Painting is part of the tick, drawn into a 240x320 image.
      GameMIDletAQUA.gameScreen.paint(Image.createImage(240, 320).getGraphics());
   }

   /** From the loading screen through the sound question (sound off), title and start picture. */
   static void mainMenu() throws Exception {
      loaded();
      tick();
      // Right soft answers the sound question with no; 45 ticks pass the title; FIRE passes the
      // start picture.
      press(-22);
      tick(45);
      press(FIRE);
   }

   /** Moves the menu cursor down to the row whose key is given and selects it. */
   static void choose(int key) throws Exception {
      // The key must be a current row; in a menu that stops at its last row, it must lie below the
      // cursor.
      while (MenuState.keys[MenuState.cursor] != key) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** GameScreen.startLevel: the level's file loaded into a cleared scheduler, as a chosen level starts. */
   static boolean startLevel(int level) throws Exception {
      Method startLevel = GameScreen.class.getDeclaredMethod("startLevel", int.class);
      startLevel.setAccessible(true);
      return (Boolean) startLevel.invoke(null, level);
   }

   /** A level started and put in flight (mode 256), as after the launch; returns its player. */
   static Unit flight(int level) throws Exception {
      assertTrue(startLevel(level));
      // Mode 256 is the flight.
      GameScreen.mode = 256;
      return GameState.player;
   }

   /**
    * The run-up, from its first FIRE to the line. A good player presses FIRE on the first tick after
    * the needle crosses the middle; a weak one at the ends of the swing, before it turns.
    */
   static void runUp(boolean good) throws Exception {
      // The needle starts in the middle, moving up: a good player's first press comes at once.
      int before = -1;
      for (int t = 0; t < 1000 && GameScreen.mode == 8; ++t) {
         int now = GameScreen.needleOffset;
         boolean crossed = before != 0 && before * now <= 0;
         // A weak press waits for the needle between 200 and 255, before the turn.
         if (!Level.swingPressed && (good ? crossed : Math.abs(now) > 200 && Math.abs(now) < 255)) {
            GameMIDletAQUA.gameScreen.keyPressed(FIRE);
         }
         before = now;
         tick();
      }
   }

   /** At the line: FIRE as the aim passes the angle, then the flight to the tally. Returns the highest y. */
   static int launchAt(int angle) throws Exception {
      tick(12);
      // Within 3 degrees of the angle, for at most 100 ticks.
      for (int t = 0; t < 100 && Math.abs(GameScreen.aimAngle - angle) > 3; ++t) {
         tick();
      }
      press(FIRE);
      int highest = 0;
      // Mode 2048 is the tally; the flight gets up to 600 ticks.
      for (int t = 0; t < 600 && GameScreen.mode != 2048; ++t) {
         tick();
         highest = Math.max(highest, GameState.player.pos.y);
      }
      return highest;
   }

   static boolean ended() {
      // The MIDlet counts as ended once MIDletBridge holds no context for it.
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   static void tick(int count) throws Exception {
      for (int i = 0; i < count; ++i) {
         tick();
      }
   }

   /** Presses a key (a key code, as the phone sends it) and runs one tick. */
   static void press(int keyCode) throws Exception {
      GameMIDletAQUA.gameScreen.keyPressed(keyCode);
      tick();
   }
}
