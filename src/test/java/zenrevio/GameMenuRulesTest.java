/*
 * Checks the rules under the game menu and shop by calling GameCanvas and GameData directly on a
 * prepared hero, not by keys: the item table's shape, how applyEquipStats moves the figures, which
 * shop state a choice leads to, and buying, refusing and selling. hero() resets stats, bag,
 * equipment and gold, so each test starts from the same figures.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game-menu and shop jobs rest on: the item data, equip figures, prices, refusals. */
public class GameMenuRulesTest {
    static final int FIVE = 53;

    /** A hero of `heroClass` with the item and shop tables loaded, at the main menu. */
    static GameCanvas hero(int heroClass) {
        // Loads the data for heroClass, resets the stats, empties every slot from 2 on, lets
        // initBag set the bag up, clears all equipment but the weapon in place 0, and sets gold to
        // 100.
        GameCanvas c = Game.menu();
        GameCanvas.heroType = heroClass;
        GameData.loadHeroData(1, heroClass);
        c.world.resetStats();
        for (int slot = 2; slot < c.world.bag.length; slot++) {
            c.world.removeItem(slot);
        }
        c.world.initBag();
        for (int i = 1; i < c.world.equipment.length; i++) {
            c.world.equipment[i] = -1;
        }
        c.world.gold = 100;
        return c;
    }

    @Test
    public void itemRowsHoldWhatTheCodeReads() {
        GameCanvas c = hero(0);
        short[][] items = GameData.itemTable;
        assertTrue(items.length > 26);
        GameData.loadTextSet(2);
        for (int row = 0; row < items.length; row++) {
            // Each row has 18 columns: column 2 an icon from 1 to 28, column 15 a one-based text
            // index, and findItemIndex maps column 0, the kind, back to this row, so no kind
            // repeats.
            assertEquals(18, items[row].length);
            assertTrue("icon in game_i1", items[row][2] >= 1 && items[row][2] <= 28);
            assertTrue("description", items[row][15] >= 1 && items[row][15] <= GameData.texts.length);
            assertEquals("kinds are unique", row, GameData.findItemIndex(items[row][0]));
        }
        // Kinds 40 to 51 are weapons, four per class: kind 45 gives (45 - 40) / 4 = class 1 in
        // column 4; column 12 indexes Bullet.shapeCounts.
        for (int kind = 40; kind < 52; kind++) {
            short[] weapon = items[GameData.findItemIndex(kind)];
            assertEquals("class", (kind - 40) / 4, weapon[4]);
            assertTrue("shot type", weapon[12] >= 0 && weapon[12] < Bullet.shapeCounts.length);
        }
        // A start item gives its row, the item's columns 1 and 2, and the zero-based text index,
        // column 15 minus one.
        for (int i = 0; i < 2; i++) {
            byte[] start = c.world.startItems[i];
            short[] potion = items[start[0]];
            assertTrue(potion[0] < 10);
            assertEquals(start[1], potion[1]);
            assertEquals(start[2], potion[2]);
            assertEquals(start[3], potion[15] - 1);
        }
        assertEquals("task items 13 and 14 cannot be used", 25, items[13][0]);
        assertEquals(26, items[14][0]);
        assertTrue("row 25, the task reward", items[25][15] > 0);
    }

    @Test
    public void equipFiguresFollowColumnsSixToEight() {
        GameCanvas c = hero(0);
        Player p = c.world;
        int attack = p.attack;
        // applyEquipStats takes the place, the new row and the old row, -1 for none. Row 7 adds 10
        // % of base max hp: 500 becomes 550.
        c.applyEquipStats(1, 7, -1);
        assertEquals("necklace: max hp +10 %", 550, p.maxHp);
        int defense = p.defense;
        // Swapping row 7 for row 25 removes the old share and adds the new, both of the base: 550
        // - 50 + 25 = 525 hp; mp 50 + 2.5 is cut to 52.
        c.applyEquipStats(1, 25, 7);
        assertEquals("ring for necklace: defense +5", defense + 5, p.defense);
        assertEquals("max hp (5 - 10) % of 500", 525, p.maxHp);
        assertEquals("max mp +5 % of 50", 52, p.maxMp);
        c.applyEquipStats(0, GameData.findItemIndex(42), GameData.findItemIndex(40));
        assertEquals("blade 42 for 40: attack +25", attack + 25, p.attack);
        assertEquals(defense + 5, p.defense);
    }

