/*
 * Checks how the objects of level 1 act on the hero: hang points, launch pads, hatches, zones,
 * handles, ropes, platforms, walkers, traps, cues, the swinging chain with its weight and cart, a
 * soul orb and button prompts. Objects are fetched by their level id through byId. The hero is
 * kept in a static field that each test sets from Play.start(1) before calling the helpers,
 * because until reads it. jumpAt and until bring the hero into a wanted action, and until gives up
 * after 40 frames, so a missed action shows up in the next assertion rather than as an endless
 * loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** The level objects of level 1 and what they do to the hero. */
public class ObjectsTest {
    /**
     * Read by until, so it must hold the current level's hero; a hero from an earlier start would
     * never change action.
     */
    private static OpcodeRewriter hero;

    private static Actor byId(int id) {
        // Yields null once an id is gone, which the tests use to prove removals (ids 41, 72 and
        // 88).
        return Entity.findById(id);
    }

    /** Places the hero and jumps straight up. */
    private static void jumpAt(int x) {
        // y 200 here, one pixel below the 199 HeroTest uses for the ground line.
        Play.place(x, 200);
        Play.hold(Engine.UP, 3);
    }

    private static int px(int v) {
        return v >> 8;
    }

    /** Ticks until the hero enters an action (at most 40 frames). */
    private static void until(int action) {
        // Stops on a match or after 40 frames. When the action never comes, the caller's next
        // assertion reports it.
        for (int i = 0; i < 40 && hero.action != action; i++) {
            Play.tick(1);
        }
    }

    @Test
    public void hangPointLaunchPadAndHatchMoveTheHero() {
        hero = Play.start(1);
        jumpAt(200);
        until(52);
        assertEquals(9, hero.kind);
        assertEquals(130, px(hero.posY));
        Play.hold(Engine.FIRE, 1);
        assertEquals(61, hero.action);

        Play.place(300, 200);
        Engine.pressKey(Engine.RIGHT);
        // RIGHT stays held until the hero reaches action 47, then is released before the velocity
        // is read.
        until(47);
        Engine.releaseKey(Engine.RIGHT);
        // 8 << 8 = 2048 and -20 << 8 = -5120 in fixed point. The negative y is upward, since
        // smaller posY is higher.
        assertEquals(8 << 8, hero.velX);
        assertEquals(-20 << 8, hero.velY);

        Play.place(470, 200);
        Engine.pressKey(Engine.RIGHT);
        until(119);
        Engine.releaseKey(Engine.RIGHT);
        assertEquals(500, px(hero.posX));
        until(40);
        assertEquals(2, hero.kind);
    }

    @Test
    public void zonesActWhenTheHeroEntersOrLeaves() {
        hero = Play.start(1);
        Play.place(1330, 200);
        // No tick follows the place, so placing alone must set the flag.
        assertTrue(hero.hasFlag(16));
        Play.place(1500, 200);
        assertFalse("no other zone undoes its exit", hero.hasFlag(16));
        Play.place(1930, 200);
        assertTrue(hero.hasFlag(16384));
        Play.place(1750, 200);
        assertFalse(hero.hasFlag(16384));

        Play.place(2410, 200);
        // One zone costs 64: 448 - 64 = 384.
        assertEquals(448 - 64, hero.getHealth());

        Play.place(2130, 200);
        Play.tick(4);
        // Four ticks after entering at 2130, id 44 is listed and id 41 is gone.
        assertTrue(byId(44).getIndex() >= 0);
        assertNull(byId(41));

        Play.place(2735, 200);
        assertEquals(2, byId(49).action);

        Play.place(3470, 200);
        // Play stops inside the zone at 3470 and resumes at 3570.
        assertFalse(Engine.isPlaying());
        Play.place(3570, 200);
        assertTrue(Engine.isPlaying());

        Play.place(3280, 200);
        assertEquals(163, hero.action);
        assertEquals(3360, px(hero.posX));
    }

