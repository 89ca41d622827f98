/*
 * Tests how PdfBoxExtractor turns generated PDFs into a tree of InfoNode sections with paragraphs,
 * images and tables, and how BasicTocExtractor and the bookmark hierarchy rules read a contents
 * page. Most tests build the same manual with TestPdf, four sections over pages 2 to 4, and vary
 * only what marks its sections: outline items, a contents page with page numbers after or before
 * the titles, numbered headings, or sample headings passed in. assertManual then checks one
 * expected tree, its paragraphs, image, table and page count, with tree rendering the headings in
 * MANUAL_TREE's format. Some tests also count the file handles left open on the PDF through /proc.
 */
package com.lornenia.pdfbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lornenia.models.PdfBookmark;
import com.lornenia.models.PreProcessingObject;
import com.lornenia.models.PreProcessingObject.SingleLevelPreProcessingObject;
import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoParagraph;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.toc.BasicTocExtractor;
import com.lornenia.pdfbox.toc.bookmark.rules.BookmarkHierarchyRules;
import com.lornenia.pdfbox.toc.rules.TocRules;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;

class StructuredTextTest {

  /**
   * The expected headings as tree and bookmarks render them: heading, "@", page number, children
   * in brackets, siblings joined by ", ". Page 1 is the title or contents page, so sections start
   * on page 2.
   */
  private static final String MANUAL_TREE =
      "1 Introduction@2 (1.1 Purpose@2, 1.2 Scope@3), 2 Installation@3 (2.1 Requirements@4)";

  /**
   * JUnit Jupiter makes a new test instance for each test method by default, so each test gets a
   * fresh extractor.
   */
  private final PdfBoxExtractor extractor = new PdfBoxExtractor();

  StructuredTextTest() throws Exception {
  }

  /** Sections over pages 2 to 4 in bold headings of two sizes, an image in 1.1 and a table in 1.2. */
  private static File manual(TestPdf pdf, boolean outline) throws IOException {
    // Page 2 follows the title or contents page the caller already wrote; only 1.2 Scope and 2.1
    // Requirements start new pages, which gives 2 Installation its page 3 in MANUAL_TREE.
    pdf.page();
    heading(pdf, outline, 1, "1 Introduction")
        .paragraph("This manual describes the installation of the product.", "It is written for the administrators.")
        .paragraph("The second paragraph of the introduction holds more words.", "It ends here with a full stop.");
    heading(pdf, outline, 2, "1.1 Purpose")
        .paragraph("The purpose of the product is the reading of documents.", "Documents are read page by page.")
        .image("FIGURE", 200, 50);
    // pdf.page() runs before heading, so the outline item for 1.2 Scope points at page 3 and not
    // at the end of page 2.
    heading(pdf.page(), outline, 2, "1.2 Scope")
        .paragraph("The scope covers text, images and tables of the documents.")
        .table(new String[] {"Name", "Size"}, new String[] {"Alpha", "10"});
    heading(pdf, outline, 1, "2 Installation")
        .paragraph("The installation takes a few minutes on most machines.", "Follow the steps below in their order.");
    heading(pdf.page(), outline, 2, "2.1 Requirements")
        .paragraph("A machine with Java and enough memory is required.", "Nothing else is needed to run it.");
    return pdf.save();
  }

  /**
   * The bookmark is added before the line so its destination top is the height where the heading
   * is then drawn; level 1 headings are 16 point bold and deeper ones 13 point bold, so size alone
   * tells the levels apart when there is no outline.
   */
  private static TestPdf heading(TestPdf pdf, boolean outline, int level, String text) throws IOException {
    if (outline) {
      pdf.bookmark(level, text);
    }
    return pdf.line(TestPdf.BOLD, level == 1 ? 16 : 13, TestPdf.LEFT, text);
  }

  /**
   * A 24 point bold title, larger than any heading, on page 1; the expected trees never contain
   * it, so it must not be taken for a section.
   */
  private static TestPdf titlePage() throws IOException {
    return new TestPdf().page().line(TestPdf.BOLD, 24, TestPdf.LEFT, "Product Manual").line("Version one");
  }

  /** The headings of the tree with their pages, children in brackets; checks each level on the way. */
  private static String tree(InfoNode node) {
    // Recurses depth first; the assertion fails with the child's heading as message when a child's
    // level isn't its parent's level plus one.
    return node.getChildren().stream().map(child -> {
      assertEquals(node.getLevel() + 1, child.getLevel(), child.getHeading());
      // The heading is trimmed, while the pageNo metadata is appended as it is, through its
      // toString.
      String text = child.getHeading().trim() + "@" + child.getMetadata().get("pageNo");
      return child.getChildren().isEmpty() ? text : text + " (" + tree(child) + ")";
    }).collect(Collectors.joining(", "));
  }

