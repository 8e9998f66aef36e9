import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineTest {
    @Test
    public void levelLoadsItsTileMap() {
        Engine.loadLevel(0);
        assertEquals(118 * 20, Engine.mapWidth());
        assertEquals(10, Engine.tileAt(5 << 8, 205 << 8));
        assertEquals(0, Engine.tileAtPixel(5, 5));
    }
}
