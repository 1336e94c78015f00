/*
 * Fills the about screen: the title is tinted with the theme color from Constants, and the version
 * line comes from formatting the aboutVersion string with the versionName the package manager
 * reports for this app.
 */
package net.sf.obvofen.android.tractivate;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's title, version and detail text.
 */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.about);

        TextView titleView = (TextView) findViewById (R.id.aboutTitle);
        TextView versionView = (TextView) findViewById (R.id.aboutVersion);

        titleView.setTextColor (Constants.getThemeColor ());
        try
        {
            // Flags 0 asks for no extra package details, since only versionName is read.
            String versionName = getPackageManager ().getPackageInfo (getPackageName (), 0).versionName;
            versionView.setText (getString (R.string.aboutVersion, versionName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ignore: the app always finds its own package
        }
    }
}
