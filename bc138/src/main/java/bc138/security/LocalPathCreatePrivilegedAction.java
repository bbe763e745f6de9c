/*
 * Ensures a local directory exists as a PrivilegedAction, creating missing parent directories too.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalPathCreatePrivilegedAction implements PrivilegedAction {
	String pathName = null;
	public LocalPathCreatePrivilegedAction(String pathName) {
		this.pathName = pathName;
	}

	@Override
	public Object run() {
		Object ret = null;
		File path = null;

		try {
			path = new File(pathName);
			// Any existing path, even a plain file, yields true; a failed mkdirs yields false, and
			// an exception leaves null.
			if (path.exists())
				ret = Boolean.valueOf(true);
			else
				ret = Boolean.valueOf(path.mkdirs());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
