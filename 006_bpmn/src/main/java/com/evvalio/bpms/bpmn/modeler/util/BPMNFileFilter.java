/*
 * Groups FilenameFilter classes that pick files in a process folder by name. The classes are inner
 * and not static, so you need a BPMNFileFilter instance to build one, for example new
 * BPMNFileFilter().new PNGFilter(). Each filter looks only at the name and ignores the directory.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 过滤文件
 */
public class BPMNFileFilter {

	// .bpmn 文件
	public class BMPNFilter implements FilenameFilter {
		private boolean isBPMN(String fileName) {
			// The check ignores case, so "Flow.BPMN" passes.
			if (fileName.toLowerCase().endsWith(".bpmn")) {
				return true;
			}
			return false;
		}

		@Override
		public boolean accept(File dir, String name) {
			return isBPMN(name);
		}
	}

	// .png，不含 _small.png
	public class PNGFilter implements FilenameFilter {
		private boolean isPNG(String fileName) {
			if (fileName.toLowerCase().endsWith(".png")) {
				// A thumbnail such as "a_small.png" also ends in ".png", so it is turned away here
				// to keep full images apart from thumbnails.
				if (fileName.toLowerCase().endsWith("_small.png")) {
					return false;
				}
				return true;
			}
			return false;
		}

		public boolean accept(File dir, String name) {
			return isPNG(name);
		}
	}

	// xxx_small.png
	public class SmallPNGFilter implements FilenameFilter {

		private boolean isSmallPNG(String fileName) {
			if (fileName.toLowerCase().endsWith("_small.png")) {
				return true;
			}
			return false;
		}

		public boolean accept(File dir, String name) {
			return isSmallPNG(name);
		}
	}

	// _x_1_small.png
	public class SmallPNGHistoryFilter implements FilenameFilter {

		private boolean isSmallPNGHistory(String fileName) {
			// Pattern.matches needs the whole name to match, so the name must start with "_". For
			// example "_v1_3_small.png" passes but "proc_v1_3_small.png" fails. The check is
			// case-sensitive and the unescaped "." matches any character.
			String patternStr = "_[a-z0-9]*_[0-9]+_small.png";
			if (Pattern.matches(patternStr, fileName)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean accept(File dir, String name) {
			return isSmallPNGHistory(name);
		}
	}

	// .draw 文件过滤
	public class DrawFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// This check is case-sensitive, unlike the .bpmn and .png filters.
			return name.endsWith(".draw");
		}
	}
	
	public class HistoryFilter implements FilenameFilter{

		@Override
		public boolean accept(File dir, String name) {
			// Accepts both drawing files and BPMN files, and is case-sensitive.
			return (name.endsWith(".draw") || name.endsWith(".bpmn"));
		}
	}
}
