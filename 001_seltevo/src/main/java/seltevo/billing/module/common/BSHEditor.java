package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Editor of a BeanShell script: a text area with a fixed-width font in a scroll pane.
 */
public class BSHEditor
	extends JPanel
{
	private final JTextArea textPane = new JTextArea();

	public BSHEditor()
	{
		super( new BorderLayout() );
		textPane.setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
		textPane.setTabSize( 4 );
		add( new JScrollPane( textPane ), BorderLayout.CENTER );
	}

	/**
	 * The text component, for listeners on its keys and document.
	 */
	public JTextComponent getTextPane()
	{
		return textPane;
	}

	public String getText()
	{
		return textPane.getText();
	}

	public void setText( String text )
	{
		textPane.setText( text );
		textPane.setCaretPosition( 0 );
	}

	/**
	 * Selects from line/column to line/column, counted from 1 as the script parser reports them,
	 * and scrolls there. Positions outside the text are moved to its nearest end.
	 */
	public void select( int line1, int column1, int line2, int column2 )
	{
		int start = toOffset( line1, column1 );
		int end = Math.max( start, toOffset( line2, column2 ) );
		textPane.requestFocusInWindow();
		textPane.setCaretPosition( start );
		textPane.moveCaretPosition( end );
	}

	private int toOffset( int line, int column )
	{
		try
		{
			int lineIndex = Math.min( Math.max( line - 1, 0 ), textPane.getLineCount() - 1 );
			int lineStart = textPane.getLineStartOffset( lineIndex );
			int lineEnd = textPane.getLineEndOffset( lineIndex );
			return Math.min( lineStart + Math.max( column - 1, 0 ), lineEnd );
		}
		catch( BadLocationException e )
		{
			return 0;
		}
	}
}
