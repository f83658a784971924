/*
 * Serializable type that declares no fields, only its serial version.
 */
package com.selnovio.ichat.bean;

import java.io.Serializable;

public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
}
