/*
 * Exercises the hero of level 0 through held keys and sent events: ground moves, jumps, ledges,
 * bars, ladders, swimming, combat against the exit soldier, health and air, HUD drawing and tile
 * contacts. Each test starts the level with Play.start(0), sets the hero's position in pixels with
 * Play.place and advances time with tick or hold. It then reads the action, kind, position, bounds
 * and health fields directly, using px to strip the 8 fractional bits. The fighting helpers leave
 * the exit soldier as the only enemy. Recorder subclasses Graphics so drawing can be checked by
 * fill colour and fill count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** The hero (OpcodeRewriter) in level 0, his ground: his moves from the keys, his fights, his health, his HUD. */
public class HeroTest {
    /**
     * Short aliases for the Engine key codes. NUM3, NUM0 and STAR are named for how the tests use
     * them: a jump to the right, a roll and the weapon slot key.
     */
    static final int UP = Engine.UP, DOWN = Engine.DOWN, LEFT = Engine.LEFT, RIGHT = Engine.RIGHT,
            FIRE = Engine.FIRE, JUMP_RIGHT = Engine.NUM3, ROLL = Engine.NUM0, SLOT = Engine.STAR;

    static int px(int v) {
        // The arithmetic shift floors: 150 << 8 = 38400 gives 150, and -1 gives -1, not 0.
        return v >> 8;
    }

    // ---- on the ground ----

    @Test
    public void walksRunsTurnsCrouchesCrawlsAndRolls() {
        OpcodeRewriter hero = Play.start(0);
        Play.hold(RIGHT, 10);
        assertEquals(1, hero.action);
        Play.hold(RIGHT, 14);
        assertEquals("a long walk becomes a run", 2, hero.action);
        Play.hold(LEFT, 8);
        assertTrue(hero.isFacingLeft());
        Play.hold(DOWN, 6);
        assertEquals("crouch", 19, hero.action);
        // x is taken once he is crouched, so the crawl is measured from the crouch and not from
        // the walk.
        int x = hero.posX;
        Play.hold(LEFT, 4);
        assertEquals("crawl", 20, hero.action);
        assertTrue(hero.posX < x);
        Play.hold(ROLL, 1);
        assertEquals("roll", 21, hero.action);
    }

    @Test
    public void picksUpTheOrbAndSpendsACharge() {
        OpcodeRewriter hero = Play.start(0);
        Play.hold(FIRE, 5); // the blow, then fire still held: the charge special in zone 71
        assertEquals(99, hero.action);
        assertEquals(0, hero.charges);
        Play.hold(RIGHT, 14);
        Play.tick(4);
        // After 14 frames walking right toward the orb, 4 more ticks pass before its count is read
        // from vars[0].
        assertEquals("the orb at 150 px is counted", 1, hero.vars[0]);
    }

    // ---- in the air and climbing ----

    @Test
    public void jumpsUpForwardAndFromARun() {
        OpcodeRewriter hero = Play.start(0);
        // y 199 is the ground line that the landing checks in this class expect.
        Play.place(150, 199);
        Play.hold(UP, 1);
        Play.tick(5);
        assertEquals("jump up", 32, hero.action);
        Play.tick(12);
        assertEquals("lands where he took off", 150, px(hero.posX));
        Play.hold(LEFT, 1);
        Play.tick(2);
        Play.hold(Engine.NUM1, 1); // jump forward, the way he faces: left
        Play.tick(18);
        assertEquals(1, hero.kind);
        // 150 - 60 = 90, so the forward jump must carry him more than 60 px to the left.
        assertTrue("lands on the left", px(hero.posX) < 150 - 60);
        Play.hold(RIGHT, 24);
        int x = hero.posX;
        // Keys are bit flags, so RIGHT | UP holds both at once, from the run built up over the 24
        // RIGHT frames.
        Play.hold(RIGHT | UP, 1); // from the run
        assertEquals(36, hero.action);
        Play.tick(14);
        // The difference is shifted as a whole, so the distance is in pixels from where the run
        // ended.
        assertTrue("a running jump goes far", px(hero.posX - x) > 100);
        // under the platform at the ladder top (its underside at y 120) his head stops below it
        Play.place(1200, 199);
        // UP stays pressed through all 12 ticks. bounds[1] is the top of his box, and its minimum
        // over those ticks is the highest he reaches.
        Engine.pressKey(UP);
        int top = hero.bounds[1];
        for (int i = 0; i < 12; i++) {
            Play.tick(1);
            top = Math.min(top, hero.bounds[1]);
        }
        // UP is released before the assertion so it is not left held.
        Engine.releaseKey(UP);
        assertTrue("the head stays under the platform", px(top) >= 120);
    }

