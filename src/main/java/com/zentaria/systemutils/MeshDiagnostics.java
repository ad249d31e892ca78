/*
 * Keeps a global set of enabled diagnostic feature flags, created on the first enable and dropped
 * by reset.
 */
package com.zentaria.systemutils;

import java.util.HashSet;
import java.util.Locale;

public class MeshDiagnostics
{
	public static enum Features
	{
		DebugFailDel2D,
		DebugFailAf2D
	}


	private static HashSet<Features> enabledFeatures;


	public static void enable(Features feature)
	{
		if (enabledFeatures == null)
			enabledFeatures = new HashSet<Features>();
		enabledFeatures.add(feature);
	}


	public static void reset()
	{
		enabledFeatures = null;
	}


	public static String[] enabledFeatureNames()
	{
		if (enabledFeatures == null)
			return new String[0];

		String[] names = new String[enabledFeatures.size()];
		int iName = 0;
		for (Features feature : enabledFeatures)
		{
			// Names are lowercased, so DebugFailDel2D gives debugfaildel2d; the order follows the
			// set's iteration.
			names[iName++] = feature.name().toLowerCase(Locale.ENGLISH);
		}

		return names;
	}
}
