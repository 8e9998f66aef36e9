public class Actor extends Entity {
    int kind;
    int action;
    // previous kind (high 16 bits) and action (low 16 bits)
    int flags;
    int phase;
    int timer;
    // kind and action to switch to once the current animation is done, or -86065491
    int marker;
    int accelX;
    int accelY;
    int anchorX;
    int anchorY;
    static Actor currentActor;
    static Actor blockingMob;
    static Actor lastMob;
    private Animation game;
    int[] bounds = new int[4];
    private static byte[][] frameSequences = {{0}, {0}, {0, 0, 0, 14, -2}, {0, 0, 0, 6, 1, 1, 1, 3, 0}, {0}, {0}};
    private static byte[][] comboDamage = {{2, 8, 3}, {0}, {0}, {0}, {0}, {0}};
    private static byte[][] offsetTable = {{0, 1}, {0}, {0}, {0}, {0}, {0}};
    static Actor instance;
    static int[] scratchA;
    static int[] scratchB;
    static int[] rowCache;
    static int[] scratchC;
    static int cameraX;
    static int cameraY;
    static int perspectiveZ;
    static int perspectiveX;
    private static int perspectiveY;
    static int frameIndex = 0;
    private static int pathX;
    private static int pathY;
    private static int pathZ;
    static boolean paused;
    private static int tileSizeA;
    private static int tileSizeB;
    private static int lastTargetX;
    private static int listCount = 0;
    private static int[] cameraTarget = new int[5];
    private static int hitCountA;
    private static int hitCountB;
    private static int hitCountC;
    static Actor cursor;
    private static short[] waveTable = {11, 12, 13, 14, 15, 15, 15, 15, 15, 14, 13, 12, 11, 10, 9, 8, 7, 7, 7, 7, 7, 8, 9, 10,
            11};
    static int count;
    static Actor guard;
    static Actor followerRef;
    static Actor lead;
    static int eventCounter = 0;
    static boolean debugFlag;

    public final void tick() {
        this.phase = this.phase + 1;
        this.timer = this.timer + Engine.deltaTime;
    }

    final int getCellX() {
        // This is the previous kind, kept in the high 16 bits of flags. The shift keeps its sign.
        return this.flags >> 16;
    }

    final int getCellY() {
        // This is the previous action, kept in the low 16 bits of flags.
        return this.flags & '\uffff';
    }

    final int getAltY() {
        // Returns the low 16 bits of marker, where the pending action is packed.
        return this.marker & '\uffff';
    }

    final void setState(int newState) {
        this.setPosition(this.kind, newState);
    }

    final void reset() {
        this.action = this.kind = -86065491;
        this.timer = this.phase = 0;
    }

    private void resetTimers() {
        this.timer = this.phase = 0;
        this.action = -86065491;
    }

    /**
     * Does nothing when kind and action are both unchanged. Event 3 goes out first with the new
     * kind and action. Then flags stores the previous pair, and that must happen before the fields
     * are overwritten. Event 4 follows, with -1 for any part that did not change. For example,
     * going from kind 2, action 5 to kind 2, action 7 gives flags = 2 << 16 | 5 = 131077, and
     * event 4 receives (-1, 7).
     */
    final void setPosition(int kind, int action) {
        if (this.kind == kind && this.action == action) {
            return;
        }
        this.dispatchEvent(3, kind, action);
        int changedKind = this.kind != kind ? kind : -1;
        int changedAction = this.action != action ? action : -1;
        this.flags = (this.kind << 16) + this.action;
        this.kind = kind;
        this.action = action;
        this.dispatchEvent(4, changedKind, changedAction);
        this.timer = this.phase = 0;
    }

    final void setAnim(int anim) {
        this.setAnimation(anim, -1);
    }

    final void setTarget(int target, int second) {
        // Without a second value this just plays target. Otherwise the action second, keeping the
        // current kind, is applied after target finishes.
        if (second != -86065491) {
            this.scheduleMove(target, this.kind, second);
        } else {
            this.setAnimation(target, -1);
        }
    }

    final void setHold(int hold) {
        // Clears any pending move before holding.
        this.marker = -86065491;
        this.setAnimation(hold, 1);
    }

    final void startLoop(int loop) {
        this.marker = -86065491;
        Animation self = this;
        this.setAnimation(Animation.blankAnim, 1);
        self.setAnimation(loop, 1);
    }

    final void flushPending() {
        // Nothing happens until a move is pending and the current animation has finished.
        if (this.marker == -86065491 || !this.isAnimDone()) {
            return;
        }
        // The marker is cleared before setPosition, so events dispatched from there see no pending
        // move and can schedule a new one.
        int i1 = this.marker;
        this.marker = -86065491;
        int i2 = i1 >> 16;
        i1 &= '\uffff';
        this.setPosition(i2, i1);
    }

    public final void scheduleMove(int target, int newKind, int newAction) {
        int current = this.animId;
        int pending = -1;
        int savedTicks = 0;
        int savedFrame = 0;
        if (newKind != -86065491 && newAction != -86065491) {
            if (current == target) {
                this.setAnimation(-1, -1);
                savedTicks = this.frameTicks;
                savedFrame = this.frame;
            }
            // Kind goes in the high 16 bits and action in the low 16 bits. Kind 9 with action 52
            // gives 589876. The move is scheduled only when neither part is -86065491.
            this.marker = newKind << 16 | newAction & '\uffff';
            pending = 1;
        }
        if (current == target) {
            if (this.queuedAnim == -1) {
                this.setAnimation(-1, -1);
            }
        }
        this.setAnimation(target, pending);
        // Replaying the same animation with a pending move restarts it. Restoring the saved frame
        // and ticks lets playback carry on where it was.
        if (current == target && pending == 1) {
            this.setFrame(savedFrame);
            this.frameTicks = savedTicks;
        }
        if (current != target && target != -1) {
            this.stepAnimation(62);
        }
    }

    final void setSpeedX(int speed) {
        this.velX = speed;
    }

    final void setVelocity(int vx, int vy) {
        this.velX = vx;
        this.velY = vy;
    }

    final void setAccel(int ax, int ay) {
        this.accelX = ax;
        this.accelY = ay;
    }

    final void clearVelocityX() {
        this.velX = this.accelX = 0;
    }

    private void clearAccel() {
        this.velY = this.accelY = 0;
    }

    final void clearAllMotion() {
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
    }

    final void moveBy(int dx, int dy) {
        // Facing left mirrors the horizontal component only.
        if (this.isFacingLeft()) {
            this.setAccel(-dx, dy);
        } else {
            this.setAccel(dx, dy);
        }
    }

    public final int getCenterX() {
        // + binds before >>, so this equals centerXOf. The shift rounds toward negative infinity:
        // (-3 + 0) >> 1 is -2.
        return this.bounds[0] + this.bounds[2] >> 1;
    }

    public final int getCenterY() {
        return this.bounds[1] + this.bounds[3] >> 1;
    }

    public static int centerXOf(int[] box) {
        return (box[0] + box[2]) >> 1;
    }

    public static int centerYOf(int[] box) {
        return (box[1] + box[3]) >> 1;
    }

    final void moveByOffset(int dx, int dy) {
        if (this.isFacingLeft()) {
            dx = -dx;
        }
        this.setVelocity(dx, dy);
    }

    public final void strafeTo(boolean topHalf, boolean strict) {
        this.setMode(-1);
        this.moveTo((topHalf ? this.spriteBox[0] + this.spriteBox[2] >> 1 : this.posX), strict ? this.spriteBox[3] : this.posY);
    }

    public static int alignToTile(int x) {
        // Tiles are 5120 units, which is 20 cells of 256. Division truncates toward zero, so -1
        // aligns to 0 rather than -5120.
        return (x / 5120) * 5120;
    }

    public static boolean isSolidCode(int code) {
        return code >= 9;
    }

    public static boolean isTypeTwo(int code) {
        return code == 6 || code == 4;
    }

    public static boolean isTypeThree(int code) {
        return code == 3;
    }

    public static boolean isTypeFive(int code) {
        return code == 5;
    }

    public static boolean isTypeThreeOrFive(int code) {
        return code == 3 || code == 5;
    }

    public static int tileAt(int x, int y) {
        return Engine.tileAtPixel(x, y);
    }

    static boolean isFlagA(int code) {
        return code == 13 || code == 17 || code == 16;
    }

    static boolean isFlagB(int code) {
        return code == 12 || code == 14 || code == 15;
    }

    public static boolean isHazard(int code) {
        return isFlagA(code) || isFlagB(code);
    }

    private boolean isBoxEmpty() {
        return Entity.testBox(this.bounds);
    }

    final boolean hasTarget(int code) {
        return Entity.testBox(this.spriteBox);
    }

    public static boolean isSolidAt(int x, int y) {
        int cell = Engine.tileAtPixel(x, y);

        return cell >= 9;
    }

    public final boolean isOnGround() {
        // Boxes wider than 5376 (21 cells) test both bottom corners. Narrower ones test below
        // posX. Each probe is one cell below the bottom.
        if (this.bounds[2] - this.bounds[0] > 5376) {
            if (isSolidAt(this.bounds[0], this.bounds[3] + 256)) {
                return true;
            }
            if (isSolidAt(this.bounds[2], this.bounds[3] + 256)) {
                return true;
            }
            return false;
        }
        return isSolidAt(this.posX, this.bounds[3] + 256);
    }

    private void alignSlope(int x, int y) {
        int c1;
        // When the cell just below is empty, the tile one tile lower is used instead.
        if ((c1 = Engine.tileAtPixel(x, y + 256)) == 0) {
            c1 = Engine.tileAtPixel(x, y + 5120 + 256);
        }
        int i4 = x % 2560;
        int i5 = alignToTile(y);
        // This is the surface height inside the tile, starting from its top. At x = 7680, code 12
        // adds 2560 and code 14 adds 0. Half-slopes use x % 2560 halved, so they add at most 1279.
        // Other codes leave y at the tile top.
        switch (c1) {
            case 12:
                i5 += x % 5120;
                break;
            case 13:
                i5 += 5120 - x % 5120;
                break;
            case 14:
                i5 += i4 >> 1;
                break;
            case 15:
                i5 += (i4 >> 1) + 2560;
                break;
            case 16:
                i5 += 5120 - (i4 >> 1);
                break;
            case 17:
                i5 += 2560 - (i4 >> 1);
                break;
        }
        this.moveTo(x, i5);
    }

    public final void settleOnFloor() {
        int offsetX = 0;
        // When the next horizontal step would leave solid ground, that step is taken first. This
        // does not apply to the player with status 33554432.
        if ((Stage.player != this || !Stage.player.hasStatus(33554432)) && this.velX != 0) {
            int cellX = this.posX + this.velX >> 8;
            int cellY = (this.bounds[3] >> 8) + 1;
            if (!isSolidCode(Engine.tileAtCell(cellX, cellY))) {
                offsetX = this.velX;
            }
        }
        int cellX = this.posX + offsetX >> 8;
        int cellY = (this.bounds[3] >> 8) + 1;
        int rows = Engine.rowCount();
        // search downwards for the first solid cell
        for (; cellY < rows; cellY += 20) {
            if (isSolidCode(Engine.tileAtCell(cellX, cellY))) {
                break;
            }
        }
        int footOffset = this.posY - this.bounds[3] >> 8;
        // cellY is rounded down to its tile's first row and then moved one cell up. The result is
        // kept at the same distance from posY as the box bottom. With posY equal to bounds[3] and
        // cellY = 45, floorRow is 39 and floorY is 9984.
        int floorRow = footOffset + cellY / 20 * 20 - 1;
        int floorX = this.posX + offsetX;
        int floorY = floorRow << 8;
        int c1 = Engine.tileAtPixel(floorX, floorY);
        int c2 = Engine.tileAtPixel(floorX, floorY + 256);
        if (isHazard(c1)) {
            this.alignSlope(floorX, floorY);
        } else if (isHazard(c2)) {
            this.alignSlope(floorX, floorY + 256);
        } else {
            this.moveTo(floorX, floorY);
        }
        // Only vertical motion is cleared, so horizontal velocity survives the settle.
        this.clearAccel();
    }

    final boolean overlaps(Actor other) {
        return other.isInFrontOf(this);
    }

    private boolean isAbove(Actor other) {
        return other.getCenterX() >= getCenterX();
    }

    public final boolean isInFrontOf(Actor other) {
        // Equal centers count as in front for either facing.
        if (other.isFacingRight() && other.getCenterX() <= getCenterX()) {
            return true;
        }
        if (other.isFacingLeft()) {
            return other.getCenterX() >= getCenterX();
        }
        return false;
    }

    private void resolveCollision(Actor other) {
        if (!other.isInFrontOf(this)) {
            this.toggleFlag();
        }
    }

    protected final void toggleFlag() {
        if ((this.orientation & 1) == 0) {
            this.orientation |= 1;
        } else {
            // The -2 mask clears only bit 0 of orientation.
            this.orientation &= -2;
        }
    }

    public final void moveByVelocity() {
        this.posX += this.velX;
        this.posY += this.velY;
        this.posZ += this.velZ;
    }

    private static int computeDrag(int velocity, int position) {
        int i;
        // Depth is counted in 256-unit cells relative to perspectiveZ. Zero returns early to avoid
        // dividing by zero.
        if ((i = position - perspectiveZ >> 8) == 0) {
            return 0;
        }
        int i2;
        if ((i2 = 20 * (i - 400) * 100 / (i * -380)) < 0) {
            i2 = -i2;
        }
        return i2 * ((velocity >> 8) - perspectiveX) / 50 + perspectiveX;
    }

    final int computeSlope() {
        int i = 0;
        if (this.typeId == 16) {
            // For typeId 16 the depth is shifted by one cell, toward or away depending on flag
            // 524288.
            i = this.hasFlag(524288) ? -256 : 256;
        }
        int i1;
        if ((i1 = i + this.posZ - perspectiveZ >> 8) == 0) {
            // At depth zero, screenX and screenY keep their previous values.
            return 0;
        }
        int i2;
        // The scale is |2000 (d - 400) / (-380 d)|, truncated. d = 100 gives 15, d = 200 gives 5
        // and d = 400 gives 0. A scale of 50 maps world offsets one to one.
        if ((i2 = 20 * (i1 - 400) * 100 / (i1 * -380)) < 0) {
            i2 = -i2;
        }
        screenX = i2 * ((posX >> 8) - perspectiveX) / 50;
        // Screen y is flipped around row 208, so larger posY appears higher on screen.
        screenY = i2 * (-(posY >> 8) + 208 - perspectiveY) / 50;
        screenX += perspectiveX;
        screenY += perspectiveY;
        return i2;
    }

    public void updatePhysics() {
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            this.deltaY = this.deltaX = 0;
            return;
        }
        int i1 = 62;
        if (Engine.slowMotion) {
            // 62 is the full-speed step. A slowMotionPercent of 50 gives 31, so every velocity is
            // halved.
            i1 = 62 * Engine.slowMotionPercent / 100;
        }
        int i2 = this.accelX * i1 / 62;
        int i3 = this.accelY * i1 / 62;
        // This moves by v + a/2 and then adds a to v. At full speed, v = 512 and a = 256 give
        // (1024 + 256) >> 1 = 640. The acceleration is scaled by i1/62 twice, so at 50% slow
        // motion it counts for about a quarter.
        this.deltaX = (this.velX * i1 / 62 << 1) + i2 * i1 / 62 >> 1;
        this.deltaY = (this.velY * i1 / 62 << 1) + i3 * i1 / 62 >> 1;
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        this.velX += i2;
        this.velY += i3;
    }

    public final void handleEvent2(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1:
                this.setState(0);
                // setState has just zeroed timer, so this must come after it. Starting at 1000
                // lets the first overlap trigger at once. After a later return to state 0 the
                // timer restarts from zero and needs 1000 of deltaTime before it triggers again.
                this.timer = 1000;
                this.dispatchEvent(5, first, second);
                break;
            case 0: {
                this.tick();
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        if (Stage.player.kind != 14 && Entity.boxesOverlap(self.bounds, Stage.player.bounds) && self.timer >= 1000) {
                            self.setState(1);
                        }
                        break;
                    }
                    case 1: {
                        // Leaving the box always returns to state 0. Movement keys post 2007 and
                        // leave the state only when inputMode is 1. Fire posts 2008 and always
                        // leaves.
                        if (!(Stage.player.kind == 14 || Stage.player.action == 58 || Stage.player.action == 120 || Stage.player.action == 121 || Stage.player.action == 121 || Stage.player.action == 121 || Stage.player.action == 121)) {
                            if (Entity.keyLeft || Entity.keyRight || Entity.keyUp || Entity.keyDown || Entity.keyUpLeft || Entity.keyUpRight || Entity.keyDownLeft || Entity.keyDownRight) {
                                Stage.player.postEvent(2007, -1, self);
                                if (Entity.inputMode == 1) {
                                    self.setState(0);
                                    break;
                                }
                            } else if (Entity.keyFire) {
                                Stage.player.postEvent(2008, -1, self);
                                self.setState(0);
                                break;
                            }
                        }
                        if (!Entity.boxesOverlap(self.bounds, Stage.player.bounds)) {
                            self.setState(0);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.release();
                break;
            }
            case 4: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        self.setAnimation(self.params[5], -1);
                        break;
                    }
                    case 1: {
                        Stage.player.setPosition(9, 52);
                        Stage.player.moveTo(self.posX, self.posY);
                        self.setAnimation(self.params[5], -1);
                        break;
                    }
                }
                break;
            }
            case 5: {
                Entity.clearBox(this.bounds);
                // This is a fixed 20 by 20 box around the origin.
                this.bounds[0] = -10;
                this.bounds[1] = -10;
                this.bounds[2] = 10;
                this.bounds[3] = 10;
                this.setCollisionBox(this.bounds);
                break;
            }
            default: {
                if (code < 2000) break;
                if (code == 2001) {
                    this.setState(1);
                    break;
                }
                break;
            }
        }
    }

    public final void handleEventB(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1: {
                this.setState(0);
                break;
            }
            case 0: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        if (Entity.containsPoint(Stage.player.posX, Stage.player.posY, self.spriteBox)) {
                            self.setState(1);
                            Stage.player.moveTo(self.posX, self.posY);
                        }
                        break;
                    }
                    case 1: {
                        self.flushPending();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.release();
                break;
            }
            case 4: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        self.setAnimation(self.params[5], -1);
                        break;
                    }
                    case 1: {
                        Stage.player.postEvent(2032, -1, self);
                        self.setTarget(self.params[5] + 1, 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void handleEventC(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1: {
                this.setState(0);
                if (this.params[9] == -1) break;
                this.links[1] = Entity.findById(this.params[9]);
                break;
            }
            case 0: {
                this.tick();
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        if (!Entity.containsPoint(Stage.player.posX, Stage.player.posY, self.spriteBox)) break;
                        self.setState(1);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        self.updatePhysics();
                        // The fall speed is capped at 6144, and vertical acceleration stops once
                        // the cap is reached.
                        if (self.velY >= 6144) {
                            self.velY = 6144;
                            self.setAccel(self.accelX, 0);
                        }
                        // Landing is detected two tiles (10240) below posY. Overlapping links[0]
                        // activates links[1]; anything else fails the level.
                        if (!isSolidAt(self.posX, self.posY + 10240)) break;
                        self.setState(3);
                        self.moveByOffset(0, 0);
                        if (Entity.boxesOverlap(self.links[0].spriteBox, self.spriteBox)) {
                            self.links[1].activate();
                            break;
                        }
                        Engine.failLevel();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.release();
                break;
            }
            case 4: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        self.setAnimation(self.params[5], -1);
                        break;
                    }
                    case 1: {
                        Entity linked = Stage.player.links[4];
                        linked.addFlag(2);
                        linked.setPhase(1);
                        linked.values[9] = 40;
                        break;
                    }
                    case 2: {
                        self.setAccel(0, 1024);
                        // The last entity with typeId 11 and flag 1 wins. If none matches,
                        // links[0] keeps its previous value.
                        for (int i3 = 0; i3 < Entity.entityCount; ++i3) {
                            if (Entity.entities[i3].typeId != 11 || !Entity.entities[i3].hasFlag(1)) continue;
                            self.links[0] = Entity.entities[i3];
                            ((Actor) self.links[0]).clearEffects();
                        }
                        break;
                    }
                    case 3: {
                        Stage.player.postEvent(2044, -1, self);
                        break;
                    }
                }
                break;
            }
            default: {
                switch (code) {
                    case 2002: {
                        // The horizontal offset from the anchor is divided by 3, and the vertical
                        // offset is used as is.
                        this.setVelocity((this.posX - this.anchorX) / 3, this.posY - this.anchorY);
                        this.setState(2);
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void handleEventD(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1: {
                // The bounds are recomputed before entering state 0, so the overlap test in state
                // 0 uses them.
                this.handleEventD(5, -1, -1);
                this.setState(0);
                break;
            }
            case 0: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        if (!Entity.boxesOverlap(Stage.player.bounds, self.bounds)) break;
                        Stage.player.postEvent(2005, 0, self);
                        self.setState(1);
                        break;
                    }
                    case 1: {
                        self.handleEventD(5, -1, -1);
                        Stage.player.moveTo(self.getCenterX(), self.getCenterY());
                    }
                    case 2: {
                        self.flushPending();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.release();
                break;
            }
            case 4: {
                Actor self = this;
                switch (self.action) {
                    case 0: {
                        self.setAnimation(self.params[5], -1);
                        self.handleEventD(5, -1, -1);
                        break;
                    }
                    case 1: {
                        self.setTarget(self.params[5] + 1, 2);
                        Stage.player.moveTo(self.getCenterX(), self.getCenterY());
                        break;
                    }
                    case 2: {
                        self.setTarget(self.params[5] + 2, 0);
                        Stage.player.postEvent(2006, 0, self);
                    }
                }
                break;
            }
            case 5:
                computeBox(this.bounds, 0);
        }
    }

    private void initState(int i) {
        this.setMode(0);
        this.setMaxLife(this.params[15]);
        this.setLife(this.params[15]);
        this.values[1] = 0;
        this.values[11] = 0;
        // i == -2 keeps facing, flag 2097152, the pending move and the current state. It also
        // skips choosing a state.
        if (i != -2) {
            this.setFacing(0);
            this.removeFlag(2097152);
            this.marker = -86065491;
            // With kind and action set to -86065491, the setPosition below always differs from the
            // current state, so its entry events always fire.
            this.kind = -86065491;
            this.action = -86065491;
            this.flags = 0;
        }
        if (!this.hasAttribute(64) && !this.hasAttribute(32)) {
            this.settleOnFloor();
        }
        if (this.typeId == 3) {
            this.links[1] = Entity.findById(this.params[19]);
        } else if (this.typeId == 26) {
            this.links[1] = Entity.findById(this.params[18]);
        } else if (this.typeId == 30) {
            this.links[1] = Entity.findById(this.params[18]);
        }
        // Flag 2097152 is set only when the link exists and has typeId 50.
        if (this.links[1] != null && this.links[1].typeId == 50) {
            this.addFlag(2097152);
        }
        if (i == -2) {
            return;
        }
        if (this.hasFlag(4096)) {
            this.setPosition(1, Engine.random(0, 100) < 50 ? 3 : 5);
            return;
        }
        if (this.hasFlag(65536)) {
            this.setPosition(4, 52);
        } else if (this.params[16] == 3) {
            this.setPosition(5, 0);
        } else if (this.params[16] == 4) {
            this.setPosition(6, 0);
            // This comes after setPosition, which zeroes the timer.
            this.timer = 100 * Engine.random(0, 20);
        } else {
            this.setPosition(0, 0);
            // This comes after setPosition, so it overrides any animation set by the entry event.
            this.setAnimation(this.params[5], -1);
        }
    }
}
