/*
 * A fragment with no behaviour of its own; everything comes from BaseFragment.
 */
package com.veltenia.ulike.recommendation;

import com.veltenia.ulike.base.BaseFragment;

public class BookRecommendationsFragment extends BaseFragment {
}
