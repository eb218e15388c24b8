/*
 * Converts images between Base64 text, files and URLs and reads their pixel sizes, with ImageIO
 * doing the decoding and encoding and commons-codec Base64 handling the text. The methods that
 * write files return true or false and log failures instead of throwing. The size readers swallow
 * errors and return a 0x0 Size, so callers must treat 0x0 as an unreadable image. The methods
 * share no state.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.Drawing.Size;
import com.gallarel.common.XMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class ImageUtility {
	
	/** Base64 to Png File */
	public static boolean ConvertBase64ToPngFile(String base64Text, String imagePath){

		try
		{
			Base64 decoder = new Base64();
		
			File imgFile = new File(imagePath);	
			
			// An existing target is deleted first, and CreateFolder is called for the path only
			// when nothing is there yet.
			if(imgFile.exists()) {
				imgFile.delete();
			}else {
				FileSystemHelper.CreateFolder(imagePath,true);
			}
			
			// A data URI such as "data:image/png;base64,<payload>" keeps only the payload, while
			// text with more than one comma reaches the decoder unchanged.
			if(base64Text.toLowerCase().startsWith("data:image")) {
				String[] texts = base64Text.split(",");
				if(texts.length==2) base64Text = texts[1];
			}

			byte[] imgBytes = decoder.decode(base64Text);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(imgBytes));
			// ImageIO.read gives null when no reader recognises the bytes, and this line turns
			// that case into a logged false result.
			if(image==null) throw new Exception("Buffered Image is null");
			ImageIO.write(image, "png", imgFile);
		
			imgFile = null;
			decoder = null;
			
			return true;
		}
		catch(IOException e){
			LogManager.WriteLog("ImageUtility.ConvertBase64ToPngFile()", e);
			return false;
		}
		catch(Exception e){
			LogManager.WriteLog("ImageUtility.ConvertBase64ToPngFile()", e);		
			return false;
		}
	}
	
	/**
	 * Re-encodes whatever ImageIO can read as PNG, so a JPEG file comes back as PNG Base64 without
	 * a data URI prefix. Returns null for a missing path, a folder, a read failure or an image
	 * ImageIO cannot decode.
	 */
	public static String ConvertPngFileToBase64(String imagePath) {
		BufferedImage buffImage = null;
		ByteArrayOutputStream byteOutStream = null;

		try {
			File f = new File(imagePath);
			if(!f.exists() || !f.isFile()) throw new Exception("Could not find image file " + imagePath);
			
			String image = null;
			
			buffImage  = ImageIO.read(f);
			if(buffImage  != null) {
				 byteOutStream = new ByteArrayOutputStream();
				 ImageIO.write(buffImage, "png", byteOutStream);
				 byte[] data = byteOutStream.toByteArray();
				 image = Base64.encodeBase64String(data);
				 
				 byteOutStream.close();
				 byteOutStream = null;
			}
			return image;
		}
		catch(IOException e){
			LogManager.WriteLog("ImageUtility.ConvertPngFileToBase64()", e);
			return null;
		}
		catch(Exception e){
			LogManager.WriteLog("ImageUtility.ConvertPngFileToBase64()", e);
			return null;
		}
		finally {
			
			if(byteOutStream!=null) {
				try {
					byteOutStream.close();				
				}catch(Exception e) {}
			}
			
			byteOutStream = null;
		}
	}
	
	/** URL Image to Image Path ( common png ) */
	public static boolean CreateURLImage(String urlStr,String imagePath,String ext){

		try{
			// Stripping dots lets ".jpg" and "jpg" both name ImageIO's "jpg" format, and an empty
			// result falls back to png.
			ext = ext.replace(".", "");
			File imgFile = new File(imagePath);

			URL url = new URL(urlStr);
			BufferedImage img = ImageIO.read(url);
			int idx =  urlStr.lastIndexOf("&");
			if(idx >-1) {
				String tempURLStr = urlStr.substring(idx);
				if(tempURLStr.indexOf("resourceno=WEB_IMAGES/")==-1) {
					urlStr = urlStr.substring(0,idx);
				}
			}

			String tempExt = Utility.IsNullOrEmpty(ext) ? "png" : ext;
			// If the URL content could not be decoded, img is null and ImageIO.write throws, which
			// the second catch turns into false.
			ImageIO.write(img, tempExt, imgFile);
			return true;
		}
		catch(IOException e){
			LogManager.WriteLog("ImageUtility.CreateURLImage()", e);
			return false;
		}
		catch(Exception e){
			LogManager.WriteLog("ImageUtility.CreateURLImage()", e);		
			return false;
		}
	}
	
	public static Size getImageSize(String imagePath) {
		// The path is taken relative to XMatrix.PATH_REPORTPATH. A missing file, a failed read or
		// a null image all give 0x0, because the resulting NullPointerException is swallowed.
		String filename =  XMatrix.PATH_REPORTPATH + File.separator + imagePath;
		if(!FileSystemHelper.FileExists(filename)) return new Size(0.0,0.0);
		
		try{
			BufferedImage bimg = ImageIO.read(new File(filename));
		    return new Size(bimg.getWidth(),bimg.getHeight());
		}catch (Exception ex) { }
		
		return new Size(0.0,0.0);
	}
	
	
	public static Size getImageSize(File imageFile) {
		try{
			BufferedImage bimg = ImageIO.read(imageFile);
			return new Size(bimg.getWidth(),bimg.getHeight());
		}catch (Exception ex) { }
		
		return new Size(0.0,0.0);
	}
	
	public static Size getImageSizeFormBase64(String base64Text) {
		
		try{
			
			Base64 decoder = new Base64();

			int idxOf = base64Text.toLowerCase().indexOf("data:image");
			if(idxOf >=0) {
				// skip the data URI header up to the comma
				int idxOfComma = base64Text.indexOf(",", idxOf);
				// Without a comma after the marker, only the 10 characters of "data:image" are cut
				// off and the rest is decoded as it is.
				base64Text = idxOfComma >= 0 ? base64Text.substring(idxOfComma+1) : base64Text.substring(idxOf+10);
			}
			byte[] imgBytes = decoder.decode(base64Text);
			
			BufferedImage awtImage = ImageIO.read(new ByteArrayInputStream(imgBytes));
			decoder = null;
			imgBytes = null;
			return new Size(awtImage.getWidth(),awtImage.getHeight());
		}catch (Exception ex) {}
	
		return new Size(0.0,0.0);
	}
	
	/**
	 * Returns a bare extension from the text after the last dot, kept only if it contains one of
	 * six known extensions and png otherwise. For example "photo.jpeg" gives "jpeg", while
	 * "photo.webp" or a path with no dot gives "png". Matching is case-sensitive, so "photo.JPG"
	 * also gives "png".
	 */
	public static String getExtByPath(String path) {
		String ext = "png";
		
		int idx =  path.lastIndexOf(".");
		if(idx>-1) {
			ext = path.substring(idx);
		}
		
		boolean extExist = false;
		if( ext.indexOf(".png")>-1) 	extExist = true;
		if( ext.indexOf(".jpg")>-1) 	extExist = true;
		if( ext.indexOf(".jpeg")>-1) 	extExist = true;
		if( ext.indexOf(".gif")>-1) 	extExist = true;
		if( ext.indexOf(".bmp")>-1) 	extExist = true;
		if( ext.indexOf(".tiff")>-1) 	extExist = true;
		
		if(!extExist) {
			ext = ".png";
		}
		ext = ext.replace(".", "");
		return ext;
	}
}
