/*
 * Turns an image file under the report directory into a one-page PDF, and reads an image's width
 * or height in pixels. Each public method first passes its paths through getReportFilePath, which
 * joins them to XMatrix.PATH_REPORTPATH and rejects any path that resolves outside that folder.
 * The decoder is picked from the file extension: PDJpeg for .jpg, PDCcitt for .tif or .tiff, and
 * ImageIO with PDPixelMap for anything else. The public methods are synchronized on the instance,
 * and they log failures and return false or -1 instead of throwing.
 */
package com.gallarel.script.PDF;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDCcitt;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/// <summary>
/// 表示一个 PDF 文档
/// </summary>
public class ScriptPdfDocument
{
	/// <summary>
	/// 将图片文件转换为一个 PDF 文件并保存到指定的文件路径。
	/// </summary>
	/// <param name="ImageFilePath">图片文件路径。 </param>
	/// <param name="OutputPath">PDF文件保存路径。 </param>
    /// <param name="Width">指定绘制的图片宽。</param>
    /// <param name="Height">指定绘制的图片高。</param>
	/// <returns>是否保存成功。</returns>
    public synchronized boolean ImageFileToPDF(String ImageFilePath, String OutputPath, int width, int height) throws Exception
    {
        // Declared outside the try so that the finally block can close the document on both the
        // success path and the failure path.
        PDDocument doc = null;
        try
        {
        	// A path that resolves outside the report folder throws IOException here, and the
        	// catch below turns it into false.
        	ImageFilePath = getReportFilePath(ImageFilePath);
        	OutputPath = getReportFilePath(OutputPath);
        	File f = new File(OutputPath);
        	// An existing output file is deleted first; otherwise FileSystemHelper.CreateFolder is
        	// called with the output path before saving.
        	if (f.exists())
        	{
        		f.delete();
        	}
        	else
        	{
        		FileSystemHelper.CreateFolder(OutputPath, true);
        	}
        	
        	f = new File(ImageFilePath);
        	// A directory counts as missing, so the method logs it and returns false.
        	if (!f.exists() || f.isDirectory())
        	{
                throw new Exception("Could not find image file. [" + ImageFilePath + "]");
        	}

        	doc = new PDDocument();
        	PDPage page = new PDPage();
        	doc.addPage(page);

        	PDXObjectImage ximage = null;
        	// The check ignores case, so ".JPG" takes this branch, while ".jpeg" falls through to
        	// the ImageIO branch.
        	if (ImageFilePath.toLowerCase().endsWith(".jpg"))
        	{
                ximage = new PDJpeg(doc, new FileInputStream(ImageFilePath));
        	}
        	else if (ImageFilePath.toLowerCase().endsWith(".tif") || ImageFilePath.toLowerCase().endsWith(".tiff"))
        	{
                ximage = new PDCcitt(doc, new RandomAccessFile(new File(ImageFilePath), "r"));
        	}
            else
            {
	        	BufferedImage awtImage = ImageIO.read( new File(ImageFilePath) );
	            ximage = new PDPixelMap(doc, awtImage);
            }
        	PDPageContentStream contentStream = new PDPageContentStream(doc, page);
        	// A width or height of zero or less means the image's own pixel size is used.
        	if (width <= 0)
        	{
        		width = ximage.getWidth();
        	}
        	if (height <= 0)
        	{
        		height = ximage.getHeight();
        	}
        	
        	//设置绘制的页边距
        	double scale = 1.0;
        	double maxWidth = 570;
        	// The result is 750, the height left after subtracting 20, 20 and 2 from 792; 570 is
        	// the width limit.
        	double maxHeight = (792 - 20 - 20 - 2);
        	
        	double newWidth = width;
        	double newHeight = height;
        	
        	// The two checks run in sequence and scale both sides, so the aspect ratio is kept and
        	// images are only shrunk, never enlarged. For example, 1140x1600 scales by 0.5 to
        	// 570x800, then by 0.9375 to 534.375x750.
        	if (maxWidth < newWidth)
        	{
        		scale = maxWidth / newWidth;
        		newWidth *= scale;
        		newHeight *= scale;
        	}
        	
        	if (maxHeight < newHeight)
        	{
        		scale = (maxHeight / newHeight);
        		newWidth *= scale;
        		newHeight *= scale;
        	}
        	
        	// PDF y runs upward from the bottom, so this top-aligns the image: its top edge is
        	// always at 770. A 300-high image gets y = 470, and the 750-high example gets y = 20.
        	double y = ((maxHeight - newHeight) + 20);
        	// Position and size are truncated to int when passed here.
        	contentStream.drawXObject(ximage, 20, (int) y, (int) newWidth, (int) newHeight);

        	// The content stream must be closed before save so that its drawing operators are
        	// written to the page.
        	contentStream.close();
        	doc.save(OutputPath);
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("ImageFileToPDF()", ex);
            return false;
        }
        finally
        {
        	// This runs after both a successful save and the false return from the catch.
        	if (doc != null)
        	{
        		doc.close();
        	}
        }
        return true;
    }

