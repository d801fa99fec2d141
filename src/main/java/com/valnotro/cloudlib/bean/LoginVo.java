/*
 * Bundles seven login strings as package-private fields, set once by the constructor and exposed
 * by no getters, so only code in this package can read them.
 */
package com.valnotro.cloudlib.bean;

public class LoginVo {
    String cipherText;
    String deviceType;
    String isSMSLogin;
    String versionCode;
    String deviceToken;
    String opcode;
    String pointerKey;

    public LoginVo(String cipherText, String deviceType, String isSMSLogin, String versionCode, String deviceToken, String opcode, String pointerKey) {
        this.cipherText = cipherText;
        this.deviceType = deviceType;
        this.isSMSLogin = isSMSLogin;
        this.versionCode = versionCode;
        this.deviceToken = deviceToken;
        this.opcode = opcode;
        this.pointerKey = pointerKey;
    }

    @Override
    public String toString() {
        // Prints every field verbatim, cipherText and deviceToken included, and shows a null field
        // as 'null'.
        return "LoginVo{" +
                "cipherText='" + cipherText + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", isSMSLogin='" + isSMSLogin + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", opcode='" + opcode + '\'' +
                ", pointerKey='" + pointerKey + '\'' +
                '}';
    }
}
