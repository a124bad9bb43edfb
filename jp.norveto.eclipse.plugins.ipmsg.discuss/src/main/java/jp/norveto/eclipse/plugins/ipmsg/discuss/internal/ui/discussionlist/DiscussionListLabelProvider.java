/*
 * Shows each discussion as its title and the time it started.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist;

import java.text.SimpleDateFormat;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Discussion;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 議論リストをテーブルに表示するLabelProvider
 */
public class DiscussionListLabelProvider extends LabelProvider implements ITableLabelProvider {
    public String getColumnText(Object element, int columnIndex) {
        Discussion discussion = (Discussion)element;
        switch (columnIndex) {
        case 0:
            return discussion.getDiscussionTitle();
        case 1:
            // Only hour, minute and second are shown, on a 24-hour clock in the default time zone,
            // for example 14:05:09. A new formatter is made for each call, so calls never share
            // one.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            return format.format(discussion.getDiscussionStartTime());
        }
        return null;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }
}
