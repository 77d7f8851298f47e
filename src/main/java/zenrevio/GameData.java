package zenrevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared game data and helpers: screen and camera, texts and their drawing, images and their
 * loading, drawing helpers, the menu cursor, random helpers, the animation, item and shop tables,
 * and the map, scene and world load.
 *
 * Resources lie on the classpath, as the MIDlet JAR holds them, and openResource opens them by
 * type and name: type 0 is the text "/text/NAME.txt", type 1 the data "/data/NAME.csv" and type 2
 * the image "/image/NAME.png".
 * <ul>
 * <li>Texts are UTF-8, one string a line, and the line number is the index: "ui" (uiTexts),
 * "about" (aboutLines), and the text sets "textN" that loadTextSet(N) puts in texts: 1 the world
 * dialogue, 2 the item descriptions, 4 the main menu (line 0 is the help text).</li>
 * <li>Data is UTF-8, one row a line of comma-separated integers; empty lines and lines starting
 * with # are skipped. "item" is itemTable (a row per item), "shop" is shopItems (a row per shop,
 * listing itemTable rows), "script" is Actor.scripts ("id,command,command,...": a command is
 * direction * 16 + action; -n shows the message texts[n - 1]). "mapN" is map N: row 0 is
 * "columns,rows,tileset,layers", row 1 lists the tile numbers that block movement (-1 when none), then come
 * 1 to 3 layers (ground, overlay, top) of `rows` rows of `columns` tile numbers each: 0 is no tile,
 * n is tile n of the tileset "tilesT" (16 x 16 tiles, 1-based, left to right and top to bottom),
 * -n is tile n mirrored. "sceneN" holds the objects of map N, a row per entry whose first field
 * names the table: "0,set" the dialogue text set of the map (1 when absent); "1,id,id,..." scene
 * object ids (GameCanvas.sceneObjects); "5,x,y,width,height,heal %" a chest; "6,type,columns..."
 * row `type` of table 6 (exits and portals); "7,id,columns..." row `id` of table 7 (tools,
 * doors, traps and pads); "8,columns..." an npc row; "9,columns..." an enemy row.</li>
 * <li>Images are PNG. Logo and tip: "logo0" to "logo3", "tip1" to "tip8" (the tip animation) and
 * "icon" (16 x 16 icons). Main menu: "menu_i0" to "menu_i3" (images), "menu_b0" and "menu_b1"
 * (imgBg). Hero select: "select_i0" to "select_i3", "select_b0" to "select_b3". Game menu and
 * shop: "game_i0" (5 x 7 digits), "game_i1" (24 x 24 item icons), "game_b0" to "game_b7". World:
 * "hero0" to "hero2" (the hero sheet of each class), "world_i1", "world_i2", "s2" (bars and HUD),
 * "world_i4", "effect0" to "effect2", "sheet0" to "sheet9", "actor0" to "actor16", "portal",
 * "pickup", "shape", "chest" and the tilesets "tiles0" to "tiles9".</li>
 * </ul>
 * A missing image stays null, a missing text set leaves texts null and missing data gives empty
 * tables (a missing map leaves the one-cell empty map), so the menus keep working without the
 * world's resources.
 */
public class GameData implements Runnable {

    GameCanvas game;

    /**
     * Logical screen size; GameCanvas sets both to 208.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Top-left corner of the camera in world pixels. initWorldView centres it on the hero, the
     * world load clamps it to the map, and Actor.followCamera moves it after the hero.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Size of the view used to clamp the camera.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Counts the drawn world frames (GameCanvas.drawWorld). Drives the weather.
     */
    static int frameCount;

    /**
     * Shared cursor of every menu and page index of the help and about pages.
     */
    static int menuCursor;

    static Random sparkRandom = new Random();

    /**
     * The text set loaded now (nullable; callers null it when they leave a screen), the fixed UI
     * strings and the lines of the about page.
     */
    static String[] texts;
    static String[] uiTexts = new String[0];
    static String[] aboutLines = new String[0];
    /**
     * Dialogue text set of the current map, set by loadSceneData.
     */
    static int currentTextSet = 1;
    static final int menuTextColor = 0x62380D;
    static final int menuOutlineColor = 0xFFFFFF;
    static final int tipTextColor = 0xFFFF00;
    static final int tipOutlineColor = 0x000000;
    /**
     * Height of the dialog and cutscene box GameCanvas draws. drawDialog and drawPagedText grow it
     * up to their height; GameCanvas shrinks it when a dialog closes.
     */
    static int boxHeight;
    /**
     * drawPagedText state: the page shown, the index of the last page, the lines shown so far on
     * this page, and whether the page is complete (input may turn it then).
     */
    static int page;
    static int lastPage;
    static int pageLine;
    static boolean pageReady;
    /**
     * Dialog typewriter state. lastTextLine is the index of the last line of the text and
     * firstLine..firstLine + visibleLineCount - 1 the lines in the box. shownChars counts the
     * characters typed so far from the start of the text, textComplete tells that the lines in the
     * box are all typed (input sets it to type them at once), and textTimer counts the frames of
     * the dialog. scrolledLines counts the lines GameCanvas.scrollMessage scrolled.
     */
    static boolean textComplete;
    static int firstLine;
    static int lastTextLine;
    static int visibleLineCount;
    static int scrolledLines;
    static int shownChars;
    static int textTimer;
    /**
     * Line lengths of the dialog text as startText wrapped it, a byte per line. closeMessage clears
     * them.
     */
    static byte[] lineLengths = new byte[64];
    /**
     * Width the dialog text is wrapped to: the inside of the box GameCanvas draws with
     * drawBox(g, 10, 40, 155, boxHeight), which is 175 px wide.
     */
    private static final int DIALOG_WIDTH = 170;

