/**
 * Stats come from GameModel.unitStats[type][variant]; the code reads column 0 as max moves, 1 as
 * range, 2 as accuracy, 3 to 5 as base min power, max power and defense, 6 as heal, 12 as flying
 * and 13 as counter.
 */
public class Unit {
    /**
     * gridX and gridY give the cell, and offsetX and offsetY the pixel offset within it. shiftX
     * and shiftY keep the offsets in -16..15, using 32-pixel cells.
     */
    public byte gridX;
    public byte gridY;
    public byte offsetX;
    public byte offsetY;
    public byte savedX;             // saved grid X
    public byte savedY;             // saved grid Y
    public byte savedDir;           // saved facing/direction
    public byte facing;             // 0=up, 1=down, 2=left, 3=right
    /**
     * Index into GameModel's per-side tables, such as unitGrid and chosenSlot.
     */
    public byte side;
    public byte type;
    /**
     * Either 0 or 1, flipped by toggleFormAndNotify. Most stat lookups use it to pick the
     * unitStats row.
     */
    public byte variant;
    public byte level;
    /**
     * Growth step used by applyFrame; each step adds a fifth of each base stat.
     */
    public byte step;
    public byte moveState;          // 0=idle, 1=moving
    /**
     * Ranges from 0 to 100. setMorale passes it through updateDelay to set moveDelay.
     */
    public byte morale;
    public short minPower;
    public short maxPower;
    public short defense;
    public boolean active;
    public boolean locked;
    public boolean hidden;
    /**
     * Milliseconds set by updateDelay from morale, or -1 when morale is 75 or more.
     */
    public int moveDelay;
    public boolean done;
    /**
     * Countdown that updateMove lowers by the elapsed time, stopping at 0. A value of -1 means it
     * is not counting.
     */
    public int waitTime;
    public boolean dirty;
    public boolean turnEnded;
    public boolean acted;
    public int cooldown;
    public int lastTarget = -1;

    /**
     * The highlight is set only on the first call of a turn; repeated calls just keep acted set.
     */
    public final void markActed() {
        if (!this.acted) {
            LevelScene3D.setObjectHighlight(this, true);
        }
        this.acted = true;
    }

    /**
     * The highlight is cleared only while GameModel.animating is set. The current cell and facing
     * become the point that restoreState rewinds to.
     */
    public final void resetTurn() {
        if (GameModel.animating && this.acted) {
            LevelScene3D.setObjectHighlight(this, false);
        }
        // Zeroing moveCount makes remainingMoves return the full getMaxMoves again.
        this.moveCount = 0;
        this.acted = false;
        this.turnEnded = false;
        this.done = false;
        this.savedX = this.gridX;
        this.savedY = this.gridY;
        this.savedDir = this.facing;
    }

    public final boolean hasMoved() {
        return this.moveCount > 0;
    }

    public final byte remainingMoves() {
        // Returns max moves minus current move count
        return (byte)(getMaxMoves() - this.moveCount);
    }

    public final byte getMaxMoves() {
        return GameModel.unitStats[this.type][this.variant][0];
    }

    public final byte getRange() {
        return rangeFor(this.variant);
    }

    private byte rangeFor(int var) {
        return GameModel.unitStats[this.type][var][1];
    }

    public final byte getAccuracy() {
        return accuracyFor(this.variant);
    }

    private byte accuracyFor(int var) {
        return GameModel.unitStats[this.type][var][2];
    }

    public final boolean canCounter() {
        return canCounterAt(this.variant);
    }

    private boolean canCounterAt(int var) {
        return GameModel.unitStats[this.type][var][13] == 1;
    }

    private boolean canHeal() {
        return canHealAt(this.variant);
    }

    private boolean canHealAt(int var) {
        return GameModel.unitStats[this.type][var][6] == 1;
    }

    public final boolean isFlying() {
        return GameModel.unitStats[this.type][0][12] == 1; // always checks variant 0
    }

    /**
     * Column 9 is read here as the ranged flag.
     */
    public final boolean isRanged() {
        return GameModel.unitStats[this.type][0][9] == 1; // always checks variant 0
    }

    private void reduceMorale(int amount) {
        // Locked units lose no morale.
        if (this.locked) return;
        setMorale(this.morale - amount);
    }

    public final void setMorale(int m) {
        // Only the lower bound is clamped here; addMorale caps the upper end at 100.
        this.morale = (byte)Math.max(0, m);
        updateDelay();
    }

