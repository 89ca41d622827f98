/*
 * Names the kinds of text data, from all data to font offsets.
 */
package com.lornenia.pdfbox.text;

public enum Data {
	ALL,
	PAGE_LINES_MAP,
	FONT_INFO_LIST,
	AVG_FONT_SIZE,
	AVG_VERTICAL_SPACE_BETWEEN_LINES,
	TEXT,
	FONT_OFFSETS;
}
