package com.lornenia.pdfbox.section;

import com.lornenia.models.ClickablePdfBookmark;
import com.lornenia.models.PdfBookmark;
import com.lornenia.munchbot.ingestion.models.information.InfoParagraph;
import com.lornenia.pdfbox.text.HolmesPdfTextStripper;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;

/**
 * Class that implements the section extraction algorithm aimed at extracting the text
 * corresponding to each bookmark given a list of bookmarks.
 */
@Deprecated
public class RegionTextExtractor {
    private HolmesPdfTextStripper textStripper;
    
    public RegionTextExtractor(HolmesPdfTextStripper textStripper){
        this.textStripper = textStripper;
    }

    /**
     * Produces one paragraph per bookmark, holding the text from that bookmark up to the next one;
     * the last bookmark runs to the end. The list must not be empty. Once a bookmark is clickable,
     * the next one is cast to ClickablePdfBookmark too.
     */
    public List<InfoParagraph> extractSections(List<PdfBookmark> bookmarks, PDDocument document)
            throws IOException {
        List<InfoParagraph> sections = new ArrayList<>();
        PdfBookmark current = bookmarks.get(0);
        // The loop runs one step past the last index so the final bookmark is handled with no next
        // bookmark.
        for (int i = 1; i <= bookmarks.size(); i++) {
            String currentText;
            if (i != bookmarks.size()) {
                PdfBookmark next = bookmarks.get(i);
                if (current instanceof ClickablePdfBookmark){
                    currentText = getTextBetweenClickableBookmarks((ClickablePdfBookmark) current,
                            (ClickablePdfBookmark) next, document);
                }else{
                    currentText = getTextBetweenBookmarks(current, next, document);
                }
                sections.add(getSection(currentText, current.getHeading()));
                current = next;
            } else {
                if (current instanceof ClickablePdfBookmark) {
                    currentText = getTextBetweenClickableBookmarks((ClickablePdfBookmark) current,
                            null, document);
                }else{
                    currentText = getTextBetweenBookmarks(current, null, document);
                }
                sections.add(getSection(currentText, current.getHeading()));
            }
        }
        return sections;
    }
    /**
     * After the start position of the bookmark is inferred through the Destination object,
     * this method strips relevant text between it and the following bookmark, if any.
     * The problem of getting the text before and after the bookmark on the same page is tackled
     * by calculating the location of the rectangle.
     * For sections spanning multiple pages, we get the region below the bookmark on the same
     * page, get text from following pages and then the region above the following bookmark.
     * @param bookmark : PdfBookmark whose relevant text is to be retrieved
     * @param nextBookmark : next PdfBookmark used to define the end of the section
     * @param document : PDDocument representing the file
     * @return String containing the text between current bookmark and next.
     */
    private String getTextBetweenClickableBookmarks(
            ClickablePdfBookmark bookmark, @Nullable ClickablePdfBookmark nextBookmark, PDDocument document)
            throws IOException {

        // With no next bookmark, endPage equals startPage and endDest stays null. The last section
        // is therefore read from its outline item onward, and no XYZ cast happens.
        PDPageDestination startDest = getDestForBookmark((PDOutlineItem) bookmark.getOutlineItem(), document);
        int startPage = bookmark.getPageNo();
        int endPage = startPage;
        PDPageDestination endDest = null;
        if (nextBookmark != null) {
            endDest = getDestForBookmark((PDOutlineItem) nextBookmark.getOutlineItem(), document);
            endPage = nextBookmark.getPageNo();
            if (!(startDest instanceof PDPageXYZDestination && endDest instanceof PDPageXYZDestination)) {
                // Only an XYZ destination gives the place of the heading on its page: search for its text instead
                return getTextBetweenBookmarks(bookmark, nextBookmark, document);
            }
        }

        String text;
        if (startPage == endPage){
            if (endDest == null) {
                // The same stripper serves every section, so it is reset before new bounds are
                // set.
                textStripper.resetValues();
                textStripper.setStartBookmark((PDOutlineItem) bookmark.getOutlineItem());
                text = textStripper.getText(document);
            }else {
                String regionName = "b1b2onSamePage";
                Rectangle2D rect = getRectangleBetweenTwoDestinationsOnSamePage(
                        (PDPageXYZDestination) startDest, (PDPageXYZDestination) endDest);
                text = textStripper.getTextByArea(regionName, rect, startDest.getPage());
            }

        }else{
            String rect1 = textStripper.getTextByArea(
                    "b1Page", getRectangleBelowDestination((PDPageXYZDestination) startDest),
                    startDest.getPage());
            String rect2 = textStripper.getTextByArea(
                    "b2Page", getRectangleAboveDestination((PDPageXYZDestination) endDest),
                    endDest.getPage());
            // Adjacent pages have no middle pages. For example, pages 3 and 6 read pages 4 to 5
            // between the two regions.
            if (endPage - startPage == 1){
                text = rect1 + System.lineSeparator() + rect2;
            }else{
                textStripper.resetValues();
                textStripper.setStartPage(startPage + 1);
                textStripper.setEndPage(endPage - 1);
                String midText = textStripper.getText(document);
                text = rect1 + System.lineSeparator() + midText + System.lineSeparator() + rect2;
            }
        }
        return text;
    }

