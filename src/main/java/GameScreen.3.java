import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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

    public int tickCount;

    public Thread gameThread;

    public boolean running;

    public boolean paused;

    public int screenWidth;

    public int screenHeight;

    public int c_x;
    public int c_y;

    public int offsetY;

    public int offsetX;

    public Graphics graphics;

    public Image backBuffer;

    public int canvasWidth;

    public boolean expansionDone = false;

    public boolean needsUpdate;

    public boolean needsReload;

    public static final String res0Path = "/res0.dat";

    public final MenuItem[] mainMenuItems = {new MenuItem("Single\nPlayer"), new MenuItem("Multi\nPlayer"), new MenuItem("Load\nGame"), new MenuItem("Tutorial"), new MenuItem("Options"), new MenuItem("Keys"), new MenuItem("About"), new MenuItem("Exit")};

    public static final MenuItem[] factionItems;

    public final MenuItem[] missionMenuItems = {new MenuItem("Start Mission"), new MenuItem("Resume"), new MenuItem("Save Game"), new MenuItem("Load Game"), new MenuItem("To Main Menu")};

    public static final MenuItem[] commandMenus;

    public static MenuItem[] activeMenu;

    public static final MenuItem[] keyLabels;

    public static final MenuItem listTitle;

    public static final MenuItem menuRestart;

    public static final MenuItem menuShowMap;

    public static final MenuItem backLabel;

    public static final MenuItem TEXT_STYLE_BUTTON;

    public static final MenuItem TEXT_STYLE_TIP;

    public static final MenuItem SPRITE_DEFEND;

    public static final MenuItem TEXT_SEPARATOR;

    public static final MenuItem TEXT_HEADER;

    public static final MenuItem TEXT_FOOTER;

    public static final MenuItem TEXT_NAME;

    public static final MenuItem TEXT_HP;

    public static final MenuItem TEXT_MP;

    public static final MenuItem FONT_TITLE;

    public static final MenuItem FONT_ACCENT;

    public static final MenuItem FONT_MENU;

    public static final MenuItem FONT_ALERT;

    public static final MenuItem bannerLabel;

    public static final MenuItem defaultTeamA;

    public static final MenuItem defaultTeamB;

    public FontRenderer textRenderer;

    public SpriteSet imageSetA;

    public SpriteSet imageSetB;

    public SpriteSheet arrowIcons;

    public SpriteSheet choiceIcons;

    public Image panelImage;

    public Image barImage;

    public MenuItem[][] levelGrid;

    public MenuItem[][] actionMenus;

    public MenuItem[] campaignNames;
    public byte[][] missionFlags;

    public int barWidth;

    public int panelWidth;

    public int panelHeight;

    public int boxWidth;

    public int boxHeight;

    public byte cursor;

    public byte inputState;

    public boolean firstRun = true;

    public byte screen;

    public byte stepIndex;

    public byte flowStep;

    public byte savedFlowStep;

    public byte savedScreen;

    public int panelCursor;

    public int subCursor;

    public static String charset;

    public static MenuItem editBuffer;

    public int charsetLength;

    public int keyRow;

    public int keyColumn;

    public int editCursor;

    public byte listState;

    public boolean returnToOptions;

    public MenuItem[] currentSlotNames;
    public byte[] currentSlotFlags;

    public static boolean configMissing;

    public boolean isLoadMode;

    public boolean pendingAction;

    public byte pendingState;

    public byte direction;

    public int shadowOffset;

    public AiPlayer[] teams;
    public static boolean[] itemEnabled;

    public static MenuItem[] icons;

    public static byte[] playerTeams;

    public static byte[] playerFactions;

    public static byte[] missionProgress;

    public int selectedSlot4;

    public int inputMode;

    public int menuRow;

    public int currentLevel;

    public int mapPixelWidth;

    public int mapPixelHeight;

    public int centerOffsetX;

    public byte cursor2;

    public int cursorX2;

    public final int[] blinkColors = {16777215, 14540253, 12303291, 10066329};

    public int blinkIndex;

    public boolean[] itemVisible;

    public int listCursor;

    public MenuItem[] listItems2;

    public boolean effectsActive;

    public boolean busy2;

    public MenuItem headerLabel;

    public MenuItem textBuffer;

    public byte arrowPadding;

    private void drawProgressPanel(Graphics g) {
        drawBuffer(g);
        int boxX = c_x - (boxWidth >> 1);
        int boxY = c_y - (boxHeight + panelHeight + 10 >> 1);
        int barX = c_x - (panelWidth >> 1);
        int barY = boxY + boxHeight + 10;
        int sign = direction == 0 ? 1 : -1;
        g.translate(-shadowOffset * sign, 0);
        g.drawImage(panelImage, barX, barY, Graphics.LEFT | Graphics.TOP);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(barX + 6, barY + 1, barWidth, barImage.getHeight());
        g.drawImage(barImage, barX + 6, barY + 1, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate((shadowOffset << 1) * sign, 0);
        setViewport(boxWidth, boxHeight, 12294519);
        paintBackground(g, boxX, boxY);
        textRenderer.drawStringAligned(g, bannerLabel, c_x, boxY + 4, Graphics.HCENTER | Graphics.TOP);
        g.translate(-shadowOffset * sign, 0);
    }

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
            setListItems(TEXT_STYLE_BUTTON, commandMenus);
            resetList();
            configMissing = false;
            return;
        }
        inputState = 0;
    }

    private void handleMenuKey(int key) {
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
                switch (cursor) {
                    case 0:
                        setState((byte) 4, true);
                        return;
                    case 1:
                        setState((byte) 5, true);
                        return;
                    case 2:
                        changeState((byte) 9, (byte) 0);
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
                        changeState((byte) 10, (byte) 0);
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
        drawPanelText(g);
        int h = textRenderer.getLineHeight(mainMenuItems[cursor], 1000);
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

    private void beginGame() {
        resetTeams();
        stepIndex = 0;
        screen = -1;
        changeState((byte) -1, (byte) 0);
    }

    private void runSetupSteps() {
        switch (stepIndex) {
            case 0:
                stepIndex = 1;
                screen = 3;
                selectedSlot4 = 0;
                beginNameEdit();
                break;
            case 1:
                stepIndex = 2;
                changeState((byte) -1, (byte) 2);
                break;
            case 2:
                screen = 2;
                stepIndex = 3;
                setupTeamScreen();
                break;
            case 3:
                changeState((byte) 6, (byte) 2);
                break;
            case 5:
                releaseMission();
                screen = 3;
                stepIndex = 1;
                beginNameEdit();
                break;
        }
    }

    private void runSetupRetry() {
        switch (stepIndex) {
            case 1:
                changeState((byte) 3, (byte) 1);
                break;
            case 3:
                stepIndex = 5;
                changeState((byte) -1, (byte) 2);
                break;
        }
    }

    private void enterLoadScreen() {
        resetTeams();
        flowStep = 0;
        screen = 0;
        buildSaveList();
    }

    private void runFlowSteps() {
        switch (flowStep) {
            case 0:
                flowStep = 1;
                changeState((byte) -1, (byte) 0);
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
                changeState((byte) -1, (byte) 2);
                break;
            case 3:
                flowStep = 4;
                screen = 1;
                selectedSlot4 = 1;
                initTeam(1);
                playerTeams[1] = (byte) (1 - playerTeams[0]);
                setupSlotScreen();
                break;
            case 4:
                releaseMission();
                setState((byte) 8, true);
                setMenuActive(false);
                break;
            case 5:
                flowStep = 6;
                screen = 3;
                beginNameEdit();
                break;
            case 6:
                flowStep = 9;
                changeState((byte) -1, (byte) 2);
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
                setupSlotScreen();
                break;
            case 9:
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
                setState((byte) 3, true);
                break;
            case 2:
                flowStep = 7;
                changeState((byte) -1, (byte) 1);
                break;
            case 4:
                flowStep = 8;
                changeState((byte) -1, (byte) 2);
                break;
            case 6:
                advanceMode();
                break;
        }
    }

    private void pushFlowState() {
        savedFlowStep = flowStep;
        savedScreen = screen;
        flowStep = 5;
        changeState((byte) -1, (byte) 2);
    }

    private void buildSaveList() {
        needsUpdate = true;
        needsReload = true;
        inputMode = 1;
        initList(listTitle, campaignNames.length + 1);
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
                if (listCursor < listItems2.length - 1) {
                    itemEnabled[0] = false;
                    itemEnabled[1] = inputMode == 0;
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
        initMission(MODE_LOAD);
        createUnit(1, 4, 0, 0, true);

        applySlotImage();

        headerLabel = new MenuItem(TEXT_NAME);
        headerLabel.append(selectedSlot4 + 1);
        initPulse(2, 3);
        panelCursor = 1;
        needsUpdate = true;
        needsReload = true;
    }

    private void applySlotImage() {
        Actor unit = (Player2) teams[0].units.items[0];

        unit.setSprite(playerTeams[selectedSlot4] == 0 ? imageSetA : imageSetB);
        unit.setSequence(1);
        unit.setVariant(1);
        unit.setDirBits(0, (byte) 0);
    }

    private void handleSlotKey(int key) {
        switch (key) {
            case 0:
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
                            pushFlowState();
                            break;
                        }
                        break;
                    case 1:
                        if (key == 2 || key == 3) {
                            playerTeams[selectedSlot4] = (byte) (1 - playerTeams[selectedSlot4]);
                            applySlotImage();
                            break;
                        }
                        break;
                    case 2:
                        int next = playerFactions[selectedSlot4];
                        if (key == 3) {
                            next = next < choiceIcons.getCount() - 1 ? next + 1 : 0;
                        } else if (key == 2) {
                            next = next > 0 ? next - 1 : choiceIcons.getCount() - 1;
                        }
                        playerFactions[selectedSlot4] = (byte)next;
                        break;
                }
                break;
        }
    }

    private void drawSlotScreen(Graphics g) {
        drawBuffer(g);
        g.translate(-shadowOffset, -shadowOffset);
        textRenderer.selectFont(15645474);
        textRenderer.drawStringAligned(g, headerLabel, 3, 3, Graphics.LEFT | Graphics.TOP);
        textRenderer.selectFont(0);
        paintCentered(g, icons[selectedSlot4], 12294519, 18, 23, 90, 12);
        if (panelCursor == 0) {
            arrowIcons.drawFrame(g, 2, 132, 40 + arrowPadding);
            arrowIcons.drawFrame(g, 4, 161 + arrowPadding, 23);
        }
        paintCentered(g, FONT_ALERT, panelCursor == 0 ? 15645474 : 12294519, 120, 23, 36, 20);
        g.translate(-shadowOffset, -shadowOffset + 61);
        setViewport(mapPixelWidth, mapPixelHeight, 0);
        paintBackground(g, centerOffsetX, 0);
        updateAnimations();
        drawUnits(g);
        if (panelCursor == 1) {
            arrowIcons.drawFrame(g, 3, 67 - arrowPadding, 32);
            arrowIcons.drawFrame(g, 4, 102 + arrowPadding, 32);
            arrowIcons.drawFrame(g, 1, 83, 16 - arrowPadding);
            arrowIcons.drawFrame(g, 2, 83, 50 + arrowPadding);
        }
        textBuffer.length = 0;
        textBuffer.append(TEXT_MP);
        textBuffer.append(playerTeams[selectedSlot4] == 0 ? defaultTeamA : defaultTeamB);
        paintCentered(g, textBuffer, panelCursor == 1 ? 15645474 : 12294519, c_x, -4, 0, 17);
        g.translate(-shadowOffset, -shadowOffset - 61);
        setViewport(144, 36, 14535850);
        paintBackground(g, 16, 156);
        choiceIcons.drawFrameCentered(g, playerFactions[selectedSlot4], c_x, 177);
        if (panelCursor == 2) {
            arrowIcons.drawFrame(g, 3, 65 - arrowPadding, 172);
            arrowIcons.drawFrame(g, 4, 104 + arrowPadding, 172);
            arrowIcons.drawFrame(g, 1, 83, 154 - arrowPadding);
        }
        paintCentered(g, FONT_ACCENT, panelCursor == 2 ? 15645474 : 12294519, 10, 146, 0, 20);
        g.translate(shadowOffset * 3, shadowOffset * 3);
    }

    private void setupTeamScreen() {
        menuRow = 0;
        playerFactions[0] = 0;
        subCursor = 0;
        blinkIndex = 0;
        initPulse(2, 3);
        initMission(MODE_END_TURN);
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
                    menuRow = 1 - menuRow;
                    blinkIndex = 0;
                    randomizeSlots();
                } else {
                    byte next = playerFactions[0];
                    if (key == 2) {
                        next = next > 0 ? (byte)(next - 1) : (byte)(choiceIcons.getCount() - 1);
                    } else {
                        next = next < choiceIcons.getCount() - 1 ? (byte)(next + 1) : 0;
                    }
                    playerFactions[0] = next;
                }
                break;
            case 4:
                inputMode = 0;
                itemEnabled[0] = false;
                itemEnabled[1] = true;
                playerTeams[0] = (byte) menuRow;
                playerTeams[1] = (byte) (1 - menuRow);
                playerFactions[1] = 1;
                icons[1] = menuRow == 0 ? defaultTeamB : defaultTeamA;
                advanceMode();
                return;
            case 5:
                finishMode();
                return;
        }
    }

    private void randomizeSlots() {
        for (int i = 0; i < 4; i++) {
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
        textRenderer.drawStringAligned(g, TEXT_HP, 3, 3, Graphics.LEFT | Graphics.TOP);
        textRenderer.selectFont(0);
        g.translate(-shadowOffset, -shadowOffset + 22);
        setViewport(mapPixelWidth, mapPixelHeight, 0);
        paintBackground(g, centerOffsetX, 0);
        for (int i = 0; i < 4; i++) {
            Actor unit = teams[menuRow].getUnit(i);
            if (unit.sprite.getFrame() == 1 && unit.frameTick == 0) {
                addBurstEffect(unit.posX, unit.posY, menuRow == 0 ? 3 : 2);
            }
        }
        updateAnimations();
        updateEffects();
        drawUnits(g);
        g.translate(-shadowOffset, -shadowOffset - 22);
        int bgColor = 12294519;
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
        textRenderer.drawStringAligned(g, factionItems[menuRow], c_x, 155, Graphics.HCENTER | Graphics.TOP);
        choiceIcons.drawFrame(g, playerFactions[0], 76, 168);
        g.translate(shadowOffset * 3, shadowOffset * 3);
    }

    private void beginNameEdit() {
        editBuffer = new MenuItem(icons[selectedSlot4]);
        // pad the name to 12 characters with placeholders
        for (int i = editBuffer.length; i < 12; i++) {
            editBuffer.append('_');
        }
        keyRow = 7;
        keyColumn = 10;
        charsetLength = charset.length();
        editCursor = icons[selectedSlot4].length - 1;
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
                    editBuffer.chars[editCursor] = charset.charAt(index);
                    break;
                } else if (keyRow == 7 && keyColumn == 10) {
                    MenuItem name = icons[selectedSlot4];
                    name.length = 0;
                    for (int i = 0; i < editBuffer.length; i++) {
                        if (editBuffer.chars[i] != '_')
                            name.append(editBuffer.chars[i]);
                    }
                    advanceMode();
                    break;
                } else if (keyRow == 7 && keyColumn == 9 && editCursor >= 0) {
                    editBuffer.chars[editCursor--] = '_';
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
        paintCentered(g, TEXT_HEADER, 13087386, 10, 10, 90, 12);
        g.translate(21, 33);
        g.setColor(blinkColors[blinkIndex]);
        g.fillRect((editCursor + 1 < 11 ? editCursor + 1 : 11) * 11, 2, 11, 12);
        g.translate(5, 0);
        textBuffer.length = 1;
        textRenderer.selectFont(0);
        for (int i = 0; i < editBuffer.length; i++) {
            textBuffer.chars[0] = editBuffer.chars[i];
            textRenderer.drawStringAligned(g, textBuffer, i * 11, 0, Graphics.HCENTER | Graphics.TOP);
        }
        g.translate(-5, 0);
        g.translate(-21, -33);
        g.translate(-shadowOffset, -shadowOffset);
        setViewport(144, 108, 14535850);
        paintBackground(g, 15, 80);
        paintCentered(g, TEXT_FOOTER, 13087386, 10, 70, 90, 12);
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
            textBuffer.chars[0] = charset.charAt(i2);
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

        headerLabel = new MenuItem(icons[0]);
        headerLabel.append(", ");
        headerLabel.append(menuRow == 0 ? defaultTeamA : defaultTeamB);
        headerLabel.append(FONT_TITLE);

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
        setListItems(icons[0], missionMenuItems);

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
                        setListItems(TEXT_STYLE_TIP, commandMenus);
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
                                setMenuActive(false);
                                return;
                            case 1:
                                listState = 0;
                                needsReload = true;
                                return;
                            case 2:
                            case 3:
                                changeState((byte) 9, (byte) 0);
                                pendingState = 6;
                                pendingAction = false;
                                isLoadMode = listCursor == 3;
                                return;
                            case 4:
                                returnToOptions = true;
                                setListItems(TEXT_STYLE_TIP, commandMenus);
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
                            changeState((byte) 3, (byte) 1);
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
}
