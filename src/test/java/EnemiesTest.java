/*
 * Plays level 3 through the Play helpers one tick at a time and checks how its enemies, bosses and
 * projectiles answer the hero by asserting on their actions, animations, positions and health.
 * Each test calls at, which starts level 3 anew, so no test depends on another. Hits are often
 * sent straight to an actor with sendEvent rather than played with keys. await and projectile find
 * shots among the engine's entities. grabbed and hideFromThePursuer build the longer set-ups and
 * assert each step, so a failure names the step that broke. A restarted level shows as
 * OpcodeRewriter.hero no longer being the hero that at stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other enemies, the bosses and the projectiles, played in level 3. */
public class EnemiesTest {
    /**
     * Set by every at call. The restart checks compare it with OpcodeRewriter.hero, which differs
     * once the level has started again.
     */
    private OpcodeRewriter hero;

    /** Level 3 with the hero standing at x and the view on him. */
    private void at(int x) {
        // The level must be started before place and setCamera run. Otherwise they would act on
        // the entities of the previous run.
        hero = Play.start(3);
        Play.place(x, 199);
        // The view's left edge is x - Engine.halfWidth and its top is 0. The single tick then lets
        // the placed hero and the new view take effect before any assertion.
        Actor.setCamera(x - Engine.halfWidth, 0);
        Play.tick(1);
    }

    private static Actor projectile() {
        // Used only after one tick has put a single shot in flight, so whichever projectile
        // Play.find returns is the one meant.
        return Play.find(Actor.PROJECTILE);
    }

    /** Ticks until a projectile of a sub-kind is in flight, at most n frames. */
    private static Actor await(int subKind, int n) {
        // Scans after each tick, so a shot spawned on tick i is returned in that same pass. The
        // match is the first one in entity order. After n ticks with no match it returns null,
        // which callers check with assertNotNull. The cast assumes every entity here is an Actor.
        for (int i = 0; i < n; i++) {
            Play.tick(1);
            for (int k = 0; k < Entity.entityCount; k++) {
                Actor a = (Actor) Entity.entities[k];
                if (a.typeId == Actor.PROJECTILE && a.params[6] == subKind) {
                    return a;
                }
            }
        }
        return null;
    }

    // ---- projectiles ----

    @Test
    public void theMeleeBossThrowsAShotThatFliesAtTheHeroAndHurtsHim() {
        at(1800);
        // Sub-kind 2 is the boss's thrown shot. The hero at 1800 stands left of the boss, hence
        // the negative velX.
        Actor shot = await(2, 200);
        assertNotNull(shot);
        assertTrue("thrown toward the hero on its left", shot.velX < 0);
        int health = hero.getHealth();
        // The loop stops as soon as the shot is gone. The 64 lost must therefore come from this
        // one hit.
        for (int i = 0; i < 10 && !shot.isRemoved(); i++) {
            Play.tick(1);
        }
        assertTrue(shot.isRemoved());
        assertEquals(health - 64, hero.getHealth());
    }

    @Test
    public void aRockShowsItsWarningWhereItLandsThenFallsAndCrashes() {
        at(900);
        Actor rock = await(4, 40);
        assertNotNull(rock);
        assertEquals(18, rock.animId);
        assertEquals(200 << 8, rock.posY);
        // Action 3 is the warning: animation 18 sits at the landing height 200. Action 4 is the
        // fall, starting at the view's top (cameraY) with animation 17. Animation 19 is the crash
        // back at 200.
        while (rock.action == 3) {
            Play.tick(1);
        }
        assertEquals(17, rock.animId);
        assertEquals(Actor.cameraY << 8, rock.posY);
        while (rock.action == 4) {
            Play.tick(1);
        }
        assertEquals(19, rock.animId);
        assertEquals(200 << 8, rock.posY);
        Play.tick(10);
        assertTrue(rock.isRemoved());
    }

