/*
 * Opens the PDF named by the first argument and, when a second argument is given, sets it as the
 * decryption password. It then asks a PdfBoxExtractor, used through HolmesPdfHelper, for the page
 * count, metadata, full text, images, tables and structured text tree, and prints each to standard
 * output. The tree is walked depth first by print.
 */
package example;

import com.lornenia.HolmesPdfHelper;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoParagraph;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.PdfBoxExtractor;

import java.io.File;

/**
 * Shows how a caller uses the library: prints what it reads of a PDF.
 * Usage: PrintPdf FILE [PASSWORD]
 */
public class PrintPdf {

  public static void main(String[] args) throws Exception {
    HolmesPdfDocument document = new HolmesPdfDocument(new File(args[0]));
    if (args.length > 1) {
      document.setDecryptionPassword(args[1]);
    }
    HolmesPdfHelper helper = new PdfBoxExtractor();
    System.out.println("Pages: " + helper.getNoOfPages(document));
    System.out.println("Metadata: " + helper.getMetadata(document));
    System.out.println("Text:\n" + helper.getCompleteText(document));
    for (InfoSectionImage image : helper.getImages(document)) {
      System.out.println("Image on page " + image.getPageNoInParentDoc() + ": " + image.getPath());
    }
    for (InfoSectionTable table : helper.getTabularData(document)) {
      System.out.println("Table on page " + table.getPageNoInParentDoc() + " with " + table.getRows().size() + " rows");
    }
    System.out.println("Structured text:");
    print(helper.getStructuredText(document), "");
  }

  /**
   * Prints the node's own line, then its paragraphs, images and tables two spaces deeper. It then
   * recurses into each child with two more spaces, so a child's heading lines up with its parent's
   * content lines.
   */
  private static void print(InfoNode node, String indent) {
    System.out.println(indent + "[" + node.getLevel() + "] " + node.getHeading() + " " + node.getMetadata());
    for (InfoParagraph paragraph : node.getParagraphs()) {
      // Trims the paragraph and joins it onto one line, so "Foo\nbar " prints as "Foo bar".
      System.out.println(indent + "  paragraph: " + paragraph.getText().trim().replace("\n", " "));
    }
    for (InfoSectionImage image : node.getImages()) {
      System.out.println(indent + "  image: " + image.getPath());
    }
    for (InfoSectionTable table : node.getTables()) {
      System.out.println(indent + "  table: " + table.getRows().size() + " rows");
    }
    for (InfoNode child : node.getChildren()) {
      print(child, indent + "  ");
    }
  }
}
