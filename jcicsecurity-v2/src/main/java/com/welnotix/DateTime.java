/*
 * Wraps one Calendar that starts at the current instant and is changed in place by the setters and
 * by roll. Two static factories build instances from slash-separated dates and colon-separated
 * times, turning any missing or non-numeric part into 0. The formatting getters read the fields
 * back and join them through getDT, which left-pads one-digit values with a zero. The year is
 * written whole, so getYYMMDD gives a four-digit year plus two digits each for month and day,
 * eight characters in all.
 */
package com.welnotix;

public class DateTime {
	private java.util.Calendar cal = java.util.Calendar.getInstance();
	public DateTime(){}
	protected DateTime( int year, int month, int date, int hour, int minute, int second){
		// Calendar.set leaves the millisecond field alone, so getTimeFromEpoch still carries the
		// milliseconds of the moment the object was created.
		cal.set(year, month, date, hour, minute, second);
	}

	public static DateTime fromYY_MM_DD( String str){
		int yy = 0,mm = 0,dd = 0;
		String tmp;
		// Calendar is lenient, so zeros from missing parts roll over: an input with year and month
		// but no day gives day 0, which resolves to the last day of the previous month.
		java.util.StringTokenizer tok = new java.util.StringTokenizer(str,"/",false);
		if(tok.hasMoreTokens()) {
			tmp = tok.nextToken().trim();
			yy = parseInt(tmp);
			if(tok.hasMoreTokens()) {
				tmp = tok.nextToken().trim();
				mm = parseInt(tmp);
				if(tok.hasMoreTokens()) {
					tmp = tok.nextToken().trim();
					dd = parseInt(tmp);
				}
			}
		}

		// Calendar months are zero-based
		return new DateTime(yy,mm - 1, dd, 0, 0, 0);
	}

	/**
	 * Non-numeric text, such as a token of spaces or "3a", yields 0 rather than an exception.
	 */
	private static int parseInt(String str){
		int ret = 0;
		try{
			ret = Integer.parseInt(str);
		}catch(Exception e){
			ret = 0;
		}
		return ret;
	}

	public static DateTime fromHH_NN_SS( String str){
		// Only the time of day is parsed; the date comes from today's calendar, so "9:5" gives
		// 09:05:00 today.
		java.util.Calendar cld = java.util.Calendar.getInstance();
		int hh = 0,nn = 0, ss = 0;
		String tmp;
		java.util.StringTokenizer tok = new java.util.StringTokenizer(str,":",false);
		if(tok.hasMoreTokens()) {
			tmp = tok.nextToken().trim();
			hh = parseInt(tmp);
			if(tok.hasMoreTokens()) {
				tmp = tok.nextToken().trim();
				nn = parseInt(tmp);
				if(tok.hasMoreTokens()){
					tmp = tok.nextToken().trim();
					ss = parseInt(tmp);
				}
			}
		}
		return new DateTime(cld.get(java.util.Calendar.YEAR),cld.get(java.util.Calendar.MONTH),
				cld.get(java.util.Calendar.DATE), hh, nn, ss);
	}

	public long getTimeFromEpoch(){
		return cal.getTimeInMillis();
	}
	public void setTimeFromEpoch(long millis){
		cal.setTimeInMillis(millis);
	}

	/**
	 * Uses Calendar.add, not Calendar.roll, so overflow carries into larger fields: adding 1 to
	 * MONTH in December moves to January of the next year.
	 */
	public void roll(int field, int value){
		cal.add(field,value);
	}

	/**
	 * Takes a 1-based month, unlike the protected constructor, which takes the 0-based Calendar
	 * month.
	 */
	public void setDate(int year, int month, int date){
		cal.set(java.util.Calendar.YEAR,year);
		cal.set(java.util.Calendar.MONTH,month - 1);
		cal.set(java.util.Calendar.DAY_OF_MONTH,date);
	}

	public void setTime(int hour, int minute, int second){
		cal.set(java.util.Calendar.HOUR_OF_DAY,hour);
		cal.set(java.util.Calendar.MINUTE,minute);
		cal.set(java.util.Calendar.SECOND,second);
	}

	/**
	 * Pads only single-digit values: 7 becomes "07", while 12 and 2024 stay as they are.
	 */
	private String getDT(int value){
		String ret="0", out;

		out = Integer.toString(value);
		if(out.length() == 1) ret += out; else ret = out;

		return ret;
	}

	public String getYYMMDDHHNNSS(){
		String ret = getDT(cal.get(java.util.Calendar.YEAR));
		// MONTH is 0-based, hence the +1 before formatting.
		ret += getDT(cal.get(java.util.Calendar.MONTH) + 1);
		ret += getDT(cal.get(java.util.Calendar.DATE));
		ret += getDT(cal.get(java.util.Calendar.HOUR_OF_DAY));
		ret += getDT(cal.get(java.util.Calendar.MINUTE));
		ret += getDT(cal.get(java.util.Calendar.SECOND));

		return ret;
	}

	public String getYY_MM_DD_HH_NN_SS(){
		String ret = getDT(cal.get(java.util.Calendar.YEAR));
		ret += "/";
		ret += getDT(cal.get(java.util.Calendar.MONTH) + 1);
		ret += "/";
		ret += getDT(cal.get(java.util.Calendar.DATE));
		ret += " ";
		ret += getDT(cal.get(java.util.Calendar.HOUR_OF_DAY));
		ret += ":";
		ret += getDT(cal.get(java.util.Calendar.MINUTE));
		ret += ":";
		ret += getDT(cal.get(java.util.Calendar.SECOND));

		return ret;
	}

	public String getYYMMDD(){
		String ret = getDT(cal.get(java.util.Calendar.YEAR));
		ret += getDT(cal.get(java.util.Calendar.MONTH) + 1);
		ret += getDT(cal.get(java.util.Calendar.DATE));
		return ret;
	}

	public String getYY_MM_DD(){
		String ret = getDT(cal.get(java.util.Calendar.YEAR));
		ret += "/";
		ret += getDT(cal.get(java.util.Calendar.MONTH) + 1);
		ret += "/";
		ret += getDT(cal.get(java.util.Calendar.DATE));
		return ret;
	}

	public String getHHNNSS(){
		String ret = getDT(cal.get(java.util.Calendar.HOUR_OF_DAY));
		ret += getDT(cal.get(java.util.Calendar.MINUTE));
		ret += getDT(cal.get(java.util.Calendar.SECOND));
		return ret;
	}

	public String getHH_NN_SS(){
		String ret = getDT(cal.get(java.util.Calendar.HOUR_OF_DAY));
		ret += ":";
		ret += getDT(cal.get(java.util.Calendar.MINUTE));
		ret += ":";
		ret += getDT(cal.get(java.util.Calendar.SECOND));
		return ret;
	}

}
