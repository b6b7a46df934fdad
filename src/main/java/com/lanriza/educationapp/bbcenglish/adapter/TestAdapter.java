/*
 * Binds a list of ParseObject entries to RecyclerView rows: a non-null entry becomes a card with
 * title, description, thumbnail and a section label with its posted date, and a null entry becomes
 * a spinning progress row. The constructor attaches a scroll listener, only for a
 * LinearLayoutManager, that asks the OnLoadMoreListener for more data once the last visible row
 * comes within visibleThreshold of the end. It then sets a loading flag, and the owner must call
 * setLoaded to re-arm the trigger. The list is stored, not copied, so the caller's changes to it
 * show in getItemCount and binding.
 */
package com.lanriza.educationapp.bbcenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.ParseObject;
import com.lanriza.educationapp.bbcenglish.R;
import com.lanriza.educationapp.bbcenglish.main.OnLoadMoreListener;
import com.lanriza.educationapp.bbcenglish.main.TestDetailActivity;
import com.lanriza.educationapp.bbcenglish.utilities.ParseProxyObject;
import com.lanriza.educationapp.bbcenglish.webimage.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TestAdapter extends RecyclerView.Adapter {
    /**
     * Row types: a real entry gets VIEW_ITEM, and a null placeholder gets VIEW_PROG and shows a
     * progress spinner.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private List<ParseObject> testList;
    private OnLoadMoreListener onLoadMoreListener;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    /**
     * Refreshed from the layout manager on every scroll event and read only by the load-more
     * check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded is called, which keeps further
     * scrolling from requesting again.
     */
    private boolean loading;

    public TestAdapter(List<ParseObject> tests, RecyclerView recyclerView) {
        testList = tests;

        // With any other layout manager no scroll listener is attached, so onLoadMore is never
        // requested.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Example: 20 items and last visible position 15 give 20 <= 15 + 5, so
                            // a load is requested; at position 14, 20 <= 19 fails. The flag is set
                            // even when no listener is registered, so a listener added later waits
                            // for setLoaded.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                            }

                        }

                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the progress row layout; onBindViewHolder then touches none of the
        // entry fields.
        return testList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_row, parent, false);

            vh = new TestViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type chosen in getItemViewType, so this branch runs
        // only for non-null entries.
        if (holder instanceof TestViewHolder) {
            ParseObject test = testList.get(position);
            ((TestViewHolder) holder).title.setText(test.getString("title").trim());
            ((TestViewHolder) holder).description.setText(test.getString("des").trim());
            ((TestViewHolder) holder).thumbnail.setImageUrl(test.getString("image"));

            String dateFormat = "dd MMM yyyy";
            Date date = test.getDate("postedDate");
            // A fixed US locale keeps month abbreviations in English whatever the device locale;
            // the pattern yields a two-digit day, short month name and four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            String stringDate = sdf.format(date);

            // Section codes "1" to "7" each select one label prefixed to the date; the code is
            // trimmed before comparison, and any other code sets no section text here.
            if(test.getString("section").trim().equals("1")){
                ((TestViewHolder) holder).section.setText("The English We Speak / " + stringDate);
            }

            if(test.getString("section").trim().equals("2")){
                ((TestViewHolder) holder).section.setText("Words in the News / " + stringDate);
            }

            if(test.getString("section").trim().equals("3")){
                ((TestViewHolder) holder).section.setText("6 Minute English / " + stringDate);
            }

            if(test.getString("section").trim().equals("4")){
                ((TestViewHolder) holder).section.setText("Pronunciation / " + stringDate);
            }

            if(test.getString("section").trim().equals("5")){
                ((TestViewHolder) holder).section.setText("Drama / " + stringDate);
            }

            if(test.getString("section").trim().equals("6")){
                ((TestViewHolder) holder).section.setText("News Report / " + stringDate);
            }

            if(test.getString("section").trim().equals("7")){
                ((TestViewHolder) holder).section.setText("Lingohack / " + stringDate);
            }

            ((TestViewHolder) holder).test = test;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Must be called once the requested items are handled, otherwise the scroll listener never
     * requests another load.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return testList.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The click listener reads the test field at click time, so a recycled holder opens the entry
     * it was most recently bound to.
     */
    public static class TestViewHolder extends RecyclerView.ViewHolder {
        public ParseObject test;
        public TextView title, section;
        public TextView description;
        public SmartImageView thumbnail;

        public TestViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            section = (TextView) v.findViewById(R.id.section);
            description = (TextView) v.findViewById(R.id.description);
            thumbnail = (SmartImageView) v.findViewById(R.id.thumbnail);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context c = v.getContext();
                    Intent intent = new Intent(c, TestDetailActivity.class);
                    // The ParseObject is wrapped in ParseProxyObject to travel as an Intent extra
                    // under testObject, the key AnswersActivity reads back with
                    // getSerializableExtra.
                    intent.putExtra("testObject",new ParseProxyObject(test));
                    c.startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds the spinner for placeholder rows; binding only sets it to indeterminate mode.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public CircularProgressView progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (CircularProgressView) v
                    .findViewById(R.id.progressBar1);
        }
    }
}
