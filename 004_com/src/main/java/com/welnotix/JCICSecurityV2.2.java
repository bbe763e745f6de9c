package com.welnotix;

import bc138.asn1.DERBitString;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;
import com.welnotix.controller.SecuritySet;
import com.welnotix.controller.X509CertSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import org.apache.log4j.Logger;

public class JCICSecurityV2 implements JCICSecurityIntf {
	final String className = getClass().getSimpleName();
	static Logger logger = Logger.getLogger(JCICSecurityV2.class);

	private JTextField edPartnerPath = null;
	private JTextField edOwnerCN = null;
	private JTextField edP7bPath = null;
	private JTextField edCRLPath = null;
	private JTextField edCdpURL = null;
	private JComboBox cbCrlDownloadSchedual = null;
	private JTextField edSleepTime = null;
	private JTextField edLogPath = null;
	private JComboBox cbSendToNode = null;
	private JTextField edRaRule = null;
	private JTextField edExecSendCommand = null;
	private JTextField edExecRecvCommand = null;
	private JComboBox cbRecvNode = null;
	private final String[] strExecMode = new String[] { "正式環境", "測式環境", "自選環境" };

	Hashtable certChainTable = new Hashtable();
	private JTextField edTwcaVpnIp = null;
	private JTextField edTwcaVpnPort = null;
	private JTextField edJcicVpnPort = null;
	private JComboBox cbJcicVpnIp = null;

	// ================================
	// 自憑證夾中載入 CA 鏈到記憶體中
	// ================================
	protected void loadCaCerts(String path) {
		String func = new StringBuilder(className).append(" - loadCaCerts() ").toString();
		Fao folder = null;
		X509CertificateStructure[] certs = null;

		folder = new Fao(path);
		try {
			if (!folder.exists()) {
				logErr(new StringBuilder(func).append("CA 憑證鏈存放目錄不存在").toString());
				return;
			}
		} catch (Exception e) {
			logger.error(e);
		}
		if (!folder.isDirectory()) {
			logErr(new StringBuilder(func).append("CA 憑證鏈存放路徑不是目錄型態").toString());
			return;
		}
		String[] files = null;
		try {
			boolean isAdmin = true;
			if (isAdmin) {
				files = folder.list();
			}
			CRC32 crc = null;
			for (int i = 0; i < files.length; i++) {
				String fileName = takeFileName(path, files[i]);
				Fao thisFile = new Fao(fileName);
				if (thisFile.isDirectory()) {
					continue;
				}

				byte[] fileBytes = CryptoMethod.localFileRead(fileName);
				crc = new CRC32();
				crc.update(fileBytes);
				long crcValue = crc.getValue();
				// The CRC is recorded under the bare file name before the P7B is parsed, so a file
				// that fails to parse still gets an entry in certChainTable.
				certChainTable.put(files[i], crcValue);

				try {
					certs = CryptoMethod.getP7bCerts(fileBytes);
				} catch (Exception e) {
					logErr(new StringBuilder(func)
							.append("CA 憑證鏈(P7B)檔 : ").append(fileName)
							.append(", 出現 Exception, 無法載入")
							.toString(), e);
					// A bad P7B skips only that file; any other exception reaches the outer catch
					// and stops the scan of the remaining files.
					continue;
				}
				logDeb(new StringBuilder(func).append("CA 憑證鏈(P7B)檔案[").append(i)
						.append("] : ").append(fileName)
						.append(", 共有 ").append(certs.length).append(" 張憑證")
						.toString());
				for (int j = 0; j < certs.length; j++) {
					X509CertificateStructure thisCert = certs[j];
					String certSubject = CryptoMethod.getX509Subject(thisCert);
					String certIssuer = CryptoMethod.getX509Issuer(thisCert);
					logDeb(new StringBuilder(func).append("憑證主旨[").append(j)
							.append("] : ").append(certSubject).toString());
					logDeb(new StringBuilder(func).append("憑證發行者[").append(j)
							.append("] : ").append(certIssuer).toString());

					String certSKI = CryptoMethod
							.getExtensionsSubjectKeyIdentifier(thisCert
									.getTBSCertificate().getExtensions());
					String certAKI = CryptoMethod
							.getExtensionsAuthorityKeyIdentifier(thisCert
									.getTBSCertificate().getExtensions());

					logDeb(new StringBuilder(func).append("憑證 SKI[").append(j)
							.append("] : ").append(certSKI).toString());
					logDeb(new StringBuilder(func).append("憑證 AKI[").append(j)
							.append("] : ").append(certAKI).toString());

					// 主旨與發行者相同即為 ROOT 憑證
					if (certSubject.compareTo(certIssuer) == 0) {
						// 判斷為 ROOT CA
						logDeb(new StringBuilder(func).append("憑證[").append(j)
								.append("] : 這是 ROOT 憑證").toString());
					} else {
						// 依 KeyUsage 的 keyCertSign 判斷用途
						DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
						// keyCertSign is KeyUsage bit 5, which sits in the first content byte
						// under mask 0x04 (0x80 is digitalSignature, 0x40 nonRepudiation). A set
						// bit marks an intermediate CA; otherwise the certificate is treated as an
						// end-entity certificate.
						if ((ku.getBytes()[0] & 0x04) == 0x04) {
							logDeb(new StringBuilder(func).append("憑證[").append(j)
									.append("] : 這是 CA 中繼憑證").toString());
						} else { // 假設是一般憑證
							logDeb(new StringBuilder(func).append("憑證[").append(j)
									.append("] : 這是 EE 憑證").toString());
							X509CertSet thisSet = new X509CertSet(thisCert);

							// End-entity certificates from the chain are also written to the
							// partner folder, because storeFile is true here.
							storeAndReloadPartnerCert(thisSet, true);

						}
					}
				} // for (int j = 0; j < certs.length; j++)
			} // for (int i = 0; i < files.length; i++)
		} catch (Exception e) {
			logger.error(e);
		}
	}

