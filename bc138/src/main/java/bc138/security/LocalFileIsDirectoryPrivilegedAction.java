/*
 * Wraps a File.isDirectory check on a fixed path as a PrivilegedAction and returns the answer as a
 * Boolean object.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileIsDirectoryPrivilegedAction implements PrivilegedAction
{
    private String localFileName = null;

    public LocalFileIsDirectoryPrivilegedAction(String fileName)
    {
        localFileName = fileName;
    }

    public Object run()
    {
        Object ret = Boolean.FALSE; // default

        File file = new File(localFileName);

        // This is also false when the path does not exist.
        ret = Boolean.valueOf(file.isDirectory());

        return(ret);
    }
}
