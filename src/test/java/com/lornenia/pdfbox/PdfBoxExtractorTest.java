/*
 * Runs PdfBoxExtractor end to end on PDFs built in code by TestPdf. The tests cover the page
 * count, page-range text and metadata, loading from a file, a stream, a URL and an encrypted file,
 * image extraction with its upload paths, image text read through a separate process, and table
 * detection with merged cells. Each test builds its own documents, so the extractor field is the
 * only state the tests share. textInImages sets two system properties and clears them in a finally
 * block so they do not outlast it.
 */
package com.lornenia.pdfbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lornenia.munchbot.ingestion.models.information.ImageWordElement;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.information.InfoTableRowCell;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.utils.PdfUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.jupiter.api.Test;

class PdfBoxExtractorTest {

  /**
   * Serves every test but textInImages, which builds its own extractor after setting its
   * properties.
   */
  private final PdfBoxExtractor extractor = new PdfBoxExtractor();

  /**
   * Java requires every constructor to declare the checked exceptions of field initializers, hence
   * the throws clause.
   */
  PdfBoxExtractorTest() throws Exception {
  }

  /**
   * Three pages holding one, two and one lines; the two lines on page 2 let the tests check order
   * within a page as well as across pages.
   */
  private static TestPdf threePages() throws IOException {
    return new TestPdf().page().line("alpha first page").page().line("beta second page")
        .line("beta two").page().line("gamma third page");
  }

  @Test
  void pageCountTextAndMetadata() throws Exception {
    TestPdf pdf = threePages();
    PDDocumentInformation info = pdf.document.getDocumentInformation();
    info.setTitle("The Title");
    info.setAuthor("An Author");
    info.setSubject("A Subject");
    info.setKeywords("one, two");
    info.setCreator("A Creator");
    info.setProducer("A Producer");
    // Set to the current time so the published value can be compared with it below.
    Calendar created = Calendar.getInstance();
    info.setCreationDate(created);
    HolmesPdfDocument document = new HolmesPdfDocument(pdf.save());

    assertEquals(3, extractor.getNoOfPages(document));
    // Pages 2 to 3 inclusive: the "alpha" line of page 1 must be absent and the remaining lines
    // must come in reading order.
    String text = extractor.getText(document, 2, 3);
    assertFalse(text.contains("alpha"));
    assertTrue(text.indexOf("beta second page") < text.indexOf("beta two"));
    assertTrue(text.indexOf("beta two") < text.indexOf("gamma third page"));
    assertTrue(extractor.getCompleteText(document).startsWith("alpha first page"));

    Map<String, String> metadata = extractor.getMetadata(document);
    assertEquals("3", metadata.get("page_count"));
    assertEquals("The Title", metadata.get("title"));
    assertEquals("An Author", metadata.get("author"));
    assertEquals("A Subject", metadata.get("subject"));
    assertEquals("one, two", metadata.get("keywords"));
    assertEquals("A Creator", metadata.get("creator"));
    assertEquals("A Producer", metadata.get("producer"));
    // Date.toString writes "EEE MMM dd HH:mm:ss zzz yyyy", and its first 16 characters run from
    // the weekday to the minute, so seconds and zone take no part in the check.
    assertEquals(created.getTime().toString().substring(0, 16), metadata.get("published").substring(0, 16));
  }

  @Test
  void documentSources() throws Exception {
    File file = threePages().save();
    // One stream-backed document is read twice; HolmesPdfDocument keeps the stream's bytes on the
    // first read, so the second call gets the whole file again.
    HolmesPdfDocument stream = new HolmesPdfDocument(new FileInputStream(file));
    assertEquals(3, extractor.getNoOfPages(stream));
    assertTrue(extractor.getCompleteText(stream).contains("gamma third page"));

    // Port 0 lets the system pick a free port; the handler serves the saved file at /doc.pdf so
    // that the URL source can be loaded.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/doc.pdf", exchange -> {
      byte[] bytes = Files.readAllBytes(file.toPath());
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      HolmesPdfDocument url = new HolmesPdfDocument(
          new URL("http://localhost:" + server.getAddress().getPort() + "/doc.pdf"));
      assertEquals(3, extractor.getNoOfPages(url));
      assertTrue(extractor.getText(url, 1, 1).contains("alpha first page"));
    } finally {
      // Stopped in finally so that a failed assertion does not leave the server bound.
      server.stop(0);
    }

