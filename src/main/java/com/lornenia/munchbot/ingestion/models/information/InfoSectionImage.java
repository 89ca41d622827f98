/*
 * Holds an image placed in a document: the page it sits on, its box, where its file lies, and the
 * text and words read from it. The line stripper compares each glyph with pageNoInParentDoc and
 * with the box, inclusive on every edge, to leave out text that falls inside the image.
 */
package com.lornenia.munchbot.ingestion.models.information;

import java.util.List;

/**
 * An image of a document: its page, position and size in PDF points, its path, and the text read from it.
 */
public class InfoSectionImage {

  /**
   * Compared with the line stripper's current page number, which counts from 1, so it must be
   * numbered the same way.
   */
  private int pageNoInParentDoc;
  private double xCoordinate;
  private double yCoordinate;
  private double width;
  private double height;
  private String path;
  private String text;
  /**
   * Null until set, while the int and double fields default to 0.
   */
  private Integer sequenceNo;
  private List<ImageWordElement> wordElements;

  public int getPageNoInParentDoc() {
    return pageNoInParentDoc;
  }

  public void setPageNoInParentDoc(int pageNoInParentDoc) {
    this.pageNoInParentDoc = pageNoInParentDoc;
  }

  public double getxCoordinate() {
    return xCoordinate;
  }

  public void setxCoordinate(double xCoordinate) {
    this.xCoordinate = xCoordinate;
  }

  public double getyCoordinate() {
    return yCoordinate;
  }

  public void setyCoordinate(double yCoordinate) {
    this.yCoordinate = yCoordinate;
  }

  public double getWidth() {
    return width;
  }

  public void setWidth(double width) {
    this.width = width;
  }

  public double getHeight() {
    return height;
  }

  public void setHeight(double height) {
    this.height = height;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Integer getSequenceNo() {
    return sequenceNo;
  }

  public void setSequenceNo(Integer sequenceNo) {
    this.sequenceNo = sequenceNo;
  }

  public List<ImageWordElement> getWordElements() {
    return wordElements;
  }

  public void setWordElements(List<ImageWordElement> wordElements) {
    this.wordElements = wordElements;
  }
}
