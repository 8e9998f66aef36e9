import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its services: the loop, the keys, the tile map of the level, random numbers
 * and trig, and the pass that ticks and draws every registered entity.
 */
public class Engine extends Canvas implements Runnable {
    static final int width = 320, height = 240;
    // key bits; the pieces test 4|1024 (up) and 32|16384 (fire or keypad 5)
    static final int SOFT1 = 1, SOFT2 = 2, UP = 4, DOWN = 8, LEFT = 16, FIRE = 32, RIGHT = 64,
            NUM1 = 128, NUM3 = 256, NUM7 = 512, NUM2 = 1024, NUM4 = 2048, NUM6 = 4096, NUM8 = 8192,
            NUM5 = 16384, NUM9 = 32768, NUM0 = 65536, STAR = 131072, POUND = 262144;
    static Engine canvas;
    static Graphics graphics;
    static int frameTime = 62;
    static int frameCounter;
    static int keysHeld, keysPressed;
    private static int keyLatch;
    static byte[] map;
    static int mapCols, mapRows;
    static int stageIndex;
    private static final Random rnd = new Random();
    private static final int[] sines = new int[256];
    private final Main midlet;
    private Thread thread;
    private volatile boolean running;

    static {
        for (int a = 0; a < 256; a++) {
            sines[a] = (int) Math.floor(Math.sin(a * Math.PI / 128) * 256 + 0.5);
        }
    }

    Engine(Main midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        loadLevel(0);
    }

    synchronized void start() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    synchronized void stop() {
        running = false;
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int) Math.min(Math.max(now - last, 1), 124);
            last = now;
            tick();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            if (spent < 62) {
                try {
                    Thread.sleep(62 - spent);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One frame of play: the key states, then every entity's tick. */
    static void tick() {
        frameCounter++;
        keysPressed = keyLatch;
        keyLatch = 0;
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        drawMap(g, 0, 0);
    }

    /** Draws the visible tiles, the view's top-left corner at (viewX, viewY) px. */
    static void drawMap(Graphics g, int viewX, int viewY) {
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
        if (code == 2 || code == 9) {
            return code == 2 ? 0xc02020 : 0x707070;
        }
        return code >= 9 ? 0x506040 + (code & 7) * 0x080808 : 0x303848;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keyLatch |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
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
        switch (getGameAction(keyCode)) {
            case Canvas.UP: return UP;
            case Canvas.DOWN: return DOWN;
            case Canvas.LEFT: return LEFT;
            case Canvas.RIGHT: return RIGHT;
            case Canvas.FIRE: return FIRE;
        }
        return 0;
    }

    /**
     * Loads level n from /levels/n.txt: "size cols rows", then "map" and one line of tile codes per
     * row (base 36, '.' for empty).
     */
    static void loadLevel(int n) {
        stageIndex = n;
        String text = readText("/levels/" + n + ".txt");
        int row = -1;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (row >= 0 && row < mapRows) {
                for (int col = 0; col < mapCols && col < line.length(); col++) {
                    char c = line.charAt(col);
                    map[row * mapCols + col] = (byte) (c == '.' ? 0 : Character.digit(c, 36));
                }
                row++;
                continue;
            }
            int[] v = numbers(line);
            if (line.startsWith("size")) {
                mapCols = v[0];
                mapRows = v[1];
                map = new byte[mapCols * mapRows];
            } else if (line.startsWith("map")) {
                row = 0;
            }
        }
    }

    /** The numbers on a line, after its keyword. */
    static int[] numbers(String line) {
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
            if (j > i) {
                v[n++] = Integer.parseInt(line.substring(i, j));
            }
            i = j;
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    static String readText(String name) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = Engine.class.getResourceAsStream(name);
            int c;
            while ((c = in.read()) >= 0) {
                sb.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name);
        }
        return sb.toString();
    }

    /** The tile code at a world point in 8.8 units. */
    static int tileAt(int x, int y) {
        return tileAtCell(x >> 8, y >> 8);
    }

    /**
     * The tile code at a point in whole pixels. Beside the map there is wall; above and below it,
     * nothing.
     */
    static int tileAtCell(int px, int py) {
        if (px < 0 || px >= mapCols * 20) {
            return 9;
        }
        if (py < 0 || py >= mapRows * 20) {
            return 0;
        }
        return map[py / 20 * mapCols + px / 20];
    }

    static int rowCount() {
        return mapRows * 20;
    }

    static int mapWidth() {
        return mapCols * 20;
    }

