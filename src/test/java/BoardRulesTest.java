/*
 * Checks the reach flood and the path walk on small hand-built maps, the footprint rule for a
 * size-2 piece, the 15-step cap for a piece that ignores terrain, what the shipped level contains,
 * and that a hit reads the weapon in the fired slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The board's map, reach and paths, and the shipped level. */
public class BoardRulesTest {

	@Test
	public void reachRespectsSupplyTerrainStructuresAndPieces() throws Exception {
		// A 9 by 2 map: forest at (1, 0), water at (0, 1), a two-hit structure at (3, 0), the
		// player's piece at (0, 0) and an enemy at (5, 1).
		GameBoard b = Fixture.board(new String[] { ".f.......", "~........" },
				new int[][] { { 0, 3, 0, 2, 0 } }, new int[][] { { 0, 0, 0, 0 }, { 5, 1, 0, 1 } });
		// Supply 7 at the start, 5 after the forest; water, the structure and the enemy are
		// unreachable, (4, 0) is reached with 0 left so (5, 0) is not, and x = 9 is off the map.
		assertEquals(7, b.tileValue(0, 0));
		assertEquals(5, b.tileValue(1, 0));
		assertEquals(-1, b.tileValue(0, 1));
		assertEquals(-1, b.tileValue(3, 0));
		assertEquals(-1, b.tileValue(5, 1));
		assertEquals(0, b.tileValue(4, 0));
		assertEquals(-1, b.tileValue(5, 0));
		assertEquals(-1, b.tileValue(9, 0));

		// The structure forces a six-step detour through the second row: 7, then 5 after the
		// forest, then 1 less per plain tile down to 0 at the goal.
		b.computePath(4, 0);
		assertEquals(6, b.pathEnd);
		assertEquals(4, b.pathNodes[0][0]);
		assertEquals(0, b.pathNodes[0][2]);
		assertEquals(0, b.pathNodes[6][0]);
		assertEquals(7, b.pathNodes[6][2]);
		for (int i = 0; i < b.pathEnd; i++) {
			int dx = b.pathNodes[i][0] - b.pathNodes[i + 1][0];
			int dy = b.pathNodes[i][1] - b.pathNodes[i + 1][1];
			assertEquals(1, dx * dx + dy * dy);
			assertTrue(b.pathNodes[i][2] < b.pathNodes[i + 1][2]);
		}
		b.computePath(0, 1);
		assertEquals(-1, b.pathEnd);

		// One hit leaves the structure standing; the second fells it, and (3, 0) is then reached
		// along the top row with 7, 5, 4, 3.
		b.hitStructure(0);
		b.focusPiece(0);
		assertEquals(-1, b.tileValue(3, 0));
		b.hitStructure(0);
		b.focusPiece(0);
		assertEquals(3, b.tileValue(3, 0));
	}

	@Test
	public void aLargeUnitNeedsRoomForItsFootprintAndAFlyerCrossesWaterUpToFifteenSteps() throws Exception {
		GameBoard b = Fixture.board(new String[] { "...~................", "....................",
				"...................." }, new int[0][], new int[][] { { 0, 0, 4, 0 }, { 0, 2, 0, 1 } });
		// The size-2 piece has 10: at (2, 0) it would cover the water at (3, 0), at (0, 1) the
		// enemy at (0, 2), and at (4, 2) it would hang off the bottom edge.
		assertEquals(9, b.tileValue(1, 0));
		assertEquals(-1, b.tileValue(2, 0));
		assertEquals(-1, b.tileValue(0, 1));
		assertEquals(5, b.tileValue(4, 1));
		assertEquals(-1, b.tileValue(4, 2));

		// As type 6 it pays 1 even on water, so 18 supply gives 15 after three steps, and the
		// 15-step cap stops it at x = 15 with 3 left.
		b.pieces[0].initialize(0, 0, 6, 0, (byte)0, (byte)1);
		b.focusPiece(0);
		assertEquals(15, b.tileValue(3, 0));
		assertEquals(3, b.tileValue(15, 0));
		assertEquals(-1, b.tileValue(16, 0));
	}

	@Test
	public void theShippedLevelLoadsBothSidesAndValidComputerOrders() throws Exception {
		Emulator.start();
		GameBoard b = new GameBoard();
		b.newGame();
		assertTrue(b.mapWidth * b.tileWidth > b.getWidth() && b.mapHeight * b.tileHeight > b.getHeight());
		assertTrue(b.structures.length > 0);
		for (int side = 0; side < 2; side++) {
			TurnController player = b.players[side];
			boolean small = false, large = false;
			for (int i = player.first; i < player.first + player.count; i++) {
				assertEquals(side, b.pieces[i].side);
				small |= b.pieces[i].size == 1;
				large |= b.pieces[i].size == 2;
			}
			assertTrue(small && large);
		}
		assertEquals(1, b.players[2].count);
		assertEquals(2, b.pieces[b.players[2].first].side);
		TacticalAi ai = (TacticalAi)b.players[1];
		for (int i = 0; i < ai.count; i++) {
			assertTrue(ai.slotModes[i] == TacticalAi.SLOT_MODE_ATTACK || ai.slotModes[i] == TacticalAi.SLOT_MODE_ADVANCE);
			assertTrue(ai.slotTargets[i][0] < b.mapWidth && ai.slotTargets[i][1] < b.mapHeight);
			assertEquals(0, b.pieces[b.indexOfSlot(ai.slotIds[i])].side);
			assertEquals(1, ai.slotUnits[i].side);
		}
	}

	/** A die that always rolls 3. */
	static final class EvenDie extends Random {
		public int nextInt(int n) {
			return 2;
		}
	}

	@Test
	public void aHitReadsTheBaseBonusOfTheWeaponInTheSlot() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 0, 0, 4, 0 }, { 3, 0, 0, 1 } });
		b.phase = 1;
		// Swapped in after the board is built, so Fixture's seeded generator served only the
		// setup.
		GameBoard.random = new EvenDie();
		Piece enemy = b.pieces[1];
		// slot 1 holds weaponStats row 7, which has no base bonus: even rolls miss infantry
		Fixture.fireFromMenu(b, 3, 0, 1);
		assertEquals(1, b.pieces[0].weaponState[1][2]);
		assertEquals(4, enemy.hp);
	}
}
