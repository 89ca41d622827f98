/*
 * Picks the strategy that builds a bookmark tree from table-of-contents lines grouped by page key,
 * handing the pages and current TOC rule to the matching rule class and returning its root node.
 */
package com.lornenia.pdfbox.toc.bookmark.rules;

import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper;
import com.lornenia.pdfbox.toc.rules.TocRules;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * List of rules to create a bookmarks hierarchy based on a particular criteria
 */
public enum  BookmarkHierarchyRules {
    CONSISTENT_INDENTATION,
    DECREASING_FONT_WEIGHT,
    CHANGING_FONT_STYLE;
    /**
     * Each constant has its own case, so the result is whatever that rule class returns.
     */
    public PdfBookmark applyRule(LinkedHashMap<Integer, List<HolmesPdfLineStripper.LineWithTextPositions>> tocPages, TocRules currentTocRule) {
        PdfBookmark rootNode = null;
        switch(this){
            case CONSISTENT_INDENTATION:
                rootNode = ConsistentIndentationRule.getTOCBookmarkNode(tocPages,currentTocRule);
                break;

            case CHANGING_FONT_STYLE:
                rootNode = ChangingFontStyleRule.getTOCBookmarkNode(tocPages,currentTocRule);
                break;

            // No break is needed because this is the final case.
            case DECREASING_FONT_WEIGHT:
                rootNode = DecreasingFontWeightRule.getTOCBookmarkNode(tocPages,currentTocRule);
        }
        return rootNode;
    }
}
