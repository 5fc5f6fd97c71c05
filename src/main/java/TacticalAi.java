/*
 * Drives the computer-controlled side: each of its pieces owns a slot that holds a mode, a target
 * tile, a counter, a target piece id and a cached path. advanceTurn scores the live pieces with
 * selectBestSlot and selects one. update then runs that piece's slot mode as a state machine: it
 * picks targets, plans routes with a bounded best-first search over openList and closedList, walks
 * the stored path, attacks, or takes a one-tile SCATTER step. saveSlot and restoreSlot keep a
 * single earlier slot state so that temporary modes, such as the reaction in onAttacked, can fall
 * back to it. saveState and loadState store slots after the superclass data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class TacticalAi extends TurnController {
	/**
	 * Last piece chosen by assignTarget, hasTarget or update. assignSlot depends on findAssignment
	 * having set it through assignTarget before it hands it to retargetSlots.
	 */
	public Piece target;
	/**
	 * Search nodes are int[5]: {x, y, cost so far, cost plus 10 times the Manhattan distance to
	 * the goal, parent index in closedList or -1}. insertOpen keeps this list sorted ascending by
	 * element 3.
	 */
	public Vector openList = new Vector(10);
	/**
	 * Expanded nodes in expansion order. buildPath relies on a successful findPath leaving the
	 * goal as the last element.
	 */
	public Vector closedList = new Vector(10);

	/**
	 * Sizes every per-slot array. count must not exceed it, because loadSlotUnits and loadState
	 * index slots from 0 to count-1.
	 */
	static final int MAX_SLOTS = 13;
	/**
	 * Piece.state value that every scan here uses to skip a piece.
	 */
	static final int STATUS_DESTROYED = 70;

	/**
	 * Every slot mode is positive because restoreSlot treats savedStates[i][0] == 0 as "nothing
	 * saved".
	 */
	final static int SLOT_MODE_DEFEND = 6;
	final static int SLOT_MODE_ADVANCE = 4;
	final static int SLOT_MODE_REGROUP = 3;
	final static int SLOT_MODE_RETARGET = 1;
	final static int SLOT_MODE_ATTACK = 2;

	/**
	 * Indexed by Piece.unitType, so every kind needs an entry.
	 */
	public static final int[] unitKindCost = new int[] {
		2,
		3,
		3,
		4,
		22,
		14,
		20,
		16,
	};
	/**
	 * True while the AI has a piece acting this turn. update moves to TURN_AWAIT_MOVE only when it
	 * is set, and resetSlot clears it.
	 */
	public boolean instruction = false;

	/**
	 * Each savedStates row stores {mode, targetX, targetY, counter, id}, the same fields that
	 * saveSlot copies.
	 */
	public TacticalAi() {
		slotModes = new int[MAX_SLOTS];
		previousModes = new int[MAX_SLOTS];
		slotCounters = new int[MAX_SLOTS];
		slotTargets = new int[MAX_SLOTS][2];
		slotIds = new int[MAX_SLOTS];
		slotPaths = new Vector[MAX_SLOTS];
		slotUnits = new Piece[MAX_SLOTS];
		savedStates = new int[MAX_SLOTS][5];
		for (int i = 0; i < MAX_SLOTS; i++) {
			slotPaths[i] = new Vector(5);
		}
	}
	public final void saveState(DataOutputStream d) throws Exception {
		super.saveState(d);
		// Restoring first means the stream holds each slot's pre-interruption values. Slots with
		// nothing saved become SLOT_MODE_ATTACK, so saving also changes the live AI state.
		for (int i = count-1; i >= 0; i--) {
			restoreSlot(i);
		}
		for (int i = 0; i < count; i++) {
			d.writeInt(slotModes[i]);
			d.writeInt(slotTargets[i][0]);
			d.writeInt(slotTargets[i][1]);
			d.writeInt(slotCounters[i]);
			d.writeInt(slotIds[i]);
			// A piece is written as its slot number and not as an array index, and loadState maps
			// it back with indexOfSlot.
			d.writeInt(slotUnits[i] != null ? slotUnits[i].slot : -1);
		}
	}

	/**
	 * Reads six ints per slot in saveState's order, so count must equal the count at save time.
	 * savedStates is not read, so every slot resumes with nothing saved.
	 */
	public final void loadState(DataInputStream s) throws Exception {
		super.loadState(s);
		int i2;
		for (int i = 0; i < count; i++) {
			slotModes[i] = s.readInt();
			slotTargets[i][0] = s.readInt();
			slotTargets[i][1] = s.readInt();
			slotCounters[i] = s.readInt();
			slotIds[i] = s.readInt();
			i2 = s.readInt();
			// On -1 the slot keeps whatever piece it already held. An unknown slot number stores
			// null.
			if (i2 < 0) {} else {
				i2 = board.indexOfSlot(i2);
				slotUnits[i] = i2 >= 0 ? board.pieces[i2] : null;
			}
		}
	}

	public final void setup(int index, int count, byte flipX, byte flipY) {
		super.setup(index, count, flipX, flipY);
		// clearSlots nulls every slotUnits entry, so it must run before loadSlotUnits fills them.
		clearSlots();
		loadSlotUnits();
	}

	/**
	 * Clears all MAX_SLOTS paths and units, but not the modes, counters or savedStates.
	 */
	private void clearSlots() {
		for (int i = 0; i < MAX_SLOTS; i++) {
			slotPaths[i].removeAllElements();
			slotUnits[i] = null;
		}
		openList.removeAllElements();
		closedList.removeAllElements();
		System.gc();
	}

	private void loadSlotUnits() {
		for (int i = 0; i < count; i++) {
			// Slot i starts as board.pieces[first + i]. swapPieces keeps the mapping right when
			// pieces change places.
			slotUnits[i] = (board.pieces[first + i]);
		}
	}

	/**
	 * Matches by identity and returns -1 when absent. selectBestSlot, hasTarget and update index
	 * arrays with the result directly, so their piece must be in a slot.
	 */
	private int slotOf(Piece p) {
		for (int i = 0; i < count; i++) {
			if (slotUnits[i] == p) {
				return i;
			}
		}
		return -1;
	}

	private void saveSlot(int i) {
		// Only the first save is kept. For example, ATTACK becomes ADVANCE through assignTarget,
		// which saves ATTACK; a later onAttacked save does nothing, so restoreSlot still returns
		// to ATTACK.
		if (savedStates[i][0] > 0) {

		} else {
			savedStates[i][0] = slotModes[i];
			savedStates[i][1] = slotTargets[i][0];
			savedStates[i][2] = slotTargets[i][1];
			savedStates[i][3] = slotCounters[i];
			savedStates[i][4] = slotIds[i];
		}
	}
	private void restoreSlot(int i) {
		int i2 = savedStates[i][0];
		if (i2 > 0) {
			slotModes[i] = i2;
			slotTargets[i][0] = savedStates[i][1];
			slotTargets[i][1] = savedStates[i][2];
			slotCounters[i] = savedStates[i][3];
			slotIds[i] = savedStates[i][4];
		} else {
			// With nothing saved, the slot falls back to ATTACK.
			slotModes[i] = SLOT_MODE_ATTACK;
		}
		// The marker is cleared on every call, so the next saveSlot records afresh.
		savedStates[i][0] = 0;
	}
	private void insertOpen(int[] n) {
		boolean done = false;
		for (int i = 0; i < openList.size(); i++) {
			int[] n2 = (int[])openList.elementAt(i);
			// The new node goes before the first node whose estimate is equal or greater. Among
			// equal estimates, the newest is expanded first.
			if (n2[3] >= n[3]) {
				openList.insertElementAt(n, i);
				done = true;
				break;
			}
		}
		if (!done) {
			openList.addElement(n);
		}
	}

	private int stepCost(int x, int y, Piece p, boolean avoidOthers) {
		// When avoidOthers is set, every tile of p's size-by-size footprint is checked. A friendly
		// piece raises the cost to 2000 but keeps scanning, while a closed tile returns 2000 at
		// once without going through scaleCost.
		int cost = board.terrainCost(p, x, y, false);
		if (avoidOthers) {
			for (int i = p.size-1; i >= 0; i--) {
				for (int j = p.size-1; j >= 0; j--) {
					Piece p2 = board.getPieceAt(x+i, y+j);
					if (p2 != null && p2 != p && p2.side == p.side) {
						cost = 2000;
					}
					if (!board.isPassable(board.tileAt(x+i, y+j))) {
						// Only moveType 2 may cross tiles that are not open.
						if (p.moveType != 2) {
							return 2000;
						}
					}
				}
			}
		}
		return GameBoard.scaleCost(p, cost);
	}

	private static int[] findNode(Vector list, int x, int y) {
		// Scans from the end and returns the last matching node, or null.
		int i = list.size()-1;
		while (i >= 0) {
			int[] n = (int[])list.elementAt(i);
			if (n[0] == x && n[1] == y) {
				return n;
			}
			i--;
		}
		return null;
	}

	private boolean hasBetterNode(Vector list, int x, int y, int cost) {
		int[] n = findNode(list, x, y);
		if (n == null) {
			return false;
		}
		// True when a node for the tile already costs no more, and findPath then skips the
		// neighbour.
		return n[2] <= cost;
	}

	/**
	 * Only the four even direction indices 6, 4, 2 and 0 are expanded. Example: going from (0,0)
	 * toward (3,1), a step to (1,0) that costs 10 gets estimate 10 + (2 + 1) * 10 = 40. On success
	 * the lists stay filled for buildPath; on failure both are cleared.
	 */
	private boolean findPath(int x, int y, int dstX, int dstY, Piece p, boolean avoidObstacles) {
		int[] n = new int[5];
		n[0] = x;
		n[1] = y;
		n[3] = 0;
		n[2] = 0;
		n[4] = -1;
		openList.removeAllElements();
		closedList.removeAllElements();
		insertOpen(n);
		int iterations = 0;
		while (openList.size() > 0) {
			n = (int[])openList.elementAt(0);
			openList.removeElement(n);
			iterations++;
			// The search gives up after 200 expansions, so long or blocked routes fail instead of
			// scanning the whole board.
			if (iterations > 200) {
				closedList.removeAllElements();
				openList.removeAllElements();
				return false;
			}
			if (n[0] == dstX && n[1] == dstY) {
				closedList.addElement(n);
				return true;
			}
			for (int i = 6; i >= 0; i -= 2) {
				int x2 = n[0] + Piece.directionVectors[i][0];
				int y2 = n[1] + Piece.directionVectors[i][1];
				int cost = n[2] + stepCost(x2, y2, p, avoidObstacles);
				// A single step costing 250 or more is treated as blocked.
				if (cost - n[2] >= 250) {
				} else if (hasBetterNode(openList, x2, y2, cost)) {
				} else if (hasBetterNode(closedList, x2, y2, cost)) {
				} else {
					int[] n2 = new int[5];
					n2[0] = x2;
					n2[1] = y2;
					n2[2] = cost;
					n2[3] = cost + (Math.abs(x2-dstX) + Math.abs(y2-dstY)) * 10;
					// Equals the index that n will get when it is appended at the end of this
					// expansion, so children point to their parent.
					n2[4] = closedList.size();
					int[] n3 = findNode(openList, x2, y2);
					// Replaces a costlier open entry for the same tile instead of keeping
					// duplicates.
					if (n3 != null) {
						if (n3[2] <= cost) {
							continue;
						}
						openList.removeElement(n3);
					}
					insertOpen(n2);
				}
			}
			closedList.addElement(n);
		}
		closedList.removeAllElements();
		openList.removeAllElements();
		return false;
	}

	// walks the parent links back from the last closed node; the start node is dropped
	private void buildPath(Vector path) {
		// Needs findPath to have returned true. For start, A, B (goal) the path becomes [B, A]:
		// goal first, with the next step last.
		int k = closedList.size() - 1;
		int[] n;
		do {
			n = (int[])closedList.elementAt(k);
			path.addElement(n);
		} while ((k = n[4]) != -1);
		path.removeElementAt(path.size()-1);
	}

	/**
	 * pp is the piece that found p. ATTACK slots always take p, while ADVANCE and RETARGET slots
	 * take it only when within 36864 of pp. Every slot below count must hold a piece.
	 */
	private void retargetSlots(Piece pp, Piece p) {
		for (int i = 0; i < count; i++) {
			Piece piece = slotUnits[i];
			if (piece.state != STATUS_DESTROYED) {
				int slotMode = slotModes[i];
				if (slotMode == SLOT_MODE_ATTACK) {
					assignTarget(p, i);
				} else if (slotMode == SLOT_MODE_ADVANCE || slotMode == SLOT_MODE_RETARGET) {
					if (pp.getMinDistance(piece) <= 36864) {
						assignTarget(p, i);
					}
				}
			}
		}
	}
	/**
	 * Takes the first match in index order, not the nearest. Group 2 pieces open to close combat
	 * come first, then any opponent that canAttack accepts.
	 */
	private boolean findAssignment(Piece piece, int index) {
		TurnController player = board.players[2];
		for (int i = player.first; i < player.first + player.count; i++) {
			Piece p3 = board.pieces[i];
			if (findCloseCombatWeapon(piece, p3) >= 0) {
				assignTarget(p3, index);

				return true;
			}
		}
		player = getOpponent();
		for (int i = player.first; i < player.first + player.count; i++) {
			Piece p3 = board.pieces[i];
			if (canAttack(piece, p3)) {
				assignTarget(p3, index);

				return true;
			}
		}
		return false;
	}

	private Piece nearestTarget(TurnController group, Piece src) {
		int best = -1;
		int bestDist = 100000;
		for (int i = group.first; i < group.first + group.count; i++) {
			Piece p2 = board.pieces[i];
			int d;
			// Skips destroyed pieces, side 2 pieces that have moved, and pieces src cannot reach.
			// Strict < keeps the lowest index on ties.
			if (p2.state != STATUS_DESTROYED && (p2.side != 2 || !p2.hasMoved) && src.canReachTarget(p2)
				&& (d = src.getMinDistance(p2)) < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		if (best >= 0) {
			return board.pieces[best];
		}
		return null;
	}

	private Piece findTarget(Piece src) {
		Piece p2;
		// moveType 0 prefers a linkable group 2 piece over the nearest opponent.
		if (src.moveType == 0 && (p2 = nearestTarget(board.players[2], src)) != null && findCloseCombatWeapon(src, p2) >= 0) {
			return p2;
		}
		// The nearest opponent is returned even when no weapon reaches it yet.
		return nearestTarget(getOpponent(), src);
	}

	public final void onAttacked(Piece target, Piece attacker) {
		int slot = slotOf(target);
		if (slot >= 0) {
			int mode = slotModes[slot];
			// SCATTER, ENGAGE and EVADE are not listed, so a piece in those modes ignores the
			// attack. Every other mode saves the slot and then chases the attacker by its slot
			// number.
			switch (mode) {
				case SLOT_MODE_ATTACK:
				case SLOT_MODE_MANEUVER:
				case SLOT_MODE_DEFEND:
				case SLOT_MODE_RETARGET:
				case SLOT_MODE_ADVANCE:
				case SLOT_MODE_REGROUP:
				case SLOT_MODE_REPOSITION:
				case SLOT_MODE_PRIORITY:
				saveSlot(slot);
				slotModes[slot] = SLOT_MODE_REPOSITION;
				slotIds[slot] = attacker.slot;
				break;
			}
		}
	}

	private void assignTarget(Piece p, int index) {
		saveSlot(index);
		slotModes[index] = SLOT_MODE_ADVANCE;
		// Stores the target's tile at this moment. Clearing the path makes update plan a new route
		// to it.
		slotTargets[index][0] = p.tileX;
		slotTargets[index][1] = p.tileY;
		slotIds[index] = p.slot;
		this.target = p;
		slotPaths[index].removeAllElements();
	}

	private void resetSlot(int index) {
		// Zero supply takes the piece out of selectBestSlot.
		slotUnits[index].state = 0;
		slotUnits[index].supply = 0;
		selected = -1;
		board.clearHighlights();
		// MANEUVER uses its counter as a countdown, so the reset keeps it.
		if (slotModes[index] != SLOT_MODE_MANEUVER) {
			slotCounters[index] = 0;
		}
		state = TURN_LOCAL;
		instruction = false;
		board.clearHighlights();
	}

	private int scoreCandidate(Piece src, Piece cand) {
		int score = 0;

		// Damage raises the score: a candidate at half its starting hp adds 16 - 8 = 8, and one at
		// full supply adds 16.
		score += 16 - (cand.hp << 4) / Piece.startHpByType[cand.unitType];
		score += (cand.supply << 4) / cand.maxSupply();

		if (src.moveType == 0 && cand.side == 2) {
			// A group 2 candidate for a moveType 0 source adds 96. A unitKindCost of 14 adds 56,
			// and the ranged weapon stat counts times 16.
			score += 24 << 2;
		}
		score += unitKindCost[cand.unitType] << 2;
		int weapon;
		if ((weapon = findRangedWeapon(src, cand)) >= 0) {
			score += src.getWeaponStat(weapon, src.getRangeIndex(cand))<<4;
		}
		return score;
	}

	private Piece pickBestTarget(Piece src) {
		// Holds at most five candidates. Group 2 pieces are added first, so they can crowd
		// opponents out of the list.
		Piece[] candidates = new Piece[5];
		int candCount = 0;
		if (src.moveType == 0) {
			TurnController ally = board.players[2];
			for (int i = ally.first; i < ally.first + ally.count; i++) {
				Piece p2 = board.pieces[i];
				if (p2.state != STATUS_DESTROYED) {
					if (!p2.hasMoved) {
						if (src.getWeaponType(findCloseCombatWeapon(src, p2)) == 18) {
							if (candCount < 5) {
								candidates[candCount++] = p2;
								continue;
							}
						}
					}
				}
			}
		}
		final TurnController player = getOpponent();
		for (int i = player.first; i < player.first + player.count; i++) {
			Piece p2 = board.pieces[i];
			if (p2.state != STATUS_DESTROYED && findWeapon(src, p2) >= 0) {
				if (candCount < 5) {
					candidates[candCount++] = p2;
				}
			}
		}
		int best = -1;
		int bestScore = -100000;
		for (int i = 0; i < candCount; i++) {
			int score = scoreCandidate(src, candidates[i]);
			// Strict > keeps the earlier candidate on ties, and null is returned when the list is
			// empty.
			if (score > bestScore) {
				best = i;
				bestScore = score;
			}
		}
		if (best < 0) {
			return null;
		}
		return candidates[best];
	}

	private void assignSlot(Piece p, int index) {
		// A counter of 1 means the slot already got an assignment, so the second call ends the
		// action instead of retargeting.
		if (slotCounters[index] == 1) {
			resetSlot(index);
		} else {
			if (findAssignment(p, index)) {
				slotCounters[index] = 1;
				if (board.phase > 1) {
					retargetSlots(p, target);
				}
			} else {
				resetSlot(index);
			}
		}
	}

	/**
	 * Returns an index into board.pieces, not a slot number. Pieces with zero supply are skipped,
	 * and the starting score of -5 admits any total above it.
	 */
	private int selectBestSlot() {
		int score = -5;
		int best = -1;
		for (int i = first; i < first + count; i++) {
			Piece p = board.pieces[i];
			if (p.state == STATUS_DESTROYED) {
				continue;
			}
			if (p.supply > 0) {
				int s2 = 0;
				switch (slotModes[slotOf(p)]) {
					case SLOT_MODE_RETARGET:
					case SLOT_MODE_MANEUVER:
					case SLOT_MODE_DEFEND:
					case SLOT_MODE_PRIORITY:
					break;
					case SLOT_MODE_REPOSITION:
					// REPOSITION adds 32; RETARGET, MANEUVER, DEFEND and PRIORITY add 0; every
					// other mode adds 16.
					s2 += 64 >> 1;
					break;
					default:
					s2 += 64 >> 2;
					break;
				}
				s2 += 16 - (p.hp << 4) / Piece.startHpByType[p.unitType];
				// prefers proximity to enemies
				TurnController player = getOpponent();
				int maxDist = 0;
				for (int i2 = player.first; i2 < player.first + player.count; i2++) {
					Piece p2 = board.pieces[i2];
					if (p2.state != STATUS_DESTROYED) {
						int i3 = p.getMinDistance(p2);
						if (i3 > maxDist) {
							maxDist = i3;
						}
					}
				}
				for (int i2 = player.first; i2 < player.first + player.count; i2++) {
					Piece p2 = board.pieces[i2];
					if (p2.state != STATUS_DESTROYED) {
						int i3 = p.getMinDistance(p2);
						// Each live opponent adds up to 16, scaled by its distance against the
						// farthest one, which adds 0. It adds 16 more if reachable and 32 more if
						// hittable. Example: a full-hp REPOSITION piece, one reachable and
						// hittable opponent, unitKindCost 3 and a random roll of 1 give 32 + 0 + 0
						// + 16 + 32 + 12 + 16 = 108.
						s2 += 16 - (i3 << 4) / maxDist;
						if (p.canReachTarget(p2)) {
							s2 += 64 >> 2;
						}
						if (p.canHit(p2)) {
							s2 += 64 >> 1;
						}
					}
				}
				s2 += unitKindCost[p.unitType] << 2;
				if (p.moveType == 0) {
					TurnController allies = board.players[2];
					for (int i2 = allies.first; i2 < allies.first + allies.count; i2++) {
						Piece p2 = board.pieces[i2];
						if (p2.state != STATUS_DESTROYED) {
							if (!p2.hasMoved) {
								if (p.canReachTarget(p2)) {
									s2 += 64 >> 1;
								}
							}
						}
					}
				}
				// Adds 0, 16 or 32, so close scores can swap between turns.
				s2 += GameBoard.randomInt(3) << 4;

				if (s2 > score) {
					score = s2;
					best = i;
				}
			}
		}
		return best;
	}

	private boolean tryFireAtStructure(Piece src) {
		int weapon = -1;
		// The loop keeps overwriting weapon, so the highest-index ready weapon with
		// weaponState[i][1] == 0 is used.
		for (int i = 0; i < src.primaryCount; i++) {
			if (src.isWeaponReady(i)) {
				if (src.weaponState[i][1] == 0) {
					weapon = i;
				}
			}
		}
		if (weapon >= 0) {
			int structureIndex = -1;
			int structureDist = 100000;
			// This finds the nearest standing structure whose [4] is zero. Scanning downward with
			// strict < keeps the highest index on ties.
			for (int i = board.structures.length-1; i >= 0; i--) {
				int px = board.structures[i][1];
				int py = board.structures[i][2];
				int d;
				if ((d = src.getMinDistanceTo(board.tileToPixelX(px), board.tileToPixelY(py))) < structureDist) {
					if (board.isUsableTile(i) && board.structures[i][4] == 0
						&& src.canMoveTo(board.structures[i][1], board.structures[i][2])) {
						structureDist = d;
						structureIndex = i;
					}
				}
			}
			// Fires and commits the move only when a qualifying structure was found; otherwise
			// false tells the caller to try something else.
			if (structureIndex >= 0) {
				src.fireAtStructure(weapon, structureIndex);
				commitMove();
				return true;
			}
		}
		return false;
	}

	public final void swapPieces(int src, int dst) {
		Piece p1 = board.pieces[src];
		Piece p2 = board.pieces[dst];
		// the slot now refers to the replacement piece
		int slot = slotOf(p1);
		slotUnits[slot] = p2;
		super.swapPieces(src, dst);
	}

	public final int advanceTurn() {
		super.advanceTurn();
		// Sets the board delay and the active state before choosing, and returns -1 when no piece
		// qualifies.
		board.aiDelay = 42;
		state = TURN_ACTIVE;
		selected = selectBestSlot();
		if (selected >= 0) {
			instruction = true;
			selectPiece(selected);
		}
		return selected;
	}

	public final boolean hasTarget() {
		if (!instruction) {
			return false;
		}
		Piece p = board.pieces[selected];
		int slot = slotOf(p);
		int mode = slotModes[slot];
		// SCATTER and REGROUP slots report no target. Other modes store the nearest target when
		// findWeapon can reach it.
		if (mode != SLOT_MODE_SCATTER && mode != SLOT_MODE_REGROUP) {
			Piece p2 = findTarget(p);
			if (p2 != null && findWeapon(p, p2) >= 0) {
				this.target = p2;
				return true;
			}
			return false;
		}
		return false;
	}

	private static int totalWeaponCost(Piece p) {
		int result = 0;
		for (int i = 0; i < p.primaryCount; i++) {
			// Only primary weapons with weaponState[i][2] == 0 count. ENGAGE uses the sum as the
			// minimum tile value for a step.
			if (p.weaponState[i][2] == 0) {
				result += p.getWeaponCost(i);
			}

		}
		return result;
	}
	/**
	 * Returns a weapon index from findRangedWeapon if one exists, otherwise a close-combat weapon,
	 * or -1. attack() takes the result as a weapon.
	 */
	private int findWeapon(Piece src, Piece dst) {
		int weapon;
		if ((weapon = findRangedWeapon(src, dst)) >= 0) {
			return weapon;
		}
		return findCloseCombatWeapon(src, dst);
	}
	private int findCloseCombatWeapon(Piece src, Piece dst) {
		// The destroyed and moved checks come before any weapon lookup, so either one rejects dst
		// outright.
		if (dst.state == STATUS_DESTROYED) {
			return -1;
		}
		if (dst.hasMoved) {
			return -1;
		}
		final int weapon = src.findWeaponFor(dst);
		if (!src.isWeaponReady(weapon)) {
			return -1;
		}
		if (weapon < 0) {
			return -1;
		}
		final int weaponType = src.getWeaponType(weapon);
		// Weapon types 17 and 15 are allowed only for a healthier source, or once phase is above 0.
		if (weaponType == 17 || weaponType == 15) {
			if (src.hp > dst.hp || board.phase > 0) {
				return weapon;
			} else {
				return -1;
			}
		}
		return weapon;
	}
	private boolean canAttack(Piece src, Piece dst) {
		if (src.state != STATUS_DESTROYED && dst.state != STATUS_DESTROYED) {
			// Being inside dst's reach counts as well as reaching it. Close combat only counts
			// once phase is above 0.
			boolean result = src.canHit(dst) || dst.canHit(src);
			if (!result) {
				if (board.phase > 0) {
					result = findCloseCombatWeapon(src, dst) >= 0;
				}
			}
			return result;
		}
		return false;
	}
	private static int findRangedWeapon(Piece src, Piece dst) {
		if (dst.state == STATUS_DESTROYED) {
			return -1;
		}
		if (dst.hasMoved) {
			return -1;
		}
		// Side 2 pieces never yield an index here. The first ready weapon with positive value
		// toward dst wins.
		if (dst.side != 2) {
			if (src.canHit(dst)) {
				for (int i = 0; i < src.primaryCount; i++) {
					if (src.isWeaponReady(i)) {
						if (src.getWeaponStat(i, src.getRangeIndex(dst)) > 0) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}
	public final void update() {
		// In the local and active states the superclass runs first. The state then switches to
		// TURN_AWAIT_MOVE only if a piece was chosen.
		if (state == TURN_LOCAL || state == TURN_ACTIVE) {
			super.update();
			if (instruction) {
				state = TURN_AWAIT_MOVE;
			}
			return;
		}
		if (state != TURN_AWAIT_MOVE) {
			super.update();
			return;
		}
		// execute the selected slot
		if (selected < 0) {
			// With no selection, the AI falls back to the next movable piece, or ends the action
			// when none is left.
			selected = findNextMovable(selected);
			board.idleTicks = 0;
			if (selected < 0) {
				state = TURN_LOCAL;
				instruction = false;
				board.clearHighlights();
				return;
			}
			selectPiece(selected);
		}
		final Piece p = board.pieces[selected];
		if (p.state == STATUS_DESTROYED) {
			state = TURN_LOCAL;
			instruction = false;
			selected = -1;
			board.clearHighlights();
			return;
		}
		// Each update call performs at most one step for the selected piece.
		board.showEffect(p.pixelX, p.pixelY, 32);
		int col = p.tileX;
		int row = p.tileY;

		if (fastForward) {
			board.showEffect(p.pixelX, p.pixelY, 32);
		}
		int slot = slotOf(p);
		board.focusPiece(selected);
		final TurnController player = getOpponent();
		switch (slotModes[slot]) {
			case SLOT_MODE_RETARGET:
			case SLOT_MODE_PRIORITY: {
					assignSlot(p, slot);
					break;
				}
			case SLOT_MODE_ATTACK: {
					target = findTarget(p);
					if (target == null) {
						resetSlot(slot);
						return;
					}
					// A counter above 0 means this piece already had its try, including after a
					// SCATTER step returns here, so the action ends.
					if (slotCounters[slot] > 0) {
						slotCounters[slot] = 0;
						resetSlot(slot);
						return;
					}
					if (!canAttack(p, target)) {
						int[][] freeCells = new int[4][2];
						int k = 0;
						// Collects the existing orthogonal neighbours that fit the piece and picks
						// one at random as a one-step SCATTER target.
						for (int i = 6; i >= 0; i -= 2) {
							final int x2 = col + Piece.directionVectors[i][0];
							final int y2 = row + Piece.directionVectors[i][1];
							if (board.tileValue(x2, y2) == -1) {
							} else {
								if (!canFit(p, x2, y2)) {
								} else {
									freeCells[k][0] = x2;
									freeCells[k][1] = y2;
									k++;
								}
							}
						}
						if (k > 0) {
							int pick = GameBoard.randomInt(k);
							previousModes[slot] = SLOT_MODE_ATTACK;
							slotTargets[slot][0] = freeCells[pick][0];
							slotTargets[slot][1] = freeCells[pick][1];
							slotCounters[slot] = 1;
							slotModes[slot] = SLOT_MODE_SCATTER;
						} else {
							resetSlot(slot);
						}
					} else {
						slotCounters[slot] = 1;
						assignTarget(target, slot);
						if (board.phase > 1) {
							retargetSlots(p, target);
						}
					}
					break;
				}
			case SLOT_MODE_REGROUP:
			case SLOT_MODE_ADVANCE:
			case SLOT_MODE_REPOSITION: {
					// A REPOSITION slot with no path chases the piece stored in slotIds. If that
					// piece is gone, the slot restores its saved state.
					if (slotModes[slot] == SLOT_MODE_REPOSITION && slotPaths[slot].size() <= 0) {
						int index = board.indexOfSlot(slotIds[slot]);
						if (index < 0) {
							restoreSlot(slot);
							break;
						} else {
							target = board.pieces[index];
						}
						slotPaths[slot].removeAllElements();
						slotTargets[slot][0] = target.tileX;
						slotTargets[slot][1] = target.tileY;
					} else {
						target = findTarget(p);
					}
					// A reachable target switches the slot to ENGAGE. REGROUP never does, so it
					// keeps walking its path.
					if (slotModes[slot] != SLOT_MODE_REGROUP && target != null && findWeapon(p, target) >= 0) {
						saveSlot(slot);
						slotIds[slot] = target.slot;
						if (board.phase > 1) {
							retargetSlots(p, target);
						}
						slotModes[slot] = SLOT_MODE_ENGAGE;
						break;
					}

					if (slotPaths[slot].size() <= 0) {
						// The first route ignores other pieces. This call only plans, and the next
						// update call moves.
						boolean result = findPath(col, row, slotTargets[slot][0], slotTargets[slot][1], p, false);
						if (!result) {
							restoreSlot(slot);
							resetSlot(slot);
							break;
						}
						buildPath(slotPaths[slot]);
						// A path of at most one node means the goal is adjacent or already
						// reached. Without a usable weapon, the slot then saves its state and
						// evades.
						if (slotPaths[slot].size() <= 1) {
							if (slotModes[slot] != SLOT_MODE_REPOSITION) {
								restoreSlot(slot);
							}
							if (target == null || findWeapon(p, target) < 0) {
								saveSlot(slot);
								slotModes[slot] = SLOT_MODE_EVADE;
							}
							closedList.removeAllElements();
						}
						break;
					}

					// follow the stored path, taking the farthest usable node within reach
					int maxPathLength = 8;
					boolean result = false;
					int pathOffset;
					if ((pathOffset = slotPaths[slot].size() - 1) + 1 < maxPathLength) {
						maxPathLength = pathOffset + 1;
					}
					int[] n = null;
					int[] n2 = null;
					int k = slotPaths[slot].size();
					// Looks at up to 8 nodes, starting from the next step. The last fitting node
					// seen is the farthest along the path. Example: with 12 nodes, indices 11 down
					// to 4 are checked; if 4 fits, pathOffset is 4.
					for (int i = 0; i < maxPathLength; i++) {
						n2 = (int[])slotPaths[slot].elementAt(k-1-i);
						if (board.tileValue(n2[0], n2[1]) == -1) {
							continue;
						}
						if (!canFit(p, n2[0], n2[1])) {
							continue;
						}
						n = n2;
						pathOffset = k-1-i;
						result = true;
					}
					if (!result) {
						// No nearby node fits, so the route is searched again while avoiding
						// friendly pieces and closed tiles. Failing that, the piece fires at a
						// structure or ends the action.
						if (!findPath(col, row, slotTargets[slot][0], slotTargets[slot][1], p, true)) {
							if (tryFireAtStructure(p)) {
								break;
							}
							resetSlot(slot);
							break;
						}
						slotPaths[slot].removeAllElements();
						buildPath(slotPaths[slot]);
						if (slotPaths[slot].size() <= 1) {
							restoreSlot(slot);
							closedList.removeAllElements();
							resetSlot(slot);
							break;
						}
						n = (int[])slotPaths[slot].elementAt(slotPaths[slot].size()-1);
						result = false;
						board.computePath(n[0], n[1]);
						// Only checks that the first node of the new route is reachable; the move
						// happens on a later call.
						if (board.pathEnd >= 0 && canFit(p, n[0], n[1])) {
							result = true;
						}
						if (!result) {
							resetSlot(slot);
						}
						break;
					}
					board.computePath(n[0], n[1]);
					if (board.pathEnd > 0) {
						p.setPath(0, board.pathNodes, board.pathEnd);
						commitMove();
						// Drops the reached node and everything before it. In the example, 12 - 4
						// = 8 nodes go, leaving indices 0 to 3.
						k = slotPaths[slot].size() - pathOffset;
						for (int i = 0; i < k; i++) {
							slotPaths[slot].removeElementAt(slotPaths[slot].size()-1);
						}
					} else {
						resetSlot(slot);
					}
					break;
				}
			case SLOT_MODE_MANEUVER: {
					// The counter counts down each call, and at zero the slot returns to its
					// previous mode.
					if (--slotCounters[slot] <= 0) {
						slotModes[slot] = previousModes[slot];
						break;
					}
					if (!findAssignment(p, slot)) {
						resetSlot(slot);
						break;
					}
					if (board.phase > 0) {
						retargetSlots(p, target);
					}
					break;
				}
			case SLOT_MODE_DEFEND: {
					// The break only leaves the loop. assignSlot runs whether or not the opponent
					// with the stored slot number was found.
					for (int i = player.first; i < (player.first + player.count); i++) {
						Piece p2 = board.pieces[i];
						if (p2.slot != slotIds[slot]) {
						} else {
							slotModes[slot] = previousModes[slot];
							break;
						}
					}
					assignSlot(p, slot);
					break;
				}
			case SLOT_MODE_SCATTER: {
					int tx = slotTargets[slot][0];
					int ty = slotTargets[slot][1];
					// Recomputes reachable tiles from p before asking for the path to the stored
					// tile.
					if (selected >= 0) {
						board.clearHighlights();
						board.computePaths(p);
					}
					board.computePath(tx, ty);
					// The mode stays SCATTER after a move. It falls back to previousModes only
					// when no path with pathEnd above 0 exists.
					if (board.pathEnd > 0) {
						p.setPath(0, board.pathNodes, board.pathEnd);
						commitMove();
						break;
					}
					slotModes[slot] = previousModes[slot];
					break;
				}
			case SLOT_MODE_ENGAGE: {
					target = null;
					// Before phase 2 the slot keeps its stored target by slot number; from phase 2
					// on it picks afresh with pickBestTarget.
					if (board.phase < 2) {
						int i2 = board.indexOfSlot(slotIds[slot]);
						if (i2 < 0) {
						} else {
							target = board.pieces[i2];
							if (target.state == STATUS_DESTROYED) {
								target = null;
							}
						}
					} else {
						target = pickBestTarget(p);
					}
					if (target != null) {
						if (p.moveType == 0 || board.phase > 1) {
							// The piece only steps when the distance divided by 1024 exceeds 2.
							// The chosen cell must be closer to the target, fit the piece, and
							// have a tile value of at least totalWeaponCost(p).
							if (p.getMinDistance(target) / 1024 > 2) {
								int dir = -1;
								int dist = target.getMinDistance(p);
								// This scans every even index of Piece.directionVectors, not only the
								// four used by findPath.
								for (int i = Piece.directionVectors.length-2; i >= 0; i -= 2) {
									final int tx = col + Piece.directionVectors[i][0];
									final int ty = row + Piece.directionVectors[i][1];
									int d2 = target.getMinDistanceTo(board.tileToPixelX(tx), board.tileToPixelY(ty));
									if (d2 >= dist) {
									} else if (board.tileValue(tx, ty) < totalWeaponCost(p)) {
									} else {
										if (!canFit(p, tx, ty)) {
										} else {
											dist = d2;
											dir = i;
											slotTargets[slot][0] = tx;
											slotTargets[slot][1] = ty;
										}
									}
								}
								// A chosen step hands off to SCATTER, which returns here
								// afterwards, so the attack is skipped this call.
								if (dir >= 0) {
									previousModes[slot] = SLOT_MODE_ENGAGE;
									slotModes[slot] = SLOT_MODE_SCATTER;
								}
							}
						}
					}
					if (slotModes[slot] != SLOT_MODE_ENGAGE) {
					} else {
						if (target != null) {
							int weapon;
							if ((weapon = findWeapon(p, target)) >= 0 && target.state != STATUS_DESTROYED) {
								slotPaths[slot].removeAllElements();
								attack(weapon, target);
								commitMove();
								break;
							}
							// A target with no usable weapon makes the piece fire at a structure,
							// or restore its saved state if that fails.
							if (!tryFireAtStructure(p)) {
								restoreSlot(slot);
							}
							break;
						}
						restoreSlot(slot);
					}
					break;
				}
			case SLOT_MODE_EVADE: {
					// bestDist starts at 0, so any neighbour with a positive distance can win.
					int bestDist = 0;
					int bestIndex = -1;
					target = findTarget(p);
					if (target == null) {
						restoreSlot(slot);
						break;
					}
					// The piece evades only when the target is within 36864 and cannot be reached
					// by findWeapon. It steps to the fitting neighbour farthest from the
					// target.
					if (target.getMinDistance(p) < 36864 && findWeapon(p, target) < 0) {
						for (int i = 6; i >= 0; i -= 2) {
							int tx = col + Piece.directionVectors[i][0];
							int ty = row + Piece.directionVectors[i][1];
							int d2 = target.getMinDistanceTo(board.tileToPixelX(tx), board.tileToPixelY(ty));
							if (d2 > bestDist) {
								if (board.tileValue(tx, ty) == -1) {
								} else {
									if (!canFit(p, tx, ty)) {
									} else {
										bestDist = d2;
										bestIndex = i;
									}
								}
							}
						}
						if (bestIndex < 0) {
							restoreSlot(slot);
							resetSlot(slot);
							break;
						}
						previousModes[slot] = SLOT_MODE_EVADE;
						slotTargets[slot][0] = col + Piece.directionVectors[bestIndex][0];
						slotTargets[slot][1] = row + Piece.directionVectors[bestIndex][1];
						slotModes[slot] = SLOT_MODE_SCATTER;
						break;
					}
					restoreSlot(slot);
					break;
				}
			default:
				break;
		}
	}

	public final void stopFastForward() {
	}

	public final void onKey(short key) {
		// Bit 0x40 turns fast-forward on; nothing here turns it off.
		if (!fastForward && (key&0x40) != 0) {
			fastForward = true;
		}
	}

	/**
	 * Turn states read by update: local play, AI activity, and a slot waiting to act.
	 */
	static final int TURN_LOCAL = 10;
	static final int TURN_ACTIVE = 20;
	static final int TURN_AWAIT_MOVE = 107;
	/**
	 * Parallel per-slot arrays, all indexed by slot number from 0 to count-1.
	 */
	public Piece[] slotUnits;
	public int[] slotModes;
	public int[] previousModes;
	public int[] slotCounters;
	public int[][] slotTargets;
	public int[] slotIds;
	public Vector[] slotPaths;
	public int[][] savedStates;

	public final int getKind() {
		// Returns 0 when autoPlay is set or phase is nonzero, and -1 otherwise.
		if (board.autoPlay) {
			return 0;
		}
		if (board.phase != 0) {
			return 0;
		}
		return -1;
	}
	/**
	 * Modes declared apart from the others; they are also positive and distinct, as restoreSlot
	 * needs.
	 */
	private final static int SLOT_MODE_SCATTER = 8;
	private static final int SLOT_MODE_MANEUVER = 5;
	private static final int SLOT_MODE_ENGAGE = 9;
	private static final int SLOT_MODE_EVADE = 11;
	private static final int SLOT_MODE_REPOSITION = 13;
	private static final int SLOT_MODE_PRIORITY = 14;
}
