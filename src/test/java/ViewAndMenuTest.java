/*
 * Checks pointer movement and view scrolling, the action menu's choice of usable slots and its
 * wrap-around, how the briefing text wraps and pages, and the ChoiceRing window on its own. The
 * board tests press keys through Fixture. The ring test calls ChoiceRing directly, with no board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pointer and the view, the action menu, the briefing page and the menu ring. */
public class ViewAndMenuTest {

	@Test
	public void arrowKeysMoveThePointerAndTheViewFollows() throws Exception {
		Emulator.start();
		GameBoard b = new GameBoard();
		b.newGame();
		Fixture.press(b, Canvas.FIRE);
		// Cells are 32 pixels wide and the pointer sits at a cell's centre, x*32+16. Pressing past
		// the last column holds it at mapWidth*32-16 and clamps viewX to mapWidth*32-getWidth.
		Fixture.pointTo(b, 0, 9);
		assertEquals(16, b.pointerX);
		int y = b.pointerY;
		for (int x = 1; x < b.mapWidth; x++) {
			Fixture.press(b, Canvas.RIGHT);
			assertEquals(x * 32 + 16, b.pointerX);
			assertTrue(b.pointerX > b.viewX && b.pointerX < b.viewX + b.getWidth());
		}
		Fixture.press(b, Canvas.RIGHT);
		assertEquals(b.mapWidth * 32 - 16, b.pointerX);
		assertEquals(b.mapWidth * 32 - b.getWidth(), b.viewX);
		assertEquals(y, b.pointerY);
		Fixture.pointTo(b, 0, 0);
		assertEquals(0, b.viewX);
		assertEquals(0, b.viewY);
		// a held key repeats
		b.keyPressed(b.getKeyCode(Canvas.DOWN));
		for (int n = 0; n < 6; n++)
			b.tick();
		b.keyReleased(b.getKeyCode(Canvas.DOWN));
		b.tick();
		b.tick();
		b.tick();
		assertEquals(3 * 32 + 16, b.pointerY);
	}

	@Test
	public void fireOnAnEnemyOpensTheMenuWithTheUsableSlotsOnly() throws Exception {
		GameBoard b = Fixture.board(new int[][] { { 0, 1, 4, 0 }, { 4, 1, 0, 1 } });
		// Marking slot 1 as used leaves flags set on slots 1 and 5 and four free slots. DOWN skips
		// the flagged slots, 0, 2, 3, 4, then wraps to 0, and UP from 0 goes back to 4.
		b.pieces[0].weaponState[1][2] = 1;
		Fixture.tap(b, 4, 1);
		assertEquals(GameBoard.MODE_MENU, b.mode);
		ChoiceRing ring = b.actionMenu;
		boolean[] used = { false, true, false, false, false, true };
		for (int i = 0; i < 6; i++)
			assertEquals(used[i], ring.flags[i]);
		assertEquals(4, ring.freeCount);
		int[] downs = { 2, 3, 4, 0 };
		for (int i = 0; i < downs.length; i++) {
			Fixture.press(b, Canvas.DOWN);
			assertEquals(downs[i], ring.pointer);
		}
		Fixture.press(b, Canvas.UP);
		assertEquals(4, ring.pointer);
		// LEFT closes the menu without attacking, so the enemy keeps 4 hp.
		Fixture.press(b, Canvas.LEFT);
		assertEquals(GameBoard.MODE_PLAY, b.mode);
		Fixture.settle(b);
		assertEquals(4, b.pieces[1].hp);
	}

	@Test
	public void theBriefingWrapsToTheScreenAndScrollsToAFullLastPage() throws Exception {
		Emulator.start();
		GameBoard b = new GameBoard();
		b.newGame();
		PagedTextView text = b.text;
		assertTrue(text.viewWidth <= b.getWidth());
		// n glyphs take n*cellWidth+(n-1)*hGap pixels, so adding one hGap before dividing gives
		// the number of glyphs that fit in a row.
		int perRow = (text.viewWidth + text.hGap) / (text.cellWidth + text.hGap);
		assertTrue(text.rowCount * perRow >= text.lineData[0].length);
		assertTrue(text.maxScroll > 0);
		for (int i = 0; i < text.rowCount; i++)
			Fixture.press(b, Canvas.DOWN);
		assertEquals(text.maxScroll, text.scrollPos);
		Fixture.press(b, Canvas.UP);
		assertEquals(text.maxScroll - 1, text.scrollPos);

		// three rows a page: the last page shows three rows, the last one drawn
		text.wrapLines(0, 80, 3 * text.cellHeight);
		assertEquals(text.rowCount - 3, text.maxScroll);
		text.setScroll(text.rowCount);
		Image page = Image.createImage(80, 3 * text.cellHeight);
		Graphics g = page.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 80, 3 * text.cellHeight);
		text.drawPage(g, 0, 0, Graphics.LEFT);
		int[] row = new int[80];
		page.getRGB(row, 0, 80, 0, 2 * text.cellHeight + 1, 80, 1);
		boolean drawn = false;
		for (int i = 0; i < 80; i++)
			drawn |= (row[i] & 0xffffff) != 0;
		assertTrue(drawn);

		// a view of another text leaves the briefing reading its own
		short[] briefing = text.lineData[0];
		// Loading another file into a second view must not change the lines this view reads back.
		new PagedTextView("/second.dat", Image.createImage("/font.png"), 16);
		text.loadLines(0, 1);
		assertArrayEquals(briefing, text.lineData[0]);
	}

	@Test
	public void theMenuWindowKeepsThePointerVisible() {
		ChoiceRing ring = new ChoiceRing(8, 0);
		ring.limit = 3;
		ring.setFlag(2, true);
		ring.setFlag(5, true);
		ring.resetPointer();
		// Seven moves with false, then seven with true. After each one, the pointer must be inside
		// the window, with fewer than limit free entries between first and it, and never on a
		// flagged entry.
		for (int n = 0; n < 14; n++) {
			ring.move(n >= 7);
			int rank = 0;
			for (int i = ring.first; i < ring.pointer; i++)
				if (!ring.flags[i])
					rank++;
			assertTrue(ring.first <= ring.pointer && rank < ring.limit);
			assertTrue(!ring.flags[ring.pointer]);
		}
	}
}
