/*
 * Fills one slide with named images and text for scripts. An image comes either as a base64 data
 * URL, first saved as a uniquely named PNG in the report folder's UPLOAD directory, or as a path
 * relative to the report folder that must resolve inside it and exist. Both routes end in
 * writeImage, which creates the slide image and sizes it from the file's pixel dimensions.
 */
package com.gallarel.script.ppt;

import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.ppt.Slide;
import com.gallarel.ppt.drawing.Image;
import com.gallarel.ppt.drawing.ShapeText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ScriptSlide {

	private Slide slide;

	public ScriptSlide(Slide slide) {
		this.slide = slide;
	}

	public synchronized void WriteImage(String controlName, String imageInfo, String fitType) throws Exception {

		String reportFolderPath = XMatrix.PATH_REPORTPATH + File.separatorChar;
		String imageFilePath = "";

		// 웹 에디터에서 삽입한 이미지에서 넘어온 base64 문자열일 경우.
		if (imageInfo.toLowerCase().startsWith("data:image")) {
			// base64 이미지를 파일로 저장할 png 파일 경로
			imageFilePath = reportFolderPath + File.separatorChar + "UPLOAD" + File.separatorChar
					+ Utility.getUniqueKey("IMG") + ".png";
			// base64 문자열을 PNG 이미지 파일로 저장.
			if (!ImageUtility.ConvertBase64ToPngFile(imageInfo, imageFilePath)) {
				throw new Exception("ImageUtility.ConvertBase64ToPngFile() return false");
			}

			// The data URL is passed along so the image keeps its base64 text; file-path images
			// pass an empty string instead.
			this.writeImage(controlName, imageFilePath, imageInfo, fitType);
		} // 파일 경로로부터 읽어들인 그림일 경우.
		else {
			imageFilePath = reportFolderPath + File.separatorChar + imageInfo;
			checkInReportFolder(imageFilePath);
			if (!FileSystemHelper.FileExists(imageFilePath)) {
				throw new IOException("File not found - Image File : " + imageFilePath);
			}

			this.writeImage(controlName, imageFilePath, "", fitType);
		}
	}

	/**
	 * Defaults the fit type to "width".
	 */
	public synchronized void WriteImage(String controlName, String imageInfo) throws Exception {
		this.WriteImage(controlName, imageInfo, "width");
	}

	private static void checkInReportFolder(String path) throws IOException {
		String base = new File(XMatrix.PATH_REPORTPATH + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside the report folder : " + path);
		}
	}

	private void writeImage(String controlName, String imageFilePath, String base64Str, String fitType)
			throws Exception {
		Image image = slide.createImage(imageFilePath);
		// The index is the slide's image count read after createImage has been called.
		image.setFileIndex(this.slide.getImages().size());

		image.setName(controlName);
		image.setFitType((fitType.toLowerCase()));

		image.setImageFile(new File(imageFilePath));
		if (!"".equals(base64Str))
			image.setImgBase64Str(base64Str);

		BufferedImage img = ImageIO.read(new File(imageFilePath));
		// Pixels become EMUs at 9525 each (96 DPI), so a 200-pixel-wide image gets a width of
		// 1,905,000.
		image.setWidth(img.getWidth() * 9525);
		image.setHeight(img.getHeight() * 9525);
	}

	public synchronized void WriteText(String controlName, String text) {
		ShapeText shapeText = slide.createText(text);
		shapeText.setName(controlName);
	}

}
