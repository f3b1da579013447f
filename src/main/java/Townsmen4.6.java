import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {

    static int[][] actionTable;
    public GameCanvas screen;
    public Thread gameThread;
    public static int currentScreen;
    public int selectedIndex = -1;
    public boolean paused;
    static byte[] tileData;
    private Vector stateStack;
    private Vector to_run;
    public static byte[] flags;
    public static byte[] flags2;
    int tempInt_loadLanguage;
    static byte[][] tileData2;
    static byte[] mapData;
    static byte[][][] mapLayers;
    static byte[] colorData;
    static byte[] animData;
    static short[][] frameSizes;
    static byte[][][] animLayers;
    static byte[][] buildTimes;
    static byte[][] fallbackCost;
    static short[][][] baseCost;
    static byte[][][] resourceCost;
    static byte[][] houseData;
    static byte[][][] production;
    static byte[][][] cropProduction;
    static byte[] snowBuildDay;
    static byte[] priceBase;
    static byte[] popCost;
    static byte[] priceBlock2;
    static short[] priceBlock;
    static short[] cropBase;
    static byte[] priceBlock4;
    static byte[] treeCost;
    static byte[] houseBase;
    static byte[] warehousePrice;
    static byte[] hutUpgradeDay;
    static byte[] palisadeCost1;
    static short[] cropImprovementCost;
    static byte[] palisadeRatio;
    static byte[] palisadeCost2;
    static short[] techResearch;
    static short[] upgradeCost;
    InputStream inputstream_loadFile;
    public int lastState;
    public int currentMenu;
    public byte[] keyDeltaX;
    public byte keyDeltaXIndex;
    public byte[] keyDeltaY;
    public byte keyDeltaYIndex;
    public static int focusIndex;
    public int cursorX2;
    public int cursorY2;
    public int decodedHigh;
    public int itemIndex;
    int textScroll;
    int textScrollDir;
    int dragX;
    int dragY;
    int itemScrollDir;
    int itemScrollPause;
    public String[] lines;
    public int lineOffset;
    static short[] dialogIcons;
    static short[] shopItems;
    private boolean dirty;
    private short hitX;
    private int lineCount;
    private int boxOffsetY;
    private int animStep;
    private int animTotal;
    private boolean needsRedraw;
    private int animX;
    public short[] boxRect;
    int animFrame;
    public int[] cellIndexes;
    public int cellIndexCount;
    public int[] frameIds;
    public int[][] choiceSequences;
    public int[] frameSequence;
    public int cityX;
    public int cityY;
    public int cityZoom;
    public int cityRotation;
    public int leftChoice;
    public int rightChoice;
    public int scrollLimitY;
    public int drawOffsetX;
    public boolean buildMode;
    public boolean dialogOpen;
    public boolean leftSideFlag;
    public boolean pendingSound;
    public Image images[];
    public boolean imageLoaded[];
    public boolean imagesReady;
    private boolean enabled[];
    byte spriteIds[];
    short spriteX[];
    short spriteY[];
    static int screenHeight2;
    boolean exitPending;
    public static Font menuFont;
    public static Font textFont;
    public long keyTime;
    public int tickCount;
    public boolean hasMap;
    public boolean busy2;
    public int assignCounter;
    public int eventStartTick;
    public int focusZ;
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
    public boolean hasChild;
    byte byteBuffer[];
    boolean flagA;
    int animationStep;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    byte flagByte2;
    boolean canAdvance;
    byte byteState;
    String flagString;
    public boolean inDialog;
    public int dialogDay;
    public int introStep;
    public int pauseDelay;
    public boolean bonusFlag;
    public ActionPanel hud;
    public static Townsmen4 instance;
    public byte maxPopulation;
    public byte currentPopulation;
    public byte cursorMode;
    public byte incomeTable[][];
    public boolean actionDone;
    boolean cheatMatched[];
    int cheatStep;
    int dailyCounter;
    int listA[];
    int actionCooldown;
    int listB[];
    int nameLength;
    int listC[];
    int nameTotal;
    int listD[];
    Vector commands;
    int eventIndex2;
    int delayTicks;
    int branch;
    byte costs[][];
    byte costIndex;
    Vector primaryShapes;
    Vector queueB;
    Vector primaryExtras;
    Vector altStartActions;
    Vector endConds;
    Vector endAltConds;
    Vector endActions;
    Vector altEndActions;
    Vector evenShapes;
    Vector oddShapes;
    Vector evenExtras;
    Vector oddExtras;
    boolean endTurn;
    int timeLimit;
    int costTable[];
    public byte animating;
    int eventCodes[];
    byte eventIndex;
    int autoSaveCounter;
    public int itemIds[];
    public Vector actions;
    public Order currentPlayer;
    public int cooldownA;
    public int cooldownB;
    public boolean resizeFlag;
    Vector actors;
    byte recordBytes[];
    byte recordType;
    int recordIndex;
    boolean confirmed;
    public int gridValues[][];
    public Building actionTargets[];
    public int flagTable[];
    byte lastSlot;
    Vector activeList;

    public Townsmen4()
    {
        String logoNames[] = {
            "hg_logo", "splash"
        };
        int logoColors[] = {
            0xffffff, 0, 0
        };
        tempInt_loadLanguage = 0;
        inputstream_loadFile = null;
        keyDeltaX = (new byte[] {
            -1, -1, -1, -1, 0, 0, 0, 0, -1, -1, 
            -1, -1, 1, 1, 1, 1
        });
        keyDeltaXIndex = 0;
        keyDeltaY = (new byte[] {
            0, 1, 2, 3, 3, 2, 1, 0, -1, -1, 
            -1, -1, -1, -1, -1, -1
        });
        keyDeltaYIndex = 0;
        cursorX2 = 0;
        cursorY2 = -1;
        decodedHigh = -1;
        itemIndex = 0;
        textScroll = 0;
        textScrollDir = 0;
        dragX = 0;
        dragY = 0;
        itemScrollDir = 0;
        itemScrollPause = 0;
        lines = (new String[] {
            ""
        });
        lineOffset = 0;
        dirty = true;
        hitX = 0;
        boxOffsetY = 0;
        animStep = 0;
        animTotal = 0;
        needsRedraw = true;
        animX = (screenHeight2 - 45) / 2;
        boxRect = new short[6];
        animFrame = 0;
        cellIndexes = (new int[] {
            19, 20, 26
        });
        cellIndexCount = 0;
        frameIds = (new int[] {
            1, 1, 2, 2
        });
        choiceSequences = (new int[][] {
            new int[] {
                7, 7, 8, 8
            }, new int[] {
                3, 3, 4, 4
            }, new int[] {
                5, 5, 6, 6
            }
        });
        frameSequence = (new int[] {
            9, 9, 10, 10, 11, 11, -1
        });
        cityX = 0;
        cityY = 0;
        cityZoom = 0;
        cityRotation = 0;
        leftChoice = 0;
        rightChoice = 0;
        scrollLimitY = -1;
        drawOffsetX = -1;
        buildMode = false;
        dialogOpen = false;
        leftSideFlag = false;
        pendingSound = true;
        images = new Image[65];
        imageLoaded = new boolean[65];
        imagesReady = false;
        enabled = new boolean[60];
        spriteIds = new byte[60];
        spriteX = new short[60];
        spriteY = new short[60];
        exitPending = false;
        hasMap = false;
        busy2 = false;
        assignCounter = -1;
        eventStartTick = -1;
        focusZ = -1;
        raining = true;
        busy = true;
        errorText = null;
        backTarget = null;
        difficulty = 50;
        moving = false;
        foodStock = 0;
        energy = 0;
        foodCount = 0;
        cityLevel = 0;
        goldStock = 0;
        aiTownOn = true;
        aiRaidOn = false;
        hasChild = false;
        byteBuffer = new byte[2];
        flagA = false;
        animationStep = 0;
        flagB = true;
        flagC = false;
        flagD = false;
        flagByte2 = 0;
        canAdvance = false;
        byteState = 0;
        inDialog = false;
        dialogDay = 0;
        introStep = 0;
        pauseDelay = 0;
        bonusFlag = false;
        maxPopulation = -1;
        currentPopulation = 0;
        cursorMode = 0;
        incomeTable = (new byte[][] {
            new byte[] {
                1, 1, 2
            }, new byte[] {
                2, 0, 0
            }, new byte[] {
                1, 0, 0
            }, new byte[] {
                1, 0, 0
            }, new byte[] {
                1, 0, 0
            }, new byte[] {
                0, 0, 0
            }, new byte[] {
                1, 2, 2
            }, new byte[] {
                0, 0, 0
            }, new byte[] {
                2, 0, 0
            }, new byte[] {
                2, 0, 0
            }, new byte[] {
                1, 0, 0
            }
        });
        actionDone = false;
        cheatMatched = new boolean[7];
        cheatStep = 0;
        dailyCounter = -1;
        listA = (new int[] {
            0, 0, 1, 1, 2, 2, 3, 3
        });
        actionCooldown = -1;
        listB = (new int[] {
            4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 
            5, 5
        });
        nameLength = -1;
        listC = (new int[] {
            6, 7, 8, 9, 8, 9, 8, 7
        });
        nameTotal = -1;
        listD = (new int[] {
            10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 
            15, 15
        });
        commands = new Vector();
        eventIndex2 = 0;
        delayTicks = 0;
        branch = 0;
        costs = new byte[8][2];
        costIndex = 0;
        primaryShapes = new Vector();
        queueB = new Vector();
        primaryExtras = new Vector();
        altStartActions = new Vector();
        endConds = new Vector();
        endAltConds = new Vector();
        endActions = new Vector();
        altEndActions = new Vector();
        evenShapes = new Vector();
        oddShapes = new Vector();
        evenExtras = new Vector();
        oddExtras = new Vector();
        endTurn = false;
        timeLimit = 4500;
        costTable = (new int[] {
            20, 0, 20, 30, 30, 0, 0, 0, 20, 200, 
            0, 20, 0, 0
        });
        animating = 0;
        eventCodes = (new int[] {
            0, -1, 1, -1, 2, -1, 0, 3, -1, 4, 
            44, 5, 44, 6, 44, 7, 44, 8, 44, 9, 
            44, 10, 44, 11, 44, 12, 44, 13, 44, 14, 
            44, 15, 44, 25
        });
        eventIndex = 0;
        autoSaveCounter = 0;
        itemIds = (new int[] {
            0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 
            13, 12, 14, 15
        });
        actions = new Vector();
        currentPlayer = null;
        cooldownA = 450;
        cooldownB = 1050;
        resizeFlag = false;
        actors = new Vector();
        recordBytes = null;
        recordType = 0;
        recordIndex = 0;
        confirmed = false;
        gridValues = new int[3][8];
        actionTargets = new Building[8];
        flagTable = (new int[] {
            1, 1, 0
        });
        lastSlot = -1;
        activeList = new Vector(1);
        instance = this;
        // Static game tables, read in a fixed order from the packed resource
        try
        {
            inputstream_loadFile = getClass().getResourceAsStream("a");
            tileData2 = readByteMatrix();
            mapData = readBytes();
            readBytes();
            mapLayers = readByteCube();
            colorData = readBytes();
            animData = readBytes();
            frameSizes = readShortMatrix();
            animLayers = readByteCube();
            buildTimes = readByteMatrix();
            fallbackCost = readByteMatrix();
            baseCost = readShortCube();
            resourceCost = readByteCube();
            houseData = readByteMatrix();
            production = readByteCube();
            readBytes();
            cropProduction = readByteCube();
            snowBuildDay = readBytes();
            priceBase = readBytes();
            popCost = readBytes();
            priceBlock2 = readBytes();
            priceBlock = readShorts();
            cropBase = readShorts();
            priceBlock4 = readBytes();
            treeCost = readBytes();
            houseBase = readBytes();
            warehousePrice = readBytes();
            hutUpgradeDay = readBytes();
            palisadeCost1 = readBytes();
            cropImprovementCost = readShorts();
            palisadeRatio = readBytes();
            palisadeCost2 = readBytes();
            techResearch = readShorts();
            upgradeCost = readShorts();
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                inputstream_loadFile.close();
            }
            catch(Exception _ex) { }
        }
        System.out.println("Compiled on 27-06-2011");
        initLocaleStrings();
        currentScreen = -1;
        stateStack = new Vector();
        to_run = new Vector();
        onIdle();
        if(loadState() != 0)
        {
            flags = new byte[6];
            for(int i = 0; i < flags.length; i++)
                flags[i] = 1;

            flags[3] = 0;
            flags[4] = 0;
            saveState();
        }
        hud = new ActionPanel(this);
        GameCanvas.controller = new GameController(this);
        MenuExtras.init(this);
        initPlayers();
        screen = new GameCanvas(this, 0, 0);
        loadFont();
        textFont = menuFont;
        initSquads();
        getString(33);
        flagString = getString(130);
        onShow();
        Display.getDisplay(this).setCurrent(screen);
        try
        {
            gameThread = new Thread(screen);
            gameThread.start();
        }
        catch(Error _ex)
        {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void initLocaleStrings()
    {
        quitIfError(loadLanguageHeader());
        String s = System.getProperty("microedition.locale");
        if(s != null)
            s = s.toUpperCase();
        quitIfError(loadLanguage(s));
    }

    public void onShow()
    {
    }

    private void handleScreen(int screen)
    {
        String text = "";
        if(actionTable[screen][1] == 1)
            text = getDescription(screen);
        if(screen > 4 && screen <= 29 && (selectedIndex <= 4 || selectedIndex > 29))
        {
            resetKeyFlags();
            enableAll();
            refreshListA();
            loadImages();
        }
        if(screen > 29 && selectedIndex <= 29)
        {
            onShow();
            resetKeyFlags();
            enableAll();
            refreshLabels();
            loadImages();
            computeHudRow();
        }
        switch(screen)
        {
        case 31:
            resetKeyFlags();
            enableAll();
            refreshLabels();
            loadImages();
            resetTurn();
            if(flagB)
                loadGame(5);
            else
                loadGame(4);
            keyTime = System.currentTimeMillis();
            if(flagD)
            {
                if(exitPending)
                {
                    enterState(32);
                    exitPending = false;
                } else
                {
                    enterState(32);
                }
            } else
            {
                enterState(32);
            }
            break;

        case 32:
            onShow();
            flagA = false;
            if(selectedIndex != 34)
            {
                resetKeyFlags();
                enableAll();
                refreshLabels();
                loadImages();
            }
            if(flagD || selectedIndex == 25)
                requestPlay(randomInRange(2, 10));
            if(flagD)
            {
                if(flagB)
                {
                    if(flagC)
                    {
                        saveGame(5);
                        flagC = false;
                    }
                } else
                if(flagC)
                {
                    saveGame(4);
                    flagC = false;
                }
                flagD = false;
            }
            break;

        case 29:
            GameCanvas.controller.prepare();
            break;

        case 38:
            refreshLabels();
            loadImages();
            onHide();
            needsRedraw = true;
            flagA = true;
            if(selectedIndex != 34)
            {
                resetKeyFlags();
                enableAll();
                refreshLabels();
                loadImages();
            }
            eventIndex2 = commands.size();
            if(commands.size() > 0)
                setupMenu((short[])commands.elementAt(0));
            onShow();
            inDialog = false;
            introStep = 0;
            needsRedraw = true;
            if(hud.refreshRequested)
            {
                animStep = lineCount;
                hud.refreshRequested = false;
            }
            break;

        case 2:
            try
            {
                images[38] = Image.createImage("/icon38.png");
            }
            catch(Exception _ex) { }
            break;

        case 6:
            images[38] = null;
            System.gc();
            if(stateStack != null)
            {
                stateStack.removeAllElements();
                to_run.removeAllElements();
            }
            break;

        case 7:
            text = (new StringBuffer()).append(text).append("\u00a9 2011,\n").append(getString(250)).append("\n").append(getString(2)).append("\nv.").append(getAppProperty("MIDlet-Version")).toString();
            break;

        case 10:
            text = (new StringBuffer()).append(text).append("\n\n").append(getString(252)).append("\n").append(getString(103)).append(", ").append(getString(110)).append(": ").append(getString(156)).append("\n").append(getString(104)).append(", ").append(getString(112)).append(": ").append(getString(157)).append("\n").append(getString(105)).append(", ").append(getString(108)).append(": ").append(getString(158)).append("\n").append(getString(102)).append(", ").append(getString(114)).append(": ").append(getString(153)).append("\n").append(getString(107)).append(": ").append(getString(159)).append("\n").append(getString(109)).append(": ").append(getString(160)).append("\n").append(getString(113)).append(": ").append(getString(155)).append("\n").append(getString(115)).append(": ").append(getString(154)).append("\n").append(getString(101)).append(", ").append(getString(111)).append(": ").append(getString(152)).append("\n").append(getString(106)).append(": ").append(getString(129)).append(" / ").append(getString(234)).append("\n").append(getString(117)).append(": ").append(getString(72)).append("\n").append(getString(116)).append(": ").append(getString(22)).append("\n").append(getString(119)).append(": ").append(getString(34)).append(" / ").append(getString(49)).append("\n").append(getString(120)).append(": ").append(getString(31)).append("\n\n").append(getString(244)).append("\n").append(getString(103)).append(", ").append(getString(110)).append(": ").append(getString(156)).append("\n").append(getString(104)).append(", ").append(getString(112)).append(": ").append(getString(157)).append("\n").append(getString(101)).append(", ").append(getString(119)).append(", ").append(getString(111)).append(": ").append(getString(152)).append("\n").append(getString(120)).append(": ").append(getString(5)).toString();
            break;

        case 11:
            text = (new StringBuffer()).append(text).append(getString(22)).append(":\n").append(getString(23)).append("\n\n").append(getString(17)).append(":\n").append(getString(18)).append("\n\n").append(getString(24)).append(":\n").append(getString(25)).append("\n\n").append(getString(20)).append(":\n").append(getString(21)).append("\n\n").append(getString(28)).append(":\n").append(getString(29)).append("\n\n").append(getString(13)).append(":\n").append(getString(14)).append("\n\n").append(getString(7)).append(":\n").append(getString(8)).append("\n\n").append(getString(9)).append(":\n").append(getString(10)).append("\n\n").append(getString(15)).append(":\n").append(getString(16)).append("\n\n").append(getString(26)).append(":\n").append(getString(27)).append("\n\n").append(getString(11)).append(":\n").append(getString(12)).toString();
            break;

        case 15:
            int loadIntPair1[] = loadIntPair();
            text = (new StringBuffer()).append(text).append(" ").append(getString(62)).append(": \n  ").append(loadIntPair1[0]).toString();
            break;

        case 17:
            if(flags2 == null)
                flags2 = new byte[6];
            System.arraycopy(flags, 0, flags2, 0, flags.length);
            break;

        case 22:
            restoreBuffer();
            break;

        case 33:
            recordBytes = new byte[10];
            recordType = 0;
            recordIndex = 0;
            hud.lineScroll = 0;
            refreshListB();
            inDialog = false;
            actionDone = false;
            break;

        case 39:
            resetKeyFlags();
            enableAll();
            for(int i = 0; i < shopItems.length; i++)
                enableSprite(shopItems[i]);

            loadImages();
            break;

        default:
            break;

        case 36:
            int loadIntPair2[] = loadIntPair();
            int i2;
            if((i2 = pauseDelay += computeScore2()) > loadIntPair2[0])
            {
                loadIntPair2[0] = i2;
                saveIntPair(loadIntPair2);
            }
            canAdvance = true;
            hud.runCommand(144);
            inDialog = false;
            actionDone = false;
            break;

        case 37:
            int loadIntPair3[] = loadIntPair();
            int i3;
            if((i3 = pauseDelay += computeScore2()) > loadIntPair3[0])
            {
                loadIntPair3[0] = i3;
                saveIntPair(loadIntPair3);
            }
            canAdvance = false;
            hud.runCommand(144);
            pauseDelay = 0;
            inDialog = false;
            actionDone = false;
            break;
        }
        if(actionTable[screen][1] == 1)
        {
            setWrappedText(text);
            if(screen == 15)
                try
                {
                    for(int j = 0; j < lines.length; j++)
                        if(lines[j].charAt(0) == '-')
                            lines[j] = lines[j].substring(1, lines[j].length());

                }
                catch(Exception _ex) { }
        }
        lineOffset = 0;
    }

    private void handleScreenEnter(int screen)
    {
        if(screen <= 29 && selectedIndex > 29 && currentScreen == 38)
            needsRedraw = true;
        switch(screen)
        {
        case 5:
            requestPlay(1);
            break;

        case 32:
            onHide();
            break;

        case 33:
            onShow2();
            break;

        case 38:
            actionDone = false;
            inDialog = false;
            paused = false;
            resetText();
            onHide();
            onShow();
            break;

        default:
            break;
        }
    }

    public void handleCommand(int nextState, int command, boolean back)
    {
        // Going back returns to the previous screen on the stack
        if(back)
        {
            if(stateStack.size() > 0)
                enterState(popState());
            return;
        }
        if(nextState != -1)
        {
            enterState(nextState);
            pushState(lastState);
            focusIndex = 0;
            cursorX2 = 0;
            return;
        }
        switch(command)
        {
        case 1:
            saveState();
            destroyApp(false);
            return;

        case 3:
            int scores[] = new int[2];
            scores[0] = 0;
            scores[1] = 0;
            saveIntPair(scores);
            handleCommand(-1, -1, true);
            return;

        case 4:
            break;

        case 5:
            if(storeExists(5))
            {
                enterState(23);
                pushState(lastState);
                focusIndex = 0;
                cursorX2 = 0;
            } else
            {
                enterState(22);
                pushState(lastState);
                focusIndex = 0;
                cursorX2 = 0;
            }
            return;

        case 6:
            flagB = true;
            flagD = true;
            exitPending = true;
            enterState(31);
            computeHudRow();
            return;

        case 7:
            flagB = true;
            flagD = true;
            tickCount = 0;
            try
            {
                loadLevel(flagByte2);
                centerView();
            }
            catch(Exception _ex) { }
            enterState(31);
            computeHudRow();
            return;

        case 8:
            if(flagB)
                saveGame(5);
            else
                saveGame(4);
            break;

        case 9:
            if(currentMenu == 33)
            {
                hud.runCommand(145);
                return;
            }
            enterState(32);
            return;

        case 10:
            deleteStore(5);
            pauseDelay = 0;
            popState();
            popState();
            enterState(22);
            pushState(18);
            focusIndex = 0;
            cursorX2 = 0;
            return;

        case 11:
            focusIndex = 0;
            cursorX2 = 0;
            enterState(6);
            return;

        case 12:
            enterState(26);
            pushState(lastState);
            focusIndex = 0;
            cursorX2 = 0;
            return;

        case 13:
            enterState(16);
            pushState(15);
            focusIndex = 0;
            cursorX2 = 0;
            return;

        case 14:
            flags[0] = 1;
            saveState();
            enterState(6);
            return;

        case 15:
            flags[0] = 0;
            saveState();
            enterState(6);
            return;

        case 16:
            if(flags[0] == 1)
            {
                flags[0] = 0;
                releaseAll();
            } else
            {
                flags[0] = 1;
                requestPlay(1);
            }
            return;

        case 21:
            if(flags[1] == 1)
                flags[1] = 0;
            else
                flags[1] = 1;
            return;

        case 22:
            if(flags[2] == 1)
                flags[2] = 0;
            else
                flags[2] = 1;
            return;

        case 23:
            if(flags[3] == 1)
                flags[3] = 0;
            else
                flags[3] = 1;
            return;

        case 24:
            if(flags[5] == 1)
                flags[5] = 0;
            else
                flags[5] = 1;
            return;

        case 25:
            if(flags[4] == 1)
                flags[4] = 0;
            else
                flags[4] = 1;
            return;

        case 27:
            if(storeExists(4))
            {
                enterState(20);
                pushState(lastState);
                focusIndex = 0;
                cursorX2 = 0;
            } else
            {
                enterState(19);
                pushState(lastState);
                focusIndex = 0;
                cursorX2 = 0;
            }
            return;

        case 28:
            flagB = false;
            flagD = true;
            exitPending = true;
            enterState(31);
            computeHudRow();
            return;

        case 29:
            flagB = false;
            flagD = true;
            tickCount = 0;
            try
            {
                loadLevel(flagByte2 + 14);
                centerView();
            }
            catch(Exception _ex) { }
            enterState(31);
            computeHudRow();
            return;

        case 30:
            deleteStore(4);
            pauseDelay = 0;
            popState();
            popState();
            enterState(19);
            pushState(18);
            focusIndex = 0;
            cursorX2 = 0;
            return;

        case 204:
            MenuExtras.open(MenuExtras.lookup(actionTable[6][(focusIndex + 1) * 4 + 3] & 0xff));
            return;

        default:
            return;
        }
        update();
        resetKeyFlags();
        enableAll();
        for(int i = 0; i < dialogIcons.length; i++)
            enableSprite(dialogIcons[i]);

        loadImages();
        enterState(6);
    }
}
