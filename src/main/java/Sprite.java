/*
 * Animated game sprites: frame and part layout tables are shared by animation id, and each
 * instance keeps its own position, motion, path, stats, drops and modifiers. Each tick, update()
 * moves the sprite according to the mode in stats[0], then advanceFrame() steps the animation,
 * then updateChild() moves and ticks the child sprite. Drawing goes from paintSprite or paintParts
 * into paintFrame, which cuts source rectangles out of the sheet image with drawRegion. The static
 * tables must be filled for an animId before any sequence is set or any drawing is done with it.
 * setImage must be called before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements FontTables {
	/**
	 * Per animId, four unsigned shorts per region: source y, source x, width, height. paintFrame
	 * reads y before x.
	 */
	static short[] frameRegions[];
	/**
	 * Per animId, four shorts per placed part: region index, y offset, x offset, flip bits.
	 */
	static short[] partData[];
	/**
	 * Per animId, the start index in partData for each frame image. Frame i's parts lie in [i,
	 * i+1), so the table needs one trailing entry.
	 */
	static short[] partOffsets[];
	static byte[] frameImageIds[];
	/**
	 * Per animId, the first frame of each sequence. The entry at seq + 1 ends the sequence, so the
	 * last sequence needs a trailing entry.
	 */
	static short[] animStarts[];
	static byte[] frameDurations[];
	/**
	 * Two signed bytes per frame, the x and y offset, added to the draw position.
	 */
	static byte[] frameOffsets[];

	int animId;
	int seqIndex;
	int prevSeqIndex;
	int frameIndex;
	int imageIndex;
	int frameTicks;
	byte offsetX;
	byte offsetY;
	/**
	 * When false, advanceFrame stops on the last frame and sets finished instead of wrapping to
	 * the first frame.
	 */
	boolean looping = true;
	boolean finished = false;

	/**
	 * Holds x,y pairs: 64 shorts give room for the 32 points that addPathPoint allows.
	 */
	short[] pathStack;
	int pathCount;
	int pathPos;
	boolean arrived;

	int imageWidth;
	int imageHeight;

	short[] reserveBox;

	/**
	 * Relative to posX and posY: x offset, y offset, width, height. walk and the pickup overlap
	 * test use it.
	 */
	short[] hitBox;

	/**
	 * A scratch box that computeBounds overwrites on every call.
	 */
	short[] collisionBox;

	int typeId;

	/**
	 * Bit 1 mirrors the parts horizontally and bit 2 mirrors them vertically when drawn.
	 */
	public int flipFlags;

	public int drawFlags = 0;

	public short homeX;

	public short homeY;

	public short posX;

	public short posY;

	public short velX;

	public short velY;

	public short accX;

	public short accY;

	/**
	 * 0 draws nothing. 1 draws from sheet, and setImage selects it.
	 */
	byte drawMode = 0;

	Image sheet;

	/**
	 * The destination that moveTowardTarget clamps to on each axis.
	 */
	int targetX;
	int targetY;

	Sprite linkedSprite;

	/**
	 * stats[0] selects the movement mode in updateState. stats[1] is 1 when pickup is enabled and
	 * 0 during the cooldown counted in stats[9]. stats[10] counts the ticks the child stays
	 * active.
	 */
	short[] stats;
	int[] attributes;

	int[] modifiers;

	RangeNode skillList;

	RangeNode itemList;

	boolean listSkills;

	boolean active = false;

	Sprite child = null;

	boolean reserveFlagA;
	boolean reserveFlagB;

	int idleTicks;
	boolean reserveFlagC;
	Sprite reserveRef;

	/**
	 * Holds dropCount pairs of (item, weight) for the weighted pick in mode 4.
	 */
	int[] drops;
	int dropCount = 0;

	public Sprite() {
		active = false;
		pathStack = new short[64];
		pathCount = 0;
		pathPos = 0;
		arrived = false;
		// stats[1] starts at 1, the same value clearState restores.
		stats = new short[15];
		stats[0] = 0;
		stats[1] = 1;
		dropCount = 0;

		hitBox = new short[4];

		collisionBox = new short[4];
	}

	public Sprite(int typeId, int animId, int seq) {
		this();
		this.typeId = typeId;
		this.animId = animId;

		// A negative seq applies no sequence, so the frame fields stay zero until setSequence is
		// called.
		if (seq >= 0)
			setSequence(seq);
	}

	public Sprite(int typeId, int animId, int seq, Image image, boolean looping) {
		this(typeId, animId, seq);
		this.looping = looping;
		// The image must be non-null, because setImage reads its size.
		setImage(image);
	}

	final void clearState() {
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		stats[1] = 1;
	}

	public final void setImage(Image image) {
		drawMode = 1;
		sheet = image;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	/**
	 * Clears these references and releases both lists. After this, stats is null, so update,
	 * clearState and copyStateFrom would throw until stats is replaced.
	 */
	final void releaseResources() {
		if (null != drops)
			drops = null;
		if (null != child)
			child = null;
		if (null != stats)
			stats = null;
		if (null != attributes)
			attributes = null;
		if (null != modifiers)
			modifiers = null;
		if (null != skillList) {
			skillList.release();
			skillList = null;
		}
		if (null != itemList) {
			itemList.release();
			itemList = (null);
		}
		if (null != sheet)
			sheet = null;
		System.gc();
	}

	final void copyStateFrom(Sprite other) {
		// attributes is shared by reference, not copied. stats is copied by value, and both arrays
		// need 15 entries.
		attributes = other.attributes;
		System.arraycopy(other.stats, 0, stats, 0, 15);
	}

	/**
	 * Returns -1 when nothing can be drawn (drawMode 0 or no sheet). Otherwise it returns the
	 * width column of region i.
	 */
	public final int getFrameWidth(int i) {
		Image image = null;
		if (drawMode != 0) {
			image = sheet;
		}
		if (image == null)
			return -1;

		return frameRegions[animId][(i << 2) + 2] & 0xffff;
	}

	public final int getFrameHeight(int i) {
		Image image = null;
		if (drawMode != 0) {
			image = sheet;
		}
		if (image == null)
			return -1;

		return frameRegions[animId][(i << 2) + 3] & 0xffff;
	}

	final int getLastIndex() {
		return skillList.count() - 1;
	}

	final int itemCount() {
		return itemList.count() - 1;
	}

	static void applyEffect(int effectId, int value, RangeNode range) {
		// The fixed argument 6 is passed through to RangeNode.update together with the effect id
		// and value.
		RangeNode.update(range, effectId, 6, value);
	}

	final void setSequenceAt(int seq, int tick) {
		applySequence(seq, tick, posX, posY);
	}

	final void setSequence(int seq) {
		applySequence(seq, 0, posX, posY);
	}

	/**
	 * Position is stored before the early returns, so it changes even when animId is -1 or the
	 * sequence has no frames. The tick is reduced modulo the frame count. For example, starts of
	 * 10 and 14 give 4 frames, and tick 6 picks frame 2, which is table entry 12.
	 */
	private void applySequence(int seq, int tick, int x, int y) {
		posX = (short) x;
		posY = (short) y;
		if (animId == -1)
			return;
		short start = animStarts[animId][seq];
		int count;
		if ((count = animStarts[animId][seq + 1] - start) == 0)
			return;
		int frame = tick % count;
		imageIndex = (frameImageIds[animId][start + frame] & 0xff);
		frameTicks = (frameDurations[animId][start + frame] & 0xff);
		offsetX = frameOffsets[animId][(start + frame) << 1];
		offsetY = frameOffsets[animId][((start + frame) << 1) + 1];
		frameIndex = frame;
		seqIndex = seq;
		finished = false;
	}

	/**
	 * Adds the direction from directionTo to the base sequence. A result of -1 leaves the sequence
	 * as it is.
	 */
	final void turnTowards(int ex, int ey, int seq) {
		prevSeqIndex = seqIndex;

		int i;
		if ((i = GameCanvas.directionTo(posX, posY, ex, ey)) != -1) {
			setSequence(seq + i);
		}
	}

	/**
	 * If posX lies strictly inside the rectangle's horizontal span, the facing is 2 at or above
	 * its vertical centre and 0 below it. Otherwise, if posY lies inside the vertical span, the
	 * facing is 3 at or right of centre and 1 left of it. For example, rect (0,0,100,100) and pos
	 * (50,120) give cy = 70, so facing 0.
	 */
	final boolean collideEdge(int ex, int ey, int ew, int eh, int seq) {
		int flag = 0;
		prevSeqIndex = seqIndex;

		int dir = 0;
		int cy = posY - ey - eh / 2;
		int cx = posX - ex - ew / 2;

		if (posX > ex && posX < ex + ew) {
			dir = (cy <= 0 ? 2 : 0);
			flag = 1;
		} else if (posY > ey && posY < ey + eh) {
			dir = (cx >= 0 ? 3 : 1);
			flag = 1;
		}
		if (0 != flag) {
			setSequence(seq + dir);
			return (true);
		}
		return (false);
	}

	public final void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	final boolean collidesWith(int ex, int ey, int ew, int eh) {
		// Recomputes collisionBox for the current image at the current position with no flip
		// before the overlap test.
		computeBounds(imageIndex, posX, posY, 0);
		return GameCanvas.rectsOverlap(ex, ey, ew, eh, collisionBox[0], collisionBox[1], collisionBox[2],
				collisionBox[3]);
	}

	final void handleInput() {
		int dir = -1;
		// direction key masks: up, down, left, right
		if (GameCanvas.isKeyPressed(GameCanvas.KEY_UP)) {
			dir = 2;
		} else if (GameCanvas.isKeyPressed(GameCanvas.KEY_DOWN)) {
			dir = 4;
		} else if (GameCanvas.isKeyPressed(GameCanvas.KEY_LEFT)) {
			dir = 8;
		} else if (GameCanvas.isKeyPressed(GameCanvas.KEY_RIGHT)) {
			dir = 16;
		}
		if (dir != -1) {
			int seq = 0;
			switch (dir) {
			case 2: {
				seq = 0;
				break;
			}
			case 4: {
				seq = 2;
				break;
			}
			case 8: {
				seq = 3;
				break;
			}
			case 16: {
				seq = 1;
				break;
			}
			}
			// Direction codes for walk are 0 up, 1 right, 2 down, 3 left. The step is 12 when
			// stats[5] is at least 10, and 6 otherwise.
			walk(seq, stats[5] >= 10 ? 12 : 6, true);
		} else {
			// With no key held, a walking sequence 4 to 7 drops back to the matching standing
			// sequence 0 to 3.
			if (seqIndex >= 4 && seqIndex <= 7) {
				setSequence(seqIndex - 4);
				prevSeqIndex = seqIndex - 4;
				looping = true;
			}
		}
	}

	final void update() {
		updateState();
		advanceFrame();
		updateChild();

		// Counts down the pickup cooldown that mode 4 starts, and enables pickup again when it
		// runs out.
		if (stats[6] == 1) {
			if (stats[9] != 0) {
				stats[9]--;
				if (stats[9] <= 0) {
					stats[1] = 1;
				}
			}
		}
	}

	/**
	 * Clamps each axis so the position cannot pass the target. If velocity points away from the
	 * target, the min or max picks the target and the sprite jumps straight to it. For example,
	 * pos 10, target 14 and velX 6 give 14.
	 */
	private void moveTowardTarget() {
		if (velX >= 0) {
			posX = (short) Math.min(targetX, posX + velX);
		} else {
			posX = (short) Math.max(targetX, posX + velX);
		}

		if (velY >= 0) {
			posY = (short) Math.min(targetY, posY + velY);
		} else {
			posY = (short) Math.max(targetY, posY + velY);
		}
	}

	/**
	 * Tests one point just beyond the leading hitBox corner and returns without moving or changing
	 * the animation if that point is blocked. Otherwise the sprite moves the full distance when
	 * stats[5] is at least 10, by slideDistance when that is non-negative, or by the probed wall
	 * distance. Afterwards it sets the walking sequence 4 + dir.
	 */
	private void walk(int dir, int dist, boolean slide) {
		int moveKind = 0;
		int remaining = dist;
		int newX = posX;
		int newY = posY;
		int probes = 0;
		int probeX = -1;
		int probeY = -1;

		switch (dir) {
		case 0: {
			// The probe count covers the leading edge in 16-pixel steps, and the loop below tests
			// probes + 1 points.
			probes = GameCanvas.divide(hitBox[2] + 15, 16);
			probeX = posX + hitBox[0];
			probeY = posY + hitBox[1] - dist;
			break;
		}
		case 1: {
			probes = GameCanvas.divide(hitBox[3] + 15, 16);
			probeX = (posX + hitBox[0]) + dist + hitBox[2];
			probeY = posY + hitBox[1];
			break;
		}
		case 2: {
			probes = GameCanvas.divide(hitBox[2] + 15, 16);
			probeX = posX + hitBox[0];
			probeY = (posY + hitBox[1]) + dist + hitBox[3];
			break;
		}
		case 3: {
			probes = GameCanvas.divide(hitBox[3] + 15, 16);
			probeX = (posX + hitBox[0]) - dist;
			probeY = posY + hitBox[1];
			break;
		}

		}

		if (GameCanvas.isBlocked(probeX, probeY)) {
			return;
		}

		// A sentinel value, used only when moveKind is 2.
		int slideDist = Integer.MAX_VALUE;

		if (stats[5] >= 10) {
			switch (dir) {
			case 0: {
				newY = posY - dist;
				break;
			}
			case 1: {
				newX = posX + dist;
				break;
			}
			case 2: {
				newY = posY + dist;
				break;
			}
			case 3: {
				newX = posX - dist;
				break;
			}
			}
		} else if ((slideDist = GameCanvas.slideDistance(posX + hitBox[0], posY + hitBox[1], hitBox[2], hitBox[3],
				dir, dist)) >= 0) {
			moveKind = 2;
		} else {
			// min(i * 16, size) puts the last probe on the far corner of the edge. A wall closer
			// than 6 pixels and closer than any earlier one shortens remaining.
			for (int i = 0; i <= probes; i++) {
				switch (dir) {
				case 0: {
					int p = 0;
					if ((p = GameCanvas.wallDistance(posX + Math.min(i * 16, hitBox[2]) + hitBox[0],
							posY + hitBox[1], dir, dist)) < 6 && p < remaining) {
						moveKind = 1;
						remaining = p;
					}
					newY = posY - remaining;
					break;
				}
				case 1: {
					int p = 0;
					if ((p = GameCanvas.wallDistance(posX + hitBox[0] + hitBox[2],
							posY + Math.min(i * 16, hitBox[3]) + hitBox[1], dir, dist)) < 6
							&& p < remaining) {
						moveKind = 1;
						remaining = p;
					}
					newX = posX + remaining;
					break;
				}
				case 2: {
					int p = 0;
					if ((p = GameCanvas.wallDistance(posX + Math.min(i * 16, hitBox[2]) + hitBox[0],
							posY + hitBox[1] + hitBox[3], dir, dist)) < 6 && p < remaining) {
						moveKind = 1;
						remaining = p;
					}
					newY = posY + remaining;
					break;
				}
				case 3: {
					int p = 0;
					if ((p = GameCanvas.wallDistance(posX + hitBox[0],
							posY + Math.min(i * 16, hitBox[3]) + hitBox[1], dir, dist)) < 6
							&& p < remaining) {
						moveKind = 1;
						remaining = p;
					}
					newX = posX - remaining;
					break;
				}
				}
			}
		}

		// Kinds 0 and 1 take the computed newX and newY. Kind 2 moves by slideDist along dir.
		switch (moveKind) {
		case 0:
		case 1: {
			posX = (short) (newX);
			posY = (short) (newY);
			break;
		}
		case 2: {
			switch (dir) {
			case 0: {
				posY -= slideDist;
				break;
			}
			case 1: {
				posX += slideDist;
				break;
			}
			case 2: {
				posY += slideDist;
				break;
			}
			case 3: {
				posX -= slideDist;
				break;
			}
			}
			break;
		}
		}

		int step = 0;
		switch (dir) {
		case 0:
			step = 4;
			break;
		case 1:
			step = 5;
			break;
		case 2:
			step = 6;
			break;
		case 3:
			step = 7;
			break;
		}

		// setSequenceAt keeps the current frameIndex, so changing direction while walking does not
		// restart the cycle.
		if (step != prevSeqIndex) {
			setSequenceAt(step, frameIndex);
			prevSeqIndex = step;
		}
		// When a wall shortened the step, the leftover distance is retried once in slideDirection.
		// Passing false stops further recursion.
		if (remaining != dist && slide) {
			walk(GameCanvas.slideDirection(posX + hitBox[0], posY + hitBox[1], hitBox[2], hitBox[3], dir),
					dist - remaining, false);
		}
	}

	private void updateState() {
		// Modes: 0 moves by velocity and then adds acceleration, so acceleration takes effect on
		// the next tick. 1 follows the path. 2 moves to the target and stops. 3 holds still. 4
		// wanders near home and chases the player. 5 moves toward the target.
		switch (stats[0]) {
		case 0: {
			posX += velX;
			posY += velY;
			velX += accX;
			velY += accY;
			break;
		}
		case 1: {
			// When the path completes, all motion and path state is reset and the mode falls back
			// to 0.
			if (followPath()) {
				arrived = true;
				stats[0] = 0;
				pathCount = 0;
				pathPos = 0;
				velX = 0;
				velY = 0;
				accX = 0;
				accY = 0;
			}
			break;
		}
		case 2: {
			if (velX >= 0) {
				posX = (short) Math.min(targetX, posX + velX);
			} else {
				posX = (short) Math.max(targetX, posX + velX);
			}

			if (velY >= 0) {
				posY = (short) Math.min(targetY, posY + velY);
			} else {
				posY = (short) Math.max(targetY, posY + velY);
			}

			// Once both axes reach the target, the sprite returns to mode 0 with motion cleared.
			if (posX == targetX && posY == targetY) {
				stats[0] = 0;
				velX = 0;
				velY = 0;
				accX = 0;
				accY = 0;

				if (animId >= 0 && animId <= 5) {
					if (seqIndex >= 6 && seqIndex <= 5) {
						setSequence(2 + (seqIndex - 6));
						break;
					} else if (seqIndex >= 2 && seqIndex <= 1) {
						setSequence(2 + (seqIndex - 2));
						break;
					}
				}
			}
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			// Within 50 pixels on both axes of an active player, the sprite steps 2 pixels per
			// axis toward the player instead of wandering.
			if (GameCanvas.player != null && GameCanvas.player.active) {
				if (GameCanvas.player.posX > posX - 50 && GameCanvas.player.posX < posX + 50
						&& GameCanvas.player.posY > posY - 50 && GameCanvas.player.posY < posY + 50) {
					if (posX != GameCanvas.player.posX) {
						posX += GameCanvas.player.posX - posX > 0 ? 2 : -2;
					}
					if (posY != GameCanvas.player.posY) {
						posY += GameCanvas.player.posY - posY > 0 ? 2 : -2;
					}
					// Pickup needs stats[1] == 1, the player's stats[5] below 10, and the two
					// hitBoxes to overlap.
					if (stats[1] == 1 && GameCanvas.player.stats[5] < 10 && GameCanvas.rectsOverlap(
							posX + this.hitBox[0], posY + this.hitBox[1], this.hitBox[2], this.hitBox[3],
							GameCanvas.player.posX + GameCanvas.player.hitBox[0],
							GameCanvas.player.posY + GameCanvas.player.hitBox[1], GameCanvas.player.hitBox[2],
							GameCanvas.player.hitBox[3])) {

						// weighted random pick among the (id, weight) pairs
						int sumWeight = 0;
						int randIdx = 0;
						for (int i = 0; i < dropCount; i++) {
							sumWeight += drops[i * 2 + 1];
						}
						// The weighted pick uses the (item, weight) pairs in drops. If the roll
						// exceeds every cumulative weight, the last entry is used. This requires
						// dropCount > 0.
						int rnd = GameCanvas.random(0, sumWeight);
						randIdx = dropCount - 1;
						for (int i = 0; i < dropCount; i++) {
							// For example, pairs (7,1),(9,3) give a sum of 4. A roll of 3 goes
							// 3-1=2, then 2-3=-1, which picks index 1, item 9. A roll of 0 picks
							// the first entry.
							if ((rnd -= drops[i * 2 + 1]) <= 0) {
								randIdx = i;
								break;
							}
						}

						// Only the first overlap before pickupTriggered is cleared stores an item.
						// That overlap also disables this sprite's pickup and starts its cooldown
						// from stats[8].
						if (!GameCanvas.pickupTriggered) {
							GameCanvas.pickedItem = drops[randIdx * 2];
							stats[1] = 0;
							stats[9] = stats[8];
						}
						GameCanvas.pickupTriggered = true;
					}
				} else {
					// Outside chase range the sprite keeps wandering, and picks a new random point
					// near home once it reaches its target.
					moveTowardTarget();
					if (posX == targetX && posY == targetY) {
						int nx, ny;
						int distC, distT;
						// Offsets up to 32 from home are drawn again until the point is within 256
						// of either the current position or home.
						do {
							nx = homeX + GameCanvas.random(-32, 32);
							ny = homeY + GameCanvas.random(-32, 32);
							distC = GameCanvas.distance(nx, ny, posX, posY);
							distT = GameCanvas.distance(nx, ny, homeX, homeY);
						} while (distC >= 256 && distT >= 256);

						int spd = GameCanvas.random(4, 8);
						targetX = nx;
						targetY = ny;
						// The sprite arrives in roughly spd ticks, and covers an axis shorter than
						// spd in one. The final step is clamped to the target by moveTowardTarget.
						velX = (short) GameCanvas.divide((targetX - posX), spd);
						velY = (short) GameCanvas.divide(targetY - posY, spd);
						// When divide gives 0 for a short gap, the whole gap is covered in one
						// tick. For example, a gap of 3 with spd 5 gives velocity 3.
						if (velX == 0)
							velX = (short) (targetX - posX);
						if (velY == 0)
							velY = (short) (targetY - posY);
						accX = 0;
						accY = 0;
					}
				}
			} else {
				// With no active player, the sprite only wanders, using the same logic as above.
				moveTowardTarget();
				if (posX == targetX && posY == targetY) {
					int nx, ny;
					int distC, distT;
					do {
						nx = homeX + GameCanvas.random(-32, 32);
						ny = homeY + GameCanvas.random(-32, 32);
						distC = GameCanvas.distance(nx, ny, posX, posY);
						distT = GameCanvas.distance(nx, ny, homeX, homeY);
					} while (distC >= 256 && distT >= 256);

					int spd = GameCanvas.random(4, 8);
					targetX = nx;
					targetY = ny;
					velX = (short) GameCanvas.divide((targetX - posX), spd);
					velY = (short) GameCanvas.divide(targetY - posY, spd);
					if (velX == 0)
						velX = (short) (targetX - posX);
					if (velY == 0)
						velY = (short) (targetY - posY);
					accX = 0;
					accY = 0;
				}
			}
			break;
		}

		case 5: {
			if (posX == targetX && posY == targetY) {
				int w = GameCanvas.random(0, 2);
				int dir = 0;

			}
			// Moves toward the existing target, which mode 5 does not change here.
			moveTowardTarget();
			break;
		}
		}
	}

	private void updateChild() {
		// The child is placed 32 pixels above the sprite and updated only while stats[10] counts
		// down. paintChild uses the same test, so the child is drawn only while the timer runs.
		if (stats[10] > 0 && null != child) {
			child.setPosition(posX, posY - 32);
			child.update();
			stats[10]--;
		}
	}

	final void paintChild(Graphics g, int originX, int originY) {
		if (stats[10] > 0 && null != child) {
			child.paintSprite(g, originX, originY);
		}
	}

	/**
	 * A frame with duration 3 is shown for three calls: 2, 1, then 0 advances. A duration of 0
	 * goes to -1 and advances on the next call, just like 1. A non-looping sequence keeps its last
	 * frame's data once finished.
	 */
	final void advanceFrame() {
		if (animId == -1 || finished)
			return;
		frameTicks--;

		if (frameTicks > 0)
			return;

		frameIndex++;

		short start = animStarts[animId][seqIndex];
		int count = animStarts[animId][seqIndex + 1] - start;

		if (frameIndex >= count) {
			if (!this.looping) {
				finished = true;
				return;
			}
			frameIndex = 0;
		}

		imageIndex = (frameImageIds[animId][(start + frameIndex)] & 0xff);
		frameTicks = (frameDurations[animId][(start + frameIndex)] & 0xff);
		offsetX = frameOffsets[animId][(start + frameIndex) << 1];
		offsetY = frameOffsets[animId][(((start + frameIndex) << 1) + 1)];
	}

	private int getPartCount(int frame) {
		short b = partOffsets[animId][frame];
		short e = partOffsets[animId][frame + 1];
		// Divides by 4 because each part takes four shorts in partData.
		return ((e - b) >> 2);
	}

	/**
	 * Adds the current frame offset to the base, then cuts the source rectangle down to the
	 * sheet's size. Nothing is drawn if either side ends up empty.
	 */
	final void paintFrame(Graphics g, int index, int baseX, int baseY, int transFlag) {
		switch (drawMode) {
		case 0: {
			return;
		}
		case 1: {
			int tx = baseX;
			int ty = baseY;
			Image img = sheet;
			int srcX = 0;
			int srcY = 0;
			int srcW = 0;
			int srcH = 0;

			short[] a = frameRegions[animId];
			int idx = index << 2;
			srcX = (a[idx + 1] & 0xffff);
			srcY = (a[idx + 0] & 0xffff);
			srcW = (a[idx + 2] & 0xffff);
			srcH = (a[idx + 3] & 0xffff);
			tx += offsetX;
			ty += offsetY;

			if (srcX + srcW > imageWidth) {
				srcW = imageWidth - srcX;
			}
			if (srcY + srcH > imageHeight) {
				srcH = imageHeight - srcY;
			}

			if (srcW > 0) {
				// Leaves the switch without drawing when the clipped height is empty.
				if (srcH <= 0)
					break;
				g.drawRegion(img, srcX, srcY, srcW, srcH, transFlag, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		}
	}

	/**
	 * Fills rect with the part's x and y offsets and the width and height of its region.
	 */
	private void loadPart(short[] rect, int framePart, int pos9) {
		short[] pd = partData[animId];
		int base = partOffsets[animId][pos9] + framePart * 4;
		short texIdx = pd[base + 0];
		short[] sr = frameRegions[animId];
		rect[0] = pd[base + 2];
		rect[1] = pd[base + 1];
		int si = texIdx << 2;
		rect[2] = sr[si + 2];
		rect[3] = sr[si + 3];
	}

	/**
	 * Builds the union of all part rectangles together with the origin, because the min and extent
	 * start at 0. For example, parts (-4,-10,8,10) and (2,0,6,4) give min (-4,-10) and size 12 by
	 * 14. Flip bits mirror the box about the origin before the position is added.
	 */
	private void computeBounds(int frame, int ox, int oy, int transFlag) {
		int count = getPartCount(frame);
		collisionBox[0] = collisionBox[1] = collisionBox[2] = collisionBox[3] = 0;
		if (count <= 0)
			return;
		int minX = 0;
		int minY = 0;
		int maxW = 0;
		int maxH = 0;

		for (int i = 0; i < count; i++) {
			loadPart(collisionBox, i, frame);
			int newMinX = Math.min(minX, collisionBox[0]);
			int newMinY = Math.min(minY, collisionBox[1]);
			int newMaxW = (Math.max(minX + maxW, collisionBox[0] + collisionBox[2])) - newMinX;
			int newMaxH = (Math.max(minY + maxH, collisionBox[1] + collisionBox[3])) - newMinY;
			minX = newMinX;
			minY = newMinY;
			maxW = newMaxW;
			maxH = newMaxH;
		}

		int adjX = ox;
		int adjY = oy;
		if ((transFlag & 1) != 0)
			adjX -= (minX + maxW);
		else
			adjX += minX;
		if ((transFlag & 2) != 0)
			adjY -= (minY + maxH);
		else
			adjY += minY;

		collisionBox[0] = (short) adjX;
		collisionBox[1] = (short) adjY;
		collisionBox[2] = (short) maxW;
		collisionBox[3] = (short) maxH;
	}

	/**
	 * Draws the parts of an explicit frame at an origin using flipFlags, like paintSprite but
	 * without clipping to the sheet. It then resets the clip to a 240 by 320 rectangle at 0,0.
	 */
	final void paintParts(Graphics g, int origX, int origY, int frame) {
		int px = origX, py = origY;
		int partX, partY;
		int region;
		int mrF = 0;
		short[] pd = partData[animId];
		short pStart = partOffsets[animId][frame];
		short pEnd = partOffsets[animId][frame + 1];

		for (int id = pStart; id < pEnd; id += 4) {
			region = pd[id] & 0xff;
			int fb = pd[id + 3] & 0xff;
			int face_x = px + offsetX;
			int face_y = py + offsetY;
			if ((flipFlags & 1) != 0) {

				partX = face_x - pd[id + 2];
				fb ^= 1;
			} else {
				partX = face_x + pd[id + 2];
			}
			if ((flipFlags & 2) != 0) {
				partY = face_y - pd[id + 1];
				fb ^= 2;
			} else {
				partY = face_y + pd[id + 1];
			}

			// part flip bits to drawRegion transform
			switch (fb) {
			// These codes match the lcdui game Sprite transforms. Part bit 1 gives TRANS_MIRROR,
			// bit 2 gives TRANS_MIRROR_ROT180, and both give TRANS_ROT180. Other values map to no
			// transform.
			case 1:
				mrF = 2;
				break;
			case 2:
				mrF = 1;
				break;
			case 3:
				mrF = 3;
				break;
			default:
				mrF = 0;
				break;
			}
			if (drawMode != 0)
				paintFrame(g, region, partX, partY, mrF);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the current imageIndex at the position minus the camera delta, unless drawFlags bit 1
	 * hides it. Each part's region is read, flipFlags are applied, the source is clipped to the
	 * sheet, and drawing is handed to paintFrame.
	 */
	final void paintSprite(Graphics g, int deltaX, int deltaY) {
		if ((drawFlags & 1) != 0)
			return;

		int px = posX - deltaX;
		int py = posY - deltaY;
		int srcX = 0;
		Image img = null;

		switch (drawMode) {
		case 1:
			img = sheet;
			break;
		}
		if (img == null) {
			return;
		}

		// Refreshes the cached sheet size that the clipping below compares against.
		imageWidth = img.getWidth();
		imageHeight = img.getHeight();
		int iw = 0;
		int ih = 0;
		int srcY = 0;
		short[] pd = partData[animId];
		short startIdx = partOffsets[animId][imageIndex];
		short endIdx = partOffsets[animId][imageIndex + 1];
		short[] ar = frameRegions[animId];

		for (int id = startIdx; id < endIdx; id += 4) {
			int region = pd[id] & 0xff;
			int r_f = pd[id + 3] & 0xff;
			int r_x;
			int r_y;
			int mrF;
			switch (drawMode) {
			case 1:
				int src_idx = region << 2;
				srcY = (ar[src_idx] & 0xffff);
				srcX = (ar[src_idx + 1] & 0xffff);
				iw = (ar[src_idx + 2] & 0xffff);
				ih = (ar[src_idx + 3] & 0xffff);
				break;
			}
			int basisX = px + offsetX;
			int basisY = py + offsetY;
			if ((flipFlags & 1) != 0) {

				r_x = basisX - pd[id + 2];
				r_f = r_f ^ 1;
			} else {
				r_x = basisX + pd[id + 2];
			}
			if ((flipFlags & 2) != 0) {
				r_y = basisY - pd[id + 1];
				r_f = r_f ^ 2;
			} else {
				r_y = basisY + pd[id + 1];
			}

			// Bit 4 only shifts the position: by the region height on x when the part is not
			// mirrored horizontally, and by its width on y when it is mirrored vertically. Flip
			// values with bit 4 set fall to transform 0 below.
			if ((r_f & 4) != 0) {
				if ((r_f & 1) == 0) {
					r_x -= ih;
				}
				if ((r_f & 2) != 0) {
					r_y -= iw;
				}
			}

			switch (r_f) {
			case 1:
				mrF = 2;
				break;
			case 2:
				mrF = 1;
				break;
			case 3:
				mrF = 3;
				break;
			default:
				mrF = 0;
				break;
			}

			switch (drawMode) {
			case 1:
				if (srcX + iw > imageWidth)
					iw = imageWidth - srcX;
				if (srcY + ih > imageHeight)
					ih = imageHeight - srcY;
				// Skips a part whose clipped source is empty. This break leaves only the inner
				// switch, so the loop continues with the next part.
				if (iw <= 0 || ih <= 0)
					break;
				paintFrame(g, region, r_x, r_y, mrF);
				break;
			}
		}
	}

	/**
	 * Returns true right away when key is in map. Otherwise it follows column 14 links, applying
	 * effect value 0 to each linked key present in the map. From wherever that chain stopped, it
	 * follows column 13 links and returns true at the first key present. A negative link ends each
	 * chain.
	 */
	final boolean ensureLoaded(int key, RangeNode map) {

		if (map.findByKey(key) == null) {
			for (; GameCanvas.effectLinks[key][14] >= 0;) {
				key = GameCanvas.effectLinks[key][14];
				if (map.findByKey(key) != null) {
					applyEffect(key, 0, map);
				}
			}
			for (; GameCanvas.effectLinks[key][13] >= 0;) {
				key = GameCanvas.effectLinks[key][13];
				if (map.findByKey(key) != null)
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Each point is offset from the previous point, or from the current position for the first
	 * one. Points past 32 are dropped silently. For example, pos (100,50) then (1,20) and (2,10)
	 * gives (120,50) and (120,60).
	 */
	final void addPathPoint(byte dir, short distance) {
		short baseX, baseY;
		if (pathCount == 0) {
			baseX = posX;
			baseY = posY;
		} else {
			baseX = pathStack[(pathCount - 1) * 2];
			baseY = pathStack[(pathCount - 1) * 2 + 1];
		}
		if (pathCount < 32) {
			switch (dir) {
			case 0:
				baseY -= distance;
				break;
			case 1:
				baseX += distance;
				break;
			case 2:
				baseY += distance;
				break;
			case 3:
				baseX -= distance;
				break;
			}
			pathStack[pathCount * 2] = baseX;
			pathStack[pathCount * 2 + 1] = baseY;
			pathCount++;
		}
	}

	/**
	 * Moves at 6 per axis toward the current waypoint, clamped so it cannot pass it. An axis that
	 * is already aligned does not move. For example, (100,50) reaches (120,60) by way of (106,56),
	 * (112,60) and (118,60). On the last waypoint it switches a walking sequence to standing and
	 * returns true.
	 */
	private boolean followPath() {
		if (arrived) {
			return true;
		}
		short targetX = pathStack[pathPos * 2];
		short targetY = pathStack[pathPos * 2 + 1];
		this.targetX = targetX;
		this.targetY = targetY;
		if (targetX >= posX) {
			velX = 6;
		} else {
			velX = -6;
		}
		if (targetY >= posY) {
			velY = 6;
		} else {
			velY = -6;
		}
		moveTowardTarget();
		if (posX == targetX && posY == targetY) {
			pathPos++;
			if (pathPos >= pathCount) {
				if (seqIndex >= 4 && seqIndex <= 7) {
					int dir = seqIndex - 4;
					setSequence(dir);
					prevSeqIndex = dir;
				}
				return true;
			}
			// Updates only the locals so the facing below points at the next waypoint. The fields
			// are set again on the next call.
			targetX = pathStack[pathPos * 2];
			targetY = pathStack[pathPos * 2 + 1];
		}
		// directionTo plus 4 is the walking sequence. If the sprite is already walking, the
		// current frame is kept.
		int dir = GameCanvas.directionTo(posX, posY, targetX, targetY);
		dir += 4;
		if (seqIndex != dir) {
			if (seqIndex >= 4 && seqIndex <= 7) {
				setSequenceAt(dir, frameIndex);
			} else {
				setSequence(dir);
			}
		}
		return false;
	}

	/**
	 * Starts with room for three pairs and grows by two pairs when full. For example, the fourth
	 * add grows the array from 6 to 10 ints.
	 */
	final void addDrop(int item, int weight) {
		if (null == drops)
			drops = new int[6];
		if (drops.length <= dropCount * 2) {
			int[] ar = new int[drops.length + 4];
			for (int i = 0; i < drops.length; i++)
				ar[i] = drops[i];
			drops = ar;
		}

		drops[dropCount * 2] = item;
		drops[dropCount * 2 + 1] = weight;
		dropCount++;
	}

	/**
	 * Rebuilds slots 1 to 23 from the active counters in 35 to 69. Each active counter applies up
	 * to three (slot, amount) pairs from modifierEffects columns 1-2, 3-4 and 5-6. An amount whose
	 * sign opposes the slot's value is added to it; otherwise the amount replaces the value, so
	 * same-sign effects do not stack.
	 */
	final void recalcModifiers() {
		int v = 0;
		int c = 0;
		for (int i = 1; i <= 23; i++) {
			modifiers[i] = 0;
		}
		for (int i = 35; i <= 69; i++) {
			if (modifiers[i] > 0) {
				for (int j = 1; j <= 5; j += 2) {
					if ((c = GameCanvas.modifierEffects[i][j]) > 0) {
						if (modifiers[c] * GameCanvas.modifierEffects[i][j + 1] < 0) {
							modifiers[c] += GameCanvas.modifierEffects[i][j + 1];
						} else {
							modifiers[c] = GameCanvas.modifierEffects[i][j + 1];
						}
					}
				}
			}
		}
		// Listed slots become a percentage of an attribute. For example, attributes[5] = 200 with
		// slot 2 at 15 gives 30. Other slots keep the raw amount.
		for (int i = 1; i <= 23; i++) {
			if (modifiers[i] == 0) {
				continue;
			}
			switch (i) {
			case 2:
				v = attributes[5] * modifiers[i] / 100;
				break;
			case 4:
				v = attributes[6] * modifiers[i] / 100;
				break;
			case 7:
				v = attributes[5] * modifiers[i] / 100;
				break;
			case 8:
				v = attributes[5] * modifiers[i] / 100;
				break;
			case 9:
				v = attributes[6] * modifiers[i] / 100;
				break;
			case 10:
				v = attributes[9] * modifiers[i] / 100;
				break;
			case 15:
				v = attributes[7] * modifiers[i] / 100;
				break;
			case 17:
				v = attributes[8] * modifiers[i] / 100;
				break;
			default:
				v = modifiers[i];
				break;
			}
			modifiers[i] = v;
		}
	}

	/**
	 * Lowers each positive counter in 35 to 68 and 24 to 34 by one, then rebuilds the derived
	 * slots so expired effects drop out.
	 */
	final void decayModifiers() {
		for (int i = 35; i <= 68; i++) {
			if (modifiers[i] > 0) {
				modifiers[i] -= 1;
			}
		}
		for (int i = 24; i <= 34; i++) {
			if (modifiers[i] > 0) {
				modifiers[i] -= 1;
			}
		}
		recalcModifiers();
	}

}
