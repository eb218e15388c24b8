/*
 * Turns an image source into a file on disk and a view size, then writes that file and its Office
 * Open XML markup into an Excel or Word package. The private resolver updateImageSizeAndPath tries
 * the path as given, then the path under the report folder's WEB_IMAGES, then an http/https
 * download, then the Base64 data, each time setting mImageFile, mFileExt and the view size. The
 * Write methods, Calculate and WriteTwoCellAnchor run it only when no file or size is known yet.
 * Overloads that take replaceImage let an image with a lower file index stand in for this one's
 * media entry. Dispose deletes the temp copy and clears the sources.
 */
package com.gallarel.Excel.Drawing;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.ScriptFileSystemObject;

import java.io.File;
import java.io.IOException;

public class Image extends DrawingObject {

	private String mName;

	public Image(){}
	/**
	 * Only this constructor resolves the file at once; the others wait until a Write method or
	 * Calculate runs the resolver.
	 */
	public Image(String path,RangeArea area)
	{
		setDrawingArea(area);
		mFilePath = path;
		updateImageSizeAndPath();
	}
	/****
	 * path : Image file path
	 * area : View RangeArea
	 * width : image view width
	 * height : image view height
	 * ext : image file extension, e.g. png, JPEG, JPG, BMP, GIF, TIFF
	 */
	public Image(String path,RangeArea area,int width,int height,String ext)
	{
		setDrawingArea(area);
		mFilePath = path;
		// A caller's positive width and height are kept, because the resolver replaces them with
		// the image's natural size only when either one is 0 or less.
		mViewWidth = width;
		mViewHeight = height;
		
		// An empty ext leaves the "png" default, and any later resolver run overwrites mFileExt
		// from the path's extension anyway.
		if(!Utility.IsNullOrEmpty(ext))
			mFileExt = ext;
	}
	/****
	 * path : Image file path
	 * area : View RangeArea
	 * imgBase64Str : Base64 image string
	 */
	public Image(String path,RangeArea area,String imgBase64Str)
	{
		setDrawingArea(area);
		mFilePath = path;
		mImageBase64Str = imgBase64Str;
	}
	
	/****
	 * area : View RangeArea
	 * imgBase64Str : Base64 image string
	 */
	public Image(RangeArea area,String imgBase64Str)
	{
		setDrawingArea(area);
		mImageBase64Str = imgBase64Str;
	}	
	/****
	 * area : View RangeArea
	 * imgBase64Str : Base64 image string
	 * width : image view width
	 * height : image view height
	 * ext : image file extension, e.g. png, JPEG, JPG, BMP, GIF, TIFF
	 */
	public Image(RangeArea area,String imgBase64Str,int width,int height,String ext)
	{
		setDrawingArea(area);
		mImageBase64Str = imgBase64Str;
		mViewWidth = width;
		mViewHeight = height;
		
		if(!Utility.IsNullOrEmpty(ext))
			mFileExt = ext;
	}	
	/****
	 * path : Image file path
	 * area : View RangeArea
	 * imgBase64Str : Base64 image string
	 * width : image view width
	 * height : image view height
	 * ext : image file extension, e.g. png, JPEG, JPG, BMP, GIF, TIFF
	 */
	public Image(String path,RangeArea area,String imgBase64Str,int width,int height,String ext)
	{
		setDrawingArea(area);
		mFilePath = path;
		mImageBase64Str = imgBase64Str;
		mViewWidth = width;
		mViewHeight = height;
		
		if(!Utility.IsNullOrEmpty(ext))
			mFileExt = ext;
	}
	

	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	/**
	 * Stored without a dot; the resolver sets it to the path's listed extension, or to "png".
	 */
	private String mFileExt = "png";
	private String mFilePath;
	private String mImageBase64Str;
	/**
	 * Pixel size used for the drawing extent; 0 means it is not known yet.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Null until the resolver finds a file; the media writers skip this image while it stays null.
	 */
	private File mImageFile;
	
