import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet with its animations. The art is missing: every frame is drawn as a blank block of
 * the sheet's colour and of the frame's own size. The timing, the frame boxes and the anchor
 * points come from the plain data file /anims.txt.
 */
public class Frame {
    /**
     * Used when /anims.txt gives an animation no frame count or no frame time.
     */
    static final int DEFAULT_FRAMES = 4, DEFAULT_MS = 62;
    int width = 18, height = 58, color = 0xc0c0c0;
    // per animation: frame count, ms per frame and plays; boxes[anim] and points[anim] hold a row for
    // each line of the data, {first, last, which, l, t, r, b} and {frame, which, x, y}
    private final int[] counts = new int[512], times = new int[512], plays = new int[512];
    private final int[][][] boxes = new int[512][][];
    private final int[][][] points = new int[512][][];
    // per frame of a composite sheet (the HUD): {image id, x, y} of each part
    private final int[][][] parts = new int[64][][];

    Frame(int id) {
        // Masking each byte to at most 0xbf leaves room for the added 0x40, so no byte carries
        // into the next. For id 1: 0x2f5b17 & 0xbfbfbf = 0x2f1b17, plus 0x404040 gives 0x6f5b57.
        color = 0x404040 + (id * 0x2f5b17 & 0xbfbfbf);
    }

    /** Reads /anims.txt into the sheets of the array (see the file for its lines). */
    static void load(Frame[] sheets) {
        String[] lines = Engine.readLines("/anims.txt");
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            int[] v = Engine.numbers(line);
            // The first number of every line picks the sheet it sets.
            Frame f = sheets[v[0]];
            if (line.startsWith("sheet")) {
                f.width = v[1];
                f.height = v[2];
                // The colour is the last word of the line, read as hex.
                f.color = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1), 16);
            } else if (line.startsWith("anim")) {
                f.counts[v[1]] = v[2];
                f.times[v[1]] = v[3];
                // The fifth number is optional. With no fifth number the value is 0, which plays()
                // turns into -1 (loop forever).
                f.plays[v[1]] = v.length > 4 ? v[4] : 0;
            } else if (line.startsWith("box")) {
                // Rows are appended in file order. box() takes the first row that matches, so an
                // earlier line wins over a later one that overlaps it.
                f.boxes[v[1]] = add(f.boxes[v[1]], new int[] {v[2], v[3], v[4], v[5], v[6], v[7], v[8]});
            } else if (line.startsWith("part")) {
                f.parts[v[1]] = add(f.parts[v[1]], new int[] {v[2], v[3], v[4]});
            } else if (line.startsWith("point")) {
                f.points[v[1]] = add(f.points[v[1]], new int[] {v[2], v[3], v[4], v[5]});
            }
        }
    }

    /**
     * Returns a copy one row longer. A null list counts as empty.
     */
    private static int[][] add(int[][] list, int[] row) {
        int n = list == null ? 0 : list.length;
        int[][] out = new int[n + 1][];
        for (int i = 0; i < n; i++) {
            out[i] = list[i];
        }
        out[n] = row;
        return out;
    }

    int frameCount(int anim) {
        // A negative animation is a still frame: one frame.
        return anim < 0 ? 1 : counts[anim] > 0 ? counts[anim] : DEFAULT_FRAMES;
    }

    /** The plays of an animation started to loop (-1): its own count for the one-shot ones, else -1 (forever). */
    int plays(int anim) {
        return anim < 0 || plays[anim] <= 0 ? -1 : plays[anim];
    }

    /** ms that each frame of an animation lasts. */
    int frameTime(int anim) {
        return anim < 0 || times[anim] <= 0 ? DEFAULT_MS : times[anim];
    }

    /**
     * Box #which of a frame in px from the anchor, facing right, into out[0..3]; false when the
     * frame has none. Box 0, the body, defaults to the sheet's size standing on the anchor.
     */
    boolean box(int anim, int frame, int which, int[] out) {
        int[][] list = anim < 0 ? null : boxes[anim];
        for (int i = 0; list != null && i < list.length; i++) {
            int[] b = list[i];
            // The frame range is inclusive at both ends.
            if (b[2] == which && frame >= b[0] && frame <= b[1]) {
                out[0] = b[3];
                out[1] = b[4];
                out[2] = b[5];
                out[3] = b[6];
                return true;
            }
        }
        if (which != 0) {
            return false;
        }
        // With the default 18 x 58 this gives {-9, -58, 9, 0}. Odd widths truncate: 19 gives
        // -9..9, which is 18 px.
        out[0] = -width / 2;
        out[1] = -height;
        out[2] = width / 2;
        out[3] = 0;
        return true;
    }

    /** Point #which of a frame in px from the anchor into out[0..1]; false when there is none. */
    boolean point(int anim, int frame, int which, int[] out) {
        int[][] list = anim < 0 ? null : points[anim];
        for (int i = 0; list != null && i < list.length; i++) {
            int[] p = list[i];
            // A negative frame makes the row apply to every frame of the animation.
            if (p[1] == which && (p[0] == frame || p[0] < 0)) {
                out[0] = p[2];
                out[1] = p[3];
                return true;
            }
        }
        return false;
    }

    int partCount(int frame) {
        // partId, partX and partY do no bounds checks. Callers stay below this count.
        return frame < 0 || parts[frame] == null ? 0 : parts[frame].length;
    }

    int partId(int frame, int part) {
        return parts[frame][part][0];
    }

    int partX(int frame, int part) {
        return parts[frame][part][1];
    }

    int partY(int frame, int part) {
        return parts[frame][part][2];
    }

    /** Draws image #image of the sheet, a block of the sheet's size, its top-left at (x, y). */
    void draw(Graphics g, int image, int x, int y, int a, int b, int c) {
        // + binds tighter than &, so the shifted colour is cut back to 24 bits.
        g.setColor(color + image * 0x0b0b0b & 0xffffff);
        g.fillRect(x, y, width, height);
    }

    /** Draws a frame as a blank block standing on (x, y). */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform, int a, int b) {
        int[] box = new int[4];
        box(anim, frame, 0, box);
        g.setColor(color);
        g.fillRect(x + box[0], y + box[1], box[2] - box[0], box[3] - box[1]);
    }

    /** The palette used by the next draws, -1 for the sheet's own. */
    void select(int palette) {
    }

    /**
     * Frames are drawn at the anchor itself, so both offsets are 0.
     */
    int anchorX(int anim, int frame) {
        return 0;
    }

    int anchorY(int anim, int frame) {
        return 0;
    }
}
