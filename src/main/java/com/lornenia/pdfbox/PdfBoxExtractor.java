/*
 * Implements the PDF helper interface on top of PDFBox. Each public method that reads the document
 * opens its own PDDocument through PdfUtils in try-with-resources, so it is closed before the
 * method returns. Text goes through one shared line stripper whose page range is set on every
 * call, while images and tables go to extractors built in the constructor. Structured text runs
 * table-of-contents extraction, then a section strategy picked from the bookmark tree and a
 * property, then attaches the document metadata to the resulting root node.
 */
package com.lornenia.pdfbox;

import com.lornenia.HolmesPdfHelper;
import com.lornenia.image.ImageExtractor;
import com.lornenia.models.PdfBookmark;
import com.lornenia.models.PreProcessingObject;
import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.section.GenericSectionExtractor;
import com.lornenia.pdfbox.section.SectionExtractionStrategy;
import com.lornenia.pdfbox.section.TextBoundaryExtractor;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.toc.BasicTocExtractor;
import com.lornenia.pdfbox.toc.PdfTOCExtractor;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfBoxExtractor implements HolmesPdfHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(PdfBoxExtractor.class);
  /**
   * Reused across calls; getText sets its start and end page on each call before extracting.
   */
  private HolmesPdfLineStripper holmesPdfLineStripper;
  private ImageExtractor<HolmesPdfDocument> imageExtractor;
  private PdfTablesExtractor pdfTablesExtractor;
  /**
   * Not set by the constructor; getStructuredText assigns it on every call before using it.
   */
  private SectionExtractionStrategy sectionExtractor;
  private PdfTOCExtractor tocExtractor;

  public PdfBoxExtractor() throws IOException, GeneralSecurityException {
    // parseBoolean yields false for a missing property or any value other than "true"
    // (case-insensitive), so image text extraction is off unless explicitly enabled.
    boolean extractImageText = Boolean.parseBoolean(PdfUtils.getProperty("useGoogleVisionApi"));

    holmesPdfLineStripper = new HolmesPdfLineStripper();
    imageExtractor = new PdfImageExtractor(extractImageText);
    pdfTablesExtractor = new PdfTablesExtractor();
    tocExtractor = new BasicTocExtractor();
  }

  private SectionExtractionStrategy getSectionExtractorImpl(String strategy)
      throws IOException, GeneralSecurityException {
    // Anything other than "TextBoundaryExtractor" (including a missing property) uses the generic strategy
    if ("TextBoundaryExtractor".equals(strategy)) {
      return new TextBoundaryExtractor();
    } else {
      return new GenericSectionExtractor();
    }
  }

  @Override
  public int getNoOfPages(HolmesPdfDocument pdfDocument) throws IOException {
    try (PDDocument document = PdfUtils.getDocument(pdfDocument)) {
      return document.getNumberOfPages();
    }
  }

  @Override
  public String getCompleteText(HolmesPdfDocument pdfDocument) throws IOException {
    // Page numbers are passed 1-based and inclusive, e.g. a 5-page PDF yields getText(doc, 1, 5);
    // the document is opened once for the count and again inside getText.
    return getText(pdfDocument, 1, getNoOfPages(pdfDocument));
  }

  @Override
  public String getText(HolmesPdfDocument pdfDocument, int startPage, int endPage)
      throws IOException {
    try (PDDocument document = PdfUtils.getDocument(pdfDocument)) {
      holmesPdfLineStripper.setStartPage(startPage);
      holmesPdfLineStripper.setEndPage(endPage);
      return holmesPdfLineStripper.getText(document);
    }
  }

  @Override
  public InfoNode getStructuredText(HolmesPdfDocument pdfDocument)
      throws IOException, InterruptedException, GeneralSecurityException, UnsupportedDataTypeException {
    // A null pre-processing object is handed straight to the table-of-contents extractor.
    return getStructuredText(pdfDocument, null);
  }

  @Override
  public InfoNode getStructuredText(HolmesPdfDocument pdfDocument,
      PreProcessingObject preProcessingObject) throws IOException, InterruptedException,
      GeneralSecurityException, UnsupportedDataTypeException {
    try (PDDocument document = PdfUtils.getDocument(pdfDocument)) {
      LOGGER.debug("Fetched the PDFDocument from PDFUtils");

      TableOfContents tableOfContents = tocExtractor.getTableOfContents(document, preProcessingObject);
      LOGGER.debug("Fetched the Table of contents");
      PdfBookmark root = tableOfContents.getPdfBookmarkNode();

      // With no child bookmarks there is no outline to split on, so the generic strategy is used
      // whatever the property says.
      if (root.hasChildren()) {
        String sectionExtractionStrategy = PdfUtils.getProperty("sectionExtractionStrategy");
        sectionExtractor = getSectionExtractorImpl(sectionExtractionStrategy);
      } else {
        sectionExtractor = new GenericSectionExtractor();
      }

      // Receives the HolmesPdfDocument rather than the open PDDocument, so the strategy does its
      // own document loading.
      InfoNode rootInfoNode = sectionExtractor.extractSections(tableOfContents, pdfDocument, true);

      // Uses the private overload on the already-open document, avoiding a further open.
      rootInfoNode.setMetadata(getMetadata(document));

      return rootInfoNode;
    }
  }

  @Override
  public Map<String, String> getMetadata(HolmesPdfDocument pdfDocument) throws IOException {
    try (PDDocument document = PdfUtils.getDocument(pdfDocument)) {
      return getMetadata(document);
    }
  }

  /**
   * Always includes page_count; other fields are added only when PDFBox returns a non-null value,
   * so keys can be absent.
   */
  private Map<String, String> getMetadata(PDDocument document) {
    Map<String, String> metadata = new HashMap<>();
    PDDocumentInformation info = document.getDocumentInformation();
    metadata.put("page_count", String.valueOf(document.getNumberOfPages()));
    if (info.getTitle() != null) {
      metadata.put("title", info.getTitle());
    }
    if (info.getAuthor() != null) {
      metadata.put("author", info.getAuthor());
    }
    if (info.getSubject() != null) {
      metadata.put("subject", info.getSubject());
    }
    if (info.getKeywords() != null) {
      metadata.put("keywords", info.getKeywords());
    }
    if (info.getCreator() != null) {
      metadata.put("creator", info.getCreator());
    }
    if (info.getProducer() != null) {
      metadata.put("producer", info.getProducer());
    }
    // Modification date wins over creation date for "published"; the value is the Date.toString()
    // form of the Calendar, not an ISO string.
    if (info.getModificationDate() != null) {
      metadata.put("published", info.getModificationDate().getTime().toString());
    } else if (info.getCreationDate() != null) {
      metadata.put("published", info.getCreationDate().getTime().toString());
    }
    return metadata;
  }

  @Override
  public List<InfoSectionImage> getImages(HolmesPdfDocument pdfDocument) throws IOException {
    // Delegates entirely to the image extractor, which loads the document itself.
    return imageExtractor.getImages(pdfDocument);
  }

  @Override
  public List<InfoSectionImage> getImages(HolmesPdfDocument pdfDocument, int startPage, int endPage)
      throws IOException {
    return imageExtractor.getImages(pdfDocument, startPage, endPage);
  }

  @Override
  public List<InfoSectionTable> getTabularData(HolmesPdfDocument pdfDocument)
      throws IOException, InterruptedException {
    // Delegates entirely to the table extractor; no PDDocument is opened here.
    return pdfTablesExtractor.getTables(pdfDocument);
  }

  @Override
  public List<InfoSectionTable> getTabularData(HolmesPdfDocument pdfDocument, int startPage,
      int endPage) throws IOException, InterruptedException {
    return pdfTablesExtractor.getTables(pdfDocument, startPage, endPage);
  }


}
