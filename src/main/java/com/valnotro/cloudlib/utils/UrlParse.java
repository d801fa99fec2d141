/*
 * Splits a URL's query string into a map of decoded keys and values.
 */
package com.valnotro.cloudlib.utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParse {

    /**
     * 取 url 中 ? 之后（# 之前）的查询参数，值经 URL 解码；无法解码的保留原文
     */
    public static Map<String, String> getUrlParams(String url) {
        // With no '?' an empty map is returned. A null url throws at indexOf.
        Map<String, String> params = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        // "p?a=1&b=hello%20world&c#top" gives a=1, b="hello world" and c="". The fragment is
        // dropped before splitting.
        for (String pair : query.split("&")) {
            // Empty pairs from "&&" or a trailing '&' are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key keeps its last value, because put overwrites.
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space. A broken escape such as "%zz" throws, and
            // the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
