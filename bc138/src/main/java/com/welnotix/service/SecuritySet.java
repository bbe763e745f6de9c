/*
 * Holds the input, output and backup directories, a certificate CN and a node name, all given once
 * to the constructor and exposed only through getters, with no setters.
 */
package com.welnotix.service;

public class SecuritySet {
	String inDir = null;
	String outDir = null;
	String bakDir = null;
	String certCN = null;
	String node = null;
	public SecuritySet(String inDir , String outDir , String bakDir, String certCN , String node) {
		this.inDir = inDir;
		this.outDir = outDir;
		this.bakDir = bakDir;
		this.certCN = certCN;
		this.node = node;
	}
	public String getInputDir() { return inDir; }
	public String getOutDir() { return outDir; }
	public String getBakDir() { return bakDir; }
	public String getCertCN() { return certCN; }
	public String getNode() { return node; }

}
