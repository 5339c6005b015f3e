import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

// This class contains the whole logic of a game and rendering

public final class GameScreen extends GameCanvas implements Runnable {

    // Game Engine states ///////////////////////////////////////////

    public static final byte MODE_IDLE = 0;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_MAP = 2;
    public static final byte MODE_ATTACK = 3;
    public static final byte MODE_BATTLE = 4;
    public static final byte MODE_END_TURN = 5;
    public static final byte MODE_LOAD = 6;
    public static final byte MODE_CAPTURE = 9;
    public static final byte MODE_REPAIR = 10;
    public static final byte STATE_END = 12;

    public byte mode;
    public int animTick2;
    public Thread gameThread;
    public boolean running;
    public boolean active;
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
    public boolean needsUpdate;
    public boolean needsReload;
    public int menuIndex;
    public int menuCount;
    public int scrollOffset;
    public int cursorIndex;
    public int selectedSlot;
    public int selectedIndex;
    public int selectedSlot2;
    public int mapHeight;
    public int pendingCount;
    public int tickCount;
    public int[] counters = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int transitionTimer = 0;
    public Graphics cachedGraphics;
    public static final String res0Path = "/res0.dat";
    public static final MenuItem[] factionItems;
    public final MenuItem[] gameMenuItems = new MenuItem[] {
        new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("End Turn"), new MenuItem("Team Menu"), new MenuItem("Show Map"),
        new MenuItem("Briefing"), new MenuItem("Load Game"), new MenuItem("Save Game"), new MenuItem("Quit to HQ"), new MenuItem("Quit the game")
    };

    public final MenuItem[] pauseMenuItems = new MenuItem[] {
        new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("Exit")
    };

    public final MenuItem[] missionMenuItems = new MenuItem[] {
        new MenuItem("Start Mission"), new MenuItem("Resume"), new MenuItem("Save Game"), new MenuItem("Load Game"), new MenuItem("To Main Menu")
    };

    public int menuOffset;
    public static final MenuItem[] commandMenus;
    public static final MenuItem listTitle;
    public static final MenuItem menuEndTurn;
    public static final MenuItem TEXT_STYLE_VALUE;
    public static final MenuItem backLabel;
    public static final MenuItem TEXT_STYLE_HINT;
    public static final MenuItem TEXT_STYLE_NAME;
    public static final MenuItem TEXT_STYLE_STAT;
    public static final MenuItem TEXT_STYLE_DESC;
    public static final MenuItem TEXT_STYLE_SCORE;
    public static final MenuItem TEXT_STYLE_TIP;
    public static final MenuItem TEXT_STYLE_WIN;
    public static final MenuItem SPRITE_TALK;
    public static final MenuItem SPRITE_ATTACK;
    public static final MenuItem SPRITE_DEFEND;
    public static final MenuItem SPRITE_MAGIC;
    public static final MenuItem TEXT_PREFIX;
    public static final MenuItem TEXT_SEPARATOR;
    public static final MenuItem TEXT_MP;
    public static final MenuItem FONT_SMALL;
    public static final MenuItem FONT_MENU;
    public static final MenuItem thinkingLabel;
    public FontRenderer textRenderer;
    public BitmapFont fontRenderer;
    public SpriteSet effectSheetG;
    public SpriteSet effectSheetH;
    public SpriteSheet arrowIcons;
    public SpriteSheet cardRenderer;
    public SpriteSheet hudIconE;
    public Image logoImage;
    public Sprite cursorSprite;
    public Sprite flagSprite;
    public Sprite markerSprite;
    public Sprite targetSprite;
    public Image frameImage;
    public Image buttonImage;
    public Image panelImage2;
    public static byte[] descriptionBytes;
    public static byte[] minHealthByType;
    public static boolean optionVibrateOn;
    public MenuItem[] listItems;
    public int[] listSelections;
    public int creditY;
    public byte direction;
    public int shadowOffset;
    public byte previousMode;
    public byte targetState;
    public byte returnMode;
    public boolean savedNeedsUpdate;
    public boolean savedNeedsReload;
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
    public Player2 selectedTarget;
    public Player2 lastUnit2;
    public ObjectList targetList;
    public int targetIndex;
    public Player2 movingUnit;
    public boolean autoEnd;
    public ObjectList deadUnits;
    public int moveIndex;
    public boolean hasMoves;
    public byte lastPlayer;
    public Actor[] buildings;
    public Player2 selectedUnit;
    public Actor cursorObject;
    public Actor hoveredBuilding;
    public short defaultTileState;
    public boolean busy;
    public short eventTurn;
    public short eventDelay;
    public boolean eventPending;
    public boolean alliedVictory;
    public int animTick;
    public int animFrame;
    public int animatedTileId;
    public byte actionState;
    public byte fadeStep;
    public byte fadeTarget;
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
    public MenuItem infoText;
    public int infoWidth;
    public int minTopY;
    public int infoTextWidth;
    public int scrollPos;
    public boolean infoScrolling;
    public ObjectList selectionList;
    public AiPlayer[] teams;
    public static MenuItem[] icons;
    public static byte[] playerTeams;
    public int inputMode;
    public int menuRow;
    public int currentLevel;
    public boolean allowAutoAttack;
    public boolean scriptPlaying;
    public Tile[][] tiles;
    public int mapPixelWidth;
    public TiledLayer tileLayer;
    public Tile[] mapSpawns;
    public int cameraPixelX;
    public int cameraPixelY;
    public int maxCameraY;
    public PathQueue cameraAnim;
    public int tileRow;
    public int endRow;
    public int tileCol;
    public int endCol;
    public int centerOffsetX;
    public int centerOffsetY;
    public int cursorSteps;
    public int lastMoveId;
    public int lastTileId;
    public int mapWidth;
    public int cursorX2;
    public int cursorY2;
    public byte cursorCol;
    public byte cursorMapY;
    public boolean dirty;
    public byte followState;
    public ObjectList[] miniGroups;
    public int[] miniGroupColors;
    public Image minimap;
    public MenuItem actionMenu;
    public Player2 focusTarget;
    public boolean moveReady;
    public MenuItem tempText;
    public byte[] actionScript;
    public boolean[] menuSelectedFlags;
    public boolean effectsActive;
    public MenuItem textBuffer;
    public byte arrowPadding;

