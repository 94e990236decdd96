/*
 * Shows a timed progress animation for a book search, hosts a nested recommendation panel, and
 * answers a book-approved broadcast with a dialog that leads to the download list. Fragment
 * arguments supply the count shown on screen and the book id handed to the child fragment. The
 * animation runs on an AsyncTask started once the activity exists and cancelled in onDestroy. The
 * receiver is registered in onStart and unregistered in onStop, so the dialog can only appear
 * while the fragment is started. The result button and the dialog button both go through
 * showResult.
 */
package com.veltenia.ulike.book.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseFragment;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;

public class SearchProgressFragment extends BaseFragment implements View.OnClickListener {

    @InjectView(R.id.holoCircularProgressBar)
    private HoloCircularProgressBar progressBar;
    @InjectView(R.id.progress)
    private TextView progressText;

    private ProgressTask task;
    private BookApproveBroadcastReceiver receiver;


    private long bookId;
    private int num;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fall back to a count of 0 and a book id of -1.
        num = getArguments() == null ? 0 : getArguments().getInt("num", 0);
        bookId = getArguments() == null ? -1L : getArguments().getLong("bookId", -1L);

        // One receiver instance is built here so that each onStart/onStop pair registers and
        // unregisters the same object.
        receiver = new BookApproveBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_progress, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.show_result).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.num)).setText(num + "个");

        // The child is added only on first creation; after a restore the child fragment manager
        // recreates it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putLong("bookId", bookId);
            ProgressRecommendationFragment fragment = new ProgressRecommendationFragment();
            fragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction().add(R.id.recommendation_content, fragment).commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh task is needed each time because an AsyncTask can be executed only once.
        task = new ProgressTask();
        task.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.imishu.net.intent.action.BOOK_APPROVED");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must mirror the registration in onStart, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt the sleep; the loops stop at their next isCancelled
        // check.
        task.cancel(false);
        task = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.show_result) {
            showResult();
        } else if (v.getId() == R.id.search) {
            getActivity().finish();
        }
    }

    /**
     * Opens the download list and finishes the host activity, so back does not return to this
     * progress screen.
     */
    private void showResult() {
        Intent intent = new Intent(getActivity(), BookDownloadListActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private class ProgressTask extends AsyncTask<Void, Float, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int progress;

            //<editor-fold desc="匀速到50%">
            progress = 100;
            // Phase one counts 100 down to 51, one step every 40 ms: 50 updates over about 2 s,
            // the bar going from 1.00 to 0.51 while the text reads 0% to 49%.
            while (!isCancelled() && progress > 50) {
                SystemClock.sleep(40L);
                // The first value is the fraction left on the bar, the second the percent done
                // shown as text.
                publishProgress(progress / 100.0F, 100.0F - progress);
                progress--;
            }
            //</editor-fold>

            //<editor-fold desc="加速到0%">
            progress = 50;
            // Phase two counts 50 down to 0 in steps of 2 every 80 ms: 26 updates over about 2.1
            // s, the text going from 50% to 100% and the bar ending at 0.0, at the same rate of
            // one percent per 40 ms.
            while (!isCancelled() && progress >= 0) {
                SystemClock.sleep(80L);
                publishProgress(progress / 100.0F, 100.0F - progress);
                progress -= 2;
            }
            //</editor-fold>

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so the views can be touched directly here.
            progressBar.setProgress(values[0]);
            // Rounds the float percent to a whole number for display.
            progressText.setText(Math.round((values[1])) + "%");
        }
    }

    private class BookApproveBroadcastReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            super.handleReceive(context, intent);
            View view = LayoutInflater.from(context).inflate(R.layout.layout_book_approved_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialog = builder.setView(view).create();
            dialog.show();
            // The dialog is dismissed before leaving so it is not left showing over the finishing
            // activity.
            view.findViewById(R.id.show_result).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showResult();
                }
            });
        }
    }
}
