package com.dorvodex.util;

/**
 * 日志工具类
 */
public final class Logger {

    /**
     * 日志输出，当前为空实现
     *
     * @param o   调用对象
     * @param msg 消息内容
     */
    public static void log(Object o, String msg) {
    }

}
