/*
 * Shows a log file in a dialog whose text area has a line-number row header, filtered by five
 * level checkboxes. The constructor builds the level panel, the scrolling text area and the button
 * row, loads the file once through onReload, then shows the dialog. onReload rereads the whole
 * file and rebuilds the text from the lines whose level box is ticked, so a checkbox change takes
 * effect only after reload. A document listener keeps the number column wide enough as the text
 * changes.
 */
package com.welnotix.controller;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>Text area with line numbering</p>
 */
public class Log4jViewerFrame extends JDialog {
	private JPanel contentPane;
	private JTextArea textArea = new JTextArea();
	private LineNumberModelImpl lineNumberModel = new LineNumberModelImpl(textArea);
	private LineNumberComponent lineNumberComponent = new LineNumberComponent(lineNumberModel);
	private JScrollPane scroller;
	private JCheckBox cbLevelFatal;
	private JCheckBox cbLevelError;
	private JCheckBox cbLevelWarn;
	private JCheckBox cbLevelInfo;
	private JCheckBox cbLevelDebug;
	private JButton btnReload;

	/**
	 * Path opened by every onReload; a null or unreadable path makes the text area show the load
	 * error message.
	 */
	private String logFile = null;
	/**
	 * Placeholder text, replaced by the file content on the first successful load.
	 */
	private String dataOutput = "This is a demonstration of...\n" +
	"...line numbering using a JText area within...\n" +
	"...a JScrollPane";

