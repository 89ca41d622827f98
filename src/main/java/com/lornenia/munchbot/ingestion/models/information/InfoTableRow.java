/*
 * Holds one table row as a list of cells, which stays null until setCells is called.
 */
package com.lornenia.munchbot.ingestion.models.information;

import java.util.List;

public class InfoTableRow {

  private List<InfoTableRowCell> cells;

  public List<InfoTableRowCell> getCells() {
    return cells;
  }

  public void setCells(List<InfoTableRowCell> cells) {
    this.cells = cells;
  }
}
