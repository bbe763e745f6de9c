/*
 * Maps the library's integer return codes to readable messages, mostly in Traditional Chinese with
 * a few in English. Callers return or compare the public int constants, then pass a code to
 * getErrorMessage to get text of the form message(code). The static initializer fills one shared
 * Hashtable once, during class initialization, through the private init helper. After that the
 * table is only read, so lookups need no setup call. A code that is absent from the table still
 * yields a string: a fixed undefined-code text plus the number.
 */
package com.welnotix;

import java.util.Hashtable;

/**
 * Every member is static and all state lives in the single table, so every caller sees the same
 * code-to-message mapping.
 */
public final class ErrorHandle {
  //共用模組
  public static final int RTN_SUCCESS                           = 0;    //成功

  /**
   * Codes 1001 to 1203 report local file trouble in three hundreds: general files (10xx),
   * certificate PFX files (11xx) and property files (12xx). Within each hundred, 01 is the first
   * step (folder creation or not found), 02 is read and 03 is write.
   */
  public static final int RTN_CREATE_FOLDER                     = 1001; //無法建立目錄
  public static final int RTN_FILE_READ                         = 1002; //檔案無法讀取
  public static final int RTN_FILE_WRITE                        = 1003; //檔案無法寫入

  public static final int RTN_PFX_FILE_NOT_FOUND                = 1101; //憑證檔不存在
  public static final int RTN_PFX_FILE_READ                     = 1102; //憑證檔無法讀取
  public static final int RTN_PFX_FILE_WRITE                    = 1103; //憑證檔無法寫入

  public static final int RTN_PROPERTY_FILE_NOT_FOUND           = 1201; //PROPERTY 檔不存在
  public static final int RTN_PROPERTY_FILE_READ                = 1202; //PROPERTY 檔無法讀取
  public static final int RTN_PROPERTY_FILE_WRITE               = 1203; //PROPERTY 檔無法寫入

  //卡片服務
  public static final int RTN_ERROR_NOT_YET_AUTHENTICATE        = 3001; //尚未認證
  /**
   * The 30xx codes track authentication state. A caller that has not authenticated yet is meant to
   * get 3001, and a repeated authentication is meant to get 3005.
   */
  public static final int RTN_ERROR_AUTHENTICATE_IN_DECRYPT     = 3002; //認證失敗
  public static final int RTN_ERROR_AUTHENTICATE_UNTRUST        = 3003; //下單主機不受信任, 認證失敗
  /**
   * This constant has no init call in the static block below, so getErrorMessage(3004) falls to
   * the fallback branch and returns 錯誤碼未定義(3004).
   */
  public static final int RTN_ERROR_AUTHENTICATE_IDENTIFY       = 3004;
  public static final int RTN_ERROR_ALREADY_AUTHENTICATE        = 3005; //重複認證
  /**
   * The 32xx codes cover smart-card service and PIN errors. 3201 and 3205 mean nearly the same
   * thing but are separate numbers with slightly different stored texts (one has a comma), so the
   * number returned decides which text is shown.
   */
  public static final int RTN_ERROR_SCARD_SERVICE_STOPED        = 3201; //智慧卡服務停止
  public static final int RTN_ERROR_SCARD_TIMED_OUT             = 3202; //智慧卡拔插, 作業逾時
  public static final int RTN_ERROR_SCARD_CHECK                 = 3203; //智慧卡拔插錯誤
  public static final int RTN_ERROR_SCARD_PIN_LOCK              = 3204; //智慧卡錯誤次數過多, 已經鎖住
  public static final int RTN_ERROR_SCARD_SERVICE               = 3205; //智慧卡服務已經停止
  public static final int RTN_ERROR_SCARD_PIN                   = 3206; //智慧卡密碼錯誤
  public static final int RTN_ERROR_SCARD_DISABLE               = 3207; //發現停用的智慧卡載具(裝置), 請先排除此問題

  /**
   * The 33xx codes are for certificate-rule failures: 3301 when the rule cannot be decrypted and
   * 3302 when its decrypted content is malformed.
   */
  public static final int RTN_CERT_RULE_DECRYPT                 = 3301; //憑證規則解密失敗
  public static final int RTN_CERT_RULE_FORMAT                  = 3302; //憑證規則內容(格式)錯誤