    /** Selects shop entry `entry` and presses 5 on it: the shop state that follows. */
    static int choose(GameCanvas c, int entry) {
        // Clears any notice first, since a key on a notice only clears it; updateShopSelection
        // then takes up the cursor before 5 is handled.
        c.shopState = 0;
        GameData.menuCursor = entry;
        c.updateShopSelection();
        c.handleShopInput(FIVE);
        return c.shopState;
    }

    @Test
    public void shopRefusesAnotherClassAndTooDearAndChargesThePrice() {
        for (int heroClass = 0; heroClass < 3; heroClass++) {
            GameCanvas c = hero(heroClass);
            GameData.shopId = 0;
            c.sellMode = false;
            byte[] shop = GameData.shopItems[0];
            boolean[] classes = new boolean[3];
            for (int entry = 0; entry < shop.length; entry++) {
                short[] item = GameData.itemTable[shop[entry]];
                boolean weapon = item[0] >= 40 && item[0] < 70;
                if (weapon) {
                    classes[item[4]] = true;
                }
                // State 5 for a weapon (kind 40 to 69) of another class, else 4 when the price in
                // column 3 is over 100, else 6 to confirm.
                int expected = weapon && item[4] != heroClass ? 5 : item[3] > 100 ? 4 : 6;
                assertEquals("class " + heroClass + " entry " + entry, expected, choose(c, entry));
            }
            assertTrue("a weapon of each class", classes[0] && classes[1] && classes[2]);
            // Entries 5, 6 and 7 are the weapons of classes 0, 1 and 2; yes (confirmIndex 0) buys
            // into slot 2 for its price.
            int weapon = 5 + heroClass;
            assertEquals(6, choose(c, weapon));
            c.confirmIndex = 0;
            c.handleShopInput(FIVE);
            short[] bought = GameData.itemTable[shop[weapon]];
            assertEquals(100 - bought[3], c.world.gold);
            assertEquals(shop[weapon], c.world.bag[2][0]);
            assertEquals(bought[15] - 1, c.world.bag[2][3]);
        }
    }

    @Test
    public void fullBagRefusesAndSellingPaysHalfExceptForWhatIsEquipped() {
        GameCanvas c = hero(0);
        GameData.shopId = 0;
        c.sellMode = false;
        while (c.world.addItem(3, 1, 2, 3)) {
        }
        assertEquals(6, choose(c, 0));
        c.handleShopInput(FIVE);
        assertEquals("bag full", 3, c.shopState);
        assertEquals(100, c.world.gold);
        c.sellMode = true;
        // equipment[6] = 5 marks slot 5 as worn, so its sale is refused; slot 6 with the same row
        // sells for price >> 1, half rounded down, so 45 would pay 22.
        c.world.equipment[1] = 10;
        c.world.equipment[6] = 5;
        assertEquals(6, choose(c, 5));
        c.handleShopInput(FIVE);
        assertEquals("equipped: kept", 3, c.world.bag[5][0]);
        assertEquals(100, c.world.gold);
        assertTrue(c.isEquipped(5));
        assertFalse("same kind, other slot", c.isEquipped(6));
        assertEquals(6, choose(c, 6));
        c.handleShopInput(FIVE);
        assertEquals(-1, c.world.bag[6][0]);
        assertEquals(100 + (GameData.itemTable[3][3] >> 1), c.world.gold);
    }
}
