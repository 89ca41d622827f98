/*
 * Holds the text of a table cell and the number of columns it spans, which stays 0 until set.
 */
package com.lornenia.munchbot.ingestion.models.information;

public class InfoTableRowCell {

  private String content;
  private int colSpan;

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public int getColSpan() {
    return colSpan;
  }

  public void setColSpan(int colSpan) {
    this.colSpan = colSpan;
  }
}
