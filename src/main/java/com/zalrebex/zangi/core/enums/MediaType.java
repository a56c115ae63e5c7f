package com.zalrebex.zangi.core.enums;

/** The tabs of a chat's shared media: everything, images/videos, or links. */
public enum MediaType {
    ALL,
    MEDIA,
    LINK
}
