package com.selnovio.ichat.bean;

import java.io.Serializable;

public class SNSImage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** File key of the thumbnail. */
    public String thumbnail;
    /** File key of the full image. */
    public String image;
}
