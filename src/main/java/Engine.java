import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game canvas and its services: the loop, the keys, the level (tile map, placements, way
 * points and flags), the pass that ticks and draws every registered entity, random numbers and
 * trig, drawing helpers, sound and the level flow.
 */
public class Engine extends Canvas implements Runnable {
    static final int width = 320, height = 240;
    // key bits; the game checks 4|1024 (up) and 32|16384 (fire or keypad 5)
    static final int SOFT1 = 1, SOFT2 = 2, UP = 4, DOWN = 8, LEFT = 16, FIRE = 32, RIGHT = 64,
            NUM1 = 128, NUM3 = 256, NUM7 = 512, NUM2 = 1024, NUM4 = 2048, NUM6 = 4096, NUM8 = 8192,
            NUM5 = 16384, NUM9 = 32768, NUM0 = 65536, STAR = 131072, POUND = 262144;
    // the keypad digits 0-9
    static final int[] DIGITS = {NUM0, NUM1, NUM2, NUM3, NUM4, NUM5, NUM6, NUM7, NUM8, NUM9};
    static Engine canvas;
    static Graphics graphics;
    static int frameTime = 62;
    static int frameCounter, elapsedMs;
    static boolean slowMotion;
    static int slowMotionPercent = 100;
    static int keysHeld, keysPressed;
    private static int keyLatch, heldFrames;
    static byte[] map;
    static int mapCols, mapRows;
    // the level: its index, the flags of each stage (0x10000 = the depth stage) and its options
    static int stageIndex;
    static int[] stageFlags = new int[64], levelOptions = new int[64];
    static Frame[] frames = new Frame[64];
    static final Random rnd = new Random();
    private static final int[] sines = new int[256];
    private final Main midlet;
    private Thread thread;
    private volatile boolean running;

    static {
        for (int a = 0; a < 256; a++) {
            sines[a] = (int) Math.floor(Math.sin(a * Math.PI / 128) * 256 + 0.5);
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Frame(i);
        }
        Frame.load(frames);
    }

    Engine(Main midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        startLevel(0);
    }

    synchronized void start() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    synchronized void stop() {
        // The loop ends after the frame that is running.
        running = false;
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // The step is clamped to 1..124 ms, two frames' worth, so a stall cannot move the
            // world a long way at once.
            frameTime = (int) Math.min(Math.max(now - last, 1), 124);
            last = now;
            // tick and paint lock the same monitor, so a paint never sees a frame half ticked.
            synchronized (Engine.class) {
                tick();
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            if (spent < 62) {
                try {
                    Thread.sleep(62 - spent);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop without clearing running.
                    return;
                }
            }
        }
    }