    private void updateDelay() {
        // Lower morale gives a shorter delay: morale 30 gives 2500 ms. From 75 upward the delay is
        // -1, so waitTime does not count down.
        if (this.morale < 10) {
            this.moveDelay = 750;
        } else if (this.morale < 25) {
            this.moveDelay = 1500;
        } else if (this.morale < 50) {
            this.moveDelay = 2500;
        } else if (this.morale < 75) {
            this.moveDelay = 5000;
        } else {
            this.moveDelay = -1;
        }
        this.waitTime = this.moveDelay;
    }

    public static Unit create(int type) {
        // Creates an inactive unit at growth step 0. setup places it on the grid and activates it.
        Unit unit = new Unit();
        unit.type = (byte)type;
        unit.variant = 0;
        unit.moveCount = 0;
        unit.initPath();
        unit.active = false;
        unit.path = null;
        unit.waitTime = -1;
        unit.done = false;
        unit.hidden = false;
        unit.locked = false;
        unit.applyFrame(0);
        return unit;
    }

    public final void advanceFrame() {
        // Raises the growth step by one, recomputes power and defense, then marks the unit as
        // having acted.
        applyFrame(this.step + 1);
        markActed();
    }

    private void applyFrame(int newStep) {
        this.step = (byte)newStep;
        byte baseMin = GameModel.unitStats[this.type][this.variant][3];
        byte baseMax = GameModel.unitStats[this.type][this.variant][4];
        byte baseDefense = GameModel.unitStats[this.type][this.variant][5];
        // Each step adds baseStat / 5 using integer division. A base of 12 at step 2 gives 12 + 2
        // * 2 = 16, and bases under 5 never grow.
        this.minPower = (short)(baseMin + newStep * (baseMin / 5));
        this.maxPower = (short)(baseMax + newStep * (baseMax / 5));
        this.defense = (short)(baseDefense + newStep * (baseDefense / 5));
    }

    public final void setup(int col, int row) {
        // Places the unit at col, row, facing down, with full morale, variant 0 and step 0. The
        // resetTurn call at the end makes this cell the restore point and clears the turn flags.
        this.active = true;
        this.morale = 100;
        this.waitTime = -1;
        this.gridX = (byte)col;
        this.gridY = (byte)row;
        this.offsetX = 0;
        this.offsetY = 0;
        this.variant = 0;
        this.facing = 1;
        this.hidden = false;
        this.locked = false;
        this.savedX = this.gridX;
        this.savedY = this.gridY;
        this.savedDir = this.facing;
        this.lastTarget = -1;
        applyFrame(0);
        resetTurn();
    }

    public final void release() {
        releaseCell(false);
    }

    public final void releaseCell(boolean force) {
        this.active = false;
        if (force) {
            this.cooldown = 0;
            this.lastTarget = 0;
        }
        int slot = GameModel.findSlot(this.type);
        // When the side's chosenSlot is this unit's slot, the loop advances chosenSlot, wrapping
        // at unitCount, while the unit there fails GameModel.isActive or is flying. It stops at
        // the first slot whose unit passes both checks, or on coming back round to slot.
        if (GameModel.chosenSlot[this.side] != -1 && GameModel.chosenSlot[this.side] == slot) {
            while (true) {
                if (!GameModel.isActive(GameModel.unitGrid[this.side][GameModel.chosenSlot[this.side]]) || GameModel.unitGrid[this.side][GameModel.chosenSlot[this.side]].isFlying()) {
                    if (++GameModel.chosenSlot[this.side] >= GameModel.unitCount) {
                        GameModel.chosenSlot[this.side] = 0;
                    }
                    if (GameModel.chosenSlot[this.side] != slot) {
                        continue;
                    }
                }
                return;
            }
        }
    }

    public final boolean isMoving() {
        return this.moveState == 1;
    }

    public final void toggleForm() {
        toggleFormAndNotify(true);
    }

    public final void toggleFormAndNotify(boolean notify) {
        // canCounter is checked after the flip, so it reads column 13 of the new form.
        byte newVariant = (byte)(this.variant == 0 ? 1 : 0);
        this.variant = newVariant;
        if (notify) {
            this.turnEnded = true;
            this.dirty = true;
            if (this.canCounter()) {
                this.facing = 1;
            }
            if (this.variant == 1) {
                FontRegistry.handleCommand(5, 8);
            } else {
                FontRegistry.handleCommand(5, 7);
            }
        }
        // Recomputes power and defense from the new variant's base stats at the current step.
        this.applyFrame(this.step);
    }

