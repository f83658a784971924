package com.selnovio.ichat.network;

/**
 * The requester of the user's contacts. Type only: DynamicMsgTabsFragment declares a field of it
 * and calls nothing on it.
 */
public class ContactsRequester {
}
