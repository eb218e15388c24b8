/*
 * Stand-in for com.aspose.slides.Presentation of the commercial slide renderer (Aspose.Slides),
 * which is not served here. It hands the rendering on to Apache POI 3.13: XMLSlideShow for .pptx
 * (a zip package), HSLFSlideShow (poi-scratchpad) for .ppt; each slide is drawn with POI's own
 * renderer (XSLF drawing needs jaxb-runtime at run time), so the fidelity is POI's.
 */
package com.aspose.slides;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

public class Presentation {

	private SlideShow<?, ?> mSlideShow;

	/**
	 * Opens the .pptx or .ppt file (told apart by the zip signature at its start).
	 */
	public Presentation(String path) throws IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(path));
		try {
			stream.mark(4);
			boolean zip = stream.read() == 'P' && stream.read() == 'K';
			stream.reset();
			// Only .pptx or .ppt are read here; Aspose also opens other formats such as .odp.
			mSlideShow = zip ? new XMLSlideShow(stream) : new HSLFSlideShow(stream);
		} finally {
			stream.close();
		}
	}

	public ISlideCollection getSlides() {
		final List<? extends Slide<?, ?>> slides = mSlideShow.getSlides();
		final Dimension pageSize = mSlideShow.getPageSize();
		return new ISlideCollection() {
			public int size() {
				return slides.size();
			}

			public ISlide get_Item(int index) {
				final Slide<?, ?> slide = slides.get(index);
				return new ISlide() {
					public BufferedImage getThumbnail(float scaleX, float scaleY) {
						int width = Math.max(1, Math.round(pageSize.width * scaleX));
						int height = Math.max(1, Math.round(pageSize.height * scaleY));
						BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						Graphics2D graphics = image.createGraphics();
						try {
							graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
							graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
							graphics.setPaint(Color.WHITE);
							graphics.fillRect(0, 0, width, height);
							graphics.scale(scaleX, scaleY);
							slide.draw(graphics);
						} finally {
							graphics.dispose();
						}
						return image;
					}
				};
			}
		};
	}

	/**
	 * Releases the slide show held since the file was opened.
	 */
	public void dispose() {
		// Only drops the reference, unlike Aspose's dispose, which releases resources.
		mSlideShow = null;
	}
}
