/*
 * Key listener that disposes its owner window when Escape is pressed and ignores every other key.
 */
package bison.key_sender;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public final class EscToDisposeKeyAdapter extends KeyAdapter {
    private final Window owner;

    public EscToDisposeKeyAdapter(Window owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent key_event) {
        switch (key_event.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                owner.dispose();
                break;
            default:
                break;
        }
    }

}
