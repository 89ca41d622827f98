/*
 * Tests the text strippers on a three-page PDF from sections(): four bold 14 point headings, each
 * with an outline item, and the Purpose section running on to page 2. HolmesPdfTextStripper is
 * checked for searching a line, reading a rectangle and reading a page range; BoundaryTextStripper
 * for the text between two headings; and RegionTextExtractor for cutting the text into one section
 * per bookmark, given plain PdfBookmarks or ones made from the outline.
 */
package com.lornenia.pdfbox.section;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lornenia.models.ClickablePdfBookmark;
import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.TestPdf;
import com.lornenia.pdfbox.text.HolmesPdfTextStripper;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class TextStrippersTest {

  /**
   * Page 1 holds Introduction and Purpose, page 2 "Purpose continued." and Scope, page 3
   * Installation; each outline item is added before its heading, so it points at the heading's
   * top.
   */
  private static File sections() throws IOException {
    TestPdf pdf = new TestPdf().page().bookmark(1, "Introduction").line(TestPdf.BOLD, 14, TestPdf.LEFT, "Introduction")
        .paragraph("Introduction text.").bookmark(1, "Purpose").line(TestPdf.BOLD, 14, TestPdf.LEFT, "Purpose")
        .paragraph("Purpose text.");
    return pdf.page().line("Purpose continued.").bookmark(1, "Scope").line(TestPdf.BOLD, 14, TestPdf.LEFT, "Scope").paragraph("Scope text.")
        .page().bookmark(1, "Installation").line(TestPdf.BOLD, 14, TestPdf.LEFT, "Installation")
        .paragraph("Installation text.").save();
  }

  @Test
  void searchAndRegionText() throws Exception {
    try (PDDocument document = PDDocument.load(sections())) {
      HolmesPdfTextStripper stripper = new HolmesPdfTextStripper();
      List<TextPosition> found = stripper.searchText(document, "Purpose", 0);
      assertEquals("Purpose", found.stream().map(TextPosition::getUnicode).collect(Collectors.joining()));
      // getYDirAdj is the baseline measured from the top, so subtracting the 14 point size gives
      // the heading's top; the 16 point band holds the heading and the 40 points below it reach
      // the "Purpose text." baseline 21 points lower, while 595 is about the A4 width.
      float headingTop = found.get(0).getYDirAdj() - 14;
      assertEquals("Purpose", stripper.getTextByArea("heading", new Rectangle2D.Float(0, headingTop, 595, 16),
          document.getPage(0)));
      assertEquals("Purpose text.", stripper.getTextByArea("below", new Rectangle2D.Float(0, headingTop + 16, 595, 40),
          document.getPage(0)));
      // Pages 2 to 2 give only the second page's text.
      assertEquals("Purpose continued.\nScope\nScope text.", stripper.getText(document, 2, 2).trim());
    }
    // An earlier line that is only a part of the searched line is no match
    try (PDDocument document = PDDocument.load(new TestPdf().page().line("2").line("Chapter 2").save())) {
      // With the lone "2" above, the search is expected to return the whole "Chapter 2" line.
      List<TextPosition> found = new HolmesPdfTextStripper().searchText(document, "Chapter 2", 1);
      assertEquals("Chapter 2", found.stream().map(TextPosition::getUnicode).collect(Collectors.joining()));
    }
  }

  @Test
  void textBetweenTwoHeadings() throws Exception {
    try (PDDocument document = PDDocument.load(sections())) {
      BoundaryTextStripper stripper = new BoundaryTextStripper();
      stripper.setStartText("Purpose");
      stripper.setEndText("Installation");
      stripper.setStartPage(1);
      stripper.setEndPage(3);
      // The text starts after the Purpose heading and stops before the Installation one, across
      // both page breaks, and keeps the Scope heading between them.
      assertEquals("Purpose text.\nPurpose continued.\nScope\nScope text.", stripper.getText(document).trim());
    }
  }

  /**
   * Makes a bookmark for each top-level outline item, with a 1-based page number from the index of
   * its destination page.
   */
  private static List<PdfBookmark> outline(PDDocument document) throws IOException {
    List<PdfBookmark> outline = new ArrayList<>();
    for (PDOutlineItem item : document.getDocumentCatalog().getDocumentOutline().children()) {
      outline.add(new ClickablePdfBookmark<>(item, item.getTitle(),
          document.getPages().indexOf(item.findDestinationPage(document)) + 1));
    }
    return outline;
  }

  private static List<String> sections(List<PdfBookmark> bookmarks, PDDocument document) throws IOException {
    // Each section's text is trimmed.
    return new RegionTextExtractor(new HolmesPdfTextStripper()).extractSections(bookmarks, document)
        .stream().map(section -> section.getText().trim()).collect(Collectors.toList());
  }

  @Test
  void textPerBookmark() throws Exception {
    try (PDDocument document = PDDocument.load(sections())) {
      // Page numbers are 1-based and name the page where each heading is drawn.
      List<PdfBookmark> plain = List.of(new PdfBookmark("Introduction", 1), new PdfBookmark("Purpose", 1),
          new PdfBookmark("Scope", 2), new PdfBookmark("Installation", 3));
      // A section runs from its heading to just before the next one, so Purpose takes in the line
      // continued on page 2.
      List<String> expected = List.of("Introduction\nIntroduction text.", "Purpose\nPurpose text.\nPurpose continued.",
          "Scope\nScope text.", "Installation\nInstallation text.");
      // Plain bookmarks and those made from the outline are expected to give the same sections.
      for (List<PdfBookmark> bookmarks : List.of(plain, outline(document))) {
        assertEquals(expected, sections(bookmarks, document));
      }
      // Outline items that go to their page through an action, or that show the whole page
      List<PDOutlineItem> items = new ArrayList<>();
      document.getDocumentCatalog().getDocumentOutline().children().forEach(items::add);
      PDActionGoTo goTo = new PDActionGoTo();
      // Purpose now reaches its page only through a GoTo action, and Scope through a destination
      // without a top.
      goTo.setDestination(items.get(1).getDestination());
      items.get(1).setDestination((PDDestination) null);
      items.get(1).setAction(goTo);
      PDPageFitDestination wholePage = new PDPageFitDestination();
      wholePage.setPage(document.getPage(1));
      items.get(2).setDestination(wholePage);
      assertEquals(expected, sections(outline(document), document));
      // A heading that its page doesn't show starts at the top of the page
      assertEquals(List.of(expected.get(0), "Purpose\nPurpose text.", "Purpose continued.\nScope\nScope text.", expected.get(3)),
          sections(List.of(plain.get(0), plain.get(1), new PdfBookmark("Range", 2), plain.get(3)), document));
    }
  }
}