    @Test
    public void handlesAndRopesHoldTheHero() {
        hero = Play.start(1);
        jumpAt(4450);
        until(141);
        // Once action 141 is reached, links[4] holds handle id 75.
        assertEquals(byId(75), hero.links[4]);

        Play.place(4160, 200);
        Play.hold(Engine.FIRE, 1);
        until(48);
        assertEquals(9, hero.kind);
        until(167);
        // 80 << 8 is 20480, so he has risen above y 80 px.
        assertTrue(hero.posY < 80 << 8);
        assertNull(byId(72));

        jumpAt(4650);
        until(221);
        assertEquals(11, hero.kind);
        assertEquals(4650, px(hero.posX));
        Play.hold(Engine.UP, 1);
        Play.tick(10);
        assertEquals("let go onto the floor", 199, px(hero.posY));

        jumpAt(4300);
        until(139);
        assertEquals(4300, px(hero.posX));
        Play.tick(20);
        assertEquals(3, byId(74).action);

        Play.place(4830, 200);
        Play.hold(Engine.FIRE, 2);
        assertFalse(byId(78).inactive);
    }

    @Test
    public void movingThingsCarryAndWalk() {
        hero = Play.start(1);
        Actor walker = byId(87);
        int start = walker.posX;
        Play.tick(30);
        assertTrue(walker.posX > start);

        Actor platform = byId(82);
        jumpAt(px(platform.posX) + 20);
        until(54);
        int x = hero.posX;
        // offset is the hero's fixed-point distance from the platform. It stays the same over 10
        // ticks while x grows, so he is carried, not sliding.
        int offset = hero.posX - platform.posX;
        Play.tick(10);
        assertTrue(hero.posX > x);
        assertEquals(offset, hero.posX - platform.posX);
        Play.hold(Engine.RIGHT, 1);
        Play.tick(20);
        // One RIGHT step and 20 ticks take him off, leaving no platform and feet at 199.
        assertNull(hero.getPlatform());
        assertEquals(199, px(hero.posY));

        Play.place(5660, 200);
        Play.tick(50);
        assertEquals(3, byId(83).action);
        assertEquals(byId(83).posX, byId(84).posX);

        Play.place(6130, 200);
        // NUM3, the jump key, is held two frames from 6130. After 20 ticks id 88 is gone and
        // particles are listed.
        Play.hold(Engine.NUM3, 2);
        Play.tick(20);
        assertNull(byId(88));
        assertTrue(Play.count(Actor.PARTICLE) > 0);
    }

    @Test
    public void trapsHurtAndDropTheHero() {
        hero = Play.start(1);
        Play.place(6570, 200);
        Engine.pressKey(Engine.RIGHT);
        until(61);
        Engine.releaseKey(Engine.RIGHT);
        assertTrue(byId(90).action >= 2);

        Play.place(6870, 200);
        Play.hold(Engine.RIGHT, 4);
        assertEquals(448 - 128, hero.getHealth());
        Play.place(6860, 200);
        Play.hold(Engine.RIGHT, 4);
        // A second pass from 6860 leaves health at 320, so that pass costs nothing.
        assertEquals(448 - 128, hero.getHealth());

        Play.place(6750, 200);
        Play.tick(20);
        assertTrue(Play.count(Actor.PROJECTILE) > 0);

        Play.place(6420, 200);
        Engine.pressKey(Engine.RIGHT);
        // Waits at most 10 ticks, with RIGHT held, for object 89 to reach action 2.
        for (int i = 0; i < 10 && byId(89).action < 2; i++) {
            Play.tick(1);
        }
        Engine.releaseKey(Engine.RIGHT);
        Play.tick(4);
        assertEquals(14, hero.kind);
    }

    @Test
    public void effectsAndCuesShowWhatTheHeroCanDo() {
        hero = Play.start(1);
        Play.place(7530, 200);
        Play.tick(1);
        Actor cursor = Actor.cursor;
        assertEquals(81, cursor.animId);
        assertFalse(cursor.hasFlag(16));
        Play.hold(Engine.FIRE, 1);
        assertEquals(25, hero.action);
        assertTrue(cursor.hasFlag(16));

        Actor hint = byId(100);
        assertTrue(hint.hasFlag(16));
        Play.place(7620, 200);
        assertFalse(hint.hasFlag(16));

        Actor prop = byId(94);
        Play.place(7150, 200);
        assertEquals(8, prop.animId);

        Actor walker = byId(87);
        walker.sendEvent(5009, 0, null);
        // The child is fetched right after the event, before the tick that places it.
        Actor mark = walker.getChild();
        Play.tick(1);
        // 30 << 8 = 7680, so the mark sits 30 px above the walker.
        assertEquals(walker.posY - (30 << 8), mark.posY);

        // The spark is created on the hero's position, and within six ticks it must be removed or
        // unlisted.
        Actor spark = hero.createEntity(3, 28, 39, hero.posX, hero.posY, 0);
        Play.tick(6);
        assertTrue(spark.isRemoved() || spark.getIndex() < 0);
    }

