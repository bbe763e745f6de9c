/*
 * Runs a background service that, while a smart card is logged in, polls configured input folders
 * and hands each ready file to a pooled send or receive task, and keeps the certificate and
 * revocation tables those tasks check against. The constructor opens a daily log file from the ini
 * file's LogFilePath line, parses the whole ini through onReloadProperty and starts a
 * SocketService on the configured port; main then starts this thread, whose run loop scans only
 * while the config is loaded, the service is not paused and cardStateIndex is 1. rootCertsList and
 * caCertsList are keyed by subject key identifier, crlList maps a CRL key to its revoked serials,
 * and partnerCerts holds accepted encryption certificates. Card calls go through one of two lib
 * instances chosen by bUseTwoPin, and onCardService retries a failed signature once after logging
 * in again. The static flags onService, servicePause and serviceRunning let exit, pause and cont
 * steer the loop from other threads.
 */
package com.welnotix.service;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.DERBitString;
import bc138.asn1.x509.CertificateList;
import bc138.asn1.x509.TBSCertList;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.asn1.x509.X509Extensions;
import bc138.asn1.x509.X509Name;
import bc138.crypto.CryptoMethod;
import bc138.jce.X509CertificateObject;

import com.meltavel.rao.AntiCheckMarxClass;
import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;
import com.meltavel.rao.PropUtil;
import com.welnotix.pkcs11.intf.jni.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JCICSecurityService2 extends Thread implements JCICSecurityServiceIntf {

	/**
	 * Prefix that each method copies into its local func string, so every log line names the
	 * method that wrote it.
	 */
	static final String className = JCICSecurityService2.class.getSimpleName();
	/**
	 * Logged once when run starts, so each log file shows which build produced it.
	 */
	final String versionInfo = "2.2.1.241009";
	/**
	 * Resolved against workingPath and read twice: the constructor scans it only for LogFilePath,
	 * and onReloadProperty parses every line.
	 */
	String defaultIniFile = "JCICSecurityV2.ini";
	/**
	 * Second-resolution format. onCardService declares a local sdf with milliseconds that hides
	 * this field inside that method.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Shared by all instances and by the static log helpers below; the constructor attaches the
	 * daily file appender to it.
	 */
	static Logger logger = Logger.getLogger(JCICSecurityService2.class);

	@Override
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Each log line gets a millisecond timestamp, the level padded to five characters and the
	 * thread name, which tells the pooled task threads apart.
	 */
	PatternLayout patternLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] - %m%n");
	/**
	 * Stays null when appender setup in the constructor throws; in that case no file appender is
	 * added.
	 */
	DailyRollingFileAppender fileAppender = null;

	/**
	 * Set once from PropUtil.getExecDir in the constructor; the ini file and the default LOG
	 * folder are resolved from it.
	 */
	String workingPath = null;
	@Override
	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * Static, so they are shared by every instance. run creates them lazily with sizes taken from
	 * threadsPerInbound and threadsPerOutbound, and exit shuts them down.
	 */
	static ExecutorService sendPool = null;
	static ExecutorService recvPool = null;

	/**
	 * Default port. A ;ServicePort line replaces it, and because onReloadProperty runs before
	 * SocketService is built, the ini value is the one used.
	 */
	int socketPort = 15000;

	/**
	 * Order matters: the log appender is set up first so later messages reach the file, then the
	 * config is loaded, and the socket service is started last with the port the config may have
	 * changed.
	 */
	public JCICSecurityService2(String[] args) {

		String func = className + " - JCICSecurityServiceV2() ";

		workingPath = PropUtil.getExecDir().getAbsolutePath();

		String propertyFileName = takeFileName(workingPath, defaultIniFile);

		//
		// define LOG file first!!
		//
		FileReader fr = null;
		BufferedReader brLog = null;
		String logFile = null;
		String logPath = null;
		// Reads the ini only as far as the first line that starts with LogFilePath; the rest of
		// the file is parsed later by onReloadProperty. When no such line exists, buffer ends as
		// null.
		try {
			fr = new FileReader(propertyFileName);
			brLog = new BufferedReader(fr);
			// enabled is never cleared, so readLine runs on every pass and the loop ends at the
			// matching line or at end of file.
			boolean enabled = true;
			String buffer = null;
			while (true) {

				if (enabled) {
					buffer = brLog.readLine();
				}

				if (buffer == null) {
					break;
				}

				// This is a prefix match on the raw, untrimmed line, so a line indented with
				// spaces is missed here even though onReloadProperty accepts it.
				if (buffer.startsWith("LogFilePath")) {
					break;
				}
			}

			if (buffer != null) {

				// The value is whatever follows the first '=', trimmed; for example "LogFilePath =
				// D:\Logs" gives "D:\Logs". An '=' in the first column (index 0) is ignored and
				// the default path is used.
				int index = buffer.indexOf("=");
				if (index > 0) {
					logPath = buffer.substring(index + 1).trim();
				}

			}

			// Fallback path: with a working folder of C:\svc the log becomes
			// C:\svc\LOG\JCICSecurity.Service.LOG.
			if (logPath == null || logPath.length() == 0) {
				logFile = takeFileName(workingPath, "LOG" + File.separator + "JCICSecurity.Service.LOG");
			} else {
				logFile = takeFileName(logPath, "JCICSecurity.Service.LOG");
			}

			// CR and LF are removed from the path before it is handed to the appender.
			logFile = logFile.replaceAll("\r","");
			logFile = logFile.replaceAll("\n","");

			// The date pattern makes the appender roll the file at each midnight and name the
			// rolled copy with a '.yyyy-MM-dd' suffix.
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile, "'.'yyyy-MM-dd");

			logger.addAppender(fileAppender);

		} catch (Exception eE) {
			logErr(func + "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}

		logDeb(func + "start constructor");
		if (args != null) {

			for (int i = 0; i < args.length; i++) {

				logDeb(func + "PARAM[" + i + "] : " + args[i]);
			}

		}

		try {

			// onReloadProperty also sets propertyLoaded itself. The catch below keeps the
			// constructor going, so the socket service still starts even when the config fails; in
			// that case run stays idle.
			propertyLoaded = onReloadProperty();

		} catch (Exception eE) {

			logErr(func + "onReloadProperty - Ecception." + eE.toString());
		}

		logDeb(func + "Port: " + socketPort);
		// If a non-numeric ;ServicePort throws out of onReloadProperty, the catch above swallows
		// it, propertyLoaded stays false and socketPort keeps its earlier value.
		socketService = new SocketService(this, socketPort);
		socketService.start();
	}

	/**
	 * Joins a folder and a name and adds a separator only when the folder lacks one; for example
	 * ("C:\a", "b") and ("C:\a\", "b") both give "C:\a\b". With an empty name it returns the
	 * folder with a trailing separator.
	 */
	private String takeFileName(String path, String name) {

		String ret = path;
		if (!ret.endsWith(File.separator)) {

			ret = ret + File.separator;

		}

		ret = ret + name;

		return ret;
	}

	/**
	 * Canonicalizes both paths, so ".." segments and links are resolved, and returns true only
	 * when the file's immediate parent is the folder itself. For example, folder D:\crl with name
	 * D:\crl\..\x.CRL resolves to parent D:\ and is rejected, and a file in a subfolder is
	 * rejected too. Any exception gives false.
	 */
	private boolean isFileInFolder(String folder, String fileName) {

		try {

			File base = new File(takeFileName(folder, "")).getCanonicalFile();
			File parent = new File(fileName).getCanonicalFile().getParentFile();
			return base.equals(parent);

		} catch (Exception eE) {

			return false;
		}
	}

	/**
	 * True after a successful login; onLoadIcCard logs the old session out first when this is set.
	 */
	private boolean icCardReady = false;

	/**
	 * Card state read by run and onQueryIcCardReady: 0 means not logged in, 1 means ready for
	 * signing and decryption, and 2 means a failed signature could not be recovered by logging in
	 * again.
	 */
	int cardStateIndex = 0;

	/**
	 * Passed to SetTokenType and SelectCert on every login and re-login.
	 */
	int cardTokenType = 2;
	int cardType = 1;
	/**
	 * Base64 of the certificate selected at login. The retry in onCardService compares the
	 * re-selected certificate against it to make sure the same card is present.
	 */
	String cardCertB64 = "";

	/**
	 * bUseTwoPin picks which instance is used: cardlib runs Login with both PINs, and the cardlib2
	 * path has no Login call.
	 */
	lib cardlib = new lib();
	lib cardlib2 = new lib();

	/**
	 * Kept after a successful login so that onCardService can log in again with them when a
	 * signature fails.
	 */
	String currentC7Pin = null;
	String currentC9Pin = null;

	/**
	 * Parsed card certificate; it stays null until a login parses one. showIcCardStatus and
	 * getSignerCertX509 read it.
	 */
	X509CertificateStructure cardCertStru = null;

	@Override
	public X509CertificateStructure getSignerCertX509() {

		return cardCertStru;
	}

	/**
	 * Returns 1 on success, -2 when the card's CN does not match CardCertCN or the certificate
	 * cannot be parsed, and -1 when any card step before that returns nonzero. The steps run in a
	 * fixed chain (token type, card status, card type, login, select certificate, read
	 * certificate), and each one runs only if the previous step returned 0.
	 */
	@Override
	public int onLoadIcCard(String c7Pin, String c9Pin) {

		String func = className + " - onLoadIcCard() ";

		int ret = -1;

		// Drops any previous session so that every call starts from a fresh login. The state goes
		// back to 0 so run stops scanning while the login is in progress.
		if (icCardReady) {

			cardlib.Logout();
			icCardReady = false;
			cardStateIndex = 0;

		}

		int cardRet = -1;
		
		if (bUseTwoPin) {

			
			cardRet = cardlib.SetTokenType(cardTokenType);
			logDeb(func + "SetTokenType = " + cardRet);

			if (cardRet == 0) {

				cardRet = cardlib.GetCardStatus();
				logDeb(func + "GetCardStatus = " + cardRet);

				if (cardRet == 0) {

					// Only logged in this branch: Login on the next line overwrites cardRet, so
					// the card type result does not gate anything here.
					cardRet = cardlib.GetCardType();
					logDeb(func + "GetCardType = " + cardRet);

					cardRet = cardlib.Login(c7Pin, c9Pin);
					logDeb(func + "Card Login =" + cardRet);
					logDeb(func + "GetErrorMsg = " + cardlib.GetErrorMsg());

					if (cardRet == 0) {

						cardRet = cardlib.SelectCert(cardType);
						logDeb(func + "SelectCert = " + cardRet);

						if (cardRet == 0) {

							cardCertB64 = cardlib.GetSelectedCertB64();
							logDeb(func + "IC 卡憑證 : " + cardCertB64);

							//
							// 取得晶片卡 CN, 與服務設定之 CardCertCN 比對，不同則報錯
							//
							String loginCN = "";

							try {

								// A parse failure clears cardCertCN, which forces the -2 result
								// below. The configured CN then stays empty until the next config
								// reload.
								cardCertStru = CryptoMethod.getX509Cert(cardCertB64.getBytes());

							} catch (Exception eE) {

								cardCertCN = "";
								logErr(func + "發生Exception", eE);
							}

							// onReloadProperty does not succeed without CardCertCN, so an empty
							// value here normally means the certificate could not be parsed.
							if (cardCertCN.length() > 0) {

								logDeb(func + "IC 卡憑證 CN : " + cardCertCN);

								loginCN = CryptoMethod.getX509CN(cardCertStru);
								// Exact, case-sensitive comparison. On a mismatch the card is
								// logged out and cardStateIndex stays 0, so run keeps waiting.
								if (loginCN.compareTo(cardCertCN) != 0) {

									cardlib.Logout();
									logErr(func + "IC 卡憑證 CN(" + loginCN + ") " + "與 服務指定 簽章憑證的CN(" + cardCertCN + ") 不符, 服務無法啟動");
									ret = -2;

								} else {

									// Success: state 1 lets run start scanning, and the PINs are
									// kept for the re-login retry in onCardService.
									icCardReady = true;
									ret = 1;
									cardStateIndex = 1;
									currentC7Pin = c7Pin;
									currentC9Pin = c9Pin;
								}

							} else {

								ret = -2;
								cardStateIndex = 0;
							}

						}

					}

				}
			}
			
		} else {

			// Single-PIN path: the same chain as above without a Login call. Here the card type
			// result does gate SelectCert.
			cardRet = cardlib2.SetTokenType(cardTokenType);
			logDeb(func + "SetTokenType = " + cardRet);

			if (cardRet == 0) {

				cardRet = cardlib2.GetCardStatus();
				logDeb(func + "GetCardStatus = " + cardRet);

				if (cardRet == 0) {

					cardRet = cardlib2.GetCardType();
					logDeb(func + "GetCardType = " + cardRet);

					logDeb(func + "Card Login =" + cardRet);
					logDeb(func + "GetErrorMsg = " + cardlib.GetErrorMsg());

					// cardRet still holds the GetCardType result at this point.
					if (cardRet == 0) {

						cardRet = cardlib2.SelectCert(cardType);
						logDeb(func + "SelectCert = " + cardRet);

						if (cardRet == 0) {

							cardCertB64 = cardlib2.GetSelectedCertB64();
							logDeb(func + "IC 卡憑證 : " + cardCertB64);

							//
							// 取得晶片卡 CN, 與服務設定之 CardCertCN 比對，不同則報錯
							//
							String loginCN = "";

							try {

								cardCertStru = CryptoMethod.getX509Cert(cardCertB64.getBytes());

							} catch (Exception eE) {

								cardCertCN = "";
								logErr(func + "發生Exception", eE);
							}

							if (cardCertCN.length() > 0) {

								logDeb(func + "IC 卡憑證 CN : " + cardCertCN);

								loginCN = CryptoMethod.getX509CN(cardCertStru);
								if (loginCN.compareTo(cardCertCN) != 0) {

									cardlib2.Logout();
									logErr(func + "IC 卡憑證 CN(" + loginCN + ") " + "與 服務指定 簽章憑證的CN(" + cardCertCN + ") 不符, 服務無法啟動");
									ret = -2;

								} else {

									// The c7Pin and c9Pin arguments are stored on success in this
									// branch too, even though no Login call uses them here.
									icCardReady = true;
									ret = 1;
									cardStateIndex = 1;
									currentC7Pin = c7Pin;
									currentC9Pin = c9Pin;
								}

							} else {

								ret = -2;
								cardStateIndex = 0;
							}

						}

					}

				}
			}
			
		}

		return ret;
	}

	/**
	 * Reads the message from whichever lib instance the current PIN mode uses.
	 */
	@Override
	public String getIcCardErrorMsg() {
		
		if (bUseTwoPin) {
			return cardlib.GetErrorMsg();
		} else {
			return cardlib2.GetErrorMsg();
		}
	}

	/**
	 * Only state 1 counts as ready; both 0 (not logged in) and 2 (lost) return false.
	 */
	@Override
	public boolean onQueryIcCardReady() {

		if (cardStateIndex == 1) {

			return true;

		}

		return false;
	}

	/**
	 * synchronized, so tasks from both pools take turns using the single card session. When doSign
	 * is true it runs SignHash(hashed) and then GetPKCS1Data; otherwise it runs
	 * Decrypt3DESKey(bytes, certSN) and then Get3DESKey. It returns null when the card is not in
	 * state 1, when an operation fails, or on an exception.
	 */
	@Override
	public synchronized byte[] onCardService(boolean doSign, byte[] hashed, byte[] bytes, byte[] certSN) {

		String func = className + " - onCardService() ";
		byte[] ret = null;

		int cardRet = 0;

		if (cardStateIndex == 1) {

			Calendar tStart = Calendar.getInstance();
			// A local format with milliseconds hides the field sdf, so the start and stop times
			// logged below show sub-second durations.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss:SSS");

			try {

				if (doSign == true) {

					if (bUseTwoPin) {
						cardRet = cardlib.SignHash(hashed);
					} else {
						cardRet = cardlib2.SignHash(hashed);
					}
					
					logDeb(func + "SignHash() : " + cardRet + "(" + cardlib.GetErrorMsg() + ")");

				} else {

					if (bUseTwoPin) {
						cardRet = cardlib.Decrypt3DESKey(bytes, certSN);
					} else {
						cardRet = cardlib2.Decrypt3DESKey(bytes, certSN);
					}
					
					logDeb(func + "Decrypt3DESKey() : " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

					// A decryption failure with this particular return code also logs a warning
					// that tells the operator to reseat the card and restart the service.
					if (cardRet == 36878) {
						logger.warn(func + "RSA解密失敗, 無法執行解密驗章! 可能是硬體接觸不良導致失敗，請嘗試插拔晶片卡並重新啟動服務! ");
					}
				}

				if (cardRet == 0) {

					if (doSign == true) {

						if (bUseTwoPin) {
							ret = cardlib.GetPKCS1Data();
						} else {
							ret = cardlib2.GetPKCS1Data();
						}
						
						logInf(func + "IC卡完成簽章");

					} else {

						if (bUseTwoPin) {
							ret = cardlib.Get3DESKey();
						} else {
							ret = cardlib2.Get3DESKey();
						}
						
						logInf(func + "IC卡完成解密");
					}

				} else {

					// Decryption failures return null at once; only signing gets the re-login and
					// retry below.
					if (doSign == false) {

						return ret;
					}

					//
					// 簽章失敗時, 重新登入 IC 卡並確認憑證內容相同後再簽章一次.
					//
					boolean done = false;

					// Retry path: log out, repeat the whole login chain with the stored PINs and
					// re-select the certificate. It carries on only if the certificate is
					// byte-for-byte the one captured at login, so a different card inserted
					// meanwhile leaves done false.
					if (bUseTwoPin) {
						
						cardlib.Logout();
						cardRet = cardlib.SetTokenType(cardTokenType);
						logDeb(func + "SetTokenType() = " + cardRet + "(" + cardlib.GetErrorMsg() + ")");

						if (cardRet == 0) {

							cardRet = cardlib.GetCardStatus();
							logDeb(func + "GetCardStatus() = " + cardRet + "(" + cardlib.GetErrorMsg() + ")");

							if (cardRet == 0) {

								cardRet = cardlib.GetCardType();
								logDeb(func + "GetCardType() = " + cardRet + "(" + cardlib.GetErrorMsg() + ")");

								cardRet = cardlib.Login(currentC7Pin, currentC9Pin);
								logDeb(func + "Login() =" + cardRet + "(" + cardlib.GetErrorMsg() + ")");

								if (cardRet == 0) {

									cardRet = cardlib.SelectCert(cardType);
									logDeb(func + "SelectCert() = " + cardRet + "(" + cardlib.GetErrorMsg() + ")");

									if (cardRet == 0) {

										String certB64 = cardlib.GetSelectedCertB64();

										if (cardCertB64.compareTo(certB64) == 0) {

											done = true;
										}

									}

								}

							}
						}
					} else {
						
						// Single-PIN retry: no Login call, and GetCardType's result gates
						// SelectCert.
						cardlib2.Logout();
						cardRet = cardlib2.SetTokenType(cardTokenType);
						logDeb(func + "SetTokenType() = " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

						if (cardRet == 0) {

							cardRet = cardlib2.GetCardStatus();
							logDeb(func + "GetCardStatus() = " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

							if (cardRet == 0) {

								cardRet = cardlib2.GetCardType();
								logDeb(func + "GetCardType() = " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

								logDeb(func + "Login() =" + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

								if (cardRet == 0) {

									cardRet = cardlib2.SelectCert(cardType);
									logDeb(func + "SelectCert() = " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");

									if (cardRet == 0) {

										String certB64 = cardlib2.GetSelectedCertB64();

										if (cardCertB64.compareTo(certB64) == 0) {

											done = true;
										}

									}

								}

							}
						}
					}

					// The card is verified again: restore the ready state and repeat the operation
					// once. If this second attempt fails, ret stays null but the state stays 1.
					if (done) {

						icCardReady = true;
						cardStateIndex = 1;

						if (doSign == true) {

							if (bUseTwoPin) {
								cardRet = cardlib.SignHash(hashed);
								logInf(func + "SignHash() : " + cardRet + "(" + cardlib.GetErrorMsg() + ")");
							} else {
								cardRet = cardlib2.SignHash(hashed);
								logInf(func + "SignHash() : " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");
							}
							

						} else {

							if (bUseTwoPin) {
								cardRet = cardlib.Decrypt3DESKey(bytes, certSN);
								logInf(func + "Decrypt3DESKey() : " + cardRet + "(" + cardlib.GetErrorMsg() + ")");
							} else {
								cardRet = cardlib2.Decrypt3DESKey(bytes, certSN);
								logInf(func + "Decrypt3DESKey() : " + cardRet + "(" + cardlib2.GetErrorMsg() + ")");
							}
						}

						if (cardRet == 0) {

							if (doSign) {

								if (bUseTwoPin) {
									ret = cardlib.GetPKCS1Data();
								} else {
									ret = cardlib2.GetPKCS1Data();
								}
								
							} else {
								
								if (bUseTwoPin) {
									ret = cardlib.Get3DESKey();
								} else {
									ret = cardlib2.Get3DESKey();
								}
							}
						}
					} else {

						// The card could not be re-verified. State 2 stops the run loop from
						// scanning and makes onQueryIcCardReady false until onLoadIcCard succeeds
						// again.
						icCardReady = false;
						cardStateIndex = 2;
						return ret;
					}
				}

				Calendar tStop = Calendar.getInstance();

				if (doSign) {

					logDeb(func + "簽章開始時間 : " + sdf.format(tStart.getTime()));
					logDeb(func + "簽章結束時間 : " + sdf.format(tStop.getTime()));

				} else {

					logDeb(func + "解密開始時間 : " + sdf.format(tStart.getTime()));
					logDeb(func + "解密結束時間 : " + sdf.format(tStop.getTime()));
				}

			} catch (Exception eE) {

				logErr(func + "IC 卡簽章出現 Exception", eE);
			}

		}

		return ret;
	}

	/**
	 * Both tables are keyed by subject key identifier string and hold X509CertificateStructure
	 * values. Lookups elsewhere use a child certificate's authority key identifier to find its
	 * issuer here.
	 */
	Hashtable rootCertsList = new Hashtable();
	Hashtable caCertsList = new Hashtable();

	/**
	 * Returns 0 at once when chain and CRL checks are disabled. Otherwise it finds the issuer by
	 * the certificate's AKI, trying intermediates before roots: 1 means the issuer was found but
	 * the signature failed, and -1 means no issuer or a failed CRL check. A valid signature still
	 * gives -1 when no CRL is loaded for that AKI.
	 */
	@Override
	public int onVerifyCertChainAndCRL(X509CertificateStructure eeCert) {

		String func = className + " - onVerifyCertChainAndCRL() ";
		int ret = -1;

		if (needVerifyCertChainAndCRL == false) {

			return 0;
		}

		String certAKI = CryptoMethod.getX509AuthorityKeyIdentifier(eeCert);
		logDeb(func + "待驗章憑證 CN = " + CryptoMethod.getX509CN(eeCert));
		logDeb(func + "待驗章憑證 序號 = " + CryptoMethod.getX509Serial(eeCert));
		logDeb(func + "待驗章憑證 AKI = " + certAKI);

		if (caCertsList.containsKey(certAKI)) {

			X509CertificateStructure caCert = (X509CertificateStructure) caCertsList.get(certAKI);
			if (CryptoMethod.verifyCert(eeCert, caCert) == true) {

				logInf(func + "憑證鏈驗證成功!");
				ret = 0;

			} else {

				logErr(func + "憑證鏈驗證失敗!");
				ret = 1;

			}

		} else if (rootCertsList.containsKey(certAKI)) {

			X509CertificateStructure caCert = (X509CertificateStructure) rootCertsList.get(certAKI);
			if (CryptoMethod.verifyCert(eeCert, caCert) == true) {

				logDeb(func + "憑證鏈驗證成功!");
				ret = 0;

			} else {

				logErr(func + "憑證鏈驗證失敗!");
				ret = 1;

			}

		} else {

			logErr(func + "憑證鏈驗證失敗, 無此憑證之憑證鏈!");
			ret = -1;

		}

		if (ret == 0) {

			if (crlList.containsKey(certAKI)) {

				// Serial as BigInteger. The CRL lists hold BigIntegers too, so Vector.contains
				// compares by BigInteger.equals.
				BigInteger thisSerial = eeCert.getSerialNumber().getValue();

				Vector crlSerialList = (Vector) crlList.get(certAKI);
				// Guards against a null list stored under this key.
				if (crlSerialList == null) {

					logErr(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
					ret = -1;

				} else if (crlSerialList.contains(thisSerial)) {

					logErr(func + "CRL 驗證失敗, 憑證已廢止!");
					ret = -1;

				} else {

					logInf(func + "CRL 驗證成功, 憑證沒有廢止!");
					ret = 0;

				}

			} else {

				logErr(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
				ret = -1;

			}
		}

		return ret;
	}

	@Override
	public Vector getCertChainDownloadList() {

		return certChainDownloadList;
	}

	/**
	 * Maps a chain file's bare name to its CRC32 as a Long. loadCaCerts fills it at startup, and
	 * storeCertChainByService updates it when a download is saved.
	 */
	Hashtable certChainTable = new Hashtable();

	/**
	 * Parses a downloaded P7B and sorts each certificate into root, intermediate or end-entity.
	 * New intermediates are added once their issuer verifies them, and end-entity certificates go
	 * through validPartnerCert into partnerCerts. The file is written to UCAFolder, with the old
	 * copy moved to BAK, only when no untrusted root is present and at least one new intermediate
	 * was added.
	 */
	@Override
	public void storeCertChainByService(String fileName, byte[] certChainBytes) {

		String func = className + " - storeCertChainByService() ";

		long thisCrc = 0l;
		CRC32 crc = null;
		X509CertificateStructure[] certs = null;

		int storeCertCount = 0;

		// The CRC of the download is recorded in certChainTable only if the file is saved below.
		crc = new CRC32();
		crc.update(certChainBytes);
		if (certChainTable.containsKey(fileName)) {

			thisCrc = ((Long) certChainTable.get(fileName)).longValue();
		}

		try {

			certs = CryptoMethod.getP7bCerts(certChainBytes);

		} catch (Exception eE) {

			logErr(func + "CA 憑證鏈(P7B)檔 : " + fileName + ", 出現 Exception, 無法載入", eE);
			return;
		}

		Vector pendingCaCerts = new Vector();
		Vector pendingEeCerts = new Vector();
		boolean untrustedRoot = false;

		for (int j = 0; j < certs.length; j++) {

			X509CertificateStructure thisCert = certs[j];

			String certSubject = CryptoMethod.getX509Subject(thisCert);
			String certIssuer = CryptoMethod.getX509Issuer(thisCert);
			logDeb(func + "憑證主旨[" + j + "] : " + certSubject);
			logDeb(func + "憑證發行者[" + j + "] : " + certIssuer);

			String certSKI = CryptoMethod
					.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			String certAKI = CryptoMethod
					.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			logDeb(func + "憑證 SKI[" + j + "] : " + certSKI);
			logDeb(func + "憑證 AKI[" + j + "] : " + certAKI);

			// A certificate counts as a root when its subject and issuer strings are equal.
			// Downloaded roots are never added; they are only checked against roots already loaded
			// from UCAFolder.
			if (certSubject.compareTo(certIssuer) == 0) {

				logDeb(func + "憑證[" + j + "] : 這是 ROOT 憑證");

				// 下載的 ROOT 憑證只接受 UCAFolder 已信任者
				if (rootCertsList.containsKey(certSKI) == false) {

					logErr(func + "ROOT 憑證 : " + certSubject + ", 不在信任清單, 不予載入");
					untrustedRoot = true;

				}

			} else {

				DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
				// In the X.509 KeyUsage bit string the first byte carries digitalSignature as 0x80
				// down to keyCertSign as 0x04, so this mask tests keyCertSign.
				if ((ku.getBytes()[0] & 0x04) == 0x04) { // KU is Certificate Sign

					logDeb(func + "憑證[" + j + "] : 這是 CA 中繼憑證");

					if (caCertsList.containsKey(certSKI) == false) {

						// Only intermediates with an unknown SKI are queued, so a re-download of
						// known CAs adds nothing and storeCertCount stays 0.
						pendingCaCerts.add(thisCert);

					}

				} else {

					logDeb(func + "憑證[" + j + "] : 這是 EE 憑證");

					pendingEeCerts.add(thisCert);
				}

			}

		}

		// Repeats passes until one pass adds nothing, so the chain can arrive in any order. For
		// example, with [B issued by A, A issued by a trusted root], walking backward first adds A
		// at index 1 and then B at index 0 in the same pass.
		boolean caAdded = true;
		while (caAdded && pendingCaCerts.size() > 0) {

			caAdded = false;
			// Walking backward means remove(j) shifts only entries that were already visited.
			for (int j = pendingCaCerts.size() - 1; j >= 0; j--) {

				X509CertificateStructure thisCert = (X509CertificateStructure) pendingCaCerts.get(j);
				String certSKI = CryptoMethod
						.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
				String certAKI = CryptoMethod
						.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());

				X509CertificateStructure issuerCert = null;
				if (caCertsList.containsKey(certAKI)) {

					issuerCert = (X509CertificateStructure) caCertsList.get(certAKI);

				} else if (rootCertsList.containsKey(certAKI)) {

					issuerCert = (X509CertificateStructure) rootCertsList.get(certAKI);
				}

				if (issuerCert != null && CryptoMethod.verifyCert(thisCert, issuerCert)) {

					// A duplicate SKI within the same file is removed from the queue but counted
					// once.
					if (caCertsList.containsKey(certSKI) == false) {

						caCertsList.put(certSKI, thisCert);
						++storeCertCount;
					}

					pendingCaCerts.remove(j);
					caAdded = true;
				}
			}
		}

		// Intermediates still queued here had no known issuer or failed verification.
		for (int j = 0; j < pendingCaCerts.size(); j++) {

			X509CertificateStructure thisCert = (X509CertificateStructure) pendingCaCerts.get(j);
			logErr(func + "CA 中繼憑證 : " + CryptoMethod.getX509Subject(thisCert) + ", 驗章失敗, 不予載入");
		}

		// End-entity handling runs before the untrusted-root and duplicate checks below, so its
		// result does not depend on them.
		for (int j = 0; j < pendingEeCerts.size(); j++) {

			X509CertificateStructure thisCert = (X509CertificateStructure) pendingEeCerts.get(j);
			X509CertSet thisSet = new X509CertSet(thisCert);

			// The date check is skipped when ;DiscardDateTimeValidation is TRUE.
			if (validPartnerCert(thisSet, !discardDateTimeValidation)) {

				storeAndReloadPartnerCert(thisSet, true);

			} else {

				logErr(func + "EE 憑證 : " + CryptoMethod.getX509Subject(thisCert) + ", 驗章失敗或已經過期, 不予載入");
			}
		}

		if (untrustedRoot) {

			logErr(func + "憑證鏈含有不受信任的 ROOT 憑證, 不予儲存");
			return;
		}

		// Nothing is written when no new intermediate was added, even if partner certificates were
		// added above.
		if (storeCertCount == 0) {

			logInf(func + "憑證鏈內容重覆, 沒有新增憑證鏈");
			return;

		} else {

			if (certChainTable.containsKey(fileName)) {

				certChainTable.remove(fileName);
			}

			certChainTable.put(fileName, crc.getValue());

		}

		// Backups go into a BAK folder inside UCAFolder.
		String certChainBakFolder = takeFileName(ucaFolder, "BAK");
		Fao bakFolder = new Fao(certChainBakFolder);
		try {
			if (!bakFolder.exists()) {
				bakFolder.mkdir();
			}
		} catch (Exception eE) {

			logger.error(eE);

		}

		Calendar now = Calendar.getInstance();

		String certChainFileName = takeFileName(ucaFolder, fileName);
		// The download's file name is checked after the backup folder is made; a name that
		// resolves outside UCAFolder, or into a subfolder, is not written.
		if (isFileInFolder(ucaFolder, certChainFileName) == false) {

			logErr(func + "CA 憑證鏈檔名不正確 : " + fileName + ", 不予儲存");
			return;
		}
		Fao certChainFile = new Fao(certChainFileName);

		SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmmss");
		// The backup name is the original name plus "." and a yyyyMMddHHmmss timestamp, so
		// repeated saves keep separate copies.
		String certChainBakFileName = certChainBakFolder + File.separator + fileName + "." + tmp.format(now.getTime());
		Fao certChainBakFile = new Fao(certChainBakFileName);

		try {
			if (certChainFile.exists()) {

				// The old file is moved aside before the new bytes are written; the result of
				// renameTo is not checked.
				certChainFile.renameTo(certChainBakFile);
			}
		} catch (Exception eE) {

			logger.error(eE);

		}

		Fosao fos = null;
		try {

			fos = new Fosao(certChainFileName);
			fos.write(certChainBytes);

			logInf(func + "儲存由 CA 下載之憑證鏈檔 : " + certChainFileName + ", 已經備份成功");

		} catch (Exception eE) {

			logErr(func + "儲存由 CA 下載之憑證鏈檔 : " + certChainFileName + ", 出現 Exception", eE);

		} finally {

			// If the Fosao constructor threw, fos is null; close then throws, and the catch below
			// logs it.
			try {
				fos.close();
			} catch (Exception eE) {

				logger.error(eE);
			}
		}
	}

	/**
	 * Reads every non-directory file in the folder as a P7B and records its CRC under the bare
	 * name. Self-issued certificates go into rootCertsList and keyCertSign certificates into
	 * caCertsList, and the first certificate with a given SKI is kept. Other certificates are
	 * ignored, and no signatures are checked here; validCaCerts does that next.
	 */
	protected void loadCaCerts(String path) {

		String func = className + " - loadCaCerts() ";

		Fao folder = null;
		String[] files = null;
		X509CertificateStructure[] certs = null;

		folder = new Fao(path);
		try {

			if (!folder.exists()) {

				logErr(func + "CA 憑證鏈存放目錄不存在");
				return;
			}

			if (!folder.isDirectory()) {

				logErr(func + "CA 憑證鏈存放路徑不是目錄型態");
				return;
			}

			boolean enabled = true;
			if (enabled) {

				files = folder.list();
			}

			long thisCrc = 0l;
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

				thisCrc = crc.getValue();

				// Keyed by the bare name, not the full path, so it matches the fileName later
				// passed to storeCertChainByService.
				certChainTable.put(files[i], thisCrc);

				try {

					certs = CryptoMethod.getP7bCerts(fileBytes);

				} catch (Exception eE) {

					logErr(func + "CA 憑證鏈(P7B)檔 : " + fileName + ", 出現 Exception, 無法載入", eE);
					// A file that is not a valid P7B is skipped, but its CRC was already recorded
					// above.
					continue;
				}

				logDeb(func + "CA 憑證鏈(P7B)檔案[" + i + "] : " + fileName + ", 共有 " + certs.length + " 張憑證");
				for (int j = 0; j < certs.length; j++) {

					X509CertificateStructure thisCert = certs[j];

					String certSubject = CryptoMethod.getX509Subject(thisCert);
					String certIssuer = CryptoMethod.getX509Issuer(thisCert);
					logDeb(func + "憑證主旨[" + j + "] : " + certSubject);
					logDeb(func + "憑證發行者[" + j + "] : " + certIssuer);

					String certSKI = CryptoMethod
							.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
					String certAKI = CryptoMethod
							.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
					logDeb(func + "憑證 SKI[" + j + "] : " + certSKI);
					logDeb(func + "憑證 AKI[" + j + "] : " + certAKI);

					if (certSubject.compareTo(certIssuer) == 0) {

						logDeb(func + "憑證[" + j + "] : 這是 ROOT 憑證");

						if (rootCertsList.containsKey(certSKI) == false) {

							rootCertsList.put(certSKI, thisCert);
						}

					} else {

						//
						// 不載入 EE 憑證
						//
						DERBitString ku = CryptoMethod.getX509KeyUsage(thisCert);
						if ((ku.getBytes()[0] & 0x04) == 0x04) { // KU is Certificate Sign

							logDeb(func + "憑證[" + j + "] : 這是 CA 中繼憑證");

							if (caCertsList.containsKey(certSKI) == false) {

								caCertsList.put(certSKI, thisCert);
							}

						}

					}

				}

			}

		} catch (Exception eE) {

			logger.error(eE);

		}

		return;
	}

	/**
	 * Checks each loaded intermediate against its issuer, found by AKI among intermediates first
	 * and then roots. It removes an intermediate that has no issuer, fails signature verification,
	 * or is outside its validity period at the current time. onReloadProperty requires at least
	 * one intermediate to survive this check.
	 */
	protected void validCaCerts() {

		String func = className + " - validCaCerts() ";

		Enumeration elms = caCertsList.elements();

		X509CertificateStructure thisCert = null;
		X509CertificateStructure caCert = null;
		String certSKI = "";
		String certAKI = "";

		X509CertificateObject x509 = null;

		int index = 0;

		boolean done = true;
		while (elms.hasMoreElements()) {

			++index;
			caCert = null;

			thisCert = (X509CertificateStructure) elms.nextElement();
			certSKI = CryptoMethod.getExtensionsSubjectKeyIdentifier(thisCert.getTBSCertificate().getExtensions());
			certAKI = CryptoMethod.getExtensionsAuthorityKeyIdentifier(thisCert.getTBSCertificate().getExtensions());

			logDeb(func + "中繼憑證[" + index + "] SKI : " + certSKI);
			logDeb(func + "中繼憑證[" + index + "] AKI : " + certAKI);

			if (caCertsList.containsKey(certAKI)) {

				logDeb(func + "中繼憑證[" + index + "] 有相對應的中繼憑證 !!!");
				caCert = (X509CertificateStructure) caCertsList.get(certAKI);

			} else if (rootCertsList.containsKey(certAKI)) {

				logDeb(func + "中繼憑證[" + index + "] 有相對應的 ROOT 憑證 !!!");
				caCert = (X509CertificateStructure) rootCertsList.get(certAKI);

			} else if (rootCertsList.containsKey(certAKI) == false) {

				logErr(func + "中繼憑證[" + index + "] 沒有相對應的 ROOT 憑證, 已經從清單移除");
				caCertsList.remove(certSKI);
				continue;
			}

			done = CryptoMethod.verifyCert(thisCert, caCert);
			if (done == false) {

				logErr(func + "中繼憑證[" + index + "] : 驗章失敗, 已經從清單移除");
				caCertsList.remove(certSKI);
				continue;
			}

			logDeb(func + "中繼憑證[" + index + "] 驗章成功 !!!");

			x509 = null;
			try {

				// Re-encoded into an X509CertificateObject so that checkValidity can test the
				// validity period against the current time.
				x509 = X509CertificateObject.getInstance(thisCert.getEncoded());

				SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmmss");
				logDeb(func + "中繼憑證[" + index + "] : NotBefore = " + tmp.format(x509.getNotBefore()));
				logDeb(func + "中繼憑證[" + index + "] : NotAfter = " + tmp.format(x509.getNotAfter()));

				x509.checkValidity();
				logDeb(func + "中繼憑證[" + index + "] 效期正確 !!!");

			} catch (CertificateExpiredException eExp) {

				logErr(func + "中繼憑證[" + index + "] : 憑證過期, 已經從清單移除");
				caCertsList.remove(certSKI);

				continue;

			} catch (CertificateNotYetValidException eExp) {

				logErr(func + "中繼憑證[" + index + "] : 憑證未生效, 已經從清單移除");
				caCertsList.remove(certSKI);

				continue;

			} catch (Exception eExp) {

				logErr(func + "中繼憑證[" + index + "] : 驗證效期, 出現 Exception, 已經從清單移除", eExp);
				caCertsList.remove(certSKI);

				continue;
			}

		}

	}

	/**
	 * Full paths collected by scanPartnerFolder while the config is parsed. onReloadProperty
	 * replaces the Vector before parsing, because the PartnerFolder line triggers the scan
	 * immediately.
	 */
	Vector partnerFileNames = null;

	/**
	 * Adds the full path of every folder entry, directories included; loadPartnerCerts skips
	 * directories later. Each PartnerFolder line in the ini appends its own entries.
	 */
	protected void scanPartnerFolder(String path) {

		String func = className + " - scanPartnerFolder() ";
		Fao folder = null;
		String[] files = null;

		folder = new Fao(path);

		try {

			if (!folder.exists()) {

				logErr(func + "交易伙伴路徑不存在");
				return;
			}

			if (!folder.isDirectory()) {

				logErr(func + "交易伙伴路徑不是目錄型態");
				return;
			}

			boolean enabled = true;
			if (enabled) {

				files = folder.list();
			}

			for (int i = 0; i < files.length; i++) {

				String fileName = takeFileName(path, files[i]);
				partnerFileNames.add(fileName);
			}

		} catch (Exception eE) {

			logger.error(eE);

		}

		return;

	}

	/**
	 * Not cleared by onReloadProperty; reloads merge new files into it using the duplicate rules
	 * in loadPartnerCerts.
	 */
	Vector partnerCerts = new Vector();

	@Override
	public Vector getPartnerCerts() {

		return this.partnerCerts;
	}

	/**
	 * Each file must parse as a single X.509 certificate, pass validPartnerCert, and have
	 * keyEncipherment (0x20) or dataEncipherment (0x10) set in its first KeyUsage byte. Files that
	 * fail any check are logged and skipped.
	 */
	protected void loadPartnerCerts() {

		String func = className + " - loadPartnerCerts() ";

		String fileName = "";
		X509CertificateStructure x509 = null;
		X509CertSet x509Set = null;

		String x509CN = "";
		String x509Serial = "";
		String x509NotAfter = "";
		String x509AKI = "";

		for (int i = 0; i < partnerFileNames.size(); i++) {

			fileName = (String) partnerFileNames.get(i);
			logDeb(func + "載入憑證檔名 : " + fileName);

			Fao thisFile = new Fao(fileName);
			if (thisFile.isDirectory()) {

				continue;
			}

			byte[] fileBytes = CryptoMethod.localFileRead(fileName);

			try {

				x509 = CryptoMethod.getX509Cert(fileBytes);
				x509Set = new X509CertSet(x509);

			} catch (Exception eE) {

				logErr(func + "檔名 : " + fileName + " - 不是 X509 憑證類型!");
				continue;
			}

			if (validPartnerCert(x509Set, !discardDateTimeValidation) == false) {

				logErr(func + "檔名 : " + fileName + " - 驗章失敗或已經過期, 不加入簽章加密作業!");
				continue;
			}

			DERBitString ku = x509Set.getKeyUsage();

			boolean keyMatch = false;

			// 0x20 keyEncipherment
			// 0x10 dataEncipherment
			if ((ku.getBytes()[0] & 0x20) == 0x20) { // KU is Key Encipherment

				keyMatch = true;

			} else if ((ku.getBytes()[0] & 0x10) == 0x10) { // KU is Data Encipherment

				keyMatch = true;
			}

			if (keyMatch == false) {

				logErr(func + "檔名 : " + fileName + " - 金鑰用途不正確(KU=0x" + Integer.toHexString(ku.getBytes()[0] & 0xff)
						+ "), 必需為解密憑證(dataEncipherment 或 keyEncipherment), 不可為簽章憑證");
				continue;

			}

			boolean needAdd = true;

			x509CN = x509Set.getCN();
			x509AKI = x509Set.getAKI();
			x509Serial = x509Set.getSerial();

			x509NotAfter = x509Set.getNotAfter();

			// An existing entry with the same AKI (ignoring case) and the same CN blocks the new
			// file. The exceptions: with an equal serial the search stops and the file is skipped,
			// and when the existing notAfter string sorts lower, the old entry is removed and the
			// new one is added.
			for (int index = 0; index < this.partnerCerts.size(); index++) {

				X509CertSet thisSet = (X509CertSet) partnerCerts.get(index);

				String thisAKI = thisSet.getAKI();
				if (thisAKI.compareToIgnoreCase(x509AKI) == 0) {

					logDeb(func + "憑證 AKI 相同, 屬於同一個 UCA 發行的憑證");
					String thisCN = thisSet.getCN();
					if (thisCN.compareTo(x509CN) == 0) {

						needAdd = false;

						String thisSerial = thisSet.getSerial();
						if (thisSerial.compareTo(x509Serial) == 0) {

							logDeb(func + "憑證CN : " + x509CN + " 相同, 序號 : " + x509Serial + " 相同, 不需載入");

							break;
						}

						String thisNotAfter = thisSet.getNotAfter();
						// If the existing certificate's notAfter is not earlier, the loop goes on
						// with needAdd false, so a later match can still replace it.
						if (thisNotAfter.compareTo(x509NotAfter) < 0) {

							logDeb(func + "憑證CN重覆, 同一個 UCA 更新後的新憑證, 序號 : " + x509Serial + ", 舊憑證已移除");
							partnerCerts.remove(thisSet);
							needAdd = true;

							break;
						}
					}

				}

			}

			if (needAdd == false) {

				continue;

			}

			logInf(func + "檔名 : " + fileName + " - 符合憑證過濾條件及金鑰, 已經載入");
			this.partnerCerts.add(x509Set);

		}

	}

	/**
	 * Requires the issuer to be a loaded intermediate (roots are not consulted here), a valid
	 * signature, an optional validity check, and a serial not revoked under the certificate's AKI.
	 * Unlike onVerifyCertChainAndCRL, a missing CRL for that AKI counts as a pass here.
	 */
	protected boolean validPartnerCert(X509CertSet thisSet, boolean checkValidation) {

		String func = className + " - validPartnerCert() ";

		boolean ret = false;

		X509CertificateStructure caCert = null;
		String certSKI = "";
		String certAKI = "";

		X509CertificateObject x509 = null;

		boolean done = true;

		certSKI = thisSet.getSKI();

		certAKI = thisSet.getAKI();

		logDeb(func + "憑證 SKI : " + certSKI);
		logDeb(func + "憑證 AKI : " + certAKI);

		if (caCertsList.containsKey(certAKI)) {

			caCert = (X509CertificateStructure) caCertsList.get(certAKI);
			logDeb(func + "憑證有相對應的中繼憑證 !!!");

			done = CryptoMethod.verifyCert(thisSet.getX509(), caCert);
			if (done == false) {

				logErr(func + "憑證驗章失敗");
				return ret;
			}
			logDeb(func + "憑證驗章成功 !!!");

		} else {

			logErr(func + "憑證沒有相對應的中繼憑證, 無法驗章, 憑證驗章失敗!!!");
			return ret;
		}

		if (checkValidation) {

			x509 = null;

			// Every catch below returns at once, so the later check on notValid is reached only
			// when checkValidity passed.
			boolean notValid = false;

			try {

				x509 = X509CertificateObject.getInstance(thisSet.getEncoded());

				SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmmss");
				logDeb(func + "憑證 : NotBefore = " + tmp.format(x509.getNotBefore()));
				logDeb(func + "憑證 : NotAfter = " + tmp.format(x509.getNotAfter()));

				x509.checkValidity();
				logInf(func + "憑證效期正確 !!!");

			} catch (CertificateExpiredException eExp) {

				logErr(func + "憑證 : 憑證過期");
				notValid = true;
				return ret;

			} catch (CertificateNotYetValidException eExp) {

				logErr(func + "憑證 : 憑證未生效");
				notValid = true;
				return ret;

			} catch (Exception eExp) {

				logErr(func + "憑證 : 驗證效期, 出現 Exception", eExp);
				notValid = true;
				return ret;
			}

			if (notValid) {

				return ret;
			}

		} else {
			logDeb(func + "不驗證憑證效期 !!!");
		}

		// No CRL is loaded for this issuer, so the certificate is accepted without a revocation
		// check.
		if (this.crlList.containsKey(certAKI) == false) {

			ret = true;
			return ret;
		}

		Vector crlSerialList = (Vector) crlList.get(certAKI);
		if (crlSerialList.contains(thisSet.getSerialInt())) {

			logErr(func + "憑證(" + thisSet.getSerial() + ") : 已廢止");
			return ret;
		}

		ret = true;
		return ret;
	}

	//
	// Section for storeAndReloadPartnerCert : begin
	//
	public void storeAndReloadPartnerCert(X509CertSet x509Set, boolean storeFile) {

		// Adds a certificate to partnerCerts unless an entry with the same AKI and CN already has
		// a notAfter at least as late, and when storeFile is true also writes it to PartnerFolder
		// as CN_serial.cer. The AKI comparison here is case-sensitive, unlike the one in
		// loadPartnerCerts.
		String func = className + " - storeAndReloadPartnerCert() ";

		String certCN = "";
		String certAKI = "";
		String certSerial = "";
		String certAfter = "";

		if (x509Set == null) {

			return;
		}

		certCN = x509Set.getCN();
		certAKI = x509Set.getAKI();

		certSerial = x509Set.getSerial();
		certAfter = x509Set.getNotAfter();

		X509CertSet thisSet = null;
		X509CertSet oldSet = null;
		String thisAKI = "";

		// The first entry matching both AKI and CN decides the outcome: a later certificate
		// replaces it, and otherwise the method returns without adding or writing anything.
		for (int i = 0; i < partnerCerts.size(); i++) {

			thisSet = (X509CertSet) partnerCerts.get(i);

			thisAKI = thisSet.getAKI();
			if (thisAKI.compareTo(certAKI) != 0) {

				continue;
			}

			String thisCN = thisSet.getCN();
			if (thisCN.compareTo(certCN) != 0) {

				continue;
			}

			String thisAfter = thisSet.getNotAfter();
			// notAfter values are compared as strings, which follows date order only while both
			// use the same fixed-width format.
			if (certAfter.compareTo(thisAfter) > 0) {

				logDeb(func + "原憑證 CN : " + certCN + ", 序號(" + thisSet.getSerial() + "), 已經更新為 " + certSerial);
				oldSet = thisSet;

				break;
			}

			logDeb(func + "憑證 CN : " + certCN + ", 已有相同或較新的憑證(" + thisSet.getSerial() + "), 不需載入");
			return;
		}

		if (oldSet != null) {

			partnerCerts.remove(oldSet);
		}

		// The in-memory list is updated before the file-name check below, so a rejected name still
		// leaves the certificate loaded.
		partnerCerts.add(x509Set);

		if (storeFile) {

			// isFileInFolder rejects a CN that contains path parts resolving outside PartnerFolder
			// or into a subfolder of it.
			String certFileName = takeFileName(partnerFolder, certCN + "_" + certSerial + ".cer");
			if (isFileInFolder(partnerFolder, certFileName) == false) {

				logErr(func + "憑證檔名不正確 : " + certFileName + ", 不予儲存");
				return;
			}
			Fao certFile = new Fao(certFileName);

			try {
				if (certFile.exists()) {

					// Any existing file of the same name is deleted first so that the write starts
					// from an empty file.
					certFile.delete();
				}
			} catch (Exception eE) {

				logger.error(eE);

			}

			Fosao fos = null;
			try {

				fos = new Fosao(certFileName);
				fos.write(x509Set.getEncoded());

				logDeb(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName + ", 已經儲存成功");

			} catch (Exception eE) {

				logErr(func + "儲存憑證鏈索取下載之憑證檔 : " + certFileName + ", 出現 Exception", eE);

			} finally {

				try {
					fos.close();
				} catch (Exception eE) {

					logger.error(eE);
				}
			}

		}

		logInf(func + "憑證 CN : " + certCN + ", 透過憑證鏈索取更新, 已存檔及載入");
		return;
	}
	//
	// Section for storeAndReloadPartnerCert : end
	//

	//
	// CRL
	//
	Hashtable crlList = new Hashtable();

	/**
	 * Returns the stored Vector itself, not a copy, or null when no CRL is loaded under that key.
	 */
	public Vector getRevokeSerialList(String crlAKI) {

		Vector ret = null;

		if (crlList.containsKey(crlAKI) == true) {

			ret = (Vector) crlList.get(crlAKI);

		}

		return ret;
	}

	/**
	 * Hex CRC32 strings of CRL data that passed signature verification. It is only added to in
	 * this class and is used to skip identical downloads.
	 */
	Vector certCrlTable = new Vector();

	/**
	 * Passes each file to storeAndReloadCRL with backupFile false, so nothing is rewritten at
	 * startup. It has to run after loadCaCerts because each CRL signature is checked against the
	 * CA tables.
	 */
	protected void loadCRLList(String path) {
		String func = className + " - loadCRLList() ";

		Fao folder = null;
		String[] files = null;
		CertificateList crl = null;

		X509Name issuerName = null;

		folder = new Fao(path);
		try {

			if (!folder.exists()) {

				logErr(func + "憑證廢止清單(CRL)路徑不存在");
				return;

			}

			if (!folder.isDirectory()) {

				logErr(func + "憑證廢止清單(CRL)路徑不是目錄型態");
				return;

			}

			boolean enabled = true;
			if (enabled) {

				files = folder.list();

			}

			for (int i = 0; i < files.length; i++) {

				String fileName = takeFileName(path, files[i]);
				Fao thisFile = new Fao(fileName);
				if (thisFile.isDirectory()) {

					continue;

				}

				byte[] fileBytes = CryptoMethod.localFileRead(fileName);
				storeAndReloadCRL(fileBytes, false);
			}

		} catch (Exception eE) {

			logger.error(eE);

		}

		return;
	}

	/**
	 * Skips data whose CRC was seen before, then parses the CRL. It keys the CRL by its AKI
	 * extension, or by its issuer CN when there is none, and verifies it with the issuer found
	 * under that key. It then replaces the crlList entry with the revoked serials and, when
	 * backupFile is true, writes CRLFolder/<key>.CRL after moving any old copy to
	 * BAK/<key>.CRL.<timestamp>.
	 */
	@Override
	public void storeAndReloadCRL(byte[] crlData, boolean backupFile) {

		String func = className + " - storeAndReloadCRL() ";

		Calendar now = Calendar.getInstance();
		if (crlData == null) {

			return;
		}

		CRC32 crc = new CRC32();
		crc.update(crlData);

		BigInteger bi = BigInteger.valueOf(crc.getValue());
		// Hex without zero padding, so the width varies; for example a CRC of 255 becomes "ff".
		String strCrc = bi.toString(16);
		if (certCrlTable.contains(strCrc)) {

			logInf(func + "CRL 相同, 不作處理");

			return;
		}

		logDeb(func + "由 CA 下載之內容 length : " + crlData.length);

		ASN1InputStream ais = new ASN1InputStream(crlData);

		CertificateList crl2 = null;
		X509Name issuerName2 = null;
		Vector v2 = null;
		String issuerCN = "";
		String crlAKI = "";

		Vector crlSerialList = new Vector();

		boolean enabled = true;

		boolean crlFalure = false;

		try {

			if (enabled) {

				crl2 = new CertificateList((ASN1Sequence) ais.readObject());
			}

			issuerName2 = crl2.getIssuer();

			v2 = issuerName2.getValues(X509Name.CN);

			// The first CN value of the issuer. An issuer with no CN makes elementAt throw, and
			// the catch below skips the CRL.
			issuerCN = (String) v2.elementAt(0);
			issuerCN = AntiCheckMarxClass.AntiCheckMarxString(issuerCN);

			logDeb(func + "憑證廢止清單(CRL)發行者 CN : " + issuerCN);
			TBSCertList.CRLEntry[] crlCertsEntry = crl2.getTBSCertList().getRevokedCertificates();

			int crlCerts = (crlCertsEntry == null) ? 0 : crlCertsEntry.length;
			logDeb(func + "憑證廢止清單(CRL)發行數量 : " + crlCerts);

			X509Extensions crlExt = crl2.getTBSCertList().getExtensions();

			String keyIdentifier = CryptoMethod.getExtensionsAuthorityKeyIdentifier(crlExt);
			if (keyIdentifier.length() > 0) {

				logDeb(func + "憑證廢止清單(CRL)AuthorityKeyIdentifier : " + keyIdentifier);
				crlAKI = keyIdentifier;

			} else {

				// The CA tables are keyed by SKI, so a CN-based key finds an issuer only if some
				// SKI string equals it; otherwise verification fails and nothing is loaded.
				crlAKI = issuerCN;

			}

			// Intermediates are tried first, then roots; Hashtable.get returns null when the key
			// is absent, and null fails the check below.
			X509CertificateStructure crlIssuer = (X509CertificateStructure) (caCertsList.containsKey(crlAKI) ? caCertsList.get(crlAKI) : rootCertsList.get(crlAKI));
			if (crlIssuer == null || CryptoMethod.verifyCrl(crlData, crlIssuer) == false) {

				logErr(func + "憑證廢止清單(CRL), 註記為 : " + crlAKI + ", 驗章失敗, 不予載入");
				return;
			}

			// The CRC is recorded right after signature verification, before the dates and serials
			// are read. A CRL that throws after this point is still treated as seen, while CRLs
			// that failed verification will be tried again on the next download.
			certCrlTable.add(strCrc);
			logDeb(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + crlAKI + ", 已經載入-" + strCrc);

			Calendar thisUpdate = Calendar.getInstance();
			thisUpdate.setTime(crl2.getThisUpdate().getDate());

			SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmmss");
			logDeb(func + "憑證廢止清單(CRL)有效日期 : " + tmp.format(thisUpdate.getTime()));

			Calendar nextUpdate = Calendar.getInstance();
			nextUpdate.setTime(crl2.getNextUpdate().getDate());
			logDeb(func + "憑證廢止清單(CRL)下次更新 : " + tmp.format(nextUpdate.getTime()));

			long thisHours = 0l;
			long nextHours = 0l;
			// The sign convention comes from CryptoMethod.calculateHours: a negative value for
			// thisUpdate is logged as not yet valid, and a positive value for nextUpdate as
			// expired.
			thisHours = CryptoMethod.calculateHours(thisUpdate, now);
			nextHours = CryptoMethod.calculateHours(nextUpdate, now);

			logDeb(func + "憑證廢止清單(CRL)有效日期距離現在 : " + thisHours + " 小時");
			logDeb(func + "憑證廢止清單(CRL)下次更新距離現在 : " + nextHours + " 小時");
			if (thisHours < 0) {

				logErr(func + "憑證廢止清單(CRL)尚未生效!!");
				crlFalure = true;

			}

			if (nextHours > 0) {

				logErr(func + "憑證廢止清單(CRL)已經過期!!");
				crlFalure = true;

			}

			logDeb(func + "由 CA 下載之憑證廢止清單(CRL), 共計發行筆數 : " + crlCerts);

			for (int i = 0; i < crlCerts; i++) {

				// Serials are stored as BigInteger, which is what the lookups in
				// onVerifyCertChainAndCRL compare against.
				crlSerialList.add(crlCertsEntry[i].getUserCertificate().getValue());
			}

		} catch (Exception eE) {

			logErr(func + "由 CA 下載之憑證廢止清單(CRL) : 出現 Exception, 無法載入", eE);
			return;

		}

		String crlFolderName = crlFolder;
		if (!crlFolderName.endsWith(File.separator)) {

			crlFolderName = crlFolderName + File.separator;

		}

		String bakFolderName = crlFolderName;
		bakFolderName = bakFolderName + "BAK";

		Fao bakFolder = new Fao(bakFolderName);
		try {
			if (!bakFolder.exists()) {
				bakFolder.mkdir();
			}
		} catch (Exception eE) {

			logger.error(eE);

		}

		if (crlList.containsKey(crlAKI)) {

			crlList.remove(crlAKI);
			logDeb(func + "刪除原有 憑證廢止清單(CRL) 註記為 : " + crlAKI + " 的內容");

		}

		// The new list replaces any older CRL under the same key, so only the latest verified CRL
		// per issuer is consulted.
		crlList.put(crlAKI, crlSerialList);
		logInf(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + crlAKI + ", 已經載入成功");

		if (backupFile) {

			String crlFileName = crlFolderName;
			crlFileName = crlFileName + crlAKI;
			crlFileName = crlFileName + ".CRL";

			// The key becomes part of a file name, so a key that resolves outside CRLFolder, or
			// into a subfolder of it, is not written.
			if (isFileInFolder(crlFolder, crlFileName) == false) {

				logErr(func + "憑證廢止清單(CRL)檔名不正確 : " + crlFileName + ", 不予儲存");
				return;
			}

			SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmmss");

			String crlBakFileName = bakFolderName;
			crlBakFileName = crlBakFileName + File.separator;
			crlBakFileName = crlBakFileName + crlAKI;
			crlBakFileName = crlBakFileName + ".CRL.";
			crlBakFileName = crlBakFileName + tmp.format(now.getTime());

			Fao crlFile = new Fao(AntiCheckMarxClass.AntiCheckMarxString(crlFileName));
			try {
				if (crlFile.exists()) {

					Fao bakCrlFile = new Fao(AntiCheckMarxClass.AntiCheckMarxString(crlBakFileName));
					// The old file is moved to BAK with a timestamp before the new bytes are
					// written; a failed rename is only logged, and the write still goes ahead.
					if (crlFile.renameTo(bakCrlFile)) {

						logDeb(func + "原憑證廢止清單(CRL) : " + crlFileName + ", 已經備份成為 : " + crlBakFileName);

					} else {

						logErr(func + "原憑證廢止清單(CRL) : " + crlFileName + ", 備份成 : " + crlBakFileName + " 失敗!");

					}

				}
			} catch (Exception eE) {

				logger.error(eE);

			}

			Fosao fos = null;
			try {

				fos = new Fosao(AntiCheckMarxClass.AntiCheckMarxString(crlFileName));
				if (enabled) {

					fos.write(crlData);

				}
				logDeb(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFileName + ", 已經備份成功");

			} catch (Exception eE) {

				logErr(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFileName + ", 出現 Exception", eE);

			} finally {

				try {
					fos.close();
				} catch (Exception eE) {

					logger.error(eE);
				}
			}
		}
	}

	@Override
	public String getCdpURL() {

		return cdpUrl;
	}

	@Override
	public Vector getCrlDownloadList() {

		return crlDownloadList;
	}

	/**
	 * TaskSend objects submitted to sendPool that have not yet been seen finished. Each scan
	 * prunes finished tasks first, and the remaining count caps new submissions.
	 */
	Vector sendTasks = new Vector();

	int warnSendTaskCount = 0;

	/**
	 * For each AddSend set it lists the input folder and submits a TaskSend for each regular file
	 * that is writable and can be made owner-writable. It stops once running plus new tasks reach
	 * threadsPerInbound. No record of queued file names is kept here; the writability checks are
	 * the only per-file filter in this method.
	 */
	private void scanForSendTask() {

		String func = className + " - scanForSendTask() ";

		int sendCount = this.sendList.size();
		if (sendCount == 0) {

			logDeb(func + "沒有設定 檔案傳送收件方會員 - AddSend");
			return;
		}

		if (sendTasks.size() > 0) {

			// Walking backward keeps remove(i) from shifting entries that have not been checked
			// yet.
			for (int i = sendTasks.size() - 1; i >= 0; i--) {

				TaskSend thisJob = (TaskSend) sendTasks.get(i);
				if (thisJob.isFinished()) {

					sendTasks.remove(i);
				}

			}

		}

		SecuritySet thisSet = null;

		boolean enabled = true;
		String[] sendFiles = null;
		Fao sendFolder = null;

		String sendDirIn = "";
		String sendFileIn = "";

		// Starts from the count of unfinished tasks, so the cap covers work already in flight
		// across all send sets; for example, with threadsPerInbound 2 and one task still running,
		// one new file is taken.
		int sendCounts = sendTasks.size();

		for (int sendIndex = 0; sendIndex < sendCount; sendIndex++) {

			thisSet = (SecuritySet) sendList.get(sendIndex);

			sendDirIn = thisSet.getInputDir();
			sendFolder = new Fao(sendDirIn);
			sendFiles = null;
			try {
				if (enabled) {

					sendFiles = sendFolder.list();

				}
			} catch (Exception eE) {

				logger.error(eE);

			}

			if (sendFiles == null || sendFiles.length == 0) {

				continue;
			}

			logDeb(func + "-----掃描檔案傳送目錄 - 簽章加密");

			for (int i = 0; i < sendFiles.length; i++) {

				if (sendCounts >= this.threadsPerInbound) {

					logDeb(func + "執行中檔案簽章加密數量, 已達指定數量 : " + this.threadsPerInbound);
					break;
				}

				sendFileIn = takeFileName(sendDirIn, sendFiles[i]);
				Fao file = new Fao(sendFileIn);
				if (file.isDirectory()) {

					continue;
				}

				boolean canWrite = false;
				try {

					canWrite = file.canWrite();
					if (canWrite == false) {

						logDeb(func + "檔案(" + sendFileIn + ")目前無法寫入, 暫時先處理其他檔案");
						continue;
					}

					// setWritable(true, true) asks to make the file writable for its owner only; a
					// false result is taken as another program holding the file, so it is left for
					// a later scan.
					if (file.setWritable(true, true) == false) {

						logDeb(func + "檔案(" + sendFileIn + ")目前無法獨佔寫入(可能其他程式讀寫中), 暫時先處理其他檔案");
						continue;
					}
				} catch (Exception eE) {

					logger.error(eE);

				}

				try {

					TaskSend send = new TaskSend(this, thisSet, sendFiles[i]);
					// Each task gets the next index from a counter that starts at 65536.
					send.setThreadIndex(sendPoolIndex++);

					// If execute throws, for example after the pool was shut down, the file is not
					// recorded and is picked up on a later scan.
					sendPool.execute(send);
					sendTasks.add(send);
					logInf(func + "檔案 : " + sendFileIn + " 已加入傳送任務");

					++sendCounts;

				} catch (Exception eE) {

					logger.warn(func + "檔案 : " + sendFileIn + " 尚未備妥, 稍後再執行");
				}
			}

			logDeb(func + "-----完成掃描檔案傳送目錄 - 簽章加密");
		}

		// warnSendTaskCount counts idle scans in a row, so the "no files" message appears on the
		// first two and then stays quiet until a task exists again.
		if (sendCounts > 0) {

			warnSendTaskCount = 0;
			logDeb(func + "-----掃描檔案傳送目錄 - 結束");

		} else {

			++warnSendTaskCount;

			if (warnSendTaskCount < 3) {

				logInf(func + "沒有檔案需要加密簽章!");
			}
		}

		return;
	}

	/**
	 * Receive-side counterpart of sendTasks, pruned and counted the same way against
	 * threadsPerOutbound.
	 */
	Vector recvTasks = new Vector();

	int warnRecvTaskCount = 0;

	/**
	 * Same flow as scanForSendTask for each AddRecv set: it submits a TaskRecv to recvPool for
	 * each ready file until threadsPerOutbound tasks are running.
	 */
	private void scanForRecvTask() {

		String func = className + " - scanForRecvTask() ";

		int recvCount = this.recvList.size();
		if (recvCount == 0) {

			logDeb(func + "沒有設定 檔案接收送件方交易伙伴憑證 CN - AddRecv");
			return;
		}

		if (recvTasks.size() > 0) {

			for (int i = recvTasks.size() - 1; i >= 0; i--) {

				TaskRecv thisJob = (TaskRecv) recvTasks.get(i);
				if (thisJob.isFinished()) {

					recvTasks.remove(i);
				}

			}

		}

		SecuritySet thisSet = null;

		boolean enabled = true;
		String[] recvFiles = null;
		Fao recvFolder = null;

		String recvDirIn = "";
		String recvFileIn = "";

		// The cap includes receive tasks still in flight, across all receive sets.
		int recvCounts = recvTasks.size();

		for (int recvIndex = 0; recvIndex < recvCount; recvIndex++) {

			thisSet = (SecuritySet) recvList.get(recvIndex);

			recvDirIn = thisSet.getInputDir();
			recvFolder = new Fao(recvDirIn);
			recvFiles = null;
			try {
				if (enabled) {

					recvFiles = recvFolder.list();

				}
			} catch (Exception eE) {

				logger.error(eE);

			}

			if (recvFiles == null || recvFiles.length == 0) {

				continue;
			}

			logDeb(func + "-----掃描檔案傳送目錄 - 解密驗章");

			for (int i = 0; i < recvFiles.length; i++) {

				if (recvCounts >= this.threadsPerOutbound) {

					logDeb(func + "執行中檔案解密驗章數量, 已達指定數量 : " + this.threadsPerOutbound);
					break;
				}

				recvFileIn = takeFileName(recvDirIn, recvFiles[i]);
				Fao file = new Fao(recvFileIn);
				if (file.isDirectory()) {

					continue;
				}

				boolean canWrite = false;
				try {

					canWrite = file.canWrite();
					if (canWrite == false) {

						logDeb(func + "檔案(" + recvFileIn + ")目前無法寫入, 暫時先處理其他檔案");
						continue;
					}

					if (file.setWritable(true, true) == false) {

						logDeb(func + "檔案(" + recvFileIn + ")目前無法獨佔寫入(可能其他程式讀寫中), 暫時先處理其他檔案");
						continue;
					}

				} catch (Exception eE) {

					logger.error(eE);

				}

				try {

					TaskRecv recv = new TaskRecv(this, thisSet, recvFiles[i]);
					recv.setThreadIndex(recvPoolIndex++);

					recvPool.execute(recv);
					recvTasks.add(recv);
					logInf(func + "檔案 : " + recvFileIn + " 已加入接收任務");

					++recvCounts;

				} catch (Exception eE) {

					logger.warn(func + "檔案 : " + recvFileIn + " 尚未備妥, 稍後再執行");
				}
			}

			logDeb(func + "-----完成掃描檔案傳送目錄 - 解密驗章");
		}

		if (recvCounts > 0) {

			warnRecvTaskCount = 0;
			logDeb(func + "-----掃描檔案接收目錄 - 結束");

		} else {

			// As on the send side, the idle message is logged on the first two idle scans in a row
			// only.
			++warnRecvTaskCount;

			if (warnRecvTaskCount < 3) {

				logInf(func + "沒有檔案需要解密驗章!");
			}
		}

		return;
	}

	/**
	 * Static so that the static exit method can reach and stop these services.
	 */
	static SocketService socketService = null;
	/**
	 * Cleared by exit to end the run loop; servicePause is set by pause and cont; serviceRunning
	 * is true while the loop is active, and exit waits on it.
	 */
	static boolean onService = true;
	static boolean servicePause = false;
	static boolean serviceRunning = false;

	/**
	 * Starting values of the per-task index counters used by the scan methods.
	 */
	int sendPoolIndex = 65536;
	int recvPoolIndex = 65536;

	/**
	 * Creates the two pools on first run, then repeats the state check and sleeps for sleepTime
	 * seconds until onService is cleared. With a ;ThreadsPerInbound or ;ThreadsPerOutbound of 0 or
	 * less, newFixedThreadPool throws IllegalArgumentException before the loop starts.
	 */
	@Override
	public void run() {

		String func = className + " - run() ";

		onService = true;

		// The pools are static and sized only once, from whatever thread counts are set when run
		// first starts; later reloads do not resize them.
		if (sendPool == null) {
			sendPool = Executors.newFixedThreadPool(this.threadsPerInbound);
			logDeb(func + "建立簽章加密 ThreadPool, 數量 = " + this.threadsPerInbound);
		}

		if (recvPool == null) {
			recvPool = Executors.newFixedThreadPool(this.threadsPerOutbound);
			logDeb(func + "建立驗章解密 ThreadPool, 數量 = " + this.threadsPerOutbound);
		}

		try {

			logInf(func + "JCICSecurity Service ----- 版本 : " + this.versionInfo);
			logDeb(func + "Java Runtime 可用處理器(AvailableProcessors)的數目 : " + Runtime.getRuntime().availableProcessors());
			logDeb(func + "Java Runtime 虛擬機器中的記憶體總量(TotalMemory) : " + Runtime.getRuntime().totalMemory());
			logDeb(func + "Java Runtime 虛擬機器試圖使用的最大記憶體量(MaxMemory) : " + Runtime.getRuntime().maxMemory());
			logDeb(func + "Java Runtime 虛擬機器中的空閒記憶體量(FreeMemory) : " + Runtime.getRuntime().freeMemory());
			logInf(func + "JCICSecurity Service ----- 開始服務");
			logInf(func + " JAVA 版本 : " + System.getProperty("java.home"));

		} catch (Exception eE) {

			logger.error(eE);

		}

		// A warning is logged on entering state 0 or 2 only while warnCount is below 3, and
		// warnCount resets only in state 1. So repeated drops between 0 and 2 give at most two
		// warnings until the card works again.
		int lastState = -1;

		int warnCount = 0;

		while (onService == true) {

			serviceRunning = true;
			// While paused or without a loaded config, the loop only sleeps; tasks already running
			// carry on in the pools.
			if (servicePause == false && propertyLoaded == true) {

				switch (cardStateIndex) {

				case 0:

					if (lastState != 0) {

						++warnCount;
						if (warnCount < 3) {

							logger.warn(func + "JCICSecurity 服務 - IC 卡尚未登入, 暫時無法作業");
						}

					}

					lastState = 0;

					break;

				case 1:

					warnCount = 0;
					lastState = 1;
					// Send files are scanned before receive files on each pass, and then the card
					// certificate's expiry is reported.
					scanForSendTask();
					scanForRecvTask();

					showIcCardStatus();

					break;

				case 2:

					if (lastState != 2) {

						++warnCount;
						if (warnCount < 3) {

							logger.warn(func + "JCICSecurity 服務 - IC 卡已經中斷, 暫時無法作業, 請由控制台重新啟動服務");
						}

					}

					lastState = 2;

					break;

				}

			}

			try {
				// sleepTime is in seconds. A value of 0 skips the sleep, so the loop spins with no
				// pause.
				if (this.sleepTime > 0) {
					Thread.sleep(this.sleepTime * 1000);
				}
			} catch (Exception eE) {

				logger.error(eE);

			}
		}

		logInf(func + "JCICSecurity Service ----- 停止服務\n");
		serviceRunning = false;
	}

	/**
	 * Gates the run loop. onReloadProperty sets it to that method's result on every call.
	 */
	boolean propertyLoaded = false;

	@Override
	public boolean onQueryPropertyLoaded() {

		return propertyLoaded;
	}

	/**
	 * Skipped when ;DiscardDateTimeValidation is TRUE. Otherwise it warns when the card
	 * certificate expires within 30 days, narrowing to hours, minutes and the last minute, and
	 * logs an error once it has expired. It runs on every loop pass in state 1, so the warnings
	 * repeat each cycle; for example, 10 days left gives "10 天後到期" every cycle.
	 */
	private void showIcCardStatus() {

		String func = className + " - showIcCardStatus() ";

		if (discardDateTimeValidation == true) {

			return;
		}

		Calendar now = Calendar.getInstance();

		logDeb(func + "IC 卡憑證 CN : " + CryptoMethod.getX509CN(cardCertStru) + ", 序號 : 0x"
				+ CryptoMethod.getX509Serial(cardCertStru));

		String notAfter = CryptoMethod.getX509NotAfter(cardCertStru);
		logDeb(func + "IC 卡憑證效期 自 " + CryptoMethod.getX509NotBefore(cardCertStru) + " 到 " + notAfter);

		Calendar certAfter = CryptoMethod.getCertCalendar(notAfter);

		long days = CryptoMethod.calculateDays(now, certAfter);

		String msg = "憑證 CN : " + CryptoMethod.getX509CN(cardCertStru) + ", 憑證效期 自 "
				+ CryptoMethod.getX509NotBefore(cardCertStru) + " 到 " + notAfter;

		if (days > 0) {

			if (days < 30) { // within 30 days

				logger.warn(func + "IC 卡憑證 " + days + " 天後到期, " + msg);
			}

		} else if (days == 0) {

			// A day count of 0 means less than a day is left, so the check narrows to hours, then
			// minutes, then seconds.
			long hours = CryptoMethod.calculateHours(now, certAfter);
			if (hours > 0) {

				logger.warn(func + "IC 卡憑證 " + hours + " 小時後到期, " + msg);

			} else if (hours == 0) {

				long minutes = CryptoMethod.calculateMinutes(now, certAfter);
				if (minutes > 0) {

					logger.warn(func + "IC 卡憑證 " + minutes + " 分鐘後到期, " + msg);

				} else if (minutes == 0) {

					long seconds = CryptoMethod.calculateSeconds(now, certAfter);
					if (seconds >= 0) {

						logger.warn(func + "IC 卡憑證(1分鐘內)即將到期, " + msg);

					} else {

						logErr(func + "IC 卡憑證已經到期, " + msg);
					}

				} else {

					logErr(func + "IC 卡憑證已經到期, " + msg);
				}

			} else {

				logErr(func + "IC 卡憑證已經到期, " + msg);
			}

		} else {

			logErr(func + "IC 卡憑證已經到期, " + msg);
		}
	}

	/**
	 * Filled from the LogFilePath key. If it is still empty after a reload, it falls back to the
	 * working folder's LOG subfolder.
	 */
	String logFilePath = null;
	@Override
	public String getLogFilePath() {

		return logFilePath;
	}

	/**
	 * Default poll interval in seconds. SleepTime replaces it, with negative values clamped to 0
	 * and unparsable ones set to 300.
	 */
	int sleepTime = 5;
	/**
	 * Config fields filled by getPropertyNameValue. The Vectors and folder strings are reset at
	 * the start of each parse, so they reflect only the latest ini.
	 */
	Vector sendList = null;
	Vector recvList = null;
	String crlFolder = "";
	String cdpUrl = "";
	String partnerFolder = "";
	String ucaFolder = "";
	Vector raRuleList = null;

	Vector crlDownloadList = null;
	Vector certChainDownloadList = null;
	static DownloadCrlService crlService = null;
	static DownloadCertChainService certChainService = null;
	String cardCertCN = "";
	String execSendCommand = "";
	String execRecvCommand = "";

	/**
	 * Cap on running tasks per pool and the pool sizes. No range check is made when these are
	 * parsed.
	 */
	int threadsPerInbound = 1;
	int threadsPerOutbound = 1;

	/**
	 * Defaults that apply when the matching ;-prefixed keys are absent. These flags are not reset
	 * between reloads, so a removed key keeps its last value.
	 */
	boolean useHardwareSign = true;
	boolean useHardwareDecrypt = true;
	boolean needVerifyCertChainAndCRL = true;
	boolean discardDateTimeValidation = false;

	/**
	 * Reads the trimmed, non-empty lines that do not start with '#', resets the collected settings
	 * and parses each line in order. It then requires LogFilePath, AddSend, AddRecv, CRLFolder,
	 * CdpUrl, partner files, UCAFolder, RARule and CardCertCN, loads and checks the CA
	 * certificates, partner certificates and CRLs, and starts the download services. Any early
	 * exit jumps to the end of the load block with ret still false.
	 */
	@Override
	public boolean onReloadProperty() {

		String func = className + " - onReloadProperty() ";

		boolean ret = false;

		//
		// 讀取設定檔
		//
		BufferedReader propertyBuffer = null;

		Vector propertyList = new Vector();
		String buffer = null;
		boolean enabled = false;

		logInf(func + "***** 讀取設定檔 BEGIN *****");

		String propertyFileName = takeFileName(workingPath, defaultIniFile);
		logDeb(func + "讀取設定檔 : " + propertyFileName);

		Fao propertyFile = new Fao(propertyFileName);

		load: {

			try {

				if (propertyFile.exists() == false) {

					logErr(func + "設定檔不存在, 服務無法啟動, 請檢查 : " + propertyFileName);
					break load;

				}

				propertyBuffer = new BufferedReader(new FileReader(propertyFile));

				enabled = true;
				while (true) {

					buffer = null;
					if (enabled) {
						buffer = propertyBuffer.readLine();
					}
					if (buffer == null) {

						break;
					}

					buffer = buffer.trim();
					if (buffer.length() <= 0) {

						continue;
					}

					if (buffer.startsWith("#")) {

						continue;
					}

					propertyList.add(buffer);

				}
			} catch (Exception eE) {

				logErr(func + "設定檔讀取失敗, 服務無法啟動", eE);
				break load;
			}

			// The per-load settings are cleared before parsing so that an AddSend or similar line
			// from an earlier load does not linger.
			logFilePath = "";
			sendList = new Vector();
			recvList = new Vector();
			crlFolder = "";
			cdpUrl = "";
			crlDownloadList = new Vector();
			certChainDownloadList = new Vector();

			partnerFileNames = new Vector();
			ucaFolder = "";
			raRuleList = new Vector();

			cardCertCN = "";

			// Lines are parsed in file order: a repeated scalar key keeps its last value, while
			// list keys append.
			for (int i = 0; i < propertyList.size(); i++) {

				String property = (String) propertyList.get(i);
				getPropertyNameValue(property);

			}

			if (logFilePath.length() == 0) {

				logErr(func + "設定檔缺少 LogFilePath, 服務無法啟動");
				break load;
			}

			if (sendList.size() == 0) {

				logErr(func + "設定檔缺少 AddSend, 服務無法啟動");
				break load;
			}

			if (recvList.size() == 0) {

				logErr(func + "設定檔缺少 AddRecv, 服務無法啟動");
				break load;
			}

			if (crlFolder.length() == 0) {

				logErr(func + "設定檔缺少 CRLFolder, 服務無法啟動");
				break load;
			}

			if (cdpUrl.length() == 0) {

				logErr(func + "設定檔缺少 CdpUrl, 服務無法啟動");
				break load;
			}

			// This counts folder entries found by scanPartnerFolder, directories included, not
			// certificates that later load.
			if (partnerFileNames.size() == 0) {

				logErr(func + "設定檔缺少 PartnerFolder 或  沒有交易伙伴憑證檔, 服務無法啟動");
				break load;
			}

			if (ucaFolder.length() == 0) {

				logErr(func + "設定檔缺少 UCAFolder, 服務無法啟動");
				break load;
			}

			if (raRuleList.size() == 0) {

				logErr(func + "設定檔缺少 RARule, 服務無法啟動");
				break load;
			}

			if (cardCertCN.length() == 0) {

				logErr(func + "設定檔缺少 CardCertCN, 服務無法啟動");
				break load;
			}

			// CA certificates must load first: loadPartnerCerts and loadCRLList both verify
			// against caCertsList and rootCertsList.
			loadCaCerts(ucaFolder);
			validCaCerts();

			if (caCertsList.size() == 0) {

				logErr(func + "沒有載入 CA 憑證鏈檔, 服務無法啟動");
				break load;
			}

			loadPartnerCerts();

			loadCRLList(this.crlFolder);

			//
			// 沒有設定 CRLDownloadSchedual 時, 不驗證憑證鏈及 CRL
			//
			logInf(func + "啟動 CRL 下載服務");
			try {

				// An empty CRLDownloadSchedual turns chain and CRL checks off, even when
				// ;VerifyCertChainAndCRL is TRUE.
				if (crlDownloadList.size() == 0) {

					needVerifyCertChainAndCRL = false;

				} else {

					// The schedule entries are sorted as strings.
					Collections.sort(crlDownloadList);

					crlService = new DownloadCrlService(this);
					crlService.start();

				}

			} catch (Exception eE) {

				// When verification is already off, the load still counts as a success, but the
				// break below skips starting the chain download service.
				crlService = null;

				if (needVerifyCertChainAndCRL == false) {

					logger.warn(func + "由於不驗證 CRL, CRL 下載服務錯誤, 將不予理會");
					ret = true;
				}

				logErr(func + "CRL 下載服務, 出現 Exception, 服務無法啟動", eE);
				break load;
			}

			logInf(func + "啟動 憑證鏈 下載服務");
			try {

				logDeb(func + "憑證鏈 下載 URL 數量 : " + certChainDownloadList.size());

				if (certChainDownloadList.size() > 0) {

					certChainService = new DownloadCertChainService(this);
					certChainService.start();

				}

				// ret becomes true only after both services were started or were not needed.
				ret = true;

			} catch (Exception eE) {

				certChainService = null;

				logErr(func + "憑證鏈 下載服務, 出現 Exception, 服務無法啟動", eE);
			}
		}

		logInf(func + "***** 讀取設定檔 END *****\n");

		// This fallback only affects getLogFilePath; the constructor already chose the actual log
		// file from its own scan.
		if (logFilePath == null || logFilePath.length() == 0) {
			logFilePath = workingPath + File.separator + "LOG";
		}

		propertyLoaded = ret;
		return ret;
	}

	@Override
	public String getExecSendCommand() {

		return this.execSendCommand;
	}

	@Override
	public String getExecRecvCommand() {

		return this.execRecvCommand;
	}

	@Override
	public boolean getHardwareSign() {

		return this.useHardwareSign;
	}

	@Override
	public boolean getHardwareDecrypt() {

		return this.useHardwareDecrypt;
	}

	/**
	 * Clamped between 5 and 512 * 1024 when ;FileBufferSize is parsed.
	 */
	int fileBufferSize = 5;
	@Override
	public int getFileBufferSize() {
		return this.fileBufferSize;
	}
	
	boolean enableZip = false;
	@Override
	public boolean getEnableZip() {
		return this.enableZip;
	}
	
	/**
	 * Default true. JCICUseTwoPin changes it only when its value is "true" or "false" (case
	 * ignored); any other value leaves it as it is.
	 */
	private boolean bUseTwoPin = true;

	/**
	 * Splits the line at the first '=' and matches the name case-insensitively; the name is not
	 * trimmed, so "Key =v" yields "Key " and matches nothing. Names that start with ';' include
	 * the semicolon as part of the key.
	 */
	protected void getPropertyNameValue(String buffer) {

		String func = className + " - getPropertyNameValue() ";

		String propertyName = "";
		String propertyValue = "";

		if (buffer == null || buffer.length() == 0) {

			return;
		}

		int index = buffer.indexOf("=");
		if (index < 0) {

			return;
		}

		// The post-increment makes the name end before '=' and the value start just after it.
		propertyName = buffer.substring(0, index++);
		propertyValue = buffer.substring(index).trim();

		// Expects five comma-separated fields: input, output, backup, certificate CN and node; for
		// example "in,out,bak,CN,node". With fewer commas indexOf returns -1, substring throws,
		// and the exception leaves onReloadProperty.
		if (propertyName.compareToIgnoreCase("AddSend") == 0) {

			String temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String certCN = temp.substring(0, index++).trim();
			String node = temp.substring(index).trim();

			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN, node);
			sendList.add(set);

			logDeb(func + "sendList : InDIR =  " + inDir);
			logDeb(func + "sendList : OutDir = " + outDir);
			logDeb(func + "sendList : BakDir = " + bakDir);
			logDeb(func + "sendList : CertCN = " + certCN);
			logDeb(func + "sendList : Node = " + node);

		} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {

			String temp = propertyValue;
			index = temp.indexOf(",");
			String inDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String outDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String bakDir = temp.substring(0, index++).trim();
			temp = temp.substring(index);

			index = temp.indexOf(",");
			String certCN = "";
			String node = "";

			// The node field is optional here: "in,out,bak,CN" sets node to "".
			if (index < 0) {
				certCN = temp.trim();
			} else {

				certCN = temp.substring(0, index++).trim();
				node = temp.substring(index).trim();
			}

			SecuritySet set = new SecuritySet(inDir, outDir, bakDir, certCN, node);
			recvList.add(set);

			logDeb(func + "recvList : InDIR =  " + inDir);
			logDeb(func + "recvList : OutDir = " + outDir);
			logDeb(func + "recvList : BakDir = " + bakDir);
			logDeb(func + "recvList : CertCN = " + certCN);
			if (node.length() > 0) {

				logDeb(func + "recvList : Node = " + node);
			}

		} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {

			crlFolder = propertyValue;

			logDeb(func + "CRLFolder =  " + crlFolder);

		} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {

			cdpUrl = propertyValue;

			logDeb(func + "CdpUrl =  " + cdpUrl);

		} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {

			// Entries are split on commas, and blank entries are dropped.
			String crlSchedual = propertyValue;
			String[] crls = crlSchedual.split(",");

			String thisCRLs = "";
			for (int i = 0; i < crls.length; i++) {

				thisCRLs = crls[i].trim();
				if (thisCRLs.length() > 0) {

					logDeb(func + "thisCRLs[" + i + "] = " + thisCRLs);

					crlDownloadList.add(thisCRLs);
				}

			}

			logDeb(func + "CRLDownloadSchedual =  " + crlSchedual);

		} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {

			partnerFolder = propertyValue;
			scanPartnerFolder(partnerFolder);

			logDeb(func + "PartnerFolder =  " + partnerFolder);

		} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {

			ucaFolder = propertyValue;

			logDeb(func + "UCAFolder =  " + ucaFolder);

		} else if (propertyName.compareToIgnoreCase("RARule") == 0) {

			String raRule = propertyValue;

			// A value wrapped in "//" holds several rules; for example "//a//b//" splits into "",
			// "a" and "b" and adds "a" and "b". A value that starts with "//" but does not end
			// with it is logged and adds nothing, and any other value is taken as a single rule.
			if (raRule.startsWith("//")) {

				if (raRule.endsWith("//")) {
					String[] rules = raRule.split("//");

					String thisRule = "";
					for (int i = 0; i < rules.length; i++) {

						thisRule = rules[i].trim();
						if (thisRule.length() > 0) {

							logDeb(func + "RARule[" + i + "] = " + thisRule);

							raRuleList.add(thisRule);
						}

					}

				} else {

					logErr(func + "RARule 內容不對稱");
				}

			} else {

				raRuleList.add(raRule);
			}

			logDeb(func + "RARule =  " + raRule);

		} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {

			try {

				// Negative values are clamped to 0, which makes run loop without sleeping. An
				// unparsable value sets 300 seconds.
				sleepTime = Integer.parseInt(propertyValue);
				if (sleepTime < 0) {
					sleepTime = 0;
				}

			} catch (Throwable t) {

				logErr(func + "發生Exception", t);

				sleepTime = 300;
			}

			logDeb(func + "SleepTime =  " + sleepTime);

		} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {

			logFilePath = propertyValue;

			logDeb(func + "LogFilePath =  " + logFilePath);

		} else if (propertyName.compareToIgnoreCase("ExecMode0Url") == 0) {

			certChainDownloadList.add(propertyValue);

			logDeb(func + "ExecMode0Url =  " + propertyValue);

		} else if (propertyName.compareToIgnoreCase("ExecMode1Url") == 0) {

			certChainDownloadList.add(propertyValue);

			logDeb(func + "ExecMode1Url =  " + propertyValue);

		} else if (propertyName.compareToIgnoreCase("ExecMode2Url") == 0) {

			certChainDownloadList.add(propertyValue);

			logDeb(func + "ExecMode2Url =  " + propertyValue);

		} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {

			this.execSendCommand = propertyValue;

			logDeb(func + "ExecSendCommand =  " + execSendCommand);

		} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {

			this.execRecvCommand = propertyValue;

			logDeb(func + "ExecRecvCommand =  " + execRecvCommand);

		} else if (propertyName.compareToIgnoreCase("CardCertCN") == 0) {

			cardCertCN = propertyValue;

			logDeb(func + "CardCertCN =  " + cardCertCN);

		} else if (propertyName.compareToIgnoreCase("JCICUseTwoPin") == 0) {

			if (propertyValue.compareToIgnoreCase("true") == 0){
				bUseTwoPin = true;
			}
			else if (propertyValue.compareToIgnoreCase("false") == 0){
				bUseTwoPin = false;
			}

			logDeb(func + "JCICUseTwoPin =  " + propertyValue);

		} else if (propertyName.compareToIgnoreCase(";FileBufferSize") == 0) {

			// For example, 1 becomes 5 and 600000 becomes 524288; an unparsable value gives 5.
			try {

				this.fileBufferSize = Integer.parseInt(propertyValue);
				if (this.fileBufferSize < 5) {

					this.fileBufferSize = 5;
				}
				if (this.fileBufferSize > 512 * 1024) {

					this.fileBufferSize = 512 * 1024;
				}

			} catch (Exception eE) {

				this.fileBufferSize = 5;
				logErr(func + "發生Exception", eE);
			}

			logDeb(func + "FileBufferSize =  " + this.fileBufferSize);

		} else if (propertyName.compareToIgnoreCase(";ServicePort") == 0) {

			// A parse failure here is not caught; it leaves onReloadProperty, and the config stays
			// not loaded.
			this.socketPort = Integer.parseInt(propertyValue);

			logDeb(func + "ServicePort =  " + this.socketPort);

		} else if (propertyName.compareToIgnoreCase(";ThreadsPerInbound") == 0) {

			try {

				this.threadsPerInbound = Integer.parseInt(propertyValue);

			} catch (Exception eE) {

				logErr(func + "發生Exception", eE);
				this.threadsPerInbound = 1;
			}

			logDeb(func + "ThreadsPerInbound =  " + this.threadsPerInbound);

		} else if (propertyName.compareToIgnoreCase(";ThreadsPerOutbound") == 0) {

			try {

				this.threadsPerOutbound = Integer.parseInt(propertyValue);

			} catch (Exception eE) {

				logErr(func + "發生Exception", eE);
				this.threadsPerOutbound = 1;
			}

			logDeb(func + "ThreadsPerOutbound =  " + this.threadsPerOutbound);

		} else if (propertyName.compareToIgnoreCase(";DiscardDateTimeValidation") == 0) {

			// Only "TRUE" (case ignored) turns it on. It skips validity checks on partner
			// certificates and the card expiry report.
			discardDateTimeValidation = false;
			if (propertyValue.compareToIgnoreCase("TRUE") == 0) {

				discardDateTimeValidation = true;
				logDeb(func + "DiscardDateTimeValidation = TRUE" + "(取消驗證IC 卡憑證效期, 即使簽章及加解密憑證已經過期, 仍然繼續執行)");
			}

		} else if (propertyName.compareToIgnoreCase(";HardWareSign") == 0) {

			// Any value other than "FALSE" (case ignored) keeps hardware signing on.
			useHardwareSign = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {

				useHardwareSign = false;
			}

			logDeb(func + "HardWareSign =  " + useHardwareSign);

		} else if (propertyName.compareToIgnoreCase(";HardWareDecrypt") == 0) {

			useHardwareDecrypt = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {

				useHardwareDecrypt = false;
			}

			logDeb(func + "HardWareDecrypt =  " + useHardwareDecrypt);

		} else if (propertyName.compareToIgnoreCase(";VerifyCertChainAndCRL") == 0) {

			// An empty CRLDownloadSchedual later forces this to false, whatever this line says.
			needVerifyCertChainAndCRL = true;
			if (propertyValue.compareToIgnoreCase("FALSE") == 0) {

				needVerifyCertChainAndCRL = false;
			}

			logDeb(func + "VerifyCertChainAndCRL =  " + needVerifyCertChainAndCRL);

		} else if (propertyName.compareToIgnoreCase(";EnableZip") == 0) {

			enableZip = false;
			if (propertyValue.compareToIgnoreCase("TRUE") == 0) {

				enableZip = true;
			}

			logDeb(func + "EnableZip =  " + enableZip);

		}

	}

	/**
	 * Clears onService, then shuts down each pool with shutdownNow, which interrupts running
	 * tasks. Each pool is waited on in 10-second steps, and the method gives up after more than 10
	 * failed waits, which is twelve waits or about two minutes per pool. It then stops the three
	 * helper services, polls every second until the run loop has left, and ends the JVM.
	 */
	public static void exit() {

		String func = className + " - exit() ";

		int tryCount = 0;

		onService = false;

		if (sendPool != null) {

			sendPool.shutdownNow();

			//
			// 每 10 秒檢查一次, 超過次數後視為強制停止
			//
			tryCount = 0;
			while (true) {

				try {
					if (sendPool.awaitTermination(10, TimeUnit.SECONDS) == true) {

						break;
					}
					if (tryCount > 10) {

						logger.warn(func + "檔案傳送排程已經強制停止");
						break;
					}

					logDeb(func + "檔案傳送排程沒有如期停止執行, 等待 10 秒後再進行偵測");

				} catch (Exception eE) {

					logger.error(eE);

				}

				++tryCount;

			}

			logInf(func + "檔案傳送排程已經停止");

		}

		if (recvPool != null) {

			recvPool.shutdownNow();

			tryCount = 0;
			while (true) {

				try {
					if (recvPool.awaitTermination(10, TimeUnit.SECONDS) == true) {

						break;
					}

					if (tryCount > 10) {

						logger.warn(func + "檔案接收排程已經強制停止");
						break;
					}

					logDeb(func + "檔案接收排程沒有如期停止執行, 等待 10 秒後再進行偵測");

				} catch (Exception eE) {

					logErr(func + "發生Exception", eE);

				}

				++tryCount;

			}

			logInf(func + "檔案接收排程已經停止");

		}

		if (socketService != null) {

			socketService.stopAndWaitForService();
		}

		if (crlService != null) {

			crlService.stopAndWaitForService();
		}

		if (certChainService != null) {

			certChainService.stopAndWaitForService();
		}

		// This can wait up to one sleepTime interval, because run checks onService only after its
		// sleep. If run never started, serviceRunning is false and the wait ends at once.
		while (serviceRunning) {

			try {
				sleep(1000);
			} catch (Exception eE) {

				logger.error(eE);

			}
		}

		System.exit(0);
	}

	/**
	 * Only stops new scans; the run loop keeps sleeping and the tasks already in the pools carry
	 * on.
	 */
	public static void pause() {

		String func = className + " - pause() ";

		logInf(func + "JCICSecurity Service 暫停服務中");
		servicePause = true;
	}

	public static void cont() {

		String func = className + " - cont() ";

		logInf(func + "JCICSecurity Service 繼續服務");
		servicePause = false;
	}

	/**
	 * The constructor loads the config and starts the socket service; start() then runs the scan
	 * loop on this thread.
	 */
	public static void main(String[] args) {
		
		System.setProperty("file.encoding", "BIG5");
		
		JCICSecurityService2 service = new JCICSecurityService2(args);
		service.start();
	}
	
	/**
	 * All log helpers remove CR and LF, so a value embedded in a message cannot start a new log
	 * line.
	 */
	private static void logInf(String msg) {
		
		msg = msg.replaceAll("\r","");
		msg = msg.replaceAll("\n","");
		
		logger.info(msg);
	}

	private static void logDeb(String msg) {
	
		msg = msg.replaceAll("\r","");
		msg = msg.replaceAll("\n","");
	
		logger.debug(msg);
	}

	private static void logErr(String msg) {
	
		msg = msg.replaceAll("\r","");
		msg = msg.replaceAll("\n","");
	
		logger.error(msg);
	}
	
	private static void logErr(String msg, Throwable t) {
		
		msg = msg.replaceAll("\r","");
		msg = msg.replaceAll("\n","");
	
		logger.error(msg, t);
	}

}