  //公用
  public static final int RTN_ERROR                             = 5001; //一般錯誤
  public static final int RTN_MEMALLOC_ERROR                    = 5002; //配置記憶體發生錯誤
  public static final int RTN_BUFFER_TOO_SMALL                  = 5003; //配置記憶體不足
  public static final int RTN_FUNCTION_UNSUPPORT                = 5004; //不支援的功能
  public static final int RTN_INVALID_PARAM                     = 5005; //錯誤的參數
  public static final int RTN_INVALID_HANDLE                    = 5006; //Handle錯誤
  public static final int RTN_LIB_EXPIRE                        = 5007; //試用版期限已過
  public static final int RTN_BASE64_ERROR                      = 5008; //Base64 編碼錯誤

  //憑證相關
  public static final int RTN_CERT_NOT_FOUND                    = 5010; //無法在憑證區(或憑證檔)中,找到指定憑證
  /**
   * 5011 and 5012 split time-window failures (already expired, or not yet valid), and 5013 covers
   * the case where the two are not told apart. 5020 to 5026 are revocations, with the reason in
   * the message's parentheses. 5027 and 5029 are not assigned in this class.
   */
  public static final int RTN_CERT_EXPIRED                      = 5011; //憑證已過期
  public static final int RTN_CERT_NOT_YET_VALID                = 5012; //憑證尚未合法,無法使用
  public static final int RTN_CERT_EXPIRE_OR_NOT_YET_USE        = 5013; //憑證可能過期或無法使用
  public static final int RTN_CERT_INVALID_SUBJECT              = 5014; //憑證主旨錯誤
  public static final int RTN_CERT_NOISSUER                     = 5015; //無法找到憑證發行者
  public static final int RTN_CERT_BAD_SIGNATURE                = 5016; //不合法的憑證簽章
  public static final int RTN_CERT_INVALID_KEYUSAGE             = 5017; //憑證用途(加解密,簽驗章)不合適
  public static final int RTN_CERT_NOT_REGISTER                 = 5018; //憑證尚未註冊, 無法找到指定憑證
  public static final int RTN_CERT_UNMATCH_SUBJECT_OR_ISSUER    = 5019; //憑證主旨或發行者不符, 無法執行憑證
  public static final int RTN_CERT_REVOKED                      = 5020; //憑證已撤銷
  public static final int RTN_CERT_KEY_COMPROMISED              = 5021; //憑證已撤銷(金鑰洩露)
  public static final int RTN_CERT_CA_COMPROMISED               = 5022; //憑證已撤銷(CA compromised)
  public static final int RTN_CERT_AFFILIATION_CHANGED          = 5023; //憑證已撤銷(聯盟已變更)
  public static final int RTN_CERT_SUPERSEDED                   = 5024; //憑證已撤銷(已取代)
  public static final int RTN_CERT_CESSATION                    = 5025; //憑證已撤銷(已停止)
  public static final int RTN_CERT_HOLD                         = 5026; //憑證保留或暫禁
  public static final int RTN_CERT_REMOVEFROMCRL                = 5028; //憑證已被CRL撤銷
  /**
   * The CRL codes use 5030 to 5034 with 5033 unassigned. Lookups must use the constants rather
   * than arithmetic on the range, because the numbers have gaps.
   */
  public static final int RTN_CRL_EXPIRED                       = 5030; //CRL已過期
  public static final int RTN_CRL_NOT_YET_VALID                 = 5031; //不合法的CRL
  public static final int RTN_CRL_NOT_FOUND                     = 5032; //無法找到CRL
  public static final int RTN_CRL_BAD_SIGNATURE                 = 5034; //CRL簽章值錯誤
  public static final int RTN_GET_DIGEST_ERROR                  = 5035; //Digest錯誤
  public static final int RTN_BAD_SIGNATURE                     = 5036; //不合法的簽章
  public static final int RTN_BAD_CONTENT                       = 5037; //內容錯誤

  /**
   * The 504x codes report that an encoded object (certificate, CRL, PKCS7, key, PKCS10 request)
   * cannot be read in its expected format. 5036 and 5037 report a bad signature or bad content.
   */
  public static final int RTN_INVALID_CERT                      = 5040; //憑證格式錯誤
  public static final int RTN_INVALID_CRL                       = 5041; //CRL格式錯誤
  public static final int RTN_INVALID_PKCS7                     = 5042; //錯誤的PKCS7格式
  public static final int RTN_INVALID_KEY                       = 5043; //Key的格式錯誤
  public static final int RTN_INVALID_CERTREQ                   = 5044; //不合法的PKCS10格式
  public static final int RTN_INVALID_FORMAT                    = 5045; //不合適的格式
  public static final int RTN_INVALID_CSP_NAME                  = 5046; //CSP 名稱錯誤

