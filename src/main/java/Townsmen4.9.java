import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
    short[] spriteX;
    short[] spriteY;
    byte[] spriteIds;
    static int screenWidth2;
    static int screenHeight2;
    int[] costTable;
    int branch;

    Vector primaryShapes;
    Vector primaryExtras;
    Vector queueB;
    Vector altStartActions;

    Vector endConds;
    Vector endAltConds;
    Vector endActions;
    Vector altEndActions;
    Vector evenShapes;
    Vector oddShapes;
    Vector evenExtras;
    Vector oddExtras;
    int timeLimit;
    boolean endTurn;
    boolean flagA;
    Vector commands;
    int branchIndex;

    byte[][] costs;
    byte costIndex;

    public GameCanvas screen;

    public ActionPanel hud;

    public static int currentScreen;
    public boolean busy;

    public byte goldStock;
    public int buildingCount;

    public int tickCount;
    public int assignTimer;
    public Building[][] cellGrid;
    public int colCount;
    public int rowCount;
    public int buildingWidth;
    public int buildingHeight;
    public int buildingState;
    public int buildingLevel;
    public Building capital;
    public boolean actionDone;
    public boolean hasMap;

    public int eventStartTick;
    public byte animating;

    int[] eventCodes;

    public boolean aiTownOn;
    public boolean aiRaidOn;

    byte eventIndex;

    public int buildingOwner;
    public int buildingCost;

    public int cursorX;
    public int cursorY;
    public int defaultRow;
    public int defaultCol;

    public static byte[][] moveTable;


    public int drainHealth() {
        int depleted = 0;
        if (endTurn) {
            if (timeLimit > 0) {
                --timeLimit;
            } else {
                for (int k = 0; k < costTable.length; ++k) {
                    capital.stock[k] -= costTable[k];
                    if (capital.stock[k] < 0) {
                        capital.stock[k] = 0;
                        depleted = 1;
                        addEvent(2, 222);
                        actionDone = true;
                    }
                }
                timeLimit = 4500;
            }
        }
        return depleted;
    }

    public int runActions() {
        int result = selectBranch();
        if (result != 0 && primaryExtras.size() > 0) {
            Vector list;
            int count;
            if (result == 2) {
                if (branch == 1) {
                    list = primaryExtras;
                    count = list.size();
                } else {
                    list = altStartActions;
                    count = list.size();
                }
            } else if (branch == 1) {
                list = endActions;
                count = list.size();
            } else {
                list = altEndActions;
                count = list.size();
            }

            if (count > 0) {
                commands = new Vector();
                while (--count >= 0) {
                    runCommand((short[])(short[])list.elementAt(count));
                }
                if (commands.size() > 0) {
                    flagA = true;
                    enterState(38);
                }
            }
        }
        return result;
    }

    public int selectBranch() {
        if (checkVictory()) return 1;

        int result = 2;
        if (primaryShapes.size() > 0) {
            int primaryResult = 2;
            int secondaryResult = 2;
            int count = primaryShapes.size();
            if (count > 0) {
                while (--count >= 0) {
                    if (evalRule((short[])(short[])primaryShapes.elementAt(count), false) == 0) {
                        primaryResult = 0;
                    }
                }
            } else primaryResult = -1;

            int count2 = queueB.size();
            if (count2 > 0) {
                while (--count2 >= 0) {
                    short[] cmd = (short[])(short[])queueB.elementAt(count2);
                    if (cmd[0] == -1) { secondaryResult = -1; break; }
                    if (evalRule(cmd, false) == 0) {
                        secondaryResult = 0;
                    }
                }
            } else secondaryResult = -1;

            if ((primaryResult == 0 || primaryResult == -1) && (secondaryResult == 0 || secondaryResult == -1))
                result = 0;
            else if (primaryResult == 2) branch = 1;
            else if (secondaryResult == 2) branch = 2;

            int endPrimary = 2;
            int endSecondary = 2;
            int endCount = endConds.size();
            if (endCount > 0) {
                while (--endCount >= 0) {
                    if (evalRule((short[])(short[])endConds.elementAt(endCount), false) == 0) {
                        endPrimary = 0;
                    }
                }
            } else endPrimary = -1;
            int endCount2 = endAltConds.size();
            if (endCount2 > 0) {
                while (--endCount2 >= 0) {
                    short[] cmd = (short[])(short[])endAltConds.elementAt(endCount2);
                    if (cmd[0] == -1) { endSecondary = -1; break; }
                    if (evalRule(cmd, false) == 0) {
                        endSecondary = 0;
                    }
                }
            } else endSecondary = -1;

            if ((endPrimary == 0 || endPrimary == -1) && (endSecondary == 0 || endSecondary == -1)) {
                if (result != 2) result = 0;
            } else if (endPrimary == 2) {
                branch = 1; result = 1;
            } else if (endSecondary == 2) {
                branch = 2; result = 1;
            }
        } else result = 0;

        return result;
    }

    public int checkStepCondition() {
        int result = 2;
        if (evenShapes.size() > 0) {
            Vector evenShapesList = (Vector)evenShapes.elementAt(branchIndex);
            Vector oddShapesList = (Vector)oddShapes.elementAt(branchIndex);
            int evenResult = 2;
            int oddResult = 2;
            int count = evenShapesList.size();
            if (count > 0) {
                while (--count >= 0) {
                    if (evalRule((short[])(short[])evenShapesList.elementAt(count), false) == 0) {
                        evenResult = 0;
                    }
                }
            } else evenResult = -1;
            int count2 = oddShapesList.size();
            if (count2 > 0) {
                while (--count2 >= 0) {
                    short[] cmd = (short[])(short[])oddShapesList.elementAt(count2);
                    if (cmd[0] == -1) { oddResult = -1; break; }
                    if (evalRule(cmd, false) == 0) {
                        oddResult = 0;
                    }
                }
            } else oddResult = -1;
            if ((evenResult == 0 || evenResult == -1) && (oddResult == 0 || oddResult == -1))
                result = 0;
            else if (evenResult == 2) branch = 1;
            else if (oddResult == 2) branch = 2;
        } else result = 0;

        return result;
    }

    public void advanceStep() {
        if (branchIndex >= evenShapes.size()) return;

        if (checkStepCondition() == 2) {
            if (evenExtras.size() > 0) {
                Vector actions;
                int count;
                if (branch == 1) {
                    actions = (Vector)evenExtras.elementAt(branchIndex);
                    count = actions.size();
                } else {
                    actions = (Vector)oddExtras.elementAt(branchIndex);
                    count = actions.size();
                }
                if (count > 0) {
                    commands = new Vector();
                    for (int k = 0; k < count; ++k) {
                        runCommand((short[])(short[])actions.elementAt(k));
                    }
                    if (commands.size() > 0) {
                        flagA = true;
                        enterState(38);
                    }
                }
            }
            ++branchIndex;
        }
    }

    public void runCommand(short[] cmd) {
        switch (cmd[0]) {
            case 0:
                switch (cmd[1]) {
                    case 0: cmd[1] = 0; break;
                    case 1: cmd[1] = (short)randomInRange(2, 10); break;
                    case 2: cmd[1] = 14; break;
                    case 3: cmd[1] = 15; break;
                    case 4: cmd[1] = 12; break;
                    case 5: cmd[1] = 13; break;
                    case 6: cmd[1] = 11; break;
                }
                requestPlay(cmd[1]);
                break;
            case 1:
                commands.addElement(cmd);
                if (cmd[1] == 0) {
                    costs[costIndex][0] = (byte)cmd[1];
                    costs[costIndex][1] = (byte)(cmd[2] - 167);
                    costIndex++;
                }
                break;
            case 2:
                switch (cmd[3]) {
                    case 0: goldStock = (byte)cmd[2]; break;
                    case 1: goldStock = (byte)(goldStock + cmd[2]); break;
                    case 2: goldStock = (byte)(goldStock - cmd[2]); break;
                }
                break;
            case 3:
                for (int k = 0; k < 14; ++k) {
                    if (cmd[k + 4] >= 0) {
                        switch (cmd[3]) {
                            case 0: capital.stock[k] = cmd[k + 4]; break;
                            case 1: capital.stock[k] += cmd[k + 4]; break;
                            case 2: capital.stock[k] -= cmd[k + 4]; break;
                        }
                    }
                }
                break;
            case 4:
                for (int k = 5; k < 16; ++k) {
                    moveTable[k][0] = (byte)cmd[(k - 5) * 2 + 3];
                    moveTable[k][1] = (byte)cmd[(k - 5) * 2 + 4];
                }
                break;
            case 5:
                switch (cmd[1]) {
                    case 0:
                        switch (cmd[2]) {
                            case 0: hasMap = true; break;
                            case 1: hasMap = false; break;
                        }
                        break;
                    case 1:
                        switch (cmd[2]) {
                            case 0: endTurn = false; break;
                            case 1: endTurn = true; break;
                        }
                        break;
                    case 2:
                        switch (cmd[2]) {
                            case 0: aiTownOn = false; break;
                            case 1: aiTownOn = true; break;
                        }
                        break;
                    case 3:
                        switch (cmd[2]) {
                            case 0: aiRaidOn = false; break;
                            case 1: aiRaidOn = true; break;
                        }
                        break;
                    case 4:
                        switch (cmd[2]) {
                            case 0: busy = true; break;
                            case 1: busy = false; break;
                        }
                        break;
                }
                break;
            case 6:
                Vector tradeCells = collectCells(10, false, -1);
                if (tradeCells.size() > 0) {
                    for (int k = 0; k < tradeCells.size(); ++k) {
                        ((Building)tradeCells.elementAt(k)).stock[9] = cmd[1];
                    }
                }
                break;
            case 7:
                eventStartTick = (tickCount / 150 + cmd[1]) * 150;
                assignTimer = cmd[2] * 150;
                hud.collectPoints();
                break;

        }
    }

    public void redoCommand() {
        if (costIndex > 0) {
            short[] cmd = new short[3];
            cmd[0] = 1;
            cmd[1] = (short)costs[costIndex-1][0];
            cmd[2] = (short)(costs[costIndex-1][1] + 167);
            commands.insertElementAt(cmd, 0);
        }
    }

    static byte[] tileData;
    static byte[][] tileData2;
    static byte[][] houseData;
    static short[] dialogFrames;

    private void loadLevel(int levelIndex) throws Exception {
        clearSquads();

        cursorX = 0;
        cursorY = 0;
        defaultRow = 2;
        defaultCol = defaultRow;

        InputStream in = this.getClass().getResourceAsStream("/m");
        DataInputStream dis = new DataInputStream(in);
        short[] sizes = readShortArray(dis);

        for (int k = 0; k < levelIndex; ++k) {
            dis.skip(sizes[k]);
        }

        loadLayers(dis);
        colCount = dis.readByte();
        rowCount = dis.readByte();
        buildingWidth = 0;
        buildingHeight = 0;
        buildingCount = 0;
        buildingLevel = 0;
        buildingOwner = ((screenWidth2 + 72) / 72) + 1;
        buildingCost = ((screenHeight2 + 18) / 18) + 2;
        cellGrid = new Building[rowCount][colCount];

        readGrid(dis, (boolean[][])null, (boolean[][])null, true);
        randomizeTypes();
        centerView();

        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if (cell.type >= 5 && cell.type != 11 && cell.type != 10) {
                    cell.timer = 1050;
                    if (cell.variant != -1) {
                        cell.limit = (short)(houseData[cell.type - 5][cell.variant] * 150);
                    }
                }
            }
        }

        dis.close();
        attachAllSounds();
        updateWaveIndex();
    }

    private void paintCells(Graphics g) {
        int startRow = buildingHeight;
        int endRow = startRow + buildingCost < rowCount ? startRow + buildingCost : rowCount;
        int curColX = cursorX;
        int curRowY = cursorY;

        if (endRow <= 0 || startRow >= endRow) {
            buildingCost = ((screenHeight2 + 18) / 18) + 2;
            rowCount = cellGrid[0].length;
            buildingHeight = 0;
            focusCell(capital.posX, capital.posY);
            centerView();
            return;
        }

        int py = buildingLevel;
        for (int r = startRow; r < endRow; ++r) {
            int startCol = buildingWidth;
            int endCol = startCol + buildingOwner < colCount ? startCol + buildingOwner : colCount;
            if (endCol <= 0) {
                buildingOwner = ((screenWidth2 + 72) / 72) + 1;
                colCount = cellGrid.length;
                buildingWidth = 0;
                focusCell(capital.posX, capital.posY);
                centerView();
                return;
            }

            int px = buildingCount;
            if ((r & 1) > 0) px = px + 36;

            for (int c = startCol; c < endCol; ++c) {
                if (c != curColX || r != curRowY) {
                    paintCell(g, c, r, px, py, 0);
                }
                px = px + 72;
            }
            py = py + 18;
        }

        // The cursor cell is drawn last, on top of its neighbours
        int cursorPx = buildingCount + (curColX - buildingWidth) * 72 +
                ((curRowY & 1) > 0 ? 36 : 0);
        int cursorPy = buildingLevel + (curRowY - buildingHeight) * 18;
        if (currentScreen == 35) {
            paintCell(g, curColX, curRowY, cursorPx, cursorPy, 2);
        } else {
            paintCell(g, curColX, curRowY, cursorPx, cursorPy, 1);
        }
    }

    private void paintCell(Graphics g, int col, int row, int px, int py, int whichSprite) {
        try {
            Building cell = cellGrid[row][col];

            int spriteType;
            if (cell.pending > 0 && cell.type >= 5 && cell.mode == 1) {
                spriteType = 32;
            } else {
                spriteType = cell.type * 2;
            }

            int baseSprite = eventCodes[spriteType];
            if (baseSprite != -1) {
                byte frame = cell.frame;
                if (cell.type >= 5) frame = 0;
                spriteIds[baseSprite] = frame;
                spriteX[baseSprite] = (short)px;
                spriteY[baseSprite] = (short)py;
                drawSprite(g, baseSprite);
            }

            if (whichSprite == 1) {
                spriteIds[16] = 0;
                spriteX[16] = (short)px;
                spriteY[16] = (short)py;
                drawSprite(g, 16);
            }

            int cellSprite = eventCodes[spriteType + 1];
            if (cellSprite != -1) {
                if (cell.pending == 0 && cell.type >= 5 && cell.type != 10) {
                    if (cell.variant > -1 && currentScreen != 34 && currentScreen != 39) {
                        if (animating == 0) {
                            if (cell.reverse && cell.type != 8 && cell.type != 7 && cell.type != 6 && cell.type != 12 && cell.type != 5) {
                                cell.frame--;
                                if (cell.frame <= 1) cell.reverse = false;
                            } else {
                                cell.frame++;
                                if (cell.frame >= 3) cell.reverse = true;
                            }
                            cell.frame = (byte)(cell.frame % getFrameCount(cellSprite));
                            if (cell.frame == 0) cell.frame = 1;
                        }
                    } else {
                        cell.frame = 1;
                    }
                }

                byte a = 0;
                if (cell.type >= 5 && cell.type != 10) {
                    spriteIds[cellSprite] = 0;
                    spriteX[cellSprite] = (short)px;
                    spriteY[cellSprite] = (short)py;
                    drawSprite(g, cellSprite);
                } else if (cell.type == 4 && cell.frame == 3) {
                    eventIndex++;
                    if (eventIndex > 3) eventIndex = 0;
                    a = (byte)(eventIndex / 2);
                }
                spriteIds[cellSprite] = (byte)(cell.frame + a);
                spriteX[cellSprite] = (short)px;
                spriteY[cellSprite] = (short)py;
                drawSprite(g, cellSprite);
            }

            if (cell.marker != -1) {
                spriteIds[20] = cell.marker;
                spriteX[20] = (short)(px + 32);
                spriteY[20] = (short)(py + 26);
                drawSprite(g, 20);
            }

            int orderCount = cell.orders.size();
            if (currentScreen != 39 || cellGrid[cursorY][cursorX] != cell) {
                while (--orderCount >= 0) {
                    ((Order)cell.orders.elementAt(orderCount)).paint(g);
                }
            }

            int slotIdx = cell.slotCount;
            int si = 8;
            while (slotIdx > 0 && --si >= 0) {
                if (cell.slots[si] != -1) {
                    drawSquad(g, cell.slots[si]);
                    slotIdx--;
                }
            }

            if (cell.selected && cell.highlighted &&
                    (currentScreen != 39 && currentScreen != 34 || cellGrid[cursorY][cursorX] != cell)) {
                spriteIds[29] = 0;
                spriteX[29] = (short)(px + 36);
                spriteY[29] = (short)(py + 36);
                drawSprite(g, 29);
                spriteIds[35] = 0;
                spriteX[35] = (short)(px + 36);
                spriteY[35] = (short)(py + 36);
                drawSprite(g, 35);
            }
        } catch (Exception e) {
        }
    }

    public void clampView() {
        int px = toPixelX(cursorX, cursorY);
        int py = toPixelY(cursorY);
        while (px < 0 || px > screenWidth2 - 72 || py < 0 || py > screenHeight2 - 36) {
            scrollIntoView();
            px = toPixelX(cursorX, cursorY);
            py = toPixelY(cursorY);
        }
    }

    private void scrollIntoView() {
        int overRight = toPixelX(cursorX, cursorY) + 72 - screenWidth2;
        if (overRight >= 0) {
            buildingCount -= overRight;
            while (buildingCount <= -144 && buildingWidth < colCount - 1) {
                buildingCount += 72;
                buildingWidth++;
            }
        } else {
            int leftEdge = toPixelX(cursorX, cursorY);
            if (leftEdge < 0) {
                buildingCount -= leftEdge;
                while (buildingCount > -36 && buildingWidth > 0) {
                    buildingCount -= 72;
                    buildingWidth--;
                }
            }
        }

        int overBottom = toPixelY(cursorY) + 36 - screenHeight2;
        if (overBottom >= 0) {
            buildingLevel -= overBottom;
            while (buildingLevel < -36 && buildingHeight < rowCount - 1) {
                buildingLevel += 36;
                buildingHeight++;
            }
        } else {
            int topEdge = toPixelY(cursorY);
            if (topEdge < 0) {
                buildingLevel -= topEdge;
                while (buildingLevel > -36 && buildingHeight > 0) {
                    buildingLevel -= 36;
                    buildingHeight--;
                }
            }
        }
    }

    public void focusCell(int col, int row) {
        if (col < buildingWidth || col >= buildingWidth + buildingOwner ||
                row < buildingHeight || row >= buildingHeight + buildingCost) {
            buildingWidth = col - (buildingOwner / 2);
            if (buildingWidth < 0) {
                buildingWidth = 0;
            } else if (buildingWidth + buildingOwner >= colCount) {
                buildingWidth = (colCount) - buildingOwner;
            }
            buildingHeight = row - (buildingCost / 2);
            if (buildingHeight < 0) {
                buildingHeight = 0;
            } else if (buildingHeight + buildingCost >= rowCount) {
                buildingHeight = (rowCount) - buildingCost;
            }
        }
        cursorX = col;
        cursorY = row;
        clampView();
    }

    public int toPixelX(int col, int row) {
        return buildingCount + (col - buildingWidth) * 72 + ((row & 1) > 0 ? 36 : 0);
    }

    public int toPixelY(int row) {
        return buildingLevel + (row - buildingHeight) * 18;
    }

    public int getMoveCost(Building cell) {
        int idx = cell.type * 2;
        int s1 = eventCodes[idx];
        short val1 = 0;
        if (s1 != -1) val1 = dialogFrames[s1 * 5 + 4];
        int s2 = eventCodes[idx + 1];
        if (s2 != -1) {
            short val2 = dialogFrames[s2 * 5 + 4];
            if (val2 < val1) return val2;
        }
        return val1;
    }

    public int countType(int type) {
        int total = 0;
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                if (cellGrid[r][c].type == type) ++total;
            }
        }
        return total;
    }

    public Vector collectCells(int targetType, boolean checkOwnership, int ownerIndex) {
        Vector result = new Vector();
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if ((cell.type != targetType && targetType != 17 ||
                        cell.pending != 0 || cell.selected) &&
                        (cell.type != targetType || targetType != 10) &&
                        (!cell.selected || targetType != 20 || cell.type != 11) &&
                        (!cell.selected || targetType != 19 || cell.type != 9)
                        || (cell.type == 10 || cell.type == 1) && targetType == 17
                        || cell.type != 11 && targetType == 20
                        || cell.type != 9 && targetType == 19
                        || targetType == 4 && !checkOwnership && cell.frame != 3) continue;
                if (cell.type >= 5) {
                    if (checkOwnership && ownerIndex != -1 &&
                            (!checkOwnership || cell.stock[ownerIndex] == 0 || cell.type == 11) &&
                            (!checkOwnership || cell.type != 11 || cell.variant <= -1 ||
                                    ownerIndex != 9 || cell.stock[ownerIndex] < 0)) continue;
                    result.addElement(cell);
                    continue;
                }
                if (checkOwnership && ownerIndex != -1 &&
                        (!checkOwnership || cell.counts[ownerIndex] == 0)) continue;
                result.addElement(cell);
            }
        }
        return result;
    }

    public Building pickCell(int srcX, int srcY, int targetType, int ownerIndex, boolean checkOwnership) {
        Vector candidates = collectCells(targetType, checkOwnership, ownerIndex);
        int count = candidates.size();
        if (count == 0) return null;
        if (count == 1) return (Building)candidates.elementAt(0);

        int[] distances = new int[count];
        int ci = count;
        while (--ci >= 0) {
            Building c = (Building)candidates.elementAt(ci);
            distances[ci] = stepsBetween(srcX, srcY, c.posX, c.posY);
        }

        int sorted = 0;
        while (sorted < count) {
            for (int i = 0; i < count - 1; ++i) {
                if (distances[i] < distances[i + 1]) {
                    ++sorted;
                } else {
                    Building a = (Building)candidates.elementAt(i);
                    Building b = (Building)candidates.elementAt(i + 1);
                    if (distances[i] != distances[i + 1] ||
                            ownerIndex != -1 &&
                                    (targetType >= 5 && a.stock[ownerIndex] != -1 &&
                                            (b.stock[ownerIndex] == -1 || a.stock[ownerIndex] < b.stock[ownerIndex]) ||
                                            targetType < 5 && a.counts[ownerIndex] != -1 &&
                                                    (b.counts[ownerIndex] == -1 || a.counts[ownerIndex] < b.counts[ownerIndex]))) {
                        sorted = 0;
                        int tmpDist = distances[i];
                        distances[i] = distances[i + 1];
                        distances[i + 1] = tmpDist;
                        candidates.setElementAt(b, i);
                        candidates.setElementAt(a, i + 1);
                    } else {
                        ++sorted;
                    }
                }
            }
        }

        return (Building)candidates.elementAt(0);
    }

    public Building findFreeCell(int maxLevel, int minVariant) {
        Vector freeCells = new Vector();
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if (cell.type >= 5 && cell.level <= maxLevel && cell.variant >= minVariant &&
                        cell.pending == 0 && !cell.selected &&
                        cell.type != 10 && cell.type != 12) {
                    freeCells.addElement(cell);
                }
            }
        }
        if (freeCells.size() > 0) {
            return (Building)freeCells.elementAt(randomInRange(0, freeCells.size() - 1));
        }
        return null;
    }

    public Building findCellByType(byte[] typeArray) {
        Vector matches = new Vector();
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if (cell.pending == 0) {
                    int ti = typeArray.length;
                    while (--ti >= 0) {
                        if (cell.type == typeArray[ti]) {
                            matches.addElement(cell);
                        }
                    }
                }
            }
        }
        if (matches.size() > 0) {
            return (Building)matches.elementAt(randomInRange(0, matches.size() - 1));
        }
        return null;
    }

    public void randomizeTypes() {
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                if (cellGrid[r][c].type != 1 && cellGrid[r][c].type != 4 &&
                        cellGrid[r][c].type >= 0 && cellGrid[r][c].type < 5) {
                    cellGrid[r][c].frame = (byte)randomInRange(0, 0x3);
                }
            }
        }
    }

    public void centerView() {
        int mapPixelW = colCount * 72 + 36;
        if (mapPixelW < screenWidth2) {
            buildingCount = (screenWidth2 - mapPixelW) / 2;
        }
        int mapPixelH = rowCount * 36 / 2;
        if (mapPixelH < screenHeight2) {
            buildingLevel = (screenHeight2 - mapPixelH) / 2;
        }

        buildingState = 0;
        int cursorPy = toPixelY(cursorY);
        cursorPy -= 50 + 11;
        if (cursorPy < 0) {
            buildingState = -cursorPy;
            int rowCepat = buildingState / 18;
            rowCepat = buildingHeight < rowCepat ? buildingHeight : rowCepat;
            buildingHeight -= rowCepat;
            buildingState -= rowCepat * 18;
            buildingLevel += buildingState;
        }
        clampView();
    }

}
