/*
 * Reads a whole local file into a byte array as a PrivilegedAction. It returns null if the file
 * does not exist or reading fails, after printing a message.
 */
package bc138.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

public class LocalFileReadPrivilegedAction implements PrivilegedAction
{
    private String localFileName = null;

    public LocalFileReadPrivilegedAction(String fileName)
    {
        localFileName = fileName;
    }

    public Object run()
    {
        Object ret = null;
        InputStream is = null;
        File file = null;

        file = new File(localFileName);
        if (!file.exists())
        {
            // A missing file only prints a message, and ret stays null.
            System.out.println("檔案 : "+localFileName+" 不存在, 無法讀取");
        }
        else
        {
            // The buffer is sized from the file length cast to int, and it is filled by a single
            // read call.
            int fileLen = (int)file.length();
            try
            {
                ret = new byte[fileLen];
                is = new FileInputStream(file);
                is.read((byte[])ret);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("localFileName :"+localFileName+" error read!");
                // Clearing ret makes a failed read return null rather than a partly filled buffer.
                ret = null;
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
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
