/*
 * Prepares an IIM folder under PATH_REPORTPATH holding a red PNG and a two-slide template, then
 * runs server scripts against them. run() signs in as admin and posts a BizScript packet with the
 * script inside it to DataSetServlet, and the test reads back each file the scripts wrote. The
 * ScriptPPT tests fill named shapes, copy and remove slides, try the image fit modes and expect
 * refusals. The exporter tests build PPT, PDF and HML output and refuse absent inputs, and the
 * last test draws each slide as an image. The folder is wiped before and after the class.
 */
package com.gallarel.export.studio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;

/**
 * The image exporters and the slide tool run from server scripts (BizScript through
 * DataSetServlet) on files the test makes: a two-slide .pptx (slide 1: text box TITLE "@TITLE@"
 * and a green picture PIC of 75x75 pt; slide 2: text box BODY), a red 200x100 PNG and HML templates; what each job wrote is read back.
 */
public class ImageExportersTest extends ServletTestSupport {

	/**
	 * The platform path of the IIM folder, used for the test's own file access.
	 */
	private static String mFiles;
	/** the same folder as the scripts name it */
	private static String mRoot;
	/**
	 * Kept so the picture data embedded by each job can be compared byte for byte.
	 */
	private static byte[] mRedPng;

	@BeforeAll
	public static void prepare() throws Exception {
		new XMatrix();
		mFiles = XMatrix.PATH_REPORTPATH + File.separator + "IIM";
		// Backslashes become '/' and a '/' is appended, so a script can append "red.png" and no
		// backslash turns into an escape inside a JavaScript string literal.
		mRoot = mFiles.replace("\\", "/") + "/";
		// Clears whatever an earlier run left before the folder is made again.
		FileSystemHelper.RemoveFolder(mFiles, "");
		new File(mFiles).mkdirs();
		mRedPng = png(200, 100, Color.RED);
		Files.write(new File(mFiles, "red.png").toPath(), mRedPng);
		try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(new File(mFiles, "tpl.pptx"))) {
			XSLFSlide first = show.createSlide();
			textBox(first, "TITLE", "@TITLE@");
			// The template picture is a green 10x10 PNG, so red data read back later proves it was
			// replaced.
			XSLFPictureShape pic = first.createPicture(show.addPicture(png(10, 10, Color.GREEN), PictureType.PNG));
			// The box is 75x75 pt, which at 12700 EMU per point is the 952500 EMU that ext() later
			// reports.
			pic.setAnchor(new Rectangle(20, 100, 75, 75));
			((CTPicture) pic.getXmlObject()).getNvPicPr().getCNvPr().setName("PIC");
			// The second slide holds only the text box BODY with "second", which later asserts use
			// to tell it apart from copies.
			textBox(show.createSlide(), "BODY", "second");
			show.write(out);
		}
	}

	@AfterAll
	public static void cleanUp() {
		FileSystemHelper.RemoveFolder(mFiles, "");
	}

	/**
	 * TYPE_INT_RGB has no alpha, and the fill covers every pixel, so any pixel read back must
	 * equal the colour.
	 */
	private static byte[] png(int width, int height, Color color) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void textBox(XSLFSlide slide, String name, String text) {
		XSLFTextBox box = slide.createTextBox();
		// Every text box is 400x50 pt at 20,20; only its name and text differ.
		box.setAnchor(new Rectangle(20, 20, 400, 50));
		box.setText(text);
		((CTShape) box.getXmlObject()).getNvSpPr().getCNvPr().setName(name);
	}

	/** Runs the inline server script and returns what it wrote as the answer. */
	private String run(String script) throws Exception {
		// The admin session is set up on every call, on the cookie-keeping client that send()
		// uses.
		signIn("admin");
		// The JScript element goes in just before the closing tag of a packet whose parameters and
		// tables are empty; its attribute name is used as it stands.
		String packet = packet("com.gallarel.script.BizScript", "", "").replace("</Packet>",
				"<JScript Code=\"X\" Encryped=\"false\"><![CDATA[" + script + "]]></JScript></Packet>");
		// The answer body is whatever the script passes to WriteResponseText.
		return post("PACKET", packet, "ENC", "false", "OUT", "1");
	}

	private static XSLFShape shape(XSLFSlide slide, String name) {
		for (XSLFShape shape : slide.getShapes()) {
			if (name.equals(shape.getShapeName())) return shape;
		}
		// A shape that is not found fails the test with its name.
		throw new AssertionError("no shape " + name);
	}

	/** the size of the picture in EMU */
	private static String ext(XSLFPictureShape pic) {
		// Reads cx and cy of the picture's transform extent.
		CTPositiveSize2D ext = ((CTPicture) pic.getXmlObject()).getSpPr().getXfrm().getExt();
		return ext.getCx() + "x" + ext.getCy();
	}

	@Test
	public void scriptPptCopiesRemovesAndFillsSlides() throws Exception {
		// The "\\n" in the Java text is a backslash-n inside the script, which WriteText must turn
		// into a line break.
		String answer = run("var ppt = new com.gallarel.script.ppt.ScriptPPT('IIM/tpl.pptx');"
				+ "var s = ppt.getSlide(0); s.WriteText('TITLE', 'line1\\nline2'); s.WriteImage('PIC', 'IIM/red.png');"
				+ "var c = ppt.CopySlide(1); c.WriteText('BODY', 'copied'); ppt.RemoveSlide(1);"
				+ "Matrix.getResponse().WriteResponseText(ppt.Save('IIM/out/result.pptx'));");
		// Save answers with PATH_REPORTPATH, File.separator and the relative path it was given.
		assertEquals(XMatrix.PATH_REPORTPATH + File.separator + "IIM/out/result.pptx", answer);
		try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(answer))) {
			List<XSLFSlide> slides = show.getSlides();
			// The edited first slide and the copy of the second remain after RemoveSlide(1).
			assertEquals(2, slides.size());
			assertEquals("line1\nline2", ((XSLFTextShape) shape(slides.get(0), "TITLE")).getText());
			XSLFPictureShape pic = (XSLFPictureShape) shape(slides.get(0), "PIC");
			// The green template data must be replaced by the red PNG's bytes unchanged.
			assertArrayEquals(mRedPng, pic.getPictureData().getData());
			// 200x100 px is wider than the 75 pt box: shrunk to its width, ratio kept
			assertEquals("952500x476250", ext(pic));
			assertEquals("copied", ((XSLFTextShape) shape(slides.get(1), "BODY")).getText());
		}
	}

	@Test
	public void scriptPptCopiesOfCopiesFitTypesAndRefusals() throws Exception {
		// The UPLOAD folder's names are noted first, so afterwards only files that appeared during
		// the run are deleted.
		File upload = new File(XMatrix.PATH_REPORTPATH, "UPLOAD");
		boolean existed = upload.exists();
		List<String> before = existed ? Arrays.asList(upload.list()) : List.of();
		// The same red PNG, this time given as a data URL instead of a file path.
		String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(mRedPng);
		// The six refused() calls are, in order: a slide index out of range, a removal out of
		// range, an absent image, an absent template, and a '../' path for opening and for saving.
		// Each call must throw inside the script.
		String answer = run("var ppt = new com.gallarel.script.ppt.ScriptPPT('IIM/tpl.pptx');"
				+ "var a = ppt.CopySlide(0); var b = ppt.CopySlide(2); ppt.RemoveSlide(0);"
				+ "a.WriteImage('PIC', 'IIM/red.png', 'height'); b.WriteImage('PIC', '" + dataUrl + "', 'stretch');"
				+ "function refused(f) { try { f(); return 'open'; } catch (e) { return 'refused'; } }"
				+ "var out = [refused(function() { ppt.getSlide(9); }), refused(function() { ppt.RemoveSlide(9); }),"
				+ "refused(function() { ppt.getSlide(1).WriteImage('PIC', 'IIM/none.png'); }), refused(function() { new com.gallarel.script.ppt.ScriptPPT('IIM/none.pptx'); }),"
				+ "refused(function() { new com.gallarel.script.ppt.ScriptPPT('../IIM/tpl.pptx'); }), refused(function() { ppt.Save('../chain.pptx'); })];"
				+ "ppt.Save('IIM/out/chain.pptx'); Matrix.getResponse().WriteResponseText(out.join(','));");
		for (String name : upload.list()) {
			if (!before.contains(name)) new File(upload, name).delete();
		}
		// The folder is removed only when the test created it.
		if (!existed) upload.delete();
		assertEquals("refused,refused,refused,refused,refused,refused", answer);
		try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(new File(mFiles, "out/chain.pptx")))) {
			// slide 1 removed, its copy and the copy of that copy in its place, then slide 2
			List<XSLFSlide> slides = show.getSlides();
			// The existing comment below gives the resulting order; it shows the copy of a copy
			// keeps the first slide's shapes.
			assertEquals(3, slides.size());
			// "height" leaves an image no taller than the box as it is; "stretch" gives it the box
			assertEquals("1905000x952500", ext((XSLFPictureShape) shape(slides.get(0), "PIC")));
			// At 9525 EMU per pixel the 200x100 image is 1905000x952500, its height exactly the
			// 952500 of the box, so "height" left it alone; "stretch" gives the copy the full
			// 952500x952500 box.
			assertEquals("952500x952500", ext((XSLFPictureShape) shape(slides.get(1), "PIC")));
			assertArrayEquals(mRedPng, ((XSLFPictureShape) shape(slides.get(1), "PIC")).getPictureData().getData());
			// Only the copy's picture was written, so its title keeps the template text.
			assertEquals("@TITLE@", ((XSLFTextShape) shape(slides.get(1), "TITLE")).getText());
			assertEquals("second", ((XSLFTextShape) shape(slides.get(2), "BODY")).getText());
		}
	}

	@Test
	public void pptImageExporterSwapsTheFirstPicture() throws Exception {
		// AddVariables replaces @TITLE@ with "A&B", and CreateFile takes the image, the output and
		// the template as full paths and answers true.
		assertEquals("true", run("var ex = new com.gallarel.export.studio.PPTImageExporter(); ex.AddVariables('@TITLE@', 'A&B');"
				+ "Matrix.getResponse().WriteResponseText(ex.CreateFile('" + mRoot + "red.png', '" + mRoot + "out/img.pptx', '" + mRoot + "tpl.pptx'));"));
		try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(new File(mFiles, "out/img.pptx")))) {
			XSLFSlide first = show.getSlides().get(0);
			assertEquals("A&B", ((XSLFTextShape) shape(first, "TITLE")).getText());
			XSLFPictureShape pic = (XSLFPictureShape) shape(first, "PIC");
			assertArrayEquals(mRedPng, pic.getPictureData().getData());
			// The picture gets the same size as in the ScriptPPT case: the box width, with the
			// height halved to keep the ratio.
			assertEquals("952500x476250", ext(pic));
			assertEquals("second", ((XSLFTextShape) shape(show.getSlides().get(1), "BODY")).getText());
		}
	}

	@Test
	public void pdfImageExporterWritesOnePage() throws Exception {
		// An empty template argument still gives a PDF with one page.
		assertEquals("true", run("Matrix.getResponse().WriteResponseText(new com.gallarel.export.studio.PDFImageExporter()"
				+ ".CreateFile('" + mRoot + "red.png', '" + mRoot + "out/img.pdf', ''));"));
		try (PDDocument doc = PDDocument.load(new File(mFiles, "out/img.pdf"))) {
			assertEquals(1, doc.getNumberOfPages());
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
			PDXObjectImage image = page.getResources().getImages().values().iterator().next();
			assertEquals(200, image.getWidth());
			// The centre pixel, at 100,50, must keep the PNG's red.
			assertEquals(Color.RED.getRGB(), image.getRGBImage().getRGB(100, 50));
			String content = new String(page.getContents().getByteArray(), StandardCharsets.ISO_8859_1);
			// The image is drawn at its 200x100 pixel size at x 20, y 670, in PDF units counted up
			// from the bottom, so its top edge is at 770.
			assertTrue(content.contains("200 0 0 100 20 670 cm"), content);
		}
	}

	@Test
	public void pdfImageExporterJpegTiffAndFit() throws Exception {
		// A 1140x3000 JPEG is too large for the page both ways; the bilevel TIFF below is small.
		BufferedImage tall = new BufferedImage(1140, 3000, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(tall, "jpg", new File(mFiles, "tall.jpg"));
		BufferedImage bilevel = new BufferedImage(64, 32, BufferedImage.TYPE_BYTE_BINARY);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// CCITT T.6 compression with a bilevel image gives a fax-coded TIFF, which must reach the
		// PDF as CCITTFaxDecode.
		param.setCompressionType("CCITT T.6");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(mFiles, "fax.tif"))) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(bilevel, null, null), param);
		}
		assertEquals("true,true", run("var ex = new com.gallarel.export.studio.PDFImageExporter();"
				+ "Matrix.getResponse().WriteResponseText(ex.CreateFile('" + mRoot + "tall.jpg', '" + mRoot + "out/tall.pdf', '')"
				+ " + ',' + ex.CreateFile('" + mRoot + "fax.tif', '" + mRoot + "out/fax.pdf', ''));"));
		// 1140x3000 is fitted to the width (570x1500), then to the height: 285x750 at the top
		assertEquals("DCTDecode 285 0 0 750 20 20 cm", drawn("out/tall.pdf"));
		// 738 plus 32 is 770, the same top edge as 20 plus 750 for the tall JPEG and 670 plus 100
		// for the PNG.
		assertEquals("CCITTFaxDecode 64 0 0 32 20 738 cm", drawn("out/fax.pdf"));
	}

	/** the filter of the one image of the PDF and the matrix it is drawn with */
	private static String drawn(String path) throws Exception {
		try (PDDocument doc = PDDocument.load(new File(mFiles, path))) {
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
			PDXObjectImage image = page.getResources().getImages().values().iterator().next();
			String content = new String(page.getContents().getByteArray(), StandardCharsets.ISO_8859_1);
			// Takes the first run of digits, dots and spaces before " cm", the matrix that places
			// the image.
			Matcher matcher = Pattern.compile("[0-9. ]+ cm").matcher(content);
			assertTrue(matcher.find(), content);
			// The cast to COSName expects a single filter name, not an array of filters.
			return ((COSName) image.getCOSStream().getFilters()).getName() + " " + matcher.group().trim();
		}
	}

	@Test
	public void hmlImageExporterFillsXmlAndJsonTemplates() throws Exception {
		// An HML template, starting with a byte order mark, whose TITLE holds @TITLE@, whose
		// picture SIZE is 7500 by 3000, and whose BINDATA Id 1 must receive the image.
		String xml = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><HWPML Version=\"2.8\"><HEAD><DOCSUMMARY><TITLE>@TITLE@</TITLE></DOCSUMMARY></HEAD>"
				+ "<BODY><SECTION Id=\"0\"><P><TEXT><PICTURE><SHAPEOBJECT><SIZE Height=\"3000\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"7500\" WidthRelTo=\"Absolute\"/>"
				+ "<POSITION HorzAlign=\"Left\"/></SHAPEOBJECT><IMAGE BinItem=\"1\"/></PICTURE></TEXT></P></SECTION></BODY>"
				+ "<TAIL><BINDATASTORAGE><BINDATA Encoding=\"Base64\" Id=\"1\">AAAA</BINDATA></BINDATASTORAGE></TAIL></HWPML>";
		Files.write(new File(mFiles, "tpl.hml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// A workbook JSON template with <@TITLE@> in A1 and a Type 15 control whose value is a
		// data URL ending in <@base64Text@>.
		String json = "{\"WorkSheets\":[{\"Name\":\"S\",\"Ranges\":[{\"Range\":\"A1\",\"Value\":\"<@TITLE@>\"}],"
				+ "\"Controls\":[{\"Name\":\"IMG1\",\"Type\":15,\"Range\":\"A2\",\"Value\":\"data:image/png;base64,<@base64Text@>\",\"Width\":200,\"Height\":100}]}]}";
		Files.write(new File(mFiles, "tpl.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		// ClearVariables empties the first run's variables; the second run uses the key TITLE
		// without '@'.
		assertEquals("true,true", run("var ex = new com.gallarel.export.studio.HMLImageExporter(); ex.AddVariables('@TITLE@', 'A&B');"
				+ "var a = ex.CreateFile('" + mRoot + "red.png', '" + mRoot + "out/img.hml', '" + mRoot + "tpl.hml');"
				+ "ex.ClearVariables(''); ex.AddVariables('TITLE', 'Sales');"
				+ "Matrix.getResponse().WriteResponseText(a + ',' + ex.CreateFile('" + mRoot + "red.png', '" + mRoot + "out/json.hml', '" + mRoot + "tpl.json'));"));
		String hml = new String(Files.readAllBytes(new File(mFiles, "out/img.hml").toPath()), StandardCharsets.UTF_8);
		// The '&' of the value must reach the XML escaped as &amp;.
		assertTrue(hml.contains("<TITLE>A&amp;B</TITLE>"), hml);
		// 200 px x 75 = 15000 is wider than the 7500 of the template: 7500 x 3750
		assertTrue(hml.contains("<SIZE Height=\"3750.0\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"7500.0\" WidthRelTo=\"Absolute\"/><POSITION"), hml);
		// The 7 skipped chars are those of Id="1">, so data is just the Base64 text.
		String data = hml.substring(hml.indexOf("Id=\"1\">") + 7, hml.indexOf("</BINDATA>"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
		// A red pixel at 199,99 shows the whole 200x100 image was stored, not a cropped or smaller
		// one.
		assertEquals(Color.RED.getRGB(), image.getRGB(199, 99));
		String fromJson = new String(Files.readAllBytes(new File(mFiles, "out/json.hml").toPath()), StandardCharsets.UTF_8);
		// The JSON template's output must hold the TITLE value and a BINDATA element.
		assertTrue(fromJson.contains("Sales") && fromJson.contains("<BINDATA"), fromJson);
	}

	@Test
	public void exportersRefuseMissingFiles() throws Exception {
		// An HML template with no BINDATA element to receive the image.
		Files.write(new File(mFiles, "nobin.hml").toPath(), "\uFEFF<?xml version=\"1.0\"?><HWPML><BODY/></HWPML>".getBytes(StandardCharsets.UTF_8));
		String pkg = "com.gallarel.export.studio.";
		// A PPT template that does not exist makes the exporter throw; the other three cases
		// answer false.
		assertEquals("refused,false,false,false", run("function refused(f) { try { return f(); } catch (e) { return 'refused'; } }"
				+ "Matrix.getResponse().WriteResponseText([refused(function() { return new " + pkg + "PPTImageExporter().CreateFile('" + mRoot + "red.png', '" + mRoot + "out/x.pptx', '" + mRoot + "none.pptx'); }),"
				+ "new " + pkg + "PDFImageExporter().CreateFile('" + mRoot + "none.png', '" + mRoot + "out/x.pdf', ''),"
				+ "new " + pkg + "HMLImageExporter().CreateFile('" + mRoot + "red.png', '" + mRoot + "out/x.hml', '" + mRoot + "none.hml'),"
				+ "new " + pkg + "HMLImageExporter().CreateFile('" + mRoot + "red.png', '" + mRoot + "out/x.hml', '" + mRoot + "nobin.hml')].join(','));"));
		// None of the refused jobs may leave an output file.
		assertTrue(!new File(mFiles, "out/x.pptx").exists() && !new File(mFiles, "out/x.pdf").exists() && !new File(mFiles, "out/x.hml").exists());
	}

	@Test
	public void convertPptToImgDrawsEachSlide() throws Exception {
		// The third argument asks for 2 slides, and the answer is the number of slides drawn.
		assertEquals("2", run("Matrix.getResponse().WriteResponseText(new com.gallarel.ppt.aspose.ConvertPptToImg()"
				+ ".convert('" + mRoot + "tpl.pptx', '" + mRoot + "out/slides', 2, 'png'));"));
		// Output files are numbered from 1, as slide_1.png and slide_2.png.
		assertTrue(new File(mFiles, "out/slides/slide_1.png").isFile() && new File(mFiles, "out/slides/slide_2.png").isFile());
	}
}
