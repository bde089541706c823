package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
	// current position in level
	public static Vec2 position = new Vec2();

	// current speed (forward position delta)
	public static int speed;

	// maximum speed
	public static int maxSpeed;

	public static int direction;

	public static int swingStep;

	public static boolean swingPressed;

	public static int targetAccel;

	public static int accel;

	public static int lastTick;

	public static int throwPower;

	public static int aimSpread;

	public static boolean dustEnabled;

	public static int difficulty;

	public static int nextDustTime;

	public static ImageStrip strip;

	public static byte[] currentPattern;

	public static byte[] defaultPattern;

	public static int patternIndex;

	public static int launchFrame;

	public static boolean launched;

	public static int baseFrameDelay;

	public static int frameDelay;

	private static int lastBobTime;

	private static int bobOffset;

	// angle used with sine wave
	private static int angle;

	/**
	 * Each pattern lists strip frame indices and must end with -1, or patternIndex runs past the
	 * array.
	 */
	private static final byte[] bobPattern = { 0, -1 };

	private static final byte[] throwPattern0 = { 1, 2, 3, 3, -1 };

	private static final byte[] runPattern = { 0, 1, -1 };

	private static final byte[] throwPattern2 = { 2, 3, 4, 5, 5, 4, 3, -1 };

	private static final byte[] throwPattern1 = { 2, 3, 4, 4, -1 };

	/**
	 * difficulty must be 0, 1 or 2. Any other value keeps the previous strip, and on the first call
	 * strip is still null.
	 */
	public static void setDifficulty(int difficulty) {
		speed = 0;
		maxSpeed = 15360;
		lastTick = 0;
		dustEnabled = true;
		patternIndex = 0;
		position.set(40960, 0);
		GameScreen.needleOffset = 0;
		GameScreen.pressOffset = 0;
		direction = 1;
		swingStep = 30;
		swingPressed = false;
		accel = 0;
		targetAccel = 0;
		launched = false;
		lastBobTime = 0;

		Level.difficulty = difficulty;

		switch (difficulty) {
			case 0:
				strip = GameScreen.stripRunner0;
				currentPattern = bobPattern;
				bobOffset = 0;
				launchFrame = 3;
				throwPower = 6;
				aimSpread = 15;
				baseFrameDelay = 70;
				break;

			case 1:
				dustEnabled = false;
				strip = GameScreen.stripRunner1;
				currentPattern = runPattern;
				angle = 0;
				launchFrame = 4;
				throwPower = 7;
				aimSpread = 20;
				baseFrameDelay = 200;
				break;

			case 2:
				strip = GameScreen.stripRunner2;
				currentPattern = runPattern;
				launchFrame = 5;
				throwPower = 5;
				aimSpread = 10;
				baseFrameDelay = 150;
				break;
		}

		strip.loadFrames();
		// Saved after the switch so a pattern set by resetPattern falls back to this one when it
		// ends.
		defaultPattern = currentPattern;
	}

	public static void releaseStrip() {
		// Releases the frames loaded by setDifficulty. The null check covers calls before any setDifficulty.
		if (strip != null)
			strip.unloadFrames();
	}

	private static void drawSparkle(Graphics g, int x, int centerY, int height) {
		// With maxSpeed 15360, sparkles start above 11520. height must be non-zero for the modulo.
		if (speed > maxSpeed * 3 / 4) {
			// show sparkles when close to max speed
			if (GameScreen.mode == 8) {
				final int subY = GameScreen.randomBelow997() % height;
				final int subX = GameScreen.randomBelow997() % 40;
				final int len = 5 + (GameScreen.randomBelow997() % 20);

				g.setColor(0xffffff);
				g.drawLine(x - len - subX, centerY - subY, x - len, centerY - subY);
			}
		}
	}

	private static void updateState() {
		int t;

		if (difficulty == 2) {
			if (frameDelay > 120)
				frameDelay = 120;
			// In difficulty 2 the frame stays fixed while slow and the default pattern is showing.
			if (currentPattern == defaultPattern && speed <= 512)
				return;
		} else if (difficulty == 1) {
			frameDelay = baseFrameDelay;
		}
		t = GameScreen.gameTime;
		if (t - lastTick > frameDelay) {
			// After a spawn, the next one waits 200 + frameDelay past nextDustTime, which
			// itself adds a random 0..499.
			if (dustEnabled && (t - nextDustTime > 200 + frameDelay) && speed > 5000) {
				Vec2 pos = GameScreen.vecPool.set(position.x - 3000, position.y);
				nextDustTime = t + GameScreen.randomBelow997() % 500;
				GameScreen.pathDust.fadeStep = 20;
				Vec2 vecB = GameScreen.vecPool2.set(speed >> 1, 500);
				GameScreen.pathDust.emit(pos, vecB);
			}

			lastTick = t;
			patternIndex++;

			// The index is advanced before it is read, so index 0 shows only right after a wrap or
			// a reset.
			if (currentPattern[patternIndex] == -1) {
				patternIndex = 0;

				if (currentPattern != defaultPattern)
					currentPattern = defaultPattern;
			} else if (!launched) {
				// The default patterns A and C hold none of the trigger codes 3, 4 or 5. The event
				// can only fire after resetPattern swaps in a throw pattern, and only once per setDifficulty,
				// since only setDifficulty clears launched.
				if (currentPattern[patternIndex] == launchFrame) {
					launched = true;
					launch();
				}
			}
		}

		if (difficulty == 0) {
			if (frameDelay > 120)
				frameDelay = 120;
			if (t - lastBobTime > frameDelay) {
				lastBobTime = t;
				// Bobs the sprite by one pixel (1024 units) on each interval.
				bobOffset = bobOffset == 0 ? 1024 : 0;
			}
			if (speed < 512) {
				bobOffset = 0;
				return;
			}
		} else if (difficulty == 1) {
			if (t - lastBobTime > 1) {
				lastBobTime = t;
				// Kept in 0..359, the range MathUtil.cos accepts.
				angle = (angle + 10) % 360;
			}
		}
	}

	public static void render(Graphics g, int originX, int originY) {
		if (difficulty == 1) {
			// The shadow is drawn at ground level before the sprite is lifted by 3000 units, about
			// 3 pixels.
			drawShadow(g, originX, originY);
			originY -= 3000;
			if (currentPattern[patternIndex] != launchFrame)
				originY += MathUtil.cos(angle) << 1; // wave 
		} else if (difficulty == 0) {
			originY += bobOffset;
		}

		final int px = (position.x - originX) >> 10;
		// Screen y grows downward, so world y is negated.
		final int py = (-position.y + originY) >> 10;

		drawSparkle(g, px, py, strip.frameHeight);

		strip.drawCentered(g, currentPattern[patternIndex], px, py);

		if (difficulty == 1 && currentPattern[patternIndex] == launchFrame)
			g.drawImage(GameScreen.imgLaunchOverlay.image, px + 22 - (strip.frameWidth >> 1), py + 13 - strip.frameHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	private static void drawShadow(Graphics g, int originX, int originY) {
		Image img = GameScreen.imgShadow.image;
		g.drawImage(img, ((position.x - originX) >> 10) - (img.getWidth() >> 1), (originY >> 10) - (img.getHeight() >> 1),
			Graphics.TOP | Graphics.LEFT);
	}

	public static boolean tick() {
		int newDelay;

		if (GameScreen.mode == 8) {
			if (GameScreen.flashActive && GameScreen.gameTime - GameScreen.flashFrameTime > 50) {
				// advance scroll animation over time
				GameScreen.flashFrameTime = GameScreen.gameTime;
				GameScreen.flashFrame++;
				if (GameScreen.flashFrame == GameScreen.stripPressFlash.frames.length)
					GameScreen.flashActive = false;
			}

			if ((GameScreen.keyFlags & 0x10) != 0 && !swingPressed) {
				// handle jump when game key pressed
				int value = GameScreen.needleOffset;
				if (direction == 1)
					targetAccel = value > 0 ? (255 - value) : 255 + value;
				else
					targetAccel = value < 0 ? (255 + value) : 255 - value;
				GameScreen.pressOffset = GameScreen.needleOffset;
				GameScreen.flashActive = true;
				GameScreen.flashFrame = 0;
				GameScreen.flashFrameTime = GameScreen.gameTime;
				swingPressed = true;
				// Smaller boosts at speed: at half of maxSpeed the divisor is 2, at maxSpeed it is
				// 4.
				targetAccel /= 1 + ((3 * speed) / maxSpeed);
				GameScreen.clearInput();
			}

			// The target decays each tick by 1 + 120*speed/(16*maxSpeed), from 1 at rest to 8 at
			// maxSpeed.
			targetAccel = targetAccel - (1 + ((120 * speed) / (maxSpeed * 16)));
			if (accel > targetAccel)
				accel -= 1 + ((15 * speed) / maxSpeed);
			if (accel < targetAccel)
				accel += 1 + ((15 * speed) / maxSpeed);

			speed += accel;
			if (speed < 0)
				speed = 0;
			if (speed >= maxSpeed)
				speed = maxSpeed;
			if (speed == 0) {
				// Clearing both at rest keeps a negative target from holding speed at zero.
				accel = 0;
				targetAccel = 0;
			}

			position.x += speed;
			if (position.x >= GameScreen.launchLineX) {
				position.x = GameScreen.launchLineX;
				GameScreen.mode = 16;
				GameScreen.aimStartTime = GameScreen.gameTime;
				GameScreen.pathDust.reset();
			}

			// needleOffset swings between -255 and 255. Each end reverses direction, resets
			// swingStep to 30..40 according to speed, and allows one new jump.
			GameScreen.needleOffset += direction * swingStep;

			if (GameScreen.needleOffset <= -255) {
				// swing offset at minimum
				GameScreen.flashActive = false;
				GameScreen.needleOffset = -255;
				direction = 1;
				swingStep = (10 * speed) / maxSpeed;
				swingStep += 30;
				swingPressed = false;
			}

			if (GameScreen.needleOffset >= 255) {
				// swing offset at maximum
				GameScreen.flashActive = false;
				GameScreen.needleOffset = 255;
				direction = -1;
				swingStep = (10 * speed) / maxSpeed;
				swingStep += 30;
				swingPressed = false;
			}

			// Faster movement gives a shorter frame interval: baseFrameDelay 70 at speed 7680 of 15360
			// gives 35, and maxSpeed gives 0.
			newDelay = (baseFrameDelay * (maxSpeed - speed)) / maxSpeed;

			GameScreen.speedNow = speed;
			GameScreen.speedMax = maxSpeed;
		} else if (GameScreen.mode == 64) {
			newDelay = 150;
		} else {
			newDelay = baseFrameDelay;
		}

		frameDelay = newDelay;

		updateState();

		return true;
	}

	private static void launch() {
		GameScreen.launchPlayer();
	}

	public static void resetPattern() {
		patternIndex = 0;
		switch (difficulty) {
			case 0:
				currentPattern = throwPattern0;
				break;

			case 1:
				currentPattern = throwPattern1;
				break;

			case 2:
				currentPattern = throwPattern2;
				// Stays at 70 until the next setDifficulty.
				baseFrameDelay = 70;
				break;
		}
	}
}
