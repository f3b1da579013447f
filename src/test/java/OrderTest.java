/*
 * Follows walking units on loaded levels: a carrier taking a lodge's output to the capital, a
 * gatherer harvesting a field for its farm, the AI raider and walkers, soldiers sent against enemy
 * cells, the battle rounds that follow, and an order saved mid-route and loaded back. Where a
 * result depends on chance, draws pins every nextInt to one value. Townsmen4.random is then reset
 * to new Random(1) straight after, so later frames do not keep the fixed value. runUntil advances
 * whole frames until an Order reaches a given state and gives up after 3000 frames.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** The walking units: carriers, gatherers, AI walkers and raiders, soldiers and their battles. */
public class OrderTest {
    static Townsmen4 g;

    @BeforeClass
    public static void startGame() throws Exception {
        g = Harness.mainMenu();
    }

    // a Random whose every draw is n: randomInRange(min, max) gives min + n % (max - min + 1);
    // only for a single step, as payCost loops until its draws find goods
    static void draws(final int n) {
        // Only nextInt() is overridden, so every other Random method is left as inherited.
        Townsmen4.random = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    /**
     * Returns the first cell, in row-major order, with this type and side, or null if there is
     * none.
     */
    Building find(int type, boolean enemy) {
        for (int r = 0; r < g.rowCount; r++) {
            for (int c = 0; c < g.colCount; c++) {
                Building b = g.cellGrid[r][c];
                if (b.type == type && b.enemyHeld == enemy) return b;
            }
        }
        return null;
    }

    void runUntil(Order o, int state) throws Exception {
        // 3000 frames is a ceiling. The assertEquals then reports a unit that never got there.
        for (int i = 0; i < 3000 && o.state != state; i++) Harness.frames(1);
        assertEquals(state, o.state);
    }

    @Test
    public void aCarrierTakesTheOutputToTheCapitalAndComesBack() throws Exception {
        Harness.level(1);
        Harness.readMessages();
        // Type 5 is the lodge. Its secondaryOrder is the carrier, which waits in state 3 among the
        // lodge's orders.
        Building lodge = find(5, false);
        Order carrier = lodge.secondaryOrder;
        assertEquals(3, carrier.state);
        assertTrue(lodge.orders.contains(carrier));
        // Setting productionTimer and ten units of goods[0] sends the carrier out. At state 0 it
        // has loaded all 10. At state 2 they are in the capital, where the carrier now stands. At
        // state 3 it is back in the lodge, empty.
        lodge.productionTimer = 3000;
        lodge.goods[0] = 10;
        int wood = g.capital.goods[0];
        runUntil(carrier, 0);
        assertEquals(0, lodge.goods[0]);
        assertEquals(10, carrier.resources[0]);
        runUntil(carrier, 2);
        assertEquals(wood + 10, g.capital.goods[0]);
        assertTrue(g.capital.orders.contains(carrier));
        runUntil(carrier, 3);
        assertTrue(lodge.orders.contains(carrier));
        assertEquals(0, carrier.resources[0]);
        Harness.paint();
    }

    @Test
    public void aGathererHarvestsTheNearestFieldIntoItsFarm() throws Exception {
        Harness.level(3);
        Harness.readMessages();
        Building farm = find(15, false);
        // With the secondaryOrder disposed and cleared, only the gatherer (primaryOrder) works the
        // farm.
        farm.secondaryOrder.dispose(true);
        farm.secondaryOrder = null;
        Order gatherer = farm.primaryOrder;
        runUntil(gatherer, 3);
        // By state 3 the gatherer has picked its field. It must be type 3 and the same cell that
        // pickCell returns for type 3 from the farm's position.
        Building field = gatherer.toBuilding;
        assertEquals(3, field.type);
        assertSame(field, g.pickCell(farm.col, farm.row, 3, 0, true));
        int stock = field.stock[0];
        int grain = farm.goods[3];
        // Back at state 1, the amount taken from field.stock[0] has been added to farm.goods[3]
        // unit for unit.
        runUntil(gatherer, 1);
        int harvested = stock - field.stock[0];
        assertTrue(harvested > 0);
        assertEquals(grain + harvested, farm.goods[3]);
    }

    @Test
    public void aiWalkersAndTheRaiderWalkStayAndEnd() throws Exception {
        Harness.level(6);
        Harness.readMessages();
        // Level 6 has AI raids. With every draw fixed at 2 and raidTimer at 0, a single frame
        // starts the raid.
        assertTrue(g.aiRaidOn);
        draws(2);
        g.raidTimer = 0;
        Harness.frames(1);
        Townsmen4.random = new Random(1);
        Order raider = g.raider;
        assertEquals(18, raider.type);
        assertTrue(g.actions.contains(raider));
        // The raider (type 18) leaves an enemy-held cell. At state 1 it is away from home and its
        // target is marked hasOrder. At state 3 the mark is cleared and it has left actions, and
        // one more frame clears g.raider.
        Building home = raider.fromBuilding;
        assertTrue(home.enemyHeld);
        runUntil(raider, 1);
        assertTrue(raider.toBuilding.hasOrder);
        assertNotSame(home, raider.cell);
        runUntil(raider, 3);
        assertFalse(raider.toBuilding.hasOrder);
        assertFalse(g.actions.contains(raider));
        Harness.frames(1);
        assertNull(g.raider);
        // Frames run until dayCount + 1 is a multiple of 7 (for example dayCount 6), then two
        // more. After that the first action is a walker of type 17 that also comes and goes.
        for (int i = 0; i < 1100 && (g.dayCount + 1) % 7 != 0; i++) Harness.frames(1);
        Harness.frames(2);
        Order walker = (Order) g.actions.elementAt(0);
        assertEquals(17, walker.type);
        runUntil(walker, 1);
        runUntil(walker, 3);
        assertFalse(g.actions.contains(walker));
    }

    // sends soldiers from the player's barracks to the enemy cell and runs until the battle opens
    Order attack(Building target) throws Exception {
        // Type 11 is the barracks and 3 the soldier order. initRoute is called before the order
        // joins actors. On arrival the battle screen 39 opens with the cursor on the target.
        Building barracks = find(11, false);
        Order soldiers = new Order(g, 3, barracks, target);
        soldiers.initRoute();
        g.actors.addElement(soldiers);
        for (int i = 0; i < 3000 && Townsmen4.currentScreen != 39; i++) Harness.frames(1);
        assertEquals(39, Townsmen4.currentScreen);
        assertSame(target, g.cellGrid[g.cursorY][g.cursorX]);
        // Each side fields its cell's level plus one troops, so a level-0 barracks fights with 1.
        assertEquals(barracks.level + 1, g.leftTroops);
        assertEquals(target.level + 1, g.rightTroops);
        return soldiers;
    }

    // one round of the battle: picks the choice that wins (or loses) against the next draw, then spins
    void round(boolean win) throws Exception {
        // The opponent's next choice is taken as (rightChoice + 10) % 3 under draws(0). Winning
        // takes the choice one step after it, losing two. Example: rightChoice 1 gives right 2, a
        // win picks left 0 and a loss left 1. Key 6 cycles leftChoice, 5 spins, and frames then
        // run until the reels stop.
        int right = (g.rightChoice + 10) % 3;
        int left = (right + (win ? 1 : 2)) % 3;
        while (g.leftChoice != left) Harness.key(54);
        draws(0);
        Harness.key(53);
        Townsmen4.random = new Random(1);
        for (int i = 0; i < 100 && g.reelsSpinning; i++) Harness.frames(1);
    }

    @Test
    public void aWonBattleFreesTheEnemyCell() throws Exception {
        Harness.level(6);
        Harness.readMessages();
        Building camp = find(9, true);
        Order soldiers = attack(camp);
        Harness.paint();
        // Two won rounds end the battle on the message screen. Afterwards the camp is the player's
        // and enabled, battlesWon is 1, and the soldiers are in state 3 and gone from actors.
        round(true);
        assertEquals(39, Townsmen4.currentScreen);
        round(true);
        assertEquals(38, Townsmen4.currentScreen);
        Harness.readMessages();
        assertFalse(camp.enemyHeld);
        assertFalse(camp.disabled);
        assertEquals(1, g.battlesWon);
        assertEquals(3, soldiers.state);
        assertFalse(g.actors.contains(soldiers));
    }

    @Test
    public void aLostBattleDelaysTheNextTry() throws Exception {
        Harness.level(6);
        Harness.readMessages();
        Building barracks = find(11, true);
        Order soldiers = attack(barracks);
        // One lost round ends it. The soldiers are delayed by 1050 and the barracks stays
        // enemy-held. The 1000 frames return the map, and within 100 more the retry opens the
        // battle again.
        round(false);
        assertEquals(38, Townsmen4.currentScreen);
        assertTrue(soldiers.delayed);
        assertEquals(1050, soldiers.delay);
        assertEquals(1, g.battlesLost);
        Harness.readMessages();
        assertTrue(barracks.enemyHeld);
        Harness.frames(1000);
        assertEquals(32, Townsmen4.currentScreen);
        for (int i = 0; i < 100 && Townsmen4.currentScreen == 32; i++) Harness.frames(1);
        assertEquals(39, Townsmen4.currentScreen);
    }

    @Test
    public void ordersOnTheWayContinueWhereTheyWereAfterLoading() throws Exception {
        Harness.level(6);
        Harness.readMessages();
        Building camp = find(9, true);
        Order soldiers = new Order(g, 3, find(11, false), camp);
        soldiers.initRoute();
        g.actors.addElement(soldiers);
        while (soldiers.stage < 3 || soldiers.progress == 0) Harness.frames(1);
        String where = soldiers.cell.col + "," + soldiers.cell.row + " " + soldiers.stage + "," + soldiers.progress;
        // After saveGame(5), free map 14 replaces the whole game. Command 6 with inCampaign set
        // then loads the save on the loader thread, which is joined.
        g.saveGame(5);
        Harness.level(14);
        g.inCampaign = true;
        g.handleCommand(-1, 6, false);
        g.loader.join();
        // The order read back must keep its type, restart in state 0 at the same cell, stage and
        // progress, sit in that cell's orders, point at the camp in the new grid, and still reach
        // the battle.
        Order loaded = (Order) g.actors.elementAt(0);
        assertEquals(3, loaded.type);
        assertEquals(0, loaded.state);
        assertEquals(where, loaded.cell.col + "," + loaded.cell.row + " " + loaded.stage + "," + loaded.progress);
        assertTrue(loaded.cell.orders.contains(loaded));
        assertSame(g.cellGrid[camp.row][camp.col], loaded.toBuilding);
        for (int i = 0; i < 3000 && Townsmen4.currentScreen != 39; i++) Harness.frames(1);
        assertEquals(39, Townsmen4.currentScreen);
    }
}
