// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): a Graph API response.
package com.facebook;

public class Response {
    Response() {
    }
}
