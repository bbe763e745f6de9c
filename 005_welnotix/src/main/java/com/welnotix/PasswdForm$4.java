package com.welnotix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PasswdForm$4 extends MouseAdapter {
    final PasswdForm this$0;
    
    PasswdForm$4(PasswdForm form) {
        this.this$0 = form;
    }
    
    /**
     * Only mouse clicks reach here.
     */
    public void mouseClicked(MouseEvent e) {
        this.this$0.btnCancelClicked(e);
    }
}
