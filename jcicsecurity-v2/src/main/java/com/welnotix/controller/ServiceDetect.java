/*
 * Asks Windows for a service's state by running "sc query" with the given name and reading its
 * output line by line. Each non-blank line is upper-cased and split at its first colon, and only
 * the line whose left part is STATE is examined. The first state keyword found there decides the
 * return code. Any exception, or output without a recognised STATE line, leaves the result at
 * SERVICE_NOT_INSTALL.
 */
package com.welnotix.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** 
 * This class is used to detect individual service status.
 */
public class ServiceDetect {

  public static final int SERVICE_NOT_INSTALL = -1;
  /**
   * These numbers match the numeric state codes that sc prints before the state name.
   */
  public static final int SERVICE_STOPPED = 1;
  public static final int SERVICE_START_PENDING = 2;
  public static final int SERVICE_STOP_PENDING = 3;
  public static final int SERVICE_RUNNING = 4;
  public static final int SERVICE_PAUSED = 7;
  
  public static int detect (String serviceName) {
    int ret = SERVICE_NOT_INSTALL;

    try {
      Process p = Runtime.getRuntime().exec (new String[] { "sc", "query", serviceName });
      BufferedReader in = new BufferedReader (new InputStreamReader (p.getInputStream ()));
      String s;
      boolean bFound = false;

      while ((s = in.readLine ()) != null) {
        s = s.trim ();
        if (s.length() == 0) continue;
        s = s.toUpperCase ();
        
        // divide two words seperated by colon
        int idx = -1;
        if ((idx = s.indexOf (":")) < 0) continue;
        // The post-increment moves idx past the colon, so the next substring starts just after it.
        String section = s.substring (0, idx++).trim();
        if (section.compareTo ("STATE") != 0) continue;
        // E.g. "STATE : 4 RUNNING" gives section "STATE" and data "4 RUNNING", which yields
        // SERVICE_RUNNING.
        String data = s.substring (idx).trim();
        
        if (data.indexOf ("STOPPED") >= 0 ) {
          ret = SERVICE_STOPPED;
          bFound = true;
          break;
        } else if (data.indexOf ("RUNNING") >=0) {
        	bFound = true;
          ret = SERVICE_RUNNING;          
          break;
        } else if (data.indexOf ("PAUSED") >= 0) {
          ret = SERVICE_PAUSED;
          bFound = true;
          break;
        } else if (data.indexOf ("START_PENDING") >= 0) {
          ret = SERVICE_START_PENDING;
          bFound = true;
          break;
        } else if (data.indexOf ("STOP_PENDING") >= 0) {
          ret = SERVICE_STOP_PENDING;
          bFound = true;
          break;
        }
      }  // end while
      in.close ();
      
    } catch (Exception e) {
    }
    
    return ret;
  }
}
