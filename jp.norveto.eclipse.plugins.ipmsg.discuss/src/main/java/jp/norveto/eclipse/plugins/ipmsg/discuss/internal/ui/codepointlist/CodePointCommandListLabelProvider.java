/*
 * Turns each code point command into three text columns: the comment, the file name and the
 * position in the file.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.CodePointCommand;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 指摘コマンドリストをテーブルに表示するLabelProvider
 */
public class CodePointCommandListLabelProvider extends LabelProvider implements ITableLabelProvider {
    public String getColumnText(Object element, int columnIndex) {
        CodePointCommand discussionCommand = (CodePointCommand)element;
        switch (columnIndex) {
        case 0:
            return discussionCommand.getDiscussionCommand().getComment();
        case 1:
            // The file name is the text after the last '/'. For "src/a/B.java", lastIndexOf gives
            // 5 and substring(6) gives "B.java". With no '/', the index is -1 and the whole path
            // is shown.
            String path = discussionCommand.getDiscussionCommand().getPath();
            int s = path.lastIndexOf('/');
            int e = path.length();
            return path.substring(s + 1, e);
        case 2:
            // The stored line is zero-based and is shown plus one, so "9" reads "line:10". A line
            // that is not numeric makes parseInt throw NumberFormatException.
            return "line:" + (Integer.parseInt(discussionCommand.getDiscussionCommand().getLine()) + 1)
                + " offset:" + discussionCommand.getDiscussionCommand().getOffset()
                + " length:" + discussionCommand.getDiscussionCommand().getLength();
        }
        return null;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }
}
