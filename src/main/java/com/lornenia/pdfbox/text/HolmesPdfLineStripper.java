/*
 * Extends PDFTextStripper so that one getText pass also builds, for each page, a list of lines
 * that keep their glyphs and their font and colour runs as index ranges into the line text.
 * getLinesInfo sets the page range and runs getText, whose overridden callbacks fill pageLinesMap.
 * It then derives font counts, the average size and the line spacing from those lines. The line
 * buffers and run markers are state shared between the callbacks, and startLine resets them after
 * each line.
 */
package com.lornenia.pdfbox.text;

import com.lornenia.munchbot.ingestion.models.ColorOffset;
import com.lornenia.munchbot.ingestion.models.FontOffset;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strips the text of a PDF as lines, each with its glyphs (TextPositions), font runs and colour runs, and gives
 * the figures of those lines that the section extraction rests on. Text lying inside one of the given images is
 * part of the figure and is left out of the lines.
 */
public class HolmesPdfLineStripper extends PDFTextStripper {

	private static final Logger LOGGER = LoggerFactory.getLogger(HolmesPdfLineStripper.class);

	private static final Set<Data> SUPPORTED_DATA = EnumSet.of(Data.ALL, Data.PAGE_LINES_MAP, Data.FONT_INFO_LIST,
			Data.AVG_FONT_SIZE, Data.AVG_VERTICAL_SPACE_BETWEEN_LINES, Data.TEXT);

	private final List<InfoSectionImage> images;
	/**
	 * Keyed by object identity, so a lookup succeeds only with the same TextPosition instance that
	 * processTextPosition saw.
	 */
	private final Map<TextPosition, String> glyphColors = new IdentityHashMap<>();
	private LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap = new LinkedHashMap<>();
	private StringBuilder lineText;
	private List<TextPosition> lineTextPositions;
	private List<FontOffset> lineFontOffsets;
	private List<ColorOffset> lineColorOffsets;
	private TextPosition fontRunStart;
	private int fontRunStartIndex;
	private String colorRun;
	private int colorRunStartIndex;

	public HolmesPdfLineStripper() throws IOException {
		this(Collections.emptyList());
	}

	/**
	 * The colour operators are added so that the graphics state follows fill-colour changes, which
	 * processTextPosition reads.
	 */
	public HolmesPdfLineStripper(List<InfoSectionImage> images) throws IOException {
		this.images = images;
		setSortByPosition(true);
		addOperator(new SetNonStrokingColorSpace());
		addOperator(new SetNonStrokingColor());
		addOperator(new SetNonStrokingColorN());
		addOperator(new SetNonStrokingDeviceGrayColor());
		addOperator(new SetNonStrokingDeviceRGBColor());
		addOperator(new SetNonStrokingDeviceCMYKColor());
		startLine();
	}

	/**
	 * Returns the asked data of the lines of the pages from startPage to endPage (0 and 0 mean every page).
	 */
	public Map<Data, Object> getLinesInfo(PDDocument document, int startPage, int endPage, Data... dataTypes)
			throws IOException, UnsupportedDataTypeException {
		for (Data dataType : dataTypes) {
			if (!SUPPORTED_DATA.contains(dataType)) {
				throw new UnsupportedDataTypeException("Data type " + dataType + " is not given by the line stripper");
			}
		}
		// 0 stands for an open end: 0 and 0 strip from page 1 to the last page.
		setStartPage(startPage == 0 ? 1 : startPage);
		setEndPage(endPage == 0 ? Integer.MAX_VALUE : endPage);
		// Running getText is what fills pageLinesMap through the callbacks, so the figures below
		// depend on it running first.
		String text = getText(document);

		Map<String, FontInfo> fontInfos = new LinkedHashMap<>();
		double fontSizeSum = 0;
		int charCount = 0;
		double verticalSpaceSum = 0;
		int lineGaps = 0;
		for (List<LineWithTextPositions> pageLines : pageLinesMap.values()) {
			for (int i = 0; i < pageLines.size(); i++) {
				for (TextPosition textPosition : pageLines.get(i).getTextPositions()) {
					// Whitespace glyphs are left out of the font counts and the average size.
					if (textPosition.getUnicode().trim().isEmpty()) {
						continue;
					}
					fontInfos.computeIfAbsent(textPosition.getFont().getName(), name -> new FontInfo(textPosition.getFont())).charCount++;
					// The x scale serves as the glyph's font size, here and in the line gap below.
					fontSizeSum += textPosition.getXScale();
					charCount++;
				}
				// The gap is the difference between the first glyphs' y values, minus the previous
				// glyph's x scale: y 100 with scale 12, then y 118, gives 6. Gaps are only taken
				// within a page.
				if (i > 0) {
					TextPosition previous = pageLines.get(i - 1).getTextPositions().get(0);
					verticalSpaceSum += pageLines.get(i).getTextPositions().get(0).getY() - previous.getY() - previous.getXScale();
					lineGaps++;
				}
			}
		}
		Map<Data, Object> linesInfo = new EnumMap<>(Data.class);
		linesInfo.put(Data.PAGE_LINES_MAP, pageLinesMap);
		linesInfo.put(Data.FONT_INFO_LIST, fontInfos.values());
		linesInfo.put(Data.AVG_FONT_SIZE, charCount == 0 ? 0d : fontSizeSum / charCount);
		linesInfo.put(Data.AVG_VERTICAL_SPACE_BETWEEN_LINES, lineGaps == 0 ? 0d : verticalSpaceSum / lineGaps);
		linesInfo.put(Data.TEXT, text);
		// Unless ALL is asked, only the asked keys stay; asking for nothing leaves an empty map.
		Set<Data> asked = EnumSet.noneOf(Data.class);
		Collections.addAll(asked, dataTypes);
		if (!asked.contains(Data.ALL)) {
			linesInfo.keySet().retainAll(asked);
		}
		return linesInfo;
	}

