import javax.microedition.lcdui.Graphics;

/**
 * The base of every game object: the registry, the position and velocity in 8.8 fixed point
 * (256 = 1 px; a tile is 20 px), the placement record from the level data, the links to other
 * entities, the flag words, the boxes, the messages and the key states that the engine sets.
 * Boxes are int[4] {left, top, right, bottom} in world units.
 */
public class Entity extends Animation {
    int typeId;
    int id = -1;
    int posX, posY, posZ;
    int velX, velY, velZ;
    // displacement of the last physics step
    int deltaX, deltaY;
    // the placement record: [0] type, [1] id, [2] x px, [3] y px, [4] sprite sheet, [5] animation, then per type
    short[] params;
    int[] vars = new int[64];
    Actor[] links = new Actor[12];
    // bit 0 set = facing left
    int orientation;
    // the body or trigger box
    int[] hitBox = new int[4];
    // draw order: higher is drawn later
    int depth = 200;
    // the flag word of hasFlag, the option word of hasOption (from params[6]) and a second bit word
    int flagBits, attributes, extraBits;
    int groupId, parentId = -1, mode, variant;
    int health, maxHealth;
    int[] limits = new int[4];
    boolean blockedBelow, blockedLeft, blockedRight, fellOut;
    // a value drawn over the sprite for one draw, and the countdown it comes from
    int shownValue = -1, countdown;
    int flashTime, drawMode, lifeTimer, spawnX, spawnY, focus;
    // the drawing scale in percent of 50 (50 = 1:1), set from project in the chase stage
    int scale = 50;
    Frame palette;
    // inactive entities are neither ticked nor drawn until activate()
    boolean inactive, hidden;
    private boolean removed, building;

    static Entity[] entities = new Entity[256];
    static int entityCount;
    // null-terminated lists by category, filled as entities register
    static Entity[] enemies = new Entity[64], bosses = new Entity[16], props = new Entity[64], units = new Entity[64];
    static Entity[] primaryQueue = new Entity[16], secondaryQueue = new Entity[16], markers = new Entity[3];
    static int primaryIndex, secondaryIndex;
    static Coord[] waypoints = new Coord[64];
    static Actor partner, grabbedActor, sharedMarker;
    // the level director gets the scripted messages 5002 to 5008
    static Entity world, settings, mainActor;

    // the message being handled and the answer to it
    static Entity sender;
    static int param;
    static int reply;
    static int signal;

    // the key states, set by the engine each frame (Engine.updateKeys says which phone key is which)
    static boolean leftHeld, rightHeld, upHeld, downHeld, leftPressed, rightPressed, upPressed, downPressed;
    static boolean upLeftHeld, upRightHeld, downLeftHeld, downRightHeld, upLeftPressed, upRightPressed;
    static boolean fireHeld, firePressed, jumpPressed, leftDirHeld, rightDirHeld, leftTapped, rightTapped;
    static boolean leftRepeat, rightRepeat, jumpKey, upKey, downKey, leftKey, rightKey, actionKey;
    static boolean forwardHeld, backHeld, dashHeld, jumpHeld, slotPressed, attackHeld, crouchHeld, specialViewHeld;
    static boolean rollHeld, rollPressed, climbHeld, altA, altB, actionPressed;
    static boolean dashLeftPressed, dashRightPressed, dashLeftHeld, dashRightHeld;
    static int inputMode;
    static boolean frozen, instantMode, useIdleAnimA, useIdleAnimB;
    static int globalFlags, levelEvents, hitDamage, spawnLock;
    static int gravity = 1024;

    // shared scratch boxes and points
    static int[] tmpBox = new int[4], queryArea = new int[4], targetArea = new int[4];
    static int[] oldCorners = new int[4], newCorners = new int[4];
    static int[] scratchPoint = new int[2], scratchVector = new int[2], muzzlePoint = new int[2], targetPos = new int[2];
    static int[] probeResult = new int[3], cameraPos = new int[2], viewTarget = new int[2];
    static int[] sharedBuffer = new int[8];
    private static int[] cells = new int[64];

