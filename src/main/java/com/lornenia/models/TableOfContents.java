package com.lornenia.models;

/**
 * The table of contents of a document: the root of its bookmark tree, whether the bookmarks come from the outline
 * (clickable) or were generated from a printed contents page, and the pages of that contents page.
 */
public class TableOfContents {

  private PdfBookmark pdfBookmarkNode;
  private boolean clickable;
  private boolean generated;
  private int startPage;
  private int endPage;

  public PdfBookmark getPdfBookmarkNode() {
    return pdfBookmarkNode;
  }

  public void setPdfBookmarkNode(PdfBookmark pdfBookmarkNode) {
    this.pdfBookmarkNode = pdfBookmarkNode;
  }

  public boolean isClickable() {
    return clickable;
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  public boolean isGenerated() {
    return generated;
  }

  public void setGenerated(boolean generated) {
    this.generated = generated;
  }

  public int getStartPage() {
    return startPage;
  }

  public void setStartPage(int startPage) {
    this.startPage = startPage;
  }

  public int getEndPage() {
    return endPage;
  }

  public void setEndPage(int endPage) {
    this.endPage = endPage;
  }
}
