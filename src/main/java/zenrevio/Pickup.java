/*
 * Turns one row of the static itemTable into a placed pickup sprite. spawnItem copies position,
 * delay and size from the row, loads the pickup sheet, and sets up the sprite with a box layout
 * and an animation chosen from the item's id and shape. itemTable must be filled before spawnItem
 * is called.
 */
package zenrevio;

public class Pickup extends Sprite
{
    /**
     * Rows are indexed by item id; columns 0 and 1 give the position, 2 the delay, and 8 and 9 the
     * width and height stored in goldDrop and expDrop.
     */
    public static short[][] itemTable;
    public int itemId;
    public int itemDelay;
    public boolean placed;
    static final byte[] spriteBoxes = {
        0, 0, 16, 19, 
        16, 0, 16, 19, 
        0, 0, 16, 32, 
        17, 0, 16, 32, 
        32, 0, 32, 16,  
        32, 16, 32, 16,  
        64, 0, 32, 16, 
        64, 16, 32, 16
    };
    static final byte[][] spriteLayouts = {
        {1, 0, 0, -1, 16, 0}, 
        {2, 0, 0, -2, 16, 0},
        {3, 0, 0, 0},
        {4, 0, 0, 0},
        {-3, 0, 0, 0},
        {-4, 0, 0, 0},
        {5, 0, 0, 0},
        {6, 0, 0, 0},
        {7, 0, 0, 0},
        {8, 0, 0, 0},
        {5, -8, 8, 6, -8, -8},
        {7, -8, 8, 8, -8, -8}
    };
    /**
     * spawnItem passes row 0 for ids above 119 and rows 1 to 5 for shaped items.
     */
    static final byte[][] animSequences = {
        {1, 2},
        {8, 8, 10, 10},
        {7, 7, 9, 9},
        {5, 5, 6, 6},
        {3, 3, 4, 4},
        {11, 11, 12, 12}
    };
    static final byte[][] itemGroups = {
        {0, 1, 2, 3, 4, 5, 6, 7, 120},
        {8, 9},
        {10, 11},
        {12, 13},
        {14, 15},
        {16, 17, 18, 19, 20, 21, 22, 121},
        {23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33}, {34, 35, 36}, {37, 38}, {39, 40}, {41, 42}, {43, 44}, {45, 46}, {47}, {48}, {49, 50}, {51, 52}, {53, 54}, {55, 56}, {57, 58}, {59, 60}, {61, 62, 63, 64, 65, 66, 67, 68, 69, 122}, {70, 71}, {72, 73}, {74, 75}, {76}, {77, 78}, {79, 80}, {81, 82}, {83, 84}, {85, 86}, {87, 88}, {89, 90}, {91, 92}, {93, 94}, {95, 96}, {97}, {98}, {99}, {100}, {101}, {102}, {103}, {104}, {105}, {106}, {107}, {108}, {109}, {110}, {111}, {112}, {113}, {114}, {115}, {116}, {117}, {118}, {119}
    };

    /**
     * An itemId of -1 leaves the sprite untouched. Ids above 119 use a fixed 32×19 layout on
     * pickupImages[0]. Ids in the listed ranges choose an animation from their shape. Any other id
     * gets loadPickupSheet but no setup.
     */
    public void spawnItem(int index) {
        this.itemId = index;
        if (itemId != -1) {
            this.itemDelay = itemTable[index][2];
            this.placed = true;
            hitX = itemTable[index][0];
            hitY = itemTable[index][1];
            goldDrop = itemTable[index][8];
            expDrop = itemTable[index][9];
            GameData.loadPickupSheet(itemId);
            if (itemId > 119) {
                setup(hitX, hitY, 32, 19, spriteBoxes, spriteLayouts, animSequences[0], GameData.pickupImages[0], 0);
            } else if (((itemId > 6 && itemId < 26) || (itemId > 32 && itemId < 64) || itemId >= 69) && itemId != 18) {
                // i starts at 1 for tall items, 3 for wide and 5 for square; square items keep row
                // 5 with no offset.
                int i = 1;
                byte offsetX = 0;
                byte offsetY = 0;
                if (goldDrop > expDrop) {
                    i = 3;
                } else if (goldDrop == expDrop) {
                    i = 5;
                }
                if (i != 5) {
                    // Tall items take row 4 when hitX is past 30, else row 3; wide items take row
                    // 2 when hitY is past 20, else row 1. Example: goldDrop 8, expDrop 24 and hitX
                    // 40 give i 4, offsetX -16 - 4 = -20 and offsetY 12 - 16 = -4.
                    if (hitX > 30 && i == 1) {
                        i = 4;
                        offsetX = (byte) (-16 - (goldDrop >> 1));
                        offsetY = (byte) ((expDrop >> 1) - 16);
                    } else if (hitX <= 30 && i == 1) {
                        i = 3;
                        offsetY = (byte) ((expDrop >> 1) - 16);
                    } else if (hitY > 20 && i == 3) {
                        i = 2;
                        offsetX = (byte) ((goldDrop >> 1) - 16);
                        offsetY = (byte) (-16 - (expDrop >> 1));
                    } else {
                        i = 1;
                        offsetX = (byte) ((goldDrop >> 1) - 16);
                    }
                }
                // The offsets shift only the position passed to setup; hitX and hitY keep the
                // table values.
                setup(hitX + offsetX, hitY + offsetY, goldDrop, expDrop, spriteBoxes, spriteLayouts, animSequences[i], GameData.pickupImages[1], 0);
            }
        }
    }
}
