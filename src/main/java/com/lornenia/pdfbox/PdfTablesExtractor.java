/*
 * Runs the Tabula command-line jar in a separate Java process to detect tables in a PDF and turns
 * its JSON output into InfoSectionTable objects. getTables first makes sure the PDF is a file on
 * disk, copying a stream or URL source to a temporary file, then builds the command with the page
 * range and optional password. callTabula reads the process output for the JSON line, and
 * getTablesFromJson maps tables, rows and cells; when no JSON is found an empty list is returned.
 */
package com.lornenia.pdfbox;

import com.lornenia.munchbot.ingestion.models.information.InfoSectionTable;
import com.lornenia.munchbot.ingestion.models.information.InfoTableRow;
import com.lornenia.munchbot.ingestion.models.information.InfoTableRowCell;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfTablesExtractor {

	/**
	 * The jar path comes from the TABULA_JAR_LOCATION environment variable, falling back to the
	 * system property of the same name when the variable is unset or empty.
	 */
	public PdfTablesExtractor() {
		JAR_LOCATION = System.getenv("TABULA_JAR_LOCATION");
		if (JAR_LOCATION == null || JAR_LOCATION.isEmpty()) {
			//get from system some path
			LOGGER.debug("Getting from system property");
			JAR_LOCATION = System.getProperty("TABULA_JAR_LOCATION");
		}
		
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(PdfTablesExtractor.class);

	/**
	 * Built from JAVA_HOME when the object is created; the process is started with this path.
	 */
	private final String JAVA_EXECUTABLE = System.getenv("JAVA_HOME") + "/bin/java";

	private String JAR_LOCATION;

	private ObjectMapper mapper = new ObjectMapper();

	public List<InfoSectionTable> getTables(HolmesPdfDocument pdfDocument, int startPage, int endPage) throws IOException, InterruptedException {

		String file = getFilePath(pdfDocument);

		String pages = "all";

		// A range is used only when both ends are nonzero and ordered, so 2 and 5 give 2-5;
		// anything else, including the 0,0 from the short overload, scans all pages.
		if (startPage != 0 && endPage != 0 && endPage >= startPage) {
			pages = startPage + "-" + endPage;
		}

		// Two extra slots hold -s and the password when one is set; the nine base arguments fill
		// the start in both cases.
		String[] command = pdfDocument.getDecryptionPassword().length() > 0 ? new String[11] : new String[9];
		String[] baseCommand = new String[] { JAVA_EXECUTABLE, "-jar", JAR_LOCATION, file, "--pages", pages, "-r", "-f", "JSON" };
		System.arraycopy(baseCommand, 0, command, 0, 9);

		if (pdfDocument.getDecryptionPassword().length() > 0) {
			command[9] = "-s";
			command[10] = pdfDocument.getDecryptionPassword();
		}
		// Only the nine base arguments are logged, so the password in slots 9 and 10 stays out of
		// the log.
		LOGGER.debug("The command being built is " + Arrays.toString(baseCommand));

		JsonNode tabulaJson = callTabula(command);
		// A null file means getFilePath made a temporary copy, which can go once Tabula has
		// finished.
		if (pdfDocument.getFile() == null) {
			// the copy of a stream or URL is no longer needed
			new File(file).delete();
		}

		if (tabulaJson != null) {
			return getTablesFromJson(tabulaJson);
		} else {
			LOGGER.debug("No tables found OR Error occured while fetching tables");
			return Collections.emptyList();
		}

	}

	public List<InfoSectionTable> getTables(HolmesPdfDocument pdfDocument) throws IOException, InterruptedException {
		return getTables(pdfDocument, 0, 0);
	}
	
	private String getFilePath(HolmesPdfDocument pdfDocument) throws IOException {

		String file;

		// A stream takes precedence over a URL; the whole source is read into memory and written
		// to the temp file, which is also marked for deletion on exit.
		if (pdfDocument.getFile() == null) {
			//either url or stream
			File tempFile = File.createTempFile("pdf", ".pdf"); 
			tempFile.deleteOnExit(); 
			try (InputStream is = pdfDocument.getInputStream() != null ? pdfDocument.getInputStream() :
					new URL(pdfDocument.getUrl()).openStream();
					OutputStream out = new FileOutputStream(tempFile)) {
				byte[] bytes = IOUtils.toByteArray(is); //from stream or url 
				out.write(bytes); 
			}

			file = tempFile.getAbsolutePath();

		} else {
			file = pdfDocument.getFile().getAbsolutePath();
		}

		return file;
	}

	private JsonNode callTabula(String... command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		LOGGER.debug("The command being run from process builder is " + command);

		// Merging stderr into stdout lets one reader drain both, so the process cannot block on a
		// full error pipe.
		builder.redirectErrorStream(true);

		Process process = builder.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		String json = null;
		boolean jsonLineStarted = false;

		// Lines up to and including the one containing JSON Start are skipped; the next line is
		// taken as the whole JSON document and reading stops there.
		while ((line = in.readLine()) != null) {
			if (!jsonLineStarted) {
				if (line.contains("JSON Start")) {
					jsonLineStarted = true;
				}
				continue;
			} else {
				json = line;
				break;
			}
		}
		// read what the command still writes, so that it can end
		IOUtils.skip(in, Long.MAX_VALUE);
		in.close();

		JsonNode jsonStringNode = null;
		if (!StringUtils.isEmpty(json)) {
			jsonStringNode = mapper.readTree(json);

		}
		// Waits only after the output has been fully read, so the process is not left blocked on
		// its pipe.
		process.waitFor();

		return jsonStringNode;
	}

	private List<InfoSectionTable> getTablesFromJson(JsonNode jsonNode) {

		List<InfoSectionTable> tableList = new ArrayList<>();

		// The root is iterated as an array of tables, each with pageNumber, a rectangle, and rows
		// whose cells carry text and colspan.
		for (JsonNode tableJson : jsonNode) {
			InfoSectionTable table = new InfoSectionTable();
			table.setPageNoInParentDoc(tableJson.get("pageNumber").asInt());

			JsonNode rectangle = tableJson.get("rectangle");
			table.setRectangle(new InfoSectionTable.TableRectangle(rectangle.get("x").asDouble(), rectangle.get("y").asDouble(),
					rectangle.get("width").asDouble(), rectangle.get("height").asDouble()));

			List<InfoTableRow> tableRows = new ArrayList<>();
			JsonNode rows = tableJson.get("rows");

			for (JsonNode rowNode : rows) {
				InfoTableRow row = new InfoTableRow();
				List<InfoTableRowCell> rowCells = new ArrayList<>();
				JsonNode cells = rowNode.get("cells");

				for (JsonNode cell : cells) {
					InfoTableRowCell rowCell = new InfoTableRowCell();
					rowCell.setContent(cell.get("text").asText());
					rowCell.setColSpan(cell.get("colspan").asInt());
					rowCells.add(rowCell);
				}
				row.setCells(rowCells);
				tableRows.add(row);
			}

			table.setRows(tableRows);
			tableList.add(table);

		}

		return tableList;
	}
}
