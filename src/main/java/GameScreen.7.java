import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {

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

    public byte screenMode;

    public int screenWidth;

    // The canvas graphics context.
    public Graphics graphics;

    public int mapHeight;

    public int[] counters =
        { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final String CONFIG_SAVE_NAME = "G_AC.Cfg";

    public final MenuItem[] MAIN_MENU = { new MenuItem("Single\nPlayer"),
            new MenuItem("Multi\nPlayer"), new MenuItem("Load\nGame"), new MenuItem("Tutorial"),
            new MenuItem("Options"), new MenuItem("Keys"), new MenuItem("About"),
            new MenuItem("Exit") };

    public static MenuItem[] menuStack;

    public static final MenuItem[] FACTION_MENU;

    public static final String[] DIFFICULTY_LEVELS;

    public final MenuItem[] GAME_MENU = {
            new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("End Turn"),
            new MenuItem("Team Menu"), new MenuItem("Show Map"), new MenuItem("Briefing"),
            new MenuItem("Load Game"), new MenuItem("Save Game"), new MenuItem("Quit to HQ"),
            new MenuItem("Quit the game") };

    public int menuSelection;

    public static final MenuItem KeyLabels;

    public static final MenuItem SPRITE_DEFEND;

    public static final MenuItem TEXT_LEVEL;

    public static final MenuItem FONT_HINT;

    public static final MenuItem messageTutorialStep;

    public static final MenuItem lostLabel;

    public static final MenuItem endTutorialLabel;

    public static final MenuItem messagePrompt;

    // **************************************************************************
    // Sprite sets and data objects.
    // **************************************************************************

    public SpriteSet imageSetA;

    public SpriteSet imageSetB;

    public SpriteSet artillerySet;

    public SpriteSet effectSheetC;

    public SpriteSet depotSprites;

    public SpriteSet bridgeSprites;

    public SpriteSet airSet;

    public MenuItem[] leftFrames;

    public MenuItem[] rightFrames;

    public static byte[] moveCosts;

    // **************************************************************************
    // Game-related vars
    // **************************************************************************

    public AiPlayer activeTeam;

    public int currentTeamIndex;

    public AiPlayer fogMap;

    public int activeTeamIndex;

    public ObjectList allUnits;

    public Trigger[] doorList;

    public boolean inBattle;

    public Trigger activeTrigger;

    public Player2 lastUnit;

    public boolean followCursor;

    public Player2 selectedTarget;

    public Player2 lastUnit2;

    public boolean autoEnd;

    public ObjectList deadUnits;

    public boolean hasMoves;

    public byte cursorY;

    public byte cursorX;

    public Player2 selectedUnit;

    public boolean flagA;

    public Actor hoveredBuilding;

    public short defaultTileState;

    public boolean busy;

    public short eventTurn;

    public short eventDelay;

    public boolean eventPending;

    public boolean alliedVictory;

    public boolean isMoving;

    public byte actionState;

    public byte fadeStep;

    public boolean showBriefing;

    public int rallyX;

    public int rallyY;

    public AiPlayer[] teams;

    public static MenuItem[] icons;

    public static byte[] playerTeams;

    public static byte[] missionProgress;

    public int inputMode;

    public int currentLevel;

    public boolean allowAutoAttack;

    public boolean scriptPlaying;

    public byte scriptDelay;

    public byte[] scriptArgs;

    public int scriptIndex;

    public int scriptPos;

    public Tile[][] tiles;

    public Tile[] mapSpawns;

    public int openCount;

    public byte cameraState;

    public Actor movingUnit2;

    public byte cursor2;

    public int cursorSteps;

    public int lastMoveId;

    public int lastTileId;

    public int mapWidth;

    public int cursorX2;

    public boolean dirty;

    public byte followState;

    public MenuItem actionMenu;

    public Player2 focusTarget;

    public int actionTime;

    public boolean moveReady;

    public int actionCount;

    public MenuItem textBuffer;

    private void updateCursorState() {
        int y = this.selectedUnit.Y / 24;
        int x = this.selectedUnit.X / 24;
        this.actionCount = 0;
        this.dirty = false;
        if (countPassable(y, x, 4) > 0) {
            addMenuItem((byte) 1);
        }
        if (this.activeTeam.findTargetBuilding(this.selectedUnit) != null) {
            addMenuItem((byte) 0);
            resetUnitStates();
        }
        if (this.selectedUnit.canFinish()) {
            addMenuItem((byte) 3);
        }
        byte e;
        if ((e = this.selectedUnit.energy) == this.selectedUnit.power + this.selectedUnit.cooldown) {
            addMenuItem((byte) 2);
        }
        byte item;
        if ((item = this.selectedUnit.gear[2]) != -1 && e >= 2 &&
                this.activeTeam.findNearestUnit(this.selectedUnit) != null) {
            addMenuItem((byte) 4);
            this.activeTeam.resetUnitFlags();
            this.selectedUnit.markState = 0;
        }
        if (findAdjacentTarget(y, x) != null) {
            addMenuItem((byte) 5);
        }
        addMenuItem((byte) 6);
        layoutMenu(this.selectedUnit, true, true);
        this.actionState = 14;
    }

    private void selectUnitAt(Player2 cursorTile) {
        centerCameraOn(cursorTile.X, cursorTile.Y, true);
        this.followState = 1;
        this.selectedUnit.markState = -1;
        Actor unit;
        if ((unit = this.activeTeam.findNearestUnit(cursorTile)) != null) {
            scrollTo(unit.X, unit.Y, true);
            this.followState = 1;
            this.actionState = 19;
            this.fadeStep = 2;
        }
    }

    private void moveUnit(Player2 tile, boolean immediate) {
        byte yAction;
        if ((yAction = this.selectedUnit.gear[2]) != -1) {
            switch (yAction) {
                case 2:
                    tile.removeFlag((byte) 4);
                    break;
            }
            this.activeTeam.resetUnitFlags();
            tile.takeDamage(-moveCosts[yAction]);
            this.selectedUnit.spendEnergy(2);
            this.selectedTarget = tile;
            if (this.selectedUnit != tile) {
                this.selectedUnit.faceTarget(tile, 4);
            }
            if (immediate) {
                centerCameraOn(tile.X, tile.Y, true);
                tile.setDirBits(this.currentTeamIndex, (byte) 1);
                addSpinEffect(tile.X + 12, tile.Y + 20, 5);
                addSpinEffect(tile.X + 12, tile.Y + 20, 4);
                addSpinEffect(tile.X + 12, tile.Y + 20, 3);
                addRiseEffect(tile.X + 12, tile.Y + 18, 3);
                this.dirty = false;
                tile.markState = -1;
                this.actionState = 12;
                this.fadeStep = 2;
            }
        }
    }

    private void waitUnit(Player2 tile) {
        tile.energy = 0;
        if (tile.cooldown < 2) {
            tile.cooldown++;
        }
        resetSelection(true);
    }

    private void fortifyUnit(Player2 unit, boolean immediate) {
        unit.addFlag((byte) 1);
        unit.resetEnergy();
        unit.energy = 2;
        resetSelection(immediate);
    }

    private void processCommand() {
        this.busy = true;
        repaintNow();
        Command aiCommand = this.activeTeam.planTurn();
        this.busy = false;
        Player2 unit = null;
        if (aiCommand.type != 9) {
            unit = findUnit(aiCommand.unitPart(0), aiCommand.teamPart(0));
        }
        boolean flag = false;
        if (unit != null) {
            flag = unit.getDirBits(this.activeTeamIndex) <= 1;
        }
        switch (aiCommand.type) {
            case 3:
                Player2 unit1;
                if ((unit1 = findUnit(aiCommand.unitPart(1), aiCommand.teamPart(1))).getDirBits(
                        this.activeTeamIndex) <= 1) {
                    flag = true;
                }
                break;
            case 4:
                AiPlayer team;
                if ((team = this.teams[unit.slotB]).threatLevel(aiCommand.args[1], aiCommand.args[2]) <= 1) {
                    flag = true;
                }
                break;
        }
        executeCommand(aiCommand, flag);
    }

    private void startMission() {
        this.selectedUnit.setPosition2(this.cursorX * 24, this.cursorY * 24);
        this.selectedUnit.setVariant(this.mapSpawns[this.openCount - 1].variant);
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

    private void resetSelection2(boolean firstAction) {
        if (firstAction) {
            if (this.followCursor) {
                centerCameraOn(this.selectedUnit.X, this.selectedUnit.Y, true);
            } else {
                setWalkPosition(toScreenX(this.selectedUnit.X), toScreenY(this.selectedUnit.Y));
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
        resetTeamState();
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
                    unit.playerSideBits = unit.reduceDirBits(unit.playerSideBits);
                } else {
                    unit.enemySideBits = unit.reduceDirBits(unit.enemySideBits);
                }
                if (unit.hasFlag((byte) 4)) {
                    this.hasMoves = true;
                    this.deadUnits.add(unit);
                }
                unit.stepCount = 0;
            }
            updateMoveCosts();
            if (this.activeTeam.aggressive) {
                markReachableTiles(this.activeTeam);
            }
        }
        if (!this.hasMoves) {
            advanceTurnState(endTurn);
        }
    }

    private void advanceTurnState(boolean endTurn) {
        if (!this.activeTeam.aggressive) {
            this.fogMap = this.activeTeam;
            this.activeTeamIndex = this.activeTeam.side;
            if (!endTurn && !this.inBattle && !this.allowAutoAttack) {
                Actor unit;
                if ((unit = this.activeTeam.findNextUnit((Player2) null)) != null) {
                    centerCameraOn(unit.X, unit.Y, true);
                    if (!this.allowAutoAttack) {
                        MenuItem message;
                        (message = new MenuItem(SPRITE_DEFEND)).append(' ');
                        message.append(this.defaultTileState + 1);
                        message.append('\n');
                        message.append(TEXT_LEVEL);
                        showSingleItem(message, (byte) 2, true);
                    }
                } else {
                    nextTeam();
                }
            }
        } else {
            prepareTurn();
            updateTurnState();
        }
        checkTriggers(8);
        checkTriggers(10);
    }

    private void nextTeam() {
        this.currentTeamIndex++;
        if (this.currentTeamIndex == this.teams.length) {
            defaultTileState++;
            this.currentTeamIndex = 0;
            spawnUnits();
        }
        this.moveReady = false;
        setSelectedUnit((Player2) null);
        setTeam(this.currentTeamIndex, false);
    }

    // Arms the first enabled trigger of the given kind whose condition holds.
    private boolean checkTriggers(int triggerKind) {
        boolean triggered = false;
        if (this.inBattle) {
            return false;
        }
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
                            byte row = (byte) (this.hoveredBuilding.Y / 24);
                            byte col = (byte) (this.hoveredBuilding.X / 24);
                            if (trigger.row1 == row && trigger.col1 == col) {
                                triggered = true;
                            }
                        }
                        break;
                    case 8:
                        if (this.eventPending) {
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
                byte playerTiles = (ignoreSupply = script.args[3] == 1) ? 9 : unit1.energy;
                spreadCosts((byte) (unit1.Y / 24), (byte) (unit1.X / 24), (byte) 0,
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
                            endMission((byte) 1);
                            missionProgress[this.currentLevel]++;
                            if (this.currentLevel < missionProgress.length - 1) {
                                if (missionProgress[this.currentLevel + 1] == -1) {
                                    missionProgress[this.currentLevel + 1] = 0;
                                }
                                showSingleItem(messageTutorialStep, (byte) 6, true);
                            } else if (missionProgress[this.currentLevel] == 1) {
                                showSingleItem(messageTutorialStep, (byte) 7, true);
                            }
                        } else {
                            showSingleItem(lostLabel, (byte) 6, true);
                            endMission((byte) 2);
                        }
                        break;
                    case 1:
                        this.textBuffer.length = 0;
                        this.textBuffer.append(icons[script.args[0]]);
                        this.textBuffer.append(messagePrompt);
                        showSingleItem(this.textBuffer, (byte) 6, true);
                        endMission((byte) 1);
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
                centerCameraOn(unit1.X, unit1.Y, true);
                success = true;
                break;
            case 14:
                scrollTo(unit1.X, unit1.Y, true);
                this.actionState = 1;
                this.fadeStep = 2;
                break;
            case 15:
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
                for (int r = script.args[2]; r <= script.args[4]; r++) {
                    for (int c = script.args[3]; c <= script.args[5]; c++) {
                        Tile cell;
                        if ((cell = this.tiles[r][c]).occupant != null && cell.occupant.kind == 1) {
                            Player2 transformUnit = (Player2) cell.occupant;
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
                if ((button = this.tiles[script.args[0]][script.args[1]].occupant) != null &&
                        button.kind == 4) {
                    if (button.sequence == 2) {
                        button.setSequence(0);
                    } else if (button.getDirBits(this.activeTeamIndex) <= 1) {
                        this.hoveredBuilding = button;
                        scrollTo(button.X, button.Y, true);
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
                unit1.computeDirBits((byte) script.teamPart(1), (byte) script.unitPart(1));
                success = true;
                break;
            case 25:
                Tile t1;
                if ((t1 = this.tiles[script.args[0]][script.args[1]]).overlay != null) {
                    button = t1.overlay;
                } else {
                    button = t1.occupant;
                }
                if (button != null) {
                    button.statusFlags = script.args[2];
                }
                break;
            case 26:
                this.eventTurn = this.defaultTileState;
                this.eventDelay = ((short) script.args[0]);
                this.eventPending = true;
                this.alliedVictory = script.args[1] == 1;
                success = true;
                if (this.alliedVictory) {
                    resetTeamState();
                }
                break;
            case 27:
                unit1.setDirBits(0, (byte) 0);
                success = true;
                break;
            case 28:
                if ((button = this.tiles[script.args[0]][script.args[1]].occupant) != null) {
                    button.setDirBits(0, (byte) 0);
                }
                success = true;
                break;
            case 29:
                this.focusTarget = unit1;
                this.actionMenu = script.texts[0];
                this.actionTime = script.args[1];
                scrollTo(unit1.X, unit1.Y, true);
                unit1.setDirBits(this.activeTeamIndex, (byte) 1);
                this.actionState = 16;
                this.fadeStep = 2;
                break;
            case 30:
                int x = script.args[0] & 0xFF;
                int y = script.args[1] & 0xFF;
                y += 12;
                isNearViewport(x, y, script.texts[0], script.args[2]);
                this.actionState = 17;
                this.fadeStep = 2;
                break;
            case 31:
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
                this.tiles[script.args[0]][script.args[1]].occupant = button;
                updateMoveCosts();
                success = true;
                break;
            case 37:
                button = new Actor((byte) 2, this.effectSheetC);
                this.allUnits.add(button);
                button.setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setVariant(script.args[2]);
                this.tiles[script.args[0]][script.args[1]].occupant = button;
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
                this.tiles[script.args[0]][script.args[1]].occupant = button;
                updateMoveCosts();
                success = true;
                break;
            case 39:
                (button = new Actor((byte) 6, this.bridgeSprites))
                        .setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setVariant(script.args[2]);
                button.setDirBits(0, (byte) 0);
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].occupant = button;
                success = true;
                break;
            case 40:
                (button = new Actor((byte) 7, this.airSet)).setPosition2(script.args[1] * 24, script.args[0] * 24);
                button.setSequence(script.args[2]);
                button.statusFlags = script.args[3];
                button.dataA = script.args[4];
                this.allUnits.add(button);
                this.tiles[script.args[0]][script.args[1]].occupant = button;
                if (button.dataA != -1) {
                    this.doorList[button.dataA].enabled = button.sequence == 1;
                }
                success = true;
                break;
            case 41:
                AiPlayer team1;
                byte id;
                if ((id = (team1 = this.teams[script.args[1]]).nextUnitId()) != -1) {
                    byte team = this.playerTeams[script.args[1]];
                    Player2 unit;
                    (unit = new Player2(team == 0 ? this.imageSetA : this.imageSetB))
                            .setPosition2(script.args[5] * 24, script.args[4] * 24);
                    unit.slotA = id;
                    unit.slotB = script.args[1];
                    unit.spendEnergy(script.args[2]);
                    unit.takeDamage(script.args[3]);
                    for (int j = 0; j < script.args[6]; j++) {
                        unit.computeDirBits((byte) script.teamPart(7 + j), (byte) script.unitPart(7 + j));
                    }
                    unit.slotC = script.args[0];
                    if (team == 0) {
                        unit.route = this.leftFrames[unit.slotC];
                    } else {
                        unit.route = this.rightFrames[unit.slotC];
                    }
                    team1.units.add(unit);
                    this.tiles[script.args[4]][script.args[5]].occupant = unit;
                    updateMoveCosts();
                }
                success = true;
                break;
            case 42:
                createUnit(script.args[0], script.args[1], script.args[2], script.args[3], false);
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
}
