/*
 * Reads text from image files by sending their bytes to the Vision service's TEXT_DETECTION
 * feature and wrapping each answer in an ImageText. getVisionService builds the client from the
 * visionApiUrl property, and that client is handed to the constructor. detectText then makes one
 * batch call for the whole list of paths and keeps one result per response, in response order.
 */
package com.lornenia.image;

import com.lornenia.pdfbox.utils.PdfUtils;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the text of images through the Vision service at the visionApiUrl setting.
 */
public class ImageTextExtractor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImageTextExtractor.class);
  private static final String APPLICATION_NAME = "holmes-pdf";

  private final Vision vision;

  public ImageTextExtractor(Vision vision) {
    this.vision = vision;
  }

  /**
   * Builds a client with the default HTTP transport and JSON factory and no request initializer;
   * the root URL is read from the visionApiUrl property each time this runs.
   */
  public static Vision getVisionService() throws IOException, GeneralSecurityException {
    return new Vision.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(), null)
        .setRootUrl(PdfUtils.getProperty("visionApiUrl"))
        .setApplicationName(APPLICATION_NAME)
        .build();
  }

  /**
   * Sends one TEXT_DETECTION request for each image, in one batch; the answers come in the order of the paths.
   */
  public ImmutableList<ImageText> detectText(List<Path> paths) throws IOException {
    // An empty list returns at once, with no call to the service.
    if (paths.isEmpty()) {
      return ImmutableList.of();
    }
    List<AnnotateImageRequest> requests = new ArrayList<>();
    for (Path path : paths) {
      // Each file is read whole into memory and encoded into the request; a file that can't be
      // read throws IOException before anything is sent.
      requests.add(new AnnotateImageRequest()
          .setImage(new Image().encodeContent(Files.readAllBytes(path)))
          .setFeatures(ImmutableList.of(new Feature().setType("TEXT_DETECTION"))));
    }
    BatchAnnotateImagesResponse batchResponse = vision.images()
        .annotate(new BatchAnnotateImagesRequest().setRequests(requests)).execute();
    ImmutableList.Builder<ImageText> output = ImmutableList.builder();
    for (AnnotateImageResponse response : batchResponse.getResponses()) {
      // A failed image is only logged and still gets an ImageText below, so the output stays one
      // entry per response.
      if (response.getError() != null) {
        LOGGER.error("Text detection failed: " + response.getError().getMessage());
      }
      // Null annotations become an empty list, so ImageText never receives null from here.
      output.add(new ImageText(response.getTextAnnotations() == null
          ? Collections.emptyList() : response.getTextAnnotations()));
    }
    return output.build();
  }
}
