public final class OpcodeRewriter extends Actor implements MessageHandler {
    static OpcodeRewriter player;
    private static OpcodeRewriter cachedPlayer;
    /**
     * animatao is advanced and drawn only while action is 2. animateb is advanced and drawn only
     * while action is 5 and ability 4096 is present.
     */
    static Animation animatao;
    static Animation animateb;
    private int groundTile;
    private int limit;
    private int stepCount;
    private int holdTime;
    private int lastLimit;
    private int chargeTime;
    private boolean itemFlag;
    private boolean holding;
    private boolean pendingAction;
    int selectedIndex;
    Animation effectSprite;
    int charge;
    int specialMode;
    int targetX;
    int targetY;
    boolean locked;
    static boolean inputLocked = false;
    static boolean paused = false;
    static Actor[] targets = new Actor[5];

    /**
     * Single entry point for every event of this actor. Codes -2 and -1 are rewritten unless a
     * cutscene is running, 0 is the per-frame update, 1 advances the overlay animations, 2 draws,
     * 3 passes arg1 and arg2 to handleCollision, 4 sets up the state just entered, 5 calls moveTo,
     * and codes from 2000 up go to handleMessage. Every other code is ignored.
     */
    public final void animate(int event, int arg1, int arg2) {
        outer: switch (event) {
            // During a cutscene, -2 and -1 are not rewritten. Each moves to state 13 instead, with
            // action 242 or 240.
            case -2:
                if (Game.inCutscene()) {
                    changeState(13, 242);
                    return;
                }
                rewrite(event);
                return;

            case -1:
                if (Game.inCutscene()) {
                    changeState(13, 240);
                    return;
                }
                rewrite(event);
                return;

            case 0:
                tick();
                drawHealthGauge();
                updateFrame();
                // lastLimit is taken after tick and updateFrame, so it holds this frame's limit
                // while the remaining steps run.
                lastLimit = limit;
                flushPending();
                finishTurn();
                // The camera target is computed last, after all of this frame's movement and
                // pending work.
                Actor.instance.computeCameraTarget(0);
                return;

            case 1:
                // The overlays advance under the same action and ability checks that draw them in
                // event 2. animateb's frames are chosen when action 5 is entered in event 4.
                if (action == 2) {
                    animatao.smoothPath(Game.frameDelta);
                }
                if (action == 5 && hasAbility(4096)) {
                    animateb.smoothPath(Game.frameDelta);
                    return;
                }
                break;

            case 2: {
                if (kind == 12) {
                    screenX = screenX;
                    screenY = screenY;
                }
                if ((Game.stageFlags[Game.stage] & 0x10000) != 0) {
                    grow(getWorldStep());
                }
                if (action == 2) {
                    // Only the low two bits of facing choose the overlay's direction.
                    animatao.direction = facing & 3;
                    animatao.screenX = screenX;
                    animatao.screenY = screenY;
                    animatao.draw();
                }
                if (hasAbility(8) && (action == 137 || action == 81 || action == 78 || action == 229 || action == 86
                        || action == 83 || action == 85)) {
                    drawProjectileTrail();
                }
                if (hasFlag(2)) {
                    drawBoundsTop();
                }
                if (hasFlag(4)) {
                    drawBoundsBottom();
                }
                // State bits 0x1000000 and 0x2000000 each pick a draw mode and also raise
                // 0x100000. That makes shiftForDraw(false) run before drawing and
                // shiftForDraw(true) after render, and the two calls must stay paired around the
                // draw.
                if (hasState(0x1000000)) {
                    drawMode = 6;
                    setState(0x100000);
                }
                if (hasState(0x2000000)) {
                    drawMode = 7;
                    setState(0x100000);
                }
                if (hasState(0x100000)) {
                    shiftForDraw(false);
                }
                if (!hasAbility(32)) {
                    if (action == 97) {
                        if (animationId == 201) {
                            draw(Entity.toScreenX(Actor.shapeCenterX(shape)), screenY);
                        } else {
                            draw(screenX, screenY);
                        }
                    } else {
                        draw(screenX, screenY);
                    }
                }
                int tint = highlightColor();
                if ((tint > 0 || tint != 100) && (Game.stage == 3 || Game.stage == 6)) {
                    highlight = tint;
                }
                render();
                // highlight is reset straight after render, so a tint covers only this one draw.
                highlight = -1;
                if (hasState(0x100000)) {
                    shiftForDraw(true);
                }
                // A mode picked by 0x1000000 or 0x2000000 lasts one frame: its bit and 0x100000
                // are cleared here, after the closing shiftForDraw(true). A 0x100000 raised
                // without either of those bits is left set.
                if (hasState(0x1000000)) {
                    drawMode = 0;
                    clearState(0x1000000);
                    clearState(0x100000);
                }
                if (hasState(0x2000000)) {
                    drawMode = 0;
                    clearState(0x2000000);
                    clearState(0x100000);
                }
                if (hasState(0x80000)) {
                    drawMode = 0;
                }

                // bar above the sprite, filled by stats[48] out of 64
                if (stats[48] < 64 && kind != 14 && !Game.inCutscene()) {
                    // The bar is drawn only while stats[48] is below 64, so a value of 64 or more
                    // hides it, as do kind 14 and cutscenes. The box is 32 wide and starts 16 left
                    // of screenX, so it is centred there. Its top sits 63 above screenY.
                    int barX = screenX - 16;
                    int barY = screenY - 60 - 3;
                    // Scales stats[48] from 0..63 onto a 30-pixel track. A value of 32 gives 15
                    // pixels and 63 gives 29. Integer division rounds small values down, so 1
                    // gives 30 / 64 = 0.
                    int fill = 30 * stats[48] / 64;
                    // Any positive value shows at least one pixel, so a nearly empty bar still
                    // differs from an empty one.
                    if (stats[48] > 0 && fill == 0) {
                        fill = 1;
                    }
                    Game.graphics.setColor(0);
                    // The black 32 by 6 frame goes first, then the red fill inset by one pixel,
                    // which leaves room for at most 30 by 4.
                    Game.fillRect(Game.graphics, barX, barY, 32, 6);
                    Game.graphics.setColor(0xff0000);
                    Game.fillRect(Game.graphics, barX + 1, barY + 1, fill, 4);
                }

                // animateb is drawn after the actor's own render, so it lies on top of it.
                if (action == 5 && hasAbility(4096)) {
                    animateb.direction = facing & 3;
                    animateb.screenX = screenX;
                    animateb.screenY = screenY;
                    animateb.draw();
                    return;
                }
                break;
            }

            case 3:
                handleCollision(arg1, arg2);
                return;

            case 4: {
                // An arg1 of 2 sets the acceleration before the kind-specific setup, which may
                // override it.
                if (arg1 == 2) {
                    setAcceleration(driftX, 1024);
                }
                // Sets up the action just entered, grouped by kind. Branches end with either break
                // outer or break, and both end the method with no further work.
                switch (kind) {
                    case 1:
                        clearFlag(8);
                        // Flag 16777216 mirrors status 32768 on every kind 1 entry, and stats[49]
                        // is cleared whenever the status is absent.
                        if (!hasStatus(32768)) {
                            clearFlag(16777216);
                            stats[49] = 0;
                        } else {
                            setFlag(16777216);
                        }
                        setState(2097152);
                        // Two overrides run before the per-action setup. Ability 16 or 4096 forces
                        // action 5, then status 128 forces action 6, each unless the actor is
                        // already in that action or in 101. The break then skips the setup for the
                        // action originally requested.
                        if (action != 5 && action != 101 && (hasAbility(16) || hasAbility(4096))) {
                            setAction(5);
                            break;
                        }
                        if (hasStatus(128) && action != 6 && action != 7 && action != 8 && action != 101) {
                            setAction(6);
                            break;
                        }
                        switch (action) {
                            case 0:
                                stop();
                                resetIdle();
                                break;
                            case 1:
                            case 2: {
                                clearFlag(67108864);
                                if (action == 1) {
                                    stats[28] = 0;
                                }
                                if (Entity.rightDown) {
                                    faceRight();
                                } else if (Entity.leftDown) {
                                    faceLeft();
                                }
                                int animation = 1;
                                int speed = 2560;
                                // Action 1 moves at 2560, or 1280 under flag 8192. Action 2 moves
                                // at 3072 with animation 3. Only action 1 resets stats[28].
                                if (action == 2) {
                                    speed = 3072;
                                    animation = 3;
                                }
                                if (action == 1 && hasFlag(8192)) {
                                    speed = 1280;
                                }
                                setAcceleration(0, 0);
                                playAnimation(animation);
                                setVelocityForward(speed, 0);
                                break;
                            }
                            case 3:
                                playAnimation(206);
                                setVelocityForward(1536, 0);
                                stats[28] = 0;
                                break;
                            case 4:
                                playAnimation(228);
                                setVelocityForward(1024, 0);
                                stats[28] = 0;
                                break;
                            case 5:
                                prepareSpecial();
                                // Faces left when limit is a left slope, and right on anything
                                // else.
                                if (Actor.isSlopeLeft(limit)) {
                                    faceLeft();
                                } else {
                                    faceRight();
                                }
                                setAcceleration(0, 0);
                                // With neither ability 16 nor 4096 no animation is started, but
                                // the forward velocity is still set.
                                if (!hasAbility(16)) {
                                    if (hasAbility(4096)) {
                                        // The frames are replaced and restarted only when they
                                        // differ, so re-entering action 5 does not restart the
                                        // overlay from its first frame.
                                        if (animateb.frames != Game.animations[10]) {
                                            animateb.setFrames(Game.animations[10]);
                                            animateb.play(52, -1);
                                        }
                                        playAnimation(323);
                                    }
                                } else {
                                    playAnimation(323);
                                }
                                setVelocityForward(2560, 0);
                                break;
                            case 6: {
                                updateBox(0);
                                int tile;
                                // Probes the tile 256 below the box bottom, which is 1 after the
                                // >> 8 used in action 58. It falls back to the tile at the bottom
                                // edge itself when the probed tile is not ground.
                                if (!Actor.isGroundTile(tile = Actor.tileAt(posX, box[3] + 256))) {
                                    tile = Actor.tileAt(posX, box[3]);
                                }
                                if (Actor.isSlopeLeft(tile) && isFacingLeft() || Actor.isSlopeRight(tile) && isFacingRight()) {
                                    playAnimation(120);
                                } else {
                                    playAnimation(121);
                                }
                                // Sliding goes left on a left slope and right otherwise. The speed
                                // is 2048 when facing the way of travel and 256 when facing
                                // against it.
                                if (Actor.isSlopeLeft(tile)) {
                                    if (isFacingLeft()) {
                                        setVelocity(-2048, 0);
                                        break outer;
                                    }
                                    setVelocity(-256, 0);
                                    break outer;
                                }
                                if (isFacingLeft()) {
                                    setVelocity(256, 0);
                                    break outer;
                                }
                                setVelocity(2048, 0);
                                break;
                            }
                            case 7:
                                startFall();
                                break;
                            case 8:
                                stop();
                                playAnimationThen(184, 6);
                                break;
                            case 9:
                                // Keeps the running variant: last animation 2 chains to action 2,
                                // anything else to action 1.
                                if (getLastAnimation() == 2) {
                                    playAnimationThenState(184, 1, 2);
                                    break;
                                }
                                playAnimationThenState(184, 1, 1);
                                break;
                            case 10:
                                stop();
                                setVelocityForward(3072, 0);
                                resetCombo();
                                playAnimationThenState(133, 1, 18);
                                break;
                            case 11:
                                // Coming from animation 221, the bottom is realigned to the box
                                // bottom before the pickup animation.
                                if (getLastAnimation() == 221) {
                                    alignBottom(box[3]);
                                }
                                playAnimationThen(32, 0);
                                stop();
                                beginPickup();
                                break;
                            case 12:
                                stop();
                                // Animation 2 plays only when stateTime is above 5. Shorter stays
                                // go straight to action 0.
                                if (stateTime > 5) {
                                    playAnimationThen(2, 0);
                                    break;
                                }
                                setAction(0);
                                break;
                            case 13:
                                stats[28] = 0;
                                setAcceleration(0, 0);
                                playAnimationThen(21, 1);
                                setVelocityForward(2560, 0);
                                Game.playSound(8);
                                break;
                            case 14:
                                addVelocity(-512, 0);
                                playAnimationThen(4, 0);
                                break;
                            case 15:
                                clearFlag(8);
                                stop();
                                // Flag 33554432 takes precedence and moves to state 8 action 198.
                                // Otherwise flag 128 chains animation 16 to action 19 rather than
                                // 0.
                                if (hasFlag(33554432)) {
                                    changeState(8, 198);
                                    break;
                                }
                                if (hasFlag(128)) {
                                    playAnimationThen(16, 19);
                                    break;
                                }
                                playAnimationThen(16, 0);
                                break;
                            case 16:
                                stop();
                                playAnimationThen(127, 0);
                                break;
                            case 17:
                                setFlag(2048);
                                playAnimationOnce(103);
                                Game.playSound(7);
                                break;
                            case 18:
                                // A horizontal velocity of zero faces right.
                                if (velocityX < 0) {
                                    faceLeft();
                                } else {
                                    faceRight();
                                }
                                setAcceleration(0, 0);
                                playAnimationOnce(22);
                                setVelocityForward(2560, 0);
                                Game.playSound(8);
                                break;
                            case 19:
                                stop();
                                playAnimation(12);
                                break;
                            case 20:
                            case 21:
                            case 22:
                                // Taps take priority over held keys. With no input the facing is
                                // unchanged.
                                if (Entity.rightTapped) {
                                    faceRight();
                                } else if (Entity.leftTapped) {
                                    faceLeft();
                                } else if (Entity.rightDown) {
                                    faceRight();
                                } else if (Entity.leftDown) {
                                    faceLeft();
                                }
                                stop();
                                // Action 20 moves at 1280 with looping animation 19. Actions 21
                                // and 22 move at 3072 with one-shot animation 21 and sound 8.
                                if (action != 22 && action != 21) {
                                    setVelocityForward(1280, 0);
                                    playAnimation(19);
                                    break;
                                }
                                setVelocityForward(3072, 0);
                                playAnimationOnce(21);
                                Game.playSound(8);
                                break;
                            case 23:
                                playAnimationThen(10, 19);
                                break;
                            case 24:
                                // The energy goes to the static player, which need not be this
                                // instance.
                                if (getCarriedType() == 160) {
                                    player.addEnergy(200);
                                }
                                stop();
                                playAnimationThen(13, 0);
                                break;
                            case 25:
                                stop();
                                playAnimationThen(237, 0);
                                specialMode = 1;
                                break;
                            case 26:
                                stop();
                                playAnimationThen(241, 0);
                                break;
                            case 37:
                                if (Entity.rightPressed) {
                                    faceRight();
                                } else if (Entity.leftPressed) {
                                    faceLeft();
                                }
                                // Flag 1024 flips on every entry to action 37. It then picks the
                                // animation variant here and in kind 2 actions 38 (101 or 98) and
                                // 39 (102 or 99).
                                if (hasFlag(1024)) {
                                    clearFlag(1024);
                                } else {
                                    setFlag(1024);
                                }
                                stop();
                                playAnimationThenState(hasFlag(1024) ? 100 : 97, 2, 38);
                                break;
                            case 41:
                                stop();
                                playAnimationThenState(14, 2, 32);
                                break;
                            case 42:
                            case 43:
                                if (Entity.rightPressed) {
                                    faceRight();
                                } else if (Entity.leftPressed) {
                                    faceLeft();
                                }
                                stop();
                                if (action == 43) {
                                    playAnimationThenState(14, 2, 36);
                                    break;
                                }
                                playAnimationThenState(14, 2, 33);
                                break;
                            case 51:
                                playAnimationThenState(112, 8, 198);
                                Game.playSound(35);
                                break;
                            case 65:
                                playAnimationThen(52, 19);
                                break;
                            case 66:
                                playAnimationThen(229, 0);
                                break;
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 75:
                                // Every item action clears itemFlag and flag 1 before its
                                // animation.
                                itemFlag = false;
                                stop();
                                clearFlag(1);
                                if (action == 75) {
                                    Game.playSound(26);
                                    playAnimationThen(Entity.settings.attributes[13], 0);
                                    break;
                                }
                                if (action == 70) {
                                    playAnimationThen(48, 0);
                                    break;
                                }
                                if (action == 71) {
                                    playAnimationThen(204, 0);
                                    break;
                                }
                                if (action == 72) {
                                    Game.playSound(7);
                                    playAnimationThen(258, 0);
                                    break;
                                }
                                // Actions 67, 68 and 69 map to animations 45, 46 and 47. Only
                                // these three call finishItemUse.
                                playAnimationThen(45 + action - 67, 0);
                                finishItemUse();
                                break;
                            case 73: {
                                stop();
                                // stats[50] counts down across entries. At 1 or less, the first
                                // animation set (217 to 223) plays and the count goes back to 2.
                                // Otherwise the second set (216 to 221) plays and the count drops
                                // by one. Starting from 2, the two sets alternate on every entry:
                                // 2 becomes 1, then 1 becomes 2.
                                int remaining = stats[50];
                                int angle = 0;
                                // Without a link the angle stays 0, which falls to the default
                                // animation for either facing.
                                if (links[0] != null) {
                                    angle = Game.angle(links[0].posX - posX, links[0].posY - posY);
                                }
                                if (remaining <= 1) {
                                    if (isFacingRight()) {
                                        // The angle bands differ by facing. Any angle outside them
                                        // plays the default animation, including 0 to 16 when
                                        // facing right.
                                        if (angle > 16 && angle < 48) {
                                            playAnimationThen(219, 0);
                                        } else if (angle >= 48 && angle <= 74) {
                                            playAnimationThen(219, 0);
                                        } else if (angle >= 181 && angle < 208) {
                                            playAnimationThen(223, 0);
                                        } else if (angle >= 208 && angle < 240) {
                                            playAnimationThen(222, 0);
                                        } else {
                                            playAnimationThen(217, 0);
                                        }
                                    } else if (angle >= 54 && angle < 80) {
                                        playAnimationThen(219, 0);
                                    } else if (angle >= 80 && angle < 112) {
                                        playAnimationThen(219, 0);
                                    } else if (angle >= 144 && angle < 176) {
                                        playAnimationThen(222, 0);
                                    } else if (angle >= 176 && angle <= 202) {
                                        playAnimationThen(223, 0);
                                    } else {
                                        playAnimationThen(217, 0);
                                    }
                                    setRemaining(2);
                                } else {
                                    if (isFacingRight()) {
                                        if (angle > 16 && angle < 48) {
                                            playAnimationThen(218, 0);
                                        } else if (angle >= 48 && angle <= 74) {
                                            playAnimationThen(218, 0);
                                        } else if (angle >= 181 && angle < 208) {
                                            playAnimationThen(221, 0);
                                        } else if (angle >= 208 && angle < 240) {
                                            playAnimationThen(220, 0);
                                        } else {
                                            playAnimationThen(216, 0);
                                        }
                                    } else if (angle >= 54 && angle < 80) {
                                        playAnimationThen(218, 0);
                                    } else if (angle >= 80 && angle < 112) {
                                        playAnimationThen(218, 0);
                                    } else if (angle >= 144 && angle < 176) {
                                        playAnimationThen(220, 0);
                                    } else if (angle >= 176 && angle <= 202) {
                                        playAnimationThen(221, 0);
                                    } else {
                                        playAnimationThen(216, 0);
                                    }
                                    setRemaining(remaining - 1);
                                }
                                Game.playSound(15);
                                break;
                            }
                            case 74:
                                stop();
                                playAnimationThen(240, 0);
                                Game.playSound(15);
                                break;
                            case 77:
                                stop();
                                playAnimationThen(153, 78);
                                break;
                            case 78:
                                playAnimation(158);
                                startClimb();
                                break;
                            case 79:
                                startAttackAnim(79, 0);
                                break;
                            case 80:
                                stop();
                                playAnimationThen(134, 81);
                                break;
                            case 81:
                                playAnimation(143);
                                startClimb();
                                break;
                            case 82:
                                startAttackAnim(82, 19);
                                break;
                            case 83:
                            case 85:
                                stop();
                                if (action == 85) {
                                    playAnimationOnce(312);
                                } else {
                                    playAnimationOnce(311);
                                }
                                startClimb();
                                break;
                            case 84:
                                playAnimationThen(308, 0);
                                setPhase(1);
                                break;
                            case 86:
                                playAnimationThen(310, 19);
                                setPhase(1);
                                break;
                            case 87:
                                stop();
                                playAnimationThen(51, 0);
                                break;
                            case 88:
                                stop();
                                playAnimationThen(51, 0);
                                Entity.world.sendMessage(5002, 0, this);
                                break;
                            case 89:
                                clearFlag(8);
                                playAnimationThen(89, 90);
                                break;
                            case 90:
                                playAnimation(90);
                                break;
                            case 91:
                                playAnimationThen(91, 0);
                                break;
                            case 92:
                                playAnimationThen(91, 0);
                                Entity.world.sendMessage(5002, 0, this);
                                break;
                            case 93:
                                stop();
                                playAnimationThen(39, 0);
                                setVelocityForward(-256, 0);
                                break;
                            case 94:
                                stop();
                                // stats[47] is kept only when coming from animation 96.
                                if (getLastAnimation() != 96) {
                                    stats[47] = 0;
                                }
                                playAnimation(34);
                                break;
                            case 95:
                                playAnimationThen(35, 0);
                                break;
                            case 96:
                                stop();
                                playAnimationOnce(36);
                                break;
                            case 97:
                                stop();
                                // links[0] must be set on entry. It is messaged and inspected here
                                // and cleared at the end, so each entry needs a fresh link.
                                links[0].sendMessage(2003, -1, this);
                                Entity.world.sendMessage(5002, 0, this);
                                // Type 3 and type 26 targets with flag 32768 get animation 257.
                                // Without that flag, type 26 always gets 201 with sound 8 and a
                                // combo reset. Type 3 and all other types need flag 16384 for that
                                // outcome; otherwise type 3 gets 38 with sound 14 and other types
                                // get 257.
                                if (links[0].typeId == 3) {
                                    if (!links[0].hasFlag(32768)) {
                                        if (links[0].hasFlag(16384)) {
                                            playAnimationThen(201, 0);
                                            Game.playSound(8);
                                            resetCombo();
                                        } else {
                                            playAnimationThen(38, 0);
                                            Game.playSound(14);
                                        }
                                    } else {
                                        playAnimationThen(257, 0);
                                    }
                                } else if (links[0].typeId == 26) {
                                    if (!links[0].hasFlag(32768)) {
                                        playAnimationThen(201, 0);
                                        Game.playSound(8);
                                        resetCombo();
                                    } else {
                                        playAnimationThen(257, 0);
                                    }
                                } else if (links[0].hasFlag(16384)) {
                                    playAnimationThen(201, 0);
                                    Game.playSound(8);
                                    resetCombo();
                                } else {
                                    playAnimationThen(257, 0);
                                }
                                links[0] = null;
                                break;
                            case 98:
                                stop();
                                // The same constant is passed as both coordinates to moveTo under
                                // event 5.
                                targetId = -86065491;
                                // The spawn type is 3 * r + 2, with r from Game.random(0, 3). The
                                // spawn appears 5120 ahead of posX on the facing side and 10240
                                // above the box top. Actions 110 and 112 use the same placement
                                // with 25 in place of 30.
                                attachEffect((Entity) spawn(3 * Game.random(0, 3) + 2, 30,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, box[1] - 10240));
                                Game.shakeScreen(10);
                                Game.flashScreen(30);
                                break;
                            case 99:
                                Entity.viewTarget[1] = Entity.toScreenY(posY);
                                stop();
                                clearTarget();
                                scheduleEvent(13, 10, 0);
                                playAnimationThen(259, 0);
                                Game.playSound(34);
                                break outer;
                            case 100:
                            case 101: {
                                if (action == 101) {
                                    releaseGrab();
                                }
                                resetCombo();
                                int animation = 26;
                                if (hasStatus(2) || action == 101) {
                                    // Status 2 or action 101 switches to state 3 action 169,
                                    // unless the last animation was 169, 211 or 101. After those
                                    // it stays, using animation 94 instead of 26.
                                    if (getLastAnimation() != 169 && getLastAnimation() != 211
                                            && getLastAnimation() != 101) {
                                        // posX is saved before changeState and restored after it,
                                        // so this switch to state 3 keeps the horizontal position
                                        // whatever changeState does to it.
                                        int x = posX;
                                        changeState(3, 169);
                                        setPosX(x);
                                        steer(true);
                                        if (isFacingLeft()) {
                                            playAnimation(96);
                                            break;
                                        }
                                        playAnimation(73);
                                        break;
                                    }
                                    animation = 94;
                                }
                                if (hasFlag(128)) {
                                    playAnimationThenState(26, 1, 19);
                                    break outer;
                                }
                                // Unless the actor comes from action 166 or 2, or from animation
                                // 169, 167 or 211, only the one-shot animation 115 plays and no
                                // next state is set.
                                if (getLastAction() != 166 && getLastAnimation() != 169 && getLastAnimation() != 167
                                        && getLastAnimation() != 211 && getLastAction() != 2) {
                                    playAnimationOnce(115);
                                    break;
                                }
                                playAnimationThenState(animation, 1, 0);
                                break outer;
                            }
                            case 102:
                                playAnimationThenState(116, 1, 1);
                                break;
                            case 103:
                                clearFlag(8);
                                break;
                            case 110:
                                stop();
                                playAnimation(0);
                                attachEffect((Entity) spawn(3 * Game.random(0, 3) + 2, 25,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, box[1] - 10240));
                                Game.shakeScreen(5);
                                Game.flashScreen(25);
                                break;
                            case 111:
                                playAnimationThen(209, 0);
                                break;
                            case 112:
                                stop();
                                attachEffect((Entity) spawn(3 * Game.random(0, 3) + 2, 25,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, box[1] - 10240));
                                Game.shakeScreen(25);
                                Game.flashScreen(25);
                                break;
                            case 114:
                                stop();
                                playAnimationThen(202, 0);
                                break;
                            case 115:
                                setVelocityForward(1280, 0);
                                playAnimationThen(133, 22);
                                break;
                            default:
                                break outer;
                        }
                        break;

                    case 2:
                        switch (action) {
                            case 30:
                                setVelocity(2048, -3840);
                                setAcceleration(driftX, 768);
                                playAnimation(15);
                                break;
                            case 31:
                                playAnimation(9);
                                break outer;
                            case 32:
                                playAnimation(15);
                                setVelocityForward(0, -5888);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            case 33:
                                playAnimation(15);
                                setVelocityForward(3840, -5888);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            case 34:
                                setGrabPoint(box[3], box[1]);
                                playAnimation(15);
                                setVelocityForward(1920, -5888);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            case 35:
                                playAnimation(15);
                                setVelocityForward(1920, -5888);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            case 36:
                                playAnimation(6);
                                setFlag(256);
                                setAcceleration(0, 1024);
                                setVelocityForward(3840, -5888);
                                Game.playSound(7);
                                break;
                            case 38:
                                playAnimation(hasFlag(1024) ? 101 : 98);
                                // The lower hop (-2560) is used when flag 16384 is off and
                                // links[2] is absent or has a non-zero attributes[9]. Otherwise
                                // the vertical speed is -3840.
                                if (!hasFlag(16384) && (links[2] == null || links[2].attributes[9] != 0)) {
                                    setVelocityForward(3840, -2560);
                                    setAcceleration(0, 1024);
                                } else {
                                    setVelocityForward(3840, -3840);
                                    setAcceleration(0, 1024);
                                }
                                Game.playSound(7);
                                break;
                            case 39:
                                playAnimationThen(hasFlag(1024) ? 102 : 99, 61);
                                break;
                            case 40: {
                                int top = box[1];
                                setGrabPoint(posY, top);
                                playAnimation(31);
                                setVelocityForward(2432, -5888);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            }
                            case 44:
                                playAnimationThen(68, 45);
                                setVelocityForward(0, -7168);
                                setAcceleration(0, 1280);
                                break;
                            case 45:
                                playAnimation(69);
                                setTimer(0);
                                break;
                            case 47:
                                playAnimation(231);
                                setVelocityForward(stats[51], stats[52]);
                                setAcceleration(0, 1024);
                                Game.playSound(7);
                                break;
                            case 58: {
                                resetCombo();
                                grabTarget();
                                Actor target = (Actor) links[0];
                                stats[4] = stats[13];
                                stats[5] = stats[14];
                                stats[16] = stats[13];
                                stats[17] = stats[14];
                                // stats[18] and stats[19] hold the target's centre X and box top
                                // shifted down 8 bits. stats[4], [5], [16] and [17] take the
                                // current stats[13] and stats[14].
                                stats[18] = target.centerX() >> 8;
                                stats[19] = target.box[1] >> 8;
                                stats[24] = -15;
                                playAnimation(126);
                                setAcceleration(0, 2048);
                                setFlag(2);
                                setFlag(4);
                                break;
                            }
                            case 59:
                                setFlag(8);
                                playAnimation(25);
                                setVelocityForward(2560, -7168);
                                setAcceleration(0, 2304);
                                Game.playSound(7);
                                break;
                            case 60:
                                setVelocityForward(3072, -4608);
                                setAcceleration(0, 1024);
                                playAnimationThen(25, 167);
                                break;
                            case 61:
                            case 63:
                                if (action == 63) {
                                    // Only action 63 drops the held item first.
                                    dropHeld();
                                }
                                if (arg2 == 168) {
                                    playAnimation(9);
                                } else {
                                    playAnimation(66);
                                }
                                // Records posY on entry to this state; action 179 does the same.
                                stats[27] = posY;
                                break;
                            case 62:
                                stop();
                                setAcceleration(driftX, 256);
                                playAnimation(331);
                                Game.playSound(21);
                                break;
                            case 64:
                                setTimer(0);
                                break;
                            case 105:
                                dropHeld();
                                // links[0] must be non-null here. It is messaged after dropHeld.
                                links[0].sendMessage(2012, 0, this);
                                playAnimation(88);
                                break;
                            case 118:
                                playAnimation(64);
                                setVelocityForward(3072, -5120);
                                break;
                            case 146:
                                playAnimation(196);
                                setVelocity(0, -5120);
                                setAcceleration(0, 512);
                                break;
                            case 153:
                                setVelocityForward(3072, -5888);
                                // The first velocity is overwritten when the actor arrives from
                                // action 6 or 4.
                                if (getLastAction() == 6 || getLastAction() == 4) {
                                    setVelocityForward(2560, -5888);
                                }
                                setOverlay(72, -1);
                                break;
                            case 166:
                                updateBox(-1);
                                // Corners are read before the animation change and again after it.
                                // setAnchor then receives the same corner from both snapshots, 0
                                // when facing right and 2 when facing left.
                                Game.getCorners(shape, Entity.oldCorners);
                                releaseGrab();
                                if (getLastAnimation() != 144 && getLastAnimation() != 180) {
                                    // If the stored groundTile, or the tile 5120 above the box
                                    // top, is 20 or more and not 24, the jump is replaced by state
                                    // 2 action 61. Coming from animation 144 or 180 skips this
                                    // check and uses the higher -5760 jump.
                                    if (groundTile >= 20 && groundTile != 24 || Actor.tileAt(posX, box[1] - 5120) >= 20
                                            && Actor.tileAt(posX, box[1] - 5120) != 24) {
                                        changeState(2, 61);
                                    } else {
                                        playAnimation(25);
                                        setVelocityForward(2560, -5120);
                                    }
                                } else {
                                    playAnimation(25);
                                    setVelocityForward(2560, -5760);
                                }
                                // updateBox(-1) runs again after the new animation so that
                                // newCorners reflects it.
                                updateBox(-1);
                                Game.getCorners(shape, Entity.newCorners);
                                if (isFacingRight()) {
                                    setAnchor(Entity.oldCorners[0], Entity.newCorners[0]);
                                } else {
                                    setAnchor(Entity.oldCorners[2], Entity.newCorners[2]);
                                }
                                setGrabPoint(Entity.oldCorners[3] + width / 2, Entity.newCorners[3]);
                                break;
                            case 167:
                                playAnimationThen(65, 61);
                                break;
                            case 168:
                                playAnimationThen(7, 61);
                                break;
                            case 170:
                                playAnimation(80);
                                setVelocity(0, -5120);
                                setAcceleration(0, 512);
                                break;
                            case 172:
                            case 175:
                            case 184:
                                if (action == 184) {
                                    playAnimation(189);
                                    Game.playSound(7);
                                } else {
                                    playAnimation(80);
                                }
                                setVelocity(0, -5120);
                                setAcceleration(0, 512);
                                break;
                            case 179:
                                stats[27] = posY;
                                playAnimation(85);
                                setVelocityForward(2560, -3840);
                                break;
                            default:
                                break outer;
                        }
                        break;

                    case 3:
                        // Kinds 3 and 11 always clear flag 8 first, whatever the action.
                        clearFlag(8);
                        switch (action) {
                            case 156:
                                playAnimation(20);
                                setAcceleration(0, 0);
                                setVelocity(0, 1536);
                                break;
                            case 157:
                                stop();
                                playAnimation(17);
                                break;
                            case 158:
                                if (isFacingRight()) {
                                    setAnchor(Actor.alignToTile(box[2]) + 5120 - 256, box[2]);
                                } else {
                                    setAnchor(Actor.alignToTile(box[0]), box[0]);
                                }
                                playAnimation(23);
                                setVelocity(0, -4096);
                                setAcceleration(0, 512);
                                break;
                            case 159:
                                setVelocity(0, 0);
                                setAcceleration(0, 256);
                                playAnimationThenState(24, 2, 61);
                                break;
                            case 160:
                            case 161:
                                stop();
                                playAnimationThenState(57, 2, 166);
                                Game.playSound(7);
                                break;
                            case 163:
                                resetCombo();
                                playAnimationThenState(56, 2, 61);
                                Game.playSound(7);
                                break;
                            case 164: {
                                // The next state is queued before stop() and updateBox(0). The
                                // anchor then uses the refreshed box edges.
                                playAnimationThenState(24, 2, 61);
                                stop();
                                updateBox(0);
                                int left = box[0];
                                int right = box[2];
                                if (isFacingLeft()) {
                                    setAnchor(Actor.alignToTile(left), left);
                                } else {
                                    setAnchor(Actor.alignToTile(right + 5120), right);
                                }
                                setVelocity(0, 512);
                                break;
                            }
                            case 165:
                                stop();
                                playAnimation(203);
                                resetCombo();
                                break;
                            case 211:
                                playAnimationThenState(93, 1, 100);
                                // links[0] must be non-null. It is sent 2007 after the next state
                                // is queued.
                                links[0].sendMessage(2007, 0, this);
                                break outer;
                            default:
                                break outer;
                        }
                        break;

                    case 4:
                        // Kinds 4 to 10, 12, 13 and 14 delegate their whole setup to their
                        // enterKind methods.
                        enterKind4(arg1);
                        break outer;
                    case 5:
                        enterKind5(arg1);
                        break outer;
                    case 6:
                        enterKind6();
                        break outer;
                    case 7:
                        enterKind7();
                        break outer;
                    case 8:
                        enterKind8();
                        break outer;
                    case 9:
                        enterKind9();
                        break outer;
                    case 10:
                        enterKind10();
                        break outer;

                    case 11:
                        clearFlag(8);
                        switch (action) {
                            case 221:
                                playAnimation(60);
                                stop();
                                break;
                            case 222:
                                // Left input wins over right. With neither pressed, facing and
                                // animation stay as they are, but the forward velocity is still
                                // set.
                                if (!Entity.leftRepeat && !Entity.leftDown) {
                                    if (Entity.rightRepeat || Entity.rightDown) {
                                        faceRight();
                                        playAnimation(61);
                                    }
                                } else {
                                    faceLeft();
                                    playAnimation(61);
                                }
                                setVelocityForward(1536, 0);
                                break;
                            case 223:
                                playAnimationThen(63, 224);
                                break;
                            case 224:
                                playAnimation(12);
                                stop();
                                break;
                            case 225:
                                if (!Entity.leftRepeat && !Entity.leftDown) {
                                    if (Entity.rightRepeat || Entity.rightDown) {
                                        faceRight();
                                        playAnimation(19);
                                    }
                                } else {
                                    faceLeft();
                                    playAnimation(19);
                                }
                                setVelocityForward(1536, 0);
                                break;
                            case 226:
                                playAnimationThen(59, 221);
                                break;
                            case 227:
                                stop();
                                playAnimationThen(52, 224);
                                break;
                            case 228:
                                stop();
                                playAnimationThen(134, 229);
                                break;
                            case 229:
                                playAnimation(143);
                                startClimb();
                                break;
                            case 230:
                                startAttackAnim(230, 224);
                                break outer;
                            default:
                                break outer;
                        }
                        break;

                    case 12:
                        enterKind12();
                        break outer;
                    case 13:
                        enterKind13();
                        break;
                    case 14:
                        enterKind14();
                        break outer;
                    default:
                        break;
                }
                return;
            }

            case 5:
                moveTo(null, -86065491, -86065491);
                return;

            default:
                // codes from 2000 up are messages
                if (event >= 2000) {
                    handleMessage(event);
                }
                break;
        }
    }
}
