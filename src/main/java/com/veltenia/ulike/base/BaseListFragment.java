/*
 * Empty RoboListFragment base that gives the app's list screens one superclass.
 */
package com.veltenia.ulike.base;

import roboguice.fragment.RoboListFragment;

public class BaseListFragment extends RoboListFragment {
}