    /** A random int from lo up to, not including, hi. */
    static int randomRange(int lo, int hi) {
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
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * sines[(a + 64) & 255] + (long) dy * sines[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    // ---- to implement ----
    static boolean slowMotion;     // = World.scaled, Game.speedScaled
    static int slowMotionPercent = 100; // = World.scale, Game.speedPercent
    static void playSound(int id) {}   // = playSfx, Game.playSound, Util.playSound, Game.playEffect(int) (A.6)
    static void endStage() {}
    static void failLevel() {}
    static boolean hardMode;       // = slowMode (A.4)
    static void signal(int id) {} // unclear; 11 when the trapdoor opens (sound/vibration?); Actor.17:67
    static int menuTimer; // unclear; 0 = not in a menu (gates a shot sound); Actor.2:225
    static void endFrame() {} // unclear; the alarm guard spotted the hero (= globalTick A.4, triggerSceneEvent A.5); Actor.2:114,1177
    static void drawSprite(Object sheet, Entity e, int offX, int argb, int offY, int scaleX, int scaleY) {} // draw e as a tinted silhouette; Actor.2:550
    static Object sheet; // sprite sheet for drawSprite; Actor.2:550
    static int scaleX, scaleY; // drawSprite scale (offsets are Engine.viewOffsetX/Y, g3); Actor.2:550
    static int[] stageFlags = new int[64]; // per-stage flag word (0x10000 = drawn in screen space); Actor.3:730
    static int fadeLevel = 15; // screen fade level, 15 = fully visible (= paletteIndex A.16); Actor.3:745
    static void fillRect(Graphics g, int x, int y, int w, int h) {} // filled rect in screen px (= fillBox A.16); Actor.3:757
    static void drawRect(Graphics g, int x, int y, int w, int h) {} // rect outline in screen px (= 5-arg Engine.drawBox in the original A.16); Actor.3:759
    static int sightRange; // px beyond which a chasing mob gives up unless the hero is in its sight box (= Tuning.sightRange); Actor.3:537
    static int[] counters = new int[8]; // [0] = mobs removed through finishTurn (kill tally); Actor.5:863
    static int viewOffsetX, viewOffsetY; // screen draw offset px, zeroed by resetCamera (maybe = Engine.offsetX/offsetY of A2); A6:151
    static boolean isBlocked(int i) { return false; } // unclear: when false the pseudo-3D camera (mode 7) advances; A6:450
    static int originX; // vanishing-point x px of the pseudo-3D view (= Viewport.originX): perspectiveX = (cameraX>>8)+originX; A6:454,538
    static void startSequence() {} // unclear: start a scripted sequence (zone 0); A7:41
    static void stopSequence() {} // unclear: stop it (zone 1); A7:46
    static void placeAt(int[] box, Entity e) {} // put entity e at a zone box (spawn point); A7:255,260
    static int sqrt(int v) { return 0; } // integer square root; A7:764
    static int angle(int dx, int dy) { return 0; } // direction in DEGREES 0..359 (A8 converts with <<8/360), NOT angleOf; = Game.angle; A7:765, A8:826,930, A14, OR.4
    static Engine popup; // current popup/message box, null = none (= Config.popup); A7:631,684
    void close() {} // dismiss this popup (Config.popup.close()); A7:632,685
    static int halfWidth = 160, halfHeight = 120; // = Screen.halfWidth/halfHeight; A8:158,166
    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {} // wrapper of Graphics.fillArc, screen px; A8:417
    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {} // wrapper of Graphics.drawArc; A8:419
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {} // line in screen px on g (5-arg form, also A13:205); A8:758
    static int marginX, marginY; // spawn margins px (= Playfield.marginX/Y); A9:22
    static boolean childrenEnabled; // false disables effect children; A9:50
    static Frame[] frames = new Frame[64]; // loaded sprite sheets / animation sets (= animationSets A9:79; OR.3 frames)
    static Frame[] sprites = new Frame[64]; // sprite sheets for drawImage (unclear, maybe = frames); A9:388
    static void drawImage(Frame sheet, int image, int x, int y, int anchor) {} // draw one image of a sheet at screen px (sheet 7 image 14 = "!" icon); A9:388
    static boolean reducedDetail, hideUnflagged; // low-detail settings (= Config.*); A9:88
    static boolean isAltLayout() { return false; } // depth-scrolling stage layout (posZ forward); A9:212,279
    static void shakeScreen(int ticks) {} // camera shake; A9:528, OR.4
    static void vibrate(int ms) {} // device vibration; A9:529
    static boolean isFlagSet(int bits) { return false; } // level/game flag test; A10:469, A13, OR.2
    static boolean isOptionOn(int bit) { return false; } // global game option (= Engine.hasOption A11:80); OR.3
    static Object[] settings = new Object[32]; // setting records; A11:165
    static boolean isPlaying() { return false; } // game running (not paused/cutscene); A11:232
    static int ticks; // ms clock (blink: ticks % 1000 > 500); A11:274
    static boolean showHidden; // draw kinds 100/101 (debug markers); A11:499
    static int gameMode; // 3 and 6 show countdown numbers; A11:523
    static void drawLine(int x1, int y1, int x2, int y2) {} // line in screen px; A11:546
    static void copyRect(int[] src, int[] dst) {} // copy a 4-int box; A11:700
    static int alertLevel; // global alert 0..200 (hard mode); A11:376
    static boolean isKeyPressed(int mask) { return false; } // key mask pressed this tick (1028 door, 32/16384 interact); A11:440,781
    static boolean isFadeDone() { return false; } // A11:789
    static void startFadeOut() {} // A11:811
    static void startFadeIn() {} // A11:823
    static void refresh() {} // unclear: the boss caught the visible hero or smashed the cover he hides behind (probably a restart / failLevel); = Game.refresh; A12:180,228
    static int segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) { return 0; } // 1 when the two segments cross (8.8); A13:137
    static int viewOriginX; // unclear 8.8 x; the hero is put at viewOriginX + 50 px when he grabs a rope; A13:254
    static int leftEdge; // left screen x in px of the rock start range (= Constants2.leftEdge); A13:333
    static int centerX; // px; hint-cursor x and y in the chase stage (= Constants2.centerX A.15, Screen.TILE_W A.16; probably also Constants2.viewWidth in OR.8:936); A15:227, A16:57
    static int topY; // px; particles wrap to topY + 10 units (= Constants2.topY); A15:750
    static int viewWidth; // px; off-screen removal distance with viewMargin (= Constants2.viewWidth A.15); A15:772
    static int viewMargin; // px (= Constants2.viewMargin); A15:772
    static int level; // unclear; compared with params[2] (spawn x, whole units) to pick the facing (= Stage.level); A15:730
    static void setClip(Graphics g, int x, int y, int w, int h) {} // clip rect in screen px; A15:787,794
    static int unscale(int v) { return 0; } // remove the trig-table scale from speed*sin (fixed-point shift); OR.2:545,552
    static int levelOffset; // added to the base hit damage 94 (difficulty/level bonus); OR.3:322
    static boolean between(int v, int lo, int hi) { return false; } // lo <= v <= hi; OR.3:357
    static void drawBox(int x1, int y1, int x2, int y2) {} // unclear: box or line in px from hero vars[2..5]/[16..19] (flag 2/4 debug draw); OR.3:403,407
    static Frame[] hudFrames = new Frame[16]; // HUD sprite sheets (7 = weapon-slot bar); OR.3:828
    static int overlayTimer; // >0 while an overlay is shown (hides the slot HUD); OR.3:751
    static int itemCount() { return 0; } // collected items (4 = one charge); OR.3:617
    static boolean isUnlocked(int id) { return false; } // unlock id (7 = all items count as collected); OR.3:618
    static Object[] entries = new Object[0]; // all collectible item records (= Assets.entries; its length = number of items); OR.3:619
    static void drawHudItem(int id, int variant, int x, int y) {} // HUD element (13, variant 2 on level 1); OR.3:755
    static void adjustView(int a, int b, boolean c) {} // unclear view/palette change: (-1,-2,false) special mode on, (-3,-2,false) off; OR.3:576,587
    static int currentLevel; // level index; OR.3:755,781
    static int[] levelFlags = new int[64]; // per-level flags (65536 = start in (13,240)); maybe = stageFlags[stageIndex]; OR.3:781
    static boolean checkMode() { return false; } // unclear; game mode 1: true = 70% max health, false = 50%; OR.3:862
    static int healthBonus; // added to the hero's base max health 448; OR.3:865
    static int nextRandom() { return 0; } // unclear (random int?); stored <<8 as the fall reference vars[27] on landing; Player.2:202
    static boolean inCutscene() { return false; } // the stage flag 0x10000 (chase/cutscene stage): the hero starts in (13,240)/(13,242), no air bar; OR.4:41,49,161
    static void flashScreen(int ticks) {} // white flash for n ticks; OR.4:766
    static void getCorners(int[] box, int[] out) {} // copy the 4 edges of a box into out; OR.4:1024
    static void shakeScreen() {} // default screen shake (leaving charge special 99); OR.5:731
    static void stopEffects() {} // stop the spell screen effects (leaving 98/110/112, 215, 217); OR.5:727
    static void setTransition(int a, int b, int c) {} // unclear; (1029,1029,16416) before the alternative exit 2068; OR.5:616
    static void stopMusic() {} // OR.6:562, OR.8:580
    static boolean isSoundPlaying(int id) { return false; } // OR.6:347, OR.8:769
    static void playMusic(int id) {} // OR.8:427
    static void setLoopCount(int n) {} // loops of the music just started, -1 = forever; OR.8:428
    static int getLevel() { return 0; } // current level number (prompt anim 40+3*level); OR.8:535
    static int pendingCount; // unclear spell-prompt queue count (chain 110/112); OR.6:597
    static boolean hasPending() { return false; } // unclear spell-prompt queue test; OR.6:597
    static void flushQueue() {} // unclear; end of the charge special 99; OR.6:573
    static boolean isBusy; // unclear; the spell prompt of 98 is kept while set; OR.6:563
    static int bonusTier; // added to the 5001 damage of the angled attack 73; OR.6:488
    static void resetView() {} // reset the camera view (death 233/234 with no target); OR.6:808
    static boolean isActive() { return false; } // unclear; in gameMode 2 regeneration needs it; Player.java:431
}
