/*
 * Converts between JSON text and Java values: maps with String keys, Strings, Booleans, numbers,
 * arrays, lists, collections and objects whose public fields are copied. Writing walks values
 * recursively through appendValue into one StringBuilder. Reading walks CharSlice views of the
 * input with parseValue, which returns each value together with the unread rest. Malformed input
 * ends in fail(), a RuntimeException. Parsed objects become HashMaps, arrays become ArrayLists,
 * and numbers become Integer when whole, else Double.
 */
package com.zentaria.systemutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Json
{

	/**
	 * Collects only public fields declared by the object's own class, not inherited ones, into a
	 * map and writes it as a JSON object; access errors become RuntimeExceptions.
	 */
	public static String toJson(Object o)
	{
		Map<String,Object> m = new HashMap<String,Object>();

		for (Field f: o.getClass().getDeclaredFields())
		{
			if (Modifier.isPublic(f.getModifiers()))
			{
				try
				{
					Object value = f.get(o);
					m.put(f.getName(), value);
				}
				catch (IllegalArgumentException e)
				{
					rethrowFieldError(f, e);
				}
				catch (IllegalAccessException e)
				{
					rethrowFieldError(f, e);
				}
			}
		}
		return Json.toJson(m);
	}

	/**
	 * Always throws; it never returns.
	 */
	private static <T> Throwable rethrowFieldError(Field f, Throwable e)
	{
		throw new RuntimeException("Could not convert field " + f.getName(), e);
	}


	/**
	 * Needs a public no-argument constructor. Each public field, inherited ones included, whose
	 * name is a key of the top-level object is set to the parsed value as is, so field types must
	 * accept Integer, Double, Boolean, String, Map or List.
	 */
	public static <T> T fromJson(Class<T> cls, String json)
	{
		Map<String, Object> data = parseJson(json);

		T result = null;
		try
		{
			result = cls.getConstructor().newInstance();
			for (Field f: cls.getFields())
			{
				if (Modifier.isPublic(f.getModifiers()))
				{
					String name = f.getName();
					if (data.containsKey(name))
					{
						// A field type that cannot hold the parsed value, such as an int field
						// given a Double, makes set throw IllegalArgumentException, which is
						// reported as a type error.
						f.set(result, data.get(name));
					}
				}
			}
		}
		catch (InstantiationException e)
		{
			rethrowTypeError(cls, e);
		}
		catch (IllegalAccessException e)
		{
			rethrowTypeError(cls, e);
		}
		catch (IllegalArgumentException e)
		{
			rethrowTypeError(cls, e);
		}
		catch (InvocationTargetException e)
		{
			rethrowTypeError(cls, e);
		}
		catch (NoSuchMethodException e)
		{
			rethrowTypeError(cls, e);
		}
		catch (SecurityException e)
		{
			rethrowTypeError(cls, e);
		}
		return result;
	}

	private static <T> Throwable rethrowTypeError(Class<T> cls, Throwable e)
	{
		throw new RuntimeException("Could not convert JSON to object of type " + cls.getName(), e);
	}


	/**
	 * Convert a map of string-to-data to a JSON string.
	 *
	 * @param data Data as a map
	 * @return Data in JSON format.
	 */
	public static String toJson(Map<String, Object> data)
	{
		StringBuilder sb = new StringBuilder();
		appendMap(data, sb);
		return sb.toString();
	}


	/**
	 * Convert a JSON string to a a map of string-to-data.
	 *
	 * @param json JSON text.
	 */
	public static Map<String, Object> parseJson(String json)
	{
		// The top level must be an object with nothing after it but whitespace; for example [1] or
		// {} x fails.
		json = json.trim();
		Object[] vAndRest = parseValue(new CharSlice(json));
		if (!(vAndRest[0] instanceof Map<?, ?>) || ((CharSequence)vAndRest[1]).length() > 0)
			fail();
		@SuppressWarnings("unchecked")
		Map<String, Object> value = (Map<String, Object>)vAndRest[0];
		return value;
	}


	/**
	 * Branch order matters: List is tested before Collection so lists are written by index, and
	 * JsonBean objects go through the public-field path; anything else fails.
	 */
	private static void appendValue(Object value, StringBuilder sb)
	{
		if (value == null)
		{
			sb.append("null");
		}
		else if (value instanceof Boolean)
		{
			sb.append(((Boolean) value) ? "true" : "false");
		}
		else if (value instanceof Integer)
		{
			sb.append(((Integer) value).toString());
		}
		else if (value instanceof Long)
		{
			sb.append(((Long) value).toString());
		}
		else if (value instanceof Float)
		{
			sb.append(((Float) value).toString());
		}
		else if (value instanceof Double)
		{
			sb.append(((Double) value).toString());
		}
		else if (value instanceof String)
		{
			appendString((String) value, sb);
		}
		else if (value instanceof Map<?, ?>)
		{
			appendMap((Map<?, ?>) value, sb);
		}
		else if (value instanceof Object[])
		{
			appendArray((Object[])value, sb);
		}
		else if (value instanceof int[])
		{
			appendIntArray((int[])value, sb);
		}
		else if (value instanceof float[])
		{
			appendFloatArray((float[])value, sb);
		}
		else if (value instanceof double[])
		{
			appendDoubleArray((double[])value, sb);
		}
		else if (value instanceof List<?>)
		{
			appendList((List<?>)value, sb);
		}
		else if (value instanceof Collection<?>)
		{
			appendCollection((Collection<?>)value, sb);
		}
		else if (value instanceof JsonBean)
		{
			sb.append(toJson(value));
		}
		else
		{
			fail();
		}
	}


	private static void appendString(String s, StringBuilder sb)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); ++i)
			if (s.charAt(i) == '\n')
				sb.append("\\n");
			else if (s.charAt(i) == '\\')
				sb.append("\\\\");
			else if (s.charAt(i) == '"')
				sb.append("\\\"");
			else if (s.charAt(i) < 32)
			{
				sb.append("\\u");
				String hex = Integer.toHexString(s.charAt(i));
				for (int k = hex.length(); k < 4; ++k)
					sb.append('0');
				sb.append(hex);
			}
			else
				sb.append(s.charAt(i));
		sb.append('"');
	}


	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void appendMap(Map m, StringBuilder sb)
	{
		sb.append("{");
		boolean first = true;
		for (Map.Entry e: (Set<Map.Entry>)m.entrySet())
		{
			if (!first)
				sb.append(',');
			first = false;
			// Keys that are not Strings fail, since JSON object keys must be strings; entries come
			// out in the map's own iteration order.
			if (! (e.getKey() instanceof String))
				fail();
			appendString((String) e.getKey(), sb);
			sb.append(':');
			appendValue(e.getValue(), sb);
		}
		sb.append('}');
	}


	private static <T> void appendArray(T[] a, StringBuilder sb)
	{
		sb.append("[");
		for (int i = 0; i < a.length; ++i)
		{
			if (i > 0)
				sb.append(',');
			appendValue(a[i], sb);
		}
		sb.append(']');
	}


	/**
	 * Each element is boxed when passed to appendValue, so it takes the Integer branch; the float
	 * and double versions work the same way.
	 */
	private static void appendIntArray(int[] a, StringBuilder sb)
	{
		sb.append("[");
		for (int i = 0; i < a.length; ++i)
		{
			if (i > 0)
				sb.append(',');
			appendValue(a[i], sb);
		}
		sb.append(']');
	}


	private static void appendDoubleArray(double[] a, StringBuilder sb)
	{
		sb.append("[");
		for (int i = 0; i < a.length; ++i)
		{
			if (i > 0)
				sb.append(',');
			appendValue(a[i], sb);
		}
		sb.append(']');
	}


	private static void appendFloatArray(float[] a, StringBuilder sb)
	{
		sb.append("[");
		for (int i = 0; i < a.length; ++i)
		{
			if (i > 0)
				sb.append(',');
			appendValue(a[i], sb);
		}
		sb.append(']');
	}


	private static void appendList(List<?> a, StringBuilder sb)
	{
		sb.append("[");
		for (int i = 0; i < a.size(); ++i)
		{
			if (i > 0)
				sb.append(',');
			appendValue(a.get(i), sb);
		}
		sb.append(']');
	}


	private static void appendCollection(Collection<?> coll, StringBuilder sb)
	{
		sb.append("[");
		int i = 0;
		for (Object o: coll)
		{
			if (i > 0)
				sb.append(',');
			++i;
			appendValue(o, sb);
		}
		sb.append(']');
	}


	/**
	 * A literal counts only if it ends the input or is followed by ], }, a comma or whitespace, so
	 * nullx is not read as null and falls to the number branch, where it fails.
	 */
	private static boolean startsWithToken(CharSequence s, String t)
	{
		if (!startsWith(s, t))
			return false;
		int n = s.length();
		int m = t.length();
		if (n == m)
			return true;
		char c = s.charAt(m);
		if (c == ']' || c == '}' || c == ',' || isWhitespace(c))
			return true;
		return false;
	}


	private static boolean isWhitespace(char c)
	{
		return c == '\n' || c == ' ' || c == '\t' || c == '\r';
	}


	private static CharSequence skipWhitespace(CharSequence s)
	{
		int i = 0;
		while (i < s.length() && isWhitespace(s.charAt(i)))
			++i;
		return subSequenceFrom(s, i);
	}


	/**
	 * Returns a pair: the parsed value and the unread rest with leading whitespace skipped;
	 * containers call it recursively for keys, values and elements.
	 */
	private static Object[] parseValue(CharSequence s)
	{
		s = skipWhitespace(s);
		Object v = null;
		if (s.length() < 1)
			fail();
		if (s.charAt(0) == '"')
		{
			if (s.length() < 2 || s.charAt(0) != '"')
				fail();
			// parseString stops at the first unescaped quote, or at the end, which the next check
			// rejects.
			Object[] a = parseString(subSequenceFrom(s, 1));
			s = (CharSequence)a[1];
			if (s.length() < 1 || s.charAt(0) != '"')
				fail();
			v = a[0];
			s = subSequenceFrom(s, 1);
		}
		else if (s.charAt(0) == '{')
		{
			Map<String, Object> map = new HashMap<String, Object>();
			s = skipWhitespace(subSequenceFrom(s, 1));
			while (s.length() > 1 && s.charAt(0) != '}')
			{
				// Keys go through parseValue too, so any value is parsed and then rejected unless
				// it is a String.
				Object[] kAndRest = parseValue(s);
				if (! (kAndRest[0] instanceof String))
					fail();
				String k = (String) kAndRest[0];
				s = (CharSequence) kAndRest[1];
				if (s.charAt(0) != ':')
					fail();
				Object[] vAndRest = parseValue(subSequenceFrom(s, 1));
				v = vAndRest[0];
				s = (CharSequence) vAndRest[1];
				map.put(k, v);
				// After a value, a comma continues the loop, a brace ends it, and anything else
				// fails; the brace is consumed by the check after the loop.
				if (s.length() > 0)
				{
					char c = s.charAt(0);
					if (c == '}')
					{
						break;
					}
					else if (c == ',')
					{
						s = subSequenceFrom(s, 1);
					}
					else
					{
						fail();
					}
				}
			}
			if (s.length() < 1 || s.charAt(0) != '}')
				fail();
			v = map;
			s = subSequenceFrom(s, 1);
		}
		else if (s.charAt(0) == '[')
		{
			List<Object> list = new ArrayList<Object>();
			s = skipWhitespace(subSequenceFrom(s, 1));
			while (s.length() > 1 && s.charAt(0) != ']')
			{
				Object[] vAndRest = parseValue(s);
				v = vAndRest[0];
				s = (CharSequence) vAndRest[1];
				list.add(v);
				if (s.length() > 0)
				{
					char c = s.charAt(0);
					if (c == ']')
					{
						break;
					}
					else if (c == ',')
					{
						s = subSequenceFrom(s, 1);
					}
					else
					{
						fail();
					}
				}
			}
			if (s.length() < 1 || s.charAt(0) != ']')
				fail();
			v = list;
			s = subSequenceFrom(s, 1);
		}
		else if (startsWithToken(s, "null"))
		{
			v = null;
			s = subSequenceFrom(s, 4);
		}
		else if (startsWithToken(s, "true"))
		{
			v = true;
			s = subSequenceFrom(s, 4);
		}
		else if (startsWithToken(s, "false"))
		{
			v = false;
			s = subSequenceFrom(s, 5);
		}
		else
		{
			// It may be a number.
			int i = s.length();
			// The number's text runs up to the first comma, ] or }, or to the end; for example in
			// 12 ,3 it is "12 ", which Double.parseDouble accepts because it ignores surrounding
			// whitespace.
			for (int ii = 0; ii < s.length(); ++ii)
			{
				char c = s.charAt(ii);
				if (c == ',' || c == ']' || c == '}')
				{
					i = ii;
					break;
				}
			}

			if (i > 0)
			{
				double value;
				try
				{
					value = Double.parseDouble(subSequence(s, 0, i).toString());
					// Whole values that fit an int become Integer, so 3.0 gives 3; 2.5 and values
					// beyond the int range, such as 1e10, stay Double because the int cast changes
					// them.
					if (value == (int) value)
						v = (int) value;
					else
						v = value;
					s = subSequenceFrom(s, i);
				}
				catch (NumberFormatException e)
				{
					fail();
				}
			}
		}
		return new Object[] {v, skipWhitespace(s)};
	}


	/**
	 * A read-only view of a range of its source, so taking the rest of the input copies no text;
	 * nested slices keep the first source and add offsets.
	 */
	private static class CharSlice implements CharSequence
	{
		private final CharSequence source;
		private final int start, end;

		CharSlice(CharSequence source)
		{
			this(source, 0);
		}
		CharSlice(CharSequence source, int start)
		{
			this(source, start, source.length());
		}
		CharSlice(CharSequence source, int start, int end)
		{
			this.source = source;
			this.start = start;
			this.end = end;
		}

		@Override
		public char charAt(int index)
		{
			return source.charAt(start + index);
		}

		@Override
		public int length()
		{
			return end - start;
		}

		@Override
		public CharSequence subSequence(int start, int end)
		{
			// Bounds are checked against this slice's length, and start and end are relative to
			// it.
			if (start < 0 || end < 0 || end > length() || start > end)
			{
				throw new IndexOutOfBoundsException("start = " + start + ", end = " + end + ", length() = " + length());
			}
			return new CharSlice(source, this.start + start, this.start + end);
		}

		@Override
		public String toString()
		{
			return source.subSequence(start, end).toString();
		}
	}


	private static CharSequence subSequenceFrom(CharSequence s, int i)
	{
		return subSequence(s, i, s.length());
	}


	private static CharSequence subSequence(CharSequence s, int start, int end)
	{
		return s.subSequence(start, end);
	}


	/**
	 * Decodes chars up to the first unescaped quote and returns the text with the rest, which
	 * begins at that quote or is empty if none was found.
	 */
	private static Object[] parseString(CharSequence s)
	{
		StringBuilder sb = new StringBuilder();
		int stringLen = s.length();
		int i;
		for (i = 0; i < stringLen; ++i)
		{
			char c = s.charAt(i);
			if (c == '"')
				break;
			if (c == '\\')
			{
				++i;
				if (i >= stringLen)
					fail();
				char d = s.charAt(i);
				switch (d)
				{
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case '"':
				case '\\':
				case '/':
					sb.append(d);
					break;
				case 'u':
					if (i + 4 >= stringLen)
						fail();
					try
					{
						int cCode = Integer.parseInt(subSequence(s, i + 1, i + 5).toString(), 16);
						sb.append(Character.toChars(cCode));
					}
					catch (NumberFormatException e)
					{
						fail();
					}
					i += 4;
					break;
				default:
					fail();
				}
			}
			else
			{
				sb.append(c);
			}
		}
		CharSequence rest = subSequenceFrom(s, i);
		return new Object[] {sb.toString(), rest};
	}


	private static boolean startsWith(CharSequence s, CharSequence t)
	{
		int n = s.length();
		int m = t.length();
		if (m > n)
			return false;
		for (int i = 0; i < m; ++i)
		{
			if (s.charAt(i) != t.charAt(i))
				return false;
		}
		return true;
	}

	/**
	 * Every parse or write error ends here with the same message.
	 */
	private static void fail()
	{
		throw new RuntimeException("Invalid JSON format");
	}

}
