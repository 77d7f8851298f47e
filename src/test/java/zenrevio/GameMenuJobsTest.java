/*
 * Plays a new game by key presses and checks the game menu, the bag grid, using, wearing and
 * discarding items, the teleport list, the status, task and help pages, the shop and the way back
 * to the main menu. Each test starts from freePlay. The helpers give, menuEntry, actionBar and
 * enterShop bring the game to a known screen before the keys under test are sent. Results are read
 * from GameCanvas and GameData statics, the Player in c.world and pixels of painted frames. Slots
 * 0 and 1 hold the two starting items, so items given here land from slot 2 on.
 */
package zenrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu and shop jobs in free play on map 38, through the real MIDlet in
 * MicroEmulator: a new game, the opening scenes skipped with #, then keys sent to the canvas.
 */
public class GameMenuJobsTest {
    /**
     * Key codes as the canvas gets them: negative codes for the arrows and both soft keys, and 53,
     * the character code of '5', which selects.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7, FIVE = 53;
    /** Item rows (data/item.csv). */
    static final int HP_POTION = 0, CLOTH = 3, HELM = 4, KNIGHT_ARMOUR = 5, BLADE = 9, MOON_SPEAR = 15, SCROLL = 22;
    /** Colours of the placeholder art: item icons, the grid cursor, the yes/back bar, the background. */
    static final int ICON = 0x966e3c, CURSOR = 0xf0c83c, BAR = 0x648cc8, BACKGROUND = 0x463c5a;

    /** A new warrior (class 0) in free play on map 38, with the scenes skipped as a player would. */
    static GameCanvas freePlay() {
        GameCanvas c = Game.freePlay(0);
        assertEquals(38, GameData.mapId);
        return c;
    }

    /** Puts an item in the bag the way a chest, a drop or the shop does; returns its slot. */
    static int give(GameCanvas c, int row) {
        short[] item = GameData.itemTable[row];
        // Column item.length - 3 is column 15 of the 18-column rows, a one-based text index, so
        // minus one gives the zero-based index later read from bag[slot][3]; the assertion fails
        // on a full bag.
        assertTrue(c.world.addItem(row, item[1], item[2], item[item.length - 3] - 1));
        // Scans down from the last slot and returns the highest slot holding the row; the loop has
        // no other exit, so it relies on addItem having stored it.
        for (int slot = c.world.bag.length - 1; ; slot--) {
            if (c.world.bag[slot][0] == row) {
                return slot;
            }
        }
    }

