public class Actor extends Entity {
    int kind;
    int action;
    int phase;
    int anchorX;
    int anchorY;

    private Animation game;

    // [0]=left, [1]=top, [2]=right, [3]=bottom
    int[] bounds = new int[4];

    private static byte[][] lookupTable = {{0, 1}, {0}, {0}, {0}, {0}, {0}};

    static int[] scratchA;
    static int cameraX;         // Camera position X
    static int cameraY;         // Camera position Y
    static boolean paused;
    static Actor cursor;

    final void runAction(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                setState(0);
                dispatch(5, -1, -1);
                // params[8] names the carried entity. Event 0 uses links[0] without a null check,
                // so this lookup must resolve.
                links[0] = Entity.findEntity(params[8]);
                return;

            case 0:
                // The linked entity is carried along with this one
                links[0].setPosition(posX, posY);
                switch (action) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        move();
                        collisionBox(0);
                        // 131072 is bit 17. While it is set, the stage ends once region[0] passes
                        // scratchA[2].
                        if (Engine.isFlagSet(131072)) {
                            collisionBox(-1);
                            if (region[0] > scratchA[2]) {
                                Engine.endStage();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 2:
                draw();
                return;

            case 4:
                switch (action) {
                    case 0:
                    case 3:
                        resetMotion();
                        setAnimation(params[5], -1);
                        return;
                    case 1:
                        setAnimation(params[5] + 2, -1);
                        // This equals params[9] * 128 for either sign, which is half a pixel per
                        // unit in 1/256 units. For example, 5 gives 640 and -3 gives -384.
                        setSpeed((params[9] % 2 == 0 ? 0 : 128) + (params[9] >> 1 << 8), 0);
                        break;
                    case 2: {
                        // Uses the same half-pixel scaling as action 1, taken from params[10].
                        int speed = (params[10] % 2 == 0 ? 0 : 128) + (params[10] >> 1 << 8);
                        setAnimation(params[5] + 1, -1);
                        setSpeed(speed, 0);
                        return;
                    }
                    default:
                        break;
                }
                return;

            case 5:
                // The hitbox is rebuilt only while bit 17 is clear, and flag 1 selects the higher
                // box.
                if (!Engine.isFlagSet(131072)) {
                    Entity.resetRect(bounds);
                    if (hasFlag(1)) {
                        bounds[0] = -90;
                        bounds[1] = -70;
                        bounds[2] = -30;
                        bounds[3] = -30;
                        setHitbox(bounds);
                        return;
                    }
                    bounds[0] = -80;
                    bounds[1] = -50;
                    bounds[2] = 0;
                    bounds[3] = -20;
                    setHitbox(bounds);
                }
                break;

            default:
                break;
        }
    }

    // Rope stretched horizontally between posX and posX + params[4]
    final void runRope(int event, int p1, int p2) {
        // This is read once, before the switch, so event 5 rewriting bounds has no effect on this
        // call.
        int ropeY = bounds[1];
        rope: switch (event) {
            case -2:
            case -1:
                setState(0);
                dispatch(5, p1, p2);
                return;

            case 0:
                updateBase();
                switch (action) {
                    case 0: {
                        OpcodeRewriter player = OpcodeRewriter.instance2;
                        // params[4] is a signed length in pixels, and left/right are ordered
                        // whichever way it points. For example, -40 gives left = posX - 10240 and
                        // right = posX.
                        int left = params[4] > 0 ? posX : posX + (params[4] << 8);
                        int right = params[4] < 0 ? posX : posX + (params[4] << 8);
                        // The rope is grabbed when the vertical segment swept by the player's top
                        // edge this tick crosses the rope line. Kind 2 additionally needs this
                        // rope's phase above 5.
                        if ((player.kind == 2 && phase > 5 || player.kind == 6)
                                && Engine.segmentsIntersect(left, ropeY, right, ropeY, player.posX,
                                        player.anchorY + (player.bounds[1] - player.posY), player.posX, player.bounds[1]) == 1) {
                            setState(1);
                            // 5120 is 20 pixels, and the player is kept at least that far inside
                            // each end.
                            if (player.posX < left + 5120) {
                                player.moveToX(left + 5120);
                            } else if (player.posX > right - 5120) {
                                player.moveToX(right - 5120);
                            }
                        }
                        break rope;
                    }

                    case 1: {
                        OpcodeRewriter player = OpcodeRewriter.instance2;
                        // The rope drops back to action 0 as soon as the player's kind is not 11.
                        if (player.kind != 11) {
                            setState(0);
                            break rope;
                        }
                        int left = params[4] > 0 ? posX : posX + (params[4] << 8);
                        int right = params[4] < 0 ? posX : posX + (params[4] << 8);
                        left += 5120;
                        right -= 5120;
                        int x = player.posX;
                        // A rope shorter than about 40 pixels leaves left past right after
                        // trimming. min/max keep the range test valid in that case.
                        int low = Math.min(left + 1, right - 1);
                        int high = Math.max(left + 1, right - 1);
                        // Stop the player at either end of the rope
                        if (!(x >= low && x <= high)) {
                            // Only the end the player is moving toward is clamped, so the player
                            // can still move away from it.
                            if (player.speedX < 0) {
                                if (player.posX <= left) {
                                    player.moveToX(left);
                                    player.speedX = 0;
                                    if (player.action == 222) {
                                        player.setAnimation(60, -1);
                                    } else {
                                        player.setAnimation(12, -1);
                                    }
                                }
                            } else if (player.speedX > 0 && player.posX >= right) {
                                player.moveToX(right);
                                player.speedX = 0;
                                if (player.action == 222) {
                                    player.setAnimation(60, -1);
                                } else {
                                    player.setAnimation(12, -1);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                return;

            case 2:
                switch (action) {
                    case 0:
                        // Three 1-pixel lines in different colours, stacked downward, give the
                        // rope its thickness.
                        Engine.graphics.setColor(11567153);
                        Engine.drawLine(Engine.graphics, (posX >> 8) - cameraX, (posY >> 8) - cameraY,
                                (posX >> 8) + params[4] - cameraX, (posY >> 8) - cameraY);

                        Engine.graphics.setColor(7163165);
                        Engine.drawLine(Engine.graphics, (posX >> 8) - cameraX, (posY >> 8) - cameraY + 1,
                                (posX >> 8) + params[4] - cameraX, (posY >> 8) - cameraY + 1);

                        Engine.graphics.setColor(3941120);
                        Engine.drawLine(Engine.graphics, (posX >> 8) - cameraX, (posY >> 8) - cameraY + 2,
                                (posX >> 8) + params[4] - cameraX, (posY >> 8) - cameraY + 2);
                        break;

                    case 1: {
                        // Rope sags down to where the player hangs
                        int sagX = centerXOf(OpcodeRewriter.instance2.bounds);
                        int sagY = bounds[1] + 2560;

                        int line = 0;
                        for (int i = 0; i < 3; i++) {
                            if (i == 0) {
                                Engine.graphics.setColor(7163165);
                            } else if (i == 1) {
                                Engine.graphics.setColor(11567153);
                            } else {
                                Engine.graphics.setColor(3941120);
                            }

                            Engine.drawLine(Engine.graphics, (posX >> 8) - cameraX, (ropeY >> 8) - cameraY + line,
                                    (sagX >> 8) - cameraX, (sagY >> 8) - cameraY + line);
                            Engine.drawLine(Engine.graphics, (sagX >> 8) - cameraX, (sagY >> 8) - cameraY + line,
                                    (posX >> 8) + params[4] - cameraX, (ropeY >> 8) - cameraY + line);
                            line++;
                        }
                        return;
                    }

                    default:
                        break;
                }
                break;

            case 4:
                switch (action) {
                    case 1: {
                        OpcodeRewriter.instance2.setMode(11, 221);
                        OpcodeRewriter.instance2.setAnimation(60, -1);
                        int centerY = centerYOf(OpcodeRewriter.instance2.collisionBox(-1));
                        // 12800 is 50 pixels right of viewOriginX. Y is the centre of the player's
                        // collision box.
                        OpcodeRewriter.instance2.placeAt(Engine.viewOriginX + 12800, centerY);
                        OpcodeRewriter.instance2.resetMotion();
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 5:
                // The hitbox is local and in pixels, while region is absolute and in 1/256 units.
                // Facing left mirrors only the hitbox.
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = params[4];
                bounds[3] = params[5];

                if (isFacingLeft()) {
                    bounds[0] = -params[4];
                    bounds[2] = 0;
                }

                setHitbox(bounds);

                refreshBounds();

                region[0] = posX;
                region[1] = posY;
                region[2] = posX + (params[4] << 8);
                region[3] = posY + (params[5] << 8);
                return;

            default:
                break;
        }
    }

    /**
     * Rock-fall zone. Batches of rocks are thrown while the player overlaps the area.
     */
    final void runMove(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                // The area is built first because action 0 tests overlap against it.
                runMove(5, -1, -1);
                setState(0);

                vars[0] = params[10];
                vars[1] = params[11];
                return;

            case 0:
                switch (action) {
                    case 0:
                        if (Entity.overlaps(OpcodeRewriter.instance2.bounds, bounds)) {
                            setState(1);
                            return;
                        }
                        break;

                    case 1:
                        // vars[2] counts ticks and vars[1] is the interval, so a batch is thrown
                        // every vars[1] ticks. vars[0] is reused as the batch size.
                        if (vars[2] >= vars[1]) {
                            vars[0] = Engine.random(1, params[10] + 1);

                            if (OpcodeRewriter.instance2.offsetTable == null) {
                                // A single probe is made once, kept on the player, and reused for
                                // every trajectory.
                                OpcodeRewriter.instance2.offsetTable = spawn(0, 0, 0, 0, 0, 0, 0, 0x30 | flags & 1, 0, true, this);
                            }

                            Actor probe = OpcodeRewriter.instance2.offsetTable;

                            for (int i = 0; i < vars[0]; i++) {
                                // `+` binds tighter than `<<`, so the camera position and the
                                // random pixel offset are added first and then shifted into 1/256
                                // units together.
                                int startX = cameraX + Engine.random(Constants2.leftEdge, 320) << 8;
                                int startY = cameraY << 8;
                                probe.setPosition(startX, startY);
                                probe.setVelocity(-1792, 3840);
                                probe.setAcceleration(0, 512);

                                // Advance the probe until it passes the bottom of the area
                                while (probe.posY <= bounds[3]) {
                                    probe.anchorX = probe.posX;
                                    probe.anchorY = probe.posY;
                                    probe.move();
                                }

                                int hitY = bounds[3];
                                // Interpolating linearly between the anchor and the probe gives
                                // the X where the path crosses bounds[3].
                                int hitX = (hitY - probe.anchorY) * (probe.posX - probe.anchorX) / (probe.posY - probe.anchorY) + probe.anchorX;

                                // The rock starts at that crossing with the probe's velocity and
                                // acceleration. Its vars[0..3] record the start point and the
                                // crossing point.
                                Entity rock = spawn(hitX, hitY, -1792, 3840, 0, 512, 4, 12, 3, true, this);
                                rock.vars[0] = startX;
                                rock.vars[1] = startY;
                                rock.vars[2] = hitX;
                                rock.vars[3] = hitY;
                            }
                            vars[2] = 0;
                        }

                        vars[2]++;

                        if (!Entity.overlaps(OpcodeRewriter.instance2.bounds, bounds)) {
                            setState(0);
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 4:
                return;

            case 5:
                Entity.resetRect(bounds);
                bounds[0] = posX;
                // The area is absolute, in 1/256 units, and spans params[6] by params[7] pixels
                // from the position.
                bounds[2] = bounds[0] + (params[6] << 8);
                bounds[1] = posY;
                bounds[3] = bounds[1] + (params[7] << 8);
                break;

            default:
                break;
        }
    }

    // Swinging chain; vars[1] holds the angle, vars[0] its angular speed
    final void runAi(int type, int p1, int p2) {
        switch (type) {
            case -2:
            case -1:
                // vars[4] is the link count, vars[3] is the last link of the swing, vars[9] counts
                // the rigid links above the swing, and vars[8] is the angle limit before shifting
                // by 8.
                vars[4] = params[8];
                vars[0] = 0;
                vars[1] = 0;
                vars[9] = 0;

                links[0] = Entity.findEntity(params[10]);
                initLinks();

                runAi(5, -1, -1);

                vars[5] = 5;
                vars[6] = 2;
                vars[8] = 32;
                vars[7] = 1;

                // A chain linked to a type 24 entity is one of a pair. It starts tilted ±16384
                // toward its partner and enters action 2. Any other link gives a single chain with
                // a narrower limit. With no link, no state is set here.
                if (links[0] != null) {
                    if (links[0].type == 24) {
                        if (links[0].posX - posX > 0) {
                            vars[1] = 16384;
                        } else {
                            vars[1] = -16384;
                        }
                        setState(2);
                        return;
                    }
                    vars[7] = 2;
                    vars[5] = 1;
                    vars[6] = 1;
                    vars[8] = 16;
                    setState(0);
                    return;
                }
                break;

            case 0:
                updateBase();

                switch (action) {
                    case 0:
                        applyDrag();

                        if (OpcodeRewriter.instance2.kind == 2 && OpcodeRewriter.instance2.links[4] != this && phase >= 8) {
                            Entity player = OpcodeRewriter.instance2;
                            int targetStep;

                            // The player cannot grab while above the pivot.
                            if (player.posY < posY) {
                                targetStep = -1;
                            } else {
                                int[] playerBox = player.collisionBox(0);
                                if (Entity.overlaps(region, playerBox) && bounds[3] > 1) {
                                    int angle = vars[1] >> 8;
                                    Engine.sin(Engine.rightAngle - angle);
                                    Engine.sin(angle);

                                    // Chain link nearest to the player
                                    int stepIndex = (player.posY - posY - (params[9] << 8)) / (params[9] << 8);
                                    if (stepIndex < 0) {
                                        stepIndex = 0;
                                    }

                                    if (stepIndex > vars[4] - 2) {
                                        stepIndex = vars[4] - 2;
                                    }

                                    // The index is rounded down to an even link. If vars[4] < 2,
                                    // the clamp goes negative and no grab happens.
                                    targetStep = stepIndex < 0 ? -1 : stepIndex & 0xfffe;
                                } else {
                                    targetStep = -1;
                                }
                            }

                            if (targetStep >= 0) {
                                vars[3] = targetStep;
                                setState(1);
                            }
                        }
                        clampSpeed();
                        return;

                    case 1:
                        if (OpcodeRewriter.instance2.kind == 14) {
                            setState(0);
                            return;
                        }
                        applyDrag();

                        if (OpcodeRewriter.instance2.links[4] == this) {
                            OpcodeRewriter.instance2.sendEvent(2036, -1, this);
                        }

                        if (OpcodeRewriter.instance2.links[4] == this) {
                            followTarget(OpcodeRewriter.instance2);
                        }

                        // A type 25 weight hangs at the chain's end. Its position adds the rigid
                        // part, then the swing along the angle, then the remaining vars[4] -
                        // vars[3] links straight down.
                        if (links[0] != null && links[0].type == 25) {
                            Actor weight = (Actor) links[0];
                            weight.anchorX = weight.posX;
                            weight.anchorY = weight.posY;
                            int rigidLength = vars[9] * params[9] << 8;
                            int swingLength = (vars[3] - vars[9]) * params[9];
                            int angle = vars[1] >> 8;
                            int offsetX = swingLength * Engine.sin(Engine.rightAngle - angle);
                            int offsetY = swingLength * Engine.sin(angle);

                            weight.setPosition(posX + offsetX, posY + offsetY + rigidLength + ((vars[4] - vars[3]) * params[9] << 8));
                        }
                        clampSpeed();
                        break;

                    case 2: {
                        vars[3] = params[8];

                        int leftLine = (links[0].posX + posX >> 1) - 5120;
                        int rightLine = (links[0].posX + posX >> 1) + 5120;
                        Actor blocker = null;

                        // Every entry in Entity.entities must be an Actor, or the cast throws.
                        for (int i = 0; i < Entity.entityCount; i++) {
                            Actor other = (Actor) Entity.entities[i];
                            // (1 << p) & 1 is nonzero only when params[6] % 32 == 0, because Java
                            // masks shift counts to five bits.
                            if ((1 << other.params[6] & 1) != 0
                                    && Entity.segmentHitsRect(other.anchorX, other.anchorY, other.posX, other.posY, leftLine, posY, rightLine - leftLine, 4)) {
                                blocker = other;
                                break;
                            }
                        }

                        if (blocker != null) {
                            setState(0);
                            // Cutting drops both chains to action 0 and lengthens them by half, so
                            // 10 links become 15.
                            vars[4] = vars[4] * 3 / 2;
                            vars[3] = vars[4];
                            ((Actor) links[0]).setState(0);
                            links[0].vars[4] = links[0].vars[4] * 3 / 2;
                            links[0].vars[3] = links[0].vars[4];
                            return;
                        }
                        break;
                    }

                    default:
                        break;
                }
                return;

            case 2: {
                int angle = vars[1] >> 8;
                int deltaX = params[9] * Engine.sin(Engine.rightAngle - angle);
                int deltaY = params[9] * Engine.sin(angle);
                int normalLength = vars[3];
                int fixedLength = vars[4];
                int curr = vars[9];

                int startX = drawX << 8;
                int startY = drawY << 8;

                // With no horizontal step, the angled run is skipped, except at index 1 when there
                // are no rigid links.
                if (deltaX == 0) {
                    normalLength = 1;
                }

                frame.drawFrame(Engine.graphics, params[5], 0, drawX, drawY, flags & 3, 0, 0);

                startY += params[9];

                // Links hanging straight down
                int lineIndex;
                for (lineIndex = 1; lineIndex <= curr; lineIndex++) {
                    frame.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, flags & 3, 0, 0);
                    startY += params[9] << 8;
                }

                // Links following the swing angle
                for (; lineIndex <= normalLength; lineIndex++) {
                    frame.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, flags & 3, 0, 0);
                    startX += deltaX;
                    startY += deltaY;
                }

                // Single or unlinked chains outside action 2 draw four extra links.
                if (action != 2 && (links[0] == null || links[0].type == 24)) {
                    fixedLength += 4;
                }

                // Remaining links hanging straight down
                for (; lineIndex <= fixedLength; lineIndex++) {
                    frame.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, flags & 3, 0, 0);
                    startY += params[9] << 8;
                }
                return;
            }

            case 4:
                switch (action) {
                    case 0:
                        runAi(5, -1, -1);
                        return;

                    case 1:
                        // On grab, the swing is pushed toward the player's facing by 256 in angle
                        // and 512 in speed.
                        if (OpcodeRewriter.instance2.isFacingLeft()) {
                            vars[1] -= 256;
                            vars[0] -= 512;
                        } else {
                            vars[1] += 256;
                            vars[0] += 512;
                        }

                        followTarget(OpcodeRewriter.instance2);
                        OpcodeRewriter.instance2.sendEvent(2037, -1, this);
                        break;

                    default:
                        break;
                }
                return;

            case 5:
                Engine.copyRect(region, bounds);
                // This raises the bottom edge by four link lengths. For example, params[9] = 8
                // gives 8192.
                bounds[3] -= params[9] << 8 << 2;
                return;

            default:
                // Event 2001 sets Entity.signal only while in action 2.
                if (type == 2001 && action == 2) {
                    Entity.signal = 1;
                }
                break;
        }
    }

    /**
     * One pendulum step: the angle vars[1] advances by twice the speed vars[0], and the speed
     * drops by twice sin(rightAngle - angle). A chain at rest, with both values zero, is left
     * untouched.
     */
    private void applyDrag() {
        if (vars[0] != 0 || vars[1] != 0) {
            vars[1] += vars[0] << 1;
            // vars[1] / 256 truncates toward zero, whereas >> 8 elsewhere rounds down. For
            // example, -300 gives -1 here and -2 there.
            vars[0] -= Engine.sin(Engine.rightAngle - vars[1] / 256) << 1;

            int oldSign = vars[2];
            vars[2] = vars[1] > 0 ? -1 : 1;

            // Each time the angle changes side, vars[2] flips and the speed loses an eighth, so
            // 800 becomes 700.
            if (oldSign != vars[2]) {
                vars[0] -= vars[0] / 8;
            }
        }
    }

    /**
     * Places the target at the end of the swinging part. Unlike the weight, the links below
     * vars[3] are not added.
     */
    private void followTarget(Entity target) {
        int rigidLength = vars[9] * params[9] << 8;
        int swingLength = (vars[3] - vars[9]) * params[9];
        int angle = vars[1] >> 8;
        int deltaX = swingLength * Engine.sin(Engine.rightAngle - angle);
        int deltaY = swingLength * Engine.sin(angle);

        target.posX = posX + deltaX;
        target.posY = posY + deltaY + rigidLength;
    }

    /**
     * Limits the angle vars[1] to ±(vars[8] << 8) and stops the swing at the limit. For example,
     * vars[8] = 32 gives ±8192.
     */
    private void clampSpeed() {
        if (vars[1] < -(vars[8] << 8)) {
            vars[1] = -(vars[8] << 8);
            vars[0] = 0;
        }

        if (vars[1] > vars[8] << 8) {
            vars[1] = vars[8] << 8;
            vars[0] = 0;
        }

        // When both angle and speed are within 64, they snap to rest, which also makes applyDrag
        // skip the chain.
        if (vars[1] < 64 && vars[1] > -64 && vars[0] < 64 && vars[0] > -64) {
            vars[0] = 0;
            vars[1] = 0;
        }
    }

    /**
     * Trap: action 0 waits for overlap with the player, 1 plays the next animation, 2 strikes, and
     * 3 keeps hurting while overlapped.
     */
    final void runCollision(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                setState(0);
                collisionBox(0);
                return;

            case 0:
                switch (action) {
                    case 0:
                        if (Entity.overlaps(bounds, OpcodeRewriter.instance2.bounds)) {
                            setState(1);
                        }
                        break;

                    case 1:
                        stepAnimation();
                        break;

                    case 2:
                        stepAnimation();
                        if (Entity.overlaps(bounds, OpcodeRewriter.instance2.bounds)) {
                            OpcodeRewriter.instance2.countHit(16384);
                        }
                        break;

                    case 3:
                        if (Entity.overlaps(bounds, OpcodeRewriter.instance2.bounds)) {
                            OpcodeRewriter.instance2.countHit(16384);
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 2:
                draw();
                break;

            case 4:
                switch (action) {
                    case 0:
                        setAnimation(params[5], -1);
                        break;

                    case 1:
                        setAnimationNext(params[5] + 1, 2);
                        break;

                    case 2:
                        // The strike hits an already-overlapping player once on entry. Action 2's
                        // update then repeats the hit on every tick of overlap.
                        setAnimationNext(params[5] + 2, 3);
                        Engine.playSound(11);

                        if (Entity.overlaps(bounds, OpcodeRewriter.instance2.bounds)) {
                            OpcodeRewriter.instance2.sendEvent(2040, -1, this);
                            OpcodeRewriter.instance2.countHit(16384);
                        }
                        break;

                    case 3:
                        setAnimation(params[5] + 3, -1);

                        if (Entity.overlaps(bounds, OpcodeRewriter.instance2.bounds)) {
                            OpcodeRewriter.instance2.countHit(16384);
                        }
                        break;

                    default:
                        break;
                }
                return;

            default:
                break;
        }
    }
}
