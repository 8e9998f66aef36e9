/**
 * Базовый игровой объект с физикой, AI и рендерингом.
 */
public class Actor extends Entity
{
    int kind;
    int action;  // текущее состояние поведения
    int flags;
    int phase;
    int timer;
    int marker;
    int accelX;
    int accelY;
    int anchorX;
    int anchorY;
    static Actor currentActor;
    static Actor blockingMob;
    static Actor lastMob;

    private Animation game;

    int[] bounds = new int[4];

    // скорости по кадрам для действий 10..15 (индекс — action - 10)
    private static byte[][] frameVelocities = {{0}, {0}, {0, 0, 0, 14, -2}, {0, 0, 0, 6, 1, 1, 1, 3, 0}, {0}, {0}};

    static Actor instance;
    static int[] lookupTable;
    static int[] secondaryLookupTable;
    static int cameraX;
    static int cameraY;

    /**
     * Сектор направления на игрока по углу (0..255): 0 — вне секторов, 1..4 — по диапазонам угла.
     */
    private int aimSector()
    {
        // Angle to the player on a 0..255 circle. Sectors: 16..47 and 80..111 give 1, 48..79 gives
        // 2, 144..175 and 208..239 give 3, 176..207 gives 4. Below 16, 112..143 and 240 or more
        // all give 0.
        int dist = Game.angleOf(OpcodeRewriter.instance2.getCenterX() - getCenterX(), OpcodeRewriter.instance2.getCenterY() - getCenterY());
        if (dist >= 16)
        {
            if (dist < 48)
            {
                return 1;
            }
            if (dist < 80)
            {
                return 2;
            }
            if (dist < 112)
            {
                return 1;
            }
            // Angles 112..143 fall through to the final return 0.
            if (dist < 144)
            {
            }
            else
            {
                if (dist < 176)
                {
                    return 3;
                }
                if (dist < 208)
                {
                    return 4;
                }
                if (dist < 240)
                {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Обработка текущего действия: запуск анимации или связь с объектом links[0].
     */
    private void updateActionState()
    {
        switch (action)
        {
            case 0:
                int state = typeId == 3 ? 25 : 1;
                playAnimation(state, -1);
                break;
            case 7:
                clearAllMotion();
                setTarget(typeId == 3 ? 97 : 51, 0);
                links[0].sendEvent(2002, -1, this);
                resolveCollision((Actor) links[0]);
                break;
            case 52:
                resolveCollision((Actor) links[0]);
                int targetState = typeId == 3 ? 2 : 3;
                playAnimation(targetState, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Проверка контакта с игроком и переходы по текущему действию.
     */
    private void tickTargeting()
    {
        setSubState(0);
        // World hitbox from frame data: offsets and sizes are in whole units and are shifted into
        // 8.8. For example, frameData[11] = -4 puts the left edge 1024 left of posX. The rect is
        // left, top, right, bottom.
        Entity.rectA[0] = posX + (frameData[11] << 8);
        Entity.rectA[1] = posY + (frameData[12] << 8);
        Entity.rectA[2] = Entity.rectA[0] + (frameData[13] << 8);
        Entity.rectA[3] = Entity.rectA[1] + (frameData[14] << 8);
        // This reads as: not dead AND ((front box hit AND (engaged or within 0x1400 = 20 units)
        // AND player faces us) OR body bounds hit). A dead actor never reacts.
        if (!isDead()
            && (Entity.overlaps(OpcodeRewriter.instance2.bounds, Entity.rectA)
                && (OpcodeRewriter.instance2.isEngaged() ||
                    Entity.distance(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, posX, posY) <= 0x1400)
            && OpcodeRewriter.instance2.isInFrontOf(this)
            || Entity.overlaps(OpcodeRewriter.instance2.bounds, bounds)))
        {
            setPosition(1, 6);
        }
        switch (action)
        {
            case 0:
                if (timer > 1000 && ((Actor) links[0]).action != 3)
                {
                    setState(7);
                }
                break;
            case 7:
                flushPending();
                break;
            case 52:
                // Goal X is 2 * 0x1400 = 10240 (40 units) left of links[0] on even steps and right
                // of it on odd steps, at speed 1536. On arrival the actor switches to action 7.
                if (moveToward(links[0].posX + (links[0].getStep() % 2 == 0 ? -2 : 2) * 0x1400, posY, 1536))
                {
                    setState(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Сброс состояния при смене kind/action на новые значения.
     */
    private void onStateChanged(int newKind, int newAction)
    {
        // When kind is unchanged, the sentinel matches no case, so no exit handler runs. Line 150
        // does the same for action.
        int prevKind = kind != newKind ? kind : -86065491;
        int prevBehavior = action != newAction ? action : -86065491;
        switch (prevKind)
        {
            case 4:
                links[0].sendEvent(2001, -1, this);
                break;
            default:
                break;
        }
        switch (prevBehavior)
        {
            // Actions 1 and 50 share stats[11]: it survives a switch between them and is zeroed on
            // leaving either for anything else.
            case 1:
                if (newAction != 50)
                {
                    stats[11] = 0;
                }
                break;
            case 13:
                setLayer(0);
                break;
            case 50:
                if (newAction != 1)
                {
                    stats[11] = 0;
                }
                break;
            case 57:
                clearFlag(131072);
                break;
            default:
                break;
        }
    }

    /**
     * Создаёт актёра по шаблону с хитбоксом (-320, -120, 640, 120) и связывает его с игроком.
     */
    static Actor spawnMob(int typeId, int x, int y, int mobType)
    {
        Actor spawner = createFromTemplate(typeId, x, y, 0, -320, -120, 640, 120);
        spawner.resetTargets(-1, -1, -1);
        spawner.resolveCollision(OpcodeRewriter.instance2);
        return spawner;
    }

    /**
     * Собирает шаблон из 21 значения (заполняется для типов 3, 26 и 30) и создаёт по нему актёра.
     * extraFlags добавляются к creationFlags.
     */
    private static Actor createFromTemplate(int typeId, int x, int y, int extraFlags, int boxX, int boxY, int boxWidth, int boxHeight)
    {
        // Types other than 3, 26 and 30 get only slots 0..3 filled; every other slot keeps Java's
        // default 0.
        short[] template = new short[21];
        template[0] = (short) typeId;
        template[1] = -1;
        // Positions arrive in 8.8 and are stored as whole units. For example, x = 0x1400 becomes
        // 20.
        template[2] = (short) (x >> 8);
        template[3] = (short) (y >> 8);
        if (typeId == 3)
        {
            template[4] = 2;
            template[5] = 23;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[16] = 0;
            template[17] = 0;
            template[18] = 0;
        }
        else if (typeId == 26)
        {
            template[4] = 25;
            template[5] = 0;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[18] = 0;
            template[16] = 0;
            template[17] = 0;
        }
        else if (typeId == 30)
        {
            template[4] = 32;
            template[5] = 13;
            template[6] = 4;
            template[7] = 199;
            template[8] = 1039;
            template[9] = 0;
            template[10] = 0;
            template[11] = (short) boxX;
            template[12] = (short) boxY;
            template[13] = (short) boxWidth;
            template[14] = (short) boxHeight;
            template[15] = 500;
            template[18] = 0;
            template[16] = 0;
            template[17] = 0;
        }
        Actor newActor = (Actor) Entity.create(typeId, template);
        // OR keeps whatever creation flags the template already set.
        newActor.creationFlags = newActor.creationFlags | extraFlags;
        return newActor;
    }

    /**
     * Мобы с kind==0 (кроме связанного с игроком, типа 35, мёртвых и ждущих), чей хитбокс
     * пересекается с bounds игрока, переводятся в setPosition(1, 2).
     */
    static void wakeNearbyMobs()
    {
        // No waking while the player is engaged.
        if (OpcodeRewriter.instance2.isEngaged())
        {
            return;
        }
        Actor mob;
        // The actor list ends at the first null slot; actors after it are never visited.
        for (int index = 0; (mob = (Actor) Entity.actors[index]) != null; index++)
        {
            if (OpcodeRewriter.instance2.links[0] != mob && mob.typeId != 35
                && mob.kind == 0
                && OpcodeRewriter.instance2.links[0] != mob && !mob.isDead() && !mob.isWaiting())
            {
                Entity.rectA[0] = mob.posX + (mob.frameData[11] << 8);
                Entity.rectA[1] = mob.posY + (mob.frameData[12] << 8);
                Entity.rectA[2] = Entity.rectA[0] + (mob.frameData[13] << 8);
                Entity.rectA[3] = Entity.rectA[1] + (mob.frameData[14] << 8);
                if (Entity.overlaps(OpcodeRewriter.instance2.bounds, Entity.rectA))
                {
                    mob.setPosition(1, 2);
                }
            }
        }
    }

    /**
     * Поднимает тревогу у мобов (kind==0, не в действии 50, не тип 30), которых видит alerter
     * и чей хитбокс пересекается с его bounds: setPosition(0, 50) и спрайт над головой.
     */
    private static void alertNeighbors(Actor alerter)
    {
        if (OpcodeRewriter.instance2.isEngaged())
        {
            return;
        }
        Actor other;
        for (int index = 0; (other = (Actor) Entity.actors[index]) != null; index++)
        {
            // rectA is rebuilt for every actor before the filter on the next line is applied.
            Entity.rectA[0] = other.posX + (other.frameData[11] << 8);
            Entity.rectA[1] = other.posY + (other.frameData[12] << 8);
            Entity.rectA[2] = Entity.rectA[0] + (other.frameData[13] << 8);
            Entity.rectA[3] = Entity.rectA[1] + (other.frameData[14] << 8);
            // Mobs holding 50 either as their action or in the low 16 bits of flags are excluded,
            // so they are not alerted again.
            if (other.kind == 0 && other.action != 50 && (other.flags & 0xffff) != 50 && other.typeId != 30 && alerter.isInFrontOf(other) && !other.isDead() && !other.isWaiting()
            && Entity.overlaps(alerter.bounds, Entity.rectA))
            {
                other.setPosition(0, 50);
                // The sprite sits 20480 + 5120 = 25600 (100 units) above the mob's position.
                other.spawnSprite(other.posX, other.posY - 20480 - 5120, 77);
            }
        }
    }

    /**
     * Задаёт bounds по типу актёра.
     */
    private void initHitBox()
    {
        // Types other than 3, 26 and 30 keep an empty rect. Because of that, isPlayerOutOfSight
        // returns false and canAttackPlayer takes the action-78 path for them.
        Entity.clearRect(bounds);
        if (typeId == 3)
        {
            bounds[0] = -9;
            bounds[1] = -58;
            bounds[2] = 9;
            bounds[3] = 0;
        }
        else if (typeId == 26)
        {
            bounds[0] = -14;
            bounds[1] = -58;
            bounds[2] = 8;
            bounds[3] = 0;
        }
        else if (typeId == 30)
        {
            bounds[0] = -9;
            bounds[1] = -58;
            bounds[2] = 9;
            bounds[3] = 0;
        }
        updateBounds(bounds);
    }

    /**
     * При флаге 0x200000 держит позицию в пределах limits объекта links[1]
     * (каждая из четырёх сторон включается своим флагом).
     */
    private void clampToBounds()
    {
        // limits order is left, top, right, bottom. Parent flags 1, 2, 4 and 8 enable each side
        // separately.
        if (hasFlag(2097152))
        {
            Entity parent = links[1];
            if (parent.hasFlag(1) && posX < parent.limits[0])
            {
                setPosX(parent.limits[0]);
            }
            if (parent.hasFlag(2) && posY < parent.limits[1])
            {
                setPosY(parent.limits[1]);
            }
            if (parent.hasFlag(4) && posX > parent.limits[2])
            {
                setPosX(parent.limits[2]);
            }
            if (parent.hasFlag(8) && posY > parent.limits[3])
            {
                setPosY(parent.limits[3]);
            }
        }
    }

    /**
     * true, если актёр дошёл до границы left/right по направлению скорости, либо впереди
     * нет опоры — тогда позиция откатывается на deltaX.
     */
    private boolean bounceOffWall(int left, int right)
    {
        // Edges only count in the direction of travel, so an actor standing on an edge can still
        // move away from it.
        if (speedX > 0 && posX >= right)
        {
            return true;
        }
        if (speedX < 0 && posX <= left)
        {
            return true;
        }
        // The step is kept only if the tile ahead is passable (below 9, or 28) and there is ground
        // one unit (256) below it. Otherwise the move is undone and true is returned.
        int tileType = Game.tileAt(posX + deltaX, posY);
        if (isSolidAt(posX + deltaX, posY + 256)
            && (tileType < 9
            || tileType == 28))
        {
            return false;
        }
        setPosX(posX - deltaX);
        return true;
    }

    /**
     * Возвращает frameData[16] — вид анимации.
     */
    private int getAnimKind()
    {
        return frameData[16];
    }

    /**
     * false, если игрок совсем рядом, либо при шаге к нему (на 5120) впереди свободно, а под ногами нет опоры.
     */
    private boolean isPlayerReachable()
    {
        if (Entity.distance(OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY, posX, posY) > 20)
        {
            // The step-ahead test only runs when the player is on the same row or outside every
            // aim sector, and flag 0x80000 is clear. In all other cases the player counts as
            // reachable beyond distance 20.
            if ((OpcodeRewriter.instance2.posY == posY || aimSector() == 0) && !hasFlag(524288))
            {
                if (hasFlag(131072))
                {
                    return false;
                }
                int nextX = posX + (OpcodeRewriter.instance2.posX > posX ? 5120 : -5120);
                if (Game.tileAt(nextX, posY) < 9)
                {
                    nextX = posX + (OpcodeRewriter.instance2.posX > posX ? 5120 : -5120);
                    int aboveZ = posY + 256;
                    if (Game.tileAt(nextX, aboveZ) >= 9)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Верх хитбокса игрока ниже низа хитбокса актёра.
     */
    private boolean isPlayerAbove()
    {
        if (OpcodeRewriter.instance2.bounds[1] > bounds[3])
        {
            return true;
        }
        return false;
    }

    /**
     * Игрок по горизонтали в пределах 50 клеток с разбросом ±8.
     */
    private boolean isPlayerInRangeNear()
    {
        int dx;
        // Threshold is 50 * 256 = 12800, plus a random offset in whole units. With ±8 that gives
        // 10752..14848, so at the edge the answer can change from call to call.
        if (Math.abs(dx = posX - OpcodeRewriter.instance2.posX) <= 50 * 0x100 + (Game.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * Игрок по горизонтали в пределах 55 клеток с разбросом ±8.
     */
    private boolean isPlayerInRangeFar()
    {
        int dx = posX - OpcodeRewriter.instance2.posX;
        // 55 * 256 = 14080; with ±8 units the threshold is 12032..16128.
        if (Math.abs(dx) <= 55 * 0x100 + (Game.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * Игрок по горизонтали в пределах 55 клеток с разбросом ±8.
     */
    private boolean isPlayerInRangeWide()
    {
        int dx = posX - OpcodeRewriter.instance2.posX;
        if (Math.abs(dx) <= 55 * 0x100 + (Game.randomRange(-8, 9) << 8))
        {
            return true;
        }
        return false;
    }

    /**
     * true, если игрок не ближе дальности обзора и при этом не касается хитбокса актёра лицом к нему.
     */
    private boolean isPlayerOutOfSight()
    {
        // An empty hitbox or a player closer than sightRange always gives false.
        if (!Entity.isEmptyRect(bounds)
            && Entity.distance(posX, posY, OpcodeRewriter.instance2.posX, OpcodeRewriter.instance2.posY) >= Tuning.sightRange)
        {
            Entity.rectA[0] = posX + (frameData[11] << 8);
            Entity.rectA[1] = posY + (frameData[12] << 8);
            Entity.rectA[2] = Entity.rectA[0] + (frameData[13] << 8);
            Entity.rectA[3] = Entity.rectA[1] + (frameData[14] << 8);
            if (Entity.overlaps(OpcodeRewriter.instance2.bounds, Entity.rectA) && OpcodeRewriter.instance2.isInFrontOf(this))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Может ли актёр атаковать игрока: пересечение хитбоксов при нужной высоте,
     * либо игрок в действии 78 рядом по вертикали.
     */
    private boolean canAttackPlayer()
    {
        if (!isDead()
            && OpcodeRewriter.instance2.kind != 14
            && action != 41
            && !OpcodeRewriter.instance2.isInvulnerable()
            && !isWaiting()
            && !hasFlag(262144))
        {
            Entity.rectA[0] = posX + (frameData[11] << 8);
            Entity.rectA[1] = posY + (frameData[12] << 8);
            Entity.rectA[2] = Entity.rectA[0] + (frameData[13] << 8);
            Entity.rectA[3] = Entity.rectA[1] + (frameData[14] << 8);
            if (Entity.overlaps(OpcodeRewriter.instance2.bounds, Entity.rectA))
            {
                if (OpcodeRewriter.instance2.isEngaged()
                        || (OpcodeRewriter.instance2.bounds[3] > (this.bounds[1] - 5120)
                        && OpcodeRewriter.instance2.isInFrontOf(this)))
                {
                    return true;
                }
            }
            else if (Entity.isEmptyRect(bounds) && OpcodeRewriter.instance2.action == 78
                    && OpcodeRewriter.instance2.isInFrontOf(this))
            {
                int zDist;
                // Fallback for actors without a hitbox: the player must be in action 78 and within
                // 15360 (60 units) vertically.
                if ((Math.abs(zDist = OpcodeRewriter.instance2.posY - this.posY)) < 15360)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Игрок с флагом 16 в состоянии kind==8 касается хитбокса актёра лицом к нему.
     */
    private boolean canBePushedByPlayer()
    {
        if (!isDead() && OpcodeRewriter.instance2.hasFlag(16) && OpcodeRewriter.instance2.kind == 8
                && !OpcodeRewriter.instance2.isEngaged())
        {
            Entity.rectA[0] = posX + (frameData[11] << 8);
            Entity.rectA[1] = posY + (frameData[12] << 8);
            Entity.rectA[2] = Entity.rectA[0] + (frameData[13] << 8);
            Entity.rectA[3] = Entity.rectA[1] + (frameData[14] << 8);
            if (Entity.overlaps(Entity.rectA, OpcodeRewriter.instance2.bounds)
                    && OpcodeRewriter.instance2.isInFrontOf(this))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверка тайлов по ходу движения: стена впереди на уровне ног или головы,
     * обрыв впереди — останавливает горизонтальную скорость.
     */
    private void patrolHorizontally()
    {
        // In action 6, or action 0 in phase 1, losing the floor makes the actor settle and skips
        // the wall checks.
        if (action == 6 || (action == 0 && phase == 1))
        {
            int tile = Game.tileAt(posX, posY + 256);
            if (tile < 9)
            {
                settleOnFloor();
                return;
            }
        }
        if (!hasFlag(131072) && speedX != 0 && kind != 3 && action != 1 && kind != 16)
        {
            // Probe 5120 (20 units) ahead. A tile of 9 or more blocks unless it is 28. This probe
            // is at foot level; the one at line 601 is at head level (bounds[1]).
            int checkX = posX + (speedX > 0 ? 5120 : -5120);
            int tile = Game.tileAt(checkX, posY);
            if (tile >= 9 && tile != 28)
            {
                clearVelocityX();
                if (action == 6)
                {
                    setPosition(0, 0);
                }
            }
            checkX = posX + (speedX > 0 ? 5120 : -5120);
            int tile2 = Game.tileAt(checkX, bounds[1]);
            if (tile2 >= 9 && tile2 != 28)
            {
                clearVelocityX();
                if (action == 6)
                {
                    if (isPlayerReachable())
                    {
                        setPosition(0, 0);
                    }
                    else
                    {
                        // Blocked at head height by an unreachable player, the actor goes to
                        // action 41, which canAttackPlayer excludes.
                        setPosition(0, 41);
                    }
                }
            }
            // The ledge probe is half as far ahead (2560) and one unit below the feet. An empty
            // tile there stops the actor before it walks off.
            checkX = posX + (speedX > 0 ? 2560 : -2560);
            tile = Game.tileAt(checkX, posY + 256);
            if (tile < 9)
            {
                clearVelocityX();
                if (action == 6)
                {
                    setPosition(0, 0);
                }
            }
        }
    }

    /**
     * Скорость по X из таблицы кадров текущего действия (0 за концом таблицы),
     * с учётом отражения, в формате 8.8.
     */
    private void applyJumpVelocity()
    {
        int jumpY = 0;
        if (frameIndex < frameVelocities[action - 10].length)
        {
            jumpY = frameVelocities[action - 10][frameIndex];
        }
        if (isMirrored())
        {
            jumpY = -jumpY;
        }
        // Converts to 8.8 after the mirror flip. For example, 14 becomes 3584, and -2 mirrored
        // becomes 512.
        jumpY = jumpY << 8;
        speedX = jumpY;
    }

    /**
     * Без опоры под актёром включает ускорение вниз, иначе сбрасывает ускорение.
     */
    private void checkGroundFall()
    {
        boolean onSolid;
        if (!(onSolid = isSolidAt(posX, posY)))
        {
            // 1024 is 4.0 in 8.8.
            setAccel(0, 1024);
            return;
        }
        clearAccel();
    }

    /**
     * Рисует полоску здоровья шириной до 30: красная, при здоровье ниже половины мигает белым.
     */
    private void drawHealthBar()
    {
        if ((!hasFlag(0x1000)) && kind != 10 && action != 19 && action != 22)
        {
            int maxHealth = getMaxHealth();
            int health = getHealth();
            int barX;
            int barY;

            // Layers with flag 0x10000 are positioned in screen space. Other layers convert world
            // 8.8 to pixels and subtract the camera.
            if ((Game.layerFlags[Game.activeLayer] & 0x10000) != 0)
            {
                barX = screenX - 15;
                barY = (getAnchorPoint()[1] >> 8) - 50;
            }
            else
            {
                barX = (posX >> 8) - 15 - cameraX;
                // Animation kind 4 puts the bar 7 px above the top instead of 50.
                barY = (bounds[1] >> 8) - (frameData[16] == 4 ? 7 : 50) - cameraY;
            }

            // 0xFF0000 is red and 0xFFFFFF is white. Blinking needs health below half, an even
            // frame, and fadeLevel 15.
            int c = 16711680;
            if (health << 1 < maxHealth && (Game.frameCounter & 1) == 0 && Game.fadeLevel == 15)
            {
                c = 16777215;
            }
            // Bar length scales to 30. For example, health 7 of 100 gives 2. Health 3 of 100 gives
            // 0, which is raised to 2 so living actors always show a bar.
            int len = health * 30 / maxHealth;
            if (len < 2 && health > 0)
            {
                len = 2;
            }
            Game.graphics.setColor(c);
            Game.fillRect(Game.graphics, barX, barY, len, 5);
            Game.graphics.setColor(0);
            Game.drawRect(Game.graphics, barX, barY, 30, 5);
        }
    }

    /**
     * Разводит игрока и актёра по собственному хитбоксу.
     */
    private void pushFromHitBox(boolean b)
    {
        resolveBlockCollision(b, bounds);
    }

    /**
     * Выталкивание при пересечении хитбокса игрока с прямоугольником b. При !a сдвигается
     * игрок (по направлению его движения) и пересчитывается камера; при a сдвигается сам
     * актёр, если на новом месте есть опора и нет стены.
     */
    private void resolveBlockCollision(boolean a, int[] b)
    {
        // rectB starts as a copy of the player's bounds.
        Entity.rectB[0] = OpcodeRewriter.instance2.bounds[0];
        Entity.rectB[2] = OpcodeRewriter.instance2.bounds[2];
        Entity.rectB[1] = OpcodeRewriter.instance2.bounds[1];
        Entity.rectB[3] = OpcodeRewriter.instance2.bounds[3];
        int boxCenter = centerXOf(b);
        int playerCenter = (OpcodeRewriter.instance2.bounds[0] + OpcodeRewriter.instance2.bounds[2]) >> 1;
        // A zero-width box never pushes anything.
        if (b[0] != b[2])
        {
            int dx = OpcodeRewriter.instance2.anchorX - OpcodeRewriter.instance2.posX;
            // If the player moved farther since anchorX than the box is wide, rectB is stretched
            // back to anchorX so the move cannot skip over the box.
            if (Math.abs(dx) > (b[2] - b[0]))
            {
                if (OpcodeRewriter.instance2.isReversed())
                {
                    Entity.rectB[2] = OpcodeRewriter.instance2.anchorX;
                }
                else
                {
                    Entity.rectB[0] = OpcodeRewriter.instance2.anchorX;
                }
            }
            if (Entity.overlaps(b, Entity.rectB))
            {
                if (!a)
                {
                    // Player moving right on the left half, or coming from the left edge. If its
                    // anchor is already past the right edge, it is placed right of the box.
                    // Otherwise it gets an impulse, is pushed back left of the box and stopped.
                    if ((playerCenter <= boxCenter || (OpcodeRewriter.instance2.anchorX != OpcodeRewriter.instance2.posX && OpcodeRewriter.instance2.anchorX <= b[0] + 1))
                        && OpcodeRewriter.instance2.deltaX > 0)
                    {
                        if (OpcodeRewriter.instance2.anchorX >= b[2] - 1)
                        {
                            OpcodeRewriter.instance2.setPosX(OpcodeRewriter.instance2.posX + (b[2] - OpcodeRewriter.instance2.bounds[0]));
                        }
                        else
                        {
                            OpcodeRewriter.instance2.applyImpulse(256);
                            OpcodeRewriter.instance2.setPosX(OpcodeRewriter.instance2.posX - (OpcodeRewriter.instance2.bounds[2] - b[0]));
                            OpcodeRewriter.instance2.clearVelocityX();
                        }
                        // The camera target must be recomputed after the player is moved.
                        instance.computeCameraTarget(0);
                        return;
                    }
                    else if ((playerCenter >= boxCenter || (OpcodeRewriter.instance2.anchorX != OpcodeRewriter.instance2.posX && OpcodeRewriter.instance2.anchorX >= b[2] - 1))
                        && OpcodeRewriter.instance2.deltaX < 0)
                    {
                        if (OpcodeRewriter.instance2.anchorX <= b[0] + 1)
                        {
                            OpcodeRewriter.instance2.setPosX(OpcodeRewriter.instance2.posX - (OpcodeRewriter.instance2.bounds[2] - b[0]));
                        }
                        else
                        {
                            OpcodeRewriter.instance2.applyImpulse(256);
                            OpcodeRewriter.instance2.setPosX(OpcodeRewriter.instance2.posX + (b[2] - OpcodeRewriter.instance2.bounds[0]));
                            OpcodeRewriter.instance2.clearVelocityX();
                        }
                        instance.computeCameraTarget(0);
                        return;
                    }
                }
                else if (a)
                {
                    // In push-the-actor mode the actor moves by the overlap. The probe point is
                    // 2560 farther, so there is margin before a wall or ledge.
                    int checkX = playerCenter <= boxCenter
                        ? posX + (OpcodeRewriter.instance2.bounds[2] - b[0]) + 2560
                        : posX - (b[2] - OpcodeRewriter.instance2.bounds[0]) - 2560;
                    // The actor moves only if feet and head height are free and there is ground
                    // below; otherwise nothing changes.
                    if (Game.tileAt(checkX, posY) < 9
                        && Game.tileAt(checkX, posY + 256) >= 9
                        && Game.tileAt(checkX, bounds[1]) < 9)
                    {
                        if (playerCenter <= boxCenter)
                        {
                            setPosX(posX + (OpcodeRewriter.instance2.bounds[2] - b[0]));
                            return;
                        }
                        else
                        {
                            setPosX(posX - (b[2] - OpcodeRewriter.instance2.bounds[0]));
                            return;
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }
    }

    /** Вызывает Game.drawRegion с параметрами stats[2..5]. */
    private void drawHealthGauge()
    {
        Game.drawRegion(stats[2], stats[3], stats[4], stats[5]);
    }

    /** Вызывает Game.drawRegion с параметрами stats[6..9]. */
    private void drawSecondaryGauge()
    {
        Game.drawRegion(stats[6], stats[7], stats[8], stats[9]);
    }
}
