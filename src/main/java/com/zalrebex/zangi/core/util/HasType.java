/*
 * Exposes an object's ContactType, which Jackson leaves out of JSON.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.core.enums.ContactType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface HasType {
	@JsonIgnore
	ContactType getType();
}