  public static final int RTN_OBJ_NOT_FOUND                     = 5050; //物件不存在
  /**
   * The three PKCS7 codes each name the one part missing from a PKCS7 structure: original content,
   * certificate or signer info.
   */
  public static final int RTN_PKCS7_NO_CONTENT                  = 5051; //PKCS7內容沒有包含原文
  public static final int RTN_PKCS7_NO_CERTIFICATE              = 5052; //PKCS7內容沒有包含憑證
  public static final int RTN_PKCS7_NO_SIGNERINFO               = 5053; //PKCS7內容沒有包含簽章資訊

  //Key相關
  public static final int RTN_UNMATCH_CERT_KEY                  = 5060; //金鑰不存在
  /**
   * 5061 to 5065 each name the key operation that failed (sign, verify, encrypt, decrypt,
   * generate). 5067 is separate: a sign was attempted before any signer certificate was chosen.
   */
  public static final int RTN_SIGN_ERROR                        = 5061; //簽章失敗
  public static final int RTN_VERIFY_ERROR                      = 5062; //驗章失敗
  public static final int RTN_ENCRYPT_ERROR                     = 5063; //加密失敗
  public static final int RTN_DECRYPT_ERROR                     = 5064; //解密失敗
  public static final int RTN_GENKEY_ERROR                      = 5065; //產生金鑰失敗
  public static final int RTN_DELETE_USR_CERT_ERROR             = 5066; //刪除憑證失敗
  public static final int RTN_NO_SELECT_SIGNER_CERT             = 5067; //執行簽章時, 尚未選擇簽章憑證

  //對話視窗相關
  public static final int RTN_CAPI_OPERATION_CANCELED           = 5070; //使用者按下"取消"按鈕
  public static final int RTN_CAPI_PASSWD_INVALID               = 5071; //密碼錯誤
  /**
   * 5072 and 5209 (RTN_CAPI_PASSWD_NOT_MATCH) have almost the same name but different numbers and
   * texts. Using the wrong one changes both the number in parentheses and the message.
   */
  public static final int RTN_CAPI_PASSWD_NOTMATCH              = 5072; //密碼不一致

  /**
   * 5080 here and 7712 in the XML block both describe failing to parse an XML document. They are
   * distinct codes with their own messages.
   */
  public static final int RTN_XML_PARSE_ERROR                   = 5080; //無法剖析XML文件
  public static final int RTN_XML_TAG_NOTFOUND                  = 5081; //無法在XML中,找到指定的標籤名稱

  //API(或CAPI)發生的錯誤
  public static final int RTN_CAPI_ENUM_PROVIDERS               = 5200; //列舉 CSP 發生錯誤
  /**
   * The 52xx codes name which certificate store or resource could not be opened or used, such as
   * the personal store, chain, CSP, private key or PKCS12 file.
   */
  public static final int RTN_CAPI_OPEN_MY_STORE_ERROR          = 5201; //開啟"個人憑證區"失敗
  public static final int RTN_CAPI_CREATECHAIN_ERROR            = 5202; //憑證鏈不存在
  public static final int RTN_CAPI_ACQUIRE_CSP_ERROR            = 5203; //無法取得CSP資源
  public static final int RTN_CAPI_NO_PRIVATE_KEY               = 5204; //找不到關聯的私密金鑰
  public static final int RTN_CAPI_UNEXPORTABLE                 = 5205; //關聯的私密金鑰已被標記成"不能匯出"
  public static final int RTN_CAPI_MY_STORE_ACCESS_DENY         = 5206; //個人憑證區存取被拒
  public static final int RTN_CAPI_P12_FORMAT_ERROR             = 5207; //PKCS12檔案格式錯誤
  public static final int RTN_CAPI_P12_PASSWD_ERROR             = 5208; //PKCS12 密碼錯誤
  public static final int RTN_CAPI_PASSWD_NOT_MATCH             = 5209; //新密碼及確認密碼不一致
  public static final int RTN_CAPI_STORE_ACCESS_DENY            = 5210; //PFX 或記憶體憑證區存取被拒

