/**
 * Renders text built from equal-sized glyph cells and handles word wraping
 * and scrolling. The constructor reads the line table from a resource; the
 * glyph data of the lines is loaded by loadLines() into the two-dimensional
 * lineData array. A single line is drawn at the correct position by the
 * drawLine() method.
 * The wrapLines() function wraps a loaded line into rows that fit the view
 * width, drawPage() draws the visible rows and scrolling is done by the
 * scrollUp(), scrollDown() and setScroll() methods.
 * In the glyph data 0x7ffa is a line break and 0x7ffb is a space.
 */
public final class PagedTextView{
			
	/**
	 * A reference to the font's image
	 */
	private javax.microedition.lcdui.Image image;
	
	/**
	 * The vertical gap between the two rows
	 */
	private int vGap = 0;
	
	/**
	 * The total line count.
	 */
	public int lineCount;
	
	/**
	 * The current line that is wrapped
	 */
	private int currentLine;
	
	/**
	 * The view's width
	 */
	public int viewWidth;
	
	/**
	 * The cell count in a row of the image
	 */
	private int columns;
	
	/**
	 * The number of glyphs in the font image
	 */
	private int charCount;
	
	/**
	 * The total row count
	 */
	public int rowCount;
	
	/**
	 * The maximum scroll value (for the last page)
	 */
	public int maxScroll;
	
	/**
	 * The path from wich to read the data
	 */
	private String resourcePath;
	
	/**
	 * The scroll position
	 */
	public int scrollPos = 0;
		
	/**
	 * The number of rows that are displayed at one
	 */
	private int pageRows;
	
	/**
	 * The data about the wrapped lines. wrappedRows[n][0] holds the first
	 * character of the row, wrappedRows[n][1] its character count
	 */
	private short[][] wrappedRows;
	
	
	// public data
	
	/**
	 * The character data of each loaded line (glyph indices).
	 */
	public short[][] lineData;
	
	/**
	 * The line info. lineInfo[n][0] holds the absolute position of 
	 * the data in the file; lineInfo[n][1] holds the character count
	 */
	private short[][] lineInfo;
	
	/**
	 * The width of each cell in pixels.
	 */
	public int cellWidth;
	
	/**
	 * The height of each cell in pixels.
	 */
	public int cellHeight;
	
	/**
	 * Horizontal gap between cells. Widths are count * (cellWidth + hGap) - hGap because no gap
	 * follows the last cell, so 3 cells of 8 pixels with hGap 1 are 26 pixels wide.
	 */
	public int hGap = 0;

	
	/**************************************************************************
	 * The constructor. Reads the line table from the resource; the lines
	 * themselves are loaded by the loadLines() method.
	 * @param path	the resource holding the text data
	 * @param sImage	the image holding the font
	 * @param nColumns the column count of the image
	 */
	public PagedTextView(String path, javax.microedition.lcdui.Image sImage,
								   int nColumns) throws Exception {
		resourcePath = path;
		image = sImage; columns = nColumns;
		// Integer division, so the image width should be an exact multiple of nColumns; 160 / 16
		// gives 10-pixel cells.
		cellWidth = image.getWidth() / columns;
		
		// read the line table from the file
		java.io.InputStream stream = getClass().getResourceAsStream(resourcePath);
		// Resource layout, read big-endian: a short glyph count, a short line count, then one
		// (offset, character count) pair of shorts per line. The glyph data lies at those offsets.
		java.io.DataInputStream dataStream = new java.io.DataInputStream(stream);
		
		// The glyph count also sets cellHeight below. The glyph grid has ceil(charCount / columns)
		// rows, so 100 glyphs in 16 columns give 7 rows, and a 70-pixel-high image gives
		// cellHeight 10.
		charCount = dataStream.readShort();
		
		int i;
		lineCount = dataStream.readShort();
		lineData = new short[lineCount][];
		lineInfo = new short[lineCount][2];
		
		for (i = 0; i <  lineCount; i++) {
			lineInfo[i][0] = dataStream.readShort();
			lineInfo[i][1] = dataStream.readShort();
			// A line stays null until loadLines() fills it. drawLine() and drawRows() draw nothing
			// for a null line, and wrapLines() needs the line loaded.
			lineData[i] = null;
		}
		
		// get the height of a line
		cellHeight = (charCount % columns == 0) ? 
					  image.getHeight() / (charCount / columns) :
					  image.getHeight() / (charCount / columns + 1);
		
		stream.close();
	}
	/**
	 * Loads lines nFirstLine to nFirstLine + nCount - 1 and replaces any already loaded. The
	 * stream is reopened and skipped to the first line's offset, then read on without seeking, so
	 * these lines must lie back to back in index order. nFirstLine + nCount must not exceed
	 * lineCount.
	 */
	public final void loadLines(int nFirstLine, int nCount) throws Exception {
		// load the data of the lines
		java.io.InputStream stream = getClass().getResourceAsStream(resourcePath);
		java.io.DataInputStream dataStream =
			new java.io.DataInputStream(stream);
		dataStream.readFully(new byte[lineInfo[nFirstLine][0]]);
		for (int n = nFirstLine; n < (nFirstLine + nCount); n++) {
			lineData[n] = new short[lineInfo[n][1]];
			for (int n2 = 0; n2 < lineInfo[n][1]; n2++)
				lineData[n][n2] = dataStream.readShort();

		}
		stream.close();
	}

