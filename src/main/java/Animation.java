import javax.microedition.lcdui.Graphics;

/**
 * VOCABULARY SKELETON. Sprite-animation player. Entity extends it (Actor.java: "Animation self = this"),
 * and the HUD and markers hold their own instances.
 */
public class Animation {
    static int blankAnim = -1;  // "no animation"
    Frame frames;               // sprite sheet with its animations; = frame (OR.3 "animation.frame"), frames (A.12, OR.4, OR.6)
    int animId;                 // animation now playing; = type (A.2), animation (OR.7 int), animationId (OR.4), eventCode (OR.6), subState (A.6, OR.5), baseAnim (A.8), typeId (Player.java!)
    int frame;                  // index of the current frame; = subtype (A.2), frameIndex (A.3/A.5 when it means the anim frame), frameNo (A.12), animFrame (Player.2), stateFrame? (check)
    int frameTicks;             // ms spent in the current frame
    int queuedAnim = -1;        // animation queued after this one
    Animation() {}
    Animation(Frame frames, int screenX, int screenY) {}
    void setFrames(Frame frames) {} // = setFrame(Frame) (OR.3)
    void setAnimation(int anim, int loops) {} // loops -1 = forever, 1 = once and hold; = playAnimation(a,n), play(a,n), startAnimState (Player.2)
    boolean isAnimDone() { return false; }    // = isAnimationDone, isAnimationFinished, animationFinished, isActive (A.2), hasTarget() (A.12), isFinished, hasArrived (A.16)
    void setFrame(int frame) {}               // jump to a frame of the current animation (NOT the A.15 scale setter)
    void stepAnimation(int ms) {}             // advance by ms; = update(dt) (OR.3), smoothPath(dt) (OR.4)
    int getAnimLength(int anim) { return 0; } // total ms of an animation; = animationLength
    int getFrameTime(int anim, int frame) { return 0; } // = animationDuration (A.4), rollValue (A.5)
    int frameCount(int anim) { return 0; }    // number of frames in an animation (on the Frame: frames.frameCount(anim) is also fine)
    void fillAttackBox(int[] box, int which) {} // box #which of the current frame in world coords (0 body, 1 attack, 2 special); = computeBox, setBox(box,n), fillBox, fillBounds, getFrameRect, getAttackRect, getFrameBox
    void draw() {}                            // draw the current frame at screenX/screenY
    int screenX, screenY; // draw position px of a free-standing Animation (A9 marker game.x/y, OR.4 animatao.screenX); NOTE Entity re-declares screenX/screenY and would hide these
    int direction; // draw transform bits 0..3 (bit 0 mirror) of the sprite, set from the entity's orientation & 3 before a silhouette draw; a field DISTINCT from Entity.orientation: = facing (A9:380), direction (OR.4:92 original; g8 names it Animation.orientation), frameIndex (A2:549, g1); A11:241
    int animTimer; // unclear: > 0 while the animation still runs (loops left?); A12:235
    int speedRate; // unclear playback rate (30 for the HUD); OR.6:124
    int loopFrame; // unclear last/loop frame (63 for the HUD); OR.6:125
}
