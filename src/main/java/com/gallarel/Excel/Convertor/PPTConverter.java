/*
 * Turns a .pptx template into an output package. Save opens the template zip. buildPackage reads
 * the presentation, its relationships and the content types, rebuilds the slide list, and fills
 * the changed, new and dropped part sets. writePackage then streams the template entries with
 * those changes applied and appends the new parts. The part maps, the media counter and the open
 * template are instance state shared by these steps, so buildPackage has to run before
 * writePackage, while mTemplate is still open.
 */
package com.gallarel.Excel.Convertor;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.ppt.Presentation;
import com.gallarel.ppt.Slide;
import com.gallarel.ppt.drawing.DrawingGroup;
import com.gallarel.ppt.drawing.Image;
import com.gallarel.ppt.drawing.ShapeText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a .pptx from the template package and the Presentation model. Slides keep the template
 * order; each copy follows its source slide (and the copies made before it), slides flagged
 * removed are dropped with their notes. A copy starts from the template XML of the slide it was
 * copied from, without notes or comments. The texts and images of each slide fill the shapes
 * whose name (p:cNvPr name) equals the element name: a text replaces the shape's paragraphs (one
 * paragraph per line, formatted like the first run), an image is stored as a new media part and
 * replaces the picture (a plain shape becomes a picture in the same box). The picture keeps the
 * box's top-left corner; fit type "width" (default) shrinks an image wider than the box to its
 * width, "height" one taller than the box to its height, both keeping the ratio, and "stretch"
 * gives it the box size.
 */
public class PPTConverter {
	/**
	 * Child lookups match elements by these namespace URIs and by local name, so the prefix a
	 * template binds to them does not matter.
	 */
	private static final String NS_P = "http://schemas.openxmlformats.org/presentationml/2006/main";
	private static final String NS_P14 = "http://schemas.microsoft.com/office/powerpoint/2010/main";
	private static final String NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
	private static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
	private static final String NS_CT = "http://schemas.openxmlformats.org/package/2006/content-types";
	/**
	 * Relationship types are full URIs; REL_SLIDE, for example, is NS_R followed by /slide.
	 */
	private static final String REL_SLIDE = NS_R + "/slide";
	private static final String REL_IMAGE = NS_R + "/image";
	private static final String CT_SLIDE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";
	private static final String PRESENTATION_PART = "ppt/presentation.xml";
	private static final String CONTENT_TYPES_PART = "[Content_Types].xml";

	private Presentation mPresentation;
	/**
	 * Open only during Save: readPart and writePackage read from it, and the finally block closes
	 * it and clears it.
	 */
	private ZipFile mTemplate;
	/** template parts written with new content */
	private HashMap<String, byte[]> mChangedParts = new HashMap<String, byte[]>();
	/** template parts left out */
	private HashSet<String> mDroppedParts = new HashSet<String>();
	/** parts added after the template parts */
	private LinkedHashMap<String, byte[]> mNewParts = new LinkedHashMap<String, byte[]>();
	/** image extension -> content type, for the media added */
	private HashMap<String, String> mMediaTypes = new HashMap<String, String>();
	/**
	 * Highest N of ppt/media/imageN.* seen in the template or handed out since, so each added
	 * image gets a fresh name.
	 */
	private int mMediaIndex = 0;

	public PPTConverter(Presentation presentation) {
		mPresentation = presentation;
	}