	/**
	 * Draws one unwrapped line, with nBaseLine used as the top edge of the cells. A 0x7ffa code
	 * moves down one row and back to nX itself, not to the aligned start.
	 */
	public final void drawLine(javax.microedition.lcdui.Graphics g,
								int nLine, int nX, int nBaseLine,
								int nAlign) {
		if (lineData[nLine] == null) return;	// line not loaded
		int nChar, nCurrentX = nX, nCurrentY = nBaseLine;
		short[] sData = lineData[nLine];
		
		// move nCurrentX to the correct position
		if (nAlign == javax.microedition.lcdui.Graphics.HCENTER) {
			// Half the full line width, counting break and space codes. 5 cells of 8 pixels with
			// hGap 1 are 44 wide, so x moves 22 to the left.
			nCurrentX -=  (lineInfo[nLine][1] * (cellWidth + hGap) - hGap) / 2;
		} else if (nAlign == javax.microedition.lcdui.Graphics.RIGHT) {
			nCurrentX -=  lineInfo[nLine][1] * (cellWidth + hGap) - hGap;
		}
		
		// now draw the data
		for (nChar = 0; nChar < lineInfo[nLine][1]; nChar++) {
			if (sData[nChar] == (short)0x7ffa) {
				// a break line
				nCurrentX = nX;
				nCurrentY += cellHeight + vGap;
				continue;
			} else if (sData[nChar] != (short)0x7ffb) {							
				// draw the character				
				g.setClip(nCurrentX, nCurrentY, cellWidth, cellHeight);
				// Only the clipped cell shows. The whole font image is shifted so that glyph k, at
				// column k % columns and row k / columns, lands on the cell; with 16 columns,
				// glyph 35 is column 3, row 2. The clip stays set afterwards.
				g.drawImage(image, nCurrentX -
										sData[nChar] % columns * cellWidth,
										 nCurrentY -
										 sData[nChar] / columns * cellHeight,
										 javax.microedition
											.lcdui.Graphics.TOP |
											javax.microedition
											.lcdui.Graphics.LEFT);
			}
			// A space still takes up one cell.
			nCurrentX += cellWidth + hGap;
		}
	}

