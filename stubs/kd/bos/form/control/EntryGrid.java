// Stand-in for the host platform's EntryGrid: the grid of an entry and the rows selected in it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }
}
