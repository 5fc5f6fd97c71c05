/*
 * Drives the game as a player would, through key presses, taps and menu commands, and checks the
 * board state that results. Every test builds its game either from start(), which seeds
 * GameBoard.random with a fixed value so each run builds the same game, or from a Fixture.board
 * layout. Because the board is left stopped, each step advances only through the Fixture helpers
 * or explicit tick calls, with Fixture.settle used after a move to wait for it to finish. The
 * save/load test also goes through the midlet's commands and its menu list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Each part of play, driven as a user drives it. */
public class PlayTest {

	/**
	 * Seeds GameBoard.random before the midlet is made, then clears running after startApp, so the
	 * test owns every later step of the board.
	 */
	private static GameMidlet start() throws Exception {
		Emulator.start();
		GameBoard.random = new Random(3);
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		midlet.board.running = false;
		return midlet;
	}

	@Test
	public void startShowsTheBriefingAndFireLeadsToPlayWithAUnitSelected() throws Exception {
		GameBoard b = start().board;
		assertEquals(GameBoard.MODE_BRIEFING, b.mode);
		Fixture.press(b, Canvas.FIRE);
		assertEquals(GameBoard.MODE_PLAY, b.mode);
		Piece selected = b.pieces[b.players[0].selected];
		assertEquals(0, selected.side);
		// The reach value of a unit's own tile is expected to equal its whole remaining supply.
		assertEquals(selected.supply, b.tileValue(selected.tileX, selected.tileY));
		assertEquals(selected.tileX, b.toCellX(b.pointerX));
	}

	@Test
	public void fireOnAnotherOwnUnitSelectsItAndGameASelectsTheNext() throws Exception {
		GameBoard b = start().board;
		Fixture.press(b, Canvas.FIRE);
		TurnController player = b.players[0];
		Piece other = b.pieces[player.first + 1];
		// Tapping another own unit makes it the selection, and GAME_A then moves the selection and
		// the pointer to a different unit.
		Fixture.tap(b, other.tileX, other.tileY);
		assertEquals(other, b.pieces[player.selected]);
		assertEquals(other.supply, b.tileValue(other.tileX, other.tileY));
		Fixture.press(b, Canvas.GAME_A);
		Fixture.settle(b);
		Piece next = b.pieces[player.selected];
		assertTrue(next != other);
		assertEquals(next.tileX, b.toCellX(b.pointerX));
		assertEquals(next.tileY, b.toCellY(b.pointerY));
	}

	@Test
	public void aTurnGoingOnWhileEveryUnitHasSpentPartOfItsSupplyStillSelectsOne() throws Exception {
		// Moves the first unit, passes with GAME_A, then moves the next one, so that no unit with
		// supply left counts as movable.
		GameBoard b = Fixture.board(new int[][] { { 1, 1, 0, 0 }, { 1, 3, 0, 0 }, { 7, 5, 0, 1 } });
		TurnController player = b.players[0];
		Fixture.tap(b, 2, 1);
		Fixture.settle(b);
		Fixture.press(b, Canvas.GAME_A);
		Fixture.settle(b);
		Fixture.tap(b, 2, 3);
		Fixture.settle(b);
		// findNextMovable finds nothing here, yet advanceTurn still hands back the first unit and
		// sets the player's state to 10.
		assertEquals(-1, player.findNextMovable(player.first));
		int selected = player.advanceTurn();
		assertEquals(player.first, selected);
		assertEquals(2, b.pieces[selected].tileX);
		assertEquals(10, player.state);
	}

