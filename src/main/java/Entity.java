import javax.microedition.lcdui.Graphics;

/**
 * VOCABULARY SKELETON (bodies are placeholders). Canonical names for the base class of Actor.
 * "// = a (A.3), b (A.4)" lists the aliases that the pieces use for the same member.
 * Units: positions and boxes 8.8 fixed point (256 = 1 px), boxes are int[4] {left, top, right, bottom}.
 */
public class Entity extends Animation {
    // ---------------- instance state ----------------
    int typeId;          // = type (A.12, A.15), x (Player.java), kind when read on Entity.entities[i] for the type (check!)
    int id;              // level id of the entity (params[1])
    int posX, posY, posZ;   // 8.8 world position; posZ = depth in the chase stage.
                            // = y/z (A.10, A.11, A.14, A.17, OR.3, OR.5, Player.java, Player.2), depth (A.11/A.14 = posZ);
                            // A.16 and Player.java use (posY, posZ, posX) for (lateral, height, depth); OR.8 uses posY for depth, posZ for height
    int velX, velY, velZ;   // 8.8 per tick; = velocityX/Y/Z, speedX/speedY, speed (A.10 hero), targetX/targetY (A.12 projectile), elevation (A.14), targetX (A.16 = velZ)
    int deltaX, deltaY;     // displacement of the last updatePhysics step; = stepX/stepY (Player.java)
    short[] params;         // level placement record; = frameData (A.3), stats (A.2 only), info (A.12), attrs (OR.2/OR.3 on OTHER entities), attributes (OR.4), inputs (OR.6)
    int[] vars = new int[64]; // scratch/work values; = values (Actor.java), stats (A.3; hero pieces OR.4/OR.6/Player.2), timers (A.6), work (A.8), stateData (A.12), counters (Player.java), params (OR.2/OR.3 when on the hero)
    Actor[] links = new Actor[12]; // linked entities; = children, targets (instance field), linked, attachments, slots
    int orientation;        // bit 0 = facing left; = dir (A.2), facing (OR.4 field)
    int[] hitBox = new int[4]; // the entity's body/trigger box in world 8.8 (from the frame or built by event 5);
                               // = spriteBox (Actor.java), hitbox (A.9), area (A.11), region (A.13), box (A.8), shape (OR.4), tileRow (OR.6),
                               //   drawBox (A.4), sourceBox (A.2), bounds (A.7 only: A.7 swaps hitBox and bounds)
    int depth;              // DRAW ORDER (higher drawn later); set by setLayer. (A.11/A.14 "depth" as a coordinate = posZ instead)
    int stateBits;          // the entity flag word behind hasFlag/setFlag/clearFlag (Player.java stateBits)

    // ---------------- registry ----------------
    static Entity[] entities = new Entity[256]; // null-terminated after entityCount; = actors, all, registered, activeList (check each)
    static int entityCount;                      // = registeredCount
    static Entity create(int typeId, short[] params) { return null; } // = GameObject.create, spawn(int,short[]) (A.15), createEntity(int,short[]) (A.12)
    static Actor findById(int id) { return null; }                   // = findEntity
    static Coord getWaypoint(int id) { return null; }                // = findSpawnPoint (A.11), coordOf (A.16)
    void remove() {}            // = destroy (A.5, A.7, A.10), despawn (A.12, A.16), kill (A.9), release (Player.java)
    boolean isRemoved() { return false; }

    // ---------------- events and messages ----------------
    void dispatchEvent(int code, int a, int b) {}   // generic event entry; = dispatch (A.9, A.11, A.12, A.13), activate(int,int,int) (A.14), sendEvent(int,int,int) (A.15), resetTargets (A.3)
    void sendEvent(int code, int param, Entity sender) {} // deliver a message (code >= 2000); = sendMessage, postEvent, emitEvent, receiveEvent, spawnFrom(msg,val,sender) (Player.java)
    static Entity sender;   // sender of the message being handled; = eventSource (A.9), focus (A.11)
    static int param;       // its parameter; = eventParam (A.5), messageValue (A.15)
    static int reply;       // answer to the sender; = eventResult (A.5), lastResponse (OR.3)

