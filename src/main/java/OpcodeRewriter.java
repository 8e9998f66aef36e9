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
        Entity.clearBox(box);
        int dx = frames.anchorX(animId, frame);
        int dy = frames.anchorY(animId, frame);
        if(isFacingLeft())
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
                // If isEngaged() is false or flipped is set, control falls through into default.
                if(isEngaged() && !flipped)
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
                // This path returns with the box normalized but not widened, and updateBounds is not
                // called.
                if(action == 97 && animId == 201)
                {
                    Entity.clearBox(box);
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
        updateBounds(box);
    }

    /**
     * Velocities are in fixed point with 8 fraction bits, and a cell is 20 px (5120). 4864 is 19
     * px, so below it one step stays under a cell and the stored neighbour tiles are enough.
     * Faster steps walk every cell crossed.
     */
    private boolean touchesTileType(int tileType)
    {
        if(Math.abs(velY) <= 4864 && Math.abs(velX) <= 4864)
        {
            // The blocked sides count only when the actor moves on both axes; a zero velocity on
            // either axis ignores them.
            if((floorTileLeft != tileType && floorTileRight != tileType || velX == 0 || velY == 0) && floorTile != tileType && headTile != tileType && sideTileLeft != tileType && sideTileRight != tileType && Engine.tileAt(posX, posY) != tileType)
                return false;
        } else
        {
            // Fast movement: check every cell crossed since the anchor point.
            int map[] = Entity.segmentCells(anchorX >> 8, anchorY >> 8, posX >> 8, posY >> 8);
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
    private boolean isLadderColumn(int pixelX, int tileType)
    {
        // Probes the top, centre and bottom of the box in one column, and all three must be type
        // 7.
        if(Engine.tileAt(pixelX, bounds[1]) == 7 && Engine.tileAt(pixelX, getCenterY()) == 7 && Engine.tileAt(pixelX, bounds[3]) == 7)
            return true;
        return false;
    }

    private boolean touchesLadder()
    {
        // Left edge, centre and right edge are tried in that order; any one full column is enough.
        return isLadderColumn(bounds[0], 7) || isLadderColumn(getCenterX(), 7) || isLadderColumn(bounds[2], 7);
    }

    private void stepToNextColumn(boolean settle)
    {
        // Facing right targets one cell past the aligned position; otherwise it targets one pixel
        // before it.
        if(isFacingRight())
            snapX(Actor.alignToTile(posX) + 5120, bounds[0]);
        else
            snapX(Actor.alignToTile(posX) - 256, bounds[2]);
        updateBox(0);
        if(settle)
            settleOnFloor();
    }

    private boolean checkTileMatch(int offsetX, int offsetY, boolean checkLeft, boolean checkRight, int targetTile)
    {
        // An unchecked side counts as matching, so with neither side checked this returns true.
        boolean leftOk = !checkLeft;
        boolean rightOk = !checkRight;
        if(checkLeft && Engine.tileAt(bounds[0] + offsetX, bounds[1] + offsetY) == targetTile)
            leftOk = true;
        if(checkRight && Engine.tileAt(bounds[2] + offsetX, bounds[1] + offsetY) == targetTile)
            rightOk = true;
        return leftOk && rightOk;
    }

    private boolean leftEdgeOnEmpty(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, offsetY, true, false, 0);
    }

    private boolean rightEdgeOnEmpty(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, offsetY, false, true, 0);
    }

    private boolean leftEdgeOnTypeFive(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, 0, true, false, 5);
    }

    private boolean rightEdgeOnTypeFive(int offsetX, int offsetY)
    {
        return checkTileMatch(offsetX, 0, false, true, 5);
    }

    private boolean tryHangFromBarOrLedge()
    {
        int eyeY = bounds[1] - 10;
        int bodyY = bounds[1];
        // footY is one cell (5120) below eyeY; x1 and x2 probe one pixel (256) outside each side.
        int footY = (bounds[1] - 10) + 5120;
        if(headTile == 24 || Engine.tileAt(posX, eyeY) == 24 || Engine.tileAt(posX, footY) == 24)
        {
            int x1 = bounds[0] - 256;
            int x2 = bounds[2] + 256;
            boolean leftHit = Engine.tileAt(x1, eyeY) == 24 || Engine.tileAt(x1, bodyY) == 24;
            boolean rightHit = Engine.tileAt(x2, eyeY) == 24 || Engine.tileAt(x2, bodyY) == 24;
            if(leftHit && rightHit)
            {
                setState(4, 147);
                return true;
            }
            // Floor cells on both sides are only checked while moving horizontally.
            if(deltaX != 0)
            {
                boolean floorLeft = Engine.tileAt(x1, footY) == 24;
                boolean floorRight = Engine.tileAt(x2, footY) == 24;
                if(floorLeft && floorRight)
                {
                    setState(4, 147);
                    return true;
                }
            }
        }
        return tryHangFromLedge();
    }

    private boolean tryHangFromLedge()
    {
        if(hasPendingFlag(0x4000))
            return false;
        boolean foundLedgeCorner = false;
        for(int probe = 0; probe < 2; probe++)
        {
            int x = probe != 0 ? (isFacingLeft() ? bounds[0] : bounds[2]) : posX;
            int y = bounds[1] + 2560;
            foundLedgeCorner |= Actor.isLedgeCornerTile(Engine.tileAt(x, y));
            // Sweeping applies only after at least one cell of vertical travel while falling (velY
            // > 0).
            boolean movedLessThanCell = Math.abs(posY - anchorY) < 5120;
            if(movedLessThanCell || velY <= 0)
                continue;
            // sampleY starts at the box top as it was at the anchor, then steps one cell (5120)
            // down to the current top. A fall of three cells is sampled at every cell crossed, not
            // only at the end.
            for(int sampleY = anchorY + (bounds[1] - posY); sampleY <= bounds[1]; sampleY += 5120)
                if(Actor.isLedgeCornerTile(Engine.tileAt(x, sampleY + 2560)))
                    foundLedgeCorner = true;

        }

        // Ledge corner tiles at the centre or leading edge take priority (180) over the centre-only
        // ledge tile check below (171).
        if(foundLedgeCorner)
        {
            setState(5, 180);
            return true;
        }
        boolean foundLedgeTile = Actor.isAnyLedgeTile(Engine.tileAt(posX, bounds[1] + 2560));
        boolean movedLessThanCell = Math.abs(posY - anchorY) < 5120;
        if(!movedLessThanCell && velY > 0)
        {
            for(int sampleY = anchorY + (bounds[1] - posY); sampleY <= bounds[1]; sampleY += 5120)
                if(Actor.isAnyLedgeTile(Engine.tileAt(posX, sampleY + 2560)))
                    foundLedgeTile = true;

        }
        if(foundLedgeTile)
        {
            setState(5, 171);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean canGrabLedgeBehind()
    {
        if(!hasPendingFlag(0x80000))
            return false;
        // With facing right, this probes the back edge and one cell further behind. Here belowY
        // holds the row one pixel below the bottom edge.
        int backX = isFacingRight() ? bounds[0] : bounds[2];
        int behindX = isFacingRight() ? bounds[0] - 5120 : bounds[2] + 5120;
        int belowY = bounds[3] + 256;
        int backTile = Engine.tileAt(backX, belowY);
        int behindTile = Engine.tileAt(behindX, belowY);
        if(backTile == 21 || behindTile == 21)
            return true;
        return false;
    }

    private boolean tryClimbOntoLedge()
    {
        boolean loweredRow = false;
        // The row is taken half a cell above the box top, and col is half a cell beyond the
        // grabbing edge.
        int row = (bounds[1] - 2560) / 5120 + 1;
        // Action 63 grabs on the side opposite to facing.
        boolean grabLeft = action == 63 ? isFacingRight() : isFacingLeft();
        int col;
        int facingCol;
        int forwardCol;
        int backwardCol;
        int checkTile;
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
        checkTile = Engine.tileAtCell(col, row);
        if(action == 19 || action == 20 || action == 21 || action == 22 || action == 17 || action == 18)
        {
            row--;
            checkTile = Engine.tileAtCell(col, row);
        }
        // A tile below 18 means nothing to hold here, so the next row down is tried; the second
        // branch below depends on this.
        if(checkTile < 18)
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
                    setPosX(col * 20 + 20 << 8);
                else
                    setPosX(col * 20 << 8);
                setState(3, 163);
            } else
            {
                if(grabLeft)
                    setPosX(col * 20 + 20 - 6 << 8);
                else
                    setPosX(col * 20 + 6 << 8);
                if(action != 63)
                    setState(1, 100);
                else
                    setState(1, 101);
            }
            // This puts the actor one pixel above the ledge row's top.
            setPosY(row * 20 - 1 << 8);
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
                setPosX(col * 20 + 20 - 6 << 8);
            else
                setPosX(col * 20 + 6 << 8);
            setPosY(row * 20 - 1 << 8);
            if(b1 == 0)
                setState(1, 9);
            else
            if(action != 63)
                setState(1, 100);
            else
                setState(1, 101);
            return true;
        }
        // The position changes here, yet false is still returned.
        if(b0 >= 20 && b1 >= 20 && b2 == 0)
        {
            setState(1, 10);
            return false;
        } else
        {
            return false;
        }
    }

    private boolean canDropOverGap()
    {
        // This goes on only when moving in the facing direction.
        if((deltaX >= 0 || !isFacingLeft()) && (deltaX <= 0 || !isFacingRight()))
            return false;
        int col = deltaX >= 0 ? bounds[2] / 5120 + 1 : bounds[0] / 5120 - 1;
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
        int col = isFacingLeft() ? bounds[0] / 5120 - 1 : bounds[2] / 5120 + 1;
        int r1 = bounds[1] / 5120;
        int r2 = bounds[3] / 5120;
        // A block of 20 or more (low cover, ledges) in the next column over the box's height
        // leaves no room; the bar 24 does not count.
        for(int r = r1; r <= r2; r++)
        {
            int type = Engine.tileAtCell(col, r);
            if(type >= 20 && type != 24)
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
        setPosX(rightCol * 5120);
        return true;
    }

    private boolean placeAtEdge(int cells[], boolean pinX, boolean applyX, boolean applyY)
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
            if(Actor.isSlope(type) && !pinX)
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
            // applyX moves X and applyY moves Y.
            if(applyX)
                setPosX(px << 8);
            if(applyY)
                setPosY(py << 8);
            return true;
        }

        return false;
    }

    private int headTile;
    private int floorTile;
    private int sideTileLeft;
    private int sideTileRight;
    private int floorTileLeft;
    private int floorTileRight;
    private boolean flipped;


		static OpcodeRewriter hero;
		private Actor targetCursor;
		private Actor lockOnMarker;
		static Animation animationA;
		static Animation animationB;
		private boolean needsVerticalSnap;
		private boolean hitWallLeft;
		private boolean hitWallRight;
		private boolean actionsBlocked;
		int activeSlot;
		int emoteId;

	private void resolveTileCollisions(boolean force) {
		// 4864 is 19 << 8, just under one 20-unit tile, with 8 fraction bits. A move or drift from
		// the anchor this large triggers edge placement.
		boolean farX = Math.abs(deltaX) >= 4864 || Math.abs(getCenterX() - anchorX) >= 4864;
		boolean farY = Math.abs(deltaY) >= 4864 || Math.abs(this.posY - anchorY) >= 4864;
		if (farX || farY) {
			boolean specialY = farY
					&& (this.typeId == HERO) && (this.kind == 2) && (this.deltaY < 0);
			boolean farLeft = farX && this.deltaX < 0;
			boolean farRight = farX && this.deltaX > 0;
			boolean useBounds = (farLeft || farRight) && !farY;
			// The tx/ty values are a rectangle in whole units (>> 8 drops the fraction bits),
			// spanning from the anchor to the current position.
			int tx0 = (anchorX + this.getCenterX() - this.posX) >> 8;
			int tx1 = ((useBounds ? (farLeft ? this.bounds[0] : this.bounds[2])
					: this.getCenterX())) >> 8;
			int tyT = ((specialY && this.deltaY < 0)
					? (anchorY + this.bounds[1] - this.posY) : anchorY) >> 8;
			int tyB = ((specialY && this.velY < 0)
					? this.bounds[1] : this.posY) >> 8;
			// When pushed sideways only, the rectangle is raised by one tile (5120 = 20 << 8) less
			// one unit (256).
			if (useBounds) {
				tyT = anchorY - 5120 + 256 >> 8;
				tyB = this.posY - 5120 + 256 >> 8;
			}
			// If a purely horizontal placement fails, it is retried with the bottom at the centre
			// row, then at the top row, but only where that probe hits a tile id of 9 or more.
			if (!placeAtEdge(Entity.segmentCells(tx0, tyT, tx1, tyB),
					specialY, farX, farY)
					&& farX && !farY) {
				if (Engine.tileAt(
						this.posX,
						this.getCenterY()) >= 9) {
					placeAtEdge(Entity.segmentCells(tx0, tyT
									+ (this.posY - this.getCenterY() >> 8),
							tx1, this.getCenterY() >> 8), false, farX,
							false);
				} else if (Engine.tileAt(
						this.posX,
						this.bounds[1]) >= 9) {
					placeAtEdge(Entity.segmentCells(tx0, tyT
									+ (this.bounds[1] - this.posY >> 8),
							tx1, this.bounds[1] >> 8), true, farX,
							false);
				}
			}
		}
		// This call also refreshes bounds, headTile, floorTile, floorTileLeft, floorTileRight and
		// needsVerticalSnap, so it must come before needsVerticalSnap is read below.
		int floorLift = probeFloor();
		int row = this.bounds[1] >> 8;
		boolean hitL = false;
		boolean hitR = false;
		int leftTile = 0;
		int rightTile = 0;
		// tiles just above the top edge and just below the bottom edge
		int zT = Engine.tileAt(
				this.posX,
				this.bounds[1] - 256);
		int tileBelow = Engine.tileAt(
				this.posX,
				this.bounds[3] + 256);
		if (needsVerticalSnap) {
			if (tileBelow >= 9 && this.velY >= 0) {
				this.setPosY(this.posY - floorLift);
				if (this.velY <= 0) {
					this.velY >>= 1;
				}
			} else if (zT >= 9 && zT != 23
					&& zT != 24 && zT != 28 && !this.fitsUnderLowCover()) {
				this.setPosY(this.posY
						+ ((20 - (row - 1) % 20) << 8));
				if (this.velY <= 0) {
					this.velY >>= 1;
				}
			}
		}

		// Bounds must be recomputed after the vertical moves, because the column scan reads them.
		this.updateBox(0);
		// leftX and rightX are the tile columns one unit outside the left and right edges. The rows
		// run from the top down to 10 units above the bottom (lastRow).
		int leftX = (this.bounds[0] >> 8) - 1;
		int rightX = (this.bounds[2] >> 8) + 1;
		row = this.bounds[1] >> 8;
		int lastRow = (this.bounds[3] >> 8) - 10;
		int pushLeft = 0;
		int pushRight = 0;

		// scan the tile columns beside the left and right edges, one tile row at a time
		while (row <= lastRow) {
			int zTl;
			if ((zTl =
					Engine.tileAtPixel(leftX, row)) > leftTile) {
				leftTile = zTl;
				if (zTl >= 9 && !Actor.isSlope(leftTile) && zTl != 23
						&& zTl != 24) {
					if (zTl == 28) {
						if (!this.fitsUnderLowCover()) {
							hitL = true;
						}
					} else {
						hitL = true;
					}
				}
			}

			if ((zT =
					Engine.tileAtPixel(rightX, row)) > rightTile) {
				rightTile = zT;
				if (zT >= 9 && !Actor.isSlope(rightTile)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.fitsUnderLowCover()) {
							hitR = true;
						}
					} else {
						hitR = true;
					}
				}
			}

			// Hits on both sides are discarded while another row remains, so the scan stops only
			// on a one-sided contact or on the last row.
			if (hitL == hitR && hitL && row + 20 <= lastRow) {
				hitR = hitL = false;
				leftTile = rightTile = 0;
			}

			if (hitL || hitR) {
				// Push-out distances: pushLeft is how far rightX sits into its tile, and pushRight is
				// the room left in leftX's tile. For example, leftX = 47 gives 20 - 67 % 20 - 1 = 12
				// units.
				pushLeft = rightX % 20 << 8;
				pushRight = 20 - (leftX + 20) % 20 - 1 << 8;
				break;
			}

			row += 20;
		}

		// Wide HERO actors (39 units or more across) also test one tile inward, toward their
		// horizontal motion, on the row before the scan stopped. A hit there adds a tile (+20) to
		// the push.
		if (this.typeId == HERO && this.bounds[2] - this.bounds[0] >> 8 >= 39) {
			if (!hitL && this.velX < 0) {
				zT = Engine.tileAtPixel(leftX + 20,
						row - 20);
				leftTile = zT;
				if (zT >= 9 && !Actor.isSlope(leftTile)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.fitsUnderLowCover()) {
							hitL = true;
							pushRight = 20 - (leftX + 20) % 20 - 1 + 20 << 8;
						}
					} else {
						hitL = true;
						pushRight = 20 - (leftX + 20) % 20 - 1 + 20 << 8;
					}
				}
			}

			if (!hitR && this.velX > 0) {
				zT = Engine.tileAtPixel(rightX - 20,
						row - 20);
				rightTile = zT;
				if (zT >= 9 && !Actor.isSlope(rightTile)
						&& zT != 23 && zT != 24) {
					if (zT == 28) {
						if (!this.fitsUnderLowCover()) {
							hitR = true;
							pushLeft = rightX % 20 + 20 << 8;
						}
					} else {
						hitR = true;
						pushLeft = rightX % 20 + 20 << 8;
					}
				}
			}

			// If both sides still hit, only the side being moved toward is kept. At zero velocity
			// both stay set and are dropped below.
			if (hitL && hitR) {
				hitL &= this.velX <= 0;
				hitR &= this.velX >= 0;
			}
		}

		// Kind 4 is never pushed sideways. Equal flags (both or neither) mean no correction.
		if (this.kind != 4) {
			if (hitL == hitR) {
				hitR = hitL = false;
			} else if (this.velX <= 0) {
				if (hitL) {
					this.setPosX(
							this.posX
									+ pushRight + 256);
					floorLift = probeFloor();
					if (needsVerticalSnap && tileBelow >= 9) {
						this.setPosY(this.posY - floorLift);
					}
				} else {
					this.setPosX(this.posX
							- pushLeft - 256);
					floorLift = probeFloor();
					if (needsVerticalSnap && tileBelow >= 9) {
						this.setPosY(this.posY - floorLift);
					}
				}
			} else if (hitR) {
				this.setPosX(this.posX
						- pushLeft - 256);
				floorLift = probeFloor();
				if (needsVerticalSnap && tileBelow >= 9) {
					this.setPosY(this.posY - floorLift);
				}
			} else {
				this.setPosX(
						this.posX
								+ pushRight + 256);
				floorLift = probeFloor();
				if (needsVerticalSnap && tileBelow >= 9) {
					this.setPosY(this.posY - floorLift);
				}
			}
		}

		this.updateBox(0);
		// The highest tile ids seen on each side end up in sideTileLeft and sideTileRight.
		this.floorTile = tileBelow;
		this.sideTileLeft = leftTile;
		this.sideTileRight = rightTile;
		this.hitWallLeft = hitL;
		this.hitWallRight = hitR;
	}

	/**
	 * Returns how far, with 8 fraction bits, to raise the actor so it rests on the floor tile. It
	 * also stores the probed tile ids and sets needsVerticalSnap. Kind 2 gets 0 while moving up or still.
	 */
	private int probeFloor() {
		this.updateBox(0);
		int yOff = 0;
		int topY = this.bounds[1];
		int bottomY = this.bounds[3] + 256;
		if (this.flipped && (this.action == 19 || this.action == 20
				|| this.action == 21 || this.action == 22
				|| this.action == 198 || this.action == 199
				|| this.action == 200 || this.action == 202
				|| this.action == 201 || this.action == 203
				|| this.action == 65 || this.action == 85
				|| this.action == 86 || this.action == 17
				|| this.action == 18)) {
			// For these actions while flipped, the head probe is one tile higher.
			topY = this.bounds[1] - 5120;
		}

		this.needsVerticalSnap =
				this.deltaY != 0;
		int top =
				Engine.tileAt(this.posX, topY);
		int tt =
				Engine.tileAt(this.posX, topY + 5120);
		int mid =
				Engine.tileAt(this.posX, bottomY);
		int bt =
				Engine.tileAt(this.posX,
						bottomY - 5120);
		Engine.tileAt(this.posX,
				bottomY + 5120);
		int lt =
				Engine.tileAt(this.posX - 5120,
						bottomY);
		int rt =
				Engine.tileAt(this.posX + 5120,
						bottomY);
		this.headTile = top;
		this.floorTile = mid;
		this.floorTileLeft =
				lt;
		this.floorTileRight =
				rt;
		if (this.kind == 2 && this.velY <= 0) {
			return 0;
		}
		// Only floor ids above 9 give an offset.
		if (mid >= 9 && mid != 9) {
			yOff =
					(bottomY % 5120) >> 8;
			if (top >= 9 && tt >= 9) {
				this.needsVerticalSnap = false;
			} else if (bt >= 9) {
				yOff += 20;
				mid = bt;
			}

			int mod = (this.posX >> 8) % 20;
			// slope tiles: raise the offset by the height of the slope at this column
			if (mid >= 14 && mid <= 17) {
				int num = (this.posX >> 8) % 20;
				if (mid != 14) {
					if (mid == 15) {
						num += 20;
					} else if (mid == 16) {
						num = 40 - num;
					} else if (mid == 17) {
						num = 20 - num;
					}
				}

				// The rise is half the column value. For example, tile 16 at column 5 gives num
				// 35, a rise of 17 units.
				yOff -= num >> 1;
				this.needsVerticalSnap = true;
			} else if (mid == 12 && this.velY >= 0) {
				yOff -= 20 - (20 - mod);
				this.needsVerticalSnap = true;
			} else if (mid == 13 && this.velY >= 0) {
				yOff -= 20 - mod;
				this.needsVerticalSnap = true;
			}
		}
		return yOff << 8;
	}

	/**
	 * True for a live target flagged 8 that is in front of this actor, while this actor is not in
	 * front of it, within 40 units across (10240) and 20 units vertically.
	 */
	final boolean canBackAttack(Actor other) {
		if (!other.isDead() && other.hasFlag(8) && this.kind != 8
				&& this.action != 107 && other.isInFrontOf(this)
				&& !this.isInFrontOf(other)) {
			if (Math.abs(other.posX
					- this.posX) < 10240
					&& Math.abs(other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean isReadyForDropTakedown(Actor other) {
		return this.links[0] == other
				&& this.action == 90;
	}

	final boolean canTakeDownFromCover(Actor other) {
		if (!other.isDead() && other.hasFlag(128) && other.kind != 1 && this.action != 107) {
			if (Math.abs(other.posX
					- this.posX) < 5120
					&& Math.abs(other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean spawnChild(Actor other) {
		if (!other.isDead() && other.hasFlag(32) && other.isInFrontOf(this) && this.action == 169) {
			if (Math.abs(other.posX
					- this.posX) < 10240
					&& Math.abs(other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	final boolean canTakeDownFromCarrier(Actor other) {
		if (!other.isDead() && other.hasFlag(16) && this.action == 127) {
			if (Math.abs(other.posX
					- this.posX) < 15360
					&& Math.abs(other.posY
					- this.posY) < 15360) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only targets to the right count, from 0 to 40 units away exclusive.
	 */
	final boolean canPush(Actor other) {
		if (!other.isDead() && other.hasFlag(256) && other.kind != 1 && other.posX
				- this.posX > 0 && other.posX
				- this.posX < 10240) {
			if (Math.abs(other.posY
					- this.posY) < 5120) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The effect actor is created once and reused. It is placed 40 units (0x2800) beyond the
	 * facing edge.
	 */
	private int showTargetCursor(int flags) {
		if (this.actionsBlocked) {
			return 0;
		} else {
			// the lookup may replace the current target, so it is restored afterwards
			Actor savedTarget = this.links[0];
			int res =
					this.findTargetByFlags(2);
			this.links[0] = savedTarget;
			if ((res & 2) != 0) {
				int eX = this.bounds[0] - 0x2800;
				int eY = this.getCenterY();
				if (this.isFacingRight()) {
					eX = this.bounds[2] + 0x2800;
				}

				if (this.targetCursor == null) {
					this.targetCursor = Actor.createCursor(0,
							0, 0);
				}

				this.targetCursor.show();
				this.targetCursor.moveTo(eX, eY);
				this.targetCursor.setAnimation(55,
						-1);
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Angles use a 256-step circle, with 128 facing left. Slot 3 accepts ±74 steps on either side.
	 * Other slots accept ±42 and first reject targets behind the actor.
	 */
	private boolean isInAimCone(Entity tar) {
		if (this.activeSlot != 3) {
			boolean facingOk = this.isFacingLeft()
					? this.posX - tar.posX >= 0
					: this.posX - tar.posX <= 0;
			if (!facingOk) {
				return false;
			}
		}

		int angle = Engine.angleOf(
				tar.posX - this.posX, tar.posY - this.posY);
		int halfArc = this.activeSlot == 3 ? 74 : 42;
		if (this.isFacingLeft()) {
			return angle >= 128 - halfArc
					&& angle <= halfArc + 128;
		}
		int signed = angle > 128
				? angle - 256
				: angle;
		return signed >= -halfArc
				&& signed <= halfArc;
	}

	private void beginAim() {
		this.vars[31] = 25;
		this.vars[30] = 0;
		if (this.activeSlot == 2) {
			// Slot 2 uses half the speed of the other slots.
			this.vars[33] = 3840;
			this.vars[34] = 3840;
		} else {
			this.vars[33] = 7680;
			this.vars[34] = 7680;
		}

		this.vars[35] = 215;
		this.vars[32] = 25;
		this.vars[36] = 5376;
		this.raiseFlag(8);
	}

	private void fireShot(int unitId) {
		this.getAnchorPoint(Entity.scratchPoint, 1);
		if (!Entity.isEmptyBox(Entity.scratchPoint)) {
			int[] velocity = Entity.scratchVector;
			int[] pos = Entity.scratchPoint;
			// speed interpolated between vars[33] and vars[34] by vars[30] / vars[31]
			int speed = this.vars[33]
					+ (this.vars[34] - this.vars[33])
					* this.vars[30] / this.vars[31];
			if (this.links[0] != null && this.vars[30] > this.vars[31]) {
				Actor trg = this.links[0];
				this.vars[37] =
						Engine.angleOf(trg.getCenterX() - pos[0],
								trg.getCenterY() - pos[1]);
			}

			// The heading jitters around vars[37] by vars[36] >> 8. With 5376 that is ±21
			// steps.
			int minAngle = this.vars[37]
					- (this.vars[36] >> 8);
			int maxAngle = this.vars[37]
					+ (this.vars[36] >> 8);
			this.vars[37] = Engine.randomRange(
					minAngle, maxAngle + 1);
			// Angles run 0 = right, 64 = down: sin(quarterTurn - angle), the cosine, gives the x
			// component and sin(angle) the y component.
			velocity[0] = speed * Engine.sin(Engine.rightAngle
					- this.vars[37]);
			velocity[0] =
					Engine.unscale(velocity[0]);
			velocity[1] = speed
					* Engine.sin(
					this.vars[37]);
			velocity[1] =
					Engine.unscale(velocity[1]);
			int spawnFlags = 2;
			if (this.vars[30] >= this.vars[31]) {
				// Once vars[30] reaches vars[31], bit 524288 is added to the spawn flags.
				spawnFlags = 524290;
			}

			Engine.playSound(25);
			// While spawnLock is set, the sound plays but no unit is made.
			if (Entity.spawnLock == 0) {
				Actor.createUnit(Entity.scratchPoint[0],
						Entity.scratchPoint[1], Entity.scratchVector[0],
						Entity.scratchVector[1], 0, unitId,
						orientation & 1, spawnFlags,
						false, this);
			}

		}
	}

	/**
	 * Sets links[0] to the nearest candidate that passes isInAimCone, measured to this actor's
	 * top centre. Each later pass replaces the choice only at a strictly smaller distance. The
	 * lockOnMarker marker is shown only for slot 3.
	 */
	private void chooseTarget() {
		boolean needTarget = false;
		if (this.emoteId == 1
				&& (this.kind == 1
				|| this.action == 218)
				&& this.action != 74) {
			needTarget = true;
		} else {
			switch (this.activeSlot) {
				case 1:
				case 2:
					if (this.action == 0
							|| this.action == 12
							|| this.action == 15
							|| this.action == 1
							|| this.action == 2
							|| this.action == 3
							|| this.action == 4
							|| this.action == 18
							|| this.action == 19
							|| this.action == 224
							|| this.action == 78
							|| this.action == 81
							|| this.action == 137
							|| this.action == 229) {
						needTarget = true;
					}
					break;
				case 3:
					if (this.action == 0
							|| this.action == 12
							|| this.action == 15
							|| this.action == 2
							|| this.action == 3
							|| this.action == 4
							|| this.action == 18
							|| this.action == 73) {
						needTarget = true;
					}
					break;
				default:
					break;
			}
		}

		if (!needTarget) {
			if (this.lockOnMarker != null && this.lockOnMarker.isShown()) {
				boolean stopSecondary = true;
				if (this.activeSlot == 3) {
					if (this.action == 73) {
						stopSecondary = false;
					}
				} else if (this.activeSlot == 2) {
					if (this.action == 83
							|| this.action == 84
							|| this.action == 85
							|| this.action == 86) {
						stopSecondary = false;
					}
				} else if (this.activeSlot == 1
						&& (this.action == 77
						|| this.action == 78
						|| this.action == 79
						|| this.action == 80
						|| this.action == 81
						|| this.action == 82
						|| this.action == 136
						|| this.action == 137
						|| this.action == 138)) {
					stopSecondary = false;
				}

				if (stopSecondary) {
					this.lockOnMarker.sendEvent(2006, -1, null);
					this.lockOnMarker.hide();
				}
			}

		} else {
			int minDist = CodeVisitor.MAX_DISTANCE;
			// Cleared first, so a failed search leaves no old target.
			this.links[0] = null;

			int i;
			for (i = 0; i < Entity.entityCount; ++i) {
				Entity unit = Entity.entities[i];
				boolean needMelee = this.activeSlot == 3 && unit.typeId == EFFECT
						&& unit.params[7] == 19
						&& ((Actor) unit).action == 1 && unit.isShown();
				if (this.activeSlot == 2 && unit.typeId == EFFECT
						&& (unit.params[7] == 9
						|| unit.params[7] == 11)
						&& ((Actor) unit).action == 1) {
					needMelee = true;
				}

				if (this.activeSlot == 1 && unit.typeId == WALKER
						&& unit.hasFlag(4)
						&& ((Actor) unit).action != 8) {
					needMelee = true;
				}

				if (needMelee && this.isInAimCone(Entity.entities[i])
						&& this.emoteId == 0) {
					Actor candidate = (Actor) Entity.entities[i];
					int distF = Entity.distance(
							Actor.centerXOf(candidate.bounds),
							Actor.centerYOf(candidate.bounds),
							Actor.centerXOf(this.bounds),
							this.bounds[1]);
					if (distF < minDist) {
						minDist = distF;
						this.links[0] = (Actor) Entity.entities[i];
					}
				}
			}

			if (this.links[0] == null
					&& this.activeSlot == 2) {
				for (i = 0; i < Entity.entityCount; ++i) {
					Entity unit = Entity.entities[i];
					boolean needRanged =
							this.activeSlot == 2 && unit.typeId == HANG_RING;
					if (needRanged && this.isInAimCone(Entity.entities[i])) {
						Actor candidate = (Actor) Entity.entities[i];
						int distF =
								Entity.distance(Actor.centerXOf(candidate.bounds),
										Actor.centerYOf(candidate.bounds),
										Actor.centerXOf(this.bounds),
										this.bounds[1]);
						if (distF < minDist) {
							minDist = distF;
							this.links[0] = (Actor) Entity.entities[i];
						}
					}
				}
			}

			if (this.links[0] == null
					&& (this.activeSlot == 3
					|| this.activeSlot == 1 || this.emoteId == 1)) {
				Actor mob;
				// The mobs, bosses and props arrays are read until the first null.
				for (i = 0; (mob = (Actor) Entity.enemies[i]) != null; ++i) {
					int distF;
					if (!mob.isDead()
							&& Entity.boxesOverlap(mob.bounds, Actor.viewBox)
							&& this.isInAimCone(mob)
							&& (distF =
							Entity.distance(Actor.centerXOf(mob.bounds),
									Actor.centerYOf(mob.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						minDist = distF;
						this.links[0] = mob;
					}
				}

				Actor boss;
				for (i = 0; (boss = (Actor) Entity.bosses[i]) != null; ++i) {
					int distB;
					if (boss.getHealth() > 0
							&& Entity.boxesOverlap(
							boss.bounds,
							Actor.viewBox)
							&& this.isInAimCone(
							boss)
							&& (distB =
							Entity.distance(Actor.centerXOf(
									boss.bounds),
									Actor.centerYOf(
											boss.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						minDist = distB;
						this.links[0] = boss;
					}
				}

				if (Engine.isFlagSet(131072)
						&& Actor.eventCounter == 0
						&& this.activeSlot == 3) {
					Actor prop;
					for (i = 0; (prop = (Actor) Entity.props[i]) != null; ++i) {
						int distAo;
						if (prop.params[6] == 6
								&& prop.action == 1
								&& Entity.boxesOverlap(
										prop.bounds,
										Actor.viewBox)
								&& this.isInAimCone(
								prop)
								&& (distAo =
								Entity.distance(Actor.centerXOf(
										prop.bounds),
										Actor.centerYOf(
												prop.bounds),
										Actor.centerXOf(this.bounds),
										this.bounds[1])) < minDist) {
							minDist = distAo;
							this.links[0] = prop;
						}
					}

					// The blocking mob is considered only if nothing else was found.
					int distAo;
					if (this.links[0] == null
							&& Actor.blockingMob != null
							&& (Actor.blockingMob.action == 4
							|| Actor.blockingMob.action == 3)
							&& Entity.boxesOverlap(
							Actor.blockingMob.bounds,
							Actor.viewBox)
							&& this.isInAimCone(
							Actor.blockingMob)
							&& (distAo =
							Entity.distance(Actor.centerXOf(
									Actor.blockingMob.bounds),
									Actor.centerYOf(
											Actor.blockingMob.bounds),
									Actor.centerXOf(this.bounds),
									this.bounds[1])) < minDist) {
						this.links[0] = Actor.blockingMob;
					}
				}
			}

			if (this.links[0] != null
					&& this.activeSlot == 3) {
				if (this.lockOnMarker == null) {
					this.lockOnMarker =
							this.spawnAt(102,
									15, 23);
					this.lockOnMarker.setLayer(12);
					this.lockOnMarker.setLayer(220);
				}

				this.lockOnMarker.show();
				this.lockOnMarker.sendEvent(2006, -1, this.links[0]);
			} else {
				if (this.lockOnMarker != null) {
					this.lockOnMarker.hide();
				}

			}
		}
	}

	/**
	 * Result bits are checked in a fixed priority and the first match wins. Some return their bit,
	 * others change state and return 0.
	 */
	final int tryContextAction(int flags) {
		if (this.actionsBlocked) {
			return 0;
		}
		if (this.hasPendingFlag(16777216)) {
			// -262145 is ~262144, so bit 262144 is removed from the request.
			flags &= -262145;
		}

		int res = 0;
		// Slots 1 and 2 search only when one of the bits 4, 16, 32, 64, 128 or 256 is set.
		if (this.activeSlot != 1
				&& this.activeSlot != 2
				|| (flags & 32) != 0
				|| (flags & 64) != 0
				|| (flags & 4) != 0
				|| (flags & 256) != 0
				|| (flags & 128) != 0
				|| (flags & 16) != 0) {
			res = this.findTargetByFlags(flags);
		}

		if ((res & 2097152) != 0) {
			return 2097152;
		}
		if ((res & 8) != 0) {
			if (this.links[0].hasFlag(512)) {
				this.setState(88);
			} else {
				this.setState(87);
			}

			return 8;
		}
		if ((res & 64) != 0) {
			this.setState(9, 124);
		} else if ((res & 65536) != 0) {
			return 65536;
		} else if ((res & 128) != 0) {
			this.setState(203);
		} else if ((res & 2) != 0) {
			this.setState(9, 120);
			return 2;
		} else if ((res & 32) != 0) {
			this.setState(211);
		} else if ((res & 4) != 0) {
			this.setState(2, 105);
		} else if ((res & 131072) != 0) {
			this.setState(1, 98);
			return 131072;
		} else if ((res & 16) != 0) {
			this.setState(9, 129);
		} else if ((res & 262144) != 0) {
			return 262144;
		} else if ((res & 524288) != 0) {
			return 524288;
		} else if ((res & 256) != 0) {
			this.setState(10, 108);
			return 256;
		} else if ((res & 1048576) != 0) {
			this.setState(74);
		} else if ((flags & 1) != 0) {
			if (this.emoteId == 1) {
				this.setState(74);
			} else if (this.activeSlot == 0) {
				this.setState(67);
			} else if (this.activeSlot == 2) {
				this.setState(83);
			} else if (this.activeSlot == 3) {
				this.chooseTarget();
				this.setState(73);
			} else if (this.activeSlot == 1) {
				this.setState(77);
			}
		}

		return 0;
	}

	/**
	 * Mode bit 1 prefers the smaller horizontal distance. Mask 3 then prefers a candidate that is
	 * not waiting over a waiting current target, which can override the distance choice.
	 */
	private void pickNearer(Actor candidate, int searchMode) {
		if (this.links[0] == null) {
			this.links[0] = candidate;
		} else {
			if ((searchMode & 1) != 0
					&& Math.abs(this.links[0].posX - this.posX) > Math.abs(candidate.posX
					- this.posX)) {
				this.links[0] = candidate;
			}

			if ((searchMode & 3) != 0
					&& this.links[0].isWaiting()
					&& !candidate.isWaiting()) {
				this.links[0] = candidate;
			}
		}
	}

   private boolean dirty;
   Actor carried;
   private boolean targetingDisabled;
   private boolean ducking;
   boolean fallen;
   int activeFlags;
   int pendingFlags;
   // speed steps per frame, indexed by action - 67
   private static byte[][] moveTables = {{0}, {0}, {0, 0, 0, 14, -2}, {0, 0, 0, 6, 1, 1, 1, 3, 0},
         {0, 0, 8, 2, 13, 1, 10, 0, 0}, {0, 0, 10, 0, 12, 4, 5, 6, 0}};
   Animation animation;
   private boolean slotChanged = false;
   int charges;
   int chargesEarned;
   boolean canFire;
   /**
    * Each slot's flags are kept in the low two bits of its byte. Only bits 1 and 2 are tested.
    */
   public static byte[] slotFlags = {3, 3, 3, 3};
   private static int slotHudOpen;
   public static boolean slotHudShown;
   static int beatTimer;
   static int pulseFlag;

   /**
    * Each set bit in flags adds one test per entity, in the fixed order below. The result is the
    * bit of the last test that matched, across all entities, and 0 when none did or while targetingDisabled.
    * found is never reset, so a match from an earlier entity stays unless a later one overrides
    * it.
    */
   private int findTargetByFlags(int flags) {
      if (this.targetingDisabled) {
         return 0;
      } else {
         // Cleared first, so a target from an earlier call does not remain when nothing matches
         // this time.
         this.links[0] = null;
         int mode = flags == 2097152 ? 1 : 3;
         int found = 0;

         Actor other;
         for (int index = 0; (other = (Actor)Entity.entities[index]) != null; index++) {
            boolean match = false;
            if ((flags & 65536) != 0) {
               if (!other.isDead()
                  && other.typeId != 35
                  && other.action != 18
                  && other.action != 48
                  && other.isInFrontOf(this)
                  && Math.abs(other.posX - this.posX) < 20480
                  && Math.abs(other.posY - this.posY) < 5120
                  && other.getHealth() <= other.getMaxHealth() >> 2) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 65536;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 8) != 0) {
               if (this.canBackAttack(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 8;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 64) != 0) {
               if (!other.isDead()
                  && other.hasFlag(64)
                  && Math.abs(other.posX - this.posX) < 7680
                  && other.posY - this.posY < 20480
                  && other.posY - this.posY > 7680) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 64;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 128) != 0) {
               if (this.canTakeDownFromCover(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 128;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 32) != 0) {
               if (this.spawnChild(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 32;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 4) != 0) {
               if (!other.isDead()
                  && other.hasFlag(4)
                  && Math.abs(other.posX - this.posX) < 7680
                  && other.posY - this.posY < 15360
                  && other.posY - this.posY > 7680) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 4;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x20000) != 0) {
               if (!other.isDead()
                  && other.action == 48
                  && other.vars[0] == other.phase
                  && other.posY - this.posY < 20480
                  && other.isInFrontOf(this)
                  && this.isInFrontOf(other)) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 131072;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 2) != 0) {
               if (!other.isDead()
                  && this.activeSlot == 0
                  && other.hasFlag(2)
                  && other.posY - this.posY > 25600
                  && Math.abs(other.posX - this.posX) < 5120) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 2;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 16) != 0 && this.canTakeDownFromCarrier(other)) {
               match = true;
            }

            if (match) {
               this.pickNearer(other, mode);
               found = 16;
               if (mode == 0) {
                  return found;
               }
            }

            match = false;
            if ((flags & 0x40000) != 0) {
               if (!other.isDead()
                  && !other.isWaiting()
                  && Math.abs(other.posX - this.posX) < 25600
                  && Math.abs(other.posY - this.posY) < 10240
                  && other.isInFrontOf(this)
                  && ((this.isFacingLeft() && !this.hitWallLeft) || (this.isFacingRight() && !this.hitWallRight))) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 262144;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x80000) != 0) {
               if (!other.isDead() && other.isInFrontOf(this) && Math.abs(other.posY - this.posY) < 10240) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 524288;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 256) != 0 && this.canPush(other)) {
               match = true;
            }

            if (match) {
               this.pickNearer(other, mode);
               found = 256;
               if (mode == 0) {
                  return found;
               }
            }

            match = false;
            if ((flags & 0x100000) != 0) {
               if (this.emoteId == 1 && !other.isDead() && other.isInFrontOf(this)) {
                  int angle = Engine.angleOf(other.posX - this.posX, other.posY - this.posY);
                  if (this.isFacingRight()) {
                     // The right-facing window wraps through zero, so it is the union of both
                     // ends.
                     match = angle >= 234 || angle <= 21;
                  } else {
                     match = angle >= 106 && angle <= 149;
                  }
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 1048576;
                  if (mode == 0) {
                     return found;
                  }
               }
            }

            match = false;
            if ((flags & 0x200000) != 0) {
               if (!other.isDead()
                  && other.isInFrontOf(this)
                  && Math.abs(other.posX - this.posX) < 51200
                  && Math.abs(other.posX - this.posX) > 15360
                  && Math.abs(other.posY - this.posY) < 5120) {
                  match = true;
               }

               if (match) {
                  this.pickNearer(other, mode);
                  found = 2097152;
                  if (mode == 0) {
                     return found;
                  }
               }
            }
         }

         return found;
      }
   }

   private int notifyMatchingUnits() {
      this.fillFrameBox(Entity.queryArea, 1);
      int[] area = Entity.queryArea;
      if (Entity.isEmptyBox(area)) {
         return 0;
      } else {
         boolean answered = false;
         int index = 0;

         Actor other;
         while ((other = (Actor)Entity.entities[index]) != null) {
            if (Entity.boxesOverlap(other.bounds, area)) {
               // Entity.reply is read straight after each send, before the next entity can
               // overwrite it. Every overlapping entity is messaged, even after one has answered
               // 2015.
               other.sendEvent(2001, 94 + Engine.hitDamageBonus, this);
               if (Entity.reply == 2015) {
                  answered = true;
               }
            }

            index++;
         }

         if (answered) {
            return 2015;
         } else {
            return 0;
         }
      }
   }

   private boolean hasAdjacentTarget(boolean unused) {
      int index = 0;

      Actor other;
      // The targets are the enemies: a prop or a zone beside the hero is none.
      while ((other = (Actor)Entity.enemies[index]) != null) {
         if (!other.isWaiting()) {
            // With flag 131072 set, one non-waiting entity that this actor is not facing ends the
            // search with false.
            if (this.hasFlag(131072) && !this.isInFrontOf(other)) {
               return false;
            }

            if (other.isInFrontOf(this) && this.isInFrontOf(other)) {
               // horizontal gap between the facing edges of both bounds
               int gap = other.getCenterX() > this.getCenterX()
                  ? other.bounds[0] - this.bounds[2]
                  : this.bounds[0] - other.bounds[2];
               // Depth must be within 20 units (5120) either way.
               if (Math.abs(gap) <= 25600 && Engine.between(this.posY, other.posY - 5120, other.posY + 5120)) {
                  return true;
               }
            }
         }

         index++;
      }

      return false;
   }

   private static boolean anyUnitActive() {
      int index = 0;

      Actor unit;
      while ((unit = (Actor)Entity.units[index]) != null) {
         if (unit.action != 0) {
            return true;
         }

         index++;
      }

      return false;
   }

   private int pickFinisherAction() {
      // A SOLDIER target starts the random range at 70, and other types start it at 71.
      return this.links[0].typeId == SOLDIER ? 70 + Engine.randomRange(0, 3) : 70 + 1 + Engine.randomRange(0, 2);
   }

   private void setPositionFromTarget() {
      this.fillFrameBox(Entity.targetArea, 2);
      if (!Entity.isEmptyBox(Entity.targetArea)) {
         this.setFlag(2);
         // Stores whole units, which drops the 8 fractional bits. Flag 2 marks whether vars[2]
         // and vars[3] hold a position.
         this.vars[2] = Entity.targetArea[0] >> 8;
         this.vars[3] = Entity.targetArea[1] >> 8;
      } else {
         this.clearFlag(2);
      }
   }

   private void drawBoundsTop() {
      Engine.drawLine(this.vars[2], this.vars[3], this.vars[4], this.vars[5]);
   }

   private void drawBoundsBottom() {
      Engine.drawLine(this.vars[16], this.vars[17], this.vars[18], this.vars[19]);
   }

   /**
    * Adds the rate in vars[10] to vars[5] and clamps at the limit in vars[7]. Returns true
    * once the limit is reached. For example, 90 + 20 with a limit of 100 stores 100 and returns
    * true.
    */
   private boolean advanceProgress() {
      this.vars[5] += this.vars[10];
      if (this.vars[5] < this.vars[7]) {
         return false;
      } else {
         this.vars[5] = this.vars[7];
         return true;
      }
   }

   private void startAttackAnim(int anim, int delay) {
      switch (anim) {
         case 78:
         case 81:
         case 137:
         case 229:
            if (anim == 78) {
               this.setAnim(158 + toQuadrant(this.vars[38]));
            } else {
               this.setAnim(139 + toQuadrant(this.vars[38]));
            }

            // In instant mode the hit is counted at once, and no move is started.
            if (Entity.instantMode) {
               this.raiseFlag(8);
            } else {
               this.setState(delay);
            }
            return;
         case 79:
            this.setAnimThen(167 + toQuadrant(this.vars[38]), delay);
            this.fireShot(0);
            return;
         case 82:
         case 138:
         case 230:
            this.setAnimThen(148 + toQuadrant(this.vars[38]), delay);
            this.fireShot(0);
            return;
         default:
            return;
      }
   }

   private void computeEndpoints(int speed, int angleA, int angleB) {
      // sin(quarterTurn - a) gives the cosine, the x part (angles run 0 = right, 64 = down), so
      // each endpoint lies speed away from the origin in vars[39] and vars[40], along angleA and angleB.
      this.vars[41] = speed * Engine.sin(Engine.rightAngle - angleA);
      this.vars[42] = speed * Engine.sin(angleA);
      this.vars[41] = this.vars[41] + this.vars[39];
      this.vars[42] = this.vars[42] + this.vars[40];
      this.vars[43] = speed * Engine.sin(Engine.rightAngle - angleB);
      this.vars[44] = speed * Engine.sin(angleB);
      this.vars[43] = this.vars[43] + this.vars[39];
      this.vars[44] = this.vars[44] + this.vars[40];
   }

   private void drawProjectileTrail() {
      Frame sprite = Engine.frames[44];

      // the second trail is skipped when both endpoints coincide
      for (int pass = 0; pass < 2 && (pass != 1 || this.vars[41] != this.vars[43] || this.vars[42] != this.vars[44]); pass++) {
         int startX = this.vars[39] >> 8;
         int startY = this.vars[40] >> 8;
         int endX = pass == 0 ? this.vars[41] >> 8 : this.vars[43] >> 8;
         int endY = pass == 0 ? this.vars[42] >> 8 : this.vars[44] >> 8;
         int total = this.vars[31];
         int elapsed = this.vars[30] > this.vars[31] ? this.vars[31] : this.vars[30];
         // Step size moves linearly from vars[45] to vars[46] as elapsed goes from 0 to total.
         // Elapsed is capped at total first, so the step never passes vars[46].
         int step = this.vars[45] + (this.vars[46] - this.vars[45]) * elapsed / total;
         int angle = Engine.angleOf(endX - startX, endY - startY);
         int stepX = step * Engine.sin(Engine.rightAngle - angle);
         int stepY = step * Engine.sin(angle);
         // Shift binds looser than minus, so this is (startX - cameraX) << 8: the screen offset
         // goes back into 8-bit fixed point for stepping.
         int dotX = startX - Actor.cameraX << 8;
         int dotY = startY - Actor.cameraY << 8;
         int targetX = endX - Actor.cameraX << 8;
         int targetY = endY - Actor.cameraY << 8;
         // Steps are counted along the axis with the larger per-dot step, so the count divides by
         // the larger component.
         boolean vertical = Math.abs(stepX) < Math.abs(stepY);
         int steps;
         if (vertical) {
            steps = (targetY - dotY) / stepY;
         } else {
            steps = (targetX - dotX) / stepX;
         }

         // Returns rather than skipping the pass, so an empty first trail also suppresses the
         // second.
         if (steps <= 0) {
            return;
         }

         // Spreads the fade over the steps, scaled by the time left. With total 10, elapsed 5 and
         // 6 steps, fadeStep is 768*5/10/6 = 64, so the last dot draws with frame offset 320 >> 8
         // = 1.
         int fadeStep = 768 * (total - elapsed) / total / steps;
         int fade = 0;

         do {
            int frame = Engine.frameCounter % sprite.frameCount(0);
            sprite.drawFrame(Engine.graphics, fade >> 8, frame, dotX >> 8, dotY >> 8, 0, 0, 0);
            dotX += stepX;
            dotY += stepY;
            fade += fadeStep;
         } while (vertical
            ? (stepY > 0 ? dotY < targetY : dotY > targetY)
            : (stepX > 0 ? dotX < targetX : dotX > targetX));
      }
   }

   private void updateSpeedFromTable() {
      int frame = this.frame;
      int speed = 0;
      // Valid only for actions 67 to 72, the six table rows. Frames past a row's end give speed 0.
      if (frame < moveTables[this.action - 67].length) {
         speed = moveTables[this.action - 67][frame];
      }

      if (this.isFacingLeft()) {
         speed = -speed;
      }

      // Converts to fixed point, so a table 14 becomes a velocity of 3584.
      speed <<= 8;
      this.velX = speed;
   }

   private void chooseStanceAnim() {
      int stance = this.floorTile;
      if (this.emoteId == 1) {
         this.setAnimation(238, -1);
      } else if (Actor.isLeftSlope(stance)) {
         if (this.isFacingRight()) {
            this.setAnimation(119, -1);
         } else if (this.isFacingLeft()) {
            this.setAnimation(118, -1);
         }
      } else if (Actor.isRightSlope(stance)) {
         if (this.isFacingRight()) {
            this.setAnimation(118, -1);
         } else if (this.isFacingLeft()) {
            this.setAnimation(119, -1);
         }
      } else if (this.isEngaged() && !this.flipped) {
         this.setAnimation(40, -1);
      } else {
         this.setAnimation(0, -1);
      }
   }

   public final void pushFromHitBox(boolean enable) {
      if (this.hasFlag(1048576)) {
         // Passes only when the requested state differs from flag 32. A repeat call with the same
         // value does nothing, so no message is sent twice.
         if ((!this.hasFlag(32) || !enable) && (this.hasFlag(32) || enable)) {
            if (enable) {
               Engine.adjustView(-1, -2, false);
               this.setFlag(32);
               if (this.hasFlag(524288)) {
                  this.clearFlag(524288);
               }

               // Enabling restores the value that the last disable saved into savedLayer.
               this.restoreLayer(this.savedLayer);
               this.setLayer(260);
               Engine.playSound(20);
            } else {
               Engine.adjustView(-3, -2, false);
               this.clearFlag(32);
               this.savedLayer = this.currentLayer();
            }

            for (int index = 0; index < Entity.entityCount; index++) {
               Entity entity;
               // WALKER needs flag 1, and SOLDIER needs params[16] equal to 5. On enable, a WALKER
               // is messaged only while active. On disable, every match gets 5010.
               if ((entity = Entity.entities[index]).typeId == WALKER && entity.hasFlag(1)
                  || entity.typeId == SOLDIER && entity.params[16] == 5) {
                  if (enable) {
                     if (entity.typeId == WALKER && entity.hasFlag(1)) {
                        if (entity.isActive()) {
                           entity.sendEvent(5009, 0, this);
                        }
                     } else {
                        entity.sendEvent(5009, 0, this);
                     }
                  } else {
                     entity.sendEvent(5010, 0, this);
                  }
               }
            }
         }
      }
   }

   final void updateCharges() {
      if (!this.flipped && !Engine.isOptionOn(65536)) {
         int earned = Engine.itemCount();
         if (Engine.isUnlocked(7)) {
            earned = Engine.entries.length;
         }

         // Four counted items earn one charge. With the unlock, every entry in Assets counts.
         earned /= 4;
         // chargesEarned only ever grows. Only the newly earned difference is added to charges, so a
         // charge spent is not refunded by a later call. For example, 9 items give 2; with chargesEarned
         // at 1, one charge is added.
         if (earned > this.chargesEarned) {
            int added = earned - this.chargesEarned;
            this.chargesEarned += added;
            this.charges += added;
         }
      } else {
         this.canFire = false;
      }
   }

   private boolean tryConsumeCharge(boolean force) {
      // Needs fire held or force, canFire set, and a charge left in charges.
      if ((Entity.fireHeld || force) && this.canFire && this.charges > 0) {
         this.charges--;
         this.setState(1, 99);
         return true;
      } else {
         return false;
      }
   }

   private static void markSlot(int slot, int mask) {
      slotFlags[slot] = (byte)(slotFlags[slot] | 3);
   }

   private static boolean isSlotFlagged(int slot, int mask) {
      return (slotFlags[slot] & mask) != 0;
   }

   private boolean hasAnySlot() {
      return this.countSlots() > 0;
   }

   private int countSlots() {
      int count = 0;

      for (int slot = 0; slot < 4; slot++) {
         // Counts a slot if either low bit is set.
         if (isSlotFlagged(slot, 3)) {
            count++;
         }
      }

      return count;
   }

   private void setStateIndex(int value) {
      this.vars[50] = value;
   }

   private void selectNextSlot() {
      if (this.hasAnySlot()) {
         this.activeSlot = this.nextFlaggedSlot(this.activeSlot, 0);
         this.animation.screenX = 30;
         this.animation.screenY = 63;
         this.animation.setAnimation(10, 1);
      }
   }

   public final void selectSlot(int slot, boolean notify) {
      // Only a slot with bit 1 can become active. Reselecting the current slot never sets
      // slotChanged.
      if (isSlotFlagged(slot, 1)) {
         if (this.activeSlot == slot) {
            notify = false;
         }

         this.activeSlot = slot;
      }

      if (notify) {
         this.slotChanged = true;
      }
   }

   /**
    * Starting after start, this returns the slot reached after skipping skip further slots with
    * bit 1 set, wrapping modulo 4. At least one slot must have bit 1 set for the search to end.
    */
   private int nextFlaggedSlot(int start, int skip) {
      int slot = start;

      do {
         slot = (slot + 1) % 4;

         while (!isSlotFlagged(slot, 1)) {
            slot = (slot + 1) % 4;
         }

         if (skip == 0) {
            return slot;
         }

         skip--;
      } while (true);
   }

   private void drawSlotIcons() {
      Frame sheet = this.animation.frames;
      int index = this.animation.frame;
      int baseX = this.animation.screenX;
      int baseY = this.animation.screenY;
      int slots = this.countSlots();

      for (int part = 0; part < sheet.partCount(index); part++) {
         int id = sheet.partId(index, part);
         int offsetX = sheet.partX(index, part);
         int offsetY = sheet.partY(index, part);
         if (id == 34) {
            sheet.draw(Engine.graphics, 34 + this.activeSlot, baseX + offsetX, baseY + offsetY, 0, 0, 0);
         } else if (id == 22 && slots >= 2 || id == 23 && slots >= 3 || id == 24 && slots == 4) {
            // parts 22 to 24 show the following flagged slots
            int next = this.nextFlaggedSlot(this.activeSlot, id - 22);
            sheet.draw(Engine.graphics, next + 38, baseX + offsetX, baseY + offsetY, 0, 0, 0);
         }
      }
   }

   public final void drawSlotHud() {
      if (!this.flipped) {
         // The slot icons draw only in debug mode, when the active slot has bit 2 and no overlay
         // timer is running.
         if (slotHudShown && isSlotFlagged(this.activeSlot, 2) && Engine.overlayTimer <= 0) {
            this.animation.stepAnimation(Engine.frameTime);
            if (isSlotFlagged(this.activeSlot, 3)) {
               this.drawSlotIcons();
               Engine.drawHudItem(13, Engine.stageIndex == 1 ? 2 : 1, 0, 0);
            } else {
               this.drawSlotIcons();
            }
         }
      }
   }

   private void initLevel(int entry) {
      if (Engine.isOptionOn(32768)) {
         this.flipped = true;
      } else {
         this.flipped = false;
      }

      // flipped also sets targetingDisabled, so findTargetByFlags returns 0 for the whole level.
      if (this.flipped) {
         this.targetingDisabled = true;
         this.fallen = true;
      } else {
         this.targetingDisabled = false;
         this.fallen = false;
      }

      this.ducking = false;
      // A level with flag 65536 skips all the setup below and only sets state 13.
      if ((Engine.stageFlags[Engine.stageIndex] & 65536) != 0) {
         this.setState(13, 240);
      } else {
         this.resetState();
         this.setState(1, 0);
         this.setLayer(0);
         this.clearAllMotion();
         this.anchorX = this.posX;
         this.anchorY = this.posY;
         this.dirty = false;
         // These animations are static and created once, then shared by every later call.
         if (animationA == null) {
            animationA = new Animation();
            animationA.setFrames(Engine.frames[16]);
            animationA.setAnimation(0, -1);
         }

         if (animationB == null) {
            animationB = new Animation();
         }

         this.targetCursor = null;
         this.lockOnMarker = null;
         this.canFire = false;
         this.setHitTimer(0);
         if (entry == -1) {
            this.idleTime = 0;
            if (Engine.isOptionOn(128)) {
               this.setFlag(1048576);
            }

            slotHudOpen = 0;
            int slot = 0;

            // Option bits 8 to 11 map to slots 0 to 3 in order.
            for (int bit = 8; bit <= 11; bit++) {
               if (Engine.isOptionOn(1 << bit)) {
                  markSlot(slot, 3);
               } else {
                  slotFlags[slot] = (byte)(slotFlags[slot] & ~3);
               }

               slot++;
            }

            if (this.animation == null) {
               this.animation = new Animation();
               this.animation.setFrames(Engine.frames[7]);
               this.animation.screenX = 30;
               this.animation.screenY = 63;
            }

            // The closing animation plays only if a slot was active before the reset.
            if (this.activeSlot != -1) {
               this.animation.setAnimation(9, 1);
            }

            // Reset to -1 so selectNextSlot starts its search at (-1 + 1) % 4 = 0, the first flagged
            // slot.
            this.activeSlot = -1;
            this.selectNextSlot();
            if (Engine.isOptionOn(4096)) {
               Entity.setGlobalFlag(2);
            } else {
               Entity.clearGlobalFlag(2);
            }

            if (Engine.isOptionOn(8192)) {
               Entity.setGlobalFlag(1024);
            } else {
               Entity.clearGlobalFlag(1024);
            }

            Actor.resetCamera();
            // Starts at one charge. updateCharges then adds only what items earn above that.
            this.charges = 1;
            this.chargesEarned = 1;
            this.updateCharges();
         }

         if (Engine.gameMode == 1) {
            if (Engine.checkMode()) {
               // With healthBonus 0, this gives 448*70/100 = 313, and the 50 percent case gives
               // 224.
               this.setMaxHealth((448 + Engine.healthBonus) * 70 / 100);
            } else {
               this.setMaxHealth((448 + Engine.healthBonus) * 50 / 100);
            }

            this.setHealth(this.getMaxHealth());
         } else if (Engine.gameMode == 2) {
            // In mode 2, health is refilled only on a fresh entry (-1). Otherwise it carries over.
            if (entry == -1) {
               this.setMaxHealth((448 + Engine.healthBonus) * 50 / 100);
               this.setHealth(this.getMaxHealth());
            }
         } else {
            this.setMaxHealth(448 + Engine.healthBonus);
            this.setHealth(this.getMaxHealth());
         }

         Actor.camera.computeCameraTarget(3);
         Actor.camera.refreshView();
         Actor.setCamera(Actor.cameraX, Actor.cameraY);
         Actor.stopShake();
         this.vars[48] = 64;
         this.setStateIndex(2);
         this.emoteId = 0;
         this.engage(0);
         this.setFocus(-1);
      }
   }

    private static OpcodeRewriter cachedInstance;
    private int stepCount;
    private int holdTime;
    private int lastFloorTile;
    private int cooldown;
    private boolean itemFlag;
    private boolean holding;
    private boolean pendingAction;
    int selectedIndex;
    static boolean inputLocked = false;
    static boolean heroPaused = false;
    static Actor[] carriedItems = new Actor[5];

    /**
     * Single entry point for every event of this actor. Codes -2 and -1 go to initLevel unless a
     * cutscene is running, 0 is the per-frame update, 1 advances the overlay animations, 2 draws,
     * 3 passes arg1 and arg2 to handleTransition, 4 sets up the state just entered, 5 calls setBounds,
     * and codes from 2000 up go to handleMessage. Every other code is ignored.
     */
    public final void animate(int event, int arg1, int arg2) {
        outer: switch (event) {
            // During a cutscene, -2 and -1 are not rewritten. Each moves to state 13 instead, with
            // action 242 or 240.
            case -2:
                if (Engine.isDepthStage()) {
                    setState(13, 242);
                    return;
                }
                initLevel(event);
                return;

            case -1:
                if (Engine.isDepthStage()) {
                    setState(13, 240);
                    return;
                }
                initLevel(event);
                return;

            case 0:
                tick();
                regenerateHealth();
                updatePlayer();
                // lastFloorTile is taken after tick and updateFrame, so it holds this frame's floorTile
                // while the remaining steps run.
                lastFloorTile = floorTile;
                flushPending();
                finishTick();
                // The camera target is computed last, after all of this frame's movement and
                // pending work.
                Actor.camera.computeCameraTarget(0);
                return;

            case 1:
                // The overlays advance under the same action and ability checks that draw them in
                // event 2. animationB's frames are chosen when action 5 is entered in event 4.
                if (action == 2) {
                    animationA.stepAnimation(Engine.frameTime);
                }
                if (action == 5 && hasActiveFlag(4096)) {
                    animationB.stepAnimation(Engine.frameTime);
                    return;
                }
                break;

            case 2: {
                if (kind == 12) {
                    screenX = screenX;
                    screenY = screenY;
                }
                if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) != 0) {
                    setScale(project());
                }
                if (action == 2) {
                    // Only the low two bits of orientation choose the overlay's direction.
                    animationA.direction = orientation & 3;
                    animationA.screenX = screenX;
                    animationA.screenY = screenY;
                    animationA.draw();
                }
                if (hasActiveFlag(8) && (action == 137 || action == 81 || action == 78 || action == 229 || action == 86
                        || action == 83 || action == 85)) {
                    drawProjectileTrail();
                }
                if (hasFlag(2)) {
                    drawBoundsTop();
                }
                if (hasFlag(4)) {
                    drawBoundsBottom();
                }
                // State bits 0x1000000 and 0x2000000 each pick a draw mode and also raise
                // 0x100000. That makes setBlend(false) run before drawing and
                // setBlend(true) after render, and the two calls must stay paired around the
                // draw.
                if (hasModeBit(0x1000000)) {
                    drawMode = 6;
                    setModeBit(0x100000);
                }
                if (hasModeBit(0x2000000)) {
                    drawMode = 7;
                    setModeBit(0x100000);
                }
                if (hasModeBit(0x100000)) {
                    setBlend(false);
                }
                if (!hasActiveFlag(32)) {
                    if (action == 97) {
                        if (animId == 201) {
                            setDrawPosition(Entity.toDrawX(Actor.centerXOf(hitBox)), screenY);
                        } else {
                            setDrawPosition(screenX, screenY);
                        }
                    } else {
                        setDrawPosition(screenX, screenY);
                    }
                }
                int tint = getCountdown();
                if ((tint > 0 && tint != 100) && (Engine.stageIndex == 3 || Engine.stageIndex == 6)) {
                    shownValue = tint;
                }
                draw();
                // shownValue is reset straight after render, so a tint covers only this one draw.
                shownValue = -1;
                if (hasModeBit(0x100000)) {
                    setBlend(true);
                }
                // A mode picked by 0x1000000 or 0x2000000 lasts one frame: its bit and 0x100000
                // are cleared here, after the closing setBlend(true). A 0x100000 raised
                // without either of those bits is left set.
                if (hasModeBit(0x1000000)) {
                    drawMode = 0;
                    clearModeBit(0x1000000);
                    clearModeBit(0x100000);
                }
                if (hasModeBit(0x2000000)) {
                    drawMode = 0;
                    clearModeBit(0x2000000);
                    clearModeBit(0x100000);
                }
                if (hasModeBit(0x80000)) {
                    drawMode = 0;
                }

                // bar above the sprite, filled by vars[48] out of 64
                if (vars[48] < 64 && kind != 14 && !Engine.isDepthStage()) {
                    // The bar is drawn only while vars[48] is below 64, so a value of 64 or more
                    // hides it, as do kind 14 and cutscenes. The box is 32 wide and starts 16 left
                    // of screenX, so it is centred there. Its top sits 63 above screenY.
                    int barX = screenX - 16;
                    int barY = screenY - 60 - 3;
                    // Scales vars[48] from 0..63 onto a 30-pixel track. A value of 32 gives 15
                    // pixels and 63 gives 29. Integer division rounds small values down, so 1
                    // gives 30 / 64 = 0.
                    int fill = 30 * vars[48] / 64;
                    // Any positive value shows at least one pixel, so a nearly empty bar still
                    // differs from an empty one.
                    if (vars[48] > 0 && fill == 0) {
                        fill = 1;
                    }
                    Engine.graphics.setColor(0);
                    // The black 32 by 6 frame goes first, then the red fill inset by one pixel,
                    // which leaves room for at most 30 by 4.
                    Engine.fillRect(Engine.graphics, barX, barY, 32, 6);
                    Engine.graphics.setColor(0xff0000);
                    Engine.fillRect(Engine.graphics, barX + 1, barY + 1, fill, 4);
                }

                // animationB is drawn after the actor's own render, so it lies on top of it.
                if (action == 5 && hasActiveFlag(4096)) {
                    animationB.direction = orientation & 3;
                    animationB.screenX = screenX;
                    animationB.screenY = screenY;
                    animationB.draw();
                    return;
                }
                break;
            }

            case 3:
                handleTransition(arg1, arg2);
                return;

            case 4: {
                // An arg1 of 2 sets the acceleration before the kind-specific setup, which may
                // override it.
                if (arg1 == 2) {
                    setAccel(accelX, 1024);
                }
                // Sets up the action just entered, grouped by kind. Branches end with either break
                // outer or break, and both end the method with no further work.
                switch (kind) {
                    case 1:
                        clearFlag(8);
                        // Flag 16777216 mirrors status 32768 on every kind 1 entry, and vars[49]
                        // is cleared whenever the status is absent.
                        if (!hasPendingFlag(32768)) {
                            clearFlag(16777216);
                            vars[49] = 0;
                        } else {
                            setFlag(16777216);
                        }
                        setModeBit(2097152);
                        // Two overrides run before the per-action setup. Ability 16 or 4096 forces
                        // action 5, then status 128 forces action 6, each unless the actor is
                        // already in that action or in 101. The break then skips the setup for the
                        // action originally requested.
                        if (action != 5 && action != 101 && (hasActiveFlag(16) || hasActiveFlag(4096))) {
                            setState(5);
                            break;
                        }
                        if (hasPendingFlag(128) && action != 6 && action != 7 && action != 8 && action != 101) {
                            setState(6);
                            break;
                        }
                        switch (action) {
                            case 0:
                                clearAllMotion();
                                chooseStanceAnim();
                                break;
                            case 1:
                            case 2: {
                                clearFlag(67108864);
                                if (action == 1) {
                                    vars[28] = 0;
                                }
                                if (Entity.rightHeld) {
                                    faceRight();
                                } else if (Entity.leftHeld) {
                                    faceLeft();
                                }
                                int animation = 1;
                                int speed = 2560;
                                // Action 1 moves at 2560, or 1280 under flag 8192. Action 2 moves
                                // at 3072 with animation 3. Only action 1 resets vars[28].
                                if (action == 2) {
                                    speed = 3072;
                                    animation = 3;
                                }
                                if (action == 1 && hasFlag(8192)) {
                                    speed = 1280;
                                }
                                setAccel(0, 0);
                                setAnim(animation);
                                setVelocityFacing(speed, 0);
                                break;
                            }
                            case 3:
                                setAnim(206);
                                setVelocityFacing(1536, 0);
                                vars[28] = 0;
                                break;
                            case 4:
                                setAnim(228);
                                setVelocityFacing(1024, 0);
                                vars[28] = 0;
                                break;
                            case 5:
                                clearAllMotion();
                                // Faces left when floorTile is a left slope, and right on anything
                                // else.
                                if (Actor.isLeftSlope(floorTile)) {
                                    faceLeft();
                                } else {
                                    faceRight();
                                }
                                setAccel(0, 0);
                                // With neither ability 16 nor 4096 no animation is started, but
                                // the forward velocity is still set.
                                if (!hasActiveFlag(16)) {
                                    if (hasActiveFlag(4096)) {
                                        // The frames are replaced and restarted only when they
                                        // differ, so re-entering action 5 does not restart the
                                        // overlay from its first frame.
                                        if (animationB.frames != Engine.frames[10]) {
                                            animationB.setFrames(Engine.frames[10]);
                                            animationB.setAnimation(52, -1);
                                        }
                                        setAnim(323);
                                    }
                                } else {
                                    setAnim(323);
                                }
                                setVelocityFacing(2560, 0);
                                break;
                            case 6: {
                                updateBox(0);
                                int tile;
                                // Probes the tile 256 below the bounds bottom, which is 1 after the
                                // >> 8 used in action 58. It falls back to the tile at the bottom
                                // edge itself when the probed tile is not ground.
                                if (!Actor.isSolidCode(tile = Engine.tileAt(posX, bounds[3] + 256))) {
                                    tile = Engine.tileAt(posX, bounds[3]);
                                }
                                if (Actor.isLeftSlope(tile) && isFacingLeft() || Actor.isRightSlope(tile) && isFacingRight()) {
                                    setAnim(120);
                                } else {
                                    setAnim(121);
                                }
                                // Sliding goes left on a left slope and right otherwise. The speed
                                // is 2048 when facing the way of travel and 256 when facing
                                // against it.
                                if (Actor.isLeftSlope(tile)) {
                                    if (isFacingLeft()) {
                                        setVelocity(-2048, 0);
                                        break outer;
                                    }
                                    setVelocity(-256, 0);
                                    break outer;
                                }
                                if (isFacingLeft()) {
                                    setVelocity(256, 0);
                                    break outer;
                                }
                                setVelocity(2048, 0);
                                break;
                            }
                            case 7:
                                startSlopeSlide();
                                break;
                            case 8:
                                clearAllMotion();
                                setAnimThen(184, 6);
                                break;
                            case 9:
                                // Keeps the running variant: last animation 2 chains to action 2,
                                // anything else to action 1.
                                if (getPrevAction() == 2) {
                                    scheduleMove(184, 1, 2);
                                    break;
                                }
                                scheduleMove(184, 1, 1);
                                break;
                            case 10:
                                clearAllMotion();
                                setVelocityFacing(3072, 0);
                                clearComboQueued();
                                scheduleMove(133, 1, 18);
                                break;
                            case 11:
                                // Coming from animation 221, the bottom is realigned to the bounds
                                // bottom before the pickup animation.
                                if (getPrevAction() == 221) {
                                    setPosY(bounds[3]);
                                }
                                setAnimThen(32, 0);
                                clearAllMotion();
                                takeDamage();
                                break;
                            case 12:
                                clearAllMotion();
                                // Animation 2 plays only when phase is above 5. Shorter stays
                                // go straight to action 0.
                                if (phase > 5) {
                                    setAnimThen(2, 0);
                                    break;
                                }
                                setState(0);
                                break;
                            case 13:
                                vars[28] = 0;
                                setAccel(0, 0);
                                setAnimThen(21, 1);
                                setVelocityFacing(2560, 0);
                                Engine.playSound(8);
                                break;
                            case 14:
                                setAccelFacing(-512, 0);
                                setAnimThen(4, 0);
                                break;
                            case 15:
                                clearFlag(8);
                                clearAllMotion();
                                // Flag 33554432 takes precedence and moves to state 8 action 198.
                                // Otherwise flag 128 chains animation 16 to action 19 rather than
                                // 0.
                                if (hasFlag(33554432)) {
                                    setState(8, 198);
                                    break;
                                }
                                if (hasFlag(128)) {
                                    setAnimThen(16, 19);
                                    break;
                                }
                                setAnimThen(16, 0);
                                break;
                            case 16:
                                clearAllMotion();
                                setAnimThen(127, 0);
                                break;
                            case 17:
                                setFlag(2048);
                                setHold(103);
                                Engine.playSound(7);
                                break;
                            case 18:
                                // A horizontal velocity of zero faces right.
                                if (velX < 0) {
                                    faceLeft();
                                } else {
                                    faceRight();
                                }
                                setAccel(0, 0);
                                setHold(22);
                                setVelocityFacing(2560, 0);
                                Engine.playSound(8);
                                break;
                            case 19:
                                clearAllMotion();
                                setAnim(12);
                                break;
                            case 20:
                            case 21:
                            case 22:
                                // Taps take priority over held keys. With no input the facing is
                                // unchanged.
                                if (Entity.rightTapped) {
                                    faceRight();
                                } else if (Entity.leftTapped) {
                                    faceLeft();
                                } else if (Entity.rightHeld) {
                                    faceRight();
                                } else if (Entity.leftHeld) {
                                    faceLeft();
                                }
                                clearAllMotion();
                                // Action 20 moves at 1280 with looping animation 19. Actions 21
                                // and 22 move at 3072 with one-shot animation 21 and sound 8.
                                if (action != 22 && action != 21) {
                                    setVelocityFacing(1280, 0);
                                    setAnim(19);
                                    break;
                                }
                                setVelocityFacing(3072, 0);
                                setHold(21);
                                Engine.playSound(8);
                                break;
                            case 23:
                                setAnimThen(10, 19);
                                break;
                            case 24:
                                // The energy goes to the static player, which need not be this
                                // instance.
                                if (getCarriedType() == 160) {
                                    hero.adjustHealth(200);
                                }
                                clearAllMotion();
                                setAnimThen(13, 0);
                                break;
                            case 25:
                                clearAllMotion();
                                setAnimThen(237, 0);
                                emoteId = 1;
                                break;
                            case 26:
                                clearAllMotion();
                                setAnimThen(241, 0);
                                break;
                            case 37:
                                if (Entity.rightPressed) {
                                    faceRight();
                                } else if (Entity.leftPressed) {
                                    faceLeft();
                                }
                                // Flag 1024 flips on every entry to action 37. It then picks the
                                // animation variant here and in kind 2 actions 38 (101 or 98) and
                                // 39 (102 or 99).
                                if (hasFlag(1024)) {
                                    clearFlag(1024);
                                } else {
                                    setFlag(1024);
                                }
                                clearAllMotion();
                                scheduleMove(hasFlag(1024) ? 100 : 97, 2, 38);
                                break;
                            case 41:
                                clearAllMotion();
                                scheduleMove(14, 2, 32);
                                break;
                            case 42:
                            case 43:
                                if (Entity.rightPressed) {
                                    faceRight();
                                } else if (Entity.leftPressed) {
                                    faceLeft();
                                }
                                clearAllMotion();
                                if (action == 43) {
                                    scheduleMove(14, 2, 36);
                                    break;
                                }
                                scheduleMove(14, 2, 33);
                                break;
                            case 51:
                                scheduleMove(112, 8, 198);
                                Engine.playSound(35);
                                break;
                            case 65:
                                setAnimThen(52, 19);
                                break;
                            case 66:
                                setAnimThen(229, 0);
                                break;
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 75:
                                // Every item action clears itemFlag and flag 1 before its
                                // animation.
                                itemFlag = false;
                                clearAllMotion();
                                clearFlag(1);
                                if (action == 75) {
                                    Engine.playSound(26);
                                    setAnimThen(Entity.settings.params[13], 0);
                                    break;
                                }
                                if (action == 70) {
                                    setAnimThen(48, 0);
                                    break;
                                }
                                if (action == 71) {
                                    setAnimThen(204, 0);
                                    break;
                                }
                                if (action == 72) {
                                    Engine.playSound(7);
                                    setAnimThen(258, 0);
                                    break;
                                }
                                // Actions 67, 68 and 69 map to animations 45, 46 and 47. Only
                                // these three call clearComboQueued.
                                setAnimThen(45 + action - 67, 0);
                                clearComboQueued();
                                break;
                            case 73: {
                                clearAllMotion();
                                // vars[50] counts down across entries. At 1 or less, the first
                                // animation set (217 to 223) plays and the count goes back to 2.
                                // Otherwise the second set (216 to 221) plays and the count drops
                                // by one. Starting from 2, the two sets alternate on every entry:
                                // 2 becomes 1, then 1 becomes 2.
                                int remaining = vars[50];
                                int angle = 0;
                                // Without a link the angle stays 0, which falls to the default
                                // animation for either facing.
                                if (links[0] != null) {
                                    angle = Engine.angleOf(links[0].posX - posX, links[0].posY - posY);
                                }
                                if (remaining <= 1) {
                                    if (isFacingRight()) {
                                        // The angle bands differ by facing. Any angle outside them
                                        // plays the default animation, including 0 to 16 when
                                        // facing right.
                                        if (angle > 16 && angle < 48) {
                                            setAnimThen(219, 0);
                                        } else if (angle >= 48 && angle <= 74) {
                                            setAnimThen(219, 0);
                                        } else if (angle >= 181 && angle < 208) {
                                            setAnimThen(223, 0);
                                        } else if (angle >= 208 && angle < 240) {
                                            setAnimThen(222, 0);
                                        } else {
                                            setAnimThen(217, 0);
                                        }
                                    } else if (angle >= 54 && angle < 80) {
                                        setAnimThen(219, 0);
                                    } else if (angle >= 80 && angle < 112) {
                                        setAnimThen(219, 0);
                                    } else if (angle >= 144 && angle < 176) {
                                        setAnimThen(222, 0);
                                    } else if (angle >= 176 && angle <= 202) {
                                        setAnimThen(223, 0);
                                    } else {
                                        setAnimThen(217, 0);
                                    }
                                    setStateIndex(2);
                                } else {
                                    if (isFacingRight()) {
                                        if (angle > 16 && angle < 48) {
                                            setAnimThen(218, 0);
                                        } else if (angle >= 48 && angle <= 74) {
                                            setAnimThen(218, 0);
                                        } else if (angle >= 181 && angle < 208) {
                                            setAnimThen(221, 0);
                                        } else if (angle >= 208 && angle < 240) {
                                            setAnimThen(220, 0);
                                        } else {
                                            setAnimThen(216, 0);
                                        }
                                    } else if (angle >= 54 && angle < 80) {
                                        setAnimThen(218, 0);
                                    } else if (angle >= 80 && angle < 112) {
                                        setAnimThen(218, 0);
                                    } else if (angle >= 144 && angle < 176) {
                                        setAnimThen(220, 0);
                                    } else if (angle >= 176 && angle <= 202) {
                                        setAnimThen(221, 0);
                                    } else {
                                        setAnimThen(216, 0);
                                    }
                                    setStateIndex(remaining - 1);
                                }
                                Engine.playSound(15);
                                break;
                            }
                            case 74:
                                clearAllMotion();
                                setAnimThen(240, 0);
                                Engine.playSound(15);
                                break;
                            case 77:
                                clearAllMotion();
                                setAnimThen(153, 78);
                                break;
                            case 78:
                                setAnim(158);
                                beginAim();
                                break;
                            case 79:
                                startAttackAnim(79, 0);
                                break;
                            case 80:
                                clearAllMotion();
                                setAnimThen(134, 81);
                                break;
                            case 81:
                                setAnim(143);
                                beginAim();
                                break;
                            case 82:
                                startAttackAnim(82, 19);
                                break;
                            case 83:
                            case 85:
                                clearAllMotion();
                                if (action == 85) {
                                    setHold(312);
                                } else {
                                    setHold(311);
                                }
                                beginAim();
                                break;
                            case 84:
                                setAnimThen(308, 0);
                                setPhase(1);
                                break;
                            case 86:
                                setAnimThen(310, 19);
                                setPhase(1);
                                break;
                            case 87:
                                clearAllMotion();
                                setAnimThen(51, 0);
                                break;
                            case 88:
                                clearAllMotion();
                                setAnimThen(51, 0);
                                Entity.world.sendEvent(5002, 0, this);
                                break;
                            case 89:
                                clearFlag(8);
                                setAnimThen(89, 90);
                                break;
                            case 90:
                                setAnim(90);
                                break;
                            case 91:
                                setAnimThen(91, 0);
                                break;
                            case 92:
                                setAnimThen(91, 0);
                                Entity.world.sendEvent(5002, 0, this);
                                break;
                            case 93:
                                clearAllMotion();
                                setAnimThen(39, 0);
                                setVelocityFacing(-256, 0);
                                break;
                            case 94:
                                clearAllMotion();
                                // vars[47] is kept only when coming from animation 96.
                                if (getPrevAction() != 96) {
                                    vars[47] = 0;
                                }
                                setAnim(34);
                                break;
                            case 95:
                                setAnimThen(35, 0);
                                break;
                            case 96:
                                clearAllMotion();
                                setHold(36);
                                break;
                            case 97:
                                clearAllMotion();
                                // links[0] must be set on entry. It is messaged and inspected here
                                // and cleared at the end, so each entry needs a fresh link.
                                links[0].sendEvent(2003, -1, this);
                                Entity.world.sendEvent(5002, 0, this);
                                // SOLDIER and GUNMAN targets with flag 32768 get animation 257.
                                // Without that flag, a GUNMAN always gets 201 with sound 8 and a
                                // combo reset. A SOLDIER and all other types need flag 16384 for
                                // that outcome; otherwise a SOLDIER gets 38 with sound 14 and
                                // other types get 257.
                                if (links[0].typeId == SOLDIER) {
                                    if (!links[0].hasFlag(32768)) {
                                        if (links[0].hasFlag(16384)) {
                                            setAnimThen(201, 0);
                                            Engine.playSound(8);
                                            clearComboQueued();
                                        } else {
                                            setAnimThen(38, 0);
                                            Engine.playSound(14);
                                        }
                                    } else {
                                        setAnimThen(257, 0);
                                    }
                                } else if (links[0].typeId == GUNMAN) {
                                    if (!links[0].hasFlag(32768)) {
                                        setAnimThen(201, 0);
                                        Engine.playSound(8);
                                        clearComboQueued();
                                    } else {
                                        setAnimThen(257, 0);
                                    }
                                } else if (links[0].hasFlag(16384)) {
                                    setAnimThen(201, 0);
                                    Engine.playSound(8);
                                    clearComboQueued();
                                } else {
                                    setAnimThen(257, 0);
                                }
                                links[0] = null;
                                break;
                            case 98:
                                clearAllMotion();
                                // The same constant is passed as both coordinates to moveTo under
                                // event 5.
                                pendingMove = -86065491;
                                // The spawn type is 3 * r + 2, with r from Engine.randomRange(0, 3). The
                                // spawn appears 5120 ahead of posX on the facing side and 10240
                                // above the bounds top. Actions 110 and 112 use the same placement
                                // with 25 in place of 30.
                                setChild(createPrompt(3 * Engine.randomRange(0, 3) + 2, 30,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, bounds[1] - 10240));
                                Engine.shakeScreen(10);
                                Engine.flashScreen(30);
                                break;
                            case 99:
                                Entity.viewTarget[1] = Entity.toDrawY(posY);
                                clearAllMotion();
                                clearTarget();
                                spawnAt(13, 10, 0);
                                setAnimThen(259, 0);
                                Engine.playSound(34);
                                break outer;
                            case 100:
                            case 101: {
                                if (action == 101) {
                                    releaseGrab();
                                }
                                clearComboQueued();
                                int animation = 26;
                                if (hasPendingFlag(2) || action == 101) {
                                    // Status 2 or action 101 switches to state 3 action 169,
                                    // unless the last animation was 169, 211 or 101. After those
                                    // it stays, using animation 94 instead of 26.
                                    if (getPrevAction() != 169 && getPrevAction() != 211
                                            && getPrevAction() != 101) {
                                        // posX is saved before setState and restored after it,
                                        // so this switch to state 3 keeps the horizontal position
                                        // whatever setState does to it.
                                        int x = posX;
                                        setState(3, 169);
                                        setPosX(x);
                                        resolveTileCollisions(true);
                                        if (isFacingLeft()) {
                                            setAnim(96);
                                            break;
                                        }
                                        setAnim(73);
                                        break;
                                    }
                                    animation = 94;
                                }
                                if (hasFlag(128)) {
                                    scheduleMove(26, 1, 19);
                                    break outer;
                                }
                                // Unless the actor comes from action 166 or 2, or from animation
                                // 169, 167 or 211, only the one-shot animation 115 plays and no
                                // next state is set.
                                if (getPrevKind() != 166 && getPrevAction() != 169 && getPrevAction() != 167
                                        && getPrevAction() != 211 && getPrevKind() != 2) {
                                    setHold(115);
                                    break;
                                }
                                scheduleMove(animation, 1, 0);
                                break outer;
                            }
                            case 102:
                                scheduleMove(116, 1, 1);
                                break;
                            case 103:
                                clearFlag(8);
                                break;
                            case 110:
                                clearAllMotion();
                                setAnim(0);
                                setChild(createPrompt(3 * Engine.randomRange(0, 3) + 2, 25,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, bounds[1] - 10240));
                                Engine.shakeScreen(5);
                                Engine.flashScreen(25);
                                break;
                            case 111:
                                setAnimThen(209, 0);
                                break;
                            case 112:
                                clearAllMotion();
                                // as in 98: the pending move of a blow he was grabbed in would end the grab
                                pendingMove = -86065491;
                                setChild(createPrompt(3 * Engine.randomRange(0, 3) + 2, 25,
                                        posX + (isFacingRight() ? 1 : -1) * 5120, bounds[1] - 10240));
                                Engine.shakeScreen(25);
                                Engine.flashScreen(25);
                                break;
                            case 114:
                                clearAllMotion();
                                setAnimThen(202, 0);
                                break;
                            case 115:
                                setVelocityFacing(1280, 0);
                                setAnimThen(133, 22);
                                break;
                            default:
                                break outer;
                        }
                        break;

                    case 2:
                        switch (action) {
                            case 30:
                                setVelocity(2048, -3840);
                                setAccel(accelX, 768);
                                setAnim(15);
                                break;
                            case 31:
                                setAnim(9);
                                break outer;
                            case 32:
                                setAnim(15);
                                setVelocityFacing(0, -5888);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            case 33:
                                setAnim(15);
                                setVelocityFacing(3840, -5888);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            case 34:
                                setFallStartY(bounds[3], bounds[1]);
                                setAnim(15);
                                setVelocityFacing(1920, -5888);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            case 35:
                                setAnim(15);
                                setVelocityFacing(1920, -5888);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            case 36:
                                setAnim(6);
                                setFlag(256);
                                setAccel(0, 1024);
                                setVelocityFacing(3840, -5888);
                                Engine.playSound(7);
                                break;
                            case 38:
                                setAnim(hasFlag(1024) ? 101 : 98);
                                // The lower hop (-2560) is used when flag 16384 is off and
                                // links[2] is absent or has a non-zero attributes[9]. Otherwise
                                // the vertical speed is -3840.
                                if (!hasFlag(16384) && (links[2] == null || links[2].params[9] != 0)) {
                                    setVelocityFacing(3840, -2560);
                                    setAccel(0, 1024);
                                } else {
                                    setVelocityFacing(3840, -3840);
                                    setAccel(0, 1024);
                                }
                                Engine.playSound(7);
                                break;
                            case 39:
                                setAnimThen(hasFlag(1024) ? 102 : 99, 61);
                                break;
                            case 40: {
                                setFallStartY(posY, bounds[1]);
                                setAnim(31);
                                setVelocityFacing(2432, -5888);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            }
                            case 44:
                                setAnimThen(68, 45);
                                setVelocityFacing(0, -7168);
                                setAccel(0, 1280);
                                break;
                            case 45:
                                setAnim(69);
                                setLayer(0);
                                break;
                            case 47:
                                setAnim(231);
                                setVelocityFacing(vars[51], vars[52]);
                                setAccel(0, 1024);
                                Engine.playSound(7);
                                break;
                            case 58: {
                                clearComboQueued();
                                grabTarget();
                                Actor target = links[0];
                                vars[4] = vars[13];
                                vars[5] = vars[14];
                                vars[16] = vars[13];
                                vars[17] = vars[14];
                                // vars[18] and vars[19] hold the target's centre X and bounds top
                                // shifted down 8 bits. vars[4], [5], [16] and [17] take the
                                // current vars[13] and vars[14].
                                vars[18] = target.getCenterX() >> 8;
                                vars[19] = target.bounds[1] >> 8;
                                vars[24] = -15;
                                setAnim(126);
                                setAccel(0, 2048);
                                setFlag(2);
                                setFlag(4);
                                break;
                            }
                            case 59:
                                setFlag(8);
                                setAnim(25);
                                setVelocityFacing(2560, -7168);
                                setAccel(0, 2304);
                                Engine.playSound(7);
                                break;
                            case 60:
                                setVelocityFacing(3072, -4608);
                                setAccel(0, 1024);
                                setAnimThen(25, 167);
                                break;
                            case 61:
                            case 63:
                                if (action == 63) {
                                    // Only action 63 drops the held item first.
                                    dropHeld();
                                }
                                if (arg2 == 168) {
                                    setAnim(9);
                                } else {
                                    setAnim(66);
                                }
                                // Records posY on entry to this state; action 179 does the same.
                                vars[27] = posY;
                                break;
                            case 62:
                                clearAllMotion();
                                setAccel(accelX, 256);
                                setAnim(331);
                                Engine.playSound(21);
                                break;
                            case 64:
                                setLayer(0);
                                break;
                            case 105:
                                dropHeld();
                                // links[0] must be non-null here. It is messaged after dropHeld.
                                links[0].sendEvent(2012, 0, this);
                                setAnim(88);
                                break;
                            case 118:
                                setAnim(64);
                                setVelocityFacing(3072, -5120);
                                break;
                            case 146:
                                setAnim(196);
                                setVelocity(0, -5120);
                                setAccel(0, 512);
                                break;
                            case 153:
                                setVelocityFacing(3072, -5888);
                                // The first velocity is overwritten when the actor arrives from
                                // action 6 or 4.
                                if (getPrevKind() == 6 || getPrevKind() == 4) {
                                    setVelocityFacing(2560, -5888);
                                }
                                setAnimation(72, -1);
                                break;
                            case 166:
                                updateBox(-1);
                                // Corners are read before the animation change and again after it.
                                // setAnchor then receives the same corner from both snapshots, 0
                                // when facing right and 2 when facing left.
                                Engine.copyRect(hitBox, Entity.oldCorners);
                                releaseGrab();
                                if (getPrevAction() != 144 && getPrevAction() != 180) {
                                    // If the stored height, or the tile 5120 above the bounds
                                    // top, is 20 or more and not 24, the jump is replaced by state
                                    // 2 action 61. Coming from animation 144 or 180 skips this
                                    // check and uses the higher -5760 jump.
                                    if (headTile >= 20 && headTile != 24 || Engine.tileAt(posX, bounds[1] - 5120) >= 20
                                            && Engine.tileAt(posX, bounds[1] - 5120) != 24) {
                                        setState(2, 61);
                                    } else {
                                        setAnim(25);
                                        setVelocityFacing(2560, -5120);
                                    }
                                } else {
                                    setAnim(25);
                                    setVelocityFacing(2560, -5760);
                                }
                                // updateBox(-1) runs again after the new animation so that
                                // newCorners reflects it.
                                updateBox(-1);
                                Engine.copyRect(hitBox, Entity.newCorners);
                                if (isFacingRight()) {
                                    snapX(Entity.oldCorners[0], Entity.newCorners[0]);
                                } else {
                                    snapX(Entity.oldCorners[2], Entity.newCorners[2]);
                                }
                                setFallStartY(Entity.oldCorners[3] + width / 2, Entity.newCorners[3]);
                                break;
                            case 167:
                                setAnimThen(65, 61);
                                break;
                            case 168:
                                setAnimThen(7, 61);
                                break;
                            case 170:
                                setAnim(80);
                                setVelocity(0, -5120);
                                setAccel(0, 512);
                                break;
                            case 172:
                            case 175:
                            case 184:
                                if (action == 184) {
                                    setAnim(189);
                                    Engine.playSound(7);
                                } else {
                                    setAnim(80);
                                }
                                setVelocity(0, -5120);
                                setAccel(0, 512);
                                break;
                            case 179:
                                vars[27] = posY;
                                setAnim(85);
                                setVelocityFacing(2560, -3840);
                                break;
                            default:
                                break outer;
                        }
                        break;

                    case 3:
                        // Kinds 3 and 11 always clear flag 8 first, whatever the action.
                        clearFlag(8);
                        switch (action) {
                            case 156:
                                setAnim(20);
                                setAccel(0, 0);
                                setVelocity(0, 1536);
                                break;
                            case 157:
                                clearAllMotion();
                                setAnim(17);
                                break;
                            case 158:
                                if (isFacingRight()) {
                                    snapX(Actor.alignToTile(bounds[2]) + 5120 - 256, bounds[2]);
                                } else {
                                    snapX(Actor.alignToTile(bounds[0]), bounds[0]);
                                }
                                setAnim(23);
                                setVelocity(0, -4096);
                                setAccel(0, 512);
                                break;
                            case 159:
                                setVelocity(0, 0);
                                setAccel(0, 256);
                                scheduleMove(24, 2, 61);
                                break;
                            case 160:
                            case 161:
                                clearAllMotion();
                                scheduleMove(57, 2, 166);
                                Engine.playSound(7);
                                break;
                            case 163:
                                clearComboQueued();
                                scheduleMove(56, 2, 61);
                                Engine.playSound(7);
                                break;
                            case 164: {
                                // The next state is queued before clearAllMotion() and updateBox(0). The
                                // anchor then uses the refreshed bounds edges.
                                scheduleMove(24, 2, 61);
                                clearAllMotion();
                                updateBox(0);
                                int left = bounds[0];
                                int right = bounds[2];
                                if (isFacingLeft()) {
                                    snapX(Actor.alignToTile(left), left);
                                } else {
                                    snapX(Actor.alignToTile(right + 5120), right);
                                }
                                setVelocity(0, 512);
                                break;
                            }
                            case 165:
                                clearAllMotion();
                                setAnim(203);
                                clearComboQueued();
                                break;
                            case 211:
                                scheduleMove(93, 1, 100);
                                // links[0] must be non-null. It is sent 2007 after the next state
                                // is queued.
                                links[0].sendEvent(2007, 0, this);
                                break outer;
                            default:
                                break outer;
                        }
                        break;

                    case 4:
                        // Kinds 4 to 10, 12, 13 and 14 delegate their whole setup to their
                        // enter methods.
                        enterBarHang(arg1);
                        break outer;
                    case 5:
                        enterLedgeHang(arg1);
                        break outer;
                    case 6:
                        enterSwim();
                        break outer;
                    case 7:
                        enterLadder();
                        break outer;
                    case 8:
                        enterCover();
                        break outer;
                    case 9:
                        enterAttached();
                        break outer;
                    case 10:
                        enterKind10();
                        break outer;

                    case 11:
                        clearFlag(8);
                        switch (action) {
                            case 221:
                                setAnim(60);
                                clearAllMotion();
                                break;
                            case 222:
                                // Left input wins over right. With neither pressed, facing and
                                // animation stay as they are, but the forward velocity is still
                                // set.
                                if (!Entity.leftRepeat && !Entity.leftHeld) {
                                    if (Entity.rightRepeat || Entity.rightHeld) {
                                        faceRight();
                                        setAnim(61);
                                    }
                                } else {
                                    faceLeft();
                                    setAnim(61);
                                }
                                setVelocityFacing(1536, 0);
                                break;
                            case 223:
                                setAnimThen(63, 224);
                                break;
                            case 224:
                                setAnim(12);
                                clearAllMotion();
                                break;
                            case 225:
                                if (!Entity.leftRepeat && !Entity.leftHeld) {
                                    if (Entity.rightRepeat || Entity.rightHeld) {
                                        faceRight();
                                        setAnim(19);
                                    }
                                } else {
                                    faceLeft();
                                    setAnim(19);
                                }
                                setVelocityFacing(1536, 0);
                                break;
                            case 226:
                                setAnimThen(59, 221);
                                break;
                            case 227:
                                clearAllMotion();
                                setAnimThen(52, 224);
                                break;
                            case 228:
                                clearAllMotion();
                                setAnimThen(134, 229);
                                break;
                            case 229:
                                setAnim(143);
                                beginAim();
                                break;
                            case 230:
                                startAttackAnim(230, 224);
                                break outer;
                            default:
                                break outer;
                        }
                        break;

                    case 12:
                        enterKind12();
                        break outer;
                    case 13:
                        enterChase();
                        break;
                    case 14:
                        enterDeath();
                        break outer;
                    default:
                        break;
                }
                return;
            }

            case 5:
                setBounds(null, -86065491, -86065491);
                return;

            default:
                // codes from 2000 up are messages
                if (event >= 2000) {
                    handleMessage(event);
                }
                break;
        }
    }

   static boolean chasePaused = false;
   int anchorX2;
   int anchorY2;
   private int regenTimer;
   private boolean climbing;

   private void handleMessage(int event) {
      switch (event) {
         case 2001:
         case 2003:
         case 2010:
         case 2023:
         case 2039:
         case 2051:
         case 2052:
            // A hit normally needs the cooldown to have run out. A GUNMAN sender in action 7, or a
            // BRAWLER in action 48, gets through regardless.
            if (this.cooldown <= 0
               || Entity.sender != null && Entity.sender.typeId == GUNMAN && ((Actor)Entity.sender).action == 7
               || Entity.sender != null && Entity.sender.typeId == BRAWLER && ((Actor)Entity.sender).action == 48) {
               boolean interruptible;
               // Kind 14 and the listed actions ignore these hits: no health loss, no position
               // change and no sound.
               switch (this.kind) {
                  case 14:
                     interruptible = false;
                     break;
                  default:
                     switch (this.action) {
                        case 16:
                        case 21:
                        case 22:
                        case 58:
                        case 70:
                        case 71:
                        case 72:
                        case 88:
                        case 92:
                        case 97:
                        case 99:
                        case 120:
                        case 121:
                        case 219:
                        case 220:
                           interruptible = false;
                           break;
                        default:
                           interruptible = true;
                           break;
                     }
                     break;
               }

               if (interruptible) {
                  // The takeDamage path costs health and restarts the cooldown at once. The
                  // setState(1, 11) path does both when action 11 is entered (not when already in it).
                  if (!this.isOnGround() && this.kind != 11 || this.action == 66 || this.action == 98) {
                     this.takeDamage();
                  } else {
                     this.setState(1, 11);
                  }

                  // The sound is gated on the shared hero, not on this actor. Flipped always
                  // plays 33; 2003, 2023 and 2052 otherwise play 23, and the rest play 13.
                  if (hero.kind != 14) {
                     if (event == 2003) {
                        Engine.playSound(this.flipped ? 33 : 23);
                     } else if (event != 2052 && event != 2023) {
                        Engine.playSound(this.flipped ? 33 : 13);
                     } else {
                        Engine.playSound(this.flipped ? 33 : 23);
                     }
                  }
               }
            }

            if (event != 2023 && event != 2010 && this.activeSlot != 3 && (this.kind == 1 || this.kind == 10)) {
               if (this.activeSlot != 0) {
                  this.slotChanged = true;
               }

               this.selectSlot(0, false);
               return;
            }
            break;
         case 2002:
         case 2045:
         case 2049:
         case 2056:
            // No interruptible check applies here. 2056 always sounds, while 2002, 2045 and 2049
            // stay silent when hero is of kind 14.
            if (this.cooldown <= 0) {
               this.takeDamage();
               if (event != 2002 && event != 2049 && event != 2045) {
                  Engine.playSound(this.flipped ? 33 : 13);
               } else if (hero.kind != 14) {
                  Engine.playSound(this.flipped ? 33 : 23);
               }
            }
            break;
         case 2004:
            this.setState(9, 116);
            break;
         case 2005:
            this.setState(9, 119);
            break;
         case 2006:
            this.setState(2, 40);
            break;
         case 2007:
            // A press or hold on a side, when hasActiveFlag(4) is false, turns the actor, plays
            // sound 7 and replies 1. A plain direction key only turns it and replies 0. With no
            // direction, reply is left as it was.
            if ((Entity.leftPressed || Entity.leftHeld) && !this.hasActiveFlag(4)) {
               Engine.playSound(7);
               this.faceLeft();
               this.setState(2, 60);
               Entity.reply = 1;
            } else if ((Entity.rightPressed || Entity.rightHeld) && !this.hasActiveFlag(4)) {
               Engine.playSound(7);
               this.faceRight();
               this.setState(2, 60);
               Entity.reply = 1;
            } else if (!Entity.leftHeld && !Entity.leftKey) {
               if (Entity.rightHeld || Entity.rightKey) {
                  this.faceRight();
                  Entity.reply = 0;
               }
            } else {
               this.faceLeft();
               Entity.reply = 0;
            }
            break;
         case 2008:
            this.setState(2, 61);
            break;
         case 2009:
         case 2066:
            if (event == 2066) {
               // With no break between them, 2066 counts both 2097152 and 2, while 2009 counts
               // only 2.
               this.raiseFlag(2097152);
            }

            this.raiseFlag(2);
            break;
         case 2011:
            this.setState(1, 94);
            break;
         case 2012:
            this.setState(1, 96);
            break;
         case 2013:
            this.setState(1, 97);
            break;
         case 2014:
            this.setState(9, 127);
            break;
         case 2015:
            this.setVerticalMode(0);
            this.setState(1, 0);
            this.settleOnFloor();
            break;
         case 2016:
            this.reportOutcome(Entity.param == 1);
            break;
         case 2017:
            if (Entity.sender.hasFlag(4)) {
               this.setState(9, 140);
            } else {
               this.setState(9, 139);
            }

            this.links[2] = (Actor)Entity.sender;
            this.moveTo(Entity.sender.posX, Entity.sender.posY);
            break;
         case 2018:
            this.setState(2, 61);
            break;
         case 2019:
            this.vars[28] = 0;
            this.setState(1, 1);
            break;
         case 2020:
            this.raiseFlag(4);
            break;
         case 2021:
            this.setState(1, 13);
            break;
         case 2022:
            break;
         case 2024:
            boolean attached = false;
            // A new attach needs hero.vars[48] > 0, but following only needs vars[48] >= 0. At
            // exactly 0, an actor already on this platform keeps following while a fresh attach is
            // refused.
            if (this.getPlatform() == null || this.getPlatform() != Entity.sender) {
               if (hero.vars[48] > 0) {
                  this.clearFlag(8);
                  this.setState(9, 54);
                  this.setPlatform((Actor)Entity.sender);
                  attached = true;
               }
            }

            // Only a hero who still hangs on it (kind 9) follows: one who jumped or dropped off
            // keeps his own motion, and the platform lets him go (2025) once they part.
            if (this.getPlatform() == Entity.sender && hero.vars[48] >= 0 && this.kind == 9) {
               Actor platform = (Actor)Entity.sender;
               this.setPosX(Entity.sender.posX + this.xOffset, platform.anchorX);
               this.setPosY(Entity.sender.posY);
               // The clamp to bounds[0]..bounds[2] runs only on the attaching call. Later calls
               // leave posX free, and the range check below switches to (2, 62) once posX leaves the
               // span.
               if (attached) {
                  if (this.posX < platform.bounds[0]) {
                     this.posX = platform.bounds[0];
                  } else if (this.posX > platform.bounds[2]) {
                     this.posX = platform.bounds[2];
                  }
               }

               this.clearAllMotion();
               this.resolveTileCollisions(true);
               if (!Engine.between(this.posX, platform.bounds[0], platform.bounds[2])) {
                  this.setState(2, 62);
               }
            }
            break;
         case 2025:
            if (this.getPlatform() == Entity.sender) {
               this.setPlatform(null);
            }
            break;
         case 2026:
            Actor target;
            if ((target = (Actor)Entity.sender).hasFlag(2)) {
               this.faceRight();
               this.setState(9, 144);
            } else if (target.hasFlag(4)) {
               this.faceLeft();
               this.setState(9, 144);
            } else {
               this.setState(9, 141);
            }

            this.setVerticalMode(0);
            // Positions the actor at the target centre, offset by its own height bounds[3] -
            // bounds[1]. For example, a height of 4096 gives centerY + 4096.
            this.moveTo(target.getCenterX(), target.getCenterY() + (this.bounds[3] - this.bounds[1]));
            this.links[4] = target;
            break;
         case 2027:
            // Only the target stored in links[4] by 2026 can release the actor from 141 or 144.
            // Releases from other senders are ignored.
            if ((this.action == 141 || this.action == 144) && this.links[4] == Entity.sender) {
               this.setState(2, 61);
            }
            break;
         case 2028:
            if (this.kind != 7) {
               this.setPosY(this.posY + 5120);
            }

            this.setState(2, 61);
            this.climbing = true;
            // AND with -513 clears bit 512 in both anchors and leaves the rest.
            this.anchorX2 &= -513;
            this.anchorY2 &= -513;
            break;
         case 2029:
            if (this.action == 19 || this.action == 20 || this.action == 21 || this.action == 23) {
               this.setFlag(8388608);
               this.links[1] = (Actor)Entity.sender;
               this.setLayer(160);
               this.setState(8, 205);
            }
            break;
         case 2030:
            this.clearFlag(8388608);
            this.setLayer(200);
            this.links[1] = null;
            this.setState(1, 19);
            break;
         case 2031:
            if (Entity.actionKey && this.kind == 1) {
               this.setFlag(8388608);
               this.links[1] = (Actor)Entity.sender;
               this.setState(8, 206);
            } else if (Entity.actionKey && this.kind == 8 && this.action != 206 && this.action != 207) {
               this.clearFlag(8388608);
               this.setLayer(200);
               this.links[1] = null;
               this.setState(8, 207);
            }
            break;
         case 2032:
            // Values are kept in 1/256 units, so params[8] = 3 becomes 768.
            this.vars[51] = Entity.sender.params[8] << 8;
            this.vars[52] = Entity.sender.params[9] << 8;
            this.setState(9, 46);
            break;
         case 2033:
            this.setState(9, 48);
            this.moveTo(Entity.sender.vars[2], Entity.sender.vars[3]);
            break;
         case 2034:
            this.moveTo(Entity.sender.posX, this.posY);
            this.setState(1, 75);
            break;
         case 2035:
            if (Entity.sender.params[8] > 0) {
               this.faceRight();
            } else {
               this.faceLeft();
            }

            this.setVelocity(Entity.sender.params[8] << 8, -5888);
            this.setState(2, 167);
            break;
         case 2036:
            // links[4] is read as the holder stored by 2037 or by the jump hand-off, and it is
            // dereferenced without a check.
            Actor holder = this.links[4];
            if (Entity.leftTapped) {
               this.faceLeft();
            } else if (Entity.rightTapped) {
               this.faceRight();
            } else if (Entity.jumpKey) {
               if (!holder.hasFlag(1) && holder.links[0] != null && holder.links[0].typeId == CARGO) {
                  holder.links[0].sendEvent(2002, -1, holder);
                  // Jumping hands the actor to holder.links[0] and rebuilds vars[3] as a count of
                  // (params[9] << 8) steps. For example, with params[9] = 10 the step is 2560, and
                  // a posY gap of 10240 gives (10240 - 2560) / 2560 = 3.
                  holder.vars[3] = Math.abs((this.posY - holder.posY - (holder.params[9] << 8)) / (holder.params[9] << 8));
                  holder.vars[4] = holder.vars[3];
                  holder.setState(0);
                  this.links[4] = holder.links[0];
                  this.setState(9, 49);
               }
               // This break leaves the whole switch, so once jump is pressed no other input is
               // checked, whether or not the hand-off happened.
               break;
            } else if (Entity.leftPressed) {
               if (!this.hasActiveFlag(8388608)) {
                  holder.vars[3] = holder.vars[4] + 4;
                  this.faceLeft();
                  this.setState(2, 34);
                  this.links[4] = null;
                  holder.setState(0);
               }
            } else if (Entity.rightPressed) {
               if (!this.hasActiveFlag(8388608)) {
                  holder.vars[3] = holder.vars[4] + 4;
                  this.faceRight();
                  this.setState(2, 34);
                  this.links[4] = null;
                  holder.setState(0);
               }
            } else if (Entity.rightKey) {
               if (!holder.hasFlag(1)) {
                  // vars[2] records the direction only when starting from rest: 1 for right, -1
                  // for left.
                  if (holder.vars[1] == 0 && holder.vars[0] == 0) {
                     holder.vars[2] = 1;
                  }

                  if (holder.vars[1] <= 0 && holder.vars[0] >= 0) {
                     // Inside the starting band, speed jumps straight to -(vars[5] << 8) /
                     // vars[7], and past it, speed grows by (vars[6] << 8) / vars[7]. For example,
                     // vars[5] = 2 and vars[7] = 4 gives -128. vars[7] and vars[8] are divisors
                     // here, so they must be non-zero.
                     if (holder.vars[1] <= 0 && holder.vars[1] > -(holder.vars[5] << 8)) {
                        holder.vars[1] = -(holder.vars[5] << 8) / holder.vars[7];
                     } else {
                        holder.vars[1] += (holder.vars[6] << 8) / holder.vars[7];
                     }

                     holder.vars[0] += (holder.vars[1] + (holder.vars[8] << 8)) / holder.vars[8] / holder.vars[7];
                  }

                  if (!holder.hasFlag(2)) {
                     if (holder.vars[1] <= 0) {
                        this.setState(9, 134);
                     } else {
                        this.setState(9, 133);
                     }
                  } else {
                     this.setState(9, 135);
                  }
               }
            } else if (Entity.leftKey) {
               if (!holder.hasFlag(1)) {
                  if (holder.vars[1] == 0 && holder.vars[0] == 0) {
                     holder.vars[2] = -1;
                  }

                  if (holder.vars[1] >= 0 && holder.vars[0] <= 0) {
                     if (holder.vars[1] >= 0 && holder.vars[1] < holder.vars[5] << 8) {
                        holder.vars[1] = (holder.vars[5] << 8) / holder.vars[7];
                     } else {
                        holder.vars[1] -= (holder.vars[6] << 8) / holder.vars[7];
                     }

                     holder.vars[0] -= ((holder.vars[8] << 8) - holder.vars[1]) / holder.vars[8] / holder.vars[7];
                  }

                  if (!holder.hasFlag(2)) {
                     if (holder.vars[1] >= 0) {
                        this.setState(9, 133);
                     } else {
                        this.setState(9, 134);
                     }
                  } else {
                     this.setState(9, 135);
                  }
               }
            } else if (Entity.upKey) {
               if (holder.hasFlag(2) || this.hasActiveFlag(4194304)) {
                  return;
               }

               // While the holder is moving, up or down only zeroes vars[0] and vars[1] and
               // returns. A climb step needs a further press at rest.
               if (holder.vars[1] != 0 || holder.vars[0] != 0) {
                  holder.vars[1] = 0;
                  holder.vars[0] = 0;
                  return;
               }

               if (this.action == 130 || this.action == 132 || this.action == 131 && this.isAnimDone()) {
                  // Climbing up costs 2 from vars[3]. If that would go below zero, only action 130
                  // is set. A result of 0 is raised to 1, so 2 becomes 1, not 0.
                  if (holder.vars[3] - 2 < 0) {
                     this.setState(9, 130);
                     return;
                  }

                  holder.vars[3] -= 2;
                  if (holder.vars[3] <= 0) {
                     holder.vars[3] = 1;
                  }

                  this.reset();
                  this.setState(9, 131);
               } else {
                  if (this.action == 131 || !this.isAnimDone()) {
                     return;
                  }

                  this.setState(9, 130);
               }
            } else {
               if (!Entity.downKey) {
                  if (this.action == 130 || !this.isAnimDone()) {
                     return;
                  }

                  if (holder.hasFlag(2)) {
                     this.setState(9, 135);
                     return;
                  }

                  this.setState(9, 130);
                  return;
               }

               if (holder.hasFlag(2)) {
                  this.setState(9, 135);
                  return;
               }

               if (holder.vars[0] != 0 || holder.vars[1] != 0) {
                  holder.vars[1] = 0;
                  holder.vars[0] = 0;
                  return;
               }

               // Climbing down adds 1 while vars[3] <= vars[4] - 4, and beyond that the actor lets
               // go. With vars[4] = 10, steps continue up to vars[3] = 6.
               if (!(holder.vars[3] + 2 <= holder.vars[4] - 2)) {
                  this.links[4] = null;
                  this.alignToHitBox(false, true);
                  this.setState(2, 61);
                  holder.setState(0);
               } else {
                  holder.vars[3]++;
                  this.setState(9, 132);
               }
            }
            break;
         case 2037:
            this.links[4] = (Actor)Entity.sender;
            this.setState(9, 130);
            break;
         case 2038:
            // Other kinds return without setting Entity.reply.
            if (this.kind != 1) {
               return;
            }

            Entity.reply = 1;
            this.setState(0);
            if (Entity.sender.isFacingLeft()) {
               this.showCenter(61);
            } else {
               this.showCenter(67);
            }

            Entity.setGlobalFlag(2);
            Engine.setGameState(Engine.STATE_NEXT);
            break;
         case 2040:
            this.setState(2, 61);
            this.triggerEffect(87, -1);
            break;
         case 2041:
            this.setState(3, 165);
            break;
         case 2042:
            this.setState(12, 27);
            break;
         case 2043:
            this.setState(9, 50);
            break;
         case 2044:
            this.setState(1, 42);
            break;
         case 2046:
            this.setState(13, 251);
            break;
         case 2047:
            this.setState(13, 252);
            break;
         case 2048:
            Actor item = (Actor)Entity.sender;

            // carriedItems is static and shared by all instances. An item goes into the first null
            // of the 5 slots, and when all are full it is not stored.
            for (int slot = 0; slot < carriedItems.length; slot++) {
               if (carriedItems[slot] == null) {
                  carriedItems[slot] = item;
                  break;
               }
            }
            break;
         case 2050:
            markSlot(Entity.param, 3);
            // -1 means no active slot, so the first marked slot becomes active.
            if (this.activeSlot == -1) {
               this.activeSlot = Entity.param;
            }
            break;
         case 2053:
            this.dirty = true;
            this.raiseFlag(262144);
            if (this.kind == 1) {
               this.setState(2, 61);
               break;
            }
            break;
         case 2054:
            this.setState(1, 25);
            break;
         case 2055:
            this.clearAllMotion();
            this.setState(3, 169);
            break;
         case 2057:
            this.setState(13, 253);
            break;
         case 2058:
            this.setState(13, 254);
            break;
         case 2059:
            this.setState(10, 107);
            break;
         case 2060:
            this.setState(1, 5);
            break;
         case 2061:
            if (this.action == 222 || this.action == 221) {
               this.setState(11, 223);
            } else if (this.action == 224 || this.action == 225) {
               this.setState(11, 224);
            }
            break;
         case 2062:
            this.tryConsumeCharge(true);
            break;
         case 2063:
            this.setFlag(16);
            this.setState(8, 198);
            this.links[1] = Entity.findById(Entity.param);
            break;
         case 2064:
            this.setLayer(160);
            break;
         case 2065:
            Coord point = Entity.getWaypoint(Entity.param);
            this.moveTo(Actor.alignToTile(point.x), Actor.alignToTile(point.y));
            this.clearAllMotion();
            this.setState(3, 163);
            break;
         case 2067:
            this.setLayer(200);
            break;
         case 2068:
            Engine.setTransition(1029, 1029, 16416);
            Entity.setGlobalFlag(1024);
            Engine.setGameState(Engine.STATE_NEXT);
      }
   }

   /**
    * Sets a 16-tick cooldown and subtracts Entity.param from health unless setting 4 is on, so a
    * negative param adds health. Health below 64 then switches to (14, 231).
    */
   private void takeDamage() {
      this.cooldown = 16;
      if (!Engine.isOptionOn(4)) {
         this.adjustHealth(-Entity.param);
      }

      if (this.getHealth() < 64) {
         this.setState(14, 231);
      }

      this.regenTimer = 0;
   }

   /**
    * Runs cleanup for the kind and the action being left. A part that stays the same as next maps
    * to the marker and gets no cleanup.
    */
   private void handleTransition(int nextKind, int nextAction) {
      // -86065491 stands for a kind or action that is not left
      int leftKind = this.kind != nextKind ? this.kind : -86065491;
      int leftAction = this.action != nextAction ? this.action : -86065491;

      switch (leftKind) {
         case 1:
            this.clearModeBit(2097152);
            break;
         case 4:
            this.setVerticalMode(-1);
            this.setPosY(this.savedCoords[3]);
            if (Actor.isSolidAt(this.posX, this.posY)) {
               // If the restored posY is blocked, it snaps to the tile and moves 256 lower.
               this.setPosY(Actor.alignToTile(this.posY) - 256);
            }
      }

      switch (leftAction) {
         case 2:
            // Moving from 2 to 17 keeps flag 2048.
            if (nextAction != 17) {
               this.clearFlag(2048);
            }
            break;
         case 8:
            this.alignToHitBox(true, false);
            this.settleOnFloor();
            this.probeFloor();
            break;
         case 9:
            this.alignToHitBox(true, true);
            this.setVerticalMode(0);
            this.settleOnFloor();
            break;
         case 10:
            break;
         case 16:
            this.clearFlag(2);
            this.clearFlag(4);
            // The linked actor is told with 2017 before the link is cleared, since the reference
            // is gone afterwards.
            this.links[0].sendEvent(2017, -1, this);
            this.links[0] = null;
            break;
         case 17:
         case 160:
            this.alignToHitBox(true, false);
            break;
         case 26:
         case 74:
            this.emoteId = 0;
            this.createEntity(13, 0, 256, this.posX, this.posY, this.previousState & 1);
            break;
         case 38:
            this.clearFlag(16384);
            this.clearFlag(32768);
            this.links[2] = null;
            break;
         case 51:
            this.setLayer(160);
            break;
         case 58:
            break;
         case 68:
         case 69:
            break;
         case 87:
            break;
         case 97:
            // Falls through into the shared break below. The extra cleanup runs only when animId is
            // 201.
            if (this.animId == 201) {
               this.alignToHitBox(true, false);
               this.turnAround();
            }
         case 88:
         case 92:
            break;
         case 94:
            break;
         case 98:
         case 110:
         case 112:
            Engine.stopEffects();
            this.destroyChild();
            break;
         case 99:
            Engine.shakeScreen();
            this.spawnAt(13, 15, 32).moveTo(Entity.toWorldX(0), Entity.toWorldY(Entity.cameraPos[1]));
            break;
         case 100:
         case 101:
            if (!this.flipped) {
               if (nextAction == 102) {
                  this.alignToHitBox(true, false);
                  break;
               }

               this.alignToHitBox(true, false, false, false);
               break;
            }

            this.alignToHitBox(true, false);
            break;
         case 102:
            this.alignToHitBox(true, true);
            break;
         case 120:
            break;
         case 121:
            this.alignToHitBox(true, false);
            break;
         case 125:
            this.links[0] = null;
            break;
         case 128:
            this.setPlatform(null);
            this.setLayer(200);
            break;
         case 139:
            // Moving from 139 to 37 keeps links[2].
            if (nextAction != 37) {
               this.links[2] = null;
            }
            break;
         case 141:
         case 144:
            this.links[4] = null;
            break;
         case 152:
            this.alignToHitBox(false, true);
            break;
         case 163:
            if (this.isFacingLeft()) {
               // The exit point is 10240 ahead in the facing direction and 1024 past bounds[3].
               // The vertical mode is set before moveTo.
               Entity.targetPos[0] = this.posX - 10240;
            } else {
               Entity.targetPos[0] = this.posX + 10240;
            }

            this.setVerticalMode(-1);
            Entity.targetPos[1] = this.bounds[3] + 1024;
            this.moveTo(Entity.targetPos[0], Entity.targetPos[1]);
            break;
         case 181:
            this.alignToHitBox(true, false, false, false);
            break;
         case 202:
            break;
         case 206:
            this.setLayer(160);
            break;
         case 215:
            Engine.stopEffects();
            this.hideCursor();
            break;
         case 217:
            this.hideCursor();
            Engine.stopEffects();
            // Moving from 217 to 219 keeps links[10].
            if (nextAction != 219) {
               this.links[10] = null;
            }
            break;
         case 218:
            this.emoteId = 0;
            break;
         case 220:
            this.links[10] = null;
            break;
         default:
            break;
      }
   }

    /**
     * Per-frame controller for the player actor. A shared physics and input pass runs first; then the
     * actor's kind picks a state handler, and for kind 1 its current action picks the step.
     */
    private int hitCooldown;
    private int invincibleFrames;
    private boolean comboQueued;
    private boolean engaged;
    private boolean skipSteer;
    private boolean rollBlocked;
    /**
     * Actions that make up the chained combo. An action only ever advances to the next entry, so
     * the last one (69) is the end of the chain.
     */
    private static int[] comboChain = {67, 68, 69};
    /**
     * Slide speed for action 17, indexed by animation frame. Frames past the table's end get no
     * slide.
     */
    private static byte[] slideSpeeds = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
    private static int slotIdleFrames;
    static int specialCounter;
    static boolean specialFlag = false;
    static int[] shotPoints = new int[10];

    /**
     * The anchor is copied before any physics, so it always holds the position from before this
     * frame's movement. The kind switch at the end runs even when the physics pass is skipped.
     */
    private void updatePlayer() {
        // Save previous position
        anchorX = posX;
        anchorY = posY;

        // Bit 0x10000 of the current flag table entry skips physics, steering, tile checks and
        // jump input for this frame. The per-kind handler below still runs.
        if ((Engine.stageFlags[Engine.stageIndex] & 0x10000) == 0) {
            updatePhysics();
            setPosZ(0);

            // Kind 14 only steers once its cooldown has run down to zero.
            if (!skipSteer && (kind != 14 || cooldown == 0)) {
                resolveTileCollisions(true);
            }

            // Tile type 9 is tested before type 2, so an actor touching both goes to 231. Kind 14
            // ignores both tile types.
            if (kind != 14 && touchesTileType(9)) {
                setState(14, 231);
            } else if (kind != 14 && touchesTileType(2)) {
                // Action 62 goes to 234 silently. Any other action goes to 233, and plays sound 21
                // only when the flag index is 1.
                if (action == 62) {
                    setState(14, 234);
                } else {
                    if (Engine.stageIndex == 1) Engine.playSound(21);
                    setState(14, 233);
                }
            }

            // skipSteer suppresses steering for one frame only; it is cleared right after being
            // checked.
            skipSteer = false;
            if (climbing && kind != 2) {
                climbing = false;
            }

            // A fresh attack press takes priority over flag 0x20. Only one push runs per frame.
            if (Entity.specialViewHeld) {
                pushFromHitBox(true);
            } else if (hasFlag(0x20)) {
                pushFromHitBox(false);
            }
            // A labeled block, so the emote move (1, 26) can leave before the slotHudOpen, slotChanged and slotIdleFrames
            // updates below. That frame, slotIdleFrames is not incremented.
            slotInput: {
                if (kind == 1 || kind == 9 || kind == 11) {
                    if ((Entity.slotPressed || slotChanged) && hasAnySlot()) {
                        if (Entity.slotPressed) {
                            Engine.playSound(18);
                            if (emoteId == 1 && kind == 1) {
                                setState(1, 26);
                                emoteId = 0;
                                break slotInput;
                            }
                            emoteId = 0;
                        }
                        // Each accepted slot-key press or slot change restarts the idle count. It is
                        // incremented again below in the same frame, to 2, so 48 more frames without
                        // that input clear slotHudShown (slot HUD shown) and slotHudOpen at 50.
                        slotIdleFrames = 1;
                        slotHudShown = true;
                        // The first press opens the slot HUD (animation 9). A slot change plays 10. A fresh
                        // press while slotHudOpen is already set advances to the next slot (selectNextSlot)
                        // instead.
                        if (slotHudOpen == 0) {
                            animation.speedRate = 30;
                            animation.loopFrame = 63;
                            animation.setAnimation(9, 1);
                        } else if (slotChanged) {
                            animation.speedRate = 30;
                            animation.loopFrame = 63;
                            animation.setAnimation(10, 1);
                        } else {
                            selectNextSlot();
                        }
                        slotHudOpen = 1;
                        slotChanged = false;
                    }
                    if (++slotIdleFrames % 50 == 0 && !Entity.slotPressed && !slotChanged) {
                        slotHudShown = false;
                        slotHudOpen = 0;
                    }
                }
            }

            updateAnimationState();
            chooseTarget();
        }

        switch (kind) {
            case 1: updateGround(); break;
            case 2:
                updateAirborne();
                // For kind 2, a false gauge result ends the frame after fading children, unless
                // the action is 58.
                if (!drawSecondaryGauge() && action != 58) {
                    tryClimbOntoLedge();
                    return;
                }
                break;
            case 3: updateWall(); break;
            case 4: updateBarHang(); break;
            case 5: updateLedgeHang(); break;
            case 6: updateSwim(); break;
            case 7: updateLadder(); break;
            case 8: updateCover(); break;
            case 9: updateAttached(); break;
            case 10: updateKind10(); break;
            case 11: updateRope(); break;
            case 12: updateKind12(); break;
            case 13: updateChase(); break;
            case 14: updateDeath(); break;
        }
    }

    private void updateGround() {
        clearFlag(0x100);
        if (hasFlag(0x200000)) {
            // Flag 0x200000 overrides the input: left is forced held and tapped, and every other
            // direction is cleared. Every branch below therefore sees only left.
            Entity.leftHeld = true;
            Entity.leftTapped = true;
            Entity.upHeld = Entity.downHeld = Entity.rollHeld = Entity.forwardHeld = false;
        }
        // Effects 0x10 and 0x1000 force state 5, except when the action is already 5 or 101.
        if (action != 5 && action != 101) {
            if (hasActiveFlag(0x10) || hasActiveFlag(0x1000)) { setState(5); return; }
        }
        if (hasPendingFlag(0x80) && action != 6 && action != 7 && action != 101 && action != 8) { setState(6); return; }
        if (isEngaged() && depth == 0xa0) setLayer(200);
        if (hasPendingFlag(0x8000)) {
            // vars[49] collects frame time while the hero is not in a crouch action. Once it
            // passes 500, the actor is sent to (2, 61) unless the action is in the excluded list.
            // With a frame time of 50, the eleventh frame reaches 550.
            if (isCrouchAction()) vars[49] = 0;
            else { vars[49] += Engine.frameTime; if (vars[49] > 500 && action != 0 && action != 23 && action != 24 && action != 41 && action != 42 && action != 43) setState(2, 61); }
        }

        switch (action) {
            case 0:
                chooseStanceAnim();
                break;

            case 17: {
                // Slide speed depends on the current frame and facing
                int slide = 0;
                // The table value is shifted left by 8 into velocity units. Frames 0-8 give 12 <<
                // 8 = 3072, and frame 9 gives 24 << 8 = 6144; the sign is negated when facing
                // right.
                if (frame < slideSpeeds.length) slide = slideSpeeds[frame];
                if (isFacingRight()) slide = -slide;
                velX = slide << 8;
            }
                // Fall through
            case 1: case 2: case 3: case 4: case 18:
                if (action == 2 && tryContextAction(0x40000) == 0x40000) { setState(10, 215); return; }
                if ((Entity.attackHeld || Entity.downHeld || Entity.crouchHeld) && !ducking && (hasAdjacentTarget(true) || anyUnitActive()) && !flipped) {
                    setState(94); return;
                }
                if (action == 1) {
                    // Counts frames spent in action 1. The run check below needs it above 21.
                    vars[28]++;
                    if (Entity.rollHeld || Entity.rollPressed) { setState(22); return; }
                }
                // Ducking blocks the dash. Flags 0x4000 and 0x8000 send every action to (1, 37)
                // before the per-action choice.
                if (!ducking && (Entity.dashHeld || (Entity.forwardHeld && isFacingRight()) || (Entity.backHeld && isFacingLeft())) && canDropBelow()) {
                    if (hasFlag(0x4000) || hasFlag(0x8000)) setState(1, 37);
                    else if (action == 2 || action == 18) setState(2, 36);
                    else setState(2, 33);
                    return;
                }
                // Read as (no jump and no guard) OR (action is neither 2 nor 17). Jump or guard
                // held during action 2 or 17 takes the else branch at the bottom. When phase is
                // below 0x10 and flag 0x800 is set, neither branch applies and control goes on to
                // the drag check.
                if (!Entity.jumpHeld && !Entity.rollHeld && !Entity.rollPressed || action != 2 && action != 17) {
                    if (Entity.firePressed) {
                        if (tryContextAction(0x110F0B) == 0x10000) setState(pickFinisherAction());
                    } else if (!tryConsumeCharge(false)) {
                        if ((Entity.leftHeld && isFacingLeft()) || (Entity.rightHeld && isFacingRight())) {
                            // A velocity left over against the facing turns round with it.
                            if ((isFacingLeft() && velX > 0) || (isFacingRight() && velX < 0)) velX = -velX;

                            if (((action == 1 && vars[28] > 21) || (action == 18 && isAnimDone()) || (action == 17 && isAnimDone())) && !hasFlag(0x2000)) {
                                if ((action == 17 || action == 18) && isUnderLowCover()) { setState(1, 19); return; }
                                if (!fallen && !hasPendingFlag(0x10000) && !hasPendingFlag(0x20000)) {
                                    if (canDropBelow()) { setState(2); return; }
                                    setState(20); return;
                                }
                            }

                            if (action == 1 || action == 2 || (action == 18 && isAnimDone())) {
                                if (hasPendingFlag(0x10000)) setState(3);
                                else if (hasPendingFlag(0x20000)) setState(4);
                            } else if (action == 3 && !hasPendingFlag(0x10000) && !hasPendingFlag(0x20000)) setState(1);
                        } else {
                            // No input matches the facing direction, so the moving actions settle
                            // into a stop or idle position.
                            if (action == 18 || action == 17) {
                                if (isAnimDone()) {
                                    if (isUnderLowCover()) { setState(1, 19); return; }
                                    if (canDropBelow()) { setState(1, 0); return; }
                                    setState(19); return;
                                }
                            } else if (action == 2) { setState(1, 14); return; }
                            else if (action == 3) { setState(1, 0); return; }
                            else { setState(1, 12); return; }
                        }
                    }
                } else if ((phase >= 0x10 && hasFlag(0x800)) || !hasFlag(0x800)) { setState(17); return; }

                if ((hasPendingFlag(0x200) || hasActiveFlag(0x200)) && !hasActiveFlag(0x400) && touchesLadder()) { setState(7, 0xc1); return; }

                if (!isOnGround()) {
                    // lastFloorTile is read as a tile code. When it is solid, the actor is snapped to
                    // the aligned tile edge from bounds[3] + 0x1300, and ground contact is tested
                    // again before any fall starts.
                    if (Actor.isSolidCode(lastFloorTile)) {
                        setPosY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                        setPosZ(0);
                    }
                    // The fall variant depends on canGrabLedgeBehind(): 0x3f when it is true, 0x3d
                    // otherwise.
                    if (!isOnGround()) { if (canGrabLedgeBehind()) setState(2, 0x3f); else setState(2, 0x3d); return; }
                } else if (!tryClimbOntoLedge()) {
                    // Low phases, no gap to cross and action 17 all end with the effect only.
                    // Otherwise the gap step runs, unless tryClimbOntoLedge() takes over.
                    if (phase <= 2 || !canDropOverGap() || action == 17) { showTargetCursor(2); return; }
                    if (!tryClimbOntoLedge()) { setState(3, 0x9e); return; }
                }
                return;

            case 5:
                if (!isOnGround()) { setState(2, 0x3d); return; }
                if (Entity.dashHeld || Entity.forwardHeld || Entity.backHeld) { setState(2, 33); return; }
                if (hasActiveFlag(0x10) || hasActiveFlag(0x1000)) return;
                setState(0);
                return;

            case 6: case 7:
                if (action == 7) {
                    // Probe the tiles beside and ahead to see whether a ledge can be climbed
                    int sx = posX, sy = posY - 0xa00, fx = posX;
                    int feetTile = Engine.tileAt(posX, posY);
                    if (isFacingRight()) {
                        sx -= 0xa00;
                        fx -= 0x1e00;
                    } else {
                        sx += 0xa00;
                        fx += 0x1e00;
                    }
                    int nearTile = Engine.tileAt(sx, sy);
                    int farTile = Engine.tileAt(fx, sy);
                    if ((isFacingLeft() && Actor.isLeftSlope(feetTile) && Actor.isLeftSlope(nearTile) && Actor.isRightSlope(farTile)) ||
                        (isFacingRight() && Actor.isRightSlope(feetTile) && Actor.isRightSlope(nearTile) && Actor.isLeftSlope(farTile))) {
                        // On a match, the actor moves to the aligned tile, offset -0x1400 or
                        // +0x2800 in x and 0x1400 up, then enters state 8.
                        moveTo(Actor.alignToTile(posX) + (isFacingRight() ? -0x1400 : 0x2800), Actor.alignToTile(posY) - 0x1400);
                        setState(8);
                        return;
                    }
                }
                if (!isOnGround()) { setState(2, 61); return; }
                // floorTile is read as a tile code. The held direction must agree with its slope
                // before the step-off move.
                if ((Entity.forwardHeld && Actor.isLeftSlope(floorTile)) || (Entity.backHeld && Actor.isRightSlope(floorTile)) ||
                    (Entity.dashHeld && Actor.isLeftSlope(floorTile) && isFacingRight()) ||
                    (Entity.dashHeld && Actor.isRightSlope(floorTile) && isFacingLeft())) {
                    if (Entity.forwardHeld) faceRight(); else faceLeft();
                    setState(2, 33); return;
                }
                if (!hasPendingFlag(0x80)) { setState(18); return; }
                if (Entity.rightHeld || Entity.leftHeld || Entity.attackHeld ||
                    Entity.downHeld || Entity.crouchHeld) {
                    startSlopeSlide(); setState(7); return;
                }
                if (hasPendingFlag(0x80)) setState(6);
                return;

            // These actions have no per-frame work, and they do not reach the shared handling at
            // the end.
            case 8: case 13: case 24: case 41:
                return;

            case 10: markDirty(); return;

            case 11:
                checkSpecialState();
                if (flipped && frame == 1 && !Engine.isSoundPlaying(33)) {
                    Engine.playSound(33);
                }
                return;

            // Only actions 0, 12 and 15 break out of the switch into the shared input handling.
            case 12: case 15:
                break;

            case 14:
                if ((isFacingRight() && velX >= 0) || (isFacingLeft() && velX <= 0)) {
                    clearAllMotion();
                }
                if (!Entity.forwardHeld && !Entity.backHeld && !Entity.dashHeld) {
                    if (Entity.climbHeld) setState(17);
                } else {
                    setState(2, 36);
                }
                if (!isOnGround()) {
                    if (Actor.isSolidCode(lastFloorTile)) {
                        setPosY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                        setPosZ(0);
                    }
                    if (!isOnGround()) { if (canGrabLedgeBehind()) setState(2, 0x3f); else setState(2, 0x3d); }
                }
                return;

            case 16: setPositionFromTarget(); return;

            case 19: case 20: case 21: case 22:
                if (!isOnGround()) { if (canGrabLedgeBehind()) setState(2, 0x3f); else setState(2, 0x3d); return; }
                if (tryClimbOntoLedge() || (action == 22 && checkSpecialState())) return;
                if (action == 19 && Entity.jumpHeld && hasFlag(0x40)) { setState(10, 0xd0); return; }
                if (!Entity.dashHeld && ((!Entity.forwardHeld && !Entity.backHeld) || ducking) && ((action != 22 && action != 21) || !isAnimDone())) {
                    if (Entity.firePressed) {
                        if (flipped) {
                            // In slot 2, state 0x55 is entered only when the tile on the facing
                            // side of hitBox, at its center height, is not 28.
                            if (activeSlot == 2 && ((isFacingRight() && Engine.tileAt(hitBox[0], Actor.centerYOf(hitBox)) != 28) || (isFacingLeft() && Engine.tileAt(hitBox[2], Actor.centerYOf(hitBox)) != 28))) setState(0x55);
                        } else if (action != 19 && action != 20) {
                            int queuedAction = getPendingAction(); if (queuedAction == 66 || queuedAction == 65) return;
                            setAnimThen(animId, 65);
                        } else {
                            if (activeSlot == 1) { setState(0x50); return; }
                            if (tryContextAction(2) == 2) return;
                            if (canDropBelow() && !hasFlag(0x80)) { if (tryContextAction(8) != 8) setState(0x42); }
                            else if (activeSlot == 0) setState(0x41);
                        }
                    } else if (!tryConsumeCharge(false)) {
                        if (!Entity.leftHeld && !Entity.rightHeld && !Entity.rollHeld && !Entity.rollPressed) {
                            if (Entity.jumpHeld) {
                                // Both bottom corners, 0x100 below the bounds, must be tile 24 for
                                // the (4, 0x96) move.
                                int l = Engine.tileAt(bounds[0], bounds[3] + 0x100);
                                int r = Engine.tileAt(bounds[2], bounds[3] + 0x100);
                                if (l == 24 && r == 24) setState(4, 0x96);
                            }
                        } else if ((!Entity.altA && !Entity.altB && !Entity.rollHeld && !Entity.rollPressed) || rollBlocked) {
                            if (action != 21 && action != 22) setState(20);
                        } else setState(21);
                    }
                } else if (!hasFlag(0x80)) {
                    if (canDropBelow()) {
                        if ((!Entity.forwardHeld && !Entity.backHeld) || ducking) { if (getPendingAction() == 65) setState(66); else setState(0x18); }
                        else setState(1, 42);
                    } else if (getPendingAction() == 65) setState(0x41); else setState(0x13);
                } else setState(19);
                // Checked after the branches above, so action 20 falls back to 19 whenever no
                // direction matching the facing is held.
                if (action == 20 && (!Entity.leftHeld || !isFacingLeft()) && (!Entity.rightHeld || !isFacingRight())) {
                    setState(19);
                }
                showTargetCursor(2);
                return;

            case 25:
                if (phase == 7) Engine.playSound(18);
                return;

            case 51:
                // The timer starts on the last frame of the current event's animation.
                if (frame == frames.frameCount(animId) - 1) setLayer(160);
                return;

            case 65: notifyMatchingUnits(); return;

            case 66:
                clearAllMotion();
                if (activeSlot == 0) {
                    int queuedAction = getPendingAction();
                    // In slot 0, a queued action in the 0x43-0x48 range that is above the current
                    // action ends the frame, before notifyMatchingUnits() runs.
                    if (Engine.between(queuedAction, 0x43, 0x48) && queuedAction > action) return;
                    if (Entity.firePressed) setAnimThen(animId, 0x44);
                }
                notifyMatchingUnits();
                return;

            case 67: case 68: case 69:
                updateSpeedFromTable();
                // Opening the menu at any point during the chain sets comboQueued. Whether a surface
                // landing advances the combo or returns to idle depends on it.
                if (Entity.firePressed) comboQueued = true;
                if (isAnimDone()) {
                    if (comboQueued) {
                        if (tryContextAction(0x10000) != 0x10000) {
                            // Advance to the next step of the combo chain
                            for (int i = 0; i < comboChain.length - 1; i++) {
                                if (action == comboChain[i]) {
                                    if (action != 0x45) setState(comboChain[i + 1]);
                                    break;
                                }
                            }
                        } else setState(pickFinisherAction());
                    } else setState(0);
                }
                if (isAnimDone() && action == 0x45) { pendingMove = -86065491; setState(0); return; }
                // A 0x7df result from the units only sets flag 1. The switch to 0x5d happens on
                // the next frame, which also clears the flag.
                if (hasFlag(1)) { setState(0x5d); clearFlag(1); }
                else if (notifyMatchingUnits() == 0x7df) setFlag(1);
                return;

            case 70: case 71: case 72:
                if (links[0] != null && links[0].typeId != GUNMAN) updateSpeedFromTable();
                getAnchorPoint(Entity.scratchPoint, 1);
                if (!Entity.isEmptyBox(Entity.scratchPoint) && links[0] != null && Entity.inRange(links[0].bounds, Entity.scratchPoint))
                    links[0].sendEvent(2001, 94, this);
                return;

            case 73:
                getAnchorPoint(Entity.scratchPoint, 1);
                if (Entity.isEmptyBox(Entity.scratchPoint)) return;
                Actor.wakeNearbyMobs();
                if (links[0] != null) links[0].sendEvent(0x1389, 0x20 + Engine.bonusTier, this);
                return;

            case 74:
                getAnchorPoint(Entity.scratchPoint, 1);
                if (Entity.isEmptyBox(Entity.scratchPoint)) return;
                Actor.wakeNearbyMobs();
                if (links[0] != null) links[0].sendEvent(0x1389, links[0].finishingDamage(), this);
                return;

            case 78: startAttackAnim(78, 79); return;
            case 79: fireShot(0); return;
            case 81: startAttackAnim(81, 82); return;
            case 82: fireShot(0); return;

            case 83: case 85:
                if (Entity.fireHeld) raiseFlag(8);
                else if (action == 85) setState(86);
                else setState(84);
                return;
            case 84: case 86: fireShot(1); return;

            case 87:
                clearAllMotion();
                // The reference is dropped right after the event is sent.
                if (phase == 6) { links[0].sendEvent(0x7d5, 0, this); links[0] = null; }
                return;

            case 88:
                clearAllMotion();
                if (phase == 6) { links[0].sendEvent(0x7d5, 0, this); links[0] = null; }
                getAnchorPoint(Entity.scratchPoint, 2);
                if (!Entity.isEmptyBox(Entity.scratchPoint)) Entity.world.sendEvent(5004, 0, this);
                return;

            case 90:
                if (Entity.firePressed) {
                    if (links[0].hasFlag(0x200)) setState(0x5c);
                    else setState(0x5b);
                }
                return;

            case 91:
                if (phase == 6) { links[0].sendEvent(2013, 0, this); links[0] = null; }
                return;

            case 92:
                if (phase == 6) { links[0].sendEvent(2013, 0, this); links[0] = null; }
                getAnchorPoint(Entity.scratchPoint, 2);
                if (!Entity.isEmptyBox(Entity.scratchPoint)) Entity.world.sendEvent(5004, 0, this);
                return;

            case 93:
                if (!isOnGround()) { setState(2, 61); return; }
                if (Entity.attackHeld || Entity.downHeld || Entity.crouchHeld) setState(94);
                return;

            case 94:
                vars[47] += Engine.frameTime;
                if (!Entity.attackHeld) setState(95);
                return;

            case 96:
                if (isAnimDone()) {
                    if (!Entity.attackHeld && !Entity.downHeld && !Entity.crouchHeld) setState(0);
                    else setState(94);
                }
                return;

            case 97:
                if (animId == 201) markDirty();
                getAnchorPoint(Entity.scratchPoint, 2);
                if (!Entity.isEmptyBox(Entity.scratchPoint)) Entity.world.sendEvent(5004, 0, this);
                return;

            case 98:
                if (getChild() != null) {
                    // The held item's event code maps to an index in steps of 3 from 0x28. For
                    // example, 0x2e gives (46 - 40) / 3 = 2, and 0x28-0x2a all give 0.
                    int idx = (getChild().animId - 0x28) / 3;
                    // Only after phase 2 can an active index dismiss the item. Until the engine is
                    // no longer busy, the item is kept and the state is left unchanged.
                    if (phase > 2 && Entity.isDigitPressed(idx)) { dismissChild(); setState(97); Engine.stopMusic(); return; }
                    if (!Engine.promptOpen) { Engine.stopMusic(); destroyChild(); setState(0); }
                    return;
                }
                Engine.stopMusic();
                destroyChild();
                return;

            case 99:
                getAnchorPoint(Entity.scratchPoint, 2);
                if (!Entity.isEmptyBox(Entity.scratchPoint)) Engine.closePrompt();
                return;

            case 100: case 101:
                markDirty();
                if (animId == 0x73 && isAnimDone()) {
                    if (!Entity.leftHeld && !Entity.rightHeld) { alignToHitBox(true, false); setState(1, 0); }
                    else setState(1, 0x66);
                }
                return;

            case 103:
                if (!isOnGround() && Actor.isSolidCode(lastFloorTile)) {
                    setPosY(Actor.alignToTile(bounds[3] + 0x1400 - 0x100));
                    setPosZ(0);
                }
                return;

            case 110:
                if (getChild() != null) {
                    int idx = (getChild().animId - 0x28) / 3;
                    if (Entity.isDigitPressed(idx)) { Engine.stopMusic(); dismissChild(); setState(0x6f); return; }
                    // While work is queued but none reports as pending, the frame returns early
                    // and keeps the held item.
                    if (!Engine.isAnyKeyPressed() && Engine.promptFrames > 0) return;
                    destroyChild();
                    Engine.stopMusic();
                } else {
                    Engine.stopMusic();
                    destroyChild();
                }
                sendEvent(0x7da, 0x40, links[0]);
                links[0] = null;
                return;

            case 111:
                getAnchorPoint(Entity.scratchPoint, 1);
                if (Entity.isEmptyBox(Entity.scratchPoint)) return;
                links[0].sendEvent(0x7d1, -1, this);
                return;

            case 112:
                if (getChild() != null) {
                    int idx = (getChild().animId - 0x28) / 3;
                    if (Entity.isDigitPressed(idx)) {
                        Engine.stopMusic(); dismissChild();
                        Actor m = Actor.meleeBoss;
                        // The shift binds after the sum: params 10 and 5 give 15 << 8 = 0x0f00.
                        // The mob's edge on the facing side is compared with posX; a gap under
                        // 0x5000 gives state 0x73, and anything else signals the mob and gives
                        // 0x72.
                        if ((isFacingRight() && (m.params[2] + m.params[10] << 8) - posX < 0x5000) ||
                            (isFacingLeft() && posX - (m.params[2] + m.params[9] << 8) < 0x5000)) { setState(0x73); return; }
                        Actor.meleeBoss.sendEvent(0x7d3, -1, this);
                        setState(0x72);
                        return;
                    }
                    if (Engine.promptFrames < 0) { Engine.stopMusic(); destroyChild(); setState(0x71); }
                } else { Engine.stopMusic(); destroyChild(); setState(0x71); }
                return;

            case 113:
                Actor.meleeBoss.getAnchorPoint(Entity.scratchPoint, 1);
                if (Entity.isEmptyBox(Entity.scratchPoint)) return;
                setState(11);
                return;

            case 114:
                getAnchorPoint(Entity.scratchPoint, 1);
                if (!Entity.isEmptyBox(Entity.scratchPoint)) Actor.meleeBoss.sendEvent(0x7d2, -1, this);
                if (isAnimDone()) alignToHitBox(true, false);
                return;

            default:
                return;
        }

        // Actions 0, 12 and 15 continue to the shared input handling below
        if ((hasPendingFlag(0x200) || hasActiveFlag(0x200)) && !hasActiveFlag(0x400) && touchesLadder()) {
            setState(7, 0xc1);
            return;
        }
        if (!isOnGround()) {
            if (canGrabLedgeBehind()) setState(2, 0x3f); else setState(2, 0x3d);
            return;
        }
        if (Entity.attackHeld && (hasAdjacentTarget(true) || anyUnitActive()) && !flipped) {
            setState(94);
            return;
        }
        // Facing-relative directions. Ducking or falling cancels both.
        boolean towardFront = !ducking && ((Entity.forwardHeld && isFacingRight()) || (Entity.backHeld && isFacingLeft())) && !anyUnitActive();
        boolean towardBack = !ducking && ((Entity.backHeld && isFacingRight()) || (Entity.forwardHeld && isFacingLeft())) && !anyUnitActive();
        boolean dashFront;
        // Moving toward a side dashes right away when the hit box check is false. When it is true,
        // the move dashes only if no target is adjacent on that side.
        if (!towardFront || isEngaged()) {
            dashFront = towardFront && isEngaged() && !hasAdjacentTarget(true);
        } else {
            dashFront = true;
        }
        boolean dashBack;
        if (!towardBack || isEngaged()) {
            if (towardBack && isEngaged()) {
                // Check for a target behind by turning around briefly
                turnAround();
                boolean targetBehind = hasAdjacentTarget(true);
                turnAround();
                dashBack = !targetBehind;
            } else {
                dashBack = false;
            }
        } else {
            dashBack = true;
        }
        if (!dashFront && !dashBack) {
            if (Entity.dashHeld && !ducking) {
                if (!hasActiveFlag(0x40)) {
                    if (touchesLadder() && !hasActiveFlag(0x400)) {
                        setState(7, 0xc1);
                    } else if (!hasFlag(0x4000) && !hasFlag(0x8000)) {
                        if (hasFlag(0x10) && !isEngaged()) setState(1, 51);
                        else if (hasActiveFlag(0x2000)) setState(10, 106);
                        else setState(1, 41);
                    } else {
                        setState(1, 37);
                    }
                }
            } else if (Entity.firePressed) {
                if (tryContextAction(0x110F0B) == 0x10000) setState(pickFinisherAction());
            } else if (!tryConsumeCharge(false)) {
                // Left and right both enter state 1; the facing-relative logic above handles
                // direction.
                if (Entity.leftHeld) {
                    setState(1);
                } else if (Entity.rightHeld) {
                    setState(1);
                } else if (Entity.jumpHeld) {
                    if (hasFlag(0x10) && !isEngaged() && (!hero.hasFlag(0x20000) || !isEngaged())) {
                        setState(1, 51);
                    } else if (floorTile == 24) {
                        int l = Engine.tileAt(bounds[0], bounds[3] + 0x100);
                        int r = Engine.tileAt(bounds[2], bounds[3] + 0x100);
                        if (l == 24 && r == 24) setState(4, 0x96);
                        else setState(23);
                    } else {
                        setState(23);
                    }
                } else if (Entity.rollHeld || Entity.rollPressed) {
                    setState(22);
                }
            }
        } else if (!hasFlag(0x4000) && !hasFlag(0x8000)) {
            setState(1, 42);
        } else {
            setState(1, 37);
        }
        // Reached only by paths that did not return, including those that just changed state.
        showTargetCursor(2);
    }

    private void updateWall() {
        switch (action) {
            case 156:
                if (!tryStepUp()) setState(157);
                break;
            case 157:
                if (!Entity.jumpHeld && !Entity.climbHeld) break;
                if (hasFlag(0x10000)) { setState(156); clearFlag(0x10000); }
                else { setFlag(8); setState(2, 61); }
                break;

            case 158:
                if (tryClimbOntoLedge()) break;
                if (!hasHeadroomAhead()) { setState(2, 61); return; }
                // Without the tapped or held direction matching the facing, the actor goes to 159.
                // The run up the wall also ends (159) at the top of its rise, once velY is no
                // longer negative.
                if ((isFacingRight() ? !Entity.rightTapped && !Entity.rightHeld : !Entity.leftTapped && !Entity.leftHeld) || velY >= 0) {
                    setState(159);
                }
                break;
            case 159: case 164:
                if (!hasHeadroomAhead()) { setState(2, 61); return; }
                // Settling on the floor ends the step. Otherwise actions 159 and 164 continue into
                // the jump movement shared with 165.
                if (isGroundBelow() || landsThisStep()) { settleOnFloor(); setState(1, 15); break; }
                // Fall through
            case 165:
                markDirty();
                if (Entity.dashHeld || Entity.attackHeld || Entity.firePressed || Entity.fireHeld ||
                    (isFacingRight() && (Entity.backHeld || Entity.leftTapped)) || (isFacingLeft() && (Entity.forwardHeld || Entity.rightTapped))) {
                    // 165 leaves to 161; 159 and 164 leave to 160.
                    if (action == 165) setState(161); else setState(160);
                }
                break;

            case 169:
                if (Entity.firePressed) { tryContextAction(32); break; }
                if (!hasPendingFlag(0x200000) && (Entity.dashHeld || (isFacingRight() && (Entity.rightTapped || Entity.forwardHeld)) || (isFacingLeft() && (Entity.leftTapped || Entity.backHeld)))) {
                    // Cell Y 101 counts two hits before the move.
                    if (getPrevAction() == 101) raiseFlag(2);
                    setState(1, 0x64);
                    break;
                }
                if (Entity.jumpHeld) {
                    // The jump starts from the horizontal center of hitBox at the bottom of the
                    // bounds.
                    moveTo(Actor.centerXOf(hitBox), bounds[3]);
                    setState(2, 0x3d);
                }
                break;
        }
    }

    private void updateKind12() {
        switch (action) {
            case 27:
                // Climb held switches 27 to 28; releasing it switches back.
                if (Entity.climbHeld) setState(28);
                else if (Entity.dashHeld || Entity.backHeld) setState(29);
                break;
            case 28:
                if (!Entity.climbHeld) setState(27);
                break;
        }
    }

    private void updateDeath() {
        switch (action) {
            // 233 and 234 match the values passed to setState(14, ...) by the tile checks in
            // updatePlayer.
            case 233: case 234:
                Actor.lockCameraTarget();
                // The view resets only when no target is found for -1.
                if (!isHitBoxOnScreen(-1)) Engine.resetView();
                break;
        }
    }

    // Actor state handlers: each plan method reacts to the current action id.

    /**
     * Per-step input handling for actions 171 to 182. Each case either changes state or returns.
     */
    private void updateLedgeHang() {
        // Checked before the action switch, so this effect overrides every action.
        if (hasPendingFlag(0x4000)) {
            setState(2, 61);
            setAnimation(87, -1);
            return;
        }
        switch(action) {
        case 171:
        case 176:
        case 177:
            // Action inputs are tested before down, up and plain direction, so a held direction
            // never masks them.
            if (Entity.upLeftPressed && leftEdgeOnEmpty(-0x1580,  0)) {
                faceLeft();
                setState(186);
                Engine.playSound(7);
                break;
            }
            if (Entity.upRightPressed && rightEdgeOnEmpty( 0x1580,  0)) {
                faceRight();
                setState(186);
                Engine.playSound(7);
                break;
            }
            if (Entity.downPressed) {
                setState(2, 61);
                setAnimation(87, -1);
                return;
            }
            if (Entity.upPressed) {
                setState(174);
                Engine.playSound(7);
                break;
            }
            if (Entity.leftPressed || Entity.leftHeld) {
                // A tile 24 ahead is checked before any wall or drag probe.
                if (checkTileMatch(-0x600, 0, true, true, 24)) {
                    setState(4, 147);
                    return;
                }
                if (leftEdgeOnEmpty(-0x600, 0)) {
                    if (leftEdgeOnTypeFive(-0x600, 0)) {
                        faceRight();
                        setState(180);
                    } else {
                        setState(176);
                    }
                } else {
                    setState(173);
                }
                return;
            }
            if (Entity.rightPressed || Entity.rightHeld) {
                if (checkTileMatch(0x600, 0, true, true, 24)) {
                    setState(4, 147);
                    return;
                }
                if (rightEdgeOnEmpty(0x600, 0)) {
                    if (rightEdgeOnTypeFive(0x600, 0)) {
                        faceLeft();
                        setState(180);
                    } else {
                        setState(177);
                    }
                } else {
                    setState(173);
                }
                return;
            }
            break;
        case 180:
            if (Entity.rightPressed && isFacingRight()) {
                if (!rightEdgeOnEmpty(0x600, 0)) {
                    setState(182);
                    return;
                }
            }
            if (Entity.leftPressed && isFacingLeft()) {
                if (!leftEdgeOnEmpty(-0x600, 0)) {
                    setState(182);
                    return;
                }
            }
            if (Entity.upPressed) {
                setState(183);
                return;
            }
            if ((Entity.upLeftPressed && isFacingRight()) || (Entity.upRightPressed && isFacingLeft())) {
                setState(2, 166);
                Engine.playSound(7);
                return;
            }
            if (Entity.downPressed) {
                alignToHitBox(true, false);
                setState(2, 61);
                return;
            }
            break;
        case 173:
            if (checkTileMatch(0, 0, true, true, 24)) {
                setState(4, 147);
                return;
            }
            if (deltaX < 0) {
                if (leftEdgeOnTypeFive(0, 0)) {
                    faceRight();
                    setState(181);
                    return;
                }
                if (leftEdgeOnEmpty(0, 0)) {
                    setState(176);
                    return;
                }
            } else if (deltaX > 0) {
                if (rightEdgeOnTypeFive(0, 0)) {
                    faceLeft();
                    setState(181);
                    return;
                }
                if (rightEdgeOnEmpty(0, 0)) {
                    setState(177);
                    return;
                }
            }

            // The move runs before input is read. Releasing both directions returns to 171 only
            // after this step's move.
            setVelocityFacing(0x600, 0);
            if (Entity.leftPressed || Entity.leftHeld) {
                faceLeft();
                setAnimation(76, -1);
            } else if (Entity.rightPressed || Entity.rightHeld) {
                faceRight();
                setAnimation(76, -1);
            } else {
                setState(171);
            }
            break;
        case 181:
            break;
        case 182:
            // Stays in 182 until the animation ends, then applies one step of velX and
            // returns to 171.
            if (isAnimDone()) {
                setVelocityFacing(0x600, 0);
                moveTo(posX + velX, posY);
                setState(171);
            }
            break;
        }
    }

    private void enterLedgeHang(int changedKind) {
        startLoop( 8);
        switch(action) {
        case 182:
            setHold(186);
            alignToHitBox(true, false, true, false);
            break;
        case 185:
            setAnimThen(190, 180);
            break;
        case 181:
            clearAllMotion();
            setAnimThen(185, 180);
            stepSideways( isFacingRight(),  0x1400);
            break;
        case 173:
            if (Entity.leftPressed || Entity.leftHeld) {
                faceLeft();
                setAnimation( 76, -1);
            } else if (Entity.rightPressed || Entity.rightHeld) {
                faceRight();
                setAnimation( 76, -1);
            }
            setVelocityFacing(0x600, 0);
            break;
        case 171:
            clearAllMotion();
            setAnimation( 79, -1);
            snapToLedge(changedKind, false);

            // The conditional operator binds looser than &&, so this reads as (centre test) or
            // (right-edge test). It looks for tile 5 at 2560 below the top bound with tile 0 one
            // 0x1400 step to the left, first at posX and then at bounds[2].
            if ((Engine.tileAt(posX,   bounds[1] +  2560) == 5) &&
                (Engine.tileAt(posX -  0x1400, bounds[1] +  0xa00) == 0) ? true :
                (Engine.tileAt(bounds[2],   bounds[1] +  2560) == 5) &&
                (Engine.tileAt(bounds[2] -  0x1400, bounds[1] +  0xa00) == 0)) {
                faceRight();
                stepSideways( isFacingRight(),  0x1400);
                setState(180);
            } else if (leftEdgeOnEmpty(0, 0) && !rightEdgeOnTypeFive(0, 0)) {
                faceLeft();
                setState(176);
            } else if ((Engine.tileAt(posX,   bounds[1]) == 5) &&
                       (Engine.tileAt(posX +  0x1400, bounds[1]) == 0) ? true :
                       (Engine.tileAt(bounds[0],   bounds[1]) == 5) &&
                       (Engine.tileAt(bounds[0] +  0x1400, bounds[1]) == 0)) {
                faceLeft();
                stepSideways( isFacingRight(),  0x1400);
                setState(180);
            } else if (rightEdgeOnEmpty(0, 0)) {
                faceRight();
                setState(177);
            } else if (changedKind == 5 && (
                (previousState & 0xffff) == 179 || (previousState & 0xffff) == 175)) {
                setState(178);
                if ((previousState & 0xffff) == 179) {
                    setAnimThen(86, 171);
                } else {
                    setAnimThen(81, 171);
                }
            }
            break;
        case 180:
            clearAllMotion();
            setAnimation( 187, -1);
            snapToLedge(changedKind, true);
            break;
        case 176:
            clearAllMotion();
            setAnimation( 83, -1);
            stepSideways(true, 0);
            break;
        case 177:
            clearAllMotion();
            setAnimation( 83, -1);
            stepSideways(false, 0);
            break;
        case 183:
            scheduleMove(188,  2, 184);
            break;
        case 174:
            scheduleMove(77,  2, 175);
            break;
        case 186:
            scheduleMove(84,  2, 179);
            break;
        }
    }

    private void enterSwim() {
        switch(action) {
        case 189:
            setAnimation(58, -1);
            break;
        case 190:
            setAnimation(58, -1);
            break;
        case 188:
            clearAllMotion();
            setAnimation(74, -1);
            // Both branches clear vertical speed. The right-side one returns early; the left-side
            // one reaches the common call.
            if (isFacingRight() && Engine.tileAt(bounds[2] +  2560, getCenterY()) == 0
                    && Actor.isWaterTile(Engine.tileAt(bounds[0], getCenterY()))) {
                setAnimation(83, -1);
                setVerticalMode(0);
                return;
            }
            if (isFacingLeft() && Engine.tileAt(bounds[0] -  2560, getCenterY()) == 0
                    && Actor.isWaterTile(Engine.tileAt(bounds[2], getCenterY()))) {
                setAnimation(83, -1);
            }
            setVerticalMode(0);
            break;
        case 187:
            scheduleMove(78,  6, 188);
            dirty = true;
            break;
        case 191:
            if ((previousState & 0xffff) == 188) {
                setAnimation( 76, -1);
            }
            break;
        }
    }

    /**
     * Shared movement for actions 188 to 191: moves by input, snaps to tiles, then resets to the
     * anchor when the centre tile is not water.
     */
    private void updateSwim() {
        switch(action) {
        case 187:
            dirty = true;
            return;
        case 188:
            if (Engine.tileAt(bounds[2] +  2560, getCenterY()) == 0
                    && Actor.isWaterTile(Engine.tileAt(bounds[0], getCenterY()))) {
                if (Entity.upRightPressed) {
                    faceRight();
                    scheduleMove(71,  2, 153);
                    Engine.playSound(7);
                }
            } else if (Engine.tileAt(bounds[0] -  2560, getCenterY()) == 0
                    && Actor.isWaterTile(Engine.tileAt(bounds[2], getCenterY()))) {
                if (Entity.upLeftPressed) {
                    faceLeft();
                    scheduleMove(71,  2, 153);
                    Engine.playSound(7);
                }
            }
            // Unless the step above started animation 71, state 188 falls through into the shared
            // movement code of 189 to 191.
            if (animId == 71) {
                return;
            }
            // falls through
        case 189:
        case 190:
        case 191:
            int dx = 0;
            int dy = 0;

            // Any two diagonal inputs at once block both axes, so the actor ends in 188 with a
            // zero offset.
            boolean diagonalConflict = Entity.upLeftHeld && Entity.upRightHeld
                      || Entity.upLeftHeld && Entity.downLeftHeld
                      || Entity.upLeftHeld && Entity.downRightHeld
                      || Entity.upRightHeld && Entity.downLeftHeld
                      || Entity.upRightHeld && Entity.downRightHeld
                      || Entity.downLeftHeld && Entity.downRightHeld;

            if (!(Entity.upHeld && Entity.downHeld) && !diagonalConflict) {
                if (Entity.upPressed || Entity.upHeld || Entity.upLeftHeld || Entity.upRightHeld) {
                    setState(189);
                    dy = -1280;
                } else if (Entity.downPressed || Entity.downHeld || Entity.downLeftHeld || Entity.downRightHeld) {
                    setState(190);
                    dy = 1280;
                }
            }

            if (!(Entity.leftHeld && Entity.rightHeld) && !diagonalConflict) {
                if (Entity.leftPressed || Entity.leftHeld || Entity.upLeftHeld || Entity.downLeftHeld) {
                    faceLeft();
                    setState(191);
                    dx = 1280;
                } else if (Entity.rightPressed || Entity.rightHeld || Entity.upRightHeld || Entity.downRightHeld) {
                    faceRight();
                    setState(191);
                    dx = 1280;
                }
            }

            // With no accepted input the state returns to 188, and setVelocityFacing still runs with 0,
            // 0.
            if (dx == 0 && dy == 0) {
                setState(188);
            }

            setVelocityFacing(dx, dy);
            if (velY <= 0) {
                dirty = true;
            }
            if (deltaY < 0 || velY < 0) {
                int topTile = Engine.tileAt(getCenterX(), bounds[1]);
                int bottomTile = Engine.tileAt(getCenterX(), bounds[3]);
                if (topTile < 9 && !Actor.isWaterTile(topTile) && (bottomTile >= 9 || Actor.isWaterTile(bottomTile))) {
                    int y;
                    // Scans down in steps of 20 from the top bound. It stops at a tile code of 9
                    // or more or a water tile, and gives up one 0x1400 step below the bottom
                    // bound.
                    for(y = bounds[1]; Engine.tileAt(getCenterX(), y) < 9 && !Actor.isWaterTile(Engine.tileAt(getCenterX(), y)) && y <= bounds[3] + 0x1400; y += 20)
                        ;
                    snapY(
                        Actor.alignToTile(y) + 256,
                        bounds[1]
                    );
                }
                // Tile 24 within 768 of the top bound's aligned row hands over to position 4/147.
                // It returns before the horizontal snap.
                if (Engine.tileAt(getCenterX(), bounds[1]) == 24 && bounds[1] - Actor.alignToTile(bounds[1]) <= 768) {
                    setState(4, 147);
                    setState(154);
                    scheduleMove(75,  1, 0);
                    return;
                }
            }

            if (deltaX > 0 || velX > 0) {
                // -86065491 marks that no matching row was found
                int rowY = -86065491;

                if (!Actor.isWaterTile(Engine.tileAt(bounds[2], getCenterY()))
                        && Actor.isWaterTile(Engine.tileAt(bounds[0], getCenterY()))) {
                    rowY = getCenterY();
                } else if (!Actor.isWaterTile(Engine.tileAt(bounds[2], bounds[3]))
                        && Actor.isWaterTile(Engine.tileAt(bounds[0], bounds[3]))) {
                    rowY = bounds[3];
                }

                if (rowY != -86065491) {
                    // Starts one 5120 step past the aligned right bound, less 256, and walks left.
                    // For an aligned value of 10240 that is 15104, then 9984, then 4864. The scanX >
                    // 0 test ends the scan.
                    int scanX = Actor.alignToTile(bounds[2]) + 5120 - 256;
                    for(; !Actor.isWaterTile(Engine.tileAt(scanX, rowY)) && scanX > 0; scanX -= 5120)
                        ;
                    snapX(scanX, bounds[2]);
                }
            } else if (deltaX < 0 || velX < 0) {
                int rowY = -86065491;
                if (!Actor.isWaterTile(Engine.tileAt(bounds[0], getCenterY()))
                        && Actor.isWaterTile(Engine.tileAt(bounds[2], getCenterY()))) {
                    rowY = getCenterY();
                } else if (!Actor.isWaterTile(Engine.tileAt(bounds[0], bounds[3]))
                        && Actor.isWaterTile(Engine.tileAt(bounds[2], bounds[3]))) {
                    rowY = bounds[3];
                }

                if (rowY != -86065491) {
                    int scanX = Actor.alignToTile(bounds[0]);
                    // Mirror of the rightward case: walks right from the aligned left bound until
                    // a water tile is found or scanX passes mapWidth() * 256.
                    for(; !Actor.isWaterTile(Engine.tileAt(scanX, rowY)) && scanX <= Engine.mapWidth() * 256; scanX += 5120)
                        ;
                    snapX(scanX, bounds[0]);
                }
            }

            // Moving down onto a tile code below 4 switches to position 2/61, and break skips the
            // anchor reset below.
            if (deltaY > 0 || velY > 0) {
                if (Engine.tileAt(getCenterX(), bounds[3]) < 4) {
                    setState(2, 61);
                    snapY(
                        bounds[3],
                        getCenterY()
                    );
                    break;
                }
            }

            // Unless the centre is on a water tile, position is reset to the stored anchor.
            if (Actor.isWaterTile(Engine.tileAt(getCenterX(), getCenterY()))) {
                break;
            }
            moveTo(
                anchorX,
                anchorY
            );
            break;
        }
    }

    private void enterLadder() {
        switch(action) {
        case 193:
            if ((previousState & 0xffff) == 148 || (previousState & 0xffff) == 147) {
                setPosY(bounds[3]);
            }
            clearAllMotion();

            int columnX = getCenterX();
            int feetY  = posY;
            // Tries the centre, then the left bound, then the right bound for tile 7. If none
            // match, columnX is left at bounds[2].
            if (Engine.tileAt(columnX, feetY) != 7) columnX = bounds[0];
            if (Engine.tileAt(columnX, feetY) != 7) columnX = bounds[2];
            // Snaps to the aligned column plus 2560, half of the 5120 step.
            posX = Actor.alignToTile(columnX) + 2560;

            // A tile code of 20 or more at 256 below lifts the actor by 256.
            if (Engine.tileAt(columnX, feetY + 256) >= 20) {
                posY -= 256;
            }
            setAnimation(319, -1);
            return;
        case 194:
            setAnimation(320, -1);
            return;
        case 195:
            setAnimation(321, -1);
            return;
        case 196:
            if (Entity.upLeftPressed) {
                faceLeft();
            } else {
                faceRight();
            }
            scheduleMove(322,  2, 35);
            return;
        case 197:
            clearAllMotion();
            alignToHitBox(false, true);
            setAnimThen(326, 193);
            // Spreads one 5120 step over the animation; a length of 8 gives 640 per call.
            setVelocityFacing(5120 / getAnimLength(animId), 0);
            return;
        }
    }

    private void updateLadder() {
        switch(action) {
        case 194:
        case 195:
            break;
        case 193:
            if (Entity.upLeftPressed || Entity.upRightPressed) {
                setState(196);
                return;
            }
            // Left input takes the left branch and breaks. The right-side checks run only when
            // left is not pressed.
            if (Entity.leftPressed || Entity.rightPressed) {
                if (Entity.leftPressed) {
                    if (Engine.tileAt(bounds[0] -  0x1400, bounds[1]) == 24) {
                        faceLeft();
                        setState(4, 152);
                        return;
                    }
                    // A tile of 20 or more one step ahead, with a lower code one step below it,
                    // lifts the actor one 0x1400 step.
                    if (isFacingLeft() && Engine.tileAt(posX -  0x1400, posY) >= 20 &&
                        Engine.tileAt(posX -  0x1400, posY +  0x1400) < 20) {
                        setPosY(posY -  0x1400);
                        stepToNextColumn(true);
                        setState(1, 0);
                        return;
                    }
                    if (isFacingLeft() && Engine.tileAt(posX -  0x1400, posY) < 20) {
                        stepToNextColumn(false);
                        setState(2, 61);
                        return;
                    }
                    faceLeft();
                    break;
                }

                if (Engine.tileAt(bounds[2] +  0x1400, bounds[1]) == 24) {
                    faceRight();
                    setState(4, 152);
                    return;
                }
                if (isFacingRight() && Engine.tileAt(posX +  0x1400, posY) >= 20 &&
                    Engine.tileAt(posX +  0x1400, posY +  0x1400) < 20) {
                    setPosY(posY -  0x1400);
                    stepToNextColumn(true);
                    setState(1, 0);
                    return;
                }
                if (isFacingRight() && Engine.tileAt(posX +  0x1400, posY) < 20) {
                    stepToNextColumn(false);
                    setState(2, 61);
                    return;
                }
                faceRight();
            }
            break;
        // Only states 193 to 195 reach the vertical movement below.
        default:
            return;
        }

        int dy = 0;
        if (Entity.upHeld) {
            setState(194);
            dy = -1280;
        } else if (Entity.downHeld) {
            setState(195);
            dy = 2560;
        }

        if (dy == 0) {
            setState(193);
        }

        setVelocityFacing(0, dy);
        if (deltaY < 0 || velY < 0) {
            // setVelocityFacing is re-run with 0, 0 unless the tile at the new top still has code 7.
            if (Engine.tileAt(posX, bounds[1] + velY) != 7) {
                setVelocityFacing(0, 0);
            }
        }

        if (deltaY > 0 || velY > 0) {
            if (floorTile >= 20) {
                posY -= 20;
                settleOnFloor();
                setState(1, 0);
            }
        }
    }

    private void enterDeath() {
        setPhase(0);
        switch(action) {
        case 233:
            Actor.lockCameraTarget();
            setAnimation(18, -1);
            velY = 512;
            setAccel(0, 1024);
            return;
        case 235:
            setAnimThen(0, 232);
            return;
        case 231:
            // links[4] is null-checked before kind is read. Without a kind 24 entry the sequence
            // targets 232, which ends the stage.
            if (hero.links[4] == null || hero.links[4].kind != 24) {
                setAnimThen(11, 232);
                clearAllMotion();
                return;
            }
            setState(233);
            return;
        case 234:
            Actor.lockCameraTarget();
            setAnimation(333, -1);
            setAccel(0,  256);
            return;
        case 232:
            Engine.endStage();
            return;
        }
    }

    /**
     * Setup for actions 147 to 152. Action 147 may move the actor vertically to the nearest solid
     * tile.
     */
    private void enterBarHang(int changedKind) {
        startLoop(8);
        switch(action) {
        case 151:
            snapY(bounds[3], posY);
            scheduleMove(84,  2, 179);
            return;
        case 149:
            scheduleMove(63, 1, 0);
            return;
        case 152:
            clearAllMotion();
            setAnimThen(326, 147);
            setVelocityFacing(5120 / getAnimLength(animId), 0);
            return;
        case 150:
            clearAllMotion();
            setAnimThen(59, 147);
            return;
        case 148:
            if (Entity.leftPressed || Entity.leftHeld) { 
                faceLeft();
                setAnimation(61, -1);
            } else if (Entity.rightPressed || Entity.rightHeld) { 
                faceRight();
                setAnimation(62, -1);
            }
            setVelocityFacing(0x600, 0);
            // The 7/197 switch happens only when checkBarAhead fails, effect or event 0x200
            // applies, event 0x400 does not, and touchesLadder succeeds. hasActiveFlag(0x200) is not
            // called when hasPendingFlag(0x200) is true.
            if (!checkBarAhead()) {
                if (hasPendingFlag(0x200) || hasActiveFlag(0x200)) {
                    if (!hasActiveFlag(0x400)) {
                        if (touchesLadder()) {
                            setState(7, 197);
                            return;
                        }
                    }
                }
            }
            return;
        case 147:
            clearAllMotion();
            setAnimation(60, -1);
            setVerticalMode(0);
            // Parsed as (changedKind == 4 and the high 16 bits of previousState not 1) or (the low
            // 16 bits equal 152). The 152 case repositions whatever changedKind is.
            if (changedKind == 4 && (previousState >> 16) != 1 || (previousState & 0xffff) == 152) {
                int probeX = getCenterX();

                int probeY;
                // Upward search starts one 0x1400 step plus 256 above posY. Otherwise it starts
                // 0x5000 (four such steps) plus 256 above.
                if (deltaY < 0) {
                    probeY = posY -  0x1400 - 256;
                } else {
                    probeY = posY -  0x5000 - 256;
                }

                // step one tile at a time until a solid tile or the bounds are reached
                int searching = 1;
                // Stops on a tile for which isSolidCode holds, or when probeY reaches 0 going up or
                // bounds[3] going down.
                while(searching != 0 && !Actor.isSolidCode(
                    Engine.tileAt(probeX, probeY))) {
                    if (deltaY < 0) {
                        probeY -=  0x1400;
                        if (probeY <= 0) searching = 0;
                    } else {
                        probeY +=  0x1400;
                        if (probeY >= bounds[3]) searching = 0;
                    }
                }

                // Keeps the gap between posY and the top bound. With topOffset 3000 and an aligned
                // probeY of 20480, newY is 3000 + 20480 + 5120 + 256 = 28856.
                int topOffset  = posY - updateBox(0)[1];
                int anch = Actor.alignToTile(probeY);
                int newY = topOffset + anch + 5120 + 256;

                // Anchors follow the new position, so a later moveTo(anchorX, anchorY) lands here.
                setPosX(posX);
                anchorX = posX;
                setPosY(newY);
                anchorY = posY;
            }
        }
    }

    /**
     * Each update method switches on this.action and either runs one tick of that state or hands off
     * through setState, setState or setAnimThen. The static helpers act on hero, so it must
     * be set before they run.
     */
    private boolean jumpHeld;
    private boolean guardHeld;
    private boolean throwHeld;
    static int cameraMinX;
    static int cameraMaxX;
    static boolean guidedMode = false;

    private void updateBarHang() {
        switch (this.action) {
            case 147:
                if (Entity.upPressed) {
                    setState(2, 61);
                } else if (Entity.downPressed && !hasPendingFlag(2048)) {
                    setState(149);
                } else if (Entity.leftPressed || Entity.leftHeld || Entity.rightPressed || Entity.rightHeld) {
                    setState(148);
                }
                // These checks run after the ones above, so a successful up-diagonal replaces
                // whichever state was just set.
                if (Entity.upLeftPressed && leftEdgeOnEmpty(-5504, -2560)) {
                    faceLeft();
                    setState(151);
                    Engine.playSound(7);
                    return;
                } else if (Entity.upRightPressed && rightEdgeOnEmpty(5504, -2560)) {
                    faceRight();
                    setState(151);
                    Engine.playSound(7);
                    return;
                }
                return;
            case 148:
                if (checkBarAhead()) {
                    setVelocityFacing(1536, 0);
                    if (Entity.leftPressed || Entity.leftHeld) {
                        faceLeft();
                        setAnimation(61, -1);
                        return;
                    } else if (Entity.rightPressed || Entity.rightHeld) {
                        faceRight();
                        setAnimation(62, -1);
                        return;
                    } else {
                        setState(147);
                        return;
                    }
                } else if (hasPendingFlag(512) || hasActiveFlag(512)) {
                    if (!hasActiveFlag(1024) && touchesLadder()) {
                        setState(7, 193);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void updateRope() {
        switch (this.action) {
            case 221:
                if (Entity.leftPressed || Entity.leftHeld) {
                    setState(222);
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    setState(222);
                } else if (Entity.upPressed) {
                    setPosY(bounds[3]);
                    setState(2, 61);
                } else if (Entity.downPressed) {
                    setState(223);
                } else {
                    return;
                }
                return;
            case 222:
                setVelocityFacing(1536, 0);
                if (Entity.leftPressed || Entity.leftHeld) {
                    faceLeft();
                    setAnimation(61, -1);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    faceRight();
                    setAnimation(61, -1);
                    return;
                } else {
                    setState(221);
                    return;
                }
            case 224:
                // Slot 0 fires into 227 and slot 1 into 228. Any other slot ignores fire and also
                // skips the movement checks for this tick.
                if (Entity.firePressed) {
                    if (this.activeSlot == 0) {
                        setState(227);
                        return;
                    } else if (this.activeSlot == 1) {
                        setState(228);
                        return;
                    } else {
                        return;
                    }
                } else if (Entity.leftPressed || Entity.leftHeld) {
                    setState(225);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    setState(225);
                    return;
                } else if (Entity.upPressed) {
                    setState(226);
                    return;
                } else if (Entity.downPressed) {
                    setState(2, 32);
                    return;
                } else if (Entity.upRightPressed || Entity.upLeftPressed) {
                    setState(2, 33);
                    return;
                } else {
                    return;
                }
            case 225:
                setVelocityFacing(1536, 0);
                if (Entity.firePressed) {
                    if (this.activeSlot == 0) {
                        setState(227);
                        return;
                    } else if (this.activeSlot == 1) {
                        setState(228);
                        return;
                    } else {
                        return;
                    }
                } else if (Entity.leftPressed || Entity.leftHeld) {
                    faceLeft();
                    setAnimation(19, -1);
                    return;
                } else if (Entity.rightPressed || Entity.rightHeld) {
                    faceRight();
                    setAnimation(19, -1);
                    return;
                } else {
                    setState(224);
                    return;
                }
            case 229:
                startAttackAnim(229, 230);
                return;
            case 230:
                fireShot(0);
                return;
            default:
                return;
        }
    }

    private void enterCover() {
        switch (this.action) {
            case 198:
                // hero must be set before this state is entered.
                hero.setCountdown(160);
                // draw mode 7 for one frame (the draw clears the bit)
                setModeBit(33554432);
                clearAllMotion();
                setAnimation(12, -1);
                return;
            case 199:
                if (Entity.rightHeld || Entity.dashRightPressed) {
                    faceRight();
                } else if (Entity.leftHeld || Entity.dashLeftPressed) {
                    faceLeft();
                }
                if (this.action == 200) {
                    setAnimThen(21, 198);
                    setVelocityFacing(2048, 0);
                    Engine.playSound(8);
                    return;
                }
                setAnimation(19, -1);
                setVelocityFacing(1024, 0);
                return;
            case 200:
                if (Entity.rightHeld || Entity.dashRightPressed) {
                    faceRight();
                } else if (Entity.leftHeld || Entity.dashLeftPressed) {
                    faceLeft();
                }
                if (this.action == 200) {
                    setAnimThen(21, 198);
                    setVelocityFacing(2048, 0);
                    Engine.playSound(8);
                    return;
                }
                setAnimation(19, -1);
                setVelocityFacing(1024, 0);
                // links[0] is notified and then dropped, so it must be non-null on entry.
                return;
            case 201:
                setAnimThen(10, 198);
                return;
            case 202:
                setCountdown(200);
                scheduleMove(111, 1, 0);
                Engine.playSound(35);
                return;
            case 203:
                clearAllMotion();
                links[0].sendEvent(2006, 0, this);
                links[0] = null;
                setAnimThen(117, 198);
                return;
            case 204:
                clearAllMotion();
                setAnimation(313, -1);
                return;
            case 205:
                if (Entity.rightHeld) {
                    faceRight();
                } else {
                    faceLeft();
                }
                setVelocityFacing(1024, 0);
                setAnimation(314, -1);
                return;
            case 206:
                scheduleMove(317, 8, 204);
                return;
            case 207:
                scheduleMove(318, 1, 0);
                return;
            default:
                return;
        }
    }

    private void updateCover() {
        switch (this.action) {
            case 198:
            case 199:
            case 200:
                // Later checks in the same tick may set a different state after this one.
                if (action == 198 && (Entity.downPressed || Entity.upPressed)) {
                    setState(202);
                }
                if (Entity.firePressed) {
                    tryContextAction(128);
                } else if (Entity.rightHeld || Entity.leftHeld || Entity.dashLeftPressed || Entity.dashRightPressed) {
                    // Any dash input selects 200. Plain left or right selects 199 only when not
                    // already in 200, so here plain movement never drops 200 back to 199.
                    if (Entity.dashLeftHeld || Entity.dashRightHeld || Entity.dashLeftPressed || Entity.dashRightPressed) {
                        setState(200);
                    } else if (action != 200) {
                        setState(199);
                    }
                }
                // Falls back to 198 when neither direction is both held and passable.
                if (action == 199 && (!Entity.rightHeld || !canMoveRight()) && (!Entity.leftHeld || !canMoveLeft())) {
                    setState(198);
                    return;
                }
                return;
            case 203:
                return;
            case 204:
                if (!Entity.rightHeld && !Entity.leftHeld) {
                    setState(204);
                    return;
                }
                setState(205);
                return;
            case 205:
                if (!Entity.rightHeld && !Entity.leftHeld) {
                    setState(204);
                    return;
                }
                setState(205);
                return;
            case 206:
                // True within the last two frames of the current animation.
                if (frame + 2 >= frameCount(animId)) {
                    setCountdown(160);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void enterKind10() {
        switch (this.action) {
            case 106:
                setAnimThen(183, 107);
                return;
            case 107:
                clearAllMotion();
                this.pendingMove = -86065491;
                if (canMoveRight()) {
                    setAnimation(180, -1);
                } else {
                    setAnimation(181, -1);
                }
                return;
            case 108:
                setAnimThen(182, 109);
                links[0].sendEvent(2020, 0, this);
                links[0].setPosX(posX + 2560);
                return;
            case 109:
                scheduleMove(183, 1, 0);
                return;
            case 208:
                this.dirty = true;
                setAnimThen(104, 209);
                links[0] = null;
                Engine.playSound(7);
                return;
            case 209:
                this.dirty = true;
                setAccel(0, 1024);
                setVelocityFacing(0, 0);
                alignToHitBox(false, true, false, true);
                setAnimation(105, -1);
                return;
            case 210:
                // links[0] must be non-null; it is released after the 5013 event, so this case
                // acts once per link.
                if (links[0].hasFlag(1)) {
                    setState(213);
                } else {
                    notifyWalkers(5015);
                    setAnimThen(91, 214);
                }
                links[0].sendEvent(5013, 0, this);
                links[0] = null;
                return;
            case 211:
                return;
            case 212:
                notifyWalkers(5015);
                setAnimThen(0, 214);
                return;
            case 213:
                notifyWalkers(5014);
                reportOutcome(false);
                return;
            case 214:
                scheduleMove(0, 14, 235);
                reportOutcome(false);
                return;
            case 215:
                showCenter(55);
                Engine.playMusic(25);
                Engine.setLoopCount(-1);
                return;
            case 216:
                return;
            case 217:
                clearAllMotion();
                setVelocityFacing(1280, 0);
                scheduleMove(128, 1, 0);
                return;
            case 218:
                clearAllMotion();
                scheduleMove(239, 1, 0);
                return;
            case 219:
                setAnimation(255, -1);
                clearAllMotion();
                setVelocityFacing(2048, 0);
                return;
            case 220:
                // links[10] is the entity remembered in updateKind10 case 217.
                links[10].sendEvent(5018, 0, this);
                scheduleMove(260, 1, 0);
                clearAllMotion();
                Engine.stopMusic();
                return;
            default:
                return;
        }
    }

    private void updateKind10() {
        switch (this.action) {
            case 107:
                if (Entity.firePressed) {
                    tryContextAction(256);
                } else if (Entity.leftPressed) {
                    faceLeft();
                    setAnimation(181, -1);
                } else if (Entity.rightPressed) {
                    faceRight();
                    setAnimation(180, -1);
                } else if (Entity.upPressed) {
                    setState(109);
                }
                return;
            case 208:
                this.dirty = true;
                // velY is capped at 6400 and vertical acceleration is zeroed once the cap is
                // reached, so the speed stays there.
                if (this.velY >= 6400) {
                    this.velY = 6400;
                    setAccel(accelX, 0);
                    return;
                }
                return;
            case 209:
                if (this.velY >= 6400) {
                    this.velY = 6400;
                    setAccel(accelX, 0);
                }
                // While flag 64 is set, no link is searched for and no landing is checked.
                if (hasFlag(64)) {
                    this.dirty = true;
                    return;
                }
                boolean hitWall = false;
                // The search runs only while nothing is linked, so a link made here is kept. Among
                // overlapping WALKER entities, the last one with flag 1 is preferred, otherwise
                // the last other one. clearEffects runs on every flag-1 entity found, chosen or
                // not, and 5011 is sent once per new link.
                if (links[0] == null) {
                    Actor aliveMonster = null;
                    Actor otherMonster = null;
                    for (int i = 0; i < Entity.entityCount; i++) {
                        if (Entity.entities[i].typeId == WALKER) {
                            Actor candidate = (Actor) Entity.entities[i];
                            if (Entity.boxesOverlap(bounds, candidate.bounds)) {
                                if (candidate.hasFlag(1)) {
                                    aliveMonster = candidate;
                                    candidate.clearEffects();
                                } else {
                                    otherMonster = candidate;
                                }
                            }
                        }
                    }
                    if (aliveMonster != null) {
                        links[0] = aliveMonster;
                    } else if (otherMonster != null) {
                        links[0] = otherMonster;
                    }
                    if (links[0] != null) {
                        links[0].sendEvent(5011, 0, this);
                    }
                }
                // A front or back hit ends the fall: 212 when nothing is linked, 210 otherwise.
                if (isHitFront() || isHitBack()) {
                    hitWall = true;
                }
                if (hitWall) {
                    settleOnFloor();
                    if (links[0] == null) {
                        setState(212);
                    } else {
                        links[0].hasFlag(1);
                        setState(210);
                    }
                    return;
                }
                return;
            case 211:
                return;
            case 212:
                return;
            case 213:
                return;
            case 214:
                return;
            case 215:
                // links[0] must be set. Being more than 25600 away, or overlapping, leaves through
                // setState(1, 14); fire moves to 216.
                int distance = Math.abs(links[0].posX - posX);
                if (distance > 25600 || Entity.boxesOverlap(bounds, links[0].bounds)) {
                    setState(1, 14);
                    return;
                } else if (Entity.firePressed) {
                    setState(216);
                    return;
                } else {
                    return;
                }
            case 216:
                int[] landing = predictStep();
                // emoteId 1 uses a 10240 window and sends 2024, leading to 218; otherwise a 5120
                // window sends 2019, leading to 217.
                if (this.emoteId == 1) {
                    if (Math.abs(links[0].posX - landing[0]) <= 10240) {
                        links[0].sendEvent(2024, -1, this);
                        setState(218);
                        return;
                    }
                    return;
                } else if (Math.abs(links[0].posX - landing[0]) <= 5120) {
                    links[0].sendEvent(2019, -1, this);
                    setState(217);
                    return;
                } else {
                    return;
                }
            case 217:
                fillFrameBox(Entity.tmpBox, 2);
                if (!Entity.isEmptyBox(Entity.tmpBox)) {
                    // links[0] is saved before tryContextAction and put back afterward, so the entity
                    // examined here stays linked.
                    Actor fx = links[0];
                    if (links[0].kind == 3 && tryContextAction(2097152) == 2097152) {
                        showCenter(40 + Engine.stageIndex * 3);
                        Engine.playMusic(10);
                        Engine.setLoopCount(-1);
                        // links[10] keeps this target for cases 219 and 220.
                        links[10] = links[0];
                    }
                    links[0] = fx;
                }
                // (animId - 40) / 3 uses integer division, so animations 46 to 48 all give flag
                // index 2.
                if (links[10] != null && getChild() != null && Entity.isDigitPressed((getChild().animId - 40) / 3)) {
                    hideCursor();
                    Engine.stopMusic();
                }
                if (isAnimDone() && links[10] != null && getChild() == null) {
                    setState(10, 219);
                    return;
                }
                return;
            case 218:
                fillFrameBox(Entity.tmpBox, 1);
                if (this.phase == 11) {
                    Engine.playSound(15);
                }
                // tryContextAction runs only when the frame box is non-empty, and links[0] is checked
                // only after it.
                if (!Entity.isEmptyBox(Entity.tmpBox) && tryContextAction(524288) == 524288 && links[0] != null) {
                    links[0].sendEvent(2025, -1, this);
                    return;
                }
                return;
            case 219:
                // Within 12800 of the remembered target, state 220 takes over; enterKind10
                // case 220 then sends 5018 to it.
                if (Math.abs(links[10].posX - posX) <= 12800) {
                    setState(220);
                    return;
                }
                return;
            case 220:
                return;
            default:
                return;
        }
    }

    /**
     * Clears every slot holding this exact reference, so duplicates are all removed, and returns
     * whether any slot matched. The scroll reset below runs whenever all slots end up empty, even
     * if target was not found.
     */
    public static boolean unregisterPursuer(Actor target) {
        boolean found = false;
        for (int i = 0; i < carriedItems.length; i++) {
            if (carriedItems[i] == target) {
                carriedItems[i] = null;
                found = true;
            }
        }
        // Once every slot is empty, restore the default scroll speed
        for (int i = 0; i < carriedItems.length && carriedItems[i] == null; i++) {
            // This is reached only when every earlier slot was null, because the loop stops at the
            // first occupied one. velZ and Actor.scrollSpeed are set together so they stay
            // equal.
            if (i == carriedItems.length - 1) {
                hero.velZ = hero.vars[54];
                Actor.scrollSpeed = hero.velZ;
            }
        }
        return found;
    }

    /**
     * Only the x entry of each pair is compared, and the matching pair's y is cleared too; every
     * match is cleared. ind + 1 stays in range because the array length is even. Passing 0 only
     * rewrites pairs that are already free.
     */
    public static void releaseShotPoint(int x) {
        int ind = 0;
        do {
            if (shotPoints[ind] == x) {
                shotPoints[ind] = 0;
                shotPoints[ind + 1] = 0;
            }
            ind += 2;
        } while (ind < shotPoints.length);
    }

    /**
     * Stops scrolling by zeroing both hero's velZ and the shared Actor.scrollSpeed,
     * which are kept in step wherever they change.
     */
    public static void stopScrolling() {
        hero.velZ = 0;
        Actor.scrollSpeed = 0;
    }

    private void enterChase() {
        switch (this.action) {
            case 241:
                // Returning to state 250 halves Actor.scrollSpeed, rounding up because the
                // truncated half is subtracted, and sets velZ 256 below it. 1000 becomes
                // 500 with velZ 244, and 7 becomes 4.
                if ((previousState & 65535) == 250) {
                    Actor.scrollSpeed -= Actor.scrollSpeed / 2;
                    this.velZ = Actor.scrollSpeed - 256;
                }
                setAnimation(0, -1);
                return;
            case 243:
                this.vars[55] = 0;
                // If exactly one of the first two slots is filled, the effect is attached to that
                // item with variant 4. If both or neither are filled, an unattached one is spawned
                // with variant 5.
                Actor carried = carriedItems[0] != null ? carriedItems[0] : carriedItems[1];
                if ((carriedItems[0] != null && carriedItems[1] != null) || (carriedItems[0] == null && carriedItems[1] == null)) {
                    links[5] = chainActor(null, 4, 31, 5, false);
                } else {
                    links[5] = chainActor(carried, 4, 31, 4, false);
                }
                Engine.playSound(28);
                return;
            case 251:
            case 252:
                // When chasePaused or guidedMode the animation returns to the previous action (the low
                // bits of previousState), otherwise to 241.
                if (chasePaused || guidedMode) {
                    setAnimThen(7, this.previousState & 65535);
                } else {
                    setAnimThen(7, 241);
                }
                // A positive floorTileRight skips the delay, sound and effect; the return animation
                // is already queued above.
                if (this.floorTileRight > 0) {
                    return;
                }
                takeDamage();
                Engine.playSound(29);
                if (this.action == 252) {
                    // The parity of randomRange picks between two effects: 26 or 27 for action
                    // 252, 24 or 25 otherwise.
                    chainActor(Entity.mainActor, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 26 : 27, false);
                    return;
                } else {
                    this.floorTileRight = 0;
                    chainActor(Entity.mainActor, 4, 15, Engine.randomRange(0, 10) % 2 != 0 ? 24 : 25, false);
                    return;
                }
            case 253:
                // Spawned only once. updateChase cases 253 and 254 call links[9].isAnimDone
                // and rely on it being set.
                if (links[9] == null) {
                    links[9] = spawnAt(150, 31, 9);
                    links[9].setLayer(12);
                    links[9].setVariant(9);
                    Engine.playSound(25);
                    return;
                }
                return;
            case 254:
                if (links[9] == null) {
                    links[9] = spawnAt(150, 31, 10);
                    links[9].setLayer(12);
                    links[9].setVariant(10);
                    Engine.playSound(25);
                    return;
                }
                return;
            case 255:
                setAnimation(0, -1);
                return;
            default:
                return;
        }
    }

    private void updateChase() {
        // The camera window is centred on Actor.perspectiveX scaled by 256, with a half-width of 23040.
        // Counter 100 gives 25600, so the window runs from 2560 to 48640.
        cameraMinX = (Actor.perspectiveX << 8) - 23040;
        cameraMaxX = (Actor.perspectiveX << 8) + 23040;
        switch (this.action) {
            case 240:
                this.posZ = 5120;
                this.posX = Actor.perspectiveX << 8;
                // The stage's speeds come from the hero's own record, px per tick: [7] steering,
                // [8] scrolling. A lead takes the damage of the weapon (links[6], role weapon). The
                // -1 entry skips initLevel, so the hero gets his health here.
                this.vars[53] = this.params[7] << 8;
                this.vars[54] = this.params[8] << 8;
                Entity.hitDamage = links[6].params[11];
                this.setMaxHealth(448 + Engine.healthBonus);
                this.setHealth(this.getMaxHealth());
            // Case 240 has no break and falls into this case after placing the actor at counter <<
            // 8, so both run the same setup and enter 241.
            case 242:
                this.posY = 0;
                // cameraZ uses the previous Actor.scrollSpeed, so it must be computed before
                // scrollSpeed is reset from vars[54] below.
                Actor.cameraZ = this.posZ + Actor.scrollSpeed;
                this.velZ = this.vars[54];
                Actor.scrollSpeed = this.velZ;
                setLayer(448);
                setFacing(isFacingLeft());
                // links[6] must already be set; case 243 also reads its params.
                this.baseOffset = links[6].params[13];
                setState(241);
                break;
            case 241:
                this.velY = 0;
                this.velX = 0;
                // Both side effects are created once and reused. links[8] must exist before the
                // input chain below plays animations on it.
                if (this.links[7] == null) {
                    this.links[7] = chainActor(this, 5, 33, 2, false);
                    this.links[7].setLayer(12);
                    this.links[7].setFlag(524288);
                }
                if (this.links[8] == null) {
                    this.links[8] = chainActor(this, 5, 33, 3, false);
                    this.links[8].setLayer(12);
                    this.links[8].setFlag(524288);
                }
                if (!chasePaused) {
                    // The else-if order sets priority: only the first active input is handled. A
                    // held left or up-left therefore suppresses fire, and fire suppresses right
                    // and every down direction.
                    if (Entity.upLeftHeld) {
                        // While guidedMode and the lead is in action 3, left and vertical moves are
                        // refused; the rightward branches do not check this.
                        if (guidedMode && Actor.lead.action == 3) {
                            break;
                        }
                        // Depth moves change posZ directly by a quarter of the speed, while
                        // horizontal moves go through velX. With vars[53] at 1024 this gives
                        // velX -1024 and posZ +256.
                        this.velX = -this.vars[53];
                        this.posZ = this.posZ + (this.vars[53] >> 2);
                        this.links[8].setAnimation(4, -1);
                        setAnimation(1, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.upHeld) {
                        if (guidedMode && Actor.lead.action == 3) {
                            break;
                        }
                        this.posZ = this.posZ + (this.vars[53] >> 2);
                        break;
                    } else if (Entity.upRightHeld) {
                        this.velX = this.vars[53];
                        this.posZ = this.posZ + (this.vars[53] >> 2);
                        this.links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.leftHeld) {
                        if (guidedMode && Actor.lead.action == 3) {
                            break;
                        }
                        this.velX = -this.vars[53];
                        this.links[8].setAnimation(4, -1);
                        setAnimation(1, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.firePressed) {
                        if (!guidedMode) {
                            setState(243);
                        }
                        break;
                    } else if (Entity.rightHeld) {
                        this.velX = this.vars[53];
                        this.links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.downLeftHeld) {
                        if (guidedMode && Actor.lead.action == 3) {
                            break;
                        }
                        this.velX = -this.vars[53];
                        this.posZ = this.posZ - (this.vars[53] >> 2);
                        this.links[8].setAnimation(4, -1);
                        setAnimation(1, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.downHeld) {
                        if (guidedMode && Actor.lead.action == 3) {
                            break;
                        }
                        this.posZ = this.posZ - (this.vars[53] >> 2);
                        break;
                    } else if (Entity.downRightHeld) {
                        this.velX = this.vars[53];
                        this.posZ = this.posZ - (this.vars[53] >> 2);
                        this.links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (this.links[9] != null && !Engine.isSoundPlaying(30)) {
                            Engine.playSound(30);
                            break;
                        }
                    } else if (Entity.actionPressed) {
                        // Applies only within 10240 horizontally and under 512 vertically of
                        // hero. hero gets 2057 or 2058 depending on the lead's side, and
                        // neither when their x values are equal. The lead always gets 2003.
                        if (guidedMode && Math.abs(Actor.lead.posX - hero.posX) < 10240 && Math.abs(Actor.lead.posZ - hero.posZ) < 512) {
                            if (Actor.lead.posX < hero.posX) {
                                hero.sendEvent(2057, -1, this);
                            }
                            if (Actor.lead.posX > hero.posX) {
                                hero.sendEvent(2058, -1, this);
                            }
                            Actor.lead.sendEvent(2003, -1, this);
                        }
                    } else {
                        this.links[8].setAnimation(3, -1);
                        setAnimation(0, -1);
                    }
                }
                break;
            case 243:
                this.links[5].fillFrameBox(Entity.tmpBox, 1);
                if (Entity.tmpBox[0] - Entity.tmpBox[2] != 0) {
                    // When the difference is positive, the point lands on the side of posX
                    // opposite tmpBox[0]. clickYP then moves by params[10] << 8 for each point
                    // already recorded, or by half that for variant 5. For example, params[9] 4,
                    // params[10] 2 and vars[55] 3 give posZ + 1024 - 1536, or posZ + 1024 - 768
                    // for variant 5.
                    int clickXP = Entity.tmpBox[0] > posX ? posX - (Entity.tmpBox[0] - Entity.tmpBox[2]) : posX + (Entity.tmpBox[0] - Entity.tmpBox[2]);
                    int clickYP = this.posZ + (links[6].params[9] << 8);
                    if (this.links[5].animId == 5) {
                        clickYP -= (((this.links[6].params[10] << 8) * this.vars[55]) / 2);
                    } else {
                        clickYP -= (((this.links[6].params[10] << 8) * this.vars[55]));
                    }
                    int cnt = 0;
                    int i_carried = clickXP;
                    int j_carried = clickYP;
                    // Store the point in the first free slot pair
                    do {
                        if (cnt % 2 == 0) {
                            if (shotPoints[cnt] == 0) {
                                shotPoints[cnt] = i_carried;
                                shotPoints[cnt + 1] = j_carried;
                                break;
                            }
                        }
                        cnt += 2;
                    } while (cnt < shotPoints.length);
                    // vars[55] counts recorded points; enterChase case 243 resets it to 0.
                    this.vars[55]++;
                }
                if (this.links[5].isAnimDone()) {
                    // The low 16 bits of previousState hold the state to return to once an overlay
                    // animation finishes.
                    setState(this.previousState & 65535);
                }
                break;
            case 251:
            case 252:
                flushPending();
                break;
            case 253:
                if (this.links[9].isAnimDone()) {
                    setState(this.previousState & 65535);
                }
                break;
            case 254:
                if (this.links[9].isAnimDone()) {
                    setState(this.previousState & 65535);
                }
                break;
            case 255:
                // Leaving pause restores the scroll speed and returns before the movement and
                // clamping below. The final return in this case does the same when slot 0 has no
                // item with links[1].
                if (!chasePaused) {
                    hideCursor();
                    setState(241);
                    this.velZ = this.vars[54];
                    Actor.scrollSpeed = this.velZ;
                    return;
                } else if (carriedItems[0] != null && carriedItems[0].links[1] != null) {
                    if (carriedItems[0].links[1].isAnimDone()) {
                        // The follower scrolls by the amount hero's speed exceeds the base
                        // speed in vars[54].
                        Actor.followerRef.velZ = hero.velZ - this.vars[54];
                        boolean awayPressed;
                        // The key pointing away from the carried item drives this actor 768 away
                        // from it; without that key the actor drifts 128 back toward it. Either
                        // velocity is zeroed when this actor or the carried item is blocked in
                        // that direction.
                        if (carriedItems[0].screenX < screenX) {
                            awayPressed = Entity.rightPressed;
                            showCursor(Engine.viewWidth << 8, Engine.viewWidth << 8, 5);
                        } else {
                            awayPressed = Entity.leftPressed;
                            showCursor(Engine.viewWidth << 8, Engine.viewWidth << 8, 3);
                        }
                        Actor.cursor.setLayer(4);
                        if (awayPressed) {
                            if (carriedItems[0].screenX < screenX) {
                                this.velX = 768;
                            } else {
                                this.velX = -768;
                            }
                            if ((Actor.clampToRight(this) || Actor.clampToRight(carriedItems[0])) && this.velX >= 0
                                    || (Actor.clampToLeft(this) || Actor.clampToLeft(carriedItems[0])) && this.velX <= 0) {
                                this.velX = 0;
                            }
                            // The carried item stops when within 10240 horizontally; otherwise it
                            // matches this actor's velocity.
                            if (Math.abs(carriedItems[0].posX - this.posX) < 10240) {
                                carriedItems[0].velX = 0;
                            } else {
                                carriedItems[0].velX = this.velX;
                            }
                            Engine.playSound(30);
                            if (!Engine.isSoundPlaying(30)) {
                                Engine.playSound(30);
                            }
                            break;
                        } else {
                            if (carriedItems[0].screenX < screenX) {
                                this.velX = -128;
                            } else {
                                this.velX = 128;
                            }
                            if ((Actor.clampToRight(this) || Actor.clampToRight(carriedItems[0])) && this.velX >= 0
                                    || (Actor.clampToLeft(this) || Actor.clampToLeft(carriedItems[0])) && this.velX <= 0) {
                                this.velX = 0;
                            }
                            carriedItems[0].velX = this.velX;
                        }
                    }
                    break;
                }
                return;
            default:
                break;
        }
        Actor.clampToLeft(this);
        Actor.clampToRight(this);
        moveByVelocity();
        Actor.resolveHeroShots();
        clampToCamera(this);
        // After movement, posZ is held between cameraZ + 8448 and cameraZ + 10240. With cameraZ
        // at 5000 that range is 13448 to 15240.
        if (this.posZ - Actor.cameraZ > 10240) {
            this.posZ = Actor.cameraZ + 10240;
        }
        if (this.posZ - Actor.cameraZ < 8448) {
            this.posZ = Actor.cameraZ + 8448;
        }
    }

	private int delay;
	private static int[] attackTypes = {67, 68, 69};
	private static byte[] moveDeltas = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
	private static byte[] moveSpeeds = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};

	public final int getCooldown() {
		return cooldown;
	}

	public final boolean isHiddenFromFoes() {
		if (hasFlag(16) && kind == 8
				|| hasActiveFlag(256)
				|| action == 107
				|| hasFlag(8388608)
				|| (hero.flipped && isUnderLowCover())
				|| action == 127) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the normalized angle onto -4..4. For example 10 gives 2, 14 gives -2 and 22 gives -2.
	 * 4..8 all give 4, 17..19 give -1, and values above 24 come back unchanged.
	 */
	private static int toQuadrant(int angle) {
		int normal;
		if((normal = Entity.toSector(angle)) < 4) {
			return normal;
		}
		if(normal >= 4 && normal <= 8) {
			return 4;
		}
		if(normal > 8 && normal <= 12) {
			return 12 - normal;
		}
		// 12 never reaches this branch, because the branch above already returns 0 for it.
		if(normal >= 12 && normal <= 16) {
			return normal - 16;
		}
		if(normal > 16 && normal < 20) {
			return -1;
		}
		if(normal <= 24) {
			return normal - 24;
		}
		return normal;
	}

	public final boolean isFlipped() {
		return flipped;
	}

	public final boolean isAttackAction() {
		if (action != 65 && action != 67 && action != 68 && action != 69
				&& action != 70 && action != 71 && action != 72
				&& action != 66) {
			return false;
		}
		return true;
	}

	public final boolean isFreeGroundAction() {
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 12:
		case 13:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 103:
			return true;
		}
		return false;
	}

	public final boolean isFinisherAction() {
		if (action != 70 && action != 71 && action != 72) {
			return false;
		}
		return true;
	}

	public final void engage(int delay) {
		// This must run before delay is stored, because isEngaged reads the old delay.
		if (!isEngaged() && (action == 19 || action == 20 || action == 21 || action == 22)) {
			setState(24);
		}
		this.delay = delay;
	}

	public final boolean isEngaged() {
		if (delay > 0) {
			return true;
		}
		return false;
	}

	private void markDirty() {
		dirty = true;
	}

	final boolean isClimbing() {
		return climbing;
	}
	
	public final void clearLinks() {
		for(int i = 0; i < links.length; i++) {
			links[i] = null;
		}
	}

	// Simulates one physics step on a scratch copy with horizontal acceleration removed
	// and returns where it ends up.
	private int[] predictStep() {
		// This works on one shared scratch OpcodeRewriter and returns the shared Entity.scratchPoint, so callers
		// must read the result before anything else writes pointA or calls this again.
		if (cachedInstance == null) {
			cachedInstance = new OpcodeRewriter();
		}
		cachedInstance.typeId = this.typeId;
		cachedInstance.kind = this.kind;
		cachedInstance.action = this.action;
		cachedInstance.moveTo(this.posX, this.posY);
		cachedInstance.setVelocity(this.velX, this.velY);
		cachedInstance.setAccel(this.accelX, this.accelY);
		// The second call zeroes horizontal acceleration and keeps the vertical one.
		cachedInstance.setAccel(0, cachedInstance.accelY);
		cachedInstance.updatePhysics();
		Entity.scratchPoint[0] = cachedInstance.posX;
		Entity.scratchPoint[1] = cachedInstance.posY;
		return Entity.scratchPoint;
	}

	public final void updatePhysics() {
		// With no motion at all, the steps are zeroed so that stale values are not read later.
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			deltaY = 0;
			deltaX = 0;
			return;
		}
		// Only kinds 1, 10 and 12 follow slopes, and only while moving horizontally.
		int followsSlope = velX != 0 && (kind == 1 || kind == 12 || kind == 10) ? 1 : 0;
		int speed = 62;
		if (Engine.slowMotion) {
			// Engine.slowMotionPercent is a percentage: at 50, speed is 31, so velocity and acceleration are
			// halved before use.
			speed = 62 * Engine.slowMotionPercent / 100;
		}
		int scaledAccelX = accelX * speed / 62;
		int scaledAccelY = accelY * speed / 62;
		// Position uses the old velocity plus half the scaled acceleration. With speed 62, velX
		// 100 and accelX 20, deltaX is (200 + 20) >> 1 = 110, and velX then becomes 120.
		deltaX = ((velX * speed / 62 << 1) + scaledAccelX * speed / 62) >> 1;
		deltaY = ((velY * speed / 62 << 1) + scaledAccelY * speed / 62) >> 1;
		if (followsSlope != 0) {
			// Walking on a slope: the vertical step follows the slope's gradient
			int probeX = this.posX;
			int probeY = this.bounds[3] + 256;
			int tile;
			// If nothing is found just below the feet, a second probe is taken 5120 further down.
			if ((tile = Engine.tileAt(probeX, probeY)) == 0) {
				tile = Engine.tileAt(this.posX, this.bounds[3] + 5120 + 256);
			}
			// Tiles 12 and 13 give a vertical step equal to the horizontal one, and 14 to 17 give
			// half of it, with the sign set by the tile.
			switch (tile) {
			case 12:
				this.deltaY = this.deltaX;
				break;
			case 13:
				this.deltaY = -this.deltaX;
				break;
			case 14:
			case 15:
				this.deltaY = this.deltaX >> 1;
				break;
			case 16:
			case 17:
				this.deltaY = -this.deltaX >> 1;
				break;
			}
		}
		// The horizontal step is added to posX and the vertical step to posY; velocity is updated only
		// after the move.
		this.posX += deltaX;
		posY += deltaY;
		velX += scaledAccelX;
		velY += scaledAccelY;
	}

	final boolean hasActiveFlag(int flag) {
		if ((activeFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	final boolean hasPendingFlag(int flag) {
		if ((pendingFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	final void raiseFlag(int flag) {
		pendingFlags |= flag;
		switch (flag) {
		case 8:
			this.getAnchorPoint(Entity.scratchPoint, 2);
			int type;
			if ((type = this.animId) >= 153 && type <= 171) {
				Entity.getFramePoint(this.frames, 158, 0, 2, Entity.muzzlePoint, this.orientation);
				this.setFirePoint(Entity.muzzlePoint);
			} else {
				Entity.getFramePoint(this.frames, 139, 0, 2, Entity.muzzlePoint, this.orientation);
				this.setFirePoint(Entity.muzzlePoint);
			}
			Actor other = this.links[0];
			this.vars[45] = 15;
			this.vars[46] = 8;
			if (this.vars[30] <= this.vars[31]) {
				this.vars[36] -= this.vars[35];
				if (this.vars[36] <= 0) {
					this.vars[36] = 0;
				}
				this.vars[30]++;
				if (other == null) {
					this.vars[30] = 0;
				}
				if (other == null) {
					if (this.isFacingLeft()) {
						this.vars[37] = 128;
					} else {
						this.vars[37] = 0;
					}
					this.vars[38] = this.vars[37];
				} else {
					this.vars[37] = Engine.angleOf(other.getCenterX() - Entity.scratchPoint[0],
							other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.scratchPoint[1]);
					this.vars[38] = Engine.angleOf(other.getCenterX() - Entity.muzzlePoint[0],
							other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.muzzlePoint[1]);
				}
				int reach = 160;
				if (other != null) {
					reach = Entity.distance(this.posX, this.posY, other.posX, other.posY);
				}
				this.vars[39] = Entity.scratchPoint[0];
				this.vars[40] = Entity.scratchPoint[1];
				// vars[36] >> 8 widens the spread on both sides of vars[37], and that
				// spread shrinks by vars[35] on every counted hit, never going below 0.
				this.computeEndpoints(reach, this.vars[37] + (this.vars[36] >> 8), this.vars[37] - (this.vars[36] >> 8));
				return;
			}
			if (other == null) {
				if (this.isFacingLeft()) {
					this.vars[37] = 128;
				} else {
					this.vars[37] = 0;
				}
				this.vars[38] = this.vars[37];
				this.vars[39] = Entity.scratchPoint[0];
				this.vars[40] = Entity.scratchPoint[1];
				this.computeEndpoints(160, this.vars[37], this.vars[37]);
				return;
			}
			this.vars[39] = Entity.scratchPoint[0];
			this.vars[40] = Entity.scratchPoint[1];
			this.vars[41] = this.vars[43] = other.getCenterX();
			this.vars[42] = this.vars[44] = other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2);
			this.vars[38] = Engine.angleOf(other.getCenterX() - Entity.muzzlePoint[0],
					other.bounds[1] + (other.bounds[3] - other.bounds[1] >> 2) - Entity.muzzlePoint[1]);
			return;
		case 256:
			// 256 falls through, so it sets both actionsBlocked and ducking.
			this.actionsBlocked = true;
		case 1048576:
			this.ducking = true;
			break;
		case 65536:
			return;
		case 131072:
			this.ducking = true;
			this.rollBlocked = true;
			return;
		}
	}

	private void notifyWalkers(int event) {
		for (int index = 0; index < Entity.entityCount; index++) {
			Entity entity;
			if ((entity = Entity.entities[index]).typeId == WALKER) {
				entity.sendEvent(event, 0, this);
			}
		}

	}

	private void reportOutcome(boolean flag) {
		if (flag) {
			links[1] = Entity.sharedMarker;
			// Flags 64 and 128 are always set and cleared together with links[1].
			setFlag(64);
			setFlag(128);
			setState(19);
		} else {
			links[1] = null;
			clearFlag(64);
			clearFlag(128);
		}
	}

	public final boolean isPlayerReachable() {
		if (action != 106 && action != 107 && action != 108 && action != 109) {
			return false;
		}
		return true;
	}

	public final boolean isCrouchAction() {
		if (action != 19 && action != 20 && action != 21 && action != 22
				&& action != 85 && action != 86 && action != 80
				&& action != 81 && action != 82) {
			return false;
		}
		return true;
	}

	private boolean fitsUnderLowCover() {
		if (!isCrouchAction() && action != 17 && action != 18) {
			return false;
		}
		return true;
	}

	final void standAndRelease() {
		setState(1, 0);
		links[1] = null;
		links[0] = null;
		// 3145728 keeps only bits 20 and 21 of modeBits and clears all others.
		modeBits &= 3145728;
	}

	final void startFall() {
		setState(2, 61);
		clearAllMotion();
		setAccel(accelX, 1024);
	}

	final void crouchAndRelease() {
		clearAllMotion();
		setState(1, 19);
		links[1] = null;
		links[0] = null;
		modeBits &= 3145728;
	}

	private void regenerateHealth() {
		if (targetCursor != null) {
			targetCursor.tick();
		}
		if (Engine.gameMode != 2 || (Engine.gameMode == 2 && Engine.isPlaying())) {
			if (isEngaged() || kind == 14) {
				regenTimer = 0;
				return;
			}
			// regenTimer adds frame time up to 5000. While delay is positive or kind is 14 it
			// stays at 0, and once it reaches 5000 with hit points below maximum, 4 health comes
			// back every tick.
			if (regenTimer < 5000) {
				regenTimer += Engine.frameTime;
			}
			if (regenTimer >= 5000 && getHealth() < getMaxHealth()) {
				adjustHealth(4);
			}
		}
	}

	private boolean drawSecondaryGauge() {
		if (hasFlag(16777216) && hasPendingFlag(32768)) {
			dirty = true;
			return true;
		}
		return false;
	}

	private boolean checkSpecialState() {
		if (hasPendingFlag(32768) && timer >= 100) {
			setState(2, 61);
			return true;
		}
		return false;
	}

	private void finishTick() {
		rollBlocked = false;
		// Only the first matching area spawns, because the later checks are else-if. Mask 786432
		// tests bits 18 and 19 of the result.
		if ((Actor.findInArea(1048724, this.bounds, this) & 786432) != 0) {
			this.sendEvent(2003, 64, null);
		} else if ((Actor.findInArea(1048648,
				this.bounds, this) & 786432) != 0) {
			this.sendEvent(2051, 64, null);
		} else if ((Actor.findInArea(544, this.bounds,
				this) & 786432) != 0) {
			this.sendEvent(2052, 64, null);
		}
		if (delay > 0) {
			delay--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Undo the effects of flags that were set last tick but not this one
		if ((activeFlags & ~pendingFlags) != 0) {
			int cleared = activeFlags & ~pendingFlags;
			// Each pass shifts out the bits already examined, so the loop ends once no cleared
			// flag is left; only 256, 131072 and 1048576 have effects to undo.
			for (int bit = 0; cleared != 0; cleared = cleared >>> bit << bit) {
				if ((cleared >>> bit & 1) != 0) {
					switch (1 << bit) {
					case 256:
						this.actionsBlocked = false;
						this.ducking = false;
						break;

					case 131072:
						this.ducking = false;
						this.rollBlocked = false;
						break;

					case 1048576:
						this.ducking = false;
						break;
					}
				}
				bit++;
			}

		}
		// Flags raised this tick become the ones hasActiveFlag sees next tick, while hasPendingFlag
		// only sees flags raised since this point.
		activeFlags = pendingFlags;
		pendingFlags = 0;
		// vars[48] drains by 1 per tick in action 57, and at 0 it forces setState(14, 234).
		// It refills by 4 per tick up to 64, except in actions 55 and 56, where it holds.
		if (action == 57) {
			vars[48]--;
			if (vars[48] < 0) {
				vars[48] = 0;
				setState(14, 234);
			}
		} else if (action != 56 && action != 55) {
			vars[48] += 4;
			if (vars[48] > 64) {
				vars[48] = 64;
			}
		}
		if (links[9] != null) {
			if (posZ > Actor.lead.posZ) {
				links[9].moveTo(posX, posY - 521,
						posZ + 512);
			} else {
				links[9].moveTo(posX, posY - 521,
						Actor.lead.posZ + 512);
			}
		}
		if ((Engine.stageFlags[Engine.stageIndex] & 65536) != 0) {
			if (Actor.followerRef != null) {
				if (hero.lifeTimer > 0) {
					Actor.followerRef.lifeTimer = 0;
				}
				if (Actor.followerRef.posZ <= Actor.cameraZ) {
					if (hero.lifeTimer > 0) {
						Actor.followerRef.remove();
						Actor.followerRef = null;
					} else {
						Actor.followerRef.posZ = Actor.cameraZ + 38400
								- 2560;
					}
				}
			}
			if (!hero.hasFlag(134217728)) {
				if (Actor.lastShip == null) {
					Actor.lastShip = Actor.createShip(
							32, 51968,
							hero.posZ + 38400, 1, 33, 1);
					Actor.shipGap = 40960;
				} else if (hero.posZ + 38400
						- Actor.lastShip.posZ > Actor.shipGap) {
					Actor.lastShip = Actor.createShip(
							32, 51968,
							hero.posZ + 38400, 1, 33, 1);
					Actor.shipGap = 40960;
				}
			}
		}
	}

	private void snapToLedge(int changedKind, boolean toCorner) {
		updateBox(0);
		if (changedKind == 5) {
			int found = 0;
			int probeX = this.posX;
			int probeY;
			if (deltaY <= 0) {
				probeY = bounds[1] - 5120 - 256;
			} else {
				probeY = this.posY - 5120 + 256;
			}
			// With toCorner set, a second pass repeats the scan from the leading x edge.
			for (int pass = 0; pass < (toCorner ? 2 : 1); pass++) {
				if (pass == 1) {
					if (deltaY <= 0) {
						probeY = bounds[1] - 5120 - 256;
					} else {
						probeY = this.posY - 5120 + 256;
					}
					if (isFacingLeft()) {
						probeX = bounds[0];
					} else {
						probeX = bounds[2];
					}
				}
				// The probe moves in steps of 5120 against the direction of deltaY until a ledge
				// tile or tile 24 is hit, or the scan range ends.
				while (deltaY <= 0 ? probeY <= this.posY + 5120 - 256
						: probeY >= bounds[1] - 10240 + 256) {
					int tile;
					if (Actor.isAnyLedgeTile(tile = Engine.tileAt(probeX, probeY)) ||
							24 == tile) {
						found = 1;
						break;
					}
					probeY += deltaY > 0 ? -5120 : 5120;
				}

				if (found != 0) {
					break;
				}
			}

			moveTo(probeX, this.posY - bounds[1] + Actor.alignToTile(probeY) + 256);
			if (toCorner) {
				updateBox(0);
				if (isFacingLeft()) {
					snapX(
							Actor.alignToTile(this.posX) + 5120 - 256,
							bounds[2]);
				} else {
					snapX(
							Actor.alignToTile(this.posX),
							bounds[0]);
				}
			}
		}
		updateBox(0);
	}

	private boolean checkBarAhead() {
		if (velX > 0) {
			int probeX = bounds[2] + velX - 256;
			int probeY = bounds[1] - 5120;
			int tile;
			// The tile one row above the top edge is checked on the side of motion. A ledge
			// tile causes setState(5, 171), and any tile other than 24 or 7 causes state 147.
			if (Actor.isLedgeTile(tile = Engine.tileAt(probeX, probeY))) {
				setState(5, 171);
				return false;
			}
			if (tile == 24 || tile == 7) {
				;
			} else {
				setState(147);
				return false;
			}
		}
		if (velX < 0) {
			int probeX = bounds[0] + velX + 256;
			int probeY = bounds[1] - 5120;
			int tile;
			if (Actor.isLedgeTile(tile = Engine.tileAt(probeX, probeY))) {
				setState(5, 171);
				return false;
			}
			if (tile == 24 || tile == 7) {
				;
			} else {
				setState(147);
				return false;
			}
		}
		// True when there is no horizontal motion, or when the tile ahead passed.
		return true;
	}

	private boolean hasHeadroomAhead() {
		if ((Engine.stageFlags[Engine.stageIndex] & 65536) != 0) {
			return false;
		}
		int tile;
		if (isFacingRight()) {
			int probeX = bounds[2];
			int probeY = bounds[1] - 5120;
			tile = Engine.tileAt(probeX, probeY);
		} else {
			int probeX = bounds[0];
			int probeY = bounds[1] - 5120;
			tile = Engine.tileAt(probeX, probeY);
		}
		// Only tile ids below 9 count, and this is always false inside cells flagged 65536 or when
		// isUnderLowCover holds.
		boolean headroom = tile < 9;
		if (isUnderLowCover()) {
			headroom = false;
		}
		return headroom;
	}

	private boolean isGroundBelow() {
		if (velY < 0) {
			return false;
		}
		return Actor.isSolidAt(posX, bounds[3] + 256);
	}

	private void stepSideways(boolean left, int offset) {
		if (left) {
			int edgeX = bounds[0];
			int targetX = edgeX;
			int topY = bounds[1];
			if (Engine.tileAt(edgeX, topY) != 0) {
				snapX(Actor.alignToTile(targetX + 5120)
						- 5120 + offset, targetX);
			} else {
				snapX(Actor.alignToTile(targetX + 5120) + offset, targetX);
			}
		} else {
			int edgeX = bounds[2];
			int targetX = edgeX;
			int topY = bounds[1];
			if (Engine.tileAt(edgeX, topY) == 0) {
				snapX(Actor.alignToTile(targetX - 5120) + 5120
						- offset - 256, targetX);
			} else {
				snapX(Actor.alignToTile(targetX) + 5120 - offset - 256, targetX);
			}
		}
	}

	private boolean landsThisStep() {
		// Always false while the net vertical motion is upward.
		if (velY + accelY < 0) {
			return false;
		}
		int[] landing;
		int probeX = (landing = predictStep())[0];
		// If the move is blocked in its direction, the current position is tested instead of the
		// predicted one.
		if ((hitWallLeft && velX < 0) || (hitWallRight && velX > 0) || (velX < 0 && floorTileLeft >= 9)
				|| (velX > 0 && floorTileRight >= 9)) {
			probeX = posX;
		}
		// When the predicted drop spans at least 5120, each row on the way down is checked so that
		// a floor is not passed over in one step.
		if (Math.abs(posY - landing[1]) >= 5120) {
			if (deltaY > 0) {
				for (int stepY = posY + 5120; stepY <= landing[1]; stepY += 5120) {
					if (Actor.isSolidAt(probeX, (stepY - posY) + bounds[3] + 256)) {
						return true;
					}
				}
			}
		}
		return Actor.isSolidAt(probeX, landing[1] - posY + bounds[3] + 256);
	}

	private void startSlopeSlide() {
		if (Entity.useIdleAnimA) {
			chooseStanceAnim();
		} else if (Entity.useIdleAnimB) {
			chooseStanceAnim();
		}
		if (isFacingLeft()) {
			if (Actor.isLeftSlope(floorTile)) {
				setAnimation(123, -1);
				setVelocity(-2560, 0);
			} else {
				setAnimation(122, -1);
				setVelocity(-1024, 0);
			}
		} else if (Actor.isRightSlope(floorTile)) {
			setAnimation(123, -1);
			setVelocity(2560, 0);
		} else {
			setAnimation(122, -1);
			setVelocity(1024, 0);
		}
	}

	final boolean isUnderLowCover() {
		if (Engine.tileAt(bounds[0], bounds[3]) != 28) {
			if (Engine.tileAt(bounds[2], bounds[3]) != 28) {
				return false;
			}
		}
		// True only when tile 28 is under a bottom corner and the box is at most 5120 tall.
		if (bounds[3] - bounds[1] <= 5120) {
			return true;
		}
		return false;
	}


    private void enterKind12() {
        // Every state starts the jump with the same velocity of 2048, 0. Only states 27, 28 and 29
        // add a follow-up.
        setVelocity(2048, 0);
        switch (action) {
        case 27:
            setAnimation(207, -1);
            return;
        case 28:
            setAnimation(208, -1);
            return;
        case 29:
            // State 29 hands over to state 30, which updateAirborne switches to 31 once
            // velY turns positive.
            scheduleMove(5, 2, 30);
            break;
        default:
            break;
        }
    }

    private void updateAirborne() {
        // All five probe points (both sides, centre, top, bottom) must be water tiles
        boolean isWater;
        if (Actor.isWaterTile(Engine.tileAt(bounds[2], getCenterY()))
            && Actor.isWaterTile(Engine.tileAt(bounds[0], getCenterY()))
            && Actor.isWaterTile(Engine.tileAt(getCenterX(), getCenterY()))
            && Actor.isWaterTile(Engine.tileAt(getCenterX(), bounds[1]))
            && Actor.isWaterTile(Engine.tileAt(getCenterX(), bounds[3]))) {
            isWater = true;
        } else
            isWater = false;

        // When the actor is fully inside water tiles, the state-specific handling is skipped
        // for this update.
        if (isWater) {
            setState(6, 188);
            return;
        }

        // Cases fall through in tiers. 32 and 33 may reset horizontal speed. 34 to 166 may then
        // switch state. 40 to 167 stop at tryHangFromBarOrLedge(). Every path that is not stopped ends in the
        // shared handling of the 31 group, so reordering these labels changes behaviour.
        switch (action) {
        case 30:
            if (velY > 0)
                setState(31);
            break;
        case 32:
        case 33:
            // After the take-off a forward jump goes on at 1920 the way the hero faces.
            if (phase != 0 && velX != 0)
                setVelocityFacing(1920, velY);
            // fall through
        case 34:
        case 35:
        case 36:
        case 38:
        case 166:
            // The state test below reads state after any change made above it, and execution
            // continues into the tryHangFromBarOrLedge() tier whether or not a switch happened.
            if (isAnimDone() || deltaY >= 0) {
                if (action == 36)
                    setState(168);
                else if (action == 38)
                    setState(39);
                else
                    setState(167);
            }
            // fall through
        case 40:
        case 47:
        case 64:
        case 167:
            if (tryHangFromBarOrLedge())
                break;
            // fall through
        case 31:
        case 45:
        case 59:
        case 61:
        case 63:
        case 105:
        case 118:
        case 146:
        case 153:
        case 170:
        case 172:
        case 175:
        case 179:
        case 184: {
            // Short-circuit order matters. hasActiveFlag(512) runs only when hasPendingFlag(512) is
            // false, and touchesLadder() runs only after every other test passes.
            if ((hasPendingFlag(512) || hasActiveFlag(512))
                    && !hasActiveFlag(1024)
                    && action != 35
                    && touchesLadder()) {
                setState(7, 193);
                return;
            }
            if ((action == 175 || action == 172 || action == 146) && velY > 0)
                setAnimation(87, -1);
            if ((action == 61 || action == 59 || action == 45) && action != 105)
                tryContextAction(68);
            if ((action == 179 || action == 172 || action == 146) && deltaY >= 0)
                setAnimation(66, -1);
            // tryHangFromLedge() is evaluated only for the states listed here. Any other state enters
            // the block without calling it.
            if (action != 175 && action != 184 && action != 179 && action != 61 && action != 153
                    && action != 118 && action != 172 && action != 146 && action != 166
                    || !tryHangFromLedge()) {
                if ((action == 170
                        || action == 167
                        || action == 172
                        || action == 175
                        || action == 146
                        || action == 61 && phase < 4)
                        && tryHangFromBarOrLedge()) {
                    // When tryHangFromBarOrLedge() holds, the update ends here unless the actor is shaking.
                    // In that case it carries on with the remaining checks.
                    if (!Actor.isShaking())
                        break;
                }
                if (action == 45 || action == 179 || action == 61) {
                    boolean boarded;
                    if (Actor.carrier != null && Actor.carrier.action != 3
                            && Entity.containsPoint(posX, posY, Actor.carrier.bounds)) {
                        if (Actor.carrier.isFacingRight())
                            faceRight();
                        else
                            faceLeft();
                        clearFlag(8);
                        if (Actor.carrier.hasFlag(1))
                            setState(9, 126);
                        else
                            setState(9, 127);
                        boarded = true;
                    } else
                        boarded = false;
                    if (boarded)
                        break;
                }
                // Fall speed is capped at 6144 (24 << 8). The vertical acceleration is cleared only
                // when the cap applies.
                if (velY >= 6144) {
                    velY = 6144;
                    setAccel(accelX, 0);
                }
                // landsThisStep() runs only when isGroundBelow() returns false.
                boolean landed = isGroundBelow() || landsThisStep();
                if (landed && !drawSecondaryGauge() && !hasPendingFlag(262144)) {
                    if (hasActiveFlag(4096))
                        Engine.playSound(21);
                    settleOnFloor();
                    // The landing position is picked by priority. State 31 comes first, then flag
                    // 67108864, then state 105. Next, unless the state is 40 or flag 256 is set, a
                    // slow fall against a wall picks 103, and 15 is picked otherwise. State 40 or
                    // flag 256 picks 18.
                    if (action == 31) {
                        setState(12, 27);
                    } else if (hasFlag(67108864)) {
                        setState(1, 13);
                    } else if (action == 105) {
                        setState(1, 89);
                    } else if (action != 40 && !hasFlag(256)) {
                        if (deltaY < 6144
                                && (Entity.leftDirHeld || Entity.rightDirHeld)
                                && !hasFlag(33554432)) {
                            setState(1, 103);
                            if (hasFlag(128))
                                setAnimThen(67, 20);
                            else
                                setAnimThen(67, 1);
                        } else
                            setState(1, 15);
                    } else {
                        setState(1, 18);
                    }
                    // Only the low 16 bits of previousState are compared. 76544 equals 299 << 8, on the
                    // same scale as the shifted random stored in vars[27].
                    if (((previousState & 0xffff) == 61 || (previousState & 0xffff) == 153)
                            && posY - vars[27] > 76544) {
                        setState(14, 231);
                        return;
                    }
                    // vars[27] is reseeded on each landing that does not take the early return
                    // above.
                    vars[27] = Engine.nextRandom() << 8;
                    return;
                }
                if (canDropOverGap()) {
                    if ((previousState & 0xffff) != 163
                            && (previousState & 0xffff) != 159
                            && (previousState & 0xffff) != 164
                            && deltaY > 0) {
                        setState(3, 164);
                    }
                }
                if (action == 61 && tryStepUp()) {
                    if (hasFlag(65536)) {
                        setState(3, 157);
                        return;
                    }
                    setState(3, 156);
                    return;
                }
            }
            break;
        }
        case 44: {
            int speed = 0;
            // Frames past the end of moveSpeeds give zero speed. For example, frame 0 gives 10 <<
            // 8 = 2560, or -2560 when facing left, and frame 11 or later gives 0.
            if (frame < moveSpeeds.length)
                speed = moveSpeeds[frame];
            if (isFacingLeft())
                speed = -speed;
            velX = speed << 8;
            return;
        }
        case 58: {
            // This state uses a higher fall cap of 9216 (36 << 8).
            if (velY >= 9216) {
                velY = 9216;
                setAccel(accelX, 0);
            }
            setPositionFromTarget();
            vars[19] += vars[24];
            // vars[14] acts as a lower bound on the accumulated vars[19].
            if (vars[19] <= vars[14])
                vars[19] = vars[14];
            // For phase 5 or less, the landing check below is skipped and the actor stays
            // busy (dirty).
            if (phase <= 5) {
                dirty = true;
                return;
            }
            if (isGroundBelow() || landsThisStep()) {
                setState(1, 16);
                settleOnFloor();
            }
            return;
        }
        case 62:
            // The cap of 768 (3 << 8) ends the update. An uncapped speed falls through to the
            // default.
            if (velY >= 768) {
                velY = 768;
                setAccel(accelX, 0);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void enterAttached() {
        switch (action) {
        case 37:
            clearFlag(8);
            // Toggle flag 1024
            if (hasFlag(1024)) {
                clearFlag(1024);
            } else {
                setFlag(1024);
            }
            // Because the flag is toggled first, successive finishes of state 37 alternate between
            // moves 100 and 97.
            scheduleMove(hasFlag(1024) ? 100 : 97, 2, 38);
            return;
        case 46:
            clearAllMotion();
            scheduleMove(230, 2, 47);
            break;
        case 48:
            setAnimation(132, -1);
            return;
        case 49:
            setAnimThen(199, 50);
            return;
        case 50:
            setAnimation(200, -1);
            return;
        case 52:
            setAnimThen(27, 53);
            clearAllMotion();
            Engine.playSound(7);
            return;
        case 53:
            setAnimation(28, -1);
            return;
        case 54:
            clearAllMotion();
            setAnimation(302, -1);
            return;
        case 55:
        case 56:
            // The shared case maps 56 to target state 57 and 55 to target state 54.
            if (action == 56) {
                setAnimThen(306, 57);
            } else {
                setAnimThen(307, 54);
            }
            Engine.playSound(21);
            spawnAt(14, 8, 48);
            return;
        case 57:
            setAnimation(305, -1);
            return;
        case 76:
            setAnim(199);
            return;
        case 116:
            clearAllMotion();
            setAnimation(12, -1);
            return;
        case 117:
            scheduleMove(12, 2, 118);
            return;
        case 119:
            clearAllMotion();
            setAnimation(30, -1);
            dirty = true;
            return;
        case 120: {
            clearAllMotion();
            // links[0] is dereferenced, so it must already be set before state 120 finishes.
            links[0].sendEvent(2016, -1, this);
            setAnim(124);
            Actor target = links[0];
            // Positions are stored in vars shifted right by 8. vars[4] starts equal to vars[6].
            vars[6] = target.getCenterX() >> 8;
            vars[7] = target.bounds[1] >> 8;
            vars[4] = vars[6];
            vars[5] = posY >> 8;
            vars[10] = 20;
            vars[13] = posX >> 8;
            vars[14] = posY >> 8;
            advanceProgress();
            Engine.playSound(27);
            return;
        }
        case 121:
            scheduleMove(125, 2, 58);
            return;
        case 122:
            clearAllMotion();
            setAnimThen(16, 123);
            return;
        case 123:
            setAnimation(70, -1);
            return;
        case 124:
            clearAllMotion();
            setAnimation(53, -1);
            links[0].sendEvent(2008, 0, this);
            return;
        case 125:
            setAnim(54);
            return;
        case 126:
            dirty = true;
            setAnimation(12, -1);
            setPlatform(Actor.carrier);
            clearAllMotion();
            setVelocity(Actor.carrier.velX, Actor.carrier.velY);
            // The actor is attached to the carrier at the carrier's horizontal centre and top edge,
            // moving with the carrier's velocity.
            moveTo(Actor.carrier.getCenterX(), Actor.carrier.bounds[1]);
            return;
        case 127:
            clearAllMotion();
            // Velocity is pushed only when it differs from the carrier's.
            if (Actor.carrier.velX != velX || Actor.carrier.velY != velY) {
                setVelocity(Actor.carrier.velX, Actor.carrier.velY);
            }
            engage(180);
            setAnimation(12, -1);
            moveTo(Actor.carrier.getCenterX(), Actor.carrier.getCenterY());
            setPlatform(Actor.carrier);
            // Unless the low 16 bits of previousState equal 129, the pose is reset and the update ends.
            if ((previousState & 0xffff) != 129) {
                resetPose();
                return;
            }
            break;
        case 128:
            clearAllMotion();
            scheduleMove(133, 1, 0);
            Engine.playSound(35);
            return;
        case 129:
            links[0].sendEvent(2018, 0, this);
            setAnimThen(179, 127);
            links[0].setPosX(posX);
            cooldown = 200;
            return;
        case 130:
            clearAllMotion();
            dirty = true;
            setAnimation(172, -1);
            return;
        case 131:
            // Toggle flag 1024
            if (hasFlag(1024)) {
                clearFlag(1024);
            } else {
                setFlag(1024);
            }
            // Successive finishes of state 131 alternate between animations 177 and 176.
            setAnim(hasFlag(1024) ? 177 : 176);
            return;
        case 132:
            setAnim(178);
            return;
        case 133:
            setAnim(173);
            return;
        case 134:
            setAnim(174);
            return;
        case 135:
            setAnim(198);
            return;
        case 136:
            clearAllMotion();
            setAnimThen(134, 137);
            return;
        case 137:
            setAnimation(143, -1);
            beginAim();
            return;
        case 138:
            startAttackAnim(138, 53);
            return;
        case 139:
            clearAllMotion();
            setAnimation(95, -1);
            return;
        case 140:
            clearAllMotion();
            setAnimation(193, -1);
            return;
        case 141:
            clearAllMotion();
            setAnimation(79, -1);
            clearFlag(8);
            return;
        case 142:
            return;
        case 143:
            return;
        case 144:
            clearAllMotion();
            setAnimation(194, -1);
            clearFlag(8);
            return;
        case 145:
            scheduleMove(195, 2, 146);
            return;
        default:
            break;
        }
    }

    private void updateAttached() {
        switch (action) {
        case 5:
            setState(1, 5);
            return;
        case 49:
        case 50:
            // links[4] must be set while in states 49 and 50. Its position is written into
            // hero, the static hero (this same actor).
            hero.posX = links[4].posX;
            hero.posY = links[4].posY;
            return;
        case 52:
        case 53:
            if (Entity.firePressed) {
                if (activeSlot == 1) {
                    setState(136);
                } else {
                    tryContextAction(2);
                }
            } else {
                showTargetCursor(2);
            }
            dirty = true;
            return;
        case 54:
        case 57:
            // Losing the grab target takes priority over all input.
            if (getPlatform() == null) {
                setState(2, 62);
                return;
            }
            // With no directional input, down moves to 56, but only from state 54. If neither side
            // is blocked, the idle animation plays. Otherwise the actor is nudged sideways at 768.
            if (!Entity.upPressed && !Entity.rightPressed && !Entity.leftPressed) {
                if (Entity.downPressed && action != 57) {
                    setState(56);
                    return;
                }
                if (!Entity.leftDirHeld && !Entity.rightDirHeld) {
                    if (action == 54) {
                        setAnimation(302, -1);
                        return;
                    }
                    setAnimation(305, -1);
                    return;
                }
                if (isFacingLeft()) {
                    if (Entity.leftDirHeld) {
                        setAnimation(action == 57 ? 324 : 303, -1);
                        velX = -768;
                        return;
                    }
                    setAnimation(action == 57 ? 325 : 304, -1);
                    velX = 768;
                    return;
                }
                if (Entity.rightDirHeld) {
                    setAnimation(action == 57 ? 324 : 303, -1);
                    velX = 768;
                    return;
                }
                setAnimation(action == 57 ? 325 : 303, -1);
                velX = -768;
                return;
            }
            if (action == 54) {
                if (Entity.leftPressed) {
                    faceLeft();
                } else if (Entity.rightPressed) {
                    faceRight();
                }
                setState(2, 33);
                return;
            }
            // probeTiles fills Entity.probeResult. Both probed tiles must have a value below 20
            // before moving to state 55.
            probeTiles(Entity.probeResult, 9, 54);
            if (Engine.tileAt(Entity.probeResult[0], Entity.probeResult[1]) < 20
                    && Engine.tileAt(Entity.probeResult[2], Entity.probeResult[1]) < 20) {
                setState(55);
                return;
            }
            break;
        case 116:
            dirty = true;
            if (Entity.leftPressed) {
                faceLeft();
                setState(117);
                return;
            }
            if (Entity.rightPressed) {
                faceRight();
                setState(117);
                return;
            }
            if (Entity.downPressed) {
                setState(2, 61);
                return;
            }
            if (Entity.firePressed) {
                // links[0] is cleared first, so a failed search leaves no target.
                links[0] = null;
                // Last listed actor within horizontal reach
                Actor nearest = null;
                Actor candidate;
                // Entity.enemies is scanned up to the first null entry. 25600 is 100 << 8.
                for (int i = 0; (candidate = (Actor) Entity.enemies[i]) != null; i++) {
                    if (Math.abs(posX - candidate.posX) < 25600) {
                        nearest = candidate;
                    }
                }
                if (nearest != null) {
                    links[0] = nearest;
                    setState(120);
                    return;
                }
            }
            break;
        case 119:
            dirty = true;
            return;
        case 120:
            dirty = true;
            setPositionFromTarget();
            // advanceProgress() runs only when flag 2 is set, and the release event is sent only
            // once the animation has also finished.
            if (hasFlag(2) && advanceProgress() && isAnimDone()) {
                links[0].sendEvent(2004, 0, this);
                setState(121);
                return;
            }
            break;
        case 121:
            dirty = true;
            setPositionFromTarget();
            return;
        case 122:
            return;
        case 123:
            if (isFacingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                faceRight();
            } else if (isFacingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                faceLeft();
            }
            if (!Entity.upPressed && (!isFacingLeft() || !Entity.leftPressed)
                    && (!isFacingRight() || !Entity.rightPressed)) {
                break;
            }
            setState(1, 41);
            return;
        case 124:
            dirty = true;
            if (Entity.firePressed) {
                setState(125);
                return;
            }
            break;
        case 125:
            dirty = true;
            followActor(Entity.grabbedActor, 1);
            // The 2009 event is sent only while a target exists and the grabbed actor has not been
            // removed.
            if (links[0] != null && !Entity.grabbedActor.isRemoved()) {
                links[0].sendEvent(2009, 0, this);
            }
            if (isAnimDone()) {
                if (links[0].hasFlag(64)) {
                    setState(2, 59);
                    return;
                }
                setState(2, 61);
                return;
            }
            break;
        case 126:
            dirty = true;
            // Carrier velocity is copied only on a change. A copy ends this update.
            if (Actor.carrier.velX == velX && Actor.carrier.velY == velY) {
                break;
            }
            setVelocity(Actor.carrier.velX, Actor.carrier.velY);
            return;
        case 127:
            if (Actor.carrier.velX != velX || Actor.carrier.velY != velY) {
                setVelocity(Actor.carrier.velX, Actor.carrier.velY);
            }
            if (Entity.firePressed) {
                tryContextAction(16);
                return;
            }
            break;
        case 129:
            // From animation frame 6 onward, the delay is reset to 180 on every update.
            if (frame >= 6) {
                engage(180);
                return;
            }
            break;
        case 130:
        case 131:
        case 132:
        case 133:
        case 134:
            dirty = true;
            return;
        case 137:
            startAttackAnim(137, 138);
            return;
        case 138:
            fireShot(0);
            return;
        case 139:
            dirty = true;
            if (isFacingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                faceRight();
            } else if (isFacingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                faceLeft();
            }
            // A jump counts as jumpPressed, or a jump toward the side the actor faces.
            // hasActiveFlag(4) returning true cancels it.
            if (!Entity.jumpPressed && (!isFacingLeft() || !Entity.upLeftPressed)
                    && (!isFacingRight() || !Entity.upRightPressed) || hasActiveFlag(4)) {
                break;
            }
            // links[2] must be set here. Its flag 2 picks position 42, and state 37 is used
            // otherwise.
            if (links[2].hasFlag(2)) {
                setState(1, 42);
                return;
            }
            setState(37);
            return;
        case 140:
            // With no jump input, attack takes priority over down. Otherwise motion is reset.
            if (!Entity.jumpPressed && (!isFacingLeft() || !Entity.upLeftPressed)
                    && (!isFacingRight() || !Entity.upRightPressed)) {
                if (Entity.firePressed) {
                    tryContextAction(2);
                    return;
                }
                if (Entity.downPressed) {
                    setState(2, 61);
                    return;
                }
                showTargetCursor(2);
                return;
            }
            setState(1, 42);
            return;
        case 141:
            dirty = true;
            if (isFacingLeft() && (Entity.rightHeld || Entity.rightPressed)) {
                faceRight();
            } else if (isFacingRight() && (Entity.leftHeld || Entity.leftPressed)) {
                faceLeft();
            }
            if (!Entity.upPressed && (!isFacingLeft() || !Entity.leftPressed)
                    && (!isFacingRight() || !Entity.rightPressed)) {
                if (Entity.downPressed) {
                    setState(2, 61);
                    return;
                }
                break;
            }
            Engine.playSound(7);
            if (Entity.upPressed) {
                setState(2, 172);
                return;
            }
            setState(2, 33);
            return;
        case 144:
            dirty = true;
            if (!Entity.upPressed && (!isFacingRight() || !Entity.leftPressed)
                    && (!isFacingLeft() || !Entity.rightPressed)) {
                if (Entity.downPressed) {
                    setState(2, 61);
                    return;
                }
                break;
            }
            if (Entity.upPressed) {
                setState(145);
                return;
            }
            Engine.playSound(7);
            setState(2, 166);
            return;
        case 145:
            if (isAnimDone()) {
                Engine.playSound(7);
            }
            break;
        default:
            break;
        }
    }

    /** The hero's event entry is animate. */
    void dispatchEvent(int code, int a, int b) {
        animate(code, a, b);
    }

    /** The x (8.8) the camera follows in action 114: the centre of hitBox, where anim 202 draws the body (as anim 201 in 97). */
    int getTargetX() {
        return centerXOf(hitBox);
    }

    /** The point that kind-14 effects follow: the hero himself. */
    Entity getAnchor() {
        return this;
    }

    Actor rockProbe; // probe actor the rock-fall zone keeps on the hero to simulate rock paths
    int savedLayer; // the draw layer saved when special vision turns off and given back when it turns on
    int idleTime; // an idle counter, zeroed on a fresh level start

    /** Moves vertically so that the box edge edgeY (8.8) lands on y. */
    void snapY(int y, int edgeY) {
        setPosY(posY + y - edgeY);
    }

    /** Moves horizontally so that the box edge edgeX (8.8) lands on x. */
    void snapX(int x, int edgeX) {
        setPosX(posX + x - edgeX);
    }

    /** Sticks to e: on its top edge at its centre with mode 1, on its centre otherwise. */
    void followActor(Entity e, int mode) {
        if (e == null) {
            return;
        }
        Actor target = (Actor) e;
        moveTo(target.getCenterX(), mode == 1 ? target.bounds[1] : target.getCenterY());
    }

    /** Fills out with two probe points a px left and right of posX, b px above posY: {x1, y, x2} (8.8). */
    void probeTiles(int[] out, int a, int b) {
        out[0] = posX - (a << 8);
        out[1] = posY - (b << 8);
        out[2] = posX + (a << 8);
    }

    // The hero's draw-mode bit word, not the hasFlag word: 0x100000 blend off around the draw,
    // 0x1000000/0x2000000 draw modes 6/7 for one frame, 0x80000, 0x200000 while in kind 1.
    int modeBits;

    boolean hasModeBit(int bits) {
        return (modeBits & bits) != 0;
    }

    void setModeBit(int bits) {
        modeBits |= bits;
    }

    void clearModeBit(int bits) {
        modeBits &= ~bits;
    }

    /** Clears the fire press buffered by the previous step of the 67-69 combo. */
    void clearComboQueued() {
        comboQueued = false;
    }

    int width; // half of it is added to the old box bottom for the grab point of 166

    // The object the hero hangs on (2024 platform, actions 54-57) or rides (carrier, 126/127).
    private Actor ridden;

    Actor getPlatform() {
        return ridden;
    }

    void setPlatform(Actor p) {
        ridden = p;
    }

    int xOffset; // x offset (8.8) added to the posX of the platform the hero follows

    /** Moves posX along with a platform: x is where the platform is now (plus xOffset), prevX where it was. */
    void setPosX(int x, int prevX) {
        setPosX(posX + x - prevX);
    }

    int[] savedCoords = bounds; // the box of the state being left: [3], its bottom, is where the feet go on leaving kind 4

    /** The side the hero faces hit a wall in the last resolveTileCollisions (hitWallLeft left, hitWallRight right). */
    boolean isHitFront() {
        return isFacingLeft() ? hitWallLeft : hitWallRight;
    }

    /** The side behind the hero hit a wall in the last resolveTileCollisions. */
    boolean isHitBack() {
        return isFacingLeft() ? hitWallRight : hitWallLeft;
    }

    /** Keeps a.posX inside the chase-stage window [cameraMinX, cameraMaxX]. */
    static void clampToCamera(Actor a) {
        if (a.posX < cameraMinX) {
            a.posX = cameraMinX;
        } else if (a.posX > cameraMaxX) {
            a.posX = cameraMaxX;
        }
    }

    int baseOffset; // links[6].params[13] at the start of the chase stage

    /** The hero's draw layer, kept while special vision is off and given back when it turns on. */
    int currentLayer() {
        return depth;
    }

    void restoreLayer(int v) {
        depth = v;
    }

    /** Riding on in action 127 shows its pose from the first frame. */
    void resetPose() {
        setFrame(0);
    }

    /** The held item's type (160 = an energy item). */
    int getCarriedType() {
        return carried == null ? 0 : carried.typeId;
    }

    /** The charge special 99 has no target. */
    void clearTarget() {
        links[0] = null;
    }

    /** Lets go of the object the hero held on to (message 2017 put it in links[2]). */
    void releaseGrab() {
        links[2] = null;
    }

    /** A jump starts the fall reference at its feet (vars[27], read by the landing). */
    void setFallStartY(int feetY, int topY) {
        vars[27] = feetY;
    }

    /** The target of the drop-grab 58 is the actor held while the hero kills it. */
    void grabTarget() {
        Entity.grabbedActor = links[0];
    }

    /** Drops the held object. */
    void dropHeld() {
        links[4] = null;
    }

    /** The sprite's draw transform follows the facing. */
    void updateAnimationState() {
        direction = orientation & 3;
    }
}
