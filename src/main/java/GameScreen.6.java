import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{ 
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
    public static final byte STATE_END = 12;

    public byte mode;
    public boolean active;
    public int screenWidth;
    public Graphics graphics;
    public Image backBuffer;
    public int canvasWidth;
    public int canvasHeight;
    public boolean compactMode = false;
    public static final int BACKGROUND_COLOR = 0xeebb22;
    public int cursorIndex;
    public int selectedSlot2;
    public int mapHeight;
    public Graphics cachedGraphics;
    public static final String res0Path = "/res0.dat";
    public static final String res1Path = "/res1.dat";
    public static final String SLOT_SAVE_NAME = "G_AC.Slot";
    public static final String CONFIG_SAVE_NAME = "G_AC.Cfg";

    public final MenuItem[] mainMenuItems = new MenuItem[]
    {
        new MenuItem("Single\nPlayer"),
        new MenuItem("Multi\nPlayer"),
        new MenuItem("Load\nGame"),
        new MenuItem("Tutorial"),
        new MenuItem("Options"),
        new MenuItem("Keys"),
        new MenuItem("About"),
        new MenuItem("Exit")
    };

    public static MenuItem[] menuStack;
    public static final MenuItem[] factionItems;
    public static final String[] difficultyNames;
    public int menuSelection;
    public static final MenuItem[] commandMenus;
    public static final MenuItem keyMenuItems;
    public static final MenuItem TEXT_STYLE_BUTTON;
    public static final MenuItem TEXT_STYLE_ERROR;
    public static final MenuItem TEXT_STYLE_TIP;
    public static final MenuItem TEXT_HEADER;
    public static final MenuItem FONT_TITLE;
    public static final MenuItem FONT_BODY;

    public MenuItem[][] actionMenus;
    public MenuItem[] armorNames;
    public MenuItem[] moveDialogue;
    public MenuItem[] buildingNames;
    public MenuItem[] failDialogue;
    public MenuItem[] buildDialogue;
    public MenuItem[] rankNames;
    public MenuItem[] idleDialogue;
    public MenuItem[] giftDialogue;

    public static byte[] statBytes;
    public static byte[] minHealthByType;
    public static byte[] unitFlagTable;
    public static byte[] unitFlagValueTable;

    public boolean isLoadMode;
    public boolean pendingAction;
    public byte pendingState;
    public boolean isNewGame;
    public AiPlayer activeTeam;
    public int currentTeamIndex;
    public AiPlayer fogMap;
    public int activeTeamIndex;
    public ObjectList allUnits;
    public Trigger[] doorList;
    public boolean inBattle;
    public int effectX;
    public int effectY;
    public int effectW;
    public int effectH;
    public boolean followCursor;
    public Player2 selectedTarget;
    public Player2 currentMoveUnit;
    public byte cursorY;
    public byte cursorX;
    public byte pathIndex;
    public byte stepCounter;
    public byte lastPlayer;
    public Actor[] buildings;
    public Player2 selectedUnit;
    public boolean flagA;
    public Actor cursorObject;
    public Actor hoveredBuilding;
    public int animTick;
    public int animFrame;
    public boolean isMoving;
    public byte actionState;
    public byte fadeStep;
    public byte fadeTarget;
    public Player2 lastSelected;
    public int rallyX;
    public int rallyY;
    public AiPlayer[] teams;
    public int menuRow;
    public int currentLevel;
    public boolean allowAutoAttack;
    public Tile[][] tiles;
    public static final byte[][] dirOffsets;
    public Tile[] mapSpawns;
    public int openCount;
    public byte cameraState;
    public Actor movingUnit2;
    public int cursorSteps;
    public int lastTileId;
    public int cursorX2;
    public int cursorY2;
    public byte cursorCol;
    public byte cursorMapY;
    public boolean dirty;
    public byte followState;
    public byte menuPage;
    public int menuPageCount;
    public Player2 focusUnit;
    public MenuItem actionMenu;
    public Player2 focusTarget;
    public int idleTicks;
    public int idleLimit;
    public int actionTime;
    public byte[] actionScript;
    public int menuCursor;
    public int listCursor;
    public boolean busy2;

    public int barHeight;

    public static Random random;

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
                                this.resetMenu(false);
                                return;
                            case 8:
                            case 9:
                                this.isNewGame = (this.listCursor == 8);
                                this.setListItems(GameScreen.TEXT_STYLE_TIP, GameScreen.commandMenus);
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
                                this.startNewGame();
                                return;
                            }
                            Main.exitApp();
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
                                this.resetMenu(false);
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

    private void updateState()
    {
        if (this.actionState != 15)
        {
            switch (this.fadeStep)
            {
                case 0:
                    if (!this.activeTeam.anyUnitReady())
                    {
                        this.nextTeam();
                        break;
                    }
                    break;
                case 1:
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
                    final byte dir = this.mapSpawns[this.pathIndex].dirIndex;
                    this.selectedUnit.posX += 6 * GameScreen.dirOffsets[dir][1];
                    this.selectedUnit.posY += 6 * GameScreen.dirOffsets[dir][0];
                    ++this.stepCounter;
                    if (this.stepCounter == 4)
                    {
                        this.stepCounter = 0;
                        ++this.pathIndex;
                        this.selectedUnit.setVariant(this.mapSpawns[this.pathIndex].dirIndex);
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
                this.updateMenuState();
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
                    this.applyBlast(7, this.rallyX, this.rallyY);
                    this.actionState = 20;
                    this.isMoving = true;
                    return;
                }
                return;
            case 34:
                if (this.cameraState != 3)
                {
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

    private void updateAnimations()
    {
        for (int i = 0; i < this.teams.length; ++i)
        {
            final AiPlayer team;
            (team = this.teams[i]).finished = false;
            for (int j = 0; j < team.units.count; ++j)
            {
                ((Player2) team.units.items[j]).update();
            }
        }
        for (int i = 0; i < this.allUnits.count; ++i)
        {
            ((Actor) this.allUnits.items[i]).update();
        }
        if (this.animTick == 3)
        {
            ++this.animFrame;
            this.animFrame %= 4;
            this.animTick = 0;
            return;
        }
        ++this.animTick;
    }

    private void handleMapTap()
    {
        int proceed = 1;
        Tile tile;
        Actor occupant = (tile = this.tiles[this.cursorCol][this.cursorMapY]).occupant;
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
                if (tile.moveCost != -1)
                {
                    this.commandTravelToCell(this.selectedUnit, this.cursorCol, this.cursorMapY, true, true);
                    return;
                }
                this.resetSelection(false);
                return;
            case 5:
                if (unit != null)
                {
                    if (unit.lastFrame != -1 && unit.slotB != this.currentTeamIndex)
                    {
                        this.commandAttackUnit(this.selectedUnit, unit);
                        proceed = 0;
                    }
                }
                else if (occupant != null && occupant.lastFrame != -1 && occupant.kind == 2)
                {
                    this.commandMoveToCell(this.selectedUnit, this.cursorCol, this.cursorMapY, true);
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
                this.clearTarget();
            }
        }
        else
        {
            this.setSelectedUnit(null);
        }
        GameScreen.random.setSeed(System.currentTimeMillis());
    }

    private void selectUnit(final Player2 unit, final boolean centerView)
    {
        if (unit == null)
        {
            return;
        }
        this.resetSelection(false);
        unit.lastFrame = 0;
        this.setSelectedUnit(unit);
        if (centerView)
        {
            this.flagA = true;
            this.scrollTo(unit.posX, unit.posY, true);
            this.actionState = 3;
            this.fadeStep = 2;
        }
    }

    private void setSelectedUnit(final Player2 unit)
    {
        this.selectedUnit = unit;
        if (unit != null && !this.teams[unit.slotB].aggressive)
        {
            if (this.lastSelected != unit)
            {
                this.lastSelected = unit;
                this.updateViewport();
            }
            else
            {
                this.updateViewport();
            }
            return;
        }
        this.clearTarget();
    }

    private void commandMove(final Player2 unit, final boolean center)
    {
        final byte row = (byte) (unit.posY / 24);
        final byte col = (byte) (unit.posX / 24);
        this.resetMenu2();
        this.lastPlayer = unit.energy;
        this.spreadCosts(row, col, (byte) 0, this.lastPlayer, false);
        if (center)
        {
            this.centerCameraOn(unit.posX, unit.posY, true);
            this.cameraState = 2;
            this.followState = 1;
            this.actionState = 4;
        }
    }

    private void interactWithBuilding(final Player2 unit, boolean adjacent)
    {
        final Actor building;
        if ((building = this.buildingAt(unit.posY / 24, unit.posX / 24)) != null)
        {
            unit.faceTarget(building, 4);
            if (this.fogMap.findTargetBuilding(building) <= 1)
            {
                adjacent = true;
            }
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
                        this.doorList[building.dataA].open = (building.sequence == 1);
                    }
                    this.checkTriggers(7);
                    this.resetSelection(true);
                    return;
            }
        }
    }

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
            for (int idx = 0; idx < team.units.count; ++idx)
            {
                team.getUnit(idx).resetAmmo();
            }
            result = 1;
        }
        else if (roll >= 40 && roll < 48)
        {
            unit.computeDirBits((byte) 1, (byte) 2);
            result = 2;
        }
        else if (roll >= 48 && roll < 56)
        {
            unit.computeDirBits((byte) 2, (byte) 1);
            result = 3;
        }
        else if (roll >= 56 && roll < 66)
        {
            unit.computeDirBits((byte) 2, (byte) 2);
            result = 4;
        }
        else if (roll >= 66 && roll < 70)
        {
            unit.computeDirBits((byte) 4, (byte) 1);
            result = 5;
        }
        else if (roll >= 70 && roll < 75)
        {
            unit.computeDirBits((byte) 3, (byte) 2);
            result = 6;
        }
        else if (roll >= 75 && roll < 80)
        {
            unit.computeDirBits((byte) 0, (byte) 6);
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
            for (int idx = 0; idx < team.units.count; ++idx)
            {
                team.getUnit(idx).upgradePower((byte) 1);
            }
            result = 9;
        }
        else if (roll >= 90 && roll < 97)
        {
            unit.takeDamage(-unit.maxHealth);
            unit.removeFlag((byte) 4);
            result = 10;
        }
        else if (roll >= 97 && roll <= 99)
        {
            final AiPlayer team = this.teams[unit.slotB];
            for (int idx = 0; idx < team.units.count; ++idx)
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
        if ((building = this.activeTeam.findBuilding(unit)) != null)
        {
            this.scrollTo(building.posX, building.posY, true);
            this.followState = 2;
            this.actionState = 18;
            this.fadeStep = 2;
        }
    }

    private void commandAttackUnit(final Player2 attacker, final Player2 target)
    {
        this.effectX = attacker.posX + 12;
        this.effectY = attacker.posY + 12;
        this.effectW = target.posX + 12;
        this.effectH = target.posY + 12;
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

    private void commandMoveToCell(final Player2 unit, final byte row, final byte col, final boolean notify)
    {
        this.effectX = unit.posX + 12;
        this.effectY = unit.posY + 12;
        this.effectW = col * 24 + 12;
        this.effectH = row * 24 + 12;
        unit.faceTile(row, col, 4);
        final byte equip = unit.equipment[0];
        final Player2 player2 = unit;
        player2.ammo -= GameScreen.statBytes[equip];
        unit.spendEnergy(GameScreen.minHealthByType[equip]);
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
        if ((hitResult = this.selectedUnit.attack(this.selectedTarget)) == -1 && this.allowAutoAttack)
        {
            this.selectedTarget.takeDamage(1);
            hitResult = 1;
        }
        byte weaponType;
        if ((weaponType = this.selectedUnit.equipment[0]) == 6)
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
                this.selectedUnit.playSequenceOnce(3);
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
        if (spend)
        {
            unit.spendEnergy(destTile.moveCost);
        }
        if (this.findRoute(fromRow, fromCol, this.cursorY, this.cursorX, false) != 0)
        {
            this.resetSelection(false);
            return;
        }
        this.setSelectedUnit(unit);
        destTile.occupant = unit;
        this.tiles[fromRow][fromCol].occupant = null;
        unit.setVariant(this.mapSpawns[0].dirIndex);
        unit.setSequence(2);
        this.pathIndex = 0;
        this.stepCounter = 0;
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

}