	/**
	 * Splits line nLine into rows no wider than nWidth and derives pageRows and maxScroll from
	 * nHeight. The line must be loaded. Row starts and lengths are gathered as chars, then stored
	 * as shorts.
	 */
	public final void wrapLines(int nLine, int nWidth, int nHeight) {
		currentLine = nLine;
		viewWidth = nWidth;
		short[] sData = lineData[currentLine];
		// Each row starts with a zero length, which is overwritten when the row closes.
		rowCount = 1;
		int nRowWidth = 0, nPos = 0, nLineBegin = 0, nBlockEnd, nBlockLen;
		int nLength = lineInfo[currentLine][1];
		boolean bRowStart = true;
		StringBuffer sbRowLengths = new StringBuffer(10);	// char count of each row
		StringBuffer sbRowStarts = new StringBuffer(10);	// first char of each row
		sbRowLengths.append((char)0x00);
		sbRowStarts.append((char)0x00);
		
		while (nPos < nLength) {
			// A break closes the row and is counted in neither row, so drawRows(), which draws
			// every code in a row's range, never meets it.
			if (sData[nPos] == (short)0x7ffa) {	// test if the next is line break
				sbRowLengths.setCharAt(sbRowLengths.length() - 1,
					(char)(nPos - nLineBegin));
				nPos++;	// skipp the line break char
				rowCount++;
				nRowWidth = 0;
				bRowStart = true;
				sbRowLengths.append((char)0x00);	
				sbRowStarts.append((char)(nPos));
				nLineBegin = nPos;
				continue;
			}
			
			// Construct virtual block. nBlockEnd becomes the next char after this block.
			// A space is a block of its own, a word ends before the next
			// space or line break.
			nBlockEnd = nPos;
			if (sData[nBlockEnd] == (short)0x7ffb) {
				nBlockEnd++;
			} else {
				while (nBlockEnd < nLength && sData[nBlockEnd] != (short)0x7ffa
						&& sData[nBlockEnd] != (short)0x7ffb)
					nBlockEnd++;
			}
			nBlockLen = nBlockEnd - nPos;
	
			// nRowWidth already holds one trailing gap per placed cell, so this is the row width
			// with the block added. With viewWidth 50, cellWidth 8 and hGap 1, a 3-cell row (27)
			// plus a 3-cell block gives 53 and wraps. A block that starts a row is cut after as
			// many cells as fit, here (50 + 1) / 9 = 5, which relies on nWidth being at least
			// cellWidth. A space that does not fit stays at the end of the current row, and a word
			// that does not fit starts the next row whole.
			if (nRowWidth + nBlockLen * (cellWidth + hGap) - hGap > viewWidth) { 	// block doesn't	
																	// fit in
				if (bRowStart) {
					// the block is wider than a row, so split it
					nPos += (viewWidth - nRowWidth + hGap) / (cellWidth + hGap);
				} else if ((sData[nPos] == (short)0x7ffb) ||
						 (sData[nPos] == (short)0x7ffa)) {
					// a space at the row's end stays in that row
					nPos++;
				}
				
				rowCount++;
				nRowWidth = 0;
				bRowStart = true;
				sbRowLengths.setCharAt(sbRowLengths.length() - 1,
					(char)(nPos - nLineBegin));
				sbRowLengths.append((char)0x00);
				sbRowStarts.append((char)nPos);
				nLineBegin = nPos;
			}  else { 		// block just fits in
				nPos += nBlockLen;
				bRowStart = false;
				nRowWidth += nBlockLen * (cellWidth + hGap);
			}
		}
		
		// now fix the last line
		sbRowLengths.setCharAt(sbRowLengths.length() - 1,
			(char)(nLength - nLineBegin));
		
						
		// creates the data for the rows
		// There is one entry per row, and the length of sbRowLengths always equals rowCount.
		wrappedRows = new short[sbRowLengths.length() ][2];
		for (int n = 0; n < sbRowLengths.length(); n++) {
			wrappedRows[n][0] = (short)sbRowStarts.charAt(n);
			wrappedRows[n][1] = (short)sbRowLengths.charAt(n);
		}
		
		// now calculate the scrolls
		pageRows = 1;
		
		// The first row needs cellHeight and each further row vGap + cellHeight, counted while the
		// total fits in nHeight and never past rowCount. With cellHeight 10, vGap 2 and nHeight 40
		// the totals are 10, 22 and 34, so pageRows is 3. It is at least 1 even when nHeight is
		// smaller than a cell.
		for (int n = 1, nPos2 = cellHeight; n < rowCount
				&& (nPos2 += vGap + cellHeight) <= nHeight; n++)
			pageRows ++;
		
		// With 10 rows and 3 per page, maxScroll is 7, and at that position drawPage() shows rows
		// 7 to 9, a full last page.
		maxScroll = (rowCount <= pageRows) ? 0 : rowCount - pageRows;
	}
	
	/**
	 * returns the actual width of the line (in pixels).
	 */
	public final int getLineWidth(int nLine) {
		// Counts every code of the unwrapped line, breaks and spaces included.
		return lineInfo[nLine][1] * (cellWidth + hGap) - hGap;
	}
	
	public final int getTotalHeight() {
		// Uses rowCount from the last wrapLines() call.
		return rowCount * (cellHeight + vGap) - vGap;
	}
	
	/**
	 * Draws the rows from the current scroll position. Align specifies how
	 * the text will be aligned.
	 */
	public final void drawPage(javax.microedition.lcdui.Graphics g,
								int nX, int nY, int nAlign) {
		// Assumes scrollPos lies within 0..maxScroll. wrapLines() leaves scrollPos as it is, so
		// call setScroll() after rewrapping. Writing the public scrollPos directly skips the
		// clamping.
		int nFirstRow = scrollPos;
		int nCount;
		if ((nCount = rowCount - nFirstRow) > pageRows)
				nCount = pageRows;
		
		drawRows(g, nX, nY, nFirstRow, nCount, nAlign);
	}
	
	/**
	 * Scrolls the certain amount down
	 */
	public final void scrollDown(int nAmount) {
		scrollPos += nAmount;
		if (scrollPos > maxScroll)
			scrollPos = maxScroll;
	}
	
	/**
	 * Scrolls the certain amount up
	 */
	public final void scrollUp(int nAmount) {
		scrollPos -= nAmount;
		if (scrollPos < 0)
			scrollPos = 0;
	}
	
	/**
	 * Sets the scroll value. If it's above the max or below the min, sets it
	 * to the max- or minscrollvalue.
	 */
	public final void setScroll(int nValue) {
		scrollPos = nValue;
		scrollPos = scrollPos > maxScroll ? maxScroll :
									scrollPos < 0 ? 0 : scrollPos;
	}
	
	// ****** drawdata ***********************************************
	