	public Log4jViewerFrame(Frame owner,String logFile) {
		super(owner);
		this.logFile = logFile;

		this.setFont(new java.awt.Font("Dialog", 0, 16));

		this.setTitle("作業紀錄檢視");
		getContentPane().setLayout(new BorderLayout(0, 0));
		JPanel levelPanel = new JPanel();

		getContentPane().add(levelPanel,BorderLayout.NORTH);
		levelPanel.setLayout(new BoxLayout(levelPanel, BoxLayout.X_AXIS));

		JLabel lbLevel = new JLabel("顯示紀錄等級 :");
		lbLevel.setFont(new java.awt.Font("新細明體", 0, 16));
		levelPanel.add(lbLevel);

		cbLevelFatal = new JCheckBox("FATAL");
		cbLevelFatal.addItemListener(new java.awt.event.ItemListener(){
			public void itemStateChanged(ItemEvent event){
				// The null check is needed because setSelected(true) below fires this listener
				// before btnReload is created later in the constructor.
				if(btnReload!=null){
					if(!btnReload.isEnabled()){
						btnReload.setEnabled(true);
					}
				}
			}
		});
		cbLevelFatal.setForeground(java.awt.Color.BLACK);
		cbLevelFatal.setSelected(true);
		levelPanel.add(cbLevelFatal);

		cbLevelError = new JCheckBox("ERROR");
		cbLevelError.addItemListener(new java.awt.event.ItemListener(){
			public void itemStateChanged(ItemEvent event){
				if(btnReload!=null){
					if(!btnReload.isEnabled()){
						btnReload.setEnabled(true);
					}
				}
			}
		});
		cbLevelError.setForeground(java.awt.Color.BLACK);
		cbLevelError.setSelected(true);
		levelPanel.add(cbLevelError);


		cbLevelWarn = new JCheckBox("WARN");
		cbLevelWarn.addItemListener(new java.awt.event.ItemListener(){
			public void itemStateChanged(ItemEvent event){
				if(btnReload!=null){
					if(!btnReload.isEnabled()){
						btnReload.setEnabled(true);
					}
				}
			}
		});
		cbLevelWarn.setForeground(java.awt.Color.BLACK);
		cbLevelWarn.setSelected(true);
		levelPanel.add(cbLevelWarn);


		cbLevelInfo = new JCheckBox("INFO");
		cbLevelInfo.addItemListener(new java.awt.event.ItemListener(){
			public void itemStateChanged(ItemEvent event){
				if(btnReload!=null){
					if(!btnReload.isEnabled()){
						btnReload.setEnabled(true);
					}
				}
			}
		});
		cbLevelInfo.setForeground(java.awt.Color.BLACK);
		cbLevelInfo.setSelected(true);
		levelPanel.add(cbLevelInfo);

		cbLevelDebug = new JCheckBox("DEBUG");
		cbLevelDebug.addItemListener(new java.awt.event.ItemListener(){
			public void itemStateChanged(ItemEvent event){
				if(btnReload!=null){
					if(!btnReload.isEnabled()){
						btnReload.setEnabled(true);
					}
				}
			}
		});
		// DEBUG is the only level left unticked, so debug lines and tab-indented lines are hidden
		// on first load.
		cbLevelDebug.setForeground(java.awt.Color.BLACK);
		levelPanel.add(cbLevelDebug);

		JScrollPane scroller = new JScrollPane(textArea);
		scroller.setRowHeaderView(lineNumberComponent);
		getContentPane().add(scroller);
		pack();

		// Replaces the size chosen by pack() with a fixed 640 by 480.
		setSize(640,480);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Listener to allow line numbers to adjust when the text changes
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			// Each text change, including the whole-text replacement in onReload, recomputes the
			// number column width.
			public void insertUpdate(DocumentEvent e) {
				lineNumberComponent.adjustWidth();
			}
			public void removeUpdate(DocumentEvent e) {
				lineNumberComponent.adjustWidth();
			}
			public void changedUpdate(DocumentEvent e) {
				lineNumberComponent.adjustWidth();
			}
		});

		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane,BorderLayout.SOUTH);

        JButton btnClose = new JButton("結束");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent event) { dispose(); }
        });
        btnClose.setFont(new java.awt.Font("新細明體", 0, 16));
		// Pressing Enter in the dialog triggers Close.
		getRootPane().setDefaultButton(btnClose);
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        btnReload = new JButton("重新載入");
        btnReload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { onReload(); }
        });
        btnReload.setFont(new java.awt.Font("新細明體", 0, 16));
        buttonPane.add(btnReload);
        buttonPane.add(btnClose);

        // Runs only after btnReload and all checkboxes exist, since onReload reads their selection
        // state.
        onReload();

        setVisible(true);
	}

	private synchronized void onReload(){
		FileReader fr 		= null;
		BufferedReader br 	= null;
		String line=null;
		// Collects the kept lines, each given back its \n because readLine strips line ends.
		StringBuffer sb = new StringBuffer();
		int count = 0;

		try{
			fr = new FileReader(logFile);
			br = new BufferedReader(fr);
			boolean isAdmin = true;
			if(isAdmin){
				while ((line = br.readLine()) != null) {
					// Keywords are tested in order FATAL, ERROR, WARN, INFO, DEBUG and the first
					// hit decides which box filters the line: an INFO line whose message contains
					// "ERROR" is kept or dropped by the ERROR box.
					if(line.indexOf("FATAL")>0) {
						if(cbLevelFatal.isSelected()){
							sb.append(line+"\n");
						}
					}else if(line.indexOf("ERROR")>0 ) {
						if(cbLevelError.isSelected()){
							sb.append(line+"\n");
						}
					}else if(line.indexOf("WARN")>0 ) {
						if(cbLevelWarn.isSelected()){
							sb.append(line+"\n");
						}
					}else if(line.indexOf("INFO")>0 ) {
						if(cbLevelInfo.isSelected()){
							sb.append(line+"\n");
						}
					}else if(line.startsWith("\t") || line.indexOf("DEBUG")>0) {
						// Lines starting with a tab, such as stack-trace continuation lines,
						// follow the DEBUG box even when they belong to an ERROR entry.
						if(cbLevelDebug.isSelected()){
							sb.append(line+"\n");
						}
					}else{
						// Lines matching no keyword are always shown, whatever the checkboxes say.
						sb.append(line+"\n");
					}
				}
			}

			dataOutput = sb.toString();
			textArea.setText(dataOutput);
		}catch(Exception e){
			// Any failure, such as a missing file, replaces the whole text with this message, and
			// dataOutput keeps its previous value.
			textArea.setText("檔案 : "+logFile+", 載入有誤");
		}
		finally{
			// Closing br also closes fr, so the second close does nothing; errors while closing
			// are ignored.
			try{if(br!=null) br.close(); }catch(Exception e){}
			try{if(fr!=null) fr.close(); }catch(Exception e){}
		}
	}
}
