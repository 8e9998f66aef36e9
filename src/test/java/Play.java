/** Drives the engine as the running game does: a level, the keys, the frames. */
class Play {
    /** Starts a level with the same random numbers every time, and returns the hero. */
    static OpcodeRewriter start(int level) {
        Engine.rnd.setSeed(level);
        Engine.items = 0;
        // The value -1 has every bit set, so this lets go of any key an earlier test left held.
        Engine.releaseKey(-1);
        Engine.startLevel(level);
        return OpcodeRewriter.hero;
    }

    static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            Engine.tick();
        }
    }

    /** Holds the keys (Engine key bits) for a number of frames, then lets them go. */
    static void hold(int keys, int frames) {
        Engine.pressKey(keys);
        tick(frames);
        Engine.releaseKey(keys);
    }

    /** The registered entities of a type. */
    static int count(int typeId) {
        int n = 0;
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i].typeId == typeId) {
                n++;
            }
        }
        return n;
    }

    /** The first registered entity of a type. */
    static Actor find(int typeId) {
        for (int i = 0; i < Entity.entityCount; i++) {
            if (Entity.entities[i].typeId == typeId) {
                // The cast assumes the entity of this type is an Actor, and throws otherwise.
                return (Actor) Entity.entities[i];
            }
        }
        return null;
    }

    /** Puts the hero's feet at a point in px, standing, with the view on him as at a level start. */
    static void place(int x, int y) {
        OpcodeRewriter hero = OpcodeRewriter.hero;
        // Positions are in 1/256 px (8 fraction bits), so 10 px is 2560.
        hero.moveTo(x << 8, y << 8);
        hero.clearAllMotion();
        hero.setState(1, 0);
        Actor.camera.computeCameraTarget(3);
        Engine.tick();
    }
}