    @Test
    public void aSwingingChainHangsDownAndSwingsAboutItsPivot() {
        hero = Play.start(1);
        // at rest it draws its pivot and then its 8 links of 12 px, the lowest where the weight hangs
        final int[] tops = {9999, -9999};
        Engine.graphics = new Graphics() {
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int w, int h) {
                tops[0] = Math.min(tops[0], y);
                tops[1] = Math.max(tops[1], y);
            }
        };
        byId(13).dispatchEvent(2, 0, 0);
        // The span from the topmost to the bottommost fill must equal the pixel distance from
        // pivot 13 down to weight 14.
        assertEquals(px(byId(14).posY - byId(13).posY), tops[1] - tops[0]);
        jumpAt(690);
        until(130);
        // 60 << 8 is 15360, so he hangs more than 60 px below the pivot.
        assertTrue(hero.posY > byId(13).posY + (60 << 8));
        for (int i = 0; i < 40; i++) {
            Play.tick(1);
            // Checked each tick, his x stays within 24 px of 700 while he swings.
            assertTrue(Math.abs(px(hero.posX) - 700) < 25);
        }
        // an arrow turns him on the chain; 3 jumps off it to the right
        Play.hold(Engine.LEFT, 1);
        assertTrue(hero.isFacingLeft());
        assertEquals(9, hero.kind);
        Play.hold(Engine.NUM3, 1);
        assertEquals(2, hero.kind);
        assertTrue(hero.isFacingRight());
        // down at the lowest link lets go: he falls past the weight, which waits for a hero on the chain
        hero = Play.start(1);
        jumpAt(690);
        until(130);
        Play.tick(10);
        Play.hold(Engine.DOWN, 1);
        Play.tick(12);
        Play.hold(Engine.DOWN, 1);
        Play.tick(20);
        assertEquals(1, hero.kind);
        // Action 0 shows the weight did not drop once the hero left the chain.
        assertEquals(0, byId(14).action);
    }

    @Test
    public void theChainsWeightDropsOnItsCart() {
        hero = Play.start(1);
        jumpAt(690);
        until(130);
        Play.tick(10);
        Play.hold(Engine.FIRE, 1);
        assertEquals(49, hero.action);
        until(42);
        assertEquals(3, byId(14).action);
        assertFalse(byId(16).inactive);
        assertEquals(42, hero.action);

        hero = Play.start(1);
        // Cart id 15 is moved to x 900, y 200, in fixed point, before the ride. The final check
        // reads OpcodeRewriter.hero rather than the local hero, which would be stale if the level
        // had been started again.
        byId(15).moveTo(900 << 8, 200 << 8);
        jumpAt(690);
        until(130);
        Play.tick(10);
        Play.hold(Engine.FIRE, 1);
        Play.tick(8);
        assertEquals(40, px(OpcodeRewriter.hero.posX));
    }

    @Test
    public void aSoulOrbStartsItsFlightWhereItIs() {
        hero = Play.start(1);
        Actor orb = byId(70);
        int x = orb.posX;
        int y = orb.posY;
        Play.place(3880, 200);
        Play.tick(1);
        assertEquals(2, orb.action);
        // The distance is taken on raw fixed-point values, and at most 5 is allowed.
        assertTrue(Entity.distance(orb.posX, orb.posY, x, y) <= 5);
    }

    @Test
    public void theButtonPromptEndsInSuccessOrFailure() {
        hero = Play.start(1);
        Actor ring = hero.createPrompt(2, 30, hero.posX, hero.posY);
        Play.tick(3);
        assertEquals(3, ring.phase);
        // dismissChild and destroyChild end a prompt differently, shown by anim ids 47 and 42. The
        // dismissed ring leaves the list within 6 ticks.
        hero.dismissChild();
        assertEquals(47, ring.animId);
        Play.tick(6);
        assertTrue(ring.getIndex() < 0);

        ring = hero.createPrompt(0, 30, hero.posX, hero.posY);
        hero.destroyChild();
        assertEquals(42, ring.animId);
    }
}
