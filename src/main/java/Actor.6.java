public class Actor extends Entity {

    int kind;
    int action;

    private Animation game;

    int phase;

    int[] bounds = new int[4];
    static Actor instance;

    static int[] scratchA;

    static int[] scratchB;

    static int[] rowCache;
    static int cameraX;
    static int cameraY;
    static int cameraX2;
    static int counter;
    private static int groundLevel;
    static int frameIndex = 0;
    private static int pathX;
    private static int pathY;
    private static int pathZ;
    static boolean paused;
    private static int tileSizeA;
    private static int tileSizeB;
    private static int lastTargetX;
    private static int[] cameraTarget = new int[5];
    private static int hitCountA;
    private static int hitCountB;
    private static int hitCountC;

    private void updateAction() {
        // timers[13] counts down once per update, and the hazard checks below are skipped while it
        // is above 0. After the 16 set by the 150 hit, checks resume on the 16th update.
        if (timers[13] > 0) {
            timers[13]--;
        }
        // Counts down to -1 and then stops.
        if (typeId == 30 && timers[10] >= 0) {
            timers[10]--;
        }

        // These two flags are cleared on every update, so each lasts only until the next call.
        if (hasFlag(131072)) {
            clearFlag(131072);
        }
        if (hasFlag(524288)) {
            clearFlag(524288);
        }
        if (!isDead()) {
            Actor actor = this;
            if (OpcodeRewriter.instance2.kind != 14 && !isDead() && actor.timers[13] <= 0 && !OpcodeRewriter.instance2.tickTargeting() && actor.action != 13 && actor.action != 14 && actor.action != 15) {
                if (OpcodeRewriter.instance2.action != 97) {
                    // A nonzero result under mask 786432 (bits 262144 and 524288) marks a hit.
                    // This check runs independently of the chain below. The chain applies at most
                    // one hazard per update, the first that matches.
                    if (actor.typeId == 3 && (actor.action == 0 || actor.action == 1) && (actor.findInArea(1048578, actor.bounds, actor) & 786432) != 0) {
                        actor.setPosition(1, 2);
                    }

                    int hit;
                    if ((hit = actor.findInArea(1048577, actor.bounds, actor) & 786432) != 0) {
                        // Kinds 0 and 5 hit with bit 524288 set take no damage and go to (2, 49)
                        // instead.
                        if ((actor.kind == 0 || actor.kind == 5) && (hit & 524288) != 0) {
                            actor.setPosition(2, 49);
                            Game.playEffect(12);
                        } else {
                            actor.changeHealth(-64);
                            if (actor.getHealth() <= 0) {
                                Game.playEffect(12);
                                actor.setPosition(1, 20);
                            } else {
                                actor.setPosition(1, 10);
                            }
                        }
                    } else if ((actor.findInArea(1048592, actor.bounds, actor) & 786432) != 0) {
                        actor.changeHealth(-250);
                        if (actor.getHealth() <= 0) {
                            Game.playEffect(12);
                            actor.setPosition(1, 20);
                        } else {
                            actor.setPosition(1, 10);
                        }
                    } else if ((actor.findInArea(1048640, actor.bounds, actor) & 786432) != 0) {
                        actor.changeHealth(-150);
                        if (actor.getHealth() <= 0) {
                            Game.playEffect(12);
                            actor.setPosition(1, 20);
                        } else {
                            actor.setPosition(1, 10);
                        }

                        actor.timers[13] = 16;
                    } else if ((actor.findInArea(32, actor.bounds, actor) & 786432) != 0) {
                        Game.playEffect(12);
                        actor.setState(20);
                    }
                }
            }
        }

        if (OpcodeRewriter.instance2.kind != 14 && (OpcodeRewriter.instance2.kind != 10 || OpcodeRewriter.instance2.action == 107) && !isWaiting()) {
            // && binds tighter than ||, so the last term needs both action 124 and this actor's
            // action 23.
            if (OpcodeRewriter.instance2.alertNeighbors(this) || OpcodeRewriter.instance2.resolveCollision(this) || OpcodeRewriter.instance2.spawnChild(this) || OpcodeRewriter.instance2.canRepair(this) || OpcodeRewriter.instance2.canPush(this) || OpcodeRewriter.instance2.isAbove(this) || OpcodeRewriter.instance2.action == 124 && action == 23) {
                if (OpcodeRewriter.instance2.action == 124 && action == 23) {
                    // Offsets are in 1/256 units: 30720 is 120 and 20480 is 80 above the actor.
                    showCursor(posX, posY - 30720, 4);
                } else if (OpcodeRewriter.instance2.resolveCollision(this)) {
                    showCursor(posX, posY - 20480, 4);
                } else {
                    showCenter(4);
                }
            } else {
                hideCursor();
            }
        } else {
            hideCursor();
        }

        if (kind == 0 && !isDead() && attachments[0] != null) {
            setPosition(4, 52);
        }
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    private static void saveCameraTarget() {
        cameraTarget[0] = cameraX;
        cameraTarget[1] = cameraY;
        cameraTarget[2] = 10;
        cameraTarget[3] = 0;
    }

    public static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        pathY = 0;
        pathX = 0;
        tileSizeB = 0;
        tileSizeA = 0;
        pathZ = 0;
        Game.viewOffsetY = 0;
        Game.viewOffsetX = 0;
        saveCameraTarget();
    }

    private static int clamp(int value, int limit) {
        if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }

        return value;
    }

    public final void computeCameraTarget(int priority) {
        OpcodeRewriter rewriter = OpcodeRewriter.instance2;
        if (instance != null) {
            boolean flipped = rewriter.isFlipped();
            switch (rewriter.action) {
                case 61:
                    if ((rewriter.lastAction & 0xffff) == 180 || (rewriter.lastAction & 0xffff) == 144) {
                        flipped = !flipped;
                    }
                    break;
                case 144:
                case 145:
                case 180:
                case 181:
                case 182:
                case 183:
                case 184:
                case 185:
                    flipped = !flipped;
                    break;
                case 146:
                    if ((rewriter.lastAction & 0xffff) == 145) {
                        flipped = !flipped;
                    }
                    break;
                default:
                    break;
            }

            // Positions are shifted right by 8 so the camera works in whole units.
            int targetX = rewriter.posX >> 8;
            int targetY = rewriter.posY >> 8;
            switch (rewriter.action) {
                case 9:
                case 10:
                    targetX = centerX(rewriter.hitBox) >> 8;
                    break;
                default:
                    break;
            }

            // The camera's left edge sits 128 left of the target, or 192 when flipped. The top
            // edge sits 170 above it.
            int destX = targetX - (flipped ? 192 : 128);
            int destY = targetY - 180 + 10;
            int speed;
            // While the target keeps moving horizontally, the speed ramps up by 1 per call, or by
            // 3 above 2560 after the shift, capped at 28. A target that did not move gets speed
            // 10. The ramp lives in pathZ, which applyCamera reloads from the applied target
            // speed.
            if (lastTargetX != targetX) {
                int step = 1;
                if (Math.abs(rewriter.velocityX >> 8) > 2560) {
                    step = 3;
                }

                if (pathZ < 28) {
                    speed = pathZ += step;
                } else {
                    speed = 28;
                }
            } else {
                speed = 10;
            }

            switch (rewriter.action) {
                case 2:
                    speed = 28;
                    break;
                case 9:
                    destY = cameraY;
                    break;
                case 44:
                case 45:
                    speed = 28;
                    destY = targetY - 96;
                    break;
                case 52:
                case 53:
                case 136:
                case 137:
                case 138:
                    destY = targetY - 144;
                    break;
                case 58:
                case 116:
                case 117:
                case 118:
                    destX = targetX - (flipped ? 200 : 120);
                    destY = targetY - 96 + 40;
                    break;
                case 61:
                    if ((rewriter.lastAction & 0xffff) == 52 || (rewriter.lastAction & 0xffff) == 53 || (rewriter.lastAction & 0xffff) == 147) {
                        if (phase <= 2) {
                            lockCameraTarget();
                        }
                    }
                    break;
                case 63:
                    destY = cameraTarget[1];
                    break;
                case 97:
                    if (rewriter.subState == 201) {
                        targetX = centerX(rewriter.hitBox) >> 8;
                    }
                // Case 97 falls through here, so it also gets this horizontal offset and speed 10,
                // using the hitbox centre when subState is 201.
                case 88:
                case 92:
                    destX = targetX - (flipped ? 180 : 140);
                    speed = 10;
                    break;
                case 100:
                case 102:
                    if (rewriter.action == 100 && rewriter.subState == 115 || rewriter.action == 102) {
                        targetX = centerX(rewriter.hitBox) >> 8;
                        destX = targetX - (flipped ? 240 : 80);
                    }
                    break;
                case 114:
                    if (rewriter.subState == 202) {
                        targetX = rewriter.getTargetX() >> 8;
                    }
                    destX = targetX - (flipped ? 100 : 220);
                    speed = 10;
                    break;
                case 156:
                case 157:
                    destY = targetY - 144 + 40;
                    break;
                case 166:
                    speed = 112;
                    if (rewriter.phase <= 0) {
                        lockCameraTarget();
                    }
                    break;
                case 179:
                    if (rewriter.phase <= 4) {
                        lockCameraTarget();
                    }
                    break;
                default:
                    break;
            }

            switch (rewriter.kind) {
                case 4:
                    if (rewriter.action != 152) {
                        destY = targetY - 96;
                    }
                    break;
                default:
                    break;
            }

            if (rewriter.inState(16) || rewriter.inState(4096)) {
                destY = targetY - 120 + 10;
            }

            lastTargetX = targetX;
            int frameTime;
            if ((frameTime = Game.frameTime) > 248) {
                frameTime = 248;
            }

            // Speed scales with frame time against 62, capped at 248, so at most four times.
            // Shorter frames keep the base speed. With speed 28 and frameTime 124 the step is 56.
            int baseSpeed = speed;
            int scaledSpeed = speed * frameTime / 62;
            if (frameTime < 62) {
                scaledSpeed = baseSpeed;
            }

            if (!rewriter.hasFlag(8)) {
                if ((Game.stageFlags[Game.stageIndex] & 0x10000) != 0) {
                    setCameraTarget(destX, destY, scaledSpeed, 7);
                    return;
                }

                // A lock taken in the action switch above has priority 4, so it still wins over
                // this target unless priority is 4 or more.
                setCameraTarget(destX, destY, scaledSpeed, priority);
                return;
            }

            lockCameraTarget();
        }
    }

    public static void setCameraTarget(int x, int y, int z, int priority) {
        // A stored target is replaced only by an equal or higher priority. saveCameraTarget drops
        // the stored priority back to 0, so within one frame the highest priority set wins.
        if (priority >= cameraTarget[3]) {
            cameraTarget[0] = x;
            cameraTarget[1] = y;
            cameraTarget[2] = z;
            cameraTarget[3] = priority;
        }
    }

    /**
     * Priority 4 with the current position as the target. applyCamera snaps to it, so the view
     * stays put, and lower-priority targets set later in the same frame are ignored.
     */
    public static void lockCameraTarget() {
        setCameraTarget(cameraX, cameraY, 0, 4);
    }

    /**
     * A new shake is taken only once the current one has run out, so a running shake is never
     * restarted or replaced.
     */
    public static void shakeCamera(int offsetX, int offsetY, int duration) {
        if (hitCountA <= 0) {
            hitCountB = offsetX;
            hitCountC = offsetY;
            hitCountA = duration;
        }

    }

    public static void stopShake() {
        hitCountA = 0;
        hitCountB = 0;
        hitCountC = 0;
    }

    public static boolean isShaking() {
        return hitCountA > 0;
    }

    public final void applyCamera(int mode) {
        if (mode != -1 && mode != -2) {
            if (mode == 0) {
                // While paused the target is not followed, but clamping, shake and the view
                // rectangles below still update.
                if (!paused) {
                    pathX = cameraTarget[0];
                    pathY = cameraTarget[1];
                    pathZ = cameraTarget[2];
                    int targetMode;
                    switch (targetMode = cameraTarget[3]) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            int rate = 62;
                            if (Game.speedScaled) {
                                rate = 62 * Game.speedPercent / 100;
                            }

                            // At speedPercent 50 the rate is 31, so an X speed of 28 becomes 14
                            // and the Y limit is 31 * 28 / 62 = 14.
                            pathZ = pathZ * rate / 62;
                            int limitY = rate * 28 / 62;
                            // X moves at most pathZ per frame and Y at most limitY. Mode 6 keeps Y
                            // fixed. After the step, mode 1 snaps X to the target and mode 2 snaps
                            // Y.
                            tileSizeA = clamp(pathX - cameraX, pathZ);
                            tileSizeB = clamp(pathY - cameraY, limitY);
                            cameraX += tileSizeA;
                            if (targetMode == 6) {
                                cameraY = cameraY;
                            } else {
                                cameraY += tileSizeB;
                            }

                            if (targetMode == 1) {
                                cameraX = pathX;
                                break;
                            }
                            if (targetMode == 2) {
                                cameraY = pathY;
                            }
                            break;
                        // Modes 3 and 4 jump straight to the target. Mode 4 is the one
                        // lockCameraTarget sets.
                        case 3:
                        case 4:
                            cameraX = pathX;
                            cameraY = pathY;
                            break;
                        case 7:
                            if (!Game.isBlocked(0)) {
                                cameraX2 += frameIndex;
                                cameraY = 0;
                                cameraX = 0;
                                counter = (0 >> 8) + Viewport.originX;
                                groundLevel = (cameraY >> 8) + 75;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // With stage flag 0x10000 set, the map clamp, shake and view rectangles are
                // skipped, and the stored target and its priority are kept because
                // saveCameraTarget is not reached.
                if ((Game.stageFlags[Game.stageIndex] & 0x10000) != 0) {
                    return;
                }

                int mapWidth = Game.mapBounds[2];
                int mapHeight = Game.mapBounds[3];
                // Clamping at an edge also zeroes the last step, so the step records no movement
                // there.
                if (cameraX < 0) {
                    cameraX = 0;
                    tileSizeA = 0;
                } else if (cameraX > mapWidth - Screen.width) {
                    cameraX = mapWidth - Screen.width;
                    tileSizeA = 0;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                    tileSizeB = 0;
                } else if (cameraY > mapHeight - Screen.height) {
                    cameraY = mapHeight - Screen.height;
                    tileSizeB = 0;
                }

                // the shake offset flips direction every frame until the duration runs out
                if (hitCountB != 0 || hitCountC != 0) {
                    if (hitCountA > 0) {
                        hitCountB = -hitCountB;
                        hitCountC = -hitCountC;
                    } else {
                        hitCountB = 0;
                        hitCountC = 0;
                    }

                    --hitCountA;
                }

                // The shake offset is added after the map-edge clamp, so a shake can push the view
                // past the map edge. Each frame flips the sign before adding, so shakeCamera(3, 0,
                // 4) adds -3, +3, -3, +3 and then 0; with an even duration the offsets cancel out.
                cameraX += hitCountB;
                cameraY += hitCountC;
                scratchB[0] = cameraX;
                scratchB[1] = cameraY;
                scratchB[2] = cameraX + Screen.width;
                scratchB[3] = cameraY + Screen.height;
                // The same view rectangle in 1/256 units.
                scratchA[0] = scratchB[0] << 8;
                scratchA[1] = scratchB[1] << 8;
                scratchA[2] = scratchB[2] << 8;
                scratchA[3] = scratchB[3] << 8;
                // Shift binds looser than + and -, so each bound is the whole sum shifted by 8.
                // This rectangle extends a fixed 320 by 240 extent by 224 horizontally and 168
                // vertically, independent of Screen.width and Screen.height.
                rowCache[1] = cameraY - 168 << 8;
                rowCache[0] = cameraX - 224 << 8;
                rowCache[3] = cameraY + 240 + 168 << 8;
                rowCache[2] = cameraX + 320 + 224 << 8;
                posX = cameraX;
                posY = cameraY;
                saveCameraTarget();
                return;
            }

            if (mode == -2) {
                Entity.unregister(this);
            }
        } else {
            // Modes -1 and -2 only clear paused. Under stage flag 0x10000 they also recompute
            // counter and groundLevel from the camera. Other nonzero modes besides 0 do nothing.
            paused = false;
            if ((Game.stageFlags[Game.stageIndex] & 0x10000) != 0) {
                counter = (cameraX >> 8) + Viewport.originX;
                groundLevel = (cameraY >> 8) + 75;
                return;
            }
        }

    }

}
