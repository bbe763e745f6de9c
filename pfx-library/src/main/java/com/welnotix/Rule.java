/*
 * Value holder that pairs a rule text with the folder and file name of a PFX file. Only the rule
 * has a setter, so the path and the file name stay as they were constructed.
 */
package com.welnotix;

/**
 * 憑證規則: 規則內容, PFX 檔案路徑及檔名. toString() 為 "規則||路徑||檔名".
 */
public class Rule {
	private String rule;
	private String path;
	private String filename;

	public Rule(String rule, String path, String filename) {
		this.rule = rule;
		this.path = path;
		this.filename = filename;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getPath() {
		return path;
	}

	public String getFilename() {
		return filename;
	}

	public String toString() {
		// A null field prints as "null" in the joined text.
		return rule + "||" + path + "||" + filename;
	}
}
