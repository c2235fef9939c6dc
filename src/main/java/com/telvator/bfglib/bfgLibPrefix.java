/*
 * Defines the library's version numbers as packed ints, each computed once at class load by a
 * private helper that puts major, minor, revision and build into one byte apiece, from the highest
 * byte down. BFGLIB_VERSION_CURRENT refers to the newest of these constants, so callers can
 * compare it against any other constant with ordinary int operators.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {
	//! Packs a four-part version number into one int, one byte per part.
	private static int BFGLIB_VERSION_MAKER(int major, int minor, int revision, int build)
	{
		// Each part is masked to its low 8 bits, so a part above 255 wraps instead of spilling
		// into the next byte. For example, 6, 3, 1, 0 gives 0x06030100, which is 100860160
		// (6·16777216 + 3·65536 + 1·256). Because higher parts sit in higher bytes, two packed
		// values compare the same way as the versions they encode while major stays below 128.
		// From 128 up the top bit is set and the int turns negative.
		return ((major&0xFF)<<(8*3)) | ((minor&0xFF)<<(8*2)) | ((revision&0xFF)<<(8*1)) | ((build&0xFF)<<(8*0));
	}
	public static final int BFGLIB_VERSION_6_3_1_0 = BFGLIB_VERSION_MAKER(6, 3, 1, 0);
	public static final int BFGLIB_VERSION_6_3_0_0 = BFGLIB_VERSION_MAKER(6, 3, 0, 0);
	public static final int BFGLIB_VERSION_6_2_0_5 = BFGLIB_VERSION_MAKER(6, 2, 0, 5);
	public static final int BFGLIB_VERSION_6_2_0_4 = BFGLIB_VERSION_MAKER(6, 2, 0, 4);
	public static final int BFGLIB_VERSION_6_2_0_3 = BFGLIB_VERSION_MAKER(6, 2, 0, 3);
	public static final int BFGLIB_VERSION_6_2_0_2 = BFGLIB_VERSION_MAKER(6, 2, 0, 2);
	public static final int BFGLIB_VERSION_6_2_0_1 = BFGLIB_VERSION_MAKER(6, 2, 0, 1);
	public static final int BFGLIB_VERSION_6_2_0_0 = BFGLIB_VERSION_MAKER(6, 2, 0, 0);
	public static final int BFGLIB_VERSION_6_1_0_3 = BFGLIB_VERSION_MAKER(6, 1, 0, 3);
	public static final int BFGLIB_VERSION_6_1_0_2 = BFGLIB_VERSION_MAKER(6, 1, 0, 2);
	public static final int BFGLIB_VERSION_6_1_0_1 = BFGLIB_VERSION_MAKER(6, 1, 0, 1);
	public static final int BFGLIB_VERSION_6_1_0_0 = BFGLIB_VERSION_MAKER(6, 1, 0, 0);
	public static final int BFGLIB_VERSION_6_0_5_0 = BFGLIB_VERSION_MAKER(6, 0, 5, 0);
	public static final int BFGLIB_VERSION_6_0_4_0 = BFGLIB_VERSION_MAKER(6, 0, 4, 0);
	public static final int BFGLIB_VERSION_6_0_3_0 = BFGLIB_VERSION_MAKER(6, 0, 3, 0);
	public static final int BFGLIB_VERSION_6_0_2_0 = BFGLIB_VERSION_MAKER(6, 0, 2, 0);
	public static final int BFGLIB_VERSION_6_0_1_0 = BFGLIB_VERSION_MAKER(6, 0, 1, 0);
	public static final int BFGLIB_VERSION_6_0_0_0 = BFGLIB_VERSION_MAKER(6, 0, 0, 0);
	public static final int BFGLIB_VERSION_5_6_0_5 = BFGLIB_VERSION_MAKER(5, 6, 0, 5);
	public static final int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5, 6, 0, 4);
	public static final int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5, 6, 0, 3);
	public static final int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5, 6, 0, 2);
	public static final int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5, 6, 0, 1);
	public static final int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5, 6, 0, 0);
	public static final int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5, 5, 0, 0);
	public static final int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5, 4, 0, 0);
	public static final int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5, 3, 0, 0);
	public static final int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5, 2, 1, 0);
	public static final int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5, 2, 0, 0);
  public static final int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5, 1, 0, 1);
	public static final int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5, 1, 0, 0);
	public static final int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5, 0, 0, 0);
	public static final int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4, 1, 0, 0);
	public static final int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4, 0, 0, 0);
	public static final int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
	public static final int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
	public static final int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
	public static final int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);
	//! The version of this SDK.
	/*!
	 \note Do not modify this symbol directly.
	 */
	public static final int BFGLIB_VERSION_CURRENT = bfgLibPrefix.BFGLIB_VERSION_6_3_1_0;
}
