/*
 * Empty final class with no members; it declares nothing to use.
 */
package com.zalrebex.zangi.screens.sms;

public final class SmsSwitchMaps {

}
