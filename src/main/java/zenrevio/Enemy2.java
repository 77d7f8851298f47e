/*
 * Loads one enemy from a row of GameData.sceneData, picks its frame boxes, animation steps and
 * timing row by kind, and moves kinds 2 and 8 along fixed paths each tick through dispatchAction
 * and move. loadFrame must run before setupSprite, which reads frame, kind, mode and hitX. The
 * start point in hitX and hitY doubles as a path waypoint, beside the left, right and up targets.
 * The static pendingFlags and doneFlags arrays are shared by all instances, and
 * interactWithNeighbours sets them when the enemy stands on a block. overlaps and isInsideView
 * test its box against a rectangle and against the view.
 */
package zenrevio;

public class Enemy2 extends Sprite
{
    /**
     * One row per kind 0–9; setupSprite falls back to row 7 when a kind's sheet is not loaded.
     */
    private final byte[][] frameBoxes = {
        {19, 49, 11, 11,  2, 39, 11, 16,  3, 55, 10, 6,  0, 0, 16, 39,  16, 0, 16, 48,  32, 0, 16, 60},
        {47, 0, 25, 24,  0, 0, 24, 24,  24, 3, 23, 21},
        {0, 0, 34, 27,  34, 0, 34, 27,  68, 0, 30, 29,  98, 0, 30, 29},
        {0, 0, 15, 15,  15, 4, 15, 15, 30, 4, 15, 15},
        {0, 0, 24, 24,  47, 0, 25, 24, 24, 3, 23, 21},
        {0, 0, 7, 14,  7, 2, 7, 12, 14, 9, 7, 5},
        {7, 25, 14, 10,  22, 25, 11, 11,  34, 27, 5, 6, 40, 22, 39, 16, 79, 22, 48, 16,  0, 0, 64, 16, 64, 0, 63, 16, 127, 0, 16, 38},
        {0, 0, 16,  8,  0, 8, 16,  47, 16, 2, 16, 53, 32, 2, 17, 53},
        {0, 0, 48, 33},
        {0, 0, 10, 11,  0, 11, 10, 9}, 
    };
    /**
     * One row per kind, indexed like frameBoxes; setupSprite passes the row for kind, or row 7 on
     * fallback, to setup.
     */
    private final byte[][][] animSteps = {
        {{1, 3, 48}, {2, 3, 44}, {3, 3, 50}, {4, 1, 21}, {5, 0, 12}, {6, 1, 0}, {-6, 1, 0}},
        {{1, 0, 0, 0}},
        {{1, 0, 1}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}},
        {{1, -11, 0, 0}, {2, -11, 4, 0}, {3, -11, 4, 0}},
        {{1, 0, 0, 0}, {2, 0, 0, 0}},
        {{1, 0, 0}, {2, 0, 2}, {3, 0, 9}},
        {{8, 0, 0, 1, 8, 8}, {8, 0, 0, 2, 13, 8}, {8, 0, 0, 3, 15, 10}, {8, 0, 0, 4, 8, 6}, {8, 0, 0, 5, 8, 6}, {8, 0, 0, 6, 8, 6}, {8, 0, 0, 7, 8, 6}, {-8, 57, 0, -1, 50, 8}, {-8, 57, 0, -2, 47, 8}, {-8, 57, 0, -3, 59, 10}, {-8, 57, 0, -4, 25, 6}, {-8, 57, 0, -5, 16, 6}, {-8, 57, 0, -6, 0, 6}, {-8, 57, 0, -7, 1, 6}},
        {{1, 0, 45}, {2, 1, 6}, {3, 1, 0}, {4, 0, 0}, {-2, 1, 6}, {-3, 1, 0}, {-4, 0, 0}},
        {{1, 0, 0, 0}},
        {{1, 0, 0, 0}, {2, 0, 0, 0}}
    };
    /**
     * First index is kind, second a variant: setupSprite picks row 1 for kind 2 below mode 7 and
     * for kind 6 in mode 1, otherwise row 0, and interactWithNeighbours hands rows [4][1], [3][1]
     * and [7][1] to other sprites' setFrames.
     */
    public final byte[][][] frameTimings = {
        {{1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 6, 7, 5, 4}}, 
        {{1, 1}},
        {{3, 3, 4, 4}, {1, 1, 2, 2}},
        {{1, 1}, {1, 1, 1, 2, 2, 2, 3, 3, 3}},
        {{1, 1}, {2, 2}},
        {{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2}},
        {{1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 6, 7, 5, 4}, {8, 9, 10, 8, 9, 10, 8, 9, 10, 11, 12, 13, 14, 13, 14, 12, 11}},
        {{2, 3, 4, 6, 7, 5},  {5, 7, 6, 4, 3, 2}},
        {{1, 1}},
        {{1, 1}, {2, 2}}
    };
    /**
     * Private copy of one sceneData row, so later writes here leave GameData untouched. Column 0
     * holds the kind, 1 and 2 the start point, 3 and 4 goldDrop and expDrop, and later columns
     * hold kind-specific data read in loadFrame.
     */
    short[] frame;
    public int kind;
    int width;
    int height;
    int group;
    int index;
    /**
     * Shared by all instances; interactWithNeighbours sets slot (item index minus 39) for each
     * item in a triggered block's group, with index 107 mapped to slot 23, so item 53 sets slot
     * 14.
     */
    static byte[] pendingFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Shared by all instances; slot (enemy index minus 7) is set to 1 when this enemy is consumed
     * by a block.
     */
    static byte[] doneFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Path waypoints from loadFrame for kinds 2 and 8; the back-and-forth modes in move use
     * leftTargetX or leftTargetY as the far end, with hitX or hitY as the near end.
     */
    int leftTargetX;
    int leftTargetY;
    int rightTargetX;
    int rightTargetY;
    int upTargetX;
    int upTargetY;
    int speed;
    /**
     * Selects the path in move; for kind 6 it only changes the timing row chosen in setupSprite.
     */
    int mode;
    int dx;
    int dy;
    int moveDirection;
    /**
     * Gates movement for kind 8 only; modes 5, 6 and 8 clear it at the far end, so the sprite
     * halts there.
     */
    boolean moving;
    
    /**
     * The kind set here is provisional: loadFrame overwrites it from column 0 of the scene row.
     */
    public Enemy2(int kind) {
        speed = 4;
        this.kind = kind;
    }
    
    void loadFrame(int index) {
        frame = new short[GameData.sceneData[index].length];
        System.arraycopy(GameData.sceneData[index], 0, frame, 0, GameData.sceneData[index].length);
        // kind is taken from frame[0] and replaces the value given to the constructor; setupSprite
        // and overlaps branch on it.
        this.kind = frame[0] ;
        this.index = index;
        // Reads kind-specific columns; kind 8 also takes its group from column 13, while kinds 3,
        // 4 and 9 take theirs from column 5.
        switch (kind) {
            case 2: 
            case 8: 
                leftTargetX = frame[6];
                leftTargetY = frame[7];
                rightTargetX = frame[9];
                rightTargetY = frame[10];
                upTargetX = frame[11];
                upTargetY = frame[12];
                mode = frame[8];
                if (kind == 8) {
                    group = frame[13];
                    break;
                }
                break;
            case 3: 
            case 4: 
            case 9: 
                group = frame[5];
                break;
            case 6: 
                mode = frame[6];
                break;
            case 0: 
            case 5: 
            case 7: 
            case 1: 
            default: 
                break;
        }
        hitX = frame[1];
        // Only hitY is shifted for kind 0. setupSprite still places the sprite at frame[2], so
        // overlaps tests kind 0 from a point 20 above where it is drawn.
        if (kind == 0) {
            hitY = frame[2] - 20;
        } else {
            hitY = frame[2];
        }
        goldDrop = frame[3];
        expDrop = frame[4];
    }
    
    public void setupSprite() {
        // When this kind's sheet is not loaded, row 7's boxes, steps, timings and sheet are used,
        // so the sprite is still set up.
        if (GameData.isSheetLoaded(kind)) {
            if ((kind == 2 && mode < 7) || (kind == 6 && mode == 1)) {
                setup(hitX, frame[2], goldDrop, expDrop, frameBoxes[kind], animSteps[kind], frameTimings[kind][1], GameData.sheetImages[kind], 0);
            } else {
                setup(hitX, frame[2], goldDrop, expDrop, frameBoxes[kind], animSteps[kind], frameTimings[kind][0], GameData.sheetImages[kind], 0);
            }
        } else {
            setup(hitX, frame[2], goldDrop, expDrop, frameBoxes[7], animSteps[7], frameTimings[7][0], GameData.sheetImages[7], 0);
        }
    }
    
    
    /**
     * The argument, not the field, is tested: only 2 and 8 act, by calling move, while -1 (a
     * consumed enemy) and every other value return at once.
     */
    public void dispatchAction(int kind) {
        switch (kind) {
            case -1: 
                return;
            case 0: 
            case 1: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 9: 
            default: 
                return;
            case 2: 
            case 8: 
                move();
                break;
        }
    }
    
    public void move() {
        // dx and dy persist between calls, so a mode that sets them only at an end keeps going the
        // same way in between.
        switch (mode) {
            case 0: 
                // Mode 0 walks a rectangle: right from the hit point, up from the left target,
                // left from the right target and down from the up target; with speed 4 each step
                // is 4 pixels.
                chooseDirection(speed, -speed, -speed, speed);
                break;
            case 1: 
                // Mode 1: right from the hit point, down from the left target, left from the right
                // target, up from the up target.
                chooseDirection(speed, speed, -speed, -speed);
                break;
            case 2: 
                // Bounces along x, turning right at or before hitX and left at or past
                // leftTargetX; mode 3 mirrors this.
                dy = 0;
                if (getPosX() <= hitX) {
                    dx = speed;
                } else if (getPosX() >= leftTargetX) {
                    dx = -speed;
                }
                break;
            case 3: 
                dy = 0;
                if (getPosX() >= hitX) {
                    dx = -speed;
                } else if (getPosX() <= leftTargetX) {
                    dx = speed;
                }
                break;
            case 4: 
                // Mode 4: left from the hit point, up from the left target, right from the right
                // target, down from the up target.
                chooseDirection(-speed, -speed, speed, speed);
                break;
            case 5: 
                dy = 0;
                // Sets moveDirection 3 while heading right from hitX and 2 once past it, and
                // clears moving at leftTargetX; dx is only ever set to speed here.
                if (getPosX() <= hitX) {
                    moveDirection = 3;
                    dx = speed;
                } else {
                    moveDirection = 2;
                    if (getPosX() >= leftTargetX) {
                        moving = false;
                    }
                }
                break;
            case 6: 
                dy = 0;
                if (getPosX() >= hitX) {
                    dx = -speed;
                } else if (getPosX() <= leftTargetX) {
                    moving = false;
                }
                break;
            case 7: 
                dx = 0;
                // Vertical bounce: at or below hitY it rises, at or above leftTargetY it falls.
                if (getPosY() >= hitY) {
                    dy = -speed;
                } else if (getPosY() <= leftTargetY) {
                    dy = speed;
                }
                break;
            case 8: 
                dx = 0;
                if (getPosY() <= hitY) {
                    dy = speed;
                } else if (getPosY() >= leftTargetY) {
                    moving = false;
                }
                break;
        }
        // Kinds other than 8 step whenever active; kind 8 steps only while moving is set, without
        // checking isActive.
        if (kind != 8) {
            if (isActive()) {
                move(dx, dy);
            }
        } else if (moving) {
            move(dx, dy);
        }
    }
    
    /**
     * Changes heading only when the sprite sits exactly on one of the four waypoints; elsewhere dx
     * and dy keep their values, so waypoints must be reached in whole steps of speed, or the
     * sprite passes them and never turns.
     */
    void chooseDirection(int dx1, int dy1, int dx2, int dy2) {
        if (getPosX() == hitX && getPosY() == hitY) {
            dx = dx1;
            dy = 0;
        } else if (getPosX() == leftTargetX && getPosY() == leftTargetY) {
            dx = 0;
            dy = dy1;
        } else if ((getPosY() == rightTargetY && getPosX() == rightTargetX)) {
            dx = dx2;
            dy = 0;
        } else if ((getPosY() == upTargetY && getPosX() == upTargetX)) {
            dx = 0;
            dy = dy2;
        }
    }

    public void interactWithNeighbours(int dirX, int dirY) {
        try {
            // Probe offset for the direction; the same offset is the step taken at the end.
            byte[] pos = GameData.getOffsets(dirX, dirY, true);
            int x = getPosX() + pos[0],
                y = getPosY() + pos[1];
            // Free-area and tool tests use the probed point, while the block lookup below uses the
            // current position.
            boolean passable = GameCanvas.getInstance().isAreaFree(x, y, getGoldDrop(), getExpDrop());
            int obstacleIndex = GameCanvas.getInstance().findToolAt(x, y, getGoldDrop(), getExpDrop(), index);
            int objIndex = GameCanvas.getInstance().findBlockAt(getPosX(), getPosY(), getGoldDrop(), getExpDrop());
            // Standing on a block: the block changes animation, and each slot from 16 on in the
            // same group switches timing row (ids above 52 get kind 7's second row, others kind
            // 3's) and gets its pending flag set. This enemy is then deactivated and marked done.
            if (objIndex != -1) {
                GameCanvas.getInstance(); GameCanvas.itemSlots2[objIndex].setFrames(frameTimings[4][1], 0);
                for (int i = 16; i < GameCanvas.getInstance().itemSlots2.length; i++) {
                    if (GameCanvas.getInstance().itemSlots2[i].group == GameCanvas.getInstance().itemSlots2[objIndex].group) {
                        int type = GameCanvas.getInstance().itemSlots2[i].index;
                        if (type > 52) {
                            GameCanvas.getInstance().itemSlots2[i].setFrames(frameTimings[7][1], 1);
                        } else {
                            GameCanvas.getInstance().itemSlots2[i].setFrames(frameTimings[3][1], 1);
                        }
                        if (type != 107) {
                            pendingFlags[type - 39] = 1;
                        } else {
                            pendingFlags[23] = 1;
                        }
                    }
                }
                setActive(false);
                // With kind -1, dispatchAction returns at once, so the enemy no longer moves.
                kind = -1;
                doneFlags[index - 7] = 1;
            }
            // Steps by the probe offset only when the area is passable and no tool stands there.
            if (passable && obstacleIndex == -1) {
                move(pos[0], pos[1]);
            }
        } catch (Exception e) {
            System.out.println("  obstacle err : " + e);
        }
    }
    
    /**
     * Box test against the rectangle at (tx, ty) of size w by h, with getGoldDrop() and
     * getExpDrop() as this sprite's size. Touching edges count as overlap because the comparisons
     * are strict: x 10 and width 8 against tx 18 still returns true.
     */
    final boolean overlaps(int tx, int ty, int w, int h) {
        switch (kind) {
            case 1: 
            case 3: 
                // Kinds 1 and 3 copy the live position and size into hitX, hitY, width and height
                // before testing, overwriting the start point stored by loadFrame.
                hitX = getPosX();
                hitY = getPosY();
                width = getGoldDrop();
                height = getExpDrop();
                if (hitY + height < ty || hitY > ty + h || hitX + width < tx || hitX > tx + w) {
                    return false;
                }
                return true;
            case 2: 
            case 6: 
            case 8: 
                // Kinds 2, 6 and 8 move, so they test the live position without storing it.
                if (getPosY() + getExpDrop() < ty || getPosY() > ty + h || getPosX() + getGoldDrop() < tx || getPosX() > tx + w) {
                    return false;
                }
                return true;
            case 0: 
            case 4: 
            case 5: 
            case 7: 
            case 9: 
                // These kinds test the stored hit point, which for kind 0 lies 20 above its drawn
                // position.
                if (hitY + getExpDrop() < ty || hitY > ty + h || hitX + getGoldDrop() < tx || hitX > tx + w) {
                    return false;
                }
                return true;
        }
        // Any other kind, including -1 after a block consumed the enemy, reports an overlap.
        return true;
    }

    /**
     * True when the box reaches into the view shrunk by 16 at the top, 8 at the bottom and 12 at
     * each side; with sx 0 and w 240 the x test passes for x + width >= 12 and x <= 228.
     */
    final boolean isInsideView(int sx, int sy, int w, int h) {
        if (getPosY() + getExpDrop() < sy + 16 || getPosY() > sy + h - 8 || getPosX() + getGoldDrop() < sx + 12 || getPosX() > sx + w - 12) {
            return false;
        } else {
            return true;
        }
    }
}
