/*
 * Holds heading data grouped by level: an int level and a map from Integer keys to
 * SingleLevelPreProcessingObject entries. Each entry records a heading's text and page number,
 * with optional font style, color, font size and point size. Both the outer object and its entries
 * are plain mutable holders with getters and setters, and the map is stored as the same reference
 * that was passed in.
 */
package com.lornenia.models;

import java.util.Map;

public class PreProcessingObject {

  int level;
  Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObjectMap;

  public PreProcessingObject(int level,
      Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObjectMap) {
    this.level = level;
    this.levelVsHeadingObjectMap = levelVsHeadingObjectMap;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public Map<Integer, SingleLevelPreProcessingObject> getLevelVsHeadingObjectMap() {
    return levelVsHeadingObjectMap;
  }

  public void setLevelVsHeadingObjectMap(
      Map<Integer, SingleLevelPreProcessingObject> levelVsHeadingObjectMap) {
    this.levelVsHeadingObjectMap = levelVsHeadingObjectMap;
  }


  public static final class SingleLevelPreProcessingObject {

    String headingText;
    String fontStyle;
    String color;
    float fontSize;
    float fontSizePt;
    int pageNo;

    /**
     * Leaves fontStyle and color null and both sizes at 0 when only the text and page are known.
     */
    public SingleLevelPreProcessingObject(String headingText, int pageNo){
      this.headingText=headingText;
      this.pageNo=pageNo;
    }
    /**
     * Package-private, so only code in this package can set font details at construction; color is
     * not a parameter here and stays null until setColor.
     */
    SingleLevelPreProcessingObject(String headingText, String fontStyle, float fontSize, float fontSizePt, int pageNo) {
      this.headingText = headingText;
      this.fontStyle = fontStyle;
      this.fontSize = fontSize;
      this.fontSizePt = fontSizePt;
      this.pageNo = pageNo;
    }


    public String getHeadingText() {
      return headingText;
    }

    public void setHeadingText(String headingText) {
      this.headingText = headingText;
    }

    public String getFontStyle() {
      return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
      this.fontStyle = fontStyle;
    }

    public float getFontSize() {
      return fontSize;
    }

    public void setFontSize(float fontSize) {
      this.fontSize = fontSize;
    }

    public int getPageNo() {
      return pageNo;
    }

    public void setPageNo(int pageNo) {
      this.pageNo = pageNo;
    }

    public String getColor() {
      return color;
    }

    public void setColor(String color) {
      this.color = color;
    }

    public float getFontSizePt() {
      return fontSizePt;
    }

    public void setFontSizePt(float fontSizePt) {
      this.fontSizePt = fontSizePt;
    }
  }


}
