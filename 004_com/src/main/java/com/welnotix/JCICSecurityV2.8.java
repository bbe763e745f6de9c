package com.welnotix;
import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;
import com.welnotix.controller.SecuritySet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

/**
 * Settings screen for the security service. The fields hold the editors and lists behind the
 * screen, and doSave() writes them back to the INI file named by iniFileName.
 */
public class JCICSecurityV2 implements JCICSecurityIntf
{
	/**
	 * Used as the prefix of every log message, so the log shows the concrete class name.
	 */
	final	String className = getClass().getSimpleName();
	static  Logger	logger			= Logger.getLogger(JCICSecurityV2.class);

	String	iniFileName			= null;

	private	JTextField	edPartnerPath	= null;
	private	JTextField	edOwnerCN		= null;
	private	JTextField	edP7bPath		= null;
	private	JTextField	edCRLPath		= null;
	private	JTextField	edCdpURL		= null;
	private	JComboBox	cbCrlDownloadSchedual	= null;
	private	JTextField	edSleepTime		= null;
	private	JTextField	edLogPath		= null;
	private	JTextField	edRaRule		= null;
	private	JTextField	edExecSendCommand = null;
	private	JTextField	edExecRecvCommand = null;
	private	JComboBox	cbExecMode		= null;
	private	JTextField	edJcicP7bUrl	= null;

	/**
	 * sendList and recvList hold SecuritySet entries. The *BakList vectors hold the comment lines
	 * kept from the old file, and internalList holds the internal lines. All of these are written
	 * back as they stand.
	 */
	Vector	sendList		= new Vector();
	Vector	recvList		= new Vector();
	Vector	sendBakList		= new Vector();
	Vector	recvBakList		= new Vector();
	Vector	internalList	= new Vector();
	private	String	strMode0Url	= null;
	private	String	strMode1Url	= null;
	private	String	strMode2Url	= null;
	private	String	strRaRule0	= null;
	private	String	strRaRule1	= null;
	private	JTextField	edTwcaVpnIp	= null;
	private	JTextField	edTwcaVpnPort = null;
	private	JTextField	edJcicVpnPort = null;
	private	JComboBox	cbJcicVpnIp	= null;

