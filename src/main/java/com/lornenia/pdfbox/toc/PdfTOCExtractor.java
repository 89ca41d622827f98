package com.lornenia.pdfbox.toc;

import com.lornenia.models.PreProcessingObject;
import com.lornenia.models.TableOfContents;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Interface to be implemented by all classes extracting indexing. Provides method for extracting the indexing data for
 * the given PDF.
 */
public interface PdfTOCExtractor
{
	TableOfContents getTableOfContents(PDDocument pdDocument,
			PreProcessingObject preProcessingObject) throws IOException,
			UnsupportedDataTypeException;
}
