/*
 * Edits one watchlist's name. When opened with a long "id" extra, it loads that watchlist through
 * WatchlistDbHelper and shows its name; otherwise it starts from a new Watchlist. Save copies the
 * text field into the object, updates the stored row when the id is positive and creates one
 * otherwise, then closes.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evdafen.rongjau_lin.blwdt.model.Watchlist;
import com.evdafen.rongjau_lin.blwdt.model.WatchlistDbHelper;

public class WatchlistDetailActivity extends AppCompatActivity {

    /**
     * Replaced by the stored copy in onCreate when an "id" extra is present, so Save acts on
     * whichever object is held here.
     */
    private Watchlist watchlist = new Watchlist();
    private EditText txtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist_detail);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionbar));

        txtName = (EditText) findViewById(R.id.txtName);

        // Only an intent carrying "id" loads from the database. Without it the new object is saved
        // as a new row.
        if (getIntent().hasExtra("id") == true) {
            long id = getIntent().getExtras().getLong("id");
            WatchlistDbHelper db = new WatchlistDbHelper(this);
            watchlist = db.getWatchlist(id);
            txtName.setText(watchlist.getName());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlist_detail, menu);

        // Builds a font icon tinted with ab_icon at action-bar size for the Save item.
        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_save)
                .colorRes(R.color.ab_icon)
                .actionBarSize();
        icon.setStyle(Paint.Style.FILL);

        MenuItem miSave = menu.findItem(R.id.action_save);
        miSave.setIcon(icon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            watchlist.setName(txtName.getText().toString());
            WatchlistDbHelper db = new WatchlistDbHelper(this);
            // A positive id marks a row that already exists, so it is updated. Any other id makes
            // Save insert a new watchlist.
            if (watchlist.getId() > 0) {
                db.updateWatchlist(watchlist);
            } else {
                db.createWatchlist(watchlist);
            }
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
