public class Actor extends Entity
{
	int kind;
	int action;
	int flags;
	int phase;
	int timer;
	int anchorX;
	int anchorY;
	static Actor currentActor;
	private Animation game;
	int[] bounds = new int[4];
	static int frameIndex = 0;
	private static short[] waveTable = { 11, 12, 13, 14, 15, 15, 15, 15, 15, 14, 13, 12, 11, 10, 9, 8, 7, 7, 7, 7, 7, 8, 9, 10, 11 };
	
	/**
	 * Factory method to create a simple actor.
	 */
	public static Actor spawnSimple (int target, int targetOffset, int unitType, int owner, int owner2)
	{
		// Coordinates are fixed point with 8 fraction bits. The shift by 8 stores whole units, so
		// 2560 becomes 10.
		Coord worldPos = Entity.getWaypoint (unitType);
		Actor actor = (Actor) createEntity (18, new short[] {
				18, -1, (short) (worldPos.x >> 8), (short) (worldPos.y >> 8),
				8, 11, 0, 180,
				(short) owner2, (short) owner });
		actor.dispatch (-1, 0, 0);
		return actor;
	}
	
	static int[] scratchA;
	
	/**
	 * Update and event handler for actors following a waypoint path.
	 */
	public final void onTick (int param)
	{
		switch (param)
		{
		case -2:
		case -1:
			stateData[0] = info[9];
			Coord worldPos = getWaypoint (stateData[0]);
			stateData[1] = worldPos.x;
			stateData[2] = worldPos.y;
			stateData[3] = worldPos.z;
			// Converts the waypoint duration to a tick count at 16 per 1000. A duration of 500
			// gives 8 ticks of waiting before the actor moves on.
			stateData[4] = 16 * worldPos.duration / 1000;
			initMotion ();
			setState (0);
			break;
		case 0:
			anchorX = posX;
			anchorY = posY;
			switch (action)
			{
			case 0:
				// While waiting out the duration, flag 2 reports the outcome every tick and skips
				// movement.
				if (stateData[4] > 0)
				{
					--stateData[4];
					if (hasFlag (2))
					{
						reportOutcome (false);
						return;
					}
					break;
				}
				else if (isAtTarget (stateData[1], stateData[2], stateData[3]))
				{
					// A next of -1 marks the end of the path.
					stateData[0] = getWaypoint (stateData[0]).next;
					if (stateData[0] != -1)
					{
						Coord worldPos2 = getWaypoint (stateData[0]);
						stateData[1] = worldPos2.x;
						stateData[2] = worldPos2.y;
						stateData[3] = worldPos2.z;
						stateData[4] = 16 * worldPos2.duration / 1000;
					}
					else if (hasFlag (2))
					{
						if (hasFlag (4))
						{
							clearAllMotion ();
							setState (1);
						}
						else
						{
							Engine.instance2.emitEvent (2025, -1, this);
							despawn ();
						}
					}
					else
					{
						despawn ();
					}
				}
				if (hasFlag (1))
				{
					if (stateData[1] > posX && canMoveRight ())
					{
						moveRight ();
					}
					else if (stateData[1] < posX && canMoveLeft ())
					{
						moveLeft ();
					}
				}
				// This skips reporting when the path end has just switched the actor to state 1 at
				// line 83.
				if (hasFlag (2) && action != 1)
				{
					reportOutcome (true);
				}
				break;
			}
			break;
		case 2:
			advanceFrame();
			break;
		case 5:
			fillBounds (bounds, 0);
			break;
		}
	}
	