    @Test
    public void jumpsToTheLedgeShimmiesAndClimbsOntoTheRoof() {
        OpcodeRewriter hero = Play.start(0);
        Play.place(730, 199);
        Play.hold(UP, 8);
        assertEquals("hangs from the ledge line 3", 5, hero.kind);
        assertEquals(171, hero.action);
        Play.hold(RIGHT, 10);
        assertTrue("shimmies toward the building", px(hero.posX) > 740);
        Play.tick(1);
        Play.hold(UP, 1);
        Play.tick(8);
        assertEquals(1, hero.kind);
        assertEquals("on the roof", 79, px(hero.posY));
        Play.hold(RIGHT, 16);
        Play.tick(10);
        assertEquals("walked off the roof and landed", 199, px(hero.posY));
    }

    @Test
    public void hangsFromTheBarAndClimbsTheLadder() {
        OpcodeRewriter hero = Play.start(0);
        Play.place(960, 199);
        Play.hold(UP, 8);
        assertEquals("hangs from the bar", 4, hero.kind);
        assertEquals("hands just under the bar (80..100)", 101, px(hero.bounds[1]));
        Play.hold(RIGHT, 6);
        assertTrue(px(hero.posX) > 970);
        Play.tick(1);
        Play.hold(UP, 1); // lets go
        Play.tick(8);
        assertEquals(1, hero.kind);
        assertEquals("lands where he hung", 199, px(hero.posY));

        Play.place(1150, 199);
        // Sixty frames of UP carry him up the ladder to above y 100.
        Play.hold(UP, 60);
        assertEquals("up the ladder", 7, hero.kind);
        assertTrue(px(hero.posY) < 100);
        Play.tick(1);
        Play.hold(RIGHT, 1); // off to the right, though the wall is on the left
        Play.tick(6);
        assertEquals(1, hero.kind);
        assertEquals("on the platform at the ladder top", 99, px(hero.posY));
        assertTrue(px(hero.posX) > 1160);
    }

    @Test
    public void swimsAndJumpsOutOfThePool() {
        OpcodeRewriter hero = Play.start(0);
        Play.place(1300, 199);
        Play.hold(RIGHT, 8);
        assertEquals("falls into the water and swims", 6, hero.kind);
        Play.hold(DOWN, 8);
        int y = hero.posY;
        Play.hold(UP, 20);
        assertTrue("swims up", hero.posY < y);
        Play.place(1465, 259); // at the surface by the right bank
        Play.tick(2);
        // Fourteen ticks after the jump he must be walking again (kind 1) past x 1480, beyond the
        // 1465 where he left the water.
        Play.hold(JUMP_RIGHT, 1);
        Play.tick(14);
        assertEquals("out on the bank", 1, hero.kind);
        assertTrue(px(hero.posX) > 1480);
    }

    // ---- fighting ----

    /** Level 0 with only its exit soldier: the brawler and the gunman before it are taken out. */
    static Actor theExitSoldierAlone() {
        Play.start(0);
        // Play.find returns an actor of the given type. Removing the gunman and the brawler keeps
        // them out of the fight.
        Play.find(Actor.GUNMAN).remove();
        Play.find(Actor.BRAWLER).remove();
        return Play.find(Actor.SOLDIER);
    }

    /** Waits until the soldier has turned toward the hero's side, then puts the hero close in front of it, facing it. */
    static Actor faceTheSoldier() {
        Actor soldier = theExitSoldierAlone();
        // Advances one frame at a time, with no cap, until the soldier faces left toward where the
        // hero will stand.
        while (!soldier.isFacingLeft()) {
            Play.tick(1);
        }
        // 28 px to the soldier's left on the ground line, close enough for the first FIRE to land.
        Play.place(px(soldier.posX) - 28, 199);
        return soldier;
    }

    @Test
    public void theComboHitsAndTheFinisherKills() {
        Actor soldier = faceTheSoldier();
        OpcodeRewriter hero = OpcodeRewriter.hero;
        Play.hold(FIRE, 2);
        assertEquals(67, hero.action);
        // The soldier starts at 200, so one blow of 94 leaves 106.
        assertEquals("box 1 of the first blow: 2001 with 94", 200 - 94, soldier.health);
        Play.hold(FIRE, 3); // pressed during a blow: the next one follows
        assertEquals(68, hero.action);
        // After two blows 200 - 188 = 12 remains, the low health at which the next FIRE is
        // expected to give a finisher (actions 70 to 72).
        assertEquals(200 - 2 * 94, soldier.health);
        Play.hold(FIRE, 2);
        assertTrue("a weak soldier in front gets a finisher", hero.action >= 70 && hero.action <= 72);
        Play.tick(10);
        assertTrue(soldier.isRemoved());
    }

