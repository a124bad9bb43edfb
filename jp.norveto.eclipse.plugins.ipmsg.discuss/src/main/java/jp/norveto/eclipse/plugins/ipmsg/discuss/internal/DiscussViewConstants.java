package jp.norveto.eclipse.plugins.ipmsg.discuss.internal;

/**
 * 落書帳ビューで使用する次の定数を定義したインターフェースクラスです。<br/>
 * <ul>
 * <li>エラーコード</li>
 * <li>設定値のキー名</li>
 * </ul>
 */
public interface DiscussViewConstants {
	
	/**
	 * 設定の読込に失敗した場合のエラーコード
	 */
	public static final int ERROR_READ_PREFERENCE = 5001;
	
	/**
	 * 設定の書き込みに失敗した場合のエラーコード
	 */
	public static final int ERROR_WRITE_PREFERENCE = 5002;
	
	/**
	 * translator site URL preference key
	 */
	public static final String PREFERENCE_TRANSLATOR_SITE_URL = "transatorSiteUrl";

	/**
	 * translation type preference key
	 */
	public static final String PREFERENCE_TRANSLATION_TYPE = "translationType";
	
	/**
	 * english to japanese preference keys
	 */
	public static final String PREFERENCE_ENGLISH_TO_JAPANESE = "englishToJapanese";

	/**
	 * japanese to english preference keys
	 */
	public static final String PREFERENCE_JAPANESE_TO_ENGLISH = "japaneseToEnglish";

	/**
	 * before source preference key
	 */
	public static final String PREFERENCE_BEFORE_SOURCE = "beforeSource";

	/**
	 * other parameter preference key
	 */
	public static final String PREFERENCE_OTHER_PARAMETERS = "otherParameters";
	
	/**
	 * translation result start preference keys
	 */
	public static final String PREFERENCE_TRANSLATION_RESULT_START = "translationResultStart";
	
	/**
	 * translation result end preference keys
	 */
	public static final String PREFERENCE_TRANSLATION_RESULT_END = "translationResultEnd";
    
    /**
     * wiki site URL preference key
     */
    public static final String PREFERENCE_WIKI_SITE_URL = "wikiSiteUrl";
}
