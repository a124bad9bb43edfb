/*
 * Check-box action that switches automatic English-to-Japanese translation in the discussion view.
 * Each run passes the current checked state to setTranslateEnToJa.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class TranslateEnToJaAction extends AbstractAction {

	public TranslateEnToJaAction(DiscussView discussView) {
		super(discussView);
	}

	protected void init() {
		setText("英語->日本語 自動翻訳");
		setToolTipText("英語->日本語 自動翻訳");
		ImageDescriptor descriptor =
			DiscussPlugin.getInstance().getImageRegistry().getDescriptor("icons/ja.gif");
		setImageDescriptor(descriptor);
	}

	public void run() {
		getDiscussView().setTranslateEnToJa(isChecked());
	}

    /**
     * 
     * @see org.eclipse.jface.action.IAction#getStyle()
     */
    public int getStyle() {
        // Reporting AS_CHECK_BOX makes a JFace contribution item show a toggle and update the
        // checked state before calling run, so isChecked there already holds the new state.
        return IAction.AS_CHECK_BOX;
    }

}
