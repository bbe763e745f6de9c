/*
 * Renames or moves a local file as a PrivilegedAction and returns whether it succeeded as a
 * Boolean.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileRenamePrivilegedAction implements PrivilegedAction {
	private String oldFileName = null;

	private String newFileName = null;

	public LocalFileRenamePrivilegedAction(String oFileName, String nFileName) {
		oldFileName = oFileName;
		newFileName = nFileName;
	}

	@Override
	public Object run() {
		Object ret = Boolean.valueOf(false);

		File nFile = new File(newFileName);
		File oFile = new File(oldFileName);

		// A missing source gives false without trying; otherwise File.renameTo decides, and its
		// outcome depends on the platform, for example when the target already exists.
		if (oFile.exists())
			ret = Boolean.valueOf(oFile.renameTo(nFile));
		return ret;
	}
}
