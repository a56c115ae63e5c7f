/*
 * Empty interface that declares no methods, so implementing it adds no behavior.
 */
package com.zalrebex.zangi.callbacks;

public interface Marker {
}
