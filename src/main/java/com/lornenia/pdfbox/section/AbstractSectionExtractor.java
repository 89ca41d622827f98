/*
 * Turns a PDF into a tree of section nodes with paragraphs, tables and images attached. Tables are
 * extracted on a background thread while this thread loads the document, optionally pulls images,
 * strips lines with layout data and asks the subclass for each page's heading lines. Once the
 * table task is done, the subclass post-processes the headings. Tables and images are then hung
 * under heading nodes, and body lines are grouped into paragraphs by vertical gap. Finally nodes
 * are nested by level and paragraphs and images get reading-order sequence numbers. The subclass
 * must fill pageInfoNodes before tables are assigned, with each page's nodes in the same order as
 * that page's heading lines.
 */
package com.lornenia.pdfbox.section;

import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.ColorOffset;
import com.lornenia.munchbot.ingestion.models.FontOffset;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoParagraph;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.PdfImageExtractor;
import com.lornenia.pdfbox.PdfTablesExtractor;
import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractSectionExtractor implements SectionExtractionStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSectionExtractor.class);
    private PdfImageExtractor imageExtractor;
    private PdfTablesExtractor pdfTablesExtractor;
    /**
     * Replaced on each extractSections call by a stripper built with that call's images.
     */
    private HolmesPdfLineStripper myLineStripper = new HolmesPdfLineStripper();
    /**
     * Level-0 root, recreated per call; also the fallback parent when no earlier or later page has
     * heading nodes.
     */
    private InfoNode rootInfoNode;
    /**
     * Page number (1-based) to the nodes opened by that page's headings; element i pairs with
     * heading line i of the same page in the headings map.
     */
    protected Map<Integer, List<InfoNode>> pageInfoNodes;

    AbstractSectionExtractor() throws IOException, GeneralSecurityException {
        this.imageExtractor = new PdfImageExtractor(false);
        this.pdfTablesExtractor = new PdfTablesExtractor();
    }

    /**
     * Runs after line stripping but before the table result is awaited, so it overlaps with table
     * extraction; the returned per-page heading order must match pageInfoNodes.
     */
    abstract LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> generatePageVsHeadingsMap(PDDocument document,
                                                                                                                 TableOfContents tableOfContents, Map<Data, Object> linesInfoMap)
            throws IOException, UnsupportedDataTypeException, GeneralSecurityException;

    /**
     * Receives the finished table list, which is empty if table extraction failed.
     */
    abstract void postProcessHeadings(Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap, int documentPageCount, List<InfoSectionTable> tables)
            throws IOException;

    @Override
    public InfoNode extractSections(TableOfContents tableOfContents, HolmesPdfDocument pdfDocument, boolean extractImages)
            throws IOException, InterruptedException, GeneralSecurityException, UnsupportedDataTypeException {

        // Starts empty so a failed table task leaves an empty list instead of null.
        List<InfoSectionTable> tablesList = Collections.emptyList();
        //Extract tables in a background thread
        Callable<List<InfoSectionTable>> tableCallable = () -> {
            LOGGER.debug("Table extraction thread started");
            return pdfTablesExtractor.getTables(pdfDocument);
        };
        // Shutting down right after submit still runs the queued task and lets awaitTermination
        // below return as soon as it finishes.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<List<InfoSectionTable>> tables = service.submit(tableCallable);
        service.shutdown();
        PDDocument document = PdfUtils.getDocument(pdfDocument);
        List<InfoSectionImage> images = new ArrayList<>();
        if (extractImages) {
            images = imageExtractor.getImages(document);
        }
        myLineStripper = new HolmesPdfLineStripper(images);
        // One pass yields the document text, page-to-lines map, average line gap and average font
        // size used below.
        Map<Data, Object> linesInfoMap = myLineStripper.getLinesInfo(document, 0, 0, Data.ALL);
        rootInfoNode = new InfoNode();
        rootInfoNode.setLevel(0);
        rootInfoNode.setContent((String) linesInfoMap.get(Data.TEXT));

        // This map is edited in place by assignParentSectionToTables, which removes lines inside
        // tables before paragraphs are built.
        LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageLinesMap =
                (LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>>) linesInfoMap.get(Data.PAGE_LINES_MAP);

        LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap =
                generatePageVsHeadingsMap(document, tableOfContents, linesInfoMap);
        LinkedHashMap<Integer, List<InfoParagraph>> pageVsParagraphMap = new LinkedHashMap<>();
        LinkedHashMap<Integer, List<InfoSectionImage>> pageVsImageMap = new LinkedHashMap<>();
        // Waits with no practical limit; an interruption here or in get propagates as
        // InterruptedException.
        service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        try {
            tablesList = tables.get();
            LOGGER.debug("Tables task finished");
        } catch (ExecutionException e) {
            LOGGER.debug(e.getMessage());
        }

        postProcessHeadings(pageVsHeadingsMap, document.getNumberOfPages(), tablesList);

        // Must run before the paragraph loop so that text inside tables is not also emitted as
        // paragraphs.
        assignParentSectionToTables(tablesList, pageLinesMap, pageVsHeadingsMap);
        assignParentSectionToImages(images, pageVsHeadingsMap, pageVsImageMap);
        // Paragraph state is declared outside the page loop so an open paragraph can run across a
        // page break; null means no body text has been seen yet.
        StringBuilder infoNodeText = null;

        HolmesPdfLineStripper.LineWithTextPositions previousLine = null;
        List<InfoParagraph> currentNodeParagraphs = new ArrayList<>();
        List<FontOffset> currentParagraphFontOffsets = new ArrayList<>();
        List<ColorOffset> currentParagraphColorOffsets = new ArrayList<>();
        // Character offset in the paragraph text where the next line will start, counting each
        // line separator as one. After "Hello" it is 6, so the next line's font and colour offsets
        // are shifted by 6.
        int prevLineEndIndexInPara = 0;
        for (Integer pageNo : pageLinesMap.keySet()) {
            // Index into this page's node list; after k headings on the page it is k-1, the node
            // opened by the last heading. It is -1 before the first heading.
            int nodeIndex = -1;

            // Text before the first heading on a page continues the last node of the nearest
            // earlier page with headings, or the root.
            InfoNode currNode = getPreviousHeadingNode(pageNo);
            List<InfoParagraph> currentPageParagraphs = new ArrayList<>();
            pageVsParagraphMap.put(pageNo, currentPageParagraphs);
            List<HolmesPdfLineStripper.LineWithTextPositions> pageLines = pageLinesMap.get(pageNo);
            Iterator<HolmesPdfLineStripper.LineWithTextPositions> pageLinesIterator = pageLinesMap.get(pageNo).iterator();
            while (pageLinesIterator.hasNext()) {
                HolmesPdfLineStripper.LineWithTextPositions currentLine = pageLinesIterator.next();
                // For example, heading lines "2 Scope and" and "Purpose" become "2ScopeandPurpose"
                // with spaces removed. If the expected node heading contains that, the second line
                // is consumed from the iterator and both lines open one node.
                if (currentLine.isHeading()) {
                    //check if additional heading with the current heading after the current
                    int lineIndex = pageLines.indexOf(currentLine);
                    String currentHeading = currentLine.getLine();
                    currentHeading = PdfUtils.resolveSpaceCharacter(currentHeading).replaceAll(" ", "");
                    for (int j = lineIndex + 1; j < pageLines.size(); j++) {
                        if (!pageLines.get(j).isHeading()) {
                            break;
                        }
                        currentHeading = currentHeading + PdfUtils.resolveSpaceCharacter(pageLines.get(j).getLine()).replaceAll(" ", "");
                        // The expected node is the next one on this page or, when this page has
                        // none left, the first node of the next page with headings.
                        if (pageInfoNodes.get(pageNo) != null && pageInfoNodes.get(pageNo).size() > (nodeIndex + 1)) {
                            if (pageInfoNodes.get(pageNo).get(nodeIndex + 1).getHeading().replaceAll(" ", "").contains(currentHeading)) {
                                currentLine = pageLinesIterator.next();
                            } else {
                                break;
                            }
                        } else {
                            if (getNextHeadingNode(pageNo).getHeading() != null && getNextHeadingNode(pageNo).getHeading().replaceAll(" ", "").contains(currentHeading)) {
                                currentLine = pageLinesIterator.next();
                            } else {
                                break;
                            }
                        }
                    }
                    // Pending text belongs to the section that this heading ends. If its first
                    // line is contained in the current node's heading (for example "Results" under
                    // heading "Results"), that line is cut off.
                    if (infoNodeText != null) {
                        String infoNodeString = infoNodeText.toString();
                        String firstLineInNodeText = infoNodeString.split("\n")[0];
                        if (!firstLineInNodeText.trim().isEmpty() && currNode.getHeading() != null
                                && infoNodeString != null && currNode.getHeading().toLowerCase().contains(firstLineInNodeText.toLowerCase())) {
                            infoNodeString = infoNodeString.substring(firstLineInNodeText.length());
                        }
                        // Emptiness is judged on the collected text before the heading line is
                        // cut.
                        if (infoNodeText.toString().trim().length() > 0) {
                            InfoParagraph para = new InfoParagraph(infoNodeString);
                            // endY is the PDF user-space y of the last collected line's first
                            // glyph; assignSequenceNo compares it with image positions.
                            para.setEndY(previousLine.getTextPositions().get(0).getTextMatrix().getTranslateY());
                            currentNodeParagraphs.add(para);
                            para.setFontOffsets(currentParagraphFontOffsets);
                            para.setColorOffsets(currentParagraphColorOffsets);
                            // Text flushed at a page's first heading is kept out of this page's
                            // list, so assignSequenceNo does not number it.
                            if (nodeIndex != -1) {
                                currentPageParagraphs.add(para);
                            }
                        }
                    }
                    // Only from the second heading on does currNode move to a node on this page.
                    // If there are more heading lines than nodes, the index is clamped to the last
                    // node.
                    if (pageInfoNodes.get(pageNo) != null) {
                        // get where to add in node
                        if (nodeIndex == -1) {
                            //Not yet reached start of nodes - do nothing - add current paras to previous node
                        } else {
                            if (pageInfoNodes.get(pageNo).size() <= nodeIndex) {
                                nodeIndex = pageInfoNodes.get(pageNo).size() - 1;
                            }
                            currNode = pageInfoNodes.get(pageNo).get(nodeIndex);
                        }
                    }
                    infoNodeText = new StringBuilder();
                    currentParagraphFontOffsets = new ArrayList<>();
                    currentParagraphColorOffsets = new ArrayList<>();
                    currNode.addParagraphs(currentNodeParagraphs);
                    currentNodeParagraphs = new ArrayList<>();
                    // Clearing previousLine stops the gap test from measuring against a line above
                    // the heading.
                    prevLineEndIndexInPara = 0;
                    previousLine = null;
                    nodeIndex++;
                } else {
                    // With a y-scale of 10 and an average line gap of 4 this gives 28, so a gap
                    // over max(30, 28) = 30 starts a paragraph. The first line on a new page
                    // usually has a smaller top-down y than the last line of the page before, so
                    // the gap is negative and the paragraph carries on.
                    float yScale = 2 * (currentLine.getTextPositions().get(0).getYScale()
                            + ((Double) linesInfoMap.get(Data.AVG_VERTICAL_SPACE_BETWEEN_LINES)).floatValue());
                    /*
                     * A new paragraph starts when there is collected text and the vertical gap
                     * between the current and the previous line exceeds max(30, yScale)
                     */
                    if (infoNodeText != null && previousLine != null && infoNodeText.toString().trim().length() > 0
                            && currentLine.getTextPositions().get(0).getY() - previousLine.getTextPositions().get(0).getY() >
                            Math.max(30, yScale)) {
                        // The finished paragraph ends at the previous line; the current line opens
                        // the next one at offset 0, so its offsets are added unshifted.
                        InfoParagraph para = new InfoParagraph(infoNodeText.toString());
                        para.setEndY(previousLine.getTextPositions().get(0).getTextMatrix().getTranslateY());
                        currentNodeParagraphs.add(para);
                        currentPageParagraphs.add(para);
                        para.setFontOffsets(currentParagraphFontOffsets);
                        para.setColorOffsets(currentParagraphColorOffsets);
                        infoNodeText = new StringBuilder();
                        currentParagraphFontOffsets = new ArrayList<>();
                        currentParagraphColorOffsets = new ArrayList<>();
                        previousLine = currentLine;
                        infoNodeText.append(currentLine.getLine());
                        infoNodeText.append(System.lineSeparator());
                        prevLineEndIndexInPara = currentLine.getLine().length() + 1;
                        if (currentLine.getFontOffsets() != null) {
                            currentParagraphFontOffsets.addAll(currentLine.getFontOffsets());
                        }
                        if (currentLine.getColorOffsets() != null) {
                            currentParagraphColorOffsets.addAll(currentLine.getColorOffsets());
                        }
                    } else {
                        if (infoNodeText == null) {
                            infoNodeText = new StringBuilder();
                        }
                        infoNodeText.append(currentLine.getLine());
                        infoNodeText.append(System.lineSeparator());
                        if (currentLine.getFontOffsets() != null) {
                            // Shifts the line's own offsets in place from line positions to
                            // paragraph positions before copying them.
                            currentLine.shiftFontOffsetIndexes(prevLineEndIndexInPara);
                            currentParagraphFontOffsets.addAll(currentLine.getFontOffsets());
                        }
                        if (currentLine.getColorOffsets() != null) {
                            currentLine.shiftColorOffsetIndexes(prevLineEndIndexInPara);
                            currentParagraphColorOffsets.addAll(currentLine.getColorOffsets());
                        }
                        prevLineEndIndexInPara += currentLine.getLine().length() + 1;
                        previousLine = currentLine;
                    }
                }
            }
            // Pending text is flushed only on the last page; on other pages it carries into the
            // next page. It goes to the node of the last heading on this page, or to the nearest
            // earlier node if this page has no heading.
            if (pageNo == document.getNumberOfPages() && infoNodeText != null) {
                if (pageInfoNodes.containsKey(pageNo) && nodeIndex != -1) {
                    if (infoNodeText.toString().trim().length() > 0) {
                        InfoParagraph para = new InfoParagraph(infoNodeText.toString());
                        para.setEndY(previousLine.getTextPositions().get(0).getTextMatrix().getTranslateY());
                        currentNodeParagraphs.add(para);
                        currentPageParagraphs.add(para);
                        para.setFontOffsets(currentParagraphFontOffsets);
                        para.setColorOffsets(currentParagraphColorOffsets);
                    }
                    if (pageInfoNodes.get(pageNo) != null && pageInfoNodes.get(pageNo).size() > nodeIndex) {
                        pageInfoNodes.get(pageNo).get(nodeIndex).addParagraphs(currentNodeParagraphs);
                    }
                } else {
                    if (infoNodeText.toString().trim().length() > 0) {
                        InfoParagraph para = new InfoParagraph(infoNodeText.toString());
                        para.setEndY(previousLine.getTextPositions().get(0).getTextMatrix().getTranslateY());
                        currentNodeParagraphs.add(para);
                        currentPageParagraphs.add(para);
                        para.setFontOffsets(currentParagraphFontOffsets);
                        para.setColorOffsets(currentParagraphColorOffsets);
                    }
                    getPreviousHeadingNode(pageNo).addParagraphs(currentNodeParagraphs);
                }
            }
        }
        // Each node becomes a child of the nearest preceding node with a lower level. For levels
        // 1, 2, 2, 1: the first node goes under the root, the second under it, the third replaces
        // the second under the first, and the fourth goes back under the root. Node levels must be
        // above 0 or the root itself is popped.
        Stack<InfoNode> infoNodeStack = new Stack<>();
        infoNodeStack.push(rootInfoNode);
        for (Integer pageNo : pageInfoNodes.keySet()) {
            List<InfoNode> pageNodes = pageInfoNodes.get(pageNo);
            for (InfoNode currentNode : pageNodes) {
                setPageNo(currentNode, pageNo);
                while (currentNode.getLevel() <= infoNodeStack.peek().getLevel()) {
                    infoNodeStack.pop();
                }
                infoNodeStack.peek().addSection(currentNode);
                infoNodeStack.push(currentNode);
            }
        }
        assignSequenceNo(pageVsParagraphMap, pageVsImageMap);
        //Set document level font offset in the root node
        FontOffset docFontOffset = new FontOffset("", ((Double) linesInfoMap.get(Data.AVG_FONT_SIZE)).floatValue(), 0f, 0, 0);
        List<FontOffset> docFontOffsets = new ArrayList<>();
        docFontOffsets.add(docFontOffset);
        rootInfoNode.setFontOffsets(docFontOffsets);
        // Closes the PDDocument loaded at the start of this call.
        document.close();
        return rootInfoNode;
    }

    /**
     * Returns the last node on the nearest earlier page that has nodes, or the root for page 1 or
     * when there is none. For page 5 with nodes on pages 2 and 3, page 3's last node is returned.
     */
    private InfoNode getPreviousHeadingNode(int currentPage) {
        InfoNode infoNode = rootInfoNode;
        if (currentPage == 1) {
            return infoNode;
        }
        int pageNo = currentPage - 1;
        while (!pageInfoNodes.containsKey(pageNo)) {
            pageNo--;
            if (pageNo == 0) {
                break;
            }
        }
        if (pageNo > 0) {
            List<InfoNode> previousPageNodes = pageInfoNodes.get(pageNo);
            infoNode = previousPageNodes.get(previousPageNodes.size() - 1);
        }
        return infoNode;
    }

    /**
     * Returns the first node on the nearest later page that has nodes. It returns the root when
     * the current page is at or past the highest key, and needs pageInfoNodes to be non-empty for
     * Collections.max.
     */
    private InfoNode getNextHeadingNode(int currentPage) {
        InfoNode infoNode = rootInfoNode;
        int maxPageNo = Collections.max(pageInfoNodes.keySet());
        if (currentPage == maxPageNo) {
            return infoNode;
        }
        int pageNo = currentPage + 1;
        while (!pageInfoNodes.containsKey(pageNo)) {
            pageNo++;
            if (pageNo > maxPageNo) {
                break;
            }
        }
        if (pageNo <= maxPageNo) {
            List<InfoNode> nextPageNodes = pageInfoNodes.get(pageNo);
            infoNode = nextPageNodes.get(0);
        }
        return infoNode;
    }

    /**
     * Images are grouped into pageVsImageMap by runs of the same page, so the list is expected in
     * page order. Each image's parent is found by scanning that page's headings from last to
     * first. A heading starting right of the image's right edge is skipped. The first heading
     * whose user-space y is above the image's yCoordinate plus height becomes the parent.
     * Otherwise the image goes to the nearest earlier page's last node.
     */
    protected void assignParentSectionToImages(List<InfoSectionImage> images, LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap, LinkedHashMap<Integer, List<InfoSectionImage>> pageVsImageMap) {
        List<InfoSectionImage> currentPageImages = new ArrayList<>();
        int pageNo = -1;
        for (InfoSectionImage image : images) {
            // A page number higher than the last one closes the previous page's group; for pages
            // 2, 2, 4 the groups are {2: two images} and {4: one}.
            if (image.getPageNoInParentDoc() > pageNo && currentPageImages.size() > 0) {
                pageVsImageMap.put(pageNo, currentPageImages);
                currentPageImages = new ArrayList<>();
            }
            pageNo = image.getPageNoInParentDoc();
            currentPageImages.add(image);
            boolean foundParentInCurrentPage = false;
            if (pageVsHeadingsMap.containsKey(pageNo)) {
                List<HolmesPdfLineStripper.LineWithTextPositions> pageHeadings = pageVsHeadingsMap.get(pageNo);
                InfoNode currentInfoNode;
                for (int i = pageHeadings.size(); i > 0; i--) {
                    HolmesPdfLineStripper.LineWithTextPositions heading = pageHeadings.get(i - 1);
                    if ((heading.getTextPositions().get(0).getX() > (image.getxCoordinate() + (image.getWidth())))) {
                        continue;
                    } else if (heading.getTextPositions().get(0).getTextMatrix().getTranslateY()
                            > (image.getyCoordinate() + image.getHeight())) {
                        // Heading i-1 maps to node i-1 on the same page, which relies on the two
                        // lists being parallel.
                        currentInfoNode = pageInfoNodes.get(pageNo).get(i - 1);
                        currentInfoNode.addSection(image);
                        foundParentInCurrentPage = true;
                        break;
                    }
                }
            } else {
                foundParentInCurrentPage = false;
            }
            if (!foundParentInCurrentPage) {
                InfoNode previousNode = getPreviousHeadingNode(pageNo);
                if (previousNode != null) {
                    previousNode.addSection(image);
                } else {
                    rootInfoNode.addSection(image);
                    LOGGER.debug("Assigned image on page " + image.getPageNoInParentDoc() +
                            " at (" + image.getxCoordinate() + ", " + image.getyCoordinate() + ") to root node");
                }
            }
        }
        if (currentPageImages.size() > 0) {
            pageVsImageMap.put(pageNo, currentPageImages);
        }
    }

    /**
     * Uses the same backward scan as for images, but with top-down coordinates: the parent is the
     * last heading not starting right of the table whose y is smaller than the table's top. The
     * table's page must be present in pageLinesMap.
     */
    protected void assignParentSectionToTables(List<InfoSectionTable> tableList, LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageLinesMap, LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap) {

        for (InfoSectionTable table : tableList) {
            int pageNo = table.getPageNoInParentDoc();
            boolean foundParentInCurrentPage = false;
            InfoSectionTable.TableRectangle tableRect = table.getRectangle();
            if (pageVsHeadingsMap.containsKey(pageNo)) {
                List<HolmesPdfLineStripper.LineWithTextPositions> pageHeadings = pageVsHeadingsMap.get(pageNo);
                InfoNode currentInfoNode;
                for (int i = pageHeadings.size(); i > 0; i--) {
                    HolmesPdfLineStripper.LineWithTextPositions heading = pageHeadings.get(i - 1);
                    if ((heading.getTextPositions().get(0).getX() > (tableRect.getX() + tableRect.getWidth()))) {
                        continue;
                    } else if (heading.getTextPositions().get(0).getY() < (tableRect.getY())) {
                        currentInfoNode = pageInfoNodes.get(pageNo).get(i - 1);
                        currentInfoNode.addSection(table);
                        foundParentInCurrentPage = true;
                        break;
                    }
                }
            } else {
                foundParentInCurrentPage = false;
            }
            if (!foundParentInCurrentPage) {
                InfoNode previousNode = getPreviousHeadingNode(pageNo);
                if (previousNode != null) {
                    previousNode.addSection(table);
                } else {
                    rootInfoNode.addSection(table);
                    LOGGER.debug("Assigned table on page " + table.getPageNoInParentDoc() +
                            " at (" + tableRect.getX() + ", " + tableRect.getY() + ") to root node");
                }
            }
            //remove non-heading lines lying inside the table from the page lines
            List<HolmesPdfLineStripper.LineWithTextPositions> pageLines = pageLinesMap.get(table.getPageNoInParentDoc());
            ListIterator<HolmesPdfLineStripper.LineWithTextPositions> listIterator = pageLines.listIterator();
            while (listIterator.hasNext()) {
                HolmesPdfLineStripper.LineWithTextPositions currentLine = listIterator.next();
                if (currentLine.isHeading()) continue;
                List<TextPosition> currentLineTextPositions = currentLine.getTextPositions();
                // A body line is dropped when its first glyph's y lies strictly within the table's
                // vertical span and its middle glyph's x lies strictly within the table's width.
                // For 7 glyphs the middle is index 3.
                if (((currentLineTextPositions.get(0).getYDirAdj() > tableRect.getY()) &&
                        (currentLineTextPositions.get(0).getYDirAdj() < (tableRect.getY() + tableRect.getHeight())))
                        && ((currentLineTextPositions.get(currentLineTextPositions.size() / 2).getXDirAdj() > tableRect.getX()) &&
                        (currentLineTextPositions.get(currentLineTextPositions.size() / 2).getXDirAdj() < (tableRect.getX() + tableRect.getWidth())))) {
                    listIterator.remove();
                }
            }
        }
    }

    /**
     * Numbers paragraphs and images in one counter that runs over pages 1 to n, with n the number
     * of paragraph pages, so pages must be keyed 1..n. On each page, images are taken from the end
     * of the list backwards. Before each paragraph, every image whose top is above the paragraph's
     * endY is numbered first. For paragraphs ending at 700 and 400 and images with tops [300,
     * 600], the result is: paragraph 1, image(600) 2, paragraph 3, image(300) 4.
     */
    private void assignSequenceNo(LinkedHashMap<Integer, List<InfoParagraph>> pageVsParagraphMap, LinkedHashMap<Integer, List<InfoSectionImage>> pageVsImageMap) {
        Integer sequenceNo = 1;
        int totalPages = pageVsParagraphMap.size();
        for (int i = 1; i <= totalPages; i++) {
            // a page without images still numbers its paragraphs
            pageVsImageMap.putIfAbsent(i, new ArrayList<>());
            if (pageVsImageMap.containsKey(i)) {
                if (pageVsParagraphMap.containsKey(i) && pageVsParagraphMap.get(i).size() >= 0) {
                    if (pageVsImageMap.containsKey(i)) {
                        List<InfoParagraph> currentPagePara = pageVsParagraphMap.get(i);
                        List<InfoSectionImage> currentPageImages = pageVsImageMap.get(i);
                        int paraIndex = -1;
                        InfoParagraph currentPara;
                        InfoSectionImage currentImage;
                        int imageIndex = currentPageImages.size() - 1;
                        while (++paraIndex < currentPagePara.size()) {
                            currentPara = currentPagePara.get(paraIndex);
                            while (imageIndex > -1) {
                                currentImage = currentPageImages.get(imageIndex);
                                if ((currentImage.getyCoordinate() + currentImage.getHeight()) > currentPara.getEndY()) {
                                    currentImage.setSequenceNo(sequenceNo++);
                                    imageIndex--;
                                } else {
                                    break;
                                }
                            }
                            currentPara.setSequenceNo(sequenceNo++);
                        }
                        // Images lying below every paragraph on the page are numbered after the
                        // page's last paragraph.
                        while (imageIndex > -1) {
                            currentImage = currentPageImages.get(imageIndex);
                            currentImage.setSequenceNo(sequenceNo++);
                            imageIndex--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the page as a string under "pageNo", replacing any earlier value.
     */
    private void setPageNo(InfoNode node, Integer pageNo) {
        if (node.getMetadata() == null) {
            node.setMetadata(new HashMap<>());
        }
        node.getMetadata().put("pageNo", pageNo.toString());
    }

    private void setPageNo(InfoParagraph para, Integer pageNo) {
        if (para.getMetadata() == null) {
            para.setMetadata(new HashMap<>());
        }
        if (!para.getMetadata().containsKey("pageNo")) {
            para.getMetadata().put("pageNo", pageNo.toString());
        }
    }
}
