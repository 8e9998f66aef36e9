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
}
