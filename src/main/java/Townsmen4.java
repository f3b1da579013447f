import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet that runs the whole game: menus built from actionTable, the map simulation stepped in
 * runFrame, the message and battle screens, and sound played through static track tables. Screen
 * ids index actionTable; ids 5 to 29 are menu pages drawn by drawBackground, and 30 to 39 are game
 * screens drawn by drawOverlay.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {
    public GameCanvas screen;
    public Thread gameThread;
    public static int currentScreen;
    public int previousScreen = -1;
    public boolean paused;
    /**
     * Target states that enterState hands to LoaderThread; while it runs, currentScreen is 0,
     * which drawScreen paints as the wait text.
     */
    private int[] loaderScreens = new int[]{9, 10, 11, 12, 13, 14, 31};
    /**
     * Frames the splash (screen 2) stays up before runFrame moves to screen 5; reset to 10
     * whenever it runs out.
     */
    public int countdown = 10;

    /**
     * One row per screen id, read as groups of four ints: [0] string id or -1, [1] value, [2]
     * entry kind, [3] extra. Kind 0 is the title entry, whose [1] is 0 for a scrolling list and 1
     * for a text page. Kind 1 items open screen [1], kind 2 items run command [1], kind 3 items
     * are checkboxes bound to flags, and kind 4 entries supply the page text. Kinds 5 and 6 are
     * the left and right soft keys, with [3] as their icon frame, and a kind 5 value of 500 means
     * act on the focused item. Any screen that reaches processKeys needs a non-empty row, since up
     * and down read index 1.
     */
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

  /**
   * One row per sound, and the row index equals the id in column 0. Columns: 0 sound id, 1 file
   * number, 2 index into fileSuffixes and mediaMimeTypes, 3 priority group, 4 flag bits, 5 random
   * group (-1 for none); column 6 is not read in this class. Flag bits: 0 preload and keep in
   * memory, 1 keep the player after stop, 2 play through the sound thread, 3 absolute block mode,
   * 4 exclusive mode, 5 use altVolume. For example, 7 sets bits 0 to 2 and 15 sets bits 0 to 3.
   * Rows 2 to 10 share random group 1, so a request for any of them may play another one from that
   * set.
   */
  public static final int[][] soundTable = new int[][]{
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

   static byte[] stringData;   
   static String defaultLang = "";
   static String langTable[][];
   private Vector screenStack;
   private Vector focusStack;
   public static byte[] flags;
   int recordStatus;
   /**
    * Break characters for both wrapText versions; in the static one each part ends at the first of
    * these it finds.
    */
   private static char[] separators = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
   static byte[][] goodsGroups;
   static byte[] workRates;  
   static byte[][][] mapLayers;
   static byte[] colorData;
   static byte[] terrainTimes;
  static short[][] terrainStockMax; 
  static byte[][][] storageLimits;
  static byte[][] buildTimes;
  static byte[][] downgradeTimes;
  static short[][][] baseCosts;
  static byte[][][] upkeepCosts;
  static byte[][] productionTimes;

  static  byte[][][] productionRates;
  static byte[][][] scoreWeights;
  static byte[] byteBlobA;
  static byte[] byteBlobB;
  static byte[] byteBlobC;
  static byte[] byteBlobD;
  static short[] shortBlobA;
  static short[] shortBlobB;
  static byte[]  byteBlobE;
  static byte[]  byteBlobF;
  static byte[] byteBlobG;
  static byte[] producedGoods;
  static byte[] richLandTypes;
  static byte[]  poorLandTypes;
  static short[] eventPhaseDays;
  static  byte[] eventChances;
  static byte[] eventIntervals;
  static short[] goodsNameIds;
  static short[]  typeNameIds;
  InputStream resourceStream;
  /**
   * Read from the "/ldf" header: 0 turns translation off, 1 always loads the default language, 2
   * loads a file named after the locale, and 3 maps the locale through langTable.
   */
  static byte langMode = 0;

  /**
   * Five shorts per sprite id: image index, frame width, frame height, x offset, y offset, so
   * sprite i starts at i*5. Frames are laid out in the image left to right, then top to bottom.
   * There are 60 sprites, matching the 60-entry spriteFrames, spriteX and spriteY arrays.
   */
  static short[] spriteDefs = new short[]{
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
  /**
   * Sprite ids enabled for the menu pages, the HUD panel, the map and the battle screen
   * respectively.
   */
  static short[] menuSprites = new short[]{38, 39, 40, 41, 42, 43};
  static short[] hudSprites = new short[]{24, 19, 18, 17, 47, 48, 49, 51, 58, 59};
  static short[] mapSprites = new short[]{0, 1, 13, 2, 3, 4, 5, 44, 6, 7, 8, 9, 10, 11, 12, 14, 15, 57, 16, 25, 26, 27,
      20, 28, 29, 23, 22, 33, 32, 34, 35, 36, 37, 30, 31, 50, 52, 53, 54, 55, 56};
  static short[] battleSprites = new short[]{0, 19, 17, 52, 53, 55, 45, 46, 47, 48, 49, 51};
  public Image[] images;
  public boolean[] imageWanted;
  public boolean imagesReady;

  /**
   * trackPlayers holds one Player per soundTable row. trackInfo columns are 0 requested sound id,
   * 1 file number, and 2 the trackPlayers slot holding the player, all -1 when unused. trackStates
   * values: -1 new, 0 playing, 1 stopped, 2 reached end of media, 4 requested.
   */
  public static Object[] trackPlayers;
  public static int[][] trackInfo;
  public static byte[] trackStates;
  public static int[] cachedInts;
  public static long[] cachedLongs;
  /**
   * Percentages; playTrack passes 255*volume/125, which is 204 for 100, and VolumeControl clamps
   * levels above 100 to 100.
   */
  public static short volume = 100;
  public static short altVolume = 100;
  public static final String[] fileSuffixes = new String[]{".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"}; 
  public static final String[] mediaMimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
  public static int soundCount = 0;
  /**
   * While set, requests wait in pendingTrack for playPending, and releasing any one track releases
   * all of them.
   */
  static boolean queueSounds = true;
  /**
   * Lets a sound displace one of the same priority group, not only a lower one.
   */
  static boolean equalGroupReplaces = true;
  static boolean rewindOnStart = true;
  static int retryCount = 0;
  public static int playAttempts = 0;
  
  public static FontRenderer soundThread = null;
  
static boolean connected = false;
  static int pendingTrack = -1;
  
  boolean resumingSave;
  public static Font menuFont;
  public static Random random = new Random();
  public static Font textFont;
  public static int pendingKey;

  /**
   * * GAME VALUES
   */
  public long cursorMoveTime;
  public boolean showCellInfo;
  public int tickCount;
  public int dayCount;
  public boolean wipeoutCheck;
  public boolean busy2;
  public int eventDuration;
  public int eventStartTick;
  public int eventCooldownEnd;
  public boolean canAdvance;
  public boolean randomEventsOff;
  public String messageText;
  public Building eventBuilding;
  public byte difficulty;
  public boolean advancingLevel;
  public int foodStock;
  public int battlesWon;
  public int battlesLost;
  public byte cityLevel;
  public byte goldStock;
  public boolean aiTownOn;
  public boolean aiRaidOn;
  public boolean hasChild;
  public Building capital;

 public static Townsmen4 instance = null;
 byte[] campaignProgress;
 boolean showingMessages;
 int levelResult;
 boolean inCampaign;
 boolean savePending;
 boolean levelStarting;
 byte currentLevel;
 boolean raining;
 byte productCycle;
 String waitText;
 public boolean fastForward;
 public int fastForwardDay;
 public int backdropRedraws;
 public int totalScore;
 public boolean newYearShown;
 public ActionPanel hud;

 public byte maxPopulation;
 public byte currentPopulation;
 public byte workersNeeded;
   public byte[][] workerCosts;

  public boolean mapInputBlocked;
  boolean[] cheatMatched;
  int cheatStep;
  private short[][] squads;
  private short[][] squadUnits;
  int dayIconStep;
  int[] dayIconFrames;
  int populationIconStep;
  int[] populationIconFrames;
  int maxPopulationIconStep;
  int[] maxPopulationIconFrames;
  int goldIconStep;
  int[] goldIconFrames;
  Vector messageQueue;
  int messagesLeft;
  int triggerIndex;
  int branch;
  byte[][] goalMessages;
  byte goalMessageCount;
  Vector winConds;
  Vector altWinConds;
  Vector winActions;
  Vector altWinActions;
  Vector loseConds;
  Vector altLoseConds;
  Vector loseActions;
  Vector altLoseActions;
  Vector evenConds;
  Vector oddConds;
  Vector evenActions;
  Vector oddActions;
  boolean tributeOn;
  int tributeTimer;
  int[] tributeCosts;
  public int colCount;
  public int rowCount;
  public int firstCol;
  public int firstRow;
  public int viewX;
  public int viewY;
  public int viewShiftY;
  public int visibleCols;
  public int visibleRows;
  public Building[][] cellGrid;
  public byte animTick;
  int[] typeSprites;
  byte ripeBlinkStep;
  public int cursorX;
  public int cursorY;
  public int lastCursorCol;
  public int lastCursorRow;
  int autoSaveCounter;
  public int[] goodsIcons;
  public Vector actions;
  public Order raider;
   public int trafficTimer;
  public int raidTimer;
  public boolean weeklyTrafficSent;
  Vector actors;
  byte[] menuCursorStack;
  byte menuDepth;
  int menuCursor;
  boolean backChosen;
  public byte eventPhase;
  public int[][] notices;
  public Building[] noticeCells;
  public int noticeIndex;
    /**
     * Two values per cell type, each in -1..2 so that writeHeader can pack them as value+1 into
     * two bits. Runtime script step type 4 overwrites the entries for types 5 to 15, and
     * startBuilding lets a new building start working only when [1] is above -1.
     */
    public static byte[][] typeUnlocks = new byte[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 1}, {2, 2}, {2, 2}, {2, 2},
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};
    public int[] fixedNeeds;
  /**
   * Indexed [fixedNeeds[0]-1][fixedNeeds[1]-1][fixedNeeds[2]+offset], so the first two needs must
   * be 1..3 and the third plus offset must be 0..7.
   */
  public static int[][][] bonusTable = new int[][][]{
      {{0, 1, 1, 2, 0, 0, 1, 1}, {-2, -1, 0, 1, 0, 1, 2, 3}, {-3, -2, -1, 0, 1, 2, 3, 4}},
      {{0, 1, 2, 3, -2, -1, 0, 0}, {0, 0, 1, 1, -1, 0, 0, 1}, {-1, 0, 1, 2, 0, 1, 2, 3}},
      {{1, 2, 3, 4, -2, -2, -1, -1}, {-1, 0, 1, 2, -1, -1, 0, 1}, {0, 0, 1, 1, 0, 0, 0, 1}}};
    byte lastSlot;
    Vector activeList;
    public Thread loader;
    public int pendingState;
    public int lastState;
    public static int screenWidth;
    public static int screenHeight;
    public static int focusIndex;
    public int listScroll;
    public int restoredFocus;
    public int restoredListScroll;
    int textScroll;
    int titleScrollPause;
    int itemScroll;
    int itemScrollPause;
    public String[] lines;
    public int lineOffset;
  public byte[] animFrames;
  public byte animIndex;
  public byte[] lowerAnimFrames;
  public byte lowerAnimIndex;
  public int itemIndex;
  int textScrollDir;
  int itemScrollDir;
  private String[] shownLines;
  private String[] messageLines;
  private int charIndex;
  private int textX;
  private int textY;
  private int lineHeight;
  private boolean textComplete;
  private short maxBoxLines;
  private short portraitSprite;
  private int textOffsetY;
  private int bottomLine;
  private int boxLines;
  private boolean needsRedraw;
  private int portraitY;
  public short[] boxRect;
  int portraitFrame;
  byte[] spriteFrames;
  short[] spriteX;
  short[] spriteY;
    private int lineCount;
    public  int[] choiceIcons;
    public int reelStep;
    public int[] spinFrames;
    public int[][] choiceSequences;
    public int[] lossFrames;
    public int leftTroops;
    public int rightTroops;
    public int leftChoice;
    public int rightChoice;
    public int spinTicks;
    public int resultTicks;
    public boolean reelsSpinning;
    public int[] leftReel;
    public int[] rightReel;
    public boolean pauseShown;
    public boolean leftLost;
    public boolean lossSoundPending;
	// sprites
	private boolean[] enabled;
    public static byte[] savedOptionFlags;
    public int screenBeforeMenu;
    public int cityZoom;
    public int cityRotation;
	public short eventTimer;

  
    /**
     * "BS"+id stores hold only the settings; save games, progress and scores use the separate
     * "ByteStorage"+id stores further down.
     */
    private boolean hasRecordStore(int id){
        RecordStore store;
        try {
           store = RecordStore.openRecordStore("BS"+id,
                                             false);
        }
        catch (Exception  e) {return false;}

        if (store != null)
            try
            {
               store.closeRecordStore();
            }
            catch (Exception e) {}

        return true;
     }
   /**
    * Only record 1 is ever used; it is deleted before the store itself.
    */
   private void deleteRecordStore(int id) {
       if ( !hasRecordStore(id) ) return;
       try {
           RecordStore store = RecordStore.openRecordStore("BS" + id, false);
           if (store.getNumRecords() == 1) {
               store.deleteRecord(1);
           }
           store.closeRecordStore();
           RecordStore.deleteRecordStore("BS" + id);
       }catch (Exception e){
           }

       }
 
    /**
     * Returns record 1, or null with recordStatus -1 when the store or record is missing.
     */
    private byte[] readRecord(int id) {
        RecordStore store = null;
        byte[] buffer = null;
        recordStatus = -1;
        try {
            store = RecordStore.openRecordStore("BS" + id, false);
            buffer = store.getRecord(1);
            recordStatus = 0;
        }catch (Exception e) {
            buffer = null;
            recordStatus = -1;
        }
        if ( store != null ) try { store.closeRecordStore(); }catch (Exception e) {}
        return buffer;
    }

     /**
      * Writes record 1 of "BS"+id. Returns 0 on success, -2 when free space is under twice the
      * data size or the store is missing, and -1 on any other error.
      */
     private int writeRecord(int id, byte[] bytes){
        RecordStore store = null;
        recordStatus = 0;
        boolean addRecord = false;
        try {
            store = RecordStore.openRecordStore("BS" + id, true);
            if ( store.getNumRecords() < 1 ) {
                // one-byte placeholder so that record 1 exists for setRecord
                store.addRecord(bytes, 0, 1);
                addRecord = true;
            }
            // Twice the data size must be free, not just the size itself.
            if ( store.getSizeAvailable() < bytes.length * 2 ) {
                recordStatus = -2;
             }
            else {
                store.setRecord(1, bytes, 0, bytes.length);
                addRecord = false;

            }
        }catch (RecordStoreNotFoundException e) { recordStatus = -2; }
        catch (Exception  e) { recordStatus = -1;}

        if ( store != null )
            try
            {
                store.closeRecordStore();
                // a store that only holds the placeholder is removed again
                if ( addRecord ) deleteRecordStore(id);
            }
            catch (Exception  e) {}
        return recordStatus;
    }

    /**
     * Greedy line breaker for menu pages. It cuts the text into parts that each keep their
     * trailing separator, packs parts onto a line while their trimmed width stays under maxWidth,
     * and cuts a part wider than a whole line character by character. The result has lineCount+1
     * entries, each trimmed and then prefixed with leftPadding spaces.
     */
    public static String[] wrapText(String text, Font font, int maxWidth,
                                    int leftPadding)
    {
      int textLength = 0;
      int lineCount = 0;
      String line = "";
      String outputText = "";

      if (leftPadding > 0)
	{
	  // Each padding space narrows the usable width by one space width.
	  maxWidth = maxWidth - leftPadding * font.charWidth(' ');
	}

      while (text.length () > 0)
	{

	  //Find separators
	  int sep = text.length();
	  for (int c = 0; c < separators.length; c++)
	    {
	      int index = text.indexOf(separators[c]);
	      if (index < sep && index != -1)
		{
		  sep = index;
		}
	    }

	  // break text in some parts
	  String part;
	  if (sep == text.length ())
	    {
	      part = text.substring(0, sep);
	      text = "";
	    }
	  else
	    {
	      // The separator stays at the end of the part, so a newline is carried into the line text
	      // and later splits it.
	      part = text.substring(0, sep + 1);
	      text = text.substring (sep + 1, text.length());
	    }

	  // analyse text part
	  int partLength = 0;

	  // A one-character part is measured as is so a lone separator keeps its width; longer parts
	  // are measured without their surrounding whitespace.
	  if (part.length() <= 1)
	      {
		partLength =font.charsWidth (part.toCharArray(), 0, part.length()); 
	      }
	    else
	      {
		partLength =font.charsWidth (part.trim().toCharArray(), 0, part.trim().length()); 
	      }

	  // A part that had whitespace trimmed adds one space width to the running line length.
	  int separatorLength = 0;
	  if (part.trim().length() != part.length())
	      separatorLength = font.charWidth(' ');

	  //If the whole word still fits means it's not a very long word
	  if ((textLength + partLength < maxWidth) &&
	      (line.indexOf('\n') == -1))
	    {
	      line = line + part;
	      textLength += partLength + separatorLength;
	    }
	  else
	    {

	  // A part wider than the whole line is cut: characters are counted until the line is full,
	  // and the rest carries on to the next line.
	  int cut = 0;
	  //Find out how far the cut must be
	  if (partLength > maxWidth)
	    {
	      while (cut < part.length())
		{

		  if (textLength + font.charWidth(part.charAt(cut)) < maxWidth)
		    {

		      textLength += font.charWidth(part.charAt(cut));
		      cut++;
		    }
		  else
		    {
		      if (cut > 1)
			{

			  line = line + part.substring(0, cut - 1);
			  part = part.substring(cut - 1, part.length());

			  partLength =font.charsWidth (part.trim().toCharArray(), 0, part.trim().length()); 
			}

		      if (partLength < maxWidth)
			{
			  if (line.indexOf('\n') == 0)
			      lineCount++;
			  outputText = outputText + line;

			  if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0)
			    {

			    outputText = outputText + '\n';
			    }
			  line = part;
			  textLength = partLength + separatorLength;
			  lineCount++;
			  break;
			}
		      else
			{
			  // here we cut at a word

			  if (line.indexOf('\n') == 0)
			    {
			      lineCount++;
			    }
			  outputText = outputText + line;
			  if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0)
			    {
			      outputText = outputText + '\n';
			    }
			  line = "";
			  lineCount++;
			  textLength = 0;
			  cut = 0;
			}

		    }
		}
	    }

	  else
	    {
	      if (line.length () > 0)
		{
		  outputText = outputText + line;
		  if (line.indexOf('\n') == -1 && part.indexOf('\n') != 0)
		    {
		      outputText = outputText + '\n';
		      line = line + "\n";
		    }

		  if (part.indexOf('\n') != 0 || text.indexOf('\n') == 0 && part.indexOf('\n') == 0 || line.indexOf('\n') != -1)
		    {
		      if (part.indexOf('\n') != -1 && line.indexOf('\n') == -1)
			{
			  lineCount--;
			}
		      lineCount++;
		    }

		}

	      line = part;
	      textLength = partLength + separatorLength;
	    }
	    }
	  if (text.length() == 0&&part.length()>0)
	    outputText += line;

	}

      // Lines are taken from outputText at each newline, so lineCount must count every newline
      // written above.
      String[] lines = new String[lineCount + 1];

      String padding;
      {
	{
	  padding = "";
	  int newlineIndex;
	  if (leftPadding > 0)
	    {

	      for (int j = 0; j < leftPadding; j++)
		{
		  padding += ' ';
		}
	    }
	  newlineIndex = 0;
	  int lineIndex = 0;
	  // Stops at the end of the array or when no newline is left; any remainder goes into the
	  // current slot below.
	  for (; newlineIndex != -1 && (lineCount + 1) != lineIndex; lineIndex++)
	    {

	      newlineIndex = outputText.indexOf("\n");
	      String nextLine;

	      if (newlineIndex == -1)
		{
		  nextLine = outputText.substring(0, outputText.length());
		}
	      else
		{
		  nextLine = outputText.substring(0, newlineIndex);
		}

	      lines[lineIndex] = nextLine.trim();

	      if (leftPadding > 0)
		{

		  lines[lineIndex] = padding + lines[lineIndex];
		}
	      if (newlineIndex < outputText.length() && newlineIndex != -1)
		{
		  outputText = outputText.substring(newlineIndex + 1,outputText.length());
		}
	      else
		{
		  outputText = "";
		  break;
		}
	    }
	  if (lineCount > 0 && outputText.length() > 0)
	    {
	      if (leftPadding > 0)
		{
		  lines[lineIndex] = padding + outputText;

		}
	      else
		{
		  lines[lineIndex] = outputText;
		}
	    }

	}
      }
      return lines;
    }

    /**
     * Sum of per-character widths; 0 for null.
     */
    public static int textWidth(String text, Font font)
    {
      if (text == null)
	{
	  return 0;
	}
      int width = 0;

      for (int c = 0; c < text.length(); c++)
	{
	  width += font.charWidth(text.charAt(c));
	}
      return width;
    }

   /**
    * Widest single character of the text; 0 for null.
    */
   public static int maxCharWidth (String text, Font font)
    {
      if (text == null)
	{
	  return 0;
	}
      int maxWidth = 0;

      for (int c = 0; c < text.length (); c++)
	{
	  if (maxWidth < font.charWidth (text.charAt (c)))
	    {
	      maxWidth = font.charWidth (text.charAt (c));
	    }
	}

      return maxWidth;
    }

	/**
	* Read the string database header.
	*/
    public int loadLanguageHeader()
	{
    	// Header layout: version byte, mode byte, length-prefixed default language, and in mode 3
    	// a count followed by pairs of length-prefixed locale and file name. Lengths are read as
    	// signed bytes, so a length over 127 gives a negative array size and the method returns
    	// -1.
    	InputStream istream=null;
	    {
	        try
	        {
	            istream = getClass().getResourceAsStream("/ldf");
	        }
	        catch(Exception e)
	        {
	            return -1;
	        }

	        // If it failed just abort. Nothing we can do.
	        if (istream == null)
	        {
	            return -1;
	        }

	        try
	        {
	          istream.read(); // version
	          langMode = (byte)istream.read(); // language mode
	          byte[] tmp = new byte[(byte)istream.read()]; // default language length
	          istream.read(tmp); // default language
	          defaultLang = new String(tmp);

	          if(langMode==3)     // Read language map
	          {
	              int langMapLength = (byte)istream.read(); // language map length
	              langTable = new String[langMapLength][2];

	              for(int i=0; i<langMapLength; i++)
	              {
	                  tmp = new byte[(byte)istream.read()]; // language length
	                  istream.read(tmp); // language
	                  langTable[i][0] = new String(tmp);

	                  tmp = new byte[(byte)istream.read()]; // filename length
	                  istream.read(tmp); // filename
	                  langTable[i][1] = new String(tmp);
	              }
	          }
	      }
	      catch(Exception e)
	      {
	          return -1;
	      }
	    }

    	try {
			istream.close();
		} catch (Exception e1) {
			return -1;
		}
    	
        // attempt cleanup to save memory
        istream = null;
        System.gc();

        return 0;
	}
    
    /**
	* Load the language with the given ID from resource file <pre>/[langID|fileName].lng</pre>
	* @param langID the language ID
	* @return 0 on success or -1 on error
	*/
    private int loadLanguage(String langID)
	{
        // Load the language table
        try
        {
        	// Language file "/<id>.lng": a 2-byte little-endian total size that counts those two
        	// bytes, then the string data kept in stringData. For example, header bytes 0x10 0x27
        	// give 10000, and 9998 bytes are read.
        	int res=0;
        	InputStream istream;
        	
            String finalLangID = null;
            { // Load the language table
                switch(langMode)
                {
                // Translation OFF -- don't even load!
                case 0:
                    res =  -1;
                    break;

                // Translation ON with only one static language. Always load that.
                case 1:
                    finalLangID = defaultLang;
                    break;

                // Translation ON with user languages but without language map.
                // Load the user language (suffixed).
                case 2:
                    finalLangID = langID;
                    break;

                // Translation ON with user languages and a language map.
                // Find language ID.
                case 3:
                {
                    boolean notFound=true;
                    for(int i=0; i<langTable.length && notFound; i++)
                    {
                        if(0 == langTable[i][0].compareTo(langID))
                        {
                            notFound = false;
                            finalLangID = langTable[i][1];
                        }
                    }
                    break;
                }
                }
            }

            // If we were told not to load.. don't!
            if(res==-1)
            {
                return res;
            }

            // If we didn't find a language ID in the map
            // or no language specified.. use default.
            if (finalLangID == null)
            {
                finalLangID = defaultLang;
            }

            // Load the desired language
            istream = getClass().getResourceAsStream("/"+finalLangID+"."+"lng");

            // If the language file failed to load then try to load the default that we already know exists
            if(istream == null && 0 != finalLangID.compareTo(defaultLang))
            {
                istream=getClass().getResourceAsStream("/"+defaultLang+"."+"lng");
            }

            // If the default failed to load, we're dead
            if (istream == null)
            {
                return -1;
            }

            //read the size of the data
            byte[] header= new byte[2];
            istream.read(header,0,2);
            int size = ((header[1]+256)%256<<8 | (header[0]+256)%256)-2;
            if(size<0)
            {
                return -1;
            }
            //Initialise the string array
            header=null;
            byte[] data= new byte[size];

            istream.read(data);

            stringData = data;

            // Close the string file
            try{
            	istream.close();
            }catch (Exception e) {
            	return -1;
            }

            return res;
        }
        catch (Exception e)
        {
            return -1;
        }
	}

    /**
     * Any negative result quits the MIDlet.
     */
    public void quitIfError(int rc)
	{
	    if(rc < 0)
	    {
	        destroyApp(true);
	    }
	}

    /**
     * stringData byte 0 is the encoding; from byte 1 on sits a table of 2-byte little-endian
     * offsets. String n runs from the offset at table entry n+1 to the one at entry n+2, so for n
     * = 0 the start is bytes 3-4 and the end bytes 5-6.
     */
    public static String getString(int stringId){
    	String s=null;
    	if(langMode==0){
    		return "BAADFOOD";
    	}
    	stringId++;
        //Translatable and index is within bounds
        int stringTablePos = stringId * 2;

        if(stringTablePos < 0 || stringTablePos >= stringData.length)
        {
            return "";
        }

        // (b+256)%256 turns a signed byte into 0..255 before shifting.
        int end = (stringData[stringTablePos+4]+256)%256<<8 |
            (stringData[stringTablePos+3]+256)%256;
        int start = (stringData[stringTablePos+2]+256)%256<<8 |
            (stringData[stringTablePos+1]+256)%256;

        byte[] bytes = new byte[end - start];

        {
            System.arraycopy(stringData, start, bytes, 0, bytes.length);
        }

        //translation encoding
        switch (stringData[0])
        {
        // Ascii
        case 0:
            s = (new String(bytes, 0, bytes.length)).replace('\r', '\n');
            break;
            // Unicode
        case 1:
            {
                StringBuffer sb = new StringBuffer(bytes.length / 2);
                for(int i=0; i<bytes.length-1; i+=2)
                {
                    sb.append((char)
                        ((bytes[i + 1]+256)%256 << 8 |
                            (bytes[i]+256)%256));
                }
                s = sb.toString().replace('\r', '\n');
            }
            break;
            // UTF-8
        case 2:
            {
                // create a bigger array that has the 2-byte length of the string prepended
                byte[] utfBytes = new byte[bytes.length + 2];
                // put length of the array in the first two bytes
                utfBytes[0] = (byte)(bytes.length >>> 8);
                // readUTF expects a 2-byte big-endian length first; lengths over 65535 would lose
                // their high bits here.
                utfBytes[1] = (byte)(bytes.length);

                System.arraycopy(bytes, 0, utfBytes, 2, bytes.length);

                try
                {
                    s = (new DataInputStream(new ByteArrayInputStream(utfBytes))).readUTF().replace('\r', '\n');
                }
                catch (Exception e)
                {
                }
            }
            break;
         default:
        }
        // Finally, return the result
        
       return s;
    }

    /**
     * Reads a 2-byte big-endian count, then that many bytes from resourceStream one at a time. Any
     * error returns what was built so far, possibly null.
     */
    byte[] readBytes()
	{
	    byte[] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[size];
		    for (int n = 0; n < data.length; n++)
            {
		        resourceStream.read(temp, 0, 1);
		        data[n] = temp[0];
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    /**
     * Two big-endian counts, then the bytes in row-major order.
     */
    byte[][] readByteMatrix()
	{
	    byte[][] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[size1][size2];
	        for (int i = 0; i < data.length; i++)
            {
                for (int j = 0; j < data[0].length; j++)
                {
                    resourceStream.read(temp, 0, 1);
                    data[i][j] = temp[0];
                }
	        }
        }
        catch(Exception e) {}
	    return data;
	}

    /**
     * Three big-endian counts, then the bytes with the last index varying fastest.
     */
    byte[][][] readByteCube()
	{
	    byte[][][] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size3=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new byte[size1][size2][size3];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            for (int k = 0; k < data[0][0].length; k++)
                    {
		                resourceStream.read(temp, 0, 1);
		                data[i][j][k] = temp[0];
		            }
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    /**
     * A count, then big-endian signed 16-bit values; readShortMatrix and readShortCube follow the
     * same order as their byte versions.
     */
    short[] readShorts()
	{
	    short[] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[size];
		    for (int n = 0; n < data.length; n++)
            {
		        resourceStream.read(temp, 0, 2);
		        data[n] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    short[][] readShortMatrix()
	{
	    short[][] data = null;

        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[size1][size2];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            resourceStream.read(temp, 0, 2);
		            data[i][j] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}

    short[][][] readShortCube()
	{
	    short[][][] data = null;
        try
        {
            byte[] temp = new byte[2];
            resourceStream.read(temp, 0, 2);
            int size1=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size2=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;
            resourceStream.read(temp, 0, 2);
            int size3=temp[0] << 8& 0xFF00 | temp[1] & 0xFF;

            data = new short[size1][size2][size3];
		    for (int i = 0; i < data.length; i++)
            {
		        for (int j = 0; j < data[0].length; j++)
                {
		            for (int k = 0; k < data[0][0].length; k++)
                    {
		                resourceStream.read(temp, 0, 2);
		                data[i][j][k] = (short) ((temp[0] << 8& 0xFF00) | (temp[1] & 0xFF));
		            }
		        }
		    }
        }
        catch(Exception e) {}
	    return data;
	}

	/**
	 * The constructor sets currentScreen to -1, so only the first start shows the splash; a resume
	 * after pauseApp keeps the current screen.
	 */
	protected void startApp() {
		//Start the first screen
		if(currentScreen==-1){
			enterState(2);	
		}
		
	}

	protected void pauseApp() {
		//Release everything until app "wakes up"
		if((currentScreen==33&&hud.command==145)||currentScreen<=4){
			return;	
		}

		releaseAll();
		paused=true;
	}

	protected void destroyApp(boolean unconditional) {
		// Release everything
		releaseAll();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		
	}
    /**
     * Resets per-screen scroll state. Both previousScreen and lastState take the old screen before
     * any handler runs; handleScreen compares previousScreen to decide which image sets to reload.
     */
    public void enterState(int toState)
	{

		previousScreen = currentScreen;
		pendingState = toState;
		lastState = currentScreen;
		pendingKey=0;
		textScroll=0;
		titleScrollPause=15;
		itemScroll=0;
		itemScrollPause=15;
		
		boolean useLoader=false;
		for(byte i=(byte)loaderScreens.length;--i>-1;){
			if(loaderScreens[i]==toState){
				useLoader=true;
				break;
			};
		}

	    if(useLoader)
	    {

	    	// On this path neither handleScreenExit nor handleScreen is called here.
	    	loader=new LoaderThread(this);
			currentScreen=0;
	    	loader.start();
	    }
	    else
	    {

	    	handleScreenExit(lastState);
			handleScreen(pendingState);
			pendingKey=0;

			// restoredFocus and restoredListScroll come from popState and are applied once, after
			// the new screen's handler has run.
			if(restoredFocus != -1)
			{
				focusIndex = restoredFocus;
				restoredFocus = -1;
			}

			if(restoredListScroll!=-1)
			{
				listScroll=restoredListScroll;
				restoredListScroll=-1;
			}

			// pendingState is a field, so if handleScreen itself called enterState, the inner
			// target is what ends up in currentScreen.
			currentScreen=pendingState;
	    }
	}

    // Handles the key stored in pendingKey for the current menu screen
    public void processKeys()
    {
        // Reads and clears pendingKey once per frame on menu screens. Codes -1 to -7 are up, down,
        // left, right, fire and the left and right soft keys; 48 to 57 are the digit keys.
        int		screenIndex;
        int		keyCode = pendingKey;
		pendingKey = 0;

         switch (keyCode)
        {
            // Back
           case -7:
               screenIndex = currentScreen;

               if(screenIndex != 0)
               {
                   // The back key runs every kind 6 entry: first its command in [1] when that is
                   // not -1, then a pop of the screen stack.
                   int l = actionTable[screenIndex].length / 4;

                   for (int i = 0; i < l; i++)
                   {
                       switch (actionTable[screenIndex][i * 4 + 2])
                       {
                       case 6:
                           if(actionTable[screenIndex][i * 4 + 1] != -1)
                               handleCommand(-1, actionTable[screenIndex][i * 4 + 1], false);
                           handleCommand(-1, -1, true);
                           break;
                       }
                   }
               }
               break;
           // Enter
           case -6:
           case -5:
           case 53:
            screenIndex = currentScreen;

            // On text pages (title [1] == 1), only the left soft key confirms; key 5 and fire do
            // nothing there.
            if(screenIndex != 0 &&
               (actionTable[screenIndex][1] != 1 || keyCode != 53 && keyCode != -5))
            {
	            int l = actionTable[screenIndex].length / 4;

	            for (int i = 0; i < l; i++)
	            {
	                switch (actionTable[screenIndex][i * 4 + 2])
	                {
	                case 5:
	                    // 500 makes the soft key act on the focused item, by that item's kind.
	                    if(actionTable[screenIndex][i * 4 + 1] == 500)
	                    {
	                        int type = getSelectedType(screenIndex);
	                        int selected = findSelectedIndex(screenIndex);

	                        switch (type)
	                        {
	                        case 1:
	                            handleCommand(actionTable[screenIndex][selected * 4 + 1], -1, false);
	                            break;
	                        case 2:
	                            handleCommand(-1, actionTable[screenIndex][selected * 4 + 1], false);
	                            break;
	                        case 3:
	                            // On a checkbox, key 5 leaves the screen through the back path
	                            // instead of toggling; command 26 has no case in handleCommand.
	                            if(keyCode != -6 && keyCode != -5)
	                            {
	                                handleCommand(-1, 26, false);
	                                handleCommand(-1, -1, true);
	                                break;
	                            }
	                            handleCommand(-1, actionTable[screenIndex][selected * 4 + 1], false);
	                            break;
	                        }

	                        // Screens 22 and 19 list more levels than their table rows hold. Focus
	                        // positions past the table's own items have no entry, so the focus
	                        // index itself becomes the level number.
	                        if(screenIndex == 22)
	                        {
	                            currentLevel = (byte) focusIndex;
	                            handleCommand(-1, 7, false);
	                            break;
	                        }
	                        if(screenIndex == 19)
	                        {
	                            currentLevel = (byte) focusIndex;
	                            handleCommand(-1, 29, false);
	                        }
	                        break;
	                    }
	                    handleCommand(-1, actionTable[screenIndex][i * 4 + 1], false);
	                    break;
	                }
	            }
            }
            break;

        case -2:
        case 56:	//down
            switch (actionTable[currentScreen][1])
                {
                case 0:

	            	itemScroll=0;
	            	itemScrollPause=15;
	            	focusIndex++;

	                if(focusIndex > countChoices(currentScreen) - 1)
	                {
	                    focusIndex = countChoices(currentScreen) - 1;
	                }

	            	if(actionTable[currentScreen][0]>-1)
	            	{
	            	    // Visible list rows are (screenHeight - 57 - title height - 16) / 19,
	            	    // where 57 is the top of the list, 19 the row pitch and 16 the bottom bar.
	            	    // With screenHeight 320, font height 16 and baseline 13 this is
	            	    // (320-57-16-1-16)/19 = 12 rows.
	            	    if(listScroll + ((screenHeight - 57 - menuFont.getHeight()
	            	            - (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2 - 16) / 19) - 1 < focusIndex)
	            	    {
	            	        listScroll += 1;	//down-scroll
	            	    }
	            	    break;
	            	}

	            	if(listScroll + (screenHeight - 57 - 16) / 19 - 1 < focusIndex)
	            	{
	            	    listScroll += 1;	//down-scroll
	            	}
					break;
           	 case 1:
	                // Visible text lines are (screenHeight - 57 - fontHeight - 21) / (fontHeight +
	                // 2); with 320 and 16 this is 226/18 = 12, so lineOffset stops at lines.length
	                // - 12.
	                if(lines.length > (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2))
	                {
	                    lineOffset++;

	                    //Don't scroll too far down
	                    if(lineOffset > lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2))
	                    {
	                        lineOffset = lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2);
	                    }
	                }
            		break;
				}
			break;

        case -1:
        case 50: //up
            switch (actionTable[currentScreen][1])
                {
                case 0:
	            	itemScroll=0;
	            	itemScrollPause=15;
	                focusIndex--;

	                if(focusIndex < 0)
	                {
	                    focusIndex = 0;
	                }

	                if(listScroll > focusIndex)
	                {
	                    listScroll=focusIndex;				            //up-scroll
	                }

					break;
           	 case 1:
	                lineOffset--;

	                if(lineOffset < 0)
	                {
	                    lineOffset = 0;
	                }
	                break;
                }
			break;
        }

    }

    /**
     * A checkbox at table index i reads flags[i-1], because index 0 of every row is the title. The
     * option commands 16 and 21 to 25 toggle those same slots.
     */
    public int getFlag(int idx)
	{
	    return flags[idx];
	}

    /**
     * Counts focusable items (kinds 1 to 3). Screen 22 adds one per unlocked campaign level and
     * screen 19 five fixed ones.
     */
    public int countChoices(int screenIndex)
	{
	    int count = 0;
	    int l = actionTable[screenIndex].length / 4;

	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[screenIndex][i * 4 + 2])
	        {
			case 1:
			case 2:
	        case 3:
                count++;
	            break;
	        }
	    }
            if(screenIndex == 22)
               {
                  count += campaignProgress[1];
               }
           else{
               if(screenIndex == 19)
               {
                  count +=5;
               }
            }
	    return count;
	}

    /**
     * Table entry index of the focused item, or -1 when the focus lies past the table's own items.
     */
    public int findSelectedIndex(int screen)
	{

	    int l = actionTable[screen].length / 4;
	    int k = 0;
	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[screen][i * 4 + 2])
	        {

			case 1:
			case 2:
	        case 3:
				if (k == focusIndex)
				{
	                    return i;
				}

				k++;
            break;
			}
	    }

	    return -1;
	}

    public int getSelectedType(int screen)
	{
	    int l = actionTable[screen].length / 4;
	    int k = 0;
	    for (int i = 0; i < l; i++)
	    {
			int type = actionTable[screen][i * 4 + 2];
	        switch (type)
	        {
			case 1:
			case 2:
	        case 3:
				if (k == focusIndex)
				{
	                    return type;
				}

				k++;
            break;
	        }
	    }

	    return -1;
	}

    /**
     * Joins the strings of all kind 4 entries with blank lines between them.
     */
    public String getDescription(int screen)
	{
	    String result = "";
	    int l = actionTable[screen].length / 4;

	    for (int i = 0; i < l; i++)
	    {
	        switch (actionTable[screen][i * 4 + 2])
	        {
	        case 4:
	            {
	                if(actionTable[screen][i * 4 + 0] > -1)
	                {
	                    if(!result.equals(""))
	                    {
	                        result = result + "\n\n";
	                    }
	                    result = result + getString(actionTable[screen][i * 4 + 0]);
	                }
	            }
            break;
			}
	    }

	    return result.trim();
	}

    /**
     * 55 is the left text margin; the leftmost 50 pixels hold the side strip.
     */
    public void setWrappedText(String text)
	{
	    lines = wrapText(text, menuFont, screenWidth - 55 - 2, 0);
	}

    public void loadFont()
	{
	    InputStream istream=null;
	    try
	    {
	    	// Resource "/f" holds three bytes for face, style and size; 255 in all three selects
	    	// the default font, and a missing resource lands in the catch with the same result.
	    	istream = getClass().getResourceAsStream("/f");

	        int face = (istream.read()+256)%256;
	        int style = (istream.read()+256)%256;
	        int size = (istream.read()+256)%256;

	        if(face == 255 && style == 255 && size == 255)
	        {
	            menuFont = Font.getDefaultFont();
	        }
	        else
	        {
	            menuFont = Font.getFont(face, style, size);
	        }
	    }
	    catch(Exception e) {
	        menuFont = Font.getDefaultFont();
	    }
	    finally{
	    	if (istream!=null){
	    		try{istream.close();}catch(Exception e){}
	    	}
	    }
	}

  /**
   * Entry index whose field 0 equals value, or -1. drawListItem uses it to draw the entry holding
   * string 271 in different colours.
   */
  static int indexOfValue(int row, int value) {
    if (row >= 0 && row < actionTable.length) {
      int[] entries = actionTable[row];
      for (int offset = 0; offset < entries.length; offset += 4) {
        if (entries[offset + 0] == value) return offset / 4;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Inserts a four-int entry at entry position pos, from 0 up to the current entry count; other
   * positions are ignored. The row array is replaced, so a reference to the old row keeps the old
   * entries.
   */
  static void insertEntry(int index, int pos, int value0, int value1, int value2, int value3) {
  if (index >= 0 && index < actionTable.length) {
    int[] entries = actionTable[index];
    int offset = pos * 4;
    if (offset >= 0 && offset <= entries.length) {
      int[] newEntries = new int[entries.length + 4];
      if (offset == 0) {
        System.arraycopy(entries, 0, newEntries, 4, entries.length);
      } else if (offset == entries.length) {
        System.arraycopy(entries, 0, newEntries, 0, entries.length);
      } else {
        System.arraycopy(entries, 0, newEntries, 0, offset);
        System.arraycopy(entries, offset, newEntries, offset + 4, entries.length - offset);
      }
      newEntries[offset + 0] = value0;
      newEntries[offset + 1] = value1;
      newEntries[offset + 2] = value2;
      newEntries[offset + 3] = value3;
      actionTable[index] = newEntries;
    }
  } else {
    return;
  }
  }

  public static int scaleX(int i) {
    return i;
  }

  public static int scaleY(int i) {
    return i;
  }

  public void drawStyledText(Graphics graphics, String text, int x, int y, int fillColor, int topColor, int bottomColor, int outlineColor, int anchor) {
    // With three equal colours the outline alone does; otherwise the top and bottom thirds are
    // recoloured.
    if (fillColor == topColor && fillColor == bottomColor) drawOutlinedText(graphics, text, x, y, fillColor, outlineColor, anchor);
    else drawClippedText(graphics, text, x, y, fillColor, topColor, bottomColor, outlineColor, anchor);
  }

  // Draws the outlined text, then recolours its top third and its bottom third through clipping.
  public void drawClippedText(Graphics graphics, String string, int anchorx, int anchory,
      int fillColor, int topColor, int bottomColor, int outlineColor, int anchor) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth() - 1;
    int clipH = graphics.getClipHeight();
    int bandX = anchorx;
    int bandY = anchory;
    int bandW = menuFont.stringWidth(string) > clipW ? clipW : menuFont.stringWidth(string);
    // Bands are a third of the font height; with a 16-px font that is 5 px at the top, and the
    // second band starts 10 px down.
    int bandH = menuFont.getHeight() / 3;
    if (bandX < clipX) {
      bandX = clipX;
      bandW = clipW;
    } else if (bandX > clipX + clipW) {
      bandX = clipX + clipW;
      bandW = clipW - (clipX - bandX);
    }
    if (bandY < clipY) {
      bandH -= clipY - bandY;
      bandY = clipY;
    } else if (bandY >= clipY + clipH - bandH && bandY <= clipY + clipH) bandH = clipY + clipH - bandY - 1;
    else if (bandY > clipY + clipH) {
      bandY = clipY + clipH;
      bandH = 0;
    }
    // Full text with outline first; the two clipped redraws then change only the band colours.
    drawOutlinedText(graphics, string, anchorx, anchory, fillColor, outlineColor, anchor);
    graphics.setColor(topColor);
    graphics.setClip(bandX, bandY, bandW, bandH + 1);
    graphics.drawString(string, anchorx, anchory, anchor);
    bandH = menuFont.getHeight() / 3;
    bandY = anchory + bandH * 2;
    if (bandY < clipY) {
      bandH -= clipY - bandY;
      bandY = clipY;
    } else if (bandY >= clipY + clipH - bandH && bandY <= clipY + clipH) bandH = clipY + clipH - bandY;
    else if (bandY > clipY + clipH) {
      bandY = clipY + clipH;
      bandH = 0;
    }
    graphics.setColor(bottomColor);
    graphics.setClip(bandX, bandY, bandW, bandH);
    graphics.drawString(string, anchorx, anchory, anchor);
    // clipW was reduced by one above, so one is added back when restoring.
    graphics.setClip(clipX, clipY, clipW + 1, clipH);
  }

  public void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor,
                               int anchor) {
    // The outline is the text drawn at the eight neighbouring offsets, then the fill on top.
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.setColor(fillColor);
    graphics.drawString(text, x, y, anchor);
  }

  public void drawBackground(Graphics graphics) {
    graphics.setColor(7977208);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(11458559);
    graphics.fillRect(50, 0, screenWidth - 50, screenHeight);
    spriteFrames[40] = 0;
    spriteX[40] = 0;
    spriteY[40] = (short)(screenHeight - 204);
    drawSprite(graphics, 40);
    // A -1 frame leaves that layer out for the frame; both indices advance once per call and wrap
    // at the array length.
    if (animFrames[animIndex] != -1) {
      spriteFrames[39] = animFrames[animIndex];
      spriteX[39] = 0;
      spriteY[39] = (short)(screenHeight - 204);
      drawSprite(graphics, 39);
    }
    animIndex++;
    animIndex = (byte)(animIndex % animFrames.length);
    if (lowerAnimFrames[lowerAnimIndex] != -1) {
      spriteFrames[43] = lowerAnimFrames[lowerAnimIndex];
      spriteX[43] = 0;
      spriteY[43] = (short)(screenHeight - 204);
      drawSprite(graphics, 43);
    }
    lowerAnimIndex++;
    lowerAnimIndex = (byte)(lowerAnimIndex % lowerAnimFrames.length);
    spriteFrames[41] = 0;
    spriteX[41] = 50;
    spriteY[41] = (short)(screenHeight - 54);
    drawSprite(graphics, 41);
    spriteFrames[38] = 0;
    spriteX[38] = (short)((screenWidth - (screenWidth - 142) / 2));
    spriteY[38] = 0;
    drawSprite(graphics, 38);
    drawList(graphics, currentScreen);
  }

  public void drawList(Graphics graphics, int row) {
    // itemIndex counts rows in draw order, so drawListItem must be called in display order. On
    // screens 22 and 19 the first selectable entry is drawn once per level.
    int count = actionTable[row].length / 4;
    itemIndex = 0;
    int textDrawn = 0;
    for (int item = 0; item < count; item++) {
      switch (actionTable[row][item * 4 + 2]) {
      case 1:
      case 2:
      case 3:
        drawListItem(graphics, row, item, 1);
        if (row == 22) {
          for (int k = 1; k < campaignProgress[1] + 1; k++) drawListItem(graphics, row, item, k + 1);
        } else if (row == 19) {
          for (int k = 1; k < 6; k++) drawListItem(graphics, row, item, k + 1);
        }
        break;
      case 4:
        if (textDrawn == 0) {
          drawTextBlock(graphics);
          textDrawn = 1;
        }
        break;
      case 5:
      case 6:
        drawIcon(graphics, row, item);
        break;
      case 0:
        drawTitle(graphics, row);
      }
    }
    drawScrollArrows(graphics, row);
  }

  public void drawTitle(Graphics graphics, int row) {
    if (actionTable[row][0] > -1) {
      int y = 57 + (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2;
      String title = getString(actionTable[row][0]);
      int x = scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2);
      graphics.setClip(-1, y - 1, screenWidth + 2, menuFont.getHeight() + 2);
      if (textWidth(title, menuFont) + 2 > graphics.getClipWidth()) {
        x = graphics.getClipX() + 1;
        // A title wider than the clip scrolls one pixel per frame, pausing 15 frames at each end;
        // textScroll runs from 0 down to minus the overflow and back.
        if (titleScrollPause > 0) {
          titleScrollPause--;
          textScrollDir = 0;
        } else if (x + textScroll <= x - (textWidth(title, menuFont) + 2 - graphics.getClipWidth())) {
          if (textScrollDir < 0) {
            titleScrollPause = 15;
            textScrollDir = 0;
          } else textScrollDir = 1;
        } else if (x + textScroll >= x) {
          if (textScrollDir > 0) {
            titleScrollPause = 15;
            textScrollDir = 0;
          } else textScrollDir = -1;
        }
        textScroll += textScrollDir;
      } else if (textWidth(title, menuFont) + 2 + scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2) > graphics.getClipWidth()) {
        if (titleScrollPause > 0) {
          titleScrollPause--;
          textScrollDir = 0;
        } else if (x + textScroll <= x - (textWidth(title, menuFont) + 2 + scaleX((screenWidth - 50) / 2 + 50 - textWidth(title, menuFont) / 2) - graphics.getClipWidth())) {
          if (textScrollDir < 0) {
            titleScrollPause = 15;
            textScrollDir = 0;
          } else textScrollDir = 1;
        } else if (x + textScroll >= x) {
          if (textScrollDir > 0) {
            titleScrollPause = 15;
            textScrollDir = 0;
          } else textScrollDir = -1;
        }
        textScroll += textScrollDir;
      }
      drawStyledText(graphics, title, x + textScroll, y, 20639, 20639, 20639, 16777215, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public void drawListItem(Graphics graphics, int screen, int listItem, int choice) {
    // Rows sit 19 px apart from y = 57, moved down one font height when the screen has a title.
    int y = 57 + 19 * (itemIndex - listScroll) + menuFont.getHeight() / 2 + (menuFont.getHeight() - menuFont.getBaselinePosition()) / 2;
    int iconInfo = -1;
    if (actionTable[screen][0] > -1) y += menuFont.getHeight();
    String label = getString(actionTable[screen][listItem * 4 + 0]);
    if (screen == 22) label = getString(123) + " " + choice;
    else if (screen == 19) label = getString(252) + " " + choice;
    int labelX = 55;
    // Rows past the bottom bar or scrolled above the top are not drawn but are still counted in
    // itemIndex.
    if (y + 19 <= scaleY(screenHeight - 16) && itemIndex >= listScroll) {
      if (actionTable[screen][listItem * 4 + 2] == 3) {
        int checkFrame = 1;
        // Frame 0 is the ticked box.
        if (getFlag(listItem - 1) == 1) checkFrame = 0;
        labelX = 55;
        spriteFrames[42] = (byte)checkFrame;
        spriteX[42] = (short)labelX;
        spriteY[42] = (short)(y + (menuFont.getHeight() - 14) / 2);
        drawSprite(graphics, 42);
        labelX += 19;
      } else if (actionTable[screen][listItem * 4 + 2] == 2) {
        iconInfo = actionTable[screen][listItem * 4 + 4 - 1];
        // bits 8-15 set to 255 mark an icon; the low byte is the image index
        if (iconInfo > 0 && (iconInfo >> 8 & 0xff) == 255) {
          Image image = ImageCache.getImage(iconInfo & 0xff);
          graphics.drawImage(image, 55, y + (menuFont.getHeight() + 2) / 2, 6);
          labelX = 55 + (image.getWidth() + 5);
        }
      }
      if (actionTable[screen][listItem * 4 + 2] == 3) graphics.setClip(labelX - 1, y - 1, screenWidth - 1 - 19 - 55, menuFont.getHeight() + 2);
      else if (actionTable[screen][listItem * 4 + 2] == 2 && iconInfo > 0 && (iconInfo >> 8 & 0xff) == 255) graphics.setClip(labelX - 1, y - 1, screenWidth - 1 - 19 - 55, menuFont.getHeight() + 2);
      else graphics.setClip(-1, y - 1, screenWidth + 2, menuFont.getHeight() + 2);
      if (textWidth(label, menuFont) + 2 > graphics.getClipWidth()) labelX = graphics.getClipX() + 1;
      if (focusIndex == itemIndex) {
        if (textWidth(label, menuFont) + 2 + 55 > graphics.getClipWidth()) {
          if (itemScrollPause > 0) {
            itemScrollPause--;
            itemScrollDir = 0;
          } else if (labelX + itemScroll <= labelX - (textWidth(label, menuFont) + 2 + 55 - graphics.getClipWidth())) {
            if (itemScrollDir < 0) {
              itemScrollPause = 15;
              itemScrollDir = 0;
            } else itemScrollDir = 1;
          } else if (labelX + itemScroll >= labelX) {
            if (itemScrollDir > 0) {
              itemScrollPause = 15;
              itemScrollDir = 0;
            } else itemScrollDir = -1;
          }
          itemScroll += itemScrollDir;
        }
        if (listItem == indexOfValue(currentScreen, 271)) {
          drawStyledText(graphics, label, labelX + itemScroll, y, 16771584, 16771584, 16771584, 16711680, 20);
        } else {
          drawStyledText(graphics, label, labelX + itemScroll, y, 16711680, 16711680, 16711680, 16771584, 20);
        }
      } else if (listItem == indexOfValue(currentScreen, 271)) {
        drawStyledText(graphics, label, labelX, y, 16771584, 16771584, 16771584, 16711680, 20);
      } else {
        drawStyledText(graphics, label, labelX, y, 16777215, 16777215, 16777215, 20639, 20);
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    itemIndex++;
  }

  public void drawTextBlock(Graphics graphics) {
    drawLines(graphics, lines, (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2), 55, 57 + menuFont.getHeight() + 5, menuFont.getHeight() + 2, 16777215, 16777215, 16777215, 20639, 20);
  }

  public void drawLines(Graphics g, String[] lines, int lineCount, int x, int y,
                               int lineHeight, int fillColor, int topColor, int bottomColor, int outlineColor, int anchor) {
    // Draws at most lineCount lines starting at lineOffset; lineOffset plus the drawn count must
    // stay within lines.
    lineCount = lines.length < lineCount ? lines.length : lineCount;
    for (int i = 0; i < lineCount; i++) {
      drawStyledText(g, lines[i + lineOffset], x, y + lineHeight * i, fillColor, topColor, bottomColor, outlineColor, anchor);
    }
  }

  public void drawIcon(Graphics graphics, int row, int index) {
    int x = 0;
    switch (actionTable[row][index * 4 + 2]) {
    case 5:
      x = 1;
      break;
    case 6:
      x = scaleX(screenWidth) - 14 - 1;
      break;
    }
    spriteFrames[42] = (byte)(actionTable[row][index * 4 + 3]);
    spriteX[42] = (short)x;
    spriteY[42] = (short)(scaleY(screenHeight) - 14 - 1);
    drawSprite(graphics, 42);
  }

  public void drawScrollArrows(Graphics graphics, int row) {
    int arrowY = scaleY(screenHeight) - 14 - 1;
    // Up arrow when the list can move up or the text has been scrolled; down arrow when more lies
    // below.
    if ((focusIndex != 0 && countChoices(row) > 0 && actionTable[row][1] == 0) || (lineOffset != 0 && actionTable[row][1] == 1)) {
      spriteFrames[42] = 4;
      spriteX[42] = (short)(scaleX(screenWidth / 2) - 14);
      spriteY[42] = (short)arrowY;
      drawSprite(graphics, 42);
    }
    if ((focusIndex != countChoices(row) - 1 && countChoices(row) > 0 && actionTable[row][1] == 0) || (lineOffset != lines.length - (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2) && lines.length > (screenHeight - 57 - menuFont.getHeight() - 16 - 5) / (menuFont.getHeight() + 2) && actionTable[row][1] == 1)) {
      spriteFrames[42] = 3;
      spriteX[42] = (short)(scaleX(screenWidth / 2));
      spriteY[42] = (short)arrowY;
      drawSprite(graphics, 42);
    }
  }

  /**
   * "ByteStorage"+id stores: 3 campaign progress, 4 free-play save, 5 campaign save, 7 high
   * scores.
   */
  public boolean storeExists(int storeId) {
    RecordStore re = null;
    try {
      re = RecordStore.openRecordStore("ByteStorage" + storeId, false);
    } catch (Exception e) {
      return false;
    }
    if (re != null) {
      try {
        re.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return true;
  }

  private void deleteStore(int storeId) {
    if (!storeExists(storeId)) return;
    try {
      RecordStore re = RecordStore.openRecordStore("ByteStorage" + storeId, false);
      if (re.getNumRecords() == 1) re.deleteRecord(1);
      re.closeRecordStore();
      RecordStore.deleteRecordStore("ByteStorage" + storeId);
    } catch (Exception e) {
    }
  }

  private byte[] loadBytes(int storeId) {
    return readRecord(storeId, false);
  }

  /**
   * Never returns null. A missing store or record gives a one-byte array holding 0, which
   * loadProgress, loadScores and loadGame all read as nothing saved; existingOnly is not read.
   */
  private byte[] readRecord(int recordId, boolean existingOnly) {
    byte[] buffer = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("ByteStorage" + recordId, false);
      buffer = rs.getRecord(1);
    } catch (Exception e) {
      buffer = new byte[1];
      buffer[0] = 0;
    }
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return buffer;
  }

  private int saveBytes(byte[] data, int storeId) {
    return writeRecord(data, storeId, -1, false);
  }

  // Returns 0 on success, 1 on error, 2 when storage is short.
  private int writeRecord(byte[] data, int recordId, int override,
                          boolean existingOnly) {
    // A new store gets a one-byte placeholder so record 1 exists for setRecord; if the real write
    // does not happen, the store is deleted again and storeExists stays false.
    int result = 0;
    RecordStore rs = null;
    boolean created = false;
    try {
      rs = RecordStore.openRecordStore("ByteStorage" + recordId, true);
      if (rs.getNumRecords() < 1) {
        rs.addRecord(data, 0, 1);
        created = true;
      }
      // Twice the data size must be free.
      if (rs.getSizeAvailable() < data.length * 2) {
        result = 2;
      } else {
        rs.setRecord(1, data, 0, data.length);
        created = false;
      }
    } catch (Exception e) {
      String message = e.getMessage();
      if (message != null && message.compareTo(
          "javax/microeditions/rms/RecordStoreNotFoundException") == 0)
        result = 2;
      else result = 1;
    }
    if (rs != null) {
      try {
        rs.closeRecordStore();
        if (created) {
          deleteStore(recordId);
        }
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * For example, focus 3 with scroll 2 stores 3 | 2<<4 = 35; either value above 15 loses bits.
   */
  public void pushState(int screen) {
    screenStack.addElement(new Integer(screen));
    // low 4 bits: focus index, next 4 bits: list scroll offset
    int value = focusIndex | (listScroll << 4);
    focusStack.addElement(new Integer(value));
  }

  private int popState() {
    int screen = ((Integer) screenStack.lastElement()).intValue();
    screenStack.removeElementAt(screenStack.size() - 1);
    restoredFocus = ((Integer) focusStack.lastElement()).intValue() & 0xf;
    restoredListScroll = (((Integer) focusStack.lastElement()).intValue() >> 4) & 0xf;
    focusStack.removeElementAt(focusStack.size() - 1);
    return screen;
  }

  public void onIdle() {
  }

  public int loadSettings() {
    flags = readRecord(1);
    return recordStatus;
  }

  public int saveSettings() {
    writeRecord(1, flags);
    return recordStatus;
  }

  private void wrapMessage(String words, int extra) {
    // The wrap width shrinks by extra*2 only when the box already has more than one row.
    int reducedW = (boxRect[5] > 1) ? (extra * 2) : 0;
    messageLines = wrapText(words, textFont, boxRect[4] - reducedW);
    messageLines = trimTrailingSpaces(messageLines);
  }

  public String getLabel(short msgId) {
    String captionLabel;
    // -2 shows messageText as is; -1 shows messageText of a random event and also moves the cursor
    // to eventBuilding.
    if (msgId != -1)
      if (msgId == -2) captionLabel = messageText;
      else captionLabel = getString(msgId);
    else {
      captionLabel = messageText;
      if (eventBuilding != null) {
        focusCell(eventBuilding.col, eventBuilding.row);
      }
    }
    return captionLabel;
  }

  public short getPortraitSprite(short portrait) {
     // Portraits 0, 1 and 2 map to sprites 31, 36 and 37; any other value means no portrait, so
     // layoutBox centres the box.
     portraitFrame = 0;
    if (portrait == 0) return 31;
    else if (portrait == 1) return 36;
    else if (portrait == 2) return 37;
    else return -1;
  }

  private void setPortraitY(int midY) {
     // The screen centre is kept as is; otherwise the portrait goes 45 px above midY, else 46 px
     // below if it fits, else 7 px from the top.
     if (midY == (screenHeight - 45) / 2) {
          portraitY = (screenHeight - 45) / 2;
          return;
     }
     if (midY - 45 > 0) {
          portraitY = (midY - 45);
     } else if ((midY + 46 + 45) < screenHeight) {
          portraitY =(midY+46);
        }else {
          portraitY = 7;
     }
  }

  /**
   * A message is short[3]: [0] 1, [1] portrait 0..2, [2] text id or -1/-2 for messageText. Returns
   * false when there is no message or its text is empty.
   */
  private boolean setupMessage(short[] message) {
     backdropRedraws = 0;
     needsRedraw = true;
    if (message == null) return false;

    String text = getLabel(message[2]);
    if (text == null || text.length() == 0) return false;

    portraitSprite = getPortraitSprite(message[1]);
    setPortraitY((screenHeight-45)/2);
    textOffsetY = 0;

    layoutBox(text, textFont, portraitSprite);
    wrapMessage(text, 5);
    lineHeight = (textFont.getHeight()) + 1;

    // The box grows upwards to fit every wrapped line while staying under maxBoxLines and the
    // screen height; its top is clamped at 0.
    if (boxRect[5] < messageLines.length && boxRect[5] < maxBoxLines && messageLines.length * lineHeight < screenHeight) {
      short newRows =(short)((messageLines.length - boxRect[5])* lineHeight) ;
      boxRect[3] += newRows;
      boxRect[5] = (short)messageLines.length;
      boxRect[1] -= newRows;
      if (boxRect[1] < 0) {
        // Subtracting the value from itself sets it to 0.
        boxRect[1] -= boxRect[1];
      }
    }

    boxLines = boxRect[5];

    shownLines = new String[messageLines.length];
    shownLines[0] = new String();
    bottomLine = boxLines - 1;
      // The whole text is shown at once, so advanceText's one-character steps do not run for these
      // messages.
      textComplete = true;
      shownLines = messageLines;

      textX =  boxRect[0] + 3;
      // textY is the y of the bottom row; drawLines counts rows upwards from there.
      textY = (boxRect[1] + 3 + (boxRect[5] - 1) * lineHeight + 2);
      charIndex = 0;
       needsRedraw = true;
    return true;
  }

  private String[] clearLines(String[] linesRef) {
    if (linesRef != null) for (int i = 0; i < linesRef.length; i++) linesRef[i] = null;
    return null;
  }

  private void resetText() {
    shownLines = clearLines(shownLines);
    messageLines = clearLines(messageLines);
    textComplete = true;
  }

  /**
   * Widest word in pixels, counting the space that ends it.
   */
  public short maxWordWidth(String s, Font font) {
    short wordWidth = 0;
    short maxWidth = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != ' ') wordWidth += font.charWidth(s.charAt(i));
      else {
        wordWidth += font.charWidth(s.charAt(i));
        if (maxWidth < wordWidth) maxWidth = wordWidth;
        wordWidth = 0;
      }
    }
    if (maxWidth < wordWidth) maxWidth = wordWidth;
    return maxWidth;
  }

  /**
   * Counts spaces plus one for the last character, so "a  b" counts as 3 words.
   */
  public int countWords(String s) {
    int wordCount = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == ' ' || i == s.length() - 1) wordCount++;
    }
    return wordCount;
  }

  /**
   * Removes at most one trailing space per line; every line must be non-empty, or charAt(-1)
   * throws.
   */
  public String[] trimTrailingSpaces(String[] textLines) {
    String[] result = new String[textLines.length];
    for (int i = 0; i < textLines.length; i++) {
      StringBuffer s = new StringBuffer();
      s.append(textLines[i]);
      if (s.charAt(s.length() - 1) == ' ') s.deleteCharAt(s.length() - 1);
      result[i] = s.toString();
    }
    return result;
  }

    /**
     * Message-box wrapper: returns the lines and stores their count in lineCount. A width narrower
     * than the widest character, or empty text, gives the single line " ".
     */
    public String[] wrapText(String text, Font font, int width) {
        // step1. firstly,get the whole string's width
        int textWidth = textWidth(text, font);

        // special case for when the arg width is less than the max character width in text
        if (width < maxCharWidth(text, font) || textWidth == 0)
            return new String[]{" "};

        String wrapped = "";
        int lineWidth = 0;
        int splitIdx = -1;
        int newLineIdx = 0;
        int lineTotal = 0;
        int wordWidth = 0;
        int onceAppendIdx = -1;
        int lastFitIdx = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // When the char is a newline and the current line still fits, the line's end was reached,
            // so we could get new line for next adding in.
            if (c == '\n' && i != text.length() - 1 && lineWidth <= width) {
                wrapped = wrapped + text.substring(newLineIdx, i) + "\n";
                lineTotal = lineTotal + 1;
                newLineIdx = i + 1;

                // When a space follows the newline, skip it for better user vision.
                if (text.charAt(i + 1) == ' ' && i + 1 != text.length() - 1) {
                    i = i + 2;
                    newLineIdx = i;
                }

                splitIdx = -1;
                lineWidth = font.charWidth(text.charAt(i));
                if (lineWidth <= width && onceAppendIdx == -1)
                    lastFitIdx = i;
            } else {
                lineWidth += font.charWidth(c);
                if (onceAppendIdx == -1)
                    wordWidth += font.charWidth(c);

                if (lineWidth <= width && onceAppendIdx == -1)
                    lastFitIdx = i;

                // if the last char is out of the range,
                // we need split the last remaining chars.
                if (lineWidth > width && i == text.length() - 1)
                    onceAppendIdx = i;

                // when the [lineWidth] is out of the max line width (double width)
                // we need split up to leave the word be complete for user reading pleasure
                if (lineWidth > width * 2 || (lineWidth > width && splitIdx == -1) || onceAppendIdx != -1) {
                    if (splitIdx == -1) {
                        wrapped = wrapped + text.substring(newLineIdx, i);
                        newLineIdx = i;
                    } else {
                        // means that current line we should append the next temporary char,this case disPlay when the word is extra long
                        if (newLineIdx == splitIdx) {
                            lastFitIdx++;
                            wrapped = wrapped + text.substring(newLineIdx, lastFitIdx);
                            newLineIdx = lastFitIdx;
                            i = lastFitIdx;
                        } else {
                            if (splitIdx >= newLineIdx) {
                                // to ascertain that current line have enough width to append the last word(remains),
                                // a trailing space is not counted in the word's width
                                if (onceAppendIdx != -1 && text.charAt(onceAppendIdx) == ' ' && wordWidth - font.charWidth(' ') <= width)
                                    wordWidth -= font.charWidth(' ');
                                if (wordWidth > width) {
                                    lastFitIdx++;
                                    wrapped = wrapped + text.substring(newLineIdx, lastFitIdx);
                                    newLineIdx = lastFitIdx;
                                    i = lastFitIdx;
                                } else {
                                    splitIdx++;// included append last char
                                    wrapped = wrapped + text.substring(newLineIdx, splitIdx);
                                    newLineIdx = splitIdx;
                                    i = splitIdx;
                                }
                            } else {
                                wrapped = wrapped + text.substring(splitIdx, newLineIdx);
                                splitIdx++;
                            }
                        }
                        splitIdx = -1;
                        onceAppendIdx = -1;
                        lastFitIdx = 0;
                        wordWidth = 0;
                    }
                    if (text.charAt(i) == ' ' && i != text.length() - 1) {
                        i++;
                        newLineIdx = i;
                    }

                    lineWidth = font.charWidth(text.charAt(i));
                    if (lineWidth <= width && onceAppendIdx == -1)
                        lastFitIdx = i;
                    wrapped = wrapped + "\n";
                    lineTotal = lineTotal + 1;
                }
            }

            //judge the splitIdx char step1.
            for (int i2 = 0; i != text.length() - 1 && i2 < separators.length; i2++) {
                if (text.charAt(i) == separators[i2]) {
                    if (lineWidth <= width) {
                        if (text.charAt(i) == '\n')
                            splitIdx = i + 1;
                        else
                            splitIdx = i;

                        wordWidth = 0;
                        onceAppendIdx = -1;
                    } else if (splitIdx != -1)
                        onceAppendIdx = i;
                }
            }

            if (i == text.length() - 1) {
                wrapped = wrapped + text.substring(newLineIdx, i + 1);
                lineTotal++;
                wrapped = wrapped + "\n";
            }
        }

        // lineTotal counts the newline-terminated pieces of wrapped, and each becomes one entry.
        String[] textArr = new String[lineTotal];
        lineCount = lineTotal;
        int textIdx = 0;
        int breakIdx = 0;
        for (int i = 0; i < wrapped.length(); i++) {
            if (wrapped.charAt(i) == '\n')
                if (textIdx < textArr.length) {
                    textArr[textIdx] = wrapped.substring(breakIdx, i);
                    breakIdx = i + 1;
                    textIdx++;
                }
        }

        return textArr;
    }

    /**
     * paint the text to screen
     */
    public void paintText(Graphics g) {
        // first the message box
        paintBox(g);

        // then the text in it
        drawLines(g, messageLines);
    }

    /**
     * Fills boxRect: [0] x, [1] y, [2] width of the white fill, [3] height of the fill, [4] text
     * width, [5] rows. Returns boxRect itself.
     */
    public short[] layoutBox(String str, Font font, short sprite) {
        // parse the text width
        int strW = textWidth(str, font);
        int strH = font.getHeight();
        short lineScale = 1;
        // Box width leaves room for the portrait column; with screenWidth 240 it is 186. On
        // portrait screens the height is capped at three quarters of that width.
        short maxWidth = (short) (screenWidth - 45 - 1 - 8);
        short maxHeight = (short) (screenHeight - 8);
        if (screenWidth <= screenHeight) {
            maxHeight = (short) (maxWidth / 4 * 3);
        }
        maxBoxLines = (short) (maxHeight / (strH + 1));
        short lineWidth;
        // Long text wraps at maxWidth and marks this by scaling rows by 10. For a multi-word text
        // 300 px wide and maxWidth 186: rows = 2, times 10 is 20, so the box is 186 wide with 2
        // rows. Short text instead uses the widest word as its line width.
        if (strW > maxWidth / 2 && (countWords(str) != 1 || strW > maxWidth))
        {
            lineWidth = maxWidth;
            lineScale = 10;
        } else {
            lineWidth = maxWordWidth(str, font);
        }

        // caculate the count line
        short rows = (short) (strW / lineWidth);
        if (strW % lineWidth > 0) {
            rows++;
        }
        if (rows > maxBoxLines) {
            rows = maxBoxLines;
        }
        rows = (short) (rows * lineScale);

        // A single row takes the text width. The height below is rows*(fontHeight+1) - 1 + 8 - 14,
        // so 2 rows of a 16-px font give 27, with a minimum of 7.
        if (rows == 1)
            boxRect[4] = (short) strW;
        else {
            if (rows < 10)
                boxRect[4] = lineWidth;
            else {
                rows /= 10;
                boxRect[4] = maxWidth;
            }
        }
        // an even width, for the frame's images
        boxRect[4] = (short) (boxRect[4] % 2 > 0 ? boxRect[4] + 1 : boxRect[4]);
        //further:we get the box's height
        boxRect[3] = (short) (rows * (strH + 1) - 1 + 8 - (2 * 7));
        // no lower than the frame needs
        if (boxRect[3] < 7) {
            textOffsetY = (7 - boxRect[3]) / 2;
            boxRect[3] = 7;
        }
        short addH = (short) (boxRect[3] - 7);
        boxRect[2] = (short) (boxRect[4] - 8);
        if (boxRect[2] < 0)
            boxRect[2] = 0;

        // determine the [dialog] show x y pos
        // when [sprite]==-1,it display at the most center
        if (sprite == -1) {
            // Without a portrait the box is centred; with one it sits 44 px from the left, level
            // with the portrait.
            boxRect[0] = (short) (0 + (screenWidth - boxRect[4]) / 2);
            boxRect[1] = (short) ((screenHeight - boxRect[3] - 14) / 2);
        } else {
            boxRect[0] = 44;
            boxRect[1] = (short) (portraitY - addH);
        }
        if (boxRect[1] < 0) {
            boxRect[1] -= boxRect[1];
        }
        boxRect[5] = rows;
        return boxRect;
    }

    /**
     * paint the dialog box frame and its scroll arrows
     */
    public void paintBox(Graphics g) {
        // the left edge
        spriteFrames[30] = 0;
        // Corners are sprite 30 frames 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left,
        // each 7 px. The edges are built one pixel at a time by clipping into images[45].
        spriteX[30] = boxRect[0];
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        for (int i = 0; i < boxRect[2]; i++) {
            g.setClip(boxRect[0] + 7 + i, boxRect[1], 1, 7);
            g.drawImage(images[45], boxRect[0] + i + 1, boxRect[1], 20);
            g.setClip(boxRect[0] + 7 + i, boxRect[1] + boxRect[3] + 7, 1, 7);
            g.drawImage(images[45], boxRect[0] + 7 + i, boxRect[1] + boxRect[3] - 7, 20);
        }
        for (int i = 0; i < boxRect[3]; i++) {
            g.setClip(boxRect[0], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0], boxRect[1] + i + 1, 20);
            g.setClip(boxRect[0] + 7 + boxRect[2], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0] + 7 + boxRect[2], boxRect[1] + i - 7 + 1, 20);
        }
        spriteFrames[30] = 3;
        spriteX[30] = boxRect[0];
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        drawSprite(g, 30);
        spriteFrames[30] = 1;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        spriteFrames[30] = 2;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        g.setColor(0xffffff);
        g.fillRect(boxRect[0] + 7, boxRect[1] + 7, boxRect[2], boxRect[3]);
        // Arrows appear only when the text has more lines than the box: up at the end, down at the
        // start, both in between.
        if (textComplete && lineCount > boxLines) {
            if (bottomLine >= lineCount - 1)
                drawArrow(g, 0);
            else if (bottomLine < boxLines)
                drawArrow(g, 1);
            else
                drawArrow(g, 2);
        }
    }

    /**
     * draw the arrow which indicate the dialog and list which a part
     */
    private void drawArrow(Graphics g, int arrows) {
        // Mode 0 draws the upward triangle at the top, 1 the downward one at the bottom, and 2
        // both; each is 3 rows high.
        g.setColor(0);
        int xStart = boxRect[0] + 14 + boxRect[2] - 2;
        if (arrows == 0 || arrows == 2) {
            int yStart = boxRect[1] + 7 + 3;
            for (int i = 0; i < 3; i++) {
                g.drawLine((xStart - 5) + i, yStart - i, (xStart - 1) - i, yStart - i);
            }
        }
        if (arrows == 1 || arrows == 2) {
            int yStart = (boxRect[1] + boxRect[3] + 7) - 3;
            for (int i = 0; i < 3; i++) {
                g.drawLine((xStart - 5) + i, yStart + i, (xStart - 1) - i, yStart + i);
            }

        }
    }

    /**
     * Copies one character of the bottom line into shownLines per call and starts the next line
     * when one is done. Returns false once the last line is complete.
     */
    private boolean advanceText() {
        // judge whether the cache-text-list is valid
        if (messageLines == null || shownLines == null)
            return false;

        // reach the end
        if (bottomLine >= lineCount) {
            textComplete = true;
            return false;
        }

        // reach the end char of every line
        if (charIndex == messageLines[bottomLine].length()) {
            // slide the screen to display
            bottomLine++;

            // when reach the end line,end the showing
            if (bottomLine >= lineCount) {
                textComplete = true;
                needsRedraw = true;
                return false;
            }

            // newLine to store the displayed stuff
            shownLines[bottomLine] = new String();
            charIndex = 0;
        } else {
            char c = messageLines[bottomLine].charAt(charIndex);
            if (shownLines[bottomLine] != null) {
                shownLines[bottomLine] = shownLines[bottomLine] + c;
                charIndex++;
            }
        }

        //we need redraw,adapt for frame update
        needsRedraw = true;
        return true;
    }

    /**
     * display the text after the parse
     */
    public void drawLines(Graphics g, String[] allLines) {
        // Lines are drawn from bottomLine upwards, at most boxLines of them, each centred by the
        // width of its complete text even while only part is shown.
        if (allLines == null)
            return;

        // define the index of a line
        int i = 0;

        // set screen text's fontSize and textColor
        g.setFont(textFont);
        g.setColor(0);

        // just same with a trick for when all the lines are displayed
        if (bottomLine == allLines.length)
            bottomLine = allLines.length - 1;

        // draw up to [boxLines] lines, counting back from [bottomLine]
        for (; i < boxLines; i++) {
            if (i < allLines.length) {
                if (bottomLine - i < 0)
                    continue;

                // center the line horizontally in the box
                int xOffset = (boxRect[4] - textWidth(allLines[bottomLine - i], textFont)) / 2;

                g.drawString(this.shownLines[bottomLine - i], textX + xOffset, textOffsetY + textY - (i * lineHeight), 20);
            }
        }
    }

    public void initReels() {
        int i = 0;
        // Slot count is (screenHeight - 69) / 18 + 1, so 320 gives 14 slots. A slot is -1 (empty)
        // when the side has no troop for it.
        leftReel = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];
        for (; i < leftReel.length; i++) {
            if (leftTroops < i + 1)
                leftReel[i] = -1;
        }
        rightReel = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];
        for (i = 0; i < rightReel.length; i++) {
            if (rightTroops < i + 1)
                rightReel[i] = -1;
        }
    }

    //slot machine update
    public void updateReels() {
        // One battle frame: keys, the spin, then the 30-tick result, and when one side runs out of
        // troops, the outcome for the attacked building.
        handleReelKeys();

        if (reelsSpinning) {
            //begin to scroll
            if (spinTicks > 0) {
                // During the spin rightChoice cycles 0, 1, 2 every tick; the value left when
                // spinTicks reaches 0 is the enemy's choice.
                spinTicks--;
                rightChoice++;
                if (rightChoice > 2) {
                    rightChoice = 0;
                }
                reelStep++;
                if (reelStep >= spinFrames.length)// all frames shown once
                    reelStep = 0;// start over
                leftReel[0] = spinFrames[reelStep];
                rightReel[0] = spinFrames[reelStep];
            }//scroll finished, decide the result
            else if (spinTicks == 0) {
                switch (rightChoice) {
                    case (0):
                        requestPlay(41);
                        break;
                    case (1):
                        requestPlay(42);
                        break;
                    case (2):
                        requestPlay(43);
                        break;
                }
                // Choice c loses to (c+1)%3 and beats (c+2)%3; equal choices cost nothing. For
                // example, left 0 against right 1 costs the left side a troop.
                switch (leftChoice) {
                    case 0:
                        if (rightChoice == 1) {
                            leftTroops--;
                            leftLost = true;
                        }
                        else if (rightChoice == 2) {
                            rightTroops--;
                            leftLost = false;
                        }
                        break;
                    case 1:
                        if (rightChoice == 2) {
                            leftTroops--;
                            leftLost = true;
                        }
                        else if (rightChoice == 0) {
                            rightTroops--;
                            leftLost = false;
                        }
                        break;
                    case 2:
                        if (rightChoice == 0) {
                            leftTroops--;
                            leftLost = true;
                        }
                        else if (rightChoice == 1) {
                            rightTroops--;
                            leftLost = false;
                        }
                        break;
                }
                resultTicks = 30;
                spinTicks = -1;
            }

            // Of the 30 result ticks, the first 15 animate both choices and the last 15 play the
            // loser's fall, one lossFrames entry per tick; its final -1 empties the bottom slot.
            if (resultTicks > 0) {
                resultTicks--;
                if (resultTicks > 15) {
                    reelStep++;
                    if (reelStep >= choiceSequences[0].length)
                        reelStep = 0;
                    leftReel[0] = choiceSequences[leftChoice][reelStep];
                    rightReel[0] = choiceSequences[rightChoice][reelStep];
                    if (resultTicks - 1 == 15)
                        reelStep = 0;
                    lossSoundPending = true;
                }
                else {
                    if (leftChoice != rightChoice) {
                        reelStep++;
                        if (leftLost) {
                            if (lossSoundPending) {
                                if (leftTroops > 0)
                                    requestPlay(45);
                                else
                                    requestPlay(17);
                                lossSoundPending = false;
                            }

                            if (reelStep < lossFrames.length)
                                leftReel[0] = lossFrames[reelStep];
                        } else {
                            if (lossSoundPending) {
                                if (rightTroops > 0)
                                    requestPlay(44);
                                else
                                    requestPlay(16);
                                lossSoundPending = false;
                            }
                            if (reelStep < lossFrames.length)
                                rightReel[0] = lossFrames[reelStep];
                        }
                    }
                }
            } else if (resultTicks == 0) {
                reelsSpinning = false;
                // After a loss the bottom slot is -1: the topmost filled slot is emptied and the
                // fighter reappears at the bottom. When troops still fill every slot, the top slot
                // stays filled.
                if (leftReel[0] == -1) {
                    for (int i = leftReel.length - 1; i >= 0; i--) {
                        if (leftReel[i] != -1) {
                            if (leftReel.length > leftTroops || i != leftReel.length - 1)
                                leftReel[i] = -1;
                            leftReel[0] = 0;
                            break;
                        }
                    }
                }
                else
                    leftReel[0] = 0;
                if (rightReel[0] == -1) {
                    for (int i = rightReel.length - 1; i >= 0; i--) {
                        if (rightReel[i] != -1) {
                            if (rightReel.length > rightTroops || i != rightReel.length - 1)
                                rightReel[i] = -1;
                            rightReel[0] = 0;
                            break;
                        }
                    }
                }
                else
                    rightReel[0] = 0;
                // The battle ends at zero troops; the order to settle is the type 3 order aimed at
                // the cell under the cursor.
                if (leftTroops <= 0 || rightTroops <= 0) {
                    int i = 0;
                    Order order = null;
                    for (; i < actors.size(); i++) {
                        order = (Order) actors.elementAt(i);
                        if (order.toBuilding == cellGrid[cursorY][cursorX] && order.type == 3)
                            break;
                    }
                    if (order != null) {
                        short[] orderCode = new short[3];
                        orderCode[0] = 1;
                        if (leftTroops > 0) {
                            orderCode[1] = 0;
                            orderCode[2] = 162;
                            order.toBuilding.disabled = false;
                            order.toBuilding.enemyHeld = false;
                            order.success = true;
                            order.finished = true;
                            order.complete();
                            battlesWon++;
                        } else if (rightTroops > 0) {
                            orderCode[1] = 0;
                            orderCode[2] = 161;
                            order.success = false;
                            // A lost attack waits (7 - 2*level)*150 ticks before retrying: 1050
                            // ticks from a level 0 building, 450 from level 2.
                            order.delay = (short) ((7 - 2 * order.fromBuilding.level) * 150);
                            order.delayed = true;
                            battlesLost++;
                        }
                        messageQueue.addElement(orderCode);
                        enterState(38);
                    }
                }
                resultTicks = -1;
            }
        }
    }

    /**
     * handle key input for the reel game
     */
    public void handleReelKeys() {
        // ignore input while the reels spin
        if (reelsSpinning) {
            // Input is dropped while the reels spin and while the pause screen shows.
            pendingKey = 0;
            return;
        }
        if (!pauseShown) {
            switch (pendingKey) {
                case 52:
                case -3:
                    leftChoice--;
                    if (leftChoice < 0)
                        leftChoice = 2;
                    break;
                case 54:
                case -4:
                    leftChoice++;
                    if (leftChoice > 2)
                        leftChoice = 0;
                    break;
                case 53:
                case -5:
                case -6:
                    requestPlay(40);
                    // The spin lasts 10 to 20 ticks.
                    spinTicks = randomInRange(10, 20);
                    reelsSpinning = true;
                    break;
            }
        }
        pendingKey = 0;
    }

    /**
     * draw the battle screen: the reels, their frame and walls, the choices and the troops
     */
    public void paintReels(Graphics g) {
        //draw the main background
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Background tile rows alternate by 36 px; the first x lies left of 0 so partial tiles
        // cover the left edge.
        int changedX = screenWidth / 2 - 72 - (72 * ((screenWidth / 2 - 36) / 72 + 1));
        for (int tileY = -18; tileY <= screenHeight; tileY += 18) {
            for (int drawX = changedX; drawX <= screenWidth; drawX += 72) {
                spriteFrames[0] = 0;
                spriteX[0] = (short) drawX;
                spriteY[0] = (short) tileY;
                drawSprite(g, 0);
            }

            if (changedX == screenWidth / 2 - 72 - (72 * ((screenWidth / 2 - 36) / 72 + 1)))
                changedX = screenWidth / 2 - 36 - (72 * ((screenWidth / 2 - 36) / 72 + 1));
            else
                changedX = screenWidth / 2 - 72 - (72 * ((screenWidth / 2 - 36) / 72 + 1));
        }

        //draw the two reels
        int drawNumX = (screenHeight - 28 - 2 - 21 - 18) / 18;
        int baseX = screenWidth / 2 - 36 - 10;
        // The reel index counts down as y grows, so index 0 is drawn in the lowest row. Rows
        // alternate 26 px sideways.
        for (int rowY = 0; rowY <= screenHeight - 28 - 2 - 21 - 18; rowY += 18) {
            if (leftReel[drawNumX] != -1) {
                spriteFrames[45] = (byte) (leftReel[drawNumX]);
                spriteX[45] = (short) baseX;
                spriteY[45] = (short) rowY;
                drawSprite(g, 45);
            }
            drawNumX -= 1;
            if (baseX == screenWidth / 2 - 36 - 10)
                baseX = screenWidth / 2 - 72;
            else
                baseX = screenWidth / 2 - 36 - 10;
        }

        drawNumX = (screenHeight - 28 - 2 - 21 - 18) / 18;
        baseX = screenWidth / 2 + 36 + 10;
        for (int rowY = 0; rowY <= screenHeight - 28 - 2 - 21 - 18; rowY += 18) {
            if (rightReel[drawNumX] != -1) {
                spriteFrames[46] = (byte) (rightReel[drawNumX]);
                spriteX[46] = (short) baseX;
                spriteY[46] = (short) rowY;
                drawSprite(g, 46);
            }
            drawNumX -= 1;
            if (baseX == screenWidth / 2 + 36 + 10)
                baseX = screenWidth / 2 + 72;
            else
                baseX = screenWidth / 2 + 36 + 10;
        }

       //draw the window frames on top of the reels
       int wallY = -12;
       spriteFrames[47] = 0;
       spriteX[47] = 0;
       spriteY[47] = -12;
       drawSprite(g, 47);
       int drawTargetX = screenWidth - 44;
       spriteFrames[47] = 1;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);
       drawTargetX = screenWidth / 2;
       spriteFrames[47] = 0;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);
       drawTargetX -= 44;
       spriteFrames[47] = 1;
       spriteX[47] = (short) drawTargetX;
       spriteY[47] = -12;
       drawSprite(g, 47);

       //draw the walls
       drawNumX = screenWidth / 2 - 6;
       wallY += 81;
       for (; wallY < screenHeight - 28 - 60; wallY += 19) {
           spriteFrames[48] = 1;
           spriteX[48] = 0;
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteFrames[48] = 0;
           spriteX[48] = (short) drawNumX;
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteFrames[48] = 1;
           spriteX[48] = (short) ((drawNumX) + 6);
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
           spriteFrames[48] = 0;
           spriteX[48] = (short) (screenWidth - 6);
           spriteY[48] = (short) wallY;
           drawSprite(g, 48);
       }
       drawNumX = screenHeight - 28 - 21;
       for (drawTargetX = 12; drawTargetX < screenWidth; drawTargetX += 63) {
           spriteFrames[51] = 0;
           spriteX[51] = (short) drawTargetX;
           spriteY[51] = (short) drawNumX;
           drawSprite(g, 51);
       }

       //draw the corner walls
       drawNumX = screenHeight - 28 - 60;
       spriteFrames[49] = 0;
       spriteX[49] = -12;
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);
       spriteFrames[49] = 0;
       spriteX[49] = (short) (screenWidth - 12);
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);
       drawTargetX = screenWidth / 2 - 12;
       spriteFrames[49] = 0;
       spriteX[49] = (short) drawTargetX;
       spriteY[49] = (short) drawNumX;
       drawSprite(g, 49);

       //draw the floor
       int floorY = screenHeight - 28 - 2;
       g.setColor(0x36271E);
       g.fillRect(0, floorY, screenWidth, screenHeight - floorY);

       for (changedX = 0; changedX < screenWidth; changedX += 20) {
           spriteFrames[52] = 0;
           spriteX[52] = (short) changedX;
           spriteY[52] = (short) floorY;
           drawSprite(g, 52);
       }
       changedX = screenWidth / 2 - 3;
       floorY += 2;
       for (; floorY < screenHeight; floorY += 13) {
           spriteFrames[53] = 0;
           spriteX[53] = (short) changedX;
           spriteY[53] = (short) floorY;
           drawSprite(g, 53);
       }

       int iconY = screenHeight - 28;
       for (changedX = 0; changedX < 3; changedX++) {
           if (changedX == leftChoice) {
               spriteFrames[19] = 0;
               spriteX[19] = (short) (((screenWidth / 2 - 84) / 2) + 28 * changedX);
               spriteY[19] = (short) iconY;
               drawSprite(g, 19);
           }
           spriteFrames[17] = (byte) (choiceIcons[changedX]);
           spriteX[17] = (short) ((((screenWidth / 2 - 84) / 2) + 28 * changedX) + 2);
           spriteY[17] = (short) (iconY + 2);
           drawSprite(g, 17);
       }
       drawNumber(g, leftTroops, 0, iconY - 2 - 10, 55);
       iconY = screenHeight - 28;
       drawTargetX = screenWidth / 2 + ((screenWidth / 2 - 84) / 2);
       for (changedX = 0; changedX < 3; changedX++) {
           if ((changedX == rightChoice) && reelsSpinning) {
               spriteFrames[19] = 0;
               spriteX[19] = (short) (drawTargetX + 28 * changedX);
               spriteY[19] = (short) iconY;
               drawSprite(g, 19);
           }
           spriteFrames[17] = (byte) (choiceIcons[changedX]);
           spriteX[17] = (short) ((drawTargetX + 28 * changedX) + 2);
           spriteY[17] = (short) (iconY + 2);
           drawSprite(g, 17);
       }
       drawNumber(g, rightTroops, screenWidth - 7, iconY - 2 - 10, 55);
    }

    /**
     * The count is a signed short, so more than 32767 entries gives a negative array size.
     */
    public short[] readShortArray(InputStream is)
            throws Exception{
        byte[] buf = new byte[2];
        is.read(buf, 0, 2);
        short count = (short)((buf[0] << 8 & 0xFF00) | buf[1] & 0xFF);
        short[] values = new short[count];
        for (int i = 0; i < count; i++){
            is.read(buf, 0, 2);
            values[i] = (short)((buf[0] << 8 & 0xFF00) | buf[1] & 0xFF);
        }
        return values;
    }

    /**
     * set all 65 entries of [imageWanted] to true
     */
    public void wantAllImages() {
        // Every image index 0..64 is marked wanted.
        for (int i = 0; i < 65; i++)
            imageWanted[i] = true;
    }

	/**
	 * Resource "i" holds a short count, that many sizes, then the PNG data back to back in index
	 * order. Images no longer wanted are dropped first, and reading stops after the last missing
	 * wanted image. imagesReady becomes true even after an error, and later calls return at once
	 * while it stays true.
	 */
	public void loadImages()
	{
		if(imagesReady)return;
		InputStream is=null;
		int lastMissing=-1,i,j;
		for(i=0;i<65;++i)
		{
			if(!imageWanted[i])
			{
				images[i]=null;
				System.gc();
			}
			else if(images[i]==null)
			{
				lastMissing=i;
			}
		}
		System.gc();
		try
		{
			if(lastMissing>=0&&(is=getClass().getResourceAsStream("i"))!=null)
			{
				short[] sizes=readShortArray(is);
				byte[] png;
				for(i=0;i<=lastMissing&&i<sizes.length;++i)
				{
					if(!imageWanted[i]||images[i]!=null)
					{
						is.skip(sizes[i]);
						System.gc();
						continue;
					}
					// A zero size leaves the image null, and drawSprite then draws nothing for it.
					if((j=sizes[i])>0)
					{
						png=new byte[j];
						is.read(png,0,j);
						images[i]=Image.createImage(png,0,j);
					}
					System.gc();
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		imagesReady=true;
	}
	
	public void update()
	{
	}
	
	int getFrameCount(int i)
	{
		// Number of frames the sprite's image holds, 0 when the image is not loaded.
		int b=i*5;
		int n=0;
		Image img=images[spriteDefs[b+0]];
		if(img!=null)
		{			
			int w=spriteDefs[b+1];
			int h=spriteDefs[b+2];
			n=img.getWidth()/w;
			if(n<1)n=1;
			int rows=img.getHeight()/h;
			if(rows<1)rows=1;
			n*=rows;
		}
		return n;
	}
	
	void drawSprite(Graphics g,int i)
	{
		// Frame f sits at column f % cols and row (f / cols) % rows; with 72-px frames in a 144-px
		// wide image, frame 3 is column 1, row 1. The clip is reset to the full screen afterwards,
		// so a caller's own clip is lost.
		int b=i*5;
		Image img=images[spriteDefs[b+0]];
		if(img!=null)
		{			
			int sw=spriteDefs[b+1];
			int sh=spriteDefs[b+2];
			int cols=img.getWidth()/sw;
			if(cols<1)cols=1;
			int rows=img.getHeight()/sh;
			if(rows<1)rows=1;
			int x=spriteX[i]+spriteDefs[b+3];
			int y=spriteY[i]+spriteDefs[b+4];
			int col=spriteFrames[i] % cols;
			int row = (spriteFrames[i]/cols) % rows;
			g.setClip(x,y,sw,sh);
			g.drawImage(img,x-col*sw,y-row*sh,Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,screenWidth,screenHeight);
		}
	}
	
	public void enableAll()
	{
		for(int i=0;i<60;++i)
		{
			enabled[i]=true;
		}
	}
	
	public void enableSprite(int id)
	{
		// Also marks the sprite's image wanted for the next loadImages; ids outside 0..59 are
		// ignored.
		if(id>=0&&id<60)
		{
			imageWanted[spriteDefs[id*5+0]]=true;
			enabled[id]=true;
		}
	}
	
	/**
	 * Loads file "/s" + two-digit file number + suffix: row 0 loads "/s00.mid" and file 30
	 * "/s30.mid". Rows sharing a file share its player.
	 */
	public static void loadTrack(int sound)
	{
		try
		{
			if(sound>=0)
			{
				int soundId=soundTable[sound][0];
				int fileId=soundTable[sound][1];
				int fileType=soundTable[sound][2];
				boolean load=true;
				
				if(trackInfo[sound][1]!=-1)
				{
					load=false;//memory cache
				}
				
				if(load)
				{
					// Another row already holds this file, so [2] points at that row's player
					// instead of creating a new one.
					for(int i=0;i<soundCount;i++)
					{
						if(trackInfo[i][1]==fileId)
						{
							load=false;//track already loaded
							trackInfo[sound][0]=soundId;//requested sound
							trackInfo[sound][1]=trackInfo[i][1];//fileId
							trackInfo[sound][2]=i;//sound index
							break;//stop
						}
					}
				}
				
				if(load)
				{
					String dir="s";
					
					if(fileId<10)
					{
						dir+="0";
					}
										
					String url="/"+dir+fileId+fileSuffixes[fileType];
					String contentType=mediaMimeTypes[fileType];
					InputStream inputStream=null;
					
					try
					{
						inputStream="".getClass().getResourceAsStream(url);
					}
					catch(Exception e)
					{
					}
					
					try
					{
						// available() throws on a missing resource, which skips createPlayer and
						// leaves the slot null.
						inputStream.available();
						trackPlayers[sound]=Manager.createPlayer(inputStream,contentType);
					}
					catch(Exception e)
					{
					}
					
					Player player=(Player)(trackPlayers[sound]);
					
					try
					{
						player.realize();
					}
					catch(Exception e)
					{
					}
					
					try
					{
						player.prefetch();
					}
					catch(Exception e)
					{
					}
					
					try
					{
						player.addPlayerListener(instance);
					}
					catch(Exception e)
					{
					}
					
					trackInfo[sound][0]=soundId;//requested sound
					trackInfo[sound][2]=sound;//sound index
					trackInfo[sound][1]=fileId;//fileId
					
					try
					{
						inputStream.close();
					}
					catch(Exception e)
					{
					}
				}
								
				// A failed load forgets every row using this file and tries again. retryCount is
				// only ever incremented in this class, so at most two retries happen.
				if(trackPlayers[trackInfo[sound][2]]==null)
				{
					//clear
					for(int i=0;i<soundCount;i++)
					{
						if(trackInfo[i][1]==trackInfo[sound][1])//fileId
						{
							trackInfo[i][2]=-1;
							trackInfo[i][1]=-1;
							trackInfo[i][0]=-1;
						}
					}
					retryCount++;
					if(retryCount<=2)
					{
						loadTrack(sound);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playTrack(int soundId)
	{
		Player player=null;
		try
		{
			// Plays only when the sound's group is at least the highest group currently playing,
			// or strictly higher when equalGroupReplaces is off.
			int currentSound=findTrackIndex(soundId);
			int highestGroup=Integer.MIN_VALUE;
			if(currentSound>=0)
			{
				for(int i=0;i<soundCount;i++)
				{
					if(trackStates[i]==0)//playing
					{
						int gid=soundTable[i][3];//group id
						if(highestGroup<gid)
						{
							highestGroup=gid;
						}
					}
				}
				
				boolean canPlay=false;
								
				if(currentSound>=0)
				{
					int gid=soundTable[(currentSound)][3];//group id
					if(equalGroupReplaces)
					{
						if(gid>=highestGroup)
						{
							canPlay=true;
						}
					}
					else if(gid>highestGroup)
					{
						canPlay=true;
					}					
				}
				
				if(canPlay)
				{
					stopLowerPriority(soundId);
					
					int si=trackInfo[currentSound][2];//sound index
					
					boolean ready=false;
					
					// Up to three tries to reach PREFETCHED; a player that is not ready triggers
					// releaseAll, which frees the other tracks too.
					while(ready==false&&(playAttempts)<3)
					{
						
						if(si<0)
						{
							loadTrack(currentSound);
							si=trackInfo[currentSound][2];//sound index
						}
				
						if(si>=0)//sound index
						{
							if(trackPlayers[si]!=null)
							{
								player=(Player)trackPlayers[si];
								
								ready=player.getState()==Player.PREFETCHED;
								
								if(ready==false)
								{
									releaseAll();
								}	
							}
						}						
						playAttempts++;
					}
																	
					playAttempts=0;
					
					if(ready)
					{
						try
						{
							int state=player.getState();
							if(state!=Player.PREFETCHED&&state!=Player.CLOSED)
							{
								player.prefetch();
							}
						}
						catch(Exception ex)
						{
							
							return;
						}
						
						try
						{
							if(rewindOnStart)
							{
								player.setMediaTime(0L);
							}
						}
						catch(Exception e)
						{
							
						}

						try
						{
							player.setLoopCount(1);
							player.start();
							trackStates[currentSound]=0;
							
						}
						catch(Exception ex)
						{
						
						}
						try
						{
							VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
							// Flag bit 5 picks altVolume.
							boolean useAltVolume=((soundTable[(currentSound)][4]>>5)&1)==1;
							
							if(useAltVolume)
							{
								vc.setLevel(255*altVolume/125);
							}
							else
							{
								vc.setLevel(255*volume/125);
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the row stopped. Without flag bit 1 the player is also deallocated, closed and
	 * forgotten, so the next play loads it again.
	 */
	public static void stopTrack(int sound)
	{
		try
		{
			if(sound>=0)
			{
				int currentSound=findTrackIndex(sound);
				int si;
				si=trackInfo[currentSound][2];//sound index
												
				if(si>=0)
				{
					Player player=(Player)trackPlayers[si];
					try
					{
						if(player.getState()!=Player.CLOSED)
						{
							player.stop();
						}
					}
					catch(Exception ex)
					{
						
					}
					trackStates[currentSound]=1;//stopped
					
					boolean remove=((soundTable[(currentSound)][4]>>1)&1)!=1;
					
					if(remove)
					{
						try
						{
							if(player.getState()==Player.PREFETCHED)
							{
								player.deallocate();
							}
							if(player.getState()==Player.REALIZED||player.getState()==Player.UNREALIZED)
							{
								player.close();
							}
						}
						catch(Exception ex)
						{
						}
						trackPlayers[currentSound]=null;
						trackInfo[currentSound][0]=-1;//requested sound
						trackInfo[currentSound][1]=-1;//fileId
						trackInfo[currentSound][2]=-1;//sound index
						trackStates[currentSound]=-1;//new
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public void playerUpdate(Player player,String state,Object obj)
	{
		try
		{
			int playerIndex=-1;
			int j,k;
			// Compared by identity: these literals are the same interned strings as the
			// PlayerListener constants the player passes.
			boolean endOfMedia=state=="endOfMedia";
			boolean stopped=state=="stopped";
			for(k=0;k<soundCount;++k)
			{
				if(player==trackPlayers[k])
				{
					playerIndex=k;
					break;
				}
			}
			int soundId=-1;
			int currentSound=-1;
			for(j=0;j<soundCount;++j)
			{
				if(playerIndex==trackInfo[j][2])//sound index
				{
					if(trackStates[j]==0)
					{
						soundId=trackInfo[j][0];
						currentSound=findTrackIndex(soundId);
						break;
					}
				}
			}
			if(currentSound>=0)
			{
				if(stopped)
				{
					disposeTrack(soundId);
				}
				else if(endOfMedia)
				{
					// At end of media the row is marked 2 so switchGroupTrack can chain the next
					// track of its group.
					disposeTrack(soundId);
					trackStates[currentSound]=2;
					switchGroupTrack(currentSound);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public static void initPlayers()
	{
		try
		{
			soundCount=soundTable.length;
			if(trackPlayers==null)
			{
				// Allocated once; later calls only reset the tables.
				trackPlayers=new Object[soundCount];
				trackInfo=new int[soundCount][4];
				trackStates=new byte[soundCount];
				cachedInts=new int[soundCount];
				cachedLongs=new long[soundCount];
			}
			for(int i=0;i<soundCount;i++)
			{
				trackInfo[i][0]=-1;//requested sound
				trackInfo[i][1]=-1;//fileId
				trackInfo[i][2]=-1;//sound index
				trackStates[i]=-1;//new
				cachedInts[i]=-1;
				cachedLongs[i]=-1L;
				trackPlayers[i]=null;
			}
			System.gc();
			boolean useSoundThread=false;
			boolean startSoundThread=false;
			int currentSound=0;
			int flags=0;
			boolean stayInMemory=false;
			boolean preload=false;
			while(currentSound<soundCount)
			{
				flags=soundTable[currentSound][4];
				useSoundThread=((flags>>2)&1)==1;
				stayInMemory=((flags>>0)&1)==1;
				// Flag bit 0 preloads the track here; any row with bit 2 starts the sound thread.
				preload=(!stayInMemory) ? false : (trackPlayers[currentSound]==null);
				if(preload)
				{
					loadTrack(currentSound);
				}
				if(useSoundThread)
				{
					startSoundThread=true;
				}
				currentSound++;
			}
			if(startSoundThread)
			{
				if(soundThread==null)
				{
					soundThread=new FontRenderer();
				}
				soundThread.start();
			}
			connected=true;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	
	public static void requestPlay(int sound)
	{
		try
		{
			if(sound<0)
			{
				return;
			}
			int currentSound=findTrackIndex(sound);
			if(currentSound<0)
			{
				return;
			}
			int flags=soundTable[(currentSound)][4];
			boolean useSoundThread=((flags>>2)&1)==1;
			boolean single=((flags>>3)&1)==1;
			// With the sound setting flags[0] off nothing plays. With it on, only row 0 and rows
			// with flag bit 3 get past this check.
			if(Townsmen4.flags[0]==1)
			{
				if(currentSound>0)
				{
					if(!(single||Townsmen4.flags[0]!=1))
					{
						return;
					}
				}
			}
			else
			{
				return;
			}
			int randomSound=sound;
			int p=soundTable[(currentSound)][5];
			// Picks a random row sharing column 5 with this one, unless flag bit 3 asks for this
			// exact sound.
			if(p>=0)//contains sound groups
			{
				Vector v=new Vector(1,1);
				int sgid=soundTable[(currentSound)][5],i,gid,sgid2;
				for(i=0;i<soundCount;i++)
				{
					sgid2=soundTable[(currentSound)][5];
					gid=soundTable[(i)][5];
					if(sgid2>=0&&gid==sgid)
					{
						v.addElement(new Integer(soundTable[(i)][0]));
					}
				}
				int len=v.size();
				if(len>1&&!single)
				{
					i=randomInRange(0,len-1);
					randomSound=((Integer)v.elementAt(i)).intValue();
				}
			}
						
			if(useSoundThread)
			{
				if(!FontRenderer.running)
				{
					soundThread=new FontRenderer();
					soundThread.start();
				}
				FontRenderer.playSound(randomSound);
			}
			else
			{
				queueTrack(randomSound);
			}
			// Marks the row requested (4) unless it is already playing.
			if(trackStates[(currentSound)]!=0)
			{
				trackStates[(currentSound)]=4;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases every track of a lower group (or lower-or-equal, with equalGroupReplaces) that is
	 * playing or requested, and any track that ended. An exclusive-mode track is released only
	 * when both sounds share the same bit 3 value.
	 */
	public static void stopLowerPriority(int soundId)
	{
		try
		{
			int i=0;
			int currentSound=findTrackIndex(soundId);
			if(currentSound>=0)
			{
				int gid=soundTable[(currentSound)][3];//group id
				int soundFlags=soundTable[(currentSound)][4];//flags
				boolean abm=(((soundFlags)>>3)&1)==1;//absolute block mode
				boolean canPlay=false;
				for(i=0;i<soundCount;i++)
				{
					if(equalGroupReplaces)
					{
						canPlay=soundTable[(i)][3]<=gid;
					}
					else
					{
						canPlay=soundTable[(i)][3]<gid;
					}
					
					if(trackStates[(i)]==0||trackStates[(i)]==4)
					{	
					}
					else
					{
						canPlay=false;
					}
						
					if(trackStates[(i)]==2)
					{
						canPlay=true;
					}
					
					if(canPlay)
					{
						int csi=trackInfo[i][0];//requested sound
						int flags=soundTable[(i)][4];//flags
						boolean otherAbm=(((flags)>>3)&1)==1;//absolute block mode
						boolean exclusiveMode=(((flags)>>4)&1)==1;//exclusive mode
						boolean release=false;
						if(exclusiveMode)
						{
							if(otherAbm&&abm||!otherAbm&&!abm)
							{
								release=true;
							}
						}
						else
						{
							release=true;
						}
						if(release)
						{
							releaseTrack(csi,soundId);	
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Row 0 is never released here. With queueSounds set, releasing one track releases them all.
	 */
	public static void releaseTrack(int soundId,int cs)
	{
		try
		{
			int currentSound=findTrackIndex(soundId);
			if(currentSound>0)
			{
				if(queueSounds)
				{			
					releaseAll();
				}
				else
				{
					trackStates[(currentSound)]=1;
					disposeTrack(soundId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void disposeTrack(int soundId)
	{
		try
		{
			if(soundId>=0)
			{
				int currentSound=findTrackIndex(soundId);
				int flags=soundTable[(currentSound)][4];
				boolean useSoundThread=((flags>>2)&1)==1;
				if(!useSoundThread)
				{
					stopTrack(soundId);
				}
				else
				{
					FontRenderer.stopSound(soundId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * After an absolute-block track ends, requests a random other member of its group; when fewer
	 * than two others exist, the same sound is requested again.
	 */
	public static boolean switchGroupTrack(int current)
	{
		boolean switched=false;
		try
		{
			int currentSoundId=trackInfo[current][0];
			if(current>=0)
			{
				int flags=soundTable[(current)][4];
				boolean abm=(((flags)>>3)&1)==1;//absolute block mode
				boolean eom=trackStates[current]==2;//endofmedia
				if(abm&&eom)
				{
					int nextSound=currentSoundId,i;
					int p=soundTable[(current)][5];
					if(p>=0)//contains sound groups
					{
						int sgid=soundTable[(current)][5],gid;
						Vector v=new Vector(1,1);
						for(i=0;i<soundCount;i++)
						{
							int sgid2=soundTable[(current)][5];
							gid=soundTable[(i)][5];
							int si=soundTable[i][0];//sound id
							boolean change=si!=currentSoundId;
							if(sgid2>=0&&gid==sgid&&change)
							{
								v.addElement(new Integer(soundTable[(i)][0]));
							}
						}
						int len=v.size();
						if(len>1)
						{
							while(nextSound==currentSoundId)
							{
								i=randomInRange(0,len-1);
								nextSound=((Integer)v.elementAt(i)).intValue();
							}
						}
					}
					if(nextSound<0)
					{
						nextSound=soundTable[(current)][0];
					}
					trackStates[current]=2;
					requestPlay(nextSound);
					switched=true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return switched;
	}
	
	/**
	 * Disposes each row by its requested id; unused rows pass -1 and are skipped.
	 */
	public static void releaseAll()
	{
		try
		{
			for(int i=0;i<soundCount;i++)
			{
				disposeTrack(trackInfo[i][0]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps a single pending request. A new one replaces it unless its group is lower (or
	 * lower-or-equal when equalGroupReplaces is off).
	 */
	public static void queueTrack(int soundId)
	{
		try
		{
			if(queueSounds)
			{
				boolean playNext=true;
				if(pendingTrack>=0)
				{
					int pendingIndex=findTrackIndex(pendingTrack);
					int newIndex=findTrackIndex(soundId);
					int pendingGroup=soundTable[(pendingIndex)][3];//group id
					int newGroup=soundTable[(newIndex)][3];//group id
					boolean canPlay=false;
					if(equalGroupReplaces)
					{
						canPlay=newGroup<pendingGroup;
					}
					else
					{
						canPlay=newGroup<=pendingGroup;
					}
					if(canPlay)
					{
						playNext=false;
					}
				}
				
				if(playNext)
				{
					pendingTrack=soundId;
				}
			}
			else
			{
				playTrack(soundId);
			}
			findTrackIndex(pendingTrack);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playPending()
	{
		// Plays the queued request, if any, and clears it.
		try
		{
			if(pendingTrack>=0)
			{
				findTrackIndex(pendingTrack);
				playTrack(pendingTrack);
				pendingTrack=-1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int findTrackIndex(int soundId)
	{
		// Searches requested ids first, so rows sharing a player resolve to the row that loaded
		// it, then falls back to the table ids.
		int currentSound=-1;		
		try
		{
			for(int i=0;i<soundCount;i++)
			{
				if(trackInfo[i][0]==soundId)
				{
					currentSound=i;
					break;
				}
			}
			if(currentSound==-1)
			{
				for(int i=0;i<soundCount;i++)
				{
					if(soundTable[i][0]==soundId)
					{
						currentSound=i;
						break;
					}
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return currentSound;
	}

    public Townsmen4()
    {
        String logoNames[] = {
            "hg_logo", "splash"
        };
        int logoColors[] = {
            0xffffff, 0, 0
        };
        recordStatus = 0;
        resourceStream = null;
        // A -1 frame draws nothing for that step; drawBackground advances each array by one per
        // call.
        animFrames = (new byte[] {
            -1, -1, -1, -1, 0, 0, 0, 0, -1, -1, 
            -1, -1, 1, 1, 1, 1
        });
        animIndex = 0;
        lowerAnimFrames = (new byte[] {
            0, 1, 2, 3, 3, 2, 1, 0, -1, -1, 
            -1, -1, -1, -1, -1, -1
        });
        lowerAnimIndex = 0;
        listScroll = 0;
        restoredFocus = -1;
        restoredListScroll = -1;
        itemIndex = 0;
        textScroll = 0;
        textScrollDir = 0;
        titleScrollPause = 0;
        itemScroll = 0;
        itemScrollDir = 0;
        itemScrollPause = 0;
        lines = (new String[] {
            ""
        });
        lineOffset = 0;
        textComplete = true;
        maxBoxLines = 0;
        textOffsetY = 0;
        bottomLine = 0;
        boxLines = 0;
        needsRedraw = true;
        portraitY = (screenHeight - 45) / 2;
        boxRect = new short[6];
        portraitFrame = 0;
        choiceIcons = (new int[] {
            19, 20, 26
        });
        reelStep = 0;
        spinFrames = (new int[] {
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
        lossFrames = (new int[] {
            9, 9, 10, 10, 11, 11, -1
        });
        leftTroops = 0;
        rightTroops = 0;
        cityZoom = 0;
        cityRotation = 0;
        leftChoice = 0;
        rightChoice = 0;
        spinTicks = -1;
        resultTicks = -1;
        reelsSpinning = false;
        pauseShown = false;
        leftLost = false;
        lossSoundPending = true;
        images = new Image[65];
        imageWanted = new boolean[65];
        imagesReady = false;
        enabled = new boolean[60];
        spriteFrames = new byte[60];
        spriteX = new short[60];
        spriteY = new short[60];
        resumingSave = false;
        wipeoutCheck = false;
        busy2 = false;
        eventDuration = -1;
        eventStartTick = -1;
        eventCooldownEnd = -1;
        raining = true;
        randomEventsOff = true;
        messageText = null;
        eventBuilding = null;
        difficulty = 50;
        advancingLevel = false;
        foodStock = 0;
        battlesWon = 0;
        battlesLost = 0;
        cityLevel = 0;
        goldStock = 0;
        aiTownOn = true;
        aiRaidOn = false;
        hasChild = false;
        campaignProgress = new byte[2];
        showingMessages = false;
        levelResult = 0;
        inCampaign = true;
        savePending = false;
        levelStarting = false;
        currentLevel = 0;
        canAdvance = false;
        productCycle = 0;
        fastForward = false;
        fastForwardDay = 0;
        backdropRedraws = 0;
        totalScore = 0;
        newYearShown = false;
        maxPopulation = -1;
        currentPopulation = 0;
        workersNeeded = 0;
        // Workers per level for each building type minus 5. A building needs the sum up to its
        // level, so type 5 at level 2 needs 1+1+2 = 4.
        workerCosts = (new byte[][] {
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
        mapInputBlocked = false;
        cheatMatched = new boolean[7];
        cheatStep = 0;
        dayIconStep = -1;
        dayIconFrames = (new int[] {
            0, 0, 1, 1, 2, 2, 3, 3
        });
        populationIconStep = -1;
        populationIconFrames = (new int[] {
            4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 
            5, 5
        });
        maxPopulationIconStep = -1;
        maxPopulationIconFrames = (new int[] {
            6, 7, 8, 9, 8, 9, 8, 7
        });
        goldIconStep = -1;
        goldIconFrames = (new int[] {
            10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 
            15, 15
        });
        messageQueue = new Vector();
        messagesLeft = 0;
        triggerIndex = 0;
        branch = 0;
        goalMessages = new byte[8][2];
        goalMessageCount = 0;
        winConds = new Vector();
        altWinConds = new Vector();
        winActions = new Vector();
        altWinActions = new Vector();
        loseConds = new Vector();
        altLoseConds = new Vector();
        loseActions = new Vector();
        altLoseActions = new Vector();
        evenConds = new Vector();
        oddConds = new Vector();
        evenActions = new Vector();
        oddActions = new Vector();
        tributeOn = false;
        // 4500 ticks is 30 days at 150 ticks per day.
        tributeTimer = 4500;
        // Amount of each goods index 0..13 that payTribute takes from the capital.
        tributeCosts = (new int[] {
            20, 0, 20, 30, 30, 0, 0, 0, 20, 200, 
            0, 20, 0, 0
        });
        animTick = 0;
        // Two entries per cell type, base sprite then overlay sprite, -1 for none; entries 32 and
        // 33 are used for a building still under its first construction.
        typeSprites = (new int[] {
            0, -1, 1, -1, 2, -1, 0, 3, -1, 4, 
            44, 5, 44, 6, 44, 7, 44, 8, 44, 9, 
            44, 10, 44, 11, 44, 12, 44, 13, 44, 14, 
            44, 15, 44, 25
        });
        ripeBlinkStep = 0;
        autoSaveCounter = 0;
        // Icon frame for each goods index.
        goodsIcons = (new int[] {
            0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 
            13, 12, 14, 15
        });
        actions = new Vector();
        raider = null;
        // 450 ticks is 3 days and 1050 is 7 days.
        trafficTimer = 450;
        raidTimer = 1050;
        weeklyTrafficSent = false;
        actors = new Vector();
        menuCursorStack = null;
        menuDepth = 0;
        menuCursor = 0;
        backChosen = false;
        // Three notice slots of 8 ints: [0] kind, [1] ticks left, [2] day, [3] goods, [4] amount,
        // [7] text id. [5] and [6] are only saved and loaded.
        notices = new int[3][8];
        noticeCells = new Building[8];
        fixedNeeds = (new int[] {
            1, 1, 0
        });
        lastSlot = -1;
        activeList = new Vector(1);
        // instance must be set before initPlayers, since loaded players register it as their
        // listener.
        instance = this;
        // Static game tables, read in a fixed order from the packed resource
        try
        {
            resourceStream = getClass().getResourceAsStream("a");
            goodsGroups = readByteMatrix();
            workRates = readBytes();
            // The two discarded tables still have to be read, to keep the later tables aligned
            // with the file.
            readBytes();
            mapLayers = readByteCube();
            colorData = readBytes();
            terrainTimes = readBytes();
            terrainStockMax = readShortMatrix();
            storageLimits = readByteCube();
            buildTimes = readByteMatrix();
            downgradeTimes = readByteMatrix();
            baseCosts = readShortCube();
            upkeepCosts = readByteCube();
            productionTimes = readByteMatrix();
            productionRates = readByteCube();
            readBytes();
            scoreWeights = readByteCube();
            byteBlobA = readBytes();
            byteBlobB = readBytes();
            byteBlobC = readBytes();
            byteBlobD = readBytes();
            shortBlobA = readShorts();
            shortBlobB = readShorts();
            byteBlobE = readBytes();
            byteBlobF = readBytes();
            byteBlobG = readBytes();
            producedGoods = readBytes();
            richLandTypes = readBytes();
            poorLandTypes = readBytes();
            eventPhaseDays = readShorts();
            eventChances = readBytes();
            eventIntervals = readBytes();
            goodsNameIds = readShorts();
            typeNameIds = readShorts();
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception _ex) { }
        }
        System.out.println("Compiled on 27-06-2011");
        initLocaleStrings();
        currentScreen = -1;
        screenStack = new Vector();
        focusStack = new Vector();
        onIdle();
        // On missing settings everything is on except flags 3 and 4. flags[0] is sound, [1] the
        // cell info popup, [3] the alternative cursor keys and [5] autosave.
        if(loadSettings() != 0)
        {
            flags = new byte[6];
            for(int i = 0; i < flags.length; i++)
                flags[i] = 1;

            flags[3] = 0;
            flags[4] = 0;
            saveSettings();
        }
        hud = new ActionPanel(this);
        GameCanvas.controller = new GameController(this);
        MenuExtras.init(this);
        // The track tables must exist before the first requestPlay.
        initPlayers();
        screen = new GameCanvas(this, 0, 0);
        loadFont();
        textFont = menuFont;
        // Squads must exist before any level or save is read, because readGrid spawns them.
        initSquads();
        getString(33);
        waitText = getString(130);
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

    /**
     * A missing locale gives null, which modes 1 and 2 resolve to the default language.
     */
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
        // Crossing between menu pages (5..29) and game screens (30 and up) reloads the matching
        // image set.
        if(screen > 4 && screen <= 29 && (previousScreen <= 4 || previousScreen > 29))
        {
            wantAllImages();
            enableAll();
            enableMenuSprites();
            loadImages();
        }
        if(screen > 29 && previousScreen <= 29)
        {
            onShow();
            wantAllImages();
            enableAll();
            enableMapSprites();
            loadImages();
            computeHudRow();
        }
        switch(screen)
        {
        // Loads the campaign save (slot 5) or the free-play save (slot 4); every path then goes on
        // to the map screen 32.
        case 31:
            wantAllImages();
            enableAll();
            enableMapSprites();
            loadImages();
            resetLevel();
            if(inCampaign)
                loadGame(5);
            else
                loadGame(4);
            cursorMoveTime = System.currentTimeMillis();
            if(levelStarting)
            {
                if(resumingSave)
                {
                    enterState(32);
                    resumingSave = false;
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
            showingMessages = false;
            if(previousScreen != 34)
            {
                wantAllImages();
                enableAll();
                enableMapSprites();
                loadImages();
            }
            // Random music from group 2..10 when a level starts or when returning from the pause
            // menu 25.
            if(levelStarting || previousScreen == 25)
                requestPlay(randomInRange(2, 10));
            // savePending comes from closePanel after moving on to the next level, so the new
            // level is saved once it starts.
            if(levelStarting)
            {
                if(inCampaign)
                {
                    if(savePending)
                    {
                        saveGame(5);
                        savePending = false;
                    }
                } else
                if(savePending)
                {
                    saveGame(4);
                    savePending = false;
                }
                levelStarting = false;
            }
            break;

        case 29:
            GameCanvas.controller.prepare();
            break;

        case 38:
            enableMapSprites();
            loadImages();
            onHide();
            needsRedraw = true;
            showingMessages = true;
            if(previousScreen != 34)
            {
                wantAllImages();
                enableAll();
                enableMapSprites();
                loadImages();
            }
            messagesLeft = messageQueue.size();
            if(messageQueue.size() > 0)
                setupMessage((short[])messageQueue.elementAt(0));
            onShow();
            fastForward = false;
            backdropRedraws = 0;
            needsRedraw = true;
            // A refresh request jumps straight to the last line.
            if(hud.refreshRequested)
            {
                bottomLine = lineCount;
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
            if(screenStack != null)
            {
                screenStack.removeAllElements();
                focusStack.removeAllElements();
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
            int highScores[] = loadScores();
            text = (new StringBuffer()).append(text).append(" ").append(getString(62)).append(": \n  ").append(highScores[0]).toString();
            break;

        case 17:
            // Keeps a copy of the settings taken when the options page opens.
            if(savedOptionFlags == null)
                savedOptionFlags = new byte[6];
            System.arraycopy(flags, 0, savedOptionFlags, 0, flags.length);
            break;

        case 22:
            loadProgress();
            break;

        case 33:
            menuCursorStack = new byte[10];
            menuDepth = 0;
            menuCursor = 0;
            hud.lineScroll = 0;
            enableHudSprites();
            fastForward = false;
            mapInputBlocked = false;
            break;

        case 39:
            wantAllImages();
            enableAll();
            for(int i = 0; i < battleSprites.length; i++)
                enableSprite(battleSprites[i]);

            loadImages();
            break;

        default:
            break;

        case 36:
            int wonScores[] = loadScores();
            int wonScore;
            // The level score joins totalScore; the best total is kept in scores[0]. A win keeps
            // the total for the next level, while a loss resets it below.
            if((wonScore = totalScore += computeScore()) > wonScores[0])
            {
                wonScores[0] = wonScore;
                saveScores(wonScores);
            }
            canAdvance = true;
            hud.runCommand(144);
            fastForward = false;
            mapInputBlocked = false;
            break;

        case 37:
            int lostScores[] = loadScores();
            int lostScore;
            if((lostScore = totalScore += computeScore()) > lostScores[0])
            {
                lostScores[0] = lostScore;
                saveScores(lostScores);
            }
            canAdvance = false;
            hud.runCommand(144);
            totalScore = 0;
            fastForward = false;
            mapInputBlocked = false;
            break;
        }
        if(actionTable[screen][1] == 1)
        {
            setWrappedText(text);
            if(screen == 15)
                try
                {
                    // Leading '-' marks are removed from the score page lines.
                    for(int j = 0; j < lines.length; j++)
                        if(lines[j].charAt(0) == '-')
                            lines[j] = lines[j].substring(1, lines[j].length());

                }
                catch(Exception _ex) { }
        }
        lineOffset = 0;
    }

    private void handleScreenExit(int screen)
    {
        // Returning from a game screen to a menu while the message screen is current forces a
        // repaint.
        if(screen <= 29 && previousScreen > 29 && currentScreen == 38)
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
            onPanelHide();
            break;

        case 38:
            mapInputBlocked = false;
            fastForward = false;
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
            // Back pops the stack; an empty stack leaves the screen as it is.
            if(screenStack.size() > 0)
                enterState(popState());
            return;
        }
        if(nextState != -1)
        {
            // pushState runs before focus is reset, so the stack keeps where the old screen's
            // cursor was.
            enterState(nextState);
            pushState(lastState);
            focusIndex = 0;
            listScroll = 0;
            return;
        }
        switch(command)
        {
        case 1:
            saveSettings();
            destroyApp(false);
            return;

        case 3:
            int scores[] = new int[2];
            scores[0] = 0;
            scores[1] = 0;
            saveScores(scores);
            handleCommand(-1, -1, true);
            return;

        case 4:
            break;

        // An existing campaign save opens screen 23; otherwise the level list 22 opens.
        case 5:
            if(storeExists(5))
            {
                enterState(23);
                pushState(lastState);
                focusIndex = 0;
                listScroll = 0;
            } else
            {
                enterState(22);
                pushState(lastState);
                focusIndex = 0;
                listScroll = 0;
            }
            return;

        case 6:
            inCampaign = true;
            levelStarting = true;
            resumingSave = true;
            enterState(31);
            computeHudRow();
            return;

        // Starts campaign level currentLevel. Free-play maps follow the 14 campaign maps in "/m",
        // which is why command 29 loads currentLevel + 14.
        case 7:
            inCampaign = true;
            levelStarting = true;
            tickCount = 0;
            try
            {
                loadLevel(currentLevel);
                centerView();
            }
            catch(Exception _ex) { }
            enterState(31);
            computeHudRow();
            return;

        // After saving, control falls to the end of the method, which reloads the menu images and
        // returns to the main menu 6.
        case 8:
            if(inCampaign)
                saveGame(5);
            else
                saveGame(4);
            break;

        case 9:
            if(screenBeforeMenu == 33)
            {
                hud.runCommand(145);
                return;
            }
            enterState(32);
            return;

        // Deletes the campaign save, drops two stack entries and opens the level list, with screen
        // 18 as its back target.
        case 10:
            deleteStore(5);
            totalScore = 0;
            popState();
            popState();
            enterState(22);
            pushState(18);
            focusIndex = 0;
            listScroll = 0;
            return;

        case 11:
            focusIndex = 0;
            listScroll = 0;
            enterState(6);
            return;

        case 12:
            enterState(26);
            pushState(lastState);
            focusIndex = 0;
            listScroll = 0;
            return;

        case 13:
            enterState(16);
            pushState(15);
            focusIndex = 0;
            listScroll = 0;
            return;

        case 14:
            flags[0] = 1;
            saveSettings();
            enterState(6);
            return;

        case 15:
            flags[0] = 0;
            saveSettings();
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
                listScroll = 0;
            } else
            {
                enterState(19);
                pushState(lastState);
                focusIndex = 0;
                listScroll = 0;
            }
            return;

        case 28:
            inCampaign = false;
            levelStarting = true;
            resumingSave = true;
            enterState(31);
            computeHudRow();
            return;

        case 29:
            inCampaign = false;
            levelStarting = true;
            tickCount = 0;
            try
            {
                loadLevel(currentLevel + 14);
                centerView();
            }
            catch(Exception _ex) { }
            enterState(31);
            computeHudRow();
            return;

        case 30:
            deleteStore(4);
            totalScore = 0;
            popState();
            popState();
            enterState(19);
            pushState(18);
            focusIndex = 0;
            listScroll = 0;
            return;

        // The entry after the focused one in the main menu row gives the extra menu id in the low
        // byte of field 3.
        case 204:
            MenuExtras.open(MenuExtras.lookup(actionTable[6][(focusIndex + 1) * 4 + 3] & 0xff));
            return;

        default:
            return;
        }
        // Only commands 4 and 8 reach this point.
        update();
        wantAllImages();
        enableAll();
        for(int i = 0; i < menuSprites.length; i++)
            enableSprite(menuSprites[i]);

        loadImages();
        enterState(6);
    }

    public void runFrame() {
        if (!paused && !pauseShown) {
            animTick++;
            animTick %= 3;
            switch (currentScreen) {
                case 2:
                    // The splash counts down one per frame.
                    countdown--;
                    if (countdown <= 0) {
                        countdown = 10;
                        enterState(5);
                    }
                    break;

                case 32:
                    int ticks = 1;

                    if (fastForward) {
                        // Fast forward runs 150 ticks, a whole day, per frame.
                        ticks = 150;
                    }

                    // Each step has its own try so a failure in one does not skip the others.
                    try { for (int i = 0; i < ticks; i++) {
                        try { if (capital.goods[9] > 99999) {
                            capital.goods[9] = 99999;
                        } } catch (Exception e) {}
                        try { if (!messageQueue.isEmpty()) {
                            enterState(38);
                        } } catch (Exception e) {}
                        try { updateSquads(); } catch (Exception e) {}
                        try { advanceTime(); } catch (Exception e) {}
                        try { runAiTurn(); } catch (Exception e) {}
                        try { tickTimers(); } catch (Exception e) {}
                        try { checkPopulation(); } catch (Exception e) {}
                        try { if (flags[5] == 1) autoSaveTick(); } catch (Exception e) {}
                        try { if (!mapInputBlocked) {
                            handleMapKey();
                        } } catch (Exception e) {}

                        try { if (flags[1] == 1) {
                            long elapsed = System.currentTimeMillis() - cursorMoveTime;

                            if (elapsed > 0 && elapsed < 5000) {
                                showCellInfo = true;

                            } else {
                                showCellInfo = false;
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
                            // The new-year message comes on day 366, 731 and so on, where
                            // (dayCount + 1) % 365 is 1, but not on day 1.
                            if ((dayCount + 1) % 365 == 1 && (dayCount + 1) != 1) {
                                if (!newYearShown) {
                                    queueMessage(0, 247);
                                    mapInputBlocked = true;
                                    newYearShown = true;
                                }

                            } else if ((dayCount + 1) % 365 == 0) {
                                newYearShown = false;
                            }

                        } catch (Exception e) {}

                        // levelResult 0 means playing, 1 lost and 2 won; a result is acted on only
                        // once all queued messages are gone.
                        try { if (levelResult == 0) {
                            levelResult = runActions();
                            if (levelResult == 0) levelResult = payTribute();
                            advanceStep();
                        } else if (levelResult != 0 && messageQueue.size() == 0) {
                            if (levelResult == 2) {
                                enterState(36);
                            } else {
                                enterState(37);
                            }

                            levelResult = 0;
                        } } catch (Exception e) {}

                        try {
                            // Remaining fast-forward ticks stop as soon as another screen takes
                            // over.
                            if (currentScreen != 32) {
                                break;
                            }
                        } catch (Exception e) {}
                    } } catch (Exception e) {}

                    try {
                        // Fast forward ends once 5 days have passed since it started.
                        if (fastForwardDay <= dayCount - 5) {
                            fastForward = false;
                            mapInputBlocked = false;
                        }
                    } catch (Exception e) {}
                    break;

                case 33:
                    if (capital.goods[9] > 99999) {
                        capital.goods[9] = 99999;
                    }

                    if ((hud.action == 12) && (hud.command == 111)) {
                        checkCheatCode();
                    }

                    handleMenuKey();
                    break;

                case 34:
                    if (pendingKey == 48) {
                        mapInputBlocked = false;
                        enterState(previousScreen);
                    }

                    pendingKey = 0;
                    break;

                case 38:
                    if (!textComplete) {
                        advanceText();
                    }

                    handleMessageKey();
                    break;

                case 39:
                    updateReels();
                    break;

                default:
                    processKeys();
                    break;
            }

        } else {
            // While paused, only the key that resumes is handled.
            pauseShown = true;
            handleMapKey();
        }
    }

    public void checkPopulation() {
        if (maxPopulation != computeMaxPopulation() && maxPopulation != -1) {
            maxPopulationIconStep = 0;

            if (maxPopulation < computeMaxPopulation()) {
                requestPlay(18);
            } else {
                requestPlay(19);
            }
        }

        maxPopulation = computeMaxPopulation();
        recalcPopulation();

        // Over the cap, one random working building of level 2 or below is stopped and a message
        // explains it.
        if (currentPopulation > maxPopulation) {
            Building bld = findFreeCell(2, 0);
            if (bld == null) return;
            bld.mode = -1;
            focusCell(bld.col, bld.row);
            syncViewport();

            short[] event = new short[3];
            event[0] = 1;
            event[1] = 0;
            event[2] = 43;
            messageQueue.addElement(event);
            enterState(38);
            populationIconStep = 0;
        }
    }

    public byte computeMaxPopulation() {
        byte capacity = 5;

        Vector buildings = collectCells(10, false, -1);

        for (int i = 0; i < buildings.size(); i++) {
            Building bld = (Building) buildings.elementAt(i);
            // Each type 10 building adds goods[9]*(level+1)/10 to a base of 5: 40 at level 1 adds
            // 8. The result is a byte, so capacities above 127 wrap.
            capacity += bld.goods[9] * (bld.level + 1) / 10;
        }

        return capacity;
    }

    public void recalcPopulation() {
        byte previous = currentPopulation;
        currentPopulation = 0;
        workersNeeded = 0;

        for (int y = 0; y < cellGrid.length; y++) {
            for (int x = 0; x < cellGrid[y].length; x++) {
                Building bld = cellGrid[y][x];

                if (bld.type >= 5 && !bld.disabled) {
                    for (int i = 0; i < bld.level + 1; i++) {
                        if (bld.mode > -1) {
                            // Only working buildings count as population, but every building
                            // counts towards workersNeeded.
                            currentPopulation += workerCosts[bld.type - 5][i];
                        }

                        workersNeeded += workerCosts[bld.type - 5][i];
                    }
                }
            }
        }

        if (previous != currentPopulation) {
            populationIconStep = 0;
        }
    }

    public boolean isOverBudget() {
        return workersNeeded > maxPopulation;
    }

    public int costOf(Building bld) {
        int cost = 0;

        for (int i = 0; i < bld.level + 1; i++) {
            cost += workerCosts[bld.type - 5][i];
        }

        return cost;
    }

    public void handleKey(int key) {
        // map letter keys of full keyboards to keypad codes
        switch (key) {
            // Letter keys of full keyboards map by character code: b 8, f 4, g 5, h 6, j #, m 0, n
            // 9, r 1, t 2, u *, v 7, y and z 3.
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

        // Screen 29 passes keys straight to the active input form.
        if (currentScreen == 29 && InputForm.active != null) {
            pendingKey = key;
            InputForm.active.keyPressed();
            return;
        }

        if (currentScreen > 29 && currentScreen <= 39) {
            if (mapInputBlocked && currentScreen != 39 && currentScreen != 38 && currentScreen != 34) {
                return;
            }

            // The right soft key on map screens opens the pause menu 25, except on the result
            // panel, the message screen and the battle screen.
            if (key == -7) {
                if (currentScreen == 33 && hud.command == 144 || currentScreen == 38 || currentScreen == 39) {
                    return;
                }

                if (currentScreen == 33 && hud.command != 145) {
                    pendingKey = key;

                } else if (levelResult == 0) {
                    screenBeforeMenu = currentScreen;
                    requestPlay(1);
                    enterState(25);

                    if (screenStack != null) {
                        screenStack.removeAllElements();
                        focusStack.removeAllElements();
                    }

                    focusIndex = 0;
                    listScroll = 0;
                }

                return;
            }
        }

        if (currentScreen > 4) {
            pendingKey = key;
        }
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Odd rows sit 36 px to the right and rows are 18 px apart, so two rows make one cell height.
     * Here 4 and 6 step diagonally, alternating between the rows above and below; 2 and 8 move two
     * rows, and 1, 3, 7 and 9 move diagonally.
     */
    public void moveCursor() {
        switch (pendingKey) {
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

    /**
     * Same grid, but 4 and 6 move one whole column straight sideways.
     */
    public void moveCursorAlt() {
        switch (pendingKey) {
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

    public void handleMessageKey() {
        switch (pendingKey) {
            case -5:
            case 53: {
                // On the last message with its text complete, the queue is dropped and the map
                // returns.
                if (messagesLeft <= 1 && textComplete) {
                    messageQueue = new Vector();
                    paused = false;
                    enterState(32);
                    break;
                }

                if (!textComplete) {
                    bottomLine = (boxLines - 1);
                    textComplete = true;
                    needsRedraw = true;
                    shownLines = messageLines;
                    break;
                }

                messagesLeft--;
                // With 3 messages, index 0 shows first, then messagesLeft 2 gives index 1 and 1
                // gives index 2.
                setupMessage((short[]) messageQueue.elementAt(messageQueue.size() - messagesLeft));
                onShow();
                break;
            }

            case -2:
            case 56: {
                if (!textComplete) {
                    return;
                }

                if (bottomLine < lineCount) {
                    bottomLine++;
                    needsRedraw = true;
                }
                break;
            }

            case -1:
            case 50: {
                if (!textComplete) {
                    return;
                }

                if (bottomLine >= boxLines) {
                    bottomLine--;
                    needsRedraw = true;
                }
                break;
            }

            default:
                break;
        }

        pendingKey = 0;
    }

    public void handleMapKey() {
        if (fastForward && pendingKey == -6) {
            fastForward = false;
            mapInputBlocked = false;
            pendingKey = 0;
        }

        // Key 0 toggles pause. Pausing opens the HUD pause panel (command 145) instead of leaving
        // paused set.
        if (pendingKey == 48) {
            if (paused) {
                if (currentScreen > 29) {
                    requestPlay(randomInRange(2, 10));
                } else if (currentScreen > 5) {
                    requestPlay(1);
                }
            }

            paused = !paused;
            pauseShown = false;
            backdropRedraws = 0;
            needsRedraw = true;
            hud.dirty = true;

            if (paused) {
                paused = false;
                hud.runCommand(145);
                pendingKey = 0;
                return;
            }
        }

        if (!mapInputBlocked && !paused && !pauseShown) {
            if (flags[3] == 1) {
                moveCursorAlt();
            } else {
                moveCursor();
            }

            switch (pendingKey) {
                // The left soft key shows the first live notice and jumps to its cell; with no
                // notice it starts fast forward from today.
                case -6: {
                    noticeIndex = -1;

                    for (int i = 0; i < 3; i++) {
                        if (notices[i][1] > 0) {
                            noticeIndex = i;
                            break;
                        }
                    }

                    if (noticeIndex != -1) {
                        notices[noticeIndex][1] = 0;
                        // The notice line shows the stored day plus one; a goods notice (text 45)
                        // adds the goods name and amount.
                        messageText = getString(33) + " " + (notices[noticeIndex][2] + 1) + ":\n" + getString(notices[noticeIndex][7]);
                        int tune = 38;

                        if (notices[noticeIndex][7] == 45) {
                            messageText = messageText + "\n" + getString(goodsNameIds[notices[noticeIndex][3]]) + " " + notices[noticeIndex][4];

                            tune = 37;
                        }

                        if (noticeCells[noticeIndex] != null) {
                            focusCell(noticeCells[noticeIndex].col, noticeCells[noticeIndex].row);
                            queueMessage(0, -2);
                            mapInputBlocked = true;
                        }

                        requestPlay(tune);

                    } else {
                        fastForward = true;
                        fastForwardDay = dayCount;
                    }

                    mapInputBlocked = true;
                    break;
                }

                case -5:
                case 53: {
                    hud.action = 0;
                    hud.runCommand(cellGrid[cursorY][cursorX].type);
                    break;
                }

                case 35: {
                    focusCell(capital.col, capital.row);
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
            pendingKey = 0;
            return;
        }

        pendingKey = 0;
    }

    /**
     * Matches the key sequence 0 8 3 6 7 5 2 7 one key per step. A matching key is consumed; a
     * wrong key resets the sequence and is left for the menu. The final 7 sets campaignProgress[1]
     * to 13, saves it and vibrates.
     */
    public void checkCheatCode() {
        switch (pendingKey) {
            case 48:
                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                cheatMatched[cheatStep] = true;
                cheatStep++;
                pendingKey = 0;
                break;

            case 50:
                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 6) {
                    cheatMatched[cheatStep] = true;
                    cheatStep++;
                    pendingKey = 0;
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
                    pendingKey = 0;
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
                    pendingKey = 0;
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
                    pendingKey = 0;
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
                    pendingKey = 0;
                    break;
                }

                if (cheatStep != 0 && cheatMatched[cheatStep - 1] && cheatStep == 7) {
                    campaignProgress[1] = 13;
                    saveProgress();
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
                    pendingKey = 0;
                    break;
                }

                for (int i = 0; i < cheatMatched.length; i++) {
                    cheatMatched[i] = false;
                }

                cheatStep = 0;
                break;

            default:
                if (pendingKey != 0) {
                    for (int i = 0; i < cheatMatched.length; i++) {
                        cheatMatched[i] = false;
                    }

                    cheatStep = 0;
                }
                break;
        }
    }

    /**
     * hud.data holds pairs with the command at the odd index, so menuCursor moves in steps of 2.
     * menuCursorStack, 10 bytes deep, keeps the cursor for each nesting level.
     */
    public void handleMenuKey() {
        switch (pendingKey) {
            case -7: {
                if (hud.command == 115) {
                    break;
                } else if (hud.data[1] == 100) {
                    closePanel();
                    break;
                }

                backChosen = true;
                hud.action = hud.command;

                if (menuDepth > 0) {
                    menuDepth--;
                }

                menuCursor = menuCursorStack[menuDepth];
                hud.runCommand(hud.data[1]);
                break;
            }

            case -6:
            case -5:
            case 53: {
                pendingKey = 0;

                if (menuCursor == 0) {
                    backChosen = true;

                } else {
                    backChosen = false;
                }

                // Command 100 closes the panel, and 181 to 188 run without changing the nesting.
                // Back, the cell's own type and the listed command ranges return up one level;
                // anything else descends.
                if (hud.data[menuCursor + 1] == 100) {
                    closePanel();
                    break;

                } else if ((hud.data[menuCursor + 1] >= 185 && hud.data[menuCursor + 1] <= 188) ||
                           (hud.data[menuCursor + 1] >= 181 && hud.data[menuCursor + 1] <= 184)) {
                    hud.runCommand(hud.data[menuCursor + 1]);
                    break;

                } else if ((hud.data[menuCursor + 1] != 111) && (backChosen ||
                            (hud.data[menuCursor + 1] == cellGrid[cursorY][cursorX].type) ||
                            (hud.command >= 168 && hud.command <= 173) ||
                            (hud.command >= 126 && hud.command <= 138))) {
                    hud.action = hud.command;
                    hud.runCommand(hud.data[menuCursor + 1]);

                    if (menuDepth > 0) {
                        menuDepth--;

                        if ((hud.action == 174) && (menuCursor != 0)) {
                            menuDepth--;
                        }
                    }

                    menuCursor = menuCursorStack[menuDepth];

                    if (!(hud.data.length - 1 >= menuCursor)) {
                        menuCursor = 0;
                    }

                } else {
                    hud.action = hud.command;
                    hud.runCommand(hud.data[menuCursor + 1]);
                    menuCursorStack[menuDepth] = (byte) menuCursor;
                    menuDepth++;
                    menuCursor = 0;
                }

                break;
            }

            case -4:
            case 54:
                if (menuCursor >= hud.data.length - 2) {
                    menuCursor = 0;

                } else {
                    menuCursor += 2;
                }

                break;

            case -3:
            case 52:
                if (menuCursor <= 0) {
                    menuCursor = hud.data.length - 2;
                } else {
                    menuCursor -= 2;
                }

                break;

            case -2:
            case 56:
                // Down runs the panel's 181 command if it has one, and up runs 185.
                for (int i = 0; i < hud.data.length; i += 2) {
                    if (hud.data[i + 1] == 181) {
                        hud.runCommand(hud.data[i + 1]);
                        pendingKey = 0;
                        return;
                    }
                }

                break;

            case -1:
            case 50:
                for (int i = 0; i < hud.data.length; i += 2) {
                    if (hud.data[i + 1] == 185) {
                        hud.runCommand(hud.data[i + 1]);
                        pendingKey = 0;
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

        pendingKey = 0;
    }

    public void computeHudRow() {
        onShow();
        // Rows fit below a 72-px header plus the height of sprite 18 (28 px): with screenHeight
        // 320 and font height 16 that is (320 - 100) / 16 = 13.
        hud.maxLines = (screenHeight - (spriteDefs[92] + 72)) / menuFont.getHeight();
        paused = false;
        backdropRedraws = 0;
        needsRedraw = true;
    }

    public void closePanel() {
        // Command 144 is the end-of-level panel. A won campaign level moves on while currentLevel
        // is below 13, so the campaign has levels 0 to 13.
        if (hud.command == 144) {
            update();

            if (canAdvance && currentLevel < 13) {
                inCampaign = true;
                levelStarting = true;
                advancingLevel = true;
                currentLevel++;
                tickCount = 0;
                resetLevel();

                try {
                    loadLevel(currentLevel);
                } catch (Exception e) {}

                if (campaignProgress[1] < currentLevel) {
                    campaignProgress[1] = currentLevel;
                    saveProgress();
                }

                savePending = true;
                enterState(32);

            } else {
                focusIndex = 0;
                listScroll = 0;
                enterState(6);
                requestPlay(1);
            }

        } else {
            if (hud.mode == 11 && noticeIndex != -1) {
            }

            enterState(32);

            if (!messageQueue.isEmpty()) {
                enterState(38);
            }
        }

        hud.action = 0;
        hud.command = -1;
    }

    public void enableMapSprites() {
        for (int i = 0; i < mapSprites.length; i++) {
            enableSprite(mapSprites[i]);
        }
    }

    public void enableMenuSprites() {
        for (int i = 0; i < menuSprites.length; i++) {
            enableSprite(menuSprites[i]);
        }
    }

    public void onHide() {
    }

    public void enableHudSprites() {
        for (int i = 0; i < hudSprites.length; i++) {
            enableSprite(hudSprites[i]);
        }
    }

    public void onPanelHide() {
    }

    public void attachOrders(Building bld) {
        switch (bld.type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
                // Types 5 to 9 and 14 get a secondary order to the capital; type 15 also gets a
                // primary order.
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

    public void attachAllOrders() {
        for (int y = rowCount; --y >= 0;) {
            for (int x = colCount; --x >= 0;) {
                Building bld = cellGrid[y][x];
                if (bld.type < 5) continue;
                attachOrders(bld);
            }
        }
    }

    public void clearBuilding(Building bld) {
        bld.type = 0;
        if (bld.type >= 0 && bld.type < 5) bld.variant = (byte) randomInRange(0, 3);
        bld.level = 0;
        bld.targetLevel = 0;
        for (int i = 0; i < 3; i++) {
            bld.stockMax[i] = 0;
            bld.stock[i] = 0;
        }
        for (int i = 14; --i >= 0;) bld.goods[i] = 0;
        bld.timer = 0;
        bld.rate = 0;
        bld.work = 0;
        bld.workMark = 0;
        bld.mode = 0;
        if (bld.primaryOrder != null) {
            bld.primaryOrder.dispose(true);
            bld.primaryOrder = null;
        }
        if (bld.secondaryOrder != null) {
            bld.secondaryOrder.dispose(true);
            bld.secondaryOrder = null;
        }
    }

    private void resetLevel() {
        autoSaveCounter = 0;
        activeList.removeAllElements();
        tickCount = 0;
        dayCount = 0;
        resetState();
        noticeIndex = -1;
        busy2 = false;
        wipeoutCheck = false;
        tributeOn = false;
        randomEventsOff = true;
        eventStartTick = -1;
        eventCooldownEnd = -1;
        eventDuration = -1;
        raining = true;
        if (!advancingLevel) {
            difficulty = 50;
            cityLevel = 0;
        }
        advancingLevel = false;
        foodStock = 0;
        battlesWon = 0;
        battlesLost = 0;
        goldStock = 0;
        hud.pendingPoints = 0;
        triggerIndex = 0;
        branch = 0;
        mapInputBlocked = false;
        fastForward = false;
        messageText = null;
        eventBuilding = null;
        goalMessages = new byte[8][2];
        goalMessageCount = 0;
        messageQueue = new Vector();
        actions = new Vector();
        raider = null;
        actors = new Vector();
        levelResult = 0;
        aiTownOn = true;
        aiRaidOn = false;
        trafficTimer = 450;
        raidTimer = 1050;
        maxPopulation = -1;
        tributeTimer = 4500;
    }

    private void initSquads() {
        // 8 squad slots of 20 shorts and 64 animation units of 6 shorts.
        squads = new short[8][20];
        squadUnits = new short[64][6];
        clearSquads();
    }

    private void clearSquads() {
        int n = 8;
        while (--n >= 0) {
            squads[n][0] = -1;
        }
        int m = 64;
        while (--m >= 0) {
            squadUnits[m][0] = -1;
        }
    }

    private void advanceUnit(int unit) {
        // Unit layout: [0] start delay (-1 free, 0 visible), [1] and [2] pixel offset, [3] frame
        // counting down from 3 to 0, [4] ticks per frame, [5] ticks left in the current frame. A
        // unit plays frames 3, 2, 1, 0 and then frees itself.
        if (squadUnits[unit][0] != -1) {
            if (squadUnits[unit][0] > 0) {
                squadUnits[unit][0]--;
            }
            else if (squadUnits[unit][5] > 0) {
                squadUnits[unit][5]--;
            }
            else if (squadUnits[unit][3] == 0) {
                squadUnits[unit][0] = -1;
            }
            else {
                squadUnits[unit][3]--;
                squadUnits[unit][5] = squadUnits[unit][4];
            }
        }
    }

    private void startUnit(int unit,
                               int x,
                               int y,
                               int spreadX,
                               int spreadY,
                               int delayMin
                               , int delayMax
                               , int frameTimeMin
                               , int frameTimeMax
                               ) {
        squadUnits[unit][0] = (short) randomInRange(delayMin, delayMax);
        squadUnits[unit][1] = (short) (x + randomInRange(0, spreadX));
        squadUnits[unit][2] = (short) (y + randomInRange(0, spreadY));
        squadUnits[unit][3] = 3;
        squadUnits[unit][4] = (short) randomInRange(frameTimeMin, frameTimeMax);
        squadUnits[unit][5] = squadUnits[unit][4];
    }

    private void updateSquads() {
        int n = 8;
        while (--n >= 0) {
            // While the squad timer runs, finished units restart at a new random spot. After it
            // runs out they are not restarted, and the slot frees when all are done.
            if (squads[n][0] == -1) {
                continue;
            }
            int doneUnits = 0;
            for (int m = 0; m < squads[n][1]; m++) {
                short unit = squads[n][12 + m];
                if (unit == -1) {
                    doneUnits++;
                }
                else if (squadUnits[unit][0] != -1) {
                    advanceUnit(unit);
                }
                else if (squads[n][0] > 0) {
                    startUnit(unit
                              , squads[n][4]
                              , squads[n][5]
                              , squads[n][6]
                              , squads[n][7]
                              , squads[n][8]
                              , squads[n][9]
                              , squads[n][10]
                              , squads[n][11]);
                }
                else {
                    squads[n][12 + m] = -1;
                }
            }
            if (squads[n][0] > 0) {
                squads[n][0]--;
                continue;
            }
            if (doneUnits == squads[n][1]) {
                squads[n][0] = -1;
                removeFromCell(n);
            }
        }
    }

    private void drawSquad(Graphics g, int n) {
        if (squads[n][0] == -1) {
            return;
        }
        for (int m = 0; m < squads[n][1]; m++) {
            short unit = squads[n][12 + m];
            if (unit == -1) {
                continue;
            }
            if (squadUnits[unit][0] == -1) {
                continue;
            }
            if (squadUnits[unit][0] == 0) {
                int x = toPixelX(squads[n][2], squads[n][3]) +
                    squadUnits[unit][1];
                int y = toPixelY(squads[n][3]) + squadUnits[unit][2];
                this.spriteFrames[28] = (byte) squadUnits[unit][3];
                this.spriteX[28] = (short) x;
                this.spriteY[28] = (short) y;
                drawSprite(g, 28);
            }
        }
    }

    // Squad slot layout: 0 timer, 1 unit count, 2 column, 3 row,
    // 4-11 unit parameters, 12 and up indices into squadUnits.
    public void spawnSquad(int duration, int unitCount, int col, int row, int x, int y,
                               int spreadX, int spreadY, int delayMin, int delayMax, int frameTimeMin,
                               int frameTimeMax) {
        // Takes the highest free slot with at most 8 units. If none of the 64 units is free, the
        // slot stays free and nothing is added to the cell.
        int m = 8;
        int limit = unitCount < 8 ? unitCount : 8;
        while (--m >= 0) {
            if (squads[m][0] != -1) {
                continue;
            }
            squads[m][1] = 0;
            squads[m][2] = (short) col;
            squads[m][3] = (short) row;
            squads[m][4] = (short) x;
            squads[m][5] = (short) y;
            squads[m][6] = (short) spreadX;
            squads[m][7] = (short) spreadY;
            squads[m][8] = (short) delayMin;
            squads[m][9] = (short) delayMax;
            squads[m][10] = (short) frameTimeMin;
            squads[m][11] = (short) frameTimeMax;
            short spawned = 0;
            for (short k = 0; k < 64 && spawned < limit; k++) {
                if (squadUnits[k][0] == -1) {
                    startUnit(k, x, y, spreadX, spreadY, delayMin, delayMax, frameTimeMin, frameTimeMax);
                    squads[m][12 + spawned] = k;
                    spawned++;
                }
            }
            if (spawned != 0) {
                squads[m][0] = (short) duration;
                squads[m][1] = spawned;
                addToCell(m);
            }
            for (; spawned < 8; spawned++) {
                squads[m][12 + spawned] = -1;
            }
            break;
        }
    }

    private void addToCell(int n) {
        Building c = this.cellGrid[squads[n][3]][squads[n][2]];
        int m = 8;
        while (--m >= 0) {
            // A cell holds at most 8 squads; a ninth is not recorded.
            if (c.squadSlots[m] == -1) {
                c.squadSlots[m] = (byte) n;
                c.squadCount++;
                break;
            }
        }
    }

    private void removeFromCell(int n) {
            if (squads[n][3] < 0 ||
                squads[n][3] >= this.cellGrid.length ||
                squads[n][2] < 0 ||
                squads[n][2] >= this.cellGrid[0].length)
                  return;
        Building c = this.cellGrid[squads[n][3]][squads[n][2]];
        int m = 8;
        do {
            if (--m < 0) {
                break;
            }
            if (c.squadSlots[m] == n) {
                c.squadSlots[m] = -1;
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
                String msg = this.waitText;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x00ffffff);
                g.drawString(msg, screenWidth / 2 -
                               menuFont.stringWidth(msg) / 2,
                               screenHeight / 2 -
                               menuFont.getHeight() / 2,
                               Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.images[38] != null) {
                    g.drawImage(this.images[38],
                                  screenWidth / 2,
                                  screenHeight / 2, Graphics.VCENTER |
                                  Graphics.HCENTER);
                }
                break;
        }
        if (currentScreen > 4) {
            drawOverlay(g);
        }
    }

    private void drawOverlay(Graphics g) {
        if (pauseShown) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            String msg = getString(129) + " '" + getString(106) + "'";
            g.setColor(0x00ffffff);
            g.drawString(msg, screenWidth / 2 -
                           menuFont.stringWidth(msg) / 2
                           , screenHeight / 2 -
                           menuFont.getHeight() / 2,
                           Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (currentScreen > 29 && currentScreen <= 39) {
            switch (currentScreen) {
                case 32:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.fastForward) {
                        String msg = this.waitText;
                        g.setColor(0x00ffffff);
                        g.drawString(msg, screenWidth / 2 -
                                       menuFont.stringWidth(msg) / 2,
                                       screenHeight / 2 -
                                       menuFont.getHeight() / 2,
                                       Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        paintCells(g);
                    }
                    drawStatusBar(g);
                    if (!this.fastForward) {
                        if (this.showCellInfo) {
                            drawCellInfo(g);
                        }
                        // Notice icons are drawn right to left from x = (count-1)*7; with no
                        // notices frame 1 is drawn once instead.
                        int full = -1;
                        for (int i = 0; i < 3; i++) {
                            if (this.notices[i][1] > 0) {
                                full++;
                            }
                        }
                        if (full == -1) {
                            this.spriteFrames[57] = 1;
                            drawSpriteAt(g, 57, 0, screenHeight - 28);
                        }
                        for (int i = 0; i < 3; i++) {
                            if (this.notices[i][1] > 0) {
                                this.spriteFrames[57] = 0;
                                drawSpriteAt(g, 57, 0 + full * 7,
                                             screenHeight - 28);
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
                    g.drawString(msg, screenWidth / 2 -
                                   menuFont.stringWidth(msg) / 2,
                                   screenHeight / 2 -
                                   menuFont.getHeight() / 2,
                                   Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 35: {
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    paintCells(g);
                    break;
                }
                case 38: {
                    if (this.needsRedraw) {
                        if (this.backdropRedraws < 5) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            paintCells(g);
                            drawStatusBar(g);
                            this.backdropRedraws++;
                        }
                        paintText(g);
                        this.needsRedraw = false;
                    }
                    if (this.portraitSprite != -1) {
                        byte seq[] = { 0 };
                        // Portrait frame sequences, advanced one step per frame.
                        switch (this.portraitSprite) {
                            case 31:
                            case 36:
                                seq = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
                                break;
                            case 37:
                                seq = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0,
                                    1, 1, 0, 0, 2, 2 };
                                break;
                        }
                        this.spriteFrames[this.portraitSprite] = seq[this.portraitFrame];
                        this.spriteX[this.portraitSprite] = 0;
                        this.spriteY[this.portraitSprite] = (short) this.portraitY;
                        drawSprite(g, this.portraitSprite);
                        this.portraitFrame = this.portraitFrame + 1;
                        if (this.portraitFrame >= seq.length) {
                            this.portraitFrame =
                                0;
                        }
                    }
                    break;
                }
                case 39: {
                    paintReels(g);
                    if (this.pauseShown) {
                        String msg = getString(129) + " '" + getString(106) + "'";
                        g.setColor(0x00ffffff);
                        g.drawString(msg, screenWidth / 2 -
                                       menuFont.stringWidth(msg) / 2,
                                       screenHeight / 2 -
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
        // Day of the year: dayCount 364 shows 365 and dayCount 365 shows 1.
        int day = (this.dayCount + 1) % 365;
        if (day == 0) {
            day = 365;
        }
        // Gold is shown capped at 99999.
        int gold = this.capital.goods[9] < 99999 ?
            this.capital.goods[9] : 99999;
        for (int x = 0; x < screenWidth; x += 20) {
            this.spriteFrames[50] = 0;
            this.spriteX[50] = (short) x;
            this.spriteY[50] = 0;
            drawSprite(g, 50);

            this.spriteFrames[52] = 0;
            this.spriteX[52] = (short) x;
            this.spriteY[52] = 13;
            drawSprite(g, 52);
        }

        this.spriteFrames[53] = 0;
        this.spriteX[53] = 0;
        this.spriteY[53] = 0;
        drawSprite(g, 53);
        int frame = 0;
        if (this.dayIconStep == -1 ||
            this.dayIconStep >= this.dayIconFrames.length - 1) {
            this.dayIconStep = -1;
        }
        else {
            this.dayIconStep = this.dayIconStep + 1;
            frame = this.dayIconStep;
        }
        this.spriteFrames[54] = (byte) this.dayIconFrames[frame];
        this.spriteX[54] = 0;
        this.spriteY[54] = 11;
        drawSprite(g, 54);
        drawNumber(g, day, 28, 2, 55);

        this.spriteFrames[53] = 0;
        this.spriteX[53] = 36;
        this.spriteY[53] = 0;
        drawSprite(g, 53);
        frame = 0;
        if (this.populationIconStep == -1 ||
            this.populationIconStep >= this.populationIconFrames.length - 1) {
            this.populationIconStep =
                -1;
        }
        else {
            this.populationIconStep = this.populationIconStep + 1;
            frame = this.populationIconStep;
        }
        this.spriteFrames[54] = (byte) this.populationIconFrames[frame];
        this.spriteX[54] = 36;
        this.spriteY[54] = 11;
        drawSprite(g, 54);
        int digitSprite = 55;
        // Population switches to the second digit sprite when the work needs exceed the maximum.
        if (isOverBudget()) {
            digitSprite = 56;
        }
        drawNumber(g, this.currentPopulation, 64, 2, digitSprite);

        this.spriteFrames[53] = 0;
        this.spriteX[53] = 72;
        this.spriteY[53] = 0;
        drawSprite(g, 53);
        frame = 0;
        if (this.maxPopulationIconStep == -1 ||
            this.maxPopulationIconStep >= this.maxPopulationIconFrames.length - 1) {
            this.maxPopulationIconStep = -1;
        }
        else {
            this.maxPopulationIconStep = this.maxPopulationIconStep + 1;
            frame = this.maxPopulationIconStep;
        }
        this.spriteFrames[54] = (byte) this.maxPopulationIconFrames[frame];
        this.spriteX[54] = 72;
        this.spriteY[54] = 11;
        drawSprite(g, 54);
        drawNumber(g, this.maxPopulation, 100, 2, 55);

        this.spriteFrames[53] = 0;
        this.spriteX[53] = 108;
        this.spriteY[53] = 0;
        drawSprite(g, 53);
        frame = 0;
        if (this.goldIconStep == -1 ||
            this.goldIconStep >= this.goldIconFrames.length - 1) {
            this.goldIconStep = -1;
        }
        else {
            this.goldIconStep = this.goldIconStep + 1;
            frame = this.goldIconStep;
        }
        this.spriteFrames[54] = (byte) this.goldIconFrames[frame];
        this.spriteX[54] = 108;
        this.spriteY[54] = 11;
        drawSprite(g, 54);
        drawNumber(g, gold, screenWidth - 2 - 7, 2, 55);
    }

    // Draws val right-aligned, one digit sprite per decimal place.
    private void drawNumber(Graphics g, int val, int x, int y, int sprite) {
        // Digit i is val % 10^(i+1) / 10^i, drawn 7 px further left each time: 305 gives 5 at x, 0
        // at x-7 and 3 at x-14.
        String s = "" + val;
        for (int i = 0; i < s.length(); i++) {
            this.spriteFrames[sprite] = (byte) (
                val % power(10, i + 1) /
                ( (power(10, i) == 0 ? 1 : power(10, i))));
            this.spriteX[sprite] = (short) (x - 7 * i);
            this.spriteY[sprite] = (short) y;
            drawSprite(g, sprite);
        }
    }

    public int power(int a, int b) {
        // Exponent 0 gives 0, not 1; drawNumber replaces that divisor with 1.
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
        Building cell = this.cellGrid[this.cursorY][this.cursorX];
        byte product;
        // Mode -1 means idle, with no product to show.
        if (cell.mode == -1) {
            product = -1;
        }
        else {
            if (cell.type == 11) {
                product = cell.mode;
            }
            else {
                product = producedGoods[cell.type * 3 + cell.mode];
            }
        }
        boolean structure = cell.type >= 5;
        if (!structure && product == -1 && cell.timer == 0) {
            return;
        }
        int x = toPixelX(this.cursorX, this.cursorY);
        int y = toPixelY(this.cursorY) +
            cellTopOffset(cell);
        if (cell.type >= 0 && cell.type < 5) {
            this.spriteFrames[22] = 1;
        }
        else {
            this.spriteFrames[22] = 0;
        }
        this.spriteX[22] = (short) (x + 11);
        this.spriteY[22] = (short) (y - 24);
        drawSprite(g, 22);
        int slot = 0;
        if (cell.type != 0) {
            int icon = iconIndex(cell);
            if (cell.type >= 0 && cell.type < 5) {
                int productCount = 0;
                for (int i2 = 0; i2 < 3; i2++) {
                    if (producedGoods[cell.type * 3 + i2] != -1) {
                        productCount++;
                    }
                }
                // With several products each is shown for 15 frames; productCycle wraps at
                // productCount*15.
                if (productCount > 1) {
                    // cycle through the available products every 15 frames
                    if (this.productCycle <= 15) {
                        slot = 0;
                    }
                    else if (this.productCycle <= 30) {
                        slot = 1;
                    }
                    else {
                        slot = 2;
                    }
                }
                icon = this.goodsIcons[producedGoods[cell.type * 3 + slot]];
                if (productCount > 1) {
                    if (this.productCycle == productCount * 15) {
                        this.productCycle = -1;
                    }
                    this.productCycle++;
                }
            }
            if (icon >= 0) {
                this.spriteFrames[20] = (byte) icon;
                this.spriteX[20] = (short) (x + 15);
                this.spriteY[20] = (short) (y - 14);
                drawSprite(g, 20);
            }
        }
        int color = 0xffff00;
        int barValue = 0;
        int barMax = 0;
        // Timers count down from days*150, so the bar shows the elapsed part.
        if (cell.timer > 0) {
            color = 0x0000ff;
            if (structure) {
                if (cell.targetLevel > 0) {
                    barMax = buildTimes[cell.type - 5][cell.targetLevel - 1] * 150;
                }
                else {
                    barMax = downgradeTimes[cell.type - 5][cell.level + 1] * 150;
                }
            }
            else {
                barMax = terrainTimes[cell.type] * 150;
            }
            barValue = barMax - cell.timer;
        }
        else if (structure) {
            int ox = x + 25;
            int oy = y - 14;
            for (int i = 0; i <= cell.level; i++) {
                this.spriteX[23] = (short) ox;
                this.spriteY[23] = (short) oy;
                drawSprite(g, 23);
                ox += 11;
            }
            if (cell.hasOrder &&
                this.actions.size() > 0 &&
                cell.type != 10) {
                switch (cell.type) {
                    case 9:
                    case 11:
                        barValue = 1;
                        barMax = 1;
                        break;
                    default: {
                        for (int i = 0; i < this.actions.size(); i++) {
                            Order order = (Order) this.actions.elementAt(i);
                            if (cell == order.toBuilding) {
                                barValue = order.amount;
                                barMax = Order.STAY_TIME;
                                color = 0xff0000;
                            }
                        }
                        break;
                    }
                }
            }
            else {
                switch (cell.type) {
                    case 10:
                        barValue = cell.goods[9];
                        barMax = 100;
                        break;
                    case 12:
                        barValue = hud.totalStock();
                        barMax = hud.totalCapacity();
                        break;
                    case 13:
                        barValue = hud.unitStock(cell);
                        barMax = hud.unitCapacity(cell);
                        break;
                    default: {
                        if (cell.mode == -1) {
                            barValue = 0;
                            barMax = 0;
                        }
                        else
                        if (cell.type == 5 && cell.mode == 2 ||
                                 cell.type == 9 && cell.mode == 1 ||
                                 cell.type == 11 && cell.mode > -1) {
                            if (cell.type == 11 && cell.goods[9] < 0) {
                                barValue = 0;
                                barMax = 0;
                            }
                            else {
                                barValue = 1;
                                barMax = 1;
                            }
                        }
                        else {
                            barValue = cell.goods[
                                productionRates[cell.type - 5][cell.level * 3 + cell.mode][14]];
                            barMax = storageLimits[cell.type - 5][
                                productionRates[cell.type - 5][cell.level * 3 + cell.mode][14]][cell.level];
                        }
                        break;
                    }
                }
            }
        }
        else {
            barValue = cell.stock[slot];
            barMax = cell.stockMax[slot];
        }
        int barX = x + 26;
        int barY = y - 18;
        int barWidth = 29;
        // Bar width is value*100/max*29/100: 30 of 60 gives 50*29/100 = 14 px. A negative value
        // fills the bar, and a zero max empties it.
        if (barMax > 0) {
            if (barValue >= 0) {
                barWidth = barValue * 100 / barMax * 29 / 100;
            }
            else {
                barWidth = 29;
            }
        }
        else
        if (barMax == 0) {
            barWidth = 0;
        }
        g.setColor(color);
        g.fillRect(barX, barY, barWidth, 2);
        g.setColor(0);
        g.fillRect(barX + barWidth, barY, 29 - barWidth, 2);
    }

    /**
     * Returns 2 when the rule holds, and 0 (1 with reverse) when it does not yet. rule[0] 0 tests
     * capital goods, 1 building counts, 2 game values.
     */
    private int evalRule(short rule[], boolean reverse) {
        int ret = 2;
        int val = 0;
        switch (rule[0]) {
            case 0:
                ret = evalRuleValue(rule, reverse, this.capital.goods[rule[1]]);
                break;
            case 1:
                // Type 12 is the capital; the rule holds once its level reaches rule[4]-1.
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
                    // rule[4] 1..3 counts buildings at level rule[4]-1; 0 counts all of them.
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
                        val = this.battlesWon;
                        break;
                    case 3:
                        val = this.battlesLost;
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
                // Value 9: with rule[2] 0 it holds while no cell is enemy-held; with rule[2] 1 it
                // holds as soon as one is.
                if (rule[1] == 9) {
                    for (int r = 0; r < this.rowCount; r++) {
                        for (int c = 0; c < this.colCount; c++) {
                            if (this.cellGrid[r][c].enemyHeld && rule[2] == 0) {
                                ret = 0;
                            }
                            else
                            if (rule[2] == 1) {
                                if (this.cellGrid[r][c].enemyHeld) {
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
                                this.cellGrid[r][c].goods[9] < rule[2]) {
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

    /**
     * Operator 0 holds when value > rule[2], 1 when value < rule[2], and 2 when they are equal.
     * For example {0, 3, 10, 0} holds once capital goods 3 exceeds 10.
     */
    public int evalRuleValue(short rule[], boolean reverse, int value) {
        int ret = 2;
        switch (rule[3]) {
            case 0:
                if (rule[2] >= value) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
            case 1:
                if (rule[2] <= value) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
            case 2:
                if (rule[2] != value) {
                    ret = 0;
                    if (reverse) {
                        ret = 1;
                    }
                }
                break;
        }
        return ret;
    }

    public boolean isWipedOut() {
        // Lost only when no goods of group 0 are left, no building stands except an idle level 0
        // capital, and, with wipeoutCheck set, gold is 0.
        for (int i = 0; i < goodsGroups[0].length; i++) {
            if (this.capital.goods[goodsGroups[0][i]] > 0) {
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
                     cell.mode != -1)) {
                    return false;
                }
            }
        }
        if (this.wipeoutCheck && this.capital.goods[9] == 0) {
            return true;
        }
        return false;
    }

    public int payTribute() {
        int depleted = 0;
        // Every 4500 ticks (30 days) tributeCosts is taken from the capital. Any shortfall clamps
        // that goods at 0 and returns 1, which runFrame keeps as a lost level.
        if (tributeOn) {
            if (tributeTimer > 0) {
                --tributeTimer;
            } else {
                for (int k = 0; k < tributeCosts.length; ++k) {
                    capital.goods[k] -= tributeCosts[k];
                    if (capital.goods[k] < 0) {
                        capital.goods[k] = 0;
                        depleted = 1;
                        queueMessage(2, 222);
                        mapInputBlocked = true;
                    }
                }
                tributeTimer = 4500;
            }
        }
        return depleted;
    }

    public int runActions() {
        // The chosen list runs from its last step to its first.
        int result = selectBranch();
        if (result != 0 && winActions.size() > 0) {
            Vector list;
            int count;
            if (result == 2) {
                if (branch == 1) {
                    list = winActions;
                    count = list.size();
                } else {
                    list = altWinActions;
                    count = list.size();
                }
            } else if (branch == 1) {
                list = loseActions;
                count = list.size();
            } else {
                list = altLoseActions;
                count = list.size();
            }

            if (count > 0) {
                messageQueue = new Vector();
                while (--count >= 0) {
                    runCommand((short[])list.elementAt(count));
                }
                if (messageQueue.size() > 0) {
                    showingMessages = true;
                    enterState(38);
                }
            }
        }
        return result;
    }

    public int selectBranch() {
        // Returns 0 to keep playing, 1 lost and 2 won; branch tells whether the main (1) or
        // alternative (2) list matched. A list holds only when all its rules hold, and an empty
        // list never holds. A lose match overrides a win, and with no win rules at all the level
        // simply goes on.
        if (isWipedOut()) return 1;

        int result = 2;
        if (winConds.size() > 0) {
            int winResult = 2;
            int altWinResult = 2;
            int count = winConds.size();
            if (count > 0) {
                while (--count >= 0) {
                    if (evalRule((short[])winConds.elementAt(count), false) == 0) {
                        winResult = 0;
                    }
                }
            } else winResult = -1;

            int count2 = altWinConds.size();
            if (count2 > 0) {
                while (--count2 >= 0) {
                    short[] rule = (short[])altWinConds.elementAt(count2);
                    if (rule[0] == -1) { altWinResult = -1; break; }
                    if (evalRule(rule, false) == 0) {
                        altWinResult = 0;
                    }
                }
            } else altWinResult = -1;

            if ((winResult == 0 || winResult == -1) && (altWinResult == 0 || altWinResult == -1))
                result = 0;
            else if (winResult == 2) branch = 1;
            else if (altWinResult == 2) branch = 2;

            int loseResult = 2;
            int altLoseResult = 2;
            int endCount = loseConds.size();
            if (endCount > 0) {
                while (--endCount >= 0) {
                    if (evalRule((short[])loseConds.elementAt(endCount), false) == 0) {
                        loseResult = 0;
                    }
                }
            } else loseResult = -1;
            int endCount2 = altLoseConds.size();
            if (endCount2 > 0) {
                while (--endCount2 >= 0) {
                    short[] rule = (short[])altLoseConds.elementAt(endCount2);
                    if (rule[0] == -1) { altLoseResult = -1; break; }
                    if (evalRule(rule, false) == 0) {
                        altLoseResult = 0;
                    }
                }
            } else altLoseResult = -1;

            if ((loseResult == 0 || loseResult == -1) && (altLoseResult == 0 || altLoseResult == -1)) {
                if (result != 2) result = 0;
            } else if (loseResult == 2) {
                branch = 1; result = 1;
            } else if (altLoseResult == 2) {
                branch = 2; result = 1;
            }
        } else result = 0;

        return result;
    }

    public int checkStepCondition() {
        int result = 2;
        if (evenConds.size() > 0) {
            // Triggers come in pairs: entry triggerIndex of the even and odd lists are the two
            // alternative conditions of one trigger.
            Vector evenList = (Vector)evenConds.elementAt(triggerIndex);
            Vector oddList = (Vector)oddConds.elementAt(triggerIndex);
            int evenResult = 2;
            int oddResult = 2;
            int count = evenList.size();
            if (count > 0) {
                while (--count >= 0) {
                    if (evalRule((short[])evenList.elementAt(count), false) == 0) {
                        evenResult = 0;
                    }
                }
            } else evenResult = -1;
            int count2 = oddList.size();
            if (count2 > 0) {
                while (--count2 >= 0) {
                    short[] rule = (short[])oddList.elementAt(count2);
                    if (rule[0] == -1) { oddResult = -1; break; }
                    if (evalRule(rule, false) == 0) {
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
        // One trigger at a time; its steps run in list order, and triggerIndex moves on only once
        // its condition holds.
        if (triggerIndex >= evenConds.size()) return;

        if (checkStepCondition() == 2) {
            if (evenActions.size() > 0) {
                Vector steps;
                int count;
                if (branch == 1) {
                    steps = (Vector)evenActions.elementAt(triggerIndex);
                    count = steps.size();
                } else {
                    steps = (Vector)oddActions.elementAt(triggerIndex);
                    count = steps.size();
                }
                if (count > 0) {
                    messageQueue = new Vector();
                    for (int k = 0; k < count; ++k) {
                        runCommand((short[])steps.elementAt(k));
                    }
                    if (messageQueue.size() > 0) {
                        showingMessages = true;
                        enterState(38);
                    }
                }
            }
            ++triggerIndex;
        }
    }

    /**
     * Runs one script step; cmd[0] is the step type: 0 music, 1 message, 2 goldStock, 3 capital
     * goods, 4 type unlocks, 5 switches, 6 house goods, 7 event timing.
     */
    public void runCommand(short[] cmd) {
        switch (cmd[0]) {
            case 0:
                switch (cmd[1]) {
                    // cmd[1] is overwritten with the mapped sound, so running the same step again
                    // maps that stored value once more.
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
                messageQueue.addElement(cmd);
                if (cmd[1] == 0) {
                    goalMessages[goalMessageCount][0] = (byte)cmd[1];
                    // Stored as text id minus 167 in a byte, so ids 39 to 294 come back unchanged
                    // in repeatGoalMessage.
                    goalMessages[goalMessageCount][1] = (byte)(cmd[2] - 167);
                    goalMessageCount++;
                }
                break;
            case 2:
                switch (cmd[3]) {
                    // goldStock is a byte, so sums outside -128..127 wrap.
                    case 0: goldStock = (byte)cmd[2]; break;
                    case 1: goldStock = (byte)(goldStock + cmd[2]); break;
                    case 2: goldStock = (byte)(goldStock - cmd[2]); break;
                }
                break;
            case 3:
                for (int k = 0; k < 14; ++k) {
                    // Fields 4 to 17 hold one amount per goods index; negative amounts leave that
                    // goods alone.
                    if (cmd[k + 4] >= 0) {
                        switch (cmd[3]) {
                            case 0: capital.goods[k] = cmd[k + 4]; break;
                            case 1: capital.goods[k] += cmd[k + 4]; break;
                            case 2: capital.goods[k] -= cmd[k + 4]; break;
                        }
                    }
                }
                break;
            case 4:
                // Fields 3 to 24 are the unlock pairs for types 5 to 15.
                for (int k = 5; k < 16; ++k) {
                    typeUnlocks[k][0] = (byte)cmd[(k - 5) * 2 + 3];
                    typeUnlocks[k][1] = (byte)cmd[(k - 5) * 2 + 4];
                }
                break;
            case 5:
                switch (cmd[1]) {
                    case 0:
                        switch (cmd[2]) {
                            case 0: wipeoutCheck = true; break;
                            case 1: wipeoutCheck = false; break;
                        }
                        break;
                    case 1:
                        switch (cmd[2]) {
                            case 0: tributeOn = false; break;
                            case 1: tributeOn = true; break;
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
                            case 0: randomEventsOff = true; break;
                            case 1: randomEventsOff = false; break;
                        }
                        break;
                }
                break;
            case 6:
                Vector houses = collectCells(10, false, -1);
                if (houses.size() > 0) {
                    for (int k = 0; k < houses.size(); ++k) {
                        ((Building)houses.elementAt(k)).goods[9] = cmd[1];
                    }
                }
                break;
            case 7:
                // The event starts at the beginning of a day: at tick 460 (day 3) with offset 2 it
                // starts at (3+2)*150 = 750.
                eventStartTick = (tickCount / 150 + cmd[1]) * 150;
                eventDuration = cmd[2] * 150;
                hud.collectPoints();
                break;

        }
    }

    public void repeatGoalMessage() {
        if (goalMessageCount > 0) {
            short[] cmd = new short[3];
            cmd[0] = 1;
            cmd[1] = goalMessages[goalMessageCount-1][0];
            cmd[2] = (short)(goalMessages[goalMessageCount-1][1] + 167);
            messageQueue.insertElementAt(cmd, 0);
        }
    }

    private void loadLevel(int levelIndex) throws Exception {
        clearSquads();

        cursorX = 0;
        cursorY = 0;
        lastCursorRow = 2;
        lastCursorCol = lastCursorRow;

        // "/m" holds a short count and the size of each map, then the maps back to back. Each map
        // is its script, column and row counts as single bytes, then the grid.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/m"));
        short[] sizes = readShortArray(dis);

        for (int k = 0; k < levelIndex; ++k) {
            dis.skipBytes(sizes[k]);
        }

        loadScript(dis);
        colCount = dis.readByte();
        rowCount = dis.readByte();
        firstCol = 0;
        firstRow = 0;
        viewX = 0;
        viewY = 0;
        // 240 px gives (240+72)/72 + 1 = 5 columns; 320 px gives (320+18)/18 + 2 = 20 rows.
        visibleCols = ((screenWidth + 72) / 72) + 1;
        visibleRows = ((screenHeight + 18) / 18) + 2;
        cellGrid = new Building[rowCount][colCount];

        readGrid(dis, null, null, true);
        randomizeTypes();
        centerView();

        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if (cell.type >= 5 && cell.type != 11 && cell.type != 10) {
                    // Producing buildings start with a full 7-day cycle; types 10 and 11 do not
                    // cycle here.
                    cell.cycleTimer = 1050;
                    if (cell.mode != -1) {
                        cell.productionTimer = (short)(productionTimes[cell.type - 5][cell.mode] * 150);
                    }
                }
            }
        }

        dis.close();
        attachAllOrders();
        updateEventPhase();
    }

    private void paintCells(Graphics g) {
        int startRow = firstRow;
        int endRow = startRow + visibleRows < rowCount ? startRow + visibleRows : rowCount;
        int curColX = cursorX;
        int curRowY = cursorY;

        // An empty row window resets the view around the capital and draws nothing this frame.
        if (endRow <= 0 || startRow >= endRow) {
            visibleRows = ((screenHeight + 18) / 18) + 2;
            rowCount = cellGrid.length;
            firstRow = 0;
            focusCell(capital.col, capital.row);
            centerView();
            return;
        }

        int py = viewY;
        for (int r = startRow; r < endRow; ++r) {
            int startCol = firstCol;
            int endCol = startCol + visibleCols < colCount ? startCol + visibleCols : colCount;
            if (endCol <= 0) {
                visibleCols = ((screenWidth + 72) / 72) + 1;
                colCount = cellGrid[0].length;
                firstCol = 0;
                focusCell(capital.col, capital.row);
                centerView();
                return;
            }

            int px = viewX;
            // Odd rows are shifted half a cell to the right.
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
        int cursorPx = viewX + (curColX - firstCol) * 72 +
                ((curRowY & 1) > 0 ? 36 : 0);
        int cursorPy = viewY + (curRowY - firstRow) * 18;
        if (currentScreen == 35) {
            paintCell(g, curColX, curRowY, cursorPx, cursorPy, 2);
        } else {
            paintCell(g, curColX, curRowY, cursorPx, cursorPy, 1);
        }
    }

    private void paintCell(Graphics g, int col, int row, int px, int py, int cursorStyle) {
        try {
            Building cell = cellGrid[row][col];

            int spriteType;
            // A building still on its first construction uses the construction sprites.
            if (cell.timer > 0 && cell.type >= 5 && cell.targetLevel == 1) {
                spriteType = 32;
            } else {
                spriteType = cell.type * 2;
            }

            int baseSprite = typeSprites[spriteType];
            if (baseSprite != -1) {
                byte frame = cell.variant;
                if (cell.type >= 5) frame = 0;
                spriteFrames[baseSprite] = frame;
                spriteX[baseSprite] = (short)px;
                spriteY[baseSprite] = (short)py;
                drawSprite(g, baseSprite);
            }

            if (cursorStyle == 1) {
                spriteFrames[16] = 0;
                spriteX[16] = (short)px;
                spriteY[16] = (short)py;
                drawSprite(g, 16);
            }

            int cellSprite = typeSprites[spriteType + 1];
            if (cellSprite != -1) {
                if (cell.timer == 0 && cell.type >= 5 && cell.type != 10) {
                    if (cell.mode > -1 && currentScreen != 34 && currentScreen != 39) {
                        // Working buildings animate every third frame. Most ping-pong between
                        // frames 1 and 3, while types 5 to 8 and 12 count up and wrap; frame 0 is
                        // kept for the idle look.
                        if (animTick == 0) {
                            if (cell.reverse && cell.type != 8 && cell.type != 7 && cell.type != 6 && cell.type != 12 && cell.type != 5) {
                                cell.variant--;
                                if (cell.variant <= 1) cell.reverse = false;
                            } else {
                                cell.variant++;
                                if (cell.variant >= 3) cell.reverse = true;
                            }
                            cell.variant = (byte)(cell.variant % getFrameCount(cellSprite));
                            if (cell.variant == 0) cell.variant = 1;
                        }
                    } else {
                        cell.variant = 1;
                    }
                }

                byte a = 0;
                if (cell.type >= 5 && cell.type != 10) {
                    spriteFrames[cellSprite] = 0;
                    spriteX[cellSprite] = (short)px;
                    spriteY[cellSprite] = (short)py;
                    drawSprite(g, cellSprite);
                } else if (cell.type == 4 && cell.variant == 3) {
                    // Ripe fields (type 4, variant 3) blink: the counter runs 0..3 and adds 0, 0,
                    // 1, 1 to the frame.
                    ripeBlinkStep++;
                    if (ripeBlinkStep > 3) ripeBlinkStep = 0;
                    a = (byte)(ripeBlinkStep / 2);
                }
                spriteFrames[cellSprite] = (byte)(cell.variant + a);
                spriteX[cellSprite] = (short)px;
                spriteY[cellSprite] = (short)py;
                drawSprite(g, cellSprite);
            }

            if (cell.marker != -1) {
                spriteFrames[20] = cell.marker;
                spriteX[20] = (short)(px + 32);
                spriteY[20] = (short)(py + 26);
                drawSprite(g, 20);
            }

            int orderCount = cell.orders.size();
            // On the battle screen, the orders of the attacked cell are hidden.
            if (currentScreen != 39 || cellGrid[cursorY][cursorX] != cell) {
                while (--orderCount >= 0) {
                    ((Order)cell.orders.elementAt(orderCount)).paint(g);
                }
            }

            int squadsLeft = cell.squadCount;
            int slot = 8;
            while (squadsLeft > 0 && --slot >= 0) {
                if (cell.squadSlots[slot] != -1) {
                    drawSquad(g, cell.squadSlots[slot]);
                    squadsLeft--;
                }
            }

            if (cell.disabled && cell.enemyHeld &&
                    (currentScreen != 39 && currentScreen != 34 || cellGrid[cursorY][cursorX] != cell)) {
                spriteFrames[29] = 0;
                spriteX[29] = (short)(px + 36);
                spriteY[29] = (short)(py + 36);
                drawSprite(g, 29);
                spriteFrames[35] = 0;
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
        // Repeats until the whole 72×36 cursor cell is on screen.
        while (px < 0 || px > screenWidth - 72 || py < 0 || py > screenHeight - 36) {
            scrollIntoView();
            px = toPixelX(cursorX, cursorY);
            py = toPixelY(cursorY);
        }
    }

    private void scrollIntoView() {
        int overRight = toPixelX(cursorX, cursorY) + 72 - screenWidth;
        if (overRight >= 0) {
            viewX -= overRight;
            while (viewX <= -144 && firstCol < colCount - 1) {
                viewX += 72;
                firstCol++;
            }
        } else {
            int leftEdge = toPixelX(cursorX, cursorY);
            if (leftEdge < 0) {
                viewX -= leftEdge;
                while (viewX > -36 && firstCol > 0) {
                    viewX -= 72;
                    firstCol--;
                }
            }
        }

        int overBottom = toPixelY(cursorY) + 36 - screenHeight;
        if (overBottom >= 0) {
            viewY -= overBottom;
            while (viewY < -36 && firstRow < rowCount - 1) {
                viewY += 36;
                firstRow++;
            }
        } else {
            int topEdge = toPixelY(cursorY);
            if (topEdge < 0) {
                viewY -= topEdge;
                while (viewY > -36 && firstRow > 0) {
                    viewY -= 36;
                    firstRow--;
                }
            }
        }
    }

    public void focusCell(int col, int row) {
        if (col < firstCol || col >= firstCol + visibleCols ||
                row < firstRow || row >= firstRow + visibleRows) {
            // A target outside the window recentres the window on it, clamped to the map edges.
            firstCol = col - (visibleCols / 2);
            if (firstCol < 0) {
                firstCol = 0;
            } else if (firstCol + visibleCols >= colCount) {
                firstCol = (colCount) - visibleCols;
            }
            firstRow = row - (visibleRows / 2);
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= rowCount) {
                firstRow = (rowCount) - visibleRows;
            }
        }
        cursorX = col;
        cursorY = row;
        clampView();
    }

    public int toPixelX(int col, int row) {
        // For example, viewX -10, firstCol 1, column 3, odd row gives -10 + 2*72 + 36 = 170.
        return viewX + (col - firstCol) * 72 + ((row & 1) > 0 ? 36 : 0);
    }

    public int toPixelY(int row) {
        return viewY + (row - firstRow) * 18;
    }

    public int cellTopOffset(Building cell) {
        // Top edge of the cell's graphics: the smaller y offset of its base and overlay sprites.
        int idx = cell.type * 2;
        int baseSprite = typeSprites[idx];
        short baseDy = 0;
        if (baseSprite != -1) baseDy = spriteDefs[baseSprite * 5 + 4];
        int overlaySprite = typeSprites[idx + 1];
        if (overlaySprite != -1) {
            short overlayDy = spriteDefs[overlaySprite * 5 + 4];
            if (overlayDy < baseDy) return overlayDy;
        }
        return baseDy;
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

    public Vector collectCells(int targetType, boolean needStock, int stockIndex) {
        Vector result = new Vector();
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                // Target 17 means any idle, enabled cell except types 1 and 10. Target 19 means
                // disabled type 9 cells and 20 disabled type 11 cells. Target 10 means every type
                // 10 cell, even busy or disabled ones. Target 4 without needStock keeps only ripe
                // fields.
                if ((cell.type != targetType && targetType != 17 ||
                        cell.timer != 0 || cell.disabled) &&
                        (cell.type != targetType || targetType != 10) &&
                        (!cell.disabled || targetType != 20 || cell.type != 11) &&
                        (!cell.disabled || targetType != 19 || cell.type != 9)
                        || (cell.type == 10 || cell.type == 1) && targetType == 17
                        || cell.type != 11 && targetType == 20
                        || cell.type != 9 && targetType == 19
                        || targetType == 4 && !needStock && cell.variant != 3) continue;
                if (cell.type >= 5) {
                    // With needStock, buildings must hold some of the goods. A type 11 building
                    // qualifies only for goods 9, when working and holding zero or more.
                    if (needStock && stockIndex != -1 &&
                            (!needStock || cell.goods[stockIndex] == 0 || cell.type == 11) &&
                            (!needStock || cell.type != 11 || cell.mode <= -1 ||
                                    stockIndex != 9 || cell.goods[stockIndex] < 0)) continue;
                    result.addElement(cell);
                    continue;
                }
                // Terrain must still have stock in the asked slot.
                if (needStock && stockIndex != -1 &&
                        (!needStock || cell.stock[stockIndex] == 0)) continue;
                result.addElement(cell);
            }
        }
        return result;
    }

    public Building pickCell(int srcX, int srcY, int targetType, int stockIndex, boolean needStock) {
        Vector candidates = collectCells(targetType, needStock, stockIndex);
        int count = candidates.size();
        if (count == 0) return null;
        if (count == 1) return (Building)candidates.elementAt(0);

        int[] distances = new int[count];
        int ci = count;
        while (--ci >= 0) {
            Building c = (Building)candidates.elementAt(ci);
            distances[ci] = stepsBetween(srcX, srcY, c.col, c.row);
        }

        // Bubble sort by distance; on equal distance the cell with more stock comes first. The
        // loop ends after count comparisons in a row without a swap.
        int sorted = 0;
        while (sorted < count) {
            for (int i = 0; i < count - 1; ++i) {
                if (distances[i] < distances[i + 1]) {
                    ++sorted;
                } else {
                    Building a = (Building)candidates.elementAt(i);
                    Building b = (Building)candidates.elementAt(i + 1);
                    if (distances[i] != distances[i + 1] ||
                            stockIndex != -1 &&
                                    (targetType >= 5 && a.goods[stockIndex] != -1 &&
                                            (b.goods[stockIndex] == -1 || a.goods[stockIndex] < b.goods[stockIndex]) ||
                                            targetType < 5 && a.stock[stockIndex] != -1 &&
                                                    (b.stock[stockIndex] == -1 || a.stock[stockIndex] < b.stock[stockIndex]))) {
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

    public Building findFreeCell(int maxLevel, int minMode) {
        // Random working-eligible building up to maxLevel, idle timer, not disabled, not a house
        // or the capital; null when none.
        Vector freeCells = new Vector();
        for (int r = rowCount; --r >= 0;) {
            for (int c = colCount; --c >= 0;) {
                Building cell = cellGrid[r][c];
                if (cell.type >= 5 && cell.level <= maxLevel && cell.mode >= minMode &&
                        cell.timer == 0 && !cell.disabled &&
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
                if (cell.timer == 0) {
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
                    // Fields (1) and ripe-capable type 4 keep the variant from the map; other
                    // terrain gets a random look.
                    cellGrid[r][c].variant = (byte)randomInRange(0, 0x3);
                }
            }
        }
    }

    public void centerView() {
        // A map narrower or shorter than the screen is centred in that direction.
        int mapPixelW = colCount * 72 + 36;
        if (mapPixelW < screenWidth) {
            viewX = (screenWidth - mapPixelW) / 2;
        }
        int mapPixelH = rowCount * 36 / 2;
        if (mapPixelH < screenHeight) {
            viewY = (screenHeight - mapPixelH) / 2;
        }

        viewShiftY = 0;
        int cursorPy = toPixelY(cursorY);
        // The cursor row is kept at least 61 px below the top, shifting whole rows first and
        // pixels for the rest.
        cursorPy -= 50 + 11;
        if (cursorPy < 0) {
            viewShiftY = -cursorPy;
            int rowShift = viewShiftY / 18;
            rowShift = firstRow < rowShift ? firstRow : rowShift;
            firstRow -= rowShift;
            viewShiftY -= rowShift * 18;
            viewY += viewShiftY;
        }
        clampView();
    }

   public void syncViewport() {
      // Only a real cursor move resets the info popup timer and recentres.
      if(this.lastCursorCol != this.cursorX || this.lastCursorRow != this.cursorY) {
         this.cursorMoveTime = System.currentTimeMillis();
         this.showCellInfo = false;
         this.centerView();
         this.lastCursorCol = this.cursorX;
         this.lastCursorRow = this.cursorY;
      }

   }

   public void saveProgress() {
      // Save result 1 or 2 re-enters the current screen.
      int status = this.saveBytes(this.campaignProgress, 3);
      if(status == 2) {
         this.enterState(currentScreen);
      } else if(status == 1) {
         this.enterState(currentScreen);
      }

   }

   public void loadProgress() {
      byte[] data = this.loadBytes(3);
      // A one-byte record means nothing saved; only as many bytes as campaignProgress holds are
      // copied.
      if(data.length > 1) {
         System.arraycopy(data, 0, this.campaignProgress, 0, this.campaignProgress.length < data.length?this.campaignProgress.length:data.length);
      }

   }

   public void saveScores(int[] values) {
      ByteArrayOutputStream out = null;
      DataOutputStream dos = null;

      try {
         out = new ByteArrayOutputStream();
         dos = new DataOutputStream(out);
         // Two big-endian ints; [0] is the best total score.
         dos.writeInt(values[0]);
         dos.writeInt(values[1]);
         int status = this.saveBytes(out.toByteArray(), 7);
         if(status == 2) {
            this.enterState(currentScreen);
         } else if(status == 1) {
            this.enterState(currentScreen);
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            out.close();
            dos.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   public int[] loadScores() {
      int[] result = new int[2];
      byte[] data = this.loadBytes(7);
      // A one-byte record means no scores saved yet.
      if(data.length == 1) {
         result[0] = 0;
         result[1] = 0;
      } else {
         ByteArrayInputStream in = null;
         DataInputStream dis = null;

         try {
            in = new ByteArrayInputStream(data);
            dis = new DataInputStream(in);
            result[0] = dis.readInt();
            result[1] = dis.readInt();
         } catch (Exception e) {
            ;
         } finally {
            try {
               in.close();
               dis.close();
            } catch (Exception e) {
               ;
            }

         }
      }

      return result;
   }

   public int computeScore() {
      int score = 0;

      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = this.cellGrid[row][col];
            if(cell.type >= 5 && (cell.type != 9 || !cell.disabled)) {
               for(int resource = 0; resource < 14; ++resource) {
                  if(resource != 9) {
                     // Each goods except gold counts at its weight for the capital's level, both
                     // for what the building holds and for what its levels cost to build.
                     score += cell.goods[resource] * scoreWeights[1][this.capital.level][resource] + baseCosts[cell.type - 5][0][resource] * scoreWeights[1][this.capital.level][resource];
                     if(cell.level > 0) {
                        score += baseCosts[cell.type - 5][1][resource] * scoreWeights[1][this.capital.level][resource];
                     }

                     if(cell.level > 1) {
                        score += baseCosts[cell.type - 5][2][resource] * scoreWeights[1][this.capital.level][resource];
                     }
                  } else {
                     // Gold counts one to one.
                     score += cell.goods[9] + baseCosts[cell.type - 5][0][resource];
                     if(cell.level > 0) {
                        score += baseCosts[cell.type - 5][1][resource];
                     }

                     if(cell.level > 1) {
                        score += baseCosts[cell.type - 5][2][resource];
                     }
                  }
               }
            }
         }
      }

      return score;
   }

   public void autoSaveTick() {
      ++this.autoSaveCounter;
      // 1500 ticks is 10 days.
      if(this.autoSaveCounter >= 1500) {
         this.autoSaveCounter = 0;
         if(this.inCampaign) {
            this.saveGame(5);
         } else {
            this.saveGame(4);
         }
      }

   }

   public void saveGame(int slot) {
      ByteArrayOutputStream buffer = null;
      DataOutputStream out = null;

      try {
         buffer = new ByteArrayOutputStream();
         out = new DataOutputStream(buffer);
         // Save order: header, then the level byte for campaigns, grid, cell orders, actions,
         // actors, notices and sequences; loadGame reads in exactly this order.
         this.writeHeader(out);
         if(this.inCampaign) {
            out.writeByte(this.currentLevel);
         }

         this.writeGrid(out);
         this.writeCellOrders(out);
         this.writeActions(out);
         this.saveActors(out);
         this.saveNotices(out);
         this.writeSequences(out);
         int status = this.saveBytes(buffer.toByteArray(), slot);
         if(status == 2) {
            this.enterState(currentScreen);
         } else if(status == 1) {
            this.enterState(currentScreen);
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            buffer.close();
            out.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   public void loadGame(int slot) {
      this.clearSquads();
      // A one-byte record means no save, and the current screen is re-entered.
      byte[] data = this.readRecord(slot, true);
      if(data.length == 1) {
         this.enterState(currentScreen);
      } else {
         ByteArrayInputStream buffer = null;
         DataInputStream in = null;

         try {
            buffer = new ByteArrayInputStream(data);
            in = new DataInputStream(buffer);
            this.readHeader(in);
            boolean[][] hasPrimary = new boolean[this.rowCount][this.colCount];
            boolean[][] hasSecondary = new boolean[this.rowCount][this.colCount];
            // Campaign saves re-read the script from the map file; free-play saves start with no
            // script.
            if(this.inCampaign) {
               this.currentLevel = in.readByte();
               InputStream mapStream = this.getClass().getResourceAsStream("/m");
               DataInputStream mapIn = new DataInputStream(mapStream);
               short[] sizes = this.readShortArray(mapIn);

               for(int level = 0; level < this.currentLevel; ++level) {
                  mapIn.skipBytes(sizes[level]);
               }

               this.loadScript(mapIn);
               mapIn.close();
            } else {
               this.winConds = new Vector();
               this.altWinConds = new Vector();
               this.winActions = new Vector();
               this.altWinActions = new Vector();
               this.loseConds = new Vector();
               this.altLoseConds = new Vector();
               this.loseActions = new Vector();
               this.altLoseActions = new Vector();
               this.evenConds = new Vector();
               this.oddConds = new Vector();
               this.evenActions = new Vector();
               this.oddActions = new Vector();
            }

            // Each section has its own try; after a failure, reading goes on from wherever the
            // stream stopped.
            try {
               this.readGrid(in, hasPrimary, hasSecondary, false);
            } catch (Exception e) {
               ;
            }

            try {
               this.readCellOrders(in, hasPrimary, hasSecondary);
            } catch (Exception e) {
               ;
            }

            try {
               this.loadActions(in);
            } catch (Exception e) {
               ;
            }

            try {
               this.loadActors(in);
            } catch (Exception e) {
               ;
            }

            this.loadNotices(in);
            this.readSequences(in);
            this.cursorX = 0;
            this.cursorY = 0;
            this.lastCursorCol = 2;
            this.lastCursorRow = 2;
            this.visibleCols = (screenWidth + 72) / 72 + 1;
            this.visibleRows = (screenHeight + 18) / 18 + 2;
            this.firstCol = 0;
            this.firstRow = 0;
            this.viewX = 0;
            this.viewY = 0;
            this.focusCell(this.capital.col, this.capital.row);
            this.centerView();
         } catch (Exception e) {
            ;
         } finally {
            try {
               buffer.close();
               in.close();
            } catch (Exception e) {
               ;
            }

         }
      }

   }

   public void writeHeader(DataOutputStream out) throws Exception {
      out.writeInt(this.trafficTimer);
      out.writeInt(this.raidTimer);
      out.writeInt(this.hud.spareCounter);
      out.writeInt(this.totalScore);
      out.writeInt(this.tickCount);
      out.writeByte((byte)this.colCount);
      out.writeByte((byte)this.rowCount);
      out.writeInt(this.fixedNeeds[0]);
      out.writeInt(this.fixedNeeds[1]);
      out.writeInt(this.fixedNeeds[2]);
      out.writeByte((byte)this.triggerIndex);
      out.writeByte((byte)this.branch);
      out.writeInt(this.foodStock);
      out.writeInt(this.battlesWon);
      out.writeInt(this.battlesLost);
      out.writeShort(this.hud.pendingPoints);
      // bit 0 cityLevel (only 0 or 1 survive), bit 1 busy2, bits 2 and up eventDuration in days.
      byte flagsP = 0;
      if(this.cityLevel != 0) {
         flagsP = (byte)(flagsP | 1 << 0);
      }

      if(this.busy2) {
         flagsP = (byte)(flagsP | 1 << 1);
      }

      if(this.eventDuration != -1) {
         // readHeader keeps four bits, so only durations of 1 to 15 days survive.
         flagsP = (byte)(flagsP | this.eventDuration / 150 << 2);
      }

      out.writeByte(flagsP);
      out.writeByte(this.goldStock);
      byte switchBits = 0;
      if(this.wipeoutCheck) {
         switchBits = (byte)(switchBits | 1 << 0);
      }

      if(this.tributeOn) {
         switchBits = (byte)(switchBits | 1 << 1);
      }

      if(this.aiTownOn) {
         switchBits = (byte)(switchBits | 1 << 2);
      }

      if(this.aiRaidOn) {
         switchBits = (byte)(switchBits | 1 << 3);
      }

      if(this.randomEventsOff) {
         switchBits = (byte)(switchBits | 1 << 4);
      }

      if(this.raining) {
         switchBits = (byte)(switchBits | 1 << 5);
      }

      out.writeByte(switchBits);
      // Each unlock pair below packs as value+1 in two bits, four values per byte.
      out.writeInt(this.tributeTimer);
      // each entry is -1..2, stored +1 in two bits, four per byte
      out.writeByte((byte)((byte)(typeUnlocks[5][0] + 1 | typeUnlocks[5][1] + 1 << 2) | typeUnlocks[6][0] + 1 << 4 | typeUnlocks[6][1] + 1 << 6));
      out.writeByte((byte)((byte)(typeUnlocks[7][0] + 1 | typeUnlocks[7][1] + 1 << 2) | typeUnlocks[8][0] + 1 << 4 | typeUnlocks[8][1] + 1 << 6));
      out.writeByte((byte)((byte)(typeUnlocks[9][0] + 1 | typeUnlocks[9][1] + 1 << 2) | typeUnlocks[10][0] + 1 << 4 | typeUnlocks[10][1] + 1 << 6));
      out.writeByte((byte)((byte)(typeUnlocks[11][0] + 1 | typeUnlocks[11][1] + 1 << 2) | typeUnlocks[12][0] + 1 << 4 | typeUnlocks[12][1] + 1 << 6));
      out.writeByte((byte)((byte)(typeUnlocks[13][0] + 1 | typeUnlocks[13][1] + 1 << 2) | typeUnlocks[14][0] + 1 << 4 | typeUnlocks[14][1] + 1 << 6));
      out.writeByte((byte)(typeUnlocks[15][0] + 1 | typeUnlocks[15][1] + 1 << 2));
      out.writeByte(this.goalMessageCount);

      for(int i = 0; i < this.goalMessages.length; ++i) {
         out.writeByte(this.goalMessages[i][0]);
         out.writeByte(this.goalMessages[i][1]);
      }

   }

   public void readHeader(DataInputStream in) throws Exception {
      this.trafficTimer = in.readInt();
      this.raidTimer = in.readInt();
      this.hud.spareCounter = in.readInt();
      this.totalScore = in.readInt();
      this.tickCount = in.readInt();
      // dayCount is not stored; it follows from tickCount.
      this.dayCount = this.tickCount / 150;
      this.colCount = in.readByte();
      this.rowCount = in.readByte();
      this.cellGrid = null;
      this.cellGrid = new Building[this.rowCount][this.colCount];
      this.fixedNeeds[0] = in.readInt();
      this.fixedNeeds[1] = in.readInt();
      this.fixedNeeds[2] = in.readInt();
      this.triggerIndex = in.readByte();
      this.branch = in.readByte();
      this.foodStock = in.readInt();
      this.battlesWon = in.readInt();
      this.battlesLost = in.readInt();
      this.hud.pendingPoints = in.readShort();
      byte flagsP = in.readByte();
      this.cityLevel = (byte)(flagsP >> 0 & 1);
      this.busy2 = (flagsP >> 1 & 1) == 1;
      // Zero days means no event, stored as -1.
      this.eventDuration = (flagsP >> 2 & 15) * 150;
      if(this.eventDuration == 0) {
         this.eventDuration = -1;
      }

      this.goldStock = in.readByte();
      byte switchBits = in.readByte();
      this.wipeoutCheck = (switchBits >> 0 & 1) == 1;
      this.tributeOn = (switchBits >> 1 & 1) == 1;
      this.aiTownOn = (switchBits >> 2 & 1) == 1;
      this.aiRaidOn = (switchBits >> 3 & 1) == 1;
      this.randomEventsOff = (switchBits >> 4 & 1) == 1;
      this.raining = (switchBits >> 5 & 1) == 1;
      this.tributeTimer = in.readInt();
      byte packed = in.readByte();
      typeUnlocks[5][0] = (byte)((packed & 3) - 1);
      typeUnlocks[5][1] = (byte)((packed >> 2 & 3) - 1);
      typeUnlocks[6][0] = (byte)((packed >> 4 & 3) - 1);
      typeUnlocks[6][1] = (byte)((packed >> 6 & 3) - 1);
      packed = in.readByte();
      typeUnlocks[7][0] = (byte)((packed & 3) - 1);
      typeUnlocks[7][1] = (byte)((packed >> 2 & 3) - 1);
      typeUnlocks[8][0] = (byte)((packed >> 4 & 3) - 1);
      typeUnlocks[8][1] = (byte)((packed >> 6 & 3) - 1);
      packed = in.readByte();
      typeUnlocks[9][0] = (byte)((packed & 3) - 1);
      typeUnlocks[9][1] = (byte)((packed >> 2 & 3) - 1);
      typeUnlocks[10][0] = (byte)((packed >> 4 & 3) - 1);
      typeUnlocks[10][1] = (byte)((packed >> 6 & 3) - 1);
      packed = in.readByte();
      typeUnlocks[11][0] = (byte)((packed & 3) - 1);
      typeUnlocks[11][1] = (byte)((packed >> 2 & 3) - 1);
      typeUnlocks[12][0] = (byte)((packed >> 4 & 3) - 1);
      typeUnlocks[12][1] = (byte)((packed >> 6 & 3) - 1);
      packed = in.readByte();
      typeUnlocks[13][0] = (byte)((packed & 3) - 1);
      typeUnlocks[13][1] = (byte)((packed >> 2 & 3) - 1);
      typeUnlocks[14][0] = (byte)((packed >> 4 & 3) - 1);
      typeUnlocks[14][1] = (byte)((packed >> 6 & 3) - 1);
      packed = in.readByte();
      typeUnlocks[15][0] = (byte)((packed & 3) - 1);
      typeUnlocks[15][1] = (byte)((packed >> 2 & 3) - 1);
      this.goalMessageCount = in.readByte();

      for(int i = 0; i < this.goalMessages.length; ++i) {
         this.goalMessages[i][0] = in.readByte();
         this.goalMessages[i][1] = in.readByte();
      }

   }

   public void writeSequences(DataOutputStream out) throws Exception {
      out.writeInt(this.activeList.size());
      if(this.activeList.size() > 0) {
         for(int i = 0; i < this.activeList.size(); ++i) {
            out.writeByte((byte)((Order[])this.activeList.elementAt(i)).length);

            for(int j = 0; j < ((Order[])this.activeList.elementAt(i)).length; ++j) {
               this.writeCommand(((Order[])this.activeList.elementAt(i))[j], out);
            }
         }
      }

   }

   public void readSequences(DataInputStream in) throws Exception {
      this.activeList = new Vector();
      int size = in.readInt();
      if(size > 0) {
         for(int i = 0; i < size; ++i) {
            byte count = in.readByte();
            Order[] orders = new Order[count];

            for(int j = 0; j < count; ++j) {
               orders[j] = this.readCommand(in, 0, 0, -1);
            }

            this.activeList.addElement(orders);
         }
      }

   }

   public void writeGrid(DataOutputStream out) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = this.cellGrid[row][col];
            // bit 0 timer follows, 1 primary order, 2 secondary order, 3 enemyHeld, 4 disabled,
            // 5-7 targetLevel.
            byte bits = 0;
            if(cell.timer > 0) {
               bits = (byte)(bits | 1 << 0);
            }

            if(cell.primaryOrder != null) {
               bits = (byte)(bits | 1 << 1);
            }

            if(cell.secondaryOrder != null) {
               bits = (byte)(bits | 1 << 2);
            }

            if(cell.enemyHeld) {
               bits = (byte)(bits | 1 << 3);
            }

            if(cell.disabled) {
               bits = (byte)(bits | 1 << 4);
            }

            if(cell.targetLevel > 0) {
               // targetLevel must stay 0 to 3; readGrid sign-extends the byte, so 4 to 7 would
               // come back as 12 to 15.
               bits = (byte)(bits | cell.targetLevel << 5);
            }

            out.writeByte(bits);
            // Type must fit five bits (0..31) and variant three (0..7).
            out.writeByte((byte)(cell.type | cell.variant << 5));
            if(cell.timer > 0) {
               out.writeShort(cell.timer);
            }

            if(cell.type >= 5) {
               // Level in the low four bits (0..15), mode+1 in the high four, so mode may be -1 to
               // 14.
               out.writeByte((byte)(cell.level | cell.mode + 1 << 4));
               out.writeShort(cell.work);
               out.writeShort(cell.workMark);
               out.writeShort(cell.cycleTimer);
               // The fields written per type must match readGrid case by case.
               switch(cell.type) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 13:
               case 14:
               case 15:
                  out.writeShort(cell.productionTimer);
                  this.writeResources(cell, null, out);
                  break;
               case 10:
                  out.writeInt(cell.goods[9]);
                  out.writeByte(cell.variant);
                  break;
               case 11:
                  out.writeShort(cell.productionTimer);
                  out.writeInt(cell.goods[9]);
                  break;
               case 12:
                  out.writeShort(cell.productionTimer);
                  this.writeResources(cell, null, out);
                  out.writeInt(cell.goods[9]);
               }
            } else {
               // Types 1 and 4 write their variant and then fall through to the stock writes.
               switch(cell.type) {
               case 1:
               case 4:
                  out.writeByte(cell.variant);
               case 2:
               case 3:
               default:
                  switch(cell.type) {
                  case 2:
                  case 4:
                     out.writeShort(cell.stock[0]);
                     out.writeShort(cell.stockMax[0]);
                     break;
                  case 3:
                     for(int j = 0; j < 3; ++j) {
                        out.writeShort(cell.stock[j]);
                        out.writeShort(cell.stockMax[j]);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * With fromLevelFile, timers are in days, variants are fixed or random, work and production
    * timers start at 0, and stock doubles as its maximum. With save data every field is read back
    * as written.
    */
   public void readGrid(DataInputStream in, boolean[][] hasPrimary, boolean[][] hasSecondary, boolean fromLevelFile) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            Building cell = new Building();
            cell.col = (byte)col;
            cell.row = (byte)row;
            this.cellGrid[row][col] = cell;
            byte bits = in.readByte();
            boolean hasTimer = (bits >> 0 & 1) == 1;
            if(hasPrimary != null) {
               hasPrimary[row][col] = (bits >> 1 & 1) == 1;
            }

            if(hasSecondary != null) {
               hasSecondary[row][col] = (bits >> 2 & 1) == 1;
            }

            cell.enemyHeld = (bits >> 3 & 1) == 1;
            cell.disabled = (bits >> 4 & 1) == 1;
            cell.targetLevel = (byte)(bits >> 5 & 15);
            byte typeAndVariant = in.readByte();
            cell.type = (byte)(typeAndVariant & 31);
            if(fromLevelFile) {
               cell.variant = 1;
            } else {
               cell.variant = (byte)(typeAndVariant >> 5 & 7);
            }

            if(hasTimer) {
               cell.timer = in.readShort();
               if(fromLevelFile) {
                  cell.timer *= 150;
               }

               // A running timer starts a squad animation that lasts exactly as long.
               if(cell.type >= 5) {
                  if(cell.targetLevel == 0) {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                  } else if(cell.targetLevel == 1) {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 8, 0, 2);
                  } else {
                     this.spawnSquad(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                  }
               } else {
                  this.spawnSquad(cell.timer, 4, cell.col, cell.row, 0, -24, 47, 36, 0, 10, 0, 2);
               }
            }

            if(cell.type >= 5) {
               byte levelAndMode = in.readByte();
               cell.level = (byte)(levelAndMode & 15);
               cell.mode = (byte)((levelAndMode >> 4 & 15) - 1);
               if(cell.mode == -1) {
                  cell.rate = 0;
               } else {
                  cell.rate = 20;
               }

               if(fromLevelFile) {
                  cell.work = 0;
                  cell.workMark = 0;
                  cell.cycleTimer = 0;
               } else {
                  cell.work = in.readShort();
                  cell.workMark = in.readShort();
                  cell.cycleTimer = in.readShort();
               }

               switch(cell.type) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 13:
               case 14:
               case 15:
                  if(fromLevelFile) {
                     cell.productionTimer = 0;
                  } else {
                     cell.productionTimer = in.readShort();
                  }

                  // Map files hold no resources for type 14.
                  if(cell.type != 14 || cell.type == 14 && !fromLevelFile) {
                     this.readResources(cell, null, in);
                  }

                  // Map defaults: idle type 5 starts in mode 2, type 6 sets fixedNeeds from its
                  // goods, and type 9 starts in mode 1.
                  if(fromLevelFile) {
                     switch(cell.type) {
                     case 5:
                        if(cell.mode == -1) {
                           cell.mode = 2;
                        }
                        break;
                     case 6:
                        this.fixedNeeds[0] = cell.goods[2];
                        this.fixedNeeds[1] = cell.goods[10];
                        this.fixedNeeds[2] = cell.goods[13];
                        break;
                     case 9:
                        if(cell.disabled) {
                           cell.mode = 1;
                        }

                        if(cell.mode == -1) {
                           cell.mode = 1;
                        }
                     default:
                        break;
                     }
                  }
                  break;
               case 10:
                  cell.goods[9] = in.readInt();
                  if(fromLevelFile) {
                     cell.variant = (byte)randomInRange(0, 3);
                  } else {
                     cell.variant = in.readByte();
                  }
                  break;
               case 11:
                  if(fromLevelFile) {
                     cell.productionTimer = 0;
                     break;
                  }

                  cell.productionTimer = in.readShort();
                  cell.goods[9] = in.readInt();
                  break;
               case 12:
                  if(fromLevelFile) {
                     cell.productionTimer = 0;
                  } else {
                     cell.productionTimer = in.readShort();
                  }

                  this.readResources(cell, null, in);
                  cell.goods[9] = in.readInt();
               }
            } else {
               switch(cell.type) {
               case 1:
               case 4:
                  cell.variant = in.readByte();
               case 2:
               case 3:
               default:
                  switch(cell.type) {
                  case 2:
                  case 4:
                     cell.stock[0] = in.readShort();
                     if(fromLevelFile) {
                        cell.stockMax[0] = cell.stock[0];
                     } else {
                        cell.stockMax[0] = in.readShort();
                     }

                     for(int i = 1; i < 3; ++i) {
                        cell.stockMax[i] = 0;
                        cell.stock[i] = 0;
                     }
                     break;
                  case 3:
                     for(int i = 0; i < 3; ++i) {
                        cell.stock[i] = in.readShort();
                        if(fromLevelFile) {
                           cell.stockMax[i] = cell.stock[i];
                        } else {
                           cell.stockMax[i] = in.readShort();
                        }
                     }
                  }
               }
            }

            // The capital is the last type 12 cell in row-major order.
            if(this.cellGrid[row][col].type == 12) {
               this.capital = this.cellGrid[row][col];
               this.focusCell(this.capital.col, this.capital.row);
            }
         }
      }

   }

   public void writeCellOrders(DataOutputStream out) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            if(this.cellGrid[row][col].primaryOrder != null) {
               this.writeCommand(this.cellGrid[row][col].primaryOrder, out);
            }

            if(this.cellGrid[row][col].secondaryOrder != null) {
               this.writeCommand(this.cellGrid[row][col].secondaryOrder, out);
            }
         }
      }

   }

   public void readCellOrders(DataInputStream in, boolean[][] hasPrimary, boolean[][] hasSecondary) throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < this.colCount; ++col) {
            // attachOrders runs first so readCommand can fill in the cell's own order objects.
            this.attachOrders(this.cellGrid[row][col]);
            if(hasPrimary[row][col]) {
               this.cellGrid[row][col].primaryOrder = this.readCommand(in, col, row, 0);
            }

            if(hasSecondary[row][col]) {
               this.cellGrid[row][col].secondaryOrder = this.readCommand(in, col, row, 1);
            }
         }
      }

   }

   public void writeActions(DataOutputStream out) throws Exception {
      int len = this.actions.size();
      out.writeByte((byte)len);

      for(int i = 0; i < len; ++i) {
         this.writeCommand((Order)this.actions.elementAt(i), out);
      }

   }

	public void loadActions(DataInputStream stream) throws Exception
	{
		actions = new Vector();
		byte count = stream.readByte();

		for (int c=0; c<count; c++)
		{
			Order cmd = readCommand(stream, 0, 0, -1);

			actions.addElement(cmd);
		}
	}

	public void saveActors(DataOutputStream stream) throws Exception
	{
		int count = actors.size();
		stream.writeByte((byte)count);

		for (int c=0;c<count;c++)
		{
			writeCommand((Order)actors.elementAt(c), stream);
		}
	}

	public void loadActors(DataInputStream stream) throws Exception
	{
		actors = new Vector();
		byte count = stream.readByte();

		for (int c=0;c<count;c++)
		{
			Order cmd = readCommand(stream, 0, 0, -1);

			actors.addElement(cmd);
		}
	}

	//goods slot 9 is only stored for buildings of type 9
	public void writeResources(Building building, Order order, DataOutputStream stream) throws Exception
	{
		// Amounts are written as single signed bytes, so counts above 127 come back negative. Zero
		// or negative amounts are not written and read back as 0.
		int[] res;

		if (order!=null)
			res = order.resources;
		else
			res = building.goods;

		byte lowBits = 0;
		for (int c=0;c<8;c++)
		{
			if (res[c]>0)
				lowBits |= (1 << c);
		}

		stream.writeByte(lowBits);

		byte highBits = 0;
		for (int c=8;c<14;c++)
		{
			if (res[c]>0 && (c!=9 || building==null || building.type==9))
				highBits |= (1 << (c-8));
		}

		stream.writeByte(highBits);

		for (int c=0;c<14;c++)
		{
			if (res[c]>0 && (c!=9 || building==null || building.type==9))
			{
				stream.writeByte((byte)res[c]);
			}
		}
	}

	public void readResources(Building building, Order order, DataInputStream stream) throws Exception
	{
		int[] res = new int[14];
		boolean[] have = new boolean[14];

		byte bits = stream.readByte();

		for (int c=0;c<8;c++)
		{
			if (((bits >> c) & 1) == 1) have[c] = true;
			else    have[c] = false;
		}

		bits = stream.readByte();
		for (int c=8;c<14;c++)
		{
			if (((bits >> (c-8)) & 1) == 1) have[c] = true;
			else    have[c] = false;
		}

		// Must match the filter in writeResources: goods 9 only for type 9 buildings.
		if (building!=null && building.type!=9)
			have[9] = false;

		for (int c=0;c<14;c++)
		{
			if (have[c])    res[c] = stream.readByte();
			else            res[c] = 0;
		}

		if (order!=null)
			order.resources = res;
		else
			building.goods = res;
	}

	//orders still in a building's default state are stored as a single marker byte;
	//readCommand takes them back from the building's own order slots
	public void writeCommand(Order cmd, DataOutputStream stream) throws Exception
	{
		// Field order must match readCommand exactly.
		if ((cmd.type==0 && cmd.state==1) || (cmd.type==1 && cmd.state==3))
		{
			stream.writeByte((byte)1);
		}
		else
		{
			stream.writeByte((byte)0);

			stream.writeByte((byte)((cmd.toBuilding==null) ? 0:1));

			stream.writeByte(cmd.type);
			stream.writeByte(cmd.state);

			stream.writeByte(cmd.fromBuilding.col);
			stream.writeByte(cmd.fromBuilding.row);

			if (cmd.toBuilding!=null)
			{
				stream.writeByte(cmd.toBuilding.col);
				stream.writeByte(cmd.toBuilding.row);
			}

			stream.writeByte(cmd.stage);
			stream.writeByte(cmd.progress);
			stream.writeByte(cmd.timer);
			stream.writeByte(cmd.speed);
			stream.writeShort(cmd.delay);
			stream.writeByte(cmd.count);
			// Priority must fit four bits and level -1 to 14.
			stream.writeByte((byte)(cmd.priority | ((cmd.level+1)<<4)));
			stream.writeByte(cmd.extra);
			stream.writeShort(cmd.value);
			stream.writeByte(cmd.tick);
			// Slot 0..15 in the low bits, active in bit 4.
			stream.writeByte((byte)(cmd.slot | (((cmd.active) ? 1:0)<<4)));

			if (cmd.type==17 || cmd.type==18 || cmd.type==19)
			{
				if (cmd.flagA) stream.writeByte(1);
				else stream.writeByte(0);

				stream.writeShort(cmd.amount);

				if (cmd.flagB) stream.writeByte(1);
				else stream.writeByte(0);
			}
			else
			{
				stream.writeByte((byte)cmd.param);
				writeResources(null, cmd, stream);
			}
		}
	}

	public Order readCommand(DataInputStream stream, int col, int row, int slot) throws Exception
	{
		Order cmd = null;

		//whether a target building follows
		boolean hasTarget;

		// Marker 0 is a full record; marker 1 means the cell's own order in its default state.
		if (stream.readByte()==0)
		{
			if (stream.readByte()==1) hasTarget = true;
			else hasTarget = false;

			byte type = stream.readByte();

			// Types 0 and 1 fill the cell's existing order objects, so attachOrders must have run
			// for that cell.
			if (type==0) cmd = cellGrid[row][col].primaryOrder;
			else if (type==1) cmd = cellGrid[row][col].secondaryOrder;
			else cmd = new Order(this, type);

			cmd.state = stream.readByte();

			byte tx = stream.readByte();
			byte ty = stream.readByte();
			cmd.fromBuilding = cellGrid[ty][tx];

			if (hasTarget)
			{
				tx = stream.readByte();
				ty = stream.readByte();
				cmd.toBuilding = cellGrid[ty][tx];
			}

			// Stage and progress, in the order writeCommand wrote them.
			cmd.setOffset(stream.readByte(), stream.readByte());

			cmd.timer = stream.readByte();
			cmd.speed = stream.readByte();
			cmd.delay = stream.readShort();
			cmd.count = stream.readByte();

			byte data = stream.readByte();
			cmd.priority = (byte)(data & 0xF);
			cmd.level = (byte)(((data >> 4) & 0xF)-1);

			cmd.extra = stream.readByte();
			cmd.value = stream.readShort();
			cmd.tick = stream.readByte();

			data = stream.readByte();
			cmd.slot = (byte)(data & 0xF);
			cmd.active = (((data >> 4) & 0xF)==1);

			if (cmd.type!=17 && cmd.type!=18 && cmd.type!=19)
			{
				cmd.param = stream.readByte();
				readResources(null, cmd, stream);
			}
			else
			{
				if (stream.readByte()==1) cmd.flagA = true;
				else cmd.flagA = false;

				cmd.amount = stream.readShort();

				if (stream.readByte()==1) cmd.flagB = true;
				else cmd.flagB = false;
			}
		}
		else
		{
			// A marker byte needs slot 0 or 1; with slot -1 there is no order to return.
			if (slot==0) cmd = cellGrid[row][col].primaryOrder;
			else if (slot==1) cmd = cellGrid[row][col].secondaryOrder;
		}

		// The sprite is not saved and follows from type and state.
		if (cmd.type==17) cmd.sprite = 32;
		else if (cmd.type==18) cmd.sprite = 35;
		else if (cmd.type!=0 && cmd.type!=1)
			cmd.sprite = 26;
		else if (cmd.type==0 && cmd.state==3)
			cmd.sprite = 27;

		return cmd;
	}

	public void saveNotices(DataOutputStream stream) throws Exception
	{
		stream.writeShort(eventTimer);
		stream.writeByte(eventPhase);
		// Number of notice slots, which loadNotices uses as its loop count.
		stream.writeByte(3);

		for (int c=0;c<3;c++)
		{
			stream.writeShort((short)notices[c][1]);

			if (notices[c][1]>0)
			{
				stream.writeByte((byte)notices[c][0]);
				stream.writeShort((short)notices[c][2]);
				stream.writeByte((byte)notices[c][3]);
				stream.writeInt(notices[c][4]);
				stream.writeByte((byte)notices[c][5]);
				stream.writeByte((byte)notices[c][6]);
				stream.writeShort((short)notices[c][7]);

				if (noticeCells[c]!=null)
				{
					stream.writeByte(noticeCells[c].col);
					stream.writeByte(noticeCells[c].row);
				}
				else
				{
					//127,127 marks an empty target
					stream.writeByte(127);
					stream.writeByte(127);
				}
			}
		}
	}

	public void loadNotices(DataInputStream stream) throws Exception
	{
		eventTimer = stream.readShort();
		eventPhase = stream.readByte();

		// The slot count written by saveNotices; up to 3 fit the notices array.
		byte num = stream.readByte();

		for (int c=0;c<num;c++)
		{
			notices[c][1] = stream.readShort();

			if (notices[c][1]>0)
			{
				notices[c][0] = stream.readByte();
				notices[c][2] = stream.readShort();
				notices[c][3] = stream.readByte();
				notices[c][4] = stream.readInt();
				notices[c][5] = stream.readByte();
				notices[c][6] = stream.readByte();
				notices[c][7] = stream.readShort();
				byte bx = stream.readByte();
				byte by = stream.readByte();

				if (bx==127 && by==127)
					noticeCells[c] = null;
				else
					noticeCells[c] = cellGrid[by][bx];
			}
		}
	}

	/**
	 * Phases 0 to 3 are the main and alternative win lists and the main and alternative lose
	 * lists; phases 4 and up alternate between the even and odd trigger lists. Each phase holds
	 * goods rules, building rules, value rules and then its steps; a count of -1 leaves the phase
	 * empty.
	 */
	public void loadScript(DataInputStream stream) throws Exception
	{
		winConds = new Vector();
		altWinConds = new Vector();
		winActions = new Vector();
		altWinActions = new Vector();
		loseConds = new Vector();
		altLoseConds = new Vector();
		loseActions = new Vector();
		altLoseActions = new Vector();
		evenConds = new Vector(); oddConds = new Vector();
		evenActions = new Vector(); oddActions = new Vector();

		byte phases = stream.readByte();

		for (int phase=0;phase<phases;phase++)
		{
			Vector conds = new Vector();
			Vector steps = new Vector();

			int size = stream.readByte();

			//a count of -1 marks an empty phase
			if (size!=-1)
			{
				while (size>0)
				{
					short goodsRule[] = new short[4];
					goodsRule[0] = 0;
					// Low nibble is the goods index and high nibble the comparison; goods 9 takes
					// a short threshold.
					byte a = (byte)stream.read();
					goodsRule[1] = (short)(a & 0xF);
					goodsRule[3] = (short)(((a >> 4) & 0xF));

					if (goodsRule[1] != 9)
						goodsRule[2] = stream.readByte();
					else
						goodsRule[2] = stream.readShort();

					conds.addElement(goodsRule);
					size--;
				}

				size = stream.readByte();

				while (size>0)
				{
					short buildingRule[] = new short[5];
					buildingRule[0] = 1;
					byte a = (byte)stream.read();
					buildingRule[1] = (short)(a & 0xF);
					buildingRule[3] = (short)(((a >> 4) & 0xF));

					a = (byte)stream.read();
					// Count in six bits (0..63) and level filter in the top two.
					buildingRule[2] = (short)(a & 0x3F);
					buildingRule[4] = (short)((a >> 6) & 0x3);

					conds.addElement(buildingRule);
					size--;
				}

				size = stream.readByte();

				while (size>0)
				{
					short valueRule[] = new short[4];
					valueRule[0] = 2;
					byte a = (byte)stream.read();
					valueRule[1] = (short)(a & 0xF);
					valueRule[3] = (short)(((a >> 4) & 0xF));

					// Value 0, the day number, takes a short threshold.
					if (valueRule[1] != 0)
						valueRule[2] = stream.readByte();
					else
						valueRule[2] = stream.readShort();

					conds.addElement(valueRule);
					size--;
				}

				steps = readStepList(stream);
			}

			if (phase==0)
			{
				winConds = conds;
				winActions = steps;
			}
			else if (phase==1)
			{
				altWinConds = conds;
				altWinActions = steps;
			}
			else if (phase==2)
			{
				loseConds = conds;
				loseActions = steps;
			}
			else if (phase==3)
			{
				altLoseConds = conds;
				altLoseActions = steps;
			}
			else
			{
				if (phase%2 == 0)
				{
					evenConds.addElement(conds);
					evenActions.addElement(steps);
				}
				else
				{
					oddConds.addElement(conds);
					oddActions.addElement(steps);
				}
			}
		}
	}

	//each step starts with a byte whose low 3 bits give the step type
	public Vector readStepList(DataInputStream stream) throws Exception
	{
		// Per type: 0 sound in bits 3-6; 1 portrait in bits 3-6 plus a short text id; 2 operation
		// in bits 3-4 plus a byte amount; 3 operation plus 14 goods amounts; 4 packed unlocks; 5
		// switch in bits 3-6 and on/off in bit 7; 6 house goods in bits 3-6 times 5; 7 start
		// offset in bits 3-6 plus a byte duration.
		Vector list = new Vector();
		byte size = stream.readByte();
		short step[] = null;

		while (size>0)
		{
			byte head = (byte)stream.read();

			short type = (short)(head & 0x7);

			if (type == 0)
			{
				step = new short[2];
				step[0] = type;
				step[1] = (short)((head >> 3) & 0xF);
			}
			else if (type == 1)
			{
				step = new short[3];
				step[0] = type;
				step[1] = (short)((head >> 3) & 0xF);
				step[2] = stream.readShort();
			}
			else if (type == 2)
			{
				step = new short[4];
				step[0] = type;
				step[1] = 0;
				step[3] = (short)((head >> 3) & 0x3);
				step[2] = stream.readByte();
			}
			else if (type == 3)
			{
				step = new short[18];
				step[0] = type;
				step[1] = 0;
				step[2] = 0;
				step[3] = (short)((head >> 3) & 0x3);
				// Goods 9 sits at step[13] and is read first, as a short; the other thirteen
				// amounts are single bytes.
				step[13] = stream.readShort();
				step[4] = stream.readByte();
				step[5] = stream.readByte();
				step[6] = stream.readByte();
				step[7] = stream.readByte();
				step[8] = stream.readByte();
				step[9] = stream.readByte();
				step[10] = stream.readByte();
				step[11] = stream.readByte();
				step[12] = stream.readByte();
				step[14] = stream.readByte();
				step[15] = stream.readByte();
				step[16] = stream.readByte();
				step[17] = stream.readByte();
			}
			else if (type == 4)
			{
				//22 two-bit values, each stored plus one
				step = new short[25];
				step[0] = type;
				step[1] = 0;
				step[2] = 0;

				head = (byte)stream.read();
				step[3] = (short)((head & 0x03) - 1);
				step[4] = (short)(((head >> 2) & 0x03) - 1);
				step[5] = (short)(((head >> 4) & 0x03) - 1);
				step[6] = (short)(((head >> 6) & 0x03) - 1);
				head = (byte)stream.read();
				step[7] = (short)((head & 0x03) - 1);
				step[8] = (short)(((head >> 2) & 0x03) - 1);
				step[9] = (short)(((head >> 4) & 0x03) - 1);
				step[10] = (short)(((head >> 6) & 0x03) - 1);
				head = (byte)stream.read();
				step[11] = (short)((head & 0x03) - 1);
				step[12] = (short)(((head >> 2) & 0x03) - 1);
				step[13] = (short)(((head >> 4) & 0x03) - 1);
				step[14] = (short)(((head >> 6) & 0x03) - 1);
				head = (byte)stream.read();
				step[15] = (short)((head & 0x03) - 1);
				step[16] = (short)(((head >> 2) & 0x03) - 1);
				step[17] = (short)(((head >> 4) & 0x03) - 1);
				step[18] = (short)(((head >> 6) & 0x03) - 1);
				head = (byte)stream.read();
				step[19] = (short)((head & 0x03) - 1);
				step[20] = (short)(((head >> 2) & 0x03) - 1);
				step[21] = (short)(((head >> 4) & 0x03) - 1);
				step[22] = (short)(((head >> 6) & 0x03) - 1);
				head = (byte)stream.read();
				step[23] = (short)((head & 0x03) - 1);
				step[24] = (short)(((head >> 2) & 0x03) - 1);
			}
			else if (type == 5)
			{
				step = new short[3];
				step[0] = type;
				step[1] = (short)((head >> 3) & 0xF);
				step[2] = (short)((head >> 7) & 0x1);
			}
			else if (type == 6)
			{
				step = new short[2];
				step[0] = type;
				step[1] = (short)((head >> 3) & 0xF);
				// Stored in steps of 5, so 4 bits reach 75.
				step[1] *= 5;
			}
			else if (type == 7)
			{
				step = new short[3];
				step[0] = type;
				step[1] = (short)((head >> 3) & 0xF);
				step[2] = stream.readByte();
			}

			list.addElement(step);
			size--;
		}

		return list;
	}

	public static int randomInRange(int min, int max)
	{
		// Both ends are included, and reversed bounds are swapped.
		if (max < min) { int i = min; min = max; max = i; }
		int dif = Math.abs(max-min+1);
		if (dif==0) return 0;
		return min + Math.abs(random.nextInt()) % dif;
	}

	//counts the steps from (x1,y1) to (x2,y2) on a grid whose odd rows are shifted
	public int stepsBetween(int x1, int y1, int x2, int y2)
	{
		// Each step moves one row, shifting a column only on the side the row parity allows. (0,0)
		// to (0,2) takes 2 steps, and (0,0) to (1,0) also takes 2, since sideways moves zigzag
		// down and up.
		int dx = x2-x1;
		int dy = y2-y1;
		int count = 0;

		while (dx!=0 || dy!=0)
		{
			//1: step right, 0: step left
			int xd = (dx>=0) ? 1:0;
			if (dx==0 && ((y1&1)>0)) xd = 0;
			//2: step up, 3: step down
			int yd = (dy<0) ? 2:((dy==0) ? ((y1==0) ? 3:2):3);

			if (yd==2)
			{
				if (xd==0)
				{
					if ((y1&1)==0) x1--;
					y1--;
				}
				else
				{
					if ((y1&1)>0) x1++;
					y1--;
				}
			}
			else if (yd==3)
			{
				if (xd==0)
				{
					if ((y1&1)==0) x1--;
					y1++;
				}
				else
				{
					if ((y1&1)>0) x1++;
					y1++;
				}
			}

			count++;

			dx = x2-x1;
			dy = y2-y1;
		}

		return count;
	}

	public int iconIndex(Building building)
	{
		if (building.mode==-1)
		{
			// Idle buildings show icon 16; producing buildings show the icon of their product.
			return 16;
		}

		switch (building.type)
		{
			case 5:
				if (building.mode==2)
					return 18;
				break;
			case 9:
				if (building.mode==1)
					return 8;
				break;
			case 10:
				return 19;
			case 11:
				return 17;
			case 12:
				return 9;
			case 13:
				return 6;
			default:
				break;
		}
		byte goods = producedGoods[(building.type*3) + building.mode];
		if (goods!=-1) return goodsIcons[goods];

		return -1;
	}

	public void runAiTurn()
	{
		// Weekly traffic, then ambient traffic every 450 ticks, then raids every 1050 to 1500
		// ticks.
		if (!aiTownOn&&!aiRaidOn) return;

		if (raider!=null && raider.state==3)
			raider = null;

		Vector houses = collectCells(10, false, -1);

		if (aiTownOn)
		{
			//once every seven days each candidate sends out five orders
			if ((dayCount+1)%7==0 && !weeklyTrafficSent)
			{
				if (houses.size()>0)
				{
					for (int c=0; c<houses.size(); c++)
					{
						Building owner = (Building)houses.elementAt(c);

						for (int d=0; d<5; d++)
						{
							Building target = null; int kind;

							// The d-th order goes to a goods 9 target while d*20 fits the house's
							// goods[9]; with 45, orders 0 to 2 do, and 3 and 4 pick 19 or 4 at
							// random.
							if ((d*20)<=owner.goods[9])
								kind = 9;
							else if (randomInRange(0, 1)==0)
								kind = 19;
							else
								kind = 4;

							target = pickCell(owner.col, owner.row, kind, -1, false);
							if (target!=null)
							{
								Order cmd = new Order(this, 17, owner, target);
								cmd.level = 8;
								cmd.value = d*5;
								actions.addElement(cmd);
							}
						}
					}

					weeklyTrafficSent = true;
				}
			}
			else if ((dayCount+1)%7!=0) weeklyTrafficSent = false;
		}

		if (trafficTimer>0)
		{
			trafficTimer--;
		}
		else
		{
			int chance = 0;
			// randomInRange(0, 0) is always 0, so the chance is 75 whenever aiTownOn is set.
			if (randomInRange(0, 0)==0 && aiTownOn)
				chance = 75;

			spawn:
			{
				if (chance>0 && chance>=randomInRange(1, 100))
				{
					// Choices 8 to 12 all become 12, so 12 comes up 5 times in 8; 7 leaves without
					// sending anything.
					int choice = randomInRange(5, 12);
					if (choice>=8) choice=12;

					if (houses.size()>0)
					{
						Building from = (Building)houses.elementAt(randomInRange(0, houses.size()-1));
						Building to = null;

						int kindA=0, kindB=0;

						switch (choice)
						{
							case 5:
								if (randomInRange(1, 100)<=80)
									kindA=11;
								else
									kindA=20;
								kindB=17;
								//falls through
							case 6:
								if (kindA==0)
								{
									kindA=5;
									kindB=18;
								}
								break;
							case 12:
								break;
							default:
								break spawn;
						}

						if (kindA==0)
						{
							kindA=13; kindB=6;
						}

						to = pickCell(from.col, from.row, kindA, -1, false);

						if (to!=null)
						{
							Order cmd = new Order(this, 17, from, to);
							cmd.level = (byte)kindB;

							cmd.initRoute();

							actions.addElement(cmd);
						}
					}
				}
			}

			trafficTimer = 450;
		}

		if (raidTimer>0)
		{
			raidTimer--;
		}
		else
		{
			int chance = 0;
			// randomInRange(1, 1) is always 1, so the chance is 75 whenever aiRaidOn is set.
			if (randomInRange(1, 1)==1 && aiRaidOn)
				chance = 75;

			if (chance>0 && chance>=randomInRange(1, 100))
			{
				int choice = randomInRange(0, 4);
				Vector barracks = collectCells(20, false, -1);

				switch (choice)
				{
					case 0:
						if (barracks.size()>0)
						{
							Vector camps = collectCells(19, false, -1);

							// Expands with a new enemy camp while camps are fewer than houses,
							// half of the time; otherwise upgrades an existing camp.
							if (camps.size()<houses.size() && randomInRange(0, 1)==0)
							{
								Building building = (Building)houses.elementAt(randomInRange(0, houses.size()-1));
								Building to = pickCell(building.col, building.row, 0, -1, false);

								if (to!=null)
								{
									to.disabled = true;
									to.enemyHeld = true;
									startBuilding(to, 9);
									to.mode = 1;
									focusCell(to.col, to.row);
									queueMessage(0,35);
								}
							}
							else
							{
								Building building = (Building)camps.elementAt(randomInRange(0, camps.size()-1));
								if (building.level<2 && building.timer==0)
								{
									startUpgrade(building);
									focusCell(building.col, building.row);
									queueMessage(0,36);
									mapInputBlocked = true;
								}
							}
						}
						break;

					case 1:
						if (barracks.size()>0)
						{
							Building building = (Building)barracks.elementAt(randomInRange(0, barracks.size()-1));
							if (building.level<2 && building.timer==0)
							{
								startUpgrade(building);
								focusCell(building.col, building.row);
								queueMessage(0,37);
								mapInputBlocked = true;
							}
						}
						break;

					case 2: case 3: case 4:
					{
						Building building = null;

						if (barracks!=null && barracks.size()>0)
						{
							for (int c=0; c<barracks.size(); c++)
							{
								if (((Building)barracks.elementAt(c)).enemyHeld)
								{
									building = (Building)barracks.elementAt(c);
									break;
								}
							}

							if (building!=null)
							{
								Building to = pickCell(building.col, building.row, 17, -1, false);
								if (to!=null && raider==null)
								{
									raider = new Order(this, 18, building, to);
									raider.initRoute();

									actions.addElement(raider);
								}
							}
						}
						break;
					}

					default: break;
				}
			}

			// 7 to 10 days until the next raid roll.
			raidTimer = randomInRange(1050, 1500);
		}
	}

    /**
     * Queues a message for the message screen: its portrait and its text id.
     */
    public void queueMessage(int portrait, int textId) {
        // Same layout as setupMessage reads: [0] 1, [1] portrait, [2] text id.
        short[] message = new short[3];
        message[0] = 1;
        message[1] = (short) portrait;
        message[2] = (short) textId;
        messageQueue.addElement(message);
    }

    /**
     * Assign the given type and timer to a building.
     */
    void setTerrain(Building building, int type, short value) {
        building.type = (byte) type;
        if (building.type >= 0 && building.type < 5) {
            building.variant = (byte) randomInRange(0, 3);
        }
        for (int index = 0; index < 3; index++) {
            // Stock maximums are random in max - max/3 + 1 .. max: for 30 that is 21..30.
            building.stockMax[index] = (short) randomInRange(terrainStockMax[type][1] - terrainStockMax[type][1] / 3 + 1, terrainStockMax[type][1]);
        }
        for (int index = 0; index < 3; index++) {
            building.stock[index] = building.stockMax[index];
        }
        building.timer = value;
        spawnSquad(building.timer, 4, building.col, building.row, 0, -24, 47, 36, 0, 10, 0, 2);
        int count = building.orders.size();
        while (--count >= 0) {
            Order order = (Order) building.orders.elementAt(count);
            // Orders that had finished with this cell (state 3) start again.
            if (order.state == 3) {
                order.restart();
            }
        }
    }

    /**
     * Start upgrading a building to its next level.
     */
    void startUpgrade(Building building) {
        building.timer = (short) (buildTimes[building.type - 5][building.level + 1] * 150);
        // targetLevel holds the level to reach plus one; 1 marks the first construction.
        building.targetLevel = (byte) (building.level + 2);
        // Type 15 also turns a nearby type 0 cell into type 3 terrain for the same time.
        if (building.type == 15) {
            Building found = pickCell(building.col, building.row, 0, -1, false);
            if (found != null) {
                setTerrain(found, 3, building.timer);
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
        spawnSquad(building.timer, 8, building.col, building.row, 0, -24, 47, 36, 0, 6, 0, 2);
        requestPlay(20);
    }

    /**
     * Construct a building of the given type, paying its cost unless prebuilt.
     */
    void startBuilding(Building building, int type) {
        // Enemy-held buildings are placed without cost.
        if (!building.enemyHeld) {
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
        // The building starts working when its type's [1] unlock allows it and the workers fit
        // under the cap; houses and enemy buildings always start.
        if (typeUnlocks[building.type][1] > -1 && currentPopulation + workerCosts[building.type - 5][building.level] <= maxPopulation || building.type == 10 || building.enemyHeld) {
            building.mode = 0;
        } else {
            building.mode = -1;
        }
        building.timer = (short) (buildTimes[building.type - 5][building.level] * 150);
        for (int index = 0; index < 14; index++) {
            building.goods[index] = 0;
        }
        attachOrders(building);
        if (type == 15) {
            Building found = pickCell(building.col, building.row, 0, -1, false);
            if (found != null) {
                setTerrain(found, 3, building.timer);
            }
        }
        spawnSquad(building.timer, 8, building.col, building.row, 0, -24, 47, 36, 0, 8, 0, 2);
        requestPlay(20);
    }

    /**
     * Downgrade a building; clear it at level 0.
     */
    void downgrade(Building building, boolean showEffect) {
        requestPlay(20);
        // Downgrading a level 0 capital ends the level as lost.
        if (building.level == 0) {
            if (building.type == 12) {
                levelResult = 1;
                enterState(37);
                return;
            }
            building.timer = (short) (terrainTimes[0] * 150);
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
                    if (order.fromBuilding == building) {
                        order.dispose(true);
                        actors.removeElementAt(index);
                        index--;
                    }
                }
            }
        } else {
            // The downgrade takes downgradeTimes days; stored goods are then cut to the lower
            // level's limits.
            building.timer = (short) (downgradeTimes[building.type - 5][building.level] * 150);
            building.level--;
            for (int index = 0; index < 14; index++) {
                if (index != 9 && building.type != 9 && building.goods[index] > storageLimits[building.type - 5][index][building.level]) {
                    building.goods[index] = storageLimits[building.type - 5][index][building.level];
                } else if (index == 9 && building.type == 9 && building.goods[index] > storageLimits[building.type - 5][index][building.level]) {
                    building.goods[index] = storageLimits[building.type - 5][index][building.level];
                }
            }
            if (building.mode == -1) {
                building.rate = 0;
            } else {
                building.rate = 20;
            }
            // Work accrues for the ticks since the last mark in this cycle: rate 20 halfway
            // through (cycleTimer 525, mark 0) adds 20*525*100/1050 = 1000.
            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
            building.workMark = (short) (1050 - building.cycleTimer);
        }
        if (showEffect) {
            spawnSquad(building.timer, 8, building.col, building.row, 0, -24, 47, 36, 0, 6, 0, 2);
        }
    }

    /**
     * Toggle cityLevel when difficulty crosses its thresholds.
     */
    void updateWeather() {
        // Goes to 1 at difficulty 20 or less and back to 0 at 60 or more, so values in between
        // keep the current state.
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
        // A loss happens for 50 of the 101 possible values.
        boolean loss = (randomInRange(0, 100) > 50);
        Building building = null;
        messageText = null;
        eventBuilding = null;
        // Kinds 1 to 3 help the player and 4 to 7 harm.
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
                    // storageLimits[7] holds the limits of type 12, the capital.
                    limit = (50 < storageLimits[7][resource][capital.level] - capital.goods[resource])
                            ? 50 : storageLimits[7][resource][capital.level] - capital.goods[resource];
                    textId = 41;
                }
                if (limit > 0) {
                    int delta = randomInRange(1, limit) * (loss ? -1 : 1);
                    capital.goods[resource] += delta;
                    messageText = new StringBuffer()
                            .append(getString(textId)).append("\n")
                            .append(getString(132)).append("\n")
                            .append(getString(goodsNameIds[resource])).append(" ")
                            .append(delta).toString();
                } else {
                    kind = 0;
                    messageText = null;
                }
                break;
            }
            case 2: { // upgrade building
                building = findFreeCell(1, -1);
                if (building != null) {
                    startUpgrade(building);
                    messageText = new StringBuffer()
                            .append(getString(48)).append("\n")
                            .append(getString(typeNameIds[building.type])).toString();
                } else {
                    kind = 0;
                    messageText = null;
                }
                break;
            }
            case 3: { // poorLandTypes type -> richLandTypes type
                building = findCellByType(poorLandTypes);
                if (building != null) {
                    byte oldType = building.type;
                    byte newType = richLandTypes[randomInRange(0, richLandTypes.length - 1)];
                    setTerrain(building, newType, (short) (terrainTimes[newType] * 150));
                    messageText = new StringBuffer()
                            .append(getString(42)).append("\n")
                            .append(getString(typeNameIds[oldType])).append(" -> ")
                            .append(getString(typeNameIds[newType])).toString();
                } else {
                    kind = 0;
                    messageText = null;
                }
                break;
            }
            case 5: { // damage building
                building = findFreeCell(2, -1);
                if (building != null) {
                    if (building.level == 0) {
                        byte oldType = building.type;
                        messageText = new StringBuffer()
                                .append(getString(40)).append("\n")
                                .append(getString(typeNameIds[oldType])).toString();
                    } else {
                        byte oldType = building.type;
                        messageText = new StringBuffer()
                                .append(getString(39)).append("\n")
                                .append(getString(typeNameIds[oldType])).toString();
                    }
                    downgrade(building, true);
                } else {
                    kind = 0;
                    messageText = null;
                }
                break;
            }
            case 6: { // richLandTypes type -> poorLandTypes type
                building = findCellByType(richLandTypes);
                if (building != null) {
                    byte oldType = building.type;
                    byte newType = poorLandTypes[randomInRange(0, poorLandTypes.length - 1)];
                    setTerrain(building, newType, (short) (terrainTimes[newType] * 150));
                    messageText = new StringBuffer()
                            .append(getString(42)).append("\n")
                            .append(getString(typeNameIds[oldType])).append(" -> ")
                            .append(getString(typeNameIds[newType])).toString();
                } else {
                    kind = 0;
                    messageText = null;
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
                    messageText = new StringBuffer()
                            .append(getString(46)).append("\n")
                            .append(getString(typeNameIds[building.type])).toString();
                } else {
                    kind = 0;
                    messageText = null;
                }
                break;
            }
        }
        eventBuilding = building;

        if (messageText != null) {
            messageText = new StringBuffer()
                    .append(getString(33)).append(" ")
                    .append(dayCount + 1).append(":\n")
                    .append(messageText).toString();
            if (kind >= 1 && kind <= 3) {
                requestPlay(14);
            } else {
                requestPlay(15);
            }
            queueMessage(0, -1);
            mapInputBlocked = true;
        }
    }

    /**
     * Record a notice for a building that could not pay its upkeep.
     */
    private void addUpkeepNotice(Building building) {
        notices[0][0] = 8;
        // The notice lasts 750 ticks, that is 5 days.
        notices[0][1] = 750;
        notices[0][2] = dayCount;
        notices[0][7] = 44;
        noticeCells[0] = building;
    }

    /**
     * Record a notice for the capital.
     */
    public void addGoodsLostNotice(int goods, int amount) {
        notices[1][0] = 9;
        notices[1][1] = 750;
        notices[1][2] = dayCount;
        notices[1][3] = (byte) goods;
        notices[1][4] = amount;
        notices[1][7] = 45;
        noticeCells[1] = capital;
    }

    /**
     * Pick the event phase for the current day and reset the event countdown from eventIntervals.
     */
    private void updateEventPhase() {
        // Phase is the first index whose day threshold lies above dayCount, capped at the last;
        // with thresholds {10, 30, 60}, day 25 gives phase 1.
        eventPhase = 0;
        while (eventPhase < eventPhaseDays.length - 1 && dayCount >= eventPhaseDays[eventPhase]) {
            eventPhase++;
        }
        eventTimer = (short) (eventIntervals[eventPhase] * 150);
    }

    /**
     * Tick helper for notice timers and random events.
     */
    private void tickTimers() {
        int index = 3;
        while (--index >= 0) {
            if (notices[index][1] > 0) {
                notices[index][1]--;
            }
        }
        if (eventTimer > 0) {
            eventTimer--;
        } else {
            // eventChances is a percentage, tested against 0..100.
            if (randomInRange(0, 100) < eventChances[eventPhase] && !randomEventsOff) {
                triggerRandomEvent();
            }
            updateEventPhase();
        }
    }

    /**
     * Reset the event phase and event timers.
     */
    public void resetState() {
        eventTimer = 0;
        eventPhase = 0;
        for (int index = 3; --index >= 0;) {
            notices[index][0] = 0;
            notices[index][1] = 0;
        }
        for (int index = 8; --index >= 0;) {
            noticeCells[index] = null;
        }
    }

    /**
     * Advance the game clock by one tick and update every building.
     */
    public void advanceTime() {
        tickCount++;
        dayCount = tickCount / 150;
        if (tickCount % 150 == 0) {
            dayIconStep = 0;
        }
        if (eventStartTick == -1 && tickCount >= eventCooldownEnd) {
            if (tickCount % 2100 != 0 && tickCount % 2100 == eventDuration) {
                busy2 = false;
            }
        } else if ((eventStartTick > tickCount || eventStartTick == -1 || busy2) && (tickCount - eventStartTick) == eventDuration) {
            busy2 = false;
            eventStartTick = -1;
            eventCooldownEnd = tickCount + 2100;
        }

        for (int rows = rowCount; --rows >= 0;) {
            for (int cols = colCount; --cols >= 0;) {
                Building building = cellGrid[rows][cols];
                if (building.timer == 0) {
                    if (building.type >= 5 && (building.type != 9 || !building.disabled) && building.type != 10) {
                        completeCycle(building);
                        if (!(building.type == 5 && building.mode == 2) && !(building.type == 9 && building.mode == 1)) {
                            tryProduce(building);
                        }
                    }
                } else {
                    building.timer--;
                    // A finished timer sets the new level to targetLevel - 1 and, when affordable,
                    // switches to that level's work rate.
                    if (building.timer == 0 && building.targetLevel > 0) {
                        building.level = (byte) (building.targetLevel - 1);
                        if (building.mode == -1) {
                            building.work = 0;
                            building.rate = 0;
                            building.workMark = 0;
                        } else if (canAfford(building)) {
                            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
                            building.rate = workRates[building.level];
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
        // Every 1050 ticks (7 days) the cycle's work is tallied and paid for from the capital.
        if (building.enemyHeld) {
            return;
        }
        if (building.cycleTimer > 0) {
            building.cycleTimer--;
        } else {
            building.work += building.rate * (1050 - building.workMark - building.cycleTimer) * 100 / 1050;
            if (canAfford(building)) {
                payCost(building);
            } else {
                // Upkeep is taken even when it cannot be met fully, then the building stops and a
                // notice is raised.
                payCost(building);
                addUpkeepNotice(building);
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
            // Upkeep is rounded cost*work/2000. A full cycle at rate 20 gives work 2000, so cost 4
            // needs (8000 + 1000) / 2000 = 4.
            int need = (upkeepCosts[building.type - 5][building.level][index] * building.work + 1000) / 2000;
            if (capital.goods[index] < need) {
                return false;
            }
        }
        // Column 14 names a goods group and column 15 an amount that may come from any goods in
        // that group.
        byte group = upkeepCosts[building.type - 5][building.level][14];
        if (group >= 0) {
            int need = (upkeepCosts[building.type - 5][building.level][15] * building.work + 1000) / 2000;
            int total = 0;
            for (int item = 0; item < goodsGroups[group].length; item++) {
                total += capital.goods[goodsGroups[group][item]];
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
            int need = (upkeepCosts[building.type - 5][building.level][index] * building.work + 1000) / 2000;
            capital.goods[index] -= need;
            if (capital.goods[index] < 0) {
                capital.goods[index] = 0;
            }
        }
        byte group = upkeepCosts[building.type - 5][building.level][14];
        if (group >= 0) {
            int need = (upkeepCosts[building.type - 5][building.level][15] * building.work + 1000) / 2000;
            // The group amount is taken one unit at a time from random members until paid or the
            // group is empty.
            while (need > 0) {
                int item = randomInRange(0, goodsGroups[group].length - 1);
                if (capital.goods[goodsGroups[group][item]] > 0) {
                    capital.goods[goodsGroups[group][item]]--;
                    need--;
                }
                int total = 0;
                for (int item2 = 0; item2 < goodsGroups[group].length; item2++) {
                    total += capital.goods[goodsGroups[group][item2]];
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
        // Idle, enemy-held and non-producing modes make nothing; a type 9 building also stops when
        // its output is full.
        if (building.mode == -1 || building.enemyHeld || productionRates[building.type - 5][building.level * 3 + building.mode][14] == -1) {
            return;
        }
        if (building.type == 9 && building.goods[productionRates[building.type - 5][building.level * 3 + building.mode][14]] == storageLimits[building.type - 5][productionRates[building.type - 5][building.level * 3 + building.mode][14]][building.level]) {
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
                        building.productionTimer = (short) (productionTimes[building.type - 5][building.mode] * 150);
                    }
                }
                break;
            case 15:
                if (building.primaryOrder != null && building.primaryOrder.state == 1 && hasResources(building)) { //can collect resources
                    if (building.primaryOrder.deliver()) {
                        consumeResources(building);
                    }
                    building.productionTimer = (short) (productionTimes[building.type - 5][building.mode] * 150);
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
            // Input needed is rate-table value*5*rate/100, so at rate 20 it equals the table
            // value: 3 needs 3.
            int need = productionRates[building.type - 5][building.level * 3 + building.mode][index] * 5 * building.rate / 100;
            if (building.type == 6) { // type 6 takes fixed amounts from fixedNeeds
                switch (index) {
                    case 2:
                        need = fixedNeeds[0] ;
                        break;
                    case 10:
                        need = fixedNeeds[1];
                        break;
                    case 13:
                        need = fixedNeeds[2];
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
            if (building.type == 6) { // type 6 takes fixed amounts from fixedNeeds
                switch (index) {
                    case 2:
                        need = fixedNeeds[0];
                        break;
                    case 10:
                        need = fixedNeeds[1];
                        break;
                    case 13:
                        need = fixedNeeds[2];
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
        byte output = productionRates[building.type - 5][building.level * 3 + building.mode][14];
        if (output != -1) {
            int amount = productionRates[building.type - 5][building.level * 3 + building.mode][15] * 5 * building.rate / 100;
            // Output gets the town bonus and is always at least 1, then is capped at the storage
            // limit.
            building.goods[output] += (amount + getTownBonus(0) < 1) ? 1 : (amount + getTownBonus(0));
            short limit = storageLimits[building.type - 5][output][building.level];
            if (building.goods[output] > limit) {
                building.goods[output] = limit;
            }
        }
    }

    /**
     * Bonus from bonusTable while a working type 6 building exists.
     */
    public int getTownBonus(int offset) {
        Vector vector = collectCells(6, false, -1);
        if (vector != null && vector.size() > 0 && ((Building) vector.elementAt(0)).mode != -1) {
            // Only the first type 6 building found decides whether the bonus applies.
            return bonusTable[fixedNeeds[0] - 1][fixedNeeds[1] - 1][fixedNeeds[2] + offset];
        }
        return 0;
    }

    /**
     * Return index of owner in vector, or -1 if not found.
     */
    public int indexOfOwner(Vector vector, Building building) {
        // List entries are Order arrays keyed by the source building of their first order.
        if (vector != null) {
            for (int index = 0; index < vector.size(); index++) {
                if (((Order[]) vector.elementAt(index))[0].fromBuilding == building) {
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
        // All orders of the matching set get state 5 before the set is removed; only the first
        // match is removed.
        if (vector != null) {
            for (int index = 0; index < vector.size(); index++) {
                Order[] orders = (Order[]) vector.elementAt(index);
                if (orders[0].fromBuilding == building) {
                    for (int k = 0; k < orders.length; k++) {
                        orders[k].state = 5;
                    }
                    vector.removeElementAt(index);
                    return;
                }
            }
        }
    }

    /**
     * Let other classes of the package run the private exit and enter handlers.
     */
    static void accessScreenExit(Townsmen4 townsmen, int id) {
        townsmen.handleScreenExit(id);
    }

    static void accessScreen(Townsmen4 townsmen, int id) {
        townsmen.handleScreen(id);
    }
}
