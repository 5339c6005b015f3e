import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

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
    public int stateValue;
    public Thread thread;
    public boolean running;
    public boolean active;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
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
    public static final int colorFrame = 0xC7B29A;
    public static final int colorBlack = 0x000000;
    public int menuIndex;
    public int menuCount;
    public int scrollOffset;
    public int selectedSlot;
    public int counters[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public int transitionTimer = 0;
    public Graphics cachedGraphics;
    public static final MenuItem humansItems[];
    public static final String zarudasItems[];
    public final MenuItem gameMenuItems[] = {
        new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("End Turn"), new MenuItem("Team Menu"), new MenuItem("Show Map"), new MenuItem("Briefing"), new MenuItem("Load Game"), new MenuItem("Save Game"), new MenuItem("Quit to HQ"), new MenuItem("Quit the game")
    };
    public final MenuItem pauseMenuItems[] = {
        new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("Exit")
    };
    public static final MenuItem optionYesNo[];
    public static final MenuItem solveAlphabet[];
    public static final MenuItem boardLabels[];
    public static final MenuItem optionRestartParam;
    public static final MenuItem menuRestart;
    public static final MenuItem menuEndTurn;
    public static final MenuItem menuHideTurn;
    public static final MenuItem menuShowMap;
    public static final MenuItem menuResume;
    public static final MenuItem menuSaveSlot;
    public static final MenuItem optionDoneParam;
    public static final MenuItem optionForbiddenParam;
    public static final MenuItem optionLoadSaveParam;
    public static final MenuItem optionContinueParam;
    public static final MenuItem optionTutorialParam;
    public static final MenuItem optionHelpParam;
    public static final MenuItem menuBriefing;
    public static final MenuItem optionOverwriteParam;
    public static final MenuItem optionLoadParam;
    public static final MenuItem optionRestartGameParam;
    public static final MenuItem menuMainMenu;
    public static final MenuItem TEXT_DEBRIEF;
    public static final MenuItem optionSolveParam;
    public static final MenuItem optionForbiddenParam2;
    public static final MenuItem optionDoneParam2;
    public static final MenuItem optionLocalParam;
    public static final MenuItem optionProspectParam;
    public static final MenuItem optionEmptyParam;
    public static final MenuItem optionWinParam;
    public static final MenuItem optionLostParam;
    public static final MenuItem optionNextParam;
    public static final MenuItem optionEndParam;
    public static final MenuItem optionCampaignParam;
    public static final MenuItem TEXT_COMPLETE;
    public static final MenuItem optionGiftParam;
    public static final MenuItem tutorialTitleParam;
    public static final MenuItem optionCurrentParam;
    public static final MenuItem optionDoneParam3;
    public static final MenuItem optionAlreadyParam2;
    public static final MenuItem menuResume2;
    public static final MenuItem menuSlideEffects;
    public static final MenuItem optionEditParam;
    public static final MenuItem optionLoadingParam;
    public static final MenuItem optionThinkingParam;
    public static final MenuItem optionEmptySlotParam;
    public static final MenuItem optionHumansParam;
    public static final MenuItem optionZarudasParam;
    public static final MenuItem optionMapParam;
    public static final MenuItem optionCyrenParam;
    public static final MenuItem TEXT_AGI;
    public static final MenuItem optionCompleteParam;
    public static final MenuItem optionFallenParam;
    public static final MenuItem optionChapterPrefixParam;
    public static final MenuItem TEXT_ENDTUTORIAL;
    public static final MenuItem optionVictoryParam;
    public static final MenuItem menuSaveMenu2;
    public static final MenuItem optionVitParam;
    public static final MenuItem optionRankParam;
    public static final MenuItem menuGameOver;
    public static final MenuItem menuShowLog;
    public static final MenuItem menuStartGame;
    public static final MenuItem menuLoadMenu;
    public static final MenuItem menuLoadGame;
    public static final MenuItem menuPauseMenu;
    public static final MenuItem menuViewMap;
    public static final MenuItem menuViewBriefing;
    public static final MenuItem helpText;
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
    public SpriteSheet hudIconE;
    public SpriteSheet fontLarge;
    public SpriteSheet fontEffect;
    public SpriteSheet cardRenderer;
    public SpriteSheet choiceIcons;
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
    public MenuItem levelItems[];
    public MenuItem levelGrid[][];
    public MenuItem actionMenus[][];
    public MenuItem campaignNames[];
    public byte missionFlags[][];
    public byte cellRows[];
    public byte cellCols[];
    public MenuItem leftFrames[];
    public MenuItem rightFrames[];
    public MenuItem armorNames[];
    public MenuItem moveDialogue[];
    public MenuItem buildingNames[];
    public MenuItem failDialogue[];
    public MenuItem buildDialogue[];
    public MenuItem rankNames[];
    public MenuItem idleDialogue[];
    public MenuItem hintNames[];
    public MenuItem giftDialogue[];
    public byte mapDataA[];
    public byte mapDataB[];
    public byte mapDataC[];
    public byte mapDataD[];
    public static byte tileDataA[];
    public static byte tileDataB[];
    public static byte descriptionBytes[];
    public static byte tileDataD[];
    public static byte statBytes[];
    public static byte minHealthByType[];
    public static byte tileDataG[];
    public DataInputStream dataStream;
    public int loadStep;
    public static String charset;
    public Image[] introImages;
    public Image minimapImage;
    public MenuItem listItems[];
    public int listSelections[];
    public boolean returnFlag;
    public Team activeTeam;
    public byte subMode;
    public byte fadeTarget;
    public static final byte gaussKernelLarge[][];
    public static final byte gaussKernelA[][];
    public static final byte gaussKernelB[][];
    public static boolean[] itemEnabled;
    public static MenuItem[] icons;
    public static byte[] playerTeams;
    public static byte[] playerFactions;
    public static byte[] missionProgress;
    public int inputMode;
    public static final byte directionOffsets[][];
    public boolean itemVisible[];
    public byte spawnTableA[];
    public byte spawnTableB[];
    public boolean busy2;
    public int barWidth2;
    public int barHeight2;

    static {
        MenuItem difficultyItems[] = {
            new MenuItem("1 Player"), new MenuItem("2 Players"), new MenuItem("Back")
        };
        humansItems = new MenuItem[] {
            new MenuItem("Humans"), new MenuItem("Zarudas")
        };
        zarudasItems = new String[] {
            "Easy", "Normal", "Hard", "Evil"
        };
        optionYesNo = new MenuItem[] {
            new MenuItem("No"), new MenuItem("Yes")
        };
        solveAlphabet = new MenuItem[] {
            new MenuItem("Ok")
        };
        MenuItem hammingMenuItems[] = {
            new MenuItem("Weapon"), new MenuItem("Items")
        };
        boardLabels = new MenuItem[] {
            new MenuItem("Saved"), new MenuItem("Save space full"), new MenuItem("Saving error")
        };
        optionRestartParam = new MenuItem("Multiplayer");
        menuRestart = new MenuItem("Options");
        menuEndTurn = new MenuItem("On");
        menuHideTurn = new MenuItem("Off");
        menuShowMap = new MenuItem("Sounds: ");
        menuResume = new MenuItem("Vibra: ");
        menuSaveSlot = new MenuItem("Sliding screen: ");
        optionDoneParam = new MenuItem("Level: ");
        optionForbiddenParam = new MenuItem("Back");
        optionLoadSaveParam = new MenuItem("Slot ");
        optionContinueParam = new MenuItem("Missions completed: ");
        optionTutorialParam = new MenuItem("Load...");
        optionHelpParam = new MenuItem("Save...");
        menuBriefing = new MenuItem("View the tutorial?");
        optionOverwriteParam = new MenuItem("Overwrite?");
        optionLoadParam = new MenuItem("Really load?");
        optionRestartGameParam = new MenuItem("Really exit?");
        menuMainMenu = new MenuItem("Quit to main menu");
        TEXT_DEBRIEF = new MenuItem("Loaded");
        optionSolveParam = new MenuItem("Turns");
        optionForbiddenParam2 = new MenuItem("Turn");
        optionDoneParam2 = new MenuItem("Skip");
        optionLocalParam = new MenuItem("Pause");
        optionProspectParam = new MenuItem("HP: ");
        optionEmptyParam = new MenuItem("\nAP: ");
        optionWinParam = new MenuItem("Insert name");
        optionLostParam = new MenuItem("Letters");
        optionNextParam = new MenuItem("Player ");
        optionEndParam = new MenuItem("Press a key...");
        optionCampaignParam = new MenuItem("Choose your campaign");
        TEXT_COMPLETE = new MenuItem("Faction: ");
        optionGiftParam = new MenuItem(": HQ");
        tutorialTitleParam = new MenuItem("Tutorial");
        optionCurrentParam = new MenuItem("Locked");
        optionDoneParam3 = new MenuItem("Completed");
        optionAlreadyParam2 = new MenuItem("Read briefing");
        menuResume2 = new MenuItem("Icon");
        menuSlideEffects = new MenuItem("No\nItem");
        optionEditParam = new MenuItem("Edit");
        optionLoadingParam = new MenuItem("Loading...");
        optionThinkingParam = new MenuItem("Thinking...");
        optionEmptySlotParam = new MenuItem("Empty");
        optionHumansParam = new MenuItem("Humans");
        optionZarudasParam = new MenuItem("Zarudas");
        optionMapParam = new MenuItem("Map");
        optionCyrenParam = new MenuItem("Cyren");
        TEXT_AGI = new MenuItem("Briefing");
        optionCompleteParam = new MenuItem("Mission Completed!");
        optionFallenParam = new MenuItem("You have lost!");
        optionChapterPrefixParam = new MenuItem("Enemy");
        TEXT_ENDTUTORIAL = new MenuItem("End of tutorial");
        optionVictoryParam = new MenuItem("\nwon the match!");
        menuSaveMenu2 = new MenuItem("AP/Shoot: ");
        optionVitParam = new MenuItem("Cur. Ammo: ");
        optionRankParam = new MenuItem("Ammo/Shoot: ");
        menuGameOver = new MenuItem("Max Ammo: ");
        menuShowLog = new MenuItem("Keys");
        menuStartGame = new MenuItem("Select");
        menuLoadMenu = new MenuItem("Move\ncursor");
        menuLoadGame = new MenuItem("Back\nPause");
        menuPauseMenu = new MenuItem("Next\nsoldier");
        menuViewMap = new MenuItem("Next\nturn");
        menuViewBriefing = new MenuItem("Team\nmenu");
        helpText = new MenuItem("Complete help at:\nwww.tactics-help.example\nsupport@tactics-help.example");
        charset = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?@#-*/.,:;'\"";
        gaussKernelLarge = new byte[][] {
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
        gaussKernelA = new byte[][] {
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
        gaussKernelB = new byte[][] {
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
        itemEnabled = new boolean[2];
        icons = new MenuItem[2];
        playerTeams = new byte[2];
        playerFactions = new byte[2];
        missionProgress = new byte[5];
        directionOffsets = new byte[][] {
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
        int[][] modePairs = {{7, 6}, {8, 9}};
        spawnTableA = new byte[] {5, 5, 3, 3, 2, 2, 4, 4, 0, 0};
        spawnTableB = new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 3, 3};
        barWidth2 = 25;
        barHeight2 = 10;

        setFullScreenMode(true);

        // Obtenemos el tamaño de la pantalla
        sizeChanged(getWidth(), getHeight());

        // Inicializamos los recursos y los datos
        initResources();
        initData();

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
        long t;
        int w;

        // Aseguramos el Graphics Context
        cachedGraphics = getGraphics();

        // ------> GAME LOOP
        while (running) {
            if (active) {
                try {
                    // Comienza a tomar el tiempo
                    t = System.currentTimeMillis();

                    // Actualiza el estado del temporizador de teclas
                    updateKeyTimers();

                    // Aplica la lógica
                    updateScreen();

                    // Pinta en la pantalla del móvil
                    paintScreen(cachedGraphics);
                    flushGraphics();

                    // Pausa el Thread
                    if ((w = (int) (System.currentTimeMillis() - t)) < 50) {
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

    private void updateKeyTimers() {
        // Tickea el temporizador de las teclas, si es mayor que 5 y aun sigue pulsada se repite la tecla
        if (transitionTimer > 0) {
            // Con este contador seguro que esperamos unos milisegundos antes de volver a pulsar
            transitionTimer--;

            // No puede haber nada pulsado y acumulado, antes de acabar el tiempo de espera
            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
        } else {
            for (int i = 0; i < counters.length; i++) {
                switch (counters[i]) {
                    case -1:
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
            counters[counterIndex] = -1;
        } else {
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
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (!compact) {
            g = backBuffer.getGraphics();
            this.graphics.setColor(colorBlack);
            this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        // Establecemos el clip
        g.setClip(0, 0, screenWidth, screenHeight);

        // ------> SELECCIONA LA ACCIÓN SEGÚN EL ESTADO EN EL QUE ESTEMOS
        // Comparamos el MODO del juego y llamamos a la función adecuada
        try {
            switch (mode) {
                case MODE_IDLE:
                    drawSplash(g);
                    break;

                case MODE_MENU:
                    drawIntro(g);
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
                    drawLoadScreen(g);
                    break;

                case MODE_SAVE:
                    drawBuffer(g);
                    drawList(g);
                    break;

                case MODE_BUILD:
                    drawSaveList(g);
                    break;

                case MODE_CAPTURE:
                    drawOptions(g);
                    break;

                case MODE_REPAIR:
                    drawCapture(g);
                    break;

                case MODE_SUPPLY:
                    drawRepair(g);
                    break;

                case STATE_END:
                    drawCredits();
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        // Mensaje de gestion de datos
        if (needsUpdate) {
            arrowIcons.drawFrame(graphics, 2, 6, canvasHeight - 32);
        }

        if (needsReload) {
            arrowIcons.drawFrame(graphics, 3, canvasWidth - 11, canvasHeight - 34);
        }

        // <------ SELECCIONA LA ACCIÓN SEGÚN EL ESTADO EN EL QUE ESTEMOS

        // Pintamos el Back Buffer a pantalla
        if (!compact) {
            this.graphics.drawImage(backBuffer, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    // Pinta en la pantalla del móvil
    private void repaintNow() {
        // Pinta el estado actual
        paintScreen(cachedGraphics);
        flushGraphics();
    }

    private void tickKey(int keyIndex) {
        // Segun el MODO del juego y la tecla que se haya pulsado o soltado saltamos a la función correspondiente
        switch (mode) {
            case MODE_IDLE:
                tickSplash();
                break;

            case MODE_MENU:
                handleIntroKey(keyIndex);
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
                handleSaveKey(keyIndex);
                break;

            case MODE_BUILD:
                handleDialogKey(keyIndex);
                break;

            case MODE_CAPTURE:
                handleBuildKey(keyIndex);
                break;

            case MODE_REPAIR:
                handleCaptureKey(keyIndex);
                break;

            case MODE_SUPPLY:
                handleRepairKey(keyIndex);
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
            leaveState();
        }

        mode = gameState;
        needsUpdate = false;
        needsReload = false;

        // Limpiando la entrada de datos
        transitionTimer = 2;

        setCompactMode(false);

        // Segun el MODO del juego elegimos la función correspondiente
        switch (mode) {
            case MODE_IDLE:
                enterSplash();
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
                enterSaveScreen();
                break;

            case MODE_BUILD:
                enterOptions();
                break;

            case MODE_CAPTURE:
                enterTeamScreen();
                break;

            case MODE_REPAIR:
                enterMinimap();
                break;

            case MODE_SUPPLY:
                enterListView();
                break;

            default:
                break;
        }

        if (gameState != MODE_BUILD && gameState != STATE_END) {
            active = true;
        }
    }

    private synchronized void leaveState() {
        active = false;

        // Segun el MODO del juego liberamos memoria
        switch (mode) {
            case MODE_IDLE:
                introImages = null;
                break;

            case MODE_MENU:
                leaveMainMenu();
                break;

            case MODE_ATTACK:
                clearList();
                break;

            case MODE_LOAD:
                stopReview();
                break;

            case MODE_SAVE:
                clearList();
                break;

            case MODE_BUILD:
                leaveSaveScreen();
                break;

            case MODE_CAPTURE:
                leaveTeamScreen();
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
                    setListItems(tutorialTitleParam, pauseMenuItems);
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
            setListItems(optionLocalParam, gameMenuItems);

            itemVisible[2] = canAct;
            itemVisible[7] = canAct;
            itemVisible[3] = !activeTeam.aggressive;
            itemVisible[5] = singlePlayer != 0 && !busy2;
            itemVisible[4] = !busy2;

            if (singlePlayer == 0) {
                setListItem(8, menuMainMenu, true);
            }
            fadeTarget = 6;
            return;
        }
        fadeTarget = 0;
    }

    // Al aparecer la ventana
    public final void showNotify() {
        onReturn(true);
    }

    // Cuando descartan la ventana
    public final void hideNotify() {
        onReturn(true);
    }

    private void loadInitialData() {
        loadStep = 0;
        try {
            // Cargamos la hoja de sprites y las imágenes de la barra de carga
            setTileSet(new SpriteSheet(dataStream));
            panelImage = readImage(dataStream);
            barImage = readImage(dataStream);

        } catch (Exception ex) {
        }

        computeProgress(36);
    }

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
                    buildBuffer();
                    break;

                case 29:
                    tileSheet = readImage(dataStream);
                    break;

                case 30:
                    playerImage = readImage(dataStream);
                    break;

                case 31:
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
                    tileDataA = readBytes(dataStream);
                    tileDataB = readBytes(dataStream);
                    descriptionBytes = readBytes(dataStream);
                    tileDataD = readBytes(dataStream);
                    statBytes = readBytes(dataStream);
                    minHealthByType = readBytes(dataStream);
                    tileDataG = readBytes(dataStream);
                    unitFlagTable = readBytes(dataStream);
                    unitFlagValueTable = readBytes(dataStream);
                    tileDefenseBonus = readBytes(dataStream);
                    unitDefenseTable = readBytes(dataStream);
                    moveCosts = readBytes(dataStream);
                    unitRangeTable = readBytes(dataStream);
                    mapDataA = readBytes(dataStream);
                    mapDataB = readBytes(dataStream);
                    mapDataC = readBytes(dataStream);
                    mapDataD = readBytes(dataStream);
                    break;

                case 34:
                    readEffectData(dataStream);
                    break;

                case 35:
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
            if (loadStep >= 36) {
                startScene((byte) 3, (byte) 1);
                return;
            } else {
                loadNextResource();
                barWidth = loadStep * loadTotal;
            }
        }

        drawProgressPanel(s);
    }

    private void computeProgress(int totalItems) {
        int p = barImage.getWidth();
        loadTotal = p / totalItems;
        if (p % totalItems > 0) {
            loadTotal++;
        }

        panelWidth = panelImage.getWidth();
        labelHeight = panelImage.getHeight();

        setViewport(panelWidth, menuFont.getLineHeight() + 2, 0);
        boxWidth = tileWidthPx;
        boxHeight = scrollY;
        barWidth = 0;
    }
}
