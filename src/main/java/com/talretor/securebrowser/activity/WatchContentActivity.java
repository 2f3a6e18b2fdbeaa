/*
 * contents is the one list behind the SimpleAdapter: fetchContents fills it from the category
 * response, and the click listener reads each row's url key, which the adapter never displays.
 * tvEmpty first shows the loading text, then the empty message or the server's error. The request
 * carries the stored auth token.
 */
package com.talretor.securebrowser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the watch-contents feed (categories with a name, a description and a link) for the signed-in
 * user; a tap opens the category's link.
 */
public class WatchContentActivity extends ParentActivity {
    /**
     * Rows are maps with name, description and url keys; the list object is never replaced,
     * because the adapter holds this reference and learns of changes only through
     * notifyDataSetChanged.
     */
    private final List<Map<String, String>> contents = new ArrayList<>();
    private SimpleAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_content);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tvEmpty = findViewById(R.id.tv_empty);
        ListView list = findViewById(R.id.lv_watch_contents);
        adapter = new SimpleAdapter(this, contents, android.R.layout.simple_list_item_2,
                new String[]{"name", "description"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes contents directly, as the list has no header views; an empty
                // url (optString returns "" for a missing key) makes the tap do nothing.
                String url = contents.get(position).get("url");
                if (!TextUtils.isEmpty(url))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        fetchContents();
    }

    private void fetchContents() {
        // The loading text stays until the response arrives and is then replaced by the empty
        // message or the error text.
        tvEmpty.setText(R.string.please_wait_while_page_is_loading);
        NetworkManager.getInstance(this).getCategory(this, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                // Clearing first keeps a repeated fetch from duplicating rows.
                contents.clear();
                JSONArray data = response.optJSONArray("data");
                // A missing data array yields zero rows; entries without an attributes object are
                // skipped, so three entries with one lacking attributes give two rows.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject attributes = data.optJSONObject(i).optJSONObject("attributes");
                    if (attributes == null)
                        continue;
                    Map<String, String> row = new HashMap<>();
                    row.put("name", attributes.optString("name"));
                    row.put("description", attributes.optString("description"));
                    row.put("url", attributes.optString("url"));
                    contents.add(row);
                }
                adapter.notifyDataSetChanged();
                tvEmpty.setText(R.string.no_watch_contents);
                // The empty message is visible only when no row survived parsing; otherwise the
                // list shows.
                tvEmpty.setVisibility(contents.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void executeOnError(VolleyError error) {
                String message = WebUtility.errorMessageForUser(error);
                // When the error has no user message, the generic empty text is shown instead;
                // rows from an earlier success stay in the adapter.
                tvEmpty.setText(TextUtils.isEmpty(message) ? getString(R.string.no_watch_contents) : message);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }, TalretorVpnPrefs.getAuthToken(this));
    }
}
