/*
 * Feeds a table viewer with the members of a MemberList and can leave out the local user's own
 * entry. inputChanged records the viewer and moves this provider's MemberListener registration
 * from the old list to the new one. getElements supplies the starting rows, and memberJoined and
 * memberLeft then add or remove single rows on the display thread.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist;

import java.util.Collection;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.MemberListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * 参加メンバリストをテーブルに表示するContentProvider
 */
public class MemberListContentProvider implements IStructuredContentProvider, MemberListener {
    private TableViewer tableViewer;
    /**
     * When false, getElements drops the entry returned by getMyMember before it builds the rows.
     */
    private boolean containsMyMember;

    public MemberListContentProvider(boolean containsMyMember) {
        this.containsMyMember = containsMyMember;
    }

    public Object[] getElements(Object inputElement) {
        MemberList memberList = (MemberList)inputElement;
        Collection members = memberList.getMembers();
        if (!containsMyMember)
            members.remove(memberList.getMyMember());
        return members.toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        tableViewer = (TableViewer)viewer;
        if (oldInput != null)
            ((MemberList)oldInput).removeMemberListener(this);
        if (newInput != null)
            ((MemberList)newInput).addMemberListener(this);
    }

    /**
     * Added rows are not revealed here, unlike the discussion and code point tables. The update
     * runs through syncExec, which blocks the caller until it ends, and it is skipped once the
     * table is disposed.
     */
    public void memberJoined(final Member member) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.add(member);
                    }
                });
        }
    }

    public void memberLeft(final Member member) {
        if (tableViewer != null) {
            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed())
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.remove(member);
                    }
                });
        }
    }
}
