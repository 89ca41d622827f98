/*
 * Extracts only the text lying between a start boundary and an end boundary, compared trimmed and
 * lower-cased. Writing begins when a non-blank string opens a line on the start page and equals,
 * or is a prefix of, the start text. It stops when such a string on the end page matches the end
 * text the same way; neither boundary string is written. setStartText must be called before
 * extraction.
 */
package com.lornenia.pdfbox.section;

import java.io.IOException;

import org.apache.http.util.TextUtils;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;

public class BoundaryTextStripper extends PDFTextStripper {

    private String startText;
    private String endText;
    private boolean shouldWriteText = false;
    private boolean startOfLine = true;

    public BoundaryTextStripper() throws IOException {
    }

    /**
     * Keeps the default sort order regardless of callers.
     */
    @Override
    public void setSortByPosition(boolean newSortByPosition) {
        //requests to change the sort order are ignored
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        startOfLine = true;
        super.startPage(page);
    }

    @Override
    protected void writeLineSeparator() throws IOException {
        // Line separators are dropped while outside the boundaries, and every separator marks the
        // next string as a line start.
        startOfLine = true;
        if (shouldWriteText) {
        super.writeLineSeparator();
        }
    }

    @Override
    protected void writeString(String text) throws IOException {
        int pageNo = getCurrentPageNo();
        // Only a string that opens a line can match a boundary, so text repeated mid-line does not
        // toggle output.
        String matchText = text.trim().toLowerCase();
        if (shouldWriteText) {
            if (startOfLine
                    && !TextUtils.isEmpty(endText)
                    && pageNo == getEndPage()
                    && !matchText.isEmpty()
                    && (endText.equals(matchText) || endText.startsWith(matchText))) {
                shouldWriteText = false;
            return;
            }
            super.writeString(text);
        } else {
            if (startOfLine
                    && pageNo == getStartPage()
                    && !matchText.isEmpty()
                    && (startText.equals(matchText) || startText.startsWith(matchText))) {
                shouldWriteText = true;
            }
        }
        startOfLine = false;
    }

    public void setStartText(String startText) {
        this.startText = startText.trim().toLowerCase();
    }

    public void setEndText(String endText) {
        this.endText = endText.trim().toLowerCase();
    }
}
