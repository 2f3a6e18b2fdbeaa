package com.talretor.securebrowser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretor.securebrowser.DisplayWebView;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.model.SafetyResult;
import com.talretor.securebrowser.model.SearchResult;

import java.util.HashSet;
import java.util.Set;

/**
 * In-app search results. The rows are read from the delegate by index until it has none; each
 * shown row asks the delegate for its safety rating, and showing the last row asks for the next
 * page. A row tap opens the hit, a badge tap shows its report. Rows that cannot be rated because
 * no scans are left show an upgrade badge that opens the purchase screen.
 */
public class SearchedResultFragment extends ParentFragment implements View.OnClickListener {

    private DisplayWebView delegate;
    private String searchTerm;
    private boolean backClickable, fwdClickable;
    private int resultCount;
    private boolean nextPageAsked;
    private final Set<Integer> purchaseRows = new HashSet<>();
    private final Set<Integer> requestedRows = new HashSet<>();
    private ResultAdapter adapter;

    public SearchedResultFragment() {
    }

    public void setFragmentData(DisplayWebView delegate, String searchTerm, boolean backClickable, boolean fwdClickable) {
        this.delegate = delegate;
        this.searchTerm = searchTerm;
        this.backClickable = backClickable;
        this.fwdClickable = fwdClickable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        ((TextView) view.findViewById(R.id.tv_search_term)).setText(searchTerm);
        view.findViewById(R.id.iv_search_back).setOnClickListener(this);
        View forward = view.findViewById(R.id.iv_search_forward);
        forward.setVisibility(fwdClickable ? View.VISIBLE : View.GONE);
        forward.setOnClickListener(this);

        resultCount = countResults();
        RecyclerView rvResults = view.findViewById(R.id.rv_search_results);
        rvResults.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ResultAdapter();
        rvResults.setAdapter(adapter);
        return view;
    }

    private int countResults() {
        int count = 0;
        while (delegate != null && delegate.resultAtIndex(count) != null) {
            count++;
        }
        return count;
    }

    /**
     * No scan is left for this row: it shows the upgrade badge instead of a rating.
     */
    public void updateSafetyRatingAppPurchaseFalse(final int index) {
        purchaseRows.add(index);
        refreshRow(index);
    }

    /**
     * The row's rating has arrived and is shown.
     */
    public void safetyResultReceiver(int index) {
        purchaseRows.remove(index);
        refreshRow(index);
    }

    /**
     * A next page of hits was appended to the delegate's results: the new rows are shown and the
     * last of them may ask for the page after.
     */
    public void notifyResultsAdded() {
        if (getActivity() == null || adapter == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int before = resultCount;
                resultCount = countResults();
                if (resultCount > before) {
                    nextPageAsked = false;
                    adapter.notifyItemRangeInserted(before, resultCount - before);
                }
            }
        });
    }

    private void refreshRow(final int index) {
        if (getView() == null || adapter == null) return;
        // posted to the list: a bind may ask for it while the list is computing its layout
        getView().findViewById(R.id.rv_search_results).post(new Runnable() {
            @Override
            public void run() {
                if (index >= 0 && index < adapter.getItemCount()) adapter.notifyItemChanged(index);
            }
        });
    }

    /**
     * Back closes the results, and when the tab could go back it goes back too; forward closes
     * them and goes forward.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_back:
                popCurrentFragment();
                if (backClickable && delegate instanceof ParentHomeFragment) {
                    ((ParentHomeFragment) delegate).onClickBack();
                }
                break;
            case R.id.iv_search_forward:
                popCurrentFragment();
                if (delegate instanceof ParentHomeFragment) {
                    ((ParentHomeFragment) delegate).onClickForward();
                }
                break;
        }
    }

    private void bindRow(ResultHolder holder, final int position) {
        SearchResult result = delegate.resultAtIndex(position);
        if (result == null) return;
        holder.tvName.setText(result.name);
        holder.tvUrl.setText(result.displayUrl);
        holder.tvSnippet.setText(result.snippet);
        holder.tvSnippet.setVisibility(TextUtils.isEmpty(result.snippet) ? View.GONE : View.VISIBLE);
        SafetyResult safetyResult = result.safetyResult;
        if (safetyResult != null) {
            holder.tvRating.setText(safetyResult.getButtonString());
            if (safetyResult.getColor() > 0) {
                holder.tvRating.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), safetyResult.getColor()));
            }
            if (safetyResult.getButtonImage() > 0) {
                holder.ivRating.setImageResource(safetyResult.getButtonImage());
            }
            holder.ivRating.setVisibility(safetyResult.getButtonImage() > 0 ? View.VISIBLE : View.GONE);
        } else {
            holder.ivRating.setVisibility(View.GONE);
            holder.tvRating.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.report_text));
            holder.tvRating.setText(purchaseRows.contains(position) ? R.string.search_rating_upgrade : R.string.search_rating_checking);
            // Each row is asked for once; rebinding a row still waiting sends nothing.
            if (!purchaseRows.contains(position) && requestedRows.add(position)) {
                delegate.checkSafety(position);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadSearchResult(position);
            }
        });
        holder.vgRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (purchaseRows.contains(position)) {
                    showAppPurchaseScreen();
                } else {
                    delegate.showReportAtSearchIndex(position);
                }
            }
        });
        if (position == resultCount - 1 && !nextPageAsked) {
            nextPageAsked = true;
            delegate.searchResultDisplayed(position);
        }
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultHolder> {
        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false));
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            bindRow(holder, position);
        }

        @Override
        public int getItemCount() {
            return resultCount;
        }
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvUrl, tvSnippet, tvRating;
        final ImageView ivRating;
        final View vgRating;

        ResultHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_result_name);
            tvUrl = itemView.findViewById(R.id.tv_result_url);
            tvSnippet = itemView.findViewById(R.id.tv_result_snippet);
            tvRating = itemView.findViewById(R.id.tv_result_rating);
            ivRating = itemView.findViewById(R.id.iv_result_rating);
            vgRating = itemView.findViewById(R.id.vg_result_rating);
        }
    }
}
