package com.lornenia.pdfbox.section;

import com.lornenia.models.ClickablePdfBookmark;
import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.utils.ApproximateStringMatcher;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Given a bookmark (potential heading), attempts to find this heading on one of the given pages in order to get a startPos
 * for the section beginning with this heading. The strategy used to match depends on the potential heading type.
 * 
 * Offset is calculated as the difference between the page on which the bookmark is potentially present and the page on which
 * the heading is found.
 * 
 */

public class HeadingResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger(HeadingResolver.class);
	
	/**
	 * Searches the pages in the map's iteration order, starting at the previous bookmark's page
	 * and skipping excluded pages. The first page that yields a match wins. Returns null when no
	 * page matches.
	 */
	public static ResolvedHeading resolve(
			PdfBookmark unresolvedBookmark,
			int previousBookmarkPageNo,
			LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap,
			List<Integer> excludePages,
			List<List<TextPosition>> headingFontStyles,
			double avgFontSize,
			Collection<FontInfo> fontList,
			PDDocument doc) throws IOException {
		// A previousBookmarkPageNo of zero or less means there is no earlier bookmark, so every
		// page from 1 on is a candidate.
		int startPage = 1;
		String heading = unresolvedBookmark.getHeading();
		if (previousBookmarkPageNo > 0) {
			startPage = previousBookmarkPageNo;
		}
		for (Integer currentPageNo : pageLinesMap.keySet()) {
			// continue page loop only if the current page number is >= previous bookmark page
			// no, page is not excluded and has lines in the map
			if (currentPageNo >= startPage
					&& !excludePages.contains(currentPageNo)
					&& pageLinesMap.containsKey(currentPageNo)) {
				List<LineWithTextPositions> pageLines = pageLinesMap.get(currentPageNo);
				// A new plain PdfBookmark is built for the candidate page, so checkIfHeadingTrue
				// always takes its font-style branch here, never the destination branch.
				LineWithTextPositions headingFound = setIsHeading(pageLines,
						new PdfBookmark(heading, currentPageNo), headingFontStyles, avgFontSize, fontList, doc);
				if (headingFound != null) {
					headingFound.setHeading(true);
					// Positive when the heading sits later than its bookmark claims. For example,
					// bookmark page 5 and heading found on page 7 give offset 2.
					int offset = currentPageNo - unresolvedBookmark.getPageNo();
					LOGGER.debug("Resolved heading \"" + heading + "\" on page no " + currentPageNo);
					return new ResolvedHeading(offset, headingFound);
				}
			}
		}
		LOGGER.debug("Could not resolve heading \"" + heading + "\"");
		return null;
	}
	
	// Check if any line on the page matches the bookmark, then set that line as heading.
	// If more than one such lines are found, one of them is chosen heuristically.
	// Also add the style of that heading (its TextPositions) to headingFontStyles.
	protected static LineWithTextPositions setIsHeading(List<LineWithTextPositions> pageLines,
														PdfBookmark bookmark,
														List<List<TextPosition>> headingFontStyles,
														double avgFontSize,
														Collection<FontInfo> fontList, PDDocument doc) throws IOException {
		// The match stages run in order: exact, approximate, prefix, then font style. Each later
		// stage runs only if the earlier ones found nothing. A multi-line match returns at once
		// and adds no style to headingFontStyles.
		LineWithTextPositions firstOccurence = null;
		List<LineWithTextPositions> allOccurences = new ArrayList<>();
		boolean splitHeadingLine = false;
		String heading = bookmark.getHeading();
		if (pageLines != null) {
			for (LineWithTextPositions line : pageLines) {
				String currentLineText = line.getLine().trim();
				String headingWithoutSpaces = heading.replaceAll(" ", "");
				String currentLineWithoutSpaces = currentLineText.replaceAll(" ", "");
				
				// Blank lines must be skipped. An empty string is contained in every heading, so
				// it would otherwise start the multi-line branch.
				if (currentLineText.isEmpty()) {
					continue;
				}
				// exact match
				if (currentLineText.equalsIgnoreCase(heading) 
						|| headingWithoutSpaces.equalsIgnoreCase(currentLineWithoutSpaces)) {
					if (allOccurences.isEmpty()) {
						firstOccurence = line;
					}
					allOccurences.add(line);
				}
				// multiple line heading match, i.e. a heading wrapped over consecutive lines
				else if (headingWithoutSpaces.toLowerCase().contains(currentLineWithoutSpaces.toLowerCase())) {
					int lineIndex = pageLines.indexOf(line);
					int headingEndIndex = multipleLineHeadingPresent(headingWithoutSpaces, currentLineWithoutSpaces, pageLines, lineIndex);
					
					if(headingEndIndex != -1) {
						for (int j = lineIndex; j <= headingEndIndex; j++) {
							LineWithTextPositions currentLine = pageLines.get(j);
							currentLine.setHeading(true);
						}
						return line;
					}
				}
			}
			
			// approximate string matching. Only done if no exact match found.
			if (allOccurences.size() == 0) {
				for (LineWithTextPositions line : pageLines) {
					String currentLineText = line.getLine().trim();
					if (currentLineText.isEmpty()) {
						continue;
					}
					if (ApproximateStringMatcher.approxMatchStrings(heading, currentLineText)) {
						if (allOccurences.isEmpty()) {
							firstOccurence = line;
						}
						allOccurences.add(line);
					}
				}
			}
			
			if (allOccurences.size() == 0) {
				for (LineWithTextPositions line : pageLines) {
					String currentLineText = line.getLine().trim().toLowerCase();
					if (currentLineText.isEmpty()) {
						continue;
					}
					// Page title is searched. (Splitted Title)
					if(currentLineText.startsWith(heading.toLowerCase())) {
						splitHeadingLine = true;
						if (allOccurences.isEmpty()) {
							firstOccurence = line;
						}
						allOccurences.add(line);
					}
				}
			}

			if (allOccurences.size() == 0) {
				for (LineWithTextPositions line : pageLines) {
					String currentLineText = line.getLine().trim();
					if (currentLineText.isEmpty()) {
						continue;
					}
					if (ApproximateStringMatcher.approxMatchWithFontStyle(heading, line, headingFontStyles, avgFontSize, fontList)) {
						if (allOccurences.isEmpty()) {
							firstOccurence = line;
						}
						allOccurences.add(line);
					}
				}
			}
		}
		
		LineWithTextPositions headingLine = null;
		
		if (allOccurences.size() == 1) {
			// only one match found. Set line as heading.
			firstOccurence.setHeading(true);
			headingFontStyles.add(firstOccurence.getTextPositions());
			headingLine = firstOccurence;
		} else if (allOccurences.size() > 1) {
			// more than one match found. Heuristically choose the one with same style as
			// other previous headings, or the last of occurences.
			for (LineWithTextPositions currentLine : allOccurences) {
				if (checkIfHeadingTrue(bookmark, currentLine, headingFontStyles, doc)) {
					currentLine.setHeading(true);
					headingFontStyles.add(currentLine.getTextPositions());
					headingLine = currentLine;
					break;
				}
			}
			if (headingLine == null) {
				LineWithTextPositions lastOccurence = allOccurences.get(allOccurences.size() - 1);
				lastOccurence.setHeading(true);
				headingFontStyles.add(lastOccurence.getTextPositions());
				headingLine = lastOccurence;
			}
		}
		// headingLine is non-null here, because the flag is only set alongside an added
		// occurrence. After the split, the returned object is the unsplit line, which is no longer
		// in pageLines.
		if(splitHeadingLine) {
			// Register page title as heading
			splitHeadingLine(pageLines, headingLine, heading);
		}
		if (headingLine == null) {
			LOGGER.debug("No match found for '" + bookmark.getHeading() + "' on its given page");
		}
		return headingLine;
	}

	/**
	 * Appends glyphs until their text equals the heading, ignoring case and outer whitespace. The
	 * line is then replaced in place by a heading line and a remainder line. If the glyph text
	 * never equals the heading, pageLines is left unchanged.
	 */
	private static void splitHeadingLine(List<LineWithTextPositions> pageLines, LineWithTextPositions line, String heading) {
		int lineindex = pageLines.indexOf(line);
		List<TextPosition> originalLineTP = line.getTextPositions();
		List<TextPosition> firstLineTP = new ArrayList<>();
		
		StringBuilder tempHeading = new StringBuilder();
		for (int i = 0; i < originalLineTP.size(); i++) {
			tempHeading.append(originalLineTP.get(i).getUnicode());
			firstLineTP.add(originalLineTP.get(i));
			if(tempHeading.toString().trim().equalsIgnoreCase(heading.trim())) {
				// subList is a view backed by the original position list, not a copy.
				List<TextPosition> secondLineTP = originalLineTP.subList(i+1, originalLineTP.size());
				LineWithTextPositions firstLine = new LineWithTextPositions(heading, firstLineTP);
				// Pattern.quote keeps regex characters in the heading literal. Only the first
				// case-insensitive occurrence is removed, and any leading space of the remainder
				// is kept.
				LineWithTextPositions secondLine = new LineWithTextPositions(line.getLine().replaceFirst("(?i)" + Pattern.quote(heading), ""), secondLineTP);
				firstLine.setHeading(true);
				// The removal comes first, so the two new lines land exactly at the old index.
				pageLines.remove(line);
				pageLines.add(lineindex,firstLine);
				pageLines.add(lineindex+1,secondLine);
				break;
			}
		}
	}
	
	/**
	 * For a clickable outline item, a line is rejected only when its first glyph lies above the
	 * destination's top. For other bookmarks, the line's font style must match a heading already
	 * recorded. Anything else is accepted.
	 */
	private static boolean checkIfHeadingTrue(PdfBookmark bookmark, LineWithTextPositions currentLine,
			List<List<TextPosition>> headingFontStyles, PDDocument doc) throws IOException {
		if (bookmark instanceof ClickablePdfBookmark) {
			if(((ClickablePdfBookmark) bookmark).getOutlineItem() instanceof PDOutlineItem) {
				PDPageDestination dest = PdfUtils.getDestForBookmark((ClickablePdfBookmark)bookmark, doc);
				if (dest != null) {
					// Y stays -1 for destination types that carry no top, and any y of zero or
					// less skips the position check.
					float y = -1;
					if (dest instanceof PDPageXYZDestination) {
						y = ((PDPageXYZDestination) dest).getTop();
					} else if (dest instanceof PDPageFitWidthDestination) {
						y = ((PDPageFitWidthDestination) dest).getTop();
					} else if (dest instanceof PDPageFitRectangleDestination) {
						y = ((PDPageFitRectangleDestination) dest).getTop();
					}
					// In PDF user space Y grows upward, so a larger translate-Y means the line
					// sits above the target. This needs at least one text position.
					if (y > 0 && currentLine.getTextPositions().get(0).getTextMatrix().getTranslateY() > y) {
						return false;
					}
				}
			}
		} else {
			// With no recorded heading styles there is nothing to compare against, so the line is
			// accepted.
			if (!headingFontStyles.isEmpty()) {
				List<TextPosition> currentLineTextPos = currentLine.getTextPositions();
				TextPosition currentLineStartTP = PdfUtils.getFirstValidTP(currentLineTextPos);
				
				for(List<TextPosition> headingTextPos : headingFontStyles) {
					if(PdfUtils.isSimilarFontStyle(currentLineStartTP, PdfUtils.getFirstValidTP(headingTextPos))) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	// Compare the sentence with the sentence portion across two lines, i.e. current line + next line + (next to next line)..... 
	private static int multipleLineHeadingPresent(String heading, String currentLine, List<LineWithTextPositions> pageLines,
			int lineIndex) {
		// Returns the index of the line that completes the heading, or -1 if the page ends first.
		// The search always runs to the end of the page rather than stopping once the text grows
		// longer than the heading.
		for (int i = lineIndex+1; i < pageLines.size(); i++) {
			String nextLine = pageLines.get(i).getLine().replaceAll(" ", "");
			currentLine += nextLine;
			if(currentLine.equalsIgnoreCase(heading)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * offset is the found page minus the bookmark's page; heading is the matched line.
	 */
	static class ResolvedHeading {
		private int offset;
		private LineWithTextPositions heading;
		
		public ResolvedHeading(int offset, LineWithTextPositions line) {
			this.offset = offset;
			heading = line;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}


		public LineWithTextPositions getHeading() {
			return heading;
		}


		public void setHeading(LineWithTextPositions heading) {
			this.heading = heading;
		}
	}
}
