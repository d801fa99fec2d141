/*
 * Plain holder for a recording result; len and string are set separately, and nothing here checks
 * that they agree.
 */
package com.valnotro.cloudlib.bean;

/**
 * 录音结果：字节数与 Base64 内容
 */
public class RecodeBean {

    private int len;
    private String string;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
