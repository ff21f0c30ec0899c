/*
 * Builds a standalone HTML page from parsed document elements and processed images, and can write
 * that page to disk as UTF-8. generateHtml walks the element list in order, turns the first
 * text-only element into the visible title, renders every other element as a styled text block
 * followed by its images, and fills the three placeholders of a fixed template. Style classes come
 * from each element's style string, with text heuristics as the fallback, and text gets icons
 * added before it is HTML-escaped. generateWechatCompatibleHtml reuses generateHtml, then rewrites
 * the stylesheet by literal string replacement, and leaves useDataUrls set to true on the instance
 * for later calls.
 */
package com.bralevik;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HtmlGenerator {

	/**
	 * Fills only the page's <title> tag, escaped; the heading shown in the body comes from the
	 * first text-only element instead.
	 */
	private String title;
	/**
	 * When true, each image src is its data URL; when false, src is images/ plus the file name.
	 * generateWechatCompatibleHtml forces this to true and never restores it.
	 */
	private boolean useDataUrls;

	/**
	 * Page skeleton whose {TITLE}, {CONTENT} and {DATE} placeholders are filled in generateHtml.
	 * Its class names must match those emitted below: title, heading1 to heading3, subtitle,
	 * paragraph, highlight-box and image-container, plus center, right and justify. Alignment
	 * rules exist only as .paragraph.center and similar, so a combined class such as "heading1
	 * center" gets no alignment rule. generateWechatCompatibleHtml matches several declarations
	 * here literally, so editing them changes what it comments out.
	 */
	private static final String DEFAULT_TEMPLATE = 
	"<!DOCTYPE html>\n" +
	"<html>\n" +
	"<head>\n" +
	"    <meta charset=\"UTF-8\">\n" +
	"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
	"    <title>{TITLE}</title>\n" +
	"    <style>\n" +
	"        body {\n" +
	"            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, 'PingFang SC', 'Microsoft YaHei', sans-serif;\n" +
	"            line-height: 1.7;\n" +
	"            color: #333;\n" +
	"            max-width: 800px;\n" +
	"            margin: 0 auto;\n" +
	"            padding: 20px;\n" +
	"            background: linear-gradient(135deg, #f5f7fa 0%, #c3cfe2 100%);\n" +
	"            min-height: 100vh;\n" +
	"        }\n" +
	"        .article-content {\n" +
	"            background: #fff;\n" +
	"            border-radius: 12px;\n" +
	"            padding: 40px;\n" +
	"            box-shadow: 0 8px 32px rgba(31, 38, 135, 0.15);\n" +
	"            backdrop-filter: blur(4px);\n" +
	"            border: 1px solid rgba(255, 255, 255, 0.18);\n" +
	"        }\n" +
	"        .paragraph {\n" +
	"            margin: 18px 0;\n" +
	"            word-wrap: break-word;\n" +
	"            font-size: 16px;\n" +
	"            line-height: 1.8;\n" +
	"        }\n" +
	"        .paragraph.center {\n" +
	"            text-align: center;\n" +
	"        }\n" +
	"        .paragraph.right {\n" +
	"            text-align: right;\n" +
	"        }\n" +
	"        .paragraph.justify {\n" +
	"            text-align: justify;\n" +
	"        }\n" +
	"        .title {\n" +
	"            font-size: 36px;\n" +
	"            font-weight: 900;\n" +
	"            background: linear-gradient(45deg, #667eea 0%, #764ba2 100%);\n" +
	"            -webkit-background-clip: text;\n" +
	"            -webkit-text-fill-color: transparent;\n" +
	"            background-clip: text;\n" +
	"            text-align: center;\n" +
	"            margin: 20px 0 40px 0;\n" +
	"            padding: 20px 0;\n" +
	"            position: relative;\n" +
	"            letter-spacing: 1px;\n" +
	"            text-shadow: none;\n" +
	"        }\n" +
	"        .title::before {\n" +
	"            content: '✨';\n" +
	"            display: block;\n" +
	"            font-size: 24px;\n" +
	"            margin-bottom: 10px;\n" +
	"        }\n" +
	"        .title::after {\n" +
	"            content: '';\n" +
	"            position: absolute;\n" +
	"            bottom: 0;\n" +
	"            left: 50%;\n" +
	"            transform: translateX(-50%);\n" +
	"            width: 120px;\n" +
	"            height: 4px;\n" +
	"            background: linear-gradient(90deg, #667eea, #764ba2);\n" +
	"            border-radius: 2px;\n" +
	"        }\n" +
	"        .heading1 {\n" +
	"            font-size: 32px;\n" +
	"            font-weight: 800;\n" +
	"            color: #2c3e50;\n" +
	"            margin: 35px 0 25px 0;\n" +
	"            position: relative;\n" +
	"            padding-left: 20px;\n" +
	"            letter-spacing: 0.5px;\n" +
	"        }\n" +
	"        .heading1::before {\n" +
	"            content: '🌟';\n" +
	"            position: absolute;\n" +
	"            left: -5px;\n" +
	"            top: 50%;\n" +
	"            transform: translateY(-50%);\n" +
	"            font-size: 24px;\n" +
	"        }\n" +
	"        .heading1::after {\n" +
	"            content: '';\n" +
	"            position: absolute;\n" +
	"            bottom: -8px;\n" +
	"            left: 20px;\n" +
	"            width: 80px;\n" +
	"            height: 3px;\n" +
	"            background: linear-gradient(90deg, #3498db, #2980b9);\n" +
	"            border-radius: 1.5px;\n" +
	"        }\n" +
	"        .heading2 {\n" +
	"            font-size: 28px;\n" +
	"            font-weight: 700;\n" +
	"            color: #34495e;\n" +
	"            margin: 30px 0 20px 0;\n" +
	"            position: relative;\n" +
	"            padding-left: 15px;\n" +
	"        }\n" +
	"        .heading2::before {\n" +
	"            content: '🔸';\n" +
	"            position: absolute;\n" +
	"            left: -5px;\n" +
	"            top: 50%;\n" +
	"            transform: translateY(-50%);\n" +
	"            font-size: 20px;\n" +
	"        }\n" +
	"        .heading3 {\n" +
	"            font-size: 24px;\n" +
	"            font-weight: 650;\n" +
	"            color: #5d6d7e;\n" +
	"            margin: 25px 0 15px 0;\n" +
	"            position: relative;\n" +
	"            padding-left: 10px;\n" +
	"        }\n" +
	"        .heading3::before {\n" +
	"            content: '▪️';\n" +
	"            position: absolute;\n" +
	"            left: -5px;\n" +
	"            top: 50%;\n" +
	"            transform: translateY(-50%);\n" +
	"            font-size: 16px;\n" +
	"        }\n" +
	"        .subtitle {\n" +
	"            font-size: 20px;\n" +
	"            font-weight: 600;\n" +
	"            color: #7f8c8d;\n" +
	"            text-align: center;\n" +
	"            margin: 15px 0 30px 0;\n" +
	"            font-style: italic;\n" +
	"        }\n" +
	"        .image-container {\n" +
	"            text-align: center;\n" +
	"            margin: 25px 0;\n" +
	"            padding: 15px;\n" +
	"            background: linear-gradient(135deg, #f8f9fa, #e9ecef);\n" +
	"            border-radius: 8px;\n" +
	"            border: 1px solid #dee2e6;\n" +
	"        }\n" +
	"        .image-container img {\n" +
	"            max-width: 100%;\n" +
	"            height: auto;\n" +
	"            border-radius: 8px;\n" +
	"            box-shadow: 0 6px 20px rgba(0,0,0,0.15);\n" +
	"            transition: transform 0.3s ease;\n" +
	"        }\n" +
	"        .image-container img:hover {\n" +
	"            transform: scale(1.02);\n" +
	"        }\n" +
	"        .image-caption {\n" +
	"            margin-top: 10px;\n" +
	"            font-size: 14px;\n" +
	"            color: #6c757d;\n" +
	"            font-style: italic;\n" +
	"        }\n" +
	"        .wechat-compatible {\n" +
	"            -webkit-text-size-adjust: 100%;\n" +
	"            text-size-adjust: 100%;\n" +
	"        }\n" +
	"        .generation-info {\n" +
	"            margin-top: 50px;\n" +
	"            padding-top: 25px;\n" +
	"            border-top: 2px solid #ecf0f1;\n" +
	"            color: #95a5a6;\n" +
	"            font-size: 12px;\n" +
	"            text-align: center;\n" +
	"            position: relative;\n" +
	"        }\n" +
	"        .generation-info::before {\n" +
	"            content: '🤖';\n" +
	"            display: block;\n" +
	"            font-size: 20px;\n" +
	"            margin-bottom: 8px;\n" +
	"        }\n" +
	"        .highlight-box {\n" +
	"            background: linear-gradient(135deg, #fff3cd, #ffeaa7);\n" +
	"            border-left: 4px solid #f39c12;\n" +
	"            padding: 15px 20px;\n" +
	"            margin: 20px 0;\n" +
	"            border-radius: 0 8px 8px 0;\n" +
	"            position: relative;\n" +
	"        }\n" +
	"        .highlight-box::before {\n" +
	"            content: '💡';\n" +
	"            position: absolute;\n" +
	"            left: -12px;\n" +
	"            top: 15px;\n" +
	"            background: #f39c12;\n" +
	"            width: 24px;\n" +
	"            height: 24px;\n" +
	"            border-radius: 50%;\n" +
	"            display: flex;\n" +
	"            align-items: center;\n" +
	"            justify-content: center;\n" +
	"            font-size: 12px;\n" +
	"        }\n" +
	"        @media (max-width: 600px) {\n" +
	"            body {\n" +
	"                padding: 10px;\n" +
	"            }\n" +
	"            .article-content {\n" +
	"                padding: 25px;\n" +
	"                border-radius: 8px;\n" +
	"            }\n" +
	"            .title {\n" +
	"                font-size: 28px;\n" +
	"            }\n" +
	"            .heading1 {\n" +
	"                font-size: 24px;\n" +
	"            }\n" +
	"            .heading2 {\n" +
	"                font-size: 22px;\n" +
	"            }\n" +
	"            .heading3 {\n" +
	"                font-size: 20px;\n" +
	"            }\n" +
	"            .paragraph {\n" +
	"                font-size: 15px;\n" +
	"            }\n" +
	"        }\n" +
	"    </style>\n" +
	"</head>\n" +
	"<body class=\"wechat-compatible\">\n" +
	"    <div class=\"article-content\">\n" +
	"{CONTENT}\n" +
	"        <div class=\"generation-info\">\n" +
	"            Generated on {DATE} by BraleVikPost ✨\n" +
	"        </div>\n" +
	"    </div>\n" +
	"</body>\n" +
	"</html>";

	public HtmlGenerator() {
		// Defaults to data-URL embedding, so the page needs no image folder beside it.
		this("Converted Document", true);
	}

	public HtmlGenerator(String title, boolean useDataUrls) {
		this.title = title;
		this.useDataUrls = useDataUrls;
	}

	/**
	 * Elements render strictly in list order. Example: [image-only, "Intro", "Body"] gives the
	 * image block, then "Intro" as the title, then "Body" as content. An empty list yields a page
	 * with an empty content area.
	 */
	public String generateHtml(List<WordDocumentParser.DocumentElement> elements, 
	                          Map<String, ImageProcessor.ProcessedImageResult> processedImages) {

		// Inserted unescaped into {CONTENT}, so every piece appended here must already be escaped
		// by the generators below.
		StringBuilder content = new StringBuilder();
		boolean hasTitle = false;

		for (int i = 0; i < elements.size(); i++) {
			WordDocumentParser.DocumentElement element = elements.get(i);

			// 第一个包含文本且没有图片的元素作为标题
			if (!hasTitle && element.hasText() && !element.hasImages()) {
				// An element with both text and images never becomes the title, even when first;
				// it renders as content and the search moves on to the next element.
				content.append(generateTitleElement(element));
				hasTitle = true;
			} else {
				content.append(generateContentElement(element, processedImages));
			}
		}

		// 使用模板生成完整的HTML
		return DEFAULT_TEMPLATE
				.replace("{TITLE}", escapeHtml(title))
				.replace("{CONTENT}", content.toString())
				.replace("{DATE}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/**
	 * A recognised style class is kept, so a first paragraph styled as heading2 stays heading2;
	 * only unstyled text falls back to "title". No icons are added here, and newlines become <br>
	 * through escapeHtml.
	 */
	private String generateTitleElement(WordDocumentParser.DocumentElement element) {
		String styleClass = determineStyleClass(element.getStyleInfo());
		if (styleClass.isEmpty()) {
			styleClass = "title";
		}

		return String.format("        <div class=\"%s\">%s</div>\n",
				styleClass, escapeHtml(element.getText()));
	}

	/**
	 * The text block always precedes the element's images, which follow getImageIds order.
	 */
	private String generateContentElement(WordDocumentParser.DocumentElement element, 
	                                     Map<String, ImageProcessor.ProcessedImageResult> processedImages) {
		StringBuilder elementHtml = new StringBuilder();

		// 添加文本内容（如果存在）
		if (element.hasText()) {
			// Both helpers scan the same style string, which can carry a style name and an
			// align:... token together.
			String styleClass = determineStyleClass(element.getStyleInfo());
			String alignmentClass = determineAlignmentClass(element.getStyleInfo());

			// 根据内容特征优化样式类
			String enhancedClass = enhanceContentStyle(element.getText(), styleClass);
			// enhancedClass is empty only when no style was recognised and the text is blank; such
			// text still renders as a paragraph.
			String cssClass = enhancedClass.isEmpty() ? "paragraph" : enhancedClass;

			if (!alignmentClass.isEmpty()) {
				cssClass += " " + alignmentClass;
			}

			// 处理特殊格式（如列表、编号等）
			String processedText = enhanceTextContent(element.getText());

			// Icons are inserted after the class was chosen from the undecorated text, so an added
			// icon never changes the class.
			elementHtml.append(String.format("        <div class=\"%s\">%s</div>\n",
					cssClass, escapeHtml(processedText)));
		}

		// 添加图片内容（如果存在）
		if (element.hasImages()) {
			for (String imageId : element.getImageIds()) {
				ImageProcessor.ProcessedImageResult imageResult = processedImages.get(imageId);
				// An id missing from processedImages is dropped with no placeholder and no error.
				if (imageResult != null) {
					elementHtml.append(generateImageElement(imageResult));
				}
			}
		}

		return elementHtml.toString();
	}

	/**
	 * 根据内容特征增强样式分类
	 */
	private String enhanceContentStyle(String text, String currentStyle) {
		// Blank text keeps currentStyle, which may be "".
		if (text == null || text.trim().isEmpty()) {
			return currentStyle;
		}

		String cleanText = text.trim();

		// 如果已经有明确的样式，保持不变
		if (!currentStyle.isEmpty()) {
			return currentStyle;
		}

		// 根据内容特征判断是否应该是标题
		if (isLikelyTitle(cleanText)) {
			// Reached only for unstyled text. isLikelyTitle needs fewer than 50 characters plus
			// one of three things: 第 together with 章, 节 or 期; a digit run followed by 、 or an
			// ASCII dot; or a Chinese-numeral run followed by 、 or an ASCII dot. Because && binds
			// tighter than ||, the 第 test is a single alternative. Example: "版本2.3" qualifies
			// through "2.".
			return "heading1";
		}

		// 根据内容特征判断是否应该是子标题
		if (isLikelySubheading(cleanText)) {
			// Tried only after the title test failed, so "1.2 背景" never lands here, because its
			// "1." already matches the title pattern. The digit-dot-digit branch therefore decides
			// only texts of 50 to 79 characters.
			return "heading2";
		}

		// 根据内容特征判断是否应该是强调内容
		if (isLikelyHighlight(cleanText)) {
			return "highlight-box";
		}

		return "paragraph";
	}

	/**
	 * 判断是否可能是标题
	 */
	private boolean isLikelyTitle(String text) {
		// 短文本，且包含章节关键词或编号
		return text.length() < 50 && (
			text.contains("第") && (text.contains("章") || text.contains("节") || text.contains("期")) ||
			text.matches(".*[0-9]+[、.].*") ||
			text.matches(".*[一二三四五六七八九十]+[、.].*")
		);
	}

	/**
	 * 判断是否可能是子标题
	 */
	private boolean isLikelySubheading(String text) {
		// An ASCII colon or ASCII parentheses do not count here; only the full-width forms match,
		// and the colon must sit within the first 20 characters.
		return text.length() < 80 && (
			text.startsWith("（") && text.endsWith("）") ||
			text.matches(".*[0-9]+\\.[0-9]+.*") ||
			text.contains("：") && text.indexOf("：") < 20
		);
	}

	/**
	 * 判断是否应该是高亮样式
	 */
	private boolean isLikelyHighlight(String text) {
		// Keywords match anywhere and with no length limit, so a long paragraph that mentions 说明
		// once becomes a highlight box unless a heading test matched first.
		return text.contains("注意") || text.contains("重要") || 
			   text.contains("提示") || text.contains("说明") ||
			   text.contains("备注") || text.contains("关键");
	}

	/**
	 * 增强文本内容
	 */
	private String enhanceTextContent(String text) {
		// Only a digit run that starts a line and is followed by a dot but no digit gets an icon, so
		// "版本2.3.1" stays as it is. Keyword icons are added at every occurrence.
		if (text == null) return "";

		// 为数字列表添加样式
		text = text.replaceAll("(?m)^([0-9]+)\\.(?![0-9])", "🔢 $1.");

		// 为中文数字列表添加样式
		text = text.replaceAll("([一二三四五六七八九十]+)\\.", "📍 $1.");

		// 为重要标记添加图标
		text = text.replace("重要", "⚠️ 重要");
		// Each replace is a single pass, so a prefix that repeats its keyword is not expanded
		// again, and no prefix contains another keyword. Unlike the digit rule, the
		// Chinese-numeral rule above is not anchored to line starts and needs an ASCII dot, so 一、
		// is left unchanged.
		text = text.replace("注意", "⚠️ 注意");
		text = text.replace("提示", "💡 提示");
		text = text.replace("说明", "📝 说明");
		text = text.replace("总结", "📋 总结");
		text = text.replace("结论", "🎯 结论");

		return text;
	}

	private String generateImageElement(ImageProcessor.ProcessedImageResult imageResult) {
		String imageSrc;
		// With data URLs off, src points into the images folder written beside the HTML file.
		if (useDataUrls) {
			imageSrc = imageResult.getDataUrl();
		} else {
			imageSrc = "images/" + imageResult.getFileName();
		}

		// The src is escaped as well, which turns its slashes into &#x2F;. Browsers decode
		// entities in attribute values, so the path or data URL still resolves. Width and height
		// are written as integer attributes.
		return String.format("        <div class=\"image-container\">\n" +
				"            <img src=\"%s\" alt=\"Image\" width=\"%d\" height=\"%d\" />\n" +
				"        </div>\n",
				escapeHtml(imageSrc), imageResult.getWidth(), imageResult.getHeight());
	}

	/**
	 * The first match wins. "subtitle" contains "title", so it is excluded from the first branch
	 * and reaches the last one. Tests are substrings of the lowercased string, so "Heading1" gives
	 * heading1 and any style containing "h2" gives heading2. An unrecognised or missing style
	 * returns "", and callers substitute their own default.
	 */
	private String determineStyleClass(String styleInfo) {
		if (styleInfo == null || styleInfo.isEmpty()) {
			return "";
		}

		String lowerStyle = styleInfo.toLowerCase();

		if (lowerStyle.contains("title") && !lowerStyle.contains("subtitle")) {
			return "title";
		} else if (lowerStyle.contains("heading1") || lowerStyle.contains("标题1") || 
		           lowerStyle.contains("h1") || lowerStyle.contains("一级标题")) {
			return "heading1";
		} else if (lowerStyle.contains("heading2") || lowerStyle.contains("标题2") || 
		           lowerStyle.contains("h2") || lowerStyle.contains("二级标题")) {
			return "heading2";
		} else if (lowerStyle.contains("heading3") || lowerStyle.contains("标题3") || 
		           lowerStyle.contains("h3") || lowerStyle.contains("三级标题")) {
			return "heading3";
		} else if (lowerStyle.contains("subtitle") || lowerStyle.contains("副标题")) {
			return "subtitle";
		}

		return "";
	}

	/**
	 * Tokens must appear exactly as align:center, align:right, align:both or align:justify, with
	 * no spaces; both and justify map to the same class. Any other value returns "" and no class
	 * is added.
	 */
	private String determineAlignmentClass(String styleInfo) {
		if (styleInfo == null || styleInfo.isEmpty()) {
			return "";
		}

		String lowerStyle = styleInfo.toLowerCase();

		if (lowerStyle.contains("align:center")) {
			return "center";
		} else if (lowerStyle.contains("align:right")) {
			return "right";
		} else if (lowerStyle.contains("align:both") || lowerStyle.contains("align:justify")) {
			return "justify";
		}

		return "";
	}

	private String escapeHtml(String text) {
		if (text == null) {
			return "";
		}

		// The ampersand goes first, so entities produced later are not escaped again, and the
		// newline goes last, so its <br> survives. Example: "a<b\nc" becomes "a&lt;b<br>c".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#x27;")
				.replace("/", "&#x2F;")
				.replace("\n", "<br>");
	}

	/**
	 * Overwrites any existing file, encoding as UTF-8 to match the template's meta charset.
	 * Closing the resources flushes the buffer, and an IOException passes to the caller.
	 */
	public void saveHtmlToFile(String html, File outputFile) throws IOException {
		try (FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8);
		     BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
			bufferedWriter.write(html);
		}
	}

	/**
	 * The forced data URLs persist on this instance, so later generateHtml calls also embed images
	 * until setUseDataUrls(false) is called. Every rewrite below matches template text literally
	 * and must track edits to DEFAULT_TEMPLATE.
	 */
	public String generateWechatCompatibleHtml(List<WordDocumentParser.DocumentElement> elements, 
	                                          Map<String, ImageProcessor.ProcessedImageResult> processedImages) {
		// 微信公众号版本：图片始终以 data URL 嵌入
		this.useDataUrls = true;

		// Escaping turns < and / in document text into entities, so the <style> tag and the marker
		// comment used next occur only in the template.
		String html = generateHtml(elements, processedImages);

		// 注释掉微信不兼容的样式
		html = html.replace("<style>", "<style>\n        /* WeChat Optimized Styles */");
		html = html.replace("backdrop-filter: blur(4px);", "/* backdrop-filter: blur(4px); */");
		// This opens a comment that the replacement below closes at the end of the same gradient
		// declaration, so the two must stay paired. Otherwise the rest of the style block stays commented out.
		html = html.replace("background: linear-gradient", "/* background: linear-gradient");
		html = html.replaceAll("(/\\* background: linear-gradient\\([^;]*\\);)", "$1 */");
		html = html.replace("transform: scale(1.02);", "/* transform: scale(1.02); */");
		html = html.replace("transition: transform 0.3s ease;", "/* transition: transform 0.3s ease; */");
		html = html.replace("-webkit-background-clip: text;", "/* -webkit-background-clip: text; */");
		html = html.replace("-webkit-text-fill-color: transparent;", "/* -webkit-text-fill-color: transparent; */");
		html = html.replace("background-clip: text;", "/* background-clip: text; */");
		// Opens a comment at each box-shadow. The next two lines close it by matching the exact
		// shadow colours, so changing a shadow colour leaves the rest of the stylesheet commented
		// out.
		html = html.replace("box-shadow:", "/* box-shadow:");
		html = html.replace("rgba(0,0,0,0.15);", "rgba(0,0,0,0.15); */");
		html = html.replace("rgba(31, 38, 135, 0.15);", "rgba(31, 38, 135, 0.15); */");

		// 添加微信适配的替代样式
		html = html.replace("/* WeChat Optimized Styles */", 
			"/* WeChat Optimized Styles */\n" +
			"        /* 微信公众号适配样式 */\n" +
			"        .title {\n" +
			"            color: #1a252f !important;\n" +
			"            background: none !important;\n" +
			"            -webkit-text-fill-color: #1a252f !important;\n" +
			"        }\n" +
			"        .article-content {\n" +
			"            background: #ffffff !important;\n" +
			"            border: 1px solid #e0e0e0 !important;\n" +
			"        }\n" +
			"        .image-container {\n" +
			"            background: #f8f9fa !important;\n" +
			"        }\n" +
			"        body {\n" +
			"            background: #ffffff !important;\n" +
			"        }");

		// The inserted overrides sit at the top of the stylesheet but still beat the later rules
		// because they are marked !important.
		return html;
	}

	/**
	 * Read at each generateHtml call, so it affects only pages generated afterwards.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Holds only until the next generateWechatCompatibleHtml call sets it to true again.
	 */
	public void setUseDataUrls(boolean useDataUrls) {
		this.useDataUrls = useDataUrls;
	}
}
