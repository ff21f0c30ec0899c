/*
 * Checks SVG text for a bottom-left-origin chart coordinate system, using regular expressions
 * rather than an XML parser. validateSVGFile reads a file and passes its text to
 * validateSVGContent. That method fills one CoordinateInfo with bounds and axis-label values,
 * records metrics, and runs the orientation, bounds and scale checks, each appending issues to a
 * shared ValidationResult. Any issue marks the result invalid, and generateValidationReport turns
 * a result into plain text. The extraction passes must run before the checks, and the label pass
 * must run after the bounds are known.
 */
package alvaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG文件坐标系统验证器
 * 验证生成的SVG文件中label位置和元素位置是否共用同一个坐标系统
 */
public class SVGValidator {
    
    /**
     * 验证SVG文件的坐标系统一致性
     * @param svgFile SVG文件
     * @return 验证结果
     */
    public ValidationResult validateSVGFile(File svgFile) {
        ValidationResult result = new ValidationResult();
        
        // A missing file yields a result with one issue and no metrics, because the content checks
        // never run.
        if (!svgFile.exists()) {
            result.addIssue("SVG file does not exist: " + svgFile.getAbsolutePath());
            return result;
        }
        
        try {
            // On success the result built by validateSVGContent is returned and the local one is
            // discarded, so the two paths never mix issues.
            return validateSVGContent(readFileContent(svgFile));
        } catch (IOException e) {
            result.addIssue("Failed to read SVG file: " + e.getMessage());
            return result;
        }
    }
    
    /**
     * 验证SVG内容的坐标系统
     * @param content SVG内容
     * @return 验证结果
     */
    public ValidationResult validateSVGContent(String content) {
        ValidationResult result = new ValidationResult();
        
        // 解析SVG中的坐标信息
        CoordinateInfo coordInfo = extractCoordinateInfo(content);
        
        // 记录画布尺寸与元素统计指标
        result.addMetric("canvas_width", coordInfo.maxX - coordInfo.minX);
        // When no coordinate was parsed, the bounds keep their sentinel values, so these width and
        // height metrics become negative infinity (-Double.MAX_VALUE minus Double.MAX_VALUE
        // overflows), which validateElementBounds then reports as invalid dimensions.
        result.addMetric("canvas_height", coordInfo.maxY - coordInfo.minY);
        result.addMetric("total_elements", coordInfo.totalElements);
        result.addMetric("elements_outside_bounds", coordInfo.elementsOutsideBounds);
        result.addMetric("y_axis_values_count", coordInfo.yAxisValues.size());
        result.addMetric("x_axis_values_count", coordInfo.xAxisValues.size());
        
        // 验证Y轴坐标系统方向
        validateCoordinateOrientation(coordInfo, result);
        
        // 验证元素位置合理性
        validateElementBounds(coordInfo, result);
        
        // 验证坐标轴刻度的标度一致性
        validateAxisScales(coordInfo, result);
        
        // 根据验证结果输出结果
        if (result.isValid()) {
            System.out.println("SVG validation passed - coordinate system is correct");
        } else {
            System.out.printf("SVG validation failed with %d issues%n", result.getIssues().size());
        }
        
        return result;
    }
    
    /**
     * 提取SVG中的坐标信息
     */
    private CoordinateInfo extractCoordinateInfo(String content) {
        // Lines, texts and paths widen the bounds first, and extractAxisLabels then classifies
        // numeric labels against those finished bounds. Calling it earlier would compare labels
        // against the sentinel values.
        CoordinateInfo info = new CoordinateInfo();
        
        // 解析直线元素
        extractFromLines(content, info);
        
        // 解析文本元素
        extractFromTexts(content, info);
        
        // 解析路径元素
        extractFromPaths(content, info);
        
        // 解析坐标轴标签
        extractAxisLabels(content, info);
        
        return info;
    }
    
