package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileAppendPrivilegedAction implements PrivilegedAction {
	private String localFileName = null;
	private byte[] localBytes = null;
	public LocalFileAppendPrivilegedAction(String fileName, byte[] bytes) {
		localFileName = fileName;
		localBytes = bytes;
	}
	@Override
	public Object run() {
		Object ret = Boolean.valueOf(false);

		FileOutputStream fos = null;
		File file = null;
		// 檔案不存在且無法建立新檔的話, 回傳 false
		file = new File(localFileName);
		try {
			if (!file.exists() && !file.createNewFile())
				return ret;
			fos = new FileOutputStream(localFileName, true);
			
			if (fos == null)
				return ret;

			// 以每次 256 bytes 逐步寫入
			int step = 256; 
			int index = 0;
			boolean hasMore = true;
			while (hasMore) {
				if ((index + step) > localBytes.length) {
					step = localBytes.length % step;
					hasMore = false;
				}
				fos.write(localBytes, index, step);
				index += step;
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		ret = Boolean.valueOf(true);

		return ret;
	}
}
