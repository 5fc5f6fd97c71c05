/*
 * Runs a turn-based tactics game on a tile map as a MIDP canvas: the loop thread calls tick and
 * repaint with a 50 ms sleep between passes, while key events and the midlet's commands arrive
 * from the platform, so tick, paint, the key handlers and the game-changing calls all synchronize
 * on the board. Each tick advances explosions, repeats a held direction, lets each side's
 * TurnController update, and ends the computer's turn once it has nothing left to do. Moving a
 * piece rests on computePaths, which floods the map into the reach arrays, and computePath, which
 * walks those arrays back from a goal into pathNodes. The level and saved games share one stream
 * format, written by save and read by load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * The board: the map and its structures, the pieces and the three sides (0 the player, 1 the
 * computer, 2 the abandoned vehicles), the view, the keys, the menu, the briefing page and the
 * game loop. Pieces are ordered side 0, side 1, side 2.
 */
public final class GameBoard extends Canvas implements Runnable {

	/**
	 * Set by the constructor, so getInstance returns the board built last.
	 */
	private static GameBoard instance;

	/**
	 * Values of mode; keyPressed and paint test for briefing and menu and treat any other value
	 * like MODE_PLAY.
	 */
	public static final int MODE_BRIEFING = 1;
	public static final int MODE_PLAY = 2;
	public static final int MODE_MENU = 47;

	/**
	 * The pieces array is filled once with this many Piece objects and reused; load and the tests
	 * overwrite only the first pieceCount of them.
	 */
	static final int MAX_PIECES = 40;
	/** A cost no supply pays; scaled it is 1000, past findPath's 250. */
	static final int BLOCKED = 100;

	/** Squared pixel distances of the range steps: 2, 4 and 6 tiles. */
	public static final int[] rangeLimits = { 4096, 16384, 36864 };

	/** Supply to enter plain, forest, rough and water, for moveType 0 and 1; moveType 2 pays 1. */
	static final int[][] terrainCosts = { { 1, 2, 2, BLOCKED }, { 1, 3, 2, BLOCKED } };
	static final int[] terrainColors = { 0x5a9a40, 0x2e6a28, 0x9a8050, 0x3060b0 };
	static final int[] sideColors = { 0x40a0ff, 0xff4040, 0xe0e0e0 };

	/**
	 * Static and replaceable, so the tests can swap in a seeded or fixed generator; randomInt and
	 * rollDie draw from it.
	 */
	static Random random = new Random();

	/**
	 * Indexed by side; the constructor makes side 1 a TacticalAi, which tick and paint cast to.
	 */
	public TurnController[] players;
	public Piece[] pieces;
	/**
	 * Pieces at index pieceCount and above are skipped by every loop here.
	 */
	public int pieceCount;
	/**
	 * endTurn toggles this between 0 and 1, so side 2 never becomes active through it.
	 */
	public int active;

	public int phase;
	/**
	 * While above 0 the active side's update is skipped; tick counts it down by one per pass.
	 */
	public int aiDelay;
	public int idleTicks;
	public boolean autoPlay;

	/**
	 * rangeLimits' distances of 2, 4 and 6 tiles hold for these 32-pixel tiles.
	 */
	public int tileWidth = 32;
	public int tileHeight = 32;
	public int mapWidth;
	public int mapHeight;
	/** Terrain kind per tile, [y][x]. */
	public byte[][] map;
	/** {kind, x, y, hits, flag}; standing while hits > 0. */
	public int[][] structures;

	// reach of reachPiece: supply left on arrival (-1 unreachable), the step taken into the
	// tile (a directionVectors index) and the steps from the piece's tile
	private byte[][] reach;
	private byte[][] reachFrom;
	private byte[][] reachSteps;
	/**
	 * The piece the reach arrays were last filled for; while null, tileValue reports every tile
	 * unreachable.
	 */
	private Piece reachPiece;

	/** [0] the goal, [pathEnd] the piece's own tile; each {x, y, supply left}. */
	public int[][] pathNodes = new int[16][3];
	/**
	 * paint draws pathEnd segments, so -1 and 0 both draw no path.
	 */
	public int pathEnd = -1;

	/** {x, y, 2 while running, frame, large} */
	public long[][] effects = new long[8][5];

	/**
	 * Map pixel shown at the screen's top-left corner; showEffect keeps it within the map.
	 */
	public int viewX;
	public int viewY;
	/**
	 * handleKey snaps the pointer to tile centres; scrollTowards can leave it between them.
	 */
	public int pointerX = tileWidth / 2;
	public int pointerY = tileHeight / 2;
	/**
	 * The pointer pulled back so that the selected piece's footprint stays on the map; paint draws
	 * that footprint here.
	 */
	public int cursorX;
	public int cursorY;
	public int hoverIndex = -1;
	public short keyState;
	/**
	 * Ticks since the last direction press; tick repeats the held direction whenever this reaches
	 * a multiple of 3.
	 */
	private int repeatTicks;
	public int selectionMode;
	public int scrollMargin = 32;
	public int extraMargin = 16;