    @Test
    public void aBlowSetsTheBarrelOffAndItsBlastHurtsTheHero() {
        at(1680);
        Actor barrel = Entity.findById(18);
        int health = hero.getHealth();
        // The barrel is hit directly with event 2001 carrying 94. Its blast, sub-kind 5, must
        // exist within 2 ticks, hurt by 64 after 2 more, and be gone 8 ticks later.
        barrel.sendEvent(2001, 94, hero);
        Actor blast = await(5, 2);
        assertNotNull(blast);
        Play.tick(2);
        assertEquals(health - 64, hero.getHealth());
        Play.tick(8);
        assertTrue(blast.isRemoved());
    }

    // ---- the rules the hits rest on ----

    @Test
    public void findInAreaTakesTheSubKindsOfItsMaskAndABombOnlyOnceItExplodes() {
        at(300);
        // A sub-kind 9 unit near x 300. Mask bit 9 matches it and gives 0x40000. Bits 4 and 5 do
        // not match it, and the same mask over x 330–340 finds nothing.
        Actor.createUnit(300 << 8, 130 << 8, 0, 0, 0, 0, 9, 0, 3, true, hero);
        int[] box = {290 << 8, 100 << 8, 310 << 8, 120 << 8};
        assertEquals(0x40000, Actor.findInArea(1 << 9, box));
        assertEquals(0, Actor.findInArea(1 << 4 | 1 << 5, box));
        assertEquals(0, Actor.findInArea(1 << 9, new int[] {330 << 8, 100 << 8, 340 << 8, 120 << 8}));
        // The bomb, sub-kind 6, is not found by bit 6 alone until it explodes. Adding 0x100000 to
        // the mask sets it off (action 2) but still returns 0 on that call. The next plain query
        // finds it.
        Actor bomb = Actor.createUnit(500 << 8, 130 << 8, 0, 0, 0, 0, 6, 0, 3, true, hero);
        int[] atBomb = {490 << 8, 100 << 8, 510 << 8, 120 << 8};
        assertEquals(0, Actor.findInArea(1 << 6, atBomb));
        assertEquals("2001 sets it off", 0, Actor.findInArea(0x100000 | 1 << 6, atBomb));
        assertEquals(2, bomb.action);
        assertEquals(0x40000, Actor.findInArea(1 << 6, atBomb));
    }

    @Test
    public void findInAreaGivesTheHeroOnlyShotsAtHimAndSoldiersOnlyShotsAtThem() {
        at(300);
        Actor soldier = Entity.findById(16);
        // A shot owned by the soldier is found for the hero but not for the soldier. The tick
        // after remove lets the first shot drop out before the hero's shot is made.
        Actor atHero = Actor.createUnit(300 << 8, 130 << 8, 0, 0, 0, 0, 9, 0, 1, true, soldier);
        int[] box = {290 << 8, 100 << 8, 310 << 8, 120 << 8};
        assertEquals(0x40000, Actor.findInArea(1 << 9, box, hero));
        assertEquals(0, Actor.findInArea(1 << 9, box, soldier));
        atHero.remove();
        Play.tick(1);
        // The hero's shot is the reverse: found only for the soldier. The 0x80000 it carries is
        // added to the result, giving 0x40000 | 0x80000 = 0xc0000.
        Actor.createUnit(300 << 8, 130 << 8, 0, 0, 0, 0, 9, 0, 2 | 0x80000, true, hero);
        assertEquals(0, Actor.findInArea(1 << 9, box, hero));
        assertEquals("a strong shot carries 0x80000", 0xc0000, Actor.findInArea(1 << 9, box, soldier));
        soldier.setHealth(0);
        assertEquals("nothing hits the dead", 0, Actor.findInArea(1 << 9, box, soldier));
    }

