/**
 * The sprite-animation player. Every entity is one (Entity extends Animation); the HUD
 * and the markers hold their own instances, drawn at screenX/screenY.
 */
public class Animation {
    /** The "no animation" id: playing it first makes the next setAnimation restart. */
    static int blankAnim = -1;
    Frame frames = Engine.frames[0];
    int animId = -1;
    int frame;
    int frameElapsed;
    int queuedAnim = -1;
    // plays left: -1 forever, 0 = done and holding the last frame
    int playsLeft;
    int screenX, screenY;
    // draw transform, bit 0 = mirrored
    int direction;
    int speedRate = 100;
    int loopFrame = -1;

    Animation() {
    }

    Animation(Frame frames, int screenX, int screenY) {
        this.frames = frames;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    void setFrames(Frame frames) {
        this.frames = frames;
    }

    /**
     * Plays an animation: loops -1 repeats it forever (a one-shot animation of the data plays its
     * own count), n plays it n times and then holds its last frame. The animation already playing
     * is not restarted, only its loop count changes.
     */
    void setAnimation(int anim, int loops) {
        // A negative id always resets, so blankAnim followed by any animation restarts it.
        if (anim != animId || anim < 0) {
            animId = anim;
            frame = 0;
            frameElapsed = 0;
        }
        playsLeft = anim < 0 ? 0 : loops == -1 ? frames.plays(anim) : loops;
    }

    boolean isAnimDone() {
        return playsLeft == 0;
    }

    void setFrame(int frame) {
        this.frame = frame;
        frameElapsed = 0;
    }

    /** Advances by ms of play time. */
    void stepAnimation(int ms) {
        if (animId < 0 || playsLeft == 0) {
            return;
        }
        // speedRate is a percent: 62 ms at 50 adds 31.
        frameElapsed += ms * speedRate / 100;
        int time = frames.frameTime(animId);
        // With loopFrame set, plays wrap after that frame: loopFrame 2 of 6 frames plays frames 0
        // to 2.
        int count = loopFrame >= 0 ? Math.min(loopFrame + 1, frames.frameCount(animId)) : frames.frameCount(animId);
        // Several frames can pass in one step. The loop stops once the last play ends, so the
        // final frame is held.
        while (frameElapsed >= time && playsLeft != 0) {
            frameElapsed -= time;
            if (frame + 1 < count) {
                frame++;
            } else if (playsLeft > 0 && --playsLeft == 0) {
                frameElapsed = 0;
            } else {
                frame = 0;
            }
        }
    }

    /** The ticks (62 ms) that one play of an animation lasts. */
    int getAnimLength(int anim) {
        // 4 frames of 100 ms give 400 / 62 = 6 ticks, never fewer than 1.
        return Math.max(1, frames.frameCount(anim) * frames.frameTime(anim) / 62);
    }

    /** The ticks from the start of an animation to the start of one of its frames. */
    int getFrameTime(int anim, int frame) {
        // Frame 3 of 100 ms frames starts at 300 / 62 = 4 ticks.
        return frame * frames.frameTime(anim) / 62;
    }

    int frameCount(int anim) {
        return frames.frameCount(anim);
    }

    /** Draws the current frame standing on (screenX, screenY). */
    void draw() {
        frames.drawFrame(Engine.graphics, animId, frame, screenX, screenY, direction, 0, 0);
    }
}
