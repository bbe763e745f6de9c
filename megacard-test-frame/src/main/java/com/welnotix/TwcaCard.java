/*
 * Talks to a smart card through javax.smartcardio: it connects to a named reader, sends ISO
 * 7816-style command APDUs, and turns each two-byte status word into 0 or an ErrorHandle code.
 * Every card command builds its APDU from hex-string fields and goes through RunAPDU. RunAPDU
 * picks a TWCACommandAPDU constructor by which fields are present, transmits on SC's channel, and
 * turns a CardException into a 6F 00 response. Values read from the card are kept in instance
 * fields (serial, random, label list, certificate info, record) that getters return later. main
 * shows the expected order: connectCard first, commands next, disConnectCard last.
 */
package com.welnotix;

import com.welnotix.jsmartcardexplorer.Base64;
import com.welnotix.jsmartcardexplorer.DisConnectCardPrivilegedAction;
import com.welnotix.jsmartcardexplorer.SmartCard;
import com.welnotix.jsmartcardexplorer.StringUtil;
import com.welnotix.jsmartcardexplorer.TWCACommandAPDU;

import java.security.AccessController;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class TwcaCard {
	    /**
	     * Application identifiers of 8 bytes written as 16 hex digits, the length selectApplet's
	     * fixed Lc of 08 requires.
	     */
	    public static final String BAROC = "A000000172950101";
	    public static final String BAROC_NEW = "A000000172950001";
	    public static final String BAROC_NEW_2 = "A000000172950201";
	    public static final String TWCA1024 = "A000000172950103";
	    public static final String TWCA2048 = "A000000172950105";
	    public static final String ENTERPRISE = "A000000172950102";
	    public static final String SINOPAC_1 = "A000000172950106";
	    public static final String SINOPAC_2 = "A000000172950108";

	    /**
	     * The connection every APDU travels through; connectCard configures it and RunAPDU
	     * transmits on its channel.
	     */
	    private SmartCard SC = new SmartCard();
	    private DisConnectCardPrivilegedAction disConnectModule = new DisConnectCardPrivilegedAction();

	    
		/**
		 * Set only by a ReadSN whose select and read both return 90 00, so it stays null until
		 * then.
		 */
		private String CardSN;	     
	    /**
	     * Base64 text of the 8 random bytes from the last successful generateRandom.
	     */
	    private String b64Rand;  
	    /**
	     * Overwritten by both label-listing methods with whatever data came back, even when the
	     * status was an error.
	     */
	    private String stringLables;
	    /**
	     * Hex form from ReadCertificateObjectInfo or ASCII form from its ToAsciiString variant,
	     * whichever ran last.
	     */
	    private String certificateObjectInfo;
	    /**
	     * ASCII form of the last label object record read, which ReadLabelObjectRecordEF slices.
	     */
	    private String stringRecord;
	    
		/**
		 * Disconnects only when the connect returned 0, then prints whichever code came last.
		 */
		public static void main(String[] arg) {
			TwcaCard TaiCard = new TwcaCard();
			try {
				int rtn=TaiCard.connectCard("[x] CASTLES EZ100PU 0");
				if(rtn==0){
					rtn = TaiCard.disConnectCard();   
				}
				System.out.println(rtn);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * The 500 ms pause runs after the terminal list is fetched; an interrupt is printed and
		 * ignored, and the names are still copied and printed.
		 */
		public static String[] listReaders() throws CardException {
			List<CardTerminal> tlist = TerminalFactory.getDefault().terminals().list();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] outList = new String[tlist.size()];
			for(int i=0;i<tlist.size();i++){
				outList[i]=tlist.get(i).getName();
				System.out.println(outList[i]);
			}
			return outList;
	    }
	     /**
	      * Any exception from setting the reader or connecting returns TWCA_PCSC_DRIVER_ERROR.
	      */
	     public int connectCard(String reader) {
			int rtn = 0;

			try {
				SC.setReader(reader);
				SC.connect();
			} catch (Exception e) {
				e.printStackTrace();
				rtn = ErrorHandle.TWCA_PCSC_DRIVER_ERROR;
			}

			return rtn;
		}
	     
	     /**
	      * A null result from the privileged action counts as failure, the same TWCA_ERROR as an
	      * exception.
	      */
	     public int disConnectCard() {
			int rtn = 0;
			try {				
				// Runs disConnectModule's run method with this code's own permissions; only a null
				// return is treated as failure.
				Object ret = AccessController.doPrivileged(disConnectModule);				
				if (ret == null) {
					rtn = ErrorHandle.TWCA_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				rtn = ErrorHandle.TWCA_ERROR;
			}
			return rtn;
		}

	     /**
	      * Only 90 00 and any 66 xx status return 0. Every other status returns TWCA_ERROR.
	      */
	     public int selectApplet(String aid ) {
			int rtn = 0;		
			// SELECT by name: INS A4 with P1 04, Lc 08 for the 8-byte AID, Le 00.
			ResponseAPDU r=RunAPDU("00", "A4", "04", "00", "08", "00" ,aid);
			// Builds "SW1 SW2" as two hex digits each with a space, e.g. "90 00"; every comparison
			// in this class matches uppercase strings in this form, and substring(0,2) is SW1.
			String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			if(sw.equals("90 00")){
		    	System.out.println("select Applet " + aid + " ok");
		    	
			}else if(sw.substring(0,2).equals("66")){
				System.out.println("select Applet " + aid + " error " + sw);
			}else{
				System.out.println("select Applet " + aid + " error " + sw);
				rtn = ErrorHandle.TWCA_ERROR;
			}
		    return rtn;
	     }
	     
	     /**
	      * Returns selectFile's code, or TWCA_READREC_ERROR when the record read fails. CardSN is left
	      * unchanged when either fails.
	      */
	     public int ReadSN(){
	    	 byte[] msg =null;
		    // The serial lives in file 1001, so it must be selected before the record read.
		    int rtn = selectFile("1001");
		    
		    if(rtn==0){
		    	System.out.println("Read Record:");
			    // READ RECORD (INS B2) of record 02 with P2 04, no data and Le 00, so the whole
			    // record is returned.
			    ResponseAPDU r=RunAPDU("00", "B2", "02", "04", null, "00" ,"");
			    
			    // getBytes keeps the trailing SW bytes; the serial is the 30 bytes from offset 2,
			    // decoded with the platform default charset.
			    if (r.getSW() == 0x9000)
			    	msg = r.getBytes();
			    else
			    	rtn = ErrorHandle.TWCA_READREC_ERROR;
		    }
		    
		    // msg is still null when the select or the read failed, so CardSN keeps its earlier
		    // value.
		    if(msg!=null)
		    	CardSN=new String(msg, 2, 30);
	    	 
	    	 return rtn;
	     }
	     


	public String GetTWCACardSN() {
		return CardSN;
	}

    public String GetRand() {
    	return b64Rand;
    }
    
	/**
	 * The PIN is sent as a 16-byte block: its bytes first, then padding, 0x20 (space) when
	 * MegaCARD.cardType is 2 and 0xFF otherwise; e.g. "1234" becomes 31 32 33 34 followed by 12
	 * pad bytes.
	 */
	public int VerifyANPin(String pin) {
		int rtn = 0;
		byte[] pinByte = new byte[16];

		// The copy length is pin.length(), so the PIN must be at most 16 characters that each
		// encode to one byte.
		System.arraycopy(pin.getBytes(), 0, pinByte, 0, pin.length());
		if (MegaCARD.cardType != 2) {
			for (int i = pin.length(); i < 16; i++) {
				pinByte[i] = (byte) 0xff;
			}
		} else {
			for (int i = pin.length(); i < 16; i++) {
				pinByte[i] = (byte) 0x20;
			}
		}

		System.out.println("Verify AN PIN:");
		// VERIFY (INS 20) with P1 01, P2 28 and Lc 10 hex, i.e. the 16-byte block.
		ResponseAPDU r = RunAPDU("00", "20", "01", "28", "10", "", StringUtil.byteArrToString(pinByte, ""));
		String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("Verify AN PIN success");
		} else if (sw.equals("66 02")) {
			System.out.println("Verify AN PIN TWCA_USER_PIN_NOT_INITIALIZED " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED;
		} else if (sw.equals("66 08")) {
			System.out.println("Verify AN PIN TWCA_USER_PIN_INCORRECT " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_INCORRECT;
		} else if (sw.equals("66 20")) {
			System.out.println("Verify AN PIN TWCA_USER_PIN_LOCKED " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_LOCKED;
		} else if (sw.equals("66 30")) {
			// 66 30 maps to the same code as 66 02, so callers cannot tell a default PIN from an
			// uninitialized one by the return value.
			System.out.println("AN PIN is TWCA_USER_PIN_IS_DEFAULT" + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED;
		} else {
			System.out.println("Verify AN PIN error " + sw);
			rtn = ErrorHandle.TWCA_VERIFYANPIN_ERROR;
		}
		return rtn;
	}

	public int selectFile(String cardFile) {
		int rtn = 0;
		System.out.println("select " + cardFile + " :");
		// SELECT by file id (P1 02) with Lc 02 and no Le, so cardFile must be 4 hex digits such as
		// "1001" or "8001".
		ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, cardFile);
		String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("select" + cardFile + "success:" + sw);
		}else{
			System.out.println("select" + cardFile + "error:" + sw);
			rtn=ErrorHandle.TWCA_SELECTFILE_ERROR;
		}
		return rtn;
	}
	
	/**
	 * Pads data to 16 bytes exactly as VerifyANPin does, then writes it with INS D2 to record 01,
	 * P2 04.
	 */
	public int updateRecord(String data) {
		int rtn = 0;		
		String RecN="01";

		byte[] pinByte = new byte[16];

		System.arraycopy(data.getBytes(), 0, pinByte, 0, data.length());
		if (MegaCARD.cardType != 2) {
			for (int i = data.length(); i < 16; i++) {
				pinByte[i] = (byte) 0xff;
			}
		} else {
			for (int i = data.length(); i < 16; i++) {
				pinByte[i] = (byte) 0x20;
			}
		}

		System.out.println("updateRecord:");
		ResponseAPDU r = RunAPDU("00", "D2", RecN, "04", "10", "", StringUtil.byteArrToString(pinByte, ""));
		String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("updateRecord success");
		} else {
			System.out.println("updateRecord error " + sw);
			rtn = ErrorHandle.TWCA_UPDATEREC_ERROR;
		}
		return rtn;
	}
	
	public int generateRandom() {
	    int rtn = 0;
	    // INS 86 with no data and Le 08 asks the card for 8 random bytes; b64Rand is left
	    // unchanged on failure.
	    ResponseAPDU r = RunAPDU("00", "86", "00", "00", "", "08", "");
	    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
	    if (sw.equals("90 00")) {
	      this.b64Rand = Base64.encode(r.getData());
	      System.out.println("generateRandom success rand=" + this.b64Rand);
	    } else {
	      System.out.println("generateRandom error " + sw);
	      rtn = ErrorHandle.TWCA_GENRANDOM_ERROR;
	    }
	    return rtn;
	  }
	
	 public int termAuth(String keyName ,byte[] pCryptogram ) {
		    int rtn = 0;		    
		    
		    System.out.println("terminal Authentication:");
		    // keyName is sent as P2. Lc 08 means pCryptogram must be 8 bytes.
		    ResponseAPDU r = RunAPDU("00", "82", "00", keyName, "08", "", StringUtil.byteArrToString(pCryptogram, ""));
		    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    // The three 66 xx statuses get their own codes; 90 00 leaves 0 and any other status
		    // becomes TWCA_TERMAUTH_ERROR.
		    if (sw.equals("66 02")) {
				System.out.println("terminal Authentication KEY_NOT_INITIALIZED " + sw);
				rtn = ErrorHandle.TWCA_TERMAUTH_KEY_NOT_INITIALIZED;
			} else if (sw.equals("66 08")) {
				System.out.println("terminal Authentication VERIIFYFAIL " + sw);
				rtn = ErrorHandle.TWCA_TERMAUTH_VERIIFYFAIL;
				
			} else if (sw.equals("66 20")) {
				System.out.println("terminal Authentication VERIIFY_KEY_LOCK " + sw);
				rtn = ErrorHandle.TWCA_TERMAUTH_VERIIFY_KEY_LOCK;
			} else if (!sw.equals("90 00")) {			
		      System.out.println("terminal Authentication error " + sw);
		      rtn = ErrorHandle.TWCA_TERMAUTH_ERROR;
		    }
		    return rtn;
		  }
	 
	 public int UnlockPin(String id ) {
		    int rtn = 0;		    
		    
		    System.out.println("UnlockPin:");
		    // INS 2C with Lc 02, so id must be 4 hex digits; 66 10 and 66 00 get their own codes,
		    // 90 00 returns 0.
		    ResponseAPDU r = RunAPDU("00", "2C", "00", "00", "02", "", id);
		    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    if (sw.equals("66 10")) {
				System.out.println("UnlockPin error " + sw);
				rtn = ErrorHandle.TWCA_UNLOCKPIN_NO_SECURITY_ERROR;
			} else if (sw.equals("66 00")) {
				System.out.println("UnlockPin key no lock " + sw);
				rtn = ErrorHandle.TWCA_UNLOCKPIN_KEY_NO_LOCK;				
			} else if (!sw.equals("90 00")) {			
		      System.out.println("UnlockPin error " + sw);
		      rtn = ErrorHandle.TWCA_UNLOCKPIN_ERROR;
		    }
		    return rtn;
		  }

	 public int listAllLabelObjectNames() {
		    int rtn = 0;	   
		    // Starts with Le 00; if the card answers e.g. 6C 24, the loop resends with Le "24" and
		    // stops at the first status whose SW1 is not 6C.
		    String le="00";
		    System.out.println("listAllLabelObjectNames:");
		    ResponseAPDU r;
		    String sw;
		    do{
		    	r = RunAPDU("00", "74", "00", "00", "", le, "");
		    	 sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    	 
		    	 // 6C XX: retry with Le set to the length the card reports in SW2
		    	 if(sw.subSequence(0, 2).equals("6C")){
		    		 le = sw.substring(3, 5);
		    	 }
		    	
		    }while(sw.subSequence(0, 2).equals("6C"));


		    if (sw.equals("66 10")) {
				System.out.println("TWCA_CLEAR8010_NO_SECURITY_ERROR " + sw);
				rtn = ErrorHandle.TWCA_CLEAR8010_NO_SECURITY_ERROR;
			}else if (sw.equals("66 02")) {
				// 66 02 leaves rtn at 0, the same result as 90 00.
				sw="90 00";
		    }else if (!sw.equals("90 00")) {			
		      System.out.println("TWCA_CLEAR8010_ERROR " + sw);
		      rtn = ErrorHandle.TWCA_CLEAR8010_ERROR;
		    }
		    // Stored whatever the status, so after an error stringLables holds whatever data the
		    // response carried, possibly none.
		    stringLables=StringUtil.byteArrToString(r.getData(),"");
		    System.out.println("stringLables= "+stringLables);
		    return rtn;
		  }
	 public int deleteLabelObjectRecord(String labelName) {
		    int rtn = 0;		    
		    
		    System.out.println("delete Label Object Record:"+labelName);
		    // INS 80 with Lc 24 hex (36 bytes), so labelName must be 72 hex digits.
		    ResponseAPDU r = RunAPDU("00", "80", "00", "00", "24", "" ,labelName);
		    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    if (sw.equals("90 00")) {
		      System.out.println("delete Label Object Record success");
		    }else{
		    	System.out.println("delete Label Object Record error " + sw);
				rtn=ErrorHandle.TWCA_ERROR;
		    }
		    return rtn;
		  }	 
	 public int ReadCertInfo(){		 
		    int rtn=0;
		    byte[] certSpace=new byte[2];
		    byte[] certSize=new byte[2];
		    byte[] notBefore=new byte[8];
		    byte[] notAfter=new byte[8];
		    
		    // Returns selectFile's error code when EF 8001 cannot be selected; when the info read
		    // fails rtn stays 0.
		    rtn=selectFile("8001");
		    if(rtn==0){
			    System.out.println("Read Certificate Object Info:");
			    // INS 4C with Le 16 hex asks for 22 bytes, exactly covering the layout ending at
			    // byte 21 below.
			    ResponseAPDU r = RunAPDU("00", "4C", "00", "00", "", "16" ,"");
			    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			    if (sw.equals("90 00")) {
			      byte[] certInfo=r.getData();
			      // 0~1 certificate space, 2~3 certificate size,
			      // 6~13 not before, 14~21 not after
			      System.arraycopy(certInfo, 0, certSpace, 0, 2);
			      System.arraycopy(certInfo, 2, certSize, 0, 2);
			      System.arraycopy(certInfo, 6, notBefore, 0, 8);
			      System.arraycopy(certInfo, 14, notAfter, 0, 8);
			      
			      // Sizes are big-endian: bytes 04 B0 become "04B0" and parse to 1200.
			      System.out.println(Integer.parseInt(StringUtil.byteArrToString(certSpace,""),16));
			      
			      System.out.println(Integer.parseInt(StringUtil.byteArrToString(certSize,""),16));
			      
			      // The validity dates are 8 bytes of text, printed as decoded with the platform
			      // default charset.
			      System.out.println(new String(notBefore).toCharArray());
			      
			      System.out.println(new String(notAfter).toCharArray());
			      
			      // The certificate size is returned so getCertificate can allocate its buffer; 0
			      // tells it the read failed.
			      rtn=Integer.parseInt(StringUtil.byteArrToString(certSize,""),16);
			    } else {
			      System.out.println("Read Certificate Object Info error");
			    }
		    }
		    return rtn;
	 }
	 
	 public String getCertificate(){
	    // Returns "" on every failure path and the Base64 of the certificate bytes otherwise.
	    String rtn="";		    
	    byte[] certContent =null;
	    int certSize=0;
	    int index=0;
	    
	    certSize = this.ReadCertInfo();
	    if(certSize>0){	
		    certContent=new byte[certSize];	    
		    System.out.println("select EF8001:");
		    // EF 8001 is selected again here after ReadCertInfo, and the result must be 90 00
		    // before reading.
		    ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, "8001");
		    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    if (sw.equals("90 00")) {
		    	System.out.println("Read Certificate:");
			    // The first read uses P1 00 and later reads P1 01; Le C9 asks for 201 bytes: one
			    // flag byte plus up to 200 bytes of certificate.
			    r = RunAPDU("00", "44", "00", "01", "", "C9" ,"");		    
			    sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			    if(sw.equals("90 00")){				    	
					byte[] readBuffer=r.getData();
					// The flag byte at offset 0 is skipped and the rest appended at index, so a
					// full block advances index by 200.
					System.arraycopy(readBuffer, 1, certContent, index, readBuffer.length-1);
					index +=readBuffer.length-1;
					// first byte of each block is non-zero while more data follows
					do {
						// Runs at least once after the first block, whatever its flag byte, and
						// stops after the first block whose flag byte is 00.
						r = RunAPDU("00", "44", "01", "01", "", "C9" ,"");	
						sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
						 if(!sw.equals("90 00")){
							 // Leaves the loop early; the bytes copied so far, with the rest of
							 // the buffer still zero, are still encoded below.
							 System.out.println("Read Certificate cont error:"+sw);
							 break;
						 }
						 readBuffer=r.getData();
						 System.arraycopy(readBuffer, 1, certContent, index, readBuffer.length-1);
						 index +=readBuffer.length-1;
	
					}while((readBuffer[0] != 0x00));
					
					rtn=StringUtil.base64Encode(certContent);
							    	
			    }else{
			    	System.out.println("Read Certificate error:"+sw);
			    }
		    }else{
				   System.out.println("select EF8001 error:"+sw);
		    }
	    }else{
	    	System.out.println("cert length error");
	    }
	    return rtn;
	  }
	 

	 /**
	  * Each field is a hex string; Sdata must not be null because its length is read, while any
	  * other field may be absent.
	  */
	 ResponseAPDU RunAPDU(String Scla, String Sins, String Sp1, String Sp2, String Sp3, String Sle, String Sdata) {

		    TWCACommandAPDU apdu = null;
		    ResponseAPDU Resp = null;
		    
		    Integer cla = StringUtil.parseHex(Scla);
		    Integer ins = StringUtil.parseHex(Sins);
		    Integer p1 = StringUtil.parseHex(Sp1);
		    Integer p2 = StringUtil.parseHex(Sp2);
		    Integer p3 = StringUtil.parseHex(Sp3);
		    Integer le = StringUtil.parseHex(Sle);
		    byte[] data = StringUtil.stringToByteArr(Sdata);

		    
		    // The single & evaluates both sides; no data and no Le gives a header-only command.
		    if ((Sdata.length() == 0) & (le == null)) {
		      apdu = new TWCACommandAPDU(cla, ins, p1, p2);
		    } else if ((p3 == null) & (le == null)) {
		      apdu = new TWCACommandAPDU(cla, ins, p1, p2, data);
		    } else if (le == null) {
		      apdu = new TWCACommandAPDU(cla, ins, p1, p2, data, 0, p3);
		    } else {
		      // With Le present and no P3, Lc defaults to the data length before Le is appended.
		      if (p3 == null)
		        p3 = Integer.valueOf(data.length);
		      apdu = new TWCACommandAPDU(cla, ins, p1, p2,
		        data, 0, p3, le);
		    }


		    // javax CommandAPDU parses the encoded bytes again and throws IllegalArgumentException
		    // if they do not form a valid APDU.
		    CommandAPDU tmp = new CommandAPDU(apdu.getBytes());
		    System.out.println("send APUD : " + StringUtil.byteArrToString(apdu.getBytes(), " "));
		    try
		    {
		      Resp = SC.getChannel().transmit(tmp);
		    } catch (CardException ex) {
		      System.out.println(ex.getMessage());
		      // no answer from the card: 6F 00 (no precise diagnosis), so the caller sees an error status
		      Resp = new ResponseAPDU(new byte[] { (byte) 0x6F, 0x00 });
		    }

		    String sw = StringUtil.byteToHex(Resp.getSW1()) + " " + StringUtil.byteToHex(Resp.getSW2());

		    String dataoutHex = StringUtil.byteArrToString(Resp.getData(), " ");
		    
		    // Logs the response data in hex directly followed by the status word.
		    System.out.println("recv APUD : " + dataoutHex + sw);
		    
		    return Resp;
		  }
	 
	 
		public String getStringLables() {
			return stringLables;
		}

		public int moveCertificate(String source , String dist ) {
		    int rtn = 0;		   

		    // INS 72 with Lc 04, so source and dist are two 4-hex-digit ids joined into 4 bytes,
		    // e.g. "8001" and "8002" give 80 01 80 02.
		    ResponseAPDU r = RunAPDU("00", "72", "00", "00", "04", "",  source+dist);
		    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
		    if (sw.equals("90 00")) {
				System.out.println("moveCertificate " + source + " to " + dist +" ok" );
			} else {
						
		      System.out.println("moveCertificate " + source + " to " + dist +" error " + sw);
		      rtn = ErrorHandle.TWCA_MOVECERT_ERROR;
		    }
		    return rtn;
		  }
		
		 public int ReadCertificateObjectInfo() {
			  int rtn = 0;	   
			  String le = "16";
			  
			  // Same INS 4C read of 22 bytes as ReadCertInfo but with no file selected first, so
			  // it depends on whatever file is already current.
			  ResponseAPDU r = RunAPDU("00", "4C", "00", "00", "", le, "");
			  String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			  
			  if (sw.equals("66 10")) {
					System.out.println("ReadCertificateObjectInfo: TWCA_CLEAR8010_NO_SECURITY_ERROR " + sw);
					rtn = ErrorHandle.TWCA_CLEAR8010_NO_SECURITY_ERROR;
				} else if (!sw.equals("90 00")) {			
			      System.out.println("ReadCertificateObjectInfo: Read Certificate Object Info error " + sw);
			      rtn = ErrorHandle.TWCA_READREC_ERROR;
			    }
			    
			    // Stored as hex whatever the status, so an error leaves whatever data the response
			    // carried.
			    certificateObjectInfo=StringUtil.byteArrToString(r.getData(),"");
			    return rtn;
			  }
		 
		 public int ReadCertificateObjectInfoToAsciiString() {
			  int rtn = 0;	   
			  // Le 8C asks for 140 bytes, the longer record that ReadCertificateObjectInfoCN
			  // slices.
			  String le = "8C";
			  
			  ResponseAPDU r = RunAPDU("00", "4C", "00", "00", "", le, "");
			  String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			  
			  if (sw.equals("66 10")) {
					System.out.println("ReadCertificateObjectInfo: TWCA_CLEAR8010_NO_SECURITY_ERROR " + sw);
					rtn = ErrorHandle.TWCA_CLEAR8010_NO_SECURITY_ERROR;
				} else if (!sw.equals("90 00")) {			
			      System.out.println("ReadCertificateObjectInfo: Read Certificate Object Info error " + sw);
			      rtn = ErrorHandle.TWCA_READREC_ERROR;
			    }
			    
			    certificateObjectInfo=StringUtil.byteArrToAsciiString(r.getData(),"");
			    return rtn;
			  }
		 
		 public int listAllLabelObjectNamesToAsciiString() {
			    int rtn = 0;	   
			    String le="00";
			    ResponseAPDU r;
			    String sw;
			    do{
			    	r = RunAPDU("00", "74", "00", "00", "", le, "");
			    	 sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			    	 
			    	 // 6C XX: retry with Le set to the length the card reports in SW2
			    	 if(sw.subSequence(0, 2).equals("6C")){
			    		 // Same 6C xx retry as listAllLabelObjectNames, with the result kept as
			    		 // ASCII instead of hex.
			    		 le = sw.substring(3, 5);
			    	 }
			    	
			    }while(sw.subSequence(0, 2).equals("6C"));


			    if (sw.equals("66 10")) {
					System.out.println("listAllLabelObjectNames: TWCA_CLEAR8010_NO_SECURITY_ERROR " + sw);
					rtn = ErrorHandle.TWCA_CLEAR8010_NO_SECURITY_ERROR;
				}else if (sw.equals("66 02")) {
					sw="90 00";
			    }else if (!sw.equals("90 00")) {			
			      System.out.println("listAllLabelObjectNames: TWCA_CLEAR8010_ERROR " + sw);
			      rtn = ErrorHandle.TWCA_CLEAR8010_ERROR;
			    }
			    stringLables=StringUtil.byteArrToAsciiString(r.getData(),"");
			    return rtn;
			  }
		 
		 public int ReadCertificateObjectRdcordToAsciiString(String labelName) {
			    int rtn = 0;		    
			    
			    // INS 7E with a 36-byte label (Lc 24) and Le 00; stringRecord is overwritten even
			    // when the status is not 90 00.
			    ResponseAPDU r = RunAPDU("00", "7E", "00", "00", "24", "00" ,labelName);
			    String sw = StringUtil.byteToHex(r.getSW1()) + " " + StringUtil.byteToHex(r.getSW2());
			    if (sw.equals("90 00")) {
			      System.out.println("delete Label Object Record: delete Label Object Record success");
			    }else{
			    	System.out.println("delete Label Object Record: delete Label Object Record error " + sw);
					rtn=ErrorHandle.TWCA_ERROR;
			    }
			    stringRecord=StringUtil.byteArrToAsciiString(r.getData(),"");
			    
			    return rtn;
			  }	
		 
		 public String ReadCertificateObjectInfoCN() {
			  String rtn = null;
			  
			  if(ReadCertificateObjectInfoToAsciiString()==0){
				  // Takes everything from character 74 to the end of the 140-byte info and trims
				  // it; null when the read failed.
				  rtn = certificateObjectInfo.substring(74, certificateObjectInfo.length()).trim();
			  }
			  return rtn;
		  }
		 
		 public String getCertificateObjectInfo() {
			  return  certificateObjectInfo;
		  }
		 
		 public String ReadLabelObjectRecordEF(String labelName) {
			  String rtn = null;
			  
			  // labelName is given as text and converted with asciiToHex before sending, so it
			  // must be 36 characters to fill Lc 24.
			  if(ReadCertificateObjectRdcordToAsciiString(StringUtil.asciiToHex(labelName))==0){
				  // Returns the single character at index 40 of the record, passed through
				  // asciiToHex; null when the read failed.
				  rtn=StringUtil.asciiToHex(stringRecord.substring(40, 41));
			  }
			  return rtn;
		  }
		 
}
