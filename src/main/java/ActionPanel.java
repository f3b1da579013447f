/*
 * Builds and draws the in-game panel for the cell under the game cursor. runCommand takes the
 * command of a chosen pair. Scroll ids only move lineScroll. Any other choice first lets perform
 * act on the menu just left, then build turns the new command into the data pairs, labels, title
 * and wrapped lines, and paintScreen draws from those fields. Each step reads the cursor cell anew
 * through cursorCell. A refusal travels from perform to the next build through notice. The storage
 * totals add up the capital and the type-13 cells that collectCells returns, leaving out good 9.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game panel of screen 33: the menus of a cell (build, upgrade,
 * production, demolish, attack, abort), the statistics, the overview, the
 * pause page and the level result.
 *
 * data holds the menu as pairs {icon, command}; pair 0 goes back to the
 * parent menu, or closes the panel (100) at a root.
 */
public class ActionPanel {
    // string ids of the panel's labels
    static final int S_BUILD = 63, S_UPGRADE = 64, S_MODE = 65, S_DEMOLISH = 66, S_ATTACK = 67, S_ABORT = 68,
            S_STATS = 69, S_OVERVIEW = 70, S_PAUSE = 71, S_GOALS = 73, S_RESULT = 74, S_OK = 75, S_YES = 76,
            S_BACK = 77, S_SHORT = 78, S_WORKERS = 79, S_PRODUCES = 80, S_NEEDS = 81, S_LEVEL = 82, S_GOLD = 83,
            S_SCORE = 84, S_BATTLES = 85, S_STOP = 86, S_BUILDING = 87, S_DAYS = 88, S_WON = 89, S_LOST = 90,
            S_NO_BARRACKS = 91, S_NO_WORKERS = 92, S_STOPPED = 93, S_HOLDS = 94, S_SCROLL_DOWN = 95,
            S_SCROLL_UP = 96, S_RESUME = 97, S_COST = 98;
    // frames of sprite 17 (image 31) for the icons
    static final int I_BACK = 0, I_OK = 1, I_BUILD = 2, I_UPGRADE = 3, I_MODE = 4, I_DEMOLISH = 5, I_ATTACK = 19,
            I_ABORT = 6, I_STATS = 7, I_GOALS = 8, I_DOWN = 9, I_UP = 10, I_STOP = 11, I_TYPE = 12;

    Townsmen4 game;
    /**
     * The menu shown now: a menu id, or a cell type that build sends to rootMenu; -1 until the
     * first build.
     */
    public int command = -1;
    /**
     * The menu id that runCommand hands to perform, with the cursor's pair index, when that menu
     * is left.
     */
    public int action;
    /**
     * Flat pairs of the menu: index 2k holds the icon frame of pair k and index 2k+1 its command.
     */
    public int[] data = new int[]{I_BACK, 100};
    /**
     * The cell type recorded when runCommand resolves a command of 15 or less.
     */
    public int mode;
    /**
     * Set by each rebuild and by collectPoints, and cleared at the end of paintScreen.
     */
    public boolean dirty;
    public boolean refreshRequested;
    public int lineScroll;
    /**
     * How many text lines the panel shows at once; the scroll limits and the scroll pairs depend
     * on it.
     */
    public int maxLines;
    public short pendingPoints;
    public int spareCounter;
    // labels of the pairs, the title and the wrapped text of the menu shown
    private String[] labels = new String[1];
    private String title = "";
    /**
     * The wrapped text of the menu; paintScreen draws maxLines of it, starting at lineScroll.
     */
    String[] lines = new String[0];
    // said once on top of the next menu's text, e.g. a refusal
    private String notice;

    public ActionPanel(Townsmen4 game) {
        this.game = game;
    }

