/**
 * Per-frame controller for the player actor. A shared physics and input pass runs first; then the
 * actor's kind picks a state handler, and for kind 1 its current action picks the step.
 */
public final class OpcodeRewriter extends Actor implements Controllable {
    static OpcodeRewriter instance;
    private Actor primaryTarget;
    private Actor secondaryTarget;
    static Animation sharedAnimation;
    private int bounceX;
    private int hitCooldown;
    private int invincibleFrames;
    private int guardTimer;
    private boolean blocked;
    private boolean engaged;
    private boolean skipSteer;
    Actor linkedActor;
    private boolean flipped;
    private boolean ducking;
    boolean fallen;
    private boolean canFire;
    private boolean walkOnly;
    int stanceFrame;
    int stanceTimer;
    /**
     * Actions that make up the chained combo. An action only ever advances to the next entry, so
     * the last one (69) is the end of the chain.
     */
    private static int[] comboChain = {67, 68, 69};
    /**
     * Slide speed for action 17, indexed by animation frame. Frames past the table's end get no
     * slide.
     */
    private static byte[] slideSpeeds = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
    Animation animation;
    int activeSlot;
    private boolean jumpQueued = false;
    int emoteId;
    int speedIndex;
    boolean active;
    public static byte[] frameDelays = {3, 3, 3, 3};
    /**
     * Zero until a jump is accepted. It goes back to zero once the idle count in count2 reaches a
     * multiple of 50 with no jump input.
     */
    private static int seedA;
    private static int count2;
    public static boolean muted;
    static int specialCounter;
    static boolean specialFlag = false;
    static int[] slotValues = new int[10];

    /**
     * The anchor is copied before any physics, so it always holds the position from before this
     * frame's movement. The kind switch at the end runs even when the physics pass is skipped.
     */
    private void updatePlayer() {
        // Save previous position
        anchorX = posX;
        anchorY = posY;

        // Bit 0x10000 of the current flag table entry skips physics, steering, tile checks and
        // jump input for this frame. The per-kind handler below still runs.
        if ((Engine.flagTable[Engine.flagIndex] & 0x10000) == 0) {
            updatePhysics();
            setSpeedZ(0);

            // Kind 14 only steers once its cooldown has run down to zero.
            if (!skipSteer && (kind != 14 || cooldown == 0)) {
                steer(true);
            }

            // Tile type 9 is tested before type 2, so an actor touching both goes to 231. Kind 14
            // ignores both tile types.
            if (kind != 14 && touchesTileType(9)) {
                setPosition(14, 231);
            } else if (kind != 14 && touchesTileType(2)) {
                // Action 62 goes to 234 silently. Any other action goes to 233, and plays sound 21
                // only when the flag index is 1.
                if (action == 62) {
                    setPosition(14, 234);
                } else {
                    if (Engine.flagIndex == 1) Engine.playSound(21);
                    setPosition(14, 233);
                }
            }

            // skipSteer suppresses steering for one frame only; it is cleared right after being
            // checked.
            skipSteer = false;
            if (canFire && kind != 2) {
                canFire = false;
            }

            // A fresh attack press takes priority over flag 0x20. Only one push runs per frame.
            if (Entity.attackPressed) {
                pushFromHitBox(true);
            } else if (hasFlag(0x20)) {
                pushFromHitBox(false);
            }
            // A labeled block, so the emote jump can leave before the seedA, jumpQueued and count2
            // updates below. That frame, count2 is not incremented.
            jumpInput: {
                if (kind == 1 || kind == 9 || kind == 11) {
                    if ((Entity.jumpPressed || jumpQueued) && isDuckingReady()) {
                        if (Entity.jumpPressed) {
                            Engine.playSound(18);
                            if (emoteId == 1 && kind == 1) {
                                setPosition(1, 26);
                                emoteId = 0;
                                break jumpInput;
                            }
                            emoteId = 0;
                        }
                        // Each accepted jump restarts the idle count. It is incremented again
                        // below in the same frame, to 2, so 48 more frames without jump input
                        // clear muted and seedA at 50.
                        count2 = 1;
                        muted = true;
                        // The first jump plays animation 9. A queued follow-up plays 10. A fresh
                        // press while seedA is already set goes to the special-state update
                        // instead.
                        if (seedA == 0) {
                            animation.speedRate = 30;
                            animation.loopFrame = 63;
                            animation.play(9, 1);
                        } else if (jumpQueued) {
                            animation.speedRate = 30;
                            animation.loopFrame = 63;
                            animation.play(10, 1);
                        } else {
                            updateSpecialState();
                        }
                        seedA = 1;
                        jumpQueued = false;
                    }
                    if (++count2 % 50 == 0 && !Entity.jumpPressed && !jumpQueued) {
                        muted = false;
                        seedA = 0;
                    }
                }
            }

            updateAnimationState();
        }

        switch (kind) {
            case 1: playerState1(); break;
            case 2:
                optimizeConditionalBranch();
                // For kind 2, a false gauge result ends the frame after fading children, unless
                // the action is 58.
                if (!drawSecondaryGauge() && action != 58) {
                    fadeChildren();
                    return;
                }
                break;
            case 3: playerState3(); break;
            case 4: updateSpecialState2(); break;
            case 5: updateTargetState2(); break;
            case 6: updateGuardState2(); break;
            case 7: planAirStep(); break;
            case 8: planBranch(); break;
            case 9: planGroundStep(); break;
            case 10: updateEngageState2(); break;
            case 11: updateGuardState(); break;
            case 12: playerState12(); break;
            case 13: translateBranchOpcode(); break;
            case 14: playerState14(); break;
        }
    }