    @Test
    public void takesDownFromBehindAndBlocksFromTheFront() {
        Actor soldier = theExitSoldierAlone();
        OpcodeRewriter hero = OpcodeRewriter.hero;
        Play.place(px(soldier.posX) - 30, 199); // behind it: it faces right at first
        Play.hold(FIRE, 1);
        assertEquals("back takedown", 87, hero.action);
        Play.tick(8);
        assertTrue(soldier.isRemoved());

        // faceTheSoldier starts level 0 again, so the hero must be read again from
        // OpcodeRewriter.hero.
        soldier = faceTheSoldier();
        hero = OpcodeRewriter.hero;
        // DOWN stays pressed for two ticks to reach guard action 94 before the blow is sent.
        Engine.pressKey(DOWN);
        Play.tick(2);
        assertEquals("guard", 94, hero.action);
        hero.sendEvent(2012, 0, soldier); // its blow meets the guard
        Engine.releaseKey(DOWN);
        assertEquals(96, hero.action);
        // Equal to maxHealth, so the guarded blow cost nothing, and action 96 follows the block.
        assertEquals(hero.maxHealth, hero.health);
    }

    @Test
    public void firesTheSlotWeaponSelectedWithStar() {
        Actor soldier = theExitSoldierAlone();
        OpcodeRewriter hero = OpcodeRewriter.hero;
        Play.place(px(soldier.posX) - 40, 199); // behind it: it faces right at first
        Play.hold(SLOT, 1); // opens the slot bar
        Play.hold(SLOT, 1); // next slot: the bow
        assertEquals(1, hero.activeSlot);
        Play.hold(FIRE, 1);
        Play.tick(4);
        // The newest entity is read at entityCount - 1, and its typeId must be PROJECTILE four
        // ticks after FIRE.
        assertEquals("the bow shot is on its way", Actor.PROJECTILE, Entity.entities[Entity.entityCount - 1].typeId);
        Play.tick(6);
        assertTrue("the arrow hit", soldier.health < 200);
        // Once the arrow has hit, links[0] points at the soldier.
        assertEquals(soldier, hero.links[0]);
        soldier.sendEvent(2001, 300, hero); // a blow beyond his health: he dies
        Play.tick(1);
        // One tick later links[0] must no longer be the dying soldier, whatever it holds instead.
        assertTrue("a dying soldier is no target", hero.links[0] != soldier);
    }

    // ---- health ----

    @Test
    public void aHitCostsHealthOnceInTheCoolDownAndHealthComesBack() {
        OpcodeRewriter hero = Play.start(0);
        // Two SLOT presses select slot 1, as in the bow test, so the hit can be seen to reset it.
        Play.hold(SLOT, 1);
        Play.hold(SLOT, 1);
        assertEquals(1, hero.activeSlot);
        // A null source sends the blow from no actor. The hero starts at 448, so one 64 hit leaves
        // 384.
        hero.sendEvent(2001, 64, null);
        assertEquals("hurt", 11, hero.action);
        assertEquals(448 - 64, hero.health);
        assertEquals("a hit on the ground puts the bow away", 0, hero.activeSlot);
        hero.sendEvent(2001, 64, null);
        assertEquals("the cool-down keeps off the second hit", 448 - 64, hero.health);
        // After 16 ticks the cool-down is over, and the third blow brings health to 448 - 128 =
        // 320.
        Play.tick(16);
        hero.sendEvent(2001, 64, null);
        assertEquals(448 - 128, hero.health);
        // 5000 / 62 is 80 in integer division, so 82 ticks pass: two more than five seconds at 62
        // ms a tick.
        Play.tick(5000 / 62 + 2);
        assertTrue("regenerates after five quiet seconds", hero.health > 448 - 128);
    }

    @Test
    public void theAirRunsOutUnderTheRaft() {
        OpcodeRewriter hero = Play.start(0);
        // Placed just left of the raft at y 250, he steps onto it with five RIGHT frames.
        Play.place(1370, 250);
        Play.hold(RIGHT, 5);
        assertEquals("on the raft", 54, hero.action);
        Play.hold(DOWN, 1);
        Play.tick(10);
        assertEquals("under the raft", 57, hero.action);
        // vars[48] is the value read as his air. Below 64 after ten ticks under the raft, it is
        // shown to be draining.
        assertTrue(hero.vars[48] < 64);
        // Sixty-four more ticks empty it, and kind 14 marks the drowning.
        Play.tick(64);
        assertEquals("drowned", 14, hero.kind);
    }

