public final class OpcodeRewriter extends Actor implements CodeVisitor {
   private boolean dirtyFlag = false;
   int emoteId;
   static boolean paused2 = false;
   int anchorX2;
   static Actor[] carriedItems = new Actor[5];
   private int cooldown;
   int anchorY2;
   private boolean dirty;
   private int aggroTimer;
   private boolean flipped;
   private boolean climbing;
   static OpcodeRewriter instance2;
   int activeSlot;

   private void handleEvent5(int event) {
      switch (event) {
         case 2001:
         case 2003:
         case 2010:
         case 2023:
         case 2039:
         case 2051:
         case 2052:
            // A hit normally needs the cooldown to have run out. A sender of type 26 in action 7,
            // or of type 30 in action 48, gets through regardless.
            if (this.cooldown <= 0
               || Entity.sender != null && Entity.sender.typeId == 26 && ((Actor)Entity.sender).action == 7
               || Entity.sender != null && Entity.sender.typeId == 30 && ((Actor)Entity.sender).action == 48) {
               boolean interruptible;
               // Kind 14 and the listed actions ignore these hits: no health loss, no position
               // change and no sound.
               switch (this.kind) {
                  case 14:
                     interruptible = false;
                     break;
                  default:
                     switch (this.action) {
                        case 16:
                        case 21:
                        case 22:
                        case 58:
                        case 70:
                        case 71:
                        case 72:
                        case 88:
                        case 92:
                        case 97:
                        case 99:
                        case 120:
                        case 121:
                        case 219:
                        case 220:
                           interruptible = false;
                           break;
                        default:
                           interruptible = true;
                           break;
                     }
                     break;
               }

               if (interruptible) {
                  // The startDelay path costs health and restarts the cooldown. The setPosition(1,
                  // 11) path does neither.
                  if (!this.isOnGround() && this.kind != 11 || this.action == 66 || this.action == 98) {
                     this.startDelay();
                  } else {
                     this.setPosition(1, 11);
                  }

                  // The sound is gated on the shared instance2, not on this actor. Flipped always
                  // plays 33; 2003, 2023 and 2052 otherwise play 23, and the rest play 13.
                  if (instance2.kind != 14) {
                     if (event == 2003) {
                        Engine.playSound(this.flipped ? 33 : 23);
                     } else if (event != 2052 && event != 2023) {
                        Engine.playSound(this.flipped ? 33 : 13);
                     } else {
                        Engine.playSound(this.flipped ? 33 : 23);
                     }
                  }
               }
            }

            if (event != 2023 && event != 2010 && this.activeSlot != 3 && this.kind == 1 && this.kind == 10) {
               if (this.activeSlot != 0) {
                  this.dirtyFlag = true;
               }

               this.selectSlot(0, false);
               return;
            }
            break;
         case 2002:
         case 2045:
         case 2049:
         case 2056:
            // No interruptible check applies here. 2056 always sounds, while 2002, 2045 and 2049
            // stay silent when instance2 is of kind 14.
            if (this.cooldown <= 0) {
               this.startDelay();
               if (event != 2002 && event != 2049 && event != 2045) {
                  Engine.playSound(this.flipped ? 33 : 13);
               } else if (instance2.kind != 14) {
                  Engine.playSound(this.flipped ? 33 : 23);
               }
            }
            break;
         case 2004:
            this.setPosition(9, 116);
            break;
         case 2005:
            this.setPosition(9, 119);
            break;
         case 2006:
            this.setPosition(2, 40);
            break;
         case 2007:
            // A press or hold on a side, when handleEvent(4) is false, turns the actor, plays
            // sound 7 and replies 1. A plain direction key only turns it and replies 0. With no
            // direction, reply is left as it was.
            if ((Entity.leftPressed || Entity.leftHeld) && !this.handleEvent(4)) {
               Engine.playSound(7);
               this.faceLeft();
               this.setPosition(2, 60);
               Entity.reply = 1;
            } else if ((Entity.rightPressed || Entity.rightHeld) && !this.handleEvent(4)) {
               Engine.playSound(7);
               this.faceRight();
               this.setPosition(2, 60);
               Entity.reply = 1;
            } else if (!Entity.leftDown && !Entity.leftKey) {
               if (Entity.rightDown || Entity.rightKey) {
                  this.faceRight();
                  Entity.reply = 0;
               }
            } else {
               this.faceLeft();
               Entity.reply = 0;
            }
            break;
         case 2008:
            this.setPosition(2, 61);
            break;
         case 2009:
         case 2066:
            if (event == 2066) {
               // With no break between them, 2066 counts both 2097152 and 2, while 2009 counts
               // only 2.
               this.countHit(2097152);
            }

            this.countHit(2);
            break;
         case 2011:
            this.setPosition(1, 94);
            break;
         case 2012:
            this.setPosition(1, 96);
            break;
         case 2013:
            this.setPosition(1, 97);
            break;
         case 2014:
            this.setPosition(9, 127);
            break;
         case 2015:
            this.setVerticalMode(0);
            this.setPosition(1, 0);
            this.settleOnFloor();
            break;
         case 2016:
            this.reportOutcome(Entity.param == 1);
            break;
         case 2017:
            if (Entity.sender.hasFlag(4)) {
               this.setPosition(9, 140);
            } else {
               this.setPosition(9, 139);
            }

            this.links[2] = Entity.sender;
            this.moveTo(Entity.sender.y, Entity.sender.z);
            break;
         case 2018:
            this.setPosition(2, 61);
            break;
         case 2019:
            this.vars[28] = 0;
            this.setPosition(1, 1);
            break;
         case 2020:
            this.countHit(4);
            break;
         case 2021:
            this.setPosition(1, 13);
            break;
         case 2022:
            break;
         case 2024:
            boolean attached = false;
            // A new attach needs instance2.stamina > 0, but following only needs stamina >= 0. At
            // exactly 0, an actor already on this platform keeps following while a fresh attach is
            // refused.
            if (this.getPlatform() == null || this.getPlatform() != Entity.sender) {
               if (instance2.stamina > 0) {
                  this.clearFlag(8);
                  this.setPosition(9, 54);
                  this.setPlatform((Actor)Entity.sender);
                  attached = true;
               }
            }

            if (this.getPlatform() == Entity.sender && instance2.stamina >= 0) {
               Actor platform = (Actor)Entity.sender;
               this.setY(Entity.sender.y + this.yOffset, platform.anchorX);
               this.setZ(Entity.sender.z);
               // The clamp to bounds[0]..bounds[2] runs only on the attaching call. Later calls
               // leave y free, and the range check below switches to (2, 62) once y leaves the
               // span.
               if (attached) {
                  if (this.y < platform.bounds[0]) {
                     this.y = platform.bounds[0];
                  } else if (this.y > platform.bounds[2]) {
                     this.y = platform.bounds[2];
                  }
               }

               this.clearAllMotion();
               this.steer(true);
               if (!Engine.inRange(this.y, platform.bounds[0], platform.bounds[2])) {
                  this.setPosition(2, 62);
               }
            }
            break;
         case 2025:
            if (this.getPlatform() == Entity.sender) {
               this.setPlatform((Actor)null);
            }
            break;
         case 2026:
            Actor target;
            if ((target = (Actor)Entity.sender).hasFlag(2)) {
               this.faceRight();
               this.setPosition(9, 144);
            } else if (target.hasFlag(4)) {
               this.faceLeft();
               this.setPosition(9, 144);
            } else {
               this.setPosition(9, 141);
            }

            this.setVerticalMode(0);
            // Positions the actor at the target centre, offset by its own height bounds[3] -
            // bounds[1]. For example, a height of 4096 gives centerY + 4096.
            this.moveTo(target.getCenterX(), target.getCenterY() + (this.bounds[3] - this.bounds[1]));
            this.links[4] = target;
            break;
         case 2027:
            // Only the target stored in links[4] by 2026 can release the actor from 141 or 144.
            // Releases from other senders are ignored.
            if ((this.action == 141 || this.action == 144) && this.links[4] == Entity.sender) {
               this.setPosition(2, 61);
            }
            break;
         case 2028:
            if (this.kind != 7) {
               this.setZ(this.z + 5120);
            }

            this.setPosition(2, 61);
            this.climbing = true;
            // AND with -513 clears bit 512 in both anchors and leaves the rest.
            this.anchorX2 &= -513;
            this.anchorY2 &= -513;
            break;
         case 2029:
            if (this.action == 19 || this.action == 20 || this.action == 21 || this.action == 23) {
               this.setFlag(8388608);
               this.links[1] = Entity.sender;
               this.setDepth(160);
               this.setPosition(8, 205);
            }
            break;
         case 2030:
            this.clearFlag(8388608);
            this.setDepth(200);
            this.links[1] = null;
            this.setPosition(1, 19);
            break;
         case 2031:
            if (Entity.actionKey && this.kind == 1) {
               this.setFlag(8388608);
               this.links[1] = Entity.sender;
               this.setPosition(8, 206);
            } else if (Entity.actionKey && this.kind == 8 && this.action != 206 && this.action != 207) {
               this.clearFlag(8388608);
               this.setDepth(200);
               this.links[1] = null;
               this.setPosition(8, 207);
            }
            break;
         case 2032:
            // Values are kept in 1/256 units, so params[8] = 3 becomes 768.
            this.vars[51] = Entity.sender.params[8] << 8;
            this.vars[52] = Entity.sender.params[9] << 8;
            this.setPosition(9, 46);
            break;
         case 2033:
            this.setPosition(9, 48);
            this.moveTo(Entity.sender.vars[2], Entity.sender.vars[3]);
            break;
         case 2034:
            this.moveTo(Entity.sender.y, this.z);
            this.setPosition(1, 75);
            break;
         case 2035:
            if (Entity.sender.params[8] > 0) {
               this.faceRight();
            } else {
               this.faceLeft();
            }

            this.setVelocity(Entity.sender.params[8] << 8, -5888);
            this.setPosition(2, 167);
            break;
         case 2036:
            // links[4] is read as the holder stored by 2037 or by the jump hand-off, and it is
            // dereferenced without a check.
            Actor holder = (Actor)this.links[4];
            if (Entity.leftTapped) {
               this.faceLeft();
            } else if (Entity.rightTapped) {
               this.faceRight();
            } else if (Entity.jumpKey) {
               if (!holder.hasFlag(1) && holder.links[0] != null && holder.links[0].typeId == 25) {
                  ((Actor)holder.links[0]).sendEvent(2002, -1, holder);
                  // Jumping hands the actor to holder.links[0] and rebuilds vars[3] as a count of
                  // (params[9] << 8) steps. For example, with params[9] = 10 the step is 2560, and
                  // a z gap of 10240 gives (10240 - 2560) / 2560 = 3.
                  holder.vars[3] = Math.abs((this.z - holder.z - (holder.params[9] << 8)) / (holder.params[9] << 8));
                  holder.vars[4] = holder.vars[3];
                  holder.setState(0);
                  this.links[4] = holder.links[0];
                  this.setPosition(9, 49);
               }
               // This break leaves the whole switch, so once jump is pressed no other input is
               // checked, whether or not the hand-off happened.
               break;
            } else if (Entity.leftPressed) {
               if (!this.handleEvent(8388608)) {
                  holder.vars[3] = holder.vars[4] + 4;
                  this.faceLeft();
                  this.setPosition(2, 34);
                  this.links[4] = null;
                  holder.setState(0);
               }
            } else if (Entity.rightPressed) {
               if (!this.handleEvent(8388608)) {
                  holder.vars[3] = holder.vars[4] + 4;
                  this.faceRight();
                  this.setPosition(2, 34);
                  this.links[4] = null;
                  holder.setState(0);
               }
            } else if (Entity.rightKey) {
               if (!holder.hasFlag(1)) {
                  // vars[2] records the direction only when starting from rest: 1 for right, -1
                  // for left.
                  if (holder.vars[1] == 0 && holder.vars[0] == 0) {
                     holder.vars[2] = 1;
                  }

                  if (holder.vars[1] <= 0 && holder.vars[0] >= 0) {
                     // Inside the starting band, speed jumps straight to -(vars[5] << 8) /
                     // vars[7], and past it, speed grows by (vars[6] << 8) / vars[7]. For example,
                     // vars[5] = 2 and vars[7] = 4 gives -128. vars[7] and vars[8] are divisors
                     // here, so they must be non-zero.
                     if (holder.vars[1] <= 0 && holder.vars[1] > -(holder.vars[5] << 8)) {
                        holder.vars[1] = -(holder.vars[5] << 8) / holder.vars[7];
                     } else {
                        holder.vars[1] += (holder.vars[6] << 8) / holder.vars[7];
                     }

                     holder.vars[0] += (holder.vars[1] + (holder.vars[8] << 8)) / holder.vars[8] / holder.vars[7];
                  }

                  if (!holder.hasFlag(2)) {
                     if (holder.vars[1] <= 0) {
                        this.setPosition(9, 134);
                     } else {
                        this.setPosition(9, 133);
                     }
                  } else {
                     this.setPosition(9, 135);
                  }
               }
            } else if (Entity.leftKey) {
               if (!holder.hasFlag(1)) {
                  if (holder.vars[1] == 0 && holder.vars[0] == 0) {
                     holder.vars[2] = -1;
                  }

                  if (holder.vars[1] >= 0 && holder.vars[0] <= 0) {
                     if (holder.vars[1] >= 0 && holder.vars[1] < holder.vars[5] << 8) {
                        holder.vars[1] = (holder.vars[5] << 8) / holder.vars[7];
                     } else {
                        holder.vars[1] -= (holder.vars[6] << 8) / holder.vars[7];
                     }

                     holder.vars[0] -= ((holder.vars[8] << 8) - holder.vars[1]) / holder.vars[8] / holder.vars[7];
                  }

                  if (!holder.hasFlag(2)) {
                     if (holder.vars[1] >= 0) {
                        this.setPosition(9, 133);
                     } else {
                        this.setPosition(9, 134);
                     }
                  } else {
                     this.setPosition(9, 135);
                  }
               }
            } else if (Entity.upKey) {
               if (holder.hasFlag(2) || this.handleEvent(4194304)) {
                  return;
               }

               // While the holder is moving, up or down only zeroes vars[0] and vars[1] and
               // returns. A climb step needs a further press at rest.
               if (holder.vars[1] != 0 || holder.vars[0] != 0) {
                  holder.vars[1] = 0;
                  holder.vars[0] = 0;
                  return;
               }

               if (this.action == 130 || this.action == 132 || this.action == 131 && this.isAnimationDone()) {
                  // Climbing up costs 2 from vars[3]. If that would go below zero, only action 130
                  // is set. A result of 0 is raised to 1, so 2 becomes 1, not 0.
                  if (holder.vars[3] - 2 < 0) {
                     this.setPosition(9, 130);
                     return;
                  }

                  holder.vars[3] -= 2;
                  if (holder.vars[3] <= 0) {
                     holder.vars[3] = 1;
                  }

                  this.reset();
                  this.setPosition(9, 131);
               } else {
                  if (this.action == 131 || !this.isAnimationDone()) {
                     return;
                  }

                  this.setPosition(9, 130);
               }
            } else {
               if (!Entity.downKey) {
                  if (this.action == 130 || !this.isAnimationDone()) {
                     return;
                  }

                  if (holder.hasFlag(2)) {
                     this.setPosition(9, 135);
                     return;
                  }

                  this.setPosition(9, 130);
                  return;
               }

               if (holder.hasFlag(2)) {
                  this.setPosition(9, 135);
                  return;
               }

               if (holder.vars[0] != 0 || holder.vars[1] != 0) {
                  holder.vars[1] = 0;
                  holder.vars[0] = 0;
                  return;
               }

               // Climbing down adds 1 while vars[3] <= vars[4] - 4, and beyond that the actor lets
               // go. With vars[4] = 10, steps continue up to vars[3] = 6.
               if (!(holder.vars[3] + 2 <= holder.vars[4] - 2)) {
                  this.links[4] = null;
                  this.applyView(false, true);
                  this.setPosition(2, 61);
                  holder.setState(0);
               } else {
                  holder.vars[3]++;
                  this.setPosition(9, 132);
               }
            }
            break;
         case 2037:
            this.links[4] = Entity.sender;
            this.setPosition(9, 130);
            break;
         case 2038:
            // Other kinds return without setting Entity.reply.
            if (this.kind != 1) {
               return;
            }

            Entity.reply = 1;
            this.setState(0);
            if (Entity.sender.isReversed()) {
               this.showCenter(61);
            } else {
               this.showCenter(67);
            }

            Entity.setGameFlags(2);
            Entity.setGameState(4);
            break;
         case 2040:
            this.setPosition(2, 61);
            this.triggerEffect(87, -1);
            break;
         case 2041:
            this.setPosition(3, 165);
            break;
         case 2042:
            this.setPosition(12, 27);
            break;
         case 2043:
            this.setPosition(9, 50);
            break;
         case 2044:
            this.setPosition(1, 42);
            break;
         case 2046:
            this.setPosition(13, 251);
            break;
         case 2047:
            this.setPosition(13, 252);
            break;
         case 2048:
            Actor item = (Actor)Entity.sender;

            // carriedItems is static and shared by all instances. An item goes into the first null
            // of the 5 slots, and when all are full it is not stored.
            for (int slot = 0; slot < carriedItems.length; slot++) {
               if (carriedItems[slot] == null) {
                  carriedItems[slot] = item;
                  break;
               }
            }
            break;
         case 2050:
            markSlot(Entity.param, 3);
            // -1 means no active slot, so the first marked slot becomes active.
            if (this.activeSlot == -1) {
               this.activeSlot = Entity.param;
            }
            break;
         case 2053:
            this.dirty = true;
            this.countHit(262144);
            if (this.kind == 1) {
               this.setPosition(2, 61);
               break;
            }
            break;
         case 2054:
            this.setPosition(1, 25);
            break;
         case 2055:
            this.clearAllMotion();
            this.setPosition(3, 169);
            break;
         case 2057:
            this.setPosition(13, 253);
            break;
         case 2058:
            this.setPosition(13, 254);
            break;
         case 2059:
            this.setPosition(10, 107);
            break;
         case 2060:
            this.setPosition(1, 5);
            break;
         case 2061:
            if (this.action == 222 || this.action == 221) {
               this.setPosition(11, 223);
            } else if (this.action == 224 || this.action == 225) {
               this.setPosition(11, 224);
            }
            break;
         case 2062:
            this.tryConsumeCharge(true);
            break;
         case 2063:
            this.setFlag(16);
            this.setPosition(8, 198);
            this.links[1] = Entity.findEntity(Entity.param);
            break;
         case 2064:
            this.setDepth(160);
            break;
         case 2065:
            Coord point = Entity.getWaypoint(Entity.param);
            this.moveTo(Actor.alignToTile(point.x), Actor.alignToTile(point.y));
            this.clearAllMotion();
            this.setPosition(3, 163);
            break;
         case 2067:
            this.setDepth(200);
            break;
         case 2068:
            Engine.setTransition(1029, 1029, 16416);
            Entity.setGameFlags(1024);
            Entity.setGameState(4);
      }
   }