	private void reportOutcome (boolean auto) {
		// Recomputes bounds through case 5 first, so the overlap test uses this tick's box.
		if (auto) {
			this.onTick (5);
		}
		// Event 2024 fires only when the boxes overlap and instance2 is neither kind 14 nor in
		// action 62. Otherwise 2025 fires.
		if (overlaps (bounds, Engine.instance2.bounds) && Engine.instance2.kind != 14
				&& Engine.instance2.action != 62) {
			Engine.instance2.emitEvent (2024, -1, this);
		} else {
			Engine.instance2.emitEvent (2025, -1, this);
		}
	}
	/**
	 * Handle state-specific action.
	 */
	final void handleAction2 (int state, int target, int param)
	{
		switch (state)
		{
		case -2:
		case -1:
			setState (0);
			setAnim (info[5], -1);
			dispatch (5, -1, -1);
			break;
		case 0:
			tick ();
			resetLocal (0);
			if (action != 9 && action != 3 && (action != 4 || Engine.instance2.posX <= posX)
					&& action != 7 && action != 8) {
				int v = Engine.instance2.posY - posY;
				if (Math.abs (v) <= 40 << 8 && !Engine.instance2.isPlayerOutOfSight ())
					setState (2);
			}
			
			if (Engine.instance2.action == 147) {
				Engine.instance2.resetLocal (0);
			}
			
			// This triggers on overlap, or when instance2 is within 80 units vertically and
			// crossed this actor's x from the right during this tick.
			if (action != 7 && !Engine.instance2.isPlayerOutOfSight () && (overlaps (Engine.instance2.bounds, bounds) || (Math.abs (Engine.instance2.posY - posY) < 80 << 8 && (Engine.instance2.anchorX > posX && Engine.instance2.posX <= posX)))) {
				resolveCollision (Engine.instance2);
				// Places this actor 40 units (2 * 20 << 8) from instance2, on the side it came
				// from.
				moveTo (Engine.instance2.posX + ((Engine.instance2.posX < posX) ? 2
						: -2) * (20 << 8), posY);
				Game.refresh ();
			}
			switch (action)
			{
			case 0:
				break;
			case 1:
				flushPending ();
				break;
			case 2:
				updatePhysics ();
				break;
			case 3:
			case 4:
			case 5:
			case 9:
				flushPending ();
				break;
			case 6:
				if (phase >= 48 && Engine.instance2.kind != 2) {
					Engine.instance2.emitEvent (2028, -1, this);
					return;
				}
				break;
			case 7:
				if (Engine.instance2.posX < posX) {
					phase = 0;
				}
				if (phase > 32) {
					if (Engine.instance2.posX < posX)
						setState (4);
					else {
						setState (2);
					}
					return;
				}
				break;
			case 8:
				if (hasTarget ()) {
					if (((Actor) children[0]).action == 1) {
						((Actor) children[0].children[0]).setState (2);
						((Actor) children[0]).setState (2);
						Game.playSound (11);
					}
					if (Engine.instance2.isPlayerOutOfSight ()
							&& overlaps (children[0].hitBox, Engine.instance2.bounds)) {
						if (((Actor) children[0]).action == 3) {
							
							Game.refresh ();
							return;
						}
					} else {
						setState (2);
						return;
					}
				} else if (animTimer > 0) {
					// Acts only once the last frame of the current animation has been reached.
					if (frameNo >= frames.frameCount (animId) - 1) {
						Game.playSound (11);
						if (!(Engine.instance2.isPlayerOutOfSight ()
								&& (overlaps (children[0].hitBox, Engine.instance2.bounds)
								|| (children[0].children[0] != null && overlaps (
										children[0].children[0].hitBox, Engine.instance2.bounds))))) {
							setState (2);
						}
					}
				}
				break;
			}
			break;
		case 2:
			advanceFrame ();
			break;
		case 3:
			// stopShake runs only when the current action is 6 and param differs from it. When
			// param equals action, the substituted value is never 6.
			if (((param != action) ? action : -86065491) == 6) {
				stopShake();
			}
			break;
		case 4:
			switch (action)
			{
			case 0:
				clearAllMotion ();
				setAnim (0, -1);
				break;
			case 1:
				setTarget (1, 2);
				break;
			case 2:
				if (!Engine.instance2.isInFrontOf (this)) {
					toggleFlag ();
				}
				setSpeed (2688, 0);
				setAnim (2, -1);
				break;
			case 6:
				shakeCamera (1, 1, 53);
				setAnim (4, -1);
				Game.playSound (24);
				break;
			case 7:
				Game.playSound (24);
				setAnim (6, -1);
				break;
			case 8:
				Game.playSound (24);
				setAnim (7, 2);
				break;
			case 3:
				clearAllMotion ();
				int v;
				if (currentActor.children[2] != null && currentActor.children[2].hasFlagB (1)) {
					setTarget (5, 9);
				} else if (Engine.instance2.kind != 9
						&& Math.abs (v = Engine.instance2.posY - posY) <= 80 << 8
						&& Game.tileType (Engine.instance2.posX, Engine.instance2.posY) != 7) {
					setTarget (5, 4);
				} else {
					setState (5);
				}
				break;
			case 5:
				// Only the low 16 bits of flags are compared.
				if ((flags & 0xFFFF) == 9) {
					toggleFlag ();
				}
				setTarget (3, 6);
				break;
			case 4:
				if ((flags & 0xFFFF) == 9) {
					toggleFlag ();
				}
				if (Engine.instance2.isPlayerAbove () && children[0] != null && overlaps (bounds, ((Actor) children[0]).bounds)) {
					setState (8);
				} else {
					if (Engine.instance2.posX > currentActor.posX) {
						setTarget (1, 2);
					} else {
						setAnim (1, -1);
					}
					Game.playSound (24);
				}
				break;
			case 9:
				if (Math.abs(v = Engine.instance2.posY - posY) > 80 << 8 && currentActor.children[2].hasFlagB (1)) {
					setTarget (8, 5);
				} else
					setTarget (8, 4);
				break;
			}
			break;
		case 5:
			if (action == 0 || action == 6 || action == 8)
			{
				// Offsets are left, top, right, bottom relative to the position. Negative y is
				// above, so the bottom edge is at the actor's own y.
				bounds[0] = -20;
				bounds[1] = -90;
				bounds[2] = 25;
				bounds[3] = 0;
			}
			else
			{
				bounds[0] = -20;
				bounds[1] = -70;
				bounds[2] = 40;
				bounds[3] = 0;
			}
			setBounds (bounds);
			break;
		case 0x802:
			setState (2);
			break;
		case 0x803:
			setState (3);
			break;
		case 0x804:
			setState (7);
			break;
		case 0x805:
			clearAllMotion ();
			setTarget (5, 4);
			break;
		}
	}
	
