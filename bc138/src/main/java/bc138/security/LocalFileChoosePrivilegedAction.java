/*
 * Shows a Swing file chooser as a PrivilegedAction and returns the selected path as a string, or
 * null when the user does not approve. Each of the three setters sets both the selection mode and
 * the dialog type, so whichever one is called last decides the dialog. If none is called, the
 * chooser opens files only.
 */
package bc138.security;

import java.awt.Component;
import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

public class LocalFileChoosePrivilegedAction implements PrivilegedAction {
	private String dialogTitle = null;
	// 如果設定爲 JFileChooser.OPEN_DIALOG 或是 setFileOpenDialog()
	// 如果設定爲 JFileChooser.SAVE_DIALOG 或是 setFileSaveAsDialog()
	// 預設爲 JFileChooser.OPEN_DIALOG
	private int dialogType = JFileChooser.OPEN_DIALOG;

	// 如果設定爲 JFileChooser.DIRECTORIES_ONLY 或是 setPathSelectDialog()
	// 如果設定爲 JFileChooser.FILES_AND_DIRECTORIES 或是 setFileOpenDialog()
	// 或是 setFileSaveAsDialog()
	// 預設爲 JFileChooser.FILES_ONLY
	private int dialogFileSelectionMode = JFileChooser.FILES_ONLY;

	private String defaultPath = "";

	private Component parent = null;

	/**
	 * parent may be null, in which case the chooser is shown without an owner component.
	 */
	public LocalFileChoosePrivilegedAction(Component parent, String title) {
		this.parent = parent;
		dialogTitle = title;
	}

	public void setPathSelectDialog() {
		dialogFileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
		dialogType = JFileChooser.OPEN_DIALOG;
	}

	public void setFileOpenDialog() {
		dialogFileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
		dialogType = JFileChooser.OPEN_DIALOG;
	}

	public void setFileSaveAsDialog() {
		dialogFileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
		dialogType = JFileChooser.SAVE_DIALOG;
	}

	public void setDefaultPath(String path) {
		defaultPath = path;
	}

	@Override
	public Object run() {
		Object ret = null;

		File file = null;

		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(dialogTitle);
		// 設定 檔案選取模式
		chooser.setDialogType(dialogType);
		chooser.setFileSelectionMode(dialogFileSelectionMode);

		// 依設定的 dialogType 顯示對話框
		int returnVal = chooser.showDialog(parent, null);

		// Cancel and error both return values other than APPROVE_OPTION and leave ret null.
		if (returnVal == JFileChooser.APPROVE_OPTION)
			ret = chooser.getSelectedFile().getPath();

		return ret;
	}
}
