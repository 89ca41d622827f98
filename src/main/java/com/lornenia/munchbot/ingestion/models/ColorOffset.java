package com.lornenia.munchbot.ingestion.models;

/**
 * A run of one fill colour (as "#rrggbb") in a text, from startIndex (inclusive) to endIndex (exclusive).
 */
public class ColorOffset {

  private String color;
  private int startIndex;
  private int endIndex;

  public ColorOffset(String color, int startIndex, int endIndex) {
    this.color = color;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public String getColor() {
    return color;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  public void shiftIndexes(int shift) {
    startIndex += shift;
    endIndex += shift;
  }
}
