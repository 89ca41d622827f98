/*
 * Builds a table-of-contents tree from a PDF's outline, turning each outline item and its
 * descendants into bookmarks with 1-based page numbers. The result is then checked against the
 * contents page that NonClickableBookmarksExtractor reads from the page text. If too few top-level
 * outline headings are found there in order, that text-based tree replaces the outline and the
 * generated flag is set. The fields startPage, endPage and generated are filled during
 * getTOCBookmarkNode, so the getters are meaningful only after that call.
 */
package com.lornenia.pdfbox.toc.bookmark;

import com.lornenia.models.ClickablePdfBookmark;
import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.utils.ApproximateStringMatcher;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Class extracting clickable bookmarks from the PDF Outline.
 */
public class ClickableBookmarksExtractor implements PdfBookmarksExtractor
{

	/**
	 * Stays 0 unless validation falls back to the text-based contents, which copies its page range
	 * here.
	 */
	private int startPage;
	private int endPage;
	// true when the outline failed validation and the bookmarks came from the printed contents page
	private boolean generated;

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

	@Override
    public PdfBookmark getTOCBookmarkNode(PDDocument pdDocument) throws IOException
	{
		PdfBookmark rootNode = new PdfBookmark(ROOT_NODE_TITLE, ROOT_NODE_PAGE);
		List<PdfBookmark> bookmarks = new ArrayList<>();
		PDDocumentOutline outline = pdDocument.getDocumentCatalog()
				.getDocumentOutline();

		// The document must have an outline, or this throws; BasicTocExtractor picks this class
		// only when the outline has a first child.
		PDOutlineItem current = outline.getFirstChild();

		while (current != null)
		{
			PdfBookmark bookmark = getCurrentBookmark(current, pdDocument);
			bookmarks.add(bookmark);
			current = current.getNextSibling();
		}
		// When validation fails, checkIfTocValid has already given rootNode the text-based
		// children, so the outline list is attached only on success.
		generated = !checkIfTocValid(pdDocument, bookmarks, rootNode);
		if (!generated)
			rootNode.setChildren(bookmarks);
		return rootNode;
	}

	private ClickablePdfBookmark<PDOutlineItem> getCurrentBookmark(
			PDOutlineItem item, PDDocument pdDocument)
	{

		int pageNo = getPageNoForBookmark(item, pdDocument);

		ClickablePdfBookmark<PDOutlineItem> bookmark = new ClickablePdfBookmark<>(
				item, item.getTitle(), pageNo);

		if (item.hasChildren())
		{
			List<PdfBookmark> childBookmarks = new ArrayList<>();
			// Recursion reaches every depth of the outline, and each child keeps its outline
			// order.
			for (PDOutlineItem child : item.children())
			{
				ClickablePdfBookmark<PDOutlineItem> childBookmark = getCurrentBookmark(
						child, pdDocument);
				childBookmarks.add(childBookmark);
			}
			bookmark.setChildren(childBookmarks);
		}
		return bookmark;
	}

	private int getPageNoForBookmark(PDOutlineItem item, PDDocument pdDocument)
	{
		int pageNo = 0;

		try
		{
			PDPage destPage = item.findDestinationPage(pdDocument);
			// Items with no resolvable page, or whose lookup throws, get page 0 instead of failing
			// the whole extraction.
			if (destPage == null)
				return 0;
			PDPageTree allPages = pdDocument.getDocumentCatalog().getPages();
			// indexOf is 0-based, so the first page becomes 1; a page not in the tree gives -1,
			// which becomes 0.
			pageNo = allPages.indexOf(destPage) + 1;
		}
		catch (IOException e)
		{
			return 0;
		}

		return pageNo;
	}

