package com.welnotix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PasswdForm$1 extends WindowAdapter {
    final PasswdForm this$0;
    
    PasswdForm$1(PasswdForm form) {
        this.this$0 = form;
    }
    
    /**
     * Runs once the dialog is visible, when focus requests can succeed.
     */
    public void windowOpened(WindowEvent e) {
        this.this$0.requestFocus();// 設定預設焦點在自己
        this.this$0.edPassword.requestFocus(true);// 設定接收使用者輸入之焦點
    }
}
