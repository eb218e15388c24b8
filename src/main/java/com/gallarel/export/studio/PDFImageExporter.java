/*
 * Renders one image file into a new single-page PDF with PDFBox, scaled to fit a 570x750 box and
 * drawn 20 units from the left edge. CreateFile clears or prepares the output path, picks an image
 * object by file extension, draws it and saves. Failures are logged and reported as false, and the
 * document is closed in finally.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.FileSystemHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDCcitt;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class PDFImageExporter extends ImageExporter 
{
	//PDF를 추출한다.
	@Override
	public boolean CreateFile(String imagePath, String outPath, String templatePath)throws Exception 
	{
		PDDocument doc = null;
		try
		{
			LogManager.WriteLog("PDFImageExporter.CreateFIle(START) " + "ImagePath=" + imagePath + ", outPath=" + outPath + ", templatePath=" + templatePath);
			
			//파일을 삭제한다.
			File f = new File(outPath);
			if(f.exists())	f.delete();
			else 			FileSystemHelper.CreateFolder(outPath,true);
			
			f = new File(imagePath);
			if(!f.exists() || f.isDirectory())	throw new Exception("Could not find image file.");
			
			doc = new PDDocument();
			PDPage page = new PDPage();
			doc.addPage( page );

			PDXObjectImage ximage = null;
			// Only ".jpg" is embedded as JPEG data and ".tif" or ".tiff" as CCITT. Every other
			// extension, including ".jpeg", is decoded through ImageIO into a pixel map.
			if (imagePath.toLowerCase().endsWith(".jpg")) 
			{
				ximage = new PDJpeg(doc, new FileInputStream(imagePath));
			} 
			else if (imagePath.toLowerCase().endsWith(".tif") || imagePath.toLowerCase().endsWith(".tiff")) 
			{
				ximage = new PDCcitt(doc, new RandomAccessFile(new File(imagePath), "r"));
			} 
			else 
			{
				BufferedImage awtImage = ImageIO.read(new File(imagePath));
				ximage = new PDPixelMap(doc, awtImage);
			}
			
			PDPageContentStream contentStream = new PDPageContentStream(doc,page);
		
			double scale = 1.0;
			double maxWidth = 570.0;
			double maxHeight = 750.0;
			double imageWidth = ximage.getWidth();
			double imageHeight = ximage.getHeight();
			
			// Width is fitted first, then height on the already scaled size, which keeps the
			// aspect ratio: 1140x2000 becomes 570x1000 and then 427.5x750.
			if(maxWidth<imageWidth) 
			{ 
				scale = maxWidth / imageWidth; imageWidth = imageWidth * scale; imageHeight = imageHeight * scale;  
			}
			if(maxHeight<imageHeight) 
			{ 
				scale = maxHeight / imageHeight; imageWidth = imageWidth * scale; imageHeight = imageHeight * scale; 
			}
			
			// PDF y grows upward from the bottom, so y = 770 - height puts the image top at 770
			// for any size. A 300x200 image is drawn at y 570 and a 750-high image at y 20, and
			// the int casts drop fractions.
			double y = 750- imageHeight + 20;
			contentStream.drawXObject( ximage, 20, (int)y, (int)imageWidth,(int)imageHeight);
			contentStream.close();
			doc.save(outPath);
			return true;
		}
		catch(Exception ex) 
		{
			LogManager.WriteLog("CreateFile.CreateFile()", ex);
			return false;
		}
		finally 
		{
			if(doc!=null) doc.close();
		}
	}
}
