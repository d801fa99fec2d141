/*
 * Fixed pair set at construction; putting an empty JSONObject in place of null lets code holding
 * config query it without a null check.
 */
package com.valnotro.cloudlib.config;

import android.content.res.AssetManager;

import org.json.JSONObject;

/**
 * 桥的配置：资源管理器与配置 JSON（为 null 时为空配置）。
 */
public class CapConfig {

    private final AssetManager assetManager;
    private final JSONObject config;

    public CapConfig(AssetManager assetManager, JSONObject config) {
        this.assetManager = assetManager;
        this.config = config != null ? config : new JSONObject();
    }
}