	public int mode = MODE_PLAY;
	/**
	 * Six entries, of which drawMenu lists at most three at a time once the constructor sets its
	 * limit.
	 */
	public ChoiceRing actionMenu = new ChoiceRing(6, 0);
	/**
	 * The ring drawMenu draws and the menu keys move, set by openMenu.
	 */
	private ChoiceRing menu;
	/**
	 * Shown right-aligned in the menu's header row, with a yellow mark while specialHit is set.
	 */
	public int actionValue;
	public boolean specialHit;
	/** 1 + x + y * mapWidth of the structure fired at, 0 for none. */
	public int targetMarker;

	public PagedTextView text;
	private Image smallSheet;
	private Image largeSheet;

	/**
	 * run loops while this is true; GameMidlet sets it before starting the thread and clears it in
	 * destroyApp.
	 */
	public boolean running;

	public static GameBoard getInstance() {
		return instance;
	}

	/**
	 * Reads the font, the text and both sprite sheets from the jar, so a missing resource makes it
	 * throw; every text line is loaded up front.
	 */
	public GameBoard() throws Exception {
		instance = this;
		players = new TurnController[] { new TurnController(), new TacticalAi(), new TurnController() };
		pieces = new Piece[MAX_PIECES];
		for (int i = 0; i < MAX_PIECES; i++)
			pieces[i] = new Piece();
		actionMenu.limit = 3;
		text = new PagedTextView("/text.dat", Image.createImage("/font.png"), 16);
		text.loadLines(0, text.lineCount);
		smallSheet = Image.createImage("/units.png");
		largeSheet = Image.createImage("/vehicles.png");
	}

	// ****** level and saved games ***************************************

	/** Loads the level, starts the player's turn and shows the briefing. */
	public synchronized void newGame() throws Exception {
		load(new DataInputStream(getClass().getResourceAsStream("/level.dat")));
		// active comes from the level just loaded.
		startTurn();
		// Wraps the briefing to the screen less 4 pixels on each side, matching the 4-pixel offset
		// paint draws the page at.
		text.wrapLines(0, getWidth() - 8, getHeight() - 8);
		text.setScroll(0);
		changeMode(MODE_BRIEFING);
	}

	/**
	 * Reads the fields in the order save writes them. Each side's pieces must be contiguous and in
	 * side order, because a side is given the run of indices that starts after the earlier sides'
	 * counts.
	 */
	public void load(DataInputStream in) throws Exception {
		int i, j;
		phase = in.readInt();
		mapWidth = in.readInt();
		mapHeight = in.readInt();
		map = new byte[mapHeight][mapWidth];
		for (i = 0; i < mapHeight; i++)
			in.readFully(map[i]);
		structures = new int[in.readInt()][5];
		for (i = 0; i < structures.length; i++)
			for (j = 0; j < 5; j++)
				structures[i][j] = in.readInt();
		pieceCount = in.readInt();
		int[] counts = new int[3];
		for (i = 0; i < pieceCount; i++) {
			pieces[i].load(in);
			counts[pieces[i].side]++;
		}
		active = in.readInt();
		// Example: counts 3, 4 and 1 give the sides first indices 0, 3 and 7.
		for (i = 0, j = 0; i < 3; j += counts[i++]) {
			players[i].setup(j, counts[i], (byte)0, (byte)0);
			players[i].loadState(in);
		}
		// Sized to this map, so a stream with another map size still fits, before focusPiece fills
		// them.
		reach = new byte[mapHeight][mapWidth];
		reachFrom = new byte[mapHeight][mapWidth];
		reachSteps = new byte[mapHeight][mapWidth];
		// Explosions left running from the previous game are stopped.
		for (i = 0; i < effects.length; i++)
			effects[i][2] = 0;
		aiDelay = 0;
		keyState = 0;
		targetMarker = 0;
		// A load always ends in play; newGame switches to the briefing afterwards.
		mode = MODE_PLAY;
		// Computes reach for the player's selected piece, if any, so its reachable tiles show at
		// once.
		focusPiece(players[0].selected);
		updateView();
	}

