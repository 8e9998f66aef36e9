public class Actor extends Entity
{
  int[] bounds = new int[4];
  private Animation game;
  int kind;
  int action;
  static int cameraX = 0;
  static int cameraY = 0;
  static int counter = 0;
  static Actor cursor = null;

  // Spawns two entities of different random types at random positions inside the playfield margins.
  public static void spawnRandomPair(boolean flag) {
    int[] types = new int[2];
    for (int i = 0; i < 2; i++) {
      types[i] = 0;
    }
    for (int i = 0; i < 2; i++) {
      int type = 0;
      // Keeps the spawn point inside the margins, e.g. marginX 20 gives an offset of 20 plus
      // random(0, 280).
      int x = Playfield.marginX + Engine.random(0, 320 - (Playfield.marginX << 1));
      int y = Playfield.marginY + Engine.random(0, 320 - (Playfield.marginY << 1));
      // For i == 0, types[0] is still 0, so this rejects only 0; for i == 1 it also rejects the
      // first type, so the pair always differs and neither type is 0.
      while (type == 0 || type == types[0]) {
        type = Engine.random(0, 5);
      }
      types[i] = type;
      short[] params = new short[11];
      params[0] = 16;
      params[1] = -1;
      params[2] = (short)x;
      params[3] = (short)y;
      params[6] = 128;
      params[7] = 101;
      params[4] = 13;
      params[8] = 261;
      params[5] = (short)type;
      params[9] = -1;
      Entity spawned = (Actor)Entity.create(16, params);
      spawned.dispatch(-1, 0, 0);
      // Positions are 8.8 fixed point, so the camera offset is shifted by 8 before it is added.
      spawned.setPosX((cameraX << 8) + spawned.posX);
      spawned.setPosY((cameraY << 8) + spawned.posY);
    }
  }

  private void ensureChild(int targetGroup) {
    if (!Engine.childrenEnabled) {
      return;
    }

    Entity child = getChild();
    if (child == null) {
      Entity created = spawnAt(100, 10, targetGroup);
      created.dispatch(-1, 0, 0);
      created.links[0] = this;
      setChild(created);
    } else {
      // An existing child is reused and restarted rather than spawning a second one.
      child.clearFlag(16);
      ((Actor)child).startLoop(targetGroup);
    }
  }

  public final void clearEffects() {
    Entity child = getEffect();
    if (child != null) {
      // The effect is only flagged, not detached, so event 5009 can revive it by clearing the same
      // two flags.
      child.setFlag(64);
      child.setFlag(16);
    }
  }

  public final void initMarker(int animId) {
    if (game == null)
      game = new Animation(Engine.animationSets[19], 0, 0);
    game.play(0, -1);
  }

  public final void drawMarker(int x, int y) {
    if (!hasFlag(2097152)) {
      return;
    }

    if ((Config.reducedDetail) && (!hasFlag(67108864)) && (Config.hideUnflagged)) {
      return;
    }

    // game is created only by initMarker, so it must have run before flag 2097152 is set.
    game.x = x;
game.y = y;
    game.draw();
  }

  public final void onTargetEvent(int type, int groups, int parameter) {
    switch (type) {
    case -2:
    case -1:
      onTargetEvent(5, -1, -1);
      setState(0);
      break;
    case 0:
      switch (action) {
      case 0:
        resolveBlockCollision(false, hitbox);
        Actor player = OpcodeRewriter.instance2;
        if ((player.kind == 1) && (player.isAttacking())) {
          player.fillAttackBox(Entity.scratchBox, 1);
          if (Entity.overlaps(hitbox, Entity.scratchBox)) {
            setState(1);
          }
        } else if ((player.kind == 2) && (Entity.contains(player.posX, player.posY, hitbox)) && (player.health > 0)) {
          setState(1);
        }
        break;
      case 1:
        flushPending();
      }
      break;
    case 2:
      render();
      break;
    case 4:
      switch (action) {
      case 1:
        setTarget(params[5] + 1, 2);
        spawnSprite(Engine.random(7, 15), this);
        Engine.playSound(11);
        break;
      case 2:
        kill();
      }
      break;
    }
  }

  public final void showCenter(int animId) {
    // Horizontal centre of the hitbox, 5120 units (20 pixels) above its top.
    showCursor(hitbox[0] + hitbox[2] >> 1, hitbox[1] - 5120, animId);
  }

  public final void showCursor(int groups, int cost, int animId) {
    // One cursor is shared by every Actor and is created only on first use.
    if (cursor == null) {
      cursor = createCursor(groups, cost, animId);
    }

    // Flag 32 marks the cursor as released by hideCursor; it is attached only if this actor has no
    // attachment yet.
    if (cursor.hasFlag(32)) {
      Actor attachment = getAttachment();
      if (attachment == null) {
        setAttachment(cursor);
        cursor.clearFlag(32);
        cursor.clearFlag(16);
      }
    }

    cursor.setPosition(groups, cost);
    cursor.setAnimation(animId, -1);
  }

  public static void moveCursor(int groups, int x) {
    if (cursor != null) {
      cursor.setPosition(groups, x);
    }
  }

  public final void hideCursor()
  {
    Actor attachment = getAttachment();
    if (attachment != null) {
      // Setting 32 and 16 lets a later showCursor on any actor claim the cursor again.
      attachment.setFlag(32);
      attachment.setFlag(16);
      setAttachment((Actor)null);
    }
  }

  public static Actor createCursor(int groups, int cost, int animId) {
    short[] params = new short[14];
    params[0] = 10;
    params[1] = -1;
    // createCursor takes fixed-point coordinates, but params hold whole pixels.
    params[2] = (short)(groups >> 8);
    params[3] = (short)(cost >> 8);
    params[4] = 5;
    params[5] = (short)animId;
    params[6] = 56;
    params[7] = 0;
    params[8] = 0;
    params[9] = 0;
    params[10] = 0;
    params[12] = 0;
    params[13] = 0;
    params[11] = 220;
    Actor result = (Actor)Entity.create(10, params);
    result.setFlag(134217728);
    result.setState(3);

    return result;
  }

  public final void onTriggerEvent(int actor) {
    switch (actor) {
    case -2:
    case -1:
      onTriggerEvent(5);
      if (Engine.isAltLayout()) {
        posY = 0;
        posZ = params[3] << 8;
        setState(2);
      } else {
        setState(0);
      }
      break;
    case 0:
      // Option 4 tracks the partner; every other mode tracks instance2.
      Actor cn = params[12] == 4 ? Entity.partner : OpcodeRewriter.instance2;
      switch (action) {
      case 0:
        boolean newCell = Entity.contains(cn.posX, cn.posY, bounds);
        if (params[12] == 2)
          newCell &= (cn.kind == 4);
        else if (params[12] == 3)
          newCell &= (cn.kind != 4);
        else if (params[12] == 4)
          newCell &= (OpcodeRewriter.instance2.action != 127);
        if (!newCell) {
          setFlag(16);
          break;
        }
        clearFlag(16);
        if (hasOption(31))
          setState(1);
        break;
      case 1:
        if (!Entity.contains(cn.posX, cn.posY, bounds)) {
          if (hasOption(1))
            kill();
          else
            setState(0);
        }
        // Options 8, 2, 4 and 16 kill only on leaving past the top, left, right or bottom edge
        // respectively.
        if ((hasOption(8)) && (cn.posY < bounds[1])) {
          kill();
        }
        if ((hasOption(2)) && (cn.posX < bounds[0])) {
          kill();
        }
        if ((hasOption(4)) && (cn.posX > bounds[2])) {
          kill();
        }
        if ((hasOption(16)) && (cn.posY > bounds[3])) {
          kill();
        }
        break;
      case 2:
        // Divides before shifting: params[10] of 12 gives 2 << 8, which is 512.
        if (posZ - (params[10] / 5 << 8) < OpcodeRewriter.instance2.posZ) {
          clearFlag(16);
        }
        break;
      case 3:
        break;
      }
      break;
    case 2:
      if (params[12] == 1) {
        screenY = (params[3] - cameraY);
screenX = (OpcodeRewriter.instance2.screenX - params[7]);
      } else if (params[12] == 4)
      {
        // In the alternate layout screenY is fixed at 120 and screenX is left unchanged.
        if (Engine.isAltLayout()) {
          screenY = 120;
        } else {
          screenY = (params[3] - cameraY);
screenX = (Entity.partner.screenX - params[7]);
        }
      }
      render();
      break;
    case 4:
      if (action == 0) {
        setFlag(16);
      } else if (action == 3) {
        clearFlag(4194304);
      }
      break;
    case 5:
      Entity.clearBox(bounds);
      // Offsets in params are whole pixels and are shifted into posX units, e.g. params[7] = -10
      // and params[9] = 20 span 5120 units.
      bounds[0] = (posX + (params[7] << 8));
      bounds[2] = (bounds[0] + (params[9] << 8));
      bounds[1] = (posY + (params[8] << 8));
      bounds[3] = (bounds[1] + (params[10] << 8));
    }
  }

  public final void onWalkerEvent(int actor, int groups, int cost)
  {
    switch (actor) {
    case -2:
    case -1:
      if (hasOption(4)) {
        reset();
        setState(7);
      } else
        setState(0);
      onWalkerEvent(5, -1, -1);
      initMarker(0);
      if (hasOption(2)) {
        vars[0] = params[9];
        Coord c = Entity.getWaypoint(vars[0]);
        vars[1] = c.x;
        vars[2] = c.y;
        // Multiplying before dividing keeps small delays: delay 500 gives 8 ticks, and 999 gives
        // 15 rather than 0.
        vars[3] = (16 * c.delay / 1000);
      }
      break;
    case 0:
      updateMotion(0);
      switch (action) {
      case 0:
        if ((hasOption(2)) && (vars[0] != -1)) {
          if (vars[3] > 0) {
            vars[3]--;
          } else {
            // A next of -1 ends the path, and the walker then stays in state 0.
            vars[0] = Entity.getWaypoint(vars[0]).next;
            if (vars[0] != -1) {
              Coord c = Entity.getWaypoint(vars[0]);
              vars[1] = c.x;
              vars[2] = c.y;
              vars[3] = (16 * c.delay / 1000);
              setState(1);
            }
          }
        }
        break;
      case 1:
        if (moveToward(vars[1], vars[2], 1024))
          setState(0);
        else
          onWalkerEvent(5, -1, -1);
        break;
      case 3:
        flushPending();
        break;
      case 7:
        if ((findInArea(1048577, bounds, this) & 0xC0000) != 0)
          setState(8);
        else if (moveToward(vars[1], vars[2], 192))
          setState(9);
        else
          onWalkerEvent(5, -1, -1);
        break;
      case 9:
        if ((findInArea(1048577, bounds, this) & 0xC0000) != 0)
          setState(8);
        break;
      }
      break;
    case 2:
      if (hasFlag(1048576))
        setClipping(false);
      // The palette is reset to -1 after drawing so the change does not reach later draws.
      if (params[10] != -1) {
        palette.apply(params[10]);
      }
      drawMarker(screenX, screenY);
      if (hasOption(65536)) {
        facing = (flags & 0x3);
        Engine.drawSilhouette(Engine.screen, this, Engine.silhouetteBuffer, 0xCC000000, Engine.silhouetteWidth, Engine.silhouetteHeight, Engine.silhouetteScan);
      }
      else {
        render();
      }
      // The sprite above the actor is skipped while drawing as a silhouette.
      if ((hasOption(131072)) && (!hasOption(65536))) {
        Engine.drawSprite(Engine.sprites[7], 14, screenX, screenY - 75, 0);
      }
      if (params[10] != -1) {
        palette.apply(-1);
      }
      if (hasFlag(524288)) {
        flashTime = 0;
      }
      if (hasFlag(1048576)) {
        setClipping(true);
      }

      break;
    case 4:
      switch (action) {
      case 0:
        setAnimation(params[5], -1);
        onWalkerEvent(5, -1, -1);
        initMarker(0);

        setFlag(2097152);
        break;
      case 1:
        if (vars[1] < posX) {
          faceLeft();
        } else if (vars[1] > posX) {
          faceRight();
        }
        setAnimation(1, -1);
        break;
      case 2:
        playOnce(43);
        break;
      case 3:
        setTarget(44, 4);
        break;
      case 4:
        kill();
        break;
      case 5:
        playOnce(4);
        break;
      case 7:
        setAnimation(1, -1);

        Coord c = Entity.getWaypoint(params[9]);
        vars[1] = c.x;
        vars[2] = c.y;
        break;
      case 8:

        break;
      case 9:
        playOnce(6);
      }
      break;
    case 5:
      Entity.clearBox(bounds);
      bounds[0] = -9;
      bounds[1] = -58;
      bounds[2] = 9;
      bounds[3] = 0;
      setBounds(bounds);
      break;
    default:
      // Event codes below 2000 are ignored here.
      if (actor < 2000)
        break;
      switch (actor) {
      case 5009:
        setLayer(260);
        setOption(65536);
        setOption(131072);

        Entity w = getEffect();
        if (w == null) {
          w = spawnAt(7, 17, 0);
          w.links[0] = this;
          // Inherit the owner's 0x100 flag.
          w.setFlag(w.links[0].flags & 0x100);
          setEffect(w);
        } else {
          w.clearFlag(16);
          w.clearFlag(64);
        }
        break;
      case 5010:
        setLayer(params[7]);
        clearOption(65536);
        clearEffects();
        break;
      case 5011:
        clearOption(2);
        setState(2);
        break;
      case 5013:
        setState(3);
        break;
      case 5015:
        follow((Actor)Entity.eventSource);

        setState(5);
        break;
      case 5014:
        break;
      case 5016:
        clearOption(1);
        break;
      case 5017:
        clearOption(131072);
        break;
      }
    }
  }

  private boolean tryAttackNearby()
  {
    int i = 0;
    Actor actor;
    // The scan depends on activeList ending with a null entry.
    while ((actor = (Actor)Entity.activeList[i]) != null) {
      // Only actors in action 1 or 2 that are more than 2560 units (10 pixels at 8 fixed bits) to
      // our right qualify; only the first one found is handled.
      if ((actor.action != 1) && (actor.action != 2) || (actor.posX <= posX + 2560)) {
        i++;
        continue;
      }
      // Walk the link chain, resetting each member until one of our own group is reached.
      Actor rt = (Actor)links[0];
      if (rt != null) {
        rt.setState(3);
        while (rt.groupId != groupId) {
          rt = (Actor)rt.links[0];
          rt.setState(3);
        }
      }

      actor.links[0].sendEvent(2011, -1, this);
      actor.sendEvent(5012, -1, this);
      if (actor.params[9] == 1) {
        Engine.shakeScreen(10);
        Engine.vibrate(20);
      }

      return true;
    }
    return false;
  }
}
