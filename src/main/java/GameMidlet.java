/*
 * Drives the MIDlet's life: the first startApp builds the board, starts the level and runs the
 * board's loop on its own thread, and later calls only show the board again. Commands on the board
 * end the turn or open a Save, Load and Exit list, and those game actions run under the board's
 * lock.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: makes the board, loads the new game, shows the board and runs its loop.
 */
public class GameMidlet extends MIDlet implements CommandListener {

	public GameBoard board;

	public Command endTurn = new Command("End turn", Command.SCREEN, 1);
	public Command menu = new Command("Menu", Command.SCREEN, 2);
	public Command back = new Command("Back", Command.BACK, 1);

	/** The game's own menu: Save, Load, Exit. */
	public List menuList = new List("Menu", List.IMPLICIT, new String[] { "Save", "Load", "Exit" }, null);

	protected void startApp() throws MIDletStateChangeException {
		// Only the first start builds the board; resuming after pauseApp just shows it again.
		if (board == null) {
			try {
				board = new GameBoard();
				board.newGame();
			} catch (Exception e) {
				// A failure while loading resources or the level stops the MIDlet from starting.
				throw new MIDletStateChangeException(e.toString());
			}
			board.addCommand(endTurn);
			board.addCommand(menu);
			board.setCommandListener(this);
			menuList.addCommand(back);
			menuList.setCommandListener(this);
			// Set before the thread starts, since run leaves at once while it is false.
			board.running = true;
			new Thread(board).start();
		}
		Display.getDisplay(this).setCurrent(board);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		board.running = false;
	}

	/**
	 * Menu shows the menu list; a choice in it (read before the board is shown again) or Back returns
	 * to the board. End turn, Save and Load act only while the player can give orders.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == menu) {
			Display.getDisplay(this).setCurrent(menuList);
			return;
		}
		// -1 for every command other than a list selection, so Back only returns to the board.
		int choice = c == List.SELECT_COMMAND ? menuList.getSelectedIndex() : -1;
		if (d == menuList)
			Display.getDisplay(this).setCurrent(board);
		if (choice == 2) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		// The board's own lock, so a turn change, save or load never runs during a tick or a
		// paint; errors from them are caught and dropped.
		synchronized (board) {
			if (!board.playerCanAct())
				return;
			try {
				if (c == endTurn)
					board.endTurn();
				else if (choice == 0)
					board.saveGame();
				else if (choice == 1)
					board.loadGame();
			} catch (Exception e) {
			}
		}
	}
}
