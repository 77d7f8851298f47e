/*
 * Calls GameData's cursor and paging helpers directly once Game.menu has loaded the game.
 */
package zenrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the menu jobs rest on: the wrapping cursor and text paging. */
public class RulesTest {

    @Test
    public void cursorWrapsBothWaysWithinItsRange() {
        Game.menu();
        GameData.menuCursor = 2;
        int[] seen = new int[4];
        // cursorNext(3, 0) counts 2 to 3 and wraps to 0; cursorPrevious(0, 3) wraps 0 to 3; two
        // nexts give 0 then 1. menuCursor is reset to 0 before the assertion, so later tests find
        // it at 0 even if it fails.
        GameData.cursorNext(3, 0);
        seen[0] = GameData.menuCursor;
        GameData.cursorNext(3, 0);
        seen[1] = GameData.menuCursor;
        GameData.cursorPrevious(0, 3);
        seen[2] = GameData.menuCursor;
        GameData.cursorNext(3, 0);
        GameData.cursorNext(3, 0);
        seen[3] = GameData.menuCursor;
        GameData.menuCursor = 0;
        assertArrayEquals(new int[] {3, 0, 3, 1}, seen);
    }

    /** A page holds exactly (lines that fit the height) x (characters that fit the width). */
    @Test
    public void morePagesFollowUntilTheLastFullPage() {
        Game.menu();
        Graphics g = Image.createImage(208, 208).getGraphics();
        // Bounds are x, y, width and height: four characters by three lines, 12 a page.
        int[] bounds = {0, 0, 4 * GameCanvas.font.charWidth('\u5b57'), 3 * GameCanvas.lineHeight};
        String twoPages = "\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57"
                + "\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57";
        // The result says whether more pages follow: 24 characters fill pages 0 and 1 exactly, and
        // a 25th spills onto page 2.
        assertEquals(true, GameData.drawTextPage(g, bounds, twoPages, 0));
        assertEquals(false, GameData.drawTextPage(g, bounds, twoPages, 1));
        assertEquals(true, GameData.drawTextPage(g, bounds, twoPages + "\u5b57", 1));
        assertEquals(false, GameData.drawTextPage(g, bounds, twoPages + "\u5b57", 2));
    }
}
