package com.valnotro.cloudlib.base;

/**
 * 语音模块内部使用
 */
public class YNSpeechConstant {
    // 开启唤醒状态
    public static final int IS_SPEECHING = 0;
    // 语音唤醒完成
    public static final int FINISH_SPEECHING = 1;
    // 出现异常取消停止唤醒
    public static final int CANCLE_RECOGNIZE = 2;
    // 语音识别发生错误
    public static final int ERROR_RECOGNIZE = 3;

    /**
     * 唤醒开始结束状态
     */
    // 唤醒开始
    public static final int START_WAKEUP = 0;
    // 唤醒结束
    public static final int STOP_WAKEUP = 1;
    // 唤醒错误
    public static final int ERROR_WAKEUP = 2;

    /**
     * 识别获取结果开始结束状态
     */
    // 识别开始
    public static final int START_RECOGNIZE = 0;
    // 识别结束
    public static final int STOP_RECOGNIZE = 1;
}
