package com.lornenia.pdfbox.toc.rules;

import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Rules that the entries of a printed table of contents follow. Each finds the contents pages of a document and
 * reads the heading and the page number of an entry.
 */
public enum TocRules {
    /**
     * Entries like "12 Introduction": the page number, then the heading.
     */
    LINES_STARTING_WITH_NO_AND_ENDING_WITH_TEXT("^\\s*(\\d{1,4})\\s+(\\D*?\\p{L}.*?)\\s*$", 2, 1),
    /**
     * Entries like "Introduction ........ 12": the heading, leader dots or spaces, then the page number.
     */
    LINES_STARTING_WITH_TEXT_AND_ENDING_WITH_NO("^\\s*(.*?\\p{L}.*?)[\\s.·…_]+(\\d{1,4})\\s*$", 1, 2);

    /**
     * A page is a contents page when at least this many of its lines follow the rule...
     */
    private static final int MIN_ENTRIES_ON_PAGE = 3;
    /**
     * ...and they make at least this share of its lines.
     */
    private static final double MIN_ENTRIES_SHARE = 0.5;

    private final Pattern pattern;
    private final int headingGroup;
    private final int pageNoGroup;

    TocRules(String regex, int headingGroup, int pageNoGroup) {
        this.pattern = Pattern.compile(regex);
        this.headingGroup = headingGroup;
        this.pageNoGroup = pageNoGroup;
    }

    /**
     * Returns the contents pages of the document, each with all its lines: the first run of consecutive pages
     * whose lines follow this rule. Empty when there are none.
     */
    public LinkedHashMap<Integer, List<LineWithTextPositions>> applyRule(PDDocument document)
            throws IOException, UnsupportedDataTypeException {
        LinkedHashMap<Integer, List<LineWithTextPositions>> pageLinesMap = (LinkedHashMap<Integer, List<LineWithTextPositions>>)
                new HolmesPdfLineStripper().getLinesInfo(document, 0, 0, Data.PAGE_LINES_MAP).get(Data.PAGE_LINES_MAP);
        LinkedHashMap<Integer, List<LineWithTextPositions>> tocPages = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<LineWithTextPositions>> page : pageLinesMap.entrySet()) {
            int entries = 0;
            for (LineWithTextPositions line : page.getValue()) {
                if (followsRule(line.getLine())) {
                    entries++;
                }
            }
            if (entries >= MIN_ENTRIES_ON_PAGE && entries >= MIN_ENTRIES_SHARE * page.getValue().size()) {
                tocPages.put(page.getKey(), page.getValue());
            } else if (!tocPages.isEmpty()) {
                break;
            }
        }
        return tocPages;
    }

    public boolean followsRule(String line) {
        return line != null && pattern.matcher(line).matches();
    }

    /**
     * The entry's heading, without the leader dots and the page number.
     */
    public String getHeading(String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.matches() ? matcher.group(headingGroup).trim() : null;
    }

    public int getHeadingPageNo(String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.matches() ? Integer.parseInt(matcher.group(pageNoGroup)) : -1;
    }
}
