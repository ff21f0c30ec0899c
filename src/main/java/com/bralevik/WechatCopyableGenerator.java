/*
 * Turns parsed document elements into an HTML fragment with all styling inline, pairing each
 * element's text and images with the ImageProcessor results looked up by image id.
 * generateCopyableHtml walks the elements in order: the first text-only element becomes a centred
 * title. Every other element goes through style detection from its style info and text heuristics,
 * then emoji insertion and HTML escaping. Images render either as embedded data URLs or as
 * relative paths depending on useDataUrls, and a timestamped footer closes the output;
 * saveHtmlToFile writes the string as UTF-8.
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

/**
 * 微信公众号可复制格式转换器，将文档元素转换为适合公众号的HTML格式
 */
public class WechatCopyableGenerator {
    private String title;
    /**
     * Read per image in generateImageElement, so a change made through setUseDataUrls affects only
     * later generation calls.
     */
    private boolean useDataUrls;

    public WechatCopyableGenerator() {
        // Defaults to embedding images as data URLs, so the HTML renders without the images
        // folder.
        this("转换文档", true);
    }

    public WechatCopyableGenerator(String title, boolean useDataUrls) {
        this.title = title;
        this.useDataUrls = useDataUrls;
    }

    /**
     * 生成微信公众号可复制格式的HTML内容
     */
    public String generateCopyableHtml(List<WordDocumentParser.DocumentElement> elements,
                                     Map<String, ImageProcessor.ProcessedImageResult> processedImages) {
        StringBuilder content = new StringBuilder();
        
        // 不添加文档标题到内容中，只处理文档内容元素
        boolean hasTitle = false;
        
        // Elements keep their order. An element with images that comes before the first text-only
        // one goes through the normal content path.
        for (int i = 0; i < elements.size(); i++) {
            WordDocumentParser.DocumentElement element = elements.get(i);
            
            // 第一个纯文本元素作为标题特殊处理
            if (!hasTitle && element.hasText() && !element.hasImages()) {
                content.append(generateTitleElement(element));
                hasTitle = true;
            } else {
                content.append(generateContentElement(element, processedImages));
            }
        }
        
        // 添加结束消息
        content.append(generateFooter());
        
        return content.toString();
    }

    /**
     * 生成标题元素
     */
    private String generateTitleElement(WordDocumentParser.DocumentElement element) {
        // The title ignores the element's style info and alignment. The emoji pass runs before
        // escaping, so source markup is escaped along with the added text.
        String text = enhanceTextContent(element.getText());
        return String.format("<p style=\"text-align: center; font-size: 24px; font-weight: bold; color: #2c3e50; margin: 20px 0; line-height: 1.4;\">✨ %s ✨</p>\n", 
                           escapeHtml(text));
    }

    /**
     * 生成内容元素
     */
    private String generateContentElement(WordDocumentParser.DocumentElement element, 
                                        Map<String, ImageProcessor.ProcessedImageResult> processedImages) {
        StringBuilder elementHtml = new StringBuilder();
        
        // 处理文本
        if (element.hasText()) {
            // Both helpers scan the same style info string, one for heading names and one for
            // align: markers.
            String styleClass = determineStyleClass(element.getStyleInfo());
            String alignmentClass = determineAlignmentClass(element.getStyleInfo());
            
            // 检查内容类型并应用智能样式
            String enhancedClass = enhanceContentStyle(element.getText(), styleClass);
            String inlineStyle = generateInlineStyle(enhancedClass, alignmentClass);
            String processedText = enhanceTextContent(element.getText());
            
            // 特殊处理高亮框
            if (enhancedClass.equals("highlight-box")) {
                elementHtml.append(String.format("<div style=\"background-color: #fff3cd; border-left: 4px solid #f39c12; padding: 12px 16px; margin: 16px 0; border-radius: 4px;\">💡 %s</div>\n", 
                                                escapeHtml(processedText)));
            } else {
                elementHtml.append(String.format("<p style=\"%s\">%s</p>\n", inlineStyle, escapeHtml(processedText)));
            }
        }
        
        // 处理图片
        if (element.hasImages()) {
            // Ids missing from the map, such as images that processAllImages failed on, are
            // skipped silently, and the element renders without them.
            for (String imageId : element.getImageIds()) {
                ImageProcessor.ProcessedImageResult imageResult = processedImages.get(imageId);
                if (imageResult != null) {
                    elementHtml.append(generateImageElement(imageResult));
                }
            }
        }
        
        return elementHtml.toString();
    }

