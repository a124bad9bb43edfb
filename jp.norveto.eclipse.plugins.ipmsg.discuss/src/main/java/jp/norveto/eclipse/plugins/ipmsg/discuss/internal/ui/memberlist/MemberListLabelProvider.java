/*
 * Shows each member in three columns: display name, group name and host name.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.util.Gadget;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 参加メンバリストをテーブルに表示するLabelProvider
 */
public class MemberListLabelProvider extends LabelProvider implements ITableLabelProvider {
    public String getColumnText(Object element, int columnIndex) {
        Member member = (Member)element;
        switch (columnIndex) {
        case 0:
            String nickName = member.getNickName();
            // The nickname is used when Gadget.hasCharacter accepts it; otherwise the user name
            // fills the column.
            if (Gadget.hasCharacter(nickName))
                return nickName;
            return member.getUserName();
        case 1:
            return member.getGroupName();
        case 2:
            return member.getHostName();
        }
        // Column indexes past 2 get no text.
        return null;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }
}
