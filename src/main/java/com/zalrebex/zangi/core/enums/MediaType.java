package com.zalrebex.zangi.core.enums;

/** The tabs of a chat's shared media: everything, images/videos, links, or files. */
public enum MediaType {
    ALL,
    MEDIA,
    LINK,
    FILE
}