    /**
     * Helper method used to get page destination for a given bookmark using its name if name destination
     * or by directly casting to page destination.
     * @param bookmark : PDOutline item whose Destination is to inferred
     * @param document : PDDocument document is used to get page node tree incase of named destination
     * @return Page to location on the page that the outline points to
     */
    private PDPageDestination getDestForBookmark(PDOutlineItem bookmark, PDDocument document) throws
            IOException {

        // Only the names dictionary's Dests tree is consulted for a named destination. The result
        // is null if neither lookup applies or the name is not found.
        PDDestination destination = bookmark.getDestination();
        PDPageDestination pageDest = null;
        if (destination instanceof PDPageDestination){
            pageDest = (PDPageDestination) destination;
        }
        if (destination instanceof  PDNamedDestination){
            PDNamedDestination namedDest = (PDNamedDestination) destination;
            PDDocumentNameDictionary namesDict = document.getDocumentCatalog().getNames();
            if (namesDict != null) {
                PDDestinationNameTreeNode destsTree = namesDict.getDests();
                if (destsTree != null) {
                    pageDest = (PDPageDestination) destsTree.getValue(namedDest.getNamedDestination());
                }
            }
        }
        return pageDest;
    }

    /**
     * Utility needed to translate from the position in XYCoordinates to a Rectangle2D object which takes
     * x,y,width and height as parameters to construct a rectangle.
     * This rectangle is constructed purely to get text under this region and seperated from that
     * on the rest of the page.
     * @param destination : Destination that represents the position to be used as top of the Rectangle2D
     * @return a rectangle2D object that extends down to the end of the page from the given destination
     */
    private Rectangle2D getRectangleBelowDestination(PDPageXYZDestination destination){
        // The area rectangle is measured from the top of the page, while the destination top is in
        // PDF space. For example, page height 792 and top 700 give y 92 and height 700, which
        // reaches the page bottom at 792.
        PDPage page = destination.getPage();
        PDRectangle pageSize = page.getMediaBox();
        float x = destination.getLeft();
        float y = destination.getTop();
        if (page.getRotation() == 0){
            // If rotation == 0 then PDFBox is y coord is from top of the page!!
            y = pageSize.getHeight() - y;
        }
        float width = pageSize.getWidth();
        float height = destination.getTop();
        return new Rectangle2D.Float(x, y, width, height);
    }
    /**
     * Utility needed to translate from the position in XYCoordinates to a Rectangle2D object which takes
     * x,y,width and height as parameters to construct a rectangle.
     * This rectangle is constructed purely to get text under this region and seperated from that
     * on the rest of the page.
     * @param destination : Destination that represents the position to be used as bottom of the Rectangle2D
     * @return a rectangle2D object that extends up to the start of the page from the given destination
     */
    private Rectangle2D getRectangleAboveDestination(PDPageXYZDestination destination){
        // The band starts at the page top. Page height 792 and destination top 700 give height 92,
        // ending where the heading starts.
        PDPage page = destination.getPage();
        PDRectangle pageSize = page.getMediaBox();
        float x = destination.getLeft();
        float y = destination.getTop();
        if (page.getRotation() == 0){
            y = pageSize.getHeight() - y;
        }
        float width = pageSize.getWidth();
        float height = pageSize.getHeight() - destination.getTop();
        return new Rectangle2D.Float(x, 0, width, height);
    }

    /**
     * Utility needed to translate from the position in XYCoordinates to a Rectangle2D object which takes
     * x,y,width and height as parameters to construct a rectangle.
     * This rectangle is constructed purely to get text under this region and seperated from that
     * on the rest of the page.
     * @param startDest : PDPageXYZDestination used to get the height and left of the top
     * @param endDest : PDPageXYZDestination used to get the bottom of the rectangle
     * @return a rectangle2D object that extends between the given destinations
     */
    private Rectangle2D getRectangleBetweenTwoDestinationsOnSamePage(
            PDPageXYZDestination startDest, PDPageXYZDestination endDest) throws IOException {

        // The start destination must lie above the end one, or the height turns negative. For
        // example, tops 700 and 400 on a 792 page give y 92 and height 300, ending at 392, where
        // the next heading sits.
        PDPage page = startDest.getPage();
        PDRectangle pageSize = page.getMediaBox();
        float x = startDest.getLeft();
        float y = startDest.getTop();
        if (page.getRotation() == 0){
            y = pageSize.getHeight() - y;
        }
        float width = pageSize.getWidth();
        float height = startDest.getTop() - endDest.getTop();
        return new Rectangle2D.Float(x, y, width, height);
    }

