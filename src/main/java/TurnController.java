/*
 * Runs one side's turn over the pieces stored at board.pieces[first] up to board.pieces[first +
 * count - 1], a range that setup() assigns. update() is called again and again and acts on state,
 * while onKey() and handleTap() turn input into a move, an attack, a piece switch or a menu, using
 * the codes that resolveAction() returns. commitMove() enters state 30; once every own piece
 * reports a stopped result, update() finishes the move and enters 35. State 35 falls back to 10
 * once both the opponent and board.players[2] are in 10, 20 or 35. selectPiece() reorders the
 * range in board.pieces, so the selected piece always ends up at index first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TurnController{ // object were the turns are controlled

	// states: 10 and 20 wait for input, 30 moves the pieces,
	// 35 waits for the other controllers, 40 scrolls to the target
	
	public boolean fastForward;
	
	public int selected;
	
	public int state;
	
	public int first; // start of the turns pieces in pieces
	public int count;
	
	public int targetX;
	public int targetY;
	
	public int previousState;
	
	public int timer;
	
	public byte xDir, yDir;
	
	public GameBoard board = GameBoard.getInstance();
	
	/**
	 * Returns -1 when allStopped() finds every own piece in state 70 or out of supply. Otherwise
	 * it reorders the range starting from the current selection, or from first when nothing is
	 * selected, so selected becomes first. The paths, view centring and next state are set only
	 * when that piece is not in state 70.
	 */
	public int advanceTurn() {  // starts a turn, returns the id of the piece that can be moved for this turn or -1 if no piece can be moved anymore for this turn
		
		fastForward = false;
		
		if (!allStopped()) {
			int from = selected < 0 ? first :
				                       selected;
			selectPiece(from);									   
			selected = first;
			
			board.clearHighlights();
			
			// With no own piece at full action points the start piece stays selected.
			int next;
			// The && short-circuits, so findNextMovable() only runs when the piece at first is
			// below full supply.
			if (board.pieces[selected].supply
			                       < board.pieces[selected].fullSupply()
			    && (next = findNextMovable(selected)) >= 0){
				selected = next;
			}
			
			if (board.pieces[selected].state != 70) {
				
				board.computePaths(board.pieces[selected]);
	
				board.showEffect(board.pieces[selected].pixelX,
				                      board.pieces[selected].pixelY,
				                      board.scrollMargin);
	
				board.updateView();
				
				chooseNextState();
			}
		} else {
			selected = -1;
		}
		
		
		return selected;
	}
	
	/**
	 * The update loops and range checks all read first and count, so this sets them, clears the
	 * selection and starts the controller in state 20 with the timer at zero.
	 */
	public void setup(int firstIndex, int n,
	                               byte flipX, byte flipY)
	{
		
		xDir = flipX;
		yDir = flipY;
	
		first = firstIndex;
		count = n;
	
		selected = -1;
		
		setState(20);
		timer = 0;
	}
	
	/**
	 * Goes to 10 when no other own piece is movable. With count 3, selected at first and the other
	 * two below full supply, the search checks first+1, first+2 and then first, returns first,
	 * which equals selected, and so picks 10.
	 */
	public final void chooseNextState() {
		int newState = findNextMovable(selected);
		
		if (newState == -1 || newState == selected) {
			setState(10);
		} else {
			setState(20);
		}
	}
	
	/**
	 * previousState is what state 40 restores at the end of its scroll.
	 */
	public final void setState(int newState) {
		previousState = state;
		state = newState;
	}
	
	public void stopFastForward() {
		fastForward = false;
	}
	
	public void update() {
		int i;
		int result;
	
		switch (state) {
		case 10:
		case 20:
			for (i = first; i < first + count; i++)
				board.pieces[i].update(fastForward);
			break;
		
		case 30:
			boolean stopped = true;
		
			for (i = first; i < first + count; i++) {
				// A piece result of 0 or 70 counts as stopped; any other result keeps the phase
				// running. A result of 30 also copies that piece's last path index into
				// board.pathEnd.
				result = board.pieces[i].update(fastForward);

				if (result != 0 &&
				     result != 70) {
					stopped = false;
				
					if (result == 30)
						board.pathEnd = board.pieces[i].pathLength - 1;
				}
			}
			
			if (selected >= 0) {
				// While the selected piece is in state 40 or has just left it, the view follows it
				// with a wider margin of extraMargin plus two scrollMargins.
				if (board.pieces[selected].state == 40 || 
				    board.pieces[selected].previousState == 40)
					 board.showEffect(board.pieces[selected].pixelX, 
				                   board.pieces[selected].pixelY,
				                   board.extraMargin + board.scrollMargin +
				                             board.scrollMargin);
		    }
			
			if (stopped) {
				board.finishMove();
				board.updateView();
				
				setState(35);
			}
			break;
			
		case 35:
			for (i = first; i < first + count; i++)
				board.pieces[i].update(fastForward);
				
			TurnController opponent;
			int opponentState = (opponent = getOpponent()).state;
			int partnerState = board.players[2].state;
						
			// Each of 10, 35 and 20 is accepted for both controllers, so this side waits only
			// while another controller is still in 30 or 40.
			if ((opponentState == 10 || opponentState == 35
			            || opponentState == 20) &&
			    (partnerState == 10 || partnerState == 35
			            || partnerState == 20)) {
			    
			    if (selected >= 0) {
					board.clearHighlights();
	
					stopFastForward();
	
					// A selected piece that has reached state 70 is dropped from the selection
					// instead of being focused.
					if (board.pieces[selected].state == 70) {
						selected = -1;                         
					} else {
						board.focusPiece(selected);
					}
					
					board.repaint();
				}
				
	    		setState(10);
			}
			
			break;
			
		case 40:
			// The step of 8 is passed on each tick; once scrollTowards() returns true, the state
			// from before 40 comes back.
			if (board.scrollTowards(targetX, targetY, 8)) {
								
				setState(previousState);
				    
				board.updateView();
				board.repaint();
			}
			
			break;
		}
		
	}					
	
	
	public void onKey(short keyCode) {
		if (state == 10 || state == 20) {
			board.handleKey(keyCode);
		}
	
		// Bit 0x10 of keyCode acts as a tap at the pointer's cell in states 10 and 20. In state 30
		// it sets fastForward, which update() passes to every own piece.
		if ((keyCode & 0x10) != 0) {
			switch (state) {
			case 10:
			case 20:
				board.pathEnd = -1;
				
				handleTap(board.toCellX(board.pointerX),
									 board.toCellY(board.pointerY));
				break;
	
			case 30:

				if (!fastForward)
					fastForward = true;
				
				break;
			}
		}
	}

	public final void setKeyState(short shKey) {
		board.keyState = shKey;
	}
	
	/**
	 * Tests the size-by-size square whose top-left cell is (x, y). For size 2 at (3,4) it checks
	 * (4,5), (3,5), (4,4) and (3,4). A cell fails if its tile is not passable or another piece
	 * holds it; the selected piece and negative pieceAt() results do not count.
	 */
	public final boolean canFit(Piece piece, int x, int y) {
		int y2;
		int x2;
		int occupier;
		
		for (y2 = piece.size - 1; y2 >= 0 ; y2--)
			for (x2 = piece.size - 1; x2 >= 0; x2--) {
				if (((occupier = board.pieceAt(x + x2,
				              y + y2)) != selected && occupier >= 0) ||
				    !board.isPassable(board.tileAt(x + x2, y + y2))) {
				   
					return false;
				}
			}
		
		return true;
	}
	
	/**
	 * Codes: 0 is a tap on the selected piece in state 20, 1 the same tap at full supply in
	 * another state, 2 a refused target, 3 a move, 4 an attack, 5 a switch to another own piece, 6
	 * a tile target, and 100 nothing. A piece of size 2 or more is tested at the cursor cell
	 * through canFit(); a size 1 piece uses (x, y).
	 */
	public final int resolveAction(int x, int y) {
		
		boolean blocked = false;
		Piece selectedPiece = null;
		Piece mouseOver = null;
		
		int hitX = board.toCellX(board.cursorX);
		int hitY = board.toCellY(board.cursorY);
		
		int mouseOverId = board.hoverIndex;
		
		if (mouseOverId >= 0) {
			if (board.pieces[mouseOverId].state != 70) {
				mouseOver = board.pieces[mouseOverId];
			} else {
				mouseOverId = -1;
			}
		}
		
		board.specialHit = false;
		
		if (selected >= 0) {
			selectedPiece = board.pieces[selected];
			
			if (selectedPiece.size >= 2) {
				blocked = !canFit(selectedPiece, hitX, hitY);
			} else {
				hitX = x;
				hitY = y;
			}
		
			byte supplyLeft = board.tileValue(hitX, hitY);
	
			// Move when the square fits, the tile value is not -1, and either no live piece is
			// hovered or the hovered piece is the selected one and the cell is off its own tile.
			if (!blocked && supplyLeft != -1 && (mouseOver == null ||
			                (mouseOver == selectedPiece && (hitX != selectedPiece.tileX ||
			                        hitY != selectedPiece.tileY))))
			{	
				return 3; // is drawn by pieces itself
			}  else if (mouseOverId != selected) {
			
				if (mouseOverId >= 0) {
					// Switching to another own piece (5) needs state 10 or 20 and both pieces at
					// full supply; otherwise the tap is refused with 2.
					if (mouseOverId >= first
									&& mouseOverId < first + count) {
						// another own piece
						if (state != 20
									&& state != 10 ||
						    selectedPiece.supply !=
						          selectedPiece.fullSupply() ||
						    mouseOver.supply !=
						          mouseOver.fullSupply())
							return 2;
			
						return 5;
					}
					
					if (!selectedPiece.canAttack(mouseOver)) {
							return 2;
					}
							
					// specialHit is set only for a side 2 target when the close-combat slot's
					// weapon type is 18.
					if (mouseOver.side == 2 &&
							selectedPiece.getWeaponType(selectedPiece.closeCombatSlot) == 18)
						board.specialHit = true;
							
					board.actionValue =
							  GameBoard.rangeIndex(selectedPiece.getMinDistance(mouseOver));
					
					return 4;
				}
				
				int tile;
				if ((tile = board.tileAt(x, y)) >= 0) {
					if (board.isUsableTile(tile) &&
							selectedPiece.canMoveTo(x, y)) {
						board.actionValue =
											 selectedPiece.getRangeIndexAt(x, y);
							
						targetX = x;
						targetY = y;
							
						return 6;
					}
					
					return 2;
				}
					
				return 2;
			} else {
				// When the selected piece is tapped, state 20 gives 0, full supply gives 1, and
				// otherwise the call falls through to 100.
				if (state == 20) {
					return 0;
				}
				
				if (selectedPiece.supply == selectedPiece.fullSupply()) {
					return 1;
				}
			}
		} else if (state == 20 && mouseOverId >= 0) {
			if (mouseOverId >= first && 
			        mouseOverId < first + count) {
			 return 5;
			}
		}
		
		return 100;
	}
	
	public final TurnController getOpponent() {
		return (board.players[0]
		                       != this ?
		                       board.players[0] :
		 board.players[1]);
	}
	
	/**
	 * Walks the range in a circle, starting just after startIndex, or at first when startIndex
	 * lies outside the range. It returns the first piece that is not in state 70 and has full
	 * supply, and gives up with -1 after count steps. With first 4, count 3 and a start of 5, it
	 * checks 6, then 4, then 5, so startIndex itself can be the answer.
	 */
	public final int findNextMovable(int startIndex) {
		int i = startIndex;
		int iterations = 0;
		
		if (i < first || i >= first + count)
			i = first - 1;
			
		// Find next available
		do {
			if (iterations++ >= count)
				return -1;
			
			if (++i >= first + count)
				i = first;
			
		} while (
				board.pieces[i].state == 70
					  || board.pieces[i].supply !=
		                        board.pieces[i].fullSupply());
			
		return i;
	}
	
	/**
	 * Swaps the start piece into slot first, then builds a nearest-neighbour chain: each slot p+1
	 * gets the piece in state other than 70 that is closest to the piece in slot p. Because
	 * entries of board.pieces are swapped, an index taken earlier for a piece in this range may
	 * name a different piece afterwards.
	 */
	public final void selectPiece(int startIndex) {

		int i;
		int next;
		
		if (board.pieces[startIndex].state == 70) {
			startIndex = findNextMovable(startIndex);
		}
		
			// no movable piece
		if (startIndex < 0)
			return;

			// swap startindex to the right list pos
		if (startIndex != first) {
			Piece temp = board.pieces[first];
	
			board.pieces[first] =
										 board.pieces[startIndex];
											 
			board.pieces[startIndex] = temp;
		}
	
		// order the following pieces by distance, the nearest first
	
		int bestResult, bestTarget;
		
		for (startIndex = first; startIndex < 
		         first + count - 1; startIndex++) {
			bestTarget = -1;
			bestResult = Integer.MAX_VALUE;
	
			for (i = startIndex + 1;
				 i < first + count; i++) {
			
				if (board.pieces[i].state != 70
					  && (next = board.pieces[startIndex].getMinDistance(board.pieces[i])) < bestResult) 
				{
					bestResult = next;
					bestTarget = i;
				}
			}
			
			// With no later piece outside state 70, the rest of the range keeps its order.
			if (bestTarget < 0)
				return;
				
			Piece temp = board.pieces[startIndex + 1];
	
			board.pieces[startIndex + 1] =
										 board.pieces[bestTarget];
											 
			board.pieces[bestTarget] = temp;
		}
	}
	
	public final void handleTap(int x, int y) {
		int action = resolveAction(x, y);
		
		int hitX, hitY;
		
		Piece targetPiece = null;
		if (selected >= 0)
			targetPiece = board.pieces[selected];
	                      
	    int hitId = board.pieceAt(x,
	                                       y);
		
		Piece hitPiece;
		
		switch (action) {
		case 0:
			setState(10);
			board.repaint();
			break;
			
		case 3:
			// commitMove() sets state 30 before the move starts, so update() carries out the
			// move.
			commitMove();

			hitX = x;
			hitY = y;
		
			// A large piece's path goes to the cursor cell, the same cell that canFit() tested in
			// resolveAction().
			if (targetPiece.size >= 2) {
				hitX = board.toCellX(board.cursorX);
				hitY = board.toCellY(board.cursorY);
			}

			board.computePath(hitX, hitY);
			targetPiece.setPath(0, board.pathNodes,
			                 board.pathEnd);
            break;
            
		case 5:
			if (hitId >= 0)
				pickPiece(hitId);
			break;
	
		case 1:
			chooseNextState();
			board.repaint();
			break;
			
		case 4:
			commitMove();
			
			// board.hoverIndex is the piece that resolveAction() matched for code 4.
			hitPiece = board.pieces[board.hoverIndex];
			
			board.fillActionMenu(board.actionMenu, targetPiece,
			                             hitPiece);
			
			board.openMenu(board.actionMenu);
			board.actionMenu.resetPointer();
			
			board.changeMode(47);
			break;

		case 6:
			board.fillTileMenu(board.actionMenu, targetPiece,
			                       targetX, targetY);
			board.openMenu(board.actionMenu);
			board.actionMenu.resetPointer();
			
			board.changeMode(47);
			break;
			
		case 2:
			commitMove();
			targetPiece.faceToward(x, y);
			break;	
		}
	}

	public final void pickPiece(int id) {
		board.clearHighlights();
		
					selectPiece(id);
					
					selected = first;
					
					if (selected >= 0)
						board.focusPiece(
						                       selected);
					board.repaint();
	}
	
	public boolean isFinished() {
		return false;
	}
	
	/**
	 * Stays true for an empty range, and a piece in state 70 counts as stopped whatever its
	 * supply.
	 */
	public final boolean allStopped() {
		int i;
		for (i = first; i < first + count; i++) {
			if (board.pieces[i].state != 70 &&
			   board.pieces[i].supply > 0)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Loops over board.pieceCount, so it resets every piece on the board, not just this
	 * controller's range.
	 */
	public final void resetPieces() {
		int i;
		for (i = board.pieceCount - 1; i >= 0; i--)
			board.pieces[i].resetTurn();
	}
	
	public final void applyAction(int action) {
		// Resolves the stored target again, so the menu choice is applied under the current
		// conditions. Only codes 4 and 6 act; any other code does nothing.
		switch (resolveAction(targetX, targetY)) {
		case 4:
			attack(action, board
												.pieces[board.hoverIndex]);
			break;
						
		case 6:
			board.pieces[selected].fireAtStructure(
					action,
					board.tileAt(targetX,
											  targetY));
		}
	}	
	
	public final void attack(int weapon,
	                                 Piece target)
	{
		Piece attacker = board.pieces[
			                                 selected];
		attacker.attackTarget(weapon, target);
		
	
		// onAttacked() does nothing in this class, but neither it nor the class is final, so a
		// subclass can react to the attack.
		getOpponent().onAttacked(target,
			                                 attacker);
	}
	
	public final void onPieceEvent(int event) {
		// Any event other than 0 or 70 that comes while waiting in 10, 20 or 35 switches to 30, so
		// update() runs the moving loop.
		if (event != 0 && event != 70 &&
		    (state == 10 || state == 20 || state == 35)) {
			commitMove();
		}
		
		if (selected >= 0 &&
		    (event == 10 || event == 200 || event == 140)) {
			board.showEffect(board.pieces[selected].pixelX,
			                      board.pieces[selected].pixelY,
			                      board.scrollMargin);
		}
	}
	
	public void onAttacked(Piece target, Piece attacker)
	{
	}
	
	/**
	 * Swaps the two pieces but leaves each slot's side value in place, so a side belongs to the
	 * position, not to the piece.
	 */
	public void swapPieces(int piece1, int piece2) {
		Piece ref = board.pieces[piece1];
		int side1 = board.pieces[piece1].side, side2 =
		                           board.pieces[piece2].side;
		board.pieces[piece1] = board.pieces[piece2];
		board.pieces[piece1].side = side1;
		board.pieces[piece2] = ref;
		board.pieces[piece2].side = side2;
	}
	
	public final void commitMove() {
		board.selectionMode = 0;
	
		setState(30);
	}
	
	public final void requestMove(int x, int y) {
		targetX = x;
    	targetY = y;
	    	
	    // The guard keeps a repeated request from writing 40 into previousState, which would leave
	    // state 40 with nothing to return to.
	    if (state != 40)
			setState(40);
	}
	
	public final void selectNextPiece() {
		int sel = selected;
		
	   	// With nothing selected, sel briefly holds the best distance to the pointer, found among
	   	// own pieces in state 0. It then becomes one less than the winner's index, so
	   	// findNextMovable() starts its search at that winner.
	   	if (sel < 0) {
	   		int i;
	   		// no piece selected, so take nearest
	   		sel = Integer.MAX_VALUE;
	   		int destination = first;
	   		
	   		for (i = first; i < first +
	   		                           count; i++) {
	   			int distance;
	   			
	   			if (board.pieces[i].state != 70
	   			    && board.pieces[i].state == 0
	   			    &&	(distance = board.pieces[
	   			                          i].getMinDistanceTo(
	   		                       board.pointerX,
	   		                       board.pointerY))
	   			                               < sel) {
	   		               sel = distance;
	   		               destination = i;
	   		          }
	   		      }
	   		
	   		sel = destination - 1;
	   	}	  else if (sel >= 0 && 
	   	              	 board.pieces[sel].supply <= 0) {
	   	              	 
			board.pieces[sel].setState(0);
		}
	    
	    board.clearHighlights();
	    selected = findNextMovable(sel);
	    board.focusPiece(selected);
	    board.repaint();
	    
	    // selectionMode 1 is set here and set back to 0 by commitMove(). requestMove() then
	    // scrolls the view to the new piece's tile.
	    board.selectionMode = 1;
	    
	    requestMove(board.pieces[selected].tileX,
	                          board.pieces[selected].tileY);
	}
	
	public void saveState(DataOutputStream data)
	                         throws Exception 
	{
		// loadState() must read the same fields in the same order. previousState, timer, fastForward,
		// xDir and yDir are not saved.
		data.writeInt(first);
		data.writeInt(count);
		
		data.writeInt(selected);
		
		data.writeInt(targetX);
		data.writeInt(targetY);
		
		data.writeInt(state);
	}
	
	public void loadState(
			        DataInputStream data)
			        throws Exception 
	{
		// Reads the same six ints, in the same order, that saveState() writes.
		first = data.readInt();
		count = data.readInt();
		
		selected = data.readInt();
		
		targetX = data.readInt();
		targetY = data.readInt();
		
		state = data.readInt();
	}
	
	public int getKind() {
		// Returns 0 in this class; the method is not final, so a subclass can override it.
		return 0;
	}
}
