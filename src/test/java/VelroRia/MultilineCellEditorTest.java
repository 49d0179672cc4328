/*
 * Drives MultilineCellEditor inside a JTable by calling its popup and key listeners directly,
 * checking that closing the popup commits the typed text to the cell and fires an action, while
 * Escape before closing keeps the old value.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import org.junit.jupiter.api.Test;

class MultilineCellEditorTest {

    /**
     * Reads a private field of the editor by name, so renaming popup or textArea in
     * MultilineCellEditor breaks these tests.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = MultilineCellEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Opens and closes the popup as Swing does, typing text in between and, if asked, Escape. */
    private static void edit(MultilineCellEditor editor, String text, boolean escape) throws Exception {
        JPopupMenu popup = (JPopupMenu) field(editor, "popup");
        JTextArea area = (JTextArea) field(editor, "textArea");
        PopupMenuEvent event = new PopupMenuEvent(popup);
        // The listeners are called directly, so no window has to be shown.
        for (PopupMenuListener l : popup.getPopupMenuListeners()) {
            l.popupMenuWillBecomeVisible(event);
        }
        area.setText(text);
        if (escape) {
            for (KeyListener l : area.getKeyListeners()) {
                l.keyPressed(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        }
        for (PopupMenuListener l : popup.getPopupMenuListeners()) {
            l.popupMenuWillBecomeInvisible(event);
        }
    }

    @Test
    void editsATableCellThroughItsPopup() throws Exception {
        JTable table = new JTable(new Object[][] { { "first line" } }, new Object[] { "Notes" });
        MultilineCellEditor editor = new MultilineCellEditor(20);
        table.setDefaultEditor(Object.class, editor);
        List<String> committed = new ArrayList<>();
        // The action command carries the committed text.
        editor.addActionListener(e -> committed.add(e.getActionCommand()));

        assertTrue(table.editCellAt(0, 0));
        assertEquals("first line", editor.getCellEditorValue());
        edit(editor, "one\ntwo", false);
        assertEquals("one\ntwo", table.getValueAt(0, 0));
        assertEquals(List.of("one\ntwo"), committed);

        assertTrue(table.editCellAt(0, 0));
        // Escape and then closing the popup leaves the cell unchanged, puts the old text back in
        // the area and ends editing.
        edit(editor, "dropped", true);
        assertEquals("one\ntwo", table.getValueAt(0, 0));
        assertEquals("one\ntwo", ((JTextArea) field(editor, "textArea")).getText());
        assertFalse(table.isEditing());
        // getColumns reports the width given to the constructor.
        assertEquals(20, editor.getColumns());
    }
}
