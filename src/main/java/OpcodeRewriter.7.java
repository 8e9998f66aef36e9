// Actor state handlers: each plan method reacts to the current action id.

public final class OpcodeRewriter extends Actor implements CodeVisitor {

    private int jumpCount;
    private Actor secondaryTarget;

    private int blockedLeft;

    private int currentStance;
    private boolean dirty;

    static OpcodeRewriter instance2;
    private int height;

    private int gravity;

    /**
     * Per-step input handling for actions 171 to 182. Each case either changes state or returns.
     */
    private void planBranch() {
        // Checked before the action switch, so this effect overrides every action.
        if (applyEffect(0x4000)) {
            setPosition(2, 61);
            playAnimation(87, -1);
            return;
        }
        switch(action) {
        case 171:
        case 176:
        case 177:
            // Action inputs are tested before down, up and plain direction, so a held direction
            // never masks them.
            if (Input.leftAction && computeDrag(-0x1580,  0)) {
                faceLeft();
                setState(186);
                Engine.playSound(7);
                break;
            }
            if (Input.rightAction && onStateChanged( 0x1580,  0)) {
                faceRight();
                setState(186);
                Engine.playSound(7);
                break;
            }
            if (Input.downPressed) {
                setPosition(2, 61);
                playAnimation(87, -1);
                return;
            }
            if (Input.upPressed) {
                setState(174);
                Engine.playSound(7);
                break;
            }
            if (Input.leftPressed || Input.leftHeld) {
                // A tile 24 ahead is checked before any wall or drag probe.
                if (checkTileMatch(-0x600, 0, true, true, 24)) {
                    setPosition(4, 147);
                    return;
                }
                if (computeDrag(-0x600, 0)) {
                    if (bounceOffWall(-0x600, 0)) {
                        faceRight();
                        setState(180);
                    } else {
                        setState(176);
                    }
                } else {
                    setState(173);
                }
                return;
            }
            if (Input.rightPressed || Input.rightHeld) {
                if (checkTileMatch(0x600, 0, true, true, 24)) {
                    setPosition(4, 147);
                    return;
                }
                if (onStateChanged(0x600, 0)) {
                    if (clamp(0x600, 0)) {
                        faceLeft();
                        setState(180);
                    } else {
                        setState(177);
                    }
                } else {
                    setState(173);
                }
                return;
            }
            break;
        case 180:
            if (Input.rightPressed && isFacingRight()) {
                if (!onStateChanged(-0x600, 0)) {
                    setState(182);
                    return;
                }
            }
            if (Input.leftPressed && isFacingLeft()) {
                if (!computeDrag(-0x600, 0)) {
                    setState(182);
                    return;
                }
            }
            if (Input.upPressed) {
                setState(183);
                return;
            }
            if ((Input.leftAction && isFacingRight()) || (Input.rightAction && isFacingLeft())) {
                setPosition(2, 166);
                Engine.playSound(7);
                return;
            }
            if (Input.downPressed) {
                applyView(true, false);
                setPosition(2, 61);
                return;
            }
            break;
        case 173:
            if (checkTileMatch(0, 0, true, true, 24)) {
                setPosition(4, 147);
                return;
            }
            if (directionX < 0) {
                if (bounceOffWall(0, 0)) {
                    faceRight();
                    setState(181);
                    return;
                }
                if (computeDrag(0, 0)) {
                    setState(176);
                    return;
                }
            } else if (directionX > 0) {
                if (clamp(0, 0)) {
                    faceLeft();
                    setState(181);
                    return;
                }
                if (onStateChanged(0, 0)) {
                    setState(177);
                    return;
                }
            }

            // The move runs before input is read. Releasing both directions returns to 171 only
            // after this step's move.
            moveByOffset(0x600, 0);
            if (Input.leftPressed || Input.leftHeld) {
                faceLeft();
                playAnimation(76, -1);
            } else if (Input.rightPressed || Input.rightHeld) {
                faceRight();
                playAnimation(76, -1);
            } else {
                setState(171);
            }
            break;
        case 181:
            break;
        case 182:
            // Stays in 182 until the animation ends, then applies one step of velocityX and
            // returns to 171.
            if (isAnimationFinished()) {
                moveByOffset(0x600, 0);
                moveTo(posX + velocityX, posY);
                setState(171);
            }
            break;
        }
    }