    public final void addMorale(int amount) {
        // Caps morale at 100 and sets waitTime to -1, which stops the countdown. moveDelay is left
        // as it was.
        this.morale = (byte)Math.min(100, this.morale + amount);
        this.waitTime = -1;
    }

    private void initPath() {
        // Fills every path row with -1, the end marker that updateMove stops at. The array is
        // reused unless it is null or empty, in which case one row per board cell is allocated.
        this.pathIndex = 0;
        if (this.path == null || this.path.length == 0) {
            this.path = new byte[GameModel.getBoardArea()][2];
        }

        for (int i = 0; i < this.path.length; i++) {
            this.path[i][0] = -1;
            this.path[i][1] = -1;
        }
    }

    public final void updateMove(int deltaMs) {
        // Inactive units neither move nor count down.
        if (!this.active) {
            return;
        }
        if (this.moveState == 1) {
            // Follow the route cell by cell
            int curPx = this.gridX * 32 + this.offsetX;
            int curPy = this.gridY * 32 + this.offsetY;
            byte targetCellX = this.path[this.pathIndex][0];
            byte targetCellY = this.path[this.pathIndex][1];
            int targetPx = targetCellX * 32;
            int targetPy = targetCellY * 32;

            // Step 15 px toward the target, clamped to the remaining distance
            if (targetPx != curPx) {
                int stepX = targetPx < curPx ? -15 : 15;
                int remainX = targetPx - curPx;
                // The step is cut to the remainder when it would overshoot: with 8 px left to the
                // right, the step is 8, not 15.
                if (remainX > 0 && remainX - stepX < 0 || remainX < 0 && remainX - stepX > 0) {
                    stepX = remainX;
                }
                shiftX(stepX);
            } else if (targetPy != curPy) {
                int stepY = targetPy < curPy ? -15 : 15;
                int remainY = targetPy - curPy;
                if (remainY > 0 && remainY - stepY < 0 || remainY < 0 && remainY - stepY > 0) {
                    stepY = remainY;
                }
                shiftY(stepY);
            }

            // Check if reached current target node
            int newPx = this.gridX * 32 + this.offsetX;
            int newPy = this.gridY * 32 + this.offsetY;
            // Steps are clamped, so arrival at a node is exact. The move then either ends or
            // pathIndex moves on to the next node.
            if (newPx == targetPx && newPy == targetPy) {
                // Next node is the end marker: the move is finished
                if (this.path[this.pathIndex + 1][0] == -1 || this.path[this.pathIndex + 1][1] == -1) {
                    this.moveState = 0;
                    // startMove's stepCost is added to moveCount only when the move ends. Units
                    // whose variant-0 column 2 exceeds 1 are also marked done.
                    this.moveCount += this.stepCost;
                    if (this.isStrong()) {
                        this.done = true;
                    }
                } else {
                    this.pathIndex++;
                }
            }
        }

        // Tick down wait timer
        if (this.waitTime != -1) {
            // Clamped at 0, so it never drops below 0 once counting.
            this.waitTime -= deltaMs;
            if (this.waitTime < 0) {
                this.waitTime = 0;
            }
        }
    }

    public final void startMove(int col, int row, byte[][] cost, byte[][] path) {
        // stepCost is remainingMoves minus the cost value at the target cell: 5 remaining with a
        // value of 2 gives 3. The path array is reallocated only when its length differs from the
        // board area, and the passed path must have no more rows than that.
        this.moveState = 1;
        this.stepCost = (byte)(remainingMoves() - cost[col][row]);
        int area = GameModel.getBoardArea();
        if (this.path == null || this.path.length == 0 || this.path.length != area) {
            this.path = new byte[area][2];
        }
        // Rows past path.length keep whatever they held before.
        for (int i = 0; i < path.length; i++) {
            this.path[i][0] = path[i][0];
            this.path[i][1] = path[i][1];
        }
        this.pathIndex = 0;
    }