    /**
     * Scroll ids are tested before perform runs, because the scroll pairs come last in data and
     * their index would otherwise be taken as a menu choice. Example: 10 lines with 6 shown give
     * max 4, so scrolling down stops at 4; with 5 lines max is -1 and lineScroll stays 0.
     */
    public void runCommand(int id) {
        if (id >= 181 && id <= 184) {
            int max = lines.length - maxLines;
            lineScroll = lineScroll + 1 < max ? lineScroll + 1 : (max > 0 ? max : 0);
            return;
        }
        if (id >= 185 && id <= 188) {
            lineScroll = lineScroll > 0 ? lineScroll - 1 : 0;
            return;
        }
        // A choice other than back first acts on the menu just left; a true result means the panel
        // closed, so nothing is rebuilt.
        if (Townsmen4.currentScreen == 33 && !game.backChosen && perform(action, game.menuCursor / 2)) {
            return;
        }
        // Any command up to 15 stands for a cell's root menu, and becomes the type of the cell now
        // under the cursor.
        if (id <= 15) {
            id = cursorCell().type;
            mode = id;
        }
        command = id;
        build();
        // A new menu starts at its top line.
        lineScroll = 0;
        dirty = true;
        if (Townsmen4.currentScreen != 33) {
            game.enterState(33);
        }
    }

    /**
     * Carries out choice k of the menu just left; true if the panel was closed.
     */
    private boolean perform(int menu, int k) {
        Building b = cursorCell();
        // k counts pairs with pair 0 as back, so the entries of a menu start at k = 1.
        switch (menu) {
            case 168: {
                // Pair k stands for buildable()[k-1], in the order build listed the types.
                int type = buildable()[k - 1];
                if (afford(type, 0)) {
                    game.startBuilding(b, type);
                } else {
                    // The refusal shows on top of the next menu's text, followed by what the
                    // capital lacks.
                    notice = Townsmen4.getString(S_SHORT) + missing(type, 0);
                }
                break;
            }
            case 169:
                // The upgrade pays the next level's cost from the capital before it starts.
                if (afford(b.type, b.level + 1)) {
                    pay(b.type, b.level + 1);
                    game.startUpgrade(b);
                } else {
                    notice = Townsmen4.getString(S_SHORT) + missing(b.type, b.level + 1);
                }
                break;
            case 170: {
                // the last pair stops; the others start a mode, if the workers are there
                int[] modes = modes(b);
                // With n modes, pairs 1 to n start the mode at list index k-1, and pair n+1 is the
                // stop pair.
                boolean on = k <= modes.length;
                // Only starting a stopped building checks that its workers fit the population
                // limit; switching modes or stopping is not checked.
                if (on && b.mode == -1 && game.currentPopulation + game.costOf(b) > game.maxPopulation) {
                    notice = Townsmen4.getString(S_NO_WORKERS);
                    break;
                }
                // The work done since workMark at the old rate is banked before the rate changes.
                // With rate 50, workMark 0 and cycleTimer 525 this adds 50*525*100/1050 = 2500,
                // and workMark becomes 525.
                b.work += b.rate * (1050 - b.workMark - b.cycleTimer) * 100 / 1050;
                b.workMark = (short) (1050 - b.cycleTimer);
                // Stopping sets the rate to 0; starting takes the work rate of the building's
                // level.
                b.rate = on ? Townsmen4.workRates[b.level] : 0;
                b.mode = (byte) (on ? modes[k - 1] : -1);
                break;
            }
            case 115:
                game.downgrade(b, true);
                game.removeOwned(game.activeList, b);
                break;
            case 171: {
                // Looks for a type-11 cell from the attacked cell; the soldiers start there and
                // walk to b.
                Building from = game.pickCell(b.col, b.row, 11, -1, false);
                if (from != null) {
                    Order soldiers = new Order(game, 3, from, b);
                    soldiers.initRoute();
                    // Order.complete removes the soldiers from game.actors again once they have
                    // won.
                    game.actors.addElement(soldiers);
                } else {
                    notice = Townsmen4.getString(S_NO_BARRACKS);
                }
                break;
            }
            case 172:
                game.clearBuilding(b);
                break;
            case 173:
                // Only this case closes the panel, so runCommand stops before it rebuilds.
                game.repeatGoalMessage();
                refreshRequested = true;
                game.closePanel();
                return true;
            default:
                break;
        }
        return false;
    }