    // ---------------- the registry ----------------

    /** Creates the entity of a placement record (the hero type makes the hero) and registers it. */
    static Entity create(int typeId, short[] params) {
        // Only the hero type gets an OpcodeRewriter; every other type gets an Actor, which the
        // casts in this class rely on.
        Entity e = typeId == Actor.HERO ? new OpcodeRewriter() : new Actor();
        // Short records are padded to 24 so that handlers can read any slot without a bounds
        // check.
        if (params.length < 24) {
            // every record has the slots that any handler reads, the unset ones 0
            short[] full = new short[24];
            System.arraycopy(params, 0, full, 0, params.length);
            params = full;
        }
        e.typeId = typeId;
        e.params = params;
        e.id = params[1];
        e.posX = params[2] << 8;
        e.posY = params[3] << 8;
        // The mask keeps the sheet index within 0..63.
        e.frames = Engine.frames[params[4] & 63];
        e.palette = e.frames;
        e.attributes = params[6];
        if (typeId == Actor.SOLDIER || typeId == Actor.GUNMAN || typeId == Actor.BRAWLER) {
            // the soldier records carry their creation flags in [8] (Actor.createFromTemplate)
            e.flagBits = params[8];
        }
        register(e);
        return e;
    }

    /**
     * Adds an entity to the registry and to the list of its category. The hero stays out of the
     * registry, which holds what he meets: the engine ticks and draws him on his own.
     */
    static void register(Entity e) {
        if (e.typeId == Actor.HERO) {
            // The hero is kept in this static instead of the registry, so findById, sweep and
            // getIndex never see him.
            OpcodeRewriter.hero = (OpcodeRewriter) e;
            return;
        }
        if (entityCount >= entities.length) {
            Entity[] grown = new Entity[entities.length * 2];
            System.arraycopy(entities, 0, grown, 0, entityCount);
            entities = grown;
        }
        entities[entityCount++] = e;
        e.removed = false;
        switch (e.typeId) {
            case Actor.SOLDIER:
            case Actor.GUNMAN:
            case Actor.BRAWLER:
            case Actor.GUARD:
            case Actor.RUNNER:
            case Actor.DUEL_NPC:
                // add may return a grown array, so the list field must take its result.
                enemies = add(enemies, e);
                break;
            case Actor.PURSUER_BOSS:
            case Actor.MELEE_BOSS:
            case Actor.BOMBER:
                // the two bosses that the hero's code reaches through a static of their own
                if (e.typeId == Actor.PURSUER_BOSS) Actor.pursuerBoss = (Actor) e;
                if (e.typeId == Actor.MELEE_BOSS) Actor.meleeBoss = (Actor) e;
                enemies = add(enemies, e);
                bosses = add(bosses, e);
                break;
            case Actor.BLOCK:
            case Actor.CRATE:
            case Actor.EFFECT:
                props = add(props, e);
                break;
            case Actor.PROJECTILE:
                units = add(units, e);
                break;
            case Actor.CARRIER:
                Actor.carrier = (Actor) e;
                break;
        }
    }

    /**
     * The lists are null-terminated, and add grows a list once it would be full, so at least one
     * null always follows the last entry and drop can read list[n + 1]. Example: a list of 64 with
     * 63 entries becomes 128 long before the 64th goes in. Entries are not checked for duplicates,
     * so registering an entity twice lists it twice.
     */
    private static Entity[] add(Entity[] list, Entity e) {
        int n = 0;
        while (list[n] != null) {
            n++;
        }
        if (n + 1 >= list.length) {
            Entity[] grown = new Entity[list.length * 2];
            System.arraycopy(list, 0, grown, 0, n);
            list = grown;
        }
        list[n] = e;
        return list;
    }

