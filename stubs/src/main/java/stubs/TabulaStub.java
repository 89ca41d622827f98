/*
 * Stand-in for the tabula command that PdfTablesExtractor runs:
 *   java -jar stubs.jar FILE --pages all|START-END -r -f JSON [-s PASSWORD]
 * It hands the extraction to the tabula library (spreadsheet, that is lattice, extraction of ruled tables) and prints
 * "JSON Start", then on one line a JSON array of tables:
 *   {"pageNumber", "rectangle": {"x", "y", "width", "height"}, "rows": [{"cells": [{"text", "colspan"}]}]}
 * with the rectangle in PDF points from the page's top left, and colspan the number of columns a cell covers.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDDocument;

import technology.tabula.Cell;
import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Table;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

public class TabulaStub {

  public static void main(String[] args) throws Exception {
    String file = args[0];
    String pages = "all";
    String password = "";
    for (int i = 1; i < args.length - 1; i++) {
      if (args[i].equals("--pages")) {
        pages = args[i + 1];
      } else if (args[i].equals("-s")) {
        password = args[i + 1];
      }
    }
    JsonArray tables = new JsonArray();
    try (PDDocument document = PDDocument.load(new File(file), password);
        ObjectExtractor extractor = new ObjectExtractor(document)) {
      int first = 1;
      int last = document.getNumberOfPages();
      if (!pages.equals("all")) {
        String[] range = pages.split("-");
        first = Integer.parseInt(range[0]);
        last = Integer.parseInt(range[range.length - 1]);
      }
      PageIterator pageIterator = extractor.extract();
      while (pageIterator.hasNext()) {
        Page page = pageIterator.next();
        if (page.getPageNumber() < first || page.getPageNumber() > last) {
          continue;
        }
        for (Table table : new SpreadsheetExtractionAlgorithm().extract(page)) {
          tables.add(toJson(table, page.getPageNumber()));
        }
      }
    }
    System.out.println("JSON Start");
    System.out.println(tables);
  }

  private static JsonObject toJson(Table table, int pageNumber) {
    // The columns of the table start at the left edges of its cells
    TreeSet<Integer> columnStarts = new TreeSet<>();
    for (List<RectangularTextContainer> row : table.getRows()) {
      for (RectangularTextContainer cell : row) {
        if (cell instanceof Cell) {
          columnStarts.add(Math.round(cell.getLeft()));
        }
      }
    }
    JsonArray rows = new JsonArray();
    for (List<RectangularTextContainer> row : table.getRows()) {
      JsonArray cells = new JsonArray();
      for (RectangularTextContainer cell : row) {
        if (!(cell instanceof Cell)) {
          continue; // a place covered by a merged cell
        }
        JsonObject cellJson = new JsonObject();
        cellJson.addProperty("text", cell.getText().replace('\r', ' ').trim());
        cellJson.addProperty("colspan",
            columnStarts.subSet(Math.round(cell.getLeft()), Math.round(cell.getRight())).size());
        cells.add(cellJson);
      }
      JsonObject rowJson = new JsonObject();
      rowJson.add("cells", cells);
      rows.add(rowJson);
    }
    JsonObject rectangle = new JsonObject();
    rectangle.addProperty("x", table.getLeft());
    rectangle.addProperty("y", table.getTop());
    rectangle.addProperty("width", table.getWidth());
    rectangle.addProperty("height", table.getHeight());
    JsonObject tableJson = new JsonObject();
    tableJson.addProperty("pageNumber", pageNumber);
    tableJson.add("rectangle", rectangle);
    tableJson.add("rows", rows);
    return tableJson;
  }
}
