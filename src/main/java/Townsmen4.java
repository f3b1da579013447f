import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Townsmen4 extends MIDlet implements PlayerListener {
    public GameCanvas screen;
    public Thread gameThread;
    public static int currentScreen;
    public int selectedIndex = -1;
    public boolean paused;
    private int[] keyCodes = new int[]{9, 10, 11, 12, 13, 14, 31};
    public int countdown = 10;

    static int actionTable[][] = new int[][]{
       {-1, -1, 0, -1}, 
      {-1, -1, 0, -1}, 
      {-1, -1, 0, -1}, 
      {-1, -1, 0, -1}, 
      {},
      { 163,1, 0, -1,     
         164,-1, 4, -1,    
        -1,14, 5,  0,
        -1, 15, 6,  1},   
      {-1,  0, 0, -1, 
       166,18, 1, -1, 
        62,15, 1, -1,
       127,17, 1, -1, 
       51,  8, 1, -1, 
        0,  7, 1, -1, 
      131,  1, 2, -1, 
     -1,500, 5,  0},

      {0, 1, 0, -1,  
      -1,-1, 4, -1,
      -1,-1, 6, 5},

      { 51, 0,  0, -1,   
         2, 9,  1, -1,  
        53,10,  1, -1,  
        57,14,  1, -1,  
        52,11,  1, -1,  
        55,12,  1, -1,  
        60,13,  1, -1,  
        -1,500, 5,  0,
        -1,-1,  6,  5},

      {2, 1, 0, -1, 
      59,-1, 4, -1,  
      -1,-1, 6, 5},


      {53,  1, 0, -1,     
      54, -1, 4, -1,     
       -1, -1, 6, 5},

      { 52,  1, 0, -1,    
       -1,  -1,  4, -1,  
       -1,  -1,  6,  5},

      {55,  1, 0, -1,   
     56, -1, 4, -1, 
      -1,  -1, 6, 5},

      {60,  1, 0, -1,    
     61, -1, 4, -1,  
      -1, -1, 6, 5},

      {57,  1, 0, -1,    
     58, -1, 4, -1,    
      -1, -1, 6, 5},

      {62,  1, 0, -1, 
    -1, -1, 4, -1, 
    -1, 13, 5,  2, 
    -1, -1,  6,  5},

      {30,  1, 0, -1, 
      3, -1, 4, -1,  
     -1,  3, 5,  0,  
     -1, -1, 6, 1},

      {127,  0, 0, -1,   
        6, 16,  3, -1,   
       50,21,  3, -1,   
      122,22,  3, -1,  
        1,23,  3, -1,  
      238,25,  3, -1, 
       4, 24,  3, -1, 
      -1,500,  5,  6,
      -1, 26,  6,  5},

      {166,  0,  0, -1,   
      124,  5,  2, -1,   
      126,27,  2, -1,   
      -1, 500, 5, 0, 
      -1, -1, 6, 5},

      {126,  0,  0, -1,    
      252, -1,  2, -1,    
     -1, 500, 5, 0,  
      -1, -1, 6, 5},

      {126, 0,  0, -1,   
       32,28,  2, -1,   
      125,21,  1, -1,
      -1, 500, 5,  0, 
      -1, -1, 6, 5},

      {126,  1, 0,  -1,   
       128, -1, 4, -1,  
       -1, 30,  5,  0,
      -1, -1, 6, 1},

      { 124,  0, 0, -1,   
      123, -1, 2, -1,   
      -1,  500, 5,  0, 
      -1, -1, 6, 5}, 

      {124,  0, 0, -1,   
      32, 6, 2, -1,  
      125, 24, 1, -1,  
      -1, 500, 5, 0,  
      -1, -1, 6, 5}, 

      {124,  1, 0, -1,  
      128, -1, 4, -1,  
      -1, 10,  5,  0,
      -1, -1, 6, 1}, 

      {-1,  0, 0, -1,    
      32,  9,  2, -1,    
      31, 12,  2,  0,
      127, 17,  1, -1,    
      51,  8,  1, -1,    
       0,  7, 1, -1,      
      -1, 500,  5,  0,
      -1,   9,  6,  5},
   {31,  1, 0, -1,     
      3, -1, 4, -1,   
     -1,  8, 5,  0,   
     -1, -1, 6, 1},
    {} , 
    {}, 
    {-1,  -1,  4, -1,  
    -1,  101, 5,  -1,  
    -1, 102,  6, -1},

{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
{-1,-1, 0, -1},  
    {}, 
    {}, 
    {}, 
    {},
      {}, 
    {}, 
    {},
    {},
      {}
  };

  public static final int[][] terrainRules = new int[][]{
      {0,0,0,1,7,-1,1},
      {1,0,0,1,15,-1,1},
      {2,1,0,1,15,1,1},
      {3,2,0,1,15,1,1}, 
      {4,3,0,1,15,1,1}, 
      {5,4,0,1,15,1,1},
      {6,5,0,1,15,1,1}, 
      {7,6,0,1,15,1,1}, 
      {8,7,0,1,15,1,1}, 
      {9,8,0,1,15,1,1},
     {10,9,0,1,15,1,1},  
     {11,30,0,1,7,-1,1}, 
     {12,31,0,1, 7,-1,1},   
     {13,32,0,1, 7,-1,1},
     {14,33,0,1, 7,-1,1},
     {15,34,0,1,7,-1,1},
     {16,35,0,1, 7,-1,1},
     {17,36,0,1, 7,-1,1},
     {18,37,1,1,7,-1,1},
     {19,38,1,1,7,-1,1},
     {20,63,1,1,7,-1,1},
     {21,54,1,1,7,-1,1},
     {22,55,1,1,7,-1,1},
     {23,53,1,1,7,-1,1},
     {24,51,1,1,7,-1,1},
     {25,52,1,1,7,-1,1},
     {26,40,1,1,7,-1,1},
     {27,41,1,1,7,-1,1},
     {28,42,1,1,7,-1,1},
     {29,43,1,1,7,-1,1},
     {30,44,1,1,7,-1,1},
     {31,45,1,1,7,-1,1},
     {32,46,1,1,7,-1,1},
     {33,47,1,1,7,-1,1},
     {34,48,1,1,7,-1,1},
     {35,49,1,1,7,-1,1},
     {36,50,1,1,7,-1,1},
     {37,60,1,1,7,-1,1},
     {38,61,1,1,7,-1,1},
     {39,62,1,1,7,-1,1},
     {40,70,1,1,7,-1,1},
     {41,71,1,1,7,-1,1},
     {42,72,1,1,7,-1,1},
     {43,73,1,1,7,-1,1},
     {44,74,1,1,7,-1,1},
     {45,75,1,1,7,-1,1}
  };

   static byte[] tileData;   
   static String defaultLang = "";
   static String langTable[][];
   private Vector historyStack;
   private Vector eventList;
   public static byte[] flags;
   public static byte[] savedOptionFlags;
   int loadedValue;
   private static char[] separators = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
   static byte[][] tileData2;
   static byte[] mapData;  
   static byte[][][] mapLayers;
   static byte[] colorData;
   static byte[] animData;
  static short[][] frameSizes; 
  static byte[][][] animLayers;
  static byte[][] buildTimes;
  static byte[][] fallbackCosts;
  static short[][][] baseCosts;
  static byte[][][] resourceCosts;
  static byte[][] houseData;

  static  byte[][][] productionRates;
  static byte[][][] cropData;
  static byte[] byteBlobA;
  static byte[] byteBlobB;
  static byte[] byteBlobC;
  static byte[] byteBlobD;
  static short[] shortBlobA;
  static short[] shortBlobB;
  static byte[]  byteBlobE;
  static byte[]  byteBlobF;
  static byte[] byteBlobG;
  static byte[] byteBlobH;
  static byte[] buyableTypes;
  static byte[]  byteBlobJ;
  static short[] shortBlobC;
  static  byte[] byteBlobK;
  static byte[] byteBlobL;
  static short[] costTable2;
  static short[]  shortBlobE;
  InputStream resourceStream;
  static byte flagByte = 0;

  public Thread workerThread;
  public int loadStep;
  public int loadTotal;
  public int loadState;
  public static int viewWidth;
  public static int viewHeight;
  public byte[] messageBytes;
  public byte messageType;
  public byte[] eventBytes;
  public byte eventType;
  public static int frameCount = 0;
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  int scrollX;
  int scrollY;
  int scrollMinX;
  int scrollMinY;
  int scrollMaxX;
  int scrollMaxY;
  public String[] textLines;
  public int textLineCount;
  static short[] imageInfo = new short[]{
      0, 72, 36, 0, 0,   1, 72, 36, 0, 0,   3, 72, 36, 0, 0,   4, 52, 28, 10, 3,
      2, 72, 61, 0, -25,   6, 52, 44, 10, -13,   8, 53, 52, 9, -21,   9, 52, 31, 10, 0,
      10, 58, 45, 5, -15,   11, 51, 55, 11, -24,   12, 52, 45, 10, -15,   13, 52, 68, 10, -37,
      14, 52, 45, 10, -14,   7, 52, 40, 10, -9,   15, 52, 39, 10, -8,   16, 52, 40, 10, -9,
      19, 82, 46, -5, -5,   31, 24, 24, 0, 0,   30, 28, 28, 0, 0,   29, 28, 28, 0, 0,
      23, 7, 10, 1, -3,   27, 16, 16, 0, 0,   28, 49, 24, 0, 0,   26, 9, 9, 0, 0,
      17, 14, 14, 0, 0,   20, 52, 26, 10, 5,   21, 7, 10, -3, -11,   22, 11, 14, -5, -16,
      24, 25, 24, 0, 0,   25, 7, 15, -3, -18,   45, 7, 7, 0, 0,   46, 45, 45, 0, 0,
      33, 6, 10, -3, -11,   32, 6, 10, -3, -11,   34, 6, 10, -3, -11,   35, 7, 10, -3, -11,
      43, 45, 45, 0, 0,   44, 45, 45, 0, 0,   59, 142, 57, -142, 0,   60, 17, 12, 4, 72,
      61, 50, 204, 0, 0,   62, 190, 54, 0, 0,   63, 14, 14, 0, 0,   64, 12, 21, 10, 168,
      5, 72, 36, 0, 0,   53, 38, 42, 0, -6,   54, 41, 42, -41, -6,   55, 44, 81, 0, 0,
      56, 6, 19, 0, 0,   57, 25, 60, 0, 0,   47, 20, 13, 0, 0,   58, 63, 21, 0, 0,
      48, 20, 2, 0, 0,   49, 6, 13, 0, 0,   50, 26, 16, 0, 0,   51, 7, 10, 0, 0,
      52, 7, 10, 0, 0,   18, 13, 13, 0, 0,   37, 77, 63, 0, 0,   40, 50, 36, 0, 0};
  static short[] imageIdsA = new short[]{38, 39, 40, 41, 42, 43};
  static short[] imageIdsB = new short[]{24, 19, 18, 17, 47, 48, 49, 51, 58, 59};
  static short[] imageIdsC = new short[]{0, 1, 13, 2, 3, 4, 5, 44, 6, 7, 8, 9, 10, 11, 12, 14, 15, 57, 16, 25, 26, 27,
      20, 28, 29, 23, 22, 33, 32, 34, 35, 36, 37, 30, 31, 50, 52, 53, 54, 55, 56};
  static short[] imageIdsD = new short[]{0, 19, 17, 52, 53, 55, 45, 46, 47, 48, 49, 51};
  private String[] pageLines;
  private String[] titleLines;
  private int textX;
  private int textY;
  private int textWidth;
  private int textHeight;
  private boolean textChanged;
  private short scrollPosition;
  private short scrollRange;
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private boolean boxVisible;
  private int boxColor;
  public short[] spriteIndex;
  int spriteCount;
  public int[] menuItems;
  public int menuItemCount;
  public int[] menuStack;
  public int[][] menuHistory;
  public int[] menuOffsets;
  public int menuX;
  public int menuY;
  public int menuWidth;
  public int menuHeight;
  public int menuSelection;
  public int menuTop;
  public int menuVisibleRows;
  public int menuRowHeight;
  public boolean menuOpen;
  public int[] keyStates;
  public int[] keyRepeats;
  public boolean keyPressed;
  public boolean keyReleased;
  public boolean keyHeld;
  public Image[] images;
  public boolean[] imageLoaded;
  public boolean imagesReady;
  private boolean[] imageRequested;
  byte[] imageFlags;
  short[] imageWidths;
  short[] imageHeights;

  public static Object[] cachedObjects;
  public static int[][] cachedIntGrid;
  public static byte[] cachedBytes;
  public static int[] cachedInts;
  public static long[] cachedLongs;
  public static short defaultWidth = 100;
  public static short defaultHeight = 100;
  public static final String[] fileSuffixes = new String[]{".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"}; 
  public static final String[] mediaMimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
  public static int soundVolume = 0;
  static boolean soundEnabled = true;
  static boolean musicEnabled = true;
  static boolean rewindOnStart = true;
  static int retryCount = 0;
  public static int errorCode = 0;
  
  public static FontRenderer fontRenderer = null;
  
static boolean connected = false;
  static int currentTrack = -1;
  


   static int screenWidth2;
   static int screenHeight2;

  boolean exitPending;
  public static Font menuFont;
  public static Random random = new Random();
  public static Font textFont;
  public static int fontHeight;

  /**
   * * GAME VALUES
   */
  public long keyTime;
  public boolean longPress;
  public int tickCount;
  public int dayCount;
  public boolean hasMap;
  public boolean busy2;
  public int assignCounter;
  public int eventStartTick;
  public int focusZ;
  public boolean canAdvance;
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
  public Building capital;


 public static Townsmen4 instance = null;
 byte[] byteBuffer;
 boolean flagA;
 int animationStep;
 boolean flagB;
 boolean flagC;
 boolean flagD;
 byte flagByte2;
 boolean raining;
 byte byteState;
 String flagString;
 public boolean inDialog;
 public int dialogDay;
 public int introStep;
 public int pauseDelay;
 public boolean bonusFlag;
 public ActionPanel hud;

 public byte maxPopulation;
 public byte currentPopulation;
 public byte cursorMode;
   public byte[][] incomeTable;

  public boolean actionDone;
  boolean[] cheatMatched;
  int cheatStep;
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
  int eventIndex2;
  int delayTicks;
  int branch;
  byte[][] costs;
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
  int[] costTable;
  public int colCount;
  public int rowCount;
  public int buildingWidth;
  public int buildingHeight;
  public int buildingCount;
  public int buildingLevel;
  public int buildingState;
  public int buildingOwner;
  public int buildingCost;
  public Building[][] cellGrid;
  public byte animating;
  int[] eventCodes;
  byte eventIndex;
  public int cursorX;
  public int cursorY;
  public int defaultCol;
  public int defaultRow;
  int autoSaveCounter;
  public int[] itemIds;
  public Vector actions;
  public Order currentPlayer;
   public int cooldownA;
  public int cooldownB;
  public boolean resizeFlag;
  Vector actors;
  byte[] recordBytes;
  byte recordType;
  int recordIndex;
  boolean confirmed;
  public short hp;
  public byte phase;
  public int[][] gridValues;
  public Building[] actionTargets;
  public int selectedIndex2;
    public static byte[][] moveTable = new byte[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 1}, {2, 2}, {2, 2}, {2, 2},
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};
    public int[] flagTable;
  public static int[][][] bonusTable = new int[][][]{
      {{0, 1, 1, 2, 0, 0, 1, 1}, {-2, -1, 0, 1, 0, 1, 2, 3}, {-3, -2, -1, 0, 1, 2, 3, 4}},
      {{0, 1, 2, 3, -2, -1, 0, 0}, {0, 0, 1, 1, -1, 0, 0, 1}, {-1, 0, 1, 2, 0, 1, 2, 3}},
      {{1, 2, 3, 4, -2, -2, -1, -1}, {-1, 0, 1, 2, -1, -1, 0, 1}, {0, 0, 1, 1, 0, 0, 0, 1}}};
    byte lastSlot;
    Vector activeList;
  

    private boolean hasRecordStore(int id){
        RecordStore fn;
        try {
           fn = RecordStore.openRecordStore("BS"+id,
                                             false);
        }
        catch (Exception  e) {return false;}

        if (fn != null)
            try
            {
               fn.closeRecordStore();
            }
            catch (Exception e) {}

        return true;
     }
   private void deleteRecordStore(int id) {
       if ( !hasRecordStore(id) ) return;
       try {
           RecordStore fn = RecordStore.openRecordStore("BS" + id, false);
           if (fn.getNumRecords() == 1) {
               fn.deleteRecord(1);
           }
           fn.closeRecordStore();
           RecordStore.deleteRecordStore("BS" + id);
       }catch (Exception e){
           }

       }
 
    private byte[] readRecord(int id) {
        RecordStore fn = null;
        byte[] buffer = null;
        loadedValue = -1;
        try {
            fn = RecordStore.openRecordStore("BS" + id, false);
            buffer = fn.getRecord(1);
            loadedValue = 0;
        }catch (Exception e) {
            buffer = null;
            loadedValue = -1;
        }
        if ( fn != null ) try { fn.closeRecordStore(); }catch (Exception e) {}
        return buffer;
    }

     private int writeRecord(int id, byte[] bytes){
        RecordStore fn = null;
        loadedValue = 0;
        boolean addRecord = false;
        try {
            fn = RecordStore.openRecordStore("BS" + id, true);
            if ( fn.getNumRecords() < 1 ) {
                // one-byte placeholder so that record 1 exists for setRecord
                fn.addRecord(bytes, 0, 1);
                addRecord = true;
            }
            if ( fn.getSizeAvailable() < bytes.length * 2 ) {
                loadedValue = -2;
             }
            else {
                fn.setRecord(1, bytes, 0, bytes.length);
                addRecord = false;

            }
        }catch (RecordStoreNotFoundException e) { loadedValue = -2; }
        catch (Exception  e) { loadedValue = -1;}

        if ( fn != null )
            try
            {
                fn.closeRecordStore();
                // a store that only holds the placeholder is removed again
                if ( addRecord ) deleteRecordStore(id);
            }
            catch (Exception  e) {}
        return loadedValue;
    }
     

  }
