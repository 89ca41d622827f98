package com.lornenia.pdfbox.toc.bookmark.rules;

import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.section.SectionHeadingRules;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.toc.bookmark.PdfBookmarksExtractor;
import com.lornenia.pdfbox.toc.rules.TocRules;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.util.TextUtils;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the bookmark tree of the contents entries from their font weight: an entry in a heavier font (larger, or
 * bold over regular) stands a level above the lighter entries that follow it.
 */
public class DecreasingFontWeightRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecreasingFontWeightRule.class);
    /**
     * Sizes closer than half a point count as equal. Between them only boldness decides, so 11.6pt
     * against 12pt is settled by which line starts bold.
     */
    private static final float FONT_SIZE_TOLERANCE = 0.5f;

    /**
     * Reads the contents lines of every page in the map's order into one tree under a new root.
     * The root is returned even when no line qualifies or the map is empty.
     */
    public static PdfBookmark getTOCBookmarkNode(LinkedHashMap<Integer, List<LineWithTextPositions>> tocPages, TocRules currentTocRule) {
        // Creating a root node , this will act as the parent of all other bookmarks
        PdfBookmark rootNode = new PdfBookmark(PdfBookmarksExtractor.ROOT_NODE_TITLE, PdfBookmarksExtractor.ROOT_NODE_PAGE);
        if (tocPages.size() > 0) {
            //The bookmarks of the current branch, with the lines they come from
            Stack<PdfBookmark> bookmarkStack = new Stack<>();
            Stack<LineWithTextPositions> lineStack = new Stack<>();
            bookmarkStack.push(rootNode);
            // The null marks the root at the bottom of the line stack, so the popping loop below
            // stops there and the root is never popped. Both stacks always keep the same height.
            lineStack.push(null);
            for (Map.Entry<Integer, List<LineWithTextPositions>> contentsEntry : tocPages.entrySet()) {
                List<LineWithTextPositions> contentsPageLines = contentsEntry.getValue();
                if (contentsPageLines == null) {
                    continue;
                }
                for (int lineIndex = 0; lineIndex < contentsPageLines.size(); lineIndex++) {
                    LineWithTextPositions currentLine = contentsPageLines.get(lineIndex);
                    String line = currentLine.getLine().trim();
                    List<TextPosition> textPositions = currentLine.getTextPositions();
                    /* if current line is line 0, 1 or 3 of the page and starts below half of the page height it is ignored */
                    if (((lineIndex == 0) || (lineIndex == 1) || (lineIndex == 3)) && textPositions.get(0).getY() > textPositions.get(0).getPageHeight() / 2) {
                        continue;
                    }
                    if (!currentTocRule.followsRule(line)) {
                        continue;
                    }
                    String heading = currentTocRule.getHeading(line);
                    int pageNo = currentTocRule.getHeadingPageNo(line);
                    // Entries without a heading or without a page number above zero are not
                    // bookmarks.
                    if (TextUtils.isEmpty(heading) || pageNo <= 0) {
                        continue;
                    }
                    PdfBookmark currentBookmark = new PdfBookmark(heading, pageNo);
                    //Popping out the entries that are not heavier than the current one
                    while (lineStack.peek() != null && !isHeavier(lineStack.peek(), currentLine)) {
                        bookmarkStack.pop();
                        lineStack.pop();
                    }
                    bookmarkStack.peek().addChild(currentBookmark);
                    bookmarkStack.push(currentBookmark);
                    lineStack.push(currentLine);
                }
            }
        } else {
            LOGGER.debug("Couldn't find any bookmarks/table of contents inside the document");
        }
        return rootNode;
    }

    /**
     * True when line1 outranks line2: its first visible character is at least half a point larger,
     * or the sizes are within half a point and line1 starts bold while line2 does not.
     */
    private static boolean isHeavier(LineWithTextPositions line1, LineWithTextPositions line2) {
        float size1 = PdfUtils.getFirstValidTP(line1.getTextPositions()).getFontSizeInPt();
        float size2 = PdfUtils.getFirstValidTP(line2.getTextPositions()).getFontSizeInPt();
        if (Math.abs(size1 - size2) >= FONT_SIZE_TOLERANCE) {
            return size1 > size2;
        }
        return SectionHeadingRules.startsWithBold(line1).compareTo(BigDecimal.ZERO) > 0
                && SectionHeadingRules.startsWithBold(line2).compareTo(BigDecimal.ZERO) == 0;
    }
}
