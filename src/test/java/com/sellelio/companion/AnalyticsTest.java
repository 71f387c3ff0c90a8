/*
 * Pairs the phone, captures four messages of different kinds, syncs them, then checks the
 * analytics tab's counts and reads the donut chart's pixels to confirm each share is drawn in its
 * colour. Native graphics mode makes Robolectric rasterize real pixels, so getPixel on the drawn
 * bitmap returns actual colours.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.sync.SyncScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Analytics tab: counts by state, success rate and the donut's parts as drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest {

    @Test
    public void donutShowsSentPendingAndFailedShares() throws Exception {
        MainActivity main = Screens.pair(TestSupport.portal());
        // A base-36, upper-cased nanosecond reading appended to each transaction ID, so this run's
        // IDs differ from those of an earlier run.
        String trx = Long.toString(System.nanoTime(), 36).toUpperCase();
        Screens.capture(main, "bKash", "Received Tk 300 from 01700000001. TrxID A" + trx, "1");
        Screens.capture(main, "bKash", "Received Tk 200 from 01700000002. TrxID B" + trx, "2");
        Screens.capture(main, "bKash", "Your bKash offer is here", "1");
        Screens.capture(main, "NAGAD", "Received Tk 90 from 01700000003. TrxID C" + trx, "unknown");
        SyncScheduler.kick(main, true);
        View home = main.findViewById(R.id.count_used).getRootView();
        // Waiting for the home counts means the upload has finished before the analytics tab is
        // opened.
        Screens.poll(() -> text(home, R.id.count_used).equals("2") && text(home, R.id.count_error).equals("1"));
        View tab = Screens.tab(main, R.id.nav_analytic);
        Screens.poll(() -> text(tab, R.id.tv_count_stored).equals("2"));
        assertEquals("4", text(tab, R.id.tv_total_synced));
        assertEquals("1", text(tab, R.id.tv_count_used));
        assertEquals("1", text(tab, R.id.tv_count_error));
        assertEquals("67%", text(tab, R.id.tv_success_rate));

        View donut = tab.findViewById(R.id.donut_chart);
        Bitmap drawn = Bitmap.createBitmap(donut.getWidth(), donut.getHeight(), Bitmap.Config.ARGB_8888);
        donut.draw(new Canvas(drawn));
        // Clockwise from twelve o'clock: sent half (blue), pending quarter (cyan), failed quarter (red).
        assertEquals(Color.parseColor("#2563EB"), ring(drawn, 0));
        // Like 0° for the sent half, which runs from twelve (270°) through three to six (90°),
        // 135° and 225° are the middles of the pending (90°–180°) and failed (180°–270°) quarters,
        // so no sample falls on a join between arcs.
        assertEquals(Color.parseColor("#08B6E6"), ring(drawn, 135));
        assertEquals(Color.parseColor("#FF624B"), ring(drawn, 225));
    }

    /** The colour on the ring's centre line at a canvas angle (0 is three o'clock, clockwise). */
    private static int ring(Bitmap drawn, double degrees) {
        float dim = Math.min(drawn.getWidth(), drawn.getHeight());
        // Half the smaller side, less half of a stroke 7.5% of that side wide, less an 8-pixel
        // inset: for a 400-pixel square, 200 − 15 − 8 = 177.
        double radius = dim / 2f - dim * 0.075f / 2f - 8f;
        double a = Math.toRadians(degrees);
        return drawn.getPixel((int) (drawn.getWidth() / 2f + radius * Math.cos(a)),
                (int) (drawn.getHeight() / 2f + radius * Math.sin(a)));
    }
}
