package com.jalrevex.sun.ui;

import static com.jalrevex.sun.ui.AccountTest.fillAndClick;
import static com.jalrevex.sun.ui.AccountTest.open;
import static com.jalrevex.sun.ui.AccountTest.screen;
import static com.jalrevex.sun.ui.AccountTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.widget.ContentView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * School picking: a pager with one tab per school stage, and a location screen whose pager holds
 * province, city and district lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest extends AppTestCase {

    /**
     * The seed user is in 海淀区 (area code 110108) with a junior-school grade, so the school screen
     * opens on the junior tab.
     */
    private static ProfileActivity openSchools() throws Exception {
        ProfileActivity a = open(new User(new JSONObject().put("mobile", "13800000002").put("grade", "初二")
                .put("province", "北京市").put("city", "北京市").put("district", "海淀区").put("areaCode", "110108")
                .put("school", "北京市中关村中学")));
        a.showSchoolFragment(true, true);
        screen(a, "SchoolFragment");
        return a;
    }

    /** The list, or another view, on a pager page of the fragment under tag. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T list(ProfileActivity a, String tag, int page, int id) {
        // Runs pending main-looper work so the pager's child fragments exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment parent = a.getSupportFragmentManager().findFragmentByTag(tag);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; page 0 is
        // primary, page 1 junior.
        return (T) parent.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(id);
    }

    private static String name(ListView list, int position) {
        Object item = list.getItemAtPosition(position);
        // Rows that are not schools, such as section headers, are compared by their text, which is
        // empty.
        return item instanceof SchoolItemFragment.School ? ((SchoolItemFragment.School) item).name : item.toString();
    }

    /**
     * Waits until the list holds exactly these names in this order; at least one name is needed,
     * as the last one labels the wait.
     */
    private static void waitForItems(final ListView list, final String... names) throws Exception {
        waitFor(names[names.length - 1], () -> {
            if (list.getCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(name(list, i))) return false;
            }
            return true;
        });
    }

    private static void pick(ListView list, int position) {
        // No row view is passed; the list only needs the position.
        list.performItemClick(null, position, position);
        // Runs main-looper work due within 400 ms, so anything the pick posts with a delay is done
        // before the next list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void schoolsOfThePickedDistrictAreListedInSectionsAndThePickIsSaved() throws Exception {
        final ProfileActivity a = openSchools();
        ListView junior = list(a, "SchoolFragment", 1, R.id.list);
        waitForItems(junior, "", "北京市中关村中学");
        // The user's saved school is the checked row when the tab opens.
        assertEquals("北京市中关村中学", name(junior, junior.getCheckedItemPosition()));
        screen(a, "SchoolFragment").findViewById(R.id.primary).performClick();
        waitForItems(list(a, "SchoolFragment", 0, R.id.list), "", "海淀实验小学", "", "中关村第一小学");

        fillAndClick(screen(a, "SchoolFragment"), R.id.location);
        ListView provinces = list(a, "LocationManager", 0, R.id.content);
        ListView cities = list(a, "LocationManager", 1, R.id.content);
        ListView districts = list(a, "LocationManager", 2, R.id.content);
        waitForItems(provinces, "北京市", "广东省");
        pick(provinces, 1);
        waitForItems(cities, "广州市", "深圳市");
        pick(cities, 0);
        waitForItems(districts, "天河区");
        screen(a, "LocationManager").findViewById(R.id.province).performClick();
        pick(provinces, 0);
        waitForItems(cities, "北京市");
        // Picking another province reloads the cities and clears the checked row, so no stale city
        // stays selected.
        assertEquals(ListView.INVALID_POSITION, cities.getCheckedItemPosition()); // 广州市's row is not kept
        pick(cities, 0);
        waitForItems(districts, "东城区", "海淀区");
        pick(districts, 0);

        screen(a, "SchoolFragment").findViewById(R.id.junior).performClick();
        waitForItems(junior, "", "东城区第五中学");
        pick(junior, 1);
        waitFor("school", () -> "东城区第五中学".equals(storedUser().mSchool));
        assertEquals("东城区", storedUser().mDistrict);
        // Picking a school saves the district picked on the way, with its area code 110101.
        assertEquals("110101", storedUser().mCode);
    }

    @Test
    public void aTabThatFoundNoSchoolsListsThoseOfTheDistrictPickedLater() throws Exception {
        ProfileActivity a = open(new User(new JSONObject().put("mobile", "13800000003").put("grade", "初二")));
        a.showSchoolFragment(true, true);
        final ListView junior = list(a, "SchoolFragment", 1, R.id.list);
        final ContentView tab = list(a, "SchoolFragment", 1, R.id.content_container);
        // A user with no location gets the empty view on the junior tab; a later district pick
        // must refill it.
        waitFor("no schools", tab::isEmptyViewShown);

        pickDongcheng(a);
        waitForItems(junior, "", "东城区第五中学");
    }

    @Test
    public void afterTheScreenIsRecreatedThePickedDistrictStillReachesTheSchoolTabs() throws Exception {
        User user = new User(new JSONObject().put("mobile", "13800000003").put("grade", "初二"));
        // The user is written to the provider before the activity is built from the intent.
        RuntimeEnvironment.getApplication().getContentResolver().insert(JYContract.Users.CONTENT_URI, user.contentValues());
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                        .putExtra(ProfileActivity.ARGS_USER_INFO, user)).setup();
        controller.get().showSchoolFragment(true, true);
        final ContentView tab = list(controller.get(), "SchoolFragment", 1, R.id.content_container);
        waitFor("no schools", tab::isEmptyViewShown);
        fillAndClick(screen(controller.get(), "SchoolFragment"), R.id.location);
        // The district is picked on the new activity, whose school tabs must still receive it.
        ProfileActivity a = controller.recreate().get(); // recreated, the activity drops the top screen

        pickDongcheng(a);
        waitForItems(list(a, "SchoolFragment", 1, R.id.list), "", "东城区第五中学");
    }

    /** From the school screen, picks 北京/北京市/东城区 on the location screen. */
    private static void pickDongcheng(ProfileActivity a) throws Exception {
        fillAndClick(screen(a, "SchoolFragment"), R.id.location);
        ListView provinces = list(a, "LocationManager", 0, R.id.content);
        waitForItems(provinces, "北京市", "广东省");
        pick(provinces, 0);
        ListView cities = list(a, "LocationManager", 1, R.id.content);
        waitForItems(cities, "北京市");
        pick(cities, 0);
        ListView districts = list(a, "LocationManager", 2, R.id.content);
        waitForItems(districts, "东城区", "海淀区");
        pick(districts, 0);
    }
}
