/*
 * Builds a bookmark tree for a PDF by recording, for each heading level, the font of a known
 * heading line, then treating lines that PdfUtils.isSamelevelFont matches to that style as
 * headings of that level. getTOCBookmarkNode strips every line once, fills in the font fields of
 * each level object in the shared PreProcessingObject through findAndPopulateLevelHeading, and
 * passes the page-to-lines map to generateBookmarkNode. That method asks findHeadingLevel for each
 * line's level and nests each bookmark under the most recent open shallower heading.
 * setPreProcessingObject must be called first, because the field is read without a null check.
 */
package com.lornenia.pdfbox.toc.bookmark;

import com.lornenia.models.PdfBookmark;
import com.lornenia.models.PreProcessingObject;
import com.lornenia.models.PreProcessingObject.SingleLevelPreProcessingObject;
import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.utils.ApproximateStringMatcher;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;

public class PreProcessBookmarkExtractor implements PdfBookmarksExtractor {
    /**
     * Largest amount by which a line may start further left than the previous heading line and
     * still be merged into it as a wrapped continuation; any rightward indent passes.
     */
    private static final float MAX_X_INDENT = 20;
    private PreProcessingObject preProcessingObject;

    @Override
    public PdfBookmark getTOCBookmarkNode(PDDocument document) throws IOException, UnsupportedDataTypeException {
        try {
            HolmesPdfLineStripper pdfLineStripper = new HolmesPdfLineStripper();
            // Of the results keyed by Data, only the page-to-lines map and the average gap between
            // lines are used.
            Map<Data, Object> linesInfoMap = pdfLineStripper.getLinesInfo(document, 0, 0, Data.ALL);
            LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap = (LinkedHashMap<Integer, List<LineWithTextPositions>>) linesInfoMap.get(Data.PAGE_LINES_MAP);
            Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObject = preProcessingObject.getLevelVsHeadingObjectMap();
            // Populating font style details for all levels for further reference
            for (int level : levelVsHeadingObject.keySet()) {
                SingleLevelPreProcessingObject currentLevelObject = levelVsHeadingObject.get(level);
                // The heading is searched for only on the page the level object names, and the
                // font fields written here are what matchHeadingStyle later compares against.
                findAndPopulateLevelHeading(currentLevelObject, pageLinesMap.get(currentLevelObject.getPageNo()));
            }
            return generateBookmarkNode(pageLinesMap, levelVsHeadingObject, (double) linesInfoMap.get(Data.AVG_VERTICAL_SPACE_BETWEEN_LINES));
        } catch (UnsupportedDataTypeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private PdfBookmark generateBookmarkNode(LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap, Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObject, double avgVerticalSpace) {

        PdfBookmark rootNode = new PdfBookmark(ROOT_NODE_TITLE, ROOT_NODE_PAGE);
        // Index level-1 holds the latest bookmark of each level that is still open; level keys
        // must run from 1 to the number of levels, or the indexing below goes past the array.
        PdfBookmark[] allLevelsRecentBookmarks = new PdfBookmark[levelVsHeadingObject.size()];
        int prevHeadingLevel = 0;
        PdfBookmark prevBookmark = null;
        for (int page : pageLinesMap.keySet()) {
            List<LineWithTextPositions> pageLines = pageLinesMap.get(page);
            // This is reset on each page, so wrapped headings never merge across a page break,
            // while prevHeadingLevel and prevBookmark carry over.
            int prevBookmarkLineIndex = -1;
            for (int i = 0; i < pageLines.size(); i++) {
                LineWithTextPositions line = pageLines.get(i);
                int headingLevel = findHeadingLevel(line, levelVsHeadingObject);
                if (headingLevel != -1) {
                    if (prevBookmarkLineIndex != -1 && i == prevBookmarkLineIndex + 1 && headingLevel == prevHeadingLevel) {
                        TextPosition prevLineTP = PdfUtils.getFirstValidTP(pageLines.get(i - 1).getTextPositions());
                        TextPosition currentLineTP = PdfUtils.getFirstValidTP(line.getTextPositions());
                        // Gap between the first valid glyphs of the two lines: the difference in Y
                        // minus the previous glyph's X scale, tested against the document's
                        // average line spacing.
                        double verticalSpace = currentLineTP.getY() - prevLineTP.getY() - prevLineTP.getXScale();
                        if (verticalSpace <= avgVerticalSpace && (prevLineTP.getX() - currentLineTP.getX()) < MAX_X_INDENT) {
                            // The text is appended with no separator, and the index advances so a
                            // third wrapped line can merge too.
                            prevBookmark.setHeading((prevBookmark.getHeading() != null ? prevBookmark.getHeading() : "") + line.getLine());
                            prevBookmarkLineIndex = i;
                            continue;
                        }
                    }
                    PdfBookmark currentBookmark = new PdfBookmark(line.getLine(), page);
                    if (rootNode.hasChildren() && headingLevel != 1) {
                        // This walks up to the nearest open shallower level. For level 3 with slot
                        // 1 empty and slot 0 filled, the counter goes 3→2→1 and the bookmark joins
                        // the level-1 entry. If all shallower slots are empty, it stops at 1 and
                        // the bookmark goes to the root.
                        int headingLevelCounter = headingLevel;
                        while (headingLevelCounter > 1 && allLevelsRecentBookmarks[headingLevelCounter-- - 2] == null) ;
                        if (allLevelsRecentBookmarks[headingLevelCounter - 1] == null) {
                            rootNode.addChild(currentBookmark);
                        } else {
                            allLevelsRecentBookmarks[headingLevelCounter - 1].addChild(currentBookmark);
                        }
                    } else {
                        rootNode.addChild(currentBookmark);
                    }
                    allLevelsRecentBookmarks[headingLevel - 1] = currentBookmark;
                    // Clearing the deeper slots stops a later deeper heading from attaching to a
                    // bookmark of an earlier section.
                    Arrays.fill(allLevelsRecentBookmarks, headingLevel, allLevelsRecentBookmarks.length, null);
                    prevBookmarkLineIndex = i;
                    prevHeadingLevel = headingLevel;
                    prevBookmark = currentBookmark;
                }
            }
        }
        return rootNode;
    }

    /**
     * The first key in the map's iteration order whose style matches wins, so levels that share a
     * style resolve to the one iterated first; the method returns -1 when no level matches.
     */
    private int findHeadingLevel(LineWithTextPositions line, Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObject) {
        for (int key : levelVsHeadingObject.keySet()) {
            SingleLevelPreProcessingObject currentLevelObject = levelVsHeadingObject.get(key);
            if (matchHeadingStyle(currentLevelObject, line))
                return key;
        }
        return -1;
    }

    private boolean matchHeadingStyle(SingleLevelPreProcessingObject currentLevelObject, LineWithTextPositions line) {
        // Lines with fewer than two glyphs are never headings.
        if (line.getTextPositions().size() < 2)
            return false;
        return PdfUtils.isSamelevelFont(currentLevelObject, line.getTextPositions());
    }

    /**
     * Three passes run from strictest to loosest: case-insensitive equality, then
     * ApproximateStringMatcher, then case-insensitive prefix. The first matching line of the first
     * successful pass supplies the size, point size and font name of its first glyph. When nothing
     * matches, the method returns false and the level is left untouched.
     */
    private boolean findAndPopulateLevelHeading(SingleLevelPreProcessingObject currentLevelObject, List<LineWithTextPositions> pageLines) {
        for (LineWithTextPositions line : pageLines) {
            String lineText = line.getLine().trim();
            String currentLevelHeading = currentLevelObject.getHeadingText().trim();
            if (!lineText.isEmpty() && lineText.equalsIgnoreCase(currentLevelHeading)) {
                TextPosition firstTP = line.getTextPositions().get(0);
                currentLevelObject.setFontSize(firstTP.getFontSize());
                currentLevelObject.setFontSizePt(firstTP.getFontSizeInPt());
                currentLevelObject.setFontStyle(firstTP.getFont().getName());
                return true;
            }
        }
        for (LineWithTextPositions line : pageLines) {
            String lineText = line.getLine().trim();
            String currentLevelHeading = currentLevelObject.getHeadingText().trim();
            if (!lineText.isEmpty() && ApproximateStringMatcher.approxMatchStrings(lineText, currentLevelHeading)) {
                TextPosition firstTP = line.getTextPositions().get(0);
                currentLevelObject.setFontSize(firstTP.getFontSize());
                currentLevelObject.setFontSizePt(firstTP.getFontSizeInPt());
                currentLevelObject.setFontStyle(firstTP.getFont().getName());
                return true;
            }
        }
        for (LineWithTextPositions line : pageLines) {
            String lineText = line.getLine().trim();
            String currentLevelHeading = currentLevelObject.getHeadingText().trim();
            if (!lineText.isEmpty() && lineText.toLowerCase().startsWith(currentLevelHeading.toLowerCase())) {
                TextPosition firstTP = line.getTextPositions().get(0);
                currentLevelObject.setFontSize(firstTP.getFontSize());
                currentLevelObject.setFontSizePt(firstTP.getFontSizeInPt());
                currentLevelObject.setFontStyle(firstTP.getFont().getName());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isGenerated() {
        return true;
    }

    public PreProcessingObject getPreProcessingObject() {
        return preProcessingObject;
    }

    public void setPreProcessingObject(PreProcessingObject preProcessingObject) {
        this.preProcessingObject = preProcessingObject;
    }
}