   /**
    * Sets a 16-tick cooldown and subtracts Entity.param from health unless setting 4 is on, so a
    * negative param adds health. Health below 64 then switches to (14, 231).
    */
   private void startDelay() {
      this.cooldown = 16;
      if (!Engine.hasSetting(4)) {
         this.changeHealth(-Entity.param);
      }

      if (this.getHealth() < 64) {
         this.setPosition(14, 231);
      }

      this.aggroTimer = 0;
   }

   /**
    * Runs cleanup for the kind and the action being left. A part that stays the same as next maps
    * to the marker and gets no cleanup.
    */
   private void handleTransition(int nextKind, int nextAction) {
      // -86065491 stands for a kind or action that is not left
      int leftKind = this.kind != nextKind ? this.kind : -86065491;
      int leftAction = this.action != nextAction ? this.action : -86065491;

      switch (leftKind) {
         case 1:
            this.updateFlag(2097152);
            break;
         case 4:
            this.setVerticalMode(-1);
            this.setZ(this.savedCoords[3]);
            if (Actor.isBlocked(this.y, this.z)) {
               // If the restored z is blocked, it snaps to the tile and moves 256 lower.
               this.setZ(Actor.alignToTile(this.z) - 256);
            }
      }

      switch (leftAction) {
         case 2:
            // Moving from 2 to 17 keeps flag 2048.
            if (nextAction != 17) {
               this.clearFlag(2048);
            }
            break;
         case 8:
            this.applyView(true, false);
            this.settleOnFloor();
            this.lookAheadOffset();
            break;
         case 9:
            this.applyView(true, true);
            this.setVerticalMode(0);
            this.settleOnFloor();
            break;
         case 10:
            break;
         case 16:
            this.clearFlag(2);
            this.clearFlag(4);
            // The linked actor is told with 2017 before the link is cleared, since the reference
            // is gone afterwards.
            this.links[0].sendEvent(2017, -1, this);
            this.links[0] = null;
            break;
         case 17:
         case 160:
            this.applyView(true, false);
            break;
         case 26:
         case 74:
            this.emoteId = 0;
            this.spawnEffect(13, 0, 256, this.y, this.z, this.flags & 1);
            break;
         case 38:
            this.clearFlag(16384);
            this.clearFlag(32768);
            this.links[2] = null;
            break;
         case 51:
            this.setDepth(160);
            break;
         case 58:
            break;
         case 68:
         case 69:
            break;
         case 87:
            break;
         case 97:
            // Falls through into the shared break below. The extra cleanup runs only in subState
            // 201.
            if (this.subState == 201) {
               this.applyView(true, false);
               this.toggleFlag();
            }
         case 88:
         case 92:
            break;
         case 94:
            break;
         case 98:
         case 110:
         case 112:
            Engine.stopEffects();
            this.restoreView();
            break;
         case 99:
            Engine.shakeScreen();
            this.spawnAt(13, 15, 32).moveTo(Entity.toWorldX(0), Entity.toWorldY(Entity.cameraPos[1]));
            break;
         case 100:
         case 101:
            if (!this.flipped) {
               if (nextAction == 102) {
                  this.applyView(true, false);
                  break;
               }

               this.applyPose(true, false, false, false);
               break;
            }

            this.applyView(true, false);
            break;
         case 102:
            this.applyView(true, true);
            break;
         case 120:
            break;
         case 121:
            this.applyView(true, false);
            break;
         case 125:
            this.links[0] = null;
            break;
         case 128:
            this.setPlatform((Actor)null);
            this.setDepth(200);
            break;
         case 139:
            // Moving from 139 to 37 keeps links[2].
            if (nextAction != 37) {
               this.links[2] = null;
            }
            break;
         case 141:
         case 144:
            this.links[4] = null;
            break;
         case 152:
            this.applyView(false, true);
            break;
         case 163:
            if (this.isFacingLeft()) {
               // The exit point is 10240 ahead in the facing direction and 1024 past bounds[3].
               // The vertical mode is set before moveTo.
               Entity.targetPos[0] = this.y - 10240;
            } else {
               Entity.targetPos[0] = this.y + 10240;
            }

            this.setVerticalMode(-1);
            Entity.targetPos[1] = this.bounds[3] + 1024;
            this.moveTo(Entity.targetPos[0], Entity.targetPos[1]);
            break;
         case 181:
            this.applyPose(true, false, false, false);
            break;
         case 202:
            break;
         case 206:
            this.setDepth(160);
            break;
         case 215:
            Engine.stopEffects();
            this.releaseHold();
            break;
         case 217:
            this.releaseHold();
            Engine.stopEffects();
            // Moving from 217 to 219 keeps links[10].
            if (nextAction != 219) {
               this.links[10] = null;
            }
            break;
         case 218:
            this.emoteId = 0;
            break;
         case 220:
            this.links[10] = null;
            break;
         default:
            break;
      }
   }
}
