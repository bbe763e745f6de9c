/*
 * Appends a byte array to a local file as a PrivilegedAction, creating the file if it is absent.
 * It returns Boolean.TRUE on success, or Boolean.FALSE when creation or writing fails.
 */
package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileAppendPrivilegedAction implements PrivilegedAction
{
    private String localFileName = null;
    private byte[] localBytes = null;

    public LocalFileAppendPrivilegedAction(String fileName, byte[] bytes)
    {
        localFileName = fileName;
        localBytes = bytes;
    }

    public Object run()
    {
        Object ret = Boolean.FALSE;
        FileOutputStream fos = null;
        File file = null;

        file = new File(localFileName);

        try
        {
            if (file.exists() || file.createNewFile())
            {
                // The true flag opens the file in append mode, so existing content is kept.
                fos = new FileOutputStream(localFileName,true);
                if (fos != null)
                {
                    int step = 256;
                    int index = 0;
                    boolean hasMore = true;

                    while (hasMore)
                    {
                        // Writes in 256-byte chunks, and the last chunk is the remainder. For 600
                        // bytes the writes are 256, 256, then 600 % 256 = 88. For 512 bytes the
                        // final write has length 0.
                        if (index+step>localBytes.length)
                        {
                            step = localBytes.length % step;
                            hasMore = false;
                        }

                        fos.write(localBytes,index,step);
                        index += step;
                    }

                    ret = Boolean.TRUE;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are printed, not thrown, so callers see only the FALSE result.
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return(ret);
    }
}