    /**
     * Finds e or the terminating null; when e is not in the list, n stops on the null and nothing
     * moves. Only the first occurrence is taken out, and the shift carries the null down with the
     * rest.
     */
    private static void drop(Entity[] list, Entity e) {
        int n = 0;
        while (list[n] != null && list[n] != e) {
            n++;
        }
        while (list[n] != null) {
            list[n] = list[n + 1];
            n++;
        }
    }

    /** Takes an entity out of the registry and its lists at once. */
    static void unregister(Entity e) {
        // The copy keeps the registry in order, and the freed tail slot is nulled.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == e) {
                System.arraycopy(entities, i + 1, entities, i, entityCount - i - 1);
                entities[--entityCount] = null;
                break;
            }
        }
        // The entity is dropped from every list whatever its category; a list that lacks it is
        // left as it was.
        drop(enemies, e);
        drop(bosses, e);
        drop(props, e);
        drop(units, e);
    }

    /** Empties the registry (a new level). */
    static void clearAll() {
        for (int i = 0; i < entityCount; i++) {
            entities[i] = null;
        }
        entityCount = 0;
        // The lists are rebuilt at their current, possibly grown, lengths.
        enemies = new Entity[enemies.length];
        bosses = new Entity[bosses.length];
        props = new Entity[props.length];
        units = new Entity[units.length];
        primaryQueue = new Entity[primaryQueue.length];
        secondaryQueue = new Entity[secondaryQueue.length];
        primaryIndex = secondaryIndex = 0;
        waypoints = new Coord[64];
        markers[0] = markers[1] = markers[2] = null;
        partner = grabbedActor = sharedMarker = null;
        Actor.carrier = Actor.pursuerBoss = Actor.meleeBoss = null;
        world = settings = mainActor = null;
        levelEvents = 0;
    }

    /** Removes this entity at the end of the frame, so that the lists stay whole while they are walked. */
    void remove() {
        removed = true;
    }

    boolean isRemoved() {
        return removed;
    }

    /** Drops the entities removed during the frame. */
    static void sweep() {
        // Walks backwards because unregister shifts every later entry down by one; a forward walk
        // would skip the entry right after each one it drops.
        for (int i = entityCount - 1; i >= 0; i--) {
            if (entities[i].removed) {
                unregister(entities[i]);
            }
        }
    }

    static Actor findById(int id) {
        for (int i = 0; i < entityCount; i++) {
            // An id of -1 never matches, so entities placed without an id cannot be found.
            if (entities[i].id == id && id != -1) {
                return (Actor) entities[i];
            }
        }
        return null;
    }

    static Coord getWaypoint(int id) {
        return id >= 0 && id < waypoints.length ? waypoints[id] : null;
    }

    /**
     * Switches a linked object on: it ticks and draws again and restarts its state. One that is on
     * already goes on as it is (a zone switches its link on in every frame that the hero is in it).
     */
    void activate() {
        if (inactive) {
            inactive = false;
            start();
        }
    }

    /** Starts a placed object: no action yet (so that its init enters its first state, event 4), then its init. */
    void start() {
        ((Actor) this).action = -86065491;
        dispatchEvent(-1, 0, 0);
        if (((Actor) this).action == -86065491) {
            // an init that enters no state (a rising decoration) runs in state 0
            ((Actor) this).action = 0;
        }
    }

    void deactivate() {
        inactive = true;
    }

    int getWaitState() {
        return inactive ? 1 : 0;
    }

    boolean isActive() {
        return !inactive && !removed;
    }

    // ---------------- events and messages ----------------

    /** The event entry: -2/-1 init, 0 tick, 2 draw, 3 before a state change, 4 entering a state, 5 box, 2000 and up messages. */
    void dispatchEvent(int code, int a, int b) {
        // The level director hands every event to the engine; any other entity here handles only
        // the draw event.
        if (this == world) {
            Engine.direct(code, a);
        } else if (code == 2) {
            draw();
        }
    }

    /** Delivers a message; the receiver reads Entity.sender and Entity.param and may answer in Entity.reply. */
    void sendEvent(int code, int param, Entity sender) {
        // Removed entities take no more messages until they are registered again.
        if (removed) {
            return;
        }
        // Sender and param are saved and restored so that a message sent from inside a handler
        // leaves the outer message intact. Reply is not restored, so read it right after the call
        // returns.
        Entity lastSender = Entity.sender;
        int lastParam = Entity.param;
        Entity.sender = sender;
        Entity.param = param;
        reply = 0;
        dispatchEvent(code, param, 0);
        Entity.sender = lastSender;
        Entity.param = lastParam;
    }

    // ---------------- flags ----------------

    boolean hasFlag(int bits) {
        return (flagBits & bits) != 0;
    }

    void setFlag(int bits) {
        flagBits |= bits;
    }

    void clearFlag(int bits) {
        flagBits &= ~bits;
    }

    boolean hasOption(int bits) {
        return (attributes & bits) != 0;
    }

    void setOption(int bits) {
        attributes |= bits;
    }

    void clearOption(int bits) {
        attributes &= ~bits;
    }

    boolean hasStateBit(int bit) {
        return (extraBits & bit) != 0;
    }

    void addStateBit(int bit) {
        extraBits |= bit;
    }

    void removeStateBit(int bit) {
        extraBits &= ~bit;
    }

    /** A value packed in an option word: idx picks its nibble (the prompt child keeps its link slot there). */
    static int getAttribute(int attrs, int idx) {
        // The shift is idx * 4 - 16 taken mod 32, and only the low 3 bits of the nibble are
        // returned. Example: idx 4 reads bits 0-2, idx 5 bits 4-6, idx 0 bits 16-18.
        return attrs >> (idx * 4 - 16 & 31) & 7;
    }

    static boolean hasGlobalFlag(int mask) {
        return (globalFlags & mask) != 0;
    }

    static void setGlobalFlag(int bit) {
        globalFlags |= bit;
    }

    static void clearGlobalFlag(int bit) {
        globalFlags &= ~bit;
    }

    /** Level events, raised and cleared by zones. */
    void raiseEvent(int bit) {
        levelEvents |= bit;
    }

    void clearEvent(int bit) {
        levelEvents &= ~bit;
    }

    /** True when the keypad digit that a button prompt names (its index) went down this frame. */
    static boolean isDigitPressed(int digit) {
        // Any digit outside the engine's table counts as not pressed.
        return digit >= 0 && digit < Engine.DIGITS.length && Engine.isKeyPressed(Engine.DIGITS[digit]);
    }

    // ---------------- position and facing ----------------

    boolean isFacingLeft() {
        return (orientation & 1) != 0;
    }

    boolean isFacingRight() {
        return (orientation & 1) == 0;
    }

    void faceLeft() {
        orientation |= 1;
    }

    void faceRight() {
        orientation &= ~1;
    }

    void setFacing(int facing) {
        // Only bit 0 changes; the other orientation bits are kept.
        orientation = orientation & ~1 | facing & 1;
    }

    void setFacing(boolean left) {
        setFacing(left ? 1 : 0);
    }

    int getOrientation() {
        return orientation;
    }

    boolean canMoveRight() {
        // Probes one px beyond the box side at one px above the feet; tile values of 9 and up
        // block, as in isBoxBlocked.
        return Engine.tileAt(hitBox[2] + 256, posY - 256) < 9;
    }

    boolean canMoveLeft() {
        return Engine.tileAt(hitBox[0] - 256, posY - 256) < 9;
    }

    void moveTo(int x, int y) {
        posX = x;
        posY = y;
        // Every move rebuilds the boxes with mode 0, so an Actor gets its event 5 on each move.
        updateBox(0);
    }

    void moveTo(int x, int y, int z) {
        posZ = z;
        moveTo(x, y);
    }

    void setPosX(int x) {
        moveTo(x, posY);
    }

    void setPosY(int y) {
        moveTo(posX, y);
    }

    void setPosZ(int z) {
        posZ = z;
    }

    /** Loads the position from the placement record. */
    void loadParams() {
        posX = params[2] << 8;
        posY = params[3] << 8;
    }

    /** Steps toward a point by at most speed (8.8) on each axis, facing the way; true once there. */
    boolean moveToward(int x, int y, int speed) {
        int dx = x - posX;
        int dy = y - posY;
        if (dx < 0) {
            faceLeft();
        } else if (dx > 0) {
            faceRight();
        }
        // Each axis is clamped to ±speed on its own. Example: dx = 3000 and speed 1024 moves 1024;
        // dx = 0 keeps the facing.
        moveTo(posX + (dx > speed ? speed : dx < -speed ? -speed : dx), posY + (dy > speed ? speed : dy < -speed ? -speed : dy));
        // Tested on the distance from before the step, so this is true on the step that arrives.
        return Math.abs(dx) <= speed && Math.abs(dy) <= speed;
    }

    /** Sets the way point the entity walks to next. */
    void setGoal(int x, int y) {
        vars[60] = x;
        vars[61] = y;
        // Stores the goal in vars[60] and vars[61] and takes one step of 1024 (4 px) toward it at
        // once.
        moveToward(x, y, 1024);
    }

    // ---------------- health ----------------

    int getHealth() {
        return health;
    }

    int getMaxHealth() {
        return maxHealth;
    }

    void setHealth(int hp) {
        health = hp;
    }

    void setMaxHealth(int hp) {
        maxHealth = hp;
    }

    void adjustHealth(int delta) {
        health += delta;
        // A maxHealth of 0 or less means no cap. There is no lower bound, so health can go below
        // zero.
        if (health > maxHealth && maxHealth > 0) {
            health = maxHealth;
        }
    }

    // ---------------- small state ----------------

    void setMode(int mode) {
        this.mode = mode;
    }

    /** A hit timer that no rule or draw reads. */
    void setHitTimer(int t) {
    }

    void setPhase(int p) {
        ((Actor) this).phase = p;
    }

    void setVariant(int v) {
        variant = v;
        setAnimation(v, -1);
    }

    void setTypeId(int kind) {
        typeId = kind;
    }

    void setCountdown(int n) {
        countdown = n;
    }

    int getCountdown() {
        return countdown;
    }

    int getSubtype() {
        return params[5];
    }

    int getIndex() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == this) {
                return i;
            }
        }
        return -1;
    }

    boolean isPaused() {
        return inactive || removed;
    }

    // ---------------- boxes ----------------

    static boolean boxesOverlap(int[] a, int[] b) {
        // The strict comparisons mean boxes that only touch along an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean containsPoint(int x, int y, int[] box) {
        // Half-open: the right and bottom edges are outside the box.
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    static boolean inRange(int[] box, int[] point) {
        return containsPoint(point[0], point[1], box);
    }

    static void clearBox(int[] box) {
        for (int i = 0; i < box.length; i++) {
            box[i] = 0;
        }
    }

    /** True for a box with no area, and for a point that was cleared. */
    static boolean isEmptyBox(int[] box) {
        // A two-element array is a point, and it counts as cleared when both values are 0.
        if (box.length < 4) {
            return box[0] == 0 && box[1] == 0;
        }
        return box[2] <= box[0] || box[3] <= box[1];
    }

    /** True when a box is in view. */
    static boolean isOnScreen(int[] box) {
        int left = Actor.cameraX << 8;
        int top = Actor.cameraY << 8;
        return box[0] < left + (Engine.width << 8) && box[2] > left && box[1] < top + (Engine.height << 8) && box[3] > top;
    }

    boolean isOffscreen() {
        return !isOnScreen(hitBox);
    }

    /** True when a box touches a solid tile. */
    boolean isBoxBlocked(int[] box) {
        // Samples every 5120 units (20 px, one tile) across the box, so every tile row and column
        // it covers is read.
        for (int y = box[1]; y < box[3]; y += 5120) {
            for (int x = box[0]; x < box[2]; x += 5120) {
                if (Engine.tileAt(x, y) >= 9) {
                    return true;
                }
            }
        }
        // The bottom-right corner is read as well because the stepping can stop short of it.
        // Example: a box from 15 px to 25 px samples only x = 15 px (tile 0), and the corner at 25
        // px minus one unit lies in tile 1.
        return Engine.tileAt(box[2] - 1, box[3] - 1) >= 9;
    }

    /** Turns a box given in px around the anchor, facing right, into world units in place. */
    void updateBounds(int[] box) {
        // Facing left mirrors the box and swaps its sides so that left stays below right. Example:
        // {-5, -40, 10, 0} facing left becomes l = -10, r = 5. The y values are never mirrored.
        int l = box[0];
        int r = box[2];
        if (isFacingLeft()) {
            l = -box[2];
            r = -box[0];
        }
        box[0] = posX + (l << 8);
        box[2] = posX + (r << 8);
        box[1] = posY + (box[1] << 8);
        box[3] = posY + (box[3] << 8);
    }

    /** The chase-stage form: a box already in world units becomes the hit box. */
    void updateBounds(int[] box, int value) {
        // The value is not used, and copying a box onto itself is skipped.
        if (box != hitBox) {
            System.arraycopy(box, 0, hitBox, 0, 4);
        }
    }

    /** Box #which of the current frame in world units; an empty box when the frame has none. */
    void fillFrameBox(int[] box, int which) {
        if (!frames.box(animId, frame, which, box)) {
            clearBox(box);
            return;
        }
        updateBounds(box);
    }

    void computeBox(boolean attack, int[] out) {
        fillFrameBox(out, attack ? 1 : 0);
    }

    /**
     * Rebuilds the boxes after a move: the hit box from the current frame, and with mode 0 also
     * the entity's own collision box (its event 5). Mode 0 returns the collision box, -1 the hit box.
     */
    int[] updateBox(int mode) {
        fillFrameBox(hitBox, 0);
        if (mode != 0 || !(this instanceof Actor)) {
            return hitBox;
        }
        // Event 5 may move the entity, which calls updateBox(0) again; the flag stops that from
        // recursing, so a nested call only refreshes the hit box.
        if (!building) {
            building = true;
            dispatchEvent(5, 0, 0);
            building = false;
        }
        return ((Actor) this).bounds;
    }

    int[] updateHitBox() {
        return updateBox(-1);
    }

    void resetHitBox() {
        clearBox(hitBox);
    }

    /** Point #which of the current frame in world units into out; cleared when the frame has none. */
    void getAnchorPoint(int[] out, int which) {
        if (!frames.point(animId, frame, which, out)) {
            out[0] = out[1] = 0;
            return;
        }
        out[0] = posX + ((isFacingLeft() ? -out[0] : out[0]) << 8);
        out[1] = posY + (out[1] << 8);
    }

    /** The top centre of the sprite as the chase stage draws it (screen px, 8.8), where a health bar goes. */
    int[] getScreenTop() {
        frames.box(animId, frame, 0, tmpBox);
        // The + binds before the shift, so the whole px sum becomes 8.8. Example: scale 100 and a
        // box top of -40 puts the point 80 px above screenY.
        return new int[] {screenX << 8, screenY + tmpBox[1] * scale / 50 << 8};
    }

    // ---------------- geometry ----------------

    /** The distance in px between two points in world units. */
    static int distance(int x1, int y1, int x2, int y2) {
        // Shifts down to px before squaring. In world units the square overflows an int once the
        // distance passes about 181 px; in px that happens only past 46340 px.
        return distance(x1 - x2 >> 8, y1 - y2 >> 8);
    }

    /** The length of a vector in px. */
    static int distance(int dx, int dy) {
        return Engine.sqrt(dx * dx + dy * dy);
    }

    /** True when the segment (x1,y1)-(x2,y2) meets the rectangle at (rx, ry) of size rw by rh. */
    static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        int[] r = {rx, ry, rx + rw, ry + rh};
        if (containsPoint(x1, y1, r) || containsPoint(x2, y2, r)) {
            return true;
        }
        return Engine.segmentsIntersect(x1, y1, x2, y2, r[0], r[1], r[2], r[3]) != 0
                || Engine.segmentsIntersect(x1, y1, x2, y2, r[0], r[3], r[2], r[1]) != 0;
    }

    /** The tile cells in px crossed by the segment between two points in px: [0] the count, then col << 16 | row. */
    static int[] segmentCells(int x0, int y0, int x1, int y1) {
        int n = 0;
        // Samples at most 10 px apart, half a tile, and only consecutive repeats are dropped. The
        // result is the shared static array, so the next call overwrites it, and it holds at most
        // 63 cells. Example: (0,0) to (45,0) gives 5 steps at x = 0, 9, 18, 27, 36, 45, and cells
        // {3, 0, 1 << 16, 2 << 16}.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10 + 1;
        for (int i = 0; i <= steps && n < cells.length - 1; i++) {
            int cell = (x0 + (x1 - x0) * i / steps) / 20 << 16 | (y0 + (y1 - y0) * i / steps) / 20;
            if (n == 0 || cells[n] != cell) {
                cells[++n] = cell;
            }
        }
        cells[0] = n;
        return cells;
    }

    /** An angle of 256 steps as one of 32 sectors. */
    static int toSector(int angle) {
        // The & 255 wraps any angle into one turn first. Example: 300 becomes 44, which is sector
        // 5.
        return (angle & 255) >> 3;
    }

    /** An angle in degrees as one of the 25 steps of the arrow sprites. */
    static int toIndex(int angle) {
        // Java's % keeps the sign, so adding 360 folds negative angles in first; the + 180 rounds
        // to the nearest step. Example: 90 gives 6, -90 gives 19.
        return ((angle % 360 + 360) % 360 * 25 + 180) / 360;
    }

    // ---------------- the screen ----------------

    static int toDrawX(int x) {
        return (x >> 8) - Actor.cameraX;
    }

    static int toDrawY(int y) {
        return (y >> 8) - Actor.cameraY;
    }

    static int toWorldX(int px) {
        // The + binds before the shift: (px + cameraX) << 8.
        return px + Actor.cameraX << 8;
    }

    static int toWorldY(int py) {
        return py + Actor.cameraY << 8;
    }

    static int targetX(int slot) {
        return viewTarget[0] + Actor.cameraX << 8;
    }

    static int targetY(int slot) {
        return viewTarget[1] + Actor.cameraY << 8;
    }

    // ---------------- drawing ----------------

    void setLayer(int depth) {
        this.depth = depth;
    }

    void setScale(int percent) {
        scale = percent;
    }

    /** Sets where the next draw goes; in the chase stage that is where the projection puts the entity. */
    void setDrawPosition(int x, int y) {
        if (Engine.isDepthStage()) {
            // In the chase stage x and y are not used; project's result becomes the scale.
            setScale(((Actor) this).project());
            return;
        }
        screenX = x;
        screenY = y;
    }

    /** Blending around a draw: the blank blocks have none. */
    void setBlend(boolean on) {
    }

    void applyDirection() {
        setFacing(direction & 1);
    }

    boolean isShown() {
        return !hidden;
    }

    void show() {
        hidden = false;
    }

    void hide() {
        hidden = true;
    }

    /** Draws the own sprite: a blank block of the frame's size, at the world position (in the chase stage where project put it, scaled). */
    void draw() {
        Graphics g = Engine.graphics;
        if (hidden || g == null) {
            return;
        }
        int[] b = new int[4];
        frames.box(animId, frame, 0, b);
        if (Engine.isDepthStage()) {
            int s = scale;
            // The box is scaled relative to 50, so a scale of 100 doubles it. The position stays
            // where project put it.
            b[0] = b[0] * s / 50;
            b[1] = b[1] * s / 50;
            b[2] = b[2] * s / 50;
            b[3] = b[3] * s / 50;
        } else {
            screenX = toDrawX(posX);
            screenY = toDrawY(posY);
        }
        g.setColor(drawMode == 1 ? 0xffffff : frames.color);
        // Each side is at least 1 px, so a frame with an empty box still shows.
        g.fillRect(screenX + b[0], screenY + b[1], Math.max(b[2] - b[0], 1), Math.max(b[3] - b[1], 1));
        // Only positive values are drawn, 12 px above the box top.
        if (shownValue > 0) {
            g.setColor(0xffffff);
            g.drawString(String.valueOf(shownValue), screenX, screenY + b[1] - 12, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Steps the animation, and returns the frame to show. */
    int advanceFrame() {
        stepAnimation(Engine.frameTime);
        return frame;
    }

    // ---------------- poses ----------------

    /** Moves to the centre of the sprite box (toCenterX) and onto its bottom (toBottom); see Actor.snapToHitBox. */
    void alignToHitBox(boolean toCenterX, boolean toBottom) {
        ((Actor) this).snapToHitBox(toCenterX, toBottom);
    }

    void alignToHitBox(boolean toCenterX, boolean toBottom, boolean orToCenterX, boolean orToBottom) {
        ((Actor) this).snapToHitBox(toCenterX || orToCenterX, toBottom || orToBottom);
    }

    /** Plays an animation and holds the state for a time in ticks. */
    void applyAnimTimer(int anim, int frame, int ticks) {
        setAnimation(anim, -1);
        setFrame(frame);
        setCountdown(ticks);
    }

    void setFocus(int f) {
        focus = f;
    }

    /** A vertical mode that no rule or draw reads. */
    void setVerticalMode(int m) {
    }

    /** One step of this entity's own update, at once (the camera snaps to its target). */
    void refreshView() {
        dispatchEvent(0, 0, 0);
    }

    /** The muzzle point of the next shot: a point in px from the feet (getFramePoint's) becomes world units around this entity. */
    void setFirePoint(int[] point) {
        // Facing is not applied here, because getFramePoint has already mirrored the point.
        point[0] = posX + (point[0] << 8);
        point[1] = posY + (point[1] << 8);
    }

    /** A one-shot effect animation on this entity. */
    void triggerEffect(int anim, int arg) {
        ((Actor) this).createEntity(3, 15, anim, posX, posY, 0);
    }

    /** The damage a finishing blow deals to this entity: all it has left. */
    int finishingDamage() {
        // At least 1, so a finishing blow still deals damage to an entity with no health left.
        return Math.max(health, 1);
    }

    /** A settings record (a palette) applied to the sprite. */
    void applySetting(Object setting) {
        if (setting instanceof Frame) {
            palette = (Frame) setting;
        }
    }

    static boolean hasHit(int[] buf) {
        return !isEmptyBox(buf);
    }

    // ---------------- spawning ----------------

    /** An emote sprite (72 "!", 77 "?", 112) at x, y: an effect that plays once and goes. */
    void spawnSprite(int x, int y, int sprite) {
        ((Actor) this).createEntity(3, 7, sprite, x, y, 0);
    }

    /**
     * Point #which of the given frame of an animation of a sheet into point, in px from the feet, mirrored when
     * orientation faces left; 0, 0 when the frame has none (the hero's muzzle: raiseFlag(8)).
     */
    static void getFramePoint(Frame sheet, int anim, int frame, int which, int[] point, int orientation) {
        // Only x is mirrored; the point stays in px from the feet.
        if (!sheet.point(anim, frame, which, point)) {
            point[0] = point[1] = 0;
        } else if ((orientation & 1) != 0) {
            point[0] = -point[0];
        }
    }
}