    // ---------------- flags ----------------
    boolean hasFlag(int bits) { return false; } // = hasFlags, testFlag, hasStatus (A.4/A.5 on actors), hasState (A.10, A.16)
    void setFlag(int bits) {}                   // = addFlag, addFlags, setFlags, setStatus, addStatus
    void clearFlag(int bits) {}                 // = removeFlag, clearState (A.10)

    // ---------------- boxes (static helpers) ----------------
    static int[] tmpBox = new int[4];   // shared scratch box; = rectA (A.3), tempRect (A.4, A.8), attackBox (A.5), scratchBox (A.9, A.15), tempBox (A.10), tmpRect (A.11), probeBox (A.16) -- check that one piece does not use two of them at once
    static boolean boxesOverlap(int[] a, int[] b) { return false; } // = overlaps(int[],int[]), overlapsBox, intersects
    static boolean containsPoint(int x, int y, int[] box) { return false; } // = contains, pointInBounds
    static void clearBox(int[] box) {}          // = clearRect, resetBox, resetRect, unregisterArea, normalizeBox
    static boolean isEmptyBox(int[] box) { return false; } // = isBoxOutside, isEmpty, isEmptyRect, isEmptyArea, isUnset, isBoxEmpty(int[])
    static boolean isOnScreen(int[] box) { return false; } // = isBoxZero, testBox, isVisible
    static int distance(int x1, int y1, int x2, int y2) { return 0; } // result in px

    // ---------------- input (static key states, set by the engine each frame) ----------------
    static boolean leftHeld, rightHeld, upHeld, downHeld;             // = Input.leftHeld..., keyLeft/keyRight/keyUp/keyDown (Actor.java), leftDown/rightDown (OR.4/OR.5)
    static boolean leftPressed, rightPressed, upPressed, downPressed; // pressed this frame
    static boolean upLeftHeld, upRightHeld, downLeftHeld, downRightHeld; // keypad 1/3/7/9; = Input.upLeft/upRight/downLeft/downRight, keyUpLeft...
    static boolean upLeftPressed, upRightPressed;                        // = Input.leftAction/rightAction (OR.7), jumpLeftPressed/jumpRightPressed (Player.2)?
    static boolean fireHeld, firePressed;                                // = keyFire (Actor.java)

