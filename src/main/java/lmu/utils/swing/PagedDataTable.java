/*
 * Shows a DataTable in a window one page of rows_per_page rows at a time: showPage fills the
 * read-only model with the visible columns of that page's rows, selecting a row lists each column
 * and value in the text area below, and a popup trigger selects the clicked row and opens the menu
 * that addMenu fills. Table rows are relative to the page, so addMenu adds page * rows_per_page to
 * reach the row of dt.
 */
package lmu.utils.swing;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

/**
 * A window that shows a DataTable page by page, with every field of the selected row below the
 * table and a context menu of actions on the row.
 */
public class PagedDataTable extends JFrame {
	DataTable<?> dt;
	int rows_per_page;
	int page = 0;
	Vector<String> columns;
	DefaultTableModel model = new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int row, int col) { return false; }
	};
	JTable table = new JTable(model);
	JLabel page_label = new JLabel();
	JTextArea detail = new JTextArea(6, 80);
	JPopupMenu menu = new JPopupMenu();

	PagedDataTable(DataTable<?> dt, String title, int rows_per_page) {
		super(title);
		this.dt = dt;
		this.rows_per_page = rows_per_page;
		// Only visible headers become columns; their names are also the keys passed to each row's
		// get in showPage.
		columns = ObjectGetter.map(dt.header.getVisibleHeaders(), DataHeader::getName);
		model.setColumnIdentifiers(columns);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getSelectionModel().addListSelectionListener(e -> showDetail());
		// Platforms raise the popup trigger on press or on release, so both events are checked.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { popup(e); }
			@Override
			public void mouseReleased(MouseEvent e) { popup(e); }
		});
		detail.setEditable(false);
		JButton prev = new JButton("<");
		JButton next = new JButton(">");
		prev.addActionListener(e -> showPage(page - 1));
		next.addActionListener(e -> showPage(page + 1));
		JPanel nav = new JPanel();
		nav.add(prev);
		nav.add(page_label);
		nav.add(next);
		getContentPane().add(nav, BorderLayout.NORTH);
		getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(detail)), BorderLayout.CENTER);
		// Fills the first page before the window is shown.
		showPage(0);
		setSize(1000, 600);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Opens the window on dt (title "table" and 100 rows a page where null is given).
	 */
	public static PagedDataTable getDetailViewFrame(DataTable<?> dt, String title, Integer rows_per_page) {
		PagedDataTable f = new PagedDataTable(dt, title == null ? "table" : title, rows_per_page == null ? 100 : rows_per_page);
		f.setVisible(true);
		return f;
	}

	/** a context menu entry; the action gets the row (ObjectGetter.getInData() is the row's object) */
	public PagedDataTable addMenu(String label, Consumer<ObjectGetter> action) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(e -> {
			int row = table.getSelectedRow();
			// For example, row 3 selected on page 2 with 100 rows a page is row 203 of dt.
			if(row >= 0) action.accept(dt.getRow(page * rows_per_page + row));
		});
		menu.add(item);
		return this;
	}

	int getNumPages() {
		// Ceiling division: 250 rows at 100 a page give 3 pages; an empty table still gives 1, so
		// page stays 0.
		return Math.max(1, (dt.getSize() + rows_per_page - 1) / rows_per_page);
	}

	void showPage(int p) {
		// Clamping keeps the < and > buttons from leaving the range at either end.
		page = Math.max(0, Math.min(p, getNumPages() - 1));
		model.setRowCount(0);
		// The bound stops at the end of dt, so the last page may hold fewer rows.
		for(int i = page * rows_per_page; i < Math.min(dt.getSize(), (page + 1) * rows_per_page); i++) {
			ObjectGetter<?> og = dt.getRow(i);
			model.addRow(ObjectGetter.map(columns, og::get));
		}
		page_label.setText(String.format("page %d of %d (%d rows)", page + 1, getNumPages(), dt.getSize()));
	}

	void showDetail() {
		int row = table.getSelectedRow();
		StringBuilder sb = new StringBuilder();
		// With nothing selected row is -1, which leaves the text empty.
		for(int c = 0; row >= 0 && c < columns.size(); c++)
			sb.append(columns.get(c)).append(":\t").append(model.getValueAt(row, c)).append('\n');
		detail.setText(sb.toString());
		// Scrolls back to the first field.
		detail.setCaretPosition(0);
	}

	void popup(MouseEvent e) {
		// Without menu entries no menu is opened.
		if(!e.isPopupTrigger() || menu.getComponentCount() == 0) return;
		int row = table.rowAtPoint(e.getPoint());
		// Selects the row under the pointer so the menu's actions work on it.
		if(row >= 0) table.setRowSelectionInterval(row, row);
		menu.show(table, e.getX(), e.getY());
	}
}
