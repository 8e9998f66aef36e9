public final class Player extends Actor implements Controllable {
	static Player instance2;
	private static Player cachedInstance;
	private Actor linkedOwner;
	private Actor secondaryTarget;
	static Animation animationA;
	static Animation animationB;
	private int height;
	private int currentStance;
	private int gravity;
	private int jumpCount;
	private int blockedLeft;
	private int blockedRight;
	private int guardTimer;
	private int cooldown;
	private boolean blocked;
	private boolean attackHeld;
	private boolean blockedC;
	private boolean blockedD;
	private boolean dirty;
	private int delay;
	private int aggroTimer;
	Actor carried;
	private boolean flipped;
	private boolean fleeing;
	private boolean ducking;
	private boolean inactive;
	boolean fallen;
	private boolean climbing;
	private boolean dead;
	int activeFlags;
	int pendingFlags;
	private static int[] attackTypes = {67, 68, 69};
	private static byte[][] moveTables = {
		{0}, {0}, 
		{0, 0, 0, 14, -2}, 
		{0, 0, 0, 6, 1, 1, 1, 3, 0}, 
		{0, 0, 8, 2, 13, 1, 10, 0, 0}, 
		{0, 0, 10, 0, 12, 4, 5, 6, 0}};
	private static byte[] moveDeltas = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
	private static byte[] moveSpeeds = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};
	Animation animation;
	int activeSlot;
	private boolean dirtyFlag = false;
	int emoteId;
	int animDelay;
	int count2;
	boolean canFire;
	public static byte[] frameDelays = {3, 3, 3, 3};
	private static int seedA;
	private static int beatCount;
	public static boolean debugMode;
	static int beatTimer;
	static int pulseFlag;
	static boolean paused = false;
	static boolean paused2 = false;
	static Actor[] carriedItems = new Actor[5];
	static int[] frameIndices = new int[10];

	public final int resetTimers() {
		return cooldown;
	}

	public final boolean clearAccel() {
		if (hasFlag(16) && kind == 8
				|| handleEvent(256)
				|| action == 107
				|| hasFlag(8388608)
				|| (instance2.flipped && isPlayerOutOfSight())
				|| action == 127) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the normalized angle onto -4..4. For example 10 gives 2, 14 gives -2 and 22 gives -2.
	 * 4..8 all give 4, 17..19 give -1, and values above 24 come back unchanged.
	 */
	private static int toQuadrant(int angle) {
		int normal;
		if((normal = Entity.normalize(angle)) < 4) {
			return normal;
		}
		if(normal >= 4 && normal <= 8) {
			return 4;
		}
		if(normal > 8 && normal <= 12) {
			return 12 - normal;
		}
		// 12 never reaches this branch, because the branch above already returns 0 for it.
		if(normal >= 12 && normal <= 16) {
			return normal - 16;
		}
		if(normal > 16 && normal < 20) {
			return -1;
		}
		if(normal <= 24) {
			return normal - 24;
		}
		return normal;
	}

	public final boolean isBoxEmpty() {
		return flipped;
	}

	public final boolean aimSector() {
		if (action != 65 && action != 67 && action != 68 && action != 69
				&& action != 70 && action != 71 && action != 72
				&& action != 66) {
			return false;
		}
		return true;
	}

	public final boolean updateActionState() {
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 12:
		case 13:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 103:
			return true;
		}
		return false;
	}

	public final boolean tickTargeting() {
		if (action != 70 && action != 71 && action != 72) {
			return false;
		}
		return true;
	}

	public final void initState(int delay) {
		// This must run before delay is stored, because initHitBox reads the old delay.
		if (!initHitBox() && (action == 19 || action == 20 || action == 21 || action == 22)) {
			setState(24);
		}
		this.delay = delay;
	}

	public final boolean initHitBox() {
		if (delay > 0) {
			return true;
		}
		return false;
	}

	private void applyJumpVelocity() {
		dirty = true;
	}

	final boolean clampToBounds() {
		return climbing;
	}
	
	public final void getAnimKind() {
		for(int i = 0; i < linked.length; i++) {
			linked[i] = null;
		}
	}

	// Simulates one physics step on a scratch copy with horizontal acceleration removed
	// and returns where it ends up.
	private int[] checkGroundFall() {
		// This works on one shared scratch Player and returns the shared Entity.pointA, so callers
		// must read the result before anything else writes pointA or calls this again.
		Player self = this;
		if (cachedInstance == null) {
			cachedInstance = new Player();
		}
		cachedInstance.x = self.x;
		cachedInstance.kind = self.kind;
		cachedInstance.action = self.action;
		cachedInstance.spawnAt(self.y, self.z);
		cachedInstance.handleAction(self.velX, self.velY);
		cachedInstance.setAccel(self.accelX, self.accelY);
		// The second call zeroes horizontal acceleration and keeps the vertical one.
		cachedInstance.setAccel(0, cachedInstance.accelY);
		cachedInstance.updatePhysics();
		Entity.pointA[0] = cachedInstance.y;
		Entity.pointA[1] = cachedInstance.z;
		return Entity.pointA;
	}

	public final void updatePhysics() {
		// With no motion at all, the steps are zeroed so that stale values are not read later.
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			stepY = 0;
			stepX = 0;
			return;
		}
		// Only kinds 1, 10 and 12 follow slopes, and only while moving horizontally.
		int followsSlope = velX != 0 && (kind == 1 || kind == 12 || kind == 10) ? 1 : 0;
		int speed = 62;
		if (World.scaled) {
			// World.scale is a percentage: at 50, speed is 31, so velocity and acceleration are
			// halved before use.
			speed = 62 * World.scale / 100;
		}
		int deltaX = accelX * speed / 62;
		int deltaY = accelY * speed / 62;
		// Position uses the old velocity plus half the scaled acceleration. With speed 62, velX
		// 100 and accelX 20, stepX is (200 + 20) >> 1 = 110, and velX then becomes 120.
		stepX = ((velX * speed / 62 << 1) + deltaX * speed / 62) >> 1;
		stepY = ((velY * speed / 62 << 1) + deltaY * speed / 62) >> 1;
		if (followsSlope != 0) {
			// Walking on a slope: the vertical step follows the slope's gradient
			Player self = this;
			int y = this.y;
			int probeY = self.bounds[3] + 256;
			int tile;
			// If nothing is found just below the feet, a second probe is taken 5120 further down.
			if ((tile = World.tileAt(y, probeY)) == 0) {
				int lowerX = self.y;
				int lowerY = self.bounds[3] + 5120 + 256;
				int lowerTile;
				tile = lowerTile = World.tileAt(lowerX, lowerY);
			}
			// Tiles 12 and 13 give a vertical step equal to the horizontal one, and 14 to 17 give
			// half of it, with the sign set by the tile.
			switch (tile) {
			case 12:
				self.stepY = self.stepX;
				break;
			case 13:
				self.stepY = -self.stepX;
				break;
			case 14:
			case 15:
				self.stepY = self.stepX >> 1;
				break;
			case 16:
			case 17:
				self.stepY = -self.stepX >> 1;
				break;
			}
		}
		// The horizontal step is added to y and the vertical step to z; velocity is updated only
		// after the move.
		this.y += stepX;
		z += stepY;
		velX += deltaX;
		velY += deltaY;
	}

	final boolean handleEvent(int flag) {
		if ((activeFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	final boolean applyEffect(int flag) {
		if ((pendingFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	final void countHit(int flag) {
		pendingFlags |= flag;
		int event = flag;
		Player self = this;
		switch (event) {
		case 8:
			self.getAnchorPoint(Entity.pointA, 2);
			int type;
			if ((type = self.typeId) >= 153 && type <= 171) {
				Entity.spawnSprite(self.spriteSet, 158, 0, 2, Entity.pointB, self.facing);
				self.setFirePoint(Entity.pointB);
			} else {
				Entity.spawnSprite(self.spriteSet, 139, 0, 2, Entity.pointB, self.facing);
				self.setFirePoint(Entity.pointB);
			}
			Actor other = (Actor) self.linked[0];
			self.counters[45] = 15;
			self.counters[46] = 8;
			if (self.counters[30] <= self.counters[31]) {
				self.counters[36] -= self.counters[35];
				if (self.counters[36] <= 0) {
					self.counters[36] = 0;
				}
				self.counters[30]++;
				if (other == null) {
					self.counters[30] = 0;
				}
				if (other == null) {
					if (self.isPlayerBelow()) {
						self.counters[37] = 128;
					} else {
						self.counters[37] = 0;
					}
					self.counters[38] = self.counters[37];
				} else {
					self.counters[37] = World.hypot(other.getCenterX() - Entity.pointA[0],
							other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.pointA[1]);
					self.counters[38] = World.hypot(other.getCenterX() - Entity.pointB[0],
							other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.pointB[1]);
				}
				int reach = 160;
				if (other != null) {
					reach = Entity.angleBetween(self.y, self.z, other.y, other.z);
				}
				self.counters[39] = Entity.pointA[0];
				self.counters[40] = Entity.pointA[1];
				// counters[36] >> 8 widens the spread on both sides of counters[37], and that
				// spread shrinks by counters[35] on every counted hit, never going below 0.
				self.computeEndpoints(reach, self.counters[37] + (self.counters[36] >> 8), self.counters[37] - (self.counters[36] >> 8));
				return;
			}
			if (other == null) {
				if (self.isPlayerBelow()) {
					self.counters[37] = 128;
				} else {
					self.counters[37] = 0;
				}
				self.counters[38] = self.counters[37];
				self.counters[39] = Entity.pointA[0];
				self.counters[40] = Entity.pointA[1];
				self.computeEndpoints(160, self.counters[37], self.counters[37]);
				return;
			}
			self.counters[39] = Entity.pointA[0];
			self.counters[40] = Entity.pointA[1];
			self.counters[41] = self.counters[43] = other.getCenterX();
			self.counters[42] = self.counters[44] = other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2);
			self.counters[38] = World.hypot(other.getCenterX() - Entity.pointB[0],
					other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.pointB[1]);
			return;
		case 256:
			// 256 falls through, so it sets both inactive and ducking.
			self.inactive = true;
		case 1048576:
			self.ducking = true;
			break;
		case 65536:
			return;
		case 131072:
			self.ducking = true;
			self.dead = true;
			return;
		}
	}

	private void notifyNearby(int event) {
		for (int index = 0; index < Entity.entityCount; index++) {
			Entity entity;
			if ((entity = Entity.entities[index]).x == 11) {
				entity.receiveEvent(event, 0, this);
			}
		}

	}

	private void reportOutcome(boolean flag) {
		if (flag) {
			linked[1] = Entity.sharedMarker;
			// Flags 64 and 128 are always set and cleared together with linked[1].
			setFlag(64);
			setFlag(128);
			setState(19);
		} else {
			linked[1] = null;
			clearFlag(64);
			clearFlag(128);
		}
	}

	public final boolean isPlayerReachable() {
		if (action != 106 && action != 107 && action != 108 && action != 109) {
			return false;
		}
		return true;
	}

	public final boolean isPlayerAbove() {
		if (action != 19 && action != 20 && action != 21 && action != 22
				&& action != 85 && action != 86 && action != 80
				&& action != 81 && action != 82) {
			return false;
		}
		return true;
	}

	private boolean drawHealthBar() {
		if (!isPlayerAbove() && action != 17 && action != 18) {
			return false;
		}
		return true;
	}

	final void isPlayerInRangeNear() {
		setPosition(1, 0);
		linked[1] = null;
		linked[0] = null;
		// 3145728 keeps only bits 20 and 21 of stateBits and clears all others.
		stateBits &= 3145728;
	}

	final void isPlayerInRangeFar() {
		setPosition(2, 61);
		clearAllMotion();
		setAccel(accelX, 1024);
	}

	final void isPlayerInRangeWide() {
		clearAllMotion();
		setPosition(1, 19);
		linked[1] = null;
		linked[0] = null;
		stateBits &= 3145728;
	}

	private void drawHealthGauge() {
		if (linkedOwner != null) {
			linkedOwner.tick();
		}
		if (World.gameMode != 2 || (World.gameMode == 2 && World.isActive())) {
			if (initHitBox() || kind == 14) {
				aggroTimer = 0;
				return;
			}
			// aggroTimer adds frame time up to 5000. While delay is positive or kind is 14 it
			// stays at 0, and once it reaches 5000 with hit points below maximum, action 4 starts
			// every tick.
			if (aggroTimer < 5000) {
				aggroTimer += World.frameTime;
			}
			if (aggroTimer >= 5000 && getHitPoints() < getMaxHitPoints()) {
				startAction(4);
			}
		}
	}

	private boolean drawSecondaryGauge() {
		if (hasFlag(16777216) && applyEffect(32768)) {
			dirty = true;
			return true;
		}
		return false;
	}

	private boolean checkSpecialState() {
		if (applyEffect(32768) && timer >= 100) {
			setPosition(2, 61);
			return true;
		}
		return false;
	}

	private void finishTurn() {
		dead = false;
		Player self = this;
		// Only the first matching area spawns, because the later checks are else-if. Mask 786432
		// tests bits 18 and 19 of the result.
		if ((Actor.findInArea(1048724, self.bounds, self) & 786432) != 0) {
			self.spawnFrom(2003, 64, (Entity) null);
		} else if ((Actor.findInArea(1048648,
				self.bounds, self) & 786432) != 0) {
			self.spawnFrom(2051, 64, (Entity) null);
		} else if ((Actor.findInArea(544, self.bounds,
				self) & 786432) != 0) {
			self.spawnFrom(2052, 64, (Entity) null);
		}
		if (delay > 0) {
			delay--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Undo the effects of flags that were set last tick but not this one
		if ((activeFlags & ~pendingFlags) != 0) {
			int cleared = activeFlags & ~pendingFlags;
			Player self1 = this;
			// Each pass shifts out the bits already examined, so the loop ends once no cleared
			// flag is left; only 256, 131072 and 1048576 have effects to undo.
			for (int bit = 0; cleared != 0; cleared = cleared >>> bit << bit) {
				if ((cleared >>> bit & 1) != 0) {
					switch (1 << bit) {
					case 256:
						self1.inactive = false;
						self1.ducking = false;
						break;

					case 131072:
						self1.ducking = false;
						self1.dead = false;
						break;

					case 1048576:
						self1.ducking = false;
						break;
					}
				}
				bit++;
			}

		}
		// Flags raised this tick become the ones handleEvent sees next tick, while applyEffect
		// only sees flags raised since this point.
		activeFlags = pendingFlags;
		pendingFlags = 0;
		// counters[48] drains by 1 per tick in action 57, and at 0 it forces setPosition(14, 234).
		// It refills by 4 per tick up to 64, except in actions 55 and 56, where it holds.
		if (action == 57) {
			counters[48]--;
			if (counters[48] < 0) {
				counters[48] = 0;
				setPosition(14, 234);
			}
		} else if (action != 56 && action != 55) {
			counters[48] += 4;
			if (counters[48] > 64) {
				counters[48] = 64;
			}
		}
		if (linked[9] != null) {
			if (posX > Actor.lead.posX) {
				linked[9].placeAt(y, z - 521,
						posX + 512);
			} else {
				linked[9].placeAt(y, z - 521,
						Actor.lead.posX + 512);
			}
		}
		if ((World.cellFlags[World.cellIndex] & 65536) != 0) {
			if (Actor.followerRef != null) {
				if (instance2.lifeTimer > 0) {
					Entity follower = Actor.followerRef;
					follower.lifeTimer = 0;
				}
				if (Actor.followerRef.posX <= Actor.cameraX2) {
					if (instance2.lifeTimer > 0) {
						Actor.followerRef.release();
						Actor.followerRef = null;
					} else {
						Actor.followerRef.posX = Actor.cameraX2 + 38400
								- 2560;
					}
				}
			}
			if (!instance2.hasFlag(134217728)) {
				if (Actor.guard == null) {
					Actor.guard = Actor.createShip(
							32, 51968,
							instance2.posX + 38400, 1, 33, 1);
					Actor.count = 40960;
				} else if (instance2.posX + 38400
						- Actor.guard.posX > Actor.count) {
					Actor.guard = Actor.createShip(
							32, 51968,
							instance2.posX + 38400, 1, 33, 1);
					Actor.count = 40960;
				}
			}
		}
	}

	private void setSlotEvent(int mode, boolean flag) {
		clearChild(0);
		if (mode == 5) {
			int found = 0;
			int y = this.y;
			int probeY;
			if (stepY <= 0) {
				probeY = bounds[1] - 5120 - 256;
			} else {
				probeY = this.z - 5120 + 256;
			}
			// With flag set, a second pass repeats the scan from the leading x edge.
			for (int pass = 0; pass < (flag ? 2 : 1); pass++) {
				if (pass == 1) {
					if (stepY <= 0) {
						probeY = bounds[1] - 5120 - 256;
					} else {
						probeY = this.z - 5120 + 256;
					}
					if (isPlayerBelow()) {
						y = bounds[0];
					} else {
						y = bounds[2];
					}
				}
				// The probe moves in steps of 5120 against the direction of stepY until a type 3/5
				// tile or tile 24 is hit, or the scan range ends.
				while (stepY < 0 ? probeY <= this.z + 5120 - 256
						: probeY >= bounds[1] - 10240 + 256) {
					int tile;
					if (Actor.isTypeThreeOrFive(tile = World.tileAt(y, probeY)) ||
							24 == tile) {
						found = 1;
						break;
					}
					probeY += stepY > 0 ? -5120 : 5120;
				}

				if (found != 0) {
					break;
				}
			}

			spawnAt(y, this.z - bounds[1] + Actor.alignToTile(probeY) + 256);
			if (flag) {
				clearChild(0);
				if (isPlayerBelow()) {
					seekPath(
							Actor.alignToTile(this.y) + 5120 - 256,
							bounds[2]);
				} else {
					seekPath(
							Actor.alignToTile(this.y),
							bounds[0]);
				}
			}
		}
		clearChild(0);
	}

	private boolean updateAction() {
		if (velX > 0) {
			int probeX = bounds[2] + velX - 256;
			int probeY = bounds[1] - 5120;
			int tile;
			// The tile one row above the top edge is checked on the side of motion. A type-three
			// tile causes setPosition(5, 171), and any tile other than 24 or 7 causes state 147.
			if (Actor.isTypeThree(tile = World.tileAt(probeX, probeY))) {
				setPosition(5, 171);
				return false;
			}
			if (tile == 24 || tile == 7) {
				;
			} else {
				setState(147);
				return false;
			}
		}
		if (velX < 0) {
			int probeX = bounds[0] + velX + 256;
			int probeY = bounds[1] - 5120;
			int tile;
			if (Actor.isTypeThree(tile = World.tileAt(probeX, probeY))) {
				setPosition(5, 171);
				return false;
			}
			if (tile == 24 || tile == 7) {
				;
			} else {
				setState(147);
				return false;
			}
		}
		// True when there is no horizontal motion, or when the tile ahead passed.
		return true;
	}

	private boolean saveCameraTarget() {
		if ((World.cellFlags[World.cellIndex] & 65536) != 0) {
			return false;
		}
		int tile;
		if (isFacingRight()) {
			int probeX = bounds[2];
			int probeY = bounds[1] - 5120;
			tile = World.tileAt(probeX, probeY);
		} else {
			int probeX = bounds[0];
			int probeY = bounds[1] - 5120;
			tile = World.tileAt(probeX, probeY);
		}
		// Only tile ids below 9 count, and this is always false inside cells flagged 65536 or when
		// isPlayerOutOfSight holds.
		boolean z = tile < 9;
		if (isPlayerOutOfSight()) {
			z = false;
		}
		return z;
	}

	private boolean isGroundBelow() {
		if (velY < 0) {
			return false;
		}
		return Actor.isSolidAt(y, bounds[3] + 256);
	}

	private void stepSideways(boolean left, int offset) {
		if (left) {
			int edgeX = bounds[0];
			int targetX = edgeX;
			int topY = bounds[1];
			if (World.tileAt(edgeX, topY) != 0) {
				seekPath(Actor.alignToTile(targetX + 5120)
						- 5120 + offset, targetX);
			} else {
				seekPath(Actor.alignToTile(targetX + 5120) + offset, targetX);
			}
		} else {
			int edgeX = bounds[2];
			int targetX = edgeX;
			int topY = bounds[1];
			if (World.tileAt(edgeX, topY) == 0) {
				seekPath(Actor.alignToTile(targetX - 5120) + 5120
						- offset - 256, targetX);
			} else {
				seekPath(Actor.alignToTile(targetX) + 5120 - offset - 256, targetX);
			}
		}
	}

	private boolean tryAttackNearby() {
		// Always false while the net vertical motion is upward.
		if (velY + accelY < 0) {
			return false;
		}
		int[] landing;
		int probeX = (landing = checkGroundFall())[0];
		// If the move is blocked in its direction, the current position is tested instead of the
		// predicted one.
		if ((blockedC && velX < 0) || (blockedD && velX > 0) || (velX < 0 && blockedLeft >= 9)
				|| (velX > 0 && blockedRight >= 9)) {
			probeX = y;
		}
		// When the predicted drop spans at least 5120, each row on the way down is checked so that
		// a floor is not passed over in one step.
		if (Math.abs(z - landing[1]) >= 5120) {
			if (stepY > 0) {
				for (int stepZ = z + 5120; stepZ <= landing[1]; stepZ += 5120) {
					if (Actor.isSolidAt(probeX, (stepZ - z) + bounds[3] + 256)) {
						return true;
					}
				}
			}
		}
		return Actor.isSolidAt(probeX, landing[1] - z + bounds[3] + 256);
	}

	private void canReachBox() {
		if (Entity.useIdleAnimA) {
			pickIdleAnimA();
		} else if (Entity.useIdleAnimB) {
			pickIdleAnimB();
		}
		if (isPlayerBelow()) {
			if (Actor.isFlagA(currentStance)) {
				int anim = 123;
				playAnimation(anim, -1);
				handleAction(-2560, 0);
			} else {
				int anim = 122;
				playAnimation(anim, -1);
				handleAction(-1024, 0);
			}
		} else if (Actor.isFlagB(currentStance)) {
			int anim = 123;
			playAnimation(anim, -1);
			handleAction(2560, 0);
		} else {
			int anim = 122;
			playAnimation(anim, -1);
			handleAction(1024, 0);
		}
	}

	final boolean isPlayerOutOfSight() {
		int leftX = bounds[0];
		int bottomY = bounds[3];
		if (World.tileAt(leftX, bottomY) != 28) {
			int rightX = bounds[2];
			int rightBottomY = bounds[3];
			if (World.tileAt(rightX, rightBottomY) != 28) {
				return false;
			}
		}
		// True only when tile 28 is under a bottom corner and the box is at most 5120 tall.
		if (bounds[3] - bounds[1] <= 5120) {
			return true;
		}
		return false;
	}


}
