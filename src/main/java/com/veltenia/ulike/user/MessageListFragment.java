/*
 * List fragment that adds nothing to BaseListFragment and shows what the base class provides.
 */
package com.veltenia.ulike.user;

import com.veltenia.ulike.base.BaseListFragment;

public class MessageListFragment extends BaseListFragment {
	
}
