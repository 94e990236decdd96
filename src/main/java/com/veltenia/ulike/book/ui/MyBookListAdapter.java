/*
 * Binds each LocalBook in the list to a reused or freshly inflated row, showing its name without
 * the extension, a formatted size and an icon picked from the extension.
 */
package com.veltenia.ulike.book.ui;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.search.BookSearchListAdapter;

public class MyBookListAdapter extends BaseListAdapter<LocalBook> {

    public MyBookListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by the list is reused as is, and only a missing one is inflated, with
        // attachToRoot false so the list attaches it itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_my_book, parent, false);
        }
        LocalBook book = getItem(position);
        // The name is split once: first becomes the visible title and second is the extension that
        // picks the icon.
        Pair<String, String> namePair = BookDownloadListAdapter.fileNameExtensionPair(book.getName());
        String extension = namePair.second;
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(namePair.first);
        TextView size = (TextView) convertView.findViewById(R.id.size);
        size.setText(BookSearchListAdapter.humanReadableByteCount(book.getSize(), true));
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // Matching uses the lowercased extension, so ".EPUB" also matches; only ".epub" gets its
        // own icon, and every other extension, ".txt" included, shows the text icon.
        if (".txt".equals(extension.toLowerCase())) {
            icon.setImageResource(R.drawable.ic_txt);
        } else if (".epub".equals(extension.toLowerCase())) {
            icon.setImageResource(R.drawable.ic_epub);
        } else {
            icon.setImageResource(R.drawable.ic_txt);
        }
        return convertView;
    }
}
