/*
 * Sets up one game object on top of Sprite in three ways. selectLevel copies a row of levels into
 * position and value fields, tryPlaceShape builds a play-once animation from GameData.shapeImage,
 * and spawnAt sets up a looping two-frame chest from chestImage. The shape tables run in parallel
 * and are all indexed by the same shape number k, from 0 to 8. tryPlaceShape leaves shapeIndex,
 * goldDrop and expDrop holding the shape and its size, which damageEnemies then passes to the
 * owning GameCanvas. goldDrop and expDrop come from Sprite and act as width and height here.
 */
package zenrevio;

public class Bullet extends Sprite
{
    private final byte[][] unitFlags = {{1, 1, 1}};
    private final byte[][] tileRects;
    private final byte[][] frameIndexes;
    private final byte blinkFrames[][] = {{1, 1, 2, 2}};
    /**
     * Groups of four bytes give regions of GameData.shapeImage as x, y, width and height.
     * spriteOffsets names a group by its 1-based number, and Sprite.draw adds 255 to a negative x
     * or y, so -102 becomes 153.
     */
    final static byte[] shapeData = {
        0, 0, 32, 80, 32, 0, 19, 72, 51, 0, 19, 62, 
        70, 0, 28, 60,  98, 0, 28, 29, 
        126, 0, 27, 27, -102, 0, 27, 27,
        -75, 0, 24, 24, 98, 30, 28, 30, 127, 27, 32, 32, 
        -89, 28, 14, 48, -75, 24, 24, 24, 0, 80, 16, 16, 
        18, 81, 14, 13,  32, 72, 24, 24,  56, 61, 26, 26, 
        83, 61, 28, 30,  112, 61, 19, 20,  -123, 61, 10, 32, 
        -112, 60, 22, 32,  -90, 76, 15, 15,  -75, 48, 19, 19,
        -75, 67, 19, 20,  57, 88, 7, 7, 117, 81, 15, 15
    };
    /**
     * Frame count per shape: rowWidths[k] equals spriteOffsets[k].length, because the built
     * sequence numbers frames from 1 to rowWidths[k].
     */
    final static byte[] rowWidths = {12, 5, 3, 4, 5, 4, 4, 3, 5};
    /**
     * Width and height pairs, one pair per shape k.
     */
    final static byte[] shapeSizes = {25, 30, 28, 60, 26, 26, 18, 48, 28, 30, 19, 20, 19, 20, 19, 20, 19, 20};
    /**
     * For each of the nine shapes, shapeCounts[k] equals hitShapes[k].length.
     */
    final static byte[] shapeCounts = {6, 3, 4, 4, 9, 3, 3, 8, 4};
    /**
     * Damage per shape, passed on by damageEnemies.
     */
    final static byte[] shapeDamage = {100, 80, 120, 80, 100, 100, 60, 70, 80};
    final static short[][][] hitShapes = {
        {
            {-47, -132, -47, -132, -130, -49, -130, -49}, 
            {-47, -104, -47, -104, -100, -49, -100, -49}, 
            {-47, -76, -47, -76, -70, -49, -70, -49}, 
            {-47, -16, -47, -16, -20, -49, -20, -49}, 
            {-47, 12, -47, 12, 10, -49, 10, -49}, 
            {-47, 40, -47, 40, 40, -49, 40, -49}
        }, 
        {
            {-35, -85, -35, 13, -66, -59, -11, -59}, 
            {-35, -115, -35, 33, -96, -59, 19, -59}, 
            {-35, -145, -35, 73, -126, -59, 49, -59}
        },
        {
            {-42, -105, -42, -105, -42, -105, -42, -105}, 
            {-6, -68, -6, -68, -6, -68, -6, -68}, 
            {-42, -21, -42, -21, -42, -21, -42, -21}, 
            {-84, -68, -84, -68, -84, -68, -84, -68}
        }, 
        {
            {-39, -92, -39, 12, -60, -56, -15, -56}, 
            {-39, -122, -39, 42, -90, -56, 15, -56}, 
            {-39, -152, -39, 72, -120, -56, 45, -56}, 
            {-39, -182, -39, 102, -150, -56, 75, -56}
        }, 
        {
            {-70, -172, -70, -48, -136, -99, -13, -99}, 
            {-7, -172, -7, -48, -73, -99, 50, -99}, 
            {-70, -108, -70, 16, -136, -35, -13, -35}, 
            {-7, -108, -7, 16, -73, -35, 50, -35}, 
            {-55, -158, -55, -34, -121, -85, 2, -85}, 
            {-24, -158, -24, -34, -90, -85, 33, -85}, 
            {-52, -125, -52, -1, -118, -52, 5, -52}, 
            {-24, -125, -24, -1, -90, -52, 33, -52}, 
            {-41, -142, -41, -18, -107, -69, 16, -69}
        },
        {
            {-92, -96, -92, -17, -106, -78, -25, -78}, 
            {-64, -96, -64, -17, -106, -50, -25, -50}, 
            {-36, -96, -36, -17, -106, -21, -25, -21}
        },
        {
            {-68, -104, -68, 15, -73, -89, 14, -89}, 
            {-40, -104, -40, 15, -73, -61, 14, -61}, 
            {-12, -104, -12, 15, -73, -32, 14, -32}
        }, {
            {-39, -93, -39, -33, -65, -64, -5, -64}, 
            {-39, -119, -39, -7, -91, -64, 21, -64}, 
            {-61, -137, -61, 11, -109, -86, 39, -86}, 
            {-26, -137, -26, 11, -109, -51, 39, -51}, 
            {-77, -152, -77, 26, -124, -102, 54, -102}, 
            {-10, -152, -10, 26, -124, -35, 54, -35}, 
            {-92, -168, -92, 42, -140, -117, 70, -117}, 
            {5, -168, 5, 42, -140, -20, 70, -20}
        },
        {
            {-65, -88, -65, -88, -65, -88, -65, -88}, 
            {-12, -88, -12, -88, -12, -88, -12, -88}, 
            {-12, -46, -12, -46, -12, -46, -12, -46}, 
            {-65, -46, -65, -46, -65, -46, -65, -46}
        }
    };
    /**
     * One list of parts per shape. Each part is a triple of 1-based shapeData group, x offset and
     * y offset, and Sprite.draw draws the part numbered by the current frame value.
     */
    final static byte[][][] spriteOffsets = {
        {
            {21, 46, 40}, {25, 46, 40}, {-25, 46, 40}, {-21, 46, 40},
            {23, 44, 38}, {22, 44, 38}, {-22, 44, 38}, {-23, 44, 38},
            {8, 42, 35}, {12, 42, 35}, {-12, 42, 35}, {-8, 42, 35} 
        },
        {
            {20, 36, 43}, {4, 33, 15}, {1, 31, -5}, {4, 33, 15}, {20, 36, 43}
        },
        {
            {13, 39, 59}, {16, 34, 54}, {10, 31, 52}
        },
        {
            {19, 42, 43}, {11, 40, 27}, {2, 37, 3}, {3, 37, 6}
        },
        {
            {24, 44, 68}, {14, 41, 65}, {17, 34, 57}, {9, 34, 57}, {5, 34, 57}
        },
        {
            {15, 64, 37}, {6, 64, 38}, {18, 65, 38}, {7, 61, 35}
        },
        {
            {19, 42, 43}, {11, 40, 27}, {2, 37, 3}, {3, 37, 6}
        },
        {
            {13, 39, 59}, {16, 34, 54}, {10, 31, 52}
        },
        {
            {5, 34, 57}, {9, 34, 57}, {17, 34, 57}, {14, 41, 65}, {24, 44, 68}
        }
    };
    /**
     * Delays per shape and offset. Each value is the number of blank frames before one full run of
     * the shape's frames, and the number of values is the number of runs. offset must stay below
     * partSizes[k].length.
     */
    final static byte[][][] partSizes = {
        {{8}, {4}, {0}, {0}, {4}, {8}}, {{0}, {3}, {6}},
        {{0}, {2}, {4}, {6}},
        {{0}, {2}, {4}, {6}},
        {{0, 4}, {0, 4}, {0, 4}, {0, 4}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {6, 4}},
        {{0, 0, 0}, {2, 0, 0}, {4, 0, 0}},
        {{0, 4}, {4, 3}, {2, 2}},
        {{0}, {3}, {5}, {5}, {7}, {7}, {9}, {9}},
        {{4, 3}, {0, 3}, {4, 3}, {0, 3}}
    };
    public static final short[][] spareLevels = new short[0][];
    /**
     * Starts empty, so it must be assigned rows of at least five values before selectLevel is
     * called.
     */
    public static short[][] levels = new short[0][];
    public static final byte spawnConfigs[][] = {
        {24, 24, 0, 5, 0}, 
        {24, 24, 0, 10, 0}, 
        {24, 24, 0, 15, 0}, 
        {24, 24, 0, 20, 0}, 
        {24, 24, 0, 25, 0}, 
        {24, 24, 0, 50, 0},
        {24, 24, 1, 10, 1},
        {24, 24, 2, 20, 2},
        {24, 24, 3, 80, 27},
        {24, 24, 4, 100, 8},
        {24, 24, 5, 120, 14},
        {24, 24, 6, 50, 15}
    };
    static byte[] spareFlags ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int savedIndex;
    int currentIndex;
    int variant;
    int shapeIndex;
    public boolean visible;
    public boolean animating;
    public boolean ready;
    public GameCanvas owner;
    