  /**
   * This sub-range 5221 to 5226 skips 5225.
   */
  public static final int RTN_CAPI_OPEN_ROOT_STORE_ERROR        = 5221; //開啟"信任根憑證區"失敗
  public static final int RTN_CAPI_OPEN_CA_STORE_ERROR          = 5222; //開啟"信任中繼憑證區"失敗
  public static final int RTN_CAPI_OPEN_TRUST_STORE_ERROR       = 5223; //開啟"其他人憑證區"失敗
  public static final int RTN_CAPI_CERT_CHAIN_UNTRUST           = 5224; //憑證鏈有誤, 無法信任
  public static final int RTN_CAPI_OPEN_MEMORY_STORE_ERROR      = 5226; //開啟"記憶體憑證區"失敗

  //API(或CAPI)發生的錯誤, 擴充部份
  public static final int RTN_CAPI_INVALID_KEY_BITS             = 5301; //金鑰長度錯誤
  /**
   * The 53xx codes cover failures while generating keys, PFX files, requests and ASN.1 encodings.
   * 5301 rejects the requested key length.
   */
  public static final int RTN_CAPI_GEN_RSA_KEY                  = 5302; //金鑰產生失敗
  public static final int RTN_CAPI_GEN_PFX                      = 5303; //憑證交換檔產生失敗
  public static final int RTN_CAPI_GEN_REQ                      = 5304; //憑證請求檔產生失敗
  public static final int RTN_CAPI_ASN1_ENCODE                  = 5305; //ASN1編碼失敗

  //PFX 相關
  public static final int RTN_CAPI_PFX_FILE_NOT_FOUND           = 5400; //憑證交換檔讀不存在
  /**
   * 5400 to 5402 follow the same not-found, read, write pattern as 1101 to 1103, but they are
   * separate numbers with differently worded messages.
   */
  public static final int RTN_CAPI_PFX_FILE_READ                = 5401; //憑證交換檔讀取失敗
  public static final int RTN_CAPI_PFX_FILE_WRITE               = 5402; //憑證交換檔寫入失敗

  public static final int RTN_UNICODE_ERROR					    = 5901; //Unicode錯誤

  //網路相關錯誤
  public static final int RTN_FILE_NOT_FOUND			        = 5902; //File Not Found
  /**
   * The 590x network codes are the only ones stored with English text. 5906's stored message adds
   * ", no right" to its constant's comment.
   */
  public static final int RTN_PATH_NOT_FOUND			        = 5903; //Path Not Found
  public static final int RTN_BAD_NETPATH                       = 5904; //Network path was not found
  public static final int RTN_LOGON_FAILURE                       = 5905; //Unknown logon user name or bad password
  public static final int RTN_ACCESS_DENIED                         = 5906; //Access Denied

  //XML 發生的錯誤
  public static final int RTN_XML_ERROR                         = 7701; //一般錯誤
  /**
   * 7701 stores the same text as 5001 (一般錯誤). Only the number in parentheses tells the two apart
   * in getErrorMessage output.
   */
  public static final int RTN_XML_INVALID_ALGORITHM             = 7704; //所指定的演算法不正確
  public static final int RTN_XML_CRYPT_FAIL                    = 7705; //執行簽驗章演算法時發生錯誤
  public static final int RTN_XML_INCORRECT_SIGNATURE           = 7706; //簽章值錯誤
  public static final int RTN_XML_INCORRECT_REFERENCE		    = 7707; //Reference的摘要值錯誤
  public static final int RTN_XML_C14N_FAIL                     = 7708; //執行正規化演算法時發生錯誤
  public static final int RTN_XML_TRANSFORM_FAIL                = 7709; //執行Transform演算法時發生錯誤
  public static final int RTN_XML_RESOLVER_FAIL                 = 7710; //執行Resolver時發生錯誤
  public static final int RTN_XML_NO_SIGNATURE                  = 7711; //找不到簽章值
  public static final int RTN_XML_PARSER_ERROR                  = 7712; //解析XML文件時發生錯誤
  public static final int RTN_XML_URI_NOT_EXISTURI              = 7713; //所指向的文件不存在或為空值
  public static final int RTN_XML_X509DATA_MISMATCH             = 7714; //憑證內容不符合
  public static final int RTN_XML_ERROR_XML_DOC                 = 7715; //XML文件不存在或格式錯誤
  public static final int RTN_XML_INVALID_PARAM                 = 7716; //參數不正確
  public static final int RTN_XML_INVALID_C14N_ALG              = 7717; //不支援此C14N演算法
  public static final int RTN_XML_INVALID_SIGNATURE_ALG         = 7718; //不支援此簽章演算法
  public static final int RTN_XML_INVALID_DIGEST_ALG            = 7719; //不支援此摘要演算法

