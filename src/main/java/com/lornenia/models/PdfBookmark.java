/*
 * Models one node of a bookmark tree: a heading, a page number, an optional list of child
 * bookmarks and a resolved flag set by callers. The children list stays null until addChild or
 * setChildren supplies one, so readers check for null or empty first. getAllChildren flattens the
 * subtree depth-first, and getHeight measures it recursively.
 */
package com.lornenia.models;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class PdfBookmark {

  PreProcessingObject p;
  private String heading;
  private int pageNo;
  private List<PdfBookmark> children;
  private boolean resolved;

  public PdfBookmark(String heading, int pageNo) {
    this.heading = heading;
    this.pageNo = pageNo;
  }

  public String getHeading() {
    return heading;
  }

  public void setHeading(String heading) {
    this.heading = heading;
  }

  public int getPageNo() {
    return pageNo;
  }

  public List<PdfBookmark> getDirectChildren() {
    return children;
  }

  public List<PdfBookmark> getAllChildren() {
    return getAllChildren(children);
  }

  /**
   * Each child is followed at once by its own descendants, so for children B and C where B has
   * child D, the result is B, D, C.
   */
  private List<PdfBookmark> getAllChildren(List<PdfBookmark> children) {
    List<PdfBookmark> allChildren = new ArrayList<>();
    if (children == null) {
      return allChildren;
    }
    for (PdfBookmark directChild : children) {
      allChildren.add(directChild);
      if (directChild.hasChildren()) {
        allChildren.addAll(getAllChildren(directChild.getDirectChildren()));
      }
    }
    return allChildren;
  }

  public void setChildren(List<PdfBookmark> children) {
    this.children = children;
  }

  /**
   * Creates the list on first add; otherwise appends to whatever list setChildren stored.
   */
  public void addChild(PdfBookmark pdfBookmark) {
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(pdfBookmark);
  }

  public boolean hasChildren() {
    return !CollectionUtils.isEmpty(children);
  }

  public boolean isResolved() {
    return resolved;
  }

  public void setResolved(boolean resolved) {
    this.resolved = resolved;
  }

  /**
   * A leaf returns 0 and each level adds one, so a node whose child has a child returns 2.
   */
  public int getHeight() {
    if (!hasChildren()) {
      return 0;
    }
    int maxDepth = 0;
    for (PdfBookmark child : getDirectChildren()) {
      maxDepth = Math.max(maxDepth, child.getHeight());
    }
    return maxDepth + 1;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    String newLine = System.getProperty("line.separator");

    result.append(this.getClass().getName() + " Object {" + newLine);
    result.append(" Heading: " + heading + newLine + " ,");
    result.append(" Page Number: " + pageNo + newLine + " ,");
    if (hasChildren()) {
      result.append(" Children: " + children.toString() + newLine);
    }
    result.append("}");
    return result.toString();
  }
}
