package com.welnotix;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Helper class for Date / Time operations
 */
public class DateTime {

	/**
	 * Initialised to the current time in the default time zone. Calendar is lenient by default, so
	 * out-of-range fields roll over instead of failing.
	 */
	private Calendar cal = Calendar.getInstance();


    /** Creates a new instance of DateTime */
    public DateTime() {

    }


    /**
     * Month is zero-based here (Calendar convention), unlike setDate, which takes 1–12.
     * Milliseconds are not reset, so they keep the value from construction time.
     */
    protected DateTime(int year, int month, int date, int hour, int minute, int second) {

    	cal.set(year, month, date, hour, minute, second);
    }


    /**
     * Create a new DateTime object from a string
     *
     * @param dateText String like "2002/04/19"
     */
    public static DateTime fromYY_MM_DD(String dateText){

		int yy = 0, mm = 0, dd = 0;
		// Missing or unparsable parts stay 0. With leniency, "2002/04" gives day 0, which becomes
		// 2002/03/31. A missing month becomes December of the previous year.
		StringTokenizer tok = new StringTokenizer(dateText, "/", false);

		if (tok.hasMoreTokens()) {

			String tmp = tok.nextToken().trim();
			yy = parseInt(tmp);

			if (tok.hasMoreTokens()) {

				tmp = tok.nextToken().trim();
				mm = parseInt(tmp);

				if (tok.hasMoreTokens()) {

					tmp = tok.nextToken().trim();
					dd = parseInt(tmp);
				}
			}
		}

		// Calendar months are zero-based
		return new DateTime(yy, mm - 1, dd, 0, 0, 0);
	}


    /**
     * Any parse failure yields 0. "08" parses as 8, since Integer.parseInt is decimal only.
     */
    private static int parseInt(String text) {

    	int ret = 0;
    	try {

    		ret = Integer.parseInt(text);

    	} catch (Exception e) {

    		ret = 0;
    	}

    	return ret;
    }


    /**
     * Create a new DateTime object from a string
     *
     * @param timeText String like "23:00:01"
     */
    public static DateTime fromHH_NN_SS(String timeText){

    	// The date comes from the current clock. Example: "23:00:01" gives today at 23:00:01, and
    	// "25:00:00" rolls into tomorrow.
    	Calendar cld = Calendar.getInstance();
		int hh = 0, nn = 0, ss = 0;
		StringTokenizer tok = new StringTokenizer(timeText, ":", false);

		if (tok.hasMoreTokens()) {

			String tmp = tok.nextToken().trim();
			hh = parseInt(tmp);

			if (tok.hasMoreTokens()) {

				tmp = tok.nextToken().trim();
				nn = parseInt(tmp);

				if (tok.hasMoreTokens()) {

					tmp = tok.nextToken().trim();
					ss = parseInt(tmp);
				}
			}
		}

		return new DateTime(cld.get(Calendar.YEAR),
							cld.get(Calendar.MONTH),
							cld.get(Calendar.DATE),
							hh, nn, ss);
	}


   /**
    * Get the number of milliseconds since 1970/01/01
    */
   public long getTimeFromEpoch() {

	   return cal.getTimeInMillis();
   }


   /**
    * Set the time from the milliseconds since 1970/01/01
    *
    * @param millis Milliseconds since 1970/01/01
    */
   public void setTimeFromEpoch(long millis) {

	   cal.setTimeInMillis(millis);
   }


   /**
    * Change the date time object with a base time.
    *
    * @param field The list of Calendar class constants
    * @param value Amount of date or time to be added to the field
    */
   public void roll(int field, int value) {

	   // Uses add, not Calendar.roll, so overflow carries into larger fields. Example: adding 1
	   // MONTH to Jan 31 gives the last day of February.
	   cal.add(field, value);
   }


	/**
	 * 日期參數設定
	 *
	 * @param year  資料年度
	 * @param month 月份（1 - 12）
	 * @param date  日（1 - 31）
	 */
    public void setDate(int year, int month, int date) {

    	cal.set(Calendar.YEAR, year);
    	// Converts the 1–12 month to Calendar's zero-based month.
    	cal.set(Calendar.MONTH, month - 1);
    	cal.set(Calendar.DATE, date);
    }


	/**
	 * 時間參數設定
	 */
    public void setTime(int hour, int minute, int second) {

    	cal.set(Calendar.HOUR_OF_DAY, hour);
    	cal.set(Calendar.MINUTE, minute);
    	cal.set(Calendar.SECOND, second);
    }


