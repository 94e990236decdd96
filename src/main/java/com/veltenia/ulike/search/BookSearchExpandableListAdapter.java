/*
 * Backs an expandable list of book search results. Each group is a Pair of a SearchResultKey and
 * its books: the group is drawn as a header with name, cover, counts and an indicator, and each
 * child as one book row. Data comes in through the constructor, setData or appendData, and each of
 * those changes except the constructor calls notifyDataSetChanged so the list redraws. The static
 * cover helpers are also used by the search fragment, which checks for a missing group cover with
 * getBookCoverUrl and later fills it in with setBookListCoverUrl. Clicks on a row's ask button go
 * to the listener given to setOnClickListener, with that row's Book set as the button's tag.
 */
package com.veltenia.ulike.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.book.BookType;
import com.veltenia.ulike.book.request.Book;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍搜索结果列表{@link android.widget.ExpandableListAdapter}，支持分组显示搜索结果
 * 
 */
public class BookSearchExpandableListAdapter extends BaseExpandableListAdapter {

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
    private static final int[] GROUP_EMPTY_STATE_SET = { android.R.attr.state_empty };
    private static final int[] GROUP_EXPANDED_EMPTY_STATE_SET = { android.R.attr.state_expanded,
            android.R.attr.state_empty };
    /**
     * Indexed by a two-bit value built in setIndicatorState, where 1 means expanded and 2 means
     * the group has no children, so index 3 selects the list holding both states.
     */
    private static final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET, // 1
            GROUP_EMPTY_STATE_SET, // 2
            GROUP_EXPANDED_EMPTY_STATE_SET // 3
    };
    /**
     * Null means no groups, and getGroupCount then reports 0; each Pair's second list holds that
     * group's children in display order.
     */
    private List<Pair<SearchResultKey, List<Book>>> mData;
    private LayoutInflater mInflater;
    private Context mContext;
    private View.OnClickListener onClickListener;

    public BookSearchExpandableListAdapter(Context context, List<Pair<SearchResultKey, List<Book>>> data) {
        this.mContext = context;
        // The caller's list is kept as is, so a later appendData adds to that same list, whereas
        // setData stores a copy.
        this.mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the first non-empty coverUrl in list order, or null when none exists or the list is
     * null or empty; for covers null, "" and "a" it returns "a".
     */
    public static String getBookCoverUrl(List<Book> books) {
        if (books == null || books.size() == 0) {
            return null;
        }
        String url = null;
        for (Book book : books) {
            if (!TextUtils.isEmpty(book.coverUrl)) {
                url = book.coverUrl;
                break;
            }
        }

        return url;
    }

    /**
     * Fills only books whose coverUrl is null or empty and leaves existing URLs alone; this is how
     * a cover found for a group is shared by all of its books.
     */
    public static void setBookListCoverUrl(List<Book> books, String url) {
        if (books == null || books.size() == 0) {
            return;
        }

        for (Book book : books) {
            if (TextUtils.isEmpty(book.coverUrl)) {
                book.coverUrl = url;
            }
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public List<Pair<SearchResultKey, List<Book>>> getData() {
        return mData;
    }

    public void setData(List<Pair<SearchResultKey, List<Book>>> data) {
        if (data == null) {
            mData = null;
        } else {
            // Copying decouples the adapter from the caller's list, so appendData's addAll does
            // not change a list the caller still holds.
            mData = new ArrayList<Pair<SearchResultKey, List<Book>>>(data);
        }
        notifyDataSetChanged();
    }

    public void appendData(List<Pair<SearchResultKey, List<Book>>> data) {
        // An empty or null current list goes through setData, so the first batch is copied rather
        // than appended to an empty list.
        if (mData == null || mData.size() == 0) {
            setData(data);
        } else {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires mData and the group's book list to be non-null for this position.
        return mData.get(groupPosition).second.size();
    }

    @Override
    public Pair<SearchResultKey, List<Book>> getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Book getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_book_search_group, parent, false);
        }

        // Views are recycled, so every field is set on each call, including the icon in both
        // branches below, or a reused header would keep the previous group's content.
        Pair<SearchResultKey, List<Book>> data = getGroup(groupPosition);
        SearchResultKey key = data.first;
        ((TextView) convertView.findViewById(R.id.name)).setText(key.key);

        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
        // The indicator's drawable changes with its state list, so expanded and empty groups show
        // different indicator images.
        setIndicatorState(indicator.getDrawable(), groupPosition, isExpanded);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        String coverUrl = getBookCoverUrl(data.second);
        if (!TextUtils.isEmpty(coverUrl)) {
            // fit waits until the ImageView is measured and scales the image to its bounds, and
            // centerCrop fills those bounds by cropping.
            Picasso.with(mContext).load(coverUrl).fit().centerCrop().into(icon);
        } else {
            icon.setImageResource(R.drawable.ic_default_cover);
        }
        ((TextView) convertView.findViewById(R.id.group_desc)).setText(Html.fromHtml(mContext.getString(R.string.book_group_desc,
                String.valueOf(key.ownerCount), String.valueOf(key.downloadCount))));

        return convertView;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // Redraws the groups so getGroupView runs again with the new isExpanded value and the
        // indicator state follows.
        notifyDataSetChanged();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_book_search, parent, false);
        }
        Book book = mData.get(groupPosition).second.get(childPosition);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // A type that is neither TXT nor EPUB still gets the TXT icon, but it is shown with the
        // ".未知" extension below.
        BookType bookType = BookType.parse(book.type);
        if (bookType == BookType.TXT) {
            icon.setImageResource(R.drawable.ic_txt);
        } else if (bookType == BookType.EPUB) {
            icon.setImageResource(R.drawable.ic_epub);
        } else {
            icon.setImageResource(R.drawable.ic_txt);
        }

        StringBuilder names = new StringBuilder();
        // Each name is followed by a space, so names "A" and "B" display as "A B ".
        for (String name : book.names) {
            names.append(name).append(" ");
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(names);

        String ext = ".未知";
        if (bookType == BookType.TXT) {
            ext = ".txt";
        } else if (bookType == BookType.EPUB) {
            ext = ".epub";
        }
        ((TextView) convertView.findViewById(R.id.ext)).setText(ext);
        // The size is shown as the number followed directly by its unit from the pair.
        Pair<String, String> sizePair = BookSearchListAdapter.humanReadableSizeUnitPair(book.size, true);
        ((TextView) convertView.findViewById(R.id.size)).setText(sizePair.first + sizePair.second);

        String strOwnerCount = String.valueOf(book.ownerCount);
        String countFmt = mContext.getString(R.string.styled_book_count, strOwnerCount);
        ((TextView) convertView.findViewById(R.id.count)).setText(Html.fromHtml(countFmt));

        String strReqCount = String.valueOf(book.reqCount);
        String spreadFmt = mContext.getString(R.string.styled_book_spread, strReqCount);
        ((TextView) convertView.findViewById(R.id.spread)).setText(Html.fromHtml(spreadFmt));

        // The Book is set as the tag so the shared listener can tell which row was clicked, and
        // enabled follows book.enabled, which the fragment clears after a successful request.
        convertView.findViewById(R.id.ask).setOnClickListener(onClickListener);
        convertView.findViewById(R.id.ask).setTag(book);
        convertView.findViewById(R.id.ask).setEnabled(book.enabled);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected void setIndicatorState(Drawable indicator, int groupPosition, boolean isExpanded) {
        // For example, a collapsed group with two books keeps index 0, while an expanded group
        // with no books becomes 1 | 2 = 3.
        int stateSetIndex = 0;

        if (isExpanded) {
            stateSetIndex |= 1;
        }
        if (getChildrenCount(groupPosition) == 0) {
            stateSetIndex |= 2;
        }
        indicator.setState(GROUP_STATE_SETS[stateSetIndex]);
    }

    private static final String[] IMGS = {
        "http://img3.douban.com/mpic/s27274091.jpg",
        "http://img3.douban.com/mpic/s26681975.jpg",
        "http://img3.douban.com/mpic/s27094190.jpg",
        "http://img3.douban.com/mpic/s4619210.jpg",
        "http://img3.douban.com/mpic/s27257464.jpg",
        "http://img3.douban.com/mpic/s24945082.jpg",
        "http://img3.douban.com/lpic/s27506340.jpg",
        "http://img5.douban.com/lpic/s27441287.jpg",
        "http://img3.douban.com/spic/s27397965.jpg"
    };
}
