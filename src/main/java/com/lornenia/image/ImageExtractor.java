package com.lornenia.image;

import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;

import java.io.IOException;
import java.util.List;

public interface ImageExtractor<T> {

  /**
   * Returns the list of all the images in the document
   *
   * @param pdfDocument the PDF document object
   * @return List of images
   * @throws IOException In case of failure to read the document
   */
  List<InfoSectionImage> getImages(T pdfDocument) throws IOException;

  /**
   * Returns the images in the pdf document between two page numbers
   *
   * @param pdfDocument the PDF document object
   * @param startPage start page number of the pdf document
   * @param endPage end page number
   * @return List of images between the page numbers
   * @throws IOException In case of failure to read the document
   */
  List<InfoSectionImage> getImages(T pdfDocument, int startPage, int endPage) throws IOException;

}