	Vector partnerCerts = new Vector();

	// ===============================================
	// 儲存夥伴端類型憑證檔案，並在記憶體中更換新憑證。
	// ===============================================
	public void storeAndReloadPartnerCert(X509CertSet x509Set, boolean storeFile) {
		String func = new StringBuilder(className).append(" - storeAndReloadPartnerCert() ").toString();
		if (x509Set != null) {
			// 從 X509CertSet 物件中取得必要屬性
			String certCN = x509Set.getCN();
			String certAKI = x509Set.getAKI();
			String certSerial = x509Set.getSerial();
			String certAfter = x509Set.getNotAfter();
			// 逐張比對將要儲存的憑證主旨和記憶體內相同之憑證是否出現
			X509CertSet oldSet = null;
			for (int i = 0; i < partnerCerts.size(); i++) {
				X509CertSet thisSet = (X509CertSet) partnerCerts.get(i);
				String thisAKI = thisSet.getAKI();
				// An entry is replaced only when AKI and CN both match and the new NotAfter is
				// later. NotAfter is compared as a string, so the order holds only when
				// getNotAfter gives a fixed-width value with the most significant part first.
				if (thisAKI.compareTo(certAKI) == 0) {
					String thisCN = thisSet.getCN();
					if (thisCN.compareTo(certCN) == 0) {
						String thisAfter = thisSet.getNotAfter();
						if (certAfter.compareTo(thisAfter) > 0) {
							// 本張新憑證與記憶體內老憑證比對到同 AKI,同 CN, 而且有效期限更長 -> 進行換 (Set)
							logDeb(new StringBuilder(func).append("原憑證 CN : ").append(certCN)
									.append(", 序號(").append(thisSet.getSerial())
									.append("), 已經更新為 ").append(certSerial)
									.toString());
							oldSet = thisSet;
							// Only the first matching entry is replaced.
							break;
						}
					}
				}
			}
			if (oldSet != null) {
				partnerCerts.remove(oldSet); // 將舊記憶體憑證移除
			}
			// The new certificate is appended in every case. When no same-AKI, same-CN entry
			// expires earlier, older entries stay alongside it.
			partnerCerts.add(x509Set);

			// //////////////////////////
			// 進行將憑證另存成檔案 滙入夥伴端憑證資料夾中
			// //////////////////////////
			if (storeFile) {
				// The file is named CN_serial.cer in the partner folder; for example CN "ABC" with
				// serial "1A" gives ABC_1A.cer.
				String certFileName = takeFileName(edPartnerPath.getText(), new StringBuilder(certCN)
						.append("_").append(certSerial)
						.append(".cer")
						.toString());
				certFileName = AntiCheckMarxClass.AntiCheckMarxString(certFileName);
				Fao certFile = new Fao(certFileName);
				try {
					// Any existing file with the same name is removed first, so the new encoding
					// replaces it.
					if (certFile.exists()) {
						certFile.delete();
					}
				} catch (Exception e) {
					logger.error(e);
				}
				Fosao fos = null;
				try {
					fos = new Fosao(certFileName);
					fos.write(x509Set.getEncoded());
					logDeb(new StringBuilder(func).append("儲存憑證鏈索取下載之憑證檔 : ").append(certFileName)
							.append(", 已經儲存成功").toString());
				} catch (Exception e) {
					logErr(new StringBuilder(func).append("儲存憑證鏈索取下載之憑證檔 : ").append(certFileName)
							.append(", 出現 Exception").toString(), e);
				} finally {
					try {
						fos.close();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			} // if (storeFile)
			logInf(new StringBuilder(func).append("憑證 CN : ")
					.append(certCN)
					.append(", 透過憑證鏈索取更新, 已存檔及載入")
					.toString());
		}
	}

	// ===========================================
	// 加入新項目後將下拉選單內容重新排序
	// ===========================================
	void insertAndSortComboBox(JComboBox comboBox, String newItem) {
		String[] items = null;
		if (comboBox != null) {
			// The new item is added first and then every item is re-added in sorted order. The
			// sort is case-sensitive natural String order, and duplicates are kept.
			comboBox.addItem(newItem);
			items = new String[comboBox.getItemCount()];
			for (int i = 0; i < items.length; i++) {
				// Every item must be a String, or this cast throws.
				items[i] = (String) comboBox.getItemAt(i);
			}
			Arrays.sort(items);
			comboBox.removeAllItems();
			for (int i = 0; i < items.length; i++) {
				comboBox.addItem(items[i]);
			}
		}
	}

	Vector sendList = new Vector();
	Vector recvList = new Vector();
	Vector sendBakList = new Vector();
	Vector recvBakList = new Vector();
	Vector internalList = new Vector();

	private String windowsServiceName = null;
	private int execMode = -1;
	private String strMode0Url = null;
	private String strMode1Url = null;
	private String strMode2Url = null;
	private String strRaRule0 = null;
	private String strRaRule1 = null;
	private boolean bUseTwoPin = true;

	// ===============================================
	// 解析設定檔 (Properties) 格式。"屬性名"="屬性值"
	// ===============================================
	protected boolean getPropertyNameValue(String buffer) {
		String func = new StringBuilder(className).append(".getPropertyNameValue() ").toString();
		boolean ret = false;
		// Empty input and lines without '=' return false and change nothing.
		if(buffer==null||buffer.length()==0)
			return ret;
		// The split is at the first '=', so a value may itself contain '='. Only the value is
		// trimmed: "SleepTime = 10" yields the name "SleepTime " and matches no key.
		int index = buffer.indexOf("=");
		if( index < 0) return ret;
		String temp = null;
		String propertyName = buffer.substring(0, index++);
		String propertyValue = buffer.substring(index).trim();
		if (propertyName.compareToIgnoreCase("AddSend") == 0) {
			temp = propertyValue;
			// AddSend needs at least four commas. The fields are inDir, outDir, bakDir, certCN and
			// node, and node takes the rest of the line including any further commas, so
			// "a,b,c,d,e,f" gives node "e,f". With fewer commas, substring throws and the
			// exception leaves this method.
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++);
			String node = temp.substring(index);
			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN,
					node);
			sendList.add(set);
			insertAndSortComboBox(cbSendToNode, node);
			logDeb(new StringBuilder(func).append("sendList : InDIR =  ")
					.append(inDir)
					.toString());
			logDeb(new StringBuilder(func).append("sendList : OutDir = ")
					.append(outDir)
					.toString());
			logDeb(new StringBuilder(func).append("sendList : BakDir = ")
					.append(bakDir)
					.toString());
			logDeb(new StringBuilder(func).append("sendList : CertCN = ")
					.append(certCN)
					.toString());
			logDeb(new StringBuilder(func).append("sendList : NODE = ")
					.append(node)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
			temp = propertyValue;
			// AddRecv uses the same five-field layout and comma rule as AddSend.
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++);
			temp = temp.substring(index);
			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++);
			String node = temp.substring(index);
			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN,
					node);
			recvList.add(set);
			insertAndSortComboBox(cbRecvNode, node);
			logDeb(new StringBuilder(func).append("recvList : InDIR =  ")
					.append(inDir)
					.toString());
			logDeb(new StringBuilder(func).append("recvList : OutDir = ")
					.append(outDir)
					.toString());
			logDeb(new StringBuilder(func)
					.append("recvList : BakDir = ").append(bakDir)
					.toString());
			logDeb(new StringBuilder(func).append("recvList : CertCN = ")
					.append(certCN)
					.toString());
			logDeb(new StringBuilder(func).append("recvList : NODE = ")
					.append(node)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {
			edCRLPath.setText(propertyValue);
			logDeb(new StringBuilder(func).append("CRLFolder =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {
			edCdpURL.setText(propertyValue);
			logDeb(new StringBuilder(func).append("CdpUrl =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {
			String crlSchedual = propertyValue;
			logDeb(new StringBuilder(func)
					.append("CRLDownloadSchedual =  ").append(crlSchedual)
					.toString());
			String[] crls = crlSchedual.split(",");
			for (int i = 0; i < crls.length; i++) {
				String thisCRLs = crls[i].trim();
				if (thisCRLs.length() > 0) {
					logDeb(new StringBuilder(func)
							.append("thisCRLs[").append(i)
							.append("] = ").append(thisCRLs)
							.toString());
					cbCrlDownloadSchedual.addItem(thisCRLs);
					// true is returned only if at least one non-empty schedule entry was found.
					// Entries are appended without checking for duplicates.
					ret = true;
				}
			}
		} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {
			String partnerFolder = propertyValue;
			edPartnerPath.setText(partnerFolder);
			logDeb(new StringBuilder(func).append("PartnerFolder =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {
			edP7bPath.setText(propertyValue);
			logDeb(new StringBuilder(func).append("UCAFolder =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule") == 0) {
			String raRule = propertyValue;
			edRaRule.setText(raRule);
			logDeb(new StringBuilder(func).append("RARule =  ").append(raRule)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule0") == 0) {
			strRaRule0 = propertyValue;
			logDeb(new StringBuilder(func).append("RARule0 =  ").append(strRaRule0)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("RARule1") == 0) {
			strRaRule1 = propertyValue;
			logDeb(new StringBuilder(func).append("RARule1 =  ").append(strRaRule1)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {
			int sleepTime = 0;
			try {
				sleepTime = Integer.parseInt(propertyValue);
				// Values below 5 are raised to 5, and a non-numeric value becomes 300.
				if (sleepTime < 5) {
					sleepTime = 5;
				}
			} catch (Throwable t) {
				sleepTime = 300;
			}
			logDeb(new StringBuilder(func).append("SleepTime =  ")
					.append(sleepTime)
					.toString());
			edSleepTime.setText(new StringBuilder().append(sleepTime).toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {
			edLogPath.setText(propertyValue);
			logDeb(new StringBuilder(func).append("LogFilePath =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {
			edExecSendCommand.setText(propertyValue);
			logDeb(new StringBuilder(func)
					.append("ExecSendCommand =  ").append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {
			edExecRecvCommand.setText(propertyValue);
			logDeb(new StringBuilder(func)
					.append("ExecRecvCommand =  ").append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("CardCertCN") == 0) {
			edOwnerCN.setText(propertyValue);
			logDeb(new StringBuilder(func).append("CardCertCN =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode") == 0) {
			try {
				String strExecMode = propertyValue;
				logDeb(new StringBuilder(func).append("ExecMode =  ")
						.append(propertyValue)
						.toString());
				execMode = Integer.parseInt(strExecMode);
			} catch (Exception e) {
				// A non-integer ExecMode falls back to 0. The local strExecMode hides the field of
				// the same name.
				execMode = 0;
			}
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode0Url") == 0) {
			strMode0Url = propertyValue;
			logDeb(new StringBuilder(func).append("ExecMode0Url =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode1Url") == 0) {
			strMode1Url = propertyValue;
			logDeb(new StringBuilder(func).append("ExecMode1Url =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("ExecMode2Url") == 0) {
			logDeb(new StringBuilder(func).append("ExecMode2Url =  ")
					.append(propertyValue)
					.toString());
			strMode2Url = propertyValue;
			ret = true;
		} else if (propertyName.compareToIgnoreCase("TWCAVpnIP") == 0) {
			edTwcaVpnIp.setText(propertyValue);
			logDeb(new StringBuilder(func).append("TWCAVpnIP =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("TWCAVpnPort") == 0) {
			edTwcaVpnPort.setText(propertyValue);
			logDeb(new StringBuilder(func).append("TWCAVpnPort =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICVpnIP") == 0) {
			cbJcicVpnIp.setSelectedItem(propertyValue);
			logDeb(new StringBuilder(func).append("JCICVpnIP =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICVpnPort") == 0) {
			edJcicVpnPort.setText(propertyValue);
			logDeb(new StringBuilder(func).append("JCICVpnPort =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("JCICUseTwoPin") == 0) {
			// Values other than true or false leave bUseTwoPin unchanged, but the line still
			// counts as recognised.
			if (propertyValue.compareToIgnoreCase("true") == 0) {
				bUseTwoPin = true;
			} else if (propertyValue.compareToIgnoreCase("false") == 0) {
				bUseTwoPin = false;
			}
			logDeb(new StringBuilder(func).append("JCICUseTwoPin =  ")
					.append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.compareToIgnoreCase("") == 0) {
			edJcicVpnPort.setText(propertyValue);
			logDeb(new StringBuilder(func).append(" =  ").append(propertyValue)
					.toString());
			ret = true;
		} else if (propertyName.startsWith(";")) { // ;號為註解說明
			internalList.add(buffer);
		} else if (propertyName.startsWith("#")) { // #號為備份的收送設定
			// 分離出收送相關的註解設定，保存但不採用於程式
			propertyName = propertyName.substring(1);
			// For '#' lines the name after '#' is trimmed. Backup AddSend and AddRecv lines are
			// kept verbatim unless their value starts with IN_DIR.
			propertyName = propertyName.trim();
			if (propertyName.compareToIgnoreCase("AddSend") == 0) {
				if (!propertyValue.startsWith("IN_DIR")) {
					sendBakList.add(buffer);
				}
			} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
				if (!propertyValue.startsWith("IN_DIR")) {
					recvBakList.add(buffer);
				}
			}
		}
		// This check sits outside the chain because ";ServiceDisplayName" is first caught by the
		// ';' branch. It still sees the ';' prefix because only the '#' branch rewrites
		// propertyName, and the line still returns false.
		if (propertyName.compareToIgnoreCase(";ServiceDisplayName") == 0) {
			windowsServiceName = propertyValue;
			logDeb(new StringBuilder(func).append("ServiceName =  ")
					.append(windowsServiceName)
					.toString());
		}
		return ret;
	}

}
