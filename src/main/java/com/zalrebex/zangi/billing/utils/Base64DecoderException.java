package com.zalrebex.zangi.billing.utils;

/**
 * Exception thrown when encountering an invalid Base64 string.
 */
public class Base64DecoderException extends Exception {
}
