/*
 * Shows a Swing open dialog, as a PrivilegedAction, in which the user picks a PFX or P12 file.
 * run() builds a JFileChooser with the given title, parent frame and starting folder, and allows
 * only the extension filter. It returns the chosen path as a String, or null when the user cancels
 * or anything throws.
 */
package bc138.security;

import com.welnotix.TheFileFilter;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LocalFileSelectPrivilegedAction implements PrivilegedAction
{
    private String title = null;
    private java.awt.Frame parent = null;
    private String currentDir = null;

    public LocalFileSelectPrivilegedAction(java.awt.Frame parent, String title)
    {
        // No starting folder is given; JFileChooser then opens in its default directory.
        this(parent, title, null);
    }

    public LocalFileSelectPrivilegedAction(java.awt.Frame parent, String title, String currentDir)
    {
        this.title = title;
        this.parent = parent;
        this.currentDir = currentDir;
    }

    public Object run()
    {
        Object ret = null;

        try
        {
            JFileChooser fileChooser = new JFileChooser(currentDir);
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            // Directories can be chosen as well as files, so the returned path may name a folder.
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setDialogTitle(title);

            // With the accept-all filter removed, TheFileFilter is the only filter, so only .pfx
            // and .p12 files (any case) and folders are listed.
            fileChooser.setAcceptAllFileFilterUsed(false);

            FileFilter filter = new TheFileFilter("PFX Files(*.pfx,*.p12)",
                new String[] { "pfx", "p12" });
            fileChooser.addChoosableFileFilter(filter);

            int returnVal = fileChooser.showOpenDialog(parent);
            if(returnVal == fileChooser.APPROVE_OPTION)
            {
                ret = fileChooser.getSelectedFile().getPath();
            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, and run() returns null, the same as a cancel.
            e.printStackTrace();
        }

        return(ret);
    }
}
