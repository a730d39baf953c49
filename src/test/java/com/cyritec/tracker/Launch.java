/*
 * Waits with Await until the news text and the first promo title are non-empty, then prints every
 * visible TextView under the swipe-refresh layout.
 */
package com.cyritec.tracker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android would and prints the texts on the home screen, top to
 * bottom, once the host has answered (see README). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView news = activity.findViewById(R.id.tvBerita);
        TextView promo = activity.findViewById(R.id.tvPromoCyritecJudul);
        Await.until(() -> news.length() > 0 && promo.length() > 0);
        print(activity.findViewById(R.id.swipeRefresh));
    }

    /**
     * Walks depth first in child order, so output follows the layout. A hidden view hides its
     * whole subtree, and buttons, being TextViews, print their labels too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