    // ---- the HUD ----

    /** Keeps the colour of every filled rectangle. */
    static class Recorder extends Graphics {
        /**
         * count is the total number of fills and can pass 64. colors is a ring of the last 64 fill
         * colours.
         */
        int color, count;
        int[] colors = new int[64];

        public void setColor(int rgb) {
            // The top byte is masked off, so a colour passed with alpha, such as 0xffff0000, is
            // stored as 0xff0000 and matches the tests' plain RGB values.
            color = rgb & 0xffffff;
        }

        public void fillRect(int x, int y, int w, int h) {
            // count++ & 63 wraps the slot into 0..63, so the 65th fill overwrites slot 0 while
            // count keeps growing.
            colors[count++ & 63] = color;
        }

        boolean filled(int rgb) {
            // Only slots that were written are scanned, at most all 64, so the zeros of unwritten
            // slots are never compared.
            for (int i = 0; i < Math.min(count, 64); i++) {
                if (colors[i] == rgb) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void theHeroDrawsTheAirBarAndTheSlotIcons() {
        OpcodeRewriter hero = Play.start(0);
        Recorder g = new Recorder();
        Engine.graphics = g;
        // dispatchEvent(2, 0, 0) is the call the test uses to make the hero draw into
        // Engine.graphics.
        hero.dispatchEvent(2, 0, 0);
        assertFalse("full air: no bar", g.filled(0xff0000));
        Play.place(1370, 250);
        Play.hold(RIGHT, 5);
        Play.hold(DOWN, 1);
        Play.tick(20); // under the raft
        hero.dispatchEvent(2, 0, 0);
        assertTrue("the red air bar", g.filled(0xff0000));

        // A fresh Recorder makes count start from zero, so it counts only the slot HUD's fills.
        g = new Recorder();
        Engine.graphics = g;
        hero.drawSlotHud();
        assertEquals("no slot bar until the slot key", 0, g.count);
        Play.hold(SLOT, 1);
        // Only the last of the 16 draws is checked, each on its own Recorder, so count is the fill
        // total of a single draw.
        for (int i = 0; i < 16; i++) {
            g = new Recorder(); // the bar opens over a few draws
            Engine.graphics = g;
            hero.drawSlotHud();
        }
        assertEquals("the active slot's icon, the next three and the frame", 5, g.count);
    }

    // ---- the rules the moves rest on ----

    @Test
    public void slopesCarryTheFeetAndALandingSitsOnTheSurface() {
        OpcodeRewriter hero = Play.start(0);
        Play.place(250, 199);
        Play.hold(RIGHT, 6); // up the half slopes 16/17 of the hill: half a pixel up per pixel
        // Worked: at x 260 the expected y is 199 - (260 - 240) / 2 = 189, within 1 px.
        assertEquals(199 - (px(hero.posX) - 240) / 2, px(hero.posY), 1);
        Play.place(255, 150); // dropped over tile 16 at column 15: its surface is 200 - 15 / 2
        Play.tick(3);
        // 15 / 2 is 7 in integer division, so the surface is at 193, and the feet are expected at
        // 192 within 1.
        assertEquals(192, px(hero.posY), 1);
        Play.place(365, 162); // in the slide zone 37 on the way down
        Play.tick(2);
        assertEquals("slides", 6, hero.action);
        Play.tick(12);
        // Twelve ticks after action 6 appears, he must have slid past x 400.
        assertTrue(px(hero.posX) > 400);
    }

    @Test
    public void tileContacts() {
        OpcodeRewriter hero = Play.start(0);
        Play.place(560, 199);
        Play.hold(RIGHT, 12);
        assertEquals("the low cover 28 stops a standing hero", 569, px(hero.posX));
        Play.hold(DOWN, 4);
        // Crouching with DOWN first makes the RIGHT hold a crawl, and the crawling hero gets past
        // x 600 under the cover.
        Play.hold(RIGHT, 10);
        assertTrue("a crawling one goes under it", px(hero.posX) > 600);

        Play.place(680, 199);
        Play.hold(RIGHT, 4);
        assertEquals("walks up onto the block 21", 139, px(hero.posY));

        Play.place(745, 199);
        Play.hold(RIGHT, 12);
        assertEquals("runs up the wall of 21 and onto the roof", 79, px(hero.posY));
    }
}
