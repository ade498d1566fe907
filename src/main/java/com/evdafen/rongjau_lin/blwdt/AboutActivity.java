/*
 * Shows the about screen: it loads the layout, colours the action bar and puts the installed
 * package's version name, looked up under this app's own package name, into a text view; if the
 * lookup fails, the error is only logged.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    private int numberClicksLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);


        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.color.actionbar));

        this.numberClicksLogo = 0;

        TextView txtVersion = (TextView)this.findViewById(R.id.txtVersion);
        try
        {
            PackageInfo pInfo;
            // Flag 0 asks for no extra package details, since only versionName is read.
            pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);

            txtVersion.setText(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(Globals.APP_TAG, "Error Getting Application Package", e);
        }
    }
}
