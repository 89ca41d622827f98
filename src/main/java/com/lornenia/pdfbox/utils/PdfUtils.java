/*
 * Shared helpers for the PDF code: loading a document from whichever source a HolmesPdfDocument
 * holds, reading settings from a properties file that system properties override, finding the
 * first or last glyph that is not blank, comparing the font styles of glyphs, and resolving an
 * outline bookmark to its page destination. The settings file is read once, on the first
 * getProperty call, and kept in a static field that all callers share under the class lock.
 */
package com.lornenia.pdfbox.utils;

import com.lornenia.models.ClickablePdfBookmark;
import com.lornenia.models.PreProcessingObject.SingleLevelPreProcessingObject;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.TextPosition;

public class PdfUtils {

    public static final String PROPERTIES_FILE = "nutch-ingestion.properties";

    /**
     * Twenty numerals in order, so a numeral's index plus one is its value: "IV" sits at index 3.
     */
    public static final List<String> ROMAN_NUMERAL_ARRAY = Arrays.asList("I", "II", "III", "IV", "V", "VI", "VII",
            "VIII", "IX", "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX");

    /**
     * Sizes count as equal only when they differ by less than this: 12 and 12.4 match, 12 and 12.5
     * do not.
     */
    private static final float FONT_SIZE_TOLERANCE = 0.5f;

    private static PropertiesConfiguration properties;

    private PdfUtils() {
    }

    /**
     * Loads the PDF from its file, stream or URL, with its decryption password.
     */
    public static PDDocument getDocument(HolmesPdfDocument pdfDocument) throws IOException {
        // Never null: HolmesPdfDocument starts with "" and turns a null password into "".
        String password = pdfDocument.getDecryptionPassword();
        // Sources are tried in the order file, stream, URL; a document built from a URL has
        // neither of the others set, so it reaches the last branch.
        if (pdfDocument.getFile() != null) {
            return PDDocument.load(pdfDocument.getFile(), password);
        }
        // The stream source is replayed from its kept bytes, so one document can be loaded again;
        // the try block closes the opened stream once loading ends.
        try (InputStream is = pdfDocument.getInputStream() != null ? pdfDocument.getInputStream()
                : new URL(pdfDocument.getUrl()).openStream()) {
            return PDDocument.load(is, password);
        }
    }

    /**
     * Returns a setting of nutch-ingestion.properties; a system property of the same name takes its place.
     */
    public static synchronized String getProperty(String key) throws IOException {
        // If loading fails, the field stays null and the next call tries again.
        if (properties == null) {
            try {
                properties = new PropertiesConfiguration(PROPERTIES_FILE);
            } catch (ConfigurationException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        // A system property of the same name wins over the file, and with neither the result is
        // null; the tests set useGoogleVisionApi and visionApiUrl this way.
        return System.getProperty(key, properties.getString(key));
    }

    /**
     * Writes the other space characters (no-break space and the like) as a plain space, and trims the result.
     */
    public static String resolveSpaceCharacter(String text) {
        return text.replaceAll("[\\h\\u200B]", " ").trim();
    }

    /**
     * Skips glyphs that are only space characters, so a line's leading spaces never decide its
     * font; null when the list is empty or all blank.
     */
    public static TextPosition getFirstValidTP(List<TextPosition> textPositions) {
        for (TextPosition textPosition : textPositions) {
            if (!resolveSpaceCharacter(textPosition.getUnicode()).isEmpty()) {
                return textPosition;
            }
        }
        return null;
    }

    public static TextPosition getLastValidTP(List<TextPosition> textPositions) {
        for (int i = textPositions.size() - 1; i >= 0; i--) {
            if (!resolveSpaceCharacter(textPositions.get(i).getUnicode()).isEmpty()) {
                return textPositions.get(i);
            }
        }
        return null;
    }

    /**
     * Same font and the same size.
     */
    public static boolean isSameFontStyle(TextPosition tp1, TextPosition tp2) {
        // The font name must match exactly, so a bold and a regular cut of one family differ even
        // at the same size.
        return tp1.getFont().getName().equals(tp2.getFont().getName())
                && Math.abs(tp1.getFontSizeInPt() - tp2.getFontSizeInPt()) < FONT_SIZE_TOLERANCE;
    }

    /**
     * Nearly the same size, and both bold or both not bold.
     */
    public static boolean isSimilarFontStyle(TextPosition tp1, TextPosition tp2) {
        // Looser than isSameFontStyle: the font name may differ and the sizes may be up to 1 pt
        // apart, inclusive, so 11 and 12 match but 11 and 12.5 do not.
        return Math.abs(tp1.getFontSizeInPt() - tp2.getFontSizeInPt()) <= 1 && isBold(tp1.getFont()) == isBold(tp2.getFont());
    }

    private static boolean isBold(PDFont font) {
        // A font counts as bold when its name holds "bold" in any case, or when its descriptor
        // gives a weight of 600 or more; without a descriptor, only the name decides.
        return font.getName().toLowerCase().contains("bold")
                || (font.getFontDescriptor() != null && font.getFontDescriptor().getFontWeight() >= 600);
    }

    /**
     * The page destination of a bookmark of the outline, direct or named.
     */
    public static PDPageDestination getDestForBookmark(ClickablePdfBookmark bookmark, PDDocument document)
            throws IOException {
        PDDestination destination = ((PDOutlineItem) bookmark.getOutlineItem()).getDestination();
        // A named destination is looked up in the catalog's destinations name tree, giving null
        // when there is no names dictionary or no such tree.
        if (destination instanceof PDNamedDestination) {
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            PDDestinationNameTreeNode dests = names == null ? null : names.getDests();
            return dests == null ? null : dests.getValue(((PDNamedDestination) destination).getNamedDestination());
        }
        return destination instanceof PDPageDestination ? (PDPageDestination) destination : null;
    }

    /**
     * Whether the line is in the font and sizes recorded for a level from its sample heading.
     */
    public static boolean isSamelevelFont(SingleLevelPreProcessingObject levelObject, List<TextPosition> textPositions) {
        // False when the line has no visible glyph; otherwise the font name must equal the level's
        // and both the raw size and the point size must be within the tolerance.
        TextPosition first = getFirstValidTP(textPositions);
        return first != null && first.getFont().getName().equals(levelObject.getFontStyle())
                && Math.abs(first.getFontSize() - levelObject.getFontSize()) < FONT_SIZE_TOLERANCE
                && Math.abs(first.getFontSizeInPt() - levelObject.getFontSizePt()) < FONT_SIZE_TOLERANCE;
    }
}
