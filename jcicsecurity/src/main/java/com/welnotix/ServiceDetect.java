/*
 * Polls a Windows service from a background thread, running sc query with the service name about
 * once a second and mapping the STATE line of its output to a SERVICE_ constant in serviceState.
 * Polling ends when onService is cleared, or when a query's output has no recognised STATE line,
 * which sets the state to -1. stopAndWaitForService clears onService and sleeps until run clears
 * serviceRunning; these two volatile flags are the only coordination between caller and thread.
 */
package com.welnotix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ServiceDetect extends Thread {

    /**
     * -1 until a query recognises a state, and again once a query finds none.
     */
    int serviceState = -1;

    int getServiceState() {
        return serviceState;
    }

    String serviceName = null;

    public static final int SERVICE_STOPPED = 0x01;

    public static final int SERVICE_START_PENDING = 0x02;

    public static final int SERVICE_STOP_PENDING = 0x03;

    public static final int SERVICE_RUNNING = 0x04;

    public static final int SERVICE_PAUSED = 0x07;

    public ServiceDetect(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns once the loop has exited; if run has not yet set serviceRunning it returns at once,
     * and run still performs one query before stopping.
     */
    public void stopAndWaitForService() {
        onService = false;
        while (serviceRunning) {
            try {
                sleep(1000);
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Set from the start, so a stop request made before run() starts is kept.
     */
    volatile boolean onService = true;

    volatile boolean serviceRunning = false;

    public void run() {
        do {
            serviceRunning = true;
            try {
                // An exception here, such as a failed exec, skips the found check, so serviceState
                // keeps its last value and polling continues.
                Process process = Runtime.getRuntime().exec(
                        new StringBuffer("sc query ").append(serviceName)
                                .toString());
                boolean found = false;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                // look for the "STATE : ..." line of the sc query output
                while (true) {
                    String result = reader.readLine();
                    if (result == null)
                        break;
                    result = result.trim();
                    if (result.length() == 0)
                        continue;
                    // Upper-casing makes the key and state-word matches case-insensitive.
                    result = result.toUpperCase();
                    int index = result.indexOf(":");
                    if (index < 0)
                        continue;
                    // index++ moves past the colon, so "STATE : 4 RUNNING" gives key STATE and
                    // value "4 RUNNING", which maps to SERVICE_RUNNING.
                    String name = result.substring(0, index++).trim();
                    if (name.compareTo("STATE") != 0)
                        continue;
                    String vState = result.substring(index).trim();
                    if (vState.indexOf("STOPPED") >= 0) {
                        serviceState = SERVICE_STOPPED;
                        found = true;
                        break;
                    } else if (vState.indexOf("RUNNING") >= 0) {
                        serviceState = SERVICE_RUNNING;
                        found = true;
                        break;
                    } else if (vState.indexOf("PAUSED") >= 0) {
                        serviceState = SERVICE_PAUSED;
                        found = true;
                        break;
                    } else if (vState.indexOf("START_PENDING") >= 0) {
                        serviceState = SERVICE_START_PENDING;
                        found = true;
                        break;
                    } else if (vState.indexOf("STOP_PENDING") >= 0) {
                        serviceState = SERVICE_STOP_PENDING;
                        found = true;
                        break;
                    }
                }
                reader.close();
                // Ends polling for good when the output holds no STATE line with one of the
                // recognised words.
                if (!found) {
                    serviceState = -1;
                    break;
                }
            } catch (Exception exc) {
            }
            try {
                // Sets the one-second pause between queries, which also bounds how long a stop
                // request waits.
                sleep(1000);
            } catch (Exception exc) {
            }
        } while (onService);
        serviceRunning = false;
    }
}
