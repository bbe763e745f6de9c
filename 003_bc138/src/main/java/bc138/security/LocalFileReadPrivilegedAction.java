package bc138.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

public class LocalFileReadPrivilegedAction implements PrivilegedAction{
	private String localFileName = null;
	
	public LocalFileReadPrivilegedAction(String fileName) {
		localFileName = fileName;
	}
	
	@Override
	public Object run() {
		Object ret = null;
		File file = new File(localFileName);
		if (!file.exists()) {
			System.out.println("檔案 : " + localFileName + " 不存在, 無法讀取");
			return ret;
		}
		
		int fileLen = (int) file.length();
		try {
			ret = new byte[fileLen];
			InputStream is = new FileInputStream(file);
			is.read((byte[]) ret);
			is.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("localFileName :" + localFileName + " error read!");
		}
		
		return ret;
	}
}
