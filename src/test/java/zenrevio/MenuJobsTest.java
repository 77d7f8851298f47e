/*
 * Runs the MIDlet from start-up and checks the main menu by key presses: the start sequence, the
 * cursor wrap, help paging, about, the more-games and exit questions with their final screen, hero
 * selection, and pausing when hidden. open() starts each from a fresh main menu on entry 0.
 * Screens are told apart by menuScreen and gameState, quitting by Game.quit and Game.requests.
 */
package zenrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The start-up and menu jobs of the start command, through the real MIDlet in MicroEmulator. */
public class MenuJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7, FIVE = 53;
    /**
     * The only request the more-games question and the final screen should make before quitting.
     */
    static final String MORE_GAMES = "http://portal.example/wap/s.do?j=3channel";

    /** Opens main-menu entry n (0 new game ... 5 exit) from a fresh main menu. */
    static GameCanvas open(int entry) {
        GameCanvas c = Game.menu();
        for (int i = 0; i < entry; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
        return c;
    }

    @Test
    public void startShowsLogoThenTipThenMenu() {
        Game.start();
        List<Integer> states = new ArrayList<Integer>();
        // Records each state once as it changes, until the main menu or 15 seconds, so the list
        // holds the states in order: 0 then 8.
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.gameState != GameCanvas.STATE_MAIN_MENU && System.currentTimeMillis() < end) {
            if (states.isEmpty() || states.get(states.size() - 1) != GameCanvas.gameState) {
                states.add((int) GameCanvas.gameState);
            }
            Game.sleep(2);
        }
        assertEquals(Arrays.asList(0, 8), states);
        assertTrue(Game.waitFor(Game::atMenu, 1000));
        assertEquals(0, GameData.menuCursor);
    }

    @Test
    public void menuCursorWrapsOverSixEntries() {
        Game.menu();
        int[] seen = new int[7];
        // Six downs go 1 to 5 and wrap to 0; one up from 0 wraps to 5.
        for (int i = 0; i < 7; i++) {
            Game.press(i < 6 ? DOWN : UP);
            seen[i] = GameData.menuCursor;
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 0, 5}, seen);
    }

    @Test
    public void helpTurnsPagesAndBackReturns() {
        GameCanvas c = open(3);
        assertEquals(5, c.menuScreen);
        int page = 0;
        // Each down turns one page while hasMorePages says more follow; the cap of 40 ends a
        // runaway loop. Down on the last page and up on the first stay put.
        while (GameCanvas.hasMorePages && page < 40) {
            Game.press(DOWN);
            assertEquals(++page, GameData.menuCursor);
        }
        assertTrue("help text spans pages", page > 0);
        Game.press(DOWN);
        assertEquals("last page stays", page, GameData.menuCursor);
        for (int p = page - 1; p >= 0; p--) {
            Game.press(UP);
            assertEquals(p, GameData.menuCursor);
            assertTrue(GameCanvas.hasMorePages);
        }
        Game.press(UP);
        assertEquals("first page stays", 0, GameData.menuCursor);
        Game.press(RSK);
        assertTrue(Game.atMenu());
    }

    @Test
    public void aboutShowsItsLinesAndBackReturns() {
        GameCanvas c = open(4);
        assertEquals(4, c.menuScreen);
        assertTrue(GameData.aboutLines.length > 0);
        // Title at y 10 and the first line at y 40, on the light-blue panel.
        assertTrue("the title shows", Game.shows(0, 10, 208, 12, rgb -> rgb != 14217464));
        assertTrue("a line shows", Game.shows(0, 40, 208, 12, rgb -> rgb != 14217464));
        Game.press(RSK);
        assertTrue(Game.atMenu());
    }

    @Test
    public void moreGamesBackReturnsAndYesRequestsTheAddressAndQuits() {
        GameCanvas c = open(2);
        // Screen 10: the right soft key goes back; the left soft key sends the request and the
        // MIDlet is destroyed.
        assertEquals(10, c.menuScreen);
        Game.press(RSK);
        assertTrue(Game.atMenu());
        open(2);
        Game.press(LSK);
        assertTrue("MIDlet destroyed", Game.poll(Game::quit, 5000));
        assertEquals(Collections.singletonList(MORE_GAMES), Game.requests);
    }

    @Test
    public void exitNoReturnsYesShowsFinalScreenWhoseQuitKeyQuits() {
        // Screen 11 asks about exit: the left soft key says no and the cursor stays on 5; the
        // right says yes and shows screen 12, whose right soft key quits with no request.
        GameCanvas c = open(5);
        assertEquals(11, c.menuScreen);
        Game.press(LSK);
        assertTrue(Game.atMenu());
        assertEquals(5, GameData.menuCursor);
        Game.press(FIVE);
        Game.press(RSK);
        assertEquals(12, c.menuScreen);
        Game.press(RSK);
        assertTrue("MIDlet destroyed", Game.poll(Game::quit, 5000));
        assertTrue(Game.requests.isEmpty());
    }

    @Test
    public void finalScreenGoesToMoreGames() {
        GameCanvas c = open(5);
        Game.press(RSK);
        assertEquals(12, c.menuScreen);
        Game.press(LSK);
        assertTrue("MIDlet destroyed", Game.poll(Game::quit, 5000));
        assertEquals(Collections.singletonList(MORE_GAMES), Game.requests);
    }

    @Test
    public void heroSelectCyclesHeroesOpensInfoSheetAndGoesBack() {
        open(0);
        assertEquals(GameCanvas.STATE_HERO_SELECT, GameCanvas.gameState);
        int[] heroes = new int[4];
        for (int i = 0; i < 4; i++) {
            // Left counts the hero up with wrap, 0 to 1, 2, 0; right counts down, 0 to 2. 5 opens
            // the sheet for hero 2.
            Game.press(i < 3 ? LEFT : RIGHT);
            heroes[i] = GameCanvas.counter;
        }
        assertArrayEquals(new int[] {1, 2, 0, 2}, heroes);
        Game.press(FIVE);
        assertEquals(GameCanvas.STATE_HERO_INFO, GameCanvas.gameState);
        assertEquals(2, GameCanvas.heroType);
        // Right then 5 answers no; 5 reopens the sheet and the right soft key also returns.
        Game.press(RIGHT);
        Game.press(FIVE);
        assertEquals("no returns to select", GameCanvas.STATE_HERO_SELECT, GameCanvas.gameState);
        Game.press(FIVE);
        Game.press(RSK);
        assertEquals("back returns to select", GameCanvas.STATE_HERO_SELECT, GameCanvas.gameState);
        Game.press(RSK);
        assertTrue(Game.atMenu());
    }

    @Test
    public void hidingPausesAndKeyFiveResumes() {
        Game.menu();
        // Hiding stops the loop; showing again draws the pause screen, where key -5 does not
        // resume and 5 does.
        Game.cover(true);
        assertFalse(GameCanvas.running);
        Game.cover(false);
        assertEquals("pause screen", 14217464, Game.pixel(1, 1));
        assertTrue(GameData.uiTexts[40].length() > 0 && GameData.uiTexts[41].length() > 0);
        Game.press(-5);
        assertFalse("only 5 resumes", GameCanvas.running);
        Game.press(FIVE);
        assertTrue(Game.atMenu());
    }
}
