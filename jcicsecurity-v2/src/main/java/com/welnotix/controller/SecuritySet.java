/*
 * Holds five strings for a security setting: input, output and backup directory paths, a
 * certificate CN and a node value, set together in the constructor and read back through getters.
 * reset replaces the first four but leaves node as it was at construction.
 */
package com.welnotix.controller;

/** 
 *
 * This class is used to define security setting.
 * 
 *
 */
public class SecuritySet {

  String inDir = null;
  String outDir = null;
  String bakDir = null;
  String certCN = null;
  String node = null;
  
  public SecuritySet (
    String inDir,
    String outDir,
    String bakDir,
    String certCN,
    String node
  ) {
    this.inDir = inDir;
    this.outDir = outDir;
    this.bakDir = bakDir;
    this.certCN = certCN;
    this.node = node;
  }
  
  public String getInputDir () {
    return this.inDir;
  }
  public String getOutDir () {
    return this.outDir;
  }
  public String getBakDir () {
    return this.bakDir;
  }
  public String getCertCN () {
    return this.certCN;
  }
  public String getNode () {
    return this.node;
  }

  /**
   * node is deliberately absent here, so it keeps its constructor value for the object's life.
   */
  public void reset(
    String inDir,
    String outDir,
    String bakDir,
    String certCN
  ) {
    this.inDir = inDir;
    this.outDir = outDir;
    this.bakDir = bakDir;
    this.certCN = certCN;
  }
}
