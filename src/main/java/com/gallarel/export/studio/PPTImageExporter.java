/*
 * Builds a .pptx by copying a template archive entry by entry into a new zip at the output path.
 * The entry ending in image1.png is replaced by the raw bytes of the given image file, and the
 * entry ending in slide1.xml is rewritten by writeSlide. writeSlide applies the inherited
 * mVariables substitutions and a resized picture extent, and every other entry is copied
 * unchanged. The template zip and both output streams are closed again in finally.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.imageio.ImageIO;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class PPTImageExporter  extends ImageExporter 
{
	@Override
	public boolean CreateFile(String imagePath, String outputPath, String templatePath)throws Exception 
	{
		ZipFile templateZipFile = null;
		InputStream stream = null;
		ZipOutputStream zipStream = null;
		FileOutputStream outStream = null;
		 
		try
		{
			LogManager.WriteLog("PDFImageExporter.CreateFIle(START) ImagePath=" + imagePath + ", outputPath=" + outputPath + ", templatePath=" + templatePath);
			
			//PPT 파일을 삭제한다.
			File pptFile = new File(outputPath);
			if(pptFile.exists())	pptFile.delete();
			else			FileSystemHelper.CreateFolder(outputPath,true);
			
			pptFile = new File(templatePath);
			// These checks throw a plain Exception, which the IOException-only catch does not
			// handle, so a missing template or image propagates to the caller instead of returning
			// false.
			if(!pptFile.exists() || pptFile.isDirectory()) throw new Exception("Could not find Template pptx file");
			
			File imgFile = new File(imagePath);
			if(!imgFile.isFile() || !imgFile.exists()) throw new Exception("Could not find image file.");
			
			templateZipFile = new ZipFile(pptFile.getAbsoluteFile());
			Enumeration<? extends ZipEntry> entries = templateZipFile.getEntries();
			
			outStream =  new FileOutputStream(outputPath);
			zipStream = new ZipOutputStream(outStream);
			// The output takes the template's entry-name encoding so that copied names match the
			// source archive.
			zipStream.setEncoding(templateZipFile.getEncoding());
			ZipEntry entryOut = null;
			byte[] bytes = new byte[1024];
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				String name = ""+ entry.getName();
				if(name.endsWith("image1.png"))
				{
					entryOut=new ZipEntry(name);
					zipStream.putNextEntry(entryOut);
					FileInputStream imgStream = null;
					try 
					{
						imgStream= new FileInputStream(imgFile);
						// The file's bytes go in as they are, with no format conversion, under the
						// template's image1.png name.
						byte[] imgBytes = new byte[(int)imgFile.length()];
						imgStream.read(imgBytes,0,imgBytes.length);
						
						zipStream.write(imgBytes);
						imgStream.close();
						imgStream = null;
					}catch(Exception ex) 
					{
						if(imgStream!=null) 
						{
							try {imgStream.close(); imgStream=null;}catch(Exception e) {}
						}
						throw new Exception("PPTImageExporter(image1.png)",ex);
					}
				}
				else if(name.endsWith("slide1.xml")) 
				{
					entryOut=new ZipEntry(name);
					zipStream.putNextEntry(entryOut);
					//Value Apply
					writeSlide(templateZipFile,entry,zipStream,imagePath);		
				}
				else 
				{
					entryOut=new ZipEntry(entry.getName());
					zipStream.putNextEntry(entryOut);
					stream=templateZipFile.getInputStream(entry);
					
					int readBytes;
					while((readBytes=stream.read(bytes))>=0)
					{
						zipStream.write(bytes,0, readBytes);
					}
				}
			}
			
			//Template Release
			templateZipFile.close();
			templateZipFile = null;
			
			zipStream.closeEntry();
			zipStream.flush();
			zipStream.close();
			outStream.close();
			
			zipStream = null;
			outStream = null;
		

			return true;
		}
		catch(IOException ex) 
		{
			LogManager.WriteLog("PPTImageExporter.CreateFile()", ex);
			return false;
		}
		finally 
		{
			if(templateZipFile!=null) {try {  templateZipFile.close();  }catch(Exception e) {} templateZipFile = null; }
			if(zipStream!=null) { try { zipStream.close();  }catch(Exception e){}  zipStream = null; }
			if(outStream!=null) { try { outStream.close();  }catch(Exception e){}    outStream = null; }
		}
	}
	
	
	// FOR PPTX TEMPLATE
	private void writeSlide(ZipFile zipFile,ZipEntry entry, ZipOutputStream outzip,String imagePath) throws IOException
	{
		// Writes the whole slide1.xml entry, which CreateFile has already opened in outzip. Each
		// mVariables key is first replaced by its XML-escaped value.
		boolean isParsed = false;
		String xml = ReadZipContentToString(zipFile,entry);
		if(this.mVariables!=null && mVariables.Count()>0)
		{
			int cnt = mVariables.Count();
			for(int i=0;i<cnt; i++) 
			{
				xml = Utility.ReplaceAll(xml,mVariables.get(i).Key,Utility.getXmlEscape(""+mVariables.get(i).Value));
			}
		}
		
		//Image Position Parsing
		int idxOfStart = xml.lastIndexOf("<a:ext");
		// The last <a:ext tag is taken as the picture size. Text up to "<a:ext " is written, and
		// the tag's own attributes are dropped in favour of new cx and cy values.
		if(idxOfStart >0) 
		{
			int idxOfEnd = xml.indexOf(">",idxOfStart);
			if(idxOfEnd > idxOfStart) 
			{
				String tmp = xml.substring(0, idxOfStart + "<a:ext".length()) + " ";
				byte[] bytes = StreamHelper.toByteArray(tmp);
				outzip.write(bytes);
				
				//img Width
				int idxOfStartWidth = xml.indexOf("cx",idxOfStart) + "cx".length() + 2;
				int idxOfEndWidth = xml.indexOf("\"",idxOfStartWidth);
				double imgWidth = Utility.ConvertToDouble(xml.substring(idxOfStartWidth,idxOfEndWidth));
							
				BufferedImage bimg = ImageIO.read(new File(imagePath));
				// 9525 EMU per pixel equals 914400 EMU per inch at 96 pixels per inch. Only the
				// width is capped: a 960x540 image in a 4572000-wide slot gives 9144000x5143500,
				// which is scaled to 4572000x2571750.
				double width  = bimg.getWidth() * 9525;
				double height  = bimg.getHeight() * 9525;
				bimg = null;
				if(width > imgWidth) {
					height = height*imgWidth/width;
					width = imgWidth;
				}
				tmp = "cx=\"" + Utility.ConvertToInteger(width) + "\" cy=\"" + Utility.ConvertToInteger(height) + "\"";
				bytes = StreamHelper.toByteArray(tmp);
				outzip.write(bytes);
				
				// Output resumes at the tag's '>' with " /" placed before it, so the rewritten tag
				// always closes itself even though any original '/' was skipped.
				tmp = xml.substring(idxOfEnd);
				bytes = StreamHelper.toByteArray(" /" + tmp);
				outzip.write(bytes);
				isParsed = true;
			}
		}
		
		//NotParsed
		if (isParsed == false)
		{
			byte[] bytes = StreamHelper.toByteArray(xml);
			outzip.write(bytes);
		}
	}
}
