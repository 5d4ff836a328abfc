package com.jalrevex.sun.ui;

import static com.jalrevex.sun.ui.AccountTest.fillAndClick;
import static com.jalrevex.sun.ui.AccountTest.open;
import static com.jalrevex.sun.ui.AccountTest.screen;
import static com.jalrevex.sun.ui.AccountTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.widget.PreferenceItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Each test opens a profile screen through the shared account helpers and waits for the stored
 * user row to change, so a saved edit is checked in the content provider and not only on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestCase {

    /**
     * The seed user has no grade, so the grade row shows the "not chosen" text; gender "2" is
     * shown as 男.
     */
    private static ProfileActivity openSeedUser() throws Exception {
        return open(new User(new JSONObject().put("mobile", "13800000002").put("nickName", "小刚")
                .put("gender", "2").put("school", "北京市中关村中学")));
    }

    /**
     * Reads the right-hand text of the PreferenceItem row with this id on the given screen.
     */
    private static String right(View screen, int id) {
        return ((PreferenceItem) screen.findViewById(id)).getRightText();
    }

    /** Types text into the latest dialog's edit box and presses its OK button. */
    private static void edit(String text) {
        // Each edit opens a new dialog, so the latest one is the one for the row just clicked.
        Dialog box = ShadowDialog.getLatestDialog();
        ((TextView) box.findViewById(R.id.edit_text)).setText(text);
        box.findViewById(R.id.tv_positive).performClick();
    }

    @Test
    public void profileShowsTheUserAndSavesEachEdit() throws Exception {
        final ProfileActivity a = openSeedUser();
        View profile = screen(a, "ProfileFragment");
        assertEquals("小刚", right(profile, R.id.nick_name));
        assertEquals(a.getString(R.string.no_choose), right(profile, R.id.grade));
        assertEquals("男", right(profile, R.id.sex));
        // Only the first 3 and last 4 digits show: 13800000002 becomes 138****0002.
        assertEquals("138****0002", right(profile, R.id.change_binding_number));
        assertEquals("北京市中关村中学", right(profile, R.id.school));

        fillAndClick(profile, R.id.nick_name);
        // An empty name and a 9-character name are refused with a toast and leave the dialog's
        // result unsaved; 3 characters are accepted.
        edit("");
        assertEquals("昵称不能为空", toastText());
        edit("123456789");
        assertEquals("字数过多", toastText());
        edit("小刚刚");
        waitFor("nickname", () -> "小刚刚".equals(storedUser().mNickName));

        fillAndClick(profile, R.id.school);
        // A 16-character school name is refused; the 4-character 北京四中 is saved.
        edit("北京市第一百零一中学高中部分校区");
        assertEquals("字数过多", toastText());
        edit("北京四中");
        waitFor("school", () -> "北京四中".equals(storedUser().mSchool));

        fillAndClick(profile, R.id.grade);
        screen(a, "GradeFragment");
        // Leaving the grade screen while no grade is set raises a prompt instead of closing;
        // backing out of the prompt keeps the activity open.
        a.onBackPressed(); // no grade yet: a prompt, and back on it returns to the profile
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(a.isFinishing());
        fillAndClick(profile, R.id.grade);
        fillAndClick(screen(a, "GradeFragment"), R.id.senior1);
        final String senior1 = a.getString(R.string.grade_senior1);
        waitFor("grade", () -> senior1.equals(storedUser().mGrade));
        assertEquals(senior1, right(screen(a, "ProfileFragment"), R.id.grade));

        // The second row of the gender dialog saves "1", which the profile then shows as 女.
        fillAndClick(profile, R.id.sex);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_second).performClick();
        waitFor("gender", () -> "1".equals(storedUser().mGender));
        assertEquals("女", right(profile, R.id.sex));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndSetAsAvatar() throws Exception {
        final ProfileActivity a = openSeedUser();
        fillAndClick(screen(a, "ProfileFragment"), R.id.avatar);
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.from_galary).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A 400×300 JPEG in the cache stands in for what the gallery returns; the result is
        // delivered through the pending request so the avatar screen opens with it.
        File picture = new File(a.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        fillAndClick(screen(a, "AvatarFragment"), R.id.sure);
        // The avatar field holds the local picture until the upload returns an http URL.
        waitFor("avatar url", () -> storedUser().mAvatar.startsWith("http"));
        // the cropped picture, as the server serves it
        assertEquals(new File(FileUtils.getCacheDir(), "avatar.jpg").length(),
                new URL(storedUser().mAvatar).openConnection().getContentLengthLong());
    }

    @Test
    public void avatarPictureIsShownInColour() throws Exception {
        // The avatar is given as a file URI, so the profile loads it from disk.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ProfileActivity a = open(new User(new JSONObject().put("mobile", "13800000002")
                .put("avatar", Uri.fromFile(picture).toString())));
        final ImageView icon = (ImageView) screen(a, "ProfileFragment").findViewById(R.id.avatar).findViewById(R.id.iv_right);
        waitFor("the avatar", () -> icon.getDrawable() instanceof BitmapDrawable);
        // The shown bitmap must keep ARGB_8888, not a reduced config.
        assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) icon.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void textbookListComesFromTheServerAndReturnsToTheProfile() throws Exception {
        final ProfileActivity a = openSeedUser();
        fillAndClick(screen(a, "ProfileFragment"), R.id.teaching_material);
        final ListView list = (ListView) screen(a, "TextBookFragment").findViewById(R.id.content);
        // The server's list has 4 textbooks, the first 人教版; picking one closes the textbook
        // screen.
        waitFor("textbooks", () -> list.getCount() == 4);
        assertEquals("人教版", list.getItemAtPosition(0));
        list.performItemClick(list, 1, 1);
        waitFor("profile", () -> a.getSupportFragmentManager().findFragmentByTag("TextBookFragment") == null);
    }

    /** Opens the avatar popup and starts the camera or the gallery from it. */
    private static ShadowActivity.IntentForResult pictureFrom(ProfileActivity a, int source) {
        fillAndClick(screen(a, "ProfileFragment"), R.id.avatar);
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Each case confirms on the avatar screen and must land back on the profile rather than stay
     * or crash.
     */
    @Test
    public void confirmingAPictureThatCannotBeShownReturnsToTheProfile() throws Exception {
        final ProfileActivity a = openSeedUser();
        // the gallery gave a file that is gone
        shadowOf(a).receiveResult(pictureFrom(a, R.id.from_galary).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "gone.jpg"))));
        // A missing file still opens the avatar screen; confirming it returns to the profile.
        fillAndClick(screen(a, "AvatarFragment"), R.id.sure);
        waitFor("profile", () -> a.getSupportFragmentManager().findFragmentByTag("AvatarFragment") == null);

        // the gallery gave a file that is no picture (which Android does not decode)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAPicture = new File(a.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(notAPicture);
        // With invalid image data disallowed, these bytes decode to no bitmap, as on a device.
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        shadowOf(a).receiveResult(pictureFrom(a, R.id.from_galary).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notAPicture)));
        fillAndClick(screen(a, "AvatarFragment"), R.id.sure);
        waitFor("profile", () -> a.getSupportFragmentManager().findFragmentByTag("AvatarFragment") == null);

        // the gallery gave a picture with no file path
        shadowOf(a).receiveResult(pictureFrom(a, R.id.from_galary).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/1")));
        // A content URI with no file path never opens the avatar screen; the pause lets any posted
        // work run before the check.
        idleFor(200);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("AvatarFragment"));
    }
}
