/*
 * Looks up string properties by name, with an optional fallback value.
 */
package com.zentaria.systemutils;

public interface PropertySource
{

	String getProperty(String name);
	String getProperty(String name, String defaultValue);
}
