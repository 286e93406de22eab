/*
 * Sends form-encoded POST requests through one shared HTTP/1.1 client and returns the response
 * body as text. The caller's charset encodes the keys and values, is named in the Content-Type
 * header and decodes the reply. Status 400 and above becomes an IOException, so callers only see
 * bodies of non-error responses.
 */
package com.ai.ipu.server.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP调用工具
 */
public final class HttpServiceUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Shared by every call. Thirty seconds bounds the connect, and through the per-request timeout
     * it also bounds the wait for the response.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT).build();

    private HttpServiceUtil() {
    }

    /**
     * 以表单方式POST
     *
     * @param url     地址
     * @param params  表单参数
     * @param charset 编码
     * @return 响应内容
     * @throws IOException 无法连接或响应错误状态
     */
    public static String sendPost(String url, Map<String, String> params, Charset charset) throws IOException, InterruptedException {
        // A null value is sent as an empty string, so {a=null, b="x y"} becomes "a=&b=x+y". Pair
        // order follows the map's iteration order.
        String form = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), charset) + "=" + URLEncoder.encode(StringUtils.defaultString(e.getValue()), charset))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name())
                .POST(HttpRequest.BodyPublishers.ofString(form, charset)).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(charset));
        // The exception message carries the status and body so the server's reply survives.
        // Anything below 400 comes back as the plain body.
        if (response.statusCode() >= 400) {
            throw new IOException("POST " + url + " 返回 " + response.statusCode() + "：" + response.body());
        }
        return response.body();
    }
}
