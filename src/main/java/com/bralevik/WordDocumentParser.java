/*
 * Opens the .docx as a zip and reads three XML parts. word/document.xml is required, the
 * relationships part maps ids to target paths, and styles.xml maps styleIds to display names. Each
 * w:p is then visited in document order: collect gathers its text and image relationship ids, the
 * bytes of each image are read once from the zip through its target, and styleInfo builds a short
 * style and alignment string. All parts go through readXml, which refuses DOCTYPE declarations.
 */
package com.bralevik;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a .docx (a zip of XML parts) with the JDK alone: the paragraphs of word/document.xml in
 * order, each with its text, style and alignment, and the images they embed, keyed by their
 * relationship id.
 */
public class WordDocumentParser {
    /**
     * The namespace URIs are compared with getNamespaceURI, so elements match whatever prefixes
     * the document uses.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String V = "urn:schemas-microsoft-com:vml";

    private final File docxFile;

    public WordDocumentParser(File docxFile) {
        this.docxFile = docxFile;
    }

    /**
     * Paragraphs with neither text nor images are left out.
     */
    public ParseResult parseDocument() throws Exception {
        try (ZipFile zip = new ZipFile(docxFile)) {
            Document document = readXml(zip, "word/document.xml");
            // Only the main document part is required; a missing relationships or styles part just
            // leaves its map empty.
            if (document == null) {
                throw new IllegalArgumentException("Not a Word document: " + docxFile);
            }
            Map<String, String> targets = new HashMap<>();
            Document rels = readXml(zip, "word/_rels/document.xml.rels");
            if (rels != null) {
                // "*" matches Relationship elements in any namespace.
                NodeList list = rels.getElementsByTagNameNS("*", "Relationship");
                for (int i = 0; i < list.getLength(); i++) {
                    Element rel = (Element) list.item(i);
                    // Maps a relationship id to its target, which is usually relative to the word/
                    // folder.
                    targets.put(rel.getAttribute("Id"), rel.getAttribute("Target"));
                }
            }
            Map<String, String> styleNames = new HashMap<>();
            Document styles = readXml(zip, "word/styles.xml");
            if (styles != null) {
                NodeList list = styles.getElementsByTagNameNS(W, "style");
                for (int i = 0; i < list.getLength(); i++) {
                    Element style = (Element) list.item(i);
                    Element name = child(style, "name");
                    if (name != null) {
                        // A styleId such as Heading1 maps to the w:val of its w:name.
                        styleNames.put(style.getAttributeNS(W, "styleId"), name.getAttributeNS(W, "val"));
                    }
                }
            }

            List<DocumentElement> elements = new ArrayList<>();
            Map<String, byte[]> images = new LinkedHashMap<>();
            // getElementsByTagNameNS returns every descendant w:p in document order, including
            // paragraphs nested in text boxes. For this reason collect skips nested w:p, so each
            // paragraph is read once.
            NodeList paragraphs = document.getElementsByTagNameNS(W, "p");
            for (int i = 0; i < paragraphs.getLength(); i++) {
                Element paragraph = (Element) paragraphs.item(i);
                StringBuilder text = new StringBuilder();
                List<String> imageIds = new ArrayList<>();
                collect(paragraph, text, imageIds);
                for (String id : imageIds) {
                    String target = targets.get(id);
                    // An image shared by several paragraphs is read only once. An id with no
                    // relationship or no zip entry is kept in the paragraph's imageIds but not in
                    // images.
                    if (target != null && !images.containsKey(id)) {
                        // An absolute target "/word/media/x.png" becomes "word/media/x.png", and a
                        // relative "media/x.png" becomes "word/media/x.png".
                        ZipEntry entry = zip.getEntry(target.startsWith("/") ? target.substring(1) : "word/" + target);
                        if (entry != null) {
                            images.put(id, zip.getInputStream(entry).readAllBytes());
                        }
                    }
                }
                DocumentElement element = new DocumentElement(text.toString(), styleInfo(paragraph, styleNames), imageIds);
                // Text that is only whitespace, tabs or breaks counts as no text, so such a
                // paragraph is kept only if it has an image.
                if (element.hasText() || element.hasImages()) {
                    elements.add(element);
                }
            }
            return new ParseResult(elements, images);
        }
    }

