/*
 * Base for the discussion view's actions: it requires a non-null DiscussView, calls the subclass's
 * init during construction, and uses the concrete class name as the action id.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.action.Action;

public abstract class AbstractAction extends Action {

	private DiscussView discussView;
	
	protected AbstractAction(DiscussView discussView) {
		if (discussView == null) {
			throw new IllegalArgumentException("discussView is null.");
		}
		this.discussView = discussView;
		// init runs inside this constructor, before subclass field initializers.
		init();
	}
	
	protected abstract void init();
	
	protected DiscussView getDiscussView() {
		return discussView;
	}
	
	public String getId() {
		return this.getClass().getName();
	}
}
