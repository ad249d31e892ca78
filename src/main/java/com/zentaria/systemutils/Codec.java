/*
 * Packs a string array into one comma-separated string and back, and converts bytes to and from
 * hex. A null array encodes as $N, null elements as $n and empty ones as $e. Inside elements '$'
 * becomes $$ and ',' becomes $c, so raw commas only separate elements.
 */
package com.zentaria.systemutils;

import java.util.Locale;

public class Codec
{

	public static String encode(String[] strings)
	{
		if (strings == null)
			return "$N";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.length; ++i)
		{
			if (i > 0)
				sb.append(",");
			String s = strings[i];
			if (s == null)
			{
				sb.append("$n");
			}
			else if (s.length() == 0)
			{
				sb.append("$e");
			}
			else if (s.indexOf('$') >= 0 || s.indexOf(',') >= 0)
			{
				// For example a,b$ encodes as a$cb$$.
				for (int k = 0; k < s.length(); ++k)
				{
					char c = s.charAt(k);
					if (c == '$')
					{
						sb.append("$$");
					}
					else if (c == ',')
					{
						sb.append("$c");
					}
					else
					{
						sb.append(c);
					}
				}
			}
			else
			{
				sb.append(s);
			}
		}
		return sb.toString();
	}


	public static String[] decode(String codedStrings)
	{
		if (codedStrings.length() == 0)
		{
			return new String[0];
		}
		else if (codedStrings.equals("$N"))
		{
			return null;
		}
		// Encoded elements hold no raw comma, so split recovers them; parts without '$' stay as
		// they are.
		String[] parts = codedStrings.split(",");
		for (int i = 0; i < parts.length; ++i)
		{
			String part = parts[i];
			if (part.indexOf('$') >= 0)
			{
				String s = null;
				if (!part.equals("$n"))
				{
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < part.length(); ++k)
					{
						// Each '$' consumes the next char: e adds nothing, c adds a comma, and any
						// other char, such as a second '$', is added itself.
						if (part.charAt(k) == '$' && k < part.length() - 1)
						{
							char c = part.charAt(k + 1);
							if (c == 'e')
							{
								// empty string
							}
							else if (c == 'c')
							{
								sb.append(',');
							}
							else
							{
								sb.append(c);
							}
							++k;
						}
						else
						{
							sb.append(part.charAt(k));
						}
					}
					s = sb.toString();
				}
				parts[i] = s;
			}
		}
		return parts;
	}


	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(128);
		for (byte b : data)
		{
			sb.append(String.format(Locale.US, "%02x", b));
		}
		return sb.toString();
	}


	public static byte[] fromHex(String hexData)
	{
		// Two chars make one byte and an odd last char is ignored; for example ff gives 15*16+15 =
		// 255, stored as byte -1.
		byte[] b = new byte[hexData.length() / 2];
		for (int i = 0; i < b.length; ++i)
		{
			b[i] = (byte)(hexValue(hexData.charAt(2 * i)) * 16 + hexValue(hexData.charAt(2 * i + 1)));
		}
		return b;
	}


	private static int hexValue(char c)
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		else if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		else if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		else
			return 0;
	}
}
