/*
 * Builds Apache HttpClient instances and sends JSON requests with an API-key header to a REST
 * service. createHttpClient takes timeouts, user agent, TLS protocols and hostname verification
 * from an ApiConfiguration. executeGet, executePost and executeDelete set the same three headers
 * on the request and hand it to executeRequest, which retries 5xx responses and I/O errors with a
 * growing pause and turns failures into NetworkException. buildUrlWithParams and isValidUrl are
 * string helpers for preparing the URLs passed to those methods.
 */
package com.dravitor.blastclient.util;

import com.dravitor.blastclient.core.ApiConfiguration;
import com.dravitor.blastclient.exception.NetworkException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP客户端工具类
 * 提供统一的HTTP请求处理功能
 */
public class HttpClientUtil {
    
    private static final Log logger = LoggerUtil.getLogger(HttpClientUtil.class);
    
    /**
     * 创建配置好的HTTP客户端
     * @param config API配置
     * @return HttpClient实例
     */
    public static HttpClient createHttpClient(ApiConfiguration config) {
        LoggerUtil.debug(logger, "Creating HTTP client with configuration");
        
        // 创建请求配置
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(config.getTimeout())
            .setSocketTimeout(config.getTimeout())
            .setRedirectsEnabled(true)
            .setMaxRedirects(5)
            .build();
        
        // 创建HTTP客户端构建器
        HttpClientBuilder builder = HttpClientBuilder.create()
            .setDefaultRequestConfig(requestConfig)
            .setUserAgent(config.getUserAgent());
        
        // 配置SSL
        try {
            // 创建SSL上下文
        SSLContext sslContext = SSLContextFactory.createSSLContext(config);
        
        // 创建SSL连接套接字工厂
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
            sslContext,
            new String[]{"TLSv1.2", "TLSv1.3"},
            null,
            config.isDisableHostnameVerification() ? 
                NoopHostnameVerifier.INSTANCE : 
                HttpsURLConnection.getDefaultHostnameVerifier()
        );
        
        builder.setSSLSocketFactory(sslSocketFactory);
        
        LoggerUtil.info(logger, "SSL configuration applied using strategy manager");
        
    } catch (Exception e) {
        LoggerUtil.error(logger, "Failed to configure SSL", e);
        // Any SSL setup error is wrapped unchecked, so callers learn of it only when creating the
        // client.
        throw new RuntimeException("SSL configuration failed", e);
    }
        
