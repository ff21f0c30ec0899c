/*
 * Builds small .docx packages by hand as zip files and runs BraleVikApp on them through
 * command-line arguments, then checks the HTML pages and image files it writes. Each package holds
 * word/document.xml, a relationships file that maps a relationship id to a picture under
 * word/media, and the PNG itself; the first test also adds word/styles.xml. The tests cover styles
 * and alignment, pictures inlined as data URLs or linked by path, numbered text, text boxes, a
 * very thin picture, and the names of the extra copyable and WeChat pages.
 */
package com.bralevik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordToHtmlTest {

    @TempDir
    Path dir;

    @Test
    void docxBecomesHtmlWithStylesAndImages() throws Exception {
        // Namespace declarations for the w, r and a prefixes used by the elements below.
        String w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
                + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
        // Paragraphs in order: a plain first line expected as the title, a heading through style
        // id 1, an empty paragraph, a centred paragraph split over two runs, and a picture that
        // refers to rId7.
        String document = "<w:document " + w + "><w:body>"
                + "<w:p><w:r><w:t>Field report</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:pStyle w:val=\"1\"/></w:pPr><w:r><w:t>Methods &amp; tools</w:t></w:r></w:p>"
                + "<w:p/>"
                + "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r><w:t xml:space=\"preserve\">Leaves were </w:t></w:r>"
                + "<w:r><w:t>collected in spring and dried for two weeks before the measurements began.</w:t></w:r></w:p>"
                + "<w:p><w:r><w:drawing><a:graphic><a:graphicData><a:blip r:embed=\"rId7\"/></a:graphicData></a:graphic></w:drawing></w:r></w:p>"
                + "</w:body></w:document>";
        // Style id "1" is named "heading 1", as Word writes it in some languages.
        String styles = "<w:styles " + w + "><w:style w:styleId=\"1\"><w:name w:val=\"heading 1\"/></w:style></w:styles>";
        // rId7 points to media/image1.png, relative to the word folder, which is where the PNG is
        // stored below.
        String rels = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId7\" Type=\"image\" Target=\"media/image1.png\"/></Relationships>";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 by 10 PNG serves as the embedded picture.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);

        Path docx = dir.resolve("report.docx");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(docx))) {
            put(zip, "word/document.xml", document.getBytes(StandardCharsets.UTF_8));
            put(zip, "word/styles.xml", styles.getBytes(StandardCharsets.UTF_8));
            put(zip, "word/_rels/document.xml.rels", rels.getBytes(StandardCharsets.UTF_8));
            put(zip, "word/media/image1.png", png.toByteArray());
        }

        Path out = dir.resolve("out");
        // --copyable adds report_copyable.html next to report.html in the output folder.
        new BraleVikApp().run(new String[] {docx.toString(), "-o", out.toString(), "--copyable"});

        String html = Files.readString(out.resolve("report.html"));
        assertTrue(html.contains("<div class=\"title\">Field report</div>"), html);
        assertTrue(html.contains("<div class=\"heading1\">Methods &amp; tools</div>"), html);
        // The two runs of the centred paragraph must be joined into one text, keeping the
        // preserved trailing space of the first run.
        assertTrue(html.contains("center\">Leaves were collected in spring"), html);
        assertTrue(html.indexOf("Methods") < html.indexOf("Leaves") && html.contains("<img src=\"data:image"), html);
        // The picture is also saved under images/, with the relationship id in its file name.
        assertTrue(Files.exists(out.resolve("images/image_rId7.png")));
        assertTrue(Files.readString(out.resolve("report_copyable.html")).contains("Leaves were collected in spring"));

        // With --no-data-urls both pages link the picture where it was written.
        Path linked = dir.resolve("linked");
        // Same input with the options in another order, with --no-data-urls first and the input
        // file in the middle.
        new BraleVikApp().run(new String[] {"--no-data-urls", "-o", linked.toString(), docx.toString(), "--copyable"});
        for (String page : new String[] {"report.html", "report_copyable.html"}) {
            Matcher src = Pattern.compile("<img src=\"([^\"]+)\"").matcher(Files.readString(linked.resolve(page)));
            // The src attribute may escape slashes as &#x2F;, so they are turned back into /
            // before the path is resolved against the output folder.
            assertTrue(src.find() && Files.isRegularFile(linked.resolve(src.group(1).replace("&#x2F;", "/"))), page);
        }
    }

    /**
     * Writes one zip entry with the given name and bytes and closes it.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    void numbersTextBoxesAndThinPicturesComeThroughOnce() throws Exception {
        // A title line, a line of decimal numbers that must stay unchanged, a line starting with
        // 1. that the page marks with a 🔢 prefix, a paragraph holding a text box with its own
        // paragraph, and a bare blip for rId8 without the graphic wrappers.
        String body = "<w:p><w:r><w:t>Notes</w:t></w:r></w:p><w:p><w:r><w:t>Leaves weighed 2.5 g in version 3.1.0</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>1. First step</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>Before box</w:t></w:r><w:r><w:pict><w:txbxContent>"
                + "<w:p><w:r><w:t>Boxed note</w:t></w:r></w:p></w:txbxContent></w:pict></w:r></w:p>"
                + "<w:p><w:r><w:drawing><a:blip r:embed=\"rId8\"/></w:drawing></w:r></w:p>";
        Path out = dir.resolve("edge");
        // The 2000 by 1 picture is the thin case, and its file must still be written.
        new BraleVikApp().run(new String[] {docx("edge.docx", body, new BufferedImage(2000, 1, BufferedImage.TYPE_INT_RGB)).toString(),
                "-o", out.toString()});

        String html = Files.readString(out.resolve("edge.html"));
        assertTrue(html.contains(">Leaves weighed 2.5 g in version 3.1.0<") && html.contains(">🔢 1. First step<"), html);
        // The boxed paragraph's text appears exactly once, so the outer paragraph neither drops
        // nor repeats it, and the outer run text stays in its own element.
        assertTrue(html.indexOf("Boxed note") == html.lastIndexOf("Boxed note") && html.contains(">Before box<"), html);
        assertTrue(Files.exists(out.resolve("images/image_rId8.png")));
    }

    @Test
    void wechatAndCopyableFilesKeepTheirOwnNamesAndStyles() throws Exception {
        Path out = dir.resolve("named");
        Path docx = docx("named.docx", "<w:p><w:r><w:t>Plain text</w:t></w:r></w:p>", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
        // -f sets the main page name; the WeChat and copyable pages are named by appending
        // _wechat.html and _copyable.html to it, as read below.
        new BraleVikApp().run(new String[] {docx.toString(), "-o", out.toString(), "-f", "page.htm", "--wechat", "--copyable"});

        // The WeChat styles belong only in the WeChat page.
        assertTrue(!Files.readString(out.resolve("page.htm")).contains("WeChat Optimized Styles"));
        String wechat = Files.readString(out.resolve("page.htm_wechat.html"));
        assertTrue(Files.exists(out.resolve("page.htm_copyable.html")));
        String style = wechat.substring(wechat.indexOf("<style>"), wechat.indexOf("</style>"));
        // Splitting with limit -1 keeps trailing empty pieces, so equal piece counts mean the
        // style block has as many comment openers as closers.
        assertTrue(style.split("/\\*", -1).length == style.split("\\*/", -1).length, style);
    }

    /** A .docx with these body paragraphs and one picture as relationship rId8. */
    private Path docx(String name, String body, BufferedImage picture) throws Exception {
        String ns = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
                + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
        String rels = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId8\" Type=\"image\" Target=\"media/image8.png\"/></Relationships>";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        Path docx = dir.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(docx))) {
            // No styles.xml is written here, so the app must work without a styles part.
            put(zip, "word/document.xml", ("<w:document " + ns + "><w:body>" + body + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
            put(zip, "word/_rels/document.xml.rels", rels.getBytes(StandardCharsets.UTF_8));
            put(zip, "word/media/image8.png", png.toByteArray());
        }
        return docx;
    }
}
