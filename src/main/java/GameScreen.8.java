import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static final byte MODE_MENU = 1;
  public static final byte MODE_IDLE = 0;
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

  public boolean active;

  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int centerY;

  public int frameCounter;
  public int offsetX;
  public int canvasWidth;

  public static final int BACKGROUND_COLOR = 0xEEBB22;
  public int mapHeight;

  public static final String CONFIG_SAVE_NAME = "G_AC.Cfg";

  public final MenuItem[] gameMenuItems =
  {
    new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("End Turn"), new MenuItem("Team Menu"),
    new MenuItem("Show Map"), new MenuItem("Briefing"), new MenuItem("Load Game"), new MenuItem("Save Game"),
    new MenuItem("Quit to HQ"), new MenuItem("Quit the game")
  };

  public final MenuItem[] pauseMenuItems = { new MenuItem("Resume"), new MenuItem("Restart"), new MenuItem("Exit") };

  public final MenuItem[] missionMenuItems =
  {
    new MenuItem("Start Mission"), new MenuItem("Resume"), new MenuItem("Save Game"),
    new MenuItem("Load Game"), new MenuItem("To Main Menu")
  };

  public int menuSelection;
  public int menuOffset;

  public static final MenuItem[] commandMenus;

  public static final MenuItem[] okItems;
  public static MenuItem[] activeMenu;

  public static final MenuItem[] keyLabels;

  public static final MenuItem listTitle;
  public static final MenuItem menuRestart;
  public static final MenuItem menuEndTurn;
  public static final MenuItem keyMenuItems;

  public static final MenuItem menuShowMap;

  public static final MenuItem TEXT_STYLE_TITLE;
  public static final MenuItem TEXT_STYLE_LABEL;
  public static final MenuItem TEXT_STYLE_HINT;
  public static final MenuItem TEXT_STYLE_DESC;
  public static final MenuItem TEXT_PREFIX;
  public static final MenuItem TEXT_NAME;

  public static final MenuItem defaultTeamA;
  public static final MenuItem defaultTeamB;

  public static final MenuItem defaultSprite;

  public SpriteSet imageSetA;
  public SpriteSet imageSetB;
  public SpriteSet effectSheetA;
  public SpriteSet artillerySet;
  public SpriteSet effectSheetC;
  public SpriteSet depotSprites;
  public SpriteSet bridgeSprites;
  public SpriteSet airSet;

  public Image logoImage;

  public MenuItem[] leftFrames;
  public MenuItem[] rightFrames;

  public byte[] mapDataA;
  public byte[] mapDataB;
  public byte[] mapDataC;
  public byte[] mapDataD;

  public static byte[] minHealthByType;
  public static byte[] tileDefenseBonus;

  public int barWidth;
  public int loadTotal;

  public static byte bonusLevel;

  public AiPlayer activeTeam;
  public int currentTeamIndex;
  public int activeTeamIndex;
  public ObjectList allUnits;
  public Trigger[] doorList;
  public boolean inBattle;
  public Player2 lastUnit;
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
  public Player2 selectedUnit;
  public short defaultTileState;
  public short eventTurn;
  public short eventDelay;
  public boolean eventPending;
  public boolean alliedVictory;
  public int animatedTileId;
  public byte actionState;
  public byte fadeStep;
  public byte fadeTarget;
  public ObjectList selectionList;

  public static final byte[][] artilleryPattern;

  public static final byte[][] gaussKernelA;

  public static final byte[][] airstrikePattern;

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

  public boolean scriptPlaying;
  public byte scriptDelay;
  public byte[] scriptArgs;
  public int scriptIndex;
  public int scriptPos;

  public Tile[][] tiles;
  public int mapCols;
  public int mapHeight2;

  public int mapPixelWidth;
  public int mapPixelHeight;
  public TiledLayer tileLayer;

  public Tile[] mapSpawns;
  public int openCount;

  public int cameraPixelX;
  public int cameraPixelY;
  public int tileRow;
  public int endRow;
  public int tileCol;
  public int endCol;
  public int centerOffsetX;
  public int centerOffsetY;

  public byte cursor2;
  public int cursorSteps;

  public int lastMoveId;
  public int lastTileId;

  public int cursorX2;
  public int cursorY2;
  public byte cursorCol;

  public ObjectList[] miniGroups;
  public int[] miniGroupColors;
  public Image minimap;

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
    byte look = playerTeams[teamIndex];
    Player2 unit;
    (unit = new Player2(look == 0 ? imageSetA : imageSetB)).setPosition2(col * 24, row * 24);
    unit.slotA = unitId;
    unit.slotB = (byte) teamIndex;
    unit.slotC = (byte) randomIndex(16);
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
      unit.route = defaultSprite;
    }
    unit.computeDirBits((byte) 0, (byte) ((rank * 65 + (randomIndex(6) * 45)) / 100));
    byte minPower = minHealthByType[unit.equipment[0]];
    if (unit.power < minPower)
    {
      unit.setPower(minPower);
    }
    int chance = (bonusLevel + 1) << 3;
    int third = rank / 3;
    int half = rank / 2;
    if (rank > 1 && (randomIndex(100) < chance))
    {
      unit.computeDirBits((byte) 1, (byte) third);
    }

    if (rank > 3 && (randomIndex(100) < chance))
    {
      unit.computeDirBits((byte) 2, (byte) randomIndex(third));
    }

    if (rank > 4 && (randomIndex(100) < chance))
    {
      unit.computeDirBits((byte) 4, (byte) randomIndex(third));
    }

    if ((rank > 5) && (randomIndex(100) < chance))
    {
      unit.computeDirBits((byte) 3, (byte) randomIndex(half));
    }

    team.units.add(unit);
    tiles[row][col].unit = unit;
    updateMoveCosts();
  }

  private void loadMission(int missionId)
  {
    try
    {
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

  private void releaseHistory()
  {
    Trigger trigger;
    (trigger = doorList[0]).enabled = false;
    int i = 0;
    while (i < trigger.cells.length)
    {
      resolveIndex(trigger.cells[i], false);
      ++i;
    }
    doorList[0] = null;
  }

  private void centerOnCursor()
  {
    Actor first;
    useCell((first = (Actor) selectionList.first()).posY / 24, first.posX / 24);
  }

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
    byte[][] pattern = (byte[][]) null;
    switch (blastType)
    {
      case 6:
        pattern = gaussKernelA;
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
            if (targetCol < mapCols && tiles[targetRow][targetCol].terrain != -1)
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
                      damage -= tileDefenseBonus[armor];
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

                      if (blastType == 8)
                      {
                        victim.addFlag((byte) 4);
                      }
                    }
                    break;
                  case 2:
                    if (!selectionList.contains(target))
                    {
                      selectionList.append(target);
                    }
                    break;
                  case 6:
                    if (target.sequence != 1)
                    {
                      int effectX = (targetCol * 24) + 12;
                      int centerY;
                      int effectY = (centerY = (targetRow * 24) + 12) + (target.variant == 2 ? 5 : -5);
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

    checkTriggers(9);
    refreshNearbyUnits(row, col, 10);
    startPanning(10, 10, 10);
    vibrate2(10);
  }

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
        for (i = 0; i < other.units.count; ++i)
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
      while (j < allUnits.count)
      {
        Actor actor;
        (actor = (Actor) allUnits.items[j]).setDirBits(team.side, team.getThreatAt(actor));
        ++j;
      }
      ++teamIndex;
    }

  }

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
            tile.state = 0;
          }
          else if (tile.state == 0)
          {
            tile.state = (byte) defaultTileState;
          }
        }

        ++col;
      }
      ++row;
    }

  }

  private void findTargets(Player2 mover)
  {
    AiPlayer enemy = teams[1 - mover.slotB];
    targetList.count = 0;
    int i = 0;
    Player2 candidate;
    while (i < enemy.units.count)
    {
      if ((candidate = enemy.getUnit(i)).hasFlag((byte) 1) && (enemy.canCapture(candidate, mover)))
      {
        targetList.add(candidate);
      }
      ++i;
    }

    if (targetList.count != 0)
    {
      targetIndex = 0;
      movingUnit = mover;
      autoEnd = true;
    }

  }

  private void advanceTargetQueue()
  {
    if ((actionState != 0 && actionState != 14) || targetList.count == 0)
    {
      return;
    }
    if (targetIndex < targetList.count)
    {
      Player2 attacker = (Player2) targetList.items[targetIndex];
      ++targetIndex;
      if (attacker.canUseSpecial())
      {
        commandAttackUnit(attacker, movingUnit);
      }
      else
      {
        advanceTargetQueue();
      }
      return;
    }
    targetList.count = 0;
    autoEnd = false;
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

  private void advanceMoveQueue()
  {
    if ((actionState != 0 && actionState != 14) || deadUnits.count == 0)
    {
      return;
    }
    if (moveIndex < deadUnits.count)
    {
      currentMoveUnit = (Player2) deadUnits.items[moveIndex];
      ++moveIndex;
      scrollTo(currentMoveUnit.posX, currentMoveUnit.posY, true);
      actionState = 34;
      fadeStep = 2;
      return;
    }
    deadUnits.count = 0;
    moveIndex = 0;
    hasMoves = false;
    advanceTurnState(false);
  }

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
        stream.writeByte((tile = tiles[row][col]).state);
        if (tile.building != null)
        {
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
    while (i < allUnits.count)
    {
      if ((actor = (Actor) allUnits.items[i]).kind != 5)
      {
        ++savedCount;
      }
      ++i;
    }

    stream.writeByte(savedCount);
    int j = 0;
    while (j < allUnits.count)
    {
      if ((actor = (Actor) allUnits.items[j]).kind != 5)
      {
        actor.save(stream);
      }
      ++j;
    }

    int k = 1;
    while (k < doorList.length)
    {
      stream.writeBoolean(doorList[k].enabled);
      ++k;
    }

    stream.writeByte(currentTeamIndex);
    stream.writeShort(cameraPixelX);
    stream.writeShort(cameraPixelY);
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
      stream.writeByte(-1);
      stream.writeByte(-1);
    }

  }

  private void loadState(DataInputStream stream) throws IOException
  {
    resetState(true);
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
        (tile = tiles[row][col]).state = stream.readByte();
        if (stream.readByte() == 0)
        {
          Actor building = new Actor((byte) 5, effectSheetA);
          stream.readByte();
          building.load(stream);
          tile.building = building;
          allUnits.add(building);
        }
        ++col;
      }
      ++row;
    }

    teams[0].load(stream, playerTeams[0] == 0 ? imageSetA : imageSetB);
    teams[1].load(stream, playerTeams[1] == 0 ? imageSetA : imageSetB);
    byte actorCount = stream.readByte();
    allUnits.ensureCapacity(actorCount);
    int i = 0;
    Actor actor;
    while (i < actorCount)
    {
      SpriteSet sprites = null;
      byte kind = stream.readByte();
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
    setTeam(currentTeamIndex, true);
    byte unitId = stream.readByte();
    byte unitTeam = stream.readByte();
    Player2 unit;
    if (unitId != -1 && ((unit = findUnit(unitId, unitTeam)) != null))
    {
      if (unitTeam == currentTeamIndex)
      {
        unit.lastFrame = 0;
        setSelectedUnit(unit);
        updateCursorState();
      }
    }

    active = true;
  }

  private boolean canAcceptInput()
  {
    return ((actionState != 0 && actionState != 14 && actionState != 4 && actionState != 5 && actionState != 6) || fadeStep == 2 || inBattle || activeTeam.aggressive) ? false : true;
  }

  private void resetTeams()
  {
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

  private static void initTeam(int index)
  {
    itemEnabled[index] = false;
    icons[index] = new MenuItem(listTitle);
    icons[index].setValue(index + 1);
    playerTeams[index] = (byte) index;
    playerFactions[index] = 0;
  }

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

  private void saveTeams(DataOutputStream stream) throws IOException
  {
    stream.write(missionProgress, 0, missionProgress.length);
    stream.writeBoolean(itemEnabled[0]);
    stream.writeBoolean(itemEnabled[1]);
    icons[0].save(stream);
    icons[1].save(stream);
    stream.write(playerTeams, 0, 2);
    stream.write(playerFactions, 0, 2);
    stream.writeByte((byte) selectedSlot4);
    stream.writeByte((byte) inputMode);
    stream.writeByte((byte) menuRow);
    stream.writeByte((byte) currentLevel);
  }

  private void loadTeams(DataInputStream stream) throws IOException
  {
    readFully(stream, missionProgress);
    itemEnabled[0] = stream.readBoolean();
    itemEnabled[1] = stream.readBoolean();
    icons[0] = new MenuItem(stream);
    icons[1] = new MenuItem(stream);
    playerTeams[0] = stream.readByte();
    playerTeams[1] = stream.readByte();
    playerFactions[0] = stream.readByte();
    playerFactions[1] = stream.readByte();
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
    (team = teams[index]).start(index, itemEnabled[index]);
    team.settings = icons[index];
    team.difficulty = playerFactions[index];
  }

  private void setupDefaultTeams()
  {
    icons[0] = defaultTeamA;
    icons[1] = defaultTeamB;
    playerTeams[0] = 0;
    playerTeams[1] = 1;
    playerFactions[0] = 0;
    playerFactions[1] = 1;
    selectedSlot4 = 0;
    inputMode = 2;
    menuRow = -1;
    currentLevel = 7;
    setState((byte) 8, true);
    resetState(false);
  }

  private void playScript()
  {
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
      clearSelectionState();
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
    byte savedFrame = -1;
    if (selectedUnit != null)
    {
      savedFrame = (byte) selectedUnit.lastFrame;
    }
    teams[0].resetUnitFlags();
    teams[1].resetUnitFlags();
    int i = 0;
    while (i < allUnits.count)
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
    tiles = (Tile[][]) null;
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
            cell = tile.typeId + 1;
          }
          else
          {
            cell = animatedTileId;
          }

          tileLayer.setCell(col, row, cell);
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
            tile.costLeft = mapDataD[tiles[nextRow][col - 1].typeId];
          }

          if (col < mapCols - 1)
          {
            tile.costRight = mapDataD[tiles[nextRow][col + 1].typeId];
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
    if (openCount == mapSpawns.length)
    {
      return false;
    }
    int index;
    int parent = (index = openCount) - 1 >> 1;
    while (index > 0 && (mapSpawns[parent].priority > tile.priority))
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
    Tile top = mapSpawns[0];
    --openCount;
    mapSpawns[0] = mapSpawns[openCount];
    mapSpawns[openCount] = top;
    siftDown(0);
    return top;
  }

  private void siftDown(int index)
  {
    int left = (index << 1) + 1;
    int right = (index << 1) + 2;
    int smallest;
    if (left < openCount && (mapSpawns[left].priority < mapSpawns[index].priority))
    {
      smallest = left;
    }
    else
    {
      smallest = index;
    }

    if (right < this.openCount && (mapSpawns[right].priority < mapSpawns[smallest].priority))
    {
      smallest = right;
    }

    if (smallest != index)
    {
      Tile swap = mapSpawns[index];
      mapSpawns[index] = mapSpawns[smallest];
      mapSpawns[smallest] = swap;
      siftDown(smallest);
    }

  }
}
