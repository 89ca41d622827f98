/*
 * Holds a paragraph's text, fixed at construction, together with its font and colour runs, whose
 * indexes point into that text, plus its end position, sequence number and metadata.
 */
package com.lornenia.munchbot.ingestion.models.information;

import com.lornenia.munchbot.ingestion.models.ColorOffset;
import com.lornenia.munchbot.ingestion.models.FontOffset;

import java.util.List;
import java.util.Map;

/**
 * A paragraph of text, with the font and colour runs of its text.
 */
public class InfoParagraph {

  private String text;
  /**
   * Stays 0 until setEndY is called.
   */
  private float endY;
  /**
   * An Integer, so it is null until a sequence number is set.
   */
  private Integer sequenceNo;
  private Map<String, String> metadata;
  /**
   * Both offset lists stay null until set, so callers must check before iterating.
   */
  private List<FontOffset> fontOffsets;
  private List<ColorOffset> colorOffsets;

  public InfoParagraph(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public float getEndY() {
    return endY;
  }

  public void setEndY(float endY) {
    this.endY = endY;
  }

  public Integer getSequenceNo() {
    return sequenceNo;
  }

  public void setSequenceNo(Integer sequenceNo) {
    this.sequenceNo = sequenceNo;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String, String> metadata) {
    this.metadata = metadata;
  }

  public List<FontOffset> getFontOffsets() {
    return fontOffsets;
  }

  public void setFontOffsets(List<FontOffset> fontOffsets) {
    this.fontOffsets = fontOffsets;
  }

  public List<ColorOffset> getColorOffsets() {
    return colorOffsets;
  }

  public void setColorOffsets(List<ColorOffset> colorOffsets) {
    this.colorOffsets = colorOffsets;
  }
}