    @Test
    public void aShotHitsWhatItsLastStepCrossedAndMissesWhatItPassed() {
        at(300);
        // The shot starts at x 150 at speed 40 px, so after one tick it is at 190. A box at x
        // 170–175 lies between 150 and 190 and is hit. Boxes above its y 120, past 190, or before
        // 150 are missed.
        Actor.createUnit(150 << 8, 120 << 8, 40 << 8, 0, 0, 2, 0, 1, true, hero);
        Play.tick(1);
        Actor shot = projectile();
        assertEquals(190 << 8, shot.posX);
        assertEquals("the box lies between its last two points", 0x40000,
                Actor.findInArea(1 << 2, new int[] {170 << 8, 110 << 8, 175 << 8, 130 << 8}));
        assertEquals(0, Actor.findInArea(1 << 2, new int[] {170 << 8, 80 << 8, 175 << 8, 110 << 8}));
        assertEquals(0, Actor.findInArea(1 << 2, new int[] {195 << 8, 110 << 8, 200 << 8, 130 << 8}));
        assertEquals("one step back is not in it", 0,
                Actor.findInArea(1 << 2, new int[] {130 << 8, 110 << 8, 145 << 8, 130 << 8}));
    }

    // ---- guards, runner and block ----

    /** Level 3's guard chases the hero and grabs him, with the button prompt up; returns the guard. */
    private Actor grabbed() {
        at(300);
        // Guard id 10 starts right of the hero at 300, so it faces left and chases (action 2).
        // Within 40 ticks the hero must reach action 110 with the guard in links[0].
        Actor guard = Entity.findById(10);
        assertTrue("turned to the hero", guard.isFacingLeft());
        assertEquals("chasing", 2, guard.action);
        for (int i = 0; i < 40 && hero.action != 110; i++) {
            Play.tick(1);
        }
        assertEquals(110, hero.action);
        assertSame(guard, hero.links[0]);
        assertFalse("engaged, not taken for a hero in cover", hero.hasFlag(16));
        return guard;
    }

    /** Presses the keypad digit that the grabbed hero's prompt names: its animation 40 + 3 d names d. */
    private void answerThePrompt() {
        // The prompt's animation 40 + 3d names digit d. For example, animId 46 gives (46 - 40) / 3
        // = 2, so DIGITS[2] is held. Integer division also maps 47 and 48 to 2.
        Play.hold(Engine.DIGITS[(hero.getChild().animId - 40) / 3], 1);
    }

    @Test
    public void theKeyTheGrabbedHerosPromptNamesKnocksTheGuardBackAndAnotherKeyCostsHim64() {
        grabbed();
        // NUM1 must differ from the digit the prompt names for the 64 loss from 448 to show. The
        // second grabbed call restarts the level, so health is 448 again.
        Play.hold(Engine.NUM1, 1);
        assertEquals(448 - 64, hero.getHealth());
        Actor guard = grabbed();
        answerThePrompt();
        assertEquals(448, hero.getHealth());
        Play.tick(1);
        assertEquals(5, guard.action);
        Play.tick(20);
        assertTrue(guard.isRemoved());
    }

    @Test
    public void aHitGuardAlertsTheSentryWhichRaisesTheAlarm() {
        at(520);
        Actor guard = Entity.findById(10);
        Actor sentry = Entity.findById(11);
        // Event 5001 with 32 on the guard puts the sentry (id 11) in action 1 at once. It turns to
        // the hero and reaches action 2 after 12 ticks. The level restarts within 30 more.
        guard.sendEvent(5001, 32, hero);
        assertEquals(1, sentry.action);
        assertTrue("turned to the hero", sentry.isFacingLeft());
        Play.tick(12);
        assertEquals(2, sentry.action);
        Play.tick(30);
        assertFalse("the alarm restarts the level", hero == OpcodeRewriter.hero);
    }

