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
        Object ret = new Boolean(false); // default

        File file = new File(localFileName);

        ret = new Boolean(file.isDirectory());

        return(ret);
    }
}
