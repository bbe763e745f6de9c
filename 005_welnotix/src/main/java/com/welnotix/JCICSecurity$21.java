package com.welnotix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Re-reads the receiving node whenever a key is released in that field.
 */
final class JCICSecurity$21 extends KeyAdapter {
    final JCICSecurity this$0;
    
    JCICSecurity$21(JCICSecurity security) {
        this.this$0 = security;
    }
    
    /**
     * Runs on release, so the field already holds the edited text.
     */
    public void keyReleased(KeyEvent e) {
        this.this$0.onRecvNodeChange();
    }
}
