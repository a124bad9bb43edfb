/*
 * Provides the plugin's shared instance, its icons and colors, and its preference mapping. The
 * constructor publishes the instance statically and stop clears it. start registers seven icons
 * keyed by path and creates a ColorProvider that is released when the SWT display is disposed.
 * Configuration values move between the preference store and DiscussConfiguration under the
 * DiscussViewConstants keys: current values, defaults and writes each have their own method. The
 * other-parameters set is stored as a serialized MIME Base64 string, so reading or writing it can
 * throw CoreException.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference.OtherParameterInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 落書帳プラグインを制御するためのプラグインです。
 */
public class DiscussPlugin extends AbstractUIPlugin {
	/**
	 * プラグインクラスのインスタンス
	 */
	private static DiscussPlugin instance = null;
	
	/**
	 * 色管理クラス
	 */
	private ColorProvider colorProvider;
	
	/**
	 * コンストラクタ
	 */
	public DiscussPlugin() {
		super();
		// DiscussConfiguration calls getInstance().getUniqueIdentifier() to build its error
		// statuses, so this reference has to be set before any configuration is converted.
		instance = this;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Each image is registered under its own relative path, so callers look an icon up with
		// that same string, for example "icons/open.gif".
		registIcon();
		
		// 色管理クラスを作成
		colorProvider = new ColorProvider();
		
		// 色管理クラス終了メソッドを登録
		getDisplay().disposeExec(new Runnable() {
			// The colors are released when the display is disposed, not in stop, so they remain
			// usable for as long as the display lives.
			public void run() {
				colorProvider.dispose();			
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// From this point getInstance returns null until a new instance is constructed.
		instance = null;
	}
	
	/**
	 * プラグインクラスのインスタンスを取得します。
	 * @return インスタンス
	 */
	public static DiscussPlugin getInstance() {
		return instance;
	}
	
	/**
	 * アイコンの取込を行います。
	 */
	private void registIcon() {
		ImageRegistry registry = getImageRegistry();
		registIcon(registry, "icons/open.gif");
		registIcon(registry, "icons/close.gif");
		registIcon(registry, "icons/en.gif");
		registIcon(registry, "icons/ja.gif");
		registIcon(registry, "icons/wiki.gif");
		registIcon(registry, "icons/ipmsg16.gif");
		registIcon(registry, "icons/newmsg.gif");
	}
	
	/**
	 * アイコンの内部登録を行います。
	 * @param registry 使用するレジストリ
	 * @param iconPath プラグインに含まれるアイコンのパスです。
	 */
	private void registIcon(ImageRegistry registry, String iconPath) {
		// createImageDescriptor never returns null, so every path in the list gets a registry
		// entry even when its URL cannot be built.
		ImageDescriptor descriptor = createImageDescriptor(iconPath);
		registry.put(iconPath, descriptor);
	}
	
	/**
	 * アイコンファイルより、イメージを生成します。<br/>
	 * アイコンの存在しない場合は、未定義を表すイメージディスクリプタを作成して返します。
	 * @param path プラグインに含まれるアイコンのパスです。
	 * @return イメージディスクリプタ
	 */
	private ImageDescriptor createImageDescriptor(String path) {
		ImageDescriptor descriptor = null;
		try {
			// The bundle root URL from getInstallUrl is the base for the relative path, so
			// "icons/en.gif" resolves to the icons folder at the bundle root.
			URL installUrl = getInstallUrl();
			descriptor = ImageDescriptor.createFromURL(
					new URL(installUrl, path));
		} catch (MalformedURLException e) {
			// A malformed URL does not stop start; the registry gets the shared missing-image
			// descriptor instead.
			descriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return descriptor;
	}
	
	/**
	 * インストールURLを取得します。
	 * @return インストールURL
	 */
	private URL getInstallUrl() {
		Bundle bundle = getBundle();
		return bundle.getEntry("/");
	}
	
	/**
	 * このプラグインを指定する一意の識別子を取得します。
	 * @return 一意な識別子
	 */
	public String getUniqueIdentifier(){
		// The bundle symbolic name is used as the plugin id in Status objects, such as those built
		// by DiscussConfiguration.
		return getBundle().getSymbolicName();
	}
	
	/**
	 * 色管理クラスを取得します。
	 * @return 色クラス（ColorProvider）
	 */
	public ColorProvider getColorProvider(){
		return colorProvider;
	}
	
	/**
	 * カレントスレッドでSWTのDisplayを取得します。
	 * @return カレントスレッドに紐づくDisplay
	 */
	private Display getDisplay() {
		// Display.getCurrent is null off the UI thread, so the default display is used as the
		// fallback.
		Display display = Display.getCurrent();
		if(null == display) {
			display = Display.getDefault();
		}
		return display;
	}
	/**
	 * 	get the DiscussPlugin Configuration from Preferences.
	 * @return DiscussPlugin configuration
	 * @throws CoreException
	 */
	public DiscussConfiguration getDiscussConfiguration() throws CoreException {
		// getString returns the stored value, or else the default set in
		// initializeDefaultPreferences, or else an empty string.
		IPreferenceStore store = getPreferenceStore();
		DiscussConfiguration config = new DiscussConfiguration();
		config.setTranslatorSiteUrl(store.getString(DiscussViewConstants.PREFERENCE_TRANSLATOR_SITE_URL));
		config.setTranslationType(store.getString(DiscussViewConstants.PREFERENCE_TRANSLATION_TYPE));
		config.setEnglishToJapanese(store.getString(DiscussViewConstants.PREFERENCE_ENGLISH_TO_JAPANESE));
		config.setJapaneseToEnglish(store.getString(DiscussViewConstants.PREFERENCE_JAPANESE_TO_ENGLISH));
		config.setBeforeSource(store.getString(DiscussViewConstants.PREFERENCE_BEFORE_SOURCE));
		// An empty string here becomes a new empty HashSet; content that cannot be decoded or
		// deserialized throws CoreException, and no configuration is returned.
		config.setOtherParametersAsString(store.getString(DiscussViewConstants.PREFERENCE_OTHER_PARAMETERS));
		config.setTranslationResultStart(store.getString(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_START));
		config.setTranslationResultEnd(store.getString(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_END));
        config.setWikiSiteUrl(store.getString(DiscussViewConstants.PREFERENCE_WIKI_SITE_URL));
		return config;
	}
	
    /**
     * 	get the DiscussPlugin Default Configuration from Preferences.
     * @return DiscussPlugin default Configuration
     * @throws CoreException
     */
    public DiscussConfiguration getDefaultDiscussConfiguration() throws CoreException {
        // Same mapping as getDiscussConfiguration but reads only the defaults, ignoring stored
        // user values.
        IPreferenceStore store = getPreferenceStore();
        DiscussConfiguration config = new DiscussConfiguration();
        config.setTranslatorSiteUrl(store.getDefaultString(DiscussViewConstants.PREFERENCE_TRANSLATOR_SITE_URL));
        config.setTranslationType(store.getDefaultString(DiscussViewConstants.PREFERENCE_TRANSLATION_TYPE));
        config.setEnglishToJapanese(store.getDefaultString(DiscussViewConstants.PREFERENCE_ENGLISH_TO_JAPANESE));
        config.setJapaneseToEnglish(store.getDefaultString(DiscussViewConstants.PREFERENCE_JAPANESE_TO_ENGLISH));
        config.setBeforeSource(store.getDefaultString(DiscussViewConstants.PREFERENCE_BEFORE_SOURCE));
        config.setOtherParametersAsString(store.getDefaultString(DiscussViewConstants.PREFERENCE_OTHER_PARAMETERS));
        config.setTranslationResultStart(store.getDefaultString(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_START));
        config.setTranslationResultEnd(store.getDefaultString(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_END));
        config.setWikiSiteUrl(store.getDefaultString(DiscussViewConstants.PREFERENCE_WIKI_SITE_URL));
        return config;
    }
	
    /**
     * 	store the configuration to Preferences.
     * @param config store configuration
     * @throws CoreException
     */
	public void storePreferences(DiscussConfiguration config) throws CoreException
	{
		// Writes into the plugin's own preference store through the overload below.
		storePreferences(getPreferenceStore(), config);
	}
	
	/**
	 * The store is a parameter, so any IPreferenceStore can receive the values. Keys are written
	 * in order, and a serialization failure at the other-parameters key throws after the first
	 * five keys have already been set.
	 */
	public void storePreferences(IPreferenceStore store, DiscussConfiguration config) throws CoreException
	{
		store.setValue(DiscussViewConstants.PREFERENCE_TRANSLATOR_SITE_URL, config.getTranslatorSiteUrl());
		store.setValue(DiscussViewConstants.PREFERENCE_TRANSLATION_TYPE, config.getTranslationType());
		store.setValue(DiscussViewConstants.PREFERENCE_ENGLISH_TO_JAPANESE, config.getEnglishToJapanese());
		store.setValue(DiscussViewConstants.PREFERENCE_JAPANESE_TO_ENGLISH, config.getJapaneseToEnglish());
		store.setValue(DiscussViewConstants.PREFERENCE_BEFORE_SOURCE, config.getBeforeSource());
		store.setValue(DiscussViewConstants.PREFERENCE_OTHER_PARAMETERS, config.getOtherParametersAsString());
		store.setValue(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_START, config.getTranslationResultStart());
		store.setValue(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_END, config.getTranslationResultEnd());
		store.setValue(DiscussViewConstants.PREFERENCE_WIKI_SITE_URL, config.getWikiSiteUrl());
	}
	
	/**
	 * Called by AbstractUIPlugin while it sets up the preference store. It registers a default for
	 * every key that the configuration methods read.
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store)
	{
	    // translator site URL initialize
	    store.setDefault(DiscussViewConstants.PREFERENCE_TRANSLATOR_SITE_URL, "http://www.excite.co.jp/world/english/");
	    
	    // translation type initialize
	    store.setDefault(DiscussViewConstants.PREFERENCE_TRANSLATION_TYPE, "wb_lp");
	    
	    // english to japanese initialize
	    store.setDefault(DiscussViewConstants.PREFERENCE_ENGLISH_TO_JAPANESE, "ENJA");
	    
	    // japanese to english initialize
	    store.setDefault(DiscussViewConstants.PREFERENCE_JAPANESE_TO_ENGLISH, "JAEN");

	    // before source initialize
	    store.setDefault(DiscussViewConstants.PREFERENCE_BEFORE_SOURCE, "before");

	    // other params
	    DiscussConfiguration config = new DiscussConfiguration();
	    // The default set holds one OtherParameterInfo named "start". It is serialized through a
	    // temporary DiscussConfiguration so the default uses the same Base64 format that
	    // setOtherParametersAsString reads.
	    Set otherParameters = new HashSet(); 
	    OtherParameterInfo info = new OtherParameterInfo();
	    info.setName("start");
	    info.setValue("翻 訳");
	    otherParameters.add(info);
	    config.setOtherParameters(otherParameters);
	    try {
            store.setDefault(DiscussViewConstants.PREFERENCE_OTHER_PARAMETERS, config.getOtherParametersAsString());
        } catch (CoreException e) {
            // If serialization fails, the status is logged and the default becomes "", which is
            // read back later as an empty set rather than an error.
            getLog().log(e.getStatus());
            store.setDefault(DiscussViewConstants.PREFERENCE_OTHER_PARAMETERS, "");
        }
	    
	    // translation result element start
	    store.setDefault(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_START,
				"<input type=\"hidden\" name=\"after\" value=\"");
	    
	    // translation result element end
	    store.setDefault(DiscussViewConstants.PREFERENCE_TRANSLATION_RESULT_END,
				"\">");
        
        // With an empty default, getWikiSiteUrl returns "" rather than null until the user sets a
        // value.
        store.setDefault(DiscussViewConstants.PREFERENCE_WIKI_SITE_URL, "");
	}	
}
