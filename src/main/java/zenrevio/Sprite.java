/*
 * Draws a game object frame by frame from a region table and per-frame part lists. When effectType
 * is 1 to 4, it instead draws short-lived floating text that turns itself off after a few ticks.
 * setup loads the frame data and resets effectType to 0, while setEffect switches the same object
 * to a text effect. goldDrop and expDrop serve both as the width and height read by collides and
 * as the numbers the text effects print. drawParts is a separate path that plays effectParts rows
 * in the order set by cycleTable, using GameData.tipImages.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public static final int MODE_LOOP = 0;
    public static final int MODE_STOP = 1;

    /**
     * Width and height after setup, shown amounts after setEffect. collides reads them together
     * with hitX and hitY as a box.
     */
    public int goldDrop, expDrop;
    public int hitX, hitY;
    /**
     * Ticks a text effect has run: set by setEffect and raised by one on each drawEffect call.
     */
    int ageTicks;
    public int bloodDrop;

    public int effectType; // 1-4 draw text effects, anything else draws frames
    public boolean drawn;

    /**
     * World coordinates; drawing converts them with GameData.toScreenX and toScreenY.
     */
    private int posX, posY;
    /**
     * Regions as groups of four bytes: x, y, width and height in the source image.
     */
    private byte [] pixelData;
    private Image image;
    private int frameIndex;
    /**
     * Part lists per frame. Each is a run of triples (1-based region number, x offset, y offset),
     * and the signed region number is also passed to GameData.drawRegion.
     */
    private byte [][] partData;

    /**
     * 1-based part numbers, one per tick; 0 means nothing is drawn that tick.
     */
    private byte [] frameSequence;
    // Rendering mode (cycle frames or stop at final)
    private int loopMode;

    private boolean active;

    public Sprite() {
    }

    /**
     *
     * init Sprite
     *
     *
     */
    public void setup(int x, int y,
		      int width, int height, byte[] rects, byte[][] parts,
		      byte [] sequence, Image src, int stopMode) {
        posX = x;
	posY = y;
        goldDrop = width;
	expDrop= height;
        pixelData = rects;
        partData = parts;
        frameSequence = sequence;
        image = src;
        loopMode = stopMode;
        // Starting at -1 makes the first draw advance to position 0, so sequence[0] is shown
        // first.
        frameIndex = -1;
        active = true;
	// Resetting to 0 sends draw down the frame path, even if the object was last used as a text
	// effect.
	effectType = 0;
    }

    /**
     * Leaves the frame data unchanged. effectKind 1 to 4 makes draw hand over to drawEffect, and
     * state false hides the effect because drawEffect returns at once when inactive.
     */
    public void setEffect(int gold, int exp, int hpAmount,
			  int x, int y, int tickCount,
			  boolean state, int effectKind) {

        goldDrop = gold;
	expDrop = exp;

        posX = x;

        posY = y;
        ageTicks = tickCount;
        active = state;
	bloodDrop = hpAmount;
	effectType = effectKind;
    }

    /**
     * Assign a frame sequence and playback mode.
     */
    public void setFrames(byte [] indices, int stopMode) {
        frameSequence = indices;
        loopMode = stopMode;
    }

    public void setActive(boolean val) {
        active = val;
    }


    public boolean isActive() {
        return active;
    }

    public void move(int x, int y) {
        posX += x;
        posY += y;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public int getGoldDrop() {
        return goldDrop;
    }

    public int getExpDrop() {
        return expDrop;
    }


    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    // Render the current frame or animate to the next.
    public void draw(Graphics g) {
        int partIndex, pixelIndex, row, col;
        int width, height, imgX, imgY;

	switch(effectType) {

	case 1:
	case 2:
	case 3:
	case 4:
	    drawEffect(g);
	    return;

	default: break;
	}

        // Skip if sprite inactive
        if (!active)return;

        // Move to the next frame if before the final one

        if (frameIndex < frameSequence.length - 1) {
            frameIndex++;
        }
	else if (loopMode == MODE_LOOP){
            frameIndex = 0;
	}
        else if (loopMode == MODE_STOP){
            active = false;
        }
        // A 0 in the sequence gives -1, so nothing is drawn that tick.
        partIndex = (frameSequence[frameIndex]) - 1;

	try {
        // Render each component in the frame
        if( partIndex >= 0 ){
	for (int i = 0; i < partData[partIndex].length / 3; i++) {
            pixelIndex = partData[partIndex][(i * 3)];
            pixelIndex = Math.abs(pixelIndex);
            pixelIndex = (pixelIndex - 1) * 4;
	    // Region bytes are signed, so a negative x or y has 255 added: -102 becomes 153. Width and
	    // height are used as stored.
	    if (pixelData[pixelIndex]<0) {
		imgX = pixelData[pixelIndex]+255;
	    } else {
		imgX = pixelData[pixelIndex];
		}
	    if (pixelData[pixelIndex+1]<0) {
		imgY = pixelData[pixelIndex+1]+255;
	    } else {
		imgY = pixelData[pixelIndex+1];
	    }
            width =  pixelData[pixelIndex + 2];
            height = pixelData[pixelIndex + 3];
            // row and col hold the part's world x and y: the sprite position plus the part offset.
            row = partData[partIndex][(i * 3) + 1] + posX;
            col = partData[partIndex][(i * 3) + 2] + posY;
            GameData.drawRegion(g,
				(imgX), (imgY), width, height,
				GameData.toScreenX(row), GameData.toScreenY(col),
				partData[partIndex][(i * 3)], image);
        }
        }
	drawn = false;

	} catch (Exception d) {
	    // A failure during drawing is printed and ignored, and drawn keeps its earlier value.
	    System.out.println("draw sprite :" + d + partIndex);
	    }

    }

    /**
     * Each call is one tick: ageTicks rises by one and the colour alternates between two values on
     * even and odd ticks. Once ageTicks passes the limit (20 for kinds 1 and 3, 4 for kinds 2 and
     * 4), the effect turns inactive but still draws that last tick.
     */
    public void drawEffect(Graphics g) {
	if(!active)return;
	switch(effectType) {
	case 1: {

	    g.setClip(0,0, GameData.screenWidth, GameData.screenHeight);
	    ageTicks++;
            if (ageTicks > 20){
                active = false;
		drawn = false;
	    }
	    if ((ageTicks & 1) == 0) {
		    g.setColor(0xff0000);
	    } else {
		    g.setColor(0xf0f000);
	    }
	    // Text starts at the world position minus the camera and moves one pixel up and left per
	    // tick. An expDrop of -1, or a gold or blood amount of 0, leaves that line out, and the
	    // three lines sit 10, 25 and 40 pixels higher.
	    if (expDrop != -1) {
		g.drawString("经验+" + expDrop, posX - GameData.cameraX - ageTicks, posY - GameData.cameraY - ageTicks - 10,
				  20);
	    }
	    if (goldDrop != 0) {
		g.drawString("金币+" + goldDrop, posX - GameData.cameraX - ageTicks, posY -GameData.cameraY - ageTicks - 25,
			     20);
	    }

            if (bloodDrop != 0) {
                g.drawString("血+" + bloodDrop, posX - GameData.cameraX - ageTicks, posY -GameData.cameraY - ageTicks - 40,
                             20);
            }
        }
            break;
        case 2: {
	    g.setClip(0,0, GameData.screenWidth, GameData.screenHeight);
	    ageTicks++;
	    if (ageTicks > 4){
		active = false;
		drawn = false;
	    }
	    if ((ageTicks & 1) == 0) {
		g.setColor(0xff0000);
	    } else {
		g.setColor(0xf0f000);
	    }
	    // Kind 2 prints the amount with a minus sign at a fixed spot 29 pixels up, without
	    // drifting.
	    g.drawString("-" + bloodDrop, posX - GameData.cameraX,  posY - GameData.cameraY - 29,  20);
        }
	    break;
	case 3:{
	    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	    ageTicks++;
	    if (ageTicks > 20){
		active = false;
		drawn = false;
	    }
	    if ((ageTicks & 1) == 0) {
		g.setColor(0xff0000);
	    } else {
		g.setColor(0xf0f000);
	    }

	    if (expDrop != -1) {
		int i = -1;
		// Maps expDrop to an Npc.labelNames index, so 13 shows labelNames[4]. Values not listed
		// keep -1 and show no label.
		switch(expDrop) {
		case 13: i = 4; break;
		case 26: i = 7; break;
		case 8:i = 8;break;
		case 7: i = 6; break;
		case 1: i = 3; break;
		case 0: i = 2; break;
		case 14: i = 5; break;
		default: break;
		}
		if (i > 0) {
		    g.drawString(Npc.labelNames[i],
				 posX - GameData.cameraX - ageTicks, posY - GameData.cameraY - ageTicks - 10, 20);
		}
	    }
	    if (goldDrop != 0) {
		g.drawString("金钱+" + goldDrop, posX - GameData.cameraX - ageTicks, posY -GameData.cameraY - ageTicks - 25,
			     20);
	    }
            if (bloodDrop != 0) {
                g.drawString("血+" + bloodDrop, posX - GameData.cameraX - ageTicks, posY -GameData.cameraY - ageTicks - 40,
                             20);
            }
        }
            break;
        case 4:{
	    g.setClip(0,0,GameData.screenWidth,GameData.screenHeight);
	    ageTicks++;
            if (ageTicks > 4){
		active = false;
		drawn = false;
	    }
	    // Kind 4 picks a new random colour on every tick.
	    g.setColor(Math.abs(GameCanvas.random.nextInt()) % 255,
		       Math.abs(GameCanvas.random.nextInt()) % 255,
		       Math.abs(GameCanvas.random.nextInt()) % 255);

	    // The label depends on the world's actionState: 13 and 14 show labelNames 0 and 1, 12
	    // shows labelNames[level + 2], and other states draw nothing.
	    byte t = GameCanvas.getInstance().world.actionState;
	    if (t == 13 || t == 14) {
		g.drawString(Npc.labelNames[t - 13],
			     posX - GameData.cameraX - ageTicks, posY - GameData.cameraY - ageTicks - 25, 20);
	    } else {
		if (t == 12) {
		    g.drawString(Npc.labelNames[GameCanvas.getInstance().world.level + 2],
				 posX - GameData.cameraX - ageTicks, posY - GameData.cameraY - ageTicks - 25, 20);
		}
	    }
        }

            break;
        }
    }

    /**
     * Every edge is inclusive, so boxes that only touch still collide: with hitX 10 and goldDrop
     * 5, a box at x 15 with width 0 counts as a hit.
     */
    final boolean collides(int x, int y, int checkWidth, int checkHeight) {
	return (hitY + expDrop >= y) &&
	    (hitY <= y + checkHeight) &&
	    ((hitX + goldDrop) >= x) &&
	    (hitX <= x + checkWidth);
    }

    /**
     * Rows of four-value groups: 1-based tipImages number, signed partLookup row number, then x
     * and y offsets from the sprite's screen position.
     */
    final short [][] effectParts = {
	{4, 4, 13, 80, 2, 2, 64, 94, 3, 3, 116, 88},
	{4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
	{4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100},
	{4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
	{4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
	{8, 8, 62, 73},
	{7, 7, 67, 70},
	{1, 1, 62, 72},
	{4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
	{8, 8, 62, 73},
	{7, 7, 67, 70, 8, 8, 114, 73},
	{1, 1, 62, 72, 7, 7, 119, 70},
	{8, 8, 10, 73, 1, 1, 114, 72},
	{7, 7, 14, 70, 8, 8, 62, 73},
	{1, 1, 10, 72, 7, 7, 67, 70, 8, 8, 114, 73},
	{1, 1, 62, 72, 7, 7, 119, 70},
	{8, 8, 10, 73, 1, 1, 114, 72},
	{7, 7, 14, 70, 8, 8, 62, 73},
	{1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73},
	{4, 4, 66, 92, 7, 7, 119, 70},
	{8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72},
	{7, 7, 14, 70, 4, 4, 66, 79},
	{1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73},
	{4, 4, 66, 76, 7, 7, 119, 70},
	{6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72},
	{6, 6, 12, 101, 4, 4, 66, 80},
	{6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73},
	{6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 119, 70},
	{6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72},
	{6, 6, 12, 83, 4, 4, 66, 80},
	{6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102},
	{6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100},
	{6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91},
	{6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91}
    };

    /**
     * Rows passed to GameData.drawFrame; getPartRow picks one by absolute value minus 1.
     */
    final short [][] partLookup = {{0, 0, 51, 60},
				   {0, 0, 49, 23},
				   {0, 0, 47, 29},
				   {0, 0, 48, 46},
				   {0, 0, 47, 28},
				   {0, 0, 47, 28},
				   {0, 0, 48, 72},
				   {0, 0, 51, 60}};

    /**
     * Order of effectParts rows: 0 to 32 once each, then 33 repeated 21 times.
     */
    final byte [] cycleTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
				11, 12,
				13,
				14,
				15,
				16, 17, 18, 19, 20, 21,
				22, 23, 24, 25, 26, 27, 28,
				29, 30, 31, 32,
				33, 33, 33, 33, 33, 33, 33,
				33, 33, 33, 33, 33, 33, 33,
				33, 33, 33, 33, 33, 33, 33};

    /**
     * Treats frameIndex as a position in cycleTable and wraps to 0 after the end.
     */
    int nextFrameIndex() {
	frameIndex++;
	if(frameIndex > cycleTable.length - 1)
	    frameIndex = 0;
	return cycleTable[frameIndex];
    }

    short []getPartRow(int index) {
        index = Math.abs(index) - 1;
        return partLookup[index];
    }

    public void drawParts(Graphics g) {
	int mask, index, print;
	mask = 0;
	index = 0;
	print = 0;
	try {
	    // frameIndex is replaced by the returned row and then incremented again at the end, so
	    // each call moves two positions while values equal positions: rows 0, 2, 4 and so on. Once
	    // the row is 33, the next position read is 35, which also holds 33, so the last row
	    // repeats.
	    frameIndex = nextFrameIndex();
	if(frameIndex >= 0 ) {
	short []dat = effectParts[frameIndex];
	for(int i = 0; i < dat.length / 4; i++) {
	    short [] part = getPartRow(dat[i * 4 + 1]);
	    // The screen position adds the group's offsets, and drawFrame receives x shifted a further
	    // 16 pixels right.
	    int row = GameData.toScreenX(posX) + dat[i * 4 + 2];
	    int col = GameData.toScreenY(posY) + dat[i * 4 + 3];
	    int imgIndex = dat[i * 4] - 1;
	    // Groups whose image is not loaded are skipped.
	    if (GameData.tipImages[imgIndex] == null) continue;
	    GameData.drawFrame(g, part, row + 16, col, GameData.tipImages[imgIndex]);
	}
	}
	frameIndex++;
	} catch (Exception t) {}
    }
}