	/**
	 * On any failure the output at savePath is deleted. IOExceptions are rethrown unchanged, and
	 * other exceptions are wrapped in one.
	 */
	public void Save(String savePath, String templatePath) throws IOException {
		LogManager.WriteLog("PPTConverter.Save savePath=" + savePath + ", templatePath=" + templatePath);
		boolean saved = false;
		try {
			// The template is opened from its absolute path and must stay open until writePackage
			// has copied its entries.
			mTemplate = new ZipFile(new File(templatePath).getAbsoluteFile());
			buildPackage();
			writePackage(savePath);
			saved = true;
		} catch (IOException ex) {
			LogManager.WriteLog("PPTConverter.Save", ex);
			throw ex;
		} catch (Exception ex) {
			LogManager.WriteLog("PPTConverter.Save", ex);
			throw new IOException("PPTConverter.Save : " + ex.getMessage(), ex);
		} finally {
			if (mTemplate != null) {
				try { mTemplate.close(); } catch (Exception e) {}
				mTemplate = null;
			}
			// saved is set only after writePackage returns, so an exception in either step leads
			// to RemoveFile on savePath.
			if (!saved) {
				FileSystemHelper.RemoveFile(savePath);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Package
	////////////////////////////////////////////////////////////////////////////////////

	private void buildPackage() throws Exception {
		// With ppt/media/image1.png and image3.jpeg in the template, mMediaIndex ends at 3 and the
		// first added image becomes image4.
		Pattern mediaPattern = Pattern.compile("^ppt/media/image([0-9]+)\\..*$");
		Enumeration<? extends ZipEntry> entries = mTemplate.getEntries();
		while (entries.hasMoreElements()) {
			Matcher matcher = mediaPattern.matcher(entries.nextElement().getName());
			if (matcher.matches()) {
				mMediaIndex = Math.max(mMediaIndex, Integer.parseInt(matcher.group(1)));
			}
		}

		// Gives ppt/_rels/presentation.xml.rels; parse throws when any of these three parts is
		// missing, which aborts Save.
		String presRelsPart = getRelsPart(PRESENTATION_PART);
		Document presDoc = parse(readPart(PRESENTATION_PART));
		Document presRels = parse(readPart(presRelsPart));
		Document contentTypes = parse(readPart(CONTENT_TYPES_PART));

		// slide name (slideN) -> relationship id and part name, from the presentation rels
		HashMap<String, String> slideRelIds = new HashMap<String, String>();
		HashMap<String, String> slideParts = new HashMap<String, String>();
		// Only slide relationships are indexed. Targets resolve against ppt/presentation.xml, so
		// "slides/slide2.xml" gives part ppt/slides/slide2.xml and name slide2.
		for (Element rel : getChildren(presRels.getDocumentElement(), NS_PKG_REL, "Relationship")) {
			if (REL_SLIDE.equals(rel.getAttribute("Type"))) {
				String part = resolveTarget(PRESENTATION_PART, rel.getAttribute("Target"));
				String name = getSlideName(part);
				slideRelIds.put(name, rel.getAttribute("Id"));
				slideParts.put(name, part);
			}
		}

		// template slides in presentation order, each followed by its copies
		Element sldIdLst = getChild(presDoc.getDocumentElement(), NS_P, "sldIdLst");
		HashMap<Slide, Element> sldIds = new HashMap<Slide, Element>();
		ArrayList<Slide> order = new ArrayList<Slide>();
		// Starting at 255 makes the first id handed to a copy at least 256; with template ids 256
		// and 257, copies get 258, 259 and so on.
		long maxSldId = 255;
		if (sldIdLst != null) {
			for (Element sldId : getChildren(sldIdLst, NS_P, "sldId")) {
				maxSldId = Math.max(maxSldId, Long.parseLong(sldId.getAttribute("id")));
				String name = null;
				// Linear search for the slide name whose relationship id equals this sldId's r:id.
				for (Map.Entry<String, String> entry : slideRelIds.entrySet()) {
					if (entry.getValue().equals(sldId.getAttributeNS(NS_R, "id"))) {
						name = entry.getKey();
					}
				}
				Slide slide = name == null ? null : mPresentation.getSlide(name);
				if (slide == null) {
					// a slide the model does not know stays as it is
					slide = new Slide("slide0");
				}
				sldIds.put(slide, sldId);
				addWithCopies(slide, order);
			}
		}

		// removed template slides: out of the lists, parts and notes dropped
		HashSet<String> removedRelIds = new HashSet<String>();
		HashSet<String> removedSldIds = new HashSet<String>();
		// Only template slides are dropped here. Copies have no template part and are skipped, as
		// are names with no slide relationship.
		for (Slide slide : mPresentation.getRemoveSlides()) {
			String part = slideParts.get(slide.getSlideName());
			if (slide.isCopy() || part == null) {
				continue;
			}
			// The sldId id is kept so that the slide's entry in the section lists can be removed
			// below.
			if (sldIds.containsKey(slide)) {
				removedSldIds.add(sldIds.get(slide).getAttribute("id"));
			}
			dropPart(part);
			// Notes slides linked from the removed slide are dropped too, and dropPart also drops
			// each one's relationships part.
			byte[] rels = readPart(getRelsPart(part));
			if (rels != null) {
				for (Element rel : getChildren(parse(rels).getDocumentElement(), NS_PKG_REL, "Relationship")) {
					if (rel.getAttribute("Type").endsWith("/notesSlide")) {
						dropPart(resolveTarget(part, rel.getAttribute("Target")));
					}
				}
			}
		}
		// their relationships, and any other of the presentation to a dropped part (notes)
		for (Element rel : getChildren(presRels.getDocumentElement(), NS_PKG_REL, "Relationship")) {
			// External targets are URLs, not parts, so they are never resolved against the
			// package.
			if (!"External".equals(rel.getAttribute("TargetMode"))
					&& mDroppedParts.contains(resolveTarget(PRESENTATION_PART, rel.getAttribute("Target")))) {
				removedRelIds.add(rel.getAttribute("Id"));
				presRels.getDocumentElement().removeChild(rel);
			}
		}
		// other references to the removed relationships (custom shows)
		NodeList all = presDoc.getElementsByTagName("*");
		ArrayList<Element> unused = new ArrayList<Element>();
		for (int i = 0; i < all.getLength(); i++) {
			Element el = (Element) all.item(i);
			if (removedRelIds.contains(el.getAttributeNS(NS_R, "id"))) {
				unused.add(el);
			}
		}
		for (Element el : unused) {
			el.getParentNode().removeChild(el);
		}

		// sections (PowerPoint 2010) list the slides by sldId id
		HashMap<String, Element> sectionIds = new HashMap<String, Element>();
		// The p14:sldId entries sit inside section lists. The first entry found gives the list
		// that receives copies with no earlier entry, and a shallow model to clone for new
		// entries.
		NodeList sectionList = presDoc.getElementsByTagNameNS(NS_P14, "sldId");
		Element firstSectionList = null;
		Element sectionModel = null;
		for (int i = 0; i < sectionList.getLength(); i++) {
			Element el = (Element) sectionList.item(i);
			if (firstSectionList == null) {
				firstSectionList = (Element) el.getParentNode();
				sectionModel = (Element) el.cloneNode(false);
			}
			sectionIds.put(el.getAttribute("id"), el);
		}
		// A removed slide also leaves its section, so no section entry points at an id that is
		// gone.
		for (String id : removedSldIds) {
			if (sectionIds.containsKey(id)) {
				Element el = sectionIds.remove(id);
				el.getParentNode().removeChild(el);
			}
		}

		// slide list rebuilt in the output order; copies get new ids, relationships and parts
		if (sldIdLst != null) {
			// getChildren returns a snapshot list, so each sldId can be removed while looping over
			// it.
			for (Element sldId : getChildren(sldIdLst, NS_P, "sldId")) {
				sldIdLst.removeChild(sldId);
			}
		}
		String prevSldId = null;
		// order only gets entries inside the sldIdLst != null branch above, so whenever this loop
		// runs, sldIdLst exists for the appendChild below.
		for (Slide slide : order) {
			String part;
			Element sldId;
			if (slide.isCopy()) {
				// A copy named slide7 becomes part ppt/slides/slide7.xml. The presentation relates
				// it as slides/slide7.xml, and it gets a content type override of its own.
				part = "ppt/slides/" + slide.getSlideName() + ".xml";
				String relId = addRelationship(presRels, REL_SLIDE, "slides/" + slide.getSlideName() + ".xml");
				sldId = createElement(presDoc, NS_P, "sldId");
				sldId.setAttribute("id", String.valueOf(++maxSldId));
				sldId.setAttributeNS(NS_R, getPrefix(presDoc, NS_R, "r") + ":id", relId);
				addOverride(contentTypes, part, CT_SLIDE);
				if (firstSectionList != null) {
					// The copy's section entry goes right after the entry of the slide written
					// before it, so it lands in that slide's section. When that slide has no
					// entry, or the copy comes first, the entry goes at the start of the first
					// section list.
					Element prev = prevSldId == null ? null : sectionIds.get(prevSldId);
					Element sectionId = (Element) sectionModel.cloneNode(false);
					sectionId.setAttribute("id", sldId.getAttribute("id"));
					if (prev != null) {
						prev.getParentNode().insertBefore(sectionId, prev.getNextSibling());
					} else {
						firstSectionList.insertBefore(sectionId, firstSectionList.getFirstChild());
					}
					sectionIds.put(sldId.getAttribute("id"), sectionId);
				}
				writeCopySlide(slide, part, getSourcePart(slide, slideParts));
			} else {
				part = slideParts.get(slide.getSlideName());
				sldId = sldIds.get(slide);
				// A template slide with nothing to fill keeps its template bytes, because
				// writePackage copies unchanged parts as they are.
				if (slide.getDrawingGroups().size() > 0) {
					writeTemplateSlide(slide, part);
				}
			}
			sldIdLst.appendChild(sldId);
			prevSldId = sldId.getAttribute("id");
		}
		// With every slide removed, the empty list element itself is taken out.
		if (sldIdLst != null && order.isEmpty()) {
			sldIdLst.getParentNode().removeChild(sldIdLst);
		}

		// dropped parts out of the content types; defaults for the media types added
		for (Element override : getChildren(contentTypes.getDocumentElement(), NS_CT, "Override")) {
			// PartName starts with a slash, so "/ppt/slides/slide2.xml" is compared as
			// ppt/slides/slide2.xml.
			if (mDroppedParts.contains(override.getAttribute("PartName").substring(1))) {
				contentTypes.getDocumentElement().removeChild(override);
			}
		}
		for (Map.Entry<String, String> entry : mMediaTypes.entrySet()) {
			boolean found = false;
			// Extensions compare case-insensitively, so an existing PNG default also covers an
			// added png.
			for (Element def : getChildren(contentTypes.getDocumentElement(), NS_CT, "Default")) {
				found |= entry.getKey().equalsIgnoreCase(def.getAttribute("Extension"));
			}
			if (!found) {
				Element def = contentTypes.createElementNS(NS_CT, "Default");
				def.setAttribute("Extension", entry.getKey());
				def.setAttribute("ContentType", entry.getValue());
				// Each new default is inserted as the root's first child.
				contentTypes.getDocumentElement().insertBefore(def, contentTypes.getDocumentElement().getFirstChild());
			}
		}

		// These replace the template bytes of the three parts when writePackage runs.
		mChangedParts.put(PRESENTATION_PART, toBytes(presDoc));
		mChangedParts.put(presRelsPart, toBytes(presRels));
		mChangedParts.put(CONTENT_TYPES_PART, toBytes(contentTypes));
	}

	/**
	 * Adds the slide (unless removed) and then, recursively, the copies made from it.
	 */
	private void addWithCopies(Slide slide, ArrayList<Slide> order) {
		// A removed slide is left out, but its copies are still visited, so a copy is kept even
		// when its source is removed. Each copy follows its source directly, and a copy of that
		// copy follows it in turn, depth first.
		if (!slide.isRemove()) {
			order.add(slide);
		}
		for (Slide copy : mPresentation.getSlideWithCopy(slide.getSlideName())) {
			// Only direct copies of this slide recurse here; the copy != slide check keeps a slide
			// that lists itself from recursing forever.
			if (copy != slide && copy.isCopy() && slide.getSlideName().equals(copy.getOriSlideName())) {
				addWithCopies(copy, order);
			}
		}
	}

	/**
	 * The template part a copy starts from: that of the template slide at the end of its copy chain.
	 */
	private String getSourcePart(Slide copy, HashMap<String, String> slideParts) {
		// For copy C made from copy B made from slide3, the loop walks from B to slide3 and
		// returns slide3's template part. A name the model does not know ends the walk.
		String name = copy.getOriSlideName();
		Slide source = mPresentation.getSlide(name);
		while (source != null && source.isCopy()) {
			name = source.getOriSlideName();
			source = mPresentation.getSlide(name);
		}
		// A name without a presentation relationship falls back to the standard slide path, and
		// writeCopySlide throws if that part is absent.
		return slideParts.containsKey(name) ? slideParts.get(name) : "ppt/slides/" + name + ".xml";
	}

	private void writeTemplateSlide(Slide slide, String part) throws Exception {
		String relsPart = getRelsPart(part);
		Document slideDoc = parse(readPart(part));
		Document relsDoc = parseRels(readPart(relsPart));
		fillSlide(slide, slideDoc, relsDoc);
		mChangedParts.put(part, toBytes(slideDoc));
		// When the template slide has no relationships part, its new one is added as a new part;
		// otherwise the existing part is replaced.
		if (readPart(relsPart) != null) {
			mChangedParts.put(relsPart, toBytes(relsDoc));
		} else {
			mNewParts.put(relsPart, toBytes(relsDoc));
		}
	}

	private void writeCopySlide(Slide slide, String part, String sourcePart) throws Exception {
		byte[] source = readPart(sourcePart);
		if (source == null) {
			throw new IOException("Could not find slide part " + sourcePart + " to copy");
		}
		Document slideDoc = parse(source);
		// A missing source relationships part gives an empty Relationships document, which then
		// receives the image relationships.
		Document relsDoc = parseRels(readPart(getRelsPart(sourcePart)));
		// notes and comments belong to one slide only
		for (Element rel : getChildren(relsDoc.getDocumentElement(), NS_PKG_REL, "Relationship")) {
			String type = rel.getAttribute("Type");
			if (type.endsWith("/notesSlide") || type.endsWith("/comments")) {
				relsDoc.getDocumentElement().removeChild(rel);
			}
		}
		fillSlide(slide, slideDoc, relsDoc);
		// Copies are new parts, written after all template entries.
		mNewParts.put(part, toBytes(slideDoc));
		mNewParts.put(getRelsPart(part), toBytes(relsDoc));
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Slide content
	////////////////////////////////////////////////////////////////////////////////////

	private void fillSlide(Slide slide, Document slideDoc, Document relsDoc) throws Exception {
		// Each drawing group is matched by shape name. A group whose shape is missing is logged
		// and skipped, and the rest of the slide is still filled.
		for (DrawingGroup drawingGroup : slide.getDrawingGroups()) {
			ArrayList<Element> shapes = findShapes(slideDoc, drawingGroup.getName());
			if (shapes.isEmpty()) {
				LogManager.WriteLog("ERROR", "PPTConverter: no shape named '" + drawingGroup.getName() + "' on " + slide.getSlideName());
				continue;
			}
			if (drawingGroup.getDrawingType() == DrawingGroup.DrawingType.Text) {
				for (Element shape : shapes) {
					setShapeText(shape, ((ShapeText) drawingGroup).getText());
				}
			} else if (drawingGroup.getDrawingType() == DrawingGroup.DrawingType.Image) {
				Image image = (Image) drawingGroup;
				// Each group gets one image part and one relationship, shared by every shape of
				// that name on the slide.
				String relId = addImage(relsDoc, image);
				for (Element shape : shapes) {
					setShapeImage(shape, relId, image);
				}
			}
		}
	}

	private ArrayList<Element> findShapes(Document slideDoc, String name) {
		ArrayList<Element> shapes = new ArrayList<Element>();
		NodeList list = slideDoc.getElementsByTagNameNS(NS_P, "cNvPr");
		for (int i = 0; i < list.getLength(); i++) {
			Element cNvPr = (Element) list.item(i);
			// cNvPr sits in the shape's non-visual properties, so its grandparent is the shape.
			// The group tree's own cNvPr has spTree as its grandparent and is excluded.
			Node shape = cNvPr.getParentNode().getParentNode();
			if (cNvPr.getAttribute("name").equals(name) && shape instanceof Element && !"spTree".equals(shape.getLocalName())) {
				shapes.add((Element) shape);
			}
		}
		return shapes;
	}

	/**
	 * Replaces the paragraphs of the shape's text body by the lines of text, with the paragraph
	 * and run properties of its first paragraph.
	 */
	private void setShapeText(Element shape, String text) {
		Document doc = shape.getOwnerDocument();
		Element txBody = getChild(shape, NS_P, "txBody");
		if (txBody == null) {
			// Only a p:sp gets a new text body. It is placed before extLst, or appended when there
			// is none, because insertBefore with a null reference appends.
			if (!"sp".equals(shape.getLocalName())) {
				LogManager.WriteLog("ERROR", "PPTConverter: shape '" + getShapeName(shape) + "' cannot hold text");
				return;
			}
			txBody = createElement(doc, NS_P, "txBody");
			txBody.appendChild(createElement(doc, NS_A, "bodyPr"));
			txBody.appendChild(createElement(doc, NS_A, "lstStyle"));
			shape.insertBefore(txBody, getChild(shape, NS_P, "extLst"));
		}

		// Formatting comes from the first paragraph only, and is read before all paragraphs are
		// removed.
		Element modelP = getChild(txBody, NS_A, "p");
		Element pPr = null;
		Element rPr = null;
		Element endParaRPr = null;
		if (modelP != null) {
			pPr = getChild(modelP, NS_A, "pPr");
			endParaRPr = getChild(modelP, NS_A, "endParaRPr");
			Element run = getChild(modelP, NS_A, "r");
			if (run != null) {
				rPr = getChild(run, NS_A, "rPr");
			}
			// run and paragraph-end properties are of one type: either stands in for the other
			if (rPr == null && endParaRPr != null) {
				rPr = copyElement(endParaRPr, "rPr");
			} else if (endParaRPr == null && rPr != null) {
				endParaRPr = copyElement(rPr, "endParaRPr");
			}
		}
		for (Element p : getChildren(txBody, NS_A, "p")) {
			txBody.removeChild(p);
		}

		// The -1 limit keeps trailing empty lines: "a\n" gives two paragraphs, and an empty or
		// null text gives one empty paragraph.
		String[] lines = ExcelWriter.getValidXmlText(text == null ? "" : text).split("\r\n|\r|\n", -1);
		for (String line : lines) {
			Element p = createElement(doc, NS_A, "p");
			if (pPr != null) {
				// Each paragraph gets its own clone, because a DOM node can have only one parent.
				p.appendChild(pPr.cloneNode(true));
			}
			// An empty line becomes a paragraph with no run, keeping only its paragraph properties
			// and end properties.
			if (line.length() > 0) {
				Element run = createElement(doc, NS_A, "r");
				if (rPr != null) {
					run.appendChild(rPr.cloneNode(true));
				}
				Element t = createElement(doc, NS_A, "t");
				t.setTextContent(line);
				run.appendChild(t);
				p.appendChild(run);
			}
			if (endParaRPr != null) {
				p.appendChild(endParaRPr.cloneNode(true));
			}
			txBody.appendChild(p);
		}
	}

	/** a copy of the element (attributes and content) under another name of its namespace */
	private static Element copyElement(Element source, String localName) {
		Element copy = createElement(source.getOwnerDocument(), source.getNamespaceURI(), localName);
		NamedNodeMap attrs = source.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Attributes are cloned with their namespaces, so namespaced attributes keep them on
			// the copy.
			copy.setAttributeNodeNS((Attr) attrs.item(i).cloneNode(true));
		}
		for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
			copy.appendChild(child.cloneNode(true));
		}
		return copy;
	}

	/**
	 * Points the picture at the image relationship (a plain shape is turned into a picture with
	 * the same name, placeholder and box) and sizes it by the fit type.
	 */
	private void setShapeImage(Element shape, String relId, Image image) {
		Document doc = shape.getOwnerDocument();
		Element blipFill;
		Element spPr;
		if ("pic".equals(shape.getLocalName())) {
			blipFill = getChild(shape, NS_P, "blipFill");
			spPr = getChild(shape, NS_P, "spPr");
		} else if ("sp".equals(shape.getLocalName())) {
			// The p:sp is rebuilt as a p:pic. Its cNvPr, nvPr, spPr and style are moved, not
			// cloned, so the name, id, placeholder and box carry over, and picLocks noChangeAspect
			// is added.
			Element nvSpPr = getChild(shape, NS_P, "nvSpPr");
			Element pic = createElement(doc, NS_P, "pic");
			Element nvPicPr = createElement(doc, NS_P, "nvPicPr");
			nvPicPr.appendChild(getChild(nvSpPr, NS_P, "cNvPr"));
			Element cNvPicPr = createElement(doc, NS_P, "cNvPicPr");
			Element picLocks = createElement(doc, NS_A, "picLocks");
			picLocks.setAttribute("noChangeAspect", "1");
			cNvPicPr.appendChild(picLocks);
			nvPicPr.appendChild(cNvPicPr);
			Element nvPr = getChild(nvSpPr, NS_P, "nvPr");
			nvPicPr.appendChild(nvPr != null ? nvPr : createElement(doc, NS_P, "nvPr"));
			pic.appendChild(nvPicPr);
			blipFill = createElement(doc, NS_P, "blipFill");
			pic.appendChild(blipFill);
			spPr = getChild(shape, NS_P, "spPr");
			pic.appendChild(spPr != null ? spPr : createElement(doc, NS_P, "spPr"));
			Element style = getChild(shape, NS_P, "style");
			if (style != null) {
				pic.appendChild(style);
			}
			// Replacing the shape in its parent keeps the picture at the shape's place in the
			// drawing order.
			shape.getParentNode().replaceChild(pic, shape);
		} else {
			LogManager.WriteLog("ERROR", "PPTConverter: shape '" + getShapeName(shape) + "' cannot hold an image");
			return;
		}

		// A missing blip is put first in blipFill. r:embed then points at the new image
		// relationship, and any r:link is removed so only the embedded image is referenced.
		Element blip = getChild(blipFill, NS_A, "blip");
		if (blip == null) {
			blip = createElement(doc, NS_A, "blip");
			blipFill.insertBefore(blip, blipFill.getFirstChild());
		}
		blip.setAttributeNS(NS_R, getPrefix(doc, NS_R, "r") + ":embed", relId);
		blip.removeAttributeNS(NS_R, "link");
		// the extensions of the old picture (an SVG version, for one) would show instead
		Element blipExt = getChild(blip, NS_A, "extLst");
		if (blipExt != null) {
			blip.removeChild(blipExt);
		}
		// the crop of the old picture does not fit the new one
		Element srcRect = getChild(blipFill, NS_A, "srcRect");
		if (srcRect != null) {
			blipFill.removeChild(srcRect);
		}
		// With neither stretch nor tile present, stretch with fillRect is added so the image fills
		// the box.
		if (getChild(blipFill, NS_A, "stretch") == null && getChild(blipFill, NS_A, "tile") == null) {
			Element stretch = createElement(doc, NS_A, "stretch");
			stretch.appendChild(createElement(doc, NS_A, "fillRect"));
			blipFill.appendChild(stretch);
		}

		// without its own box (a placeholder taking the layout's) the picture fills that box
		Element xfrm = getChild(spPr, NS_A, "xfrm");
		Element ext = xfrm == null ? null : getChild(xfrm, NS_A, "ext");
		if (ext == null) {
			return;
		}
		// Take a box with cx 1000 and cy 500 and an image 2000 by 800. Fit width gives 1000 by
		// 400, fit height gives 1250 by 500 (wider than the box), and stretch gives 1000 by 500.
		// Image sizes are compared directly with cx and cy, and off is left untouched.
		double boxWidth = Double.parseDouble(ext.getAttribute("cx"));
		double boxHeight = Double.parseDouble(ext.getAttribute("cy"));
		double width = image.getWidth();
		double height = image.getHeight();
		if ("stretch".equals(image.getFitType())) {
			width = boxWidth;
			height = boxHeight;
		} else if ("height".equals(image.getFitType())) {
			if (height > boxHeight) {
				width = width * boxHeight / height;
				height = boxHeight;
			}
		} else if (width > boxWidth) {
			height = height * boxWidth / width;
			width = boxWidth;
		}
		// Rounded to whole numbers, as cx and cy are written as integers.
		ext.setAttribute("cx", String.valueOf(Math.round(width)));
		ext.setAttribute("cy", String.valueOf(Math.round(height)));
	}

	/**
	 * Stores the image file as a new media part and relates it to the slide; returns the id.
	 */
	private String addImage(Document relsDoc, Image image) throws IOException {
		// The lowercased extension is looked up in WorkBook.IMAGE_CONTENT_TYPES, and the extension
		// keeps its lowercase form in the media part name.
		String ext = image.getFileExt().toLowerCase();
		String contentType = getImageContentType(ext);
		if (contentType == null) {
			// no usable extension: the format ImageIO reads from the file
			ImageInputStream stream = ImageIO.createImageInputStream(image.getImageFile());
			try {
				Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
				ext = readers != null && readers.hasNext() ? readers.next().getFormatName().toLowerCase() : "";
			} finally {
				// The stream is closed even when the reader lookup throws.
				if (stream != null) stream.close();
			}
			contentType = getImageContentType(ext);
			// A format that ImageIO does not recognise, or one missing from the table, fails the
			// whole Save.
			if (contentType == null) {
				throw new IOException("Unsupported image type : " + image.getImageFile());
			}
		}
		// After image3 in the template, the first image added is image4 and the next image5.
		String fileName = "image" + (++mMediaIndex) + "." + ext;
		mNewParts.put("ppt/media/" + fileName, Files.readAllBytes(image.getImageFile().toPath()));
		// One default content type per extension. Slides are filled before buildPackage adds the
		// defaults, so every extension added here gets one.
		mMediaTypes.put(ext, contentType);
		// The target is relative to ppt/slides, so ../media/image4.png resolves to
		// ppt/media/image4.png.
		return addRelationship(relsDoc, REL_IMAGE, "../media/" + fileName);
	}

	private static String getImageContentType(String ext) {
		for (String[] type : WorkBook.IMAGE_CONTENT_TYPES) {
			if (type[0].equals(ext)) return type[1];
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Parts and XML
	////////////////////////////////////////////////////////////////////////////////////

	private void writePackage(String savePath) throws IOException {
		File file = new File(savePath);
		// An existing output file is deleted first; otherwise its folders are created with the
		// same call WriteTextFile uses.
		if (file.exists()) {
			file.delete();
		} else {
			FileSystemHelper.CreateFolder(savePath, true);
		}
		FileOutputStream outStream = new FileOutputStream(file);
		ZipOutputStream zipStream = new ZipOutputStream(outStream);
		try {
			zipStream.setEncoding("UTF-8");
			Enumeration<? extends ZipEntry> entries = mTemplate.getEntries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Template entries keep their order. A name present in mNewParts is written only
				// from there, and dropped names are not written at all.
				if (mDroppedParts.contains(name) || mNewParts.containsKey(name)) {
					continue;
				}
				zipStream.putNextEntry(new ZipEntry(name));
				// Unchanged entries are copied from the template as read.
				zipStream.write(mChangedParts.containsKey(name) ? mChangedParts.get(name) : readPart(name));
				zipStream.closeEntry();
			}
			// New parts follow in the order they were added, because mNewParts is a LinkedHashMap.
			for (Map.Entry<String, byte[]> part : mNewParts.entrySet()) {
				zipStream.putNextEntry(new ZipEntry(part.getKey()));
				zipStream.write(part.getValue());
				zipStream.closeEntry();
			}
			zipStream.finish();
		} finally {
			// The zip stream is closed before the file stream it wraps.
			zipStream.close();
			outStream.close();
		}
	}

	/**
	 * Drops the part and its relationships part.
	 */
	private void dropPart(String part) {
		mDroppedParts.add(part);
		mDroppedParts.add(getRelsPart(part));
	}

	private byte[] readPart(String name) throws IOException {
		ZipEntry entry = mTemplate.getEntry(name);
		// Returns null for a part the template lacks; the rels callers treat that as absent, while
		// parse throws for required parts.
		if (entry == null) {
			return null;
		}
		InputStream stream = mTemplate.getInputStream(entry);
		try {
			return stream.readAllBytes();
		} finally {
			stream.close();
		}
	}

	/** "ppt/slides/slide1.xml" -> "ppt/slides/_rels/slide1.xml.rels" */
	private static String getRelsPart(String part) {
		// A name with no slash, such as [Content_Types].xml, gives idx -1 and the rels path
		// _rels/[Content_Types].xml.rels.
		int idx = part.lastIndexOf('/');
		return part.substring(0, idx + 1) + "_rels/" + part.substring(idx + 1) + ".rels";
	}

	/** "ppt/slides/slide1.xml" -> "slide1" */
	private static String getSlideName(String part) {
		String name = part.substring(part.lastIndexOf('/') + 1);
		return name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
	}

	/** the part name a relationship target of the source part points at */
	private static String resolveTarget(String sourcePart, String target) {
		// A leading slash marks a package-absolute target.
		if (target.startsWith("/")) {
			return target.substring(1);
		}
		// Trace with source ppt/slides/slide1.xml and target ../notesSlides/notesSlide1.xml: the
		// path starts as [ppt, slides], .. pops slides, and the result is
		// ppt/notesSlides/notesSlide1.xml. A .. above the root is ignored, and . and empty
		// segments are skipped.
		ArrayList<String> path = new ArrayList<String>();
		String[] folders = sourcePart.split("/");
		for (int i = 0; i < folders.length - 1; i++) {
			path.add(folders[i]);
		}
		for (String segment : target.split("/")) {
			if ("..".equals(segment)) {
				if (!path.isEmpty()) path.remove(path.size() - 1);
			} else if (!".".equals(segment) && segment.length() > 0) {
				path.add(segment);
			}
		}
		return String.join("/", path);
	}

	/**
	 * Adds a relationship with the next free rIdN and returns the id.
	 */
	private static String addRelationship(Document relsDoc, String type, String target) {
		Element root = relsDoc.getDocumentElement();
		HashSet<String> ids = new HashSet<String>();
		int max = 0;
		for (Element rel : getChildren(root, NS_PKG_REL, "Relationship")) {
			String id = rel.getAttribute("Id");
			ids.add(id);
			// Only ids of the form rId plus one to nine digits count toward max, which keeps
			// parseInt within int range; every id still goes into the set. With rId1 and rId7
			// present, the new id is rId8.
			if (id.matches("rId[0-9]{1,9}")) {
				max = Math.max(max, Integer.parseInt(id.substring(3)));
			}
		}
		String id = "rId" + (++max);
		// Skips any candidate that is already taken, which can happen when it was counted only in
		// the set and not in max.
		while (ids.contains(id)) {
			id = "rId" + (++max);
		}
		Element rel = relsDoc.createElementNS(NS_PKG_REL, "Relationship");
		rel.setAttribute("Id", id);
		rel.setAttribute("Type", type);
		rel.setAttribute("Target", target);
		root.appendChild(rel);
		return id;
	}

	private static void addOverride(Document contentTypes, String part, String contentType) {
		Element override = contentTypes.createElementNS(NS_CT, "Override");
		// PartName is written with a leading slash, the counterpart of the substring(1) used when
		// dropping overrides.
		override.setAttribute("PartName", "/" + part);
		override.setAttribute("ContentType", contentType);
		contentTypes.getDocumentElement().appendChild(override);
	}

	/**
	 * Uses the first cNvPr below the shape, in document order; the name is used only in log
	 * messages.
	 */
	private static String getShapeName(Element shape) {
		NodeList list = shape.getElementsByTagNameNS(NS_P, "cNvPr");
		return list.getLength() > 0 ? ((Element) list.item(0)).getAttribute("name") : "";
	}

	private static Element getChild(Element parent, String ns, String localName) {
		// A null parent gives null, so chained lookups such as spPr then xfrm simply end without
		// error.
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Looks at direct children only, matched by namespace URI and local name.
			if (node instanceof Element && ns.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static ArrayList<Element> getChildren(Element parent, String ns, String localName) {
		ArrayList<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ns.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/** an element with the prefix the document uses for the namespace */
	private static Element createElement(Document doc, String ns, String localName) {
		// DrawingML elements default to prefix a and all others to p, whenever the document has no
		// prefix of its own for the namespace.
		String prefix = getPrefix(doc, ns, NS_A.equals(ns) ? "a" : "p");
		return doc.createElementNS(ns, prefix + ":" + localName);
	}

	/** the prefix the document uses for the namespace; declared on the root when missing */
	private static String getPrefix(Document doc, String ns, String defaultPrefix) {
		// lookupPrefix on the root finds a prefix in scope there. When none is found, the
		// namespace is declared on the root with the default prefix, so later lookups reuse it.
		String prefix = doc.getDocumentElement().lookupPrefix(ns);
		if (prefix == null) {
			doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + defaultPrefix, ns);
			prefix = defaultPrefix;
		}
		return prefix;
	}

	/** The relationships part read from data, or an empty one when there is none. */
	private static Document parseRels(byte[] data) throws Exception {
		if (data != null) {
			return parse(data);
		}
		Document doc = newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElementNS(NS_PKG_REL, "Relationships"));
		return doc;
	}

	/**
	 * Every required part passes through here, and a missing one stops Save with this IOException.
	 */
	private static Document parse(byte[] data) throws Exception {
		if (data == null) {
			throw new IOException("PPTConverter: a required part is missing in the template");
		}
		return newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The parser rejects any part that contains a DOCTYPE declaration, which then fails Save.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	private static byte[] toBytes(Document doc) throws Exception {
		doc.setXmlStandalone(true);
		// A fresh transformer per call serializes the DOM to UTF-8 bytes, which are stored as
		// changed or new parts.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