	/**
	 * Renames the current INI to a timestamped backup, then writes a new file section by section.
	 * If any step breaks out, or the user declines a prompt, the partial file is removed and the
	 * backup is renamed back. Returns true only when every section was written.
	 */
	private boolean doSave()
	{
		final String func = className +".doSave() ";
		Calendar now = Calendar.getInstance();
		Fosao out = null;
		String content = "";
		String iniBakFileName = "";
		boolean done = false;

		SimpleDateFormat	dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The backup name is the INI name plus "." and 14 digits from year down to second. For
		// "a.ini" that gives "a.ini." followed by those digits.
		iniBakFileName = iniFileName +"."+ dateFormat.format(now.getTime());
		Fao iniFile = new Fao(iniFileName);

		Fao currentIniFile = null;
		Fao bakFile = null;

		// runs once; break leaves the block on error
		do
		{
			try
			{
				// If the INI is already gone, nothing is renamed or written. No backup exists in
				// that case, so the restore step below does nothing.
				if ( !iniFile.exists() )
				{
					logErr(func +"INI 檔 : "+ iniFileName +" 已經不存在");
					break;
				}
				// The file is renamed rather than copied, so the old settings live only under the
				// backup name until the new file is complete.
				if ( !iniFile.renameTo( new Fao(iniBakFileName)) )
				{
					logErr(func +"INI 檔 : "+ iniFileName +" 更名為 "+ iniBakFileName +" 失敗");
					break;
				}
			}
			catch(Exception e)
			{
				logger.error(e);
			}
			try
			{
				out = new Fosao(iniFileName);
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			try
			{
				content = "# --> 註解行 : 由 # 開始,非 # 開始的內容,均視為有效內容,\r\n";
				content += "# 除註解內容之外, 所有內容需注意大小寫, 尤其是憑證 CN 及密碼, 不可輸入錯誤\r\n";
				content += "# 目錄位置請輸入絕對路徑, 並且, 需事先確定目錄已經存在, 否則服務無法啟動\r\n\r\n";
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}

			//---> 設定發送清單
			try
			{
				//---> 格式說明
				content = "# AddSend=IN_DIR,OUT_DIR,BAK_DIR,recvCN,NODE\r\n";
				content += "# IN_DIR  : 執行 簽章加密前,檔案所存放的目錄位置,\r\n";
				content += "# OUT_DIR : 執行 簽章加密後,檔案所存放的目錄位置,\r\n";
				content += "# BAK_DIR : 存放執行 簽章加密前,原始檔案的備份目錄位置\r\n";
				content += "# recvCN  : 收件方交易夥伴憑證的 CN\r\n";
				content += "# NODE    : 收件方會員帳號\r\n";
				content += "# AddSend 可以設多組\r\n";
				//---> 保留原來註解行
				if ( sendBakList.size() > 0 )
				{
					for( int i=0; i<sendBakList.size(); i++ )
					{
						String strBak = (String) sendBakList.get(i);
						content += strBak;
						content += "\r\n";
					}
				}

				boolean someError = false;
				for( int i=0; i<sendList.size(); i++ )
				{
					// The line is built before validation but appended only if the entry passes
					// every check. Example: "AddSend=IN,OUT,BAK,CN,NODE" followed by CRLF.
					SecuritySet	set = (SecuritySet) sendList.get(i);
					String	thisSet = "AddSend=";
					thisSet += set.getInputDir();
					thisSet += ",";
					thisSet += set.getOutDir();
					thisSet += ",";
					thisSet += set.getBakDir();
					thisSet += ",";
					thisSet += set.getCertCN();
					thisSet += ",";
					thisSet += set.getNode();
					thisSet += "\r\n";

					// Only the first failing check of an entry raises a prompt. Yes drops just
					// this entry, No ends the loop with someError still true.
					if ( set.getCertCN().length() == 0 )
					{
						someError = true;
						logDeb(func +"尚未設定收件方交易夥伴憑證");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定收件方交易夥伴憑證, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getInputDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getOutDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getBakDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					// someError is reset here so that a skipped entry does not affect the next
					// one.
					if ( someError )
					{
						someError = false;
						continue;
					}
					else
						content += thisSet;
				}

				// Reached with someError set only when the user answered No. Leaving the block
				// makes the backup replace the partial file.
				if ( someError )
					break;

				content += "\r\n";
				// Each section is written as soon as it is built. A failure in a later section
				// leaves earlier sections on disk until the restore removes them.
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定發送清單

			//---> 設定接收清單
			try
			{
				//---> 格式說明
				content = "# AddRecv=IN_DIR,OUT_DIR,BAK_DIR,sendCN\r\n";
				content += "# IN_DIR  : 執行 解密驗章前,檔案所存放的目錄位置\r\n";
				content += "# OUT_DIR : 執行 解密驗章後,檔案所存放的目錄位置\r\n";
				content += "# BAK_DIR : 存放執行 解密驗章前,原始檔案的備份目錄位置\r\n";
				content += "# sendCN  : 送件方交易夥伴憑證的 CN\r\n";
				content += "# NODE    : 送件方會員帳號\r\n";
				content += "# AddRecv 可以設多組\r\n";
				//---> 保留原來註解行
				if ( recvBakList.size() > 0 )
				{
					for( int i=0; i<recvBakList.size(); i++ )
					{
						String strBak = (String) recvBakList.get(i);
						content += strBak;
						content += "\r\n";
					}
				}

				boolean someError = false;
				for( int i=0; i<recvList.size(); i++ )
				{
					SecuritySet	set = (SecuritySet) recvList.get(i);
					String	thisSet = "AddRecv=";
					thisSet += set.getInputDir();
					thisSet += ",";
					thisSet += set.getOutDir();
					thisSet += ",";
					thisSet += set.getBakDir();
					thisSet += ",";
					thisSet += set.getCertCN();
					thisSet += ",";
					thisSet += set.getNode();
					thisSet += "\r\n";

					// Same Yes/No rules as the send list. A failed entry is skipped or aborts the
					// whole save.
					if ( set.getCertCN() == null || set.getCertCN().length() == 0 )
					{
						someError = true;
						logDeb(func +"尚未設定送件方憑證CN");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定送件方憑證CN, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getInputDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getOutDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					else if ( !checkFolderExists(set.getBakDir()) )
					{
						someError = true;
						logDeb(func +"尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在");
						int ret = JOptionPane.showConfirmDialog(this.getJContentPane(),
							"尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n"
									+"是(Yes) = 略過這個設定值繼續存檔\n"
									+"否(No) = 放棄存檔, 還原檔案原來設定",
									"儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if ( ret == JOptionPane.YES_OPTION )
							logDeb(func +"按 YES : 略過這個設定值繼續存檔");
						else
						{
							logDeb(func +"按 NO : 放棄所有設定, 重新讀取設定檔");
							break;
						}
					}
					if ( someError )
					{
						someError = false;
						continue;
					}
					else
						content += thisSet;
				}

				if ( someError )
					break;

				content += "\r\n";

            	boolean isAdmin = true;
	            if ( isAdmin )
	            	out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定接收清單

			//---> 設定 CRL 清單目錄位置
			try
			{
				//---> 格式說明
				content = "# CRLFolder=DIR\r\n";
				content += "# DIR : 存放憑證廢止清單(CRL)下載後, 檔案存放目錄位置(唯一), 副檔名為 CRL\r\n";
				//---> 實際值
				content += "CRLFolder=";
				content += edCRLPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CRL 清單目錄位置

			//---> 設定 CdpURl
			try
			{
				//---> 格式說明
				content = "# CdpUrl=URL\r\n";
				content += "# URL : 憑證廢止清單(CRL)下載點, 支援 2 代以上的下載點, 執行編輯之前, 請先向 ExampleCA 確認, 並確定已經可以從 IE 瀏覽器上分別下載成功\r\n";
				content += "# 2 代以上的下載點, 請用 \"||\" 作為區隔, 例如 : http://crl-eval.example/user/FXML/Test_revoke2009.crl||http://crl-eval.example/user/FXML/Test_revoke2012.crl\r\n";
				//---> 實際值
				content += "CdpUrl=";
				content += edCdpURL.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CdpURl

			//---> 設定 CRLDownloadSchedual
			try
			{
				//---> 格式說明
				content = "# CRLDownloadSchedual=TIME1,TIME2,...\r\n";
				content += "# TIME : CRL 下載時機, 時間為 24 小時制, 指定當天幾點幾分執行下載, 可設定多次, 並以 , 作為區隔, 設定值如果錯誤, 則不下載該次設定, 其餘不受影響\r\n";
				//---> 實際值
				content += "CRLDownloadSchedual=";
				// Joins every item in the combo box, not only the selected one, with ", ". Items
				// "0800" and "2000" give "CRLDownloadSchedual=0800, 2000".
				for( int i=0; i<cbCrlDownloadSchedual.getItemCount(); i++ )
				{
					String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);
					if ( i > 0 )
						content += ", ";
					content += thisDown;
				}
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CRLDownloadSchedual

			//---> 設定交易夥伴憑證目錄位置
			try
			{
				//---> 格式說明
				content = "# PartnerFolder=DIR\r\n";
				content += "# DIR : 存放交易夥伴憑證之(加密)憑證檔, 存放目錄位置(唯一), 副檔名為 CER\r\n";
				//---> 實際值
				content += "PartnerFolder=";
				content += edPartnerPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定交易夥伴憑證目錄位置

			//---> 設定CA 憑證鏈檔目錄位置
			try
			{
				//---> 格式說明
				content = "# UCAFolder=DIR\r\n";
				content += "# DIR : 存放 CA 憑證鏈檔(不含 EE 憑證), 存放目錄位置(唯一), 副檔名為 P7B\r\n";
				//---> 實際值
				content += "UCAFolder=";
				content += edP7bPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定CA 憑證鏈檔目錄位置

			//---> 設定 RARule 值
			try
			{
				//---> 格式說明
				content = "# RARule=//RULE//RULE//\r\n";
				content += "# RULE : 憑證過濾條件, 可多組, 以 \"//\" 作為區隔\r\n";
				content += "# S_ 開頭為 憑證主旨內容, 包括 S_C(國別), S_O(組織) 及 S_OU(部門)\r\n";
				content += "# I_ 開頭為 憑證發行者(CA)內容, 包括 I_C(國別), I_O(組織), I_OU(部門) 及 I_CN(CA用戶名稱)\r\n";
				//---> 實際值
				content += "RARule=";
				// The active RARule line follows the selected mode. Modes 0 and 1 use their stored
				// rule when it is non-empty, otherwise the edit field. Any other index uses the
				// edit field.
				if ( cbExecMode.getSelectedIndex() == 0 )
				{
					if ( strRaRule0 != null && strRaRule0.length() > 0 )
						content += strRaRule0 +"\r\n";
					else
						content += edRaRule.getText() +"\r\n";
				}
				else if ( cbExecMode.getSelectedIndex() == 1 )
				{
					if ( strRaRule1 != null && strRaRule1.length() > 0 )
						content += strRaRule1 +"\r\n";
					else
						content += edRaRule.getText() +"\r\n";
				}
				else
					content += edRaRule.getText() +"\r\n";
				// RARule0 and RARule1 are written only when non-empty, so an empty stored rule
				// disappears from the file.
				if ( strRaRule0 != null && strRaRule0.length() > 0 )
				{
					content += "RARule0=";
					content += strRaRule0 +"\r\n";
				}
				if ( strRaRule1 != null && strRaRule1.length() > 0 )
				{
					content += "RARule1=";
					content += strRaRule1 +"\r\n\r\n";
				}
				content += "\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 RARule 值

			//---> 設定 SleepTime 值
			try
			{
				//---> 格式說明
				content = "# SleepTime=SECs\r\n";
				content += "# SECs : 執行完成 簽章加密 及 解密驗章 之後, 暫停作業時間, 單位秒, 最小 5 秒, 預設 300 秒\r\n";
				//---> 實際值
				content += "SleepTime=";
				content += edSleepTime.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 SleepTime 值

			//---> 設定 LogFilePath 值
			try
			{
				//---> 格式說明
				content = "# LogFilePath=DIR\r\n";
				content += "# DIR : 存放執行過程之處理記錄, 可用於追蹤問題, 排除錯誤\r\n";
				//---> 實際值
				content += "LogFilePath=";
				content += edLogPath.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 LogFilePath 值

			//---> 設定 CardCertCN 值
			try
			{
				//---> 格式說明
				content = "# CardCertCN=CN\r\n";
				content += "# CN : 簽章憑證的CN\r\n";
				//---> 實際值
				content += "CardCertCN=";
				content += edOwnerCN.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 CardCertCN 值

			//---> 設定 ExecSendCommand 值
			try
			{
				//---> 格式說明
				content = "# ExecSendCommand=EXEC\r\n";
				content += "# EXEC : 處理完成 簽章加密 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 簽章加密檔檔名(含完整路徑)\r\n";
				content += "# 程式執行時, 第一個參數為 NODE(收件方會員帳號), 第二個參數為欲傳送檔案之檔名(全路徑)\r\n";
				content += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
				//---> 實際值
				content += "ExecSendCommand=";
				content += edExecSendCommand.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定  ExecSendCommand 值

			//---> 設定 ExecRecvCommand 值
			try
			{
				//---> 格式說明
				content = "# ExecRecvCommand=EXEC\r\n";
				content += "# EXEC : 處理完成 解密驗章 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 解密驗章檔檔名(含完整路徑)\r\n";
				content += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
				//---> 實際值
				content += "ExecRecvCommand=";
				content += edExecRecvCommand.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定  ExecRecvCommand 值

			//---> 設定 ExecMode 值
			try
			{
				//---> 格式說明
				content = "# ExecMode=MODE\r\n";
				content += "# MODE : 0 = 正式環境, 對應下載 ExecMode0Url\r\n";
				content += "# MODE : 1 = 測式環境, 對應下載 ExecMode1Url\r\n";
				content += "# MODE : 2 = 自選環境, 對應下載 ExecMode2Url\r\n";
				//---> 實際值
				content += "ExecMode=";
				// Written as the combo index, 0 to 2. With no selection Swing returns -1, and that
				// is what gets written.
				content += cbExecMode.getSelectedIndex();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 ExecMode 值

			//---> 設定 ExecMode Url 值
			try
			{
				//---> 格式說明
				content = "# ExecMode?Url=URL\r\n";
				content += "# 共 3 組, ExecMode0Url, ExecMode1Url 及 ExecMode2Url\r\n";
				content += "# URL : P7B 檔的 URL, 可為 http://... 或 https://... 或 file:///...\r\n";
				//---> 實際值
				content += "ExecMode0Url=";
				// String concatenation writes a null stored URL as the text "null".
				content += strMode0Url +"\r\n";
				content += "ExecMode1Url=";
				content += strMode1Url +"\r\n";
				content += "ExecMode2Url=";
				// Only the mode 2 URL can come from the edit field, and only while mode 2 is
				// selected. Otherwise the stored value is kept.
				if ( cbExecMode.getSelectedIndex() == 2 )
					content += edJcicP7bUrl.getText();
				else
					content += strMode2Url;
				content += "\r\n\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 ExecMode Url 值

			//---> 設定 TWCA Domain Name 值
			try
			{
				//---> 格式說明
				content = "# TWCADomainName=NAME\r\n";
				content += "# NAME : ExampleCA 的 Domain Name for nslookup 用(不可修改)\r\n";
				content += "# TWCAVpnIP=IP\r\n";
				content += "# IP : ExampleCA VPN Server 的 IP Address\r\n";
				content += "# TWCAVpnPort=PORT\r\n";
				content += "# PORT : ExampleCA VPN Server 的連線埠號, 如要偵測多組請用逗號(,)區隔.\r\n";
				//---> 實際值
				content += "TWCADomainName=www.exampleca.example\r\n";
				content += "TWCAVpnIP=";
				content += edTwcaVpnIp.getText();
				content += "\r\n";
				content += "TWCAVpnPort=";
				content += edTwcaVpnPort.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 TWCA Domain Name 值

			//---> 設定 JCIC VPN IP 值
			try
			{
				//---> 格式說明
				content = "# JCICVpnIP=NAME\r\n";
				content += "# IP : 聯徵中心 VPN Server 的 IP Address\r\n";
				content += "# 測試環境: 172.31.200.225，Port 9981, 9982\r\n";
				content += "# 正式環境: 172.31.200.125，Port 9981, 9982\r\n";
				content += "# JCICVpnPort=PORT\r\n";
				content += "# PORT : 聯徵中心 VPN Server 的連線埠號, 如要偵測多組請用逗號(,)區隔.\r\n";
				//---> 實際值
				content += "JCICVpnIP=";
				// getSelectedItem() is concatenated as is, so no selection is written as "null".
				content += cbJcicVpnIp.getSelectedItem();
				content += "\r\n";
				content += "JCICVpnPort=";
				content += edJcicVpnPort.getText();
				content += "\r\n\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定 JCIC VPN IP 值

			//---> 設定內部參數
			try
			{
				content = "# ;開頭的內容為內部用途, 請勿任意變更\r\n";

	            boolean isAdmin = true;
	            if ( isAdmin )
				out.write(content.getBytes());

				for( int i=0; i<internalList.size(); i++ )
				{
					// Internal lines are written verbatim, one per line with CRLF.
					content = (String) internalList.get(i) +"\r\n";
					if ( isAdmin )
					out.write(content.getBytes());
				}
				content = "\r\n";
	            if ( isAdmin )
				out.write(content.getBytes());
			}
			catch( Exception e )
			{
				logErr(func +"INI 檔 : "+ iniFileName +" 寫入失敗");
				break;
			}
			//<--- 設定內部參數

			done = true;
			// done is set before the stream is closed, so a failure while closing does not trigger
			// the restore.
			JOptionPane.showMessageDialog( this.getJContentPane(), "設定檔("+ iniFileName +") : 已存檔成功!");
			logDeb(func +"INI 檔 : "+ iniFileName +" 已經存檔成功");
		}while( false );

		// The close is inside its own try because out stays null when the stream could not be
		// opened. The exception is logged so the restore still runs.
		try
		{
			out.close();
		}
		catch( Exception e )
		{
			logger.error(e);
		}

		if ( !done )
		{
			currentIniFile = new Fao(iniFileName);
			bakFile = new Fao(iniBakFileName);
			try
			{
				// Restores only when the rename to the backup name actually happened.
				if ( bakFile.exists() )
				{
					// The partial new file is deleted first so the rename back has no existing
					// target.
					if ( currentIniFile.exists() )
						currentIniFile.delete();
					logErr(func +"將 INI 備份檔 : "+ iniBakFileName +" 還原為 "+ iniFileName);
					if ( !bakFile.renameTo(new Fao(iniFileName)) )
					{
						logErr(func +"INI 檔 : "+ iniFileName +" 還原失敗");
					}
				}

			}
			catch(Exception e)
			{
				logger.error(e);
			}
		}
		return done;
	}
}
