/*
 * Models one game unit on a tile grid: its type-derived stats, weapon slots, hit points and
 * supply, and a per-tick state machine that drives turning, moving along a path, attacking, close
 * combat, damage display and destruction. A caller prepares a piece with initialize or load,
 * starts an action with setPath, attackTarget, fireAtStructure or faceToward, and then calls
 * update once per tick, which advances the current state and returns it. Every change of state
 * goes through setState, which saves previousState and notifies the owning player on the shared
 * GameBoard singleton. Combat resolves through dice from rollDamage, range bands from
 * GameBoard.rangeIndex and tile line-of-sight checks. save and load write and read the same fixed
 * sequence of ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Piece
{
  /**
   * Current facing 0..7; setDirection always writes it together with baseDirection, and it indexes
   * the per-direction sprite tables.
   */
  public int direction; 
  public int speed;
  /**
   * Countdown between single turning steps in state 20; starting from 1, one step is taken every
   * second tick.
   */
  private int turnTimer;
  public int vision; 
  public boolean hasMoved;
  /**
   * Pixel position of the top-left tile; initialize, setTile and load keep it consistent with
   * tileX/tileY.
   */
  public int pixelX; 
  public int pixelY;
  public int unitType;
  public int tileX; 
  public int tileY; 
  /**
   * Identifier passed to board.indexOfSlot to find this piece's index in board.pieces.
   */
  public int slot; 
  public int side; 
  /**
   * Side length in tiles (1 or 2 in unitConfigs); the piece covers size×size tiles starting at
   * tileX/tileY.
   */
  public int size; 
  /**
   * Slots 0..primaryCount-1 are the ranged weapons searched by findReadyWeapon; the secondaryCount
   * slots after them are searched by findWeaponFor.
   */
  public int primaryCount;
  public int secondaryCount;
  /**
   * Up to 15 nodes of {tileX, tileY, supply on arrival}; state 30 walks them from the last index
   * down to 0, and state 40 copies column 2 into supply on reaching a node.
   */
  public int[][] path = new int[15][3];
  public int pathLength; 
  public Piece targetUnit; 
  public int weaponIndex;
  /**
   * Reused per state: damage dealt, a structure index in state 200, an effect index or the markers
   * -1/-2 in state 60.
   */
  public int actionResult; 
  public int pendingValue;
  private int stepX;
  private int stepY;
  /**
   * +1 or -1, the direction step applied each turning tick.
   */
  private int turnStep; 
  public int baseDirection; 
  public int targetDirection;
  public int targetX; 
  public int targetY; 
  /**
   * Counts movement ticks; walking and turret frames derive from it, and setPath and path
   * completion reset it to 0.
   */
  public int moveStep; 
  /**
   * 0 for unit types 0..3, 2 for type 6, 1 for types 4, 5 and 7 (see computeMoveType); selects the
   * supply table branch, line-of-sight rules and close-combat kind.
   */
  public int moveType;
  /**
   * Projectile origin in pixels; for effect kinds 2 and 3 it is shifted into quarter pixels, and
   * showDamage reuses projectileY as the rising offset of the damage display.
   */
  public int projectileX; 
  public int projectileY; 
  public int velocityX;
  public int velocityY;
  /**
   * Countdown for the active animation or display; states 10, 140 and 200 resolve once it reaches
   * 0.
   */
  public int frames; 
  public int impactX;
  public int impactY;
  public boolean effectVisible;
  public int animType;
  public int blastDelay;
  public int blastFrame;
  public int linkSlot;
  public int hp; 
  /**
   * Spent by weapon costs, capped at fullSupply whenever damage is applied, and refilled by
   * resetTurn.
   */
  public int supply; 
  public int state;
  public int actionCode;
  /**
   * State before the last setState; faceToward uses it to return after turning, and states 90 and
   * 130 read 20 here as the sign that facing is done.
   */
  public int previousState;
  public GameBoard board;

  /**
   * Base sprite frame per direction; walking reads only even indices and adds a four-frame cycle.
   */
  public static int[] spriteFrameByDirection = {
      8, 14, 16, 22, 24, 30, 0, 6
  };

  /**
   * Turret frame per direction for unit types 5, 6 and 7.
   */
  public static final int[] attackFrames = {
      29, 33, 34, 38, 39, 43, 24, 28
  };

  public static final int[] damageTable = {
      64, 160, 96, 128
  };

  /**
   * Read by lookupTable for moveType 0: the row is unitType and the column counts from the right
   * by hp, so hp 4 reads column 0 and hp 1 reads column 3.
   */
  public static final int[][] weaponRanges = {
      { 7, 7, 5, 4 },
      { 7, 6, 5, 3 }, 
      { 6, 5, 4, 3 }, 
      { 5, 4, 3, 2 }
  };

  /**
   * Row is unitType - 4; the column is how many entries of the matching thresholdTable row hp
   * falls below.
   */
  public static final int[][] bonusTable = {
      { 10, 8, 6 }, 
      { 10, 8, 6 },
      { 18, 14, 12 }, 
      { 12, 10, 8 },
  }; 
  /**
   * Per row, descending hp thresholds that pick the bonusTable column in lookupTable.
   */
  public static final int[][] thresholdTable = {
      { 10, 5 }, 
      { 9, 5 }, 
      { 13, 7 }, 
      { 10, 6 },  
  };

  /**
   * Pixel offsets from the piece to the projectile origin, one row of eight directions per weapon
   * row, selected through attackOffsets by variant.
   */
  public static int[][][] variant0Offsets = {
      { { 31, 14 }, { 26, 4 }, { 16, 0 }, { 4, 5 }, { 0, 14 }, { 5, 27 }, { 10, 29 }, { 25, 25 } }
  };

  public static int[][][] variant4Offsets = {
      { { 53, 40 }, { 59, 22 }, { 49, 10 }, { 21, 8 }, { 10, 27 }, { 3, 41 }, { 14, 52 }, { 40, 50 } },
      { { 49, 28 }, { 36, 14 }, { 41, 19 }, { 10, 28 }, { 22, 40 }, { 32, 43 }, { 50, 41 }, { 49, 34 } },
      { { 40, 24 }, { 47, 11 }, { 40, 11 }, { 27, 5 }, { 23, 18 }, { 17, 22 }, { 24, 29 }, { 35, 29 } },
      { { 40, 18 }, { 36, 5 }, { 23, 11 }, { 16, 11 }, { 23, 24 }, { 28, 29 }, { 39, 30 }, { 45, 22 } }
  };

  public static int[][][] variant1Offsets = {
      { { 58, 44 }, { 56, 30 }, { 53, 16 }, { 30, 12 }, { 6, 27 }, { 7, 32 }, { 14, 48 }, { 34, 50 } },
      { { 57, 27 }, { 33, 12 }, { 9, 17 }, { 6, 31 }, { 6, 45 }, { 28, 51 }, { 49, 49 }, { 57, 33 } },
      { { 42, 23 }, { 44, 14 }, { 41, 12 }, { 33, 9 }, { 21, 16 }, { 20, 22 }, { 23, 26 }, { 33, 18 } },
      { { 42, 16 }, { 30, 19 }, { 22, 12 }, { 19, 14 }, { 21, 23 }, { 30, 29 }, { 39, 26 }, { 43, 21 } }
  };

  public static int[][][] variant2Offsets = {
      { { 55, 40 }, { 48, 23 }, { 34, 16 }, { 18, 20 }, { 8, 36 }, { 11, 43 }, { 29, 56 }, { 49, 47 } },
      { { 55, 36 }, { 45, 20 }, { 29, 16 }, { 15, 23 }, { 8, 40 }, { 14, 47 }, { 34, 56 }, { 52, 43 } },
      { { 42, 24 }, { 44, 14 }, { 40, 12 }, { 33, 9 }, { 21, 16 }, { 20, 22 }, { 23, 26 }, { 33, 29 } },
      { { 42, 17 }, { 30, 9 }, { 23, 12 }, { 19, 14 }, { 21, 23 }, { 30, 29 }, { 39, 26 }, { 43, 22 } }
  };

  public static int[][][] variant3Offsets = {
      { { 47, 29 }, { 47, 19 }, { 42, 15 }, { 22, 11 }, { 13, 18 }, { 16, 28 }, { 21, 27 }, { 33, 35 } },
      { { 50, 18 }, { 40, 10 }, { 22, 15 }, { 16, 19 }, { 12, 29 }, { 27, 38 }, { 41, 26 }, { 46, 28 } },
      { { 42, 50 }, { 50, 42 }, { 55, 24 }, { 41, 14 }, { 13, 20 }, { 10, 23 }, { 8, 42 }, { 21, 52 } },
      { { 51, 17 }, { 21, 15 }, { 8, 24 }, { 12, 43 }, { 23, 52 }, { 42, 52 }, { 55, 42 }, { 53, 24 } }
  };

  // indexed by variant, weapon slot and direction
  public static int[][][][] attackOffsets = {
      variant0Offsets, variant1Offsets, variant2Offsets, variant3Offsets, variant4Offsets
  };

  /**
   * Index into attackOffsets, copied from unitConfigs column 2.
   */
  public int variant;

  /**
   * Starting hp per unit type; maxSupply also feeds it to lookupTable.
   */
  public static final int[] startHpByType = {
      4, 4, 4, 4, 16, 16, 20, 15
  };

  /**
   * Vision value per unit type, copied into vision by setType.
   */
  public static final int[] visionByType = {
      4, 4, 4, 4, 3, 2, 1000, 2
  };

  /**
   * Unit step per direction: 0 is (1,0), 2 is (0,-1), 4 is (-1,0), 6 is (0,1), odd directions are
   * diagonals between them.
   */
  public static final int[][] directionVectors = {
      { 1, 0 }, { 1, -1 }, { 0, -1 }, 
      { -1, -1 }, { -1, 0 }, { -1, 1 }, 
      { 0, 1 }, { 1, 1 } 
  };

  /**
   * Per weapon type: column 0 the effect kind given to startRangedAttack, 1 starting ammo (0 means
   * unlimited), 2 plus a range index the damage, 5 the attack bonus, 6 the supply cost. Rows
   * 15..18 are the close-combat kinds chosen by findWeaponFor and row 19 stands for no weapon.
   */
  public static final int[][] weaponStats = {
      { 1, 0, 2, 1, 0, 0, 1 }, 
      { 0, 0, 2, 2, 1, 1, 2 }, 
      { 1, 0, 2, 1, 0, 0, 1 }, 
      { 2, 0, 4, 3, 0, 0, 2 }, 
      { 1, 0, 3, 2, 1, 0, 2 }, 
      { 1, 0, 6, 3, 1, 0, 2 }, 
      { 1, 0, 5, 4, 1, 0, 2 }, 
      { 1, 6, 5, 5, 2, 0, 2 }, 
      { 0, 0, 5, 4, 3, 0, 2 }, 
      { 0, 0, 3, 3, 3, 0, 2 }, 
      { 3, 0, 4, 6, 2, 0, 2 }, 
      { 2, 4, 0, 5, 5, 1, 2 }, 
      { 2, 4, 2, 8, 8, 2, 2 },
      { 2, 4, 2, 7, 6, 0, 2 }, 
      { 1, 6, 5, 5, 2, 0, 2 }, 
      { 0, 0, 0, 0, 0, 0, 1 }, 
      { 0, 0, 0, 0, 0, 0, 1 }, 
      { 0, 0, 0, 0, 0, 0, 1 }, 
      { 0, 0, 0, 0, 0, 0, 1 },  
      { 0, 0, 0, 0, 0, 0, 0 }, 
  };

  /**
   * Per slot {weapon type, ammo left, used-this-turn flag}; resetTurn clears only the flag column.
   */
  public int[][] weaponState = new int[6][3];

  /**
   * Secondary slot found by the last canAttack call, or -1 when none fits.
   */
  public int closeCombatSlot;

  /**
   * Per unit type {size, speed, variant, primaryCount, secondaryCount, then one weapon type per
   * slot from column 5}; type 4 gives size 2, four primaries 7, 7, 6, 13 and secondaries 16, 17.
   */
  public static final int[][] unitConfigs = {
      { 1, 2, 0, 1, 2, 0, 15, 18, 0, 0, 0 },
      { 1, 2, 0, 1, 2, 1, 15, 18, 0, 0, 0 },
      { 1, 2, 0, 1, 2, 2, 15, 18, 0, 0, 0 },
      { 1, 2, 0, 1, 2, 3, 15, 18, 0, 0, 0 },
      { 2, 2, 1, 4, 2, 7, 7, 6, 13, 16, 17 },
      { 2, 2, 2, 3, 2, 4, 14, 14, 16, 17, 0 },
      { 2, 2, 3, 3, 0, 8, 5, 11, 0, 0, 0 }, 
      { 2, 2, 4, 3, 2, 9, 10, 12, 16, 17, 0 }
  };

  /**
   * Picks the body frame: multi-tile pieces use a rotated direction only, small pieces add a
   * walking or firing offset to the base frame.
   */
  public int getSpriteFrame() {
    if (size > 1) {
      return (direction + 2) % 8;
    }
    if ((state == 30) || (state == 40)) {
      // walking animation cycle
      return spriteFrameByDirection[direction >> 1 << 1] + 2 + moveStep / speed / 2 % 4;
    }
    // Firing states stay visible while turning, because faceToward moves the firing state into
    // previousState during state 20.
    if ((state == 10) || (previousState == 10) || (state == 200) || (previousState == 200) || (state == 140) || (previousState == 140)) {
      return spriteFrameByDirection[direction] + 1;
    }
    return spriteFrameByDirection[direction];
  }

  /**
   * Small pieces reuse the body frame 32 frames further on; large ones use a block starting at 8.
   */
  public int getBaseFrame() {
    if (size > 1) {
      return 8 + (direction + 2) % 8;
    }
    return getSpriteFrame() + 32;
  }

  public int getTurretFrame() {
    switch (unitType) {
    case 4:
      // Two directions share each of four turret frames: direction 7 gives (9%8)/2 = 0, so frame
      // 24.
      return (direction + 2) % 8 / 2 + 24;
    case 5:
    case 6:
    case 7:
      return attackFrames[direction] + moveStep / speed / 2 % 4;
    default:
      return 0;
    }
  }

  public int getWeaponOverlayFrame() {
    switch (unitType) {
    case 4:
      // Each weapon slot owns a block of eight direction frames after the base offset.
      return (direction + 2) % 8 + 28 + weaponIndex * 8;
    case 5:
    case 7:
      return (direction + 2) % 8 + 44 + weaponIndex * 8;
    case 6:
      return (direction + 2) % 8 + 24 + weaponIndex * 8;
    default:
      return 0;
    }
  }

  /**
   * Supply cap at starting hp, whereas fullSupply uses current hp, so damage lowers the cap.
   */
  public int maxSupply() {
    return lookupTable(startHpByType[unitType]);
  }
 
  public int fullSupply() {
    return lookupTable(hp);
  }

  // per-type value for the given hit points
  private int lookupTable(int hp)
  {
    // Returns 0 for hp of 0 or less, and for moveType 0 also for hp above the row width of 4.
    int i = 0;
    if (hp > 0)
    {
      if (moveType == 0)
      {
        if (hp > weaponRanges.length) {
          return 0;
        }
        // Type 1 with hp 2 reads column 4 - 2 = 2, giving 5.
        i = weaponRanges[unitType][weaponRanges.length - hp];
      } else {
        // Assumes moving types are numbered from 4, so type 5 uses row 1.
        int j = unitType - weaponRanges.length;
        int k = 0;
        // Type 5 with hp 7: 7 < 9 so k becomes 1, 7 < 5 fails, so bonusTable[1][1] = 8.
        while ((k < thresholdTable[0].length) && (hp < thresholdTable[j][k])) {
          k++;
        }
        i = bonusTable[j][k];
      }
    }
    return i;
  }

  /**
   * Loads the weapon's starting ammo from the table and marks the slot unused.
   */
  private void setWeapon(int slotIdx, int weaponIdx) {  
    weaponState[slotIdx][0] = weaponIdx;

    weaponState[slotIdx][1] = weaponStats[weaponIdx][1]; 

    weaponState[slotIdx][2] = 0; 
  }

  private boolean weaponAvailable(int slotIdx) {
    // Unlimited weapons are always available; limited ones while ammo remains.
    if ((weaponStats[weaponState[slotIdx][0]][1] == 0) || (weaponState[slotIdx][1] > 0)) {
      return true;
    }
    return false;
  }

  private void depleteAmmo(int slotIdx) {
    // Only limited weapons with ammo left are decremented, so ammo never drops below 0.
    if ((weaponStats[weaponState[slotIdx][0]][1] != 0) && (weaponState[slotIdx][1] != 0)) {
      weaponState[slotIdx][1]--;
    }
  }

  public int getWeaponStat(int weaponIdx, int statIdx) {
    // The first argument is a slot index and statIdx a range index; the value is the damage column
    // for that range.
    return weaponStats[weaponState[weaponIdx][0]][2 + statIdx];
  }

  public Piece() {
    // Binds the board singleton; every other field keeps its default until initialize or load.
    board = GameBoard.getInstance();
  }

  public int getWeaponCost(int weaponIndex) {
    // An out-of-range slot maps to type 19, whose cost is 0.
    return weaponStats[getWeaponType(weaponIndex)][6];
  }

  public int getWeaponType(int weaponIndex) {
    // Any index outside the occupied slots, including -1, yields 19, the no-weapon type.
    if ((weaponIndex >= 0) && (weaponIndex < primaryCount + secondaryCount)) {
      return weaponState[weaponIndex][0];
    }
    return 19;
  }

  /**
   * Weapon type 12 has bonus 2; at range 0 it becomes 4, and a target of moveType 0 or 2 drops it
   * to 3.
   */
  private int getAttackBonus(int weaponType, Piece target) {
    int range = getRangeIndex(target);
    int bonus = weaponStats[weaponType][5]; 
    if (range == 2) {
      bonus--;
    }
    if (range == 0) {
      bonus += 2;
    }
    if ((target.moveType == 0) || (target.moveType == 2)) {
      bonus--;
    }
    return bonus;
  }

  private int applyDamage(int damage) {
    // When bit 0 of the owning player's timer is set, incoming damage is ignored.
    if ((board.players[side].timer & 0x1) != 0) {
      damage = 0;
    }
    hp -= damage;
    if (hp < 0) {
      hp = 0;
    }
    // Shrinks supply to the cap for the new hp and keeps it non-negative.
    int mSupply = fullSupply();
    if (supply > mSupply) {
      supply = mSupply;
    }
    if (supply < 0) {
      supply = 0;
    }
    return hp;
  }

  public int getRangeIndex(Piece target) {
    // The band is taken from the squared pixel distance between the nearest tile corners of both
    // pieces.
    return GameBoard.rangeIndex(getMinDistance(target));
  }

  public int getRangeIndexAt(int tileX, int tileY) {
    return GameBoard.rangeIndex(getMinDistanceTo(board.tileToPixelX(tileX), board.tileToPixelY(tileY)));
  }

  /**
   * Chooses a close-combat kind from both movement classes: 15 and 16 against a moveType 0 target,
   * 17 between moving pieces, 18 for a moveType 0 piece against a non-0 target on side 2.
   */
  public int findWeaponFor(Piece target) {
    int type = 19;
    if (target.moveType == 0)
    {
      if (moveType == 0) {
        type = 15;
      } else if (moveType == 1) {
        type = 16;
      }
    }
    else if ((moveType == 1) && (target.moveType == 1)) {
      type = 17;
    } else if ((target.moveType != 0) && (target.side == 2) && (moveType == 0)) {
      type = 18;
    }
    if (type != 19)
    {
      // The kind is dropped when no adjacent tile fits this piece or the best tile's value is
      // below the kind's supply cost.
      int[] bestTile = target.findBestTile(this);
      if ((bestTile[0] < 0) || (board.tileValue(bestTile[0], bestTile[1]) < weaponStats[type][6])) {
        type = 19;
      }
      else if (type == 17) {
        // Kind 17 also needs a path to that tile with at least five nodes; board.pathEnd is reset
        // to -1 afterwards either way.
        board.computePath(bestTile[0], bestTile[1]);
        if (board.pathEnd + 1 < 5) {
          type = 19; 
        }
        board.pathEnd = -1;
      }
    }
    // Only secondary slots are searched; -1 means no slot holds the chosen kind.
    for (int i = primaryCount; i < primaryCount + secondaryCount; i++) {
      if (getWeaponType(i) == type) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Scans the ring of tiles bordering this piece for a source piece of the source's size and keeps
   * the highest tile value the source's player can fit into; ties keep the first found, and
   * {-1,-1} means none.
   */
  private int[] findBestTile(Piece source) {
    byte bestScore = -1;
    int[] result = { -1, -1 };
    // For this piece at (5,5) and a one-tile source the ring spans (4,4) to (6,6), checking only
    // the border.
    int mMinY = tileY - source.size;
    int mMinX = tileX - source.size;
    int mMaxY = mMinY + source.size + size;
    int mMaxX = mMinX + source.size + size;
    for (int mY = mMinY; mY <= mMaxY; mY++)
      for (int mX = mMinX; mX <= mMaxX; mX++) {
        if ((mY == mMinY) || (mX == mMinX) || (mY == mMaxY) || (mX == mMaxX))
        {
          byte score = board.tileValue(mX, mY);
          if ((bestScore < score) && (board.players[source.side].canFit(source, mX, mY))) {
            result[0] = mX;
            result[1] = mY;
            bestScore = score;
          }
        }
      }
    return result;
  }

  public boolean canAttack(Piece target) {
    // Also caches the close-combat slot (or -1) in closeCombatSlot.
    closeCombatSlot = findWeaponFor(target);
    // True when a ready primary can hit the target, or the close-combat slot just found is ready.
    if (((findReadyWeapon() >= 0) && (canHit(target))) || (isWeaponReady(closeCombatSlot))) {
      return true;
    }
    return false;
  }

  public boolean canMoveTo(int x, int y) {
    // True only when a primary weapon is ready and tile (x,y) is within range and in line of fire.
    if (findReadyWeapon() < 0) {
      return false;
    }
    return canReach(x, y);
  }

  private int findReadyWeapon() {
    for (int i = 0; i < primaryCount; i++) {
      if (isWeaponReady(i)) {
        return i;
      }
    }
    return -1;
  }

  public boolean isWeaponReady(int weaponIndex) {
    if (weaponIndex < 0) {
      return false;
    }
    // Ready means ammo available, not yet used this turn and affordable from current supply.
    if (weaponAvailable(weaponIndex) && (weaponState[weaponIndex][2] == 0) && (getWeaponCost(weaponIndex) <= supply)) {
      return true;
    }
    return false;
  }

  private boolean canReach(int x, int y) {
    // Compares the squared pixel distance against board range limits, then requires a clear line
    // from some own tile.
    if ((getMinDistanceTo(board.tileToPixelX(x), board.tileToPixelY(y)) < GameBoard.rangeLimits[2]) && (isInRange(x, y))) {
      return true;
    }
    return false;
  }

  /**
   * Side 2 never fires.
   */
  public boolean canHit(Piece target) { 
    // Side 2 pieces never fire.
    if (side == 2) {
      return false;
    }

    if ((getMinDistance(target) < GameBoard.rangeLimits[2]) && (canReachTarget(target))) {
      return true;
    }
    return false;
  }
 
  /**
   * Minimum over every tile of the target, so two-tile pieces check four target points; the result
   * is squared pixels.
   */
  public int getMinDistance(Piece target) {
    int min = Integer.MAX_VALUE;
    for (int mX = target.size - 1; mX >= 0; mX--) {
      for (int mY = target.size - 1; mY >= 0; mY--) {
        int dist = getMinDistanceTo(target.pixelX + board.tileWidth * mX, target.pixelY + board.tileHeight * mY);

        if (dist < min) {
          min = dist;
        }
      }
    }
    return min;
  }

  /**
   * Kept squared: every caller compares against range limits or the minimum, so no square root is
   * needed.
   */
  private static int squaredDistance(int x1, int y1, int x2, int y2) {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

  /**
   * Minimum squared distance from any of this piece's own tile corners to the point.
   */
  public int getMinDistanceTo(int x1, int y1) {
    int min = Integer.MAX_VALUE;
    for (int i = size - 1; i >= 0; i--) {
      for (int j = size - 1; j >= 0; j--)
      {
        int dist = squaredDistance(pixelX + board.tileWidth * i, pixelY + board.tileHeight * j, x1, y1);

        if (dist < min) {
          min = dist;
        }
      }
    }
    return min;
  }

  public void initialize(int tileX, int tileY, int type, int direction, byte side, byte slot)
  {
    // side must be set before setType, because setType ends in resetTurn, which calls setState and
    // notifies board.players[side].
    this.tileX = tileX;
    this.tileY = tileY;

    this.slot = slot;
    this.linkSlot = slot;
    hasMoved = false;

    this.side = side;

    setDirection(direction);

    pixelX = board.tileToPixelX(tileX);
    pixelY = board.tileToPixelY(tileY);

    setType(type);

    setState(0);

    closeCombatSlot = 19;
  }

  private void setType(int type)
  {
    // moveType is computed before fullSupply because lookupTable branches on it.
    this.unitType = type;
    vision = visionByType[type];
    hp = startHpByType[type];
    size = unitConfigs[type][0];
    speed = unitConfigs[type][1];
    variant = unitConfigs[type][2];
    primaryCount = unitConfigs[type][3];
    secondaryCount = unitConfigs[type][4];
    for (int i = 0; i < primaryCount + secondaryCount; i++) {
      setWeapon(i, unitConfigs[type][(5 + i)]);
    }
    moveType = computeMoveType();

    supply = fullSupply();

    resetTurn();
  }

  public int computeMoveType() {
    // Type 6 is tested before the 4..7 range so that it gets 2 rather than 1.
    if ((unitType >= 0) && (unitType <= 3))
      return 0;
    if (unitType == 6)
      return 2;
    if ((unitType >= 4) && (unitType <= 7)) {
      return 1;
    }
    return -1;
  }

  /**
   * Takes a pixel position and derives the tile from it.
   */
  private void setTile(int x, int y)
  {
    pixelX = x;
    pixelY = y;
    tileX = board.toCellX(pixelX);
    tileY = board.toCellY(pixelY);
  }

  private void setDirection(int direction)
  {
    baseDirection = direction;
    // Wraps by one turn step only: 8 becomes 0 and -1 becomes 7.
    if (baseDirection >= 8) {
      baseDirection = 0;
    }
    if (baseDirection < 0) {
      baseDirection = 7;
    }
    this.direction = baseDirection;
  }

  /**
   * Maps a tile offset from the top-left tile to a direction by comparing ten times dx/dy against
   * slope bands. Three right and one up gives m = -30, so direction 0; two down gives m = 0 plus
   * 4, so 6; the own tile also gives 6.
   */
  private int computeDirection(int x, int y)
  {
    int i = x - tileX;
    int j = y - tileY;
    int k = i * 10;
    int m = j == 0 ? k * 10 : k / j;
    int n = m < -23 ? 0 : m < -4 ? 1 : m < 4 ? 2 : m < 23 ? 3 : 4;
    if (j >= 0)
      n += 4;
    // Three right on the same row gives m = 300, n = 4 + 4 = 8, wrapped to 0.
    if (n > 7)
      n = 0;
    return n;
  }

  public void resetTurn() {
    // Removed pieces (state 70) are not refilled or revived.
    if (state != 70) {
      supply = fullSupply();

      for (int i = 0; i < 6; i++) {
        weaponState[i][2] = 0;
      }
      setState(0);
    }
  }

  public boolean canReachTarget(Piece target) {
    // moveType 2 on either side needs no line of fire.
    if ((target.moveType != 2) && (moveType != 2))
    {
      for (int mX = target.size - 1; mX >= 0; mX--) {
        for (int mY = target.size - 1; mY >= 0; mY--) {
          // Any tile of a two-tile target suffices.
          if (isInRange(target.tileX + mX, target.tileY + mY)) {
            return true;
          }
        }
      }
    }
    else {
      return true;
    }
    return false;
  }

  public boolean isInRange(int x, int y) {
    // moveType 2 pieces ignore blocking tiles.
    if (moveType == 2) {
      return true;
    }
    for (int mX = size - 1; mX >= 0; mX--) {
      for (int mY = size - 1; mY >= 0; mY--) {
        if (isLineClear(tileX + mX, tileY + mY, x, y)) {
          return true;
        }
      }
    }
    return false;
  }

  // walks the line between two tiles and checks every tile strictly between them
  private boolean isLineClear(int fromX, int fromY, int toX, int toY)
  {
    int deltaX = Math.abs(toX - fromX);
    int deltaY = Math.abs(toY - fromY);
    int dirX = toX >= fromX ? 1 : -1;
    int dirY = toY >= fromY ? 1 : -1;

    if (deltaY <= deltaX)
    {
      int error = (deltaY << 1) - deltaX;
      int incStraight = deltaY << 1;
      // Shift binds looser than subtraction, so this is (deltaY - deltaX) * 2.
      int incDiag = deltaY - deltaX << 1;
      int x = fromX + dirX;
      int y = fromY;
      int n = 1;
      while (n <= deltaX)
      {
        if (error > 0) {
          error += incDiag;
          y += dirY;
        } else {
          error += incStraight;
        }

        if ((n < deltaX) && (!isTileFree(x, y))) {
          return false;
        }
        n++;
        x += dirX;
      }
    }
    else
    {
      int error = (deltaX << 1) - deltaY;
      int incStraight = deltaX << 1;
      int incDiag = deltaX - deltaY << 1;
      int x = fromX;
      int y = fromY + dirY;
      int n = 1;
      while (n <= deltaY)
      {
        if (error > 0) {
          error += incDiag;
          x += dirX;
        } else {
          error += incStraight;
        }

        if ((n < deltaY) && (!isTileFree(x, y))) {
          return false;
        }
        n++;
        y += dirY;
      }
    }
    return true;
  }

  private boolean isTileFree(int x, int y) {
    Piece other = board.getPieceAt(x, y); 
    // A tile blocks when any piece stands on it or the board reports it impassable for this piece.
    if ((other != null) || (!board.isPassable(this, x, y)))
    {
      return false;
    }
    return true;
  }

  public boolean occupies(int x, int y) {
    if (size == 1) {
      if ((tileX != x) || (tileY != y)) {
        return false;
      }
      return true;
    }
    // Any multi-tile piece is treated as 2×2 here.
    int dX = x - tileX;
    int dY = y - tileY;
    if ((dX < 0) || (dY < 0) || (dX >= 2) || (dY >= 2)) {
      return false;
    }
    return true;
  }

  public boolean isInArea(int startX, int startY, int endX, int endY) {
    if (size == 1) {
      if ((tileX < startX) || (tileY < startY) || (tileX > endX) || (tileY > endY)) {
        return false;
      }
      return true;
    }
    // A 2×2 piece overlaps the area even when its top-left is one tile left of or above it.
    if ((tileX < startX - 1) || (tileY < startY - 1) || (tileX > endX) || (tileY > endY)) {
      return false;
    }
    return true;
  }
  
  public void setState(int newState)
  {
    // previousState is overwritten each time, so it records only the single state before this one.
    previousState = state;
    state = newState;
    board.players[side].onPieceEvent(newState);
  }

  /**
   * Enters state 20 and turns the shorter way; with no turn needed the state is restored at once
   * and previousState is left as 20, which states 90 and 130 rely on.
   */
  public void faceToward(int x, int y) {
    int newDirection = computeDirection(x, y);
    int dif = newDirection - baseDirection;
    setState(20);
    if (dif == 0) {
      setState(previousState);
    } else {
      turnTimer = 1;
      turnStep = GameBoard.sign(dif);
      if (Math.abs(dif) >= 4) {
        // From 1 to 6 the difference is 5, so the step becomes -1 and the turn runs 1, 0, 7, 6.
        turnStep = (-turnStep);
      }
      targetDirection = newDirection;
    }
  }

  private void copyPath(int[][] source)
  {
    for (int i = pathLength - 1; i >= 0; i--) {
      for (int j = 2; j >= 0; j--) {
        path[i][j] = source[i][j];
      }
    }
  }

  /**
   * code is the state entered when the path runs out; the last node is taken first.
   */
  public void setPath(int code, int[][] path, int length)
  {
    actionCode = code;
    moveStep = 0;
    pathLength = length;
    copyPath(path);
    board.pathEnd = (pathLength - 1);
    setState(30);
  }

  private void startMove(int x, int y) {
    targetX = x;
    targetY = y;
    // Per-axis step sign; state 40 multiplies it by speed each tick.
    stepX = GameBoard.sign(targetX - pixelX);
    stepY = GameBoard.sign(targetY - pixelY);
    setState(40);
  }

  /**
   * Recomputes board paths from this piece, paths to the best tile next to source, and walks there
   * with code as the follow-up state.
   */
  private void startCounter(int code, Piece source) {
    board.clearHighlights();
    board.computePaths(this);

    int[] tile = source.findBestTile(this);
    board.computePath(tile[0], tile[1]);
    setPath(code, board.pathNodes, board.pathEnd); 
  }

  private void startRangedAttack(int type, int x, int y,  int weaponIndex) {
    // Facing is measured from this piece's top-left tile to the impact tile.
    int direction = computeDirection(board.toCellX(x), board.toCellY(y));
    frames = 0;
    effectVisible = true;
    int tmpIndex = weaponIndex;

    // For types 6 and 7 the last primary picks between two offset rows by the parity of its ammo.
    if ((unitType == 7) || (unitType == 6)) {
      if (weaponIndex == primaryCount - 1) {
        tmpIndex += weaponState[weaponIndex][1] % 2;
      }
    }
    projectileX = (pixelX + attackOffsets[variant][tmpIndex][direction][0]);
    projectileY = (pixelY + attackOffsets[variant][tmpIndex][direction][1]);
    impactX = x;
    impactY = y;

    int distance; 
    switch (type) {
    // Kinds 0 and 1 are timed effects; only kinds 2 and 3 fly with a velocity.
    case 0: 
      board.playSound(6);
      frames = 10;
      animType = 0;
      return;

    case 1: 
      board.playSound(5);
      frames = 20;
      animType = 3;
      return;

    case 2:
    case 3: 
      distance = GameBoard.sqrt((projectileX - impactX) * (projectileX - impactX) + (projectileY - impactY) * (projectileY - impactY));
      // Velocity is 16 quarter pixels, that is 4 pixels, per tick; for a gap of 30 by 40 with
      // distance 50 it is (9,12).
      velocityX = (impactX - projectileX) * 16 / distance;
      velocityY = (impactY - projectileY) * 16 / distance;
      frames = 4;
      if (type == 3) {
        animType = 2;
        board.playSound(9);
      } else {
        animType = 1;
        board.playSound(13);
      }
      // projectile position is kept in quarter pixels
      projectileX <<= 2;
      projectileY <<= 2;
      break;
    default:
      break;
    }
  }

  /**
   * Close-combat kinds walk toward the target and enter their state on arrival; other weapons
   * enter a firing state aimed at the target's centre.
   */
  public void attackTarget(int weaponIndex, Piece target)
  {
    targetUnit = target;
    this.weaponIndex = weaponIndex;
    switch (weaponState[weaponIndex][0]) {
    case 16: 
      startCounter(100, target);
      return;
    case 15: 
      startCounter(170, target);
      return;
    case 17: 
      startCounter(90, target);
      return;
    case 18: 
      startCounter(130, target);
      return;
    }
    int newState;
    if (unitType == 2)
      newState = 140;
    else {
      newState = 10;
    }
    setState(newState);
    int tmpX = target.pixelX + target.size * 16;
    int tmpY = target.pixelY + target.size * 16;
    startRangedAttack(weaponStats[weaponState[weaponIndex][0]][0], tmpX, tmpY, weaponIndex);
    // Called last so that state 20 runs first and then returns to the firing state.
    faceToward(targetUnit.tileX, targetUnit.tileY);
  }

  public void fireAtStructure(int weaponIndex, int targetIdx)
  {
    // actionResult carries the structure index into state 200.
    actionResult = targetIdx;
    this.weaponIndex = weaponIndex;

    // Columns 1 and 2 of a structure row are its tile x and y; 16 pixels aim at its centre.
    int tmpX = board.tileToPixelX(board.structures[targetIdx][1]) + 16;
    int tmpY = board.tileToPixelY(board.structures[targetIdx][2]) + 16;

    startRangedAttack(weaponStats[weaponState[weaponIndex][0]][0], tmpX, tmpY, weaponIndex);

    setState(200);
    faceToward(board.structures[targetIdx][1], board.structures[targetIdx][2]);
  }

  /**
   * The value rises over 20 ticks; pendingValue holds the result flags.
   */
  public void showDamage(int actionResult, int pendingValue)
  {
    projectileX = pixelX;
    frames = 20;
    projectileY = 20 - frames;
    this.actionResult = actionResult;
    this.pendingValue = pendingValue;
    setState(50);
  }

  public void beginDestruction()
  {
    // Type 6 uses a 23-tick countdown marked -1; others track an explosion effect index, which
    // state 60 polls.
    if (size > 1) {
      if (unitType == 6) { 
        actionResult = -1;
        frames = 23;
      } else {
        actionResult = board.spawnExplosion(pixelX, pixelY, true);
      }
    } else {
      actionResult = board.spawnExplosion(pixelX, pixelY, false);
    }
    board.playSound(8);
    setState(60);
  }

  /**
   * State 70 marks the piece removed; resetTurn leaves such pieces alone.
   */
  private void remove()
  { 
    linkSlot = 0;
    hp = 0;
    supply = 0;
    setState(70);
  }

  private void advanceProjectile() {
    // The impact point counts as passed once the sign of the remaining offset on either axis
    // changes, which ends the flight by setting frames to 0.
    int mDX = GameBoard.sign((projectileX >> 2) - impactX);
    int mDY = GameBoard.sign((projectileY >> 2) - impactY);
    projectileX += velocityX;
    projectileY += velocityY;
    if ((mDX != GameBoard.sign((projectileX >> 2) - impactX)) || (mDY != GameBoard.sign((projectileY >> 2) - impactY)))
    {
      frames = 0;
    }

    board.showEffect(projectileX >> 2, projectileY >> 2, board.scrollMargin + board.extraMargin);

    // frames starts at 4, so the effect is hidden after two ticks while flight continues at frames
    // 2 until impact.
    if ((frames > 2) && (--frames <= 2)) {
      effectVisible = false;
    }
  }

  private void updateAnimation() {
    switch (animType) {
    case 0: 
      // Starting from 10, the effect shows for three ticks and the countdown then runs to 0.
      if (--frames < 7) {
        effectVisible = false;
        return;
      }
      break;
    case 1: 
      if (frames >= 2) { 
        advanceProjectile();

        if (frames == 0) {
          frames = 1;
          blastDelay = 2;
          blastFrame = 0;
          board.playSound(3); 
          return;
        }
        break;
      }
      // After impact, blastFrame steps 0..4 once every three ticks, then frames 0 ends the
      // animation.
      if (--blastDelay < 0) {
        blastDelay = 2;

        if (++blastFrame > 4) {
          blastFrame = 4;
          frames = 0;
          return;
        }
      }
      break;
    case 2: 
      advanceProjectile();
      break;
    case 3: 
      frames -= 1;
      // Flickers: visible when frames % 4 is 2 or 3.
      effectVisible = frames % 4 > 1; 
      return;
    default:
      break;
    }
  }

  /**
   * instant completes turning, movement and firing animation in a single call.
   */
  public int update(boolean instant) {
    int flags = 0;
    switch (state) {
    case 20: 
      turnTimer--;
      // With turnTimer 1 the first tick only counts down and the second takes a step.
      if ((turnTimer >= 0) && (!instant)) {
        break;
      }
      setDirection(baseDirection + turnStep);
      turnTimer = 1;
      if ((baseDirection != targetDirection) && (!instant)) {
        break;
      }
      setDirection(targetDirection);
      setState(previousState);
      break;
    case 60: 
      // -2 means finished: the next tick removes the piece.
      if (actionResult == -2) {
        remove();
      }
      else if (actionResult == -1) {
        if (frames < 0) {
          actionResult = -2;
        }
        frames -= 1;
      } else if (board.effects[actionResult][2] != 2L) {
        actionResult = -2;
      }
      break;
    case 50: 
      // Shows the rising damage, then destroys the piece if hp reached 0.
      if (--frames > 0) {
        projectileY = (20 - frames);
        board.showEffect(pixelX, pixelY - projectileY, board.tileWidth);
      } else {
        board.showEffect(pixelX, pixelY, board.tileWidth);
        if (hp <= 0) {
          beginDestruction();
        } else {
          setState(0);
        }
      }
      break;
    case 10: 
    case 140: 
      if ((frames > 0) && (!instant))
        updateAnimation();
      else { 
        if (isFarFromView(targetUnit.pixelX, targetUnit.pixelY)) {
          board.showEffect(targetUnit.pixelX, targetUnit.pixelY, board.scrollMargin + board.extraMargin);
        } else {
          board.showEffect(targetUnit.pixelX, targetUnit.pixelY, 0);
        }

        int attackRoll = rollDamage();
        int defenseRoll = targetUnit.rollDamage();
        int bonus = getAttackBonus(getWeaponType(weaponIndex), targetUnit);
        // Roll 4 plus bonus 1 minus defence 5 gives 0, which caps any damage at 1; a negative
        // margin misses with flag 4.
        int margin = attackRoll + bonus - defenseRoll;
        int range = getRangeIndex(targetUnit);
        actionResult = getWeaponStat(weaponIndex, range);
        if (margin < 0) {
          actionResult = 0;
          flags = 4;
        }
        if ((actionResult > 0) && (margin == 0)) {
          actionResult = 1;
        }

        depleteAmmo(weaponIndex);
        weaponState[weaponIndex][2] = 1;
        // Repeating fire (state 140) pays only when state 150 sees the target removed.
        if (state != 140) {
          supply -= getWeaponCost(weaponIndex);
        }

        // Only moving attackers can score flag 1, which doubles the damage.
        if ((actionResult != 0) && (moveType != 0)) {
          flags |= targetUnit.getBonusFlag(attackRoll, range);
          if ((flags & 0x1) != 0) {
            actionResult *= 2;
          }
        }
        applyAttackResult(actionResult, flags);

        if (state == 140) {
          setState(150);
        } else {
          setState(0);
        }
      }
      break;
    case 110: 
      // Resolves once the target has entered state 120. If this piece's roll is higher it takes a
      // fresh roll of damage itself and releases the target; otherwise the target takes damage
      // from its own fresh roll.
      if (targetUnit.state == 120) {
        board.playSound(12);

        weaponState[weaponIndex][2] = 1;
        supply -= getWeaponCost(weaponIndex);
        if (rollDamage() > targetUnit.rollDamage()) {
          actionResult = rollDamage();
          applyDamage(actionResult);
          showDamage(actionResult, 0);
          targetUnit.setState(0);
        } else {
          actionResult = targetUnit.rollDamage();
          applyAttackResult(actionResult, 0);
          setState(0);
        }
      }
      break;
    case 90: 
      // First tick turns toward the target; once previousState is 20, facing is done and the clash
      // resolves.
      if (previousState != 20) {
        faceToward(targetUnit.tileX, targetUnit.tileY);
      } else {
        supply -= getWeaponCost(weaponIndex);
        board.playSound(14);

        // margin above 1 doubles damage dealt, below 1 doubles damage taken, exactly 1 changes
        // neither; showDamage then moves the piece to state 50.
        int margin = rollDamage() + hp - (targetUnit.rollDamage() + targetUnit.hp);

        int damageTaken = rollDamage();
        int damageDealt = targetUnit.rollDamage();
        if (margin > 1) {
          damageDealt *= 2;
        } else if (margin < 1) {
          damageTaken *= 2;
        }
        applyDamage(damageTaken);
        showDamage(damageTaken, 0);
        applyAttackResult(damageDealt, 0);
      }
      break;
    case 160: 
      setState(100);
      faceToward(targetUnit.tileX, targetUnit.tileY);
      break;
    case 170: 
      // Locks both pieces into the duel and turns each to face the other.
      setState(110);
      targetUnit.setState(120);
      faceToward(targetUnit.tileX, targetUnit.tileY);
      targetUnit.faceToward(tileX, tileY);
      break;
    case 100: 
      weaponState[weaponIndex][2] = 1;

      actionResult = rollDamage();

      // Rolls of 5 or more miss with flag 4; a roll of 3 deals 3.
      if (actionResult >= 5) {
        actionResult = 0;
        flags = 4;
      }
      applyAttackResult(actionResult, flags);
      supply -= getWeaponCost(weaponIndex);
      setState(0);
      break;
    case 30: 
      pathLength -= 1;
    
      // The close-combat action codes keep walking after the owning player is finished; other
      // paths stop there.
      if ((pathLength >= 0) && ((actionCode == 170) || (actionCode == 100) || (actionCode == 90) || (actionCode == 130) || (!board.players[side].isFinished())))
      {
        startMove(board.tileToPixelX(path[pathLength][0]), board.tileToPixelY(path[pathLength][1]));

        faceToward(path[pathLength][0], path[pathLength][1]);
      } else {
        // An exhausted path enters the stored action code as the next state.
        moveStep = 0;
        setState(actionCode);
      }
      break;
    case 130: 
      if (previousState != 20) {
        faceToward(targetUnit.tileX, targetUnit.tileY);
      } else {
        board.playSound(10);
        targetUnit.setState(0);
        targetUnit.supply = 0;

        // Swaps the two pieces' indices on the owner's side, gives this piece's linkSlot to the
        // target and removes this piece.
        board.players[side].swapPieces(board.indexOfSlot(slot), board.indexOfSlot(targetUnit.slot));

        board.pieces[board.indexOfSlot(targetUnit.slot)].linkSlot = linkSlot;
        remove();
      }
      break;
    // Fires again once the target's damage display ends; if the target was removed, pays and stops.
    case 150:
      if (targetUnit.state == 0) {
        startRangedAttack(weaponStats[weaponState[weaponIndex][0]][0], impactX, impactY, weaponIndex);
        setState(10);
      }
      if (targetUnit.state == 70) {
        supply -= getWeaponCost(weaponIndex);
        setState(0);
      }
      break;
    case 40: {
      // At speed 2 from x 0 to 32 it takes 16 ticks; on the last one the remaining sign turns 0,
      // which counts as arrival.
      int i1 = GameBoard.sign(targetX - pixelX);
      int i2 = GameBoard.sign(targetY - pixelY);

      pixelX += stepX * speed;
      pixelY += stepY * speed;
      moveStep += 1;
      int i3 = GameBoard.sign(targetX - pixelX);
      int i4 = GameBoard.sign(targetY - pixelY);
      if ((i3 == i1) && (i4 == i2) && (!instant)) break;
      // Snaps exactly onto the node and takes that node's supply value.
      setTile(targetX, targetY);
      supply = path[pathLength][2];
      setState(30);
      break;
    }
    case 200: 
      if ((frames > 0) && (!instant))
        updateAnimation();
      else { 
        int x = board.tileToPixelX(board.structures[actionResult][1]);
        int y = board.tileToPixelY(board.structures[actionResult][2]);

        if (isFarFromView(x, y)) {
          board.showEffect(x, y, board.scrollMargin + board.scrollMargin);
        } else {
          board.showEffect(x, y, 0);
        }

        board.targetMarker = 0;

        depleteAmmo(weaponIndex);
        weaponState[weaponIndex][2] = 1;

        int range = getRangeIndexAt(board.structures[actionResult][1], board.structures[actionResult][2]);

        int damage = getWeaponStat(weaponIndex, range);
        supply -= getWeaponCost(weaponIndex);

        // The structure is hit only when the weapon has damage at this range.
        if (damage > 0) {
          board.hitStructure(actionResult);
        }
        setState(0);
      }
      break;
    default:
      break;
    }
    return state;
  }

  private int getBonusFlag(int roll, int range)
  {
    // Called on the target with the attacker's roll: a 6 at range band 0 or below against types 5,
    // 6 or 7 returns flag 1.
    if ((roll >= 6) && (range <= 0) && ((unitType == 5) || (unitType == 7) || (unitType == 6)))
    {
      return 1;
    }
    return 0;
  }

  private int tryAbandon(int roll)
  {
    // On a roll of 1 a moving piece off side 2 allocates the next board piece as a removed side 2
    // copy of itself, asks its owner to swap the two indices, and returns flag 2.
    if ((roll == 1) && (moveType != 0) && (side != 2))
    {
      board.playSound(11);
      int j = board.pieceCount;
      board.pieceCount += 1;
      board.players[2].count++;

      board.pieces[j].initialize(tileX, tileY, unitType, direction, (byte)2, board.nextSlot());

      board.pieces[j].remove();
      board.players[side].swapPieces(board.indexOfSlot(slot), j);
      board.pieces[board.indexOfSlot(slot)].linkSlot = 0;
      return 2;
    }
    return 0;
  }

  private void applyAttackResult(int damage, int flags)
  { 
    // Bit 1 of the attacker's player timer makes every hit 999.
    if ((board.players[side].timer & 0x2) != 0) { damage = 999;
    }
    // Only a hit that leaves the target alive can make its crew abandon it, only on a roll of 1.
    if ((damage > 0) && (damage < targetUnit.hp)) {
      flags |= targetUnit.tryAbandon(GameBoard.rollDie());
    }
    targetUnit.applyDamage(damage);
    targetUnit.showDamage(damage, flags);
  }

  /**
   * Writes 11 ints then all 18 weapon-state ints; load must read them in exactly this order.
   */
  public void save(DataOutputStream out) throws Exception {
    out.writeInt(slot);
    out.writeInt(tileX);
    out.writeInt(tileY);
    out.writeInt(unitType);
    out.writeInt(direction);
    out.writeInt(baseDirection);
    out.writeInt(linkSlot);
    out.writeInt(hp);
    out.writeInt(supply);

    out.writeInt(state);
    out.writeInt(side);
    for (int i = 0; i < weaponState.length; i++)
      for (int j = 0; j < weaponState[i].length; j++)
        out.writeInt(weaponState[i][j]);
  }

  public void load(DataInputStream in) throws Exception {
    slot = in.readInt();
    tileX = in.readInt();
    tileY = in.readInt();
    // Pixels are derived from the tiles, since they are not stored.
    pixelX = board.tileToPixelX(tileX);
    pixelY = board.tileToPixelY(tileY);
    unitType = in.readInt();
    direction = in.readInt();
    baseDirection = in.readInt();

    // setType runs before hp, supply and weaponState are read, so the stored values overwrite its
    // defaults.
    setType(unitType);

    linkSlot = in.readInt();
    hp = in.readInt();
    supply = in.readInt();

    // state and side are assigned directly, without setState, so no player notification is sent.
    state = in.readInt();
    side = in.readInt();
    for (int i = 0; i < weaponState.length; i++)
      for (int j = 0; j < weaponState[i].length; j++)
        weaponState[i][j] = in.readInt();
  }

  private int rollDamage() {
    // The die is shifted by the player's kind and clamped to 1..6; 5 with kind 2 gives 6.
    int i = GameBoard.rollDie();
    i += board.players[side].getKind();
    if (i > 6)
      return 6;
    if (i < 1) {
      return 1;
    }
    return i;
  }

  private boolean isFarFromView(int x, int y) {
    // A point counts as far only when it is at least 240 away in x and at least 320 away in y from
    // the view position.
    if ((Math.abs(x - board.viewX) < 240) || (Math.abs(y - board.viewY) < 320)) {
      return false;
    }
    return true;
  }
}