    /** One frame of play: the key states, every entity's tick, the camera last, then the level flow. */
    static void tick() {
        frameCounter++;
        elapsedMs += frameTime;
        // Presses latched by the event thread since the last frame count for exactly this frame,
        // even when the key is already up again.
        keysPressed = keyLatch;
        keyLatch = 0;
        updateKeys();
        stepEffects();
        OpcodeRewriter hero = OpcodeRewriter.hero;
        if (hero != null && !Entity.frozen) {
            hero.stepAnimation(frameTime);
            hero.dispatchEvent(0, 0, 0);
            hero.dispatchEvent(5, 0, 0);
            hero.dispatchEvent(1, 0, 0);
        }
        // a frozen world (a door's fade) still ticks its doors, which unfreeze it
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e = Entity.entities[i];
            // The camera is left out here and runs after every other entity, so it follows this
            // frame's positions.
            if (!e.inactive && !e.isRemoved() && e != Actor.camera && (!Entity.frozen || e.typeId == Actor.DOOR)) {
                e.stepAnimation(frameTime);
                e.dispatchEvent(0, 0, 0);
                e.dispatchEvent(5, 0, 0);
            }
        }
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e = Entity.entities[i];
            if (!e.inactive && !e.isRemoved() && (!Entity.frozen || e.typeId == Actor.DOOR)) {
                e.dispatchEvent(1, 0, 0);
            }
        }
        if (Actor.camera != null) {
            Actor.camera.dispatchEvent(0, 0, 0);
        }
        Entity.sweep();
        // The level flow runs last, so a level change never happens while an entity is still
        // running this frame.
        flow();
    }

    /** The phone's keys as the key states that the game reads (the README lists them); none during a sequence. */
    static void updateKeys() {
        // A press also counts as held for its frame, so a key released before the tick still moves
        // the hero once.
        int h = sequenceTimer > 0 ? 0 : keysHeld | keysPressed;
        int p = sequenceTimer > 0 ? 0 : keysPressed;
        Entity.leftHeld = Entity.leftDirHeld = Entity.leftKey = (h & (LEFT | NUM4)) != 0;
        Entity.rightHeld = Entity.rightDirHeld = Entity.rightKey = (h & (RIGHT | NUM6)) != 0;
        Entity.upHeld = Entity.upKey = (h & (UP | NUM2)) != 0;
        Entity.downHeld = Entity.downKey = (h & (DOWN | NUM8)) != 0;
        // a tap turns; a press is a tap or a jump to that side (1 / 3), which lets go of a chain
        Entity.leftTapped = (p & (LEFT | NUM4)) != 0;
        Entity.rightTapped = (p & (RIGHT | NUM6)) != 0;
        Entity.leftPressed = (p & (LEFT | NUM4 | NUM1)) != 0;
        Entity.rightPressed = (p & (RIGHT | NUM6 | NUM3)) != 0;
        Entity.upPressed = Entity.jumpPressed = (p & (UP | NUM2)) != 0;
        Entity.downPressed = (p & (DOWN | NUM8)) != 0;
        Entity.upLeftHeld = Entity.backHeld = (h & NUM1) != 0;
        Entity.upRightHeld = Entity.forwardHeld = (h & NUM3) != 0;
        Entity.upLeftPressed = (p & NUM1) != 0;
        Entity.upRightPressed = (p & NUM3) != 0;
        Entity.downLeftHeld = Entity.dashLeftHeld = (h & NUM7) != 0;
        Entity.downRightHeld = Entity.dashRightHeld = (h & NUM9) != 0;
        Entity.dashLeftPressed = (p & NUM7) != 0;
        Entity.dashRightPressed = (p & NUM9) != 0;
        Entity.dashHeld = Entity.upHeld;
        // down is also the guard: near a facing enemy the hero blocks (94) while it is held
        Entity.jumpHeld = Entity.crouchHeld = Entity.climbHeld = Entity.attackHeld = Entity.downHeld;
        Entity.fireHeld = (h & (FIRE | NUM5)) != 0;
        Entity.firePressed = Entity.actionKey = Entity.jumpKey = (p & (FIRE | NUM5)) != 0;
        Entity.rollHeld = (h & NUM0) != 0;
        // the chase stage's guided mode reads its action key after the fire key: it needs its own key
        Entity.rollPressed = Entity.altA = Entity.actionPressed = (p & NUM0) != 0;
        Entity.slotPressed = (p & STAR) != 0;
        Entity.specialViewHeld = (h & POUND) != 0;
        // Counts the frames with a side key held. Repeat starts on the fifth frame, about 310 ms
        // at 62 ms a frame.
        heldFrames = (h & (LEFT | RIGHT | NUM4 | NUM6)) == 0 ? 0 : heldFrames + 1;
        Entity.leftRepeat = Entity.leftHeld && heldFrames > 4;
        Entity.rightRepeat = Entity.rightHeld && heldFrames > 4;
    }

    /** True when one of the keys of a mask went down this frame. */
    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    protected void paint(Graphics g) {
        synchronized (Engine.class) {
            graphics = g;
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (!isDepthStage()) {
                drawMap(g, Actor.cameraX, Actor.cameraY);
            }
            drawEntities();
            drawHud(g);
        }
    }

    /** Draws every active entity, lowest depth first. */
    static void drawEntities() {
        int n = Entity.entityCount;
        // One slot more than the entities, for the hero.
        Entity[] order = new Entity[n + 1];
        System.arraycopy(Entity.entities, 0, order, 0, n);
        if (OpcodeRewriter.hero != null) {
            order[n++] = OpcodeRewriter.hero;
        }
        // Insertion sort is stable: equal depths keep their registration order, with the hero last
        // among them.
        for (int i = 1; i < n; i++) {
            Entity e = order[i];
            int j = i - 1;
            while (j >= 0 && order[j].depth > e.depth) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = e;
        }
        for (int i = 0; i < n; i++) {
            if (!order[i].inactive && !order[i].isRemoved()) {
                // The depth stage projects each entity before its draw event.
                if (isDepthStage()) {
                    ((Actor) order[i]).project(); // where the projection puts it, unless its draw puts it elsewhere
                }
                order[i].dispatchEvent(2, 0, 0);
            }
        }
    }

    /** Draws the visible tiles, the view's top-left corner at (viewX, viewY) px. */
    static void drawMap(Graphics g, int viewX, int viewY) {
        // Tiles are 20 px. Math.max clamps a negative view to the first row or column, since the
        // division rounds toward zero.
        for (int row = Math.max(viewY / 20, 0); row < mapRows && row * 20 < viewY + height; row++) {
            for (int col = Math.max(viewX / 20, 0); col < mapCols && col * 20 < viewX + width; col++) {
                int code = map[row * mapCols + col];
                if (code != 0) {
                    g.setColor(tileColor(code));
                    g.fillRect(col * 20 - viewX, row * 20 - viewY, 20, 20);
                }
            }
        }
    }

    private static int tileColor(int code) {
        if (code == 4 || code == 6) {
            return 0x2050c0;
        }
        if (code == 7 || code == 24) {
            return 0xa07030;
        }
        // Code 9 is grey here, not one of the shades that codes of 9 and up get below.
        if (code == 2 || code == 9) {
            return code == 2 ? 0xc02020 : 0x707070;
        }
        // For code 12: 0x506040 + 4 * 0x080808 = 0x708060.
        return code >= 9 ? 0x506040 + (code & 7) * 0x080808 : 0x303848;
    }

    protected void keyPressed(int keyCode) {
        pressKey(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        releaseKey(keyBit(keyCode));
    }

    /** A key goes down: held from now on, and pressed in the next frame. */
    static void pressKey(int bit) {
        keysHeld |= bit;
        // The latch keeps the press until the next tick.
        keyLatch |= bit;
    }

    static void releaseKey(int bit) {
        keysHeld &= ~bit;
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6: return SOFT1;
            case -7: return SOFT2;
            case KEY_NUM0: return NUM0;
            case KEY_NUM1: return NUM1;
            case KEY_NUM2: return NUM2;
            case KEY_NUM3: return NUM3;
            case KEY_NUM4: return NUM4;
            case KEY_NUM5: return NUM5;
            case KEY_NUM6: return NUM6;
            case KEY_NUM7: return NUM7;
            case KEY_NUM8: return NUM8;
            case KEY_NUM9: return NUM9;
            case KEY_STAR: return STAR;
            case KEY_POUND: return POUND;
        }
        // Keys not matched above fall back to their game action; any other key gives no bit.
        switch (getGameAction(keyCode)) {
            case Canvas.UP: return UP;
            case Canvas.DOWN: return DOWN;
            case Canvas.LEFT: return LEFT;
            case Canvas.RIGHT: return RIGHT;
            case Canvas.FIRE: return FIRE;
        }
        return 0;
    }

    /** Starts level n afresh: loads it and sets every entity going. */
    static void startLevel(int n) {
        // The level's statics are reset before loadLevel, because its records fill some of them.
        Entity.clearAll();
        OpcodeRewriter.hero = null;
        Actor.cameraX = Actor.cameraY = Actor.cameraZ = 0;
        Actor.viewBox = new int[4];
        Actor.viewRect = new int[4];
        Actor.wideViewBox = new int[4];
        Actor.scratchC = new int[4];
        Actor.cursor = null; // the hint cursor of the level left is gone with it
        // what the chase stage keeps in statics: the registered pursuers, the shot points, the lead,
        // the follower, the last ship, the scripted and guided modes
        OpcodeRewriter.carriedItems = new Actor[5];
        OpcodeRewriter.shotPoints = new int[10];
        Actor.lead = Actor.followerRef = Actor.lastShip = null;
        OpcodeRewriter.chasePaused = OpcodeRewriter.guidedMode = false;
        // The camera and the world director are made before the level's own entities are loaded.
        Actor.camera = (Actor) Entity.create(Actor.CAMERA, new short[] {Actor.CAMERA, -1, 0, 0});
        Entity.world = new Entity();
        loadLevel(n);
        // The hero gets events -1 and 5 before any other entity starts, and the camera gets -1
        // after all of them.
        if (OpcodeRewriter.hero != null) {
            OpcodeRewriter.hero.dispatchEvent(-1, 0, 0);
            OpcodeRewriter.hero.dispatchEvent(5, 0, 0);
        }
        // The count is taken before the loop, so entities created by start() are not started again
        // here.
        int count = Entity.entityCount;
        for (int i = 0; i < count; i++) {
            Entity e = Entity.entities[i];
            if (e != Actor.camera && !e.inactive) {
                e.start();
                e.dispatchEvent(5, 0, 0);
            }
        }
        Actor.camera.dispatchEvent(-1, 0, 0);
        Entity.sweep();
    }

    /**
     * Loads level n from /levels/n.txt. Its lines: "size cols rows"; "flags" and "options" words;
     * "map" followed by one line of tile codes per row (base 36, '.' for empty); "w id x y z ms next"
     * for a way point (px); "e type id x y ..." for a placement record (px), ended by "f<bits>" for
     * its flag word where it has one, "i ..." for one that waits for activate(), "q1 ..." / "q2 ..."
     * for one held in a spawn queue; "role name id".
     */
    static void loadLevel(int n) {
        stageIndex = n;
        String[] lines = readLines("/levels/" + n + ".txt");
        int row = -1;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            // Once "map" is read, the next mapRows lines are tile rows whatever they hold. A short
            // row leaves its remaining cells at 0, and characters past mapCols are ignored.
            if (row >= 0 && row < mapRows) {
                for (int col = 0; col < mapCols && col < line.length(); col++) {
                    char c = line.charAt(col);
                    map[row * mapCols + col] = (byte) (c == '.' ? 0 : Character.digit(c, 36));
                }
                row++;
                continue;
            }
            int[] v = numbers(line);
            String key = line.substring(0, line.indexOf(' ') < 0 ? line.length() : line.indexOf(' '));
            if (key.equals("size")) {
                mapCols = v[0];
                mapRows = v[1];
                map = new byte[mapCols * mapRows];
            } else if (key.equals("map")) {
                row = 0;
            } else if (key.equals("flags")) {
                stageFlags[n] = v[0];
            } else if (key.equals("options")) {
                levelOptions[n] = v[0];
            } else if (key.equals("w")) {
                Coord c = new Coord();
                // x and y become 8.8, so 10 px gives 2560. z and the wait are kept as written.
                c.x = v[1] << 8;
                c.y = v[2] << 8;
                c.z = v[3];
                c.duration = v[4];
                c.next = v[5];
                Entity.waypoints[v[0]] = c;
            } else if (key.equals("e") || key.equals("i") || key.startsWith("q")) {
                // params holds every number of the line, the type at [0], each cut to a short.
                short[] params = new short[v.length];
                for (int k = 0; k < v.length; k++) {
                    params[k] = (short) v[k];
                }
                Entity e = Entity.create(v[0], params);
                e.inactive = key.equals("i");
                int f = line.indexOf(" f");
                if (f > 0) {
                    // " f<bits>": the entity's flag word (hasFlag)
                    e.flagBits = numbers("x " + line.substring(f + 2))[0];
                }
                // A queued entity leaves the registry, takes the first free slot of its queue and
                // is started there.
                if (key.startsWith("q")) {
                    Entity.unregister(e);
                    Entity[] q = key.equals("q1") ? Entity.primaryQueue : Entity.secondaryQueue;
                    int k = 0;
                    while (q[k] != null) {
                        k++;
                    }
                    q[k] = e;
                    e.start();
                }
            } else if (key.equals("role")) {
                // The role name lies between "role " (5 characters) and the last space; the id is
                // the last number.
                setRole(line.substring(5, line.lastIndexOf(' ')), Entity.findById(v[v.length - 1]));
            }
        }
    }

    /** The entities that the game reaches through a static, named by the level. */
    private static void setRole(String name, Actor a) {
        if (name.equals("partner")) {
            Entity.partner = a;
        } else if (name.equals("settings")) {
            Entity.settings = a;
        } else if (name.startsWith("marker")) {
            // "marker3" goes to markers[3].
            Entity.markers[name.charAt(6) - '0'] = a;
        } else if (name.equals("weapon")) {
            // the chase stage's weapon record, whose params[9..13] the hero reads (a line after his)
            OpcodeRewriter.hero.links[6] = a;
        }
    }

    /** The numbers on a line, after its keyword. */
    static int[] numbers(String line) {
        // A line of length L holds at most L / 2 + 1 numbers, since each needs a digit and a
        // separating space.
        int[] v = new int[line.length() / 2 + 1];
        int n = 0;
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int j = line.indexOf(' ', i);
            if (j < 0) {
                j = line.length();
            }
            try {
                String s = line.substring(i, j);
                // "0x" numbers are hex. A word that does not parse is skipped and takes no slot.
                v[n] = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
                n++;
            } catch (NumberFormatException e) {
                // a word, such as a colour: its reader takes it itself
            }
            i = j;
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    /** The lines of a text resource, trimmed, without the blank ones and the "#" comments. */
    static String[] readLines(String name) {
        StringBuffer sb = new StringBuffer();
        try {
            // A missing resource ends up in the catch as well, through the null stream.
            InputStream in = Engine.class.getResourceAsStream(name);
            int c;
            while ((c = in.read()) >= 0) {
                // Each byte becomes one char, so only single-byte text reads as written.
                sb.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name);
        }
        String text = sb.toString();
        String[] lines = new String[text.length() / 2 + 1];
        int n = 0;
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF lines.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines[n++] = line;
            }
        }
        String[] out = new String[n];
        System.arraycopy(lines, 0, out, 0, n);
        return out;
    }

    /** The tile code at a world point in 8.8 units. */
    static int tileAt(int x, int y) {
        return tileAtPixel(x >> 8, y >> 8);
    }

    /**
     * The tile code at a point in whole pixels. Beside the map there is wall (10); above and below
     * it, nothing.
     */
    static int tileAtPixel(int px, int py) {
        // The range checks come before the division, because -1 / 20 would otherwise land in
        // column 0.
        if (px < 0 || px >= mapCols * 20) {
            return 10;
        }
        if (py < 0 || py >= mapRows * 20) {
            return 0;
        }
        return map[py / 20 * mapCols + px / 20];
    }

    /** The tile code of the cell in column col and row row. */
    static int tileAtCell(int col, int row) {
        return tileAtPixel(col * 20, row * 20);
    }

    static int mapHeight() {
        return mapRows * 20;
    }

    static int mapWidth() {
        return mapCols * 20;
    }

    /** The depth stage, seen in perspective (stage flag 0x10000). */
    static boolean isDepthStage() {
        return (stageFlags[stageIndex] & 0x10000) != 0;
    }

    static boolean isOptionOn(int bit) {
        return (levelOptions[stageIndex] & bit) != 0;
    }

    /** A random int from lo up to, not including, hi. */
    static int randomRange(int lo, int hi) {
        // The mask keeps the value non-negative. randomRange(3, 7) gives 3 to 6, and hi <= lo
        // gives lo.
        return hi <= lo ? lo : lo + (rnd.nextInt() & 0x7fffffff) % (hi - lo);
    }

    /** Sine of an angle of 256 steps a turn, times 256. */
    static int sin(int angle) {
        return sines[angle & 255];
    }

    static final int rightAngle = 64;

    /** The angle of the vector (dx, dy), 0 = right, 64 = down, 128 = left. */
    static int angleOf(int dx, int dy) {
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        for (int a = 0; a < 256; a++) {
            long cos = sines[(a + rightAngle) & 255], sin = sines[a];
            // the step that points the same way (dot > 0) and crosses the vector the least
            if (dx * cos + dy * sin > 0 || dx == 0 && dy == 0) {
                long cross = Math.abs(dy * cos - dx * sin);
                if (cross < bestCross) {
                    bestCross = cross;
                    best = a;
                }
            }
        }
        return best;
    }

    /** The integer square root, 0 for v <= 0. */
    static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(v);
        // These loops correct the float root by one either way; long keeps the square from
        // overflowing near the int limit.
        while ((long) r * r > v) {
            r--;
        }
        while ((long) (r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /** 1 when the segments a and b cross, else 0. */
    static int segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        long d1 = cross(bx1, by1, bx2, by2, ax1, ay1);
        long d2 = cross(bx1, by1, bx2, by2, ax2, ay2);
        long d3 = cross(ax1, ay1, ax2, ay2, bx1, by1);
        long d4 = cross(ax1, ay1, ax2, ay2, bx2, by2);
        // A zero cross product counts as the non-positive side, so an endpoint lying on the other
        // line counts as a crossing only when the other endpoint is positive.
        return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) ? 1 : 0;
    }

    private static long cross(int x1, int y1, int x2, int y2, int x, int y) {
        return (long) (x2 - x1) * (y - y1) - (long) (y2 - y1) * (x - x1);
    }

    // ---- the level flow ----
    static final int STATE_PLAY = 0, STATE_NEXT = 4, STATE_RESTART = 5;
    static int gameState;

    /** Asks the level flow for a state: 4 leaves the level for the next one. */
    static void setGameState(int state) {
        gameState = state;
    }

    /**
     * The end of the stage after the hero's death: the level starts again from its start, with a new
     * hero set up by initLevel(-1) (entry -2 would resume in place, keeping the charges and the spot).
     */
    static void endStage() {
        gameState = STATE_RESTART;
    }

    /** A task failed: the level starts again. */
    static void failLevel() {
        gameState = STATE_RESTART;
    }

    /** Runs the state that the frame asked for, between frames. */
    static void flow() {
        if (gameState == STATE_NEXT) {
            gameState = STATE_PLAY;
            resetEffects();
            // what the hero collected in the level (his vars[0]) stays with the game: every four earn a charge
            items += OpcodeRewriter.hero.vars[0];
            startLevel(hasLevel(stageIndex + 1) ? stageIndex + 1 : 0);
        } else if (gameState == STATE_RESTART) {
            gameState = STATE_PLAY;
            resetEffects();
            startLevel(stageIndex);
        }
    }

    /** True when level n is there: after the last one the game starts again at level 0. */
    static boolean hasLevel(int n) {
        InputStream in = Engine.class.getResourceAsStream("/levels/" + n + ".txt");
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
            // it is there all the same
        }
        return true;
    }

    /**
     * The scripted messages that the level director (Entity.world) gets: 5002 a finisher starts
     * (slow motion), 5004 its hit lands (back to full speed, with a shake), 5007 / 5008 a scripted
     * sequence starts / stops. Its setMode (zones 80-82) only stores Entity.mode.
     */
    static void direct(int code, int param) {
        switch (code) {
            case 5002:
                slowMotion = true;
                slowMotionPercent = 50;
                slowMotionTimer = SLOW_MOTION_MS;
                break;
            case 5004:
                // Only a running slow motion is ended, and only then does the screen shake.
                if (slowMotion) {
                    slowMotion = false;
                    slowMotionPercent = 100;
                    shakeScreen(4);
                }
                break;
            case 5007:
                startSequence();
                break;
            case 5008:
                stopSequence();
                break;
        }
    }

    /** Shows a hint about what the hero can do here in the message box, for two seconds. */
    static void showHint(int id) {
        hintBox.id = id;
        popup = hintBox;
        overlayTimer = HINT_MS;
    }

    /** The HUD over the world: the view tint, the hero's own HUD, the message box, then the screen effects. */
    static void drawHud(Graphics g) {
        if (tinted) {
            fillAlpha(g, 0x50002060, 0, 0, width, height);
        }
        if (OpcodeRewriter.hero != null) {
            OpcodeRewriter.hero.drawSlotHud();
            // the hero's health, top right (the hero code draws none)
            g.setColor(0x600000);
            g.fillRect(width - 64, 4, 60, 5);
            g.setColor(0xe03030);
            g.fillRect(width - 64, 4, 60 * Math.max(OpcodeRewriter.hero.getHealth(), 0) / Math.max(OpcodeRewriter.hero.getMaxHealth(), 1), 5);
        }
        if (popup != null) {
            g.setColor(0x202040);
            g.fillRect(width / 2 - 60, 4, 120, 20);
            g.setColor(0xffffff);
            g.drawRect(width / 2 - 60, 4, 120, 20);
            g.drawString("hint " + popup.id, width / 2, 8, Graphics.TOP | Graphics.HCENTER);
        }
        if (alarmTimer > 0 && (frameCounter & 2) == 0) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, width - 1, height - 1);
            g.drawRect(1, 1, width - 3, height - 3);
        }
        if (flashTicks > 0) {
            // The alpha is 160 * ticks / length, so 3 ticks left of 6 gives 80. flashLength is at
            // least 1.
            fillAlpha(g, 160 * flashTicks / flashLength << 24 | 0xffffff, 0, 0, width, height);
        }
        if (fadeLevel <= 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else if (fadeLevel < 15) {
            // Level 10 gives alpha (15 - 10) * 17 = 85. Level 0 is drawn as solid black above.
            fillAlpha(g, (15 - fadeLevel) * 17 << 24, 0, 0, width, height);
        }
    }

    /** One frame of the engine's own timers: fades, flash, prompt window, sounds, slow motion, sequence, alarm, message box. */
    static void stepEffects() {
        if (fadeStep != 0) {
            // The level is clamped to 0..15, and the fade stops at either end.
            fadeLevel = Math.max(0, Math.min(15, fadeLevel + fadeStep));
            if (fadeLevel == 0 || fadeLevel == 15) {
                fadeStep = 0;
            }
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (promptFrames > 0) {
            // On its last frame the window goes to -1, which tells "ran out" apart from 0, "none".
            promptFrames = promptFrames == 1 ? -1 : promptFrames - 1;
        }
        promptOpen = promptFrames > 0;
        if (musicId >= 0 && elapsedMs >= musicEnd) {
            // 0 or 1 plays left ends the music, more are counted down, and -1 is never counted, so
            // it repeats forever.
            if (musicLoops == 0 || musicLoops == 1) {
                musicId = -1;
            } else {
                if (musicLoops > 0) {
                    musicLoops--;
                }
                startMusicTone();
            }
        }
        if (slowMotion && (slowMotionTimer -= frameTime) <= 0) {
            slowMotion = false;
            slowMotionPercent = 100;
        }
        if (sequenceTimer > 0) {
            sequenceTimer -= frameTime;
        }
        // The alarm fails the level only once, because the timer is set back to 0.
        if (alarmTimer > 0 && (alarmTimer -= frameTime) <= 0) {
            alarmTimer = 0;
            failLevel();
        }
        if (overlayTimer > 0 && (overlayTimer -= frameTime) <= 0) {
            overlayTimer = 0;
            popup = null;
        }
        if (menuTimer > 0) {
            menuTimer = Math.max(0, menuTimer - frameTime);
        }
    }

    /** Ends what belongs to the level being left: alarm, sequence, slow motion, flash, prompt window, message box, tint, music, a door's freeze and fade-out. */
    static void resetEffects() {
        Entity.frozen = false;
        // A fade-in starts only when the screen is not fully visible.
        if (fadeLevel < 15) {
            startFadeIn();
        }
        alarmTimer = sequenceTimer = 0;
        // Re-armed so that the next level can start its own sequence.
        sequenceArmed = true;
        slowMotion = false;
        slowMotionPercent = 100;
        flashTicks = promptFrames = overlayTimer = 0;
        promptOpen = tinted = false;
        popup = null;
        musicId = -1;
    }

    /**
     * Covers a rectangle of the screen with a colour 0xAARRGGBB as a share of its rows: MIDP
     * shapes have no alpha, and the emulator draws drawRGB's alpha as opaque.
     */
    static void fillAlpha(Graphics g, int argb, int x, int y, int w, int h) {
        int alpha = argb >>> 24;
        g.setColor(argb & 0xffffff);
        for (int row = 0; row < h; row++) {
            // A row is drawn where floor(row * alpha / 256) steps up. Alpha 64 draws rows 3, 7, 11
            // and so on, alpha 128 every second row, and alpha 0 none.
            if ((row + 1) * alpha >> 8 != row * alpha >> 8) {
                g.fillRect(x, y + row, w, 1);
            }
        }
    }

    // ---- sound (the sound files are missing: each id is a short tone of its own pitch) ----
    private static final int SOUND_MS = 150, MUSIC_MS = 300, VOLUME = 80;
    private static final int[] soundEnd = new int[128];
    private static int toneEnd, musicId = -1, musicEnd, musicLoops;

    /** Plays sound effect id: a short tone, pitch 48 + id (MIDI note); it counts as playing for SOUND_MS. */
    static void playSound(int id) {
        // Only ids 0..127 are tracked for isSoundPlaying, but the tone plays for any id.
        if (id >= 0 && id < soundEnd.length) {
            soundEnd[id] = elapsedMs + SOUND_MS;
        }
        tone(48 + id, SOUND_MS);
    }

    /** Starts music id (a tone, pitch 36 + id), once. */
    static void playMusic(int id) {
        musicId = id;
        musicLoops = 1;
        startMusicTone();
    }

    /** Sets the plays of the music just started, -1 = forever. */
    static void setLoopCount(int n) {
        musicLoops = n;
    }

    /** Stops the music. */
    static void stopMusic() {
        musicId = -1;
    }

    /** True while sound or music id is still playing. */
    static boolean isSoundPlaying(int id) {
        return id == musicId && id >= 0 || id >= 0 && id < soundEnd.length && elapsedMs < soundEnd[id];
    }

    private static void startMusicTone() {
        musicEnd = elapsedMs + MUSIC_MS;
        tone(36 + musicId, MUSIC_MS);
    }

    /** One tone, unless another tone is still sounding. */
    private static void tone(int note, int ms) {
        // A tone asked for while another sounds is dropped, not queued.
        if (elapsedMs < toneEnd) {
            return;
        }
        toneEnd = elapsedMs + ms;
        try {
            // The note is clamped to the MIDI range 0..127.
            Manager.playTone(Math.max(0, Math.min(127, note)), ms, VOLUME);
        } catch (Exception e) {
            // no sound on this device
        }
    }

    /** Vibrates the phone for ms (through the MIDlet's Display). */
    static void vibrate(int ms) {
        if (canvas != null) {
            try {
                Display.getDisplay(canvas.midlet).vibrate(ms);
            } catch (Exception e) {
                // no vibration on this device
            }
        }
    }

    // ---- screen effects ----
    static int fadeLevel = 15; // screen fade level, 0 = black, 15 = fully visible
    private static int fadeStep; // fade direction per frame: -1 out, 1 in, 0 done
    private static int flashTicks, flashLength = 1;
    private static boolean tinted;

    /** Fades the screen to black, one level a frame. */
    static void startFadeOut() {
        fadeStep = -1;
    }

    /** Fades the screen back in, one level a frame. */
    static void startFadeIn() {
        fadeStep = 1;
    }

    /** True when no fade is running. */
    static boolean isFadeDone() {
        return fadeStep == 0;
    }

    /** Cuts to black and fades in (the arguments are unknown and unused). */
    static void setTransition(int a, int b, int c) {
        fadeLevel = 0;
        startFadeIn();
    }

    /** White flash for n frames, fading; it also opens the spell prompt window (promptFrames) for as long. */
    static void flashScreen(int n) {
        // flashLength is kept at least 1 because the HUD divides by it. promptFrames takes n as
        // given.
        flashTicks = flashLength = Math.max(n, 1);
        promptFrames = n;
        promptOpen = n > 0;
    }

    /** Shakes the camera for n frames. */
    static void shakeScreen(int n) {
        Actor.shakeCamera(2, 4, n);
    }

    /** Shakes the camera for six frames. */
    static void shakeScreen() {
        shakeScreen(6);
    }

    /** Stops the spell screen effects: the flash, the shake and the prompt window. */
    static void stopEffects() {
        flashTicks = 0;
        Actor.stopShake();
        closePrompt();
    }

    /** The hero fell to his death out of view: plain view, and the level starts again. */
    static void resetView() {
        stopEffects();
        viewOffsetX = viewOffsetY = 0;
        endStage();
    }

    /** The hero's special view: -1 tints the screen, -3 ends it. */
    static void adjustView(int mode, int b, boolean c) {
        // Any other mode leaves the tint as it is.
        tinted = mode == -1 ? true : mode == -3 ? false : tinted;
    }

    // ---- the spell prompt window (opened by flashScreen, counted in frames) ----
    static int promptFrames; // frames left in the window; -1 once it ran out; 0 = none
    static boolean promptOpen; // the window is open

    /** True when the player pressed a key this frame (an answer to the prompt). */
    static boolean isAnyKeyPressed() {
        return keysPressed != 0;
    }

    /** Closes the prompt window. */
    static void closePrompt() {
        promptFrames = 0;
        promptOpen = false;
    }

    // ---- scripted sequences, slow motion, alarm ----
    private static final int SLOW_MOTION_MS = 1500, SEQUENCE_MS = 2000, ALARM_MS = 1500;
    static int sequenceTimer; // ms left of the running sequence: input is locked, isPlaying() false
    private static boolean sequenceArmed = true;
    private static int slowMotionTimer, alarmTimer;

    /** Starts a scripted sequence (zone 0, message 5007): SEQUENCE_MS with the keys locked; once per stopSequence. */
    static void startSequence() {
        if (sequenceArmed) {
            sequenceArmed = false;
            sequenceTimer = SEQUENCE_MS;
        }
    }

    /** Ends the sequence (zone 1, message 5008) and allows the next one. */
    static void stopSequence() {
        sequenceTimer = 0;
        sequenceArmed = true;
    }

    /** True while play runs: no sequence, and the world is not frozen. */
    static boolean isPlaying() {
        return sequenceTimer <= 0 && !Entity.frozen;
    }

    /** True while the chase camera holds still (a sequence or a frozen world). */
    static boolean isBlocked(int i) {
        return !isPlaying();
    }

    /** An alarm guard spotted the hero: the alarm sounds and after ALARM_MS the level starts again. */
    static void raiseAlarm() {
        // Only one alarm at a time, and none while a level change is pending.
        if (alarmTimer <= 0 && gameState == STATE_PLAY) {
            alarmTimer = ALARM_MS;
            vibrate(200);
        }
    }

    // ---- the message box ----
    private static final int HINT_MS = 2000;
    /** A message box on screen; close() takes it away. */
    static final class Popup {
        int id;

        void close() {
            // An old reference cannot close a newer box.
            if (popup == this) {
                popup = null;
                overlayTimer = 0;
            }
        }
    }

    private static final Popup hintBox = new Popup();
    static Popup popup; // the open message box, null = none
    static int overlayTimer; // ms left of the message box (the hero's slot icons hide meanwhile)

    // ---- options, flags, counters ----
    static boolean hardMode; // hard mode: longer soldier waits, alert growth
    static int gameMode; // 0 normal; 1 and 2 cut the hero's health; 3 and 6 show countdowns
    static int menuTimer; // ms left in a menu, 0 = none (a shot sound waits for it)
    static int[] counters = new int[8]; // [0] = enemies finished off (kill tally)
    static int alertLevel; // global alert 0..200 (hard mode)
    static int hitDamageBonus; // added to the hero's base hit damage 94
    static int bonusTier; // added to the damage of the hero's angled attack
    static int healthBonus; // added to the hero's base max health 448
    static int items, unlocks; // items collected in the levels left behind; bits of the unlocks
    static Object[] entries = new Object[0]; // the collectible item records (none shipped)
    static Object[] settings = settingRecords(); // setting records: a palette sheet each
    static boolean childrenEnabled = true; // effect children may be created
    static boolean showHidden; // draw the hidden markers (effect kinds 100/101)
    static boolean reducedDetail, hideUnflagged; // low detail: markers of unflagged actors are not drawn

    /** True when a flag of this level's "flags" word is set. */
    static boolean isFlagSet(int bits) {
        return (stageFlags[stageIndex] & bits) != 0;
    }

    /** Game mode 1: true gives 70% max health, false 50%. */
    static boolean checkMode() {
        return !hardMode;
    }

    /** The number of items collected. */
    static int itemCount() {
        return items;
    }

    /** True when unlock id is set (7 = all items count). */
    static boolean isUnlocked(int id) {
        return (unlocks & 1 << id) != 0;
    }

    /** A random int 0..2^23-1 (safe to shift << 8). */
    static int nextRandom() {
        // 0x800000 is 2^23: shifted << 8, the largest value, 2^31 - 256, still fits a positive
        // int.
        return randomRange(0, 0x800000);
    }

    private static Object[] settingRecords() {
        Object[] s = new Object[32];
        for (int i = 0; i < s.length; i++) {
            // Static initialisers run in text order, so the block that fills frames has already
            // run when this field is set.
            s[i] = frames[i];
        }
        return s;
    }

    // ---- the view of a 320x240 screen ----
    static int halfWidth = width / 2, halfHeight = height / 2; // half the screen px
    static int centerX = width / 2; // px; the chase stage's hint cursor x and y
    static int originX = width / 2; // px; the vanishing-point x of the chase stage
    static int facingSplitX = width / 2; // px; chase decorations spawned right of it face left
    static int topY = 208; // px; the world y at the chase stage's screen top (falling particles wrap there)
    static int viewWidth = width, viewMargin = 40; // px; scroll range, and removal distance with the margin
    static int leftEdge = width / 2; // px; falling rocks start between it and the right screen edge
    static int marginX = 20, marginY = 20; // px; random effect spawns keep this far from the screen edges
    static int sightRange = 200; // px beyond which a chasing enemy gives up unless it sees the hero
    static int viewOffsetX, viewOffsetY; // px offset of silhouettes (drawSprite)

    // ---- geometry ----
    /** The direction of (dx, dy) in degrees, 0 = down (+y), 90 = right (+x): sin gives the x part. */
    static int angle(int dx, int dy) {
        // angleOf 0 (right) gives (64 - 0) * 360 / 256 = 90. 64 (down) gives 0, and 128 (left)
        // gives 192 * 360 / 256 = 270.
        return ((rightAngle - angleOf(dx, dy)) & 255) * 360 / 256;
    }

    /** Removes the 256 scale of sin(). */
    static int unscale(int v) {
        return v >> 8;
    }

    /** True when lo <= v <= hi. */
    static boolean between(int v, int lo, int hi) {
        return lo <= v && v <= hi;
    }

    /** Copies a box. */
    static void copyRect(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    /** Puts e at a box: centre x, bottom y. */
    static void placeAt(int[] box, Entity e) {
        // + binds before >>: a box from x 10 to 30 puts e at x 20.
        e.moveTo(box[0] + box[2] >> 1, box[3]);
    }

    // ---- drawing helpers (screen px on the given Graphics, or on Engine.graphics) ----
    static Frame sheet; // the sheet of drawSprite silhouettes; null = the entity's own
    static int scaleX = 100, scaleY = 100; // drawSprite scale in percent

    /** Fills a rectangle. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Draws a rectangle outline. */
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** Fills an arc. */
    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    /** Draws an arc outline. */
    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    /** Draws a line. */
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Clips the screen; nothing before the first frame is drawn. */
    static void setClip(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.setClip(x, y, w, h);
        }
    }

    /** A white line between two world points in px, on the screen. */
    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(0xffffff);
        graphics.drawLine(x1 - Actor.cameraX, y1 - Actor.cameraY, x2 - Actor.cameraX, y2 - Actor.cameraY);
    }

    /** Image #image of a sheet at screen px, placed by a Graphics anchor (0 = top left). */
    static void drawImage(Frame sheet, int image, int x, int y, int anchor) {
        // The anchor is applied here, because sheet.draw takes the top left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= sheet.width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= sheet.width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= sheet.height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= sheet.height;
        }
        sheet.draw(graphics, image, x, y, 0, 0, 0);
    }

    /** Draws HUD element id, image variant, top left at (x, y). */
    static void drawHudItem(int id, int variant, int x, int y) {
        // id & 63 keeps the index inside the 64 sheets.
        drawImage(frames[id & 63], variant, x, y, 0);
    }

    /** Draws e as a silhouette of colour argb (0xAARRGGBB): its body box, moved by (offX, offY) and scaled in percent. */
    static void drawSprite(Frame sheet, Entity e, int offX, int argb, int offY, int scaleX, int scaleY) {
        // spriteBox is shared by every call; drawing happens on one thread under the Engine lock.
        int[] b = spriteBox;
        (sheet != null ? sheet : e.frames).box(e.animId, e.frame, 0, b);
        int x = e.screenX, y = e.screenY, s = 100;
        if (isDepthStage()) {
            // On the depth stage, scale 50 draws at 100 %.
            s = e.scale * 2;
        } else {
            x = Entity.toDrawX(e.posX);
            y = Entity.toDrawY(e.posY);
        }
        int sx = s * scaleX / 100, sy = s * scaleY / 100;
        // Each side of the scaled box is at least 1 px.
        fillAlpha(graphics, argb, x + offX + b[0] * sx / 100, y + offY + b[1] * sy / 100,
                Math.max((b[2] - b[0]) * sx / 100, 1), Math.max((b[3] - b[1]) * sy / 100, 1));
    }

    private static final int[] spriteBox = new int[4];
}