    /**
     * 从直线元素提取坐标信息
     */
    private void extractFromLines(String content, CoordinateInfo info) {
        // Matches only line tags whose x1, y1, x2 and y2 attributes appear in that order; a line
        // with reordered attributes is skipped entirely and neither widens the bounds nor counts
        // as an element.
        Pattern linePattern = Pattern.compile(
            "<line[^>]*x1=\"([^\"]+)\"[^>]*y1=\"([^\"]+)\"[^>]*x2=\"([^\"]+)\"[^>]*y2=\"([^\"]+)\"[^>]*/?>");
        Matcher matcher = linePattern.matcher(content);
        
        while (matcher.find()) {
            try {
                // A value that is not a plain number, such as one with a unit suffix, throws here
                // and drops the whole line before any bound changes, since all four parses come
                // before the updates.
                double x1 = Double.parseDouble(matcher.group(1));
                double y1 = Double.parseDouble(matcher.group(2));
                double x2 = Double.parseDouble(matcher.group(3));
                double y2 = Double.parseDouble(matcher.group(4));
                
                updateBounds(info, x1, y1);
                updateBounds(info, x2, y2);
                info.totalElements++;
            } catch (NumberFormatException e) {
                // 忽略无效的数字格式
            }
        }
    }
    
    /**
     * 从文本元素提取坐标信息
     */
    private void extractFromTexts(String content, CoordinateInfo info) {
        // Matches every text tag with x before y, numeric axis labels included, so the labels
        // themselves widen the bounds that extractAxisLabels later uses to classify them.
        Pattern textPattern = Pattern.compile("<text[^>]*x=\"([^\"]+)\"[^>]*y=\"([^\"]+)\"[^>]*>");
        Matcher matcher = textPattern.matcher(content);
        
        while (matcher.find()) {
            try {
                double x = Double.parseDouble(matcher.group(1));
                double y = Double.parseDouble(matcher.group(2));
                updateBounds(info, x, y);
                info.totalElements++;
            } catch (NumberFormatException e) {
                // 忽略无效的数字格式
            }
        }
    }
    
    /**
     * 从路径元素提取坐标信息
     */
    private void extractFromPaths(String content, CoordinateInfo info) {
        // Each matching path counts as one element even when its data yields no coordinate pair.
        Pattern pathPattern = Pattern.compile("<path[^>]*d=\"([^\"]+)\"[^>]*/?>");
        Matcher matcher = pathPattern.matcher(content);
        
        while (matcher.find()) {
            String pathData = matcher.group(1);
            extractPathCoordinates(pathData, info);
            info.totalElements++;
        }
    }
    
    /**
     * 从路径数据中提取坐标
     */
    private void extractPathCoordinates(String pathData, CoordinateInfo info) {
        // Reads only absolute M and L commands written as x,y with a comma; relative, curve and
        // space-separated pairs add nothing. A run such as 1-2 matches the character class but
        // fails to parse and is skipped.
        Pattern coordPattern = Pattern.compile("[ML]\\s*([\\d.-]+)\\s*,\\s*([\\d.-]+)");
        Matcher matcher = coordPattern.matcher(pathData);
        
        while (matcher.find()) {
            try {
                double x = Double.parseDouble(matcher.group(1));
                double y = Double.parseDouble(matcher.group(2));
                updateBounds(info, x, y);
            } catch (NumberFormatException e) {
                // 忽略无效的数字格式
            }
        }
    }
    
    /**
     * 提取坐标轴标签
     */
    private void extractAxisLabels(String content, CoordinateInfo info) {
        // 查找内容为数值的文本标签（坐标轴刻度）
        Pattern yAxisPattern = Pattern.compile("<text[^>]*x=\"([^\"]+)\"[^>]*y=\"([^\"]+)\"[^>]*>\\s*([\\d.-]+)\\s*</text>");
        // Only a text whose whole body is a number counts as a tick label; these same tags were
        // already counted as elements by extractFromTexts.
        Matcher matcher = yAxisPattern.matcher(content);
        
        while (matcher.find()) {
            try {
                double x = Double.parseDouble(matcher.group(1));
                double y = Double.parseDouble(matcher.group(2));
                double value = Double.parseDouble(matcher.group(3));
                
                // 靠近左右边缘的视为Y轴标签，靠近上下边缘的视为X轴标签
                if (x < info.minX + 100 || x > info.maxX - 100) {
                    // In the SVG built in main the bounds span x 10 to 390, so a label at x 15
                    // lies within 100 of minX and becomes a Y-axis label; the top and bottom band
                    // of 50 is tested only for labels that miss both side bands.
                    info.yAxisValues.add(value);
                    // Positions are stored in step with values, so index i of both lists describes
                    // the same label, which validateCoordinateOrientation relies on.
                    info.yAxisPositions.add(y);
                } else if (y < info.minY + 50 || y > info.maxY - 50) {
                    // A label in neither band is dropped, and X-axis labels keep no position
                    // because no check reads one.
                    info.xAxisValues.add(value);
                }
            } catch (NumberFormatException e) {
                // 忽略无效的数字格式
            }
        }
    }
    
