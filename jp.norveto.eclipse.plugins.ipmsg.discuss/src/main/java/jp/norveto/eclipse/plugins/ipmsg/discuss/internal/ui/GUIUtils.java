/*
 * Static helpers that create SWT widgets sized to fill a GridLayout parent: a single-column panel
 * with no margins and 1-pixel row spacing, and a single-selection, full-row table with visible
 * headers and grid lines.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class GUIUtils {

    private GUIUtils() {}
    
    /**
     * The panel stacks its children in one column with only a 1-pixel gap between them. Both
     * widgets made here carry GridData, so the parent passed in must use a GridLayout, such as a
     * panel from this method.
     */
    public static Composite createParentPanel(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 1;
        composite.setLayout(gridLayout);
        
        return composite;
    }

    public static Table createTable(Composite parent) {
        Table table = new Table(
                parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // 表全体にアタッチ
        GridData tableGridData= new GridData(GridData.FILL_BOTH);
        table.setLayoutData(tableGridData);

        return table;
        
    }

}
