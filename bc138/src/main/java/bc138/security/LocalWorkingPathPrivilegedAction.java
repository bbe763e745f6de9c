/*
 * Resolves the process's current working directory to its canonical path as a PrivilegedAction.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalWorkingPathPrivilegedAction implements PrivilegedAction{
	
	@Override
	public Object run(){
		// Starts as an empty string, which is what callers get if resolution fails.
		Object ret = "";
		File file =null;
		try{
			file = new File(".");
			ret = file.getCanonicalPath();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
