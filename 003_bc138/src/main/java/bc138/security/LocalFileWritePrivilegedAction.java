package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileWritePrivilegedAction implements PrivilegedAction {
	private String localFileName = null;
	private byte[] localBytes = null;
	public LocalFileWritePrivilegedAction(String fileName, byte[] bytes) {
		localFileName = fileName;
		localBytes = bytes;
	}
	
	@Override
	public Object run() {
		Object ret = Boolean.valueOf(false);
		FileOutputStream fos = null;
		File file = null;
		file = new File(localFileName);
		if (!file.exists()) {
			try {
				fos = new FileOutputStream(localFileName);
				if (fos == null) {
					return ret;
				}
				fos.write(localBytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}
			ret = Boolean.valueOf(true);
		}
		return ret;
	}
}
