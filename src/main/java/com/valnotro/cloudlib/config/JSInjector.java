/*
 * Joins the three script parts with a blank line between each; a null part shows up as the text
 * "null" through Java string concatenation.
 */
package com.valnotro.cloudlib.config;

/**
 * 注入页面的 JS：全局变量、核心桥代码、公共代码，按此顺序拼接。
 */
public class JSInjector {

    private final String globalJS;
    private final String coreJS;
    private final String commonJS;

    public JSInjector(String globalJS, String coreJS, String commonJS) {
        this.globalJS = globalJS;
        this.coreJS = coreJS;
        this.commonJS = commonJS;
    }

    public String getScriptString() {
        return globalJS + "\n\n" + coreJS + "\n\n" + commonJS;
    }
}
