package com.zalrebex.zangi.extended.scrollview;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class ZeroChildException extends Exception {

    //Parameterless Constructor
    public ZeroChildException() {}

    //Constructor that accepts a message
    public ZeroChildException(String message)
    {
        super(message);
    }

}
