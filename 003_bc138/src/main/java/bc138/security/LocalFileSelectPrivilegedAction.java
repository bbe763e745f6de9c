package bc138.security;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

public class LocalFileSelectPrivilegedAction implements PrivilegedAction {
	private String title = null;
	private Frame parent = null;

	public LocalFileSelectPrivilegedAction(Frame parent, String title) {
		this.title = title;
		this.parent = parent;
	}

	@Override
	public Object run() {
		Object ret = null;

		try {
			
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fileChooser.setDialogTitle(title);
			int returnVal = fileChooser.showOpenDialog(parent);

			if (returnVal == JFileChooser.APPROVE_OPTION)
				ret = fileChooser.getSelectedFile().getPath();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
