package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * 受信メッセージ表示用テキスト領域をパーティションに分ける部分。
 * 
 */
public class ReceivedMessagePartitionScanner extends RuleBasedPartitionScanner {

    /** 送信者の名前表記を識別するためのトークン。 */
    public static final String TOKEN_HEADER = "_token_header";
    /** URLリンク表記を判別するためのトークン。 */
    public static final String TOKEN_URL = "_token_url";

    /**
     * ScannerとTokenと対応するルールをつくる。
     */
    public ReceivedMessagePartitionScanner() {
        // トークン生成
        IToken tokenHeader = new Token(TOKEN_HEADER);
        IToken tokenUrl = new Token(TOKEN_URL);

        // 特定の文字にマッチして、領域分割
        IPredicateRule[] rules = new IPredicateRule[2];
        // A header runs from "[" to "の発言:" within one line, as Discussion writes it. Character 0
        // means there is no escape character. With false, the end of input does not close an open
        // header.
        rules[1] = new SingleLineRule("[", "の発言:", tokenHeader, (char) 0, false);
        // Rules are tried in array order, so a URL match takes precedence over a header at the
        // same position.
        rules[0] = new UrlRule(tokenUrl);

        setPredicateRules(rules);
    }

}
