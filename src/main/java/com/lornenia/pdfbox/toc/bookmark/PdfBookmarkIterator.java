/*
 * Walks a bookmark tree in pre-order, starting at the given node, using a stack of child
 * iterators. Each visited node with children pushes an iterator over its direct children, and
 * hasNext pops iterators that are used up.
 */
package com.lornenia.pdfbox.toc.bookmark;

import com.lornenia.models.PdfBookmark;

import java.util.Iterator;
import java.util.Stack;

public class PdfBookmarkIterator implements Iterator<PdfBookmark>
{

	private PdfBookmark startingItem, currentItem;
	private Stack<Iterator> itrStack;
	private int currentDepth = 0, index = 0;

	public PdfBookmarkIterator(PdfBookmark startingNode)
	{
		this.startingItem = startingNode;
		itrStack = new Stack<>();
	}

	public PdfBookmarkIterator(PdfBookmark startingItem,
			PdfBookmark currentItem)
	{
		this.startingItem = startingItem;
		itrStack = new Stack<>();
		// Advances until the current item is the given node, compared by reference; if that node
		// is never reached, the iterator ends up exhausted.
		while (hasNext() && this.currentItem != currentItem)
		{
			next();
		}
	}

	@Override
    public boolean hasNext()
	{
		// Calling hasNext before each next is required, since next reads the top iterator without
		// first popping used-up ones.
		return (startingItem != null)
				&& (currentItem == null || isNextAvailable());
	}

	@Override
    public PdfBookmark next()
	{
		// The depth is taken before this node's children are pushed, so the start node is at depth
		// 0 and its children at 1.
		currentDepth = itrStack.size();
		if (currentItem == null)
		{
			currentItem = startingItem;
		}
		else
		{
			Iterator currItr = itrStack.peek();
			currentItem = (PdfBookmark) currItr.next();
		}
		if (currentItem.hasChildren())
		{
			itrStack.push(currentItem.getDirectChildren().iterator());
		}
		index++;
		return currentItem;
	}

	private boolean isNextAvailable()
	{
		while (!itrStack.isEmpty())
		{
			if (itrStack.peek().hasNext())
			{
				return true;
			}
			else
			{
				itrStack.pop();
			}
		}

		return false;
	}

	public int getCurrentDepth()
	{
		return currentDepth;
	}

	public int getIndex()
	{
		return index;
	}

}
