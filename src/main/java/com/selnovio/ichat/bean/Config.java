package com.selnovio.ichat.bean;

/**
 * One setting of the signed-in user (ConfigDBManager).
 */
public class Config {
    public String key;
    public String value;
}
