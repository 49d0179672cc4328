package VelroRia;

import javax.swing.JTextField;

/**
 * A text field as wide as its number of columns.
 */
class ColumnTextField extends JTextField {

    public ColumnTextField(int columns) {
        // The column count sets the preferred width; it doesn't limit the text.
        super(columns);
    }
}
