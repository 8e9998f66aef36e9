import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Game object with per-type behaviour handlers, camera control
 * and child object management.
 */
public class Actor extends GameObject {

	private Animation animation;
	
	int kind;
	int action;
	
	int flags;
	
	int phase;
	
	int timer;

	int[] bounds= {0, 0, 0, 0};
	
	/** Camera follow target [worldX, worldY, zoom, mode, moveStep] */
	private static int[] cameraTarget = new int[5];
	

	// Camera control
	static int cameraX, cameraY, cameraX2;
	static Actor cursor;
	public final void onEvent(int event, int value, int option)
	{
		switch(event) {
		case -2:
		case -1:
			setState(0);
			onEvent(5, -1, -1);
			break;
		case 5:
			resetBox();

			this.box[0]=-10;
			this.box[1]=-10;
			this.box[2]=10;
			this.box[3] = 10;
			offsetBox(this.box);
			break;
		case 0:
			int st=getWaitState();
			if (st != 0)
				break;
			int hp;
			
				if (this.action == 0)
				{
				if (intersects(Player.instance2.bounds, this.box))
				{
					setState(1);
				}
			}
			else if (this.action == 1)
			{
				if ((blockedBelow) || (blockedLeft) || blockedRight)
				{
					setState(2);
				}
				else if (fellOut)
				{
					setState(3);
				}
			}
			else if ((this.action == 2) || (this.action == 3))
			{
				// With no wait state, countdown 8 returns to state 0 on the ninth tick and
				// countdown 32 on the thirty-third.
				if ((hp = getCountdown()) <= 0)
				{
				setState(0);
				}
				else
				{
				setCountdown(hp - 1);
				}
				
			}
			break;
		case 4: {
			int st2=getWaitState();
			if (st2 != 0)
				break;
			if (this.action == 1)
			{
				Player.instance2.sendEvent(2004, 0, this);
				Player.instance2.impactAt(this.posX, this.posY);
			}
			else if (this.action == 2)
			{
				// These set the countdowns that actions 2 and 3 consume in event 0.
				setCountdown(8);
			}
			else if (this.action ==3)
			{
				setCountdown(32);
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	public final void onLayout(int event) {
		switch(event) {
		case -2:
		case -1:
			onLayout(5);
			setState(0);
			// These are the camera flag bits read in event 0. 16 and 32 centre on the box, 64 and
			// 128 look ahead, and 1, 4, 2 and 8 clamp to the left, right, top and bottom edges.
			work[0] = params[5];
			
			reset();
			break;
		case 5:
			resetBox();
			this.box[0]=this.posX;
			// params[6] and params[7] are width and height in whole units. The box is in 8-bit
			// fixed point like posX.
			this.box[2] =  this.posX + (this.params[6] << 8);
			this.box[1] =  this.posY;
			this.box[3] =  this.posY + (this.params[7] << 8);
			break;
		case 0:
			int center_x, center_y;
			tick();
			int mode=cameraTarget[3];
			int mode_x=mode;
			int mode_y=mode;

			if (contains(Player.instance2.posX, Player.instance2.posY, this.box))
			{
				if (this.action == 0)
				{
					setState(1);
				}

				center_x=cameraTarget[0];
				center_y=cameraTarget[1];
				Game.copyRect(this.box, GameObject.tempRect);
				int [] nodeBnd=GameObject.tempRect;
				// This is a whole-unit copy in the shared tempRect. this.box itself stays in 8-bit
				// fixed point.
				for(int index=0;index<4;index++){
					nodeBnd[index]>>=8;
				}
				if ((this.work[0] & 16) != 0)
				{
					center_x = ((nodeBnd[0] + nodeBnd[2]) >> 1) - Screen.halfWidth;
					if (cameraX < nodeBnd[0])
					{
						mode_x=1;
					}
				}
				if ((this.work[0] & 32) != 0)
				{
					center_y = ((nodeBnd[1] + nodeBnd[3]) >> 1) - Screen.halfHeight;
					if (cameraY < nodeBnd[1])
					{
						mode_y=2;
					}
				}
				if ((this.work[0] & 64) != 0)
				{
					int xpos=Player.instance2.posX>>8;
					int flip=Player.instance2.isFacingRight()?1:-1;
					// This is the look-ahead. params[8] is a percentage of 320 placed in the
					// direction the player faces; params[8] of 25 facing right puts the target 80
					// units right of centring on the player.
					center_x = xpos - Screen.halfWidth + ((flip * this.params[8] * 320) / 100);
					if (cameraX < nodeBnd[0])
					{
						mode_x=1;
					}
				}
				if ((this.work[0] & 128) != 0)
				{
					int ypos=Player.instance2.posY>>8;
					int flip=Player.instance2.isFacingRight()?1:-1;
					center_y = ypos - Screen.halfHeight + ((flip * this.params[9] * 240) / 100);
					if (cameraY < nodeBnd[1])
					{
						mode_y=2;
					}
				}
				// The edge clamps come after the centring and look-ahead bits, so they override
				// them. Bit 1 starts from cameraTarget[0], not from the value computed above.
				if ((this.work[0] & 1) != 0)
				{
					center_x = Math.max(cameraTarget[0], nodeBnd[0]);
				
					if (cameraX < nodeBnd[0])
					{
					mode_x=1;
					}
				}
				if ((this.work[0] & 4) != 0)
				{
					center_x = Math.min(center_x, nodeBnd[2] - Screen.width);
					if (cameraX > (nodeBnd[2] - Screen.width))
					{
						mode_x=1;
					}
				}
				if ((this.work[0] & 2) != 0)
				{
					center_y = Math.max(cameraTarget[1], nodeBnd[1]);
					if (cameraY < nodeBnd[1])
					{
						mode_y=2;
					}
				}
				if ((this.work[0] & 8) != 0)
				{
					center_y = Math.min(center_y, nodeBnd[3] - Screen.height);
					if (cameraY > (nodeBnd[3] - Screen.height))
					{
						mode_y=2;
					}
				}

				// combine the horizontal (1) and vertical (2) snap flags into the camera mode
				if (mode_x != 3)
				{
					// mode_x and mode_y start as the stored mode, so a new snap on one axis joins
					// a snap already held on the other to give 3. A stored mode of 3 skips this
					// block and stays 3.
					if (mode_x==1 && mode_y == 2)
					{
					mode=3;
					}
					else if (mode==1 && mode_y == 2)
					{
					mode=3;
					}
					else if ((mode == 2) && (mode_x == 1))
					{
					mode = 3;
					}
					else if (mode_x == 1)
					{
					mode = 1;
					}
					else if (mode_y == 2)
					{
					mode = 2;
					}
				}
				if (this.action == 1)
				{
					if (this.phase > 16)
					{
					setState(2);
					}
					else
					{
					// This eases from the current camera to the target over 16 phases. With
					// cameraX 100, a target of 180 and phase 8, the result is 140. Past phase 16
					// the blend stops and state 2 takes over.
					center_x = cameraX + (((center_x - cameraX) * this.phase) / 16);
					center_y = cameraY + (((center_y - cameraY) * this.phase) / 16);
					}
				}
				setCamera(center_x, center_y, cameraTarget[2], mode);
				
				
				
			}
			else
			{
				if (this.action != 0)
				{
				setState(0);
				}
			}
			break;
		default:
			break;
		}
	}
	
	// Container management -- indexed access to child slots
	
	public final Actor getChild() {
		return (Actor)this.children[getAttribute(this.attributes, 5)];
	}

	public final void setChild(GameObject child) {
		this.children[getAttribute(this.attributes, 5)] = child;
	}

	private void clearChild() {
		this.children[getAttribute(this.attributes, 5)] = null;
	}
	
	

	public final void dismissChild()
	{
		Actor obj;

		obj = getChild();
		if (obj != null)
		{
			if (obj.action == 0)
			{
				if (!obj.isDisabled())
				{
				obj.setState(1);
				}
			}
		}
		// The slot is cleared even when the child was busy or disabled and got no state change.
		clearChild();
	}

	public final void destroyChild()
	{
		Actor obj;
		
		obj = getChild();
		if (obj != null)
		{
			if (obj.action == 0)
			{
				if (!obj.isDisabled())
				{
				obj.setState(2);
				}
			}
		}
		clearChild();
	}

	public final Actor spawn(int variant, int kind)
	{
		// 10240 is 40 << 8, so the sprite spawns 40 units above the top of bounds.
		return createSprite(variant, kind, this.posX, this.bounds[1] - 10240);
	}

	public final Actor createSprite(int variant, int kind, int x, int zoneY) {
		int scale;
		int anim;
		scale = 128;
		// Variants are three animation ids apart; variant 2 gives 46.
		anim = 3 * variant + 40;
		GameObject c=this;
		// Coordinates go in as whole units truncated to short, and depth is one more than this
		// object's.
		Animation creatCamera = GameObject.create(61, new short[]{61, -1, (short) (x >> 8), (short) (zoneY >> 8), (short) (c.depth + 1), (short) scale});
		creatCamera.setImage(Game.images[4]);
		creatCamera.setAnimation(anim,-1);
		//Set kind value
		Actor cameraObject = (Actor)creatCamera;
		cameraObject.kind=kind;
		
		// The previous occupant of the child slot is overwritten without a state change.
		this.children[getAttribute(this.attributes, 5)] = cameraObject;
		cameraObject.setLifetime(220);

		return cameraObject;
	}


	public final void onFrame(int event) {
		switch(event) {
		case 0:
			tick();
			switch (this.action)
			{
				case 1:
				case 2:
					flushPending();
					break;
			}
			break;
		case 2:
		{
			boolean bEnable;
			int timer;				
			int radius;

			timer = this.kind;
			bEnable = true;
			if (this.action != 0)
			{
				bEnable = false;
			}
			
			if ((bEnable) && (timer != -1))
			{
				// This value is used as a diameter. With kind 40 and phase 10, 56*30/40+18 gives
				// 60; the value falls to 18 once phase passes kind, and nothing is drawn at 29 or
				// below. A kind of -1 turns the ring off.
				radius = ((56 * (this.kind - this.phase)) / this.kind) + 18;
				if (this.phase > timer)
				{
					radius = 18;
				}
				int x=(this.posX>>8)-Actor.cameraX;
				int y=(this.posY>>8)-Actor.cameraY;
				int y_pos=radius;
				if(y_pos>29){
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(Game.graphics);
					// The fill is translucent and the outline opaque, and the colour is then set
					// back to opaque black for later drawing.
					directGraphics.setARGBColor(0x5F0000FF);
					Game.fillArc(Game.graphics,x - y_pos/2,y - y_pos/2,y_pos,y_pos,0,360);
					directGraphics.setARGBColor(0xFF0000FF);
					Game.drawArc(Game.graphics,x - y_pos/2,y - y_pos/2,y_pos-1,y_pos-1,0,360);
					directGraphics.setARGBColor(0xFF000000);
				}
			}
			drawDefault();
			break;
		}
		case 4:
			switch (this.action)
			{
				case 1:
					setTarget(this.baseAnim+1, 3);
					break;
				case 2:
					setTarget(this.baseAnim+2, 3);
					break;
				case 3:
					remove();
					break;
			}
			break;
		}
	}
	
	public final void onInteract(int event, int value, int option) {
		switch (event)
		{
		case -2:
		case -1:
			setState(0);
			onInteract(5, -1, -1);
			break;
		case 5:
			clearRect(this.bounds);
			// Before offsetBox the box spans -25..25 across and -25..10 vertically.
			this.bounds[0]=-100/4;
			this.bounds[1]=-100/4;
			this.bounds[2]=100/4;
			this.bounds[3]=100/10;
			offsetBox(this.bounds);
			break;
			
		case 0:
			tick();
			switch (this.action)
			{
			case 0:
				if (contains(Player.instance2.posX, Player.instance2.posY, this.bounds))
				{
					if (!(Player.instance2.kind == 14))
					{
						// With flag 4, the object enters state 4 only once timer reaches 1000, and
						// it never takes state 1.
						if (hasFlag(4))
						{
							if (this.timer >= 1000)
							{
							setState(4);
							}
						}
						else
						{
						setState(1);
						}
					}
				}
				break;
			case 1:
				if (Player.instance2.action != 139)
				{
					setState(2);
					if ((!hasFlag(8)) && (this.phase < 7))
					{
						Game.playSound(11);
					}
				}
				// Sound 11 plays on leaving before phase 7 or when phase is 7; flag 8 silences
				// both.
				if ((!hasFlag(8)) && (this.phase == 7))
				{
					Game.playSound(11);
				}
				
				flushPending();
				break;
			case 2:
				flushPending();
				break;
			case 3:
				if (hasFlag(8))
				{
					if (((this.flags & 65535) == 2) && 
						(this.phase == 1))
					{
						Game.playSound(21);
					}
				}
				break;
			case 4:
				if ((Player.instance2.action != 140) &&
					(Player.instance2.action != 120))
				{
					setState(0);
				}
				
				break;
			}
			break;
			
		case 2:
			drawDefault();
			break;
			
		case 4:
			switch (this.action)
			{
			case 0:
				
				setAnimation(this.params[5],-1);
				break;
			case 1:
				if (Player.instance2.kind != 14)
				{
					Player.instance2.sendEvent(2017, -1, this);
				}
				// Flag 1 goes straight to state 2.
				if (hasFlag(1))
				{
					setState(2);
				}
				else
				{
					setTarget(this.params[5]+1, 2);
				}
				
				break;
			case 2:
				if (Player.instance2.action == 139)
				{
					Player.instance2.sendEvent(2018, -1, this);
				}
				
				setTarget(this.params[5]+2, 3);
				break;
			case 3:
				setAnimation(this.params[5]+3,-1);
				break;
			case 4:
				if (Player.instance2.kind != 14)
				{
					Player.instance2.sendEvent(2017, -1, this);
				}
				
				break;
			}
			break;
		}
	}
	
	public final void onCollide(int event, int value, int option) {
		switch(event) {
		// -2 rebuilds the box without resetting the state; -1 does both.
		case -2:
			onCollide(5, -1, -1);
			break;
		case -1:
			setState(0);
			onCollide(5, -1, -1);
			break;
		case 0:
		{
			Actor unit;
			switch (this.action)
			{
			case 0:
				
				computeBox(false,this.box);
							
				if ((Player.instance2.kind == 1) && 
					Player.instance2.isAttacking())
				{
					Player.instance2.getAttackBox(GameObject.tempRect,1);
					if (intersects(this.box, GameObject.tempRect))
					{
						Game.playSound(11);
						this.setState(1);
					}
				}
				break;
			case 1:
				// targets is null-terminated. Per tick, only the first active unit whose bounds
				// overlap gets event 2010.
				for (int index=0;(unit =(Actor)targets[index])!=null;index++){
					if(unit.isInactive()){
						continue;
					}
					updateBox();
					if (intersects(unit.bounds, this.box))
					{
						unit.sendEvent(2010, -1, this);
						Game.playSound(9);
						break;
					}
				}
				this.flushPending();
				break;
			}
			break;
		}
		case 2:
			drawDefault();
			break;
		case 4:
			switch (this.action)
			{
			case 1:
				if (this.params[9] > 0)
				{
					GameObject linked=findById(this.params[9]);
					// params[9] is the id of a linked object. params[8] of 1 activates it, 2
					// deactivates it, and any other value leaves it alone.
					if (this.params[8] == 1)
					{
						linked.activate();
					}
					else if (this.params[8] == 2)
					{
						linked.deactivate();
					}
				}

				setTarget(this.params[5]+1, 2);
				break;
			case 2:
				setAnimation(this.params[5] + 2,-1);
				break;
			}
			break;
		case 5:
			this.initBox(-1);
			break;
		}
	}
	
	public final void onRender(int event, int value, int option) {
		switch(event) {
		case -2:
		case -1:
			onRender(5, -1, -1);
			Game.copyRect(this.box, this.bounds);
			setState(0);
			// params[12] is the id of the linked object told about each extension; -1 means none.
			this.children[0] = findById(this.params[12]);
			break;
		case 5:
			resetBox();
			this.box[0]=this.posX;
			this.box[1] = this.posY;
			this.box[2] =  this.posX + (this.params[4] << 8);
			this.box[3] =  this.posY + (this.params[5] << 8);
			break;
		case 0:
			
			switch (this.action)
			{
				case 0:
					if (!Player.instance2.isBusy())
					{
						Player.instance2.getAttackBox(GameObject.tempRect,1);
						if ((intersects(this.bounds, Player.instance2.bounds)))
						{
							if((Player.instance2.kind == 1)
									|| (Player.instance2.kind == 5)
									|| (Player.instance2.action == 127))
							{
								showHint(8);
								showCursor(Player.instance2.posX, Player.instance2.posY - (120 << 8), 52 + 29);
								if ((Game.isKeyPressed(32)||(Game.isKeyPressed(16384))))
								{
									Player.instance2.sendEvent(2034, -1, this);
									Player.instance2.getAttackBox(GameObject.tempRect,1);
								}
								if(intersects(this.bounds, GameObject.tempRect))
								{
									// State 1 needs the cursor to exist as well as the attack box
									// overlapping bounds.
									if(cursor != null)
										setState(1);
								}
							}
							else
							{
								hideCursor();
							}
						}
						else
						{
							hideCursor();
						}
					}
				
					break;
				case 1:
					hideCursor();
					// This keeps extending while the bottom, less half the player's box height, is
					// still past the anchor y. Each tick bounds[3] grows by params[9] whole units,
					// and the linked child is sent the same fixed-point amount.
					if (this.work[3] - ((Player.instance2.box[3] - Player.instance2.box[1]) >> 1) > this.work[1])
					{
						this.bounds[3] += (this.params[9] << 8);
						if (this.params[12] != -1)
						{
							this.children[0].sendEvent(2009, (this.params[9] << 8), this);
						}

						Player.instance2.sendEvent(2033, -1, this);
					}
					else
					{
						setState(2);
					}
					
					break;
			}
			// These are refreshed after the action switch, so the action 1 test reads the previous
			// tick's values. work[0] and work[2] are the anchor x (left edge plus params[6]
			// units), work[1] is the anchor y (top plus params[7] units), and work[3] is the
			// current bottom of bounds.
			this.work[2] =  this.bounds[0] + (this.params[6] << 8);
			this.work[3] =  this.bounds[3];
			this.work[0] =  this.bounds[0] + (this.params[6] << 8);
			this.work[1] =  this.bounds[1] + (this.params[7] << 8);
			break;
			
		case 2:
			Game.graphics.setColor(0x6D4D1D);

            // Three one-pixel lines at offsets +1, 0 and +2 in three shades form one thick line
            // from the bottom anchor to the top of box.
            Game.drawLine(Game.graphics, screenX(this.work[2]) + 1, screenY(this.work[3]), screenX(this.work[0]) + 1, screenY(this.box[1]));

            Game.graphics.setColor(0xB08031);

            Game.drawLine(Game.graphics, screenX(this.work[2]), screenY(this.work[3]), screenX(this.work[0]), screenY(this.box[1]));

            Game.graphics.setColor(0x3C2300);

            Game.drawLine(Game.graphics, screenX(this.work[2]) + 2, screenY(this.work[3]), screenX(this.work[0]) + 2, screenY(this.box[1]));
			break;
			
		case 4:
			switch (this.action)
			{
			case 2:
				Player.instance2.sendEvent(2035, -1, this);
				remove();
				break;
			}
			break;
		}
	}
	
	static void spawnParticles(int count, GameObject src) {
		Actor particle;
		
		for (int i = count; --i >= 0; )
		{
			GameObject ent =src ;
			
			// & binds tighter than |, so this keeps bit 256 of the source's draw flags and always
			// sets bit 4. A count of zero or less spawns nothing.
			particle = (Actor)GameObject.create(8, new short[] {8, -1, (short)(ent.posX >> 8), (short)(ent.posY >> 8), 4, 0, (short)(ent.drawFlags & 256 | 4)});
			particle.depth=239;
			particle.setMode(0, 1);

			particle.work[0] = Game.random(0, 360);
			particle.work[1] = Game.random(70, 90);
			particle.work[7] = 0;
			particle.work[4] = 2;
			particle.work[2] = ent.posX >> 8;
			particle.work[3] = ent.posY >> 8;
		}
	}
	public final void onChase(int event, int value, int option) {
		switch(event) {
		case -1:
			onChase(5, -1, -1);
			setState(0);
			break;
		case 0:
		{
			int distX;
			int distY;
			int step;
			int deltaX;
			int deltaY;
			int temp;
			int range;
			int playerDistance;
			switch (this.action)
			{
			case 0:
				range = 20;
				// This triggers on box overlap or when within 20 units of the player's centre.
				playerDistance = distance(this.posX - Player.instance2.centerX() >> 8,this.posY - Player.instance2.centerY() >> 8);
				if ((intersects(Player.instance2.box, this.box)) || (playerDistance <= range))
				{
					this.work[0] = Game.angle((this.posX - Player.instance2.posX) >> 8,Math.abs(((this.posY - Player.instance2.posY) >> 8) - 30));
					this.work[1] = Math.abs(this.posX - Player.instance2.posX) >> 8;
					if (this.work[1] <= 0)
					{
						this.work[1] = Math.abs(((this.posY - Player.instance2.posY) >> 8) - -30);
					}
					
					this.setMode(1, 1);
					this.work[6] = 5;
					this.work[4] = 0;
					this.work[2] = Player.instance2.posX >> 8;
					this.work[3] = (Player.instance2.posY >> 8) - 30;
				}
				break;
				
			case 1:
				switch (this.kind)
				{
				case 0:
					// spiral outwards around the start point
					if (this.work[7] < this.work[1])
					{
						// The radius grows 15 per tick and can overshoot work[1]. Once it reaches
						// work[1], work[4] counts the ticks spent there before the mode switch.
						this.work[7] += 15;
					}
					else
					{
					this.work[4]--;
					}
					// This converts degrees to the 256-step angle passed to sin, so 90 becomes 64.
					// quarterAngle minus the angle gives the cosine for y.
					this.work[8] = (this.work[0] << 8) / 360;
					this.posX = (this.work[2] << 8) + (Game.sin(this.work[8]) * this.work[7]);
					temp = Game.quarterAngle;
					this.posY = (this.work[3] << 8) + (Game.sin(temp-this.work[8]) * this.work[7]);
					if ((this.work[7] >= this.work[1]) &&
						(this.work[4] <= 0))
					{
						this.setMode(1, 1);
						this.work[4] = 0;
						this.work[1] = this.work[7];
						this.work[7] = 0;
					}
					
					break;

					
				case 1:
					// circle around the player while closing in
					distX = 0;
					distY = 0;
					step = 5;
					// The angle steps back 10 degrees a tick and wraps to stay within 1..360.
					this.work[0] -= 10;
					if (this.work[0] <= 0)
					{
					this.work[0] += 360;
					}
					deltaX = (Player.instance2.posX >> 8) - this.work[2];
					deltaY = ((Player.instance2.posY >> 8) - 30) - this.work[3];
					// The centre chases a point 30 units above the player at 5 units per axis per
					// tick, snapping once within 5.
					if (Math.abs(deltaX) < step)
					{
						this.work[2] = Player.instance2.posX >> 8;
						distX = 0;
					}
					else if (deltaX < 0)
					{
						this.work[2] -= step;
						distX = -deltaX;
					}
					else
					{
					this.work[2] += step;
					distX = deltaX;
					}
					if (Math.abs(deltaY) < step)
					{
						this.work[3] = (Player.instance2.posY >> 8) - 30;
						distY = 0;
					}
					else if (deltaY < 0)
					{
						this.work[3] -= step;
						distY = -deltaY;
					}
					else
					{
					this.work[3] += step;
					distY = deltaY;
					}
					this.work[5] = 0;
					if (distX <= 0)
					{
					this.work[5] = distY;
					}
					else if (distY <= 0)
					{
					this.work[5] = distX;
					}
					else
					{
					this.work[5] = Game.angle(distX, distY);
					temp = this.work[5];
					this.work[8] = (temp << 8) / 360;
					this.work[5] = Math.abs((distX << 8) / Game.sin(this.work[8]));
					}
					temp = this.work[0];
					this.work[8] = (temp << 8) / 360;
					// The radius eases toward the distance in work[5], with a step that starts at
					// 5 and grows by one each tick. It never drops below 20.
					if (this.work[1] < this.work[5])
					{
						this.work[1] += this.work[6];
						if (this.work[1] > this.work[5])
						{
						this.work[1] = this.work[5];
						}
					}
					else if (this.work[1] > this.work[5])
					{
						this.work[1] -= this.work[6];
						if (this.work[1] < this.work[5])
						{
						this.work[1] = this.work[5];
						}
					}
					this.work[6]++;
					if (this.work[1] < 20)
					{
					this.work[1] = 20;
					}
					this.posX = (this.work[2] << 8) + (Game.sin(this.work[8]) * this.work[1]);
					int angle=Game.quarterAngle-this.work[8];
					this.posY = (this.work[3] << 8) + (Game.sin(angle) * this.work[1]);
					distX = Math.abs(Player.instance2.posX - this.posX) >> 8;
					distY = Math.abs(((Player.instance2.posY >> 8) - 30) - (this.posY >> 8));
					if ((distX < 20) && (distY < 20))
					{
						this.setState(2);
					}
					// 700*4/5 is 560, so the object is removed at 560 units from the player.
					if (distance(
							(Player.instance2.posX - this.posX) >> 8, 
							(Player.instance2.posY - this.posY) >> 8) >= 700*4/5)
					{
					this.remove();
					}
					break;
				}
				break;
			case 2:
				this.posX = Player.instance2.posX;
				this.posY = Player.instance2.posY - (30 << 8);
				if (this.isAnimationDone())
				{
					this.countHit(1);
					Game.playSound(6);
					this.remove();
				}
				break;
				
			}
			break;
		}
		
		case 2:
			this.drawDefault();
			break;
		case 4:
			switch (this.action)
			{
			case 0:
				break;
			case 1:
				this.setAnimation(this.params[5] + 1,-1);
				break;
			case 2:
				this.setAnimation(this.params[5] + 2,1);
				// This sets bit 24 of the player's status.
				Player.instance2.addStatus(16777216);
				break;
			}
			break;
		case 5:
			this.initBox(-1);
			break;
		}
	}
}
