/*
 * Extends JList into a single-selection list with fixed 32-pixel rows, a white background and a
 * TngListRendererSimple renderer. All content goes through a DefaultListModel: the initModel
 * methods install a new one, while refreshItems and the item accessors edit the current one
 * through getListModel's cast. Call an initModel method, initModelEmpty or setListModel before any
 * item method. Key presses are offered to TngSwing.resolveFocus first, and JList handles only
 * those it declines.
 */
package kasa.swing.component;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import kasa.swing.TngSwing;

/**Specializovany komponent zalozeny na JList/DefaultListModel pouzivany v TngSwing.
 * <br>- nastavi TngListRendererSimple
 * <br>- setFixedCellHeight(32)
 <br>- jednoduchsie INIT funkcie a praca s modelom
 */
public class TngList<E> extends JList<E> {
	/**
	 * True by default and cleared only by enterNotTransferFocus; it is passed to resolveFocus on
	 * every key press.
	 */
	protected boolean enterTransferFocus = true;

	public TngList() {
		TngSwing.initComponent(this);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setVisibleRowCount(0);
		setFixedCellHeight(32);
		setBackground(Color.WHITE);
		setCellRenderer(new TngListRendererSimple<>());
	}

	@Override protected void processKeyEvent(KeyEvent e) {
		// A true result from resolveFocus swallows the press, so JList's own key handling never
		// sees it.
		if(e.getID()==KeyEvent.KEY_PRESSED && TngSwing.resolveFocus(this, e, enterTransferFocus))
			return;
		super.processKeyEvent(e);
	}

	public void enterNotTransferFocus() {//Enter neprenasa fokus na dalsi komponent
		enterTransferFocus = false;
	}


	/**
	 * Installing anything other than a DefaultListModel makes getListModel and every item method
	 * below throw ClassCastException.
	 */
	@Deprecated
	@Override public void setModel(ListModel<E> model) {
		super.setModel(model);
	}

	@Deprecated
	@Override public ListModel<E> getModel() {
		return super.getModel();
	}

	public void setListModel(DefaultListModel<E> model) {
		super.setModel(model);
	}

	public DefaultListModel<E> getListModel() {
		return (DefaultListModel<E>) super.getModel();//vyhodi exception ak bol namontovany iny model
	}


	public void initModelEmpty() {
		super.setModel(new DefaultListModel<E>());
	}


	/**
	 * Replaces the model rather than clearing it, and selects index 0 when there is at least one
	 * item; an empty array leaves nothing selected.
	 */
	public void initModel(E... items) {
		var model = new DefaultListModel<E>();
		for(E item : items)
			model.addElement(item);
		super.setModel(model);
		if(model.getSize()>0)
			setSelectedIndex(0);
	}

	public void initModel(List<E> items) {
		var model = new DefaultListModel<E>();
		for(E item : items)
			model.addElement(item);
		super.setModel(model);
		if(model.getSize()>0)
			setSelectedIndex(0);
	}


	/**
	 * Clears and refills the current model in place; selectIndex is applied and scrolled into view
	 * only when it lies in 0..size-1, so with three items -1 or 3 selects nothing explicitly.
	 */
	public void refreshItems(E[] items, int selectIndex) {
		var model = getListModel();
		model.clear();
		for (E item : items)
			model.addElement(item);
		if (selectIndex >= 0 && selectIndex < model.getSize()) {
			setSelectedIndex(selectIndex);
			ensureIndexIsVisible(selectIndex);
		}
	}

	public void refreshItems(List<E> items, int selectIndex) {
		var model = getListModel();
		model.clear();
		for (E item : items)
			model.addElement(item);
		if (selectIndex >= 0 && selectIndex < model.getSize()) {
			setSelectedIndex(selectIndex);
			ensureIndexIsVisible(selectIndex);
		}
	}


	public void addItem(E item) {
		getListModel().addElement(item);
	}

	public void removeItem(E item) {
		// Removes only the first element equal to item and does nothing if none matches.
		getListModel().removeElement(item);
	}

	public void removeItemAt(int index) {
		getListModel().remove(index);
	}

	public E getItemAt(int index) {
		return getListModel().getElementAt(index);
	}

	public void setItemAt(int index, E item) {
		getListModel().set(index, item);
	}


	public int getItemCount() {
		return getListModel().getSize();
	}

}
