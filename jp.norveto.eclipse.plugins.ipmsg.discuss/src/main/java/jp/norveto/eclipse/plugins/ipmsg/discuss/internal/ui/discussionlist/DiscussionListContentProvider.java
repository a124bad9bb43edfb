/*
 * Feeds a table viewer with the discussions of a DiscussionList and keeps its rows current.
 * inputChanged records the viewer and moves this provider's listener from the old list to the new
 * one. getElements fills the table at that point, and later discussionAdded and discussionRemoved
 * calls change one row each.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Discussion;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * 議論リストをテーブルに表示するContentProvider
 */
public class DiscussionListContentProvider implements IStructuredContentProvider, DiscussionListListener {
    /**
     * Null until the first inputChanged; notifications that arrive before that are ignored.
     */
    private TableViewer tableViewer;

    public Object[] getElements(Object inputElement) {
        return ((DiscussionList)inputElement).getDiscussionList().toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        tableViewer = (TableViewer)viewer;
        if (oldInput != null)
            ((DiscussionList)oldInput).removeDiscussionListListener(this);
        if (newInput != null)
            ((DiscussionList)newInput).addDiscussionListListener(this);
    }

    public void discussionAdded(final Discussion discussion) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.add(discussion);
                        tableViewer.reveal(discussion);
                    }
                });
        }
    }

    public void discussionRemoved(final Discussion discussion) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.remove(discussion);
                    }
                });
        }
    }
}