    // builds data, labels, title and text of the current command
    private void build() {
        // Each menu is first collected in pairs as alternating int[]{icon, command} and label
        // entries, then flattened into data and labels at the end.
        Building b = cursorCell();
        Vector pairs = new Vector();
        StringBuffer text = new StringBuffer();
        // A notice left by perform is shown once, then cleared.
        if (notice != null) {
            text.append(notice).append("\n");
            notice = null;
        }
        String name = Townsmen4.getString(Townsmen4.typeNameIds[b.type]);
        title = name;
        int t = b.type;
        switch (command) {
            case 168: {
                title = Townsmen4.getString(S_BUILD);
                // Every pair of this menu carries the cell type, so each leads back to the cell's
                // root menu after perform acts.
                add(pairs, I_BACK, t, S_BACK);
                int[] types = buildable();
                for (int i = 0; i < types.length; i++) {
                    int type = types[i];
                    // Icon frames from I_TYPE on follow the types, so type 5 gets frame 12.
                    add(pairs, I_TYPE + type - 5, t, Townsmen4.getString(S_BUILD) + " " + typeName(type));
                    // The cost list, whose entries end in ", ", is followed on the same line by
                    // the worker count of the type.
                    text.append(typeName(type)).append(": ").append(costs(type, 0)).append(Townsmen4.getString(S_WORKERS))
                            .append(" ").append(game.workerCosts[type - 5][0]).append("\n");
                }
                break;
            }
            case 169:
                title = Townsmen4.getString(S_UPGRADE) + " " + name;
                add(pairs, I_BACK, t, S_BACK);
                add(pairs, I_OK, t, S_OK);
                // Levels are counted from 0 and shown from 1, so the level reached is shown as
                // b.level + 2; the build time follows the cost text.
                text.append(Townsmen4.getString(S_LEVEL)).append(" ").append(b.level + 2).append("\n")
                        .append(Townsmen4.getString(S_COST)).append(": ").append(costs(t, b.level + 1))
                        .append(Townsmen4.buildTimes[t - 5][b.level + 1]).append(" ").append(Townsmen4.getString(S_DAYS));
                break;
            case 170: {
                title = Townsmen4.getString(S_MODE);
                add(pairs, I_BACK, t, S_BACK);
                int[] modes = modes(b);
                for (int i = 0; i < modes.length; i++) {
                    String what = modeText(t, b.level, modes[i]);
                    add(pairs, I_MODE, t, what);
                    text.append(i + 1).append(": ").append(what).append("\n");
                }
                add(pairs, I_STOP, t, S_STOP);
                text.append(Townsmen4.getString(S_WORKERS)).append(" ").append(game.costOf(b));
                break;
            }
            case 115:
                confirm(pairs, text, S_DEMOLISH, I_DEMOLISH, S_YES, t, name);
                break;
            case 171:
                confirm(pairs, text, S_ATTACK, I_ATTACK, S_OK, t, name);
                break;
            case 172:
                confirm(pairs, text, S_ABORT, I_ABORT, S_OK, t, name);
                break;
            case 111:
                title = Townsmen4.getString(S_STATS);
                // Command 12 is at most 15, so back leads to the root menu of the cursor cell,
                // where stats is offered for type 12.
                add(pairs, I_BACK, 12, S_BACK);
                text.append(Townsmen4.getString(33)).append(" ").append(game.dayCount + 1).append("\n")
                        .append(Townsmen4.getString(S_WORKERS)).append(" ").append(game.currentPopulation).append("/")
                        .append(game.maxPopulation).append(game.isOverBudget() ? " !" : "").append("\n")
                        .append(Townsmen4.getString(S_BATTLES)).append(" ").append(game.battlesWon).append("/")
                        .append(game.battlesLost).append("\n")
                        .append(Townsmen4.getString(S_SCORE)).append(" ").append(game.computeScore());
                break;
            case 143: {
                title = Townsmen4.getString(S_OVERVIEW);
                add(pairs, I_BACK, 100, S_BACK);
                Vector stores = storehouses();
                // Good 9 is left out of this list and shown after it as the capital's gold;
                // amounts and capacities add up over the capital and the storehouses.
                for (int r = 0; r < 14; r++) {
                    if (r == 9) continue;
                    int amount = 0;
                    int cap = 0;
                    for (int i = 0; i < stores.size(); i++) {
                        Building s = (Building) stores.elementAt(i);
                        amount += s.goods[r];
                        cap += Townsmen4.storageLimits[s.type - 5][r][s.level];
                    }
                    text.append(Townsmen4.getString(Townsmen4.goodsNameIds[r])).append(": ").append(amount).append("/")
                            .append(cap).append("\n");
                }
                text.append(Townsmen4.getString(S_GOLD)).append(": ").append(game.capital.goods[9]).append("\n");
                for (int type = 5; type < 16; type++) {
                    text.append(typeName(type)).append(": ").append(game.countType(type)).append("\n");
                }
                break;
            }
            case 145:
                title = Townsmen4.getString(S_PAUSE);
                add(pairs, I_BACK, 100, S_RESUME);
                // The goals pair opens menu 173; leaving 173 by its second pair makes perform
                // repeat the goal message and close the panel.
                add(pairs, I_GOALS, 173, S_GOALS);
                text.append(Townsmen4.getString(129)).append(" '").append(Townsmen4.getString(106)).append("'");
                break;
            case 173:
                title = Townsmen4.getString(S_GOALS);
                // Both pairs lead back to the pause menu 145, unless perform closes the panel
                // first.
                add(pairs, I_BACK, 145, S_BACK);
                add(pairs, I_GOALS, 145, S_OK);
                text.append(Townsmen4.getString(S_GOALS)).append("?");
                break;
            case 144:
                title = Townsmen4.getString(S_RESULT);
                add(pairs, I_OK, 100, S_OK);
                // canAdvance picks the won or the lost line; the last line shows the first entry
                // of loadScores.
                text.append(Townsmen4.getString(game.canAdvance ? S_WON : S_LOST)).append("\n")
                        .append(Townsmen4.getString(S_SCORE)).append(" ").append(game.totalScore).append("\n")
                        .append(Townsmen4.getString(62)).append(": ").append(game.loadScores()[0]);
                break;
            default:
                rootMenu(b, pairs, text);
                break;
        }
        // The width leaves 8 pixels on each side, which matches the x of 8 where paintScreen draws
        // the lines.
        lines = Townsmen4.wrapText(text.toString().trim(), Townsmen4.menuFont, Townsmen4.screenWidth - 16, 0);
        // a text longer than the panel gets the scroll choices that keys 8 and 2 look for
        if (lines.length > maxLines) {
            // Keys 8 and 2 find these pairs by their commands 181 and 185.
            add(pairs, I_DOWN, 181, S_SCROLL_DOWN);
            add(pairs, I_UP, 185, S_SCROLL_UP);
        }
        // Example: back, OK and one more pair make 6 entries in pairs, so data gets 6 ints and
        // labels gets 3 strings.
        data = new int[pairs.size()];
        labels = new String[pairs.size() / 2];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = ((int[]) pairs.elementAt(i))[0];
            data[i + 1] = ((int[]) pairs.elementAt(i))[1];
            labels[i / 2] = (String) pairs.elementAt(i + 1);
        }
    }

    // a question about the cell: back, or the choice that carries it out
    private void confirm(Vector pairs, StringBuffer text, int label, int icon, int ok, int t, String name) {
        // Both pairs carry the cell type, so either choice returns to the cell's root menu;
        // perform acts only on the second one.
        title = Townsmen4.getString(label) + " " + name;
        add(pairs, I_BACK, t, S_BACK);
        add(pairs, icon, t, ok);
        text.append(title).append("?");
    }

    // the root menu of a cell and its state
    private void rootMenu(Building b, Vector pairs, StringBuffer text) {
        int t = b.type;
        add(pairs, I_BACK, 100, S_BACK);
        if (t >= 5) {
            text.append(Townsmen4.getString(S_LEVEL)).append(" ").append(b.level + 1).append("\n");
        }
        // The remaining time is rounded up to whole units of 150: timer 151 gives (151+149)/150 =
        // 2.
        if (b.timer > 0) {
            text.append(Townsmen4.getString(S_BUILDING)).append(" ").append((b.timer + 149) / 150).append(" ")
                    .append(Townsmen4.getString(S_DAYS)).append("\n");
        }
        // A cell the enemy holds offers only attack, after its level and build time are shown.
        if (b.enemyHeld) {
            add(pairs, I_ATTACK, 171, S_ATTACK);
            return;
        }
        // Type 0 with no timer running gets the build menu.
        if (t == 0 && b.timer == 0) {
            add(pairs, I_BUILD, 168, S_BUILD);
        }
        // Types below 5 show up to three stocks named by row t of producedGoods, skip the -1
        // entries, and offer no further pairs.
        if (t < 5) {
            for (int s = 0; s < 3; s++) {
                int r = Townsmen4.producedGoods[t * 3 + s];
                if (r != -1) {
                    text.append(Townsmen4.getString(Townsmen4.goodsNameIds[r])).append(": ").append(b.stock[s]).append("\n");
                }
            }
            return;
        }
        if (t == 12) {
            add(pairs, I_STATS, 111, S_STATS);
        }
        // Levels run from 0 to 2, so upgrade is offered only below level 2 and not while building.
        if (b.timer == 0 && b.level < 2) {
            add(pairs, I_UPGRADE, 169, S_UPGRADE);
        }
        if (t <= 9 || t == 14 || t == 15) {
            add(pairs, I_MODE, 170, S_MODE);
        }
        if (t != 12) {
            add(pairs, I_DEMOLISH, 115, S_DEMOLISH);
        }
        // Abort is offered only while a first level is under construction.
        if (b.level == 0 && b.timer > 0) {
            add(pairs, I_ABORT, 172, S_ABORT);
        }
        text.append(Townsmen4.getString(S_WORKERS)).append(" ").append(game.costOf(b)).append("\n");
        if (b.mode == -1) {
            text.append(Townsmen4.getString(S_STOPPED)).append("\n");
        } else if (t <= 9 || t == 14 || t == 15) {
            text.append(Townsmen4.getString(S_PRODUCES)).append(": ").append(modeText(t, b.level, b.mode)).append("\n");
            StringBuffer lack = new StringBuffer();
            for (int r = 0; r < 14; r++) {
                // The amount of good r that one production takes at the current rate. Rate entry 2
                // with rate 100 gives 2*5*100/100 = 10; with 3 held, the line reports 7 missing.
                int need = Townsmen4.productionRates[t - 5][b.level * 3 + b.mode][r] * 5 * b.rate / 100;
                if (need > b.goods[r]) {
                    lack.append(" ").append(need - b.goods[r]).append(" ").append(Townsmen4.getString(Townsmen4.goodsNameIds[r]));
                }
            }
            if (lack.length() > 0) {
                text.append(Townsmen4.getString(S_NEEDS)).append(":").append(lack.toString()).append("\n");
            }
        }
        // Every good held is listed, gold included.
        StringBuffer held = new StringBuffer();
        for (int r = 0; r < 14; r++) {
            if (b.goods[r] != 0) {
                held.append(" ").append(b.goods[r]).append(" ").append(Townsmen4.getString(Townsmen4.goodsNameIds[r]));
            }
        }
        if (held.length() > 0) {
            text.append(Townsmen4.getString(S_HOLDS)).append(":").append(held.toString());
        }
    }

    /**
     * Draws the whole panel from its fields on each call; each sprite goes through sprite(), which
     * moves the game's shared sprite slots.
     */
    public void paintScreen(Graphics g) {
        int w = Townsmen4.screenWidth;
        int h = Townsmen4.screenHeight;
        Building b = cursorCell();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(Townsmen4.menuFont);
        // frame
        for (int y = 81; y < h - 28; y += 19) {
            sprite(g, 48, 0, 0, y);
            sprite(g, 48, 0, w - 6, y);
        }
        sprite(g, 47, 0, 0, 0);
        sprite(g, 47, 1, w - 44, 0);
        sprite(g, 49, 0, 0, h - 28 - 60);
        sprite(g, 49, 0, w - 25, h - 28 - 60);
        for (int x = 0; x < w; x += 63) {
            sprite(g, 51, 0, x, h - 28 - 21);
        }
        // header: the cell and the title
        sprite(g, 58, 0, (w - 77) / 2, 2);
        // Each type has two sprite layers in typeSprites; -1 marks an absent layer.
        int spriteType = b.type * 2;
        for (int i = 0; i < 2; i++) {
            int s = game.typeSprites[spriteType + i];
            if (s != -1) {
                sprite(g, s, 0, (w - 72) / 2, 20);
            }
        }
        sprite(g, 59, 0, 0, 30);
        int fh = Townsmen4.menuFont.getHeight();
        game.drawStyledText(g, title, w / 2, 2, 16777215, 16777215, 16777215, 20639, Graphics.TOP | Graphics.HCENTER);
        // The label of the selected pair is drawn just above the text, which starts at y 72.
        int k = game.menuCursor / 2;
        if (k < labels.length && labels[k] != null) {
            game.drawStyledText(g, labels[k], w / 2, 72 - fh, 16771584, 16771584, 16771584, 16711680,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // text
        for (int i = 0; i < maxLines && i + lineScroll < lines.length; i++) {
            game.drawStyledText(g, lines[i + lineScroll], 8, 72 + i * fh, 16777215, 16777215, 16777215, 20639,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Arrow frames 0 and 1 show that text lies above or below the visible lines.
        if (lineScroll > 0) {
            sprite(g, 24, 0, w - 20, 72);
        }
        if (lineScroll + maxLines < lines.length) {
            sprite(g, 24, 1, w - 20, h - 28 - 16);
        }
        // icon bar: as many icons as fit, the selected one among them
        int n = data.length / 2;
        // At most w/28 icons fit. The window is centred on the cursor and clamped to the ends.
        // Example: w 176, 9 pairs and k 7 give shown 6 and first 7-3 = 4, clamped to 3; x0 = 4 -
        // 84 = -80, so icon 3 is drawn at x 4.
        int shown = w / 28 < n ? w / 28 : n;
        int first = k - shown / 2;
        if (first > n - shown) first = n - shown;
        if (first < 0) first = 0;
        int x0 = (w - 28 * shown) / 2 - 28 * first;
        for (int i = first; i < first + shown; i++) {
            sprite(g, 18, 0, x0 + 28 * i, h - 28);
            if (i == k) {
                sprite(g, 19, 0, x0 + 28 * i, h - 28);
            }
            sprite(g, 17, data[2 * i], x0 + 28 * i + 2, h - 28 + 2);
        }
        // The panel counts as drawn until the next rebuild or collectPoints.
        dirty = false;
    }

    public void collectPoints() {
        dirty = true;
    }

    /**
     * Gold is not counted, since unitStock and unitCapacity skip good 9.
     */
    public int totalStock() {
        int total = 0;
        Vector stores = storehouses();
        for (int i = 0; i < stores.size(); i++) {
            total += unitStock((Building) stores.elementAt(i));
        }
        return total;
    }

    public int totalCapacity() {
        int total = 0;
        Vector stores = storehouses();
        for (int i = 0; i < stores.size(); i++) {
            total += unitCapacity((Building) stores.elementAt(i));
        }
        return total;
    }

    public int unitStock(Building b) {
        int total = 0;
        for (int r = 0; r < 14; r++) {
            if (r != 9) total += b.goods[r];
        }
        return total;
    }

    public int unitCapacity(Building b) {
        int total = 0;
        for (int r = 0; r < 14; r++) {
            // The capacity for good r comes from storageLimits row type-5, at the cell's level.
            if (r != 9) total += Townsmen4.storageLimits[b.type - 5][r][b.level];
        }
        return total;
    }

    // the capital and the storehouses (type 13)
    private Vector storehouses() {
        // The capital goes first, so it is counted along with the type-13 cells.
        Vector stores = game.collectCells(13, false, -1);
        stores.insertElementAt(game.capital, 0);
        return stores;
    }

    private Building cursorCell() {
        // The grid is indexed row first.
        return game.cellGrid[game.cursorY][game.cursorX];
    }

    // the types the player may build now
    private int[] buildable() {
        int n = 0;
        // Types 5 to 15 give at most 11 entries; type 12, and types whose first typeUnlocks entry
        // is below 0, are left out.
        int[] types = new int[11];
        for (int type = 5; type < 16; type++) {
            if (type != 12 && Townsmen4.typeUnlocks[type][0] > -1) {
                types[n++] = type;
            }
        }
        int[] result = new int[n];
        System.arraycopy(types, 0, result, 0, n);
        return result;
    }

    // the production modes of a building: those with an output, and the two that make none
    private int[] modes(Building b) {
        int n = 0;
        int[] result = new int[3];
        for (int m = 0; m < 3; m++) {
            // Entry 14 of a rate row is the output good, or -1 for none; type 5 mode 2 and type 9
            // mode 1 are kept even though they have none.
            if (Townsmen4.productionRates[b.type - 5][b.level * 3 + m][14] != -1
                    || b.type == 5 && m == 2 || b.type == 9 && m == 1) {
                result[n++] = m;
            }
        }
        int[] modes = new int[n];
        System.arraycopy(result, 0, modes, 0, n);
        return modes;
    }

    private String modeText(int type, int level, int m) {
        int out = Townsmen4.productionRates[type - 5][level * 3 + m][14];
        StringBuffer s = new StringBuffer();
        // The result reads "Out < A, B": the output's name, or Mode with the 1-based number when
        // there is none, then each good whose rate is positive.
        s.append(out == -1 ? Townsmen4.getString(S_MODE) + " " + (m + 1) : Townsmen4.getString(Townsmen4.goodsNameIds[out]));
        String sep = " <";
        for (int r = 0; r < 14; r++) {
            if (Townsmen4.productionRates[type - 5][level * 3 + m][r] > 0) {
                s.append(sep).append(" ").append(Townsmen4.getString(Townsmen4.goodsNameIds[r]));
                sep = ",";
            }
        }
        return s.toString();
    }

    private boolean afford(int type, int level) {
        for (int r = 0; r < 14; r++) {
            // Each of the 14 goods must cover its cost; a single short good refuses the purchase.
            if (game.capital.goods[r] < Townsmen4.baseCosts[type - 5][level][r]) return false;
        }
        return true;
    }

    private void pay(int type, int level) {
        for (int r = 0; r < 14; r++) {
            game.capital.goods[r] -= Townsmen4.baseCosts[type - 5][level][r];
        }
    }

    // the goods a level of a type costs, as text
    private String costs(int type, int level) {
        // Entries read "cost name, " and keep the trailing separator, so any following text joins
        // straight on.
        StringBuffer s = new StringBuffer();
        for (int r = 0; r < 14; r++) {
            int cost = Townsmen4.baseCosts[type - 5][level][r];
            if (cost > 0) {
                s.append(cost).append(" ").append(Townsmen4.getString(Townsmen4.goodsNameIds[r])).append(", ");
            }
        }
        return s.toString();
    }

    // what the capital lacks to pay a level of a type, as text
    private String missing(int type, int level) {
        StringBuffer s = new StringBuffer();
        for (int r = 0; r < 14; r++) {
            // Only goods with a positive shortfall are listed, each as " amount name".
            int lack = Townsmen4.baseCosts[type - 5][level][r] - game.capital.goods[r];
            if (lack > 0) {
                s.append(" ").append(lack).append(" ").append(Townsmen4.getString(Townsmen4.goodsNameIds[r]));
            }
        }
        return s.toString();
    }

    private static String typeName(int type) {
        return Townsmen4.getString(Townsmen4.typeNameIds[type]);
    }

    private static void add(Vector pairs, int icon, int command, int label) {
        add(pairs, icon, command, Townsmen4.getString(label));
    }

    private static void add(Vector pairs, int icon, int command, String label) {
        pairs.addElement(new int[]{icon, command});
        pairs.addElement(label);
    }

    /**
     * Sets the frame and position of the game's sprite slot n, then draws it; the slot keeps these
     * values afterwards.
     */
    private void sprite(Graphics g, int n, int frame, int x, int y) {
        game.spriteFrames[n] = (byte) frame;
        game.spriteX[n] = (short) x;
        game.spriteY[n] = (short) y;
        game.drawSprite(g, n);
    }
}