	public String getFileExt() { return mFileExt;}
	public String getFilePath() { return mFilePath;}
	public void setFilePath(String path) { mFilePath = path;}
	@Override
	public String getImageBase64Str() { return mImageBase64Str;}
	public int getImageViewWidth() { return mViewWidth;}
	@Override
	public int getWidth() { return mViewWidth;}
	public int getImageViewHeight() { return mViewHeight;}
	@Override
	public int getHeight() { return mViewHeight;}
	
	public File getImageFile() {return mImageFile; }
	public void setImageFile(File f ) {mImageFile  = f; }
	
	@Override
	public void Write(ExcelWriter writer) throws IOException {
		String pathSep = File.separator;
		
		// Resolves lazily, and writes nothing if no source could be turned into a file; with file
		// index 3 and "jpg" the entry is xl, media, image3.jpg joined by the platform separator.
		if(mImageFile == null)
		{
			updateImageSizeAndPath();
		}
		
		if (mImageFile != null)
		{
			
			writer.WriteImageFile("xl"+pathSep+"media"+pathSep+"image"+getFileIndex()+"."+mFileExt, mImageFile, mFileExt, getImageViewWidth(), getImageViewHeight());
		}
	}
	public void Write(ExcelWriter writer,Image replaceImage) throws IOException {
		String pathSep = File.separator;
		// When a replacement with a file and a lower index exists, its media entry is used
		// instead, so this image writes no copy of its own.
		if(replaceImage != null && replaceImage.getImageFile() != null && replaceImage.getFileIndex() < getFileIndex()) return; 
		if(mImageFile == null)
			updateImageSizeAndPath();
		if (mImageFile != null)
			writer.WriteImageFile("xl"+pathSep+"media"+pathSep+"image"+getFileIndex()+"."+mFileExt, mImageFile, mFileExt, getImageViewWidth(), getImageViewHeight());
	}
	
	@Override
	public void WriteWord(ExcelWriter writer) throws IOException {
		String pathSep = File.separator;
		
		if(mImageFile == null)
		{
			updateImageSizeAndPath();
		}
		
		if (mImageFile != null)
		{
			
			writer.WriteImageFile("word"+pathSep+"media"+pathSep+"image"+getFileIndex()+"."+mFileExt, mImageFile, mFileExt, getImageViewWidth(), getImageViewHeight());
		}
	}	
	
	public void WriteWord(ExcelWriter writer,Image replaceImage) throws IOException {
		String pathSep = File.separator;
		if(replaceImage != null && replaceImage.getImageFile() != null
				&& replaceImage.getFileIndex() < getFileIndex())
		{
			// Unlike the Excel overload, this one borrows the replacement's file and writes it
			// under its own index; the resolver then starts again from this image's mFilePath, so
			// if that path or its Base64 data resolves, mImageFile is set back to that file.
			mImageFile = replaceImage.getImageFile();
			updateImageSizeAndPath();
			writer.WriteImageFile("word"+pathSep+"media"+pathSep+"image"+getFileIndex()+"."+mFileExt, mImageFile, mFileExt, getImageViewWidth(), getImageViewHeight());
			return;
		}
		if(mImageFile == null)
		{
			updateImageSizeAndPath();
		}
		
		if (mImageFile != null)
		{
			
			writer.WriteImageFile("word"+pathSep+"media"+pathSep+"image"+getFileIndex()+"."+mFileExt, mImageFile, mFileExt, getImageViewWidth(), getImageViewHeight());
		}
	}	


	
	
