/**
 * A trigger zone whose type, from getType(), decides how it reacts each call to the actor held in
 * OpcodeRewriter.instance2, to currentActor, to focusEntity or to its own links. Positions are
 * fixed point with 8 fractional bits, as the shifts by 8 in states 5 and 88 show.
 */
public class Actor extends Entity {
    int kind;
    int action;

    int phase;
    int anchorX;
    int anchorY;

    static Actor currentActor;

    private Animation game;

    int[] hitBox = new int[4];

    static int cameraX;

    private static int counter;

    private static int[] values = new int[5];

    /**
     * State 5 builds bounds from position and params, -1 and -2 initialise the zone, 0 runs one
     * update, and 6 tears type 55 down. Any other state does nothing.
     */
    public final void dispatchEvent(int state) {
        switch (state) {
            case 0:
                // the trigger type decides what happens when an actor enters or leaves this zone
                int eventType = getType();
                // Types test either a single point against bounds (containsPoint) or a whole box
                // (overlaps with hitBox or bounds), so the same zone can fire at different moments
                // depending on its type. A type with no case here only reaches tick().
                switch (eventType) {
                    case 0:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            Engine.startSequence();
                        }
                        break;
                    case 1:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            Engine.stopSequence();
                        }
                        break;
                    case 2:
                        // Types 2 and 3 cast links[0] to Actor, so the link set at initialisation
                        // must be an Actor.
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            ((Actor) links[0]).activate();
                        }
                        break;
                    case 3:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            ((Actor) links[0]).deactivate();
                        }
                        break;
                    case 4:
                        // Once the player is in action 44 or 45 the zone does nothing. This keeps
                        // the sound and the move from repeating on every call while the player
                        // stays inside.
                        if (!overlaps(OpcodeRewriter.instance2.hitBox, bounds) || OpcodeRewriter.instance2.action == 44 || OpcodeRewriter.instance2.action == 45) {
                            break;
                        }
                        Engine.playSound(37);
                        OpcodeRewriter.instance2.moveToX(bounds[0]);
                        OpcodeRewriter.instance2.setPosition(2, 44);
                        break;
                    case 5:
                        // overlapA tests the whole body against the zone, while overlapB tests
                        // only the position point. Flag 16 is set only when the point is inside,
                        // so a body touching the edge links the zone but does not set the flag.
                        boolean overlapA = overlaps(OpcodeRewriter.instance2.bounds, bounds);
                        boolean overlapB = containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds);
                        if (overlapA) {
                            if (OpcodeRewriter.instance2.links[1] == null && OpcodeRewriter.instance2.hasFlag(16)) {
                                OpcodeRewriter.instance2.links[1] = this;
                                OpcodeRewriter.instance2.setTimer(160);
                            } else if (OpcodeRewriter.instance2.hasFlag(33554432)) {
                                OpcodeRewriter.instance2.setTimer(160);
                            } else if (!OpcodeRewriter.instance2.hasFlag(16)) {
                                if (overlapB) {
                                    OpcodeRewriter.instance2.setFlag(16);
                                }

                                OpcodeRewriter.instance2.links[1] = this;
                                // Actions 19, 20, 21 and 23 are shifted by 179 into the 198 range,
                                // so 20 becomes 199. On leaving, the else branch maps only 198 to
                                // 200 back, and only when kind is 8.
                                if ((OpcodeRewriter.instance2.action == 19 || OpcodeRewriter.instance2.action == 20 || OpcodeRewriter.instance2.action == 21 || OpcodeRewriter.instance2.action == 23)
                                        && !OpcodeRewriter.instance2.initHitBox()) {
                                    OpcodeRewriter.instance2.setTimer(160);
                                    if (overlapB) {
                                        OpcodeRewriter.instance2.setPosition(8, 198 + (OpcodeRewriter.instance2.action - 19));
                                    }
                                }
                            }
                        } else if (OpcodeRewriter.instance2.links[1] == this) {
                            if (OpcodeRewriter.instance2.kind == 8 && (OpcodeRewriter.instance2.action == 198 || OpcodeRewriter.instance2.action == 199 || OpcodeRewriter.instance2.action == 200)) {
                                OpcodeRewriter.instance2.setPosition(1, 19 + (OpcodeRewriter.instance2.action - 198));
                            }

                            OpcodeRewriter.instance2.clearFlag(16);
                            OpcodeRewriter.instance2.links[1] = null;
                            OpcodeRewriter.instance2.setTimer(200);
                        }
                        break;
                    case 6:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (OpcodeRewriter.instance2.kind == 1) {
                                OpcodeRewriter.instance2.setPosition(1, 23);
                                OpcodeRewriter.instance2.setFlag(131072);
                                destroy();
                            }
                        }
                        break;
                    case 7:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (OpcodeRewriter.instance2.action == 19 || OpcodeRewriter.instance2.action == 20 || OpcodeRewriter.instance2.action == 21 || OpcodeRewriter.instance2.action == 22) {
                                OpcodeRewriter.instance2.setPosition(1, 0);
                                OpcodeRewriter.instance2.clearFlag(131072);
                                OpcodeRewriter.instance2.setTimer(200);
                                destroy();
                            }
                        }
                        break;
                    case 8:
                        Actor other;
                        // The scan stops at the first null entry, so activeActors must hold a null
                        // after its last actor. The x test is strict, so an actor exactly on
                        // bounds[0] or bounds[2] is skipped. Only x is checked; y is ignored.
                        for (int idx = 0; (other = (Actor) activeActors[idx]) != null; idx++) {
                            if (other.action == 1 && other.posX > bounds[0] && other.posX < bounds[2]) {
                                other.setState(2);
                                ((Actor) other.links[0]).setPosition(3, 39);
                            }
                        }
                        break;
                    case 9:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            if (OpcodeRewriter.instance2.links[1] != this && OpcodeRewriter.instance2.kind == 1) {
                                OpcodeRewriter.instance2.sendMessage(2016, 1, this);
                            }
                        } else if (OpcodeRewriter.instance2.links[1] == this) {
                            OpcodeRewriter.instance2.sendMessage(2016, 0, this);
                        }
                        break;
                    case 10:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            if (OpcodeRewriter.instance2.posX == OpcodeRewriter.instance2.anchorX && OpcodeRewriter.instance2.posY == OpcodeRewriter.instance2.anchorY) {
                                // The message needs phase to reach 16 while the player stands
                                // exactly on its anchor. Any movement inside the zone resets the
                                // count to 0.
                                if (phase >= 16) {
                                    OpcodeRewriter.instance2.sendMessage(2002, 32, this);
                                }
                            } else {
                                phase = 0;
                            }
                        }
                        break;
                    case 11:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            Actor head = (Actor) links[0];
                            head.setState(1);
                            Actor next;

                            // walk the linked chain until it comes back to the same group
                            if ((next = (Actor) head.links[0]) != null) {
                                // The walk ends only when it meets a node with the head's groupId.
                                // The links[0] chain must lead back to that group, or next becomes
                                // null and the cast or field access fails. Only nodes in action 0
                                // are switched.
                                for (; next.groupId != head.groupId; next = (Actor) next.links[0]) {
                                    if (next.action == 0) {
                                        next.setState(1);
                                    }
                                }
                                Engine.playSound(32);
                            }
                            // The zone is destroyed whether or not the head had a successor. The
                            // sound plays only if it had one.
                            destroy();
                        }
                        break;
                    case 14:
                        for (int idx = 0; (other = (Actor) activeActors[idx]) != null; idx++) {
                            if (other.action == 1 && ((Actor) other.links[0]).action != 45 && other.posX > bounds[0] && other.posX < bounds[2]) {
                                other.setState(5);
                                ((Actor) other.links[0]).setPosition(3, 40);
                            }
                        }
                        break;
                    case 15:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            // Flag 8192 marks that the player is inside, so the entry offset or
                            // message is applied once per visit. The exit offset of 2560 is
                            // applied once, when the link to this zone is dropped.
                            if (!OpcodeRewriter.instance2.hasFlag(8192)) {
                                OpcodeRewriter.instance2.setFlag(8192);
                                OpcodeRewriter.instance2.links[1] = this;
                                if (OpcodeRewriter.instance2.action == 1) {
                                    OpcodeRewriter.instance2.moveByOffset(1280, 0);
                                } else if (OpcodeRewriter.instance2.action == 2 || OpcodeRewriter.instance2.action == 17 || OpcodeRewriter.instance2.action == 18) {
                                    OpcodeRewriter.instance2.sendMessage(2019, 0, this);
                                }
                            }

                            // vars[28] is zeroed on every call while the player is inside and in
                            // action 1, not just on entry.
                            if (OpcodeRewriter.instance2.action == 1) {
                                OpcodeRewriter.instance2.vars[28] = 0;
                            }
                        } else if (OpcodeRewriter.instance2.links[1] == this) {
                            OpcodeRewriter.instance2.clearFlag(8192);
                            OpcodeRewriter.instance2.links[1] = null;
                            if (OpcodeRewriter.instance2.action == 1) {
                                OpcodeRewriter.instance2.moveByOffset(2560, 0);
                            }
                        }
                        break;
                    case 16:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.setFlag(16384);
                        } else {
                            OpcodeRewriter.instance2.clearFlag(16384);
                        }
                        break;
                    case 17:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.setFlag(32768);
                            OpcodeRewriter.instance2.links[1] = this;
                        } else {
                            OpcodeRewriter.instance2.clearFlag(32768);
                            OpcodeRewriter.instance2.links[1] = null;
                        }
                        break;
                    case 18:
                        if (OpcodeRewriter.instance2.action == 163 && overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.setFlag(65536);
                        }
                        break;
                    case 19:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2020, 0, this);
                        }
                        break;
                    case 20:
                        // Each call takes the next queued actor and advances the shared index.
                        // There is no bound check, so the queue must hold an entry for every call
                        // that reaches this type.
                        Engine.placeAt(bounds, primaryQueue[primaryIndex]);
                        register(primaryQueue[primaryIndex]);
                        primaryIndex++;
                        break;
                    case 21:
                        Engine.placeAt(bounds, secondaryQueue[secondaryIndex]);
                        register(secondaryQueue[secondaryIndex]);
                        secondaryIndex++;
                        break;
                    case 27:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.setFlag(1048576);
                            OpcodeRewriter.instance2.setFlag(524288);
                            destroy();
                        }
                        break;
                    case 28:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds) && OpcodeRewriter.instance2.kind == 1) {
                            OpcodeRewriter.instance2.sendMessage(2023, 64, this);
                        }
                        break;
                    case 29:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds) && OpcodeRewriter.instance2.kind == 1) {
                            OpcodeRewriter.instance2.setPosition(1, 23);
                            destroy();
                        }
                        break;
                    case 30:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.countHit(16);
                        }
                        break;
                    case 31:
                        if (!overlaps(currentActor.hitBox, bounds)) {
                            if (action == 2) {
                                removeStateBit(16);
                                currentActor.links[2] = null;
                            }
                        } else {
                            // Bit 16 records that currentActor is already inside. The capture
                            // below runs once per entry, and the bit is cleared on leaving only
                            // while this zone's action is 2.
                            if (!hasStateBit(16)) {
                                // The capture is skipped in three cases. The first is when
                                // currentActor already has a link further right and the player is
                                // in sight. The second is when the player is out of sight, more
                                // than 15360 (60 whole units) to the right, and bit 1 is clear.
                                // The third is when this zone has a link and the player is in
                                // sight.
                                if (currentActor.links[1] != null && !OpcodeRewriter.instance2.isPlayerOutOfSight() && currentActor.links[1].posX > posX
                                        || OpcodeRewriter.instance2.isPlayerOutOfSight() && OpcodeRewriter.instance2.posX - currentActor.posX > 15360 && !hasStateBit(1)
                                        || links[0] != null && !OpcodeRewriter.instance2.isPlayerOutOfSight()) {
                                    break;
                                }
                                currentActor.links[2] = this;
                                currentActor.action = -86065491;
                                currentActor.sendMessage(2051, -1, this);
                                currentActor.links[1] = null;
                            }

                            // Bit 16 is set even when nothing was captured on this call, so a
                            // skipped entry is not retried until currentActor leaves and comes
                            // back.
                            addStateBit(16);
                        }
                        break;
                    case 32:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            currentActor.sendMessage(2050, -1, this);
                            currentActor.links[1] = this;
                            destroy();
                        }
                        break;
                    case 33:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(32);
                        }
                        break;
                    case 34:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (!OpcodeRewriter.instance2.hasFlag(4194304)) {
                                OpcodeRewriter.instance2.links[1] = this;
                                OpcodeRewriter.instance2.setTimer(200);
                                OpcodeRewriter.instance2.setFlag(4194304);
                            }
                        } else if (OpcodeRewriter.instance2.hasFlag(4194304) && OpcodeRewriter.instance2.links[1] == this) {
                            OpcodeRewriter.instance2.clearFlag(4194304);
                            OpcodeRewriter.instance2.links[1] = null;
                        }
                        break;
                    case 35:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            // Message 2029 is sent when the player is inside but its anchor is
                            // outside and flag 8388608 is clear. Otherwise handleEvent(64) decides
                            // whether 2031 is sent.
                            if (!containsPoint(OpcodeRewriter.instance2.anchorX, OpcodeRewriter.instance2.anchorY, bounds) && !OpcodeRewriter.instance2.hasFlag(8388608)) {
                                OpcodeRewriter.instance2.sendMessage(2029, -1, this);
                            } else {
                                if (OpcodeRewriter.instance2.handleEvent(64)) {
                                    OpcodeRewriter.instance2.sendMessage(2031, -1, this);
                                }
                            }
                        } else if (OpcodeRewriter.instance2.links[1] == this) {
                            OpcodeRewriter.instance2.sendMessage(2030, -1, this);
                        }
                        break;
                    case 36:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(64);
                        }
                        break;
                    case 37:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(128);
                        }
                        break;
                    case 38:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(256);
                        }
                        break;
                    case 39:
                        Actor ent;
                        // As with activeActors, the scan relies on a null after the last entry of
                        // entityList.
                        for (int idx = 0; (ent = (Actor) entityList[idx]) != null; idx++) {
                            if (containsPoint(ent.posX, ent.posY, bounds) && ent.action == 6) {
                                ent.setPosition(0, 41);
                            }
                        }
                        break;
                    case 40:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (!OpcodeRewriter.instance2.clampToBounds()) {
                                OpcodeRewriter.instance2.countHit(512);
                            }
                        }
                        break;
                    case 41:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            markers[1].setFlag(1);
                        }
                        break;
                    case 42:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            markers[1].setFlag(1);
                            markers[2].clearFlag(1);
                            markers[0].clearFlag(1);
                            raiseEvent(32);
                        }
                        break;
                    case 43:
                        // Bits 4 and 64 are enforced on every call, whether or not the player is
                        // inside. setState(1) and destroy() happen only on contact.
                        if (!focusEntity.hasStateBit(4)) {
                            focusEntity.addStateBit(4);
                        }
                        if (focusEntity.hasStateBit(64)) {
                            focusEntity.removeStateBit(64);
                        }

                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            focusEntity.setState(1);
                            destroy();
                        }
                        break;
                    case 44:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (!focusEntity.hasStateBit(4)) {
                                focusEntity.addStateBit(4);
                            }
                            if (focusEntity.hasStateBit(64)) {
                                focusEntity.removeStateBit(64);
                            }

                            focusEntity.setState(2);
                            destroy();
                        }
                        break;
                    case 45:
                        // This type tests focusEntity's position, not the player's. The player's
                        // action changes only if it is 127 at that moment.
                        if (containsPoint(focusEntity.posX, focusEntity.posY, bounds)) {
                            focusEntity.setState(3);
                            if (OpcodeRewriter.instance2.action == 127) {
                                OpcodeRewriter.instance2.setPosition(9, 128);
                            }

                            if (focusEntity.hasStateBit(4)) {
                                focusEntity.removeStateBit(4);
                            }

                            if (!focusEntity.hasStateBit(64)) {
                                focusEntity.addStateBit(64);
                            }

                            destroy();
                        }
                        break;
                    case 46:
                        // The zone waits until globalSwitch is set and a link exists. It then
                        // fires once and destroys itself.
                        if (globalSwitch && links[0] != null) {
                            links[0].activate();
                            destroy();
                        }
                        break;
                    case 47:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(1024);
                        }
                        break;
                    case 50:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(2048);
                        }
                        break;
                    case 51:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.countHit(4096);
                        }
                        break;
                    case 53:
                        if (overlaps(currentActor.hitBox, bounds)) {
                            currentActor.sendMessage(2053, -1, this);
                            currentActor.removeStateBit(4);
                            currentActor.links[2] = null;
                            currentActor.links[1] = null;
                        }
                        break;
                    case 54:
                        // Bit 16 simply mirrors initHitBox(): it is set when that returns true and
                        // cleared otherwise. The block below therefore runs only on calls where
                        // initHitBox() returned false.
                        if (!OpcodeRewriter.instance2.initHitBox()) {
                            removeStateBit(16);
                        } else {
                            if (!hasStateBit(16) && !OpcodeRewriter.instance2.isPlayerReachable() && containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                                OpcodeRewriter.instance2.hideCursor();
                            }

                            addStateBit(16);
                        }

                        if (!hasStateBit(16)) {
                            if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                                if (!OpcodeRewriter.instance2.isPlayerReachable()) {
                                    OpcodeRewriter.instance2.showCursor(centerXOf(bounds), bounds[1], 46);
                                } else {
                                    OpcodeRewriter.instance2.hideCursor();
                                    OpcodeRewriter.instance2.moveToX(centerXOf(bounds));
                                }

                                OpcodeRewriter.instance2.countHit(8192);
                                // countHit runs on every call that reaches here. links[0] is only
                                // activated while the player is in action 107.
                                if (links[0] != null && OpcodeRewriter.instance2.action == 107) {
                                    links[0].activate();
                                }
                            } else if (containsPoint(OpcodeRewriter.instance2.anchorX, OpcodeRewriter.instance2.anchorY, bounds)) {
                                OpcodeRewriter.instance2.hideCursor();
                            }
                        }
                        break;
                    case 55:
                        OpcodeRewriter.instance2.links[1] = this;
                        raiseEvent(64);
                        break;
                    case 56:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            links[0].addStateBit(12);
                        }
                        break;
                    case 57:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            links[0].removeStateBit(12);
                        }
                        break;
                    case 58:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.countHit(32768);
                            int curAction = OpcodeRewriter.instance2.action;
                            // The hit is counted on every overlapping call. The reset and effect
                            // need phase above 16, strictly, and one of the listed actions.
                            if (phase > 16 && (curAction == 15 || curAction == 1 || curAction == 41 || curAction == 42 || curAction == 20)) {
                                reset();
                                OpcodeRewriter.instance2.applyEffect(13, 16, 12);
                            }
                        }
                        break;
                    case 59:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.countHit(65536);
                        }
                        break;
                    case 60:
                        if (!isBoxBlocked(OpcodeRewriter.instance2.hitBox) && overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2045, 64, this);
                        }
                        break;
                    case 61:
                        for (int idx = 0; (ent = (Actor) entityList[idx]) != null; idx++) {
                            if (containsPoint(ent.posX, ent.posY, bounds)) {
                                ent.setFlag(131072);
                            }
                        }
                        break;
                    case 62:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2049, 64, this);
                        }
                        break;
                    case 63:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds) && OpcodeRewriter.instance2.action != 58) {
                            OpcodeRewriter.instance2.setFlag(33554432);
                            destroy();
                        }
                        break;
                    case 64:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(131072);
                        }
                        break;
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (OpcodeRewriter.instance2.links[1] != this) {
                                // Types 65 to 68 map to slots 0 to 3. The links[1] guard sets the
                                // slot once per entry and not on every call.
                                OpcodeRewriter.instance2.setSlot(0 + (eventType - 65), true);
                                OpcodeRewriter.instance2.links[1] = this;
                            }
                        } else if (OpcodeRewriter.instance2.links[1] == this) {
                            OpcodeRewriter.instance2.links[1] = null;
                        }
                        break;
                    case 69:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.vars[27] = -76544;
                        }
                        break;
                    case 70:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            if (!OpcodeRewriter.instance2.initHitBox() && OpcodeRewriter.instance2.kind == 1) {
                                OpcodeRewriter.instance2.countHit(8192);
                                // Bit 16 is set after the first overlap, so the position change
                                // and the move to the centre happen once per zone life. countHit
                                // and the link activation still repeat on each overlapping call.
                                if (!hasStateBit(16)) {
                                    OpcodeRewriter.instance2.setPosition(10, 106);
                                    OpcodeRewriter.instance2.moveToX(centerXOf(bounds));
                                }
                            }

                            if (links[0] != null && OpcodeRewriter.instance2.action == 107) {
                                links[0].activate();
                            }
                            addStateBit(16);
                        }
                        break;
                    case 71:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.canFire = true;
                        }
                        break;
                    case 72:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.canFire = false;
                        }
                        break;
                    case 73:
                        if (Engine.isKeyDown(32) || Engine.isKeyDown(16384)) {
                            // A popup may not exist, so it is closed only when present. The zone
                            // is destroyed either way once a key is down.
                            if (Config.popup != null) {
                                Config.popup.close();
                            }
                            destroy();
                        }
                        break;
                    case 74:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.fallen = true;
                        }
                        break;
                    case 75:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.fallen = false;
                        }
                        break;
                    case 76:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            director.sendMessage(5007, -1, this);
                        }
                        break;
                    case 77:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            director.sendMessage(5008, -1, this);
                        }
                        break;
                    case 78:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            raiseEvent(128);
                        }
                        break;
                    case 79:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(524288);
                        }
                        break;
                    case 80:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            director.setMode(3);
                        }
                        break;
                    case 81:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            director.setMode(2);
                        }
                        break;
                    case 82:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            director.setMode(4);
                        }
                        break;
                    case 83:
                        if (Engine.isKeyDown(1)) {
                            if (Config.popup != null) {
                                Config.popup.close();
                            }
                            destroy();
                        }
                        break;
                    case 84:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(1048576);
                        }
                        break;
                    case 85:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2065, params[8], this);
                        }
                        break;
                    case 86:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(4194304);
                        }
                        break;
                    case 87:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(8388608);
                        }
                        break;
                    case 88:
                        // A currentActor in action 4 is first moved to state 2, so the checks
                        // below treat actions 2 and 4 alike.
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds) && (currentActor.action == 2 || currentActor.action == 4)) {
                            if (currentActor.action == 4) {
                                currentActor.setState(2);
                            }

                            // If currentActor's box is off screen, it is moved to the camera's
                            // left edge when the player is to its right. Otherwise it goes to the
                            // edge 320 units to the right. cameraX is in whole units, hence the
                            // shift by 8.
                            if (!isOnScreen(currentActor.hitBox)) {
                                if (OpcodeRewriter.instance2.posX >= currentActor.posX) {
                                    currentActor.moveToX(cameraX << 8);
                                } else {
                                    currentActor.moveToX((cameraX + 320) << 8);
                                }
                            }

                            if (OpcodeRewriter.instance2.posX >= currentActor.posX) {
                                // The offset is applied only when it differs from the current one,
                                // so a movement already under way is not restarted on every call.
                                if (currentActor.moveOffset != 3360) {
                                    currentActor.moveByOffset(3360, 0);
                                }
                            } else {
                                if (currentActor.moveOffset != 5376) {
                                    currentActor.moveByOffset(5376, 0);
                                }
                            }
                        }
                        break;
                    case 89:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            raiseEvent(16);
                        }
                        break;
                    case 90:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            raiseEvent(512);
                        }
                        break;
                    case 91:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            if (OpcodeRewriter.instance2.action == 131 || OpcodeRewriter.instance2.action == 130 || OpcodeRewriter.instance2.action == 132
                                    || OpcodeRewriter.instance2.action == 133 || OpcodeRewriter.instance2.action == 134 || OpcodeRewriter.instance2.kind == 2) {
                                // dx is the link's horizontal distance from this zone, in whole
                                // units.
                                int dx = (links[0].posX - posX) >> 8;
                                int speed = links[0].vars[3] * links[0].params[9];
                                // The argument stays non-negative only while the absolute value of
                                // dx is at most speed. With an exact square root, speed 5 and dx 3
                                // give 4.
                                int sq = Engine.sqrt(speed * speed - dx * dx);
                                int clamped = Engine.angle(sq, dx);

                                // vars[8] is capped at 16 inside the zone and reset to exactly 16
                                // when the player is outside.
                                links[0].vars[8] = Math.min(clamped, 16);
                            }
                        } else {
                            links[0].vars[8] = 16;
                        }
                        break;
                    case 92:
                        if (containsPoint(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, bounds)) {
                            OpcodeRewriter.instance2.countHit(16777216);
                        }
                        break;
                    case 100:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2009, 0, this);
                        }
                        break;
                    case 101:
                        if (overlaps(OpcodeRewriter.instance2.hitBox, bounds)) {
                            OpcodeRewriter.instance2.sendMessage(2066, 0, this);
                        }
                        break;
                }

                // This runs once per update for every type, after the type's handler. It also runs
                // after a handler has called destroy() in the same call.
                tick();
                break;

            case 5:
                loadParams();
                bounds[0] = posX;
                bounds[1] = posY;
                // Layout is left, top, right, bottom. Width and height come from params[6] and
                // params[7] in whole units. With posX 2560 and params[6] 10, bounds[2] is 2560 +
                // 2560 = 5120.
                bounds[2] = posX + (params[6] << 8);
                bounds[3] = posY + (params[7] << 8);
                break;

            case -2:
            case -1:
                // Bounds are filled in before reset() and before the link lookup, so anything
                // those calls do can already use the zone's rectangle.
                dispatchEvent(5);
                if (params[5] == 55) {
                    reset();
                }

                // A params[8] of -1 means no link, and links[0] is left as it was. Types 2, 3, 11,
                // 56, 57 and 91 use links[0] without a null check, so they need a real id here.
                if (params[8] != -1) {
                    links[0] = findById(params[8]);
                }
                break;

            case 6:
                // This undoes type 55. That type sets the player's links[1] to this zone and
                // raises event 64; here both are cleared. links[1] is cleared without checking
                // which zone it points to.
                if (params[5] == 55) {
                    OpcodeRewriter.instance2.links[1] = null;
                    clearEvent(64);
                }
                break;
        }
    }

}
