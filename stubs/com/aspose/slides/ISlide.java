/*
 * Stand-in for com.aspose.slides.ISlide of the commercial slide renderer (Aspose.Slides), which is
 * not served here: one slide of a stand-in Presentation, drawn by Apache POI 3.13.
 */
package com.aspose.slides;

import java.awt.image.BufferedImage;

public interface ISlide {

	/**
	 * The slide drawn into an RGB image of the page size (in points) times the scales.
	 */
	BufferedImage getThumbnail(float scaleX, float scaleY);
}