    /**
     * 生成内联样式
     */
    private String generateInlineStyle(String styleClass, String alignmentClass) {
        // Declarations are appended in order, and in an inline style the later margin wins, so
        // headings override the base margin. Example: heading2 with center gives font-size 18px,
        // margin 20px 0 12px 0 and text-align center. Any other class, including title, paragraph
        // and empty, takes the 15px default, and an empty or unknown alignment adds nothing.
        StringBuilder style = new StringBuilder();
        
        // 基础样式
        style.append("margin: 12px 0; line-height: 1.6; ");
        
        // 根据类型设置样式
        switch (styleClass) {
            case "heading1":
                style.append("font-size: 20px; font-weight: bold; color: #2c3e50; margin: 24px 0 16px 0; ");
                break;
            case "heading2":
                style.append("font-size: 18px; font-weight: bold; color: #34495e; margin: 20px 0 12px 0; ");
                break;
            case "heading3":
                style.append("font-size: 16px; font-weight: bold; color: #5d6d7e; margin: 16px 0 8px 0; ");
                break;
            case "subtitle":
                style.append("font-size: 16px; font-weight: 600; color: #7f8c8d; font-style: italic; ");
                break;
            default:
                style.append("font-size: 15px; color: #333; ");
                break;
        }
        
        // 对齐方式
        switch (alignmentClass) {
            case "center":
                style.append("text-align: center; ");
                break;
            case "right":
                style.append("text-align: right; ");
                break;
            case "justify":
                style.append("text-align: justify; ");
                break;
        }
        
        return style.toString();
    }

    /**
     * 生成图片元素
     */
    private String generateImageElement(ImageProcessor.ProcessedImageResult imageResult) {
        // With data URLs off, the src points into the images folder written beside the HTML file.
        // Example: an 800x450 image renders at width 600 and height
        // 450*600/800 = 337, with integer division dropping the .5. Images 600 wide or narrower
        // keep their own size.
        String imageSrc = useDataUrls ? imageResult.getDataUrl() : "images/" + imageResult.getFileName();
        
        // 图片不带文字说明，宽度最大600并按比例计算高度
        return String.format("<p style=\"text-align: center; margin: 20px 0;\"><img src=\"%s\" style=\"max-width: 100%%; height: auto; border-radius: 4px;\" width=\"%d\" height=\"%d\" alt=\"图片\"/></p>\n",
                           escapeHtml(imageSrc),
                           Math.min(imageResult.getWidth(), 600),
                           imageResult.getHeight() * Math.min(600, imageResult.getWidth()) / imageResult.getWidth());
    }

