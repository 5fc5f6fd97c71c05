/*
 * Builds boards for the tests and drives them like a user: board fills a GameBoard directly,
 * round-trips it through save and load and starts the player's turn, press, pointTo, tap and
 * fireFromMenu send key events, and settle runs tick until play is idle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/** Boards for the tests, and a user's keys and the loop's ticks. */
public final class Fixture {

	/**
	 * A board of the given rows ('.' plain, 'f' forest, 'r' rough, '~' water), structures and
	 * units {x, y, type, side}, ordered side 0, 1, 2, written and read back through the game's
	 * own save and load, with the player's turn started.
	 */
	public static GameBoard board(String[] rows, int[][] structures, int[][] units) throws Exception {
		Emulator.start();
		// A fixed seed makes each board's rolls the same on every run.
		GameBoard.random = new Random(7);
		GameBoard b = new GameBoard();
		b.mapWidth = rows[0].length();
		b.mapHeight = rows.length;
		b.map = new byte[b.mapHeight][b.mapWidth];
		for (int y = 0; y < b.mapHeight; y++)
			for (int x = 0; x < b.mapWidth; x++)
				b.map[y][x] = (byte)".fr~".indexOf(rows[y].charAt(x));
		b.structures = structures;
		b.pieceCount = units.length;
		int[] counts = new int[3];
		for (int i = 0; i < units.length; i++) {
			// Slots are numbered from 1 in list order, the ids nextSlot would hand out first.
			b.pieces[i].initialize(units[i][0], units[i][1], units[i][2], 0, (byte)units[i][3], (byte)(i + 1));
			counts[units[i][3]]++;
		}
		for (int i = 0, first = 0; i < 3; first += counts[i++])
			b.players[i].setup(first, counts[i], (byte)0, (byte)0);
		// The round trip runs load's own setup: reach arrays sized to the map, effects stopped,
		// view clamped.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.save(new DataOutputStream(bytes));
		b.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// endTurn flips 1 to 0, so the player's pieces are reset and its turn starts.
		b.active = 1;
		b.endTurn();
		return b;
	}

	public static GameBoard board(int[][] units) throws Exception {
		return board(new String[] { "........", "........", "........", "........", "........", "........" },
				new int[0][], units);
	}

	public static void press(GameBoard b, int action) {
		b.keyPressed(b.getKeyCode(action));
		b.keyReleased(b.getKeyCode(action));
	}

	/** Moves the pointer with the arrow keys to tile (x, y). */
	public static void pointTo(GameBoard b, int x, int y) {
		while (b.toCellX(b.pointerX) < x)
			press(b, Canvas.RIGHT);
		while (b.toCellX(b.pointerX) > x)
			press(b, Canvas.LEFT);
		while (b.toCellY(b.pointerY) < y)
			press(b, Canvas.DOWN);
		while (b.toCellY(b.pointerY) > y)
			press(b, Canvas.UP);
	}

	/** Points at (x, y) and presses fire. */
	public static void tap(GameBoard b, int x, int y) {
		pointTo(b, x, y);
		press(b, Canvas.FIRE);
	}

	/** Ticks until the player can give orders again and no piece is busy. */
	public static void settle(GameBoard b) {
		// 3000 ticks are 150 seconds of game time at the loop's 50 ms.
		for (int n = 0; n < 3000; n++) {
			b.tick();
			int state = b.players[0].state;
			boolean busy = b.active != 0 || (state != 10 && state != 20);
			// Any piece outside states 0 and 70 still counts as busy.
			for (int i = 0; i < b.pieceCount; i++)
				busy |= b.pieces[i].state != 0 && b.pieces[i].state != 70;
			if (!busy)
				return;
		}
		throw new AssertionError("the board did not settle");
	}

	/** Opens the menu on (x, y), moves its pointer to slot and fires. */
	public static void fireFromMenu(GameBoard b, int x, int y, int slot) {
		tap(b, x, y);
		// At most six presses, the size the action menu was built with, in case the slot never
		// comes up.
		for (int n = 0; n < 6 && b.actionMenu.pointer != slot; n++)
			press(b, Canvas.DOWN);
		press(b, Canvas.FIRE);
		settle(b);
	}
}