    // ---------------- drawing ----------------
    void draw() {}              // draw own sprite (event 2); = render() (A.2, A.9, A.10, A.11), release() (Actor.java), refresh() (A.17), drawDefault() (A.8), drawLayer() (A.16)
    void setLayer(int depth) {} // draw order; = setDepth, setIdleSlot
    boolean isFacingLeft() { return false; } // orientation bit 0 set; Actor.java:215,241,410, Actor.2:149
    boolean isFacingRight() { return false; } // orientation bit 0 clear; Actor.java:407, Actor.2:141
    void faceLeft() {} // set orientation bit 0; Actor.2:1087 (was attackRight)
    void faceRight() {} // clear orientation bit 0; Actor.2:1085 (was attackLeft)
    void setFacing(int facing) {} // set the facing, 0 = right; Actor.java:797
    void moveTo(int x, int y) {} // set posX/posY (8.8); Actor.java:249,354, Actor.2:373
    void setPosX(int x) {} // set posX (8.8); Actor.2:350,926
    void setPhase(int p) {} // unclear; 1 on the hero's held object (Actor.java:692)
    void activate() {} // switch a linked object on; Actor.java:669
    void updateBounds(int[] box) {} // turn a box in px relative to the entity into its world 8.8 hit area; = setCollisionBox (Actor.java:574), registerArea (Actor.17:24)
    void updatePosition(int x, int y) {} // set the sprite draw position in px (= drawAt A.4); Actor.2:542,544
    void setBlend(boolean on) {} // blending on/off around a silhouette draw (= setVisible A.2, setHighlight A.5); Actor.2:534,558
    int groupId; // group of an entity; other-group mobs are alerted (Actor.2:1062)
    static int toDrawX(int x) { return 0; } // world 8.8 x -> draw x in px (= Entity.scale A.2); Actor.2:542
    static boolean hasGlobalFlag(int mask) { return false; } // test the game-wide flag word set by setGlobalFlag/clearGlobalFlag (OR.3:843-851: 2 from option 4096, 1024 from option 8192); gates messages 2038/2068; was Entity.keyPressed; Actor.2:217,888,1190
    static int inputMode; // control scheme; 1 = a direction key also leaves the hang point; Actor.java:529
    void setMode(int mode) {} // unclear; 0 at init/every mob tick, -1 in strafeTo (= setDirection A.2); Actor.java:248,789, Actor.2:47
    int getHealth() { return 0; } // current life; Actor.2:117
    int getMaxHealth() { return 0; } // max life (params[15]); Actor.2:879
    void setHealth(int hp) {} // = setLife (Actor.java:791)
    void setMaxHealth(int hp) {} // = setMaxLife (Actor.java:790)
    void setHitTimer(int t) {} // unclear; 0 on death/takedown entry (= setSlot A.2, setCounter A.4); Actor.2:737
    void applyView(boolean a, boolean b) {} // unclear; (true,false) when a takedown anim ends; Actor.2:388
    void applyAnimTimer(int anim, int a, int b) {} // unclear; (32,0,20) entering kind 3 action 38; Actor.2:583
    void spawnSprite(int x, int y, int sprite) {} // spawn an emote sprite (72 "!", 112) at x,y 8.8; Actor.2:483,780
    void setPosY(int y) {} // set posY (8.8); Actor.3:394,402
    int creationFlags; // creation option bits given at spawn (template[8]); OR-ed with extra flags in createFromTemplate; Actor.3:280
    int[] limits = new int[4]; // clamp edges left,top,right,bottom 8.8 of a zone entity (typeId 50, links[1]); Actor.3:388-402
    int getStep() { return 0; } // unclear (maybe the facing getter, orientation, cf. setFacing); parity picks the side (even = left) a kind-4 mob stands at beside its partner; Actor.3:144
    boolean moveToward(int x, int y, int speed) { return false; } // walk toward an 8.8 point at speed, true on arrival; Actor.3:144 (also Actor.9)
    void adjustHealth(int delta) {} // add to life (= addHealth A.5/A.15, changeHealth A.6); Actor.5:626,789
    int[] getAnchorPoint() { return null; } // unclear; anchor point of the sprite, [1] = y 8.8 (health bar in screen-space stages); Actor.3:733
    int getType() { return 0; } // subtype of a trigger zone = params[5]; A7:34
    static void register(Entity e) {} // add an entity to the live registry (after Engine.placeAt); A7:256,261
    static void unregister(Entity e) {} // remove an entity from the registry (camera teardown, unreachable: slip A6:530); A6:531
    static Entity[] activeActors = new Entity[64]; // null-terminated list of live actors scanned by zones 8/14 (unclear which registry; maybe = enemies); A7:135,190
    static Entity[] entityList = new Entity[64]; // null-terminated entity list scanned by zones 39/61 (unclear which registry); A7:380,556
    static Entity[] primaryQueue = new Entity[64]; // pre-built actors released one per call by zone 20; A7:255
    static int primaryIndex; // next entry of primaryQueue; A7:257
    static Entity[] secondaryQueue = new Entity[64]; // same for zone 21; A7:260
    static int secondaryIndex; // next entry of secondaryQueue; A7:262
    static Entity[] markers = new Entity[3]; // global 3-way marker entities (zone 41/42 set/clear their flag 1); A7:395
    boolean hasStateBit(int bit) { return false; } // second per-entity bit word (NOT hasFlag): zone bit 16 = already inside, bit 1 = option; A7:297
    void addStateBit(int bit) {} // set a bit of that word; A7:318
    void removeStateBit(int bit) {} // clear a bit of that word; A7:290
    void raiseEvent(int bit) {} // set a level event bit (16/32/64/128/512); A7:403,659
    void clearEvent(int bit) {} // clear a level event bit (64 on type-55 teardown); A7:830
    boolean isBoxBlocked(int[] box) { return false; } // unclear: box touches something solid (zone 60 hurts only when false); A7:551
    void loadParams() {} // unclear: refresh posX/posY from params before the zone box is built (event 5); A7:798
    void deactivate() {} // switch a linked object off (pair of activate()); A7:58, A8:646, A14
    int getWaitState() { return 0; } // unclear: non-zero = suspended, the handle skips its tick/enter logic; A8:48,87
    boolean blockedBelow, blockedLeft, blockedRight; // physics result of the last move (hit floor / wall); A8:62 (NB the hero's private int blockedLeft/Right in OR.2/7/8 are other fields)
    boolean fellOut; // fell below the map on the last move; A8:66
    int attributes; // unclear attribute word (A14 sets it to params[6]|0x20000); A8 reads a link-slot index from it; A8:294
    static int getAttribute(int attrs, int idx) { return 0; } // unclear: link slot (idx 5) of the prompt child; A8:294,298,302,367
    void computeBox(boolean flag, int[] out) {} // unclear flag: current frame box into out (8.8); A8:595
    void setDuration(int ms) {} // unclear lifetime/timer of a new marker/prompt (220); = setLifetime A8:368, setDuration OR.2:811
    int drawFlags; // draw flag word (bit 256 copied to particles, mirror?); A8:790, A5:331
    static int distance(int dx, int dy) { return 0; } // approx length of a vector given in px, result px (the 4-arg form takes 8.8 points); A8:823,970
    static int toDrawY(int y) { return 0; } // world 8.8 y -> draw y in px ((y>>8)-cameraY), pair of toDrawX; A8:758
    boolean hasOption(int bits) { return false; } // (creationFlags & bits) != 0: per-instance option bits from params[6] (+ extra flags); = hasProperty (A11), hasAttribute (Actor.java:806); A9:237, A11:235
    void setOption(int bits) {} // creationFlags |= bits; = addProperty (A11:53); A9:459
    void clearOption(int bits) {} // creationFlags &= ~bits; A9:476
    static Entity[] enemies = new Entity[64]; // null-terminated list of ENEMY actors (NOT the full entities registry); = actors (A3, A11, Player.2), enemies (A10), mobs (OR.2), activeList (A9); A10:477, A11:156
    static Entity[] props = new Entity[64]; // null-terminated list of props (pushable-block checks); A10:627, OR.2:760
    static Actor partner; // second tracked character (trigger mode params[12]==4); unclear, maybe = Actor.instance; A9:222,283
    Frame palette; // palette selector of the sprite: palette.select(i) before drawing, select(-1) after; = palette.apply (A9), sound.setActive (A11), palette.select (A15), sound.play (A16); A9:376, A11:515
    int drawMode; // sprite draw/blend mode (params[10]; 1 = flash); A11:133, OR.4:112
    boolean isMirrored() { return false; } // spawned mirrored (sets flag 1048576); A11:138, A3
    void setCountdown(int ms) {} // start a countdown timer in ms; A11:148
    int getCountdown() { return 0; } // remaining countdown ms; A11:522
    void setVariant(int v) {} // unclear (variant/anim selector); A11:163
    void applySetting(Object setting) {} // apply a settings record (kind 22 uses Engine.settings[19]); A11:165
    void applyDirection() {} // apply Animation.direction to the sprite (unclear); A11:242
    void resetHitBox() {} // clear hitBox before rebuilding it (maybe just Entity.clearBox(hitBox)); = resetArea (A11:832)
    int advanceFrame() { return 0; } // step the animation timer, return the frame to show; A11:506
    int shownValue = -1; // number drawn over the sprite for one draw (countdown), -1 none; A11:524
    int flashTime; // hit-flash timer, zeroed after drawing with flag 524288; A9:394
    static boolean frozen; // world update frozen (door transition); A11:796
    static int gravity; // gravity acceleration 8.8 px/tick^2; A11:735
    static int targetX(int slot) { return 0; } // x of shared target slot (unclear which list); A11:471
    static int targetY(int slot) { return 0; } // y of shared target slot; A11:471
    static void showHint(int id) {} // show on-screen hint/button prompt (16 door, 8 interact); A11:439,779
    void moveTo(int x, int y, int z) {} // set posX/posY/posZ 8.8 (3-axis placement); = moveTo (A11:52,236, A14), setPosition(x,y,z) (A15), placeAt(x,y,z) (Player.java); A11
    int[] updateBox(int mode) { return null; } // rebuild hitBox (world 8.8) from the position and current frame/box and return it; 0 after a move, -1 full rebuild; = resetLocal (A12), collisionBox (A13), runAiStep (A14), updateBox (OR.4, g8 declares it void on the hero), initBox (A8), updateBounds(0) (OR.2); A12:160,468, A13:41,45,251,453, A14:70
    static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) { return false; } // segment (x1,y1)-(x2,y2) crosses the rect x,y,w,h (8.8): swept hit test of fast movers; A12:749, A13:531
    static int signal; // unclear global signal, set to 1 when a chain in action 2 gets 2001; A13:640
    int parentId = -1; // id of the parent entity, -1 = top level (chase objects are removed behind the camera only when top level); = tag (A14:388), parentId (A15:308)
    boolean isOffscreen() { return false; } // outside the view (chase-stage object removal); A14:388
    boolean canMoveRight() { return false; } // unclear: gate before faceRight on the type-18 platform (maybe = isFacingLeft); OR.8:281,322 reads it like a passability/facing test; A12:104
    boolean canMoveLeft() { return false; } // mirror of canMoveRight; A12:108, OR.8:281
    int getIndex() { return 0; } // slot/draw order of an entity; a projectile gets shooter.getIndex()+1 as params[7]; A12:389
    static int toIndex(int angle) { return 0; } // unclear: flight angle (Engine.angle) -> index into the 25-entry waveTable (anims 7..15); A12:525
    boolean hasFlagB(int bits) { return false; } // unclear second flag word, tested on the boss's links[2] (maybe = hasStateBit A7 or hasOption); A12:293,326
    static int[] sharedBuffer = new int[8]; // scratch buffer for collectNear/hasHit; A14:128,145
    static boolean hasHit(int[] buf) { return false; } // unclear: buf (from collectNear) holds a hit; A14:129,146
    void setScale(int percent) {} // perspective draw scale in % (50 = 1:1): computeSlope() each draw, params[9] at init; = setFrame(int) (A.15), stepState (A.14, A.16); A15:37,358,736, A16:153,268
    void setPosZ(int z) {} // set posZ (depth 8.8) of the shared hint cursor; = setPosZ (A.15), bounceOffWall(int) (A.16); A15:228, A16:58
    int[] updateHitBox() { return null; } // refresh hitBox and return it; = getHitbox (A.15), updateHitBox (A.14:273); A15:283,821
    boolean isPaused() { return false; } // unclear; true = a companion sprite is not carried along any more (maybe = isRemoved); = isDone (A.16); A15:326, A16:137
    void setKind(int kind) {} // unclear; 32 on the entity with id params[11] when trigger mode 4 fires (maybe turns it into a type-32 obstacle); A15:695
    int spawnX, spawnY; // unclear; whole-unit base point (lateral, depth) of the lead vehicle's box in event 5; A16:219,221
    static int hitDamage; // damage of the hero's current hit (A.15 reads hero.links[6].params[11] at the same spot); A16:245
    void setGoal(int x, int y) {} // unclear; go to waypoint x,y 8.8 (hovering boss, dead branch eventCounter==1); A16:374
    void updateBounds(int[] box, int value) {} // chase-stage form: register a world 8.8 box (x [0]/[2], z [1]/[3]) with the getCountdown() value (unclear); = applyBounds(box,n) (A.15), updateBounds(box,n) (A.16); A15:489, A16:223
    static int[] makeRect(int x0, int y0, int x1, int y1) { return null; } // NOT a rect: cells crossed by the segment between two px points, [0] = count, [i] = col<<16|row (shared array) (= cellsBetween OR.java); OR.java:321, OR.2:49
    void getAnchorPoint(int[] out, int which) {} // world 8.8 point #which of the current frame into out (emitter/muzzle), out left empty when the frame has none (= computeEmitPoint OR.2); OR.2:519, Player.java:283
    static int[] scratchPoint = new int[2]; // shared point (muzzle position 8.8); OR.2:519
    static int[] scratchVector = new int[2]; // shared vector (projectile velocity 8.8); OR.2:521
    static int spawnLock; // nonzero = no projectile is created (the shot sound still plays); OR.2:561
    static Entity[] bosses = new Entity[16]; // null-terminated list of bosses (aim targets of slots 1/3); OR.2:736
    boolean isShown() { return false; } // entity visible; OR.2:623,665
    void show() {} // make visible; OR.2:461,814
    void hide() {} // make invisible; OR.2:651,818
    static int[] queryArea = new int[4]; // shared box filled with the hero's attack box (frame box 1); OR.3:308
    static int[] targetArea = new int[4]; // shared box filled with the hero's grab box (frame box 2); OR.3:390
    static boolean instantMode; // the shot is fired at once (countHit(8)) instead of starting a move; OR.3:438
    static void setGlobalFlag(int bit) {} // game-wide flag (2 from option 4096, 1024 from option 8192; = setGameFlags OR.5?); OR.3:843,849
    static void clearGlobalFlag(int bit) {} // clear it; OR.3:845,851
    static Entity[] units = new Entity[64]; // null-terminated list of units (projectiles/helpers); any with action != 0 counts as active; OR.3:373
    void setFocus(int f) {} // unclear; -1 at the hero's level start (camera focus or target slot?); OR.3:890
    void setVerticalMode(int m) {} // unclear vertical mode: 0 when entering hang/swim states (bar 147, swim 188), -1 when leaving kind 4 (= setVerticalSpeed OR.7); OR.7:280,690, OR.5:169,653
    void applyView(boolean a, boolean b, boolean c, boolean d) {} // unclear 4-flag form of applyView; OR.7:179, OR.8:346
    static Actor carrier; // the rideable carrier the hero lands on and rides (9,126/127): its box, velocity, facing (was Entity.hero in Player.2; NOT the hero); Player.2:140,380-395,660-667
    static Actor grabbedActor; // the actor held/ridden while killing it in hero action 125; Player.2:642,645
    static int[] probeResult = new int[3]; // output of probeTiles: [0] x1, [1] y, [2] x2 (8.8); Player.2:559
    static boolean jumpPressed; // a jump key pressed this frame, distinct from upPressed in Player.2 (used with the diagonal jumps upLeft/upRightPressed); physical key unclear; Player.2:703,717
    static boolean leftDirHeld, rightDirHeld; // a second left/right "held" key state, distinct from leftHeld/rightHeld in Player.2 (landing roll 103, hand-over-hand nudges); was Entity.blockedLeft/Right; Player.2:181,521-539
    int getPower() { return 0; } // unclear; tested > 0 on the HERO itself before bosses are aim candidates (maybe meant boss.getPower()); OR.2:738
    void refreshView() {} // [camera actor Actor.instance] unclear step after computeCameraTarget(3) at level start, before setCamera(cameraX, cameraY) (was refresh(), which elsewhere means draw()); OR.3:883
    static boolean leftTapped, rightTapped; // left/right direction tapped this frame (turn without moving); OR.4:432, OR.5:338, OR.6:184
    static boolean leftRepeat, rightRepeat; // left/right key auto-repeat (walk keeps going); OR.4:1192
    static Entity settings; // unclear shared entity; its params[13] is the animation of hero action 75; OR.4:533
    static Entity world; // the level director entity: gets 5002 when a finisher starts, 5004 at its hit point (= Entity.stage OR.6); OR.4:677, OR.6:513
    static int[] viewTarget = new int[2]; // camera view target in px ([1] = y); OR.4:769
    static int[] oldCorners = new int[4]; // scratch copy of the hit box before an animation change; OR.4:1024
    static int[] newCorners = new int[4]; // scratch copy of the hit box after an animation change; OR.4:1045
    static boolean jumpKey, upKey, downKey, leftKey, rightKey; // rope controls (2036): jump hands off, up/down climb, left/right swing (distinct from the keypad keys); OR.5:336-461
    static boolean actionKey; // use key: enter/leave a zone (2031); OR.5:293
    static boolean forwardHeld, backHeld, dashHeld; // ground jump keys: dashHeld = straight/forward jump, forwardHeld/backHeld = diagonal jump right/left (keypad 3/1?); OR.6:224
    static boolean jumpHeld; // DOWN-like: crouch 23, ladder down (4,150), let go of a ledge 157; OR.6:401
    static boolean slotPressed; // weapon-slot key (sound 18; opens the slot HUD, a repeat press selects the next slot; after action 25 -> (1,26)); was Entity.jumpPressed in OR.6 (NOT the jump key of Player.2); OR.6:105
    static boolean attackHeld, crouchHeld; // down keys: crouch/guard 94 while attackHeld; OR.6:214
    static boolean attackPressed; // held special-vision key (pushFromHitBox(true) while pressed); OR.6:97
    static boolean guardHeld, guardPressed; // roll/guard key (22, 21 with altA/altB); OR.6:221
    static boolean climbHeld; // slide 17 from 14, kind 12 27<->28, let go of a ledge 157; OR.6:368
    static boolean altA, altB; // unclear; with guard selects roll 21 over crawl 20; OR.6:404
    static boolean dashLeftPressed, dashRightPressed, dashLeftHeld, dashRightHeld; // dash keys of kind 8 (198-207); OR.8:191
    static boolean actionPressed; // action key of the chase stage (2057/2058 to the hero, 2003 to the lead); OR.8:841
    static int[] pointB = new int[2]; // scratch point (muzzle of a shot); Player.java:282
    static int[] targetPos = new int[2]; // scratch target point of a move; OR.5:780
    static int[] cameraPos = new int[2]; // camera position in px ([1] = y); OR.5:732
    static int toWorldX(int px) { return 0; } // screen px -> world 8.8 x (inverse of toDrawX); OR.5:732
    static int toWorldY(int py) { return 0; } // screen px -> world 8.8 y; OR.5:732
    static boolean isLevelFlagSet(int idx) { return false; } // unclear; the prompt of variant idx is done (ends the spell prompts 98/110/112, 217); = Entity.isActive(idx) OR.6; OR.6:561, OR.8:545
    static void setGameState(int state) {} // 4 = leave the level; OR.5:518
    static Entity mainActor; // unclear source entity of the hit sparks of 251/252; OR.8:688
    static Actor sharedMarker; // shared marker actor linked as links[1] by reportOutcome(true); Player.java:371
    static boolean useIdleAnimA, useIdleAnimB; // unclear selectors before the slope slide; Player.java:751
    static int normalize(int angle) { return 0; } // angle (256 steps) -> 0..31 sector; Player.java:82
    static void spawnSprite(Frame sheet, int anim, int a, int b, int[] point, int orientation) {} // spawn a muzzle flash of the shot at point; Player.java:282
    void setFirePoint(int[] point) {} // unclear; store the muzzle point of the next shot; Player.java:283
    void setFacing(boolean left) {} // set the facing from a boolean; OR.8:734
    void triggerEffect(int effect, int arg) {} // unclear; (87,-1) when struck by 2040; OR.5:522
    boolean isReversed() { return false; } // unclear; door 2038 picks the exit centre 61 or 67; OR.5:511
    int lifeTimer; // unclear; >0 on the hero = the follower is removed behind the camera; Player.java:543
    int nextEvent() { return 0; } // unclear; damage answer of the target for 5001 (action 74); OR.6:496
    static boolean inRange(int[] box, int[] point) { return false; } // point inside box (= containsPoint(point[0], point[1], box)); OR.6:473
    boolean isActive() { return false; } // [hero-only, OpcodeRewriter] hero controllable/vulnerable; guards ignore an inactive hero; A10:96,129,175
}
