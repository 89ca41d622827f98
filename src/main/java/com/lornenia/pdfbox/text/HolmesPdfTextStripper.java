package com.lornenia.pdfbox.text;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Search and/or retrieve text from an area on a PDF page.
 * </p>
 */
public class HolmesPdfTextStripper extends PDFTextStripper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(HolmesPdfTextStripper.class);
	
	private PDFTextStripperByArea textStripperByArea;
	
	/**
	 * Static, so shared by every instance; resetValues reapplies it after each search.
	 */
	private static boolean SORT_BY_POSITION = false;
	
	/**
	 * Constructor
	 */
	public HolmesPdfTextStripper() throws IOException	{
		textStripperByArea = new PDFTextStripperByArea();
		setSortByPosition(SORT_BY_POSITION);
	}
	
	private boolean startOfLine = true;
	/**
	 * searchText rejects text of this length or more, measured before trimming.
	 */
	private static final int SEARCH_TEXT_MAX_LENGTH = 200;
	private boolean isSearchText = false;
	private String searchText;
	private List<TextPosition> searchTextPositions;
	private String penUltimateLine = "";
	private String antePenUltimateLine = "";
	private List<TextPosition> lastLineTextPos;
	private boolean searchMatchFound = false; 
	
	/**
	 * The PDFTextStripperByArea added to this stripper will allow for the
	 * interface to the Area functions of the text stripper.  
	 * 
	 * @param regionName
	 * @param rect
	 * @param page
	 * @throws IOException
	 */
	public String getTextByArea(String regionName, Rectangle2D rect, PDPage page) throws IOException{
		textStripperByArea.addRegion(regionName, rect);
		textStripperByArea.extractRegions(page);
		String text = textStripperByArea.getTextForRegion(regionName).trim();
		// The region is removed after reading so later calls do not extract it again.
		textStripperByArea.removeRegion(regionName);
		return text;
	}

	public String getText(PDDocument document, int startPage, int endPage) throws IOException {
		// Clears leftover search state before the new page range is set.
		resetValues();
		setStartPage(startPage);
	    setEndPage(endPage);
	    return getText(document);
	}
	
	@Override
	protected void startPage(PDPage page) throws IOException {
		// The first chunk written on each page or line is the only one tested against the search
		// text.
		startOfLine = true;
		super.startPage(page);
	}
	
	@Override
	protected void writeLineSeparator() throws IOException {
		startOfLine = true;
		super.writeLineSeparator();
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		//No need for processing if a search match has been found
		if (isSearchText && searchMatchFound) {
			return;
		}
		if (startOfLine && isSearchText) {
			String matchText = text.trim().toLowerCase();
			// Matches when the chunk equals the search text or is its prefix, e.g. search "total
			// due" matches a line beginning "Total".
			if (matchText.length() > 0 && 
					(searchText.equals(matchText) || searchText.startsWith(matchText))) {
				 // Only this chunk's positions are kept, not those for the rest of the search
				 // text.
				 searchTextPositions = textPositions;
				 searchMatchFound = true;
				 return;
			} else {
				// The rest of this line is not tested.
				startOfLine = false;
			}
		}
		super.writeString(text, textPositions);
	}
	
	/**
	 * Search, and return, the text positions of the target text
	 *
	 * @param document The document to search.
	 * @param text The text to search for.
	 * @param pageNo The page to search on; all pages if not positive.
	 *
	 * @throws IOException If there is an error during search text operation.
	 */
	public List<TextPosition> searchText(PDDocument document, String text, int pageNo) throws IOException {
		List<TextPosition> searchPosition = null;
		if (text.length() < SEARCH_TEXT_MAX_LENGTH) {
			// Sets the inherited document field; resetValues clears it afterwards.
			this.document = document;
			searchText = text.trim().toLowerCase();
			isSearchText = true;
			
			// Otherwise the current page range stays; resetValues leaves it at all pages.
			if (pageNo > 0) {
				setStartPage(pageNo);
				setEndPage(pageNo);
			}

			performSearch();
			
			if (!CollectionUtils.isEmpty(searchTextPositions)) {
				// Copied before resetValues nulls the field; null is returned when nothing matched
				// or the text was too long.
				searchPosition = new ArrayList<TextPosition>(searchTextPositions);
			}
			resetValues();
		} else {
			LOGGER.error("Text too long. Exiting .. ");
		}
		return searchPosition;
	}
	
	public void resetValues() {
		super.setSortByPosition(SORT_BY_POSITION);
		isSearchText = false;
		setStartPage(1);
	    setEndPage(Integer.MAX_VALUE);
	    searchText = null;
	    document = null;
	    searchTextPositions = null;
	    lastLineTextPos = null;
		penUltimateLine = "";
		antePenUltimateLine = "";
		searchMatchFound = false;
	}
	
	private void performSearch() throws IOException {
		// Output is discarded; only the search side effects matter
		Writer outputStream = new Writer() {
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
			}
			
			@Override
			public void flush() throws IOException {
			}
			
			@Override
			public void close() throws IOException {
			}
		};
	    
	    writeText(document, outputStream);
	}
	
	private boolean matchSearchText(String text) {
		text = text.toLowerCase();
		if (text.contains(searchText)) {
			return true;
		}
		String[] searchTextWords = searchText.split("\\s+");
		if (searchTextWords.length > 5) {
			StringBuilder searchTextPrefix = new StringBuilder();
			int middle = (searchTextWords.length / 2) - 1;
			for (int i = 0; i < middle; i++) {
				if (searchTextPrefix.length() > 0) {
					searchTextPrefix.append(" ");
				}
				searchTextPrefix.append(searchTextWords[i]);
			}
			for (; middle < searchTextWords.length; middle++) {
				searchTextPrefix.append(" ");
				searchTextPrefix.append(searchTextWords[middle -1]);
				if (text.endsWith(searchTextPrefix.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	public void isSearch(boolean isSearchText) {
		// Enabling this requires searchText to be set, since writeString compares against it.
		this.isSearchText = isSearchText;
	}
}
