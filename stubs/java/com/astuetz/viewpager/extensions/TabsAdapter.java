/*
 * Stand-in for the tab adapter of astuetz's ViewPagerExtensions (com.astuetz.viewpager.extensions;
 * no registry serves it): gives the view of each tab.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {

	View getView(int position);
}
