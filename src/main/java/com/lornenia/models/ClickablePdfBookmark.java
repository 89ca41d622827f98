/*
 * Adds to a PdfBookmark an outline item of any type, fixed at construction.
 */
package com.lornenia.models;

public class ClickablePdfBookmark<T> extends PdfBookmark {

  private T outlineItem;

  public ClickablePdfBookmark(T outlineItem, String heading, int pageNo) {
    super(heading, pageNo);
    this.outlineItem = outlineItem;
  }

  public T getOutlineItem() {
    return outlineItem;
  }
}
