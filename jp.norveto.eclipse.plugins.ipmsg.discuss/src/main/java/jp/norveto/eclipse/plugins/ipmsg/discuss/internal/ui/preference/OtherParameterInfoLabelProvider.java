/*
 * Shows an OtherParameterInfo in a two-column table, the name in column 0 and the value in column
 * 1, with no images.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * {@link OtherParameterInfo} をテーブルに表示するLabelProvider
 */
public class OtherParameterInfoLabelProvider extends LabelProvider implements ITableLabelProvider {
	public String getColumnText(Object element, int columnIndex) {
		OtherParameterInfo info = (OtherParameterInfo)element;
		switch (columnIndex) {
		case 0:
			return info.getName();
		case 1:
			return info.getValue();
		}
		// Any other column index gets null text.
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
