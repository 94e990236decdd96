/*
 * One injected singleton around the "books" preferences file: lists are stored as Gson JSON
 * strings under fixed keys and rewritten whole on each save with a synchronous commit. Callers
 * such as MainActivity read the full list, change it and save it back.
 */
package com.veltenia.ulike.book;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltenia.ulike.Consts;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The books of this device, the new-book reminder and the hot search words, kept in
 * SharedPreferences.
 */
@Singleton
public class BookStore {
    private static final String KEY_BOOKS = "books";
    private static final String KEY_MY_BOOK_TIPS = "my_book_tips";
    private static final String KEY_HOT_SEARCH_WORDS = "hot_search_words";
    /**
     * The TypeTokens keep the element type, which Gson needs to rebuild a List<LocalBook> rather
     * than a list of maps.
     */
    private static final Type BOOK_LIST_TYPE = new TypeToken<List<LocalBook>>() {
    }.getType();
    private static final Type WORD_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    private final SharedPreferences preferences;

    @Inject
    public BookStore(Application application) {
        preferences = application.getSharedPreferences("books", Context.MODE_PRIVATE);
    }

    public List<LocalBook> listBooks() {
        // With nothing saved, Gson returns null for a null string, so a new empty list is returned
        // instead and callers may add to it.
        List<LocalBook> books = Consts.GSON.fromJson(preferences.getString(KEY_BOOKS, null), BOOK_LIST_TYPE);
        return books == null ? new ArrayList<LocalBook>() : books;
    }

    public void saveBooks(List<LocalBook> books) {
        // commit() writes to disk before returning, on the calling thread.
        preferences.edit().putString(KEY_BOOKS, Consts.GSON.toJson(books, BOOK_LIST_TYPE)).commit();
    }

    public boolean getMyBookTipsFlag() {
        return preferences.getBoolean(KEY_MY_BOOK_TIPS, false);
    }

    public void setMyBookTipsFlag(boolean flag) {
        preferences.edit().putBoolean(KEY_MY_BOOK_TIPS, flag).commit();
    }

    public List<String> getHotSearchWords() {
        // Unlike listBooks, returns null when no words were ever saved.
        return Consts.GSON.fromJson(preferences.getString(KEY_HOT_SEARCH_WORDS, null), WORD_LIST_TYPE);
    }

    public void setHotSearchWords(List<String> words) {
        preferences.edit().putString(KEY_HOT_SEARCH_WORDS, Consts.GSON.toJson(words, WORD_LIST_TYPE)).commit();
    }
}
