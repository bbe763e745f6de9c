/*
 * Holds an hour, minute and second for the CRL download schedule; only the hour and minute have
 * getters.
 */
package com.welnotix.service;

/**
 * CRL 下載排程的時間點.
 */
public class DateTimeSet {
	int hour = 0;
	int min = 0;
	int sec = 0;
	public DateTimeSet(int hour, int min, int sec) {
		this.hour = hour;
		this.min = min;
		this.sec = sec;
	}
	public int getHour() { return hour; }
	public int getMin() { return min; }
}
