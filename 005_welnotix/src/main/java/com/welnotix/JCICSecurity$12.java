package com.welnotix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Any typed character marks the form as changed; arrow and function keys do not.
 */
final class JCICSecurity$12 extends KeyAdapter {
    final JCICSecurity this$0;
    
    /**
     * Keeps the owning form so typing can mark it changed.
     */
    JCICSecurity$12(JCICSecurity security) {
        this.this$0 = security;
    }
    
    public void keyTyped(KeyEvent e) {
        this.this$0.setDirty();
    }
}