	/**
	 * Base64 이미지를 Disk File로 변환
	 * @param folderPath
	 * @param fileName
	 * @throws IOException
	 */
	public void WriteBase64ToImageFile(String folderPath,String fileName) throws IOException
	{
		String imageFilePath = XMatrix.PATH_REPORTPATH +File.separatorChar+folderPath+File.separatorChar+fileName;
		// The old file is removed first, so the existence check below reflects only this
		// conversion.
		FileSystemHelper.RemoveFile(imageFilePath);
		
		String imgBase64Str =  getImageBase64Str();
		// The two messages tell apart a converter that reports failure (#1) from one that reports
		// success but leaves no file (#2).
		if(!ImageUtility.ConvertBase64ToPngFile(imgBase64Str,imageFilePath))
		{
			throw new IOException("Failed to create image file #1 ["+imageFilePath+"]");
		}
		if(!FileSystemHelper.FileExists(imageFilePath))
		{
			throw new IOException("Failed to create image file #2["+imageFilePath+"]");
		}
	}
	

	/**
	 * 0 means Calculate has not run; after that it holds 1 or -1. Direct resolver calls from the
	 * Write methods do not update it.
	 */
	private int mCalculated = 0;
	/****
	 * 화면에 표시될 이미지의 크기를 계산한다
	 * 이 메서드는 한번만 실행되며, 이후에는 저장된 결과를 반환한다.
	 * @return 이미지 계산이 성공할 경우 1을 반환하며, 실패할 경우 -1을 반환함.
	 */
	public int Calculate()
	{
		if(mCalculated==0)
		{
			mCalculated = updateImageSizeAndPath();
			return mCalculated;
		}
		return mCalculated;
	}
	
	/****
	 * 이미지 크기를 업데이트 함.
	 */
	private int updateImageSizeAndPath()
	{
		// A null path is treated as empty, which has no extension and names no existing file.
		String imageFilePath= mFilePath == null ? "" : mFilePath;

		String tempFolderName ="UPLOAD";
		// A new key is made on each call, so every download or Base64 conversion gets its own temp
		// file.
		String uniKey = Utility.getUniqueKey("IMG");
		
		String fileExt =  "";
		// The extension runs from the last dot and is lowercased: "logo.JPG" gives ".jpg" and
		// mFileExt "jpg", while "a.webp" or "x/a.png?v=1" fall back to ".png".
		int idx = imageFilePath.lastIndexOf(".");
		if(idx>-1)
			fileExt = imageFilePath.substring(idx).toLowerCase();
		if(fileExt.equals(".png") || fileExt.equals(".jpg") || fileExt.equals(".jpeg") 
				|| fileExt.equals(".gif") || fileExt.equals(".bmp") || fileExt.equals(".tiff"))
		{
			// 출력가능한 이미지
		}
		else
		{
			fileExt = ".png";
		}
		mFileExt = fileExt.substring(1);
		
		File imgF = new File(imageFilePath);
		if(imgF.exists() && imgF.isFile())
		{
			Size imgSize = ImageUtility.getImageSize(imgF);
			// The natural size is taken only when a view dimension is unset, and success (1) needs
			// both to end up positive.
			if(mViewWidth <= 0 || mViewHeight <= 0)
			{
				mViewWidth = (int)imgSize.Width;
				mViewHeight = (int)imgSize.Height;
			}
			mImageFile = imgF;
			if(mViewWidth > 0 && mViewHeight > 0)
				return 1;
			return -1;
		}
		

		// Second attempt: the raw path relative to the WEB_IMAGES folder under the report root.
		imgF = new File(XMatrix.PATH_REPORTPATH+File.separatorChar+"WEB_IMAGES"+File.separatorChar+mFilePath);
		if(imgF.exists() && imgF.isFile())
		{
			Size imgSize = ImageUtility.getImageSize(imgF);
			if(mViewWidth <= 0 || mViewHeight <= 0)
			{
				mViewWidth = (int)imgSize.Width;
				mViewHeight = (int)imgSize.Height;
			}
			mImageFile = imgF;
			if(mViewWidth > 0 && mViewHeight > 0)
				return 1;
			return -1;
		}
		
		// One temp name in the UPLOAD folder is shared by the URL and Base64 branches below.
		String uniqueFileName = XMatrix.PATH_REPORTPATH + File.separatorChar + tempFolderName + File.separatorChar + uniKey + fileExt;
		// URL의 경우 이미지 다운로드 하여 사용
		if ((imageFilePath.indexOf("http://") > -1 || imageFilePath
				.indexOf("https://") > -1) &&
				ImageUtility.CreateURLImage(imageFilePath, uniqueFileName, fileExt)) {
			imgF = new File(uniqueFileName);
			if (imgF.exists() && imgF.isFile()) {
				mFilePath = uniqueFileName;

				Size imgSize = ImageUtility.getImageSize(imgF);
				if(mViewWidth <= 0 || mViewHeight <= 0)
				{
					mViewWidth = (int) imgSize.Width;
					mViewHeight = (int) imgSize.Height;
				}
				mImageFile = imgF;
				if (mViewWidth > 0 && mViewHeight > 0)
					return 1;
				return -1;
			}
		} 
		
		String imgBase64Str =  getImageBase64Str();
		if(!Utility.IsNullOrEmpty(imgBase64Str))
		{
			// The file name keeps the extension taken from the path, which is ".png" unless the
			// path ended in a listed extension.
			if(ImageUtility.ConvertBase64ToPngFile(imgBase64Str,uniqueFileName))
			{
				imgF = new File(uniqueFileName);
				if(imgF.exists() && imgF.isFile())
				{
					mFilePath = uniqueFileName;
					
					Size imgSize = ImageUtility.getImageSize(imgF);
					if(mViewWidth <= 0 || mViewHeight <= 0)
					{
						mViewWidth = (int)imgSize.Width;
						mViewHeight = (int)imgSize.Height;
					}
					mImageFile = imgF;
					if(mViewWidth > 0 && mViewHeight > 0)
						return 1;
					return -1;
				}
			}
		}
		// No source resolved; mImageFile and the size are left as they were.
		return -1;
	}
	
