public class Actor extends Entity {

    int[] bounds = new int[4];
    int kind;
    int action;
    int phase;
    int marker;
    int timer;
    private Animation game;
    int anchorX;
    int anchorY;
    private static int tileSizeB;
    static int[] scratchA;
    /**
     * Filled by computeCameraTarget; handleDoor reads only slots 0 and 1.
     */
    private static int[] cameraTarget = new int[5];
    static Actor currentActor;
    static Actor instance;
    /**
     * In whole units; kind 16 shifts it left by 8 before placing.
     */
    static int cameraX;
    /**
     * Linked effects are hidden or removed once their depth falls below this value.
     */
    static int cameraX2;

    private Actor spawnLinked(Entity source, Entity owner, int kind, int sprite, int layer, boolean randomOffset) {
        Actor spawned = spawnAt(kind, sprite, layer);
        // The frame rect is read after spawnAt, so nothing the spawn does with the shared
        // Entity.tmpRect can overwrite it before use.
        getFrameRect(Entity.tmpRect, 2);
        if (source != null) {
            // Only the half of the frame rect on one side of its middle is kept, chosen by
            // comparing with source, and the spawn is turned to match.
            if (this.y > source.y) {
                Entity.tmpRect[2] = midX(Entity.tmpRect);
                spawned.faceLeft();
            } else {
                Entity.tmpRect[0] = midX(Entity.tmpRect);
                spawned.faceRight();
            }
        }
        if (randomOffset) {
            // The horizontal offset is scaled by << 6 and the vertical by << 8. Without
            // randomOffset the spawn keeps whatever offset it already has.
            spawned.offset[0] = (Engine.random(Entity.tmpRect[0], Entity.tmpRect[2] + 1) << 6);
            spawned.offset[1] = (Engine.random(10, Entity.tmpRect[3] - Entity.tmpRect[1]) << 8);
        }
        spawned.targets[0] = owner;
        spawned.moveTo(spawned.y + spawned.offset[0], spawned.z + spawned.offset[1], depth);
        spawned.addProperty(65536);
        return spawned;
    }

    /**
     * The new actor is owned by this actor.
     */
    public final Actor chainActor(Entity source, int kind, int sprite, int layer, boolean randomOffset) {
        return spawnLinked(source, this, kind, sprite, layer, randomOffset);
    }

