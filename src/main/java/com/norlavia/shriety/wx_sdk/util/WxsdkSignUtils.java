/*
 * Computes SHA-1 signatures over sorted text parts. The WeChat server access check joins token,
 * timestamp and nonce with no separator.
 */
package com.norlavia.shriety.wx_sdk.util;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 微信签名
 */
public class WxsdkSignUtils {

    /**
     * 接入微信服务器时的校验：token、timestamp、nonce排序拼接后的SHA-1与signature一致
     */
    public static boolean isCheckSignature(String token, String signature, String timestamp, String nonce) {
        return generateSignature(new String[] {token, timestamp, nonce}, "").equals(signature);
    }

    /**
     * 排序后用separator拼接，返回SHA-1的十六进制
     */
    public static String generateSignature(String[] parts, String separator) {
        // Sorts the caller's array in place, in String natural order.
        Arrays.sort(parts);
        return DigestUtils.sha1Hex(String.join(separator, parts));
    }
}
