package com.lornenia.pdfbox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * Writes the PDFs of the tests: lines of text top to bottom, images, ruled tables and outline items.
 */
public class TestPdf {

  public static final PDFont REGULAR = PDType1Font.HELVETICA;
  public static final PDFont BOLD = PDType1Font.HELVETICA_BOLD;
  /**
   * One inch, at 72 points to the inch.
   */
  public static final float LEFT = 72;

  public final PDDocument document = new PDDocument();
  private PDPage page;
  private PDPageContentStream content;
  private float y;
  private PDOutlineNode[] outlineLevels;

  /** Starts a new page; its lines begin at the top. */
  public TestPdf page() throws IOException {
    // This ends the previous page's stream, so only one stream is open at a time.
    close();
    page = new PDPage(PDRectangle.A4);
    document.addPage(page);
    content = new PDPageContentStream(document, page);
    // This is 72 points below the top of A4, which is about 842 high.
    y = 770;
    return this;
  }

  public TestPdf line(String text) throws IOException {
    return line(REGULAR, 11, LEFT, text);
  }

  public TestPdf line(PDFont font, float size, float x, String text) throws IOException {
    // The baseline sits 1.4 × size below the current place, and the next place is 0.4 × size below
    // that. For example, at(700) with size 10 puts the baseline at 686 and leaves y at 682.
    y -= size * 1.4f;
    content.beginText();
    content.setFont(font, size);
    content.newLineAtOffset(x, y);
    content.showText(text);
    content.endText();
    y -= size * 0.4f;
    return this;
  }

  /** A line whose words come in the given colour after the first word in black. */
  public TestPdf colouredLine(String first, String rest, Color colour) throws IOException {
    // These 15 above and 5 below come close to the 19.8 that line() gives 11-point text (15.4 +
    // 4.4).
    y -= 15;
    content.beginText();
    content.setFont(REGULAR, 11);
    content.newLineAtOffset(LEFT, y);
    content.showText(first + " ");
    content.setNonStrokingColor(colour);
    content.showText(rest);
    // The fill colour outlives endText; without this, later text on the page would stay coloured.
    content.setNonStrokingColor(Color.BLACK);
    content.endText();
    y -= 5;
    return this;
  }

  /** Moves the next line to just below the given height from the page's bottom. */
  public TestPdf at(float height) {
    y = height;
    return this;
  }

  public TestPdf space(float height) {
    y -= height;
    return this;
  }

  /** Several lines of body text, a paragraph. */
  public TestPdf paragraph(String... lines) throws IOException {
    for (String line : lines) {
      line(line);
    }
    return space(40);
  }

  /** An image showing the given words, drawn width x height at the current place. */
  public TestPdf image(String words, float width, float height) throws IOException {
    // The bitmap is always 600 x 150, stretched to width x height.
    BufferedImage image = new BufferedImage(600, 150, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, 600, 150);
    graphics.setColor(Color.BLACK);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
    graphics.drawString(words, 30, 100);
    graphics.dispose();
    y -= height + 10;
    content.drawImage(LosslessFactory.createFromImage(document, image), LEFT, y, width, height);
    return this;
  }

  /** A ruled table; a null cell is covered by the cell on its left (a merged cell). */
  public TestPdf table(String[]... rows) throws IOException {
    float cellWidth = 120;
    float cellHeight = 20;
    float top = y - 10;
    for (int r = 0; r < rows.length; r++) {
      float rowTop = top - r * cellHeight;
      for (int c = 0; c < rows[r].length; c++) {
        if (rows[r][c] == null) {
          continue;
        }
        int span = 1;
        // Nulls to the right of a cell widen its rectangle. A null in the first column has no cell
        // to its left and leaves a gap.
        while (c + span < rows[r].length && rows[r][c + span] == null) {
          span++;
        }
        content.addRect(LEFT + c * cellWidth, rowTop - cellHeight, span * cellWidth, cellHeight);
        content.stroke();
        content.beginText();
        content.setFont(REGULAR, 10);
        content.newLineAtOffset(LEFT + c * cellWidth + 4, rowTop - 14);
        content.showText(rows[r][c]);
        content.endText();
      }
    }
    // This leaves y 10 below the last row: three rows from y = 500 span 490 to 430 and leave y at
    // 420.
    y = top - rows.length * cellHeight - 10;
    return this;
  }

  /** An outline item at the given level (1 is the top) pointing at the next line of this page. */
  public TestPdf bookmark(int level, String title) {
    if (outlineLevels == null) {
      PDDocumentOutline outline = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(outline);
      outlineLevels = new PDOutlineNode[10];
      outlineLevels[0] = outline;
    }
    PDOutlineItem item = new PDOutlineItem();
    item.setTitle(title);
    PDPageXYZDestination destination = new PDPageXYZDestination();
    destination.setPage(page);
    // This is the current place, before the next line moves down, so the destination shows that
    // line. The fraction is dropped.
    destination.setTop((int) y);
    destination.setLeft(0);
    item.setDestination(destination);
    // Level n goes under the latest item of level n - 1, with slot 0 as the outline root. So the
    // level must lie in 1 to 9, and a deeper level needs an item at the level above it first.
    outlineLevels[level - 1].addLast(item);
    outlineLevels[level] = item;
    return this;
  }

  public File save() throws IOException {
    return save(null);
  }

  /** Saves the PDF, encrypted with the password when one is given. */
  public File save(String password) throws IOException {
    // The last page's stream must be closed before saving. The document is closed afterwards, so
    // this TestPdf cannot be used again.
    close();
    if (password != null) {
      StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
      policy.setEncryptionKeyLength(128);
      document.protect(policy);
    }
    File file = Files.createTempFile("holmes-test", ".pdf").toFile();
    file.deleteOnExit();
    document.save(file);
    document.close();
    return file;
  }

  /** How many of this process's open file handles read the file (Linux). */
  public static long openHandles(File file) throws IOException {
    Path path = file.toPath().toRealPath();
    // Each entry of /proc/self/fd links to the real path of an open file, so the file's path is
    // resolved with toRealPath first. A temp directory reached through a symlink would otherwise
    // never match.
    try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
      return handles.filter(handle -> {
        try {
          return Files.readSymbolicLink(handle).equals(path);
        } catch (IOException e) {
          return false;
        }
      }).count();
    }
  }

  private void close() throws IOException {
    if (content != null) {
      content.close();
      content = null;
    }
  }
}
