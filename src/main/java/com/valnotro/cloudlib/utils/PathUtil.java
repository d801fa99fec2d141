/*
 * File checks by path string: existence as a regular file, deletion, and image detection by
 * extension.
 */
package com.valnotro.cloudlib.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class PathUtil {

    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};

    /**
     * 删除文件；路径为空或不是文件时返回 false
     */
    public static boolean deleteFile(String path) {
        // Short-circuits, so delete is only tried on an existing regular file. Directories and
        // missing paths give false without touching the disk.
        return isFile(path) && new File(path).delete();
    }

    public static boolean isFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * 按扩展名判断是否为图片
     */
    public static boolean isImageType(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match locale-independent, so "A.JPG" matches
        // ".jpg". The dot is part of each suffix, so "xpng" does not match.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String type : IMAGE_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
