import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The soldiers of level 2 (types 3, 26 and 30), hiding from them, and the camera. Ids in the level:
 * 10 gunman on the floor, 11 gunman on the platform, 12 brawler, 13 dropper (kind 6), 14 soldier on
 * patrol, 15 sitting guard (kind 5), 16 the soldier at the exit; 40 and 42 cover zones.
 */
public class SoldierTest {
    private static OpcodeRewriter hero;

    private static void start() {
        // an alarm or a sequence left by another test would restart or freeze the level
        Engine.resetEffects();
        hero = Play.start(2);
    }

    private static Actor soldier(int id) {
        return Entity.findById(id);
    }

    /**
     * The hero stands at x px, his feet 1 px over the floor top (y 260), facing the way given, with
     * the view on him.
     */
    private static void placeHero(int x, boolean left) {
        Play.place(x, 259);
        hero.setFacing(left);
        // Aimed again because Play.place aimed it before the turn, and the view's offset from him
        // depends on facing (128 px facing right, 192 left).
        Actor.camera.computeCameraTarget(3);
        Actor.camera.refreshView();
    }

    /** Ticks until the actor is in the action (at most n ticks); true when it got there. */
    private static boolean tickUntil(Actor a, int kind, int action, int n) {
        // Checked before each tick, so an actor already in the action gives true at once; the last
        // check covers the state after the nth tick.
        for (int i = 0; i < n; i++) {
            if (a.kind == kind && a.action == action) {
                return true;
            }
            Play.tick(1);
        }
        return a.kind == kind && a.action == action;
    }

    /** The newest projectile of a sub-kind, or null. */
    private static Actor projectile(int subKind) {
        // Goes from the highest index down, so the last registered match wins; removed ones are
        // skipped.
        for (int i = Entity.entityCount - 1; i >= 0; i--) {
            Entity e = Entity.entities[i];
            if (e.typeId == Actor.PROJECTILE && e.params[6] == subKind && !e.isRemoved()) {
                return (Actor) e;
            }
        }
        return null;
    }

    // ---- patrol, notice, chase, fight ----

    @Test
    public void eachTypePatrolsBetweenItsLimitsAndWaitsAtTheEnds() {
        start();
        int[] ids = {10, 12, 14};
        int[] min = {9999, 9999, 9999};
        int[] max = {0, 0, 0};
        int[] waits = new int[3];
        for (int t = 0; t < 400; t++) {
            Play.tick(1);
            for (int k = 0; k < 3; k++) {
                Actor s = soldier(ids[k]);
                min[k] = Math.min(min[k], s.posX >> 8);
                max[k] = Math.max(max[k], s.posX >> 8);
                // This counts ticks spent waiting, not separate waits.
                if (s.action == 0 && s.phase == 10) {
                    waits[k]++;
                }
            }
        }
        for (int k = 0; k < 3; k++) {
            Actor s = soldier(ids[k]);
            assertEquals(0, s.kind);
            // Each end is params[2] plus params[9] (left) or params[10] (right), within 4 px.
            assertTrue("left end of " + ids[k], min[k] <= s.params[2] + s.params[9] + 4 && min[k] >= s.params[2] + s.params[9] - 4);
            assertTrue("right end of " + ids[k], max[k] >= s.params[2] + s.params[10] - 4 && max[k] <= s.params[2] + s.params[10] + 4);
            assertTrue("waits of " + ids[k], waits[k] >= 2);
        }
    }

    @Test
    public void eachTypeSpotsTheHeroInFrontChasesAndStrikes() {
        int[] ids = {10, 12, 14};
        for (int k = 0; k < 3; k++) {
            start();
            Actor s = soldier(ids[k]);
            while (!s.isFacingLeft() || s.action != 1) {
                Play.tick(1);
            }
            // 120 px in front of him, turned away (a type-3 shot at a hero who faces him ends the level)
            placeHero((s.posX >> 8) + (s.isFacingLeft() ? -120 : 120), s.isFacingLeft());
            int health = hero.getHealth();
            boolean chased = false;
            // Stops at the first damage or after 80 ticks.
            for (int t = 0; t < 80 && hero.getHealth() == health; t++) {
                Play.tick(1);
                chased |= s.kind == 1 && s.action == 6;
            }
            assertEquals("type " + s.typeId + " in combat", 1, s.kind);
            assertTrue("type " + s.typeId + " chased", chased);
            assertTrue("type " + s.typeId + " struck", hero.getHealth() < health);
        }
    }

