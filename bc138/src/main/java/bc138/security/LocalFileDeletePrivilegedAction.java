/*
 * Deletes a local file as a PrivilegedAction and returns Boolean true when the file is gone
 * afterwards, including when it never existed.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileDeletePrivilegedAction implements PrivilegedAction {
	private String localFileName = null;
	public LocalFileDeletePrivilegedAction (String fileName) {
		localFileName = fileName;		
	}

	@Override
	public Object run() {
		Object ret = Boolean.valueOf(false);
		File file = new File(localFileName);
		// A missing file counts as success; otherwise File.delete decides, which gives false for
		// example on a non-empty directory.
		if (!file.exists())
			ret = Boolean.valueOf(true);
		else
			ret = Boolean.valueOf(file.delete());
		
		return ret;
	}
}