    private void planAscent(int i) {
        startLoop( 8);
        switch(action) {
        case 182:
            setHold(186);
            applyView(true, false, true, false);
            break;
        case 185:
            setTarget(190, 180);
            break;
        case 181:
            clearAllMotion();
            setTarget(185, 180);
            beginWallAction( isFacingRight(),  0x1400);
            break;
        case 173:
            if (Input.leftPressed || Input.leftHeld) {
                faceLeft();
                playAnimation( 76, -1);
            } else if (Input.rightPressed || Input.rightHeld) {
                faceRight();
                playAnimation( 76, -1);
            }
            moveByOffset(0x600, 0);
            break;
        case 171:
            clearAllMotion();
            playAnimation( 79, -1);
            seekPath(i, false);

            // The conditional operator binds looser than &&, so this reads as (centre test) or
            // (right-edge test). It looks for tile 5 at 2560 below the top bound with tile 0 one
            // 0x1400 step to the left, first at posX and then at bounds[2].
            if ((Engine.tileAt(posX,   bounds[1] +  2560) == 5) &&
                (Engine.tileAt(posX -  0x1400, bounds[1] +  0xa00) == 0) ? true :
                (Engine.tileAt(bounds[2],   bounds[1] +  2560) == 5) &&
                (Engine.tileAt(bounds[2] -  0x1400, bounds[1] +  0xa00) == 0)) {
                faceRight();
                beginWallAction( isFacingRight(),  0x1400);
                setState(180);
            } else if (computeDrag(0, 0) && !clamp(0, 0)) {
                faceLeft();
                setState(176);
            } else if ((Engine.tileAt(posX,   bounds[1]) == 5) &&
                       (Engine.tileAt(posX +  0x1400, bounds[1]) == 0) ? true :
                       (Engine.tileAt(bounds[0],   bounds[1]) == 5) &&
                       (Engine.tileAt(bounds[0] +  0x1400, bounds[1]) == 0)) {
                faceLeft();
                beginWallAction( isFacingRight(),  0x1400);
                setState(180);
            } else if (onStateChanged(0, 0)) {
                faceRight();
                setState(177);
            } else if (i == 5 && (
                (flags & 0xffff) == 179 || (flags & 0xffff) == 175)) {
                setState(178);
                if ((flags & 0xffff) == 179) {
                    setTarget(86, 171);
                } else {
                    setTarget(81, 171);
                }
            }
            break;
        case 180:
            clearAllMotion();
            playAnimation( 187, -1);
            seekPath(i, true);
            break;
        case 176:
            clearAllMotion();
            playAnimation( 83, -1);
            beginWallAction(true, 0);
            break;
        case 177:
            clearAllMotion();
            playAnimation( 83, -1);
            beginWallAction(false, 0);
            break;
        case 183:
            scheduleMove(188,  2, 184);
            break;
        case 174:
            scheduleMove(77,  2, 175);
            break;
        case 186:
            scheduleMove(84,  2, 179);
            break;
        }
    }