    @Test
    public void gunmanAimsFiveWaysShootsBulletsAndLobsGrenades() {
        start();
        Actor g = soldier(10);
        placeHero(560, true);
        g.setState(1, 0);
        // the hero's centre from the gunman's: level, diagonal below, below, diagonal above, above
        int[][] offsets = {{100, 0}, {60, 40}, {5, 50}, {60, -40}, {5, -60}};
        for (int sector = 0; sector < 5; sector++) {
            // The offsets are in px, shifted into 1/256 px.
            hero.moveTo(g.posX + (offsets[sector][0] << 8), g.posY + (offsets[sector][1] << 8));
            hero.dispatchEvent(5, 0, 0);
            g.setState(1, 4);
            assertEquals("aim anim", 4 + sector, g.animId);
            // Back to action 0 so that each sector enters action 4 anew.
            g.setState(1, 0);
        }
        // a shot: its box-1 frame sends a bullet at the hero
        placeHero((g.posX >> 8) - 150, false);
        g.setState(1, 3);
        Play.tick(2);
        Actor bullet = projectile(2);
        assertNotNull(bullet);
        // In 1/256 px, 7000 is about 27 px and 1024 is 4 px: a fast leftward, nearly level shot.
        assertTrue(bullet.velX < -7000 && Math.abs(bullet.velY) < 1024);
        // the hero below the platform: a grenade is lobbed at him and explodes there
        start();
        g = soldier(11);
        placeHero(560, false);
        assertTrue(tickUntil(g, 1, 47, 80));
        Play.tick(2);
        Actor grenade = projectile(3);
        assertNotNull(grenade);
        assertTrue(grenade.velX < 0);
        // Action 1 is the flight and 2 the explosion; the flight may last at most 30 ticks.
        for (int t = 0; t < 30 && grenade.action == 1; t++) {
            Play.tick(1);
        }
        assertEquals(2, grenade.action);
        assertTrue(Math.abs((grenade.posX >> 8) - 560) < 30);
    }

    @Test
    public void brawlerStrikesTwiceAndDodges() {
        start();
        Actor b = soldier(12);
        placeHero((b.posX >> 8) + (b.isFacingLeft() ? -120 : 120), !b.isFacingLeft());
        int health = hero.getHealth();
        assertTrue(tickUntil(b, 1, 7, 60));
        for (int t = 0; t < 10 && hero.getHealth() == health; t++) {
            Play.tick(1);
        }
        assertTrue(hero.getHealth() < health);
        // hits: 40 % of them are dodged (a step back, then the chase)
        boolean dodged = false;
        for (int i = 0; i < 40 && !dodged; i++) {
            // His health is reset on each try so that 40 hits cannot kill him. With a 40 % dodge,
            // 40 misses would have odds of about 0.6^40 ≈ 1.3e-9, and the seeded random makes the
            // run the same every time.
            b.setHealth(200);
            b.sendEvent(2001, 10, hero);
            dodged = b.action == 54;
        }
        assertTrue(dodged);
        for (int t = 0; t < 10 && b.action == 54; t++) {
            Play.tick(1);
        }
        assertTrue(b.action == 6 || b.action == 7);
    }

    @Test
    public void soldiersGrabTheHeroWhenTheirHealthIsLow() {
        // type 3 chokes (48, anim 114), type 26 grabs (48, anim 39), type 30 holds (48, anim 3)
        int[] ids = {14, 10, 12};
        // Lined up with ids: the action each soldier is put in before it may grab.
        int[] entry = {7, 7, 10};
        for (int k = 0; k < 3; k++) {
            start();
            Actor s = soldier(ids[k]);
            placeHero((s.posX >> 8) + (s.isFacingLeft() ? -40 : 40), !s.isFacingLeft());
            s.setHealth(s.getMaxHealth() / 2);
            // Repeated because a single entry need not lead to 48.
            for (int i = 0; i < 60 && s.action != 48; i++) {
                s.setState(1, 0);
                s.setState(1, entry[k]);
            }
            assertEquals("type " + s.typeId, 48, s.action);
            int health = hero.getHealth();
            for (int t = 0; t < 6 && hero.getHealth() == health; t++) {
                Play.tick(1);
            }
            assertTrue("type " + s.typeId + " hurts", hero.getHealth() < health);
        }
    }

