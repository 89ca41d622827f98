package com.lornenia.pdfbox.toc;

import com.lornenia.models.PreProcessingObject;
import com.lornenia.models.TableOfContents;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.toc.bookmark.ClickableBookmarksExtractor;
import com.lornenia.pdfbox.toc.bookmark.NonClickableBookmarksExtractor;
import com.lornenia.pdfbox.toc.bookmark.PdfBookmarksExtractor;
import com.lornenia.pdfbox.toc.bookmark.PreProcessBookmarkExtractor;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

/**
 * Basic TOC Extractor, identifies whether in the given PDF the TOC bookmarks are clickable or not, and extracts the
 * TOC bookmarks if available.
 */
public class BasicTocExtractor implements PdfTOCExtractor
{
	private PdfBookmarksExtractor bookmarksExtractor;

	/**
	 * Method to return a TableOfContents object, containing the indexing data for the pdf's TOC.
	 * 
	 * @param pdDocument
	 *            The PDDocument object for which indices have to be extracted.
	 * @param preProcessingObject
	 *            The existing BookmarkNode for the given PDF document.
	 * @return TableOfContents object containing the indices for the pdf
	 * @throws IOException
	 * @throws UnsupportedDataTypeException
	 */
	@Override
    public TableOfContents getTableOfContents(PDDocument pdDocument,
			PreProcessingObject preProcessingObject) throws IOException,
			UnsupportedDataTypeException
	{
		// The extractor is kept in a field and replaced on every call. The flags and page range
		// read below come from this call's choice.
		bookmarksExtractor = getBookmarksExtractor(pdDocument,preProcessingObject);

		TableOfContents tableOfContents = new TableOfContents();
		tableOfContents.setPdfBookmarkNode(bookmarksExtractor
				.getTOCBookmarkNode(pdDocument));
		// This must come after getTOCBookmarkNode. The clickable extractor only sets its generated
		// flag while building the node.
		tableOfContents.setClickable(bookmarksExtractor.isClickable());
		tableOfContents.setGenerated(bookmarksExtractor.isGenerated());

		// A PreProcessBookmarkExtractor matches neither branch, so no start or end page is set for
		// it.
		if (bookmarksExtractor instanceof NonClickableBookmarksExtractor)
		{
			tableOfContents
					.setStartPage(((NonClickableBookmarksExtractor) bookmarksExtractor)
							.getStartPage());
			tableOfContents
					.setEndPage(((NonClickableBookmarksExtractor) bookmarksExtractor)
							.getEndPage());
		}
		else if (bookmarksExtractor instanceof ClickableBookmarksExtractor)
		{
			tableOfContents
					.setStartPage(((ClickableBookmarksExtractor) bookmarksExtractor)
							.getStartPage());
			tableOfContents
					.setEndPage(((ClickableBookmarksExtractor) bookmarksExtractor)
							.getEndPage());
		}

		return tableOfContents;
	}

	/**
	 * Precedence: a supplied preprocessing object always wins, even over an outline. Next comes an
	 * outline with at least one top-level item. Otherwise the extractor falls back to the
	 * text-layout contents page.
	 */
	private PdfBookmarksExtractor getBookmarksExtractor(PDDocument pdDocument,
			PreProcessingObject preProcessingObject) throws IOException
	{
		PDDocumentOutline outline = pdDocument.getDocumentCatalog()
				.getDocumentOutline();
		if (preProcessingObject != null)
		{
			bookmarksExtractor = new PreProcessBookmarkExtractor();
			((PreProcessBookmarkExtractor) bookmarksExtractor)
					.setPreProcessingObject(preProcessingObject);
		}
		else if (outline != null && outline.getFirstChild() != null)
		{
			bookmarksExtractor = new ClickableBookmarksExtractor();
		}
		else
		{
			bookmarksExtractor = new NonClickableBookmarksExtractor();
		}

		return bookmarksExtractor;
	}
}
