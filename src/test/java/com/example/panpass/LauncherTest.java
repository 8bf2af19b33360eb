/*
 * Opens the two entry screens under Robolectric against the server.url the run was given, with no
 * per-test server. It checks what each screen shows first: the new customer title and store, then
 * each upload tab's fragment.
 */
package com.example.panpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.TextView;

import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.NewCuActivity;
import com.example.panpass.upload.StoreInFragment;
import com.example.panpass.upload.StoreSalFragment;
import com.example.panpass.upload.StoreSalRenFragment;
import com.example.panpass.upload.StoreStoFragment;
import com.example.panpass.upload.StroeReFragment;
import com.example.panpass.upload.UploadMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The two launcher entries open, as the host starts them, with the web API at server.url. */
public class LauncherTest extends AppTestBase {

    /**
     * AppTestBase then starts no server of its own and leaves server.url as it was set outside the
     * test.
     */
    @Override
    protected boolean usesStandIn() {
        return false;
    }

    @Test
    public void newCustomerScreenOpens() {
        NewCuActivity activity = Robolectric.buildActivity(NewCuActivity.class).setup().get();
        assertEquals("开新客", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The store line must show AgencyId, which AppTestBase sets to AGENCY, not the store id.
        assertEquals(AGENCY, ((TextView) activity.findViewById(R.id.store_name)).getText().toString());
    }

    @Test
    public void uploadScreenOpensEachTabsFragment() {
        UploadMainActivity activity = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
        // tabs and fragments are parallel arrays; entry i of one must match entry i of the other.
        int[] tabs = {R.id.tab_in, R.id.tab_return, R.id.tab_sale, R.id.tab_check, R.id.tab_sale_return};
        Class<?>[] fragments = {StoreInFragment.class, StroeReFragment.class, StoreSalFragment.class,
                StoreStoFragment.class, StoreSalRenFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // The fragment transaction's commit runs on the main looper, so the looper is idled
            // before the fragment is looked up.
            idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fl_upload);
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown));
            // Every tab's fragment is expected to show in_upload_all.
            assertTrue(shown.getView().findViewById(R.id.in_upload_all).isShown());
        }
    }
}