    @Test
    public void typeThreeKindsSitDropAndFollowTheRunner() {
        start();
        Actor guard = soldier(15);
        Actor dropper = soldier(13);
        assertEquals(5, guard.kind);
        assertEquals(25, guard.animId);
        // the dropper waits until the hero comes to zone 43; then it turns between 3, 5 and 4 and
        // drops strikes below it
        assertTrue(dropper.inactive);
        placeHero(2050, false);
        assertEquals(6, dropper.kind);
        placeHero(60, false);
        Actor strike = null;
        for (int t = 0; t < 120 && strike == null; t++) {
            Play.tick(1);
            strike = projectile(7);
        }
        assertNotNull(strike);
        assertTrue(Math.abs((strike.posX >> 8) - 2120) <= 100);
        // the sitting guard gets up when he sees the hero
        placeHero(2080, false);
        // Either he gets up (action 2) within 5 ticks or he is already in combat.
        assertTrue(tickUntil(guard, 1, 2, 5) || guard.kind == 1);
        // kind 3: driven by a runner (message 2011)
        soldier(14).sendEvent(2011, 0, hero);
        assertEquals(3, soldier(14).kind);
        assertEquals(38, soldier(14).action);
    }

    // ---- hits, messages, death, the kill count ----

    @Test
    public void shotsAndBlastsHurtByTheDamageTable() {
        start();
        Actor s = soldier(14);
        // an arrow (sub-kind 0, hitting enemies: mask 2) costs 64 and makes him react
        Actor.createUnit(s.posX, s.posY - (30 << 8), 0, 0, 0, 0, 0, 2, true, hero);
        Play.tick(1);
        // 200 is this soldier's full health at the start of the level.
        assertEquals(200 - 64, s.getHealth());
        assertEquals(1, s.kind);
        assertEquals(10, s.action);
        // a bomb (sub-kind 6) costs 150 once it goes off, then 16 ticks of immunity
        s.setHealth(200);
        Actor.createUnit(s.posX, s.posY - (10 << 8), 0, 0, 0, 6, 0, 2, true, hero);
        // Three ticks let the bomb go off.
        Play.tick(3);
        assertEquals(200 - 150, s.getHealth());
        // A second bomb within the 16 ticks of immunity costs nothing.
        Actor.createUnit(s.posX, s.posY - (10 << 8), 0, 0, 0, 6, 0, 2, true, hero);
        Play.tick(3);
        assertEquals(200 - 150, s.getHealth());
        // a blast (sub-kind 5) kills: he plays his death and is counted
        Play.tick(20);
        // counters[0] is the kill count.
        int kills = Engine.counters[0];
        Actor.createUnit(s.posX, s.posY, 0, 0, 0, 5, 0, 2, true, hero);
        Play.tick(1);
        assertEquals(20, s.action);
        Play.tick(20);
        assertTrue(s.isRemoved());
        assertEquals(kills + 1, Engine.counters[0]);
        // a blow beyond his health takes it below zero: he dies, and the next blow lands no more
        start();
        s = soldier(14);
        s.sendEvent(2001, 300, hero);
        assertEquals(20, s.action);
        s.sendEvent(2001, 94, hero);
        // 200 - 300 = -100, and the blow of 94 leaves it there.
        assertEquals(200 - 300, s.getHealth());
    }

    @Test
    public void soldiersAnswerTheHerosMoves() {
        // message, then the soldier's kind and action
        int[][] table = {{2003, 1, 19}, {2004, 2, 26}, {2005, 2, 24}, {2006, 2, 27}, {2007, 2, 25},
                {2008, 2, 23}, {2010, 0, 20}, {2012, 2, 28}, {2013, 2, 29}, {2016, 0, 42}, {2018, 2, 30},
                {2019, 2, 31}, {2020, 2, 32}, {2024, 2, 33}, {2025, 0, 20}, {2026, 0, 57}, {2027, 0, 21}};
        for (int i = 0; i < table.length; i++) {
            // Each message starts from a fresh level so that no earlier answer carries over.
            start();
            Actor s = soldier(10);
            s.sendEvent(table[i][0], 0, hero);
            assertEquals("kind after " + table[i][0], table[i][1], s.kind);
            assertEquals("action after " + table[i][0], table[i][2], s.action);
        }
        // a takedown plays its death and the body is counted and removed
        start();
        int kills = Engine.counters[0];
        soldier(10).sendEvent(2005, 0, hero);
        Play.tick(20);
        assertNull(soldier(10));
        assertEquals(kills + 1, Engine.counters[0]);
        start();
        soldier(10).sendEvent(2014, 0, hero);
        assertEquals(0, Entity.reply);
        // the crouching hero's blow (action 66) on an alerted soldier: the first hit reaction
        start();
        Actor s = soldier(14);
        placeHero((s.posX >> 8) - 45, false);
        s.setState(1, 0);
        // Four ticks of DOWN crouch him before FIRE is added for the blow.
        Play.hold(Engine.DOWN, 4);
        Engine.pressKey(Engine.DOWN | Engine.FIRE);
        Play.tick(2);
        Engine.releaseKey(Engine.DOWN | Engine.FIRE);
        assertEquals(66, hero.action);
        // That blow costs 94: 200 - 94 = 106.
        assertEquals(200 - 94, s.getHealth());
        assertEquals(10, s.action);
    }

