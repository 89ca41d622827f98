package com.lornenia.pdfbox.text;

/**
 * Thrown when a data type is asked of a stripper that does not give it.
 */
public class UnsupportedDataTypeException extends Exception {

	public UnsupportedDataTypeException(String message) {
		super(message);
	}
}
