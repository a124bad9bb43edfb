/*
 * Keeps the open discussions in a map keyed by discussion ID and tells each registered
 * DiscussionListListener about every add and remove. Listeners are called on the calling thread
 * after the map has changed, so a listener that reads the list sees the new state.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Discussion;

import org.eclipse.core.runtime.ListenerList;

/**
 * 開かれた議論のリスト
 */
public class DiscussionList {
    /** 議論のリスト */
    private Map discussionMap;
    /** 議論リストリスナーのリスト */
    private ListenerList listenerList;

    /**
     * リスト内容に変化があったことを通知するためのリスナー
     * @param listener 受け取るリスナー
     */
    public void addDiscussionListListener(DiscussionListListener listener) {
        listenerList.add(listener);
    }

    /**
     * リスナーの登録解除
     * @param listener 解除するリスナー
     */
    public void removeDiscussionListListener(DiscussionListListener listener) {
        listenerList.remove(listener);
    }

    public DiscussionList() {
        discussionMap = new HashMap();
        listenerList = new ListenerList();
    }

    /**
     * リストに議論を追加する
     * @param discussion 追加する議論
     */
    public void add(Discussion discussion) {
        // A discussion whose ID is already stored replaces the earlier entry, and listeners still
        // receive discussionAdded.
        discussionMap.put(discussion.getId(), discussion);
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i)
            ((DiscussionListListener)listeners[i]).discussionAdded(discussion);
    }

    /**
     * リストから議論を削除する
     * @param discussion 削除する議論
     */
    public void remove(Discussion discussion) {
        // Listeners are told of the removal even when no entry had this ID.
        discussionMap.remove(discussion.getId());
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i)
            ((DiscussionListListener)listeners[i]).discussionRemoved(discussion);
    }

    /**
     * 議論のリストを取得する
     * @return 議論のリスト
     */
    public List getDiscussionList() {
        // Returns a new list, so callers can change it without touching the map. Its order follows
        // the hash map, not the order of insertion.
        return new ArrayList(discussionMap.values());
    }

    /**
     * 議論リストのクリア
     */
    public void clear() {
        // Empties the map without notifying any listener.
        discussionMap.clear();
    }

    /**
     * IDから議論を取得する
     * @param id 議論のID
     * @return 議論
     */
    public Discussion getDiscussion(String id) {
        // Returns null when no discussion has this ID.
        return (Discussion)discussionMap.get(id);
    }
}
