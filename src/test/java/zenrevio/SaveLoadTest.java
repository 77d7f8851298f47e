package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Save and load through the real MIDlet in MicroEmulator: the game menu's System page saves to a
 * record-store slot, the main menu's load entry reads it back in a new game, an empty slot fails.
 */
public class SaveLoadTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7, FIVE = 53;

    /** A new game of hero class `hero` in free play on map 38, its scenes skipped with #. */
    static GameCanvas freePlay(int hero) {
        GameCanvas c = Game.freePlay(hero);
        assertEquals(38, GameData.mapId);
        assertEquals("the chosen class", hero, GameCanvas.heroType);
        return c;
    }

    /** Waits for free play (sub state 2) with its load done. */
    static boolean inFreePlay(GameCanvas c) {
        boolean in = Game.waitFor(() -> GameCanvas.gameState == GameCanvas.STATE_WORLD && GameCanvas.subState == 2
                && c.hud.loadStep == 2, 10000);
        Game.frames(3);
        return in;
    }

    /** From free play: game menu → System (entry 3) → its entry n (0 save, 1 help, 2 main menu). */
    static void system(int entry) {
        Game.press(LSK);
        for (int i = 0; i < 3; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
        assertEquals(3, GameCanvas.gameMenuPage);
        for (int i = 0; i < entry; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
    }

    /** The state a save must keep, as text: map, class, spot, figures, bag, equipment, flags. */
    static String state(GameCanvas c) {
        Player w = c.world;
        return Arrays.asList(GameData.mapId, Actor.heroClass, GameCanvas.heroType, w.name, w.getX(), w.getY(),
                w.direction, w.level, w.exp, w.expToNext, w.hp, w.maxHp, w.mp, w.maxMp, w.attack, w.defense,
                w.gold, Enemy.unlockCount) + Arrays.deepToString(w.bag) + Arrays.toString(w.equipment)
                + Arrays.toString(w.taskStates) + Arrays.toString(Player.switchFlags) + Arrays.toString(w.visited)
                + Arrays.toString(Enemy2.pendingFlags) + Arrays.toString(Enemy2.doneFlags)
                + Arrays.toString(Bullet.spareFlags) + Arrays.toString(c.itemUseState)
                + Arrays.toString(c.tipShown);
    }

    /** Puts item row `row` in the bag as a chest, a drop or the shop does. */
    static void give(Player w, int row) {
        short[] item = GameData.itemTable[row];
        assertTrue(w.addItem(row, item[1], item[2], item[item.length - 3] - 1));
    }

    /** Main menu → load (entry 1) → slot n. */
    static GameCanvas load(int slot) {
        GameCanvas c = Game.menu();
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(9, c.menuScreen);
        for (int i = 0; i < slot; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
        return c;
    }

    @Test
    public void saveThenLoadInANewGameBringsTheStateBack() {
        GameCanvas c = freePlay(2);
        Player w = c.world;
        give(w, 22);
        give(w, 3);
        // Off map 38 as a player goes: the teleport scroll (bag slot 2) to destination 2, map 3.
        Game.press(LSK);
        Game.press(FIVE);
        Game.press(RIGHT);
        Game.press(RIGHT);
        Game.press(FIVE);
        Game.press(FIVE);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(LSK);
        assertTrue("travelled", inFreePlay(c));
        assertEquals(3, GameData.mapId);
        int x = w.getX();
        WorldJobsTest.hold(RIGHT, 10);
        assertNotEquals("walked", x, w.getX());
        w.equipment[1] = 10;
        w.equipment[6] = 3;
        w.gold = 345;
        w.level = 3;
        w.exp = 120;
        w.expToNext = 300;
        // Full, as free play regenerates HP and MP up to the maxima.
        w.hp = w.maxHp = 640;
        w.mp = w.maxMp = 70;
        w.attack += 9;
        w.defense += 5;
        w.taskStates[0] = 2;
        w.taskStates[1] = 1;
        Player.switchFlags[0] = 1;
        Enemy2.doneFlags[3] = 1;
        Enemy.unlockCount = 4;
        c.tipShown[2] = 1;
        String saved = state(c);

        system(0);
        assertEquals(12, GameCanvas.gameMenuPage);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals("saved notice", 10, GameCanvas.gameMenuPage);
        Game.press(RSK);
        assertEquals(3, GameCanvas.gameMenuPage);
        Game.press(RSK);
        Game.press(RSK);
        assertEquals(2, GameCanvas.subState);
        assertEquals(saved, state(c));

        system(2);
        assertTrue(Game.waitFor(Game::atMenu, 5000));
        freePlay(0);
        assertNotEquals("a new game", saved, state(c));
        system(2);
        assertTrue(Game.waitFor(Game::atMenu, 5000));

        load(1);
        assertTrue("loaded into free play", inFreePlay(c));
        assertEquals(saved, state(c));
        assertEquals("restoreState: the archer's attack", 9, w.attackAction);
    }

    @Test
    public void loadingAnEmptySlotFailsAndBackReturnsToTheMenu() {
        GameCanvas c = load(3);
        assertEquals("load failed", 8, c.menuScreen);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.gameState);
        Game.press(RSK);
        assertTrue(Game.atMenu());
        assertEquals(1, GameData.menuCursor);
    }
}