    private void planEdgeAdjust() {
        switch(action) {
        case 189:
            playAnimation(58, -1);
            break;
        case 190:
            playAnimation(58, -1);
            break;
        case 188:
            clearAllMotion();
            playAnimation(74, -1);
            // Both branches clear vertical speed. The right-side one returns early; the left-side
            // one reaches the common call.
            if (isFacingRight() && Engine.tileAt(bounds[2] +  2560, getCenterY()) == 0
                    && Actor.isTypeTwo(Engine.tileAt(bounds[0], getCenterY()))) {
                playAnimation(83, -1);
                setVerticalSpeed(0);
                return;
            }
            if (isFacingLeft() && Engine.tileAt(bounds[0] -  2560, getCenterY()) == 0
                    && Actor.isTypeTwo(Engine.tileAt(bounds[2], getCenterY()))) {
                playAnimation(83, -1);
            }
            setVerticalSpeed(0);
            break;
        case 187:
            scheduleMove(78,  6, 188);
            dirty = true;
            break;
        case 191:
            if ((flags & 0xffff) == 188) {
                playAnimation( 76, -1);
            }
            break;
        }
    }

    /**
     * Shared movement for actions 188 to 191: moves by input, snaps to tiles, then resets to the
     * anchor when the centre tile is not type-two.
     */
    private void planGroundStep() {
        switch(action) {
        case 187:
            dirty = true;
            return;
        case 188:
            if (Engine.tileAt(bounds[2] +  2560, getCenterY()) == 0
                    && Actor.isTypeTwo(Engine.tileAt(bounds[0], getCenterY()))) {
                if (Input.rightAction) {
                    faceRight();
                    scheduleMove(71,  2, 153);
                    Engine.playSound(7);
                }
            } else if (Engine.tileAt(bounds[0] -  2560, getCenterY()) == 0
                    && Actor.isTypeTwo(Engine.tileAt(bounds[2], getCenterY()))) {
                if (Input.leftAction) {
                    faceLeft();
                    scheduleMove(71,  2, 153);
                    Engine.playSound(7);
                }
            }
            // Unless the step above started animation 71, state 188 falls through into the shared
            // movement code of 189 to 191.
            if (animation == 71) {
                return;
            }
            // falls through
        case 189:
        case 190:
        case 191:
            int dx = 0;
            int dy = 0;

            // Any two diagonal inputs at once block both axes, so the actor ends in 188 with a
            // zero offset.
            boolean diagonalConflict = Input.upLeft && Input.upRight
                      || Input.upLeft && Input.downLeft
                      || Input.upLeft && Input.downRight
                      || Input.upRight && Input.downLeft
                      || Input.upRight && Input.downRight;

            if (!(Input.upHeld && Input.downHeld) && !diagonalConflict) {
                if (Input.upPressed || Input.upHeld || Input.upLeft || Input.upRight) {
                    setState(189);
                    dy = -1280;
                } else if (Input.downPressed || Input.downHeld || Input.downLeft || Input.downRight) {
                    setState(190);
                    dy = 1280;
                }
            }

            if (!(Input.leftHeld && Input.rightHeld) && !diagonalConflict) {
                if (Input.leftPressed || Input.leftHeld || Input.upLeft || Input.downLeft) {
                    faceLeft();
                    setState(191);
                    dx = 1280;
                } else if (Input.rightPressed || Input.rightHeld || Input.upRight || Input.downRight) {
                    faceRight();
                    setState(191);
                    dx = 1280;
                }
            }

            // With no accepted input the state returns to 188, and moveByOffset still runs with 0,
            // 0.
            if (dx == 0 && dy == 0) {
                setState(188);
            }

            moveByOffset(dx, dy);
            if (velocityY <= 0) {
                dirty = true;
            }
            if (directionY < 0 || velocityY < 0) {
                int z1 = Engine.tileAt(getCenterX(), bounds[1]);
                int z2 = Engine.tileAt(getCenterX(), bounds[3]);
                if (z1 < 9 && !Actor.isTypeTwo(z1) && (z2 >= 9 || Actor.isTypeTwo(z2))) {
                    int y;
                    // Scans down in steps of 20 from the top bound. It stops at a tile code of 9
                    // or more or a type-two tile, and gives up one 0x1400 step below the bottom
                    // bound.
                    for(y = bounds[1]; Engine.tileAt(getCenterX(), y) < 9 && !Actor.isTypeTwo(Engine.tileAt(getCenterX(), y)) && y <= bounds[3] + 0x1400; y += 20)
                        ;
                    snapY(
                        Actor.alignToTile(y) + 256,
                        bounds[1]
                    );
                }
                // Tile 24 within 768 of the top bound's aligned row hands over to position 4/147.
                // It returns before the horizontal snap.
                if (Engine.tileAt(getCenterX(), bounds[1]) == 24 && bounds[1] - Actor.alignToTile(bounds[1]) <= 768) {
                    setPosition(4, 147);
                    setState(154);
                    scheduleMove(75,  1, 0);
                    return;
                }
            }

            if (directionX > 0 || velocityX > 0) {
                // -86065491 marks that no matching row was found
                int xp1 = -86065491;

                if (!Actor.isTypeTwo(Engine.tileAt(bounds[2], getCenterY()))
                        && Actor.isTypeTwo(Engine.tileAt(bounds[0], getCenterY()))) {
                    xp1 = getCenterY();
                } else if (!Actor.isTypeTwo(Engine.tileAt(bounds[2], bounds[3]))
                        && Actor.isTypeTwo(Engine.tileAt(bounds[0], bounds[3]))) {
                    xp1 = bounds[3];
                }

                if (xp1 != -86065491) {
                    // Starts one 5120 step past the aligned right bound, less 256, and walks left.
                    // For an aligned value of 10240 that is 15104, then 9984, then 4864. The p1 >
                    // 0 test ends the scan.
                    int p1 = Actor.alignToTile(bounds[2]) + 5120 - 256;
                    for(; !Actor.isTypeTwo(Engine.tileAt(p1, xp1)) && p1 > 0; p1 -= 5120)
                        ;
                    snapX(p1, bounds[2]);
                }
            } else if (directionX < 0 || velocityX < 0) {
                int xp2 = -86065491;
                if (!Actor.isTypeTwo(Engine.tileAt(bounds[0], getCenterY()))
                        && Actor.isTypeTwo(Engine.tileAt(bounds[2], getCenterY()))) {
                    xp2 = getCenterY();
                } else if (!Actor.isTypeTwo(Engine.tileAt(bounds[0], bounds[3]))
                        && Actor.isTypeTwo(Engine.tileAt(bounds[2], bounds[3]))) {
                    xp2 = bounds[3];
                }

                if (xp2 != -86065491) {
                    int p2 = Actor.alignToTile(bounds[0]);
                    // Mirror of the rightward case: walks right from the aligned left bound until
                    // a type-two tile is found or p2 passes mapWidth() * 256.
                    for(; !Actor.isTypeTwo(Engine.tileAt(p2, xp2)) && p2 <= Engine.mapWidth() * 256; p2 += 5120)
                        ;
                    snapX(p2, bounds[0]);
                }
            }

            // Moving down onto a tile code below 4 switches to position 2/61, and break skips the
            // anchor reset below.
            if (directionY > 0 || velocityY > 0) {
                if (Engine.tileAt(getCenterX(), bounds[3]) < 4) {
                    setPosition(2, 61);
                    snapY(
                        bounds[3],
                        getCenterY()
                    );
                    break;
                }
            }

            // Unless the centre is on a type-two tile, position is reset to the stored anchor.
            if (Actor.isTypeTwo(Engine.tileAt(getCenterX(), getCenterY()))) {
                break;
            }
            moveTo(
                anchorX,
                anchorY
            );
            break;
        }
    }

