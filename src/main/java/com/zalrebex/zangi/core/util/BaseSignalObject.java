package com.zalrebex.zangi.core.util;

/** The common base of the signalling objects (SignalConnection). */
public abstract class BaseSignalObject {
}
