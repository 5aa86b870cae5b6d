/*
 * Initializes the Play Games SDK when the app starts and hands out one MergeBilling, created on
 * the first getBilling call and reused after.
 */
package eu.obdalia.merge;

import android.app.Application;

import com.google.android.gms.games.PlayGamesSdk;

public class MergeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PlayGamesSdk.initialize(this);
    }

    private MergeBilling billing = null;

    public MergeBilling getBilling() {
        if(billing == null) {
            billing = new MergeBilling(this);
        }
        return billing;
    }
}