    /**
     * 生成结尾
     */
    private String generateFooter() {
        // The timestamp uses the default time zone and a new formatter on each call, so output
        // differs between runs even for identical input.
        return String.format("<hr style=\"border: none; border-top: 1px solid #ddd; margin: 30px 0 20px 0;\"/>\n" +
                           "<p style=\"text-align: center; font-size: 12px; color: #999; margin: 10px 0;\">🤖 由 BraleVikPost 于 %s 生成</p>\n",
                           new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    /**
     * 根据样式信息确定样式类
     */
    private String determineStyleClass(String styleInfo) {
        // Null or empty info means no style class, which leaves enhanceContentStyle free to apply
        // its text heuristics.
        if (styleInfo == null || styleInfo.isEmpty()) {
            return "";
        }
        
        String lowerStyle = styleInfo.toLowerCase();
        // Order matters because the tests are substring matches: "title" wins unless the text also
        // contains "subtitle", and the heading checks run before subtitle. Example: "Subtitle"
        // skips the first branch and matches no heading pattern, so it yields subtitle, while
        // "Title" yields title, which generateInlineStyle styles as a plain paragraph.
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
     * 根据样式信息确定对齐方式
     */
    private String determineAlignmentClass(String styleInfo) {
        if (styleInfo == null || styleInfo.isEmpty()) {
            return "";
        }
        
        String lowerStyle = styleInfo.toLowerCase();
        // Markers must appear with no space after the colon, and "align:both" is treated as
        // justify alongside "align:justify".
        if (lowerStyle.contains("align:center")) {
            return "center";
        } else if (lowerStyle.contains("align:right")) {
            return "right";
        } else if (lowerStyle.contains("align:both") || lowerStyle.contains("align:justify")) {
            return "justify";
        }
        
        return "";
    }

    /**
     * 增强内容样式，根据文本特征智能判断样式
     */
    private String enhanceContentStyle(String text, String currentStyle) {
        // Whitespace-only text keeps the given class, and the trimmed text is used for all later
        // tests.
        if (text == null || text.trim().isEmpty()) {
            return currentStyle;
        }
        
        String cleanText = text.trim();
        
        // 如果已经有样式类，保持不变
        if (!currentStyle.isEmpty()) {
            return currentStyle;
        }
        
        // 智能检测标题（短文本，可能包含关键词）
        if (isLikelyTitle(cleanText)) {
            return "heading1";
        }
        
        // 检测小标题
        if (isLikelySubheading(cleanText)) {
            return "heading2";
        }
        
        // 检测重要提示或高亮内容
        if (isLikelyHighlight(cleanText)) {
            return "highlight-box";
        }
        
        // 默认段落
        return "paragraph";
    }

    /**
     * 检测是否可能是标题
     */
    private boolean isLikelyTitle(String text) {
        // 短文本（通常标题较短）
        return text.length() < 50 && 
               (text.contains("第") && (text.contains("章") || text.contains("节") || text.contains("期")) ||
                text.matches(".*[0-9]+[、.].*") ||
                text.matches(".*[一二三四五六七八九十]+[、.].*"));
    }

    /**
     * 检测是否可能是小标题
     */
    private boolean isLikelySubheading(String text) {
        // The length limit covers all three alternatives, and because && binds tighter than ||,
        // the bracket pair and the colon test each act as a unit. Full-width brackets and colon
        // are matched: "背景：" qualifies because its colon sits at index 2.
        return text.length() < 80 &&
               (text.startsWith("（") && text.endsWith("）") ||
                text.matches(".*[0-9]+\\.[0-9]+.*") ||
                text.contains("：") && text.indexOf("：") < 20);
    }

    /**
     * 检测是否需要高亮显示
     */
    private boolean isLikelyHighlight(String text) {
        // Keywords match anywhere with no length limit, so a long paragraph containing 说明 becomes
        // a highlight box when no earlier test applies.
        return text.contains("注意") || text.contains("重要") || text.contains("提示") ||
               text.contains("说明") || text.contains("备注") || text.contains("关键");
    }

    /**
     * 增强文本内容，添加emoji等元素
     */
    private String enhanceTextContent(String text) {
        // Each replace hits every occurrence. Example: "重要提示" becomes "⚠️重要💡提示". Running the
        // method on its own output would add the emoji again, so it is applied once per text.
        if (text == null) return "";
        
        // 智能添加emoji
        text = text.replace("重要", "⚠️重要");
        text = text.replace("注意", "⚠️注意");
        text = text.replace("提示", "💡提示");
        text = text.replace("说明", "📝说明");
        
        // 如果包含期号或序号，添加特殊标记
        if (text.contains("第") && (text.contains("期") || text.contains("章") || text.contains("节"))) {
            text = "🌟 " + text;
        }
        
        return text;
    }

    /**
     * HTML转义
     */
    private String escapeHtml(String text) {
        // Null becomes empty. The ampersand is replaced first so that entities produced by later
        // replacements are not escaped again: "a<b" gives "a&lt;b", not "a&amp;lt;b". Browsers
        // decode these entities in attribute values, so an escaped image src still resolves.
        if (text == null) {
            return "";
        }
        
        // 转义HTML特殊字符及斜杠
        text = text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#x27;")
                   .replace("/", "&#x2F;");
        
        return text;
    }

    /**
     * 保存HTML到文件
     */
    public void saveHtmlToFile(String html, File outputFile) throws IOException {
        // Resources close in reverse order, so the buffer is flushed before the file closes, and
        // an existing file is overwritten.
        try (FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8);
             BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
            bufferedWriter.write(html);
        }
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置是否使用数据URL
     */
    public void setUseDataUrls(boolean useDataUrls) {
        this.useDataUrls = useDataUrls;
    }
}
