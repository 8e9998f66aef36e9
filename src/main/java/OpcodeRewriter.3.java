import javax.microedition.lcdui.Graphics;

public final class OpcodeRewriter extends Actor implements CodeVisitor {
   private Actor effectSprite;
   private Actor secondaryTarget;
   static Animation animationA;
   static Animation animationB;
   private int currentStance;
   private boolean blockedC;
   private boolean blockedD;
   private boolean dirty;
   Actor linkedActor;
   private boolean flipped;
   private boolean fleeing;
   private boolean ducking;
   boolean fallen;
   int storedX;
   int storedY;
   // speed steps per frame, indexed by action - 67
   private static byte[][] actionSpeeds = {{0}, {0}, {0, 0, 0, 14, -2}, {0, 0, 0, 6, 1, 1, 1, 3, 0},
         {0, 0, 8, 2, 13, 1, 10, 0, 0}, {0, 0, 10, 0, 12, 4, 5, 6, 0}};
   Animation animation;
   int activeSlot;
   private boolean dirtyFlag = false;
   int stanceMode;
   int animDelay;
   int count2;
   boolean canFire;
   /**
    * Each slot's flags are kept in the low two bits of its byte. Only bits 1 and 2 are tested.
    */
   public static byte[] frameDelays = {3, 3, 3, 3};
   private static int seedA;
   public static boolean debugMode;
   static int tally;
   static int tallyLimit;

