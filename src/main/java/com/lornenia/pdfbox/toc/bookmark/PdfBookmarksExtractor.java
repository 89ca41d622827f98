package com.lornenia.pdfbox.toc.bookmark;

import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Interface to be implemented by all classes extracting pdf bookmarks. Also defines constants used by all the extractor
 * classes.
 */
public interface PdfBookmarksExtractor
{
	String ROOT_NODE_TITLE = "root";

	int ROOT_NODE_PAGE = 0;

	PdfBookmark getTOCBookmarkNode(PDDocument pdDocument) throws IOException,
			UnsupportedDataTypeException;

	boolean isClickable();

	boolean isGenerated();
}
