/*
 * Plays the game from its main menu by sending keys to the emulated display and checks the state
 * the game keeps in GameCanvas, GameData, Player and the enemy classes. Helpers build a run step
 * by step: newGame resets the canvas and picks a class, playOn closes messages until free play,
 * freePlay joins the two, and map48 carries on past the first boss kill. Within a run, place,
 * hold, kill and message put the hero somewhere and let the game's own frames do the job. Every
 * test begins with newGame, directly or through freePlay or map48, before it asserts anything.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The world jobs from a new game, through the real MIDlet in MicroEmulator: the opening scenes,
 * then free play on map 38 (data/scene38.csv). Where play would take long to reach a spot, a test
 * places the hero there (and the camera on him, as the world load does); the job itself is
 * driven by keys and the game's own updates.
 */
public class WorldJobsTest {
    /**
     * The negative values are the emulator's codes for arrows and soft keys; 53, 42, 48 and 35 are
     * the character codes of 5, *, 0 and #.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, FIVE = 53, STAR = 42, ZERO = 48, HASH = 35;

    /**
     * The world is ready only when the sub state matches and the HUD's load step has reached 2.
     * These tests read sub state 0 as a scene, 1 as a talk or map message, 3 as a scene message
     * and 2 as free play.
     */
    static boolean inWorld(GameCanvas c, int sub) {
        return GameCanvas.gameState == GameCanvas.STATE_WORLD && GameCanvas.subState == sub && c.hud.loadStep == 2;
    }

    /** From the main menu, picks hero class `cls` and says yes: scene 3 starts on map 37. */
    static GameCanvas newGame(int cls) {
        GameCanvas c = Game.menu();
        c.resetGame();
        // The first 5 leaves the main menu for the class choice; cls presses of LEFT move to class
        // cls, so class 2 takes two, and the next two presses pick it and say yes.
        Game.press(FIVE);
        for (int i = 0; i < cls; i++) {
            Game.press(LEFT);
        }
        Game.press(FIVE);
        Game.press(FIVE);
        assertTrue("scene 3", Game.waitFor(() -> inWorld(c, 0) && c.world.currentIndex == 3, 10000));
        assertEquals(37, GameData.mapId);
        return c;
    }

    /** Closes every message until free play (sub state 2) runs on a loaded map. */
    static void playOn(GameCanvas c) {
        // The loop has no update step: each pass waits 100 ms for free play, fails once the 20 s
        // deadline passes, and presses 5 only while a message is showing or locked, so scene steps
        // without a message run on their own.
        for (long end = System.currentTimeMillis() + 20000; !Game.waitFor(() -> inWorld(c, 2), 100); ) {
            assertTrue("free play", System.currentTimeMillis() < end);
            if (GameCanvas.gameState == GameCanvas.STATE_WORLD && (c.showingMessage || GameCanvas.messageLocked)) {
                Game.press(FIVE);
            }
        }
        // Three more frames let free play update before the caller acts.
        Game.frames(3);
    }

    /** A new game of class `cls` in free play on map 38, after both opening scenes. */
    static GameCanvas freePlay(int cls) {
        GameCanvas c = newGame(cls);
        playOn(c);
        assertEquals(38, GameData.mapId);
        assertEquals(cls, GameCanvas.heroType);
        return c;
    }

    /** Puts the hero at (x, y) facing dir, with the camera on him clamped to the map. */
    static void place(GameCanvas c, int x, int y, int dir) {
        c.world.setPosition(x, y);
        c.world.defaultDirection = (byte) dir;
        c.world.direction = (byte) dir;
        // The camera is the hero's spot less 104, half the 208-pixel view, clamped to 0 and to the
        // map's pixel size less 208. For x 150 on a 28-column map: 150 - 104 = 46, under 448 - 208
        // = 240, so 46; for x 20 it clamps to 0.
        GameData.cameraX = Math.max(0, Math.min(x - 104, GameData.collisionMap[0].length * 16 - 208));
        GameData.cameraY = Math.max(0, Math.min(y - 104, GameData.collisionMap.length * 16 - 208));
        Game.frames(2);
    }

    /** Holds a key down for `frames` frames of the game loop, as a thumb on the keypad does. */
    static void hold(int key, int frames) {
        // Press and release go to the display separately, with game frames between them, so the
        // key is down for every one of those frames.
        DisplayAccess display = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
        display.keyPressed(key);
        Game.frames(frames);
        display.keyReleased(key);
        // Four frames after the release let the move finish before the caller reads positions.
        Game.frames(4);
    }

