/*
 * Shows BookDetailFragment full screen; the fragment gets the intent extras, including the book
 * under "book", as its arguments.
 */
package com.veltenia.ulike.book.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.book.request.Book;

public class BookDetailActivity extends BaseActivity {

    public static void startBookDetailActivity(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        // This overload exists only because request.Book is Serializable or Parcelable, which it
        // must stay.
        intent.putExtra("book", book);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new BookDetailFragment());
    }
}
