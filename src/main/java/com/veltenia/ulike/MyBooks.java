/*
 * Shows book search results in one of two modes, picked from the intent extras. With "searchbook"
 * set, it lists the books of one group id (task 6). Otherwise it lists the book groups that match
 * a key string (task 5). AsyncReglogin makes the request and calls complete with the task id.
 * complete parses the "data" array into either bookgroups or books and refreshes the adapter,
 * which reads the same searchgid flag to decide which list it draws. Tapping a group opens another
 * MyBooks in group mode, and the "more" button on a type-1 book asks for a preview (task 7) that
 * is shown in a dialog.
 */
package com.veltenia.ulike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltenia.ulike.async.AsyncReglogin;
import com.veltenia.ulike.async.IAsyncTask;
import com.veltenia.ulike.bean.Book;
import com.veltenia.ulike.bean.BookGroup;
import com.veltenia.ulike.view.RefreshableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBooks extends Activity implements IAsyncTask {
	private static final SimpleDateFormat SDF = new SimpleDateFormat("M.d H:m:s");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_books);
		inflater = getLayoutInflater();
		
		this.refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		this.listView = (ListView) findViewById(R.id.list_view);

		adapter = new Adapter();
		listView.setAdapter(adapter);
		
		Bundle bundle = getIntent().getExtras();
		
		// A missing "searchbook" extra reads as false, so the activity falls into key mode.
		if(bundle.getBoolean("searchbook")){
			searchgid = true;
			// The int is turned into text for the URL, e.g. 42 becomes "42"; an absent "gid" reads
			// as 0 and becomes "0".
			String gid = "" + bundle.getInt("gid");
			// Task id 6 is what makes complete parse the reply into books rather than groups.
			new AsyncReglogin(this, this, 6).execute("searchbookgid",gid);
		}else{
			searchgid = false;
			String key = bundle.getString("key");
			new AsyncReglogin(this, this, 5).execute("searchbook",key);
		}
	}

	/**
	 * Every call checks searchgid, so the count and the row contents always come from the same
	 * list.
	 */
	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchgid?books.size():bookgroups.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the Book or BookGroup, and getItemId is 0 for every
			// row.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Rows are recycled, and both modes use the bookitem layout, so each bind below
				// must reset whatever an earlier row set.
				view = inflater.inflate(R.layout.bookitem, null);
			}
			if(searchgid){
				// Guards against a position beyond the list, in which case the view is returned as
				// it came.
				if(position < books.size()){
					TextView text = (TextView) view.findViewById(R.id.name);
					TextView linked = (TextView) view.findViewById(R.id.linked);
					final Book b = books.get(position);
					text.setText("大小:"+b.getSize());
					linked.setText("类型:"+b.getType());
					view.setTag(b);
					// Only type 1 gets the preview button; the else branch hides it again on a
					// recycled row that showed it before.
					if(b.getType() == 1){
						view.findViewById(R.id.more).setVisibility(View.VISIBLE);
						view.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								preview(b);
							}
						});
					}else{
						view.findViewById(R.id.more).setVisibility(View.GONE);
					}
				}
			}else{
				if(position < bookgroups.size()){
					TextView text = (TextView) view.findViewById(R.id.name);
					TextView linked = (TextView) view.findViewById(R.id.linked);
					final BookGroup b = bookgroups.get(position);
					text.setText(b.getName1());
					linked.setText("链接：" + b.getLinked());
					view.findViewById(R.id.more).setVisibility(View.GONE);
					// The listener is replaced on every bind, so a recycled row opens the group it
					// now shows.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Pushes a new instance of this same activity in group mode, so back
							// returns to the group list.
							Intent intent = new Intent(MyBooks.this,MyBooks.class);
							intent.putExtra("gid", b.getId());
							intent.putExtra("searchbook", true);
							startActivity(intent);
						}
					});
				}
			}
			return view;
		}
	}

	@Override
	public void onError(int taskid, String message) {
	}

	@Override
	public void complete(int taskid, Object ret) {
		switch (taskid) {
		case 5: {
			try {
				// optJSONArray gives null when "data" is missing or not an array, and the array !=
				// null loop guard then yields an empty list.
				JSONArray array = new JSONObject((String)ret).optJSONArray("data");
				ArrayList<BookGroup> groups = new ArrayList<BookGroup>();
				for (int i = 0; array != null && i < array.length(); i++) {
					// Entries for which fromJson returns null are skipped rather than added.
					BookGroup group = BookGroup.fromJson(array.getString(i));
					if(group != null){
						groups.add(group);
					}
				}
				// The whole list is replaced, not appended to; if parsing throws, the old list
				// stays and a load-failure toast is shown.
				bookgroups = groups;
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case 6: {
			try {
				JSONArray array = new JSONObject((String)ret).optJSONArray("data");
				ArrayList<Book> books = new ArrayList<Book>();
				for (int i = 0; array != null && i < array.length(); i++) {
					Book book = Book.fromJson(array.getString(i));
					if(book != null){
						books.add(book);
					}
				}
				this.books = books;
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case 7: {//preview
			try {
				// With the fallback of null, a reply without "preview" shows nothing, and parse
				// errors are only logged.
				String str = new JSONObject((String)ret).optString("preview", null);
				if(str != null){
					showDialog(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		default:break;
		}
	}

	private void preview(Book b) {
		// The book id goes into the URL as decimal text, and the result comes back to complete as
		// task 7.
		new AsyncReglogin(this, this, 7).execute("preview",""+b.getId());
	}
	
	private void showDialog(String msg){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
		
		// The dialog can be dismissed with back or by a touch outside it.
		Dialog dlg = new Dialog(this, R.style.MessageDialog);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		
		dlg.show();
		
		TextView tv = new TextView(this);
		// Opaque ARGB colour, with the alpha byte at ff.
		tv.setTextColor(0xff336699);
		tv.setTextSize(20f);
		tv.setText("" + msg);
		root.addView(tv);
	}
	private void showDialog(Vector<View> views){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
		Dialog dlg = new Dialog(this, R.style.MessageDialog);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		dlg.show();
		// Views are added in vector order; a null vector shows an empty dialog.
		for(int i=0;views != null && i<views.size();i++){
			root.addView(views.get(i));
		}
	}

	RefreshableView refreshableView;
	ListView listView;
	Adapter adapter;
	private LayoutInflater inflater;
	/**
	 * Both lists start empty, so getCount is 0 until the first reply arrives.
	 */
	ArrayList<BookGroup> bookgroups = new ArrayList<BookGroup>();
	ArrayList<Book> books = new ArrayList<Book>();

	/**
	 * Set in onCreate before the request starts, and never changed afterwards.
	 */
	boolean searchgid = false;
}