    /**
     * 更新边界信息
     */
    private void updateBounds(CoordinateInfo info, double x, double y) {
        // The first call replaces both sentinels of each axis at once, because any finite value
        // beats them.
        info.minX = Math.min(info.minX, x);
        info.maxX = Math.max(info.maxX, x);
        info.minY = Math.min(info.minY, y);
        info.maxY = Math.max(info.maxY, y);
    }
    
    /**
     * 验证坐标系统方向
     */
    private void validateCoordinateOrientation(CoordinateInfo info, ValidationResult result) {
        // With no Y-axis labels the check stops after one issue, and the y_axis_descending metric
        // is never recorded.
        if (info.yAxisValues.isEmpty()) {
            result.addIssue("No Y-axis labels found - cannot verify coordinate system orientation");
            return;
        }
        
        // 检查Y轴标签值是否按从上到下的位置降序排列
        List<Double> sortedValues = new ArrayList<>(info.yAxisValues);
        // Compares the labels ordered top to bottom by y with a descending copy. For example,
        // labels reading 300,200,100,0 from top to bottom pass, while 0,100,200,300 fail.
        Collections.sort(sortedValues, Collections.reverseOrder());
        // Builds label indices and sorts them by y position, smallest first, which in SVG's
        // downward y axis means top to bottom; List.sort is stable, so labels at equal heights
        // keep extraction order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < info.yAxisValues.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Double.compare(info.yAxisPositions.get(a), info.yAxisPositions.get(b)));
        
        boolean descendingOrder = true;
        // Both lists hold the same number of values, so the loop walks every label and stops at
        // the first mismatch.
        for (int i = 0; i < Math.min(info.yAxisValues.size(), sortedValues.size()); i++) {
            if (!info.yAxisValues.get(order.get(i)).equals(sortedValues.get(i))) {
                descendingOrder = false;
                break;
            }
        }
        
        if (!descendingOrder) {
            result.addIssue("Y-axis values are not in descending order (required for bottom-left origin coordinate system)");
        }
        
        result.addMetric("y_axis_descending", descendingOrder);
    }
    
    /**
     * 验证元素边界
     */
    private void validateElementBounds(CoordinateInfo info, ValidationResult result) {
        if (info.elementsOutsideBounds > 0) {
            result.addIssue(String.format("%d elements are outside coordinate axis bounds", info.elementsOutsideBounds));
        }
        
        // 验证画布尺寸合理性
        double canvasWidth = info.maxX - info.minX;
        double canvasHeight = info.maxY - info.minY;
        
        // A zero size means all points share one x or one y; negative infinity means no
        // coordinates were parsed.
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            result.addIssue("Invalid canvas dimensions: width=" + canvasWidth + ", height=" + canvasHeight);
        }
        
