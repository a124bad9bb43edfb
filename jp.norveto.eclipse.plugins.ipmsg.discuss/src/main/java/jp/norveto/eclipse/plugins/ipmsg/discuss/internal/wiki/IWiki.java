package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki;

// wikiサイトへアクセスするためのインタフェース
public interface IWiki {
	// Wiki上へ新規ページを作成する
	public String createNewPage(String parentPageName, String pageName, String title) throws WikiException;

}
