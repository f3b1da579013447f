/*
 * Checks, through the Harness, that campaign level 0 opens from the main menu, that each of the
 * twenty levels loads a consistent grid with exactly one capital, and that number keys move the
 * cursor on the map while the view scrolls to keep it in sight. The tests share the one Townsmen4
 * instance that Harness.start caches for the JVM. Each test therefore sets up its own state with
 * Harness.level or enterState and does not depend on the order JUnit runs them in.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The levels load, and the cursor and the view follow their rules on the map. */
public class LevelTest {
    /**
     * The same object as Harness.game, because Harness.start returns its cached instance.
     */
    static Townsmen4 g;

    @BeforeClass
    public static void startGame() throws Exception {
        g = Harness.mainMenu();
    }

    @Test
    public void campaignLevelOneOpensFromTheMenuAndShowsTheMap() throws Exception {
        // Starts from the main menu, screen 6. Two fire presses reach the campaign list (22), and
        // a third opens level 0 on the map, screen 32.
        g.enterState(6);
        Harness.key(-5);
        Harness.key(-5);
        assertEquals(22, Townsmen4.currentScreen);
        Harness.key(-5);
        assertEquals(32, Townsmen4.currentScreen);
        assertEquals(0, g.currentLevel);
        // The level opens with its messages (screen 38), and readMessages pages through them so
        // the later checks see the map.
        Harness.readMessages();
        assertEquals(32, Townsmen4.currentScreen);
        Harness.paint();
        // The capital must be drawn wholly on screen, taking 72 by 36 pixels for a cell: on a
        // 240x320 screen x may range over 0..168 and y over 0..284.
        int x = g.toPixelX(g.capital.col, g.capital.row);
        int y = g.toPixelY(g.capital.row);
        assertTrue(x >= 0 && x <= Townsmen4.screenWidth - 72 && y >= 0 && y <= Townsmen4.screenHeight - 36);
    }

    @Test
    public void everyLevelLoadsWithOneCapitalOnAMapLargerThanTheScreen() throws Exception {
        // Indices 0-13 are the campaign levels and 14-19 the free maps, as Harness.level maps
        // them.
        for (int k = 0; k < 20; k++) {
            Harness.level(k);
            assertEquals(32, Townsmen4.currentScreen);
            // cellGrid is indexed [row][col], so its outer length is rowCount and a row's length
            // is colCount.
            assertEquals(g.rowCount, g.cellGrid.length);
            assertEquals(g.colCount, g.cellGrid[0].length);
            // At 72 pixels a column and 18 a row, the map must be larger than the screen both
            // ways, so the view has room to scroll.
            assertTrue("level " + k + " " + g.colCount + "x" + g.rowCount + " screen " + Townsmen4.screenWidth + "x" + Townsmen4.screenHeight, g.colCount * 72 > Townsmen4.screenWidth && g.rowCount * 18 > Townsmen4.screenHeight);
            int capitals = 0;
            for (int r = 0; r < g.rowCount; r++) {
                for (int c = 0; c < g.colCount; c++) {
                    // Type 12 marks a capital. The loop counts them over the whole grid.
                    if (g.cellGrid[r][c].type == 12) capitals++;
                }
            }
            assertEquals(1, capitals);
            // The capital field must be the very object held in the grid at its own row and col,
            // and the cursor starts on it.
            assertSame(g.capital, g.cellGrid[g.capital.row][g.capital.col]);
            assertEquals(g.capital.col, g.cursorX);
            assertEquals(g.capital.row, g.cursorY);
        }
    }

    // presses a key on the map and returns the cursor as {col, row}
    int[] press(int key) throws Exception {
        Harness.key(key);
        return new int[]{g.cursorX, g.cursorY};
    }

    @Test
    public void cursorMovesByItsRulesAndTheViewFollows() throws Exception {
        // flags[3] chooses between two key layouts, each tried below from the same start cell.
        Harness.level(0);
        Harness.readMessages();
        Townsmen4.flags[3] = 0;
        g.focusCell(2, 12);
        // Each entry is {key, expected col, expected row}, pressed from wherever the previous
        // entry left the cursor, starting at (2,12). With flags[3] 0, key 6 goes (2,12) to (2,13),
        // then to (3,12), and 4 undoes both steps. Key 8 moves two rows down and 2 two rows up.
        // Keys 1, 3, 7 and 9 go through (1,11), (2,10), (1,11) and (2,12).
        int[][] moves = {{54, 2, 13}, {54, 3, 12}, {52, 2, 13}, {52, 2, 12}, {56, 2, 14}, {50, 2, 12},
            {49, 1, 11}, {51, 2, 10}, {55, 1, 11}, {57, 2, 12}};
        for (int i = 0; i < moves.length; i++) {
            assertArrayEquals("key " + moves[i][0], new int[]{moves[i][1], moves[i][2]}, press(moves[i][0]));
        }
        // With flags[3] 1 the same keys act differently: 6 goes straight to (3,12), 3 to (2,11)
        // and 7 back to (2,12).
        Townsmen4.flags[3] = 1;
        int[][] alt = {{54, 3, 12}, {52, 2, 12}, {49, 1, 11}, {57, 2, 12}, {51, 2, 11}, {55, 2, 12}};
        for (int i = 0; i < alt.length; i++) {
            assertArrayEquals("alt key " + alt[i][0], new int[]{alt[i][1], alt[i][2]}, press(alt[i][0]));
        }
        // At the last column and row 1, key 6 and key 2 leave the cursor where it is, so moves
        // stop at the map edge.
        g.focusCell(g.colCount - 1, 1);
        assertArrayEquals(new int[]{g.colCount - 1, 1}, press(54));
        assertArrayEquals(new int[]{g.colCount - 1, 1}, press(50));
        Townsmen4.flags[3] = 0;
        // firstRow is the top visible row. Pressing 8 rowCount times drives the cursor to the
        // bottom, two rows a step, so it ends in one of the last two rows and the view must have
        // scrolled down.
        int top = g.firstRow;
        for (int i = 0; i < g.rowCount; i++) press(56);
        assertTrue(g.cursorY >= g.rowCount - 2);
        assertTrue(g.firstRow > top);
        int y = g.toPixelY(g.cursorY);
        assertTrue(y >= 0 && y <= Townsmen4.screenHeight - 36);
        // Key # (35) returns the cursor to the capital.
        assertArrayEquals(new int[]{g.capital.col, g.capital.row}, press(35));
    }
}
