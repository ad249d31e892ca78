/*
 * Serves PropertySource lookups from the JVM system properties through System.getProperty.
 */
package com.zentaria.systemutils;

public class SystemPropertySource implements PropertySource
{
	@Override
	public String getProperty(String name)
	{
		return System.getProperty(name);
	}


	@Override
	public String getProperty(String name, String defaultValue)
	{
		return System.getProperty(name, defaultValue);
	}
}
