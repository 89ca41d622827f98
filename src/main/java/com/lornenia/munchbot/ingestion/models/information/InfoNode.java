/*
 * Models a document section as a tree node: children hold the subsections, and paragraphs, images
 * and tables hold the section's own content in the order it is added. The four lists start empty
 * and their getters return the live lists. Metadata and fontOffsets stay null until set.
 */
package com.lornenia.munchbot.ingestion.models.information;

import com.lornenia.munchbot.ingestion.models.FontOffset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A section of a document: its heading and level, its paragraphs, images, tables and child sections.
 */
public class InfoNode {

  private String heading;
  private int level;
  private String content;
  private Map<String, String> metadata;
  private List<FontOffset> fontOffsets;
  private List<InfoParagraph> paragraphs = new ArrayList<>();
  private List<InfoNode> children = new ArrayList<>();
  private List<InfoSectionImage> images = new ArrayList<>();
  private List<InfoSectionTable> tables = new ArrayList<>();

  public String getHeading() {
    return heading;
  }

  public void setHeading(String heading) {
    this.heading = heading;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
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

  public List<InfoParagraph> getParagraphs() {
    return paragraphs;
  }

  /**
   * Appends in the given order after any paragraphs already held; a null list throws
   * NullPointerException.
   */
  public void addParagraphs(List<InfoParagraph> paragraphs) {
    this.paragraphs.addAll(paragraphs);
  }

  public List<InfoNode> getChildren() {
    return children;
  }

  public List<InfoSectionImage> getImages() {
    return images;
  }

  public List<InfoSectionTable> getTables() {
    return tables;
  }

  /**
   * The three addSection overloads are picked by the argument's declared type, so each kind of
   * part goes to its own list.
   */
  public void addSection(InfoNode child) {
    children.add(child);
  }

  public void addSection(InfoSectionImage image) {
    images.add(image);
  }

  public void addSection(InfoSectionTable table) {
    tables.add(table);
  }
}
