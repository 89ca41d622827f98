package com.lornenia;

import com.lornenia.models.PreProcessingObject;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

public interface HolmesPdfHelper {

  /**
   * Returns the total number of pages in the PDF document.
   *
   * @param pdfDocument the PDF document object
   * @return Total number of pages
   * @throws IOException In case of failure to read the document
   */
  int getNoOfPages(HolmesPdfDocument pdfDocument) throws IOException;

  /**
   * Returns the complete text of the pdf
   *
   * @param pdfDocument the PDF document object
   * @return complete text of the PDF Document
   * @throws IOException In case of failure to read the document
   */
  String getCompleteText(HolmesPdfDocument pdfDocument) throws IOException;

  /**
   * Returns the text of the pdf between two page numbers.
   *
   * @param pdfDocument the PDF document object
   * @param startPage start page index
   * @param endPage end page index
   * @return Text of the PDF document between the startPage and the endPage
   * @throws IOException In case of failure to read the document
   */
  String getText(HolmesPdfDocument pdfDocument, int startPage, int endPage) throws IOException;

  /**
   * Returns a list of all the images in the pdf document
   *
   * @param pdfDocument the PDF document object
   * @return List of images
   * @throws IOException In case of failure to read the document
   */
  List<InfoSectionImage> getImages(HolmesPdfDocument pdfDocument) throws IOException;

  /**
   * Returns the list of all images in the pdf document between two page numbers
   *
   * @param pdfDocument the PDF document object
   * @param startPage start page index
   * @param endPage end page index
   * @return List of images
   * @throws IOException In case of failure to read the document
   */
  List<InfoSectionImage> getImages(HolmesPdfDocument pdfDocument, int startPage, int endPage)
      throws IOException;

  /**
   * Returns the structured text of the pdf (after getting the table of contents and extracting the
   * structure).
   *
   * @param pdfDocument the PDF document object
   * @return Structured text of the PDF document as a tree of info nodes
   * @throws IOException In case of failure to read the document
   * @throws InterruptedException If the extraction is interrupted
   * @throws GeneralSecurityException In case of a security failure during extraction
   * @throws UnsupportedDataTypeException In case of an unsupported data type during extraction
   */
  InfoNode getStructuredText(HolmesPdfDocument pdfDocument)
      throws IOException, InterruptedException,
      GeneralSecurityException, UnsupportedDataTypeException;

  /**
   * Returns the structured text of the pdf (after getting the table of contents and extracting the
   * structure).
   *
   * @param pdfDocument the PDF document object
   * @param preProcessingObject object given by client
   * @return Structured text of the PDF document as a tree of info nodes
   * @throws IOException In case of failure to read the document
   * @throws InterruptedException If the extraction is interrupted
   * @throws GeneralSecurityException In case of a security failure during extraction
   * @throws UnsupportedDataTypeException In case of an unsupported data type during extraction
   */
  InfoNode getStructuredText(HolmesPdfDocument pdfDocument, PreProcessingObject preProcessingObject)
      throws IOException, InterruptedException, GeneralSecurityException,
      UnsupportedDataTypeException;

  /**
   * Returns the underlying metadata of the document
   *
   * @return Map of metadata key-value pairs
   * @param pdfDocument the PDF document object
   * @throws IOException In case of failure to read the document
   */
  Map<String, String> getMetadata(HolmesPdfDocument pdfDocument) throws IOException;

  /**
   * Returns a list of all the tables in the document
   *
   * @param pdfDocument the PDF document object
   * @return List of tables for the entire document
   * @throws IOException In case of failure to read the document
   * @throws InterruptedException If the extraction is interrupted
   */
  List<InfoSectionTable> getTabularData(HolmesPdfDocument pdfDocument)
      throws IOException, InterruptedException;

  /**
   * Returns a list of all the tables in the pages between the given page numbers
   *
   * @param pdfDocument the PDF document object
   * @param startPage start page index
   * @param endPage end page number
   * @return List of tables for the document between the given page numbers
   * @throws IOException In case of failure to read the document
   * @throws InterruptedException If the extraction is interrupted
   */
  List<InfoSectionTable> getTabularData(HolmesPdfDocument pdfDocument, int startPage, int endPage)
      throws IOException, InterruptedException;

}
