/*
 * Finds the table-of-contents pages of a PDF and builds a bookmark tree from their text.
 * getTOCPages tries each TOC rule named in the semicolon-separated "tocRules" property, in that
 * order, and stops at the first one that finds at least one page. It remembers that rule and the
 * lowest and highest page numbers found. getTOCBookmarkNode calls getTOCPages itself, then runs
 * every rule named in "bookmarkHierarchyRules" on those pages with the remembered rule and keeps
 * the tallest tree.
 */
package com.lornenia.pdfbox.toc.bookmark;

import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;
import com.lornenia.pdfbox.toc.bookmark.rules.BookmarkHierarchyRules;
import com.lornenia.pdfbox.toc.rules.TocRules;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class extracting non-clickable bookmarks from the text of the PDF's TOC pages.
 */
public class NonClickableBookmarksExtractor implements PdfBookmarksExtractor
{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(NonClickableBookmarksExtractor.class);
	/**
	 * Lowest and highest page keys from the last successful getTOCPages call; both stay 0 on a new
	 * instance if no rule ever matches.
	 */
	private int startPage, endPage;

	/**
	 * Each name must match a TocRules constant exactly, or valueOf in getTOCPages throws
	 * IllegalArgumentException.
	 */
	private String[] tocRules = PdfUtils.getProperty("tocRules").split(";");

	/**
	 * Set only when a rule matches, so it stays null if none has, and that null is handed to the
	 * hierarchy rules.
	 */
	private TocRules currentRule;
	private String[] bookmarkHierarchyRules = PdfUtils.getProperty(
			"bookmarkHierarchyRules").split(";");
	
	public NonClickableBookmarksExtractor() throws IOException {
		
	}
	public LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> getTOCPages(
			PDDocument pdDocument) throws IOException,
			UnsupportedDataTypeException
	{

		// If no rule matches, the last rule's result is returned, which may be null or empty; with
		// no rules configured it stays null.
		LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> contentsPageNoVsLinesMap = null;
		for (String rule : tocRules)
		{
			TocRules tocRule = TocRules.valueOf(rule);
			contentsPageNoVsLinesMap = tocRule.applyRule(pdDocument);

			// A rule counts only if it finds at least one page. For example, keys {3, 4, 5} give
			// startPage 3 and endPage 5.
			if (contentsPageNoVsLinesMap != null
					&& contentsPageNoVsLinesMap.keySet().size() > 0)
			{
				currentRule = tocRule;
				Set<Integer> pages = contentsPageNoVsLinesMap.keySet();
				startPage = Collections.min(pages);
				endPage = Collections.max(pages);
				break;
			}

		}
		return contentsPageNoVsLinesMap;
	}

	@Override
    public PdfBookmark getTOCBookmarkNode(PDDocument pdDoc) throws IOException
	{
		// This default root is returned unchanged if no hierarchy rule yields a taller tree or
		// page extraction fails.
		PdfBookmark rootNode = new PdfBookmark(ROOT_NODE_TITLE, ROOT_NODE_PAGE);

		try
		{
			LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> tocPages = getTOCPages(pdDoc);

			for (String hierarchyRule : bookmarkHierarchyRules)
			{
				BookmarkHierarchyRules bookmarkHierarchyRule = BookmarkHierarchyRules
						.valueOf(hierarchyRule);
				PdfBookmark bookmarkNode = bookmarkHierarchyRule.applyRule(
						tocPages, currentRule);

				// The comparison is strict, so on equal heights the earlier rule's tree is kept.
				if (bookmarkNode != null
						&& bookmarkNode.getHeight() > rootNode.getHeight())
				{
					rootNode = bookmarkNode;
				}

			}
		}
		catch (UnsupportedDataTypeException e)
		{

			// The exception is logged and not rethrown, so the caller still gets a root node.
			LOGGER.error(e.getMessage(), e);

		}

		return rootNode;
	}

	@Override
    public boolean isClickable()
	{
		return false;
	}

	@Override
    public boolean isGenerated()
	{
		return true;
	}

	public int getStartPage()
	{
		return startPage;
	}

	public void setStartPage(int startPage)
	{
		this.startPage = startPage;
	}

	public int getEndPage()
	{
		return endPage;
	}

	public void setEndPage(int endPage)
	{
		this.endPage = endPage;
	}

	/**
	 * Loads a PDF from a remote stream and prints each bookmark's heading and page number,
	 * visiting parents before their children.
	 */
	public static void main(String[] args) throws Exception
	{
		NonClickableBookmarksExtractor nonClickableBookmarksExtractor = new NonClickableBookmarksExtractor();
		String bUrl = "http://www.whirlpool.com/digitalassets/WRL767SIAM/Use%20and%20Care_EN.pdf";
		String url = "https://docs.example/bitstream/handle/10024/110354/thesis.pdf?sequence=1";
		String url1 = "http://www.drjava.org/docs/quickstart.pdf";
		String url2 = "http://support.wacom.com.hk/manuals/IntuosProUsersManual.pdf";
		String url3 = "https://www.humanscale.com/userfiles/file/SwitchMouseUserManual_0213.pdf";
		String url4 = "https://www.jcperreault.com/_data_/fiche/343.pdf";
		String url5 = "https://www.ceskapojistovna.cz/documents/10262/49998/General-Insurance-Conditions.pdf";
		String url6 = "http://ceur-ws.org/Vol-813/ldow2011-paper12.pdf";
		PDDocument document = PDDocument.load(new URL(url6).openStream());
		PDDocument.load(new File("/home/user/test.1.pdf"));
		PdfBookmark rootNode = nonClickableBookmarksExtractor
				.getTOCBookmarkNode(document);
		PdfBookmarkIterator it = new PdfBookmarkIterator(rootNode);
		while (it.hasNext())
		{
			PdfBookmark bm = it.next();
			System.out.println(bm.getHeading() + "  ..........   "
					+ bm.getPageNo());
		}
	}

}
