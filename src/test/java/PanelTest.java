/*
 * Drives the in-game panel, screen 33, as a player would. Key 5 on a cell opens its menu, 6 moves
 * along the icon bar, 5 chooses and -7 backs out. The tests cover building and its cost, refusal
 * when the capital is short, upgrade, mode switch, abort, demolish, attack, pause with goals, the
 * overview and the statistics cheat code. hud.command names the open menu and hud.data holds pairs
 * whose second value is a command id, which choose searches.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game panel (screen 33), driven through handleKey as the player does. */
public class PanelTest {
    static Townsmen4 g;

    @BeforeClass
    public static void startGame() throws Exception {
        g = Harness.mainMenu();
    }

    // back on the map, opens the menu of the cell with 5
    void open(Building b) throws Exception {
        // Up to five backs leave any open panel before the cell is focused. The menu that opens
        // must carry the cell's type as its command.
        for (int i = 0; i < 5 && Townsmen4.currentScreen == 33; i++) Harness.key(-7);
        g.focusCell(b.col, b.row);
        Harness.key(53);
        assertEquals(33, Townsmen4.currentScreen);
        assertEquals(b.type, g.hud.command);
        Harness.paint();
    }

    // moves along the icon bar to pair k with 6 and chooses it with 5
    void pair(int k) throws Exception {
        while (g.menuCursor != 2 * k) Harness.key(54);
        // Pair k sits at menuCursor 2k, reached by the 6 presses above, and 5 chooses it.
        Harness.key(53);
        Harness.paint();
    }

    // moves to the pair whose command is id and chooses it
    void choose(int id) throws Exception {
        // k steps over the pairs, and data[k + 1] is the command id, so a match at k is pair k/2.
        // For example, an id at data[3] gives pair 1.
        for (int k = 0; k < g.hud.data.length; k += 2) {
            if (g.hud.data[k + 1] == id) {
                pair(k / 2);
                return;
            }
        }
        fail("no pair " + id + " in menu " + g.hud.command);
    }

    Building grass() {
        // Searches the capital's column from three rows below it for a type-0 cell with no running
        // timer, and returns null if there is none.
        for (int r = g.capital.row + 3; r < g.rowCount; r++) {
            Building b = g.cellGrid[r][g.capital.col];
            if (b.type == 0 && b.timer == 0) return b;
        }
        return null;
    }

    Building first(int type) {
        // The first cell of this type in the vector that collectCells returns.
        return (Building) g.collectCells(type, false, -1).elementAt(0);
    }

    // closes the panel and runs the map until the building's work is done
    void waitBuilt(Building b) throws Exception {
        for (int i = 0; i < 5 && Townsmen4.currentScreen == 33; i++) Harness.key(-7);
        assertEquals(32, Townsmen4.currentScreen);
        // Frames run until timer is 0, with a ceiling of 3000, and targetLevel must be back to 0.
        for (int i = 0; i < 3000 && b.timer > 0; i++) Harness.frames(1);
        assertEquals(0, b.timer);
        assertEquals(0, b.targetLevel);
    }

    @Test
    public void buildingPaysItsCostAndStartsTheConstruction() throws Exception {
        Harness.level(0);
        Harness.readMessages();
        Building cell = grass();
        int[] goods = (int[]) g.capital.goods.clone();
        open(cell);
        // 168 opens the build list, where 8 scrolls its text one line and 2 scrolls back. pair(1)
        // then makes the cell type 5 with targetLevel 1 and a running timer. The capital pays
        // exactly baseCosts[0][0] for each of its 14 goods, and the panel shows the new building's
        // menu.
        choose(168);
        assertEquals(168, g.hud.command);
        Harness.key(56);
        assertEquals(1, g.hud.lineScroll);
        Harness.key(50);
        assertEquals(0, g.hud.lineScroll);
        pair(1);
        assertEquals(5, cell.type);
        assertEquals(1, cell.targetLevel);
        assertTrue(cell.timer > 0);
        assertEquals(5, g.hud.command);
        for (int r = 0; r < 14; r++) assertEquals(goods[r] - Townsmen4.baseCosts[0][0][r], g.capital.goods[r]);
        Harness.key(-7);
        assertEquals(32, Townsmen4.currentScreen);
        waitBuilt(cell);
        // Once the work is done the building stands at level 0, one below the targetLevel it had
        // while building.
        assertEquals(0, cell.level);
    }

    @Test
    public void buildingIsRefusedWhenTheCapitalIsShort() throws Exception {
        Harness.level(0);
        Harness.readMessages();
        Building cell = grass();
        // With every good at 0, the same choice leaves the cell type 0 and takes nothing. The
        // panel falls back to command 0 and its lines begin with string 78.
        for (int r = 0; r < 14; r++) g.capital.goods[r] = 0;
        open(cell);
        choose(168);
        pair(1);
        assertEquals(0, cell.type);
        assertEquals(0, g.capital.goods[0]);
        assertEquals(0, g.hud.command);
        assertTrue(String.join(" ", g.hud.lines).startsWith(Townsmen4.getString(78)));
    }