	/**
	 * Draws the specified rows.
	 * @param g	javax.microedition.lcdui.Graphics to draw to
	 * @param nX	x offset
	 * @param nY	y offset
	 * @param nFirstRow the first row to display
	 * @param nCount	the number of rows to display
	 * @param nAlign the horizontal alignment (Graphics.LEFT, HCENTER or RIGHT)
	 */
	public final void drawRows(javax.microedition.lcdui.Graphics g,
							int nX, int nY, int nFirstRow, int nCount, int nAlign) {
		// Draws rows of the line last passed to wrapLines(), which must have run so that
		// wrappedRows matches it.
		if (lineData[currentLine] == null) return;	// line not loaded
		
		int nRow, nCharCount, nCurrentX, nCurrentY = nY;
		short[] sData = lineData[currentLine];
		
		// Any nAlign other than LEFT or HCENTER is drawn right-aligned.
		for (nRow = nFirstRow; nRow < nFirstRow + nCount; nRow++) {
			
			// calculate the row's xpos
			if (nAlign == javax.microedition.lcdui.Graphics.LEFT)
				nCurrentX = nX;
			else if(nAlign == javax.microedition.lcdui.Graphics.HCENTER)
				nCurrentX = nX - (wrappedRows[nRow][1] *
										 (cellWidth + hGap) - hGap) / 2;
			else
				nCurrentX = nX - ((wrappedRows[nRow][1] *
										 (cellWidth + hGap)) - hGap);
				
			// now draw the row
			for (nCharCount = wrappedRows[nRow][0]; nCharCount < (wrappedRows[nRow][0]
												+ wrappedRows[nRow][1]); nCharCount++) {
				// draw the character
				g.setClip(nCurrentX, nCurrentY, cellWidth, cellHeight);
				g.drawImage(image, nCurrentX -
										 sData[nCharCount] % columns * cellWidth,
										 nCurrentY -
										 sData[nCharCount] / columns * cellHeight,
										 javax.microedition.lcdui.Graphics.TOP |
										 javax.microedition.lcdui.Graphics.LEFT);
				
				
				nCurrentX +=  cellWidth + hGap;
			}
			nCurrentY +=  cellHeight + vGap;
		}
	}
	
		// the beloved numberfunctions
	
	public final void drawNumber(javax.microedition.lcdui.Graphics g,
					int nNumber, int nX, int nY, int nAlign) {
		// Digits use a fixed layout in the first row of the font image: digit d sits in cell d and
		// the minus sign in cell 10, all drawn at y = nY. For -25 the cells are 10, 2 and 5.
		String sTemp = "" + nNumber;
		// move the position to the start point
		if (nAlign == javax.microedition.lcdui.Graphics.RIGHT) {
			nX -= sTemp.length() * (cellWidth + hGap) - hGap;
		} else if (nAlign == javax.microedition.lcdui.Graphics.HCENTER) {
			nX -= (sTemp.length() * (cellWidth + hGap) - hGap) / 2;
		}
		
		int nCurrentX = nX;
		int nCount = 0;
		int nLen = sTemp.length();
		if (sTemp.charAt(nCount) == '-') {
			nCount ++;
			g.setClip(nCurrentX, nY, cellWidth, cellHeight);
			g.drawImage(image, nCurrentX -
											  10 * cellWidth,
										 nY,
										javax.microedition
											.lcdui.Graphics.TOP |
											javax.microedition
											.lcdui.Graphics.LEFT);
			nCurrentX +=  cellWidth + hGap;
		}
		
		while (nCount < nLen) {
			g.setClip(nCurrentX, nY, cellWidth, cellHeight);
			// Subtracting 48 turns '0'..'9' into cell numbers 0..9.
			g.drawImage(image, nCurrentX -
										(sTemp.charAt(nCount) - 48) * cellWidth,
										 nY,
										 javax.microedition
											.lcdui.Graphics.TOP |
											javax.microedition
											.lcdui.Graphics.LEFT);
			nCurrentX +=  cellWidth + hGap;
			nCount++;
		}
	}
	
	/**
	 * Width that drawNumber() uses: one cell per digit plus one for a minus sign. For 1234 with
	 * cellWidth 8 and hGap 1 that is 4 * 9 - 1 = 35 pixels.
	 */
	public final int measureNumber(int nNumber) {
		int nNumSize = 1;
		
		// calulate the number's width

		boolean bNegative = nNumber < 0;
		int nAbsNumber = bNegative ? -1 *
											 nNumber : nNumber;
		
		
		while(nAbsNumber >= 10) {
			nNumSize ++;
			nAbsNumber /= 10;
		}
		
		return (bNegative) ? (nNumSize + 1) * (cellWidth + hGap) - hGap :
								 nNumSize * (cellWidth + hGap) - hGap;
	}
}