  //P12 相關
  public static final int RTN_P12_NOT_IMPORT                    = 8706; //檔尚未載入
  /**
   * 8706 and 8707 mirror each other: an operation that needs a loaded P12 file, versus a second
   * load of one that is already loaded.
   */
  public static final int RTN_P12_ALREADY_IMPORT                = 8707; //P12 檔早已載入

  /**
   * The 900x codes cover the socket connection and the cipher layer. 9006 narrows a decryption
   * failure to the case where no usable certificate was found.
   */
  public static final int RTN_SOCKET_CONNECTION_REFUSE	= 9001; //Socket Server連線失敗
  public static final int RTN_INVALID_CIPHER_FORMAT = 9002; //加解密格式錯誤
  public static final int RTN_INVALID_CIPHER_PASS_LENGTH = 9003; //加解密密碼長度錯誤
  public static final int RTN_INVALID_CIPHER_ENCRYPT = 9004; //加密錯誤
  public static final int RTN_INVALID_CIPHER_DECRYPT = 9005; //解密錯誤
  public static final int RTN_INVALID_CIPHER_DECRYPT_NO_CERT=9006; //解密錯誤, 找不到可用憑證
  public static final int RTN_INVALID_CIPHER_ALGOR = 9007; //加解密演算法錯誤

  /**
   * Keys are autoboxed Integer codes and values are String messages. Because the table is a raw
   * type, getErrorMessage casts each value back to String. Hashtable synchronizes each call and
   * rejects null keys and values. Its only writes come from init during class initialization, so
   * every later access is a read.
   */
  private static Hashtable ht     = new Hashtable();

  /**
   * Called only from the static block below. Hashtable.put replaces an existing entry, so if two
   * constants shared a number, the message from the later init call would silently win.
   */
  private static void init(int code, String message) {
      ht.put(code, message);
  }