    @Test
    public void theRunnerComesUpFromBehindCarryingItsSoldierWhoStrikesTheHeroOnlyWithin100PxOfItsHeight() {
        at(2620);
        Actor runner = Entity.findById(20);
        Actor rider = Entity.findById(21);
        // Three ticks of RIGHT wake the runner (id 20) more than 300 px behind. Its rider (id 21)
        // waits in action 37.
        Play.hold(Engine.RIGHT, 3);
        assertFalse(runner.inactive);
        assertEquals(37, rider.action);
        assertTrue("behind the hero", runner.posX < hero.posX - (300 << 8));
        // on the wall's top, 120 px up, he lets it pass under him
        Play.place(2700, 79);
        for (int i = 0; i < 60 && runner.posX < hero.posX + (100 << 8); i++) {
            Play.tick(1);
        }
        assertEquals(37, rider.action);
        // on the floor it strikes as it comes within 40 px
        at(2620);
        // The level was restarted by at, so both actors are looked up again. The old references
        // belong to the previous run.
        runner = Entity.findById(20);
        rider = Entity.findById(21);
        Play.hold(Engine.RIGHT, 3);
        for (int i = 0; i < 60 && rider.action != 45; i++) {
            Play.tick(1);
        }
        // In action 45 the rider is still carried at the runner's x. The strike lands within 4
        // ticks and leaves the hero in kind 14.
        assertEquals(runner.posX, rider.posX);
        assertTrue("caught up within 40 px", hero.posX - runner.posX < 40 << 8);
        Play.tick(4);
        assertEquals(14, hero.kind);
    }

    @Test
    public void theTrapSpringsOnceAndTheWallStopsTheHeroUntilARockBreaksIt() {
        at(760);
        int health = hero.getHealth();
        // Walking right from 760 springs trap id 12 (action 1) for 128. Walking back over it from
        // 760 costs nothing more.
        Play.hold(Engine.RIGHT, 20);
        assertEquals(health - 128, hero.getHealth());
        assertEquals(1, Entity.findById(12).action);
        Play.place(760, 200);
        Play.hold(Engine.RIGHT, 10);
        assertEquals("sprung once", health - 128, hero.getHealth());
        Play.place(950, 200);
        Play.hold(Engine.RIGHT, 10);
        assertTrue(hero.posX < 990 << 8);
        // The rock is made by hand, so its vars are set here. vars 0 and 2 get x 1000, and vars 1
        // and 3 get y 100 and 200. Within 20 ticks wall id 13 reaches action 4 and no longer stops
        // the hero short of 1010.
        Actor rock = Actor.createUnit(1000 << 8, 200 << 8, 0, 3840, 0, 512, 4, 0, 3, true, hero);
        rock.vars[0] = rock.vars[2] = 1000 << 8;
        rock.vars[1] = 100 << 8;
        rock.vars[3] = 200 << 8;
        Play.tick(20);
        assertEquals(4, Entity.findById(13).action);
        Play.hold(Engine.RIGHT, 10);
        assertTrue(hero.posX > 1010 << 8);
    }

    // ---- the pursuer boss ----

    /** The hero walks into the arena (the boss wakes and chases him) and crouches on the low cover. */
    private Actor hideFromThePursuer() {
        at(2790);
        Actor boss = Entity.findById(30);
        // From 2790, 22 ticks of RIGHT end at x 2969 against the low cover. Meanwhile boss id 30
        // chases leftward.
        Play.hold(Engine.RIGHT, 22);
        assertEquals("stopped by the low cover", 2969, hero.posX >> 8);
        assertEquals("chasing", 2, boss.action);
        assertTrue(boss.velX < 0);
        // DOWN is left pressed for the rest of the scene. Crouching beside the cover is not
        // enough; 9 more ticks of RIGHT crawl under it.
        Engine.pressKey(Engine.DOWN);
        Play.tick(6);
        assertFalse("crouched beside it: in sight", hero.isUnderLowCover());
        Play.hold(Engine.RIGHT, 9);
        assertTrue("crawled into the low cover", hero.isUnderLowCover());
        return boss;
    }

    @Test
    public void thePursuerCatchesTheHeroInReach() {
        at(2790);
        Play.hold(Engine.RIGHT, 50);
        assertFalse("caught: the level starts again", hero == OpcodeRewriter.hero);
    }