    private void planHeight() {
        switch(action) {
        case 193:
            if ((flags & 0xffff) == 148 || (flags & 0xffff) == 147) {
                setPosY(bounds[3]);
            }
            clearAllMotion();

            int px1 = getCenterX();
            int m1  = posY;
            // Tries the centre, then the left bound, then the right bound for tile 7. If none
            // match, px1 is left at bounds[2].
            if (Engine.tileAt(px1, m1) != 7) px1 = bounds[0];
            if (Engine.tileAt(px1, m1) != 7) px1 = bounds[2];
            // Snaps to the aligned column plus 2560, half of the 5120 step.
            posX = Actor.alignToTile(px1) + 2560;

            // A tile code of 20 or more at 256 below lifts the actor by 256.
            if (Engine.tileAt(px1, m1 + 256) >= 20) {
                posY -= 256;
            }
            playAnimation(319, -1);
            return;
        case 194:
            playAnimation(320, -1);
            return;
        case 195:
            playAnimation(321, -1);
            return;
        case 196:
            if (Input.leftAction) {
                faceLeft();
            } else {
                faceRight();
            }
            scheduleMove(322,  2, 35);
            return;
        case 197:
            clearAllMotion();
            applyView(false, true);
            setTarget(326, 193);
            // Spreads one 5120 step over the animation; a length of 8 gives 640 per call.
            moveByOffset(5120 / animationLength(animation), 0);
            return;
        }
    }

