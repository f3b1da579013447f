/*
 * Moves units one cell at a time across the staggered map grid, and carries goods between
 * buildings, fields and the capital. Each order sits in the orders list of the cell it stands on,
 * and moveTo keeps that list current. update runs at most once per tick and dispatches on type:
 * state 0 walks to the target, 2 walks home, 1 and 3 are the waits of each type, and 5 ends the
 * order. walk fills progress up to 18, then steps one cell along nextCell, which follows
 * stepsBetween down to the destination.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A unit that walks between the cells of the map: a gatherer (type 0), a
 * carrier (type 1), soldiers (type 3), or an AI walker or raider (types 17,
 * 18 and 19).
 */
public class Order {
    // ticks a gatherer works on a field
    static final byte HARVEST_TIME = 60;
    // a walker's stay at its target, in ticks
    static final short STAY_TIME = 1050;

    Townsmen4 game;
    // the cell whose orders hold this one
    Building cell;

    public byte type;
    /**
     * 0 walking out, 1 at the target or gatherer idle, 2 walking home, 3 harvesting, carrier idle
     * or ended, 5 disposed.
     */
    public byte state;
    public Building fromBuilding;
    public Building toBuilding;
    /**
     * The cells stepped on the current leg; progress counts 0 to 17 within a step.
     */
    public byte stage;
    public byte progress;
    public byte timer;
    public byte speed;
    public short delay;
    public boolean delayed;
    public boolean success;
    public boolean finished;
    public byte level;
    /**
     * The ticks an inactive walker waits before its route starts.
     */
    public int value;
    public byte tick;
    /**
     * The field stock slot that a gatherer harvests.
     */
    public byte slot;
    public boolean active;
    /**
     * Cargo per good, unloaded at the capital or at home.
     */
    public int[] resources;
    public boolean flagA;
    public boolean flagB;
    /**
     * The ticks a walker has stayed at its target.
     */
    public short amount;
    public byte count;
    public byte extra;
    public byte priority;
    public short param;
    public byte sprite;

    public Order(Townsmen4 game, int type, Building from, Building to) {
        this(game, type);
        fromBuilding = from;
        toBuilding = to;
        // The order starts on its home cell.
        moveTo(from);
    }

    public Order(Townsmen4 game, int type) {
        this.game = game;
        this.type = (byte) type;
        resources = new int[14];
        speed = 1;
        level = -1;
        // Gatherers start idle at home in state 1 and carriers in state 3; the other types start
        // in state 0.
        if (type == 0) {
            state = 1;
        } else if (type == 1) {
            state = 3;
        }
        if (type == 17) {
            sprite = 32;
        } else if (type == 18) {
            sprite = 35;
        } else {
            sprite = 26;
        }
    }

    /**
     * Places a restored order: stage steps taken on its leg, progress in the step.
     */
    public void setOffset(byte stage, byte progress) {
        Building at = fromBuilding;
        // A restored order that was at its target or walking home starts from the target cell, the
        // others from home.
        if (state == 2 || atTarget()) {
            at = toBuilding;
        }
        moveTo(at);
        // Walking orders replay stage steps along nextCell, and stop early once the end is
        // reached.
        if (state == 0 || state == 2) {
            for (int i = 0; i < stage; i++) {
                Building next = nextCell();
                if (next == null) break;
                moveTo(next);
            }
        }
        this.stage = stage;
        this.progress = progress;
    }

    /**
     * Starts the way from the home cell to the target.
     */
    public void initRoute() {
        // Without a target the order stays as it is.
        if (toBuilding == null) return;
        stage = 0;
        progress = 0;
        active = true;
        state = 0;
        moveTo(fromBuilding);
    }

    /**
     * One tick of the order, called through the cell that holds it.
     */
    public void update() {
        // A second call within the same tick, compared as a byte, returns at once.
        if (tick == (byte) game.tickCount) return;
        tick = (byte) game.tickCount;
        // A disposed order only leaves its cell.
        if (state == 5) {
            moveTo(null);
            return;
        }
        switch (type) {
            case 0:
                updateGatherer();
                break;
            case 1:
                updateCarrier();
                break;
            case 3:
                updateSoldiers();
                break;
            default:
                updateWalker();
                break;
        }
    }

    private void updateGatherer() {
        int out = output();
        switch (state) {
            case 0:
                if (walk()) {
                    // If the cell is no longer type 3 on arrival, nothing is harvested.
                    if (toBuilding.type == 3) {
                        state = 3;
                        sprite = 27;
                        timer = HARVEST_TIME;
                    } else {
                        goHome();
                    }
                }
                break;
            case 3:
                if (timer > 0) {
                    timer--;
                } else {
                    if (out >= 0 && toBuilding.type == 3) {
                        // The yield is rate row 10, entry 15, times 5 and the home's rate percent,
                        // plus the town bonus; it is at least 1 and no more than the field holds.
                        // Example: entry 4, rate 50 and bonus 0 give 10.
                        int yield = Townsmen4.productionRates[10][fromBuilding.level * 3 + fromBuilding.mode][15] * 5 * fromBuilding.rate / 100 + game.getTownBonus(0);
                        if (yield < 1) yield = 1;
                        if (yield > toBuilding.stock[slot]) yield = toBuilding.stock[slot];
                        toBuilding.stock[slot] -= yield;
                        resources[out] += yield;
                    }
                    goHome();
                }
                break;
            case 2:
                if (walk()) arriveHome(1);
                break;
        }
    }

