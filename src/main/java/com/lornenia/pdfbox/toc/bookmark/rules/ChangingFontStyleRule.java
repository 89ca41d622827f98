/*
 * Turns the lines of table-of-contents pages into a bookmark tree, using the font style of each
 * entry's middle glyph to decide nesting. Two parallel stacks hold the open path from the root:
 * the bookmarks, and the glyph lists that produced them. The root is paired with a null sentinel
 * that halts the popping loops. Lines that satisfy the given TocRules become bookmarks, and
 * depending on the rule, a preceding non-matching line may be merged into a title. containsStyle
 * scans the stack to decide whether a new entry returns to an earlier level or opens a deeper one.
 */
package com.lornenia.pdfbox.toc.bookmark.rules;

import com.lornenia.models.PdfBookmark;
import com.lornenia.pdfbox.text.HolmesPdfLineStripper.LineWithTextPositions;
import com.lornenia.pdfbox.toc.bookmark.PdfBookmarksExtractor;
import com.lornenia.pdfbox.toc.rules.TocRules;
import com.lornenia.pdfbox.utils.PdfUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.util.TextUtils;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangingFontStyleRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangingFontStyleRule.class);

    public static PdfBookmark getTOCBookmarkNode(LinkedHashMap<Integer, List<LineWithTextPositions>> tocPages, TocRules currentTocRule) {
        // Creating a root node , this will act as the parent of all other bookmarks
        PdfBookmark rootNode = new PdfBookmark(PdfBookmarksExtractor.ROOT_NODE_TITLE, PdfBookmarksExtractor.ROOT_NODE_PAGE);
        if (tocPages.size() > 0) {
            //Using two different stack to hold values for different nodes
            Stack<PdfBookmark> bookmarkStack = new Stack<>();
            Stack<List<TextPosition>> textPositionStack = new Stack<>();
            //Pushing root node in the bookmarkStack and null in textPositionStack
            bookmarkStack.push(rootNode);
            textPositionStack.push(null);
            // True while the line just handled became a bookmark; the next line then never merges
            // with it, since that line is already an entry.
            boolean lineInserted = false;
            //Iterating  different lines of the index
            for (Map.Entry<Integer, List<LineWithTextPositions>> contentsEntry : tocPages.entrySet()) {
                List<LineWithTextPositions> contentsPageLines = contentsEntry.getValue();
                if(contentsPageLines == null){
                    continue;
                }
                for (int lineIndex = 0; lineIndex < contentsPageLines.size(); lineIndex++) {
                    LineWithTextPositions currentLine = contentsPageLines.get(lineIndex);
                    String line = currentLine.getLine().trim();
                    // PDFBox's TextPosition.getY measures down from the top of the page, so a Y
                    // above half the height below means the line begins in the lower half.
                    List<TextPosition> textPositions = currentLine.getTextPositions();


                    /**
                     * if current line is line 0, 1 or 3 of the page and starts below
                     * half of the page height it is ignored * */
                    if (((lineIndex == 0) || (lineIndex == 1) || (lineIndex == 3)) && textPositions.get(0).getY() > textPositions.get(0).getPageHeight() / 2) {
                        //resetting the lineInserted after processing the previous line
                        lineInserted = false;
                    }
                    /* Checking if a line satisfies current rule*/
                    else if (currentTocRule.followsRule(line)) {
                        String heading = currentTocRule.getHeading(line);
                        int pageNo = currentTocRule.getHeadingPageNo(line);


                        // An empty heading or a non-positive page number from the rule means the
                        // line is not an entry.
                        if (TextUtils.isEmpty(heading) || pageNo <= 0) {
                            /*Resetting line inserted*/
                            lineInserted = false;
                        } else {
                            //If a line is already inserted then no need to merge.
                            if (!lineInserted && rootNode.hasChildren() && lineIndex > 0 && contentsPageLines.get(lineIndex - 1).getLine().trim().length() > 0) {
                                LineWithTextPositions prevLine = contentsPageLines.get(lineIndex - 1);
                                // A non-empty previous line that was not itself an entry is a
                                // wrapped fragment. For number-first entries, it continues the
                                // last bookmark's title and is appended when its first glyph
                                // matches that bookmark's middle-glyph style. For text-first
                                // entries, it is the start of the current title and is prepended
                                // when its middle glyph matches the current line's second glyph.
                                switch (currentTocRule) {
                                    case LINES_STARTING_WITH_NO_AND_ENDING_WITH_TEXT:
                                        PdfBookmark prevBookmark = bookmarkStack.peek();
                                        TextPosition prevTextPosition = textPositionStack.peek().get(textPositionStack.peek().size() / 2);
                                        if (PdfUtils.isSameFontStyle(prevLine.getTextPositions().get(0), prevTextPosition)) {
                                            String newHeading = prevBookmark.getHeading() + " " + prevLine.getLine().trim();
                                            prevBookmark.setHeading(newHeading);
                                        }
                                        break;
                                    case LINES_STARTING_WITH_TEXT_AND_ENDING_WITH_NO:
                                        TextPosition prevLineMiddle = prevLine.getTextPositions().get(prevLine.getTextPositions().size() / 2);
                                        if (PdfUtils.isSameFontStyle(prevLineMiddle, textPositions.get(1))) {

                                            heading = prevLine.getLine().trim() + " " + heading;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                            }

                            //Creating new bookmark and inserting in the tree depending upon the font-style
                            PdfBookmark currentBookmark = new PdfBookmark(heading,
                                    pageNo);
                            // The first entry always goes under the root, whatever its style.
                            if (rootNode.hasChildren() == false) {
                                rootNode.addChild(currentBookmark);

                                bookmarkStack.push(currentBookmark);
                                textPositionStack.push(textPositions);
                            } else {
                                // An entry in the same style as the top of the stack is a sibling,
                                // so that entry is popped and the new one attaches to its parent.
                                while(textPositionStack.peek()!=null&&PdfUtils.isSameFontStyle(textPositions.get(textPositions.size()/2), textPositionStack.peek().get(textPositionStack.peek().size()/2))){
                                    bookmarkStack.pop();
                                    textPositionStack.pop();
                                }
                                // If the style appears further down the stack, the entry returns
                                // to that earlier level: the stack is popped down to and including
                                // the matching entry, and the new one attaches to its parent. With
                                // styles A, B, B, A, the second B pops the first B and joins A1,
                                // and the final A pops B2 and A1 and joins the root.
                                if(containsStyle(textPositionStack, textPositions.get(textPositions.size()/2))){
                                    while(PdfUtils.isSameFontStyle(textPositions.get(textPositions.size() / 2), textPositionStack.peek().get(textPositionStack.peek().size()/2)) == false){
                                        bookmarkStack.pop();
                                        textPositionStack.pop();
                                    }
                                    bookmarkStack.pop();
                                    textPositionStack.pop();
                                    bookmarkStack.peek().addChild(currentBookmark);
                                    bookmarkStack.push(currentBookmark);
                                    textPositionStack.push(textPositions);
                                }else{
                                    // A style not on the stack opens a deeper level under the
                                    // current top.
                                    bookmarkStack.peek().addChild(currentBookmark);
                                    bookmarkStack.push(currentBookmark);
                                    textPositionStack.push(textPositions);
                                }
                            }
                            /*Setting lineInserted to be True to handle multi line entried*/
                            lineInserted = true;
                        }
                    } else {
                        //If line does not follow current toc-rule, reset the linesInserted
                        lineInserted = false;
                    }
                }
            }
        } else {
            LOGGER.debug("Couldn't find any bookmarks/table of contents inside the document");

        }

        return rootNode;
    }

    /**
     * Returns false when only the root sentinel remains. Otherwise, it compares the middle glyph
     * of every stacked list except the null sentinel with the given glyph.
     */
    private static boolean containsStyle(Stack<List<TextPosition>> textPositionStack, TextPosition t1) {
        if(textPositionStack.isEmpty()||textPositionStack.peek()==null){
            return false;
        }
        for(List<TextPosition> stackItem: textPositionStack){
            if(stackItem!=null){
                TextPosition t2 = stackItem.get(stackItem.size()/2);
                if(PdfUtils.isSameFontStyle(t2, t1)){
                    return true;
                }
            }
        }
        return false;
    }
}