    public Bullet(GameCanvas owner) {
        // Each row holds two 24×24 regions of chestImage as x, y, width and height. spawnAt picks
        // the row by spawnConfigs field 2.
        tileRects = new byte[][] {{0, 0, 24, 24, 24, 0, 24, 24}, {48, 0, 24, 24, 48, 0, 24, 24}, {72, 0, 24, 24, 72, 0, 24, 24}, {48, 48, 24, 24, 48, 48, 24, 24}, {0, 96, 24, 24, 0, 96, 24, 24}, {48, 120, 24, 24, 48, 120, 24, 24}, {72, 120, 24, 24, 72, 120, 24, 24}};
        // Part lists for the chest: each row's first three values form one triple naming region n
        // of the tileRects row at offset 0, 0. Sprite.draw reads only whole triples, so the fourth
        // value is not used.
        frameIndexes = new byte[][] {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}, {7, 0, 0, 0}, {8, 0, 0, 0}};
        this.owner = owner;
    }
    
    /**
     * Copies levels[level] fields 0 and 1 into hitX and hitY, 2 and 3 into goldDrop and expDrop,
     * and 4 into variant. It does not call setup, so frame data from an earlier setup stays in
     * place.
     */
    public void selectLevel(int level) {
        ready = true;
        animating = true;
        currentIndex = level;
        goldDrop = levels[currentIndex][2];
        expDrop = levels[currentIndex][3];
        variant = levels[currentIndex][4];
        this.hitX = levels[currentIndex][0];
        this.hitY = levels[currentIndex][1];
    }
    
    /**
     * Draws nothing unless the area at (i, j), at twice the shape's size, passes
     * GameData.isOnScreen. goldDrop and expDrop are overwritten either way.
     */
    public void tryPlaceShape(int i, int j, int k, int offset) {
        // The size is the k-th pair of shapeSizes: k 1 gives 28×60.
        goldDrop = shapeSizes[k * 2];
        expDrop = shapeSizes[k * 2 + 1];
        if (GameData.isOnScreen(GameData.toScreenX(i),GameData.toScreenY(j),2 * goldDrop,2 * expDrop)) {
            shapeIndex = k;
            int length = partSizes[k][offset].length;
            int pieces = 0;
            for (int i1 = 0; i1 < length; i1++) {
                pieces += partSizes[k][offset][i1];
            }
            // For each delay value, the sequence holds that many zeros followed by frames 1 to
            // rowWidths[k]; a zero makes Sprite.draw skip one tick. For k 4 and offset 0, the
            // delays {0, 4} give 14 bytes: 1 to 5, four zeros, then 1 to 5.
            byte[] bytes = new byte[rowWidths[k] * length + pieces];
            int extra = 0;
            for (int j1 = 0; j1 < length; j1++) {
                for (byte col = 0; col < partSizes[k][offset][j1] + rowWidths[k]; col++) {
                    if (col < partSizes[k][offset][j1]) {
                        bytes[col + rowWidths[k] * j1 + extra] = 0;
                    } else {
                        // col + 1 - delay numbers the frames from 1: with delay 3 and width 5,
                        // cols 3 to 7 give 1 to 5.
                        bytes[col + rowWidths[k] * j1 + extra] = (byte) (col + 1 - partSizes[k][offset][j1]);
                    }
                }
                extra += partSizes[k][offset][j1];
            }
            // Mode 1 is Sprite.MODE_STOP, so the sprite turns inactive after its last frame has
            // been shown.
            setup(i, j, goldDrop, expDrop, shapeData, spriteOffsets[k], bytes, GameData.shapeImage, 1);
        }
    }
    
    /**
     * Reads spawnConfigs fields 0 and 1 as size, 2 as the tileRects row, 3 as variant and 4 as
     * shapeIndex, the reward that Player reads when the chest is opened.
     */
    public void spawnAt(int i, int j, int k) {
        this.ready = true;
        this.animating = false;
        goldDrop = spawnConfigs[k][0];
        expDrop = spawnConfigs[k][1];
        variant = spawnConfigs[k][3];
        shapeIndex = spawnConfigs[k][4];
        this.hitX = i;
        this.hitY = j;
        // blinkFrames[0] loops over parts 1, 1, 2, 2 (mode 0), so the chest shows each of its two
        // regions for two draws. For rows whose two regions are the same, the chest does not
        // change.
        setup(this.hitX, this.hitY, goldDrop, expDrop, tileRects[spawnConfigs[k][2]], frameIndexes, blinkFrames[0], GameData.chestImage, 0);
    }
    
    /**
     * Relies on the shapeIndex and the goldDrop/expDrop size set by tryPlaceShape, which serve as
     * the hit area's shape and width and height.
     */
    void damageEnemies() {
        // The hit area's offset comes from elements 1 and 2 of the first spriteOffsets entry for
        // shapeIndex, and the damage from that shape's shapeDamage value.
        owner.hitEnemies(getPosX() + spriteOffsets[shapeIndex][0][1], getPosY() + spriteOffsets[shapeIndex][0][2], goldDrop, expDrop, shapeDamage[shapeIndex], 0, 0, 0);
    }
}
