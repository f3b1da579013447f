import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4
        extends MIDlet
        implements PlayerListener {

    static int[][] actionTable;

    public GameCanvas screen;

    static byte[] tileData;

    static byte[][] tileData2;

    static byte[] mapData;

    static byte[] animData;

    static short[][] frameSizes;

    static byte[][][] animLayers;

    static byte[][] buildTimes;

    static byte[][] fallbackCosts;

    static short[][][] baseCosts;

    static byte[][][] resourceCosts;

    static byte[][] houseData;

    static byte[][][] productionRates;

    static byte[] buyableTypes;

    static byte[] byteBlobJ;

    static short[] shortBlobC;
    static byte[] byteBlobK;
    static byte[] byteBlobL;

    static short[] costTable2;
    static short[] shortBlobE;

    static int screenHeight2;

//---------------------------------------------------------------
    /**
     * Game ticks elapsed (150 ticks per day count step).
     */
    public int tickCount;
    public int dayCount;
    public boolean busy2;
    public int assignCounter;
    public int eventStartTick;
    public int focusZ;
    public boolean busy;
    public String errorText;
    public Building backTarget;

    public byte difficulty;
    public byte cityLevel;
    
    
    public Building capital;
    int animationStep;
    public byte maxPopulation;
    public byte currentPopulation;
    public byte[][] incomeTable;
    public boolean actionDone;
//---------------------------------------------------------------
    int dailyCounter;
    Vector commands;
    /**
     * buildings grid
     */
    public int colCount;
    public int rowCount;
    public Building[][] cellGrid;
    Vector actors;
    public short saveTick;
    public byte phase;
    public int[][] gridValues;
    public Building[] actionTargets;
//---------------------------------------------------------------

    public static byte[][] moveTable;
    public int[] flagTable;
    public static int[][][] bonusTable;

    /**
     * Enqueue an event record for the game loop.
     */
    public void addEvent(int type, int value) {
        short[] command = new short[3];
        command[0] = 1;
        command[1] = (short) type;
        command[2] = (short) value;
        commands.addElement(command);
    }

    /**
     * Assign the given type and timer to a building.
     */
    void initUnit(Building building, int type, short value) {
        building.type = (byte) type;
        if (building.type >= 0 && building.type < 5) {
            building.variant = (byte) randomInRange(0, 3);
        }
        for (int index = 0; index < 3; index++) {
            building.stockMax[index] = (short) randomInRange(frameSizes[type][1] - frameSizes[type][1] / 3 + 1, frameSizes[type][1]);
        }
        for (int index = 0; index < 3; index++) {
            building.stock[index] = building.stockMax[index];
        }
        building.timer = value;
        spawnSquad(building.timer, 4, building.cellX, building.cellY, 0, -24, 47, 36, 0, 10, 0, 2);
        int count = building.orders.size();
        while (--count >= 0) {
            Order order = (Order) building.orders.elementAt(count);
            if (order.state == 3) {
                order.restart();
            }
        }
    }

    /**
     * Start upgrading a building to its next level.
     */
    void triggerAction(Building building) {
        building.timer = (short) (buildTimes[building.type - 5][building.level + 1] * 150);
        building.targetLevel = (byte) (building.level + 2);
        if (building.type == 15) {
            Building found = pickCell(building.cellX, building.cellY, 0, -1, false);
            if (found != null) {
                initUnit(found, 3, building.timer);
            }
        } else if (building.type == 10) {
            switch (building.level) {
                case 0:
                    building.goods[9] += 10;
                    break;
                case 1:
                    building.goods[9] += 20;
                    break;
            }
        }
        spawnSquad(building.timer, 8, building.cellX, building.cellY, 0, -24, 47, 36, 0, 6, 0, 2);
        requestPlay(20);
    }

    /**
     * Construct a building of the given type, paying its cost unless prebuilt.
     */
    void setUnitType(Building building, int type) {
        if (!building.prebuilt) {
            for (int index = 0; index < 14; index++) {
                capital.goods[index] -= baseCosts[type - 5][0][index];
            }
        }
        building.type = (byte) type;
        building.level = 0;
        building.targetLevel = 1;
        for (int index = 0; index < 3; index++) {
            building.stockMax[index] = 0;
        }
        building.rate = 0;
        if (moveTable[building.type][1] > -1 && currentPopulation + incomeTable[building.type - 5][building.level] <= maxPopulation || building.type == 10 || building.prebuilt) {
            building.mode = 0;
        } else {
            building.mode = -1;
        }
        building.timer = (short) (buildTimes[building.type - 5][building.level] * 150);
        for (int index = 0; index < 14; index++) {
            building.goods[index] = 0;
        }
        attachSounds(building);
        if (type == 15) {
            Building found = pickCell(building.cellX, building.cellY, 0, -1, false);
            if (found != null) {
                initUnit(found, 3, building.timer);
            }
        }
        spawnSquad(building.timer, 8, building.cellX, building.cellY, 0, -24, 47, 36, 0, 8, 0, 2);
        requestPlay(20);
    }

    /**
     * Downgrade a building; clear it at level 0.
     */
    void reduceUnit(Building building, boolean showEffect) {
        requestPlay(20);
        if (building.level == 0) {
            if (building.type == 12) {
                animationStep = 1;
                enterState(37);
                return;
            }
            building.timer = (short) (animData[0] * 150);
            building.type = 0;
            building.level = 0;
            building.targetLevel = 0;
            for (int index = 0; index < 3; index++) {
                building.stockMax[index] = 0;
                building.stock[index] = 0;
            }
            for (int index = 0; index < 14; index++) {
                building.goods[index] = 0;
            }
            building.rate = 0;
            building.work = 0;
            building.workMark = 0;
            building.mode = 0;
            if (building.primaryOrder != null) {
                building.primaryOrder.dispose(true);
                building.primaryOrder = null;
            }
            if (building.secondaryOrder != null) {
                building.secondaryOrder.dispose(true);
                building.secondaryOrder = null;
            }
            if (actors != null) {
                for (int index = 0; index < actors.size(); index++) {
                    Order order = (Order) actors.elementAt(index);
                    if (order.owner == building) {
                        order.dispose(true);
                        actors.removeElementAt(index);
                        index--;
                    }
                }
            }
        } else {
            building.timer = (short) (fallbackCosts[building.type - 5][building.level] * 150);
            building.level--;
            for (int index = 0; index < 14; index++) {
                if (index != 9 && building.type != 9 && building.goods[index] > animLayers[building.type - 5][index][building.level]) {
                    building.goods[index] = animLayers[building.type - 5][index][building.level];
                } else if (index == 9 && building.type == 9 && building.goods[index] > animLayers[building.type - 5][index][building.level]) {
                    building.goods[index] = animLayers[building.type - 5][index][building.level];
                }
            }
            if (building.mode == -1) {
                building.rate = 0;
            } else {
                building.rate = 20;
            }
            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
            building.workMark = (short) (1050 - building.cycleTimer);
        }
        if (showEffect) {
            spawnSquad(building.timer, 8, building.cellX, building.cellY, 0, -24, 47, 36, 0, 6, 0, 2);
        }
    }

    /**
     * Toggle cityLevel when difficulty crosses its thresholds.
     */
    void updateWeather() {
        if (cityLevel == 1 && difficulty >= 60) {
            cityLevel = 0;
        } else if (cityLevel == 0 && difficulty <= 20) {
            cityLevel = 1;
        }
    }

    /**
     * Select and apply one random world event.
     */
    private void triggerRandomEvent() {
        boolean loss = (randomInRange(0, 100) > 50);
        Building building = null;
        errorText = null;
        backTarget = null;
        int kind = loss ? randomInRange(4, 7) : randomInRange(1, 3);

        switch (kind) {
            case 1: // +resource
            case 4: { // -resource
                building = null;
                byte resource = (byte) randomInRange(0, 13);
                int limit, textId;
                if (loss) {
                    limit = (50 < capital.goods[resource]) ? 50 : capital.goods[resource];
                    textId = 47;
                } else {
                    limit = (50 < animLayers[7][resource][capital.level] - capital.goods[resource])
                            ? 50 : animLayers[7][resource][capital.level] - capital.goods[resource];
                    textId = 41;
                }
                if (limit > 0) {
                    int delta = randomInRange(1, limit) * (loss ? -1 : 1);
                    capital.goods[resource] += delta;
                    errorText = new StringBuffer()
                            .append(getString(textId)).append("\n")
                            .append(getString(132)).append("\n")
                            .append(getString(costTable2[resource])).append(" ")
                            .append(delta).toString();
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
            case 2: { // upgrade building
                building = findFreeCell(1, -1);
                if (building != null) {
                    triggerAction(building);
                    errorText = new StringBuffer()
                            .append(getString(48)).append("\n")
                            .append(getString(shortBlobE[building.type])).toString();
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
            case 3: { // byteBlobJ type -> buyableTypes type
                building = findCellByType(byteBlobJ);
                if (building != null) {
                    byte oldType = building.type;
                    byte newType = buyableTypes[randomInRange(0, buyableTypes.length - 1)];
                    initUnit(building, newType, (short) (animData[newType] * 150));
                    errorText = new StringBuffer()
                            .append(getString(42)).append("\n")
                            .append(getString(shortBlobE[oldType])).append(" -> ")
                            .append(getString(shortBlobE[newType])).toString();
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
            case 5: { // damage building
                building = findFreeCell(2, -1);
                if (building != null) {
                    if (building.level == 0) {
                        byte oldType = building.type;
                        errorText = new StringBuffer()
                                .append(getString(40)).append("\n")
                                .append(getString(shortBlobE[oldType])).toString();
                    } else {
                        byte oldType = building.type;
                        errorText = new StringBuffer()
                                .append(getString(39)).append("\n")
                                .append(getString(shortBlobE[oldType])).toString();
                    }
                    reduceUnit(building, true);
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
            case 6: { // buyableTypes type -> byteBlobJ type
                building = findCellByType(buyableTypes);
                if (building != null) {
                    byte oldType = building.type;
                    byte newType = byteBlobJ[randomInRange(0, byteBlobJ.length - 1)];
                    initUnit(building, newType, (short) (animData[newType] * 150));
                    errorText = new StringBuffer()
                            .append(getString(42)).append("\n")
                            .append(getString(shortBlobE[oldType])).append(" -> ")
                            .append(getString(shortBlobE[newType])).toString();
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
            case 7: { // halt production
                building = findFreeCell(2, 0);
                if (building != null) {
                    building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
                    building.rate = 0;
                    building.mode = -1;
                    building.workMark = (short) (1050 - building.cycleTimer);
                    errorText = new StringBuffer()
                            .append(getString(46)).append("\n")
                            .append(getString(shortBlobE[building.type])).toString();
                } else {
                    kind = 0;
                    errorText = null;
                }
                break;
            }
        }
        backTarget = building;

        if (errorText != null) {
            errorText = new StringBuffer()
                    .append(getString(33)).append(" ")
                    .append(dayCount + 1).append(":\n")
                    .append(errorText).toString();
            if (kind >= 1 && kind <= 3) {
                requestPlay(14);
            } else {
                requestPlay(15);
            }
            addEvent(0, -1);
            actionDone = true;
        }
    }

    /**
     * Record a notice for a building that could not pay its upkeep.
     */
    private void setPrimaryTarget(Building building) {
        gridValues[0][0] = 8;
        gridValues[0][1] = 750;
        gridValues[0][2] = dayCount;
        gridValues[0][7] = 44;
        actionTargets[0] = building;
    }

    /**
     * Record a notice for the capital.
     */
    public void setSecondaryTarget(int type, int value) {
        gridValues[1][0] = 9;
        gridValues[1][1] = 750;
        gridValues[1][2] = dayCount;
        gridValues[1][3] = (byte) type;
        gridValues[1][4] = value;
        gridValues[1][7] = 45;
        actionTargets[1] = capital;
    }

    /**
     * Pick the phase for the current day and reset the event countdown from byteBlobL.
     */
    private void updateWaveIndex() {
        phase = 0;
        while (phase < shortBlobC.length - 1 && dayCount >= shortBlobC[phase]) {
            phase++;
        }
        saveTick = (short) (byteBlobL[phase] * 150);
    }

    /**
     * Tick helper for notice timers and random events.
     */
    private void tickTimers() {
        int index = 3;
        while (--index >= 0) {
            if (gridValues[index][1] > 0) {
                gridValues[index][1]--;
            }
        }
        if (saveTick > 0) {
            saveTick--;
        } else {
            if (randomInRange(0, 100) < byteBlobK[phase] && !busy) {
                triggerRandomEvent();
            }
            updateWaveIndex();
        }
    }

    /**
     * Reset phase and event timers.
     */
    public void resetState() {
        saveTick = 0;
        phase = 0;
        for (int index = 3; --index >= 0;) {
            gridValues[index][0] = 0;
            gridValues[index][1] = 0;
        }
        for (int index = 8; --index >= 0;) {
            actionTargets[index] = null;
        }
    }

    /**
     * Advance the game clock by one tick and update every building.
     */
    public void advanceTime() {
        tickCount++;
        dayCount = tickCount / 150;
        if (tickCount % 150 == 0) {
            dailyCounter = 0;
        }
        if (eventStartTick == -1 && tickCount >= focusZ) {
            if (tickCount % 2100 != 0 && tickCount % 2100 == assignCounter) {
                busy2 = false;
            }
        } else if ((eventStartTick > tickCount || eventStartTick == -1 || busy2) && (tickCount - eventStartTick) == assignCounter) {
            busy2 = false;
            eventStartTick = -1;
            focusZ = tickCount + 2100;
        }

        for (int rows = rowCount; --rows >= 0;) {
            for (int cols = colCount; --cols >= 0;) {
                Building building = cellGrid[rows][cols];
                if (building.timer == 0) {
                    if (building.type >= 5 && (building.type != 9 || !building.halted) && building.type != 10) {
                        completeCycle(building);
                        if (!(building.type == 5 && building.mode == 2) && !(building.type == 9 && building.mode == 1)) {
                            tryProduce(building);
                        }
                    }
                } else {
                    building.timer--;
                    if (building.timer == 0 && building.targetLevel > 0) {
                        building.level = (byte) (building.targetLevel - 1);
                        if (building.mode == -1) {
                            building.work = 0;
                            building.rate = 0;
                            building.workMark = 0;
                        } else if (canAfford(building)) {
                            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
                            building.rate = mapData[building.level];
                            building.workMark = (short) (1050 - building.cycleTimer);
                        }
                        building.targetLevel = 0;
                    }
                }
                for (int count = building.orders.size(); --count >= 0;) {
                    ((Order) building.orders.elementAt(count)).update();
                }
            }
        }
    }

    /**
     * Finish a production cycle and pay its upkeep from the capital.
     */
    public void completeCycle(Building building) {
        if (building.prebuilt) {
            return;
        }
        if (building.cycleTimer > 0) {
            building.cycleTimer--;
        } else {
            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
            if (canAfford(building)) {
                payCost(building);
            } else {
                payCost(building);
                setPrimaryTarget(building);
                building.rate = 0;
                building.mode = -1;
            }
            building.cycleTimer = 1050;
            building.work = 0;
            building.workMark = 0;
        }
    }

    /**
     * Check if player has enough resources for one production cycle.
     */
    public boolean canAfford(Building building) {
        for (int index = 14; --index >= 0;) {
            int need = (resourceCosts[building.type - 5][building.level][index] * building.work + 1000) / 2000;
            if (capital.goods[index] < need) {
                return false;
            }
        }
        byte group = resourceCosts[building.type - 5][building.level][14];
        if (group >= 0) {
            int need = (resourceCosts[building.type - 5][building.level][15] * building.work + 1000) / 2000;
            int total = 0;
            for (int item = 0; item < tileData2[group].length; item++) {
                total += capital.goods[tileData2[group][item]];
            }
            if (total < need) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deduct resources for one production cycle.
     */
    public void payCost(Building building) {
        for (int index = 14; --index >= 0;) {
            int need = (resourceCosts[building.type - 5][building.level][index] * building.work + 1000) / 2000;
            capital.goods[index] -= need;
            if (capital.goods[index] < 0) {
                capital.goods[index] = 0;
            }
        }
        byte group = resourceCosts[building.type - 5][building.level][14];
        if (group >= 0) {
            int need = (resourceCosts[building.type - 5][building.level][15] * building.work + 1000) / 2000;
            while (need > 0) {
                int item = randomInRange(0, tileData2[group].length - 1);
                if (capital.goods[tileData2[group][item]] > 0) {
                    capital.goods[tileData2[group][item]]--;
                    need--;
                }
                int total = 0;
                for (int item2 = 0; item2 < tileData2[group].length; item2++) {
                    total += capital.goods[tileData2[group][item2]];
                }
                if (total == 0) {
                    need = 0;
                }
            }
        }
    }

    /**
     * Run production for a building when its production timer elapses.
     */
    public void tryProduce(Building building) {
        if (building.mode == -1 || building.prebuilt || productionRates[building.type - 5][building.level * 3 + building.mode][14] == -1) {
            return;
        }
        if (building.type == 9 && building.goods[productionRates[building.type - 5][building.level * 3 + building.mode][14]] == animLayers[building.type - 5][productionRates[building.type - 5][building.level * 3 + building.mode][14]][building.level]) {
            return;
        }
        switch (building.type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
                if (building.productionTimer > 0) {
                    building.productionTimer--;
                } else {
                    if (hasResources(building)) { //can collect resources
                        consumeResources(building);
                        addOutput(building);
                        building.productionTimer = (short) (houseData[building.type - 5][building.mode] * 150);
                    }
                }
                break;
            case 15:
                if (building.primaryOrder != null && building.primaryOrder.state == 1 && hasResources(building)) { //can collect resources
                    if (building.primaryOrder.deliver()) {
                        consumeResources(building);
                    }
                    building.productionTimer = (short) (houseData[building.type - 5][building.mode] * 150);
                }
                break;
        }
    }

    /**
     * Check if all required resources are present in the building.
     */
    public boolean hasResources(Building building) {
        if (building.mode == -1) {
            return false;
        }
        for (int index = 14; --index >= 0;) {
            int need = productionRates[building.type - 5][building.level * 3 + building.mode][index] * 5 * building.rate / 100;
            if (building.type == 6) { // type 6 takes fixed amounts from flagTable
                switch (index) {
                    case 2:
                        need = flagTable[0] ;
                        break;
                    case 10:
                        need = flagTable[1];
                        break;
                    case 13:
                        need = flagTable[2];
                        break;
                }
            }
            if (building.goods[index] < need) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consume the building's resources for a production cycle.
     */
    public void consumeResources(Building building) {
        for (int index = 14; --index >= 0;) {
            int need = productionRates[building.type - 5][building.level * 3 + building.mode][index] * 5 * building.rate / 100;
            if (building.type == 6) { // type 6 takes fixed amounts from flagTable
                switch (index) {
                    case 2:
                        need = flagTable[0];
                        break;
                    case 10:
                        need = flagTable[1];
                        break;
                    case 13:
                        need = flagTable[2];
                        break;
                }
            }
            building.goods[index] -= need;
            if (building.goods[index] < 0) {
                building.goods[index] = 0;
            }
        }
    }

    /**
     * Add produced output to the building with level cap.
     */
    public void addOutput(Building building) {
        byte group = productionRates[building.type - 5][building.level * 3 + building.mode][14];
        if (group != -1) {
            int amount = productionRates[building.type - 5][building.level * 3 + building.mode][15] * 5 * building.rate / 100;
            building.goods[group] += (amount + getTownBonus(0) < 1) ? 1 : (amount + getTownBonus(0));
            short limit = (short) animLayers[building.type - 5][group][building.level];
            if (building.goods[group] > limit) {
                building.goods[group] = limit;
            }
        }
    }

    /**
     * Bonus from bonusTable while a working type 6 building exists.
     */
    public int getTownBonus(int offset) {
        Vector vector = collectCells(6, false, -1);
        if (vector != null && vector.size() > 0 && ((Building) vector.elementAt(0)).mode != -1) {
            return bonusTable[flagTable[0] - 1][flagTable[1] - 1][flagTable[2] + offset];
        }
        return 0;
    }

    /**
     * Return index of owner in vector, or -1 if not found.
     */
    public int indexOfOwner(Vector vector, Building building) {
        if (vector != null) {
            for (int index = 0; index < vector.size(); index++) {
                if (((Order[]) vector.elementAt(index))[0].owner == building) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Remove the order set owned by the building from vector, setting its orders to state 5.
     */
    public void removeOwned(Vector vector, Building building) {
        if (vector != null) {
            for (int index = 0; index < vector.size(); index++) {
                Order[] orders = (Order[]) vector.elementAt(index);
                if (orders[0].owner == building) {
                    for (int index1 = 0; index1 < orders.length; index1++) {
                        orders[index1].state = 5;
                    }
                    vector.removeElementAt(index);
                    return;
                }
            }
        }
    }

    static void accessScreenEnter(Townsmen4 townsmen, int id) {
        townsmen.handleScreenEnter(id);
    }

    static void accessScreen(Townsmen4 townsmen, int id) {
        townsmen.handleScreen(id);
    }
}
