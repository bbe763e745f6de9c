package com.welnotix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PasswdForm$3 extends MouseAdapter {
    final PasswdForm this$0;
    
    PasswdForm$3(PasswdForm form) {
        this.this$0 = form;
    }
    
    /**
     * Only mouse clicks reach here; Enter is handled by the key listener. A disabled button still
     * gets mouse events, so a click counts only while OK is enabled.
     */
    public void mouseClicked(MouseEvent e) {
        if (this.this$0.btnOK.isEnabled())
            this.this$0.btnOKClicked(e);
    }
}
