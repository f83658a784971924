/*
 * A contract that maps account strings to CIMSession objects: it can register a session, look one
 * up, remove by account or by session, find the account for a session, list all sessions and test
 * membership.
 */
package com.selnovio.cim.nio.session;

import java.util.Collection;

/**
 * 消息会话管理器接口定义
 */
public interface SessionManager {
	void addSession(String account, CIMSession tun);

	CIMSession getSession(String account);
	
	void removeSession(String account);

	void removeSession(CIMSession tun);
	
	String getAccount(CIMSession tun);

	Collection<CIMSession> getSessions();
	
	boolean containsCIMSession(CIMSession tun);
}
