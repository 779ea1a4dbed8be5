/*
 * Main settings screen: builds a SettingsFragment and, when launched with a non-negative "clicked"
 * int extra (the tile sends 7), passes that value to the fragment.
 */
package com.landetro.xedge.ui;

import app.base.BaseActivity;
import app.settings.SettingsFragment;

@SuppressWarnings("deprecation")
public class ActivityMain extends BaseActivity {

    @Override
    protected BaseActivity.ElemFragment createRootFragment() {
        SettingsFragment fragment = new SettingsFragment();

        int clicked = getIntent().getIntExtra("clicked", -1);
        if (clicked >= 0) fragment.withClickedItem(clicked);

        return fragment;
    }

}
