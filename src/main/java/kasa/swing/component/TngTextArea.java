/*
 * Extends JTextArea with self-validation. getError(true) runs check, and a non-null message turns
 * the background to TngSwing.focusColorError and appends the message in red bold to the tooltip.
 * setBackground and setToolTipText only store the caller's values, which resolveBackground and
 * resolveToolTip merge with the current error, so showing an error does not lose those values.
 * Each permanent focus loss revalidates. Ctrl+Enter inserts a newline, Tab and Shift+Tab move
 * focus, and the popup trigger opens a copy/paste or a read-only menu.
 */
package kasa.swing.component;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Utilities;

import kasa.library.Nat;
import kasa.swing.TngDetailable;
import kasa.swing.TngSwing;

/**Specializovany komponent (vrstva/decorator) zalozeny na JTextArea pouzivany v TngSwing.
 */
public class TngTextArea extends JTextArea {
	protected boolean enterTransferFocus = true;

	/**
	 * When false, check reports empty content as an error.
	 */
	protected boolean nullable = true;
	/**
	 * A value of 0 or below, such as the -1 from the no-argument constructor, disables truncation
	 * in setText.
	 */
	protected int maxLength;
	/**
	 * Last result of check, with null meaning valid; only getError(true) updates it.
	 */
	protected String error;
	protected String toolTip;
	protected Color background;
	/**
	 * Kept apart from editable: the read-write popup appears only when this is false and the area
	 * is also editable.
	 */
	private boolean readOnly;//false
	private TngDetailable details;

	public TngTextArea() {
		this(-1);
	}

	public TngTextArea(int maxLength) {
		TngSwing.initComponent(this);
		this.maxLength = maxLength;

		setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		setDocument(new TngTextFieldFilter(0, maxLength));
	}

	@Override
	protected void processFocusEvent(FocusEvent e) {
		if(e.getID() == FocusEvent.FOCUS_GAINED) {
			// These hooks run before super notifies the registered FocusListeners.
			focusGained(e);
		} else if(e.getID() == FocusEvent.FOCUS_LOST) {
			focusLost(e);
		}
		super.processFocusEvent(e);
	}

	@Override protected void processKeyEvent(KeyEvent e) {
		if(e.getID()==KeyEvent.KEY_PRESSED) {
			// resolveFocus goes first, so a press it handles never reaches the Ctrl+Enter or Tab
			// branches.
			if(TngSwing.resolveFocus(this, e, enterTransferFocus))
				return;
			if(e.getKeyCode()==KeyEvent.VK_ENTER && e.isControlDown()) {
				e.consume();
				// Inserts the newline at the caret, replacing any selected text.
				replaceSelection("\n");
				return;
			}
			if(e.getKeyCode()==KeyEvent.VK_TAB) {
				// Shift+Tab moves focus backward and Tab with no modifiers forward; other
				// combinations such as Ctrl+Tab fall through to JTextArea.
				if(e.isShiftDown()) {
					e.consume();
					transferFocusBackward();
					return;
				}else if(e.getModifiers()==0) {
					e.consume();
					transferFocus();
					return;
				}
			}
		}
		super.processKeyEvent(e);
	}//processKeyEvent()

	@Override protected void processMouseEvent(MouseEvent e) {
		if(e.isPopupTrigger()) {
			// The trigger is consumed so the default mouse handling does not also run.
			e.consume();
			if(!readOnly && isEditable())
				readWritePopupMenu(e);
			else
				readOnlyPopupMenu(e);
			return;
		}
		super.processMouseEvent(e);
	}

	protected void focusGained(FocusEvent e) {//pre potomkov
		;
	}