    @Test
    public void thePursuerPassesTheHiddenHeroAndSmashesHisCoverWhereTheZoneStopsIt() {
        Actor boss = hideFromThePursuer();
        // Hidden, the hero is passed. The boss then smashes (action 8, animation 7), breaking
        // covers 32 and 33 (action 2). Within 6 ticks the hero is found and the level restarts.
        for (int i = 0; i < 30 && boss.action != 8; i++) {
            Play.tick(1);
        }
        assertEquals("smashing", 8, boss.action);
        assertEquals(7, boss.animId);
        for (int i = 0; i < 20 && Entity.findById(32).action == 1; i++) {
            Play.tick(1);
        }
        assertEquals("broken", 2, Entity.findById(32).action);
        assertEquals(2, Entity.findById(33).action);
        Play.tick(6);
        assertFalse("found behind the broken cover", hero == OpcodeRewriter.hero);
    }

    @Test
    public void theFallingObjectStunsThePursuerWhileTheHeroIsBehindIt() {
        Actor boss = hideFromThePursuer();
        for (int i = 0; i < 30 && boss.action != 8; i++) {
            Play.tick(1);
        }
        // Releasing DOWN before event 2001 with 94 drops object id 34. The boss is stunned (action
        // 7) while the hero is left of it. Once he is placed at 3200, the boss chases right again
        // within 34 ticks.
        Engine.releaseKey(Engine.DOWN);
        Actor object = Entity.findById(34);
        object.sendEvent(2001, 94, hero);
        Play.tick(8);
        assertEquals("stunned", 7, boss.action);
        assertTrue(object.isRemoved());
        Play.tick(40);
        assertEquals("stays stunned while the hero is left of it", 7, boss.action);
        Play.place(3200, 200);
        Play.tick(34);
        assertEquals("chases again", 2, boss.action);
        assertTrue(boss.velX > 0);
    }

    @Test
    public void afterAFreedGrabTheKnifeFromTheCrouchAtTheCoverBringsTheObjectDownOnThePursuer() {
        // The freed grab runs first, then three STAR presses select slot 2. The knife thrown from
        // the crouch flies right at object 34, which falls and stuns the boss.
        grabbed();
        answerThePrompt();
        Play.tick(25); // the guard is gone
        Play.place(2790, 199);
        Play.hold(Engine.STAR, 1); // opens the slot bar
        Play.hold(Engine.STAR, 1);
        Play.hold(Engine.STAR, 1); // the knife
        assertEquals(2, hero.activeSlot);
        Play.hold(Engine.RIGHT, 19);
        Engine.pressKey(Engine.DOWN);
        Play.tick(6);
        Play.hold(Engine.RIGHT, 3); // into the cover, his back out of it
        assertTrue(hero.isUnderLowCover());
        Actor boss = Entity.findById(30);
        Actor object = Entity.findById(34);
        for (int i = 0; i < 20 && boss.action != 3; i++) {
            Play.tick(1);
        }
        Play.hold(Engine.FIRE, 4);
        Play.tick(2);
        assertTrue("flies right, at the object", projectile().velX > 0);
        Play.tick(9);
        assertTrue(object.isRemoved());
        assertEquals("stunned", 7, boss.action);
        // DOWN is released so the pressed key does not outlast this test's scene.
        Engine.releaseKey(Engine.DOWN);
    }

    @Test
    public void thePursuerStompsAndShakesTheHeroOffTheLedge() {
        at(3680);
        // On the ledge at y 100 the woken boss stays in action 0. Event 2051 from entity 36 starts
        // the stomp (action 6) and the shaking. After 48 ticks the hero is in kind 2 and then
        // falls below y 180.
        Play.place(3680, 100);
        Actor boss = Entity.findById(30);
        boss.activate();
        Play.tick(2);
        assertEquals("out of reach up there", 0, boss.action);
        boss.sendEvent(2051, -1, Entity.findById(36));
        for (int i = 0; i < 10 && boss.action != 6; i++) {
            Play.tick(1);
        }
        assertEquals("stomping", 6, boss.action);
        assertTrue(Actor.isShaking());
        Play.tick(48);
        assertEquals("knocked off", 2, hero.kind);
        Play.tick(10);
        assertTrue("down on the floor", hero.posY > 180 << 8);
    }

