/*
 * Drives one shared Townsmen4 instance through Harness calls (loading levels, running frames,
 * pressing keys) and then checks its public fields. The game is created once in startGame and
 * every test reuses it, so each test loads its own level and clears pending messages with
 * Harness.readMessages before acting. Checks compare screen numbers, goods counters, score and
 * store state, while snapshot renders the whole grid as text so a game can be compared before
 * saving and after continuing.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town runs: production and upkeep, events, the end of a level, saving and continuing. */
public class TownTest {
    /**
     * Static and set once before all tests, so state left by one test is still there when the next
     * one starts.
     */
    static Townsmen4 g;

    @BeforeClass
    public static void startGame() throws Exception {
        g = Harness.mainMenu();
    }

    /**
     * Takes element 0 of collectCells, so a level with no cell of that type makes elementAt throw
     * instead of returning null.
     */
    Building first(int type) {
        return (Building) g.collectCells(type, false, -1).elementAt(0);
    }

    @Test
    public void buildingsProduceAndPayUpkeepAndStopWhenTheyCannot() throws Exception {
        Harness.level(1);
        Harness.readMessages();
        Building lodge = first(5);
        int wood = g.capital.goods[0];
        int gold = g.capital.goods[9];
        assertEquals(5 + 3, g.maxPopulation);
        assertEquals(g.costOf(lodge), g.currentPopulation);
        Harness.frames(1200);
        assertEquals(8, g.dayCount);
        assertTrue("lodge made wood for the capital", g.capital.goods[0] > wood);
        assertTrue("upkeep paid in gold", g.capital.goods[9] < gold);
        // Empties all 14 capital goods slots so the lodge can no longer pay its upkeep, which the
        // next frames must turn into mode -1 and a notice pointing at it.
        for (int r = 0; r < 14; r++) g.capital.goods[r] = 0;
        Harness.frames(1050);
        assertEquals(-1, lodge.mode);
        assertTrue(g.notices[0][1] > 0);
        assertSame(lodge, g.noticeCells[0]);
        // Key -6 follows the notice to a message screen whose text ends with string 44; reading it
        // returns to screen 32.
        Harness.key(-6);
        Harness.frames(1);
        assertEquals(38, Townsmen4.currentScreen);
        assertTrue(g.messageText.endsWith(Townsmen4.getString(44)));
        Harness.readMessages();
        assertEquals(32, Townsmen4.currentScreen);
    }

    @Test
    public void aRandomEventShowsItsMessage() throws Exception {
        Harness.level(3);
        Harness.readMessages();
        g.randomEventsOff = false;
        byte[] chance = Townsmen4.eventChances;
        // Replaces the chance table for the loop only; the original is restored before the
        // asserts, so a failing check cannot leave the altered table for later tests.
        Townsmen4.eventChances = new byte[]{101, 101, 101};
        // Runs at most 20 frames, zeroing eventTimer before each, and stops as soon as the screen
        // leaves 32.
        for (int i = 0; i < 20 && Townsmen4.currentScreen == 32; i++) {
            g.eventTimer = 0;
            Harness.frames(1);
        }
        Townsmen4.eventChances = chance;
        assertEquals(38, Townsmen4.currentScreen);
        assertTrue(g.messageText.startsWith(Townsmen4.getString(33) + " "));
        Harness.key(53);
        Harness.readMessages();
        assertEquals(32, Townsmen4.currentScreen);
    }

    @Test
    public void aMetGoalWinsAndTheResultLeadsToTheNextLevel() throws Exception {
        // Clears stored scores first, so loadScores()[0] > 0 below can only come from the win just
        // scored.
        g.saveScores(new int[]{0, 0});
        Harness.level(0);
        Harness.readMessages();
        g.capital.goods[0] = 60;
        Harness.readMessages();
        assertEquals(33, Townsmen4.currentScreen);
        assertEquals(144, g.hud.command);
        assertTrue(g.canAdvance);
        assertTrue(g.loadScores()[0] > 0);
        Harness.key(53);
        assertEquals(32, Townsmen4.currentScreen);
        assertEquals(1, g.currentLevel);
        assertTrue(g.campaignProgress[1] >= 1);
    }

