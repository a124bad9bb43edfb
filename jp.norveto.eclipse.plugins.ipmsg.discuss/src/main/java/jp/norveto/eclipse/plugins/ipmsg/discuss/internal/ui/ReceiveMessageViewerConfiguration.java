/*
 * Configures a source viewer for received messages by coloring whole partitions. The reconciler
 * maps each of three content types to a damager-repairer whose scanner yields one fixed style.
 * Sender headers are dark green, URLs are blue and underlined on white, and all other text is
 * black. getConfiguredContentTypes reports the same three types, whose names come from
 * ReceivedMessagePartitionScanner.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * 受信メッセージ表示用のテキスト領域のための設定クラス。
 * 
 */
public class ReceiveMessageViewerConfiguration extends SourceViewerConfiguration {

    /**
     * 常に同じトークンをただ一つ返す
     * BufferedRuleBasedScanner。
     * 
     */
    private static class SingleTokenScanner extends BufferedRuleBasedScanner {
        public SingleTokenScanner(TextAttribute attribute) {
            // With no rules added, every character yields this default token, so a whole partition
            // receives one text attribute.
            setDefaultReturnToken(new Token(attribute));
        }
    }

    /**
     * 表示領域の表示状態を制御するクラスをつくる。
     * 
     * @param sourceViewer ISourceViewer
     * @return プレゼンテーションクラス
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        // プレゼンテーションオブジェクトを生成。
        PresentationReconciler reconciler = new PresentationReconciler();
        // Each DefaultDamagerRepairer serves as both the damager and the repairer for its content
        // type.
        DefaultDamagerRepairer damager;
        
        // 名前の色付け
        Color tagColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
        damager = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(tagColor)));
        reconciler.setDamager(damager, ReceivedMessagePartitionScanner.TOKEN_HEADER);
        reconciler.setRepairer(damager, ReceivedMessagePartitionScanner.TOKEN_HEADER);

        // URLリンクの色付け
        Color blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
        Color bgColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        damager = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(blue, bgColor, TextAttribute.UNDERLINE)));
        reconciler.setDamager(damager, ReceivedMessagePartitionScanner.TOKEN_URL);
        reconciler.setRepairer(damager, ReceivedMessagePartitionScanner.TOKEN_URL);

        // それ以外のDEFAULTの装飾
        Color textColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
        damager = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(textColor)));
        reconciler.setDamager(damager, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damager, IDocument.DEFAULT_CONTENT_TYPE);
        
        return reconciler;
    }

    /**
     * ReceivedMessagePartitionScanner
     * で分割したそれぞれのタイプの文字列。
     * 
     * @param sourceViewer ISourceViewer
     * @return 設定可能なコンテンツの文字列表現配列
     */
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        // Keep this list in step with the content types registered in getPresentationReconciler.
        return new String[] { IDocument.DEFAULT_CONTENT_TYPE,
                ReceivedMessagePartitionScanner.TOKEN_HEADER,
                ReceivedMessagePartitionScanner.TOKEN_URL};
    }

}
