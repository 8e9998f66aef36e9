import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class Actor extends Entity {

    int kind;
    int action;
    // previous kind (high 16 bits) and action (low 16 bits)
    int previousState;
    int phase;
    int timer;
    // kind and action to switch to once the current animation is done, or -86065491
    int pendingMove;
    int accelX;
    int accelY;
    int anchorX;
    int anchorY;
    static Actor pursuerBoss;
    static Actor blockingMob;
    static Actor meleeBoss;
    private Animation markerAnim;
    int[] bounds = new int[4];
    private static byte[][] soldierJumpSpeeds = {{0}, {0}, {0, 0, 0, 14, -2}, {0, 0, 0, 6, 1, 1, 1, 3, 0}, {0}, {0}};
    private static byte[][] gunmanJumpSpeeds = {{2, 8, 3}, {0}, {0}, {0}, {0}, {0}};
    private static byte[][] brawlerJumpSpeeds = {{0, 1}, {0}, {0}, {0}, {0}, {0}};
    static Actor camera;
    static int[] viewBox;
    static int[] viewRect;
    static int[] wideViewBox;
    static int[] scratchC;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int perspectiveX;
    private static int perspectiveY;
    static int scrollSpeed = 0;
    private static int cameraGoalX;
    private static int cameraGoalY;
    private static int cameraSpeed;
    static boolean paused;
    private static int cameraStepX;
    private static int cameraStepY;
    private static int lastTargetX;
    private static int listCount = 0;
    private static int[] cameraTarget = new int[5];
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    static Actor cursor;
    private static short[] arrowAnims = {11, 12, 13, 14, 15, 15, 15, 15, 15, 14, 13, 12, 11, 10, 9, 8, 7, 7, 7, 7, 7, 8, 9, 10,
            11};
    static int shipGap;
    static Actor lastShip;
    static Actor followerRef;
    static Actor lead;
    static int eventCounter = 0;
    static boolean debugFlag;

    public final void tick() {
        this.phase = this.phase + 1;
        this.timer = this.timer + Engine.frameTime;
    }

    final int getPrevKind() {
        // This is the previous kind, kept in the high 16 bits of previousState. The shift keeps its sign.
        return this.previousState >> 16;
    }

    final int getPrevAction() {
        // This is the previous action, kept in the low 16 bits of previousState.
        return this.previousState & 0xffff;
    }

    final int getPendingAction() {
        // Returns the low 16 bits of pendingMove, where the pending action is packed.
        return this.pendingMove & 0xffff;
    }

    final void setState(int newState) {
        this.setState(this.kind, newState);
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
     * kind and action. Then previousState stores the previous pair, and that must happen before the fields
     * are overwritten. Event 4 follows, with -1 for any part that did not change. For example,
     * going from kind 2, action 5 to kind 2, action 7 gives previousState = 2 << 16 | 5 = 131077, and
     * event 4 receives (-1, 7).
     */
    final void setState(int kind, int action) {
        if (this.kind == kind && this.action == action) {
            return;
        }
        this.dispatchEvent(3, kind, action);
        int changedKind = this.kind != kind ? kind : -1;
        int changedAction = this.action != action ? action : -1;
        this.previousState = (this.kind << 16) + this.action;
        this.kind = kind;
        this.action = action;
        this.dispatchEvent(4, changedKind, changedAction);
        this.timer = this.phase = 0;
    }

    final void setAnim(int anim) {
        this.setAnimation(anim, -1);
    }

    final void setAnimThen(int anim, int nextAction) {
        // Without a nextAction value this just plays anim. Otherwise the action nextAction,
        // keeping the current kind, is applied after anim finishes.
        if (nextAction != -86065491) {
            this.scheduleMove(anim, this.kind, nextAction);
        } else {
            this.setAnimation(anim, -1);
        }
    }

    final void setHold(int hold) {
        // Clears any pending move before holding.
        this.pendingMove = -86065491;
        this.setAnimation(hold, 1);
    }

    final void startLoop(int loop) {
        this.pendingMove = -86065491;
        this.setAnimation(Animation.blankAnim, 1);
        this.setAnimation(loop, 1);
    }

    final void flushPending() {
        // Nothing happens until a move is pending and the current animation has finished.
        if (this.pendingMove == -86065491 || !this.isAnimDone()) {
            return;
        }
        // The pending move is cleared before setState, so events dispatched from there see no pending
        // move and can schedule a new one.
        int move = this.pendingMove;
        this.pendingMove = -86065491;
        int moveKind = move >> 16;
        move &= 0xffff;
        this.setState(moveKind, move);
    }

    public final void scheduleMove(int anim, int newKind, int newAction) {
        int current = this.animId;
        int pending = -1;
        int savedTicks = 0;
        int savedFrame = 0;
        if (newKind != -86065491 && newAction != -86065491) {
            if (current == anim) {
                this.setAnimation(-1, -1);
                savedTicks = this.frameElapsed;
                savedFrame = this.frame;
            }
            // Kind goes in the high 16 bits and action in the low 16 bits. Kind 9 with action 52
            // gives 589876. The move is scheduled only when neither part is -86065491.
            this.pendingMove = newKind << 16 | newAction & 0xffff;
            pending = 1;
        }
        if (current == anim) {
            if (this.queuedAnim == -1) {
                this.setAnimation(-1, -1);
            }
        }
        this.setAnimation(anim, pending);
        // Replaying the same animation with a pending move restarts it. Restoring the saved frame
        // and ticks lets playback carry on where it was.
        if (current == anim && pending == 1) {
            this.setFrame(savedFrame);
            this.frameElapsed = savedTicks;
        }
        if (current != anim && anim != -1) {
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

    private void clearVelocityY() {
        this.velY = this.accelY = 0;
    }

    final void clearAllMotion() {
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
    }

    final void setAccelFacing(int ax, int ay) {
        // Facing left mirrors the horizontal component only.
        if (this.isFacingLeft()) {
            this.setAccel(-ax, ay);
        } else {
            this.setAccel(ax, ay);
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

    final void setVelocityFacing(int vx, int vy) {
        if (this.isFacingLeft()) {
            vx = -vx;
        }
        this.setVelocity(vx, vy);
    }

    public final void snapToHitBox(boolean toCenterX, boolean toBottom) {
        this.setMode(-1);
        this.moveTo((toCenterX ? this.hitBox[0] + this.hitBox[2] >> 1 : this.posX), toBottom ? this.hitBox[3] : this.posY);
    }

    public static int alignToTile(int x) {
        // Tiles are 5120 units, which is 20 cells of 256. Division truncates toward zero, so -1
        // aligns to 0 rather than -5120.
        return (x / 5120) * 5120;
    }

    public static boolean isSolidCode(int code) {
        return code >= 9;
    }

    public static boolean isWaterTile(int code) {
        return code == 6 || code == 4;
    }

    public static boolean isLedgeTile(int code) {
        return code == 3;
    }

    public static boolean isLedgeCornerTile(int code) {
        return code == 5;
    }

    public static boolean isAnyLedgeTile(int code) {
        return code == 3 || code == 5;
    }

    public static int tileAt(int x, int y) {
        return Engine.tileAt(x, y);
    }

    static boolean isLeftSlope(int code) {
        return code == 13 || code == 17 || code == 16;
    }

    static boolean isRightSlope(int code) {
        return code == 12 || code == 14 || code == 15;
    }

    public static boolean isSlope(int code) {
        return isLeftSlope(code) || isRightSlope(code);
    }

    private boolean isBoundsOnScreen() {
        return Entity.isOnScreen(this.bounds);
    }

    final boolean isHitBoxOnScreen(int code) {
        return Entity.isOnScreen(this.hitBox);
    }

    public static boolean isSolidAt(int x, int y) {
        return Engine.tileAt(x, y) >= 9;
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
        int tile;
        // When the cell just below is empty, the tile one tile lower is used instead.
        if ((tile = Engine.tileAt(x, y + 256)) == 0) {
            tile = Engine.tileAt(x, y + 5120 + 256);
        }
        int xInTile = x % 5120;
        int surfaceY = alignToTile(y);
        // This is the surface height inside the tile, starting from its top. At x = 7680, code 12
        // adds 2560 and code 14 adds 0. Half-slopes use x % 5120 halved, so they add at most 2559.
        // Other codes leave y at the tile top.
        switch (tile) {
            case 12:
                surfaceY += x % 5120;
                break;
            case 13:
                surfaceY += 5120 - x % 5120;
                break;
            case 14:
                surfaceY += xInTile >> 1;
                break;
            case 15:
                surfaceY += (xInTile >> 1) + 2560;
                break;
            case 16:
                surfaceY += 5120 - (xInTile >> 1);
                break;
            case 17:
                surfaceY += 2560 - (xInTile >> 1);
                break;
        }
        this.moveTo(x, surfaceY);
    }

    public final void settleOnFloor() {
        int offsetX = 0;
        // When the next horizontal step would leave solid ground, that step is taken first. This
        // does not apply to the player with status 33554432.
        if ((OpcodeRewriter.hero != this || !OpcodeRewriter.hero.hasFlag(33554432)) && this.velX != 0) {
            int cellX = this.posX + this.velX >> 8;
            int cellY = (this.bounds[3] >> 8) + 1;
            if (!isSolidCode(Engine.tileAtPixel(cellX, cellY))) {
                offsetX = this.velX;
            }
        }
        int cellX = this.posX + offsetX >> 8;
        int cellY = (this.bounds[3] >> 8) + 1;
        int rows = Engine.mapHeight();
        // search downwards for the first solid cell
        for (; cellY < rows; cellY += 20) {
            if (isSolidCode(Engine.tileAtPixel(cellX, cellY))) {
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
        int tile = Engine.tileAt(floorX, floorY);
        int tileBelow = Engine.tileAt(floorX, floorY + 256);
        if (isSlope(tile)) {
            this.alignSlope(floorX, floorY);
        } else if (isSlope(tileBelow)) {
            this.alignSlope(floorX, floorY + 256);
        } else {
            this.moveTo(floorX, floorY);
        }
        // Only vertical motion is cleared, so horizontal velocity survives the settle.
        this.clearVelocityY();
    }

    final boolean isFacing(Actor other) {
        return other.isInFrontOf(this);
    }

    private boolean isLeftOf(Actor other) {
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

    private void turnToward(Actor other) {
        if (!other.isInFrontOf(this)) {
            this.turnAround();
        }
    }

    protected final void turnAround() {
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

    private static int projectX(int x, int z) {
        int dz;
        // Depth is counted in 256-unit cells relative to cameraZ. Zero returns early to avoid
        // dividing by zero.
        if ((dz = z - cameraZ >> 8) == 0) {
            return 0;
        }
        int depthScale;
        if ((depthScale = 20 * (dz - 400) * 100 / (dz * -380)) < 0) {
            depthScale = -depthScale;
        }
        return depthScale * ((x >> 8) - perspectiveX) / 50 + perspectiveX;
    }

    final int project() {
        int depthShift = 0;
        if (this.typeId == EFFECT) {
            // For typeId 16 the depth is shifted by one cell, toward or away depending on flag
            // 524288.
            depthShift = this.hasFlag(524288) ? -256 : 256;
        }
        int dz;
        if ((dz = depthShift + this.posZ - cameraZ >> 8) == 0) {
            // At depth zero, screenX and screenY keep their previous values.
            return 0;
        }
        int depthScale;
        // The scale is |2000 (d - 400) / (-380 d)|, truncated. d = 100 gives 15, d = 200 gives 5
        // and d = 400 gives 0. A scale of 50 maps world offsets one to one.
        if ((depthScale = 20 * (dz - 400) * 100 / (dz * -380)) < 0) {
            depthScale = -depthScale;
        }
        screenX = depthScale * ((posX >> 8) - perspectiveX) / 50;
        // Screen y is flipped around row 208, so larger posY appears higher on screen.
        screenY = depthScale * (-(posY >> 8) + 208 - perspectiveY) / 50;
        screenX += perspectiveX;
        screenY += perspectiveY;
        return depthScale;
    }

    public void updatePhysics() {
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            this.deltaY = this.deltaX = 0;
            return;
        }
        int rate = 62;
        if (Engine.slowMotion) {
            // 62 is the full-speed step. A slowMotionPercent of 50 gives 31, so every velocity is
            // halved.
            rate = 62 * Engine.slowMotionPercent / 100;
        }
        int ax = this.accelX * rate / 62;
        int ay = this.accelY * rate / 62;
        // This moves by v + a/2 and then adds a to v. At full speed, v = 512 and a = 256 give
        // (1024 + 256) >> 1 = 640. The acceleration is scaled by rate/62 twice, so at 50% slow
        // motion it counts for about a quarter.
        this.deltaX = (this.velX * rate / 62 << 1) + ax * rate / 62 >> 1;
        this.deltaY = (this.velY * rate / 62 << 1) + ay * rate / 62 >> 1;
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        this.velX += ax;
        this.velY += ay;
    }

    public final void handleHangPoint(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1:
                this.setState(0);
                // setState has just zeroed timer, so this must come after it. Starting at 1000
                // lets the first overlap trigger at once. After a later return to state 0 the
                // timer restarts from zero and needs 1000 of frameTime before it triggers again.
                this.timer = 1000;
                this.dispatchEvent(5, first, second);
                break;
            case 0: {
                this.tick();
                switch (this.action) {
                    case 0: {
                        if (OpcodeRewriter.hero.kind != 14 && Entity.boxesOverlap(this.bounds, OpcodeRewriter.hero.bounds) && this.timer >= 1000) {
                            this.setState(1);
                        }
                        break;
                    }
                    case 1: {
                        // Leaving the box always returns to state 0. Movement keys post 2007 and
                        // leave the state only when inputMode is 1. Fire posts 2008 and always
                        // leaves.
                        if (!(OpcodeRewriter.hero.kind == 14 || OpcodeRewriter.hero.action == 58 || OpcodeRewriter.hero.action == 120 || OpcodeRewriter.hero.action == 121 || OpcodeRewriter.hero.action == 121 || OpcodeRewriter.hero.action == 121 || OpcodeRewriter.hero.action == 121)) {
                            if (Entity.leftHeld || Entity.rightHeld || Entity.upHeld || Entity.downHeld || Entity.upLeftHeld || Entity.upRightHeld || Entity.downLeftHeld || Entity.downRightHeld) {
                                OpcodeRewriter.hero.sendEvent(2007, -1, this);
                                if (Entity.inputMode == 1) {
                                    this.setState(0);
                                    break;
                                }
                            } else if (Entity.fireHeld) {
                                OpcodeRewriter.hero.sendEvent(2008, -1, this);
                                this.setState(0);
                                break;
                            }
                        }
                        if (!Entity.boxesOverlap(this.bounds, OpcodeRewriter.hero.bounds)) {
                            this.setState(0);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.draw();
                break;
            }
            case 4: {
                switch (this.action) {
                    case 0: {
                        this.setAnimation(this.params[5], -1);
                        break;
                    }
                    case 1: {
                        OpcodeRewriter.hero.setState(9, 52);
                        OpcodeRewriter.hero.moveTo(this.posX, this.posY);
                        this.setAnimation(this.params[5], -1);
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
                this.updateBounds(this.bounds);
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

    public final void handleLaunchPad(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1: {
                this.setState(0);
                break;
            }
            case 0: {
                switch (this.action) {
                    case 0: {
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.hitBox)) {
                            this.setState(1);
                            OpcodeRewriter.hero.moveTo(this.posX, this.posY);
                        }
                        break;
                    }
                    case 1: {
                        this.flushPending();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.draw();
                break;
            }
            case 4: {
                switch (this.action) {
                    case 0: {
                        this.setAnimation(this.params[5], -1);
                        break;
                    }
                    case 1: {
                        OpcodeRewriter.hero.sendEvent(2032, -1, this);
                        this.setAnimThen(this.params[5] + 1, 0);
                        break;
                    }
                }
                break;
            }
            case 5:
                this.updateHitBox();
                break;
        }
    }

    public final void handleCargo(int code, int first, int second) {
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
                switch (this.action) {
                    case 0: {
                        // State 1 flags what the hero holds (links[4]): a hero who holds nothing falls past.
                        if (OpcodeRewriter.hero.links[4] == null || !Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.hitBox)) break;
                        this.setState(1);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        this.updatePhysics();
                        // The fall speed is capped at 6144, and vertical acceleration stops once
                        // the cap is reached.
                        if (this.velY >= 6144) {
                            this.velY = 6144;
                            this.setAccel(this.accelX, 0);
                        }
                        // Landing is detected two tiles (10240) below posY. Overlapping links[0]
                        // activates links[1]; anything else fails the level.
                        if (!isSolidAt(this.posX, this.posY + 10240)) break;
                        this.setState(3);
                        this.setVelocityFacing(0, 0);
                        if (Entity.boxesOverlap(this.links[0].hitBox, this.hitBox)) {
                            this.links[1].activate();
                            break;
                        }
                        Engine.failLevel();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.draw();
                break;
            }
            case 4: {
                switch (this.action) {
                    case 0: {
                        this.setAnimation(this.params[5], -1);
                        break;
                    }
                    case 1: {
                        Entity linked = OpcodeRewriter.hero.links[4];
                        linked.setFlag(2);
                        linked.setPhase(1);
                        linked.vars[9] = 40;
                        break;
                    }
                    case 2: {
                        this.setAccel(0, 1024);
                        // The last entity with typeId 11 and flag 1 wins. If none matches,
                        // links[0] keeps its previous value.
                        for (int i = 0; i < Entity.entityCount; ++i) {
                            if (Entity.entities[i].typeId != WALKER || !Entity.entities[i].hasFlag(1)) continue;
                            this.links[0] = (Actor) Entity.entities[i];
                            this.links[0].clearEffects();
                        }
                        break;
                    }
                    case 3: {
                        OpcodeRewriter.hero.sendEvent(2044, -1, this);
                        break;
                    }
                }
                break;
            }
            case 5:
                this.updateHitBox();
                break;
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

    public final void handleHatch(int code, int first, int second) {
        switch (code) {
            case -2:
            case -1: {
                // The bounds are recomputed before entering state 0, so the overlap test in state
                // 0 uses them.
                this.handleHatch(5, -1, -1);
                this.setState(0);
                break;
            }
            case 0: {
                switch (this.action) {
                    case 0: {
                        if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, this.bounds)) break;
                        OpcodeRewriter.hero.sendEvent(2005, 0, this);
                        this.setState(1);
                        break;
                    }
                    case 1: {
                        this.handleHatch(5, -1, -1);
                        OpcodeRewriter.hero.moveTo(this.getCenterX(), this.getCenterY());
                    }
                    case 2: {
                        this.flushPending();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.draw();
                break;
            }
            case 4: {
                switch (this.action) {
                    case 0: {
                        this.setAnimation(this.params[5], -1);
                        this.handleHatch(5, -1, -1);
                        break;
                    }
                    case 1: {
                        this.setAnimThen(this.params[5] + 1, 2);
                        OpcodeRewriter.hero.moveTo(this.getCenterX(), this.getCenterY());
                        break;
                    }
                    case 2: {
                        this.setAnimThen(this.params[5] + 2, 0);
                        OpcodeRewriter.hero.sendEvent(2006, 0, this);
                    }
                }
                break;
            }
            case 5:
                fillFrameBox(this.bounds, 0);
        }
    }

    private void initState(int code) {
        this.setMode(0);
        this.setMaxHealth(this.params[15]);
        this.setHealth(this.params[15]);
        this.vars[1] = 0;
        this.vars[11] = 0;
        // i == -2 keeps facing, flag 2097152, the pending move and the current state. It also
        // skips choosing a state.
        if (code != -2) {
            this.setFacing(0);
            this.clearFlag(2097152);
            this.pendingMove = -86065491;
            // With kind and action set to -86065491, the setState below always differs from the
            // current state, so its entry events always fire.
            this.kind = -86065491;
            this.action = -86065491;
            this.previousState = 0;
        }
        if (!this.hasOption(64) && !this.hasOption(32)) {
            // settleOnFloor measures from the bottom of the bounds, which init builds first.
            this.initHitBox();
            this.settleOnFloor();
        }
        if (this.typeId == SOLDIER) {
            this.links[1] = Entity.findById(this.params[19]);
        } else if (this.typeId == GUNMAN) {
            this.links[1] = Entity.findById(this.params[18]);
        } else if (this.typeId == BRAWLER) {
            this.links[1] = Entity.findById(this.params[18]);
        }
        // Flag 2097152 is set only when the link exists and has typeId 50.
        if (this.links[1] != null && this.links[1].typeId == BOUNDS_ZONE) {
            this.setFlag(2097152);
        }
        if (code == -2) {
            return;
        }
        if (this.hasFlag(4096)) {
            this.setState(1, Engine.randomRange(0, 100) < 50 ? 3 : 5);
            return;
        }
        if (this.hasFlag(65536)) {
            this.setState(4, 52);
        } else if (this.params[16] == 3) {
            this.setState(5, 0);
        } else if (this.params[16] == 4) {
            this.setState(6, 0);
            // This comes after setState, which zeroes the timer.
            this.timer = 100 * Engine.randomRange(0, 20);
        } else {
            this.setState(0, 0);
            // This comes after setState, so it overrides any animation set by the entry event.
            this.setAnimation(this.params[5], -1);
        }
    }


    // Dispatches on code: 0 updates, 2 draws, 4 enters the current action; codes from 2000 on are events.
    public final void handleSoldier(int code, int arg1, int arg2) {
        // Negative codes -1 and -2 pass themselves to initState.
        switch (code) {
            case -2:
            case -1:
                initState(code);
                return;

            case 0:
                tick();
                switch (kind) {
                    case 4: {
                        tickTargeting();
                        break;
                    }
                    case 6: {
                        if (action != 0) {
                            OpcodeRewriter.hero.engage(16);
                        }
                        setMode(0);
                        switch (action) {
                            case 0: {
                                if (timer > 2000) {
                                    setState(3);
                                }
                                break;
                            }
                            case 10:
                            case 20:
                            case 3:
                            case 5: {
                                flushPending();
                                break;
                            }
                            case 4: {
                                if (phase > 20) {
                                    setState(3);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (action) {
                            case 7:
                            case 18: {
                                flushPending();
                                break;
                            }
                            case 0: {
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 0:
                    case 1:
                    case 2: {
                        // The position is recorded before stopAtWallOrLedge and updatePhysics
                        // move the actor, so the moveTo(anchorX, anchorY) in actions 17 and 35
                        // undoes only this tick's movement. Action 6 also compares anchorX with
                        // OpcodeRewriter.hero.posX.
                        anchorX = posX;
                        anchorY = posY;
                        setMode(0);
                        stopAtWallOrLedge();
                        updatePhysics();
                        clampToBounds();
                        // The push from the hit box is skipped while dead, in action 35, for kind
                        // 2, when OpcodeRewriter.hero.isHiddenFromFoes() holds, or when params[16]
                        // is 5. Otherwise the stance of OpcodeRewriter.hero decides the
                        // argument.
                        if (!isDead() && action != 35 && kind != 2 && !OpcodeRewriter.hero.isHiddenFromFoes() && params[16] != 5) {
                            if (OpcodeRewriter.hero.isAttackAction()) {
                                pushFromHitBox(true);
                            } else {
                                pushFromHitBox(false);
                            }
                        }
                        // break leaves only the kind switch; updateAction at the end of the tick
                        // still runs.
                        if ((kind == 2 || kind == 1) && params[16] == 5 && isAnimDone()) {
                            Engine.raiseAlarm();
                            break;
                        }
                        if (kind == 1 && OpcodeRewriter.hero.action != 97 && getHealth() > 0) {
                            turnToward(OpcodeRewriter.hero);
                            OpcodeRewriter.hero.engage(16);
                        }
                        // On contact with OpcodeRewriter.hero while it is kind 1, a kind-0
                        // actor calls setState(1, 2) and skips its per-action logic for this
                        // tick. updateAction still runs.
                        if (kind == 0 && action != 20 && getHealth() > 0 && OpcodeRewriter.hero.kind != 14 && OpcodeRewriter.hero.kind == 1 && params[16] != 5 && !OpcodeRewriter.hero.isHiddenFromFoes() && Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            setState(1, 2);
                            break;
                        }
                        switch (action) {
                            case 0: {
                                if (kind == 1) {
                                    if (OpcodeRewriter.hero.kind == 14) {
                                        setState(0, 0);
                                    } else if (!shouldAttackFromHere()) {
                                        if (timer >= 1000) {
                                            setState(6);
                                        }
                                    } else {
                                        setState(4);
                                    }
                                } else if (!canAttackPlayer()) {
                                    if (timer >= (isFacingRight() ? params[17] : params[18]) && !hasFlag(1024) && !hasFlag(2048)) {
                                        // params[2] + params[9] and params[2] + params[10] are the
                                        // same limits that are shifted left by 8 for
                                        // bounceOffWall, so here posX is shifted right by 8 to
                                        // compare in their units. For example, params[2] = 100 and
                                        // params[9] = -40 compare posX >> 8 against 60.
                                        if (getPrevAction() != 0 && getPrevAction() != 48813
                                                || isFacingRight() && posX >> 8 <= params[2] + params[9]
                                                || isFacingLeft() && posX >> 8 >= params[2] + params[10]) {
                                            turnAround();
                                        }
                                        setState(1);
                                    } else if (hasFlag(2048) && Entity.isOnScreen(bounds)) {
                                        setState(1);
                                        clearFlag(1024);
                                        setFlag(2048);
                                    } else if (getPrevAction() == 1 && timer >= (isFacingRight() ? params[17] : params[18]) && hasFlag(8192) && Entity.isOnScreen(bounds)) {
                                        turnAround();
                                        setFlag(8192);
                                    }
                                } else if (animId == 91) {
                                    setState(1, 3);
                                } else {
                                    setState(1, 2);
                                }
                                break;
                            }
                            case 1: {
                                boolean hit;
                                if (getPrevAction() == 50) {
                                    if (bounceOffWall(-86065491, 86065491)) {
                                        hit = true;
                                    } else if (timer > 2000) {
                                        hit = true;
                                    } else {
                                        hit = false;
                                    }
                                } else {
                                    // Shifting by 8 puts the limits in posX units. For example,
                                    // (100 + -40) << 8 = 15360.
                                    hit = bounceOffWall((params[2] + params[9]) << 8, (params[2] + params[10]) << 8);
                                }
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                } else if (hit) {
                                    clearAllMotion();
                                    // vars[11] accumulates timer values. Action 50 adds to the
                                    // same slot and compares it against 10000.
                                    vars[11] = vars[11] + timer;
                                    // The value of getPrevAction() becomes the next action directly.
                                    // For example, 50 leads into the action-50 branch.
                                    setState(getPrevAction());
                                }
                                break;
                            }
                            case 2: {
                                if (getAnimKind() == 2 || getAnimKind() == 1) {
                                    if (isAnimDone()) {
                                        // The outer test already limits the anim kind to 1 or 2,
                                        // so anim kind 2 always leads to state 45. Anim kind 1
                                        // leads there only within 12800 horizontally and 10240
                                        // vertically (50 and 40 after >> 8).
                                        if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 12800 && Math.abs(posY - OpcodeRewriter.hero.posY) <= 10240 || getAnimKind() != 1) {
                                            setState(45);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (!hasFlag(4096)) {
                                    // vars[0] holds the animation length stored when action 3 was
                                    // entered, so this fires only on the last phase. The phase !=
                                    // 0 test keeps a one-phase animation from firing on its first
                                    // tick.
                                    if (phase == vars[0] - 1 && phase != 0 && Entity.hasGlobalFlag(2) && OpcodeRewriter.hero.kind == 1 && OpcodeRewriter.hero.isFacing(this)) {
                                        Engine.setTransition(1037, 1037, isFacingLeft() ? 128 : 512);
                                        OpcodeRewriter.hero.sendEvent(2038, -1, this);
                                    }
                                    // Entity.tmpBox is a shared static scratch box. It must be
                                    // filled by fillFrameBox directly before isEmptyBox and centerYOf
                                    // read it, because any other fillFrameBox call overwrites it.
                                    fillFrameBox(Entity.tmpBox, 1);
                                    if (Engine.menuTimer == 0 && animId == 9 && frame == 2) {
                                        Engine.playSound(15);
                                    }
                                    if ((animId != 9 || OpcodeRewriter.hero.bounds[1] <= centerYOf(Entity.tmpBox)) && !Entity.isEmptyBox(Entity.tmpBox)) {
                                        Engine.playSound(15);
                                        // The horizontal distance is absolute, so the angle is
                                        // taken as if facing right. The facing is passed
                                        // separately to createUnit as orientation & 1. The aim point is
                                        // 1280 below the top of OpcodeRewriter.hero's bounds.
                                        // The angle is taken from (vertical, horizontal), as
                                        // type 26 does, so that sin gives the horizontal speed.
                                        int angle = Engine.angleOf((OpcodeRewriter.hero.bounds[1] + 1280) - centerYOf(Entity.tmpBox), Math.abs(OpcodeRewriter.hero.getCenterX() - getCenterX()));
                                        // Both velocity components are scaled by 7680 and shifted
                                        // right by 8, which multiplies the Engine.sin result by
                                        // 30.
                                        int sin = (Engine.sin(angle) * 7680) >> 8;
                                        int cos = (Engine.sin(Engine.rightAngle - angle) * 7680) >> 8;
                                        int direction = orientation & 1;
                                        createUnit(getCenterX(), centerYOf(Entity.tmpBox), sin, cos, 0, 2, direction, 1, true, this);
                                    }
                                } else {
                                    fillFrameBox(Entity.tmpBox, 1);
                                    if (!Entity.isEmptyBox(Entity.tmpBox) && (!hasFlag(4096) || Entity.isOnScreen(bounds))) {
                                        Engine.playSound(15);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 4:
                            case 18:
                            case 20:
                            case 21:
                            case 24:
                            case 27:
                            case 29:
                            case 30:
                            case 33:
                            case 34:
                            case 9: {
                                flushPending();
                                break;
                            }
                            case 5: {
                                if (!hasFlag(4096)) {
                                    if (isPlayerOutOfSight()) {
                                        setState(0, 0);
                                    } else if (!shouldAttackFromHere()) {
                                        setState(6);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 6: {
                                if (getAnimKind() != 1) {
                                    if (isPlayerOutOfSight()) {
                                        setState(0, 0);
                                    } else if ((!isFacingRight() || velX <= 0) && (!isFacingLeft() || velX >= 0)) {
                                        // With previous action 2, when OpcodeRewriter.hero is more
                                        // than 40960 from anchorX but within 40960 of posX, the
                                        // actor goes straight to state 4 without the reachability
                                        // test.
                                        if (getPrevAction() != 2 || Math.abs(anchorX - OpcodeRewriter.hero.posX) <= 40960 || Math.abs(posX - OpcodeRewriter.hero.posX) > 40960) {
                                            if (!shouldAttackFromHere()) {
                                                if (isPlayerInRangeNear()) {
                                                    setState(7);
                                                }
                                            } else {
                                                setState(4);
                                            }
                                        } else {
                                            setState(4);
                                        }
                                    } else {
                                        action = -86065491;
                                        setState(6);
                                    }
                                } else if (Math.abs(posX - OpcodeRewriter.hero.posX) > 5120 || OpcodeRewriter.hero.posY <= posY + (params[12] << 8) || OpcodeRewriter.hero.posY >= (params[12] << 8) + posY + (params[14] << 8)) {
                                    if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 5120) {
                                        setState(3);
                                    }
                                } else {
                                    setState(45);
                                }
                                break;
                            }
                            case 7: {
                                fillFrameBox(Entity.tmpBox, 1);
                                if (!Entity.isEmptyBox(Entity.tmpBox) && Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)) {
                                    if (OpcodeRewriter.hero.action == 94 && OpcodeRewriter.hero.isFacing(this)) {
                                        OpcodeRewriter.hero.sendEvent(2012, 0, this);
                                        setState(9);
                                    } else {
                                        OpcodeRewriter.hero.sendEvent(2001, 64, this);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                // Actions 13 and 15 play their sound at phase 10, and action 14 at
                                // phase 2. Actions 10 to 12 play none.
                                if (action == 13) {
                                    if (phase == 10) {
                                        Engine.playSound(10);
                                    }
                                } else if (action != 14) {
                                    if (action == 15 && phase == 10) {
                                        Engine.playSound(10);
                                    }
                                } else if (phase == 2) {
                                    Engine.playSound(10);
                                }
                                applyJumpVelocity();
                                flushPending();
                                break;
                            }
                            case 16: {
                                if (phase < 8) {
                                    // For phases 0 to 7 the actor advances 512 per tick along its
                                    // own facing, then checks for a fall.
                                    setPosX(posX + (isFacingRight() ? 512 : -512));
                                }
                                checkGroundFall();
                                flushPending();
                                break;
                            }
                            case 32: {
                                fillFrameBox(Entity.tmpBox, 2);
                                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                    setLayer(OpcodeRewriter.hero.depth - 1);
                                }
                                flushPending();
                                break;
                            }
                            case 17:
                            case 35: {
                                checkGroundFall();
                                // Landing inside a solid cell, or with a non-empty box, counts as
                                // blocked.
                                if (isSolidAt(posX, posY) || !isBoundsOnScreen()) {
                                    // This returns the actor to where it was before this tick's
                                    // movement, then goes to state 22. It relies on anchorX and
                                    // anchorY having been set earlier in the same tick.
                                    moveTo(anchorX, anchorY);
                                    setState(22);
                                }
                                break;
                            }
                            case 19: {
                                if (hasFlag(32768)) {
                                    if (frame == 8) {
                                        Engine.playSound(12);
                                    } else if (frame == 16) {
                                        Engine.playSound(12);
                                    } else if (frame == 23) {
                                        Engine.playSound(10);
                                    }
                                    if (isAnimDone()) {
                                        alignToHitBox(true, false);
                                    }
                                } else {
                                    fillFrameBox(Entity.tmpBox, 2);
                                    if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                        Engine.playSound(10);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 23: {
                                // OpcodeRewriter.hero is kept on top of this actor, raised by
                                // the height of the actor's bounds. Entering action 23 does the
                                // same.
                                OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break;
                            }
                            case 25: {
                                fillFrameBox(Entity.tmpBox, 2);
                                if (phase > 16) {
                                    // After phase 16 the actor slides 1600 per tick in the
                                    // direction OpcodeRewriter.hero faces, not its own
                                    // direction.
                                    setPosX(posX + (OpcodeRewriter.hero.isFacingRight() ? 1600 : -1600));
                                    checkGroundFall();
                                }
                                if (animId == 65 && frame == 10) {
                                    Engine.playSound(16);
                                }
                                flushPending();
                                break;
                            }
                            case 26:
                            case 43: {
                                if (OpcodeRewriter.hero.hasFlag(4)) {
                                    // The vars of OpcodeRewriter.hero are shifted left by 8
                                    // into position units, and the y is offset by this actor's own
                                    // height.
                                    moveTo(OpcodeRewriter.hero.vars[18] << 8, (OpcodeRewriter.hero.vars[19] << 8) + (bounds[3] - bounds[1]));
                                }
                                flushPending();
                                break;
                            }
                            case 28: {
                                if (OpcodeRewriter.hero.action == 11 && OpcodeRewriter.hero.kind == 1) {
                                    setState(1, 18);
                                }
                                if (isAnimDone()) {
                                    wakeNearbyMobs();
                                    break;
                                }
                                break;
                            }
                            case 31: {
                                if (frame == 13) {
                                    clearVelocityX();
                                }
                                flushPending();
                                break;
                            }
                            case 44: {
                                // Hard mode waits 7000 timer units before state 22 instead of
                                // 1000.
                                if (timer >= (Engine.hardMode ? 7000 : 1000)) {
                                    setState(22);
                                }
                                break;
                            }
                            case 48: {
                                if (OpcodeRewriter.hero.kind != 14) {
                                    if (OpcodeRewriter.hero.kind == 1 && OpcodeRewriter.hero.action != 98 && OpcodeRewriter.hero.action != 97) {
                                        OpcodeRewriter.hero.tryContextAction(131072);
                                    }
                                    fillFrameBox(Entity.tmpBox, 1);
                                    if (!Entity.isEmptyBox(Entity.tmpBox) && Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)) {
                                        OpcodeRewriter.hero.sendEvent(2001, 64, this);
                                    }
                                }
                                flushPending();
                                break;
                            }
                            case 49: {
                                alertNeighbors(this);
                                flushPending();
                                break;
                            }
                            case 50: {
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                } else if (isAnimDone()) {
                                    vars[11] = vars[11] + timer;
                                    // Past 10000 accumulated, a sprite is spawned 25600 above posY
                                    // (20480 + 5120, which is 100 after >> 8).
                                    if (vars[11] > 10000) {
                                        spawnSprite(posX, (posY - 20480) - 5120, 72);
                                        setState(1, 2);
                                    } else {
                                        if (getPrevAction() == 1) {
                                            turnAround();
                                        }
                                        setState(0, 1);
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        updatePhysics();
                        switch (action) {
                            case 45: {
                                fillFrameBox(Entity.tmpBox, 1);
                                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                    OpcodeRewriter.hero.setState(14, 231);
                                }
                                break;
                            }
                            case 38: {
                                if (phase == 3) {
                                    Engine.playSound(22);
                                }
                                flushPending();
                                break;
                            }
                            case 40: {
                                flushPending();
                                break;
                            }
                        }
                        break;
                    }
                }
                updateAction();
                return;

            case 2:
                // Visibility is turned off for the draw and back on afterwards, so the flag tests
                // here and at the end of the draw step must agree. Otherwise the actor stays
                // hidden.
                if (hasFlag(1048576)) {
                    setBlend(false);
                }
                if (action == 44) {
                    drawBackLine();
                }
                if (action == 19 && hasFlag(32768)) {
                    // In action 19 with flag 32768, the draw x follows the centre of hitBox
                    // instead of screenX.
                    setDrawPosition(Entity.toDrawX(centerXOf(hitBox)), screenY);
                } else {
                    setDrawPosition(screenX, screenY);
                }
                if (hasFlag(1048576)) {
                    // orientation & 3 limits the frame to 0..3 when the flag selects the Engine.sheet path
                    // instead of draw().
                    scrollSpeed = orientation & 3;
                    Engine.drawSprite(Engine.sheet, this, Engine.viewOffsetX, -872415232, Engine.viewOffsetY, Engine.scaleX, Engine.scaleY);
                } else {
                    draw();
                }
                if (action == 44) {
                    drawFrontLine();
                }
                if (hasFlag(1048576)) {
                    setBlend(true);
                }
                // The health bar is drawn only for kind 1, or for kind 6 outside actions 0, 20 and
                // 22, and never while dead.
                if ((kind != 1 && (kind != 6 || action == 0 || action == 20 || action == 22)) || isDead()) {
                    break;
                }
                drawHealthBar();
                return;

            case 3:
                onStateChanged(arg1, arg2);
                return;

            case 4: {
                switch (kind) {
                    case 3: {
                        switch (action) {
                            case 45: {
                                Engine.playSound(13);
                                setHold(110);
                                break;
                            }
                            case 38: {
                                clearAllMotion();
                                applyAnimTimer(32, 0, 20);
                                break;
                            }
                            case 39: {
                                clearAllMotion();
                                // The starting speed is never below 3072, even when
                                // OpcodeRewriter.hero moves slower.
                                setVelocityFacing(OpcodeRewriter.hero.velX >= 3072 ? OpcodeRewriter.hero.velX : 3072, 0);
                                setAnimThen(33, 37);
                                break;
                            }
                            case 40: {
                                clearAllMotion();
                                setAnimThen(42, 36);
                                break;
                            }
                            case 37: {
                                clearAllMotion();
                                setAnim(31);
                                setFlag(2097152);
                                break;
                            }
                            case 36: {
                                setAnim(41);
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (action) {
                            case 7: {
                                setAnimThen(20, 0);
                                break;
                            }
                            case 0: {
                                setAnim(25);
                                break;
                            }
                            case 18: {
                                setAnimThen(26, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        switch (action) {
                            case 4: {
                                setAnim(115);
                                // The unit falls from a random x within params[11]..params[11] +
                                // params[13] to the bottom of the box, posY + (params[12] +
                                // params[14] << 8). vars[0..3] keep its start and end points.
                                int offsetX = Engine.randomRange(params[11], params[11] + params[13]) << 8;
                                Entity unit = createUnit(posX + offsetX, posY + (params[12] + params[14] << 8), 0, 15360, 0, 7, orientation & 1, 1, true, this);
                                unit.vars[0] = posX + offsetX;
                                unit.vars[1] = bounds[1];
                                unit.vars[2] = posX + offsetX;
                                unit.vars[3] = posY + (params[12] + params[14] << 8);
                                // links[0] holds the spawned unit so that entering action 10
                                // can remove it. Entering action 5 drops the reference without
                                // removing the unit.
                                links[0] = (Actor) unit;
                                break;
                            }
                            case 5: {
                                links[0] = null;
                                setAnimThen(14, 4);
                                break;
                            }
                            case 3: {
                                setAnimThen(10, 5);
                                Engine.playSound(15);
                                break;
                            }
                            case 10: {
                                // The reference can be null after action 5, and removal is skipped
                                // for a unit that is already removed.
                                if (links[0] != null && !links[0].isRemoved()) {
                                    links[0].remove();
                                }
                                if (getPrevAction() == 3) {
                                    // A previous action of 3 maps to next state 4; any other previous action is
                                    // passed through as the next state.
                                    setAnimThen(16, 4);
                                    break;
                                } else {
                                    setAnimThen(16, getPrevAction());
                                    break;
                                }
                            }
                            case 20: {
                                setFlag(2097152);
                                setAnimThen(17, 22);
                                emitParticles(Engine.randomRange(1, 3));
                                break;
                            }
                            case 0: {
                                setAnim(22);
                                break;
                            }
                            case 22: {
                                remove();
                                break;
                            }
                        }
                        break;
                    }
                    case 4:
                        updateActionState();
                        break;
                    case 0:
                    case 1:
                    case 2: {
                        switch (action) {
                            case 1: {
                                setVelocityFacing(1024, 0);
                                if (getPrevAction() == 50) {
                                    setAnim(34);
                                    break;
                                } else {
                                    setAnim(1);
                                    break;
                                }
                            }
                            case 0: {
                                if (kind == 1) {
                                    setAnim(35);
                                    setVelocityFacing(-512, 0);
                                    break;
                                } else if (hasFlag(65536)) {
                                    setAnimThen(4, 52);
                                    break;
                                } else {
                                    clearAllMotion();
                                    // Only 22 and 23 are accepted from params[5]; any other value
                                    // falls back to 23.
                                    if (params[5] == 22 || params[5] == 23) {
                                        setAnim(params[5]);
                                        break;
                                    } else {
                                        setAnim(23);
                                        break;
                                    }
                                }
                            }
                            case 49: {
                                clearAllMotion();
                                int anim = 88;
                                if (OpcodeRewriter.hero.isFacing(this)) {
                                    anim = 87;
                                }
                                Engine.playSound(12);
                                setAnimThen(anim, 22);
                                setHitTimer(0);
                                break;
                            }
                            case 50: {
                                clearAllMotion();
                                setAnimation(93, Engine.randomRange(4, 6));
                                break;
                            }
                            case 57: {
                                clearAllMotion();
                                setFlag(131072);
                                break;
                            }
                            case 51: {
                                // Entering 51 forwards to 50, so both share the action-50 entry
                                // and tick.
                                setState(50);
                                break;
                            }
                            case 5: {
                                if (hasFlag(4096)) {
                                    if (canAttackPlayer() && getAnimKind() == 1) {
                                        setState(1, 6);
                                        break;
                                    } else {
                                        setAnimThen(14, 4);
                                        break;
                                    }
                                } else {
                                    clearAllMotion();
                                    if (isPlayerOutOfSight()) {
                                        setState(0, 0);
                                    } else if (shouldAttackFromHere()) {
                                        setAnimThen(14, 4);
                                    } else {
                                        setState(6);
                                    }
                                    break;
                                }
                            }
                            case 2: {
                                clearAllMotion();
                                if (OpcodeRewriter.hero.hasFlag(131072)) {
                                    spawnSprite(posX, (posY - 20480) - 5120, 112);
                                }
                                if (getAnimKind() == 2) {
                                    setHold(4);
                                } else if (!shouldAttackFromHere()) {
                                    if (isPlayerInRangeNear()) {
                                        // When OpcodeRewriter.hero is not reachable, near
                                        // range gives state 7. A distance of 25600 or less, anim
                                        // kind 1, or a distance of 40960 or more gives state 6.
                                        // Only the band between 25600 and 40960 gives state 4.
                                        setState(7);
                                    } else if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 25600 || getAnimKind() == 1
                                            || Math.abs(posX - OpcodeRewriter.hero.posX) >= 40960) {
                                        setState(6);
                                    } else {
                                        setState(4);
                                    }
                                } else {
                                    setState(4);
                                }
                                turnToward(OpcodeRewriter.hero);
                                break;
                            }
                            case 3: {
                                clearAllMotion();
                                if (hasFlag(4096)) {
                                    // vars[12] is used as an offset into the attack animation, 9 +
                                    // vars[12], and reset to 0 once it is used. Action 4 stores
                                    // the sector when it is entered. Action 3 reads it only on the
                                    // reachable path and recomputes it when flag 4096 is set.
                                    vars[12] = aimSector();
                                    setAnimThen(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else if (getAnimKind() == 2) {
                                    setState(45);
                                    vars[12] = 0;
                                } else if (shouldAttackFromHere()) {
                                    setAnimThen(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else {
                                    setAnimThen(9, 6);
                                    vars[12] = 0;
                                }
                                // The tick branch of action 3 reads this length to find the last
                                // phase. It is stored after setAnimThen, on every path through this
                                // branch.
                                vars[0] = getAnimLength(animId);
                                break;
                            }
                            case 4: {
                                if (hasFlag(4096)) {
                                    if (canAttackPlayer() && getAnimKind() == 1) {
                                        setState(1, 6);
                                        break;
                                    } else {
                                        setState(3);
                                        break;
                                    }
                                } else {
                                    clearAllMotion();
                                    // The sector is kept in vars[12] so the action-3 entry that
                                    // follows can reuse it for its 9 + vars[12] animation.
                                    vars[12] = aimSector();
                                    setAnimThen(4 + vars[12], 3);
                                    break;
                                }
                            }
                            case 6: {
                                if (params[16] == 1) {
                                    setAnim(2);
                                    setVelocityFacing(1536, 0);
                                    break;
                                } else if (isPlayerOutOfSight()) {
                                    setState(0, 0);
                                    break;
                                } else if (shouldAttackFromHere()) {
                                    setState(4);
                                    break;
                                } else if (isPlayerInRangeNear()) {
                                    setState(7);
                                    break;
                                } else if (Math.abs(posX - OpcodeRewriter.hero.posX) < 23040) {
                                    turnToward(OpcodeRewriter.hero);
                                    setAnim(34);
                                    setVelocityFacing(1024, 0);
                                    break;
                                } else {
                                    turnToward(OpcodeRewriter.hero);
                                    setAnim(2);
                                    setVelocityFacing(1536, 0);
                                    break;
                                }
                            }
                            case 7: {
                                clearAllMotion();
                                // The branch into state 48 needs all four conditions: facing
                                // OpcodeRewriter.hero, health at most getMaxHealth() / 2,
                                // OpcodeRewriter.hero not busy, and a roll below 40. The
                                // division is integer, so a max of 7 gives a threshold of 3.
                                if (!OpcodeRewriter.hero.isFacing(this) || getHealth() > getMaxHealth() / 2 || OpcodeRewriter.hero.isFinisherAction() || Engine.randomRange(0, 100) >= 40) {
                                    if (OpcodeRewriter.hero.isFlipped()) {
                                        setState(45);
                                    } else {
                                        setAnimThen(20, 0);
                                    }
                                    // Both this path and the state-48 path return without further
                                    // steps. Global flag 1024 only adds event 2068 to
                                    // OpcodeRewriter.hero.
                                    if (Entity.hasGlobalFlag(1024)) {
                                        OpcodeRewriter.hero.sendEvent(2068, -1, this);
                                        break;
                                    } else {
                                        return;
                                    }
                                } else {
                                    setState(48);
                                    return;
                                }
                            }
                            case 9: {
                                clearAllMotion();
                                setAnimThen(38, 0);
                                break;
                            }
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                // Target animations by action: 10→68, 11→69, 12→70, 13→71, 14→17,
                                // 15→123. Actions 13 to 15 continue to state 22 and take an idle
                                // slot; the others continue to 6.
                                int anim = 68;
                                if (action == 11) {
                                    anim = 69;
                                } else if (action == 12) {
                                    anim = 70;
                                } else if (action == 13) {
                                    anim = 71;
                                } else if (action == 14) {
                                    anim = 17;
                                } else if (action == 15) {
                                    // Action 15 first snaps the actor 20480 (80 after >> 8) in
                                    // front of OpcodeRewriter.hero, on the side given by its
                                    // own facing.
                                    setPosX(isFacingRight() ? OpcodeRewriter.hero.posX + 20480 : OpcodeRewriter.hero.posX - 20480);
                                    anim = 123;
                                }
                                clearAllMotion();
                                if (action != 13 && action != 14 && action != 15) {
                                    setAnimThen(anim, 6);
                                } else {
                                    setAnimThen(anim, 22);
                                }
                                if (action == 13 || action == 14 || action == 15) {
                                    setLayer(OpcodeRewriter.hero.depth - 1);
                                }
                                applyJumpVelocity();
                                break;
                            }
                            case 16: {
                                clearAllMotion();
                                setAnimThen(37, 17);
                                break;
                            }
                            case 17: {
                                emitParticles(Engine.randomRange(1, 3));
                                setAnim(39);
                                break;
                            }
                            case 18: {
                                clearAllMotion();
                                if (params[16] == 6) {
                                    setAnimThen(26, 48);
                                    break;
                                } else {
                                    setAnimThen(26, 7);
                                    break;
                                }
                            }
                            case 19: {
                                clearAllMotion();
                                // The actor is placed 15360 (60 after >> 8) from
                                // OpcodeRewriter.hero on the side given by its own facing.
                                // Flag 32768 takes precedence over 16384 in choosing the
                                // animation.
                                setPosX(OpcodeRewriter.hero.posX + (isFacingRight() ? 15360 : -15360));
                                if (hasFlag(32768)) {
                                    setAnimThen(122, 20);
                                    break;
                                } else if (hasFlag(16384)) {
                                    setAnimThen(117, 20);
                                    break;
                                } else {
                                    setAnimThen(62, 20);
                                    break;
                                }
                            }
                            case 20: {
                                clearAllMotion();
                                setFlag(2097152);
                                setHitTimer(0);
                                if (getPrevAction() == 23) {
                                    setAnimThen(30, 22);
                                } else if (getPrevAction() == 19) {
                                    if (hasFlag(32768)) {
                                        setAnimThen(124, 22);
                                    } else if (hasFlag(16384)) {
                                        setAnimThen(18, 22);
                                    } else {
                                        setAnimThen(63, 22);
                                    }
                                } else {
                                    setAnimThen(17, 22);
                                }
                                // Previous action 38 skips the random effect that every other previous action
                                // receives.
                                if (getPrevAction() == 38) {
                                    return;
                                }
                                emitParticles(Engine.randomRange(3, 5));
                                return;
                            }
                            case 21: {
                                clearAllMotion();
                                setFlag(2097152);
                                setHitTimer(0);
                                if (isFacingRight()) {
                                    setAnimThen(125, 22);
                                } else {
                                    setAnimThen(126, 22);
                                }
                                emitParticles(Engine.randomRange(3, 5));
                                break;
                            }
                            case 22: {
                                removeAsKill();
                                break;
                            }
                            case 23: {
                                clearAllMotion();
                                setAnim(36);
                                OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break;
                            }
                            case 24: {
                                clearAllMotion();
                                // Here the side comes from the facing of OpcodeRewriter.hero,
                                // not from this actor.
                                setPosX(OpcodeRewriter.hero.posX + (OpcodeRewriter.hero.isFacingRight() ? -10240 : 10240));
                                setAnimThen(18, 22);
                                ((Actor) OpcodeRewriter.hero).turnToward(this);
                                emitParticles(Engine.randomRange(4, 7));
                                setHitTimer(0);
                                break;
                            }
                            case 25: {
                                clearAllMotion();
                                // Opposite facings select animation 65; the same facing selects
                                // 28. Action 35 makes the same choice between 67 and 39.
                                if ((OpcodeRewriter.hero.isFacingLeft() && isFacingRight()) || (OpcodeRewriter.hero.isFacingRight() && isFacingLeft())) {
                                    setAnimThen(65, 35);
                                    break;
                                } else {
                                    setAnimThen(28, 35);
                                    break;
                                }
                            }
                            case 26: {
                                setAnimThen(83, 43);
                                break;
                            }
                            case 27: {
                                clearAllMotion();
                                emitParticles(Engine.randomRange(4, 7));
                                setAnimThen(45, 22);
                                Actor target;
                                // Every other-group mob whose box covers the player is alerted.
                                for (int i = 0; (target = (Actor) Entity.entities[i]) != null; i++) {
                                    if (target.groupId != this.groupId) {
                                        // Entity.tmpBox is shared scratch and is rebuilt here for
                                        // each target, so nothing may rely on it keeping a value
                                        // across this loop. The box is posX + params[11] and posY +
                                        // params[12], sized params[13] by params[14], all shifted
                                        // left by 8.
                                        Entity.tmpBox[0] = target.posX + (target.params[11] << 8);
                                        Entity.tmpBox[1] = target.posY + (target.params[12] << 8);
                                        Entity.tmpBox[2] = Entity.tmpBox[0] + (target.params[13] << 8);
                                        Entity.tmpBox[3] = Entity.tmpBox[1] + (target.params[14] << 8);
                                        if (!target.isDead() && Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox) && target.isFacing(OpcodeRewriter.hero) && !target.isWaiting()) {
                                            target.setState(1, 2);
                                        }
                                    }
                                }
                                break;
                            }
                            case 28: {
                                clearAllMotion();
                                setFlag(2097152);
                                // With opposite facings neither call is made; only the position
                                // snap and the hold follow.
                                if (OpcodeRewriter.hero.isFacingLeft() && isFacingLeft()) {
                                    faceRight();
                                } else if (OpcodeRewriter.hero.isFacingRight() && isFacingRight()) {
                                    faceLeft();
                                }
                                setPosX(OpcodeRewriter.hero.posX + (isFacingRight() ? 10240 : -10240));
                                setHold(43);
                                break;
                            }
                            case 29: {
                                emitParticles(Engine.randomRange(4, 7));
                                setAnimThen(44, 22);
                                break;
                            }
                            case 44: {
                                setHold(85);
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 30: {
                                setAnimThen(95, 22);
                                setVelocityFacing(OpcodeRewriter.hero.velX, OpcodeRewriter.hero.velY);
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 31: {
                                clearAllMotion();
                                if (isLeftOf(OpcodeRewriter.hero)) {
                                    setSpeedX(-1280);
                                } else {
                                    setSpeedX(1280);
                                }
                                setAnimThen(96, 22);
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 32: {
                                clearAllMotion();
                                setHitTimer(0);
                                if (isFacingRight()) {
                                    setAnimThen(118, 22);
                                } else {
                                    setAnimThen(130, 22);
                                }
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 33: {
                                clearAllMotion();
                                if (isFacing(OpcodeRewriter.hero)) {
                                    setAnimThen(120, 22);
                                } else {
                                    setAnimThen(128, 22);
                                }
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 34: {
                                clearAllMotion();
                                if (isFacing(OpcodeRewriter.hero)) {
                                    setAnimThen(116, 22);
                                } else {
                                    setAnimThen(127, 22);
                                }
                                emitParticles(Engine.randomRange(4, 7));
                                break;
                            }
                            case 35: {
                                setFlag(2097152);
                                emitParticles(Engine.randomRange(4, 7));
                                if ((OpcodeRewriter.hero.isFacingLeft() && isFacingRight()) || (OpcodeRewriter.hero.isFacingRight() && isFacingLeft())) {
                                    setAnim(67);
                                    break;
                                } else {
                                    setAnim(39);
                                    break;
                                }
                            }
                            case 41: {
                                clearAllMotion();
                                setAnim(23);
                                break;
                            }
                            case 42: {
                                clearAllMotion();
                                setAnim(22);
                                break;
                            }
                            case 43: {
                                setAnim(84);
                                break;
                            }
                            case 45: {
                                Engine.raiseAlarm();
                                break;
                            }
                            case 48: {
                                setAnimThen(114, 0);
                                // vars[0] holds a frame time of animation 114 for use during
                                // action 48.
                                vars[0] = getFrameTime(114, 2);
                                if (OpcodeRewriter.hero.kind != 3) {
                                    // OpcodeRewriter.hero is moved 15360 behind this actor's
                                    // facing side unless its kind is 3.
                                    OpcodeRewriter.hero.setPosX(isFacingRight() ? posX - 15360 : posX + 15360);
                                }
                                if (Entity.hasGlobalFlag(1024)) {
                                    OpcodeRewriter.hero.sendEvent(2068, -1, this);
                                }
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }

            case 5:
                initHitBox();
                return;

            default:
                // Codes from 2000 upward go to handleEvent. Other codes not listed, such as 1 or 6
                // to 1999, are ignored.
                if (code >= 2000) {
                    handleEvent(code);
                    break;
                }
                break;
        }
    }

    /**
     * The sector of the direction to the player by angle (0..255): 0 is outside the sectors, 1..4 by angle range.
     */
    private int aimSector()
    {
        // Angle to the player on a 0..255 circle. Sectors: 16..47 and 80..111 give 1, 48..79 gives
        // 2, 144..175 and 208..239 give 3, 176..207 gives 4. Below 16, 112..143 and 240 or more
        // all give 0.
        int angle = Engine.angleOf(OpcodeRewriter.hero.getCenterX() - getCenterX(), OpcodeRewriter.hero.getCenterY() - getCenterY());
        if (angle >= 16)
        {
            if (angle < 48)
            {
                return 1;
            }
            if (angle < 80)
            {
                return 2;
            }
            if (angle < 112)
            {
                return 1;
            }
            // Angles 112..143 fall through to the final return 0.
            if (angle < 144)
            {
            }
            else
            {
                if (angle < 176)
                {
                    return 3;
                }
                if (angle < 208)
                {
                    return 4;
                }
                if (angle < 240)
                {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Handles the current action: starts an animation or links up with the object links[0].
     */
    private void updateActionState()
    {
        switch (action)
        {
            case 0:
                setAnimation(typeId == SOLDIER ? 25 : 1, -1);
                break;
            case 7:
                clearAllMotion();
                setAnimThen(typeId == SOLDIER ? 97 : 51, 0);
                links[0].sendEvent(2002, -1, this);
                turnToward(links[0]);
                break;
            case 52:
                turnToward(links[0]);
                setAnimation(typeId == SOLDIER ? 2 : 3, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Checks contact with the player and the transitions of the current action.
     */
    private void tickTargeting()
    {
        setMode(0);
        // World hitbox from frame data: offsets and sizes are in whole units and are shifted into
        // 8.8. For example, params[11] = -4 puts the left edge 1024 left of posX. The rect is
        // left, top, right, bottom.
        Entity.tmpBox[0] = posX + (params[11] << 8);
        Entity.tmpBox[1] = posY + (params[12] << 8);
        Entity.tmpBox[2] = Entity.tmpBox[0] + (params[13] << 8);
        Entity.tmpBox[3] = Entity.tmpBox[1] + (params[14] << 8);
        // This reads as: not dead AND ((front box hit AND (engaged or within 0x1400 = 20 units)
        // AND player faces us) OR body bounds hit). A dead actor never reacts.
        if (!isDead()
            && (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)
                && (OpcodeRewriter.hero.isEngaged() ||
                    Entity.distance(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, posX, posY) <= 0x1400)
            && OpcodeRewriter.hero.isInFrontOf(this)
            || Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)))
        {
            setState(1, 6);
        }
        switch (action)
        {
            case 0:
                if (timer > 1000 && links[0].action != 3)
                {
                    setState(7);
                }
                break;
            case 7:
                flushPending();
                break;
            case 52:
                // Goal X is 2 * 0x1400 = 10240 (40 units) left of links[0] on even steps and right
                // of it on odd steps, at speed 1536. On arrival the actor switches to action 7.
                if (moveToward(links[0].posX + (links[0].getOrientation() % 2 == 0 ? -2 : 2) * 0x1400, posY, 1536))
                {
                    setState(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the state when kind/action change to new values.
     */
    private void onStateChanged(int newKind, int newAction)
    {
        // When kind is unchanged, the sentinel matches no case, so no exit handler runs. setState(kind,
        // action) does the same for action.
        int prevKind = kind != newKind ? kind : -86065491;
        int prevBehavior = action != newAction ? action : -86065491;
        switch (prevKind)
        {
            case 4:
                links[0].sendEvent(2001, -1, this);
                break;
            default:
                break;
        }
        switch (prevBehavior)
        {
            // Actions 1 and 50 share vars[11]: it survives a switch between them and is zeroed on
            // leaving either for anything else.
            case 1:
                if (newAction != 50)
                {
                    vars[11] = 0;
                }
                break;
            case 13:
                setLayer(0);
                break;
            case 50:
                if (newAction != 1)
                {
                    vars[11] = 0;
                }
                break;
            case 57:
                clearFlag(131072);
                break;
            default:
                break;
        }
    }

    /**
     * Creates an actor from a template with the hitbox (-320, -120, 640, 120) and links it to the player.
     */
    static Actor spawnMob(int typeId, int x, int y, int mobType)
    {
        Actor mob = createFromTemplate(typeId, x, y, 0, -320, -120, 640, 120);
        mob.dispatchEvent(-1, -1, -1);
        mob.turnToward(OpcodeRewriter.hero);
        return mob;
    }

    /**
     * Builds a template of 21 values (filled in for types 3, 26 and 30) and creates an actor from it.
     * extraFlags are added to flagBits.
     */
    private static Actor createFromTemplate(int typeId, int x, int y, int extraFlags, int boxX, int boxY, int boxWidth, int boxHeight)
    {
        // Types other than 3, 26 and 30 get only slots 0..3 filled; every other slot keeps Java's
        // default 0.
        short[] template = new short[21];
        template[0] = (short) typeId;
        template[1] = -1;
        // Positions arrive in 8.8 and are stored as whole units. For example, x = 0x1400 becomes
        // 20.
        template[2] = (short) (x >> 8);
        template[3] = (short) (y >> 8);
        if (typeId == SOLDIER)
        {
            template[4] = 2;
            template[5] = 23;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[16] = 0;
            template[17] = 0;
            template[18] = 0;
        }
        else if (typeId == GUNMAN)
        {
            template[4] = 25;
            template[5] = 0;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[18] = 0;
            template[16] = 0;
            template[17] = 0;
        }
        else if (typeId == BRAWLER)
        {
            template[4] = 32;
            template[5] = 13;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[18] = 0;
            template[16] = 0;
            template[17] = 0;
        }
        Actor newActor = (Actor) Entity.create(typeId, template);
        // OR keeps whatever creation flags the template already set.
        newActor.flagBits = newActor.flagBits | extraFlags;
        return newActor;
    }

    /**
     * Mobs with kind==0 (except the one linked to the player, type 35, the dead and the waiting) whose hitbox
     * overlaps the player's bounds are put into setState(1, 2).
     */
    static void wakeNearbyMobs()
    {
        // No waking while the player is engaged.
        if (OpcodeRewriter.hero.isEngaged())
        {
            return;
        }
        Actor mob;
        // The actor list ends at the first null slot; actors after it are never visited.
        for (int index = 0; (mob = (Actor) Entity.enemies[index]) != null; index++)
        {
            if (OpcodeRewriter.hero.links[0] != mob && mob.typeId != 35
                && mob.kind == 0
                && OpcodeRewriter.hero.links[0] != mob && !mob.isDead() && !mob.isWaiting())
            {
                Entity.tmpBox[0] = mob.posX + (mob.params[11] << 8);
                Entity.tmpBox[1] = mob.posY + (mob.params[12] << 8);
                Entity.tmpBox[2] = Entity.tmpBox[0] + (mob.params[13] << 8);
                Entity.tmpBox[3] = Entity.tmpBox[1] + (mob.params[14] << 8);
                if (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox))
                {
                    mob.setState(1, 2);
                }
            }
        }
    }

    /**
     * Raises the alarm in the mobs (kind==0, not in action 50, not type 30) that alerter sees
     * and whose hitbox overlaps its bounds: setState(0, 50) and a sprite over the head.
     */
    private static void alertNeighbors(Actor alerter)
    {
        if (OpcodeRewriter.hero.isEngaged())
        {
            return;
        }
        Actor other;
        for (int index = 0; (other = (Actor) Entity.enemies[index]) != null; index++)
        {
            // tmpBox is rebuilt for every actor before the filter on the next line is applied.
            Entity.tmpBox[0] = other.posX + (other.params[11] << 8);
            Entity.tmpBox[1] = other.posY + (other.params[12] << 8);
            Entity.tmpBox[2] = Entity.tmpBox[0] + (other.params[13] << 8);
            Entity.tmpBox[3] = Entity.tmpBox[1] + (other.params[14] << 8);
            // Mobs holding 50 either as their action or in the low 16 bits of previousState are excluded,
            // so they are not alerted again.
            if (other.kind == 0 && other.action != 50 && (other.previousState & 0xffff) != 50 && other.typeId != BRAWLER && alerter.isInFrontOf(other) && !other.isDead() && !other.isWaiting()
            && Entity.boxesOverlap(alerter.bounds, Entity.tmpBox))
            {
                other.setState(0, 50);
                // The sprite sits 20480 + 5120 = 25600 (100 units) above the mob's position.
                other.spawnSprite(other.posX, other.posY - 20480 - 5120, 77);
            }
        }
    }

    /**
     * Sets bounds by the actor's type.
     */
    private void initHitBox()
    {
        // Types other than 3, 26 and 30 keep an empty rect. Because of that, isPlayerOutOfSight
        // returns false and canAttackPlayer takes the action-78 path for them.
        Entity.clearBox(bounds);
        if (typeId == SOLDIER)
        {
            bounds[0] = -9;
            bounds[1] = -58;
            bounds[2] = 9;
            bounds[3] = 0;
        }
        else if (typeId == GUNMAN)
        {
            bounds[0] = -14;
            bounds[1] = -58;
            bounds[2] = 8;
            bounds[3] = 0;
        }
        else if (typeId == BRAWLER)
        {
            bounds[0] = -9;
            bounds[1] = -58;
            bounds[2] = 9;
            bounds[3] = 0;
        }
        updateBounds(bounds);
    }

    /**
     * With flag 0x200000, keeps the position within the limits of the object links[1]
     * (each of the four sides is switched on by its own flag).
     */
    private void clampToBounds()
    {
        // limits order is left, top, right, bottom. Parent flags 1, 2, 4 and 8 enable each side
        // separately.
        // Dying also sets the flag; only a soldier with a zone is clamped.
        if (hasFlag(2097152) && links[1] != null)
        {
            Entity parent = links[1];
            if (parent.hasFlag(1) && posX < parent.limits[0])
            {
                setPosX(parent.limits[0]);
            }
            if (parent.hasFlag(2) && posY < parent.limits[1])
            {
                setPosY(parent.limits[1]);
            }
            if (parent.hasFlag(4) && posX > parent.limits[2])
            {
                setPosX(parent.limits[2]);
            }
            if (parent.hasFlag(8) && posY > parent.limits[3])
            {
                setPosY(parent.limits[3]);
            }
        }
    }

    /**
     * true if the actor has reached the left/right limit in the direction of its speed, or there is
     * no footing ahead; then the position is moved back by deltaX.
     */
    private boolean bounceOffWall(int left, int right)
    {
        // Edges only count in the direction of travel, so an actor standing on an edge can still
        // move away from it.
        if (velX > 0 && posX >= right)
        {
            return true;
        }
        if (velX < 0 && posX <= left)
        {
            return true;
        }
        // The step is kept only if the tile ahead is passable (below 9, or 28) and there is ground
        // one unit (256) below it. Otherwise the move is undone and true is returned.
        int tileType = Engine.tileAt(posX + deltaX, posY);
        if (isSolidAt(posX + deltaX, posY + 256)
            && (tileType < 9
            || tileType == 28))
        {
            return false;
        }
        setPosX(posX - deltaX);
        return true;
    }

    /**
     * Returns params[16], the kind of animation.
     */
    private int getAnimKind()
    {
        return params[16];
    }

    /**
     * Whether to attack from here (aim and shoot) rather than walk to the player: false when he is
     * within 20 px, or level with the actor and the step toward him (5120) is free with ground under
     * it, so the caller chases him.
     */
    private boolean shouldAttackFromHere()
    {
        if (Entity.distance(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, posX, posY) > 20)
        {
            // The step-ahead test only runs when the player is on the same row or outside every
            // aim sector, and flag 0x80000 is clear. In all other cases the player counts as
            // reachable beyond distance 20.
            if ((OpcodeRewriter.hero.posY == posY || aimSector() == 0) && !hasFlag(524288))
            {
                if (hasFlag(131072))
                {
                    return false;
                }
                int nextX = posX + (OpcodeRewriter.hero.posX > posX ? 5120 : -5120);
                if (Engine.tileAt(nextX, posY) < 9)
                {
                    nextX = posX + (OpcodeRewriter.hero.posX > posX ? 5120 : -5120);
                    if (Engine.tileAt(nextX, posY + 256) >= 9)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The top of the player's hitbox is below the bottom of the actor's hitbox.
     */
    private boolean isPlayerBelow()
    {
        if (OpcodeRewriter.hero.bounds[1] > bounds[3])
        {
            return true;
        }
        return false;
    }

    /**
     * The player is horizontally within 50 cells, with a spread of ±8.
     */
    private boolean isPlayerInRangeNear()
    {
        // Threshold is 50 * 256 = 12800, plus a random offset in whole units. With ±8 that gives
        // 10752..14848, so at the edge the answer can change from call to call.
        if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 50 * 0x100 + (Engine.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * The player is horizontally within 55 cells, with a spread of ±8.
     */
    private boolean isPlayerInRangeFar()
    {
        // 55 * 256 = 14080; with ±8 units the threshold is 12032..16128.
        if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 55 * 0x100 + (Engine.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * The player is horizontally within 55 cells, with a spread of ±8.
     */
    private boolean isPlayerInRangeWide()
    {
        if (Math.abs(posX - OpcodeRewriter.hero.posX) <= 55 * 0x100 + (Engine.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * true if the player is no nearer than the sight range and does not touch the actor's hitbox facing it.
     */
    private boolean isPlayerOutOfSight()
    {
        // An empty hitbox or a player closer than sightRange always gives false.
        if (!Entity.isEmptyBox(bounds)
            && Entity.distance(posX, posY, OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY) >= Engine.sightRange)
        {
            Entity.tmpBox[0] = posX + (params[11] << 8);
            Entity.tmpBox[1] = posY + (params[12] << 8);
            Entity.tmpBox[2] = Entity.tmpBox[0] + (params[13] << 8);
            Entity.tmpBox[3] = Entity.tmpBox[1] + (params[14] << 8);
            if (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox) && OpcodeRewriter.hero.isInFrontOf(this))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Whether the actor can attack the player: the hitboxes overlap at the right height,
     * or the player is in action 78 close by vertically.
     */
    private boolean canAttackPlayer()
    {
        if (!isDead()
            && OpcodeRewriter.hero.kind != 14
            && action != 41
            && !OpcodeRewriter.hero.isHiddenFromFoes()
            && !isWaiting()
            && !hasFlag(262144))
        {
            Entity.tmpBox[0] = posX + (params[11] << 8);
            Entity.tmpBox[1] = posY + (params[12] << 8);
            Entity.tmpBox[2] = Entity.tmpBox[0] + (params[13] << 8);
            Entity.tmpBox[3] = Entity.tmpBox[1] + (params[14] << 8);
            if (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox))
            {
                if (OpcodeRewriter.hero.isEngaged()
                        || (OpcodeRewriter.hero.bounds[3] > (this.bounds[1] - 5120)
                        && OpcodeRewriter.hero.isInFrontOf(this)))
                {
                    return true;
                }
            }
            else if (Entity.isEmptyBox(bounds) && OpcodeRewriter.hero.action == 78
                    && OpcodeRewriter.hero.isInFrontOf(this))
            {
                // Fallback for actors without a hitbox: the player must be in action 78 and within
                // 15360 (60 units) vertically.
                if ((Math.abs(OpcodeRewriter.hero.posY - this.posY)) < 15360)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The player with flag 16 in kind 8 touches the actor's hitbox facing it.
     */
    private boolean seesHeroInCover()
    {
        if (!isDead() && OpcodeRewriter.hero.hasFlag(16) && OpcodeRewriter.hero.kind == 8
                && !OpcodeRewriter.hero.isEngaged())
        {
            Entity.tmpBox[0] = posX + (params[11] << 8);
            Entity.tmpBox[1] = posY + (params[12] << 8);
            Entity.tmpBox[2] = Entity.tmpBox[0] + (params[13] << 8);
            Entity.tmpBox[3] = Entity.tmpBox[1] + (params[14] << 8);
            if (Entity.boxesOverlap(Entity.tmpBox, OpcodeRewriter.hero.bounds)
                    && OpcodeRewriter.hero.isInFrontOf(this))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the tiles along the movement: a wall ahead at foot or head level,
     * or a drop ahead, stops the horizontal speed.
     */
    private void stopAtWallOrLedge()
    {
        // In action 6, or action 0 in phase 1, losing the floor makes the actor settle and skips
        // the wall checks.
        if (action == 6 || (action == 0 && phase == 1))
        {
            if (Engine.tileAt(posX, posY + 256) < 9)
            {
                settleOnFloor();
                return;
            }
        }
        if (!hasFlag(131072) && velX != 0 && kind != 3 && action != 1 && kind != 16)
        {
            // Probe 5120 (20 units) ahead. A tile of 9 or more blocks unless it is 28. This probe
            // is at foot level; the next one is at head level (bounds[1]).
            int checkX = posX + (velX > 0 ? 5120 : -5120);
            int tile = Engine.tileAt(checkX, posY);
            if (tile >= 9 && tile != 28)
            {
                clearVelocityX();
                if (action == 6)
                {
                    setState(0, 0);
                }
            }
            checkX = posX + (velX > 0 ? 5120 : -5120);
            int headTile = Engine.tileAt(checkX, bounds[1]);
            if (headTile >= 9 && headTile != 28)
            {
                clearVelocityX();
                if (action == 6)
                {
                    if (shouldAttackFromHere())
                    {
                        setState(0, 0);
                    }
                    else
                    {
                        // Blocked at head height by an unreachable player, the actor goes to
                        // action 41, which canAttackPlayer excludes.
                        setState(0, 41);
                    }
                }
            }
            // The ledge probe is half as far ahead (2560) and one unit below the feet. An empty
            // tile there stops the actor before it walks off.
            checkX = posX + (velX > 0 ? 2560 : -2560);
            tile = Engine.tileAt(checkX, posY + 256);
            if (tile < 9)
            {
                clearVelocityX();
                if (action == 6)
                {
                    setState(0, 0);
                }
            }
        }
    }

    /**
     * The X speed from the frame table of the current action (0 past the end of the table),
     * mirrored by facing, in 8.8.
     */
    private void applyJumpVelocity()
    {
        int speedX = 0;
        if (frame < soldierJumpSpeeds[action - 10].length)
        {
            speedX = soldierJumpSpeeds[action - 10][frame];
        }
        if (isFacingLeft())
        {
            speedX = -speedX;
        }
        // Converts to 8.8 after the mirror flip. For example, 14 becomes 3584, and -2 mirrored
        // becomes 512.
        speedX = speedX << 8;
        velX = speedX;
    }

    /**
     * With no footing under the actor, switches on the downward acceleration, otherwise clears it.
     */
    private void checkGroundFall()
    {
        if (!isSolidAt(posX, posY))
        {
            // 1024 is 4.0 in 8.8.
            setAccel(0, 1024);
            return;
        }
        clearVelocityY();
    }

    /**
     * Draws a health bar up to 30 wide: red, blinking white when health is below half.
     */
    private void drawHealthBar()
    {
        if ((!hasFlag(0x1000)) && kind != 10 && action != 19 && action != 22)
        {
            int maxHealth = getMaxHealth();
            int health = getHealth();
            int barX;
            int barY;

            // Layers with flag 0x10000 are positioned in screen space. Other layers convert world
            // 8.8 to pixels and subtract the camera.
            if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) != 0)
            {
                barX = screenX - 15;
                barY = (getScreenTop()[1] >> 8) - 50;
            }
            else
            {
                barX = (posX >> 8) - 15 - cameraX;
                // Animation kind 4 puts the bar 7 px above the top instead of 50.
                barY = (bounds[1] >> 8) - (params[16] == 4 ? 7 : 50) - cameraY;
            }

            // 0xFF0000 is red and 0xFFFFFF is white. Blinking needs health below half, an even
            // frame, and fadeLevel 15.
            int c = 16711680;
            if (health << 1 < maxHealth && (Engine.frameCounter & 1) == 0 && Engine.fadeLevel == 15)
            {
                c = 16777215;
            }
            // Bar length scales to 30. For example, health 7 of 100 gives 2. Health 3 of 100 gives
            // 0, which is raised to 2 so living actors always show a bar.
            int len = health * 30 / maxHealth;
            if (len < 2 && health > 0)
            {
                len = 2;
            }
            Engine.graphics.setColor(c);
            Engine.fillRect(Engine.graphics, barX, barY, len, 5);
            Engine.graphics.setColor(0);
            Engine.drawRect(Engine.graphics, barX, barY, 30, 5);
        }
    }

    /**
     * Pushes the player and the actor apart by the actor's own hitbox.
     */
    private void pushFromHitBox(boolean moveSelf)
    {
        resolveBlockCollision(moveSelf, bounds);
    }

    /**
     * Push-out when the player's hitbox overlaps the rectangle box. With !moveSelf the player is
     * moved (in the direction of his movement) and the camera recomputed; with moveSelf the actor
     * itself moves, if the new place has footing and no wall.
     */
    private void resolveBlockCollision(boolean moveSelf, int[] box)
    {
        // tmpBox starts as a copy of the player's bounds.
        Entity.tmpBox[0] = OpcodeRewriter.hero.bounds[0];
        Entity.tmpBox[2] = OpcodeRewriter.hero.bounds[2];
        Entity.tmpBox[1] = OpcodeRewriter.hero.bounds[1];
        Entity.tmpBox[3] = OpcodeRewriter.hero.bounds[3];
        int boxCenter = centerXOf(box);
        int playerCenter = (OpcodeRewriter.hero.bounds[0] + OpcodeRewriter.hero.bounds[2]) >> 1;
        // A zero-width box never pushes anything.
        if (box[0] != box[2])
        {
            // If the player moved farther since anchorX than the box is wide, tmpBox is stretched
            // back to anchorX so the move cannot skip over the box.
            if (Math.abs(OpcodeRewriter.hero.anchorX - OpcodeRewriter.hero.posX) > (box[2] - box[0]))
            {
                if (OpcodeRewriter.hero.isFacingLeft())
                {
                    Entity.tmpBox[2] = OpcodeRewriter.hero.anchorX;
                }
                else
                {
                    Entity.tmpBox[0] = OpcodeRewriter.hero.anchorX;
                }
            }
            if (Entity.boxesOverlap(box, Entity.tmpBox))
            {
                if (!moveSelf)
                {
                    // Player moving right on the left half, or coming from the left edge. If its
                    // anchor is already past the right edge, it is placed right of the box.
                    // Otherwise it gets an impulse, is pushed back left of the box and stopped.
                    if ((playerCenter <= boxCenter || (OpcodeRewriter.hero.anchorX != OpcodeRewriter.hero.posX && OpcodeRewriter.hero.anchorX <= box[0] + 1))
                        && OpcodeRewriter.hero.deltaX > 0)
                    {
                        if (OpcodeRewriter.hero.anchorX >= box[2] - 1)
                        {
                            OpcodeRewriter.hero.setPosX(OpcodeRewriter.hero.posX + (box[2] - OpcodeRewriter.hero.bounds[0]));
                        }
                        else
                        {
                            OpcodeRewriter.hero.raiseFlag(256);
                            OpcodeRewriter.hero.setPosX(OpcodeRewriter.hero.posX - (OpcodeRewriter.hero.bounds[2] - box[0]));
                            OpcodeRewriter.hero.clearVelocityX();
                        }
                        // The camera target must be recomputed after the player is moved.
                        camera.computeCameraTarget(0);
                        return;
                    }
                    else if ((playerCenter >= boxCenter || (OpcodeRewriter.hero.anchorX != OpcodeRewriter.hero.posX && OpcodeRewriter.hero.anchorX >= box[2] - 1))
                        && OpcodeRewriter.hero.deltaX < 0)
                    {
                        if (OpcodeRewriter.hero.anchorX <= box[0] + 1)
                        {
                            OpcodeRewriter.hero.setPosX(OpcodeRewriter.hero.posX - (OpcodeRewriter.hero.bounds[2] - box[0]));
                        }
                        else
                        {
                            OpcodeRewriter.hero.raiseFlag(256);
                            OpcodeRewriter.hero.setPosX(OpcodeRewriter.hero.posX + (box[2] - OpcodeRewriter.hero.bounds[0]));
                            OpcodeRewriter.hero.clearVelocityX();
                        }
                        camera.computeCameraTarget(0);
                        return;
                    }
                }
                else if (moveSelf)
                {
                    // In push-the-actor mode the actor moves by the overlap. The probe point is
                    // 2560 farther, so there is margin before a wall or ledge.
                    int checkX = playerCenter <= boxCenter
                        ? posX + (OpcodeRewriter.hero.bounds[2] - box[0]) + 2560
                        : posX - (box[2] - OpcodeRewriter.hero.bounds[0]) - 2560;
                    // The actor moves only if feet and head height are free and there is ground
                    // below; otherwise nothing changes.
                    if (Engine.tileAt(checkX, posY) < 9
                        && Engine.tileAt(checkX, posY + 256) >= 9
                        && Engine.tileAt(checkX, bounds[1]) < 9)
                    {
                        if (playerCenter <= boxCenter)
                        {
                            setPosX(posX + (OpcodeRewriter.hero.bounds[2] - box[0]));
                            return;
                        }
                        else
                        {
                            setPosX(posX - (box[2] - OpcodeRewriter.hero.bounds[0]));
                            return;
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }
    }

    /** Draws the line vars[2..5] with Engine.drawLine. */
    private void drawFrontLine()
    {
        Engine.drawLine(vars[2], vars[3], vars[4], vars[5]);
    }

    /** Draws the line vars[6..9] with Engine.drawLine. */
    private void drawBackLine()
    {
        Engine.drawLine(vars[6], vars[7], vars[8], vars[9]);
    }

    /**
     * Actor drives one creature through numbered events. Each tick's behaviour is picked first by kind
     * and then by action.
     */

    // Event 0 runs one update tick, 2 draws, 4 chooses the follow-up state; ids from 2000 up go to handleEvent.
    public final void handleGunman(int eventId, int eventData, int extra) {
        switch (eventId) {
            // Both negative ids are passed to initState unchanged.
            case -2:
            case -1:
                initState(eventId);
                break;
            case 0:
                tick();
                // Every break update below lands after this switch, so updateAction runs once at the
                // end of each update tick, whatever the kind or action.
                update:
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                        // The anchor records the position before this tick's movement. Action 6
                        // compares it with the moved posX to see whether this tick crossed the
                        // 40960 distance mark.
                        anchorX = posX;
                        anchorY = posY;
                        setMode(0);
                        stopAtWallOrLedge();
                        updatePhysics();
                        clampToBounds();
                        // The push is skipped for dead actors, during action 35, for kind 2, and
                        // whenever the player's isHiddenFromFoes returns true. The player's isAttackAction
                        // result picks which push variant is used.
                        if (!isDead() && action != 35 && kind != 2 && !OpcodeRewriter.hero.isHiddenFromFoes()) {
                            if (OpcodeRewriter.hero.isAttackAction()) {
                                pushFromHitBox(true);
                            } else {
                                pushFromHitBox(false);
                            }
                        }
                        // For kind 1 this runs every tick: collision is resolved and the player is
                        // put into state 16 unless the player's action is 97.
                        if (kind == 1 && !isDead() && OpcodeRewriter.hero.action != 97) {
                            turnToward(OpcodeRewriter.hero);
                            OpcodeRewriter.hero.engage(16);
                        }
                        // Touching a kind 0 actor ends the tick at once through setState(1, 2).
                        // The action switch is skipped for that tick.
                        if (kind == 0
                                && action != 20
                                && !isDead()
                                && OpcodeRewriter.hero.kind != 14
                                && OpcodeRewriter.hero.kind == 1
                                && !OpcodeRewriter.hero.isHiddenFromFoes()
                                && Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            setState(1, 2);
                            break update;
                        }
                        switch (action) {
                            case 0:
                                if (kind == 1) {
                                    if (OpcodeRewriter.hero.kind == 14) {
                                        setState(0, 0);
                                    } else if (isPlayerBelow()) {
                                        setState(46);
                                    } else if (shouldAttackFromHere()) {
                                        setState(4);
                                    } else if (timer >= 1000
                                            || Math.abs(posX - OpcodeRewriter.hero.posX) > 24832) {
                                        setState(6);
                                    }
                                    break update;
                                }
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                    break update;
                                }
                                // The idle wait is params[16] when facing right and params[17]
                                // when facing left. Bits 1024 and 2048 hold the actor idle
                                // regardless of the timer.
                                if (timer >= (isFacingRight() ? params[16] : params[17])
                                        && !hasFlag(1024) && !hasFlag(2048)) {
                                    // The low 16 bits of previousState hold the previous action.
                                    // Toggling is only done when it is not 0.
                                    if ((previousState & 0xFFFF) != 0) {
                                        turnAround();
                                    }
                                    setState(1);
                                    break update;
                                }
                                // Bit 2048 defers the start until the actor is on screen. It is
                                // then swapped for 1024 so this branch fires only once.
                                if (hasFlag(2048) && Entity.isOnScreen(bounds)) {
                                    setState(1);
                                    setFlag(1024);
                                    clearFlag(2048);
                                    break update;
                                }
                                if ((previousState & 0xFFFF) == 1
                                        && timer >= (isFacingRight() ? params[16] : params[17])
                                        && hasFlag(8192) && Entity.isOnScreen(bounds)) {
                                    turnAround();
                                    clearFlag(8192);
                                }
                                break update;
                            case 1:
                                // With a previous action of 50, the fixed wide range is used or
                                // the check passes after 2000 timer units. Otherwise the range is
                                // (params[2] + params[9]) << 8 to (params[2] + params[10]) << 8.
                                // For example, params 10, -5 and 30 give 1280 to 10240.
                                boolean blocked = ((previousState & 0xFFFF) == 50)
                                        ? (bounceOffWall(-86065491, 86065491) || timer > 2000)
                                        : bounceOffWall((params[2] + params[9]) << 8, (params[2] + params[10]) << 8);
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                    break update;
                                }
                                if (blocked) {
                                    clearAllMotion();
                                    // vars[11] accumulates time spent in this state. Action 50
                                    // adds to the same total and acts on it once it passes 10000.
                                    vars[11] += timer;
                                    // The previous action (the low 16 bits of previousState) is used
                                    // directly as the next state id.
                                    setState(previousState & 0xFFFF);
                                    break update;
                                }
                                break update;
                            case 2:
                            case 4:
                            case 9:
                            case 18:
                            case 20:
                            case 21:
                            case 24:
                            case 29:
                            case 33:
                            case 34:
                                flushPending();
                                break update;
                            case 3:
                                fillFrameBox(Entity.tmpBox, 1);
                                // For animId 9 the shot is fired only while the player's
                                // bounds[1] is at or above the attack box's centre line. Other
                                // animations always fire.
                                if (animId != 9 || OpcodeRewriter.hero.bounds[1] <= centerYOf(Entity.tmpBox)) {
                                    if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                        Engine.playSound(15);
                                        // angle is the angle of (vertical gap plus 1280, horizontal
                                        // gap), so sin(angle) is the horizontal share.
                                        int angle = Engine.angleOf(
                                                1280 + OpcodeRewriter.hero.bounds[1] - centerYOf(Entity.tmpBox),
                                                Math.abs(OpcodeRewriter.hero.getCenterX() - getCenterX()));
                                        // The y component uses sin(rightAngle - angle), the cosine,
                                        // so the two components split one speed of 7680 along the
                                        // aimed direction. Both are shifted right by 8 after
                                        // scaling.
                                        createUnit(getCenterX(),
                                                centerYOf(Entity.tmpBox),
                                                (7680 * Engine.sin(angle)) >> 8,
                                                (7680 * Engine.sin(Engine.rightAngle - angle)) >> 8,
                                                0,
                                                2,
                                                orientation & 1,
                                                1,
                                                true,
                                                this);
                                    }
                                }
                                flushPending();
                                break update;
                            case 5:
                                if (shouldAttackFromHere() || isPlayerBelow()) {
                                    if (isPlayerBelow()) {
                                        setState(46);
                                    }
                                } else {
                                    setState(6);
                                }
                                flushPending();
                                break update;
                            case 6:
                                if (isPlayerOutOfSight()) {
                                    setState(0, 0);
                                    break update;
                                }
                                if ((isFacingRight() && velX > 0) || (isFacingLeft() && velX < 0)) {
                                    action = -86065491;
                                    setState(6);
                                    break update;
                                }
                                // This is true only for a previous action of 2 when the pre-move
                                // gap was over 40960 and the post-move gap is 40960 or less,
                                // meaning this tick's move just closed in.
                                if ((previousState & 0xFFFF) == 2
                                        && Math.abs(anchorX - OpcodeRewriter.hero.posX) > 40960
                                        && Math.abs(posX - OpcodeRewriter.hero.posX) <= 40960) {
                                    if (isPlayerBelow()) {
                                        setState(46);
                                        break update;
                                    } else {
                                        if (Engine.randomRange(0, 100) < 50
                                                && !shouldAttackFromHere()) {
                                            setState(47);
                                            break update;
                                        } else {
                                            setState(4);
                                            break update;
                                        }
                                    }
                                }
                                if (isPlayerBelow()) {
                                    setState(46);
                                    break update;
                                }
                                if (shouldAttackFromHere()) {
                                    setState(4);
                                    break update;
                                }
                                if (isPlayerInRangeFar()) {
                                    setState(7);
                                    break update;
                                }
                                break update;
                            case 7:
                                fillFrameBox(Entity.tmpBox, 1);
                                if (!Entity.isEmptyBox(Entity.tmpBox)
                                        && Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)) {
                                    // If the player is in action 94 and faces this actor, the
                                    // player receives hit 2012 with no push. Frame 11 of that
                                    // exchange sends the actor to state 9. Any other contact is
                                    // hit 2001 with 64.
                                    if (OpcodeRewriter.hero.action == 94 && isInFrontOf(OpcodeRewriter.hero)) {
                                        OpcodeRewriter.hero.sendEvent(2012, 0, this);
                                        if (frame == 11) {
                                            setState(9);
                                        }
                                    } else {
                                        OpcodeRewriter.hero.sendEvent(2001, 64, this);
                                    }
                                }
                                // A plain break only leaves the action switch. Action 7 therefore
                                // reaches the shared flushPending below, while every other action
                                // calls it itself or skips it.
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            case 15:
                                if (action == 14) {
                                    if (phase == 2) {
                                        Engine.playSound(10);
                                    }
                                } else if (action == 15 && phase == 10) {
                                    Engine.playSound(10);
                                }
                                int speedFrame = frame;
                                int speedRow = action - 10;
                                int speedX = 0;
                                // Frames past the end of the row give zero speed. Only row 0 has
                                // non-zero entries, so only action 10 actually moves.
                                if (speedFrame < gunmanJumpSpeeds[speedRow].length) {
                                    speedX = gunmanJumpSpeeds[speedRow][speedFrame];
                                }
                                if (isFacingLeft()) {
                                    speedX = -speedX;
                                }
                                // For row 0, frame 1 gives 8 << 8 = 2048, which becomes -2048 when
                                // facing left.
                                this.velX = speedX << 8;
                                flushPending();
                                break update;
                            case 19:
                                if (hasFlag(32768)) {
                                    // With bit 32768 set, sounds are tied to frames 8, 16 and 23,
                                    // and the view is applied once the animation ends. Without it,
                                    // one sound plays at the end.
                                    if (frame == 8 || frame == 16) {
                                        Engine.playSound(12);
                                    } else if (frame == 23) {
                                        Engine.playSound(10);
                                    }
                                    if (isAnimDone()) {
                                        alignToHitBox(true, false);
                                    }
                                } else if (isAnimDone()) {
                                    Engine.playSound(10);
                                }
                                flushPending();
                                break update;
                            case 23:
                                // The player is kept on top of this actor, one actor height above
                                // posY.
                                OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                break update;
                            case 25:
                                if (phase > 16) {
                                    // After phase 16 the actor slides 1600 per tick in the
                                    // direction the player faces.
                                    setPosX(posX + (OpcodeRewriter.hero.isFacingRight() ? 1600 : -1600));
                                    checkGroundFall();
                                }
                                break update;
                            case 26:
                            case 43:
                                if (OpcodeRewriter.hero.hasFlag(4)) {
                                    // The player's vars[18] and vars[19] are shifted by 8 into
                                    // position units. The actor is placed one height below that
                                    // point.
                                    moveTo(OpcodeRewriter.hero.vars[18] << 8,
                                            (OpcodeRewriter.hero.vars[19] << 8) + (bounds[3] - bounds[1]));
                                }
                                flushPending();
                                break update;
                            case 28:
                                // Kind 1 players in action 11 send this actor to setState(1,
                                // 18) when the animation ends. Nearby mobs are woken on that same
                                // tick in every case.
                                if (isAnimDone()
                                        && OpcodeRewriter.hero.action == 11
                                        && OpcodeRewriter.hero.kind == 1) {
                                    setState(1, 18);
                                }
                                if (isAnimDone()) {
                                    wakeNearbyMobs();
                                }
                                break update;
                            case 31:
                                if (frame == 13) {
                                    clearVelocityX();
                                }
                                flushPending();
                                break update;
                            case 32:
                                fillFrameBox(Entity.tmpBox, 2);
                                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                    setLayer(OpcodeRewriter.hero.depth - 1);
                                }
                                flushPending();
                                break update;
                            case 35:
                                checkGroundFall();
                                if (isOnGround() || !Entity.isOnScreen(bounds)) {
                                    removeAsKill();
                                }
                                break update;
                            case 44:
                                // The wait before state 22 is 7000 timer units in hard mode and
                                // 1000 otherwise.
                                if (timer
                                        >= (Engine.hardMode
                                                ? 7000
                                                : 1000)) {
                                    setState(22);
                                    break update;
                                }
                                break update;
                            case 45:
                                Engine.raiseAlarm();
                                break update;
                            case 46:
                                if (!isPlayerBelow()) {
                                    setState(6);
                                }
                                flushPending();
                                break update;
                            case 47:
                                fillFrameBox(Entity.tmpBox, 1);
                                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                    // Lob a projectile from the attack box toward the player
                                    int flightTicks = Math.abs(OpcodeRewriter.hero.getCenterX() - centerXOf(Entity.tmpBox)) / 2560;
                                    if (flightTicks == 0) {
                                        flightTicks = 1;
                                    }
                                    createUnit((Entity.tmpBox[0] + Entity.tmpBox[2]) >> 1,
                                            (Entity.tmpBox[1] + Entity.tmpBox[3]) >> 1,
                                            1280 * 2,
                                            (Math.abs(OpcodeRewriter.hero.getCenterY() - centerYOf(Entity.tmpBox)) - (flightTicks * (flightTicks - 1) / 2 << 8)) / flightTicks,
                                            256,
                                            3,
                                            orientation & 1,
                                            1,
                                            true,
                                            this);
                                }
                                flushPending();
                                break update;
                            case 48:
                                if (OpcodeRewriter.hero.kind != 14) {
                                    // The child with flag 131072 is only ensured on kind 1 players
                                    // outside actions 97 and 98. The hit check still runs for any
                                    // player kind other than 14.
                                    if (OpcodeRewriter.hero.kind == 1
                                            && OpcodeRewriter.hero.action != 98
                                            && OpcodeRewriter.hero.action != 97) {
                                        OpcodeRewriter.hero.tryContextAction(131072);
                                    }
                                    fillFrameBox(Entity.tmpBox, 1);
                                    if (!Entity.isEmptyBox(Entity.tmpBox)
                                            && Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)) {
                                        OpcodeRewriter.hero.sendEvent(2039, 128, this);
                                    }
                                }
                                flushPending();
                                break update;
                            case 49:
                                alertNeighbors(this);
                                flushPending();
                                break update;
                            case 50:
                                if (canAttackPlayer()) {
                                    setState(1, 2);
                                    break update;
                                }
                                if (isAnimDone()) {
                                    vars[11] += timer;
                                    // Once the summed time passes 10000, sprite 72 appears 25600
                                    // above posY (20480 + 5120) and the actor goes to
                                    // setState(1, 2). Below that, it returns to setState(0,
                                    // 1).
                                    if (vars[11] > 10000) {
                                        spawnSprite(posX, posY - 20480 - 5120, 72);
                                        setState(1, 2);
                                    } else {
                                        if ((previousState & 0xFFFF) == 1) {
                                            turnAround();
                                        }
                                        setState(0, 1);
                                    }
                                }
                                break update;
                            default:
                                break update;
                        }
                        flushPending();
                        break update;
                    case 4:
                        tickTargeting();
                        break update;
                    default:
                        break update;
                }
                updateAction();
                return;
            case 2:
                // Blending is switched off only for this draw and restored afterwards. The begin
                // and end calls for action 44 likewise wrap the whole draw, so their order must be
                // kept.
                if (hasFlag(1048576)) {
                    setBlend(false);
                }
                if (action == 44) {
                    drawBackLine();
                }
                // In action 19 with bit 32768 set, the sprite is drawn at the centre of hitBox
                // instead of screenX.
                if (action == 19 && hasFlag(32768)) {
                    setDrawPosition(Entity.toDrawX(centerXOf(hitBox)), screenY);
                } else {
                    setDrawPosition(screenX, screenY);
                }
                draw();
                if (hasFlag(1048576)) {
                    setBlend(true);
                }
                if (action == 44) {
                    drawFrontLine();
                }
                // The status display is drawn only for living kind 1 actors.
                if (kind == 1 && !isDead()) {
                    drawHealthBar();
                }
                return;
            case 3:
                onStateChanged(eventData, extra);
                return;
            case 4:
                // Every action branch below returns. A new branch that does not return would fall
                // into kind 4's updateActionState.
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                        switch (action) {
                            case 0:
                                if (kind == 1) {
                                    setAnimation(27, -1);
                                    setVelocityFacing(-512, 0);
                                } else {
                                    // Bit 65536 sends a non-kind-1 actor straight to
                                    // setState(4, 52) instead of idling.
                                    if (hasFlag(65536)) {
                                        setState(4, 52);
                                        return;
                                    }
                                    clearAllMotion();
                                    setAnimation(params[5], -1);
                                }
                                return;
                            case 1:
                                setVelocityFacing(1024, 0);
                                setAnimation(2, -1);
                                return;
                            case 2:
                                clearAllMotion();
                                // Every branch ends with collision against the player resolved.
                                if (isPlayerBelow()) {
                                    setAnimThen(1, 47);
                                } else if (!shouldAttackFromHere()) {
                                    if (isPlayerInRangeFar()) {
                                        setState(7);
                                    } else if (Math.abs(posX - OpcodeRewriter.hero.posX) > 30720
                                            && Math.abs(posX - OpcodeRewriter.hero.posX) < 40960) {
                                        if (Engine.randomRange(0, 100) < 100) {
                                            setAnimThen(1, 47);
                                        } else {
                                            setAnimThen(1, 4);
                                        }
                                    } else {
                                        setState(6);
                                    }
                                } else {
                                    setAnimThen(1, 4);
                                }
                                turnToward(OpcodeRewriter.hero);
                                return;
                            case 3:
                                if (shouldAttackFromHere()) {
                                    // vars[12] holds the aimSector result chosen in action 4. It
                                    // offsets the animation here, then is cleared so it is used
                                    // only once.
                                    setAnimThen(9 + vars[12], 5);
                                    vars[12] = 0;
                                } else {
                                    setAnimThen(9, 6);
                                }
                                return;
                            case 4:
                                clearAllMotion();
                                if (isPlayerBelow()) {
                                    setState(46);
                                    return;
                                } else {
                                    // The aimSector index selects one of the animations counted
                                    // from 4. It is kept in vars[12] for action 3.
                                    int sector = aimSector();
                                    vars[12] = sector;
                                    setAnimThen(4 + sector, 3);
                                    return;
                                }
                            case 5:
                                clearAllMotion();
                                if (isPlayerOutOfSight()) {
                                    setState(0, 0);
                                    return;
                                }
                                if (isPlayerBelow()) {
                                    setState(46);
                                    return;
                                }
                                if (shouldAttackFromHere()) {
                                    setAnimThen(46, 4);
                                    return;
                                } else {
                                    setState(6);
                                    return;
                                }
                            case 6:
                                if (isPlayerOutOfSight()) {
                                    setState(0, 0);
                                    return;
                                }
                                if (isPlayerBelow()) {
                                    setState(46);
                                    return;
                                }
                                if (shouldAttackFromHere()) {
                                    setState(4);
                                    return;
                                }
                                if (isPlayerInRangeFar()) {
                                    setState(7);
                                    return;
                                }
                                // At a gap of 24320 or more, the chase uses animation 3 at speed
                                // 1536. Closer in, it uses animation 2 at speed 1024.
                                if (Math.abs(posX - OpcodeRewriter.hero.posX) >= 24320) {
                                    turnToward(OpcodeRewriter.hero);
                                    setAnimation(3, -1);
                                    setVelocityFacing(1536, 0);
                                } else {
                                    turnToward(OpcodeRewriter.hero);
                                    setAnimation(2, -1);
                                    setVelocityFacing(1024, 0);
                                }
                                return;
                            case 7:
                                clearAllMotion();
                                // The grab (state 48) needs all of these: the player facing it,
                                // health at or below half of the maximum, a false result from the
                                // player's isFinisherAction, and a 40 percent roll. Otherwise
                                // setAnimThen(14, 0) is used.
                                if (isInFrontOf(OpcodeRewriter.hero)
                                        && getHealth() <= getMaxHealth() / 2
                                        && !OpcodeRewriter.hero.isFinisherAction()
                                        && Engine.randomRange(0, 100) < 40) {
                                    setState(48);
                                    return;
                                }
                                setAnimThen(14, 0);
                                return;
                            case 9:
                                clearAllMotion();
                                setAnimThen(26, 0);
                                return;
                            case 10:
                            case 11:
                            case 12:
                                clearAllMotion();
                                setAnimThen(15, 6);
                                return;
                            case 14:
                                clearAllMotion();
                                setAnimThen(50, 22);
                                setLayer(OpcodeRewriter.hero.depth - 1);
                                return;
                            case 15:
                                clearAllMotion();
                                // The actor is placed 10240 ahead of the player on the side it
                                // faces, and drawn just in front of the player's depth.
                                setPosX(isFacingRight() ? (OpcodeRewriter.hero.posX + 10240) : (OpcodeRewriter.hero.posX - 10240));
                                setAnimThen(56, 22);
                                setLayer(OpcodeRewriter.hero.depth - 1);
                                return;
                            case 18:
                                clearAllMotion();
                                setAnimThen(25, 7);
                                return;
                            case 19:
                                if (hasFlag(32768)) {
                                    setAnimThen(57, 20);
                                    return;
                                } else {
                                    setAnimThen(48, 20);
                                    return;
                                }
                            case 20:
                                clearAllMotion();
                                setFlag(2097152);
                                setHitTimer(0);
                                // The previous action in the low 16 bits picks the reaction
                                // animation. State 19 further splits on bit 32768.
                                if ((previousState & 0xFFFF) == 19) {
                                    if (hasFlag(32768)) {
                                        setAnimThen(58, 22);
                                    } else {
                                        setAnimThen(49, 22);
                                    }
                                } else if ((previousState & 0xFFFF) == 24) {
                                    setAnimThen(17, 22);
                                } else {
                                    setAnimThen(16, 22);
                                }
                                // The particle count is random in the Engine.randomRange(3, 5)
                                // range. The similar calls below use (4, 7).
                                spawnParticles(Engine.randomRange(3, 5), this);
                                return;
                            case 21:
                                clearAllMotion();
                                setFlag(2097152);
                                setHitTimer(0);
                                if (isFacingRight()) {
                                    setAnimThen(60, 22);
                                } else {
                                    setAnimThen(59, 22);
                                }
                                spawnParticles(Engine.randomRange(3, 5), this);
                                return;
                            case 22:
                                removeAsKill();
                                return;
                            case 23:
                                clearAllMotion();
                                setAnimation(28, -1);
                                OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                                return;
                            case 24:
                                clearAllMotion();
                                // The actor is placed 10240 on the side opposite the player's
                                // facing, then the player resolves collision against it.
                                setPosX(OpcodeRewriter.hero.posX + (OpcodeRewriter.hero.isFacingRight() ? -10240 : 10240));
                                setAnimThen(53, 20);
                                ((Actor) OpcodeRewriter.hero).turnToward(this);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 26:
                                setAnimThen(35, 43);
                                return;
                            case 28:
                                clearAllMotion();
                                setFlag(2097152);
                                // If both face the same way, the actor turns around. It then
                                // stands 10240 from the player on the side it now faces.
                                if (OpcodeRewriter.hero.isFacingLeft() && isFacingLeft()) {
                                    faceRight();
                                } else if (OpcodeRewriter.hero.isFacingRight() && isFacingRight()) {
                                    faceLeft();
                                }
                                setPosX(OpcodeRewriter.hero.posX + (isFacingRight() ? 10240 : -10240));
                                setHold(32);
                                return;
                            case 29:
                                spawnParticles(Engine.randomRange(4, 7), this);
                                setAnimThen(33, 22);
                                return;
                            case 31:
                                clearAllMotion();
                                // The actor is pushed 1280 away from the player's side.
                                velX = isLeftOf(OpcodeRewriter.hero) ? -1280 : 1280;
                                setAnimThen(34, 22);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 32:
                                clearAllMotion();
                                setHitTimer(0);
                                if (isFacingRight()) {
                                    setAnimThen(40, 22);
                                } else {
                                    setAnimThen(63, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 33:
                                clearAllMotion();
                                if (OpcodeRewriter.hero.isInFrontOf(this)) {
                                    setAnimThen(55, 22);
                                } else {
                                    setAnimThen(62, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 34:
                                clearAllMotion();
                                if (OpcodeRewriter.hero.isInFrontOf(this)) {
                                    setAnimThen(54, 22);
                                } else {
                                    setAnimThen(61, 22);
                                }
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 42:
                                clearAllMotion();
                                setAnimation(0, -1);
                                return;
                            case 43:
                                setAnimation(36, -1);
                                return;
                            case 44:
                                setHold(37);
                                spawnParticles(Engine.randomRange(4, 7), this);
                                return;
                            case 46:
                                clearAllMotion();
                                setAnimThen(1, 47);
                                return;
                            case 47:
                                clearAllMotion();
                                setAnimThen(38, 6);
                                return;
                            case 48:
                                setAnimThen(39, 6);
                                // vars[0] stores the duration of animation 39 for the grab. The
                                // player is moved 15360 to the side opposite this actor's facing.
                                vars[0] = getFrameTime(39, 2);
                                OpcodeRewriter.hero.setPosX(isFacingRight() ? (posX - 15360) : (posX + 15360));
                                return;
                            case 49:
                                clearAllMotion();
                                int anim = 43;
                                if (isInFrontOf(OpcodeRewriter.hero)) {
                                    anim = 44;
                                }
                                setAnimThen(anim, 22);
                                Engine.playSound(12);
                                setHitTimer(0);
                                return;
                            case 50:
                                clearAllMotion();
                                setAnimation(52, Engine.randomRange(4, 6));
                                return;
                            case 51:
                                // Action 51 reuses state 50.
                                setState(50);
                                return;
                            case 57:
                                clearAllMotion();
                                setFlag(131072);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        updateActionState();
                        return;
                    default:
                        return;
                }
            case 5:
                initHitBox();
                return;
            default:
                // Ids from 6 to 1999 and ids below -2 are ignored.
                if (eventId >= 2000) {
                    handleEvent(eventId);
                    return;
                }
                return;
        }
    }


    /**
     * Single entry point for actor events. -2 and -1 initialise, 0 is the per-tick update, 2
     * draws, 3 reports a state change, 4 runs setup for the current action, 5 builds the hit box,
     * and 2000 or above goes to handleEvent. Other codes do nothing.
     */
    final void handleBrawler(int event, int arg1, int arg2) {
        boolean blocked;

        switch (event) {
            case -2:
            case -1:
                initState(event);
                break;
            case 0: // the normal tick
                tick();
                // The anchor takes the position before this tick's patrol and physics move it, so
                // this order must stay ahead of stopAtWallOrLedge and updatePhysics.
                anchorX = posX;
                anchorY = posY;
                setMode(0);
                stopAtWallOrLedge();
                updatePhysics();
                clampToBounds();
                // The push is skipped for dead actors, action 35, kind 2, and while the player's
                // isHiddenFromFoes is true. isAttackAction chooses the push mode.
                if (!isDead()
                        && action != 35
                        && kind != 2
                        && !OpcodeRewriter.hero.isHiddenFromFoes()) {
                    if (OpcodeRewriter.hero.isAttackAction()) {
                        pushFromHitBox(true);
                    } else {
                        pushFromHitBox(false);
                    }
                }
                // A kind-1 actor re-resolves collision with the player and puts the player into
                // state 16 on every tick, unless the player is in action 97.
                if (kind == 1
                        && !isDead()
                        && OpcodeRewriter.hero.action != 97) {
                    turnToward(OpcodeRewriter.hero);
                    OpcodeRewriter.hero.engage(16);
                }
                // Contact with a kind-1 target while overlapping forces position (1, 2) and skips
                // the per-action switch for this tick; updateAction still runs below.
                if (kind == 0 && action != 20
                        && !isDead()
                        && OpcodeRewriter.hero.kind != 14
                        && OpcodeRewriter.hero.kind == 1
                        && !OpcodeRewriter.hero.isHiddenFromFoes()
                        && Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                    setState(1, 2);
                } else {
                    switch (action) {
                        case 0:
                            if (kind == 1) {
                                if (OpcodeRewriter.hero.kind == 14) {
                                    setState(0, 0);
                                } else if (!(timer >= 1000 || Math.abs(posX - OpcodeRewriter.hero.posX) > 24832)) {
                                    break;
                                } else {
                                    setState(6);
                                }
                                break;
                            }
                            if (seesHeroInCover()) {
                                setState(0, 55);
                                break;
                            } else if (canAttackPlayer()) {
                                setState(1, 2);
                                break;
                            }
                            // Only the low 16 bits of previousState are compared. The timer limit is
                            // params[16] when facing right and params[17] when facing left.
                            if (((previousState & 0xFFFF) == 1 && timer < (isFacingRight() ? params[16] : params[17]) || hasFlag(1024) || hasFlag(2048))) {
                                if (hasFlag(2048) && Entity.isOnScreen(bounds)) {
                                    setState(1);
                                    setFlag(1024);
                                    clearFlag(2048);
                                } else if ((previousState & 0xFFFF) == 1 && timer >= (isFacingRight() ? params[16] : params[17]) && hasFlag(8192) && Entity.isOnScreen(bounds)) {
                                    turnAround();
                                    clearFlag(8192);
                                }
                            } else {
                                if ((previousState & 0xFFFF) != 0) {
                                    turnAround();
                                }
                                setState(1);
                            }
                            break;
                        case 1:
                            // Shift binds looser than addition, so each bound is (params[2] +
                            // params[9]) << 8. For example 3 + 2 becomes 5 << 8 = 1280, in the
                            // same 256-scaled units as posX.
                            blocked = bounceOffWall(params[2] + params[9] << 8, params[2] + params[10] << 8);
                            if (seesHeroInCover()) {
                                setState(0, 55);
                                break;
                            }
                            if (canAttackPlayer()) {
                                setState(1, 2);
                                break;
                            }
                            // blocked is computed before the push and attack checks but acts only
                            // if neither of them took over.
                            if (blocked) {
                                clearAllMotion();
                                setState(0);
                            }
                            break;
                        case 6:
                            if (isPlayerOutOfSight()) {
                                setState(0, 0);
                            } else if (isFacingRight() && velX > 0 || isFacingLeft() && velX < 0) {
                                action = -86065491;
                                setState(6);
                            } else if (isPlayerInRangeWide()) {
                                setState(7);
                            }
                            break;
                        case 7:
                        case 8:
                        case 48:
                            if (OpcodeRewriter.hero.kind != 14) {
                                if (action == 48 && OpcodeRewriter.hero.kind == 1 && OpcodeRewriter.hero.action != 98 && OpcodeRewriter.hero.action != 97) {
                                    // This runs before the hit-box test, so the player receives
                                    // child 131072 on every tick of action 48 whatever the
                                    // overlap.
                                    OpcodeRewriter.hero.tryContextAction(131072);
                                }
                                fillFrameBox(Entity.tmpBox, 1);
                                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                    if (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)) {
                                        // A player in action 94 who faces this actor gets
                                        // event 2012 instead of damage.
                                        if (OpcodeRewriter.hero.action == 94 && isInFrontOf(OpcodeRewriter.hero)) {
                                            OpcodeRewriter.hero.sendEvent(2012, 0, this);
                                        } else {
                                            // Base damage is 64; action 48 deals 8.
                                            int damage = 64; // base damage
                                            if (action == 48) damage = 8;
                                            OpcodeRewriter.hero.sendEvent(2001, damage, this);
                                        }
                                    }
                                }
                            }
                            flushPending();
                            break;
                        case 10: case 11: case 12:
                        case 14: case 15:
                            if (action == 14) {
                                if (phase == 2) {
                                    Engine.playSound(10);
                                }
                            } else if (action == 15) {
                                if (phase == 10) {
                                    Engine.playSound(10);
                                }
                            }
                            int speedX = 0;
                            // The row is chosen by action - 10, so only actions 10 to 15 may reach
                            // here. Frames past the end of a row drift by 0. Action 10 at frame 1
                            // gives 1 << 8 = 256, or -256 when facing left.
                            if (frame < brawlerJumpSpeeds[action - 10].length) {
                                speedX = brawlerJumpSpeeds[action - 10][frame] << 8;
                            }
                            if (isFacingLeft()) {
                                speedX = -speedX;
                            }
                            velX = speedX;
                            flushPending();
                            break;
                        case 19:
                            if (!hasFlag(16384)) {
                                // Frames 8 and 16 play sound 12 and frame 23 plays sound 10; the
                                // attack is released when the animation ends.
                                if (frame == 8 || frame == 16) {
                                    Engine.playSound(12);
                                } else if (frame == 23) {
                                    Engine.playSound(10);
                                }
                                if (isAnimDone()) {
                                    alignToHitBox(true, false);
                                }
                            } else if (isAnimDone()) Engine.playSound(12);
                            flushPending();
                            break;
                        case 25:
                            if (phase > 16) {
                                // After phase 16 the actor slides 1600 per tick in the direction
                                // the player faces.
                                setPosX(posX + (OpcodeRewriter.hero.isFacingRight() ? 1600 : -1600));
                                checkGroundFall();
                            }
                            break;
                        case 26:
                        case 43:
                            if (OpcodeRewriter.hero.hasFlag(4)) {
                                // Attaches to the point held in the player's vars[18] and
                                // vars[19], scaled by 256 and lowered by this actor's own height.
                                moveTo(OpcodeRewriter.hero.vars[18] << 8, (OpcodeRewriter.hero.vars[19] << 8) + (bounds[3] - bounds[1]));
                            }
                            flushPending();
                            break;
                        case 2:
                        case 20:
                        case 21:
                        case 24:
                        case 29:
                        case 33:
                        case 34:
                        case 54:
                            flushPending();
                            break;
                        case 31:
                            if (frame == 13) {
                                clearVelocityX();
                            }
                            flushPending();
                            break;
                        case 32:
                            fillFrameBox(Entity.tmpBox, 2);
                            if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                // Keeps the actor drawn one layer behind the player while the grab
                                // box is active.
                                setLayer(OpcodeRewriter.hero.depth - 1);
                            }
                            flushPending();
                            break;
                        case 49:
                            alertNeighbors(this);
                            flushPending();
                            break;
                        case 23: // follows the player
                            // Keeps the player stacked on top of this actor, raised by the actor's
                            // box height.
                            OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                            break;
                        case 45:
                            Engine.raiseAlarm();
                            break;
                        case 44:
                            // In hard mode the wait before state 22 is 7000 instead of 1000.
                            if (timer >= (Engine.hardMode ? 7000 : 1000)) {
                                setState(22);
                            }
                            break;
                        case 56:
                            if (isAnimDone() && OpcodeRewriter.hero.kind == 8) {
                                OpcodeRewriter.hero.setState(202);
                            }
                            flushPending();
                            break;
                        case 28:
                            if (OpcodeRewriter.hero.action == 11 && OpcodeRewriter.hero.kind == 1) {
                                setState(1, 0);
                            }
                            if (isAnimDone()) wakeNearbyMobs();
                            break;
                        case 35:
                            checkGroundFall();
                            // The fall ends once the actor lands or leaves the screen, and
                            // removeAsKill then removes it.
                            if (isOnGround() || !Entity.isOnScreen(bounds)) {
                                removeAsKill();
                            }
                            break;
                        case 55: // waits for the player in range → 56, otherwise 0
                            if (canAttackPlayer()) {
                                setState(1, 2);
                                break;
                            }
                            // The zone is params[11..14] scaled by 256 and relative to the actor,
                            // with params[13] and params[14] as width and height. It is written
                            // into the shared Entity.tmpBox, so any earlier contents are
                            // overwritten.
                            Entity.tmpBox[0] = posX + (params[11] << 8);
                            Entity.tmpBox[1] = posY + (params[12] << 8);
                            Entity.tmpBox[2] = Entity.tmpBox[0] + (params[13] << 8);
                            Entity.tmpBox[3] = Entity.tmpBox[1] + (params[14] << 8);
                            // The player must be inside the zone and also in front of this actor;
                            // otherwise it falls back to position (0, 0).
                            if (!(Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox) && OpcodeRewriter.hero.isInFrontOf(this))) {
                                setState(0, 0);
                            } else if (Entity.distance(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, posX, posY) < 40) {
                                setState(0, 56);
                            }
                            break;
                    }
                }
                updateAction();
                break;
            case 2: // draws
                // The highlight is switched off for the sprite and overlay and restored
                // afterwards. The back effect is drawn before the sprite and the front effect
                // after it.
                if (hasFlag(1048576)) {
                    setBlend(false);
                }
                if (action == 44) {
                    drawBackLine();
                }
                if (action == 19 && !hasFlag(16384)) {
                    // With flag 16384 unset, action 19 draws at the centre of hitBox
                    // instead of screenX.
                    setDrawPosition(Entity.toDrawX(centerXOf(hitBox)), screenY);
                } else {
                    setDrawPosition(screenX, screenY);
                }
                draw();
                if (hasFlag(1048576)) {
                    setBlend(true);
                }
                if (action == 44) {
                    drawFrontLine();
                }
                if (kind == 1 && !isDead()) {
                    drawHealthBar();
                }
                break;
            case 3:
                onStateChanged(arg1, arg2);
                break;
            case 4:
                switch (action) {
                    case 0:
                        if (kind == 1) {
                            setAnimation(22, -1);
                            setVelocityFacing(-512, 0);
                            break;
                        }
                        clearAllMotion();
                        setAnimation(params[5], -1);
                        break;
                    case 1:
                        setVelocityFacing(1024, 0);
                        setAnimation(6, -1);
                        break;
                    case 2:
                        clearAllMotion();
                        // Within 14080 (55 << 8) of the player it takes target (1, 7); farther
                        // away it takes (1, 6).
                        if (Math.abs(posX - OpcodeRewriter.hero.posX) < 14080) {
                            setAnimThen(1, 7);
                        } else {
                            setAnimThen(1, 6);
                        }
                        break;
                    case 6:
                        if (isPlayerOutOfSight()) {
                            setState(0, 0);
                            break;
                        }

                        if (isPlayerInRangeWide()) {
                            setState(7);
                            break;
                        }

                        // At 24320 (95 << 8) or more it uses the fast chase, animation 24 with
                        // offset 1536; closer in it uses animation 0 with offset 1024.
                        if (Math.abs(posX - OpcodeRewriter.hero.posX) >= 24320) {
                            turnToward(OpcodeRewriter.hero);
                            setAnimation(24, -1);
                            setVelocityFacing(1536, 0);
                        } else {
                            turnToward(OpcodeRewriter.hero);
                            setAnimation(0, -1);
                            setVelocityFacing(1024, 0);
                        }
                        break;
                    case 7:
                        clearAllMotion();
                        setAnimThen(4, 8);
                        break;
                    case 8:
                        setAnimThen(5, 0);
                        break;
                    case 10: case 11: case 12:
                        setVelocityFacing(-512, 0);
                        // State 48 is chosen only when all four hold: the actor is in front of the
                        // player, health is at most half, the player is not targeting, and the
                        // roll is below 40. Otherwise it recovers through target (8, 6).
                        if (!isInFrontOf(OpcodeRewriter.hero) || getHealth() > getMaxHealth() / 2
                                || OpcodeRewriter.hero.isFinisherAction() || Engine.randomRange(0, 100) >= 40) {
                            setAnimThen(8, 6);
                        } else {
                            setState(48);
                        }
                        break;
                    case 14:
                        clearAllMotion();
                        setAnimThen(9, 22);
                        setLayer(OpcodeRewriter.hero.depth - 1);
                        break;
                    case 15:
                        clearAllMotion();
                        // Placed 20480 (80 << 8) from the player, on the side this actor faces.
                        setPosX(isFacingRight() ? OpcodeRewriter.hero.posX + 20480 : OpcodeRewriter.hero.posX - 20480);
                        setAnimThen(38, 22);
                        setLayer(OpcodeRewriter.hero.depth - 1);
                        break;
                    case 19:
                        clearAllMotion();
                        if (hasFlag(16384)) {
                            setAnimThen(10, 20);
                        } else {
                            setAnimThen(39, 20);
                        }
                        break;

                    case 32:
                        clearAllMotion();
                        setHitTimer(0);
                        if (isFacingRight()) {
                            setAnimThen(35, 22);
                        } else {
                            setAnimThen(45, 22);
                        }
                        emitParticles(Engine.randomRange(4, 7));
                        break;
                    case 33:
                        clearAllMotion();
                        if (OpcodeRewriter.hero.isInFrontOf(this)) {
                            setAnimThen(37, 22);
                        } else {
                            setAnimThen(44, 22);
                        }
                        emitParticles(Engine.randomRange(4, 7));
                        break;
                    case 34:
                        clearAllMotion();
                        if (OpcodeRewriter.hero.isInFrontOf(this)) {
                            setAnimThen(36, 22);
                        } else {
                            setAnimThen(43, 22);
                        }
                        emitParticles(Engine.randomRange(4, 7));
                        break;
                    case 20:
                        clearAllMotion();
                        if ((previousState & 0xFFFF) == 19) {
                            if (hasFlag(16384)) {
                                setAnimThen(11, 22);
                            } else {
                                setAnimThen(40, 22);
                            }
                        } else if ((previousState & 0xFFFF) == 23) {
                            setAnimThen(16, 22);
                        } else {
                            setAnimThen(9, 22);
                        }
                        setHitTimer(0);
                        spawnParticles(Engine.randomRange(4, 6), this);
                        break;
                    case 21:
                        clearAllMotion();
                        setFlag(2097152);
                        setHitTimer(0);
                        if (isFacingRight()) {
                            setAnimThen(41, 22);
                        } else {
                            setAnimThen(42, 22);
                        }
                        spawnParticles(Engine.randomRange(4, 6), this);
                        break;
                    case 22:
                        remove();
                        break;
                    case 24: // takes its place behind the player
                        clearAllMotion();
                        // Places the actor 10240 (40 << 8) on the side opposite the player's
                        // facing.
                        setPosX(OpcodeRewriter.hero.posX + (OpcodeRewriter.hero.isFacingRight() ? -10240 : 10240));
                        setAnimThen(31, 22);
                        ((Actor) OpcodeRewriter.hero).turnToward(this);
                        emitParticles(Engine.randomRange(5, 8));
                        setHitTimer(0);
                        break;
                    case 54:
                        setVelocityFacing(-256, 0);
                        setAnimThen(2, 6);
                        break;
                    case 23:
                        clearAllMotion();
                        setAnimation(17, -1);
                        OpcodeRewriter.hero.moveTo(posX, posY - (bounds[3] - bounds[1]));
                        break;
                    case 26:
                        setAnimThen(27, 43);
                        break;
                    case 28:
                        clearAllMotion();
                        setFlag(2097152);
                        // If both face the same way, the actor turns around, then it is placed
                        // 10240 on the side it now faces.
                        if (OpcodeRewriter.hero.isFacingLeft() && isFacingLeft()) {
                            faceRight();
                        } else if (OpcodeRewriter.hero.isFacingRight() && isFacingRight()) {
                            faceLeft();
                        }
                        setPosX(OpcodeRewriter.hero.posX + (isFacingRight() ? 10240 : -10240));
                        setHold(32);
                        break;
                    case 29:
                        emitParticles(Engine.randomRange(5, 8));
                        setAnimThen(33, 22);
                        break;
                    case 31:
                        clearAllMotion();
                        // Pushes the actor away from the player: it moves left when it is to the
                        // player's right.
                        velX = isLeftOf(OpcodeRewriter.hero) ? -1280 : 1280;
                        setAnimThen(9, 22);
                        emitParticles(Engine.randomRange(5, 8));
                        break;
                    case 42:
                        clearAllMotion();
                        setAnimation(13, -1);
                        break;
                    case 43:
                        setAnimation(28, -1);
                        break;
                    case 44:
                        setHold(29);
                        emitParticles(Engine.randomRange(5, 8));
                        break;
                    case 48:
                        clearAllMotion();
                        setAnimThen(3, 0);
                        // vars[0] holds the time to frame 2 of animation 3, taken on entering state 48.
                        vars[0] = getFrameTime(3, 2);
                        break;
                    case 49:
                        clearAllMotion();
                        int anim = 21;
                        if (isInFrontOf(OpcodeRewriter.hero)) {
                            anim = 20;
                        }
                        setAnimThen(anim, 22);
                        Engine.playSound(12);
                        setHitTimer(0);
                        break;
                    case 55:
                        clearAllMotion();
                        setAnimation(6, -1);
                        setVelocityFacing(1024, 0);
                        break;
                    case 56:
                        clearAllMotion();
                        setAnimThen(4, 0);
                        break;
                    case 57:
                        clearAllMotion();
                        setFlag(0x20000);
                        break;
                }
                break;
            case 5:
                initHitBox();
                break;
            default:
                if (event >= 2000) {
                    handleEvent(event);
                }
                break;
        }
    }

    /**
     * Reads its argument from Entity.param, and for query events writes the answer to
     * Entity.reply.
     */
    private void handleEvent(int event) {
        switch (event) {
            case 2001: // takes damage
                if (isDead() || checkSpecialState()) {
                    return;
                }
                if (action == 48 && !OpcodeRewriter.hero.isFinisherAction()) {
                    return;
                }
                if (typeId == BRAWLER && action != 48 && !OpcodeRewriter.hero.isFinisherAction() && Engine.randomRange(0, 100) < 40) {
                    setState(54);
                    return;
                }
                // The retreat state 18 fires on the first hit below half health, while vars[1] is
                // still 0, and after that only on rolls below 5. Integer division means a max
                // health of 7 needs health of 2 or less. Entity.reply 2015 tells the sender the hit
                // was turned into a retreat.
                if (typeId != BRAWLER && kind == 1 && !OpcodeRewriter.hero.isFinisherAction() && getHealth() < getMaxHealth() / 2 && (
                        vars[1] == 0 || Engine.randomRange(0, 100) < 5)) {
                    setState(18);
                    Entity.reply = 2015;
                    vars[1]++;
                    return;
                }
                if (action != 18) {
                    if (!OpcodeRewriter.hero.isFinisherAction()) {
                        Engine.playSound(12);
                        adjustHealth((short) -Entity.param);

                        if (getHealth() <= 0) {
                            setState(20);
                            break;
                        }
                    } else {
                        setHitTimer(0);
                    }
                    if (typeId == SOLDIER) {
                        int tile = Engine.tileAt(posX + (isFacingRight() ? 2560 : -2560), posY + 256);
                        // For typeId 3, a tile value below 9 just behind the hit point switches to
                        // state 16 and skips the knock-back below.
                        if (tile < 0x9) {
                            setState(16);
                            setHitTimer(0);
                            break;
                        }
                    }
                    if (typeId == SOLDIER && ((previousState & 0xFFFF) != 18 || action != 7) || typeId == GUNMAN || typeId == BRAWLER) {
                        if (OpcodeRewriter.hero.action != 65 && OpcodeRewriter.hero.action != 66) {
                            // Maps the player's action onto a reaction position relative to 67;
                            // for example player action 68 gives 11. Actions 65 and 66 would give
                            // 8 and 9, so they are pinned to 10 instead.
                            setState(1, 10 + OpcodeRewriter.hero.action - 67);
                        } else {
                            setState(1, 10);
                        }
                    }
                    if (action == 10 || action == 11 || action == 12) {
                        spawnAt(3, 10, 4).links[0] = this;
                        // Action 10 gives child 1, 11 gives 2, and 12 gives 3.
                        ensureChild(1 + (action - 10));
                    }
                }
                break;
            case 2002: 
                if (!isDead()) {
                    // The sprite appears 25600 (100 << 8) above the actor.
                    spawnSprite(posX, posY - 20480 - 5120, 77);
                    setState(1, 2);
                }
                break;
            case 2003:
                setState(1, 19);
                setLayer(OpcodeRewriter.hero.depth + 1);
                break;
            case 2004: 
                setState(2, 26);
                break;
            case 2005: 
                setState(2, 24);
                Engine.playSound(12);
                break;
            case 2006: 
                setState(2, 27);
                Engine.playSound(12);
                break;
            case 2007: 
                setState(2, 25);
                break;
            case 2008: 
                setState(2, 23);
                break;
            case 2009:
                // Falls through on purpose: 2009 plays sound 10 and then does everything 2010
                // does.
                Engine.playSound(10);
            case 2010:
                setState(20);
                break;
            case 2011:
                setState(3, 38);
                break;
            case 2012:
                setState(2, 28);
                Engine.playSound(9);
                break;
            case 2013:
                setState(2, 29);
                Engine.playSound(10);
                break;
            case 2014:
                if (isDead()) {
                    Entity.reply = 1;
                }
                break;
            case 2016:
                setState(42);
                setFlag(2097152);
                break;
            case 2017:
                setState(44);
                // Copies the player's vars 2 to 5 and 16 to 19 into this actor's vars 2 to 9, in
                // that order.
                vars[2] = OpcodeRewriter.hero.vars[2];
                vars[3] = OpcodeRewriter.hero.vars[3];
                vars[4] = OpcodeRewriter.hero.vars[4];
                vars[5] = OpcodeRewriter.hero.vars[5];
                vars[6] = OpcodeRewriter.hero.vars[16];
                vars[7] = OpcodeRewriter.hero.vars[17];
                vars[8] = OpcodeRewriter.hero.vars[18];
                vars[9] = OpcodeRewriter.hero.vars[19];
                break;
            case 2018: 
                setState(2, 30);
                Engine.playSound(12);
                break;
            case 2019: 
                setState(2, 31);
                Engine.playSound(10);
                break;
            case 2020: 
                setState(2, 32);
                Engine.playSound(12);
                break;
            case 2021: 
                // Only the value 1 sets the flag; any other value clears it.
                if (Entity.param == 1) {
                    setFlag(0x40000);
                } else {
                    clearFlag(0x40000);
                }
                break;
            case 2022: 
                // This is a query: reply is 1 when the attack box for mode 1 is non-empty,
                // otherwise 0.
                fillFrameBox(Entity.tmpBox, 1);
                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                    Entity.reply = 1;
                } else {
                    Entity.reply = 0;
                }
                break;
            case 2024: 
                setState(2, 33);
                setLayer(OpcodeRewriter.hero.depth + 1);
                Engine.playSound(10);
                break;
            case 2025: 
                Engine.playSound(15);
                setState(20);
                break;
            case 2026: 
                setState(0, 57);
                break;
            case 2027: 
                setState(0, 21);
                break;
            case 5001: 
                if (isDead() || checkSpecialState()) {
                    break;
                }
                if (typeId == BRAWLER) {
                    // For typeId 30, a negative vars[10] lets the first such hit turn into the
                    // dodge position 54 instead of damage, unless the player is in action 74. Both
                    // the dodge and any damaging hit set vars[10] back to 16.
                    if (vars[10] < 0 && OpcodeRewriter.hero.action != 74) {
                        setState(1, 54);
                        vars[10] = 16;
                        return;
                    }
                }
                adjustHealth((short) -Entity.param);
                if (getHealth() <= 0) {
                    Engine.playSound(12);
                    setState(20);
                    return;
                } else {
                    if (typeId == BRAWLER) {
                        vars[10] = 16;
                    }
                    if (kind == 0) {
                        setState(1, 10);
                    } else if (kind == 6) {
                        setState(6, 10);
                    } else if (kind == 5) {
                        setState(1, 10);
                    }
                    Engine.playSound(12);
                }
                break;
            case 5009:
                // Forces depth 0x104 (260) and marks the actor with 0x100000; event 5010 restores
                // depth params[7] and clears the mark.
                setLayer(0x104);
                setFlag(0x100000);
                break;
            case 5010: 
                setLayer(params[7]);
                clearFlag(0x100000);
                break;
            case 5018: 
                setState(2, 34);
                setLayer(OpcodeRewriter.hero.depth + 1);
                Engine.playSound(10);
                break;
        }
        // Runs after the switch, so the paths above that return instead of break (the 5001 and
        // 2001 early exits) skip it. Kind-2 actors get their hit timer reset on every other event
        // unless they are in one of the listed actions; 2014 is only a query and 2001 already
        // handles the timer itself.
        if (
                (event != 2014 && event != 2001 && kind == 2 && action != 42 && action != 23 && action != 26 &&
                        action != 42 && action != 28 && action != 24)
        ) {
            setHitTimer(0);
        }
    }

    final boolean isWaiting() {
        // True only for typeId 3 whose params[16] is 5.
        return typeId == SOLDIER && params[16] == 5;
    }

    /**
     * This has a side effect: for typeId 3 with params[16] == 2 it switches to state 2, and
     * callers then ignore the incoming hit.
     */
    private boolean checkSpecialState() {
        if (typeId == SOLDIER && params[16] == 2) {
            setState(2);
            return true;
        }
        return false;
    }

    private void emitParticles(int count) {
        spawnParticles(count, this);
    }

    private static void collectItem(int value) {
        OpcodeRewriter.hero.vars[0]++;
    }

    private void removeAsKill() {
        // The counter is bumped before remove, so each finished fall is counted once.
        Engine.counters[0]++;
        remove();
    }

    public final boolean isDead() {
        // A blow larger than the health left takes it below zero.
        return getHealth() <= 0;
    }


    private void updateAction() {
        // vars[13] counts down once per update, and the hazard checks below are skipped while it
        // is above 0. After the 16 set by the 150 hit, checks resume on the 16th update.
        if (vars[13] > 0) {
            vars[13]--;
        }
        // Counts down to -1 and then stops.
        if (typeId == BRAWLER && vars[10] >= 0) {
            vars[10]--;
        }

        // These two flags are cleared on every update, so each lasts only until the next call.
        if (hasFlag(131072)) {
            clearFlag(131072);
        }
        if (hasFlag(524288)) {
            clearFlag(524288);
        }
        if (!isDead()) {
            if (OpcodeRewriter.hero.kind != 14 && !isDead() && this.vars[13] <= 0 && !OpcodeRewriter.hero.isFinisherAction() && this.action != 13 && this.action != 14 && this.action != 15) {
                if (OpcodeRewriter.hero.action != 97) {
                    // A nonzero result under mask 786432 (bits 262144 and 524288) marks a hit.
                    // This check runs independently of the chain below. The chain applies at most
                    // one hazard per update, the first that matches.
                    if (this.typeId == SOLDIER && (this.action == 0 || this.action == 1) && (findInArea(1048578, this.bounds, this) & 786432) != 0) {
                        this.setState(1, 2);
                    }

                    int hit;
                    if ((hit = findInArea(1048577, this.bounds, this) & 786432) != 0) {
                        // Kinds 0 and 5 hit with bit 524288 set take no damage and go to (2, 49)
                        // instead.
                        if ((this.kind == 0 || this.kind == 5) && (hit & 524288) != 0) {
                            this.setState(2, 49);
                            Engine.playSound(12);
                        } else {
                            this.adjustHealth(-64);
                            if (this.getHealth() <= 0) {
                                Engine.playSound(12);
                                this.setState(1, 20);
                            } else {
                                this.setState(1, 10);
                            }
                        }
                    } else if ((findInArea(1048592, this.bounds, this) & 786432) != 0) {
                        this.adjustHealth(-250);
                        if (this.getHealth() <= 0) {
                            Engine.playSound(12);
                            this.setState(1, 20);
                        } else {
                            this.setState(1, 10);
                        }
                    } else if ((findInArea(1048640, this.bounds, this) & 786432) != 0) {
                        this.adjustHealth(-150);
                        if (this.getHealth() <= 0) {
                            Engine.playSound(12);
                            this.setState(1, 20);
                        } else {
                            this.setState(1, 10);
                        }

                        this.vars[13] = 16;
                    } else if ((findInArea(32, this.bounds, this) & 786432) != 0) {
                        Engine.playSound(12);
                        this.setState(20);
                    }
                }
            }
        }

        if (OpcodeRewriter.hero.kind != 14 && (OpcodeRewriter.hero.kind != 10 || OpcodeRewriter.hero.action == 107) && !isWaiting()) {
            // && binds tighter than ||, so the last term needs both action 124 and this actor's
            // action 23.
            if (OpcodeRewriter.hero.canTakeDownFromCover(this) || OpcodeRewriter.hero.isReadyForDropTakedown(this) || OpcodeRewriter.hero.spawnChild(this) || OpcodeRewriter.hero.canTakeDownFromCarrier(this) || OpcodeRewriter.hero.canPush(this) || OpcodeRewriter.hero.canBackAttack(this) || OpcodeRewriter.hero.action == 124 && action == 23) {
                if (OpcodeRewriter.hero.action == 124 && action == 23) {
                    // Offsets are in 1/256 units: 30720 is 120 and 20480 is 80 above the actor.
                    showCursor(posX, posY - 30720, 4);
                } else if (OpcodeRewriter.hero.isReadyForDropTakedown(this)) {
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

        if (kind == 0 && !isDead() && links[0] != null) {
            setState(4, 52);
        }
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    private static void resetCameraTarget() {
        cameraTarget[0] = cameraX;
        cameraTarget[1] = cameraY;
        cameraTarget[2] = 10;
        cameraTarget[3] = 0;
    }

    public static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraGoalY = 0;
        cameraGoalX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraSpeed = 0;
        Engine.viewOffsetY = 0;
        Engine.viewOffsetX = 0;
        resetCameraTarget();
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
        OpcodeRewriter hero = OpcodeRewriter.hero;
        if (camera != null) {
            boolean flipped = hero.isFacingLeft();
            switch (hero.action) {
                case 61:
                    if ((hero.previousState & 0xffff) == 180 || (hero.previousState & 0xffff) == 144) {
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
                    if ((hero.previousState & 0xffff) == 145) {
                        flipped = !flipped;
                    }
                    break;
                default:
                    break;
            }

            // Positions are shifted right by 8 so the camera works in whole units.
            int targetX = hero.posX >> 8;
            int targetY = hero.posY >> 8;
            switch (hero.action) {
                case 9:
                case 10:
                    targetX = centerXOf(hero.hitBox) >> 8;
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
            // 10. The ramp lives in cameraSpeed, which applyCamera reloads from the applied target
            // speed.
            if (lastTargetX != targetX) {
                int step = 1;
                if (Math.abs(hero.velX >> 8) > 2560) {
                    step = 3;
                }

                if (cameraSpeed < 28) {
                    speed = cameraSpeed += step;
                } else {
                    speed = 28;
                }
            } else {
                speed = 10;
            }

            switch (hero.action) {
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
                    if ((hero.previousState & 0xffff) == 52 || (hero.previousState & 0xffff) == 53 || (hero.previousState & 0xffff) == 147) {
                        if (phase <= 2) {
                            lockCameraTarget();
                        }
                    }
                    break;
                case 63:
                    destY = cameraTarget[1];
                    break;
                case 97:
                    if (hero.animId == 201) {
                        targetX = centerXOf(hero.hitBox) >> 8;
                    }
                // Case 97 falls through here, so it also gets this horizontal offset and speed 10,
                // using the hitbox centre when animId is 201.
                case 88:
                case 92:
                    destX = targetX - (flipped ? 180 : 140);
                    speed = 10;
                    break;
                case 100:
                case 102:
                    if (hero.action == 100 && hero.animId == 115 || hero.action == 102) {
                        targetX = centerXOf(hero.hitBox) >> 8;
                        destX = targetX - (flipped ? 240 : 80);
                    }
                    break;
                case 114:
                    if (hero.animId == 202) {
                        targetX = hero.getTargetX() >> 8;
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
                    if (hero.phase <= 0) {
                        lockCameraTarget();
                    }
                    break;
                case 179:
                    if (hero.phase <= 4) {
                        lockCameraTarget();
                    }
                    break;
                default:
                    break;
            }

            switch (hero.kind) {
                case 4:
                    if (hero.action != 152) {
                        destY = targetY - 96;
                    }
                    break;
                default:
                    break;
            }

            if (hero.hasActiveFlag(16) || hero.hasActiveFlag(4096)) {
                destY = targetY - 120 + 10;
            }

            lastTargetX = targetX;
            int frameTime;
            if ((frameTime = Engine.frameTime) > 248) {
                frameTime = 248;
            }

            // Speed scales with frame time against 62, capped at 248, so at most four times.
            // Shorter frames keep the base speed. With speed 28 and frameTime 124 the step is 56.
            int scaledSpeed = speed * frameTime / 62;
            if (frameTime < 62) {
                scaledSpeed = speed;
            }

            if (!hero.hasFlag(8)) {
                if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) != 0) {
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

    public static void setCameraTarget(int x, int y, int speed, int priority) {
        // A stored target is replaced only by an equal or higher priority. resetCameraTarget drops
        // the stored priority back to 0, so within one frame the highest priority set wins.
        if (priority >= cameraTarget[3]) {
            cameraTarget[0] = x;
            cameraTarget[1] = y;
            cameraTarget[2] = speed;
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
        if (shakeTime <= 0) {
            shakeX = offsetX;
            shakeY = offsetY;
            shakeTime = duration;
        }

    }

    public static void stopShake() {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    public static boolean isShaking() {
        return shakeTime > 0;
    }

    public final void applyCamera(int event) {
        if (event != -1 && event != -2) {
            if (event == 0) {
                // While paused the target is not followed, but clamping, shake and the view
                // rectangles below still update.
                if (!paused) {
                    cameraGoalX = cameraTarget[0];
                    cameraGoalY = cameraTarget[1];
                    cameraSpeed = cameraTarget[2];
                    int targetMode;
                    switch (targetMode = cameraTarget[3]) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            int rate = 62;
                            if (Engine.slowMotion) {
                                rate = 62 * Engine.slowMotionPercent / 100;
                            }

                            // At slowMotionPercent 50 the rate is 31, so an X speed of 28 becomes 14
                            // and the Y limit is 31 * 28 / 62 = 14.
                            cameraSpeed = cameraSpeed * rate / 62;
                            int limitY = rate * 28 / 62;
                            // X moves at most cameraSpeed per frame and Y at most limitY. Mode 6 keeps Y
                            // fixed. After the step, mode 1 snaps X to the target and mode 2 snaps
                            // Y.
                            cameraStepX = clamp(cameraGoalX - cameraX, cameraSpeed);
                            cameraStepY = clamp(cameraGoalY - cameraY, limitY);
                            cameraX += cameraStepX;
                            if (targetMode == 6) {
                                cameraY = cameraY;
                            } else {
                                cameraY += cameraStepY;
                            }

                            if (targetMode == 1) {
                                cameraX = cameraGoalX;
                                break;
                            }
                            if (targetMode == 2) {
                                cameraY = cameraGoalY;
                            }
                            break;
                        // Modes 3 and 4 jump straight to the target. Mode 4 is the one
                        // lockCameraTarget sets.
                        case 3:
                        case 4:
                            cameraX = cameraGoalX;
                            cameraY = cameraGoalY;
                            break;
                        case 7:
                            if (!Engine.isBlocked(0)) {
                                cameraZ += scrollSpeed;
                                cameraY = 0;
                                cameraX = 0;
                                perspectiveX = (0 >> 8) + Engine.originX;
                                perspectiveY = (cameraY >> 8) + 75;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // With stage flag 0x10000 set, the map clamp, shake and view rectangles are
                // skipped, and the stored target and its priority are kept because
                // resetCameraTarget is not reached.
                if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) != 0) {
                    return;
                }

                int mapWidth = Engine.mapWidth();
                int mapHeight = Engine.mapHeight();
                // Clamping at an edge also zeroes the last step, so the step records no movement
                // there.
                if (cameraX < 0) {
                    cameraX = 0;
                    cameraStepX = 0;
                } else if (cameraX > mapWidth - Engine.width) {
                    cameraX = mapWidth - Engine.width;
                    cameraStepX = 0;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                    cameraStepY = 0;
                } else if (cameraY > mapHeight - Engine.height) {
                    cameraY = mapHeight - Engine.height;
                    cameraStepY = 0;
                }

                // the shake offset flips direction every frame until the duration runs out
                if (shakeX != 0 || shakeY != 0) {
                    if (shakeTime > 0) {
                        shakeX = -shakeX;
                        shakeY = -shakeY;
                    } else {
                        shakeX = 0;
                        shakeY = 0;
                    }

                    --shakeTime;
                }

                // The shake offset is added after the map-edge clamp, so a shake can push the view
                // past the map edge. Each frame flips the sign before adding, so shakeCamera(3, 0,
                // 4) adds -3, +3, -3, +3 and then 0; with an even duration the offsets cancel out.
                cameraX += shakeX;
                cameraY += shakeY;
                viewRect[0] = cameraX;
                viewRect[1] = cameraY;
                viewRect[2] = cameraX + Engine.width;
                viewRect[3] = cameraY + Engine.height;
                // The same view rectangle in 1/256 units.
                viewBox[0] = viewRect[0] << 8;
                viewBox[1] = viewRect[1] << 8;
                viewBox[2] = viewRect[2] << 8;
                viewBox[3] = viewRect[3] << 8;
                // Shift binds looser than + and -, so each bound is the whole sum shifted by 8.
                // This rectangle extends a fixed 320 by 240 extent by 224 horizontally and 168
                // vertically, independent of Engine.width and Engine.height.
                wideViewBox[1] = cameraY - 168 << 8;
                wideViewBox[0] = cameraX - 224 << 8;
                wideViewBox[3] = cameraY + 240 + 168 << 8;
                wideViewBox[2] = cameraX + 320 + 224 << 8;
                posX = cameraX;
                posY = cameraY;
                resetCameraTarget();
                return;
            }

            if (event == -2) {
                Entity.unregister(this);
            }
        } else {
            // Events -1 and -2 only clear paused. Under stage flag 0x10000 they also recompute
            // perspectiveX and perspectiveY from the camera. Other nonzero events besides 0 do
            // nothing.
            paused = false;
            if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) != 0) {
                perspectiveX = (cameraX >> 8) + Engine.originX;
                perspectiveY = (cameraY >> 8) + 75;
                return;
            }
        }

    }

    /**
     * A trigger zone whose type, from getSubtype(), decides how it reacts each call to the actor held in
     * OpcodeRewriter.hero, to pursuerBoss, to carrier or to its own links. Positions are
     * fixed point with 8 fractional bits, as the shifts by 8 in states 5 and 88 show.
     */

    /**
     * State 5 builds hitBox from position and params, -1 and -2 initialise the zone, 0 runs one
     * update, and 6 tears type 55 down. Any other state does nothing.
     */
    public final void dispatchZone(int state) {
        switch (state) {
            case 0:
                // the trigger type decides what happens when an actor enters or leaves this zone
                int zoneType = getSubtype();
                // Types test either a single point against hitBox (containsPoint) or a whole box
                // (boxesOverlap with bounds or hitBox), so the same zone can fire at different moments
                // depending on its type. A type with no case here only reaches tick().
                switch (zoneType) {
                    case 0:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            Engine.startSequence();
                        }
                        break;
                    case 1:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            Engine.stopSequence();
                        }
                        break;
                    case 2:
                        // Types 2 and 3 cast links[0] to Actor, so the link set at initialisation
                        // must be an Actor.
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            links[0].activate();
                        }
                        break;
                    case 3:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            links[0].deactivate();
                        }
                        break;
                    case 4:
                        // Once the player is in action 44 or 45 the zone does nothing. This keeps
                        // the sound and the move from repeating on every call while the player
                        // stays inside.
                        if (!boxesOverlap(OpcodeRewriter.hero.bounds, hitBox) || OpcodeRewriter.hero.action == 44 || OpcodeRewriter.hero.action == 45) {
                            break;
                        }
                        Engine.playSound(37);
                        OpcodeRewriter.hero.setPosX(hitBox[0]);
                        OpcodeRewriter.hero.setState(2, 44);
                        break;
                    case 5:
                        // bodyOverlaps tests the whole body against the zone, while pointInside
                        // tests only the position point. Flag 16 is set only when the point is
                        // inside, so a body touching the edge links the zone but does not set the
                        // flag.
                        boolean bodyOverlaps = boxesOverlap(OpcodeRewriter.hero.hitBox, hitBox);
                        boolean pointInside = containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox);
                        if (bodyOverlaps) {
                            if (OpcodeRewriter.hero.links[1] == null && OpcodeRewriter.hero.hasFlag(16)) {
                                OpcodeRewriter.hero.links[1] = this;
                                OpcodeRewriter.hero.setLayer(160);
                            } else if (OpcodeRewriter.hero.hasFlag(33554432)) {
                                OpcodeRewriter.hero.setLayer(160);
                            } else if (!OpcodeRewriter.hero.hasFlag(16)) {
                                if (pointInside) {
                                    OpcodeRewriter.hero.setFlag(16);
                                }

                                OpcodeRewriter.hero.links[1] = this;
                                // Actions 19, 20, 21 and 23 are shifted by 179 into the 198 range,
                                // so 20 becomes 199. On leaving, the else branch maps only 198 to
                                // 200 back, and only when kind is 8.
                                if ((OpcodeRewriter.hero.action == 19 || OpcodeRewriter.hero.action == 20 || OpcodeRewriter.hero.action == 21 || OpcodeRewriter.hero.action == 23)
                                        && !OpcodeRewriter.hero.isEngaged()) {
                                    OpcodeRewriter.hero.setLayer(160);
                                    if (pointInside) {
                                        OpcodeRewriter.hero.setState(8, 198 + (OpcodeRewriter.hero.action - 19));
                                    }
                                }
                            }
                        } else if (OpcodeRewriter.hero.links[1] == this) {
                            if (OpcodeRewriter.hero.kind == 8 && (OpcodeRewriter.hero.action == 198 || OpcodeRewriter.hero.action == 199 || OpcodeRewriter.hero.action == 200)) {
                                OpcodeRewriter.hero.setState(1, 19 + (OpcodeRewriter.hero.action - 198));
                            }

                            OpcodeRewriter.hero.clearFlag(16);
                            OpcodeRewriter.hero.links[1] = null;
                            OpcodeRewriter.hero.setLayer(200);
                        }
                        break;
                    case 6:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (OpcodeRewriter.hero.kind == 1) {
                                OpcodeRewriter.hero.setState(1, 23);
                                OpcodeRewriter.hero.setFlag(131072);
                                remove();
                            }
                        }
                        break;
                    case 7:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (OpcodeRewriter.hero.action == 19 || OpcodeRewriter.hero.action == 20 || OpcodeRewriter.hero.action == 21 || OpcodeRewriter.hero.action == 22) {
                                OpcodeRewriter.hero.setState(1, 0);
                                OpcodeRewriter.hero.clearFlag(131072);
                                OpcodeRewriter.hero.setLayer(200);
                                remove();
                            }
                        }
                        break;
                    case 8:
                        Actor other;
                        // The scan stops at the first null entry, so enemies must hold a null
                        // after its last actor. The x test is strict, so an actor exactly on
                        // hitBox[0] or hitBox[2] is skipped. Only x is checked; y is ignored.
                        for (int idx = 0; (other = (Actor) enemies[idx]) != null; idx++) {
                            if (other.action == 1 && other.posX > hitBox[0] && other.posX < hitBox[2]) {
                                other.setState(2);
                                other.links[0].setState(3, 39);
                            }
                        }
                        break;
                    case 9:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            if (OpcodeRewriter.hero.links[1] != this && OpcodeRewriter.hero.kind == 1) {
                                OpcodeRewriter.hero.sendEvent(2016, 1, this);
                            }
                        } else if (OpcodeRewriter.hero.links[1] == this) {
                            OpcodeRewriter.hero.sendEvent(2016, 0, this);
                        }
                        break;
                    case 10:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            if (OpcodeRewriter.hero.posX == OpcodeRewriter.hero.anchorX && OpcodeRewriter.hero.posY == OpcodeRewriter.hero.anchorY) {
                                // The message needs phase to reach 16 while the player stands
                                // exactly on its anchor. Any movement inside the zone resets the
                                // count to 0.
                                if (phase >= 16) {
                                    OpcodeRewriter.hero.sendEvent(2002, 32, this);
                                }
                            } else {
                                phase = 0;
                            }
                        }
                        break;
                    case 11:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            Actor head = links[0];
                            head.setState(1);
                            Actor next;

                            // walk the linked chain until it comes back to the same group
                            if ((next = head.links[0]) != null) {
                                // The walk ends only when it meets a node with the head's groupId.
                                // The links[0] chain must lead back to that group, or next becomes
                                // null and the cast or field access fails. Only nodes in action 0
                                // are switched.
                                for (; next.groupId != head.groupId; next = next.links[0]) {
                                    if (next.action == 0) {
                                        next.setState(1);
                                    }
                                }
                                Engine.playSound(32);
                            }
                            // The zone is destroyed whether or not the head had a successor. The
                            // sound plays only if it had one.
                            remove();
                        }
                        break;
                    case 14:
                        for (int idx = 0; (other = (Actor) enemies[idx]) != null; idx++) {
                            if (other.action == 1 && other.links[0].action != 45 && other.posX > hitBox[0] && other.posX < hitBox[2]) {
                                other.setState(5);
                                other.links[0].setState(3, 40);
                            }
                        }
                        break;
                    case 15:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            // Flag 8192 marks that the player is inside, so the entry offset or
                            // message is applied once per visit. The exit offset of 2560 is
                            // applied once, when the link to this zone is dropped.
                            if (!OpcodeRewriter.hero.hasFlag(8192)) {
                                OpcodeRewriter.hero.setFlag(8192);
                                OpcodeRewriter.hero.links[1] = this;
                                if (OpcodeRewriter.hero.action == 1) {
                                    OpcodeRewriter.hero.setVelocityFacing(1280, 0);
                                } else if (OpcodeRewriter.hero.action == 2 || OpcodeRewriter.hero.action == 17 || OpcodeRewriter.hero.action == 18) {
                                    OpcodeRewriter.hero.sendEvent(2019, 0, this);
                                }
                            }

                            // vars[28] is zeroed on every call while the player is inside and in
                            // action 1, not just on entry.
                            if (OpcodeRewriter.hero.action == 1) {
                                OpcodeRewriter.hero.vars[28] = 0;
                            }
                        } else if (OpcodeRewriter.hero.links[1] == this) {
                            OpcodeRewriter.hero.clearFlag(8192);
                            OpcodeRewriter.hero.links[1] = null;
                            if (OpcodeRewriter.hero.action == 1) {
                                OpcodeRewriter.hero.setVelocityFacing(2560, 0);
                            }
                        }
                        break;
                    case 16:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.setFlag(16384);
                        } else {
                            OpcodeRewriter.hero.clearFlag(16384);
                        }
                        break;
                    case 17:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.setFlag(32768);
                            OpcodeRewriter.hero.links[1] = this;
                        } else {
                            OpcodeRewriter.hero.clearFlag(32768);
                            if (OpcodeRewriter.hero.links[1] == this) {
                                OpcodeRewriter.hero.links[1] = null;
                            }
                        }
                        break;
                    case 18:
                        if (OpcodeRewriter.hero.action == 163 && boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.setFlag(65536);
                        }
                        break;
                    case 19:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2020, 0, this);
                        }
                        break;
                    case 20:
                        // The zone lets out the next queued actor on its first tick (it waits,
                        // inactive, until a zone 2 wakes it) and goes, so each zone takes one
                        // entry of the queue.
                        Engine.placeAt(hitBox, primaryQueue[primaryIndex]);
                        register(primaryQueue[primaryIndex]);
                        primaryIndex++;
                        remove();
                        break;
                    case 21:
                        Engine.placeAt(hitBox, secondaryQueue[secondaryIndex]);
                        register(secondaryQueue[secondaryIndex]);
                        secondaryIndex++;
                        remove();
                        break;
                    case 27:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.setFlag(1048576);
                            OpcodeRewriter.hero.setFlag(524288);
                            remove();
                        }
                        break;
                    case 28:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox) && OpcodeRewriter.hero.kind == 1) {
                            OpcodeRewriter.hero.sendEvent(2023, 64, this);
                        }
                        break;
                    case 29:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox) && OpcodeRewriter.hero.kind == 1) {
                            OpcodeRewriter.hero.setState(1, 23);
                            remove();
                        }
                        break;
                    case 30:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(16);
                        }
                        break;
                    case 31:
                        if (!boxesOverlap(pursuerBoss.bounds, hitBox)) {
                            if (action == 2) {
                                removeStateBit(16);
                                pursuerBoss.links[2] = null;
                            }
                        } else {
                            // Bit 16 records that pursuerBoss is already inside. The capture
                            // below runs once per entry, and the bit is cleared on leaving only
                            // while this zone's action is 2.
                            if (!hasStateBit(16)) {
                                // The capture is skipped in three cases. The first is when
                                // pursuerBoss already has a link further right and the player is
                                // in sight. The second is when the player is out of sight, more
                                // than 15360 (60 whole units) to the right, and bit 1 is clear.
                                // The third is when this zone has a link and the player is in
                                // sight.
                                if (pursuerBoss.links[1] != null && !OpcodeRewriter.hero.isUnderLowCover() && pursuerBoss.links[1].posX > posX
                                        || OpcodeRewriter.hero.isUnderLowCover() && OpcodeRewriter.hero.posX - pursuerBoss.posX > 15360 && !hasStateBit(1)
                                        || links[0] != null && !OpcodeRewriter.hero.isUnderLowCover()) {
                                    break;
                                }
                                pursuerBoss.links[2] = this;
                                pursuerBoss.action = -86065491;
                                pursuerBoss.sendEvent(2051, -1, this);
                                pursuerBoss.links[1] = null;
                            }

                            // Bit 16 is set even when nothing was captured on this call, so a
                            // skipped entry is not retried until pursuerBoss leaves and comes
                            // back.
                            addStateBit(16);
                        }
                        break;
                    case 32:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            pursuerBoss.sendEvent(2050, -1, this);
                            pursuerBoss.links[1] = this;
                            remove();
                        }
                        break;
                    case 33:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(32);
                        }
                        break;
                    case 34:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (!OpcodeRewriter.hero.hasFlag(4194304)) {
                                OpcodeRewriter.hero.links[1] = this;
                                OpcodeRewriter.hero.setLayer(200);
                                OpcodeRewriter.hero.setFlag(4194304);
                            }
                        } else if (OpcodeRewriter.hero.hasFlag(4194304) && OpcodeRewriter.hero.links[1] == this) {
                            OpcodeRewriter.hero.clearFlag(4194304);
                            OpcodeRewriter.hero.links[1] = null;
                        }
                        break;
                    case 35:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            // Message 2029 is sent when the player is inside but its anchor is
                            // outside and flag 8388608 is clear. Otherwise hasActiveFlag(64) decides
                            // whether 2031 is sent.
                            if (!containsPoint(OpcodeRewriter.hero.anchorX, OpcodeRewriter.hero.anchorY, hitBox) && !OpcodeRewriter.hero.hasFlag(8388608)) {
                                OpcodeRewriter.hero.sendEvent(2029, -1, this);
                            } else {
                                if (OpcodeRewriter.hero.hasActiveFlag(64)) {
                                    OpcodeRewriter.hero.sendEvent(2031, -1, this);
                                }
                            }
                        } else if (OpcodeRewriter.hero.links[1] == this) {
                            OpcodeRewriter.hero.sendEvent(2030, -1, this);
                        }
                        break;
                    case 36:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(64);
                        }
                        break;
                    case 37:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(128);
                        }
                        break;
                    case 38:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(256);
                        }
                        break;
                    case 39:
                        Actor ent;
                        // As in case 8, the scan relies on a null after the last entry of
                        // enemies.
                        for (int idx = 0; (ent = (Actor) enemies[idx]) != null; idx++) {
                            if (containsPoint(ent.posX, ent.posY, hitBox) && ent.action == 6) {
                                ent.setState(0, 41);
                            }
                        }
                        break;
                    case 40:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (!OpcodeRewriter.hero.isClimbing()) {
                                OpcodeRewriter.hero.raiseFlag(512);
                            }
                        }
                        break;
                    case 41:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            markers[1].setFlag(1);
                        }
                        break;
                    case 42:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            markers[1].setFlag(1);
                            markers[2].clearFlag(1);
                            markers[0].clearFlag(1);
                            raiseEvent(32);
                        }
                        break;
                    case 43:
                        // Bits 4 and 64 are enforced on every call, whether or not the player is
                        // inside. setState(1) and remove() happen only on contact.
                        if (!carrier.hasStateBit(4)) {
                            carrier.addStateBit(4);
                        }
                        if (carrier.hasStateBit(64)) {
                            carrier.removeStateBit(64);
                        }

                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            carrier.setState(1);
                            remove();
                        }
                        break;
                    case 44:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (!carrier.hasStateBit(4)) {
                                carrier.addStateBit(4);
                            }
                            if (carrier.hasStateBit(64)) {
                                carrier.removeStateBit(64);
                            }

                            carrier.setState(2);
                            remove();
                        }
                        break;
                    case 45:
                        // This type tests carrier's position, not the player's. The player's
                        // action changes only if it is 127 at that moment.
                        if (containsPoint(carrier.posX, carrier.posY, hitBox)) {
                            carrier.setState(3);
                            if (OpcodeRewriter.hero.action == 127) {
                                OpcodeRewriter.hero.setState(9, 128);
                            }

                            if (carrier.hasStateBit(4)) {
                                carrier.removeStateBit(4);
                            }

                            if (!carrier.hasStateBit(64)) {
                                carrier.addStateBit(64);
                            }

                            remove();
                        }
                        break;
                    case 46:
                        // The zone waits until globalSwitch is set and a link exists. It then
                        // fires once and destroys itself.
                        if (globalSwitch && links[0] != null) {
                            links[0].activate();
                            remove();
                        }
                        break;
                    case 47:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(1024);
                        }
                        break;
                    case 50:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(2048);
                        }
                        break;
                    case 51:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(4096);
                        }
                        break;
                    case 53:
                        if (boxesOverlap(pursuerBoss.bounds, hitBox)) {
                            pursuerBoss.sendEvent(2053, -1, this);
                            pursuerBoss.removeStateBit(4);
                            pursuerBoss.links[2] = null;
                            pursuerBoss.links[1] = null;
                        }
                        break;
                    case 54:
                        // Bit 16 simply mirrors isEngaged(): it is set when that returns true and
                        // cleared otherwise. The block below therefore runs only on calls where
                        // isEngaged() returned false.
                        if (!OpcodeRewriter.hero.isEngaged()) {
                            removeStateBit(16);
                        } else {
                            if (!hasStateBit(16) && !OpcodeRewriter.hero.isPlayerReachable() && containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                                OpcodeRewriter.hero.hideCursor();
                            }

                            addStateBit(16);
                        }

                        if (!hasStateBit(16)) {
                            if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                                if (!OpcodeRewriter.hero.isPlayerReachable()) {
                                    OpcodeRewriter.hero.showCursor(centerXOf(hitBox), hitBox[1], 46);
                                } else {
                                    OpcodeRewriter.hero.hideCursor();
                                    OpcodeRewriter.hero.setPosX(centerXOf(hitBox));
                                }

                                OpcodeRewriter.hero.raiseFlag(8192);
                                // raiseFlag runs on every call that reaches here. links[0] is only
                                // activated while the player is in action 107.
                                if (links[0] != null && OpcodeRewriter.hero.action == 107) {
                                    links[0].activate();
                                }
                            } else if (containsPoint(OpcodeRewriter.hero.anchorX, OpcodeRewriter.hero.anchorY, hitBox)) {
                                OpcodeRewriter.hero.hideCursor();
                            }
                        }
                        break;
                    case 55:
                        OpcodeRewriter.hero.links[1] = this;
                        raiseEvent(64);
                        break;
                    case 56:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            links[0].addStateBit(12);
                        }
                        break;
                    case 57:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            links[0].removeStateBit(12);
                        }
                        break;
                    case 58:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(32768);
                            int curAction = OpcodeRewriter.hero.action;
                            // The hit is counted on every overlapping call. The reset and effect
                            // need phase above 16, strictly, and one of the listed actions.
                            if (phase > 16 && (curAction == 15 || curAction == 1 || curAction == 41 || curAction == 42 || curAction == 20)) {
                                reset();
                                OpcodeRewriter.hero.spawnAt(13, 16, 12);
                            }
                        }
                        break;
                    case 59:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(65536);
                        }
                        break;
                    case 60:
                        if (!isBoxBlocked(OpcodeRewriter.hero.bounds) && boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2045, 64, this);
                        }
                        break;
                    case 61:
                        for (int idx = 0; (ent = (Actor) enemies[idx]) != null; idx++) {
                            if (containsPoint(ent.posX, ent.posY, hitBox)) {
                                ent.setFlag(131072);
                            }
                        }
                        break;
                    case 62:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2049, 64, this);
                        }
                        break;
                    case 63:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox) && OpcodeRewriter.hero.action != 58) {
                            OpcodeRewriter.hero.setFlag(33554432);
                            remove();
                        }
                        break;
                    case 64:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(131072);
                        }
                        break;
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (OpcodeRewriter.hero.links[1] != this) {
                                // Types 65 to 68 map to slots 0 to 3. The links[1] guard sets the
                                // slot once per entry and not on every call.
                                OpcodeRewriter.hero.selectSlot(zoneType - 65, true);
                                OpcodeRewriter.hero.links[1] = this;
                            }
                        } else if (OpcodeRewriter.hero.links[1] == this) {
                            OpcodeRewriter.hero.links[1] = null;
                        }
                        break;
                    case 69:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.vars[27] = -76544;
                        }
                        break;
                    case 70:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            if (!OpcodeRewriter.hero.isEngaged() && OpcodeRewriter.hero.kind == 1) {
                                OpcodeRewriter.hero.raiseFlag(8192);
                                // Bit 16 is set after the first overlap, so the position change
                                // and the move to the centre happen once per zone life. raiseFlag
                                // and the link activation still repeat on each overlapping call.
                                if (!hasStateBit(16)) {
                                    OpcodeRewriter.hero.setState(10, 106);
                                    OpcodeRewriter.hero.setPosX(centerXOf(hitBox));
                                }
                            }

                            if (links[0] != null && OpcodeRewriter.hero.action == 107) {
                                links[0].activate();
                            }
                            addStateBit(16);
                        }
                        break;
                    case 71:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.canFire = true;
                        }
                        break;
                    case 72:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.canFire = false;
                        }
                        break;
                    case 73:
                        if (Engine.isKeyPressed(Engine.FIRE) || Engine.isKeyPressed(Engine.NUM5)) {
                            // A popup may not exist, so it is closed only when present. The zone
                            // is destroyed either way once a key is down.
                            if (Engine.popup != null) {
                                Engine.popup.close();
                            }
                            remove();
                        }
                        break;
                    case 74:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.fallen = true;
                        }
                        break;
                    case 75:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.fallen = false;
                        }
                        break;
                    case 76:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            world.sendEvent(5007, -1, this);
                        }
                        break;
                    case 77:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            world.sendEvent(5008, -1, this);
                        }
                        break;
                    case 78:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            raiseEvent(128);
                        }
                        break;
                    case 79:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(524288);
                        }
                        break;
                    case 80:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            world.setMode(3);
                        }
                        break;
                    case 81:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            world.setMode(2);
                        }
                        break;
                    case 82:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            world.setMode(4);
                        }
                        break;
                    case 83:
                        if (Engine.isKeyPressed(Engine.SOFT1)) {
                            if (Engine.popup != null) {
                                Engine.popup.close();
                            }
                            remove();
                        }
                        break;
                    case 84:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(1048576);
                        }
                        break;
                    case 85:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2065, params[8], this);
                        }
                        break;
                    case 86:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(4194304);
                        }
                        break;
                    case 87:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(8388608);
                        }
                        break;
                    case 88:
                        // A pursuerBoss in action 4 is first moved to state 2, so the checks
                        // below treat actions 2 and 4 alike.
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox) && (pursuerBoss.action == 2 || pursuerBoss.action == 4)) {
                            if (pursuerBoss.action == 4) {
                                pursuerBoss.setState(2);
                            }

                            // If pursuerBoss's box is off screen, it is moved to the camera's
                            // left edge when the player is to its right. Otherwise it goes to the
                            // edge 320 units to the right. cameraX is in whole units, hence the
                            // shift by 8.
                            if (!isOnScreen(pursuerBoss.bounds)) {
                                if (OpcodeRewriter.hero.posX >= pursuerBoss.posX) {
                                    pursuerBoss.setPosX(cameraX << 8);
                                } else {
                                    pursuerBoss.setPosX((cameraX + Engine.width) << 8);
                                }
                            }

                            if (OpcodeRewriter.hero.posX >= pursuerBoss.posX) {
                                // The offset is applied only when it differs from the current one,
                                // so a movement already under way is not restarted on every call.
                                if (pursuerBoss.velX != 3360) {
                                    pursuerBoss.setVelocityFacing(3360, 0);
                                }
                            } else {
                                if (pursuerBoss.velX != 5376) {
                                    pursuerBoss.setVelocityFacing(5376, 0);
                                }
                            }
                        }
                        break;
                    case 89:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            raiseEvent(16);
                        }
                        break;
                    case 90:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            raiseEvent(512);
                        }
                        break;
                    case 91:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            if (OpcodeRewriter.hero.action == 131 || OpcodeRewriter.hero.action == 130 || OpcodeRewriter.hero.action == 132
                                    || OpcodeRewriter.hero.action == 133 || OpcodeRewriter.hero.action == 134 || OpcodeRewriter.hero.kind == 2) {
                                // dx is the link's horizontal distance from this zone, in whole
                                // units.
                                int dx = (links[0].posX - posX) >> 8;
                                int chainLength = links[0].vars[3] * links[0].params[9];
                                // The argument stays non-negative only while the absolute value of
                                // dx is at most chainLength. With an exact square root,
                                // chainLength 5 and dx 3 give 4.
                                int drop = Engine.sqrt(chainLength * chainLength - dx * dx);
                                int angleLimit = Engine.angle(drop, dx);

                                // vars[8] is capped at 16 inside the zone and reset to exactly 16
                                // when the player is outside.
                                links[0].vars[8] = Math.min(angleLimit, 16);
                            }
                        } else {
                            links[0].vars[8] = 16;
                        }
                        break;
                    case 92:
                        if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, hitBox)) {
                            OpcodeRewriter.hero.raiseFlag(16777216);
                        }
                        break;
                    case 100:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2009, 0, this);
                        }
                        break;
                    case 101:
                        if (boxesOverlap(OpcodeRewriter.hero.bounds, hitBox)) {
                            OpcodeRewriter.hero.sendEvent(2066, 0, this);
                        }
                        break;
                }

                // This runs once per update for every type, after the type's handler. It also runs
                // after a handler has called remove() in the same call.
                tick();
                break;

            case 5:
                loadParams();
                hitBox[0] = posX;
                hitBox[1] = posY;
                // Layout is left, top, right, bottom. Width and height come from params[6] and
                // params[7] in whole units. With posX 2560 and params[6] 10, hitBox[2] is 2560 +
                // 2560 = 5120.
                hitBox[2] = posX + (params[6] << 8);
                hitBox[3] = posY + (params[7] << 8);
                break;

            case -2:
            case -1:
                // Bounds are filled in before reset() and before the link lookup, so anything
                // those calls do can already use the zone's rectangle.
                dispatchZone(5);
                if (params[5] == 55) {
                    reset();
                }

                // A params[8] of -1 means no link, and links[0] is left as it was. Types 2, 3, 11,
                // 56, 57 and 91 use links[0] without a null check, so they need a real id here.
                if (params[8] != -1) {
                    links[0] = findById(params[8]);
                }
                break;

            case 6:
                // This undoes type 55. That type sets the player's links[1] to this zone and
                // raises event 64; here both are cleared. links[1] is cleared without checking
                // which zone it points to.
                if (params[5] == 55) {
                    OpcodeRewriter.hero.links[1] = null;
                    clearEvent(64);
                }
                break;
        }
    }

    /**
     * The handle (type 9): a hero who touches it in action 0 is held at it in his action 116 (2004).
     */
	public final void handleHandle(int event, int value, int option)
	{
		switch(event) {
		case -2:
		case -1:
			setState(0);
			handleHandle(5, -1, -1);
			break;
		case 5:
			clearBox(this.hitBox);

			this.hitBox[0]=-10;
			this.hitBox[1]=-10;
			this.hitBox[2]=10;
			this.hitBox[3] = 10;
			updateBounds(this.hitBox);
			break;
		case 0:
			if (getWaitState() != 0)
				break;
			int ticksLeft;
			
				if (this.action == 0)
				{
				if (boxesOverlap(OpcodeRewriter.hero.bounds, this.hitBox))
				{
					setState(1);
				}
			}
			else if (this.action == 1)
			{
				if ((blockedBelow) || (blockedLeft) || blockedRight)
				{
					setState(2);
				}
				else if (fellOut)
				{
					setState(3);
				}
			}
			else if ((this.action == 2) || (this.action == 3))
			{
				// With no wait state, countdown 8 returns to state 0 on the ninth tick and
				// countdown 32 on the thirty-third.
				if ((ticksLeft = getCountdown()) <= 0)
				{
				setState(0);
				}
				else
				{
				setCountdown(ticksLeft - 1);
				}
				
			}
			break;
		case 4: {
			if (getWaitState() != 0)
				break;
			if (this.action == 1)
			{
				OpcodeRewriter.hero.sendEvent(2004, 0, this);
				OpcodeRewriter.hero.moveTo(this.posX, this.posY);
			}
			else if (this.action == 2)
			{
				// These set the countdowns that actions 2 and 3 consume in event 0.
				setCountdown(8);
			}
			else if (this.action ==3)
			{
				setCountdown(32);
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	public final void handleCameraZone(int event) {
		switch(event) {
		case -2:
		case -1:
			handleCameraZone(5);
			setState(0);
			// These are the camera flag bits read in event 0. 16 and 32 centre on the box, 64 and
			// 128 look ahead, and 1, 4, 2 and 8 clamp to the left, right, top and bottom edges.
			vars[0] = params[5];
			
			reset();
			break;
		case 5:
			clearBox(this.hitBox);
			this.hitBox[0]=this.posX;
			// params[6] and params[7] are width and height in whole units. The box is in 8-bit
			// fixed point like posX.
			this.hitBox[2] =  this.posX + (this.params[6] << 8);
			this.hitBox[1] =  this.posY;
			this.hitBox[3] =  this.posY + (this.params[7] << 8);
			break;
		case 0:
			int targetX, targetY;
			tick();
			int targetMode=cameraTarget[3];
			int modeX=targetMode;
			int modeY=targetMode;

			if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.hitBox))
			{
				if (this.action == 0)
				{
					setState(1);
				}

				targetX=cameraTarget[0];
				targetY=cameraTarget[1];
				Engine.copyRect(this.hitBox, Entity.tmpBox);
				int [] zoneBox=Entity.tmpBox;
				// This is a whole-unit copy in the shared tmpBox. this.hitBox itself stays in 8-bit
				// fixed point.
				for(int index=0;index<4;index++){
					zoneBox[index]>>=8;
				}
				if ((this.vars[0] & 16) != 0)
				{
					targetX = ((zoneBox[0] + zoneBox[2]) >> 1) - Engine.halfWidth;
					if (cameraX < zoneBox[0])
					{
						modeX=1;
					}
				}
				if ((this.vars[0] & 32) != 0)
				{
					targetY = ((zoneBox[1] + zoneBox[3]) >> 1) - Engine.halfHeight;
					if (cameraY < zoneBox[1])
					{
						modeY=2;
					}
				}
				if ((this.vars[0] & 64) != 0)
				{
					int xpos=OpcodeRewriter.hero.posX>>8;
					int flip=OpcodeRewriter.hero.isFacingRight()?1:-1;
					// This is the look-ahead. params[8] is a percentage of 320 placed in the
					// direction the player faces; params[8] of 25 facing right puts the target 80
					// units right of centring on the player.
					targetX = xpos - Engine.halfWidth + ((flip * this.params[8] * Engine.width) / 100);
					if (cameraX < zoneBox[0])
					{
						modeX=1;
					}
				}
				if ((this.vars[0] & 128) != 0)
				{
					int ypos=OpcodeRewriter.hero.posY>>8;
					int flip=OpcodeRewriter.hero.isFacingRight()?1:-1;
					targetY = ypos - Engine.halfHeight + ((flip * this.params[9] * Engine.height) / 100);
					if (cameraY < zoneBox[1])
					{
						modeY=2;
					}
				}
				// The edge clamps come after the centring and look-ahead bits, so they override
				// them. Bit 1 starts from cameraTarget[0], not from the value computed above.
				if ((this.vars[0] & 1) != 0)
				{
					targetX = Math.max(cameraTarget[0], zoneBox[0]);
				
					if (cameraX < zoneBox[0])
					{
					modeX=1;
					}
				}
				if ((this.vars[0] & 4) != 0)
				{
					targetX = Math.min(targetX, zoneBox[2] - Engine.width);
					if (cameraX > (zoneBox[2] - Engine.width))
					{
						modeX=1;
					}
				}
				if ((this.vars[0] & 2) != 0)
				{
					targetY = Math.max(cameraTarget[1], zoneBox[1]);
					if (cameraY < zoneBox[1])
					{
						modeY=2;
					}
				}
				if ((this.vars[0] & 8) != 0)
				{
					targetY = Math.min(targetY, zoneBox[3] - Engine.height);
					if (cameraY > (zoneBox[3] - Engine.height))
					{
						modeY=2;
					}
				}

				// combine the horizontal (1) and vertical (2) snap flags into the camera mode
				if (modeX != 3)
				{
					// modeX and modeY start as the stored mode, so a new snap on one axis joins
					// a snap already held on the other to give 3. A stored mode of 3 skips this
					// block and stays 3.
					if (modeX==1 && modeY == 2)
					{
					targetMode=3;
					}
					else if (targetMode==1 && modeY == 2)
					{
					targetMode=3;
					}
					else if ((targetMode == 2) && (modeX == 1))
					{
					targetMode = 3;
					}
					else if (modeX == 1)
					{
					targetMode = 1;
					}
					else if (modeY == 2)
					{
					targetMode = 2;
					}
				}
				if (this.action == 1)
				{
					if (this.phase > 16)
					{
					setState(2);
					}
					else
					{
					// This eases from the current camera to the target over 16 phases. With
					// cameraX 100, a target of 180 and phase 8, the result is 140. Past phase 16
					// the blend stops and state 2 takes over.
					targetX = cameraX + (((targetX - cameraX) * this.phase) / 16);
					targetY = cameraY + (((targetY - cameraY) * this.phase) / 16);
					}
				}
				setCameraTarget(targetX, targetY, cameraTarget[2], targetMode);
				
				
				
			}
			else
			{
				if (this.action != 0)
				{
				setState(0);
				}
			}
			break;
		default:
			break;
		}
	}
	
	// Container management -- indexed access to child slots
	
	public final Actor getChild() {
		return this.links[getAttribute(this.attributes, 5)];
	}

	public final void setChild(Entity child) {
		this.links[getAttribute(this.attributes, 5)] = (Actor) child;
	}

	private void clearChild() {
		this.links[getAttribute(this.attributes, 5)] = null;
	}
	
	

	public final void dismissChild()
	{
		Actor obj;

		obj = getChild();
		if (obj != null)
		{
			if (obj.action == 0)
			{
				if (!obj.isRemoved())
				{
				obj.setState(1);
				}
			}
		}
		// The slot is cleared even when the child was busy or disabled and got no state change.
		clearChild();
	}

	public final void destroyChild()
	{
		Actor obj;
		
		obj = getChild();
		if (obj != null)
		{
			if (obj.action == 0)
			{
				if (!obj.isRemoved())
				{
				obj.setState(2);
				}
			}
		}
		clearChild();
	}

	public final Actor spawn(int variant, int kind)
	{
		// 10240 is 40 << 8, so the sprite spawns 40 units above the top of bounds.
		return createPrompt(variant, kind, this.posX, this.bounds[1] - 10240);
	}

	public final Actor createPrompt(int variant, int kind, int x, int y) {
		int anim;
		// Variants are three animation ids apart; variant 2 gives 46.
		anim = 3 * variant + 40;
		// Coordinates go in as whole units truncated to short, and depth is one more than this
		// object's.
		Animation created = Entity.create(PROMPT, new short[]{PROMPT, -1, (short) (x >> 8), (short) (y >> 8), (short) (this.depth + 1), 128});
		created.setFrames(Engine.frames[4]);
		created.setAnimation(anim,-1);
		//Set kind value
		Actor prompt = (Actor)created;
		prompt.kind=kind;
		
		// The previous occupant of the child slot is overwritten without a state change.
		this.links[getAttribute(this.attributes, 5)] = prompt;
		prompt.setLayer(220);

		return prompt;
	}


	public final void handlePrompt(int event) {
		switch(event) {
		case 0:
			tick();
			switch (this.action)
			{
				case 1:
				case 2:
					flushPending();
					break;
			}
			break;
		case 2:
		{
			boolean promptOpen;
			int duration;				
			int diameter;

			duration = this.kind;
			promptOpen = true;
			if (this.action != 0)
			{
				promptOpen = false;
			}
			
			if ((promptOpen) && (duration != -1))
			{
				// This value is used as a diameter. With kind 40 and phase 10, 56*30/40+18 gives
				// 60; the value falls to 18 once phase passes kind, and nothing is drawn at 29 or
				// below. A kind of -1 turns the ring off.
				diameter = ((56 * (this.kind - this.phase)) / this.kind) + 18;
				if (this.phase > duration)
				{
					diameter = 18;
				}
				int x=(this.posX>>8)-Actor.cameraX;
				int y=(this.posY>>8)-Actor.cameraY;
				int y_pos=diameter;
				if(y_pos>29){
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(Engine.graphics);
					// The fill is translucent and the outline opaque, and the colour is then set
					// back to opaque black for later drawing.
					directGraphics.setARGBColor(0x5F0000FF);
					Engine.fillArc(Engine.graphics,x - y_pos/2,y - y_pos/2,y_pos,y_pos,0,360);
					directGraphics.setARGBColor(0xFF0000FF);
					Engine.drawArc(Engine.graphics,x - y_pos/2,y - y_pos/2,y_pos-1,y_pos-1,0,360);
					directGraphics.setARGBColor(0xFF000000);
				}
			}
			draw();
			break;
		}
		case 4:
			switch (this.action)
			{
				case 1:
					setAnimThen(this.animId+1, 3);
					break;
				case 2:
					setAnimThen(this.animId+2, 3);
					break;
				case 3:
					remove();
					break;
			}
			break;
		}
	}
	
	public final void handleHangRing(int event, int value, int option) {
		switch (event)
		{
		case -2:
		case -1:
			setState(0);
			handleHangRing(5, -1, -1);
			break;
		case 5:
			clearBox(this.bounds);
			// Before updateBounds the box spans -25..25 across and -25..10 vertically.
			this.bounds[0]=-100/4;
			this.bounds[1]=-100/4;
			this.bounds[2]=100/4;
			this.bounds[3]=100/10;
			updateBounds(this.bounds);
			break;
			
		case 0:
			tick();
			switch (this.action)
			{
			case 0:
				if (containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds))
				{
					if (!(OpcodeRewriter.hero.kind == 14))
					{
						// With flag 4, the object enters state 4 only once timer reaches 1000, and
						// it never takes state 1.
						if (hasFlag(4))
						{
							if (this.timer >= 1000)
							{
							setState(4);
							}
						}
						else
						{
						setState(1);
						}
					}
				}
				break;
			case 1:
				if (OpcodeRewriter.hero.action != 139)
				{
					setState(2);
					if ((!hasFlag(8)) && (this.phase < 7))
					{
						Engine.playSound(11);
					}
				}
				// Sound 11 plays on leaving before phase 7 or when phase is 7; flag 8 silences
				// both.
				if ((!hasFlag(8)) && (this.phase == 7))
				{
					Engine.playSound(11);
				}
				
				flushPending();
				break;
			case 2:
				flushPending();
				break;
			case 3:
				if (hasFlag(8))
				{
					if (((this.previousState & 65535) == 2) && 
						(this.phase == 1))
					{
						Engine.playSound(21);
					}
				}
				break;
			case 4:
				if ((OpcodeRewriter.hero.action != 140) &&
					(OpcodeRewriter.hero.action != 120))
				{
					setState(0);
				}
				
				break;
			}
			break;
			
		case 2:
			draw();
			break;
			
		case 4:
			switch (this.action)
			{
			case 0:
				
				setAnimation(this.params[5],-1);
				break;
			case 1:
				if (OpcodeRewriter.hero.kind != 14)
				{
					OpcodeRewriter.hero.sendEvent(2017, -1, this);
				}
				// Flag 1 goes straight to state 2.
				if (hasFlag(1))
				{
					setState(2);
				}
				else
				{
					setAnimThen(this.params[5]+1, 2);
				}
				
				break;
			case 2:
				if (OpcodeRewriter.hero.action == 139)
				{
					OpcodeRewriter.hero.sendEvent(2018, -1, this);
				}
				
				setAnimThen(this.params[5]+2, 3);
				break;
			case 3:
				setAnimation(this.params[5]+3,-1);
				break;
			case 4:
				if (OpcodeRewriter.hero.kind != 14)
				{
					OpcodeRewriter.hero.sendEvent(2017, -1, this);
				}
				
				break;
			}
			break;
		}
	}
	
	public final void handleStrikeable(int event, int value, int option) {
		switch(event) {
		// -2 rebuilds the box without resetting the state; -1 does both.
		case -2:
			handleStrikeable(5, -1, -1);
			break;
		case -1:
			setState(0);
			handleStrikeable(5, -1, -1);
			break;
		case 0:
		{
			Actor unit;
			switch (this.action)
			{
			case 0:
				
				computeBox(false,this.hitBox);
							
				if ((OpcodeRewriter.hero.kind == 1) && 
					OpcodeRewriter.hero.isAttackAction())
				{
					OpcodeRewriter.hero.fillFrameBox(Entity.tmpBox,1);
					if (boxesOverlap(this.hitBox, Entity.tmpBox))
					{
						Engine.playSound(11);
						this.setState(1);
					}
				}
				break;
			case 1:
				// Entity.enemies is null-terminated. Per tick, only the first active unit whose bounds
				// overlap gets event 2010.
				for (int index=0;(unit =(Actor)Entity.enemies[index])!=null;index++){
					if(unit.isDead()){
						continue;
					}
					updateHitBox();
					if (boxesOverlap(unit.bounds, this.hitBox))
					{
						unit.sendEvent(2010, -1, this);
						Engine.playSound(9);
						break;
					}
				}
				this.flushPending();
				break;
			}
			break;
		}
		case 2:
			draw();
			break;
		case 4:
			switch (this.action)
			{
			case 1:
				if (this.params[9] > 0)
				{
					Entity linked=findById(this.params[9]);
					// params[9] is the id of a linked object. params[8] of 1 activates it, 2
					// deactivates it, and any other value leaves it alone.
					if (this.params[8] == 1)
					{
						linked.activate();
					}
					else if (this.params[8] == 2)
					{
						linked.deactivate();
					}
				}

				setAnimThen(this.params[5]+1, 2);
				break;
			case 2:
				setAnimation(this.params[5] + 2,-1);
				break;
			}
			break;
		case 5:
			this.updateBox(-1);
			break;
		}
	}
	
	public final void handleHoistRope(int event, int value, int option) {
		switch(event) {
		case -2:
		case -1:
			handleHoistRope(5, -1, -1);
			Engine.copyRect(this.hitBox, this.bounds);
			setState(0);
			// params[12] is the id of the linked object told about each extension; -1 means none.
			this.links[0] = findById(this.params[12]);
			break;
		case 5:
			clearBox(this.hitBox);
			this.hitBox[0]=this.posX;
			this.hitBox[1] = this.posY;
			this.hitBox[2] =  this.posX + (this.params[4] << 8);
			this.hitBox[3] =  this.posY + (this.params[5] << 8);
			break;
		case 0:
			
			switch (this.action)
			{
				case 0:
					if (!OpcodeRewriter.hero.isFinisherAction())
					{
						OpcodeRewriter.hero.fillFrameBox(Entity.tmpBox,1);
						if ((boxesOverlap(this.bounds, OpcodeRewriter.hero.bounds)))
						{
							if((OpcodeRewriter.hero.kind == 1)
									|| (OpcodeRewriter.hero.kind == 5)
									|| (OpcodeRewriter.hero.action == 127))
							{
								Engine.showHint(8);
								showCursor(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY - (120 << 8), 52 + 29);
								if ((Engine.isKeyPressed(Engine.FIRE)||(Engine.isKeyPressed(Engine.NUM5))))
								{
									OpcodeRewriter.hero.sendEvent(2034, -1, this);
									OpcodeRewriter.hero.fillFrameBox(Entity.tmpBox,1);
								}
								if(boxesOverlap(this.bounds, Entity.tmpBox))
								{
									// State 1 needs the cursor to exist as well as the attack box
									// overlapping bounds.
									if(cursor != null)
										setState(1);
								}
							}
							else
							{
								hideCursor();
							}
						}
						else
						{
							hideCursor();
						}
					}
				
					break;
				case 1:
					hideCursor();
					// This keeps extending while the bottom, less half the player's box height, is
					// still past the anchor y. Each tick bounds[3] grows by params[9] whole units,
					// and the linked child is sent the same fixed-point amount.
					if (this.vars[3] - ((OpcodeRewriter.hero.hitBox[3] - OpcodeRewriter.hero.hitBox[1]) >> 1) > this.vars[1])
					{
						this.bounds[3] += (this.params[9] << 8);
						if (this.params[12] != -1)
						{
							this.links[0].sendEvent(2009, (this.params[9] << 8), this);
						}

						OpcodeRewriter.hero.sendEvent(2033, -1, this);
					}
					else
					{
						setState(2);
					}
					
					break;
			}
			// These are refreshed after the action switch, so the action 1 test reads the previous
			// tick's values. vars[0] and vars[2] are the anchor x (left edge plus params[6]
			// units), vars[1] is the anchor y (top plus params[7] units), and vars[3] is the
			// current bottom of bounds.
			this.vars[2] =  this.bounds[0] + (this.params[6] << 8);
			this.vars[3] =  this.bounds[3];
			this.vars[0] =  this.bounds[0] + (this.params[6] << 8);
			this.vars[1] =  this.bounds[1] + (this.params[7] << 8);
			break;
			
		case 2:
			Engine.graphics.setColor(0x6D4D1D);

            // Three one-pixel lines at offsets +1, 0 and +2 in three shades form one thick line
            // from the bottom anchor to the top of hitBox.
            Engine.drawLine(Engine.graphics, toDrawX(this.vars[2]) + 1, toDrawY(this.vars[3]), toDrawX(this.vars[0]) + 1, toDrawY(this.hitBox[1]));

            Engine.graphics.setColor(0xB08031);

            Engine.drawLine(Engine.graphics, toDrawX(this.vars[2]), toDrawY(this.vars[3]), toDrawX(this.vars[0]), toDrawY(this.hitBox[1]));

            Engine.graphics.setColor(0x3C2300);

            Engine.drawLine(Engine.graphics, toDrawX(this.vars[2]) + 2, toDrawY(this.vars[3]), toDrawX(this.vars[0]) + 2, toDrawY(this.hitBox[1]));
			break;
			
		case 4:
			switch (this.action)
			{
			case 2:
				OpcodeRewriter.hero.sendEvent(2035, -1, this);
				remove();
				break;
			}
			break;
		}
	}
	
	static void spawnParticles(int count, Entity src) {
		Actor particle;
		
		for (int i = count; --i >= 0; )
		{
			Entity ent =src ;
			
			// & binds tighter than |, so this keeps bit 256 of the source's option word and always
			// sets bit 4. A count of zero or less spawns nothing.
			particle = (Actor)Entity.create(PARTICLE, new short[] {PARTICLE, -1, (short)(ent.posX >> 8), (short)(ent.posY >> 8), 4, 0, (short)(ent.attributes & 256 | 4)});
			particle.depth=239;
			particle.setState(0, 1);

			particle.vars[0] = Engine.randomRange(0, 360);
			particle.vars[1] = Engine.randomRange(70, 90);
			particle.vars[7] = 0;
			particle.vars[4] = 2;
			particle.vars[2] = ent.posX >> 8;
			particle.vars[3] = ent.posY >> 8;
		}
	}
	public final void handleParticle(int event, int value, int option) {
		switch(event) {
		case -1:
			handleParticle(5, -1, -1);
			setState(0);
			break;
		case 0:
		{
			int distX;
			int distY;
			int step;
			int gapX;
			int gapY;
			int playerDistance;
			switch (this.action)
			{
			case 0:
				// This triggers on box overlap or when within 20 units of the player's centre.
				playerDistance = distance(this.posX - OpcodeRewriter.hero.getCenterX() >> 8,this.posY - OpcodeRewriter.hero.getCenterY() >> 8);
				if ((boxesOverlap(OpcodeRewriter.hero.hitBox, this.hitBox)) || (playerDistance <= 20))
				{
					this.vars[0] = Engine.angle((this.posX - OpcodeRewriter.hero.posX) >> 8,Math.abs(((this.posY - OpcodeRewriter.hero.posY) >> 8) - -30));
					this.vars[1] = Math.abs(this.posX - OpcodeRewriter.hero.posX) >> 8;
					if (this.vars[1] <= 0)
					{
						this.vars[1] = Math.abs(((this.posY - OpcodeRewriter.hero.posY) >> 8) - -30);
					}
					
					this.setState(1, 1);
					this.vars[6] = 5;
					this.vars[4] = 0;
					this.vars[2] = OpcodeRewriter.hero.posX >> 8;
					this.vars[3] = (OpcodeRewriter.hero.posY >> 8) - 30;
				}
				break;
				
			case 1:
				switch (this.kind)
				{
				case 0:
					// spiral outwards around the start point
					if (this.vars[7] < this.vars[1])
					{
						// The radius grows 15 per tick and can overshoot vars[1]. Once it reaches
						// vars[1], vars[4] counts the ticks spent there before the mode switch.
						this.vars[7] += 15;
					}
					else
					{
					this.vars[4]--;
					}
					// This converts degrees to the 256-step angle passed to sin, so 90 becomes 64.
					// rightAngle minus the angle gives the cosine for y.
					this.vars[8] = (this.vars[0] << 8) / 360;
					this.posX = (this.vars[2] << 8) + (Engine.sin(this.vars[8]) * this.vars[7]);
					this.posY = (this.vars[3] << 8) + (Engine.sin(Engine.rightAngle-this.vars[8]) * this.vars[7]);
					if ((this.vars[7] >= this.vars[1]) &&
						(this.vars[4] <= 0))
					{
						this.setState(1, 1);
						this.vars[4] = 0;
						this.vars[1] = this.vars[7];
						this.vars[7] = 0;
					}
					
					break;

					
				case 1:
					// circle around the player while closing in
					distX = 0;
					distY = 0;
					step = 5;
					// The angle steps back 10 degrees a tick and wraps to stay within 1..360.
					this.vars[0] -= 10;
					if (this.vars[0] <= 0)
					{
					this.vars[0] += 360;
					}
					gapX = (OpcodeRewriter.hero.posX >> 8) - this.vars[2];
					gapY = ((OpcodeRewriter.hero.posY >> 8) - 30) - this.vars[3];
					// The centre chases a point 30 units above the player at 5 units per axis per
					// tick, snapping once within 5.
					if (Math.abs(gapX) < step)
					{
						this.vars[2] = OpcodeRewriter.hero.posX >> 8;
						distX = 0;
					}
					else if (gapX < 0)
					{
						this.vars[2] -= step;
						distX = -gapX;
					}
					else
					{
					this.vars[2] += step;
					distX = gapX;
					}
					if (Math.abs(gapY) < step)
					{
						this.vars[3] = (OpcodeRewriter.hero.posY >> 8) - 30;
						distY = 0;
					}
					else if (gapY < 0)
					{
						this.vars[3] -= step;
						distY = -gapY;
					}
					else
					{
					this.vars[3] += step;
					distY = gapY;
					}
					this.vars[5] = 0;
					if (distX <= 0)
					{
					this.vars[5] = distY;
					}
					else if (distY <= 0)
					{
					this.vars[5] = distX;
					}
					else
					{
					this.vars[5] = Engine.angle(distX, distY);
					this.vars[8] = (this.vars[5] << 8) / 360;
					this.vars[5] = Math.abs((distX << 8) / Engine.sin(this.vars[8]));
					}
					this.vars[8] = (this.vars[0] << 8) / 360;
					// The radius eases toward the distance in vars[5], with a step that starts at
					// 5 and grows by one each tick. It never drops below 20.
					if (this.vars[1] < this.vars[5])
					{
						this.vars[1] += this.vars[6];
						if (this.vars[1] > this.vars[5])
						{
						this.vars[1] = this.vars[5];
						}
					}
					else if (this.vars[1] > this.vars[5])
					{
						this.vars[1] -= this.vars[6];
						if (this.vars[1] < this.vars[5])
						{
						this.vars[1] = this.vars[5];
						}
					}
					this.vars[6]++;
					if (this.vars[1] < 20)
					{
					this.vars[1] = 20;
					}
					this.posX = (this.vars[2] << 8) + (Engine.sin(this.vars[8]) * this.vars[1]);
					this.posY = (this.vars[3] << 8) + (Engine.sin(Engine.rightAngle-this.vars[8]) * this.vars[1]);
					distX = Math.abs(OpcodeRewriter.hero.posX - this.posX) >> 8;
					distY = Math.abs(((OpcodeRewriter.hero.posY >> 8) - 30) - (this.posY >> 8));
					if ((distX < 20) && (distY < 20))
					{
						this.setState(2);
					}
					// 700*4/5 is 560, so the object is removed at 560 units from the player.
					if (distance(
							(OpcodeRewriter.hero.posX - this.posX) >> 8, 
							(OpcodeRewriter.hero.posY - this.posY) >> 8) >= 700*4/5)
					{
					this.remove();
					}
					break;
				}
				break;
			case 2:
				this.posX = OpcodeRewriter.hero.posX;
				this.posY = OpcodeRewriter.hero.posY - (30 << 8);
				if (this.isAnimDone())
				{
					this.collectItem(1);
					Engine.playSound(6);
					this.remove();
				}
				break;
				
			}
			break;
		}
		
		case 2:
			this.draw();
			break;
		case 4:
			switch (this.action)
			{
			case 0:
				break;
			case 1:
				this.setAnimation(this.params[5] + 1,-1);
				break;
			case 2:
				this.setAnimation(this.params[5] + 2,1);
				// This sets bit 24 of the player's status.
				OpcodeRewriter.hero.setFlag(16777216);
				break;
			}
			break;
		case 5:
			this.updateBox(-1);
			break;
		}
	}


  // Spawns two entities of different random types at random positions inside the playfield margins.
  public static void spawnRandomPair(boolean flag) {
    int[] types = new int[2];
    for (int i = 0; i < 2; i++) {
      types[i] = 0;
    }
    for (int i = 0; i < 2; i++) {
      int type = 0;
      // Keeps the spawn point inside the margins, e.g. marginX 20 gives an offset of 20 plus
      // random(0, 280).
      int x = Engine.marginX + Engine.randomRange(0, Engine.width - (Engine.marginX << 1));
      int y = Engine.marginY + Engine.randomRange(0, 320 - (Engine.marginY << 1));
      // For i == 0, types[0] is still 0, so this rejects only 0; for i == 1 it also rejects the
      // first type, so the pair always differs and neither type is 0.
      while (type == 0 || type == types[0]) {
        type = Engine.randomRange(0, 5);
      }
      types[i] = type;
      short[] params = new short[11];
      params[0] = EFFECT;
      params[1] = -1;
      params[2] = (short)x;
      params[3] = (short)y;
      params[6] = 128;
      params[7] = 101;
      params[4] = 13;
      params[8] = 261;
      params[5] = (short)type;
      params[9] = -1;
      Entity spawned = Entity.create(EFFECT, params);
      spawned.dispatchEvent(-1, 0, 0);
      // Positions are 8.8 fixed point, so the camera offset is shifted by 8 before it is added.
      spawned.setPosX((cameraX << 8) + spawned.posX);
      spawned.setPosY((cameraY << 8) + spawned.posY);
    }
  }

  private void ensureChild(int anim) {
    if (!Engine.childrenEnabled) {
      return;
    }

    Entity child = getChild();
    if (child == null) {
      Entity created = spawnAt(100, 10, anim);
      created.dispatchEvent(-1, 0, 0);
      created.links[0] = this;
      setChild(created);
    } else {
      // An existing child is reused and restarted rather than spawning a second one.
      child.clearFlag(16);
      ((Actor)child).startLoop(anim);
    }
  }

  public final void clearEffects() {
    Entity child = getChild();
    if (child != null) {
      // The effect is only flagged, not detached, so event 5009 can revive it by clearing the same
      // two flags.
      child.setFlag(64);
      child.setFlag(16);
    }
  }

  public final void initMarker(int animId) {
    if (markerAnim == null)
      markerAnim = new Animation(Engine.frames[19], 0, 0);
    markerAnim.setAnimation(0, -1);
  }

  public final void drawMarker(int x, int y) {
    if (!hasFlag(2097152)) {
      return;
    }

    if ((Engine.reducedDetail) && (!hasFlag(67108864)) && (Engine.hideUnflagged)) {
      return;
    }

    // markerAnim is created only by initMarker, so it must have run before flag 2097152 is set.
    markerAnim.screenX = x;
markerAnim.screenY = y;
    markerAnim.draw();
  }

  public final void handleCrate(int event, int arg1, int arg2) {
    switch (event) {
    case -2:
    case -1:
      handleCrate(5, -1, -1);
      setState(0);
      break;
    case 0:
      switch (action) {
      case 0:
        resolveBlockCollision(false, hitBox);
        OpcodeRewriter player = OpcodeRewriter.hero;
        if ((player.kind == 1) && (player.isAttackAction())) {
          player.fillFrameBox(Entity.tmpBox, 1);
          if (Entity.boxesOverlap(hitBox, Entity.tmpBox)) {
            setState(1);
          }
        } else if ((player.kind == 2) && (Entity.containsPoint(player.posX, player.posY, hitBox)) && (player.getHealth() > 0)) {
          setState(1);
        }
        break;
      case 1:
        flushPending();
      }
      break;
    case 2:
      draw();
      break;
    case 4:
      switch (action) {
      case 1:
        setAnimThen(params[5] + 1, 2);
        spawnParticles(Engine.randomRange(7, 15), this);
        Engine.playSound(11);
        break;
      case 2:
        remove();
      }
      break;
    case 5:
      updateHitBox();
      break;
    }
  }

  public final void showCenter(int animId) {
    // Horizontal centre of the hitBox, 5120 units (20 pixels) above its top.
    showCursor(hitBox[0] + hitBox[2] >> 1, hitBox[1] - 5120, animId);
  }

  public final void showCursor(int x, int y, int animId) {
    // One cursor is shared by every Actor and is created only on first use.
    if (cursor == null) {
      cursor = createCursor(x, y, animId);
    }

    // Flag 32 marks the cursor as released by hideCursor; it is attached only if this actor has no
    // attachment yet.
    if (cursor.hasFlag(32)) {
      if (getChild() == null) {
        setChild(cursor);
        cursor.clearFlag(32);
        cursor.clearFlag(16);
      }
    }

    cursor.moveTo(x, y);
    cursor.setAnimation(animId, -1);
  }

  public static void moveCursor(int x, int y) {
    if (cursor != null) {
      cursor.moveTo(x, y);
    }
  }

  public final void hideCursor()
  {
    Actor attachment = getChild();
    if (attachment != null) {
      // Setting 32 and 16 lets a later showCursor on any actor claim the cursor again.
      attachment.setFlag(32);
      attachment.setFlag(16);
      setChild(null);
    }
  }

  public static Actor createCursor(int x, int y, int animId) {
    short[] params = new short[14];
    params[0] = CURSOR;
    params[1] = -1;
    // createCursor takes fixed-point coordinates, but params hold whole pixels.
    params[2] = (short)(x >> 8);
    params[3] = (short)(y >> 8);
    params[4] = 5;
    params[5] = (short)animId;
    params[6] = 56;
    params[7] = 0;
    params[8] = 0;
    params[9] = 0;
    params[10] = 0;
    params[12] = 0;
    params[13] = 0;
    params[11] = 220;
    Actor result = (Actor)Entity.create(CURSOR, params);
    // It starts free (32), so that the first showCursor claims it and its hideCursor hides it.
    result.setFlag(134217728 | 32);
    result.setState(3);

    return result;
  }

  public final void handleCursor(int event) {
    switch (event) {
    case -2:
    case -1:
      handleCursor(5);
      if (Engine.isDepthStage()) {
        posY = 0;
        posZ = params[3] << 8;
        setState(2);
      } else {
        setState(0);
      }
      break;
    case 0:
      // Option 4 tracks the partner; every other mode tracks hero.
      Actor tracked = params[12] == 4 ? Entity.partner : OpcodeRewriter.hero;
      switch (action) {
      case 0:
        boolean inside = Entity.containsPoint(tracked.posX, tracked.posY, bounds);
        if (params[12] == 2)
          inside &= (tracked.kind == 4);
        else if (params[12] == 3)
          inside &= (tracked.kind != 4);
        else if (params[12] == 4)
          inside &= (OpcodeRewriter.hero.action != 127);
        if (!inside) {
          setFlag(16);
          break;
        }
        clearFlag(16);
        if (hasOption(31))
          setState(1);
        break;
      case 1:
        if (!Entity.containsPoint(tracked.posX, tracked.posY, bounds)) {
          if (hasOption(1))
            remove();
          else
            setState(0);
        }
        // Options 8, 2, 4 and 16 kill only on leaving past the top, left, right or bottom edge
        // respectively.
        if ((hasOption(8)) && (tracked.posY < bounds[1])) {
          remove();
        }
        if ((hasOption(2)) && (tracked.posX < bounds[0])) {
          remove();
        }
        if ((hasOption(4)) && (tracked.posX > bounds[2])) {
          remove();
        }
        if ((hasOption(16)) && (tracked.posY > bounds[3])) {
          remove();
        }
        break;
      case 2:
        // Divides before shifting: params[10] of 12 gives 2 << 8, which is 512.
        if (posZ - (params[10] / 5 << 8) < OpcodeRewriter.hero.posZ) {
          clearFlag(16);
        }
        break;
      case 3:
        break;
      }
      break;
    case 2:
      // flag 16 hides the cursor (set outside its region and by hideCursor)
      if (hasFlag(16))
        break;
      if (params[12] == 1) {
        screenY = (params[3] - cameraY);
screenX = (OpcodeRewriter.hero.screenX - params[7]);
      } else if (params[12] == 4)
      {
        // In the alternate layout screenY is fixed at 120 and screenX is left unchanged.
        if (Engine.isDepthStage()) {
          screenY = 120;
        } else {
          screenY = (params[3] - cameraY);
screenX = (Entity.partner.screenX - params[7]);
        }
      }
      // flag 16: hidden (a released cursor, a trigger whose target is outside)
      if (!hasFlag(16)) {
        draw();
      }
      break;
    case 4:
      if (action == 0) {
        setFlag(16);
      } else if (action == 3) {
        clearFlag(4194304);
      }
      break;
    case 5:
      Entity.clearBox(bounds);
      // Offsets in params are whole pixels and are shifted into posX units, e.g. params[7] = -10
      // and params[9] = 20 span 5120 units.
      bounds[0] = (posX + (params[7] << 8));
      bounds[2] = (bounds[0] + (params[9] << 8));
      bounds[1] = (posY + (params[8] << 8));
      bounds[3] = (bounds[1] + (params[10] << 8));
    }
  }

  public final void onWalkerEvent(int event, int arg1, int arg2)
  {
    switch (event) {
    case -2:
    case -1:
      if (hasOption(4)) {
        reset();
        setState(7);
      } else
        setState(0);
      onWalkerEvent(5, -1, -1);
      initMarker(0);
      if (hasOption(2)) {
        vars[0] = params[9];
        Coord c = Entity.getWaypoint(vars[0]);
        vars[1] = c.x;
        vars[2] = c.y;
        // Multiplying before dividing keeps small delays: delay 500 gives 8 ticks, and 999 gives
        // 15 rather than 0.
        vars[3] = (16 * c.duration / 1000);
      }
      break;
    case 0:
      updateBox(0);
      switch (action) {
      case 0:
        if ((hasOption(2)) && (vars[0] != -1)) {
          if (vars[3] > 0) {
            vars[3]--;
          } else {
            // A next of -1 ends the path, and the walker then stays in state 0.
            vars[0] = Entity.getWaypoint(vars[0]).next;
            if (vars[0] != -1) {
              Coord c = Entity.getWaypoint(vars[0]);
              vars[1] = c.x;
              vars[2] = c.y;
              vars[3] = (16 * c.duration / 1000);
              setState(1);
            }
          }
        }
        break;
      case 1:
        if (moveToward(vars[1], vars[2], 1024))
          setState(0);
        else
          onWalkerEvent(5, -1, -1);
        break;
      case 3:
        flushPending();
        break;
      case 7:
        if ((findInArea(1048577, bounds, this) & 0xC0000) != 0)
          setState(8);
        else if (moveToward(vars[1], vars[2], 192))
          setState(9);
        else
          onWalkerEvent(5, -1, -1);
        break;
      case 9:
        if ((findInArea(1048577, bounds, this) & 0xC0000) != 0)
          setState(8);
        break;
      }
      break;
    case 2:
      if (hasFlag(1048576))
        setBlend(false);
      // The palette is reset to -1 after drawing so the change does not reach later draws.
      if (params[10] != -1) {
        palette.select(params[10]);
      }
      drawMarker(screenX, screenY);
      if (hasOption(65536)) {
        direction = (orientation & 0x3);
        Engine.drawSprite(Engine.sheet, this, Engine.viewOffsetX, 0xCC000000, Engine.viewOffsetY, Engine.scaleX, Engine.scaleY);
      }
      else {
        draw();
      }
      // The sprite above the actor is skipped while drawing as a silhouette.
      if ((hasOption(131072)) && (!hasOption(65536))) {
        Engine.drawImage(Engine.frames[7], 14, screenX, screenY - 75, 0);
      }
      if (params[10] != -1) {
        palette.select(-1);
      }
      if (hasFlag(524288)) {
        flashTime = 0;
      }
      if (hasFlag(1048576)) {
        setBlend(true);
      }

      break;
    case 4:
      switch (action) {
      case 0:
        setAnimation(params[5], -1);
        onWalkerEvent(5, -1, -1);
        initMarker(0);

        setFlag(2097152);
        break;
      case 1:
        if (vars[1] < posX) {
          faceLeft();
        } else if (vars[1] > posX) {
          faceRight();
        }
        setAnimation(1, -1);
        break;
      case 2:
        setHold(43);
        break;
      case 3:
        setAnimThen(44, 4);
        break;
      case 4:
        remove();
        break;
      case 5:
        setHold(4);
        break;
      case 7:
        setAnimation(1, -1);

        Coord c = Entity.getWaypoint(params[9]);
        vars[1] = c.x;
        vars[2] = c.y;
        break;
      case 8:

        break;
      case 9:
        setHold(6);
      }
      break;
    case 5:
      Entity.clearBox(bounds);
      bounds[0] = -9;
      bounds[1] = -58;
      bounds[2] = 9;
      bounds[3] = 0;
      updateBounds(bounds);
      break;
    default:
      // Event codes below 2000 are ignored here.
      if (event < 2000)
        break;
      switch (event) {
      case 5009:
        setLayer(260);
        setOption(65536);
        setOption(131072);

        Entity effect = getChild();
        if (effect == null) {
          effect = spawnAt(7, 17, 0);
          effect.links[0] = this;
          // Inherit the owner's 0x100 flag.
          effect.setFlag(effect.links[0].flagBits & 0x100);
          setChild(effect);
        } else {
          effect.clearFlag(16);
          effect.clearFlag(64);
        }
        break;
      case 5010:
        setLayer(params[7]);
        clearOption(65536);
        clearEffects();
        break;
      case 5011:
        clearOption(2);
        setState(2);
        break;
      case 5013:
        setState(3);
        break;
      case 5015:
        faceToward((Actor)Entity.sender);

        setState(5);
        break;
      case 5014:
        break;
      case 5016:
        clearOption(1);
        break;
      case 5017:
        clearOption(131072);
        break;
      }
    }
  }

  private boolean tryAttackNearby()
  {
    int i = 0;
    Actor actor;
    // The scan depends on enemies ending with a null entry.
    while ((actor = (Actor)Entity.enemies[i]) != null) {
      // Only actors in action 1 or 2 that are more than 2560 units (10 pixels at 8 fixed bits) to
      // our right qualify; only the first one found is handled.
      if ((actor.action != 1) && (actor.action != 2) || (actor.posX <= posX + 2560)) {
        i++;
        continue;
      }
      // Walk the link chain, resetting each member until one of our own group is reached.
      Actor node = links[0];
      if (node != null) {
        node.setState(3);
        while (node.groupId != groupId) {
          node = node.links[0];
          node.setState(3);
        }
      }

      actor.links[0].sendEvent(2011, -1, this);
      actor.sendEvent(5012, -1, this);
      if (actor.params[9] == 1) {
        Engine.shakeScreen(10);
        Engine.vibrate(20);
      }

      return true;
    }
    return false;
  }

    /**
     * Actor carries three behaviours, each a switch on an event code: -2 and -1 set up, 0 runs one
     * update, 2 renders, 4 prepares animation and speed for the current action, and 5 rebuilds bounds.
     * Each handler reads params differently. The guard uses params[9] as its variant, while the block
     * uses it as a box offset.
     */

    public final void handleGuard(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
            case -1:
                clearAllMotion();
                setState(0);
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
                    if (velX == 0) {
                        setVelocityFacing(0, 0);
                    } else {
                        int tile;
                        if (velX > 0) {
                            tile = Engine.tileAt(bounds[2], getCenterY());
                        } else {
                            tile = Engine.tileAt(bounds[0], getCenterY());
                        }
                        // tiles of 9 and up block the way
                        if (tile >= 9) {
                            clearAllMotion();
                        }
                    }
                    tick();
                    updateBox(0);
                    // Every update spent in an action other than 0, 5 or 8 keeps the player
                    // engaged for 16 more ticks, as a soldier in a fight does.
                    if (action != 0 && action != 5 && action != 8) {
                        OpcodeRewriter.hero.engage(16);
                    }
                    switch (action) {
                        case 0: {
                            // This is the sight box: params[10] and params[11] give the offset and
                            // params[12] and params[13] the size, shifted left by 8 to fixed
                            // point. For example, an offset of -100 becomes -25600.
                            Entity.tmpBox[0] = posX + (params[10] << 8);
                            Entity.tmpBox[1] = posY + (params[11] << 8);
                            Entity.tmpBox[2] = Entity.tmpBox[0] + (params[12] << 8);
                            Entity.tmpBox[3] = Entity.tmpBox[1] + (params[13] << 8);
                            // A player already overlapping the guard skips the sight test entirely
                            // and goes straight to choosing action 3 or 1.
                            if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
                                // the player is only noticed inside the sight box with a clear path
                                if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, Entity.tmpBox)
                                        || Math.abs(OpcodeRewriter.hero.posY - posY) >= 15360) {
                                    break;
                                }
                                // The guard looks 2560 past its own edge on the player's side. A
                                // wall there hides the player.
                                if (OpcodeRewriter.hero.posX < posX) {
                                    if (Engine.tileAt(bounds[0] - 2560, getCenterY()) >= 9) {
                                        break;
                                    }
                                } else if (OpcodeRewriter.hero.posX > posX) {
                                    if (Engine.tileAt(bounds[2] + 2560, getCenterY()) >= 9) {
                                        break;
                                    }
                                } else {
                                    // If the player is at the same posX there is no side to look
                                    // toward, so the player goes unnoticed.
                                    break;
                                }
                            }
                            // 20480 is 80 << 8. Closer than that, an active player draws action 3
                            // at once instead of action 1.
                            if (Math.abs(OpcodeRewriter.hero.posX - posX) <= 20480 && OpcodeRewriter.hero.isActive()) {
                                setState(3);
                                break;
                            }
                            setState(1);
                            break;
                        }
                        case 1: {
                            if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
                                boolean blocked;
                                if (OpcodeRewriter.hero.posX < posX) {
                                    blocked = Engine.tileAt(bounds[0], getCenterY()) >= 9;
                                } else {
                                    // Equal posX never counts as blocked.
                                    blocked = OpcodeRewriter.hero.posX > posX && Engine.tileAt(bounds[2], getCenterY()) >= 9;
                                }
                                if (blocked) {
                                    // A blocked guard keeps its action while the player is within
                                    // 15360. Past that, it returns to action 0.
                                    if (Math.abs(OpcodeRewriter.hero.posX - posX) > 15360) {
                                        setState(0);
                                    }
                                    break;
                                }
                            }
                            if (Math.abs(OpcodeRewriter.hero.posY - posY) > 15360) {
                                setState(0);
                                break;
                            }
                            // Java's && binds tighter than ||, so this reads (previous action nonzero
                            // and phase below 14 and more than 20480 away) or player inactive. An
                            // inactive player always holds the guard in action 1.
                            if ((previousState & 0xffff) != 0 && phase < 14 && Math.abs(OpcodeRewriter.hero.posX - posX) > 20480
                                    || !OpcodeRewriter.hero.isActive()) {
                                break;
                            }
                            setState(2);
                            break;
                        }
                        case 2: {
                            // With previous action 4 the guard never reaches action 3 from here. It only
                            // switches to action 4 once the player is 20480 or more away.
                            if ((previousState & 0xffff) == 4) {
                                if (Math.abs(OpcodeRewriter.hero.posX - posX) >= 20480) {
                                    setState(4);
                                }
                                break;
                            }
                            if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
                                boolean blocked;
                                if (OpcodeRewriter.hero.posX < posX) {
                                    blocked = Engine.tileAt(bounds[0], getCenterY()) >= 9;
                                } else {
                                    blocked = OpcodeRewriter.hero.posX > posX && Engine.tileAt(bounds[2], getCenterY()) >= 9;
                                }
                                if (blocked) {
                                    if (Math.abs(OpcodeRewriter.hero.posX - posX) > 15360) {
                                        setState(0);
                                        break;
                                    }
                                    setState(3);
                                    break;
                                }
                            }
                            if (Math.abs(OpcodeRewriter.hero.posX - posX) <= 20480 && Math.abs(OpcodeRewriter.hero.posY - posY) < 25600) {
                                setState(3);
                            }
                            break;
                        }
                        case 3:
                            if (OpcodeRewriter.hero.kind != 14) {
                                fillFrameBox(Entity.tmpBox, 1);
                                // The grab needs a horizontal gap strictly between 5120 and 15360,
                                // both sides facing each other, an active player, and the player
                                // not already in action 110, 111 or 11. The player is then linked
                                // back to this guard.
                                if (OpcodeRewriter.hero.action != 110 && OpcodeRewriter.hero.action != 111 && OpcodeRewriter.hero.action != 11
                                        && Math.abs(OpcodeRewriter.hero.posX - posX) < 15360
                                        && Math.abs(OpcodeRewriter.hero.posX - posX) > 5120 && isInFrontOf(OpcodeRewriter.hero)
                                        && OpcodeRewriter.hero.isInFrontOf(this) && OpcodeRewriter.hero.isActive()) {
                                    OpcodeRewriter.hero.setState(1, 110);
                                    OpcodeRewriter.hero.links[0] = this;
                                } else if (!isInFrontOf(OpcodeRewriter.hero) && Entity.boxesOverlap(Entity.tmpBox, OpcodeRewriter.hero.bounds)) {
                                    OpcodeRewriter.hero.sendEvent(2010, 64, this);
                                }
                            }
                            flushPending();
                            break;
                        case 4:
                        case 5:
                            // Only tile values above 9 under the feet start a fall here, so tile 9
                            // itself does not.
                            if (Engine.tileAt(posX, bounds[3] + 2560) > 9) {
                                settleOnFloor();
                            }
                            // The guard turns when its facing disagrees with the sign of velX. A
                            // velX of 0 counts as a disagreement for either facing.
                            if (isFacingLeft() && velX >= 0 || isFacingRight() && velX <= 0) {
                                turnAround();
                            }
                            flushPending();
                            break;
                        case 7: {
                            // Tile 0 just below the feet means no ground, so action 8 takes over.
                            if (Engine.tileAt(posX, posY + 5120) == 0) {
                                setState(8);
                                break;
                            }
                            if (isFacingLeft() && velX >= 0 || isFacingRight() && velX <= 0) {
                                int tile;
                                if (isFacingRight()) {
                                    tile = Engine.tileAt(bounds[2], getCenterY());
                                } else {
                                    tile = Engine.tileAt(bounds[0], getCenterY());
                                }
                                if (tile < 9 && (isFacingLeft() && OpcodeRewriter.hero.posX < posX
                                        || isFacingRight() && OpcodeRewriter.hero.posX > posX)) {
                                    setState(1);
                                    break;
                                }
                                setState(4);
                            }
                            break;
                        }
                        case 8:
                            // Action 8 ends in remove once the guard leaves the area or its
                            // bounds are off screen.
                            if (!isOutOfBounds(posX, posY)) {
                                if (Entity.isOnScreen(bounds)) {
                                    break;
                                }
                            }
                            remove();
                            break;
                        default:
                            break;
                    }
                    // Either of the bits 0x40000 and 0x80000 in the collision result forces action
                    // 5.
                    if ((findInArea(1048577, bounds, null) & 0xc0000) != 0) {
                        setState(5);
                    }
                    updatePhysics();
                    break;
                }
                if (params[9] == 1) {
                    tick();
                    switch (action) {
                        case 0:
                            break;
                        case 1: {
                            updatePhysics();
                            int limit = 6;
                            // A linked entity with a higher id extends the wait before action 2
                            // from phase 6 to phase 9.
                            if (links[0] != null && links[0].id > id) {
                                limit = 9;
                            }
                            if (phase > limit && hasAttackBox()) {
                                setState(2);
                            }
                            if (isAnimDone()) {
                                setState(3);
                            }
                            break;
                        }
                        case 2:
                            // Engine.raiseAlarm is called on every update while the player stays in range.
                            // While it is sent, the switch to action 3 is not checked.
                            if (phase > 3 && posX > OpcodeRewriter.hero.posX - 5120 && Math.abs(posY - OpcodeRewriter.hero.posY) < 5120) {
                                Engine.raiseAlarm();
                                break;
                            }
                            if (isAnimDone()) {
                                setState(3);
                            }
                            break;
                        case 3:
                            flushPending();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 2:
                draw();
                return;
            case 4:
                if (params[9] == 0) {
                    switch (action) {
                        case 0:
                            clearAllMotion();
                            setAnimation(params[5], -1);
                            break;
                        case 1:
                            clearAllMotion();
                            faceToward(OpcodeRewriter.hero);
                            setAnimation(2, -1);
                            break;
                        case 2:
                            setAnimation(0, -1);
                            if ((previousState & 0xffff) == 4) {
                                clearVelocityX();
                            }
                            setVelocityFacing(3072, 0);
                            break;
                        case 3:
                            clearAllMotion();
                            if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
                                if (OpcodeRewriter.hero.posX < posX && Engine.tileAt(bounds[0] - 2560, getCenterY()) >= 9) {
                                    setState(1);
                                    break;
                                }
                                if (OpcodeRewriter.hero.posX > posX && Engine.tileAt(bounds[2] + 2560, getCenterY()) >= 9) {
                                    setState(1);
                                    break;
                                }
                            }
                            setVelocityFacing(3072, 0);
                            setAnimThen(8, 7);
                            Engine.playSound(32);
                            break;
                        case 4: {
                            setAccelFacing(-256, 0);
                            setVelocityFacing(1024, 0);
                            int tile;
                            if (isFacingRight()) {
                                tile = Engine.tileAt(bounds[2], getCenterY());
                            } else {
                                tile = Engine.tileAt(bounds[0], getCenterY());
                            }
                            // The second animation argument is 2 only against a wall with the
                            // player overlapping, or behind within 10240. Otherwise it is 1.
                            if (tile >= 9 && (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)
                                    || isFacingRight() && OpcodeRewriter.hero.posX <= posX && Math.abs(OpcodeRewriter.hero.posX - posX) <= 10240
                                    || isFacingLeft() && OpcodeRewriter.hero.posX >= posX && Math.abs(OpcodeRewriter.hero.posX - posX) <= 10240)) {
                                setAnimThen(6, 2);
                                break;
                            }
                            setAnimThen(6, 1);
                            break;
                        }
                        case 5:
                            setMode(0);
                            // The guard is snapped to its bottom edge before the knock-back is
                            // applied.
                            setPosY(bounds[3]);
                            setAccelFacing(-1024, 256);
                            setAnimThen(7, 6);
                            Engine.playSound(31);
                            break;
                        case 6:
                            remove();
                            break;
                        case 7:
                            if (Engine.tileAt(posX, posY + 5120) == 0) {
                                setState(8);
                                break;
                            }
                            setAccelFacing(-512, 0);
                            setAnimation(2, -1);
                            break;
                        case 8:
                            setAnimation(9, -1);
                            setAccelFacing(-512, 1024);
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
                            playOnce(2);
                            if (isHeroBehind(1)) {
                                turnToHero(1);
                            }
                            break;
                        case 2:
                            clearAllMotion();
                            setAnimation(0, -1);
                            setVelocityFacing(2816, 0);
                            break;
                        case 3:
                            clearAllMotion();
                            setVelocityFacing(2816, 0);
                            setAnimThen(1, 9);
                            Engine.playSound(32);
                            break;
                        case 9:
                            clearAllMotion();
                            setAnimation(0, -1);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 5:
                // The old rectangle is cleared before bounds changes. Action 3 fills the box
                // instead of using the fixed -30..30 by -26..0 frame. The sentry (variant 1) has the
                // same body, which the alert of a hit guard (5001) needs to reach it.
                Entity.clearBox(this.bounds);
                if (params[9] <= 1) {
                    if (action == 3) {
                        fillFrameBox(this.bounds, 0);
                        return;
                    }
                    this.bounds[1] = -26;
                    this.bounds[3] = 0;
                    this.bounds[0] = -30;
                    this.bounds[2] = 30;
                    updateBounds(this.bounds);
                    return;
                }
                break;
            case 5001: {
                adjustHealth(-1);
                Actor other;
                // The list ends at the first null entry. Every entry is cast to Actor, so a
                // non-Actor entry would throw ClassCastException.
                for (int idx = 0; (other = (Actor) Entity.entities[idx]) != null; idx++) {
                    // Only idle neighbours (action 0) overlapping viewBox are alerted. Neighbours
                    // already in another action are left alone.
                    if (other.action == 0 && Entity.boxesOverlap(other.bounds, viewBox)) {
                        other.setState(1);
                    }
                }
                if (getHealth() > 0) {
                    flinch(1);
                    Engine.playSound(31);
                    return;
                }
                // falls through when no hit points remain
            }
            case 2001:
                setState(5);
                break;
            default:
                break;
        }
    }

    public final void handleRunner(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
            case -1:
                clearAllMotion();
                // Unlike the guard, this lookup is unconditional, and links[0] must be an Actor
                // because it is cast below.
                links[0] = Entity.findById(params[8]);
                previousState = 0;
                setState(0);
                return;
            case 0:
                updatePhysics();
                updateBox(0);
                switch (action) {
                    case 0:
                        // Any low-flag value other than 5 starts the run on the first update.
                        // Value 5 waits and only signals while the player is within range.
                        if ((previousState & 0xffff) != 5) {
                            setState(1);
                            links[0].setState(3, 37);
                            break;
                        }
                        if (OpcodeRewriter.hero.posX <= posX + 10240 && Math.abs(OpcodeRewriter.hero.posY - posY) <= 25600) {
                            Engine.raiseAlarm();
                        }
                        break;
                    case 1: {
                        if (Engine.isFlagSet(1)) {
                            OpcodeRewriter.hero.raiseFlag(33554432);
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
                            // The leader keeps 256 ahead of the player's velX with a floor of
                            // 3072. A player velX of 4000 gives 4256, and 2000 gives 3072.
                            setVelocityFacing(OpcodeRewriter.hero.velX >= 3072 ? OpcodeRewriter.hero.velX + 256 : 3072, 0);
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
                            if (posX + (((ahead - 1) * 20 + 160) << 8) < OpcodeRewriter.hero.posX) {
                                setVelocityFacing(OpcodeRewriter.hero.velX >= 3072 ? OpcodeRewriter.hero.velX + 512 : 3584, 0);
                            } else {
                                setVelocityFacing(OpcodeRewriter.hero.velX >= 3072 ? OpcodeRewriter.hero.velX : 3072, 0);
                            }
                        }
                        // This fires when the 10240 boundary was crossed inward during the last
                        // update. Either the player was at least 10240 ahead and now is less, or
                        // was at least 10240 behind and now is less. It compares the two anchorX
                        // values as the earlier positions, so both must come from the same update.
                        if ((posX + 10240 > OpcodeRewriter.hero.posX && anchorX + 10240 <= OpcodeRewriter.hero.anchorX
                                || posX - 10240 < OpcodeRewriter.hero.posX && anchorX - 10240 >= OpcodeRewriter.hero.anchorX)
                                && Math.abs(OpcodeRewriter.hero.posY - posY) <= 25600) {
                            links[0].setState(45);
                        }
                        break;
                    }
                    case 2:
                        // The linked actor is forced only once hasAttackBox holds. Action 2 then
                        // animates like actions 3 and 5.
                        if (hasAttackBox()) {
                            links[0].setState(3, 37);
                        }
                        // falls through
                    case 3:
                    case 5:
                        flushPending();
                        break;
                    default:
                        break;
                }
                // The anchors are stored only after the test above, so on the next update they
                // still hold this update's position.
                anchorX = posX;
                anchorY = posY;
                tick();
                // The linked actor is pulled to this position on every update except in action 4,
                // where it stays behind.
                if (action != 4) {
                    links[0].moveTo(posX, posY);
                }
                return;
            case 2:
                draw();
                return;
            case 4:
                switch (action) {
                    case 0:
                        clearAllMotion();
                        setAnimation(0, -1);
                        break;
                    case 1:
                        clearAllMotion();
                        setVelocityFacing(3072, 0);
                        setAnimation(1, -1);
                        break;
                    case 2:
                        clearAllMotion();
                        setAnimThen(3, 1);
                        setVelocityFacing(OpcodeRewriter.hero.velX >= 3072 ? OpcodeRewriter.hero.velX : 3072, 0);
                        break;
                    case 3:
                        clearAllMotion();
                        setVelocityFacing(3584, 0);
                        setAnimThen(2, 4);
                        break;
                    case 4:
                        clearAllMotion();
                        setAnimation(5, -1);
                        break;
                    case 5:
                        clearAllMotion();
                        setAnimThen(4, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                bounds[0] = this.posX - 5120;
                bounds[2] = this.posX + 7680;
                bounds[1] = posY - 15360;
                bounds[3] = posY;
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
                setState(3);
                return;
            }
            default:
                break;
        }
    }

    public final void handleBlock(int event, int arg1, int arg2) {
        switch (event) {
            case -1:
                setState(0);
                // Event 5 is run directly so bounds is built from params before the first update
                // uses it.
                handleBlock(5, -1, -1);
                if (hasFlag(4)) {
                    vars[0] = 0;
                    return;
                }
                break;
            case 0:
                switch (action) {
                    case 0: {
                        OpcodeRewriter player = OpcodeRewriter.hero;
                        if (hasFlag(4)) {
                            resolveBlockCollision(false, bounds);
                            Actor other;
                            for (int idx = 0; (other = (Actor) Entity.props[idx]) != null; idx++) {
                                if (Entity.boxesOverlap(other.bounds, hitBox)) {
                                    int distance = Math.abs(OpcodeRewriter.hero.posX - other.posX);
                                    // The prop is cleared only when it is farther from the player
                                    // than both the player-to-block and block-to-prop distances,
                                    // which is roughly when the block sits between them. With
                                    // player 0, block 10 and prop 20, it clears (20 > 10). With a
                                    // prop at 5, it does not.
                                    if (distance > Math.max(Math.abs(OpcodeRewriter.hero.posX - posX), Math.abs(posX - other.posX))) {
                                        other.clearFlag(524288);
                                    }
                                }
                            }
                            if (player.kind == 1 && OpcodeRewriter.hero.isAttackAction()) {
                                player.fillFrameBox(Entity.tmpBox, 1);
                                if (Entity.boxesOverlap(bounds, Entity.tmpBox)) {
                                    // vars[0] counts hits before this one, so the third
                                    // overlapping update sets action 1 and triggers. Earlier hits
                                    // set action 3. A hit is counted on every update the attack
                                    // box overlaps.
                                    if (vars[0] >= 2) {
                                        setState(1);
                                        spawnParticles(2, this);
                                    } else {
                                        setState(3);
                                    }
                                    Engine.playSound(11);
                                    vars[0]++;
                                }
                            }
                            if ((findInArea(1048592, bounds, null) & 0xc0000) != 0) {
                                setState(4);
                                Engine.playSound(11);
                            }
                            break;
                        }
                        // Only the player's position point is tested, not their box. A player in
                        // action 17 passes through untouched.
                        if (Entity.containsPoint(player.posX, player.posY, bounds)) {
                            if (player.action == 2) {
                                player.sendEvent(2021, 0, this);
                                player.sendEvent(2056, 128, this);
                            } else if (player.action != 17) {
                                setState(1);
                                Engine.playSound(11);
                                player.clearFlag(67108864);
                                player.sendEvent(2056, 128, this);
                            }
                        }
                        Actor other;
                        for (int idx = 0; (other = (Actor) Entity.enemies[idx]) != null; idx++) {
                            // Each overlapping enemy not in action 3 or 4 repeats setState and
                            // the sound, so several enemies can play it more than once in one
                            // update.
                            if (Entity.boxesOverlap(other.bounds, bounds) && other.action != 3 && other.action != 4) {
                                setState(1);
                                Engine.playSound(11);
                            }
                        }
                        break;
                    }
                    case 2:
                        break;
                    case 3:
                        flushPending();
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
                        setAnimation(params[5], -1);
                        break;
                    case 1:
                        setAnimThen(params[5] + 1, 2);
                        break;
                    case 2:
                        break;
                    case 3:
                        setAnimThen(params[5] + 2, 0);
                        break;
                    case 4:
                        setAnimThen(params[5] + 3, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // params[9] and params[10] are the offset and params[11] and params[12] the size,
                // all shifted left by 8 into fixed point.
                bounds[0] = posX + (params[9] << 8);
                bounds[2] = bounds[0] + (params[11] << 8);
                bounds[1] = posY + (params[10] << 8);
                bounds[3] = bounds[1] + (params[12] << 8);
                break;
            default:
                break;
        }
    }


    private Actor spawnLinked(Entity source, Entity owner, int kind, int sprite, int anim, boolean randomOffset) {
        Actor spawned = spawnAt(kind, sprite, anim);
        // The frame rect is read after spawnAt, so nothing the spawn does with the shared
        // Entity.tmpBox can overwrite it before use.
        fillFrameBox(Entity.tmpBox, 2);
        if (source != null) {
            // Only the half of the frame rect on one side of its middle is kept, chosen by
            // comparing with source, and the spawn is turned to match.
            if (this.posX > source.posX) {
                Entity.tmpBox[2] = centerXOf(Entity.tmpBox);
                spawned.faceLeft();
            } else {
                Entity.tmpBox[0] = centerXOf(Entity.tmpBox);
                spawned.faceRight();
            }
        }
        if (randomOffset) {
            // The horizontal offset is scaled by << 6 and the vertical by << 8. Without
            // randomOffset the spawn keeps whatever offset it already has.
            spawned.offset[0] = (Engine.randomRange(Entity.tmpBox[0], Entity.tmpBox[2] + 1) << 6);
            spawned.offset[1] = (Engine.randomRange(10, Entity.tmpBox[3] - Entity.tmpBox[1]) << 8);
        }
        spawned.links[0] = (Actor) owner;
        spawned.moveTo(spawned.posX + spawned.offset[0], spawned.posY + spawned.offset[1], posZ);
        spawned.setOption(65536);
        return spawned;
    }

    /**
     * The new actor is owned by this actor.
     */
    public final Actor chainActor(Entity source, int kind, int sprite, int anim, boolean randomOffset) {
        return spawnLinked(source, this, kind, sprite, anim, randomOffset);
    }

    public final Actor createEntity(int kind, int sprite, int anim, int x, int y, int options) {
        short[] record;
        (record = new short[11])[0] = EFFECT;
        record[1] = -1;
        record[2] = (short) (x >> 8);
        record[3] = (short) (y >> 8);
        record[6] = (short) options;
        record[7] = (short) kind;
        record[4] = (short) sprite;
        // The created entity is ordered one step after this actor.
        record[8] = (short) (depth + 1);
        record[5] = (short) anim;
        record[9] = -1;
        int mode;
        // Option 8 takes precedence: with it, sprites 3 and 8 get mode 1. Only without it does
        // option 2 give sprite 3 mode 2.
        if (Engine.isOptionOn(8)) {
            if (sprite == 3 || sprite == 8) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else if (Engine.isOptionOn(2) && sprite == 3) {
            mode = 2;
        } else {
            mode = 0;
        }
        record[10] = (short) mode;
        Actor created;
        (created = (Actor) Entity.create(EFFECT, record)).dispatchEvent(-1, 0, 0);
        created.links[0] = this;
        return created;
    }

    public final Actor spawnAt(int kind, int sprite, int anim) {
        return createEntity(kind, sprite, anim, posX, posY, 0);
    }

    public final void spawnAtHero() {
        Entity effect;
        (effect = spawnAt(14, 6, 10)).params[2] = (short) (OpcodeRewriter.hero.posX >> 8);
        effect.params[3] = (short) (OpcodeRewriter.hero.posY >> 8);
        effect.posX = OpcodeRewriter.hero.posX;
        effect.posY = OpcodeRewriter.hero.posY;
        Engine.playSound(35);
    }

    private void spawnAtPosition(int x, int y, int anim) {
        Entity effect;
        (effect = spawnAt(6, 5, anim)).params[2] = (short) (x >> 8);
        effect.params[3] = (short) (y >> 8);
        effect.posX = x;
        effect.posY = y;
    }

    public final Actor spawnOverlay() {
        Actor overlay;
        (overlay = spawnAt(103, 15, 31)).links[0] = null;
        overlay.setLayer(225);
        overlay.setAnim(31);
        overlay.setFlag(268435456);
        return overlay;
    }

    final void handleEffect(int code, int arg1, int arg2) {
        switch (code) {
            case -2:
            case -1: {
                setFrame(-1);
                drawMode = params[10];
                // Only code -1 clears the pending move; -2 runs the same setup without it.
                if (code == -1) {
                    pendingMove = -86065491;
                }
                if (isFacingLeft()) {
                    setFlag(1048576);
                }
                // hitBox and bounds are built before the first state is set.
                handleEffect(5, -1, -1);
                setState(1);
                if (params[7] == 15) {
                    // Kind 15 starts with either a short countdown of 1000 on a low roll or one of
                    // 10000 to 15000.
                    if (Engine.randomRange(0, 10) < 4) {
                        setCountdown(1000);
                    } else {
                        setCountdown(Engine.randomRange(10000, 15000));
                    }
                } else if (params[7] == 103) {
                    Actor other;
                    // Entity.enemies is scanned up to the first null, so it must stay
                    // null-terminated with no gaps. An actor after a null slot gets no event.
                    for (int i = 0; (other = (Actor) Entity.enemies[i]) != null; i++) {
                        if (!other.isDead() && other.isHitBoxOnScreen(-1)) {
                            other.sendEvent(2026, -1, this);
                        }
                    }
                } else if (params[7] == 23) {
                    setFlag(2097152);
                    setVariant(0);
                } else if (params[7] == 22) {
                    applySetting(Engine.settings[19]);
                    setAnimation(1, -1);
                    drawMode = 0;
                    moveTo(pursuerBoss.posX, pursuerBoss.posY);
                }
                // Setup always ends with no target.
                links[0] = null;
                return;
            }
            case 0: {
                tick();
                switch (this.params[7]) {
                    case 0:
                        switch (this.action) {
                            case 1:
                                if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.hitBox)
                                        && (OpcodeRewriter.hero.action == 51 || OpcodeRewriter.hero.action == 202 || OpcodeRewriter.hero.action == 203)) {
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
                                if (Entity.distance(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.posX, this.posY) <= 80) {
                                    setState(2);
                                }
                                break;
                            case 2:
                                if (this.params[7] == 1) {
                                    flushPending();
                                } else if (this.params[7] == 2 && isAnimDone()) {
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
                    // Kind 14 follows the anchor of OpcodeRewriter.hero and is removed once
                    // its animation ends.
                    case 14:
                        moveTo(OpcodeRewriter.hero.getAnchor().posX, OpcodeRewriter.hero.getAnchor().posY);
                        // fall through
                    case 3:
                    case 13:
                    case 101:
                        if (isAnimDone()) {
                            remove();
                        }
                        break;
                    case 4:
                    case 5:
                    case 100:
                        if (this.links[0] != null) {
                            setFlag(this.links[0].orientation & 3);
                        }
                        if (!Engine.isPlaying()) {
                            moveTo(this.links[0].posX, this.links[0].posY);
                        } else if (this.links[0] != null) {
                            if (hasOption(524288)) {
                                moveTo(this.links[0].posX + this.offset[0], this.links[0].posY + this.offset[1], this.links[0].posZ + 256);
                            } else {
                                moveTo(this.links[0].posX + this.offset[0], this.links[0].posY + this.offset[1], this.links[0].posZ - 256);
                            }
                        } else {
                            direction = OpcodeRewriter.hero.direction;
                            applyDirection();
                        }
                        // While its animation runs, the actor is kept unless its depth drops below
                        // cameraZ or play stops. After that it is hidden, or removed if it
                        // carries option 65536, which spawnLinked always adds.
                        if (!isAnimDone() && (posZ >= cameraZ || !Engine.isPlaying())) {
                            break;
                        }
                        if (!hasOption(65536)) {
                            setFlag(16);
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
                        setFlag(this.links[0].orientation & 3);
                        this.posX = this.links[0].posX;
                        // 5120 + 2560 = 7680, which is 30 whole units above the target.
                        this.posY = this.links[0].posY - 5120 - 2560;
                        break;
                    case 8:
                        if (!OpcodeRewriter.hero.hasOption(32)) {
                            setFlag(16);
                            break;
                        }
                        // blink while the hero has option 32
                        if (Engine.elapsedMs % 1000 > 500) {
                            setFlag(16);
                        } else {
                            clearFlag(16);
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
                                if (Entity.boxesOverlap(Actor.pursuerBoss.hitBox, this.hitBox)) {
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
                                // pursuerBoss is claimed when its bounds overlap this hitBox and it
                                // has no target still overlapping. If a different overlapping
                                // target holds it, this actor becomes that target's target
                                // instead.
                                if (Entity.boxesOverlap(Actor.pursuerBoss.bounds, this.hitBox)) {
                                    if (Actor.pursuerBoss.links[0] == null || !Entity.boxesOverlap(Actor.pursuerBoss.links[0].hitBox, this.hitBox)) {
                                        Actor.pursuerBoss.links[0] = this;
                                    } else if (Actor.pursuerBoss.links[0] != this) {
                                        Actor.pursuerBoss.links[0].links[0] = this;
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
                            if (Engine.randomRange(0, 1000) < this.timer) {
                                setState(2);
                            }
                        } else if (this.action == 2) {
                            // A dead helper is forgotten and timer restarts at 0, so a new helper
                            // can spawn only once timer again exceeds getCountdown().
                            if (this.links[0] != null && this.links[0].isDead()) {
                                this.links[0] = null;
                                this.timer = 0;
                            }
                            // A helper spawns only in hard mode and only while none is linked.
                            // Spawning also sets a countdown of 25000 to 30000.
                            if (this.timer > getCountdown() && this.links[0] == null && Engine.hardMode) {
                                setCountdown(Engine.randomRange(25000, 30000));
                                int helperType = Engine.randomRange(0, 10) < 3 ? GUNMAN : SOLDIER;
                                // The helper starts one screen width to the side of
                                // OpcodeRewriter.hero, on the side chosen by isLeftOf.
                                int spawnX = OpcodeRewriter.hero.posX + (isLeftOf(OpcodeRewriter.hero) ? -1 : 1) * (Engine.width << 8);
                                int spawnY = this.posY - 40;
                                Entity helper;
                                (helper = createFromTemplate(helperType, spawnX, spawnY, 65536, -80, -60, 160, 60)).links[0] = this;
                                helper.dispatchEvent(-1, -1, -1);
                                this.links[0] = (Actor) helper;
                            }
                            fillFrameBox(Entity.tmpBox, 0);
                            if (!Entity.isEmptyBox(Entity.tmpBox)) {
                                if (this.depth >= OpcodeRewriter.hero.depth) {
                                    createEntity(13, 28, 39, this.posX, this.posY, 128).setLayer(221);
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
                        boolean enemyOffLeft = false;
                        boolean enemyOffRight = false;
                        Actor other;
                        // Any live actor on screen clears both flags and ends the scan. Otherwise
                        // a flag is set by a live off-screen actor with option 65536 that lies
                        // on the same side of OpcodeRewriter.hero as params[2].
                        for (int i = 0; (other = (Actor) Entity.enemies[i]) != null; i++) {
                            if (!other.isDead()) {
                                if (Entity.isOnScreen(other.bounds)) {
                                    enemyOffLeft = false;
                                    enemyOffRight = false;
                                    break;
                                }
                                if (this.params[2] < OpcodeRewriter.hero.posX >> 8 && !enemyOffLeft
                                        && other.posX < OpcodeRewriter.hero.posX && other.hasOption(65536)) {
                                    enemyOffLeft = true;
                                } else if (this.params[2] > OpcodeRewriter.hero.posX >> 8 && !enemyOffRight
                                        && other.posX > OpcodeRewriter.hero.posX && other.hasOption(65536)) {
                                    enemyOffRight = true;
                                }
                            }
                        }
                        // The actor is shown 40 units inside the screen edge on the matching side,
                        // and hidden otherwise.
                        if ((enemyOffLeft && this.params[2] < OpcodeRewriter.hero.posX >> 8)
                                || (enemyOffRight && this.params[2] > OpcodeRewriter.hero.posX >> 8)) {
                            // The shift applies to the whole sum because + binds tighter than <<.
                            // cameraX is in whole units, so cameraX 100 on the first side gives
                            // (100 + 40) << 8 = 35840.
                            moveTo(cameraX + (enemyOffLeft ? 40 : Engine.width - 40) << 8, this.posY);
                            clearFlag(16);
                        } else {
                            setFlag(16);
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
                        // Kind 21 does nothing while cameraStepY is 1.
                        if (((Actor) OpcodeRewriter.hero).cameraStepY != 1) {
                            if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                                if (OpcodeRewriter.hero.isFreeGroundAction()) {
                                    OpcodeRewriter.hero.showCursor(this.posX, this.posY - 20480, 81);
                                    Engine.showHint(8);
                                    if (Engine.isKeyPressed(Engine.FIRE) || Engine.isKeyPressed(Engine.NUM5)) {
                                        // Event 2054 is sent only when OpcodeRewriter.hero is
                                        // of kind 1.
                                        if (OpcodeRewriter.hero.kind == 1) {
                                            OpcodeRewriter.hero.sendEvent(2054, -1, this);
                                            OpcodeRewriter.hero.hideCursor();
                                        }
                                    }
                                }
                            } else if (Entity.containsPoint(OpcodeRewriter.hero.anchorX, OpcodeRewriter.hero.anchorY, this.bounds)) {
                                if (!Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                                    OpcodeRewriter.hero.hideCursor();
                                }
                            }
                        }
                        break;
                    case 22:
                        moveTo(Actor.pursuerBoss.posX, this.posY);
                        break;
                    case 102:
                        if (this.links[0] != null) {
                            Actor target = this.links[0];
                            // The >> 2 applies to the height difference, so the point sits a
                            // quarter of the target's height above its centre. A height of 4096
                            // gives 1024.
                            moveTo(target.getCenterX(), target.getCenterY() - (target.bounds[3] - target.bounds[1] >> 2));
                        }
                        break;
                    case 103: {
                        // Kind 103 follows target 0. On every tick the attack rect is non-empty,
                        // it sends event 2027 to each live actor with isHitBoxOnScreen(-1).
                        moveTo(Entity.targetX(0), Entity.targetY(0));
                        OpcodeRewriter.hero.fillFrameBox(Entity.tmpBox, 2);
                        if (!Entity.isEmptyBox(Entity.tmpBox)) {
                            Actor other;
                            for (int i = 0; (other = (Actor) Entity.enemies[i]) != null; i++) {
                                if (!other.isDead() && other.isHitBoxOnScreen(-1)) {
                                    other.sendEvent(2027, -1, this);
                                }
                            }
                        }
                        if (isAnimDone()) {
                            remove();
                        }
                        break;
                    }
                    case 104:
                        // Kind 104 lives only while OpcodeRewriter.hero is in action 99.
                        if (OpcodeRewriter.hero.action != 99) {
                            remove();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 2:
                // Kinds 100 and 101 are drawn only when Engine.showHidden is set; flag 16 hides an
                // effect (a blinking icon, an idle indicator, a finished effect that stays).
                if (!Engine.showHidden && (this.params[7] == 100 || this.params[7] == 101) || hasFlag(16)) {
                    break;
                }
                if (Engine.isPlaying()) {
                    // With option 262144 the animation advances but the displayed frame is left
                    // unchanged.
                    if (hasOption(262144)) {
                        advanceFrame();
                    } else {
                        setFrame(advanceFrame());
                    }
                }
                if (this.params[7] != 17 && this.params[7] != 18) {
                    if (this.params[7] != 12) {
                        // The palette slot from params[9] is active only around drawing and is
                        // released with -1 afterwards.
                        palette.select(this.params[9]);
                        drawMode = this.params[7] == 101 && hasFlag(524288) ? 1 : this.params[10];
                        // Flag 1048576, set at setup for mirrored actors, turns blend off only for
                        // this draw; it is turned back on below.
                        if (hasFlag(1048576)) {
                            setBlend(false);
                        }
                        int countdown = getCountdown();
                        if ((countdown > 0 && countdown != 100) && (Engine.gameMode == 3 || Engine.gameMode == 6)) {
                            this.shownValue = countdown;
                        }
                        setDrawPosition(screenX, screenY);
                        draw();
                        // Reset after rendering so the countdown shows only on this draw.
                        this.shownValue = -1;
                        if (this.params[7] == 101 && hasFlag(524288)) {
                            drawMode = 0;
                        }
                        if (hasFlag(1048576)) {
                            setBlend(true);
                        }
                        palette.select(-1);
                        return;
                    }
                    if (!OpcodeRewriter.hero.hasOption(32)) {
                        return;
                    }
                    break;
                }
                // Kind 17 draws a line to its target when it has one; kind 18 never does.
                if (this.params[7] != 18 && this.links[0] != null) {
                    Engine.drawLine(this.posX >> 8, this.posY >> 8, this.links[0].posX >> 8, this.links[0].posY >> 8);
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
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimThen(this.params[5] + 1, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimation(this.params[5] + 1, -1);
                                break;
                            case 3:
                                setAnimation(this.params[5] + 2, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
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
                    // kind 5 too: it stays on its owner while its animation runs (the chase stage's
                    // companions loop; it goes once behind the camera)
                    case 5:
                        setAnim(this.params[5]);
                        break;
                    case 6:
                        break;
                    case 8:
                        setFlag(16);
                        break;
                    case 9:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimThen(this.params[5] + 1, 3);
                                break;
                            case 3:
                                setVelocityFacing(0, 1024);
                                setAnimation(this.params[5], -1);
                                break;
                            case 4:
                                // In action 4, kind 9 reports event 2052 to pursuerBoss and
                                // removes itself.
                                clearAllMotion();
                                Actor.pursuerBoss.sendEvent(2052, -1, this);
                                remove();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimThen(this.params[5] + 1, 3);
                                break;
                            case 3:
                                if (this.links[0] == this) {
                                    Actor.pursuerBoss.links[0] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimThen(this.params[5], 3);
                                break;
                            case 3:
                                setAnimation(this.params[5] + 2, -1);
                                setFlag(32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                setAnimation(this.params[5] + 1, -1);
                                break;
                            case 3:
                                setAnimation(this.params[5] + 2, -1);
                                break;
                            case 4:
                                setAnimation(19, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        switch (this.action) {
                            case 1:
                                setAnimation(this.params[5], -1);
                                break;
                            case 2:
                                createUnit(this.posX, this.posY, 0, 0, 0, 5, this.orientation & 1, 7, true, this);
                                Engine.playSound(28);
                                shakeCamera(2, 4, 5);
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
                updateHitBox();
                Engine.copyRect(hitBox, bounds);
                if (this.params[7] == 21) {
                    // Kind 21 stretches its trigger box beyond the hitBox by 15360 (60 units) on the
                    // low-posY side and 10240 (40 units) on the high-posY side.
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
                            // Events 2005 and 2006 take Entity.sender as the new target.
                            this.links[0] = (Actor) Entity.sender;
                            return;
                        case 2006:
                            setAnimation(23, -1);
                            this.links[0] = (Actor) Entity.sender;
                            return;
                        case 2009:
                            if (!hasFlag(64)) {
                                setAccelFacing(0, Entity.gravity);
                                // A falling actor that passes viewBox[3] while off screen snaps
                                // to the floor and stops. Flag 64 ends the fall, and it is also
                                // set on reaching a solid tile.
                                if (this.posY > Actor.viewBox[3]) {
                                    updateHitBox();
                                    if (!Entity.isOnScreen(this.hitBox)) {
                                        Engine.copyRect(this.hitBox, this.bounds);
                                        settleOnFloor();
                                        setFlag(64);
                                        return;
                                    }
                                }
                                if (isSolidCode(Engine.tileAt(this.posX, this.posY))) {
                                    setFlag(64);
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
                        // Doors with option 1 show a hint and open only on key 1028. Without
                        // that option, entering the area is enough.
                        if ((heroInside = Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.hitBox)) && hasOption(1)) {
                            Engine.showHint(16);
                        }
                        if (heroInside && (Engine.isKeyPressed(Engine.UP | Engine.NUM2) || !hasOption(1))) {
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
                        clearFlag(4);
                        return;
                    case 1:
                        // The world stays frozen from here until the next tick in state 2.
                        Entity.frozen = true;
                        Engine.startFadeOut();
                        return;
                    case 2: {
                        // move the hero to the linked spawn point and recentre the camera
                        Coord spawn = Entity.getWaypoint(this.params[7]);
                        OpcodeRewriter.hero.posX = spawn.x;
                        OpcodeRewriter.hero.posY = spawn.y;
                        // The camera target and the camera are set while the screen is still faded
                        // out, before startFadeIn.
                        Actor.camera.computeCameraTarget(3);
                        setCamera(Actor.cameraTarget[0], Actor.cameraTarget[1]);
                        OpcodeRewriter.hero.sendEvent(2015, 0, this);
                        Engine.startFadeIn();
                        setFlag(4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                resetHitBox();
                this.hitBox[0] = posX;
                // Width comes from params[5] and height from params[6], both in whole units, so
                // params[5] 32 gives a width of 8192.
                hitBox[2] = posX + (this.params[5] << 8);
                this.hitBox[1] = posY;
                this.hitBox[3] = posY + (this.params[6] << 8);
                break;
            default:
                break;
        }
    }

	
	/**
	 * Creates a way-point platform (type 18) at spawnWaypoint that follows the path from firstWaypoint.
	 */
	public static Actor spawnWaypointPlatform (int target, int targetOffset, int spawnWaypoint, int firstWaypoint, int owner2)
	{
		// Coordinates are fixed point with 8 fraction bits. The shift by 8 stores whole units, so
		// 2560 becomes 10.
		Coord worldPos = Entity.getWaypoint (spawnWaypoint);
		Actor actor = (Actor) Entity.create (PLATFORM, new short[] {
				PLATFORM, -1, (short) (worldPos.x >> 8), (short) (worldPos.y >> 8),
				8, 11, 0, 180,
				(short) owner2, (short) firstWaypoint });
		actor.dispatchEvent (-1, 0, 0);
		return actor;
	}
	
	/**
	 * Update and event handler for actors following a waypoint path.
	 */
	public final void handlePlatform (int code)
	{
		switch (code)
		{
		case -2:
		case -1:
			vars[0] = params[9];
			Coord worldPos = getWaypoint (vars[0]);
			vars[1] = worldPos.x;
			vars[2] = worldPos.y;
			vars[3] = worldPos.z;
			// Converts the waypoint duration to a tick count at 16 per 1000. A duration of 500
			// gives 8 ticks of waiting before the actor moves on.
			vars[4] = 16 * worldPos.duration / 1000;
			initMotion ();
			setState (0);
			break;
		case 0:
			anchorX = posX;
			anchorY = posY;
			switch (action)
			{
			case 0:
				// While waiting out the duration, flag 2 reports the outcome every tick and skips
				// movement.
				if (vars[4] > 0)
				{
					--vars[4];
					if (hasFlag (2))
					{
						reportOutcome (false);
						return;
					}
					break;
				}
				else if (moveToward (vars[1], vars[2], vars[3]))
				{
					// A next of -1 marks the end of the path.
					vars[0] = getWaypoint (vars[0]).next;
					if (vars[0] != -1)
					{
						Coord nextWaypoint = getWaypoint (vars[0]);
						vars[1] = nextWaypoint.x;
						vars[2] = nextWaypoint.y;
						vars[3] = nextWaypoint.z;
						vars[4] = 16 * nextWaypoint.duration / 1000;
					}
					else if (hasFlag (2))
					{
						if (hasFlag (4))
						{
							clearAllMotion ();
							setState (1);
						}
						else
						{
							OpcodeRewriter.hero.sendEvent (2025, -1, this);
							remove ();
						}
					}
					else
					{
						remove ();
					}
				}
				if (hasFlag (1))
				{
					if (vars[1] > posX && canMoveRight ())
					{
						faceRight ();
					}
					else if (vars[1] < posX && canMoveLeft ())
					{
						faceLeft ();
					}
				}
				// This skips reporting when the path end has just switched the actor to state 1
				// above.
				if (hasFlag (2) && action != 1)
				{
					reportOutcome (true);
				}
				break;
			}
			break;
		case 2:
			draw();
			break;
		case 5:
			fillFrameBox (bounds, 0);
			break;
		}
	}
	
	private void reportOutcome (boolean refreshBounds) {
		// Recomputes bounds through case 5 first, so the overlap test uses this tick's box.
		if (refreshBounds) {
			this.handlePlatform (5);
		}
		// Event 2024 fires only when the boxes overlap and hero is neither kind 14 nor in
		// action 62. Otherwise 2025 fires.
		if (Entity.boxesOverlap (bounds, OpcodeRewriter.hero.bounds) && OpcodeRewriter.hero.kind != 14
				&& OpcodeRewriter.hero.action != 62) {
			OpcodeRewriter.hero.sendEvent (2024, -1, this);
		} else {
			OpcodeRewriter.hero.sendEvent (2025, -1, this);
		}
	}
	final void handlePursuerBoss (int code, int arg1, int arg2)
	{
		switch (code)
		{
		case -2:
		case -1:
			setState (0);
			setAnimation (params[5], -1);
			dispatchEvent (5, -1, -1);
			break;
		case 0:
			tick ();
			updateBox (0);
			if (action != 9 && action != 3 && (action != 4 || OpcodeRewriter.hero.posX <= posX)
					&& action != 7 && action != 8) {
				if (Math.abs (OpcodeRewriter.hero.posY - posY) <= 40 << 8 && !OpcodeRewriter.hero.isUnderLowCover ())
					setState (2);
			}
			
			if (OpcodeRewriter.hero.action == 147) {
				OpcodeRewriter.hero.updateBox (0);
			}
			
			// This triggers on overlap, or when hero is within 80 units vertically and
			// crossed this actor's x from the right during this tick.
			if (action != 7 && !OpcodeRewriter.hero.isUnderLowCover () && (Entity.boxesOverlap (OpcodeRewriter.hero.bounds, bounds) || (Math.abs (OpcodeRewriter.hero.posY - posY) < 80 << 8 && (OpcodeRewriter.hero.anchorX > posX && OpcodeRewriter.hero.posX <= posX)))) {
				turnToward (OpcodeRewriter.hero);
				// Places this actor 40 units (2 * 20 << 8) from hero, on the side it came
				// from.
				moveTo (OpcodeRewriter.hero.posX + ((OpcodeRewriter.hero.posX < posX) ? 2
						: -2) * (20 << 8), posY);
				Engine.failLevel ();
			}
			switch (action)
			{
			case 0:
				break;
			case 1:
				flushPending ();
				break;
			case 2:
				updatePhysics ();
				break;
			case 3:
			case 4:
			case 5:
			case 9:
				flushPending ();
				break;
			case 6:
				if (phase >= 48 && OpcodeRewriter.hero.kind != 2) {
					OpcodeRewriter.hero.sendEvent (2028, -1, this);
					return;
				}
				break;
			case 7:
				if (OpcodeRewriter.hero.posX < posX) {
					phase = 0;
				}
				if (phase > 32) {
					if (OpcodeRewriter.hero.posX < posX)
						setState (4);
					else {
						setState (2);
					}
					return;
				}
				break;
			case 8:
				if (isAnimDone ()) {
					if (links[0].action == 1) {
						links[0].links[0].setState (2);
						links[0].setState (2);
						Engine.playSound (11);
					}
					if (OpcodeRewriter.hero.isUnderLowCover ()
							&& Entity.boxesOverlap (links[0].hitBox, OpcodeRewriter.hero.bounds)) {
						if (links[0].action == 3) {
							
							Engine.failLevel ();
							return;
						}
					} else {
						setState (2);
						return;
					}
				} else if (playsLeft > 0) {
					// Acts only once the last frame of the current animation has been reached.
					if (frame >= frames.frameCount (animId) - 1) {
						Engine.playSound (11);
						if (!(OpcodeRewriter.hero.isUnderLowCover ()
								&& (Entity.boxesOverlap (links[0].hitBox, OpcodeRewriter.hero.bounds)
								|| (links[0].links[0] != null && Entity.boxesOverlap (
										links[0].links[0].hitBox, OpcodeRewriter.hero.bounds))))) {
							setState (2);
						}
					}
				}
				break;
			}
			break;
		case 2:
			draw ();
			break;
		case 3:
			// stopShake runs only when the current action is 6 and arg2 (the new action) differs
			// from it. When arg2 equals action, the substituted value is never 6.
			if (((arg2 != action) ? action : -86065491) == 6) {
				stopShake();
			}
			break;
		case 4:
			switch (action)
			{
			case 0:
				clearAllMotion ();
				setAnimation (0, -1);
				break;
			case 1:
				setAnimThen (1, 2);
				break;
			case 2:
				if (!OpcodeRewriter.hero.isInFrontOf (this)) {
					turnAround ();
				}
				setVelocityFacing (2688, 0);
				setAnimation (2, -1);
				break;
			case 6:
				shakeCamera (1, 1, 53);
				setAnimation (4, -1);
				Engine.playSound (24);
				break;
			case 7:
				Engine.playSound (24);
				setAnimation (6, -1);
				break;
			case 8:
				Engine.playSound (24);
				setAnimation (7, 2);
				break;
			case 3:
				clearAllMotion ();
				if (pursuerBoss.links[2] != null && pursuerBoss.links[2].hasStateBit (1)) {
					setAnimThen (5, 9);
				} else if (OpcodeRewriter.hero.kind != 9
						&& Math.abs (OpcodeRewriter.hero.posY - posY) <= 80 << 8
						&& Engine.tileAt (OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY) != 7) {
					setAnimThen (5, 4);
				} else {
					setState (5);
				}
				break;
			case 5:
				// Only the low 16 bits of previousState are compared.
				if ((previousState & 0xFFFF) == 9) {
					turnAround ();
				}
				setAnimThen (3, 6);
				break;
			case 4:
				if ((previousState & 0xFFFF) == 9) {
					turnAround ();
				}
				if (OpcodeRewriter.hero.isCrouchAction () && links[0] != null && Entity.boxesOverlap (bounds, links[0].bounds)) {
					setState (8);
				} else {
					if (OpcodeRewriter.hero.posX > pursuerBoss.posX) {
						setAnimThen (1, 2);
					} else {
						setAnimation (1, -1);
					}
					Engine.playSound (24);
				}
				break;
			case 9:
				if (Math.abs(OpcodeRewriter.hero.posY - posY) > 80 << 8 && pursuerBoss.links[2].hasStateBit (1)) {
					setAnimThen (8, 5);
				} else
					setAnimThen (8, 4);
				break;
			}
			break;
		case 5:
			if (action == 0 || action == 6 || action == 8)
			{
				// Offsets are left, top, right, bottom relative to the position. Negative y is
				// above, so the bottom edge is at the actor's own y.
				bounds[0] = -20;
				bounds[1] = -90;
				bounds[2] = 25;
				bounds[3] = 0;
			}
			else
			{
				bounds[0] = -20;
				bounds[1] = -70;
				bounds[2] = 40;
				bounds[3] = 0;
			}
			updateBounds (bounds);
			break;
		case 0x802:
			setState (2);
			break;
		case 0x803:
			setState (3);
			break;
		case 0x804:
			setState (7);
			break;
		case 0x805:
			clearAllMotion ();
			setAnimThen (5, 4);
			break;
		}
	}
	
	/**
	 * Factory method to create a new actor with position, velocity and target.
	 */
	public static Actor createUnit (int x, int y, int vx,
			int vy, int ay, int projectileKind, int facing, int hitMask,
			boolean relativeToFacing, Entity shooter)
	{
		// The long form has one more slot after vy, which it never reads; it gets 0, and ay to
		// hitMask move one slot on.
		return createUnit (x, y, vx, vy, 0, ay, projectileKind,
				facing, hitMask, relativeToFacing, shooter);
	}
	public static Actor createUnit (int x, int y, int vx,
			int vy, int param5, int ay, int projectileKind, int facing,
			int hitMask, boolean relativeToFacing, Entity shooter)
	{
		short[] data = new short[10];
		data[0] = PROJECTILE;
		data[1] = -1;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[7] = (short) (shooter.getIndex () + 1);
		switch (projectileKind) {
		case 0:
			data[4] = 15;
			data[5] = 5;
			break;
		case 1:
			data[4] = 15;
			data[5] = 5;
			break;
		case 2:
			data[4] = 15;
			data[5] = 5;
			break;
		case 3:
			data[4] = 15;
			data[5] = 1;
			break;
		case 9:
			data[4] = shooter.params[4];
			data[5] = shooter.params[5];
			data[7] = 220;
			break;
		case 4:
			data[4] = 15;
			data[5] = 17;
			break;
		case 5:
			data[4] = 15;
			data[5] = 22;
			break;
		case 6:
			data[4] = 15;
			data[5] = 35;
			data[7] = 220;
			break;
		case 7:
			data[4] = 15;
			data[5] = 5;
			break;
		}
		data[6] = (short) projectileKind;
		data[8] = (short) facing;
		data[9] = (short) hitMask;
		Actor actor = (Actor) Entity.create (PROJECTILE, data);
		actor.hitMask = hitMask;
		actor.setFlag (hitMask);
		// data[8]: the shooter's facing, which setVelocityFacing mirrors the speed by
		actor.setFacing (facing);
		if (relativeToFacing)
		{
			actor.setVelocityFacing (vx, vy);
		}
		else
		{
			actor.setVelocity (vx, vy);
		}
		actor.setAccel (0, ay);
		// no action yet, so that its init's setState (0) enters action 0 (the strike's marker)
		actor.action = -86065491;
		actor.sendEvent (-1, 0, shooter);
		return actor;
	}
	
	final void handleProjectile (int command, int target, int param)
	{
		switch (command)
		{
		case -2:
		case -1:
			handleProjectile (5, -1, -1);
			// Kinds 4 to 7 and 9 get 0x20000 (box test in findInArea). Every other kind gets
			// 0x10000 (segment test).
			if (params[6] == 4) {
				setFlag (131072);
				setState (3);
			} else if (params[6] == 5) {
				setFlag (131072);
				setHold (params[5]);
				setState (1);
				updateBox (0);
			} else if (params[6] == 6) {
				setFlag (131072);
				setState (1);
			} else if (params[6] == 7) {
				setFlag (131072);
				storeOrigin ();
				setState (0);
			} else if (params[6] == 9) {
				setFlag (131072);
				storeOrigin ();
				setState (6);
			} else {
				setFlag (65536);
				setState (1);
			}
			anchorX = posX;
			anchorY = posY;
			break;
		case 0:
			// The anchor must be taken before updatePhysics, so that anchor-to-position spans
			// exactly this tick's movement for the swept test.
			anchorX = posX;
			anchorY = posY;
			if (action != 3 && action != 0)
			{
				updatePhysics ();
			}
			if (params[6] == 6 || params[6] == 7 || params[6] == 9)
			{
				updateBox (0);
			}
			switch (action)
			{
			case 0:
				if (params[6] == 7) {
					tick ();
					if (phase > 20) {
						posX = vars[0];
						posY = vars[1];
						updateBox (0);
						setState (1);
						return;
					}
				}
				break;
			case 1:
				if (params[6] == 5) {
					if (isAnimDone ()) {
						remove ();
					}
				}
				else if (Entity.isOnScreen (updateHitBox ())) {
					if (params[6] == 0) {
						int n = Engine.angleOf (velX, velY) * 360 / 256;
						// The cell index is wrapped modulo the 25 table entries, so any cell
						// selects a valid animation.
						n = toIndex (n) % arrowAnims.length;
						setAnimation (arrowAnims[n], -1);
					} else if (params[6] == 3) {
						if (Engine.tileAt (posX, posY) >= 9) {
							handleProjectile (2002, -1, -1);
							return;
						}
					} else if (params[6] == 6) {
						// Removes the actor once it has moved more than 140 units in +y past its
						// spawn row params[3], which is stored in whole units and shifted to match
						// posY.
						if (posY - (params[3] << 8) > 140 << 8) {
							handleProjectile (2002, -1, -1);
							return;
						}
					}
				} else {
					remove ();
				}
				break;
			case 2:
				if (isAnimDone ()) {
					remove ();
				}
				break;
			case 3:
				flushPending ();
				break;
			case 4:
				updateBox (0);
				if (posY >= vars[3])
				{
					setState (5);
					return;
				}
				break;
			case 5:
				if (isAnimDone ())
				{
					remove ();
				}
				break;
			case 6:
				// Clamps velY to at most 20 << 8, which is 5120.
				if (velY > 20 << 8) {
					velY = 20 << 8;
				}
			if (hitBox[1] > viewBox[3]) {
				remove ();
			}
			break;
			default:
				break;
		}
		break;
		case 2:
			if (params[6] == 2 || (params[6] == 7 && action == 1))
				break;
			draw();
			break;
		case 4:
			switch (action)
			{
			case 2:
				clearAllMotion ();
				Engine.playSound (28);
				setHold (0);
				break;
			case 0:
				if (params[6] == 7) {
					setAnimation (33, -1);
					clearFlag (131072);
				}
				break;
			case 1:
				if (params[6] == 7) {
					setAnimation (params[5], -1);
					setFlag (131072);
				}
				break;
			case 3:
				setAnimThen (params[5] + 1, 4);
				clearFlag (131072);
				break;
			case 4:
				setAnimation (params[5], -1);
				moveTo (vars[0], vars[1]);
				setFlag (131072);
				updateBox (0);
				break;
			case 5:
				setHold (params[5] + 2);
				moveTo (vars[2], vars[3]);
				clearAllMotion ();
				clearFlag (131072);
				shakeCamera (1, 1, 4);
				Engine.playSound (28);
				break;
			default:
				break;
			}
			break;
		case 5:
			if (params[6] == 4) {
				// Kind 4 stores absolute coordinates: a box 20 units wide and 40 units tall,
				// ending at posY. The other kinds pass offsets to updateBounds.
				bounds[0] = posX - 10 * 256;
				bounds[2] = posX + 10 * 256;
				bounds[1] = posY - 40 * 256;
				bounds[3] = posY;
			} else if (params[6] == 5) {
				updateHitBox ();
				Engine.copyRect (hitBox, bounds);
			} else if (params[6] == 6) {
				Entity.clearBox (bounds);
				bounds[0] = -20;
				bounds[1] = -20;
				bounds[2] = 20;
				bounds[3] = 0;
				updateBounds (bounds);
				break;
			} else if (params[6] == 7) {
				Entity.clearBox (bounds);
				bounds[0] = -10;
				bounds[1] = -20;
				bounds[2] = 10;
				bounds[3] = 0;
				updateBounds (bounds);
				break;
			} else if (params[6] == 9) {
				Entity.clearBox (bounds);
				bounds[0] = -10;
				bounds[1] = -20;
				bounds[2] = 20;
				bounds[3] = 0;
				updateBounds (bounds);
			} else {
				// The other kinds fly on and are hit along their path; their frame box, which the
				// on-screen test of action 1 reads, follows them.
				updateHitBox ();
			}
			break;
		default:
			if (command < 2000)
				break;
			// The && binds tighter than ||, so this branch runs for any 2001 and for 5001 only
			// when params[6] is 6.
			if (command == 2001 || command == 5001 && params[6] == 6) {
				if (params[6] == 1) {
					Entity s = spawnAt (13, 15, 6);
					if (velX < 0) {
						s.faceLeft ();
					}
					Engine.playSound (18);
					remove ();
				} else if (params[6] == 2 || params[6] == 7) {
					remove ();
				} else if (params[6] == 3) {
					setState (2);
					return;
				} else if (params[6] == 6) {
					setState (2);
					return;
				} else if (params[6] == 0) {
					remove ();
				}
			} else {
				switch (command)
				{
				case 2002:
					Engine.playSound (28);
					if (params[6] == 3) {
						spawnAt (13, 15, 0);
					} else if (params[6] == 6) {
						spawnAt (13, 15, 0);
					}
					remove ();
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Check area for collidable actors.
	 */
	static int findInArea (int mask, int[] box)
	{
		return findInArea(mask, box, null);
	}
	static int findInArea (int mask, int[] box, Entity victim)
	{
		for (int index = 0; index < Entity.entityCount; ++index)
		{
			Actor actor = (Actor) Entity.entities[index];
			// mask is a bit mask with one bit per kind. For example, params[6] of 3 matches only
			// when bit 3 (value 8) is set in mask.
			boolean valid = ((1 << actor.params[6]) & mask) != 0;
			if (valid) {
				Entity ref = victim;
				Actor candidate = actor;
				if (ref != null) {
					if (!((Actor) ref).isDead()) {
						switch (ref.typeId) {
						case HERO:
							valid = candidate.hasFlag (0x1);
							break;
						case SOLDIER:
						case GUNMAN:
						case BRAWLER:
							valid = candidate.hasFlag (0x2);
							break;
						default:
							break;
						}
					} else {
						valid = false;
					}
				}
			}
			boolean checkHit = false;
			// Actors flagged 0x20000 are tested by box overlap. Those flagged 0x10000 are tested
			// along the segment from the anchor to the current position, so fast movers cannot
			// skip past a thin box within one tick.
			if (actor.hasFlag (0x20000)) {
				checkHit = (valid && Entity.boxesOverlap (box, actor.bounds));
			} else if (actor.hasFlag (0x10000)) {
				checkHit = valid && Entity.segmentHitsRect (actor.anchorX,
						actor.anchorY, actor.posX, actor.posY, box[0],
						box[1], box[2] - box[0], box[3] - box[1]);
			}
			if (checkHit)
			{
				int state = actor.action;
				if ((mask & 0x100000) != 0) {
					for (int id = 20; id <= 20; id++) {
						if ((mask & 0x100000) == 0x100000) {
							actor.sendEvent (2001, -1, null);
						}
					}
				}
				// For kinds 6 and 3, a hit outside action 2 returns 0 at once, so the scan stops
				// without checking the actors after it.
				if (actor.params[6] == 6 || actor.params[6] == 3) {
					if (state != 2) {
						return 0;
					}
				}
				// A hit yields 0x40000, plus bit 0x80000 when hitMask carries it, so callers can
				// test for any nonzero value. A miss yields 0.
				return (actor.hitMask & 0x80000) | 0x40000;
			}
		}
		return 0;
	}
	
	final void handleGrabHandle (int code, int param1, int param2)
	{
		switch (code)
		{
		case -2:
			handleGrabHandle (5, -1, -1);
			break;
		case -1:
			setState (0);
			handleGrabHandle (5, -1, -1);
			break;
		case 0:
			tick ();
			switch (this.action)
			{
			case 0:
				// Requires phase above 4 as well as reach before switching to state 1 and sending
				// 2026.
				if (isInHeroReach () && phase > 4) {
					setState (1);
					OpcodeRewriter.hero.sendEvent (2026, -1, this);
					break;
				}
				break;
			case 1:
				if (hasFlag (1)) {
					if (isAnimDone ()) {
						Engine.playSound (11);
					}
					flushPending ();
					return;
				}
				if (!isInHeroReach ()) {
					setState (0);
					return;
				}
				break;
			case 2:
				flushPending ();
				break;
			}
			break;
		case 2:
			draw ();
			break;
		case 4:
			switch (this.action)
			{
			case 0:
				setAnimation (params[5], -1);
				break;
			case 1:
				if (hasFlag (1)) {
					setAnimThen (params[5] + 1, 2);
				}
				break;
			case 2:
				setAnimThen (params[5] + 2, 3);
				OpcodeRewriter.hero.sendEvent (2027, -1, this);
				break;
			case 3:
				setAnimation (params[5] + 3, -1);
				break;
			}
			break;
		case 5:
			Entity.clearBox (bounds);
			bounds[0] = -10;
			bounds[1] = -10;
			bounds[2] = 10;
			bounds[3] = 10;
			updateBounds (bounds);
		}
	}
	private boolean isInHeroReach () {
		Engine.copyRect (OpcodeRewriter.hero.bounds, tmpBox);
		// The copy of hero's box is cut at its vertical center, so only its upper half can
		// reach this actor.
		tmpBox[3] = centerYOf (OpcodeRewriter.hero.bounds);
		return Entity.boxesOverlap (tmpBox, bounds);
	}


    final void handleCarrier(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                setState(0);
                dispatchEvent(5, -1, -1);
                // params[8] names the carried entity. Event 0 uses links[0] without a null check,
                // so this lookup must resolve.
                links[0] = Entity.findById(params[8]);
                return;

            case 0:
                // The linked entity is carried along with this one
                links[0].moveTo(posX, posY);
                switch (action) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        updatePhysics();
                        updateBox(0);
                        // 131072 is bit 17. While it is set, the stage ends once hitBox[0] passes
                        // viewBox[2].
                        if (Engine.isFlagSet(131072)) {
                            updateBox(-1);
                            if (hitBox[0] > viewBox[2]) {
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
                        clearAllMotion();
                        setAnimation(params[5], -1);
                        return;
                    case 1:
                        setAnimation(params[5] + 2, -1);
                        // This equals params[9] * 128 for either sign, which is half a pixel per
                        // unit in 1/256 units. For example, 5 gives 640 and -3 gives -384.
                        setVelocityFacing((params[9] % 2 == 0 ? 0 : 128) + (params[9] >> 1 << 8), 0);
                        break;
                    case 2: {
                        // Uses the same half-pixel scaling as action 1, taken from params[10].
                        int speed = (params[10] % 2 == 0 ? 0 : 128) + (params[10] >> 1 << 8);
                        setAnimation(params[5] + 1, -1);
                        setVelocityFacing(speed, 0);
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
                    Entity.clearBox(bounds);
                    if (hasFlag(1)) {
                        bounds[0] = -90;
                        bounds[1] = -70;
                        bounds[2] = -30;
                        bounds[3] = -30;
                        updateBounds(bounds);
                        return;
                    }
                    bounds[0] = -80;
                    bounds[1] = -50;
                    bounds[2] = 0;
                    bounds[3] = -20;
                    updateBounds(bounds);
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
                dispatchEvent(5, p1, p2);
                return;

            case 0:
                tick();
                switch (action) {
                    case 0: {
                        OpcodeRewriter player = OpcodeRewriter.hero;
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
                                player.setPosX(left + 5120);
                            } else if (player.posX > right - 5120) {
                                player.setPosX(right - 5120);
                            }
                        }
                        break rope;
                    }

                    case 1: {
                        OpcodeRewriter player = OpcodeRewriter.hero;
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
                            if (player.velX < 0) {
                                if (player.posX <= left) {
                                    player.setPosX(left);
                                    player.velX = 0;
                                    if (player.action == 222) {
                                        player.setAnimation(60, -1);
                                    } else {
                                        player.setAnimation(12, -1);
                                    }
                                }
                            } else if (player.velX > 0 && player.posX >= right) {
                                player.setPosX(right);
                                player.velX = 0;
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
                        int sagX = centerXOf(OpcodeRewriter.hero.bounds);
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
                        OpcodeRewriter.hero.setState(11, 221);
                        OpcodeRewriter.hero.setAnimation(60, -1);
                        int centerY = centerYOf(OpcodeRewriter.hero.updateBox(-1));
                        // The player keeps the x where he caught the rope (clamped inside its
                        // ends above). Y is the centre of the player's collision box.
                        OpcodeRewriter.hero.moveTo(OpcodeRewriter.hero.posX, centerY);
                        OpcodeRewriter.hero.clearAllMotion();
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 5:
                // bounds is local and in pixels, while hitBox is absolute and in 1/256 units.
                // Facing left mirrors only bounds.
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = params[4];
                bounds[3] = params[5];

                if (isFacingLeft()) {
                    bounds[0] = -params[4];
                    bounds[2] = 0;
                }

                updateBounds(bounds);

                updateHitBox();

                hitBox[0] = posX;
                hitBox[1] = posY;
                hitBox[2] = posX + (params[4] << 8);
                hitBox[3] = posY + (params[5] << 8);
                return;

            default:
                break;
        }
    }

    /**
     * Rock-fall zone. Batches of rocks are thrown while the player overlaps the area.
     */
    final void handleRockZone(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                // The area is built first because action 0 tests overlap against it.
                handleRockZone(5, -1, -1);
                setState(0);

                vars[0] = params[10];
                vars[1] = params[11];
                return;

            case 0:
                switch (action) {
                    case 0:
                        if (Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
                            setState(1);
                            return;
                        }
                        break;

                    case 1:
                        // vars[2] counts ticks and vars[1] is the interval, so a batch is thrown
                        // every vars[1] ticks. vars[0] is reused as the batch size.
                        if (vars[2] >= vars[1]) {
                            vars[0] = Engine.randomRange(1, params[10] + 1);

                            if (OpcodeRewriter.hero.rockProbe == null) {
                                // A single probe is made once, kept on the player, and reused for
                                // every trajectory.
                                OpcodeRewriter.hero.rockProbe = createUnit(0, 0, 0, 0, 0, 0, 0, 0x30 | orientation & 1, 0, true, this);
                            }

                            Actor probe = OpcodeRewriter.hero.rockProbe;

                            for (int i = 0; i < vars[0]; i++) {
                                // `+` binds tighter than `<<`, so the camera position and the
                                // random pixel offset are added first and then shifted into 1/256
                                // units together.
                                int startX = cameraX + Engine.randomRange(Engine.leftEdge, Engine.width) << 8;
                                int startY = cameraY << 8;
                                probe.moveTo(startX, startY);
                                probe.setVelocity(-1792, 3840);
                                probe.setAccel(0, 512);

                                // Advance the probe until it passes the bottom of the area
                                while (probe.posY <= bounds[3]) {
                                    probe.anchorX = probe.posX;
                                    probe.anchorY = probe.posY;
                                    probe.updatePhysics();
                                }

                                int hitY = bounds[3];
                                // Interpolating linearly between the anchor and the probe gives
                                // the X where the path crosses bounds[3].
                                int hitX = (hitY - probe.anchorY) * (probe.posX - probe.anchorX) / (probe.posY - probe.anchorY) + probe.anchorX;

                                // The rock starts at that crossing with the probe's velocity and
                                // acceleration. Its vars[0..3] record the start point and the
                                // crossing point.
                                Entity rock = createUnit(hitX, hitY, -1792, 3840, 0, 512, 4, 12, 3, true, this);
                                rock.vars[0] = startX;
                                rock.vars[1] = startY;
                                rock.vars[2] = hitX;
                                rock.vars[3] = hitY;
                            }
                            vars[2] = 0;
                        }

                        vars[2]++;

                        if (!Entity.boxesOverlap(OpcodeRewriter.hero.bounds, bounds)) {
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
                Entity.clearBox(bounds);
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

    // Swinging chain; vars[1] holds the angle, vars[0] its angular speed. The angle is measured from
    // straight down, so x takes sin(angle) and y sin(rightAngle - angle)
    final void handleChain(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                // vars[4] is the link count, vars[3] is the last link of the swing, vars[9] counts
                // the rigid links above the swing, and vars[8] is the angle limit before shifting
                // by 8.
                vars[4] = params[8];
                vars[0] = 0;
                vars[1] = 0;
                vars[9] = 0;

                links[0] = Entity.findById(params[10]);
                initChainBox();

                handleChain(5, -1, -1);

                vars[5] = 5;
                vars[6] = 2;
                vars[8] = 32;
                vars[7] = 1;

                // A chain linked to a type 24 entity is one of a pair. It starts tilted ±16384
                // toward its partner and enters action 2. Any other link gives a single chain with
                // a narrower limit. With no link, no state is set here.
                if (links[0] != null) {
                    if (links[0].typeId == CHAIN) {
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
                tick();

                switch (action) {
                    case 0:
                        stepPendulum();

                        if (OpcodeRewriter.hero.kind == 2 && OpcodeRewriter.hero.links[4] != this && phase >= 8) {
                            Entity player = OpcodeRewriter.hero;
                            int targetStep;

                            // The player cannot grab while above the pivot.
                            if (player.posY < posY) {
                                targetStep = -1;
                            } else {
                                int[] playerBox = player.updateBox(0);
                                if (Entity.boxesOverlap(hitBox, playerBox) && bounds[3] > 1) {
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
                        clampAngle();
                        return;

                    case 1:
                        if (OpcodeRewriter.hero.kind == 14) {
                            setState(0);
                            return;
                        }
                        stepPendulum();

                        if (OpcodeRewriter.hero.links[4] == this) {
                            OpcodeRewriter.hero.sendEvent(2036, -1, this);
                        }

                        if (OpcodeRewriter.hero.links[4] == this) {
                            placeAtSwingEnd(OpcodeRewriter.hero);
                        }

                        // A type 25 weight hangs at the chain's end. Its position adds the rigid
                        // part, then the swing along the angle, then the remaining vars[4] -
                        // vars[3] links straight down.
                        if (links[0] != null && links[0].typeId == CARGO) {
                            Actor weight = links[0];
                            weight.anchorX = weight.posX;
                            weight.anchorY = weight.posY;
                            int rigidLength = vars[9] * params[9] << 8;
                            int swingLength = (vars[3] - vars[9]) * params[9];
                            int angle = vars[1] >> 8;
                            int offsetX = swingLength * Engine.sin(angle);
                            int offsetY = swingLength * Engine.sin(Engine.rightAngle - angle);

                            weight.moveTo(posX + offsetX, posY + offsetY + rigidLength + ((vars[4] - vars[3]) * params[9] << 8));
                        }
                        clampAngle();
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
                            links[0].setState(0);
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
                setDrawPosition(toDrawX(posX), toDrawY(posY));
                int angle = vars[1] >> 8;
                int deltaX = params[9] * Engine.sin(angle);
                int deltaY = params[9] * Engine.sin(Engine.rightAngle - angle);
                int swingEnd = vars[3];
                int linkCount = vars[4];
                int rigidLinks = vars[9];

                int startX = screenX << 8;
                int startY = screenY << 8;

                // With no horizontal step, the angled run is skipped, except at index 1 when there
                // are no rigid links.
                if (deltaX == 0) {
                    swingEnd = 1;
                }

                frames.drawFrame(Engine.graphics, params[5], 0, screenX, screenY, orientation & 3, 0, 0);

                startY += params[9] << 8;

                // Links hanging straight down
                int lineIndex;
                for (lineIndex = 1; lineIndex <= rigidLinks; lineIndex++) {
                    frames.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, orientation & 3, 0, 0);
                    startY += params[9] << 8;
                }

                // Links following the swing angle
                for (; lineIndex <= swingEnd; lineIndex++) {
                    frames.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, orientation & 3, 0, 0);
                    startX += deltaX;
                    startY += deltaY;
                }

                // Outside action 2, a chain with no weight at its end (unlinked, or one of a pair)
                // draws four extra links; a weight hangs at the end of vars[4] links.
                if (action != 2 && (links[0] == null || links[0].typeId == CHAIN)) {
                    linkCount += 4;
                }

                // Remaining links hanging straight down
                for (; lineIndex <= linkCount; lineIndex++) {
                    frames.drawFrame(Engine.graphics, params[5], 0, startX >> 8, startY >> 8, orientation & 3, 0, 0);
                    startY += params[9] << 8;
                }
                return;
            }

            case 4:
                switch (action) {
                    case 0:
                        handleChain(5, -1, -1);
                        return;

                    case 1:
                        // On grab, the swing is pushed toward the player's facing by 256 in angle
                        // and 512 in speed.
                        if (OpcodeRewriter.hero.isFacingLeft()) {
                            vars[1] -= 256;
                            vars[0] -= 512;
                        } else {
                            vars[1] += 256;
                            vars[0] += 512;
                        }

                        placeAtSwingEnd(OpcodeRewriter.hero);
                        OpcodeRewriter.hero.sendEvent(2037, -1, this);
                        break;

                    default:
                        break;
                }
                return;

            case 5:
                Engine.copyRect(hitBox, bounds);
                // This raises the bottom edge by four link lengths. For example, params[9] = 8
                // gives 8192.
                bounds[3] -= params[9] << 8 << 2;
                return;

            default:
                // Event 2001 sets Entity.signal only while in action 2.
                if (event == 2001 && action == 2) {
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
    private void stepPendulum() {
        if (vars[0] != 0 || vars[1] != 0) {
            vars[1] += vars[0] << 1;
            // vars[1] / 256 truncates toward zero, whereas >> 8 elsewhere rounds down. For
            // example, -300 gives -1 here and -2 there.
            vars[0] -= Engine.sin(vars[1] / 256) << 1;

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
    private void placeAtSwingEnd(Entity target) {
        int rigidLength = vars[9] * params[9] << 8;
        int swingLength = (vars[3] - vars[9]) * params[9];
        int angle = vars[1] >> 8;
        int deltaX = swingLength * Engine.sin(angle);
        int deltaY = swingLength * Engine.sin(Engine.rightAngle - angle);

        target.posX = posX + deltaX;
        target.posY = posY + deltaY + rigidLength;
    }

    /**
     * Limits the angle vars[1] to ±(vars[8] << 8) and stops the swing at the limit. For example,
     * vars[8] = 32 gives ±8192.
     */
    private void clampAngle() {
        if (vars[1] < -(vars[8] << 8)) {
            vars[1] = -(vars[8] << 8);
            vars[0] = 0;
        }

        if (vars[1] > vars[8] << 8) {
            vars[1] = vars[8] << 8;
            vars[0] = 0;
        }

        // When both angle and speed are within 64, they snap to rest, which also makes stepPendulum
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
    final void handleFloorTrap(int event, int p1, int p2) {
        switch (event) {
            case -2:
            case -1:
                setState(0);
                updateBox(0);
                return;

            case 0:
                switch (action) {
                    case 0:
                        if (Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            setState(1);
                        }
                        break;

                    case 1:
                        flushPending();
                        break;

                    case 2:
                        flushPending();
                        if (Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            OpcodeRewriter.hero.raiseFlag(16384);
                        }
                        break;

                    case 3:
                        if (Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            OpcodeRewriter.hero.raiseFlag(16384);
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
                        setAnimThen(params[5] + 1, 2);
                        break;

                    case 2:
                        // The strike hits an already-overlapping player once on entry. Action 2's
                        // update then repeats the hit on every tick of overlap.
                        setAnimThen(params[5] + 2, 3);
                        Engine.playSound(11);

                        if (Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2040, -1, this);
                            OpcodeRewriter.hero.raiseFlag(16384);
                        }
                        break;

                    case 3:
                        setAnimation(params[5] + 3, -1);

                        if (Entity.boxesOverlap(bounds, OpcodeRewriter.hero.bounds)) {
                            OpcodeRewriter.hero.raiseFlag(16384);
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 5:
                fillFrameBox(bounds, 0);
                return;

            default:
                break;
        }
    }

    // State handlers for actors, plus the helpers that spawn, link and clear their child actors.
    private static int scratchValue;

    /**
     * Dispatches on event: -2 and -1 set up, 0 runs one tick, 2 draws, 4 enters the current
     * action, and 5 sets the hit box.
     */
    final void handleDuelNpc(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
                clearVelocityX();
                // links[0] is looked up from the id in params[8]; state 1 needs a linked Actor
                // that is present, not removed and not dead, otherwise state 0.
                this.links[0] = Entity.findById(this.params[8]);
                if (this.links[0] != null && !this.links[0].isRemoved() && !this.links[0].isDead()) {
                    setState(1);
                    return;
                }
                setState(0);
                return;
            case -1:
                clearVelocityX();
                resetTimers();
                setPhase(0);
                setFlag(2097152);
                setState(1);
                this.links[0] = Entity.findById(this.params[8]);
                return;
            case 0: {
                if (this.velX != 0) {
                    // look ahead at head height
                    int headProbeX = this.posX + (this.velX > 0 ? 5120 : -5120);
                    int headProbeY = this.posY - 5120;
                    // A trace value of 9 or more at head height counts as blocked. Both look-ahead
                    // checks run on the same tick, and each picks state 0 only when the low 16
                    // bits of previousState are zero and action is not 6.
                    if (Engine.tileAt(headProbeX, headProbeY) >= 9) {
                        if ((this.previousState & 0xffff) == 0 && this.action != 6) {
                            setState(0);
                        } else {
                            setState(3);
                        }
                    }
                    // look ahead below the feet
                    int footProbeX = this.posX + (this.velX > 0 ? 2560 : -2560);
                    int footProbeY = this.posY + 2560;
                    // Below the feet the test is reversed: a value under 9 means no footing ahead.
                    if (Engine.tileAt(footProbeX, footProbeY) < 9) {
                        if ((this.previousState & 0xffff) == 0 && this.action != 6) {
                            setState(0);
                        } else {
                            setState(3);
                        }
                    }
                }
                this.updatePhysics();
                this.updateBox(0);

                // An opponent id that did not resolve leaves links[0] empty: the NPC then only
                // stands.
                Actor enemy = this.links[0];
                if (enemy == null) {
                    return;
                }

                if (enemy.isDead() && this.action != 0 && this.action != 5) {
                    setState(0);
                }

                // when the two drift too far apart, put both back on their spawn points
                if (OpcodeRewriter.hero.kind != 14 && !enemy.isDead() && enemy.kind == 0 && Math.abs(enemy.posX - this.posX) > 15360) {
                    enemy.posX = enemy.params[2] << 8;
                    enemy.posY = enemy.params[3] << 8;
                    enemy.attributes = enemy.params[6] | 0x20000;
                    this.posX = this.params[2] << 8;
                    this.posY = this.params[3] << 8;
                    this.attributes = this.params[6] | 0x20000;
                    setState(1);
                }

                switch (this.action) {
                    case 0:
                        if (enemy.isDead()) {
                            // When the event is not handled, state 5 is entered unless the low 16
                            // bits of previousState already equal 5. In that case the flag is toggled and
                            // 5 is re-entered only once timer reaches 1000.
                            if (!this.keepsStanding(1)) {
                                if ((this.previousState & 0xffff) != 5) {
                                    setState(5);
                                    break;
                                }
                                if (this.timer >= 1000) {
                                    this.turnAround();
                                    setState(5);
                                }
                            }
                            break;
                        }
                        if (enemy.kind == 1) {
                            setState(6);
                            this.turnAround();
                            break;
                        }
                        if (this.timer >= 1000) {
                            if (enemy.typeId == SOLDIER) {
                                // The check below runs on the same tick, after this branch may
                                // have changed enemy.action.
                                if (enemy.action != 7 && enemy.kind == 5) {
                                    if (Engine.randomRange(0, 2) <= 0) {
                                        enemy.setState(5, 7);
                                    } else {
                                        setState(1);
                                    }
                                }

                                if (enemy.action == 7 && enemy.kind == 5) {
                                    enemy.fillFrameBox(Entity.sharedBuffer, 1);
                                    if (!Entity.hasHit(Entity.sharedBuffer)) {
                                        setState(2);
                                    }
                                }
                                break;
                            }
                            // Draws below 50 pick state 2 and all others pick state 1.
                            if (Engine.randomRange(0, 100) < 50) {
                                setState(2);
                                break;
                            }
                            setState(1);
                        }
                        break;
                    case 1:
                        if (enemy.typeId != GUNMAN && enemy.kind == 5) {
                            this.fillFrameBox(Entity.sharedBuffer, 1);
                            if (!Entity.hasHit(Entity.sharedBuffer)) {
                                this.links[0].setState(5, 18);
                            }
                        }

                        this.flushPending();
                        break;
                    case 2:
                    case 7:
                        this.flushPending();
                        break;
                    case 4:
                        // Case 4 deliberately falls through so that flushPending runs in both
                        // actions 4 and 3.
                        if (Math.abs(enemy.posX - this.posX) < 20480) {
                            setState(6);
                            this.turnAround();
                        }
                        // falls through
                    case 3:
                        this.flushPending();
                        break;
                    case 5:
                        if (this.timer >= 3000) {
                            setState(0);
                        }
                        break;
                    case 6:
                        // State 6 is entered under 20480 apart and left only beyond 35840. The gap
                        // keeps it from flipping on every tick.
                        if (Math.abs(enemy.posX - this.posX) > 35840) {
                            setState(3);
                        }
                        break;
                    default:
                        break;
                }

                // A hit with bit 0x40000 or 0x80000 set forces action 7. The action test stops it
                // from re-entering every tick.
                if (this.action != 7 && (findInArea(1048592, this.bounds, null) & 0xc0000) != 0) {
                    setState(7);
                }

                this.tick();
                return;
            }
            case 2:
                this.setDrawPosition(this.screenX, this.screenY);
                // Draw mode is turned off only for this draw and is always set back to true
                // afterwards.
                this.setBlend(false);
                this.draw();
                this.setBlend(true);
                return;
            case 4:
                // entering a new action
                switch (this.action) {
                    case 0:
                        clearVelocityX();
                        if (this.links[0] != null && !this.links[0].isRemoved() && !this.links[0].isDead()) {
                            this.setAnimation(25, -1);
                            break;
                        }
                        this.setAnimation(23, -1);
                        break;
                    case 1:
                        clearVelocityX();
                        this.setAnimThen(this.params[5], 0);
                        break;
                    case 2:
                        clearVelocityX();
                        this.setAnimThen(26, 0);
                        break;
                    case 3:
                        clearVelocityX();
                        this.turnToward(this.links[0]);
                        this.setAnimThen(9, 4);
                        // Each entry into action 3 costs the target 32 health, and the target is
                        // sent to state 20 once its health is at or below zero.
                        this.links[0].adjustHealth(-32);
                        if (this.links[0].getHealth() <= 0) {
                            this.links[0].setState(20);
                        }
                        break;
                    case 4:
                        this.setAnimThen(14, 3);
                        break;
                    case 5:
                        this.setAnimation(1, -1);
                        this.setVelocityFacing(1024, 0);
                        break;
                    case 6:
                        this.setAnimation(2, -1);
                        this.setVelocityFacing(-1536, 0);
                        break;
                    case 7:
                        this.clearAllMotion();
                        this.setAnimThen(17, 8);
                        break;
                    case 8:
                        this.remove();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                Entity.clearBox(this.bounds);
                // The box spans -9..9 horizontally, 18 wide, and 58 tall with its bottom edge at
                // the origin.
                this.bounds[0] = -9;
                this.bounds[1] = -58;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                this.updateBounds(this.bounds);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes ent's hit box first. Depths must differ by less than 1024 (exclusive), and the
     * boxes must overlap.
     */
    private boolean overlapsBox(int[] area, int unusedFlag, Entity ent) {
        ent.updateHitBox();
        return Math.abs(this.posZ - ent.posZ) < 1024 && Entity.boxesOverlap(area, ent.hitBox);
    }

    /**
     * Unlike overlapsBox, the depth test here is inclusive (<= 1024), while x must lie strictly
     * between hitBox[0] and hitBox[2].
     */
    private static boolean insideBounds(int x, int z, Entity ent) {
        ent.updateHitBox();
        return Math.abs(ent.posZ - z) <= 1024 && x > ent.hitBox[0] && x < ent.hitBox[2];
    }

    /**
     * Builds a 21-entry parameter array with untouched entries left at zero. spawnZ is stored
     * unscaled, so 51200 becomes 203's neighbour entry value 200.
     */
    public static Actor createShip(int spawnX, int spawnY, int spawnZ,
                                   int extra1, int extra2, int extra3) {
        short[] data = new short[21];
        data[0] = RAIL_OBJECT;
        data[1] = -1;
        data[2] = 203;
        data[3] = (short) (spawnZ >> 8);
        data[4] = 33;
        data[5] = 0;
        data[6] = 1;
        data[7] = 4;
        data[8] = 50;
        data[9] = 100;
        data[10] = 1;
        data[11] = 0;
        data[12] = 0;
        Actor act = (Actor) Entity.create(RAIL_OBJECT,
                data);
        act.dispatchEvent(-1, -1, -1);
        return act;
    }

    public final void handleRailObject(int event, int arg1, int arg2) {
        switch (event) {
            case -2:
            case -1:
                // Setup copies params[12], [3] and [11] into posY, posZ and velZ, each shifted
                // left by 8.
                this.animId = this.params[5];
                this.setScale(this.params[9]);
                this.posY = this.params[12] << 8;
                this.posZ = this.params[3] << 8;
                this.velZ = this.params[11] << 8;
                this.setState(1);
                return;
            case 0:
                switch (this.action) {
                    case 1:
                        // params[10] picks the variant: 0 pushes carried items and
                        // OpcodeRewriter.hero away, 2 and 3 home in on a fixed point, and 1
                        // only offsets velZ.
                        if (this.params[10] == 0) {
                            for (int i = 0; i < OpcodeRewriter.carriedItems.length; ++i) {
                                Entity e = OpcodeRewriter.carriedItems[i];
                                if (e != null && this.overlapsBox(this.updateHitBox(), 0, e)) {
                                    e.sendEvent(2005, -1, null);
                                }
                            }

                            if (this.overlapsBox(this.updateHitBox(), 0, OpcodeRewriter.hero)) {
                                if (OpcodeRewriter.hero.screenX >= this.screenX && !OpcodeRewriter.chasePaused) {
                                    OpcodeRewriter.hero.velX = OpcodeRewriter.hero.vars[53];
                                }

                                // Both comparisons are inclusive. At equal screenX both run, and
                                // the negative push set second wins.
                                if (OpcodeRewriter.hero.screenX <= this.screenX && !OpcodeRewriter.chasePaused) {
                                    OpcodeRewriter.hero.velX = -OpcodeRewriter.hero.vars[53];
                                }
                                // The event is sent on every overlap, even while chasePaused.
                                OpcodeRewriter.hero.sendEvent(2047, 64, this);
                            }

                            this.separateFrom(this);
                        }

                        if ((this.params[10] == 2 || this.params[10] == 3) && this.overlapsBox(this.updateHitBox(), 0, OpcodeRewriter.hero)) {
                            this.setState(2);
                        }
                        break;
                    case 2:
                        if (this.params[10] == 2 || this.params[10] == 3) {
                            this.velZ = 0;
                            this.posZ = cameraZ + 5120;
                            // home in on the fixed target point
                            int angle = Engine.angle(76800 - this.posX, 48128 - this.posY);
                            this.velX = Engine.sin(angle) * 7680 >> 8;
                            this.velY = Engine.sin(Engine.rightAngle - angle) * 7680 >> 8;
                            if (Entity.distance(this.posX, this.posY, 76800, 48128) <= 30) {
                                this.setState(3);
                            }
                        }
                        break;
                    case 3:
                        // Only variant 2 counts a hit and plays a sound; variant 3 just stops.
                        if (this.params[10] == 2) {
                            collectItem(1);
                            Engine.playSound(6);
                        }
                        this.velX = 0;
                        this.velY = 0;
                        this.remove();
                        break;
                    default:
                        break;
                }

                // After remove() the rest of this tick still runs, including moveByVelocity.
                // Scenery (variant 1) builds no box of its own, so the test gets a fresh one.
                this.updateHitBox();
                if (this.isOffscreen() || this.parentId == -1 && this.posZ < cameraZ) {
                    this.remove();
                }

                // Variant 1 sits 256 below the other variants' velZ, and followerRef keeps
                // its own velZ.
                if (this.params[10] == 1) {
                    this.velZ = OpcodeRewriter.hero.velZ - OpcodeRewriter.hero.vars[54] - 256;
                } else if (this != followerRef) {
                    this.velZ = OpcodeRewriter.hero.velZ - OpcodeRewriter.hero.vars[54];
                }

                this.moveByVelocity();
                return;
            case 2: {
                this.setScale(this.project());
                int countdownValue = this.getCountdown();
                // shownValue is used only in modes 3 and 6. It is reset to -1 after drawing so it
                // does not carry into the next draw.
                if ((Engine.gameMode == 3 || Engine.gameMode == 6) && (countdownValue > 0 && countdownValue != 100)) {
                    this.shownValue = countdownValue;
                }

                this.draw();
                this.shownValue = -1;
                break;
            }
            case 4:
                switch (this.action) {
                    case 0:
                        return;
                    case 1:
                        if (this.params[10] == 2 || this.params[10] == 3) {
                            this.velX = 0;
                            this.velY = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                return;
            default:
                break;
        }
    }

    public static void resolveHeroShots() {
        // shotPoints holds pairs. projectX of a pair, shifted by 8, gives the x tested
        // against each carried item, and the second entry gives the depth.
        for (int i = 0; i < OpcodeRewriter.shotPoints.length; i += 2) {
            for (int j = 0; j < OpcodeRewriter.carriedItems.length; j++) {
                if (OpcodeRewriter.carriedItems[j] != null
                        && insideBounds(projectX(OpcodeRewriter.shotPoints[i], OpcodeRewriter.shotPoints[i + 1]) << 8, OpcodeRewriter.shotPoints[i + 1], OpcodeRewriter.carriedItems[j])
                        && !OpcodeRewriter.chasePaused) {
                    // Only items with params[14] of 0 or 2 get event 2004, but the slot is
                    // released for every overlapping item.
                    if (OpcodeRewriter.carriedItems[j].params[14] == 0 || OpcodeRewriter.carriedItems[j].params[14] == 2) {
                        OpcodeRewriter.carriedItems[j].sendEvent(2004, -1, null);
                    }

                    OpcodeRewriter.releaseShotPoint(OpcodeRewriter.shotPoints[i]);
                }
            }
        }

        for (int i = 0; i < OpcodeRewriter.shotPoints.length; i += 2) {
            // Any pair with both entries still nonzero spawns scaled entity 4/33 there, plays
            // sound 21 and releases the slot.
            if (OpcodeRewriter.shotPoints[i] != 0 && OpcodeRewriter.shotPoints[i + 1] != 0) {
                Entity effect = OpcodeRewriter.hero.spawnAt(4, 33, 0);
                effect.dispatchEvent(-1, 0, 0);
                effect.moveTo(OpcodeRewriter.shotPoints[i], 0, OpcodeRewriter.shotPoints[i + 1]);
                effect.setScale(65536);
                Engine.playSound(21);
                OpcodeRewriter.releaseShotPoint(OpcodeRewriter.shotPoints[i]);
            }
        }
    }

    /**
     * Works on parent's slots, not this. It creates links[5] only when empty, placing it at
     * links[4] when present, and returns whether a new child was made.
     */
    private boolean spawnChild(Actor parent) {
        if (parent.links[5] == null) {
            parent.links[5] = spawnLinked(parent.links[6], null, 5, 15, 30, false);
            parent.links[5].setScale(262144);
            if (parent.links[4] != null) {
                parent.links[5].moveTo(parent.links[4].posX, parent.links[4].posY, parent.links[4].posZ);
            }

            return true;
        } else {
            return false;
        }
    }

    private void removeChild() {
        // The slot is nulled after remove(), so repeated calls do nothing.
        if (this.links[5] != null) {
            this.links[5].remove();
            this.links[5] = null;
        }
    }

    private void clearPrimary() {
        if (this.links[4] != null) {
            this.links[4].remove();
            this.links[4] = null;
        }
    }

    private void fadeChildren() {
        // Sets flag 16 on each child that exists; empty slots are skipped.
        if (this.links[4] != null) {
            this.links[4].setFlag(16);
        }

        if (this.links[5] != null) {
            this.links[5].setFlag(16);
        }
    }

    public static boolean clampToLeft(Actor actor) {
        if (actor.posX <= OpcodeRewriter.cameraMinX) {
            // The edge plus the current velX is applied before velX is zeroed. Swapping the two
            // lines would drop the offset.
            actor.posX = OpcodeRewriter.cameraMinX + actor.velX;
            actor.velX = 0;
            return true;
        } else {
            return false;
        }
    }

    public static boolean clampToRight(Actor actor) {
        if (actor.posX >= OpcodeRewriter.cameraMaxX) {
            actor.posX = OpcodeRewriter.cameraMaxX + actor.velX;
            actor.velX = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handlers dispatch on event: -2 and -1 initialise, 0 ticks, 2 draws, 4 runs setup for the current
     * action, 5 rebuilds bounds, and 2001 and above handle messages. Positions and speeds are fixed
     * point with 8 fractional bits.
     */

    public final void handlePursuer(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            // initialise from the spawn parameters
            this.handlePursuer(5, -1, -1);
            this.setMode(-1);
            this.vars[2] = -1;
            this.animId = this.params[5];
            this.setScale(this.params[9]);
            // Spawn parameters are whole units, while positions and speeds keep 8 fractional bits,
            // so a params[3] of 10 gives a posZ of 2560.
            this.posY = this.params[18] << 8;
            this.posZ = this.params[3] << 8;
            this.velZ = this.params[17] << 8;
            this.velX = 0;
            this.setHealth(this.params[19]);
            this.setMaxHealth(this.params[19]);
            this.setState(0);
            // Later ticks dereference links[6] without a null check, so it starts at
            // OpcodeRewriter.hero.
            this.links[6] = OpcodeRewriter.hero;
            return;
        case 0:
            switch (this.action) {
            case 0:
                // params[11] is divided before the shift, so the remainder is lost: a params[11]
                // of 12 gives 2 << 8 = 512.
                if ((this.params[14] == 0 || this.params[14] == 2) && this.posZ + ((this.params[11] / 5) << 8) < this.links[6].posZ)
                {
                    this.setState(1);
                    this.velX = (this.params[15]) << 8;
                }
                if (this.params[14] == 1) {
                    if (this.hasFlag(8))
                    {
                        this.velZ = OpcodeRewriter.hero.velZ - OpcodeRewriter.hero.vars[54];
                    } else {
                        if (this.posZ + (((this.params[11]) / 5) << 8) < this.links[6].posZ)
                        {
                            this.velZ = this.params[16] << 8;
                            this.velX = this.params[15] << 8;
                        }
                    }
                }
                break;
            case 1:
                // State 1 speeds up by a twentieth of hero's velZ until it is within 64
                // of the target's speed. It is forced to -64 when the target is not moving
                // forward, and it switches to state 3 once it is more than 512 behind.
                if (this.velZ < this.links[6].velZ - 64)
                {
                    this.velZ += OpcodeRewriter.hero.velZ / 20;
                }
                if (this.links[6].velZ <= 0)
                {
                    this.velZ = -64;
                }
                if (this.posZ < this.links[6].posZ - 512)
                {
                    this.velZ = 0;
                    this.setState(3);
                }
                break;
            case 2:
                this.links[0].fillFrameBox(Entity.tmpBox, 1);
                // A shot is resolved only on ticks where links[0] reports a box of nonzero width.
                if (Entity.tmpBox[0] - Entity.tmpBox[2] != 0)
                {
                    int targetX = this.links[5].posX;

                    if (this.links[6] == lead && this.links[6].hasFlag(65536))
                    {
                        this.links[6] = OpcodeRewriter.hero;
                        targetX = OpcodeRewriter.hero.posX;
                        this.links[5].setPosX(targetX);
                    }
                    for (int k = 0; k < OpcodeRewriter.carriedItems.length; k++)
                    {
                        // The actor retargets to a carried item only while its current target is
                        // more than 512 away in Z. Once a chosen item is close enough, later items
                        // in the array are not taken.
                        if (OpcodeRewriter.carriedItems[k] != null && OpcodeRewriter.carriedItems[k] != this && Math.abs(this.posZ - this.links[6].posZ) > 512)
                        {
                            this.links[6] = OpcodeRewriter.carriedItems[k];
                            targetX = this.links[6].posX;
                            this.links[5].setPosX(targetX);
                        }
                    }
                    // Each shot lands further back along Z by params[10] << 6 for every earlier
                    // shot. With posZ 5120, params[9] 4, params[10] 2 and vars[1] 3: 5120 + 256 -
                    // 3 * 128 = 4992.
                    int shotZ = (this.posZ + (OpcodeRewriter.hero.links[6].params[9] << 6)) - this.vars[1] * (OpcodeRewriter.hero.links[6].params[10] << 6);
                    if (Math.abs(this.posZ - this.links[6].posZ) <= 512 && insideBounds(projectX(targetX, shotZ) << 8, shotZ, this.links[6]))
                    {
                        if (this.links[6] == OpcodeRewriter.hero)
                        {
                            this.links[6].sendEvent(2046, 64, this);
                        } else if (this.links[6].typeId == PURSUER)
                        {
                            this.links[6].sendEvent(2004, -1, this);
                        } else if (this.links[6].typeId == LEAD)
                        {
                            this.links[6].sendEvent(2001, 64, this);
                        }
                    } else {
                        Entity effect = this.spawnAt(4, 33, 0);
                        effect.dispatchEvent(-1, 0, 0);
                        effect.moveTo(targetX, 0, shotZ);
                        effect.setFlag(65536);

                        Engine.playSound(21);
                    }
                    // This is incremented after use, so the first shot of a burst uses the offset
                    // for zero earlier shots. Event 4 for action 2 resets it to 0.
                    ++this.vars[1];
                }
                if (this.links[0].isAnimDone())
                {
                    this.setState(3);
                    this.removeChild();
                    this.clearPrimary();
                }
                break;
            case 3:
                // Below cameraZ + 8448 the Z speed is zeroed, though the branches below may set
                // it again this tick.
                if (this.posZ < cameraZ + 8448)
                {
                    this.velZ = 0;
                }
                if (this.posZ < this.links[6].posZ - 256)
                {
                    // vars[4] counts ticks spent more than 256 from the target in Z. Up to 15, the
                    // actor engages when the count equals vars[5], which is drawn at random on
                    // state 1 setup. Beyond 15, it drifts toward the target at 64 per tick.
                    if (this.vars[4] > 15) {
                        this.velZ = 64;
                    } else {
                        if (this.vars[4] == this.vars[5] && !OpcodeRewriter.chasePaused) {
                            // Flag 131072 is set on state 1 setup and cleared only once the actor
                            // is in range with no links[4], so until then it does not engage from
                            // here.
                            if (!this.hasFlag(131072)) {
                                this.setState(2);
                                this.links[6].spawnChild(this);
                            }
                        }
                        this.fadeChildren();
                        ++this.vars[4];
                    }
                } else if (this.posZ > this.links[6].posZ + 256) {
                    if (this.vars[4] > 15) {
                        this.velZ = -64;
                    } else {
                        if (this.vars[4] == this.vars[5] && !OpcodeRewriter.chasePaused) {
                            if (!this.hasFlag(131072)) {
                                this.setState(2);
                                this.links[6].spawnChild(this);
                            }
                        }
                        this.fadeChildren();
                        ++this.vars[4];
                    }
                } else {
                    this.velZ = 0;
                    this.vars[4] = 0;
                    if (this.links[4] == null)
                    {
                        Actor target = this.links[6];
                        if (this.action == 3)
                        {
                            if (Math.abs(this.posZ - this.links[6].posZ) > 256 || OpcodeRewriter.chasePaused)
                            {
                                this.clearPrimary();
                            } else if (this.links[4] == null) {
                                this.links[4] = target.spawnLinked(this, target, 4, 15, 29, false);
                                this.links[4].setFlag(262144);
                            }
                        }
                        this.clearFlag(131072);
                    }
                }
                if (Math.abs(this.posZ - this.links[6].posZ) <= 256)
                {
                    if (OpcodeRewriter.chasePaused)
                    {
                        this.setState(7);
                    }
                    if (this.links[4] != null && this.links[4].isAnimDone())
                    {
                        if (this.links[6].spawnChild(this) && this.links[6] == lead)
                        {
                            Engine.randomRange(0, 1000);
                        }

                        // Only these two exact Z offsets of hero from cameraZ set a cursor
                        // target; any other Z hides the cursor.
                        if (OpcodeRewriter.hero.posZ == cameraZ + 10240) {
                            this.showCursor(Engine.centerX << 8, Engine.centerX << 8, 7);
                            cursor.setPosZ(this.posZ);
                        } else if (OpcodeRewriter.hero.posZ == cameraZ + 8448) {
                            this.showCursor(Engine.centerX << 8, Engine.centerX << 8, 1);
                            cursor.setPosZ(this.posZ);
                        } else {
                            this.hideCursor();
                        }
                    }
                    // vars[0] counts in-range ticks while links[5] is present. More than 20 of
                    // them switches the actor to state 2 to fire, and leaving the range resets the
                    // count.
                    if (this.vars[0] > 20) {
                        this.setState(2);
                        this.vars[0] = 0;
                        this.fadeChildren();
                    }
                    if (this.links[5] != null)
                    {
                        ++this.vars[0];
                    }
                } else {
                    this.vars[0] = 0;
                }
                break;
            case 4:
                this.links[1].moveTo(this.posX, this.posY, this.posZ + 768);
                break;
            case 5:
                this.velZ = OpcodeRewriter.hero.velZ - 64;
                this.setLayer(4);
                if (this.posZ < cameraZ && this.params[14] != 1) {
                    this.removeAsKill();
                }
                break;
            case 7:
                if (this.screenX > OpcodeRewriter.hero.screenX && Math.abs(OpcodeRewriter.hero.posX - this.posX) >= 10240) {
                    this.velX = -256;
                } else if (this.screenX < OpcodeRewriter.hero.screenX && Math.abs(OpcodeRewriter.hero.posX - this.posX) >= 10240) {
                    this.velX = 256;
                }
                if (Math.abs(OpcodeRewriter.hero.posX - this.posX) < 10240)
                {
                    this.velX = 0;
                    this.setState(4);
                }
                break;
            case 8:
            case 9:
                this.velZ = OpcodeRewriter.hero.velZ >> 1;
                break;
            default:
                break;
            }
            // The contact push is skipped while paused, while hero has kind 14 or action 251
            // or 252, and while this actor is in state 5.
            if (overlapsBox(this.updateHitBox(), 0, OpcodeRewriter.hero) && !OpcodeRewriter.chasePaused && OpcodeRewriter.hero.kind != 14 && OpcodeRewriter.hero.action != 252 && OpcodeRewriter.hero.action != 251 && this.action != 5)
            {
                // When both screenX values are equal, both branches run and the negative push wins.
                if (OpcodeRewriter.hero.screenX >= this.screenX)
                {
                    OpcodeRewriter.hero.velX = OpcodeRewriter.hero.vars[53];
                }
                if (OpcodeRewriter.hero.screenX <= this.screenX)
                {
                    OpcodeRewriter.hero.velX = -OpcodeRewriter.hero.vars[53];
                }
                // An actor with params[14] of 1 sends 192 instead of 64 with the contact message.
                if (this.params[14] == 1)
                {
                    OpcodeRewriter.hero.sendEvent(2047, 192, this);
                } else {
                    OpcodeRewriter.hero.sendEvent(2047, 64, this);
                }

                this.sendEvent(2005, -1, null);
            }
            this.separateFrom(this);
            this.moveByVelocity();
            this.flushPending();
            // Only actors with id -1 (run-time spawns) are removed once they fall behind cameraZ.
            if (this.posZ < cameraZ && this.id == -1)
            {
                this.remove();
            }
            // links[2] and links[3] are created on the first tick they are missing. Flag 1
            // suppresses links[2], and params[14] of 1 suppresses links[3].
            if (this.links[2] == null && !this.hasFlag(1))
            {
                this.links[2] = this.chainActor(this, 5, 33, this.params[14] != 1 ? 2 : 16, false);
                this.links[2].setFlag(524288);
            }
            if (this.links[3] == null && this.params[14] != 1)
            {
                this.links[3] = this.chainActor(this, 5, 33, 3, false);
                this.links[3].setFlag(524288);
            }
            // The companions follow this actor only while they are not paused.
            if (this.links != null && this.links[2] != null && !this.links[2].isPaused())
            {
                this.links[2].moveTo(this.posX, this.posY, this.posZ);
            }
            if (this.links != null && this.links[3] != null && !this.links[3].isPaused())
            {
                this.links[3].moveTo(this.posX, this.posY, this.posZ);
            }
            // vars[6] of zero moves the actor to state 5 only once, because the decrement below
            // keeps it falling past zero while health stays at or under zero. With vars[6] set to
            // 5 by the killing hit, state 5 starts on the sixth tick.
            if (this.getHealth() <= 0 && this.vars[6] == 0) {
                this.setState(5);
            }
            if (this.getHealth() <= 0)
            {
                --this.vars[6];
            }
            // At half health or less, palette 0 is used for drawing. The value -1 means no palette
            // override.
            if (this.getHealth() << 1 <= this.getMaxHealth() && this.params[14] != 1)
            {
                this.vars[2] = 0;
            }
            if (this.vars[3] > 0)
            {
                --this.vars[3];
            }

            this.tick();
            return;
        case 2: {
            this.setScale(this.project());
            int countdownValue;
            if (((countdownValue = this.getCountdown()) > 0 && countdownValue != 100) && (Engine.gameMode == 3 || Engine.gameMode == 6))
            {
                this.shownValue = countdownValue;
            }
            if (this.vars[2] != -1)
            {
                this.palette.select(this.vars[2]);
            }
            this.draw();

            // The palette and shownValue are reset after drawing so the next drawn entity does
            // not inherit them.
            this.palette.select(-1);
            this.shownValue = -1;
            // The health bar is drawn only while the actor is damaged and still alive.
            if (this.getHealth() < this.getMaxHealth() && this.getHealth() > 0)
            {
                this.drawHealthBar();
                return;
            }
            break;
        }
        case 4:
            switch (this.action) {
            case 0:
            case 6:
                break;
            case 1:
                OpcodeRewriter.hero.sendEvent(2048, this.screenX, this);
                this.vars[5] = Engine.randomRange(7, 15);
                this.setFlag(131072);
                break;
            case 2:
                this.links[0] = this.chainActor(OpcodeRewriter.hero, 4, 31, 4, false);
                this.vars[1] = 0;
                Engine.playSound(28);
                this.hideCursor();
                break;
            case 3:
                this.links[6] = OpcodeRewriter.hero;
                if (this.params[14] != 0 && this.params[14] != 2) {
                    break;
                }
                // Only the low 16 bits of previousState are compared.
                if ((this.previousState & 0xffff) != 2) {
                    this.velZ = -64;
                }
                OpcodeRewriter.stopScrolling();
                this.vars[0] = 0;
                break;
            case 4:
                OpcodeRewriter.hero.setState(255);
                if (this.links[1] == null)
                {
                    this.links[1] = this.spawnAt(150, 31, 9);
                    this.links[1].setLayer(12);
                }
                if (this.screenX < OpcodeRewriter.hero.screenX) {
                    this.links[1].startLoop(10);
                } else {
                    this.links[1].startLoop(9);
                }
                Engine.playSound(25);
                break;
            case 5:
                this.hideCursor();
                if (OpcodeRewriter.chasePaused)
                {
                    OpcodeRewriter.chasePaused = false;
                }
                if (this.params[14] != 1)
                {
                    this.chainActor(OpcodeRewriter.hero, 5, 26, 7, false);
                    OpcodeRewriter.unregisterPursuer(this);
                }
                if (this.params[14] == 1) {
                    this.spawnLinked(OpcodeRewriter.hero, null, 4, 15, 4, false);
                    for (int k = 0; k < 75; k++) {
                        // This is a chain reaction: every other type 33 actor with params[14] of 1
                        // and flag 2, whose bounds overlap this one and which is not already in
                        // state 5, receives a 2005 hit. Only the first 75 entity slots are
                        // scanned.
                        if (Entity.entities[k] != null && Entity.entities[k].typeId == PURSUER && Entity.entities[k] != this
                                && Entity.entities[k].params[14] == 1 && Entity.entities[k].hasFlag(2)
                                && Entity.boxesOverlap(this.bounds, ((Actor) Entity.entities[k]).bounds)
                                && ((Actor) Entity.entities[k]).action != 5)
                        {
                            Entity.entities[k].sendEvent(2005, -1, this);
                        }
                    }
                    // links[2] is spawned only while flag 1 is clear, so the same test guards its
                    // removal.
                    if (!this.hasFlag(1))
                    {
                        this.links[2].remove();
                    }
                    this.remove();
                }
                if (this.links[1] != null)
                {
                    this.links[1].remove();
                }
                this.clearPrimary();
                this.removeChild();
                break;
            case 7:
                this.velZ = OpcodeRewriter.hero.velZ;
                break;
            case 8:
                this.setAnimThen(18, 8);
                Engine.playSound(21);
                this.velZ = OpcodeRewriter.hero.velZ >> 1;
                break;
            case 9:
                this.setAnimation(19, -1);
                break;
            default:
                break;
            }
            return;
        case 5:
            // rebuild the collision box from the spawn parameters
            Entity.clearBox(this.bounds);
            // Offsets and sizes come from params[10] to params[13] in whole units. With posX 5120,
            // params[10] -2 and params[12] 4, the X range is 4608 to 5632.
            this.bounds[0] = this.posX + (this.params[10] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[12] << 8);
            this.bounds[1] = this.posZ + (this.params[11] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[13] << 8);
            this.updateBounds(this.bounds, this.getCountdown());
            return;
        case 2001:
            this.velX = Entity.param;
            return;
        case 2002:
            this.velZ = Entity.param;
            return;
        case 2003:
            return;
        case 2004:
        case 2005:
            // Hits are ignored while vars[3] is above zero; each tick counts it down by one.
            if (this.vars[3] > 0)
            {
                return;
            }
            if (event == 2004) {
                if (this.getHealth() <= this.getMaxHealth() >> 1)
                {
                    this.chainActor(OpcodeRewriter.hero, 5, 26, 1, true);
                }
                this.chainActor(OpcodeRewriter.hero, 4, 15, 4, false);
            } else if (this.params[14] != 1) {
                this.chainActor(OpcodeRewriter.hero, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 26 : 27, false);
            }
            Engine.playSound(29);
            // An actor with params[14] of 1 dies to any single hit. Others lose
            // hero.links[6].params[11] health.
            if (this.params[14] == 1)
            {
                this.adjustHealth(-this.getHealth());
            } else {
                this.adjustHealth(-OpcodeRewriter.hero.links[6].params[11]);
            }
            // With flag 4, the move to state 5 waits for the vars[6] countdown.
            if (this.getHealth() <= 0 && this.hasFlag(4))
            {
                this.vars[6] = 5;
            }
            break;
        default:
            break;
        }
    }

    public final void handleStrike(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            this.posY = 0;
            this.velZ = 0;
            this.posZ = this.params[3] << 8;
            this.setState(0);
            this.vars[0] = 0;
            return;

        case 0:
            switch (this.action) {
            case 1:
                // vars[0] counts ticks in state 1 from the 0 set at initialisation. The shot
                // resolves once the count exceeds params[8], so a params[8] of 10 resolves on the
                // twelfth tick.
                if (this.vars[0] > this.params[8]) {
                    // hero is checked first, then lead; a miss spawns the ground effect
                    // instead.
                    if (insideBounds(this.screenX << 8, this.posZ, OpcodeRewriter.hero)) {
                        OpcodeRewriter.hero.sendEvent(2046, 64, this);
                    } else if (lead != null && insideBounds(this.screenX << 8, this.posZ, lead)) {
                        lead.sendEvent(2001, 64, this);
                    } else {
                        Entity effect = this.spawnAt(4, 33, 0);
                        effect.dispatchEvent(-1, 0, 0);
                        effect.moveTo(this.posX, 0, this.posZ);
                        effect.setFlag(65536);
                        Engine.playSound(21);
                    }
                    this.remove();
                    if (this.links[0] != null)
                    {
                        this.links[0].remove();
                    }
                } else {
                    this.velZ = OpcodeRewriter.hero.velZ;
                    this.links[0].moveTo(this.posX, this.posY, this.posZ);
                }
                ++this.vars[0];
                break;
            default:
                break;
            }
            this.moveByVelocity();
            return;

        case 2:
            if (this.action == 1) {
                this.project();
                return;
            }
            break;

        case 4:
            switch (this.action) {
            case 1:
                this.links[0] = this.spawnAt(150, 15, 33);
                this.links[0].setLayer(12);
                this.links[0].setFlag(262144);
                break;
            default:
                break;
            }
            return;

        case 5:
            return;

        case 2001:
            // The 2001 message starts the countdown and takes velZ from scrollSpeed, not from
            // the message value.
            this.velZ = Actor.scrollSpeed;
            this.setState(1);
            break;

        default:
            break;
        }
    }

    public final void handleDepthTrigger(int event) {
        switch (event) {
        case -2:
        case -1:
            this.posY = 0;
            this.velZ = 0;
            this.posZ = this.params[3] << 8;
            if (this.params[9] != -1)
            {
                this.links[0] = Entity.findById(this.params[9]);
                return;
            }
            break;
        case 0:
            // The trigger fires when hero passes it in Z and then removes itself. Modes 0, 1
            // and 3 return early without removal while links[0] is null, so they retry every tick.
            if (this.posZ < OpcodeRewriter.hero.posZ)
            {
                if (this.params[5] == 2) {
                    // Mode 2 sends 2001 to every id in params[9] to params[13], and links[0] is
                    // left holding the last lookup.
                    for (int k = 9; k <= 13; k++) {
                        this.links[0] = Entity.findById(this.params[k]);
                        if (this.links[0] != null) {
                            this.links[0].sendEvent(2001, -1, this);
                        }
                    }
                }
                if (this.params[5] == 0) {
                    if (this.links[0] == null) {
                        return;
                    }
                    this.links[0].sendEvent(2001, this.params[8] << 8, this);
                }
                if (this.params[5] == 1) {
                    if (this.links[0] == null) {
                        return;
                    }
                    this.links[0].sendEvent(2002, this.params[8] << 8, this);
                }
                if (this.params[5] == 3) {
                    if (this.links[0] == null) {
                        return;
                    }
                    int targetX = this.links[0].posX;
                    int targetZ = this.links[0].posZ;
                    short[] spawnSpec = new short[21];
                    spawnSpec[0] = PURSUER;
                    spawnSpec[1] = -1;
                    // The spec holds whole units, so fixed-point positions are shifted back down
                    // by 8.
                    spawnSpec[2] = (short) (targetX >> 8);
                    spawnSpec[3] = (short) (targetZ >> 8);
                    spawnSpec[4] = 33;
                    spawnSpec[6] = 17;
                    spawnSpec[7] = 4;
                    spawnSpec[8] = 199;
                    spawnSpec[9] = 100;
                    spawnSpec[10] = -50;
                    spawnSpec[11] = -50;
                    spawnSpec[12] = 100;
                    spawnSpec[13] = 100;
                    spawnSpec[14] = 1;
                    spawnSpec[15] = 0;
                    spawnSpec[16] = 0;
                    spawnSpec[17] = 0;
                    spawnSpec[18] = 0;
                    spawnSpec[19] = 100;
                    Actor spawned = (Actor) Entity.create(PURSUER, spawnSpec);
                    spawned.dispatchEvent(-1, -1, -1);
                    spawned.setAnimThen(17, 8);
                    spawned.setFlag(1);
                    spawned.velZ = OpcodeRewriter.hero.velZ;
                }
                if (this.params[5] == 4)
                {
                    OpcodeRewriter.chasePaused = true;
                    followerRef = Entity.findById(this.params[10]);
                    Entity.findById(this.params[11]).setTypeId(RAIL_OBJECT);
                }
                if (this.params[5] == 5)
                {
                    OpcodeRewriter.guidedMode = true;
                }
                if (this.params[5] == 6)
                {
                    OpcodeRewriter.hero.setFlag(134217728);
                }
                if (this.params[5] == 7)
                {
                    OpcodeRewriter.hero.clearFlag(134217728);
                }
                Entity linked;
                if (this.params[5] == 6 && (linked = Entity.findById(this.params[10])) != null)
                {
                    linked.clearFlag(1);
                }

                this.remove();
            }
            break;
        default:
            break;
        }
    }

    public final void handleDecoration(int event, int param, int extra) {
        switch (event) {
        case -2:
        case -1:
            if (this.params[10] == 2) {
                this.vars[0] = 0;
                // The actor faces left when params[2] exceeds Engine.facingSplitX and right otherwise.
                if (this.params[2] > Engine.facingSplitX) {
                    this.faceLeft();
                } else {
                    this.faceRight();
                }
                this.setState(0);
                this.setScale(this.params[11]);
                return;
            }
            break;

        case 0:
            switch (this.action) {
            case 0:
                if (this.params[10] == 1) {
                    this.posY -= 64;
                    // Rising actors move up 64 per tick and wrap to topY plus 10 units once they
                    // pass 10 units (2560) above cameraY.
                    if (this.posY < cameraY - 2560) {
                        this.fillFrameBox(Entity.tmpBox, 2);
                        this.posY = (Engine.topY << 8) + 2560;
                    }
                }
                if (this.params[10] == 2) {
                    // The switch happens on the tick where vars[0] first exceeds params[13], so a
                    // params[13] of 3 switches on the fifth tick.
                    if (this.vars[0] > this.params[13]) {
                        this.setState(1);
                    }
                    ++this.vars[0];
                    return;
                }
                break;
            case 1:
                this.flushPending();
                return;
            case 2:
                if (this.isFacingRight()) {
                    this.posX += 256;
                } else {
                    this.posX -= 256;
                }
                if (Math.abs((this.posX >> 8) - cameraX) > Engine.viewWidth + Engine.viewMargin)
                {
                    this.remove();
                }
                break;
            default:
                break;
            }
            return;

        case 2:
        case 5:
            if (this.params[10] == 1) {
                // The clip narrows to 320x155 for params[10] of 1 and is restored to the full
                // 320x240 after every draw.
                Engine.setClip(Engine.graphics, 0, 0, Engine.width, 155);
            }
            if (this.params[10] == 2) {
                this.getCountdown();
            }
            // A decoration lies on the screen itself (px), also in the chase stage.
            this.screenX = (this.posX >> 8) - cameraX;
            this.screenY = (this.posY >> 8) - cameraY;
            this.draw();

            Engine.setClip(Engine.graphics, 0, 0, Engine.width, Engine.height);
            break;

        case 4:
            switch (this.action) {
            case 0:
                this.vars[0] = 0;
                return;
            case 1:
                this.setAnimThen(this.params[6] + 1, 2);
                return;
            case 2:
                this.setAnimation(this.params[6] + 2, -1);
                break;
            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    public final void separateFrom(Actor other) {
        // This is skipped when lead is in action 3 and the other actor is hero.
        if (lead != null && (lead.action != 3 || other != OpcodeRewriter.hero)) {
            if (overlapsBox(other.updateHitBox(), 0, lead)) {
                if (lead.screenX >= other.screenX && other.typeId != RAIL_OBJECT) {
                    other.velX = -OpcodeRewriter.hero.vars[53];
                }
                // When screenX values are equal, both branches run and the positive push wins.
                if (lead.screenX <= other.screenX && other.typeId != RAIL_OBJECT) {
                    other.velX = OpcodeRewriter.hero.vars[53];
                }
                // Type 32 is never pushed, but it still triggers the messages below. Others move
                // 56 away from lead in Z.
                if (lead.posZ < other.posZ && other.typeId != RAIL_OBJECT) {
                    other.posZ += 56;
                }
                if (lead.posZ > other.posZ && other.typeId != RAIL_OBJECT) {
                    other.posZ -= 56;
                }
                lead.sendEvent(2002, 64, this);
                if (other == OpcodeRewriter.hero) {
                    OpcodeRewriter.hero.sendEvent(2047, 64, this);
                    return;
                }
                if (other.typeId == PURSUER) {
                    other.sendEvent(2005, -1, null);
                }
            }
        }
    }

    /**
     * Each handler dispatches on an event code. -1 initialises, 0 runs once per tick, 2 draws, 4 does
     * setup for the current action, 5 sets bounds, and codes from 2000 come from other actors.
     * Positions are fixed point with 8 fraction bits (<< 8), so 256 is one unit.
     */

    final void handleLead(int event, int slot, int param) {
        switch (event) {
            case -2:
                // The break leaves the outer switch, so event -2 runs only the pose reset at the
                // end of the method. Event -1 reaches that reset too, after its own setup.
                break;
            case -1:
                this.posZ = this.params[3] << 8;
                this.velZ = this.params[16] << 8;
                setMaxHealth(this.params[18]);
                setHealth(this.params[18]);
                this.vars[5] = -1;
                break;
            case 0:
                switch (action) {
                    case 0:
                        // The / binds before <<, so params[11] = 50 adds 10 << 8 = 2560. 10240 is
                        // 40 units past cameraZ.
                        if (this.posZ + (this.params[11] / 5 << 8) < cameraZ + 10240) {
                            velX = this.params[14] << 8;
                            // 1280 + 10240 is 45 units past cameraZ.
                            if (this.posZ < cameraZ + 1280 + 10240 && !hasFlag(1)) {
                                setState(1);
                            }
                        }
                        break;
                    case 1:
                        this.velZ = OpcodeRewriter.hero.velZ;
                        // 512 is 2 units.
                        if (Math.abs(this.posZ - OpcodeRewriter.hero.posZ) < 512) {
                            setFlag(65536);
                            for (int i = 0; i < OpcodeRewriter.carriedItems.length; i++) {
                                if (OpcodeRewriter.carriedItems[i] != null && OpcodeRewriter.carriedItems[i].posX < OpcodeRewriter.hero.posX) {
                                    clearFlag(65536);
                                }
                            }
                            if (Math.abs(this.posX - OpcodeRewriter.hero.posX) < 10240 && OpcodeRewriter.guidedMode) {
                                showCursor(Engine.centerX << 8, Engine.centerX << 8, 40);
                                cursor.setPosZ(this.posZ);
                                // This break skips the guidedMode check below and also the
                                // unconditional clearFlag at the end of this case. Within 2 units,
                                // flag 65536 is cleared again when a carried item is left of the player.
                                break;
                            }
                            if (OpcodeRewriter.guidedMode) {
                                showCursor(Engine.centerX << 8, Engine.centerX << 8, 53);
                                cursor.setPosZ(this.posZ);
                            }
                            break;
                        }
                        if (this.posZ > OpcodeRewriter.hero.posZ && OpcodeRewriter.guidedMode) {
                            showCursor(Engine.centerX << 8, Engine.centerX << 8, 47);
                            cursor.setPosZ(this.posZ);
                        } else if (this.posZ < OpcodeRewriter.hero.posZ && OpcodeRewriter.guidedMode) {
                            showCursor(Engine.centerX << 8, Engine.centerX << 8, 65);
                            cursor.setPosZ(this.posZ);
                        } else {
                            hideCursor();
                        }
                        clearFlag(65536);
                        break;
                    case 3:
                        setPosX(this.vars[2] - this.vars[1] + OpcodeRewriter.hero.posX);
                        break;
                    case 4:
                        // 64 is a quarter unit behind the target of OpcodeRewriter.hero.
                        this.velZ = OpcodeRewriter.hero.velZ - 64;
                        if (this.posZ < cameraZ) {
                            remove();
                        }
                        break;
                    case 5:
                        // 8448 is 33 units.
                        if (this.posZ < cameraZ + 8448) {
                            setState(6);
                        }
                        break;
                    case 6:
                        // 10240 - 768 is 37 units.
                        if (this.posZ > cameraZ + 10240 - 768) {
                            setState(1);
                        }
                        break;
                    case 7:
                    case 8:
                        this.velZ = OpcodeRewriter.hero.velZ;
                        this.links[2].moveTo(this.posX, this.posY, this.posZ);
                        // When it arrives, the child is removed and its slot nulled, so the next
                        // entry into state 7 or 8 spawns a fresh one.
                        if (this.links[2].isAnimDone()) {
                            this.links[2].remove();
                            this.links[2] = null;
                            setState(0);
                        }
                        break;
                    default:
                        break;
                }
                moveByVelocity();
                if (this.vars[0] > 0) {
                    this.vars[0]--;
                }
                // The low 16 bits of previousState are compared with 4, so setState(4) is not repeated
                // every tick while they already hold 4.
                if (getHealth() <= 0 && (this.previousState & 0xffff) != 4) {
                    setState(4);
                }
                // The two child slots are refilled whenever they are null. Both children get bit
                // 19 (524288), which falls inside the 0xc0000 mask tested in handleBomber.
                if (this.links[0] == null) {
                    this.links[0] = chainActor(this, 5, 33, 2, false);
                    this.links[0].setFlag(524288);
                }
                if (this.links[1] == null) {
                    this.links[1] = chainActor(this, 5, 33, 3, false);
                    this.links[1].setFlag(524288);
                }
                if (!this.links[0].isPaused()) {
                    this.links[0].moveTo(this.posX, this.posY, this.posZ);
                }
                if (!this.links[1].isPaused()) {
                    this.links[1].moveTo(this.posX, this.posY, this.posZ);
                }
                // (health << 1) <= max means health is at or below half. For example, with max 200
                // and health 100, 200 <= 200 holds. Setting vars[5] to 0 makes event 2 select
                // palette 0 on every draw from then on. Event -1 sets it to -1, which keeps the
                // default palette.
                if ((getHealth() << 1) <= getMaxHealth()) {
                    this.vars[5] = 0;
                }
                tick();
                return;
            case 2:
                setScale(project());
                int countdownValue = getCountdown();
                if (countdownValue > 0 && countdownValue != 100) {
                    this.shownValue = countdownValue;
                }
                if (this.vars[5] != -1) {
                    this.palette.select(this.vars[5]);
                }
                draw();
                // The palette and shownValue overrides are reset after each draw, so they apply only to
                // the frame in which they were set.
                this.palette.select(-1);
                this.shownValue = -1;
                if (getHealth() < getMaxHealth() && getHealth() > 0) {
                    drawHealthBar();
                    return;
                }
                return;
            case 4:
                switch (action) {
                    case 0:
                        break;
                    case 1:
                        // lead is static, so it holds the last Actor of any kind that ran this
                        // setup for state 1.
                        lead = this;
                        break;
                    case 3:
                        // These snapshots fix the lateral offset between this actor and
                        // OpcodeRewriter.hero. State 3 then keeps that offset as the player moves. For
                        // example, with own posX 5000 and player 3000, the offset is 2000; if the
                        // player moves to 4000, the target becomes 6000.
                        hideCursor();
                        this.vars[2] = this.posX;
                        this.vars[1] = OpcodeRewriter.hero.posX;
                        this.vars[4] = this.posZ;
                        this.vars[3] = OpcodeRewriter.hero.posZ;
                        break;
                    case 4:
                        chainActor(OpcodeRewriter.hero, 5, 26, 7, false);
                        break;
                    case 5:
                        this.velZ = OpcodeRewriter.hero.velZ - 64;
                        break;
                    case 6:
                        this.velZ = OpcodeRewriter.hero.velZ + 64;
                        break;
                    case 7:
                        this.links[2] = spawnAt(150, 31, 4);
                        this.links[2].startLoop(3);
                        Engine.playSound(28);
                        break;
                    case 8:
                        this.links[2] = spawnAt(150, 31, 4);
                        this.links[2].startLoop(4);
                        Engine.playSound(28);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                Entity.clearBox(this.bounds);
                // The bounds are world-space, fixed point, and built from the spawn point plus
                // params offsets. For example, spawnX 100, params[10] -8 and params[12] 16 give a
                // left edge of 92 << 8 = 23552 and a right edge of 23552 + 4096 = 27648.
                this.bounds[0] = (this.spawnX + this.params[10]) << 8;
                this.bounds[2] = this.bounds[0] + (this.params[12] << 8);
                this.bounds[1] = (this.spawnY + this.params[11]) << 8;
                this.bounds[3] = this.bounds[1] + (this.params[13] << 8);
                updateBounds(this.bounds, getCountdown());
                return;
            case 2001:
            case 2002:
                // While vars[0] is positive, hits are ignored. Only event 2002 sets it, to 16,
                // and the tick at event 0 counts it down, so a 2002 hit gives 16 ticks of
                // immunity.
                if (this.vars[0] > 0) {
                    return;
                }
                if (event == 2001) {
                    // The extra spawn needs both a random value divisible by 3 and health at or
                    // below half of max.
                    if (Engine.randomRange(0, 100) % 3 == 0 && getHealth() <= getMaxHealth() >> 1) {
                        chainActor(OpcodeRewriter.hero, 5, 26, 1, true);
                    }
                    chainActor(OpcodeRewriter.hero, 4, 15, 4, false);
                } else {
                    chainActor(OpcodeRewriter.hero, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 26 : 27, false);
                    this.vars[0] = 16;
                }
                Engine.playSound(29);
                adjustHealth(-Entity.hitDamage);
                return;
            case 2003:
                setState(3);
                return;
            case 2004:
                setState(5);
                return;
            case 2005:
                setState(7);
                return;
            case 2006:
                setState(8);
                return;
            case 2007:
                chainActor(OpcodeRewriter.hero, 4, 15, 4, false);
                return;
            default:
                return;
        }
        // back to the initial pose
        setMode(-1);
        this.animId = this.params[5];
        setScale(this.params[9]);
        this.posY = this.params[17] << 8;
        this.velX = 0;
        setState(0);
    }

    final void resetState() {
        this.action = 0;
        setState(1);
    }

    final void handleBomber(int event, int slot, int param) {
        switch (event) {
            case -2:
                debugFlag = false;
                setState(0);
                return;
            case -1:
                eventCounter = 0;
                setMaxHealth(this.params[9]);
                setHealth(this.params[9]);
                debugFlag = false;
                setState(0);
                return;
            case 0:
                setMode(0);
                switch (action) {
                    case 0:
                        setState(1);
                        break;
                    case 1:
                        if (this.timer > this.params[8]) {
                            setState(2);
                        }
                        // eventCounter is static and shared by every Actor. Event -1 zeroes it.
                        if (eventCounter == 1 && this.timer > this.params[8] / 3) {
                            setAnimation(26, -1);
                        }
                        break;
                    case 2:
                    case 3:
                        flushPending();
                        break;
                    case 4:
                        fillFrameBox(Entity.tmpBox, 1);
                        if (!Entity.isEmptyBox(Entity.tmpBox)) {
                            // The + binds before >>, so this is the midpoint of the probe box: for
                            // example, (10 + 30) >> 1 = 20.
                            createUnit(Entity.tmpBox[0] + Entity.tmpBox[2] >> 1, Entity.tmpBox[1] + Entity.tmpBox[3] >> 1, 0, 1280, 256, 6, this.orientation & 1, 3, true, this);
                        }
                        if (isAnimDone()) {
                            Engine.playSound(25);
                        }
                        flushPending();
                        break;
                    case 5:
                        flushPending();
                        break;
                    default:
                        break;
                }
                // The mask 0xc0000 covers bits 18 and 19. The check on the low 16 bits of previousState
                // keeps setState(5) from being reissued while they hold 5.
                if ((findInArea(64, this.bounds, null) & 0xc0000) != 0 && (this.previousState & 0xffff) != 5) {
                    setState(5);
                }
                tick();
                return;
            case 2:
                draw();
                return;
            case 4:
                switch (action) {
                    case 0:
                        setAnimation(0, -1);
                        return;
                    case 1:
                        // 5*4096 is 80 units. The actor faces right while it is more than 80 units
                        // left of params[2] and faces left otherwise.
                        if (this.posX < (this.params[2] << 8) - 5*4096) {
                            faceRight();
                        } else {
                            faceLeft();
                        }
                        if (Math.abs(this.posX - (this.params[2] << 8)) < 5*4096) {
                            setAnimation(12, -1);
                            return;
                        } else {
                            setAnimation(38, -1);
                            return;
                        }
                    case 2:
                        if (this.posX < (this.params[2] << 8) - 5*4096) {
                            faceRight();
                        } else {
                            faceLeft();
                        }
                        if (eventCounter == 1) {
                            // A random params slot from 10 to 13 supplies the destination
                            // coordinate.
                            Coord coord = Entity.getWaypoint(this.params[Engine.randomRange(10, 13)]);
                            if (Math.abs(coord.x - (this.params[2] << 8)) < 5*4096) {
                                setAnimThen(13, 3);
                            } else {
                                setAnimThen(33, 3);
                            }
                            setGoal(coord.x, coord.y);
                            return;
                        }
                        setAnimThen(13, 3);
                        return;
                    case 3:
                        if (Math.abs(this.posX - (this.params[2] << 8)) < 5*4096) {
                            setAnimThen(4, 4);
                            return;
                        } else {
                            setAnimThen(35, 4);
                            return;
                        }
                    case 4:
                        if (Math.abs(this.posX - (this.params[2] << 8)) < 5*4096) {
                            setAnimThen(5, 1);
                            return;
                        } else {
                            setAnimThen(34, 1);
                            return;
                        }
                    case 5:
                        // This heal path runs only when health is above a tenth of max and an 80
                        // hit would take it to a tenth or below. For example, with max 1000 and
                        // health 150: 150 > 100 and 70 <= 100, so setHealth(100) is called instead. At
                        // or below a tenth, the 80 damage is always applied.
                        if (this.getHealth() > this.getMaxHealth() / 10 && this.getHealth() - 80 <= this.getMaxHealth() / 10) {
                            this.setHealth(this.getMaxHealth() / 10);
                        } else {
                            this.adjustHealth(-80);
                        }
                        if (Math.abs(this.posX - (this.params[2] << 8)) < 5*4096) {
                            setAnimThen(6, 1);
                        } else {
                            setAnimThen(36, 1);
                        }
                        this.createEntity(6, 15, 0, this.posX - 512, this.posY - 7680, 0);
                        Engine.playSound(28);
                        return;
                    default:
                        return;
                }
            case 5:
                Entity.clearBox(this.bounds);
                // These bounds are relative to the actor and not shifted: 18 wide and 28 tall,
                // ending at its base.
                this.bounds[0] = -9;
                this.bounds[1] = -28;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                updateBounds(this.bounds);
                return;
            case 5001:
                setState(5);
                return;
            default:
                return;
        }
    }

    final void handleMeleeBoss(int event, int slot, int param) {
        switch (event) {
            case -2:
            case -1:
                setMaxHealth(this.params[8]);
                setHealth(this.params[8]);
                setState(0);
                // vars[0] counts hits toward the breakaway at event 2001, so it starts at zero.
                this.vars[0] = 0;
                return;
            case 0:
                OpcodeRewriter.hero.hasPendingFlag(16);
                updatePhysics();
                // The + binds tighter than <<, so the limit is (params[2] + params[10]) << 8.
                // params[10] gives the limit used when velX >= 0, and params[9] the one used when
                // velX <= 0.
                if (this.velX >= 0 && this.posX > this.params[2] + this.params[10] << 8) {
                    setPosX(this.params[2] + this.params[10] << 8);
                } else if (this.velX <= 0 && this.posX < this.params[2] + this.params[9] << 8) {
                    setPosX(this.params[2] + this.params[9] << 8);
                }
                setMode(0);
                if (OpcodeRewriter.hero.isAttackAction()) {
                    pushFromHitBox(true);
                } else {
                    pushFromHitBox(false);
                }
                switch (action) {
                    case 0:
                        // 20480 is 80 units. For example, with max 100, health must exceed 30 for
                        // state 5.
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) > 20480 && getHealth() > (getMaxHealth() * 3) / 10) {
                            setState(5);
                            break;
                        } else {
                            setState(1);
                            break;
                        }
                    case 1:
                        // 60*256 is 60 units.
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) <= 60*256) {
                            setState(2);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        fillFrameBox(Entity.tmpBox, 1);
                        if (!Entity.isEmptyBox(Entity.tmpBox) && Entity.boxesOverlap(Entity.tmpBox, OpcodeRewriter.hero.bounds)) {
                            // Only when OpcodeRewriter.hero is in action 94 or 96 and this actor
                            // faces him is the hit sent as 2012. Otherwise it goes out as 2001 with
                            // 32.
                            if ((OpcodeRewriter.hero.action == 94 || OpcodeRewriter.hero.action == 96) && isFacing(OpcodeRewriter.hero)) {
                                OpcodeRewriter.hero.sendEvent(2012, 0, this);
                            } else {
                                OpcodeRewriter.hero.sendEvent(2001, 32, this);
                            }
                        }
                        flushPending();
                        break;
                    case 5:
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                    case 19:
                    case 22:
                        flushPending();
                        break;
                    case 6:
                    case 8:
                        fillFrameBox(Entity.tmpBox, 1);
                        if (!Entity.isEmptyBox(Entity.tmpBox)) {
                            createUnit(this.getCenterX(), centerYOf(Entity.tmpBox), 7680, 0, 0, 2, this.orientation & 1, 1, true, this);
                            Engine.playSound(15);
                        }
                        flushPending();
                        break;
                    case 12:
                        if ((isFacingLeft() && this.posX >= this.params[2] + this.params[10] << 8) || (isFacingRight() && this.posX <= this.params[2] + this.params[9] << 8)) {
                            clearAllMotion();
                        }
                        flushPending();
                        break;
                    case 14:
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) >= 160*64 && !isFacing(OpcodeRewriter.hero)) {
                            setState(15);
                        }
                        break;
                    case 16:
                        if (this.phase == 2) {
                            OpcodeRewriter.hero.setState(1, 112);
                        }
                        flushPending();
                        // falls through
                    case 17:
                        // 160*64 is 40 units and 60*256 is 60 units. Within 40 units the actor
                        // goes to state 18, beyond 60 it goes back to state 0, and in between the
                        // state is kept.
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) <= 160*64) {
                            setState(18);
                            break;
                        } else if (Math.abs(this.posX - OpcodeRewriter.hero.posX) > 60*256) {
                            setState(0);
                            break;
                        } else {
                            break;
                        }
                    case 18:
                        fillFrameBox(Entity.tmpBox, 1);
                        if (!Entity.isEmptyBox(Entity.tmpBox) && Entity.boxesOverlap(Entity.tmpBox, OpcodeRewriter.hero.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2001, 64, this);
                        }
                        flushPending();
                        break;
                    case 21:
                        if (OpcodeRewriter.hero.action != 114) {
                            setState(17);
                        }
                        break;
                    default:
                        break;
                }
                if (this.vars[1] > 0) {
                    this.vars[1]--;
                }
                // vars[1] is a 16-tick cooldown between area hits. The mask 1048640 is 64 plus
                // bit 20, and only bits 18 and 19 of the result count.
                if (getHealth() > 0 && this.vars[1] <= 0 && (findInArea(1048640, this.bounds, null) & 0xc0000) != 0) {
                    adjustHealth(-100);
                    if (getHealth() <= 0) {
                        setState(20);
                    } else {
                        Engine.playSound(12);
                        setState(10);
                    }
                    this.vars[1] = 16;
                }
                tick();
                return;
            case 2:
                draw();
                // States 19 and 20 end in death or despawn, so they draw no bar.
                if (action == 19 || action == 20) {
                    return;
                }
                int maxHealth = getMaxHealth();
                int health = getHealth();
                int x = (posX >> 8) - 15 - cameraX;
                int y = (bounds[1] >> 8) - 50 - cameraY;
                int color = 16711680;
                // The bar is red (0xFF0000). Below half health it flashes white (0xFFFFFF) on even
                // frames, but only when fadeLevel is 15.
                if ((health << 1) < maxHealth && ((Engine.frameCounter & 1) == 0) && Engine.fadeLevel == 15) {
                    color = 16777215;
                }
                // The width scales to 30 pixels. For example, health 10 of max 200 gives 1, which
                // is raised to 2 so a living actor never shows an empty bar.
                int w = (health * 30) / maxHealth;
                if (w < 2 && health > 0) {
                    w = 2;
                }
                Engine.graphics.setColor(color);
                Engine.fillRect(Engine.graphics, x, y, w, 5);
                Engine.graphics.setColor(0);
                Engine.drawRect(Engine.graphics, x, y, 30, 5);
                return;
            case 4:
                switch (action) {
                    case 0:
                        clearAllMotion();
                        setAnimation(0, -1);
                        turnToward(OpcodeRewriter.hero);
                        return;
                    case 1:
                        clearAllMotion();
                        turnToward(OpcodeRewriter.hero);
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) <= 60*256) {
                            setState(2);
                            return;
                        }
                        setAnimation(8, -1);
                        setVelocityFacing(1280*2, 0);
                        return;
                    case 2:
                        clearAllMotion();
                        setAnimThen(4, 3);
                        turnToward(OpcodeRewriter.hero);
                        return;
                    case 3:
                        if (this.getHealth() > (this.getMaxHealth() * 3) / 10) {
                            setAnimThen(5, 12);
                            return;
                        } else {
                            setAnimThen(5, 4);
                            return;
                        }
                    case 4:
                        setAnimThen(4, 1);
                        return;
                    case 5:
                        clearAllMotion();
                        turnToward(OpcodeRewriter.hero);
                        // The low 16 bits of previousState select the longer follow-up, 8, when they equal
                        // 12.
                        if ((this.previousState & 0xffff) == 12) {
                            setAnimThen(6, 8);
                            return;
                        }
                        setAnimThen(6, 6);
                        return;
                    case 6:
                        setAnimThen(7, 1);
                        return;
                    case 8:
                        clearAllMotion();
                        setAnimThen(7, 0);
                        return;
                    case 10:
                        clearAllMotion();
                        setAnimThen(17, 0);
                        return;
                    case 11:
                        clearAllMotion();
                        if ((isFacingLeft() && Math.abs(OpcodeRewriter.hero.posX - ((this.params[2] + this.params[9]) << 8)) <= 160*64)
                                || (isFacingRight() && Math.abs(OpcodeRewriter.hero.posX - ((this.params[2] + this.params[10]) << 8)) <= 160*64)) {
                            setAnimThen(12, 12);
                            return;
                        } else {
                            setAnimThen(12, 13);
                            return;
                        }
                    case 12:
                        clearAllMotion();
                        if ((this.previousState & 0xffff) == 22) {
                            turnAround();
                        }
                        setAnimThen(10, 5);
                        setVelocityFacing(1280*-2, 0);
                        return;
                    case 13:
                        clearAllMotion();
                        setAnimThen(14, 14);
                        return;
                    case 14:
                        setHold(15);
                        setVelocityFacing(4608, 0);
                        return;
                    case 15:
                        clearAllMotion();
                        setAnimThen(16, 16);
                        return;
                    case 16:
                        clearAllMotion();
                        setAnimThen(1, 17);
                        turnAround();
                        return;
                    case 17:
                        clearAllMotion();
                        if (Math.abs(this.posX - OpcodeRewriter.hero.posX) <= 160*64) {
                            setState(18);
                            return;
                        }
                        setHold(1);
                        setVelocityFacing(4608, 0);
                        return;
                    case 18:
                        clearAllMotion();
                        // The random value falls below 3 about three times in ten when the range
                        // is 0 to 9.
                        if (Engine.randomRange(0, 10) < 3) {
                            setAnimThen(3, 12);
                            return;
                        }
                        setAnimThen(3, 0);
                        return;
                    case 19:
                        clearAllMotion();
                        setAnimThen(19, 20);
                        return;
                    case 20:
                        remove();
                        return;
                    case 21:
                        clearAllMotion();
                        // The target is 40 units from the player's posX, with the sign chosen by
                        // isFacingLeft.
                        setPosX(OpcodeRewriter.hero.posX + (isFacingLeft() ? 40*256 : -40*256));
                        return;
                    case 22:
                        clearAllMotion();
                        adjustHealth(-200);
                        if (getHealth() <= 0) {
                            Engine.playSound(10);
                            setState(19);
                            return;
                        }
                        setAnimThen(18, 12);
                        return;
                    default:
                        return;
                }
            case 5:
                Entity.clearBox(this.bounds);
                this.bounds[0] = -14;
                this.bounds[1] = -58;
                this.bounds[2] = 14;
                this.bounds[3] = 0;
                updateBounds(this.bounds);
                return;
            default:
                // Event codes below 2000 that are not listed above are ignored.
                if (event >= 2000) {
                    switch (event) {
                        case 2001:
                            // Hits are ignored in states 11, 13 through 19, and also when 22 is
                            // absent from this list. Each counted hit costs 40 health.
                            if (this.action != 13 && this.action != 14 && this.action != 15 && this.action != 11
                                    && this.action != 19 && this.action != 16 && this.action != 17 && this.action != 18) {
                                this.vars[0]++;
                                adjustHealth(-40);
                                if (getHealth() <= 0) {
                                    Engine.playSound(10);
                                    setState(19);
                                    return;
                                } else if (this.vars[0] >= Engine.randomRange(2, 4)) {
                                    this.vars[0] = 0;
                                    if ((isFacingLeft() && Math.abs(this.posX - ((this.params[2] + this.params[10]) << 8)) <= 160*64)
                                            || (isFacingRight() && Math.abs(this.posX - ((this.params[2] + this.params[9]) << 8)) <= 160*64)) {
                                        setState(11);
                                        return;
                                    } else if (Engine.randomRange(0, 2) == 0) {
                                        setState(12);
                                        return;
                                    } else {
                                        setState(11);
                                        return;
                                    }
                                } else {
                                    Engine.playSound(12);
                                    setState(10);
                                    return;
                                }
                            }
                            return;
                        case 2002:
                            Engine.playSound(12);
                            setState(22);
                            return;
                        case 2003:
                            setState(21);
                            return;
                        case 5001:
                            // Event 5001 costs 50 health only while the actor is alive. Death here
                            // goes to state 20 without the sound that event 2001 plays.
                            if (getHealth() > 0) {
                                adjustHealth(-50);
                                if (getHealth() <= 0) {
                                    setState(20);
                                }
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
        }
    }


    final void dispatchTrapdoor(int code, int a, int b) {

        switch (code) {
            case 5:
                // The old bounds are cleared before the array is overwritten, because this same
                // array is turned into the hit area again below; clearing it after the copy would
                // wipe the new area.
                clearBox(bounds);
                {
                    // The hit area is copied from params 8 to 11, in that order.
                    bounds[0] = params[8];
                    bounds[1] = params[9];
                    bounds[2] = params[10];
                    bounds[3] = params[11];
                }
                updateBounds(bounds);
                break;
            case 2:
                draw();
                break;
            case 0:
                // Only action values 0 to 3 are handled here; any other value does nothing.
                switch (this.action) {
                    case 0:
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                            this.setState(1);
                        }
                        break;
                    case 1:
                        this.flushPending();
                        break;
                    case 2:
                        this.flushPending();
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2053, -1, this);
                        }
                        break;
                    case 3:
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2053, -1, this);
                        }
                        break;
                }
                break;
            case 4:
                switch (this.action) {
                    case 0:
                        this.setAnimation(this.params[5], -1);
                        break;
                    case 1:
                        // The target is params[5] offset by the action number: action 1 uses
                        // params[5] + 1, action 2 uses params[5] + 2.
                        this.setAnimThen(this.params[5] + 1, 2);
                        break;
                    case 2:
                        this.setAnimThen(this.params[5] + 2, 3);
                        Engine.playSound(11);
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2053, -1, this);
                        }
                        break;
                    case 3:
                        if (Entity.containsPoint(OpcodeRewriter.hero.posX, OpcodeRewriter.hero.posY, this.bounds)) {
                            OpcodeRewriter.hero.sendEvent(2053, -1, this);
                        }
                        break;
                }
                break;
            // Codes -1 and -2 both reset state and layer to 0.
            case -1:
            case -2:
                setState(0);
                setLayer(0);
                return;
            default:
        }

    }

    // ---- the type ids of the level data and the handler of each ----
    // 25 is the cargo drop: a chain (24) hangs its type-25 weight at its end, and the hero's jump from the chain sends it 2002
    static final int HERO = 0, HANG_POINT = 1, LAUNCH_PAD = 2, SOLDIER = 3, STRIKEABLE = 4, HATCH = 5, CAMERA = 6,
            ZONE = 7, PARTICLE = 8, HANDLE = 9, CURSOR = 10, WALKER = 11, CAMERA_ZONE = 12, HOIST_ROPE = 13,
            CRATE = 14, GUARD = 15, EFFECT = 16, RUNNER = 17, PLATFORM = 18, BLOCK = 19, HANG_RING = 20,
            DOOR = 21, PURSUER_BOSS = 22, GRAB_HANDLE = 23, CHAIN = 24, CARGO = 25, GUNMAN = 26,
            CARRIER = 27, ROPE = 28, ROCK_ZONE = 29, BRAWLER = 30, FLOOR_TRAP = 31, RAIL_OBJECT = 32,
            PURSUER = 33, DUEL_NPC = 34, STRIKE = 36, LEAD = 37, DEPTH_TRIGGER = 38, DECORATION = 39,
            BOMBER = 40, MELEE_BOSS = 41, TRAPDOOR = 42, BOUNDS_ZONE = 50, PROMPT = 61, PROJECTILE = 62;

    /** The event entry: routes each type to its handler. */
    void dispatchEvent(int code, int a, int b) {
        switch (typeId) {
            case HANG_POINT: handleHangPoint(code, a, b); break;
            case LAUNCH_PAD: handleLaunchPad(code, a, b); break;
            case SOLDIER: handleSoldier(code, a, b); break;
            case STRIKEABLE: handleStrikeable(code, a, b); break;
            case HATCH: handleHatch(code, a, b); break;
            case CAMERA: applyCamera(code); break;
            case ZONE: dispatchZone(code); break;
            case PARTICLE: handleParticle(code, a, b); break;
            case HANDLE: handleHandle(code, a, b); break;
            case CURSOR: handleCursor(code); break;
            case WALKER: onWalkerEvent(code, a, b); break;
            case CAMERA_ZONE: handleCameraZone(code); break;
            case HOIST_ROPE: handleHoistRope(code, a, b); break;
            case CRATE: handleCrate(code, a, b); break;
            case GUARD: handleGuard(code, a, b); break;
            case EFFECT: handleEffect(code, a, b); break;
            case RUNNER: handleRunner(code, a, b); break;
            case PLATFORM: handlePlatform(code); break;
            case BLOCK: handleBlock(code, a, b); break;
            case HANG_RING: handleHangRing(code, a, b); break;
            case DOOR: handleDoor(code, a, b); break;
            case PURSUER_BOSS: handlePursuerBoss(code, a, b); break;
            case GRAB_HANDLE: handleGrabHandle(code, a, b); break;
            case CHAIN: handleChain(code, a, b); break;
            case CARGO: handleCargo(code, a, b); break;
            case GUNMAN: handleGunman(code, a, b); break;
            case CARRIER: handleCarrier(code, a, b); break;
            case ROPE: runRope(code, a, b); break;
            case ROCK_ZONE: handleRockZone(code, a, b); break;
            case BRAWLER: handleBrawler(code, a, b); break;
            case FLOOR_TRAP: handleFloorTrap(code, a, b); break;
            case RAIL_OBJECT: handleRailObject(code, a, b); break;
            case PURSUER: handlePursuer(code, a, b); break;
            case DUEL_NPC: handleDuelNpc(code, a, b); break;
            case STRIKE: handleStrike(code, a, b); break;
            case LEAD: handleLead(code, a, b); break;
            case DEPTH_TRIGGER: handleDepthTrigger(code); break;
            case DECORATION: handleDecoration(code, a, b); break;
            case BOMBER: handleBomber(code, a, b); break;
            case MELEE_BOSS: handleMeleeBoss(code, a, b); break;
            case TRAPDOOR: dispatchTrapdoor(code, a, b); break;
            case PROMPT: handlePrompt(code); break;
            case PROJECTILE: handleProjectile(code, a, b); break;
        }
    }

    static Actor carrier; // the scripted carrier (type 27) that the hero rides and zones 43-45 drive to states 1/2/3; set when it registers
    static boolean globalSwitch; // latch that zone 46 waits for before it fires its link
    int[] offset = new int[2]; // offset of a linked effect from its owner links[0]: [0] x, [1] y (8.8)
    int hitMask; // hit mask of a projectile (bit 0 hurts the hero, bit 1 enemies, 0x80000 strong hit); findInArea returns its 0x80000 bit

    /** Turns to face a: left when a is to the left, right when to the right, unchanged when level. */
    void faceToward(Entity a) {
        if (a.posX < posX) {
            faceLeft();
        } else if (a.posX > posX) {
            faceRight();
        }
    }

    /** True when the point (8.8) lies outside the level map. */
    boolean isOutOfBounds(int x, int y) {
        return x < 0 || y < 0 || x >= Engine.mapWidth() << 8 || y >= Engine.mapHeight() << 8;
    }

    /** Starts the looping animation params[5] of the waypoint platform; its sprite and its box (event 5) come from that frame. */
    void initMotion() {
        setAnimation(params[5], -1);
    }

    /** Stores the spawn point in vars[0..1], the point a delayed strike (kind 7) jumps to; the spawner may overwrite it. */
    void storeOrigin() {
        vars[0] = posX;
        vars[1] = posY;
    }

    /** The cue of the current action: the frame shown carries box 1 (the alerted sentry signals from it on, the runner takes its rider back). */
    boolean hasAttackBox() {
        return frames.box(animId, frame, 1, tmpBox);
    }

    /** The alerted sentry (guard variant 1, action 1) plays its alert animation once; its end calms it down. */
    void playOnce(int anim) {
        setAnimation(anim, 1);
    }

    /** True when the hero is behind the alerted sentry (the argument is unused). */
    boolean isHeroBehind(int n) {
        return !OpcodeRewriter.hero.isInFrontOf(this);
    }

    /** The alerted sentry turns round to the hero (the argument is unused). */
    void turnToHero(int n) {
        turnAround();
    }

    /** A guard that a hit (5001) leaves alive jolts back n * 5 px, away from where it faces. */
    void flinch(int n) {
        moveTo(posX + (isFacingLeft() ? n : -n) * 1280, posY);
    }

    /** The chain's box, before event 5 copies it into bounds: 20 px wide around the pivot, down its vars[4] links of params[9] px. */
    void initChainBox() {
        hitBox[0] = posX - 2560;
        hitBox[1] = posY;
        hitBox[2] = posX + 2560;
        hitBox[3] = posY + (vars[4] * params[9] << 8);
    }

    /** True keeps the duel NPC standing when its opponent is dead: flag n of its level line (f1). */
    boolean keepsStanding(int n) {
        return hasFlag(n);
    }
}
