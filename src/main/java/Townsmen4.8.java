import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {

    public static int currentScreen;
    static byte[] byteTable;
    static byte[][] tileData2;
    static byte[] animData;
    static byte[][][] animLayers;
    static byte[][] buildTimes;
    static byte[][] fallbackCosts;
    static byte[][][] productionRates;
    static byte[] byteBlobH;
    private short animSprite;
    private boolean needsRedraw;
    private int animX;
    int animFrame;
    public boolean dialogOpen;
    public Image[] images;
    byte[] spriteIds;
    short[] spriteX;
    short[] spriteY;
    static int screenWidth2;
    static int screenHeight2;
    public static Font menuFont;
    public boolean longPress;
    public int tickCount;
    public int dayCount;
    public boolean hasMap;
    public boolean busy2;
    public int eventStartTick;
    public int eventEndTick;
    public int eventKind;
    public boolean raining;
    public boolean busy;
    public String errorText;
    public Building backTarget;
    public byte difficulty;
    public boolean moving;
    public int foodStock;
    public int energy;
    public int foodCount;
    public byte cityLevel;
    public byte goldStock;
    public boolean aiTownOn;
    public boolean aiRaidOn;
    public Building capital;
    int animationStep;
    byte byteState;
    String flagString;
    public boolean inDialog;
    public int introStep;
    public Hud hud;
    public byte maxPopulation;
    public byte currentPopulation;
    public boolean actionDone;
    private short[][] nameGridA;
    private short[][] nameGridB;
    int dailyCounter;
    int[] listA;
    int actionCooldown;
    int[] listB;
    int nameLength;
    int[] listC;
    int nameTotal;
    int[] listD;
    Vector commands;
    int delayTicks;
    int branch;
    byte[][] costs;
    byte costIndex;
    boolean endTurn;
    int timeLimit;
    public int colCount;
    public int rowCount;
    public Building[][] cellGrid;
    public int cursorX;
    public int cursorY;
    int autoSaveCounter;
    public int[] itemIds;
    public Vector actions;
    public int cooldownA;
    public int cooldownB;
    Vector actors;
    public int[][] gridValues;
    public int selectedIndex2;
    Vector activeList;

    private void resetTurn() {
        autoSaveCounter = 0;
        activeList.removeAllElements();
        tickCount = 0;
        dayCount = 0;
        resetState();
        selectedIndex2 = -1;
        busy2 = false;
        hasMap = false;
        endTurn = false;
        busy = true;
        eventStartTick = -1;
        eventEndTick = -1;
        eventKind = -1;
        raining = true;
        if (!moving) {
            difficulty = 50;
            cityLevel = 0;
        }
        moving = false;
        foodStock = 0;
        energy = 0;
        foodCount = 0;
        goldStock = 0;
        hud.pendingPoints = 0;
        delayTicks = 0;
        branch = 0;
        actionDone = false;
        inDialog = false;
        errorText = null;
        backTarget = null;
        costs = new byte[8][2];
        costIndex = 0;
        commands = new Vector();
        actions = new Vector();
        actors = new Vector();
        animationStep = 0;
        aiTownOn = true;
        aiRaidOn = false;
        cooldownA = 450;
        cooldownB = 1050;
        maxPopulation = -1;
        timeLimit = 4500;
    }

    private void initSquads() {
        nameGridA = new short[8][20];
        nameGridB = new short[64][6];
        clearSquads();
    }

    private void clearSquads() {
        int n = 8;
        while (--n >= 0) {
            nameGridA[n][0] = (short) ( -1);
        }
        int m = 64;
        while (--m >= 0) {
            nameGridB[m][0] = (short) ( -1);
        }
    }

    private void advanceUnit(int m) {
        if (nameGridB[m][0] != ( -1)) {
            if (nameGridB[m][0] > (short) 0) {
                nameGridB[m][0]--;
            }
            else if (nameGridB[m][5] > (short) 0) {
                nameGridB[m][5]--;
            }
            else if (nameGridB[m][3] == 0) {
                nameGridB[m][0] = (short) ( -1);
            }
            else {
                nameGridB[m][3]--;
                nameGridB[m][5] = nameGridB[m][4];
            }
        }
    }

    private void startUnit(int m,
                               int x,
                               int y,
                               int rx,
                               int ry,
                               int d0min
                               , int d0max
                               , int d1min
                               , int d1max
                               ) {
        nameGridB[m][0] = (short) randomInRange(d0min, d0max);
        nameGridB[m][1] = (short) (x + randomInRange(0, rx));
        nameGridB[m][2] = (short) (y + randomInRange(0, ry));
        nameGridB[m][3] = 3;
        nameGridB[m][4] = (short) randomInRange(d1min, d1max);
        nameGridB[m][5] = nameGridB[m][4];
    }

    private void updateSquads() {
        int n = 8;
        while (--n >= 0) {
            if (nameGridA[n][0] == ( -1)) {
                continue;
            }
            int elapsed = 0;
            for (int m = 0; m < nameGridA[n][1]; m++) {
                short idx = nameGridA[n][12 + m];
                if (idx == ( -1)) {
                    elapsed++;
                }
                else if (nameGridB[idx][0] != ( -1)) {
                    advanceUnit(idx);
                }
                else if (nameGridA[n][0] > 0) {
                    startUnit(idx
                              , nameGridA[n][4]
                              , nameGridA[n][5]
                              , nameGridA[n][6]
                              , nameGridA[n][7]
                              , nameGridA[n][8]
                              , nameGridA[n][9]
                              , nameGridA[n][10]
                              , nameGridA[n][11]);
                }
                else {
                    nameGridA[n][12 + m] = (short) ( -1);
                }
            }
            if (nameGridA[n][0] > 0) {
                nameGridA[n][0]--;
                continue;
            }
            if (elapsed == nameGridA[n][1]) {
                nameGridA[n][0] = (short) ( -1);
                removeFromCell(n);
            }
        }
    }

    private void drawSquad(Graphics g, int n) {
        if (nameGridA[n][0] == ( -1)) {
            return;
        }
        for (int m = 0; m < nameGridA[n][1]; m++) {
            short idx = nameGridA[n][12 + m];
            if (idx == ( -1)) {
                continue;
            }
            if (nameGridB[idx][0] == ( -1)) {
                continue;
            }
            if (nameGridB[idx][0] == (short) 0) {
                int x = toPixelX(nameGridA[n][2], nameGridA[n][3]) +
                    nameGridB[idx][1];
                int y = toPixelY(nameGridA[n][3]) + nameGridB[idx][2];
                this.spriteIds[28] = (byte) nameGridB[idx][3];
                this.spriteX[28] = (short) x;
                this.spriteY[28] = (short) y;
                drawSprite(g, 28);
            }
        }
    }

    // Squad slot layout: 0 timer, 1 unit count, 2 column, 3 row,
    // 4-11 unit parameters, 12 and up indices into nameGridB.
    public void spawnSquad(int d0, int n, int col, int row, int x, int y,
                               int rx, int ry, int d0min, int d0max, int d1min,
                               int d1max) {
        int m = 8;
        int limit = n < 8 ? n : 8;
        while (--m >= 0) {
            if (nameGridA[m][0] != ( -1)) {
                continue;
            }
            nameGridA[m][1] = (short) 0;
            nameGridA[m][2] = (short) col;
            nameGridA[m][3] = (short) row;
            nameGridA[m][4] = (short) x;
            nameGridA[m][5] = (short) y;
            nameGridA[m][6] = (short) rx;
            nameGridA[m][7] = (short) ry;
            nameGridA[m][8] = (short) d0min;
            nameGridA[m][9] = (short) d0max;
            nameGridA[m][10] = (short) d1min;
            nameGridA[m][11] = (short) d1max;
            short n2 = 0;
            for (short k = 0; k < 64 && n2 < limit; k++) {
                if (nameGridB[k][0] == ( -1)) {
                    startUnit(k, x, y, rx, ry, d0min, d0max, d1min, d1max);
                    nameGridA[m][12 + n2] = k;
                    n2++;
                }
            }
            if (n2 != 0) {
                nameGridA[m][0] = (short) d0;
                nameGridA[m][1] = n2;
                addToCell(m);
            }
            for (; n2 < 8; n2++) {
                nameGridA[m][12 + n2] = (short) ( -1);
            }
            break;
        }
    }

    private void addToCell(int n) {
        Building c = this.cellGrid[nameGridA[n][3]][nameGridA[n][2]];
        int m = 8;
        while (--m >= 0) {
            if (c.squadSlots[m] == ( -1)) {
                c.squadSlots[m] = (byte) n;
                c.squadCount++;
                break;
            }
        }
    }

    private void removeFromCell(int n) {
            if (nameGridA[n][3] < 0 ||
                nameGridA[n][3] >= this.cellGrid.length ||
                nameGridA[n][2] <= 0 ||
                nameGridA[n][2] >= this.cellGrid[0].length)
                  return;
        Building c = this.cellGrid[nameGridA[n][3]][nameGridA[n][2]];
        int m = 8;
        do {
            if (--m < 0) {
                break;
            }
            if (c.squadSlots[m] == n) {
                c.squadSlots[m] = ( -1);
                c.squadCount--;
                break;
            }
        }
        while (true);
    }

    public void drawScreen(Graphics g) {
        g.setFont(menuFont);
        switch (currentScreen) {
            case 0:
                String msg = this.flagString;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                g.setColor(0x00ffffff);
                g.drawString(msg, screenWidth2 / 2 -
                               menuFont.stringWidth(msg) / 2,
                               screenHeight2 / 2 -
                               menuFont.getHeight() / 2,
                               Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                if (this.images[38] != null) {
                    g.drawImage(this.images[38],
                                  screenWidth2 / 2,
                                  screenHeight2 / 2, Graphics.VCENTER |
                                  Graphics.HCENTER);
                }
                break;
        }
        if (currentScreen > 4) {
            drawOverlay(g);
        }
    }

    private void drawOverlay(Graphics g) {
        if (dialogOpen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth2, screenHeight2);
            String msg = getString(129) + " '" + getString(106) + "'";
            g.setColor(0x00ffffff);
            g.drawString(msg, screenWidth2 / 2 -
                           menuFont.stringWidth(msg) / 2
                           , screenHeight2 / 2 -
                           menuFont.getHeight() / 2,
                           Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (currentScreen > 29 && currentScreen <= 39) {
            switch (currentScreen) {
                case 32:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth2, screenHeight2);
                    if (this.inDialog) {
                        String msg = this.flagString;
                        g.setColor(0x00ffffff);
                        g.drawString(msg, screenWidth2 / 2 -
                                       menuFont.stringWidth(msg) / 2,
                                       screenHeight2 / 2 -
                                       menuFont.getHeight() / 2,
                                       Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        paintCells(g);
                    }
                    drawStatusBar(g);
                    if (!this.inDialog) {
                        if (this.longPress) {
                            drawCellInfo(g);
                        }
                        int full = -1;
                        for (int i = 0; i < 3; i++) {
                            if (this.gridValues[i][1] > 0) {
                                full++;
                            }
                        }
                        if (full == -1) {
                            this.spriteIds[57] = 1;
                            drawSpriteAt(g, 57, 0, screenHeight2 - 28);
                        }
                        for (int i = 0; i < 3; i++) {
                            if (this.gridValues[i][1] > 0) {
                                this.spriteIds[57] = 0;
                                drawSpriteAt(g, 57, 0 + full * 7,
                                             screenHeight2 - 28);
                                full--;
                            }
                        }
                    }
                    break;
                case 33: {
                    hud.paintScreen(g);
                    break;
                }
                case 34: {
                    String msg = getString(129) + " '" + getString(106) + "'";
                    g.setColor(0x00ffffff);
                    g.drawString(msg, screenWidth2 / 2 -
                                   menuFont.stringWidth(msg) / 2,
                                   screenHeight2 / 2 -
                                   menuFont.getHeight() / 2,
                                   Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 35: {
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth2, screenHeight2);
                    paintCells(g);
                    break;
                }
                case 38: {
                    if (this.needsRedraw) {
                        if (this.introStep < 5) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth2, screenHeight2);
                            paintCells(g);
                            drawStatusBar(g);
                            this.introStep++;
                        }
                        paintText(g);
                        this.needsRedraw = false;
                    }
                    if (this.animSprite != (short) -1) {
                        byte seq[] = { 0 };
                        switch (this.animSprite) {
                            case 31:
                            case 36:
                                seq = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
                                break;
                            case 37:
                                seq = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0,
                                    1, 1, 0, 0, 2, 2 };
                                break;
                        }
                        this.spriteIds[this.animSprite] = seq[this.animFrame];
                        this.spriteX[this.animSprite] = (short) 0;
                        this.spriteY[this.animSprite] = (short) this.animX;
                        drawSprite(g, this.animSprite);
                        this.animFrame = this.animFrame + 1;
                        if (this.animFrame >= seq.length) {
                            this.animFrame =
                                0;
                        }
                    }
                    break;
                }
                case 39: {
                    paintBackground(g);
                    if (this.dialogOpen) {
                        String msg = getString(129) + " '" + getString(106) + "'";
                        g.setColor(0x00ffffff);
                        g.drawString(msg, screenWidth2 / 2 -
                                       menuFont.stringWidth(msg) / 2,
                                       screenHeight2 / 2 -
                                       menuFont.getHeight() / 2,
                                       Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
            }
        }
        else {
            drawBackground(g);
        }
    }

    private void drawSpriteAt(Graphics g, int n, int x, int y) {
        this.spriteX[n] = (short) (x + 2);
        this.spriteY[n] = (short) (y + 2);
        drawSprite(g, n);
    }

    private void drawStatusBar(Graphics g) {
        int day = (this.dayCount + 1) % 365;
        if (day == 0) {
            day = 365;
        }
        int pop = this.capital.resources[9] < 99999 ?
            this.capital.resources[9] : 99999;
        for (int x = 0; x < screenWidth2; x += 20) {
            this.spriteIds[50] = (byte) 0;
            this.spriteX[50] = (short) x;
            this.spriteY[50] = (short) 0;
            drawSprite(g, 50);

            this.spriteIds[52] = (byte) 0;
            this.spriteX[52] = (short) x;
            this.spriteY[52] = (short) 13;
            drawSprite(g, 52);
        }
        int panelX = 0;

        this.spriteIds[53] = (byte) 0;
        this.spriteX[53] = (short) 0;
        this.spriteY[53] = (short) 0;
        drawSprite(g, 53);
        int j = 0;
        if (this.dailyCounter == -1 ||
            this.dailyCounter >= this.listA.length - 1) {
            this.dailyCounter = -1;
        }
        else {
            this.dailyCounter = this.dailyCounter + 1;
            j = this.dailyCounter;
        }
        this.spriteIds[54] = (byte) this.listA[j];
        this.spriteX[54] = (short) 0;
        this.spriteY[54] = (short) 11;
        drawSprite(g, 54);
        drawNumber(g, day, 28, 2, 55);
        panelX += 36;

        this.spriteIds[53] = (byte) 0;
        this.spriteX[53] = (short) 36;
        this.spriteY[53] = (short) 0;
        drawSprite(g, 53);
        j = 0;
        if (this.actionCooldown == -1 ||
            this.actionCooldown >= this.listB.length - 1) {
            this.actionCooldown =
                -1;
        }
        else {
            this.actionCooldown = this.actionCooldown + 1;
            j = this.actionCooldown;
        }
        this.spriteIds[54] = (byte) this.listB[j];
        this.spriteX[54] = (short) 36;
        this.spriteY[54] = (short) 11;
        drawSprite(g, 54);
        int digitSprite = 55;
        if (isOverBudget()) {
            digitSprite = 56;
        }
        drawNumber(g, this.currentPopulation, 64, 2, digitSprite);
        panelX += 36;

        this.spriteIds[53] = (byte) 0;
        this.spriteX[53] = (short) 72;
        this.spriteY[53] = (short) 0;
        drawSprite(g, 53);
        j = 0;
        if (this.nameLength == -1 ||
            this.nameLength >= this.listC.length - 1) {
            this.nameLength = -1;
        }
        else {
            this.nameLength = this.nameLength + 1;
            j = this.nameLength;
        }
        this.spriteIds[54] = (byte) this.listC[j];
        this.spriteX[54] = (short) 72;
        this.spriteY[54] = (short) 11;
        drawSprite(g, 54);
        drawNumber(g, this.maxPopulation, 100, 2, 55);
        panelX += 36;

        this.spriteIds[53] = (byte) 0;
        this.spriteX[53] = (short) 108;
        this.spriteY[53] = (short) 0;
        drawSprite(g, 53);
        j = 0;
        if (this.nameTotal == -1 ||
            this.nameTotal >= this.listD.length - 1) {
            this.nameTotal = -1;
        }
        else {
            this.nameTotal = this.nameTotal + 1;
            j = this.nameTotal;
        }
        this.spriteIds[54] = (byte) this.listD[j];
        this.spriteX[54] = (short) 108;
        this.spriteY[54] = (short) 11;
        drawSprite(g, 54);
        drawNumber(g, pop, screenWidth2 - 2 - 7, 2, 55);
    }

    // Draws val right-aligned, one digit sprite per decimal place.
    private void drawNumber(Graphics g, int val, int x, int y, int n) {
        String s = "" + val;
        for (int i = 0; i < s.length(); i++) {
            this.spriteIds[n] = (byte) (
                val % power(10, i + 1) /
                ( (power(10, i) == 0 ? 1 : power(10, i))));
            this.spriteX[n] = (short) (x - 7 * i);
            this.spriteY[n] = (short) y;
            drawSprite(g, n);
        }
    }

    public int power(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        int n = a;
        for (int i = 1; i < b; i++) {
            n *= a;
        }
        return n;
    }

    private void drawCellInfo(Graphics g) {
        Building c = this.cellGrid[this.cursorY][this.cursorX];
        byte ter;
        if (c.production == -1) {
            ter = (byte) -1;
        }
        else {
            if (c.type == 11) {
                ter = c.production;
            }
            else {
                ter = byteBlobH[c.type * 3 + c.production];
            }
        }
        boolean structure = c.type >= 5;
        if (!structure && ter == ( -1) && c.buildTimer == 0) {
            return;
        }
        int x = toPixelX(this.cursorX, this.cursorY);
        int y = toPixelY(this.cursorY) +
            getMoveCost(c);
        if (c.type >= 0 && c.type < 5) {
            this.spriteIds[22] = 1;
        }
        else {
            this.spriteIds[22] = 0;
        }
        this.spriteX[22] = (short) (x + 11);
        this.spriteY[22] = (short) (y - 24);
        drawSprite(g, 22);
        int slot = 0;
        if (c.type != 0) {
            int k = iconIndex(c);
            if (c.type >= 0 && c.type < 5) {
                int cnt = 0;
                for (int i2 = 0; i2 < 3; i2++) {
                    if (byteBlobH[c.type * 3 + i2] != ( -1)) {
                        cnt++;
                    }
                }
                if (cnt > 1) {
                    // cycle through the available products every 15 frames
                    if (this.byteState <= 15) {
                        slot = 0;
                    }
                    else if (this.byteState <= 30) {
                        slot = 1;
                    }
                    else {
                        slot = 2;
                    }
                }
                k = this.itemIds[byteBlobH[c.type * 3 + slot]];
                if (cnt > 1) {
                    if (this.byteState == cnt * 15) {
                        this.byteState = -1;
                    }
                    this.byteState++;
                }
            }
            if (k >= 0) {
                this.spriteIds[20] = (byte) k;
                this.spriteX[20] = (short) (x + 15);
                this.spriteY[20] = (short) (y - 14);
                drawSprite(g, 20);
            }
        }
        int color = 0xffff00;
        int HpBar0 = 0;
        int HpBar1 = 0;
        if (c.buildTimer > 0) {
            color = 0x0000ff;
            if (structure) {
                if (c.constructionStep > 0) {
                    HpBar1 = buildTimes[c.type - 5][c.constructionStep - 1] * 150;
                }
                else {
                    HpBar1 = fallbackCosts[c.type - 5][c.level + 1] * 150;
                }
            }
            else {
                HpBar1 = animData[c.type] * 150;
            }
            HpBar0 = HpBar1 - c.buildTimer;
        }
        else if (structure) {
            int ox = x + 25;
            int oy = y - 14;
            for (int i = 0; i <= c.level; i++) {
                this.spriteX[23] = (short) ox;
                this.spriteY[23] = (short) oy;
                drawSprite(g, 23);
                ox += 11;
            }
            if (c.hasOrder &&
                this.actions.size() > 0 &&
                c.type != 10) {
                switch (c.type) {
                    case 9:
                    case 11:
                        HpBar0 = 1;
                        HpBar1 = 1;
                        break;
                    default: {
                        for (int i = 0; i < this.actions.size(); i++) {
                            Order a = (Order) this.actions.elementAt(i);
                            if (c == a.target) {
                                HpBar0 = a.progress;
                                HpBar1 = 1050;
                                color = 0xff0000;
                            }
                        }
                        break;
                    }
                }
            }
            else {
                switch (c.type) {
                    case 10:
                        HpBar0 = c.resources[9];
                        HpBar1 = 100;
                        break;
                    case 12:
                        HpBar0 = hud.totalStock();
                        HpBar1 = hud.totalCapacity();
                        break;
                    case 13:
                        HpBar0 = hud.unitStock(c);
                        HpBar1 = hud.unitCapacity(c);
                        break;
                    default: {
                        if (c.production == -1) {
                            HpBar0 = 0;
                            HpBar1 = 0;
                        }
                        else
                        if (c.type == 5 && c.production == 2 ||
                                 c.type == 9 && c.production == 1 ||
                                 c.type == 11 && c.production > -1) {
                            if (c.type == 11 && c.resources[9] < 0) {
                                HpBar0 = 0;
                                HpBar1 = 0;
                            }
                            else {
                                HpBar0 = 1;
                                HpBar1 = 1;
                            }
                        }
                        else {
                            HpBar0 = c.resources[
                                productionRates[c.type - 5][c.level * 3 + c.production][14]];
                            HpBar1 = animLayers[c.type - 5][
                                productionRates[c.type - 5][c.level * 3 + c.production][14]][c.level];
                        }
                        break;
                    }
                }
            }
        }
        else {
            HpBar0 = c.amounts[slot];
            HpBar1 = c.capacities[slot];
        }
        int hpX = x + 26;
        int hpY = y - 18;
        int w = 29;
        if (HpBar1 > 0) {
            if (HpBar0 >= 0) {
                w = HpBar0 * 100 / HpBar1 * 29 / 100;
            }
            else {
                w = 29;
            }
        }
        else
        if (HpBar1 == 0) {
            w = 0;
        }
        g.setColor(color);
        g.fillRect(hpX, hpY, w, 2);
        g.setColor(0);
        g.fillRect(hpX + w, hpY, 29 - w, 2);
    }

    private int evalRule(short rule[], boolean reverse) {
        int ret = 2;
        int val = 0;
        switch (rule[0]) {
            case 0:
                ret = evalRuleValue(rule, reverse, this.capital.resources[rule[1]]);
                break;
            case 1:
                if (rule[1] + 5 == 12) {
                    if (this.capital.level < rule[4] - 1) {
                        ret = 0;
                    }
                }
                else {
                    Vector list = collectCells(rule[1] + 5, false, -1);
                    int levels[] = new int[3];
                    for (int i = list.size(); --i >= 0; ) {
                        levels[ ( (Building) list.elementAt(i)).level]++;
                    }
                    if (rule[4] > 0) {
                        val = levels[rule[4] - 1];
                    }
                    else {
                        val = list.size();
                    }
                    ret = evalRuleValue(rule, reverse, val);
                }
                break;
            case 2:
                switch (rule[1]) {
                    case 0:
                        val = this.dayCount + 1;
                        break;
                    case 2:
                        val = this.energy;
                        break;
                    case 3:
                        val = this.foodCount;
                        break;
                    case 4:
                        val = this.foodStock;
                        break;
                    case 5:
                        val = this.goldStock;
                        break;
                    case 6:
                        val = this.cityLevel;
                        break;
                    case 7:
                        val = 0;
                        break;
                    case 8:
                        val = 0;
                        break;
                }
                if (rule[1] == 9) {
                    for (int r = 0; r < this.rowCount; r++) {
                        for (int c = 0; c < this.colCount; c++) {
                            if (this.cellGrid[r][c].marked && rule[2] == 0) {
                                ret = 0;
                            }
                            else
                            if (rule[2] == 1) {
                                if (this.cellGrid[r][c].marked) {
                                    return 2;
                                }
                                ret = 0;
                            }
                        }
                    }
                }
                else
                if (rule[1] == 1) {
                    for (int r = 0; r < this.rowCount; r++) {
                        for (int c = 0; c < this.colCount; c++) {
                            if (this.cellGrid[r][c].type == 10 &&
                                this.cellGrid[r][c].resources[9] < rule[2]) {
                                ret = 0;
                            }
                        }
                    }
                }
                else {
                    ret = evalRuleValue(rule, reverse, val);
                }
                break;
        }
        return ret;
    }

    public int evalRuleValue(short rule[], boolean reverse, int result) {
        int ret = 2;
        switch (rule[3]) {
            case 0:
                if (rule[2] >= result) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
            case 1:
                if (rule[2] <= result) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
            case 2:
                if (rule[2] != result) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
        }
        return ret;
    }

    public boolean checkVictory() {
        for (int i = 0; i < tileData2[0].length; i++) {
            if (this.capital.resources[tileData2[0][i]] > 0) {
                return false;
            }
        }
        for (int r = this.rowCount; --r >= 0; ) {
            for (int c = this.colCount; --c >= 0; ) {
                Building cell = this.cellGrid[r][c];
                if (cell.type >= 5 && cell.type != 12) {
                    return false;
                }
                if (cell.type >= 5 &&
                    cell.type == 12 &&
                    (cell.level > 0 ||
                     cell.production != -1)) {
                    return false;
                }
            }
        }
        if (this.hasMap && this.capital.resources[9] == 0) {
            return true;
        }
        return false;
    }

}