    private void updateCarrier() {
        Building home = fromBuilding;
        Building capital = game.capital;
        switch (state) {
            case 3:
                // An idle carrier waits while its home is building, enemy held or stopped.
                if (home.timer != 0 || home.enemyHeld || home.mode == -1) return;
                int out = output();
                boolean go = out >= 0 && home.goods[out] > 0;
                // Counts down from good 13 and stops at the first input that home lacks and the
                // capital has.
                for (int r = 14; --r >= 0 && !go;) {
                    go = need(r) > home.goods[r] && capital.goods[r] > 0;
                }
                if (go) {
                    if (out >= 0) {
                        // Loads are capped at 127 per good.
                        int load = home.goods[out] < 127 ? home.goods[out] : 127;
                        home.goods[out] -= load;
                        resources[out] += load;
                    }
                    toBuilding = capital;
                    state = 0;
                    stage = 0;
                    progress = 0;
                }
                break;
            case 0:
                if (walk()) {
                    // The cargo goes into the capital with storage row 7; what does not fit is
                    // reported as lost.
                    int[] lost = unload(capital, 7);
                    for (int r = 0; r < 14; r++) {
                        if (lost[r] > 0) game.addGoodsLostNotice(r, lost[r]);
                        // Then it loads each input home lacks, limited by the capital's stock and
                        // by 127, and takes it from the capital at once.
                        int missing = need(r) - home.goods[r];
                        if (missing > capital.goods[r]) missing = capital.goods[r];
                        if (missing > 127) missing = 127;
                        if (missing > 0) {
                            capital.goods[r] -= missing;
                            resources[r] = missing;
                        }
                    }
                    goHome();
                }
                break;
            case 2:
                if (walk()) arriveHome(3);
                break;
        }
    }

    private void updateSoldiers() {
        switch (state) {
            case 0:
                if (walk()) state = 1;
                break;
            case 1:
                // A set delay holds the soldiers before anything else happens.
                if (delay > 0) {
                    delay--;
                    if (delay <= 0) delayed = false;
                } else if (!toBuilding.enemyHeld) {
                    complete();
                } else if (Townsmen4.currentScreen == 32) {
                    game.focusCell(toBuilding.col, toBuilding.row);
                    game.leftTroops = fromBuilding.level + 1;
                    game.rightTroops = toBuilding.level + 1;
                    game.initReels();
                    game.enterState(39);
                }
                break;
        }
    }

    private void updateWalker() {
        switch (state) {
            case 0:
                // An inactive walker counts value down, then starts its route.
                if (!active) {
                    if (value > 0) {
                        value--;
                    } else {
                        initRoute();
                    }
                } else if (walk()) {
                    toBuilding.hasOrder = true;
                    state = 1;
                }
                break;
            case 1:
                amount++;
                // After 1050 ticks at the target the walker frees it and leaves the map.
                if (amount >= STAY_TIME) {
                    toBuilding.hasOrder = false;
                    state = 3;
                    game.actions.removeElement(this);
                    moveTo(null);
                }
                break;
        }
    }

    /**
     * Draws the order on its cell; called by paintCell.
     */
    public void paint(Graphics g) {
        // Idle gatherers and carriers, waiting walkers, disposed orders and orders off the map are
        // not drawn.
        if (state == 5 || type == 0 && state == 1 || type == 1 && state == 3 || type >= 17 && !active || cell == null) {
            return;
        }
        boolean walking = state == 0 || state == 2;
        int sx = 0;
        int sy = 0;
        if (walking) {
            Building next = nextCell();
            if (next != null) {
                // Odd rows are shifted by half a cell, so col*2 plus the row parity compares
                // horizontal positions.
                sx = next.col * 2 + (next.row & 1) > cell.col * 2 + (cell.row & 1) ? 1 : -1;
                sy = next.row > cell.row ? 1 : -1;
            }
        }
        int frames = game.getFrameCount(sprite);
        // The frame advances every 6 progress units, so a step of 18 units shows three frames
        // before wrapping.
        game.spriteFrames[sprite] = (byte) (walking && frames > 0 ? progress / 6 % frames : 0);
        // The sprite moves 2 pixels across and 1 down per progress unit toward the next cell.
        game.spriteX[sprite] = (short) (game.toPixelX(cell.col, cell.row) + 36 + sx * 2 * progress);
        game.spriteY[sprite] = (short) (game.toPixelY(cell.row) + 18 + sy * progress);
        game.drawSprite(g, sprite);
    }

