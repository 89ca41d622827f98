/*
 * Scores how much a single extracted PDF line looks like a section heading, using independent
 * static rules that each return either their fixed weight constant or zero. Most rules look at the
 * trimmed line text or at the font and position of its first text position. The spacing rules also
 * take neighbouring lines and an average line gap, and read a configured minimum heading score so
 * that a confidently scored previous line changes the outcome. isBold and startsWithBold share
 * IS_BOLD_WEIGHT but never both return it for the same line.
 */
package com.lornenia.pdfbox.section;

import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.TextPosition;

import static com.lornenia.pdfbox.utils.PdfUtils.getFirstValidTP;

public class SectionHeadingRules {

    /**
     * Each rule returns exactly one of these weights when it fires. The two bold rules share
     * IS_BOLD_WEIGHT, and the three start-character rules share
     * STARTS_WITH_NO_OR_UPPERCASE_WEIGHT.
     */
    static final BigDecimal IS_ALL_CAPS_WEIGHT = BigDecimal.valueOf(0.15);
    static final BigDecimal IS_DIFFERENT_FONT_WEIGHT = BigDecimal.valueOf(0.1);
    static final BigDecimal IS_LARGER_THAN_AVG_FONT_SIZE_WEIGHT = BigDecimal.valueOf(0.3);
    static final BigDecimal HAS_LINE_OF_TEXT_BELOW_WEIGHT = BigDecimal.valueOf(0.05);
    static final BigDecimal IS_CENTRE_OR_LEFT_ALIGNED_WEIGHT = BigDecimal.valueOf(0.05);
    static final BigDecimal STARTS_WITH_NO_OR_UPPERCASE_WEIGHT = BigDecimal.valueOf(0.05);
    static final BigDecimal DOESNT_START_WITH_JUNK_WEIGHT = BigDecimal.valueOf(0.05);
    static final BigDecimal IS_NOT_ITALICS_WEIGHT = BigDecimal.valueOf(0.05);
    static final BigDecimal IS_BOLD_WEIGHT = BigDecimal.valueOf(0.2);
    static final BigDecimal IS_LINE_INSIDE_A_PARA_WEIGHT = BigDecimal.valueOf(0.2);

    public SectionHeadingRules(){}