    @Test
    public void aMetLoseConditionEndsOnTheLostScreenThenTheMainMenu() throws Exception {
        Harness.level(5);
        Harness.readMessages();
        // Emptying gold slot 9 is the trigger here; the next readMessages lets the game see it and
        // end the level.
        g.capital.goods[9] = 0;
        Harness.readMessages();
        assertEquals(33, Townsmen4.currentScreen);
        assertEquals(144, g.hud.command);
        assertFalse(g.canAdvance);
        Harness.key(53);
        assertEquals(6, Townsmen4.currentScreen);
    }

    // every saved value of the town, as text
    String snapshot() {
        StringBuffer s = new StringBuffer();
        s.append(g.tickCount).append(' ').append(g.dayCount).append(' ').append(g.currentLevel).append(' ')
                .append(g.colCount).append('x').append(g.rowCount).append('\n');
        for (int r = 0; r < g.rowCount; r++) {
            for (int c = 0; c < g.colCount; c++) {
                Building b = g.cellGrid[r][c];
                s.append(b.type).append(',').append(b.level).append(',').append(b.mode).append(',')
                        .append(b.targetLevel).append(',').append(b.timer).append(',').append(b.cycleTimer).append(',')
                        .append(b.productionTimer).append(',').append(b.work).append(',').append(b.workMark).append(',')
                        .append(b.variant).append(',').append(b.enemyHeld).append(',').append(b.disabled);
                for (int i = 0; i < 14; i++) s.append(',').append(b.goods[i]);
                for (int i = 0; i < 3; i++) s.append(',').append(b.stock[i]).append('/').append(b.stockMax[i]);
                for (int i = 0; i < b.orders.size(); i++) {
                    Order o = (Order) b.orders.elementAt(i);
                    // The source building is written as col,row rather than as an object, so a
                    // reloaded game with new objects still compares equal.
                    s.append(" o").append(o.type).append(',').append(o.state).append(',').append(o.stage).append(',')
                            .append(o.progress).append(',').append(o.fromBuilding.col).append(',').append(o.fromBuilding.row);
                    for (int k = 0; k < 14; k++) s.append(',').append(o.resources[k]);
                }
                s.append('\n');
            }
        }
        return s.toString();
    }

    @Test
    public void aSavedGameContinuesAsItWas() throws Exception {
        Harness.level(3);
        Harness.readMessages();
        Harness.frames(700);
        Harness.readMessages();
        String saved = snapshot();
        // Key -7 opens screen 25; focus 1 and -5 lead to screen 26, and -6 ends on screen 6 with
        // store 5 written.
        Harness.key(-7);
        assertEquals(25, Townsmen4.currentScreen);
        Townsmen4.focusIndex = 1;
        Harness.key(-5);
        assertEquals(26, Townsmen4.currentScreen);
        Harness.key(-6);
        assertEquals(6, Townsmen4.currentScreen);
        assertTrue(g.storeExists(5));
        // Loads another level so the state differs before continuing, proving the continue
        // restores the store rather than keeping what was in memory.
        Harness.level(14);
        assertFalse(saved.equals(snapshot()));
        g.enterState(6);
        Harness.key(-5);
        Harness.key(-5);
        assertEquals(23, Townsmen4.currentScreen);
        Harness.key(-5);
        assertEquals(32, Townsmen4.currentScreen);
        assertEquals(saved, snapshot());
        g.enterState(6);
        Harness.key(-5);
        Harness.key(-5);
        // Key -2 moves to a different entry, which reaches screen 24; -6 there goes to screen 22
        // and removes store 5.
        Harness.key(-2);
        Harness.key(-5);
        assertEquals(24, Townsmen4.currentScreen);
        Harness.key(-6);
        assertEquals(22, Townsmen4.currentScreen);
        assertFalse(g.storeExists(5));
    }

    @Test
    public void autosaveSavesEveryFifteenHundredTicks() throws Exception {
        Harness.level(2);
        Harness.readMessages();
        Townsmen4.flags[5] = 1;
        assertFalse(g.storeExists(5));
        // Stops one frame short of autoSaveCounter reaching 1500; with a counter of 200 that is
        // 1299 frames and no store yet.
        Harness.frames(1499 - g.autoSaveCounter);
        assertFalse(g.storeExists(5));
        Harness.frames(1);
        assertTrue(g.storeExists(5));
    }
}