    // ---- the camera ----

    @Test
    public void cameraFollowsTheHeroAndShakes() {
        start();
        // the gunmen would stop his walk
        soldier(10).remove();
        soldier(11).remove();
        // the map clamps it at the start: left edge 0, bottom 320 - 240
        assertEquals(0, Actor.cameraX);
        assertEquals(80, Actor.cameraY);
        // walking right it speeds up and keeps him 128 px from the left edge
        Engine.pressKey(Engine.RIGHT);
        int last = Actor.cameraX;
        int step = 0;
        boolean ramped = false;
        for (int t = 0; t < 60; t++) {
            Play.tick(1);
            // Set only when a tick moves the view further than any earlier one, after it has
            // started moving.
            ramped |= Actor.cameraX - last > step && step > 0;
            step = Math.max(step, Actor.cameraX - last);
            last = Actor.cameraX;
        }
        Engine.releaseKey(Engine.RIGHT);
        // Thirty ticks let the view settle after he stops.
        Play.tick(30);
        assertTrue(ramped);
        assertEquals((hero.posX >> 8) - 128, Actor.cameraX);
        // facing left, 192 px
        Play.hold(Engine.LEFT, 1);
        Play.tick(30);
        assertEquals((hero.posX >> 8) - 192, Actor.cameraX);
        // on the platform, 170 px from the top
        placeHero(660, false);
        // Lifted onto the platform after placeHero set him on the floor.
        hero.moveTo(660 << 8, 180 << 8);
        Play.tick(20);
        assertEquals((hero.posY >> 8) - 170, Actor.cameraY);
        // a shake moves the view back and forth, then stops
        int x = Actor.cameraX;
        Actor.shakeCamera(2, 4, 4);
        Play.tick(1);
        // The first shake tick moves the view 2 px left, the next 2 px right, and after 12 ticks
        // it is back at x.
        assertEquals(x - 2, Actor.cameraX);
        // Read as (x - 2) << 8, since the shift binds more loosely than the minus: viewBox is in
        // 1/256 px.
        assertEquals(x - 2 << 8, Actor.viewBox[0]);
        // viewRect[2] is the right edge, the left edge plus the screen width.
        assertEquals(x - 2 + Engine.width, Actor.viewRect[2]);
        Play.tick(1);
        assertEquals(x + 2, Actor.cameraX);
        Play.tick(10);
        assertEquals(x, Actor.cameraX);
        assertFalse(Actor.isShaking());
    }

    @Test
    public void heroInCoverIsNotSeen() {
        // crouched in the cover zone left of soldier 14, the hero stays unseen while it patrols
        // up to him and back; standing there, he is seen
        start();
        Actor s = soldier(14);
        placeHero(1620, false);
        Engine.pressKey(Engine.DOWN);
        Play.tick(10);
        assertEquals(8, hero.kind);
        for (int i = 0; i < 200; i++) {
            Play.tick(1);
            // Checked on every tick, so a single sighting fails the test.
            assertEquals(0, s.kind);
        }
        Engine.releaseKey(Engine.DOWN);
        // out of the cover and back in: it hides him again
        placeHero(1500, false);
        Play.tick(10);
        placeHero(1620, false);
        Play.hold(Engine.DOWN, 10);
        assertEquals(8, hero.kind);
        // A fresh level with the hero standing at the same spot: within 400 ticks the soldier sees
        // him.
        start();
        placeHero(1620, false);
        s = soldier(14);
        for (int i = 0; i < 400 && s.kind == 0; i++) {
            Play.tick(1);
        }
        assertEquals(1, s.kind);
    }
}
