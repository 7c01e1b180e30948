/*
 * Collects key/value pairs in insertion order, turns them into a URL-encoded query and signs a
 * query with an MD5 hex digest. toQuery and appendSign are meant to be chained. The signature
 * covers exactly the query string passed in, so any later change to that string breaks the match.
 */
package com.dorvodex.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 接口请求参数，按加入顺序拼接并签名
 */
public class RequestParams {

    private final List<String[]> params = new ArrayList<>();

    public RequestParams put(String key, Object value) {
        // Duplicate keys are kept as separate pairs, and null becomes an empty value.
        params.add(new String[]{key, value == null ? "" : value.toString()});
        return this;
    }

    /**
     * 拼接查询串，值做URL编码
     */
    public String toQuery() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Only values are encoded; keys go in verbatim, and URLEncoder turns a space into
                // +.
                sb.append(param[0]).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * 在查询串后追加签名：name=md5(query)
     */
    public String appendSign(String name, String query) {
        return query + "&" + name + "=" + sign(query);
    }

    private static String sign(String query) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(query.getBytes("UTF-8"));
            // %032x pads with leading zeros, which BigInteger drops; a digest starting with byte
            // 0x0a would otherwise print only 31 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
