/*
 * Renders search results as list rows, one per SearchBookRequest.Result, and reuses recycled row
 * views. Each row shows a type icon, the joined names, a size split into number and unit, the
 * owner count, and an ask button. The ask button's tag carries the result, so the single shared
 * click listener can tell which book was asked for. The static size helpers do not depend on
 * adapter state. setOnClickListener should be called before rows are bound, because getView hands
 * each row whatever listener is current at that moment.
 */
package com.veltenia.ulike.search;

import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;
import com.veltenia.ulike.book.BookType;

public class BookSearchListAdapter extends BaseListAdapter<SearchBookRequest.Result> {

    /**
     * Shared by every row's ask button; it stays null until setOnClickListener is called, so rows
     * bound before that get no listener.
     */
    private View.OnClickListener onClickListener;

    public BookSearchListAdapter(Context context) {
        super(context);
    }

    /**
     * Joins the number and unit from humanReadableSizeUnitPair with a space, e.g. 1536 bytes in
     * binary mode gives "1.5 KiB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        Pair<String, String> pair = humanReadableSizeUnitPair(bytes, si);
        return pair.first + " " + pair.second;
    }

    public static Pair<String, String> humanReadableSizeUnitPair(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Below one unit the raw count is returned with "B" and no decimal, e.g. 999 in SI mode
        // gives ("999", "B").
        if (bytes < unit) return new Pair<String, String>(String.valueOf(bytes), "B");
        // exp is the largest whole power of unit not above bytes, truncated from the log ratio;
        // e.g. 2,500,000 in SI mode gives about 2.13, so exp is 2, the prefix is "M" and the value
        // is 2.5. It is at least 1 here, so exp - 1 indexes the prefix string from its start.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // SI mode uses a lower-case k and no suffix, while binary mode appends "i" so units read
        // KiB, MiB and so on.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return new Pair<String, String>(String.format("%.1f", bytes / Math.pow(unit, exp)),
                String.format("%sB", pre));
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; every view below is set again
        // on each bind, so data from a reused row never shows through.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_book_search, parent, false);
        }
        SearchBookRequest.Result result = getItem(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // Any type other than EPUB, unrecognised ones included, shows the TXT icon.
        BookType bookType = BookType.parse(result.type);
        if (bookType == BookType.TXT)
            icon.setImageResource(R.drawable.ic_txt);
        else if (bookType == BookType.EPUB)
            icon.setImageResource(R.drawable.ic_epub);
        else
            icon.setImageResource(R.drawable.ic_txt);

        // Each name gets a trailing space, so the text ends in a space; an empty names list gives
        // empty text.
        StringBuilder names = new StringBuilder();
        for (String name : result.names) {
            names.append(name).append(" ");
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(names);

        // The extension is still computed and set even though the view is hidden right after.
        String ext = ".未知";
        if (bookType == BookType.TXT) ext = ".txt";
        else if (bookType == BookType.EPUB) ext = ".epub";
        ((TextView) convertView.findViewById(R.id.ext)).setText(ext);
        //隐藏
        convertView.findViewById(R.id.ext).setVisibility(View.GONE);

        // Sizes use SI units here, so 1500 bytes shows as "1.5" and "kB"; the two parts fill
        // separate arguments of a styled string resource that is parsed as HTML.
        Pair<String, String> sizePair = humanReadableSizeUnitPair(result.size, true);
        String sizeText = mContext.getString(R.string.styled_book_size, sizePair.first, sizePair.second);
        ((TextView) convertView.findViewById(R.id.size)).setText(Html.fromHtml(sizeText));

        // Counts above 10 are replaced by a fixed label instead of the exact number; exactly 10
        // still shows as "10".
        String ownerCountText = result.ownerCount > 10 ? "大于10" : String.valueOf(result.ownerCount);
        String countText = mContext.getString(R.string.styled_book_count, ownerCountText);
        ((TextView) convertView.findViewById(R.id.count)).setText(Html.fromHtml(countText));

        String spreadText = mContext.getString(R.string.styled_book_spread, String.valueOf(result.reqCount));
        ((TextView) convertView.findViewById(R.id.spread)).setText(Html.fromHtml(spreadText));
        //隐藏
        convertView.findViewById(R.id.spread).setVisibility(View.GONE);

        // The listener, tag and enabled state are all set on each bind, so the listener reads this
        // row's Result from the view tag, and a result whose enabled flag is false gets a button
        // that does not fire.
        convertView.findViewById(R.id.ask).setOnClickListener(onClickListener);
        convertView.findViewById(R.id.ask).setTag(result);
        convertView.findViewById(R.id.ask).setEnabled(result.enabled);
        return convertView;
    }
}
