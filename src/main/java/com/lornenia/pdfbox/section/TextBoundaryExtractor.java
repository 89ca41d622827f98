/*
 * Maps each bookmark in a table of contents to the text line on its page that serves as its
 * heading, and records one InfoNode per bookmark in pageInfoNodes. generatePageVsHeadingsMap walks
 * the bookmarks in order. It reads the page lines, average font size and font list from the map
 * supplied by the caller, and asks HeadingResolver first for a match on the bookmark's own page,
 * then for a wider search. A page offset found by that search is kept for the bookmarks that
 * follow. postProcessHeadings does nothing.
 */
package com.lornenia.pdfbox.section;

import com.lornenia.models.PdfBookmark;
import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.toc.bookmark.PdfBookmarkIterator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextBoundaryExtractor extends AbstractSectionExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextBoundaryExtractor.class);
    /**
     * Reset at the start of each run and passed to every HeadingResolver call in it, so any styles
     * gathered there carry over from one bookmark to the next.
     */
    private List<List<TextPosition>> headingFontStyles;
    private double avgFontSize;
    private Collection<FontInfo> fontList;
    private PDDocument doc;

    public TextBoundaryExtractor() throws IOException, GeneralSecurityException {
        super();
    }

    @Override
    LinkedHashMap<Integer, List<LineWithTextPositions>> generatePageVsHeadingsMap(PDDocument document,
                                                                                  TableOfContents tableOfContents, Map<Data, Object> linesInfoMap) throws IOException {
        // pageInfoNodes is inherited state and is rebuilt from empty on every call; it is filled
        // in step with the returned map.
        doc = document;
        pageInfoNodes = new LinkedHashMap<Integer, List<InfoNode>>();
        LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap = (LinkedHashMap<Integer, List<LineWithTextPositions>>) linesInfoMap.get(Data.PAGE_LINES_MAP);
        PdfBookmark bookmarkRootNode = tableOfContents.getPdfBookmarkNode();
        PdfBookmarkIterator bookmarkIterator = new PdfBookmarkIterator(bookmarkRootNode);
        // The first value from the iterator is consumed here, so it never becomes a heading or a
        // node.
        bookmarkIterator.next();
        LinkedHashMap<Integer, List<LineWithTextPositions>> pageVsHeadingsMap = new LinkedHashMap<Integer, List<LineWithTextPositions>>();

        headingFontStyles = new ArrayList<List<TextPosition>>();
        avgFontSize = (Double) linesInfoMap.get(Data.AVG_FONT_SIZE);
        fontList = (Collection<FontInfo>) linesInfoMap.get(Data.FONT_INFO_LIST);

        int currentPageNo = 0;
        List<LineWithTextPositions> currentPageBookmarks = null;
        List<LineWithTextPositions> pageLines = null;
        List<InfoNode> currentPageNodes = null;
        int pageOffset = 0;
        while (bookmarkIterator.hasNext()) {

            PdfBookmark next = bookmarkIterator.next();

            // Page lines are looked up again only when the effective page changes; for example,
            // bookmark page 5 with offset 2 gives page 7. A page with no entry leaves pageLines
            // null.
            if (next.getPageNo() + pageOffset != currentPageNo) {
                currentPageNo = next.getPageNo() + pageOffset;
                if (pageLinesMap.containsKey(currentPageNo)) {
                    pageLines = pageLinesMap.get(currentPageNo);
                } else {
                    pageLines = null;
                }
            }

            LineWithTextPositions currentHeading = HeadingResolver.setIsHeading(pageLines, next, headingFontStyles, avgFontSize, fontList, doc);
            if (currentHeading == null) {

                List<Integer> excludePages = new ArrayList<>();
                // Table of contents pages form an inclusive range; start 2 and end 4 give [2, 3,
                // 4], which the wider search leaves out.
                for (int exclude = tableOfContents.getStartPage(); exclude <= tableOfContents.getEndPage(); exclude++) {
                    excludePages.add(exclude);
                }
                // With no nodes recorded yet, the search starts from the page after the current
                // one; otherwise it starts from the highest page already holding nodes.
                int previousBookmarkPageNo = currentPageNo + 1;
                if (pageInfoNodes.size() > 0)
                    previousBookmarkPageNo = Collections.max(pageInfoNodes.keySet());

                HeadingResolver.ResolvedHeading resolvedHeading = HeadingResolver.resolve(next, previousBookmarkPageNo, pageLinesMap, excludePages, headingFontStyles, avgFontSize, fontList, doc);

                if (resolvedHeading == null) {

                    // A bookmark with no heading still gets a node on its page, but nothing is
                    // added to the headings map for it.
                    if (pageInfoNodes.containsKey(currentPageNo)) {
                        currentPageNodes = pageInfoNodes.get(currentPageNo);
                        currentPageBookmarks = pageVsHeadingsMap.get(currentPageNo);
                    } else {
                        currentPageBookmarks = new ArrayList<>();
                        currentPageNodes = new ArrayList<>();
                        pageInfoNodes.put(currentPageNo, currentPageNodes);
                    }
                    InfoNode nextInfoNode = new InfoNode();
                    nextInfoNode.setLevel(bookmarkIterator.getCurrentDepth());
                    nextInfoNode.setHeading(next.getHeading());
                    currentPageNodes.add(nextInfoNode);
                    continue;
                } else {
                    currentHeading = resolvedHeading.getHeading();
                    pageOffset = resolvedHeading.getOffset();

                    // Offsets below 0 or above 30 are reset to 0. An offset of -3 therefore leaves
                    // later bookmarks on their own page numbers.
                    if (pageOffset < 0 || pageOffset > 30)
                        pageOffset = 0;

                    currentPageNo = next.getPageNo() + pageOffset;

                }
            }

            // Reached only when a heading line was found, directly or by the wider search.
            next.setResolved(true);

            if (pageVsHeadingsMap.containsKey(currentPageNo)) {
                currentPageNodes = pageInfoNodes.get(currentPageNo);
                currentPageBookmarks = pageVsHeadingsMap.get(currentPageNo);
            } else {
                currentPageBookmarks = new ArrayList<>();
                // keep the nodes of unresolved bookmarks already on this page
                currentPageNodes = pageInfoNodes.getOrDefault(currentPageNo, new ArrayList<>());
                pageVsHeadingsMap.put(currentPageNo, currentPageBookmarks);
                pageInfoNodes.put(currentPageNo, currentPageNodes);
            }

            currentPageBookmarks.add(currentHeading);
            InfoNode nextInfoNode = new InfoNode();
            nextInfoNode.setLevel(bookmarkIterator.getCurrentDepth());
            nextInfoNode.setHeading(next.getHeading());
            currentPageNodes.add(nextInfoNode);
        }

        return pageVsHeadingsMap;
    }

    /**
     * Performs no work: the map and tables stay as generatePageVsHeadingsMap left them.
     */
    @Override
    void postProcessHeadings(Map<Integer, List<LineWithTextPositions>> pageVsHeadingsMap, int pageCount, List<InfoSectionTable> tableList) throws IOException {

    }

}