    private void planAirStep() {
        switch(action) {
        case 194:
        case 195:
            break;
        case 193:
            if (Input.leftAction || Input.rightAction) {
                setState(196);
                return;
            }
            // Left input takes the left branch and breaks. The right-side checks run only when
            // left is not pressed.
            if (Input.leftPressed || Input.rightPressed) {
                if (Input.leftPressed) {
                    if (Engine.tileAt(bounds[0] -  0x1400, bounds[1]) == 24) {
                        faceLeft();
                        setPosition(4, 152);
                        return;
                    }
                    // A tile of 20 or more one step ahead, with a lower code one step below it,
                    // lifts the actor one 0x1400 step.
                    if (isFacingLeft() && Engine.tileAt(posX -  0x1400, posY) >= 20 &&
                        Engine.tileAt(posX -  0x1400, posY +  0x1400) < 20) {
                        setPosY(posY -  0x1400);
                        snapVertical(true);
                        setPosition(1, 0);
                        return;
                    }
                    if (isFacingLeft() && Engine.tileAt(posX -  0x1400, posY) < 20) {
                        snapVertical(false);
                        setPosition(2, 61);
                        return;
                    }
                    faceLeft();
                    break;
                }

                if (Engine.tileAt(bounds[2] +  0x1400, bounds[1]) == 24) {
                    faceRight();
                    setPosition(4, 152);
                    return;
                }
                if (isFacingRight() && Engine.tileAt(posX +  0x1400, posY) >= 20 &&
                    Engine.tileAt(posX +  0x1400, posY +  0x1400) < 20) {
                    setPosY(posY -  0x1400);
                    snapVertical(true);
                    setPosition(1, 0);
                    return;
                }
                if (isFacingRight() && Engine.tileAt(posX -  0x1400, posY) < 20) {
                    snapVertical(false);
                    setPosition(2, 61);
                    return;
                }
                faceRight();
            }
            break;
        // Only states 193 to 195 reach the vertical movement below.
        default:
            return;
        }

        int dy = 0;
        if (Input.upHeld) {
            setState(194);
            dy = -1280;
        } else if (Input.downHeld) {
            setState(195);
            dy = 2560;
        }

        if (dy == 0) {
            setState(193);
        }

        moveByOffset(0, dy);
        if (directionY < 0 || velocityY < 0) {
            // moveByOffset is re-run with 0, 0 unless the tile at the new top still has code 7.
            if (Engine.tileAt(posX, bounds[1] + velocityY) != 7) {
                moveByOffset(0, 0);
            }
        }

        if (directionY > 0 || velocityY > 0) {
            if (currentStance >= 20) {
                posY -= 20;
                settleOnFloor();
                setPosition(1, 0);
            }
        }
    }

