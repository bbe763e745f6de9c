/*
 * Shows a directory-only chooser as a PrivilegedAction and returns the chosen folder's path, or
 * null.
 */
package bc138.security;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

public class LocalPathSelectPrivilegedAction implements PrivilegedAction {
	private String title = null;
	private String currentDir = null;
	private Frame parent = null;

	public LocalPathSelectPrivilegedAction(Frame parent, String title, String currentDir) {
		this.parent = parent;
		this.title = title;
		this.currentDir = currentDir;
	}

	@Override
	public Object run() {
		Object ret = null;

		try {
			// A null currentDir makes JFileChooser start in the user's default directory.
			JFileChooser fileChooser = new JFileChooser(currentDir);
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setDialogTitle(title);

			int returnVal = fileChooser.showOpenDialog(parent);

			// Cancel, a closed dialog or an exception (printed below) all leave ret null, so
			// callers must test for null.
			if (returnVal == JFileChooser.APPROVE_OPTION)
				ret = fileChooser.getSelectedFile().getPath();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
