/*
 * Checks the two contents-line rules of TocRules on sample lines, then the fuzzy heading matching
 * of ApproximateStringMatcher: first on plain strings, then on lines read from a small PDF through
 * HolmesPdfLineStripper, where a line's font decides whether a textual match counts.
 */
package com.lornenia.pdfbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lornenia.pdfbox.text.Data;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.toc.rules.TocRules;
import com.lornenia.pdfbox.utils.ApproximateStringMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class RulesTest {

  @Test
  void contentsLines() {
    // The heading group is lazy up to the leader, so "1.1 Purpose ........ 12" gives "1.1 Purpose"
    // and page 12, and a single space also serves as the leader; "1.2 3" fails because the heading
    // needs a letter, and a line that does not match gives a null heading.
    TocRules textFirst = TocRules.LINES_STARTING_WITH_TEXT_AND_ENDING_WITH_NO;
    assertTrue(textFirst.followsRule("1.1 Purpose ........ 12"));
    assertEquals("1.1 Purpose", textFirst.getHeading("1.1 Purpose ........ 12"));
    assertEquals(12, textFirst.getHeadingPageNo("1.1 Purpose ........ 12"));
    assertEquals("Getting started", textFirst.getHeading("Getting started 3"));
    assertFalse(textFirst.followsRule("Contents"));
    assertFalse(textFirst.followsRule("1.2 3"));
    assertNull(textFirst.getHeading("Contents"));

    // The number must open the line and be followed by whitespace, so "1.1 Purpose" fails at the
    // dot; a line that does not match gives page -1.
    TocRules numberFirst = TocRules.LINES_STARTING_WITH_NO_AND_ENDING_WITH_TEXT;
    assertEquals("Introduction", numberFirst.getHeading("12 Introduction"));
    assertEquals(12, numberFirst.getHeadingPageNo("12 Introduction"));
    assertFalse(numberFirst.followsRule("1.1 Purpose"));
    assertFalse(numberFirst.followsRule("Introduction 12"));
    assertEquals(-1, numberFirst.getHeadingPageNo("Introduction 12"));
  }

  @Test
  void approximateMatching() throws Exception {
    // "Introductoin" is two substitutions away from "Introduction", within 0.2 of its 12
    // characters (2.4); no-break space and case are normalized away; "purpose" and "scope" differ
    // in length by 2, which is over the 1.4 allowed.
    assertTrue(ApproximateStringMatcher.approxMatchStrings("Introduction", "Introductoin"));
    assertTrue(ApproximateStringMatcher.approxMatchStrings("Getting\u00A0 Started", "getting started"));
    assertFalse(ApproximateStringMatcher.approxMatchStrings("Purpose", "Scope"));

    // One page: a bold 16 pt heading, a paragraph, then the heading word in body text; the test
    // counts the paragraph as a single line, so the plain line is at index 2.
    TestPdf pdf = new TestPdf().page().line(TestPdf.BOLD, 16, TestPdf.LEFT, "Chapter 1: Introduction")
        .paragraph("Some words of the body text that say what the chapter holds.")
        .line("Introduction in plain words");
    try (PDDocument document = PDDocument.load(pdf.save())) {
      // Data.ALL yields the page lines, the font list and the average font size that
      // approxMatchWithFontStyle needs.
      Map<Data, Object> linesInfo = new HolmesPdfLineStripper().getLinesInfo(document, 0, 0, Data.ALL);
      List<LineWithTextPositions> lines = ((Map<Integer, List<LineWithTextPositions>>) linesInfo.get(Data.PAGE_LINES_MAP)).get(1);
      Collection<FontInfo> fonts = (Collection<FontInfo>) linesInfo.get(Data.FONT_INFO_LIST);
      double avgFontSize = (Double) linesInfo.get(Data.AVG_FONT_SIZE);
      // Empty at first, so only the line's size or font can make a match count.
      List<List<org.apache.pdfbox.text.TextPosition>> headingStyles = new ArrayList<>();
      // the line holds the heading and is set larger, in another font than the body's
      assertTrue(ApproximateStringMatcher.approxMatchWithFontStyle("Introduction", lines.get(0), headingStyles, avgFontSize, fonts));
      // the same words in the body's font
      assertFalse(ApproximateStringMatcher.approxMatchWithFontStyle("Introduction", lines.get(2), headingStyles, avgFontSize, fonts));
      // unless headings found so far are set that way
      headingStyles.add(lines.get(2).getTextPositions());
      // The line's first glyph compared with itself is always a similar style, so the line now
      // matches.
      assertTrue(ApproximateStringMatcher.approxMatchWithFontStyle("Introduction", lines.get(2), headingStyles, avgFontSize, fonts));
      // "scope" is neither in the line nor close to it, so the text check fails before any style
      // is looked at.
      assertFalse(ApproximateStringMatcher.approxMatchWithFontStyle("Scope", lines.get(2), headingStyles, avgFontSize, fonts));
    }
  }
}