    // ---- the duel NPC ----

    @Test
    public void theDuelNpcTradesBlowsOnATimerThenBacksOffAndStrikesItsAlertedEnemy32AHit() {
        at(700);
        Actor npc = Entity.findById(15);
        Actor enemy = Entity.findById(16);
        boolean exchanged = false;
        // Over 60 ticks the NPC (id 15) and soldier (id 16) exchange blows, yet the soldier keeps
        // 200 health.
        for (int i = 0; i < 60; i++) {
            Play.tick(1);
            exchanged |= npc.action == 1 || enemy.action == 7;
        }
        assertTrue(exchanged);
        assertEquals(200, enemy.getHealth());
        // With the hero moved to 1300 the NPC backs off (action 6, x falling). It then strikes the
        // soldier for 32 a hit: 200, then 168, then 136.
        Play.place(1300, 200);
        for (int i = 0; i < 10 && npc.action != 6; i++) {
            Play.tick(1);
        }
        assertEquals("backs off", 6, npc.action);
        int x = npc.posX;
        Play.tick(3);
        assertTrue(npc.posX < x);
        for (int i = 0; i < 40 && enemy.getHealth() == 200; i++) {
            Play.tick(1);
        }
        assertEquals(168, enemy.getHealth());
        for (int i = 0; i < 40 && enemy.getHealth() == 168; i++) {
            Play.tick(1);
        }
        assertEquals(136, enemy.getHealth());
    }

    @Test
    public void theDuelPairGoesBackToItsSpotsWhenApartAndARockKillsTheNpc() {
        at(1300);
        Actor npc = Entity.findById(15);
        Actor enemy = Entity.findById(16);
        for (int i = 0; i < 30 && Math.abs(npc.posX - enemy.posX) <= 60 << 8; i++) {
            Play.tick(1);
        }
        // the hero gets away and the soldier gives up on him
        Play.place(700, 200);
        // setState(0, 0) makes the soldier give up on the hero. After one tick the pair stands
        // back at x 1150 and 1190.
        enemy.setState(0, 0);
        Play.tick(1);
        assertEquals(1150 << 8, npc.posX);
        assertEquals(1190 << 8, enemy.posX);
        // A hand-made rock aimed at the NPC's x, with vars set as in the wall test. It hits the
        // NPC (action 7, animation 17), which is gone 10 ticks later.
        Actor rock = Actor.createUnit(npc.posX, 200 << 8, 0, 3840, 0, 512, 4, 0, 3, true, hero);
        rock.vars[0] = rock.vars[2] = npc.posX;
        rock.vars[1] = 100 << 8;
        rock.vars[3] = 200 << 8;
        for (int i = 0; i < 20 && npc.action != 7; i++) {
            Play.tick(1);
        }
        assertEquals("hit", 7, npc.action);
        assertEquals(17, npc.animId);
        Play.tick(10);
        assertTrue(npc.isRemoved());
    }

    // ---- the bosses ----