    /**
     * Returns the first slot of the given kind, or null. Since kill waits for kind 0 on a dead
     * enemy, a search for a kind above 0 never returns a dead slot.
     */
    static Enemy enemy(GameCanvas c, int kind) {
        for (int i = 0; i < c.enemySlots.length; i++) {
            if (c.enemySlots[i].kind == kind) {
                return c.enemySlots[i];
            }
        }
        return null;
    }

    /** Paints a frame; what the draw code's catch blocks print, or "". */
    static String paintErrors() {
        // System.out goes to a buffer for one paint on a 208 by 208 image and is restored in
        // finally even if paint throws; the caller compares the text with "", so any print fails
        // it.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            Game.canvas.paint(javax.microedition.lcdui.Image.createImage(208, 208).getGraphics());
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * The message id is read by reflection; -1 means no message is open. A missing field turns
     * into an AssertionError, which fails the test.
     */
    static int messageId(GameCanvas c) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("messageId");
            f.setAccessible(true);
            return f.getInt(c);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a message in sub state `sub`, checks its text id, then closes it. */
    static void message(GameCanvas c, int sub, int text) {
        // After the id is checked, Game.poll keeps pressing 5 until the id is back to -1, for up
        // to 8 s.
        assertTrue("message", Game.waitFor(() -> GameCanvas.subState == sub && messageId(c) != -1, 5000));
        assertEquals(text, messageId(c));
        assertTrue("closed", Game.poll(() -> {
            Game.press(FIVE);
            return messageId(c) == -1;
        }, 8000));
    }

    /** Hits the enemy in front of the hero with key 5 until it dies. */
    static void kill(GameCanvas c, Enemy e) {
        // The hero stands 30 pixels left of the enemy facing direction 3, the direction these
        // tests pair with walking right. Health 1 lets one hit kill, and each failed pass places
        // him again, as the enemy may move.
        place(c, e.getX() - 30, e.getY(), 3);
        e.health = 1;
        assertTrue("killed", Game.poll(() -> {
            if (e.kind != 0) {
                place(c, e.getX() - 30, e.getY(), 3);
                Game.press(FIVE);
            }
            return e.kind == 0;
        }, 8000));
    }

    /** Free play on map 48 after the kill of kind 101 and scene 4. */
    static GameCanvas map48() {
        GameCanvas c = freePlay(0);
        kill(c, enemy(c, 101));
        assertTrue("scene 4", Game.waitFor(() -> inWorld(c, 0) && c.world.currentIndex == 4, 10000));
        assertEquals(48, GameData.mapId);
        // Scene 4 opens with text 3 in sub state 3, which must be closed before playOn.
        message(c, 3, 3);
        playOn(c);
        assertEquals(48, GameData.mapId);
        return c;
    }

    @Test
    public void openingScenesPlayAndFreePlayStartsOnMap38() {
        GameCanvas c = newGame(0);
        // Scene 3 shows text 1, then scene 0 runs on map 38 with text 2 before free play starts.
        message(c, 3, 1);
        assertTrue("scene 0", Game.waitFor(() -> inWorld(c, 0) && c.world.currentIndex == 0, 10000));
        assertEquals(38, GameData.mapId);
        message(c, 3, 2);
        playOn(c);
        assertEquals(38, GameData.mapId);
        assertEquals("scene 0 starts task 16", 1, c.world.taskStates[16]);
        // A second new game skips both scenes with #: the first press leaves scene 3 for scene 0,
        // the second reaches free play.
        GameCanvas s = newGame(0);
        Game.press(HASH);
        assertTrue("# skips scene 3", Game.waitFor(() -> inWorld(s, 0) && s.world.currentIndex == 0, 10000));
        Game.press(HASH);
        assertTrue("# skips scene 0", Game.waitFor(() -> inWorld(s, 2), 10000));
        assertEquals(38, GameData.mapId);
    }

    @Test
    public void walkScrollsAndIsStoppedByWallsNpcsEnemiesAndDoors() {
        GameCanvas c = freePlay(0);
        // From the start, 25 frames of LEFT stop the hero between x 16 and 30, against the wall in
        // column 0.
        hold(LEFT, 25);
        assertTrue("left wall", c.world.getX() >= 16 && c.world.getX() < 30);
        place(c, 150, 180, 3);
        // 54 is the code of 6, which the test expects to walk right just as RIGHT does.
        hold(54, 20);
        assertTrue("walked right", c.world.getX() > 200);
        assertTrue("the view scrolls", GameData.cameraX > 0);
        place(c, 120, 244, 3);
        hold(RIGHT, 17);
        // A door from x 160 stops the hero more than 8 pixels short of it.
        assertTrue("closed door", c.world.getX() < 160 - 8);
        place(c, 140, 160, 0);
        hold(UP, 10);
        assertTrue("npc", c.world.getY() > 120 + 8);
        // Bumping the NPC above opens its talk in sub state 1 instead of moving him past y 128.
        assertEquals(1, GameCanvas.subState);
        message(c, 1, 41);
        Enemy e = enemy(c, 2);
        place(c, e.getX() - 40, e.getY(), 3);
        hold(RIGHT, 13);
        assertTrue("enemy", c.world.getX() < e.getX() - 8);
    }

    @Test
    public void keyZeroTogglesTheMiniMap() {
        GameCanvas c = freePlay(0);
        Game.press(ZERO);
        assertTrue(c.showMiniMap);
        assertEquals("", paintErrors());
        Game.press(ZERO);
        assertFalse(c.showMiniMap);
    }

    @Test
    public void npc3StartsTask0AndItsMarkerShows() {
        GameCanvas c = freePlay(0);
        // Task 16, started by scene 0, is the active one until npc 3 starts task 0, which sets
        // task 16 to 2 and makes task 0 active. Talking again gives text 7 instead of 6.
        assertEquals(16, c.findActiveTask());
        Npc npc3 = c.npcSlots[0];
        assertEquals(3, npc3.npcId);
        assertTrue("task available", npc3.sprite.isActive());
        place(c, 60, 150, 0);
        hold(UP, 7);
        message(c, 1, 6);
        assertEquals(1, c.world.taskStates[0]);
        assertEquals(2, c.world.taskStates[16]);
        assertEquals("task log and loading screen name task 0", 0, c.findActiveTask());
        assertTrue("task active", npc3.sprite.isActive());
        place(c, 60, 150, 0);
        hold(UP, 7);
        message(c, 1, 7);
    }

    @Test
    public void meleeComboArcherShotsAndMagic() {
        GameCanvas c = freePlay(0);
        Enemy e = enemy(c, 1);
        place(c, e.getX() - 30, e.getY(), 3);
        Game.press(FIVE);
        // interruptFlag counts the combo: 1 after the first hit, 2 after the second, and back to 0
        // once the third hit kills.
        assertTrue("hit 1", Game.waitFor(() -> c.world.interruptFlag == 1, 2000));
        assertTrue(e.health < 30);
        Game.press(FIVE);
        assertTrue("hit 2", Game.waitFor(() -> c.world.interruptFlag == 2, 2000));
        Game.press(FIVE);
        assertTrue("hit 3 kills", Game.waitFor(() -> e.kind == 0, 2000));
        assertEquals(0, c.world.interruptFlag);
        GameCanvas a = freePlay(2);
        place(a, 150, 180, 3);
        Game.press(FIVE);
        // Class 2 shoots on key 5 into effect slot 0, and * casts magic for MP into
        // bulletSlots2[0].
        assertTrue("the archer's shot", Game.waitFor(() -> !a.effectSlots[0].finished, 2000));
        int mp = a.world.mp;
        assertEquals(a.world.maxMp, mp);
        Game.press(STAR);
        assertTrue("magic", Game.waitFor(() -> a.bulletSlots2[0].isActive(), 2000));
        assertTrue(a.world.mp < mp);
        assertEquals("the spear's cast, shot type 8, is 19 x 20", 19, a.bulletSlots2[0].goldDrop);
        assertEquals(20, a.bulletSlots2[0].expDrop);
    }

    @Test
    public void enemiesChaseHitAndShootAndAKillGivesExpADropAndALevel() {
        GameCanvas c = freePlay(0);
        Enemy e = enemy(c, 1);
        int x = e.getX();
        place(c, x - 55, e.getY(), 3);
        // Standing 55 pixels away is close enough for kind 1 to move toward the hero and then hit
        // him.
        assertTrue("chases", Game.waitFor(() -> e.getX() < x, 3000));
        int hp = c.world.hp;
        assertTrue("hits", Game.waitFor(() -> c.world.hp < hp, 4000));
        Enemy archer = enemy(c, 2);
        place(c, archer.getX() - 70, archer.getY(), 3);
        assertTrue("shoots", Game.waitFor(() -> {
            // An enemy shot is counted as a live effect from slot 3 up with target mode 1.
            for (int i = 3; i < c.effectSlots.length; i++) {
                if (!c.effectSlots[i].finished && c.effectSlots[i].targetMode == 1) {
                    return true;
                }
            }
            return false;
        }, 4000));
        kill(c, e);
        // Kind 1 gives 100 exp, exactly the 100 a level-1 hero needs, so the kill leaves level 2
        // with 0 exp.
        assertEquals("exp 100 is a level", 2, c.world.level);
        assertEquals(0, c.world.exp);
        assertTrue("level-up text", c.world.levelUpFlash);
        boolean drop = false;
        for (int i = 0; i < GameCanvas.chestSlots.length; i++) {
            // A drop is any chest slot that is ready and has finished animating.
            drop |= GameCanvas.chestSlots[i].ready && !GameCanvas.chestSlots[i].animating;
        }
        assertTrue("a drop", drop);
    }

    @Test
    public void pickUpDropsAndOpenTheChest() {
        GameCanvas c = freePlay(0);
        place(c, 200, 180, 3);
        // spawnChest puts a chest 28 pixels ahead. Type 0 gives 5 gold and type 6 puts item 0 in
        // bag slot 2; after the bag is filled, type 7 shows popup effect 3 with value 8.
        c.spawnChest(228, 180, 0);
        int gold = c.world.gold;
        hold(RIGHT, 5);
        assertEquals("gold", gold + 5, c.world.gold);
        c.spawnChest(c.world.getX() + 28, 180, 6);
        hold(RIGHT, 5);
        assertEquals("item 0", 0, c.world.bag[2][0]);
        while (c.world.addItem(1, 2, 4, 1)) {
        }
        c.spawnChest(c.world.getX() + 28, 180, 7);
        hold(RIGHT, 5);
        boolean full = false;
        for (int i = 0; i < GameCanvas.spriteSlots.length; i++) {
            full |= GameCanvas.spriteSlots[i].isActive() && GameCanvas.spriteSlots[i].effectType == 3
                    && GameCanvas.spriteSlots[i].expDrop == 8;
        }
        assertTrue("the bag-full popup", full);
        c.world.hp = 100;
        place(c, 60, 250, 1);
        hold(DOWN, 5);
        // With hp 100, the chest below (60, 250) heals 30 % of max HP, and it is consumed.
        assertTrue("heal chest 30 %", c.world.hp >= 100 + 30 * c.world.maxHp / 100 && c.world.hp < 270);
        assertFalse("the chest is gone", GameCanvas.chestSlots[0].ready);
    }

    @Test
    public void pushingTheBlockOntoItsTargetOpensTheDoor() {
        GameCanvas c = freePlay(0);
        place(c, 40, 240, 3);
        assertEquals(0, Enemy2.pendingFlags[0]);
        // Pushing right for 42 frames from (40, 240) puts the block on its target, which sets the
        // door and block flags; 25 more frames take the hero through the door past x 170.
        hold(RIGHT, 42);
        assertEquals("door 39 flagged", 1, Enemy2.pendingFlags[0]);
        assertEquals("block 7 done", 1, Enemy2.doneFlags[0]);
        hold(RIGHT, 25);
        assertTrue("through the open door", c.world.getX() > 170);
    }

    @Test
    public void theTrapHurtsAndThePadCarriesTheHero() {
        GameCanvas c = freePlay(0);
        place(c, 240, 104, 1);
        int hp = c.world.hp;
        // The trap at (240, 104) costs over 30 HP within 3 s, and switch 2 starts a pad that
        // carries the hero to x 310 or more.
        assertTrue("trap", Game.waitFor(() -> c.world.hp < hp - 30, 3000));
        place(c, 240, 200, 3);
        c.toggleSwitch(2);
        assertTrue("pad", Game.waitFor(() -> c.world.getX() >= 310, 3000));
    }

    @Test
    public void exitsAndPortal() {
        GameCanvas c = freePlay(0);
        place(c, 36, 44, 2);
        hold(LEFT, 5);
        // Walking left at (36, 44) leaves for map 1, which shows text 80 and places the hero at x
        // 140; the same spot there leads back to 38.
        assertTrue("map 1", Game.waitFor(() -> GameData.mapId == 1 && inWorld(c, 1), 5000));
        message(c, 1, 80);
        assertEquals(140, c.world.getX());
        place(c, 36, 44, 2);
        hold(LEFT, 5);
        assertTrue("back to 38", Game.waitFor(() -> GameData.mapId == 38 && inWorld(c, 2), 5000));
        // The portal at (208, 66) needs task 0 started and opens the prompt in sub state 10, where
        // RIGHT then 5 answers no, while 5 alone travels to map 3.
        c.world.taskStates[0] = 1;
        place(c, 208, 66, 0);
        hold(UP, 5);
        assertEquals("portal prompt", 10, GameCanvas.subState);
        Game.press(RIGHT);
        Game.press(FIVE);
        assertEquals("no stays", 2, GameCanvas.subState);
        assertEquals(38, GameData.mapId);
        place(c, 208, 66, 0);
        hold(UP, 5);
        assertEquals(10, GameCanvas.subState);
        Game.press(FIVE);
        assertTrue("yes travels", Game.waitFor(() -> GameData.mapId == 3 && inWorld(c, 2), 5000));
    }

    @Test
    public void theExitTask0OpensPlaysScene1OnceThenLeadsToMap2() {
        GameCanvas c = freePlay(0);
        place(c, 36, 294, 2);
        hold(LEFT, 5);
        // The exit at (36, 294) stays shut with text 83 until npc 3 starts task 0. Its first use
        // plays scene 1 into map 2; later uses go straight to (200, 150) there.
        message(c, 1, 83);
        assertEquals("locked", 38, GameData.mapId);
        place(c, 60, 150, 0);
        hold(UP, 7);
        message(c, 1, 6);
        assertEquals("npc 3 starts task 0", 1, c.world.taskStates[0]);
        place(c, 36, 294, 2);
        hold(LEFT, 5);
        assertTrue("scene 1", Game.waitFor(() -> inWorld(c, 0) && c.world.currentIndex == 1, 10000));
        assertEquals(2, GameData.mapId);
        message(c, 3, 4);
        playOn(c);
        assertEquals("free play on map 2", 2, GameData.mapId);
        place(c, 36, 44, 2);
        hold(LEFT, 5);
        assertTrue("back to 38", Game.waitFor(() -> GameData.mapId == 38 && inWorld(c, 2), 5000));
        place(c, 36, 294, 2);
        hold(LEFT, 5);
        assertTrue("map 2 without the scene", Game.waitFor(() -> GameData.mapId == 2 && inWorld(c, 2), 5000));
        assertEquals("at the exit's spot", 200, c.world.getX());
        assertEquals(150, c.world.getY());
    }

    @Test
    public void boss101PlaysScene4AndTenSkeletonsFinishTask1() {
        GameCanvas c = map48();
        assertEquals("scene 4 starts task 1", 1, c.world.taskStates[1]);
        for (int kind = 61; kind <= 62; kind++) {
            // Kinds 61 and 62 are killed until none is left, which brings the kill count to 10;
            // the NPC at (60, 180) then gives text 10, closes task 1 and pays 500 gold.
            for (Enemy e = enemy(c, kind); e != null; e = enemy(c, kind)) {
                kill(c, e);
            }
        }
        assertEquals(10, Enemy.unlockCount);
        int gold = c.world.gold;
        place(c, 60, 180, 0);
        hold(UP, 7);
        message(c, 1, 10);
        assertEquals(2, c.world.taskStates[1]);
        assertEquals(gold + 500, c.world.gold);
    }

    @Test
    public void deathShowsGameOverContinueRevivesAndMenuReturns() {
        GameCanvas c = freePlay(0);
        for (int round = 0; round < 2; round++) {
            place(c, 240, 104, 1);
            c.world.hp = 1;
            // Game over is the cutscene state with the box height at screen height less 6. Round 0
            // continues with 5 and is revived on map 38; round 1 picks the second entry for the
            // main menu.
            assertTrue("game over", Game.waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_CUTSCENE
                    && GameData.boxHeight == GameData.screenHeight - 6, 4000));
            int attack = c.world.attack;
            if (round == 0) {
                Game.press(FIVE);
                assertTrue("continue", Game.waitFor(() -> inWorld(c, 2), 5000));
                assertEquals(38, GameData.mapId);
                assertTrue("revived", c.world.hp > c.world.maxHp - 50 && c.world.actionState != 7);
                assertEquals("the figures are kept", attack, c.world.attack);
            } else {
                Game.press(DOWN);
                Game.press(FIVE);
                assertTrue("main menu", Game.atMenu());
            }
        }
    }

    @Test
    public void boss102EndsTheGame() {
        GameCanvas c = map48();
        kill(c, enemy(c, 102));
        // Killing kind 102 starts the ending cutscene, and pressing 5 goes on until the main menu
        // returns.
        assertTrue("ending", Game.waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_CUTSCENE, 3000));
        assertTrue(GameData.texts[86].length() > 0);
        assertTrue("main menu", Game.poll(() -> {
            Game.press(FIVE);
            return Game.atMenu();
        }, 10000));
    }
}