    public final Actor createEntity(int kind, int sprite, int layer, int x, int y, int flags) {
        short[] ss;
        (ss = new short[11])[0] = 16;
        ss[1] = -1;
        ss[2] = (short) (x >> 8);
        ss[3] = (short) (y >> 8);
        ss[6] = (short) flags;
        ss[7] = (short) kind;
        ss[4] = (short) sprite;
        // The created entity is ordered one step after this actor.
        ss[8] = (short) (order + 1);
        ss[5] = (short) layer;
        ss[9] = -1;
        int mode;
        // Option 8 takes precedence: with it, sprites 3 and 8 get mode 1. Only without it does
        // option 2 give sprite 3 mode 2.
        if (Engine.hasOption(8)) {
            if (sprite == 3 || sprite == 8) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else if (Engine.hasOption(2) && sprite == 3) {
            mode = 2;
        } else {
            mode = 0;
        }
        ss[10] = (short) mode;
        Actor created;
        (created = (Actor) Entity.create(16, ss)).dispatch(-1, 0, 0);
        created.targets[0] = this;
        return created;
    }

    public final Actor spawnAt(int kind, int sprite, int layer) {
        return createEntity(kind, sprite, layer, y, z, 0);
    }

    public final void spawnAtHero() {
        Entity effect;
        (effect = spawnAt(14, 6, 10)).params[2] = (short) (Entity.hero.y >> 8);
        effect.params[3] = (short) (Entity.hero.z >> 8);
        effect.y = Entity.hero.y;
        effect.z = Entity.hero.z;
        Engine.playSound(35);
    }

    private void spawnAtPosition(int x, int y, int layer) {
        Entity effect;
        (effect = spawnAt(6, 5, layer)).params[2] = (short) (x >> 8);
        effect.params[3] = (short) (y >> 8);
        effect.y = x;
        effect.z = y;
    }

    public final Actor spawnOverlay() {
        Actor overlay;
        (overlay = spawnAt(103, 15, 31)).targets[0] = null;
        overlay.setLayer(225);
        overlay.loopAnimation(31);
        overlay.addFlag(268435456);
        return overlay;
    }

    final void handleAction(int code, int arg1, int arg2) {
        switch (code) {
            case -2:
            case -1: {
                setFrame(-1);
                drawMode = params[10];
                // Only code -1 sets marker; -2 runs the same setup without it.
                if (code == -1) {
                    marker = -86065491;
                }
                if (isMirrored()) {
                    addFlag(1048576);
                }
                // Area and bounds are built before the first state is set.
                handleAction(5, -1, -1);
                setState(1);
                if (params[7] == 15) {
                    // Kind 15 starts with either a short countdown of 1000 on a low roll or one of
                    // 10000 to 15000.
                    if (Engine.random(0, 10) < 4) {
                        setCountdown(1000);
                    } else {
                        setCountdown(Engine.random(10000, 15000));
                    }
                } else if (params[7] == 103) {
                    Actor other;
                    // Entity.actors is scanned up to the first null, so it must stay
                    // null-terminated with no gaps. An actor after a null slot gets no event.
                    for (int i = 0; (other = (Actor) Entity.actors[i]) != null; i++) {
                        if (!other.isDead() && other.hasTarget(-1)) {
                            other.sendEvent(2026, -1, this);
                        }
                    }
                } else if (params[7] == 23) {
                    addFlag(2097152);
                    setVariant(0);
                } else if (params[7] == 22) {
                    applySetting(Engine.settings[19]);
                    playAnimation(1, -1);
                    drawMode = 0;
                    placeAt(currentActor.y, currentActor.z);
                }
                // Setup always ends with no target.
                targets[0] = null;
                return;
            }
            case 0: {
                tick();
                switch (this.params[7]) {
                    case 0:
                        switch (this.action) {
                            case 1:
                                if (Entity.contains(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, this.area)
                                        && (OpcodeRewriter.instance2.action == 51 || OpcodeRewriter.instance2.action == 202 || OpcodeRewriter.instance2.action == 203)) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                flushPending();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                        switch (this.action) {
                            case 1:
                                if (Entity.distance(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, this.y, this.z) <= 80) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                if (this.params[7] == 1) {
                                    flushPending();
                                } else if (this.params[7] == 2 && isAnimationDone()) {
                                    remove();
                                }
                                break;
                            case 3:
                                flushPending();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Kind 14 follows the anchor of OpcodeRewriter.instance2 and is removed once
                    // its animation ends.
                    case 14:
                        placeAt(OpcodeRewriter.instance2.getAnchor().y, OpcodeRewriter.instance2.getAnchor().z);
                        // fall through
                    case 3:
                    case 13:
                    case 101:
                        if (isAnimationDone()) {
                            remove();
                        }
                        break;
                    case 4:
                    case 5:
                    case 100:
                        if (this.targets[0] != null) {
                            addFlag(this.targets[0].flags & 3);
                        }
                        if (!Engine.isPlaying()) {
                            placeAt(this.targets[0].y, this.targets[0].z);
                        } else if (this.targets[0] != null) {
                            if (hasProperty(524288)) {
                                moveTo(this.targets[0].y + this.offset[0], this.targets[0].z + this.offset[1], this.targets[0].depth + 256);
                            } else {
                                moveTo(this.targets[0].y + this.offset[0], this.targets[0].z + this.offset[1], this.targets[0].depth - 256);
                            }
                        } else {
                            direction = OpcodeRewriter.instance2.direction;
                            applyDirection();
                        }
                        // While its animation runs, the actor is kept unless its depth drops below
                        // cameraX2 or play stops. After that it is hidden, or removed if it
                        // carries property 65536, which spawnLinked always adds.
                        if (!isAnimationDone() && (depth >= cameraX2 || !Engine.isPlaying())) {
                            break;
                        }
                        if (!hasProperty(65536)) {
                            addFlag(16);
                            break;
                        }
                        remove();
                        break;
                    case 6:
                        // Kind 6 is removed once phase exceeds 10.
                        if (this.phase > 10) {
                            remove();
                        }
                        break;
                    case 7:
                        addFlag(this.targets[0].flags & 3);
                        this.y = this.targets[0].y;
                        // 5120 + 2560 = 7680, which is 30 whole units above the target.
                        this.z = this.targets[0].z - 5120 - 2560;
                        break;
                    case 8:
                        if (!OpcodeRewriter.instance2.hasProperty(32)) {
                            addFlag(16);
                            break;
                        }
                        // blink while the hero has property 32
                        if (Engine.ticks % 1000 > 500) {
                            addFlag(16);
                        } else {
                            removeFlag(16);
                        }
                        setLayer(259);
                        break;
                    case 9:
                        switch (this.action) {
                            case 1:
                                // Action 1 switches when either bit of 0xc0000 is set in
                                // findInArea's result.
                                if ((findInArea(2, this.bounds, null) & 0xc0000) != 0) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                flushPending();
                                break;
                            case 3:
                                updatePhysics();
                                if (Entity.overlaps(Actor.currentActor.area, this.area)) {
                                    setState(4);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (this.action) {
                            case 1:
                                // currentActor is claimed when its bounds overlap this area and it
                                // has no target still overlapping. If a different overlapping
                                // target holds it, this actor becomes that target's target
                                // instead.
                                if (Entity.overlaps(Actor.currentActor.bounds, this.area)) {
                                    if (Actor.currentActor.targets[0] == null || !Entity.overlaps(Actor.currentActor.targets[0].area, this.area)) {
                                        Actor.currentActor.targets[0] = this;
                                    } else if (Actor.currentActor.targets[0] != this) {
                                        Actor.currentActor.targets[0].targets[0] = this;
                                    }
                                }
                                break;
                            case 2:
                                flushPending();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (this.action) {
                            case 1:
                                if ((findInArea(2, this.bounds, null) & 0xc0000) != 0) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                flushPending();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        break;
                    case 15:
                        if (this.action == 1) {
                            // In action 1, each tick the roll passes with a chance of about timer
                            // in 1000.
                            if (Engine.random(0, 1000) < this.timer) {
                                setState(2);
                            }
                        } else if (this.action == 2) {
                            // A dead helper is forgotten and timer restarts at 0, so a new helper
                            // can spawn only once timer again exceeds spawnThreshold().
                            if (this.targets[0] != null && ((Actor) this.targets[0]).isDead()) {
                                this.targets[0] = null;
                                this.timer = 0;
                            }
                            // A helper spawns only in hard mode and only while none is linked.
                            // Spawning also sets a countdown of 25000 to 30000.
                            if (this.timer > spawnThreshold() && this.targets[0] == null && Engine.hardMode) {
                                setCountdown(Engine.random(25000, 30000));
                                int helperType = Engine.random(0, 10) < 3 ? 26 : 3;
                                // The helper starts one screen width to the side of
                                // OpcodeRewriter.instance2, on the side chosen by isAbove.
                                int spawnX = OpcodeRewriter.instance2.y + (isAbove(OpcodeRewriter.instance2) ? -1 : 1) * (Screen.width << 8);
                                int spawnY = this.z - 40;
                                Entity helper;
                                (helper = createFromTemplate(helperType, spawnX, spawnY, 65536, -80, -60, 160, 60)).targets[0] = this;
                                helper.dispatch(-1, -1, -1);
                                this.targets[0] = helper;
                            }
                            getAttackRect(Entity.tmpRect, 0);
                            if (!Entity.isEmptyRect(Entity.tmpRect)) {
                                if (this.order >= OpcodeRewriter.instance2.order) {
                                    createEntity(13, 28, 39, this.y, this.z, 128).setLayer(221);
                                }
                                // alertLevel grows by one on each tick the attack rect is
                                // non-empty, capped at 200.
                                if (Engine.hardMode && Engine.alertLevel < 200) {
                                    Engine.alertLevel++;
                                }
                            }
                        }
                        break;
                    case 16: {
                        boolean rightIsDead = false;
                        boolean leftIsDead = false;
                        Actor other;
                        // Any live actor on screen clears both flags and ends the scan. Otherwise
                        // a flag is set by a live off-screen actor with property 65536 that lies
                        // on the same side of OpcodeRewriter.instance2 as params[2].
                        for (int i = 0; (other = (Actor) Entity.actors[i]) != null; i++) {
                            if (!other.isDead()) {
                                if (Entity.isVisible(other.bounds)) {
                                    rightIsDead = false;
                                    leftIsDead = false;
                                    break;
                                }
                                if (this.params[2] < OpcodeRewriter.instance2.y >> 8 && !rightIsDead
                                        && other.y < OpcodeRewriter.instance2.y && other.hasProperty(65536)) {
                                    rightIsDead = true;
                                } else if (this.params[2] > OpcodeRewriter.instance2.y >> 8 && !leftIsDead
                                        && other.y > OpcodeRewriter.instance2.y && other.hasProperty(65536)) {
                                    leftIsDead = true;
                                }
                            }
                        }
                        // The actor is shown 40 units inside the screen edge on the matching side,
                        // and hidden otherwise.
                        if ((rightIsDead && this.params[2] < OpcodeRewriter.instance2.y >> 8)
                                || (leftIsDead && this.params[2] > OpcodeRewriter.instance2.y >> 8)) {
                            // The shift applies to the whole sum because + binds tighter than <<.
                            // cameraX is in whole units, so cameraX 100 on the first side gives
                            // (100 + 40) << 8 = 35840.
                            placeAt(cameraX + (rightIsDead ? 40 : Screen.width - 40) << 8, this.z);
                            removeFlag(16);
                        } else {
                            addFlag(16);
                        }
                        break;
                    }
                    case 19:
                        switch (this.action) {
                            case 1:
                                if ((findInArea(32, this.bounds, null) & 0xc0000) != 0) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                remove();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        // Kind 21 does nothing while tileSizeB is 1.
                        if (OpcodeRewriter.instance2.tileSizeB != 1) {
                            if (Entity.contains(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, this.bounds)) {
                                if (OpcodeRewriter.instance2.updateActionState()) {
                                    OpcodeRewriter.instance2.showCursor(this.y, this.z - 20480, 81);
                                    Entity.showHint(8);
                                    if (Engine.isKeyPressed(32) || Engine.isKeyPressed(16384)) {
                                        // Event 2054 is sent only when OpcodeRewriter.instance2 is
                                        // of kind 1.
                                        if (OpcodeRewriter.instance2.kind == 1) {
                                            OpcodeRewriter.instance2.sendEvent(2054, -1, this);
                                            OpcodeRewriter.instance2.hideCursor();
                                        }
                                    }
                                }
                            } else if (Entity.contains(OpcodeRewriter.instance2.anchorX, OpcodeRewriter.instance2.anchorY, this.bounds)) {
                                if (!Entity.contains(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, this.bounds)) {
                                    OpcodeRewriter.instance2.hideCursor();
                                }
                            }
                        }
                        break;
                    case 22:
                        placeAt(Actor.currentActor.y, this.z);
                        break;
                    case 102:
                        if (this.targets[0] != null) {
                            Actor target = (Actor) this.targets[0];
                            // The >> 2 applies to the height difference, so the point sits a
                            // quarter of the target's height above its centre. A height of 4096
                            // gives 1024.
                            placeAt(target.getCenterX(), target.getCenterY() - (target.bounds[3] - target.bounds[1] >> 2));
                        }
                        break;
                    case 103: {
                        // Kind 103 follows target 0. On every tick the attack rect is non-empty,
                        // it sends event 2027 to each live actor with hasTarget(-1).
                        placeAt(Entity.targetX(0), Entity.targetY(0));
                        OpcodeRewriter.instance2.getAttackRect(Entity.tmpRect, 2);
                        if (!Entity.isEmptyRect(Entity.tmpRect)) {
                            Actor other;
                            for (int i = 0; (other = (Actor) Entity.actors[i]) != null; i++) {
                                if (!other.isDead() && other.hasTarget(-1)) {
                                    other.sendEvent(2027, -1, this);
                                }
                            }
                        }
                        if (isAnimationDone()) {
                            remove();
                        }
                        break;
                    }
                    case 104:
                        // Kind 104 lives only while OpcodeRewriter.instance2 is in action 99.
                        if (OpcodeRewriter.instance2.action != 99) {
                            remove();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 2:
                // Kinds 100 and 101 are drawn only when Engine.showHidden is set.
                if (!Engine.showHidden && (this.params[7] == 100 || this.params[7] == 101)) {
                    break;
                }
                if (Engine.isPlaying()) {
                    // With property 262144 the animation advances but the displayed frame is left
                    // unchanged.
                    if (hasProperty(262144)) {
                        advanceFrame();
                    } else {
                        setFrame(advanceFrame());
                    }
                }
                if (this.params[7] != 17 && this.params[7] != 18) {
                    if (this.params[7] != 12) {
                        // The sound slot from params[9] is active only around drawing and is
                        // released with -1 afterwards.
                        sound.setActive(this.params[9]);
                        drawMode = this.params[7] == 101 && hasFlag(524288) ? 1 : this.params[10];
                        // Flag 1048576, set at setup for mirrored actors, turns flip off only for
                        // this draw; it is turned back on below.
                        if (hasFlag(1048576)) {
                            setFlip(false);
                        }
                        int countdown = getCountdown();
                        if ((countdown > 0 || countdown != 100) && (Engine.gameMode == 3 || Engine.gameMode == 6)) {
                            this.shownValue = countdown;
                        }
                        drawSprite(drawSource, drawTarget);
                        render();
                        // Reset after rendering so the countdown shows only on this draw.
                        this.shownValue = -1;
                        if (this.params[7] == 101 && hasFlag(524288)) {
                            drawMode = 0;
                        }
                        if (hasFlag(1048576)) {
                            setFlip(true);
                        }
                        sound.setActive(-1);
                        return;
                    }
                    if (!OpcodeRewriter.instance2.hasProperty(32)) {
                        return;
                    }
                    break;
                }
                // Kind 17 draws a line to its target when it has one; kind 18 never does.
                if (this.params[7] != 18 && this.targets[0] != null) {
                    Engine.drawLine(this.y >> 8, this.z >> 8, this.targets[0].y >> 8, this.targets[0].z >> 8);
                    return;
                }
                break;
            case 4:
                switch (this.params[7]) {
                    case 0:
                        switch (this.action) {
                            case 1:
                                // Animations are offsets from the base in params[5]: later states
                                // use params[5] + 1 and params[5] + 2.
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playRepeated(this.params[5] + 1, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playAnimation(this.params[5] + 1, -1);
                                break;
                            case 3:
                                playAnimation(this.params[5] + 2, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setHold(this.params[5] + 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                    case 4:
                    case 13:
                    case 14:
                    case 100:
                    case 101:
                        loopAnimation(this.params[5]);
                        break;
                    case 6:
                        break;
                    case 8:
                        addFlag(16);
                        break;
                    case 9:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playRepeated(this.params[5] + 1, 3);
                                break;
                            case 3:
                                setSpeed(0, 1024);
                                playAnimation(this.params[5], -1);
                                break;
                            case 4:
                                // In action 4, kind 9 reports event 2052 to currentActor and
                                // removes itself.
                                clearAllMotion();
                                Actor.currentActor.sendEvent(2052, -1, this);
                                remove();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playRepeated(this.params[5] + 1, 3);
                                break;
                            case 3:
                                if (this.targets[0] == this) {
                                    Actor.currentActor.targets[0] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playRepeated(this.params[5], 3);
                                break;
                            case 3:
                                playAnimation(this.params[5] + 2, -1);
                                addFlag(32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                playAnimation(this.params[5] + 1, -1);
                                break;
                            case 3:
                                playAnimation(this.params[5] + 2, -1);
                                break;
                            case 4:
                                playAnimation(19, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        switch (this.action) {
                            case 1:
                                playAnimation(this.params[5], -1);
                                break;
                            case 2:
                                buildChainedActor(this.y, this.z, 0, 0, 0, 5, this.flags & 1, 7, true, this);
                                Engine.playSound(28);
                                triggerEffect(2, 4, 5);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                computeArea();
                Engine.copyRect(area, bounds);
                if (this.params[7] == 21) {
                    // Kind 21 stretches its trigger box beyond the area by 15360 (60 units) on the
                    // low-z side and 10240 (40 units) on the high-z side.
                    bounds[1] -= 15360;
                    bounds[3] += 10240;
                    return;
                }
                break;
            default:
                // codes from 2000 up are messages sent by other actors
                if (code >= 2000) {
                    switch (code) {
                        case 2001:
                            setState(2);
                            return;
                        case 2002:
                            setState(3);
                            return;
                        case 2003:
                            setState(4);
                            return;
                        case 2004:
                            setState(1);
                            return;
                        case 2005:
                            // Events 2005 and 2006 take Entity.focus as the new target.
                            this.targets[0] = Entity.focus;
                            return;
                        case 2006:
                            playAnimation(23, -1);
                            this.targets[0] = Entity.focus;
                            return;
                        case 2009:
                            if (!hasFlag(64)) {
                                accelerate(0, Entity.gravity);
                                // A falling actor that passes scratchA[3] while off screen snaps
                                // to the floor and stops. Flag 64 ends the fall, and it is also
                                // set on reaching a solid tile.
                                if (this.z > Actor.scratchA[3]) {
                                    computeArea();
                                    if (!Entity.isVisible(this.area)) {
                                        Engine.copyRect(this.area, this.bounds);
                                        settleOnFloor();
                                        addFlag(64);
                                        return;
                                    }
                                }
                                if (isSolidCode(Engine.tileAt(this.y, this.z))) {
                                    addFlag(64);
                                }
                            }
                            break;
                        case 5001:
                            setState(2);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    final void handleDoor(int code, int arg1, int arg2) {
        switch (code) {
            case -2:
            case -1:
                // The door area is computed before entering idle state 0.
                handleDoor(5, -1, -1);
                setState(0);
                return;
            case 0:
                switch (this.action) {
                    case 0: {
                        boolean heroInside;
                        // Doors with property 1 show a hint and open only on key 1028. Without
                        // that property, entering the area is enough.
                        if ((heroInside = Entity.contains(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, this.area)) && hasProperty(1)) {
                            Entity.showHint(16);
                        }
                        if (heroInside && (Engine.isKeyPressed(1028) || !hasProperty(1))) {
                            setState(1);
                            return;
                        }
                        break;
                    }
                    case 1:
                        // State 1 waits until the fade-out started under code 4 is done.
                        if (Engine.isFadeDone()) {
                            setState(2);
                            return;
                        }
                        break;
                    case 2:
                        // State 2 unfreezes the world and returns to idle.
                        Entity.frozen = false;
                        setState(0);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (this.action) {
                    case 0:
                        removeFlag(4);
                        return;
                    case 1:
                        // The world stays frozen from here until the next tick in state 2.
                        Entity.frozen = true;
                        Engine.startFadeOut();
                        return;
                    case 2: {
                        // move the hero to the linked spawn point and recentre the camera
                        Coord spawn = Entity.findSpawnPoint(this.params[7]);
                        OpcodeRewriter.instance2.y = spawn.x;
                        OpcodeRewriter.instance2.z = spawn.y;
                        // The camera target and the camera are set while the screen is still faded
                        // out, before startFadeIn.
                        Actor.instance.computeCameraTarget(3);
                        setCamera(Actor.cameraTarget[0], Actor.cameraTarget[1]);
                        OpcodeRewriter.instance2.sendEvent(2015, 0, this);
                        Engine.startFadeIn();
                        addFlag(4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                resetArea();
                this.area[0] = y;
                // Width comes from params[5] and height from params[6], both in whole units, so
                // params[5] 32 gives a width of 8192.
                area[2] = y + (this.params[5] << 8);
                this.area[1] = z;
                this.area[3] = z + (this.params[6] << 8);
                break;
            default:
                break;
        }
    }
}
