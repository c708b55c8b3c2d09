/*
 * Base panel for dialog content. The constructor applies the common font, and title is a plain
 * property. doSave and doCancel return true, so a subclass overrides them to keep the dialog open.
 */
package kasa.swing;

import java.awt.Dimension;

import javax.swing.JPanel;

/**Panel obsahu dialogu (kasa.WindowDialog): nesie titulok a rozhoduje o zatvoreni dialogu cez
 * doSave (OK) a doCancel (Zrusit).
 */
public class TngPanel extends JPanel {
	private String title;

	public TngPanel() {
		TngSwing.initComponent(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**Velkost panelu zvacsi tak, aby sa don zmestil cely obsah (nie mensia ako navrhova velkost). */
	public void setOptimalSize() {
		Dimension p = getPreferredSize();
		// Math.max means the panel only grows: a panel 400 wide with preferred width 300 stays
		// 400, while one 200 wide becomes 300.
		setSize(Math.max(getWidth(), p.width), Math.max(getHeight(), p.height));
	}

	/**Ako setOptimalSize, ale len vyska; sirka zostava. */
	public void setOptimalHeight() {
		setSize(getWidth(), Math.max(getHeight(), getPreferredSize().height));
	}

	/**Potvrdenie dialogu. @return true ak sa dialog moze zatvorit */
	public boolean doSave() throws Exception {
		return true;
	}

	/**Zrusenie dialogu. @return true ak sa dialog moze zatvorit */
	public boolean doCancel() throws Exception {
		return true;
	}
}