        if (canvasWidth > 10000 || canvasHeight > 10000) {
            result.addIssue("Canvas dimensions are unusually large: width=" + canvasWidth + ", height=" + canvasHeight);
        }
    }
    
    /**
     * 验证坐标轴标度
     */
    private void validateAxisScales(CoordinateInfo info, ValidationResult result) {
        // 验证Y轴刻度
        if (info.yAxisValues.size() < 2) {
            // The two axes are checked independently, so a chart without X-axis tick labels, like
            // the one in main, fails here even when its Y axis passes.
            result.addIssue("Insufficient Y-axis labels found (need at least 2 for scale validation)");
        }
        
        // 验证X轴刻度
        if (info.xAxisValues.size() < 2) {
            result.addIssue("Insufficient X-axis labels found (need at least 2 for scale validation)");
        }
        
        // 验证坐标系统是否正确应用
        if (info.minX < 0 || info.minY < 0) {
            // When nothing was parsed the minimums stay at Double.MAX_VALUE, so this check stays
            // quiet and only the dimension check fires.
            result.addIssue("Found negative coordinates (minX=" + info.minX + ", minY=" + info.minY + ") - verify coordinate system implementation");
        }
    }
    
    /**
     * 读取文件内容
     */
    private String readFileContent(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        
        // FileReader decodes with the default charset; each line is re-joined with a newline, so
        // CRLF endings become LF and a non-empty file always ends in a newline.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        
        return content.toString();
    }
    
    /**
     * 验证结果类
     */
    public static class ValidationResult {
        /**
         * Starts true and only addIssue changes it, so validity can go from true to false but
         * never back.
         */
        private boolean valid = true;
        private List<String> issues = new ArrayList<>();
        /**
         * HashMap iteration order is unspecified, so the report lists metrics in no fixed order; a
         * repeated key overwrites the earlier value.
         */
        private Map<String, Object> metrics = new HashMap<>();
        
        public boolean isValid() { return valid; }
        public List<String> getIssues() { return issues; }
        public Map<String, Object> getMetrics() { return metrics; }
        
        public void addIssue(String issue) {
            issues.add(issue);
            valid = false;
        }
        
        public void addMetric(String key, Object value) {
            metrics.put(key, value);
        }
    }
    
    /**
     * 坐标信息类
     */
    private static class CoordinateInfo {
        /**
         * The maxima start at -Double.MAX_VALUE, the most negative finite double, so the first
         * point sets every bound.
         */
        private double minX = Double.MAX_VALUE;
        private double maxX = -Double.MAX_VALUE;
        private double minY = Double.MAX_VALUE;
        private double maxY = -Double.MAX_VALUE;
        /**
         * yAxisValues and yAxisPositions are parallel lists, filled together in extractAxisLabels.
         */
        private List<Double> yAxisValues = new ArrayList<>();
        private List<Double> yAxisPositions = new ArrayList<>();
        private List<Double> xAxisValues = new ArrayList<>();
        private int totalElements = 0;
        private int elementsOutsideBounds = 0;
    }
    
    /**
     * 生成验证报告
     */
    public String generateValidationReport(ValidationResult result) {
        StringBuilder report = new StringBuilder();
        
        report.append("=== SVG Validation Report ===\n\n");
        
        // Status comes from the valid flag alone, not from counting the issue list.
        report.append("Overall Status: ").append(result.isValid() ? "VALID" : "INVALID").append("\n\n");
        
        if (!result.getIssues().isEmpty()) {
            report.append("Issues Found:\n");
            for (int i = 0; i < result.getIssues().size(); i++) {
                // Issues are numbered from 1 in the order the checks added them: orientation, then
                // bounds, then scales.
                report.append(String.format("  %d. %s\n", i + 1, result.getIssues().get(i)));
            }
            report.append("\n");
        }
        
        report.append("Metrics:\n");
        for (Map.Entry<String, Object> entry : result.getMetrics().entrySet()) {
            report.append(String.format("  %s: %s\n", entry.getKey(), entry.getValue()));
        }
        
        return report.toString();
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) {
        System.out.println("=== SVG Validator Test ===");
        
        // 创建测试SVG内容
        String testSVG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<svg width=\"400\" height=\"300\" xmlns=\"http://www.w3.org/2000/svg\">\n" +
            "  <line x1=\"10\" y1=\"290\" x2=\"390\" y2=\"290\" stroke=\"black\"/>\n" +
            "  <line x1=\"10\" y1=\"290\" x2=\"10\" y2=\"10\" stroke=\"black\"/>\n" +
            "  <text x=\"15\" y=\"280\">0</text>\n" +
            "  <text x=\"15\" y=\"200\">100</text>\n" +
            "  <text x=\"15\" y=\"120\">200</text>\n" +
            "  <text x=\"15\" y=\"40\">300</text>\n" +
            "</svg>";
        
        SVGValidator validator = new SVGValidator();
        // Here two lines and four texts give 6 elements on a 380 by 280 canvas. The labels 300,
        // 200, 100, 0 read top to bottom and pass orientation, but the absent X-axis labels leave
        // exactly one issue, so the result is invalid.
        ValidationResult result = validator.validateSVGContent(testSVG);
        
        System.out.println(validator.generateValidationReport(result));
        System.out.println("SVG Validator test completed.");
    }
}
