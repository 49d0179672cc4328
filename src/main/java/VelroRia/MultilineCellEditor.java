package VelroRia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor with a read-only text field and a button. The popup text area does the
 * multi-line editing; closing it commits, while Escape cancels.
 */
class MultilineCellEditor
extends AbstractCellEditor
implements TableCellEditor
{
	//
	// private member variables
	//

	/**
	 * Actual panel.
	 */
	private JPanel  panel;

	/**
	 * Base text field.
	 */
	private JTextField   textField;

	/**
	 * Popup button.
	 */
	private JButton      button;

	/**
	 * Popup use to contain the wrapping text area.
	 */
	private JPopupMenu   popup;

	/**
	 * Text area for editing.
	 */
	private JTextArea    textArea;

	/**
	 * Current value of the editor.
	 */
	private String value;

	/**
	 * Width for the editor.
	 */
	private int   columns;


	/**
	 * Tells if the popup is displayed on screen.
	 */
	boolean popupShown = false;

	/**
	 * Flag to see if we are exiting the popup via ESC.
	 */
	private boolean cancelled;
	

	/**
	 * Default constructor.
	 *
	 * @param columns editor width
	 */
	public MultilineCellEditor(
		int columns)
	{
		// Create panel.

		this.panel = new JPanel(new BorderLayout());

		// Build text field for single line editing and put it in center.

		this.textField = new ColumnTextField( columns );

		// Not editable, because edits happen only in the popup.
		this.textField.setEditable ( false );

		this.panel.add(this.textField, BorderLayout.CENTER);

		this.button = new JButton("\u25bc");

		this.button.addActionListener (

			new ActionListener()

			{
				@Override
				public void actionPerformed(
					ActionEvent event)
				{
					togglePopup();
				}
			}

		);
		
		this.panel.add(this.button, BorderLayout.EAST);

		// Build popup menu (but do not show it).

		this.popup    = new JPopupMenu();
		// Fixed at 5 rows by 40 columns. The columns argument sizes only the text field and is
		// what getColumns reports.
		this.textArea = new JTextArea (5, 40);

		this.textArea.setFont         ( this.textField.getFont() );
		this.textArea.setLineWrap     ( true );
		this.textArea.setWrapStyleWord( true );

		this.textArea.setName("MultilineEditor");

		JScrollPane scrollPane = new JScrollPane(this.textArea);
		
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		popup.setLayout( new BorderLayout() );
		popup.add      ( scrollPane, BorderLayout.CENTER );

		this.columns = columns;

		installListeners();
	}

	/**
	 * Stored in listenerList. Action listeners fire after a committed popup edit, with the value
	 * as the command.
	 */
	public void addActionListener(
		ActionListener listener)
	{
		listenerList.add(ActionListener.class, listener);
		
		return;
	}

	/**
	 * These listeners receive the text area's focus gained and lost events.
	 */
	public void addFocusListener(
		FocusListener listener)
	{
		listenerList.add(FocusListener.class, listener);
		
		return;
	}

	/**
	 * popupShown is tracked here, not read from the popup. The text area is reloaded from value on
	 * each opening, so earlier uncommitted text is dropped.
	 */
	private void togglePopup()
	{
		if (!popupShown)
		{
			popup.show      ( this.panel, 0, this.panel.getHeight() );
			textArea.setText( this.value );
			textArea.requestFocus();
		}
		else
		{
			popup.setVisible ( false );
		}
		
		popupShown = !popupShown;
	}

	@Override
	public Component getTableCellEditorComponent(
		JTable  t,
		Object  value,
		boolean isSelected,
		int     row,
		int     column)
	{
		// A null cell value stays null rather than becoming the text "null". Each new edit starts
		// with the popup marked hidden.
		setValue( value != null ? value.toString() : null );
		
		popupShown = false;

		return this.panel;
	}

	@Override
	public Object getCellEditorValue()
	{
		return getValue();
	}

	private void setValue(
		String value)
	{
		this.value = value;

		this.textField.setText( this.value );
	}

	public String getValue()
	{
		return this.value;
	}

	public int getColumns()
	{
		return this.columns;
	}

	private void installListeners()
	{
        // Install focus listeners for single line mode.

        this.textField.addFocusListener (

			new FocusAdapter()

			{
				@Override
				public void focusGained(
					FocusEvent event)
				{
					// Focus reaching the text field opens the popup, so tabbing into the cell
					// starts editing.
					togglePopup();
				}
			}

        );

		this.textArea.addKeyListener(

			new KeyAdapter()

			{
				@Override
				public void keyPressed(
					KeyEvent event)
				{
					if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						// Read when the popup becomes invisible, to choose between cancelling and
						// committing.
						cancelled = true;
					}
					
					return;
				}
			}

		);

		this.textArea.addFocusListener(

			new FocusAdapter()

			{
				@Override
				public void focusGained(
					FocusEvent event)
				{
					FocusListener[] listeners =
						listenerList.getListeners( FocusListener.class );

					if (listeners != null)
					{
						for (int i = 0;i < listeners.length;i++)
						{
							listeners[i].focusGained(event);
						}
					}

					return;
				}

				@Override
				public void focusLost(
					FocusEvent event)
				{
					FocusListener[] listeners =
						listenerList.getListeners( FocusListener.class );

					if (listeners != null)
					{
						for (int i = 0;i < listeners.length;i++)
						{
							listeners[i].focusLost(event);
						}
					}
					
					return;
				}
			}

		);

		// Install close listener for popup.

		this.popup.addPopupMenuListener(

			new PopupMenuListener()
			{
				@Override
				public void popupMenuWillBecomeVisible  ( PopupMenuEvent e ) { cancelled = false; }
				@Override
				public void popupMenuCanceled           ( PopupMenuEvent e ) {}

				@Override
				public void popupMenuWillBecomeInvisible( PopupMenuEvent event )
				{
					// Only Escape cancels. Any other close commits the text area's contents.
					if (cancelled)
					{
						// We are cancelling the edit.

						textArea.setText      ( getValue() );
						cancelCellEditing     ();
					}
					else
					{
						// We are done and accepting text as the edit value.

						setValue        ( textArea.getText() );
						// setValue runs first, so getCellEditorValue already returns the new text
						// when editing stops.
						stopCellEditing ();

						// Inform anyone who needs to know we did so ...

						ActionListener[] listeners =
							listenerList.getListeners( ActionListener.class );

						if (listeners != null)
						{
							for (int i = 0;i < listeners.length;i++)
							{
								listeners[i].actionPerformed(
									new ActionEvent(
										MultilineCellEditor.this,
										ActionEvent.ACTION_PERFORMED,
										getValue()));
							}
						}
					}
					return;
				}
			}

        );
	}
	
} // eop MultilineCellEditor