    private void loadIntro() {
        try {
            DataInputStream stream = openResource(0, this);
            listItems = readItems(stream);
            listSelections = readIntArray(stream);
            stream.close();
            listItems[1].append(((MIDlet) Main.midlet).getAppProperty("MIDlet-Version"));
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
            int shift;
            int offset = (shift = shadowOffset * dir * visibleCount) >> 2;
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

    private void startTransition(byte state, byte dir) {
        try {
            if(!optionVibrateOn) {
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
            returnMode = mode;
        }
        direction = dir;
        if(dir == 0) {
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
            setState((byte) 12, false);
        } catch (Exception ex) {
        }
        active = true;
    }

    private void updateTransition() {
        switch(direction) {
        case 0:
            mode = (byte)(targetState != -1 ? targetState : returnMode);
            try {
                repaintNow();
            } catch(Exception ex) {
            }
            shadowOffset >>= 1;
            if(shadowOffset == 0) {
                needsUpdate = savedNeedsUpdate;
                needsReload = savedNeedsReload;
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
            shadowOffset <<= 1;
            if(shadowOffset >= screenWidth) {
                if(direction != 1) {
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
        setListItems(SPRITE_MAGIC, gameMenuItems);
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
                ((Layer) targetSprite).setPosition(lastTileId, mapWidth);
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
        ((Layer) tileLayer).setPosition(-cameraPixelX, -cameraPixelY);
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
                if(actionState == MODE_BATTLE && tile.animIndex != -1) {
                    int offset;
                    int frame = offset = lastPlayer - tile.animIndex;
                    int shift = cursorCol == tileRow && cursorMapY == tileCol ? 10 : 0;
                    markerSprite.setFrame(frame + shift);
                    ((Layer) markerSprite).setPosition(pixelX + 4, pixelY + 4);
                    markerSprite.paint(graphics);
                }
                // Paint the units, but not the selected
                Actor actor;
                if((actor = tile.occupant) != null && actor != selectedUnit && actor.kind != 6) {
                    paintActor(graphics, actor, pixelX, pixelY);
                }
                if(tile.overlay != null) {
                    tile.overlay.paint(graphics, pixelX, pixelY);
                }
                pixelX += 24;
            }
            pixelY += 24;
        }
        // Paint the selected unit at its own position
        if(selectedUnit != null) {
            paintActor(graphics, (Actor)selectedUnit, selectedUnit.posX - cameraPixelX, selectedUnit.posY - cameraPixelY);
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
                if((actor = tiles[tileRow][tileCol].occupant) != null && actor.kind == 6) {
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
                if(tiles[tileRow][tileCol].occupant instanceof Player2) {
                    Player2 unit;
                    if((unit = (Player2) tiles[tileRow][tileCol].occupant) != selectedUnit) {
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
            textBuffer.append(minHealthByType[lastSelected.equipment[0]]);
            fontRenderer.drawText(graphics, textBuffer, 102, 13, 20);
            // Paint the ammunition label
            textBuffer.length = 0;
            textBuffer.append(lastSelected.ammo);
            textBuffer.append('/');
            textBuffer.append(descriptionBytes[lastSelected.equipment[0]]);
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
        infoWidth = ((Layer) cursorSprite).getWidth();
        minTopY = ((Layer) cursorSprite).getHeight();
    }

    private void buildInfoText() {
        if(allowAutoAttack) {
            return;
        }
        // Clear the previous info text
        infoText.length = 0;
        infoText.append(icons[currentTeamIndex]);
        if(activeTeam != null && !activeTeam.aggressive) {
            infoText.append(", ");
            infoText.append(factionItems[playerTeams[currentTeamIndex]]);
        }
        infoText.append(", ");
        int remaining = eventDelay - defaultTileState + eventTurn;
        if(alliedVictory && remaining > 0) {
            infoText.append(" -");
            infoText.append(remaining);
            infoText.append(' ');
            infoText.append(remaining != 1 ? SPRITE_ATTACK : SPRITE_DEFEND);
        } else {
            infoText.append(SPRITE_DEFEND);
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
        ((Layer) cursorSprite).setPosition(0, 0);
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
                buildings[(int)actor.lastFrame].paint(graphics, -2, 2);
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
            if(unit.hasFlag((byte) 1) && unit.canUseSpecial()) {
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
        int frame = unit.slotC + playerTeams[unit.slotB] * 16;
        flagSprite.setFrame(frame);
        ((Layer) flagSprite).setPosition(x, y);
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
        tiles = (Tile[][]) null;
        mapSpawns = null;
        cameraAnim = null;
        minimap = null;
        miniGroups = null;
        miniGroupColors = null;
    }

}
