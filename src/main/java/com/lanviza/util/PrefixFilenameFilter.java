/*
 * Accepts file names that start with a fixed prefix, matched case-sensitively, ignoring the
 * directory.
 */
package com.lanviza.util;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilenameFilter implements FilenameFilter {

	private String prefix;
	
	public PrefixFilenameFilter (String prefix) {
		this.prefix = prefix;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		// An empty prefix accepts every name.
		return filename.startsWith(this.prefix);
	}

}
