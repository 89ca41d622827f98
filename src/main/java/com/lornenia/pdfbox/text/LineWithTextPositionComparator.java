/*
 * Sorts lines in ascending order of the Y coordinate of each line's first text position.
 */
package com.lornenia.pdfbox.text;

import java.util.Comparator;

public class LineWithTextPositionComparator implements Comparator<HolmesPdfLineStripper.LineWithTextPositions> {

	@Override
	public int compare(HolmesPdfLineStripper.LineWithTextPositions line1, HolmesPdfLineStripper.LineWithTextPositions line2) {
		// Each line must hold at least one text position for get(0) to succeed.
		float y1 = line1.getTextPositions().get(0).getY();
		float y2 = line2.getTextPositions().get(0).getY();
		return Float.compare(y1, y2);
	}

}