  static {
      // Runs once when the class is first initialized, before any caller can reach
      // getErrorMessage, so the table is complete before the first lookup. A constant gets its own
      // text only if it also has a line here; declaring the constant alone is not enough.
      init(RTN_SUCCESS                         		, "成功");

      init(RTN_CREATE_FOLDER                          , "無法建立目錄");
      init(RTN_FILE_READ                               , "檔案無法讀取");
      init(RTN_FILE_WRITE                              , "檔案無法寫入");

      init(RTN_PFX_FILE_NOT_FOUND                      , "憑證檔不存在");
      init(RTN_PFX_FILE_READ                           , "憑證檔無法讀取");
      init(RTN_PFX_FILE_WRITE                          , "憑證檔無法寫入");

      init(RTN_PROPERTY_FILE_NOT_FOUND                 , "PROPERTY 檔不存在");
      init(RTN_PROPERTY_FILE_READ                      , "PROPERTY 檔無法讀取");
      init(RTN_PROPERTY_FILE_WRITE                     , "PROPERTY 檔無法寫入");

      init(RTN_ERROR_NOT_YET_AUTHENTICATE        	, "尚未認證");
      init(RTN_ERROR_AUTHENTICATE_IN_DECRYPT     	, "認證失敗");
      init(RTN_ERROR_AUTHENTICATE_UNTRUST        	, "下單主機不受信任, 認證失敗");
      init(RTN_ERROR_ALREADY_AUTHENTICATE          	, "重複認證");

      // The stored text for 3201 includes a comma that its constant's comment lacks. Output
      // follows these strings, not the comments above.
      init(RTN_ERROR_SCARD_SERVICE_STOPED       	, "智慧卡服務, 已經停止");
      init(RTN_ERROR_SCARD_TIMED_OUT			, "智慧卡拔插, 作業逾時");
      init(RTN_ERROR_SCARD_CHECK                	, "智慧卡拔插錯誤");
      init(RTN_ERROR_SCARD_PIN_LOCK              	, "智慧卡錯誤次數過多, 已經鎖住");
      init(RTN_ERROR_SCARD_SERVICE    			, "智慧卡服務已經停止");
      init(RTN_ERROR_SCARD_PIN                   	, "智慧卡密碼錯誤");
      init(RTN_ERROR_SCARD_DISABLE                  , "發現停用的智慧卡載具(裝置), 請先排除此問題");

      init(RTN_CERT_RULE_DECRYPT                	, "憑證規則解密失敗");
      init(RTN_CERT_RULE_FORMAT                		, "憑證規則內容(格式)錯誤");

      init(RTN_ERROR                            	, "一般錯誤");
      init(RTN_MEMALLOC_ERROR                   	, "配置記憶體發生錯誤");
      init(RTN_BUFFER_TOO_SMALL                		, "配置記憶體不足");
      init(RTN_FUNCTION_UNSUPPORT              		, "不支援的功能");
      init(RTN_INVALID_PARAM                	   	, "錯誤的參數");
      init(RTN_INVALID_HANDLE                    	, "Handle錯誤");
      init(RTN_LIB_EXPIRE                       	, "試用版期限已過");
      init(RTN_BASE64_ERROR              		, "Base64 編碼錯誤");

      init(RTN_CERT_NOT_FOUND                   	, "無法在憑證區(或憑證檔)中,找到指定憑證");
      init(RTN_CERT_EXPIRED                      	, "憑證已過期");
      init(RTN_CERT_NOT_YET_VALID                	, "憑證尚未合法,無法使用");
      init(RTN_CERT_EXPIRE_OR_NOT_YET_USE        	, "憑證可能過期或無法使用");
      init(RTN_CERT_INVALID_SUBJECT              	, "憑證主旨錯誤");
      init(RTN_CERT_NOISSUER                     	, "無法找到憑證發行者");
      init(RTN_CERT_BAD_SIGNATURE                	, "不合法的憑證簽章");
      init(RTN_CERT_INVALID_KEYUSAGE             	, "憑證用途(加解密,簽驗章)不合適");
      init(RTN_CERT_NOT_REGISTER                 	, "憑證尚未註冊, 無法找到指定憑證");
      init(RTN_CERT_UNMATCH_SUBJECT_OR_ISSUER   	, "憑證主旨或發行者不符, 無法執行憑證");

      init(RTN_CERT_REVOKED                      	, "憑證已撤銷");
      init(RTN_CERT_KEY_COMPROMISED              	, "憑證已撤銷(金鑰洩露)");
      init(RTN_CERT_CA_COMPROMISED               	, "憑證已撤銷(CA compromised)");
      init(RTN_CERT_AFFILIATION_CHANGED          	, "憑證已撤銷(聯盟已變更)");
      init(RTN_CERT_SUPERSEDED                   	, "憑證已撤銷(已取代)");
      init(RTN_CERT_CESSATION                    	, "憑證已撤銷(已停止)");
      init(RTN_CERT_HOLD                         	, "憑證保留或暫禁");
      init(RTN_CERT_REMOVEFROMCRL                	, "憑證已被CRL撤銷");

      init(RTN_CRL_EXPIRED                       	, "CRL已過期");
      init(RTN_CRL_NOT_YET_VALID                 	, "不合法的CRL");
      init(RTN_CRL_NOT_FOUND                     	, "無法找到CRL");
      init(RTN_CRL_BAD_SIGNATURE                 	, "CRL簽章值錯誤");
      init(RTN_GET_DIGEST_ERROR                 	, "Digest錯誤");
      init(RTN_BAD_SIGNATURE                     	, "不合法的簽章");
      init(RTN_BAD_CONTENT                       	, "內容錯誤");

      init(RTN_INVALID_CERT                      	, "憑證格式錯誤");
      init(RTN_INVALID_CRL                      	, "CRL格式錯誤");
      init(RTN_INVALID_PKCS7                   		, "錯誤的PKCS7格式");
      init(RTN_INVALID_KEY                     		, "Key的格式錯誤");
      init(RTN_INVALID_CERTREQ                  	, "不合法的PKCS10格式");
      init(RTN_INVALID_FORMAT                  		, "不合適的格式");
      init(RTN_INVALID_CSP_NAME            				, "CSP 名稱錯誤");

      init(RTN_OBJ_NOT_FOUND                     	, "物件不存在");
      init(RTN_PKCS7_NO_CONTENT                  	, "PKCS7內容沒有包含原文");
      init(RTN_PKCS7_NO_CERTIFICATE              	, "PKCS7內容沒有包含憑證");
      init(RTN_PKCS7_NO_SIGNERINFO               	, "PKCS7內容沒有包含簽章資訊");

      init(RTN_UNMATCH_CERT_KEY                  	, "金鑰不存在");
      init(RTN_SIGN_ERROR                        	, "簽章失敗");
      init(RTN_VERIFY_ERROR                 		, "驗章失敗");
      init(RTN_ENCRYPT_ERROR                		, "加密失敗");
      init(RTN_DECRYPT_ERROR                		, "解密失敗");
      init(RTN_GENKEY_ERROR                 		, "產生金鑰失敗");
      init(RTN_DELETE_USR_CERT_ERROR             	, "刪除憑證失敗");
      init(RTN_NO_SELECT_SIGNER_CERT 				, "執行簽章時, 尚未選擇簽章憑證");

      // The escaped quotes become literal quotation marks inside the message. The same holds for
      // the store-name messages further down.
      init(RTN_CAPI_OPERATION_CANCELED           	, "使用者按下\"取消\"按鈕");
      init(RTN_CAPI_PASSWD_INVALID           		, "密碼錯誤");
      init(RTN_CAPI_PASSWD_NOTMATCH           		, "密碼不一致");

      init(RTN_XML_PARSE_ERROR                   	, "無法剖析XML文件");
      init(RTN_XML_TAG_NOTFOUND                  	, "無法在XML中,找到指定的標籤名稱");

      init(RTN_CAPI_ENUM_PROVIDERS               	, "列舉 CSP 發生錯誤");
      init(RTN_CAPI_OPEN_MY_STORE_ERROR          	, "開啟\"個人憑證區\"失敗");
      init(RTN_CAPI_CREATECHAIN_ERROR           	, "憑證鏈不存在");
      init(RTN_CAPI_ACQUIRE_CSP_ERROR            	, "無法取得CSP資源");
      init(RTN_CAPI_NO_PRIVATE_KEY               	, "找不到關聯的私密金鑰");
      init(RTN_CAPI_UNEXPORTABLE                 	, "關聯的私密金鑰已被標記成\"不能匯出\"");
      init(RTN_CAPI_MY_STORE_ACCESS_DENY         	, "個人憑證區存取被拒");
      init(RTN_CAPI_P12_FORMAT_ERROR             	, "PKCS12檔案格式錯誤");
      init(RTN_CAPI_P12_PASSWD_ERROR             	, "PKCS12 密碼錯誤");
      init(RTN_CAPI_PASSWD_NOT_MATCH             	, "新密碼及確認密碼不一致");
      init(RTN_CAPI_STORE_ACCESS_DENY            	, "PFX 或記憶體憑證區存取被拒");


      init(RTN_CAPI_OPEN_ROOT_STORE_ERROR        	, "開啟\"信任根憑證區\"失敗");
      init(RTN_CAPI_OPEN_CA_STORE_ERROR          	, "開啟\"信任中繼憑證區\"失敗");
      init(RTN_CAPI_OPEN_TRUST_STORE_ERROR       	, "開啟\"其他人憑證區\"失敗");
      init(RTN_CAPI_CERT_CHAIN_UNTRUST           	, "憑證鏈有誤, 無法信任");
      init(RTN_CAPI_OPEN_MEMORY_STORE_ERROR      	, "開啟\"記憶體憑證區\"失敗");

      init(RTN_CAPI_INVALID_KEY_BITS             	, "金鑰長度錯誤");
      init(RTN_CAPI_GEN_RSA_KEY                  	, "金鑰產生失敗");
      init(RTN_CAPI_GEN_PFX                      	, "憑證交換檔產生失敗");
      init(RTN_CAPI_GEN_REQ                      	, "憑證請求檔產生失敗");
      init(RTN_CAPI_ASN1_ENCODE                  	, "ASN1編碼失敗");

      init(RTN_CAPI_PFX_FILE_NOT_FOUND           	, "憑證交換檔讀不存在");
      init(RTN_CAPI_PFX_FILE_READ                	, "憑證交換檔讀取失敗");
      init(RTN_CAPI_PFX_FILE_WRITE               	, "憑證交換檔寫入失敗");

      init(RTN_UNICODE_ERROR				      		, "Unicode錯誤");

      // These five messages are returned as written, so callers get English text for 5902 to 5906
      // and Chinese for nearly everything else.
      init(RTN_FILE_NOT_FOUND						, "File Not Found");
      init(RTN_PATH_NOT_FOUND						, "Path Not Found");
      init(RTN_BAD_NETPATH							, "Network path was not found");
      init(RTN_LOGON_FAILURE						, "Unknown logon user name or bad password");
      init(RTN_ACCESS_DENIED						, "Access Denied, no right");

      init(RTN_XML_ERROR							, "一般錯誤");
      init(RTN_XML_INVALID_ALGORITHM				, "所指定的演算法不正確");
      init(RTN_XML_CRYPT_FAIL						, "執行簽驗章演算法時發生錯誤");
      init(RTN_XML_INCORRECT_SIGNATURE				, "簽章值錯誤");
      init(RTN_XML_INCORRECT_REFERENCE				, "Reference的摘要值錯誤");
      init(RTN_XML_C14N_FAIL						, "執行正規化演算法時發生錯誤");
      init(RTN_XML_TRANSFORM_FAIL					, "執行Transform演算法時發生錯誤");
      init(RTN_XML_RESOLVER_FAIL					, "執行Resolver時發生錯誤");
      init(RTN_XML_NO_SIGNATURE						, "找不到簽章值");
      init(RTN_XML_PARSER_ERROR						, "解析XML文件時發生錯誤");
      init(RTN_XML_URI_NOT_EXISTURI					, "所指向的文件不存在或為空值");
      init(RTN_XML_X509DATA_MISMATCH				, "憑證內容不符合");
      init(RTN_XML_ERROR_XML_DOC					, "XML文件不存在或格式錯誤");
      init(RTN_XML_INVALID_PARAM					, "參數不正確");
      init(RTN_XML_INVALID_C14N_ALG					, "不支援此C14N演算法");
      init(RTN_XML_INVALID_SIGNATURE_ALG			, "不支援此簽章演算法");
      init(RTN_XML_INVALID_DIGEST_ALG				, "不支援此摘要演算法");

      // The message for 8706 does not name the file type, unlike the message for 8707 below it.
      init(RTN_P12_NOT_IMPORT				, "檔尚未載入");
      init(RTN_P12_ALREADY_IMPORT			, "P12 檔早已載入");

      // The last group registered. A new constant needs both a declaration above and a line in
      // this block, or it reports as undefined.
      init(RTN_SOCKET_CONNECTION_REFUSE			, "Socket Server連線失敗");
      init(RTN_INVALID_CIPHER_FORMAT				, "加解密格式錯誤");
      init(RTN_INVALID_CIPHER_PASS_LENGTH			, "加解密密碼長度錯誤");
      init(RTN_INVALID_CIPHER_ENCRYPT				, "加密錯誤");
      init(RTN_INVALID_CIPHER_DECRYPT				, "解密錯誤");
      init(RTN_INVALID_CIPHER_DECRYPT_NO_CERT	, "解密錯誤, 找不到可用憑證");
      init(RTN_INVALID_CIPHER_ALGOR				, "加解密演算法錯誤");
  }

