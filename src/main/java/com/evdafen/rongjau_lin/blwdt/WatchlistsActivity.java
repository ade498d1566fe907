/*
 * Shows the watchlists stored through WatchlistDbHelper and sends each gesture on them to its
 * action. The adapter is refilled from the database each time the screen resumes, so changes made
 * on the detail screen appear on return. The list's touch listener and its click listener work as
 * a pair. SwipeDetector sees the list's touches, and the click handler then asks it whether the
 * touch was a swipe before it deletes or opens. Only opening writes shared state. Deleting goes
 * straight to the database, and renaming and creating go through WatchlistDetailActivity.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.Watchlist;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;
import com.evdafen.rongjau_lin.blwdt.utilities.SwipeDetector;

/**
 * Lists the stored watchlists by name. A tap opens one, a long press renames it, a right-to-left
 * swipe deletes it and the add action creates a new one.
 */
public class WatchlistsActivity extends AppCompatActivity {

    private ListView watchlistView;
    private ArrayAdapter<Watchlist> adapter;
    private SwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlists);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        swipeDetector = new SwipeDetector();

        watchlistView = (ListView) findViewById(R.id.listView);
        // Rows show getName() in text1 rather than the toString() an ArrayAdapter would use by
        // default. The base getView still creates or reuses the row view.
        adapter = new ArrayAdapter<Watchlist>(this, android.R.layout.simple_list_item_1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setText(getItem(position).getName());
                return view;
            }
        };
        watchlistView.setAdapter(adapter);
        // The click handler reads swipeDetected() and getAction() from this same detector, so it
        // depends on the detector receiving the list's touches.
        watchlistView.setOnTouchListener(swipeDetector);
        watchlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Context context = view.getContext();
                final Watchlist watchlist = adapter.getItem(position);

                // A swipe never opens the watchlist. A swipe in any direction other than right to
                // left does nothing at all.
                if (swipeDetector.swipeDetected()) {
                    if (swipeDetector.getAction() == SwipeDetector.SwipeAction.RIGHT_TO_LEFT) {
                        // Deletion waits for the user's yes. The message names the watchlist so
                        // the user can check it is the right one.
                        AlertDialog deleteDialog = new AlertDialog.Builder(context).setTitle(R.string.watchlists_delete_title)
                            .setMessage(getString(R.string.watchlists_delete_message, watchlist.getName()))
                            .setPositiveButton(R.string.watchlists_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The watchlist is removed from the database first and then
                                    // from the adapter, so the list updates without waiting for
                                    // the reload in onResume.
                                    WatchlistDbHelper db = new WatchlistDbHelper(context);
                                    db.deleteWatchlist(watchlist.getId());
                                    adapter.remove(watchlist);
                                    adapter.notifyDataSetChanged();
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(R.string.watchlists_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();

                        deleteDialog.show();
                    }
                } else {
                    // The watchlist screens read the open watchlist, with its sensors, from
                    // SensorManager.watchlist.
                    WatchlistDbHelper db = new WatchlistDbHelper(context);
                    // Loaded again by id from the database rather than taken from the adapter row.
                    SensorManager.watchlist = db.getWatchlist(watchlist.getId());
                    Intent i = new Intent(WatchlistsActivity.this, WatchlistSensorsActivity.class);
                    startActivity(i);
                }
            }
        });
        watchlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The "id" extra makes the detail screen load and rename this watchlist.
                Intent i = new Intent(WatchlistsActivity.this, WatchlistDetailActivity.class);
                i.putExtra("id", adapter.getItem(position).getId());
                startActivity(i);
                // Returning true consumes the long press, so no item click follows it and the
                // watchlist is not also opened.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so created, renamed and deleted watchlists show.
        WatchlistDbHelper db = new WatchlistDbHelper(this);
        // Clearing first keeps rows from being duplicated, since addAll appends to whatever the
        // adapter already holds.
        adapter.clear();
        adapter.addAll(db.getWatchlists());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlists, menu);

        IconDrawable plusIcon = new IconDrawable(this, Iconify.IconValue.fa_plus)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        plusIcon.setStyle(Paint.Style.FILL);
        menu.findItem(R.id.action_add_watchlist).setIcon(plusIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add_watchlist) {
            // Without an "id" extra the detail screen creates a new watchlist.
            Intent i = new Intent(this, WatchlistDetailActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }
}