    /** Opens the game menu and its entry n (0 items, 1 status, 2 tasks, 3 system). */
    static void menuEntry(int entry) {
        // The menu opens on entry 0, so `entry` downs reach entry n.
        Game.press(LSK);
        for (int i = 0; i < entry; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
    }

    /** In the bag grid: moves the cursor right to `slot`, then opens its action bar. */
    static void actionBar(int slot) {
        // Each right press moves one slot; the cap of 20 ends the loop if slot is never reached,
        // and the assertion then fails.
        for (int i = 0; i < 20 && Game.canvas.selectedSlot != slot; i++) {
            Game.press(RIGHT);
        }
        assertEquals(slot, Game.canvas.selectedSlot);
        Game.press(FIVE);
        assertEquals(4, GameCanvas.inventoryMode);
    }

    /** Paints a frame and returns what the draw code printed: its catch blocks print the errors. */
    static String paintErrors() {
        // Catches what the draw code's catch blocks print during one paint; autoflush writes each
        // message through, and finally restores the old stream even if paint throws. An empty
        // result means a clean frame.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Game.canvas.paint(Image.createImage(208, 208).getGraphics());
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void leftSoftKeyOpensTheGameMenuAndBackLeavesIt() {
        freePlay();
        Game.press(LSK);
        assertEquals(4, GameCanvas.subState);
        assertEquals(1, GameCanvas.gameMenuPage);
        assertEquals("", paintErrors());
        Game.press(RSK);
        assertEquals(2, GameCanvas.subState);
        Game.press(LSK);
        // Up from entry 0 wraps to entry 4, the last of five, which leaves the menu.
        Game.press(UP);
        assertEquals("wraps to Back", 4, GameData.menuCursor);
        Game.press(FIVE);
        assertEquals(2, GameCanvas.subState);
    }

    @Test
    public void inventoryGridMovesTextScrollsAndGoldShows() {
        GameCanvas c = freePlay();
        menuEntry(0);
        assertEquals(7, GameCanvas.gameMenuPage);
        // Trace on the five-wide grid: right 0 to 1, downs add 5 up to 16, down at 16 stays on the
        // bottom row, up to 11, left to 10, left at a row start goes to 9 at the end of the row
        // above, up to 4, and more ups stay on the top row.
        int[] keys = {RIGHT, DOWN, DOWN, DOWN, DOWN, UP, LEFT, LEFT, UP, UP, UP, UP};
        int[] seen = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            seen[i] = c.selectedSlot;
        }
        assertArrayEquals(new int[] {1, 6, 11, 16, 16, 11, 10, 9, 4, 4, 4, 4}, seen);
        for (int i = 0; i < 4; i++) {
            Game.press(LEFT);
        }
        assertEquals(0, c.selectedSlot);
        assertTrue(GameData.texts[c.world.bag[0][3]].startsWith("\u751f\u547d\u836f\u6c34"));
        int scroll = c.scrollX;
        Game.frames(5);
        assertTrue("the item's text scrolls", c.scrollX > scroll);
        assertEquals(100, c.world.gold);
        assertEquals("gold digits", 0xffe678, Game.pixel(141, 22));
        assertEquals("", paintErrors());
        Game.press(RSK);
        assertEquals(1, GameCanvas.gameMenuPage);
    }

    @Test
    public void potionsBringBackHpAndMpAndAreGone() {
        GameCanvas c = freePlay();
        c.world.hp = 100;
        c.world.mp = 0;
        menuEntry(0);
        actionBar(0);
        Game.press(FIVE);
        // The potion adds 30 % of max hp, multiplying first: with max hp 500, 100 + 15000 / 100 =
        // 250. Its slot then reads -1, empty.
        assertEquals(100 + 30 * c.world.maxHp / 100, c.world.hp);
        assertEquals(-1, c.world.bag[0][0]);
        actionBar(1);
        Game.press(FIVE);
        assertEquals(30 * c.world.maxMp / 100, c.world.mp);
        assertEquals(-1, c.world.bag[1][0]);
        assertEquals(5, GameCanvas.inventoryMode);
    }

    @Test
    public void equipChecksLevelAndClassAndChangesTheFigures() {
        GameCanvas c = freePlay();
        give(c, CLOTH);
        give(c, KNIGHT_ARMOUR);
        give(c, BLADE);
        give(c, MOON_SPEAR);
        int defense = c.world.defense, attack = c.world.attack;
        assertEquals(40, c.world.equipment[0]);
        menuEntry(0);
        actionBar(2);
        // Wearing the cloth adds 5 defense and stores its kind, 10, in equipment[1].
        Game.press(FIVE);
        assertEquals(defense + 5, c.world.defense);
        assertEquals(10, c.world.equipment[1]);
        actionBar(3);
        // Level 5 is needed: the bar stays open in mode 4 and no figure moves.
        Game.press(FIVE);
        assertEquals("level 5 needed", 4, GameCanvas.inventoryMode);
        assertEquals(10, c.world.equipment[1]);
        assertEquals(defense + 5, c.world.defense);
        Game.press(RSK);
        actionBar(4);
        // The blade takes the weapon place: kind 41 replaces 40 and attack rises by 10, while
        // defense keeps the cloth's 5.
        Game.press(FIVE);
        assertEquals(41, c.world.equipment[0]);
        assertEquals(attack + 10, c.world.attack);
        assertEquals(defense + 5, c.world.defense);
        actionBar(5);
        // Two frames let the bar settle on its first usable action; for another class's weapon
        // that is index 1, discard, so 5 opens its question (mode 6) and the right soft key
        // cancels it.
        Game.frames(2);
        assertEquals("another class's weapon: the bar skips Use", 1, c.actionIndex);
        Game.press(FIVE);
        assertEquals(6, GameCanvas.inventoryMode);
        Game.press(RSK);
        assertEquals(41, c.world.equipment[0]);
        Game.press(RSK);
        Game.press(RSK);
        assertEquals(2, GameCanvas.subState);
        assertEquals("", paintErrors());
    }

    @Test
    public void discardRemovesAnItemButKeepsAnEquippedOne() {
        GameCanvas c = freePlay();
        int cloth = give(c, CLOTH);
        menuEntry(0);
        // Right moves the bar of slot 1 to its second action, discard, and 5 asks to confirm.
        actionBar(1);
        Game.press(RIGHT);
        Game.press(FIVE);
        assertEquals(6, GameCanvas.inventoryMode);
        Game.press(RSK);
        assertEquals("cancel keeps it", 1, c.world.bag[1][0]);
        // Two presses of 5 reach the question again and the left soft key accepts it, emptying
        // slot 1.
        Game.press(FIVE);
        Game.press(FIVE);
        Game.press(LSK);
        assertEquals(-1, c.world.bag[1][0]);
        // With slot 1 empty the cursor goes on to the cloth in slot 2; on its bar left returns to
        // Use and 5 wears it.
        Game.press(RIGHT);
        Game.press(FIVE);
        Game.press(LEFT);
        Game.press(FIVE);
        assertEquals(10, c.world.equipment[1]);
        Game.press(FIVE);
        Game.press(RIGHT);
        Game.press(FIVE);
        Game.press(LSK);
        assertEquals("equipped stays", CLOTH, c.world.bag[cloth][0]);
    }

    /** Whether the next frame shows `rgb` in the 24 x 24 cell of bag or shop slot `slot`, less its edge. */
    static boolean cellShows(int slot, int rgb) {
        // Cells are 31 pixels apart, five to a row, from (16, 39); the 22 x 22 box leaves out the
        // one-pixel edge. Slot 7, column 2 row 1, is checked at (78, 70).
        return Game.shows(slot % 5 * 31 + 16, slot / 5 * 31 + 39, 22, 22, colour -> colour == rgb);
    }

    @Test
    public void anEquippedItemLeavesTheOtherIconsTheCursorAndTheBarsDrawn() {
        GameCanvas c = freePlay();
        int helm = give(c, HELM);
        int scroll = give(c, SCROLL);
        menuEntry(0);
        actionBar(helm);
        Game.press(FIVE);
        assertEquals("the helm is on", 11, c.world.equipment[2]);
        Game.press(RIGHT);
        assertEquals(scroll, c.selectedSlot);
        // A 3 x 3 patch at the top-left of the worn helm's cell, in the top row, must still show
        // the icon colour.
        assertTrue("the equipped icon is whole", Game.shows(helm % 5 * 31 + 16, 39, 3, 3, rgb -> rgb == ICON));
        assertTrue("the cursor over the scrolling text", cellShows(scroll, CURSOR));
        // The bottom-left corner holding the left label must not be plain background.
        assertTrue("the left label", Game.shows(0, 188, 15, 14, rgb -> rgb != BACKGROUND));
        Game.press(RIGHT);
        assertTrue("the icon after the equipped one", cellShows(scroll, ICON));
        Game.press(RSK);
        Game.press(RSK);
        enterShop(c);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(8, GameCanvas.subState);
        assertTrue("the sell grid's cursor", cellShows(0, CURSOR));
        // The sell grid keeps bag slot numbers, so `scroll` right presses from slot 0 reach the
        // scroll.
        for (int i = 0; i < scroll; i++) {
            Game.press(RIGHT);
        }
        Game.press(FIVE);
        assertEquals(6, c.shopState);
        assertTrue("the yes/back bar", Game.shows(60, 170, 27, 13, rgb -> rgb == BAR));
    }

    @Test
    public void teleportScrollTravelsToTheChosenDestination() {
        GameCanvas c = freePlay();
        int slot = give(c, SCROLL);
        // Two presses of the 0 key (code 48) go through the mini map, which also uses counter; the
        // teleport list must still open on entry 0.
        Game.press(48);
        Game.press(48);
        menuEntry(0);
        actionBar(slot);
        Game.press(FIVE);
        assertEquals(13, GameCanvas.inventoryMode);
        assertEquals("the list opens on its first entry, whatever the mini map left", 0, GameCanvas.counter);
        // Five downs from 0 stop at 4: the list does not wrap.
        for (int i = 0; i < 5; i++) {
            Game.press(DOWN);
        }
        assertEquals("the list ends at entry 4", 4, GameCanvas.counter);
        Game.press(UP);
        Game.press(UP);
        assertEquals(2, GameCanvas.counter);
        Game.press(LSK);
        // The left soft key travels; waitFor polls up to the 10000 given until the world is back
        // in sub state 2 with the hud at load step 2, then map and position must equal entry 2 of
        // teleportMaps and teleportPositions.
        assertTrue("travelled", Game.waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_WORLD
                && GameCanvas.subState == 2 && c.hud.loadStep == 2, 10000));
        assertEquals(c.teleportMaps[2], GameData.mapId);
        assertEquals(c.teleportPositions[2][0], c.world.getX());
        assertEquals(c.teleportPositions[2][1], c.world.getY());
        assertEquals("the scroll is kept", SCROLL, c.world.bag[slot][0]);
    }

