/*
 * When the received-message text is double-clicked, finds the document partition under the pointer
 * and, if ReceivedMessagePartitionScanner typed it as a URL, opens that partition's text in a
 * workbench web browser. The constructor takes the StyledText widget and its IDocument. The widget
 * turns the mouse point into a character offset, and the document supplies the partitions and the
 * URL text. Only double-click does anything; mouseDown and mouseUp are empty. Every checked
 * exception the handler can raise is caught inside it, so none reaches SWT.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * 受信したメッセージのダブルクリックリスナ
 *
 */
public class ReceivedMessageViewerMouseListenerImpl implements MouseListener {
	/** 内部ウィジェット */
	private final StyledText widget;
	/** 受信メッセージのドキュメント */
	private final IDocument doc;

	/**
	 * コンストラクタ
	 * 
	 * @param widget 内部ウィジェット
	 * @param doc    受信メッセージのドキュメント
	 */
	public ReceivedMessageViewerMouseListenerImpl(StyledText widget, IDocument doc){
		this.widget = widget;
		this.doc = doc;
	}

	/**
	 * ダブルクリック時の処理
	 * 
	 * @param e マウスイベント
	 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
	 */
	@SuppressWarnings("restriction")
	public void mouseDoubleClick(MouseEvent e) {
		try {
			Point p = new Point(e.x, e.y);
			// SWT throws IllegalArgumentException here when the point is not over a character,
			// which the catch below turns into a silent no-op.
			int pos = widget.getOffsetAtLocation(p);
			String content = doc.get();
			// The partitions cover the whole document. Only those typed TOKEN_URL are treated
			// as URLs.
			ITypedRegion[] regions = doc.computePartitioning(0, content.length());
			// URLの場合はwebブラウザ(内部ブラウザが使えなければ外部ブラウザ)で開く
			for(int i=0; i<regions.length; i++) {
				if(!ReceivedMessagePartitionScanner.TOKEN_URL.equals(regions[i].getType())){
					continue;
				}
				// Both ends are inclusive, so a region at offset 10 with length 18 matches pos 10
				// through 28, i.e. also the position just after its last character.
				if(regions[i].getOffset() <= pos && (regions[i].getOffset() + regions[i].getLength()) >= pos) {
					String text = doc.get(regions[i].getOffset(), regions[i].getLength());
					IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
					if(support.isInternalWebBrowserAvailable()){
						// The plug-in id string is passed as the browser id for the internal
						// browser.
						IWebBrowser browser = support.createBrowser("jp.norveto.eclipse.plugins.ipmsg.discuss");
						// new URL throws MalformedURLException for text the URL class cannot
						// parse; it is caught below and only printed.
						browser.openURL(new URL(text));
					} else {
						support.getExternalBrowser().openURL(new URL(text));
					}
					// Stops at the first URL region containing the offset, so at most one browser
					// is opened per double-click.
					break;
				}
			}
		} catch (BadLocationException e1) {
			// A BadLocationException from partitioning or from reading the region text drops the
			// click without any output.
			;
		} catch (IllegalArgumentException e1) {
			// テキスト外の位置をダブルクリックした場合
		} catch (CoreException e1) {
			// 一旦捕捉可能な例外はすべて捕捉しておく
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			// 一旦捕捉可能な例外はすべて捕捉しておく
			e1.printStackTrace();
		}
	}

	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseDown(MouseEvent e) {
	}

	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseUp(MouseEvent e) {
	}

}
