/** A ring that is to imitate the choice group. You can use this
 *  to get the first non selected object in a ring. This works when drawing
 *  a ring with limited visible entrys. It keeps the current element visible
 *  throughout the whole process. Elements whose flag is set are skipped.
 */
public final class ChoiceRing {

	/** The ring size */
	public int size;
	/**
	 * Subtracted from the indices passed to setFlag() and setPointer(). All other indices, pointer
	 * and first included, are 0-based.
	 */
	public int offset;
	
	/** Number of visible elements */
	public int limit;
	
	/** Flags that show whether an element is selected or not */
	public boolean[] flags;
	
	/** Current element */
	public int pointer;
	
	/** Index of the fist element that is visible */
	public int first;
	
	/** Number of free elements */
	public int freeCount;
	public int anchor;
	public int mark;

	public ChoiceRing(int nSize, int nOffset) {
		size = nSize; offset = nOffset;
		pointer = 0;
		first = 0;
		limit = size;
		
		int n;
		freeCount = size;
		flags = new boolean[size];
		for (n = 0; n < size; n++)
			flags[n] = false;	// no mark is selected

	}	
	
	
	/** Changes the status of the mark */
	public final void setFlag(int nIndex, boolean bSelected) {
		// freeCount moves by one on every call, so call this only when the flag actually changes.
		// move() and resetPointer() count the flags directly instead.
		flags[nIndex - offset] = bSelected;
		
		if (bSelected) freeCount--;
		else freeCount++;
	}
	
	public final void setPointer(int nIndex) {
		pointer = nIndex - offset;	
	}
	
	
	/** ----------------------------------------------------------------------
	 * Helper function */
	
	/**************************************************************************
	 * Counts the free elements before nIndex */
	private int countFreeBefore(int nIndex) {
		int n, m; 
		
		for (n = 0, m = 0; n != nIndex; n++)
			if (!flags[n]) m++;

		return m;
	}
	
	
	/**************************************************************************
	 * Returns the index of the nth element */
	private int freeIndexAt(int nNth) {
		// Returns the index just after the nNth free element, or 0 for nNth 0. With flags false,
		// true, false, false, freeIndexAt(1) is 1 and freeIndexAt(2) is 3.
		int i = 0;	// index
		int n = 0; // current nth
		while (n != nNth)
			if (flags[i++] == false) n++;

		return i;
	}
	
	/**************************************************************************
	 * Counts the number of free elements in the range nFirst to nLast (included) */
	public final int countFreeRange(int nFirst, int nLast) {
		int m, n;
		for (m = 0, n = nFirst; n < nLast + 1; n++)
			if (!flags[n]) m++;
		
		return m;
	}
	
	/**************************************************************************
	 * Counts the elemends set to true */
	private int countSetFlags() {
		return size - countFreeRange(0, size - 1);
	}
	
	
	/** ----------------------------------------------------------------------
	 * Main functions */
	
	/**************************************************************************
	 * Places the pointer to the first free element and scrolls the first to
	 * the first index */
	public final void resetPointer() {
		first = 0;
		
		// find first free
		if (countSetFlags() != size) {
			// The guard keeps this loop inside the array. With every flag set, first and pointer
			// stay 0.
			while (flags[first])
				first++;
		}
		
		pointer = first;
		return;
	}

	
	/*************************************************************************
	 * Scrolls the group */
	public final void move(boolean bUp) {
		if (countSetFlags() == size) {
			// no free elements
			return;
		}
		
		int nInc = 1;
		if (bUp) nInc = -1;
		
		int nFirstRank, nFreeTotal, nPointerRank;
		
		// Steps in the given direction, wrapping at both ends, until it reaches a free element;
		// the guard above ensures one exists.
		do {
			if ((pointer += nInc) >= size)
				pointer = 0;
			if (pointer < 0)
				pointer = size - 1;
		} while (flags[pointer]);
		
		// rearange first if ring bigger than the limit
		if (limit != size) {
			// Works on ranks among free elements. When the pointer is at or above first, first
			// moves to one free element above it. When the pointer reaches the last visible slot
			// or beyond, first moves so the pointer sits second from the bottom; limit 5 and rank
			// 7 give first rank 4. This is limited so the window does not run past the last free
			// element.
			nPointerRank = countFreeBefore(pointer);	// top Index
			nFirstRank = countFreeBefore(first); 
			if (nPointerRank - 1 < nFirstRank)	// see if the pointer is above the first
				nFirstRank = nPointerRank != 0 ? nPointerRank - 1 : 0;
			if (nFirstRank + limit < nPointerRank + 2) {
				nFirstRank = nPointerRank - limit + 2;
				nFreeTotal = countFreeRange(0, size - 1);
				if (nFirstRank + limit > nFreeTotal)
					nFirstRank = nFreeTotal - limit;
			}
			
			first = freeIndexAt(nFirstRank);
		}
		
		return;
	}
}
