/**
 * Actor carries three behaviours, each a switch on an event code: -2 and -1 set up, 0 runs one
 * update, 2 renders, 4 prepares animation and speed for the current action, and 5 rebuilds bounds.
 * Each handler reads params differently. The guard uses params[9] as its variant, while the block
 * uses it as a box offset.
 */
public class Actor extends Entity {
    int kind;
    int action;
    int flags;
    int phase;
    int anchorX;    // y position on the previous update
    int anchorY;    // z position on the previous update

    private Animation game;
    int[] bounds = new int[4];

    static int[] scratchA;

    static int counter;

    public final void handleGuard(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
            case -1:
                halt();
                setAction(0);
                // A params[8] of -1 leaves links[0] unchanged.
                if (params[8] != -1) {
                    links[0] = Entity.findById(params[8]);
                }
                // Variant 0 returns after setMode. Other variants break out of the switch instead.
                if (params[9] == 0) {
                    setMode(2);
                    return;
                }
                break;
            case 0:
                if (params[9] == 0) {
                    if (speed == 0) {
                        setMotion(0, 0);
                    } else {
                        int tile;
                        if (speed > 0) {
                            tile = Game.tileAt(bounds[2], footY());
                        } else {
                            tile = Game.tileAt(bounds[0], footY());
                        }
                        // tiles of 9 and up block the way
                        if (tile >= 9) {
                            halt();
                        }
                    }
                    advance();
                    updateStatus(0);
                    // Every update spent in an action other than 0, 5 or 8 puts the player into
                    // state 16 again.
                    if (action != 0 && action != 5 && action != 8) {
                        Player.instance2.setState(16);
                    }
                    switch (action) {
                        case 0: {
                            // This is the sight box: params[10] and params[11] give the offset and
                            // params[12] and params[13] the size, shifted left by 8 to fixed
                            // point. For example, an offset of -100 becomes -25600.
                            Entity.tempBox[0] = y + (params[10] << 8);
                            Entity.tempBox[1] = z + (params[11] << 8);
                            Entity.tempBox[2] = Entity.tempBox[0] + (params[12] << 8);
                            Entity.tempBox[3] = Entity.tempBox[1] + (params[13] << 8);
                            // A player already overlapping the guard skips the sight test entirely
                            // and goes straight to choosing action 3 or 1.
                            if (!Entity.intersects(Player.instance2.bounds, bounds)) {
                                // the player is only noticed inside the sight box with a clear path
                                if (!Entity.intersects(Player.instance2.bounds, Entity.tempBox)
                                        || Math.abs(Player.instance2.z - z) >= 15360) {
                                    break;
                                }
                                // The guard looks 2560 past its own edge on the player's side. A
                                // wall there hides the player.
                                if (Player.instance2.y < y) {
                                    if (Game.tileAt(bounds[0] - 2560, footY()) >= 9) {
                                        break;
                                    }
                                } else if (Player.instance2.y > y) {
                                    if (Game.tileAt(bounds[2] + 2560, footY()) >= 9) {
                                        break;
                                    }
                                } else {
                                    // If the player is at the same y there is no side to look
                                    // toward, so the player goes unnoticed.
                                    break;
                                }
                            }
                            // 20480 is 80 << 8. Closer than that, an active player draws action 3
                            // at once instead of action 1.
                            if (Math.abs(Player.instance2.y - y) <= 20480 && Player.instance2.isActive()) {
                                setAction(3);
                                break;
                            }
                            setAction(1);
                            break;
                        }
                        case 1: {
                            if (!Entity.intersects(Player.instance2.bounds, bounds)) {
                                boolean blocked;
                                if (Player.instance2.y < y) {
                                    blocked = Game.tileAt(bounds[0], footY()) >= 9;
                                } else {
                                    // Equal y never counts as blocked.
                                    blocked = Player.instance2.y > y && Game.tileAt(bounds[2], footY()) >= 9;
                                }
                                if (blocked) {
                                    // A blocked guard keeps its action while the player is within
                                    // 15360. Past that, it returns to action 0.
                                    if (Math.abs(Player.instance2.y - y) > 15360) {
                                        setAction(0);
                                    }
                                    break;
                                }
                            }
                            if (Math.abs(Player.instance2.z - z) > 15360) {
                                setAction(0);
                                break;
                            }
                            // Java's && binds tighter than ||, so this reads (low flags nonzero
                            // and phase below 14 and more than 20480 away) or player inactive. An
                            // inactive player always holds the guard in action 1.
                            if ((flags & 0xffff) != 0 && phase < 14 && Math.abs(Player.instance2.y - y) > 20480
                                    || !Player.instance2.isActive()) {
                                break;
                            }
                            setAction(2);
                            break;
                        }
                        case 2: {
                            // With low flags 4 the guard never reaches action 3 from here. It only
                            // switches to action 4 once the player is 20480 or more away.
                            if ((flags & 0xffff) == 4) {
                                if (Math.abs(Player.instance2.y - y) >= 20480) {
                                    setAction(4);
                                }
                                break;
                            }
                            if (!Entity.intersects(Player.instance2.bounds, bounds)) {
                                boolean blocked;
                                if (Player.instance2.y < y) {
                                    blocked = Game.tileAt(bounds[0], footY()) >= 9;
                                } else {
                                    blocked = Player.instance2.y > y && Game.tileAt(bounds[2], footY()) >= 9;
                                }
                                if (blocked) {
                                    if (Math.abs(Player.instance2.y - y) > 15360) {
                                        setAction(0);
                                        break;
                                    }
                                    setAction(3);
                                    break;
                                }
                            }
                            if (Math.abs(Player.instance2.y - y) <= 20480 && Math.abs(Player.instance2.z - z) < 25600) {
                                setAction(3);
                            }
                            break;
                        }
                        case 3:
                            if (Player.instance2.kind != 14) {
                                fillBox(Entity.tempBox, 1);
                                // The grab needs a horizontal gap strictly between 5120 and 15360,
                                // both sides facing each other, an active player, and the player
                                // not already in action 110, 111 or 11. The player is then linked
                                // back to this guard.
                                if (Player.instance2.action != 110 && Player.instance2.action != 111 && Player.instance2.action != 11
                                        && Math.abs(Player.instance2.y - y) < 15360
                                        && Math.abs(Player.instance2.y - y) > 5120 && isFacing(Player.instance2)
                                        && Player.instance2.isFacing(this) && Player.instance2.isActive()) {
                                    Player.instance2.forceAction(1, 110);
                                    Player.instance2.links[0] = this;
                                } else if (!isFacing(Player.instance2) && Entity.intersects(Entity.tempBox, Player.instance2.bounds)) {
                                    Player.instance2.sendMessage(2010, 64, this);
                                }
                            }
                            animate();
                            break;
                        case 4:
                        case 5:
                            // Only tile values above 9 under the feet start a fall here, so tile 9
                            // itself does not.
                            if (Game.tileAt(y, bounds[3] + 2560) > 9) {
                                startFalling();
                            }
                            // The guard turns when its facing disagrees with the sign of speed. A
                            // speed of 0 counts as a disagreement for either facing.
                            if (facingLeft() && speed >= 0 || facingRight() && speed <= 0) {
                                turnAround();
                            }
                            animate();
                            break;
                        case 7: {
                            // Tile 0 just below the feet means no ground, so action 8 takes over.
                            if (Game.tileAt(y, z + 5120) == 0) {
                                setAction(8);
                                break;
                            }
                            if (facingLeft() && speed >= 0 || facingRight() && speed <= 0) {
                                int tile;
                                if (facingRight()) {
                                    tile = Game.tileAt(bounds[2], footY());
                                } else {
                                    tile = Game.tileAt(bounds[0], footY());
                                }
                                if (tile < 9 && (facingLeft() && Player.instance2.y < y
                                        || facingRight() && Player.instance2.y > y)) {
                                    setAction(1);
                                    break;
                                }
                                setAction(4);
                            }
                            break;
                        }
                        case 8:
                            // Action 8 ends in destroy once the guard leaves the area or its
                            // bounds are off screen.
                            if (!isOutOfBounds(y, z)) {
                                if (Entity.isVisible(bounds)) {
                                    break;
                                }
                            }
                            destroy();
                            break;
                        default:
                            break;
                    }
                    // Either of the bits 0x40000 and 0x80000 in the collision result forces action
                    // 5.
                    if ((collide(1048577, bounds, null) & 0xc0000) != 0) {
                        setAction(5);
                    }
                    move();
                    break;
                }
                if (params[9] == 1) {
                    advance();
                    switch (action) {
                        case 0:
                            break;
                        case 1: {
                            move();
                            int limit = 6;
                            // A linked entity with a higher id extends the wait before action 2
                            // from phase 6 to phase 9.
                            if (links[0] != null && links[0].id > id) {
                                limit = 9;
                            }
                            if (phase > limit && isReady()) {
                                setAction(2);
                            }
                            if (isFinished()) {
                                setAction(3);
                            }
                            break;
                        }
                        case 2:
                            // Game.signal is sent on every update while the player stays in range.
                            // While it is sent, the switch to action 3 is not checked.
                            if (phase > 3 && y > Player.instance2.y - 5120 && Math.abs(z - Player.instance2.z) < 5120) {
                                Game.signal();
                                break;
                            }
                            if (isFinished()) {
                                setAction(3);
                            }
                            break;
                        case 3:
                            animate();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 2:
                render();
                return;
            case 4:
                if (params[9] == 0) {
                    switch (action) {
                        case 0:
                            halt();
                            setAnimation(params[5], -1);
                            break;
                        case 1:
                            halt();
                            faceToward(Player.instance2);
                            setAnimation(2, -1);
                            break;
                        case 2:
                            setAnimation(0, -1);
                            if ((flags & 0xffff) == 4) {
                                resetMode();
                            }
                            setSpeed(3072, 0);
                            break;
                        case 3:
                            halt();
                            if (!Entity.intersects(Player.instance2.bounds, bounds)) {
                                if (Player.instance2.y < y && Game.tileAt(bounds[0] - 2560, footY()) >= 9) {
                                    setAction(1);
                                    break;
                                }
                                if (Player.instance2.y > y && Game.tileAt(bounds[2] + 2560, footY()) >= 9) {
                                    setAction(1);
                                    break;
                                }
                            }
                            setSpeed(3072, 0);
                            startAnimation(8, 7);
                            Game.playSound(32);
                            break;
                        case 4: {
                            accelerate(-256, 0);
                            setSpeed(1024, 0);
                            int tile;
                            if (facingRight()) {
                                tile = Game.tileAt(bounds[2], footY());
                            } else {
                                tile = Game.tileAt(bounds[0], footY());
                            }
                            // The second animation argument is 2 only against a wall with the
                            // player overlapping, or behind within 10240. Otherwise it is 1.
                            if (tile >= 9 && (Entity.intersects(Player.instance2.bounds, bounds)
                                    || facingRight() && Player.instance2.y <= y && Math.abs(Player.instance2.y - y) <= 10240
                                    || facingLeft() && Player.instance2.y >= y && Math.abs(Player.instance2.y - y) <= 10240)) {
                                startAnimation(6, 2);
                                break;
                            }
                            startAnimation(6, 1);
                            break;
                        }
                        case 5:
                            setMode(0);
                            // The guard is snapped to its bottom edge before the knock-back is
                            // applied.
                            placeAt(bounds[3]);
                            accelerate(-1024, 256);
                            startAnimation(7, 6);
                            Game.playSound(31);
                            break;
                        case 6:
                            destroy();
                            break;
                        case 7:
                            if (Game.tileAt(y, z + 5120) == 0) {
                                setAction(8);
                                break;
                            }
                            accelerate(-512, 0);
                            setAnimation(2, -1);
                            break;
                        case 8:
                            setAnimation(9, -1);
                            accelerate(-512, 1024);
                            break;
                        default:
                            break;
                    }
                } else if (params[9] == 1) {
                    switch (action) {
                        case 0:
                            setAnimation(params[5], -1);
                            break;
                        case 1:
                            tickTimer(2);
                            if (timerDone(1)) {
                                resetTimer(1);
                            }
                            break;
                        case 2:
                            halt();
                            setAnimation(0, -1);
                            setSpeed(2816, 0);
                            break;
                        case 3:
                            halt();
                            setSpeed(2816, 0);
                            startAnimation(1, 9);
                            Game.playSound(32);
                            break;
                        case 9:
                            halt();
                            setAnimation(0, -1);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 5:
                // The old rectangle is cleared before bounds changes. Action 3 fills the box
                // instead of using the fixed -30..30 by -26..0 frame.
                Entity.clearRect(this.bounds);
                if (params[9] == 0) {
                    if (action == 3) {
                        fillBox(this.bounds, 0);
                        return;
                    }
                    this.bounds[1] = -26;
                    this.bounds[3] = 0;
                    this.bounds[0] = -30;
                    this.bounds[2] = 30;
                    translateBox(this.bounds);
                    return;
                }
                break;
            case 5001: {
                hit(-1);
                Actor other;
                // The list ends at the first null entry. Every entry is cast to Actor, so a
                // non-Actor entry would throw ClassCastException.
                for (int idx = 0; (other = (Actor) Entity.entities[idx]) != null; idx++) {
                    // Only idle neighbours (action 0) overlapping scratchA are alerted. Neighbours
                    // already in another action are left alone.
                    if (other.action == 0 && Entity.intersects(other.bounds, scratchA)) {
                        other.setAction(1);
                    }
                }
                if (hitPoints() > 0) {
                    flinch(1);
                    Game.playSound(31);
                    return;
                }
                // falls through when no hit points remain
            }
            case 2001:
                setAction(5);
                break;
            default:
                break;
        }
    }

    public final void handleRunner(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
            case -1:
                halt();
                // Unlike the guard, this lookup is unconditional, and links[0] must be an Actor
                // because it is cast below.
                links[0] = Entity.findById(params[8]);
                flags = 0;
                setAction(0);
                return;
            case 0:
                move();
                updateStatus(0);
                switch (action) {
                    case 0:
                        // Any low-flag value other than 5 starts the run on the first update.
                        // Value 5 waits and only signals while the player is within range.
                        if ((flags & 0xffff) != 5) {
                            setAction(1);
                            ((Actor) links[0]).forceAction(3, 37);
                            break;
                        }
                        if (Player.instance2.y <= y + 10240 && Math.abs(Player.instance2.z - z) <= 25600) {
                            Game.signal();
                        }
                        break;
                    case 1: {
                        if (Game.isFlagSet(1)) {
                            Player.instance2.countHit(33554432);
                        }
                        // in front when no other runner with a lower rank is still running
                        boolean inFront = false;
                        if (action == 1 || action == 2) {
                            inFront = true;
                            Actor other;
                            for (int idx = 0; (other = (Actor) Entity.enemies[idx]) != null; idx++) {
                                if (other.id != id && other.action != 4 && other.action != 3 && other.params[9] < params[9]) {
                                    inFront = false;
                                    break;
                                }
                            }
                        }
                        if (inFront) {
                            // The leader keeps 256 ahead of the player's speed with a floor of
                            // 3072. A player speed of 4000 gives 4256, and 2000 gives 3072.
                            setSpeed(Player.instance2.speed >= 3072 ? Player.instance2.speed + 256 : 3072, 0);
                        } else {
                            int ahead;
                            if (action != 1 && action != 2) {
                                ahead = -1;
                            } else {
                                ahead = 0;
                                Actor other;
                                for (int idx = 0; (other = (Actor) Entity.enemies[idx]) != null; idx++) {
                                    if (other.id != id && (other.action == 1 || other.action == 2) && other.params[9] < params[9]) {
                                        ahead++;
                                    }
                                }
                            }
                            // The gap the runner tolerates grows 20 units per runner ahead before
                            // the shift to fixed point. For example, ahead 0 gives 140 << 8 =
                            // 35840 and ahead 2 gives 180 << 8 = 46080. If the player is further
                            // ahead than that, the runner speeds up.
                            if (y + (((ahead - 1) * 20 + 160) << 8) < Player.instance2.y) {
                                setSpeed(Player.instance2.speed >= 3072 ? Player.instance2.speed + 512 : 3584, 0);
                            } else {
                                setSpeed(Player.instance2.speed >= 3072 ? Player.instance2.speed : 3072, 0);
                            }
                        }
                        // This fires when the 10240 boundary was crossed inward during the last
                        // update. Either the player was at least 10240 ahead and now is less, or
                        // was at least 10240 behind and now is less. It compares the two anchorX
                        // values as the earlier positions, so both must come from the same update.
                        if ((y + 10240 > Player.instance2.y && anchorX + 10240 <= Player.instance2.anchorX
                                || y - 10240 < Player.instance2.y && anchorX - 10240 >= Player.instance2.anchorX)
                                && Math.abs(Player.instance2.z - z) <= 25600) {
                            ((Actor) links[0]).setAction(45);
                        }
                        break;
                    }
                    case 2:
                        // The linked actor is forced only once isReady holds. Action 2 then
                        // animates like actions 3 and 5.
                        if (isReady()) {
                            ((Actor) links[0]).forceAction(3, 37);
                        }
                        // falls through
                    case 3:
                    case 5:
                        animate();
                        break;
                    default:
                        break;
                }
                // The anchors are stored only after the test above, so on the next update they
                // still hold this update's position.
                anchorX = y;
                anchorY = z;
                advance();
                // The linked actor is pulled to this position on every update except in action 4,
                // where it stays behind.
                if (action != 4) {
                    links[0].setPosition(y, z);
                }
                return;
            case 2:
                render();
                return;
            case 4:
                switch (action) {
                    case 0:
                        halt();
                        setAnimation(0, -1);
                        break;
                    case 1:
                        halt();
                        setSpeed(3072, 0);
                        setAnimation(1, -1);
                        break;
                    case 2:
                        halt();
                        startAnimation(3, 1);
                        setSpeed(Player.instance2.speed >= 3072 ? Player.instance2.speed : 3072, 0);
                        break;
                    case 3:
                        halt();
                        setSpeed(3584, 0);
                        startAnimation(2, 4);
                        break;
                    case 4:
                        halt();
                        setAnimation(5, -1);
                        break;
                    case 5:
                        halt();
                        startAnimation(4, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                bounds[0] = this.y - 5120;
                bounds[2] = this.y + 7680;
                bounds[1] = z - 15360;
                bounds[3] = z;
                break;
            case 5012: {
                // The turn applies only while running (action 1 or 2). Other actions ignore the
                // event.
                if (action != 1 && action != 2) {
                    break;
                }
                turnAround();
                // walks the list without acting on it
                Actor other;
                for (int idx = 0; (other = (Actor) Entity.enemies[idx]) != null; idx++) {
                }
                setAction(3);
                return;
            }
            default:
                break;
        }
    }

    public final void handleBlock(int event, int arg1, int arg2) {
        switch (event) {
            case -1:
                setAction(0);
                // Event 5 is run directly so bounds is built from params before the first update
                // uses it.
                handleBlock(5, -1, -1);
                if (hasState(4)) {
                    vars[0] = 0;
                    return;
                }
                break;
            case 0:
                switch (action) {
                    case 0: {
                        Player player = Player.instance2;
                        if (hasState(4)) {
                            updateRange(false, bounds);
                            Actor other;
                            for (int idx = 0; (other = (Actor) Entity.props[idx]) != null; idx++) {
                                if (Entity.intersects(other.bounds, range)) {
                                    int distance = Math.abs(Player.instance2.y - other.y);
                                    // The prop is cleared only when it is farther from the player
                                    // than both the player-to-block and block-to-prop distances,
                                    // which is roughly when the block sits between them. With
                                    // player 0, block 10 and prop 20, it clears (20 > 10). With a
                                    // prop at 5, it does not.
                                    if (distance > Math.max(Math.abs(Player.instance2.y - y), Math.abs(y - other.y))) {
                                        other.clearState(524288);
                                    }
                                }
                            }
                            if (player.kind == 1 && Player.instance2.isAttacking()) {
                                player.fillBox(Entity.tempBox, 1);
                                if (Entity.intersects(bounds, Entity.tempBox)) {
                                    // vars[0] counts hits before this one, so the third
                                    // overlapping update sets action 1 and triggers. Earlier hits
                                    // set action 3. A hit is counted on every update the attack
                                    // box overlaps.
                                    if (vars[0] >= 2) {
                                        setAction(1);
                                        trigger(2, this);
                                    } else {
                                        setAction(3);
                                    }
                                    Game.playSound(11);
                                    vars[0]++;
                                }
                            }
                            if ((collide(1048592, bounds, null) & 0xc0000) != 0) {
                                setAction(4);
                                Game.playSound(11);
                            }
                            break;
                        }
                        // Only the player's position point is tested, not their box. A player in
                        // action 17 passes through untouched.
                        if (Entity.contains(player.y, player.z, bounds)) {
                            if (player.action == 2) {
                                player.sendMessage(2021, 0, this);
                                player.sendMessage(2056, 128, this);
                            } else if (player.action != 17) {
                                setAction(1);
                                Game.playSound(11);
                                player.clearState(67108864);
                                player.sendMessage(2056, 128, this);
                            }
                        }
                        Actor other;
                        for (int idx = 0; (other = (Actor) Entity.enemies[idx]) != null; idx++) {
                            // Each overlapping enemy not in action 3 or 4 repeats setAction and
                            // the sound, so several enemies can play it more than once in one
                            // update.
                            if (Entity.intersects(other.bounds, bounds) && other.action != 3 && other.action != 4) {
                                setAction(1);
                                Game.playSound(11);
                            }
                        }
                        break;
                    }
                    case 2:
                        break;
                    case 3:
                        animate();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                render();
                return;
            case 4:
                switch (action) {
                    case 0:
                        setAnimation(params[5], -1);
                        break;
                    case 1:
                        startAnimation(params[5] + 1, 2);
                        break;
                    case 2:
                        break;
                    case 3:
                        startAnimation(params[5] + 2, 0);
                        break;
                    case 4:
                        startAnimation(params[5] + 3, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // params[9] and params[10] are the offset and params[11] and params[12] the size,
                // all shifted left by 8 into fixed point.
                bounds[0] = y + (params[9] << 8);
                bounds[2] = bounds[0] + (params[11] << 8);
                bounds[1] = z + (params[10] << 8);
                bounds[3] = bounds[1] + (params[12] << 8);
                break;
            default:
                break;
        }
    }
}