	/**
	 * Method to check whether the clickable bookmarks extracted from PDF outline are valid or not. The method basically
	 * extracts the text layout based TOC data and validates the top level clickable bookmarks against the generated
	 * toc bookmarks
	 * 
	 * @param pdDocument
	 * @param clickableBookmarks
	 * @return true if clickable Toc is valid otherwise false
	 * @throws IOException
	 */
	private boolean checkIfTocValid(PDDocument pdDocument,
			List<PdfBookmark> clickableBookmarks, PdfBookmark rootNode)
			throws IOException
	{
		NonClickableBookmarksExtractor nonClickableBookmarksExtractor = new NonClickableBookmarksExtractor();
		PdfBookmark nonClickableBookmarkNode = nonClickableBookmarksExtractor
				.getTOCBookmarkNode(pdDocument);

		// Validation runs only if a text contents page was found in roughly the first 12% of
		// pages. For 100 pages, a start of 11 is checked, while 12 skips the check and the outline
		// is accepted.
		if (nonClickableBookmarkNode.hasChildren()
				&& !(nonClickableBookmarksExtractor.getStartPage() >= 0.12 * pdDocument.getNumberOfPages()))
		{

			// previousBookmarkIndex makes each match lie after the last one, so headings must
			// appear in the same order in both trees.
			int previousBookmarkIndex = -1, validBookmarksCount = 0, currentBookmarkIndex;

			List<PdfBookmark> nonClickableBookmarks = nonClickableBookmarkNode
					.getAllChildren();
			for (PdfBookmark clickableBookmark : clickableBookmarks)
			{

				currentBookmarkIndex = checkIfBookmarkPresentInTOC(
						clickableBookmark, nonClickableBookmarks,
						previousBookmarkIndex);

				if (currentBookmarkIndex != -1)
				{
					previousBookmarkIndex = currentBookmarkIndex;
					validBookmarksCount++;
				}
				// With 7 top-level items, 7 / 2 = 3 matches suffice. With 1 item, max(1, 0)
				// requires one match. More than 10 matches pass regardless. An empty list never
				// enters the loop and falls back.
				if (validBookmarksCount >= Math.max(1, clickableBookmarks.size() / 2)
						|| validBookmarksCount > 10)
				{
					return true;
				}
			}
			this.startPage = nonClickableBookmarksExtractor.getStartPage();
			this.endPage = nonClickableBookmarksExtractor.getEndPage();

			// Only the text tree's direct children become the root's children.
			rootNode.setChildren(nonClickableBookmarkNode.getDirectChildren());
			return false;
		}

		return true;
	}

	/**
	 * Tries progressively looser tests, each scanning only entries after prevIndex: exact
	 * case-insensitive equality, then approximate matching, then containment with spaces removed.
	 * Returns -1 if no pass matches.
	 */
	private int checkIfBookmarkPresentInTOC(PdfBookmark clickableBookmark,
			List<PdfBookmark> nonClickableBookmarks, int prevIndex)
	{

		/*
		 * getTitle() can return strings in different cases, so we are to ignore case each time here.
		 */
		for (int j = prevIndex + 1; j < nonClickableBookmarks.size(); j++)
		{
			if (nonClickableBookmarks.get(j).getHeading().toLowerCase()
					.equals(clickableBookmark.getHeading().toLowerCase()))
			{
				return j;
			}

		}

		for (int j = prevIndex + 1; j < nonClickableBookmarks.size(); j++)
		{

			if (ApproximateStringMatcher.approxMatchStrings(
					nonClickableBookmarks.get(j).getHeading().toLowerCase(),
					clickableBookmark.getHeading().toLowerCase()))
			{
				return j;
			}

		}

		for (int j = prevIndex + 1; j < nonClickableBookmarks.size(); j++)
		{

			String clickableBookmarkHeading = PdfUtils
					.resolveSpaceCharacter(
							clickableBookmark.getHeading().toLowerCase())
					.replaceAll(" ", "");
			String nonclickableBookmarkHeading = PdfUtils
					.resolveSpaceCharacter(
							nonClickableBookmarks.get(j).getHeading()
									.toLowerCase()).replaceAll(" ", "");

			// The outline heading must contain the printed one. For example, "1. Introduction to
			// Setup" becomes "1.introductiontosetup", which contains "introduction".
			if (clickableBookmarkHeading.contains(nonclickableBookmarkHeading))
			{
				return j;
			}
		}
		return -1;
	}

	@Override
    public boolean isClickable()
	{
		// Before getTOCBookmarkNode runs, generated is false, so this reports true.
		return !generated;
	}

	@Override
    public boolean isGenerated()
	{
		return generated;
	}

	/**
	 * Loads a PDF from a remote URL and prints each heading and page in iterator order.
	 */
	public static void main(String[] args) throws Exception
	{

		String url = "https://shop.evry.com/pdf/86DF3BE0-159F-44C3-A959-FCFAA2B52EA9.pdf";
		String url1 = "https://www.chaffey.edu/its/Cisco_IP_Phone_7960-7940_UG.pdf";
		String url2 = "http://www.downloads.netgear.com/files/wnr854t_setup_manual.pdf";

		PdfBookmarksExtractor extractor = new ClickableBookmarksExtractor();
		PDDocument document = PDDocument.load(new URL(url2).openStream());
		PdfBookmark bookmark = extractor.getTOCBookmarkNode(document);
		PdfBookmarkIterator itr = new PdfBookmarkIterator(bookmark);
		while (itr.hasNext())
		{
			PdfBookmark itrBookmark = itr.next();
			System.out.println(itrBookmark.getHeading() + "  ..........   "
					+ itrBookmark.getPageNo());
		}
	}

}
