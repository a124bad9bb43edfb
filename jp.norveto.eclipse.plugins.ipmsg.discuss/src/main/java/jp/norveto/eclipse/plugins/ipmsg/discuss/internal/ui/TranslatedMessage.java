/*
 * Pairs a Message with its translated body and a flag telling whether a translation is held; it
 * holds data only.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

/**
 * 議論のメッセージと、その翻訳結果。
 */
public class TranslatedMessage {

    /** 受信したメッセージ。 */
    private Message message;
    /** 翻訳後の本文。 */
    private String translatedBody;
    /** 翻訳されたかどうか。 */
    private boolean translated;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getTranslatedBody() {
        return translatedBody;
    }

    public void setTranslatedBody(String translatedBody) {
        this.translatedBody = translatedBody;
    }

    /**
     * Nothing ties this flag to translatedBody, so a caller setting one must also set the other.
     */
    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }
}