  private static List<String> paragraphs(InfoNode node) {
    return node.getParagraphs().stream().map(InfoParagraph::getText).collect(Collectors.toList());
  }

  private static void assertManual(InfoNode root) {
    assertEquals(MANUAL_TREE, tree(root));
    // Every paragraph line is expected to end with a newline, the last one too, so two lines give
    // "a\nb\n".
    InfoNode introduction = root.getChildren().get(0);
    assertEquals(List.of("This manual describes the installation of the product.\nIt is written for the administrators.\n",
        "The second paragraph of the introduction holds more words.\nIt ends here with a full stop.\n"),
        paragraphs(introduction));
    InfoNode purpose = introduction.getChildren().get(0);
    assertEquals(List.of("The purpose of the product is the reading of documents.\nDocuments are read page by page.\n"),
        paragraphs(purpose));
    assertEquals(1, purpose.getImages().size());
    InfoNode scope = introduction.getChildren().get(1);
    assertEquals(1, scope.getTables().size());
    // Row 0 is the header row Name and Size, so row 1, cell 0 is the first data cell, "Alpha".
    assertEquals("Alpha", scope.getTables().get(0).getRows().get(1).getCells().get(0).getContent());
    assertEquals(List.of("The scope covers text, images and tables of the documents.\n"), paragraphs(scope));
    // Only the start of the 2.1 Requirements paragraph is checked.
    assertTrue(paragraphs(root.getChildren().get(1).getChildren().get(0)).get(0).startsWith("A machine with Java"));
    // The page count comes back as the string "4": the title page plus the three pages of
    // sections.
    assertEquals("4", root.getMetadata().get("page_count"));
  }

  @Test
  void outline() throws Exception {
    TestPdf pdf = titlePage();
    // The title is set before manual saves the document, and is expected back as the "title"
    // metadata of the root.
    pdf.document.getDocumentInformation().setTitle("Manual");
    File file = manual(pdf, true);
    InfoNode root = extractor.getStructuredText(new HolmesPdfDocument(file));
    assertManual(root);
    assertEquals("Manual", root.getMetadata().get("title"));
    // Zero open handles means the extraction closed the file; openHandles reads /proc/self/fd, so
    // this only holds on Linux.
    assertEquals(0, TestPdf.openHandles(file));
    // Paragraphs of pages without images are in the document's order too
    InfoParagraph scope = root.getChildren().get(0).getChildren().get(1).getParagraphs().get(0);
    InfoParagraph requirements = root.getChildren().get(1).getChildren().get(0).getParagraphs().get(0);
    // Compares the 1.2 Scope paragraph on page 3 with the 2.1 Requirements one on page 4.
    assertTrue(scope.getSequenceNo() < requirements.getSequenceNo());
  }

  @Test
  void outlineItemNotFoundInTheText() throws Exception {
    // "Foreword" is an outline item on page 2 with no line of that text anywhere in the document.
    TestPdf pdf = titlePage().page().bookmark(1, "Foreword");
    heading(pdf, true, 1, "1 Introduction").paragraph("This manual describes the installation of the product.");
    heading(pdf.page(), true, 1, "2 Installation").paragraph("The installation takes a few minutes on most machines.");
    InfoNode root = extractor.getStructuredText(new HolmesPdfDocument(pdf.save()));
    // The unmatched item is still expected as the first top-level node, so 1 Introduction moves to
    // index 1.
    assertEquals("Foreword@2, 1 Introduction@2, 2 Installation@3", tree(root));
    assertEquals(List.of("This manual describes the installation of the product.\n"), paragraphs(root.getChildren().get(1)));
  }

  /**
   * Level 1 entries start at LEFT in level1Font, level 2 entries at indent in regular type, each
   * ending in dot leaders and a page number; with indent 90 the levels differ by 18 points of
   * indentation, with LEFT and BOLD only by font weight.
   */
  private static TestPdf contentsPage(float indent, PDFont level1Font) throws IOException {
    return new TestPdf().page().line(TestPdf.BOLD, 16, TestPdf.LEFT, "Contents")
        .line(level1Font, 11, TestPdf.LEFT, "1 Introduction .................................... 2")
        .line(TestPdf.REGULAR, 11, indent, "1.1 Purpose ....................................... 2")
        .line(TestPdf.REGULAR, 11, indent, "1.2 Scope ......................................... 3")
        .line(level1Font, 11, TestPdf.LEFT, "2 Installation .................................... 3")
        .line(TestPdf.REGULAR, 11, indent, "2.1 Requirements .................................. 4");
  }

