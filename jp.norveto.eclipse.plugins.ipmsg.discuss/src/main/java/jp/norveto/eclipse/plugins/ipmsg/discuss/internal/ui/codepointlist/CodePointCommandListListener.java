package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.CodePointCommand;

/**
 * 指摘コマンドリストに変更があったことを受け取るためのリスナー
 */
public interface CodePointCommandListListener {
    /**
     * 指摘コマンドが追加された
     * @param codePointCommand 追加された指摘コマンド
     */
    public void codePointCommandAdded(CodePointCommand codePointCommand);

    /**
     * 指摘コマンドが削除された
     * @param codePointCommand 削除された指摘コマンド
     */
    public void codePointCommandRemoved(CodePointCommand codePointCommand);
}
