/*
 * Drives whole levels through Play's start, place, tick and hold helpers, then checks static state
 * on Engine, Actor, Entity and OpcodeRewriter: door transitions, level completion, item charges,
 * death and restart, input-locking sequences and hint cursors. That state is static and shared
 * across tests, so the @After method clears held keys and any running sequence before the next
 * test starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The level flow and the game state, on the test levels 20 and 21. */
public class FlowTest {
    @After
    public void stop() {
        // Keys are combined as bit flags elsewhere (RIGHT | UP), and -1 has every bit set, so this
        // one call covers any key a test left pressed, such as the RIGHT that
        // sequenceLocksTheKeysUntilItEnds never releases.
        Engine.releaseKey(-1);
        Engine.stopSequence();
    }

    @Test
    public void doorTakesTheHeroToItsSpawnPointOnTheUpKey() {
        OpcodeRewriter hero = Play.start(20);
        Play.place(180, 200);
        Play.tick(2);
        // Positions are fixed point with 8 fractional bits, so >> 8 gives whole pixels: 180 << 8
        // is 46080, which shifts back to 180.
        assertEquals(180, hero.posX >> 8);
        assertEquals(16, Engine.popup.id);
        // The camera is sampled before UP so the later check can show it moved toward the spawn
        // point at 300 without reaching it within 16 ticks.
        int camera = Actor.cameraX;
        Play.hold(Engine.UP, 1);
        assertTrue(Entity.frozen);
        Play.tick(16);
        assertEquals(300, hero.posX >> 8);
        assertEquals(200, hero.posY >> 8, 1); // 2015 settles the feet on the floor (199)
        assertEquals(1, hero.kind);
        assertTrue(Actor.cameraX > camera && Actor.cameraX < 300);
        Play.tick(16);
        assertFalse(Entity.frozen);
        assertEquals(15, Engine.fadeLevel);
    }

    @Test
    public void soldiersShotAtTheHeroEndsTheLevelAndTheNextOneStarts() {
        Play.start(20);
        Play.place(860, 200);
        OpcodeRewriter.hero.faceLeft();
        Play.tick(20);
        assertEquals(21, Engine.stageIndex);
        assertEquals(100, OpcodeRewriter.hero.posX >> 8);
    }

    @Test
    public void itemsCollectedInALevelEarnAChargeInTheNextForEveryFour() {
        // level 1: its soul orb and the orbs of the broken crate; four earn a charge above the first
        OpcodeRewriter hero = Play.start(1);
        Play.place(3880, 200);
        Play.tick(20);
        Play.place(6160, 200);
        Play.hold(Engine.FIRE, 1);
        Play.tick(60);
        assertEquals(8, hero.vars[0]);
        // STATE_NEXT is set directly instead of walking to the exit. The one tick comes before the
        // read, and the charges are read from the static OpcodeRewriter.hero, not the local hero
        // of level 1.
        Engine.setGameState(Engine.STATE_NEXT);
        Play.tick(1);
        assertEquals(2, OpcodeRewriter.hero.charges);
    }

    @Test
    public void heroesDeathRestartsTheLevelFromItsStart() {
        OpcodeRewriter hero = Play.start(20);
        Play.place(180, 200);
        Play.hold(Engine.UP, 1);
        Play.tick(20);
        // Health drops to 100 before he walks right from x 580. Kind 14 then marks his death, the
        // same kind the drowning test in HeroTest expects.
        hero.setHealth(100);
        Play.place(580, 200);
        Play.hold(Engine.RIGHT, 3);
        assertEquals(14, hero.kind);
        Play.tick(10);
        // After the restart the static hero refers to a new instance, so the local reference is
        // stale and every later check reads the new one.
        OpcodeRewriter again = OpcodeRewriter.hero;
        assertNotSame(hero, again);
        assertEquals(20, Engine.stageIndex);
        assertEquals(60, again.posX >> 8);
        assertEquals(448, again.getHealth());
        assertEquals(0, Play.find(Actor.DOOR).action);
        assertEquals(Engine.STATE_PLAY, Engine.gameState);
    }

    @Test
    public void aRestartLeavesNoEntityOfTheEarlierLifeInTheLists() {
        Play.start(2);
        Engine.failLevel();
        Play.tick(1);
        // Each list is scanned up to its first null slot, so each must hold one. A negative index
        // would mean an entity that is no longer registered is still listed.
        Entity[][] lists = {Entity.enemies, Entity.bosses, Entity.props, Entity.units};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; lists[l][i] != null; i++) {
                assertTrue(lists[l][i].getIndex() >= 0);
            }
        }
    }

    @Test
    public void alarmRunningOutDuringADoorsFadeRestartsAPlayableLevel() {
        Play.start(20);
        Play.place(180, 200);
        Engine.raiseAlarm();
        Play.tick(16);
        Play.hold(Engine.UP, 1);
        Play.tick(16);
        // x 60 is where level 20 starts, as in the death test, so the alarm's restart won over the
        // door's move to x 300.
        assertEquals(60, OpcodeRewriter.hero.posX >> 8);
        assertFalse(Entity.frozen);
        Play.hold(Engine.RIGHT, 5);
        assertTrue(OpcodeRewriter.hero.posX >> 8 > 60);
        Play.tick(16);
        assertEquals(15, Engine.fadeLevel);
    }

    @Test
    public void sequenceLocksTheKeysUntilItEnds() {
        OpcodeRewriter hero = Play.start(20);
        Play.place(430, 200);
        Engine.pressKey(Engine.RIGHT);
        Play.tick(4);
        assertFalse(Engine.isPlaying());
        // posX is kept unshifted, so even a sub-pixel step during the sequence would break the
        // equality.
        int x = hero.posX;
        Play.tick(10);
        assertEquals(x, hero.posX);
        Play.tick(30);
        assertTrue(Engine.isPlaying());
        assertTrue(hero.posX > x);
    }

    @Test
    public void hintCursorShowsOnTheSpotAndHidesOffItAndTheSoftKeyClosesTheHint() {
        Play.start(20);
        Play.place(400, 200);
        assertEquals(8, Engine.popup.id);
        assertFalse(Actor.cursor.hasFlag(16));
        Play.hold(Engine.LEFT, 3);
        assertTrue(Actor.cursor.hasFlag(16));
        Play.hold(Engine.SOFT1, 1);
        assertNull(Engine.popup);
    }

    @Test
    public void hintCursorOfTheNextLevelIsItsOwn() {
        Play.start(20);
        Play.place(400, 200);
        Engine.setGameState(Engine.STATE_NEXT);
        Play.tick(1);
        // A non-negative index shows the cursor is registered in the new level's entities, not
        // left over from level 20.
        Actor.camera.showCursor(0, 0, 81);
        assertTrue(Actor.cursor.getIndex() >= 0);
    }
}
