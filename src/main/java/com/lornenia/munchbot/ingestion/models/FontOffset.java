/*
 * Holds one font run of a text: its font name, two size figures and a half-open index range that
 * can be moved as a whole.
 */
package com.lornenia.munchbot.ingestion.models;

/**
 * A run of one font in a text, from startIndex (inclusive) to endIndex (exclusive).
 */
public class FontOffset {

  private String font;
  /**
   * Set by the line stripper from the glyph's x scale; fontSizePt below holds its size in points.
   */
  private float fontSize;
  private float fontSizePt;
  private int startIndex;
  private int endIndex;

  public FontOffset(String font, float fontSize, float fontSizePt, int startIndex, int endIndex) {
    this.font = font;
    this.fontSize = fontSize;
    this.fontSizePt = fontSizePt;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public String getFont() {
    return font;
  }

  public float getFontSize() {
    return fontSize;
  }

  public float getFontSizePt() {
    return fontSizePt;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  /**
   * Moves both ends by shift and keeps the length: 3..7 shifted by 10 becomes 13..17.
   */
  public void shiftIndexes(int shift) {
    startIndex += shift;
    endIndex += shift;
  }
}
