package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * {@link OtherParameterInfo} のためのコンテント・プロバイダです。
 */
public class OtherParameterInfoContentProvider  implements IStructuredContentProvider {

	/**
	 * TableViewer (OtherParameterInfo のリスト表示を行うビューア).
	 */
	private TableViewer viewer;

	/**
	 * OtherParameterInfo の Set.
	 */
	private Set otherParameterSet = new HashSet();

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (TableViewer)viewer;
		// The set is the viewer input itself, not a copy, so add and remove change the object the
		// page later reads with getInput.
		this.otherParameterSet = (Set)newInput;
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// After inputChanged, this is the same set held in otherParameterSet.
		Set otherParameterSet = (Set)inputElement;
		return otherParameterSet.toArray();
	}

	/**
	 * {@link OtherParameterInfo} の Set を返します。
	 * @return OtherParameterInfo の Set.
	 */
	public Set getOtherParameterSet() {
		return otherParameterSet;
	}

	/**
	 * {@link OtherParameterInfo} を Set に追加し、ビューアの表示を更新します。
	 * @param info 追加する {@link OtherParameterInfo}
	 */
	public void addOtherParameterInfo(OtherParameterInfo info) {
		// 同一とみなされる要素を置き換えるため先に削除
		this.otherParameterSet.remove(info);
		this.otherParameterSet.add(info);
		// Before the first inputChanged there is no viewer, and only the set changes.
		if (this.viewer != null) {
			// refresh(true) also updates the labels of existing rows, so a replaced entry shows
			// its new value.
			this.viewer.refresh(true);
		}
	}

	/**
	 * {@link OtherParameterInfo} を Set から削除し、ビューアの表示を更新します。
	 * @param info 削除する {@link OtherParameterInfo}
	 */
	public void removeOtherParameterInfo(OtherParameterInfo info) {
		// Removing an entry that is not present changes nothing, but the table is still refreshed.
		this.otherParameterSet.remove(info);
		if (this.viewer != null) {
			this.viewer.refresh(true);
		}
	}
}
