/*
 * A standalone command-line tool that fetches a multicolor fruit listing page and pulls icon ids
 * and image alt texts out of the HTML with a regular expression. It then picks the best-scoring
 * icon for each name in TARGET_FRUITS and saves each chosen SVG as <fruit>.svg under
 * RESOURCES_DIR. The steps run strictly in that order inside downloadFruitSVGs. A failure while
 * fetching the listing aborts the run, while a failure on one icon download is logged and the rest
 * continue.
 */
package com.cytatec.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG图标下载脚本
 * 用于从SVG Repository下载水果SVG图标到项目资源目录
 */
public class SVGDownloader {
    
    private static final String BASE_URL = "https://www.svgrepo.com";
    private static final String FRUIT_PAGE_URL = "https://www.svgrepo.com/vectors/fruit/multicolor/";
    /**
     * A relative path, resolved against the working directory the tool is started from.
     */
    private static final String RESOURCES_DIR = "src/resources/";
    
    // 目标水果列表
    private static final String[] TARGET_FRUITS = {
        "apple", "banana", "grapes", "orange", "strawberry", "kiwi"
    };
    
    public static void main(String[] args) {
        SVGDownloader downloader = new SVGDownloader();
        try {
            downloader.downloadFruitSVGs();
            System.out.println("✅ SVG下载完成！");
        } catch (Exception e) {
            System.err.println("❌ 下载失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 下载所有水果SVG图标
     */
    public void downloadFruitSVGs() throws Exception {
        System.out.println("🚀 开始下载水果SVG图标...");
        
        // 获取页面内容
        String html = fetchPageContent(FRUIT_PAGE_URL);
        System.out.println("📄 已获取页面内容");
        
        // 解析图标链接
        List<SVGIcon> icons = parseIconLinks(html);
        System.out.println("🔍 找到 " + icons.size() + " 个图标");
        
        // 筛选目标水果
        List<SVGIcon> targetIcons = filterTargetFruits(icons);
        System.out.println("🎯 筛选出 " + targetIcons.size() + " 个目标水果图标");
        
        // 下载SVG文件
        downloadSVGFiles(targetIcons);
    }
    
    /**
     * 获取页面内容
     */
    private String fetchPageContent(String urlString) throws Exception {
        // Used both for the listing page and for each SVG file, and an HTTP error status or a
        // timeout surfaces as an exception to the caller.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        // Connecting and reading each time out after 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n", so CRLF endings become LF and the result always
                // ends with a newline.
                content.append(line).append("\n");
            }
            return content.toString();
        }
    }
    
    /**
     * 解析页面中的图标链接
     */
    private List<SVGIcon> parseIconLinks(String html) {
        List<SVGIcon> icons = new ArrayList<>();
        
        // 正则表达式匹配图标链接和标题
        Pattern pattern = Pattern.compile(
            "<a[^>]+href=\"/svg/([^\"]+)\"[^>]*>.*?<img[^>]+alt=\"([^\"]*?)\"[^>]*>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
        );
        
        // Group 1 is the href path after "/svg/", and group 2 is the alt text of the first img
        // after that anchor. DOTALL lets the reluctant .*? cross line breaks, and because it is
        // reluctant it stops at the nearest img. An href of "/svg/123/apple" yields the id
        // "123/apple" and the download path "/show/123/apple.svg".
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String iconId = matcher.group(1);
            String altText = matcher.group(2);
            
            String svgUrl = BASE_URL + "/show/" + iconId + ".svg";
            icons.add(new SVGIcon(iconId, altText, svgUrl));
        }
        
        return icons;
    }
    
    /**
     * 筛选目标水果图标
     */
    private List<SVGIcon> filterTargetFruits(List<SVGIcon> icons) {
        List<SVGIcon> targetIcons = new ArrayList<>();
        
        // TARGET_FRUITS must stay lowercase, since findBestMatch compares each name with
        // lowercased alt text. The output list follows this array's order and holds at most one
        // icon per fruit.
        for (String fruitName : TARGET_FRUITS) {
            // 寻找最匹配的图标
            SVGIcon bestMatch = findBestMatch(icons, fruitName);
            if (bestMatch != null) {
                // The match is copied before fruitName is set, because the same listing icon can
                // win for more than one fruit and must not be shared between them.
                bestMatch = new SVGIcon(bestMatch.iconId, bestMatch.altText, bestMatch.svgUrl);
                bestMatch.fruitName = fruitName;
                targetIcons.add(bestMatch);
                System.out.println("✅ 找到 " + fruitName + ": " + bestMatch.altText);
            } else {
                System.out.println("❌ 未找到 " + fruitName + " 的匹配图标");
            }
        }
        
        return targetIcons;
    }
    
