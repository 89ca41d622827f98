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
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class TextStrippersTest {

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
      float headingTop = found.get(0).getYDirAdj() - 14;
      assertEquals("Purpose", stripper.getTextByArea("heading", new Rectangle2D.Float(0, headingTop, 595, 16),
          document.getPage(0)));
      assertEquals("Purpose text.", stripper.getTextByArea("below", new Rectangle2D.Float(0, headingTop + 16, 595, 40),
          document.getPage(0)));
      assertEquals("Purpose continued.\nScope\nScope text.", stripper.getText(document, 2, 2).trim());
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
      assertEquals("Purpose text.\nPurpose continued.\nScope\nScope text.", stripper.getText(document).trim());
    }
  }

  @Test
  void textPerBookmark() throws Exception {
    try (PDDocument document = PDDocument.load(sections())) {
      List<PdfBookmark> plain = List.of(new PdfBookmark("Introduction", 1), new PdfBookmark("Purpose", 1),
          new PdfBookmark("Scope", 2), new PdfBookmark("Installation", 3));
      List<PdfBookmark> outline = new ArrayList<>();
      for (PDOutlineItem item : document.getDocumentCatalog().getDocumentOutline().children()) {
        outline.add(new ClickablePdfBookmark<>(item, item.getTitle(),
            document.getPages().indexOf(item.findDestinationPage(document)) + 1));
      }
      for (List<PdfBookmark> bookmarks : List.of(plain, outline)) {
        List<String> sections = new RegionTextExtractor(new HolmesPdfTextStripper()).extractSections(bookmarks, document)
            .stream().map(section -> section.getText().trim()).collect(Collectors.toList());
        assertEquals(List.of("Introduction\nIntroduction text.", "Purpose\nPurpose text.\nPurpose continued.", "Scope\nScope text.",
            "Installation\nInstallation text."), sections);
      }
    }
  }
}
