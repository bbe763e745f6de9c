package com.welnotix;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

/**
 * Settings editor that holds the form fields for the INI file and writes them back with a
 * backup-and-restore save.
 */
public class JCICSecurity
{
    /**
     * This pattern gives a 14-digit, sortable timestamp that is used only as the backup-file
     * suffix.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    static Logger logger;

    // INI 檔名
    String iniFileName = null;

    // 交易伙伴憑證目錄
    private JTextField edPartnerPath = null;
    // 簽章憑證 CN
    private JTextField edOwnerCN = null;
    // P7B 路徑
    private JTextField edP7bPath = null;
    // CRL 路徑
    private JTextField edCRLPath = null;
    // 憑證廢止清單下載位置
    private JTextField edCdpURL = null;
    // 憑證廢止清單下載時間列表
    private JComboBox cbCrlDownloadSchedual = null;
    // 簽章加密完成、解密驗章完成之後休息時間
    private JTextField edSleepTime = null;
    // LOG路徑
    private JTextField edLogPath = null;
    // 憑證過濾條件
    private JTextField edRaRule = null;
    // 加密完成執行檔
    private JTextField edExecSendCommand = null;
    // 解密驗證完成執行檔
    private JTextField edExecRecvCommand = null;
    // 執行環境選項
    private JComboBox cbExecMode = null;
    // 自選環境的 P7B URL 輸入框
    private JTextField edJcicP7bUrl = null;

    /**
     * Holds SecuritySet entries, each written as one AddSend line.
     */
    Vector sendList = new Vector();
    /**
     * Holds SecuritySet entries, each written as one AddRecv line.
     */
    Vector recvList = new Vector();
    // INI 檔內部用途的內容, 存檔時原樣寫回
    Vector internalList = new Vector();

    // 正式環境使用的P7B位置
    private String strMode0Url = null;
    // 測試環境使用的P7B位置
    private String strMode1Url = null;
    // 自行輸入使用的P7B位置
    private String strMode2Url = null;

