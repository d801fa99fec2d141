/*
 * Maps market channel codes to display names. Each constant passes its code first and its name
 * second, and getNameByCode scans all constants in order, returning defaultName when none matches;
 * a null code simply matches nothing.
 */
package com.valnotro.cloud.enums;

public enum ChannleEnum {
    XIAOMI("xiaomi", "小米应用市场"),
    HUAWEI("huawei", "华为应用市场"),
    YINGYONGBAO("yingyongbao", "应用宝商店"),
    LOCAL("local", "非应用市场"),
    VIVO("vivo", "vivo应用市场"),
    OPPO("oppo", "oppo应用市场");
    private String name;
    private String code;

    ChannleEnum(String code,String name) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public static String getNameByCode(String code,String defaultName) {
        for (ChannleEnum enums : ChannleEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums.getName();
            }
        }
        return defaultName;
    }
}