    private void planDeathAnimation() {
        startPhase(0);
        switch(action) {
        case 233:
            Actor.lockCameraTarget();
            playAnimation(18, -1);
            velocityY = 512;
            setAccel(0, 1024);
            return;
        case 235:
            setTarget(0, 232);
            return;
        case 231:
            // slots[4] is null-checked before kind is read. Without a kind 24 entry the sequence
            // targets 232, which ends the stage.
            if (instance2.slots[4] == null || instance2.slots[4].kind != 24) {
                setTarget(11, 232);
                clearAllMotion();
                return;
            }
            setState(233);
            return;
        case 234:
            Actor.lockCameraTarget();
            playAnimation(333, -1);
            setAccel(0,  256);
            return;
        case 232:
            Engine.endStage();
            return;
        }
    }

    /**
     * Setup for actions 147 to 152. Action 147 may move the actor vertically to the nearest solid
     * tile.
     */
    private void planDescent(int i) {
        startLoop(8);
        switch(action) {
        case 151:
            snapY(bounds[3], posY);
            scheduleMove(84,  2, 179);
            return;
        case 149:
            scheduleMove(63, 1, 0);
            return;
        case 152:
            clearAllMotion();
            setTarget(326, 147);
            moveByOffset(5120 / animationLength(animation), 0);
            return;
        case 150:
            clearAllMotion();
            setTarget(59, 147);
            return;
        case 148:
            if (Input.leftPressed || Input.leftHeld) { 
                faceLeft();
                playAnimation(61, -1);
            } else if (Input.rightPressed || Input.rightHeld) { 
                faceRight();
                playAnimation(62, -1);
            }
            moveByOffset(0x600, 0);
            // The 7/197 switch happens only when updateAction fails, effect or event 0x200
            // applies, event 0x400 does not, and applyDrag succeeds. handleEvent(0x200) is not
            // called when applyEffect(0x200) is true.
            if (!updateAction()) {
                if (applyEffect(0x200) || handleEvent(0x200)) {
                    if (!handleEvent(0x400)) {
                        if (applyDrag()) {
                            setPosition(7, 197);
                            return;
                        }
                    }
                }
            }
            return;
        case 147:
            clearAllMotion();
            playAnimation(60, -1);
            setVerticalSpeed(0);
            // Parsed as (i == 4 and the high 16 bits of flags not 1) or (the low 16 bits equal
            // 152). The 152 case repositions whatever i is.
            if (i == 4 && (flags >> 16) != 1 || (flags & 0xffff) == 152) {
                int j = getCenterX();

                int k;
                // Upward search starts one 0x1400 step plus 256 above posY. Otherwise it starts
                // 0x5000 (four such steps) plus 256 above.
                if (directionY < 0) {
                    k = posY -  0x1400 - 256;
                } else {
                    k = posY -  0x5000 - 256;
                }

                // step one tile at a time until a solid tile or the bounds are reached
                int tile = 1;
                // Stops on a tile for which isSolidCode holds, or when k reaches 0 going up or
                // bounds[3] going down.
                while(tile != 0 && !Actor.isSolidCode(
                    Engine.tileAt(j, k))) {
                    if (directionY < 0) {
                        k -=  0x1400;
                        if (k <= 0) tile = 0;
                    } else {
                        k +=  0x1400;
                        if (k >= bounds[3]) tile = 0;
                    }
                }

                // Keeps the gap between posY and the top bound. With off 3000 and an aligned k of
                // 20480, newY is 3000 + 20480 + 5120 + 256 = 28856.
                int off  = posY - bounds[1];
                int anch = Actor.alignToTile(k);
                int newY = off + anch + 5120 + 256;

                // Anchors follow the new position, so a later moveTo(anchorX, anchorY) lands here.
                setPosX(posX);
                anchorX = posX;
                setPosY(newY);
                anchorY = posY;
            }
        }
    }

}