    private void shiftX(int amount) {
        // Passing half a cell moves the unit to the next cell: offsetX 10 plus 15 gives 25, which
        // becomes -7 with gridX one higher. The facing follows the sign of the step: right when
        // positive, left otherwise.
        this.offsetX += amount;
        if (this.offsetX >= 16) {
            this.offsetX = (byte)(this.offsetX - 32);
            this.gridX++;
        } else if (this.offsetX < -16) {
            this.offsetX += 32;
            this.gridX--;
        }
        if (amount > 0) {
            this.facing = 3;
        } else {
            this.facing = 2;
        }
    }

    private void shiftY(int amount) {
        // Uses the same wrap as shiftX on the vertical axis; a positive step faces down (1),
        // otherwise up (0).
        this.offsetY += amount;
        if (this.offsetY >= 16) {
            this.offsetY = (byte)(this.offsetY - 32);
            this.gridY++;
        } else if (this.offsetY < -16) {
            this.offsetY += 32;
            this.gridY--;
        }
        if (amount > 0) {
            this.facing = 1;
        } else {
            this.facing = 0;
        }
    }

    public final boolean tryAttack() {
        // A unit with minPower 0 cannot attack: the candidate count is cleared and false is
        // returned. Otherwise markUnitsInRange gets the current cell plus this variant's range and
        // accuracy.
        if (this.minPower == 0) {
            GameModel.candidateCount = 0;
            return false;
        }

        // Mark attackable tiles from current position
        byte range = this.getRange();
        byte accuracy = this.getAccuracy();
        return GameModel.markUnitsInRange(this.gridX, this.gridY, range, accuracy, this, this.side);
    }

    private boolean tryAttackAt(int x, int y, int range, int accuracy) {
        if (this.minPower == 0) {
            GameModel.candidateCount = 0;
            return false;
        }
        return GameModel.markUnitsInRange(x, y, range, accuracy, this, this.side);
    }

    private boolean tryAttackHere() {
        byte range = this.getRange();
        byte accuracy = this.getAccuracy();
        return tryAttackAt(this.gridX, this.gridY, range, accuracy);
    }

    public final boolean attackUnit(Unit target) {
        // Both overloads end in tryAttackHere, which makes the same check as tryAttack from the
        // current cell.
        return attackUnitWith(target, target.variant);
    }

    public final boolean attackUnitWith(Unit target, int targetForm) {
        return tryAttackHere();
    }

    public final void planAttack(Unit target) {
        // baseDamage is minPower plus a random value below damageRange plus getBonus; minPower 10
        // and maxPower 16 give 10 + 0..5 + bonus. When maxPower equals minPower, damageRange is 0
        // and the modulo throws ArithmeticException.
        int damageRange = this.maxPower - this.minPower;
        int bonus = getBonus(target);
        int baseDamage = this.minPower + Math.abs(GameLogic.random.nextInt() % damageRange) + bonus;
        int counterDamage = 0;
        int dx = Math.abs(target.gridX - this.gridX);
        int dy = Math.abs(target.gridY - this.gridY);
        // Counter damage is planned only when the target is orthogonally adjacent, at Manhattan
        // distance 1.
        if (dx + dy == 1) {
            // Check which of target's allies can counter-attack
            GameModel.saveState();
            GameModel.markUnitsInRange(target.gridX, target.gridY, 1, 1, this, target.side);
            int counterPower = 0;
            for (int i = 0; i < GameModel.candidateCount; i++) {
                Unit m = GameModel.getUnit(i);
                byte power = GameModel.unitStats[m.type][m.variant][3];
                byte range = GameModel.unitStats[m.type][m.variant][1];
                if (power > 0 && range == 1) {
                    counterPower += 16384; // 0.25 in 16.16
                    GameModel.activeUnits[GameModel.frameCounter++] = m;
                }
            }
            // counterPower is 0.25 in 16.16 format for each qualifying unit. baseDamage is shifted
            // into the same format before GameScreen.fixedPointMultiply and shifted back
            // afterward.
            if (counterPower > 0) {
                int scaledDamage = baseDamage << 16;
                counterDamage += GameScreen.fixedPointMultiply(scaledDamage, counterPower) >> 16;
                GameModel.combatPending = true;
            }
            GameModel.restoreState();
        }
        // Stored for scoreDamage, which adds it to its own damage roll.
        this.counterDamage = counterDamage;
    }