   /**
    * Each set bit in flags adds one test per entity, in the fixed order below. The result is the
    * bit of the last test that matched, across all entities, and 0 when none did or while fleeing.
    * found is never reset, so a match from an earlier entity stays unless a later one overrides
    * it.
    */
   private int findTargetByFlags(int flags) {
      if (this.fleeing) {
         return 0;
      } else {
         // Cleared first, so a target from an earlier call does not remain when nothing matches
         // this time.
         this.targets[0] = null;
         int mode = flags == 2097152 ? 1 : 3;
         int found = 0;

         Actor other;
         for (int index = 0; (other = (Actor)Entity.entities[index]) != null; index++) {
            boolean match = false;
            if ((flags & 65536) != 0) {
               if (!other.isDead()
                  && other.kind != 35
                  && other.action != 18
                  && other.action != 48
                  && other.isInFrontOf(this)
                  && Math.abs(other.y - this.y) < 20480
                  && Math.abs(other.z - this.z) < 5120
                  && other.getHealth() <= other.getMaxHealth() >> 2) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 65536;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 8) != 0) {
               if (this.isAbove(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 8;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 64) != 0) {
               if (!other.isDead()
                  && other.hasFlag(64)
                  && Math.abs(other.y - this.y) < 7680
                  && other.z - this.z < 20480
                  && other.z - this.z > 7680) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 64;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 128) != 0) {
               if (this.alertNeighbors(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 128;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 32) != 0) {
               if (this.spawnChild(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 32;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 4) != 0) {
               if (!other.isDead()
                  && other.hasFlag(4)
                  && Math.abs(other.y - this.y) < 7680
                  && other.z - this.z < 15360
                  && other.z - this.z > 7680) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 4;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x20000) != 0) {
               if (!other.isDead()
                  && other.action == 48
                  && other.params[0] == other.phase
                  && other.z - this.z < 20480
                  && other.isInFrontOf(this)
                  && this.isInFrontOf(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 131072;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 2) != 0) {
               if (!other.isDead()
                  && this.activeSlot == 0
                  && other.hasFlag(2)
                  && other.z - this.z > 25600
                  && Math.abs(other.y - this.y) < 5120) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 2;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 16) != 0 && this.canRepair(other)) {
               match = true;
            }

            if (match) {
               this.pickNearer(other, mode);
               found = 16;
               if (mode == 0) {
                  return found;
               }
            }

            match = false;
            if ((flags & 0x40000) != 0) {
               if (!other.isDead()
                  && !other.isWaiting()
                  && Math.abs(other.y - this.y) < 25600
                  && Math.abs(other.z - this.z) < 10240
                  && other.isInFrontOf(this)
                  && ((this.facingLeft() && !this.blockedC) || (this.facingRight() && !this.blockedD))) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 262144;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x80000) != 0) {
               if (!other.isDead() && other.isInFrontOf(this) && Math.abs(other.z - this.z) < 10240) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 524288;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 256) != 0 && this.canPush(other)) {
               match = true;
            }

            if (match) {
               this.pickNearer(other, mode);
               found = 256;
               if (mode == 0) {
                  return found;
               }
            }

            match = false;
            if ((flags & 0x100000) != 0) {
               if (this.stanceMode == 1 && !other.isDead() && other.isInFrontOf(this)) {
                  int angle = Engine.angleOf(other.y - this.y, other.z - this.z);
                  if (this.facingRight()) {
                     // The right-facing window wraps through zero, so it is the union of both
                     // ends.
                     match = angle >= 234 || angle <= 21;
                  } else {
                     match = angle >= 106 && angle <= 149;
                  }
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 1048576;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x200000) != 0) {
               if (!other.isDead()
                  && other.isInFrontOf(this)
                  && Math.abs(other.y - this.y) < 51200
                  && Math.abs(other.y - this.y) > 15360
                  && Math.abs(other.z - this.z) < 5120) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 2097152;
                  if (mode == 0) {
                     return found;
                  }
               }
            }
         }

         return found;
      }
   }

   private int notifyMatchingUnits() {
      this.setBounds(Entity.queryArea, 1);
      int[] area = Entity.queryArea;
      if (Entity.isEmptyArea(area)) {
         return 0;
      } else {
         boolean answered = false;
         int index = 0;

         Actor other;
         while ((other = (Actor)Entity.entities[index]) != null) {
            if (Entity.overlaps(other.bounds, area)) {
               // Entity.lastResponse is read straight after each send, before the next entity can
               // overwrite it. Every overlapping entity is messaged, even after one has answered
               // 2015.
               other.sendMessage(2001, 94 + Engine.levelOffset, this);
               if (Entity.lastResponse == 2015) {
                  answered = true;
               }
            }

            index++;
         }

         if (answered) {
            return 2015;
         } else {
            return 0;
         }
      }
   }

   private boolean hasAdjacentTarget(boolean unused) {
      int index = 0;

      Actor other;
      while ((other = (Actor)Entity.entities[index]) != null) {
         if (!other.isWaiting()) {
            // With flag 131072 set, one non-waiting entity that this actor is not facing ends the
            // search with false.
            if (this.hasFlag(131072) && !this.isInFrontOf(other)) {
               return false;
            }

            if (other.isInFrontOf(this) && this.isInFrontOf(other)) {
               // horizontal gap between the facing edges of both bounds
               int gap = other.getCenterX() > this.getCenterX()
                  ? other.bounds[0] - this.bounds[2]
                  : this.bounds[0] - other.bounds[2];
               // Depth must be within 20 units (5120) either way.
               if (Math.abs(gap) <= 25600 && Engine.between(this.z, other.z - 5120, other.z + 5120)) {
                  return true;
               }
            }
         }

         index++;
      }

      return false;
   }

   private static boolean anyUnitActive() {
      int index = 0;

      Actor unit;
      while ((unit = (Actor)Entity.units[index]) != null) {
         if (unit.action != 0) {
            return true;
         }

         index++;
      }

      return false;
   }

   private int pickIdleAnim() {
      // Kind 3 starts the random range at 70, and other kinds start it at 71.
      return this.targets[0].kind == 3 ? 70 + Engine.randomRange(0, 3) : 70 + 1 + Engine.randomRange(0, 2);
   }

   private void setPositionFromTarget() {
      this.setBounds(Entity.targetArea, 2);
      if (!Entity.isEmptyArea(Entity.targetArea)) {
         this.setFlag(2);
         // Stores whole units, which drops the 8 fractional bits. Flag 2 marks whether params[2]
         // and params[3] hold a position.
         this.params[2] = Entity.targetArea[0] >> 8;
         this.params[3] = Entity.targetArea[1] >> 8;
      } else {
         this.clearFlag(2);
      }
   }

   private void drawBoundsTop() {
      Engine.drawBox(this.params[2], this.params[3], this.params[4], this.params[5]);
   }

   private void drawBoundsBottom() {
      Engine.drawBox(this.params[16], this.params[17], this.params[18], this.params[19]);
   }

   /**
    * Adds the rate in params[10] to params[5] and clamps at the limit in params[7]. Returns true
    * once the limit is reached. For example, 90 + 20 with a limit of 100 stores 100 and returns
    * true.
    */
   private boolean advanceProgress() {
      this.params[5] += this.params[10];
      if (this.params[5] < this.params[7]) {
         return false;
      } else {
         this.params[5] = this.params[7];
         return true;
      }
   }

   private void startAttackAnim(int anim, int delay) {
      switch (anim) {
         case 78:
         case 81:
         case 137:
         case 229:
            if (anim == 78) {
               this.playEffect(158 + toQuadrant(this.params[38]));
            } else {
               this.playEffect(139 + toQuadrant(this.params[38]));
            }

            // In instant mode the hit is counted at once, and no move is started.
            if (Entity.instantMode) {
               this.countHit(8);
            } else {
               this.beginMove(delay);
            }
            return;
         case 79:
            this.playAnimation(167 + toQuadrant(this.params[38]), delay);
            this.render(0);
            return;
         case 82:
         case 138:
         case 230:
            this.playAnimation(148 + toQuadrant(this.params[38]), delay);
            this.render(0);
            return;
         default:
            return;
      }
   }

   private void computeEndpoints(int speed, int angleA, int angleB) {
      // sin(quarterTurn - a) gives the cosine, so each endpoint lies speed away from the origin in
      // params[39] and params[40], along angleA and angleB.
      this.params[41] = speed * Engine.sin(angleA);
      this.params[42] = speed * Engine.sin(Engine.quarterTurn - angleA);
      this.params[41] = this.params[41] + this.params[39];
      this.params[42] = this.params[42] + this.params[40];
      this.params[43] = speed * Engine.sin(angleB);
      this.params[44] = speed * Engine.sin(Engine.quarterTurn - angleB);
      this.params[43] = this.params[43] + this.params[39];
      this.params[44] = this.params[44] + this.params[40];
   }

   private void drawProjectileTrail() {
      Frame sprite = Engine.frames[44];

      // the second trail is skipped when both endpoints coincide
      for (int pass = 0; pass < 2 && (pass != 1 || this.params[41] != this.params[43] || this.params[42] != this.params[44]); pass++) {
         int startX = this.params[39] >> 8;
         int startY = this.params[40] >> 8;
         int endX = pass == 0 ? this.params[41] >> 8 : this.params[43] >> 8;
         int endY = pass == 0 ? this.params[42] >> 8 : this.params[44] >> 8;
         int total = this.params[31];
         int elapsed = this.params[30] > this.params[31] ? this.params[31] : this.params[30];
         // Step size moves linearly from params[45] to params[46] as elapsed goes from 0 to total.
         // Elapsed is capped at total first, so the step never passes params[46].
         int step = this.params[45] + (this.params[46] - this.params[45]) * elapsed / total;
         int angle = Engine.angleOf(endX - startX, endY - startY);
         int stepX = step * Engine.sin(angle);
         int stepY = step * Engine.sin(Engine.quarterTurn - angle);
         // Shift binds looser than minus, so this is (startX - cameraX) << 8: the screen offset
         // goes back into 8-bit fixed point for stepping.
         int posX = startX - Actor.cameraX << 8;
         int posY = startY - Actor.cameraY << 8;
         int targetX = endX - Actor.cameraX << 8;
         int targetY = endY - Actor.cameraY << 8;
         // Steps are counted along the axis with the larger per-dot step, so the count divides by
         // the larger component.
         boolean vertical = Math.abs(stepX) < Math.abs(stepY);
         int steps;
         if (vertical) {
            steps = (targetY - posY) / stepY;
         } else {
            steps = (targetX - posX) / stepX;
         }

         // Returns rather than skipping the pass, so an empty first trail also suppresses the
         // second.
         if (steps <= 0) {
            return;
         }

         // Spreads the fade over the steps, scaled by the time left. With total 10, elapsed 5 and
         // 6 steps, fadeStep is 768*5/10/6 = 64, so the last dot draws with frame offset 320 >> 8
         // = 1.
         int fadeStep = 768 * (total - elapsed) / total / steps;
         int fade = 0;

         do {
            int frame = Engine.frameCount % sprite.countFrames(0);
            Graphics g = Engine.graphics;
            sprite.drawFrame(g, 0 + (fade >> 8), frame, posX >> 8, posY >> 8, 0, 0, 0);
            posX += stepX;
            posY += stepY;
            fade += fadeStep;
         } while (vertical
            ? (stepY > 0 ? posY < targetY : posY > targetY)
            : (stepX > 0 ? posX < targetX : posX > targetX));
      }
   }

   private void updateSpeedFromTable() {
      int frame = this.frameIndex;
      int speed = 0;
      // Valid only for actions 67 to 72, the six table rows. Frames past a row's end give speed 0.
      if (frame < actionSpeeds[this.action - 67].length) {
         speed = actionSpeeds[this.action - 67][frame];
      }

      if (this.facingLeft()) {
         speed = -speed;
      }

      // Converts to fixed point, so a table 14 becomes a velocity of 3584.
      speed <<= 8;
      this.velocity = speed;
   }

   private void chooseStanceAnim() {
      int stance = this.currentStance;
      if (this.stanceMode == 1) {
         this.setAnimation(238, -1);
      } else if (Actor.isFlagA(stance)) {
         if (this.facingRight()) {
            this.setAnimation(119, -1);
         } else if (this.facingLeft()) {
            this.setAnimation(118, -1);
         }
      } else if (Actor.isFlagB(stance)) {
         if (this.facingRight()) {
            this.setAnimation(118, -1);
         } else if (this.facingLeft()) {
            this.setAnimation(119, -1);
         }
      } else if (this.initHitBox() && !this.flipped) {
         this.setAnimation(40, -1);
      } else {
         this.setAnimation(0, -1);
      }
   }

   public final void pushFromHitBox(boolean enable) {
      if (this.hasFlag(1048576)) {
         // Passes only when the requested state differs from flag 32. A repeat call with the same
         // value does nothing, so no message is sent twice.
         if ((!this.hasFlag(32) || !enable) && (this.hasFlag(32) || enable)) {
            if (enable) {
               Engine.adjustView(-1, -2, false);
               this.setFlag(32);
               if (this.hasFlag(524288)) {
                  this.clearFlag(524288);
               }

               // Enabling restores the value that the last disable saved into storedValue.
               this.restoreValue(this.storedValue);
               this.applyStatus(260);
               Engine.signal(20);
            } else {
               Engine.adjustView(-3, -2, false);
               this.clearFlag(32);
               this.storedValue = this.currentValue();
            }

            for (int index = 0; index < Entity.registeredCount; index++) {
               Entity entity;
               // Kind 11 needs flag 1, and kind 3 needs attrs[16] equal to 5. On enable, kind 11
               // is messaged only while active. On disable, every match gets 5010.
               if ((entity = Entity.registered[index]).kind == 11 && entity.hasFlag(1)
                  || entity.kind == 3 && entity.attrs[16] == 5) {
                  if (enable) {
                     if (entity.kind == 11 && entity.hasFlag(1)) {
                        if (entity.isActive()) {
                           entity.sendMessage(5009, 0, this);
                        }
                     } else {
                        entity.sendMessage(5009, 0, this);
                     }
                  } else {
                     entity.sendMessage(5010, 0, this);
                  }
               }
            }
         }
      }
   }

   final void canAttackPlayer() {
      if (!this.flipped && !Engine.isOptionOn(65536)) {
         int earned = Engine.itemCount();
         if (Engine.isUnlocked(7)) {
            earned = Assets.entries.length;
         }

         // Four counted items earn one charge. With the unlock, every entry in Assets counts.
         earned /= 4;
         // count2 only ever grows. Only the newly earned difference is added to animDelay, so a
         // charge spent is not refunded by a later call. For example, 9 items give 2; with count2
         // at 1, one charge is added.
         if (earned > this.count2) {
            int added = earned - this.count2;
            this.count2 += added;
            this.animDelay += added;
         }
      } else {
         this.canFire = false;
      }
   }

   private boolean tryConsumeCharge(boolean force) {
      // Needs fire held or force, canFire set, and a charge left in animDelay.
      if ((Entity.fireHeld || force) && this.canFire && this.animDelay > 0) {
         this.animDelay--;
         this.setState(1, 99);
         return true;
      } else {
         return false;
      }
   }

   private static void markSlot(int slot, int mask) {
      frameDelays[slot] = (byte)(frameDelays[slot] | 3);
   }

   private static boolean isSlotFlagged(int slot, int mask) {
      return (frameDelays[slot] & mask) != 0;
   }

   private boolean hasAnySlot() {
      return this.countSlots() > 0;
   }

   private int countSlots() {
      int count = 0;

      for (int slot = 0; slot < 4; slot++) {
         // Counts a slot if either low bit is set.
         if (isSlotFlagged(slot, 3)) {
            count++;
         }
      }

      return count;
   }

   private void setStateIndex(int value) {
      this.params[50] = value;
   }

   private void initBarState() {
      if (this.hasAnySlot()) {
         this.activeSlot = this.nextFlaggedSlot(this.activeSlot, 0);
         this.animation.posX = 30;
         this.animation.posY = 63;
         this.animation.play(10, 1);
      }
   }

   public final void selectSlot(int slot, boolean notify) {
      // Only a slot with bit 1 can become active. Reselecting the current slot never sets
      // dirtyFlag.
      if (isSlotFlagged(slot, 1)) {
         if (this.activeSlot == slot) {
            notify = false;
         }

         this.activeSlot = slot;
      }

      if (notify) {
         this.dirtyFlag = true;
      }
   }

   /**
    * Starting after start, this returns the slot reached after skipping skip further slots with
    * bit 1 set, wrapping modulo 4. At least one slot must have bit 1 set for the search to end.
    */
   private int nextFlaggedSlot(int start, int skip) {
      int slot = start;

      do {
         slot = (slot + 1) % 4;

         while (!isSlotFlagged(slot, 1)) {
            slot = (slot + 1) % 4;
         }

         if (skip == 0) {
            return slot;
         }

         skip--;
      } while (true);
   }

   private void drawSlotIcons() {
      Frame sheet = this.animation.frame;
      int index = this.animation.currentIndex();
      int baseX = this.animation.posX;
      int baseY = this.animation.posY;
      int slots = this.countSlots();

      for (int part = 0; part < sheet.partCount(index); part++) {
         int id = sheet.partId(index, part);
         int offsetX = sheet.partX(index, part);
         int offsetY = sheet.partY(index, part);
         if (id == 34) {
            Graphics g = Engine.graphics;
            sheet.draw(g, 34 + this.activeSlot, baseX + offsetX, baseY + offsetY, 0, 0, 0);
         } else if (id == 22 && slots >= 2 || id == 23 && slots == 3 || id == 24 && slots == 3) {
            // parts 22 to 24 show the following flagged slots
            int next = this.nextFlaggedSlot(this.activeSlot, id - 22);
            Graphics g = Engine.graphics;
            sheet.draw(g, next + 38, baseX + offsetX, baseY + offsetY, 0, 0, 0);
         }
      }
   }

   public final void canBePushedByPlayer() {
      if (!this.flipped) {
         // The slot icons draw only in debug mode, when the active slot has bit 2 and no overlay
         // timer is running.
         if (debugMode && isSlotFlagged(this.activeSlot, 2) && Engine.overlayTimer <= 0) {
            this.animation.update(Engine.deltaTime);
            if (isSlotFlagged(this.activeSlot, 3)) {
               this.drawSlotIcons();
               Engine.drawHudItem(13, Engine.currentLevel == 1 ? 2 : 1, 0, 0);
            } else {
               this.drawSlotIcons();
            }
         }
      }
   }

   private void initLevel(int entry) {
      if (Engine.isOptionOn(32768)) {
         this.flipped = true;
      } else {
         this.flipped = false;
      }

      // flipped also sets fleeing, so findTargetByFlags returns 0 for the whole level.
      if (this.flipped) {
         this.fleeing = true;
         this.fallen = true;
      } else {
         this.fleeing = false;
         this.fallen = false;
      }

      this.ducking = false;
      // A level with flag 65536 skips all the setup below and only sets state 13.
      if ((Engine.levelFlags[Engine.currentLevel] & 65536) != 0) {
         this.setState(13, 240);
      } else {
         this.resetState();
         this.setState(1, 0);
         this.setLayer(0);
         this.stopMotion();
         this.anchorX = this.y;
         this.anchorY = this.z;
         this.dirty = false;
         // These animations are static and created once, then shared by every later call.
         if (animationA == null) {
            animationA = new Animation();
            animationA.setFrame(Engine.frames[16]);
            animationA.play(0, -1);
         }

         if (animationB == null) {
            animationB = new Animation();
         }

         this.effectSprite = null;
         this.secondaryTarget = null;
         this.canFire = false;
         this.setCounter(0);
         if (entry == -1) {
            this.idleTime = 0;
            if (Engine.isOptionOn(128)) {
               this.setFlag(1048576);
            }

            seedA = 0;
            int slot = 0;

            // Option bits 8 to 11 map to slots 0 to 3 in order.
            for (int bit = 8; bit <= 11; bit++) {
               if (Engine.isOptionOn(1 << bit)) {
                  markSlot(slot, 3);
               } else {
                  frameDelays[slot] = (byte)(frameDelays[slot] & ~3);
               }

               slot++;
            }

            if (this.animation == null) {
               this.animation = new Animation();
               this.animation.setFrame(Engine.hudFrames[7]);
               this.animation.posX = 30;
               this.animation.posY = 63;
            }

            // The closing animation plays only if a slot was active before the reset.
            if (this.activeSlot != -1) {
               this.animation.play(9, 1);
            }

            // Reset to -1 so initBarState starts its search at (-1 + 1) % 4 = 0, the first flagged
            // slot.
            this.activeSlot = -1;
            this.initBarState();
            if (Engine.isOptionOn(4096)) {
               Entity.setGlobalFlag(2);
            } else {
               Entity.clearGlobalFlag(2);
            }

            if (Engine.isOptionOn(8192)) {
               Entity.setGlobalFlag(1024);
            } else {
               Entity.clearGlobalFlag(1024);
            }

            Actor.resetCamera();
            // Starts at one charge. canAttackPlayer then adds only what items earn above that.
            this.animDelay = 1;
            this.count2 = 1;
            this.canAttackPlayer();
         }

         if (Engine.gameMode == 1) {
            if (Engine.checkMode()) {
               // With healthBonus 0, this gives 448*70/100 = 313, and the 50 percent case gives
               // 224.
               this.setMaxHealth((448 + Engine.healthBonus) * 70 / 100);
            } else {
               this.setMaxHealth((448 + Engine.healthBonus) * 50 / 100);
            }

            this.setHealth(this.getMaxHealth());
         } else if (Engine.gameMode == 2) {
            // In mode 2, health is refilled only on a fresh entry (-1). Otherwise it carries over.
            if (entry == -1) {
               this.setMaxHealth((448 + Engine.healthBonus) * 50 / 100);
               this.setHealth(this.getMaxHealth());
            }
         } else {
            this.setMaxHealth(448 + Engine.healthBonus);
            this.setHealth(this.getMaxHealth());
         }

         Actor.instance.computeCameraTarget(3);
         Actor.instance.refresh();
         Actor.setCamera(Actor.cameraX, Actor.cameraY);
         Actor.stopShake();
         this.params[48] = 64;
         this.setStateIndex(2);
         this.stanceMode = 0;
         this.initState(0);
         this.setFocus(-1);
      }
   }
}