    @Test
    public void theBomberDropsABombThatBurstsOnTheFloorTopAndABlowTakesItDownToATenthFirst() {
        // a bomb that misses the hero bursts 140 px under the bomber: its blast (effect kind 13) on the floor top
        at(1420);
        // Bomber id 17 drops a sub-kind 6 bomb at x 1500 below itself. Its blast, the effect with
        // params[7] 13, sits on the floor top at y 200 and is gone after 8 ticks.
        Actor bomber = Entity.findById(17);
        Actor bomb = await(6, 60);
        assertNotNull(bomb);
        assertTrue("below it", bomb.posY > bomber.posY);
        assertEquals(1500 << 8, bomb.posX);
        while (!bomb.isRemoved()) {
            Play.tick(1);
        }
        Actor blast = null;
        for (int k = 0; k < Entity.entityCount; k++) {
            if (Entity.entities[k].typeId == Actor.EFFECT && Entity.entities[k].params[7] == 13) {
                blast = (Actor) Entity.entities[k];
            }
        }
        assertEquals(200, blast.posY >> 8);
        Play.tick(8);
        assertTrue("gone when its animation is done", blast.isRemoved());
        // one on the hero under it goes off there
        at(1490);
        // At 1490 the hero is under the bomb, so it bursts on him and leaves him below full
        // health.
        bomb = await(6, 60);
        for (int i = 0; i < 20 && !bomb.isRemoved(); i++) {
            Play.tick(1);
        }
        assertTrue(hero.getHealth() < hero.getMaxHealth());
        // the hero's slot-3 blow (5001, 32)
        bomber = Entity.findById(17);
        // One blow takes 80 from 400, giving 320, and sets action 5. From 50 the same blow leaves
        // 40, not -30. From 40 the full 80 gives -40.
        bomber.sendEvent(5001, 32, hero);
        assertEquals(5, bomber.action);
        assertEquals(400 - 80, bomber.getHealth());
        Play.tick(10);
        bomber.setHealth(50);
        bomber.sendEvent(5001, 32, hero);
        assertEquals("a tenth", 40, bomber.getHealth());
        Play.tick(10);
        bomber.sendEvent(5001, 32, hero);
        assertEquals(-40, bomber.getHealth());
    }

    @Test
    public void theMeleeBossGrabAnsweredByTheNamedDigitFreesTheHeroWhoStrikesBack() {
        at(1870);
        Actor boss = Entity.findById(19);
        // blows make it break away and charge; it grabs him in his own blow, which the grab outlasts,
        // and holds him while his prompt is open
        for (int i = 0; i < 100 && boss.action != 15; i++) {
            // Event 2001 with 94 every 8 ticks drives the boss (id 19) to action 15. The hero's
            // own blow follows, and after 22 ticks the grab holds him in action 112.
            if (i % 8 == 0) {
                boss.sendEvent(2001, 94, hero);
            }
            Play.tick(1);
        }
        Play.tick(4);
        Play.hold(Engine.FIRE, 1);
        Play.tick(22);
        assertEquals(112, hero.action);
        // The named digit frees the hero (action 114) and puts the boss in 21. Two ticks later his
        // blow sets 22.
        answerThePrompt();
        assertEquals("freed away from its limit", 114, hero.action);
        assertEquals("2003", 21, boss.action);
        Play.tick(2);
        assertEquals("his blow, 2002", 22, boss.action);
    }

    @Test
    public void theMeleeBossWalksUpHitsTheHeroAndFallsToHisBlows() {
        at(1820);
        Actor boss = Entity.findById(19);
        int blowsTaken = 0, last = hero.getHealth();
        boolean walked = false;
        // Stops on the first tick that costs exactly 32, while recording whether the boss walked
        // left in action 1.
        for (int i = 0; i < 200 && blowsTaken == 0; i++) {
            Play.tick(1);
            walked |= boss.action == 1 && boss.velX < 0;
            blowsTaken += last - hero.getHealth() == 32 ? 1 : 0;
            last = hero.getHealth();
        }
        assertTrue(walked);
        assertEquals(1, blowsTaken);
        // Event 2001 with 94 leaves the boss at 360 in action 10. Event 2002 takes it to 160 in
        // action 22. Repeated 2001s then bring it to action 19, and it is removed 12 ticks later.
        boss.sendEvent(2001, 94, hero);
        assertEquals(360, boss.getHealth());
        assertEquals("hurt", 10, boss.action);
        boss.sendEvent(2002, 0, hero);
        assertEquals("heavy hit", 22, boss.action);
        assertEquals(160, boss.getHealth());
        Play.tick(20);
        for (int i = 0; i < 100 && boss.action != 19; i++) {
            boss.sendEvent(2001, 94, hero);
            Play.tick(1);
        }
        assertEquals("dies", 19, boss.action);
        Play.tick(12);
        assertTrue(boss.isRemoved());
    }
}
