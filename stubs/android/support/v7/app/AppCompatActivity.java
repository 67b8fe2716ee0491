// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, served only as .aar): a
// FragmentActivity of support-v4:r7 whose support action bar is the framework's toolbar action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        // Sets the framework action bar; AppCompat keeps a separate support action bar.
        setActionBar(toolbar);
    }
}