	/**
	 * Factory method to create a new actor with position, velocity and target.
	 */
	public static Actor createUnit (int ownerId, int param2, int param3,
			int param4, int param5, int param6, int param7, int param8,
			boolean delayed, Entity shooter)
	{
		// The arguments shift by one slot: 0 fills param5, and the caller's param5 to param8 land
		// in param6, param7, param8 and actorId.
		return createUnit (ownerId, param2, param3, param4, 0, param5, param6,
				param7, param8, delayed, shooter);
	}
	public static Actor createUnit (int ownerId, int param2, int param3,
			int param4, int param5, int param6, int param7, int param8,
			int actorId, boolean delayed, Entity shooter)
	{
		short[] data = new short[10];
		data[0] = 62;
		data[1] = -1;
		data[2] = (short) (ownerId >> 8);
		data[3] = (short) (param2 >> 8);
		data[7] = (short) (shooter.getIndex () + 1);
		switch (param7) {
		case 0:
			data[4] = 15;
			data[5] = 5;
			break;
		case 1:
			data[4] = 15;
			data[5] = 5;
			break;
		case 2:
			data[4] = 15;
			data[5] = 5;
			break;
		case 3:
			data[4] = 15;
			data[5] = 1;
			break;
		case 9:
			data[4] = shooter.info[4];
			data[5] = shooter.info[5];
			data[7] = 220;
			break;
		case 4:
			data[4] = 15;
			data[5] = 17;
			break;
		case 5:
			data[4] = 15;
			data[5] = 22;
			break;
		case 6:
			data[4] = 15;
			data[5] = 35;
			data[7] = 220;
			break;
		case 7:
			data[4] = 15;
			data[5] = 5;
			break;
		}
		data[6] = (short) param7;
		data[8] = (short) param8;
		data[9] = (short) actorId;
		Actor actor = (Actor) createEntity (62, data);
		actor.ownerId = actorId;
		actor.setFlag (actorId);
		if (delayed)
		{
			actor.setSpeed (param3, param4);
		}
		else
		{
			actor.setVelocity (param3, param4);
		}
		actor.setAccel (0, param6);
		actor.emitEvent (-1, 0, shooter);
		return actor;
	}
	