    // 先將原 INI 檔更名備份再寫入新內容, 失敗時以備份檔還原
    private boolean doSave()
    {
        // func prefixes every log line with the class and method name.
        String func = new StringBuffer().append(getClass().getName()).append(".doSave() ").toString();
        Calendar now = Calendar.getInstance();
        FileOutputStream fos = null;
        String str = "";
        String iniBakFileName = "";
        boolean someError = false;
        boolean done = false;

        // The backup name is the INI name, a dot, then the 14-digit yyyyMMddHHmmss timestamp. Two
        // saves within the same second produce the same backup name. On success the backup is
        // kept, so every save leaves one timestamped copy beside the INI file.
        iniBakFileName = new StringBuffer().append(iniFileName).append(".").append(sdf.format(now.getTime())).toString();
        File iniFile = new File(iniFileName);
        // Every failure or a "No" answer leaves this block through break JJJ with done still
        // false. That path lands in the restore step after the block, which puts the backup back
        // over the partly written file.
        JJJ:
        {
        // A missing INI writes nothing and makes no backup. The method then returns false and the
        // restore step finds no backup to restore.
        if (!iniFile.exists())
        {
            logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 已經不存在").toString());
        }
        else if (!iniFile.renameTo(new File(iniBakFileName)))
        {
            // 更名失敗
            logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 更名為 ").append(iniBakFileName).append(" 失敗").toString());
        }
        else
        {
            try
            {
                // The original INI has already been renamed away at this point. If the open fails,
                // the restore step renames the backup back.
                fos = new FileOutputStream(iniFileName);
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // Per the header written here, any line not starting with # is treated as a
                // setting. Values written below must not start with # or they are ignored.
                str = "# --> 註解行 : 由 # 開始,非 # 開始的內容,均視為有效內容,\r\n";
                str += "# 除註解內容之外, 所有內容需注意大小寫, 尤其是憑證 CN 及密碼, 不可輸入錯誤\r\n";
                str += "# 目錄位置請輸入絕對路徑, 並且, 需事先確定目錄已經存在, 否則服務無法啟動\r\n\r\n";
                // getBytes uses the platform default charset, so the Chinese comment lines are
                // encoded that way. Whatever reads the INI must decode with the same charset.
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# AddSend=IN_DIR,OUT_DIR,BAK_DIR,recvCN,NODE\r\n";
                str += "# IN_DIR  : 執行 簽章加密前,檔案所存放的目錄位置,\r\n";
                str += "# OUT_DIR : 執行 簽章加密後,檔案所存放的目錄位置,\r\n";
                str += "# BAK_DIR : 存放執行 簽章加密前,原始檔案的備份目錄位置\r\n";
                str += "# recvCN  : 收件方交易伙伴憑證的 CN\r\n";
                str += "# NODE    : 收件方會員帳號\r\n";
                str += "# AddSend 可以設多組\r\n";

                // Each AddSend entry gets at most one prompt, for the first failing check in this
                // order: recipient CN, IN_DIR, OUT_DIR, BAK_DIR. "No" aborts the save and restores
                // the old file. "Yes" drops only this entry.
                for (int i = 0; i < sendList.size(); i++)
                {
                    SecuritySet set = (SecuritySet) sendList.get(i);

                    String thisSet = "AddSend=";

                    thisSet += set.getInputDir();
                    thisSet += ",";
                    thisSet += set.getOutDir();
                    thisSet += ",";
                    thisSet += set.getBakDir();
                    thisSet += ",";
                    thisSet += set.getCertCN();
                    thisSet += ",";
                    thisSet += set.node;
                    thisSet += "\r\n";

                    // Unlike the receive side, there is no null test here, so a null CN throws.
                    // The catch below then aborts and restores.
                    if (set.getCertCN().length() == 0)
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定收件方交易伙伴憑證").toString());

                        // In every prompt below, anything other than YES_OPTION aborts the save,
                        // including closing the dialog.
                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定收件方交易伙伴憑證, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getInputDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getOutDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getBakDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定簽章加密前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }

                    // someError marks the current entry as skipped and is cleared here. The next
                    // entry starts clean, and only entries that pass every check reach the file.
                    if (someError)
                    {
                        someError = false;
                    }
                    else
                    {
                        str += thisSet;
                    }
                }

                // someError is cleared inside the loop after each skipped entry, so the loop
                // always ends with it false.
                if (someError)
                {
                    break JJJ;
                }

                // The header and all accepted AddSend lines are written in one call, only after
                // every dialog has been answered.
                str += "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // The header lists four fields, but each AddRecv line carries five.
                str = "# AddRecv=IN_DIR,OUT_DIR,BAK_DIR,sendCN\r\n";
                str += "# IN_DIR  : 執行 解密驗章前,檔案所存放的目錄位置\r\n";
                str += "# OUT_DIR : 執行 解密驗章後,檔案所存放的目錄位置\r\n";
                str += "# BAK_DIR : 存放執行 解密驗章前,原始檔案的備份目錄位置\r\n";
                str += "# sendCN  : 送件方交易伙伴憑證的 CN\r\n";
                str += "# NODE    : 送件方會員帳號\r\n";
                str += "# AddRecv 可以設多組\r\n";

                // The receive side gets the same per-entry checks and skip-or-abort prompts as
                // AddSend. Here the CN is also tested for null.
                for (int i = 0; i < recvList.size(); i++)
                {
                    SecuritySet set = (SecuritySet) recvList.get(i);

                    String thisSet = "AddRecv=";

                    thisSet += set.getInputDir();
                    thisSet += ",";
                    thisSet += set.getOutDir();
                    thisSet += ",";
                    thisSet += set.getBakDir();
                    thisSet += ",";
                    thisSet += set.getCertCN();
                    thisSet += ",";
                    // Each AddRecv line gets node as a fifth field, just like AddSend. For
                    // example: "AddRecv=IN,OUT,BAK,CN,NODE".
                    thisSet += set.node;
                    thisSet += "\r\n";

                    if ((set.getCertCN() == null) || (set.getCertCN().length() == 0))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定送件方憑證CN").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定送件方憑證CN, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getInputDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章前, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getOutDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章後, 檔案所存放的目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }
                    else if (!checkFolderExists(set.getBakDir()))
                    {
                        someError = true;

                        logger.debug(new StringBuffer().append(func).append("尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在").toString());

                        int ret = JOptionPane.showConfirmDialog(getJContentPane(), "尚未設定解密驗章前, 原始檔案的備份目錄位置 或 目錄不存在, 是否略過這個設定值, 並繼續儲存其他內容?\n是(Yes) = 略過這個設定值繼續存檔\n否(No) = 放棄存檔, 還原檔案原來設定", "儲存設定", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        if (ret != JOptionPane.YES_OPTION)
                        {
                            logger.debug(new StringBuffer().append(func).append("按 NO : 放棄所有設定, 重新讀取設定檔").toString());

                            break JJJ;
                        }
                        else
                        {
                            logger.debug(new StringBuffer().append(func).append("按 YES : 略過這個設定值繼續存檔").toString());
                        }
                    }

                    if (someError)
                    {
                        someError = false;
                    }
                    else
                    {
                        str += thisSet;
                    }
                }

                if (someError)
                {
                    break JJJ;
                }

                str += "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CRLFolder=DIR\r\n";
                // The CRL directory is written exactly as typed. Unlike the send and receive
                // folders, it is not checked for existence.
                str += "# DIR : 存放憑證廢止清單(CRL)下載後, 檔案存放目錄位置(唯一), 副檔名為 CRL\r\n";
                str += "CRLFolder=";
                str += edCRLPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CdpUrl=URL\r\n";
                str += "# URL : 憑證廢止清單(CRL)下載點\r\n";
                str += "CdpUrl=";
                str += edCdpURL.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CRLDownloadSchedual=TIME1,TIME2,...\r\n";
                str += "# TIME : CRL 下載時機, 時間為 24 小時制, 指定當天幾點幾分執行下載, 可設定多次, 並以 , 作為區隔, 設定值如果錯誤, 則不下載該次設定, 其餘不受影響\r\n";
                str += "CRLDownloadSchedual=";

                // Schedule items are joined with ", ", so "02:00" and "14:30" become
                // "CRLDownloadSchedual=02:00, 14:30". An empty list leaves the value blank.
                for (int i = 0; i < cbCrlDownloadSchedual.getItemCount(); i++)
                {
                    String thisDown = (String) cbCrlDownloadSchedual.getItemAt(i);

                    if (i > 0)
                    {
                        str += ", ";
                    }

                    str += thisDown;
                }

                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# PartnerFolder=DIR\r\n";
                str += "# DIR : 存放交易伙伴憑證之(加密)憑證檔, 存放目錄位置(唯一), 副檔名為 CER\r\n";
                str += "PartnerFolder=";
                str += edPartnerPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# UCAFolder=DIR\r\n";
                str += "# DIR : 存放 CA 憑證鏈檔(不含 EE 憑證), 存放目錄位置(唯一), 副檔名為 P7B\r\n";
                str += "UCAFolder=";
                str += edP7bPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# RARule=RULE\r\n";
                str += "# RULE : 憑證過濾條件, \r\n";
                str += "# S_ 開頭為 憑證主旨內容, 包括 S_C(國別), S_O(組織) 及 S_OU(部門)\r\n";
                str += "# I_ 開頭為 憑證發行者(CA)內容, 包括 I_C(國別), I_O(組織), I_OU(部門) 及 I_CN(CA用戶名稱)\r\n";
                str += "RARule=";
                str += edRaRule.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                // The 5-second minimum and 300-second default are only stated in the written
                // comment. The field text is saved without checks.
                str = "# SleepTime=SECs\r\n";
                str += "# SECs : 執行完成 簽章加密 及 解密驗章 之後, 暫停作業時間, 單位秒, 最小 5 秒, 預設 300 秒\r\n";
                str += "SleepTime=";
                str += edSleepTime.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# LogFilePath=DIR\r\n";
                str += "# DIR : 存放執行過程之處理記錄, 可用於追蹤問題, 排除錯誤\r\n";
                str += "LogFilePath=";
                str += edLogPath.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# CardCertCN=CN\r\n";
                str += "# CN : 簽章憑證的CN\r\n";
                str += "CardCertCN=";
                str += edOwnerCN.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecSendCommand=EXEC\r\n";
                str += "# EXEC : 處理完成 簽章加密 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 簽章加密檔檔名(含完整路徑)\r\n";
                str += "# 程式執行時, 第一個參數為 NODE(收件方會員帳號), 第二個參數為欲傳送檔案之檔名(全路徑)\r\n";
                str += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
                str += "ExecSendCommand=";
                str += edExecSendCommand.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecRecvCommand=EXEC\r\n";
                str += "# EXEC : 處理完成 解密驗章 後, 所執行的外部執行檔(含完整路徑), 例如 : C:\\PostFile.exe, 其參數為 解密驗章檔檔名(含完整路徑)\r\n";
                str += "# 當此外部執行檔不存在時, 僅在 LOG 中顯示未執行, 檔案本身不再進行處置\r\n";
                str += "ExecRecvCommand=";
                str += edExecRecvCommand.getText();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ExecMode=MODE\r\n";
                str += "# MODE : 0 = 正式環境, 對應下載 ExecMode0Url\r\n";
                str += "# MODE : 1 = 測式環境, 對應下載 ExecMode1Url\r\n";
                str += "# MODE : 2 = 自選環境, 對應下載 ExecMode2Url\r\n";
                str += "ExecMode=";
                // getSelectedIndex is -1 when nothing is selected, and that -1 is written as the
                // mode.
                str += cbExecMode.getSelectedIndex();
                str += "\r\n\r\n";
                fos.write(str.getBytes());
            }
            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }
            
            try
            {
                // The three URL lines are always written, whatever mode is selected.
                str = "# ExecMode?Url=URL\r\n";
                str += "# 共 3 組, ExecMode0Url, ExecMode1Url 及 ExecMode2Url\r\n";
                str += "# URL : P7B 檔的 URL, 可為 http://... 或 https://... 或 file:///...\r\n";
                str += "ExecMode0Url=";
                // String concatenation writes a null field as the text "null". Mode URLs that were
                // never set come back as that text.
                str += strMode0Url;
                str += "\r\n";
                str += "ExecMode1Url=";
                str += strMode1Url;
                str += "\r\n";
                str += "ExecMode2Url=";
                // 選自行輸入時, 按存檔的值取輸入框的值
                if (cbExecMode.getSelectedIndex() == 2)
                {
                    str += edJcicP7bUrl.getText();
                }
                else
                {
                    // Outside mode 2, the stored value is written unchanged, so edits left in the
                    // input box are not saved.
                    str += strMode2Url;
                }
                str += "\r\n\r\n\r\n";
                fos.write(str.getBytes());
            }
            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            try
            {
                str = "# ;開頭的內容為內部用途, 請勿任意變更\r\n";
                fos.write(str.getBytes());

                // Entries are written verbatim, one per CRLF line, after the fixed warning
                // comment. A non-String entry makes the cast throw, which aborts the save.
                for (int i = 0; i < internalList.size(); i++)
                {
                    str = (String) internalList.get(i);
                    str += "\r\n";
                    fos.write(str.getBytes());
                }

                str = "\r\n";
                fos.write(str.getBytes());
            }

            catch (Exception e)
            {
                logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 寫入失敗").toString());
                break JJJ;
            }

            // done is set only after the last section is written. Any exception thrown by getText,
            // a cast or write before this line is caught per section and aborts the whole save.
            done = true;

            // The success dialog comes before close. FileOutputStream writes are unbuffered, so
            // every byte has already been handed to the OS by now.
            JOptionPane.showMessageDialog(getJContentPane(), new StringBuffer("設定檔(").append(iniFileName).append(") : 已存檔成功!").toString());

            logger.debug(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 已經存檔成功").toString());
        }
        }

        // fos is still null when the INI was missing, the rename failed or the open failed. The
        // NullPointerException from close is then swallowed by the empty catch, as is any real
        // close error.
        try
        {
            fos.close();
        }

        catch (Exception e)
        {
        }

        // Restore only runs when the backup exists. The partial new file is deleted first because
        // File.renameTo onto an existing file fails on some platforms.
        if (!done)
        {
            File iniFile1 = new File(iniFileName);
            File bakFile = new File(iniBakFileName);
            if (bakFile.exists())
            {
                if (iniFile1.exists())
                {
                    iniFile1.delete();
                }

                logger.error(new StringBuffer().append(func).append("將 INI 備份檔 : ").append(iniBakFileName).append(" 還原為 ").append(iniFileName).toString());
                
                if (!bakFile.renameTo(new File(iniFileName)))
                {
                    logger.error(new StringBuffer().append(func).append("INI 檔 : ").append(iniFileName).append(" 還原失敗").toString());
                }
            }
        }

        return done;
    }
}
