/*
 * Returns java.util.UUID.randomUUID, a random version-4 UUID.
 */
package com.pingan.isc.util;

/**
 * 生成消息流水号，toString为标准36位格式
 */
public class UUID {

    public static java.util.UUID randomUUID() {
        return java.util.UUID.randomUUID();
    }
}
