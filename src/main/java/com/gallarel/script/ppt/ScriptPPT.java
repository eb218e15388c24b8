/*
 * Loads a PowerPoint template from the report folder, builds an in-memory Presentation listing its
 * slides, lets scripts fetch, copy or remove slides by index, and saves through PPTConverter,
 * which gets both the output path and the template path. Every caller path is taken as relative to
 * the report folder and must resolve inside it before the file is read or written.
 */
package com.gallarel.script.ppt;

import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.Convertor.PPTConverter;
import com.gallarel.common.XMatrix;
import com.gallarel.ppt.Presentation;
import com.gallarel.ppt.Slide;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ScriptPPT {

	private Presentation presentation = new Presentation();
	private String templatePath;

	public ScriptPPT() {

	}

	/**
	 * LoadFile replaces the field with the prefixed path, so the full template path is what Save
	 * later passes on.
	 */
	public ScriptPPT(String templatePath) throws IOException {
		this.templatePath = templatePath;
		LoadFile(this.templatePath);
	}

	public synchronized void LoadFile(String templatePath) throws IOException {
		this.templatePath = XMatrix.PATH_REPORTPATH + File.separator + templatePath;
		checkInReportFolder(this.templatePath);
		ZipFile templateZipFile = null;

		if (!FileSystemHelper.FileExists(this.templatePath)) {
			throw new IOException("File not found - PPT Template : " + this.templatePath);
		}

		File templateFile = new File(this.templatePath);

		/** set slides list */
		templateZipFile = new ZipFile(templateFile.getAbsoluteFile());
		Enumeration<? extends ZipEntry> entries = templateZipFile.getEntries();
		// Captures the slide name from entries such as "ppt/slides/slide3.xml", giving "slide3";
		// "ppt/slideLayouts/slideLayout1.xml" does not match because digits must follow "slide"
		// directly.
		String slidePattern = "^.*(slide[0-9]+).xml$";
		String entryName = null;
		Matcher matcher = null;

		while (entries.hasMoreElements()) {
			entryName = entries.nextElement().getName();
			if (entryName.matches(slidePattern)) {
				matcher = Pattern.compile(slidePattern).matcher(entryName);
				if (matcher.find()) {
					presentation.createSlide(matcher.group(1));
				}
			}
		}

		// Zip entries come in no guaranteed order, so the slide list is sorted once all slides are
		// created.
		Collections.sort(presentation.getSlides());

		templateZipFile.close();
		templateZipFile = null;
	}

	public synchronized ScriptSlide getSlide(int slideNumber) throws Exception {
		Slide slide = presentation.getSlide(slideNumber);
		// The message adds one to the index, so a failed lookup of index 0 reports "slide1".
		if (slide == null)
			throw new Exception("Could not find slide" + (slideNumber + 1));
		else
			return new ScriptSlide(slide);
	}

	public synchronized void getSlide() {
	}

	public synchronized ScriptSlide CopySlide(int copySlideNumber) throws Exception {
		Slide slide = presentation.copySlide(copySlideNumber);
		if (slide == null)
			throw new Exception("Could not find slide" + (copySlideNumber + 1));
		else
			return new ScriptSlide(slide);
	}

	public synchronized void RemoveSlide(int removeSlideNumber) throws Exception {
		Slide slide = presentation.removeSlide(removeSlideNumber);
		if (slide == null)
			throw new Exception("Could not find slide" + (removeSlideNumber + 1));
	}

	public synchronized String Save(String savePath) throws IOException {
		PPTConverter pptConverter = new PPTConverter(presentation);
		savePath = XMatrix.PATH_REPORTPATH + File.separator + savePath;
		checkInReportFolder(savePath);
		try {
			pptConverter.Save(savePath, templatePath);
			return savePath;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing; appending the separator to the
	 * prefix stops a sibling folder such as "reports2" from passing for "reports".
	 */
	private static void checkInReportFolder(String path) throws IOException {
		String base = new File(XMatrix.PATH_REPORTPATH + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Path is outside the report folder : " + path);
		}
	}

}