    /**
     * 寻找最匹配的图标
     */
    private SVGIcon findBestMatch(List<SVGIcon> icons, String fruitName) {
        // A best score of 0 means no alt text contains the name, so an empty list, or a list with
        // no containing alt text, yields null.
        SVGIcon bestMatch = null;
        int bestScore = -1;
        
        for (SVGIcon icon : icons) {
            int score = calculateMatchScore(icon.altText.toLowerCase(), fruitName);
            // The strict comparison keeps the earliest icon when two icons tie.
            if (score > bestScore) {
                bestScore = score;
                bestMatch = icon;
            }
        }
        
        // 要求最低匹配分数
        return bestScore > 0 ? bestMatch : null;
    }
    
    /**
     * 计算匹配分数
     */
    private int calculateMatchScore(String altText, String fruitName) {
        // Containment gives 50, and the first exact-form rule that applies adds a bonus. So
        // "apple" scores 100, "apple icon" 90, "green apple" 80 and "apple slice" 80, while
        // "pineapple" gets only 50 because it neither starts with "apple " nor ends with " apple".
        int score = 0;
        
        // 包含水果名称
        if (altText.contains(fruitName)) {
            score += 50;
            
            // 更精确的匹配加分
            if (altText.equals(fruitName)) score += 50;
            else if (altText.equals(fruitName + " icon")) score += 40;
            else if (altText.equals(fruitName + " fruit")) score += 40;
            else if (altText.startsWith(fruitName + " ")) score += 30;
            else if (altText.endsWith(" " + fruitName)) score += 30;
            else if (altText.contains(fruitName + " ")) score += 20;
        }
        
        return score;
    }
    
    /**
     * 下载SVG文件
     */
    private void downloadSVGFiles(List<SVGIcon> icons) throws Exception {
        // 确保目录存在
        File resourcesDir = new File(RESOURCES_DIR);
        // mkdirs also creates any missing parent directories.
        if (!resourcesDir.exists()) {
            resourcesDir.mkdirs();
        }
        
        // Each icon is handled in its own try, so a failed download or write is logged and the
        // loop moves on. The one-second pause runs only after a successful save.
        for (SVGIcon icon : icons) {
            try {
                // 下载SVG内容
                String svgContent = fetchPageContent(icon.svgUrl);
                
                // 保存到文件
                String filename = icon.fruitName + ".svg";
                // filterTargetFruits sets fruitName on every icon and holds at most one icon per
                // fruit, so no two icons share a file name.
                File svgFile = new File(resourcesDir, filename);
                
                try (FileWriter writer = new FileWriter(svgFile)) {
                    writer.write(svgContent);
                }
                
                System.out.println("💾 已保存: " + filename + " (" + icon.altText + ")");
                
                // 避免请求过于频繁
                Thread.sleep(1000);
                
            } catch (Exception e) {
                System.err.println("❌ 下载失败: " + icon.altText + " - " + e.getMessage());
            }
        }
    }
    
    /**
     * SVG图标数据类
     */
    private static class SVGIcon {
        final String iconId;
        final String altText;
        final String svgUrl;
        /**
         * Left null by the constructor and set only on the copies made in filterTargetFruits,
         * which are the only icons passed to downloadSVGFiles.
         */
        String fruitName;
        
        SVGIcon(String iconId, String altText, String svgUrl) {
            this.iconId = iconId;
            this.altText = altText;
            this.svgUrl = svgUrl;
        }
        
        @Override
        public String toString() {
            return "SVGIcon{id='" + iconId + "', alt='" + altText + "', url='" + svgUrl + "'}";
        }
    }
}