    private void playerState1() {
        clearFlag(0x100);
        if (hasFlag(0x200000)) {
            // Flag 0x200000 overrides the input: left is forced held and tapped, and every other
            // direction is cleared. Every branch below therefore sees only left.
            Entity.leftHeld = true;
            Entity.leftTapped = true;
            Entity.upHeld = Entity.downHeld = Entity.guardHeld = Entity.forwardHeld = false;
        }
        // Effects 0x10 and 0x1000 force state 5, except when the action is already 5 or 101.
        if (action != 5 && action != 101) {
            if (hasEffect(0x10) || hasEffect(0x1000)) { setState(5); return; }
        }
        if (applyEffect2(0x80) && action != 6 && action != 7 && action != 101 && action != 8) { setState(6); return; }
        if (initHitBoxCheck() && currentAction() == 0xa0) startTimer(200);
        if (applyEffect2(0x8000)) {
            // stats[49] collects frame time while the player is not above this actor. Once it
            // passes 500, the actor is sent to (2, 61) unless the action is in the excluded list.
            // With a frame time of 50, the eleventh frame reaches 550.
            if (isPlayerAbove()) stats[49] = 0;
            else { stats[49] += Engine.frameTime; if (stats[49] > 500 && action != 0 && action != 23 && action != 24 && action != 41 && action != 42 && action != 43) setPosition(2, 61); }
        }

        switch (action) {
            case 0:
                updateIdle();
                break;

            case 17: {
                // Slide speed depends on the current frame and facing
                int slide = 0;
                // The table value is shifted left by 8 into velocity units. Frames 0-8 give 12 <<
                // 8 = 3072, and frame 9 gives 24 << 8 = 6144; the sign is negated when facing
                // right.
                if (frameIndex < slideSpeeds.length) slide = slideSpeeds[frameIndex];
                if (isFacingRight()) slide = -slide;
                velocityX = slide << 8;
            }
                // Fall through
            case 1: case 2: case 3: case 4: case 18:
                if (action == 2 && ensureChild(0x40000) == 0x40000) { setPosition(10, 215); return; }
                if ((Entity.attackHeld || Entity.downHeld || Entity.crouchHeld) && !ducking && (hasAdjacentTarget(true) || isFalling()) && !flipped) {
                    setState(94); return;
                }
                if (action == 1) {
                    // Counts frames spent in action 1. The run check below needs it above 21.
                    stats[28]++;
                    if (Entity.guardHeld || Entity.guardPressed) { setState(22); return; }
                }
                // Ducking blocks the dash. Flags 0x4000 and 0x8000 send every action to (1, 37)
                // before the per-action choice.
                if (!ducking && (Entity.dashHeld || (Entity.forwardHeld && isFacingRight()) || (Entity.backHeld && isFacingLeft())) && canDropBelow()) {
                    if (hasFlag(0x4000) || hasFlag(0x8000)) setPosition(1, 37);
                    else if (action == 2 || action == 18) setPosition(2, 36);
                    else setPosition(2, 33);
                    return;
                }
                // Read as (no jump and no guard) OR (action is neither 2 nor 17). Jump or guard
                // held during action 2 or 17 takes the else branch at the bottom. When phase is
                // below 0x10 and flag 0x800 is set, neither branch applies and control goes on to
                // the drag check.
                if (!Entity.jumpHeld && !Entity.guardHeld && !Entity.guardPressed || action != 2 && action != 17) {
                    if (Entity.menuOpen) {
                        if (ensureChild(0x110F0B) == 0x10000) setState(currentStanceAnim());
                    } else if (!tryConsumeCharge(false)) {
                        if ((Entity.leftHeld && isFacingLeft()) || (Entity.rightHeld && isFacingRight())) {
                            // Check if approaching wrong direction
                            if ((isFacingLeft() && velocityX < 0) || (isFacingRight() && velocityX > 0)) velocityX = -posX;

                            if (((action == 1 && stats[28] > 21) || (action == 18 && isOnSurface()) || (action == 17 && isOnSurface())) && !hasFlag(0x2000)) {
                                if ((action == 17 || action == 18) && isPlayerOutOfSight()) { setPosition(1, 19); return; }
                                if (!fallen && !applyEffect2(0x10000) && !applyEffect2(0x20000)) {
                                    if (canDropBelow()) { setState(2); return; }
                                    setState(20); return;
                                }
                            }

                            if (action == 1 || action == 2 || (action == 18 && isOnSurface())) {
                                if (applyEffect2(0x10000)) setState(3);
                                else if (applyEffect2(0x20000)) setState(4);
                            } else if (action == 3 && !applyEffect2(0x10000) && !applyEffect2(0x20000)) setState(1);
                        } else {
                            // No input matches the facing direction, so the moving actions settle
                            // into a stop or idle position.
                            if (action == 18 || action == 17) {
                                if (isOnSurface()) {
                                    if (isPlayerOutOfSight()) { setPosition(1, 19); return; }
                                    if (canDropBelow()) { setPosition(1, 0); return; }
                                    setState(19); return;
                                }
                            } else if (action == 2) { setPosition(1, 14); return; }
                            else if (action == 3) { setPosition(1, 0); return; }
                            else { setPosition(1, 12); return; }
                        }
                    }
                } else if ((phase >= 0x10 && hasFlag(0x800)) || !hasFlag(0x800)) { setState(17); return; }

                if ((applyEffect2(0x200) || hasEffect(0x200)) && !hasEffect(0x400) && applyDragCheck()) { setPosition(7, 0xc1); return; }

                if (!isOnGround()) {
                    // guardTimer is read as a tile code. When it is solid, the actor is snapped to
                    // the aligned tile edge from bounds[3] + 0x1300, and ground contact is tested
                    // again before any fall starts.
                    if (Actor.isSolidCode(guardTimer)) {
                        setSpeedY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                        setSpeedZ(0);
                    }
                    // The fall variant depends on clearPrimary(): 0x3f when it is true, 0x3d
                    // otherwise.
                    if (!isOnGround()) { if (clearPrimary()) setPosition(2, 0x3f); else setPosition(2, 0x3d); return; }
                } else if (!fadeChildren()) {
                    // Low phases, no gap to cross and action 17 all end with the effect only.
                    // Otherwise the gap step runs, unless fadeChildren() takes over.
                    if (phase <= 2 || !canDropOverGap() || action == 17) { spawnEffect(2); return; }
                    if (!fadeChildren()) { setPosition(3, 0x9e); return; }
                }
                return;

            case 5:
                if (!isOnGround()) { setPosition(2, 0x3d); return; }
                if (Entity.dashHeld || Entity.forwardHeld || Entity.backHeld) { setPosition(2, 33); return; }
                if (hasEffect(0x10) || hasEffect(0x1000)) return;
                setState(0);
                return;

            case 6: case 7:
                if (action == 7) {
                    // Probe the tiles beside and ahead to see whether a ledge can be climbed
                    int sx = posX, sy = posY - 0xa00, fx = posX;
                    int c2 = Engine.tileOf(posX, posY);
                    if (isFacingRight()) {
                        sx -= 0xa00;
                        fx -= 0x1e00;
                    } else {
                        sx += 0xa00;
                        fx += 0x1e00;
                    }
                    int lc = Engine.tileOf(sx, sy);
                    int rc = Engine.tileOf(fx, sy);
                    if ((isFacingLeft() && Actor.isFlagA(c2) && Actor.isFlagA(lc) && Actor.isFlagB(rc)) ||
                        (isFacingRight() && Actor.isFlagB(c2) && Actor.isFlagB(lc) && Actor.isFlagA(rc))) {
                        // On a match, the actor moves to the aligned tile, offset -0x1400 or
                        // +0x2800 in x and 0x1400 up, then enters state 8.
                        moveTo(Actor.alignToTile(posX) + (isFacingRight() ? -0x1400 : 0x2800), Actor.alignToTile(posY) - 0x1400);
                        setState(8);
                        return;
                    }
                }
                if (!isOnGround()) { setPosition(2, 61); return; }
                // bounceX is read as a tile code. The held direction must agree with its A or B
                // flag before the step-off move.
                if ((Entity.forwardHeld && Actor.isFlagA(bounceX)) || (Entity.backHeld && Actor.isFlagB(bounceX)) ||
                    (Entity.dashHeld && Actor.isFlagA(bounceX) && isFacingRight()) ||
                    (Entity.dashHeld && Actor.isFlagB(bounceX) && isFacingLeft())) {
                    if (Entity.forwardHeld) stepLeft(); else stepRight();
                    setPosition(2, 33); return;
                }
                if (!applyEffect2(0x80)) { setState(18); return; }
                if (Entity.rightHeld || Entity.leftHeld || Entity.attackHeld ||
                    Entity.downHeld || Entity.crouchHeld) {
                    canReachBox(); setState(7); return;
                }
                if (applyEffect2(0x80)) setState(6);
                return;

            // These actions have no per-frame work, and they do not reach the shared handling at
            // the end.
            case 8: case 13: case 24: case 41:
                return;

            case 10: applyJumpVelocity(); return;

            case 11:
                checkSpecialState2();
                if (flipped && frameIndex == 1 && !Engine.isSoundPlaying(33)) {
                    Engine.playSound(33);
                }
                return;

            // Only actions 0, 12 and 15 break out of the switch into the shared input handling.
            case 12: case 15:
                break;

            case 14:
                if ((isFacingRight() && velocityX >= 0) || (isFacingLeft() && velocityX <= 0)) {
                    clearAllMotion();
                }
                if (!Entity.forwardHeld && !Entity.backHeld && !Entity.dashHeld) {
                    if (Entity.climbHeld) setState(17);
                } else {
                    setPosition(2, 36);
                }
                if (!isOnGround()) {
                    if (Actor.isSolidCode(guardTimer)) {
                        setSpeedY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                        setSpeedZ(0);
                    }
                    if (!isOnGround()) { if (clearPrimary()) setPosition(2, 0x3f); else setPosition(2, 0x3d); }
                }
                return;

            case 16: setPositionFromTarget(); return;

            case 19: case 20: case 21: case 22:
                if (!isOnGround()) { if (clearPrimary()) setPosition(2, 0x3f); else setPosition(2, 0x3d); return; }
                if (fadeChildren() || (action == 22 && checkSpecialState2())) return;
                if (action == 19 && Entity.jumpHeld && hasFlag(0x40)) { setPosition(10, 0xd0); return; }
                if (!Entity.dashHeld && ((!Entity.forwardHeld && !Entity.backHeld) || ducking) && ((action != 22 && action != 21) || !isOnSurface())) {
                    if (Entity.menuOpen) {
                        if (flipped) {
                            // In slot 2, state 0x55 is entered only when the tile on the facing
                            // side of tileRow, at its center height, is not 28.
                            if (activeSlot == 2 && ((isFacingRight() && Actor.tileAt(tileRow[0], Actor.centerYOf(tileRow)) != 28) || (isFacingLeft() && Actor.tileAt(tileRow[2], Actor.centerYOf(tileRow)) != 28))) setState(0x55);
                        } else if (action != 19 && action != 20) {
                            int ay = getAltY(); if (ay == 66 || ay == 65) return;
                            setTarget(eventCode, 65);
                        } else {
                            if (activeSlot == 1) { setState(0x50); return; }
                            if (ensureChild(2) == 2) return;
                            if (canDropBelow() && !hasFlag(0x80)) { if (ensureChild(8) != 8) setState(0x42); }
                            else if (activeSlot == 0) setState(0x41);
                        }
                    } else if (!tryConsumeCharge(false)) {
                        if (!Entity.leftHeld && !Entity.rightHeld && !Entity.guardHeld && !Entity.guardPressed) {
                            if (Entity.jumpHeld) {
                                // Both bottom corners, 0x100 below the bounds, must be tile 24 for
                                // the (4, 0x96) move.
                                int l = Actor.tileAt(bounds[0], bounds[3] + 0x100);
                                int r = Actor.tileAt(bounds[2], bounds[3] + 0x100);
                                if (l == 24 && r == 24) setPosition(4, 0x96);
                            }
                        } else if ((!Entity.altA && !Entity.altB && !Entity.guardHeld && !Entity.guardPressed) || walkOnly) {
                            if (action != 21 && action != 22) setState(20);
                        } else setState(21);
                    }
                } else if (!hasFlag(0x80)) {
                    if (canDropBelow()) {
                        if ((!Entity.forwardHeld && !Entity.backHeld) || ducking) { if (getAltY() == 65) setState(66); else setState(0x18); }
                        else setPosition(1, 42);
                    } else if (getAltY() == 65) setState(0x41); else setState(0x13);
                } else setState(19);
                // Checked after the branches above, so action 20 falls back to 19 whenever no
                // direction matching the facing is held.
                if (action == 20 && (!Entity.leftHeld || !isFacingLeft()) && (!Entity.rightHeld || !isFacingRight())) {
                    setState(19);
                }
                spawnEffect(2);
                return;

            case 25:
                if (phase == 7) Engine.playSound(18);
                return;

            case 51:
                // The timer starts on the last frame of the current event's animation.
                if (frameIndex == frames.frameCount(eventCode) - 1) startTimer(160);
                return;

            case 65: notifyMatchingUnits(); return;

            case 66:
                clearAllMotion();
                if (activeSlot == 0) {
                    int ay = getAltY();
                    // In slot 0, a pending alt Y in the 0x43-0x48 range that is above the current
                    // action ends the frame, before notifyMatchingUnits() runs.
                    if (Engine.inRange(ay, 0x43, 0x48) && ay > action) return;
                    if (Entity.menuOpen) setTarget(eventCode, 0x44);
                }
                notifyMatchingUnits();
                return;

            case 67: case 68: case 69:
                updateSpeedFromTable();
                // Opening the menu at any point during the chain sets blocked. Whether a surface
                // landing advances the combo or returns to idle depends on it.
                if (Entity.menuOpen) blocked = true;
                if (isOnSurface()) {
                    if (blocked) {
                        if (ensureChild(0x10000) != 0x10000) {
                            // Advance to the next step of the combo chain
                            for (int i = 0; i < comboChain.length - 1; i++) {
                                if (action == comboChain[i]) {
                                    if (action != 0x45) setState(comboChain[i + 1]);
                                    break;
                                }
                            }
                        } else setState(currentStanceAnim());
                    } else setState(0);
                }
                if (isOnSurface() && action == 0x45) { marker = -86065491; setState(0); return; }
                // A 0x7df result from the units only sets flag 1. The switch to 0x5d happens on
                // the next frame, which also clears the flag.
                if (hasFlag(1)) { setState(0x5d); clearFlag(1); }
                else if (notifyMatchingUnits() == 0x7df) setFlag(1);
                return;

            case 70: case 71: case 72:
                if (children[0] != null && children[0].typeId != 26) updateSpeedFromTable();
                stepSideways2(Entity.keyA, 1);
                if (!Entity.isPending(Entity.keyA) && Entity.inRange(((Actor) children[0]).bounds, Entity.keyA))
                    children[0].sendEvent(2001, 94, this);
                return;

            case 73:
                stepSideways2(Entity.keyA, 1);
                if (Entity.isPending(Entity.keyA)) return;
                Actor.wakeNearbyMobs();
                if (children[0] != null) children[0].sendEvent(0x1389, 0x20 + Engine.bonusTier, this);
                return;

            case 74:
                stepSideways2(Entity.keyA, 1);
                if (Entity.isPending(Entity.keyA)) return;
                Actor.wakeNearbyMobs();
                if (children[0] != null) children[0].sendEvent(0x1389, children[0].nextEvent(), this);
                return;

            case 78: transition(78, 79); return;
            case 79: render(0); return;
            case 81: transition(81, 82); return;
            case 82: render(0); return;

            case 83: case 85:
                if (Entity.secondaryHeld) countHit(8);
                else if (action == 85) setState(86);
                else setState(84);
                return;
            case 84: case 86: render(1); return;

            case 87:
                clearAllMotion();
                // The reference is dropped right after the event is sent.
                if (phase == 6) { children[0].sendEvent(0x7d5, 0, this); children[0] = null; }
                return;

            case 88:
                clearAllMotion();
                if (phase == 6) { children[0].sendEvent(0x7d5, 0, this); children[0] = null; }
                stepSideways2(Entity.keyA, 2);
                if (!Entity.isPending(Entity.keyA)) Entity.stage.sendEvent(5004, 0, this);
                return;

            case 90:
                if (Entity.menuOpen) {
                    if (children[0].hasFlag(0x200)) setState(0x5c);
                    else setState(0x5b);
                }
                return;

            case 91:
                if (phase == 6) { children[0].sendEvent(2013, 0, this); children[0] = null; }
                return;

            case 92:
                if (phase == 6) { children[0].sendEvent(2013, 0, this); children[0] = null; }
                stepSideways2(Entity.keyA, 2);
                if (!Entity.isPending(Entity.keyA)) Entity.stage.sendEvent(5004, 0, this);
                return;

            case 93:
                if (!isOnGround()) { setPosition(2, 61); return; }
                if (Entity.attackHeld || Entity.downHeld || Entity.crouchHeld) setState(94);
                return;

            case 94:
                stats[47] += Engine.frameTime;
                if (!Entity.attackHeld) setState(95);
                return;

            case 96:
                if (isOnSurface()) {
                    if (!Entity.attackHeld && !Entity.downHeld && !Entity.crouchHeld) setState(0);
                    else setState(94);
                }
                return;

            case 97:
                if (eventCode == 201) applyJumpVelocity();
                stepSideways2(Entity.keyA, 2);
                if (!Entity.isPending(Entity.keyA)) Entity.stage.sendEvent(5004, 0, this);
                return;

            case 98:
                if (getHeldItem() != null) {
                    // The held item's event code maps to an index in steps of 3 from 0x28. For
                    // example, 0x2e gives (46 - 40) / 3 = 2, and 0x28-0x2a all give 0.
                    int idx = (getHeldItem().eventCode - 0x28) / 3;
                    // Only after phase 2 can an active index dismiss the item. Until the engine is
                    // no longer busy, the item is kept and the state is left unchanged.
                    if (phase > 2 && Entity.isActive(idx)) { dismissChild(); setState(97); Engine.stopMusic(); return; }
                    if (!Engine.isBusy) { Engine.stopMusic(); destroyChild(); setState(0); }
                    return;
                }
                Engine.stopMusic();
                destroyChild();
                return;

            case 99:
                stepSideways2(Entity.keyB, 2);
                if (!Entity.isPending(Entity.keyB)) Engine.flushQueue();
                return;

            case 100: case 101:
                applyJumpVelocity();
                if (eventCode == 0x73 && isOnSurface()) {
                    if (!Entity.leftHeld && !Entity.rightHeld) { placeAtEdge2(true, false); setPosition(1, 0); }
                    else setPosition(1, 0x66);
                }
                return;

            case 103:
                if (!isOnGround() && Actor.isSolidCode(guardTimer)) {
                    setSpeedY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                    setSpeedZ(0);
                }
                return;

            case 110:
                if (getHeldItem() != null) {
                    int idx = (getHeldItem().eventCode - 0x28) / 3;
                    if (Entity.isActive(idx)) { Engine.stopMusic(); dismissChild(); setState(0x6f); return; }
                    // While work is queued but none reports as pending, the frame returns early
                    // and keeps the held item.
                    if (!Engine.hasPending() && Engine.pendingCount > 0) return;
                    destroyChild();
                    Engine.stopMusic();
                } else {
                    Engine.stopMusic();
                    destroyChild();
                }
                sendEvent(0x7da, 0x40, children[0]);
                children[0] = null;
                return;

            case 111:
                stepSideways2(Entity.keyA, 1);
                if (Entity.isPending(Entity.keyA)) return;
                children[0].sendEvent(0x7d1, -1, this);
                return;

            case 112:
                if (getHeldItem() != null) {
                    int idx = (getHeldItem().eventCode - 0x28) / 3;
                    if (Entity.isActive(idx)) {
                        Engine.stopMusic(); dismissChild();
                        Actor m = Actor.lastMob;
                        // The shift binds after the sum: inputs 10 and 5 give 15 << 8 = 0x0f00.
                        // The mob's edge on the facing side is compared with posX; a gap under
                        // 0x5000 gives state 0x73, and anything else signals the mob and gives
                        // 0x72.
                        if ((isFacingRight() && (m.inputs[2] + m.inputs[10] << 8) - posX < 0x5000) ||
                            (isFacingLeft() && posX - (m.inputs[2] + m.inputs[9] << 8) < 0x5000)) { setState(0x73); return; }
                        Actor.lastMob.sendEvent(0x7d3, -1, this);
                        setState(0x72);
                        return;
                    }
                    if (Engine.pendingCount < 0) { Engine.stopMusic(); destroyChild(); setState(0x71); }
                } else { Engine.stopMusic(); destroyChild(); setState(0x71); }
                return;

            case 113:
                Actor.lastMob.stepSideways2(Entity.keyA, 1);
                if (Entity.isPending(Entity.keyA)) return;
                setState(11);
                return;

            case 114:
                stepSideways2(Entity.keyA, 1);
                if (!Entity.isPending(Entity.keyA)) Actor.lastMob.sendEvent(0x7d2, -1, this);
                if (isOnSurface()) placeAtEdge2(true, false);
                return;

            default:
                return;
        }

        // Actions 0, 12 and 15 continue to the shared input handling below
        if ((applyEffect2(0x200) || hasEffect(0x200)) && !hasEffect(0x400) && applyDragCheck()) {
            setPosition(7, 0xc1);
            return;
        }
        if (!isOnGround()) {
            if (clearPrimary()) setPosition(2, 0x3f); else setPosition(2, 0x3d);
            return;
        }
        if (Entity.attackHeld && (hasAdjacentTarget(true) || isFalling()) && !flipped) {
            setState(94);
            return;
        }
        // Facing-relative directions. Ducking or falling cancels both.
        boolean towardFront = !ducking && ((Entity.forwardHeld && isFacingRight()) || (Entity.backHeld && isFacingLeft())) && !isFalling();
        boolean towardBack = !ducking && ((Entity.backHeld && isFacingRight()) || (Entity.forwardHeld && isFacingLeft())) && !isFalling();
        boolean dashFront;
        // Moving toward a side dashes right away when the hit box check is false. When it is true,
        // the move dashes only if no target is adjacent on that side.
        if (!towardFront || initHitBoxCheck()) {
            dashFront = towardFront && initHitBoxCheck() && !hasAdjacentTarget(true);
        } else {
            dashFront = true;
        }
        boolean dashBack;
        if (!towardBack || initHitBoxCheck()) {
            if (towardBack && initHitBoxCheck()) {
                // Check for a target behind by turning around briefly
                flipFacing();
                boolean targetBehind = hasAdjacentTarget(true);
                flipFacing();
                dashBack = !targetBehind;
            } else {
                dashBack = false;
            }
        } else {
            dashBack = true;
        }
        if (!dashFront && !dashBack) {
            if (Entity.dashHeld && !ducking) {
                if (!hasEffect(0x40)) {
                    if (applyDragCheck() && !hasEffect(0x400)) {
                        setPosition(7, 0xc1);
                    } else if (!hasFlag(0x4000) && !hasFlag(0x8000)) {
                        if (hasFlag(0x10) && !initHitBoxCheck()) setPosition(1, 51);
                        else if (hasEffect(0x2000)) setPosition(10, 106);
                        else setPosition(1, 41);
                    } else {
                        setPosition(1, 37);
                    }
                }
            } else if (Entity.menuOpen) {
                if (ensureChild(0x110F0B) == 0x10000) setState(currentStanceAnim());
            } else if (!tryConsumeCharge(false)) {
                // Left and right both enter state 1; the facing-relative logic above handles
                // direction.
                if (Entity.leftHeld) {
                    setState(1);
                } else if (Entity.rightHeld) {
                    setState(1);
                } else if (Entity.jumpHeld) {
                    if (hasFlag(0x10) && !initHitBoxCheck() && (!instance.hasFlag(0x20000) || !initHitBoxCheck())) {
                        setPosition(1, 51);
                    } else if (bounceX == 24) {
                        int l = Engine.tileOf(bounds[0], bounds[3] + 0x100);
                        int r = Engine.tileOf(bounds[2], bounds[3] + 0x100);
                        if (l == 24 && r == 24) setPosition(4, 0x96);
                        else setState(23);
                    } else {
                        setState(23);
                    }
                } else if (Entity.guardHeld || Entity.guardPressed) {
                    setState(22);
                }
            }
        } else if (!hasFlag(0x4000) && !hasFlag(0x8000)) {
            setPosition(1, 42);
        } else {
            setPosition(1, 37);
        }
        // Reached only by paths that did not return, including those that just changed state.
        spawnEffect(2);
    }