    /**
     * Images of the screen shown now: the main menu, hero select, the world and the game menu each
     * load their own into images and imgBg.
     */
    static Image[] images = new Image[5];
    static Image[] imgBg = new Image[8];
    /**
     * [0] logo, [1] sound prompt, [2] game tip, [3] background of the exit and more-games screens.
     */
    static Image[] logoImages = new Image[4];
    /**
     * Nothing draws it; GameCanvas drops it after the tip. GameData loads nothing into it.
     */
    static Image tipImage;
    static Image[] effectImages = new Image[3];
    /**
     * [0] the 16 x 16 icon sheet: task markers and the save-slot cursor.
     */
    static Image[] iconImages = new Image[1];
    /**
     * [0] portals (ids above 119), [1] the other pickups; loadPickupSheet loads them. [2] stays empty.
     */
    static Image[] pickupImages = new Image[3];
    /**
     * Tool, door, trap and pad sheets by kind 0..9.
     */
    static Image[] sheetImages = new Image[10];
    /**
     * Parts of the tip animation, image numbers 1..8 of Sprite.drawParts.
     */
    static Image[] tipImages = new Image[8];
    /**
     * Npc and enemy sheets by resource id 0..16, loaded by loadActor.
     */
    static Image[] actorImages = new Image[17];
    /**
     * The same array as actorImages: releaseSceneData frees the actor sheets through this name.
     */
    static Image[] npcImages = actorImages;
    /**
     * Nothing draws it; resetGame drops it.
     */
    static Image[] portraits = new Image[1];
    /**
     * Spell shapes and chests of the class in Bullet.java.
     */
    static Image shapeImage;
    static Image chestImage;
    static Image tileset;
    /**
     * True while images holds the world's images. The game menu and the shop put their own in, and
     * loadTexts puts the world's back when the world returns.
     */
    private static boolean worldImages;
    /**
     * Class whose hero sheet loadHeroData loaded.
     */
    private static int heroClass;