  @Test
  void contentsPageWithPageNumbersAtTheEnd() throws Exception {
    // No outline here: the contents page is page 1, and its page numbers 2 to 4 match the pages
    // manual writes.
    assertManual(extractor.getStructuredText(new HolmesPdfDocument(manual(contentsPage(90, TestPdf.BOLD), false))));
  }

  @Test
  void outlineThatTheContentsPageOverrules() throws Exception {
    // Outline titles that the contents page lacks, in a document long enough for its contents page to count
    try (PDDocument document = PDDocument.load(manual(contentsPage(90, TestPdf.BOLD), false))) {
      PDDocumentOutline outline = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(outline);
      for (String title : new String[] {"Front matter", "Back matter"}) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        // Both items point at the second page, which none of the contents entries name alone.
        item.setDestination(document.getPage(1));
        outline.addLast(item);
      }
      // Adds five empty pages, so the document has nine pages.
      for (int page = 5; page <= 9; page++) {
        document.addPage(new PDPage());
      }
      TableOfContents contents = new BasicTocExtractor().getTableOfContents(document, null);
      // The expected tree is the contents page's, not the two outline titles.
      assertEquals(MANUAL_TREE, bookmarks(contents.getPdfBookmarkNode()));
      assertFalse(contents.isClickable());
      assertTrue(contents.isGenerated());
      // Start and end page are both expected to be 1: a contents page of one page.
      assertEquals(1, contents.getStartPage());
      assertEquals(1, contents.getEndPage());
    }
  }

  @Test
  void contentsPageWithPageNumbersFirst() throws Exception {
    // Entries put the page number first and carry no section numbers; level 1 entries are bold and
    // level 2 regular, all at the same indentation.
    TestPdf pdf = new TestPdf().page().line(TestPdf.BOLD, 16, TestPdf.LEFT, "Contents")
        .line(TestPdf.BOLD, 11, TestPdf.LEFT, "2 Introduction")
        .line(TestPdf.REGULAR, 11, TestPdf.LEFT, "2 Purpose")
        .line(TestPdf.REGULAR, 11, TestPdf.LEFT, "3 Scope")
        .line(TestPdf.BOLD, 11, TestPdf.LEFT, "3 Installation")
        .line(TestPdf.REGULAR, 11, TestPdf.LEFT, "4 Requirements");
    pdf.page().line(TestPdf.BOLD, 16, TestPdf.LEFT, "Introduction").paragraph("This manual describes the product.")
        .line(TestPdf.BOLD, 13, TestPdf.LEFT, "Purpose").paragraph("The purpose of the product is reading.");
    pdf.page().line(TestPdf.BOLD, 13, TestPdf.LEFT, "Scope").paragraph("The scope covers text and tables.")
        .line(TestPdf.BOLD, 16, TestPdf.LEFT, "Installation").paragraph("The installation takes a few minutes.");
    pdf.page().line(TestPdf.BOLD, 13, TestPdf.LEFT, "Requirements").paragraph("A machine with Java is required.");
    InfoNode root = extractor.getStructuredText(new HolmesPdfDocument(pdf.save()));
    // The expected headings are the bare titles, on the pages that the contents page gives.
    assertEquals("Introduction@2 (Purpose@2, Scope@3), Installation@3 (Requirements@4)", tree(root));
    // Scope is the second child of Introduction and holds only its own paragraph.
    assertEquals(List.of("The scope covers text and tables.\n"), paragraphs(root.getChildren().get(0).getChildren().get(1)));
  }

  @Test
  void numberedHeadings() throws Exception {
    // Neither outline nor contents page: the sections come from the numbered headings and their
    // sizes alone.
    assertManual(extractor.getStructuredText(new HolmesPdfDocument(manual(titlePage(), false))));
  }

  @Test
  void romanNumeralAndBoldHeadings() throws Exception {
    // Roman numeral and unnumbered headings at 14 points, an Arabic numbered one at 12 points, all
    // bold on page 2.
    TestPdf pdf = titlePage().page()
        .line(TestPdf.BOLD, 14, TestPdf.LEFT, "I Overview").paragraph("An overview of the whole comes first here.")
        .line(TestPdf.BOLD, 12, TestPdf.LEFT, "1. Background").paragraph("Some background on the matter is given.")
        .line(TestPdf.BOLD, 14, TestPdf.LEFT, "II Details").paragraph("The details follow in this second part.")
        .line(TestPdf.BOLD, 14, TestPdf.LEFT, "Appendix").paragraph("The appendix holds what is left over.");
    InfoNode root = extractor.getStructuredText(new HolmesPdfDocument(pdf.save()));
    // The 12 point heading nests under I Overview, and the unnumbered Appendix stands beside the
    // numbered ones at the top level.
    assertEquals("I Overview@2 (1. Background@2), II Details@2, Appendix@2", tree(root));
    assertEquals(List.of("The appendix holds what is left over.\n"), paragraphs(root.getChildren().get(2)));
  }

  @Test
  void longDocumentWithOneHeading() throws Exception {
    // Each loop step adds a paragraph and then a new page, so 29 steps give 31 pages, the last one
    // empty, with one heading on page 2.
    TestPdf pdf = titlePage().page().line(TestPdf.BOLD, 16, TestPdf.LEFT, "Overview");
    for (int page = 2; page <= 30; page++) {
      pdf.paragraph("Plain text of page " + page + " without any heading.").page();
    }
    File file = pdf.save();
    // Runs the extraction in another thread and fails it once it takes more than 20 seconds.
    InfoNode root = assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> extractor.getStructuredText(new HolmesPdfDocument(file)));
    assertEquals("Overview@2", tree(root));
  }

  @Test
  void sampleHeadings() throws Exception {
    // Sample headings for levels 1 and 2, both on page 2, as the manual writes them.
    Map<Integer, SingleLevelPreProcessingObject> levels = Map.of(
        1, new SingleLevelPreProcessingObject("1 Introduction", 2), 2, new SingleLevelPreProcessingObject("1.1 Purpose", 2));
    assertManual(extractor.getStructuredText(new HolmesPdfDocument(manual(titlePage(), false)),
        new PreProcessingObject(2, levels)));
    // A sample heading on a page that the document lacks: the document is closed all the same
    File file = manual(titlePage(), false);
    // assertThrows also accepts any subclass of RuntimeException.
    assertThrows(RuntimeException.class, () -> extractor.getStructuredText(new HolmesPdfDocument(file),
        new PreProcessingObject(1, Map.of(1, new SingleLevelPreProcessingObject("1 Introduction", 9)))));
    assertEquals(0, TestPdf.openHandles(file));
  }

  /**
   * The same format as tree, for PdfBookmark nodes, without the level check or trimming.
   */
  private static String bookmarks(PdfBookmark node) {
    return node.getDirectChildren().stream().map(child -> child.hasChildren()
        ? child.getHeading() + "@" + child.getPageNo() + " (" + bookmarks(child) + ")"
        : child.getHeading() + "@" + child.getPageNo()).collect(Collectors.joining(", "));
  }

  @Test
  void hierarchyRules() throws Exception {
    // Removes the brackets, so all five headings stand at one level: "1 Introduction@2, 1.1
    // Purpose@2, 1.2 Scope@3, 2 Installation@3, 2.1 Requirements@4".
    String flat = MANUAL_TREE.replace(" (", ", ").replace(")", "");
    // The same contents rule finds the entries on both pages; each hierarchy rule then gets its
    // output.
    TocRules tocRule = TocRules.LINES_STARTING_WITH_TEXT_AND_ENDING_WITH_NO;
    // Levels by indentation alone for CONSISTENT_INDENTATION, by bold entries over regular ones for the other two
    for (boolean indented : new boolean[] {true, false}) {
      TestPdf pdf = indented ? contentsPage(90, TestPdf.REGULAR) : contentsPage(TestPdf.LEFT, TestPdf.BOLD);
      // save closes the TestPdf document, so the file is loaded again here.
      try (PDDocument document = PDDocument.load(pdf.save())) {
        for (BookmarkHierarchyRules rule : BookmarkHierarchyRules.values()) {
          // For example, on the indented page any rule but CONSISTENT_INDENTATION is expected to
          // give the flat list, and on the bold page CONSISTENT_INDENTATION is.
          boolean levels = (rule == BookmarkHierarchyRules.CONSISTENT_INDENTATION) == indented;
          assertEquals(levels ? MANUAL_TREE : flat, bookmarks(rule.applyRule(tocRule.applyRule(document), tocRule)),
              rule + (indented ? " on indented entries" : " on bold entries"));
        }
      }
    }
  }
}
