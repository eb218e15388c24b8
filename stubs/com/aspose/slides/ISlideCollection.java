/*
 * Stand-in for com.aspose.slides.ISlideCollection of the commercial slide renderer (Aspose.Slides),
 * which is not served here: the slides of a stand-in Presentation, drawn by Apache POI 3.13.
 */
package com.aspose.slides;

public interface ISlideCollection {

	int size();

	/**
	 * The slide at the 0-based index.
	 */
	ISlide get_Item(int index);
}
