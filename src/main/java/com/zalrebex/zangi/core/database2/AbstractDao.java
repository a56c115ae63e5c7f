package com.zalrebex.zangi.core.database2;

public abstract class AbstractDao<T> {
}
