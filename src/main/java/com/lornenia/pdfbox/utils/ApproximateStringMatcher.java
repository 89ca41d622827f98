package com.lornenia.pdfbox.utils;

import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;

import java.util.Collection;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;
import org.apache.pdfbox.text.TextPosition;

/**
 * Matches texts that are nearly the same, as a heading of the contents and its line in the text.
 */
public class ApproximateStringMatcher {

    /**
     * Share of the longer text that may differ for two texts to match.
     */
    private static final double MAX_DIFFERENCE = 0.2;
    /**
     * The same, for a line whose font marks it as a heading.
     */
    private static final double MAX_DIFFERENCE_WITH_FONT_STYLE = 0.3;

    private ApproximateStringMatcher() {
    }

    public static boolean approxMatchStrings(String text1, String text2) {
        return approxMatch(normalize(text1), normalize(text2), MAX_DIFFERENCE);
    }

    /**
     * True when the line's text nearly matches the heading, or holds it, and its font marks it as a heading: the
     * style of a heading found so far, or larger than the average, or another font than the most common one.
     */
    public static boolean approxMatchWithFontStyle(String heading, LineWithTextPositions line,
            List<List<TextPosition>> headingFontStyles, double avgFontSize, Collection<FontInfo> fontList) {
        String headingText = normalize(heading).replace(" ", "");
        String lineText = normalize(line.getLine()).replace(" ", "");
        TextPosition lineStart = PdfUtils.getFirstValidTP(line.getTextPositions());
        if (lineStart == null || headingText.isEmpty() || lineText.isEmpty()
                || !(lineText.contains(headingText)
                        || approxMatch(headingText, lineText, MAX_DIFFERENCE_WITH_FONT_STYLE))) {
            return false;
        }
        for (List<TextPosition> headingStyle : headingFontStyles) {
            TextPosition headingStart = PdfUtils.getFirstValidTP(headingStyle);
            if (headingStart != null && PdfUtils.isSimilarFontStyle(lineStart, headingStart)) {
                return true;
            }
        }
        FontInfo commonFont = null;
        for (FontInfo fontInfo : fontList) {
            if (commonFont == null || fontInfo.getCharCount() > commonFont.getCharCount()) {
                commonFont = fontInfo;
            }
        }
        return lineStart.getXScale() > avgFontSize
                || (commonFont != null && !commonFont.getFont().getName().equals(lineStart.getFont().getName()));
    }

    private static boolean approxMatch(String text1, String text2, double maxDifference) {
        int distance = LevenshteinDistance.getDefaultInstance().apply(text1, text2);
        return distance <= maxDifference * Math.max(text1.length(), text2.length());
    }

    private static String normalize(String text) {
        return PdfUtils.resolveSpaceCharacter(text).replaceAll("\\s+", " ").toLowerCase();
    }
}
