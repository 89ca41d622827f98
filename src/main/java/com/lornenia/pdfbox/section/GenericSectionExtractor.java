/*
 * Finds likely section headings in a PDF's extracted lines and turns them into level-tagged
 * InfoNode lists per page. generatePageVsHeadingsMap scores each line by summing heading-rule
 * values, keeps lines at or above a configured minimum, stores each score on its line and counts
 * lines per score in scoreVsHeadingCountMap. postProcessHeadings relies on those scores and
 * counts, so it has to run afterwards. It drops candidates inside tables, builds pageInfoNodes
 * from numbering, Roman numerals and multi-line joins, and picks a score cut-off from the counts.
 * It then removes lines below that cut-off, lines with mixed font style, repeated lines and lines
 * starting with junk, together with their nodes.
 */
package com.lornenia.pdfbox.section;

import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic implementation of a given section extractor. Uses heuristic rules.
 *
 */
public class GenericSectionExtractor extends AbstractSectionExtractor{
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericSectionExtractor.class);
    /**
     * Candidate lines must be longer than this after trimming, so four characters is the shortest
     * line that is scored.
     */
    private static final int MIN_LINE_LENGTH = 3;

    /**
     * Treemap to maintain counts of possible headings found at each confidence score.
     */
    TreeMap<BigDecimal, Integer> scoreVsHeadingCountMap;

    public GenericSectionExtractor() throws IOException, GeneralSecurityException {
        super();
        // The map is created only here, so counts from every generatePageVsHeadingsMap call on one
        // instance add up. A TreeMap compares BigDecimal keys with compareTo, so 0.5 and 0.50
        // share one entry.
        scoreVsHeadingCountMap = new TreeMap<>();
    }

    /**
     * Scores eligible lines page by page and returns, keyed by 1-based page number, the lines
     * whose score reaches the minConfidenceScoreForHeading property, in line order. Pages absent
     * from the page-lines map are skipped.
     */
    @Override
    public LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> generatePageVsHeadingsMap(PDDocument document, TableOfContents tableOfContents, Map<Data, Object> linesInfoMap) throws IOException, UnsupportedDataTypeException {
        // Nodes from an earlier document are cleared here; postProcessHeadings fills this map
        // again.
        pageInfoNodes = new LinkedHashMap<>();
        LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageLinesMap = (LinkedHashMap) linesInfoMap.get(Data.PAGE_LINES_MAP);
        Collection<HolmesPdfLineStripper.FontInfo> fontInfoList = (Collection<HolmesPdfLineStripper.FontInfo>) linesInfoMap.get(Data.FONT_INFO_LIST);
        // linesInfoMap must carry both averages, because unboxing a missing entry throws
        // NullPointerException.
        double avgFontSize = (double) linesInfoMap.get(Data.AVG_FONT_SIZE);
        double avgVerticalSpaceBetweenLines = (double) linesInfoMap.get(Data.AVG_VERTICAL_SPACE_BETWEEN_LINES);
        LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap = new LinkedHashMap<>();
        BigDecimal minConfScore = new BigDecimal(PdfUtils.getProperty("minConfidenceScoreForHeading"));
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            int currentPage = i + 1;
            // Page 1 is scored only if more than 20 of its lines have over 10 glyphs. Example: 30
            // lines with 25 such lines make legitLines reach 21 before the end, so the loop breaks
            // and the page is scanned. With only 15 such lines the loop runs out and the page is
            // skipped.
            if(currentPage == 1 && pageLinesMap.containsKey(currentPage)) {
                // Fewer than 20 lines skips page 1 without counting.
                if(pageLinesMap.get(currentPage).size() < 20) {
                    continue;
                }
                int legitLines = 0;
                int totalLines = pageLinesMap.get(currentPage).size();
                int j;
                for(j = 0; j < totalLines; j++) {
                    if(pageLinesMap.get(currentPage).get(j).getTextPositions().size() > 10) {
                        legitLines++;
                    }
                    if(legitLines > 20) {
                        break;
                    }
                }
                // j equals totalLines only when the loop never broke, that is, when at most 20
                // dense lines were found.
                if(j == totalLines) {
                    continue;
                }
            }
            if (pageLinesMap.containsKey(currentPage)) {
                List<HolmesPdfLineStripper.LineWithTextPositions> pageLines = pageLinesMap.get(currentPage);
                int j = 0;
                for (; j < pageLines.size(); j++) {
                    HolmesPdfLineStripper.LineWithTextPositions currentLine = pageLines.get(j);
                    String text = currentLine.getLine().trim();
                    // At least one ASCII letter is required, so lines of digits or punctuation
                    // alone are never scored.
                    if (text.length() > MIN_LINE_LENGTH && text.matches(".*[a-zA-Z]+.*")) {
                        //checking if first or last line and then pass goes NULL as nextLine and prevLine respectively
                        HolmesPdfLineStripper.LineWithTextPositions prevLine = null;
                        HolmesPdfLineStripper.LineWithTextPositions nextLine;
                        // The last line gets a null next line and the first line a null previous
                        // line; the rules receive these nulls.
                        if (j + 1 == pageLines.size()) {
                            nextLine = null;
                        } else {
                            nextLine = pageLines.get(j + 1);
                        }
                        if (j > 0) {
                            prevLine = pageLines.get(j - 1);
                        }
                        BigDecimal confScore = getConfidenceScore(currentLine, nextLine, prevLine, fontInfoList, avgFontSize,avgVerticalSpaceBetweenLines);
                        // Lines that pass are later compared by this stored value against the
                        // cut-off chosen in postProcessHeadings.
                        currentLine.setHeadingConfScore(confScore);
                        // BigDecimal.compareTo returns -1, 0 or 1, so this keeps scores equal to
                        // or above the minimum. With a minimum of 0.60, 0.60 is kept and 0.55 is
                        // not.
                        if (confScore.compareTo(minConfScore) != -1) {
                            if (scoreVsHeadingCountMap.containsKey(confScore)) {
                                Integer count = scoreVsHeadingCountMap.get(confScore) + 1;
                                scoreVsHeadingCountMap.put(confScore, count);
                            } else {
                                scoreVsHeadingCountMap.put(confScore, 1);
                            }
                            // A page gets a key only once it has a candidate, so pages without one
                            // are absent rather than mapped to empty lists.
                            if (pageVsHeadingsMap.containsKey(currentPage)) {
                                pageVsHeadingsMap.get(currentPage).add(currentLine);
                            } else {
                                List<HolmesPdfLineStripper.LineWithTextPositions> currentPageHeadings = new ArrayList<>();
                                currentPageHeadings.add(currentLine);
                                pageVsHeadingsMap.put(currentPage, currentPageHeadings);
                            }
                            LOGGER.debug("Found possible heading '"+currentLine.getLine()+"' on page "+currentPage);
                        }
                    }
                }
            }
        }
        return pageVsHeadingsMap;
    }

    /**
     * Adds the nine SectionHeadingRules contributions and subtracts the isLineInsideAPara value,
     * so a line judged to sit inside a paragraph loses that amount. Null neighbours at page edges
     * are passed through unchanged.
     */
    private BigDecimal getConfidenceScore(HolmesPdfLineStripper.LineWithTextPositions line, HolmesPdfLineStripper.LineWithTextPositions nextLine, HolmesPdfLineStripper.LineWithTextPositions prevLine, Collection<HolmesPdfLineStripper.FontInfo> fontInfoCollection, double avgFontSize, double avgVerticalSpace) throws IOException {
        BigDecimal sum = BigDecimal.ZERO;
        sum = sum.add(SectionHeadingRules.isAllCaps(line));
        sum = sum.add(SectionHeadingRules.isDifferentFont(line, fontInfoCollection));
        sum = sum.add(SectionHeadingRules.isLargerThanAvgFontSize(line, avgFontSize));
        sum = sum.add(SectionHeadingRules.hasLineOfTextBelowIt(line, nextLine, prevLine, avgVerticalSpace));
        sum = sum.add(SectionHeadingRules.isCentreOrLeftAligned(line));
        sum = sum.add(SectionHeadingRules.startsWithNoOrUpperCase(line));
        sum = sum.add(SectionHeadingRules.doesntStartWithJunk(line));
        sum = sum.add(SectionHeadingRules.isNotItalics(line));
        sum = sum.add(SectionHeadingRules.startsWithBold(line));
        sum = sum.subtract(SectionHeadingRules.isLineInsideAPara(line, prevLine, avgVerticalSpace));
        return sum;
    }

    /**
     * Edits the given map in place: lines leave its lists, but its page keys stay. It also
     * rewrites pageInfoNodes.
     */
    @Override
    protected void postProcessHeadings(Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap, int pageCount, List<InfoSectionTable> tableList) throws IOException {
        removeHeadingsInsideTables(tableList, pageVsHeadingsMap);
        // Called for its effects. It fills pageInfoNodes and flags every remaining candidate as a
        // heading, so the removal pass below removes only the lines this method rejects.
        identifyHierarchy(pageVsHeadingsMap);
        // Without the optimumConfidenceScoreForHeading property, the starting cut-off is zero.
        BigDecimal minScore = BigDecimal.ZERO;
        if (PdfUtils.getProperty("optimumConfidenceScoreForHeading") != null) {
            minScore = new BigDecimal(PdfUtils.getProperty("optimumConfidenceScoreForHeading"));
        }
        // With no counted scores, the method ends after table removal and hierarchy building but
        // before any filtering.
        if(scoreVsHeadingCountMap.size() == 0) {
            return;
        }
        // lastKey is the highest counted score because the TreeMap sorts in ascending order.
        BigDecimal maxScore = scoreVsHeadingCountMap.lastKey();
        Integer legitHeadings = 0;
        BigDecimal step = BigDecimal.valueOf(0.05);
        // If even the best score does not exceed the optimum, the cut-off becomes the best score
        // and only its count is taken. Example: optimum 0.80 and best 0.70 with 4 lines give
        // minScore 0.70 and legitHeadings 4.
        if (maxScore.compareTo(minScore) != 1) {
            legitHeadings = scoreVsHeadingCountMap.get(maxScore);
            minScore = maxScore;
        } else {
            // Counts are summed at minScore, minScore+0.05 and so on up to maxScore, so only keys
            // on that grid count. Example: optimum 0.60 with keys 0.60→3, 0.70→2, 0.73→1 and
            // 0.75→4 visits 0.60, 0.65, 0.70 and 0.75, giving 3+2+4=9; 0.73 is not counted.
            for (BigDecimal lower = minScore; lower.compareTo(maxScore) != 1; lower = lower.add(step)) {
                if (scoreVsHeadingCountMap.containsKey(lower)) {
                    legitHeadings = legitHeadings + scoreVsHeadingCountMap.get(lower);
                }
            }
        }
        // The target is at most 10 pages per heading, or 5 for documents under 25 pages.
        int goldenRatio = 10;
        if (pageCount < 25) {
            goldenRatio = 5;
        }
        // Lowers the cut-off by 0.05 while pages per heading, by integer division, exceed the
        // target and the cut-off is still above the lowest counted score. Each step adds any count
        // found at the new value. Example: 40 pages, target 10 and 3 headings give 13, so the
        // cut-off drops; with 4 headings 40/4 is 10 and the loop stops.
        while (pageCount/legitHeadings > goldenRatio && minScore.compareTo(scoreVsHeadingCountMap.firstKey()) > 0) {
            minScore = minScore.subtract(step);
            if (scoreVsHeadingCountMap.containsKey(minScore)) {
                legitHeadings = legitHeadings + scoreVsHeadingCountMap.get(minScore);
            }
        }
        //avoiding duplicate headings
        Set<String> headingSet = new HashSet<>();
        // Pages are visited in the map's iteration order, and for repeated text the first line
        // seen is kept.
        for (Map.Entry<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> entry : pageVsHeadingsMap.entrySet()) {
            int currPageNo = entry.getKey();
            List<HolmesPdfLineStripper.LineWithTextPositions> headings = entry.getValue();
            ListIterator<HolmesPdfLineStripper.LineWithTextPositions> listIterator = headings.listIterator();
            while (listIterator.hasNext()) {
                HolmesPdfLineStripper.LineWithTextPositions line = listIterator.next();
                String currentHeading = line.getLine().trim();
                List<TextPosition> textPositionList = line.getTextPositions();
                // The checks run in order, so a line dropped for its score or font style never
                // enters headingSet. A later line with the same text can still be kept.
                if (line.getHeadingConfScore().compareTo(minScore) == -1) {
                    line.setHeading(false);
                    LOGGER.debug("Removed heading '" + currentHeading + "' due to score lower than minScore " + minScore);
                    continue;
                }
                if(!checkIfConstantFontStyle(textPositionList)){
                    line.setHeading(false);
                    LOGGER.debug("Removed heading '"+currentHeading+"' due to inconsistent font style");
                    continue;
                }
                // Duplicates are matched on trimmed text, case-sensitively.
                if (headingSet.contains(currentHeading)) {
                    line.setHeading(false);
                    LOGGER.debug("Removed heading '" + currentHeading + "' due to repetition/duplicacy");
                    continue;
                }
                // A zero from doesntStartWithJunk is treated as the line opening with a stopword.
                if (SectionHeadingRules.doesntStartWithJunk(line).compareTo(BigDecimal.ZERO) == 0) {
                    line.setHeading(false);
                    LOGGER.debug("Removed heading '" + currentHeading + "' starting with stopwords");
                    continue;
                }
                headingSet.add(currentHeading);
            }
            // The second pass removes each line flagged false above, along with the first InfoNode
            // matching its text.
            listIterator = headings.listIterator();
            List<InfoNode> currentPageNodes = pageInfoNodes.get(currPageNo);
            while(listIterator.hasNext()) {
                HolmesPdfLineStripper.LineWithTextPositions line = listIterator.next();
                if(!line.isHeading()) {
                    listIterator.remove();
                    removeInfoNode(currentPageNodes, line.getLine());
                }
            }
            // A page whose nodes have all been removed is dropped from pageInfoNodes entirely.
            if(currentPageNodes != null && currentPageNodes.size() == 0) {
                pageInfoNodes.remove(currPageNo);
            }
        }
    }


    /**
     * Decides whether the line at index continues the heading before it and, if so, appends its
     * text to prevHeadingNode instead of letting a new node be made. prevHeadingNode is non-null
     * only after an earlier line of the same page was handled, so index-1 is then a valid
     * position.
     */
    private boolean checkIfMultiLineHeadingFound(List<HolmesPdfLineStripper.LineWithTextPositions> headings, int index, InfoNode prevHeadingNode) {
        //multi line headings
        HolmesPdfLineStripper.LineWithTextPositions heading = headings.get(index);
        if (prevHeadingNode != null) {
            HolmesPdfLineStripper.LineWithTextPositions prevHeading = headings.get(index-1);
            TextPosition prevHeadingStartTP = PdfUtils.getFirstValidTP(prevHeading.getTextPositions());
            TextPosition prevHeadingEndTP = PdfUtils.getLastValidTP(prevHeading.getTextPositions());
            TextPosition currentHeadingStartTP = PdfUtils.getFirstValidTP(heading.getTextPositions());
            // All four tests must hold. This line starts left of the previous line's last glyph.
            // The gap between the two first glyphs' Y values is under twice the previous first
            // glyph's X scale. Both starts share a font style, and this start is similar in style
            // to the previous end.
            if (currentHeadingStartTP.getX() < prevHeadingEndTP.getX() && (currentHeadingStartTP.getY() - prevHeadingStartTP.getY()) < (2 * prevHeadingStartTP.getXScale()) && PdfUtils.isSameFontStyle(currentHeadingStartTP, prevHeadingStartTP) && PdfUtils.isSimilarFontStyle(currentHeadingStartTP, prevHeadingEndTP)) {
                // Example: a node "Scope and" followed by the line "Purpose" becomes "Scope and
                // Purpose".
                String joinedHeading = prevHeadingNode.getHeading().trim() + " " + heading.getLine();
                prevHeadingNode.setHeading(joinedHeading);
                // The earlier line takes the higher of the two scores, so a strong continuation
                // can lift the joined heading past the later cut-off.
                if (prevHeading.getHeadingConfScore().compareTo(heading.getHeadingConfScore()) == -1) {
                    prevHeading.setHeadingConfScore(heading.getHeadingConfScore());
                }
                // The continuation is flagged too, so postProcessHeadings filters it like any
                // other line.
                heading.setHeading(true);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Remove possible headings found inside a Table Rectangle. These are mostly false positives and not what we want.
     * @param tables
     * @param pageVsHeadingsMap
     */
    private void removeHeadingsInsideTables(List<InfoSectionTable> tables, Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap) {
        // Lines already flagged as headings are left alone. Others are removed when their first
        // glyph's Y lies strictly inside the table's vertical span and their middle glyph's X lies
        // strictly inside its horizontal span. Example: a table at y 100 with height 200, x 50 and
        // width 400 removes a line whose first glyph is at y 150 and whose middle glyph (index 4
        // of 9) is at x 120. Each line needs at least one text position.
        for (InfoSectionTable table : tables) {
            int pageNo = table.getPageNoInParentDoc();
            InfoSectionTable.TableRectangle tableRect = table.getRectangle();
            if (pageVsHeadingsMap.containsKey(pageNo)) {
                List<HolmesPdfLineStripper.LineWithTextPositions> pageHeadings = pageVsHeadingsMap.get(pageNo);
                ListIterator<HolmesPdfLineStripper.LineWithTextPositions> listIterator = pageHeadings.listIterator();
                while (listIterator.hasNext()) {
                    HolmesPdfLineStripper.LineWithTextPositions currentLine = listIterator.next();
                    if(currentLine.isHeading()) {
                        continue;
                    }
                    List<TextPosition> currentLineTextPositions = currentLine.getTextPositions();
                    if (currentLineTextPositions.get(0).getYDirAdj() > tableRect.getY() && currentLineTextPositions.get(0).getYDirAdj() < (tableRect.getY() + tableRect.getHeight())) {
                        if (currentLineTextPositions.get(currentLineTextPositions.size() / 2).getXDirAdj() > tableRect.getX() && currentLineTextPositions.get(currentLineTextPositions.size() / 2).getXDirAdj() < (tableRect.getX() + tableRect.getWidth())) {
                            listIterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds InfoNodes per page from each candidate's first word and puts them into pageInfoNodes,
     * replacing that page's entry. Every input line ends up flagged as a heading, either as a new
     * node or as a continuation. Roman numeral state spans all pages.
     */
    private Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> identifyHierarchy(Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> pageVsHeadingsMap) {
        Map<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> newPageVsHeadingsMap = new HashMap<>();
        boolean romanNumeralFound = false;
        // Parallel to PdfUtils.ROMAN_NUMERAL_ARRAY; an entry turns true once that numeral is
        // accepted, which allows the next one.
        boolean romanNumeralsFound[] = new boolean[20];
        for (Map.Entry<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> entry : pageVsHeadingsMap.entrySet()) {
            InfoNode prevHeadingNode = null;
            List<HolmesPdfLineStripper.LineWithTextPositions> headings = entry.getValue();
            int pageNo = entry.getKey();
            List<HolmesPdfLineStripper.LineWithTextPositions> currentPageHeadings = new ArrayList<>();
            List<InfoNode> currentPageInfoNodes = new ArrayList<>();
            for (HolmesPdfLineStripper.LineWithTextPositions heading : headings) {
                // A line beginning with whitespace splits into an empty first word, which fails
                // both numbering tests.
                String[] words = heading.getLine().split("\\s+");
                if (checkIfHeadingContainsNumbers(words[0])) {
                    // Node level is the dot count plus one, less one for a trailing "." or ".0":
                    // "2"→1, "2.3"→2, "2.3.1"→3, and "2." or "2.0"→1.
                    int level = StringUtils.countMatches(words[0],"." );
                    if (words[0].endsWith(".0") || words[0].endsWith(".")) {
                        level--;
                    }
                    // After any Roman numeral heading, numbered headings sit one level deeper, so
                    // "2.3" becomes level 3.
                    if (romanNumeralFound) {
                        level+=1;
                    }
                    currentPageHeadings.add(heading);
                    InfoNode infoNode = new InfoNode();
                    infoNode.setHeading(heading.getLine());
                    infoNode.setLevel(level+1);
                    currentPageInfoNodes.add(infoNode);
                    // The rule-based score is overwritten with one, and that value meets the later
                    // cut-off test.
                    heading.setHeadingConfScore(BigDecimal.ONE);
                    heading.setHeading(true);
                    prevHeadingNode = infoNode;
                } else if (checkIfHeadingContainsRomanNumeral(words[0], romanNumeralsFound)) {
                    currentPageHeadings.add(heading);
                    InfoNode infoNode = new InfoNode();
                    infoNode.setHeading(heading.getLine());
                    infoNode.setLevel(1);
                    currentPageInfoNodes.add(infoNode);
                    heading.setHeadingConfScore(BigDecimal.ONE);
                    romanNumeralFound = true;
                    heading.setHeading(true);
                    prevHeadingNode = infoNode;
                } else if (!checkIfMultiLineHeadingFound(headings, headings.indexOf(heading), prevHeadingNode)){
                    currentPageHeadings.add(heading);
                    InfoNode infoNode = new InfoNode();
                    infoNode.setHeading(heading.getLine());
                    infoNode.setLevel(1);
                    currentPageInfoNodes.add(infoNode);
                    heading.setHeading(true);
                    prevHeadingNode = infoNode;
                }
            }
            // A page whose list was emptied by table removal gets no entry.
            if (currentPageInfoNodes.size() > 0) {
                pageInfoNodes.put(pageNo, currentPageInfoNodes);
                newPageVsHeadingsMap.put(pageNo, currentPageHeadings);
            }
        }
        return newPageVsHeadingsMap;
    }

    /**
     * Removes at most one node: the first whose heading, with spaces removed, starts with the line
     * text with spaces removed, or equals it exactly. Example: the line "1 Scope" removes a node
     * "1 Scope and Purpose". Only the space character is stripped.
     */
    private void removeInfoNode(List<InfoNode> infoNodeList, String heading) {
        ListIterator<InfoNode> infoNodeListIterator = infoNodeList.listIterator();
        while(infoNodeListIterator.hasNext()) {
            InfoNode node = infoNodeListIterator.next();
            if (node.getHeading().replaceAll(" ", "").startsWith(heading.replaceAll(" ", ""))
                    || node.getHeading().equals(heading)) {
                infoNodeListIterator.remove();
                break;
            }
        }
    }

    /**
     * Compares a letter from the first half of the line with the last letter or digit of the
     * second half. Lines of six glyphs or fewer, or lines where either glyph is missing, count as
     * constant.
     */
    private boolean checkIfConstantFontStyle(List<TextPosition> textPositionList) {
        int size = textPositionList.size();
        if(size > 6) {
            TextPosition first = null;
            TextPosition last = null;
            int count = 0;
            // first ends as the second letter in the first half, or the only one. Example: 9
            // glyphs "A Heading" scan indices 0–3; 'A' counts once and 'H' twice, so first is 'H'.
            for (int i=0;i<size/2;i++) {
                if(Character.isLetter(textPositionList.get(i).getUnicode().charAt(0))) {
                    first = textPositionList.get(i);
                    count++;
                    if(count > 1) {
                        break;
                    }
                }
            }
            // Scans down to size/2+1, so index size/2 is in neither scan: with 10 glyphs the scans
            // cover 0–4 and 9–6, skipping 5.
            for (int i=size-1;i> size/2;i--) {
                if(Character.isLetterOrDigit(textPositionList.get(i).getUnicode().charAt(0))) {
                    last = textPositionList.get(i);
                    break;
                }
            }
            if(first != null && last != null) {
                return PdfUtils.isSimilarFontStyle(first, last);
            }
        }
        return true;
    }

    /**
     * Accepts the word if it is in ROMAN_NUMERAL_ARRAY and is either the first entry or follows an
     * entry already marked, then marks it. An entry at index 2 passes only after index 1 was
     * accepted; repeats pass again.
     */
    private boolean checkIfHeadingContainsRomanNumeral(String heading, boolean[] romanNumeralFound) {
        List romanNumerals = PdfUtils.ROMAN_NUMERAL_ARRAY;
        if (romanNumerals.contains(heading)) {
            int index = romanNumerals.indexOf(heading);
            if (index == 0 || romanNumeralFound[index-1] == true) {
                romanNumeralFound[index] = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A section number starts with a non-letter and is digits in dot-separated groups, either as a
     * whole word or up to the first letter. Without a dot the leading number must be under 50;
     * with a dot the first dot must come before index 3. "12" and "12.1" pass, while "120" and
     * "123.1" fail.
     */
    private boolean checkIfHeadingContainsNumbers(String heading) {
        if (heading == null || heading.length() == 0) {
            return false;
        }
        if (Character.isLetter(heading.charAt(0))) {
            return false;
        }
        // "3." matches the second pattern, and its dot at index 1 passes.
        if (heading.matches("[\\d]+(\\.\\d+)*+[\\.\\d]") || heading.matches("[\\d]+((\\.\\d+)*)+[\\.]")) {
            if ((!heading.trim().contains(".") && getFirstNumber(heading.trim()) < 50)
                    || (heading.trim().contains(".") && heading.trim().indexOf(".") < 3)) {
                return true;
            } else return false;
        } else {
            //checking for 1App or some random chars appended to number
            int i;
            // Empty-bodied loop stopping at the first letter; the prefix is the whole word if it
            // has no letter, so "1App" yields "1" and passes, while "1-" fails.
            for (i = 0; i < heading.length() && !Character.isLetter(heading.charAt(i)); i++);
            String headingPrefix = heading.substring(0, i);
            if (headingPrefix.matches("[\\d]+(\\.\\d+)*") || headingPrefix.matches("[\\d]+((\\.\\d+)*)+[\\.]")) {
                if ((!heading.trim().contains(".") && getFirstNumber(heading.trim()) < 50)
                        || (heading.trim().contains(".") && heading.trim().indexOf(".") < 3)) {
                    return true;
                } else return false;
            } else return false;
        }
    }

    /**
     * Needs at least one leading digit, because Integer.parseInt("") throws NumberFormatException,
     * as does a run beyond int range. Callers reach this only after a pattern starting with a
     * digit.
     */
    private int getFirstNumber(String string) {
        String intString = "";
        int i = 0;
        for (i = 0; i < string.length(); i++) {
            if(Character.isDigit(string.charAt(i))) {
                intString+=string.charAt(i);
            } else {
                break;
            }
        }
        return Integer.parseInt(intString);
    }

}
