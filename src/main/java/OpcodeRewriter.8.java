/**
 * Each update method switches on this.action and either runs one tick of that state or hands off
 * through setState, scheduleState or animateThen. The static helpers act on instance2, so it must
 * be set before they run.
 */
public final class OpcodeRewriter extends Actor implements CodeVisitor {
    static OpcodeRewriter instance2;
    private int guardTimer;
    private int cooldown;
    private int blockedRight;
    private boolean attackHeld;
    private boolean jumpHeld;
    private boolean guardHeld;
    private boolean throwHeld;
    private boolean dirty;
    int activeSlot;
    int emoteId;
    static int cameraMinX;
    static int cameraMaxX;
    static boolean paused2 = false;
    static boolean muted = false;
    /**
     * Five shared slots, where null marks an empty slot; lookups compare by reference.
     */
    static Actor[] carriedItems = new Actor[5];
    /**
     * Five coordinate pairs stored flat: each even index holds an x and the odd index after it
     * holds the y. A pair counts as free while its x is 0, so a point with x exactly 0 looks the
     * same as an empty pair.
     */
    static int[] frameIndices = new int[10];

    private void updateStandState() {
        switch (this.action) {
            case 147:
                if (Entity.upPressed) {
                    scheduleState(2, 61);
                } else if (Entity.downPressed && applyEffect(2048) == false) {
                    setState(149);
                } else if (Entity.leftPressed || Entity.leftHeld || Entity.rightPressed || Entity.rightHeld) {
                    setState(148);
                }
                // These checks run after the ones above, so a successful up-diagonal replaces
                // whichever state was just set.
                if (Entity.upLeftPressed && dropItem(-5504, -2560)) {
                    faceLeft();
                    setState(151);
                    Engine.playSound(7);
                    return;
                } else if (Entity.upRightPressed && queueSound(5504, -2560)) {
                    faceRight();
                    setState(151);
                    Engine.playSound(7);
                    return;
                }
                return;
            case 148:
                if (updateAction()) {
                    setMotion(1536, 0);
                    if (Entity.leftPressed || Entity.leftHeld) {
                        faceLeft();
                        playAnimation(61, -1);
                        return;
                    } else if (Entity.rightPressed || Entity.rightHeld) {
                        faceRight();
                        playAnimation(62, -1);
                        return;
                    } else {
                        setState(147);
                        return;
                    }
                } else if (applyEffect(512) || handleEvent(512)) {
                    if (!handleEvent(1024) && applyDrag()) {
                        scheduleState(7, 193);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void updateGuardState() {
        switch (this.action) {
            case 221:
                if (Entity.leftPressed || Entity.leftHeld) {
                    setState(222);
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    setState(222);
                } else if (Entity.upPressed) {
                    alignTo(bounds[3]);
                    scheduleState(2, 61);
                } else if (Entity.downPressed) {
                    setState(223);
                } else {
                    return;
                }
                return;
            case 222:
                setMotion(1536, 0);
                if (Entity.leftPressed || Entity.leftHeld) {
                    faceLeft();
                    playAnimation(61, -1);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    faceRight();
                    playAnimation(61, -1);
                    return;
                } else {
                    setState(221);
                    return;
                }
            case 224:
                // Slot 0 fires into 227 and slot 1 into 228. Any other slot ignores fire and also
                // skips the movement checks for this tick.
                if (Entity.firePressed) {
                    if (this.activeSlot == 0) {
                        setState(227);
                        return;
                    } else if (this.activeSlot == 1) {
                        setState(228);
                        return;
                    } else {
                        return;
                    }
                } else if (Entity.leftPressed || Entity.leftHeld) {
                    setState(225);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    setState(225);
                    return;
                } else if (Entity.upPressed) {
                    setState(226);
                    return;
                } else if (Entity.downPressed) {
                    scheduleState(2, 32);
                    return;
                } else if (Entity.upRightPressed || Entity.upLeftPressed) {
                    scheduleState(2, 33);
                    return;
                } else {
                    return;
                }
            case 225:
                setMotion(1536, 0);
                if (Entity.firePressed) {
                    if (this.activeSlot == 0) {
                        setState(227);
                        return;
                    } else if (this.activeSlot == 1) {
                        setState(228);
                        return;
                    } else {
                        return;
                    }
                } else if (Entity.leftPressed || Entity.leftHeld) {
                    faceLeft();
                    playAnimation(19, -1);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    faceRight();
                    playAnimation(19, -1);
                    return;
                } else {
                    setState(224);
                    return;
                }
            case 229:
                advanceState(229, 230);
                return;
            case 230:
                render(0);
                return;
            default:
                return;
        }
    }

    private void updateAirState() {
        switch (this.action) {
            case 198:
                // instance2 must be set before this state is entered.
                instance2.setCountdown(160);
                setFlags(33554432);
                clearAllMotion();
                playAnimation(12, -1);
                return;
            case 199:
                if (Entity.rightHeld || Entity.dashRightPressed) {
                    faceRight();
                } else if (Entity.leftHeld || Entity.dashLeftPressed) {
                    faceLeft();
                }
                if (this.action == 200) {
                    animateThen(21, 198);
                    setMotion(2048, 0);
                    Engine.playSound(8);
                    return;
                }
                playAnimation(19, -1);
                setMotion(1024, 0);
                return;
            case 200:
                if (Entity.rightHeld || Entity.dashRightPressed) {
                    faceRight();
                } else if (Entity.leftHeld || Entity.dashLeftPressed) {
                    faceLeft();
                }
                if (this.action == 200) {
                    animateThen(21, 198);
                    setMotion(2048, 0);
                    Engine.playSound(8);
                    return;
                }
                playAnimation(19, -1);
                setMotion(1024, 0);
                // links[0] is notified and then dropped, so it must be non-null on entry.
                return;
            case 201:
                animateThen(10, 198);
                return;
            case 202:
                setCountdown(200);
                scheduleMove(111, 1, 0);
                Engine.playSound(35);
                return;
            case 203:
                clearAllMotion();
                links[0].sendEvent(2006, 0, this);
                links[0] = null;
                animateThen(117, 198);
                return;
            case 204:
                clearAllMotion();
                playAnimation(313, -1);
                return;
            case 205:
                if (Entity.rightHeld) {
                    faceRight();
                } else {
                    faceLeft();
                }
                setMotion(1024, 0);
                playAnimation(314, -1);
                return;
            case 206:
                scheduleMove(317, 8, 204);
                return;
            case 207:
                scheduleMove(318, 1, 0);
                return;
            default:
                return;
        }
    }

    private void updateEngageState() {
        switch (this.action) {
            case 198:
            case 199:
            case 200:
                // Later checks in the same tick may set a different state after this one.
                if (action == 198 && (Entity.downPressed || Entity.upPressed)) {
                    setState(202);
                }
                if (Entity.firePressed) {
                    ensureChild(128);
                } else if (Entity.rightHeld || Entity.leftHeld || Entity.dashLeftPressed || Entity.dashRightPressed) {
                    // Any dash input selects 200. Plain left or right selects 199 only when not
                    // already in 200, so here plain movement never drops 200 back to 199.
                    if (Entity.dashLeftHeld || Entity.dashRightHeld || Entity.dashLeftPressed || Entity.dashRightPressed) {
                        setState(200);
                    } else if (action != 200) {
                        setState(199);
                    }
                }
                // Falls back to 198 when neither direction is both held and passable.
                if (action == 199 && (!Entity.rightHeld || !canMoveRight()) && (!Entity.leftHeld || !canMoveLeft())) {
                    setState(198);
                    return;
                }
                return;
            case 203:
                return;
            case 204:
                if (!Entity.rightHeld && !Entity.leftHeld) {
                    setState(204);
                    return;
                }
                setState(205);
                return;
            case 205:
                if (!Entity.rightHeld && !Entity.leftHeld) {
                    setState(204);
                    return;
                }
                setState(205);
                return;
            case 206:
                // True within the last two frames of the current animation.
                if (frame + 2 >= frameCount()) {
                    setCountdown(160);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateHurtState() {
        switch (this.action) {
            case 106:
                animateThen(183, 107);
                return;
            case 107:
                clearAllMotion();
                this.marker = -86065491;
                if (canMoveRight()) {
                    playAnimation(180, -1);
                } else {
                    playAnimation(181, -1);
                }
                return;
            case 108:
                animateThen(182, 109);
                links[0].sendEvent(2020, 0, this);
                links[0].setPosX(posX + 2560);
                return;
            case 109:
                scheduleMove(183, 1, 0);
                return;
            case 208:
                this.dirty = true;
                animateThen(104, 209);
                links[0] = null;
                Engine.playSound(7);
                return;
            case 209:
                this.dirty = true;
                setAccel(0, 1024);
                setMotion(0, 0);
                applyView(false, true, false, true);
                playAnimation(105, -1);
                return;
            case 210:
                // links[0] must be non-null; it is released after the 5013 event, so this case
                // acts once per link.
                if (links[0].hasFlags(1) == true) {
                    setState(213);
                } else {
                    notifyNearby(5015);
                    animateThen(91, 214);
                }
                links[0].sendEvent(5013, 0, this);
                links[0] = null;
                return;
            case 211:
                return;
            case 212:
                notifyNearby(5015);
                animateThen(0, 214);
                return;
            case 213:
                notifyNearby(5014);
                reportOutcome(false);
                return;
            case 214:
                scheduleMove(0, 14, 235);
                reportOutcome(false);
                return;
            case 215:
                showCenter(55);
                Engine.playMusic(25);
                Engine.setLoopCount(-1);
                return;
            case 216:
                return;
            case 217:
                clearAllMotion();
                setMotion(1280, 0);
                scheduleMove(128, 1, 0);
                return;
            case 218:
                clearAllMotion();
                scheduleMove(239, 1, 0);
                return;
            case 219:
                playAnimation(255, -1);
                clearAllMotion();
                setMotion(2048, 0);
                return;
            case 220:
                // links[10] is the entity remembered in updateTargetState case 217.
                links[10].sendEvent(5018, 0, this);
                scheduleMove(260, 1, 0);
                clearAllMotion();
                Engine.stopMusic();
                return;
            default:
                return;
        }
    }

    private void updateTargetState() {
        switch (this.action) {
            case 107:
                if (Entity.firePressed) {
                    ensureChild(256);
                } else if (Entity.leftPressed) {
                    faceLeft();
                    playAnimation(181, -1);
                } else if (Entity.rightPressed) {
                    faceRight();
                    playAnimation(180, -1);
                } else if (Entity.upPressed) {
                    setState(109);
                }
                return;
            case 208:
                this.dirty = true;
                // velY is capped at 6400 and vertical acceleration is zeroed once the cap is
                // reached, so the speed stays there.
                if (this.velY >= 6400) {
                    this.velY = 6400;
                    setAccel(accelX, 0);
                    return;
                }
                return;
            case 209:
                if (this.velY >= 6400) {
                    this.velY = 6400;
                    setAccel(accelX, 0);
                }
                // While flag 64 is set, no link is searched for and no landing is checked.
                if (hasFlags(64)) {
                    this.dirty = true;
                    return;
                }
                boolean touchedByMonster = false;
                // The search runs only while nothing is linked, so a link made here is kept. Among
                // overlapping kind 11 entities, the last one with flag 1 is preferred, otherwise
                // the last other one. clearEffects runs on every flag-1 entity found, chosen or
                // not, and 5011 is sent once per new link.
                if (links[0] == null) {
                    Actor aliveMonster = null;
                    Actor otherMonster = null;
                    for (int i = 0; i < Entity.entityCount; i++) {
                        if (Entity.entities[i].kind == 11) {
                            Actor candidate = (Actor) Entity.entities[i];
                            if (Entity.boxesOverlap(bounds, candidate.bounds)) {
                                if (candidate.hasFlags(1)) {
                                    aliveMonster = candidate;
                                    candidate.clearEffects();
                                } else {
                                    otherMonster = candidate;
                                }
                            }
                        }
                    }
                    if (aliveMonster != null) {
                        links[0] = aliveMonster;
                    } else if (otherMonster != null) {
                        links[0] = otherMonster;
                    }
                    if (links[0] != null) {
                        links[0].sendEvent(5011, 0, this);
                    }
                }
                // A front or back hit ends the fall: 212 when nothing is linked, 210 otherwise.
                if (isHitFront() || isHitBack()) {
                    touchedByMonster = true;
                }
                if (touchedByMonster) {
                    settleOnFloor();
                    if (links[0] == null) {
                        setState(212);
                    } else {
                        links[0].hasFlags(1);
                        setState(210);
                    }
                    return;
                }
                return;
            case 211:
                return;
            case 212:
                return;
            case 213:
                return;
            case 214:
                return;
            case 215:
                // links[0] must be set. Being more than 25600 away, or overlapping, leaves through
                // scheduleState(1, 14); fire moves to 216.
                int distance = Math.abs(links[0].posX - posX);
                if (distance > 25600 || Entity.boxesOverlap(bounds, ((Actor) links[0]).bounds)) {
                    scheduleState(1, 14);
                    return;
                } else if (Entity.firePressed) {
                    setState(216);
                    return;
                } else {
                    return;
                }
            case 216:
                int[] xp = checkGroundFall();
                // emoteId 1 uses a 10240 window and sends 2024, leading to 218; otherwise a 5120
                // window sends 2019, leading to 217.
                if (this.emoteId == 1) {
                    if (Math.abs(links[0].posX - xp[0]) <= 10240) {
                        links[0].sendEvent(2024, -1, this);
                        setState(218);
                        return;
                    }
                    return;
                } else if (Math.abs(links[0].posX - xp[0]) <= 5120) {
                    links[0].sendEvent(2019, -1, this);
                    setState(217);
                    return;
                } else {
                    return;
                }
            case 217:
                getFrameBox(Entity.attackBox, 2);
                if (!Entity.isBoxEmpty(Entity.attackBox)) {
                    // links[0] is saved before ensureChild and put back afterward, so the entity
                    // examined here stays linked.
                    Entity fx = links[0];
                    if (links[0].kind == 3 && ensureChild(2097152) == 2097152) {
                        showCenter(40 + Engine.getLevel() * 3);
                        Engine.playMusic(10);
                        Engine.setLoopCount(-1);
                        // links[10] keeps this target for cases 219 and 220.
                        links[10] = links[0];
                    }
                    links[0] = fx;
                }
                // (variant - 40) / 3 uses integer division, so variants 46 to 48 all give flag
                // index 2.
                if (links[10] != null && currentItem() != null && Entity.isLevelFlagSet((currentItem().variant - 40) / 3)) {
                    hideCursor();
                    Engine.stopMusic();
                }
                if (isAnimDone() && links[10] != null && currentItem() == null) {
                    scheduleState(10, 219);
                    return;
                }
                return;
            case 218:
                getFrameBox(Entity.frameBox, 1);
                if (this.phase == 11) {
                    Engine.playSound(15);
                }
                // ensureChild runs only when the frame box is non-empty, and links[0] is checked
                // only after it.
                if (!Entity.isBoxEmpty(Entity.frameBox) && ensureChild(524288) == 524288 && links[0] != null) {
                    links[0].sendEvent(2025, -1, this);
                    return;
                }
                return;
            case 219:
                // Within 12800 of the remembered target, state 220 takes over; updateHurtState
                // case 220 then sends 5018 to it.
                if (Math.abs(links[10].posX - posX) <= 12800) {
                    setState(220);
                    return;
                }
                return;
            case 220:
                return;
            default:
                return;
        }
    }

    /**
     * Clears every slot holding this exact reference, so duplicates are all removed, and returns
     * whether any slot matched. The scroll reset below runs whenever all slots end up empty, even
     * if target was not found.
     */
    public static boolean removeLockedTarget(Actor target) {
        boolean found = false;
        for (int i = 0; i < carriedItems.length; i++) {
            if (carriedItems[i] == target) {
                carriedItems[i] = null;
                found = true;
            }
        }
        // Once every slot is empty, restore the default scroll speed
        for (int i = 0; i < carriedItems.length && carriedItems[i] == null; i++) {
            // This is reached only when every earlier slot was null, because the loop stops at the
            // first occupied one. scrollSpeed and Actor.frameIndex are set together so they stay
            // equal.
            if (i == carriedItems.length - 1) {
                Entity inst = instance2;
                int i1 = instance2.params[54];
                ((OpcodeRewriter) inst).scrollSpeed = i1;
                Actor.frameIndex = instance2.scrollSpeed;
            }
        }
        return found;
    }

    /**
     * Only the x entry of each pair is compared, and the matching pair's y is cleared too; every
     * match is cleared. ind + 1 stays in range because the array length is even. Passing 0 only
     * rewrites pairs that are already free.
     */
    public static void releaseProjectileSlot(int slot) {
        int ind = 0;
        do {
            if (frameIndices[ind] == slot) {
                frameIndices[ind] = 0;
                frameIndices[ind + 1] = 0;
            }
            ind += 2;
        } while (ind < frameIndices.length);
    }

    /**
     * Stops scrolling by zeroing both instance2's scrollSpeed and the shared Actor.frameIndex,
     * which are kept in step wherever they change.
     */
    public static void patrolHorizontally() {
        Entity inst = instance2;
        ((OpcodeRewriter) inst).scrollSpeed = 0;
        Actor.frameIndex = 0;
    }

    private void updateDodgeState() {
        switch (this.action) {
            case 241:
                // Returning to state 250 halves Actor.frameIndex, rounding up because the
                // truncated half is subtracted, and sets scrollSpeed 256 below it. 1000 becomes
                // 500 with scrollSpeed 244, and 7 becomes 4.
                if ((flags & 65535) == 250) {
                    Actor.frameIndex -= Actor.frameIndex / 2;
                    this.scrollSpeed = Actor.frameIndex - 256;
                }
                playAnimation(0, -1);
                return;
            case 243:
                this.params[55] = 0;
                // If exactly one of the first two slots is filled, the effect is attached to that
                // item with variant 4. If both or neither are filled, an unattached one is spawned
                // with variant 5.
                Actor carried = carriedItems[0] != null ? carriedItems[0] : carriedItems[1];
                if ((carriedItems[0] != null && carriedItems[1] != null) || (carriedItems[0] == null && carriedItems[1] == null)) {
                    links[5] = spawnEffect(null, 4, 31, 5, false);
                } else {
                    links[5] = spawnEffect(carried, 4, 31, 4, false);
                }
                Engine.playSound(28);
                return;
            case 251:
            case 252:
                // When paused or muted the animation returns to the state stored in the low bits
                // of flags, otherwise to 241.
                boolean attachedToH = paused2 || muted;
                if (attachedToH) {
                    animateThen(7, this.flags & 65535);
                } else {
                    animateThen(7, 241);
                }
                // A positive blockedRight skips the delay, sound and effect; the return animation
                // is already queued above.
                if (this.blockedRight > 0) {
                    return;
                }
                startDelay();
                Engine.playSound(29);
                if (this.action == 252) {
                    // The parity of randomRange picks between two effects: 26 or 27 for action
                    // 252, 24 or 25 otherwise.
                    spawnEffect((Actor) Entity.mainActor, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 26 : 27, false);
                    return;
                } else {
                    this.blockedRight = 0;
                    spawnEffect((Actor) Entity.mainActor, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 24 : 25, false);
                    return;
                }
            case 253:
                // Spawned only once. updateSpecialState cases 253 and 254 call links[9].isAnimDone
                // and rely on it being set.
                if (links[9] == null) {
                    links[9] = spawnChild(150, 31, 9);
                    links[9].setLayer(12);
                    ((Actor) links[9]).setVariant(9);
                    Engine.playSound(25);
                    return;
                }
                return;
            case 254:
                if (links[9] == null) {
                    links[9] = spawnChild(150, 31, 10);
                    links[9].setLayer(12);
                    ((Actor) links[9]).setVariant(10);
                    Engine.playSound(25);
                    return;
                }
                return;
            case 255:
                playAnimation(0, -1);
                return;
            default:
                return;
        }
    }

    private void updateSpecialState() {
        // The camera window is centred on Actor.counter scaled by 256, with a half-width of 23040.
        // Counter 100 gives 25600, so the window runs from 2560 to 48640.
        cameraMinX = (Actor.counter << 8) - 23040;
        cameraMaxX = (Actor.counter << 8) + 23040;
        switch (this.action) {
            case 240:
                this.posY = 5120;
                this.posX = Actor.counter << 8;
            // Case 240 has no break and falls into this case after placing the actor at counter <<
            // 8, so both run the same setup and enter 241.
            case 242:
                this.posZ = 0;
                // cameraX2 uses the previous Actor.frameIndex, so it must be computed before
                // frameIndex is reset from params[54] below.
                Actor.cameraX2 = this.posY + Actor.frameIndex;
                int i = this.params[54];
                this.scrollSpeed = i;
                Actor.frameIndex = this.scrollSpeed;
                setDepth(448);
                setFacing(isFacingLeft());
                // links[6] must already be set; case 243 also reads its metrics.
                this.baseOffset = links[6].metrics[13];
                setState(241);
                break;
            case 241:
                this.velY = 0;
                this.velX = 0;
                // Both side effects are created once and reused. links[8] must exist before the
                // input chain below plays animations on it.
                if (this.links[7] == null) {
                    this.links[7] = spawnEffect(this, 5, 33, 2, false);
                    this.links[7].setLayer(12);
                    this.links[7].addFlags(524288);
                }
                if (this.links[8] == null) {
                    this.links[8] = spawnEffect(this, 5, 33, 3, false);
                    this.links[8].setLayer(12);
                    this.links[8].addFlags(524288);
                }
                if (!paused2) {
                    // The else-if order sets priority: only the first active input is handled. A
                    // held left or up-left therefore suppresses fire, and fire suppresses right
                    // and every down direction.
                    if (Entity.upLeftHeld) {
                        // While muted and the lead is in action 3, left and vertical moves are
                        // refused; the rightward branches do not check this.
                        if (muted && Actor.lead.action == 3) {
                            break;
                        }
                        // Vertical moves change posY directly by a quarter of the speed, while
                        // horizontal moves go through velX. With params[53] at 1024 this gives
                        // velX -1024 and posY +256.
                        this.velX = -this.params[53];
                        this.posY = this.posY + (this.params[53] >> 2);
                        this.links[8].playAnimation(4, -1);
                        playAnimation(1, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.upHeld == true) {
                        if (muted && Actor.lead.action == 3) {
                            break;
                        }
                        this.posY = this.posY + (this.params[53] >> 2);
                        break;
                    } else if (Entity.upRightHeld == true) {
                        this.velX = this.params[53];
                        this.posY = this.posY + (this.params[53] >> 2);
                        this.links[8].playAnimation(5, -1);
                        playAnimation(2, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.leftHeld) {
                        if (muted && Actor.lead.action == 3) {
                            break;
                        }
                        this.velX = -this.params[53];
                        this.links[8].playAnimation(4, -1);
                        playAnimation(1, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.firePressed) {
                        if (!muted) {
                            setState(243);
                        }
                        break;
                    } else if (Entity.rightHeld) {
                        this.velX = this.params[53];
                        this.links[8].playAnimation(5, -1);
                        playAnimation(2, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.downLeftHeld == true) {
                        if (muted && Actor.lead.action == 3) {
                            break;
                        }
                        this.velX = -this.params[53];
                        this.posY = this.posY - (this.params[53] >> 2);
                        this.links[8].playAnimation(4, -1);
                        playAnimation(1, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.downHeld == true) {
                        if (muted && Actor.lead.action == 3) {
                            break;
                        }
                        this.posY = this.posY - (this.params[53] >> 2);
                        break;
                    } else if (Entity.downRightHeld == true) {
                        this.velX = this.params[53];
                        this.posY = this.posY - (this.params[53] >> 2);
                        this.links[8].playAnimation(5, -1);
                        playAnimation(2, -1);
                        if (this.links[9] != null && Engine.isSoundPlaying(30) == false) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.actionPressed) {
                        // Applies only within 10240 horizontally and under 512 vertically of
                        // instance2. instance2 gets 2057 or 2058 depending on the lead's side, and
                        // neither when their x values are equal. The lead always gets 2003.
                        if (muted && Math.abs(Actor.lead.posX - instance2.posX) < 10240 && Math.abs(Actor.lead.posY - instance2.posY) < 512) {
                            if (Actor.lead.posX < instance2.posX) {
                                instance2.sendEvent(2057, -1, this);
                            }
                            if (Actor.lead.posX > instance2.posX) {
                                instance2.sendEvent(2058, -1, this);
                            }
                            Actor.lead.sendEvent(2003, -1, this);
                        }
                    } else {
                        this.links[8].playAnimation(3, -1);
                        playAnimation(0, -1);
                    }
                }
                break;
            case 243:
                this.links[5].getFrameBox(Entity.frameBox, 1);
                if (Entity.frameBox[0] - Entity.frameBox[2] != 0) {
                    // When the difference is positive, the point lands on the side of posX
                    // opposite frameBox[0]. clickYP then moves by metrics[10] << 8 for each point
                    // already recorded, or by half that for variant 5. For example, metrics[9] 4,
                    // metrics[10] 2 and params[55] 3 give posY + 1024 - 1536, or posY + 1024 - 768
                    // for variant 5.
                    int clickXP = Entity.frameBox[0] > posX ? posX - (Entity.frameBox[0] - Entity.frameBox[2]) : posX + (Entity.frameBox[0] - Entity.frameBox[2]);
                    int clickYP = this.posY + (links[6].metrics[9] << 8);
                    if (this.links[5].variant == 5) {
                        clickYP -= (((this.links[6].metrics[10] << 8) * this.params[55]) / 2);
                    } else {
                        clickYP -= (((this.links[6].metrics[10] << 8) * this.params[55]));
                    }
                    int cnt = 0;
                    int i_carried = clickXP;
                    int j_carried = clickYP;
                    // Store the point in every free slot pair
                    do {
                        if (cnt % 2 == 0) {
                            if (frameIndices[cnt] == 0) {
                                frameIndices[cnt] = i_carried;
                                frameIndices[cnt + 1] = j_carried;
                            }
                        }
                        cnt += 2;
                    } while (cnt < frameIndices.length);
                    // params[55] counts recorded points; updateDodgeState case 243 resets it to 0.
                    this.params[55]++;
                }
                if (this.links[5].isAnimDone()) {
                    // The low 16 bits of flags hold the state to return to once an overlay
                    // animation finishes.
                    setState(this.flags & 65535);
                }
                break;
            case 251:
            case 252:
                updateFrame();
                break;
            case 253:
                if (this.links[9].isAnimDone()) {
                    setState(this.flags & 65535);
                }
                break;
            case 254:
                if (this.links[9].isAnimDone()) {
                    setState(this.flags & 65535);
                }
                break;
            case 255:
                // Leaving pause restores the scroll speed and returns before the movement and
                // clamping below. The final return in this case does the same when slot 0 has no
                // item with links[1].
                if (!paused2) {
                    hideCursor();
                    setState(241);
                    int i2 = this.params[54];
                    this.scrollSpeed = i2;
                    Actor.frameIndex = this.scrollSpeed;
                    return;
                } else if (carriedItems[0] != null && carriedItems[0].links[1] != null) {
                    if (carriedItems[0].links[1].isAnimDone()) {
                        Entity follower = Actor.followerRef;
                        // The follower scrolls by the amount instance2's speed exceeds the base
                        // speed in params[54].
                        int i3 = instance2.scrollSpeed - this.params[54];
                        follower.scrollSpeed = i3;
                        boolean z;
                        // The key pointing away from the carried item drives this actor 768 away
                        // from it; without that key the actor drifts 128 back toward it. Either
                        // velocity is zeroed when this actor or the carried item is blocked in
                        // that direction.
                        if (carriedItems[0].screenX < screenX) {
                            z = Entity.rightPressed;
                            setScrollBounds(Constants2.viewWidth << 8, Constants2.viewWidth << 8, 5);
                        } else {
                            z = Entity.leftPressed;
                            setScrollBounds(Constants2.viewWidth << 8, Constants2.viewWidth << 8, 3);
                        }
                        Actor.cursor.setLayer(4);
                        if (z) {
                            if (carriedItems[0].screenX < screenX) {
                                this.velX = 768;
                            } else {
                                this.velX = -768;
                            }
                            if ((isBlockedRight(this) || isBlockedRight(carriedItems[0])) && this.velX >= 0
                                    || (isBlockedLeft(this) || isBlockedLeft(carriedItems[0])) && this.velX <= 0) {
                                this.velX = 0;
                            }
                            // The carried item stops when within 10240 horizontally; otherwise it
                            // matches this actor's velocity.
                            if (Math.abs(carriedItems[0].posX - this.posX) < 10240) {
                                carriedItems[0].velX = 0;
                            } else {
                                carriedItems[0].velX = this.velX;
                            }
                            Engine.playSound(30);
                            if (!Engine.isSoundPlaying(30)) {
                                Engine.playSound(30);
                            }
                            break;
                        } else {
                            if (carriedItems[0].screenX < screenX) {
                                this.velX = -128;
                            } else {
                                this.velX = 128;
                            }
                            if ((isBlockedRight(this) || isBlockedRight(carriedItems[0])) && this.velX >= 0
                                    || (isBlockedLeft(this) || isBlockedLeft(carriedItems[0])) && this.velX <= 0) {
                                this.velX = 0;
                            }
                            carriedItems[0].velX = this.velX;
                        }
                    }
                    break;
                }
                return;
            default:
                break;
        }
        Actor.isBlockedLeft(this);
        Actor.isBlockedRight(this);
        moveByVelocity();
        Actor.processDrops();
        clampToBounds(this);
        // After movement, posY is held between cameraX2 + 8448 and cameraX2 + 10240. With cameraX2
        // at 5000 that range is 13448 to 15240.
        if (this.posY - Actor.cameraX2 > 10240) {
            this.posY = Actor.cameraX2 + 10240;
        }
        if (this.posY - Actor.cameraX2 < 8448) {
            this.posY = Actor.cameraX2 + 8448;
        }
    }
}