	/// <summary>
	/// 获取一个图片文件的宽
	/// </summary>
	/// <param name="ImageFilePath">图片文件路径。 </param>
	/// <returns>图片文件的宽。</returns>
    public synchronized int getImageWidth(String ImageFilePath)
    {
        try
        {
        	ImageFilePath = getReportFilePath(ImageFilePath);
        	File f = new File(ImageFilePath);
        	if (!f.exists() || f.isDirectory())
        	{
                throw new Exception("Could not find image file. [" + ImageFilePath + "]");
        	}
        	// A throwaway document exists only to decode the image with the same extension rules
        	// as ImageFileToPDF; it is closed before the width is returned.
        	PDDocument doc = new PDDocument();
        	PDPage page = new PDPage();
        	doc.addPage(page);

        	PDXObjectImage ximage = null;
        	if (ImageFilePath.toLowerCase().endsWith(".jpg"))
        	{
                ximage = new PDJpeg(doc, new FileInputStream(ImageFilePath));
        	}
        	else if (ImageFilePath.toLowerCase().endsWith(".tif") || ImageFilePath.toLowerCase().endsWith(".tiff"))
        	{
                ximage = new PDCcitt(doc, new RandomAccessFile(new File(ImageFilePath), "r"));
        	}
            else
            {
	        	BufferedImage awtImage = ImageIO.read( new File(ImageFilePath) );
	            ximage = new PDPixelMap(doc, awtImage);
            }
            
            if (doc != null)
            {
            	doc.close();
            }
            // The width stays readable after close, and -1 from the catch signals any failure.
            return ximage.getWidth();
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("getImageWidth()", ex);
            return -1;
        }
    }

	/// <summary>
	/// 获取一个图片文件的高
	/// </summary>
	/// <param name="ImageFilePath">图片文件路径。 </param>
	/// <returns>图片文件的高。</returns>
    public synchronized int getImageHeight(String ImageFilePath)
    {
        try
        {
        	ImageFilePath = getReportFilePath(ImageFilePath);
        	File f = new File(ImageFilePath);
        	if (!f.exists() || f.isDirectory())
        	{
                throw new Exception("Could not find image file. [" + ImageFilePath + "]");
        	}
        	// This mirrors getImageWidth, down to the extension-based decoder choice, and returns
        	// the height instead.
        	PDDocument doc = new PDDocument();
        	PDPage page = new PDPage();
        	doc.addPage(page);

        	PDXObjectImage ximage = null;
        	if (ImageFilePath.toLowerCase().endsWith(".jpg"))
        	{
                ximage = new PDJpeg(doc, new FileInputStream(ImageFilePath));
        	}
        	else if (ImageFilePath.toLowerCase().endsWith(".tif") || ImageFilePath.toLowerCase().endsWith(".tiff"))
        	{
                ximage = new PDCcitt(doc, new RandomAccessFile(new File(ImageFilePath), "r"));
        	}
            else
            {
	        	BufferedImage awtImage = ImageIO.read( new File(ImageFilePath) );
	            ximage = new PDPixelMap(doc, awtImage);
            }
            
            if (doc != null)
            {
            	doc.close();
            }
            return ximage.getHeight();
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("getImageHeight()", ex);
            return -1;
        }
    }

    /**
     * Returns the joined path as given, not the canonical one, after checking that the canonical
     * form stays inside the report folder. For example, "../x.pdf" resolves above the base and
     * throws IOException.
     */
    private static String getReportFilePath(String relativePath) throws IOException
    {
        String basePath = new File(XMatrix.PATH_REPORTPATH + File.separator).getCanonicalPath();
        String filePath = XMatrix.PATH_REPORTPATH + File.separator + relativePath;
        String canonicalPath = new File(filePath).getCanonicalPath();
        // The trailing separator keeps a sibling folder whose name starts with the base name from
        // passing the startsWith test.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(prefix))
        {
            throw new IOException("Invalid report file path. [" + relativePath + "]");
        }
        return filePath;
    }
}
