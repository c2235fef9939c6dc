/*
 * Unboxes a List of Long into a long array. An empty list gives a zero-length array, and a null
 * element throws NullPointerException when unboxed.
 */
package com.telvator.bfglib.bfgutils;

import java.util.List;

public class bfgMathUtils
{
	public static long[] toArray(List<Long> args)
	{
		long[] values = null;
		
		if (args.size() > 0)
		{
			values = new long[args.size()];
			for (int i = 0; i < args.size(); i ++)
			{
				values[i] = args.get(i);
			}
		}
		else
		{
			values = new long[0];
		}

		return values;
	}
}
