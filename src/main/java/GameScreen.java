import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable {

    public static final byte MODE_IDLE = 0;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_MAP = 2;
    public static final byte MODE_ATTACK = 3;
    public static final byte MODE_BATTLE = 4;
    public static final byte MODE_END_TURN = 5;
    public static final byte MODE_LOAD = 6;
    public static final byte MODE_SAVE = 7;
    public static final byte MODE_BUILD = 8;
    public static final byte MODE_CAPTURE = 9;
    public static final byte MODE_REPAIR = 10;
    public static final byte MODE_SUPPLY = 11;
    public static final byte STATE_END = 12;
    public byte mode;
    public int animTick2;
    public Thread thread;
    public volatile boolean running;
    public volatile boolean active;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int frameCounter;
    public int offsetX;
    public Graphics graphics;
    public Image backBuffer;
    public int canvasWidth;
    public int canvasHeight;
    public boolean compactMode = false;
    public boolean needsUpdate;
    public boolean needsReload;
    public static final int BACKGROUND_COLOR = 0xEEBB22;
    public static final int colorText = 0xBB9977;
    public static final int colorHighlight = 0xDDCCAA;
    public static final int colorShadow = 0xEEDDDD;
    public static final int colorLine = 0x736357;
    public static final int colorBorder = 0xC7B29A;
    public static final int colorBlack = 0;
    public int menuIndex;
    public int menuCount;
    public int scrollOffset;
    public int cursorIndex;
    public int selectedSlot;
    public int selectedSlot0;
    public int selectedSlot2;
    public int mapHeight;
    public int spareInt1;
    public int spareInt2;
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int transitionTimer = 0;
    public Graphics cachedGraphics;
    public static final String res0Path = "/res0.dat";
    public static final String res1Path = "/res1.dat";
    public static final String SLOT_SAVE_NAME = "G_AC.Slot";
    public static final String CONFIG_SAVE_NAME = "G_AC.Cfg";
    public final MenuItem[] mainMenuItems = {
        new MenuItem("Single\nPlayer"),
        new MenuItem("Multi\nPlayer"),
        new MenuItem("Load\nGame"),
        new MenuItem("Tutorial"),
        new MenuItem("Options"),
        new MenuItem("Keys"),
        new MenuItem("About"),
        new MenuItem("Exit"),};

    public static MenuItem[] menuStack;

    public static final MenuItem[] factionItems;

    public static final String[] difficultyNames;

    public final MenuItem[] gameMenuItems = {
        new MenuItem("Resume"),
        new MenuItem("Restart"),
        new MenuItem("End Turn"),
        new MenuItem("Team Menu"),
        new MenuItem("Show Map"),
        new MenuItem("Briefing"),
        new MenuItem("Load Game"),
        new MenuItem("Save Game"),
        new MenuItem("Quit to HQ"),
        new MenuItem("Quit the game"),};

    public final MenuItem[] pauseMenuItems = {
        new MenuItem("Resume"),
        new MenuItem("Restart"),
        new MenuItem("Exit"),};

    public final MenuItem[] missionMenuItems = {
        new MenuItem("Start Mission"),
        new MenuItem("Resume"),
        new MenuItem("Save Game"),
        new MenuItem("Load Game"),
        new MenuItem("To Main Menu"),};

    public int menuSelection;
    public int menuOffset;

    public static final MenuItem[] noYesItems;

    public static final MenuItem[] okItems;

    public static MenuItem[] activeMenu;

    public static final MenuItem[] saveResultLabels;

    public static final MenuItem multiplayerLabel;
    public static final MenuItem optionsLabel;
    public static final MenuItem onLabel;
    public static final MenuItem offLabel;
    public static final MenuItem soundsLabel;
    public static final MenuItem vibraLabel;
    public static final MenuItem slidingScreenLabel;
    public static final MenuItem levelLabel;
    public static final MenuItem backLabel;
    public static final MenuItem slotLabel;
    public static final MenuItem levelPrefix;
    public static final MenuItem loadTitle;
    public static final MenuItem saveLabel;
    public static final MenuItem viewTutorialLabel;
    public static final MenuItem overwriteLabel;
    public static final MenuItem reallyLoadLabel;
    public static final MenuItem reallyExitLabel;
    public static final MenuItem menuMainMenu;
    public static final MenuItem loadedLabel;
    public static final MenuItem turnsLabel;
    public static final MenuItem turnLabel;
    public static final MenuItem skipLabel;
    public static final MenuItem pauseLabel;
    public static final MenuItem hpLabel;
    public static final MenuItem apLabel;
    public static final MenuItem insertNameLabel;
    public static final MenuItem lettersLabel;
    public static final MenuItem playerLabel;
    public static final MenuItem pressKeyLabel;
    public static final MenuItem chooseCampaignLabel;
    public static final MenuItem factionLabel;
    public static final MenuItem hqLabel;
    public static final MenuItem tutorialLabel;
    public static final MenuItem lockedLabel;
    public static final MenuItem completedLabel;
    public static final MenuItem readBriefingLabel;
    public static final MenuItem iconLabel;
    public static final MenuItem noItemLabel;
    public static final MenuItem editLabel;
    public static final MenuItem bannerLabel;
    public static final MenuItem thinkingLabel;
    public static final MenuItem emptyLabel;
    public static final MenuItem defaultTeamA;
    public static final MenuItem defaultTeamB;
    public static final MenuItem mapLabel;
    public static final MenuItem cyrenLabel;
    public static final MenuItem briefingLabel;
    public static final MenuItem missionCompletedLabel;
    public static final MenuItem lostLabel;
    public static final MenuItem enemyLabel;
    public static final MenuItem endTutorialLabel;
    public static final MenuItem wonTheMatchLabel;
    public static final MenuItem apPerShotLabel;
    public static final MenuItem ammoLabel;
    public static final MenuItem ammoPerShotLabel;
    public static final MenuItem maxAmmoLabel;
    public static final MenuItem keysLabel;
    public static final MenuItem selectLabel;
    public static final MenuItem moveCursorLabel;
    public static final MenuItem backPauseLabel;
    public static final MenuItem nextSoldierLabel;
    public static final MenuItem nextTurnLabel;
    public static final MenuItem teamMenuLabel;
    public static final MenuItem helpLabel;
    public byte spareByte1;
    public byte spareByte2;
    public byte spareByte3;
    public byte spareByte4;
    public byte spareByte5;
    public byte spareByte6;
    public byte spareByte7;
    public byte spareByte8;
    public byte spareByte9;
    public byte spareByte10;
    public byte spareByte11;
    public byte spareByte12;
    public byte spareByte13;
    public byte spareByte14;
    public byte spareByte15;
    public byte spareByte16;
    public byte spareByte17;
    public byte spareByte18;
    public byte spareByte19;
    public static final byte CODE_1 = 0;
    public static final byte CODE_2 = 1;
    public static final byte CODE_3 = 2;
    public static final byte CODE_4 = 1;
    public static final byte CODE_5 = 2;
    public static final byte CODE_6 = 0;
    public static final byte CODE_7 = 1;
    public static final byte CODE_8 = 0;
    public static final byte CODE_9 = 1;
    public static final byte CODE_10 = 2;
    public static final byte CODE_11 = 3;
    public static final byte CODE_12 = 0;
    public static final byte CODE_13 = 1;
    public static final byte CODE_14 = 2;
    public static final byte CODE_15 = 1;
    public static final byte CODE_16 = 0;
    public static final byte CODE_17 = 1;
    public static final byte CODE_18 = 2;
    public static final byte CODE_19 = 8;

    public FontRenderer textRenderer;
    public BitmapFont fontRenderer;

    public SpriteSet imageSetA;
    public SpriteSet imageSetB;
    public SpriteSet effectSheetA;
    public SpriteSet artillerySet;
    public SpriteSet effectSheetC;
    public SpriteSet depotSprites;
    public SpriteSet bridgeSprites;
    public SpriteSet airSet;
    public SpriteSet effectSheetG;
    public SpriteSet effectSheetH;

    public SpriteSheet arrowIcons;
    public SpriteSheet fontLarge;
    public SpriteSheet fontEffect;
    public SpriteSheet cardRenderer;
    public SpriteSheet hudIconE;
    public SpriteSheet choiceIcons;
    public SpriteSheet tileSetBorder;

    public Image logoImage;
    public Image tileSheet;
    public Sprite cursorSprite;
    public Sprite flagSprite;
    public Sprite markerSprite;
    public Sprite targetSprite;
    public Sprite cursorSprite2;
    public Image panelImage;
    public Image barImage;
    public Image bannerImage;
    public Image frameImage;
    public Image buttonImage;
    public Image panelImage2;
    public Image fontImageA;
    public Image fontImageB;
    public Image fontImageC;
    public Image imageCache;

    public MenuItem[] levelItems;
    public MenuItem[][] levelGrid;
    public MenuItem[][] actionMenus;

    public MenuItem[] campaignNames;

    public byte[][] missionFlags;

    public byte[] cellRows;
    public byte[] cellCols;

    public MenuItem[] leftFrames;
    public MenuItem[] rightFrames;
    public MenuItem[] armorNames;
    public MenuItem[] moveDialogue;
    public MenuItem[] buildingNames;
    public MenuItem[] failDialogue;
    public MenuItem[] buildDialogue;
    public MenuItem[] rankNames;
    public MenuItem[] idleDialogue;
    public MenuItem[] hintNames;
    public MenuItem[] giftDialogue;

    public byte[] mapDataA;
    public byte[] mapDataB;
    public byte[] mapDataC;
    public byte[] mapDataD;

    public static byte[] weaponRanges;
    public static byte[] weaponDamages;
    public static byte[] weaponMaxAmmo;
    public static byte[] tileDataD;
    public static byte[] statBytes;
    public static byte[] weaponApPerShot;
    public static byte[] weaponAccuracies;
    public static byte[] unitFlagTable;
    public static byte[] unitFlagValueTable;
    public static byte[] armourValues;
    public static byte[] powerGains;
    public static byte[] kitHeals;
    public static byte[] rangeByType;

    public static MenuItem[] titleTexts;

    public static MenuItem[] slotTextsA;
    public static MenuItem[] slotTextsB;
    public static MenuItem[] slotTextsC;
    public static MenuItem[] slotTextsD;

    public DataInputStream dataStream;
    public int spareInt3;
    public int loadStep;
    public int spareInt4;
    public int barWidth;
    public int loadTotal;
    public int panelWidth;
    public int labelHeight;
    public int boxWidth;
    public int boxHeight;
    public byte spareByte20;
    public byte spareByte21;
    public byte spareByte22;
    public byte spareByte23;
    public byte spareByte24;
    public byte spareByte25;
    public byte spareByte26;
    public byte spareByte27;
    public byte cursor;
    public byte spareByte28;
    public byte spareByte29;
    public byte inputState;
    public boolean firstRun = true;
    public byte screen;
    public byte stepIndex;
    public byte spareByte32;
    public byte spareByte33;
    public byte spareByte34;
    public byte spareByte35;
    public byte spareByte36;
    public byte spareByte37;
    public byte spareByte38;
    public byte spareByte39;
    public byte spareByte40;
    public byte spareByte41;
    public byte spareByte42;
    public byte spareByte43;
    public byte spareByte44;
    public byte spareByte45;
    public byte spareByte46;
    public byte spareByte47;
    public byte spareByte48;
    public byte spareByte49;
    public byte spareByte50;
    public byte spareByte204;
    public byte flowStep;
    public byte savedFlowStep;
    public byte savedScreen;
    public int panelCursor;
    public int spareInt5;
    public int subCursor;
    public static String charset;
    public static MenuItem editBuffer;
    public int spareInt6;
    public char spareChar;
    public int spareInt7;
    public int spareInt8;
    public int spareInt9;
    public int spareInt10;
    public int spareInt11;
    public int spareInt12;
    public int spareInt13;
    public int spareInt14;
    public int spareInt15;
    public int charsetLength;
    public int keyRow;
    public int keyColumn;
    public int editCursor;
    public int spareInt16;
    public byte spareByte51;
    public byte spareByte52;
    public byte spareByte53;
    public byte spareByte54;
    public byte listState;
    public boolean returnToOptions;
    public byte spareByte55;
    public byte spareByte56;
    public byte spareByte57;
    public byte spareByte58;
    public byte spareByte59;
    public MenuItem[] currentSlotNames;
    public MenuItem[] currentSlotMenus;
    public byte[] currentSlotFlags;
    public static Image playerImage;
    public int spareInt17;
    public int spareInt18;
    public int spareInt19;
    public int spareInt20;
    public int spareInt21;
    public long spareLong1;
    public Image[] introImages;
    public int introIndex;
    public long introStartTime;
    public long spareLong2;
    public int spareInt22;
    public int spareInt23;
    public int spareInt24;
    public int spareInt25;
    public Image storyImage;
    public byte[] storyPlaybackFrames;
    public MenuItem[] storyLines;
    public int storyIndex;
    public long storyStartTime;
    public byte storyNextState;
    public static boolean configMissing;
    public static boolean musicEnabled;
    public static boolean vibraEnabled;
    public static boolean slidingScreen;
    public static byte bonusLevel;
    public byte slotCount = 3;
    public MenuItem[] slotTitles;
    public byte[] slotScoreBytes;
    public byte[] slotLevels;
    public byte[] slotKinds;
    public byte[] slotSubKinds;
    public byte[] slotIndexes;
    public long[] slotTimes;
    public Calendar slotCalendar;
    public Date slotDate;
    public int selectedSlot3;
    public boolean isLoadMode;
    public boolean pendingAction;
    public byte pendingState;
    public byte spareByte60;
    public byte spareByte61;
    public byte spareByte62;
    public byte spareByte63;
    public byte spareByte64;
    public byte slotMode;
    public byte spareByte65;
    public byte spareByte66;
    public byte spareByte205;
    public int spareInt26;
    public int spareInt27;
    public Image minimapImage;
    public MenuItem[] listItems;
    public int[] listSelections;
    public int creditY;
    public byte spareByte67;
    public byte spareByte68;
    public byte spareByte69;
    public byte direction;
    public int shadowOffset;
    public byte previousMode;
    public byte targetState;
    public byte returnMode;
    public boolean savedNeedsUpdate;
    public boolean savedNeedsReload;
    public static final int CODE_20 = 24;
    public int spareInt29;
    public int spareInt30;
    public int spareInt31;
    public int spareInt32;
    public static final int CODE_21 = 12;
    public static final int CODE_22 = 576;
    public int spareInt33;
    public int spareInt34;
    public int spareInt35;
    public int spareInt36;
    public int spareInt37;
    public int spareInt38;
    public int spareInt39;
    public int spareInt40;
    public int spareInt41;
    public int spareInt42;
    public boolean isNewGame;
    public boolean returnFlag;
    public AiPlayer activeTeam;
    public int currentTeamIndex;
    public AiPlayer fogMap;
    public int activeTeamIndex;
    public ObjectList allUnits;
    public Trigger[] doorList;
    public boolean inBattle;
    public Trigger activeTrigger;
    public Player2 lastUnit;
    public int effectX;
    public int effectY;
    public int effectW;
    public int effectH;
    public boolean followCursor;
    public Player2 selectedTarget;
    public Player2 lastUnit2;
    public ObjectList targetList;
    public int targetIndex;
    public Player2 movingUnit;
    public boolean autoEnd;
    public ObjectList deadUnits;
    public Player2 currentMoveUnit;
    public int moveIndex;
    public boolean hasMoves;
    public int spareInt45;
    public int spareInt46;
    public byte cursorY;
    public byte cursorX;
    public byte pathIndex;
    public byte stepCounter;
    public byte lastPlayer;
    public static final byte CODE_23 = -1;
    public static final byte CODE_24 = 0;
    public static final byte CODE_25 = 1;
    public static final byte CODE_26 = 2;
    public Actor[] buildings;
    public Player2 selectedUnit;
    public boolean flagA;
    public Actor cursorObject;
    public Actor hoveredBuilding;
    public short defaultTileState;
    public boolean busy;
    public short eventTurn;
    public short eventDelay;
    public boolean eventPending;
    public boolean alliedVictory;
    public int spareInt47;
    public int spareInt48;
    public int animTick;
    public int animFrame;
    public boolean isMoving;
    public int animatedTileId;
    public byte spareByte73;
    public byte spareByte74;
    public byte spareByte75;
    public byte spareByte76;
    public byte spareByte77;
    public byte spareByte78;
    public byte spareByte79;
    public byte spareByte80;
    public byte ifState;
    public byte spareByte81;
    public byte spareByte82;
    public byte spareByte83;
    public byte spareByte84;
    public byte spareByte85;
    public byte spareByte86;
    public byte spareByte87;
    public byte spareByte88;
    public byte spareByte89;
    public byte spareByte90;
    public byte spareByte91;
    public byte spareByte92;
    public byte spareByte93;
    public byte spareByte94;
    public byte spareByte95;
    public byte spareByte96;
    public byte lastDirection;
    public byte spareByte97;
    public byte spareByte98;
    public byte spareByte99;
    public byte spareByte100;
    public byte spareByte101;
    public byte spareByte102;
    public byte spareByte103;
    public byte spareByte104;
    public byte spareByte105;
    public byte spareByte106;
    public byte spareByte107;
    public byte spareByte108;
    public byte spareByte109;
    public byte actionState;
    public byte spareByte110;
    public byte spareByte111;
    public byte spareByte112;
    public byte fadeStep;
    public byte spareByte113;
    public byte spareByte114;
    public byte spareByte115;
    public byte spareByte116;
    public byte spareByte117;
    public byte spareByte118;
    public byte spareByte119;
    public byte spareByte120;
    public byte spareByte121;
    public byte spareByte122;
    public byte fadeTarget;
    public int spareInt49;
    public int spareInt50;
    public int spareInt51;
    public int spareInt52;
    public int canvasWidth2;
    public int canvasHeight2;
    public int visibleWidth;
    public int visibleHeight;
    public int tileOffsetX;
    public int tileOffsetY;
    public boolean showBriefing;
    public int cameraRow;
    public int scrollStep;
    public Player2 lastSelected;
    public byte layoutMode;
    public byte spareByte128;
    public byte spareByte129;
    public byte spareByte130;
    public byte spareByte131;
    public int spareInt55;
    public int spareInt56;
    public int spareInt57;
    public int spareInt58;
    public int spareInt59;
    public MenuItem infoText;
    public int infoWidth;
    public int minTopY;
    public int infoTextWidth;
    public int scrollPos;
    public boolean infoScrolling;
    public boolean spareFlag4;
    public int spareInt61;
    public int spareInt62;
    public int spareInt63;
    public int spareInt64;
    public ObjectList selectionList;
    public static final byte[][] artilleryPattern;
    public static final byte[][] flamerPattern;
    public static final byte[][] airstrikePattern;
    public int rallyX;
    public int rallyY;
    public static final int CODE_27 = 5;
    public AiPlayer[] teams;
    public static boolean[] computerPlayers;
    public static MenuItem[] playerNames;
    public static byte[] playerFactions;
    public static byte[] playerIcons;
    public static byte[] missionProgress;
    public int selectedSlot4;
    public int inputMode;
    public int menuRow;
    public int currentLevel;
    public boolean allowAutoAttack;
    public int spareInt66;
    public int spareInt67;
    public int spareInt68;
    public boolean scriptPlaying;
    public byte scriptDelay;
    public byte[] scriptArgs;
    public byte spareByte133;
    public int scriptIndex;
    public int scriptPos;
    public Tile[][] tiles;
    public int mapCols;
    public int mapHeight2;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public TiledLayer tileLayer;
    public int spareInt70;
    public static final byte[][] dirOffsets;
    public Tile[] mapSpawns;
    public int openCount;
    public static final byte CODE_28 = -1;
    public static final byte CODE_29 = 0;
    public static final byte CODE_30 = 1;
    public static final byte CODE_31 = 2;
    public static final byte CODE_32 = 3;
    public byte cameraState;
    public byte spareByte135;
    public byte spareByte136;
    public byte spareByte137;
    public byte spareByte138;
    public byte spareByte139;
    public byte spareByte140;
    public int cameraPixelX;
    public int cameraPixelY;
    public int maxCameraX;
    public int maxCameraY;
    public int panStep;
    public int panSteps;
    public int panDx;
    public int panDy;
    public int panStartX;
    public int panStartY;
    public PathQueue cameraAnim;
    public int targetX;
    public int targetY;
    public Actor movingUnit2;
    public int tileRow;
    public int endRow;
    public int tileCol;
    public int endCol;
    public int centerOffsetX;
    public int centerOffsetY;
    public byte spareByte142;
    public byte spareByte143;
    public byte spareByte144;
    public int spareInt71;
    public int walkSteps;
    public int spareInt73;
    public int lastMoveId;
    public int lastTileId;
    public int mapWidth;
    public int cursorX2;
    public int maxWalkX;
    public int cursorY2;
    public int spareInt79;
    public int spareInt80;
    public byte cursorRow;
    public byte cursorCol;
    public boolean dirty;
    public int walkDirection;
    public byte followState;
    public boolean walking;
    public int spareInt81;
    public int spareInt82;
    public int itemWidth;
    public int itemHeight;
    public int spareInt126;
    public int spareInt127;
    public int spareInt128;
    public final int[] teamColors = {0xff0000, 0x0000ff};
    public final int[] blinkColors = {0xffffff, 0xdddddd, 0xbbbbbb, 0x999999};
    public int blinkIndex;
    public ObjectList[] miniGroups;
    public int[] miniGroupColors;
    public Image minimap;
    public int spareInt83;
    public int spareInt84;
    public int spareInt85;
    public int spareInt86;
    public byte menuPage;
    public byte spareByte146;
    public byte spareByte147;
    public byte spareByte148;
    public int panelMaxWidth;
    public int menuPageCount;
    public int panelSlide;
    public int panelTargetX;
    public int panelX;
    public int panelTextX;
    public Player2 focusUnit;
    public int spareInt87;
    public int spareInt88;
    public int spareInt89;
    public int spareInt90;
    public int spareInt91;
    public int[][] spareArray2D;
    public MenuItem actionMenu;
    public Player2 focusTarget;
    public int tooltipTextX;
    public int tooltipTextY;
    public int tooltipTextWidth;
    public int tooltipTextHeight;
    public int tooltipLeft;
    public int tooltipTop;
    public int tooltipWidth;
    public int tooltipHeight;
    public int tooltipIconX;
    public int tooltipIconY;
    public int tooltipIconSize;
    public int tooltipArrow;
    public int idleTicks;
    public int idleLimit;
    public int actionTime;
    public int scrollTime;
    public int scrollTarget;
    public int logoWidth;
    public int logoHeight;
    public boolean moveReady;
    public MenuItem tempText;
    public Player2 hoverTile;
    public int spareInt92;
    public int spareInt93;
    public byte spareByte149;
    public byte spareByte150;
    public byte spareByte151;
    public byte spareByte152;
    public byte spareByte153;
    public byte spareByte154;
    public byte spareByte155;
    public byte[] actionScript;
    public boolean[] menuSelectedFlags;
    public int[] menuWidths;
    public int menuCursor;
    public int actionCount;
    public int menuRowHeight;
    public int listX;
    public int listY;
    public int listW;
    public int listH;
    public int listTextOffset;
    public int spareInt94;
    public int spareInt95;
    public int spareInt96;
    public int spareInt97;
    public int spareInt98;
    public int spareInt99;
    public int listScrollX;
    public int listScrollY;
    public int listContentW;
    public int listContentH;
    public boolean[] itemVisible;
    public int listCursor;
    public MenuItem listTitle2;
    public MenuItem[] listItems2;
    public boolean listOpening;
    public int listOpenHeight;
    public byte spareByte156;
    public byte spareByte157;
    public byte spareByte158;
    public byte spareByte159;
    public byte spareByte160;
    public byte spareByte161;
    public byte spareByte162;
    public byte spareByte163;
    public byte spareByte164;
    public byte spareByte165;
    public byte spareByte166;
    public byte spareByte167;
    public byte spareByte168;
    public byte spareByte169;
    public byte spareByte170;
    public byte spareByte171;
    public byte spareByte172;
    public byte spareByte173;
    public byte spareByte174;
    public byte spareByte175;
    public byte spareByte176;
    public byte spareByte177;
    public byte spareByte178;
    public byte spareByte179;
    public byte spareByte180;
    public byte spareByte196;
    public byte spareByte197;
    public byte spareByte198;
    public ObjectList effects;
    public byte spareByte181;
    public byte[][] effectFrames;
    public byte[] spawnTableA;
    public byte[] spawnTableB;
    public int spareInt100;
    public int spareInt101;
    public PathQueue[] shotSprites;
    public int shotIndex;
    public int shotCount;
    public byte spareByte182;
    public ObjectList pathEffects;
    public byte spareByte183;
    public byte spareByte184;
    public byte spareByte185;
    public PathQueue projectile;
    public boolean effectsActive;
    public int spareInt102;
    public int spareInt103;
    public int spareInt104;
    public int spareInt105;
    public int spareInt106;
    public MenuItem currentIcon;
    public MenuItem[] items;
    public MenuItem pendingItems;
    public byte itemIndex;
    public byte spareByte186;
    public byte spareByte187;
    public byte spareByte188;
    public byte spareByte189;
    public byte pageType;
    public byte spareByte199;
    public byte spareByte200;
    public byte spareByte201;
    public byte spareByte202;
    public byte spareByte203;
    public boolean busy2;
    public int panelHeight;
    public int panelX2;
    public int panelY;
    public int contentY;
    public int arrowLeftX;
    public int arrowRightX;
    public int busyTimer;
    public int spareInt117;
    public int spareInt118;
    public int spareInt119;
    public int spareInt120;
    public int spareInt121;
    public int spareInt122;
    public int spareInt123;
    public int spareInt124;
    public int fillColor;
    public int tileWidthPx;
    public int scrollY;
    public int stepX;
    public int stepY;
    public MenuItem headerLabel;
    public MenuItem textBuffer;
    public static final byte CODE_33 = 0;
    public static final byte CODE_34 = 1;
    public static final byte CODE_35 = 2;
    public static final byte CODE_36 = 3;
    public static final byte CODE_37 = 5;
    public static final byte CODE_38 = 6;
    public static final byte CODE_39 = 7;
    public static final byte CODE_40 = 8;
    public static final byte CODE_41 = 21;
    public static final byte CODE_42 = 26;
    public static final byte CODE_43 = 31;
    public byte spareByte190;
    public byte spareByte191;
    public byte spareByte192;
    public byte spareByte193;
    public Player player;
    public int barWidth2;
    public int barHeight;
    public byte arrowPadding;
    public byte pulseDirection;
    public byte pulseLimit;
    public byte pulseTicks;
    public byte pulsePeriod;

    public static final byte CODE_44 = 0;
    public static final byte CODE_45 = 1;
    public static final byte CODE_46 = 2;
    public static final byte CODE_47 = 3;
    public static final byte CODE_48 = 4;

    public static final byte CODE_49 = 0;
    public static final byte CODE_50 = 1;
    public static final byte CODE_51 = 2;
    public static final byte CODE_52 = 3;
    public static final byte CODE_53 = 4;
    public static final byte CODE_54 = 5;
    public static final byte CODE_55 = 6;
    public static final byte CODE_56 = 7;
    public static final byte CODE_57 = 8;

    public static final byte CODE_58 = 0;
    public static final byte CODE_59 = 1;
    public static final byte CODE_60 = 2;

    public static final byte CODE_61 = 0;
    public static final byte CODE_62 = 1;
    public static final byte CODE_63 = 2;

    public static final byte CODE_64 = 0;
    public static final byte CODE_65 = 1;
    public static final byte CODE_70 = 2;

    public static final byte CODE_71 = 0;
    public static final byte CODE_72 = 1;

    public static Random random;

    public static final int CODE_66 = 20;
    public static final int CODE_67 = 3;
    public static final int CODE_68 = 20;
    public static final int CODE_69 = 17;

    static {
        factionItems = new MenuItem[] {
            new MenuItem("Humans"), new MenuItem("Zarudas")
        };
        difficultyNames = new String[] {
            "Easy", "Normal", "Hard", "Evil"
        };
        noYesItems = new MenuItem[] {
            new MenuItem("No"), new MenuItem("Yes")
        };
        okItems = new MenuItem[] {
            new MenuItem("Ok")
        };
        saveResultLabels = new MenuItem[] {
            new MenuItem("Saved"), new MenuItem("Save space full"), new MenuItem("Saving error")
        };
        multiplayerLabel = new MenuItem("Multiplayer");
        optionsLabel = new MenuItem("Options");
        onLabel = new MenuItem("On");
        offLabel = new MenuItem("Off");
        soundsLabel = new MenuItem("Sounds: ");
        vibraLabel = new MenuItem("Vibra: ");
        slidingScreenLabel = new MenuItem("Sliding screen: ");
        levelLabel = new MenuItem("Level: ");
        backLabel = new MenuItem("Back");
        slotLabel = new MenuItem("Slot ");
        levelPrefix = new MenuItem("Missions completed: ");
        loadTitle = new MenuItem("Load...");
        saveLabel = new MenuItem("Save...");
        viewTutorialLabel = new MenuItem("View the tutorial?");
        overwriteLabel = new MenuItem("Overwrite?");
        reallyLoadLabel = new MenuItem("Really load?");
        reallyExitLabel = new MenuItem("Really exit?");
        menuMainMenu = new MenuItem("Quit to main menu");
        loadedLabel = new MenuItem("Loaded");
        turnsLabel = new MenuItem("Turns");
        turnLabel = new MenuItem("Turn");
        skipLabel = new MenuItem("Skip");
        pauseLabel = new MenuItem("Pause");
        hpLabel = new MenuItem("HP: ");
        apLabel = new MenuItem("\nAP: ");
        insertNameLabel = new MenuItem("Insert name");
        lettersLabel = new MenuItem("Letters");
        playerLabel = new MenuItem("Player ");
        pressKeyLabel = new MenuItem("Press a key...");
        chooseCampaignLabel = new MenuItem("Choose your campaign");
        factionLabel = new MenuItem("Faction: ");
        hqLabel = new MenuItem(": HQ");
        tutorialLabel = new MenuItem("Tutorial");
        lockedLabel = new MenuItem("Locked");
        completedLabel = new MenuItem("Completed");
        readBriefingLabel = new MenuItem("Read briefing");
        iconLabel = new MenuItem("Icon");
        noItemLabel = new MenuItem("No\nItem");
        editLabel = new MenuItem("Edit");
        bannerLabel = new MenuItem("Loading...");
        thinkingLabel = new MenuItem("Thinking...");
        emptyLabel = new MenuItem("Empty");
        defaultTeamA = new MenuItem("Humans");
        defaultTeamB = new MenuItem("Zarudas");
        mapLabel = new MenuItem("Map");
        cyrenLabel = new MenuItem("Cyren");
        briefingLabel = new MenuItem("Briefing");
        missionCompletedLabel = new MenuItem("Mission Completed!");
        lostLabel = new MenuItem("You have lost!");
        enemyLabel = new MenuItem("Enemy");
        endTutorialLabel = new MenuItem("End of tutorial");
        wonTheMatchLabel = new MenuItem("\nwon the match!");
        apPerShotLabel = new MenuItem("AP/Shoot: ");
        ammoLabel = new MenuItem("Cur. Ammo: ");
        ammoPerShotLabel = new MenuItem("Ammo/Shoot: ");
        maxAmmoLabel = new MenuItem("Max Ammo: ");
        keysLabel = new MenuItem("Keys");
        selectLabel = new MenuItem("Select");
        moveCursorLabel = new MenuItem("Move\ncursor");
        backPauseLabel = new MenuItem("Back\nPause");
        nextSoldierLabel = new MenuItem("Next\nsoldier");
        nextTurnLabel = new MenuItem("Next\nturn");
        teamMenuLabel = new MenuItem("Team\nmenu");
        helpLabel = new MenuItem("Complete help at:\nwww.tactics-help.example\nsupport@tactics-help.example");
        charset = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?@#-*/.,:;'\"";
        artilleryPattern = new byte[][] {
            {
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 1, 3, 1, 0, 0, 0, 0
            }, {
                0, 0, 0, 1, 3, 6, 3, 1, 0, 0, 0
            }, {
                0, 0, 1, 3, 6, 9, 6, 3, 1, 0, 0
            }, {
                0, 1, 3, 6, 9, 10, 9, 6, 3, 1, 0
            }, {
                1, 3, 6, 9, 10, 12, 10, 9, 6, 3, 1
            }, {
                0, 1, 3, 6, 9, 10, 9, 6, 3, 1, 0
            }, {
                0, 0, 1, 3, 6, 9, 6, 3, 1, 0, 0
            }, {
                0, 0, 0, 1, 3, 6, 3, 1, 0, 0, 0
            }, {
                0, 0, 0, 0, 1, 3, 1, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0
            }
        };
        flamerPattern = new byte[][] {
            {
                0, 0, 0, 1, 0, 0, 0
            }, {
                0, 0, 1, 4, 1, 0, 0
            }, {
                0, 1, 4, 7, 4, 1, 0
            }, {
                1, 4, 7, 10, 7, 4, 1
            }, {
                0, 1, 4, 7, 4, 1, 0
            }, {
                0, 0, 1, 4, 1, 0, 0
            }, {
                0, 0, 0, 1, 0, 0, 0
            }
        };
        airstrikePattern = new byte[][] {
            {
                0, 0, 0, 1, 0, 0, 0
            }, {
                0, 0, 1, 2, 1, 0, 0
            }, {
                0, 1, 2, 3, 2, 1, 0
            }, {
                1, 2, 3, 5, 3, 2, 1
            }, {
                0, 1, 2, 3, 2, 1, 0
            }, {
                0, 0, 1, 2, 1, 0, 0
            }, {
                0, 0, 0, 1, 0, 0, 0
            }
        };
        computerPlayers = new boolean[2];
        playerNames = new MenuItem[2];
        playerFactions = new byte[2];
        playerIcons = new byte[2];
        missionProgress = new byte[5];
        dirOffsets = new byte[][] {
            {
                -1, 0
            }, {
                1, 0
            }, {
                0, -1
            }, {
                0, 1
            }, {
                -1, -1
            }, {
                -1, 1
            }, {
                1, -1
            }, {
                1, 1
            }
        };
    }

    // -----------------------------------------------------------------------------------
    // INICIALIZACIÓN DEL BACK BUFFER
    // -----------------------------------------------------------------------------------
    private void createBackBuffer() {
        backBuffer = Image.createImage(screenWidth, screenHeight);
    }

    // -----------------------------------------------------------------------------------
    // CAMBIA EL TAMAÑO DEL BACK BUFFER
    // -----------------------------------------------------------------------------------
    private void setCompactMode(boolean s) {

        // En modo compacto el Back Buffer toma el tamaño de la pantalla
        compactMode = s;

        screenWidth = (s ? canvasWidth : 176);
        screenHeight = (s ? canvasHeight : 220);
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public GameScreen() {
        super(false);
        spawnTableA = new byte[] {5, 5, 3, 3, 2, 2, 4, 4, 0, 0};
        spawnTableB = new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 3, 3};
        barWidth2 = 25;
        barHeight = 10;

        setFullScreenMode(true);

        // Obtenemos el tamaño de la pantalla
        sizeChanged(getWidth(), getHeight());

        // Inicializamos los recursos y los datos
        initResources();
        loadOptions();

        // Buffer
        createBackBuffer();

        // Inicia el Thread
        mode = -1;
        running = true;
        try {
            thread = new Thread(this);
            thread.start();
        } catch (Exception ex) {
        }
    }

    // ************************************************************************************
    // GESTIÓN DEL LCD
    // ************************************************************************************
    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;

        // Volvemos al tamaño original del Buffer y Compactamos si se necesita
        screenWidth = 176;
        screenHeight = 220;
        setCompactMode(compactMode);

        // Anotamos la mitad del Viewport
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    // -----------------------------------------------------------------------------------
    // EL GAME LOOP
    // El Thread que controla el Loop del juego
    // -----------------------------------------------------------------------------------
    public final void run() {
        // The game loop runs on its own thread: key timers, logic, paint and flush, then a sleep
        // to fill a 50 ms frame. While active is false the frame body is skipped.
        long t;
        int w;

        // Aseguramos el Graphics Context
        cachedGraphics = getGraphics();

        // ------> GAME LOOP
        while (running) {
            // leaveState clears active while a mode's data is freed, and setState or the level
            // loaders set it again.
            if (active) {
                // An exception ends only the current frame; the loop carries on.
                try {
                    // Comienza a tomar el tiempo
                    t = System.currentTimeMillis();

                    // Actualiza el estado del temporizador de teclas
                    updateKeyTimers();

                    // Aplica la lógica
                    updateGameFrame();

                    // Pinta en la pantalla del móvil
                    paintScreen(cachedGraphics);
                    flushGraphics();

                    // Pausa el Thread
                    if ((w = (int) (System.currentTimeMillis() - t)) < 50) {
                        // Short frames sleep for the rest; 18 ms of work gives a 32 ms sleep.
                        // Longer frames only yield.
                        try {
                            Thread.sleep(50 - w);
                        } catch (Exception ex) {
                        }
                    } else {
                        Thread.yield();
                    }
                } catch (Exception ex) {
                }
            }
        }
        // ------< GAME LOOP
    }

    /**
     * This runs once per frame. A counter is 0 when the key is up, 1 when pressed since the last
     * frame, -1 when pressed and released before a frame ran, and 2 to 6 while held. A press acts
     * at once; after four quiet frames the key repeats every frame, about every 50 ms.
     */
    private void updateKeyTimers() {
        // Tickea el temporizador de las teclas, si es mayor que 5 y aun sigue pulsada se repite la tecla
        if (transitionTimer > 0) {
            // Con este contador seguro que esperamos unos milisegundos antes de volver a pulsar
            transitionTimer--;

            // No puede haber nada pulsado y acumulado, antes de acabar el tiempo de espera
            for (int i = 0; i < counters.length; i++) {
                // Keys held through a transition are dropped, not delayed; a held key has to be
                // pressed again.
                counters[i] = 0;
            }
        } else {
            for (int i = 0; i < counters.length; i++) {
                switch (counters[i]) {
                    case -1:
                        // A tap shorter than one frame still acts once.
                        tickKey(i);

                        counters[i] = 0;
                        break;

                    case 0:
                        break;

                    case 1:
                        tickKey(i);

                        counters[i]++;
                        break;

                    default:
                        // The counter stays at 6, so every following frame repeats the key.
                        if (counters[i] > 5) {
                            tickKey(i);
                            break;
                        }

                        counters[i]++;
                        break;
                }
            }
        }

    }

    // ************************************************************************************
    // GESTIÓN DE LA ENTRADA DE DATOS
    // ************************************************************************************
    public final void keyPressed(int keyCode) {
        handleKey(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, 0);
    }

    // Índices de tecla: 0 arriba, 1 abajo, 2 izquierda, 3 derecha, 4 fuego, 5 ok, 6 tecla 0, 7 asterisco, 8 almohadilla
    private void handleKey(int keyCode, int d) {
        // Negative codes are the device's navigation and soft keys. 48 to 57 are the digits 0 to
        // 9, 42 is '*' and 35 is '#'. Corner digits press two directions at once.
        switch (keyCode) {
            case -1:
                setKeyState(0, d);
                break;

            case -2:
                setKeyState(1, d);
                break;

            case -3:
                setKeyState(2, d);
                break;

            case -4:
                setKeyState(3, d);
                break;

            case -5:
                setKeyState(4, d);
                break;

            // Both -5 and -6 act as fire, as does the 5 key.
            case -6:
                setKeyState(4, d);
                break;

            case -7:
                setKeyState(5, d);
                break;

            case 48:
                setKeyState(6, d);
                break;

            case 49:
                // Key 1 presses up and left together; 3, 7 and 9 give the other diagonals.
                setKeyState(0, d);
                setKeyState(2, d);
                break;

            case 50:
                setKeyState(0, d);
                break;

            case 51:
                setKeyState(0, d);
                setKeyState(3, d);
                break;

            case 52:
                setKeyState(2, d);
                break;

            case 53:
                setKeyState(4, d);
                break;

            case 54:
                setKeyState(3, d);
                break;

            case 55:
                setKeyState(1, d);
                setKeyState(2, d);
                break;

            case 56:
                setKeyState(1, d);
                break;

            case 57:
                setKeyState(1, d);
                setKeyState(3, d);
                break;

            case 42:
                setKeyState(7, d);
                break;

            case 35:
                setKeyState(8, d);
                break;

            default:
                break;
        }
    }

    private void setKeyState(int counterIndex, int actionIndex) {
        // Controla el evento de soltado rápido
        if ((counters[counterIndex] == 1) && (actionIndex == 0)) {
            // A press released before the game loop saw it is kept as -1, so short taps are not
            // lost. Any other release clears the counter.
            counters[counterIndex] = -1;
        } else {
            // A new press while the key is held restarts at 1, so the repeat delay begins again.
            counters[counterIndex] = actionIndex;
        }
    }

    // ************************************************************************************
    // REDIBUJA EL TODA LA PANTALLA
    // ************************************************************************************
    private void paintScreen(Graphics g) {
        // Si el hilo ha parado salimos sin pintar
        if (!running) {
            return;
        }

        // Anotamos el Graphics Context
        this.graphics = g;

        // Establece el origen de coordenadas en 0,0 para el LCD y el Back Buffer
        boolean compact = compactMode;
        // The same Graphics is reused every frame, so any leftover translation is undone before
        // drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (!compact) {
            // Non-compact mode draws the fixed 176x220 screen into the back buffer; the real
            // screen is cleared to black for the margins.
            g = backBuffer.getGraphics();
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        // Establecemos el clip
        g.setClip(0, 0, screenWidth, screenHeight);

        // ------> SELECCIONA LA ACCIÓN SEGÚN EL ESTADO EN EL QUE ESTEMOS
        // Comparamos el MODO del juego y llamamos a la función adecuada
        try {
            // This switch alone decides what each mode draws: MODE_ATTACK the main menu,
            // MODE_BUILD the game, MODE_CAPTURE the save slots.
            switch (mode) {
                case MODE_IDLE:
                    drawIntro(g);
                    break;

                case MODE_MENU:
                    drawStory(g);
                    break;

                case MODE_MAP:
                    drawLoading(g);
                    break;

                case MODE_ATTACK:
                    drawMainMenu(g);
                    break;

                case MODE_BATTLE:
                    drawScreen(g);
                    break;

                case MODE_END_TURN:
                    drawScreen(g);
                    break;

                case MODE_LOAD:
                    drawMissionScreen(g);
                    break;

                case MODE_SAVE:
                    drawBuffer(g);
                    drawList(g);
                    break;

                case MODE_BUILD:
                    paintState(g);
                    break;

                case MODE_CAPTURE:
                    drawSlots(g);
                    break;

                case MODE_REPAIR:
                    drawHelp(g);
                    break;

                case MODE_SUPPLY:
                    drawCredits(g);
                    break;

                case STATE_END:
                    // STATE_END runs the slide, which paints the real screens itself.
                    updateTransition();
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        // Mensaje de gestion de datos
        if (needsUpdate) {
            // These two icons are drawn on the screen Graphics, outside the back buffer, so they
            // sit at the canvas corners whatever its size.
            arrowIcons.drawFrame(graphics, 2, 6, canvasHeight - 32);
        }

        if (needsReload) {
            arrowIcons.drawFrame(graphics, 3, canvasWidth - 11, canvasHeight - 34);
        }

        // <------ SELECCIONA LA ACCIÓN SEGÚN EL ESTADO EN EL QUE ESTEMOS

        // Pintamos el Back Buffer a pantalla
        if (!compact) {
            // The buffer is centred, so on larger canvases the 176x220 picture has black borders.
            this.graphics.drawImage(backBuffer, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    // Pinta en la pantalla del móvil
    private void repaintNow() {
        // Pinta el estado actual
        paintScreen(cachedGraphics);
        // Paints and flushes at once from the game thread. Used for loading bars, slides and the
        // "Thinking" box before long AI steps.
        flushGraphics();
    }

    /**
     * Key dispatch mirrors the paint switch. MODE_MAP and STATE_END have no entry and ignore keys.
     */
    private void tickKey(int keyIndex) {
        // Segun el MODO del juego y la tecla que se haya pulsado o soltado saltamos a la función correspondiente
        switch (mode) {
            case MODE_IDLE:
                advanceIntro();
                break;

            case MODE_MENU:
                advanceStory(keyIndex);
                break;

            case MODE_ATTACK:
                handleMenuKey(keyIndex);
                break;

            case MODE_BATTLE:
                handleScreenKey(keyIndex);
                break;

            case MODE_END_TURN:
                handleScreenKey(keyIndex);
                break;

            case MODE_LOAD:
                handleListKey(keyIndex);
                break;

            case MODE_SAVE:
                handleOptionKey(keyIndex);
                break;

            case MODE_BUILD:
                handleKey(keyIndex);
                break;

            case MODE_CAPTURE:
                handleSaveSlotKey(keyIndex);
                break;

            case MODE_REPAIR:
                onMenuAction(keyIndex);
                break;

            case MODE_SUPPLY:
                onSelectKey(keyIndex);
                break;

            default:
                break;
        }
    }

    // ************************************************************************************
    // GESTOR DE MODOS DEL JUEGO
    // ************************************************************************************
    public final synchronized void setState(byte gameState, boolean deselect) {
        // Seleccionamos la acción a realizar comparando con la variable que indica el modo (o estado) del juego
        if (deselect) {
            // With deselect false the old mode's data stays alive, which transitions and the
            // in-game save screen rely on.
            leaveState();
        }

        mode = gameState;
        needsUpdate = false;
        needsReload = false;

        // Limpiando la entrada de datos
        transitionTimer = 2;

        // Every state starts in non-compact mode. Loaders that want the real screen size switch it
        // on after this.
        setCompactMode(false);

        // Segun el MODO del juego elegimos la función correspondiente
        switch (mode) {
            case MODE_IDLE:
                loadIntro();
                break;

            case MODE_MAP:
                loadInitialData();
                break;

            case MODE_ATTACK:
                enterMainMenu();
                break;

            case MODE_BATTLE:
                beginGame();
                break;

            case MODE_END_TURN:
                enterLoadScreen();
                break;

            case MODE_LOAD:
                beginReview();
                break;

            case MODE_SAVE:
                showRestartMenu();
                break;

            case MODE_BUILD:
                initGame();
                break;

            case MODE_CAPTURE:
                initSlots();
                break;

            case MODE_REPAIR:
                loadMinimap();
                break;

            case MODE_SUPPLY:
                loadCredits();
                break;

            default:
                break;
        }

        // MODE_BUILD stays inactive until restartLevel or loadState has finished the level.
        // STATE_END is activated by startTransition.
        if (gameState != MODE_BUILD && gameState != STATE_END) {
            active = true;
        }
    }

    /**
     * active is cleared first so the loop skips frames while this mode's data is freed. Only data
     * owned by the mode being left is released.
     */
    private synchronized void leaveState() {
        active = false;

        // Segun el MODO del juego liberamos memoria
        switch (mode) {
            case MODE_IDLE:
                introImages = null;
                break;

            case MODE_MENU:
                resetStory();
                break;

            case MODE_ATTACK:
                clearList();
                break;

            case MODE_LOAD:
                resetHeader();
                break;

            case MODE_SAVE:
                clearList();
                break;

            case MODE_BUILD:
                clearState();
                break;

            case MODE_CAPTURE:
                clearSlots();
                break;

            case MODE_REPAIR:
                minimapImage = null;
                break;

            case MODE_SUPPLY:
                listItems = null;
                listSelections = null;
                break;

            default:
                break;
        }
    }

    // Abre o cierra el menú de pausa; solo actúa en MODE_BUILD
    public final void onReturn(boolean returnFlag) {
        // true opens the in-game menu and false closes it. fadeTarget 0 is play, 6 the pause menu,
        // 7 the exit confirmation, 8 tutorial play and 9 the tutorial menu. Other overlays are
        // left as they are.
        if (mode != MODE_BUILD) {
            return;
        }

        // Limpiando la entrada de datos
        transitionTimer = 2;

        this.returnFlag = returnFlag;
        needsUpdate = returnFlag;

        if (fadeTarget != 0 && fadeTarget != 6 && fadeTarget != 7) {
            // Menú del tutorial
            if (fadeTarget == 8 || fadeTarget == 9) {
                if (returnFlag) {
                    setListItems(tutorialLabel, pauseMenuItems);
                    fadeTarget = 9;
                    return;
                }
                fadeTarget = 8;
            }
            return;
        }

        if (returnFlag) {
            int singlePlayer = inputMode == 0 ? 1 : 0;
            boolean canAct = canAcceptInput();
            setListItems(pauseLabel, gameMenuItems);

            // These follow gameMenuItems. End Turn (2) and Save Game (7) need an idle human turn.
            // Team Menu (3) needs a human team. Briefing (5) needs single player and no open
            // popup, and Show Map (4) needs no open popup.
            itemVisible[2] = canAct;
            itemVisible[7] = canAct;
            itemVisible[3] = !activeTeam.aggressive;
            itemVisible[5] = singlePlayer != 0 && !busy2;
            itemVisible[4] = !busy2;

            if (singlePlayer == 0) {
                // Outside single player, "Quit to HQ" becomes "Quit to main menu".
                setListItem(8, menuMainMenu, true);
            }
            fadeTarget = 6;
            return;
        }
        fadeTarget = 0;
    }

    // Al aparecer la ventana
    public final void showNotify() {
        // Both visibility changes open the pause menu, so play is paused when the app returns.
        onReturn(true);
    }

    // Cuando descartan la ventana
    public final void hideNotify() {
        onReturn(true);
    }

    /**
     * The res0.dat stream opened by loadIntro is already past the intro and story data. These
     * three reads must be the next items in that file.
     */
    private void loadInitialData() {
        loadStep = 0;
        try {
            // Cargamos la hoja de sprites y las imágenes de la barra de carga
            setTileSet(new SpriteSheet(dataStream));
            panelImage = readImage(dataStream);
            barImage = readImage(dataStream);

        } catch (Exception ex) {
        }

        // 36 must match the steps of loadNextResource and the limit checked in drawLoading.
        computeProgress(36);
    }

    /**
     * One resource is read per frame, in the exact order of res0.dat. A step that throws still
     * advances loadStep, and the next step reads from wherever the stream stopped.
     */
    private void loadNextResource() {
        try {
            switch (loadStep) {
                case 0:
                    fontRenderer = new BitmapFont(dataStream, 7, 7);
                    break;

                case 1:
                    cursorSprite = new Sprite(readImage(dataStream));
                    break;

                case 2:
                    buttonImage = readImage(dataStream);
                    break;

                case 3:
                    panelImage2 = readImage(dataStream);
                    break;

                case 4:
                    bannerImage = readImage(dataStream);
                    break;

                case 5:
                    imageSetA = new SpriteSet(dataStream);
                    break;

                case 6:
                    imageSetB = new SpriteSet(dataStream);
                    break;

                case 7:
                    markerSprite = new Sprite(readImage(dataStream), 16, 15);
                    break;

                case 8:
                    hudIconE = new SpriteSheet(dataStream);
                    break;

                case 9:
                    targetSprite = new Sprite(readImage(dataStream), 20, 20);
                    break;

                case 10:
                    effectSheetA = new SpriteSet(dataStream);
                    break;

                case 11:
                    artillerySet = new SpriteSet(dataStream);
                    break;

                case 12:
                    effectSheetC = new SpriteSet(dataStream);
                    break;

                case 13:
                    depotSprites = new SpriteSet(dataStream);
                    break;

                case 14:
                    bridgeSprites = new SpriteSet(dataStream);
                    break;

                case 15:
                    airSet = new SpriteSet(dataStream);
                    break;

                case 16:
                    effectSheetG = new SpriteSet(dataStream);
                    break;

                case 17:
                    effectSheetH = new SpriteSet(dataStream);
                    break;

                case 18:
                    logoImage = readImage(dataStream);
                    break;

                case 19:
                    flagSprite = new Sprite(readImage(dataStream), 28, 28);
                    break;

                case 20:
                    arrowIcons = new SpriteSheet(dataStream);
                    break;

                case 21:
                    fontLarge = new SpriteSheet(dataStream);
                    break;

                case 22:
                    fontEffect = new SpriteSheet(dataStream);
                    break;

                case 23:
                    cardRenderer = new SpriteSheet(dataStream);
                    break;

                case 24:
                    cursorSprite2 = new Sprite(readImage(dataStream), 11, 11);
                    break;

                case 25:
                    choiceIcons = new SpriteSheet(dataStream);
                    break;

                case 26:
                    frameImage = readImage(dataStream);
                    break;

                case 27:
                    fontImageA = readImage(dataStream);
                    fontImageB = readImage(dataStream);
                    fontImageC = readImage(dataStream);
                    break;

                case 28:
                    // Step 28 needs the three images read in step 27.
                    buildBuffer();
                    break;

                case 29:
                    tileSheet = readImage(dataStream);
                    break;

                case 30:
                    playerImage = readImage(dataStream);
                    break;

                case 31:
                    // Index 0 and 1 of these arrays belong to the two campaigns, chosen later by
                    // menuRow.
                    levelGrid = new MenuItem[2][];
                    actionMenus = new MenuItem[2][];
                    missionFlags = new byte[2][];

                    levelItems = readItems(dataStream);
                    cellRows = readBytes(dataStream);
                    cellCols = readBytes(dataStream);

                    levelGrid[0] = readItems(dataStream);
                    actionMenus[0] = readItems(dataStream);
                    missionFlags[0] = readBytes(dataStream);

                    levelGrid[1] = readItems(dataStream);
                    actionMenus[1] = readItems(dataStream);
                    missionFlags[1] = readBytes(dataStream);

                    campaignNames = readItems(dataStream);
                    break;

                case 32:
                    leftFrames = readItems(dataStream);
                    rightFrames = readItems(dataStream);
                    armorNames = readItems(dataStream);
                    moveDialogue = readItems(dataStream);
                    buildingNames = readItems(dataStream);
                    failDialogue = readItems(dataStream);
                    buildDialogue = readItems(dataStream);
                    rankNames = readItems(dataStream);
                    idleDialogue = readItems(dataStream);
                    hintNames = readItems(dataStream);
                    giftDialogue = readItems(dataStream);
                    titleTexts = readItems(dataStream);
                    slotTextsA = readItems(dataStream);
                    slotTextsB = readItems(dataStream);
                    slotTextsC = readItems(dataStream);
                    slotTextsD = readItems(dataStream);
                    break;

                case 33:
                    weaponRanges = readBytes(dataStream);
                    weaponDamages = readBytes(dataStream);
                    weaponMaxAmmo = readBytes(dataStream);
                    tileDataD = readBytes(dataStream);
                    statBytes = readBytes(dataStream);
                    weaponApPerShot = readBytes(dataStream);
                    weaponAccuracies = readBytes(dataStream);
                    unitFlagTable = readBytes(dataStream);
                    unitFlagValueTable = readBytes(dataStream);
                    armourValues = readBytes(dataStream);
                    powerGains = readBytes(dataStream);
                    kitHeals = readBytes(dataStream);
                    rangeByType = readBytes(dataStream);
                    mapDataA = readBytes(dataStream);
                    mapDataB = readBytes(dataStream);
                    mapDataC = readBytes(dataStream);
                    mapDataD = readBytes(dataStream);
                    break;

                case 34:
                    readEffectData(dataStream);
                    break;

                case 35:
                    // The last step closes res0.dat; everything after this comes from res1.dat
                    // through openResource.
                    dataStream.close();
                    dataStream = null;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
        loadStep++;
    }

    private void drawLoading(Graphics s) {
        // Segun el estado de la carga de datos elegimos la pantalla a mostrar
        if (shadowOffset == 0) {
            // Loading advances only while no slide is running (shadowOffset 0).
            if (loadStep >= 36) {
                startTransition((byte) 3, (byte) 1);
                return;
            } else {
                loadNextResource();
                // loadTotal was rounded up, so the bar fills before the last step. The clip keeps
                // it inside the bar image.
                barWidth = loadStep * loadTotal;
            }
        }

        drawProgressPanel(s);
    }

    private void computeProgress(int totalItems) {
        int p = barImage.getWidth();
        // Pixels per step, rounded up. A 100 px bar over 36 steps gives 3 px, which is full after
        // 34 steps.
        loadTotal = p / totalItems;
        if (p % totalItems > 0) {
            loadTotal++;
        }

        panelWidth = panelImage.getWidth();
        labelHeight = panelImage.getHeight();

        // setViewport rounds up to whole border tiles, and its results give the banner box size.
        setViewport(panelWidth, textRenderer.getLineHeight() + 2, 0);
        boxWidth = tileWidthPx;
        boxHeight = scrollY;
        barWidth = 0;
    }

    private void drawProgressPanel(Graphics g) {
        drawBuffer(g);
        int boxX = centerX - (boxWidth >> 1);
        int boxY = centerY - (boxHeight + labelHeight + 10 >> 1);
        int barX = centerX - (panelWidth >> 1);
        int barY = boxY + boxHeight + 10;
        int sign = direction == 0 ? 1 : -1;
        // The bar shifts one way and the banner box the other, so they part during a slide. The
        // last translate restores the origin.
        g.translate(-shadowOffset * sign, 0);
        g.drawImage(panelImage, barX, barY, Graphics.LEFT | Graphics.TOP);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip shows only the first barWidth pixels of the bar image.
        g.setClip(barX + 6, barY + 1, barWidth, barImage.getHeight());
        g.drawImage(barImage, barX + 6, barY + 1, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate((shadowOffset << 1) * sign, 0);
        setViewport(boxWidth, boxHeight, 12294519);
        paintBackground(g, boxX, boxY);
        textRenderer.drawStringAligned(g, bannerLabel, centerX, boxY + 4, Graphics.HCENTER | Graphics.TOP);
        g.translate(-shadowOffset * sign, 0);
    }

    /**
     * The first entry starts the menu music. A missing config (first run) asks once whether to
     * view the tutorial.
     */
    private void enterMainMenu() {
        needsUpdate = true;
        cursor = 0;
        initPulse(3, 2);
        if (firstRun) {
            playMusic((byte) 0);
            firstRun = false;
        }
        if (configMissing) {
            inputState = 1;
            setListItems(viewTutorialLabel, noYesItems);
            resetList();
            configMissing = false;
            return;
        }
        inputState = 0;
    }

    private void handleMenuKey(int key) {
        // inputState 1 means the tutorial yes/no prompt is open; noYesItems index 1 is Yes.
        if (inputState != 0) {
            switch (key) {
                case 0:
                    scrollList(-1);
                    return;
                case 1:
                    scrollList(1);
                    return;
                case 4:
                    if (listCursor == 1)
                        setupDefaultTeams();
                    else
                        inputState = 0;
                    return;
                default:
                    return;
            }
        }
        switch (key) {
            case 0:
                if (cursor > 0) cursor--;
                return;
            case 1:
                if (cursor < mainMenuItems.length - 1) cursor++;
                return;
            case 4:
                // Cursor positions follow mainMenuItems.
                switch (cursor) {
                    case 0:
                        setState((byte) 4, true);
                        return;
                    case 1:
                        setState((byte) 5, true);
                        return;
                    case 2:
                        startTransition((byte) 9, (byte) 0);
                        // pendingState 3 makes Back on the slot screen return to the main menu.
                        // pendingAction false marks a load from outside a mission.
                        pendingState = 3;
                        pendingAction = false;
                        isLoadMode = true;
                        return;
                    case 3:
                        setupDefaultTeams();
                        return;
                    case 4:
                        setState((byte) 7, true);
                        return;
                    case 5:
                        // Slides to the key guide (mode 10).
                        startTransition((byte) 10, (byte) 0);
                        return;
                    case 6:
                        setState((byte) 11, true);
                        return;
                    case 7:
                        Main.quit();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void drawMainMenu(Graphics g) {
        drawBackdrop(g);
        // Half the label height centres it on y 110. The arrows sit above and below it, moved by
        // the pulsing arrowPadding.
        int h = textRenderer.measureWrappedHeight(mainMenuItems[cursor], 1000);
        textRenderer.selectFont(2197465);
        textRenderer.drawLinesAligned(g, mainMenuItems[cursor], 132, 110 - (h >> 1), Graphics.HCENTER | Graphics.TOP);
        textRenderer.selectFont(0);
        if (cursor > 0) {
            arrowIcons.drawFrameCentered(g, 1, 132, 110 - (h >> 1) - 9 - arrowPadding);
        }
        if (cursor < mainMenuItems.length - 1) {
            arrowIcons.drawFrameCentered(g, 2, 132, 110 + (h >> 1) + 7 + arrowPadding);
        }
        if (inputState == 0) {
            tickPulse();
        } else {
            drawList(g);
        }
    }

    /**
     * This is the forward step of the single-player (MODE_BATTLE) or multiplayer (MODE_END_TURN)
     * setup; finishMode is the back step.
     */
    private void advanceMode() {
        switch (mode) {
            case MODE_BATTLE:
                runSetupSteps();
                break;
            case MODE_END_TURN:
                runFlowSteps();
                break;
        }
    }

    private void finishMode() {
        switch (mode) {
            case MODE_BATTLE:
                runSetupRetry();
                break;
            case MODE_END_TURN:
                runFlowReturn();
                break;
        }
    }

    private void drawScreen(Graphics g) {
        switch (screen) {
            case 0:
                drawBuffer(g);
                drawList(g);
                break;
            case 1:
                drawSlotScreen(g);
                break;
            case 2:
                drawTeamScreen(g);
                break;
            case 3:
                drawNameEdit(g);
                break;
        }
    }

    private void handleScreenKey(int key) {
        switch (screen) {
            case 0:
                handleSubmenuKey(key);
                break;
            case 1:
                handleSlotKey(key);
                break;
            case 2:
                handleTeamKey(key);
                break;
            case 3:
                handleNameKey(key);
                break;
        }
    }

    /**
     * screen -1 draws nothing until the first step runs. State -1 stays in this mode and calls
     * advanceMode.
     */
    private void beginGame() {
        resetTeams();
        stepIndex = 0;
        screen = -1;
        startTransition((byte) -1, (byte) 0);
    }

    /**
     * stepIndex 1 is name entry, 3 is the faction choice, and 5 returns from the faction choice to
     * name entry.
     */
    private void runSetupSteps() {
        switch (stepIndex) {
            case 0:
                // Each step sets the next stepIndex before sliding, so the slide's advanceMode
                // lands in the following case.
                stepIndex = 1;
                screen = 3;
                selectedSlot4 = 0;
                beginNameEdit();
                break;
            case 1:
                stepIndex = 2;
                startTransition((byte) -1, (byte) 2);
                break;
            case 2:
                screen = 2;
                stepIndex = 3;
                setupTeamScreen();
                break;
            case 3:
                // A confirmed faction slides on to the mission screen (MODE_LOAD).
                startTransition((byte) 6, (byte) 2);
                break;
            case 5:
                // The preview map of the faction screen is released before going back.
                releaseMission();
                screen = 3;
                stepIndex = 1;
                beginNameEdit();
                break;
        }
    }

    /**
     * Back goes from name entry to the main menu, and from the faction choice back to name entry.
     */
    private void runSetupRetry() {
        switch (stepIndex) {
            case 1:
                startTransition((byte) 3, (byte) 1);
                break;
            case 3:
                stepIndex = 5;
                startTransition((byte) -1, (byte) 2);
                break;
        }
    }

    /**
     * Multiplayer shows the map list first (screen 0), then one setup screen per player.
     */
    private void enterLoadScreen() {
        resetTeams();
        flowStep = 0;
        screen = 0;
        buildSaveList();
    }

    /**
     * flowStep 0 is the map list, 2 player 1 setup, 4 player 2 setup, 6 name entry, 7 and 8 going
     * back, and 9 returning from name entry.
     */
    private void runFlowSteps() {
        switch (flowStep) {
            case 0:
                flowStep = 1;
                startTransition((byte) -1, (byte) 0);
                break;
            case 1:
                flowStep = 2;
                screen = 1;
                selectedSlot4 = 0;
                initTeam(0);
                setupSlotScreen();
                break;
            case 2:
                flowStep = 3;
                startTransition((byte) -1, (byte) 2);
                break;
            case 3:
                flowStep = 4;
                screen = 1;
                selectedSlot4 = 1;
                initTeam(1);
                // Player 2 starts on the other faction.
                playerFactions[1] = (byte) (1 - playerFactions[0]);
                setupSlotScreen();
                break;
            case 4:
                // With both players set, the preview is freed and the chosen map starts.
                releaseMission();
                setState((byte) 8, true);
                restartLevel(false);
                break;
            case 5:
                flowStep = 6;
                screen = 3;
                beginNameEdit();
                break;
            case 6:
                flowStep = 9;
                startTransition((byte) -1, (byte) 2);
                break;
            case 7:
                flowStep = 0;
                screen = 0;
                buildSaveList();
                releaseMission();
                break;
            case 8:
                flowStep = 2;
                screen = 1;
                selectedSlot4 = 0;
                // Back from player 2 keeps player 1's choices, since initTeam is not called.
                setupSlotScreen();
                break;
            case 9:
                // Restores the screen and step saved by pushFlowState.
                screen = savedScreen;
                flowStep = savedFlowStep;
                needsUpdate = true;
                needsReload = true;
                break;
        }
    }

    private void runFlowReturn() {
        switch (flowStep) {
            case 0:
                // Back from the map list returns to the main menu.
                setState((byte) 3, true);
                break;
            case 2:
                flowStep = 7;
                startTransition((byte) -1, (byte) 1);
                break;
            case 4:
                flowStep = 8;
                startTransition((byte) -1, (byte) 2);
                break;
            case 6:
                // Back from name entry ends it like a confirm, but the edited name is not copied.
                advanceMode();
                break;
        }
    }

    /**
     * Remembers where name entry was opened from, so flowStep 9 can return there.
     */
    private void pushFlowState() {
        savedFlowStep = flowStep;
        savedScreen = screen;
        flowStep = 5;
        startTransition((byte) -1, (byte) 2);
    }

    private void buildSaveList() {
        needsUpdate = true;
        needsReload = true;
        inputMode = 1;
        // One entry per campaign map plus a final Back entry.
        initList(multiplayerLabel, campaignNames.length + 1);
        for (int i = 0; i < campaignNames.length; i++)
            setListItem(i, campaignNames[i], false);
        setListItem(campaignNames.length, backLabel, true);
    }

    private void handleSubmenuKey(int key) {
        switch (key) {
            case 0:
                scrollList(-1);
                break;
            case 1:
                scrollList(1);
                break;
            case 4:
                // Any entry but the last picks a map. Both players stay human, because inputMode
                // is 1 here.
                if (listCursor < listItems2.length - 1) {
                    computerPlayers[0] = false;
                    computerPlayers[1] = inputMode == 0;
                    currentLevel = listCursor;
                    advanceMode();
                    break;
                }
                finishMode();
                break;
            case 5:
                finishMode();
                break;
        }
    }

    private void setupSlotScreen() {
        // Map resource 6 is a small preview with one unit at row 1, column 4 showing the chosen
        // faction.
        initMission((byte) 6);
        createUnit(1, 4, 0, 0, true);

        applySlotImage();

        headerLabel = new MenuItem(playerLabel);
        headerLabel.append(selectedSlot4 + 1);
        initPulse(2, 3);
        panelCursor = 1;
        needsUpdate = true;
        needsReload = true;
    }

    private void applySlotImage() {
        Actor unit = (Player2) teams[0].units.items[0];

        unit.setLevel(playerFactions[selectedSlot4] == 0 ? imageSetA : imageSetB);
        unit.setSequence(1);
        unit.setVariant(1);
        unit.setDirBits(0, (byte) 0);
    }

    private void handleSlotKey(int key) {
        switch (key) {
            case 0:
                // Up and down wrap over three rows: 0 name, 1 faction, 2 icon.
                if (panelCursor > 0) {
                    panelCursor--;
                    break;
                }
                panelCursor = 2;
                break;
            case 1:
                if (panelCursor < 2) {
                    panelCursor++;
                    break;
                }
                panelCursor = 0;
                break;
            case 4:
                advanceMode();
                break;
            case 5:
                finishMode();
                break;
            default:
                switch (panelCursor) {
                    case 0:
                        if (key == 3) {
                            // Right on the name row opens the name editor.
                            pushFlowState();
                            break;
                        }
                        break;
                    case 1:
                        if (key == 2 || key == 3) {
                            playerFactions[selectedSlot4] = (byte) (1 - playerFactions[selectedSlot4]);
                            applySlotImage();
                            break;
                        }
                        break;
                    case 2:
                        int next = playerIcons[selectedSlot4];
                        if (key == 3) {
                            // Icons wrap both ways over choiceIcons.
                            next = next < choiceIcons.getCount() - 1 ? next + 1 : 0;
                        } else if (key == 2) {
                            next = next > 0 ? next - 1 : choiceIcons.getCount() - 1;
                        }
                        playerIcons[selectedSlot4] = (byte)next;
                        break;
                }
                break;
        }
    }

    private void drawSlotScreen(Graphics g) {
        drawBuffer(g);
        // Each section adds another -shadowOffset shift so lower sections slide further. The final
        // 3*shadowOffset undoes all three.
        g.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(15645474);
        textRenderer.drawStringAligned(g, headerLabel, 3, 3, Graphics.LEFT | Graphics.TOP);
        textRenderer.selectFont(0);
        paintCentered(g, playerNames[selectedSlot4], 12294519, 18, 23, 90, 12);
        if (panelCursor == 0) {
            arrowIcons.drawFrame(g, 2, 132, 40 + arrowPadding);
            arrowIcons.drawFrame(g, 4, 161 + arrowPadding, 23);
        }
        paintCentered(g, editLabel, panelCursor == 0 ? 15645474 : 12294519, 120, 23, 36, 20);
        g.translate(-shadowOffset, -shadowOffset + 61);
        setViewport(mapPixelWidth, mapPixelHeight, 0);
        paintBackground(g, centerOffsetX, 0);
        updateAnimations();
        paintTiles(g);
        if (panelCursor == 1) {
            arrowIcons.drawFrame(g, 3, 67 - arrowPadding, 32);
            arrowIcons.drawFrame(g, 4, 102 + arrowPadding, 32);
            arrowIcons.drawFrame(g, 1, 83, 16 - arrowPadding);
            arrowIcons.drawFrame(g, 2, 83, 50 + arrowPadding);
        }
        textBuffer.length = 0;
        textBuffer.append(factionLabel);
        textBuffer.append(playerFactions[selectedSlot4] == 0 ? defaultTeamA : defaultTeamB);
        paintCentered(g, textBuffer, panelCursor == 1 ? 15645474 : 12294519, centerX, -4, 0, 17);
        g.translate(-shadowOffset, -shadowOffset - 61);
        setViewport(144, 36, 14535850);
        paintBackground(g, 16, 156);
        choiceIcons.drawFrameCentered(g, playerIcons[selectedSlot4], centerX, 177);
        if (panelCursor == 2) {
            arrowIcons.drawFrame(g, 3, 65 - arrowPadding, 172);
            arrowIcons.drawFrame(g, 4, 104 + arrowPadding, 172);
            arrowIcons.drawFrame(g, 1, 83, 154 - arrowPadding);
        }
        paintCentered(g, iconLabel, panelCursor == 2 ? 15645474 : 12294519, 10, 146, 0, 20);
        g.translate(shadowOffset * 3, shadowOffset * 3);
    }

    private void setupTeamScreen() {
        menuRow = 0;
        playerIcons[0] = 0;
        subCursor = 0;
        blinkIndex = 0;
        initPulse(2, 3);
        // Map 5 shows four units per side: team 0 in column 2 and team 1 in column 6, rows 0 to 3.
        initMission((byte) 5);
        effectsActive = true;
        for (int i = 0; i < 4; i++) {
            createUnit(i, 2, 0, 0, true);
            createUnit(i, 6, 1, 0, true);
            teams[0].getUnit(i).setVariant(3);
            teams[1].getUnit(i).setVariant(2);
        }
        randomizeSlots();
        needsUpdate = true;
        needsReload = true;
    }

    private void handleTeamKey(int key) {
        switch (key) {
            case 0:
            case 1:
                subCursor = 1 - subCursor;
                break;
            case 2:
            case 3:
                if (subCursor == 0) {
                    // Left or right on the top row switches faction. The box blink restarts and
                    // the animations are reassigned.
                    menuRow = 1 - menuRow;
                    blinkIndex = 0;
                    randomizeSlots();
                } else {
                    byte next = playerIcons[0];
                    if (key == 2) {
                        next = next > 0 ? (byte)(next - 1) : (byte)(choiceIcons.getCount() - 1);
                    } else {
                        next = next < choiceIcons.getCount() - 1 ? (byte)(next + 1) : 0;
                    }
                    playerIcons[0] = next;
                }
                break;
            case 4:
                inputMode = 0;
                computerPlayers[0] = false;
                computerPlayers[1] = true;
                // The human is team 0 with the chosen faction. The computer is team 1 with the
                // other faction and that faction's default name.
                playerFactions[0] = (byte) menuRow;
                playerFactions[1] = (byte) (1 - menuRow);
                playerIcons[1] = 1;
                playerNames[1] = menuRow == 0 ? defaultTeamB : defaultTeamA;
                advanceMode();
                return;
            case 5:
                finishMode();
                return;
        }
    }

    private void randomizeSlots() {
        for (int i = 0; i < 4; i++) {
            // The chosen faction plays sequence 3 and the other side sequence 1. A random
            // frameTick of 0 or 1 keeps them out of step.
            teams[menuRow].getUnit(i).setSequence(3);
            teams[menuRow].getUnit(i).frameTick = (byte) randomIndex(2);
            teams[1 - menuRow].getUnit(i).setSequence(1);
            teams[1 - menuRow].getUnit(i).frameTick = (byte) randomIndex(2);
        }
    }

    private void drawTeamScreen(Graphics g) {
        drawBuffer(g);
        g.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(15645474);
        textRenderer.drawStringAligned(g, chooseCampaignLabel, 3, 3, Graphics.LEFT | Graphics.TOP);
        textRenderer.selectFont(0);
        g.translate(-shadowOffset, -shadowOffset + 22);
        setViewport(mapPixelWidth, mapPixelHeight, 0);
        paintBackground(g, centerOffsetX, 0);
        for (int i = 0; i < 4; i++) {
            Actor unit = teams[menuRow].getUnit(i);
            // A burst is spawned whenever a chosen-side unit shows frame 1 at tick 0.
            if (unit.sprite.getFrame() == 1 && unit.frameTick == 0) {
                addBurstEffect(unit.posX, unit.posY, menuRow == 0 ? 3 : 2);
            }
        }
        updateAnimations();
        updateEffects();
        paintTiles(g);
        g.translate(-shadowOffset, -shadowOffset - 22);
        int bgColor = 12294519;
        // blinkIndex resets on a faction change. The box flashes once through the blink colours
        // and then keeps the default fill.
        if (blinkIndex < blinkColors.length - 1) {
            blinkIndex++;
            bgColor = blinkColors[blinkIndex];
        }
        setViewport(108, 40, bgColor);
        paintBackground(g, (screenWidth - 108) >> 1, 154);
        g.setColor(16711680);
        if (subCursor == 0) {
            g.fillRect(34, 154, 108, 12);
            arrowIcons.drawFrame(g, 3, 36 - arrowPadding, 154);
            arrowIcons.drawFrame(g, 4, 133 + arrowPadding, 154);
        } else {
            g.fillRect(34, 166, 108, 28);
            arrowIcons.drawFrame(g, 3, 36 - arrowPadding, 174);
            arrowIcons.drawFrame(g, 4, 133 + arrowPadding, 174);
        }
        tickPulse();
        textRenderer.drawStringAligned(g, factionItems[menuRow], centerX, 155, Graphics.HCENTER | Graphics.TOP);
        choiceIcons.drawFrame(g, playerIcons[0], 76, 168);
        g.translate(shadowOffset * 3, shadowOffset * 3);
    }

    /**
     * The name is copied into a 12-character buffer padded with '_'. The cursor starts on the done
     * key. editCursor is the last filled position, -1 for an empty name.
     */
    private void beginNameEdit() {
        editBuffer = new MenuItem(playerNames[selectedSlot4]);
        // pad the name to 12 characters with placeholders
        for (int i = editBuffer.length; i < 12; i++) {
            editBuffer.append('_');
        }
        keyRow = 7;
        keyColumn = 10;
        charsetLength = charset.length();
        editCursor = playerNames[selectedSlot4].length - 1;
        blinkIndex = 0;
        needsUpdate = true;
        needsReload = true;
    }

    private void handleNameKey(int key) {
        switch (key) {
            case 0:
                keyRow--;
                break;
            case 1:
                keyRow++;
                break;
            case 2:
                keyColumn--;
                break;
            case 3:
                keyColumn++;
                break;
            case 4:
                // the on-screen keyboard is 11 keys wide; row 7 holds delete (column 9) and done (column 10)
                int index = (keyRow * 11) + keyColumn;
                if (index < charsetLength && editCursor < 12) {
                    if (editCursor < 11) {
                        editCursor++;
                    }
                    editBuffer.text[editCursor] = charset.charAt(index);
                    break;
                } else if (keyRow == 7 && keyColumn == 10) {
                    MenuItem name = playerNames[selectedSlot4];
                    name.length = 0;
                    for (int i = 0; i < editBuffer.length; i++) {
                        if (editBuffer.text[i] != '_')
                            name.append(editBuffer.text[i]);
                    }
                    advanceMode();
                    break;
                } else if (keyRow == 7 && keyColumn == 9 && editCursor >= 0) {
                    editBuffer.text[editCursor--] = '_';
                    break;
                }
                break;
            case 5:
                finishMode();
                break;
        }
        if (keyColumn < 0) {
            keyColumn = 0;
        } else if (keyColumn > 10) {
            keyColumn = 10;
        }
        if (keyRow < 0) {
            keyRow = 0;
        } else if (keyRow > 7) {
            keyRow = 7;
        }
    }

    private void drawNameEdit(Graphics g) {
        drawBuffer(g);
        g.translate(-shadowOffset, -shadowOffset);
        setViewport(144, 36, 14535850);
        paintBackground(g, 15, 20);
        paintCentered(g, insertNameLabel, 13087386, 10, 10, 90, 12);
        g.translate(21, 33);
        g.setColor(blinkColors[blinkIndex]);
        g.fillRect((editCursor + 1 < 11 ? editCursor + 1 : 11) * 11, 2, 11, 12);
        g.translate(5, 0);
        textBuffer.length = 1;
        textRenderer.selectFont(0);
        for (int i = 0; i < editBuffer.length; i++) {
            textBuffer.text[0] = editBuffer.text[i];
            textRenderer.drawStringAligned(g, textBuffer, i * 11, 0, Graphics.HCENTER | Graphics.TOP);
        }
        g.translate(-5, 0);
        g.translate(-21, -33);
        g.translate(-shadowOffset, -shadowOffset);
        setViewport(144, 108, 14535850);
        paintBackground(g, 15, 80);
        paintCentered(g, lettersLabel, 13087386, 10, 70, 90, 12);
        blinkIndex++;
        if (blinkIndex == blinkColors.length) {
            blinkIndex = 0;
        }
        g.translate(21, 88);
        g.setColor(blinkColors[blinkIndex]);
        g.fillRect(keyColumn * 12, keyRow * 12, 12, 12);
        g.translate(6, 1);
        textRenderer.selectFont(0);
        textBuffer.length = 1;
        for (int i2 = 0; i2 < charsetLength; i2++) {
            int y = i2 / 11;
            int x = i2 % 11;
            textBuffer.text[0] = charset.charAt(i2);
            textRenderer.drawStringAligned(g, textBuffer, x * 12, y * 12, Graphics.HCENTER | Graphics.TOP);
        }
        g.translate(-6, -1);
        arrowIcons.drawFrame(g, 3, 110, 85);
        arrowIcons.drawFrame(g, 2, 121, 86);
        g.translate(-21, -88);
        g.translate(shadowOffset << 1, shadowOffset << 1);
    }

    private void beginReview() {
        currentSlotNames = levelGrid[menuRow];
        currentSlotFlags = missionFlags[menuRow];

        headerLabel = new MenuItem(playerNames[0]);
        headerLabel.append(", ");
        headerLabel.append(menuRow == 0 ? defaultTeamA : defaultTeamB);
        headerLabel.append(hqLabel);

        currentLevel = countActiveTeams();
        if (currentLevel == 5)
            currentLevel--;

        resetBusyState();
        listState = 0;
        initPulse(2, 3);
        blinkIndex = 0;
        needsUpdate = true;
        needsReload = true;
    }

    private void openActionMenu() {
        setListItems(playerNames[0], missionMenuItems);

        if (missionProgress[currentLevel] == -1) {
            itemVisible[0] = false;
            listCursor = 1;
        }

        needsReload = false;
        listState = (byte) 2;
    }

    private void handleListKey(int key) {
        switch (listState) {
            case 0:
                switch (key) {
                    case 1:
                        if (missionProgress[currentLevel] != -1) {
                            showSingleItem(actionMenus[menuRow][currentLevel], (byte) 3, false);
                            listState = 1;
                        }
                        break;
                    case 2:
                        if (currentLevel > 0) {
                            currentLevel--;
                        }
                        break;
                    case 3:
                        if (currentLevel < 4) {
                            currentLevel++;
                        }
                        break;
                    case 4:
                        openActionMenu();
                        break;
                    case 5:
                        returnToOptions = false;
                        setListItems(reallyExitLabel, noYesItems);
                        listState = 3;
                        break;
                }
                return;
            case 1:
                listState = 0;
                needsReload = true;
                busy2 = false;
                break;
            case 2:
                switch (key) {
                    case 0:
                        scrollList(-1);
                        return;
                    case 1:
                        scrollList(1);
                        return;
                    case 4:
                        switch (listCursor) {
                            case 0:
                                setState((byte) 8, true);
                                restartLevel(false);
                                return;
                            case 1:
                                listState = 0;
                                needsReload = true;
                                return;
                            case 2:
                            case 3:
                                startTransition((byte) 9, (byte) 0);
                                pendingState = 6;
                                pendingAction = false;
                                isLoadMode = listCursor == 3;
                                return;
                            case 4:
                                returnToOptions = true;
                                setListItems(reallyExitLabel, noYesItems);
                                listState = 3;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                switch (key) {
                    case 0:
                        scrollList(-1);
                        return;
                    case 1:
                        scrollList(1);
                        return;
                    case 4:
                        if (listCursor == 1) {
                            startTransition((byte) 3, (byte) 1);
                            return;
                        } else if (returnToOptions) {
                            openActionMenu();
                            return;
                        } else {
                            needsReload = true;
                            listState = 0;
                            return;
                        }
                    default:
                    return;
                }
        }
    }

    // Mission selection screen: map image with a blinking marker, mission name and navigation arrows.
    private void drawMissionScreen(Graphics graphics) {
        byte mission = currentSlotFlags[currentLevel];

        drawBuffer(graphics);

        graphics.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(BACKGROUND_COLOR);
        textRenderer.drawStringAligned(graphics, headerLabel, 3, 3, Graphics.TOP|Graphics.LEFT);
        textRenderer.selectFont(colorBlack);
        graphics.translate(-shadowOffset, -shadowOffset);

        int iconWidth = playerImage.getWidth();
        int iconHeight = playerImage.getHeight();
        int iconX = centerX - (iconWidth >> 1);
        int iconY = 34;

        setViewport(iconWidth, iconHeight, 0);
        paintBackground(graphics, iconX, iconY);
        graphics.drawImage(playerImage, iconX, iconY, Graphics.TOP|Graphics.LEFT);

        byte mapLoc = missionProgress[currentLevel];
        if (mapLoc != -1) {
            blinkIndex ++;
            if (blinkIndex == blinkColors.length){
                blinkIndex = 0;
            }
            graphics.setColor(blinkColors[blinkIndex]);
            graphics.fillRect(iconX + cellCols[mission] * 4, iconY + cellRows[mission] * 4, 4, 4);
        }

        if (mapLoc != 0) {
            paintCentered(graphics, mapLoc == -1 ? lockedLabel : completedLabel, colorText, centerX, iconY + (playerImage.getHeight() >> 1), -1, Graphics.TOP|Graphics.HCENTER);
        }

        paintCentered(graphics, cyrenLabel, colorText, centerX, 29, -1, Graphics.TOP|Graphics.HCENTER);
        graphics.translate(-shadowOffset, -shadowOffset);

        setViewport(126, 32, colorText);
        paintBackground(graphics, 25, 158);
        graphics.setColor(colorLine);
        graphics.fillRect(25, 158 + 12, 126, 1);
        graphics.fillRect(25, 158 + 12 + 10, 126, 1);

        textRenderer.drawStringAligned(graphics, currentSlotNames[currentLevel], centerX, 159, Graphics.TOP|Graphics.HCENTER);
        if (missionProgress[currentLevel] != -1) {
            fontRenderer.drawText(graphics, levelItems[mission], centerX, 172, Graphics.TOP|Graphics.HCENTER);
            fontRenderer.drawText(graphics, readBriefingLabel, centerX, 172 + 10, Graphics.TOP|Graphics.HCENTER);
        } else {
            fontRenderer.drawText(graphics, lockedLabel, centerX, 172, Graphics.TOP|Graphics.HCENTER);
            fontRenderer.drawText(graphics, lockedLabel, centerX, 172 + 10, Graphics.TOP|Graphics.HCENTER);
        }

        graphics.translate(3 * shadowOffset, 3 * shadowOffset);
        switch (listState) {
            case 0: {
                if (shadowOffset == 0) {
                    if (currentLevel > 0) {
                        arrowIcons.drawFrame(graphics, 3, 27 - arrowPadding, 170);
                    }

                    if (currentLevel < 4) {
                        arrowIcons.drawFrame(graphics, 4, 142 + arrowPadding, 170);
                    }

                    if (missionProgress[currentLevel] != -1) {
                        arrowIcons.drawFrame(graphics, 2, 84, 192 + arrowPadding);
                        return;
                    }
                }
            }
            break;

            case 1: {
                paintPanel(graphics);
            }
            return;

            case 2:
            case 3: {
                drawList(graphics);
            }
            break;

            default:
                break;
        }
    }

    private void resetHeader() {
        headerLabel = null;
        clearItems();
    }

    private void showRestartMenu() {
        needsUpdate = true;
        needsReload = true;
        initList(optionsLabel, 5);
        layoutOptions();
    }

    private void handleOptionKey(int i) {
        boolean flag = false;
        switch (i) {
            case 0:
                scrollList(-1);
                break;
            case 1:
                scrollList(1);
                break;

            case 3:
            case 4:
            case 2:
                switch (listCursor) {
                    case 0:
                        musicEnabled = !musicEnabled;
                        flag = true;
                        break;
                    case 1:
                        vibraEnabled = !vibraEnabled;
                        flag = true;
                        break;
                    case 2:
                        slidingScreen = !slidingScreen;
                        flag = true;
                        break;
                    case 3:
                        if(i == 2) {
                            bonusLevel--;
                        }
                        else {
                            bonusLevel++;
                        }
                        flag = true;
                        break;
                    case 4:
                        if(i == 4) {
                            saveOptions();
                            setState(MODE_ATTACK, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                saveOptions();
                setState(MODE_ATTACK, true);
                break;
            default:
                break;
        }
        if (flag) {
            layoutOptions();
        }
    }

    private void layoutOptions() {
        if (bonusLevel < 0) bonusLevel = 3;
        else if(bonusLevel > 3) bonusLevel = 0;

        textBuffer.length = 0;
        textBuffer.append(soundsLabel);
        textBuffer.append(musicEnabled ? onLabel : offLabel);
        setListItem(0, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(vibraLabel);
        textBuffer.append(vibraEnabled ? onLabel : offLabel);
        setListItem(1, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(slidingScreenLabel);
        textBuffer.append(slidingScreen ? onLabel : offLabel);
        setListItem(2, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(levelLabel);
        textBuffer.append(difficultyNames[bonusLevel]);
        setListItem(3, textBuffer, false);
        setListItem(4, backLabel, true);
    }

    private void loadIntro() {
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/res0.dat"));
            introImages = new Image[1];
            introImages[0] = readImage(dataStream);
        } catch(Exception ex) {

        }
        introIndex = 0;
        introStartTime = System.currentTimeMillis();
        setCompactMode(true);
    }

    private void drawIntro(Graphics graphics) {

        if(introIndex < introImages.length) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(introImages[introIndex], centerX, centerY, Graphics.VCENTER + Graphics.HCENTER);
        }
        else {
            try
            {
                startStory(readImage(dataStream), readBytes(dataStream), readItems(dataStream), (byte) 2);
            }
            catch(IOException exception) { }
        }

        if(System.currentTimeMillis() - introStartTime > 4000L) {
            introStartTime = System.currentTimeMillis();
            introIndex++;
        }
    }

    private void advanceIntro() {
        introStartTime = System.currentTimeMillis();
        introIndex++;

        if(introIndex == introImages.length) {
            try
            {
                startStory(readImage(dataStream), readBytes(dataStream), readItems(dataStream), (byte) 2);
            }
            catch(IOException exception) { }
        }
    }

    private void startStory(Image image, byte frames[], MenuItem lines[], byte nextState) {
        storyImage = image;
        storyPlaybackFrames = frames;
        storyLines = lines;

        storyIndex = 0;

        storyStartTime = System.currentTimeMillis();
        storyNextState = nextState;
        setState(MODE_MENU, true);
        setCompactMode(true);
    }

    private void drawStory(Graphics graphics) {
        if(storyIndex < storyLines.length) {
            graphics.setColor(colorBlack);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int framePageStart = 0;
            int centeredY;
            byte pageIndex = storyPlaybackFrames[storyIndex];
            if(pageIndex != -1)
            {
                framePageStart = (canvasHeight - 220) >> 1;
                graphics.translate(0, framePageStart);
            }
            if(pageIndex != -1) {
                int iconLeft = screenWidth - 166 >> 1;
                graphics.setClip(iconLeft, 15, 166, 86);
                graphics.drawImage(storyImage, iconLeft, 15 - pageIndex * 86, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                centeredY = 107;
            }
            else {
                int singleLineHeight = textRenderer.measureWrappedHeight(storyLines[storyIndex], screenWidth);
                centeredY = (screenHeight - singleLineHeight) >> 1;
            }
            textRenderer.selectFont(16777215);
            textRenderer.drawLinesAligned(graphics, storyLines[storyIndex], centerX, centeredY, Graphics.TOP|Graphics.HCENTER);
            textRenderer.selectFont(colorBlack);
            if(pageIndex != -1) {
                framePageStart = (canvasHeight - 220) >> 1;
                graphics.translate(0, -framePageStart);
            }
        }
        else {
            startTransition(storyNextState, (byte) 0);
        }
        textRenderer.selectFont(16777215);
        textRenderer.drawStringAligned(graphics, skipLabel, canvasWidth - textRenderer.measureWidth(skipLabel) - 3, canvasHeight - textRenderer.getLineHeight() - 20, 20);
        textRenderer.selectFont(colorBlack);
        if(System.currentTimeMillis() - storyStartTime > 10000L)
        {
            storyStartTime = System.currentTimeMillis();
            storyIndex++;
        }
    }

    private void advanceStory(int keyCode) {
        if(keyCode == 5)
        {
            startTransition(storyNextState, (byte) 0);
        }
        else
        {
            storyStartTime = System.currentTimeMillis();
            storyIndex++;
            if(storyIndex == storyLines.length) {
                startTransition(storyNextState, (byte) 0);
            }
        }
    }

    private void resetStory() {
        storyImage = null;
        storyPlaybackFrames = null;
        storyLines = null;
    }


    private void initSlots() {
        needsUpdate = true;
        needsReload = true;
        slotMode = 0;
        slotTitles = new MenuItem[slotCount];
        slotScoreBytes = new byte[slotCount];
        slotLevels = new byte[slotCount];
        slotKinds = new byte[slotCount];
        slotSubKinds = new byte[slotCount];
        slotIndexes = new byte[slotCount];
        slotTimes = new long[slotCount];
        slotCalendar = Calendar.getInstance();
        slotDate = new Date();
        selectedSlot3 = 0;

        for(int i = 0; i < slotCount; i++) {
            loadSlot(i, true);
        }
    }

    private void handleSaveSlotKey(int keyCode) {
        switch (slotMode) {
            case 0: {
                switch (keyCode) {
                    case 0:
                        if(selectedSlot3 > 0) {
                            selectedSlot3--;
                        }
                        else {
                            selectedSlot3 = slotCount - 1;
                        }

                        break;
                    case 1:
                        if(selectedSlot3 < slotCount - 1) {
                            selectedSlot3++;
                        }
                        else {
                            selectedSlot3 = 0;
                        }
                        break;
                    case 4:
                        if(isLoadMode) {
                            if (slotTimes[selectedSlot3] != -1L) {
                                slotMode = 2;
                                setListItems(reallyLoadLabel, noYesItems);
                            }
                            else {
                                vibrate2(10);
                            }
                        }
                        else if (slotTimes[selectedSlot3] != -1L) {
                            slotMode = 1;
                            setListItems(overwriteLabel, noYesItems);
                        } else {
                            openSlot();
                        }
                        break;
                    case 5:
                        if(pendingAction) {
                            leaveState();
                            mode = MODE_BUILD;
                            onReturn(true);
                            active = true;
                        }
                        else if(pendingState == MODE_ATTACK) {
                            startTransition(MODE_ATTACK, (byte) 1);
                        }
                        else {
                            startTransition(MODE_LOAD, (byte) 2);
                        }
                        break;
                    default:
                        break;
                }

                break;
            }
            case 1:
            case 2:
                switch (keyCode) {
                    case 0:
                        scrollList(-1);
                        break;
                    case 1:
                        scrollList(1);
                        break;
                    case 4:
                        if (slotMode == 1) {
                            if (listCursor == 1) {
                                openSlot();
                            } else {
                                slotMode = 0;
                            }
                        } else if(listCursor == 1) {
                            if (pendingAction) {
                                mode = MODE_BUILD;
                                leaveState();
                                mode = MODE_CAPTURE;
                            }
                            if (!loadSlot(selectedSlot3, false)) {
                                setListItems(loadedLabel, okItems);
                                slotMode = 4;
                            }
                        } else {
                            slotMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3: {
                if (keyCode == 4) {
                    slotMode = 0;
                    loadSlot(selectedSlot3, true);
                }
            }
            break;
            case 4: {
                if (keyCode == 4) {
                    startTransition(MODE_LOAD, (byte) 2);
                }
            }
            break;
            default:
                break;
        }
    }

    private void drawSlots(Graphics graphics) {
        drawBuffer(graphics);
        graphics.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(BACKGROUND_COLOR);
        textRenderer.drawStringAligned(graphics, isLoadMode ? loadTitle : saveLabel, 3, 3, Graphics.TOP|Graphics.LEFT);
        textRenderer.selectFont(colorBlack);
        int spacing = 30;

        for(int i = 0; i < slotCount; ++i) {
            graphics.translate(-shadowOffset, -shadowOffset);
            drawSlot(graphics, i, 16, spacing);
            spacing += 60;
        }

        graphics.translate(shadowOffset * (slotCount + 1), shadowOffset * (slotCount + 1));
        if(slotMode != 0) {
            drawList(graphics);
        }
    }

    private void drawSlot(Graphics graphics, int slotIndex, int x, int y) {
        graphics.translate(x, y);
        setViewport(144, 40, slotIndex == selectedSlot3 ? BACKGROUND_COLOR : colorText);
        paintBackground(graphics, 0, 0);
        if(slotTimes[slotIndex] != -1L) {
            slotDate.setTime(slotTimes[slotIndex]);
            slotCalendar.setTime(slotDate);
            textBuffer.length = 0;
            textBuffer.append(slotCalendar.get(5));
            textBuffer.append('/');
            textBuffer.append(slotCalendar.get(2) + 1);
            textBuffer.append('/');
            textBuffer.append(slotCalendar.get(1));
            textBuffer.append(' ');
            textBuffer.append(slotCalendar.get(11));
            textBuffer.append(':');
            textBuffer.append(slotCalendar.get(12));
            textBuffer.append(':');
            textBuffer.append(slotCalendar.get(13));
            int dateWidth = fontRenderer.measureWidth(textBuffer);
            fontRenderer.drawText(graphics, textBuffer, 142 - dateWidth, 1, 20);
            graphics.setColor(colorLine);
            graphics.fillRect(0, 9, 144, 1);
            graphics.fillRect(0, 23, 144, 1);
            switch (slotKinds[slotIndex]) {
                case 0: {
                    MenuItem teamName = slotSubKinds[slotIndex] == 0 ? defaultTeamA : defaultTeamB;
                    if (slotIndexes[slotIndex] == -1) {
                        textBuffer.length = 0;
                        textBuffer.append(teamName);
                        textBuffer.append(hqLabel);
                        textRenderer.drawString(graphics, textBuffer, 2, 11);
                    } else
                        textRenderer.drawString(graphics, levelGrid[slotSubKinds[slotIndex]][slotIndexes[slotIndex]], 2, 11);
                    textBuffer.length = 0;
                    textBuffer.append(slotTitles[slotIndex]);

                    textBuffer.append(", ");

                    textBuffer.append(teamName);
                    fontRenderer.drawText(graphics, textBuffer, 2, 25, 20);
                    textBuffer.length = 0;
                    textBuffer.append(levelPrefix);
                    textBuffer.append(slotLevels[slotIndex]);
                    fontRenderer.drawText(graphics, textBuffer, 2, 32, 20);
                    graphics.setColor(colorLine);
                    graphics.fillRect(119, 15, 25, 1);
                    graphics.fillRect(119, 16, 1, 24);
                    choiceIcons.drawFrame(graphics, slotScoreBytes[slotIndex], 120, 16);
                    break;
                }
                case 1: {
                    textRenderer.drawStringAligned(graphics, slotTitles[slotIndex], 72, 11, Graphics.TOP|Graphics.HCENTER);
                    fontRenderer.drawText(graphics, campaignNames[slotIndexes[slotIndex]], 2, 25, 20);
                    fontRenderer.drawText(graphics, multiplayerLabel, 2, 32, 20);
                    break;
                }
                default:
                    break;
            }
        }
        else {
            textRenderer.drawStringAligned(graphics, emptyLabel, 72, 14, Graphics.TOP|Graphics.HCENTER);
        }
        textBuffer.length = 0;
        textBuffer.append(slotLabel);
        textBuffer.append(slotIndex + 1);
        paintCentered(graphics, textBuffer, 14535850, -6, -6, 36, 12);
        graphics.translate(-x, -y);
    }

    private void clearSlots() {
        slotTitles = null;
        slotScoreBytes = null;
        slotLevels = null;
        slotKinds = null;
        slotSubKinds = null;
        slotIndexes = null;
        slotTimes = null;
        slotCalendar = null;
        slotDate = null;
    }

    private void openSlot() {
        // pendingAction is true when saving from inside a mission; the map state is then written
        // as well.
        byte result = saveSlot(selectedSlot3, pendingAction);
        setListItems(saveResultLabels[result], okItems);
        slotMode = 3;
        if(result == 2) {
            // After a general save error the slot's store is deleted, so the slot reads as empty
            // afterwards.
            deleteRecord(new StringBuffer().append("G_AC.Slot").append(selectedSlot3).toString());
        }
    }

    public final void saveOptions() {
        try
        {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            DataOutputStream outputStream;
            (outputStream = new DataOutputStream(byteArrayOut)).writeBoolean(musicEnabled);
            outputStream.writeBoolean(vibraEnabled);
            outputStream.writeBoolean(slidingScreen);
            outputStream.writeByte(bonusLevel);
            writeRecord("G_AC.Cfg", byteArrayOut.toByteArray());
            outputStream.close();
        }
        catch(Exception exception)
        {
        }
    }


    private static void loadOptions()
    {
        try
        {
            RecordStore recordstore;
            RecordEnumeration recordenumeration;
            // The config layout is music, vibra and sliding screen as booleans, then the
            // difficulty byte. Only the first record is read.
            int i = (recordenumeration = (recordstore = RecordStore.openRecordStore("G_AC.Cfg", false)).enumerateRecords(null, null, false)).nextRecordId();
            recordenumeration.destroy();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(i)));
            configMissing = false;

            musicEnabled = datainputstream.readBoolean();

            vibraEnabled = datainputstream.readBoolean();
            slidingScreen = datainputstream.readBoolean();
            bonusLevel = datainputstream.readByte();
            datainputstream.close();
            recordstore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException _ex)
        {
            // No config store means a first run. Defaults are used, and configMissing makes the
            // main menu offer the tutorial once.
            configMissing = true;

            musicEnabled = true;
            vibraEnabled = true;
            slidingScreen = true;
            // Difficulty 1 is "Normal" in difficultyNames.
            bonusLevel = 1;
        }
        catch(Exception exception)
        {
        }
    }

    // Returns 0 on success, 1 when the record store is full, 2 on any other failure.
    private byte saveSlot(int slot, boolean save) {

        // 0 means saved, 1 means the store is full, 2 means any other error. saveResultLabels is
        // indexed by this value.
        byte returnCode = 0;

        try
        {
            ByteArrayOutputStream byteArrayOut;
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream((byteArrayOut = new ByteArrayOutputStream()))).writeLong(System.currentTimeMillis());
            // The record layout after the save time is: inputMode, mission or -1, the in-game flag
            // and the title. Single player adds icon, missions won and faction row. Team data
            // follows, then the full map state when saving in a mission. loadSlot reads the same
            // order.
            dataStream.writeByte(inputMode);
            // -1 marks a save made at HQ rather than inside a mission. drawSlot then shows the HQ
            // label instead of a mission name.
            dataStream.writeByte(save ?currentLevel : -1);
            dataStream.writeBoolean(save);
            if(inputMode == 0)
            {
                playerNames[0].save(dataStream);

                dataStream.writeByte(playerIcons[0]);
                // countActiveTeams counts missions won, so this byte becomes the "Missions
                // completed" figure in the slot list.
                dataStream.writeByte(countActiveTeams());
                dataStream.writeByte(menuRow);
            } else
            {
                // Multiplayer saves use both names joined by " Vs " as the slot title.
                MenuItem label2;
                (label2 = new MenuItem(playerNames[0])).append(" Vs ");
                label2.append(playerNames[1]);
                label2.save(dataStream);
            }

            saveTeams(dataStream);

            if(save) saveState(dataStream);

            // Each slot is its own record store, named "G_AC.Slot" plus the slot number, e.g.
            // "G_AC.Slot0".
            writeRecord(new StringBuffer().append("G_AC.Slot").append(slot).toString(), byteArrayOut.toByteArray());

            dataStream.close();
        }
        catch(RecordStoreFullException _ex)
        {
            // RecordStoreFullException is caught before the general handler, so a full store is
            // told apart from other failures.
            returnCode = 1;
        }
        catch(Exception exception)
        {
            returnCode = 2;
        }

        return returnCode;
    }

    /**
     * arg true reads only the header fields for the slot list. false also restores team data and,
     * for an in-game save, switches to MODE_BUILD and restores the map. Returns the saved in-game
     * flag, or false if it was never read.
     */
    private boolean loadSlot(int recordId, boolean arg)
    {
        boolean arg1 = false;
        try
        {
            RecordStore recordstore;
            RecordEnumeration recordenumeration;
            // writeRecord leaves one record per store, so the first id of an unordered enumeration
            // is the save.
            int i = (recordenumeration = (recordstore = RecordStore.openRecordStore(new StringBuffer().append("G_AC.Slot").append(recordId).toString(), false)).enumerateRecords(null, null, false)).nextRecordId();
            recordenumeration.destroy();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(i)));
            slotTimes[recordId] = datainputstream.readLong();


            // These three fields mirror saveSlot: inputMode, mission or -1, and the in-game flag.
            slotKinds[recordId] = datainputstream.readByte();
            slotIndexes[recordId] = datainputstream.readByte();
            arg1 = datainputstream.readBoolean();
            slotTitles[recordId] = new MenuItem(datainputstream);
            if(slotKinds[recordId] == 0) {
                // Only single-player saves carry the icon, the missions-won count and the faction
                // row.
                slotScoreBytes[recordId] = datainputstream.readByte();
                slotLevels[recordId] = datainputstream.readByte();
                slotSubKinds[recordId] = datainputstream.readByte();
            }
            if(!arg) {
                loadTeams(datainputstream);
                if(arg1) {
                    // setState must run before loadState, because it calls initGame, which builds
                    // the lists and objects that loadState fills.
                    setState(MODE_BUILD, true);
                    loadState(datainputstream);
                }
            }
            datainputstream.close();
            recordstore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException _ex) {
            // A missing store marks the slot empty. loadSlot sets the -1 marker only here; every
            // other check relies on it.
            slotTimes[recordId] = -1L;
        }
        catch(Exception exception) {
        }
        return arg1;
    }

    /**
     * For a store that does not exist, openRecordStore throws and the error is ignored, so nothing
     * is deleted.
     */
    private static void deleteRecord(String recordName) {
        try {
            RecordStore recordstore;
            (recordstore = RecordStore.openRecordStore(recordName, false)).closeRecordStore();
            RecordStore.deleteRecordStore(recordName);
        }
        catch(Exception exception) { }
    }

    // Replaces the store's content with a single record holding the given data.
    private void writeRecord(String recordName, byte data[]) throws RecordStoreException {
        // Free space plus the store's current size is the limit, because the old record is deleted
        // before the new one is written.
        RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
        if (data.length > recordstore.getSizeAvailable() + recordstore.getSize()) {
            int records = recordstore.getNumRecords();
            recordstore.closeRecordStore();
            // A store that was created just now and is still empty is removed again. loadSlot
            // marks a slot empty only when its store is missing.
            if (records == 0) {
                deleteRecord(recordName);
            }
            throw new RecordStoreFullException();
        } else {
            // The whole store is replaced so it ends with exactly one record. After the recreate
            // the enumeration is normally empty and addRecord runs.
            if (recordstore.getNumRecords() > 0) {
                recordstore.closeRecordStore();
                deleteRecord(recordName);
                recordstore = RecordStore.openRecordStore(recordName, true);
            }
            RecordEnumeration recordenumeration;
            if ((recordenumeration = recordstore.enumerateRecords(null, null, false)).hasNextElement()) {
                int i = recordenumeration.nextRecordId();
                recordstore.setRecord(i, data, 0, data.length);
            } else {
                recordstore.addRecord(data, 0, data.length);
            }
            recordstore.closeRecordStore();
        }
    }

    private void loadMinimap() {
        try {
            DataInputStream stream = openResource(1, this);
            minimapImage = readImage(stream);
            stream.close();
        }
        catch(Exception exception)
        {
        }
        needsReload = true;
    }


    private void onMenuAction(int action) {
        if (action == 5) {
            startTransition(MODE_ATTACK, (byte) 1);
        }
    }

    // Key guide screen: key image with labels around it and a help text below.
    private void drawHelp(Graphics graphics) {
        drawBuffer(graphics);
        graphics.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(BACKGROUND_COLOR);
        textRenderer.drawStringAligned(graphics, keysLabel, 3, 3, Graphics.TOP | Graphics.LEFT);
        textRenderer.selectFont(colorBlack);

        graphics.translate(-shadowOffset, -shadowOffset);
        int panelX = centerX - 72;
        int panelY = 30;
        int panelW = 72 * 2;
        int panelH = 76 * 2;
        setViewport(panelW, panelH, colorText);
        paintBackground(graphics, panelX, panelY);

        int imgParamX = (screenWidth - minimapImage.getWidth()) >> 1;
        int imagY = panelY + fontRenderer.measureHeight(moveCursorLabel) + 5;
        graphics.translate(imgParamX, imagY);
        graphics.drawImage(minimapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawAligned(graphics, selectLabel,    5, 0, 2);
        drawAligned(graphics, moveCursorLabel,    29, 0, 0);
        drawAligned(graphics, backPauseLabel,    58, 1, 3);

        drawAligned(graphics, nextSoldierLabel,    6, 83, 2);
        drawAligned(graphics, nextTurnLabel, 29, 83, 1);
        drawAligned(graphics, teamMenuLabel,     58, 83, 3);
        graphics.translate(-imgParamX, -imagY);
        int textY = panelY;
        int textX = panelX + 4;
        textY += scrollY;
        textY -= fontRenderer.measureHeight(helpLabel) + 2;
        fontRenderer.drawLines(graphics, helpLabel, textX, textY, 20);
        graphics.translate(shadowOffset << 1, shadowOffset << 1);
    }

    /** Draws a multi-line MenuItem next to (x, y). align: 0 above the point, 1 below it, 2 to its left, 3 to its right. */
    private void drawAligned(Graphics graphics, MenuItem text, int x, int y, int align) {
        int textWidth = fontRenderer.maxLineWidth(text);
        int textHeight = fontRenderer.measureHeight(text);
        switch (align)
        {
            default:
                break;
            case 0:
                fontRenderer.drawLines(graphics, text, x, y - textHeight - 3, 17);
                break;

            case 1:
                fontRenderer.drawLines(graphics, text, x, y + 3, 17);
                break;

            case 2:
                fontRenderer.drawLines(graphics, text, x - (textWidth >> 1) - 3, y - (textHeight >> 1), 17);
                break;

            case 3:
                fontRenderer.drawLines(graphics, text, x + (textWidth >> 1) + 3, y - (textHeight >> 1), 17);
                break;
        }
    }

    private void loadCredits() {
        try {
            DataInputStream stream = openResource(0, this);
            listItems = readItems(stream);
            listSelections = readIntArray(stream);
            stream.close();
            listItems[1].append(Main.midlet.getAppProperty("MIDlet-Version"));
        } catch(Exception ex) {
        }
        creditY = 40;
        needsReload = true;
        setCompactMode(true);
    }

    private void drawCredits(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // Draw the intro image
        graphics.translate(canvasWidth - 176 >> 1, canvasHeight - 220 >> 1);
        drawBuffer(graphics);
        graphics.translate(-(canvasWidth - 176 >> 1), -(canvasHeight - 220 >> 1));
        // Draw the text
        int creditY = this.creditY;
        int dir = 1;
        int visibleCount = 0;
        for(int idx = 0; idx < listItems.length; idx++) {
            // Count the lines that have reached the screen
            if(creditY > -textRenderer.getLineHeight()) {
                visibleCount++;
            }
            // Draw the item
            int offset = shadowOffset * dir * visibleCount >> 2;
            graphics.translate(offset, 0);
            textRenderer.selectFont(listSelections[idx]);
            textRenderer.drawStringAligned(graphics, listItems[idx], centerX, creditY, 17);
            graphics.translate(-offset, 0);
            // Line up
            creditY += textRenderer.getLineHeight();
            // Reverse the direction
            if(listItems[idx].length > 1) {
                dir *= -1;
            }
        }
        // Slide up the text
        if(shadowOffset == 0) {
            this.creditY--;
            if(this.creditY < -(listItems.length * textRenderer.getLineHeight())) {
                this.creditY = screenHeight;
            }
        }
    }

    private void onSelectKey(int key) {
        if(key == 5) {
            setState((byte) 3, true);
        }
    }

    /**
     * state -1 means stay in the current mode and run its next setup step through advanceMode. dir
     * 0 slides the new screen in. dir 1 slides the old one out and then switches. dir 2 slides out
     * and then slides the new screen in. With sliding off, the switch is immediate.
     */
    private void startTransition(byte state, byte dir) {
        try {
            if(!slidingScreen) {
                if(state != -1) {
                    setState(state, true);
                    return;
                }
                advanceMode();
                return;
            }
        } catch(Exception ex) {
        }
        this.targetState = state;
        if(state == -1) {
            // This remembers the current mode so updateTransition can keep drawing it.
            returnMode = mode;
        }
        direction = dir;
        if(dir == 0) {
            // A slide-in starts one full screen width away. The target state is entered now so its
            // screen can be drawn while sliding.
            shadowOffset = screenWidth;
            // Switch to the target state
            if(state != -1) {
                setState(state, true);
            } else {
                advanceMode();
            }
            // Save the flags of the target state
            savedNeedsUpdate = needsUpdate;
            savedNeedsReload = needsReload;
        } else {
            shadowOffset = 1;
            previousMode = mode;
        }
        // Jump to the Transition engine state
        try {
            // deselect is false, so the old mode is not left and a slide-out can still paint it.
            // setState clears needsUpdate and needsReload, which is why they were saved above.
            setState((byte) 12, false);
        } catch (Exception ex) {
        }
        active = true;
    }

    /**
     * This runs each frame from paintScreen in STATE_END. mode is set to the screen being slid,
     * repaintNow paints it at the current offset, and then mode returns to STATE_END for the next
     * frame.
     */
    private void updateTransition() {
        switch(direction) {
        case 0:
            mode = targetState != -1 ? targetState : returnMode;
            try {
                repaintNow();
            } catch(Exception ex) {
            }
            // A slide-in halves the offset each frame: 176, 88, 44, 22, 11, 5, 2, 1, 0, which is
            // eight frames.
            shadowOffset >>= 1;
            if(shadowOffset == 0) {
                needsUpdate = savedNeedsUpdate;
                needsReload = savedNeedsReload;
                // The target mode stays current and its saved soft-key flags come back.
                return;
            }
            break;

        case 1:
        case 2:
            mode = previousMode;
            try {
                repaintNow();
            } catch(Exception ex) {
            }
            // A slide-out doubles from 1 until it reaches the screen width: 1, 2, 4 up to 256,
            // which is eight frames for 176 px.
            shadowOffset <<= 1;
            if(shadowOffset >= screenWidth) {
                if(direction != 1) {
                    // dir 2 chains a slide-in of the target.
                    startTransition(targetState, (byte)0);
                    return;
                }
                if(targetState != -1) {
                    setState(targetState, true);
                } else {
                    advanceMode();
                }
                shadowOffset = 0;
                return;
            }
            break;
        }
        mode = STATE_END;
    }

    private void initGame() {
        // Setup all game elements
        allUnits = new ObjectList();
        selectionList = new ObjectList();
        autoEnd = false;
        hasMoves = false;
        targetIndex = 0;
        moveIndex = 0;
        scriptPlaying = false;
        targetList = new ObjectList();
        deadUnits = new ObjectList();
        lastUnit = null;
        lastUnit2 = null;
        // Setup the cursor
        animTick = 0;
        animFrame = 0;
        initPulse(1, 3);
        // General things
        busy = false;
        returnFlag = false;
        // Setup the scrolling text
        initInfoText();
        // Setup the event system
        eventTurn = 0;
        eventDelay = 0;
        eventPending = false;
        alliedVictory = false;
        resetEffectTimers();
        // Create a new group of buildings
        buildings = new Actor[3];
        for(int idx=0;idx < buildings.length;idx++) {
            buildings[idx] = new Actor((byte) 0, effectSheetG);
            buildings[idx].setSequence(idx);
        }
        // Create the cursor
        cursorObject = new Actor((byte) 0, effectSheetH);
        initMenu();
        initTooltip();
        initLogoSize();
        resetBusyState();
        // Initiate the main list
        setListItems(pauseLabel, gameMenuItems);
        // Init the screen effects
        effectsActive = false;
        needsReload = true;
    }

    private void restartLevel(boolean keepState) {
        createTeams();
        if(!keepState) {
            configureTeam(0);
            configureTeam(1);
        }
        // Find the level number
        int baseLevel = currentLevel;
        switch(inputMode) {
        case 0:
            if(menuRow == 0) {
                baseLevel += 21;
            } else {
                baseLevel += 26;
            }
            break;
        case 1:
            baseLevel += 31;
            break;
        }
        // Load and init the level
        loadMission(baseLevel);
        actionState = 0;
        fadeStep = 0;
        if(inputMode == 2) {
            fadeTarget = 8;
            allowAutoAttack = true;
        } else {
            fadeTarget = 0;
            allowAutoAttack = false;
        }
        resetScrollBounds();
        resetView();
        followState = 0;
        if(!keepState) {
            releaseHistory();
            buildMinimap();
            // Select the first team
            fogMap = teams[0];
            activeTeamIndex = 0;
            checkTriggers(0);
            defaultTileState = 0;
            setTeam(0, false);
            resetCamera();
            setSelectedUnit(null);
        }
        playMusic((byte) 0);
        active = !keepState;
    }

    private void openMissionScreen() {
        if(inputMode == 0) {
            startTransition((byte) 6, (byte) 0);
        } else {
            setState((byte) 3, true);
        }
    }

    private void updateGameFrame() {
        // Update the cursor
        tickPulse();
        // Check the game state
        if(mode == 8 && (fadeTarget == 0 || fadeTarget == 8)) {
            // Update everything
            updateCamera();
            stepWalk();
            updateHoverTip();
            stepScroll();
            // Process the queues
            if(scriptPlaying) {
                playScript();
            }
            if(autoEnd) {
                advanceTargetQueue();
            }
            if(hasMoves) {
                advanceMoveQueue();
            }
            // Update the effect sprites
            if(effectsActive) {
                updateEffects();
            }
            // Check the triggers
            if(inBattle) {
                runTrigger();
            }
            if(selectionList.size != 0) {
                centerOnCursor();
            }
            updateAnimations();
            updateState();
        }
    }

    private void paintState(Graphics graphics) {
        // Paint the objects
        switch(fadeTarget) {
        case 0:
            paintTiles(graphics);
            if(moveReady) {
                drawTooltip2(graphics);
            }
            // Paint the cursor
            if(dirty && fadeStep != 2) {
                targetSprite.setFrame(followState);
                targetSprite.setPosition(lastTileId, mapWidth);
                targetSprite.paint(graphics);
            }
            // Paint the information about the last selected object
            paintUnitInfo(graphics);
            // Paint the tooltip
            if(hasTooltipFrames()) {
                drawTooltip(graphics);
            }
            // Paint the menu
            switch(actionState) {
            case 14:
                drawMenu(graphics);
                break;
            case 15:
                paintPanel(graphics);
                break;
            }
            // Fill the info box
            paintInfoBox(graphics, true);
            // Fill a small "Thinking" box
            if(busy) {
                paintCentered(graphics, thinkingLabel, 12294519, centerX, centerY, 0, 17);
            }
            break;
        case 1:
            drawProgressPanel(graphics);
            return;
        case 2:
            drawSidePanel(graphics);
            return;
        case 3:
        case 4:
            paintPanel(graphics);
            return;
        case 6:
        case 7:
        case 8:
        case 9:
            byte tmpMode = fadeTarget;
            fadeTarget = 0;
            paintState(graphics);
            fadeTarget = tmpMode;
            if(fadeTarget != 8) {
                drawList(graphics);
            }
            break;
        }
    }

    private void paintTiles(Graphics graphics) {
        // Update the Animated tiles
        tileLayer.setAnimatedTile(animatedTileId, animFrame + 1);
        tileLayer.setPosition(-cameraPixelX, -cameraPixelY);
        tileLayer.paint(graphics);
        // Paint the rest of the objects
        int pixelY = centerOffsetY;
        for(int tileRow = this.tileRow;tileRow < endRow;tileRow++) {
            int pixelX = centerOffsetX;
            for(int tileCol = this.tileCol;tileCol < endCol;tileCol++) {
                // Paint the object layer
                Tile tile;
                byte flags;
                if(((flags = (tile = tiles[tileRow][tileCol]).flags) & 1) == 1) {
                    graphics.setClip(pixelX, pixelY, 7, 24);
                    graphics.drawImage(logoImage, pixelX - 24 * (tile.frameA & 7), pixelY - 24 * (tile.frameA >> 3), 20);
                }
                if((flags & 2) == 2) {
                    graphics.setClip(pixelX + 16, pixelY, 8, 24);
                    graphics.drawImage(logoImage, pixelX - 24 * (tile.frameB & 7), pixelY - 24 * (tile.frameB >> 3), 20);
                }
                // Reset the clip
                if(flags != 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // Paint the tile marker
                if(actionState == 4 && tile.cost != -1) {
                    int frame = lastPlayer - tile.cost;
                    int shift = cursorRow == tileRow && cursorCol == tileCol ? 10 : 0;
                    markerSprite.setFrame(frame + shift);
                    markerSprite.setPosition(pixelX + 4, pixelY + 4);
                    markerSprite.paint(graphics);
                }
                // Paint the units, but not the selected
                Actor actor;
                if((actor = tile.unit) != null && actor != selectedUnit && actor.kind != 6) {
                    paintActor(graphics, actor, pixelX, pixelY);
                }
                if(tile.building != null) {
                    tile.building.paint(graphics, pixelX, pixelY);
                }
                pixelX += 24;
            }
            pixelY += 24;
        }
        // Paint the selected unit at its own position
        if(selectedUnit != null) {
            paintActor(graphics, selectedUnit, selectedUnit.posX - cameraPixelX, selectedUnit.posY - cameraPixelY);
        }
        // Paint the effects
        if(effectsActive) {
            drawEffects(graphics);
        }
        // Paint the actors of kind 6 over the rest
        int pixelY1 = centerOffsetY;
        for(int tileRow = this.tileRow;tileRow < endRow;tileRow++) {
            int pixelX = centerOffsetX;
            for(int tileCol = this.tileCol;tileCol < endCol;tileCol++) {
                Actor actor;
                if((actor = tiles[tileRow][tileCol].unit) != null && actor.kind == 6) {
                    paintActor(graphics, actor, pixelX, pixelY1);
                }
                pixelX += 24;
            }
            pixelY1 += 24;
        }
        // Paint the unit overlay
        int pixelY2 = centerOffsetY;
        for(int tileRow = this.tileRow;tileRow < endRow;tileRow++) {
            int pixelX = centerOffsetX;
            for(int tileCol = this.tileCol;tileCol < endCol;tileCol++) {
                if(tiles[tileRow][tileCol].unit instanceof Player2) {
                    Player2 unit;
                    if((unit = (Player2) tiles[tileRow][tileCol].unit) != selectedUnit) {
                        paintUnitOverlay(graphics, unit, pixelX, pixelY2);
                    } else {
                        paintUnitOverlay(graphics, unit, unit.posX - cameraPixelX, unit.posY - cameraPixelY);
                    }
                }
                pixelX += 24;
            }
            pixelY2 += 24;
        }
    }

    private void resetCamera() {
        lastSelected = null;
        setCameraRow(screenHeight);
        showBriefing = false;
        beginScrollDown();
    }

    private void setCameraRow(int cameraRow) {
        // Convert the part we need for rendering
        this.cameraRow = cameraRow;
        visibleWidth = screenWidth;
        visibleHeight = this.cameraRow + 11;
        if(visibleHeight > screenHeight) {
            visibleHeight = screenHeight;
        }
        // Round the visible size down to whole tiles
        canvasWidth2 = visibleWidth - visibleWidth % 24;
        canvasHeight2 = visibleHeight - visibleHeight % 24;
        // Find how many tiles are visible in each direction
        tileOffsetX = visibleWidth / 24 + (visibleWidth % 24 != 0 ? 1 : 0);
        tileOffsetY = visibleHeight / 24 + (visibleHeight % 24 != 0 ? 1 : 0);
        // Reset the camera to the new coordinates
        if(cameraPixelY == maxCameraY && layoutMode == 2) {
            centerCameraOn(lastSelected.posX, lastSelected.posY, true);
        }
        clampCamera();
        // Update the mark
        lastTileId = toScreenX(cursorX2);
        mapWidth = toScreenY(cursorY2);
    }

    private void beginScrollUp() {
        if(showBriefing) {
            return;
        }
        layoutMode = 2;
        scrollStep = 1;
    }

    private void beginScrollDown() {
        if(showBriefing) {
            return;
        }
        layoutMode = 3;
        scrollStep = 1;
    }

    private void stepScroll() {
        // Scroll the info panel
        int cameraRow = this.cameraRow;
        switch(layoutMode) {
        case 2:
            scrollStep <<= 1;
            int target;
            if((target = cameraRow - scrollStep) < 172) {
                target = 172;
                layoutMode = 0;
            }
            setCameraRow(target);
            return;

        case 3:
            scrollStep <<= 1;
            if((target = cameraRow + scrollStep) > screenHeight) {
                target = screenHeight;
                layoutMode = 1;
                lastSelected = null;
            }
            setCameraRow(target);
            break;
        default:
        }
    }

    private void paintUnitInfo(Graphics graphics) {
        // Draw the status of the selected unit
        if(layoutMode == 1 || lastSelected == null) {
            return;
        }
        graphics.translate(0, cameraRow);
        paintUnitFlag(graphics, lastSelected, 2, 16);
        graphics.drawImage(buttonImage, 0, -2, 20);
        graphics.drawImage(panelImage2, 99, -10, 20);
        // Paint the name of the unit
        fontRenderer.drawText(graphics, lastSelected.route, 32, 2, 17);
        // Paint the health value
        textBuffer.length = 0;
        textBuffer.append(lastSelected.health);
        textBuffer.append('/');
        textBuffer.append(lastSelected.maxHealth);
        fontRenderer.drawText(graphics, textBuffer, 50, 24, 20);
        // Paint the energy and the power values
        textBuffer.length = 0;
        textBuffer.append(lastSelected.energy);
        textBuffer.append('/');
        textBuffer.append(lastSelected.power);
        fontRenderer.drawText(graphics, textBuffer, 50, 32, 20);
        // Paint the ammunition value ( only the first gun)
        if(lastSelected.ammo > 0) {
            textBuffer.length = 0;
            textBuffer.append(weaponApPerShot[lastSelected.equipment[0]]);
            fontRenderer.drawText(graphics, textBuffer, 102, 13, 20);
            // Paint the ammunition label
            textBuffer.length = 0;
            textBuffer.append(lastSelected.ammo);
            textBuffer.append('/');
            textBuffer.append(weaponMaxAmmo[lastSelected.equipment[0]]);
            fontRenderer.drawText(graphics, textBuffer, 89, 20, 20);
            // Paint the equipped card
            cardRenderer.drawFrameCentered(graphics, lastSelected.equipment[0], 142, 20);
        } else {
            graphics.drawImage(frameImage, 87, 11, 20);
        }
        // Paint the weapon list
        int iconX = 90;
        for(int slot = 1; slot < lastSelected.equipment.length;slot++) {
            if(lastSelected.equipment[slot] != -1) {
                hudIconE.drawFrame(graphics, slot - 1, iconX, 30);
                iconX += 21;
            }
        }
        // Reset the drawing context
        graphics.translate(0, -cameraRow);
    }

    private void initInfoText() {
        infoText = new MenuItem();
        infoWidth = cursorSprite.getWidth();
        minTopY = cursorSprite.getHeight();
    }

    private void buildInfoText() {
        if(allowAutoAttack) {
            return;
        }
        // Clear the previous info text
        infoText.length = 0;
        infoText.append(playerNames[currentTeamIndex]);
        if(activeTeam != null && !activeTeam.aggressive) {
            infoText.append(", ");
            infoText.append(factionItems[playerFactions[currentTeamIndex]]);
        }
        infoText.append(", ");
        int remaining = eventDelay - defaultTileState + eventTurn;
        if(alliedVictory && remaining > 0) {
            infoText.append(" -");
            infoText.append(remaining);
            infoText.append(' ');
            infoText.append(remaining != 1 ? turnsLabel : turnLabel);
        } else {
            infoText.append(turnLabel);
            infoText.append(' ');
            infoText.append(defaultTileState + 1);
        }
        // Measure the text width
        infoTextWidth = fontRenderer.measureWidth(infoText);
        // Reset the scrolling position
        if(infoTextWidth + 6 > 85) {
            scrollPos = 0;
            infoScrolling = true;
        } else {
            infoScrolling = false;
        }
    }

    private void paintInfoBox(Graphics graphics, boolean anchored) {
        if(allowAutoAttack) {
            return;
        }
        int boxX = screenWidth - infoWidth;
        int boxY = 0;
        int textX = 5;
        int transform = 0;
        if(anchored) {
            if(cameraPixelY < minTopY) {
                if(layoutMode != 1) {
                    boxY = cameraRow + 8 - minTopY;
                } else {
                    boxY = screenHeight - minTopY;
                }
                transform = 0;
            } else {
                if(boxX + cameraPixelX > mapPixelWidth - (infoWidth << 1)) {
                    boxX = 0;
                    boxY = 0;
                    textX = infoWidth - 5 - 85;
                    transform = 2;
                }
            }
        }
        // Update the scrolling
        if(!returnFlag) {
            if(infoScrolling && ++scrollPos > infoTextWidth) {
                scrollPos = -85;
            }
        }
        // Paint the background
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(boxX, boxY);
        cursorSprite.setPosition(0, 0);
        cursorSprite.setTransform(transform);
        cursorSprite.paint(graphics);
        graphics.setClip(textX, 9, 85, 7);
        if(infoScrolling) {
            fontRenderer.drawText(graphics, infoText, textX - scrollPos, 9, 20);
        } else {
            fontRenderer.drawText(graphics, infoText, textX + 42, 9, 17);
        }
        graphics.translate(-boxX, -boxY);
        // Reset the clip
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintActor(Graphics graphics, Actor actor, int x, int y) {
        graphics.translate(x, y);
        switch(actor.getDirBits(activeTeamIndex)) {
        case 0:
        case 1:
            // Paint the flag under the actor
            if(actor.lastFrame != -1) {
                buildings[actor.lastFrame].paint(graphics, -2, 2);
            }
            if(actor.kind == 1) {
                Player2 unit;
                (unit = (Player2)actor).paint(graphics, 0, 0);
            } else {
                actor.paint(graphics, 0, 0);
            }
            break;
        case 2:
            cursorObject.paint(graphics, 0, 0);
            break;
        }
        // Reset the origin
        graphics.translate(-x, -y);
    }

    private void paintUnitOverlay(Graphics graphics, Player2 unit, int x, int y) {
        if(unit.getDirBits(activeTeamIndex) > 1) {
            return;
        }
        graphics.translate(x, y);
        // Paint the status markers
        if(unit.statusFlags != 0) {
            if(unit.hasFlag((byte) 1) && unit.canShoot()) {
                arrowIcons.drawFrame(graphics, 0, 16, -1);
            }
            if(unit.hasFlag((byte) 4)) {
                arrowIcons.drawFrame(graphics, 17, -1, -1);
            }
            if(unit.hasFlag((byte) 2)) {
                arrowIcons.drawFrame(graphics, 10, 16 - (arrowPadding >> 1), -1 + arrowPadding);
                arrowIcons.drawFrame(graphics, 10, 18 + (arrowPadding >> 1), 3 - arrowPadding);
            }
        }
        if(unit.hitTimer > 0) {
            int labelX = x > 5 ? -5 : 22;
            int labelY = y > 5 ? -5 : 22;
            arrowIcons.drawFrame(graphics, 5, labelX, labelY);
            textBuffer.length = 0;
            textBuffer.append(unit.hitDamage);
            fontRenderer.drawText(graphics, textBuffer, labelX + 7, labelY + 3, 17);
        }
        graphics.translate(-x, -y);
    }

    private void paintUnitFlag(Graphics graphics, Player2 unit, int x, int y) {
        int frame = unit.slotC + playerFactions[unit.slotB] * 16;
        flagSprite.setFrame(frame);
        flagSprite.setPosition(x, y);
        flagSprite.paint(graphics);
    }

    private void clearState() {
        clearList();
        infoText = null;
        allUnits = null;
        selectionList = null;
        teams = null;
        activeTeam = null;
        fogMap = null;
        selectedUnit = null;
        lastSelected = null;
        lastUnit = null;
        lastUnit2 = null;
        targetList = null;
        deadUnits = null;
        movingUnit = null;
        selectedTarget = null;
        buildings = null;
        cursorObject = null;
        hoveredBuilding = null;
        doorList = null;
        activeTrigger = null;
        actionScript = null;
        menuSelectedFlags = null;
        clearItems();
        actionMenu = null;
        focusTarget = null;
        tempText = null;
        tiles = null;
        mapSpawns = null;
        cameraAnim = null;
        minimap = null;
        miniGroups = null;
        miniGroupColors = null;
    }

    private void handleKey(final int key)
    {
        if (this.hasTooltipFrames())
        {
            this.idleTicks = 0;
            this.idleLimit = 0;
        }
        switch (this.fadeTarget)
        {
            case 0:
                if (key == 5)
                {
                    this.onReturn(true);
                    return;
                }
                switch (this.actionState)
                {
                    case 3:
                        if (key == 7 && !this.activeTeam.aggressive)
                        {
                            this.selectUnit(this.activeTeam.findNextUnit(this.selectedUnit), true);
                            return;
                        }
                        break;
                    case 7:
                        switch (key)
                        {
                            case 4:
                                this.startMission();
                                break;
                            case 7:
                                if (!this.activeTeam.aggressive)
                                {
                                    final Player2 target;
                                    if ((target = this.activeTeam.findNextUnit(this.selectedUnit)) != null)
                                    {
                                        this.startMission();
                                        this.selectUnit(target, true);
                                        break;
                                    }
                                    this.vibrate2(this.barHeight);
                                }
                                break;
                        }
                        return;
                    case 15:
                        this.advanceItem();
                        return;
                    default:
                        switch (this.fadeStep)
                        {
                            case 0:
                                switch (key)
                                {
                                    case 8:
                                        this.initMapView();
                                        return;
                                    case 7:
                                        final Player2 target2;
                                        if ((target2 = this.activeTeam.findNextUnit(this.selectedUnit)) != null)
                                        {
                                            this.selectUnit(target2, true);
                                            return;
                                        }
                                        this.vibrate2(this.barHeight);
                                        return;
                                    case 4:
                                        this.handleMapTap();
                                        return;
                                    case 6:
                                        this.nextTeam();
                                        return;
                                    default:
                                        if (this.actionState == 14)
                                        {
                                            this.moveMenuCursor(key);
                                            return;
                                        }
                                        if (this.dirty)
                                        {
                                            this.startWalk(key);
                                            return;
                                        }
                                        return;
                                }
                            case 1:
                                return;
                        }
                }
                break;
            case 2:
                switch (key)
                {
                    case 0:
                        this.focusUnit = this.activeTeam.findNextUnitIn(this.focusUnit, -1, false);
                        this.centerOnSelectedTile();
                        return;
                    case 1:
                        this.focusUnit = this.activeTeam.findNextUnitIn(this.focusUnit, 1, false);
                        this.centerOnSelectedTile();
                        return;
                    case 5:
                    case 8:
                        this.menuPage = 2;
                        this.menuPageCount = 1;
                        return;
                    default:
                        return;
                }
            case 3:
            case 4:
                this.fadeTarget = 0;
                this.busy2 = false;
                break;
            case 6:
                switch (key)
                {
                    case 0:
                        this.scrollList(-1);
                        return;
                    case 1:
                        this.scrollList(1);
                        return;
                    case 5:
                        this.onReturn(false);
                        return;
                    case 4:
                        switch (this.listCursor)
                        {
                            case 0:
                                this.onReturn(false);
                                return;
                            case 2:
                                this.onReturn(false);
                                this.nextTeam();
                                return;
                            case 3:
                                this.initMapView();
                                return;
                            case 4:
                            case 5:
                                this.onReturn(false);
                                this.repaintNow();
                                if (this.listCursor == 4)
                                {
                                    this.showSingleItem(null, (byte) 4, false);
                                    this.fadeTarget = 3;
                                    return;
                                }
                                this.showSingleItem(this.actionMenus[this.menuRow][this.currentLevel], (byte) 3, false);
                                this.fadeTarget = 4;
                                return;
                            case 1:
                                this.setState((byte) 8, true);
                                this.restartLevel(false);
                                return;
                            case 8:
                            case 9:
                                this.isNewGame = (this.listCursor == 8);
                                this.setListItems(GameScreen.reallyExitLabel, GameScreen.noYesItems);
                                this.fadeTarget = 7;
                                return;
                            case 6:
                            case 7:
                                this.setState((byte) 9, false);
                                this.pendingState = 8;
                                this.pendingAction = true;
                                this.isLoadMode = (this.listCursor == 6);
                                return;
                        }
                        break;
                }
                break;
            case 7:
                switch (key)
                {
                    case 0:
                        this.scrollList(-1);
                        return;
                    case 1:
                        this.scrollList(1);
                        return;
                    case 5:
                        this.onReturn(true);
                        return;
                    case 4:
                        if (this.listCursor == 1)
                        {
                            if (this.isNewGame)
                            {
                                this.openMissionScreen();
                                return;
                            }
                            Main.quit();
                            return;
                        }
                        else
                        {
                            this.onReturn(true);
                            return;
                        }
                }
                break;
            case 8:
                if (key == 5)
                {
                    this.onReturn(true);
                    return;
                }
                if (this.actionState == 15)
                {
                    this.fadeTarget = 0;
                    this.handleKey(4);
                    this.fadeTarget = 8;
                    return;
                }
                break;
            case 9:
                switch (key)
                {
                    case 0:
                        this.scrollList(-1);
                        return;
                    case 1:
                        this.scrollList(1);
                        return;
                    case 5:
                        this.onReturn(false);
                        return;
                    case 4:
                        switch (this.listCursor)
                        {
                            case 0:
                                this.onReturn(false);
                                return;
                            case 1:
                                this.setState((byte) 8, true);
                                this.restartLevel(false);
                                return;
                            case 2:
                                this.setState((byte) 3, true);
                                return;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * This is one per-frame step of the action state machine. Most states wait for the camera
     * scroll (cameraState 3) or shake (4), effects or a tooltip to finish before moving on.
     */
    private void updateState()
    {
        if (this.actionState != 15)
        {
            switch (this.fadeStep)
            {
                case 0:
                    // A human team with no unit ready ends its turn automatically.
                    if (!this.activeTeam.anyUnitReady())
                    {
                        this.nextTeam();
                        break;
                    }
                    break;
                case 1:
                    // The AI plans and runs one command per frame while any of its units can act.
                    if (this.activeTeam.anyUnitReady())
                    {
                        this.processCommand();
                        break;
                    }
                    this.nextTeam();
                    break;
            }
        }
        if (this.hasTooltipFrames())
        {
            if (this.focusTarget != null)
            {
                this.layoutTooltip(this.toScreenX(this.focusTarget.posX), this.toScreenY(this.focusTarget.posY));
            }
            ++this.idleTicks;
        }
        // The three marker actors and cursorObject animate every frame.
        this.buildings[0].update();
        this.buildings[1].update();
        this.buildings[2].update();
        this.cursorObject.update();
        switch (this.actionState)
        {
            case 1:
                if (this.cameraState != 3)
                {
                    this.resetSelection(false);
                    return;
                }
                return;
            case 2:
                if (this.cameraState != 4)
                {
                    this.resetSelection(false);
                    return;
                }
                return;
            case 3:
                if (this.cameraState != 3)
                {
                    this.updateTurnState();
                    // The action menu opens only for a unit of the current team and while flagA
                    // allows it; a script can clear flagA.
                    if (this.selectedUnit.slotB != this.currentTeamIndex || !this.flagA)
                    {
                        this.actionState = 0;
                        return;
                    }
                    this.updateCursorState();
                    return;
                }
                return;
            case 7:
                if (this.pathIndex < this.openCount - 1)
                {
                    // Each path step is four frames of 6 pixels, one 24-pixel tile
                    final byte dir = this.mapSpawns[this.pathIndex].direction;
                    // dirOffsets holds row then column, so the column drives x and the row drives
                    // y.
                    this.selectedUnit.posX += 6 * GameScreen.dirOffsets[dir][1];
                    this.selectedUnit.posY += 6 * GameScreen.dirOffsets[dir][0];
                    ++this.stepCounter;
                    if (this.stepCounter == 4)
                    {
                        this.stepCounter = 0;
                        ++this.pathIndex;
                        // At each tile the unit turns to the next step's direction, which
                        // tracePath stored per tile.
                        this.selectedUnit.setVariant(this.mapSpawns[this.pathIndex].direction);
                        return;
                    }
                    return;
                }
                else
                {
                    this.startMission();
                    return;
                }
            case 8:
                if (this.cameraState != 3)
                {
                    // Sequence 0 plays 1 and rests on 3; otherwise it plays 2 and rests on 0.
                    // State 9 waits for either rest sequence.
                    if (this.hoveredBuilding.sequence == 0)
                    {
                        this.hoveredBuilding.playSequenceThen(1, 3);
                    }
                    else
                    {
                        this.hoveredBuilding.playSequenceThen(2, 0);
                    }
                    this.actionState = 9;
                    return;
                }
                return;
            case 9:
                if (this.hoveredBuilding.sequence == 3 || this.hoveredBuilding.sequence == 0)
                {
                    this.updateMoveCosts();
                    this.checkTriggers(7);
                    this.resetSelection(true);
                    return;
                }
                return;
            case 10:
                if (this.cameraState != 3)
                {
                    this.hoveredBuilding.playSequenceThen(1, 2);
                    this.actionState = 11;
                    return;
                }
                return;
            case 11:
                if (this.hoveredBuilding.sequence == 2)
                {
                    // Unless a trigger fires, the unit gets a random reward. Only human teams see
                    // its dialogue.
                    if (!this.checkTriggers(7))
                    {
                        final int result;
                        result = this.randomUnitAction(this.selectedUnit);
                        if (!this.activeTeam.aggressive)
                        {
                            this.showSingleItem(this.giftDialogue[result], (byte) 5, true);
                            return;
                        }
                        this.resetSelection(false);
                        return;
                    }
                    else
                    {
                        this.resetSelection(false);
                    }
                }
                return;
            case 12:
                if (!this.hasActiveEffects())
                {
                    this.showTooltipFor(this.selectedTarget, this.idleDialogue[this.randomIndex(this.idleDialogue.length)], 10);
                    this.actionState = 13;
                    return;
                }
                return;
            case 13:
                if (!this.hasTooltipFrames())
                {
                    this.resetSelection(true);
                    return;
                }
                return;
            case 15:
                this.updatePage();
                return;
            case 16:
                if (this.cameraState != 3)
                {
                    this.showTooltipFor(this.focusTarget, this.actionMenu, this.actionTime);
                    this.actionState = 17;
                    return;
                }
                return;
            case 17:
                if (!this.hasTooltipFrames())
                {
                    this.resetSelection(false);
                    return;
                }
                return;
            case 18:
                if (this.cameraState != 3)
                {
                    this.updateTurnState();
                    this.actionState = 5;
                    return;
                }
                return;
            case 19:
                if (this.cameraState != 3)
                {
                    this.updateTurnState();
                    this.actionState = 6;
                    return;
                }
                return;
            case 20:
                if (!this.hasActiveEffects())
                {
                    this.resetSelection(this.isMoving);
                    return;
                }
                return;
            // An attack runs scroll, tooltip, firing animation, then resolveAttack once effects
            // have ended.
            case 21:
                if (this.cameraState != 3)
                {
                    this.showTooltipFor(this.selectedUnit, this.moveDialogue[this.randomIndex(this.moveDialogue.length)], 10);
                    this.actionState = 22;
                    return;
                }
                return;
            case 22:
                if (!this.hasTooltipFrames())
                {
                    this.applyUnitAction();
                    this.actionState = 23;
                    return;
                }
                return;
            case 23:
                if (!this.hasActiveEffects())
                {
                    this.resolveAttack(true);
                    return;
                }
                return;
            case 24:
                if (!this.hasActiveEffects())
                {
                    this.showTooltipFor(this.selectedTarget, this.buildingNames[this.randomIndex(this.buildingNames.length)], 10);
                    this.actionState = 26;
                    return;
                }
                return;
            case 25:
                if (!this.hasActiveEffects())
                {
                    this.resetSelection2(true);
                    return;
                }
                return;
            case 26:
                if (!this.hasTooltipFrames())
                {
                    this.resetSelection2(true);
                    return;
                }
                return;
            case 27:
                if (this.cameraState != 3)
                {
                    this.showTooltipFor(this.selectedUnit, this.rankNames[this.randomIndex(this.rankNames.length)], 10);
                    this.actionState = 28;
                    return;
                }
                return;
            case 28:
                if (!this.hasTooltipFrames())
                {
                    this.applyUnitAction();
                    this.actionState = 29;
                    return;
                }
                return;
            case 29:
                if (!this.hasActiveEffects())
                {
                    // The targeted cell goes off after the shot effects.
                    this.useCell(this.cursorY, this.cursorX);
                    this.actionState = 30;
                    return;
                }
                return;
            case 30:
                if (!this.hasActiveEffects())
                {
                    if (this.selectedUnit != null)
                    {
                        // After the blast, enemy units with flag 1 may react to the selected unit.
                        this.findTargets(this.selectedUnit);
                    }
                    this.resetSelection(true);
                    return;
                }
                return;
            case 31:
                if (this.cameraState != 3)
                {
                    this.addRingEffect(this.hoveredBuilding.posX + 12, this.hoveredBuilding.posY + 12, 30);
                    this.hoveredBuilding.playSequenceThen(1, 2);
                    this.actionState = 32;
                    return;
                }
                return;
            case 32:
                if (this.hoveredBuilding.sequence == 2)
                {
                    this.hoveredBuilding = null;
                    this.resetSelection(true);
                    return;
                }
                return;
            case 33:
                if (this.cameraState != 3)
                {
                    // This is a script-ordered blast at rallyX and rallyY, which hold row and
                    // column.
                    this.applyBlast(7, this.rallyX, this.rallyY);
                    this.actionState = 20;
                    this.isMoving = true;
                    return;
                }
                return;
            case 34:
                if (this.cameraState != 3)
                {
                    // Units queued at turn start for flag 4 take 3 damage each, one at a time.
                    this.currentMoveUnit.takeDamage(3);
                    if (this.currentMoveUnit.health == 0)
                    {
                        this.addFootprints(this.currentMoveUnit.posX + 12, this.currentMoveUnit.posY + 12);
                        this.removeUnit(this.currentMoveUnit);
                        this.actionState = 20;
                        this.isMoving = false;
                        return;
                    }
                    this.actionState = 35;
                    return;
                }
                return;
            case 35:
                if (this.currentMoveUnit.hitTimer == 0)
                {
                    this.resetSelection(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * finished is cleared every frame. removeUnit sets it and checkTriggers(4) reads it within the
     * same frame.
     */
    private void updateAnimations()
    {
        for (int i = 0; i < this.teams.length; ++i)
        {
            final AiPlayer team;
            (team = this.teams[i]).finished = false;
            for (int j = 0; j < team.units.size; ++j)
            {
                ((Player2) team.units.items[j]).update();
            }
        }
        for (int i = 0; i < this.allUnits.size; ++i)
        {
            ((Actor) this.allUnits.items[i]).update();
        }
        // The animated map tile changes frame every four frames, over four frames.
        if (this.animTick == 3)
        {
            ++this.animFrame;
            this.animFrame %= 4;
            this.animTick = 0;
            return;
        }
        ++this.animTick;
    }

    /**
     * Fire on the cursor tile; the effect depends on actionState. A kind 1 occupant is treated as
     * a unit, anything else as an actor.
     */
    private void handleMapTap()
    {
        int proceed = 1;
        Tile tile;
        Actor occupant = (tile = this.tiles[this.cursorRow][this.cursorCol]).unit;
        Player2 unit = null;
        if (occupant != null && occupant.kind == 1)
        {
            unit = (Player2) occupant;
            occupant = null;
        }
        switch (this.actionState)
        {
            case 0:
                int acted = 0;
                // Only the current team's units that can still act are selectable. Otherwise the
                // camera recentres on the cursor with a short vibration.
                if (unit != null && unit.slotB == this.currentTeamIndex && unit.canAct())
                {
                    this.selectUnit(unit, true);
                    acted = 1;
                }
                if (acted == 0)
                {
                    this.scrollTo(this.cursorX2, this.cursorY2, false);
                    this.vibrate2(barHeight);
                    return;
                }
                return;
            case 4:
                this.cameraState = 0;
                // Cost -1 means unreachable, and tapping there cancels the move.
                if (tile.cost != -1)
                {
                    this.commandTravelToCell(this.selectedUnit, this.cursorRow, this.cursorCol, true, true);
                    return;
                }
                this.resetSelection(false);
                return;
            case 5:
                if (unit != null)
                {
                    // lastFrame other than -1 marks a valid target. Enemy units can be attacked,
                    // or a marked kind 2 actor for an area attack.
                    if (unit.lastFrame != -1 && unit.slotB != this.currentTeamIndex)
                    {
                        this.commandAttackUnit(this.selectedUnit, unit);
                        proceed = 0;
                    }
                }
                else if (occupant != null && occupant.lastFrame != -1 && occupant.kind == 2)
                {
                    this.commandMoveToCell(this.selectedUnit, this.cursorRow, this.cursorCol, true);
                    proceed = 0;
                }
                this.resetUnitStates();
                if (proceed != 0)
                {
                    this.resetSelection(false);
                    return;
                }
                break;
            case 6:
                if (unit != null && unit.lastFrame != -1)
                {
                    this.moveUnit(unit, true);
                    proceed = 0;
                }
                this.resetUnitStates();
                if (proceed != 0)
                {
                    this.resetSelection(false);
                    return;
                }
                return;
            case 14:
                byte actionCode;
                switch (actionCode = this.actionScript[this.menuCursor])
                {
                    case 0:
                        this.commandEnterBuilding(this.selectedUnit);
                        break;
                    case 5:
                        this.interactWithBuilding(this.selectedUnit, true);
                        break;
                    case 1:
                        this.commandMove(this.selectedUnit, true);
                        break;
                    case 3:
                        this.fortifyUnit(this.selectedUnit, true);
                        break;
                    case 4:
                        this.selectUnitAt(this.selectedUnit);
                        break;
                    case 2:
                        this.waitUnit(this.selectedUnit);
                        break;
                    case 6:
                        this.resetSelection(false);
                        break;
                }
                this.dirty = true;
                return;
        }
    }

    /**
     * This ends the current action. autoSelect keeps the same unit if it can still act, else picks
     * the next ready one. While a trigger script runs, nothing is selected and the cursor is
     * hidden.
     */
    private void resetSelection(boolean autoSelect)
    {
        this.followState = 0;
        this.actionState = 0;
        this.updateTurnState();
        this.resetUnitStates();
        if (this.inBattle)
        {
            autoSelect = false;
            this.dirty = false;
        }
        this.selectedTarget = null;
        this.hoveredBuilding = null;
        if (this.hasTooltipFrames())
        {
            this.idleTicks = 0;
            this.idleLimit = 0;
        }
        if (this.selectedUnit != null)
        {
            this.selectedUnit.setSequence(0);
            this.selectedUnit.lastFrame = -1;
        }
        if (autoSelect && !this.activeTeam.aggressive && this.activeTeam.anyUnitReady())
        {
            final Player2 candidate;
            if ((candidate = ((this.selectedUnit != null) ? (this.selectedUnit.canAct() ? this.selectedUnit : this.activeTeam.findNextUnit(this.selectedUnit)) : this.activeTeam.findNextUnit(this.selectedUnit))) != null)
            {
                this.selectUnit(candidate, true);
            }
            else
            {
                this.beginScrollDown();
            }
        }
        else
        {
            this.setSelectedUnit(null);
        }
        // The random generator is reseeded from the clock after every action.
        GameScreen.random.setSeed(System.currentTimeMillis());
    }

    private void selectUnit(final Player2 unit, final boolean centerView)
    {
        // null is ignored, so callers can pass findNextUnit's result directly.
        if (unit == null)
        {
            return;
        }
        this.resetSelection(false);
        // lastFrame 0 draws the first marker under the selected unit.
        unit.lastFrame = 0;
        this.setSelectedUnit(unit);
        if (centerView)
        {
            this.flagA = true;
            this.scrollTo(unit.posX, unit.posY, true);
            this.actionState = 3;
            // fadeStep 2 makes input wait until the action has ended.
            this.fadeStep = 2;
        }
    }

    /**
     * Units of human teams show the unit panel; AI units and null hide it.
     */
    private void setSelectedUnit(final Player2 unit)
    {
        this.selectedUnit = unit;
        if (unit != null && !this.teams[unit.slotB].aggressive)
        {
            if (this.lastSelected != unit)
            {
                this.lastSelected = unit;
                this.beginScrollUp();
            }
            else
            {
                this.beginScrollUp();
            }
            return;
        }
        this.beginScrollDown();
    }

    private void commandMove(final Player2 unit, final boolean center)
    {
        // Reachable tiles get their step count as cost, up to the unit's energy.
        final byte row = (byte) (unit.posY / 24);
        final byte col = (byte) (unit.posX / 24);
        this.resetTiles();
        this.lastPlayer = unit.energy;
        this.spreadCosts(row, col, (byte) 0, this.lastPlayer, false);
        if (center)
        {
            this.centerCameraOn(unit.posX, unit.posY, true);
            // The camera follows the cursor while the destination is chosen.
            this.cameraState = 2;
            this.followState = 1;
            this.actionState = 4;
        }
    }

    private void interactWithBuilding(final Player2 unit, boolean adjacent)
    {
        final Actor building;
        // This acts on the first usable neighbour, and each use costs 1 energy.
        if ((building = this.findAdjacentTarget(unit.posY / 24, unit.posX / 24)) != null)
        {
            unit.faceTarget(building, 4);
            // If fogMap's threat value for the target is at most 1, the animated version runs even
            // when adjacent was false.
            if (this.fogMap.getThreatAt(building) <= 1)
            {
                adjacent = true;
            }
            // statusFlags 2 refuses use, except on kind 7 actors.
            if (building.statusFlags == 2 && building.kind != 7)
            {
                this.showTooltipFor(unit, this.buildDialogue[this.randomIndex(this.buildDialogue.length)], 20);
                this.actionState = 17;
                this.fadeStep = 2;
                return;
            }
            unit.spendEnergy(1);
            this.hoveredBuilding = building;
            switch (building.kind)
            {
                // Kind 3 gives a random reward. Kind 5 toggles between sequences 0 and 3. Kind 7
                // toggles 0 and 1, counts uses down in statusFlags unless -1, and dataA names a
                // trigger that is enabled while in sequence 1.
                case 3:
                    if (adjacent)
                    {
                        this.scrollTo(unit.posX, unit.posY, true);
                        this.actionState = 10;
                        this.fadeStep = 2;
                        return;
                    }
                    this.randomUnitAction(unit);
                    this.checkTriggers(7);
                    return;
                case 5:
                    if (building.statusFlags == 1)
                    {
                        building.statusFlags = 0;
                    }
                    if (adjacent)
                    {
                        this.actionState = 8;
                        this.fadeStep = 2;
                        return;
                    }
                    building.setSequence((building.sequence == 0) ? 3 : 0);
                    this.updateMoveCosts();
                    this.checkTriggers(7);
                    return;
                case 7:
                    building.setSequence(1 - building.sequence);
                    if (building.statusFlags != -1)
                    {
                        --building.statusFlags;
                    }
                    if (building.dataA != -1)
                    {
                        this.doorList[building.dataA].enabled = (building.sequence == 1);
                    }
                    this.checkTriggers(7);
                    this.resetSelection(true);
                    return;
            }
        }
    }

    /**
     * On a roll of 0 to 99: 20% refills own ammo and 20% the team's ammo. 8+8+10+4+5+5% give
     * items, 7% own power, 3% team power, 7% own full heal and 3% team heal. The result indexes
     * giftDialogue.
     */
    private int randomUnitAction(final Player2 unit)
    {
        int result = 0;
        final int roll;
        if ((roll = this.randomIndex(100)) >= 0 && roll < 20)
        {
            unit.resetAmmo();
            result = 0;
        }
        else if (roll >= 20 && roll < 40)
        {
            final AiPlayer team = this.teams[unit.slotB];
            for (int idx = 0; idx < team.units.size; ++idx)
            {
                team.getUnit(idx).resetAmmo();
            }
            result = 1;
        }
        else if (roll >= 40 && roll < 48)
        {
            unit.equip((byte) 1, (byte) 2);
            result = 2;
        }
        else if (roll >= 48 && roll < 56)
        {
            unit.equip((byte) 2, (byte) 1);
            result = 3;
        }
        else if (roll >= 56 && roll < 66)
        {
            unit.equip((byte) 2, (byte) 2);
            result = 4;
        }
        else if (roll >= 66 && roll < 70)
        {
            unit.equip((byte) 4, (byte) 1);
            result = 5;
        }
        else if (roll >= 70 && roll < 75)
        {
            unit.equip((byte) 3, (byte) 2);
            result = 6;
        }
        else if (roll >= 75 && roll < 80)
        {
            unit.equip((byte) 0, (byte) 6);
            result = 7;
        }
        else if (roll >= 80 && roll < 87)
        {
            unit.upgradePower((byte) 1);
            result = 8;
        }
        else if (roll >= 87 && roll < 90)
        {
            final AiPlayer team = this.teams[unit.slotB];
            for (int idx = 0; idx < team.units.size; ++idx)
            {
                team.getUnit(idx).upgradePower((byte) 1);
            }
            result = 9;
        }
        else if (roll >= 90 && roll < 97)
        {
            // Negative damage heals, and -maxHealth fills health completely.
            unit.takeDamage(-unit.maxHealth);
            unit.removeFlag((byte) 4);
            result = 10;
        }
        else if (roll >= 97 && roll <= 99)
        {
            final AiPlayer team = this.teams[unit.slotB];
            for (int idx = 0; idx < team.units.size; ++idx)
            {
                final Player2 u;
                (u = team.getUnit(idx)).takeDamage(-u.maxHealth);
            }
            result = 11;
        }
        return result;
    }

    private void commandEnterBuilding(final Player2 unit)
    {
        final Actor building;
        // findShootTarget picks the target. The camera scrolls there first, then state 18 opens
        // target selection.
        if ((building = this.activeTeam.findShootTarget(unit)) != null)
        {
            this.scrollTo(building.posX, building.posY, true);
            this.followState = 2;
            this.actionState = 18;
            this.fadeStep = 2;
        }
    }

    private void commandAttackUnit(final Player2 attacker, final Player2 target)
    {
        // Effect coordinates are tile centres, 12 px into each 24 px tile.
        this.effectX = attacker.posX + 12;
        this.effectY = attacker.posY + 12;
        this.effectW = target.posX + 12;
        this.effectH = target.posY + 12;
        // If both ends fit the view, it scrolls to their midpoint. Otherwise it scrolls to the
        // attacker, and followCursor makes the camera jump to the target when the shot fires.
        if (this.isNearViewport(this.effectX, this.effectY, this.effectW, this.effectH))
        {
            this.scrollToCenterOf(this.effectX, this.effectY, this.effectW, this.effectH, false);
            this.followCursor = false;
        }
        else
        {
            this.scrollTo(this.effectX, this.effectY, false);
            this.followCursor = true;
        }
        this.dirty = false;
        this.selectedTarget = target;
        attacker.faceTarget(target, 4);
        this.setSelectedUnit(attacker);
        this.actionState = 21;
        this.fadeStep = 2;
    }

    /**
     * This is an attack on a cell, not a move. The unit faces it and pays ammo and AP for its
     * weapon, then the attack is either animated or resolved at once.
     */
    private void commandMoveToCell(final Player2 unit, final byte row, final byte col, final boolean notify)
    {
        this.effectX = unit.posX + 12;
        this.effectY = unit.posY + 12;
        this.effectW = col * 24 + 12;
        this.effectH = row * 24 + 12;
        unit.faceTile(row, col, 4);
        final byte equip = unit.equipment[0];
        // statBytes is the ammo spent per shot, as drawSidePanel labels it.
        unit.ammo -= GameScreen.statBytes[equip];
        unit.spendEnergy(GameScreen.weaponApPerShot[equip]);
        if (notify)
        {
            if (this.isNearViewport(this.effectX, this.effectY, this.effectW, this.effectH))
            {
                this.scrollToCenterOf(this.effectX, this.effectY, this.effectW, this.effectH, false);
                this.followCursor = false;
            }
            else
            {
                this.scrollTo(this.effectX, this.effectY, false);
                this.followCursor = true;
            }
            this.setSelectedUnit(unit);
            this.cursorY = row;
            this.cursorX = col;
            this.dirty = false;
            this.actionState = 27;
            this.fadeStep = 2;
            return;
        }
        this.useCell(row, col);
    }

    private void resolveAttack(final boolean notify)
    {
        byte hitResult;
        // -1 is a miss; in the tutorial a miss still deals 1 damage.
        if ((hitResult = this.selectedUnit.attack(this.selectedTarget)) == -1 && this.allowAutoAttack)
        {
            this.selectedTarget.takeDamage(1);
            hitResult = 1;
        }
        // Weapon 6 always spreads its 7x7 pattern around the target cell, hit or miss.
        if (this.selectedUnit.equipment[0] == 6)
        {
            this.applyBlast(6, this.effectH / 24, this.effectW / 24);
            this.actionState = 30;
        }
        else if (hitResult != -1)
        {
            if (notify)
            {
                if (this.selectedUnit.equipment[0] == 5)
                {
                    this.addBlastEffect(this.selectedTarget.posX + 12, this.selectedTarget.posY + 12, 5, 2, false, 20);
                }
                this.addFootprints(effectW, effectH);
                this.vibrate2(8);
            }
            if (this.selectedTarget.health == 0)
            {
                this.removeUnit(this.selectedTarget);
                if (notify)
                {
                    this.actionState = 25;
                }
                else
                {
                    this.resetSelection2(notify);
                }
            }
            else if (notify)
            {
                this.actionState = 24;
            }
            else
            {
                this.resetSelection2(notify);
            }
        }
        else if (notify)
        {
            this.showTooltipFor(this.selectedTarget, this.failDialogue[this.randomIndex(this.failDialogue.length)], 10);
            this.actionState = 26;
        }
        else
        {
            this.resetSelection2(notify);
        }
        if (notify)
        {
            this.fadeStep = 2;
        }
    }

    private void applyUnitAction()
    {
        final byte equip = this.selectedUnit.equipment[0];
        // unitFlagTable marks weapons that vibrate for unitFlagValueTable[equip] × 50 ms.
        if (GameScreen.unitFlagTable[equip] == 1)
        {
            this.vibrate2(GameScreen.unitFlagValueTable[equip]);
        }
        switch (equip)
        {
            case 2:
                this.selectedUnit.playSequenceThen(3, 4);
                break;
            case 4:
            case 5:
                this.selectedUnit.playSequenceThen(3, 5);
                break;
            default:
                this.selectedUnit.changeSequence(3);
                break;
        }
        this.triggerTileEvent(this.selectedUnit);
        if (this.followCursor)
        {
            this.centerCameraOn(this.effectW, this.effectH, false);
        }
    }

    private void commandTravelToCell(final Player2 unit, final byte row, final byte col, final boolean spend, boolean engage)
    {
        final byte fromRow = (byte) (unit.posY / 24);
        final byte fromCol = (byte) (unit.posX / 24);
        this.cursorY = row;
        this.cursorX = col;
        final Tile destTile = this.tiles[this.cursorY][this.cursorX];
        // Energy is paid before findRoute, because findRoute resets every tile's cost.
        if (spend)
        {
            unit.spendEnergy(destTile.cost);
        }
        // The route goes over free tiles only, and no route ends the move.
        if (this.findRoute(fromRow, fromCol, this.cursorY, this.cursorX, false) != 0)
        {
            this.resetSelection(false);
            return;
        }
        this.setSelectedUnit(unit);
        // The grid changes at once; only the sprite walks afterwards.
        destTile.unit = unit;
        this.tiles[fromRow][fromCol].unit = null;
        unit.setVariant(this.mapSpawns[0].direction);
        unit.setSequence(2);
        this.pathIndex = 0;
        this.stepCounter = 0;
        // If fogMap's threat value at the destination is at most 1, the walk is shown and the
        // unit's view value for the active team becomes 1.
        if (!engage && this.fogMap != null && this.fogMap.threatLevel(row, col) <= 1)
        {
            engage = true;
            unit.setDirBits(this.activeTeamIndex, (byte) 1);
        }
        if (engage)
        {
            this.movingUnit2 = unit;
            this.cameraState = 1;
            this.dirty = false;
            this.showTooltipFor(unit, this.armorNames[this.randomIndex(this.armorNames.length)], 20);
            this.actionState = 7;
            this.fadeStep = 2;
            return;
        }
        this.startMission();
    }

    /**
     * This builds the action menu: code 1 when a neighbour is free, 0 when findShootTarget finds a
     * target, 3 when canGuard, 2 while energy is still full, 4 with slot 2 filled, at least 2
     * energy and a unit in reach, 5 with an adjacent target, and 6 always.
     */
    private void updateCursorState() {
        int y = this.selectedUnit.posY / 24;
        int x = this.selectedUnit.posX / 24;
        this.actionCount = 0;
        this.dirty = false;
        if (countPassable(y, x, 4) > 0) {
            addMenuItem((byte) 1);
        }
        if (this.activeTeam.findShootTarget(this.selectedUnit) != null) {
            addMenuItem((byte) 0);
            resetUnitStates();
        }
        if (this.selectedUnit.canGuard()) {
            addMenuItem((byte) 3);
        }
        byte e;
        // energy equals power plus cooldown only while nothing has been spent this turn.
        if ((e = this.selectedUnit.energy) == this.selectedUnit.power + this.selectedUnit.cooldown) {
            addMenuItem((byte) 2);
        }
        if (this.selectedUnit.equipment[2] != -1 && e >= 2 &&
                this.activeTeam.findNearestUnit(this.selectedUnit) != null) {
            addMenuItem((byte) 4);
            this.activeTeam.resetUnitFlags();
            this.selectedUnit.lastFrame = 0;
        }
        if (findAdjacentTarget(y, x) != null) {
            addMenuItem((byte) 5);
        }
        addMenuItem((byte) 6);
        layoutMenu(this.selectedUnit, true, true);
        this.actionState = 14;
    }

    private void selectUnitAt(Player2 cursorTile) {
        centerCameraOn(cursorTile.posX, cursorTile.posY, true);
        this.followState = 1;
        this.selectedUnit.lastFrame = -1;
        Actor unit;
        if ((unit = this.activeTeam.findNearestUnit(cursorTile)) != null) {
            scrollTo(unit.posX, unit.posY, true);
            this.followState = 1;
            this.actionState = 19;
            this.fadeStep = 2;
        }
    }

    /**
     * This uses the item in slot 2 on the unit: kitHeals restores health and item 2 also clears
     * flag 4. It costs the user 2 energy.
     */
    private void moveUnit(Player2 tile, boolean immediate) {
        byte yAction;
        if ((yAction = this.selectedUnit.equipment[2]) != -1) {
            switch (yAction) {
                case 2:
                    tile.removeFlag((byte) 4);
                    break;
            }
            this.activeTeam.resetUnitFlags();
            tile.takeDamage(-kitHeals[yAction]);
            this.selectedUnit.spendEnergy(2);
            this.selectedTarget = tile;
            if (this.selectedUnit != tile) {
                this.selectedUnit.faceTarget(tile, 4);
            }
            if (immediate) {
                centerCameraOn(tile.posX, tile.posY, true);
                tile.setDirBits(this.currentTeamIndex, (byte) 1);
                addSpinEffect(tile.posX + 12, tile.posY + 20, 5);
                addSpinEffect(tile.posX + 12, tile.posY + 20, 4);
                addSpinEffect(tile.posX + 12, tile.posY + 20, 3);
                addRiseEffect(tile.posX + 12, tile.posY + 18, 3);
                this.dirty = false;
                tile.lastFrame = -1;
                this.actionState = 12;
                this.fadeStep = 2;
            }
        }
    }

    /**
     * This ends the unit's turn. cooldown, capped at 2, is added to its energy at the next turn
     * start by setTeam.
     */
    private void waitUnit(Player2 tile) {
        tile.energy = 0;
        if (tile.cooldown < 2) {
            tile.cooldown++;
        }
        resetSelection(true);
    }

    /**
     * This sets flag 1 and leaves 2 energy. findTargets lets enemy units with flag 1 fire at units
     * that move.
     */
    private void fortifyUnit(Player2 unit, boolean immediate) {
        unit.addFlag((byte) 1);
        unit.resetEnergy();
        unit.energy = 2;
        resetSelection(immediate);
    }

    /**
     * The "Thinking" box is painted before planTurn, so it shows while the plan is computed.
     */
    private void processCommand() {
        this.busy = true;
        repaintNow();
        Command aiCommand = this.activeTeam.planTurn();
        this.busy = false;
        Player2 unit = null;
        // Type 9 ends the turn and names no unit.
        if (aiCommand.type != 9) {
            unit = findUnit(aiCommand.unitPart(0), aiCommand.teamPart(0));
        }
        boolean flag = false;
        if (unit != null) {
            // The command is animated only if the unit, its target, or (for type 4) the target
            // cell has a view or threat value of at most 1.
            flag = unit.getDirBits(this.activeTeamIndex) <= 1;
        }
        switch (aiCommand.type) {
            case 3:
                if (findUnit(aiCommand.unitPart(1), aiCommand.teamPart(1)).getDirBits(
                        this.activeTeamIndex) <= 1) {
                    flag = true;
                }
                break;
            case 4:
                if (this.teams[unit.slotB].threatLevel(aiCommand.args[1], aiCommand.args[2]) <= 1) {
                    flag = true;
                }
                break;
        }
        executeCommand(aiCommand, flag);
    }

    /**
     * This ends a move: it places the unit, lets enemy units with flag 1 react, checks position
     * triggers 1 to 3, reselects and refreshes view values.
     */
    private void startMission() {
        this.selectedUnit.setPosition2(this.cursorX * 24, this.cursorY * 24);
        this.selectedUnit.setVariant(this.mapSpawns[this.openCount - 1].direction);
        this.movingUnit2 = null;
        this.cameraState = 0;
        this.dirty = true;
        findTargets(this.selectedUnit);
        checkTriggers(1);
        checkTriggers(2);
        checkTriggers(3);
        resetSelection(true);
        updateMoveCosts();
    }

    /**
     * Unless the attacker has flag 1, enemy flagged units may fire back. No unit is auto-selected
     * while such shots are queued.
     */
    private void resetSelection2(boolean firstAction) {
        if (firstAction) {
            if (this.followCursor) {
                centerCameraOn(this.selectedUnit.posX, this.selectedUnit.posY, true);
            } else {
                setWalkPosition(toScreenX(this.selectedUnit.posX), toScreenY(this.selectedUnit.posY));
            }
        }
        if (!this.selectedUnit.hasFlag((byte) 1)) {
            findTargets(this.selectedUnit);
        }
        this.selectedTarget = null;
        resetSelection(!this.autoEnd);
    }

    private void updateTurnState() {
        if (this.activeTeam.aggressive) {
            this.fadeStep = 1;
            this.dirty = false;
        } else {
            this.fadeStep = 0;
            this.dirty = true;
        }
    }

    private void setTeam(int team, boolean endTurn) {
        this.currentTeamIndex = team;
        this.activeTeam = this.teams[team];
        buildInfoText();
        // Start of turn: energy refills to power plus cooldown, flag 16 units fortify at once, and
        // other units lose flag 1. This team's view values decay, and flag 4 units are queued for
        // damage.
        if (!endTurn) {
            for (int i = 0; i < this.activeTeam.units.size; i++) {
                Player2 unit;
                (unit = (Player2) this.activeTeam.units.items[i]).energy = ((byte) (unit.power +
                        unit.cooldown));
                if (unit.hasFlag((byte) 16)) {
                    fortifyUnit(unit, false);
                } else if (unit.hasFlag((byte) 1)) {
                    unit.removeFlag((byte) 1);
                }
                if (this.currentTeamIndex == 0) {
                    unit.dirStateA = unit.reduceDirBits(unit.dirStateA);
                } else {
                    unit.dirStateB = unit.reduceDirBits(unit.dirStateB);
                }
                if (unit.hasFlag((byte) 4)) {
                    this.hasMoves = true;
                    this.deadUnits.add(unit);
                }
                unit.slotE = 0;
            }
            updateMoveCosts();
            if (this.activeTeam.aggressive) {
                markReachableTiles(this.activeTeam);
            }
        }
        // With damage queued, advanceMoveQueue calls advanceTurnState once the queue is done.
        if (!this.hasMoves) {
            advanceTurnState(endTurn);
        }
    }

    private void advanceTurnState(boolean endTurn) {
        // A human team becomes the shown view. Unless a trigger runs or this is the tutorial, it
        // gets the "Turn N" popup, or is skipped when no unit can act.
        if (!this.activeTeam.aggressive) {
            this.fogMap = this.activeTeam;
            this.activeTeamIndex = this.activeTeam.side;
            if (!endTurn && !this.inBattle && !this.allowAutoAttack) {
                Actor unit;
                if ((unit = this.activeTeam.findNextUnit(null)) != null) {
                    centerCameraOn(unit.posX, unit.posY, true);
                    if (!this.allowAutoAttack) {
                        MenuItem message;
                        (message = new MenuItem(turnLabel)).append(' ');
                        message.append(this.defaultTileState + 1);
                        message.append('\n');
                        message.append(pressKeyLabel);
                        showSingleItem(message, (byte) 2, true);
                    }
                } else {
                    nextTeam();
                }
            }
        } else {
            resetCamera();
            updateTurnState();
        }
        // Turn triggers are checked here: 8 when a countdown has elapsed, 10 at this team's turn.
        checkTriggers(8);
        checkTriggers(10);
    }

    private void nextTeam() {
        this.currentTeamIndex++;
        // After the last team a new turn starts and kind 4 actors may spawn units.
        if (this.currentTeamIndex == this.teams.length) {
            defaultTileState++;
            this.currentTeamIndex = 0;
            spawnUnits();
        }
        this.moveReady = false;
        setSelectedUnit(null);
        setTeam(this.currentTeamIndex, false);
    }

    // Arms the first enabled trigger of the given kind whose condition holds.
    private boolean checkTriggers(int triggerKind) {
        boolean triggered = false;
        // Only one trigger script runs at a time; none is armed while inBattle is set.
        if (this.inBattle) {
            return false;
        }
        // Index 0 is the setup trigger and is never checked here.
        for (int i = 1; i < this.doorList.length && !triggered; i++) {
            Trigger trigger;
            if (triggerKind == (trigger = this.doorList[i]).kind && trigger.enabled) {
                switch (triggerKind) {
                    case 0:
                        triggered = true;
                        break;
                    case 1:
                        if (this.selectedUnit != null &&
                                this.selectedUnit.slotB == trigger.targetId) {
                            triggered = this.selectedUnit.isInTileRect(trigger.row1,
                                    trigger.col1, trigger.row2, trigger.col2);
                        }
                        break;
                    case 2:
                        // Kinds 2 and 5 are true for a team with no units, since their loops do
                        // not run.
                        triggered = true;
                        AiPlayer team = this.teams[trigger.targetId];
                        for (int j = 0; j < team.units.size && triggered; j++) {
                            Player2 testUnit = team.getUnit(j);
                            triggered = testUnit.isInTileRect(trigger.row1, trigger.col1, trigger.row2,
                                    trigger.col2);
                        }
                        break;
                    case 3:
                        triggered = false;
                        for (int j = 0; j < this.teams.length && !triggered; j++) {
                            AiPlayer team1 = this.teams[j];
                            for (int k = 0; k < team1.units.size; k++) {
                                Player2 testUnit = team1.getUnit(k);
                                if (testUnit.slotD == trigger.targetId && testUnit.isInTileRect(trigger.row1,
                                        trigger.col1, trigger.row2, trigger.col2)) {
                                    triggered = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case 4:
                        AiPlayer team2;
                        // Kind 4 means the team lost a unit this frame. unitId -1 accepts any
                        // unit, otherwise only that id.
                        if ((team2 = this.teams[trigger.targetId]).finished) {
                            if (trigger.unitId != -1) {
                                triggered = this.lastUnit2 != null && this.lastUnit2.slotB ==
                                        trigger.targetId &&
                                        this.lastUnit2.slotA == trigger.unitId;
                            } else {
                                triggered = true;
                            }
                        }
                        break;
                    case 5:
                        AiPlayer team3 = this.teams[trigger.targetId];
                        triggered = true;
                        for (int j = 0; j < team3.units.size && triggered; j++) {
                            triggered = team3.getUnit(j).hasFlag((byte) 8);
                        }
                        break;
                    case 6:
                        if (this.lastUnit2 != null) {
                            triggered = this.lastUnit2.slotD == trigger.targetId;
                        }
                        break;
                    case 7:
                        if (this.hoveredBuilding != null) {
                            byte row = (byte) (this.hoveredBuilding.posY / 24);
                            byte col = (byte) (this.hoveredBuilding.posX / 24);
                            // For kind 7, row1 and col1 name the tile of the used actor.
                            if (trigger.row1 == row && trigger.col1 == col) {
                                triggered = true;
                            }
                        }
                        break;
                    case 8:
                        if (this.eventPending) {
                            // Kind 8 fires once eventDelay turns have passed since eventTurn, and
                            // then stops being pending.
                            triggered = (this.defaultTileState - this.eventTurn) >=
                                    this.eventDelay;
                            this.eventPending = !triggered;
                        }
                        break;
                    case 9:
                        triggered = true;
                        Actor unit2;
                        for (int j = 0; j < this.allUnits.size && triggered; j++) {
                            triggered = (unit2 = (Actor) this.allUnits.items[j]).kind != 2;
                        }
                        break;
                    case 10:
                        triggered = this.currentTeamIndex == trigger.targetId;
                        break;
                }
                if (triggered) {
                    this.inBattle = true;
                    this.activeTrigger = trigger;
                    this.activeTrigger.step = 0;
                    this.lastUnit = this.selectedUnit;
                }
            }
        }
        return triggered;
    }

    private void runTrigger() {
        // Commands run while each returns true. One that starts an animation returns false, and
        // the rest waits until the action state is idle again. The trigger ends on the frame after
        // its last command.
        if (!this.scriptPlaying &&
                (this.actionState == 0 || this.actionState == 14)) {
            boolean finished = true;
            while (this.activeTrigger.step < this.activeTrigger.commands.length) {
                boolean result = executeCommand(this.activeTrigger.commands[this.activeTrigger.step],
                        true);
                this.activeTrigger.step++;
                finished = false;
                if (!result) {
                    break;
                }
            }
            if (finished) {
                this.inBattle = false;
                // A kind 0 trigger ends by restarting team 0's turn. Other kinds restore the unit
                // that was selected when they fired.
                if (this.activeTrigger.kind == 0) {
                    setTeam(0, false);
                } else {
                    setSelectedUnit(this.lastUnit);
                    resetSelection(true);
                }
            }
        }
    }

    // Returns true when the next command may run straight away.
    private boolean executeCommand(Command script, boolean repaint) {
        // A false result means the command started something animated; runTrigger then waits for
        // the action state to return to idle.
        Player2 unit1 = null;
        Player2 unit2 = null;
        boolean success = false;
        switch (script.type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 13:
            case 14:
            case 18:
            case 19:
            case 21:
            case 24:
            case 27:
            case 29:
            case 44:
            case 45:
                // Unit reference 30 is the unit that was selected when the trigger fired. 31 means
                // no unit and is accepted only by types 18 and 19, which then act on the whole
                // team. A missing unit skips the command and lets the next one run.
                switch (script.unitPart(0)) {
                    case 30:
                        if ((unit1 = this.lastUnit) == null) {
                            return true;
                        }
                        break;
                    case 31:
                        unit1 = null;
                        if (script.type != 18 && script.type != 19) {
                            return true;
                        }
                        break;
                    default:
                        if ((unit1 = findUnit(script.unitPart(0), script.teamPart(0))) == null) {
                            return true;
                        }
                        break;
                }
                break;
            case 3:
            case 7:
                unit1 = findUnit(script.unitPart(0), script.teamPart(0));
                unit2 = findUnit(script.unitPart(1), script.teamPart(1));
                if (unit1 == null || unit2 == null) {
                    return true;
                }
                break;
        }
        // Animated script actions hide the map cursor; silent setup commands leave it on.
        this.dirty = !repaint;
        switch (script.type) {
            case 0:
                unit1.resetEnergy();
                success = true;
                break;
            case 1:
                selectUnit(unit1, repaint);
                this.flagA = script.args[1] == 1;
                break;
            case 2:
                selectUnit(unit1, false);
                resetTiles();
                boolean ignoreSupply;
                // args[3] 1 allows a route of up to 9 steps and does not charge the destination
                // cost.
                byte playerTiles = (ignoreSupply = script.args[3] == 1) ? 9 : unit1.energy;
                spreadCosts((byte) (unit1.posY / 24), (byte) (unit1.posX / 24), (byte) 0,
                        playerTiles, false);
                commandTravelToCell(unit1, script.args[1], script.args[2], ignoreSupply, repaint);
                break;
            case 3:
                selectUnit(unit1, false);
                if (repaint) {
                    commandAttackUnit(unit1, unit2);
                } else {
                    this.selectedTarget = unit2;
                    resolveAttack(false);
                }
                break;
            case 4:
                selectUnit(unit1, false);
                commandMoveToCell(unit1, script.args[1], script.args[2], repaint);
                break;
            case 5:
                selectUnit(unit1, false);
                interactWithBuilding(unit1, repaint);
                break;
            case 6:
                fortifyUnit(unit1, repaint);
                break;
            case 7:
                selectUnit(unit1, false);
                moveUnit(unit2, repaint);
                break;
            case 8:
                waitUnit(unit1);
                break;
            case 9:
                nextTeam();
                break;
            case 10:
                switch (this.inputMode) {
                    case 0:
                        if (script.args[0] == 1) {
                            playMusic((byte) 1);
                            missionProgress[this.currentLevel]++;
                            // On a win the count rises and the next mission unlocks. The first win
                            // of the fifth mission opens pageType 7, the ending story.
                            if (this.currentLevel < missionProgress.length - 1) {
                                if (missionProgress[this.currentLevel + 1] == -1) {
                                    missionProgress[this.currentLevel + 1] = 0;
                                }
                                showSingleItem(missionCompletedLabel, (byte) 6, true);
                            } else if (missionProgress[this.currentLevel] == 1) {
                                showSingleItem(missionCompletedLabel, (byte) 7, true);
                            }
                        } else {
                            showSingleItem(lostLabel, (byte) 6, true);
                            playMusic((byte) 2);
                        }
                        break;
                    case 1:
                        this.textBuffer.length = 0;
                        // args[0] is the winning player index.
                        this.textBuffer.append(playerNames[script.args[0]]);
                        this.textBuffer.append(wonTheMatchLabel);
                        showSingleItem(this.textBuffer, (byte) 6, true);
                        playMusic((byte) 1);
                        break;
                    case 2:
                        showSingleItem(endTutorialLabel, (byte) 8, true);
                        break;
                }
                break;
            case 11:
                openPage(script.texts, (byte) 0, true);
                break;
            case 12:
                openPage(script.texts, (byte) 1, true);
                break;
            case 13:
                centerCameraOn(unit1.posX, unit1.posY, true);
                success = true;
                break;
            case 14:
                scrollTo(unit1.posX, unit1.posY, true);
                this.actionState = 1;
                this.fadeStep = 2;
                break;
            case 15:
                // args hold row then column, so x comes from the column.
                scrollTo(script.args[1] * 24, script.args[0] * 24, true);
                this.actionState = 1;
                this.fadeStep = 2;
                break;
            case 16:
                this.doorList[script.args[0]].enabled = script.args[1] != 0;
                success = true;
                break;
            case 17:
                this.activeTrigger.enabled = false;
                success = true;
                break;
            case 18:
            case 19:
                boolean transform = script.type == 18;
                if (unit1 != null) {
                    if (transform) {
                        unit1.addFlag(script.args[1]);
                    } else {
                        unit1.removeFlag(script.args[1]);
                    }
                } else {
                    AiPlayer team;
                    for (int j = 0; j < (team = this.teams[script.teamPart(0)]).units.size; j++) {
                        Player2 unit = (Player2) team.units.items[j];
                        if (transform) {
                            unit.addFlag(script.args[1]);
                        } else {
                            unit.removeFlag(script.args[1]);
                        }
                    }
                }
                updateMoveCosts();
                success = true;
                break;
            case 20:
                transform = script.args[0] == 1;
                // The rectangle covers rows args[2] to args[4] and columns args[3] to args[5],
                // inclusive.
                for (int r = script.args[2]; r <= script.args[4]; r++) {
                    for (int c = script.args[3]; c <= script.args[5]; c++) {
                        Tile cell;
                        if ((cell = this.tiles[r][c]).unit != null && cell.unit.kind == 1) {
                            Player2 transformUnit = (Player2) cell.unit;
                            if (transform) {
                                transformUnit.addFlag(script.args[1]);
                            } else {
                                transformUnit.removeFlag(script.args[1]);
                            }
                        }
                    }
                }
                updateMoveCosts();
                success = true;
                break;
            case 21:
                unit1.setVariant(script.args[1]);
                success = true;
                break;
            case 22:
                Actor button;
                if ((button = this.tiles[script.args[0]][script.args[1]].unit) != null &&
                        button.kind == 4) {
                    if (button.sequence == 2) {
                        button.setSequence(0);
                    } else if (button.getDirBits(this.activeTeamIndex) <= 1) {
                        this.hoveredBuilding = button;
                        scrollTo(button.posX, button.posY, true);
                        this.actionState = 31;
                        this.fadeStep = 2;
                    } else {
                        button.playSequenceThen(1, 2);
                    }
                }
                break;
            case 23:
                AiPlayer cycleUnits;
                for (int k = 0; k < (cycleUnits = this.teams[script.args[0]]).units.size; k++) {
                    Player2 u2 = (Player2) cycleUnits.units.items[k];
                    if (script.args[1] == 0) {
                        u2.ammo = 0;
                    } else {
                        u2.resetAmmo();
                    }
                }
                success = true;
                break;
            case 24:
                unit1.equip((byte) script.teamPart(1), (byte) script.unitPart(1));
                success = true;
                break;
            case 25:
                Tile t1;
                if ((t1 = this.tiles[script.args[0]][script.args[1]]).building != null) {
                    button = t1.building;
                } else {
                    button = t1.unit;
                }
                if (button != null) {
                    button.statusFlags = script.args[2];
                }
                break;
            case 26:
                this.eventTurn = this.defaultTileState;
                this.eventDelay = script.args[0];
                this.eventPending = true;
                this.alliedVictory = script.args[1] == 1;
                success = true;
                if (this.alliedVictory) {
                    buildInfoText();
                }
                break;
            case 27:
                unit1.setDirBits(0, (byte) 0);
                success = true;
                break;
            case 28:
                if ((button = this.tiles[script.args[0]][script.args[1]].unit) != null) {
                    button.setDirBits(0, (byte) 0);
                }
                success = true;
                break;
            case 29:
                this.focusTarget = unit1;
                this.actionMenu = script.texts[0];
                this.actionTime = script.args[1];
                scrollTo(unit1.posX, unit1.posY, true);
                unit1.setDirBits(this.activeTeamIndex, (byte) 1);
                this.actionState = 16;
                this.fadeStep = 2;
                break;
            case 30:
                // Screen coordinates are read unsigned so that values up to 255 fit.
                int x = script.args[0] & 0xFF;
                int y = script.args[1] & 0xFF;
                y += 12;
                setupTooltip(x, y, script.texts[0], script.args[2]);
                this.actionState = 17;
                this.fadeStep = 2;
                break;
            case 31:
                // args[0] is the delay in frames between scripted keys, and args[1..] are key
                // indices. scriptPos starts one short, so the first key plays on the next frame.
                this.scriptPlaying = true;
                this.scriptArgs = script.args;
                this.scriptDelay = script.args[0];
                this.scriptIndex = 1;
                this.scriptPos = this.scriptDelay - 1;
                break;
            case 32:
                this.showBriefing = script.args[0] == 1;
                success = true;
                break;
            case 33:
                startPanning(script.args[0], script.args[1], script.args[2]);
                this.actionState = 2;
                this.fadeStep = 2;
                break;
            case 34:
                this.rallyX = script.args[0];
                this.rallyY = script.args[1];
                scrollTo(script.args[1] * 24, script.args[0] * 24, true);
                this.actionState = 33;
                this.fadeStep = 2;
                break;
            case 35:
                // args[0] is the ring life, followed by (row, column) pairs.
                for (int l = 1; l < script.args.length; l += 2) {
                    addRingEffect(script.args[l + 1] * 24 + 12, script.args[l] * 24 + 12,
                            script.args[0]);
                }
                this.isMoving = true;
                this.actionState = 20;
                this.fadeStep = 2;
                break;
            case 36:
                (button = new Actor((byte) 3, this.artillerySet))
                        .setPosition2(script.args[1] * 24, script.args[0] * 24);
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].unit = button;
                updateMoveCosts();
                success = true;
                break;
            case 37:
                button = new Actor((byte) 2, this.effectSheetC);
                this.allUnits.add(button);
                button.setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setVariant(script.args[2]);
                this.tiles[script.args[0]][script.args[1]].unit = button;
                updateMoveCosts();
                success = true;
                break;
            case 38:
                (button = new Actor((byte) 4, this.depotSprites)).dataA = script.args[2];
                button.dataB = script.args[3];
                button.dataC = script.args[4];
                button.setSequence(script.args[5] == 1 ? 2 : 0);
                button.setPosition2(script.args[1] * 24, script.args[0] * 24);
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].unit = button;
                updateMoveCosts();
                success = true;
                break;
            case 39:
                (button = new Actor((byte) 6, this.bridgeSprites))
                        .setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setVariant(script.args[2]);
                button.setDirBits(0, (byte) 0);
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].unit = button;
                success = true;
                break;
            case 40:
                (button = new Actor((byte) 7, this.airSet)).setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setSequence(script.args[2]);
                button.statusFlags = script.args[3];
                button.dataA = script.args[4];
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].unit = button;
                if (button.dataA != -1) {
                    this.doorList[button.dataA].enabled = button.sequence == 1;
                }
                success = true;
                break;
            case 41:
                AiPlayer team1;
                byte id;
                // nextUnitId -1 means the team is full and nothing is created.
                if ((id = (team1 = this.teams[script.args[1]]).nextUnitId()) != -1) {
                    byte team = this.playerFactions[script.args[1]];
                    Player2 unit;
                    (unit = new Player2(team == 0 ? this.imageSetA : this.imageSetB))
                            .setPosition2(script.args[5] * 24, script.args[4] * 24);
                    unit.slotA = id;
                    unit.slotB = script.args[1];
                    unit.spendEnergy(script.args[2]);
                    unit.takeDamage(script.args[3]);
                    for (int j = 0; j < script.args[6]; j++) {
                        unit.equip((byte) script.teamPart(7 + j), (byte) script.unitPart(7 + j));
                    }
                    unit.slotC = script.args[0];
                    if (team == 0) {
                        // The name comes from the faction's list, indexed by the portrait number.
                        unit.route = this.leftFrames[unit.slotC];
                    } else {
                        unit.route = this.rightFrames[unit.slotC];
                    }
                    team1.units.add(unit);
                    this.tiles[script.args[4]][script.args[5]].unit = unit;
                    updateMoveCosts();
                }
                success = true;
                break;
            case 42:
                createUnit(script.args[0], script.args[1], script.args[2], script.args[3], false);
                success = true;
                break;
            case 43:
                createUnit(script.args[0], script.args[1], 1, script.args[2], true);
                success = true;
                break;
            case 44:
                unit1.route = script.texts[0];
                break;
            case 45:
                unit1.slotD = script.args[1];
                success = true;
                break;
            case 46:
                (team1 = this.teams[1]).targetRow = script.args[0];
                team1.targetCol = script.args[1];
                team1.lastTarget = script.args[2];
                success = true;
        }
        return success;
    }

  /**
   * This returns silently if the team is full or the tile is taken. rank is level + difficulty -
   * 1, clamped to 0..6; Normal (1) with level 2 gives rank 2.
   */
  private void createUnit(int row, int col, int teamIndex, int level, boolean useDefaultSprite)
  {
    AiPlayer team;
    byte unitId;
    if ((unitId = (team = teams[teamIndex]).nextUnitId()) == -1)
    {
      return;
    }
    if (tiles[row][col].unit != null)
    {
      return;
    }
    int rank;
    if ((rank = level + (bonusLevel - 1)) < 0)
    {
      rank = 0;
    }
    else if (rank > 6)
    {
      rank = 6;
    }
    byte look = playerFactions[teamIndex];
    Player2 unit;
    (unit = new Player2(look == 0 ? imageSetA : imageSetB)).setPosition2(col * 24, row * 24);
    unit.slotA = unitId;
    unit.slotB = (byte) teamIndex;
    unit.slotC = (byte) randomIndex(16);
    // Power is 3 + rank/2 + 0 or 1. Health is 4 + rank + randomInt(2), which adds -1, 0 or 1.
    unit.setPower((byte) (3 + (rank >> 1) + randomIndex(2)));
    unit.setMaxHealth((byte) (4 + rank + randomInt(2)));
    if (!useDefaultSprite)
    {
      unit.upgradePower((byte) 1);
      if (look == 0)
      {
        unit.route = leftFrames[unit.slotC];
      }
      else
      {
        unit.route = rightFrames[unit.slotC];
      }
    }
    else
    {
      unit.route = enemyLabel;
    }
    // The weapon index is (rank*65 + r*45)/100 with r from 0 to 5. Rank 0 gives 0 to 2, rank 3
    // gives 1 to 4, and rank 6 gives 3 to 6.
    unit.equip((byte) 0, (byte) ((rank * 65 + (randomIndex(6) * 45)) / 100));
    byte minPower = weaponApPerShot[unit.equipment[0]];
    // Power is raised to at least the weapon's AP per shot, so the unit can always fire once.
    if (unit.power < minPower)
    {
      unit.setPower(minPower);
    }
    // The chance for each extra item is 8% on Easy, 16% Normal, 24% Hard and 32% Evil. Higher
    // ranks try more slots.
    int chance = (bonusLevel + 1) << 3;
    int third = rank / 3;
    int half = rank / 2;
    if (rank > 1 && (randomIndex(100) < chance))
    {
      unit.equip((byte) 1, (byte) third);
    }

    if (rank > 3 && (randomIndex(100) < chance))
    {
      unit.equip((byte) 2, (byte) randomIndex(third));
    }

    if (rank > 4 && (randomIndex(100) < chance))
    {
      unit.equip((byte) 4, (byte) randomIndex(third));
    }

    if ((rank > 5) && (randomIndex(100) < chance))
    {
      unit.equip((byte) 3, (byte) randomIndex(half));
    }

    team.units.add(unit);
    tiles[row][col].unit = unit;
    updateMoveCosts();
  }

  private void loadMission(int missionId)
  {
    try
    {
      // The resource layout is: a map id offset from 8, a trigger count, then the triggers. The
      // loading bar shows while triggers are read (fadeTarget 1).
      DataInputStream stream = openResource(missionId, this);
      fadeTarget = 1;
      loadMap(8 + stream.readByte());
      doorList = new Trigger[stream.readByte()];
      computeProgress(doorList.length);
      int i = 0;
      while (i < doorList.length)
      {
        doorList[i] = new Trigger(stream);
        barWidth += loadTotal;
        repaintNow();
        ++i;
      }
      stream.close();
      inBattle = false;
      return;
    }
    catch (IOException ex)
    {
      return;
    }
  }

  /**
   * Trigger 0 runs once without animation and is then dropped.
   */
  private void releaseHistory()
  {
    Trigger trigger;
    (trigger = doorList[0]).enabled = false;
    int i = 0;
    while (i < trigger.commands.length)
    {
      executeCommand(trigger.commands[i], false);
      ++i;
    }
    doorList[0] = null;
  }

  /**
   * This sets off the first kind 2 actor caught in a blast; it is called every frame while any are
   * queued.
   */
  private void centerOnCursor()
  {
    Actor first;
    useCell((first = (Actor) selectionList.first()).posY / 24, first.posX / 24);
  }

  /**
   * Only kind 2 actors explode. Variant 8 uses the airstrike pattern; all others use artillery.
   */
  private void useCell(int row, int col)
  {
    Actor actor;
    if ((actor = tiles[row][col].unit).kind == 2)
    {
      applyBlast(actor.variant != 8 ? 7 : 8, row, col);
    }

  }

  private void applyBlast(int blastType, int row, int col)
  {
    // Blast 6 uses flamerPattern, 7 artilleryPattern and 8 airstrikePattern. Any other value
    // leaves no pattern.
    byte[][] pattern = null;
    switch (blastType)
    {
      case 6:
        pattern = flamerPattern;
        break;
      case 7:
        pattern = artilleryPattern;
        break;
      case 8:
        pattern = airstrikePattern;
        break;
      default:
        break;
    }

    int size;
    // Patterns are square with an odd side: 11x11 gives half 5, 7x7 gives half 3.
    int half = (size = pattern.length) >> 1;
    Actor center;
    if ((center = tiles[row][col].unit) != null)
    {
      if (center.kind == 2)
      {
        tiles[row][col].unit = null;
        tiles[row][col].visible = true;
        allUnits.remove(center);
      }

    }

    addFlashEffect((col * 24) + 12, (row * 24) + 12, 5);
    resetTiles();
    // Damage reaches only tiles within half steps over walkable ground (cost set), so non-walkable
    // tiles stop the spread.
    spreadCosts((byte) row, (byte) col, (byte) 0, (byte) half, true);
    int i = 0;
    while (i < size)
    {
      int j = 0;
      while (j < size)
      {
        int targetRow = row + i - half;
        int targetCol = col + j - half;
        int damage;
        Actor target;
        if ((damage = pattern[i][j]) > 0)
        {
          if (targetRow >= 0 && targetRow < mapHeight2 && targetCol >= 0)
          {
            if (targetCol < mapCols && tiles[targetRow][targetCol].cost != -1)
            {
              if ((target = tiles[targetRow][targetCol].unit) != null)
              {
                switch (target.kind)
                {
                  case 1:
                    Player2 victim;
                    byte armor;
                    if ((armor = (victim = (Player2) target).equipment[1]) != -1)
                    {
                      // Armour lowers damage. 12 at the centre against armour 3 leaves 9; 0 or
                      // less does nothing.
                      damage -= armourValues[armor];
                    }

                    if (damage > 0)
                    {
                      addFootprints(victim.posX + 12, victim.posY + 12);
                      victim.takeDamage(damage);
                      if (victim.health == 0)
                      {
                        removeUnit(victim);
                      }
                      else if (victim.getDirBits(activeTeamIndex) <= 1)
                      {
                        addBlastEffect(victim.posX + 12, victim.posY + 12, 5, 2, false, 20);
                      }

                      // Blast 8 also sets flag 4, and setTeam queues such units for 3 damage at
                      // the start of each of their turns.
                      if (blastType == 8)
                      {
                        victim.addFlag((byte) 4);
                      }
                    }
                    break;
                  case 2:
                    // Kind 2 actors in range are queued in selectionList and set off one per
                    // frame.
                    if (!selectionList.contains(target))
                    {
                      selectionList.add(target);
                    }
                    break;
                  case 6:
                    // A kind 6 actor switches to sequence 1 once, with blast and smoke at its
                    // spot.
                    if (target.sequence != 1)
                    {
                      int effectX = (targetCol * 24) + 12;
                      int effectY = (targetRow * 24) + 12 + (target.variant == 2 ? 5 : -5);
                      addBlastEffect(effectX, effectY, 4, 3, true, 30);
                      addSmoke(effectX, effectY);
                      target.setSequence(1);
                    }
                    break;
                  default:
                    break;
                }
              }
            }
          }
        }

        ++j;
      }
      ++i;
    }

    // The blast ends with trigger 9, a 10-tile refresh of flag 2 units, a 10-frame shake and a 500
    // ms vibration.
    checkTriggers(9);
    refreshNearbyUnits(row, col, 10);
    startPanning(10, 10, 10);
    vibrate2(10);
  }

  /**
   * The area is a square of the given radius. Units with flag 2 start effect 8 and lose the flag.
   */
  private void refreshNearbyUnits(int row, int col, int radius)
  {
    int r = row - radius;
    while (r <= row + radius)
    {
      int c = col - radius;
      while (c <= col + radius)
      {
        if ((r >= 0 && r < mapHeight2) && c >= 0 && (c < mapCols))
        {
          Actor actor;
          if ((actor = tiles[r][c].unit) != null && (actor.kind == 1))
          {
            Player2 unit;
            if ((unit = (Player2) actor).hasFlag((byte) 2))
            {
              unit.startEffect(8);
              unit.removeFlag((byte) 2);
            }

          }

        }

        ++c;
      }
      ++r;
    }

  }

  /**
   * This recomputes every actor's view value per team: 1 for own units, and getThreatAt for enemy
   * units and all other actors.
   */
  private void updateMoveCosts()
  {
    int otherIndex;
    AiPlayer team;
    int teamIndex = 0;
    while (teamIndex < teams.length)
    {
      team = teams[teamIndex];
      otherIndex = 0;
      while (otherIndex < teams.length)
      {
        AiPlayer other = teams[otherIndex];
        int i;
        Actor actor;
        for (i = 0; i < other.units.size; ++i)
        {
          actor = other.getUnit(i);
          if (other.side != team.side)
          {
            actor.setDirBits(team.side, team.getThreatAt(actor));
          }
          else
          {
            actor.setDirBits(team.side, (byte) 1);
          }
        }
        ++otherIndex;
      }
      int j = 0;
      while (j < allUnits.size)
      {
        Actor actor;
        (actor = (Actor) allUnits.items[j]).setDirBits(team.side, team.getThreatAt(actor));
        ++j;
      }
      ++teamIndex;
    }

  }

  /**
   * For an AI team, walkable tiles with threat value 1 get priority 0. Others still at 0 get the
   * current turn number.
   */
  private void markReachableTiles(AiPlayer team)
  {
    int row = 0;
    while (row < mapHeight2)
    {
      int col = 0;
      while (col < mapCols)
      {
        Tile tile;
        if ((tile = tiles[row][col]).visible)
        {
          if (team.threatLevel(row, col) == 1)
          {
            tile.priority = 0;
          }
          else if (tile.priority == 0)
          {
            tile.priority = (byte) defaultTileState;
          }
        }

        ++col;
      }
      ++row;
    }

  }

  /**
   * This queues enemy units with flag 1 that can shoot the mover; advanceTargetQueue fires them
   * one by one.
   */
  private void findTargets(Player2 mover)
  {
    AiPlayer enemy = teams[1 - mover.slotB];
    targetList.size = 0;
    int i = 0;
    Player2 candidate;
    while (i < enemy.units.size)
    {
      if ((candidate = enemy.getUnit(i)).hasFlag((byte) 1) && (enemy.canShootAt(candidate, mover)))
      {
        targetList.add(candidate);
      }
      ++i;
    }

    if (targetList.size != 0)
    {
      targetIndex = 0;
      movingUnit = mover;
      autoEnd = true;
    }

  }

  private void advanceTargetQueue()
  {
    // The next reaction shot starts only when no action is running.
    if ((actionState != 0 && actionState != 14) || targetList.size == 0)
    {
      return;
    }
    if (targetIndex < targetList.size)
    {
      Player2 attacker = (Player2) targetList.items[targetIndex];
      ++targetIndex;
      if (attacker.canShoot())
      {
        commandAttackUnit(attacker, movingUnit);
      }
      else
      {
        // Units that can no longer shoot are skipped at once.
        advanceTargetQueue();
      }
      return;
    }
    targetList.size = 0;
    autoEnd = false;
    // Afterwards a human mover is selected again if it can still act.
    if (!activeTeam.aggressive)
    {
      if (movingUnit.canAct())
      {
        selectUnit(movingUnit, true);
        return;
      }
      resetSelection(true);
      return;
    }
    resetSelection(false);
  }

  /**
   * Flag 4 units are damaged one per idle frame; the turn continues when the queue is empty.
   */
  private void advanceMoveQueue()
  {
    if ((actionState != 0 && actionState != 14) || deadUnits.size == 0)
    {
      return;
    }
    if (moveIndex < deadUnits.size)
    {
      currentMoveUnit = (Player2) deadUnits.items[moveIndex];
      ++moveIndex;
      scrollTo(currentMoveUnit.posX, currentMoveUnit.posY, true);
      actionState = 34;
      fadeStep = 2;
      return;
    }
    deadUnits.size = 0;
    moveIndex = 0;
    hasMoves = false;
    advanceTurnState(false);
  }

  /**
   * The map state is read back by loadState in the same order: turn and countdown fields, then per
   * tile its priority and an optional building, then both teams, the other actors, the trigger
   * flags from index 1, the current team, camera, cursor and selection.
   */
  private void saveState(DataOutputStream stream) throws IOException
  {
    stream.writeShort(defaultTileState);
    stream.writeShort(eventTurn);
    stream.writeShort(eventDelay);
    stream.writeBoolean(eventPending);
    stream.writeBoolean(alliedVictory);
    int row = 0;
    while (row < mapHeight2)
    {
      int col = 0;
      while (col < mapCols)
      {
        Tile tile;
        stream.writeByte((tile = tiles[row][col]).priority);
        if (tile.building != null)
        {
          // 0 means a building's data follows for this tile; -1 means none.
          stream.writeByte(0);
          tile.building.save(stream);
        }
        else
        {
          stream.writeByte(-1);
        }

        ++col;
      }
      ++row;
    }

    teams[0].save(stream);
    teams[1].save(stream);
    int savedCount = 0;
    int i = 0;
    Actor actor;
    while (i < allUnits.size)
    {
      // Kind 5 actors are the buildings already written with their tiles. They are left out here,
      // so the count written first matches the actors that follow.
      if ((actor = (Actor) allUnits.items[i]).kind != 5)
      {
        ++savedCount;
      }
      ++i;
    }

    stream.writeByte(savedCount);
    int j = 0;
    while (j < allUnits.size)
    {
      if ((actor = (Actor) allUnits.items[j]).kind != 5)
      {
        actor.save(stream);
      }
      ++j;
    }

    // Trigger 0 is the setup script, dropped once the level has started, so its flag is not
    // stored.
    int k = 1;
    while (k < doorList.length)
    {
      stream.writeBoolean(doorList[k].enabled);
      ++k;
    }

    stream.writeByte(currentTeamIndex);
    stream.writeShort(cameraPixelX);
    stream.writeShort(cameraPixelY);
    // startWalk(8) first finishes any half-done cursor step and then stops walking. The cursor
    // written next is therefore on a tile boundary.
    clampCamera();
    startWalk(8);
    stream.writeShort(cursorX2);
    stream.writeShort(cursorY2);
    if (selectedUnit != null)
    {
      stream.writeByte(selectedUnit.slotA);
      stream.writeByte(selectedUnit.slotB);
    }
    else
    {
      // -1, -1 means no unit was selected.
      stream.writeByte(-1);
      stream.writeByte(-1);
    }

  }

  private void loadState(DataInputStream stream) throws IOException
  {
    // restartLevel(true) reloads the map and triggers without configuring teams or running trigger
    // 0. allUnits then holds only the map's buildings before the saved actors are added.
    restartLevel(true);
    // Trigger 0 had already run when the save was made, so it is dropped here too.
    doorList[0] = null;
    defaultTileState = stream.readShort();
    eventTurn = stream.readShort();
    eventDelay = stream.readShort();
    eventPending = stream.readBoolean();
    alliedVictory = stream.readBoolean();
    int row = 0;
    while (row < mapHeight2)
    {
      int col = 0;
      while (col < mapCols)
      {
        Tile tile;
        (tile = tiles[row][col]).priority = stream.readByte();
        if (stream.readByte() == 0)
        {
          Actor building = new Actor((byte) 5, effectSheetA);
          // This skips the kind byte that leads the building data; the actor loop below reads the
          // same leading byte before Actor.load.
          stream.readByte();
          building.load(stream);
          // The map's own building on this tile is replaced by the saved one.
          allUnits.remove(tile.building);
          tile.building = building;
          allUnits.add(building);
        }
        ++col;
      }
      ++row;
    }

    teams[0].load(stream, playerFactions[0] == 0 ? imageSetA : imageSetB);
    teams[1].load(stream, playerFactions[1] == 0 ? imageSetA : imageSetB);
    byte actorCount = stream.readByte();
    allUnits.ensureCapacity(actorCount);
    int i = 0;
    Actor actor;
    while (i < actorCount)
    {
      SpriteSet sprites = null;
      byte kind = stream.readByte();
      // Sprite sets are chosen by kind, as when these actors were first created. Any other kind
      // gets no sprite set.
      switch (kind)
      {
        case 2:
          sprites = effectSheetC;
          break;
        case 3:
          sprites = artillerySet;
          break;
        case 4:
          sprites = depotSprites;
          break;
        case 6:
          sprites = bridgeSprites;
          break;
        case 7:
          sprites = airSet;
          break;
        default:
          break;
      }

      (actor = new Actor(kind, sprites)).load(stream);
      allUnits.add(actor);
      tiles[actor.posY / 24][actor.posX / 24].unit = actor;
      ++i;
    }

    int j = 1;
    while (j < doorList.length)
    {
      doorList[j].enabled = stream.readBoolean();
      ++j;
    }

    currentTeamIndex = stream.readByte();
    setSelectedUnit(null);
    cameraPixelX = stream.readShort();
    cameraPixelY = stream.readShort();
    clampCamera();
    setWalkPosition(stream.readShort(), stream.readShort());
    buildMinimap();
    // endTurn true restores the turn without the start-of-turn energy refill and damage queue.
    setTeam(currentTeamIndex, true);
    byte unitId = stream.readByte();
    byte unitTeam = stream.readByte();
    Player2 unit;
    if (unitId != -1 && ((unit = findUnit(unitId, unitTeam)) != null))
    {
      // The saved selection is restored only if it belongs to the team whose turn it is.
      if (unitTeam == currentTeamIndex)
      {
        unit.lastFrame = 0;
        setSelectedUnit(unit);
        updateCursorState();
      }
    }

    active = true;
  }

  /**
   * True only in an idle state of a human turn with no action or trigger running. It gates End
   * Turn and Save Game.
   */
  private boolean canAcceptInput()
  {
    return ((actionState != 0 && actionState != 14 && actionState != 4 && actionState != 5 && actionState != 6) || fadeStep == 2 || inBattle || activeTeam.aggressive) ? false : true;
  }

  private void resetTeams()
  {
    // missionProgress is -1 for locked, 0 for open and above 0 for times won. Only the first
    // mission starts open.
    missionProgress[0] = 0;
    int i = 1;
    while (i < missionProgress.length)
    {
      missionProgress[i] = -1;
      ++i;
    }

    initTeam(0);
    initTeam(1);
    selectedSlot4 = -1;
    inputMode = -1;
  }

  /**
   * Sets a "Player N" name, faction equal to the index, and the first icon.
   */
  private static void initTeam(int index)
  {
    computerPlayers[index] = false;
    playerNames[index] = new MenuItem(playerLabel);
    playerNames[index].setValue(index + 1);
    playerFactions[index] = (byte) index;
    playerIcons[index] = 0;
  }

  /**
   * Counts missions won at least once.
   */
  private static byte countActiveTeams()
  {
    byte total = 0;
    int i = 0;
    while (i < missionProgress.length)
    {
      if (missionProgress[i] > 0)
      {
        ++total;
      }
      ++i;
    }

    return total;
  }

  /**
   * This is the team setup shared by every slot save; loadTeams reads it in the same order.
   * missionProgress is always written as 5 bytes.
   */
  private void saveTeams(DataOutputStream stream) throws IOException
  {
    stream.write(missionProgress, 0, missionProgress.length);
    stream.writeBoolean(computerPlayers[0]);
    stream.writeBoolean(computerPlayers[1]);
    playerNames[0].save(stream);
    playerNames[1].save(stream);
    stream.write(playerFactions, 0, 2);
    stream.write(playerIcons, 0, 2);
    stream.writeByte(selectedSlot4);
    stream.writeByte(inputMode);
    stream.writeByte(menuRow);
    stream.writeByte(currentLevel);
  }

  private void loadTeams(DataInputStream stream) throws IOException
  {
    // readFully reads exactly missionProgress.length bytes, matching saveTeams.
    readFully(stream, missionProgress);
    computerPlayers[0] = stream.readBoolean();
    computerPlayers[1] = stream.readBoolean();
    playerNames[0] = new MenuItem(stream);
    playerNames[1] = new MenuItem(stream);
    playerFactions[0] = stream.readByte();
    playerFactions[1] = stream.readByte();
    playerIcons[0] = stream.readByte();
    playerIcons[1] = stream.readByte();
    selectedSlot4 = stream.readByte();
    inputMode = stream.readByte();
    menuRow = stream.readByte();
    currentLevel = stream.readByte();
  }

  private void createTeams()
  {
    teams = new AiPlayer[2];
    teams[0] = new AiPlayer(this);
    teams[1] = new AiPlayer(this);
  }

  private void configureTeam(int index)
  {
    AiPlayer team;
    (team = teams[index]).start(index, computerPlayers[index]);
    team.name = playerNames[index];
    team.icon = playerIcons[index];
  }

  /**
   * Tutorial setup: inputMode 2, the default teams, and currentLevel 7 used directly as the
   * mission resource index.
   */
  private void setupDefaultTeams()
  {
    playerNames[0] = defaultTeamA;
    playerNames[1] = defaultTeamB;
    playerFactions[0] = 0;
    playerFactions[1] = 1;
    playerIcons[0] = 0;
    playerIcons[1] = 1;
    selectedSlot4 = 0;
    inputMode = 2;
    menuRow = -1;
    currentLevel = 7;
    setState((byte) 8, true);
    restartLevel(false);
  }

  private void playScript()
  {
    // This plays only while input would be accepted (fadeStep 0). Keys go through the play handler
    // as under overlay 0.
    if (!scriptPlaying || fadeStep != 0)
    {
      return;
    }
    if (++scriptPos == scriptDelay)
    {
      fadeTarget = 0;
      handleKey(scriptArgs[scriptIndex]);
      fadeTarget = 8;
      scriptPos = 0;
      ++scriptIndex;
    }

    if (scriptIndex == scriptArgs.length)
    {
      scriptPlaying = false;
      runTrigger();
    }

  }

  private Player2 findUnit(int unitId, int team)
  {
    return teams[team].findUnitById(unitId);
  }

  private void removeUnit(Player2 unit)
  {
    // finished and lastUnit2 feed triggers 4 and 6, which are checked at the end.
    AiPlayer team;
    (team = teams[unit.slotB]).units.remove(unit);
    team.finished = true;
    tiles[unit.posY / 24][unit.posX / 24].unit = null;
    if (selectedTarget == unit)
    {
      selectedTarget = null;
    }

    if (movingUnit == unit)
    {
      movingUnit = null;
      autoEnd = false;
    }

    if (selectedUnit == unit)
    {
      setSelectedUnit(null);
      resetCamera();
    }
    if (lastUnit == unit)
    {
      lastUnit = null;
    }
    targetList.remove(unit);
    lastUnit2 = unit;
    checkTriggers(4);
    checkTriggers(5);
    checkTriggers(6);
  }

  private void resetUnitStates()
  {
    // Clears every target mark (lastFrame -1) but keeps the selected unit's mark.
    byte savedFrame = -1;
    if (selectedUnit != null)
    {
      savedFrame = selectedUnit.lastFrame;
    }
    teams[0].resetUnitFlags();
    teams[1].resetUnitFlags();
    int i = 0;
    while (i < allUnits.size)
    {
      ((Actor) allUnits.items[i]).lastFrame = -1;
      ++i;
    }

    if (selectedUnit != null)
    {
      selectedUnit.lastFrame = savedFrame;
    }

  }

  private void initMission(byte mapId)
  {
    actionState = 0;
    allUnits = new ObjectList();
    loadMap(mapId);
    createTeams();
    teams[0].start(0, false);
    teams[1].start(1, false);
    centerOffsetX = screenWidth - mapPixelWidth >> 1;
    centerOffsetY = 0;
    cameraPixelX = -centerOffsetX;
    cameraPixelY = 0;
    tileRow = 0;
    tileCol = 0;
    endRow = mapHeight2;
    endCol = mapCols;
    resetEffectTimers();
  }

  private void releaseMission()
  {
    allUnits = null;
    tiles = null;
    teams = null;
    minimap = null;
    miniGroups = null;
    miniGroupColors = null;
  }

  private void loadMap(int mapId)
  {
    try
    {
      DataInputStream stream = openResource(mapId, this);
      // The layout is: rows, columns, one type byte per tile, then a building count and row,
      // column and type for each building.
      mapHeight2 = stream.readByte();
      mapCols = stream.readByte();
      tileLayer = new TiledLayer(mapCols, mapHeight2, logoImage, 24, 24);
      animatedTileId = tileLayer.createAnimatedTile(1);
      tiles = new Tile[mapHeight2][mapCols];
      int row = 0;
      while (row < mapHeight2)
      {
        int col = 0;
        while (col < mapCols)
        {
          Tile tile;
          (tile = new Tile()).row = (byte) row;
          tile.col = (byte) col;
          tile.typeId = stream.readByte();
          int cell;
          // type 0 is drawn with the animated tile
          if (tile.typeId != 0)
          {
            // TiledLayer tiles are numbered from 1, so type t shows the sheet's tile t counted
            // from 0. Type 0 uses the animated tile instead.
            cell = tile.typeId + 1;
          }
          else
          {
            cell = animatedTileId;
          }

          tileLayer.setCell(col, row, cell);
          // mapDataA, B and C give blocked, walkable and cost for each tile type. Walkable tiles
          // start visible.
          tile.blocked = (mapDataA[tile.typeId] == 1);
          tile.visible = tile.walkable = mapDataB[tile.typeId] == 1;
          tile.cost = mapDataC[tile.typeId];
          tiles[row][col] = tile;
          ++col;
        }
        ++row;
      }

      int nextRow = 0;
      while (nextRow < mapHeight2)
      {
        int col = 0;
        Tile tile;
        while (col < mapCols)
        {
          tile = tiles[nextRow][col];
          if (col > 0)
          {
            // Edge frames depend on the neighbours' types. The first and last columns have no
            // outer neighbour and keep their default.
            tile.frameA = mapDataD[tiles[nextRow][col - 1].typeId];
          }

          if (col < mapCols - 1)
          {
            tile.frameB = mapDataD[tiles[nextRow][col + 1].typeId];
          }
          ++col;
        }
        ++nextRow;
      }

      mapPixelWidth = 24 * this.mapCols;
      mapPixelHeight = 24 * this.mapHeight2;
      byte buildingCount = stream.readByte();
      int i = 0;
      while (i < buildingCount)
      {
        byte buildingRow = stream.readByte();
        byte buildingCol = stream.readByte();
        byte buildingType = stream.readByte();
        Actor building;
        (building = new Actor((byte) 5, this.effectSheetA)).setVariant(buildingType);
        building.setPosition2(buildingCol * 24, buildingRow * 24);
        building.statusFlags = 0;
        this.allUnits.add(building);
        this.tiles[buildingRow][buildingCol].building = building;
        if (buildingType == 1)
        {
          // A building of type 1 sets its tile's cost to 3.
          this.tiles[buildingRow][buildingCol].cost = 3;
        }

        ++i;
      }

      stream.close();
      resetOpenList();
      return;
    }
    catch (Exception ex)
    {
      return;
    }

  }

  // Open list kept as a binary min-heap ordered by tile priority
  private boolean pushOpenNode(Tile tile)
  {
    // The open list is mapSpawns[0..openCount) kept as a min-heap on Tile.estimate. There is one
    // slot per map tile, so a push fails only when every tile is already open.
    if (openCount == mapSpawns.length)
    {
      return false;
    }
    int index;
    // This sifts up: each parent with a larger estimate moves down one level until the new tile's
    // slot is found. For example, openCount 5 starts at index 5, whose parent is (5-1)>>1 = 2.
    int parent = (index = openCount) - 1 >> 1;
    while (index > 0 && (mapSpawns[parent].estimate > tile.estimate))
    {
      mapSpawns[index] = mapSpawns[parent];
      index = parent;
      parent = parent - 1 >> 1;
    }

    mapSpawns[index] = tile;
    ++openCount;
    return true;
  }

  private Tile popOpenNode()
  {
    if (openCount == 0)
    {
      return null;
    }
    // The root is removed and the last element takes its place, then sinks. The removed tile is
    // parked in the freed slot just past the heap end. An empty heap returns null.
    Tile top = mapSpawns[0];
    --openCount;
    mapSpawns[0] = mapSpawns[openCount];
    mapSpawns[openCount] = top;
    siftDown(0);
    return top;
  }

  private void siftDown(int index)
  {
    // The children of slot i are 2i+1 and 2i+2, so slot 1 has children 3 and 4.
    int left = (index << 1) + 1;
    int right = (index << 1) + 2;
    int smallest;
    if (left < openCount && (mapSpawns[left].estimate < mapSpawns[index].estimate))
    {
      smallest = left;
    }
    else
    {
      smallest = index;
    }

    if (right < this.openCount && (mapSpawns[right].estimate < mapSpawns[smallest].estimate))
    {
      smallest = right;
    }

    // This recurses only while a child is smaller, so the depth is bounded by the heap height.
    if (smallest != index)
    {
      Tile swap = mapSpawns[index];
      mapSpawns[index] = mapSpawns[smallest];
      mapSpawns[smallest] = swap;
      siftDown(smallest);
    }

  }

   private void promoteToFront(Tile tile) {
      // This is used when an open tile gets a lower cost. A linear search finds it, it is swapped
      // into the root, and the root is sifted down. A tile that is not in the open list is left
      // alone.
      int found = -1;

      for(int idx = 0; idx < this.openCount; ++idx) {
         if (this.mapSpawns[idx] == tile) {
            found = idx;
            break;
         }
      }

      if (found == -1) {
         return;
      } else {
         Tile first = this.mapSpawns[0];
         this.mapSpawns[0] = this.mapSpawns[found];
         this.mapSpawns[found] = first;
         this.siftDown(0);
      }
   }

   private void resetOpenList() {
      // There is one slot per tile. After a search, tracePath reuses this array for the finished
      // route and openCount becomes the route length.
      this.mapSpawns = new Tile[this.mapCols * this.mapHeight2];
      this.openCount = 0;
   }

   // Best-first search over the tile grid; with weighUnits set, occupied tiles cost extra or block.
   public final byte findRoute(int startRow, int startCol, int goalRow, int goalCol, boolean weighUnits) {
      // This clears cost, estimate, parent and state on every tile, so move markers laid by
      // spreadCosts are lost. A caller that needs a tile's cost has to read it before calling
      // this.
      this.resetTiles();

      // This drops references left from the previous search or route before the heap is refilled.
      for(int idx = 0; idx < this.openCount; ++idx) {
         this.mapSpawns[idx] = null;
      }

      this.openCount = 0;
      Tile start = this.tiles[startRow][startCol];
      start.estimate = 0;
      start.cost = 0;
      start.parent = null;
      // Tile state is 0 for unseen, 1 for open and 2 for expanded.
      start.state = 1;
      this.pushOpenNode(start);

      while(this.openCount != 0) {
         Tile current = this.popOpenNode();
         current.state = 2;

         // Only the first four dirOffsets entries are used, so routes never move diagonally.
         for(byte dir = 0; dir < 4; ++dir) {
            byte row = (byte)(current.row + dirOffsets[dir][0]);
            byte col = (byte)(current.col + dirOffsets[dir][1]);
            if (row >= 0 && row < this.mapHeight2 && col >= 0 && col < this.mapCols) {
               Tile next = this.tiles[row][col];
               boolean canEnter = true;
               // Each step costs 1. With weighUnits set, occupants add extra cost or block the
               // tile below.
               int cost = current.cost + 1;
               if (weighUnits) {
                  if (!next.walkable) {
                     canEnter = false;
                  } else if (next.unit != null) {
                     if (next.unit.kind == 1) {
                        Player2 unit = (Player2)next.unit;
                        // A unit of an aggressive team adds 5 and any other unit adds 2. A unit
                        // never ends the search; tracePath cuts the route at the first one.
                        if (this.teams[unit.slotB].aggressive) {
                           cost += 5;
                        } else {
                           cost += 2;
                        }
                     } else if (next.unit.kind == 3) {
                        // A kind 3 actor can be entered only as the goal itself. Every other
                        // non-unit actor blocks the tile.
                        canEnter = next.row == goalRow && next.col == goalCol;
                     } else {
                        canEnter = false;
                     }
                  } else if (next.building != null) {
                     // A building with statusFlags 1 blocks. One in sequence 0 can be crossed at 2
                     // extra.
                     if (next.building.statusFlags == 1) {
                        canEnter = false;
                     } else if (next.building.sequence == 0) {
                        cost += 2;
                     }
                  }
               } else {
                  // Without weighUnits, only tiles that isEmpty() accepts can be entered.
                  canEnter = next.isEmpty();
               }

               if (canEnter) {
                  if (next.state == 0) {
                     next.parent = current;
                     next.cost = cost;
                     next.state = 1;
                     next.estimateTo(goalRow, goalCol);
                     next.direction = dir;
                     this.pushOpenNode(next);
                     // The search stops as soon as the goal is first pushed onto the open list,
                     // not when it would be popped.
                     if (next.row == goalRow && next.col == goalCol) {
                        return this.tracePath(goalRow, goalCol, weighUnits);
                     }
                  } else if (next.state == 1 && cost < next.cost) {
                     next.parent = current;
                     next.cost = cost;
                     next.direction = dir;
                     next.estimateTo(goalRow, goalCol);
                     this.promoteToFront(next);
                  }
               }
            }
         }
      }

      // -1 means every reachable tile was expanded without meeting the goal.
      return -1;
   }

   // Copies the found path into the list; with weighUnits set it is cut at the first occupied tile.
   private byte tracePath(int row, int col, boolean weighUnits) {
      // This walks the parent links twice: once to count the route, then to store it start-first
      // in mapSpawns. For example, start, A, B, goal gives openCount 4 with the start at index 0.
      Tile node = this.tiles[row][col];

      int length;
      for(length = 0; node != null; ++length) {
         node = node.parent;
      }

      this.openCount = length;
      node = this.tiles[row][col];

      for(int idx = length - 1; idx >= 0; --idx) {
         this.mapSpawns[idx] = node;
         node = node.parent;
      }

      // Each tile's direction held the step that arrived at it. Shifting by one makes entry i hold
      // the direction that leaves it. The last entry keeps its arrival direction, which
      // startMission uses as the final facing.
      for(int idx = 0; idx < this.openCount - 1; ++idx) {
         this.mapSpawns[idx].direction = this.mapSpawns[idx + 1].direction;
      }

      if (!weighUnits) {
         return 0;
      } else {
         // Only intermediate tiles are checked; index 0 is the start and the goal is left out. The
         // route is shortened so that it ends on the first occupied tile.
         for(int idx = 1; idx < this.openCount - 1; ++idx) {
            Tile step;
            if ((step = this.mapSpawns[idx]).walkable) {
               if (step.unit != null) {
                  if (step.unit.kind == 1) {
                     Player2 unit = (Player2)step.unit;
                     if (this.teams[unit.slotB].aggressive) {
                        // If the blocker is the first step (idx 1), the code tells why: 3 for an
                        // aggressive team's unit, 1 for another unit, 2 for a closed building.
                        // With at least one free step before it, the result is 0. For example, a
                        // blocker at index 3 leaves openCount 4 and returns 0.
                        this.openCount = idx + 1;
                        if (idx > 1) {
                           return 0;
                        }

                        return 3;
                     }

                     this.openCount = idx + 1;
                     if (idx > 1) {
                        return 0;
                     }

                     return 1;
                  }
               } else if (step.building != null && step.building.sequence == 0) {
                  this.openCount = idx + 1;
                  if (idx > 1) {
                     return 0;
                  }

                  return 2;
               }
            }
         }

         return 0;
      }
   }

   public final void resetTiles() {
      // Every tile is marked unreached (cost -1) before a flood fill or route search.
      for(int row = 0; row < this.mapHeight2; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            Tile tile;
            (tile = this.tiles[row][col]).cost = -1;
            tile.estimate = -1;
            tile.parent = null;
            tile.state = 0;
         }
      }

   }

   public final void spreadCosts(byte row, byte col, byte steps, byte maxSteps, boolean walkableOnly) {
      // This is a depth-first flood. Each neighbour gets the step count at which it was reached,
      // and is revisited whenever a smaller count arrives. With maxSteps 3, orthogonal neighbours
      // get 1, theirs 2, and so on up to 3. The start tile gets a cost only if a neighbour reaches
      // it again.
      if (steps < maxSteps) {
         ++steps;

         for(byte dir = 0; dir < 4; ++dir) {
            byte nextRow = (byte)(row + dirOffsets[dir][0]);
            byte nextCol = (byte)(col + dirOffsets[dir][1]);
            if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols) {
               Tile tile = this.tiles[nextRow][nextCol];
               boolean canEnter;
               // walkableOnly serves blast spread, which ignores occupants. Otherwise only tiles
               // that isEmpty() accepts are entered, as for movement.
               if (walkableOnly) {
                  canEnter = tile.walkable;
               } else {
                  canEnter = tile.isEmpty();
               }

               // A tile is revisited only on a strictly smaller count, which keeps the recursion
               // finite.
               if (canEnter && (tile.cost == -1 || steps < tile.cost)) {
                  tile.cost = steps;
                  this.spreadCosts(nextRow, nextCol, steps, maxSteps, walkableOnly);
               }
            }
         }

      }
   }

   public final void markReachable(byte row, byte col) {
      // This flood fill marks every connected walkable tile with cost 1; occupants do not stop it.
      // The recursion depth can reach the number of connected walkable tiles.
      this.tiles[row][col].cost = 1;

      for(byte dir = 0; dir < 4; ++dir) {
         byte nextRow = (byte)(row + dirOffsets[dir][0]);
         byte nextCol = (byte)(col + dirOffsets[dir][1]);
         Tile tile;
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols && (tile = this.tiles[nextRow][nextCol]).walkable && tile.cost == -1) {
            this.markReachable(nextRow, nextCol);
         }
      }

   }

   /**
    * Returns the first usable target beside (row, col), checking up, down, left and right in that
    * order, or null.
    */
   public final Actor findAdjacentTarget(int row, int col) {
      for(int dir = 0; dir < 4; ++dir) {
         int nextRow = row + dirOffsets[dir][0];
         int nextCol = col + dirOffsets[dir][1];
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols) {
            Tile tile;
            // A building counts only while no unit stands on its tile.
            if ((tile = this.tiles[nextRow][nextCol]).building != null && tile.unit == null) {
               return tile.building;
            }

            if (tile.unit != null) {
               // A kind 3 actor counts only in sequence 0, and a kind 7 actor only while its
               // statusFlags is non-zero.
               if (tile.unit.kind == 3 && tile.unit.sequence == 0) {
                  return tile.unit;
               }

               if (tile.unit.kind == 7 && tile.unit.statusFlags != 0) {
                  return tile.unit;
               }
            }
         }
      }

      return null;
   }

   /**
    * dirCount 4 checks the orthogonal neighbours and 8 adds the diagonals from dirOffsets. Off-map
    * neighbours never count.
    */
   private int countPassable(int row, int col, int dirCount) {
      int count = 0;

      for(int dir = 0; dir < dirCount; ++dir) {
         int nextRow = row + dirOffsets[dir][0];
         int nextCol = col + dirOffsets[dir][1];
         if (nextRow >= 0 && nextRow < this.mapHeight2 && nextCol >= 0 && nextCol < this.mapCols && this.tiles[nextRow][nextCol].isEmpty()) {
            ++count;
         }
      }

      return count;
   }

   private void resetView() {
      this.movingUnit2 = null;
      this.cameraState = 0;
      this.cameraPixelY = 0;
      this.cameraPixelX = 0;
      this.cameraAnim = new PathQueue();
      this.clampCamera();
   }

   private void updateCamera() {
      switch(this.cameraState) {
      case 1:
         this.centerCameraOn(this.movingUnit2.posX, this.movingUnit2.posY, true);
         return;
      case 2:
         this.centerCameraOn(this.cursorX2, this.cursorY2, true);
         return;
      case 3:
         if (this.cameraAnim.position < this.cameraAnim.length) {
            int step;
            if ((step = (this.cameraAnim.length - this.cameraAnim.position >> 1) + 1) > 50) {
               step = 50;
            }

            this.cameraAnim.advance(step);
            this.cameraPixelX = this.cameraAnim.x;
            this.cameraPixelY = this.cameraAnim.y;
            this.clampCamera();
            return;
         }

         this.cameraState = 0;
         this.setWalkPosition(this.targetX, this.targetY);
         return;
      case 4:
         if (this.panStep < this.panSteps) {
            this.cameraPixelX = this.panStartX + this.randomInt(2) * this.panDx;
            this.cameraPixelY = this.panStartY + this.randomInt(2) * this.panDy;
            ++this.panStep;
         } else {
            this.cameraPixelX = this.panStartX;
            this.cameraPixelY = this.panStartY;
            this.cameraState = 0;
         }

         this.clampCamera();
         break;
      default:
         break;
      }

   }

   private void clampCamera() {
      this.maxCameraX = this.mapPixelWidth - this.visibleWidth;
      this.maxCameraY = this.mapPixelHeight - this.visibleHeight;
      if (this.cameraPixelX < 0) {
         this.cameraPixelX = 0;
      } else if (this.cameraPixelX > this.maxCameraX) {
         this.cameraPixelX = this.maxCameraX;
      }

      if (this.cameraPixelY < 0) {
         this.cameraPixelY = 0;
      } else if (this.cameraPixelY > this.maxCameraY) {
         this.cameraPixelY = this.maxCameraY;
      }

      this.tileRow = this.cameraPixelY / 24;
      this.tileCol = this.cameraPixelX / 24;
      this.centerOffsetX = -(this.cameraPixelX % 24);
      this.centerOffsetY = -(this.cameraPixelY % 24);
      this.endRow = this.tileRow + this.tileOffsetY + (this.centerOffsetY == 0 ? 0 : 1);
      this.endCol = this.tileCol + this.tileOffsetX + (this.centerOffsetX == 0 ? 0 : 1);
      if (this.endRow >= this.mapHeight2) {
         this.endRow = this.mapHeight2;
      }

      if (this.endCol >= this.mapCols) {
         this.endCol = this.mapCols;
      }

   }

   private void centerCameraOn(int x, int y, boolean tileCenter) {
      int viewHeight = this.layoutMode != 0 && this.layoutMode != 2 ? this.screenHeight : 172;
      this.cameraPixelX = x - (this.visibleWidth >> 1) + (tileCenter ? 12 : 0);
      this.cameraPixelY = y - (viewHeight >> 1) + (tileCenter ? 12 : 0);
      this.clampCamera();
      this.setWalkPosition(x, y);
   }

   private void scrollTo(int x, int y, boolean tileCenter) {
      int viewHeight = this.layoutMode != 0 && this.layoutMode != 2 ? this.screenHeight : 172;
      int destX = x - (this.visibleWidth >> 1) + (tileCenter ? 12 : 0);
      int destY = y - (viewHeight >> 1) + (tileCenter ? 12 : 0);
      if (destX < 0) {
         destX = 0;
      } else if (destX > this.maxCameraX) {
         destX = this.maxCameraX;
      }

      if (destY < 0) {
         destY = 0;
      } else if (destY > this.maxCameraY) {
         destY = this.maxCameraY;
      }

      this.cameraAnim.start(this.cameraPixelX, this.cameraPixelY, destX, destY);
      if (this.cameraAnim.length > 0) {
         this.targetX = x;
         this.targetY = y;
         this.cameraState = 3;
      } else {
         this.setWalkPosition(x, y);
      }
   }

   private void scrollToCenterOf(int x1, int y1, int x2, int y2, boolean tileCenter) {
      this.scrollTo(x1 + x2 >> 1, y1 + y2 >> 1, tileCenter);
   }

   private boolean isNearViewport(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      if (dx < this.canvasWidth2 - 24 && dy < this.canvasHeight2 - 24) {
         return true;
      } else {
         return false;
      }
   }

   private void startPanning(int steps, int dx, int dy) {
      this.panSteps = steps;
      this.panDx = dx;
      this.panDy = dy;
      this.panStep = 0;
      this.panStartX = this.cameraPixelX;
      this.panStartY = this.cameraPixelY;
      this.cameraState = 4;
   }

   private int toScreenX(int x) {
      return x + 12 - this.cameraPixelX;
   }

   private int toScreenY(int y) {
      return y + 12 - this.cameraPixelY;
   }

   private void resetScrollBounds() {
      this.maxWalkX = this.mapPixelWidth - 24;
      this.lastMoveId = this.mapPixelHeight - 24;
      this.lastTileId = this.cursorY2 = 0;
      this.mapWidth = this.cursorX2 = 0;
      this.cursorCol = this.cursorRow = 0;
      this.dirty = true;
      this.walking = false;
   }

   private void startWalk(int direction) {
      if (this.walking) {
         while(this.walking) {
            this.stepWalk();
         }
      }

      this.walking = true;
      switch(direction) {
      case 0:
         this.walkDirection = 0;
         break;
      case 1:
         this.walkDirection = 1;
         break;
      case 2:
         this.walkDirection = 2;
         break;
      case 3:
         this.walkDirection = 3;
         break;
      default:
         this.walking = false;
      }

      if (this.walking) {
         this.walkSteps = 0;
      }

   }

   private void stepWalk() {
      if (this.walking) {
         int dx = 0;
         int dy = 0;
         if (this.walkSteps < 2) {
            this.cursorX2 += dirOffsets[this.walkDirection][1] * 12;
            this.cursorY2 += dirOffsets[this.walkDirection][0] * 12;
            ++this.walkSteps;
            if (this.cursorX2 < 0) {
               this.cursorX2 = 0;
            } else if (this.cursorX2 > this.maxWalkX) {
               this.cursorX2 = this.maxWalkX;
            }

            if (this.cursorY2 < 0) {
               this.cursorY2 = 0;
            } else if (this.cursorY2 > this.lastMoveId) {
               this.cursorY2 = this.lastMoveId;
            }

            this.lastTileId = this.toScreenX(this.cursorX2);
            this.mapWidth = this.toScreenY(this.cursorY2);
            if (this.lastTileId < 0) {
               dx = this.lastTileId;
            } else if (this.lastTileId + 10 > this.visibleWidth) {
               dx = this.lastTileId + 10 - this.visibleWidth;
            }

            if (this.mapWidth < 0) {
               dy = this.mapWidth;
            } else if (this.mapWidth + 10 > this.visibleHeight) {
               dy = this.mapWidth + 10 - this.visibleHeight;
            }

            if (dx != 0 || dy != 0) {
               this.cameraPixelX += dx;
               this.cameraPixelY += dy;
               this.clampCamera();
               this.lastTileId = this.toScreenX(this.cursorX2);
               this.mapWidth = this.toScreenY(this.cursorY2);
            }
         } else {
            this.walking = false;
         }

         this.cursorRow = (byte)(this.cursorY2 / 24);
         this.cursorCol = (byte)(this.cursorX2 / 24);
      } else {
         this.lastTileId = this.toScreenX(this.cursorX2);
         this.mapWidth = this.toScreenY(this.cursorY2);
      }

   }

   private void setWalkPosition(int x, int y) {
      this.cursorX2 = x;
      this.cursorY2 = y;
      this.cursorRow = (byte)(this.cursorY2 / 24);
      this.cursorCol = (byte)(this.cursorX2 / 24);
      this.lastTileId = this.toScreenX(x);
      this.mapWidth = this.toScreenY(y);
   }

   private void buildMinimap() {
      this.itemWidth = this.mapCols * 4;
      this.itemHeight = this.mapHeight2 * 4;
      this.minimap = Image.createImage(this.itemWidth, this.itemHeight);
      Graphics graphics = this.minimap.getGraphics();
      int y = 0;

      for(int row = 0; row < this.mapHeight2; ++row) {
         int x = 0;

         for(int col = 0; col < this.mapCols; ++col) {
            Tile tile = this.tiles[row][col];
            int sheetRow = tile.typeId >> 3;
            graphics.setClip(x, y, 4, 4);
            graphics.drawImage(this.tileSheet, x - 4 * (tile.typeId & 7), y - 4 * sheetRow, 20);
            if (tile.unit != null && tile.unit.kind == 6) {
               this.arrowIcons.drawFrame(graphics, 18, x, y);
            }

            x += 4;
         }

         y += 4;
      }

      this.miniGroups = new ObjectList[3];
      this.miniGroups[0] = this.teams[0].units;
      this.miniGroups[1] = this.teams[1].units;
      this.miniGroups[2] = this.allUnits;
      this.miniGroupColors = new int[3];
      this.miniGroupColors[0] = this.teamColors[playerFactions[0]];
      this.miniGroupColors[1] = this.teamColors[playerFactions[1]];
      this.miniGroupColors[2] = 16776960;
   }

   private void drawMinimap(Graphics graphics, int x, int y) {
      graphics.translate(x, y);
      graphics.setColor(7562071);
      graphics.drawRect(-1, -1, this.itemWidth + 1, this.itemHeight + 1);
      graphics.drawImage(this.minimap, 0, 0, 20);

      for(int group = 0; group < this.miniGroups.length; ++group) {
         ObjectList list = this.miniGroups[group];

         for(int idx = 0; idx < list.size; ++idx) {
            Actor actor;
            byte visibility;
            if ((actor = (Actor)list.items[idx]).kind != 6 && actor.kind != 5 && (visibility = actor.getDirBits(this.activeTeamIndex)) != 3) {
               switch(visibility) {
               case 0:
               case 1:
                  graphics.setColor(this.miniGroupColors[group]);
                  break;
               case 2:
                  graphics.setColor(16711935);
               }

               graphics.fillRect(actor.posX / 24 * 4, actor.posY / 24 * 4, 4, 4);
            }
         }
      }

      graphics.translate(-x, -y);
   }

   private void initMapView() {
      this.focusUnit = this.selectedUnit != null ? this.selectedUnit : this.activeTeam.findNextUnitIn(null, 1, false);
      this.blinkIndex = 0;
      this.menuPage = 0;
      this.panelMaxWidth = Math.max(this.itemWidth, 126);
      this.menuPageCount = this.panelMaxWidth;
      this.centerOnSelectedTile();
      this.panelX = this.panelTargetX;
      this.panelSlide = 0;
      onReturn(false);
      this.fadeTarget = 2;
   }

   private void centerOnSelectedTile() {
      this.openTooltip(this.focusUnit, false);
      this.scrollTime = 0;
      this.scrollTarget = 75 - (this.logoHeight >> 1);
      this.panelSlide = this.logoWidth;
      this.panelTextX = this.logoWidth - this.arrowIcons.getWidth(1) >> 1;
      this.panelTargetX = this.screenWidth - this.itemWidth;
      int markerX = this.focusUnit.posX / 24 * 4;
      if (this.logoWidth > this.panelTargetX + markerX - 4) {
         this.panelTargetX = this.logoWidth + 4;
      }

   }

   private void drawSidePanel(Graphics graphics) {
      this.drawBuffer(graphics);
      int delta = this.panelTargetX - this.panelX;
      this.panelX += delta >> 1;
      int panelLeft = this.panelX;
      int top = 75 - (this.itemHeight >> 1);
      graphics.translate(panelLeft + this.menuPageCount, top);
      this.setViewport(this.itemWidth, this.itemHeight, 0);
      this.paintBackground(graphics, 0, 0);
      this.drawMinimap(graphics, 0, 0);
      ++this.blinkIndex;
      if (this.blinkIndex == this.blinkColors.length) {
         this.blinkIndex = 0;
      }

      graphics.setColor(this.blinkColors[this.blinkIndex]);
      graphics.fillRect(this.focusUnit.posX / 24 * 4, this.focusUnit.posY / 24 * 4, 4, 4);
      graphics.translate(-panelLeft - this.menuPageCount, -top);
      this.paintInfoBox(graphics, false);
      graphics.translate(25, 144 + this.menuPageCount);
      this.setViewport(126, 76, 15645474);
      this.paintBackground(graphics, 0, 0);
      byte type = this.focusUnit.equipment[0];
      this.textBuffer.length = 0;
      this.textBuffer.append(titleTexts[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(apPerShotLabel);
      this.textBuffer.append(weaponApPerShot[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(ammoLabel);
      this.textBuffer.append(this.focusUnit.ammo);
      this.textBuffer.append('\n');
      this.textBuffer.append(ammoPerShotLabel);
      this.textBuffer.append(statBytes[type]);
      this.textBuffer.append('\n');
      this.textBuffer.append(maxAmmoLabel);
      this.textBuffer.append(weaponMaxAmmo[type]);
      this.fontRenderer.drawLines(graphics, this.textBuffer, 3, 1, 20);
      this.cardRenderer.drawFrameCentered(graphics, type, 96, 18);
      graphics.setColor(7562071);
      graphics.fillRect(0, 37, 126, 1);
      graphics.fillRect(0, 57, 126, 1);
      graphics.fillRect(63, 38, 1, 38);
      byte slot = this.focusUnit.equipment[1];
      this.hudIconE.drawFrame(graphics, 0, 2, 40);
      this.fontRenderer.drawLines(graphics, slot != -1 ? slotTextsB[slot] : noItemLabel, 20, 41, 20);
      slot = this.focusUnit.equipment[2];
      this.hudIconE.drawFrame(graphics, 1, 66, 40);
      this.fontRenderer.drawLines(graphics, slot != -1 ? slotTextsC[slot] : noItemLabel, 84, 41, 20);
      slot = this.focusUnit.equipment[3];
      this.hudIconE.drawFrame(graphics, 2, 2, 59);
      this.fontRenderer.drawLines(graphics, slot != -1 ? slotTextsA[slot] : noItemLabel, 20, 60, 20);
      slot = this.focusUnit.equipment[4];
      this.hudIconE.drawFrame(graphics, 3, 66, 59);
      this.fontRenderer.drawLines(graphics, slot != -1 ? slotTextsD[slot] : noItemLabel, 84, 60, 20);
      graphics.translate(-25, -144 - this.menuPageCount);
      graphics.translate(-this.menuPageCount - this.panelSlide, 0);
      this.drawTooltip2(graphics);
      this.arrowIcons.drawFrame(graphics, 1, this.panelTextX, 54 - this.arrowPadding);
      this.arrowIcons.drawFrame(graphics, 2, this.panelTextX, 90 + this.arrowPadding);
      graphics.translate(this.menuPageCount + this.panelSlide, 0);
      switch(this.menuPage) {
      case 0:
         this.menuPageCount >>= 1;
         if (this.menuPageCount == 0) {
            this.menuPage = 1;
         }
         break;
      case 1:
         if (this.panelSlide > 0) {
            this.panelSlide >>= 1;
         }
         break;
      case 2:
         this.menuPageCount <<= 1;
         if (this.menuPageCount >= this.panelMaxWidth) {
            this.fadeTarget = 0;
         }
      }

   }

   private void initTooltip() {
      this.tooltipIconSize = this.arrowIcons.getHeight(6);
      this.idleTicks = 0;
      this.idleLimit = 0;
   }

   private void showTooltipFor(Player2 target, MenuItem text, int frames) {
      this.setupTooltip(this.toScreenX(target.posX), this.toScreenY(target.posY), text, frames);
      this.focusTarget = target;
   }

   private void setupTooltip(int x, int y, MenuItem text, int frames) {
      frames <<= 1;
      this.focusTarget = null;
      this.actionMenu = text;
      this.idleLimit = frames;
      this.idleTicks = 0;
      this.tooltipTextWidth = this.fontRenderer.maxLineWidth(this.actionMenu);
      this.tooltipTextHeight = this.fontRenderer.measureHeight(this.actionMenu);
      this.tooltipWidth = this.tooltipTextWidth + 8;
      this.tooltipHeight = this.tooltipTextHeight + 8;
      this.layoutTooltip(x, y);
   }

   // Places the bubble right of or left of the point and above or below it, picking the arrow frame to match.
   private void layoutTooltip(int x, int y) {
      byte below = 0;
      byte right = 0;
      if (x + this.tooltipWidth < this.canvasWidth2 - 5) {
         this.tooltipLeft = x;
         this.tooltipIconX = this.tooltipLeft + 10;
         right = 1;
      } else {
         this.tooltipLeft = x - this.tooltipWidth;
         this.tooltipIconX = this.tooltipLeft + this.tooltipWidth - 20;
      }

      if (y - this.tooltipHeight - this.tooltipIconSize > 5 + this.minTopY) {
         this.tooltipTop = y - this.tooltipIconSize - 1 - this.tooltipHeight - 5;
         this.tooltipIconY = this.tooltipTop + this.tooltipHeight;
      } else {
         this.tooltipIconY = y + 6;
         this.tooltipTop = this.tooltipIconY + this.tooltipIconSize - 1;
         below = 1;
      }

      this.tooltipTextX = this.tooltipLeft + (this.tooltipTextWidth >> 1) + 4;
      this.tooltipTextY = this.tooltipTop + 4;
      this.tooltipArrow = 6 + (below << 1 | right);
      ++this.idleTicks;
   }

   private boolean hasTooltipFrames() {
      if (this.idleTicks < this.idleLimit) {
         return true;
      } else {
         return false;
      }
   }

   private void drawTooltip(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRoundRect(this.tooltipLeft, this.tooltipTop, this.tooltipWidth, this.tooltipHeight, 12, 12);
      graphics.setColor(0);
      graphics.drawRoundRect(this.tooltipLeft, this.tooltipTop, this.tooltipWidth, this.tooltipHeight, 12, 12);
      this.arrowIcons.drawFrame(graphics, this.tooltipArrow, this.tooltipIconX, this.tooltipIconY);
      this.fontRenderer.drawLines(graphics, this.actionMenu, this.tooltipTextX, this.tooltipTextY, 17);
   }

   private void initLogoSize() {
      this.tempText = new MenuItem();
      this.logoWidth = this.bannerImage.getWidth();
      this.logoHeight = this.bannerImage.getHeight();
      this.moveReady = false;
      this.hoverTile = null;
   }

    private void openTooltip(Player2 unit, boolean center) {
        tempText.length = 0;
        tempText.append(hpLabel);

        tempText.append(unit.health);
        tempText.append('/');
        tempText.append(unit.maxHealth);
        tempText.append(apLabel);
        tempText.append(unit.energy);
        tempText.append('/');
        tempText.append(unit.power);

        if (center) {

            int screenX = toScreenX(unit.posX);
            int screenY = toScreenY(unit.posY);
            scrollTime = screenX - (logoWidth >> 1);

            if (scrollTime < 0) {
                scrollTime = screenX;
            } else if (scrollTime + logoWidth > canvasWidth2) {
                scrollTime = screenX - logoWidth - 12;
            }

            scrollTarget = screenY - logoHeight - 12;
            if (scrollTarget < minTopY) {
                scrollTarget = screenY + 12;
            }
        }
        hoverTile = unit;
    }

    private void updateHoverTip() {
        moveReady = false;
        if (actionState == 0 || actionState == 4
            || actionState == 5 || actionState == 6) {
            Actor occupant = tiles[cursorRow][cursorCol].unit;

            if (dirty && !hasMoves && (!inBattle || allowAutoAttack)
                    && occupant != null && occupant != selectedUnit
                    && occupant.kind == 1 && occupant.getDirBits(activeTeamIndex) <= 1
                    && !activeTeam.aggressive) {
                openTooltip((Player2)occupant, true);
                moveReady = true;
            }
        }
    }

    private void drawTooltip2(Graphics graphics) {
        graphics.translate(scrollTime, scrollTarget);
        paintUnitFlag(graphics, hoverTile, 3, 3);
        graphics.drawImage(bannerImage, 0, 0, 20);
        textRenderer.drawStringAligned(graphics, hoverTile.route, 59, 3,
                                       17);

        fontRenderer.drawLines(graphics, tempText, 35, 16, 20);
        graphics.translate( -scrollTime, -scrollTarget);
    }

    private void initMenu() {
        actionScript = new byte[7];

        menuSelectedFlags = new boolean[7];

        menuWidths = new int[7];
        for (int index = 0; index < 7; index++) {
            menuWidths[index] = fontRenderer.measureWidth(hintNames[index]);
        }

        menuRowHeight = arrowIcons.getWidth(15);

        listTextOffset = 11 - fontRenderer.lineHeight >> 1;

        menuCursor = 0;
        actionCount = 0;

        listY = 0;
        listX = 0;
    }

    private void addMenuItem(byte item) {
        if (actionCount < 7) {
            actionScript[actionCount] = item;
            actionCount++;
        }
    }

    private boolean layoutMenu(Player2 unit, boolean first, boolean preferLeft) {

        int screenX = toScreenX(unit.posX);
        int screenY = toScreenY(unit.posY);

        int maxWidth = 0;
        for (int index = 0; index < actionCount; index++) {
            int width;

            if ( (width = menuWidths[actionScript[index]]) > maxWidth) {
                maxWidth = width;
            }
        }

        listW = maxWidth + 11 + 11;
        // round the width to whole border tiles
        listW = (listW - 8) / menuRowHeight * menuRowHeight + 8;

        listH = 8 + actionCount * 12 + 1;

        boolean leftFits = listW + 10 < screenX - 12;

        boolean rightFits = screenX + listW + 10 < screenWidth;
        boolean placeLeft = preferLeft;
        if ( (!leftFits || !placeLeft) && (!rightFits || placeLeft)) {
            placeLeft = leftFits;
        }

        if (placeLeft) {
            listX = screenX - listW - 12 - 5;
        } else {
            listX = screenX + 12 + 5;
        }
        listY = screenY - (listH >> 1);
        if (listY < minTopY) {
            listY = minTopY + 5;
        }
        int bottom = layoutMode != 1 ? 172 : screenHeight;
        if (listY + listH > bottom) {
            listY = bottom - listH - 5;
        }

        if (first) {
            menuCursor = 0;
            menuSelectedFlags[0] = true;
        }
        if (placeLeft == preferLeft) {
            return true;
        } else {
            return false;
        }
    }

    private void moveMenuCursor(int direction) {
        menuSelectedFlags[menuCursor] = false;
        switch (direction) {
            case 0:
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = actionCount - 1;
                }
                break;

            case 1:
                if (menuCursor < actionCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                break;

            case 2:
            case 3:
                if (!layoutMenu(selectedUnit, false,
                                direction == 2)) {
                    vibrate2(barHeight);
                }
                break;
        }

        menuSelectedFlags[menuCursor] = true;
    }

    private void drawMenu(Graphics graphics) {
        graphics.translate(listX, listY);

        graphics.setColor(0xBB9977);
        graphics.fillRect(0, 4,
                          listW, listH - 8);
        graphics.setColor(0x000000);
        graphics.drawLine(0, 4, 0,
                          listH - 4);
        graphics.drawLine(listW - 1, 4, listW - 1,
                          listH - 4);

        for (int x = 4; x < listW - 4;
             x += menuRowHeight) {
            arrowIcons.drawFrame(graphics, 15, x, 0);
            arrowIcons.drawFrame(graphics, 16, x, listH - 4);
        }

        arrowIcons.drawFrame(graphics, 11, 0, 0);
        arrowIcons.drawFrame(graphics, 12, listW - 4, 0);
        arrowIcons.drawFrame(graphics, 13, 0, listH - 4);
        arrowIcons.drawFrame(graphics, 14, listW - 4,
                             listH - 4);

        int rowY = 5;
        for (int row = 0; row < actionCount; row++) {
            if (row == menuCursor) {
                graphics.setColor(0xEEDDDD);
                graphics.fillRect(1, rowY - 1, listW - 2, 13);
            }

            cursorSprite2.setFrame(actionScript[row]);
            cursorSprite2.setPosition(2, rowY);
            cursorSprite2.paint(graphics);

            fontRenderer.drawText(graphics, hintNames[actionScript[row]],
                                  16,
                                  rowY + listTextOffset, 20);
            rowY += 12;
        }

        graphics.translate( -listX, -listY);
    }

    private void setListItems(MenuItem title, MenuItem[] titles) {
        initList(title, titles.length);
        for (int index = 0; index < titles.length; index++) {
            setListItem(index, titles[index], false);
        }
        layoutList();
    }

    private void initList(MenuItem title, int count) {
        listTitle2 = new MenuItem(title);
        listItems2 = new MenuItem[count];

        itemVisible = new boolean[count];

        resetList();
    }

    private void resetList() {
        for (int index = 0; index < itemVisible.length; index++) {
            itemVisible[index] = true;
        }

        listCursor = 0;

        listOpening = true;
        listOpenHeight = 0;

        listScrollY = centerY;
    }

    private void setListItem(int index, MenuItem item, boolean layout) {
        listItems2[index] = new MenuItem(item);
        itemVisible[index] = true;

        if (layout) {
            layoutList();
        }
    }

    private void layoutList() {
        int length = listItems2.length;

        listContentH = (length + 1) * textRenderer.getLineHeight();
        listContentH += length * 1;
        listContentH += 2;
        listContentH += 13;

        int maxWidth = textRenderer.measureWidth(listTitle2);
        for (int index = 0; index < length; index++) {
            int width;

            if ( (width = textRenderer.measureWidth(listItems2[index])) >
                maxWidth) {
                maxWidth = width;
            }
        }

        maxWidth += 12;
        listContentW = Math.max(100, maxWidth);

        listScrollX = screenWidth - listContentW >> 1;

        listScrollY = listOpenHeight == 0 ? centerY : screenHeight - listOpenHeight >> 1;
    }

    private void scrollList(int step) {
        boolean visible = false;

        do {
            listCursor += step;
            if (listCursor < 0) {
                listCursor = listItems2.length - 1;
            } else if (listCursor > listItems2.length - 1) {
                listCursor = 0;
            }

            if (itemVisible[listCursor]) {
                visible = true;
            }
        } while (!visible);
    }

    private void drawList(Graphics graphics) {
        int scrollY = listScrollY;
        graphics.translate(listScrollX, listScrollY);

        fillTiled(graphics, 0, 0, listContentW, listOpenHeight);

        graphics.setColor(0xC0C0C0);
        graphics.drawRect(0, 0, listContentW, listOpenHeight);

        if (!listOpening) {

            textRenderer.selectFont(0xC0C0C0);
            textRenderer.drawStringAligned(graphics, listTitle2,
                                           listContentW >> 1, 5, 17);
            int y = 5 + (4 + textRenderer.getLineHeight());

            graphics.setColor(0xC0C0C0);
            graphics.drawLine(10, y, listContentW - 10, y);
            y += 5;

            for (int index = 0; index < listItems2.length; index++) {
                textRenderer.selectFont(itemVisible[index] ?
                                        index == listCursor ? 0xFFFFFF :
                                        0xFF0000 : 0xFF0000);
                textRenderer.drawStringAligned(graphics, listItems2[index],
                    listContentW >> 1, y, 17);
                y += textRenderer.getLineHeight();
                if (index < listItems2.length - 1) {
                    y++;
                }
            }

        } else {

            // grow the box by half the remaining height each frame
            int step = listContentH - listOpenHeight >> 1;
            listOpenHeight += step == 0 ? 1 : step;
            if (listOpenHeight >= listContentH) {
                listOpenHeight = listContentH;
                listOpening = false;
            }

            listScrollY = screenHeight - listOpenHeight >> 1;
        }

        textRenderer.selectFont(0);

        graphics.translate( -listScrollX, -scrollY);
    }

    private void clearList() {
        itemVisible = null;
        listTitle2 = null;
        listItems2 = null;
    }

    private void readEffectData(DataInputStream stream) throws IOException {

        effectFrames = new byte[10][];
        for (int index = 0; index < 10; index++) {
            effectFrames[index] = readBytes(stream);
        }

        effects = new ObjectList();
        pathEffects = new ObjectList();

        shotSprites = new PathQueue[15];
        for (int index = 0; index < 15; index++) {
            shotSprites[index] = new PathQueue();
        }
        projectile = new PathQueue();
    }

    private void resetEffectTimers() {
        for (int index = 0; index < effects.size; index++) {
            ( (Effect)effects.items[index]).life = 0;
        }
    }

    private void updateEffects() {

        if (shotIndex < shotCount) {
            fireShot(10);
        }
        for (int index = 0; index < effects.size; index++) {
            Effect effect;

            if ( (effect = (Effect)effects.items[index]).life > 0) {
                switch (effect.kind) {
                    case 0:
                        byte[] frames;

                        int frameIndex =
                            (frames = effectFrames[effect.param]).length - effect.life;

                        // each byte packs an x step (low nibble) and a y step (high nibble)
                        byte offsetX = (byte) ( (frames[frameIndex] & 0xf) - 8);
                        byte offsetY = (byte) ( (frames[frameIndex] >> 4 & 0xf) -
                                               8);

                        effect.x += offsetX + randomInt(4);
                        effect.y += offsetY + randomInt(4);

                        break;

                    case 1:
                        effect.x2 = effect.x;
                        effect.y2 = effect.y;

                        PathQueue queue;

                        queue = shotSprites[effect.param];
                        queue.advance(20);

                        effect.x = (short) queue.x;
                        effect.y = (short) queue.y;

                        break;

                    case 2:
                        effect.x2 = effect.x;
                        effect.y2 = effect.y;

                        projectile.advance(20);

                        effect.x = (short) projectile.x;
                        effect.y = (short) projectile.y;
                        break;

                    case 3:
                        effect.x2 += randomInt(5);
                        effect.y2 += randomInt(5);

                        if (effect.param != 0) {
                            Effect linked;

                            (linked = (Effect)pathEffects.items[effect.param - 1]).x =
                                effect.x2;
                            linked.y = effect.y2;
                        }

                        effect.frame = (byte) randomInt(64);
                        break;

                    case 4:
                        effect.x = (short) (effect.x2 + randomInt(3));
                        effect.y = (short) (effect.y2 + randomInt(3));
                        break;

                    case 5:
                        projectile.advance(20);

                        effect.x = (short) projectile.x;
                        effect.y = (short) projectile.y;
                        break;

                    case 6:
                        effect.frame++;
                        if (randomIndex(5) <= 1) {
                            addFlashEffect(effect.x + randomInt(12),
                                           effect.y + randomInt(12),
                                           effect.param - 1);
                        }
                        break;

                    case 7:
                        effect.frame++;

                        if (effect.life == 1) {
                            addSpinEffect(effect.x, effect.y, effect.param - 1);
                        }
                        break;

                    case 8:
                        effect.y -= randomIndex(3) + 1;

                        if ( (effect.life & 0x3) == 1) {
                            addRiseEffect(effect.x2, effect.y2, effect.param - 1);
                        }
                        break;

                    case 9:
                        effect.frame++;
                        break;

                    case 10:
                    case 11:
                        // cycle through the eight frames starting at 41
                        effect.frame -= 41;
                        effect.frame = (byte)( (effect.frame + 1) % 8);
                        effect.frame += 41;

                        boolean fire = effect.kind == 10;

                        if (effect.param-- > 0 && randomIndex(100) < 25) {
                            addBlastEffect(effect.x2, effect.y2, 1, effect.param,
                                           fire, 20);
                        }

                        if (fire && effect.life == 1 && randomIndex(100) < 25) {
                            addRingEffect(effect.x, effect.y, 20);
                        }

                        break;

                    case 12:
                        effect.frame -= 49;

                        if (effect.param == 0) {

                            effect.frame++;
                            if (effect.frame == 7) {
                                effect.frame = 4;
                            }
                        } else {
                            effect.frame--;
                        }

                        if (effect.life == 1 && effect.param == 0) {
                            effect.param = 1;
                            effect.life = 4;
                        }
                        effect.frame += 49;
                        break;
                }

                effect.life--;
            }
        }
    }

    private boolean hasActiveEffects() {
        effectsActive = false;
        for (int index = 0; index < effects.size; index++) {

            if ( ( (Effect)effects.items[index]).life > 0) {
                effectsActive = true;
                return true;
            }
        }

        return false;
    }

    private void triggerTileEvent(Player2 unit) {

        byte kind = unit.equipment[0];

        if (tileDataD[kind] == 1) {
            addBurstEffect(effectX - 12, effectY - 12,
                           unit.variant);
        }

        effectX += dirOffsets[unit.variant][1] * 12;
        effectY += dirOffsets[unit.variant][0] * 12;

        switch (kind) {
            case 0:
                shotIndex = 0;
                shotCount = 1;
                fireShot(6);
                break;

            case 1:

                shotCount = 5;
                shotIndex = 0;
                for (int index = 0; index < 5; index++) {
                    fireShot(11);
                }
                break;

            case 2:
                shotIndex = 0;
                shotCount = 15;
                fireShot(10);
                break;

            case 3:
                startProjectileEffect();
                break;

            case 4:
                startPathEffect();
                break;

            case 5:
                startRingEffect();
                break;

            case 6:
                startIconEffect(unit.directionTo(effectW, effectH, 8));
                break;
        }

        refreshNearbyUnits(effectY / 24, effectX / 24, 1);
        effectsActive = true;
    }

    private void addBurstEffect(int x, int y, int dir) {
        Effect effect;

        (effect = obtainEffect()).kind = 9;
        effect.life = 5;

        switch (dir) {
            case 0:
                y -= 13;
                effect.frame = 0;
                break;

            case 1:
                x += 4;
                y += 7;
                effect.frame = 5;
                break;

            case 2:
                x -= 12;
                y += 2;
                effect.frame = 10;
                break;

            case 3:
                x += 19;
                y += 2;
                effect.frame = 15;
                break;
        }
        effect.x = (short) x;
        effect.y = (short) y;
    }

    private void addFootprints(int x, int y) {
        spawnParticles(x, y, spawnTableA, 0, 8);
        refreshNearbyUnits(y / 24, x / 24, 1);
    }

    private void addSmoke(int x, int y) {
        spawnParticles(x, y, spawnTableB, 8, 8);
    }

    // table[i] gives how many particles follow motion pattern i
    private void spawnParticles(int x, int y, byte[] table, int frameBase,
                                int range) {
        for (int index = 0; index < effectFrames.length; index++) {
            for (int count = 0; count < table[index]; count++) {
                Effect effect;

                (effect = obtainEffect()).x = (short) x;
                effect.y = (short) y;
                effect.param = (byte) index;
                effect.kind = 0;

                effect.frame = (byte) (frameBase + randomIndex(range));
                effect.life = (byte) effectFrames[effect.param].length;

                effectsActive = true;
            }
        }
    }

    private void startProjectileEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        Effect effect;
        (effect = obtainEffect()).x = (short) effectX;
        effect.y = (short) effectY;
        effect.x2 = (short) projectile.x;
        effect.y2 = (short) projectile.y;

        effect.kind = 2;

        effect.frame = 17;
        effect.life = (byte) (projectile.length / 20 + 1);
    }

    private void startPathEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        pathEffects.size = 0;

        int index = 0;
        while (projectile.position < projectile.length) {
            Effect effect;

            (effect = obtainEffect()).kind = 3;
            effect.life = 10;
            effect.frame = 0;
            effect.param = (byte) index;
            effect.x2 = (short) projectile.x;
            effect.y2 = (short) projectile.y;

            projectile.advance(10);

            effect.x = (short) projectile.x;
            effect.y = (short) projectile.y;

            pathEffects.add(effect);

            index++;
        }
    }

    private void fireShot(int spread) {

        PathQueue queue;

        (queue = shotSprites[shotIndex]).start(effectX, effectY,
                                           effectW + randomInt(spread),
                                           effectH + randomInt(spread));

        Effect effect;

        (effect = obtainEffect()).x = effect.x2 = (short) effectX;
        effect.y = effect.y2 = (short) effectY;

        effect.kind = 1;
        effect.param = (byte) shotIndex;
        effect.frame = 16;
        effect.life = (byte) (queue.length / 20 + 1);

        shotIndex++;
    }

    private void startRingEffect() {
        projectile.start(effectX, effectY, effectW, effectH);

        int count = projectile.length / 25;
        if (projectile.length % 25 > 0) {
            count++;
        }
        if (count == 0) {
            count = 1;
        }

        for (int index = 0; index < 25; index++) {
            Effect effect;
            (effect = obtainEffect()).frame = (byte) (19 + index / 6);
            if(effect.frame>22)effect.frame=22;
            effect.x = (short) (projectile.
                                x - (fontLarge.getWidth(effect.frame) >> 1));
            effect.y = (short) (projectile.
                                y - (fontLarge.getHeight(effect.frame) >> 1));
            effect.x2 = effect.x;
            effect.y2 = effect.y;
            effect.kind = 4;
            effect.life = 20;

            projectile.advance(count);
        }
    }

    private void startIconEffect(int icon) {
        projectile.start(effectX, effectY, effectW, effectH);

        Effect effect;
        (effect = obtainEffect()).x = (short) effectX;
        effect.y = (short) effectY;
        effect.kind = 5;
        effect.frame = (byte) (33 + icon);
        effect.life = (byte) (projectile.length / 20 + 1);
    }

    private void addSpinEffect(int x, int y, int index) {
        if (index >= 0) {

            Effect effect;

            (effect = obtainEffect()).x = (short) x;
            effect.y = (short) y;
            effect.x2 = effect.x;
            effect.y2 = effect.y;
            effect.kind = 7;

            effect.frame = 27;
            effect.life = 6;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addRiseEffect(int x, int y, int index) {
        if (index >= 0) {
            Effect effect;

            (effect = obtainEffect()).x2 = (short) x;
            effect.y2 = (short) y;
            effect.x = (short) (x + randomInt(12));
            effect.y = (short) y;
            effect.kind = 8;

            effect.frame = 18;
            effect.life = (byte) (10 + randomInt(5));
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addFlashEffect(int x, int y, int index) {
        if (index >= 0) {
            Effect effect;

            (effect = obtainEffect()).x = (short) x;
            effect.y = (short) y;
            effect.kind = 6;

            effect.frame = 23;
            effect.life = 4;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addBlastEffect(int x, int y, int count, int index,
                                boolean fire, int life) {
        if (life <= 0) {
            return;
        }

        for (int blast = 0; blast < count; blast++) {

            Effect effect;

            (effect = obtainEffect()).x = (short) (x + randomInt(10));
            effect.y = (short) (y + randomInt(8));
            effect.x2 = (short) x;
            effect.y2 = (short) y;
            effect.kind = fire ? (byte) 10 : (byte) 11;

            effect.frame = (byte) (41 + randomIndex(8));
            effect.life = (byte) life;
            effect.param = (byte) index;

            effectsActive = true;
        }
    }

    private void addRingEffect(int x, int y, int life) {

        Effect effect;
        (effect = obtainEffect()).x = (short) x;
        effect.y = (short) y;
        effect.kind = 12;
        effect.frame = 49;
        effect.life = (byte) life;
        effect.param = 0;

        effectsActive = true;
    }

    // reuses a finished effect before growing the pool
    private Effect obtainEffect() {
        for (int index = 0; index < effects.size; index++) {
            Effect effect;
            if ( (effect = (Effect)effects.items[index]).life <= 0) {
                return effect;
            }
        }

        Effect effect = new Effect();
        effects.add(effect);
        return effect;
    }

    private void drawEffects(Graphics graphics) {
        graphics.translate( -cameraPixelX, -cameraPixelY);

        for (int index = 0; index < effects.size; index++) {
            Effect effect;

            if ( (effect = (Effect)effects.items[index]).life > 0) {

                switch (effect.kind) {
                    case 0:
                    case 4:
                    case 8:
                        fontLarge.drawFrame(graphics, effect.frame,
                                            effect.x, effect.y);
                        break;

                    case 1:
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 2:
                        graphics.setColor(0x0000C0);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 3:
                        graphics.setColor(64 + effect.frame, 64 + effect.frame,
                                          0xFF);
                        graphics.drawLine(effect.x, effect.y, effect.x2,
                                          effect.y2);
                        graphics.drawLine(effect.x + 1, effect.y + 1,
                                          effect.x2, effect.y2);
                        graphics.drawLine(effect.x, effect.y, effect.x2 + 1,
                                          effect.y2 + 1);
                        break;

                    case 5:
                    case 6:
                    case 7:
                        fontLarge.drawFrameCentered(graphics, effect.frame,
                            effect.x, effect.y);
                        break;

                    case 9:
                        fontEffect.drawFrame(graphics, effect.frame, effect.x,
                                             effect.y);
                        break;

                    case 10:
                    case 11:
                    case 12:
                        fontLarge.drawFrame(graphics, effect.frame,
                                            effect.x -
                                            (fontLarge.getWidth(effect.frame) >> 1),
                                            effect.y -
                                            fontLarge.getHeight(effect.frame));

                        break;
                }
            }
        }

        graphics.translate(cameraPixelX, cameraPixelY);
    }

    private void resetBusyState() {
        busy2 = false;
        busyTimer = choiceIcons.getHeight(0);

        pageType = 0;
        pendingItems = new MenuItem();
    }

    private void showSingleItem(MenuItem item, byte pageType, boolean flag) {
        if (item != null) {
            pendingItems.length = 0;
            pendingItems.append(item);
        }

        items = new MenuItem[1];
        items[0] = pendingItems;

        openPage(items, pageType, flag);
    }

  /** Display a popup page (dialog) above the current screen. */
  private void openPage(MenuItem[] newItems, byte newPageType, boolean reset)
  {
    // change type of page
    items = newItems;
    itemIndex = 0;
    busy2 = true;
    pageType = newPageType;

    // reset popup anim and timer
    if (reset)
    {
      actionState = 15;
      fadeStep = 0;
      fadeTarget = (this.allowAutoAttack ? (byte) 8 : (byte) 0);
      dirty = false;
    }

    // calculate popup bounds
    int newHeight = textRenderer.getLineHeight() + 3 + 7;
    switch (pageType)
    {
    case 3:
      currentIcon = briefingLabel;
      newHeight += textRenderer.measureWrappedHeight(items[0], 125);
      break;

    case 4:
      currentIcon = mapLabel;
      newHeight += itemHeight;
      break;

    case 2:
      currentIcon = null;
      newHeight = busyTimer + textRenderer.getLineHeight() + 3 + 9 + textRenderer.measureWrappedHeight(items[0], 125);
      break;

    default:
      int tmp = 0;
      int w = 125;
      if (pageType == 1 || pageType == 6) w = 1000;
      for (int i = 0; i < items.length; i++)
      {
        int itemHeightPx = textRenderer.measureWrappedHeight(items[i], w);
        if (itemHeightPx > tmp) tmp = itemHeightPx;
      }
      newHeight += tmp;

      if (inputMode == 2)
        currentIcon = new MenuItem(tutorialLabel);
      else
      {
        int index = (inputMode != 0 ? currentTeamIndex : 0);
        currentIcon = playerNames[index];
      }
      break;
    }
    newHeight += 6 + arrowIcons.getHeight(2);
    setViewport(144, newHeight, 0);
    panelHeight = scrollY;

    // find popup top-left corner
    panelX2 = (screenWidth - 144) >> 1;
    panelY = (screenHeight - panelHeight) >> 1;

    // find vertical arrows top-left corner (for next/back)
    contentY = panelY + 3;
    arrowLeftX = (panelX2 + 144) - arrowIcons.getWidth(2) - 3;
    arrowRightX = (panelY + panelHeight) - arrowIcons.getHeight(2) - 3;
  }

  /* Check whether the current menu action must be done. */
  private void updatePage()
  {
    // check if current page ended
    if (busy2) return;
    switch (pageType)
    {
    case 7:
      try
      {
        // load screen image
        DataInputStream in = openResource(2, this);
        Image screen = readImage(in);
        in.close();

        // open map resource
        in = openResource(3 + menuRow, this);

        // read tiles data
        byte[] data = readBytes(in);

        // read texts
        MenuItem[] texts = readItems(in);
        in.close();

        // set next state for popup
        startStory(screen, data, texts, MODE_LOAD);
      }
      catch (IOException e) {}
      break;

    case 6:
      openMissionScreen();
      break;

    case 8:
      setState(MODE_ATTACK, true);
      break;

    case 2:
    case 5:
      // all texts are read: do the most recent action
      resetSelection(true);
      break;

    case 0:
    case 1:
      resetSelection(false);
      break;
    }
  }

  /* Display next item (when a page has several items). */
  private void advanceItem()
  {
    // check no more items can be displayed
    if (itemIndex < items.length - 1)
    {
      // show next item from page
      itemIndex++;
      return;
    }

    // no more items can be displayed
    busy2 = false;
  }

  /* Draw the current popup and its content above the screen. */
  private void paintPanel(Graphics g)
  {
    if (!busy2) return;

    // draw popup background
    int y = contentY;
    setViewport(144, panelHeight, 12294519);
    paintBackground(g, panelX2, panelY);

    // draw team icon and label
    if (pageType == 2)
    {
      int bodyY = panelY + 3;
      int power = bodyY + (busyTimer + 3);
      choiceIcons.drawFrame(g, activeTeam.icon, centerX - (busyTimer >> 1), bodyY);
      textRenderer.drawStringAligned(g, activeTeam.name, centerX, power, 17);
      y = power;
    }
    else
      // draw popup title
      textRenderer.drawStringAligned(g, currentIcon, centerX, contentY, 17);

    // draw separation
    y += textRenderer.getLineHeight();
    g.setColor(7562071);
    g.fillRect(panelX2, y, 144, 2);

    // draw stuff inside popup
    y += 6;
    switch (pageType)
    {
    case 1:
    case 2:
    case 6:
    case 8:
      textRenderer.drawLinesAligned(g, items[itemIndex], centerX, y, 17);
      break;

    case 3:
      textRenderer.drawWrappedText(g, items[0], (panelX2 + 5), y, (panelX2 + 140));
      break;

    case 4:
      drawMinimap(g, centerX - (itemWidth >> 1), y);
      break;

    default:
      textRenderer.drawWrappedText(g, items[itemIndex], (panelX2 + 5), y, (panelX2 + 144 - 4));
      break;
    }

    // draw next items arrow (if any)
    if (itemIndex < items.length - 1)
      arrowIcons.drawFrame(g, 2, arrowLeftX, arrowRightX + arrowPadding);
  }

  /* Delete all menu items. */
  private void clearItems()
  {
    // free memory
    currentIcon = null;
    items = null;
    pendingItems = null;
  }

  /* Create new units around actors that still have units to release. */
  private void spawnUnits()
  {
    // let each matching actor spawn
    for (int k=0; k<allUnits.size; k++)
    {  
      Actor spawnTile = (Actor) allUnits.items[k];
      if (spawnTile.kind == 4 && spawnTile.dataA > 0 && spawnTile.sequence == 2)
      {
        // get spawnTile position in tiles
        int r = spawnTile.posY / 24;
        int c = spawnTile.posX / 24;

        // how many units may spawnTile create ?
        int newActors = (spawnTile.dataC != 0 ? randomIndex(spawnTile.dataC) : 0) + bonusLevel;

        // give a slim chance of spawning
        if (newActors == 0 && spawnTile.dataC == 0 && bonusLevel == 0 && randomIndex(100) < 25)
          newActors = 1;

        // compute maximum number of units which can spawn
        newActors = Math.min(newActors, countPassable(r, c, 8));

        // try to place enough units nearby
        // may not succeed if too close to border or too many units nearby
        int countTry = 0;
        while (newActors > 0 && countTry < 100)
        {
          // new unit tries to start near the actor
          int posY = r + randomInt(2);
          int posX = c + randomInt(2);

          // check if free tile nearby
          if (!(posY < 0 || posY >= mapHeight2 || posX < 0 || posX >= mapCols) && tiles[posY][posX].isEmpty())
          {
            // spawn new unit !
        	createUnit(posY, posX, 1, spawnTile.dataB + randomInt(1), true);
            spawnTile.dataA--;
            newActors--;
          }

          // try again later
          countTry++;
        }
      }
    }
  }

  /* Change the active tile set. */
  private void setTileSet(SpriteSheet newSpriteSheet)
  {
    // change tile set
    tileSetBorder = newSpriteSheet;

    // prepare textures for quick access
    stepX = tileSetBorder.getWidth(0);
    stepY = tileSetBorder.getHeight(2);
  }

  /* Set dimensions of the tiled texture drawn. */
  private void setViewport(int newWidth, int newHeight, int fillColor)
  {
    // round dimensions to be exact multiples
    this.fillColor = fillColor;
    if (newWidth % stepX > 0) newWidth += stepX - newWidth % stepX;
    if (newHeight % stepY > 0) newHeight += stepY - newHeight % stepY;

    // save dimensions of background
    tileWidthPx = newWidth;
    scrollY = newHeight;
  }

  /* Draw a background around the panel. */
  private void paintBackground(Graphics g, int startX, int startY)
  {
    // use background color if any
    g.translate(startX, startY);
    g.setColor(fillColor);
    g.fillRect(0, 0, tileWidthPx, scrollY);

    // paint center part of background
    for (int i = 0; i < tileWidthPx; i += stepX)
    {
      tileSetBorder.drawFrame(g, 0, i, -4);
      tileSetBorder.drawFrame(g, 1, i, scrollY);
    }

    for (int i = 0; i < scrollY; i += stepY)
    {
      tileSetBorder.drawFrame(g, 2, -4, i);
      tileSetBorder.drawFrame(g, 3, tileWidthPx, i);
    }

    // paint panel corners
    tileSetBorder.drawFrame(g, 4, -4, -4);
    tileSetBorder.drawFrame(g, 5, tileWidthPx, -4);
    tileSetBorder.drawFrame(g, 6, -4, scrollY);
    tileSetBorder.drawFrame(g, 7, tileWidthPx, scrollY);
    g.translate(-startX, -startY);
  }

  /* Draw centered menu item on a background rectangle. */
  private void paintCentered(Graphics g, MenuItem menuItem, int backColor, int x, int y, int minWidth, int anchor)
  {
    // prepare whole text popup
    setViewport(Math.max(textRenderer.measureWidth(menuItem) + 2, minWidth), textRenderer.getLineHeight(), backColor);

    // get top-left corner from center of item
    if (anchor == 17)
    {
      x -= tileWidthPx >> 1;
      y -= scrollY >> 1;
    }

    // draw whole popup
    paintBackground(g, x, y);
    textRenderer.drawStringAligned(g, menuItem, (x + (tileWidthPx >> 1)), (y + (scrollY >> 1)) - (textRenderer.getLineHeight() >> 1) + 1, 17);
  }

  /* Prepare resources and Java ME stuff used by the game. */
  private void initResources()
  {
    // create single instances
    random = new Random(System.currentTimeMillis());
    textBuffer = new MenuItem();

    // create text engine
    textRenderer = new FontRenderer();
  }

  /* Open the packed resource file, positioned at the given entry. */
  private static DataInputStream openResource(int filePos, Object owner)
  {
    // open resource
    DataInputStream in = null;
    // res1.dat begins with an int count and then one int per entry. Entry n's value is the
    // distance from the end of that int to the entry's data. For n 2: skip 8 bytes, read 4, skip
    // that value. An out-of-range n leaves the stream after the count. The caller closes the
    // stream; on a failure it may come back null or partly read.
    try
    {
      // make sure file is inside resources
      in = new DataInputStream(owner.getClass().getResourceAsStream("/res1.dat"));
      int total = in.readInt();
      if (filePos >= 0 && filePos < total)
      {
        // skip useless data from file
        in.skipBytes(filePos << 2);
        int tmp = in.readInt();
        in.skipBytes(tmp);
      }
    }
    catch (IOException e) {}
    return in;
  }

  public static void readFully(DataInputStream in, byte[] b) throws IOException
  {
    readFully(in, b, 0, b.length);
  }

  /* Fill an array with bytes from a file. */
  public static void readFully(DataInputStream in, byte[] b, int offset, int len) throws IOException
  {
    int total = offset + len;
    while (offset < total)
    {
      int read = in.read(b, offset, total - offset);
      if (read == -1) throw new IOException();
      offset += read;
    }
  }

  /* Load a PNG image from a file. */
  public static Image readImage(DataInputStream in) throws IOException
  {
    byte[] tmp = new byte[in.readShort()];
    readFully(in, tmp);
    return Image.createImage(tmp, 0, tmp.length);
  }

  /* Load an array from a file. */
  public static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] tmp = new byte[in.read()];
    readFully(in, tmp);
    return tmp;
  }

  /* Load an array of integers from a file. */
  public static int[] readIntArray(DataInputStream in) throws IOException
  {
    int total = in.read();
    int[] tmp = new int[total];
    for (int i = 0; i < total; i++) tmp[i] = in.readInt();
    return tmp;
  }

  /* Read texts from a file. */
  public static MenuItem[] readItems(DataInputStream in) throws IOException
  {
    int total = in.read();
    MenuItem[] items = new MenuItem[total];
    for (int i = 0; i < total; i++)
      items[i] = new MenuItem(in);
    return items;
  }

  private void stopMusic()
  {
    try
    {
      // stop music
      if (player != null)
      {
        player.stop();
        player.close();
      }
    }
    catch (Exception e)
    {}
  }

  private void playMusic(byte musicId)
  {
    try
    {
      // if we have sound, play music with given id
      if (musicEnabled)
      {
    	stopMusic();
        player = Manager.createPlayer(getClass().getResourceAsStream('/' + "m" + musicId), "audio/midi");
        player.setLoopCount(1);
        player.prefetch();
        player.start();
      }
    }
    catch (Exception e)
    {}
  }

  public final void shutdown()
  {
	  stopMusic();
  }

  private static void vibrate2(int d)
  {
    if (vibraEnabled)
    {
      try {  Display.getDisplay(Main.midlet).vibrate(d * 50);  }
      catch (Exception e)
      {}
    }
  }

  private void initPulse(int limit, int ticks)
  {
	this.arrowPadding = 0;
	this.pulseDirection = 1;
	this.pulseLimit = (byte) limit;
	this.pulsePeriod = (byte)ticks;
	this.pulseTicks = 0;
  }
  
  private void tickPulse()
  {
	pulseTicks++;
	if (pulseTicks == pulsePeriod)
	{
      if (Math.abs(arrowPadding) == pulseLimit) pulseDirection = (byte) - pulseDirection;
      arrowPadding += pulseDirection;
      pulseTicks = 0;
    }
  }

  public static int randomIndex(int totalNeeded)
  {
    return (random.nextInt() >>> 1) % totalNeeded;
  }

  public static int randomInt(int limit)
  {
    return random.nextInt() % limit;
  }

  private void buildBuffer()
  {
    // create image
    imageCache = Image.createImage(screenWidth, screenHeight);
    Graphics g = imageCache.getGraphics();
    drawBackdrop(g);
    fillTiled(g, 0, 0, screenWidth, screenHeight);
  }

  private void drawBackdrop(Graphics g)
  {
    int opImageHeight = fontImageA.getHeight();
    g.drawImage(fontImageA, 0, 0, 20);
    g.setColor(0);
    g.fillRect(0, opImageHeight, screenWidth, screenHeight - opImageHeight);
    g.drawImage(fontImageB, screenWidth - fontImageB.getWidth() - 2, screenHeight - fontImageB.getHeight() - 1, 20);
  }

  private void drawBuffer(Graphics g)
  {
    // check screen images available ?
    if (imageCache == null)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }

    // draw image
    g.drawImage(imageCache, 0, 0, 20);
  }

  /* Fill a rectangular area with a repeated texture. */
  private void fillTiled(Graphics g, int x, int y, int width, int height)
  {
    // keep gfx clip bounds
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();

    // restrict clip area
    g.setClip(x, y, width, height);

    // now draw without problem outside area
    for (int x1 = x; x1 < width; x1 += 32)
    {
      for (int y1 = y; y1 < height; y1 += 32)
      {
        g.drawImage(this.fontImageC, x1, y1, 20);
      }
    }

    // restore clip area
    g.setClip(clipx, clipy, clipw, cliph);
  }
}