	public boolean HasImageFile()
	{
		// Checks mFilePath rather than mImageFile; after a download or Base64 conversion it names
		// the temp file.
		if(Utility.IsNullOrEmpty(mFilePath)) return false;
		return FileSystemHelper.FileExists(mFilePath);
	}
	
	/***
	 * 이미지 파일을 HTML 출력 폴더에 복사하거나, 파일이 없으면 Base64 데이터로 생성한다.
	 * @param folderPath
	 * @param fileName
	 * @throws IOException
	 */
	public void WriteImageFileForHTML(String folderPath,String fileName) throws IOException
	{
		String imageFilePath = XMatrix.PATH_REPORTPATH +File.separatorChar+folderPath+File.separatorChar+fileName;
		// The copy needs a readable path; otherwise the Base64 conversion runs and throws
		// IOException if it produces no file.
		if(HasImageFile())
		{
			//이미지 복사
			ScriptFileSystemObject fso = new ScriptFileSystemObject();
			fso.CopyFile(mFilePath, imageFilePath);
		}	
		else
		{
			//Base64
			WriteBase64ToImageFile(folderPath, fileName);
		}
	}
	@Override
	public void WriteWordChartRels(ExcelWriter writer, int index) throws IOException {

	}
	/**
	 * Returns false when a lower-indexed replacement exists: this image then takes the
	 * replacement's relation id and writes no Relationship, and the caller can tell that from the
	 * result.
	 */
	public boolean WriteWordDrawingRels(ExcelWriter writer, int index,Image replaceImg) throws IOException {
		boolean isSelfWrite = true;
		int fileIndex = getFileIndex();
		// For example, index 4 and file index 7 with a PNG file give Id rId4 and Target
		// media/image7.png.
		String imageId = "rId"+index;
		
		String ext = ".png";
		if(replaceImg != null && replaceImg.getFileIndex() < getFileIndex())
		{
			isSelfWrite = false;
			if(!Utility.IsNullOrEmpty(replaceImg.mImageFile) && replaceImg.mImageFile.exists())
			{
				int idx = replaceImg.mImageFile.getName().lastIndexOf(".");
				if(idx >= 0)
					ext = replaceImg.mImageFile.getName().substring(idx);
				else 
					ext = ".png";
			}
			else
			{
				if (!Utility.IsNullOrEmpty(replaceImg.getFileExt())) {
					ext = this.getFileExt();
				}
				ext = (ext.indexOf(".") == -1) ? "." + ext : ext;
			}
			fileIndex = replaceImg.getFileIndex();
			imageId = replaceImg.getRelationId();
		}
		
		// The id is stored in both cases, so a later image that uses this one as its replacement
		// reads it through getRelationId.
		setRelationId(imageId);
		
		if(isSelfWrite)
		{
			// The extension comes from the resolved file's name when it exists; otherwise mFileExt
			// is used with a dot added, so "jpg" becomes ".jpg".
			if(!Utility.IsNullOrEmpty(mImageFile) && mImageFile.exists())
			{
				int idx = mImageFile.getName().lastIndexOf(".");
				if(idx >= 0)
					ext = mImageFile.getName().substring(idx);
				else 
					ext = ".png";
			}
			else
			{
				if (!Utility.IsNullOrEmpty(this.getFileExt())) {
					ext = this.getFileExt();
				}
				ext = (ext.indexOf(".") == -1) ? "." + ext : ext;
			}
			writer.write("<Relationship Id=\""+imageId+"\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/image"+fileIndex+ext+"\"/>");
		}
		return isSelfWrite;
	}
	
