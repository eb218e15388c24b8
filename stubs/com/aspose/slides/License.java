/*
 * Stand-in for com.aspose.slides.License of the commercial slide renderer (Aspose.Slides), which is
 * not served here. No licence can be applied: setLicense always refuses, so ppt/aspose/
 * ConvertPptToImg logs the refusal and converts without a licence. The rendering is done by
 * Apache POI 3.13 behind the stand-in Presentation.
 */
package com.aspose.slides;

import java.io.InputStream;

public class License {

	public License() {
	}

	/**
	 * Always refuses; the stream, if any, is closed.
	 */
	public void setLicense(InputStream stream) throws Exception {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		// Always throws; Aspose applies a valid licence.
		throw new Exception("No Aspose.Slides licence is applied: the slide renderer is a stand-in drawing with Apache POI");
	}
}
