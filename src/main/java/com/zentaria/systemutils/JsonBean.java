package com.zentaria.systemutils;

/**
 * Has no methods; Json checks for it only when writing values, not when parsing.
 */
public interface JsonBean
{
	// A Json-serializable class whose public fields are written as a JSON object.
}
