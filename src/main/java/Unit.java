/*
 * Models the units on a tile map. Each Unit holds one unit's stats, tile position and saved
 * animation state. Static tables indexed by typeId give per-type stats, and static arrays hold
 * every unit slot, one shared Sprite per type and the draw order. spawn fills a slot,
 * updateSortedOrder orders visible units by tileY, and draw or drawAll paints them.
 * buildMoveTargets calls findPath for each reachable cell and stores each route as a PathNode
 * chain, which followPath replays through the one-step move methods that animate a whole frame.
 * findPath, tryStep and isInPath share static scratch arrays, so only one search can be in
 * progress at a time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	public Image portrait;
	public int health;
	public int maxHealth;
	public int mana;
	public int maxMana;
	public int moveRange;
	public int attackBonus;
	public int armor;
	public int homeX;
	public int homeY;
	/**
	 * Footprint edge in tiles, 3 to 5 as set by spawn; it also picks the shadow mask as 5 - size
	 * and sets the health bar width to size * 8 pixels.
	 */
	public int size;
	public int halfSize;
	public int spriteWidth;
	public int spriteHeight;
	public int armorTurns;
	public int weaknessTurns;
	/**
	 * Index of this unit in units; the tile map marks occupied cells with it, and die passes it to
	 * GameMain.loader.
	 */
	public int slot;
	public int targetIndex;
	public boolean selected;//是否选中
	public boolean showPath;  //是否显示移动路径
	public int behaviour;
	/**
	 * Index into teamColors; team 0 gets the difficulty health cut in spawn and is counted in
	 * GameMain.unitCount.
	 */
	public int teamIndex;//队伍
	/**
	 * 4 marks a dead unit: die sets it, corpses sort first, and they skip the shadow and health
	 * bar and play their death animation once; in draw, state 1 also keeps the animation from
	 * advancing.
	 */
	public int state;
	/**
	 * Index into the per-type tables and into sprites; -1 until spawn sets it.
	 */
	public int typeId;
	/**
	 * Tile position; -1 means not placed, and draw and drawAt skip the unit then.
	 */
	public int tileX;
	public int tileY;
	
	public static final int[] teamColors = new int[]{0xff00,0xff0000};  //绿色 和 红色
	/**
	 * Per-type tables, each indexed by typeId with one entry per sprites slot.
	 */
	public static final int[] unitMoveRanges = new int[]{5,5,4,7,5,8,8,10,10,14,7,5,0,5,10,7,0};
	public static final int[] unitHealth = new int[]{95,70,90,180,80,55,80,60,50,200,230,180,600,280,80,330,1};
	public static final int[] unitMana = new int[]{0,0,250,0,0,0,0,0,250,0,255,300,200,250,0,525,0};
	public static final int[] unitBaseDamage = new int[]{20,28,17,38,36,30,35,24,20,50,32,24,40,47,24,99,0};
	public static final int[] unitAttacks = new int[]{1,3,0,8,16,3,3,1,3,8,10,10,10,10,1,12,0};
	public static final int[] unitArmor = new int[]{2,0,0,6,0,1,2,3,0,3,4,1,5,1,0,8,0};  //护甲
	public static final int[] unitAttackRanges = new int[]{1,8,8,1,10,8,8,1,8,1,1,8,0,1,1,1,0};  //攻击范围
	/**
	 * transform charges these by the unit's old type, so only the entries for types 0 and 1 are
	 * read there.
	 */
	public static final int[] unitGoldCosts = new int[]{200,150,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999};  //生产所需金币
	public static final int[] unitWoodCosts = new int[]{0,100,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999,9999};  //生产所需木材
	public static final int[] unitSightRanges = new int[]{5,8,5,6,10,16,16,14,16,15,1,1,0,1,15,5,0};  //视野范围
	
	public static final String[] unitNames = new String[]{"Infantryman","Shooter","Healer","Knight","Artillery","Servant","Gravedigger","Ghoul","Necromancer","Butcher","Arthas","Jaina","Malganus","Muradin","Rogue","Arthas",""};
	
	public static Image headPlayer;
	public static Image headEnemy;
	/**
	 * Per-team counters for teams 0 and 1, zeroed when the first Unit is built.
	 */
	public static int[] defenceUpgrades = new int[2];
	public static int[] attackUpgrades = new int[2];
	/**
	 * Three ellipse shadow masks in 4444 ARGB, built by the first constructor call, used for sizes
	 * 5, 4 and 3 in that order.
	 */
	public static short[][] shadowMasks;
	public static int armorBonus;
	/**
	 * This unit's own copy of its type Sprite's animation state, pushed in by loadSpriteState
	 * before drawing and read back by readSpriteState, since all units of one type share one
	 * Sprite; a negative animation marks a mirrored sprite.
	 */
	public short animIndex;
	public int animOffset;
	public int animation;
	public int animDuration;
	public boolean animFinished;
	/**
	 * Scratch for updateSortedOrder: one sort key per slot, then the slots in draw order;
	 * sortedCount tells how many entries of sortedIndices are valid.
	 */
	public static int[] sortedDistances;
	public static int[] sortedIndices;
	public static int sortedCount;
	/**
	 * Shared by all units: lastMoveDir is the direction code of the last step any unit took, so
	 * the animation restarts only when a step's direction differs from it; idleAnimation is set
	 * after each step.
	 */
	public static int idleAnimation;
	public static int lastMoveDir;
	
	public static int weaknessPenalty;

	public static int[] shadowWidths = new int[]{41,34,26};
	public static int[] shadowHeights = new int[]{20,16,12};
	
	/**
	 * Search scratch for findPath: openX/openY hold the current path from the start cell at index
	 * 0 up to pathDepth, pathX/pathY hold cells up to pathTop that later steps must avoid, and
	 * openNeighborCount holds how many passable neighbours each path cell had.
	 */
	static int[] pathX;
	static int[] pathY;
	static int[] openX;
	static int[] openY;
	static int[] openNeighborCount;
	/**
	 * Steps left in the current search, started at moveRange and charged by pathCost.
	 */
	static int pathBudget;
	static int pathTop;
	static int pathDepth;
	/**
	 * Nearest candidate found among the four neighbours in one findPath round; 1000 acts as the
	 * value for none found yet.
	 */
	static int bestDistance;
	static int candidateDistance;
	static int bestX;
	static int bestY;
	
	/**
	 * Up to 100 routes built by buildMoveTargets, each a chain of steps to its target cell; null
	 * until the first call.
	 */
	public PathNode[] pathNodes;//移动可行区域
	public static DirectGraphics scratchDirectGraphics;
	public static Image scratchImage;
	public static GameCanvas canvas;
	
	public static boolean showHealthBars;  //是否显示血条
	public static Unit instance;
	public static Unit[] units;
	public static Sprite[] sprites;
	public static Sprite skullSprite;
	public static Graphics scratchGraphics;
	public static int[] commands;
	public static int moveStartX;
	public static int moveStartY;
	
	static  {
		// 200 entries, since each path step records four neighbours.
		pathX = new int[50 * 4];
		pathY = new int[50 * 4];
		// pathDepth can reach moveRange + 1 before findPath gives up, so 20 entries cover the
		// largest moveRange in the table, 14.
		openX = new int[20];
		openY = new int[20];
		openNeighborCount = new int[20];
		// -1 means the avoid list is empty.
		pathTop = -1;
		bestDistance = 1000;
		// 35 unit slots, and one sprite per type index.
		units = new Unit[35];
		sprites = new Sprite[17];
		scratchImage = Image.createImage(40, 40);
		scratchGraphics = scratchImage.getGraphics();
		scratchDirectGraphics = DirectUtils.getDirectGraphics(scratchGraphics);
		skullSprite = new Sprite("skull");
		commands = new int[10];
		sortedDistances = new int[35];
		sortedIndices = new int[35];
		sortedCount = 0;
		
		showHealthBars = true;
		
		lastMoveDir = 13;
		idleAnimation = 13;
	}
	
	/**
	 * Private, so units come from getInstance or spawn. The first call also resets the upgrade
	 * counters, loads the two head images and builds shadowMasks; later calls skip this once
	 * headPlayer has loaded.
	 */
	private Unit(GameCanvas owner) {
		super();
		this.portrait = null;
		this.health = 0;
		this.maxHealth = 0;
		this.mana = 0;
		this.maxMana = 0;
		this.moveRange = 0;
		this.attackBonus = 0;
		this.armor = 0;
		this.homeX = 0;
		this.homeY = 0;
		this.size= 0;
		this.halfSize = 0;
		this.spriteWidth = 0;
		this.spriteHeight = 0;
		this.armorTurns = 0;
		this.weaknessTurns = 0;
		this.slot = -1;
		this.targetIndex = -1;
		this.selected = false;
		this.showPath = false;
		this.behaviour = 0;
		this.teamIndex = -1;
		this.state = 0;
		this.typeId = -1;
		this.tileX = -1;
		this.tileY = -1;
		this.pathNodes = null;
		this.animIndex = 0;
		this.animOffset = 0;
		this.animation = 0;
		this.animDuration = 0;
		this.animFinished = false;
		if(headPlayer == null) {
			try {
				attackUpgrades[0] = 0;
				defenceUpgrades[0] = 0;
				attackUpgrades[1] = 0;
				defenceUpgrades[1] = 0;
				
				headPlayer = Image.createImage("/head_player.png");
				headEnemy = Image.createImage("/head_enemy.png");
				
				Image image;
				Graphics graphics;
				// One 41 by 20 image is reused for all three masks: the smaller ones are drawn
				// into its top-left corner and read back with their own width as scanline length.
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics = (image = Image.createImage(shadowWidths[0], shadowHeights[0])).getGraphics());
				shadowMasks = new short[3][];
				shadowMasks[0] = new short[shadowWidths[0] * shadowHeights[0]];
				shadowMasks[1] = new short[shadowWidths[1] * shadowHeights[1]];
				shadowMasks[2] = new short[shadowWidths[2] * shadowHeights[2]];
				
				// Each mask is made the same way: white background, filled ellipse, then the
				// pixels are read back as 4444 ARGB.
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, shadowWidths[0], shadowHeights[0]);
				graphics.setColor(0);
				graphics.fillArc(0, 0, shadowWidths[0], shadowHeights[0], 0, 360);
				directGraphics.getPixels(shadowMasks[0], 0, shadowWidths[0], 0, 0, shadowWidths[0], shadowHeights[0], DirectGraphics.TYPE_USHORT_4444_ARGB);
				
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, shadowWidths[1], shadowHeights[1]);
				graphics.setColor(0);
				graphics.fillArc(0, 0, shadowWidths[1], shadowHeights[1], 0, 360);
				directGraphics.getPixels(shadowMasks[1], 0, shadowWidths[1], 0, 0, shadowWidths[1], shadowHeights[1], DirectGraphics.TYPE_USHORT_4444_ARGB);
				
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, shadowWidths[2], shadowHeights[2]);
				// The ellipse colour only has to differ from the white background, since every
				// non-background pixel becomes the same shadow value below.
				graphics.setColor(0xff00ff);
				graphics.fillArc(0, 0, shadowWidths[2], shadowHeights[2], 0, 360);
				directGraphics.getPixels(shadowMasks[2], 0, shadowWidths[2], 0, 0, shadowWidths[2], shadowHeights[2], DirectGraphics.TYPE_USHORT_4444_ARGB);

				// The top-left corner lies outside each ellipse, so it gives the background value
				// for all three masks, which share the white fill.
				final short bgColor = shadowMasks[0][0];  //背景颜色
				// Runs over the largest mask, and the length checks keep the smaller masks in
				// range. Background becomes 0, fully transparent; any other pixel becomes the low
				// 16 bits of 0xffffa000, which is 0xa000: alpha 0xa with black colour, a
				// part-transparent shadow.
				for(int i = 0 ; i< shadowMasks[0].length ; ++i){
					if(shadowMasks[0][i] == bgColor){
						shadowMasks[0][i] = 0;
					}else{
						shadowMasks[0][i] = (short) 0xffffa000;
					}
					if(i < shadowMasks[1].length){
						if(shadowMasks[1][i] == bgColor){
							shadowMasks[1][i] = 0;
						}else{
							shadowMasks[1][i] = (short) 0xffffa000;
						}
					}
					if(i < shadowMasks[2].length){
						if(shadowMasks[2][i] == bgColor){
							shadowMasks[2][i] = 0;
						}else{
							shadowMasks[2][i] = (short) 0xffffa000;
						}
					}
				}
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// canvas is static, so this sets the canvas for every unit.
		this.canvas = owner;
	}
	
	/**
	 * Changes the animation only when the direction differs from the last step, so repeated steps
	 * don't restart it. The step happens only if the whole footprint fits at the new cell, but the
	 * facing is recorded either way.
	 */
	public final void moveLeft() {
		if(Unit.lastMoveDir != 2) {
			this.setAnimation(2);
		}
		
		if(TileMap.isAreaFree(this.tileX - 1, this.tileY, this.size, this.halfSize)) {
			this.moveBy(-1, 0);
		}
		
		Unit.idleAnimation = 14;
		Unit.lastMoveDir = 2;
	}
	
	
	/**
	 * Uses the negated codes of moveLeft for the animation and the idle pose.
	 */
	public final void moveRight() {
		if(Unit.lastMoveDir != -2) {
			this.setAnimation(-2);
		}
		
		if(TileMap.isAreaFree(this.tileX + 1, this.tileY, this.size, this.halfSize)) {
			this.moveBy(1, 0);
		}
		
		Unit.idleAnimation = -14;
		Unit.lastMoveDir = -2;
	}
	
	public final void moveUp() {
		if(Unit.lastMoveDir != 0) {
			this.setAnimation(0);
		}
		
		if(TileMap.isAreaFree(this.tileX, this.tileY - 1, this.size, this.halfSize)) {
			// Vertical moves change tileY, which decides draw order, so the order is rebuilt
			// once the step has changed it.
			this.moveBy(0, -1);
			Unit.updateSortedOrder();
		}

		Unit.idleAnimation = 12;
		Unit.lastMoveDir = 0;
	}

	/**
	 * Like moveUp, re-sorts the draw order after the step because tileY changed.
	 */
	public final void moveDown() {
		if(Unit.lastMoveDir != 1) {
			this.setAnimation(1);
		}

		if(TileMap.isAreaFree(this.tileX, this.tileY + 1, this.size, this.halfSize)) {
			this.moveBy(0, 1);
			Unit.updateSortedOrder();
		}

		Unit.idleAnimation = 13;
		Unit.lastMoveDir = 1;
	}
	
	/**
	 * Animates one step over two frames, then commits the tile change. Each frame repaints the
	 * map, draws the other units at their tile positions and this one at the in-between screen
	 * point, and adds the HUD. Example: dx = 1 draws this unit at toScreenX(tileX), then 4 pixels
	 * right, and then tileX becomes tileX + 1. Only units listed in sortedIndices are drawn, so
	 * the order must be current.
	 */
	public final void moveBy(final int dx, final int dy) {
		int screenX = GameMain.map.toScreenX(this.tileX);
		int screenY = GameMain.map.toScreenY(this.tileY);
		
		for(int k = 0; k < 2; ++k) {
			GameCanvas.startFrameTimer();
			GameMain.map.paintTo(GameCanvas.bufferGraphics);
			
			for(int i2 = 0; i2 < Unit.sortedCount; ++i2) {
				if (this != units[Unit.sortedIndices[i2]]) {
					units[Unit.sortedIndices[i2]].draw(GameCanvas.bufferGraphics, false);
				} else {
					units[Unit.sortedIndices[i2]].drawAt(GameCanvas.bufferGraphics, screenX, screenY);
				}
			}
			
			GameMain.drawHud(GameCanvas.bufferGraphics);
			Unit.canvas.flushFrame();
			
			screenX += dx * 4;
			screenY += dy * 4;
			
			GameCanvas.waitFrame();
		}
		
		// Tile coordinates change only after the frames, so the draw calls above still see the old
		// cell.
		this.tileX += dx;
		this.tileY += dy;
	}
	
	/**
	 * Pushes this unit's saved animation state into the shared Sprite of its type; must run before
	 * the unit is drawn.
	 */
	private void loadSpriteState() {
		sprites[this.typeId].play(animation, true);
		sprites[this.typeId].setFrame(animIndex, animDuration);
		sprites[this.typeId].frameOffset = animOffset;
		sprites[this.typeId].finished = animFinished;
	}
	
	/**
	 * Pulls the shared Sprite's state back after play or advance, so the next unit of the same
	 * type starts from its own state.
	 */
	private void readSpriteState() {
		animOffset = sprites[this.typeId].frameOffset;
		animIndex = sprites[this.typeId].getFrame();
		animation = sprites[this.typeId].animation;
		animDuration = sprites[this.typeId].getFrameTime();
		animFinished = sprites[this.typeId].finished;
	}
	
	public final void setAnimation(final int anim) {
		sprites[this.typeId].play(anim, true);
		this.readSpriteState();
		// A mirrored sprite is stored as a negative animation so the draw code can shift x by
		// spriteWidth.
		if(sprites[this.typeId].mirrored) {
			animation = -animation;
		}
	}
	
	/**
	 * Releases the stored routes but keeps the array for reuse by buildMoveTargets.
	 */
	public final void clearPath() {
		if (pathNodes == null) {
			return;
		}
		
		for(int i = 0; i < 100; ++i) {
			if(pathNodes[i] != null) {
				pathNodes[i].release();
				pathNodes[i] = null;
			}
		}
	}
	
	//遍历所有单位绘制
	public final static void drawAll(Graphics g) {
		// Draws units in sortedIndices order, so lower rows paint later and overlap the ones
		// above; the unit whose slot equals GameMain.selectedUnit is drawn highlighted.
		int i=0;
		for(; i< Unit.sortedCount ; i++) {
			if(GameMain.selectedUnit != Unit.units[Unit.sortedIndices[i]].slot) {
                units[Unit.sortedIndices[i]].draw(g, false);
            } else {
                units[Unit.sortedIndices[i]].draw(g, true);
            }
		}
	}
	
	/**
	 * Rebuilds sortedIndices. Each slot gets a key: its tileY, -1 for a dead unit, or 9999 if the
	 * slot is empty, unrevealed or fails isOutOfBounds. A selection sort then takes the smallest
	 * key below 1000, up to 35 times. Example: keys 5, -1, 5 for slots 0 to 2 give the order 1, 0,
	 * 2; equal keys keep the lower slot first, because only a strictly smaller key replaces the
	 * pick.
	 */
	public static final void updateSortedOrder() {
		//按照坐标y排序，角色根据位置不同显示顺序不同
		sortedCount = 0;
		
		int i;
		for (i = 0; i < 35; ++i) {
			if(units[i] != null && GameMain.map.isRevealed(units[i].tileX, units[i].tileY) && ! isOutOfBounds(units[i].tileX, units[i].tileY)) {
				sortedDistances[sortedCount] = units[i].tileY;  //按y轴升序
				if(units[i].state == 4) sortedDistances[sortedCount] = -1;  //尸体最先绘制
				++sortedCount;
			} else {
				// Both branches advance sortedCount, so each key stays at its slot's index; the
				// real count is set after sorting.
				sortedDistances[sortedCount++] = 9999;  //不参与排序
			}
		}
		
		int j = 0;
		// Not reset between passes: the previous pick is now 9999, so any remaining key below 1000
		// replaces it.
		int minIndex =  0;  //最小y坐标的下标
		int count = 0;
		for (i = 0; i < 35; ++i) {
			for(j = 0; j < 35; ++j) {
				if(sortedDistances[j] < 1000) {
					if(sortedDistances[minIndex] > sortedDistances[j]) {
						minIndex = j;
					}
				}
			}
			
			if(sortedDistances[minIndex] < 1000) {
				sortedIndices[count++] = minIndex;  //按y坐标值升序记录数组下标
				sortedDistances[minIndex] = 9999;
			}
		}
		
		sortedCount = count;
	}
	
	/**
	 * Places the unit and marks its footprint in the tile map with its slot; size and halfSize
	 * must already be set.
	 */
	public final void setPosition(final int x, final int y) {
		this.tileX = x;
		this.tileY = y;
		TileMap.fillTiles(this.tileX, this.tileY, this.size, this.halfSize, this.slot);
	}
	
	/**
	 * Counts as inside when x is from -48 to the canvas width and y is from 0 to the canvas height
	 * + 8, both inclusive. Example: x = -48 is inside, -49 is outside.
	 */
	public final static boolean isOutOfBounds(final int x, final int y) {
		boolean outside = false;  //是否超出边界
		if(x < -48 || x > GameCanvas.width) {
			outside = true;
		}

		if(y < 0 || y > GameCanvas.height + 8) {
			outside = true;
		}

		return outside;
	}

	
	/**
	 * Draws the unit at a given screen point instead of its tile position; moveBy uses it for the
	 * step in progress. Unlike draw, it always shows the team ring and always advances the
	 * animation.
	 */
	private void drawAt(Graphics g, final int x, final int y){
		if(this.tileX == -1 || this.tileY == -1 || this.teamIndex == -1) {
			return;
		}
		
		if (!isOutOfBounds(x, y)) {
			this.loadSpriteState();
			
			// The size maps to a mask: size 5 uses index 0, 4 uses 1, 3 uses 2. Other sizes would
			// index outside shadowMasks.
			int idx = 5-this.size;
			GameCanvas.directGraphics.drawPixels(shadowMasks[idx], true, 0, shadowWidths[idx], x, y - shadowHeights[idx] + 1, shadowWidths[idx], shadowHeights[idx], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			
			g.setColor(teamColors[teamIndex]);
			g.drawArc(x, y - this.spriteHeight, this.spriteWidth, this.spriteHeight, 0, 360);
			
			if(this.animation >= 0) {
				sprites[this.typeId].draw(g, x, y);
			} else {
				sprites[this.typeId].draw(g, x + this.spriteWidth, y);
			}
			
			sprites[typeId].advance();
			this.readSpriteState();
			
			// Re-applies the mirror sign as setAnimation does.
			if(sprites[typeId].mirrored) {
				animation = -animation;
			}
			
			if(showHealthBars == true) {
				this.drawHealthBar(g, x, y - this.size * 8 - 8);
			}
		}
	}
	
	/**
	 * Draws the unit at its tile position: the shadow unless dead, the ring when highlighted or
	 * selected, a skull under animation 19, the sprite, GameMain.arraySprites when showPath is
	 * set, and the health bar. Returns early for unplaced units or positions that fail
	 * isOutOfBounds.
	 */
	public final void draw(Graphics g, boolean highlighted) {
		final int x = GameMain.map.toScreenX(tileX);  //瓦砖坐标转为屏幕坐标
		final int y = GameMain.map.toScreenY(tileY);  //瓦砖坐标转为屏幕坐标
		
		if(tileX == -1 || tileY == -1 || teamIndex == -1) {
			return;
		}
		
		if (isOutOfBounds(x, y)) {
			return;
		}
		
		this.loadSpriteState();
		
		if(state != 4){
			int idx = 5-this.size;
			GameCanvas.directGraphics.drawPixels(shadowMasks[idx], true, 0, shadowWidths[idx], x, y - shadowHeights[idx] + 1, shadowWidths[idx], shadowHeights[idx], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		
		if(highlighted || selected) {
			g.setColor(teamColors[teamIndex]);
			g.drawArc(x, y - this.spriteHeight, this.spriteWidth, this.spriteHeight, 0, 360);
		}
		
		if(sprites[typeId].animation == 19) {
			skullSprite.draw(g, x, y);
		}
		
		if(animation >= 0) {
			sprites[typeId].draw(g, x, y);
		} else {
			sprites[typeId].draw(g, x + spriteWidth, y);
		}
		
		// Live units in any state but 1 keep advancing. A dead unit advances with looping off
		// until its animation finishes, so it stops on the last frame. When the state is 1 or a
		// finished death, animation 18 is switched to 19.
		if(state != 1 && state != 4) {
			sprites[typeId].advance();
		} else if(state == 4 && !animFinished) {
			sprites[typeId].looping = false;
			sprites[typeId].advance();
			sprites[typeId].looping = true;
		} else if(sprites[typeId].animation == 18 && animFinished) {
			setAnimation(19);
		}
		
		this.readSpriteState();
		
		if(showPath) {
			GameMain.arraySprites.draw(g,x, y);
			GameMain.arraySprites.advance();
		}
		
		if(sprites[typeId].mirrored) {
			animation = -animation;
		}
		
		//判断是否显示blood
		if(showHealthBars == true) {
			this.drawHealthBar(g, x , y - this.size * 8 - 8);
		}
	}
	
	/**
	 * Draws a black frame size * 8 + 1 by 6 pixels with the fill inside it. The fill width is
	 * scaled in thousandths: for size 3 and maxHealth 95, ratio = 23 * 1000 / 96 = 239, so 40
	 * health fills 239 * 40 / 1000 = 9 pixels. Full health is set to the whole 23 pixels, since
	 * the +1 in the divisor would leave it one short.
	 */
	private void drawHealthBar(final Graphics g, int x, int y) {
		if(state == 4) {
			return;
		}
		
		final int barWidth = size * 8;
		g.setColor(0);
		g.fillRect(x, y, barWidth + 1, 6);  //黑色血条
		int innerWidth = barWidth - 1;
		int ratio = innerWidth * 1000 / (maxHealth + 1);
		int filled = ratio * health / 1000;  //实血条
		int redDelta = 0;
		int brightDelta = 0;
		int green = 130;
		int brightGreen = 250;
		// Moves inside the one-pixel black frame.
		++x;
		++y;

		// Below half health the deltas always come out negative and clamp to 0, so the bar is
		// (130, 0, 0) with a (252, 0, 0) top line. From half upward, red fades in as health drops:
		// 60 of 95 gives (48, 130, 0) with a (95, 250, 0) top line, and full health gives (0, 130,
		// 0) with (2, 250, 0).
		if(health < maxHealth / 2) {
			redDelta = green * health * 2/  maxHealth - green;
			brightDelta = brightGreen * health * 2/  maxHealth - brightGreen;
			if(redDelta < 0) {
				redDelta = 0;
			}

			if(brightDelta < 0) {
				brightDelta = 0;
			}

			green = redDelta;
			brightGreen = brightDelta;
		}else {
			redDelta = 130 * health / maxHealth;
			brightDelta = 250 * health/ maxHealth;
		}

		if(health == maxHealth) {
			filled = innerWidth;
		}

		g.setColor(0x82 - redDelta, green, 0);
		g.fillRect(x, y, filled, 4);
		final int brightRed = 0xfc - brightDelta;
		g.setColor(brightRed, brightGreen, 0);  //画血条
		g.fillRect(x, y, filled, 1);
	}
	
	/**
	 * Creates the first Unit lazily, which also builds the shared images; later calls return the
	 * same object whatever owner is passed.
	 */
	public final static Unit getInstance(GameCanvas owner) {
		if(instance == null) {
			instance = new Unit(owner);
		}

		return instance;
	}
	
	/**
	 * Empties all 35 unit slots and releases every loaded type Sprite, so spawn reloads sprites on
	 * next use. The shared images, instance and draw order are left as they are.
	 */
	public final static void disposeAll() {
		for(int i = 0; i < 35; ++i) {
			if(units[i] != null) {
				units[i].portrait = null;
				units[i] = null;
			}
		}
		for(int j = 0; j < 17; ++j) {
			if(sprites[j] != null) {
				sprites[j].release();
				sprites[j] = null;
			}
		}
	}
	
	/**
	 * Greedy depth-first search from the unit's cell to the target. Each round takes the four
	 * neighbours of the newest path cell, keeps those within budget, free for the footprint and
	 * not avoided, and extends to the one nearest the target by Manhattan distance; ties go to
	 * left, right, up, down in that order. With no usable neighbour it backs up one cell. Returns
	 * true on reaching the target, with the steps in openX/openY from 1 to pathDepth.
	 */
	public final boolean findPath(final int targetX, final int targetY) {
		int idx;
		// Clears the first 50 avoid entries and the first 10 path entries; entries are only read
		// up to pathTop and pathDepth, which are reset below.
		for(idx = 0 ; idx < 50 ; idx++){
			pathY[idx] = pathX[idx] = 0;
			if(idx < 10){
				openY[idx] = openX[idx] = 0;
			}
		}

		Unit.openX[0] = tileX;
		Unit.openY[0] = tileY;
		// The search starts at the unit's own cell, not where an earlier search ended.
		Unit.bestX = tileX;
		Unit.bestY = tileY;
		Unit.pathBudget = moveRange;

		Unit.pathTop = -1;
		Unit.pathDepth = 0;

		if(targetX >= 0 && targetY >= 0) {
			if(targetX > TileMap.mapWidth) {
				return false;
			}else if(targetY > TileMap.mapHeight) {
				return false;
			}

			// bestX/bestY start at the unit's cell, so a target equal to it returns true with
			// pathDepth 0.
			while(Unit.bestX != targetX || Unit.bestY != targetY) {
				// Reset before the four tryStep calls, which update the nearest candidate as a
				// side effect.
				Unit.bestDistance = 1000;
				Unit.bestX = -1;
				Unit.bestY = -1;
				final int leftX = Unit.openX[Unit.pathDepth] - 1;
				final int leftY = Unit.openY[Unit.pathDepth];
				final int rightX = Unit.openX[Unit.pathDepth] + 1;
				final int rightY = Unit.openY[Unit.pathDepth];
				final int upX = Unit.openX[Unit.pathDepth];
				final int upY = Unit.openY[Unit.pathDepth] - 1;
				final int downX = Unit.openX[Unit.pathDepth];
				final int downY = Unit.openY[Unit.pathDepth] + 1;
				final boolean canLeft = this.tryStep(leftX, leftY, targetX, targetY);
				final boolean canRight = this.tryStep(rightX, rightY, targetX, targetY);
				final boolean canUp = this.tryStep(upX, upY, targetX, targetY);
				final boolean canDown = this.tryStep(downX, downY, targetX, targetY);
				int neighbors = 0;
				if(canLeft) {
					++neighbors;
				}

				if(canRight) {
					++neighbors;
				}

				if(canUp) {
					++neighbors;
				}

				if(canDown) {
					++neighbors;
				}

				// 没有可走的相邻格，回退一步
				if(Unit.bestX == -1) {
					// Drops as many avoid entries as the dead-end cell had passable neighbours,
					// records that cell itself so later rounds skip it, steps back one level and
					// refunds the cell's cost.
					Unit.pathTop -= Unit.openNeighborCount[Unit.pathDepth];
					++Unit.pathTop;
					Unit.pathX[Unit.pathTop] = Unit.openX[Unit.pathDepth];
					Unit.pathY[Unit.pathTop] = Unit.openY[Unit.pathDepth];
					--Unit.pathDepth;
					Unit.pathBudget += this.pathCost(Unit.pathX[Unit.pathTop], Unit.pathY[Unit.pathTop]);
					if(Unit.pathDepth < 0) {
						return false;
					}

					continue;
				}

				// All four neighbours are recorded as avoided, passable or not, so later rounds
				// won't step onto cells next to earlier path cells; the chosen one also becomes
				// the new end of the path.
				Unit.pathX[Unit.pathTop + 1] = leftX;
				Unit.pathY[Unit.pathTop + 1] = leftY;
				Unit.pathX[Unit.pathTop + 2] = rightX;
				Unit.pathY[Unit.pathTop + 2] = rightY;
				Unit.pathX[Unit.pathTop + 3] = upX;
				Unit.pathY[Unit.pathTop + 3] = upY;
				Unit.pathX[Unit.pathTop + 4] = downX;
				Unit.pathY[Unit.pathTop + 4] = downY;
				Unit.pathTop += 4;
				++Unit.pathDepth;
				Unit.openX[Unit.pathDepth] = Unit.bestX;
				Unit.openY[Unit.pathDepth] = Unit.bestY;
				Unit.openNeighborCount[Unit.pathDepth] = neighbors;
				Unit.pathBudget -= this.pathCost(Unit.bestX, Unit.bestY);
				// Gives up once the path holds more steps than moveRange.
				if(Unit.pathDepth > this.moveRange) {
					return false;
				}
			}

			return true;
		}

		return false;
	}
	
	/**
	 * Upgrades type 0 to 3 or type 1 to 4, charges the old type's gold and wood costs, and returns
	 * false; any other type returns true with nothing changed. Health keeps its ratio in
	 * thousandths: a full type 1 unit at 70 of 70 gets 80 * 1000 / 70 = 1142, then 1142 * 70 /
	 * 1000 = 79 of 80. The effect plays until it finishes or GameMain.frameLimitReached.
	 */
	public final boolean transform() {
		int newType = 3;

		if(typeId == 0) {
			newType = 3;
		}else if(typeId == 1) {
			newType = 4;
		}else {
			return true;
		}

		if(sprites[newType] == null) {
			if(newType == 3) {
				sprites[newType] = new Sprite("knight");
			}

			if(newType == 4) {
				sprites[newType] = new Sprite("mortar");
			}
		} 
		GameMain.effectSprites2.play(1, true);
		this.size = 4;
		this.halfSize = 3;
		this.spriteWidth = 32;
		this.spriteHeight = 16;
		GameMain.gold -= unitGoldCosts[typeId];
		GameMain.wood -= unitWoodCosts[typeId];
		final int oldHealth = this.health;
		final int oldMaxHealth = this.maxHealth;
		this.typeId = newType;
		this.maxHealth = unitHealth[this.typeId];
		this.health = this.maxHealth * 1000 / oldMaxHealth * oldHealth / 1000;
		this.moveRange = unitMoveRanges[this.typeId];
		this.setAnimation(13);
		// The map is painted once into its buffer; each frame below only copies the buffer.
		GameMain.map.paintTo(TileMap.mapGraphics);
		GameMain.resetFrame();

		while(true) {
			if(GameMain.effectSprites2.finished || GameMain.frameLimitReached()) {
				break;
			}

			GameCanvas.startFrameTimer();
			GameCanvas.bufferGraphics.drawImage(TileMap.mapBuffer, 0, 0, 0);
			final int screenX = GameMain.map.toScreenX(this.tileX) + (this.size - 2) * 4;
			final int screenY = GameMain.map.toScreenY(this.tileY);
			GameMain.effectSprites2.draw(GameCanvas.bufferGraphics, screenX, screenY);
			Unit.drawAll(GameCanvas.bufferGraphics);
			GameMain.drawHud(GameCanvas.bufferGraphics);
			this.canvas.flushFrame();
			GameMain.effectSprites2.advance();
			GameCanvas.waitFrame();
		}

		// Re-marks the footprint at the new size 4.
		TileMap.fillTiles(this.tileX, this.tileY, this.size, this.halfSize, this.slot);
		return false;
	}
	
	//产生一个单位
	public final void spawn(int type, final int side, final int slot) {
		// Fills units[slot] with a unit of the given type and side, loading the type's Sprite on
		// first use. Size is 5 for type 9, 4 for the listed types and 3 otherwise, matching the
		// three shadow masks; the ring is size * 8 by size * 4. Type 10 becomes 15 on level 8.
		// spawn doesn't set tileX or tileY.
		int unitSize = 3;
		if(type == 10  && GameMain.level == 8){
			type = 15;
		}
		
		if(type == 9) {
			unitSize = 5;
		}else if(type == 16 || type == 3 || type == 6 || type == 4 || type == 15 || type == 10 || type == 11 || type == 12 || type == 13) {
			unitSize = 4;
		}
		
		if(sprites[type] == null) {
			if(type == 0) {
				sprites[type] = new Sprite("footman");
			} else if(type == 1) {
				sprites[type] = new Sprite("rifleman");
			} else if(type == 2) {
				sprites[type] = new Sprite("priest");
			} else if(type == 3) {
				sprites[type] = new Sprite("knight");
			} else if(type == 4) {
				sprites[type] = new Sprite("mortar");
			} else if(type == 5) {
				sprites[type] = new Sprite("acolyte");
			} else if(type == 6) {
				sprites[type] = new Sprite("cryptfiend");
			} else if(type == 7) {
				sprites[type] = new Sprite("ghoul");
			} else if(type == 8) {
				sprites[type] = new Sprite("necromancer");
			} else if(type == 9) {
				sprites[type] = new Sprite("abomination");
			} else if(type == 10) {
				sprites[type] = new Sprite("arthers");
			}else if(type == 15) {
				sprites[type] = new Sprite("arthers1");
			} else if(type == 11) {
				sprites[type] = new Sprite("jaina");
			} else if(type == 12) {
				sprites[type] = new Sprite("malganis");
			} else if(type == 13) {
				sprites[type] = new Sprite("muradin");
			} else if(type == 14) {
				sprites[type] = new Sprite("footman2");
			} else if(type == 16) {
				sprites[type] = new Sprite("box");
			}
		}
		
		sprites[type].play(13, true);
		// An existing Unit in the slot is reused, so fields not assigned here keep their earlier
		// values.
		if(units[slot] == null) {
			units[slot] = new Unit(canvas);
		}
		
		units[slot].behaviour = 0;
		units[slot].teamIndex = side;
		units[slot].typeId = type;
		// The tile map and die() identify the unit by its slot; the side is kept in teamIndex.
		units[slot].slot = slot;
		units[slot].size = unitSize;
		units[slot].halfSize = unitSize - 1;
		units[slot].spriteWidth = unitSize * 8;
		units[slot].spriteHeight = unitSize * 4;
		units[slot].readSpriteState();
		
		//头像
		try {
			if (type == 10 || type == 15) {
				units[slot].portrait = Image.createImage("/head_arthers.png");
			} else if (type == 11) {
				units[slot].portrait = Image.createImage("/head_jaina.png");
			} else if (type == 12) {
				units[slot].portrait = Image.createImage("/head_malganis.png");
			} else if (type == 13) {
				units[slot].portrait = Image.createImage("/head_muradin.png");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		units[slot].moveRange = unitMoveRanges[type];
		units[slot].maxHealth = unitHealth[type];
		
		// Team 0 loses difficulty percent of max health: difficulty 5 turns 95 into 95 * 950 /
		// 1000 = 90.
		if(units[slot].teamIndex == 0) {
			units[slot].maxHealth = units[slot].maxHealth * (1000 - GameMain.difficulty * 10) / 1000;
		}
		units[slot].maxMana = unitMana[type];
		units[slot].health = units[slot].maxHealth;
		units[slot].mana = units[slot].maxMana;
		
		if(units[slot].teamIndex == 0) {
			++GameMain.unitCount;
			++GameMain.ownedCount;
		}
	
	}
	
	/**
	 * Only the upper bound is applied; the same holds for addMana.
	 */
	public final void heal(final int amount) {
		this.health += amount;
		if(this.health> this.maxHealth) {
			this.health = this.maxHealth;
		}
	}
	
	public final void addMana(final int amount) {
		this.mana += amount;
		if(this.mana > this.maxMana) {
			this.mana = this.maxMana;
		}

	}
	
	/**
	 * Replays the stored route to the target through the one-cell move methods. Each one compares
	 * the node's step with the current tile, so every node moves at most one cell, and nodes with
	 * a -1 step are skipped. Needs pathNodes filled by buildMoveTargets; a target with no stored
	 * route does nothing.
	 */
	public final void followPath(int targetX, int targetY) {
		for(int idx = 0; idx < 100; ++idx) {
			if(this.pathNodes[idx] != null && this.pathNodes[idx].targetX == targetX && this.pathNodes[idx].targetY == targetY) {
				for(PathNode node = this.pathNodes[idx]; node != null; node = node.next) {
					if(node.stepX != -1 && node.stepY != -1) {
						if(node.stepX < this.tileX) {
							this.moveLeft();
						}else if(node.stepX > this.tileX) {
							this.moveRight();
						}else if(node.stepY < this.tileY) {
							this.moveUp();
						}else if(node.stepY > this.tileY) {
							this.moveDown();
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Marks the unit dead, starts animation 18, clears its footprint from the tile map, queues and
	 * runs a loader command with its slot, then re-sorts so the corpse draws first.
	 */
	public final void die() {
		this.state = 4;
		this.setAnimation(18);
		TileMap.fillTiles(this.tileX, this.tileY, this.size, this.halfSize, -1);
		GameMain.loader.push((byte)8, (byte)this.slot, (byte)0, (byte)0);
		GameMain.loader.execute();
		Unit.updateSortedOrder();
	}
	
	/**
	 * Finds a route to every cell within Manhattan distance moveRange except the unit's own,
	 * scanning rows top to bottom and left to right, and stores up to 100. Example: moveRange 5
	 * gives 2*5*5 + 2*5 + 1 - 1 = 60 candidate cells; moveRange 10 gives 220, so the 100 cap can
	 * end the scan early.
	 */
	public final void buildMoveTargets() {
		int count = 0;

		if(pathNodes == null){
			pathNodes = new PathNode[100];
		} 

		int i = 0;
		for(i = 0; i < 100; ++i) {
			if(pathNodes[i] != null) {
				pathNodes[i].release();
				pathNodes[i] = null;
			}
		}

		int j = 0;

		for(j = tileY - moveRange; j <= tileY + this.moveRange; ++j) {
			int k = tileX - this.moveRange;
			while(k <= this.tileX + this.moveRange) {
				int dist = GameCanvas.abs(this.tileX - k) + GameCanvas.abs(this.tileY - j);
				if(dist <= this.moveRange && (dist != 0) && this.findPath(k, j)) {
					// 维护一个节点链表
					pathNodes[count] = new PathNode();
					pathNodes[count].targetX = k;
					pathNodes[count].targetY = j;
					pathNodes[count].stepX = k;
					pathNodes[count].stepY = j;
					PathNode node = pathNodes[count];
					++count;

					int idx ;
					// The first pass overwrites the head's step with openX[1], and each pass
					// appends a node, so the chain holds steps openX[1] to openX[pathDepth], which
					// is the target, followed by one node whose fields aren't set here.
					for(idx = 1; idx <= pathDepth; ++idx) {
						node.next = new PathNode();
						node.targetX = k;
						node.targetY = j;
						node.stepX = openX[idx];
						node.stepY = openY[idx];
						node = node.next;
					}

					if(count < 100) {
						++k;
					}else {
						return;
					}
				}else if (count < 100) {
					++k;
				}else{
					return;
				}
			}
		}
	}

	
	/**
	 * Cost of entering a cell: one plus TileMap.checkArea over the footprint; findPath deducts it
	 * when advancing and refunds it when backing up.
	 */
	private int pathCost(final int x, final int y) {
		return TileMap.checkArea(x, y, this.size) + 1;
	}
	
	/**
	 * Returns whether the neighbour fits the budget, is free for the footprint and isn't already
	 * used; a usable cell strictly closer to the target than the best so far becomes the new best.
	 * Cost is checked first, so cells over budget never reach the area test.
	 */
	private boolean tryStep(final int x, final int y, final int targetX, final int targetY) {
		int remaining = Unit.pathBudget - this.pathCost(x, y);
		if(remaining < 0) {
			return false;
		}

		if(TileMap.isAreaFree(x, y, this.size, this.halfSize) && !this.isInPath(x, y)) {
			Unit.candidateDistance = GameCanvas.abs(targetX - x) + GameCanvas.abs(targetY - y);
			if(Unit.bestDistance > Unit.candidateDistance) {
				Unit.bestX = x;
				Unit.bestY = y;
				Unit.bestDistance = Unit.candidateDistance;
			}

			return true;
		}

		return false;
	}
	
	
	/**
	 * Checks the current path and then the avoid list, each up to its current top.
	 */
	private boolean isInPath(final int x, final int y) {
		int idx;
		for(idx = 0; idx <= Unit.pathDepth; ++idx) {
			if(x == Unit.openX[idx] && y == Unit.openY[idx]) {
				return true;
			}
		}

		for(idx = 0; idx <= Unit.pathTop; ++idx) {
			if(x == Unit.pathX[idx] && y == Unit.pathY[idx]) {
				return true;
			}
		}

		return false;
	}

}
