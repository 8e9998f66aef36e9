public final class OpcodeRewriter extends Actor implements CodeVisitor {
		static OpcodeRewriter instance2;
		private Actor effect;
		private Actor secondaryTarget;
		static Animation animationA;
		static Animation animationB;
		private int height;
		private int currentStance;
		private int gravity;
		private int jumpCount;
		private int blockedLeft;
		private int blockedRight;
		private boolean attackHeld;
		private boolean blockedC;
		private boolean blockedD;
		private boolean flipped;
		private boolean inactive;
		int activeSlot;
		int emoteId;

	private void steer(boolean force) {
		// 4864 is 19 << 8, just under one 20-unit tile, with 8 fraction bits. A move or drift from
		// the anchor this large triggers edge placement.
		boolean farX = Math.abs(deltaX) >= 4864 || Math.abs(getCenterX() - anchorX) >= 4864;
		boolean farY = Math.abs(deltaY) >= 4864 || Math.abs(this.posY - anchorY) >= 4864;
		if (farX || farY) {
			boolean specialY = farY
					&& (this.typeId == 0) && (this.kind == 2) && (this.deltaY < 0);
			boolean farLeft = farX && this.deltaX < 0;
			boolean farRight = farX && this.deltaY > 0;
			boolean useBounds = (farLeft || farRight) && !farY;
			// The tx/ty values are a rectangle in whole units (>> 8 drops the fraction bits),
			// spanning from the anchor to the current position.
			int tx0 = (anchorX + this.getCenterX() - this.posX) >> 8;
			int tx1 = ((useBounds ? (farLeft ? this.bounds[0] : this.bounds[2])
					: this.getCenterX())) >> 8;
			int tyT = ((specialY && this.deltaY < 0)
					? (anchorY + this.bounds[1] - this.posY) : anchorY) >> 8;
			int tyB = ((specialY && this.velocityY < 0)
					? this.bounds[1] : this.posY) >> 8;
			// When pushed sideways only, the rectangle is raised by one tile (5120 = 20 << 8) less
			// one unit (256).
			if (useBounds) {
				tyT = anchorY - 5120 + 256 >> 8;
				tyB = this.posY - 5120 + 256 >> 8;
			}
			// If a purely horizontal placement fails, it is retried with the bottom at the centre
			// row, then at the top row, but only where that probe hits a tile id of 9 or more.
			if (!placeAtEdge(Entity.makeRect(tx0, tyT, tx1, tyB),
					specialY, farX, farY)
					&& farX && !farY) {
				if (Util.tileAtPos(
						this.posX,
						this.getCenterY()) >= 9) {
					placeAtEdge(Entity.makeRect(tx0, tyT
									+ (this.posY - this.getCenterY() >> 8),
							tx1, this.getCenterY() >> 8), false, farX,
							false);
				} else if (Util.tileAtPos(
						this.posX,
						this.bounds[1]) >= 9) {
					placeAtEdge(Entity.makeRect(tx0, tyT
									+ (this.bounds[1] - this.posY >> 8),
							tx1, this.bounds[1] >> 8), true, farX,
							false);
				}
			}
		}
		// This call also refreshes bounds, height, currentStance, blockedLeft, blockedRight and
		// attackHeld, so it must come before attackHeld is read below.
		int phase = lookAheadOffset();
		int row = this.bounds[1] >> 8;
		boolean hitL = false;
		boolean hitR = false;
		int dirL = 0;
		int dirR = 0;
		// tiles just above the top edge and just below the bottom edge
		int zT = Util.tileAtPos(
				this.posX,
				this.bounds[1] - 256);
		int zB = Util.tileAtPos(
				this.posX,
				this.bounds[3] + 256);
		if (attackHeld) {
			if (zB >= 9 && this.velocityY >= 0) {
				this.setPosY(this.posY - phase);
				if (this.velocityY <= 0) {
					this.velocityY >>= 1;
				}
			} else if (zT >= 9 && zT != 23
					&& zT != 24 && zT == 28 && !this.drawHealthBar()) {
				this.setPosY(this.posY
						+ ((20 - (row - 1) % 20) << 8));
				if (this.velocityY <= 0) {
					this.velocityY >>= 1;
				}
			}
		}

		// Bounds must be recomputed after the vertical moves, because the column scan reads them.
		this.updateBounds(0);
		// eX and xL are the tile columns one unit outside the left and right edges. The rows run
		// from the top down to 10 units above the bottom (xR).
		int eX = (this.bounds[0] >> 8) - 1;
		int xL = (this.bounds[2] >> 8) + 1;
		row = this.bounds[1] >> 8;
		int xR = (this.bounds[3] >> 8) - 10;
		int rowTtile = 0;
		int rowBtile = 0;

		// scan the tile columns beside the left and right edges, one tile row at a time
		while (row <= xR) {
			int zTl;
			if ((zTl =
					Util.tileAt(eX, row)) > dirL) {
				dirL = zTl;
				if (zTl >= 9 && !Actor.isHazard(dirL) && zTl != 23
						&& zTl != 24) {
					if (zTl == 28) {
						if (!this.drawHealthBar()) {
							hitL = true;
						}
					} else {
						hitL = true;
					}
				}
			}

			if ((zT =
					Util.tileAt(xL, row)) > dirR) {
				dirR = zT;
				if (zT >= 9 && !Actor.isHazard(dirR)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.drawHealthBar()) {
							hitR = true;
						}
					} else {
						hitR = true;
					}
				}
			}

			// Hits on both sides are discarded while another row remains, so the scan stops only
			// on a one-sided contact or on the last row.
			if (hitL == hitR && hitL && row + 20 <= xR) {
				hitR = hitL = false;
				dirL = dirR = 0;
			}

			if (hitL || hitR) {
				// Push-out distances: rowTtile is how far xL sits into its tile, and rowBtile is
				// the room left in eX's tile. For example, eX = 47 gives 20 - 67 % 20 - 1 = 12
				// units.
				rowTtile = xL % 20 << 8;
				rowBtile = 20 - (eX + 20) % 20 - 1 << 8;
				break;
			}

			row += 20;
		}

		// Wide type-0 actors (39 units or more across) also test one tile inward, toward their
		// horizontal motion, on the row before the scan stopped. A hit there adds a tile (+20) to
		// the push.
		if (this.typeId == 0 && this.bounds[2] - this.bounds[0] >> 8 >= 39) {
			if (!hitL && this.velocityX < 0) {
				zT = Util.tileAt(eX + 20,
						row - 20);
				dirL = zT;
				if (zT >= 9 && !Actor.isHazard(dirL)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.drawHealthBar()) {
							hitL = true;
							rowBtile = 20 - (eX + 20) % 20 - 1 + 20 << 8;
						}
					} else {
						hitL = true;
						rowBtile = 20 - (eX + 20) % 20 - 1 + 20 << 8;
					}
				}
			}

			if (!hitR && this.velocityX > 0) {
				zT = Util.tileAt(xL - 20,
						row - 20);
				dirR = zT;
				if (zT >= 9 && !Actor.isHazard(dirR)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.drawHealthBar()) {
							hitR = true;
							rowTtile = xL % 20 + 20 << 8;
						}
					} else {
						hitR = true;
						rowTtile = xL % 20 + 20 << 8;
					}
				}
			}

			// If both sides still hit, only the side being moved toward is kept. At zero velocity
			// both stay set and are dropped below.
			if (hitL && hitR) {
				hitL &= this.velocityX <= 0;
				hitR &= this.velocityX >= 0;
			}
		}

		// Kind 4 is never pushed sideways. Equal flags (both or neither) mean no correction.
		if (this.kind != 4) {
			if (hitL == hitR) {
				hitR = hitL = false;
			} else if (this.velocityX <= 0) {
				if (hitL) {
					this.setPosX(
							this.posX
									+ rowBtile + 256);
					phase = lookAheadOffset();
					if (attackHeld && zB >= 9) {
						this.setPosY(this.posY - phase);
					}
				} else {
					this.setPosX(this.posX
							- rowTtile - 256);
					phase = lookAheadOffset();
					if (attackHeld && zB >= 9) {
						this.setPosY(this.posY - phase);
					}
				}
			} else if (hitR) {
				this.setPosX(this.posX
						- rowTtile - 256);
				phase = lookAheadOffset();
				if (attackHeld && zB >= 9) {
					this.setPosY(this.posY - phase);
				}
			} else {
				this.setPosX(
						this.posX
								+ rowBtile + 256);
				phase = lookAheadOffset();
				if (attackHeld && zB >= 9) {
					this.setPosY(this.posY - phase);
				}
			}
		}

		this.updateBounds(0);
		// The highest tile ids seen on each side end up in gravity and jumpCount.
		this.currentStance = zB;
		this.gravity = dirL;
		this.jumpCount = dirR;
		this.blockedC = hitL;
		this.blockedD = hitR;
	}

	/**
	 * Returns how far, with 8 fraction bits, to raise the actor so it rests on the floor tile. It
	 * also stores the probed tile ids and sets attackHeld. Kind 2 gets 0 while moving up or still.
	 */
	private int lookAheadOffset() {
		this.updateBounds(0);
		int yOff = 0;
		int topY = this.bounds[1];
		int bottomY = this.bounds[3] + 256;
		if (this.flipped && (this.action == 19 || this.action == 20
				|| this.action == 21 || this.action == 22
				|| this.action == 198 || this.action == 199
				|| this.action == 200 || this.action == 202
				|| this.action == 201 || this.action == 203
				|| this.action == 65 || this.action == 85
				|| this.action == 86 || this.action == 17
				|| this.action == 18)) {
			// For these actions while flipped, the head probe is one tile higher.
			topY = this.bounds[1] - 5120;
		}

		this.attackHeld =
				this.deltaY != 0;
		int top =
				Util.tileAtPos(this.posX, topY);
		int tt =
				Util.tileAtPos(this.posX, topY + 5120);
		int mid =
				Util.tileAtPos(this.posX, bottomY);
		int bt =
				Util.tileAtPos(this.posX,
						bottomY - 5120);
		Util.tileAtPos(this.posX,
				bottomY + 5120);
		int lt =
				Util.tileAtPos(this.posX - 5120,
						bottomY);
		int rt =
				Util.tileAtPos(this.posX + 5120,
						bottomY);
		this.height = top;
		this.currentStance = mid;
		this.blockedLeft =
				lt;
		this.blockedRight =
				rt;
		if (this.kind == 2 && this.velocityY <= 0) {
			return 0;
		}
		// Only floor ids above 9 give an offset.
		if (mid >= 9 && mid != 9) {
			yOff =
					(bottomY % 5120) >> 8;
			if (top >= 9 && tt >= 9) {
				this.attackHeld = false;
			} else if (bt >= 9) {
				yOff += 20;
				mid = bt;
			}

			int mod = (this.posX >> 8) % 20;
			// slope tiles: raise the offset by the height of the slope at this column
			if (mid >= 14 && mid <= 17) {
				int num = (this.posX >> 8) % 20;
				if (mid != 14) {
					if (mid == 15) {
						num += 20;
					} else if (mid == 16) {
						num = 40 - num;
					} else if (mid == 17) {
						num = 20 - num;
					}
				}

				// The rise is half the column value. For example, tile 16 at column 5 gives num
				// 35, a rise of 17 units.
				yOff -= num >> 1;
				this.attackHeld = true;
			} else if (mid == 12 && this.velocityY >= 0) {
				yOff -= 20 - (20 - mod);
				this.attackHeld = true;
			} else if (mid == 13 && this.velocityY >= 0) {
				yOff -= 20 - mod;
				this.attackHeld = true;
			}
		}
		return yOff << 8;
	}

	/**
	 * True for a live target flagged 8 that is in front of this actor, while this actor is not in
	 * front of it, within 40 units across (10240) and 20 units vertically.
	 */
	final boolean isAbove(Actor other) {
		if (!other.isDead() && other.hasFlag(8) && this.kind != 8
				&& this.action != 107 && other.isInFrontOf(this)
				&& !this.isInFrontOf(other)) {
			int dy;
			int dz;
			if (Math.abs(dy = other.posX
					- this.posX) < 10240
					&& Math.abs(dz = other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean resolveCollision(Actor other) {
		return this.targets[0] == other
				&& this.action == 90;
	}

	final boolean alertNeighbors(Actor other) {
		if (!other.isDead() && other.hasFlag(128) && other.kind != 1 && this.action != 107) {
			int dy;
			int dz;
			if (Math.abs(dy = other.posX
					- this.posX) < 5120
					&& Math.abs(dz = other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean spawnChild(Actor other) {
		if (!other.isDead() && other.hasFlag(32) && other.isInFrontOf(this) && this.action == 169) {
			int dy;
			int dz;
			if (Math.abs(dy = other.posX
					- this.posX) < 10240
					&& Math.abs(dz = other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean canRepair(Actor other) {
		if (!other.isDead() && other.hasFlag(16) && this.action == 127) {
			int dy;
			int dz;
			if (Math.abs(dy = other.posX
					- this.posX) < 15360
					&& Math.abs(dz = other.posY
					- this.posY) < 15360) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only targets to the right count, from 0 to 40 units away exclusive.
	 */
	final boolean canPush(Actor other) {
		if (!other.isDead() && other.hasFlag(256) && other.kind != 1 && other.posX
				- this.posX > 0 && other.posX
				- this.posX < 10240) {
			int dz;
			if (Math.abs(dz = other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The effect actor is created once and reused. It is placed 40 units (0x2800) beyond the
	 * facing edge.
	 */
	private int spawnEffect(int flags) {
		if (this.inactive) {
			return 0;
		} else {
			// the lookup may replace the current target, so it is restored afterwards
			Entity facing = this.targets[0];
			int res =
					this.findTargetByFlags(2);
			this.targets[0] = facing;
			if ((res & 2) != 0) {
				int eX = this.bounds[0] - 0x2800;
				int eY = this.getCenterY();
				if (this.isFacingRight()) {
					eX = this.bounds[2] + 0x2800;
				}

				if (this.effect == null) {
					this.effect = Actor.createEffect(0,
							0, 0);
				}

				this.effect.show();
				this.effect.moveTo(eX, eY);
				this.effect.playEffect(55,
						-1);
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Angles use a 256-step circle, with 128 facing left. Slot 3 accepts ±74 steps on either side.
	 * Other slots accept ±42 and first reject targets behind the actor.
	 */
	private boolean followTarget(Entity tar) {
		if (this.activeSlot != 3) {
			boolean facingOk = this.isFacingLeft()
					? this.posX - tar.posX >= 0
					: this.posX - tar.posX <= 0;
			if (!facingOk) {
				return false;
			}
		}

		int angle = Util.angleTo(
				tar.posX - this.posX, tar.posY - this.posY);
		int halfArc = this.activeSlot == 3 ? 74 : 42;
		if (this.isFacingLeft()) {
			return angle >= 128 - halfArc
					&& angle <= halfArc + 128;
		}
		int signed = angle > 128
				? angle - 256
				: angle;
		return signed >= -halfArc
				&& signed <= halfArc;
	}

	private void initStats() {
		this.params[31] = 25;
		this.params[30] = 0;
		if (this.activeSlot == 2) {
			// Slot 2 uses half the speed of the other slots.
			this.params[33] = 3840;
			this.params[34] = 3840;
		} else {
			this.params[33] = 7680;
			this.params[34] = 7680;
		}

		this.params[35] = 215;
		this.params[32] = 25;
		this.params[36] = 5376;
		this.countHit(8);
	}

	private void render(int unitId) {
		this.computeEmitPoint(Entity.scratchPoint, 1);
		if (!Entity.isUnset(Entity.scratchPoint)) {
			int[] velocity = Entity.scratchVector;
			int[] pos = Entity.scratchPoint;
			// speed interpolated between params[33] and params[34] by params[30] / params[31]
			int speed = this.params[33]
					+ (this.params[34] - this.params[33])
					* this.params[30] / this.params[31];
			if (this.targets[0] != null && this.params[30] > this.params[31]) {
				Actor trg = (Actor) this.targets[0];
				this.params[37] =
						Util.angleTo(trg.getCenterX() - pos[0],
								trg.getCenterY() - pos[1]);
			}

			// The heading jitters around params[37] by params[36] >> 8. With 5376 that is ±21
			// steps.
			int minAngle = this.params[37]
					- (this.params[36] >> 8);
			int maxAngle = this.params[37]
					+ (this.params[36] >> 8);
			this.params[37] = Util.randomRange(
					minAngle, maxAngle + 1);
			velocity[0] = speed * Util.sin(
					this.params[37]);
			velocity[0] =
					Util.unscale(velocity[0]);
			int angle = this.params[37];
			// sin(quarterTurn - angle) gives the cosine component.
			velocity[1] = speed
					* Util.sin(Util.quarterTurn
					- angle);
			velocity[1] =
					Util.unscale(velocity[1]);
			int spawnFlags = 2;
			if (this.params[30] >= this.params[31]) {
				// Once params[30] reaches params[31], bit 524288 is added to the spawn flags.
				spawnFlags = 524290;
			}

			Util.playSound(25);
			// While spawnLock is set, the sound plays but no unit is made.
			if (Entity.spawnLock == 0) {
				Actor.createUnit(Entity.scratchPoint[0],
						Entity.scratchPoint[1], Entity.scratchVector[0],
						Entity.scratchVector[1], 0, unitId,
						sideFlags & 1, spawnFlags,
						false, this);
			}

		}
	}

	/**
	 * Sets targets[0] to the nearest candidate that passes followTarget, measured to this actor's
	 * top centre. Each later pass replaces the choice only at a strictly smaller distance. The
	 * secondaryTarget marker is shown only for slot 3.
	 */
	private void chooseTarget() {
		boolean needTarget = false;
		if (this.emoteId == 1
				&& (this.kind == 1
				|| this.action == 218)
				&& this.action != 74) {
			needTarget = true;
		} else {
			switch (this.activeSlot) {
				case 1:
				case 2:
					if (this.action == 0
							|| this.action == 12
							|| this.action == 15
							|| this.action == 1
							|| this.action == 2
							|| this.action == 3
							|| this.action == 4
							|| this.action == 18
							|| this.action == 19
							|| this.action == 224
							|| this.action == 78
							|| this.action == 81
							|| this.action == 137
							|| this.action == 229) {
						needTarget = true;
					}
					break;
				case 3:
					if (this.action == 0
							|| this.action == 12
							|| this.action == 15
							|| this.action == 2
							|| this.action == 3
							|| this.action == 4
							|| this.action == 18
							|| this.action == 73) {
						needTarget = true;
					}
					break;
				default:
					break;
			}
		}

		if (!needTarget) {
			if (this.secondaryTarget != null && this.secondaryTarget.isShown()) {
				boolean stopSecondary = true;
				if (this.activeSlot == 3) {
					if (this.action == 73) {
						stopSecondary = false;
					}
				} else if (this.activeSlot == 2) {
					if (this.action == 83
							|| this.action == 84
							|| this.action == 85
							|| this.action == 86) {
						stopSecondary = false;
					}
				} else if (this.activeSlot == 1
						&& (this.action == 77
						|| this.action == 78
						|| this.action == 79
						|| this.action == 80
						|| this.action == 81
						|| this.action == 82
						|| this.action == 136
						|| this.action == 137
						|| this.action == 138)) {
					stopSecondary = false;
				}

				if (stopSecondary) {
					this.secondaryTarget.attachEffect(2006, -1, (Entity) null);
					this.secondaryTarget.hide();
				}
			}

		} else {
			int minDist = CodeVisitor.MAX_DISTANCE;
			// Cleared first, so a failed search leaves no old target.
			this.targets[0] = null;

			int i;
			for (i = 0; i < Entity.entityCount; ++i) {
				Entity unit = Entity.entities[i];
				boolean needMelee = this.activeSlot == 3 && unit.typeId == 16
						&& unit.attrs[7] == 19
						&& ((Actor) unit).action == 1 && unit.isShown();
				if (this.activeSlot == 2 && unit.typeId == 16
						&& (unit.attrs[7] == 9
						|| unit.attrs[7] == 11)
						&& ((Actor) unit).action == 1) {
					needMelee = true;
				}

				if (this.activeSlot == 1 && unit.typeId == 11
						&& unit.hasFlag(4)
						&& ((Actor) unit).action != 8) {
					needMelee = true;
				}

				if (needMelee && this.followTarget(Entity.entities[i])
						&& this.emoteId == 0) {
					Actor candidate = (Actor) Entity.entities[i];
					int distF = Entity.distance(
							Actor.centerXOf(candidate.bounds),
							Actor.centerYOf(candidate.bounds),
							Actor.centerXOf(this.bounds),
							this.bounds[1]);
					if (distF < minDist) {
						minDist = distF;
						this.targets[0] = Entity.entities[i];
					}
				}
			}

			if (this.targets[0] == null
					&& this.activeSlot == 2) {
				for (i = 0; i < Entity.entityCount; ++i) {
					Entity unit = Entity.entities[i];
					boolean needRanged =
							this.activeSlot == 2 && unit.typeId == 20;
					if (needRanged && this.followTarget(Entity.entities[i])) {
						Actor candidate = (Actor) Entity.entities[i];
						int distF =
								Entity.distance(Actor.centerXOf(candidate.bounds),
										Actor.centerYOf(candidate.bounds),
										Actor.centerXOf(this.bounds),
										this.bounds[1]);
						if (distF < minDist) {
							minDist = distF;
							this.targets[0] = Entity.entities[i];
						}
					}
				}
			}

			if (this.targets[0] == null
					&& (this.activeSlot == 3
					|| this.activeSlot == 1 || this.emoteId == 1)) {
				Actor mob;
				// The mobs, bosses and props arrays are read until the first null.
				for (i = 0; (mob = (Actor) Entity.mobs[i]) != null; ++i) {
					int distF;
					if (!this.isDead()
							&& Entity.overlaps(mob.bounds, Actor.scratchA)
							&& this.followTarget((Entity) mob)
							&& (distF =
							Entity.distance(Actor.centerXOf(mob.bounds),
									Actor.centerYOf(mob.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						minDist = distF;
						this.targets[0] = mob;
					}
				}

				Actor boss;
				for (i = 0; (boss = (Actor) Entity.bosses[i]) != null; ++i) {
					int distB;
					if (this.getPower() > 0
							&& Entity.overlaps(
							boss.bounds,
							Actor.scratchA)
							&& this.followTarget(
							(Entity) boss)
							&& (distB =
							Entity.distance(Actor.centerXOf(
									boss.bounds),
									Actor.centerYOf(
											boss.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						minDist = distB;
						this.targets[0] = boss;
					}
				}

				if (Util.isFlagSet(131072)
						&& Actor.eventCounter == 0
						&& this.activeSlot == 3) {
					Actor prop;
					for (i = 0; (prop = (Actor) Entity.props[i]) != null; ++i) {
						int distAo;
						if (prop.attrs[6] == 6
								&& prop.action == 1
								&& Entity.overlaps(
										prop.bounds,
										Actor.scratchA)
								&& this.followTarget(
								(Entity) prop)
								&& (distAo =
								Entity.distance(Actor.centerXOf(
										prop.bounds),
										Actor.centerYOf(
												prop.bounds),
										Actor.centerXOf(this.bounds),
										this.bounds[1])) < minDist) {
							minDist = distAo;
							this.targets[0] = prop;
						}
					}

					// The blocking mob is considered only if nothing else was found.
					int distAo;
					if (this.targets[0] == null
							&& Actor.blockingMob != null
							&& (Actor.blockingMob.action == 4
							|| Actor.blockingMob.action == 3)
							&& Entity.overlaps(
							Actor.blockingMob.bounds,
							Actor.scratchA)
							&& this.followTarget(
							(Entity) Actor.blockingMob)
							&& (distAo =
							Entity.distance(Actor.centerXOf(
									Actor.blockingMob.bounds),
									Actor.centerYOf(
											Actor.blockingMob.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						this.targets[0] = Actor.blockingMob;
					}
				}
			}

			if (this.targets[0] != null
					&& this.activeSlot == 3) {
				if (this.secondaryTarget == null) {
					this.secondaryTarget =
							this.spawnAt(102,
									15, 23);
					this.secondaryTarget.setLayer(12);
					this.secondaryTarget.setDuration(220);
				}

				this.secondaryTarget.show();
				this.secondaryTarget.attachEffect(2006, -1, this.targets[0]);
			} else {
				if (this.secondaryTarget != null) {
					this.secondaryTarget.hide();
				}

			}
		}
	}

	/**
	 * Result bits are checked in a fixed priority and the first match wins. Some return their bit,
	 * others change state and return 0.
	 */
	final int ensureChild(int flags) {
		if (this.inactive) {
			return 0;
		}
		if (this.applyEffect(16777216)) {
			// -262145 is ~262144, so bit 262144 is removed from the request.
			flags &= -262145;
		}

		int res = 0;
		// Slots 1 and 2 search only when one of the bits 4, 16, 32, 64, 128 or 256 is set.
		if (this.activeSlot != 1
				&& this.activeSlot != 2
				|| (flags & 32) != 0
				|| (flags & 64) != 0
				|| (flags & 4) != 0
				|| (flags & 256) != 0
				|| (flags & 128) != 0
				|| (flags & 16) != 0) {
			res = this.findTargetByFlags(flags);
		}

		if ((res & 2097152) != 0) {
			return 2097152;
		}
		if ((res & 8) != 0) {
			if (this.targets[0].hasFlag(512)) {
				this.setState(88);
			} else {
				this.setState(87);
			}

			return 8;
		}
		if ((res & 64) != 0) {
			this.setPosition(9, 124);
		} else if ((res & 65536) != 0) {
			return 65536;
		} else if ((res & 128) != 0) {
			this.setState(203);
		} else if ((res & 2) != 0) {
			this.setPosition(9, 120);
			return 2;
		} else if ((res & 32) != 0) {
			this.setState(211);
		} else if ((res & 4) != 0) {
			this.setPosition(2, 105);
		} else if ((res & 131072) != 0) {
			this.setPosition(1, 98);
			return 131072;
		} else if ((res & 16) != 0) {
			this.setPosition(9, 129);
		} else if ((res & 262144) != 0) {
			return 262144;
		} else if ((res & 524288) != 0) {
			return 524288;
		} else if ((res & 256) != 0) {
			this.setPosition(10, 108);
			return 256;
		} else if ((res & 1048576) != 0) {
			this.setState(74);
		} else if ((flags & 1) != 0) {
			if (this.emoteId == 1) {
				this.setState(74);
			} else if (this.activeSlot == 0) {
				this.setState(67);
			} else if (this.activeSlot == 2) {
				this.setState(83);
			} else if (this.activeSlot == 3) {
				this.chooseTarget();
				this.setState(73);
			} else if (this.activeSlot == 1) {
				this.setState(77);
			}
		}

		return 0;
	}

	/**
	 * Mode bit 1 prefers the smaller horizontal distance. Mask 3 then prefers a candidate that is
	 * not waiting over a waiting current target, which can override the distance choice.
	 */
	private void pickNearer(Actor candidate, int searchMode) {
		if (this.targets[0] == null) {
			this.targets[0] = candidate;
		} else {
			if ((searchMode & 1) != 0
					&& Math.abs(this.targets[0].posX - this.posX) > Math.abs(candidate.posX
					- this.posX)) {
				this.targets[0] = candidate;
			}

			if ((searchMode & 3) != 0
					&& ((Actor) this.targets[0]).isWaiting()
					&& !candidate.isWaiting()) {
				this.targets[0] = candidate;
			}
		}
	}

}
