/*
 * Holds a table found on a page: its page number, a fixed rectangle and its rows; the rectangle
 * and the rows stay null until set.
 */
package com.lornenia.munchbot.ingestion.models.information;

import java.util.List;

/**
 * A table of a document: its page, its rectangle in PDF points from the page's top left, and its rows.
 */
public class InfoSectionTable {

  private int pageNoInParentDoc;
  private TableRectangle rectangle;
  private List<InfoTableRow> rows;

  public int getPageNoInParentDoc() {
    return pageNoInParentDoc;
  }

  public void setPageNoInParentDoc(int pageNoInParentDoc) {
    this.pageNoInParentDoc = pageNoInParentDoc;
  }

  public TableRectangle getRectangle() {
    return rectangle;
  }

  public void setRectangle(TableRectangle rectangle) {
    this.rectangle = rectangle;
  }

  public List<InfoTableRow> getRows() {
    return rows;
  }

  public void setRows(List<InfoTableRow> rows) {
    this.rows = rows;
  }

  /**
   * Immutable: the four values are fixed by the constructor and have no setters, so a changed
   * table needs a new rectangle.
   */
  public static class TableRectangle {

    private double x;
    private double y;
    private double width;
    private double height;

    /**
     * Arguments are kept in the order x, y, width, height, with no check on their range, so a
     * negative width is stored as given.
     */
    public TableRectangle(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public double getWidth() {
      return width;
    }

    public double getHeight() {
      return height;
    }
  }
}
