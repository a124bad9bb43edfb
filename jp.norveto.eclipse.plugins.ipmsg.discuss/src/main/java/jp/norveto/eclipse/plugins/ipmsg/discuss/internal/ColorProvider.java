package jp.norveto.eclipse.plugins.ipmsg.discuss.internal;

/**
 * 色管理クラス。プラグインの開始時に作成され、ディスプレイの終了時に破棄されます。
 * 表示色はシステムカラーを使うため、破棄する独自の色は持ちません。
 */
public class ColorProvider {

	/**
	 * 色を破棄します。
	 */
	public void dispose() {
	}
}
