import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, driven through Townsmen4's own keys, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Townsmen4 g;

    @BeforeClass
    public static void startGame() throws Exception {
        g = Harness.start();
    }

    // from the main menu: the entry at index, chosen with fire
    void choose(int index) throws Exception {
        // enterState(6) is called only when the game is off the main menu. The indices the tests
        // use are 0 play, 1 highscore, 2 options, 3 help and 4 about.
        if (Townsmen4.currentScreen != 6) g.enterState(6);
        Townsmen4.focusIndex = index;
        Harness.key(-5);
    }

    @Test
    public void t1StartShowsLogoThenSoundQuestionThenMainMenu() throws Exception {
        // Screen 2 is the logo. Twelve frames bring the sound question (5), and answering with -6,
        // unlike the -7 of Harness.mainMenu, sets flags[0] to 1 and shows the main menu.
        assertEquals(2, Townsmen4.currentScreen);
        Harness.paint();
        Harness.frames(12);
        assertEquals(5, Townsmen4.currentScreen);
        Harness.key(-6);
        assertEquals(6, Townsmen4.currentScreen);
        assertEquals(1, Townsmen4.flags[0]);
        Harness.paint();
    }

    @Test
    public void t2PlayOpensCampaignAndFreePlayListsAndBackReturns() throws Exception {
        // Play opens list 18. Fire on its first entry gives the campaign list 22, and each -7
        // steps back one screen.
        choose(0);
        assertEquals(18, Townsmen4.currentScreen);
        Harness.key(-5);
        assertEquals(22, Townsmen4.currentScreen);
        Harness.paint();
        Harness.key(-7);
        assertEquals(18, Townsmen4.currentScreen);
        // -2 moves the focus down one entry, so fire opens the free play list 19, which must hold
        // six choices.
        Harness.key(-2);
        Harness.key(-5);
        assertEquals(19, Townsmen4.currentScreen);
        assertEquals(6, g.countChoices(19));
        // Two backs go from list 19 through 18 to the main menu.
        Harness.key(-7);
        Harness.key(-7);
        assertEquals(6, Townsmen4.currentScreen);
    }

    @Test
    public void t3HighscoreShowsTheStoredScoreAndResetZeroesIt() throws Exception {
        // A known score is stored first, so the highscore lines must contain it. -6 opens screen
        // 16, and a second -6 resets the scores, after which the first stored score reads 0.
        g.saveScores(new int[]{1234, 0});
        choose(1);
        assertEquals(15, Townsmen4.currentScreen);
        assertTrue(String.join("", g.lines).contains("1234"));
        Harness.key(-6);
        assertEquals(16, Townsmen4.currentScreen);
        Harness.key(-6);
        assertEquals(15, Townsmen4.currentScreen);
        assertEquals(0, g.loadScores()[0]);
        Harness.key(-7);
        assertEquals(6, Townsmen4.currentScreen);
    }

    @Test
    public void t4HelpTopicsOpenAndLongTextScrolls() throws Exception {
        // Help entries 0-5 open these screens in turn: entry 2 opens 14, and entries 3-5 open
        // 11-13.
        int[] topics = {9, 10, 14, 11, 12, 13};
        for (int i = 0; i < topics.length; i++) {
            choose(3);
            assertEquals(8, Townsmen4.currentScreen);
            Townsmen4.focusIndex = i;
            Harness.key(-5);
            assertEquals(topics[i], Townsmen4.currentScreen);
            assertTrue(g.lines[0].length() > 0);
            Harness.paint();
            Harness.key(-7);
            assertEquals(8, Townsmen4.currentScreen);
        }
        // Help topic 1 (screen 10) scrolls: -2 raises lineOffset to 1 and -1 lowers it back to 0.
        choose(3);
        Townsmen4.focusIndex = 1;
        Harness.key(-5);
        Harness.key(-2);
        assertEquals(1, g.lineOffset);
        Harness.key(-1);
        assertEquals(0, g.lineOffset);
    }

    @Test
    public void t5AboutShowsTheVersion() throws Exception {
        choose(4);
        assertEquals(7, Townsmen4.currentScreen);
        // The about text must contain the MIDlet-Version read from the manifest that Harness
        // passes as the JAD, prefixed with "v.".
        String version = g.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        assertTrue(String.join("\n", g.lines).contains("v." + version));
    }

    @Test
    public void t6OptionsToggleAndStayAfterExit() throws Exception {
        choose(2);
        assertEquals(17, Townsmen4.currentScreen);
        // A snapshot taken before toggling. Option item i flips flags[i] between 0 and 1, and each
        // flip is checked against the snapshot.
        byte[] before = (byte[]) Townsmen4.flags.clone();
        int[] flagOfItem = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < 6; i++) {
            Townsmen4.focusIndex = i;
            Harness.key(-5);
            assertEquals(1 - before[flagOfItem[i]], Townsmen4.flags[flagOfItem[i]]);
        }
        Harness.key(-7);
        assertEquals(6, Townsmen4.currentScreen);
        // After leaving options, choose(5) runs from the main menu and flags is then wiped.
        // loadSettings must return 0 and rebuild exactly the chosen flags, which shows they
        // reached the record store.
        byte[] chosen = (byte[]) Townsmen4.flags.clone();
        choose(5);
        Townsmen4.flags = new byte[6];
        assertEquals(0, g.loadSettings());
        assertArrayEquals(chosen, Townsmen4.flags);
    }
}
