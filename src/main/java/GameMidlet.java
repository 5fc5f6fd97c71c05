import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: makes the board, loads the new game, shows the board and runs its loop.
 */
public class GameMidlet extends MIDlet implements CommandListener {

	public GameBoard board;

	public Command endTurn = new Command("End turn", Command.SCREEN, 1);
	public Command save = new Command("Save", Command.SCREEN, 2);
	public Command load = new Command("Load", Command.SCREEN, 3);
	public Command exit = new Command("Exit", Command.EXIT, 1);

	protected void startApp() throws MIDletStateChangeException {
		if (board == null) {
			try {
				board = new GameBoard();
				board.newGame();
			} catch (Exception e) {
				throw new MIDletStateChangeException(e.toString());
			}
			board.addCommand(endTurn);
			board.addCommand(save);
			board.addCommand(load);
			board.addCommand(exit);
			board.setCommandListener(this);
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

	/** End turn, Save and Load act only while the player can give orders. */
	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		synchronized (board) {
			if (!board.playerCanAct())
				return;
			try {
				if (c == endTurn)
					board.endTurn();
				else if (c == save)
					board.saveGame();
				else if (c == load)
					board.loadGame();
			} catch (Exception e) {
			}
		}
	}
}
