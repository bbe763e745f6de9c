/*
 * A JFileChooser filter that accepts folders and files whose last extension is in a
 * case-insensitive list. Extensions are stored lowercased, and each name's extension is lowercased
 * before it is looked up.
 */
package com.welnotix;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * 檔案選擇器使用的副檔名過濾, 接受目錄及指定的副檔名(不分大小寫).
 */
public class TheFileFilter extends FileFilter {

	Vector extensions = new Vector();
	String description = "";

	public TheFileFilter() {
	}

	public TheFileFilter(String description, String[] extensions) {
		for (int i = 0; i < extensions.length; i++) {
			addExtension(extensions[i]);
		}
		setDescription(description);
	}

	public void addExtension(String extension) {
		// The extension is lowercased here so that accept() can compare with a plain contains().
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		// Folders are always accepted so the user can move through them in the chooser.
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int index = name.lastIndexOf('.');
		// The dot must not be the first character: "a.PFX" matches "pfx", "x.tar.p12" matches
		// "p12", and ".pfx" or a name with no dot is rejected.
		return index > 0 && extensions.contains(name.substring(index + 1).toLowerCase());
	}

	@Override
	public String getDescription() {
		return description;
	}
}