    public final int scoreDamage(Unit target) {
        // Draws a fresh random roll the same way planAttack does, then adds the stored
        // counterDamage and subtracts the target's defense plus its terrain defense.
        int damageRange = this.maxPower - this.minPower;
        int bonus = getBonus(target);
        int baseDamage = this.minPower + Math.abs(GameLogic.random.nextInt() % damageRange) + bonus;
        int terrainDef = target.defenseVs(this);
        int totalDef = target.defense + terrainDef;
        int damage = (baseDamage + this.counterDamage) - totalDef;
        // Scale by morale
        damage = damage * this.morale / 100;
        // The floor of 5 applies after morale scaling: 20 damage at morale 40 gives 8, while 10 at
        // morale 30 gives 3, which is raised to 5. The type-10 roll below comes after the floor
        // and can still make it 0.
        if (damage < 5) {
            damage = 5;
        }
        // Unit type 10 has a 50% chance to take no damage
        if (target.type == 10) {
            if (Math.abs(GameLogic.random.nextInt()) % 100 >= 50) {
                damage = 0;
            }
        }
        // Apply morale reduction to target
        target.reduceMorale(damage);
        return damage;
    }

    public final boolean hasAdjacentAlly() {
        for (int i = 0; i < GameModel.unitCount; i++) {
            Unit u = GameModel.unitGrid[this.side][i];
            // Counts only same-side units for which isActive is true, other than this one, with
            // a nonzero column 11. Diagonal neighbours count too.
            if (!GameModel.isActive(u)) continue;
            if (u == this) continue;
            if (GameModel.unitStats[u.type][u.variant][11] == 0) continue;

            int distX = Math.abs(u.gridX - this.gridX);
            int distY = Math.abs(u.gridY - this.gridY);
            if (distX <= 1 && distY <= 1) {
                return true;
            }
        }
        return false;
    }

    public final int getBonus(Unit target) {
        return computeBonus(target);
    }

    private int computeBonus(Unit target) {
        // The bonus is 15 for an adjacent ally, plus attackRange[type] when the target can heal in
        // its current variant, or hitPoints[type] otherwise. An adjacent ally against a non-healer
        // with hitPoints 10 gives 25.
        int totalBonus = 0;
        // Check if attacker has adjacent ally for bonus
        GameModel.saveState();
        if (hasAdjacentAlly()) {
            totalBonus += 15;
        }
        int healBonus;
        if (target.canHeal()) {
            // Attacking a healer
            healBonus = totalBonus + GameModel.attackRange[this.type];
        } else {
            totalBonus = totalBonus + GameModel.hitPoints[this.type];
            healBonus = totalBonus;
        }
        GameModel.restoreState();
        return healBonus;
    }

    public final int defenseVs(Unit target) {
        return terrainDefense(this.gridX, this.gridY);
    }

    private int terrainDefense(int col, int row) {
        // Terrain defense is terrainValue column 1 for the unit's own cell, plus 15 when
        // hasAdjacentAlly holds for this unit.
        byte terrain = GameModel.terrainAt(col, row);
        int defense = GameModel.terrainValue(terrain, 1);

        // Check for adjacent ally defense bonus
        GameModel.saveState();
        if (hasAdjacentAlly()) {
            defense += 15;
        }
        GameModel.restoreState();
        return defense;
    }

    public final void restoreState() {
        // Rewinds to the cell and facing saved by resetTurn or setup and stops any move in
        // progress. Offsets, moveCount and acted are left unchanged.
        this.gridX = this.savedX;
        this.gridY = this.savedY;
        this.facing = this.savedDir;
        this.turnEnded = false;
        this.moveState = 0;
    }

    public final boolean isSpecial() {
        // True when column 8 is set in either variant.
        return GameModel.unitStats[this.type][0][8] == 1 || GameModel.unitStats[this.type][1][8] == 1;
    }

    public final boolean isStrong() {
        // Reads column 2 of variant 0 whatever the current variant is; a value above 1 makes
        // updateMove mark the unit done after a move.
        return GameModel.unitStats[this.type][0][2] > 1;
    }

    // ===== PRIVATE INSTANCE FIELDS =====
    private byte stepCost;
    /**
     * Row of path being walked; path holds x, y cells ended by a -1 row.
     */
    private byte pathIndex;
    private byte[][] path;
    /**
     * Movement points spent this turn; resetTurn zeroes it and updateMove adds stepCost at the end
     * of each move.
     */
    private byte moveCount;
    private int counterDamage;
}