    /**
     * Sends a ready gatherer to the nearest field with produce; called by tryProduce.
     */
    public boolean deliver() {
        Building home = fromBuilding;
        int out = output();
        // The slot defaults to the home's mode and is replaced by the index where terrain type 3's
        // row of producedGoods holds the output.
        slot = home.mode;
        for (int i = 0; i < 3; i++) {
            if (Townsmen4.producedGoods[9 + i] == out) slot = (byte) i;
        }
        // pickCell searches for a type-3 cell for that slot; with none found the gatherer stays
        // home.
        Building field = game.pickCell(home.col, home.row, 3, slot, true);
        if (field == null) return false;
        toBuilding = field;
        initRoute();
        return true;
    }

    /**
     * A field was made anew under a gatherer working on it.
     */
    public void restart() {
        // Only gatherers react.
        if (type != 0) return;
        if (toBuilding.type == 3) {
            timer = HARVEST_TIME;
        } else {
            goHome();
        }
    }

    /**
     * The soldiers have won: the order ends.
     */
    public void complete() {
        state = 3;
        game.actors.removeElement(this);
        moveTo(null);
    }

    /**
     * The order's building is gone: the order ends.
     */
    public void dispose(boolean now) {
        // A walker standing at its target frees it.
        if (type >= 17 && state == 1 && toBuilding != null) {
            toBuilding.hasOrder = false;
        }
        state = 5;
        moveTo(null);
    }

    private boolean atTarget() {
        // A gatherer harvesting, or soldiers or a walker in state 1 or 3.
        return type == 0 && state == 3 || (type == 3 || type >= 17) && (state == 1 || state == 3);
    }

    // the good the home building makes now, or -1
    private int output() {
        Building home = fromBuilding;
        if (home.type < 5 || home.mode == -1) return -1;
        return Townsmen4.productionRates[home.type - 5][home.level * 3 + home.mode][14];
    }

    // what one production of the home building takes of good r
    private int need(int r) {
        Building home = fromBuilding;
        if (home.mode == -1) return 0;
        // Type 6 takes goods 2, 10 and 13 in the fixed amounts of fixedNeeds entries 0, 1 and 2.
        if (home.type == 6 && (r == 2 || r == 10 || r == 13)) {
            return game.fixedNeeds[r == 2 ? 0 : r == 10 ? 1 : 2];
        }
        return Townsmen4.productionRates[home.type - 5][home.level * 3 + home.mode][r] * 5 * home.rate / 100;
    }

    // puts the cargo into b up to its storage; returns what did not fit
    private int[] unload(Building b, int capRow) {
        int[] lost = new int[14];
        for (int r = 0; r < 14; r++) {
            if (resources[r] == 0) continue;
            b.goods[r] += resources[r];
            int cap = Townsmen4.storageLimits[capRow][r][b.level];
            // Gold, good 9, is not capped. Example: cap 50, 45 held and 10 carried leave 50 and
            // report 5 lost.
            if (r != 9 && b.goods[r] > cap) {
                lost[r] = b.goods[r] - cap;
                b.goods[r] = cap;
            }
            resources[r] = 0;
        }
        return lost;
    }

    // home again: the cargo goes into the home building and the order waits in its idle state
    private void arriveHome(int idle) {
        // Home storage uses the row of the home's own type.
        unload(fromBuilding, fromBuilding.type - 5);
        state = (byte) idle;
        stage = 0;
        progress = 0;
        timer = 0;
    }

    private void goHome() {
        state = 2;
        sprite = 26;
        stage = 0;
        progress = 0;
    }

    // one tick on the way; true once the order stands on the end of its leg
    private boolean walk() {
        Building next = nextCell();
        // The order has arrived once nextCell has no further cell.
        if (next == null) return true;
        progress += speed;
        // A step takes 18 units of progress; anything above 18 is dropped.
        if (progress >= 18) {
            progress = 0;
            stage++;
            moveTo(next);
        }
        return false;
    }

    // the next cell on the way, one step of Townsmen4.stepsBetween; null when there
    Building nextCell() {
        // The destination is home while walking back, else the target.
        Building dest = state == 2 ? fromBuilding : toBuilding;
        if (dest == null || cell == null || cell == dest) return null;
        int steps = game.stepsBetween(cell.col, cell.row, dest.col, dest.row);
        for (int sy = -1; sy <= 1; sy += 2) {
            for (int sx = 0; sx <= 1; sx++) {
                // The neighbours are the four diagonal cells one row above or below: on an even
                // row columns col-1 and col, on an odd row col and col+1.
                int col = cell.col + sx - ((cell.row & 1) == 0 ? 1 : 0);
                int row = cell.row + sy;
                if (row >= 0 && row < game.rowCount && col >= 0 && col < game.colCount
                        && game.stepsBetween(col, row, dest.col, dest.row) == steps - 1) {
                    return game.cellGrid[row][col];
                }
            }
        }
        // With no neighbour one step closer, the order goes straight to the destination.
        return dest;
    }

    // moves the order into the orders of b (none if b is null)
    private void moveTo(Building b) {
        // Keeps the order in exactly one cell's orders list, or in none.
        if (cell != null) cell.orders.removeElement(this);
        cell = b;
        if (b != null) b.orders.addElement(this);
    }
}
