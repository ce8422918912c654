package dk.daldelia.android.findus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.service.FindUsService;
import dk.daldelia.android.wallet.WalletTest;
import dk.daldelia.mobilebank.AppStartTest;

/** Find us, without logging in: the ATMs and branches as a list, a branch's details. */
@RunWith(RobolectricTestRunner.class)
public class FindUsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void showsABranchsDetails() throws Exception {
        // Opened from a branch marker's info window on the map, with the branch the app loaded and the map's snapshot.
        final Branch branch = FindUsService.Companion.getBranches()[1];
        final ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, snapshot);
        final FindUsBranchDetailActivity screen = Robolectric.buildActivity(FindUsBranchDetailActivity.class,
                FindUsBranchDetailActivity.Companion.getLauncherIntent(MobilebankApplication.getMobilbankApplication(),
                        snapshot.toByteArray(), branch)).setup().get();
        final List<String> texts = WalletTest.awaitText(screen, "aarhus@daldelia.dk");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("aarhus@daldelia.dk", "70 10 10 20")));
        assertTrue(texts.toString(), texts.toString().contains("Søndergade 20"));
    }

    @Test
    public void listsTheAtmsAndBranchesAndSearchesThem() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final FindUsActivity screen = Robolectric.buildActivity(FindUsActivity.class,
                FindUsActivity.getLauncherIntent(app, true)).setup().get();
        // The search starts once Google Maps has drawn its map, which needs Google Play services that Robolectric
        // lacks: the list gets what the search loads from the bank.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof FindUsListFragment) {
                ((FindUsListFragment) page).done(new ArrayList<>(Arrays.asList(FindUsService.Companion.getAtms())),
                        new ArrayList<>(Arrays.asList(FindUsService.Companion.getBranches())));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStartTest.texts(screen).toString(), AppStartTest.texts(screen).containsAll(
                Arrays.asList("Hæveautomat Bankgade", "Daldelia Bank København")));

        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("Aarhus", false);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> texts = AppStartTest.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Daldelia Bank Aarhus", "Hæveautomat Søndergade")));
        assertFalse(texts.toString(), texts.contains("Hæveautomat Bankgade"));
    }
}
