/*
 * A projectile sprite: initBullet takes its damage from world.stepTable by type, sets a per-update
 * step from the direction, and calls setup with the frame tables and image for that type. Each
 * update ends it once its next position would leave the screen, moves it one step, then tests that
 * position against enemies and traps (targetMode 0) or against the hero, showing the explosion
 * frames on a hit. finished marks it done.
 */
package zenrevio;

public class Effect extends Sprite{

    private final byte []frameData = {0, 0, 7, 7, 7, 0, 7, 7, 0, 0, 15, 14,
				      15, 0, 16, 13, 31, 0, 15, 14, 0, 0, 14, 14, 14, 0,
				      12, 13, 26, 0, 6, 6, 26, 8, 6, 6, 32, 0, 14, 13, 46, 0, 8, 8, 46, 9, 7, 4, 54, 0, 4, 7, 0, 0,
				      15, 15, 15, 0, 15, 15, 30, 0, 7, 13, 37, 0, 13, 7, 38, 7, 10, 10, 0, 15, 10, 10, 10, 15, 10, 10,
				      20, 15, 10, 10, 30, 15, 8, 8};

    private final byte []shortFrameData = {0, 0, 7, 16, 7, 0, 7, 16, 14, 0, 16, 7};

    private final byte [][] animData = {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 1, 0, 0}, {4, 0, 1, 0},
					{5, 0, 0, 0}, {6, 0, 0}, {7, 1, 1}, {10, 0, 1}, {8, 1, 1}, {-11, 0, 0},
					{11, 0, 0}, {-9, 0, 1}, {13, 2, 0}, {9, 3, 1}, {12, 3, 3}, {14, 0, 0},
					{15, 0, 0}, {-15, 0, 0}, {-20, 0, 2}, {16, 3, 0}, {20, 3, 2}, {17, 2, 5},
					{19, 0, 0}, {21, 0, 0}, {22, 1, 1}, {18, 0, 0}};

    private final byte [][] stepData =  {{1, 1, -15}, {2, 4, 0}, {-3, -27, -2}, {3, 15, -4}};

    private final byte [][] frameGroups = {{1, 2, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11},
					   {12, 13, 14, 15}, {16, 17, 18}, {19, 20, 21, 22}, {23, 24, 25, 26}};

    private final byte [][] groupIndex = {{1, 1}, {2, 2}, {3, 3}, {4, 4}};
    int damage ;
    int typeId;
    int targetMode; // 0 hits monsters, otherwise hits the player
    boolean finished;
    GameCanvas world;

    /**
     * Step added by every update, set by setStepOffset; for example (0, 7) for a default-range
     * shot moving down.
     */
    public int offsetX ;
    public int offsetY;

    public Effect(GameCanvas canv){

        world = canv;
    }


    public void initBullet(int type, int direction, int x, int y, int rMode) {
	int bug = 0;
	try{
        finished = false;

	damage = world.stepTable[type];
	typeId = type;
	// typeId must already be set here, because setStepOffset picks the step size from it.
	setStepOffset(direction); //生成偏移量
	targetMode = rMode;
        switch (typeId) {
	case 1: {
	    setup(x - 3, y, 15, 14, frameData, animData, frameGroups[1], GameData.images[2], 0);
	    }break;
	case 2: {
	    // Only type 2 uses the short frame and step tables, and its frame group follows the
	    // direction; direction must be 0..3, the rows of groupIndex.
	    setup(x, y, 7, 16, shortFrameData, stepData, groupIndex[direction], GameData.images[1], 0);
	    }break;
	case 3: {
	    setup(x, y, 7, 16, frameData, animData, frameGroups[2], GameData.images[3], 0);
	    } break;
	case 4: {
	    setup(x, y, 7, 7, frameData, animData, frameGroups[0], GameData.images[0], 0);
	    }break;
	case 7:
	case 6:
	case 5: {
	    // Types 5 to 7 take frameGroups rows 5 to 7, the same number as the type.
	    setup(x, y, 10, 10, frameData, animData, frameGroups[typeId], GameData.images[4], 0);
	    } break;
	case 9:
	case 8:{
	    bug = 1;
	    // Types 8 and 9 map to frameGroups rows 3 and 4.
	    setup(x, y, 7, 16, frameData, animData, frameGroups[typeId - 5], GameData.images[3], 0);
	    } break;
        default:;
	}
	} catch (Exception e) {
	    System.out.println(" init bullet err: " + e + " bug: " + bug + " Type_ID: " + typeId);
	}
    }

    public void update(){
        // The test uses the position after the coming move, in screen coordinates, so the effect
        // ends before it is drawn off screen.
        if (!GameData.isOnScreen(getPosX() - GameData.cameraX +offsetX, getPosY() - GameData.cameraY + offsetY, 10, 9)){
            finished = true;
            return;
        }
        move(offsetX, offsetY);

	if (targetMode == 0) {
	int range = 20;
	// When subState is 0 the range passed to hitEnemies grows from 20 to 1000.
	if (GameCanvas.subState == 0) {
	    range = 1000;
	}
        // Both tests use a 16 x 16 box one step ahead, but the explosion is shown at the current
        // position.
        int val = world.hitEnemies(getPosX() + offsetX, getPosY() + offsetY, 16, 16, range, 0  , 0, 0);
        int hitmonster = world.findTrapAt(getPosX() + offsetX, getPosY() + offsetY, 16, 16);
        if (val == 1 || hitmonster >= 0){
            finished = true;
                world.showSpriteFrames(getPosX(), getPosY(), 14, 16, explosionData,
							 explosionPos, explosionGroups[0], GameData.effectImages[2], 1);
        }
        if (hitmonster >= 0){
            // The target gets a frameTimings[9] animation chosen by whether it is moving.
            if (!world.itemSlots2[hitmonster].moving){
                world.itemSlots2[hitmonster].setFrames(world.itemSlots2[hitmonster].frameTimings[9][1], 0);
            }else{
                world.itemSlots2[hitmonster].setFrames(world.itemSlots2[hitmonster].frameTimings[9][0], 0);
            }
            world.toggleSwitch(world.itemSlots2[hitmonster].group);
        }
        if (!this.isActive()){
            finished = true;
        }
	} else {
		if(!world.isHeroClear(getPosX(), getPosY(), goldDrop, expDrop)){
		    // Damage scales with the hero's max HP less defense, truncated: damage 10, maxHp 120,
		    // defense 20 gives 10 * 100 / 100 = 10.
		    world.world.applyDamage((damage * (world.world.maxHp - world.world.defense))/100);

                    finished = true;
                    world.showSpriteFrames(getPosX(), getPosY(), 14, 16, explosionData,
						     explosionPos, explosionGroups[0], GameData.effectImages[2], 1);

		    
                } 
	}
    }


    /**
     * Steps are 4 px for types 0, 3 and 4 and 7 px otherwise; type 3 moving left (direction 2)
     * gets offset (-4, 0).
     */
    void setStepOffset(int direction) {
	int range = 7;
	switch(typeId) {
	case 0:
	case 4:
	case 3: range = 4; break;
	}
	byte off [] = GameData.getOffsets(direction, range, true);//世界坐标
    	offsetX = off[0];
    	offsetY = off[1];
    }
    /**
     * Four 14 x 16 explosion frames side by side, used by both hit branches of update with group
     * 0.
     */
    public final byte explosionData []= {0, 0, 14, 16, 14, 0, 14, 16, 28,
						0, 14, 16, 42, 0, 14, 16};

    public final byte explosionPos [][] =  {{1,0,0,0}, {2,0,0,0},{3,0,0,0},{4,0,0,0}};
    public final byte explosionGroups [][] =  {{1,1,2,2,3,3,4,4, 4}};


}
