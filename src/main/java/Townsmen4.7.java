import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
    public static int currentScreen;
    public int selectedIndex = -1;
    public boolean paused;
    public int countdown = 10;
    static byte[] rawData;
    static byte dataMode;
    static String[][] textTable;
    private Vector historyStack;
    private Vector eventList;
    public static byte[] flags;
    static short[] costTable2;
    public int currentMenu;
    public static int focusIndex;
    public int cursorX2;
    static short[] dialogFrames;
    static short[] dialogIcons;
    static short[] itemIcons;
    static short[] itemOrder;
    private String[] itemNames;
    private String[] itemNamesAll;
    private boolean dirty;
    private int lineCount;
    private int animStep;
    private int animTotal;
    private boolean needsRedraw;
    public boolean dialogOpen;
    static int screenHeight2;
    public static Font menuFont;
    public static int fontHeight;
    public long keyTime;
    public boolean longPress;
    public int tickCount;
    public int dayCount;
    public String errorText;
    public boolean moving;
    public Building capital;
    byte[] byteBuffer;
    int animationStep;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    byte flagByte2;
    boolean canAdvance;
    public boolean inDialog;
    public int dialogDay;
    public int introStep;
    public boolean bonusFlag;
    public Hud hud;
    public byte maxPopulation;
    public byte currentPopulation;
    public byte cursorMode;
    public byte[][] incomeTable;
    public boolean actionDone;
    boolean[] cheatMatched;
    int cheatStep;
    int actionCooldown;
    int nameLength;
    Vector commands;
    int eventIndex2;
    public int colCount;
    public int rowCount;
    public Building[][] cellGrid;
    public byte animating;
    public int cursorX;
    public int cursorY;
    byte[] recordBytes;
    byte recordType;
    int recordIndex;
    boolean confirmed;
    public int[][] gridValues;
    public Building[] actionTargets;
    public int selectedIndex2;
    byte lastSlot;

    public void runFrame() {
        if (!paused && !dialogOpen) {
            animating++;
            animating %= 3;
            switch (currentScreen) {
                case 2:
                    countdown--;
                    if (countdown <= 0) {
                        countdown = 10;
                        enterState(5);
                    }
                    break;

                case 32:
                    int try_ = 1;

                    if (inDialog) {
                        try_ = 150;
                    }

                    try { for (int i = 0; i < try_; i++) {
                        try { if (capital.stock[9] > 99999) {
                            capital.stock[9] = 99999;
                        } } catch (Exception e) {}
                        try { if (!commands.isEmpty()) {
                            enterState(38);
                        } } catch (Exception e) {}
                        try { updateSquads(); } catch (Exception e) {}
                        try { advanceTime(); } catch (Exception e) {}
                        try { runAiTurn(); } catch (Exception e) {}
                        try { tickTimers(); } catch (Exception e) {}
                        try { checkIncome(); } catch (Exception e) {}
                        try { if (flags[5] == 1) autoSaveTick(); } catch (Exception e) {}
                        try { if (!actionDone) {
                            updateMenu();
                        } } catch (Exception e) {}

                        try { if (flags[1] == 1) {
                            long currentTime = System.currentTimeMillis();
                            long timesteps = currentTime - keyTime;

                            if (timesteps > 0 && timesteps < 5000) {
                                longPress = true;

                            } else {
                                longPress = false;
                            }
                        } } catch (Exception e) {}

                        try { switch (lastSlot) {
                            case 0:
                                enterState(35);
                                lastSlot = -1;
                                break;
                            case 1:
                                lastSlot = -1;
                                break;
                            case 2:
                                lastSlot = -1;
                                break;
                            default:
                                break;
                        } } catch (Exception e) {}

                        try {
                            if ((dayCount + 1) % 365 == 1 && (dayCount + 1) != 1) {
                                if (!bonusFlag) {
                                    addEvent(0, 247);
                                    actionDone = true;
                                    bonusFlag = true;
                                }

                            } else if ((dayCount + 1) % 365 == 0) {
                                bonusFlag = false;
                            }

                        } catch (Exception e) {}

                        try { if (animationStep == 0) {
                            animationStep = runActions();
                            if (animationStep == 0) animationStep = drainHealth();
                            advanceStep();
                        } else if (animationStep != 0 && commands.size() == 0) {
                            if (animationStep == 2) {
                                enterState(36);
                            } else {
                                enterState(37);
                            }

                            animationStep = 0;
                        } } catch (Exception e) {}

                        try {
                            if (currentScreen != 32) {
                                break;
                            }
                        } catch (Exception e) {}
                    } } catch (Exception e) {}

                    try {
                        if (dialogDay <= dayCount - 5) {
                            inDialog = false;
                            actionDone = false;
                        }
                    } catch (Exception e) {}
                    break;

                case 33:
                    if (capital.stock[9] > 99999) {
                        capital.stock[9] = 99999;
                    }

                    if ((hud.action == 12) && (hud.command == 111)) {
                        checkCheatCode();
                    }

                    handleMenuKey();
                    break;

                case 34:
                    if (fontHeight == 48) {
                        actionDone = false;
                        enterState(selectedIndex);
                    }

                    fontHeight = 0;
                    break;

                case 38:
                    if (!dirty) {
                        advanceText();
                    }

                    selectItem();
                    break;

                case 39:
                    updateReels();
                    break;

                default:
                    handleCommand();
                    break;
            }

        } else {
            dialogOpen = true;
            updateMenu();
        }
    }

    public void checkIncome() {
        if (maxPopulation != computeScore() && maxPopulation != -1) {
            nameLength = 0;

            if (maxPopulation < computeScore()) {
                requestPlay(18);
            } else {
                requestPlay(19);
            }
        }

        maxPopulation = computeScore();
        recalcIncome();

        if (currentPopulation > maxPopulation) {
            Building bld = findFreeCell(2, 0);
            bld.owner = -1;
            focusCell(bld.tileX, bld.tileY);
            syncViewport();

            short[] event = new short[3];
            event[0] = 1;
            event[1] = 0;
            event[2] = 43;
            commands.addElement(event);
            enterState(38);
            actionCooldown = 0;
        }
    }

    public byte computeScore() {
        byte income = 5;

        Vector buildings = collectCells(10, false, -1);

        for (int i = 0; i < buildings.size(); i++) {
            Building bld = (Building) buildings.elementAt(i);
            income += bld.stock[9] * (bld.level + 1) / 10;
        }

        return income;
    }

    public void recalcIncome() {
        byte previous = currentPopulation;
        currentPopulation = 0;
        cursorMode = 0;

        for (int y = 0; y < cellGrid.length; y++) {
            for (int x = 0; x < cellGrid[y].length; x++) {
                Building bld = cellGrid[y][x];

                if (bld.type >= 5 && !bld.busy) {
                    for (int i = 0; i < bld.level + 1; i++) {
                        if (bld.owner > -1) {
                            currentPopulation += incomeTable[bld.type - 5][i];
                        }

                        cursorMode += incomeTable[bld.type - 5][i];
                    }
                }
            }
        }

        if (previous != currentPopulation) {
            actionCooldown = 0;
        }
    }

    public boolean isOverBudget() {
        boolean overBudget = false;

        if (cursorMode > maxPopulation) {
            overBudget = true;
        }

        return overBudget;
    }

    public int costOf(Building bld) {
        int cost = 0;

        for (int i = 0; i < bld.level + 1; i++) {
            cost += incomeTable[bld.type - 5][i];
        }

        return cost;
    }

    public void handleKey(int key) {
        // map letter keys of full keyboards to keypad codes
        switch (key) {
            case 98:
                key = 56;
                break;
            case 102:
                key = 52;
                break;
            case 103:
                key = 53;
                break;
            case 104:
                key = 54;
                break;
            case 106:
                key = 35;
                break;
            case 109:
                key = 48;
                break;
            case 110:
                key = 57;
                break;
            case 114:
                key = 49;
                break;
            case 116:
                key = 50;
                break;
            case 117:
                key = 42;
                break;
            case 118:
                key = 55;
                break;
            case 121:
            case 122:
                key = 51;
                break;
            default:
                break;
        }

        if (currentScreen == 29 && InputForm.active != null) {
            fontHeight = key;
            InputForm.active.keyPressed();
            return;
        }

        if (currentScreen > 29 && currentScreen <= 39) {
            if (actionDone && currentScreen != 39 && currentScreen != 38 && currentScreen != 34) {
                return;
            }

            if (key == -7) {
                if (currentScreen == 33 && hud.command == 144 || currentScreen == 38 || currentScreen == 39) {
                    return;
                }

                if (currentScreen == 33 && hud.command != 145) {
                    fontHeight = key;

                } else if (animationStep == 0) {
                    currentMenu = currentScreen;
                    requestPlay(1);
                    enterState(25);

                    if (historyStack != null) {
                        historyStack.removeAllElements();
                        eventList.removeAllElements();
                    }

                    focusIndex = 0;
                    cursorX2 = 0;
                }

                return;
            }
        }

        if (currentScreen > 4) {
            fontHeight = key;
        }
    }

    public void onKeyReleased(int key) {
    }

    public void moveCursor() {
        switch (fontHeight) {
            case -4:
            case 54:
                if ((cursorY & 1) > 0) {
                    if ((cursorX < (colCount - 1)) && (cursorY > 0)) {
                        cursorX++;
                        cursorY--;
                    }

                } else if (cursorY < (rowCount - 1)) {
                    cursorY++;
                }
                break;

            case -3:
            case 52:
                if ((cursorY & 1) > 0) {
                    if (cursorY > 0) {
                        cursorY--;
                    }

                } else if ((cursorX > 0) && (cursorY < (rowCount - 1))) {
                    cursorX--;
                    cursorY++;
                }
                break;

            case -2:
            case 56:
                if (cursorY < (rowCount - 2)) {
                    cursorY += 2;
                }
                break;

            case -1:
            case 50:
                if (cursorY > 1) {
                    cursorY -= 2;
                }
                break;

            case 49:
                if ((cursorY & 1) > 0) {
                    if (cursorY > 0) {
                        cursorY--;
                    }

                } else if ((cursorX > 0) && (cursorY > 0)) {
                    cursorX--;
                    cursorY--;
                }
                break;

            case 51:
                if ((cursorY & 1) > 0) {
                    if ((cursorX < (colCount - 1)) && (cursorY > 0)) {
                        cursorX++;
                        cursorY--;
                    }

                } else if (cursorY > 0) {
                    cursorY--;
                }
                break;

            case 55:
                if ((cursorY & 1) > 0) {
                    if (cursorY < (rowCount - 1)) {
                        cursorY++;
                    }

                } else if ((cursorX > 0) && (cursorY < (rowCount - 1))) {
                    cursorX--;
                    cursorY++;
                }
                break;

            case 57:
                if ((cursorY & 1) > 0) {
                    if ((cursorX < (colCount - 1)) && (cursorY < (rowCount - 1))) {
                        cursorX++;
                        cursorY++;
                    }

                } else if (cursorY < (rowCount - 1)) {
                    cursorY++;
                }
                break;

            default:
                break;
        }
    }

    public void moveCursorAlt() {
        switch (fontHeight) {
            case -4:
            case 54:
                if (cursorX < (colCount - 1)) {
                    cursorX++;
                }
                break;

            case -3:
            case 52:
                if (cursorX > 0) {
                    cursorX--;
                }

                break;

            case -2:
            case 56:
                if (cursorY < (rowCount - 2)) {
                    cursorY += 2;
                }
                break;

            case -1:
            case 50:
                if (cursorY > 1) {
                    cursorY -= 2;
                }
                break;

            case 49:
                if ((cursorY & 1) == 0) {
                    if ((cursorX > 0) && (cursorY > 0)) {
                        cursorX--;
                        cursorY--;
                    }

                } else if (cursorY > 0) {
                    cursorY--;
                }
                break;

            case 51:
                if ((cursorY & 1) > 0) {
                    if ((cursorX < (colCount - 1)) && (cursorY > 0)) {
                        cursorX++;
                        cursorY--;
                    }

                } else if (cursorY > 0) {
                    cursorY--;
                }
                break;

            case 55:
                if ((cursorY & 1) == 0) {
                    if ((cursorX > 0) && (cursorY < (rowCount - 1))) {
                        cursorX--;
                        cursorY++;
                    }

                } else if (cursorY < (rowCount - 1)) {
                    cursorY++;
                }
                break;

            case 57:
                if ((cursorY & 1) > 0) {
                    if ((cursorX < (colCount - 1)) && (cursorY < (rowCount - 1))) {
                        cursorX++;
                        cursorY++;
                    }

                } else if (cursorY < (rowCount - 1)) {
                    cursorY++;
                }
                break;

            default:
                break;
        }
    }

    public void selectItem() {
        switch (fontHeight) {
            case -5:
            case 53: {
                if (eventIndex2 <= 1 && dirty) {
                    commands = new Vector();
                    paused = false;
                    enterState(32);
                    break;
                }

                if (!dirty) {
                    animStep = (animTotal - 1);
                    dirty = true;
                    needsRedraw = true;
                    itemNames = itemNamesAll;
                    break;
                }

                eventIndex2--;
                setupMenu((short[]) commands.elementAt(commands.size() - eventIndex2));
                onShow();
                break;
            }

            case -2:
            case 56: {
                if (!dirty) {
                    return;
                }

                if (animStep < lineCount) {
                    animStep++;
                    needsRedraw = true;
                }
                break;
            }

            case -1:
            case 50: {
                if (!dirty) {
                    return;
                }

                if (animStep >= animTotal) {
                    animStep--;
                    needsRedraw = true;
                }
                break;
            }

            default:
                break;
        }

        fontHeight = 0;
    }

    public void updateMenu() {
        if (inDialog && fontHeight == -6) {
            inDialog = false;
            actionDone = false;
            fontHeight = 0;
        }

        if (fontHeight == 48) {
            if (paused) {
                if (currentScreen > 29) {
                    requestPlay(randomInRange(2, 10));
                } else if (currentScreen > 5) {
                    requestPlay(1);
                }
            }

            paused = !paused;
            dialogOpen = false;
            introStep = 0;
            needsRedraw = true;
            hud.dirty = true;

            if (paused) {
                paused = false;
                hud.runCommand(145);
                fontHeight = 0;
                return;
            }
        }

        if (!actionDone && !paused && !dialogOpen) {
            if (flags[3] == 1) {
                moveCursorAlt();
            } else {
                moveCursor();
            }

            switch (fontHeight) {
                case -6: {
                    selectedIndex2 = -1;

                    for (int i = 0; i < 3; i++) {
                        if (gridValues[i][1] > 0) {
                            selectedIndex2 = i;
                            break;
                        }
                    }

                    if (selectedIndex2 != -1) {
                        gridValues[selectedIndex2][1] = 0;
                        errorText = getString(33) + " " + (gridValues[selectedIndex2][2] + 1) + ":\n" + getString(gridValues[selectedIndex2][7]);
                        int tune = 38;

                        if (gridValues[selectedIndex2][7] == 45) {
                            errorText = errorText + "\n" + getString(costTable2[gridValues[selectedIndex2][3]]) + " " + gridValues[selectedIndex2][4];

                            tune = 37;
                        }

                        if (actionTargets[selectedIndex2] != null) {
                            focusCell(actionTargets[selectedIndex2].tileX, actionTargets[selectedIndex2].tileY);
                            addEvent(0, -2);
                            actionDone = true;
                        }

                        requestPlay(tune);

                    } else {
                        inDialog = true;
                        dialogDay = dayCount;
                    }

                    actionDone = true;
                    break;
                }

                case -5:
                case 53: {
                    hud.action = 0;
                    hud.runCommand(cellGrid[cursorY][cursorX].type);
                    break;
                }

                case 35: {
                    focusCell(capital.tileX, capital.tileY);
                    break;
                }

                case 42: {
                    hud.runCommand(143);
                    break;
                }

                default:
                    break;
            }

            syncViewport();
            fontHeight = 0;
            return;
        }

        fontHeight = 0;
    }

    public void checkCheatCode() {
        switch (fontHeight) {
            case 48:
                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                cheatMatched[cheatStep] = true;
                cheatStep++;
                fontHeight = 0;
                break;

            case 50:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 6) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            case 51:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 2) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            case 53:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 5) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            case 54:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 3) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            case 55:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 4) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 7) {
                    byteBuffer[1] = 13;
                    handleStatus();
                    Display.getDisplay(this).vibrate(300);

                    for (int i = 0; i < cheatMatched.length; i++) {
                        cheatMatched[i] = false;
                    }

                    cheatStep = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            case 56:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 1) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    fontHeight = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            default:
                if (fontHeight != 0) {
                    for (int i = 0; i < cheatMatched.length; i++) {
                        cheatMatched[i] = false;
                    }

                    cheatStep = 0;
                }
                break;
        }
    }

    public void handleMenuKey() {
        switch (fontHeight) {
            case -7: {
                if (hud.command == 115) {
                    break;
                } else if (hud.data[1] == 100) {
                    handleSelect();
                    break;
                }

                confirmed = true;
                hud.action = hud.command;

                if (recordType > 0) {
                    recordType--;
                }

                recordIndex = recordBytes[recordType];
                hud.runCommand(hud.data[1]);
                break;
            }

            case -6:
            case -5:
            case 53: {
                fontHeight = 0;

                if (recordIndex == 0) {
                    confirmed = true;

                } else {
                    confirmed = false;
                }

                if (hud.data[recordIndex + 1] == 100) {
                    handleSelect();
                    break;

                } else if ((hud.data[recordIndex + 1] >= 185 && hud.data[recordIndex + 1] <= 188) ||
                           (hud.data[recordIndex + 1] >= 181 && hud.data[recordIndex + 1] <= 184)) {
                    hud.runCommand(hud.data[recordIndex + 1]);
                    break;

                } else if ((hud.data[recordIndex + 1] != 111) && (confirmed ||
                            (hud.data[recordIndex + 1] == cellGrid[cursorY][cursorX].type) ||
                            (hud.command >= 168 && hud.command <= 173) ||
                            (hud.command >= 126 && hud.command <= 138))) {
                    hud.action = hud.command;
                    hud.runCommand(hud.data[recordIndex + 1]);

                    if (recordType > 0) {
                        recordType--;

                        if ((hud.action == 174) && (recordIndex != 0)) {
                            recordType--;
                        }
                    }

                    recordIndex = recordBytes[recordType];

                    if (!(hud.data.length - 1 >= recordIndex)) {
                        recordIndex = 0;
                    }

                } else {
                    hud.action = hud.command;
                    hud.runCommand(hud.data[recordIndex + 1]);
                    recordBytes[recordType] = (byte) recordIndex;
                    recordType++;
                    recordIndex = 0;
                }

                break;
            }

            case -4:
            case 54:
                if (recordIndex >= hud.data.length - 2) {
                    recordIndex = 0;

                } else {
                    recordIndex += 2;
                }

                break;

            case -3:
            case 52:
                if (recordIndex <= 0) {
                    recordIndex = hud.data.length - 2;
                } else {
                    recordIndex -= 2;
                }

                break;

            case -2:
            case 56:
                for (int i = 0; i < hud.data.length; i += 2) {
                    if (hud.data[i + 1] == 181) {
                        hud.runCommand(hud.data[i + 1]);
                        fontHeight = 0;
                        return;
                    }
                }

                break;

            case -1:
            case 50:
                for (int i = 0; i < hud.data.length; i += 2) {
                    if (hud.data[i + 1] == 185) {
                        hud.runCommand(hud.data[i + 1]);
                        fontHeight = 0;
                        return;
                    }
                }

                break;

            case 42:
                if (hud.command == 143) {
                    enterState(32);
                }

                break;

            case 48:
                if (hud.command == 145) {
                    enterState(32);
                }

                break;

            default:
                break;
        }

        fontHeight = 0;
    }

    public void computeHudRow() {
        onShow();
        hud.maxLines = (screenHeight2 - (dialogFrames[92] + 72)) / menuFont.getHeight();
        paused = false;
        introStep = 0;
        needsRedraw = true;
    }

    public void handleSelect() {
        if (hud.command == 144) {
            update();

            if (canAdvance && flagByte2 < 13) {
                flagB = true;
                flagD = true;
                moving = true;
                flagByte2++;
                tickCount = 0;
                resetTurn();

                try {
                    loadLevel(flagByte2);
                } catch (Exception e) {}

                if (byteBuffer[1] < flagByte2) {
                    byteBuffer[1] = flagByte2;
                    handleStatus();
                }

                flagC = true;
                enterState(32);

            } else {
                focusIndex = 0;
                cursorX2 = 0;
                enterState(6);
                requestPlay(1);
            }

        } else {
            if (hud.mode == 11 && selectedIndex2 != -1) {
            }

            enterState(32);

            if (!commands.isEmpty()) {
                enterState(38);
            }
        }

        hud.action = 0;
        hud.command = -1;
    }

    public void refreshLabels() {
        for (int i = 0; i < itemOrder.length; i++) {
            enableSprite(itemOrder[i]);
        }
    }

    public void refreshListA() {
        for (int i = 0; i < dialogIcons.length; i++) {
            enableSprite(dialogIcons[i]);
        }
    }

    public void onHide() {
    }

    public void refreshListB() {
        for (int i = 0; i < itemIcons.length; i++) {
            enableSprite(itemIcons[i]);
        }
    }

    public void onShow2() {
    }

    public void attachSounds(Building bld) {
        switch (bld.type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
                bld.secondaryOrder = new Order(this, 1, bld, capital);
                break;
            case 15:
                bld.secondaryOrder = new Order(this, 1, bld, capital);
                bld.primaryOrder = new Order(this, 0, bld, null);
                break;

            default:
                break;
        }
    }

    public void attachAllSounds() {
        for (int y = rowCount; --y >= 0;) {
            for (int x = colCount; --x >= 0;) {
                Building bld = cellGrid[y][x];
                if (bld.type < 5) continue;
                attachSounds(bld);
            }
        }
    }

    public void resetWorker(Building bld) {
        bld.type = 0;
        if (bld.type >= 0 && bld.type < 5) bld.variant = (byte) randomInRange(0, 3);
        bld.level = 0;
        bld.progress = 0;
        for (int i = 0; i < 3; i++) {
            bld.slotIds[i] = 0;
            bld.slotCounts[i] = 0;
        }
        for (int i = 14; --i >= 0;) bld.stock[i] = 0;
        bld.timer = 0;
        bld.phase = 0;
        bld.cooldown = 0;
        bld.stored = 0;
        bld.pending = 0;
        if (bld.primaryOrder != null) {
            bld.primaryOrder.cancel(true);
            bld.primaryOrder = null;
        }
        if (bld.secondaryOrder != null) {
            bld.secondaryOrder.cancel(true);
            bld.secondaryOrder = null;
        }
    }
}