    private String getTextBetweenBookmarks(PdfBookmark bookmark, @Nullable PdfBookmark nextBookmark,
                                           PDDocument document) throws IOException {

        // Bookmark page numbers are 1-based and document.getPage is 0-based, hence the -1.
        int startPageNo = bookmark.getPageNo();
        PDPage startPage = document.getPage(startPageNo - 1);
        int endPageNo = startPageNo;
        List<TextPosition> startPosition = textStripper.searchText(document,
                    bookmark.getHeading(), startPageNo);

        List<TextPosition> endPosition = null;
        PDPage endPage = startPage;
        if (nextBookmark != null){
            endPageNo = nextBookmark.getPageNo();
            endPosition = textStripper.searchText(document, nextBookmark.getHeading(), endPageNo);
            endPage = document.getPage(endPageNo - 1);
        }
        // A heading that isn't found on its page is taken to stand at the top of the page
        TextPosition start = startPosition == null ? null : startPosition.get(0);
        TextPosition end = endPosition == null ? null : endPosition.get(0);

        String text;
        if (startPageNo == endPageNo) {
            if (nextBookmark == null) {
                // Last bookmark: region below the heading plus all following pages
                String regionText = textStripper.getTextByArea(
                        "LastBookMark", getRectangleBelowTextPosition(startPage, start), startPage);
                // After the region below the heading, everything from the following page on is
                // appended.
                textStripper.resetValues();
                textStripper.setStartPage(startPageNo + 1);
                String afterText = textStripper.getText(document);
                text = regionText + System.lineSeparator() + afterText;
            }else {
                String regionName = "b1b2onSamePage";
                Rectangle2D rect = getRectangleBetweenTextPositionsOnSamePage(startPage,
                        start, end);
                text = textStripper.getTextByArea(regionName, rect, startPage);
            }
        }else{
            String rect1 = textStripper.getTextByArea(
                    "b1Page", getRectangleBelowTextPosition(startPage, start),
                    startPage);
            String rect2 = textStripper.getTextByArea(
                    "b2Page", getRectangleAboveTextPosition(endPage, end),
                    endPage);
            if (endPageNo - startPageNo == 1){
                text = rect1 + System.lineSeparator() + rect2;
            }else{
                textStripper.resetValues();
                textStripper.setStartPage(startPageNo + 1);
                textStripper.setEndPage(endPageNo - 1);
                String midText = textStripper.getText(document);
                text = rect1 + System.lineSeparator() + midText + System.lineSeparator() + rect2;
            }
        }
        System.out.println(text);
        return text;
    }

    private Rectangle2D getRectangleBetweenTextPositionsOnSamePage(
            PDPage page,  TextPosition start, TextPosition end) {
        // The band's height is the gap between the two headings' Y values. For example, start 100
        // and end 300 give a 200-unit band below the first heading.
        PDRectangle pageSize = page.getMediaBox();
        float x = pageSize.getLowerLeftX();
        float y = start == null ? 0 : start.getYDirAdj();
        float width = pageSize.getWidth();
        float height = (end == null ? 0 : end.getY()) - (start == null ? 0 : start.getY());
        return new Rectangle2D.Float(x, y, width, height);
    }

    /**
     * With rotation 0, the band runs from the heading to the page bottom: page height 792 and Y
     * 100 give height 692. A missing heading gives the whole page when unrotated and an empty band
     * otherwise.
     */
    private Rectangle2D getRectangleBelowTextPosition(PDPage page, TextPosition textPosition){
        PDRectangle pageSize = page.getMediaBox();
        float x = pageSize.getLowerLeftX();
        float y = textPosition == null ? 0 : textPosition.getYDirAdj();
        float width = pageSize.getWidth();
        float height = textPosition == null ? 0 : textPosition.getY();
        if (page.getRotation() == 0){
            height = pageSize.getHeight() - height;
        }
        return new Rectangle2D.Float(x, y, width, height);
    }

    /**
     * The band runs from the page top down to the heading. A missing heading gives height 0, so
     * nothing is read from that page.
     */
    private Rectangle2D getRectangleAboveTextPosition(PDPage page, TextPosition textPosition){
        PDRectangle pageSize = page.getMediaBox();
        float x = pageSize.getLowerLeftX();
        float y = 0;
        float width = pageSize.getWidth();
        float height = textPosition == null ? 0 : textPosition.getYDirAdj();
        return new Rectangle2D.Float(x, y, width, height);
    }

    private InfoParagraph getSection(String text, String heading){
        return new InfoParagraph(text);
    }
}
