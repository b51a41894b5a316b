package autoPilot;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right-click menu with Cut, Copy, Paste and Select All. One menu can serve several text areas;
 * each item works on the area it was opened on.
 */
@SuppressWarnings("serial")
public class DefaultContextMenu extends JPopupMenu {

	public DefaultContextMenu() {
		JMenuItem cut = new JMenuItem("Cut");
		cut.addActionListener(e -> target().cut());
		JMenuItem copy = new JMenuItem("Copy");
		copy.addActionListener(e -> target().copy());
		JMenuItem paste = new JMenuItem("Paste");
		paste.addActionListener(e -> target().paste());
		JMenuItem selectAll = new JMenuItem("Select All");
		selectAll.addActionListener(e -> target().selectAll());
		super.add(cut);
		super.add(copy);
		super.add(paste);
		addSeparator();
		super.add(selectAll);
	}

	private JTextComponent target() {
		return (JTextComponent) getInvoker();
	}

	/**
	 * Attaches the menu to the text component; the component is not put inside the menu.
	 */
	public void add(JTextComponent component) {
		component.setComponentPopupMenu(this);
	}
}
