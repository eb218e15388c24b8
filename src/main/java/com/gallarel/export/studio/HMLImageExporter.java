/*
 * Fills an HML template with an image and writes the result to outPath, returning true on success
 * and false after logging any failure. A template that does not start with an XML declaration is
 * treated as workbook JSON: variables and the base64 image replace <@name@> placeholders, and
 * HMLConverter saves the resulting workbook. An XML template is edited as text: variables replace
 * their raw keys, the BINDATA content is swapped for the image's base64, the last SIZE element is
 * rewritten to fit the image, and the text is written through a file channel. The variables come
 * from the mVariables collection inherited from ImageExporter.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.Excel.Convertor.HMLConverter;
import com.gallarel.Excel.WorkBook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.imageio.ImageIO;

public class HMLImageExporter extends ImageExporter {
	
	@Override
	public boolean CreateFile(String imagePath, String outPath, String templatePath) throws Exception {
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;
		RandomAccessFile file = null;
		try {
			LogManager.WriteLog("HMLImageExporter.CreateFIle(START) ImagePath=" + imagePath + ", outPath=" + outPath + ", templatePath=" + templatePath);
			File f = new File(outPath);
			// An existing output file is deleted first; only when none exists is CreateFolder
			// called for the output path.
			if (f.exists()) {
				f.delete();
			}
			else {
				FileSystemHelper.CreateFolder(outPath, true);
			}
			
			f = new File(templatePath);
			// The template and the image must each be an existing regular file; a directory is
			// rejected like a missing file.
			if(f.exists() == false || f.isDirectory()) {
				throw new Exception("Could not find Template hml file");
			}
			
			f = new File(imagePath);
			if(f.exists()== false || f.isDirectory()) {
				throw new Exception("Could not find image file.");
			}

			// The PNG is converted to base64 before either branch, so both branches embed the same
			// text.
			String base64Text = ImageUtility.ConvertPngFileToBase64(imagePath);
			String hmlBody = TextFileHelper.ReadAllText(templatePath, false);
			// A template whose "<?xml" begins at index 0 or 1 takes the XML branch.
			if (hmlBody.startsWith("<?xml", 0) == false && hmlBody.startsWith("<?xml", 1) == false) {
				if(mVariables !=null && mVariables.Count() >0) {
					int cnt = mVariables.Count();
					for(int i=0; i< cnt ;i++){
						// Values are XML-escaped before insertion; in this branch keys are wrapped
						// in <@ and @>.
						hmlBody = Utility.ReplaceAll( hmlBody, "<@" + mVariables.get(i).Key + "@>", Utility.getXmlEscape("" + mVariables.get(i).Value));
					}
				}
				hmlBody = Utility.ReplaceAll(hmlBody, "<@base64Text@>", base64Text);
				// A new empty Packet is created because CreateFile receives no request packet.
				Packet packet = new Packet();
				WorkBook wb = WorkBook.CreateWorkBookByJson(hmlBody,packet, WorkBook.enExportType.HML);
				try {
					HMLConverter hmlConverter = new HMLConverter(wb);
					hmlConverter.Save(outPath);
				}
				finally {
					// The workbook is disposed even if the converter fails to save.
					wb.Dispose();
				}
			}
			else
			{
				if(mVariables !=null && mVariables.Count() >0) {
					int cnt = mVariables.Count();
					for(int i=0; i< cnt ;i++){
						// In the XML branch the key is matched as given, without the <@ @>
						// wrapper.
						hmlBody = Utility.ReplaceAll( hmlBody, mVariables.get(i).Key, Utility.getXmlEscape("" + mVariables.get(i).Value));
					}
				}
				
				StringBuffer sbXML = new StringBuffer(hmlBody.length());
				boolean isParsed = false;
				
				// Only the first </BINDATA> is used. For example, in <BINDATA Id="1">OLD</BINDATA>
				// the last '>' before the closing tag ends the opening tag, so OLD is replaced by
				// base64Text. Both indexes must be above 0, or parsing fails.
				int endIdx = hmlBody.indexOf("</BINDATA>");
				if (endIdx > 0) {
					String temp = hmlBody.substring(0, endIdx);
					int startIdx = temp.lastIndexOf(">");
					if (startIdx > 0) {
						sbXML.append(hmlBody.substring(0, startIdx + 1));
						sbXML.append(base64Text);
						sbXML.append(hmlBody.substring(endIdx, hmlBody.length()));
						isParsed = true;
					}
				}

				if (!isParsed) {
					throw new Exception("template file parsing fail");
				}

				int idxOfStart = hmlBody.lastIndexOf("<SIZE");
				if (idxOfStart > 0) {
					final String string_Width = "Width";
					
					hmlBody = sbXML.toString();
					sbXML = new StringBuffer(hmlBody.length());
					
					// The value begins two characters past the attribute name, skipping '=' and
					// the opening quote, and runs to the next quote; for example, Width="12000"
					// parses as 12000.
					int idxOfStartWidth = hmlBody.indexOf(string_Width, idxOfStart) + string_Width.length() + 2;
					int idxOfEndWidth = hmlBody.indexOf("\"",idxOfStartWidth);
					double imgWidth = Utility.ConvertToDouble(hmlBody.substring(idxOfStartWidth, idxOfEndWidth));
					
					BufferedImage bimg = ImageIO.read(new File(imagePath));
					// Pixel sizes are scaled by 75. For example, a 200x100 image gives 15000x7500,
					// and with a template width of 12000 the height becomes 7500*12000/15000 =
					// 6000, keeping the aspect ratio.
					double width = bimg.getWidth() * 75;
					double height = bimg.getHeight() * 75;
					bimg = null;
					
					if(width > imgWidth) {
						height = (height * imgWidth) / width;
						width = imgWidth;
					}
					
					sbXML.append(hmlBody.substring(0, idxOfStart));			
					// Everything from the last SIZE element up to the last POSITION element is
					// replaced by one SIZE element holding the computed sizes, written as doubles
					// such as 6000.0.
					sbXML.append("<SIZE Height=\"" + height+ "\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"" + width + "\" WidthRelTo=\"Absolute\"/>");
					
					idxOfStart = hmlBody.lastIndexOf("<POSITION");
					sbXML.append(hmlBody.substring(idxOfStart, hmlBody.length()));
				}
				
				// Only the XML branch writes here, through a RandomAccessFile channel with a
				// 2048-byte direct buffer.
				file = new RandomAccessFile(outPath, "rw");
				channel = file.getChannel();
				byteBuffer = ByteBuffer.allocateDirect(2048);
				StreamHelper.writeBuffer(channel, byteBuffer, StreamHelper.toByteArray(sbXML.toString()));
				StreamHelper.writeBufferCommit(channel, byteBuffer);
				
				// Closing and nulling here lets the finally block skip them on success, while it
				// still closes them if writing threw.
				if (channel != null) {
					channel.close();
					channel = null;
				}
				if (file != null) {
					file.close();
					file = null;
				}
			}
			return true;
		}
		catch (Exception ex) {
			// Although the method declares Exception, failures are logged and reported as false
			// rather than propagated.
			LogManager.WriteLog("HMLImageExporter.CreateFile()", ex);
			return false;
		}
		finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
				file = null;
			}
		}
	}
}