	protected void focusLost(FocusEvent e) {
		// Temporary losses, such as the window being deactivated, skip validation, so the error
		// look changes only when focus really leaves.
		if(e.isTemporary())
			return;
		getError(true);//prekresli FocusColorError
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		setFocusable(!readOnly);
		setEditable(!readOnly);
		setBackground(readOnly ? TngSwing.readonlyBackgroundColor : null);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void changeFontAbsolute(int style, int size) {
		setFont(TngSwing.createFontAbsolute(getFont(), style, size));
	}

	public void changeFontRelative(int style, float factor) {
		setFont(TngSwing.createFontRelative(getFont(), style, factor));
	}

	public void enterNotTransferFocus() {//Enter neprenasa fokus na dalsi komponent
		enterTransferFocus = false;
	}

	@Override
	public void setText(String text) {
		// Null becomes empty and longer text is cut: with maxLength 5, "abcdefg" becomes "abcde";
		// the caret then returns to the start so long text shows from its beginning.
		if(text == null)
			text = "";
		else if(maxLength > 0 && text.length() > maxLength)
			text = text.substring(0, maxLength);
		super.setText(text);

		setCaretPosition(0);
	}

	public void empty() {
		setText("");
	}

	public boolean isEmpty() {
		return getText().isEmpty();
	}

	public boolean getNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public void setToolTipText(String toolTip) {
		this.toolTip = toolTip;
		resolveToolTip();
	}

	protected void resolveToolTip() {
		String h = toolTip;
		if(error != null) {
			// With toolTip "Name" and error "E" the result is "<html>Name<br><div
			// color=RED><b>E</b></div></html>"; with no error the stored tooltip, even null, is
			// passed unchanged.
			String errorHtml = "<div color=RED><b>" + error + "</b></div>";
			h = "<html>" + (toolTip==null ? "" : toolTip + "<br>") + errorHtml + "</html>";
		}
		super.setToolTipText(h);
	}

	@Override
	public void setBackground(Color background) {
		this.background = background;//interne si pamatam farbu pozadia ktoru zadal programator
		resolveBackground();
	}

	protected void resolveBackground() {
		Color b = background;
		if(error != null)
			b = TngSwing.focusColorError;
		super.setBackground(b);
	}

	/**Vrati chybu; pri revalidate znova overi obsah a prekresli pozadie a tooltip.
	 */
	public String getError(boolean revalidate) {
		if(!revalidate)
			return error;
		try {
			// Anything check throws becomes its toString as the message, so a failing check is
			// shown as an error rather than propagated.
			error = check();
		} catch(Throwable e) {
			error = e.toString();
		}
		resolveBackground();
		resolveToolTip();
		return error;
	}

	/* Overenie prazdnoty ak polozka nie je nullable */
	protected String check() {
		// Subclasses may override check to add rules, returning a message or null for valid.
		if(!getNullable() && this.isEmpty())
			return Nat.x("Polo\u017eka nesmie by\u0165 pr\u00e1zdna");
		return null;//null znamena o.k.
	}

	public int calcRows() {
		// Walks the rows as laid out, each starting one past the previous row's end, until a row
		// ends at the document length; wrapped lines count as separate rows, and -1 is returned on
		// BadLocationException.
		try {
			int start = 0;
			int end = -1;
			int rows = 0;
			do {
				start = Utilities.getRowStart(this, end + 1);
				end = Utilities.getRowEnd(this, start);
				rows++;
			} while(end < getDocument().getLength());
			return rows;

		} catch(BadLocationException e) {
			return -1;
		}
	}

	public int calcMaxRowWidth() {
		// Walks the same rows as calcRows, measuring each with the current font, and returns the
		// widest in pixels.
		try {
			int start = 0;
			int end = -1;
			int width = 0;
			FontMetrics fm = getFontMetrics(getFont());
			do {
				start = Utilities.getRowStart(this, end + 1);
				end = Utilities.getRowEnd(this, start);
				String line = getDocument().getText(start, end - start);
				int w = fm.stringWidth(line);
				if(w > width)
					width = w;
			} while(end < getDocument().getLength());
			return width;

		} catch(BadLocationException e) {
			return -1;
		}
	}

	public void setDetails(TngDetailable details) {
		this.details = details;
	}

	public TngDetailable getDetails() {
		return details;
	}

	protected void readOnlyPopupMenu(MouseEvent mouseEvent) {
		// Shows no menu for empty text; the copy and show actions use the whole text captured when
		// the menu opened, not the selection, and Details appears only when details is set.
		final String text = getText();
		if(text.isEmpty())
			return;

		var menu = new JPopupMenu();

		var mCopy = new JMenuItem(Nat.x("Kop\u00edrova\u0165"));
		mCopy.addActionListener( e -> {
			var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			var selection = new StringSelection(text);
			clipboard.setContents(selection, null);
		} );
		menu.add(mCopy);

		var mShowValue = new JMenuItem(Nat.x("Zobrazi\u0165"));
		mShowValue.addActionListener( e -> TngSwing.textShow(Nat.x("Hodnota"), text) );
		menu.add(mShowValue);

		if(null != details) {
			var mShowDetails = new JMenuItem(Nat.x("Podrobnosti"));
			mShowDetails.addActionListener( e -> TngSwing.textShow(Nat.x("Podrobnosti"), details.getDetails()) );
			menu.add(mShowDetails);
		}

		menu.show(this, mouseEvent.getX(), mouseEvent.getY());
	}

	protected void readWritePopupMenu(MouseEvent mouseEvent) {
		var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A menu appears only if there is text to copy or a string on the clipboard; paste inserts
		// at the caret, and failures in either action are reported through TngSwing.exceptionShow.
		boolean clipboardHasString = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
		final String text = getText();
		if(text.isEmpty() && !clipboardHasString)
			return;

		var menu = new JPopupMenu();
		if(!text.isEmpty()) {
			var mCopy = new JMenuItem(Nat.x("Kop\u00edrova\u0165"));
			mCopy.addActionListener(e -> {
				try {
					clipboard.setContents(new StringSelection(text), null);
				} catch(Throwable ex) {
					TngSwing.exceptionShow(ex);
				}
			});
			menu.add(mCopy);
		}
		if(clipboardHasString) {
			var mPaste = new JMenuItem(Nat.x("Vlo\u017ei\u0165"));
			mPaste.addActionListener(e -> {
				try {
					paste();
				} catch(Throwable ex) {
					TngSwing.exceptionShow(ex);
				}
			});
			menu.add(mPaste);
		}
		menu.show(this, mouseEvent.getX(), mouseEvent.getY());
	}
}//class
