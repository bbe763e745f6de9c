/*
 * Writes a byte array to a new local file as a PrivilegedAction. run() returns Boolean.TRUE only
 * when the file did not exist beforehand and the write finished; an existing file is left
 * untouched and FALSE is returned.
 */
package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileWritePrivilegedAction implements PrivilegedAction
{
    private String localFileName = null;
    private byte[] localBytes = null;

    public LocalFileWritePrivilegedAction(String fileName, byte[] bytes)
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
        // An existing file is never overwritten; the method returns FALSE without opening it.
        if (!file.exists())
        {
            try
            {
                fos = new FileOutputStream(localFileName);
                if (fos != null)
                {
                    fos.write(localBytes);

                    ret = Boolean.TRUE;
                }
            }
            catch (Exception e)
            {
                // A write failure is printed and ret stays FALSE; a partly written file may remain
                // on disk.
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed on every path, and an error while closing is ignored so
                // that it cannot change the result.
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
        }

        return(ret);
    }
}