    public static BigDecimal isAllCaps(LineWithTextPositions lineWithTextPositions) {
        String line = lineWithTextPositions.getLine().trim();
        // Text with no letters, such as "4.2" or an empty line, equals its upper-case form and so
        // also scores.
        if (line.toUpperCase().equals(line))
            return IS_ALL_CAPS_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal isDifferentFont(LineWithTextPositions lineWithTextPositions, Collection<FontInfo> fontList) {

        // Picks the font with the highest character count; on a tie the first one met is kept.
        // fontList must hold at least one entry, because commonFont is dereferenced after the
        // loop.
        FontInfo commonFont = null;
        for (FontInfo fontInfo : fontList) {
            if (commonFont == null)
                commonFont = fontInfo;
            else {
                if (fontInfo.getCharCount() > commonFont.getCharCount())
                    commonFont = fontInfo;
            }
        }
        // Fonts are compared by name only, so the same face at another size still counts as the
        // common font.
        if ((getFirstValidTP(lineWithTextPositions.getTextPositions())).getFont().getName().equals(commonFont.getFont().getName()))
            return BigDecimal.ZERO;
        return IS_DIFFERENT_FONT_WEIGHT;
    }

    public static BigDecimal isLargerThanAvgFontSize(LineWithTextPositions lineWithTextPositions, double avgFontSize) {
        TextPosition tp = null;
        // Skips leading digits so the size is taken from the first non-digit position, e.g. "12
        // Scope" is measured on "S". If every position is a digit, tp stays at the last one
        // checked.
        for (int i = 0; i < lineWithTextPositions.getTextPositions().size(); i++) {
            tp = getFirstValidTP(lineWithTextPositions.getTextPositions().subList(i, lineWithTextPositions.getTextPositions().size()));
            if (!Character.isDigit(tp.getUnicode().charAt(0)))
                break;
        }
        if (tp != null) {
            // getXScale is used as the font size. With avgFontSize 10.2 the threshold is 11, so a
            // scale of 12 scores and 11 does not.
            if (tp.getXScale() > Math.ceil(avgFontSize))
                return IS_LARGER_THAN_AVG_FONT_SIZE_WEIGHT;
        }
        return BigDecimal.ZERO;
    }

    public static BigDecimal hasLineOfTextBelowIt(LineWithTextPositions lineWithTextPositions, LineWithTextPositions nextLineWithTextPositions, LineWithTextPositions previous, double average_distance_between_lines) throws IOException {
        BigDecimal minConfScore;
        try {
            // A missing or unparsable property falls back to 0.5 through the catch.
            minConfScore = new BigDecimal(PdfUtils.getProperty("minConfidenceScoreForHeading"));
        } catch (Exception e) {
            minConfScore = BigDecimal.valueOf(0.5);
        }

        // PDFBox Y grows down the page. The gap is the next line's Y minus this Y minus this
        // line's scale: Y 100, scale 12, next Y 130 gives 18, which beats an average of 14. The
        // previous line must also be absent, be a heading scoring strictly above minConfScore
        // (compareTo is 1), sit lower on the page, or be followed by a similar wide gap.
        if (nextLineWithTextPositions != null && (nextLineWithTextPositions.getTextPositions().get(0).getY() - lineWithTextPositions.getTextPositions().get(0).getY() - lineWithTextPositions.getTextPositions().get(0).getXScale() > average_distance_between_lines)
                && (previous == null || (previous.getHeadingConfScore() != null && previous.getHeadingConfScore().compareTo(minConfScore) == 1)
                || lineWithTextPositions.getTextPositions().get(0).getY() < previous.getTextPositions().get(0).getY()
                || lineWithTextPositions.getTextPositions().get(0).getY() - previous.getTextPositions().get(0).getY() - previous.getTextPositions().get(0).getXScale() > average_distance_between_lines)
        )
            return HAS_LINE_OF_TEXT_BELOW_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal isCentreOrLeftAligned(LineWithTextPositions lineWithTextPositions) {
        // When the page width reads as zero, 150 is used as the midpoint. A 612-wide page gives
        // 306.
        float pageMiddleX = lineWithTextPositions.getTextPositions().get(0).getPageWidth() / 2;
        if (pageMiddleX == 0)
            pageMiddleX = 150;
        if (lineWithTextPositions.getTextPositions().get(0).getX() < pageMiddleX)
            return IS_CENTRE_OR_LEFT_ALIGNED_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal startsWithNo(LineWithTextPositions lineWithTextPositions) {
        String line = lineWithTextPositions.getLine().trim();
        if (line.length() > 0 && Character.isDigit(line.charAt(0)))
            return STARTS_WITH_NO_OR_UPPERCASE_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal startsWithUpperCase(LineWithTextPositions lineWithTextPositions) {
        String line = lineWithTextPositions.getLine().trim();
        // A line also passes if it is one character long or if its second character is upper case,
        // so "(A) Scope" scores.
        if (line.length() > 0 && (Character.isUpperCase(line.charAt(0)) || line.length() <= 1 || Character.isUpperCase(line.charAt(1))))
            return STARTS_WITH_NO_OR_UPPERCASE_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal startsWithNoOrUpperCase(LineWithTextPositions lineWithTextPositions) {
        String line = lineWithTextPositions.getLine().trim();
        if (line.length() > 0 && (Character.isDigit(line.charAt(0)) || Character.isUpperCase(line.charAt(0)) || line.length() <= 1 || Character.isUpperCase(line.charAt(1))))
            return STARTS_WITH_NO_OR_UPPERCASE_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal doesntStartWithJunk(LineWithTextPositions lineWithTextPositions) {
        String line = lineWithTextPositions.getLine().trim().toLowerCase();
        // Matching is by prefix on lower-cased text, so "Figure 3", "Notes" and "Pages" all score
        // zero, as does a line opening with punctuation.
        if (!line.startsWith("table") && !line.startsWith("example") && !line.startsWith("note") && !line.startsWith("page") && !line.startsWith("fig") && Character.isLetterOrDigit(line.charAt(0)))
            return DOESNT_START_WITH_JUNK_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal isNotItalics(LineWithTextPositions lineWithTextPositions) {

        PDFont font = getFirstValidTP(lineWithTextPositions.getTextPositions()).getFont();
        // A font without a descriptor counts as upright unless its name contains "italic".
        if (!font.getName().toLowerCase().contains("italic") && (font.getFontDescriptor() == null || font.getFontDescriptor().getItalicAngle() == 0))
            return IS_NOT_ITALICS_WEIGHT;
        return BigDecimal.ZERO;
    }

    public static BigDecimal isLineInsideAPara(LineWithTextPositions lineWithTextPositions, LineWithTextPositions previous, double average_distance_between_lines) throws IOException {

        BigDecimal minConfScore;

        try {
            minConfScore = new BigDecimal(PdfUtils.getProperty("minConfidenceScoreForHeading"));
        } catch (Exception e) {
            minConfScore = BigDecimal.valueOf(0.5);
        }

        // Fires when the previous line has text, is not a heading above minConfScore, lies above
        // this line, and leaves a gap no larger than 0.8 of the average. For example, previous Y
        // 100 with scale 12 and this Y 115 gives a gap of 3, which is within 11.2 for an average
        // of 14.
        if ((previous != null && !previous.getLine().trim().isEmpty() && (previous.getHeadingConfScore() == null || previous.getHeadingConfScore().compareTo(minConfScore) != 1)
                && !(lineWithTextPositions.getTextPositions().get(0).getY() < previous.getTextPositions().get(0).getY())
                && !(lineWithTextPositions.getTextPositions().get(0).getY() - previous.getTextPositions().get(0).getY() - previous.getTextPositions().get(0).getXScale() > average_distance_between_lines * 0.8)
            ))
            return IS_LINE_INSIDE_A_PARA_WEIGHT;
        else {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal startsWithBold(LineWithTextPositions lineWithTextPositions) {
        PDFont font = getFirstValidTP(lineWithTextPositions.getTextPositions()).getFont();
        // Only the first valid position is checked, by font name or a descriptor weight of at
        // least 600.
        if (!font.getName().toLowerCase().contains("bold") && (font.getFontDescriptor() == null || !(font.getFontDescriptor().getFontWeight() >= 600))) {
            return BigDecimal.ZERO;
        }
        return IS_BOLD_WEIGHT;
    }

    public static BigDecimal isBold(LineWithTextPositions lineWithTextPositions) {
        // Returns zero when the first position is already bold, so this rule only rewards lines
        // that are mostly bold without starting bold.
        if (!startsWithBold(lineWithTextPositions).equals(BigDecimal.ZERO)) {
            return BigDecimal.ZERO;
        }

        List<TextPosition> textPositionList = lineWithTextPositions.getTextPositions();
        int noTextPos = textPositionList.size();
        int noBold = 0;

        for (int i = 0; i < textPositionList.size(); i++) {
            PDFont font = textPositionList.get(i).getFont();
            if ((font.getName().toLowerCase().contains("bold")) || (font.getFontDescriptor() != null && (font.getFontDescriptor().getFontWeight() >= 600)))
                noBold++;
        }

        // The ratio must be strictly above 0.9: 19 of 20 bold positions (0.95) scores, 18 of 20
        // (0.9) does not.
        if ((float) noBold / noTextPos > 0.9)
            return IS_BOLD_WEIGHT;

        return BigDecimal.ZERO;
    }

}
