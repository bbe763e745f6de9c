package com.welnotix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PasswdForm$2 extends KeyAdapter {
    final PasswdForm this$0;
    
    PasswdForm$2(PasswdForm form) {
        this.this$0 = form;
    }
    
    /**
     * At maxPasswdLen, printable characters from space to 127 are swallowed, while Backspace and
     * other control keys still work.
     */
    public void keyTyped(KeyEvent e) {// 限制長度
        char ch;
        
        if (this.this$0.edPassword.getPassword().length >= this.this$0.maxPasswdLen) {
            ch = e.getKeyChar();
            if (ch >= ' ' && ch <= 127) {// 是可印字元
                e.setKeyChar((char) 0);// 拒收該字元
                e.setKeyCode(0);// 禁止輸入該字元
            }
            
        }
    }
    
    /**
     * Re-checked on every release, so deleting below minPasswdLen disables OK again; with min 4,
     * Enter on 3 characters does nothing.
     */
    public void keyReleased(KeyEvent e) {// 處理 ENTER
        char ch;
        
        // 設定確認鈕
        // 狀態
        this.this$0.btnOK.setEnabled(this.this$0.edPassword.getPassword().length >= this.this$0.minPasswdLen);
        
        // 檢測 ENTER 鍵
        if (this.this$0.edPassword.getPassword().length >= this.this$0.minPasswdLen) {
            ch = e.getKeyChar();
            if (ch == '\n') { // 檢測 ENTER
                this.this$0.btnOKClicked(null);// 送出密碼
            }
        }
    }
}
