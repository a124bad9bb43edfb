/*
 * Feeds a table viewer with the code point commands of a CodePointCommandList and keeps its rows
 * in step with that list. When the viewer sets its input, inputChanged records the viewer and
 * moves this provider's listener from the old list to the new one. getElements then supplies the
 * starting rows, and later add and remove notifications from the list change one row each on the
 * display thread.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.CodePointCommand;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * 指摘コマンドリストをテーブルに表示するContentProvider
 */
public class CodePointCommandListContentProvider implements IStructuredContentProvider, CodePointCommandListListener {
    /**
     * Set by inputChanged; while it is null, list notifications are ignored.
     */
    private TableViewer tableViewer;

    public Object[] getElements(Object inputElement) {
        return ((CodePointCommandList)inputElement).getCodePointCommandList().toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        tableViewer = (TableViewer)viewer;
        if (oldInput != null)
            ((CodePointCommandList)oldInput).removeCodePointCommandListListener(this);
        if (newInput != null)
            ((CodePointCommandList)newInput).addCodePointCommandListListener(this);
    }

    /**
     * syncExec runs the update on the display thread and blocks the notifying thread until it
     * ends; reveal scrolls the new row into view. If the table is already disposed, the change is
     * dropped.
     */
    public void codePointCommandAdded(final CodePointCommand codePointCommand) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.add(codePointCommand);
                        tableViewer.reveal(codePointCommand);
                    }
                });
        }
    }

    public void codePointCommandRemoved(final CodePointCommand codePointCommand) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.remove(codePointCommand);
                    }
                });
        }
    }
}