	/**
	 * Mirrors load field for field; the two must change together.
	 */
	public void save(DataOutputStream out) throws Exception {
		int i, j;
		out.writeInt(phase);
		out.writeInt(mapWidth);
		out.writeInt(mapHeight);
		for (i = 0; i < mapHeight; i++)
			out.write(map[i]);
		out.writeInt(structures.length);
		for (i = 0; i < structures.length; i++)
			for (j = 0; j < 5; j++)
				out.writeInt(structures[i][j]);
		out.writeInt(pieceCount);
		for (i = 0; i < pieceCount; i++)
			pieces[i].save(out);
		out.writeInt(active);
		for (i = 0; i < 3; i++)
			players[i].saveState(out);
	}

	/** Writes the game to the one record of the "save" RecordStore. */
	public synchronized void saveGame() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		save(new DataOutputStream(bytes));
		byte[] data = bytes.toByteArray();
		// Created on first use; record ids start at 1, so the first addRecord makes record 1,
		// which later saves overwrite.
		RecordStore store = RecordStore.openRecordStore("save", true);
		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, data.length);
		else
			store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	public synchronized void loadGame() throws Exception {
		// Without the create flag this throws RecordStoreNotFoundException when nothing has been
		// saved, and the exception reaches the caller.
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		load(new DataInputStream(new ByteArrayInputStream(data)));
	}

	// ****** turns and the loop ******************************************

	public void run() {
		// Each pass ticks, asks for a repaint and sleeps 50 ms; an interrupt only cuts one sleep
		// short.
		while (running) {
			tick();
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void tick() {
		int i;
		// A small explosion shows frames 0 to 8 and a large one 0 to 12; the increment that passes
		// the limit frees the row.
		for (i = 0; i < effects.length; i++)
			if (effects[i][2] == 2L && ++effects[i][3] > (effects[i][4] != 0 ? 12 : 8))
				effects[i][2] = 0;
		if (aiDelay > 0)
			aiDelay--;
		// a held direction repeats every third tick
		if (mode == MODE_PLAY && (keyState & 0x0f) != 0 && ++repeatTicks % 3 == 0)
			players[active].onKey((short)(keyState & 0x0f));
		// Only the active side waits out aiDelay; the other sides update every tick.
		for (i = 0; i < 3; i++)
			if (i != active || aiDelay == 0)
				players[i].update();
		// The computer's turn ends when it is in state 10 or 20 with no instruction pending and
		// advanceTurn returns a negative value.
		if (active == 1) {
			TacticalAi ai = (TacticalAi)players[1];
			if (!ai.instruction && (ai.state == 10 || ai.state == 20) && ai.advanceTurn() < 0)
				endTurn();
		}
	}

	/** True while the player can give orders: its turn, in play, in state 10 or 20. */
	public boolean playerCanAct() {
		int state = players[0].state;
		return active == 0 && mode == MODE_PLAY && (state == 10 || state == 20);
	}

	/** The other side becomes active and starts its turn with fresh supplies. */
	public synchronized void endTurn() {
		// Flips between sides 0 and 1; the new side's pieces are reset before its turn starts.
		active = 1 - active;
		aiDelay = 0;
		players[active].resetPieces();
		startTurn();
	}

	// the pointer starts on the piece the player's turn selected
	private void startTurn() {
		// The result is used as a piece index, with a negative value meaning no piece.
		int selected = players[active].advanceTurn();
		if (active == 0 && selected >= 0) {
			// The pointer goes to the centre of the piece's top-left tile; updateView then clamps
			// the view and the cursor.
			pointerX = pieces[selected].pixelX + tileWidth / 2;
			pointerY = pieces[selected].pixelY + tileHeight / 2;
			updateView();
		}
	}

	// ****** map and rules ***********************************************

	public int tileToPixelX(int t) {
		return t * tileWidth;
	}

	public int tileToPixelY(int t) {
		return t * tileHeight;
	}

	public int toCellX(int px) {
		return px / tileWidth;
	}

	public int toCellY(int px) {
		return px / tileHeight;
	}

	/** Index of the piece (state not 70) whose footprint holds (x, y), else -1. */
	public int pieceAt(int x, int y) {
		// Pieces in state 70 are skipped here as in paint; the lowest matching index wins.
		for (int i = 0; i < pieceCount; i++)
			if (pieces[i].state != 70 && pieces[i].occupies(x, y))
				return i;
		return -1;
	}

	public Piece getPieceAt(int x, int y) {
		int i = pieceAt(x, y);
		return i < 0 ? null : pieces[i];
	}

	public int indexOfSlot(int id) {
		for (int i = 0; i < pieceCount; i++)
			if (pieces[i].slot == id)
				return i;
		return -1;
	}

	public byte nextSlot() {
		// The lowest id from 1 upwards that no piece holds.
		int id = 1;
		while (indexOfSlot(id) >= 0)
			id++;
		return (byte)id;
	}

	/** Index of the structure on (x, y), standing or fallen, else -1. */
	public int tileAt(int x, int y) {
		// Fallen structures still match; isPassable tells them apart.
		for (int i = 0; i < structures.length; i++)
			if (structures[i][1] == x && structures[i][2] == y)
				return i;
		return -1;
	}

	public boolean isPassable(int s) {
		// Both -1 (no structure) and a structure with no hits left are passable.
		return s < 0 || structures[s][3] <= 0;
	}

	public boolean isUsableTile(int s) {
		return !isPassable(s);
	}

	/** Takes one hit; at none left the structure falls. */
	public void hitStructure(int s) {
		// A fallen structure ignores further hits; only the hit that brings it to 0 explodes and
		// plays sound 8.
		if (structures[s][3] > 0 && --structures[s][3] == 0) {
			spawnExplosion(tileToPixelX(structures[s][1]), tileToPixelY(structures[s][2]), false);
			playSound(8);
		}
	}

	/** Supply p pays to enter (x, y); BLOCKED off the map, on a standing structure or a piece. */
	public int terrainCost(Piece p, int x, int y, boolean withPieces) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return BLOCKED;
		// moveType 2 ignores structures and terrain and pays 1 on any tile of the map.
		if (p.moveType != 2 && !isPassable(tileAt(x, y)))
			return BLOCKED;
		if (withPieces) {
			int i = pieceAt(x, y);
			// The piece's own tiles do not block it, so a large piece can step into tiles its
			// footprint already covers.
			if (i >= 0 && pieces[i] != p)
				return BLOCKED;
		}
		// Example: moveType 1 entering forest (kind 1) pays terrainCosts[1][1] = 3.
		return p.moveType == 2 ? 1 : terrainCosts[p.moveType][map[y][x]];
	}

	/** In findPath's units: the cheapest step is 10. */
	public static int scaleCost(Piece p, int cost) {
		return cost * 10;
	}

	/** Whether a line of fire crosses (x, y). */
	public boolean isPassable(Piece p, int x, int y) {
		// Pieces are left out, so only the map edge, standing structures and BLOCKED terrain stop
		// the line.
		return terrainCost(p, x, y, false) < BLOCKED;
	}

	/** How many of rangeLimits the squared distance d reaches, 0..3. */
	public static int rangeIndex(int d) {
		// Example: d = 20000 passes 4096 and 16384 but not 36864, giving 2; d = 4095 gives 0.
		int i = 0;
		while (i < rangeLimits.length && d >= rangeLimits[i])
			i++;
		return i;
	}

	public static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	public static int sqrt(int v) {
		// Counts up to the floor of the square root: sqrt(10) is 3, and 0 or a negative value
		// gives 0.
		int r = 0;
		while ((r + 1) * (r + 1) <= v)
			r++;
		return r;
	}

	public static int randomInt(int n) {
		// Throws for n <= 0, as Random.nextInt does.
		return random.nextInt(n);
	}

	public static int rollDie() {
		return randomInt(6) + 1;
	}

	/** Starts an explosion at pixel (x, y) and returns its row of effects. */
	public int spawnExplosion(int x, int y, boolean large) {
		// Scans down from the last row for a free one; when rows 1 to 7 are all running, row 0 is
		// taken whatever its state.
		int i = effects.length - 1;
		while (i > 0 && effects[i][2] == 2L)
			i--;
		effects[i][0] = x;
		effects[i][1] = y;
		effects[i][2] = 2;
		effects[i][3] = 0;
		effects[i][4] = large ? 1 : 0;
		return i;
	}

	public void playSound(int id) {
		try {
			// Note 60 + 2 * id for 80 ms at volume 60; a MediaException from a device that cannot
			// play it is dropped so the game carries on.
			Manager.playTone(60 + id * 2, 80, 60);
		} catch (MediaException e) {
		}
	}

	// ****** reach and paths *********************************************

	public void clearHighlights() {
		// Until the next computePaths, tileValue reports -1 everywhere and paint draws neither
		// reach nor path.
		reachPiece = null;
		pathEnd = -1;
	}

	/** Floods from p's tile: each step pays the dearest cell of the footprint, at most 15 steps. */
	public void computePaths(Piece p) {
		int x, y, d, cx, cy, cost, left;
		reachPiece = p;
		// Every tile starts unreachable; the start tile holds the full supply, and since each step
		// costs at least 1 no neighbour can beat it, so its reachFrom is never read.
		for (y = 0; y < mapHeight; y++)
			for (x = 0; x < mapWidth; x++)
				reach[y][x] = -1;
		reach[p.tileY][p.tileX] = (byte)p.supply;
		reachSteps[p.tileY][p.tileX] = 0;
		boolean changed = true;
		// Sweeps the whole map until a pass changes nothing; a tile is rewritten only when a route
		// leaves strictly more supply, so the sweeps come to an end.
		while (changed) {
			changed = false;
			for (y = 0; y < mapHeight; y++)
				for (x = 0; x < mapWidth; x++) {
					// Tiles already 15 steps out are not expanded, so a path has at most 16 nodes,
					// the rows of pathNodes.
					if (reach[y][x] < 0 || reachSteps[y][x] >= 15)
						continue;
					// Only the even entries of directionVectors are tried, the one-tile steps the
					// path tests expect.
					for (d = 0; d < 8; d += 2) {
						int nx = x + Piece.directionVectors[d][0];
						int ny = y + Piece.directionVectors[d][1];
						if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight)
							continue;
						cost = 0;
						// A piece of size n pays the dearest of the n by n tiles its top-left
						// corner would cover, so one water tile, structure or piece under the
						// footprint blocks the step.
						for (cy = 0; cy < p.size; cy++)
							for (cx = 0; cx < p.size; cx++)
								cost = Math.max(cost, terrainCost(p, nx + cx, ny + cy, true));
						// Example: 7 supply into forest at moveType 0 leaves 5, while a BLOCKED
						// cost leaves 7 - 100 = -93, below the -1 of an unreached tile.
						left = reach[y][x] - cost;
						if (left > reach[ny][nx]) {
							reach[ny][nx] = (byte)left;
							reachFrom[ny][nx] = (byte)d;
							reachSteps[ny][nx] = (byte)(reachSteps[y][x] + 1);
							changed = true;
						}
					}
				}
		}
	}

	/** Supply left on arriving at (x, y), -1 where unreachable or off the map. */
	public byte tileValue(int x, int y) {
		if (reachPiece == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return -1;
		return reach[y][x];
	}

	/** Writes the way to (x, y) into pathNodes; pathEnd is -1 when it is unreachable. */
	public void computePath(int x, int y) {
		// Walks back from the goal by undoing each recorded step until it reaches the piece's
		// tile; supply rises strictly along the way, so the walk ends.
		pathEnd = -1;
		if (tileValue(x, y) < 0)
			return;
		int n = 0;
		while (true) {
			pathNodes[n][0] = x;
			pathNodes[n][1] = y;
			pathNodes[n][2] = reach[y][x];
			if (x == reachPiece.tileX && y == reachPiece.tileY)
				break;
			int d = reachFrom[y][x];
			x -= Piece.directionVectors[d][0];
			y -= Piece.directionVectors[d][1];
			n++;
		}
		// Example: a 6-step path fills rows 0 to 6 and sets pathEnd to 6.
		pathEnd = n;
	}

	public void focusPiece(int index) {
		// An index below 0 only clears the reach and the path.
		clearHighlights();
		if (index >= 0)
			computePaths(pieces[index]);
	}

	/** The move is over: forget the drawn path. */
	public void finishMove() {
		pathEnd = -1;
	}

	// ****** view and keys ***********************************************

	/** Scrolls just enough that pixel (x, y) is margin inside the screen. */
	public void showEffect(int x, int y, int margin) {
		// Scrolls only the axis on which the point lies outside the margin, then clamps; because 0
		// is applied last, a map smaller than the screen stays at 0.
		if (x < viewX + margin)
			viewX = x - margin;
		else if (x > viewX + getWidth() - margin)
			viewX = x - getWidth() + margin;
		if (y < viewY + margin)
			viewY = y - margin;
		else if (y > viewY + getHeight() - margin)
			viewY = y - getHeight() + margin;
		viewX = Math.max(0, Math.min(viewX, mapWidth * tileWidth - getWidth()));
		viewY = Math.max(0, Math.min(viewY, mapHeight * tileHeight - getHeight()));
	}

	/** Clamps the view; the cursor keeps the selected piece's footprint on the map. */
	public void updateView() {
		// A margin of 0 around the view's own corner never scrolls, so this only clamps the view
		// to the map.
		showEffect(viewX, viewY, 0);
		cursorX = pointerX;
		cursorY = pointerY;
		int selected = players[active].selected;
		if (selected >= 0) {
			int size = pieces[selected].size;
			// Example: on a 20-tile-wide map a size-2 piece's cursor stops at pixel 18 * 32 + 16 =
			// 592, tile 18, so its footprint covers tiles 18 and 19.
			cursorX = Math.min(cursorX, tileToPixelX(mapWidth - size) + tileWidth / 2);
			cursorY = Math.min(cursorY, tileToPixelY(mapHeight - size) + tileHeight / 2);
		}
		hoverIndex = pieceAt(toCellX(pointerX), toCellY(pointerY));
	}

	/** Moves the pointer one tile per direction bit and keeps it on screen. */
	public void handleKey(int bits) {
		// Bits are those keyBits makes (0x01 up, 0x02 down, 0x04 left, 0x08 right), so two bits at
		// once move diagonally.
		if ((bits & 0x01) != 0)
			pointerY -= tileHeight;
		if ((bits & 0x02) != 0)
			pointerY += tileHeight;
		if ((bits & 0x04) != 0)
			pointerX -= tileWidth;
		if ((bits & 0x08) != 0)
			pointerX += tileWidth;
		// Clamped to tile centres on the map; showEffect then keeps the pointer a full tile from
		// the screen edge.
		pointerX = Math.max(tileWidth / 2, Math.min(pointerX, tileToPixelX(mapWidth - 1) + tileWidth / 2));
		pointerY = Math.max(tileHeight / 2, Math.min(pointerY, tileToPixelY(mapHeight - 1) + tileHeight / 2));
		showEffect(pointerX, pointerY, tileWidth);
		updateView();
	}

	/** Moves the pointer up to step pixels per axis towards tile (tx, ty); true when there. */
	public boolean scrollTowards(int tx, int ty, int step) {
		int x = tileToPixelX(tx) + tileWidth / 2;
		int y = tileToPixelY(ty) + tileHeight / 2;
		// Each axis moves at most step pixels: a point 20 pixels away with step 8 is reached after
		// moves of 8, 8 and 4.
		pointerX += Math.max(-step, Math.min(step, x - pointerX));
		pointerY += Math.max(-step, Math.min(step, y - pointerY));
		showEffect(pointerX, pointerY, tileWidth);
		updateView();
		return pointerX == x && pointerY == y;
	}

	/**
	 * GAME_A and all other actions map to 0; keyPressed handles GAME_A on its own.
	 */
	private static short keyBits(int action) {
		switch (action) {
		case UP:
			return 0x01;
		case DOWN:
			return 0x02;
		case LEFT:
			return 0x04;
		case RIGHT:
			return 0x08;
		case FIRE:
			return 0x10;
		case GAME_B:
			return 0x40;
		}
		return 0;
	}

	/**
	 * Synchronized like tick and paint, so a key is never handled in the middle of a tick.
	 */
	protected synchronized void keyPressed(int code) {
		int action = getGameAction(code);
		short bits = keyBits(action);
		if (mode == MODE_BRIEFING) {
			if (action == UP)
				text.scrollUp(1);
			else if (action == DOWN)
				text.scrollDown(1);
			else if (action == FIRE)
				changeMode(MODE_PLAY);
		} else if (mode == MODE_MENU) {
			if (action == UP || action == DOWN) {
				menu.move(action == UP);
			} else if (action == FIRE) {
				changeMode(MODE_PLAY);
				players[active].applyAction(menu.pointer);
			} else if (action == LEFT || action == RIGHT) {
				changeMode(MODE_PLAY);
			}
		} else if (action == GAME_A) {
			// Acts only on the player's turn, and only when findNextMovable, given the selected
			// piece, returns a piece.
			if (playerCanAct() && players[0].findNextMovable(players[0].selected) >= 0)
				players[0].selectNextPiece();
		} else if (bits != 0) {
			// A fresh press restarts the repeat count, so the first repeat comes three ticks
			// later.
			repeatTicks = 0;
			players[active].setKeyState(bits);
			players[active].onKey(bits);
		}
		repaint();
	}

	protected synchronized void keyReleased(int code) {
		// Any release clears every held key of the active side, not only the one released.
		players[active].setKeyState((short)0);
	}

	// ****** menu ********************************************************

	public void changeMode(int newMode) {
		mode = newMode;
		repaint();
	}

	public void openMenu(ChoiceRing ring) {
		menu = ring;
	}

	// setFlag counts every call, so only a flag that changes is set
	private static void setEntry(ChoiceRing ring, int i, boolean used) {
		if (ring.flags[i] != used)
			ring.setFlag(i, used);
	}

	/** A slot is free when ready and a primary that reaches target, or the close-combat slot. */
	public void fillActionMenu(ChoiceRing ring, Piece piece, Piece target) {
		// A true flag hides the entry, as drawMenu skips flagged slots.
		for (int i = 0; i < ring.size; i++)
			setEntry(ring, i, !(piece.isWeaponReady(i)
					&& ((i < piece.primaryCount && piece.canHit(target)) || i == piece.closeCombatSlot)));
	}

	/** Ready primary slots; the tile stays marked until the shot lands. */
	public void fillTileMenu(ChoiceRing ring, Piece piece, int x, int y) {
		for (int i = 0; i < ring.size; i++)
			setEntry(ring, i, !(i < piece.primaryCount && piece.isWeaponReady(i)));
		// Example: tile (3, 2) on a 20-wide map is stored as 44, and paint gets back 43 % 20 = 3
		// and 43 / 20 = 2; 0 stays free to mean no target.
		targetMarker = 1 + x + y * mapWidth;
	}

	// ****** drawing *****************************************************

	private void drawFrame(Graphics g, Image sheet, int frame, int x, int y, int cell) {
		// Sheets hold 16 cell-sized frames per row; the clip shows one cell, and for frame 18 with
		// 32-pixel cells the sheet is drawn 64 pixels left and 32 up, bringing column 2 of row 1
		// to (x, y).
		g.setClip(x, y, cell, cell);
		g.drawImage(sheet, x - frame % 16 * cell, y - frame / 16 * cell, Graphics.TOP | Graphics.LEFT);
	}

	private void markTile(Graphics g, int x, int y, int size, int color) {
		g.setColor(color);
		g.drawRect(tileToPixelX(x) - viewX, tileToPixelY(y) - viewY, size * tileWidth - 1, size * tileHeight - 1);
	}

	private void drawPiece(Graphics g, Piece p) {
		// Screen position of the piece's top-left corner; pieces larger than one tile take their
		// frames from the large sheet.
		int x = p.pixelX - viewX;
		int y = p.pixelY - viewY;
		int cell = p.size * tileWidth;
		Image sheet = p.size > 1 ? largeSheet : smallSheet;
		drawFrame(g, sheet, p.getBaseFrame(), x, y, cell);
		drawFrame(g, sheet, p.getSpriteFrame(), x, y, cell);
		// Frame 0 means there is no turret or overlay layer.
		int turret = p.getTurretFrame();
		if (turret != 0)
			drawFrame(g, sheet, turret, x, y, cell);
		int overlay = p.getWeaponOverlayFrame();
		if (overlay != 0)
			drawFrame(g, sheet, overlay, x, y, cell);
		// drawFrame left the clip on one cell, so it is reset before the side outline and centre
		// mark.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(sideColors[p.side]);
		g.drawRect(x + 2, y + 2, cell - 5, cell - 5);
		g.fillRect(x + cell / 2 - 3, y + cell / 2 - 3, 6, 6);
		// Shots are drawn only in states 10, 140 and 200 while frames remain.
		if ((p.state == 10 || p.state == 140 || p.state == 200) && p.frames > 0) {
			g.setColor(0xffff00);
			if (p.animType == 1 || p.animType == 2) {
				// For these two animation types projectileX and projectileY are kept at four times
				// pixel scale; with one frame left a ring of radius blastFrame * 3 is drawn at the
				// impact instead.
				if (p.frames >= 2)
					g.fillRect((p.projectileX >> 2) - viewX - 2, (p.projectileY >> 2) - viewY - 2, 4, 4);
				else
					g.drawArc(p.impactX - viewX - p.blastFrame * 3, p.impactY - viewY - p.blastFrame * 3,
							p.blastFrame * 6, p.blastFrame * 6, 0, 360);
			} else if (p.effectVisible) {
				g.drawLine(p.projectileX - viewX, p.projectileY - viewY, p.impactX - viewX, p.impactY - viewY);
			}
		}
		// In state 50 actionResult is drawn centred above the piece, raised by projectileY pixels.
		if (p.state == 50)
			text.drawNumber(g, p.actionResult, x + cell / 2, y - p.projectileY, Graphics.HCENTER);
	}

	private void drawMenu(Graphics g) {
		// Needs a selected piece on the active side; its weapon type is read for every listed
		// entry.
		Piece piece = pieces[players[active].selected];
		int w = getWidth();
		int row = text.cellHeight + 4;
		// The panel holds limit entry rows plus the header row, with 4 pixels below.
		int y = getHeight() - (menu.limit + 1) * row - 4;
		g.setClip(0, 0, w, getHeight());
		g.setColor(0x202020);
		g.fillRect(0, y, w, getHeight() - y);
		g.setColor(0xffffff);
		g.drawRect(0, y, w - 1, getHeight() - y - 1);
		text.drawNumber(g, actionValue, w - 4, y + 2, Graphics.RIGHT);
		if (specialHit) {
			g.setClip(0, 0, w, getHeight());
			g.setColor(0xffff00);
			g.fillRect(4, y + 2, 6, 6);
		}
		y += row;
		// Starting at menu.first, flagged entries are skipped and at most limit entries are drawn.
		for (int i = menu.first, shown = 0; i < menu.size && shown < menu.limit; i++) {
			if (menu.flags[i])
				continue;
			shown++;
			int type = piece.getWeaponType(i);
			g.setClip(0, 0, w, getHeight());
			g.setColor(i == menu.pointer ? 0xffff00 : 0x606060);
			g.fillRect(4, y + 2, 4, 4);
			text.drawLine(g, 1 + type, 12, y, Graphics.LEFT);
			// The number column appears only for weapon types whose weaponStats column 1 is not 0.
			if (Piece.weaponStats[type][1] != 0)
				text.drawNumber(g, piece.weaponState[i][1], w - 4, y, Graphics.RIGHT);
			y += row;
		}
	}

	protected synchronized void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		int x, y, i;
		// Clears to black first; the briefing page then stands alone.
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (mode == MODE_BRIEFING) {
			text.drawPage(g, 4, 4, Graphics.LEFT);
			return;
		}
		// Before the first load there is no map, so only the black screen shows.
		if (map == null)
			return;
		// Only tiles that reach the screen are drawn, starting at the tile under the view's
		// corner.
		for (y = viewY / tileHeight; y < mapHeight && y * tileHeight < viewY + h; y++)
			for (x = viewX / tileWidth; x < mapWidth && x * tileWidth < viewX + w; x++) {
				g.setColor(terrainColors[map[y][x]]);
				g.fillRect(x * tileWidth - viewX, y * tileHeight - viewY, tileWidth, tileHeight);
				// Tiles the reach piece can get to get a pale inner outline.
				if (tileValue(x, y) >= 0) {
					g.setColor(0xe0e080);
					g.drawRect(x * tileWidth - viewX + 3, y * tileHeight - viewY + 3, tileWidth - 7, tileHeight - 7);
				}
			}
		for (i = 0; i < structures.length; i++) {
			x = tileToPixelX(structures[i][1]) - viewX;
			y = tileToPixelY(structures[i][2]) - viewY;
			// Standing structures are filled, fallen ones drawn as a darker outline.
			g.setColor(structures[i][3] > 0 ? 0x808080 : 0x404040);
			if (structures[i][3] > 0)
				g.fillRect(x + 4, y + 4, tileWidth - 8, tileHeight - 8);
			else
				g.drawRect(x + 4, y + 4, tileWidth - 9, tileHeight - 9);
		}
		g.setColor(0xffffff);
		// Segment i joins node i to node i + 1.
		for (i = 0; i < pathEnd; i++)
			g.drawLine(tileToPixelX(pathNodes[i][0]) + tileWidth / 2 - viewX,
					tileToPixelY(pathNodes[i][1]) + tileHeight / 2 - viewY,
					tileToPixelX(pathNodes[i + 1][0]) + tileWidth / 2 - viewX,
					tileToPixelY(pathNodes[i + 1][1]) + tileHeight / 2 - viewY);
		for (i = 0; i < pieceCount; i++)
			if (pieces[i].state != 70)
				drawPiece(g, pieces[i]);
		g.setClip(0, 0, w, h);
		g.setColor(0xffa020);
		for (i = 0; i < effects.length; i++)
			if (effects[i][2] == 2L) {
				// The radius grows 2 pixels per frame, 4 for large; small blasts are centred half
				// a tile in from (x, y), large ones a whole tile in, the middle of a 2 by 2
				// footprint.
				int r = (int)effects[i][3] * (effects[i][4] != 0 ? 4 : 2);
				int c = effects[i][4] != 0 ? tileWidth : tileWidth / 2;
				g.fillArc((int)effects[i][0] + c - r - viewX, (int)effects[i][1] + c - r - viewY, 2 * r, 2 * r, 0, 360);
			}
		// Drawn last so the pointer, cursor and target marks sit above pieces and effects, and the
		// menu above everything.
		markTile(g, toCellX(pointerX), toCellY(pointerY), 1, 0xffffff);
		int selected = players[active].selected;
		if (selected >= 0)
			markTile(g, toCellX(cursorX), toCellY(cursorY), pieces[selected].size, 0xffff00);
		if (targetMarker != 0)
			markTile(g, (targetMarker - 1) % mapWidth, (targetMarker - 1) / mapWidth, 1, 0xff0000);
		// The constructor always puts a TacticalAi at index 1, so the cast holds.
		TacticalAi ai = (TacticalAi)players[1];
		if (active == 1 && ai.selected >= 0 && ai.hasTarget())
			markTile(g, ai.target.tileX, ai.target.tileY, ai.target.size, 0xff0000);
		if (mode == MODE_MENU)
			drawMenu(g);
	}
}