    /**
     * Animation sets, [action row 0..9][direction 0..3] of 1-based frame numbers: the enemy sets
     * picked by Enemy.getSpriteTable, the npc sets picked by Npc.spriteTableFor and the hero sets
     * by class. Every actor id has one frame (actorFrames), so every entry is 1 and a row's length
     * is how many ticks its action lasts (Actor.toActionIndex maps actions to rows).
     * Npcs and enemies (ACTOR_ROWS): a walk step (row 1) moves 2 ticks; an attack (row 2) hits on
     * frame 0 and lasts 4; the hit stun (row 3) and actions 9 and 12 (rows 4, 5) last 2.
     * The hero (HERO_ROWS): the swing (row 2) hits on frame 4, its last, where the combo opens; the
     * archer's shot (row 4) fires on frame 1; a cast (row 5) shoots on frames 0 to 5; combo hits 2
     * and 3 (rows 6, 7) strike on frame 1, their last.
     */
    private static final byte[] ACTOR_ROWS = {1, 2, 4, 2, 2, 2, 1, 1, 1, 1};
    private static final byte[] HERO_ROWS = {1, 2, 5, 1, 2, 6, 2, 2, 1, 1};
    static byte[][][] firstAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] secondAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] thirdAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] fourthAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] fifthAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] sixthAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] seventhAnimationSet = animation(ACTOR_ROWS);
    static byte[][][] npcAnims = animation(ACTOR_ROWS);
    static byte[][][] guardAnims = animation(ACTOR_ROWS);
    static byte[][][] monsterAnims = animation(ACTOR_ROWS);
    static byte[][][] propAnims = animation(ACTOR_ROWS);
    static byte[][][] bossAnims = animation(ACTOR_ROWS);
    static byte[][][][] heroAnims = {animation(HERO_ROWS), animation(HERO_ROWS), animation(HERO_ROWS)};
    /**
     * Frames of each actor resource id 0..16 (0 is the hero): triples of 1-based rect id in
     * Enemy.frameRects (negative mirrors), x and y offset. Each id has one frame, its first rect
     * standing on the actor's 16 x 16 box. Id 7 has no rects.
     */
    static byte[][][] actorFrames = {{{1, -10, -32}}, {{1, -7, -14}}, {{1, -9, -17}}, {{1, -7, -14}},
            {{1, -8, -18}}, {{1, -8, -17}}, {{1, -7, -37}}, {{}}, {{1, -8, -25}}, {{1, -5, -11}},
            {{1, -13, -31}}, {{1, -13, -12}}, {{1, -7, -33}}, {{1, -10, -29}}, {{1, -11, -36}},
            {{1, -11, -39}}, {{1, -11, -25}}};
    /**
     * Rects of the effect images, 4 bytes {x, y, width, height} per part id 1..54. Every part is
     * the 16 x 16 corner of its image.
     */
    static byte[] effectRects = new byte[54 * 4];
    /**
     * Effect frames (parts as in actorFrames, over effectRects) and their sequences
     * [row 0..3][direction 0..3].
     */
    static byte[][][] effectFrames = {{{1, 0, 0}}, {{1, 0, 0}}, {{1, 0, 0}}, {{1, 0, 0}}};
    static byte[][][] effectAnims = new byte[4][4][];

    static {
        for (int i = 0; i < effectRects.length; i += 4) {
            effectRects[i + 2] = 16;
            effectRects[i + 3] = 16;
        }
        for (int row = 0; row < effectAnims.length; row++) {
            for (int dir = 0; dir < 4; dir++) {
                effectAnims[row][dir] = new byte[]{1};
            }
        }
    }

    /**
     * Items, 18 columns a row (see GameCanvas and Player for the columns), and the items of each
     * shop as itemTable rows.
     */
    static short[][] itemTable = new short[0][];
    static byte[][] shopItems = new byte[0][];
    static int shopId = -1;
    /**
     * Table 7, 8 or 9 of the scene while GameCanvas loads it.
     */
    static short[][] sceneData;

    /**
     * Current map, 1-based; 0 before any map is loaded.
     */
    static int mapId;
    /**
     * The layers of the map as read: [0] ground, [1] overlay, [2] top.
     */
    static short[][][] mapLayers = new short[3][][];
    /**
     * Ground layer, [row][column] tile numbers; GameCanvas tests Math.abs(tile) against
     * blockingTiles for walking.
     */
    static short[][] collisionMap = {{0}};
    static short[] blockingTiles = new short[0];
    /**
     * Overlay and top layer, a one-cell grid when the map has none. Overlay tiles are drawn with
     * the ground and drawn again over the actors where occlusionMask marks them; top tiles are
     * drawn over everything.
     */
    static short[][] overlayTiles = {{0}};
    static short[][] topLayer = {{0}};
    static boolean[][] occlusionMask = {{false}};
    /**
     * Tileset loadTileset or the world load read, and whether a scripted scene is being entered:
     * loadTileset is only called by GameCanvas.enterScene, right before enterWorld(0).
     */
    private static int loadedTileset = -1;
    private static boolean scriptedScene;
    /**
     * The rows of "sceneN" that loadSceneData read.
     */
    private static short[][] sceneRows = new short[0][];

    /**
     * 0 while the world loads, 2 once it is ready.
     */
    volatile int loadStep;

    /**
     * Set by GameCanvas when a game starts or is reset.
     */
    static boolean newGameFlag;
    /**
     * Sound switch and music pause, kept by GameCanvas. The game has no sounds or music to play.
     */
    static boolean soundOn;
    static boolean musicPaused;
    /**
     * Set nowhere, so the equipped-slot ring is never drawn.
     */
    static int equipFlash;

    private static final String[] RESOURCE_FOLDERS = {"/text/", "/data/", "/image/"};
    private static final String[] RESOURCE_ENDINGS = {".txt", ".csv", ".png"};

    /**
     * Runs inside GameCanvas's field initialisers, so it only keeps the canvas.
     */
    public GameData(GameCanvas canvas) {
        game = canvas;
    }

    /**
     * An animation set whose row r has rows[r] frames, all frame 1, in every direction.
     */
    private static byte[][][] animation(byte[] rows) {
        byte[][][] set = new byte[10][4][];
        for (int row = 0; row < 10; row++) {
            for (int dir = 0; dir < 4; dir++) {
                set[row][dir] = new byte[rows[row]];
                for (int frame = 0; frame < rows[row]; frame++) {
                    set[row][dir][frame] = 1;
                }
            }
        }
        return set;
    }

    static int toScreenX(int x) {
        return x - cameraX;
    }

    static int toScreenY(int y) {
        return y - cameraY;
    }

    /**
     * Whether a rectangle in screen coordinates reaches into the screen.
     */
    static boolean isOnScreen(int x, int y, int width, int height) {
        return x < screenWidth && x + width > 0 && y < screenHeight && y + height > 0;
    }

    /**
     * As isOnScreen with a 16 px margin, for objects drawn above their position.
     */
    static boolean isNearScreen(int x, int y, int width, int height) {
        return isOnScreen(x - 16, y - 16, width + 32, height + 32);
    }

    static int tileColumn(int x) {
        return x >> 4;
    }

    static int tileRow(int y) {
        return y >> 4;
    }

    /**
     * A random number from 0 to n - 1.
     */
    static int random(int n) {
        return GameCanvas.randomBelow(n);
    }

    /**
     * A random number from `from` to `to`, both included.
     */
    static int random(int from, int to) {
        return GameCanvas.randomRange(from, to + 1);
    }

    /**
     * {dx, dy} of `distance` px in direction 0 up, 1 down, 2 left or 3 right; reversed when
     * `forward` is false.
     */
    static byte[] getOffsets(int direction, int distance, boolean forward) {
        byte[] offset = new byte[2];
        switch (direction) {
            case 0:
                offset[1] = (byte) -distance;
                break;
            case 1:
                offset[1] = (byte) distance;
                break;
            case 2:
                offset[0] = (byte) -distance;
                break;
            case 3:
                offset[0] = (byte) distance;
                break;
            default:
                break;
        }
        if (!forward) {
            offset[0] = (byte) -offset[0];
            offset[1] = (byte) -offset[1];
        }
        return offset;
    }

    /**
     * Moves the cursor down, from `last` back to `first`.
     */
    static void cursorNext(int last, int first) {
        menuCursor = menuCursor < last ? menuCursor + 1 : first;
    }

    /**
     * Moves the cursor up, from `first` round to `last`.
     */
    static void cursorPrevious(int first, int last) {
        menuCursor = menuCursor > first ? menuCursor - 1 : last;
    }

    /**
     * Opens the resource `name` of a type: 0 text, 1 data, 2 image. Null when it is missing.
     */
    static InputStream openResource(int type, String name) {
        return GameData.class.getResourceAsStream(RESOURCE_FOLDERS[type] + name + RESOURCE_ENDINGS[type]);
    }

    /**
     * The UTF-8 text of a resource, or null when it is missing.
     */
    private static String readResource(int type, String name) {
        InputStream in = openResource(type, name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            System.out.println("read " + name + " err: " + e);
            return null;
        }
    }

    /**
     * The lines of a text resource, or null when it is missing.
     */
    private static String[] readTexts(String name) {
        String text = readResource(0, name);
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The rows of a data resource; no rows when it is missing.
     */
    private static short[][] readNumbers(String name) {
        String text = readResource(1, name);
        Vector rows = new Vector();
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector fields = new Vector();
            int from = 0;
            while (from <= line.length()) {
                int comma = line.indexOf(',', from);
                if (comma < 0) {
                    comma = line.length();
                }
                fields.addElement(line.substring(from, comma).trim());
                from = comma + 1;
            }
            short[] row = new short[fields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = (short) Integer.parseInt((String) fields.elementAt(i));
            }
            rows.addElement(row);
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /**
     * An image resource, or null when it is missing.
     */
    private static Image loadImage(String name) {
        InputStream in = openResource(2, name);
        if (in == null) {
            return null;
        }
        try {
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (IOException e) {
            System.out.println("image " + name + " err: " + e);
            return null;
        }
    }

    /**
     * The fields of a row from `from` on.
     */
    private static short[] tail(short[] row, int from) {
        short[] part = new short[row.length - from];
        System.arraycopy(row, from, part, 0, part.length);
        return part;
    }

    /**
     * A table of at least `size` rows whose row n holds the fields after the index of the row whose
     * field `at` is n; rows no entry names stay empty.
     */
    private static short[][] byIndex(short[][] rows, int at, int size) {
        for (int i = 0; i < rows.length; i++) {
            size = Math.max(size, rows[i][at] + 1);
        }
        short[][] table = new short[size][];
        for (int i = 0; i < size; i++) {
            table[i] = new short[0];
        }
        for (int i = 0; i < rows.length; i++) {
            table[rows[i][at]] = tail(rows[i], at + 1);
        }
        return table;
    }

    private static byte[][] toBytes(short[][] rows) {
        byte[][] table = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            table[i] = new byte[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                table[i][j] = (byte) rows[i][j];
            }
        }
        return table;
    }

    /**
     * Context 0 (boot) loads uiTexts and aboutLines. Context 1 (main menu) loads the main-menu
     * text set 4 and the main-menu images. Context 2 (world) loads text set `set` and puts the
     * world's images back if a menu replaced them.
     */
    static void loadTexts(int set, int context) {
        switch (context) {
            case 0:
                uiTexts = readTexts("ui");
                aboutLines = readTexts("about");
                break;
            case 1:
                loadTextSet(4);
                for (int i = 0; i < 4; i++) {
                    images[i] = loadImage("menu_i" + i);
                }
                imgBg[0] = loadImage("menu_b0");
                imgBg[1] = loadImage("menu_b1");
                worldImages = false;
                break;
            case 2:
                loadTextSet(set);
                if (!worldImages) {
                    loadWorldImages();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts text set n in texts (null when it is missing).
     */
    static void loadTextSet(int n) {
        texts = readTexts("text" + n);
    }

    /**
     * Wraps a text character by character to lines no wider than `width`.
     */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = GameCanvas.font.charWidth(text.charAt(i));
            if (lineWidth + charWidth > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Shadowed text wrapped to maxWidth, one line every lineHeight.
     */
    static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor, int maxWidth) {
        String[] lines = wrap(text, maxWidth);
        for (int i = 0; i < lines.length; i++) {
            drawShadowText(g, lines[i], x, y + i * GameCanvas.lineHeight, anchor, color, shadowColor);
        }
    }

    /**
     * Draws page `pageNumber` of a text wrapped into bounds {x, y, width, height}. Returns whether more
     * pages follow.
     */
    static boolean drawTextPage(Graphics g, int[] bounds, String text, int pageNumber) {
        String[] lines = wrap(text, bounds[2]);
        int perPage = bounds[3] / GameCanvas.lineHeight;
        int first = pageNumber * perPage;
        g.setColor(0);
        for (int i = first; i < lines.length && i < first + perPage; i++) {
            g.drawString(lines[i], bounds[0], bounds[1] + (i - first) * GameCanvas.lineHeight, 20);
        }
        return first + perPage < lines.length;
    }

    /**
     * Grows boxHeight to fullBoxHeight, then shows page `page` of the text a line a frame,
     * linesPerPage lines spread from y to the bottom of the screen. Sets lastPage, and pageReady
     * once the page is complete.
     */
    static void drawPagedText(Graphics g, String text, int x, int y, int linesPerPage, int fullBoxHeight) {
        String[] lines = wrap(text, screenWidth - 2 * x);
        lastPage = (lines.length - 1) / linesPerPage;
        if (boxHeight < fullBoxHeight) {
            boxHeight = Math.min(boxHeight + 10, fullBoxHeight);
            return;
        }
        int first = page * linesPerPage;
        int onPage = Math.min(linesPerPage, lines.length - first);
        if (pageLine < onPage) {
            pageLine++;
        }
        pageReady = pageLine >= onPage;
        g.setClip(0, 0, screenWidth, screenHeight);
        int spacing = (screenHeight - y) / linesPerPage;
        for (int i = 0; i < pageLine; i++) {
            drawShadowText(g, lines[first + i], x, y + i * spacing, 20, 0xFFFFFF, 0);
        }
    }

    /**
     * Starts the typewriter for a new dialog text: wraps it into lineLengths and rewinds.
     */
    static void startText(String text) {
        String[] lines = wrap(text, DIALOG_WIDTH);
        lastTextLine = Math.min(lines.length, lineLengths.length) - 1;
        for (int i = 0; i <= lastTextLine; i++) {
            lineLengths[i] = (byte) lines[i].length();
        }
        firstLine = 0;
        scrolledLines = 0;
        shownChars = 0;
        textTimer = 0;
    }

    /**
     * Grows boxHeight to maxBoxHeight, then types the lines in the box a character a frame (all of
     * them at once when textComplete is set) and blinks an arrow when more lines follow.
     */
    void drawDialog(Graphics g, String text, int x, int y, int maxBoxHeight) {
        visibleLineCount = maxBoxHeight / GameCanvas.lineHeight;
        if (boxHeight < maxBoxHeight) {
            boxHeight = Math.min(boxHeight + 10, maxBoxHeight);
            return;
        }
        int lastLine = Math.min(firstLine + visibleLineCount - 1, lastTextLine);
        int start = 0;
        for (int i = 0; i < firstLine; i++) {
            start += lineLengths[i];
        }
        int end = start;
        for (int i = firstLine; i <= lastLine; i++) {
            end += lineLengths[i];
        }
        if (shownChars < start) {
            shownChars = start;
        }
        if (textComplete) {
            shownChars = end;
        } else if (shownChars < end) {
            shownChars++;
        }
        textComplete = shownChars >= end;
        textTimer++;
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = firstLine; i <= lastLine; i++) {
            int to = Math.min(start + lineLengths[i], shownChars);
            if (to > start) {
                drawShadowText(g, text.substring(start, to), x, y + (i - firstLine) * GameCanvas.lineHeight, 20, 0xFFFFFF, 0);
            }
            start += lineLengths[i];
        }
        if (textComplete && lastLine < lastTextLine && textTimer % 6 < 3) {
            drawMoreArrow(g, x + DIALOG_WIDTH / 2 - 5, y + visibleLineCount * GameCanvas.lineHeight, 0xFFFFFF);
        }
    }

    /**
     * A small downward triangle, 10 px wide.
     */
    static void drawMoreArrow(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.fillTriangle(x, y, x + 10, y, x + 5, y + 5);
    }

    /**
     * A message centred in the bottom panel (y from screenHeight - 40, 30 px high).
     */
    static void drawNotice(Graphics g, String text) {
        drawOutlinedText(g, text, screenWidth >> 1, screenHeight - 25 - GameCanvas.font.getHeight() / 2, 17, menuTextColor, menuOutlineColor);
    }

    /**
     * Fills a panel in `color` and leaves a black pen for the text its callers draw on it.
     */
    static void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0);
    }

    /**
     * Draws frame `frame` of width x height from a sheet whose frames run left to right, then top
     * to bottom.
     */
    static void drawFrame(Graphics g, int x, int y, int width, int height, int frame, Image image) {
        int columns = image.getWidth() / width;
        drawRegion(g, frame % columns * width, frame / columns * height, width, height, x, y, image);
    }

    /**
     * Draws the region {x, y, width, height} of `rect`.
     */
    static void drawFrame(Graphics g, short[] rect, int x, int y, Image image) {
        drawRegion(g, rect[0], rect[1], rect[2], rect[3], x, y, image);
    }

    /**
     * Draws the region {srcX, srcY, width, height} of `image` at (x, y). As MIDP 1 code drew a region
     * in a clip of its own, a clip the caller left does not cut it; the clip is left open to the
     * screen. drawRegion(..., partId, ...) and drawRegionFlipped do the same.
     */
    static void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 20);
    }

    /**
     * As drawRegion; a negative part id draws the region mirrored.
     */
    static void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int partId, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRegion(image, srcX, srcY, width, height, partId < 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 20);
    }

    static void drawRegionFlipped(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 20);
    }

    /**
     * As drawFrame, mirrored.
     */
    static void drawMirrored(Graphics g, int x, int y, int width, int height, int frame, Image image) {
        int columns = image.getWidth() / width;
        drawRegionFlipped(g, frame % columns * width, frame / columns * height, width, height, x, y, image);
    }

    /**
     * Draws the decimal digits of value from a strip with digit d at x = d * digitWidth.
     */
    static void drawNumber(Graphics g, int value, int x, int y, int digitWidth, int digitHeight, Image image) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, digitHeight, x + i * digitWidth, y, image);
        }
    }

    /**
     * A rectangle outline `thickness` px thick, in the current colour.
     */
    static void drawSelectionRing(Graphics g, int x, int y, int width, int height, int thickness) {
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    /**
     * A white four-pointed star of `size` px.
     */
    static void drawSpark(Graphics g, int x, int y, int size) {
        g.setColor(0xFFFFFF);
        int r = size / 2;
        g.drawLine(x - r, y, x + r, y);
        g.drawLine(x, y - r, x, y + r);
        r = size / 4;
        g.drawLine(x - r, y - r, x + r, y + r);
        g.drawLine(x - r, y + r, x + r, y - r);
    }

    /**
     * Logo and tip images, and the icon sheet used from the main menu on.
     */
    static void loadLogo() {
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = loadImage("logo" + i);
        }
        for (int i = 0; i < tipImages.length; i++) {
            tipImages[i] = loadImage("tip" + (i + 1));
        }
        iconImages[0] = loadImage("icon");
    }

    static void loadHeroSelect() {
        for (int i = 0; i < 4; i++) {
            images[i] = loadImage("select_i" + i);
            imgBg[i] = loadImage("select_b" + i);
        }
        worldImages = false;
    }

    /**
     * The world's images[0..4], the slots the menus share.
     */
    private static void loadWorldImages() {
        images[0] = loadImage("hero" + heroClass);
        images[1] = loadImage("world_i1");
        images[2] = loadImage("world_i2");
        images[3] = loadImage("s2");
        images[4] = loadImage("world_i4");
        worldImages = true;
    }

    /**
     * 2: the world's images, then the rest of the world load runs on its own thread (see run).
     * 7: the shop menu background.
     */
    void loadImages(int n) {
        switch (n) {
            case 2:
                loadWorldImages();
                for (int i = 0; i < effectImages.length; i++) {
                    effectImages[i] = loadImage("effect" + i);
                }
                for (int i = 0; i < sheetImages.length; i++) {
                    sheetImages[i] = loadImage("sheet" + i);
                }
                shapeImage = loadImage("shape");
                chestImage = loadImage("chest");
                new Thread(this).start();
                break;
            case 7:
                imgBg[0] = loadImage("game_b0");
                break;
            default:
                break;
        }
    }

    /**
     * The world load after loadImages(2). changeState(2) calls loadImages(2) before enterWorld
     * sets subState, and GameCanvas.loadScene branches on subState (0 scripted, any other free
     * play), so after enterScene (which calls loadTileset) this first waits for sub state 0.
     * Otherwise changeState already set 2 (a first-visit tip may turn it to 1 in the same frame).
     * Then it loads the map and its tileset, clamps the camera to the map, loads the scene and sets
     * loadStep to 2, which ends the loading screen.
     */
    public void run() {
        try {
            boolean scripted = scriptedScene;
            scriptedScene = false;
            while (scripted && GameCanvas.subState != 0) {
                Thread.sleep(10);
            }
            loadMap(mapId);
            cameraX = Math.max(0, Math.min(cameraX, collisionMap[0].length * 16 - viewWidth));
            cameraY = Math.max(0, Math.min(cameraY, collisionMap.length * 16 - viewHeight));
            game.loadScene(mapId);
        } catch (Exception e) {
            System.out.println("world load err: " + e);
        }
        sceneRows = new short[0][];
        loadStep = 2;
    }

    /**
     * Reads map `id` into the map layers and loads its tileset if another one is loaded. A missing
     * map keeps the empty map.
     */
    private static void loadMap(int id) {
        short[][] rows = readNumbers("map" + id);
        if (rows.length < 2) {
            return;
        }
        short[] header = rows[0];
        int height = header[1];
        for (int layer = 0; layer < header[3]; layer++) {
            mapLayers[layer] = new short[height][];
            System.arraycopy(rows, 2 + layer * height, mapLayers[layer], 0, height);
        }
        blockingTiles = rows[1];
        collisionMap = mapLayers[0];
        if (header[3] > 1) {
            overlayTiles = mapLayers[1];
        }
        if (header[3] > 2) {
            topLayer = mapLayers[2];
        }
        occlusionMask = new boolean[height][header[0]];
        if (tileset == null || loadedTileset != header[2]) {
            tileset = loadImage("tiles" + header[2]);
            loadedTileset = header[2];
        }
    }

    /**
     * Frees the map: the layers become the one-cell empty map. The tileset stays, because
     * enterScene loads the next one before the scene is released again.
     */
    static void releaseMap() {
        for (int i = 0; i < mapLayers.length; i++) {
            mapLayers[i] = null;
        }
        collisionMap = new short[][]{{0}};
        overlayTiles = collisionMap;
        topLayer = collisionMap;
        occlusionMask = new boolean[][]{{false}};
        blockingTiles = new short[0];
    }

    /**
     * Loads tileset `tilesetId` for GameCanvas.enterScene, which enters a scripted scene next.
     */
    Image loadTileset(int tilesetId) {
        scriptedScene = true;
        loadedTileset = tilesetId;
        return loadImage("tiles" + tilesetId);
    }

    /**
     * Draws a tile number at a cell of the map: 0 nothing, n tile n, -n tile n mirrored.
     */
    private static void drawTile(Graphics g, int tile, int column, int row) {
        if (tile != 0) {
            int n = Math.abs(tile) - 1;
            int columns = tileset.getWidth() >> 4;
            drawRegion(g, n % columns << 4, n / columns << 4, 16, 16, (column << 4) - cameraX, (row << 4) - cameraY, tile, tileset);
        }
    }

    /**
     * Clears the screen and draws the ground and overlay tiles in view.
     */
    static void drawMap(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (tileset == null) {
            return;
        }
        drawLayer(g, collisionMap);
        if (overlayTiles.length > 1) {
            drawLayer(g, overlayTiles);
        }
    }

    /**
     * Draws the tiles of a layer that are in view.
     */
    private static void drawLayer(Graphics g, short[][] layer) {
        int lastRow = Math.min(layer.length - 1, (cameraY + screenHeight - 1) >> 4);
        int lastColumn = Math.min(layer[0].length - 1, (cameraX + screenWidth - 1) >> 4);
        for (int row = Math.max(0, cameraY >> 4); row <= lastRow; row++) {
            for (int column = Math.max(0, cameraX >> 4); column <= lastColumn; column++) {
                drawTile(g, layer[row][column], column, row);
            }
        }
    }

    /**
     * Marks the overlay cells that the box (world pixels, left, top, right, bottom) covers, so
     * drawOverlay draws them again over the actors.
     */
    static void markOcclusion(Graphics g, int left, int top, int right, int bottom) {
        int lastRow = Math.min(occlusionMask.length - 1, bottom >> 4);
        int lastColumn = Math.min(occlusionMask[0].length - 1, right >> 4);
        for (int row = Math.max(0, top >> 4); row <= lastRow; row++) {
            for (int column = Math.max(0, left >> 4); column <= lastColumn; column++) {
                occlusionMask[row][column] = true;
            }
        }
    }

    /**
     * Draws the overlay tiles markOcclusion marked.
     */
    void drawOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (tileset == null) {
            return;
        }
        for (int row = 0; row < occlusionMask.length; row++) {
            for (int column = 0; column < occlusionMask[row].length; column++) {
                if (occlusionMask[row][column]) {
                    drawTile(g, overlayTiles[row][column], column, row);
                }
            }
        }
    }

    /**
     * Draws the top layer tiles in view.
     */
    static void drawTopLayer(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (tileset != null) {
            drawLayer(g, topLayer);
        }
    }

    /**
     * Rain: short slanted lines falling with frameCount.
     */
    static void drawWeather(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xB0C8E0);
        for (int i = 0; i < 24; i++) {
            int x = (i * 37 + frameCount * 2) % screenWidth;
            int y = (i * 61 + frameCount * 8) % screenHeight;
            g.drawLine(x, y, x - 2, y + 6);
        }
    }

    /**
     * Reads "sceneN" and its dialogue text set.
     */
    void loadSceneData(int scene) {
        sceneRows = readNumbers("scene" + scene);
        currentTextSet = 1;
        for (int i = 0; i < sceneRows.length; i++) {
            if (sceneRows[i][0] == 0) {
                currentTextSet = sceneRows[i][1];
            }
        }
    }

    /**
     * Table tableId of the scene loadSceneData read: 6 and 7 by row index, 5, 8 and 9 in file
     * order, without the table field.
     */
    short[][] readSceneTable(int scene, int tableId) {
        Vector rows = new Vector();
        for (int i = 0; i < sceneRows.length; i++) {
            if (sceneRows[i][0] == tableId) {
                rows.addElement(sceneRows[i]);
            }
        }
        short[][] table = new short[rows.size()][];
        rows.copyInto(table);
        if (tableId == 6 || tableId == 7) {
            // Table 7 is full size (object ids 0..107): loadTool, loadDoor and loadDrop pass ids
            // up to 107 to Enemy2.loadFrame, which indexes sceneData by id.
            return byIndex(table, 1, tableId == 7 ? 108 : 0);
        }
        for (int i = 0; i < table.length; i++) {
            table[i] = tail(table[i], 1);
        }
        return table;
    }

    /**
     * Fills GameCanvas.sceneObjects with the object ids of the scene, and places the scene's
     * chests (table 5: x, y, width, height, heal %, as Bullet.levels) in the drop slots: a chest is
     * a drop (the chest image) that selectLevel turns into a heal box.
     */
    void loadSceneObjects() {
        int count = 0;
        for (int i = 0; i < sceneRows.length; i++) {
            if (sceneRows[i][0] == 1) {
                count += sceneRows[i].length - 1;
            }
        }
        GameCanvas.sceneObjects = new short[count];
        count = 0;
        for (int i = 0; i < sceneRows.length; i++) {
            if (sceneRows[i][0] == 1) {
                System.arraycopy(sceneRows[i], 1, GameCanvas.sceneObjects, count, sceneRows[i].length - 1);
                count += sceneRows[i].length - 1;
            }
        }
        Bullet.levels = readSceneTable(0, 5);
        for (int i = 0; i < Bullet.levels.length; i++) {
            GameCanvas.chestSlots[i].spawnAt(Bullet.levels[i][0], Bullet.levels[i][1], 0);
            GameCanvas.chestSlots[i].selectLevel(i);
        }
    }

    /**
     * Fills Actor.scripts from "script", a row per script id.
     */
    void loadSceneScript() {
        Actor.scripts = toBytes(byIndex(readNumbers("script"), 0, 0));
    }

    /**
     * Kind 1 (the only one callers pass): the hero of class `id`. Puts its sheet in images[0],
     * which Player.loadPlayer reads next, and loads the item and shop tables.
     */
    static void loadHeroData(int kind, int id) {
        if (kind == 1) {
            heroClass = id;
            images[0] = loadImage("hero" + id);
            itemTable = readNumbers("item");
            shopItems = toBytes(readNumbers("shop"));
        }
    }

    /**
     * The itemTable row whose kind (column 0) is `kind`, or -1.
     */
    static int findItemIndex(int kind) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Game menu (4) and shop grid (5, 8): digits in images[0], item icons in images[1] and the
     * panels in imgBg[0..6]; the shop also loads the item descriptions (text set 2).
     */
    void loadGameMenuResources(int n) {
        images[0] = loadImage("game_i0");
        images[1] = loadImage("game_i1");
        for (int i = 0; i < 7; i++) {
            imgBg[i] = loadImage("game_b" + i);
        }
        worldImages = false;
        if (n != 4) {
            loadTextSet(2);
        }
    }

    /**
     * Game menu pages: 0 the bag, which shows the item descriptions (text set 2), 1 the task page
     * with its panel imgBg[7].
     */
    void loadMenuPage(int n) {
        switch (n) {
            case 0:
                loadTextSet(2);
                break;
            case 1:
                imgBg[7] = loadImage("game_b7");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the sheet of actor resource `id`. `kind` is 2 for an npc and 3 for an enemy; both use
     * the same sheets.
     */
    static void loadActor(int kind, int id) {
        if (actorImages[id] == null) {
            actorImages[id] = loadImage("actor" + id);
        }
    }

    /**
     * Loads the sheet Pickup draws item `itemId` from.
     */
    static void loadPickupSheet(int itemId) {
        if (itemId > 119) {
            if (pickupImages[0] == null) {
                pickupImages[0] = loadImage("portal");
            }
        } else if (pickupImages[1] == null) {
            pickupImages[1] = loadImage("pickup");
        }
    }

    static boolean isSheetLoaded(int kind) {
        return sheetImages[kind] != null;
    }

    /**
     * The game has no music, so there is nothing to stop.
     */
    static void stopMusic() {
    }

    /**
     * Writes the game to the record store named slotName (one record): the map, the hero class,
     * the hero's name, position, direction and figures (the attack without its weapon, which
     * loadPlayer adds again), bag and equipment, the task states, the event, door and tool flags,
     * the locks, the kill count and the tips shown. Returns false when the store cannot be written.
     */
    static boolean saveRecord(String slotName) {
        Player world = GameCanvas.instance.world;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int[] figures = {mapId, Actor.heroClass, GameCanvas.heroType, world.getX(), world.getY(), world.direction,
                    world.level, world.exp, world.expToNext, world.hp, world.maxHp, world.baseMaxHp, world.mp,
                    world.maxMp, world.baseMaxMp, world.attack - itemTable[findItemIndex(world.equipment[0])][6],
                    world.defense, world.gold, Enemy.unlockCount};
            for (int i = 0; i < figures.length; i++) {
                out.writeInt(figures[i]);
            }
            out.writeUTF(world.name);
            for (int i = 0; i < world.bag.length; i++) {
                for (int j = 0; j < world.bag[i].length; j++) {
                    out.writeInt(world.bag[i][j]);
                }
            }
            byte[][] flags = savedFlags(world);
            for (int i = 0; i < flags.length; i++) {
                out.write(flags[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(slotName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back what saveRecord wrote. Returns false when the slot holds no record.
     */
    static boolean loadRecord(String slotName) {
        Player world = GameCanvas.instance.world;
        try {
            RecordStore store = RecordStore.openRecordStore(slotName, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            int[] figures = new int[19];
            for (int i = 0; i < figures.length; i++) {
                figures[i] = in.readInt();
            }
            mapId = figures[0];
            Actor.heroClass = figures[1];
            GameCanvas.heroType = figures[2];
            world.posX = figures[3];
            world.posY = figures[4];
            world.direction = (byte) figures[5];
            world.level = figures[6];
            world.exp = figures[7];
            world.expToNext = figures[8];
            world.hp = figures[9];
            world.maxHp = figures[10];
            world.baseMaxHp = figures[11];
            world.mp = figures[12];
            world.maxMp = figures[13];
            world.baseMaxMp = figures[14];
            world.attack = figures[15];
            world.defense = figures[16];
            world.gold = figures[17];
            Enemy.unlockCount = figures[18];
            world.name = in.readUTF();
            for (int i = 0; i < world.bag.length; i++) {
                for (int j = 0; j < world.bag[i].length; j++) {
                    world.bag[i][j] = in.readInt();
                }
            }
            byte[][] flags = savedFlags(world);
            for (int i = 0; i < flags.length; i++) {
                in.readFully(flags[i]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The flag arrays a record holds, in record order: what resetGame clears besides the hero.
     */
    static byte[][] savedFlags(Player world) {
        GameCanvas game = GameCanvas.instance;
        return new byte[][]{world.equipment, world.taskStates, Player.switchFlags, world.visited, Enemy2.pendingFlags,
                Enemy2.doneFlags, Bullet.spareFlags, game.itemUseState, game.tipShown};
    }
}
