/*
 * Calls single rules of the world on one game, made once in a static field by @BeforeClass and
 * shared by every test. Each test first sets the task states, counts and figures it reads, so the
 * values other tests leave behind do not change its results.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the world jobs rest on, checked on a new game in free play on map 38. */
public class WorldRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void newGame() {
        c = WorldJobsTest.freePlay(0);
    }

    @Test
    public void wallTilesBlockAndFloorTilesDoNot() {
        assertFalse("tile 2 blocks", c.isPassable(2));
        assertTrue(c.isPassable(1));
        // isAreaFree takes a box as x, y, width and height with 16-pixel tiles: a box at x 8
        // reaches into wall column 0, and one at 28 * 16 - 8 = 440 runs past a 28-column map's 448
        // pixels.
        assertTrue("floor", c.isAreaFree(16, 16, 16, 16));
        assertFalse("the wall column 0", c.isAreaFree(8, 100, 16, 16));
        assertFalse("past the map", c.isAreaFree(28 * 16 - 8, 100, 16, 16));
        assertTrue("a box touching the wall from inside", c.isAreaFree(15, 15, 16, 16));
    }

    @Test
    public void lockConditionAndTask1FinishConditionFollowTheTasks() {
        c.world.taskStates[0] = 0;
        c.world.taskStates[3] = 0;
        assertFalse(c.isTaskConditionMet(3));
        c.world.taskStates[0] = 1;
        assertTrue("condition 3: task 0 started", c.isTaskConditionMet(3));
        c.world.taskStates[1] = 1;
        Enemy.unlockCount = 9;
        int gold = c.world.gold;
        // finishTaskMessage(21) returns -1 at 9 kills; at 10 it returns text 10, sets task 1 to 2
        // and adds 500 gold.
        assertEquals("9 kills: not finished", -1, c.finishTaskMessage(21));
        assertEquals(1, c.world.taskStates[1]);
        Enemy.unlockCount = 10;
        assertEquals("10 kills: done", 10, c.finishTaskMessage(21));
        assertEquals(2, c.world.taskStates[1]);
        assertEquals(gold + 500, c.world.gold);
    }

    @Test
    public void trapEnemyAndShotDamageFigures() {
        c.world.defense = 10;
        c.world.maxHp = 500;
        c.world.hp = 500;
        c.world.takeHit(0);
        // The trap's 50 less 10 % of defense 10 leaves a loss of 40 to 45.
        assertTrue("trap 50 less 10 %", c.world.hp >= 455 && c.world.hp <= 460);
        Enemy e = WorldJobsTest.enemy(c, 2);
        e.health = 30;
        e.takeDamage(20, 1, 0, 0);
        // Mode 1 takes 20 % of max health 30, so 6, leaving 24.
        assertEquals("mode 1: 20 % of max health 30", 24, e.health);
        Enemy boss = WorldJobsTest.enemy(c, 101);
        boss.health = 60;
        boss.actionState = 3;
        boss.takeDamage(50, 0, 0, 0);
        assertEquals("kind 101 takes a flat 20 unless idle", 40, boss.health);
        boss.actionState = 1;
        boss.takeDamage(15, 0, 0, 0);
        assertEquals(25, boss.health);
        c.world.hp = 500;
        c.addHaloEffect(3, 1, c.world.getX(), c.world.getY() - 8, 1);
        assertTrue("an enemy shot", Game.waitFor(() -> c.world.hp < 500, 2000));
        // An enemy shot takes 8 % of 500 - 10, so 39, leaving 461 with up to 5 more.
        assertTrue("8 x (500 - 10) %", c.world.hp >= 500 - 39 && c.world.hp <= 500 - 39 + 5);
    }

    @Test
    public void levelUpFigures() {
        Player p = c.world;
        p.level = 1;
        p.exp = 0;
        p.expToNext = 100;
        p.maxHp = 500;
        p.attack = 11;
        p.defense = 10;
        p.gainExp(130);
        assertEquals(2, p.level);
        assertEquals("the surplus is lost", 0, p.exp);
        // At level 2: 30 × (4 + 10) - 80 = 340; the 30 over the 100 needed is dropped, so 339 more
        // falls one short of level 3.
        assertEquals("30 (L^2 + 5L) - 80", 340, p.expToNext);
        assertTrue(p.maxHp >= 500 + 140 + 2 && p.maxHp <= 500 + 140 + 6);
        assertEquals(p.maxHp, p.hp);
        assertTrue(p.attack >= 11 + 4 + 3 && p.attack <= 11 + 4 + 5);
        assertTrue(p.defense >= 10 + 2 + 1 && p.defense <= 10 + 2 + 2);
        p.gainExp(339);
        assertEquals(2, p.level);
    }
}
