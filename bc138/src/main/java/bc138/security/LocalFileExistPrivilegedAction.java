/*
 * Reports in a Boolean, as a PrivilegedAction, whether the given local path exists, whether it is
 * a file or a directory.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileExistPrivilegedAction implements PrivilegedAction {
	private String localFileName = null;
	public LocalFileExistPrivilegedAction (String fileName) {
		localFileName = fileName;
	}

	@Override
	public Object run() {
		Object ret = Boolean.valueOf(false);
		
		File file = new File(localFileName);
		ret = Boolean.valueOf(file.exists());
		
		return ret;
	}
}
