package com.selnovio.cim.nio.constant;

/**
 * 常量定义
 */
public interface CIMConstant {

	interface ReturnCode {
		String CODE_200 = "200";
	}

	interface IntentAction {
		/**
		 * The broadcast that carries a pushed Message in its extra "message".
		 */
		String ACTION_MESSAGE_RECEIVED = "com.selnovio.cim.MESSAGE_RECEIVED";
	}
}