    File encrypted = threePages().save("secret");
    // Without a password the document keeps "" and loading fails; with the right password set,
    // page 3 can be read.
    assertThrows(InvalidPasswordException.class, () -> extractor.getNoOfPages(new HolmesPdfDocument(encrypted)));
    HolmesPdfDocument withPassword = new HolmesPdfDocument(encrypted);
    withPassword.setDecryptionPassword("secret");
    assertTrue(extractor.getText(withPassword, 3, 3).contains("gamma third page"));
  }

  private static File imagesPdf() throws IOException {
    // Page 1 holds a line and a 300 by 75 image, and page 2 a 200 by 50 image; each page has one
    // image, so every path ends in "-1.png".
    return new TestPdf().page().line("first").image("HELLO WORLD", 300, 75).page().image("SECOND", 200, 50).save();
  }

  @Test
  void images() throws Exception {
    File file = imagesPdf();
    List<InfoSectionImage> images = extractor.getImages(new HolmesPdfDocument(file));
    assertEquals(2, images.size());
    // No handle on the file may stay open once extraction is done.
    assertEquals(0, TestPdf.openHandles(file));
    String url = PdfUtils.getProperty("apacheUrl");
    String folder = PdfUtils.getProperty("apacheUploadFolder");
    // Each image is written under apacheUploadFolder and exposed under apacheUrl with the same
    // relative path, named by its page and its index on that page: the image of page 1 ends in
    // "/1-1.png".
    for (int i = 0; i < 2; i++) {
      InfoSectionImage image = images.get(i);
      assertEquals(i + 1, image.getPageNoInParentDoc());
      assertTrue(image.getPath().startsWith(url + "pdf-images/"));
      assertTrue(image.getPath().endsWith("/" + (i + 1) + "-1.png"));
      assertTrue(new File(folder, image.getPath().substring(url.length())).isFile());
      assertEquals(TestPdf.LEFT, image.getxCoordinate(), 0.01);
    }
    assertEquals(300, images.get(0).getWidth(), 0.01);
    assertEquals(75, images.get(0).getHeight(), 0.01);

    // A range of 2 to 2 yields only the second image, and it is still numbered by its page in the
    // whole document rather than within the range.
    List<InfoSectionImage> secondPage = extractor.getImages(new HolmesPdfDocument(imagesPdf()), 2, 2);
    assertEquals(1, secondPage.size());
    assertEquals(2, secondPage.get(0).getPageNoInParentDoc());
  }

  @Test
  void textInImages() throws Exception {
    int port;
    // Asks the system for a free port, then closes the socket so the other process can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Runs stubs.VisionStub in a new JVM from the jar named by the TABULA_JAR_LOCATION property;
    // the child shares this process's console.
    Process vision = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("TABULA_JAR_LOCATION"), "stubs.VisionStub", String.valueOf(port)).inheritIO().start();
    // Set as system properties, which PdfUtils.getProperty reads before the properties file.
    System.setProperty("useGoogleVisionApi", "true");
    System.setProperty("visionApiUrl", "http://localhost:" + port + "/");
    try {
      // Polls until the process accepts a connection: up to 102 attempts with 100 ms between them,
      // about ten seconds, after which the last connection error fails the test.
      for (int tries = 0; ; tries++) {
        try (Socket socket = new Socket("localhost", port)) {
          break;
        } catch (IOException e) {
          if (tries > 100) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
      List<InfoSectionImage> images = new PdfBoxExtractor().getImages(new HolmesPdfDocument(imagesPdf()));
      InfoSectionImage hello = images.get(0);
      assertTrue(hello.getText().contains("HELLO WORLD"), hello.getText());
      // Skips the first word element and expects the rest to be the two words in reading order.
      List<ImageWordElement> words = hello.getWordElements().subList(1, hello.getWordElements().size());
      assertEquals(List.of("HELLO", "WORLD"), words.stream().map(ImageWordElement::getWord).collect(Collectors.toList()));
      // HELLO lies to the left of WORLD, and a box's bottom value is smaller than its top value.
      assertTrue(words.get(0).getBoxRight() < words.get(1).getBoxLeft());
      assertTrue(words.get(0).getBoxBottom() < words.get(0).getBoxTop());
      assertTrue(images.get(1).getText().contains("SECOND"));
    } finally {
      // Cleared so that later tests in the same JVM read the file settings again; the process is
      // ended even when an assertion fails.
      System.clearProperty("useGoogleVisionApi");
      System.clearProperty("visionApiUrl");
      vision.destroy();
    }
  }

  private static TestPdf tablePdf() throws IOException {
    // Page 1 has no table; page 2 has one three-column table between two lines, and its last row
    // has no middle cell.
    return new TestPdf().page().line("The first page has no table.").page().line("Text above the table.")
        .table(new String[] {"Name", "Size", "Kind"}, new String[] {"Alpha", "10", "Text"},
            new String[] {"Beta wide", null, "Image"})
        .line("Text below the table.");
  }

  @Test
  void tables() throws Exception {
    File file = tablePdf().save();
    HolmesPdfDocument document = new HolmesPdfDocument(file);
    // The same table must come out for the whole document, for page 2 alone, from a stream and
    // from an encrypted copy with its password, while page 1 alone gives none.
    assertTable(extractor.getTabularData(document));
    assertTable(extractor.getTabularData(document, 2, 2));
    assertTrue(extractor.getTabularData(document, 1, 1).isEmpty());
    HolmesPdfDocument stream = new HolmesPdfDocument(new FileInputStream(file));
    // The page count reads the stream first; the table read that follows still sees the whole file
    // because the bytes are kept.
    assertEquals(2, extractor.getNoOfPages(stream));
    assertTable(extractor.getTabularData(stream));

    HolmesPdfDocument encrypted = new HolmesPdfDocument(tablePdf().save("secret"));
    encrypted.setDecryptionPassword("secret");
    assertTable(extractor.getTabularData(encrypted));
  }

  private static void assertTable(List<InfoSectionTable> tables) {
    assertEquals(1, tables.size());
    InfoSectionTable table = tables.get(0);
    assertEquals(2, table.getPageNoInParentDoc());
    // The table's box starts at TestPdf.LEFT and is 360 wide and 60 high, each within 1 unit.
    assertEquals(TestPdf.LEFT, table.getRectangle().getX(), 1);
    assertEquals(360, table.getRectangle().getWidth(), 1);
    assertEquals(60, table.getRectangle().getHeight(), 1);
    assertEquals(3, table.getRows().size());
    // The null cell leaves no cell of its own and "Beta wide" spans two columns, so the row has
    // two cells with spans 2 and 1.
    List<InfoTableRowCell> last = table.getRows().get(2).getCells();
    assertEquals(List.of("Beta wide", "Image"),
        last.stream().map(InfoTableRowCell::getContent).collect(Collectors.toList()));
    assertEquals(List.of(2, 1), last.stream().map(InfoTableRowCell::getColSpan).collect(Collectors.toList()));
    assertEquals("10", table.getRows().get(1).getCells().get(1).getContent());
    // A filled cell keeps a span of 1.
    assertEquals(1, table.getRows().get(1).getCells().get(1).getColSpan());
  }
}
