/*
 * Serializable user profile: every field is a public string, coordinates included, set directly
 * with no checks. Friend extends it.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    public String account;
    public String name;
    public String sex;
    public String icon;
    public String bgpic;
    public String motto;
    public String longitude;
    public String latitude;
    public String location;
    public String visiable;
}
