/*
 * Runs the game's screens on one FullCanvas. A single thread repeats processInput, update, repaint
 * and serviceRepaints about every 60 ms, and each step dispatches on the static gameState and,
 * inside the world, on subState. A request for the world goes through STATE_LOADING: changeState
 * frees the old scene, and update switches over once hud.loadStep reaches 2. Scene content lives
 * in fixed pools of NPCs, enemies, items, beams, chests, shots, effects and sprites;
 * releaseSceneData marks them free and the load methods refill them from sceneTable, sceneObjects
 * and GameData.sceneData. Quest progress sits in world.taskStates (0 not started, 1 active, 2
 * done) and moves through taskTable when NPC messages open. Fields such as counter, animFrame and
 * auxCounter are reused by several screens, which reset them as they switch.
 */
package zenrevio;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas of the game: state machine, input handling and rendering.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
    Thread of the game
    */
    Thread gameThread;

    /**
    Font of the game
    */
    static Font font = Font.getFont(64, 0, 8);

    /**
    Line height of the font
    */
    static int lineHeight = font.getHeight() + 2;
    /**
     * Top-level game states. A request for STATE_WORLD passes through STATE_LOADING, the loading
     * screen. STATE_HERO_INFO and STATE_CUTSCENE are entered by direct assignment, not through
     * changeState.
     */
    static final byte STATE_LOGO = 0;
    static final byte STATE_MAIN_MENU = 1;
    static final byte STATE_WORLD = 2;
    static final byte STATE_LOADING = 3;
    static final byte STATE_4 = 4;
    static final byte STATE_CUTSCENE = 5;
    static final byte STATE_HERO_SELECT = 6;
    static final byte STATE_HERO_INFO = 7;
    static final byte STATE_SOUND_PROMPT = 9;
    static final byte STATE_GAME_TIP = 8;
    static final byte MENU_0 = 0;
    static final byte MENU_1 = 1;
    static final byte MENU_2 = 2;
    static final byte MENU_3 = 3;
    static final byte MENU_4 = 4;
    static final byte MENU_5 = 5;
    static final byte MENU_6 = 6;
    static final byte MENU_7 = 7;
    static final byte MENU_8 = 8;
    static final byte MENU_10 = 10;
    static final byte DIR_0 = 0;
    static final byte DIR_1 = 1;
    /**
    Key codes: [0] held, [1] pressed this frame, [2] pressed, [3] down
    */
    byte[] keyState = new byte[4];
    /**
     * Shared by all code through the static field. changeState only runs prepareState when the
     * current state is not STATE_LOADING.
     */
    static byte gameState;
    /**
     * State to switch to once loading finishes. update reads it while in STATE_LOADING.
     */
    byte pendingState;
    /**
    Keeps the game loop alive; false ends the thread.
    */
    boolean looping;

    /**If false then the game is paused.
     */
    public static boolean running;
    /**
    For generating the random number
    */
    static Random random = new Random();
    /**
    Canvas
    */
    public static GameCanvas instance;
    /**
     * Nine short-lived sprites. findFreeSprite claims a slot by setting drawn. Within this class,
     * drawn is cleared only when the pool is built and in releaseSceneData, so a claimed slot
     * stays taken until the scene is released.
     */
    static final Sprite[] spriteSlots = new Sprite[9];
    /**
     * Eleven pickups that loadBeams places from scene object ids 110 to 239. placed marks a live
     * slot; itemDelay 1 with placed false is the free state that releaseSceneData and loadBeams
     * restore.
     */
    static final Pickup[] beamSlots = new Pickup[11];
    /**
     * Ten tool slots that loadTool fills for item ids 7 to 31, with kind -1 marking a free slot.
     * Once Enemy2.doneFlags[index - 7] is set, the tool is no longer drawn and findToolAt skips
     * it.
     */
    static final Enemy2[] itemSlots = new Enemy2[10];
    /**
     * Twenty slots for drops and doors, with kind -1 marking a free slot. Doors are placed and
     * searched only in indexes 16 to 19, while findFreeDrop searches from 0. sortDrawOrder reads
     * kind to choose the draw layer, and the find*At methods use it to tell blocks (4), switches
     * (8) and traps (9) apart.
     */
    static final Enemy2[] itemSlots2 = new Enemy2[20];
    /**
     * Chests: those a scene places and those an enemy drops.
     */
    static final Bullet[] chestSlots = new Bullet[4];
    /**
     * Hero shots. Unlike chestSlots, these are switched with setActive/isActive.
     */
    static final Bullet[] bulletSlots2 = new Bullet[10];
    /**
     * Eleven effects, with finished marking a free slot. Since 11 % 4 = 3, findFreeEffect and the
     * sub state 0 update use only slots 0 to 2, and halo effects take slots 3 to 10.
     */
    static final Effect[] effectSlots = new Effect[11];
    /**
     * Define the world
     * @see Player
     */
    Player world = new Player(this);
    /**
     * Loader and drawing helper. Its loadStep reaches 2 when a scene has finished loading, and the
     * loading switch in update, drawWorld and drawShopMenu all wait for that value.
     */
    GameData hud = new GameData(this);
    /**
     * Define the npc
     * @see Npc
     */
    final Npc[] npcSlots = new Npc[7];
    /**
     * Define the enemy
     * @see Enemy
     */
    final Enemy[] enemySlots = new Enemy[11];
    /**
     * World sub state: 0 scripted scene, 1 message, 2 free play, 3 message inside a scripted
     * scene, 4 game menu, 5 and 8 shop grid, 7 shop menu, 10 portal choice. The code also sets it
     * to 1 or 8 when moving to the main menu or the game tip. A world request through changeState
     * sets it to 2 before enterWorld overwrites it.
     */
    static byte subState;
    /**
     * Set by startNewGame. drawFlash then draws sparks for 110 paints, clears this flag and sets
     * flashDone.
     */
    public boolean flashActive;
    public boolean flashDone;
    /**
     * Draw order entries: {kind, slot index, sort y}.
     */
    static final int[][] drawOrder = new int[30][3];
    /**
     * Number of rows that sortDrawOrder filled during this paint. drawActors and drawOcclusion
     * both read only the first drawCount rows, so drawOcclusion has to run after drawActors has
     * sorted.
     */
    int drawCount;
    /**
     * Background colour of the dialog: 14217464 for plain NPC talk, 16250574 when the message
     * starts or finishes a task.
     */
    int dialogColor = 14217464;
    /**
     * Starting value for altScroll; resetMenu copies it back.
     */
    int defaultScroll = -155;
    int altScroll = defaultScroll;
    /**
     * True while a message or tip is open. handleFieldInput then routes keys to
     * handleMessageInput, and drawWorld draws the message instead of the HUD.
     */
    public boolean showingMessage;
    /**
     * Static lock that updateWorld sets every frame in sub states 1 and 3 and closeMessage clears.
     * Like showingMessage, it sends input to the message handler.
     */
    public static boolean messageLocked;
    /**
     * Drawn over the tip image while the game tip is showing.
     */
    public Sprite tipSprite = new Sprite();
    /**
     * 4 shows the paged ending text and then returns to the main menu. 6 shows a two-choice box:
     * counter 0 reloads the hero and 1 goes to the main menu.
     */
    private byte cutsceneType;
    /**
     * Index into Player.questTexts of the tip on the loading screen. -1 means a new tip is picked,
     * and update resets the index to -1 each time loading ends.
     */
    byte loadingTipIndex;
    byte titleCounter;
    /**
     * Maps a message index to a text index for showMessage calls made without an NPC. showTip
     * passes 0 or 14, which select texts 80 and 96.
     */
    final byte[] messageIds = {80, 83, 83, 84, 85, 92, 87, 87, 90, 91, 92, 93, 93, 94, 96};
    /**
     * Up to four task indexes written by collectTasks, which returns how many it stored.
     */
    byte[] taskBuffer = new byte[4];
    final byte COUNT_TEN;
    final byte COUNT_FIVE;
    final byte BASE_ZERO;
    final byte BASE_ONE;
    /**
     * Counts logo frames; updateLogo leaves the logo when the count reaches 10. initMainMenu also
     * zeroes it.
     */
    int logoTimer;
    /**
     * Main menu screen: 0 logo image, 1 animated intro, 2 main list, 4 about, 5 help pages, 8
     * load-failure notice, 9 load slots. Screens 10, 11 and 12 are the pages drawn by
     * drawMoreGamesConfirm, drawExitConfirm and drawMoreGames.
     */
    byte menuScreen;
    final byte INDEX_1;
    final byte INDEX_2;
    final byte INDEX_3;
    final byte INDEX_4;
    final byte INDEX_5;
    final byte INDEX_6;
    final byte INDEX_7;
    final byte INDEX_8;
    final byte INDEX_9;
    final byte INDEX_10;
    final byte INDEX_11;
    final byte INDEX_12;
    /**
     * Short animation counter shared by the menu arrows, the blink of the ending prompt, the help
     * arrow and the hero dot on the mini map. releaseSceneData and several menu actions reset it.
     */
    byte animFrame;
    /**
     * Number of lines that fit on a help page: (208 - 10) / 15 = 13 at the fixed screen height.
     */
    byte visibleLines;
    /**
     * Text ids of the options. Entry 4 switches between 11 and 12 as sound goes off and on, in
     * step with systemMenuIds[1].
     */
    final byte[] optionTextIds;
    /**
     * Store the bounds of the text page.
     */
    static final int[] textBounds = new int[4];
    /**
     * Written when a help page is painted and read by the input handlers, so pressing down turns
     * the page only if the last paint reported more text.
     */
    static boolean hasMorePages;
    /**
     * Object ids of the current scene, read by loadNpcs, loadEnemies, loadBeams and loadItems. Ids
     * 110 to 239 are beams, ids from 300 are tools, doors and drops, and other ids are matched
     * against the first column of GameData.sceneData.
     */
    static short[] sceneObjects;
    final byte[] stepTable;
    /**
     * 1 or 3. showMessage and drawMessage act only in these modes, and mode 3 skips the task
     * lookups.
     */
    private int messageMode;
    /**
     * Slot of the NPC whose message is open. closeMessage hands messageArg back to that NPC
     * through setStateAndDir.
     */
    private int messageNpc;
    private int messageArg;
    /**
     * Text index of the open message, or -1 when none is open. showMessage starts a new NPC
     * message only while this is -1.
     */
    private int messageId;
    /**
     * Counts the paints of the spark flash, up to 110.
     */
    int flashTimer;
    /**
     * Height of the black bars in scripted scenes. It grows 3 px per paint up to 30 and goes back
     * to 0 when the HUD is drawn or in sub state 3.
     */
    int letterboxHeight;
    /**
     * uiTexts ids of the five game menu entries. Their order matches the cursor cases in
     * handleGameMenuInput, and the array length bounds the cursor.
     */
    final byte[] gameMenuIds;
    /**
     * Start value of the scrolling item text. Copies are drawn at copy * width - scrollX and
     * scrollX grows by 3 before each paint, so the first copy starts near x 152 and slides left.
     */
    int scrollStart;
    int scrollX;
    /**
     * Cursor restored on the game menu when the inventory is left with -7.
     */
    int savedCursor;
    /**
     * Bag index under the inventory cursor. Equipping, discarding and isEquipped also read it.
     */
    int selectedSlot;
    /**
     * Chosen entry of the three-item action row: 0 use or equip, 1 discard, 2 cancel.
     */
    int actionIndex;
    boolean auxFlag;
    boolean auxEnabled;
    boolean auxActive;
    /**
     * uiTexts ids of the system menu. Entry 1 switches between 11 and 12 with sound.
     */
    final byte[] systemMenuIds;
    /**
     * uiTexts ids of the four save slots. Load and save use uiTexts[menuCursor + 36], the same
     * texts, as record names.
     */
    final byte[] saveSlotIds;
    /**
     * Help text that initMainMenu loads and game menu page 8 shows.
     */
    String helpText;
    static final byte PAGE_1 = 1;
    static final byte PAGE_2 = 2;
    static final byte PAGE_3 = 3;
    static final byte PAGE_4 = 4;
    static final byte PAGE_5 = 5;
    static final byte PAGE_6 = 6;
    static final byte PAGE_7 = 7;
    static final byte PAGE_8 = 8;
    static final byte PAGE_9 = 9;
    static final byte PAGE_10 = 10;
    static final byte PAGE_12 = 12;
    static final byte PAGE_11 = 11;
    static final byte PAGE_13 = 13;
    static final byte PAGE_14 = 14;
    /**
     * Page of the in-game menu: 1 main list, 2 tasks, 3 system, 7 inventory, 8 help, 10 save done,
     * 12 save slots, 14 hero status.
     */
    static byte gameMenuPage;
    /**
     * Inventory mode: 4 action row, 5 item grid, 6 discard confirm, 13 teleport list. saveGame
     * sets it to 3 when saving fails.
     */
    static byte inventoryMode = 5;
    /**
     * Bound for cursor moves: the bag size in the grid and 3 in the action row.
     */
    int itemCount;
    /**
     * Shared static counter. It serves as the highlighted hero on hero select, the yes/no choice,
     * the teleport list index, the ring size on the mini map, the menu flash step and the intro
     * timer. Screens set it when they open, so a new use has to reset it the same way.
     */
    static volatile int counter;
    /**
     * Pose offset on hero select, cycling 0, 1, 2, -2, -1. Its absolute value picks the frame and
     * a negative value draws the highlighted hero flipped. The help page of the game menu reuses
     * it as a blink counter.
     */
    byte selectOffset;
    /**
     * Shop state: 0 browsing, 3 after addItem fails, 4 when gold is short of the price, 5 when
     * classMatches or usable is false, 6 yes/no confirm.
     */
    byte shopState;
    static final int KIND_0 = 0;
    static final int KIND_1 = 1;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    final byte[] shopTextIds;
    /**
     * Set true after each shop sale or purchase that changed the bag.
     */
    static boolean itemChanged;
    /**
     * Grid index under the shop cursor. updateShopSelection copies menuCursor into it every frame.
     */
    int selection;
    /**
     * Yes/no index of the shop confirm, with 0 meaning yes. drawWaveTitle also uses it as the
     * carry value when it shifts the wave rows.
     */
    int confirmIndex;
    /**
     * In the shop, the grid bound (the bag length, set by updateShopSelection). It is also the
     * pulse toggle of the arrow on the hero info page and the frame count of the title wave.
     */
    int auxCounter;
    /**
     * False when the selected shop weapon belongs to another hero class; checkHeroClass sets it by
     * comparing with heroType.
     */
    boolean classMatches;
    boolean usable;
    /**
     * True when the shop grid shows the bag for selling at half price. False when it shows
     * GameData.shopItems for buying.
     */
    boolean sellMode;
    /**
     * Cleared by enterScene. drawWorld draws the mini map only while it is true.
     */
    boolean showMiniMap;
    /**
     * Scale of the mini map; toMapPoint divides by the same 10.
     */
    static final int MAP_SCALE = 10;
    /**
     * Shared result of toMapPoint. Each call overwrites it, so callers read it before calling
     * again.
     */
    static int[] mapPoint = new int[2];
    /**
     * Counts frames in free play. When it passes 50 the hero regains 1% of maxHp and the count
     * restarts; on some of the frames in between the hero gains 1 mp.
     */
    volatile int regenTimer;
    /**
     * False while the dialog box shrinks after a message. handleFieldInput takes 5 px off
     * boxHeight per frame and sets this true once boxHeight goes below 0.
     */
    boolean dialogClosed;
    /**
     * Chosen hero class, 0 to 2. It indexes the 6-text blocks of Player.classTexts and the
     * 12-entry blocks of Player.rectTable, and sets the weapon range 40 + 4 * heroType.
     */
    static int heroType;
    /**
     * One flag per task row, set once findStartTask has reported the finished task to its giver.
     */
    byte[] taskShown;
    /**
     * Label position (x, y) of each of the three heroes on the select screen, indexed by counter *
     * 2.
     */
    short[] heroLabelPos;
    /**
     * Map id chosen for the portal. Npc.placeNames is read at portalTarget - 1, and
     * handlePortalInput moves the hero to (portalX, portalY).
     */
    static int portalTarget;
    static int portalX;
    static int portalY;
    /**
     * Four colours for drawBox, outermost ring first.
     */
    int[] boxColors;
    /**
     * One row per scene: [0] map id, [1] task made active on entry, [3] tileset id, [6] and [7]
     * start position of the hero, [10] task finished on entry. From [11] come the group ids that
     * loadNpcs and loadEnemies match against the first column of Actor.npcTable and
     * Actor.eventTable. A -1 in [1] or [10] means no task.
     */
    static final short[][] sceneTable = {{38, 16, 38, 0, 0, 0, 100, 180, 38, 1, -1, 21, 22, 23, 24, 0, 10, 11, 12, 13},
            {2, -1, 2, 1, 0, 0, 150, 20, 2, 1, -1, 25, 35, 36, 1, 14, 19, 20},
            {14, -1, 14, 2, 0, 0, 0, 297, 14, 1, 3, 37, 39, 40, 41, 42, 2, 21, 23, 24, 25, 26},
            {37, -1, 0, 3, 0, 0, 240, 245, 0, 1, -1, 38, 31, 32, 33, 34, 3, 22, 15, 16, 17, 18},
            {48, 1, 48, 4, 0, 0, 125, 210, 48, 1, -1, 26, 27, 4, 27, 28},
            {20, 8, 1, 5, 0, 0, 110, 410, 20, 1, 7, 28, 5, 29}, {26, 10, 26, 6, 0, 0, 5, 138, 26, 1, 9, 43, 6, 30},
            {30, 12, 30, 7, 0, 0, 140, 200, 30, 1, 11, 29, 7, 31}, {31, 15, 31, 8, 0, 0, 160, 150, 31, 1, 14, 8},
            {8, 4, 13, 9, 0, 0, 136, 333, 8, 1, 3, 30, 9, 32}};
    static final byte[][] frameGroups = {{0}, {1, 2}, {3, 4}, {5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14, 15, 16},
            {17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {27}, {31, 32, 33, 34, 35, 36, 37}, {38}, {39, 40, 41, 42},
            {43, 44, 45}, {46, 47}, {48, 49}, {50}, {51, 52}, {53, 54, 55, 56}, {57, 58, 59, 60, 61}, {62, 63, 64},
            {65, 66, 67, 68}, {69, 70}, {71, 72}, {73, 74, 75, 76, 77}, {78}, {79}, {80}, {81, 82, 83}, {84, 85},
            {86, 87}, {88}, {89, 90, 91, 92, 93, 94, 95, 96, 97, 98}, {99}, {105}, {106, 107}, {108, 109, 110, 111},
            {112}, {113, 114}, {115, 116, 117}, {118, 119}, {120}, {121, 122}, {123, 124}, {125}, {-127}, {-126},
            {-125}, {100}, {101}, {102}, {103}, {104}, {126, 127}};
    /**
     * Six groups of four values. They are passed, together with markerSequence and one row of
     * markerAnimations, to the sprite that marks task givers.
     */
    static final byte[] markerFrames = {32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 10, 16, 74, 0, 10, 16, 84, 0, 10, 16, 94, 0, 10, 16};
    static final byte[][] markerSequence = {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}};
    /**
     * Row 0 animates the marker for a task not yet taken, row 1 the marker for an active task.
     */
    static final byte[][] markerAnimations = {{3, 3, 5, 5}, {4, 4, 6, 6}, {1, 1, 2, 2}};
    /**
     * Records that sound was on when the canvas was hidden, so resuming can turn it back on.
     */
    public boolean soundWasOn;
    /**
     * Width of the loading bar fill, 0 to 100 in steps of 10. update leaves STATE_LOADING only
     * while this is 0 or has reached 100.
     */
    int loadProgress;
    /**
     * Six background colours cycled by the main menu screens.
     */
    int[] flashColors;
    /**
     * First line and line spacing of the three text lines in drawMoreGames.
     */
    int moreGamesY;
    int moreGamesSpacing;
    int confirmSpacing;
    /**
     * Texts of the confirm pages: 0 to 2 on drawMoreGames, 3 to 5 on drawExitConfirm, 6 and 7 the
     * buttons of drawMoreGames, 8 to 11 on drawMoreGamesConfirm.
     */
    String[] exitTexts;
    /**
     * Counts paints of the game tip; the tip stays on screen while the count is 40 or less.
     */
    int tipTimer;
    /**
     * Map ids offered by the teleport list, indexed by counter together with teleportPositions.
     */
    short[] teleportMaps;
    short[][] teleportPositions;
    /**
     * Coin animation step, from 0 to 3 * coinDelay; coinStep * 2 / coinDelay indexes coinRegions.
     */
    int coinStep;
    int coinDelay;
    /**
     * Pairs of (x, width) into the coin strip, one pair per animation step.
     */
    byte[] coinRegions;
    /**
     * Cursor animation frame cycling 0 to 3, reset to 0 when a select or confirm screen changes.
     */
    int cursorFrame;
    /**
     * One-time map tip flags, indexed as tipForMap assigns them. They are cleared on a new game.
     */
    byte[] tipShown;
    boolean dialogActive;
    /**
     * Item use state: 1 used, 0 unused.
     */
    public byte[] itemUseState;
    /**
     * One row per task, and the row index is the index into world.taskStates. [1] is the start
     * condition for isTaskAvailable and [2] the finish condition for completeTaskCondition, -1
     * meaning none. [3] is the NPC type that gives the task and [4] the type that completes it.
     * [5] is the start message, [6] the finish message and [7] the message while active.
     */
    private final byte[][] taskTable;
    /**
     * Resting offsets of the title wave. They are copied into waveOffsets when hero select opens
     * or is returned to.
     */
    byte[] waveBase;
    /**
     * Current x offsets of the title image, indexed by image row. drawWaveTitle shifts them down
     * one row per paint.
     */
    byte[] waveOffsets;

    /**
     * Marks the tasks a scene closes and opens. The task in column 10 moves from active (1) to
     * done (2), and the task in column 1 moves from not started (0) to active; tasks in other
     * states are left alone. Scene 5, for example, finishes task 7 if it is active and starts task
     * 8 if it is new.
     */
    void unlockSceneTasks(int scene) {
        byte startTask = (byte) sceneTable[scene][1];
        byte finishTask = (byte) sceneTable[scene][10];
        if (finishTask != -1 && world.taskStates[finishTask] == 1) {
            world.taskStates[finishTask] = 2;
        }
        if (startTask != -1 && world.taskStates[startTask] == 0) {
            world.taskStates[startTask] = 1;
        }
    }

    /**
     * Builds the canvas and stores it in instance, fixes the screen at 208 by 208, prepares the
     * logo, fills the object pools, makes the canvas current and starts the game thread. The
     * thread starts last, so its first frame already sees the built pools.
     */
    public GameCanvas() {
        COUNT_TEN = 10;
        COUNT_FIVE = 5;
        BASE_ZERO = 0;
        BASE_ONE = 1;
        INDEX_1 = 1;
        INDEX_2 = 2;
        INDEX_3 = 3;
        INDEX_4 = 4;
        INDEX_5 = 5;
        INDEX_6 = 6;
        INDEX_7 = 7;
        INDEX_8 = 8;
        INDEX_9 = 9;
        INDEX_10 = 10;
        INDEX_11 = 11;
        INDEX_12 = 12;
        optionTextIds = new byte[]{19, 20, 21, 22, 12, 13};
        stepTable = new byte[]{5, 6, 7, 8, 9, 5, 5, 5, 5, 5, 5, 5, 5};
        messageMode = 1;
        messageId = -1;
        letterboxHeight = 0;
        gameMenuIds = new byte[]{2, 57, 3, 5, 49};
        scrollStart = -155;
        scrollX = scrollStart;
        savedCursor = 0;
        selectedSlot = 0;
        actionIndex = 0;
        auxEnabled = true;
        systemMenuIds = new byte[]{10, 4, 13};
        saveSlotIds = new byte[]{36, 37, 38, 39};
        itemCount = 0;
        shopState = 0;
        shopTextIds = new byte[]{27, 28};
        selection = 0;
        confirmIndex = 0;
        classMatches = true;
        usable = true;
        sellMode = true;
        dialogClosed = true;
        // 17 flags, indexed in findStartTask by taskTable row.
        taskShown = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        heroLabelPos = new short[]{82, 88, 42, 132, 125, 132};
        boxColors = new int[]{5917250, 7562066, 8680291, 3617326};
        soundWasOn = false;
        loadProgress = 0;
        flashColors = new int[]{16777215, 13814727, 9999496, 5853772, 9999504, 13814727};
        moreGamesY = 75;
        moreGamesSpacing = 20;
        confirmSpacing = 25;
        exitTexts = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                "wap.gamesite.example", "\u5426", "\u662f", "\u786e\u8ba4\u9000\u51fa", "\u786e\u8ba4", "\u9000\u51fa",
                "\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                "\u786e\u5b9a", "\u8fd4\u56de"};
        tipTimer = 1;
        teleportMaps = new short[]{1, 2, 3, 4, 5, 6};
        // Five positions for the teleport list. The list keeps counter between 0 and 4, and each
        // row pairs with teleportMaps at the same index.
        teleportPositions = new short[][]{{140, 250}, {200, 150}, {200, 150}, {150, 290}, {301, 210}};
        coinStep = 0;
        coinDelay = 1;
        // Four (x, width) pairs for coin steps 0 to 3.
        coinRegions = new byte[]{0, 13, 13, 8, 21, 5, 13, 8};
        cursorFrame = 0;
        tipShown = new byte[7];
        itemUseState = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        taskTable = new byte[][]{{0, -1, 0, 3, -1, 6, 7, 7, 1, -1}, {1, 1, 1, 21, 21, 8, 10, 9, -1, -1},
                {2, 2, -1, 21, 14, 10, 82, 11, -1, -1}, {3, 3, 2, 14, 14, 12, 81, 13, -1, -1},
                {4, 4, 3, 14, 21, 14, 81, 15, -1, -1}, {5, 5, 4, 21, 21, 16, 81, 17, -1, -1},
                {6, 6, 5, 21, 15, 18, 82, 19, -1, -1}, {7, 7, 6, 15, 15, 20, 80, 21, -1, -1},
                {8, 8, 7, 29, 29, 81, 24, 24, -1, -1}, {9, 9, 8, 14, 14, 25, 80, 26, -1, -1},
                {10, 9, 8, 14, 14, 25, 26, 25, -1, -1}, {11, 10, 9, 15, 15, 28, 30, 29, -1, -1},
                {12, 11, 10, 15, 15, 28, 28, 28, -1, -1}, {13, 12, 11, 15, 15, 29, 30, 29, -1, -1}};
        // Offsets rise from 0 to 6 and fall back, one per image row, giving the title a single
        // bulge.
        waveBase = new byte[]{0, 1, 2, 3, 4, 5, 6, 6, 5, 4, 3, 2, 1, 0};
        waveOffsets = new byte[waveBase.length];
        instance = this;
        // Width and height are fixed at 208 rather than read from the canvas, and the layout
        // numbers throughout assume this size.
        GameData.screenWidth = 208;
        GameData.screenHeight = 208;
        looping = true;
        running = true;
        // gameState still holds its static default 0 here, which is not STATE_LOADING, so the logo
        // state is prepared normally.
        changeState(STATE_LOGO);
        // Pools are built after the logo state has been prepared and before the thread runs.
        charArg_init();
        Display.getDisplay(ARPGmidlet.instance).setCurrent(this);
        instance.startThread();
    }

    /**Initialize the characters and effects.
    */
    void charArg_init() {
        // NPC and enemy pools belong to this instance and are always rebuilt. Of the static pools,
        // chests, beams and shots are rebuilt each time, while effects, sprites and both item
        // pools keep any object already in a slot.
        for (int i1 = 0; i1 < npcSlots.length; i1++) {
            npcSlots[i1] = new Npc(this);
        }
        for (int i1 = 0; i1 < enemySlots.length; i1++) {
            enemySlots[i1] = new Enemy(this);
        }
        for (int i1 = 0; i1 < chestSlots.length; i1++) {
            chestSlots[i1] = new Bullet(this);
            chestSlots[i1].visible = false;
        }
        for (int i1 = 0; i1 < beamSlots.length; i1++) {
            beamSlots[i1] = new Pickup();
        }
        for (int i1 = 0; i1 < effectSlots.length; i1++) {
            if (effectSlots[i1] == null) {
                effectSlots[i1] = new Effect(this);
                // New effects start finished, so findFreeEffect treats them as free.
                effectSlots[i1].finished = true;
            }
        }
        for (int i1 = 0; i1 < spriteSlots.length; i1++) {
            if (spriteSlots[i1] == null) {
                spriteSlots[i1] = new Sprite();
                // drawn false is the free mark that findFreeSprite looks for.
                spriteSlots[i1].drawn = false;
            }
        }
        for (int i1 = 0; i1 < itemSlots2.length; i1++) {
            if (itemSlots2[i1] == null) {
                // Kind -1 is the free mark that findFreeDrop, findFreeTool and findFreeDoor look
                // for.
                itemSlots2[i1] = new Enemy2(-1);
            }
        }
        for (int i1 = 0; i1 < itemSlots.length; i1++) {
            if (itemSlots[i1] == null) {
                itemSlots[i1] = new Enemy2(-1);
            }
        }
        for (int i1 = 0; i1 < bulletSlots2.length; i1++) {
            bulletSlots2[i1] = new Bullet(this);
            // Inactive shots are free for findFreeShot.
            bulletSlots2[i1].setActive(false);
        }
        for (int i1 = 0; i1 < tipShown.length; i1++) {
            tipShown[i1] = 0;
        }
    }

    /**
     * Requests the world and sets its sub state. changeState sets subState to 2 when the load
     * starts, so setSubState has to follow it for the requested mode to survive. update later
     * leaves STATE_LOADING without touching subState.
     */
    void enterWorld(byte mode) {
        changeState(STATE_WORLD);
        setSubState(mode);
    }

    /**
     * Stores the sub state. Only modes 4, 5, 7, 8 and 10 run prepareSubState to load resources or
     * reset state; other modes take effect at once.
     */
    void setSubState(byte mode) {
        subState = mode;
        switch (mode) {
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
                prepareSubState(mode);
                break;
            default:
                break;
        }
    }

    /**
     * While loading (STATE_LOADING), the requested state is switched in directly after stopping
     * music, without prepareState, which ran when the load began. A STATE_WORLD request releases
     * the scene, prepares the world view and shows the loading screen until update sees the load
     * finish. Requests for states 3, 4 and 7 are ignored.
     */
    void changeState(byte next) {
        if (gameState == STATE_LOADING) {
            GameData.stopMusic();
            gameState = next;
        } else {
            switch (next) {
                // These states need no loading screen: they switch at once and run their own
                // preparation.
                case STATE_LOGO:
                case STATE_MAIN_MENU:
                case STATE_CUTSCENE:
                case STATE_HERO_SELECT:
                case STATE_GAME_TIP:
                case STATE_SOUND_PROMPT:
                    gameState = next;
                    prepareState(gameState);
                    break;
                case STATE_WORLD:
                    // pendingState keeps the target for update, and loadStep 0 restarts the load.
                    // The old scene is freed before prepareState(next) centres the view and loads
                    // the world images for sub state 2.
                    pendingState = next;
                    gameState = STATE_LOADING;
                    subState = 2;
                    hud.loadStep = 0;
                    releaseScene();
                    prepareState(next);
                    break;
                default:
                    break;
            }
        }
    }

    /**Load the vars of the sub state of the world.
     * @param mode the sub state
    */
    public void prepareSubState(int mode) {
        // 4 opens the game menu, 5 and 8 load the shop grid resources for buying or selling, 7
        // loads the images of the shop menu, and 10 resets the portal choice to its first option.
        switch (mode) {
            case 4:
                initGameMenu();
                break;
            case 5:
            case 8:
                hud.loadGameMenuResources(mode);
                break;
            case 7:
                hud.loadImages(7);
                break;
            case 10:
                counter = 0;
                break;
            default:
                break;
        }
    }

    /**Load the vars of the game state.
     */
    public void prepareState(int state) {
        // Game tip and sound prompt do no loading here; they draw from GameData.logoImages.
        switch (state) {
            case STATE_LOGO:
                initLogo();
                GameData.loadLogo();
                break;
            case STATE_MAIN_MENU:
                initMainMenu();
                break;
            case STATE_WORLD:
                initWorldView(GameData.mapId);
                break;
            case STATE_CUTSCENE:
                counter = 0;
                break;
            case STATE_HERO_SELECT:
                initHeroSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the select screen and restarts the title wave from waveBase, so every visit starts
     * with the same wave shape.
     */
    void initHeroSelect() {
        GameData.loadHeroSelect();
        counter = 0;
        System.arraycopy(waveBase, 0, waveOffsets, 0, waveBase.length);
    }

    /**Release vars when entering the world.
     */
    void releaseScene() {
        // Frees the scene data and then asks for a garbage collection before new data is loaded.
        releaseSceneData();
        System.gc();
    }

    /**Initialize thread of the game.
    */
    void startThread() {
        // Creates the thread on first use. Calling this again on the same, already started thread
        // would throw IllegalThreadStateException from Thread.start.
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    /**
     * Called by the platform when the canvas leaves the screen. It pauses the game, turns sound
     * off while remembering it was on, sets both sound labels to id 11 and clears every key slot,
     * so no stale press is seen after resuming.
     */
    public void hideNotify() {
        if (GameData.soundOn) {
            optionTextIds[4] = 11;
            systemMenuIds[1] = 11;
            GameData.soundOn = false;
            soundWasOn = true;
        }
        keyState[2] = keyState[3] = keyState[1] = keyState[0] = 0;
        running = false;
    }

    /**
     * Latches the key both as this frame's press (slot 2) and as the held key (slot 3).
     */
    public void keyPressed(int keyCode) {
        keyState[2] = keyState[3] = (byte) keyCode;
    }

    /**
     * Clears only the held key. A press latched in keyState[2] stays until processInput takes it,
     * so a tap shorter than a frame is still seen once.
     */
    public void keyReleased(int keyCode) {
        keyState[3] = 0;
    }

    /**
     * Runs once per frame on the game thread. It moves the latched press into slot 1 and clears
     * the latch, so a press is handled in one frame only, and copies the held key into slot 0. Key
     * codes follow FullCanvas and Canvas: -1 up, -2 down, -3 left, -4 right, -5 select, -6 and -7
     * the left and right soft keys, 53 the 5 key and 35 the # key. Paused frames consume presses
     * too, which is how update sees the 5 key that resumes.
     */
    public void processInput() {
        keyState[1] = keyState[2];
        keyState[0] = keyState[3];
        keyState[2] = 0;
        if (running) {
            switch (gameState) {
                case STATE_MAIN_MENU:
                    handleMainMenuInput(keyState[1]);
                    break;
                case STATE_WORLD:
                    handleWorldInput(keyState[0], keyState[1]);
                    break;
                case STATE_HERO_SELECT:
                    handleHeroSelectInput(keyState[1]);
                    break;
                case STATE_HERO_INFO:
                    handleHeroConfirmInput(keyState[1]);
                    break;
                case STATE_SOUND_PROMPT:
                    handleSoundPromptInput(keyState[1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**Process the input while in the world.
     */
    public void handleWorldInput(int heldKey, int pressedKey) {
        // Sub states 0 to 3 and 10 go to the field handler, which forwards to the message handler
        // while one is open. The portal choice in sub state 10 is read separately by updateWorld
        // through handlePortalInput.
        switch (subState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 10:
                handleFieldInput(heldKey, pressedKey);
                break;
            case 4:
                handleGameMenuInput(pressedKey);
                break;
            case 5:
            case 8:
                handleShopInput(pressedKey);
                break;
            case 7:
                // Shop menu with three entries: 0 opens the grid for buying, 1 opens it for
                // selling, and 2 or -7 leave. Leaving drops the shop texts, reloads the scene
                // texts, and falls back to text set 1 if that leaves none.
                switch (pressedKey) {
                    case -7:
                        resetShop();
                        GameData.loadTexts(GameData.currentTextSet, 2);
                        if (GameData.texts == null) {
                            GameData.loadTextSet(1);
                        }
                        setSubState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (GameData.menuCursor) {
                            case 0:
                                setSubState((byte) 5);
                                sellMode = false;
                                break;
                            case 1:
                                setSubState((byte) 8);
                                sellMode = true;
                                break;
                            case 2:
                                resetShop();
                                GameData.loadTexts(GameData.currentTextSet, 2);
                                if (GameData.texts == null) {
                                    GameData.loadTextSet(1);
                                }
                                setSubState((byte) 2);
                                break;
                            default:
                                break;
                        }
                        // Reset so the next screen opens on its first entry.
                        GameData.menuCursor = 0;
                        break;
                    case -2:
                        GameData.cursorNext(2, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, 2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**Updates the current game state once per frame.
     */
    public void update() {
        // Exceptions from any state are caught and printed, so one failing frame does not stop the
        // game loop.
        try {
            if (running) {
                switch (gameState) {
                    case STATE_LOGO:
                        updateLogo();
                        break;
                    case STATE_MAIN_MENU:
                        updateMainMenu();
                        break;
                    case STATE_WORLD:
                        updateWorld();
                        break;
                    case STATE_LOADING:
                        // loadProgress 0 means no bar was drawn, as in sub state 0, so the switch
                        // happens as soon as loading ends. Otherwise the bar must first reach 100.
                        if (hud.loadStep == 2 && (loadProgress == 0 || loadProgress >= 100)) {
                            loadProgress = 0;
                            changeState(pendingState);
                            loadingTipIndex = -1;
                        }
                        break;
                    case STATE_CUTSCENE:
                        updateCutscene();
                        break;
                    case STATE_HERO_SELECT:
                        // Hero select animation: cursorFrame cycles 0 to 3 each frame, and every
                        // fifth frame selectOffset steps 0, 1, 2, -2, -1, 0 to change the pose of
                        // the highlighted hero.
                        cursorFrame = cursorFrame == 3 ? 0 : cursorFrame + 1;
                        selection++;
                        if (selection == 5) {
                            selectOffset = (byte) (selectOffset >= 2 ? -2 : selectOffset + 1);
                            selection = 0;
                        }
                        updateWave();
                        break;
                    case STATE_GAME_TIP:
                        // The game tip no longer needs the logo and sound prompt images, so they
                        // are dropped each frame.
                        GameData.logoImages[0] = null;
                        GameData.logoImages[1] = null;
                        break;
                    default:
                        break;
                }
            } else if (keyState[1] == 53) {
                running = true;
                if (subState == 4) {
                    resetMenu();
                    enterWorld((byte) 2);
                }
                if (soundWasOn) {
                    GameData.soundOn = true;
                    if (GameData.musicPaused) {
                        GameData.musicPaused = false;
                    }
                    optionTextIds[4] = 12;
                    systemMenuIds[1] = 12;
                    soundWasOn = false;
                }
            }
        } catch (Exception e1) {
            System.out.println("update :" + e1);
        }
    }

    /**Process the input of the hero selection.
     */
    void handleHeroSelectInput(int key) {
        // counter is the highlighted hero, 0 to 2, and the arrows wrap: -4 from 0 goes to 2 and -3
        // from 2 goes to 0. Confirming stores the hero in heroType and then reuses counter as the
        // yes/no choice of the info page, so it is reset to 0.
        switch (key) {
            case -7:
                selectOffset = 0;
                changeState(STATE_MAIN_MENU);
                subState = 1;
                menuScreen = 2;
                auxCounter = 0;
                confirmIndex = 0;
                GameData.menuCursor = 0;
                cursorFrame = 0;
                selection = 0;
                counter = 0;
                break;
            case -6:
            case -5:
            case 53:
                selectOffset = 0;
                gameState = STATE_HERO_INFO;
                heroType = counter;
                auxCounter = 0;
                confirmIndex = 0;
                GameData.menuCursor = 0;
                cursorFrame = 0;
                selection = 0;
                counter = 0;
                break;
            case -4:
                counter = counter > 0 ? --counter : 2;
                selectOffset = 0;
                break;
            case -3:
                counter = counter < 2 ? ++counter : 0;
                selectOffset = 0;
                break;
            default:
                break;
        }
    }

    /**Process the input of the hero confirmation.
     */
    void handleHeroConfirmInput(int key) {
        // counter 0 means yes and 1 means no; either side arrow toggles it. Yes starts the game
        // with heroType. No and -7 go back to the select screen and restart the title wave.
        switch (key) {
            case -7:
                gameState = STATE_HERO_SELECT;
                cursorFrame = 0;
                selection = 0;
                counter = 0;
                System.arraycopy(waveBase, 0, waveOffsets, 0, waveBase.length);
                break;
            case -6:
            case -5:
            case 53:
                if (counter == 0) {
                    startNewGame(heroType);
                } else {
                    System.arraycopy(waveBase, 0, waveOffsets, 0, waveBase.length);
                    gameState = STATE_HERO_SELECT;
                }
                cursorFrame = 0;
                selection = 0;
                counter = 0;
                break;
            case -4:
            case -3:
                counter = counter == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**Starts a new game once the hero is chosen.
     * @param heroClass the class of the chosen hero
    */
    void startNewGame(int heroClass) {
        // Clears the stats, gives the hero the starting weapon of its class and loads scene 3. The
        // weapon kind is 20 + 4 * heroType + 20, for example 48 for hero 2, which is the first
        // kind in the class range that drawGameMenu and drawHeroStatus expect.
        flashActive = true;
        GameData.newGameFlag = true;
        world.resetStats();
        byte weapon = (byte) (20 + heroType * 4);
        world.equipment[0] = (byte) (weapon + 20);
        Actor.heroClass = heroClass;
        GameData.loadHeroData(1, heroClass);
        world.loadPlayer(GameData.uiTexts[23], 31, 158, 2, 1, 500, 1, 10, 0, 0, 0, 50, 100);
        releaseScene();
        // Scene 3 takes map, position and tileset from its sceneTable row and enters sub state 0
        // through the loading screen.
        enterScene(3);
    }

    /**Draws the whole game.
     * @param g graphics
     */
    protected void paint(Graphics g) {
        // When paused, draws a plain panel with uiTexts 40 and 41 centred instead of the current
        // state. Errors are caught and printed, so painting never throws to the platform.
        try {
            g.setFont(font);
            if (running) {
                switch (gameState) {
                    case STATE_LOGO:
                        drawLogo(g);
                        break;
                    case STATE_MAIN_MENU:
                        drawMainMenu(g);
                        // The main menu reloads text set 4 if its texts were released.
                        if (GameData.texts == null) {
                            GameData.loadTextSet(4);
                        }
                        break;
                    case STATE_WORLD:
                        drawWorld(g);
                        break;
                    case STATE_LOADING:
                        drawLoading(g);
                        break;
                    case STATE_CUTSCENE:
                        drawCutscene(g);
                        break;
                    case STATE_HERO_SELECT:
                        drawHeroSelect(g);
                        break;
                    case STATE_HERO_INFO:
                        drawHeroInfo(g);
                        break;
                    case STATE_GAME_TIP:
                        drawGameTip(g);
                        break;
                    case STATE_SOUND_PROMPT:
                        // The sound prompt is drawn over the logo screen.
                        drawLogo(g);
                        drawSoundPrompt(g);
                        break;
                    default:
                        break;
                }
            } else {
                g.setColor(14217464);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                GameData.drawOutlinedText(g, GameData.uiTexts[40], (GameData.screenWidth - font.stringWidth(GameData.uiTexts[40])) / 2, GameData.screenHeight / 2 - 10, 20, GameData.menuTextColor, GameData.menuOutlineColor);
                GameData.drawOutlinedText(g, GameData.uiTexts[41], (GameData.screenWidth - font.stringWidth(GameData.uiTexts[41])) / 2, GameData.screenHeight / 2 + 5, 20, GameData.menuTextColor, GameData.menuOutlineColor);
            }
        } catch (Exception e) {
            System.out.println("paint err :" + e);
        }
    }

    /**
     * Each hero owns 12 entries of Player.rectTable (the first four are its portrait rectangle)
     * and 6 entries of Player.classTexts: name, class, three stat lines and a description. The
     * yes/no arrow sits at x = 46 + 42 * counter and pulses by toggling auxCounter every paint.
     */
    private void drawHeroInfo(Graphics g) {
        try {
            g.drawImage(GameData.imgBg[0], 0, 0, 20);
            g.drawImage(GameData.images[3], 15, 18, 20);
            GameData.drawMirrored(g, GameData.images[3].getWidth() + 11, 18, GameData.images[3].getWidth(), GameData.images[3].getHeight(), 0, GameData.images[3]);
            short frameX = Player.rectTable[heroType * 12];
            short frameY = Player.rectTable[heroType * 12 + 1];
            short frameWidth = Player.rectTable[heroType * 12 + 2];
            short frameHeight = Player.rectTable[heroType * 12 + 3];
            GameData.drawRegion(g, frameX, frameY, frameWidth, frameHeight, 30, 32, GameData.imgBg[2]);
            GameData.drawMirrored(g, GameData.imgBg[1].getWidth() + 7, 115, GameData.imgBg[1].getWidth(), GameData.imgBg[1].getHeight(), 0, GameData.imgBg[1]);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(GameData.imgBg[1], 7, 115, 20);
            GameData.drawShadowText(g, Player.classTexts[heroType * 6], 28, 76, 20, 6513507, 16777215);
            GameData.drawShadowText(g, GameData.uiTexts[26], 80, 23, 20, 6513507, 16777215);
            GameData.drawShadowText(g, GameData.uiTexts[27], 80, 42, 20, 6513507, 16777215);
            GameData.drawShadowText(g, Player.classTexts[heroType * 6 + 1], 120, 23, 20, 6513507, 16777215);
            GameData.drawShadowText(g, GameData.uiTexts[52], 16, 95, 20, 6513507, 16777215);
            for (int i1 = 0; i1 < 3; i1++) {
                GameData.drawShadowText(g, Player.classTexts[heroType * 6 + 2 + i1], 120, 42 + 19 * i1, 20, 6513507, 16777215);
            }
            GameData.drawWrappedText(g, Player.classTexts[heroType * 6 + 5], 17, 124, 20, 6513507, 16777215, GameData.screenWidth - 30);
            GameData.drawShadowText(g, GameData.uiTexts[70], 57, 185, 20, 6436877, 16777215);
            GameData.drawShadowText(g, GameData.uiTexts[71], 99, 185, 20, 6436877, 16777215);
            auxCounter = auxCounter == 0 ? 1 : 0;
            g.setColor(0);
            g.fillTriangle(46 + 42 * counter - auxCounter, 186 - auxCounter, 52 + 42 * counter + auxCounter, 191, 46 + 42 * counter - auxCounter, 195 + auxCounter);
            g.setColor(16777215);
            g.fillTriangle(47 + 42 * counter - auxCounter, 187 - auxCounter, 51 + 42 * counter + auxCounter, 191, 47 + 42 * counter - auxCounter, 194 + auxCounter);
        } catch (Exception e3) {
            System.out.println("ex = " + e3);
        }
    }

    /**
     * Each hero has three frames of four shorts in Player.rectTable, chosen by |selectOffset| * 4 + hero
     * * 12. The draw offset index hero * 10 + offset * 2 + 4 maps offsets -2..2 onto entries 0..9
     * of that hero's ten Player.pointTable entries.
     */
    void drawHeroSelect(Graphics gr) {
        // Draws the background, the title wave, the label of the highlighted hero and all three
        // heroes. Only the highlighted hero moves with selectOffset; the others use offset 0.
        try {
            gr.drawImage(GameData.imgBg[0], 0, 0, 20);
            // The fourth background image is tiled four times down the screen.
            for (int i1 = 0; i1 < 4; i1++) {
                gr.drawImage(GameData.imgBg[3], 0, GameData.imgBg[3].getHeight() * i1, 20);
            }
            gr.drawImage(GameData.images[0], 0, 0, 20);
            GameData.drawMirrored(gr, GameData.images[0].getWidth(), 0, GameData.images[0].getWidth(), GameData.images[0].getHeight(), 0, GameData.images[0]);
            GameData.drawFrame(gr, heroLabelPos[counter * 2], heroLabelPos[counter * 2 + 1], 16, 12, cursorFrame, GameData.images[2]);
            gr.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            GameData.drawShadowText(gr, Player.classTexts[counter * 6], heroLabelPos[counter * 2] - 2, heroLabelPos[counter * 2 + 1] - 20, 20, 6436877, 16777215);
            drawWaveTitle(gr, GameData.images[1]);
            for (int i1 = 0; i1 < 3; i1++) {
                int[] frame = new int[6];
                byte offset = 0;
                if (i1 == counter) {
                    offset = selectOffset;
                }
                for (int i2 = 0; i2 < 4; i2++) {
                    frame[i2] = Player.rectTable[Math.abs(offset) * 4 + i1 * 12 + i2];
                }
                frame[4] = Player.pointTable[i1 * 10 + offset * 2 + 4];
                frame[5] = Player.pointTable[i1 * 10 + offset * 2 + 5];
                if (selectOffset < 0 && i1 == counter) {
                    GameData.drawRegionFlipped(gr, frame[0], frame[1], frame[2], frame[3], frame[4], frame[5], GameData.imgBg[2]);
                } else {
                    GameData.drawRegion(gr, frame[0], frame[1], frame[2], frame[3], frame[4], frame[5], GameData.imgBg[2]);
                }
            }
        } catch (Exception ex) {
            System.out.println("ex= " + ex);
        }
    }

    /**
     * Sets STATE_CUTSCENE directly, bypassing changeState, and loads text set 1 for the cutscene.
     */
    void startCutscene(byte type) {
        // Drops the current texts and loads set 1; counter 0 makes the first choice active for
        // type 6.
        GameData.texts = null;
        GameData.loadTextSet(1);
        counter = 0;
        gameState = STATE_CUTSCENE;
        this.cutsceneType = type;
    }

    /**Updates what happens during cutscenes
     */
    void updateCutscene() {
        // Type 4 is the paged ending and type 6 the retry box; other types do nothing per frame.
        switch (cutsceneType) {
            case 4:
                if (keyState[1] != 0) {
                    // Any key first opens the box fully. Later keys turn pages once
                    // GameData.pageReady allows it, and only 5 or -6 on the last page leave.
                    if (GameData.boxHeight < GameData.screenHeight - 6) {
                        GameData.boxHeight = GameData.screenHeight - 6;
                        break;
                    }
                    if (GameData.page < GameData.lastPage) {
                        if (GameData.pageReady) {
                            GameData.page++;
                            GameData.pageLine = 0;
                            keyState[1] = 0;
                            GameData.pageReady = false;
                        }
                        break;
                    }
                    if (GameData.page == GameData.lastPage && (keyState[1] == 53 || keyState[1] == -6) && GameData.pageReady) {
                        GameData.pageReady = false;
                        changeState(STATE_MAIN_MENU);
                        subState = 1;
                        menuScreen = 2;
                        GameData.page = 0;
                        GameData.pageLine = 0;
                        GameData.menuCursor = 0;
                        resetGame();
                    }
                }
                break;
            case 6:
                // The box grows 10 px per frame until it reaches screenHeight - 6: from 0 it takes
                // 20 steps to reach 200 and then snaps to 202.
                GameData.boxHeight = GameData.boxHeight >= GameData.screenHeight - 11 ? GameData.screenHeight - 6 : GameData.boxHeight + 10;
                switch (keyState[1]) {
                    case -6:
                    case -5:
                    case 53:
                        if (GameData.boxHeight >= GameData.screenHeight - 6) {
                            if (counter == 0) {
                                // Retry reloads the hero with its current position, level and
                                // stats, passing attack minus the weapon's column 6 bonus. It then
                                // releases the scene and returns to free play through the loading
                                // screen.
                                GameData.loadHeroData(1, Actor.heroClass);
                                world.loadPlayer(GameData.uiTexts[23], world.getX(), world.getY(), world.direction, world.level, world.maxHp,
                                        world.attack - GameData.itemTable[GameData.findItemIndex(world.equipment[0])][6], world.defense, 0, 0, 0, world.maxMp, world.gold);
                                GameData.boxHeight = 0;
                                releaseScene();
                                enterWorld((byte) 2);
                            } else if (counter == 1) {
                                GameData.boxHeight = 0;
                                changeState(STATE_MAIN_MENU);
                                subState = 1;
                                menuScreen = 2;
                                resetGame();
                            }
                            counter = 0;
                            GameData.menuCursor = 0;
                        }
                        return;
                    case -2:
                    case -1:
                        if (GameData.boxHeight < GameData.screenHeight - 6) {
                            GameData.boxHeight = GameData.screenHeight - 6;
                            return;
                        }
                        counter = counter == 0 ? 1 : 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sub state 0 shows two fixed lines. Other sub states show the active task, or a random tip
     * when none is active, plus the loading bar. The bar image is loaded on the first paint that
     * needs it, so the bar starts one paint later.
     */
    void drawLoading(Graphics gr) {
        try {
            gr.setColor(0);
            gr.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            if (subState == 0) {
                GameData.drawOutlinedText(gr, GameData.uiTexts[45], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 20, 17, GameData.menuOutlineColor, GameData.menuTextColor);
                GameData.drawOutlinedText(gr, GameData.uiTexts[42], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17, GameData.menuOutlineColor, GameData.menuTextColor);
            } else {
                int task = findActiveTask();
                int shown = 0;
                if (task > -1) {
                    GameData.drawOutlinedText(gr, GameData.uiTexts[44], 88, shown * 15 + 79, 17, GameData.menuOutlineColor, GameData.menuTextColor);
                    GameData.drawOutlinedText(gr, Player.questTexts[task], 88, shown * 15 + 99, 17, GameData.menuOutlineColor, GameData.menuTextColor);
                    shown++;
                }
                if (shown == 0) {
                    if (loadingTipIndex == -1) {
                        // A tip is chosen once per load and kept until update resets the index to
                        // -1.
                        loadingTipIndex = (byte) GameData.random(51, 54);
                    }
                    GameData.drawOutlinedText(gr, Player.questTexts[loadingTipIndex], 88, 99, 17, GameData.menuOutlineColor, GameData.menuTextColor);
                }
                GameData.drawOutlinedText(gr, GameData.uiTexts[42], GameData.screenWidth >> 1, GameData.screenHeight - 55, 17, GameData.menuOutlineColor, GameData.menuTextColor);
                if (GameData.images[3] != null) {
                    drawLoadingBar(gr);
                } else {
                    GameData.images[3] = Image.createImage(GameData.openResource(2, "s2"));
                }
            }
        } catch (Exception Err) {
            System.out.println("draw_loading err  = " + Err);
        }
    }

    /**
     * Draws the bar frame as two mirrored halves, then fills a 100 by 4 px area row by row in
     * three shades of red. Each paint adds 10 px up to 100, so a full bar takes ten paints, which
     * update waits for.
     */
    public void drawLoadingBar(Graphics g) {
        GameData.drawRegion(g, 0, 0, GameData.images[3].getWidth(), GameData.images[3].getHeight(), 31 + GameData.images[3].getWidth(), GameData.screenHeight - 35, GameData.images[3]);
        GameData.drawRegionFlipped(g, 0, 0, GameData.images[3].getWidth(), GameData.images[3].getHeight(), 31, GameData.screenHeight - 35, GameData.images[3]);
        g.setClip(38, GameData.screenHeight - 18 - 15, 100, 4);
        g.setColor(13369344);
        g.fillRect(38, GameData.screenHeight - 18 - 15, loadProgress, 1);
        g.fillRect(38, GameData.screenHeight - 15 - 15, loadProgress, 1);
        g.setColor(15619396);
        g.fillRect(38, GameData.screenHeight - 17 - 15, loadProgress, 1);
        g.setColor(11141120);
        g.fillRect(38, GameData.screenHeight - 16 - 15, loadProgress, 1);
        if (loadProgress < 100) {
            loadProgress += 10;
        }
    }

    /**
     * Type 6 draws the two choices once the box is fully open and highlights the one at counter.
     * Type 4 draws the ending text in pages, with a title and a blinking prompt on the last page.
     */
    void drawCutscene(Graphics gr) {
        try {
            if (cutsceneType == 6) {
                int width = GameData.screenWidth - 4;
                drawBox(gr, 2, 3, width, GameData.boxHeight, boxColors);
                if (GameData.boxHeight == GameData.screenHeight - 6) {
                    GameData.drawShadowText(gr, GameData.uiTexts[48], GameData.screenWidth >> 1, 40, 17, 16773020, 12400681);
                    gr.setColor(16760369);
                    gr.drawString(GameData.uiTexts[49], GameData.screenWidth >> 1, 110, 17);
                    gr.drawString(GameData.uiTexts[35], GameData.screenWidth >> 1, 130, 17);
                    if (counter == 0) {
                        GameData.drawShadowText(gr, GameData.uiTexts[49], GameData.screenWidth >> 1, 110, 17, 15705682, 12400681);
                    } else if (counter == 1) {
                        GameData.drawShadowText(gr, GameData.uiTexts[35], GameData.screenWidth >> 1, 130, 17, 15705682, 12400681);
                    }
                }
            } else if (cutsceneType == 4) {
                drawBox(gr, 2, 3, GameData.screenWidth - 4, GameData.boxHeight, boxColors);
                GameData.drawPagedText(gr, GameData.texts[86], 10, 30, (GameData.screenHeight - 30) / 20, GameData.screenHeight - 6);
                gr.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                gr.setColor(16760832);
                gr.drawString(GameData.uiTexts[50], GameData.screenWidth >> 1, 5, 17);
                // animFrame cycles 0 to 5 and the prompt is hidden only at 0, so it is off one
                // paint in six.
                animFrame = (byte) (animFrame != 5 ? animFrame + 1 : 0);
                if (animFrame != 0 && GameData.page == GameData.lastPage) {
                    GameData.drawOutlinedText(gr, GameData.uiTexts[51], GameData.screenWidth >> 1, GameData.screenHeight - 15, 17, GameData.tipTextColor, GameData.tipOutlineColor);
                }
            }
        } catch (Exception e1) {
            System.out.println(" draw game over err : " + e1);
        }
    }

    /**Run the game.
     */
    public void run() {
        // The loop ends when looping becomes false, and the MIDlet then exits. An exception ends
        // the thread after printing it.
        try {
            while (looping) {
                long lLastTime = System.currentTimeMillis();
                processInput();
                update();
                this.repaint();
                this.serviceRepaints();
                // Sleep the rest of the 60 ms frame and yield to other threads
                long lTimePassed = System.currentTimeMillis() - lLastTime;
                // A 25 ms frame, for example, yields and then sleeps 35 ms. A frame of 60 ms or
                // more still sleeps 2 ms so other threads can run.
                if (lTimePassed < 60L) {
                    Thread.yield();
                    Thread.sleep(60L - lTimePassed);
                } else {
                    Thread.sleep(2L);
                }
            }
            ARPGmidlet.exit();
        } catch (Exception e) {
            System.err.println("run error:" + e);
        }
    }

    /**Release vars when showing the logo.
     */
    void initLogo() {
        // Loads the first text set and zeroes the logo counters.
        GameData.loadTexts(-1, 0);
        titleCounter = 0;
        logoTimer = 0;
    }

    /**Counts the logo frames and then shows the game tip.
     */
    void updateLogo() {
        // On the eleventh frame (logoTimer 10) it switches to the game tip; the timer keeps
        // counting, but the state has already changed.
        if (logoTimer == 10) {
            System.out.println("11111111111111111111111111111111");
            changeState(STATE_GAME_TIP);
            subState = 8;
        }
        logoTimer++;
    }

    /**Draws the logo screen.
    */
    void drawLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Only menuScreen 0 draws the logo, centred at (104, 104) with anchor 3, which is HCENTER
        // combined with VCENTER.
        if (menuScreen == 0) {
            g.drawImage(GameData.logoImages[0], 104, 104, 3);
        }
    }

    /**Initialize resource of the main menu.
     */
    void initMainMenu() {
        // Opens the main list (screen 2) with the help text from texts[0]. The page bounds are
        // inset 8 px, with a width two characters short of the screen and a height two font
        // heights short.
        GameData.loadTexts(0, 1);
        menuScreen = 2;
        helpText = GameData.texts[0];
        counter = 10;
        logoTimer = 0;
        GameData.menuCursor = 0;
        textBounds[0] = 8;
        textBounds[1] = 8;
        textBounds[2] = GameData.screenWidth - 2 * font.stringWidth("\u5b59");
        textBounds[3] = GameData.screenHeight - 2 * font.getHeight();
        visibleLines = (byte) ((GameData.screenHeight - 10) / 15);
    }

    /**
     * Per screen: 1 skips the intro on any key, 2 is the main list, 4 and 5 are about and help, 8
     * is the load-failure notice, 9 the load slots and 10 to 12 the confirm pages. Leaving a sub
     * screen puts the cursor back on the list entry that opened it.
     */
    void handleMainMenuInput(int key) {
        switch (menuScreen) {
            case 1:
                if (key != 0) {
                    menuScreen = 2;
                    counter = 0;
                }
                break;
            case 2:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // Cursor 0 new game, 1 load, 2 games confirm (screen 10), 3 help, 4 about,
                        // 5 exit confirm (screen 11).
                        animFrame = 0;
                        counter = 0;
                        switch (GameData.menuCursor) {
                            case 0:
                                releaseScene();
                                changeState(STATE_HERO_SELECT);
                                break;
                            case 1:
                                releaseScene();
                                menuScreen = 9;
                                GameData.menuCursor = 0;
                                break;
                            case 2:
                                menuScreen = 10;
                                break;
                            case 3:
                                menuScreen = 5;
                                GameData.menuCursor = 0;
                                break;
                            case 4:
                                menuScreen = 4;
                                GameData.menuCursor = 0;
                                break;
                            case 5:
                                menuScreen = 11;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        GameData.cursorNext(5, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, 5);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 5:
                switch (key) {
                    case -7:
                        animFrame = 0;
                        // Returning from help (5) puts the cursor on entry 3, and returning from
                        // about (4) on entry 4.
                        if (menuScreen == 5) {
                            GameData.menuCursor = 3;
                        } else {
                            GameData.menuCursor = 4;
                        }
                        menuScreen = 2;
                        break;
                    case -2:
                        // On the help page the cursor is the page number. Down advances only while
                        // the last paint reported more text.
                        GameData.menuCursor = hasMorePages ? ++GameData.menuCursor : GameData.menuCursor;
                        break;
                    case -1:
                        GameData.menuCursor = GameData.menuCursor > 0 ? --GameData.menuCursor : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (key == -7) {
                    menuScreen = 2;
                    GameData.menuCursor = 1;
                }
                break;
            case 9:
                switch (key) {
                    case -7:
                        menuScreen = 2;
                        GameData.menuCursor = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Slot names come from uiTexts 36 to 39. If loading fails, loadGame shows
                        // screen 8.
                        loadGame(GameData.uiTexts[GameData.menuCursor + 36]);
                        break;
                    case -2:
                        GameData.cursorNext(saveSlotIds.length - 1, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, saveSlotIds.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (key) {
                    case -7:
                        GameData.menuCursor = 2;
                        menuScreen = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        openMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (key) {
                    case -7:
                        // -7 on the exit confirm goes on to screen 12, where another -7 exits.
                        menuScreen = 12;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameData.menuCursor = 5;
                        menuScreen = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (key) {
                    case -7:
                        exitGame();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        openMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**Update the fade.
     */
    void updateMainMenu() {
        // Only the intro screen advances by itself, after 110 frames.
        switch (menuScreen) {
            case 1:
                counter++;
                if (counter >= 110) {
                    menuScreen = 2;
                    counter = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm page for leaving to the games page: two coloured buttons in the bottom corners and
     * two text lines at y 80 and 105 (i * 25 - 120 for i 8 and 9).
     */
    private void drawMoreGamesConfirm(Graphics g) {
        drawConfirmBackground(g);
        g.setColor(39219);
        g.fillRect(5, 183, 44, 22);
        g.setColor(15270413);
        g.fillRect(GameData.screenWidth - 49, 183, 44, 22);
        g.setColor(16777215);
        for (int i = 8; i < 10; i++) {
            g.drawString(exitTexts[i], GameData.screenWidth / 2, i * confirmSpacing - 120, 17);
        }
        g.drawString(exitTexts[10], 13, GameData.screenHeight - 22, 20);
        g.drawString(exitTexts[11], GameData.screenWidth - 43, GameData.screenHeight - 22, 20);
    }

    /**
     * Exit confirm with two corner buttons and a centred question.
     */
    private void drawExitConfirm(Graphics g) {
        drawConfirmBackground(g);
        g.setColor(39219);
        g.fillRect(5, 183, 44, 22);
        g.setColor(15270413);
        g.fillRect(GameData.screenWidth - 49, 183, 44, 22);
        g.setColor(16777215);
        g.drawString(exitTexts[3], 20, GameData.screenHeight - 22, 20);
        g.drawString(exitTexts[4], GameData.screenWidth - 36, GameData.screenHeight - 22, 20);
        g.drawString(exitTexts[5], GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
    }

    /**
     * Same button layout as the confirm pages with the colours swapped, and three lines at y 75,
     * 95 and 115.
     */
    public void drawMoreGames(Graphics g) {
        drawConfirmBackground(g);
        g.setColor(15270413);
        g.fillRect(5, 183, 44, 22);
        g.setColor(39219);
        g.fillRect(GameData.screenWidth - 49, 183, 44, 22);
        g.setColor(16777215);
        for (int a = 0; a < 3; a++) {
            g.drawString(exitTexts[a], GameData.screenWidth / 2, moreGamesY + a * moreGamesSpacing, 17);
        }
        g.drawString(exitTexts[6], 13, GameData.screenHeight - 22, 20);
        g.drawString(exitTexts[7], GameData.screenWidth - 43, GameData.screenHeight - 22, 20);
    }

    public void drawConfirmBackground(Graphics g) {
        // Resets the clip to the origin, keeping the current clip size, before drawing the
        // full-screen background image.
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(GameData.logoImages[3], 0, 0, 20);
    }

    void drawGameTip(Graphics g) {
        // debug records the last step reached, so the error message shows where drawing failed.
        int debug = 0;
        try {
            debug = 1;
            tipTimer++;
            debug = 2;
            // For the first 40 counts the tip image and tipSprite are shown. After that music is
            // unpaused and the main menu opens; the switch happens in paint, not in update.
            if (tipTimer <= 40) {
                debug = 3;
                g.drawImage(GameData.logoImages[2], 0, 0, 20);
                debug = 4;
                tipSprite.drawParts(g);
                debug = 5;
            } else {
                if (GameData.soundOn) {
                    debug = 7;
                    if (GameData.tipImage != null) {
                        debug = 8;
                        GameData.tipImage = null;
                        debug = 9;
                    }
                    debug = 10;
                }
                GameData.musicPaused = false;
                debug = 11;
                changeState(STATE_MAIN_MENU);
                debug = 12;
                subState = 1;
                debug = 13;
            }
        } catch (Exception e) {
            System.out.println(" drawGameTip1 er  = " + e + "    debug = " + debug + "TemplogoImage[2] = " + GameData.logoImages[2]);
        }
    }

    /**
     * The prompt image sits at y 150, below the logo.
     */
    void drawSoundPrompt(Graphics g) {
        g.drawImage(GameData.logoImages[1], 0, 150, 20);
    }

    /**
     * Stops the game loop, so run exits the MIDlet at the end of the frame. Sound is turned off
     * and its labels set to 11 first.
     */
    void exitGame() {
        looping = false;
        if (GameData.soundOn) {
            GameData.soundOn = false;
            optionTextIds[4] = 11;
            systemMenuIds[1] = 11;
        }
    }

    /**
     * First asks the platform to open the games page, ignoring any failure, then ends the loop
     * through exitGame.
     */
    void openMoreGames() {
        for (int i3 = 0; i3 < 2; i3++) {
            if (i3 == 0) {
                try {
                    ((MIDlet) ARPGmidlet.instance).platformRequest("http://portal.example/wap/s.do?j=3channel");
                } catch (Exception ex) {}
            } else {
                exitGame();
            }
        }
    }

    /**
     * -7 turns sound off and -6 or -5 turns it on. Both drop the logo images and move on to the
     * game tip.
     */
    void handleSoundPromptInput(int key) {
        switch (key) {
            case -7:
                GameData.soundOn = false;
                changeState(STATE_GAME_TIP);
                subState = 8;
                GameData.logoImages[0] = null;
                GameData.logoImages[1] = null;
                break;
            case -6:
            case -5:
                changeState(STATE_GAME_TIP);
                subState = 8;
                GameData.logoImages[0] = null;
                GameData.logoImages[1] = null;
                GameData.soundOn = true;
                break;
            default:
                break;
        }
    }

    /**Draws the flashing intro of the main menu.
     * @param g graphics
     */
    public void drawMenuIntro(Graphics g) {
        // Intro animation driven by counter: the background cycles six colours and the title three
        // frames. Up to 19 the picture shows frame 3, from 20 to 39 it shows frames 3 down to 0
        // ((39 - counter) / 5), and from 40 the menu rows slide in.
        g.setColor(flashColors[counter % 6]);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        GameData.drawFrame(g, 110, 31, 80, 33, counter % 3, GameData.images[3]);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(GameData.images[0], 0, 0, 20);
        if (counter < 20) {
            GameData.drawFrame(g, 63, 72, 80, 88, 3, GameData.images[1]);
        } else if (counter < 40) {
            GameData.drawFrame(g, 63, 72, 80, 88, (39 - counter) / 5, GameData.images[1]);
        } else {
            // Rows are drawn from the bottom up. Row a keeps moving while counter - 40 < a * 12
            // and then rests at y 110 + 13 * a. counter also gets one extra step when divisible by
            // three, so the slide runs faster than one step per frame.
            for (int a = 5; a >= 0; a--) {
                if (counter % 3 == 0) {
                    counter++;
                }
                if (counter - 40 < a * 12) {
                    if (GameData.soundOn && a == 3) {
                        GameData.drawRegion(g, 0, 84, 66, 12, 71, 129 + counter * 13 - 4 - 15, GameData.images[2]);
                    } else {
                        GameData.drawRegion(g, 0, a * 12, 66, 12, 71, 125 + counter - 40 - 15, GameData.images[2]);
                    }
                } else {
                    GameData.drawRegion(g, 0, a * 12, 66, 12, 71, 129 + a * 13 - 4 - 15, GameData.images[2]);
                }
            }
        }
    }

    /**Draws the main menu.
     * @param g graphics
     */
    void drawMainMenu(Graphics g) {
        g.setFont(font);
        switch (menuScreen) {
            case 1:
                drawMenuIntro(g);
                break;
            case 2: {
                // counter cycles 0 to 5. It picks the background colour and, halved, the title
                // frame 0 to 2.
                counter = counter == 5 ? 0 : counter + 1;
                if (counter > 5) {
                    counter = 0;
                }
                g.setColor(flashColors[counter % 6]);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                GameData.drawFrame(g, 110, 31, 80, 33, counter / 2, GameData.images[3]);
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.drawImage(GameData.images[0], 0, 0, 20);
                g.drawImage(GameData.images[1], 0, 83, 20);
                // The left half of the picture is mirrored onto the right half at x 104.
                GameData.drawRegionFlipped(g, 0, 0, 104, 208, 104, 83, GameData.images[1]);
                g.setClip(0, 0, 208, 208);
                g.drawImage(GameData.imgBg[1], 98, 78, 20);
                for (int a = 5; a >= 0; a--) {
                    GameData.drawRegion(g, 0, a * 12, 66, 12, 71, 129 + a * 13 - 4 - 15, GameData.images[2]);
                }
                animFrame = (byte) (animFrame >= 3 ? 0 : animFrame + 1);
                // Two animated arrows flank the current row: the left one at x 70 - 2 * cursor,
                // the right one at 127 + 2 * cursor, both at y 111 + 13 * cursor, one pixel below
                // the row.
                GameData.drawFrame(g, 54 - 2 * GameData.menuCursor + 16, 130 + 13 * GameData.menuCursor - 4 - 15, 9, 9, animFrame, GameData.imgBg[0]);
                GameData.drawFrame(g, 111 + 2 * GameData.menuCursor + 16, 130 + 13 * GameData.menuCursor - 4 - 15, 9, 9, animFrame, GameData.imgBg[0]);
                break;
            }
            case 4:
            case 5: {
                int i = 0;
                try {
                    // i records the last step reached for the error message.
                    GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                    i = 1;
                    if (menuScreen == 5) {
                        i = 2;
                        String text = GameData.texts[0];
                        i = 3;
                        hasMorePages = GameData.drawTextPage(g, textBounds, text, GameData.menuCursor);
                        i = 4;
                        if (hasMorePages) {
                            i = 5;
                            GameData.drawMoreArrow(g, GameData.screenWidth / 2 - 5, GameData.screenHeight - 8, 20592);
                            i = 6;
                            animFrame = (byte) (animFrame != 5 ? animFrame + 1 : 0);
                            i = 7;
                        }
                        i = 8;
                        GameData.drawOutlinedText(g, GameData.uiTexts[9], GameData.screenWidth - 40, GameData.screenHeight - 20, 20, GameData.menuTextColor, GameData.menuOutlineColor);
                        i = 9;
                        break;
                    }
                    if (menuScreen == 4) {
                        i = 10;
                        GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                        i = 11;
                        g.drawString("\u6e38\u620f\u5173\u4e8e", GameData.screenWidth >> 1, 10, 17);
                        i = 12;
                        for (int a = 0; a < GameData.aboutLines.length; a++) {
                            i = 13;
                            g.drawString(GameData.aboutLines[a], GameData.screenWidth >> 1, 40 + a * 25, 17);
                            i = 14;
                        }
                        i = 15;
                        GameData.drawOutlinedText(g, GameData.uiTexts[9], GameData.screenWidth - 40, GameData.screenHeight - 20, 20, GameData.menuTextColor, GameData.menuOutlineColor);
                        i = 16;
                    }
                    break;
                } catch (Exception e) {
                    System.out.println("-------->" + e + i);
                    break;
                }
            }
            case 8:
                GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                GameData.drawOutlinedText(g, GameData.uiTexts[25], GameData.screenWidth / 2, GameData.screenHeight / 2, 17, GameData.menuTextColor, GameData.menuOutlineColor);
                GameData.drawOutlinedText(g, GameData.uiTexts[9], GameData.screenWidth - 40, GameData.screenHeight - font.getHeight() - 5, 20, GameData.menuTextColor, GameData.menuOutlineColor);
                break;
            case 9:
                GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                for (int a = 0; a < saveSlotIds.length; a++) {
                    g.setColor(0);
                    // Each slot label is drawn twice: in black, then one pixel lower right in the
                    // highlight or plain colour. The shift binds looser than the minus, so the
                    // block is centred as (screenHeight - imageHeight) >> 1.
                    g.drawString(GameData.uiTexts[saveSlotIds[a]], 88, a * 25 + (GameData.screenHeight - GameData.images[0].getHeight() >> 1) + 40, 17);
                    if (GameData.menuCursor == a) {
                        g.setColor(14274627);
                    } else {
                        g.setColor(13873798);
                    }
                    g.drawString(GameData.uiTexts[saveSlotIds[a]], 89, a * 25 + (GameData.screenHeight - GameData.images[0].getHeight() >> 1) + 41, 17);
                }
                GameData.drawFrame(g, (GameData.screenWidth - GameData.images[0].getWidth() * 2 >> 1) + 30,
                        GameData.menuCursor * 18 + (GameData.screenHeight - GameData.images[0].getHeight() >> 1) + 60, 16, 16, 4, GameData.iconImages[0]);
                break;
            case 10:
                drawMoreGamesConfirm(g);
                break;
            case 11:
                drawExitConfirm(g);
                break;
            case 12:
                drawMoreGames(g);
                break;
            default:
                break;
        }
    }

    /**Prepares the in-game menu.
    */
    void initGameMenu() {
        // Loads the menu images, resets every cursor and page, opens page 1 and sets the sound
        // label to match the current sound state.
        hud.loadGameMenuResources(4);
        GameData.menuCursor = 0;
        GameData.page = 0;
        actionIndex = 0;
        GameData.pageLine = 0;
        selectedSlot = 0;
        gameMenuPage = 1;
        if (GameData.soundOn) {
            systemMenuIds[1] = 12;
        } else {
            systemMenuIds[1] = 11;
        }
    }

    /**Resets the cursors of the in-game menu.
     */
    void resetMenu() {
        // Drops the texts and resets the cursors and scroll positions. Callers that return to the
        // world reload the texts afterwards.
        GameData.texts = null;
        GameData.page = 0;
        GameData.pageLine = 0;
        scrollX = scrollStart;
        GameData.menuCursor = 0;
        selectedSlot = 0;
        actionIndex = 0;
        altScroll = defaultScroll;
    }

    /**Applies the stat changes of an equipped item.
     * @param slot 0 for attack, 1 for defense
     * @param item the new item
     * @param previous the replaced item or -1
     */
    void applyEquipStats(int slot, int item, int previous) {
        // Column 6 of itemTable is a flat bonus to attack (slot 0) or defence (slot 1); columns 7
        // and 8 are percentages of baseMaxHp and baseMaxMp. When an item is replaced, only the
        // difference is applied: swapping a column 7 value of 10 for 20 with baseMaxHp 500 adds 10
        // * 500 / 100 = 50 to maxHp.
        int value = 0;
        if (slot == 0) {
            value = world.attack;
        } else if (slot == 1) {
            value = world.defense;
        }
        int result;
        if (previous != -1) {
            result = value + (GameData.itemTable[item][6] - GameData.itemTable[previous][6]);
            world.maxHp += (GameData.itemTable[item][7] - GameData.itemTable[previous][7]) * world.baseMaxHp / 100;
            world.maxMp += (GameData.itemTable[item][8] - GameData.itemTable[previous][8]) * world.baseMaxMp / 100;
        } else {
            result = value + GameData.itemTable[item][6];
            world.maxHp += GameData.itemTable[item][7] * world.baseMaxHp / 100;
            world.maxMp += GameData.itemTable[item][8] * world.baseMaxMp / 100;
        }
        if (slot == 0) {
            world.attack = result;
        } else if (slot == 1) {
            world.defense = result;
        }
    }

    /**
     * Switches the inventory mode and moves the cursor, which each mode reads differently: as a
     * grid cell or as an action.
     */
    void setInventoryMode(int cursor, byte mode) {
        inventoryMode = mode;
        GameData.menuCursor = cursor;
    }

    /**Process input of the in-game menu.
     */
    void handleGameMenuInput(int key) {
        // Page 1 cursor: 0 inventory (page 7), 1 status (14), 2 tasks (2), 3 system (3), 4 back to
        // free play. -7 also goes back, reloading the scene texts with text set 1 as fallback.
        switch (gameMenuPage) {
            case 1:
                switch (key) {
                    case -7:
                        resetMenu();
                        GameData.loadTexts(GameData.currentTextSet, 2);
                        if (GameData.texts == null) {
                            GameData.loadTextSet(1);
                        }
                        setSubState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (GameData.menuCursor) {
                            case 0:
                                resetMenu();
                                gameMenuPage = 7;
                                hud.loadMenuPage(0);
                                break;
                            case 1:
                                gameMenuPage = 14;
                                break;
                            case 2:
                                gameMenuPage = 2;
                                hud.loadMenuPage(1);
                                break;
                            case 3:
                                gameMenuPage = 3;
                                break;
                            case 4:
                                resetMenu();
                                GameData.loadTexts(GameData.currentTextSet, 2);
                                if (GameData.texts == null) {
                                    GameData.loadTextSet(1);
                                }
                                setSubState((byte) 2);
                                break;
                            default:
                                break;
                        }
                        GameData.menuCursor = 0;
                        break;
                    case -2:
                        GameData.cursorNext(gameMenuIds.length - 1, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, gameMenuIds.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (key == -7) {
                    resetMenu();
                    gameMenuPage = 1;
                    GameData.menuCursor = 0;
                }
                break;
            case 3:
                switch (key) {
                    case -7:
                        resetMenu();
                        gameMenuPage = 1;
                        GameData.menuCursor = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // System page cursor: 0 save slots (page 12), 1 help (page 8), 2 quit to
                        // the main menu after resetting the game.
                        switch (GameData.menuCursor) {
                            case 0:
                                gameMenuPage = 12;
                                break;
                            case 1:
                                gameMenuPage = 8;
                                GameData.menuCursor = 0;
                                break;
                            case 2:
                                resetGame();
                                changeState(STATE_MAIN_MENU);
                                subState = 1;
                                menuScreen = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                        GameData.cursorNext(systemMenuIds.length - 1, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, systemMenuIds.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                handleInventoryInput(key);
                break;
            case 8:
                switch (key) {
                    case -7:
                        resetMenu();
                        gameMenuPage = 3;
                        GameData.menuCursor = 0;
                        break;
                    case -2:
                        // Same paging rule as the help page of the main menu.
                        GameData.menuCursor = hasMorePages ? ++GameData.menuCursor : GameData.menuCursor;
                        break;
                    case -1:
                        GameData.menuCursor = GameData.menuCursor > 0 ? --GameData.menuCursor : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                if (key != 0) {
                    gameMenuPage = 3;
                }
                break;
            case 12:
                switch (key) {
                    case -7:
                        resetMenu();
                        gameMenuPage = 3;
                        GameData.menuCursor = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // On success the save-done notice (page 10) waits for any key.
                        saveGame(GameData.uiTexts[GameData.menuCursor + 36]);
                        break;
                    case -2:
                        GameData.cursorNext(saveSlotIds.length - 1, 0);
                        break;
                    case -1:
                        GameData.cursorPrevious(0, saveSlotIds.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (key == -7) {
                    gameMenuPage = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 5 moves over a five-column grid of the bag, mode 4 is the action row, 6 confirms a
     * discard and 13 is the teleport list.
     */
    void handleInventoryInput(int key) {
        switch (inventoryMode) {
            case 4:
                handleItemActionInput(key);
                break;
            case 5:
                // Left and right step one cell. Down moves a row only if a full row remains below
                // (with 20 slots, cursor 14 goes to 19 and 15 stays), and up moves only from the
                // second row. Each move restarts the text scroll.
                itemCount = world.bag.length;
                switch (key) {
                    case -7:
                        gameMenuPage = 1;
                        GameData.menuCursor = savedCursor;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (world.bag[selectedSlot][0] != -1) {
                            selectedSlot = GameData.menuCursor;
                            // The action row opens on the last chosen action.
                            setInventoryMode(actionIndex, (byte) 4);
                        }
                        break;
                    case -4:
                        GameData.cursorNext(itemCount - 1, 0);
                        selectedSlot = GameData.menuCursor;
                        scrollX = scrollStart;
                        break;
                    case -3:
                        GameData.cursorPrevious(0, itemCount - 1);
                        selectedSlot = GameData.menuCursor;
                        scrollX = scrollStart;
                        break;
                    case -2:
                        if (GameData.menuCursor < itemCount - 5) {
                            GameData.menuCursor += 5;
                        }
                        selectedSlot = GameData.menuCursor;
                        scrollX = scrollStart;
                        break;
                    case -1:
                        if (GameData.menuCursor >= 5) {
                            GameData.menuCursor -= 5;
                        }
                        selectedSlot = GameData.menuCursor;
                        scrollX = scrollStart;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -7:
                        setInventoryMode(selectedSlot, (byte) 5);
                        break;
                    case -6:
                        // Equipped items are never discarded; the grid opens again either way.
                        if (!isEquipped(selectedSlot)) {
                            world.removeItem(selectedSlot);
                        }
                        setInventoryMode(selectedSlot, (byte) 5);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (key) {
                    case -7:
                        setInventoryMode(selectedSlot, (byte) 5);
                        break;
                    case -6:
                        // The map and position both come from the row of teleportMaps and
                        // teleportPositions that the list's counter has chosen.
                        GameData.mapId = teleportMaps[counter];
                        world.setPosition(teleportPositions[counter][0], teleportPositions[counter][1]);
                        instance.enterWorld((byte) 2);
                        resetMenu();
                        // setInventoryMode below sets the mode back to 5 with the cursor on the
                        // selected slot, while gameMenuPage stays -1.
                        gameMenuPage = -1;
                        inventoryMode = -1;
                        counter = 0;
                        setInventoryMode(selectedSlot, (byte) 5);
                        break;
                    case -2:
                        counter = counter < 4 ? ++counter : 4;
                        break;
                    case -1:
                        counter = counter > 0 ? --counter : 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action 0 acts on the item kind in itemTable column 0: below 10 consumables, 10 to 39 defence
     * items, 40 to 69 attack items, from 70 the teleport list. Action 1 asks to discard and action
     * 2 returns to the grid.
     */
    void handleItemActionInput(int key) {
        itemCount = 3;
        switch (key) {
            case -7:
                setInventoryMode(selectedSlot, (byte) 5);
                break;
            case -6:
            case -5:
            case 53: {
                int item = world.bag[selectedSlot][0];
                switch (actionIndex) {
                    case 0:
                        // Consumables use column 1 of the bag entry: 1 heals hp by itemTable
                        // column 4, 2 restores mp by column 5, 3 does both. The item is used up in
                        // every case.
                        if (GameData.itemTable[item][0] >= 0 && GameData.itemTable[item][0] < 10) {
                            switch (world.bag[selectedSlot][1]) {
                                case 1:
                                    world.healHp(GameData.itemTable[item][4]);
                                    break;
                                case 2:
                                    world.restoreMp(GameData.itemTable[item][5]);
                                    break;
                                case 3:
                                    world.healHp(GameData.itemTable[item][4]);
                                    world.restoreMp(GameData.itemTable[item][5]);
                                    break;
                                default:
                                    break;
                            }
                            world.removeItem(selectedSlot);
                            setInventoryMode(selectedSlot, (byte) 5);
                            break;
                        }
                        // Equipping needs world.level of at least column 4. equipment[0..4] hold
                        // the equipped kinds and equipment[5..9] their bag indexes, which
                        // drawInventory and isEquipped read.
                        if (GameData.itemTable[item][0] < 40) {
                            if (world.level >= GameData.itemTable[item][4]) {
                                short slot = GameData.itemTable[item][1];
                                // The old item's index has to be found before equipment[slot] is
                                // overwritten, because applyEquipStats needs it to subtract the
                                // old bonuses.
                                int previous = GameData.findItemIndex(world.equipment[slot]);
                                world.equipment[slot + 5] = (byte) selectedSlot;
                                applyEquipStats(1, item, previous);
                                world.equipment[slot] = (byte) GameData.itemTable[item][0];
                                setInventoryMode(selectedSlot, (byte) 5);
                            }
                            break;
                        }
                        // Attack items always use slot 0, with their bag index in equipment[5].
                        if (GameData.itemTable[item][0] < 70) {
                            if (world.level >= GameData.itemTable[item][4]) {
                                applyEquipStats(0, item, GameData.findItemIndex(world.equipment[0]));
                                world.equipment[5] = (byte) selectedSlot;
                                world.equipment[0] = (byte) GameData.itemTable[item][0];
                                setInventoryMode(selectedSlot, (byte) 5);
                            }
                            break;
                        }
                        if (GameData.itemTable[item][0] >= 70) {
                            // The list opens on its first entry: the mini map cycles counter too.
                            counter = 0;
                            setInventoryMode(0, (byte) 13);
                        }
                        break;
                    case 1:
                        inventoryMode = 6;
                        break;
                    case 2:
                        setInventoryMode(selectedSlot, (byte) 5);
                        break;
                    default:
                        break;
                }
                break;
            }
            case -4:
                GameData.cursorNext(itemCount - 1, 0);
                actionIndex = GameData.menuCursor;
                break;
            case -3:
                GameData.cursorPrevious(0, itemCount - 1);
                actionIndex = GameData.menuCursor;
                break;
            default:
                break;
        }
    }

    void updatePaused() {
    }

    /**
     * Draws the gold box with its spinning coin, the 5 by 4 grid of cells at a 31 px pitch
     * starting at (16, 38), and the bottom panel.
     */
    void drawInventoryFrame(Graphics g) {
        try {
            g.setColor(6774342);
            g.fillRoundRect(115, 17, 49, 15, 8, 8);
            // With coinDelay 1 the step cycles 0 to 3. Step 1, for example, takes x 13 and width 8
            // from coinRegions and centres the piece at x 128 - 4 = 124.
            coinStep = coinStep == 3 * coinDelay ? 0 : coinStep + 1;
            g.drawRegion(GameData.imgBg[4], coinRegions[coinStep * 2 / coinDelay], 0, coinRegions[coinStep * 2 / coinDelay + 1], 13, 0, 128 - coinRegions[coinStep * 2 / coinDelay + 1] / 2, 18,
                    20);
            g.drawRegion(GameData.imgBg[5], coinStep / coinDelay * 9, 0, 9, 9, 0, 127, 15, 20);
            GameData.drawNumber(g, world.gold, 140, 21, 5, 7, GameData.images[0]);
            for (int i = 0; i < 20; i++) {
                g.drawImage(GameData.imgBg[6], 16 + i % 5 * 31, 38 + i / 5 * 31, 20);
            }
            g.drawImage(GameData.imgBg[2], 16, 170, 20);
        } catch (Exception ex) {
            System.out.println("drawMenu err EX = " + ex);
        }
    }

    /**
     * Equipped cells get a highlight square before the icon is drawn. Bag column 2 is the icon
     * number, counted from 1.
     */
    void drawInventory(Graphics g) {
        drawInventoryFrame(g);
        for (int a = 0; a < world.bag.length; a++) {
            if (world.bag[a][0] != -1) {
                for (int i = 5; i < 10; i++) {
                    if (world.equipment[i] != -1 && world.equipment[i] == a) {
                        g.setClip(a % 5 * 31 + 15 + 4, a / 5 * 31 + 38 + 3, 16, 16);
                        g.setColor(52991);
                        g.fillRect(a % 5 * 31 + 15 + 4, a / 5 * 31 + 38 + 3, 16, 16);
                    }
                }
                GameData.drawFrame(g, a % 5 * 31 + 15, a / 5 * 31 + 38, 24, 24, world.bag[a][2] - 1, GameData.images[1]);
            }
        }
    }

    /**Draws the in-game menu.
     * @param g graphics
     */
    void drawGameMenu(Graphics g) {
        // Every page draws over the same background. Exceptions are printed and the frame goes on.
        g.drawImage(GameData.imgBg[0], 0, 0, 20);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        try {
            switch (gameMenuPage) {
                case 1: {
                    for (int i1 = 0; i1 < gameMenuIds.length; i1++) {
                        if (GameData.menuCursor == i1) {
                            g.setColor(9995086);
                            g.fillRoundRect(54, i1 * 22 + 56, 62, 17, 8, 8);
                        }
                        GameData.drawShadowText(g, GameData.uiTexts[gameMenuIds[i1]], 55, i1 * 22 + 57, 20, 6513507, 16777215);
                    }
                    GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
                    GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
                    break;
                }
                case 2: {
                    g.drawImage(GameData.imgBg[7], 20, 20, 20);
                    // Shows the name of the active task, its description (questTexts 34 + task)
                    // and reward line (17 + task), plus Enemy.unlockCount when it is nonzero.
                    int task = findActiveTask();
                    if (task != -1) {
                        GameData.drawShadowText(g, Player.questTexts[task], GameData.screenWidth >> 1, 27, 17, 16777215, 6436877);
                        GameData.drawWrappedText(g, Player.questTexts[34 + task], 20, 60, 20, 16777215, 16387252, GameData.screenWidth - 40);
                        GameData.drawShadowText(g, GameData.uiTexts[52], GameData.screenWidth >> 1, 130, 17, 16777215, 6436877);
                        GameData.drawWrappedText(g, GameData.uiTexts[54] + Player.questTexts[17 + task], 20, 140, 20, 16777215, 6436877, GameData.screenWidth - 40);
                        if (Enemy.unlockCount != 0) {
                            GameData.drawWrappedText(g, GameData.uiTexts[55] + Enemy.unlockCount, 20, 175, 20, 16777215, 6436877, GameData.screenWidth - 40);
                        }
                    } else if (world.taskStates[3] == 2 && world.taskStates[4] == 0) {
                        GameData.drawWrappedText(g, "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01", 20, 60, 20, 16777215, 6436877,
                                GameData.screenWidth - 40);
                    } else {
                        GameData.drawWrappedText(g,
                                "\u52a0\u6cb9\uff0c\u65b0\u7684\u6311\u6218\u5728\u7b49\u5f85\u7740\u4f60\uff01",
                                20, 60, 20, 16777215, 6436877, GameData.screenWidth - 40);
                    }
                    GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 18, 20, 16777215, 6436877);
                    GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 18, 24, 16777215, 6436877);
                    break;
                }
                case 3: {
                    for (int i1 = 0; i1 < systemMenuIds.length; i1++) {
                        if (GameData.menuCursor == i1) {
                            g.setColor(9995086);
                            g.fillRoundRect(54, i1 * 22 + 60, 62, 17, 8, 8);
                        }
                        GameData.drawShadowText(g, GameData.uiTexts[10], 55, 61, 20, 6513507, 16777215);
                        GameData.drawShadowText(g, GameData.uiTexts[4], 55, 83, 20, 6513507, 16777215);
                        GameData.drawShadowText(g, GameData.uiTexts[13], 55, 105, 20, 6513507, 16777215);
                    }
                    GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
                    GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
                    break;
                }
                case 7: {
                    // item is read before the mode switch; -1 means an empty cell.
                    int item = world.bag[selectedSlot][0];
                    drawInventory(g);
                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    if (GameData.equipFlash != 0) {
                        g.setColor(16777215);
                        GameData.drawSelectionRing(g, 32, 30, 32, 71, 1);
                    }
                    switch (inventoryMode) {
                        case 4: {
                            short kind = GameData.itemTable[item][0];
                            for (int a = 0; a < 3; a++) {
                                int frame;
                                // For attack items outside this hero's range 40 + 4 * heroType to
                                // 43 + 4 * heroType, action 0 is greyed (frame 8) and the choice
                                // moves to 1. Kinds 25 and 26 move the choice to 1 the same way.
                                // An own-class weapon's action 0 uses frame 2 or 8, and other
                                // actions use a + 3 when highlighted or a + 9 otherwise.
                                if (kind >= 40 && kind <= 70 && a == 0) {
                                    if (kind >= 40 + heroType * 4 && kind <= 43 + heroType * 4) {
                                        frame = a == actionIndex ? a + 2 : a + 8;
                                    } else {
                                        if (actionIndex == 0) {
                                            actionIndex = 1;
                                            GameData.menuCursor = 1;
                                        }
                                        frame = 8;
                                    }
                                } else {
                                    if (actionIndex == 0 && (kind == 25 || kind == 26)) {
                                        actionIndex = 1;
                                        GameData.menuCursor = 1;
                                    }
                                    frame = a == actionIndex ? a + 3 : a + 9;
                                }
                                GameData.drawFrame(g, a * 40 + 35, 170, 27, 13, frame, GameData.imgBg[3]);
                            }
                            break;
                        }
                        case 5: {
                            if (item != -1) {
                                String str = GameData.texts[world.bag[selectedSlot][3]];
                                // The text scrolls as a repeated strip, assuming 15 px per
                                // character. A 4-character text is 60 px wide, so 208 / 60 + 2 = 5
                                // copies cover the screen, and scrollX wraps to 0 after one text
                                // width.
                                int repeats = GameData.screenWidth / (str.length() * 15) + 2;
                                scrollX += 3;
                                g.setClip(15, GameData.screenHeight - 45, GameData.screenWidth - 35, 35);
                                g.setColor(16777215);
                                for (int i1 = 0; i1 < repeats; i1++) {
                                    g.drawString(str, i1 * (str.length() * 15) - scrollX, 171, 20);
                                    if (scrollX >= str.length() * 15) {
                                        scrollX = 0;
                                        g.drawString(str, i1 * (str.length() * 15) - scrollX, 171, 20);
                                    }
                                }
                            }
                            cursorFrame = cursorFrame == 3 ? 0 : cursorFrame + 1;
                            GameData.drawFrame(g, selectedSlot % 5 * 31 + 15, selectedSlot / 5 * 31 + 37, 24, 24, cursorFrame, GameData.imgBg[1]);
                            GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
                            GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
                            break;
                        }
                        case 6:
                            GameData.fillPanel(g, 0, GameData.screenHeight - 40, GameData.screenWidth, 30, 14217464);
                            GameData.drawNotice(g, GameData.uiTexts[14]);
                            break;
                        case 13:
                            GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                            // Teleport list with five entries; the one at counter is drawn in
                            // black.
                            for (int iLevel = 0; iLevel < 5; iLevel++) {
                                if (iLevel == counter) {
                                    g.setColor(0);
                                    g.drawString("~~" + iLevel, 88, 18 + 20 * iLevel, 17);
                                } else {
                                    g.setColor(255, 255, 255);
                                    g.drawString("~~" + iLevel, 88, 18 + 20 * iLevel, 17);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 8:
                    GameData.fillPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 14217464);
                    // Same help paging as the main menu, with selectOffset as the blink counter.
                    hasMorePages = GameData.drawTextPage(g, textBounds, helpText, GameData.menuCursor);
                    if (hasMorePages) {
                        GameData.drawMoreArrow(g, GameData.screenWidth / 2 - 5, GameData.screenHeight - 8, 20592);
                        selectOffset = (byte) (selectOffset != 5 ? selectOffset + 1 : 0);
                        break;
                    }
                    GameData.drawOutlinedText(g, GameData.uiTexts[9], GameData.screenWidth - 40, GameData.screenHeight - 20, 20, GameData.menuTextColor, GameData.menuOutlineColor);
                    break;
                case 10:
                    GameData.drawShadowText(g, GameData.uiTexts[18], 88, (GameData.screenHeight >> 1) - 20, 17, 6513507, 16777215);
                    break;
                case 12: {
                    for (int i1 = 0; i1 < saveSlotIds.length; i1++) {
                        if (GameData.menuCursor == i1) {
                            g.setColor(9995086);
                            g.fillRoundRect(49, i1 * 22 + 60, 74, 17, 8, 8);
                        }
                        GameData.drawShadowText(g, GameData.uiTexts[saveSlotIds[i1]], 50, i1 * 22 + 61, 20, 6513507, 16777215);
                    }
                    GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
                    GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
                    break;
                }
                case 14: {
                    // Status rows pair uiTexts 58 to 64 with the hero's class name, level, exp,
                    // hp, mp, defence and attack.
                    String[] args = new String[7];
                    args[0] = Player.classTexts[heroType * 6];
                    args[1] = "" + world.level;
                    args[2] = "" + world.exp + " / " + world.expToNext;
                    args[3] = "" + world.hp + " / " + world.maxHp;
                    args[4] = "" + world.mp + " / " + world.maxMp;
                    args[5] = "" + world.defense;
                    args[6] = "" + world.attack;
                    for (int i = 0; i < 7; i++) {
                        GameData.drawShadowText(g, GameData.uiTexts[58 + i], 35, i * 22 + 35, 20, 6513507, 16777215);
                        GameData.drawShadowText(g, args[i], 140, i * 22 + 35, 24, 6513507, 16777215);
                    }
                    GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
                    GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("drawgamemenu error " + e);
        }
    }

    /**
     * Returns the first task in the active state (1), or -1.
     */
    int findActiveTask() {
        for (int a = 0; a < world.taskStates.length; a++) {
            if (world.taskStates[a] == 1) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Returns the scene to load: the current scene in sub state 0, else the given one.
     */
    int sceneFor(int scene) {
        switch (subState) {
            case 0:
                return world.currentIndex;
            default:
                return scene;
        }
    }

    /**Resets the game state before returning to the main menu.
     */
    void resetGame() {
        // Also zeroes heroType and every progress flag. The first two bag rows and equipment[0]
        // are kept before initBag and resetStats rebuild the starting state.
        releaseSceneData();
        GameData.portraits[0] = null;
        // newGameFlag is left alone when this runs during a cutscene.
        if (gameState != STATE_CUTSCENE) {
            GameData.newGameFlag = true;
        }
        for (int a = 2; a < world.bag.length; a++) {
            for (int i = 0; i < world.bag[a].length; i++) {
                world.bag[a][i] = -1;
            }
        }
        for (int i = 1; i < world.equipment.length; i++) {
            world.equipment[i] = -1;
        }
        world.initBag();
        world.resetStats();
        for (int a = 0; a < world.taskStates.length; a++) {
            world.taskStates[a] = 0;
        }
        for (int a = 0; a < Player.switchFlags.length; a++) {
            Player.switchFlags[a] = 0;
        }
        for (int a = 0; a < world.visited.length; a++) {
            world.visited[a] = 0;
        }
        for (int a = 0; a < Enemy2.pendingFlags.length; a++) {
            Enemy2.pendingFlags[a] = 0;
        }
        for (int a = 0; a < Enemy2.doneFlags.length; a++) {
            Enemy2.doneFlags[a] = 0;
        }
        for (int a = 0; a < Bullet.spareFlags.length; a++) {
            Bullet.spareFlags[a] = 0;
        }
        for (int i = 0; i < itemUseState.length; i++) {
            itemUseState[i] = 0;
        }
        for (int i = 0; i < tipShown.length; i++) {
            tipShown[i] = 0;
        }
        Enemy.unlockCount = 0;
        heroType = 0;
    }

    /**Process the input while walking in the world.
     */
    void handleFieldInput(int heldKey, int keyCode) {
        // With no message open, a closing dialog box shrinks 5 px per frame until it goes below 0.
        // In play, -6 opens the game menu, # is ignored and other keys go to the hero. In the
        // scripted sub states 0 and 3 only # acts, and only in scenes 0 and 3.
        if (!showingMessage && !messageLocked) {
            if (!dialogClosed) {
                GameData.boxHeight = GameData.boxHeight < 0 ? GameData.boxHeight : GameData.boxHeight - 5;
                if (GameData.boxHeight < 0) {
                    dialogClosed = true;
                }
            }
            if (subState != 0 && subState != 3) {
                switch (keyCode) {
                    case -6:
                        setSubState((byte) 4);
                        break;
                    case 35:
                        break;
                    default:
                        if (running) {
                            world.onKeyPressed(heldKey, keyCode);
                        }
                        break;
                }
            } else if (keyCode == 35 && (world.currentIndex == 3 || world.currentIndex == 0)) {
                // Skipping scene 0 starts the game proper through world.startNewGame; skipping
                // scene 3 loads scene 0.
                skipCutscene();
                switch (world.currentIndex) {
                    case 0:
                        world.startNewGame();
                        break;
                    case 3:
                        enterScene(0);
                        break;
                    default:
                        break;
                }
            }
        } else {
            handleMessageInput(keyCode);
        }
    }

    /**Loads all data of a scene.
     * @param scene scene id
     */
    public void loadScene(int scene) {
        // Tables are read in a fixed order into GameData.sceneData, and each loader uses the table
        // read just before it: 6 the pickup table, 7 items, 8 NPCs, 9 enemies. Sub state 0 loads a
        // script instead of the object tables. Errors are printed.
        try {
            hud.loadSceneData(scene);
            GameData.loadTexts(GameData.currentTextSet, 2);
            if (subState == 0) {
                hud.loadSceneScript();
            } else {
                Pickup.itemTable = hud.readSceneTable(scene, 6);
                hud.loadSceneObjects();
                GameData.sceneData = hud.readSceneTable(scene, 7);
                loadItems();
            }
            GameData.sceneData = hud.readSceneTable(scene, 8);
            loadNpcs(scene);
            GameData.sceneData = hud.readSceneTable(scene, 9);
            loadEnemies(scene);
            loadBeams(scene);
        } catch (Exception ex) {
            System.out.println(" loadSence err:" + ex);
        }
    }

    /**Centers the view on the hero.
     */
    void initWorldView(int mapId) {
        // In sub states 0 and 2 the view is 208 px square and centred on the hero: a hero at (300,
        // 200) gives a camera at (196, 96).
        if (GameData.texts == null) {
            GameData.loadTextSet(1);
        }
        switch (subState) {
            case 0:
            case 2:
                GameData.viewWidth = 208;
                GameData.viewHeight = 208;
                GameData.cameraX = world.getX() - GameData.viewWidth / 2;
                GameData.cameraY = world.getY() - GameData.viewHeight / 2;
                hud.loadImages(2);
                break;
            default:
                break;
        }
    }

    /**Releases the resources of the current scene.
     */
    void releaseSceneData() {
        // Map 0 keeps its data. Otherwise every pool is put back to its free mark: npcId 0, enemy
        // kind 0, chest ready false, effect finished, sprite drawn false, item kind -1, beam
        // placed false, shot inactive. These are the marks the find-free methods look for. Images
        // and tables are then dropped before a collection.
        if (GameData.mapId != 0) {
            for (int i1 = 0; i1 < GameData.mapLayers.length; i1++) {
                if (GameData.mapLayers[i1] != null) {
                    GameData.mapLayers[i1] = null;
                }
            }
            for (int i = 0; i < npcSlots.length; i++) {
                npcSlots[i].npcId = 0;
                npcSlots[i].loaded = false;
                npcSlots[i].sprite.setActive(false);
            }
            for (int i = 0; i < enemySlots.length; i++) {
                enemySlots[i].kind = 0;
                enemySlots[i].reset();
            }
            for (int i = 0; i < chestSlots.length; i++) {
                chestSlots[i].ready = false;
            }
            for (int i = 0; i < effectSlots.length; i++) {
                effectSlots[i].finished = true;
            }
            for (int i = 0; i < spriteSlots.length; i++) {
                spriteSlots[i].setActive(false);
                spriteSlots[i].drawn = false;
            }
            for (int i = 0; i < itemSlots2.length; i++) {
                itemSlots2[i].kind = -1;
            }
            for (int i = 0; i < itemSlots.length; i++) {
                itemSlots[i].kind = -1;
            }
            GameData.texts = null;
            for (int i = 0; i < GameData.npcImages.length; i++) {
                GameData.npcImages[i] = null;
            }
            for (int i = 0; i < beamSlots.length; i++) {
                beamSlots[i].itemDelay = 1;
                beamSlots[i].placed = false;
            }
            for (int i = 0; i < bulletSlots2.length; i++) {
                bulletSlots2[i].setActive(false);
            }
            animFrame = 0;
            counter = 0;
            GameData.pickupImages[0] = null;
            GameData.pickupImages[2] = null;
            sceneObjects = null;
            Pickup.itemTable = null;
            GameData.sceneData = (short[][]) null;
            GameData.releaseMap();
            System.gc();
        }
    }

    /**Loads the enemies of the scene.
     */
    void loadEnemies(int scene) {
        // Sub state 0 loads enemies from Actor.eventTable by the scene's group ids; other sub
        // states match sceneObjects against the enemy table in GameData.sceneData. Matches fill
        // slots from 0 in order, and only slots with a nonzero kind are placed.
        try {
            switch (subState) {
                case 0: {
                    int slot = 0;
                    int sceneId = sceneFor(scene);
                    if (sceneId != -1) {
                        int groups;
                        // Number of group columns read from the scene row: scene 0 reads four (ids
                        // 21 to 24), scene 8 none.
                        switch (sceneId) {
                            case 0:
                                groups = 4;
                                break;
                            case 1:
                                groups = 3;
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                                groups = 1;
                                break;
                            case 8:
                                groups = 0;
                                break;
                            default:
                                groups = 5;
                                break;
                        }
                        for (int a = 0; a < groups; a++) {
                            for (int i1 = 0; i1 < Actor.eventTable.length; i1++) {
                                if (sceneTable[sceneId][11 + a] == Actor.eventTable[i1][0]) {
                                    enemySlots[slot].loadConfig(Actor.eventTable[i1]);
                                    slot++;
                                }
                            }
                        }
                        for (int i1 = 0; i1 < enemySlots.length; i1++) {
                            if (enemySlots[i1].kind != 0) {
                                enemySlots[i1].place();
                            }
                        }
                    }
                    break;
                }
                default: {
                    int slot = 0;
                    for (int i1 = 0; i1 < sceneObjects.length; i1++) {
                        for (int a0 = 0; a0 < GameData.sceneData.length; a0++) {
                            if (sceneObjects[i1] == GameData.sceneData[a0][0]) {
                                enemySlots[slot].loadConfig(GameData.sceneData[a0]);
                                slot++;
                            }
                        }
                    }
                    // The table is dropped as soon as it has been used.
                    GameData.sceneData = (short[][]) null;
                    System.gc();
                    for (int i1 = 0; i1 < enemySlots.length; i1++) {
                        if (enemySlots[i1].kind != 0) {
                            enemySlots[i1].place();
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println(" load enemy err: " + e);
        }
    }

    /**Loads the npcs of the scene.
     */
    void loadNpcs(int scene) {
        // Same matching as loadEnemies, against Actor.npcTable and with its own group counts per
        // scene; only loaded NPCs get sprites. Outside sub state 0 each NPC also gets its task
        // marker from config[0].
        switch (subState) {
            case 0: {
                int slot = 0;
                int id = sceneFor(scene);
                if (id != -1) {
                    int groups;
                    switch (id) {
                        case 0:
                            groups = 4;
                            break;
                        case 1:
                            groups = 3;
                            break;
                        case 4:
                            groups = 2;
                            break;
                        case 8:
                            groups = 0;
                            break;
                        default:
                            groups = 1;
                            break;
                    }
                    for (int a = 0; a < groups; a++) {
                        for (int i1 = 0; i1 < Actor.npcTable.length; i1++) {
                            if (sceneTable[id][11 + a] == Actor.npcTable[i1][0]) {
                                npcSlots[slot].loadConfig(Actor.npcTable[i1]);
                                slot++;
                            }
                        }
                    }
                    for (int i1 = 0; i1 < npcSlots.length; i1++) {
                        if (npcSlots[i1].loaded) {
                            npcSlots[i1].loadSprite();
                        }
                    }
                }
                break;
            }
            default: {
                int slot = 0;
                for (int i1 = 0; i1 < sceneObjects.length; i1++) {
                    for (int a0 = 0; a0 < GameData.sceneData.length; a0++) {
                        if (sceneObjects[i1] == GameData.sceneData[a0][0]) {
                            npcSlots[slot].loadConfig(GameData.sceneData[a0]);
                            slot++;
                        }
                    }
                }
                GameData.sceneData = (short[][]) null;
                System.gc();
                for (int i1 = 0; i1 < npcSlots.length; i1++) {
                    if (npcSlots[i1].loaded) {
                        npcSlots[i1].loadSprite();
                        updateNpcMarker(i1, npcSlots[i1].config[0]);
                    }
                }
                break;
            }
        }
    }

    /**Loads the beams of the scene.
     */
    void loadBeams(int scene) {
        // Runs only outside sub state 0. Each object id from 110 to 239 spawns pickup type id -
        // 110 in the next slot (id 125 gives type 15), and the slots after the last used one are
        // reset to free.
        try {
            if (subState != 0) {
                int slot = 0;
                if (sceneFor(scene) != -1) {
                    for (int a = 0; a < sceneObjects.length; a++) {
                        if (sceneObjects[a] >= 110 && sceneObjects[a] < 240) {
                            int type = sceneObjects[a] - 110;
                            beamSlots[slot].spawnItem(type);
                            if (slot < beamSlots.length) {
                                slot++;
                            }
                        }
                        if (slot >= 0) {
                            for (int i = slot; i < beamSlots.length; i++) {
                                beamSlots[i].itemDelay = 1;
                                beamSlots[i].placed = false;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < beamSlots.length; i++) {
                        beamSlots[i].itemDelay = 1;
                        beamSlots[i].placed = false;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("  load space err: " + ex);
        }
    }

    /**
     * Loads tools, doors and drops of the scene.
     */
    public void loadItems() {
        // Ids from 300 are split by id - 300: 7 to 31 are tools, 39 to 61 and 107 doors, anything
        // else drops; 345, for example, is door 45. After everything is placed, the calls with
        // load false set up the sprite of every filled slot.
        if (subState != 0) {
            for (int a = 0; a < sceneObjects.length; a++) {
                if (sceneObjects[a] >= 300) {
                    int id = sceneObjects[a] - 300;
                    if (id > 6 && id < 32) {
                        loadTool(id, true);
                    } else if (id > 38 && id < 62 || id == 107) {
                        loadDoor(id, true);
                    } else {
                        loadDrop(id, true);
                    }
                }
            }
            GameData.sceneData = (short[][]) null;
            System.gc();
            loadTool(-1, false);
            loadDoor(-1, false);
            loadDrop(-1, false);
        }
    }

    /**Spawns a group of hero shots around the hero.
     */
    public void spawnShotGroup(int type, int frame) {
        // Places Bullet.shapeCounts[type] shots at the hero position plus the offsets in
        // hitShapes[type][a] for the given frame. A shot is skipped when no slot is free.
        for (int a = 0; a < Bullet.shapeCounts[type]; a++) {
            int place = findFreeShot();
            if (place != -1) {
                short transX = Bullet.hitShapes[type][a][frame * 2];
                short transY = Bullet.hitShapes[type][a][frame * 2 + 1];
                bulletSlots2[place].tryPlaceShape(world.getX() + transX, world.getY() + transY, type, a);
            }
        }
    }

    /**
     * First shot slot that is not active, or -1 when all ten are in flight.
     */
    int findFreeShot() {
        for (int a = 0; a < bulletSlots2.length; a++) {
            if (!bulletSlots2[a].isActive()) {
                return a;
            }
        }
        return -1;
    }

    /**Free index of a chest slot.
     */
    public int findFreeChest() {
        for (int a = 0; a < chestSlots.length; a++) {
            if (!chestSlots[a].ready) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Does nothing when all four chests are in use.
     */
    public void spawnChest(int x, int y, int config) {
        int chestIndex = findFreeChest();
        if (chestIndex != -1) {
            chestSlots[chestIndex].spawnAt(x, y, config);
        }
    }

    /**Free index of item effect.
     */
    public int findFreeEffect() {
        for (int a = 0; a < effectSlots.length % 4; a++) {
            if (effectSlots[a].finished) {
                return a;
            }
        }
        return -1;
    }

    /**Free index of halo effect.
     */
    public int findFreeHaloEffect() {
        // Starts at 3, so halo effects never take the item effect slots.
        for (int a = 3; a < effectSlots.length; a++) {
            if (effectSlots[a].finished) {
                return a;
            }
        }
        return -1;
    }

    /**Add effect of items.
     */
    public void addEffect(int type, int direction) {
        // Item effects start at the hero's position.
        int place = findFreeEffect();
        if (place != -1) {
            effectSlots[place].initBullet(type, direction, world.getX(), world.getY(), 0);
        }
    }

    /**
     * Add halo effect
     * @see Effect
     */
    public void addHaloEffect(int type, int direction, int x, int y, int targetMode) {
        int place = findFreeHaloEffect();
        if (place != -1) {
            effectSlots[place].initBullet(type, direction, x, y, targetMode);
        }
    }

    /**
     * Reserves a free index of the sprite slots.
     * @return sprite slot index
     */
    public int findFreeSprite() {
        // Claims the slot before returning it, so two calls in one frame get different slots.
        for (int i11 = 0; i11 < spriteSlots.length; i11++) {
            if (!spriteSlots[i11].drawn) {
                spriteSlots[i11].drawn = true;
                return i11;
            }
        }
        return -1;
    }

    /**
     * Sets up an animated sprite in a free slot; ignored when all nine are claimed.
     */
    public void showSpriteFrames(int rx, int ry, int rw, int rh, byte[] frames, byte[][] sequence, byte[] animation,
                  Image img, int spiAct) {
        int spriteIndex = findFreeSprite();
        if (spriteIndex != -1) {
            spriteSlots[spriteIndex].setup(rx, ry, rw, rh, frames, sequence, animation, img, spiAct);
        }
    }

    /**
     * Sets up a free sprite slot through setEffect; ignored when none is free.
     */
    public void showSpriteRegion(int gold, int exp, int hpAmount, int x, int y, int tickCount,
                  boolean state, int effectKind) {
        int spriteIndex = findFreeSprite();
        if (spriteIndex != -1) {
            spriteSlots[spriteIndex].setEffect(gold, exp, hpAmount, x, y, tickCount,
                    state, effectKind);
        }
    }

    /**Free slot of a drop item.
     */
    public int findFreeDrop() {
        for (int i11 = 0; i11 < itemSlots2.length; i11++) {
            if (itemSlots2[i11].kind == -1) {
                return i11;
            }
        }
        return -1;
    }

    /**Load info of drop item.
     */
    public void loadDrop(int num, boolean load) {
        // With load true, one drop goes into the first free slot. With load false, every filled
        // slot sets up its sprite.
        if (load) {
            int a = findFreeDrop();
            if (a != -1) {
                itemSlots2[a].loadFrame(num);
            }
        } else {
            for (int i = 0; i < itemSlots2.length; i++) {
                if (itemSlots2[i].kind != -1) {
                    itemSlots2[i].setupSprite();
                }
            }
        }
    }

    /**Free slot of a tool.
     */
    public int findFreeTool() {
        for (int i11 = 0; i11 < itemSlots.length; i11++) {
            if (itemSlots[i11].kind == -1) {
                return i11;
            }
        }
        return -1;
    }

    /**Load info of tool.
     */
    public void loadTool(int num, boolean load) {
        if (load) {
            int a = findFreeTool();
            // Enemy2.doneFlags is indexed by id - 7, covering tools 7..31. A nonzero flag keeps the tool
            // from being placed again.
            if (a != -1 && Enemy2.doneFlags[num - 7] == 0) {
                itemSlots[a].loadFrame(num);
            }
        } else {
            for (int i = 0; i < itemSlots.length; i++) {
                if (itemSlots[i].kind != -1) {
                    itemSlots[i].setupSprite();
                }
            }
        }
    }

    /**Free slot of a door, searched from index 16.
     */
    public int findFreeDoor() {
        // Only indexes 16 to 19 are used for doors.
        for (int i11 = 16; i11 < itemSlots2.length; i11++) {
            if (itemSlots2[i11].kind == -1) {
                return i11;
            }
        }
        return -1;
    }

    /**Load info of a door.
     */
    public void loadDoor(int num, boolean load) {
        // Enemy2.pendingFlags is indexed by id - 39 for doors 39..61. Door 107 uses entry 23.
        if (load) {
            int count = findFreeDoor();
            if (count != -1) {
                if (num == 107) {
                    if (Enemy2.pendingFlags[23] == 0) {
                        itemSlots2[count].loadFrame(num);
                    }
                } else if (Enemy2.pendingFlags[num - 39] == 0) {
                    itemSlots2[count].loadFrame(num);
                }
            }
        } else {
            for (int i = 16; i < itemSlots2.length; i++) {
                if (itemSlots2[i].kind != -1) {
                    itemSlots2[i].setupSprite();
                }
            }
        }
    }

    /**Opens a message, either from an npc or by message index.
     */
    public void showMessage(int mode, int npc, int arg, int message) {
        // With an NPC and no open message, at the start of a page, the NPC's task is checked
        // first. A finish message wins over a start message, and either one uses the task colour.
        // With neither, mode 1 uses the NPC's respawnTime field as the text index and mode 3 uses
        // the message argument. Otherwise a message index other than -1 is mapped through
        // messageIds.
        this.messageMode = mode;
        switch (this.messageMode) {
            case 1:
            case 3:
                if (npc != -1 && messageId == -1) {
                    if (GameData.page == 0 && GameData.pageLine == 0) {
                        this.messageNpc = npc;
                        this.messageArg = arg;
                        int finishMessage = -1;
                        int startMessage = -1;
                        // The finish lookup runs before the start lookup, and both can change
                        // taskStates.
                        if (this.messageMode != 3) {
                            finishMessage = finishTaskMessage(npcSlots[npc].npcId);
                            startMessage = startTaskMessage(npcSlots[npc].npcId);
                        }
                        if (finishMessage == -1 && startMessage == -1) {
                            dialogColor = 14217464;
                            if (this.messageMode == 1) {
                                messageId = npcSlots[npc].respawnTime;
                            } else {
                                messageId = message;
                            }
                        } else if (finishMessage != -1) {
                            dialogColor = 16250574;
                            messageId = finishMessage;
                        } else {
                            dialogColor = 16250574;
                            messageId = startMessage;
                        }
                    }
                } else if (message != -1) {
                    messageId = messageIds[message];
                }
                // Every path restarts the text with messageId, so it must hold a valid text index
                // by now.
                GameData.textComplete = false;
                GameData.startText(GameData.texts[messageId]);
                break;
            default:
                break;
        }
    }

    /**
     * -1 means no tip. Otherwise the hero is stopped and the tip opens as a message in sub state
     * 1.
     */
    void showTip(int tip) {
        if (tip > -1) {
            world.actionState = Actor.ACTION_IDLE;
            world.frameIndex = 0;
            showingMessage = true;
            setSubState((byte) 1);
            instance.showMessage(1, -1, -1, tip);
        }
    }

    /**Returns the tip to show the first time a map is entered, or -1.
     */
    int tipForMap(byte map) {
        // Returns a tip index the first time each listed map is entered: map 1 gives tip 0, and
        // maps 5, 10, 23, 27, 35 and 36 give tip 14. Map 1 uses flag 0, maps 5 to 27 use flags 1
        // to 4, and maps 35 and 36 use map - 30, that is flags 5 and 6.
        switch (map) {
            case 1:
                if (tipShown[map - 1] == 0) {
                    tipShown[map - 1] = 1;
                    return 0;
                }
                break;
            case 5:
                if (tipShown[1] == 0) {
                    tipShown[1] = 1;
                    return 14;
                }
                break;
            case 10:
                if (tipShown[2] == 0) {
                    tipShown[2] = 1;
                    return 14;
                }
                break;
            case 23:
                if (tipShown[3] == 0) {
                    tipShown[3] = 1;
                    return 14;
                }
                break;
            case 27:
                if (tipShown[4] == 0) {
                    tipShown[4] = 1;
                    return 14;
                }
                break;
            case 35:
            case 36:
                if (tipShown[map - 30] == 0) {
                    tipShown[map - 30] = 1;
                    return 14;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**Scrolls the message text, or closes it when fully shown.
     */
    void scrollMessage() {
        // While more lines remain below the visible window, a press scrolls one line. At the end,
        // a press sets textComplete; a later press closes the message once every character is
        // shown and textComplete is already set.
        if (GameData.firstLine + GameData.visibleLineCount - 1 < GameData.lastTextLine) { // text still scrolling
            GameData.firstLine++;
            GameData.scrolledLines++;
            GameData.textComplete = false;
        } else {
            if (GameData.texts[messageId].length() == GameData.shownChars && GameData.textComplete) {
                GameData.firstLine = 0;
                GameData.lastTextLine = 0;
                GameData.scrolledLines = 0;
                GameData.shownChars = 0;
                closeMessage();
            }
            GameData.textComplete = true;
        }
    }

    /**
     * Select, 5, up and down, and -6 advance the text. In scene 3 the text is shown in pages, and
     * the message closes after the last page.
     */
    public void handleMessageInput(int i) {
        switch (i) {
            case -6:
            case -2:
            case -1:
            case 53:
                if (instance.world.currentIndex == 3) {
                    if (GameData.page < GameData.lastPage) {
                        if (GameData.pageReady) {
                            GameData.page++;
                            GameData.pageLine = 0;
                            GameData.pageReady = false;
                        }
                        break;
                    }
                    if (GameData.pageReady) {
                        closeMessage();
                        GameData.pageReady = false;
                    }
                    break;
                }
                scrollMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps keys routed to the message until closeMessage clears the lock. updateWorld calls this
     * every frame in sub states 1 and 3.
     */
    public void lockMessage() {
        messageLocked = true;
    }

    /**Closes the current message and returns to the world.
     */
    void closeMessage() {
        // Hands the NPC its state back, clears every message flag and counter, and returns to sub
        // state 0 after a scripted message or to 2 otherwise. Markers are refreshed only outside
        // sub states 0 and 3, since the dialog may have changed task states.
        npcSlots[messageNpc].setStateAndDir(false, messageArg);
        showingMessage = false;
        messageLocked = false;
        if (subState != 0 && subState != 3) {
            refreshNpcMarkers();
        }
        messageId = -1;
        GameData.page = 0;
        GameData.pageLine = 0;
        GameData.textTimer = 0;
        dialogActive = false;
        for (int a = 0; a < hud.lineLengths.length; a++) {
            hud.lineLengths[a] = 0;
        }
        world.nextAction = Actor.ACTION_IDLE;
        // Clearing the key slots keeps the press that closed the message from reaching the hero on
        // the next frame.
        keyState[3] = 0;
        keyState[1] = 0;
        switch (subState) {
            case 3:
                setSubState((byte) 0);
                break;
            default:
                setSubState((byte) 2);
                break;
        }
    }

    public void drawMessage(Graphics gg) {
        // In scene 3 the text fills the screen in pages; elsewhere it goes into the dialog box.
        switch (messageMode) {
            case 1:
            case 3:
                if (messageId != -1) {
                    if (instance.world.currentIndex == 3) {
                        GameData.drawPagedText(gg, GameData.texts[messageId], 10, 10, (GameData.screenHeight - 10) / 17, GameData.screenHeight - 6);
                        break;
                    }
                    hud.drawDialog(gg, GameData.texts[messageId], 12, 42, 51);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the portal question with the place name from Npc.placeNames[portalTarget - 1] and
     * highlights yes (counter 0) or no (1).
     */
    void drawPortalConfirm(Graphics g) {
        drawBox(g, 10, 40, 155, 50, boxColors);
        GameData.drawShadowText(g,
                "\u786e\u5b9a\u4f20\u9001\u5230" + Npc.placeNames[portalTarget - 1] + "\u5417\uff1f", 15, 42, 20, 16777215, 0);
        g.setColor(16777215);
        g.drawString(GameData.uiTexts[70], 50, 72, 20);
        g.drawString(GameData.uiTexts[71], 110, 72, 20);
        if (counter == 0) {
            GameData.drawShadowText(g, GameData.uiTexts[70], 50, 72, 20, 15705682, 12400681);
        } else if (counter == 1) {
            GameData.drawShadowText(g, GameData.uiTexts[71], 110, 72, 20, 15705682, 12400681);
        }
    }

    /**
     * Yes moves the hero to the portal target and reloads the world; no returns to free play. In
     * both cases the hero is stopped first.
     */
    void handlePortalInput() {
        switch (keyState[1]) {
            case -6:
            case -5:
            case 53: {
                world.actionState = Actor.ACTION_IDLE;
                world.nextAction = Actor.ACTION_IDLE;
                if (counter == 0) {
                    GameData.mapId = portalTarget;
                    world.setPosition(portalX, portalY);
                    enterWorld((byte) 2);
                    break;
                }
                resetMenu();
                GameData.loadTexts(GameData.currentTextSet, 2);
                if (GameData.texts == null) {
                    GameData.loadTextSet(1);
                }
                counter = 0;
                setSubState((byte) 2);
                break;
            }
            case -4:
            case -3:
                counter = counter == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sub state 0 updates every actor. Sub state 2 updates only NPCs and enemies near the screen
     * (25 by 32 and 35 by 40 px boxes), plus all effects and every item slot. Message states only
     * hold the lock, and the menus and the portal have their own updates.
     */
    void updateWorld() {
        try {
            switch (subState) {
                case 0:
                    world.update();
                    for (int i1 = 0; i1 < npcSlots.length; i1++) {
                        if (npcSlots[i1].npcId != 0) {
                            npcSlots[i1].updateNpc();
                        }
                    }
                    for (int i1 = 0; i1 < enemySlots.length; i1++) {
                        if (enemySlots[i1].kind != 0) {
                            enemySlots[i1].update();
                        }
                    }
                    // Only the three item effects run during scripted scenes.
                    for (int i1 = 0; i1 < effectSlots.length % 4; i1++) {
                        if (!effectSlots[i1].finished) {
                            effectSlots[i1].update();
                        }
                    }
                    for (int i1 = 0; i1 < bulletSlots2.length; i1++) {
                        if (bulletSlots2[i1].isActive()) {
                            bulletSlots2[i1].damageEnemies();
                        }
                    }
                    break;
                case 1:
                case 3:
                    lockMessage();
                    break;
                case 2:
                    world.update();
                    for (int i1 = 0; i1 < npcSlots.length; i1++) {
                        if (npcSlots[i1].npcId != 0 && GameData.isOnScreen(npcSlots[i1].getX() - GameData.cameraX, npcSlots[i1].getY() - GameData.cameraY, 25, 32)) {
                            npcSlots[i1].updateNpc();
                        }
                    }
                    for (int i1 = 0; i1 < enemySlots.length; i1++) {
                        if (enemySlots[i1].kind != 0 && GameData.isOnScreen(enemySlots[i1].getX() - GameData.cameraX, enemySlots[i1].getY() - GameData.cameraY, 35, 40)) {
                            enemySlots[i1].update();
                        }
                    }
                    for (int i1 = 0; i1 < effectSlots.length; i1++) {
                        if (!effectSlots[i1].finished) {
                            effectSlots[i1].update();
                        }
                    }
                    // Every item slot runs each frame, free ones included, with its kind as the
                    // argument.
                    for (int i1 = 0; i1 < itemSlots2.length; i1++) {
                        itemSlots2[i1].dispatchAction(itemSlots2[i1].kind);
                    }
                    for (int i1 = 0; i1 < bulletSlots2.length; i1++) {
                        if (bulletSlots2[i1].isActive()) {
                            bulletSlots2[i1].damageEnemies();
                        }
                    }
                    // slow regeneration of hp and mp
                    if (regenTimer++ > 50) {
                        if (instance.world.hp < instance.world.maxHp) {
                            instance.world.hp += instance.world.maxHp / 100;
                        }
                        regenTimer = 0;
                    } else if (regenTimer++ % 5 == 0) {
                        // Hero actions 5, 9, 13 and 14 stop mp from regenerating.
                        byte action = world.actionState;
                        if (action != 5 && action != 13 && action != 14 && action != 9 && instance.world.mp < instance.world.maxMp) {
                            instance.world.mp++;
                        }
                    }
                    // Called every frame. tipForMap returns -1 after the first visit, so each tip
                    // shows once.
                    showTip(tipForMap((byte) GameData.mapId));
                    break;
                case 4:
                    updatePaused();
                    break;
                case 5:
                case 8:
                    updateShopSelection();
                    break;
                case 10:
                    handlePortalInput();
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            System.out.println("updateWorld error =" + e1);
        }
    }

    void drawHud(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        drawHeroStatus(g);
    }

    /**
     * Map ids above 39 show the name of map 39. Npc.placeNames is indexed by id - 1, so mapId must be at
     * least 1.
     */
    public void drawMapTitle(Graphics g, int outerColor, int lightColor, int darkColor, int fillColor, int x, int y, int width, int height) {
        // Draws a bevelled frame with light top and left edges and dark bottom and right edges,
        // then the map name twice: in black, then offset by one pixel in white.
        g.setClip(x, y, width + 5, height + 5);
        g.setColor(outerColor);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(lightColor);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 1, y + 1, x + 1 + width - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + 1 + height - 2);
        g.setColor(darkColor);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x + 1, y + 1 + height - 2, x + 1 + width - 2, y + 1 + height - 2);
        g.drawLine(x + 1 + width - 2, y + 1, x + 1 + width - 2, y + 1 + height - 2);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
        g.setClip(x, y, width, height);
        int map = GameData.mapId < 39 ? GameData.mapId : 39;
        g.setColor(0);
        g.drawString(Npc.placeNames[map - 1], x + (width >> 1), y + 4, 17);
        g.setColor(16777215);
        g.drawString(Npc.placeNames[map - 1], x + (width >> 1) + 1, y + 5, 17);
    }

    /**
     * The hp bar is 50 px at full hp, so 120 of 200 hp gives 30 px. The mp bar is 40 px and
     * flickers in random greens when full.
     */
    void drawHeroStatus(Graphics g) {
        GameData.drawRegion(g, 0, 0, GameData.images[3].getWidth(), GameData.images[3].getHeight(), 14, 7, GameData.images[3]);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int hpWidth = 50 * world.hp / world.maxHp;
        g.setColor(13369344);
        g.fillRect(14, 9, hpWidth, 1);
        g.fillRect(14, 12, hpWidth, 1);
        g.setColor(15619396);
        g.fillRect(14, 10, hpWidth, 1);
        g.setColor(11141120);
        g.fillRect(14, 11, hpWidth, 1);
        int mpWidth = 40 * world.mp / world.maxMp;
        if (world.mp == world.maxMp) {
            g.setColor(Math.abs(random.nextInt()) % 255, 255, Math.abs(random.nextInt()) % 156);
            g.fillRect(18, 15, mpWidth, 2);
        } else {
            g.setColor(4915199);
            g.fillRect(18, 15, mpWidth, 1);
            g.setColor(2124543);
            g.fillRect(18, 16, mpWidth, 1);
        }
        // Weapon icon frame from a 12-entry table indexed by equipment[0] - 40, so the weapon kind
        // must lie between 40 and 51.
        GameData.drawFrame(g, 0, 0, 18, 18, (new byte[]{2, 0, 0, 1, 3, 3, 4, 5, 6, 6, 7, 8})[world.equipment[0] - 40], GameData.images[2]);
    }

    /**Collects the visible actors and sorts them by y for drawing.
     */
    void sortDrawOrder() {
        // Entry kinds: 1 hero, 2 NPC, 3 enemy, 5 tool, 11 effect; items use 4 for kind 0, 9 for
        // kind 5, 10 for kind 7 and 6 for the rest. The sort key is mostly the y of the feet: item
        // kind 0 sorts 15 px higher, tools 16 px lower, and kinds 5 and 7 at 0, so they are drawn
        // first.
        int count = 0;
        drawOrder[count][0] = 1;
        drawOrder[count][1] = 0;
        drawOrder[count][2] = world.getY();
        count++;
        for (int i2 = 0; i2 < npcSlots.length; i2++) {
            if (npcSlots[i2].npcId != 0 && GameData.isOnScreen(GameData.toScreenX(npcSlots[i2].getX()), GameData.toScreenY(npcSlots[i2].getY()), 25, 32)) {
                drawOrder[count][0] = 2;
                drawOrder[count][1] = i2;
                drawOrder[count][2] = npcSlots[i2].getY();
                count++;
            }
        }
        for (int i2 = 0; i2 < enemySlots.length; i2++) {
            if (enemySlots[i2].kind != 0 && GameData.isOnScreen(enemySlots[i2].getX() - GameData.cameraX, enemySlots[i2].getY() - GameData.cameraY, 35, 40)) {
                drawOrder[count][0] = 3;
                drawOrder[count][1] = i2;
                drawOrder[count][2] = enemySlots[i2].getY();
                count++;
            }
        }
        for (int i2 = 0; i2 < itemSlots2.length; i2++) {
            if (itemSlots2[i2].kind != -1 && GameData.isNearScreen(GameData.toScreenX(itemSlots2[i2].getPosX()), GameData.toScreenY(itemSlots2[i2].getPosY()), itemSlots2[i2].width, itemSlots2[i2].height)) {
                switch (itemSlots2[i2].kind) {
                    case 0:
                        drawOrder[count][0] = 4;
                        drawOrder[count][1] = i2;
                        drawOrder[count][2] = itemSlots2[i2].getPosY() - 15;
                        count++;
                        break;
                    case 5:
                        drawOrder[count][0] = 9;
                        drawOrder[count][1] = i2;
                        drawOrder[count][2] = 0;
                        count++;
                        break;
                    case 7:
                        drawOrder[count][0] = 10;
                        drawOrder[count][1] = i2;
                        drawOrder[count][2] = 0;
                        count++;
                        break;
                    default:
                        drawOrder[count][0] = 6;
                        drawOrder[count][1] = i2;
                        drawOrder[count][2] = itemSlots2[i2].getPosY();
                        count++;
                        break;
                }
            }
        }
        for (int i2 = 0; i2 < itemSlots.length; i2++) {
            if (itemSlots[i2].kind != -1 && GameData.isOnScreen(GameData.toScreenX(itemSlots[i2].getPosX()), GameData.toScreenY(itemSlots[i2].getPosY()), itemSlots[i2].width, itemSlots[i2].height)) {
                drawOrder[count][0] = 5;
                drawOrder[count][1] = i2;
                drawOrder[count][2] = itemSlots[i2].getPosY() + 16;
                count++;
            }
        }
        for (int i2 = 0; i2 < effectSlots.length; i2++) {
            if (!effectSlots[i2].finished && GameData.isOnScreen(GameData.toScreenX(effectSlots[i2].getPosX()), GameData.toScreenY(effectSlots[i2].getPosY()), effectSlots[i2].goldDrop, effectSlots[i2].expDrop)) {
                drawOrder[count][0] = 11;
                drawOrder[count][1] = i2;
                drawOrder[count][2] = effectSlots[i2].getPosY();
                count++;
            }
        }
        // Bubble sort by ascending y, so whatever is lower on screen is drawn later and appears in
        // front. Keys 120, 80, 100, for example, end as 80, 100, 120.
        drawCount = count;
        int end = count;
        while (--end >= 0) {
            for (int i3 = 0; i3 < end; i3++) {
                if (drawOrder[i3][0] != 0 && drawOrder[i3][2] > drawOrder[i3 + 1][2]) {
                    int[] swap = new int[3];
                    swap[0] = drawOrder[i3][0];
                    swap[1] = drawOrder[i3][1];
                    swap[2] = drawOrder[i3][2];
                    drawOrder[i3][0] = drawOrder[i3 + 1][0];
                    drawOrder[i3 + 1][0] = swap[0];
                    drawOrder[i3][1] = drawOrder[i3 + 1][1];
                    drawOrder[i3 + 1][1] = swap[1];
                    drawOrder[i3][2] = drawOrder[i3 + 1][2];
                    drawOrder[i3 + 1][2] = swap[2];
                }
            }
        }
    }

    /**
     * Sorts, then paints each entry by its kind; tools already done are skipped.
     */
    void drawActors(Graphics g) {
        sortDrawOrder();
        for (int i1 = 0; i1 < drawCount; i1++) {
            switch (drawOrder[i1][0]) {
                case 1:
                    world.paintLevelUp(g);
                    break;
                case 2:
                    if (npcSlots[drawOrder[i1][1]].npcId != 0) {
                        npcSlots[drawOrder[i1][1]].paint(g);
                    }
                    break;
                case 3:
                    enemySlots[drawOrder[i1][1]].paint(g);
                    break;
                case 4:
                    itemSlots2[drawOrder[i1][1]].draw(g);
                    break;
                case 5:
                    if (Enemy2.doneFlags[itemSlots[drawOrder[i1][1]].index - 7] == 0) {
                        itemSlots[drawOrder[i1][1]].draw(g);
                    }
                    break;
                case 6:
                    itemSlots2[drawOrder[i1][1]].draw(g);
                    break;
                case 9:
                    itemSlots2[drawOrder[i1][1]].draw(g);
                    break;
                case 10:
                    itemSlots2[drawOrder[i1][1]].draw(g);
                    break;
                case 11:
                    effectSlots[drawOrder[i1][1]].draw(g);
                    break;
                default:
                    break;
            }
        }
    }

    public void drawFlash(Graphics g) {
        // For 110 paints, draws 16 sparks on a 65 px grid (0, 65, 130, 195 in both directions),
        // each shifted by 0 to 34 px and sized 6 to 10. Then the flash ends and flashDone is set.
        if (flashActive) {
            if (flashTimer++ < 110) {
                for (int y = 0; y < 220; y += 65) {
                    for (int x = 0; x < 208; x += 65) {
                        int size = 6 + (GameData.sparkRandom.nextInt() >>> 1) % 5;
                        GameData.drawSpark(g, x + (GameData.sparkRandom.nextInt() >>> 1) % 35, y + (GameData.sparkRandom.nextInt() >>> 1) % 35, size);
                    }
                }
            } else {
                flashActive = false;
                flashDone = true;
                flashTimer = 0;
                g.setColor(15138955);
            }
        }
    }

    /**
     * Layer order: map, weather, chests, shots, beams, y-sorted actors, occlusion overlay, top
     * layer, sprites, mini map, dialog box, and then either the HUD, the letterbox or the message.
     * Nothing is drawn until hud.loadStep reaches 2.
     */
    void drawWorld(Graphics g) {
        switch (subState) {
            case 4:
                if (this.hud.loadStep == 2) {
                    drawGameMenu(g);
                }
                break;
            case 5:
            case 8:
                drawShop(g);
                break;
            case 7:
                drawShopMenu(g);
                break;
            case 10:
                drawPortalConfirm(g);
                break;
            default:
                try {
                    if (this.hud.loadStep == 2) {
                        GameData.drawMap(g);
                        // Weather is drawn only on maps 1, 6 and 22.
                        if (GameData.mapId == 1 || GameData.mapId == 6 || GameData.mapId == 22) {
                            GameData.drawWeather(g);
                        }
                        for (int i1 = 0; i1 < chestSlots.length; i1++) {
                            if (chestSlots[i1].ready && GameData.isOnScreen(GameData.toScreenX(chestSlots[i1].getPosX()), GameData.toScreenY(chestSlots[i1].getPosY()), chestSlots[i1].goldDrop, chestSlots[i1].expDrop)) {
                                chestSlots[i1].draw(g);
                            }
                        }
                        for (int i1 = 0; i1 < bulletSlots2.length; i1++) {
                            if (bulletSlots2[i1].isActive()) {
                                bulletSlots2[i1].draw(g);
                            }
                        }
                        // Beams are drawn only for item ids 7 to 25, 33 to 63 and from 69, except
                        // 18; drawMiniMap uses the same ranges and also skips 19.
                        for (int i1 = 0; i1 < beamSlots.length; i1++) {
                            if (beamSlots[i1].placed && GameData.isOnScreen(GameData.toScreenX(beamSlots[i1].getPosX()), GameData.toScreenY(beamSlots[i1].getPosY()), beamSlots[i1].goldDrop, beamSlots[i1].expDrop)
                                    && (beamSlots[i1].itemId > 6 && beamSlots[i1].itemId < 26 || beamSlots[i1].itemId > 32 && beamSlots[i1].itemId < 64 || beamSlots[i1].itemId >= 69)
                                    && beamSlots[i1].itemId != 18) {
                                beamSlots[i1].draw(g);
                            }
                        }
                        drawActors(g);
                        // Occlusion runs after drawActors because it reads the drawOrder sorted in
                        // this paint.
                        if (GameData.overlayTiles.length > 1) {
                            drawOcclusion(g);
                            this.hud.drawOverlay(g);
                        }
                        if (GameData.topLayer.length > 1) {
                            GameData.drawTopLayer(g);
                        }
                        for (int i1 = 0; i1 < spriteSlots.length; i1++) {
                            if (spriteSlots[i1].isActive()) {
                                spriteSlots[i1].draw(g);
                            }
                        }
                        if (showMiniMap) {
                            drawMiniMap(g);
                        }
                        // The dialog box is full width in scene 3 and a small box elsewhere; its
                        // height shrinks after a message.
                        if (!dialogClosed) {
                            if (instance.world.currentIndex == 3) {
                                int width = GameData.screenWidth - 4;
                                drawBox(g, 2, 3, width, GameData.boxHeight, boxColors);
                            } else {
                                drawBox(g, 10, 40, 155, GameData.boxHeight, boxColors);
                            }
                        }
                        if (!showingMessage && !messageLocked) {
                            if (subState != 0 && subState != 3) {
                                drawHud(g);
                                letterboxHeight = 0;
                            } else {
                                if (subState == 3) {
                                    letterboxHeight = 0;
                                }
                                // Scene 2 gets no letterbox. Elsewhere the bars grow 3 px per
                                // paint up to 30, and scenes 0 and 3 also show a skip hint in
                                // random colours.
                                if (instance.world.currentIndex != 2) {
                                    g.setColor(0, 0, 0);
                                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                                    drawFlash(g);
                                    g.setColor(0, 0, 0);
                                    g.fillRect(0, 0, GameData.screenWidth, letterboxHeight);
                                    g.fillRect(0, GameData.screenHeight - letterboxHeight, GameData.screenWidth, letterboxHeight);
                                    if (world.currentIndex == 3 || world.currentIndex == 0) {
                                        g.setColor(Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 255,
                                                Math.abs(random.nextInt()) % 156);
                                        g.setClip(0, GameData.screenHeight - 33, GameData.screenWidth, 33);
                                        g.drawString("\u6309\uff03\u952e\u8df3\u8fc7", GameData.screenWidth >> 1, GameData.screenHeight - 20,
                                                17);
                                    }
                                    if (letterboxHeight == 30) {
                                        return;
                                    }
                                    letterboxHeight += 3;
                                }
                            }
                        } else {
                            drawMessage(g);
                            dialogClosed = false;
                        }
                        GameData.frameCount++;
                    }
                    break;
                } catch (Exception e1) {
                    System.out.println(" draw world err : " + e1);
                    break;
                }
        }
    }

    /**
     * Four nested rounded rectangles, each one pixel inside the previous, form a bevelled frame.
     * The innermost is 20 px wider and 15 px taller than the given size.
     */
    void drawBox(Graphics g, int x, int y, int width, int height, int[] colors) {
        g.setClip(x - 3, y - 3, width + 26, height + 21);
        g.setColor(colors[0]);
        g.fillRoundRect(x - 3, y - 3, width + 26, height + 21, 8, 8);
        g.setColor(colors[1]);
        g.fillRoundRect(x - 2, y - 2, width + 24, height + 19, 8, 8);
        g.setColor(colors[2]);
        g.fillRoundRect(x - 1, y - 1, width + 22, height + 17, 8, 8);
        g.setColor(colors[3]);
        g.fillRoundRect(x, y, width + 20, height + 15, 8, 8);
    }

    /**
     * Three entries from uiTexts 6 to 8, drawn only after loading; the selected entry uses the
     * light text colour.
     */
    void drawShopMenu(Graphics g) {
        if (this.hud.loadStep == 2) {
            g.drawImage(GameData.imgBg[0], 0, 0, 20);
            for (int i1 = 0; i1 < 3; i1++) {
                if (GameData.menuCursor == i1) {
                    GameData.drawShadowText(g, GameData.uiTexts[i1 + 6], GameData.screenWidth >> 1, 65 + 25 * i1, 17, 6513507, 16777215);
                } else {
                    GameData.drawShadowText(g, GameData.uiTexts[i1 + 6], GameData.screenWidth >> 1, 65 + 25 * i1, 17, 0, 6513507);
                }
            }
            GameData.drawShadowText(g, GameData.uiTexts[70], 5, GameData.screenHeight - 20, 20, 16777215, 6436877);
            GameData.drawShadowText(g, GameData.uiTexts[9], GameData.screenWidth - 5, GameData.screenHeight - 20, 24, 16777215, 6436877);
        }
    }

    /**Marks the tiles covered by the visible actors.
     */
    void drawOcclusion(Graphics g) {
        // Clears the tile mask, then marks each sorted entry's box with GameData.markOcclusion:
        // the hero 25 by 35 from 16 px above its y, NPCs 25 by 32, enemies 35 by 40 from 19 px
        // above, tools 25 by 30 and other items 40 by 55.
        for (int i1 = 0; i1 < GameData.occlusionMask.length; i1++) {
            for (int i2 = 0; i2 < GameData.occlusionMask[i1].length; i2++) {
                GameData.occlusionMask[i1][i2] = false;
            }
        }
        for (int i1 = 0; i1 < drawCount; i1++) {
            switch (drawOrder[i1][0]) {
                case 1:
                    GameData.markOcclusion(g, world.getX() - 3, world.getY() - 16, world.getX() - 3 + 25, world.getY() - 16 + 35);
                    break;
                case 2:
                    GameData.markOcclusion(g, npcSlots[drawOrder[i1][1]].getX() - 3, npcSlots[drawOrder[i1][1]].getY() - 16, npcSlots[drawOrder[i1][1]].getX() - 3 + 25,
                            npcSlots[drawOrder[i1][1]].getY() - 16 + 32);
                    break;
                case 3:
                    GameData.markOcclusion(g, enemySlots[drawOrder[i1][1]].getX() - 3, enemySlots[drawOrder[i1][1]].getY() - 19, enemySlots[drawOrder[i1][1]].getX() - 3 + 35,
                            enemySlots[drawOrder[i1][1]].getY() - 19 + 40);
                    break;
                case 5:
                    GameData.markOcclusion(g, itemSlots[drawOrder[i1][1]].getPosX(), itemSlots[drawOrder[i1][1]].getPosY(), itemSlots[drawOrder[i1][1]].getPosX() + 25,
                            itemSlots[drawOrder[i1][1]].getPosY() + 30);
                    break;
                case 6:
                    GameData.markOcclusion(g, itemSlots2[drawOrder[i1][1]].getPosX(), itemSlots2[drawOrder[i1][1]].getPosY(), itemSlots2[drawOrder[i1][1]].getPosX() + 40,
                            itemSlots2[drawOrder[i1][1]].getPosY() + 55);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**Checks whether the four corners of an area lie on passable tiles.
     */
    public boolean isAreaFree(int x, int y, int width, int height) {
        // Checks the tiles under the four corners of the box, inset one pixel, on a 16 px grid: x
        // 30 with width 16 tests columns 31 >> 4 = 1 and 45 >> 4 = 2. A corner outside the map
        // counts as blocked.
        int[] cells = new int[4];
        int[] tiles = new int[4];
        cells[0] = x + 1 >> 4;
        cells[1] = x + (width - 1) >> 4;
        cells[2] = y + 1 >> 4;
        cells[3] = y + (height - 1) >> 4;
        if (cells[0] >= 0 && cells[1] < GameData.collisionMap[0].length && cells[2] >= 0 && cells[3] < GameData.collisionMap.length) {
            tiles[0] = GameData.collisionMap[cells[2]][cells[0]];
            tiles[1] = GameData.collisionMap[cells[2]][cells[1]];
            tiles[2] = GameData.collisionMap[cells[3]][cells[0]];
            tiles[3] = GameData.collisionMap[cells[3]][cells[1]];
            for (int i5 = 0; i5 < 4; i5++) {
                // Tile values are compared by their absolute value.
                if (!isPassable(Math.abs(tiles[i5]))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A tile blocks only if it appears in GameData.blockingTiles.
     */
    public boolean isPassable(int tile) {
        for (int i2 = 0; i2 < GameData.blockingTiles.length; i2++) {
            if (tile == GameData.blockingTiles[i2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * First item of any kind that overlaps the box, or -1.
     */
    public int findItemAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind != -1 && itemSlots2[i5].overlaps(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Considers only items of kind 4.
     */
    public int findBlockAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind == 4 && itemSlots2[i5].overlaps(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Switches (kind 8) are found with isInsideView rather than overlaps.
     */
    int findSwitchAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind == 8 && itemSlots2[i5].isInsideView(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * True if any overlapping switch is moving.
     */
    boolean isSwitchOnAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind == 8 && itemSlots2[i5].overlaps(x, y, width, height) && itemSlots2[i5].moving) {
                return true;
            }
        }
        return false;
    }

    /**
     * Traps are items of kind 9.
     */
    int findTrapAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind == 9 && itemSlots2[i5].overlaps(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Flips moving on every switch of the group, so all switches in a group change together.
     */
    void toggleSwitch(int group) {
        for (int i2 = 0; i2 < itemSlots2.length; i2++) {
            if (itemSlots2[i2].kind == 8 && itemSlots2[i2].group == group) {
                if (!itemSlots2[i2].moving) {
                    itemSlots2[i2].moving = true;
                } else {
                    itemSlots2[i2].moving = false;
                }
            }
        }
    }

    public int findBeamAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < beamSlots.length; i5++) {
            if (beamSlots[i5].placed && beamSlots[i5].collides(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Skips tools already done and the tool whose index is excludedId.
     */
    public int findToolAt(int x, int y, int width, int height, int excludedId) {
        for (int i6 = 0; i6 < itemSlots.length; i6++) {
            if (itemSlots[i6].kind != -1 && Enemy2.doneFlags[itemSlots[i6].index - 7] == 0 && itemSlots[i6].index != excludedId && itemSlots[i6].overlaps(x, y, width, height)) {
                return i6;
            }
        }
        return -1;
    }

    /**
     * Doors are searched only in slots 16 to 19 and must be active.
     */
    public int findDoorAt(int x, int y, int width, int height) {
        for (int i5 = 16; i5 < itemSlots2.length; i5++) {
            if (itemSlots2[i5].kind != -1 && itemSlots2[i5].isActive() && itemSlots2[i5].overlaps(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    public int findChestAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < chestSlots.length; i5++) {
            if (chestSlots[i5].ready && chestSlots[i5].collides(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * True when the box misses the hero.
     */
    public boolean isHeroClear(int x, int y, int width, int height) {
        if (world.overlaps(x, y, width, height)) {
            return false;
        }
        return true;
    }

    /**
     * Only loaded NPCs with a nonzero id count.
     */
    public int findNpcAt(int x, int y, int width, int height) {
        for (int i5 = 0; i5 < npcSlots.length; i5++) {
            if (npcSlots[i5].loaded && npcSlots[i5].npcId != 0 && npcSlots[i5].overlaps(x, y, width, height)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Every overlapping enemy counts as hit except kind 0 (free slot) and kind 7. An enemy with
     * health -1 is hit but takes no damage. Returns 1 if any enemy was hit, else -1.
     */
    public int hitEnemies(int x, int y, int width, int height, int damage, int direction, int force, int effect) {
        int result = -1;
        for (int i10 = 0; i10 < enemySlots.length; i10++) {
            if (enemySlots[i10].kind != 0 && enemySlots[i10].kind != 7 && enemySlots[i10].overlaps(x, y, width, height)) {
                result = 1;
                if (enemySlots[i10].health != -1) {
                    enemySlots[i10].takeDamage(damage, direction, force, effect);
                }
            }
        }
        return result;
    }

    /**
     * Checks a task condition against taskStates, switch flag 0 or the unlock count. Condition 13
     * also resets Enemy.unlockCount when it passes, so it succeeds once per four unlocks.
     */
    public boolean isTaskConditionMet(int condition) {
        switch (condition) {
            case 1:
                if (world.taskStates[1] >= 1) {
                    return true;
                }
                break;
            case 2:
                if (world.taskStates[6] >= 1) {
                    return true;
                }
                break;
            case 3:
                if (world.taskStates[0] >= 1) {
                    return true;
                }
                break;
            case 4:
                if (world.taskStates[3] >= 1) {
                    return true;
                }
                break;
            case 5:
                if (world.taskStates[1] == 2) {
                    return true;
                }
                break;
            case 6:
            case 7:
                if (world.taskStates[4] >= 1) {
                    return true;
                }
                break;
            case 8:
                if (world.taskStates[9] >= 1) {
                    return true;
                }
                break;
            case 9:
                if (world.taskStates[7] >= 1) {
                    return true;
                }
                break;
            case 11:
            case 12:
                if (Player.switchFlags[0] == 1) {
                    return true;
                }
                break;
            case 13:
                if (Enemy.unlockCount >= 4) {
                    Enemy.unlockCount = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Finish conditions with side effects: they may mark tasks done, start the next task, take
     * items or give rewards. They run each time findFinishTask checks a matching task.
     */
    private boolean completeTaskCondition(int condition) {
        switch (condition) {
            case 1:
                if (Enemy.unlockCount >= 10) {
                    Enemy.unlockCount = 0;
                    world.taskStates[1] = 2;
                    giveReward(0);
                    return true;
                }
                break;
            case 3:
                if (world.taskStates[4] == 1) {
                    world.taskStates[4] = 2;
                    return true;
                }
                break;
            case 4:
                // Needs five items of id 13 (group 5), and those five are removed.
                if (countItems(5) >= 5) {
                    removeItems(5);
                    return true;
                }
                break;
            case 5:
                if (world.taskStates[6] == 1) {
                    world.taskStates[6] = 2;
                    return true;
                }
                break;
            case 7:
                if (world.taskStates[8] == 1) {
                    world.taskStates[8] = 2;
                    world.taskStates[9] = 1;
                    return true;
                }
                break;
            case 8:
                if (world.taskStates[11] == 1) {
                    world.taskStates[10] = 2;
                    return true;
                }
                break;
            case 10:
                if (world.taskStates[12] == 1) {
                    world.taskStates[12] = 2;
                    return true;
                }
                break;
            case 11:
                if (countItems(7) >= 5) {
                    world.taskStates[13] = 2;
                    world.taskStates[14] = 1;
                    removeItems(7);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Group 5 counts item id 13 and group 7 counts item id 14 in the bag.
     */
    int countItems(int group) {
        int count = 0;
        for (int i3 = 0; i3 < world.bag.length; i3++) {
            switch (group) {
                case 5:
                    if (world.bag[i3][0] == 13) {
                        count++;
                    }
                    break;
                case 7:
                    if (world.bag[i3][0] == 14) {
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /**
     * Removes at most five matching items, in bag order.
     */
    void removeItems(int group) {
        int removed = 0;
        for (int i3 = 0; i3 < world.bag.length; i3++) {
            switch (group) {
                case 5:
                    if (world.bag[i3][0] == 13 && removed < 5) {
                        world.removeItem(i3);
                        removed++;
                    }
                    break;
                case 7:
                    if (world.bag[i3][0] == 14 && removed < 5) {
                        world.removeItem(i3);
                        removed++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Start conditions. Conditions 1 and 9 also make task 2 or task 11 active when they pass.
     */
    boolean isTaskAvailable(int condition) {
        switch (condition) {
            case 1:
                if (world.taskStates[1] >= 1) {
                    world.taskStates[2] = 1;
                    return true;
                }
                break;
            case 2:
                if (world.taskStates[1] >= 1) {
                    return true;
                }
                break;
            case 3:
                if (world.taskStates[2] == 2) {
                    return true;
                }
                break;
            case 4:
                if (world.taskStates[3] == 2) {
                    return true;
                }
                break;
            case 5:
                if (world.taskStates[4] == 2) {
                    return true;
                }
                break;
            case 6:
                if (world.taskStates[5] == 2) {
                    return true;
                }
                break;
            case 7:
                if (world.taskStates[6] == 2) {
                    return true;
                }
                break;
            case 8:
                if (world.taskStates[8] == 1) {
                    return true;
                }
                break;
            case 9:
                if (world.taskStates[10] == 1) {
                    world.taskStates[11] = 1;
                    return true;
                }
                break;
            case 11:
                if (world.taskStates[12] == 1) {
                    return true;
                }
                break;
            case 12:
                if (world.taskStates[12] == 2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 0 gives 500 gold, 9 gives 200 gold and 100 mp, and 10 adds item 25 to the bag.
     */
    void giveReward(int reward) {
        switch (reward) {
            case 0:
                world.addGold(500);
                break;
            case 9:
                world.addGold(200);
                world.restoreMp(100);
                break;
            case 10:
                world.addItem(25, GameData.itemTable[25][1], GameData.itemTable[25][2], GameData.itemTable[25][15] - 1);
                break;
            default:
                break;
        }
    }

    /**
     * 101 finishes task 0 if it is active and loads scene 4; 102 starts the ending cutscene. Hp is
     * refilled after any event.
     */
    void triggerEvent(int event) {
        switch (event) {
            case 101:
                if (world.taskStates[0] == 1) {
                    world.taskStates[0] = 2;
                }
                enterScene(4);
                break;
            case 102:
                instance.startCutscene((byte) 4);
                break;
            default:
                break;
        }
        world.hp = world.maxHp;
    }

    /**
     * Loads a scene from its sceneTable row: frees the old scene, updates tasks, sets map, hero
     * position and tileset, then enters sub state 0 through the loading screen.
     */
    public void enterScene(int scene) {
        releaseScene();
        showMiniMap = false;
        world.currentIndex = scene;
        unlockSceneTasks(scene);
        GameData.mapId = sceneTable[scene][0];
        world.setPosition(sceneTable[scene][6], sceneTable[scene][7]);
        world.tilesetId = sceneTable[scene][3];
        // The old tileset reference is dropped before the new one loads.
        GameData.tileset = null;
        GameData.tileset = this.hud.loadTileset(world.tilesetId);
        enterWorld((byte) 0);
    }

    /**
     * Recomputes the marker of every loaded NPC.
     */
    public void refreshNpcMarkers() {
        for (int i1 = 0; i1 < npcSlots.length; i1++) {
            if (npcSlots[i1].loaded) {
                updateNpcMarker(i1, npcSlots[i1].npcId);
            }
        }
    }

    /**Shows the task marker above an npc.
     */
    public void updateNpcMarker(int npc, int npcType) {
        // Hides the marker if any task is done and the NPC has no link (linkedId < 0). Then, for
        // the task this NPC can give, state 0 shows the new-task marker and state 1 the
        // active-task marker, 2 px further right. In other cases the marker is left as it was.
        for (int i3 = 0; i3 < taskTable.length; i3++) {
            if (world.taskStates[i3] == 2 && npcSlots[npc].linkedId < 0) {
                npcSlots[npc].sprite.setActive(false);
                break;
            }
        }
        int task = findStartTask(npcType);
        for (int i3 = 0; i3 < taskTable.length; i3++) {
            if (i3 == task) {
                if (world.taskStates[i3] == 0) {
                    npcSlots[npc].sprite.setup(npcSlots[npc].getX() + 1, npcSlots[npc].getY() - 35, 16, 16, markerFrames, markerSequence, markerAnimations[0], GameData.iconImages[0], 0);
                    return;
                }
                if (world.taskStates[i3] == 1) {
                    npcSlots[npc].sprite.setup(npcSlots[npc].getX() + 3, npcSlots[npc].getY() - 35, 16, 16, markerFrames, markerSequence, markerAnimations[1], GameData.iconImages[0], 0);
                    return;
                }
            }
        }
    }

    /**
     * Returns the first task this NPC gives that is not done and whose start condition is -1 or
     * passes. A done task found first returns -1 once and is marked in taskShown, so the next call
     * looks past it. Errors return 0.
     */
    public int findStartTask(int npcType) {
        try {
            int none = -1;
            for (int i3 = 0; i3 < taskTable.length; i3++) {
                if (taskTable[i3][3] == npcType) {
                    if (world.taskStates[i3] != 2) {
                        if (taskTable[i3][1] == -1) {
                            return i3;
                        }
                        if (isTaskAvailable(taskTable[i3][1])) {
                            return i3;
                        }
                    } else if (taskShown[i3] == 0) {
                        taskShown[i3] = 1;
                        return none;
                    }
                }
            }
            return none;
        } catch (Exception e1) {
            System.out.println("getstarttask ex :" + e1);
            return 0;
        }
    }

    /**
     * Returns the first undone task this NPC completes if its finish condition is -1 or passes. If
     * the condition fails it returns -1 without checking later tasks. Conditions can change state
     * as they are checked.
     */
    public int findFinishTask(int npcType) {
        int none = -1;
        for (int i3 = 0; i3 < taskTable.length; i3++) {
            if (taskTable[i3][4] == npcType && world.taskStates[i3] != 2) {
                if (taskTable[i3][2] == -1) {
                    return i3;
                }
                if (completeTaskCondition(taskTable[i3][2])) {
                    return i3;
                }
                return none;
            }
        }
        return none;
    }

    /**
     * Stores the tasks this NPC gives into taskBuffer, which holds four.
     */
    public byte collectTasks(int npcType) {
        byte count = 0;
        for (int i2 = 0; i2 < taskTable.length; i2++) {
            if (taskTable[i2][3] == npcType) {
                taskBuffer[count] = (byte) i2;
                count++;
            }
        }
        return count;
    }

    /**
     * If the returned task is already done and given by the same NPC, returns its finish message.
     * An active task is marked done and -1 is returned, so showMessage falls back to the start
     * message or the NPC's own text.
     */
    public int finishTaskMessage(int npcType) {
        int task = findFinishTask(npcType);
        for (int i2 = 0; i2 < taskTable.length; i2++) {
            if (i2 == task) {
                if (taskTable[i2][3] == npcType && world.taskStates[i2] == 2) {
                    return taskTable[i2][6];
                }
                if (world.taskStates[i2] == 1) {
                    world.taskStates[i2] = 2;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * A new task becomes active and returns its start message; starting task 0 also marks task 16
     * done, and starting task 2 gives 500 gold. An active task returns its in-progress message.
     */
    public int startTaskMessage(int npcType) {
        int task = findStartTask(npcType);
        for (int i2 = 0; i2 < taskTable.length; i2++) {
            if (i2 == task) {
                if (world.taskStates[i2] == 0) {
                    world.taskStates[i2] = 1;
                    if (i2 == 0) {
                        world.taskStates[16] = 2;
                    }
                    if (i2 == 2) {
                        world.gold += 500;
                    }
                    return taskTable[i2][5];
                }
                if (world.taskStates[i2] == 1) {
                    return taskTable[i2][7];
                }
            }
        }
        return -1;
    }

    /**
     * Makes the task active. Indexes outside the 14 table rows are ignored.
     */
    public void activateTask(int task) {
        for (int i2 = 0; i2 < taskTable.length; i2++) {
            if (i2 == task) {
                world.taskStates[i2] = 1;
            }
        }
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * On failure shows notice screen 8. On success releases the scene and GameData.images[3],
     * rebuilds the hero from the loaded fields and restores it, then loads the world in free play.
     */
    public void loadGame(String slotName) {
        if (!GameData.loadRecord(slotName)) {
            menuScreen = 8;
            return;
        }
        releaseScene();
        GameData.images[3] = null;
        GameData.loadHeroData(1, Actor.heroClass);
        GameData.menuCursor = 0;
        world.loadPlayer(world.name, world.getX(), world.getY(), world.direction, world.level, world.hp, world.attack, world.defense, 0, 0, 0, world.mp, world.gold);
        world.restoreState();
        enterWorld((byte) 2);
    }

    /**
     * Success opens page 10; failure sets inventoryMode to 3.
     */
    void saveGame(String slotName) {
        if (GameData.saveRecord(slotName)) {
            gameMenuPage = 10;
        } else {
            inventoryMode = 3;
        }
    }

    /** get a rand between from and upto
     */
    static int randomRange(int from, int upto) {
        // nextInt() >>> 1 is never negative, so the result runs from 'from' to upto - 1; (3, 7)
        // gives 3 to 6. upto must be greater than from, since equal values divide by zero.
        return (random.nextInt() >>> 1) % (upto - from) + from;
    }

    /** get a rand between 0 and upto
     */
    static int randomBelow(int upto) {
        // Gives 0 to upto - 1; upto must be positive.
        return (random.nextInt() >>> 1) % upto;
    }

    /**
     * Rewinds the script of the hero and of every NPC and enemy that had started one, closes the
     * box, and frees the scene and tileset before the caller loads the next scene.
     */
    void skipCutscene() {
        world.scriptPos = 0;
        for (int i0 = 0; i0 < npcSlots.length; i0++) {
            if (npcSlots[i0].scriptPos != 0) {
                npcSlots[i0].scriptPos = 0;
                npcSlots[i0].frameIndex = 0;
            }
        }
        for (int j0 = 0; j0 < enemySlots.length; j0++) {
            if (enemySlots[j0].scriptPos != 0) {
                enemySlots[j0].scriptPos = 0;
                enemySlots[j0].frameIndex = 0;
            }
        }
        GameData.tileset = null;
        GameData.boxHeight = 0;
        releaseScene();
        System.gc();
    }

    /**
     * Clears this frame's press so the key that asked for the reload is not handled again.
     */
    void reloadResources(int id) {
        hud.loadGameMenuResources(id);
        keyState[1] = 0;
    }

    /**
     * Resets the shop cursors and scroll and drops the texts; callers reload the scene texts.
     */
    void resetShop() {
        GameData.texts = null;
        selection = 0;
        GameData.menuCursor = 0;
        confirmIndex = 0;
        scrollX = scrollStart;
    }

    /**
     * A matching class makes the item buyable. A mismatch clears classMatches and leaves usable as
     * it was.
     */
    public void checkHeroClass(int type, int arg1) {
        if (heroType == type) {
            usable = true;
            classMatches = true;
        } else {
            classMatches = false;
        }
    }

    /**Process input of the shop.
     */
    void handleShopInput(int i) {
        // State 0 is browsing. Select sells a nonempty bag cell, or, when buying, needs class and
        // usability, a cell inside the shop list and enough gold (column 3). States 3 to 5 are
        // notices closed by any key, and 6 is the yes/no confirm.
        switch (shopState) {
            case 0:
                switch (i) {
                    case -7:
                        resetShop();
                        subState = 7;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (sellMode) {
                            if (world.bag[selection][0] != -1) {
                                shopState = 6;
                            }
                            break;
                        }
                        if (classMatches && usable) {
                            if (selection < GameData.shopItems[GameData.shopId].length) {
                                if (world.gold >= GameData.itemTable[GameData.shopItems[GameData.shopId][selection]][3]) {
                                    shopState = 6;
                                } else {
                                    shopState = 4;
                                }
                            }
                            break;
                        }
                        shopState = 5;
                        break;
                    case -4:
                        GameData.cursorNext(auxCounter - 1, 0);
                        scrollX = scrollStart;
                        break;
                    case -3:
                        GameData.cursorPrevious(0, auxCounter - 1);
                        scrollX = scrollStart;
                        break;
                    case -2:
                        if (GameData.menuCursor < auxCounter - 5) {
                            if ((GameData.menuCursor - 1) % 5 <= 4) {
                                GameData.menuCursor += 5;
                            } else if (GameData.menuCursor % 5 >= 5) {
                                GameData.menuCursor = 0;
                            }
                        }
                        scrollX = scrollStart;
                        break;
                    case -1:
                        if (GameData.menuCursor >= 5 && GameData.menuCursor < auxCounter) {
                            GameData.menuCursor -= 5;
                        }
                        if (GameData.menuCursor >= auxCounter - 1) {
                            GameData.menuCursor--;
                        }
                        scrollX = scrollStart;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (i != 0) {
                    shopState = 0;
                }
                break;
            case 6:
                switch (i) {
                    case -7:
                        shopState = 0;
                        GameData.menuCursor = 0;
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        if (confirmIndex == 0) {
                            // A sale pays half the price (150 gives 75) and removes the item
                            // unless it is equipped. A purchase goes to shop state 3 when addItem
                            // fails and otherwise spends the full price.
                            if (sellMode) {
                                if (!isEquipped(selection)) {
                                    world.addGold(GameData.itemTable[world.bag[selection][0]][3] >> 1);
                                    world.removeItem(selection);
                                    itemChanged = true;
                                    shopState = 0;
                                }
                                break;
                            }
                            byte item = 0;
                            if (selection < GameData.shopItems[GameData.shopId].length && GameData.shopId != -1) {
                                item = GameData.shopItems[GameData.shopId][selection];
                            }
                            if (!world.addItem(item, GameData.itemTable[item][1], GameData.itemTable[item][2], GameData.itemTable[item][GameData.itemTable[item].length - 3] - 1)) {
                                shopState = 3;
                                break;
                            }
                            shopState = 0;
                            itemChanged = true;
                            world.spendGold(GameData.itemTable[GameData.shopItems[GameData.shopId][selection]][3]);
                            break;
                        }
                        shopState = 0;
                        GameData.menuCursor = 0;
                        break;
                    }
                    case -4:
                    case -3:
                        confirmIndex = confirmIndex == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when one of equipment[0..4] holds this item's kind and the matching index entry
     * (equipment[i + 5]) points at this bag slot. Another copy of the same kind elsewhere in the
     * bag does not count as equipped.
     */
    boolean isEquipped(int slot) {
        boolean equipped = false;
        for (int i2 = 0; i2 < 5; i2++) {
            if (world.equipment[i2] != -1 && world.equipment[i2] == GameData.itemTable[world.bag[slot][0]][0] && world.equipment[i2 + 5] == slot) {
                equipped = true;
            }
        }
        return equipped;
    }

    /**
     * Runs every frame in the shop: the grid bound becomes the bag size and the selection follows
     * the cursor. Selling, and items of kinds below 40 or from 70, are always allowed. Kinds 40 to
     * 69 are checked against the hero class in column 4.
     */
    void updateShopSelection() {
        auxCounter = world.bag.length;
        selection = GameData.menuCursor;
        if (sellMode) {
            classMatches = true;
            usable = true;
        } else if (selection < GameData.shopItems[GameData.shopId].length) {
            byte item = GameData.shopItems[GameData.shopId][selection];
            if (GameData.itemTable[item][0] < 10) {
                classMatches = true;
                usable = true;
            } else if (GameData.itemTable[item][0] < 40 || GameData.itemTable[item][0] >= 70) {
                usable = true;
                classMatches = true;
            } else if (GameData.itemTable[item][0] < 70) {
                checkHeroClass(GameData.itemTable[item][4], GameData.itemTable[item][5]);
            }
        }
    }

    /**
     * Draws the grid of bag items (when selling, with highlights on equipped items) or of shop
     * items (when buying), then the panel for the current shop state.
     */
    void drawShop(Graphics graphics) {
        try {
            graphics.drawImage(GameData.imgBg[0], 0, 0, 20);
            drawInventoryFrame(graphics);
            if (sellMode) {
                for (int i4 = 0; i4 < world.bag.length; i4++) {
                    if (world.bag[i4][0] != -1) {
                        for (int i5 = 5; i5 < 10; i5++) {
                            if (world.equipment[i5] != -1 && world.equipment[i5] == i4) {
                                graphics.setClip(i4 % 5 * 31 + 15 + 4, i4 / 5 * 31 + 38 + 3, 16, 16);
                                graphics.setColor(52991);
                                graphics.fillRect(i4 % 5 * 31 + 15 + 4, i4 / 5 * 31 + 38 + 3, 16, 16);
                            }
                        }
                        GameData.drawFrame(graphics, i4 % 5 * 31 + 15, i4 / 5 * 31 + 38, 24, 24, world.bag[i4][2] - 1, GameData.images[1]);
                    }
                }
            } else {
                for (int i4 = 0; i4 < GameData.shopItems[GameData.shopId].length; i4++) {
                    int icon = GameData.itemTable[GameData.shopItems[GameData.shopId][i4]][2] - 1;
                    GameData.drawFrame(graphics, i4 % 5 * 31 + 15, i4 / 5 * 31 + 38, 24, 24, icon, GameData.images[1]);
                }
            }
            switch (shopState) {
                case 0: {
                    int item;
                    if (sellMode) {
                        if (selection < world.bag.length) {
                            item = world.bag[selection][0];
                        } else {
                            item = -1;
                        }
                    } else if (selection < GameData.shopItems[GameData.shopId].length) {
                        item = GameData.shopItems[GameData.shopId][selection];
                    } else {
                        item = -1;
                    }
                    if (item != -1) {
                        scrollX += 3;
                        String text;
                        if (classMatches) {
                            if (usable) {
                                // The text index is the value in the item row's third-last column
                                // minus 1. uiTexts 30 or 31 replace it when the item is not usable
                                // or not for this class.
                                text = GameData.texts[GameData.itemTable[item][GameData.itemTable[item].length - 3] - 1];
                            } else {
                                text = GameData.uiTexts[30];
                            }
                        } else {
                            text = GameData.uiTexts[31];
                        }
                        // Each copy takes the text width plus 30 px for the price, and the sale
                        // price is halved.
                        int repeats = GameData.screenWidth / (text.length() * 15) + 2;
                        graphics.setClip(15, GameData.screenHeight - 45, GameData.screenWidth - 35, 35);
                        for (int i6 = 0; i6 < repeats; i6++) {
                            graphics.setColor(16777215);
                            int price = GameData.itemTable[item][3];
                            if (sellMode) {
                                price = GameData.itemTable[item][3] >> 1;
                            }
                            graphics.drawString(text + GameData.uiTexts[29] + price,
                                    i6 * (text.length() * 15 + 30) - scrollX, 171, 20);
                            if (scrollX >= text.length() * 15 + 30) {
                                scrollX = 0;
                                graphics.drawString(text + GameData.uiTexts[29] + price, i6 * (text.length() * 15) - scrollX, 171, 20);
                            }
                        }
                    }
                    cursorFrame = cursorFrame == 3 ? 0 : cursorFrame + 1;
                    GameData.drawFrame(graphics, selection % 5 * 31 + 15, selection / 5 * 31 + 37, 24, 24, cursorFrame, GameData.imgBg[1]);
                    break;
                }
                case 3:
                    GameData.fillPanel(graphics, 0, GameData.screenHeight - 40, GameData.screenWidth, 30, 14217464);
                    GameData.drawNotice(graphics, GameData.uiTexts[34]);
                    break;
                case 4:
                    GameData.fillPanel(graphics, 0, GameData.screenHeight - 40, GameData.screenWidth, 30, 14217464);
                    graphics.setColor(16777215);
                    GameData.drawNotice(graphics, GameData.uiTexts[33]);
                    break;
                case 5:
                    GameData.fillPanel(graphics, 0, GameData.screenHeight - 40, GameData.screenWidth, 30, 14217464);
                    GameData.drawNotice(graphics, GameData.uiTexts[31]);
                    break;
                case 6:
                    // Confirm buttons use frames i * 4 + 1 or i * 4 + 7 when selling and i * 5 or
                    // i * 5 + 6 when buying; the lower frame marks the button at confirmIndex.
                    for (int i4 = 0; i4 < 2; i4++) {
                        if (sellMode) {
                            GameData.drawFrame(graphics, i4 * 50 + 60, 170, 27, 13, i4 == confirmIndex ? i4 * 4 + 1 : i4 * 4 + 7, GameData.imgBg[3]);
                        } else {
                            GameData.drawFrame(graphics, i4 * 50 + 60, 170, 27, 13, i4 == confirmIndex ? i4 * 5 : i4 * 5 + 6, GameData.imgBg[3]);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            System.out.println(" draw player state err:" + e1);
        }
    }

    /**
     * First task this NPC gives that is not done yet; the mini map draws rings around such NPCs.
     */
    int findPendingTask(int npcType) {
        for (int i2 = 0; i2 < taskTable.length; i2++) {
            if (taskTable[i2][3] == npcType && world.taskStates[i2] < 2) {
                return i2;
            }
        }
        return -1;
    }

    /**Converts a world position to a mini map position.
     */
    static final int[] toMapPoint(int xPos, int yPos) {
        // Uses integer division, so positions 0 to 9 share pixel 0, and returns the shared array.
        mapPoint[0] = xPos / 10;
        mapPoint[1] = yPos / 10;
        return mapPoint;
    }

    /**
     * The map is 16 * tiles / 10 px across, so 40 tiles give 64 px. It sits 5 px from the left
     * edge with its title box below, its bottom edge 28 px above the screen bottom.
     */
    void drawMiniMap(Graphics graphics) {
        int mapWidth = 16 * GameData.collisionMap[0].length / 10;
        int mapHeight = 16 * GameData.collisionMap.length / 10;
        int left = 5;
        int top = GameData.screenHeight - 28 - mapHeight;
        drawBox(graphics, left, top, mapWidth + 2, mapHeight + 2, new int[]{3149324, 8329762, 460042, 2297902});
        drawMapTitle(graphics, 12408, 15792383, 8949912, 2121912, left - 3, top + mapHeight + 5, 58, 20);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(65280);
        int[] hero = toMapPoint(world.getX(), world.getY());
        // The hero dot alternates between 5 and 3 px each paint.
        animFrame = (byte) (animFrame <= 3 ? 5 : 3);
        graphics.fillRoundRect(left + hero[0] - animFrame / 2, top + hero[1] - animFrame / 2, animFrame, animFrame, 8, 8);
        graphics.setColor(16711680);
        for (int i5 = 0; i5 < enemySlots.length; i5++) {
            if (enemySlots[i5].kind != 0) {
                int[] point = toMapPoint(enemySlots[i5].getX(), enemySlots[i5].getY());
                graphics.fillRoundRect(left + point[0], top + point[1], 2, 2, 8, 8);
            }
        }
        // counter cycles 3 to 13. On odd values a ring of that diameter surrounds each NPC with a
        // pending task.
        counter = counter >= 13 ? 3 : ++counter;
        graphics.setColor(Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 156);
        for (int i5 = 0; i5 < npcSlots.length; i5++) {
            if (npcSlots[i5].npcId != 0 && findPendingTask(npcSlots[i5].npcId) > -1) {
                int[] point = toMapPoint(npcSlots[i5].getX(), npcSlots[i5].getY());
                graphics.fillRoundRect(left + point[0], top + point[1], 2, 2, 8, 8);
                graphics.setColor(255, 0, 0);
                if (counter % 2 != 0) {
                    graphics.drawArc(left + point[0] - counter / 2, top + point[1] - counter / 2, counter, counter, 0, 360);
                }
            }
        }
        graphics.setColor(16773120);
        int width = 1;
        int height = 1;
        for (int i7 = 0; i7 < beamSlots.length; i7++) {
            if (beamSlots[i7].placed) {
                switch (beamSlots[i7].itemId) {
                    case 18:
                    case 19:
                        break;
                    default:
                        if (beamSlots[i7].itemId > 6 && beamSlots[i7].itemId < 26 || beamSlots[i7].itemId > 32 && beamSlots[i7].itemId < 64 || beamSlots[i7].itemId >= 69) {
                            int[] point = toMapPoint(beamSlots[i7].getPosX(), beamSlots[i7].getPosY());
                            // Beam marks are sized from goldDrop and expDrop divided by 10; ids
                            // above 119 pulse between single and double size.
                            width = width > beamSlots[i7].goldDrop / 10 ? 1 : beamSlots[i7].goldDrop / 10;
                            height = height > beamSlots[i7].expDrop / 10 ? 1 : beamSlots[i7].expDrop / 10;
                            if (beamSlots[i7].itemId > 119) {
                                graphics.fillRect(left + point[0] - (counter % 2 != 0 ? 1 : 2) / 2,
                                        top + point[1] - (counter % 2 != 0 ? 1 : 2) / 2, width * (counter % 2 != 0 ? 1 : 2),
                                        height * (counter % 2 != 0 ? 1 : 2));
                                break;
                            }
                            graphics.fillRect(left + point[0], top + point[1], width, height);
                        }
                        break;
                }
            }
        }
    }

    /**Draws the title image line by line with a wave offset.
     */
    void drawWaveTitle(Graphics graphics, Image image) {
        // Each image row is drawn through a 2 px clip shifted by that row's offset. The row's old
        // offset passes to the next row through confirmIndex, so the wave moves down one row per
        // paint and the last row's value wraps to row 0 on the next paint.
        try {
            auxCounter++;
            for (int i1 = 0; i1 < image.getHeight(); i1++) {
                graphics.setClip(waveOffsets[i1] + 59, 30 + i1, image.getWidth(), 2);
                graphics.drawImage(image, waveOffsets[i1] + 59, 30, 20);
                byte previous = waveOffsets[i1];
                waveOffsets[i1] = (byte) confirmIndex;
                confirmIndex = previous;
            }
        } catch (Exception e1) {
            System.out.println(" draw RockWord err: " + e1);
        }
    }

    /**
     * While the wave count is between 17 and 31 (14 + 3 to 2 * 14 + 3), the bottom row is forced
     * to offset 3. drawWaveTitle then carries that value to row 0 and down the image.
     */
    void updateWave() {
        if (auxCounter >= waveOffsets.length + 3 && auxCounter <= 2 * waveOffsets.length + 3) {
            waveOffsets[13] = 3;
        }
    }
}
