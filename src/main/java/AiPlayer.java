/*
 * Plans turns for one computer-controlled team and saves and restores its state along with the
 * units it owns. For each turn, planTurn walks the team's units in order. For each unit,
 * scoreMoves fills the parallel actionTypes/actionWeights arrays through addAction, and bestAction
 * picks the heaviest entry. planForUnit then turns that action type into the single shared Command
 * plan (type plus args) using search helpers over game.tiles and game.allUnits. Positions are tile
 * indices taken as posY/24 and posX/24, and searched destinations come back packed as col<<16|row.
 * Several helpers call game.resetTiles and then spreadCosts or markReachable, so each one
 * overwrites the tile costs left by the previous one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AiPlayer {

    public byte side;              // Team index this AI controls
    public byte icon;

    public MenuItem name;

    public boolean aggressive;
    public boolean finished;
    public byte nextUnitId;        // Next unit ID to assign (0-29)
    public byte targetRow;
    public byte targetCol;
    public byte lastTarget;        // Weight of action 7 (-1 = none)
    public byte[] actionTypes;     // Scored action types
    public int[] actionWeights;
    public int actionCount;
    public Command plan;           // Command filled in by planTurn()
    public byte attackRange;
    public byte defense;
    public byte supply;
    public byte morale;
    public byte fuel;
    public byte reserve;
    public byte wood;
    public byte gold;
    public byte income;
    public byte upkeep;

    public GameScreen game;
    public PathQueue pathFinder;
    public ObjectList units;       // AI-owned player list

    /**
     * Nine slots are enough for the action arrays, because one call to scoreMoves adds at most
     * eight entries, one for each of the types 0 to 7.
     */
    public AiPlayer(GameScreen map) {
	game = map;
	actionTypes = new byte[9];
	actionWeights = new int[9];
	pathFinder = new PathQueue();
	plan = new Command();
	plan.args = new byte[4];
    }

    /**
     * Resets the per-game fields and replaces the unit list with an empty one; load depends on
     * this reset.
     */
    public final void start(int teamId, boolean agg) {
        side = (byte) teamId;
        aggressive = agg;

        lastTarget = -1;  // none
        finished = false;
        nextUnitId = 0;

        units = new ObjectList();
    }

    // ---- State serialization ----

    public final void save(DataOutputStream os) throws IOException
    {
        // The write order here must match the read order in load exactly, and name must already be
        // set.
        os.writeByte(side);
        os.writeByte(icon);
        name.save(os);
        os.writeBoolean(aggressive);
        os.writeBoolean(finished);
        os.writeByte(nextUnitId);
        os.writeByte(targetRow);
        os.writeByte(targetCol);
        os.writeByte(lastTarget);
        // AI-owned player list
        os.writeByte(units.size);
        // The unit count is written as a single byte, followed by each unit's own saved data in
        // list order.
        for (int i = 0; i < units.size; i++)
        {
            ((Player2) units.items[i]).save(os);
        }
    }

    public final void load(DataInputStream is, SpriteSet sprites) throws IOException
    {
        side = is.readByte();
        icon = is.readByte();
        name = new MenuItem(is);
        aggressive = is.readBoolean();

        // start runs after side and aggressive are read but before the other fields, so its
        // defaults for finished, nextUnitId and lastTarget are overwritten by the saved values
        // just below; calling it later would discard them.
        start(side, aggressive);

        finished = is.readBoolean();
        nextUnitId = is.readByte();
        targetRow = is.readByte();
        targetCol = is.readByte();
        lastTarget = is.readByte();
        // AI-owned player list
        byte unitCount = is.readByte();
        units.ensureCapacity(unitCount);
        for (byte i = 0; i < unitCount; i++)
        {
            Player2 unit = new Player2(sprites);
            // One byte in front of each unit's data is read and dropped before Player2.load reads
            // the rest.
            is.readByte(); // skipped
            unit.load(is);
            units.add(unit);
            // Places the restored unit on the tile grid cell that contains its pixel position, so
            // tile lookups can find it.
            game.tiles[unit.posY / 24][unit.posX / 24].unit = unit;
        }
    }

    // ---- Unit ID management ----

    public final Player2 findUnitById(int unitId) {
        // A linear search comparing slotA with the id; it returns null when no owned unit holds
        // that id.
        for (int i = 0; i < units.size; i++) {
            Player2 unit = (Player2) units.items[i];
            if (unit.slotA == unitId) return unit;
        }
        return null;
    }

    public final byte nextUnitId() {
        // While the counter is below 29, ids are handed out in sequence 0, 1, ... 28 by
        // post-increment. After that, freed ids are found by scanning.
        if (nextUnitId < 29) return nextUnitId++;
        // Scans all 30 ids from 0 to 29 and returns the first one that no unit holds. Id 29 is
        // only ever returned by this scan.
        for (byte i = 0; i < 30; i++) {
            if (findUnitById(i) == null) return i;
        }
        return -1;  // No free ID available
    }

    // ---- Per-unit iteration ----

    public final Player2 getUnit(int index) { return (Player2) units.items[index]; }

    public final Player2 findNextUnit(Player2 prev) {
        return findNextUnitIn(prev, 1, true);
    }

    public final Player2 findNextUnitIn(Player2 prev, int direction, boolean onlyReady) {
        // Starts one step past prev in the given direction and wraps at both ends, checking at
        // most units.size entries. For example, if prev is the last of 4 units and direction is 1,
        // the index 4 wraps to 0.
        int baseIndex = units.indexOf(prev) + direction;
        for (int j = 0; j < units.size; j++) {
            if (baseIndex >= units.size) {
                baseIndex = 0;
            } else if (baseIndex < 0) {
                baseIndex = units.size - 1;
            }

            Player2 unit = (Player2) units.items[baseIndex];
            // In ready mode a unit must pass canAct; otherwise any unit without flag 8 qualifies.
            if (onlyReady ? unit.canAct() : !unit.hasFlag((byte) 8)) {
                return unit;
            }
            baseIndex += direction;
        }
        return null;
    }

    public final boolean anyUnitReady() {
        for (int i = 0; i < units.size; i++) {
            if (((Player2) units.items[i]).canAct()) return true;
        }
        return false;
    }

    public final byte getThreatAt(Actor unit) {
        // Returns: 1=a unit of this team can reach the tile, 2=within a unit's range, 3=neither
        return threatLevel(unit.posY / 24, unit.posX / 24);
    }

    // ---- Target selection helpers ----

    public final boolean canShootAt(Player2 unit, Actor target) {
        // A shot needs three things: the unit can shoot, the squared pixel distance is within
        // attackRange, and a clear tile path in either direction as tested by canReach.
        if (unit.canShoot() == false) return false;
        int targetRow = target.posY / 24;
        int targetCol = target.posX / 24;
        int dist = unit.distanceSqTo(target);
        if (dist > unit.attackRange()) return false;
        return canReach(unit, targetRow, targetCol);
    }

    /**
     * Returns the nearest shootable enemy unit or kind-2 object, or null. Every candidate that
     * passes the checks gets lastFrame set to 2, not just the one chosen.
     */
    public final Actor findShootTarget(Player2 unit) {
        Actor target = null;
        if (unit.canShoot() == false) return null;
        int bestDist = -1;
        // Units of the opposing team
        AiPlayer enemy = game.teams[1 - side];
        for (int i = 0; i < enemy.units.size; i++) {
            Actor other = enemy.getUnit(i);
            // The opposing team is teams[1 - side], so sides 0 and 1 are the only ones this
            // supports.
            if (other.getDirBits(side) <= 1 && canShootAt(unit, other)) {
                other.lastFrame = 2;
                int dist = unit.distanceSqTo(other);
                if (dist < bestDist || bestDist == -1){
                    bestDist = dist;
                    target = other;
                }
            }
	}
        // Other map objects of kind 2
        if (game.allUnits.size != 0) {
            for (int i = 0; i < game.allUnits.size; i++) {
                Actor other = (Actor) game.allUnits.items[i];
                if (other.kind == 2 && other.getDirBits(side) <= 1 && canShootAt(unit, other)) {
                        other.lastFrame = 2;
                        int dist = unit.distanceSqTo(other);
                        if (dist < bestDist || bestDist == -1) {
                            bestDist = dist;
                            target = other;
                        }
		}
            }
        }
        return target;
    }

    public final Player2 findNearestUnit(Player2 unit) {
        Player2 target = null;
        int bestDist = -1;
        // When equipment slot 2 holds 2, units carrying flag 4 also count, even at full health.
        boolean canReachUnit = (unit.equipment[2] == 2);
        // Own units next to this one that are damaged (or flagged, when equipment slot 2 is 2)
        for (int i = 0; i < units.size; i++) {
            Player2 other = (Player2) units.items[i];
            if (other.isNear(unit, 2) && (other.health < other.maxHealth || canReachUnit && other.hasFlag((byte) 4))) {
                // lastFrame 1 marks each qualifying own unit; resetUnitFlags clears these marks
                // back to -1.
                other.lastFrame = 1;
                int dist = unit.distanceSqTo(other);
                if (dist < bestDist || bestDist == -1) {
                    bestDist = dist;
                    target = other;
                }
            }
        }
        return target;
    }

    public final void resetUnitFlags() {
        for (int i = 0; i < units.size; i++) {
            ((Player2) units.items[i]).lastFrame = -1;
        }
    }

    // ---- Turn planning ----

    public final Command planTurn() {
        // Plans each unit in turn until one gets an action; action 9 when none does
        Command best = plan;
        // The first call positions unit on a ready unit, and each pass of the loop advances from
        // it. At most units.size units are planned, and the first plan with a nonzero type is
        // returned.
        Player2 unit = findNextUnit(null);
        for (int i = 0; i < units.size; i++) {
            unit = findNextUnit(unit);
            best = planForUnit(unit);
            if (best.type != 0) {
                return best;
            }
        }
        // Type 9 means no unit produced an action this turn.
        best.type = 9;
        return best;
    }

    private Command planForUnit(Player2 unit) {
        // Fills the plan for one unit from its best scored action
        plan.type = 0;
        if (unit == null) {
            return plan;
        }
        // The plan starts out naming this unit in slot 0. Later steps may add a second unit in
        // slot 1 or replace the plan entirely.
        plan.setUnit(unit, 0);
        // slotE counts how many times this unit has been planned; moveTo compares these counts
        // before planning a blocking unit first.
        unit.slotE = (byte) (unit.slotE + 1);
        scoreMoves(unit);
        Player2 target;
        int dest;
        Actor tar;
        // A result of 8, meaning nothing was scored, matches no case, so plan.type stays 0 and
        // planTurn moves on to the next unit.
        byte actionType = bestAction();
        switch (actionType) {
            case 0:
                target = findAnyTarget(unit);
                considerAttack(unit, target);
                break;

            case 1:
                dest = findBestSpawn(unit);
                // Unpacks col<<16|row. For example, row 5 and col 7 pack to 458757, giving
                // args[1]=5 and args[2]=7.
                if (dest != -1) {
                    plan.type = 2;
                    plan.args[1] = (byte) (dest & 0xFFFF);
                    plan.args[2] = (byte) ((dest >> 16) & 0xFFFF);
                    plan.args[3] = (byte) 1;
                }
                break;

            case 2:
                // Action 2 is only scored when findClosestWeak found a unit, so target is set
                // here. An adjacent unit gets a type-7 plan naming it; a farther one is approached
                // while stopping 2 short.
                target = findClosestWeak(unit);
                if (target.isNear(unit, 2)) {
                    plan.type = 7;
                    plan.setUnit(target, 1);
                } else {
                    moveToward(unit, target, 2);
                }
                break;

            case 3:
                // Action 3 is only scored when a kind-2 object exists. It is targeted directly
                // with type 4 when shootable, and approached otherwise.
                tar = findBuilding(unit, (byte) 2);
                if (canShootAt(unit, tar)) {
                    plan.args[1] = (byte) (tar.posY / 24);
                    plan.args[2] = (byte) (tar.posX / 24);
                    plan.type = 4;
                } else {
                    moveToward(unit, tar, 1);
                }
                break;

            case 4:
                tar = findBuilding(unit, (byte) 3);
                // A nearby kind-3 object gets a type-5 plan that stores its index in
                // game.allUnits.
                if (tar.isNear(unit, 2)) {
                    plan.args[1] = (byte) game.allUnits.indexOf(tar);
                    plan.type = 5;
                } else {
                    moveToward(unit, tar, 1);
                }
                break;

            case 5:
                int ct = findCaptureTile(unit);
                if (ct != -1) {
                    moveTo(unit, (byte) (ct & 0xFFFF), (byte) ((ct >> 16) & 0xFFFF), 0);
                }
                break;

            case 6:
                // Type 8 is planned only when energy is below power plus cooldown and bonusLevel
                // is above 0; otherwise the plan stays empty.
                if (unit.energy < unit.power + unit.cooldown && GameScreen.bonusLevel > 0) {
                    plan.type = 8;
                }
                break;

            case 7:
                // Moves toward the stored targetRow/targetCol, which are restored from saved
                // state.
                moveTo(unit, targetRow, targetCol, 0);
                break;
	}
        return plan;
    }

    // ---- Action scoring ----

    private void scoreMoves(Player2 unit) {
        byte myRow = (byte) (unit.posY / 24);
        byte myCol = (byte) (unit.posX / 24);
        // Clears the previous unit's entries; a unit with no energy leaves the list empty, so
        // bestAction returns 8.
        actionCount = 0;

        if (unit.energy == 0) return;

        if (lastTarget != -1) {
            addAction((byte) 7, lastTarget);
        }

        // Attack score example: full health +30, healthier than the target +20, two friendly units
        // nearby +20, one enemy nearby -5, and within 48 px +15, for a total of 80.
        Player2 target = findAnyTarget(unit);
        if (target != null) {
            int score = 0;

            // Full health bonus
            if (unit.health == unit.maxHealth){
                score += 30;
            }
            // Healthier than target bonus
            if (unit.health > target.health) score += 20;
            // Count friendly allies nearby
            score += 10 * countNearbyAllies(myRow, myCol, true);
            // Count enemies nearby - penalty
            score -= 5 * countNearbyAllies(myRow, myCol, false);
            // Low health penalty
            if (unit.health < 2){
                score -= 10;
            }
            // Bonus if close
            int dist = unit.distanceSqTo(target);
            // 2304 is 48 squared and 9216 is 96 squared, which are two and four tiles of 24
            // pixels.
            if (dist < 2304){
                score += 15;
            } else if (dist < 9216){
                score += 5;
            }
            byte weapon0 = unit.equipment[0];
            // With primary weapon 6, splash rules from scorePosition adjust the attack score.
            if (weapon0 == 6) {
                score += scorePosition(unit, target, weapon0);
            }
            addAction((byte) 0, score);
        }
        // Full energy
        if (unit.energy == unit.power) {
            addAction((byte) 6, 1);
        }
        // With bonusLevel 0, the remaining actions are considered only when randomIndex(100) is 80
        // or more. The later gates at 90 and 95 apply the same way below bonusLevels 2 and 3.
        if (GameScreen.bonusLevel < 1 && GameScreen.randomIndex(100) < 80) {
            return;
        }
        // Retreat is scored only when enemies are within the 5x5 square; health 1 weighs it most
        // heavily.
        int nearbyEnemies = countNearbyAllies(myRow, myCol, false);
        if (nearbyEnemies > 0) {
            int spawnScore = 0;
            // Bonus based on unit health
            if (unit.health == 2){
                spawnScore += 10;
            }
            if (unit.health == 1){
                spawnScore += 40;
            }
            // Enemy proximity bonus
            spawnScore += nearbyEnemies * 2;
            // Friendly unit penalty
            spawnScore -= 10 * countNearbyAllies(myRow, myCol, true);
            addAction((byte) 1, spawnScore);
        }
        // Objects of kind 3
        Actor resupply = findBuilding(unit, (byte) 3);
        if (resupply != null) {
            int supplyScore = 0;
            supplyScore -= 10 * countNearbyAllies((byte) (resupply.posY / 24),
                                                    (byte) (resupply.posX / 24), false);
            // A unit already at its weapon's maximum ammo loses 40. Each own unit with empty ammo
            // adds 40 if it is this unit and 10 otherwise.
            if (unit.ammo == GameScreen.weaponMaxAmmo[unit.equipment[0]]) {
                supplyScore -= 40;
            }
            // Own units without ammo raise the score
            for (int i = 0; i < units.size; i++) {
                Player2 ally = (Player2) units.items[i];
                if (ally.ammo == 0) {
                    if (ally == unit) { supplyScore += 40; } else { supplyScore += 10; }
                }
            }
            addAction((byte) 4, supplyScore);
        }
        int captureTarget = findCaptureTile(unit);
        if (captureTarget != -1) {
            addAction((byte) 5, 10);
        }
        if (GameScreen.bonusLevel < 2 && GameScreen.randomIndex(100) < 90) {
            return;
        }
        // Repair damaged friendly units
        if (unit.equipment[2] != -1) {
            Player2 weakest = findClosestWeak(unit);
            if (weakest != null && unit.energy >= 2) {
                // The repair score is 10 per missing health point, minus 5 per enemy near the
                // damaged unit. For example, 2 missing with 1 enemy gives 15.
                int repairScore = (weakest.maxHealth - weakest.health) * 10;
                repairScore -= 5 * countNearbyAllies((byte) (weakest.posY / 24),
                                                       (byte) (weakest.posX / 24), false);
                addAction((byte) 2, repairScore);
            }
        }
        if (GameScreen.bonusLevel < 3 && GameScreen.randomIndex(100) < 95) {
            return;
        }
        Actor tar;
        // Objects of kind 2
        tar = findBuilding(unit, (byte) 2);
        if (tar != null) {
                // For action 3, the splash score is computed with weapon type 7, which selects the
                // artillery pattern.
                addAction((byte) 3, scorePosition(unit, tar, (byte) 7));
        }
    }

    private void addAction(byte type, int score) {
        // Zero and negative scores are dropped, so every stored weight is positive.
        if (score > 0) {
            actionTypes[actionCount] = type;
            actionWeights[actionCount] = score;
            actionCount++;
        }
    }

    private int scorePosition(Player2 unit, Actor target, byte weaponType) {
	byte targetRow = (byte) (target.posY / 24);
        byte targetCol = (byte) (target.posX / 24);
        int score = 0;
        byte[][] artilleryKernel;
        if (weaponType == 7) {
	    artilleryKernel = GameScreen.artilleryPattern;
        } else {
	    artilleryKernel = GameScreen.flamerPattern;
        }
        // The penalty radius is half the pattern height in tiles, times 24. For example, a 5-row
        // pattern gives 2*24=48 px, compared against a squared distance of 2304.
        int kernelHalf = (artilleryKernel.length >> 1) * 24;
        if (unit.distanceSqTo(target) < kernelHalf * kernelHalf) {
            // Target within the pattern's radius
            if (unit.health >= 3){
                score -= 60;
            } else {
                score -= 30;
            }
            // With fewer than 3 own units, a target inside the radius costs a further 100.
            if (units.size < 3){
                score -= 100;
            }
        }
        // Count enemies near the target
        score += 30 * countNearbyAllies(targetRow, targetCol, false);
        // Count friendly units near the target - penalty
        score -= 10 * countNearbyAllies(targetRow, targetCol, true);
        return score;
    }

    private byte bestAction() {
        byte bestAction = 8; // Used when no action was scored
        if (actionCount > 0) {
            int bestWeight = 0;
            int bestIndex = 0;
            for (int i = 0; i < actionCount; i++) {
                // The comparison is strictly greater, so the earliest entry wins a tie; because
                // all weights are positive, some entry is always chosen.
                if (actionWeights[i] > bestWeight) {
                   bestWeight = actionWeights[i];
                   bestIndex = i;
                }
            }
            bestAction = actionTypes[bestIndex];
	}
        return bestAction;
    }

    private boolean isOnSpecialTile(Player2 unit) {
        boolean result = false;
        if (unit.energy >= 1) {
            int myRow = unit.posY / 24;
            int myCol = unit.posX / 24;
            // Reports true only when the unit has energy and game.findAdjacentTarget returns a
            // kind-5 object whose statusFlags and sequence are both 0.
            Actor adjTarget = game.findAdjacentTarget(myRow, myCol);
            if (adjTarget != null && adjTarget.kind == 5 && adjTarget.statusFlags == 0 && adjTarget.sequence == 0) {
                result = true;
            }
        }
        return result;
    }

    private int countNearbyAllies(byte row, byte col, boolean isFriendly) {
        int count = 0;
        // Scans the 5x5 square centred on (row, col), with cells outside the map skipped.
        for (int r = row - 2; r <= row + 2; r++) {
            for (int c = col - 2; c <= col + 2; c++) {
                if (r >= 0 && r < game.mapHeight2 && c >= 0 && c < game.mapCols) {
                    Tile tile = game.tiles[r][c];
                    if (tile.contentType() == 1) { // Has unit
                        Player2 other = (Player2) tile.unit;
                        // Units carrying flag 8 are never counted.
                        if (other.hasFlag((byte) 8)) continue;
                        // Friendly means slotB equals this side. Enemy means slotB differs and
                        // getDirBits(side) is at most 1.
                        if (isFriendly ? (this.side == other.slotB) : (this.side != other.slotB && other.getDirBits(this.side) <= 1)) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private int findBestSpawn(Player2 unit) {
        // Spreads movement costs from the unit's tile up to its energy, then picks the reached
        // tile (cost not -1) with the fewest enemies in its 5x5 square. A tie keeps the first tile
        // in row-major order.
        game.resetTiles();
        game.spreadCosts((byte) (unit.posY / 24),
		           (byte) (unit.posX / 24),
		           (byte) 0, unit.energy, false);
        byte bestSpawnRow = 0;
        byte bestSpawnCol = 0;
        int bestScore = -1;
        for (byte r = 0; r < game.mapHeight2; r++) {
            for (byte c = 0; c < game.mapCols; c++) {
                if (game.tiles[r][c].cost != -1) {
                    int score = countNearbyAllies(r, c, false);
                    if (score < bestScore || bestScore == -1) {
                        bestScore = score;
                        bestSpawnRow = r;
                        bestSpawnCol = c;
                    }
                }
            }
        }
        if (bestScore != -1) {
            // Returns -1 when no tile was reached; otherwise returns the tile packed as
            // col<<16|row.
            return (bestSpawnCol << 16) | bestSpawnRow;
        } else {
            return -1;
        }
    }

    private Player2 findClosestWeak(Player2 unit) {
        // Unlike findNearestUnit, this search has no distance limit: any damaged own unit
        // qualifies, or a flag-4 unit when equipment slot 2 holds 2.
        boolean canHealMech = (unit.equipment[2] == 2);
        int bestDist = -1;
        Player2 closest = null;
        for (int i = 0; i < units.size; i++) {
            Player2 other = (Player2) units.items[i];
            if (other.health < other.maxHealth || canHealMech && other.hasFlag((byte) 4)) {
                int dist = unit.distanceSqTo(other);
                if (dist < bestDist || bestDist == -1) {
                    bestDist = dist;
                    closest = other;
                }
            }
        }
        return closest;
    }

    private Actor findBuilding(Player2 unit, byte type) {
        int bestDist = -1;
        Actor closest = null;
        for (int i = 0; i < game.allUnits.size; i++) {
            Actor other = (Actor) game.allUnits.items[i];
            // Only objects whose getDirBits(side) is at most 1 are considered; the nearest one is
            // returned, or null if there are none.
            if (other.getDirBits(side) <= 1 && other.kind == type) {
                // Kind 3 objects need sequence and status flags at 0
                if (type == 3 && (other.sequence != 0 || other.statusFlags != 0)) continue;
                int dist = unit.distanceSqTo(other);
                if (dist < bestDist || bestDist == -1) {
                    bestDist = dist;
                    closest = other;
                }
            }
        }
        return closest;
    }

    private void considerAttack(Player2 unit, Player2 attackTarget) {
        if (attackTarget == null) {
            return;
        }
        // Shoots when a shot is possible and the target is within isNear range 3; farther
        // shootable targets are still shot 35 percent of the time. Otherwise the unit moves,
        // stopping short by its weapon's per-shot AP cost.
        if (canShootAt(unit, attackTarget) && (unit.isNear(attackTarget, 3) || GameScreen.randomIndex(100) < 35)) {
             plan.setUnit(attackTarget, 1);
             plan.type = 3;
        } else {
            moveToward(unit, attackTarget, GameScreen.weaponApPerShot[unit.equipment[0]]);
        }
    }

    private Player2 findAnyTarget(Player2 unit) {
        // Prefers the nearest enemy that has a clear path and falls back to the nearest one with
        // direction bits below 3, so the result is null only when neither exists.
        Player2 target = findTarget(unit, true);
        if (target == null) {
            target = findTarget(unit, false);
        }
        return target;
    }

    private Player2 findTarget(Player2 unit, boolean match) {
        // Nearest unit of team 0; match: one this unit can reach,
        // otherwise one whose direction bits toward this side are below 3
        int bestDist = -1;
        Player2 closest = null;
        // Targets always come from teams[0], whatever this side is.
        AiPlayer enemy = game.teams[0];
        int count = enemy.units.size;
        for (int j = 0; j < count; j++) {
            Player2 other = enemy.getUnit(j);
            boolean matched;
            if (match) {
                matched = canReach(unit, (other.posY / 24), (other.posX / 24));
            } else {
                matched = (other.getDirBits(this.side) < 3);
            }
            if (!other.hasFlag((byte) 8) && matched) {
                int dist = unit.distanceSqTo(other);
                if (dist < bestDist || bestDist == -1) {
                    bestDist = dist;
                    closest = other;
                }
            }
        }
        return closest;
    }

    private void moveToward(Player2 unit, Actor target, int stopShort) {
        moveTo(unit, (byte) (target.posY / 24), (byte) (target.posX / 24), stopShort);
    }

    private void moveTo(Player2 unit, byte row, byte col, int stopShort) {
        byte myRow = (byte) (unit.posY / 24);
        byte myCol = (byte) (unit.posX / 24);

        // Resets the plan to name the moving unit; a kind-5 check below can replace the move with
        // a type-5 action.
        plan.setUnit(unit, 0);
        // On a free kind-5 object: action 5 instead of moving
        if (isOnSpecialTile(unit)) {
            plan.type = 5;
            return;
        }
        byte mySpeed = unit.energy;
        // Close to the destination: shorten the move range
        if(unit.distanceSq(col * 24, row * 24) < mySpeed * mySpeed * 24 * 24 * 2) {
            // Within energy*24*sqrt(2) px of the destination, the move range shrinks by stopShort.
            // For example, energy 4 gives a threshold of 4*4*576*2=18432 squared px, about 136 px.
            mySpeed -= stopShort;
        }
        // The result of findRoute selects the plan: codes 0 and 2 take a plain move, 1 and 3
        // involve the unit found at the end of the route in mapSpawns, and any other code leaves
        // the plan as it is.
        byte spot = game.findRoute(myRow, myCol, row, col, true);
        switch (spot) {
            case 0:
            case 2:
                setPathTarget(myRow, myCol, mySpeed);
                break;

            case 1: // Route ends at a unit: consider attacking it
                Player2 routeEnd = (Player2) game.mapSpawns[(game.openCount - 1)].unit;
                considerAttack(unit, routeEnd);
                break;

            case 3: // Route ends at a unit that may be planned first
                Player2 blocker = (Player2) game.mapSpawns[(game.openCount - 1)].unit;
                // The blocking unit is planned instead only when this unit has been planned more
                // times than it and fewer than 5 times, which bounds the recursion. The plan then
                // describes the blocker, not this unit.
                if (unit.slotE > blocker.slotE && unit.slotE < 5) {
                    planForUnit(blocker);
                    break;
		}
                setPathTarget(myRow, myCol, mySpeed);
                break;

            default:
                break;
	}
    }

    private void setPathTarget(byte myRow, byte myCol, byte range) {
        game.resetTiles();
        game.spreadCosts(myRow, myCol, (byte) 0, range, false);
        // Walks mapSpawns from openCount-1 down to 0 and takes the first tile that the fresh cost
        // spread reached, giving a type-2 move with row, col and 1. If none was reached, the plan
        // goes empty.
        for (int i = (game.openCount - 1); i >= 0; i--) {
            Tile spot = game.mapSpawns[i];
            if (spot.cost != -1) {
                plan.type = 2;
                plan.args[1] = (byte) spot.row;
                plan.args[2] = (byte) spot.col;
                plan.args[3] = (byte) 1;
                return;
            }
	}
        plan.type = 0;
    }

    private int findCaptureTile(Player2 unit) {
        int myPixelRow = unit.posY / 24;
        int myPixelCol = unit.posX / 24;
        int maxSearch = Math.max(game.mapCols, game.mapHeight2);
        int bestCol = 0;
        int bestRow = 0;
        byte bestPreference = -1;
        game.resetTiles();
        // Marks reachability from the unit's tile, and the loops below read cost, visible and
        // priority from every in-map cell.
        game.markReachable((byte) myPixelRow, (byte) myPixelCol);
        // Square rings outward from the unit position
        for (int dist = 0; dist < maxSearch; dist++) {
        // Only the perimeter of each square ring is tested, at distances 0 up to the larger map
        // dimension. A tie on priority keeps the tile found earliest, which is on the nearest
        // ring.
        for (int row = myPixelRow - dist; row <= myPixelRow + dist; row++) {
        for (int col = myPixelCol - dist; col <= myPixelCol + dist; col++) {
            // Only check perimeter cells
            boolean perim = (row == myPixelRow - dist || row == myPixelRow + dist ||
                               col == myPixelCol - dist || col == myPixelCol + dist);
            if (perim && row >= 0 && row < game.mapHeight2 && col >= 0 && col < game.mapCols) {
                Tile spot = game.tiles[row][col];
                // The lowest positive priority wins, and the tile must be visible and have cost
                // exactly 1.
                if (spot.visible && spot.cost == 1 && spot.priority > 0 && (spot.priority < bestPreference || bestPreference == -1)) {
                    bestRow = row;
                    bestCol = col;
                    bestPreference = spot.priority;
		}
	    }
	}
	}
	}
        if (bestPreference != -1) {
            // The result is packed as col<<16|row; for example, row 3 and col 10 give 655363.
            return (bestCol << 16) | bestRow;
        }
        return -1;  // No capture tiles found
    }

    private boolean canReach(Player2 unit, int tileRow, int tileCol) {
        int sourceRow = unit.posY / 24;
        int sourceCol = unit.posX / 24;
        // A path counts as clear if either direction passes, because the two walks can visit
        // different tiles.
        if (!pathClear(sourceRow, sourceCol, tileRow, tileCol) && !pathClear(tileRow, tileCol, sourceRow, sourceCol)) {
            return false;
        }
        return true;
    }

    private boolean pathClear(int sourceRow, int sourceCol, int tileRow, int tileCol) {
        boolean clear = true;
        // PathQueue takes x before y, so columns are passed first.
        pathFinder.start(sourceCol, sourceRow, tileCol, tileRow);
        while (clear && pathFinder.position < pathFinder.length) {
            int curRow = pathFinder.y;
            int curCol = pathFinder.x;
            // Every tile visited before the target must be passable; the target tile itself is
            // never checked, and stepping stops at its length or on the first blocked tile.
            if (curRow == tileRow && curCol == tileCol) break;
            clear = game.tiles[curRow][curCol].isPassable();
            pathFinder.advance();
	}
        return clear;
    }

    public final byte threatLevel(int tileRow, int tileCol) {
        int result = 3;  // default: no threat
        for (int j = 0; j < units.size; j++) {
            if (result <= 1) break;  // Early exit
            Player2 other = (Player2) units.items[j];
            // Only units with no status flags, or with flag 1 or 4, add threat.
            if (other.statusFlags == 0 || other.hasFlag((byte) 1) || other.hasFlag((byte) 4)) {
                int radiusSq;
                byte gunSlot = other.equipment[3];
                // The range comes from equipment slot 3 through rangeByType; for example, range 3
                // gives (3*24)^2=5184. With no weapon in that slot, the radius is 0 and only a
                // clear path counts.
                if (gunSlot != -1) {
                        byte attkRange = GameScreen.rangeByType[gunSlot];
                    radiusSq = attkRange * 24 * attkRange * 24;
                } else {
                    radiusSq = 0;
		}
                // A clear path gives 1, which ends the loop early. Otherwise, a squared distance
                // below the radius gives 2. A result never goes back to 3 once a unit has lowered
                // it.
                if (canReach(other, tileRow, tileCol)) {
                    result = 1;  // reachable
                } else if (other.distanceSq(tileCol * 24, tileRow * 24) < radiusSq) {
                    result = 2;  // in range
                }
            }
        }
        return (byte) result;
        }
    }
