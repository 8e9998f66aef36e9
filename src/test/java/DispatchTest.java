import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DispatchTest {
    /** A screen that counts what is drawn on it. */
    static class Counter extends Graphics {
        int count;

        public void setColor(int rgb) {}
        public void setClip(int x, int y, int w, int h) {}
        public void fillRect(int x, int y, int w, int h) { count++; }
        public void drawRect(int x, int y, int w, int h) { count++; }
        public void drawLine(int x1, int y1, int x2, int y2) { count++; }
        public void drawString(String s, int x, int y, int anchor) { count++; }
        public void fillArc(int x, int y, int w, int h, int a, int b) { count++; }
        public void drawArc(int x, int y, int w, int h, int a, int b) { count++; }
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { count++; }
        public void drawImage(Image img, int x, int y, int anchor) { count++; }
    }

    @Test
    public void everyPlacedTypeRunsItsHandler() {
        // In each shipped level, from the first, every placed entity that the engine runs has been moved
        // by its handler off the spawn state after a few frames (a state, an animation, a box, a
        // place, a link) or draws itself: an entity that no handler takes does neither.
        Counter screen = new Counter();
        // Levels are taken from 0 up to the first missing file, so a gap in the numbers ends the
        // run.
        for (int level = 0; Engine.class.getResource("/levels/" + level + ".txt") != null; level++) {
            Engine.graphics = screen;
            OpcodeRewriter hero = Play.start(level);
            Play.tick(3);
            assertTrue(hero.kind != -86065491);
            for (int i = 0; i < Entity.entityCount; i++) {
                Actor a = (Actor) Entity.entities[i];
                // Inactive entities and the camera are not expected to move.
                if (a.inactive || a == Actor.camera) {
                    continue;
                }
                // Reset so that only what this one dispatch draws is counted.
                screen.count = 0;
                a.dispatchEvent(2, 0, 0);
                // The spawn state is kind 0 or -86065491, action 0, no animation, empty boxes, no
                // link, the placed x and y in 1/256 px, and depth 0.
                boolean moved = a.kind != 0 && a.kind != -86065491 || a.action != 0 || a.animId != -1 || a.phase > 0
                        || !Entity.isEmptyBox(a.hitBox) || !Entity.isEmptyBox(a.bounds) || a.links[0] != null
                        || a.posX != a.params[2] << 8 || a.posY != a.params[3] << 8 || a.posZ != 0;
                // The message names the level, type and id of the entity that stayed put.
                assertTrue("level " + level + " type " + a.typeId + " id " + a.id, moved || screen.count > 0);
            }
        }
    }
}