    /**
     * Helper private function
     */
	private String getDT(int value) {

		// Pads single-digit values with one leading zero: 7 gives "07", 2002 stays "2002". The
		// fixed lengths in the getters below hold only for years 1000–9999.
		String ret = "0", out = Integer.toString(value);

		if (out.length() == 1)
			ret += out;
		else
			ret = out;

		return ret;
	}


	/**
	 * 取回日期時間字串 (8+6)
	 *
	 * @return 14 位元長度的字串，<p>
	 *              4 - Y (年度)，<p>
	 *              2 - M (月份)，<p>
	 *              2 - D (日)，<p>
	 *              2 - h (時)，<p>
	 *              2 - n (分)，<p>
	 *              2 - s (秒)。<p>
	 */
	public String getYYMMDDHHNNSS() {

		String ret = getDT(cal.get(Calendar.YEAR));

		// MONTH is zero-based, so 1 is added for display. Example: 2002/04/19 23:00:01 gives
		// "20020419230001".
		ret += getDT(cal.get(Calendar.MONTH)+1);
		ret += getDT(cal.get(Calendar.DATE));
		ret += getDT(cal.get(Calendar.HOUR_OF_DAY));
		ret += getDT(cal.get(Calendar.MINUTE));
		ret += getDT(cal.get(Calendar.SECOND));

		return ret;
	}


	/**
	 * 取回日期時間字串 (8+6)
	 *
	 * @return 19 位元長度的字串，<p>
	 *              4 - Y (年度)，<p>
	 *              "/"，<p>
	 *              2 - M (月份)，<p>
	 *              "/"，<p>
	 *              2 - D (日)，<p>
	 *              " "，<p>
	 *              2 - h (時)，<p>
	 *              ":"，<p>
	 *              2 - n (分)，<p>
	 *              ":"，<p>
	 *              2 - s (秒)。<p>
	 */
	public String getYY_MM_DD_HH_NN_SS() {

		String ret = getDT(cal.get(Calendar.YEAR));

		ret += "/";
		ret += getDT(cal.get(Calendar.MONTH)+1);
		ret += "/" ;
		ret += getDT(cal.get(Calendar.DATE));
		ret += " ";
		ret += getDT(cal.get(Calendar.HOUR_OF_DAY));
		ret += ":";
		ret += getDT(cal.get(Calendar.MINUTE));
		ret += ":";
		ret += getDT(cal.get(Calendar.SECOND));

		return ret;
	}


	/**
	 * 取回日期時間字串 (8)
	 *
	 * @return 8 位元長度的字串，<p>
	 *           4 - Y (年度)，<p>
	 *           2 - M (月份)，<p>
	 *           2 - D (日)
	 */
	public String getYYMMDD() {

		String ret = getDT(cal.get(Calendar.YEAR));

		ret += getDT(cal.get(Calendar.MONTH)+1);
		ret += getDT(cal.get(Calendar.DATE));

		return ret;
	}


	/**
	 * 取回日期時間字串 (8)
	 *
	 * @return 10 位元長度的字串，<p>
	 *            4 - Y (年度)，<p>
	 *            "/"，<p>
	 *            2 - M (月份)，<p>
	 *            "/"，<p>
	 *            2 - D (日)。
	 */
	public String getYY_MM_DD() {

		String ret = getDT(cal.get(Calendar.YEAR));

		ret += "/";
		ret += getDT(cal.get(Calendar.MONTH)+1);
		ret += "/";
		ret += getDT(cal.get(Calendar.DATE));

		return ret;
	}


	/**
	 * 取回日期時間字串 (6)
	 *
	 * @return 6 位元長度的字串，<p>
	 *            2 - h (時)，<p>
	 *            2 - n (分)，<p>
	 *            2 - s (秒)。
	 */
	public String getHHNNSS() {

		String ret = getDT(cal.get(Calendar.HOUR_OF_DAY));

		ret += getDT(cal.get(Calendar.MINUTE));
		ret += getDT(cal.get(Calendar.SECOND));

		return ret;
	}


	/**
	 * 取回日期時間字串 (8)
	 *
	 * @return 8 位元長度的字串，<p>
	 *            2 - h (時)，<p>
	 *            ":"，<p>
	 *            2 - n (分)，<p>
	 *            ":"，<p>
	 *            2 - S (秒)。
	 */
	public String getHH_NN_SS() {

		String ret = getDT(cal.get(Calendar.HOUR_OF_DAY));

		ret += ":";
		ret += getDT(cal.get(Calendar.MINUTE));
		ret += ":";
		ret += getDT(cal.get(Calendar.SECOND));

		return ret;
	}
}
