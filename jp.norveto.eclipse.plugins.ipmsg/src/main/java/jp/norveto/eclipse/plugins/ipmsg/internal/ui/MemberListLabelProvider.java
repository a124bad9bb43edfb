/*
 * Supplies the member table's text cells: a display name, the group and the host, with no images.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.util.Gadget;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class MemberListLabelProvider extends LabelProvider implements
        ITableLabelProvider {

    public String getColumnText(Object element, int columnIndex) {
        Member member = (Member) element;
        switch (columnIndex) {
        // The nickname is shown when Gadget.hasCharacter accepts it. Otherwise the user name is
        // shown instead.
        case 0:
            String nickName = member.getNickName();
            if (Gadget.hasCharacter(nickName)) {
                return nickName;
            } else {
                return member.getUserName();
            }
        case 1:
            return member.getGroupName();
        case 2:
            return member.getHostName();
        // Columns past the third have no text.
        default:
            return null;
        }
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

}
