/*
 * Declares one contract for turning a table of contents and a loaded PDF document into an InfoNode
 * of extracted sections.
 */
package com.lornenia.pdfbox.section;

import com.lornenia.models.TableOfContents;
import com.lornenia.munchbot.ingestion.models.information.InfoNode;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.text.UnsupportedDataTypeException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface SectionExtractionStrategy {
    /**
     * The extractImages flag asks the implementation to extract images as well; failures surface
     * as the listed checked exceptions.
     */
    public InfoNode extractSections(TableOfContents toc, HolmesPdfDocument doc, boolean extractImages) 
    		throws IOException, InterruptedException, GeneralSecurityException, UnsupportedDataTypeException;
}
