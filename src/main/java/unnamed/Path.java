/*
 * Keeps a fixed pool of ten particles, each moved by its own velocity and faded by a life counter.
 * emit places a new particle in a free slot, or overwrites the one with the lowest life when all
 * ten are active. update moves each active particle and subtracts fadeStep from its life. draw
 * renders the active particles relative to a camera. activeCount follows the number of active
 * slots so that draw can stop early. kind sets the lifetime, the fade rate and the way a particle
 * is drawn: a colored pixel, a frame chosen by remaining life, the fixed frameIndex, or one of the
 * last three frames. Kinds 1 to 3 draw nothing until frames is assigned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Path {
	private int kind;

	public int fadeStep;

	public int initialLife;

	public int frameIndex;

	public int activeCount;

	public ActorPart[] particles;

	public int cameraX;

	public int cameraY;

	public Image[] frames;

	/**
	 * Indexed by life for kind 3, which counts life down from 3 to 0.
	 */
	public static final byte[] frameMap = { 2, 1, 0, 0, 0, 0 };

	public Path(int kind) {
		this.kind = kind;
		this.initialLife = 255;
		this.fadeStep = 20;
		this.cameraX = 0;
		this.cameraY = 0;
		this.particles = new ActorPart[10];

		for (int i = 9; i >= 0; --i)
			this.particles[i] = new ActorPart();

		// Runs before the kind-specific setup so that activeCount starts at 0 with every slot
		// inactive.
		reset(); // deactivate all

		switch (this.kind) {
			case 1:
				this.fadeStep = 5;
				break;

			case 2:
				frameIndex = 0;
				this.fadeStep = 20;
				break;

			case 3:
				this.initialLife = 3;
				this.fadeStep = 1;
				break;
		}
	}

	public final void reset() {
		activeCount = 0;
		for (int i = 0; i < 10; ++i)
			particles[i].active = false;
	}

	private void deactivate(ActorPart obj) {
		obj.active = false;
		activeCount--;
	}

	public final void emit(Vec2 position, Vec2 direction) {
		// When the pool is full, the slot with the lowest life is reused and activeCount stays at
		// 10; on a tie the lowest index wins.
		if (activeCount == 10) {
			int minRemaining = particles[0].life;
			int reusedIndex = 0;

			for (int i = 1; i < 10; ++i) {
				if (particles[i].life < minRemaining) {
					minRemaining = particles[i].life;
					reusedIndex = i;
				}
			}

			particles[reusedIndex].set(position);
			particles[reusedIndex].velocity.set(direction);
			particles[reusedIndex].life = initialLife;
			particles[reusedIndex].active = true;
		} else {
			// The count goes up before the search, which relies on activeCount below 10 meaning at
			// least one slot is inactive.
			activeCount++;
			for (int i = 0; i < 10; ++i) {
				if (!particles[i].active) {
					particles[i].set(position);
					particles[i].velocity.set(direction);
					particles[i].life = initialLife;
					particles[i].active = true;
					break;
				}
			}
		}
	}

	public final void update() {
		if (activeCount == 0)
			return;

		for (int i = 0; i < 10; ++i) {
			if (particles[i].active) {
				ActorPart current;
				(current = particles[i]).add(current.velocity);
				current.life -= fadeStep;
				// A life that reaches 0 or below is held at 0 for one update and deactivated on
				// the next. For example, with fadeStep 20 and life 255 the values run 15, then -5
				// clamped to 0, then -20, which equals -fadeStep.
				if (current.life <= 0) {
					if (current.life == -fadeStep) {
						deactivate(current);
					} else {
						current.life = 0;
					}
				}
			}
		}
	}

	public final void draw(Graphics g, int camX, int camY) {
		int drawn = 0;

		cameraX = camX;
		cameraY = camY;

		if (activeCount == 0)
			return;

		for (int i = 0; i < 10; ++i) {
			if (particles[i].active) {
				drawn++;
				drawParticle(g, particles[i]);
			}
			// Stops scanning once every active particle has been drawn.
			if (drawn == activeCount)
				break;
		}
	}

	private void drawParticle(Graphics g, ActorPart p) {
		Image img = null;
		int frame;

		frame = 0;

		// Positions are fixed point at 1024 per pixel, and y is negated so that upward in the
		// world is upward on screen.
		int x = (p.x - cameraX) >> 10;
		int y = (-p.y + cameraY) >> 10;

		switch (kind) {
			case 0:
				frame = p.life;
				g.setColor(frame, frame >> 1, 0);
				g.fillRect(x, y, 1, 1);
				return;

			case 1:
				if (this.frames == null) {
					return;
				} else {
					// The frame advances as life drops. With 4 frames, life 255 gives 4*0>>8 = 0,
					// and life 0 gives 4*255>>8 = 3.
					frame = frames.length * (255 - p.life) >> 8;
					if (frame >= frames.length) {
						frame = frames.length - 1;
					}
					img = frames[frame];
				}
				break;

			case 2:
				if (this.frames == null) {
					return;
				} else {
					img = frames[frameIndex];
				}
				break;

			// Life 3, 2, 1, 0 maps through frameMap to offsets 0, 0, 1, 2 within the last three
			// frames, so the final frame shows at life 0.
			case 3:
				if (this.frames == null) {
					return;
				} else {
					// use the last three frames
					img = frames[frames.length - 3 + frameMap[p.life]];
				}
				break;
		}

		// Anchors the image at bottom-center on the particle position.
		frame = img.getWidth() >> 1;
		g.drawImage(img, x - frame, y - img.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