    /**
     * Walks the paragraph in document order: text runs, tabs and breaks, and the image references
     * of DrawingML and VML pictures.
     */
    private static void collect(Node node, StringBuilder text, List<String> imageIds) {
        // Only direct children are scanned here, and depth comes from the recursive call below.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            String ns = e.getNamespaceURI();
            String name = e.getLocalName();
            if (W.equals(ns) && "t".equals(name)) {
                text.append(e.getTextContent());
            } else if (W.equals(ns) && "tab".equals(name)) {
                text.append('\t');
            } else if (W.equals(ns) && ("br".equals(name) || "cr".equals(name))) {
                text.append('\n');
            } else if (A.equals(ns) && "blip".equals(name) && !e.getAttributeNS(R, "embed").isEmpty()) {
                imageIds.add(e.getAttributeNS(R, "embed"));
            } else if (V.equals(ns) && "imagedata".equals(name) && !e.getAttributeNS(R, "id").isEmpty()) {
                imageIds.add(e.getAttributeNS(R, "id"));
            } else if (W.equals(ns) && "p".equals(name)) {
                continue; // nested paragraphs (e.g. in text boxes) are read as paragraphs of their own
            } else {
                // Every other element, such as a run, a hyperlink or a drawing wrapper, is
                // descended into. This is how w:t inside w:r and a:blip deep inside w:drawing are
                // reached.
                collect(e, text, imageIds);
            }
        }
    }

    /**
     * E.g. "style:Heading1 name:heading1 align:center"; the style name is given without spaces.
     */
    private static String styleInfo(Element paragraph, Map<String, String> styleNames) {
        // Without a direct w:pPr child the paragraph has no style info, and an empty string is
        // returned.
        Element properties = child(paragraph, "pPr");
        if (properties == null) {
            return "";
        }
        StringBuilder info = new StringBuilder();
        Element style = child(properties, "pStyle");
        if (style != null) {
            String id = style.getAttributeNS(W, "val");
            info.append("style:").append(id);
            if (styleNames.containsKey(id)) {
                // Spaces are removed so the info stays a list of space-separated tokens, e.g.
                // "heading 1" becomes "heading1". A styleId missing from styles.xml gives only the
                // style token.
                info.append(" name:").append(styleNames.get(id).replace(" ", ""));
            }
        }
        Element alignment = child(properties, "jc");
        if (alignment != null) {
            // A separating space is added only when a style token came first, so a paragraph with
            // alignment only gives "align:center".
            info.append(info.length() > 0 ? " " : "").append("align:").append(alignment.getAttributeNS(W, "val"));
        }
        return info.toString();
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Looks only at direct children in the W namespace and returns the first match.
            if (n instanceof Element && W.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Document readXml(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getLocalName and getNamespaceURI to return values,
        // and all the matching here depends on them.
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail with an exception, so no entity declarations can be read
        // from a part.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        // The whole entry is read into memory and then parsed from the byte array.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes()));
    }

    /**
     * Holds the list and map passed in without copying them, and the getters return those same
     * objects.
     */
    public static class ParseResult {
        private final List<DocumentElement> elements;
        private final Map<String, byte[]> images;

        ParseResult(List<DocumentElement> elements, Map<String, byte[]> images) {
            this.elements = elements;
            this.images = images;
        }

        public List<DocumentElement> getElements() { return elements; }

        /** Image id (the relationship id used in getImageIds) to the raw bytes of the picture. */
        public Map<String, byte[]> getImages() { return images; }
    }

    public static class DocumentElement {
        private final String text;
        private final String styleInfo;
        private final List<String> imageIds;

        DocumentElement(String text, String styleInfo, List<String> imageIds) {
            this.text = text;
            this.styleInfo = styleInfo;
            this.imageIds = imageIds;
        }

        /**
         * Whitespace-only text counts as no text.
         */
        public boolean hasText() { return !text.trim().isEmpty(); }
        public boolean hasImages() { return !imageIds.isEmpty(); }
        public String getText() { return text; }
        public String getStyleInfo() { return styleInfo; }
        public List<String> getImageIds() { return imageIds; }
    }
}
