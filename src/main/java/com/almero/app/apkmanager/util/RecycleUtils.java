package com.almero.app.apkmanager.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of the drawables of a finished screen's view tree, so their bitmaps can be collected.
 */
public class RecycleUtils {

	private RecycleUtils() {
	}

	/**
	 * Walks the tree under root depth first, clearing every background and image and emptying
	 * each group (an AdapterView's children belong to its adapter and are left in place).
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		root.setBackground(null);

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}

		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
}
