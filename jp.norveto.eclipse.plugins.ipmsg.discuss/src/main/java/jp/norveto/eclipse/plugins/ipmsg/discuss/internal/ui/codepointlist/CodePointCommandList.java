package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.CodePointCommand;

import org.eclipse.core.runtime.ListenerList;

/**
 * 受信した指摘コマンドのリスト
 */
public class CodePointCommandList {
    /** 指摘コマンドのリスト */
    private Map codePointCommandMap;
    /** 指摘コマンドリストリスナーのリスト */
    private ListenerList listenerList;

    /**
     * リスト内容に変化があったことを通知するためのリスナー
     * @param listener 受け取るリスナー
     */
    public void addCodePointCommandListListener(CodePointCommandListListener listener) {
        listenerList.add(listener);
    }

    /**
     * リスナーの登録解除
     * @param listener 解除するリスナー
     */
    public void removeCodePointCommandListListener(CodePointCommandListListener listener) {
        listenerList.remove(listener);
    }

    public CodePointCommandList() {
        codePointCommandMap = new HashMap();
        listenerList = new ListenerList();
    }

    /**
     * リストに指摘コマンドを追加する
     * @param codePointCommand 追加する指摘コマンド
     */
    public void add(CodePointCommand codePointCommand) {
        // Entries are keyed by their marker's ID. All code points of one discussion share the
        // discussion command's ID, so each one is kept under its own marker.
        codePointCommandMap.put(Long.valueOf(codePointCommand.getMarker().getId()), codePointCommand);
        // Listeners are called on the caller's thread after the map changes, so a listener reading
        // the list already sees the new entry.
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i)
            ((CodePointCommandListListener)listeners[i]).codePointCommandAdded(codePointCommand);
    }

    /**
     * リストから指摘コマンドを削除する
     * @param codePointCommand 削除する指摘コマンド
     */
    public void remove(CodePointCommand codePointCommand) {
        // Removal goes by the marker's ID, and listeners are notified even when no entry matched.
        codePointCommandMap.remove(Long.valueOf(codePointCommand.getMarker().getId()));
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i)
            ((CodePointCommandListListener)listeners[i]).codePointCommandRemoved(codePointCommand);
    }

    /**
     * 指摘コマンドのリストを取得する
     * @return 指摘コマンドのリスト
     */
    public List getCodePointCommandList() {
        // A new list is built on each call, in hash map order rather than the order of adding.
        return new ArrayList(codePointCommandMap.values());
    }

    /**
     * 指摘コマンドリストのクリア
     */
    public void clear() {
        codePointCommandMap.clear();
    }

    /**
     * メッセージIDから指摘コマンドを取得する
     * @param id メッセージID
     * @return 指摘コマンド
     */
    public CodePointCommand getCodePointCommand(String id) {
        return (CodePointCommand)codePointCommandMap.get(id);
    }
}
