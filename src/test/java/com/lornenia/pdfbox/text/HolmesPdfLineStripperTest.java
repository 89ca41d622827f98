/*
 * Tests HolmesPdfLineStripper.getLinesInfo, which returns a map keyed by Data values: the lines of
 * each page, the whole text, the average font size and line gap, and the characters per font, or
 * only the requested entry when one Data value is passed. The tests check that lines come in
 * reading order, that each line carries its font and colour runs, and that text inside images
 * given to the constructor is left out of the lines.
 */
package com.lornenia.pdfbox.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lornenia.munchbot.ingestion.models.ColorOffset;
import com.lornenia.munchbot.ingestion.models.FontOffset;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.pdfbox.TestPdf;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.FontInfo;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class HolmesPdfLineStripperTest {

  /**
   * The unchecked cast assumes page numbers mapped to lines; every page appears, empty ones with
   * an empty list, and each line is trimmed.
   */
  private static Map<Integer, List<String>> lines(Map<Data, Object> linesInfo) {
    Map<Integer, List<LineWithTextPositions>> pageLines =
        (Map<Integer, List<LineWithTextPositions>>) linesInfo.get(Data.PAGE_LINES_MAP);
    return pageLines.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
        page -> page.getValue().stream().map(line -> line.getLine().trim()).collect(Collectors.toList())));
  }

  @Test
  void linesInReadingOrderAndAverages() throws Exception {
    // at sets the height and line then subtracts 1.4 times the size, so the baselines are 486, 686
    // for both "right" and "aaaa", and 572; lines are written out of order, and the two on one
    // baseline are written right one first.
    TestPdf pdf = new TestPdf().page()
        .at(500).line(TestPdf.REGULAR, 10, TestPdf.LEFT, "cccc")
        .at(700).line(TestPdf.REGULAR, 10, 300, "right")
        .at(700).line(TestPdf.REGULAR, 10, TestPdf.LEFT, "aaaa")
        .at(600).line(TestPdf.BOLD, 20, TestPdf.LEFT, "bbbb")
        .page().page().line("last page");
    try (PDDocument document = PDDocument.load(pdf.save())) {
      Map<Data, Object> linesInfo = new HolmesPdfLineStripper().getLinesInfo(document, 0, 0, Data.ALL);
      // The two parts on baseline 686 are expected as one line ordered left to right, with lines
      // ordered top to bottom.
      assertEquals(Map.of(1, List.of("aaaa right", "bbbb", "cccc"), 2, List.of(), 3, List.of("last page")),
          lines(linesInfo));
      assertTrue(((String) linesInfo.get(Data.TEXT)).contains("aaaa right"));
      // glyphs: 13 of 10 points and 4 of 20 on page 1, 8 of 11 points on page 3
      assertEquals((13 * 10 + 4 * 20 + 8 * 11) / 25.0, (Double) linesInfo.get(Data.AVG_FONT_SIZE), 0.01);
      // baselines 686, 572 and 486 on page 1: gaps of 114 - 10 and 86 - 20
      assertEquals(85, (Double) linesInfo.get(Data.AVG_VERTICAL_SPACE_BETWEEN_LINES), 0.01);
      Map<String, Integer> fonts = ((Collection<FontInfo>) linesInfo.get(Data.FONT_INFO_LIST)).stream()
          .collect(Collectors.toMap(font -> font.getFont().getName(), FontInfo::getCharCount));
      // The character counts match the glyphs in the average above: 13 plus 8 regular and 4 bold.
      assertEquals(Map.of("Helvetica", 21, "Helvetica-Bold", 4), fonts);

      // With 3 and 3 only page 3 is read and only the requested entry is returned.
      Map<Data, Object> secondPage = new HolmesPdfLineStripper().getLinesInfo(document, 3, 3, Data.PAGE_LINES_MAP);
      assertEquals(Set.of(Data.PAGE_LINES_MAP), secondPage.keySet());
      assertEquals(Map.of(3, List.of("last page")), lines(secondPage));
      // Font runs asked for on their own are expected to throw.
      assertThrows(UnsupportedDataTypeException.class,
          () -> new HolmesPdfLineStripper().getLinesInfo(document, 0, 0, Data.FONT_OFFSETS));
    }
  }

  @Test
  void fontAndColourRuns() throws Exception {
    // Both parts sit on baseline 684.6 and are joined into one line.
    TestPdf pdf = new TestPdf().page()
        .at(700).line(TestPdf.BOLD, 11, TestPdf.LEFT, "Bold")
        .at(700).line(TestPdf.REGULAR, 11, 120, "plain")
        .colouredLine("black", "red words", Color.RED);
    try (PDDocument document = PDDocument.load(pdf.save())) {
      List<LineWithTextPositions> lines = ((Map<Integer, List<LineWithTextPositions>>) new HolmesPdfLineStripper()
          .getLinesInfo(document, 0, 0, Data.PAGE_LINES_MAP).get(Data.PAGE_LINES_MAP)).get(1);
      LineWithTextPositions mixed = lines.get(0);
      assertEquals("Bold plain", mixed.getLine());
      // "Helvetica-Bold 0-5" covers "Bold " with its space, and the end index is exclusive.
      assertEquals(List.of("Helvetica-Bold 0-5", "Helvetica 5-10"), mixed.getFontOffsets().stream()
          .map(run -> run.getFont() + " " + run.getStartIndex() + "-" + run.getEndIndex()).collect(Collectors.toList()));
      LineWithTextPositions coloured = lines.get(1);
      assertEquals("black red words", coloured.getLine());
      // Adds 3 to both ends of each run: black 0-6 for "black " and red 6-15 for "red words"
      // become 3-9 and 9-18.
      coloured.shiftColorOffsetIndexes(3);
      assertEquals(List.of("#000000 3-9", "#ff0000 9-18"), coloured.getColorOffsets().stream()
          .map(run -> run.getColor() + " " + run.getStartIndex() + "-" + run.getEndIndex()).collect(Collectors.toList()));
      assertEquals(11, coloured.getFontOffsets().get(0).getFontSizePt(), 0.01);
    }
  }

  @Test
  void textInsideAnImageIsLeftOutOfTheLines() throws Exception {
    // The label's baseline is 300 - 11 * 1.4 = 284.6 from the page's bottom, between the figure's
    // heights 250 and 350; the running text at 684.6 is well above it.
    TestPdf pdf = new TestPdf().page().at(700).line("running text").at(300).line("label of the figure");
    InfoSectionImage figure = new InfoSectionImage();
    figure.setPageNoInParentDoc(1);
    figure.setxCoordinate(50);
    figure.setyCoordinate(250);
    figure.setWidth(300);
    figure.setHeight(100);
    try (PDDocument document = PDDocument.load(pdf.save())) {
      Map<Data, Object> linesInfo = new HolmesPdfLineStripper(List.of(figure)).getLinesInfo(document, 0, 0, Data.ALL);
      assertEquals(Map.of(1, List.of("running text")), lines(linesInfo));
      // The image only affects the page lines: the whole text still holds the label.
      assertTrue(((String) linesInfo.get(Data.TEXT)).contains("label of the figure"));
    }
  }
}
