package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Discussion;

/**
 * 議論リストに変更があったことを受け取るためのリスナー
 */
public interface DiscussionListListener {
    /**
     * 議論が追加された
     * @param discussion 追加された議論
     */
    public void discussionAdded(Discussion discussion);

    /**
     * 議論が削除された
     * @param discussion 削除された議論
     */
    public void discussionRemoved(Discussion discussion);
}
