// Stand-in for the Heyzap SDK's AbstractActivity (com.heyzap.house.abstr; not the vendor SDK): an Activity holding
// the AdModel Traceback finds by type, and the action listener interface Traceback implements.
package com.heyzap.house.abstr;

import android.app.Activity;

import com.heyzap.house.model.AdModel;

public abstract class AbstractActivity extends Activity {
    // The ad being shown; Traceback finds it by type. Null until set.
    private AdModel adModel;

    public interface AdActionListener {
        void show();

        void hide();

        void click();

        void completed();

        void skip(Integer value);

        void resume();

        void error();

        void restart();

        void clickUrl(String url, String clickSource);

        void progress(int elapsed, float percentage);
    }
}
