package com.selnovio.cim.nio.handler;

import com.selnovio.cim.nio.mutual.ReplyBody;
import com.selnovio.cim.nio.mutual.SentBody;
import com.selnovio.cim.nio.session.CIMSession;

/**
 * 处理消息Body接口定义
 */
public interface CIMRequestHandler {
	/**
	 * 数据处理抽象方法
	 */
	public ReplyBody process(CIMSession session, SentBody sent);
}
