package com.valnotro.cloudlib.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class EncryptUtil {
    public static final String md5Key = "YOUR_MD5_KEY";

    /**
     * Builds {loginName, timestamp, sign}, RSA-encrypts its JSON with publicKey and returns it as
     * Base64. Returns null if any step throws. The sign is MD5 of
     * "loginName=<name>&timestamp=<millis>" with md5Key appended directly, with no separator.
     */
    public static String getCipherTest(String username, String publicKey) {
        try {
            // TreeMap iterates in key order: loginName, sign, timestamp.
            Map<String, String> maps = new TreeMap<>();
            maps.put("loginName", username);
            maps.put("timestamp", System.currentTimeMillis() + "");

            String sign = "loginName=" + maps.get("loginName") + "&timestamp=" + maps.get("timestamp") + md5Key;
            String md5_sign = Md5Util.MD5(sign);
            maps.put("sign", md5_sign);
            byte[] encryptByte = RSAUtils.encryptByPublicKey(JSONObject.toJSONString(maps), publicKey);
            return Base64.getEncoder().encodeToString(encryptByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
