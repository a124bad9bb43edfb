/*
 * Feeds the member table from a MemberList and keeps the table in step with it. The provider
 * subscribes to whichever MemberList is the viewer's input. It applies each join or departure as a
 * single add or remove on the display thread, and it unsubscribes when the input is replaced.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.MemberListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class MemberListContentProvider implements IStructuredContentProvider,
        MemberListener {

    private TableViewer tableViewer;

    public Object[] getElements(Object inputElement) {
        // The full row set is a snapshot of the members taken whenever the viewer asks, for
        // example on setInput or refresh.
        return ((MemberList) inputElement).getMembers().toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The viewer is remembered so that member events arriving later know which table to
        // update.
        tableViewer = (TableViewer) viewer;
        if (oldInput != null) {
            ((MemberList) oldInput).removeMemberListener(this);
        }
        if (newInput != null) {
            ((MemberList) newInput).addMemberListener(this);
        }
    }

    public void memberJoined(final Member member) {
        if (tableViewer != null) {
            final Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed()) {
                // syncExec runs the update on the display thread, whichever thread reports the
                // event, and the caller waits until the update is done. Events are dropped once
                // the table control is disposed.
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.add(member);
                    }
                });
            }
        }
    }

    public void memberLeft(final Member member) {
        if (tableViewer != null) {
            final Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed()) {
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.remove(member);
                    }
                });
            }
        }
    }

}
