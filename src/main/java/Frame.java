import javax.microedition.lcdui.Graphics;

/** VOCABULARY SKELETON. A sprite sheet with its animations (art is a blank placeholder). */
public class Frame {
    int frameCount(int anim) { return 0; }
    int partCount(int frame) { return 0; }
    int partId(int frame, int part) { return 0; }
    int partX(int frame, int part) { return 0; }
    int partY(int frame, int part) { return 0; }
    void draw(Graphics g, int image, int x, int y, int a, int b, int c) {}
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform, int a, int b) {}
    void select(int palette) {} // choose palette for the next draws, -1 default (palette.select); A9:376, A11:515
    int anchorX(int anim, int frame) { return 0; } // x offset px of the anchor of frame #frame of anim (box origin before widening; = Sound.dirComponentX); OR.java:17
    int anchorY(int anim, int frame) { return 0; } // y offset px of that anchor (= Sound.dirComponentY); OR.java:18
}