	@Test
	public void aUnitMovesToATileItReachesAndPaysSupply() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 1, 1, 0, 0 }, { 7, 5, 0, 1 } });
		Piece unit = b.pieces[0];
		// tileValue gives the supply a unit would have left on arriving, 4 less than it has now,
		// and the move is expected to leave exactly that amount.
		int left = b.tileValue(4, 2);
		assertEquals(unit.supply - 4, left);
		Fixture.tap(b, 4, 2);
		Fixture.settle(b);
		assertEquals(4, unit.tileX);
		assertEquals(2, unit.tileY);
		assertEquals(left, unit.supply);
	}

	@Test
	public void fireOnATileOutOfReachTurnsTheUnit() throws Exception {
		// The tapped tile lies across the row of '~' tiles, so it is out of reach: the unit only
		// turns, from direction 0 to 2, and stays on row 3.
		GameBoard b = Fixture.board(new String[] { "....", "~~~~", "....", "...." }, new int[0][],
				new int[][] { { 1, 3, 0, 0 }, { 3, 0, 0, 1 } });
		Piece unit = b.pieces[0];
		assertEquals(0, unit.direction);
		Fixture.tap(b, 1, 1);
		Fixture.settle(b);
		assertEquals(2, unit.direction);
		assertEquals(3, unit.tileY);
	}

	@Test
	public void aRangedAttackThroughTheMenuDestroysTheTarget() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 1, 1, 0, 0 }, { 4, 1, 0, 1 } });
		Piece enemy = b.pieces[1];
		b.players[0].timer |= 0x2;
		// Fires menu entry 0 at the enemy on (4,1). The enemy reaches state 70, leaves its tile,
		// and the attacker's weaponState[0][2] is set to 1.
		Fixture.fireFromMenu(b, 4, 1, 0);
		assertEquals(70, enemy.state);
		assertEquals(-1, b.pieceAt(4, 1));
		assertEquals(1, b.pieces[0].weaponState[0][2]);
	}

	@Test
	public void aVehicleWalksUpAndOverrunsInfantry() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 0, 1, 4, 0 }, { 4, 1, 0, 1 } });
		Piece vehicle = b.pieces[0];
		Piece enemy = b.pieces[1];
		b.players[0].timer |= 0x2;
		// Menu entry 4 moves the vehicle onto column 2 and also puts the infantry on (4,1) in
		// state 70.
		Fixture.fireFromMenu(b, 4, 1, 4);
		assertEquals(2, vehicle.tileX);
		assertEquals(70, enemy.state);
	}

	@Test
	public void infantryCapturesTheAbandonedVehicle() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 0, 1, 0, 0 }, { 6, 4, 0, 1 }, { 3, 1, 7, 2 } });
		Piece infantry = b.pieces[0];
		Piece vehicle = b.pieces[2];
		// After the capture the infantry is in state 70, while the vehicle now belongs to side 0,
		// takes index 0 and is the piece found on (3,1).
		Fixture.fireFromMenu(b, 3, 1, 2);
		assertEquals(70, infantry.state);
		assertEquals(0, vehicle.side);
		assertEquals(0, b.indexOfSlot(vehicle.slot));
		assertEquals(0, b.pieceAt(3, 1));
	}

	@Test
	public void aStructureFallsToFireAndIsThenPassable() throws Exception {
		GameBoard b = Fixture.board(new String[] { "......", "......", "......" },
				new int[][] { { 0, 3, 1, 1, 0 } }, new int[][] { { 1, 1, 0, 0 }, { 5, 2, 0, 1 } });
		// Until the structure falls, its tile has a reach value of -1.
		assertEquals(-1, b.tileValue(3, 1));
		Fixture.fireFromMenu(b, 3, 1, 0);
		// Once the structure is destroyed, its fourth field is 0, targetMarker is reset to 0, and
		// the tile becomes passable and reachable.
		assertEquals(0, b.structures[0][3]);
		assertEquals(0, b.targetMarker);
		assertTrue(b.isPassable(b.tileAt(3, 1)));
		assertTrue(b.tileValue(3, 1) >= 0);
	}

	@Test
	public void endTurnLetsTheComputerActAndGivesTheTurnBack() throws Exception {
		GameMidlet midlet = start();
		GameBoard b = midlet.board;
		Fixture.press(b, Canvas.FIRE);
		Piece[] before = new Piece[b.pieceCount];
		int[] places = new int[b.pieceCount];
		int[] hps = new int[b.pieceCount];
		for (int i = 0; i < b.pieceCount; i++) {
			before[i] = b.pieces[i];
			// Packs a position as x*100+y, which stays unique while tileY is below 100.
			places[i] = b.pieces[i].tileX * 100 + b.pieces[i].tileY;
			hps[i] = b.pieces[i].hp;
		}
		// Ending the turn makes side 1 active. The loop below caps the wait at 20000 ticks, so a
		// computer turn that never ends fails the test instead of hanging it.
		midlet.commandAction(midlet.endTurn, b);
		assertEquals(1, b.active);
		for (int n = 0; n < 20000 && b.active == 1; n++)
			b.tick();
		assertEquals(0, b.active);
		int acted = 0;
		for (int i = 0; i < before.length; i++)
			if (before[i].tileX * 100 + before[i].tileY != places[i] || before[i].hp != hps[i])
				acted++;
		// The computer must have moved or damaged at least one piece, and each surviving own unit
		// must start its new turn with full supply.
		assertTrue(acted > 0);
		TurnController player = b.players[0];
		assertTrue(player.state == 10 || player.state == 20);
		for (int i = player.first; i < player.first + player.count; i++)
			if (b.pieces[i].state != 70)
				assertEquals(b.pieces[i].fullSupply(), b.pieces[i].supply);
	}

	/**
	 * Writes every piece and every AI slot into one string, so that two game states can be
	 * compared with a single equality check.
	 */
	private static String units(GameBoard b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.pieceCount; i++) {
			Piece p = b.pieces[i];
			s.append(p.slot + ":" + p.tileX + "," + p.tileY + " hp" + p.hp + " s" + p.supply + " st" + p.state + " ");
		}
		TacticalAi ai = (TacticalAi)b.players[1];
		for (int i = 0; i < ai.count; i++)
			s.append(ai.slotModes[i] + "@" + ai.slotTargets[i][0] + "," + ai.slotTargets[i][1] + "#" + ai.slotIds[i]
					+ "=" + ai.slotUnits[i].slot + " ");
		return s.toString();
	}

	/** Waits for the display, which MicroEmulator changes on its event thread, to show d. */
	private static boolean shows(GameMidlet midlet, Displayable d) throws InterruptedException {
		// Polls every 10 ms for at most 100 tries, about one second, and then reports whether d is
		// showing.
		for (int n = 0; n < 100 && Display.getDisplay(midlet).getCurrent() != d; n++)
			Thread.sleep(10);
		return Display.getDisplay(midlet).getCurrent() == d;
	}

	/** Opens the game's menu with its command and picks an entry as the list does. */
	private static void choose(GameMidlet midlet, int entry) throws InterruptedException {
		midlet.commandAction(midlet.menu, midlet.board);
		assertTrue(shows(midlet, midlet.menuList));
		midlet.menuList.setSelectedIndex(entry, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.menuList);
	}

	@Test
	public void saveThenLoadRestoresTheGame() throws Exception {
		GameMidlet midlet = start();
		GameBoard b = midlet.board;
		Fixture.press(b, Canvas.FIRE);
		// Menu entry 0 saves the game and entry 1 loads it. The unit is moved two rows up in
		// between so that the load has something to undo.
		choose(midlet, 0);
		String saved = units(b);
		Piece unit = b.pieces[b.players[0].selected];
		Fixture.tap(b, unit.tileX, unit.tileY - 2);
		Fixture.settle(b);
		assertFalse(saved.equals(units(b)));
		choose(midlet, 1);
		// After the load, the unit string must match the saved one exactly, and the board must be
		// shown again in play mode.
		assertEquals(saved, units(b));
		assertTrue(shows(midlet, b));
		assertEquals(GameBoard.MODE_PLAY, b.mode);
	}
}