    @Test
    public void statusTaskLogAndHelpPages() {
        GameCanvas c = freePlay();
        menuEntry(1);
        assertEquals(14, GameCanvas.gameMenuPage);
        assertEquals("", paintErrors());
        Game.press(RSK);
        // Task 0 is set active before the task log opens, so findActiveTask returns 0 and the
        // panel is drawn; two downs from entry 0 reach entry 2.
        c.world.taskStates[0] = 1;
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(2, GameCanvas.gameMenuPage);
        assertEquals(0, c.findActiveTask());
        assertEquals("task panel", 0x3c4664, Game.pixel(186, 52));
        assertEquals("", paintErrors());
        Game.press(RSK);
        // Three downs reach the system page, 3; there down and 5 open help, page 8, whose pages
        // turn with down and up through menuCursor.
        for (int i = 0; i < 3; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
        assertEquals(3, GameCanvas.gameMenuPage);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(8, GameCanvas.gameMenuPage);
        assertEquals("help opens at its first page", 0, GameData.menuCursor);
        assertTrue(GameCanvas.hasMorePages);
        Game.press(DOWN);
        assertEquals(1, GameData.menuCursor);
        Game.press(UP);
        assertEquals(0, GameData.menuCursor);
        Game.press(RSK);
        assertEquals(3, GameCanvas.gameMenuPage);
    }

    /**
     * Opens the shop of the shop npc on map 38 (linkedId 0) the way walking into it does
     * (Player.interactAtPosition: shopId = its linkedId, then sub state 7).
     */
    static void enterShop(GameCanvas c) {
        Npc shop = null;
        for (int i = 0; i < c.npcSlots.length; i++) {
            if (c.npcSlots[i].loaded && c.npcSlots[i].linkedId == 0) {
                shop = c.npcSlots[i];
            }
        }
        assertTrue("the shop npc is on map 38", shop != null);
        // Does what walking into the npc does: shop id from linkedId, then sub state 7; three
        // frames let the shop screen start on entry 0.
        GameData.shopId = shop.linkedId;
        c.setSubState((byte) 7);
        Game.frames(3);
        assertEquals(7, GameCanvas.subState);
        assertEquals(0, GameData.menuCursor);
    }

    @Test
    public void shopBuysAndRefuses() {
        GameCanvas c = freePlay();
        enterShop(c);
        Game.press(FIVE);
        assertEquals(5, GameCanvas.subState);
        assertEquals("", paintErrors());
        Game.press(FIVE);
        assertEquals(6, c.shopState);
        // Confirming buys the potion: gold 100 to 80, a price of 20, and it lands in slot 2, the
        // first free one.
        Game.press(FIVE);
        assertEquals(80, c.world.gold);
        assertEquals(HP_POTION, c.world.bag[2][0]);
        for (int i = 0; i < 4; i++) {
            Game.press(RIGHT);
        }
        Game.press(FIVE);
        assertEquals("not enough gold", 4, c.shopState);
        // The press that clears the notice does not move the selection: two more rights give entry
        // 4 + 2 = 6, the moon spear, refused to class 0 with state 5.
        Game.press(RIGHT);
        assertEquals("any key clears the notice", 0, c.shopState);
        Game.press(RIGHT);
        Game.press(RIGHT);
        assertEquals(MOON_SPEAR, GameData.shopItems[0][c.selection]);
        Game.press(FIVE);
        assertEquals("wrong class", 5, c.shopState);
        Game.press(FIVE);
        while (c.world.addItem(HP_POTION, 1, 3, 0)) {
        }
        for (int i = 0; i < 6; i++) {
            Game.press(LEFT);
        }
        Game.press(FIVE);
        Game.press(FIVE);
        assertEquals("bag full", 3, c.shopState);
        assertEquals(80, c.world.gold);
        Game.press(FIVE);
        Game.press(RSK);
        assertEquals(7, GameCanvas.subState);
        Game.press(RSK);
        assertEquals(2, GameCanvas.subState);
    }

    @Test
    public void shopSellsForHalfButNotWhatIsEquipped() {
        GameCanvas c = freePlay();
        int cloth = give(c, CLOTH);
        int blade = give(c, BLADE);
        // Marks the cloth worn by hand: its kind in equipment[1] and its bag slot in equipment[6],
        // the slot the sale check compares.
        c.world.equipment[1] = 10;
        c.world.equipment[6] = (byte) cloth;
        enterShop(c);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(8, GameCanvas.subState);
        assertEquals("", paintErrors());
        for (int i = 0; i < blade; i++) {
            Game.press(RIGHT);
        }
        Game.press(FIVE);
        Game.press(FIVE);
        // Selling pays half the price: 45 more gold means the blade costs 90, and its slot
        // empties.
        assertEquals(100 + 45, c.world.gold);
        assertEquals(-1, c.world.bag[blade][0]);
        // Left returns to the cloth's slot; its sale is refused and the question stays open in
        // state 6.
        Game.press(LEFT);
        Game.press(FIVE);
        Game.press(FIVE);
        assertEquals("equipped: not sold", 6, c.shopState);
        assertEquals(CLOTH, c.world.bag[cloth][0]);
        assertEquals(145, c.world.gold);
        Game.press(RSK);
        Game.press(RSK);
        Game.press(UP);
        Game.press(FIVE);
        assertEquals("leave", 2, GameCanvas.subState);
    }

    @Test
    public void systemReturnsToTheMainMenuAndResetsTheGame() {
        GameCanvas c = freePlay();
        give(c, CLOTH);
        c.world.equipment[1] = 10;
        c.world.taskStates[0] = 1;
        menuEntry(3);
        // Two downs on the system page reach its entry 2, which returns to the main menu.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIVE);
        assertTrue(Game.waitFor(Game::atMenu, 5000));
        // The return resets the game: the given cloth, the worn cloth, the task state and the hero
        // type are cleared and the game menu is closed.
        assertEquals(-1, c.world.bag[2][0]);
        assertEquals(-1, c.world.equipment[1]);
        assertEquals(0, c.world.taskStates[0]);
        assertEquals(0, GameCanvas.heroType);
        assertFalse(GameCanvas.subState == 4);
    }
}
