package app.ui;

/**
 * Receives the action id chosen from a menu or bound to a key; action ids are string-table indices.
 */
public interface KeyListener {

    void perform(int actionId);
}