	@Override
	protected void startDocument(PDDocument document) throws IOException {
		// A fresh map rather than clear(), so a map handed out by an earlier call is not emptied
		// by this one.
		pageLinesMap = new LinkedHashMap<>();
		glyphColors.clear();
		super.startDocument(document);
	}

	@Override
	protected void startPage(PDPage page) throws IOException {
		// The page's list exists before any of its text arrives, since endLine drops lines for a
		// page with no entry.
		pageLinesMap.put(getCurrentPageNo(), new ArrayList<>());
		startLine();
		super.startPage(page);
	}

	@Override
	protected void endPage(PDPage page) throws IOException {
		// Flushes the page's last line, then orders the lines with
		// LineWithTextPositionComparatorV2.
		endLine();
		pageLinesMap.get(getCurrentPageNo()).sort(new LineWithTextPositionComparatorV2());
		super.endPage(page);
	}

	@Override
	protected void processTextPosition(TextPosition text) {
		super.processTextPosition(text);
		try {
			// Records the fill colour current at this glyph as lowercase hex with alpha dropped,
			// so pure red becomes "#ff0000"; if reading it fails, the glyph gets no entry.
			glyphColors.put(text, String.format("#%06x", getGraphicsState().getNonStrokingColor().toRGB() & 0xFFFFFF));
		} catch (IOException e) {
			LOGGER.debug("Could not read the colour of a glyph: " + e.getMessage());
		}
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		super.writeString(text, textPositions);
		for (TextPosition textPosition : textPositions) {
			// Glyphs inside an image are kept out of the line text, glyphs and runs.
			if (isInsideImage(textPosition)) {
				continue;
			}
			// Run indexes count characters in lineText, not glyphs, since one glyph's unicode may
			// hold several characters and word spaces are added.
			int start = lineText.length();
			// A new font run starts when the font name or point size changes, and the open run
			// ends here: "Ab" in one font, then "c" in another, gives 0..2 and 2..3.
			if (fontRunStart == null || !fontRunStart.getFont().getName().equals(textPosition.getFont().getName())
					|| fontRunStart.getFontSizeInPt() != textPosition.getFontSizeInPt()) {
				endFontRun(start);
				fontRunStart = textPosition;
				fontRunStartIndex = start;
			}
			String color = glyphColors.get(textPosition);
			// A glyph with no recorded colour leaves colorRun null, so it ends the open run and
			// belongs to no colour run.
			if (colorRun == null || !colorRun.equals(color)) {
				endColorRun(start);
				colorRun = color;
				colorRunStartIndex = start;
			}
			lineText.append(textPosition.getUnicode());
			lineTextPositions.add(textPosition);
		}
	}

	@Override
	protected void writeWordSeparator() throws IOException {
		super.writeWordSeparator();
		// No space is added at the start of a line; the space has no glyph in lineTextPositions
		// and falls inside whichever runs are open.
		if (lineText.length() > 0) {
			lineText.append(' ');
		}
	}