	/**
	 * Handle state-specific command.
	 */
	final void handleCommand2 (int command, int target, int param)
	{
		switch (command)
		{
		case -2:
		case -1:
			handleCommand2 (5, -1, -1);
			// Kinds 4 to 7 and 9 get 0x20000 (box test in findInArea). Every other kind gets
			// 0x10000 (segment test).
			if (info[6] == 4) {
				setFlag (131072);
				setState (3);
			} else if (info[6] == 5) {
				setFlag (131072);
				playAnim (info[5]);
				setState (1);
				resetLocal (0);
			} else if (info[6] == 6) {
				setFlag (131072);
				setState (1);
			} else if (info[6] == 7) {
				setFlag (131072);
				storeOrigin ();
				setState (0);
			} else if (info[6] == 9) {
				setFlag (131072);
				storeOrigin ();
				setState (6);
			} else {
				setFlag (65536);
				setState (1);
			}
			anchorX = posX;
			anchorY = posY;
			break;
		case 0:
			// The anchor must be taken before updatePhysics, so that anchor-to-position spans
			// exactly this tick's movement for the swept test.
			anchorX = posX;
			anchorY = posY;
			if (action != 3 && action != 0)
			{
				updatePhysics ();
			}
			if (info[6] == 6 || info[6] == 7 || info[6] == 9)
			{
				resetLocal (0);
			}
			switch (action)
			{
			case 0:
				if (info[6] == 7) {
					tick ();
					if (phase > 20) {
						posX = stateData[0];
						posY = stateData[1];
						resetLocal (0);
						setState (1);
						return;
					}
				}
				break;
			case 1:
				if (info[6] == 5) {
					if (hasTarget ()) {
						despawn ();
					}
				}
				else if (Entity.isOnScreen (hitBox)) {
					if (info[6] == 0) {
						int n = Game.cellIndex (targetX, targetY);
						// The cell index is wrapped modulo the 25 table entries, so any cell
						// selects a valid animation.
						n = toIndex (n) % waveTable.length;
						setAnim (waveTable[n], -1);
					} else if (info[6] == 3) {
						if (Game.tileType (posX, posY) >= 9) {
							handleCommand2 (2002, -1, -1);
							return;
						}
					} else if (info[6] == 6) {
						// Removes the actor once it has moved more than 140 units in +y past its
						// spawn row info[3], which is stored in whole units and shifted to match
						// posY.
						if (posY - (info[3] << 8) > 140 << 8) {
							handleCommand2 (2002, -1, -1);
							return;
						}
					}
				} else {
					despawn ();
				}
				break;
			case 2:
				if (hasTarget ()) {
					despawn ();
				}
				break;
			case 3:
				flushPending ();
				break;
			case 4:
				resetLocal (0);
				if (posY >= stateData[3])
				{
					setState (5);
					return;
				}
				break;
			case 5:
				if (hasTarget ())
				{
					despawn ();
				}
				break;
			case 6:
				// Clamps targetY to at most 20 << 8, which is 5120.
				if (targetY > 20 << 8) {
					targetY = 20 << 8;
				}
			if (hitBox[1] > scratchA[3]) {
				despawn ();
			}
			break;
			default:
				break;
		}
		break;
		case 2:
			if (info[6] == 2 || (info[6] == 7 && action == 1))
				break;
			advanceFrame();
			break;
		case 4:
			switch (action)
			{
			case 2:
				clearAllMotion ();
				Game.playSound (28);
				setHold (0);
				break;
			case 0:
				if (info[6] == 7) {
					setAnim (33, -1);
					clearFlag (131072);
				}
				break;
			case 1:
				if (info[6] == 7) {
					setAnim (info[5], -1);
					setFlag (131072);
				}
				break;
			case 3:
				setTarget (info[5] + 1, 4);
				clearFlag (131072);
				break;
			case 4:
				setAnim (info[5], -1);
				moveTo (stateData[0], stateData[1]);
				setFlag (131072);
				resetLocal (0);
				break;
			case 5:
				setHold (info[5] + 2);
				moveTo (stateData[2], stateData[3]);
				clearAllMotion ();
				clearFlag (131072);
				shakeCamera (1, 1, 4);
				Game.playSound (28);
				break;
			default:
				break;
			}
			break;
		case 5:
			if (info[6] == 4) {
				// Kind 4 stores absolute coordinates: a box 20 units wide and 40 units tall,
				// ending at posY. The other kinds pass offsets to setBounds.
				bounds[0] = posX - 10 * 256;
				bounds[2] = posX + 10 * 256;
				bounds[1] = posY - 40 * 256;
				bounds[3] = posY;
			} else if (info[6] == 5) {
				updateBounds ();
				Game.copyBox (hitBox, bounds);
			} else if (info[6] == 6) {
				Entity.resetBox (bounds);
				bounds[0] = -20;
				bounds[1] = -20;
				bounds[2] = 20;
				bounds[3] = 0;
				setBounds (bounds);
				break;
			} else if (info[6] == 7) {
				Entity.resetBox (bounds);
				bounds[0] = -10;
				bounds[1] = -20;
				bounds[2] = 10;
				bounds[3] = 0;
				setBounds (bounds);
				break;
			} else if (info[6] == 9) {
				Entity.resetBox (bounds);
				bounds[0] = -10;
				bounds[1] = -20;
				bounds[2] = 20;
				bounds[3] = 0;
				setBounds (bounds);
			}
			break;
		default:
			if (command < 2000)
				break;
			// The && binds tighter than ||, so this branch runs for any 2001 and for 5001 only
			// when info[6] is 6.
			if (command == 2001 || command == 5001 && info[6] == 6) {
				if (info[6] == 1) {
					Entity s = spawnEffect (13, 15, 6);
					if (targetX < 0) {
						s.moveLeft ();
					}
					Game.playSound (18);
					despawn ();
				} else if (info[6] == 2 || info[6] == 7) {
					despawn ();
				} else if (info[6] == 3) {
					setState (2);
					return;
				} else if (info[6] == 6) {
					setState (2);
					return;
				} else if (info[6] == 0) {
					despawn ();
				}
			} else {
				switch (command)
				{
				case 2002:
					Game.playSound (28);
					if (info[6] == 3) {
						spawnEffect (13, 15, 0);
					} else if (info[6] == 6) {
						spawnEffect (13, 15, 0);
					}
					despawn ();
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Check area for collidable actors.
	 */
	static int findInArea (int type, int[] box)
	{
		return findInArea(type, box, null);
	}
	static int findInArea (int type, int[] box, Entity checkRef)
	{
		for (int index = 0; index < count; ++index)
		{
			Actor actor = (Actor) all[index];
			// type is a bit mask with one bit per kind. For example, info[6] of 3 matches only
			// when bit 8 is set in type.
			boolean valid = ((1 << actor.info[6]) & type) != 0;
			if (valid) {
				Entity ref = checkRef;
				Actor candidate = actor;
				if (ref != null) {
					if (!ref.isDead()) {
						switch (ref.type) {
						case 0:
							valid = candidate.hasFlag (0x1);
							break;
						case 3:
						case 26:
						case 30:
							valid = candidate.hasFlag (0x2);
							break;
						default:
							break;
						}
					} else {
						valid = false;
					}
				}
			}
			boolean checkHit = false;
			// Actors flagged 0x20000 are tested by box overlap. Those flagged 0x10000 are tested
			// along the segment from the anchor to the current position, so fast movers cannot
			// skip past a thin box within one tick.
			if (actor.hasFlag (0x20000)) {
				checkHit = (valid && overlaps (box, actor.bounds));
			} else if (actor.hasFlag (0x10000)) {
				checkHit = valid && segmentHitsRect (actor.anchorX,
						actor.anchorY, actor.posX, actor.posY, box[0],
						box[1], box[2] - box[0], box[3] - box[1]);
			}
			if (checkHit)
			{
				int state = actor.action;
				if ((type & 0x100000) != 0) {
					for (int id = 20; id <= 20; id++) {
						if ((type & 0x100000) == 0x100000) {
							actor.emitEvent (2001, -1, (Entity) null);
						}
					}
				}
				// For kinds 6 and 3, a hit outside action 2 returns 0 at once, so the scan stops
				// without checking the actors after it.
				if (actor.info[6] == 6 || actor.info[6] == 3) {
					if (state != 2) {
						return 0;
					}
				}
				// A hit yields 0x40000, plus bit 0x80000 when ownerId carries it, so callers can
				// test for any nonzero value. A miss yields 0.
				return (actor.ownerId & 0x80000) | 0x40000;
			}
		}
		return 0;
	}
	
	/**
	 * Handle state-specific event.
	 */
	final void handleIdle (int action, int param1, int param2)
	{
		switch (action)
		{
		case -2:
			handleIdle (5, -1, -1);
			break;
		case -1:
			setState (0);
			handleIdle (5, -1, -1);
			break;
		case 0:
			tick ();
			switch (this.action)
			{
			case 0:
				// Requires phase above 4 as well as reach before switching to state 1 and sending
				// 2026.
				if (canReachBox () && phase > 4) {
					setState (1);
					Engine.instance2.emitEvent (2026, -1, this);
					break;
				}
				break;
			case 1:
				if (hasFlag (1)) {
					if (hasTarget ()) {
						Game.playSound (11);
					}
					flushPending ();
					return;
				}
				if (!canReachBox ()) {
					setState (0);
					return;
				}
				break;
			case 2:
				flushPending ();
				break;
			}
			break;
		case 2:
			advanceFrame ();
			break;
		case 4:
			switch (this.action)
			{
			case 0:
				setAnim (info[5], -1);
				break;
			case 1:
				if (hasFlag (1)) {
					setTarget (info[5] + 1, 2);
				}
				break;
			case 2:
				setTarget (info[5] + 2, 3);
				Engine.instance2.emitEvent (2027, -1, this);
				break;
			case 3:
				setAnim (info[5] + 3, -1);
				break;
			}
			break;
		case 5:
			Entity.resetBox (bounds);
			bounds[0] = -10;
			bounds[1] = -10;
			bounds[2] = 10;
			bounds[3] = 10;
			setBounds (bounds);
		}
	}
	private boolean canReachBox () {
		Game.copyBox (Engine.instance2.bounds, tmpBox);
		// The copy of instance2's box is cut at its vertical center, so only its upper half can
		// reach this actor.
		tmpBox[3] = centerYOf (Engine.instance2.bounds);
		return overlaps (tmpBox, bounds);
	}
}
