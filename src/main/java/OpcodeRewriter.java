public final class OpcodeRewriter
    extends Actor
    implements CodeVisitor
{
    // Builds the collision box around the current position, shaped by kind and action.
    private void setBounds(int box[], int kind, int action)
    {
        // A null box means the actor's own bounds, and -86065491 for kind or action means the
        // inherited current value.
        if(box == null)
            box = bounds;
        if(kind == -86065491)
            kind = super.kind;
        if(action == -86065491)
            action = super.action;
        Entity.normalizeBox(box);
        int dx = Sound.dirComponentX(dirX, dirY);
        int dy = Sound.dirComponentY(dirX, dirY);
        if(facingLeft())
        {
            dx = -dx;
            dy = -dy;
        }
        // The box starts as a zero-size point at the facing-adjusted offset; each case then widens
        // it. Index 0 is left, 1 is top, 2 is right and 3 is bottom, with y growing downward. The
        // common case gives 18 px wide by 58 px above the anchor, and flipped lowers the top by 8
        // to 50.
        box[0] = dx;
        box[1] = dy;
        box[2] = dx;
        box[3] = dy;
        switch(kind)
        {
        case 1:
            switch(action)
            {
            case 0:
                // If initHitBox() is false or flipped is set, control falls through into default.
                if(initHitBox() && !flipped)
                {
                    box[0] -= 9;
                    box[1] -= 58;
                    box[2] += 2;
                    box[3] += 0;
                    break;
                }
            default:
                if(flipped)
                    box[1] += 8;
                // This path returns with the box normalized but not widened, and applyBox is not
                // called.
                if(action == 97 && dirX == 201)
                {
                    Entity.normalizeBox(box);
                    return;
                }
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;

            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 65:
            case 85:
            case 86:
            case 198: 
            case 199: 
            case 200: 
            case 201: 
            case 202: 
            case 203: 
                if(flipped)
                    box[1] += 16;
                box[0] -= 9;
                box[1] -= 35;
                box[2] += 9;
                box[3] += 0;
                break;

            case 102:
                if(flipped)
                    box[1] += 8;
                // This box lies wholly 25..43 px to one side, and these offsets are not mirrored
                // by facing.
                box[0] += 25;
                box[1] -= 58;
                box[2] += 43;
                box[3] += 0;
                break;
            }
            break;

        case 2:
            if(flipped)
                box[1] += 8;
            switch(action)
            {
            case 61:
                box[0] -= 9;
                box[1] -= 46;
                box[2] += 9;
                box[3] += 0;
                break;

            default:
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        case 3:
            if(flipped)
            {
                box[1] += 8;
                if(action == 156)
                    box[1] += 8;
            } else
            if(action == 156)
                box[1] += 14;
            switch(action)
            {
            // This box extends 58 px below the anchor instead of above it.
            case 169:
                box[0] -= 7;
                box[1] += 0;
                box[2] += 7;
                box[3] += 58;
                break;

            default:
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        case 4:
            switch(action)
            {
            case 149: 
            case 151: 
            case 152: 
                if(flipped)
                    box[1] += 8;
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;

            default:
                if(flipped)
                    box[3] -= 8;
                box[0] -= 9;
                // Default for kind 4 spans 22..72 px below the anchor; flipped trims the bottom by
                // 8.
                box[1] += 22;
                box[2] += 9;
                box[3] += 72;
                break;
            }
            break;

        case 7:
            switch(action)
            {
            case 193: 
                if(flipped)
                    box[1] += 8;
                box[0] -= 9;
                box[1] -= 75;
                box[2] += 9;
                box[3] -= 8;
                break;

            default:
                if(flipped)
                    box[1] += 8;
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        case 9:
            if(flipped)
                box[1] += 8;
            switch(action)
            {
            case 54:
            case 55:
                box[0] -= 9;
                box[1] -= 30;
                box[2] += 9;
                box[3] += 0;
                break;

            case 56:
            case 57:
                box[0] -= 9;
                box[1] -= 10;
                box[2] += 9;
                box[3] += 10;
                break;

            case 130: 
            case 131: 
            case 132: 
            case 133: 
            case 134: 
                box[0] -= 9;
                box[1] += 0;
                box[2] += 9;
                box[3] += 58;
                break;

            default:
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        case 11:
            if(flipped)
                box[1] += 8;
            switch(action)
            {
            case 221: 
            case 222: 
                box[0] -= 9;
                box[1] += 10;
                box[2] += 9;
                box[3] += 68;
                break;

            case 223: 
            case 224: 
            case 225: 
                box[0] -= 9;
                box[1] -= 35;
                box[2] += 9;
                box[3] += 0;
                break;

            default:
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        case 12:
            switch(action)
            {
            case 28:
                if(flipped)
                    box[1] += 16;
                box[0] -= 9;
                box[1] -= 35;
                box[2] += 9;
                box[3] += 0;
                break;

            default:
                if(flipped)
                    box[1] += 8;
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] += 0;
                break;
            }
            break;

        default:
            if(flipped)
                box[1] += 8;
            box[0] -= 9;
            box[1] -= 58;
            box[2] += 9;
            box[3] += 0;
            break;
        }
        applyBox(box);
    }

    /**
     * Velocities are in fixed point with 8 fraction bits, and a cell is 20 px (5120). 4864 is 19
     * px, so below it one step stays under a cell and the stored neighbour tiles are enough.
     * Faster steps walk every cell crossed.
     */
    private boolean touchesTileType(int tileType)
    {
        if(velY <= 4864 && velX <= 4864)
        {
            // The blocked sides count only when the actor moves on both axes; a zero velocity on
            // either axis ignores them.
            if((blockedLeft != tileType && blockedRight != tileType || velX == 0 || velY == 0) && currentStance != tileType && height != tileType && gravity != tileType && jumpCount != tileType && Engine.tileAtPixel(posX, posY) != tileType)
                return false;
        } else
        {
            // Fast movement: check every cell crossed since the anchor point.
            int map[] = Entity.cellsBetween(anchorX >> 8, anchorY >> 8, posX >> 8, posY >> 8);
            for(int i = 1; i <= map[0]; i++)
            {
                // Each cell is packed as column << 16 | row, and map[0] holds the count.
                int x = map[i] >> 16;
                int y = map[i] & 0xffff;
                if(Engine.tileAtCell(x, y) == tileType)
                    return true;
            }

            return false;
        }
        return true;
    }

    // Only slope tiles of type 7 are checked, whatever tileType is passed.
    private boolean alignSlope(int pixelX, int tileType)
    {
        // Probes the top, centre and bottom of the box in one column, and all three must be type
        // 7.
        if(Engine.tileAtPixel(pixelX, bounds[1]) == 7 && Engine.tileAtPixel(pixelX, getCenterY()) == 7 && Engine.tileAtPixel(pixelX, bounds[3]) == 7)
            return true;
        return false;
    }

    private boolean applyDrag()
    {
        // Left edge, centre and right edge are tried in that order; any one full column is enough.
        return alignSlope(bounds[0], 7) || alignSlope(getCenterX(), 7) || alignSlope(bounds[2], 7);
    }

    private void snapVertical(boolean flag)
    {
        // Facing right targets one cell past the aligned position; otherwise it targets one pixel
        // before it.
        if(facingRight())
            seekPath(Actor.alignToTile(posX) + 5120, bounds[0]);
        else
            seekPath(Actor.alignToTile(posX) - 256, bounds[2]);
        clamp(0);
        if(flag)
            settleOnFloor();
    }

    private boolean checkTileMatch(int offsetX, int offsetY, boolean checkLeft, boolean checkRight, int targetTile)
    {
        // An unchecked side counts as matching, so with neither side checked this returns true.
        boolean leftOk = !checkLeft;
        boolean rightOk = !checkRight;
        if(checkLeft && Engine.tileAtPixel(bounds[0] + offsetX, bounds[1] + offsetY) == targetTile)
            leftOk = true;
        if(checkRight && Engine.tileAtPixel(bounds[2] + offsetX, bounds[1] + offsetY) == targetTile)
            rightOk = true;
        return leftOk && rightOk;
    }

    private boolean computeDrag(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, offsetY, true, false, 0);
    }

    private boolean onStateChanged(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, offsetY, false, true, 0);
    }

    private boolean bounceOffWall(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, 0, true, false, 5);
    }

    private boolean rightEdgeOnTypeFive(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, 0, false, true, 5);
    }

    private boolean clampSpeed()
    {
        int eyeY = bounds[1] - 10;
        int bodyY = bounds[1];
        // footY is one cell (5120) below eyeY; x1 and x2 probe one pixel (256) outside each side.
        int footY = (bounds[1] - 10) + 5120;
        if(height == 24 || Engine.tileAtPixel(posX, eyeY) == 24 || Engine.tileAtPixel(posX, footY) == 24)
        {
            int x1 = bounds[0] - 256;
            int x2 = bounds[2] + 256;
            boolean leftHit = Engine.tileAtPixel(x1, eyeY) == 24 || Engine.tileAtPixel(x1, bodyY) == 24;
            boolean rightHit = Engine.tileAtPixel(x2, eyeY) == 24 || Engine.tileAtPixel(x2, bodyY) == 24;
            if(leftHit && rightHit)
            {
                setPosition(4, 147);
                return true;
            }
            // Floor cells on both sides are only checked while moving horizontally.
            if(moveX != 0)
            {
                boolean floorLeft = Engine.tileAtPixel(x1, footY) == 24;
                boolean floorRight = Engine.tileAtPixel(x2, footY) == 24;
                if(floorLeft && floorRight)
                {
                    setPosition(4, 147);
                    return true;
                }
            }
        }
        return clearChild2();
    }

    private boolean clearChild2()
    {
        if(applyEffect(0x4000))
            return false;
        boolean onHazard = false;
        for(int probe = 0; probe < 2; probe++)
        {
            int x = probe != 0 ? (facingLeft() ? bounds[0] : bounds[2]) : posX;
            int y = bounds[1] + 2560;
            onHazard = Actor.isTypeFive(Engine.tileAtPixel(x, y));
            // Sweeping applies only after at least one cell of vertical travel while falling (velY
            // > 0).
            boolean jumpBuffer = Math.abs(posY - anchorY) < 5120;
            if(jumpBuffer || velY <= 0)
                continue;
            // sampleY starts at the box top as it was at the anchor, then steps one cell (5120)
            // down to the current top. A fall of three cells is sampled at every cell crossed, not
            // only at the end.
            for(int sampleY = anchorY + (bounds[1] - posY); sampleY <= bounds[1]; sampleY += 5120)
                if(Actor.isTypeFive(Engine.tileAtPixel(x, sampleY + 2560)))
                    onHazard = true;

        }

        // Type-five tiles at the centre or leading edge take priority (180) over the centre-only
        // type 3/5 check below (171).
        if(onHazard)
        {
            setPosition(5, 180);
            return true;
        }
        boolean verticalHazard = Actor.isTypeThreeOrFive(Engine.tileAtPixel(posX, bounds[1] + 2560));
        boolean jumpBuffer = Math.abs(posY - anchorY) < 5120;
        if(!jumpBuffer && velY > 0)
        {
            for(int sampleY = anchorY + (bounds[1] - posY); sampleY <= bounds[1]; sampleY += 5120)
                if(Actor.isTypeThreeOrFive(Engine.tileAtPixel(posX, sampleY + 2560)))
                    verticalHazard = true;

        }
        if(verticalHazard)
        {
            setPosition(5, 171);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean clearPrimary()
    {
        if(!applyEffect(0x80000))
            return false;
        // With facing right, this probes the back edge and one cell further behind. Here x holds
        // the row one pixel below the bottom edge.
        int checkX = facingRight() ? bounds[0] : bounds[2];
        int engageX = facingRight() ? bounds[0] - 5120 : bounds[2] + 5120;
        int x = bounds[3] + 256;
        int mid = Engine.tileAtPixel(checkX, x);
        int engaged = Engine.tileAtPixel(engageX, x);
        if(mid == 21 || engaged == 21)
            return true;
        return false;
    }

    private boolean fadeChildren()
    {
        boolean loweredRow = false;
        // The row is taken half a cell above the box top, and col is half a cell beyond the
        // grabbing edge.
        int row = (bounds[1] - 2560) / 5120 + 1;
        // Action 63 grabs on the side opposite to facing.
        boolean grabLeft = action == 63 ? facingRight() : facingLeft();
        int col;
        int facingCol;
        int forwardCol;
        int backwardCol;
        int checkCol;
        if(grabLeft)
        {
            col = (bounds[0] - 2560) / 5120;
            facingCol = col + 1;
            forwardCol = col - 1;
            backwardCol = col - 2;
        } else
        {
            col = (bounds[2] + 2560) / 5120;
            facingCol = col - 1;
            forwardCol = col + 1;
            backwardCol = col + 2;
        }
        checkCol = Engine.tileAtCell(col, row);
        if(action == 19 || action == 20 || action == 21 || action == 22 || action == 17 || action == 18)
        {
            row--;
            checkCol = Engine.tileAtCell(col, row);
        }
        // A tile below 18 means nothing to hold here, so the next row down is tried; the second
        // branch below depends on this.
        if(checkCol < 18)
        {
            row++;
            loweredRow = true;
        }
        int tileType = Engine.tileAtCell(col, row);
        if(tileType == 21 || tileType == 23 || tileType == 25 || tileType == 35)
        {
            // Any solid tile (9 or more) around the ledge blocks the grab.
            if(Engine.tileAtCell(col, row - 1) >= 9 || Engine.tileAtCell(facingCol, row) >= 9 || Engine.tileAtCell(facingCol, row - 1) >= 9 || Engine.tileAtCell(forwardCol, row - 1) >= 18 || Engine.tileAtCell(facingCol, row + 1) >= 9 || Engine.tileAtCell(facingCol, row + 2) >= 9)
                return false;
            if(tileType == 25)
            {
                // + binds tighter than <<, so this is (col * 20 + 20) << 8. For col 3 it gives 80
                // px, and the 6 px inset variant gives 74 px.
                if(grabLeft)
                    moveToX(col * 20 + 20 << 8);
                else
                    moveToX(col * 20 << 8);
                setPosition(3, 163);
            } else
            {
                if(grabLeft)
                    moveToX(col * 20 + 20 - 6 << 8);
                else
                    moveToX(col * 20 + 6 << 8);
                if(action != 63)
                    setPosition(1, 100);
                else
                    setPosition(1, 101);
            }
            // This puts the actor one pixel above the ledge row's top.
            moveToY(row * 20 - 1 << 8);
            clearAllMotion();
            return true;
        }
        if(!loweredRow || tileType != 20 || kind != 1)
            return false;
        int b0 = Engine.tileAtCell(col, row);
        int b1 = Engine.tileAtCell(forwardCol, row);
        int b2 = Engine.tileAtCell(backwardCol, row);
        if(b0 >= 20 && b1 >= 20 && b2 >= 20 || b0 >= 20 && b1 == 0 && b2 == 0)
        {
            clearAllMotion();
            if(grabLeft)
                moveToX(col * 20 + 20 - 6 << 8);
            else
                moveToX(col * 20 + 6 << 8);
            moveToY(row * 20 - 1 << 8);
            if(b1 == 0)
                setPosition(1, 9);
            else
            if(action != 63)
                setPosition(1, 100);
            else
                setPosition(1, 101);
            return true;
        }
        // The position changes here, yet false is still returned.
        if(b0 >= 20 && b1 >= 20 && b2 == 0)
        {
            setPosition(1, 10);
            return false;
        } else
        {
            return false;
        }
    }

    private boolean canDropOverGap()
    {
        // This goes on only when moving in the facing direction.
        if((moveX >= 0 || !facingLeft()) && (moveX <= 0 || !facingRight()))
            return false;
        int col = moveX >= 0 ? bounds[2] / 5120 + 1 : bounds[0] / 5120 - 1;
        int r1 = bounds[1] / 5120;
        int r2 = bounds[3] / 5120;
        for(int r = r1; r <= r2; r++)
        {
            int type = Engine.tileAtCell(col, r);
            // Every row the box spans in the next column must be 20 or above and not 24 or 29.
            if(type < 20 || type == 24 || type == 29)
                return false;
        }

        return true;
    }

    private boolean canDropBelow()
    {
        int col = facingLeft() ? bounds[0] / 5120 - 1 : bounds[2] / 5120 + 1;
        int r1 = bounds[1] / 5120;
        int r2 = bounds[3] / 5120;
        for(int r = r1; r <= r2; r++)
        {
            int type = Engine.tileAtCell(col, r);
            if(type < 20 || type == 24)
                return false;
        }

        return true;
    }

    private static boolean isPassableType(int tileType)
    {
        return tileType == 20 || tileType == 29;
    }

    private boolean tryStepUp()
    {
        int leftCol = bounds[0] / 5120;
        int rightCol = bounds[2] / 5120;
        int topRow = bounds[1] / 5120;
        int bottomRow = bounds[3] / 5120;
        // For a box inside one column, this first tries the window shifted one cell left, then one
        // cell right. Both flanking columns must be passable (20 or 29) on every row.
        if(leftCol == rightCol)
        {
            leftCol--;
            boolean passable = true;
            for(int r = topRow; r <= bottomRow; r++)
                if(!isPassableType(Engine.tileAtCell(leftCol - 1, r)) || !isPassableType(Engine.tileAtCell(rightCol + 1, r)))
                    passable = false;

            if(!passable)
            {
                leftCol++;
                rightCol++;
                for(int r = topRow; r <= bottomRow; r++)
                    if(!isPassableType(Engine.tileAtCell(leftCol - 1, r)) || !isPassableType(Engine.tileAtCell(rightCol + 1, r)))
                        return false;

            }
        } else
        {
            for(int r = topRow; r <= bottomRow; r++)
                if(!isPassableType(Engine.tileAtCell(leftCol - 1, r)) || !isPassableType(Engine.tileAtCell(rightCol + 1, r)))
                    return false;

        }
        // The X position lands on the left edge of rightCol's cell.
        moveToX(rightCol * 5120);
        return true;
    }

    private boolean placeAtEdge(int cells[], boolean pinX, boolean pinLeft, boolean pinRight)
    {
        // The search starts at index 2, skipping the first cell of the path; types below 9 are
        // skipped.
        for(int i = 2; i <= cells[0]; i++)
        {
            int col = cells[i] >> 16;
            int row = cells[i] & 0xffff;
            int type = Engine.tileAtCell(col, row);
            if(type < 9)
                continue;
            int px = col * 20;
            int py = row * 20;
            if(Actor.isHazard(type) && !pinX)
            {
                // A hazard hit without pinX centres the actor in the cell (+10 px).
                px += 10;
                py += 10;
            } else
            {
                // Otherwise the actor is placed so the leading edge sits at a fixed offset in the
                // hit cell. With col 4 and posX 9 px left of the right edge, px = 80 + 1 - 9 = 72.
                if(velX >= 0)
                    px += 1 + (posX - bounds[2] >> 8);
                else
                    px += (20 - 2) + (posX - bounds[0] >> 8);
                if(pinX)
                {
                    if(velY >= 0)
                        py += 1 + (posY - bounds[3] >> 8);
                    else
                        py += (20 - 2) + (posY - bounds[1] >> 8);
                } else
                {
                    py += 1 + (posY - bounds[3] >> 8);
                }
            }
            // pinLeft moves X and pinRight moves Y.
            if(pinLeft)
                moveToX(px << 8);
            if(pinRight)
                moveToY(py << 8);
            return true;
        }

        return false;
    }

    private int height;
    private int currentStance;
    private int gravity;
    private int jumpCount;
    private int blockedLeft;
    private int blockedRight;
    private boolean flipped;
}
