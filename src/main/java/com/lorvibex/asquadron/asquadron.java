/*
 * Fuse activity whose class initialization loads the native asquadron library.
 */
package com.lorvibex.asquadron;

import com.lorvibex.fuse.Fuse;

public class asquadron extends Fuse {
	static {
		System.loadLibrary("asquadron");
	}
}
