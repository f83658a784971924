package com.selnovio.cim.nio.session;

/**
 * 客户端与服务端的会话
 */
public class CIMSession {
}
