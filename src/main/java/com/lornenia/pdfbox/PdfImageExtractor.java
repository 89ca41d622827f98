/*
 * Walks each page's content stream with PDFBox, writes every drawn image XObject to a PNG in a
 * per-call folder, and records where it sits on the page as an InfoSectionImage whose path joins
 * the configured URL with the same relative file name. The getImages overloads reset the shared
 * lists, title folder and counters, then drive processPage page by page, while processOperator
 * fills images and imagePaths in step as each image is drawn. When text extraction is on, the
 * collected paths go to the image text extractor in one batch and each result is attached to the
 * image at the same index. Calls on one instance must not overlap, since each call replaces the
 * shared lists and counters.
 */
package com.lornenia.pdfbox;

import com.lornenia.image.ImageExtractor;
import com.lornenia.image.ImageText;
import com.lornenia.image.ImageTextExtractor;
import com.lornenia.munchbot.ingestion.models.information.ImageWordElement;
import com.lornenia.munchbot.ingestion.models.information.InfoSectionImage;
import com.lornenia.munchbot.ingestion.models.pdf.HolmesPdfDocument;
import com.lornenia.pdfbox.utils.PdfUtils;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Vertex;
import com.google.common.collect.ImmutableList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts images from a PDF document.
 */
public class PdfImageExtractor extends PDFStreamEngine implements ImageExtractor<HolmesPdfDocument> {
    /**
     * Content stream operator that paints a named XObject; processOperator intercepts it and hands
     * every other operator to the engine.
     */
    private static final String INVOKE_OPERATOR = "Do";
    /**
     * Subfolder used both under the upload folder on disk and under the public URL.
     */
    private static final String FOLDER = "pdf-images";
    /**
     * Filesystem root for written images and the base URL that replaces it in stored paths; both
     * are read from the properties file in the constructor.
     */
    private String apacheUploadFolder;
    private String apacheUrl;
    private static final String BASE_PATH = System.getProperty("user.home");
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfImageExtractor.class);
    public static final String APACHE_URL = "apacheUrl";
    public static final String UPLOAD_FOLDER = "apacheUploadFolder";

    /**
     * Parallel lists: entry i of images describes the PNG at imagePaths entry i, an order the text
     * matching in getImages relies on.
     */
    private List<InfoSectionImage> images;
    private List<Path> imagePaths;
    /**
     * Set per getImages call: pdfTitle names the output folder, pageCounter is the 1-based page
     * being processed, and imageCounter numbers images within that page from 1.
     */
    private String pdfTitle;
    private int pageCounter;
    private int imageCounter;
    private ImageTextExtractor imageTextExtractor;
    private boolean extractImageText;

    /**
     * Registers the graphics state operators so the current transformation matrix is tracked when
     * Do runs, and builds the Vision-backed text extractor only when requested. A configuration
     * load failure is rethrown as IOException, so construction fails when the properties file
     * cannot be read.
     */
    public PdfImageExtractor(boolean extractImageText) throws IOException, GeneralSecurityException {
        addOperator(new Concatenate());
        addOperator(new DrawObject());
        addOperator(new SetGraphicsStateParameters());
        addOperator(new Save());
        addOperator(new Restore());
        addOperator(new SetMatrix());
        this.extractImageText = extractImageText;
        if (extractImageText) {
            imageTextExtractor = new ImageTextExtractor(ImageTextExtractor.getVisionService());
        }
        Configuration config = null;
        try {
            config = new PropertiesConfiguration(PdfUtils.PROPERTIES_FILE);

            this.apacheUrl = (String) config.getProperty(APACHE_URL);
            this.apacheUploadFolder = (String) config.getProperty(UPLOAD_FOLDER);
        } catch (ConfigurationException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @param operator The operation to perform.
     * @param operands The list of arguments.
     *
     * @throws IOException If there is an error processing the operation.
     */
    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        String operation = operator.getName();
        if (INVOKE_OPERATOR.equals(operation)) {
            try {
                // The Do operator's single operand is the resource name of the XObject to draw.
                COSName objectName = (COSName) operands.get(0);
                PDXObject xObject = getResources().getXObject(objectName);
                if (xObject instanceof PDImageXObject) {
                    // Incremented before naming the file, so the second image on page 3 becomes
                    // 3-2.png.
                    imageCounter++;

                    // The folder is the upload folder, then pdf-images, then pdfTitle; mkdirs
                    // creates missing parents and does nothing harmful when the folder already
                    // exists.
                    File file = new File(apacheUploadFolder, FOLDER + File.separator + pdfTitle);
                    file.mkdirs();

                    File imageFile = new File(file, pageCounter + "-" + imageCounter + ".png");
                    BufferedImage img = ((PDImageXObject) xObject).getImage();

                    ImageIO.write(img, "png", imageFile);
                    // Added right after the PNG is written so imagePaths and images keep matching
                    // indexes.
                    imagePaths.add(imageFile.toPath());
                    PDImageXObject image = (PDImageXObject) xObject;

                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    LOGGER.debug("*******************************************************************");
                    LOGGER.debug("Found image [" + objectName.getName() + "]");

                    // At Do time the CTM maps the unit square onto the page, so its scale factors
                    // give the displayed width and height and its translation the lower-left
                    // corner, all in user space units.
                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    float imageXScale = ctmNew.getScalingFactorX();
                    float imageYScale = ctmNew.getScalingFactorY();

                    InfoSectionImage infoSectionImage = new InfoSectionImage();
                    infoSectionImage.setHeight(imageYScale);
                    infoSectionImage.setWidth(imageXScale);
                    infoSectionImage.setxCoordinate(ctmNew.getTranslateX());
                    infoSectionImage.setyCoordinate(ctmNew.getTranslateY());
                    infoSectionImage.setPageNoInParentDoc(pageCounter);
                    // Same relative name as the file written above, rooted at the public URL
                    // instead of the upload folder; apacheUrl is joined directly, so it needs a
                    // trailing separator.
                    infoSectionImage.setPath(apacheUrl + FOLDER + File.separator + pdfTitle + File.separator + pageCounter +
                            "-" + imageCounter + ".png");
                    images.add(infoSectionImage);

                    LOGGER.debug("position in PDF = " + ctmNew.getTranslateX() + ", " + ctmNew.getTranslateY() + " in user space units");
                    LOGGER.debug("raw image size  = " + imageWidth + ", " + imageHeight + " in pixels");
                    LOGGER.debug("displayed size  = " + imageXScale + ", " + imageYScale + " in user space units");
                    // 72 user space units = 1 inch at 72 dpi
                    imageXScale /= 72;
                    imageYScale /= 72;
                    LOGGER.debug("displayed size  = " + imageXScale + ", " + imageYScale + " in inches at 72 dpi rendering");
                    // For example, a displayed width of 144 units is 2 inches and then 50.8 mm.
                    imageXScale *= 25.4;
                    imageYScale *= 25.4;
                    LOGGER.debug("displayed size  = " + imageXScale + ", " + imageYScale + " in millimeters at 72 dpi rendering");
                } else if (xObject instanceof PDFormXObject) {
                    PDFormXObject form = (PDFormXObject) xObject;
                    // Forms are processed recursively so images nested inside them are found, with
                    // the form's matrix applied to the graphics state.
                    showForm(form);
                }
            }
            catch (MissingImageReaderException e) {
                // Images without an available reader are skipped.
            }
        } else {
            // Other operators go to the registered handlers so save, restore and matrix changes
            // keep the CTM correct for later images.
            super.processOperator(operator, operands);
        }
    }

    public List<InfoSectionImage> getImages(PDDocument document) throws IOException {
        // Covers the whole document, pages 1 to the page count.
        return this.getImages(document, 1, document.getNumberOfPages());
    }

    public List<InfoSectionImage> getImages(PDDocument document, int startPage, int endPage)
            throws IOException {
        // Fresh lists per call keep results of an earlier call out; the returned list is this
        // field itself.
        images = new ArrayList<>();
        imagePaths = new ArrayList<>();

        String title = "";
        if (document.getDocumentInformation().getTitle() != null) {
            title = document.getDocumentInformation().getTitle();
        }
        // Non-alphanumerics become underscores and a nanoTime suffix makes the folder unique per
        // call, so title Q3 Menu gives Q3_Menu_ plus the timestamp; with no title the name starts
        // with an underscore.
        pdfTitle = title.replaceAll("[^a-zA-Z0-9]", "_") + "_" +  System.nanoTime();
        // endPage is clamped to the page count first.
        endPage = Math.min(endPage, document.getNumberOfPages());
        // Any remaining invalid range, such as 0 to 0 or a start beyond the end, falls back to the
        // full document.
        if (startPage > endPage || endPage < 0 || startPage < 1) {
            startPage = 1;
            endPage = document.getNumberOfPages();
        }
        pageCounter = startPage;

        // i is the 0-based index for getPage, while pageCounter carries the 1-based number used in
        // file names and page fields.
        for (int i = startPage - 1; i < endPage; i++) {
            LOGGER.debug("Processing page: " + pageCounter);
            // Reset per page, so image numbering restarts at 1 on each page.
            imageCounter = 0;
            PDPage currentPage = document.getPage(i);
            processPage(currentPage);
            pageCounter++;
        }

        if (extractImageText) {
            // One batched call for all written images; result i is paired with image i, which
            // holds only if detectText keeps input order and length.
            ImmutableList<ImageText> textData = imageTextExtractor.detectText(imagePaths);
            for (int i = 0; i < textData.size(); i++) {
                setImageTextData(images.get(i), textData.get(i));
            }
        }

        return images;
    }

    /**
     * Copies OCR annotations onto the image: the description of annotation 0 becomes the image
     * text, and every annotation, including the first, becomes a word element with its confidence
     * and a bounding box.
     */
    private void setImageTextData(InfoSectionImage image, ImageText imageTextData) {
        List<ImageWordElement> wordElements = new ArrayList<>();
        // The list is attached before it is filled, so the image sees every element added below.
        image.setWordElements(wordElements);
        for (int i = 0; i < imageTextData.textAnnotations().size(); i++) {
            EntityAnnotation annotation = imageTextData.textAnnotations().get(i);
            if (i == 0) {
                image.setText(annotation.getDescription());
            }
            ImageWordElement wordElement = new ImageWordElement();
            wordElement.setWord(annotation.getDescription());
            wordElement.setConfidence(annotation.getConfidence());
            List<Vertex> vertices = annotation.getBoundingPoly().getVertices();
            // The box starts at the first vertex and widens over the rest, with top taking the
            // largest Y and bottom the smallest; vertices (10,5), (40,5), (40,20), (10,20) give
            // left 10, right 40, bottom 5, top 20.
            wordElement.setBoxLeft(vertices.get(0).getX());
            wordElement.setBoxRight(vertices.get(0).getX());
            wordElement.setBoxTop(vertices.get(0).getY());
            wordElement.setBoxBottom(vertices.get(0).getY());
            for (int j = 1; j < vertices.size(); j++) {
                Vertex v = vertices.get(j);
                if (wordElement.getBoxBottom() > v.getY()) {
                    wordElement.setBoxBottom(v.getY());
                }
                if (wordElement.getBoxTop() < v.getY()) {
                    wordElement.setBoxTop(v.getY());
                }
                if (wordElement.getBoxLeft() > v.getX()) {
                    wordElement.setBoxLeft(v.getX());
                }
                if (wordElement.getBoxRight() < v.getX()) {
                    wordElement.setBoxRight(v.getX());
                }
            }
            wordElements.add(wordElement);
        }
    }

    @Override
    public List<InfoSectionImage> getImages(HolmesPdfDocument document) throws IOException {
        // 0 to 0 is outside the valid range, so the PDDocument overload processes every page.
        return getImages(document, 0, 0);
    }

    @Override
    public List<InfoSectionImage> getImages(HolmesPdfDocument document, int startPage, int endPage) throws IOException {
        // The PDDocument is closed once extraction returns, after all images are already written
        // to files.
        try (PDDocument pdf = PdfUtils.getDocument(document)) {
            return getImages(pdf, startPage, endPage);
        }
    }
}
