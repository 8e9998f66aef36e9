import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The chase stage, level 4: played through the engine frame by frame, drawn as the game draws it. */
public class ChaseTest {
    /** A screen that keeps nothing: the draw pass still runs, and it projects the depth stage. */
    private static final Graphics SCREEN = new Graphics() {
        // Nothing is kept, but the draw pass still runs for its side effects on the depth stage.
        public void setColor(int rgb) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void drawString(String s, int x, int y, int anchor) {}
        public void setClip(int x, int y, int w, int h) {}
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
        public void drawImage(Image img, int x, int y, int anchor) {}
    };
    private OpcodeRewriter hero;

    @Before
    public void startTheStage() {
        // decorations draw on their box event too, which the engine sends from the tick
        Engine.graphics = SCREEN;
        hero = Play.start(4);
        // One frame, so the stage's first tick has run before each test.
        frames(1);
    }

    /** Frames as the game runs them: the tick, then the draw. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Same order as the game: the draw sees this tick's state.
            Engine.tick();
            Engine.drawEntities();
        }
    }

    private static void hold(int keys, int n) {
        Engine.pressKey(keys);
        frames(n);
        // Released after the frames, so the next hold starts with no key down.
        Engine.releaseKey(keys);
    }

    /** The stage from a depth on (px): what lies before it is gone, the hero and the camera are there. */
    private void skipTo(int depth) {
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e = Entity.entities[i];
            // This relies on RAIL_OBJECT..DEPTH_TRIGGER being one contiguous range of type ids.
            // params[3] is each object's depth in px.
            if (e.typeId >= Actor.RAIL_OBJECT && e.typeId <= Actor.DEPTH_TRIGGER && e.params[3] < depth) {
                e.remove();
            }
        }
        // The sweep runs once, after the loop over the entities.
        Entity.sweep();
        // Depth is in 1/256 px: 1150 gives 294400. The camera sits 35 px behind the hero.
        hero.posZ = depth << 8;
        Actor.cameraZ = hero.posZ - (35 << 8);
    }

    @Test
    public void theHeroSteersThroughTheDepthAndCrashesIntoAnObstacle() {
        assertEquals(13, hero.kind);
        assertEquals(241, hero.action);
        int x = hero.posX, camera = Actor.cameraZ;
        hold(Engine.RIGHT, 5);
        // 5 frames of RIGHT move 20 px, 4 px per frame. The camera follows sideways by the same
        // amount.
        assertEquals(x + (20 << 8), hero.posX);
        assertEquals(camera + (20 << 8), Actor.cameraZ);
        int ahead = hero.posZ - Actor.cameraZ;
        hold(Engine.UP, 2);
        // Two frames of UP put him 2 px further ahead of the camera.
        assertEquals(ahead + (2 << 8), hero.posZ - Actor.cameraZ);
        // back in the lane of the obstacle 20 ahead (x 160), and on into it
        hold(Engine.LEFT, 5);
        int health = hero.getHealth();
        // Bounded waits fail the assert below instead of hanging when the state never comes.
        for (int i = 0; i < 100 && hero.action != 252; i++) {
            frames(1);
        }
        assertEquals(252, hero.action);
        // A crash costs 64.
        assertEquals(health - 64, hero.getHealth());
        frames(3);
        assertEquals(241, hero.action);
        assertTrue(hero.posX < x - (8 << 8));
    }

    @Test
    public void coinsFlyToTheCounterAndScenerySlipsPastBehindTheCamera() {
        Actor ship = Actor.lastShip, coin = null;
        assertEquals(203 << 8, ship.posX);
        // There is no bound: the stage must hold a coin of params[10] 2, or the loop runs off the
        // array.
        for (int i = 0; coin == null; i++) {
            if (Entity.entities[i].typeId == Actor.RAIL_OBJECT && Entity.entities[i].params[10] == 2) {
                coin = (Actor) Entity.entities[i];
            }
        }
        hold(Engine.LEFT, 10);
        frames(100);
        // three coins are counted, the fourth is silent; each flew to the counter (300, 188)
        assertEquals(3, hero.vars[0]);
        assertTrue(coin.isRemoved());
        // The distance is in 1/256 px, so 30 is under one pixel from the counter.
        assertTrue(Entity.distance(coin.posX, coin.posY, 300 << 8, 188 << 8) <= 30);
        for (int i = 0; i < 100 && !ship.isRemoved(); i++) {
            frames(1);
        }
        assertTrue(ship.isRemoved());
        assertTrue(ship.posZ < Actor.cameraZ);
        assertFalse(Actor.lastShip == ship);
    }

    @Test
    public void aPursuerCatchesUpLocksOnFiresAndDiesToTheHerosShots() {
        skipTo(1150);
        Actor pursuer = Entity.findById(40);
        hold(Engine.LEFT, 5);
        // Waits up to 40 frames for the pursuer to become carried item 0.
        for (int i = 0; i < 40 && OpcodeRewriter.carriedItems[0] == null; i++) {
            frames(1);
        }
        assertSame(pursuer, OpcodeRewriter.carriedItems[0]);
        for (int i = 0; i < 20 && pursuer.action != 3; i++) {
            frames(1);
        }
        // alongside, it stops the scroll, locks on (reticle links[5]) and fires a burst at it
        assertEquals(0, hero.velZ);
        int health = hero.getHealth();
        for (int i = 0; i < 120 && pursuer.action != 2; i++) {
            frames(1);
        }
        assertEquals(2, pursuer.action);
        assertNotNull(pursuer.links[5]);
        for (int i = 0; i < 20 && hero.action != 251; i++) {
            frames(1);
        }
        assertEquals(251, hero.action);
        assertTrue(hero.getHealth() < health);
        // the hero shoots back until it is wrecked; it falls behind and is counted
        int kills = Engine.counters[0];
        for (int i = 0; i < 20 && pursuer.action != 5; i++) {
            // One shot, then 10 frames for it to land, for up to 20 rounds.
            hold(Engine.FIRE, 1);
            frames(10);
        }
        assertEquals(5, pursuer.action);
        // 1024 is 4 px per frame, the scroll going again.
        assertEquals(1024, hero.velZ);
        for (int i = 0; i < 200 && !pursuer.isRemoved(); i++) {
            frames(1);
        }
        // counters[0] counts the kills.
        assertEquals(kills + 1, Engine.counters[0]);
    }

    @Test
    public void aPursuerGrapplesTheHeroUntilTheReturningObstacleWrecksIt() {
        skipTo(760);
        Actor pursuer = Entity.findById(42);
        for (int i = 0; i < 150 && hero.action != 255; i++) {
            frames(1);
        }
        // trigger mode 4 took his keys; the pursuer came alongside and threw its line
        assertEquals(255, hero.action);
        assertTrue(OpcodeRewriter.chasePaused);
        assertEquals(4, pursuer.action);
        // While the line holds him, entity 21 is the follower.
        assertSame(Entity.findById(21), Actor.followerRef);
        for (int i = 0; i < 150 && OpcodeRewriter.chasePaused; i++) {
            frames(1);
        }
        assertEquals(5, pursuer.action);
        assertFalse(OpcodeRewriter.chasePaused);
        frames(1);
        assertEquals(241, hero.action);
    }

    @Test
    public void strikesMinesAndDepthTriggersGoOffAsTheHeroPasses() {
        skipTo(560);
        int health = hero.getHealth();
        // trigger 600 sets off strike 60 in his lane; trigger 700 sets off three at once
        for (int i = 0; i < 40 && hero.action != 251; i++) {
            frames(1);
        }
        assertEquals(251, hero.action);
        // A strike costs 64, the same as a crash.
        assertEquals(health - 64, hero.getHealth());
        Actor first = Entity.findById(61);
        for (int i = 0; i < 40 && first.action != 1; i++) {
            frames(1);
        }
        assertEquals(1, first.action);
        assertEquals(1, Entity.findById(63).action);
        // mines: one touched sets off the ones beside it; mode 0 sends one sideways, mode 1 at him
        skipTo(1560);
        int mines = Play.count(Actor.PURSUER);
        for (int i = 0; i < 40 && Play.count(Actor.PURSUER) == mines; i++) {
            frames(1);
        }
        frames(2);
        // One touch took three mines out together.
        assertEquals(mines - 3, Play.count(Actor.PURSUER));
        frames(20);
        // 2 << 8 is 2 px per frame sideways. -2 << 8 on velZ is 2 px per frame back toward him.
        assertEquals(2 << 8, Entity.findById(44).velX);
        assertEquals(-2 << 8, Entity.findById(45).velZ);
    }

    @Test
    public void decorationsRiseAndWrapOrWaitThenWalkOff() {
        skipTo(2700);
        Actor figure = null, particle = null;
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e = Entity.entities[i];
            if (e.typeId == Actor.DECORATION && e.params[10] == 2) {
                figure = (Actor) e;
            } else if (e.typeId == Actor.DECORATION && particle == null) {
                particle = (Actor) e;
            }
        }
        int y = particle.posY;
        frames(30);
        // The particle rises 64 (a quarter px) per frame: 30 frames give 1920.
        assertEquals(y - 30 * 64, particle.posY);
        assertEquals(0, figure.action);
        frames(8);
        assertEquals(2, figure.action);
        int x = figure.posX;
        frames(10);
        // The figure walks 1 px per frame to the left.
        assertEquals(x - (10 << 8), figure.posX);
        // the particle comes back under the sky (y 218) once 10 px above the screen; the figure goes
        // once 360 px beside it
        for (int i = 0; i < 700 && particle.posY < y; i++) {
            frames(1);
        }
        // + binds tighter than <<, so this is (topY + 10) << 8.
        assertEquals(Engine.topY + 10 << 8, particle.posY);
        for (int i = 0; i < 700 && !figure.isRemoved(); i++) {
            frames(1);
        }
        assertEquals(-361 << 8, figure.posX);
    }

    @Test
    public void theLeadEscortsTheHeroKeepsItsOffsetOnHisLineAndDies() {
        skipTo(1860);
        // Pursuer 43 is taken out so it cannot run into the lead.
        Entity.findById(43).remove();
        Actor lead = Entity.findById(50);
        for (int i = 0; i < 60 && lead.action != 1; i++) {
            frames(1);
        }
        // trigger mode 6 let it go (and stopped the ships); it cruises at the hero's speed
        assertSame(lead, Actor.lead);
        // 134217728 is 1 << 27.
        assertTrue(hero.hasFlag(134217728));
        frames(1);
        assertEquals(hero.velZ, lead.velZ);
        // guided mode (trigger 2300): beside the lead, key 0 takes its line; it keeps its offset
        hold(Engine.LEFT, 4);
        for (int i = 0; i < 120 && !OpcodeRewriter.guidedMode; i++) {
            frames(1);
        }
        hold(Engine.NUM0, 1);
        assertEquals(253, hero.action);
        assertEquals(3, lead.action);
        frames(10);
        assertEquals(241, hero.action);
        int x = hero.posX, offset = lead.posX - hero.posX;
        hold(Engine.RIGHT, 5);
        assertEquals(x + (20 << 8), hero.posX);
        // The lead moves with him and keeps its sideways offset.
        assertEquals(offset, lead.posX - hero.posX);
        // the strike and the obstacles in its lane wreck it: it drops back behind the camera
        for (int i = 0; i < 600 && lead.action != 4; i++) {
            frames(1);
        }
        assertEquals(4, lead.action);
        for (int i = 0; i < 200 && !lead.isRemoved(); i++) {
            frames(1);
        }
        assertTrue(lead.posZ < Actor.cameraZ);
    }

    @Test
    public void aPursuerThatRunsIntoTheLeadIsPushedAsideAndHurtsIt() {
        skipTo(1860);
        Actor lead = Entity.findById(50), pursuer = Entity.findById(43);
        for (int i = 0; i < 60 && lead.action != 1; i++) {
            frames(1);
        }
        // beside it, at the depth it is about to reach, and drawn there
        pursuer.moveTo(lead.posX + (10 << 8), pursuer.posY, lead.posZ + (2 << 8));
        // Drawn at its new place first, so its projection matches where it now is before the tick.
        Engine.drawEntities();
        frames(1);
        // Pushed aside at the speed in vars[53], its sign set by the side it was on.
        assertEquals(hero.vars[53], pursuer.velX);
        assertEquals(100 - Entity.hitDamage, lead.getHealth());
        // the crash leaves it 16 frames of cover
        pursuer.moveTo(lead.posX - (10 << 8), pursuer.posY, lead.posZ + (2 << 8));
        Engine.drawEntities();
        frames(1);
        assertEquals(-hero.vars[53], pursuer.velX);
        // Unchanged the second time: the crash's 16 frames of cover still run.
        assertEquals(100 - Entity.hitDamage, lead.getHealth());
    }
}