    private void playerState3() {
        switch (action) {
            case 156:
                if (!tryStepUp()) setState(157);
                break;
            case 157:
                if (!Entity.jumpHeld && !Entity.climbHeld) break;
                if (hasFlag(0x10000)) { setState(156); clearFlag(0x10000); }
                else { setFlag(8); setPosition(2, 61); }
                break;

            case 158:
                if (fadeChildren()) break;
                if (!canDropBelow2()) { setPosition(2, 61); return; }
                // Without the tapped or held direction matching the facing, the actor goes to 159.
                // A non-negative cooldown also forces 159.
                if ((isFacingRight() ? !Entity.rightTapped && !Entity.rightHeld : !Entity.leftTapped && !Entity.leftHeld) || cooldown >= 0) {
                    setState(159);
                }
                break;
            case 159: case 164:
                if (!canDropBelow2()) { setPosition(2, 61); return; }
                // Settling on the floor ends the step. Otherwise actions 159 and 164 continue into
                // the jump movement shared with 165.
                if (canFireCheck() || checkGroundState()) { settleOnFloor(); setPosition(1, 15); break; }
                // Fall through
            case 165:
                applyJumpVelocity();
                if (Entity.dashHeld || Entity.attackHeld || Entity.menuOpen || Entity.secondaryHeld ||
                    (isFacingRight() && (Entity.backHeld || Entity.leftTapped)) || (isFacingLeft() && (Entity.forwardHeld || Entity.rightTapped))) {
                    // 165 leaves to 161; 159 and 164 leave to 160.
                    if (action == 165) setState(161); else setState(160);
                }
                break;

            case 169:
                if (Entity.menuOpen) { ensureChild(32); break; }
                if (!applyEffect2(0x200000) && (Entity.dashHeld || (isFacingRight() && (Entity.rightTapped || Entity.forwardHeld)) || (isFacingLeft() && (Entity.leftTapped || Entity.backHeld)))) {
                    // Cell Y 101 counts two hits before the move.
                    if (getCellY() == 101) countHit(2);
                    setPosition(1, 0x64);
                    break;
                }
                if (Entity.jumpHeld) {
                    // The jump starts from the horizontal center of tileRow at the bottom of the
                    // bounds.
                    moveTo(Actor.centerXOf(tileRow), bounds[3]);
                    setPosition(2, 0x3d);
                }
                break;
        }
    }

    private void playerState12() {
        switch (action) {
            case 27:
                // Climb held switches 27 to 28; releasing it switches back.
                if (Entity.climbHeld) setState(28);
                else if (Entity.dashHeld || Entity.backHeld) setState(29);
                break;
            case 28:
                if (!Entity.climbHeld) setState(27);
                break;
        }
    }

    private void playerState14() {
        switch (action) {
            // 233 and 234 match the values passed to setPosition(14, ...) by the tile checks in
            // updatePlayer.
            case 233: case 234:
                Actor.clearCameraTarget();
                // The view resets only when no target is found for -1.
                if (!hasTarget(-1)) Engine.resetView();
                break;
        }
    }
}
