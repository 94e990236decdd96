/*
 * Fills recommendation cells from a list of Book objects; each cell is one view inflated from
 * griditem_recommendation, or the recycled view the list hands back.
 */
package com.veltenia.ulike.recommendation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.ui.BookDetailFragment;

import java.util.List;

/** A row a recommended book: its name without the extension. */
public class BookRecommendationListAdapter extends BaseListAdapter<Book> {

    public BookRecommendationListAdapter(Context context, List<Book> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.griditem_recommendation, parent, false);
        }
        ((TextView) convertView).setText(BookDetailFragment.bookName(getItem(position).names));
        return convertView;
    }
}