  /**
   * Builds the stored message followed by the code in parentheses. For example, 5011 gives
   * 憑證已過期(5011), 0 gives 成功(0), and 5021 gives 憑證已撤銷(金鑰洩露)(5021), where the code is in the last
   * pair of parentheses. Any int is accepted, including negative and unknown values: -1 gives
   * 錯誤碼未定義(-1). The result is never null and never empty, because the parenthesised code is always
   * appended.
   */
  public static String getErrorMessage(int errorID) {
      // Starts empty so that both branches can append to the same variable before the shared code
      // suffix is added.
      String ret = "";

      // The boxed key matches the stored key, because Integer compares by the wrapped int value,
      // not by identity.
      Integer i = errorID;
      // Checking containsKey before get keeps a missing code out of the first branch.
      // Concatenating a null get result there would put the word null into the text instead of the
      // fallback message.
      if (ht.containsKey(i)) {
          ret = "";
          // The cast cannot fail, because init is the only writer and it stores only String
          // values.
          ret += (String) ht.get(i);
      } else {
          // The fallback text means the error code is undefined. The number is still appended
          // below, so unknown codes remain identifiable, for example 錯誤碼未定義(3004).
          ret += "錯誤碼未定義";
      }
      // The suffix is appended in both branches, so every result ends with the decimal code in
      // parentheses.
      ret += "(";
      // String concatenation writes the int in decimal and keeps a minus sign, so -5 becomes (-5).
      ret += errorID;
      ret += ")";

      // A fresh string is built on each call, so callers may keep or change the result without
      // affecting later lookups.
      return ret;
  }

}
