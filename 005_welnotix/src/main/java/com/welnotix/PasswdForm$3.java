package com.welnotix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PasswdForm$3 extends MouseAdapter {
    final PasswdForm this$0;
    
    PasswdForm$3(PasswdForm form) {
        this.this$0 = form;
    }
    
    /**
     * Only mouse clicks reach here; Enter is handled by the key listener.
     */
    public void mouseClicked(MouseEvent e) {
        this.this$0.btnOKClicked(e);
    }
}