	/***
	 * Drawing XML writer
	 * @param writer
	 * @param index
	 * @throws IOException
	 */
	@Override
	public void WriteTwoCellAnchor(ExcelWriter writer, int index)
			throws IOException {
		// Resolves only if either dimension is still 0, using Calculate's cached result.
		if(getWidth() == 0 || getHeight() == 0)
			Calculate();
		
		
		writer.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
		getDrawingArea().Write(writer, this);
		
		writer.write("<xdr:pic>");
		writer.write("<xdr:nvPicPr>");
		
		// The shape name pairs the anchor index with the file's extension: index 2 and file
		// "IMG12.gif" give "Image2.gif". The cNvPr id is index+1.
		if(mImageFile != null && mImageFile.exists())
		{
			int idx = 0;
			
			String tmp1 = Utility.IsNullOrEmpty(mImageFile.getName()) ? ".png": mImageFile.getName();
			
			String tmp2;
			idx = tmp1.lastIndexOf(".");
			if(idx >= 0)
				tmp2 = tmp1.substring(idx);
			else 
				tmp2 = ".png";		
			
			tmp1 = "Image"+index+tmp2;
			
			writer.write("<xdr:cNvPr id=\""+(index+1)+"\" name=\""+tmp1+"\" descr=\""+tmp1+"\"/>");
		}
		else
		{
			writer.write("<xdr:cNvPr id=\""+(index+1)+"\" name=\"Image"+index+"\" descr=\"Image"+index+"\"/>");
		}

		writer.write("<xdr:cNvPicPr>");
		writer.write("<a:picLocks noChangeAspect=\"1\"/>");
		writer.write("</xdr:cNvPicPr>");
		writer.write("</xdr:nvPicPr>");
		writer.write("<xdr:blipFill>");
		// This embed id must match the Id that WriteDrawingRels writes for the same index.
		writer.write("<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"rId"+index+"\" cstate=\"print\"/>");
		writer.write("<a:stretch>");
		writer.write("<a:fillRect/>");
		writer.write("</a:stretch>");
		writer.write("</xdr:blipFill>");
		writer.write("<xdr:spPr>");
		writer.write("<a:xfrm>");
		writer.write("<a:off x=\"0\" y=\"0\"/>");
		// 픽셀을 EMU 단위로 변환
		int w = getImageViewWidth() * 9525; 
		int h = getImageViewHeight() * 9525;
		writer.write("<a:ext cx=\""+w+"\" cy=\""+h+"\"/>");
		writer.write("</a:xfrm>");
		writer.write("<a:prstGeom prst=\"rect\">");
		writer.write("<a:avLst/>");
		writer.write("</a:prstGeom>");
		writer.write("</xdr:spPr>");
		writer.write("</xdr:pic>");
		writer.write("<xdr:clientData/>");
		writer.write("</xdr:twoCellAnchor>");
	}
	@Override
	public void WriteDrawingRels(ExcelWriter writer, int index) throws IOException {
		String ext = ".png";
		if(mImageFile != null && mImageFile.exists())
		{
			int idx = mImageFile.getName().lastIndexOf(".");
			if(idx >= 0)
				ext = mImageFile.getName().substring(idx);
			else 
				ext = ".png";
		}
		else
		{
			if (!Utility.IsNullOrEmpty(this.getFileExt())) {
				ext = this.getFileExt();
			}
			ext = (ext.indexOf(".") == -1) ? "." + ext : ext;
		}
		// The target is relative to the drawing part, hence the "../media" prefix.
		writer.write("<Relationship Target=\"../media/image" + getFileIndex()+ ext+ "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Id=\"rId"
				+ index + "\"/>");
	}	
	/**
	 * The Target may point at the replacement's media file, but the Id stays rId plus this image's
	 * index, so its anchor's embed reference still resolves. Unlike the Word overload, this one
	 * always writes an entry.
	 */
	public void WriteDrawingRels(ExcelWriter writer, int index,Image replaceImg) throws IOException {
		boolean isSelfWrite = true;
		String imageName = "";
		int imageId = index;
		
		String ext = ".png";
		if(replaceImg != null && replaceImg.getFileIndex() < getFileIndex())
		{
			isSelfWrite = false;
			if(replaceImg.mImageFile != null && replaceImg.mImageFile.exists())
			{
				int idx = replaceImg.mImageFile.getName().lastIndexOf(".");
				if(idx >= 0)
					ext = replaceImg.mImageFile.getName().substring(idx);
				else 
					ext = ".png";
			}
			else
			{
				if (!Utility.IsNullOrEmpty(replaceImg.getFileExt())) {
					ext = replaceImg.getFileExt();
				}
				ext = (ext.indexOf(".") == -1) ? "." + ext : ext;
			}
			// For example, replacement index 1 with a PNG file gives "1.png", that is,
			// ../media/image1.png.
			imageName = replaceImg.getFileIndex()+ ext;
		}
		
		if(isSelfWrite)
		{
			if(mImageFile != null && mImageFile.exists())
			{
				int idx = mImageFile.getName().lastIndexOf(".");
				if(idx >= 0)
					ext = mImageFile.getName().substring(idx);
				else 
					ext = ".png";
			}
			else
			{
				if (!Utility.IsNullOrEmpty(this.getFileExt())) {
					ext = this.getFileExt();
				}
				ext = (ext.indexOf(".") == -1) ? "." + ext : ext;
			}
			
			imageName = getFileIndex()+ ext;
		}
		
		writer.write("<Relationship Target=\"../media/image" + imageName+ "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Id=\"rId"
				+ imageId + "\"/>");
	}		
	
	@Override
	public String getDrawingTypeName() {
		return "Image";
	}
	
	@Override
	public void Dispose() {
		
		if(mImageFile != null)
		{
			String tempFoler = XMatrix.PATH_REPORTPATH +File.separatorChar+"UPLOAD";
			// Only a file in the UPLOAD folder with the same name as mImageFile is deleted, which
			// matches the temp files the resolver creates; a file found by its original path
			// elsewhere is kept.
			File f = new File(tempFoler+File.separator+mImageFile.getName());
			if(f.exists())
			{
				f.delete();
				LogManager.WriteLog("Image.Dispose(DELTE TEMP FILE)");
			}
		}
		
		// With every source cleared, a later Write finds no file and writes nothing.
		mImageFile = null;
		mImageBase64Str = null;
		mFilePath = null;
	}
}
