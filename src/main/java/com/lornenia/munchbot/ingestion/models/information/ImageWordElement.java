/*
 * Holds one word recognised in an image, with its confidence and the four edges of its box in
 * pixels; every field is set through setters.
 */
package com.lornenia.munchbot.ingestion.models.information;

/**
 * A word read from an image, with its box in the image's pixels.
 */
public class ImageWordElement {

  private String word;
  /**
   * A Float rather than a float, so it stays null when no confidence was set, while the box edges
   * default to 0.
   */
  private Float confidence;
  private int boxLeft;
  private int boxRight;
  private int boxTop;
  private int boxBottom;

  public String getWord() {
    return word;
  }

  public void setWord(String word) {
    this.word = word;
  }

  public Float getConfidence() {
    return confidence;
  }

  public void setConfidence(Float confidence) {
    this.confidence = confidence;
  }

  public int getBoxLeft() {
    return boxLeft;
  }

  public void setBoxLeft(int boxLeft) {
    this.boxLeft = boxLeft;
  }

  public int getBoxRight() {
    return boxRight;
  }

  public void setBoxRight(int boxRight) {
    this.boxRight = boxRight;
  }

  public int getBoxTop() {
    return boxTop;
  }

  public void setBoxTop(int boxTop) {
    this.boxTop = boxTop;
  }

  public int getBoxBottom() {
    return boxBottom;
  }

  public void setBoxBottom(int boxBottom) {
    this.boxBottom = boxBottom;
  }
}
