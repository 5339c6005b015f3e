import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable {

    public static final byte MODE_IDLE  = 0;
    public static final byte MODE_MENU  = 1;
    public static final byte MODE_ATTACK   = 3;
    public static final byte MODE_BATTLE = 4;

    public static final byte MODE_LOAD = 6;
    public static final byte MODE_BUILD    = 8;
    public static final byte MODE_CAPTURE  = 9;
    public static final byte MODE_REPAIR   = 10;
    public static final byte MODE_SUPPLY   = 11;

    public static final byte STATE_END = 12;

    public byte mode;
    public int stateCounter;
    public boolean active;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int viewOffset;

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
    public static final int colorFrame = 0xC7B29A;
    public static final int colorBlack = 0;

    public static final String[] difficultyNames;

    public static final MenuItem commandMenus[];
    public static final MenuItem okItems[];
    public static final MenuItem keyLabels[];

    public static final MenuItem FONT_TITLE;
    public static final MenuItem menuRestart;
    public static final MenuItem TEXT_STYLE_NAME;
    public static final MenuItem TEXT_STYLE_STAT;
    public static final MenuItem TEXT_STYLE_TITLE;
    public static final MenuItem TEXT_STYLE_LABEL;
    public static final MenuItem TEXT_STYLE_VALUE;
    public static final MenuItem TEXT_STYLE_HINT;
    public static final MenuItem backLabel;
    public static final MenuItem slotNumberLabel;
    public static final MenuItem levelPrefix;
    public static final MenuItem loadTitle;
    public static final MenuItem saveTitle;
    public static final MenuItem TEXT_STYLE_ERROR;
    public static final MenuItem TEXT_STYLE_SCORE;
    public static final MenuItem TEXT_STYLE_DESC;
    public static final MenuItem skipLabel;
    public static final MenuItem missionSuffix;
    public static final MenuItem FONT_SMALL;
    public static final MenuItem FONT_HINT;
    public static final MenuItem FONT_LABEL;
    public static final MenuItem emptyLabel;
    public static final MenuItem defaultTeamA;
    public static final MenuItem defaultTeamB;
    public static final MenuItem cyrenLabel;
    public static final MenuItem keysLabel;
    public static final MenuItem resultLabel1;
    public static final MenuItem moveCursorLabel;
    public static final MenuItem backPauseLabel;
    public static final MenuItem nextSoldierLabel;
    public static final MenuItem nextTurnLabel;
    public static final MenuItem resultLabel6;
    public static final MenuItem helpLabel;

    public FontRenderer textRenderer;
    public BitmapFont fontRenderer;
    public SpriteSheet arrowIcons;
    public SpriteSheet choiceIcons;

    public MenuItem levelItems[];
    public MenuItem levelGrid[][];

    public MenuItem campaignNames[];
    public byte cellRows[];
    public byte cellCols[];

    public DataInputStream dataStream;

    public byte listState;

    public MenuItem currentSlotNames[];
    public byte currentSlotFlags[];

    public static Image playerImage;
    public Image introImages[];

    public int introIndex;
    public long introStartTime;

    public Image storyImage;
    public byte storyPlaybackFrames[];
    public MenuItem storyLines[];

    public int storyIndex;
    public long storyStartTime;
    public byte storyNextState;

    public static boolean configMissing;
    public static boolean musicEnabled;
    public static boolean optionMusicOn;
    public static boolean optionVibrateOn;
    public static byte bonusLevel;

    public byte slotCount = 3;

    public MenuItem slotTitles[];

    public byte slotScoreBytes[];
    public byte slotLevels[];
    public byte slotKinds[];
    public byte slotSubKinds[];
    public byte slotIndexes[];
    public long slotTimes[];
    public Calendar slotCalendar;
    public Date slotDate;

    public int selectedSlot3;
    public boolean isLoadMode;
    public boolean pendingAction;
    public byte pendingState;
    public byte slotMode;

    public Image minimapImage;

    public int shadowOffset;

    public static MenuItem icons[];
    public static byte playerFactions[];

    public static byte missionProgress[];

    public int inputMode;
    public int menuRow;
    public int currentLevel;

    public int cursorX2;

    public final int blinkColors[] = {
        0xFFFFFF, 0xDDDDDD, 0xBBBBBB, 0x999999
    };
    public int blinkIndex;
    public int listCursor;
    public int scrollY;
    public MenuItem headerLabel;
    public MenuItem textBuffer;
    public byte arrowPadding;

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
            MenuItem unitName = (mapLoc == -1) ? FONT_SMALL : FONT_HINT;
            paintCentered(graphics, unitName, colorText, centerX, iconY + (playerImage.getHeight() >> 1), -1, Graphics.TOP|Graphics.HCENTER);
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
            fontRenderer.drawText(graphics, FONT_LABEL, centerX, 172 + 10, Graphics.TOP|Graphics.HCENTER);
        } else {
            fontRenderer.drawText(graphics, FONT_SMALL, centerX, 172, Graphics.TOP|Graphics.HCENTER);
            fontRenderer.drawText(graphics, FONT_SMALL, centerX, 172 + 10, Graphics.TOP|Graphics.HCENTER);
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
        initList(menuRestart, 5);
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
                        optionMusicOn = !optionMusicOn;
                        flag = true;
                        break;
                    case 2:
                        optionVibrateOn = !optionVibrateOn;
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
        textBuffer.append(TEXT_STYLE_TITLE);
        textBuffer.append(musicEnabled ? TEXT_STYLE_NAME : TEXT_STYLE_STAT);
        setListItem(0, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(TEXT_STYLE_LABEL);
        textBuffer.append(optionMusicOn ? TEXT_STYLE_NAME : TEXT_STYLE_STAT);
        setListItem(1, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(TEXT_STYLE_VALUE);
        textBuffer.append(optionVibrateOn ? TEXT_STYLE_NAME : TEXT_STYLE_STAT);
        setListItem(2, textBuffer, false);
        textBuffer.length = 0;
        textBuffer.append(TEXT_STYLE_HINT);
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
            changeState(storyNextState, MODE_IDLE);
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
            changeState(storyNextState, MODE_IDLE);
        }
        else
        {
            storyStartTime = System.currentTimeMillis();
            storyIndex++;
            if(storyIndex == storyLines.length) {
                changeState(storyNextState, MODE_IDLE);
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

    private void handleSlotKey(int keyCode) {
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
                                setListItems(TEXT_STYLE_SCORE, commandMenus);
                            }
                            else {
                                vibrate2(10);
                            }
                        }
                        else if (slotTimes[selectedSlot3] != -1L) {
                            slotMode = 1;
                            setListItems(TEXT_STYLE_ERROR, commandMenus);
                        } else {
                            openSlot();
                        }
                        break;
                    case 5:
                        if(pendingAction) {
                            leaveState();
                            mode = MODE_BUILD;
                            setRunning(true);
                            active = true;
                        }
                        else if(pendingState == MODE_ATTACK) {
                            changeState(MODE_ATTACK, MODE_MENU);
                        }
                        else {
                            changeState(MODE_LOAD, (byte) 2);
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
                                setListItems(TEXT_STYLE_DESC, okItems);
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
                    changeState(MODE_LOAD, (byte) 2);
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
        textRenderer.drawStringAligned(graphics, isLoadMode ? loadTitle : saveTitle, 3, 3, Graphics.TOP|Graphics.LEFT);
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
                        textBuffer.append(missionSuffix);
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
                    fontRenderer.drawText(graphics, FONT_TITLE, 2, 32, 20);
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
        textBuffer.append(slotNumberLabel);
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
        byte result = saveSlot(selectedSlot3, pendingAction);
        setListItems(keyLabels[result], okItems);
        slotMode = 3;
        if(result == 2) {
            deleteRecord(new StringBuffer().append("G_AC.Slot").append(selectedSlot3).toString());
        }
    }

    public final void saveOptions() {
        try
        {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            DataOutputStream outputStream;
            (outputStream = new DataOutputStream(byteArrayOut)).writeBoolean(musicEnabled);
            outputStream.writeBoolean(optionMusicOn);
            outputStream.writeBoolean(optionVibrateOn);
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
            int i = (recordenumeration = (recordstore = RecordStore.openRecordStore("G_AC.Cfg", false)).enumerateRecords(null, null, false)).nextRecordId();
            recordenumeration.destroy();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(i)));
            configMissing = false;

            musicEnabled = datainputstream.readBoolean();

            optionMusicOn = datainputstream.readBoolean();
            optionVibrateOn = datainputstream.readBoolean();
            bonusLevel = datainputstream.readByte();
            datainputstream.close();
            recordstore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException _ex)
        {
            configMissing = true;

            musicEnabled = true;
            optionMusicOn = true;
            optionVibrateOn = true;
            bonusLevel = 1;
        }
        catch(Exception exception)
        {
        }
    }

    // Returns 0 on success, 1 when the record store is full, 2 on any other failure.
    private byte saveSlot(int slot, boolean save) {

        byte returnCode = 0;

        try
        {
            ByteArrayOutputStream byteArrayOut;
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream((byteArrayOut = new ByteArrayOutputStream()))).writeLong(System.currentTimeMillis());
            dataStream.writeByte(inputMode);
            dataStream.writeByte(save ?currentLevel : -1);
            dataStream.writeBoolean(save);
            if(inputMode == 0)
            {
                icons[0].writeTo(dataStream);

                dataStream.writeByte(playerFactions[0]);
                dataStream.writeByte(currentFaction());
                dataStream.writeByte(menuRow);
            } else
            {
                MenuItem label2;
                (label2 = new MenuItem(icons[0])).append(" Vs ");
                label2.append(icons[1]);
                label2.writeTo(dataStream);
            }

            saveTeams(dataStream);

            if(save) saveState(dataStream);

            writeRecord(new StringBuffer().append("G_AC.Slot").append(slot).toString(), byteArrayOut.toByteArray());

            dataStream.close();
        }
        catch(RecordStoreFullException _ex)
        {
            returnCode = 1;
        }
        catch(Exception exception)
        {
            returnCode = 2;
        }

        return returnCode;
    }

    private boolean loadSlot(int recordId, boolean arg)
    {
        boolean arg1 = false;
        try
        {
            RecordStore recordstore;
            RecordEnumeration recordenumeration;
            int i = (recordenumeration = (recordstore = RecordStore.openRecordStore(new StringBuffer().append("G_AC.Slot").append(recordId).toString(), false)).enumerateRecords(null, null, false)).nextRecordId();
            recordenumeration.destroy();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(i)));
            slotTimes[recordId] = datainputstream.readLong();


            slotKinds[recordId] = datainputstream.readByte();
            slotIndexes[recordId] = datainputstream.readByte();
            arg1 = datainputstream.readBoolean();
            slotTitles[recordId] = new MenuItem(datainputstream);
            if(slotKinds[recordId] == 0) {
                slotScoreBytes[recordId] = datainputstream.readByte();
                slotLevels[recordId] = datainputstream.readByte();
                slotSubKinds[recordId] = datainputstream.readByte();
            }
            if(!arg) {
                loadTeams(datainputstream);
                if(arg1) {
                    setState(MODE_BUILD, true);
                    loadState(datainputstream);
                }
            }
            datainputstream.close();
            recordstore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException _ex) {
            slotTimes[recordId] = -1L;
        }
        catch(Exception exception) {
        }
        return arg1;
    }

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
        RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
        if (data.length > recordstore.getSizeAvailable() + recordstore.getSize()) {
            if (recordstore.getNumRecords() == 0) {
                deleteRecord(recordName);
            }
            throw new RecordStoreFullException();
        } else {
            if (recordstore.getNumRecords() > 0) {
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
            DataInputStream stream = readImageStream(1, this);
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
            changeState(MODE_ATTACK, MODE_MENU);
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
        drawAligned(graphics, resultLabel1,    5, 0, 2);
        drawAligned(graphics, moveCursorLabel,    29, 0, 0);
        drawAligned(graphics, backPauseLabel,    58, 1, 3);

        drawAligned(graphics, nextSoldierLabel,    6, 83, 2);
        drawAligned(graphics, nextTurnLabel, 29, 83, 1);
        drawAligned(graphics, resultLabel6,     58, 83, 3);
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
}
