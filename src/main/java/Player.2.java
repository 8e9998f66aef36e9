public final class Player extends Actor implements Updatable {
    static Player cachedInstance;
    private static Player secondaryInstance;
    private Actor linkedActor;
    static Cutscene currentCutsceneState;
    private boolean busy;
    int actionMode;
    // Horizontal speed for each animation frame of state 44
    private static byte[] moveSpeeds = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};
    int characterId;
    int characterVariant;
    static Actor[] projectiles = new Actor[5];
    static int[] slotItems = new int[10];

    private void adjustBeforeJump() {
        // Every state starts the jump with the same velocity of 2048, 0. Only states 27, 28 and 29
        // add a follow-up.
        setVelocity(2048, 0);
        switch (state) {
        case 27:
            startAnimState(207, -1);
            return;
        case 28:
            startAnimState(208, -1);
            return;
        case 29:
            // State 29 hands over to state 30, which optimizeConditionalBranch switches to 31 once
            // speedY turns positive.
            scheduleMove(5, 2, 30);
            break;
        default:
            break;
        }
    }

    private void optimizeConditionalBranch() {
        Actor actor = this;
        // All five probe points (both sides, centre, top, bottom) must be type-two tiles
        boolean isWater;
        if (Actor.isTypeTwo(Engine.tileAt(actor.bounds[2], actor.getCenterY()))
            && Actor.isTypeTwo(Engine.tileAt(actor.bounds[0], actor.getCenterY()))
            && Actor.isTypeTwo(Engine.tileAt(actor.getCenterX(), actor.getCenterY()))
            && Actor.isTypeTwo(Engine.tileAt(actor.getCenterX(), actor.bounds[1]))
            && Actor.isTypeTwo(Engine.tileAt(actor.getCenterX(), actor.bounds[3]))) {
            isWater = true;
        } else
            isWater = false;

        // When the actor is fully inside type-two tiles, the state-specific handling is skipped
        // for this update.
        if (isWater) {
            setPosition(6, 188);
            return;
        }

        // Cases fall through in tiers. 32 and 33 may reset horizontal speed. 34 to 166 may then
        // switch state. 40 to 167 stop at clampSpeed(). Every path that is not stopped ends in the
        // shared handling of the 31 group, so reordering these labels changes behaviour.
        switch (state) {
        case 30:
            if (speedY > 0)
                setState(31);
            break;
        case 32:
        case 33:
            if (stateFrame != 0 && speedX != 0)
                setVelocity(1920, speedY);
            // fall through
        case 34:
        case 35:
        case 36:
        case 38:
        case 166:
            // The state test below reads state after any change made above it, and execution
            // continues into the clampSpeed() tier whether or not a switch happened.
            if (isAnimationFinished() || fallSpeed >= 0) {
                if (state == 36)
                    setState(168);
                else if (state == 38)
                    setState(39);
                else
                    setState(167);
            }
            // fall through
        case 40:
        case 47:
        case 64:
        case 167:
            if (clampSpeed())
                break;
            // fall through
        case 31:
        case 45:
        case 59:
        case 61:
        case 63:
        case 105:
        case 118:
        case 146:
        case 153:
        case 170:
        case 172:
        case 175:
        case 179:
        case 184: {
            // Short-circuit order matters. handleEvent(512) runs only when applyEffect(512) is
            // false, and applyDrag() runs only after every other test passes.
            if ((applyEffect(512) || handleEvent(512))
                    && !handleEvent(1024)
                    && state != 35
                    && applyDrag()) {
                setPosition(7, 193);
                return;
            }
            if ((state == 175 || state == 172 || state == 146) && speedY > 0)
                startAnimState(87, -1);
            if ((state == 61 || state == 59 || state == 45) && state != 105)
                ensureChild(68);
            if ((state == 179 || state == 172 || state == 146) && fallSpeed >= 0)
                startAnimState(66, -1);
            // clearChild2() is evaluated only for the states listed here. Any other state enters
            // the block without calling it.
            if (state != 175 && state != 184 && state != 179 && state != 61 && state != 153
                    && state != 118 && state != 172 && state != 146 && state != 166
                    || !clearChild2()) {
                if ((state == 170
                        || state == 167
                        || state == 172
                        || state == 175
                        || state == 146
                        || state == 61 && stateFrame < 4)
                        && clampSpeed()) {
                    // When clampSpeed() holds, the update ends here unless the actor is shaking.
                    // In that case it carries on with the remaining checks.
                    if (!Actor.isShaking())
                        break;
                }
                if (state == 45 || state == 179 || state == 61) {
                    boolean bM;
                    if (Entity.hero != null && Entity.hero.state != 3
                            && Entity.pointInBounds(y, z, Entity.hero.bounds)) {
                        if (Entity.hero.facingRight())
                            turnLeft();
                        else
                            turnRight();
                        clearFlag(8);
                        if (Entity.hero.hasFlag(1))
                            setPosition(9, 126);
                        else
                            setPosition(9, 127);
                        bM = true;
                    } else
                        bM = false;
                    if (bM)
                        break;
                }
                // Fall speed is capped at 6144 (24 << 8). The camera is updated only when the cap
                // applies.
                if (speedY >= 6144) {
                    speedY = 6144;
                    setCamera(accelX, 0);
                }
                // tryAttackNearby() runs only when clearChild() returns false.
                boolean attacking = clearChild() || tryAttackNearby();
                if (attacking && !drawSecondaryGauge() && !applyEffect(262144)) {
                    if (handleEvent(4096))
                        Engine.playSound(21);
                    settleOnFloor();
                    // The landing position is picked by priority. State 31 comes first, then flag
                    // 67108864, then state 105. Next, unless the state is 40 or flag 256 is set, a
                    // slow fall against a wall picks 103, and 15 is picked otherwise. State 40 or
                    // flag 256 picks 18.
                    if (state == 31) {
                        setPosition(12, 27);
                    } else if (hasFlag(67108864)) {
                        setPosition(1, 13);
                    } else if (state == 105) {
                        setPosition(1, 89);
                    } else if (state != 40 && !hasFlag(256)) {
                        if (fallSpeed < 6144
                                && (Entity.blockedLeft || Entity.blockedRight)
                                && !hasFlag(33554432)) {
                            setPosition(1, 103);
                            if (hasFlag(128))
                                setTarget(67, 20);
                            else
                                setTarget(67, 1);
                        } else
                            setPosition(1, 15);
                    } else {
                        setPosition(1, 18);
                    }
                    // Only the low 16 bits of flags are compared. 76544 equals 299 << 8, on the
                    // same scale as the shifted random stored in stats[27].
                    if (((flags & 0xffff) == 61 || (flags & 0xffff) == 153)
                            && z - stats[27] > 76544) {
                        setPosition(14, 231);
                        return;
                    }
                    // stats[27] is reseeded on each landing that does not take the early return
                    // above.
                    stats[27] = Engine.nextRandom() << 8;
                    return;
                }
                if (canDropOverGap()) {
                    if ((flags & 0xffff) != 163
                            && (flags & 0xffff) != 159
                            && (flags & 0xffff) != 164
                            && fallSpeed > 0) {
                        setPosition(3, 164);
                    }
                }
                if (state == 61 && tryStepUp()) {
                    if (hasFlag(65536)) {
                        setPosition(3, 157);
                        return;
                    }
                    setPosition(3, 156);
                    return;
                }
            }
            break;
        }
        case 44: {
            int speed = 0;
            // Frames past the end of moveSpeeds give zero speed. For example, frame 0 gives 10 <<
            // 8 = 2560, or -2560 when facing left, and frame 11 or later gives 0.
            if (animFrame < moveSpeeds.length)
                speed = moveSpeeds[animFrame];
            if (facingLeft())
                speed = -speed;
            speedX = speed << 8;
            return;
        }
        case 58: {
            // This state uses a higher fall cap of 9216 (36 << 8).
            if (speedY >= 9216) {
                speedY = 9216;
                setCamera(accelX, 0);
            }
            setPositionFromTarget();
            stats[19] += stats[24];
            // stats[14] acts as a lower bound on the accumulated stats[19].
            if (stats[19] <= stats[14])
                stats[19] = stats[14];
            // For stateFrame 5 or less, the landing check below is skipped and the actor stays
            // busy.
            if (stateFrame <= 5) {
                busy = true;
                return;
            }
            if (clearChild() || tryAttackNearby()) {
                setPosition(1, 16);
                settleOnFloor();
            }
            return;
        }
        case 62:
            // The cap of 768 (3 << 8) ends the update. An uncapped speed falls through to the
            // default.
            if (speedY >= 768) {
                speedY = 768;
                setCamera(accelX, 0);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleAnimationFinished() {
        switch (state) {
        case 37:
            clearFlag(8);
            // Toggle flag 1024
            if (hasFlag(1024)) {
                clearFlag(1024);
            } else {
                setFlag(1024);
            }
            // Because the flag is toggled first, successive finishes of state 37 alternate between
            // moves 100 and 97.
            scheduleMove(hasFlag(1024) ? 100 : 97, 2, 38);
            return;
        case 46:
            haltMovement();
            scheduleMove(230, 2, 47);
            break;
        case 48:
            startAnimState(132, -1);
            return;
        case 49:
            setTarget(199, 50);
            return;
        case 50:
            startAnimState(200, -1);
            return;
        case 52:
            setTarget(27, 53);
            haltMovement();
            Engine.playSound(7);
            return;
        case 53:
            startAnimState(28, -1);
            return;
        case 54:
            haltMovement();
            startAnimState(302, -1);
            return;
        case 55:
        case 56:
            // The shared case maps 56 to target state 57 and 55 to target state 54.
            if (state == 56) {
                setTarget(306, 57);
            } else {
                setTarget(307, 54);
            }
            Engine.playSound(21);
            spawnEffect(14, 8, 48);
            return;
        case 57:
            startAnimState(305, -1);
            return;
        case 76:
            changeAnimation(199);
            return;
        case 116:
            haltMovement();
            startAnimState(12, -1);
            return;
        case 117:
            scheduleMove(12, 2, 118);
            return;
        case 119:
            haltMovement();
            startAnimState(30, -1);
            busy = true;
            return;
        case 120: {
            haltMovement();
            // targets[0] is dereferenced and cast to Actor, so it must already be set to an Actor
            // before state 120 finishes.
            targets[0].sendEvent(2016, -1, this);
            changeAnimation(124);
            Actor target = (Actor) targets[0];
            // Positions are stored in stats shifted right by 8. stats[4] starts equal to stats[6].
            stats[6] = target.getCenterX() >> 8;
            stats[7] = target.bounds[1] >> 8;
            stats[4] = stats[6];
            stats[5] = z >> 8;
            stats[10] = 20;
            stats[13] = y >> 8;
            stats[14] = z >> 8;
            alignToTarget();
            Engine.playSound(27);
            return;
        }
        case 121:
            scheduleMove(125, 2, 58);
            return;
        case 122:
            haltMovement();
            setTarget(16, 123);
            return;
        case 123:
            startAnimState(70, -1);
            return;
        case 124:
            haltMovement();
            startAnimState(53, -1);
            targets[0].sendEvent(2008, 0, this);
            return;
        case 125:
            changeAnimation(54);
            return;
        case 126:
            busy = true;
            startAnimState(12, -1);
            linkTo(Entity.hero);
            haltMovement();
            copyVelocity(Entity.hero.speedX, Entity.hero.speedY);
            // The actor is attached to the hero at the hero's horizontal centre and top edge,
            // moving with the hero's velocity.
            moveTo(Entity.hero.getCenterX(), Entity.hero.bounds[1]);
            return;
        case 127:
            haltMovement();
            // Velocity is pushed only when it differs from the hero's.
            if (Entity.hero.speedX != speedX || Entity.hero.speedY != speedY) {
                setVelocity(Entity.hero.speedX, Entity.hero.speedY);
            }
            setDelay(180);
            startAnimState(12, -1);
            moveTo(Entity.hero.getCenterX(), Entity.hero.getCenterY());
            linkTo(Entity.hero);
            // Unless the low 16 bits of flags equal 129, the pose is reset and the update ends.
            if ((flags & 0xffff) != 129) {
                resetPose();
                return;
            }
            break;
        case 128:
            haltMovement();
            scheduleMove(133, 1, 0);
            Engine.playSound(35);
            return;
        case 129:
            targets[0].sendEvent(2018, 0, this);
            setTarget(179, 127);
            targets[0].alignX(y);
            cooldown = 200;
            return;
        case 130:
            haltMovement();
            busy = true;
            startAnimState(172, -1);
            return;
        case 131:
            // Toggle flag 1024
            if (hasFlag(1024)) {
                clearFlag(1024);
            } else {
                setFlag(1024);
            }
            // Successive finishes of state 131 alternate between animations 177 and 176.
            changeAnimation(hasFlag(1024) ? 177 : 176);
            return;
        case 132:
            changeAnimation(178);
            return;
        case 133:
            changeAnimation(173);
            return;
        case 134:
            changeAnimation(174);
            return;
        case 135:
            changeAnimation(198);
            return;
        case 136:
            haltMovement();
            setTarget(134, 137);
            return;
        case 137:
            startAnimState(143, -1);
            spawnThrowEffect();
            return;
        case 138:
            chainState(138, 53);
            return;
        case 139:
            haltMovement();
            startAnimState(95, -1);
            return;
        case 140:
            haltMovement();
            startAnimState(193, -1);
            return;
        case 141:
            haltMovement();
            startAnimState(79, -1);
            clearFlag(8);
            return;
        case 142:
            return;
        case 143:
            return;
        case 144:
            haltMovement();
            startAnimState(194, -1);
            clearFlag(8);
            return;
        case 145:
            scheduleMove(195, 2, 146);
            return;
        default:
            break;
        }
    }

    private void handleStateInput() {
        switch (state) {
        case 5:
            setPosition(1, 5);
            return;
        case 49:
        case 50:
            // targets[4] must be set while in states 49 and 50. Its position is written into
            // cachedInstance, not into this actor.
            cachedInstance.y = targets[4].y;
            cachedInstance.z = targets[4].z;
            return;
        case 52:
        case 53:
            if (Entity.attackPressed) {
                if (characterId == 1) {
                    setState(136);
                } else {
                    ensureChild(2);
                }
            } else {
                resetMotion(2);
            }
            busy = true;
            return;
        case 54:
        case 57:
            // Losing the grab target takes priority over all input.
            if (findGrabTarget() == null) {
                setPosition(2, 62);
                return;
            }
            // With no directional input, down moves to 56, but only from state 54. If neither side
            // is blocked, the idle animation plays. Otherwise the actor is nudged sideways at 768.
            if (!Entity.upPressed && !Entity.rightPressed && !Entity.leftPressed) {
                if (Entity.downPressed && state != 57) {
                    setState(56);
                    return;
                }
                if (!Entity.blockedLeft && !Entity.blockedRight) {
                    if (state == 54) {
                        startAnimState(302, -1);
                        return;
                    }
                    startAnimState(305, -1);
                    return;
                }
                if (facingLeft()) {
                    if (Entity.blockedLeft) {
                        startAnimState(state == 57 ? 324 : 303, -1);
                        speedX = -768;
                        return;
                    }
                    startAnimState(state == 57 ? 325 : 304, -1);
                    speedX = 768;
                    return;
                }
                if (Entity.blockedRight) {
                    startAnimState(state == 57 ? 324 : 303, -1);
                    speedX = 768;
                    return;
                }
                startAnimState(state == 57 ? 325 : 303, -1);
                speedX = -768;
                return;
            }
            if (state == 54) {
                if (Entity.leftPressed) {
                    turnRight();
                } else if (Entity.rightPressed) {
                    turnLeft();
                }
                setPosition(2, 33);
                return;
            }
            // probeTiles fills Entity.probeResult. Both probed tiles must have a value below 20
            // before moving to state 55.
            probeTiles(Entity.probeResult, 9, 54);
            if (Engine.tileAt(Entity.probeResult[0], Entity.probeResult[1]) < 20
                    && Engine.tileAt(Entity.probeResult[2], Entity.probeResult[1]) < 20) {
                setState(55);
                return;
            }
            break;
        case 116:
            busy = true;
            if (Entity.leftPressed) {
                turnRight();
                setState(117);
                return;
            }
            if (Entity.rightPressed) {
                turnLeft();
                setState(117);
                return;
            }
            if (Entity.downPressed) {
                setPosition(2, 61);
                return;
            }
            if (Entity.attackPressed) {
                // targets[0] is cleared first, so a failed search leaves no target.
                targets[0] = null;
                // Last listed actor within horizontal reach
                Actor nearest = null;
                Actor candidate;
                // Entity.actors is scanned up to the first null entry. 25600 is 100 << 8.
                for (int i = 0; (candidate = (Actor) Entity.actors[i]) != null; i++) {
                    if (Math.abs(y - candidate.y) < 25600) {
                        nearest = candidate;
                    }
                }
                if (nearest != null) {
                    targets[0] = nearest;
                    setState(120);
                    return;
                }
            }
            break;
        case 119:
            busy = true;
            return;
        case 120:
            busy = true;
            setPositionFromTarget();
            // alignToTarget() runs only when flag 2 is set, and the release event is sent only
            // once the animation has also finished.
            if (hasFlag(2) && alignToTarget() && isAnimationFinished()) {
                targets[0].sendEvent(2004, 0, this);
                setState(121);
                return;
            }
            break;
        case 121:
            busy = true;
            setPositionFromTarget();
            return;
        case 122:
            return;
        case 123:
            if (facingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                turnLeft();
            } else if (facingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                turnRight();
            }
            if (!Entity.upPressed && (!facingLeft() || !Entity.leftPressed)
                    && (!facingRight() || !Entity.rightPressed)) {
                break;
            }
            setPosition(1, 41);
            return;
        case 124:
            busy = true;
            if (Entity.attackPressed) {
                setState(125);
                return;
            }
            break;
        case 125:
            busy = true;
            followActor(Entity.grabbedActor, 1);
            // The 2009 event is sent only while a target exists and the grabbed actor has not been
            // removed.
            if (targets[0] != null && !Entity.isRemoved(Entity.grabbedActor)) {
                targets[0].sendEvent(2009, 0, this);
            }
            if (isAnimationFinished()) {
                if (targets[0].hasFlag(64)) {
                    setPosition(2, 59);
                    return;
                }
                setPosition(2, 61);
                return;
            }
            break;
        case 126:
            busy = true;
            // Hero velocity is copied only on a change. A copy ends this update.
            if (Entity.hero.speedX == speedX && Entity.hero.speedY == speedY) {
                break;
            }
            copyVelocity(Entity.hero.speedX, Entity.hero.speedY);
            return;
        case 127:
            if (Entity.hero.speedX != speedX || Entity.hero.speedY != speedY) {
                setVelocity(Entity.hero.speedX, Entity.hero.speedY);
            }
            if (Entity.attackPressed) {
                ensureChild(16);
                return;
            }
            break;
        case 129:
            // From animation frame 6 onward, the delay is reset to 180 on every update.
            if (animFrame >= 6) {
                setDelay(180);
                return;
            }
            break;
        case 130:
        case 131:
        case 132:
        case 133:
        case 134:
            busy = true;
            return;
        case 137:
            chainState(137, 138);
            return;
        case 138:
            finishThrow(0);
            return;
        case 139:
            busy = true;
            if (facingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                turnLeft();
            } else if (facingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                turnRight();
            }
            // A jump counts as jumpPressed, or a jump toward the side the actor faces.
            // handleEvent(4) returning true cancels it.
            if (!Entity.jumpPressed && (!facingLeft() || !Entity.jumpLeftPressed)
                    && (!facingRight() || !Entity.jumpRightPressed) || handleEvent(4)) {
                break;
            }
            // targets[2] must be set here. Its flag 2 picks position 42, and state 37 is used
            // otherwise.
            if (targets[2].hasFlag(2)) {
                setPosition(1, 42);
                return;
            }
            setState(37);
            return;
        case 140:
            // With no jump input, attack takes priority over down. Otherwise motion is reset.
            if (!Entity.jumpPressed && (!facingLeft() || !Entity.jumpLeftPressed)
                    && (!facingRight() || !Entity.jumpRightPressed)) {
                if (Entity.attackPressed) {
                    ensureChild(2);
                    return;
                }
                if (Entity.downPressed) {
                    setPosition(2, 61);
                    return;
                }
                resetMotion(2);
                return;
            }
            setPosition(1, 42);
            return;
        case 141:
            busy = true;
            if (facingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                turnLeft();
            } else if (facingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                turnRight();
            }
            if (!Entity.upPressed && (!facingLeft() || !Entity.leftPressed)
                    && (!facingRight() || !Entity.rightPressed)) {
                if (Entity.downPressed) {
                    setPosition(2, 61);
                    return;
                }
                break;
            }
            Engine.playSound(7);
            if (Entity.upPressed) {
                setPosition(2, 172);
                return;
            }
            setPosition(2, 33);
            return;
        case 144:
            busy = true;
            if (!Entity.upPressed && (!facingRight() || !Entity.leftPressed)
                    && (!facingLeft() || !Entity.rightPressed)) {
                if (Entity.downPressed) {
                    setPosition(2, 61);
                    return;
                }
                break;
            }
            if (Entity.upPressed) {
                setState(145);
                return;
            }
            Engine.playSound(7);
            setPosition(2, 166);
            return;
        case 145:
            if (isAnimationFinished()) {
                Engine.playSound(7);
            }
            break;
        default:
            break;
        }
    }
}
