/*
 * Holds the two texts TngListRendererLeftRight shows at each row's ends.
 */
package kasa.swing.component;

public class TngListItemLeftRight {
	public String leftText;
	public String rightText;

	public TngListItemLeftRight(String leftText, String rightText) {
		this.leftText = leftText;
		this.rightText = rightText;
	}

}
