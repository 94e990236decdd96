/*
 * Shows every book the BookStore lists in a plain ListView built in code, and opens the tapped
 * book's file path through BookOpenHelper. The adapter is filled once in onCreate and also serves
 * the click handler, which maps a row position straight back to its book; the store's tips flag is
 * cleared in the same pass.
 */
package com.veltenia.ulike.book.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.book.BookOpenHelper;
import com.veltenia.ulike.book.BookStore;

/** The books of this device; opening the list clears the new-book reminder. */
public class MyBookListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @Inject
    private BookStore bookStore;
    private MyBookListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        adapter = new MyBookListAdapter(this);
        // The list is read only here, so books added while the screen is open appear only after it
        // is created again.
        adapter.setData(bookStore.listBooks());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        bookStore.setMyBookTipsFlag(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView has no header rows, so the click position indexes the adapter directly.
        BookOpenHelper.openBook(this, adapter.getItem(position).getPath());
    }
}
