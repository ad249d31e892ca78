/*
 * Adapts a java.util.Properties object to PropertySource by passing each lookup to it, so its
 * defaults handling applies.
 */
package com.zentaria.systemutils;

import java.util.Properties;

public class PropertiesSource implements PropertySource
{

	private final Properties properties;


	public PropertiesSource(Properties properties)
	{
		this.properties = properties;
	}


	@Override
	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}


	@Override
	public String getProperty(String name, String defaultValue)
	{
		return properties.getProperty(name, defaultValue);
	}

}