        return builder.build();
    }
    
    /**
     * 为自签名证书配置SSL
     * 不验证证书时允许自签名证书
     */
    private static HttpClientBuilder configureSSLForSelfSigned(HttpClientBuilder builder, ApiConfiguration config) {
        try {
            // 创建SSL上下文
            SSLContext sslContext;
            // With validation on, the JVM's default context and trust store are used; with it off,
            // TrustSelfSignedStrategy also accepts a chain made of a single self-signed
            // certificate.
            if (config.isValidateSSLCertificates()) {
                // 如果需要验证证书，使用默认的SSL上下文
                sslContext = SSLContext.getDefault();
            } else {
                // 否则信任自签名证书
                sslContext = SSLContextBuilder.create()
                    .loadTrustMaterial(new TrustSelfSignedStrategy())
                    .build();
            }
            
            // 创建SSL连接套接字工厂
            SSLConnectionSocketFactory sslSocketFactory;
            // The two branches differ only in the hostname verifier passed to the factory.
            if (config.isDisableHostnameVerification()) {
                sslSocketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.2", "TLSv1.3"}, // 支持的协议
                    null, // 支持的密码套件
                    NoopHostnameVerifier.INSTANCE
                );
            } else {
                sslSocketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.2", "TLSv1.3"}, // 支持的协议
                    null, // 支持的密码套件
                    HttpsURLConnection.getDefaultHostnameVerifier()
                );
            }
            
            // 创建连接管理器
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            
            // 设置SSL套接字工厂
            builder.setSSLSocketFactory(sslSocketFactory);
            // A new pooling connection manager is attached after the socket factory on the same
            // builder.
            builder.setConnectionManager(connectionManager);
            
            LoggerUtil.info(logger, "SSL configuration applied for self-signed certificates");
            // Logged at warn level each time this setup runs, so weakened certificate checks show
            // up in the logs.
            LoggerUtil.warn(logger, "SECURITY: SSL validation is weakened for self-signed certificate support");
            
            return builder;
            
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to configure SSL for self-signed certificates", e);
            throw new RuntimeException("SSL configuration failed", e);
        }
    }
    
    /**
     * 执行GET请求
     * @param client HTTP客户端
     * @param config API配置
     * @param url 请求URL
     * @return 响应内容
     * @throws NetworkException 网络异常
     */
    public static String executeGet(HttpClient client, ApiConfiguration config, String url) 
            throws NetworkException {
        
        HttpGet httpGet = new HttpGet(url);
        
        // 设置请求头
        httpGet.setHeader("Content-Type", "application/json");
        // Every request carries the key from the configuration in the X-API-Key header and asks
        // for a JSON response.
        httpGet.setHeader("X-API-Key", config.getApiKey());
        httpGet.setHeader("Accept", "application/json");
        
        return executeRequest(client, httpGet);
    }
    
    /**
     * 执行POST请求
     * @param client HTTP客户端
     * @param config API配置
     * @param url 请求URL
     * @param jsonPayload JSON请求体
     * @return 响应内容
     * @throws NetworkException 网络异常
     */
    public static String executePost(HttpClient client, ApiConfiguration config, 
                                   String url, String jsonPayload) throws NetworkException {
        
        HttpPost httpPost = new HttpPost(url);
        
        // 设置请求头
        httpPost.setHeader("Content-Type", "application/json");
        String apiKey = config.getApiKey();
        // The key is masked in the log, so the log line does not reveal it.
        logger.info("Using API Key: ****");
        httpPost.setHeader("X-API-Key", apiKey);
        httpPost.setHeader("Accept", "application/json");
        
        // 设置请求体
        if (jsonPayload != null && !jsonPayload.trim().isEmpty()) {
            httpPost.setEntity(new StringEntity(jsonPayload, StandardCharsets.UTF_8));
        }
        
        return executeRequest(client, httpPost);
    }
    
    /**
     * 执行DELETE请求
     * @param client HTTP客户端
     * @param config API配置
     * @param url 请求URL
     * @return 响应内容
     * @throws NetworkException 网络异常
     */
    public static String executeDelete(HttpClient client, ApiConfiguration config, String url) 
            throws NetworkException {
        
        // DELETE requests get the same three headers as GET but no body.
        HttpDelete httpDelete = new HttpDelete(url);
        
        // 设置请求头
        httpDelete.setHeader("Content-Type", "application/json");
        httpDelete.setHeader("X-API-Key", config.getApiKey());
        httpDelete.setHeader("Accept", "application/json");
        
        return executeRequest(client, httpDelete);
    }
    
    /**
     * 执行HTTP请求的通用方法
     * @param client HTTP客户端
     * @param request HTTP请求
     * @return 响应内容
     * @throws NetworkException 网络异常
     */
    private static String executeRequest(HttpClient client, HttpRequestBase request) 
            throws NetworkException {
        
        String method = request.getMethod();
        String url = request.getURI().toString();
        
        LoggerUtil.logApiRequest(logger, method, url);
        
        // The loop runs while retryCount is 0 to 3, so there are at most four attempts in all,
        // matching the "/4" in the log messages.
        int retryCount = 0;
        NetworkException lastException = null;
        
        while (retryCount <= 3) {
            try {
                long startTime = System.currentTimeMillis();
                
                // 执行请求
                HttpResponse response = client.execute(request);
                
                long responseTime = System.currentTimeMillis() - startTime;
                
                // 获取响应状态码
                int statusCode = response.getStatusLine().getStatusCode();
                
                // 记录响应信息
                LoggerUtil.logApiResponse(logger, statusCode, responseTime);
                
                // 获取响应体
                HttpEntity entity = response.getEntity();
                // The body is read before the status is checked, so error responses also carry
                // their text in the NetworkException details.
                String responseBody = entity != null ? 
                    EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                
                // 确保实体被完全消费
                EntityUtils.consume(entity);
                
                // 检查状态码
                if (statusCode >= 200 && statusCode < 300) {
                    // 成功响应
                    return responseBody;
                } else {
                    // 错误响应
                    String message = String.format("HTTP request failed with status %d", statusCode);
                    NetworkException exception = new NetworkException(message, null, statusCode, responseTime);
                    exception.setStatusCode(statusCode);
                    exception.setErrorDetails(responseBody);
                    
                    // 对于客户端错误（4xx），不重试
                    if (statusCode >= 400 && statusCode < 500) {
                        throw exception;
                    }
                    
                    // 其他错误（如5xx），可以重试
                    lastException = exception;
                    LoggerUtil.warn(logger, "Request failed, retrying... (Attempt " + (retryCount + 1) + "/4)");
                }
                
            } catch (IOException e) {
                // 网络异常
                lastException = new NetworkException("Network error during HTTP request", e);
                LoggerUtil.warn(logger, "Network error, retrying... (Attempt " + (retryCount + 1) + "/4): " + e.getMessage());
            }
            
            // Each failed pass ends here; the pause grows with the count, giving waits of 1000,
            // 2000 and 3000 ms after the first three failures.
            retryCount++;
            
            // 如果不是最后一次重试，等待一段时间
            if (retryCount <= 3) {
                // After the fourth failure retryCount is 4, so the loop ends without a final
                // sleep.
                try {
                    Thread.sleep(1000 * retryCount); // 递增等待时间
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing, so code higher up can still
                    // see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new NetworkException("Request interrupted", e);
                }
            }
        }
        
        // 所有重试都失败了
        LoggerUtil.error(logger, "Request failed after " + retryCount + " attempts");
        // Each pass that reaches here has set lastException, so the error thrown is the one from
        // the fourth attempt.
        throw lastException;
    }
    
    /**
     * 构建带有查询参数的URL
     * @param baseUrl 基础URL
     * @param parameters 参数映射
     * @return 构建的URL
     */
    public static String buildUrlWithParams(String baseUrl, Map<String, String> parameters) {
        // With no parameters the base URL is returned unchanged and gets no trailing "?".
        if (parameters == null || parameters.isEmpty()) {
            return baseUrl;
        }
        
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("?");
        
        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (!first) {
                url.append("&");
            }
            url.append(entry.getKey())
               .append("=")
               .append(urlEncode(entry.getValue()));
            first = false;
        }
        
        return url.toString();
    }
    
    /**
     * URL编码
     * @param value 要编码的值
     * @return 编码后的值
     */
    private static String urlEncode(String value) {
        // A null value is encoded as an empty string, so the pair becomes "key=".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8编码不应该失败
            return value;
        }
    }
    
    /**
     * 验证URL格式
     * @param url URL字符串
     * @return 如果URL格式有效返回true
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        
        try {
            // Only the syntax and a protocol known to java.net.URL are checked; no connection is
            // made.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
