package com.lornenia.image;

import com.google.api.services.vision.v1.model.EntityAnnotation;

import java.util.List;

/**
 * The text read from one image: the first annotation is its whole text, then one for each word.
 */
public record ImageText(List<EntityAnnotation> textAnnotations) {
}