    @Test
    public void upgradeModeSwitchAbortAndDemolish() throws Exception {
        Harness.level(1);
        Harness.readMessages();
        Building lodge = first(5);
        int wood = g.capital.goods[0];
        open(lodge);
        // 169 upgrades. The capital pays baseCosts[0][1][0] of goods[0], and targetLevel 2 takes
        // the lodge from level 0 to 1.
        choose(169);
        pair(1);
        assertEquals(wood - Townsmen4.baseCosts[0][1][0], g.capital.goods[0]);
        assertEquals(2, lodge.targetLevel);
        waitBuilt(lodge);
        assertEquals(1, lodge.level);

        open(lodge);
        // 170 offers the modes. Pair 2 sets mode 1 at workRates[1], and the last pair sets mode -1
        // with rate 0.
        choose(170);
        pair(2);
        assertEquals(1, lodge.mode);
        assertEquals(Townsmen4.workRates[1], lodge.rate);
        open(lodge);
        choose(170);
        pair(g.hud.data.length / 2 - 1);
        assertEquals(-1, lodge.mode);
        assertEquals(0, lodge.rate);

        // Starts a build and then aborts it with 172 on the same cell, which returns it to type 0
        // with no secondaryOrder.
        Building cell = grass();
        open(cell);
        choose(168);
        pair(1);
        Harness.key(-7);
        open(cell);
        choose(172);
        pair(1);
        assertEquals(0, cell.type);
        assertNull(cell.secondaryOrder);

        open(lodge);
        // -7 right after choosing 115 does not close it, so hud.command is still 115. On the
        // level-1 lodge, 115 first takes it down to level 0 under a timer. A second 115 after that
        // work clears the cell to type 0.
        choose(115);
        Harness.key(-7);
        assertEquals(115, g.hud.command);
        pair(1);
        assertEquals(5, lodge.type);
        assertEquals(0, lodge.level);
        assertTrue(lodge.timer > 0);
        waitBuilt(lodge);
        open(lodge);
        choose(115);
        pair(1);
        assertEquals(0, lodge.type);
        assertEquals(0, g.hud.command);
    }

    @Test
    public void attackSendsSoldiersFromTheBarracks() throws Exception {
        Harness.level(6);
        Harness.readMessages();
        // The type-19 cell's menu has two pairs. 171 appends a type-3 order to actors, sent from
        // the first type-11 cell to this cell.
        Building camp = (Building) g.collectCells(19, false, -1).elementAt(0);
        open(camp);
        assertEquals(4, g.hud.data.length);
        choose(171);
        pair(1);
        Order soldiers = (Order) g.actors.lastElement();
        assertEquals(3, soldiers.type);
        assertSame(camp, soldiers.toBuilding);
        assertSame(first(11), soldiers.fromBuilding);
    }

    @Test
    public void pauseShowsGoalsAndResumes() throws Exception {
        Harness.level(0);
        Harness.readMessages();
        // Key 0 pauses: panel 145 opens, and ten frames advance tickCount by only one. Key 0 again
        // resumes. A third press reopens the panel, where 173 queues message 181, which is read
        // off to return to the map.
        int tick = g.tickCount;
        Harness.key(48);
        assertEquals(33, Townsmen4.currentScreen);
        assertEquals(145, g.hud.command);
        Harness.frames(10);
        assertEquals(tick + 1, g.tickCount);
        Harness.key(48);
        assertEquals(32, Townsmen4.currentScreen);
        Harness.key(48);
        choose(173);
        assertEquals(173, g.hud.command);
        pair(1);
        assertEquals(38, Townsmen4.currentScreen);
        assertEquals(181, ((short[]) g.messageQueue.elementAt(0))[2]);
        Harness.readMessages();
        assertEquals(32, Townsmen4.currentScreen);
    }

    @Test
    public void overviewListsTheGoodsAndStarCloses() throws Exception {
        Harness.level(1);
        Harness.readMessages();
        // Key * opens overview 143. On level 1 it lists string 133 with the capital's goods[0] and
        // a slash, and string 17 with 1. A second * closes it.
        Harness.key(42);
        assertEquals(143, g.hud.command);
        String all = String.join("\n", g.hud.lines);
        assertTrue(all.contains(Townsmen4.getString(133) + ": " + g.capital.goods[0] + "/"));
        assertTrue(all.contains(Townsmen4.getString(17) + ": 1"));
        Harness.paint();
        Harness.key(42);
        assertEquals(32, Townsmen4.currentScreen);
    }

    @Test
    public void theStatisticsTakeTheCheatCodeThatUnlocksEveryLevel() throws Exception {
        Harness.level(0);
        Harness.readMessages();
        // With campaignProgress[1] at 0, the key sequence is typed on the capital's statistics
        // panel (111). Progress then reaches 13, and the campaign list offers 14 choices.
        g.campaignProgress[1] = 0;
        open(g.capital);
        choose(111);
        assertEquals(111, g.hud.command);
        int[] code = {48, 56, 51, 54, 55, 53, 50, 55};
        for (int i = 0; i < code.length; i++) Harness.key(code[i]);
        assertEquals(13, g.campaignProgress[1]);
        assertEquals(14, g.countChoices(22));
    }
}
