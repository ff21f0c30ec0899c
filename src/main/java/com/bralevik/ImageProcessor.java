/*
 * Validates raw image bytes and identifies their format from the leading magic bytes. It decodes
 * them with ImageIO, scales anything larger than 800x600 down while keeping the aspect ratio, and
 * writes the result into the output directory under a name derived from the image id. processImage
 * drives that pipeline for one image and returns a ProcessedImageResult, and processAllImages runs
 * it over a map and skips failures. The output directory is the shared state: the constructor
 * creates it, processImage writes image_-prefixed files there, and cleanupImages deletes files
 * with that prefix.
 */
package com.bralevik;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 图片处理器，负责调整图片大小并保存
 */
public class ImageProcessor {
    /**
     * Lowercase format names accepted after detection. detectImageFormat returns only names in
     * this set or "unknown", so the check in processImage rejects just inputs shorter than four
     * bytes.
     */
    private static final Set<String> SUPPORTED_FORMATS = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));
    /**
     * Bounding box for resizeImageIfNeeded. An image is scaled only when it exceeds either limit,
     * and both dimensions shrink by the same factor.
     */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 600;
    /**
     * Directory that receives every saved file and that cleanupImages scans.
     */
    private File outputDirectory;

    public ImageProcessor(File outputDirectory) {
        this.outputDirectory = outputDirectory;
        // Creates missing parent directories as well, so later writes need no existence check of
        // their own.
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
    }

    /**
     * 处理单个图片数据
     */
    public ProcessedImageResult processImage(String imageId, byte[] imageData) throws IOException {
        // Rejected before detection because detectImageFormat indexes the first bytes; the id is
        // used only in the message.
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("Image data is null or empty for ID: " + imageId);
        }

        // 检测图片格式
        String imageFormat = detectImageFormat(imageData);
        // Only an "unknown" result fails here, since any input of four or more bytes that matches
        // no signature is labelled png and left for ImageIO.read to reject.
        if (!SUPPORTED_FORMATS.contains(imageFormat.toLowerCase())) {
            throw new UnsupportedOperationException("Unsupported image format: " + imageFormat);
        }

        // 读取图片
        BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageData));
        // ImageIO.read returns null rather than throwing when no reader recognises the data, for
        // example bytes labelled png by the fallback that are not an image.
        if (originalImage == null) {
            throw new IOException("Failed to read image data for ID: " + imageId);
        }

        // 调整图片大小
        BufferedImage processedImage = resizeImageIfNeeded(originalImage);

        // 生成文件名并保存
        String fileName = generateFileName(imageId, imageFormat);
        // An existing file with the same name is overwritten, so ids that clean to the same name,
        // such as "a-b" and "a.b", leave only the later image on disk.
        File imageFile = new File(outputDirectory, fileName);

        // 保存图片
        // When no writer takes this image type (e.g. a BMP with alpha), the original bytes are saved.
        if (!ImageIO.write(processedImage, imageFormat, imageFile)) {
            Files.write(imageFile.toPath(), imageData);
        }

        // 创建Base64数据URL
        String base64Data = Base64.getEncoder().encodeToString(imageData);
        // The detected name becomes the MIME subtype, so JPEG input yields data:image/jpg.
        String dataUrl = "data:image/" + imageFormat + ";base64," + base64Data;

        return new ProcessedImageResult(imageId, fileName, imageFile.getAbsolutePath(), 
                                       dataUrl, processedImage.getWidth(), processedImage.getHeight(), imageFormat);
    }

    /**
     * 处理文档中所有图片
     */
    public Map<String, ProcessedImageResult> processAllImages(Map<String, byte[]> images) throws IOException {
        Map<String, ProcessedImageResult> results = new HashMap<>();
        
        for (Map.Entry<String, byte[]> entry : images.entrySet()) {
            String imageId = entry.getKey();
            byte[] imageData = entry.getValue();
            
            try {
                // Any exception, including IllegalArgumentException for a null value or an
                // IOException from decoding or writing, is logged to stderr and the id is left out
                // of the returned map. Callers detect failures by missing keys.
                ProcessedImageResult result = processImage(imageId, imageData);
                results.put(imageId, result);
            } catch (Exception e) {
                System.err.println("Warning: Failed to process image " + imageId + ": " + e.getMessage());
                // 继续处理其他图片
            }
        }
        
        return results;
    }

    /**
     * 检测图片格式
     */
    private String detectImageFormat(byte[] imageData) {
        // Four bytes are needed because the PNG test reads index 3. Shorter input returns
        // "unknown", which processImage rejects.
        if (imageData.length < 4) {
            return "unknown";
        }

        // JPEG
        if (imageData[0] == (byte) 0xFF && imageData[1] == (byte) 0xD8) {
            return "jpg";
        }

        // PNG
        if (imageData[0] == (byte) 0x89 && imageData[1] == (byte) 0x50 && 
            imageData[2] == (byte) 0x4E && imageData[3] == (byte) 0x47) {
            return "png";
        }

        // GIF
        if (imageData[0] == (byte) 0x47 && imageData[1] == (byte) 0x49 && 
            imageData[2] == (byte) 0x46) {
            return "gif";
        }

        // BMP
        if (imageData[0] == (byte) 0x42 && imageData[1] == (byte) 0x4D) {
            return "bmp";
        }

        // 默认尝试PNG
        return "png";
    }

    /**
     * 如果需要，调整图片大小
     */
    private BufferedImage resizeImageIfNeeded(BufferedImage originalImage) {
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        // 如果图片尺寸在限制内，直接返回
        if (originalWidth <= MAX_WIDTH && originalHeight <= MAX_HEIGHT) {
            return originalImage;
        }

        // 计算缩放比例
        double widthRatio = (double) MAX_WIDTH / originalWidth;
        double heightRatio = (double) MAX_HEIGHT / originalHeight;
        // The smaller ratio lets the tighter limit bind. Example: 1600x900 gives 0.5 and 0.667, so
        // the ratio is 0.5 and the result is 800x450; 1000x1200 gives 0.8 and 0.5, yielding
        // 500x600.
        double ratio = Math.min(widthRatio, heightRatio);

        // The cast truncates, and Math.max keeps extreme aspect ratios from collapsing to zero:
        // 10000x1 scales by 0.08, and the height of 0.08 becomes 1.
        int newWidth = Math.max(1, (int) (originalWidth * ratio));
        int newHeight = Math.max(1, (int) (originalHeight * ratio));

        // 创建缩放后的图片
        int imageType = originalImage.getType();
        // The BufferedImage constructor rejects TYPE_CUSTOM, which ImageIO returns for some
        // decoded images, so such images map to an ARGB or RGB target depending on alpha.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = originalImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, imageType);
        Graphics2D g2d = resizedImage.createGraphics();

        // 设置渲染提示以获得更好的质量
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 绘制并释放资源
        g2d.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
        g2d.dispose();

        return resizedImage;
    }

    /**
     * 生成文件名
     */
    private String generateFileName(String imageId, String format) {
        // 清理图片ID，移除特殊字符
        String cleanId = imageId.replaceAll("[^a-zA-Z0-9]", "_");
        // Every character outside ASCII letters and digits, including non-Latin ones, becomes an
        // underscore, so "rId5" gives image_rId5.png and "img 1" gives image_img_1.png. The image_
        // prefix is what cleanupImages matches.
        return "image_" + cleanId + "." + format;
    }

    /**
     * 清理所有生成的图片文件
     */
    public void cleanupImages() {
        // listFiles can return null on an I/O error, hence the extra check. Only regular files
        // starting with image_ are deleted, whichever instance wrote them, and subdirectories are
        // left alone.
        if (outputDirectory.exists() && outputDirectory.isDirectory()) {
            File[] files = outputDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().startsWith("image_")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * 处理后的图片结果
     */
    public static class ProcessedImageResult {
        /**
         * Immutable record of one saved image. Width and height are those of the possibly scaled
         * image, and filePath is absolute.
         */
        private final String imageId;
        private final String fileName;
        private final String filePath;
        private final String dataUrl;
        private final int width;
        private final int height;
        private final String format;

        public ProcessedImageResult(String imageId, String fileName, String filePath, 
                                  String dataUrl, int width, int height, String format) {
            this.imageId = imageId;
            this.fileName = fileName;
            this.filePath = filePath;
            this.dataUrl = dataUrl;
            this.width = width;
            this.height = height;
            this.format = format;
        }

        // getters
        public String getImageId() { return imageId; }
        public String getFileName() { return fileName; }
        public String getFilePath() { return filePath; }
        public String getDataUrl() { return dataUrl; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public String getFormat() { return format; }
    }
}