	@Override
	protected void writeLineSeparator() throws IOException {
		endLine();
		super.writeLineSeparator();
	}

	private boolean isInsideImage(TextPosition textPosition) {
		float x = textPosition.getXDirAdj();
		// x is the direction-adjusted x and y comes from the text matrix translation; both are
		// checked against the box, edges included, of images on the current page only.
		float y = textPosition.getTextMatrix().getTranslateY();
		for (InfoSectionImage image : images) {
			if (image.getPageNoInParentDoc() == getCurrentPageNo()
					&& x >= image.getxCoordinate() && x <= image.getxCoordinate() + image.getWidth()
					&& y >= image.getyCoordinate() && y <= image.getyCoordinate() + image.getHeight()) {
				return true;
			}
		}
		return false;
	}

	private void startLine() {
		lineText = new StringBuilder();
		lineTextPositions = new ArrayList<>();
		lineFontOffsets = new ArrayList<>();
		lineColorOffsets = new ArrayList<>();
		fontRunStart = null;
		colorRun = null;
	}

	private void endLine() {
		String text = lineText.toString();
		if (!text.trim().isEmpty() && pageLinesMap.containsKey(getCurrentPageNo())) {
			// Closing the runs at the text length makes the last run end at the line end, trailing
			// space included.
			endFontRun(text.length());
			endColorRun(text.length());
			LineWithTextPositions line = new LineWithTextPositions(text, lineTextPositions);
			line.fontOffsets = lineFontOffsets;
			line.colorOffsets = lineColorOffsets;
			pageLinesMap.get(getCurrentPageNo()).add(line);
		}
		startLine();
	}

	private void endFontRun(int end) {
		if (fontRunStart != null) {
			lineFontOffsets.add(new FontOffset(fontRunStart.getFont().getName(), fontRunStart.getXScale(),
					fontRunStart.getFontSizeInPt(), fontRunStartIndex, end));
		}
	}

	private void endColorRun(int end) {
		if (colorRun != null) {
			lineColorOffsets.add(new ColorOffset(colorRun, colorRunStartIndex, end));
		}
	}

	/**
	 * A line of text with its glyphs, and whether it was found to be a heading.
	 */
	public static class LineWithTextPositions {

		private String line;
		private List<TextPosition> textPositions;
		/**
		 * The stripper never sets heading or headingConfScore; they stay false and null until a
		 * caller sets them.
		 */
		private boolean heading;
		private BigDecimal headingConfScore;
		private List<FontOffset> fontOffsets = new ArrayList<>();
		private List<ColorOffset> colorOffsets = new ArrayList<>();

		public LineWithTextPositions(String line, List<TextPosition> textPositions) {
			this.line = line;
			this.textPositions = textPositions;
		}

		public String getLine() {
			return line;
		}

		public List<TextPosition> getTextPositions() {
			return textPositions;
		}

		public boolean isHeading() {
			return heading;
		}

		public void setHeading(boolean heading) {
			this.heading = heading;
		}

		public BigDecimal getHeadingConfScore() {
			return headingConfScore;
		}

		public void setHeadingConfScore(BigDecimal headingConfScore) {
			this.headingConfScore = headingConfScore;
		}

		public List<FontOffset> getFontOffsets() {
			return fontOffsets;
		}

		public List<ColorOffset> getColorOffsets() {
			return colorOffsets;
		}

		/**
		 * Moves every font run by shift, so the offsets stay right when this line's text is put
		 * after shift characters of other text.
		 */
		public void shiftFontOffsetIndexes(int shift) {
			fontOffsets.forEach(fontOffset -> fontOffset.shiftIndexes(shift));
		}

		public void shiftColorOffsetIndexes(int shift) {
			colorOffsets.forEach(colorOffset -> colorOffset.shiftIndexes(shift));
		}
	}

	/**
	 * A font of the document, with the number of characters shown in it.
	 */
	public static class FontInfo {

		private PDFont font;
		/**
		 * Raised by getLinesInfo once for each non-whitespace glyph whose font has this name; the
		 * first PDFont seen under that name is the one kept.
		 */
		private int charCount;

		FontInfo(PDFont font) {
			this.font = font;
		}

		public PDFont getFont() {
			return font;
		}

		public int getCharCount() {
			return charCount;
		}
	}
}
