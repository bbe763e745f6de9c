package com.welnotix;

import org.apache.log4j.Logger;

/**
 * 給 security 元件使用的 interface
 */
public interface JCICSecurityIntf {
	/**
	 * 取得 *.working 檔名<br/>
	 * 
	 * @return String
	 */
	public String getWorkingIniFile();

	/**
	 * 取得此 component 所使用的 logger
	 * 
	 * @return org.apache.log4j.Logger
	 */
	public Logger getLogger();
}
