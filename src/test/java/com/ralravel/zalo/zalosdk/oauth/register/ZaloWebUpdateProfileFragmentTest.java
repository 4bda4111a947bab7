/*
 * Drives the update-profile fragment inside WebLoginActivity, opened through the game's login call
 * after Game.start, with a local ZaloServer running for each test. The tests check how the
 * fragment's arguments preset gender and birthday, when the name field enables the update button,
 * and how the avatar comes from the gallery or camera through the permission prompts. They also
 * cover the birthday picker surviving activity recreation, an update being stored by the server
 * and completing the login, error messages, and the skip button. host swaps in a fragment with
 * chosen arguments, answer plays the system's reply to a permission request, and settle waits for
 * the server's response on the main looper.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralravel.zalo.server.ZaloServer;
import com.ralravel.zalo.zalosdk.R;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import game.Game;
import game.ZaloLogin;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update-profile screen as the Zalo web login shows it after the game's login call. */
@RunWith(RobolectricTestRunner.class)
public class ZaloWebUpdateProfileFragmentTest {

    private AppActivity app;
    private WebLoginActivity screen;

    @Before
    public void setUp() {
        // Drops native calls recorded by earlier tests before the app is launched again.
        Game.clear();
        ZaloServer.start();
        app = Game.start();
        screen = ZaloLogin.open(app);
    }

    @After
    public void tearDown() {
        ZaloServer.stop();
    }

    @Test
    public void opensWithItsArgumentsAndEnablesUpdateForAName() {
        // Without host, the login's own fragment shows the defaults: male checked and birthday
        // 01/01/1970.
        assertEquals(screen.getString(R.string.txt_update_info), screen.getTitle());
        assertTrue(this.<RadioButton>view(R.id.gender_male).isChecked());
        assertEquals("01/01/1970", this.<TextView>view(R.id.birthday).getText().toString());

        // Gender "2" selects female and "5/3/1990" is read day first and shown zero-padded as
        // 05/03/1990.
        host("0911000000", 1, "2", "5/3/1990", "t");
        assertTrue(this.<RadioButton>view(R.id.gender_female).isChecked());
        assertFalse(this.<RadioButton>view(R.id.gender_male).isChecked());
        assertEquals("05/03/1990", this.<TextView>view(R.id.birthday).getText().toString());
        // "female" also selects female, but the date "1990-03-05" is not accepted and the birthday
        // falls back to 01/01/1970.
        host("0911000000", 1, "female", "1990-03-05", "t");
        assertTrue(this.<RadioButton>view(R.id.gender_female).isChecked());
        assertEquals("01/01/1970", this.<TextView>view(R.id.birthday).getText().toString());

        EditText name = view(R.id.name);
        View update = view(R.id.update);
        // A two-letter name keeps update disabled at background alpha 51 (about 20 percent) with
        // no clear icon; three letters enable it at full alpha 255.
        name.setText("Lo");
        assertFalse(update.isEnabled());
        assertEquals(51, update.getBackground().getAlpha());
        // Index 2 of the compound drawables is the end (right) drawable, where the clear icon
        // appears.
        assertNull(name.getCompoundDrawables()[2]);
        name.setText("Lan");
        assertTrue(update.isEnabled());
        assertEquals(255, update.getBackground().getAlpha());

        // the clear icon at the field's end empties it; a touch elsewhere does not
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 5, 0));
        assertEquals("Lan", name.getText().toString());
        // A touch one pixel inside the right edge lands on the clear icon; emptying the field
        // disables update again.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, name.getRight() - 1, 5, 0));
        assertEquals("", name.getText().toString());
        assertFalse(update.isEnabled());

        // A name of only spaces still enables the button, so the click shows the notice dialog
        // asking for a name and the screen stays open.
        name.setText("   ");
        view(R.id.update).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txt_thong_bao_upper), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.txt_input_name), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void updateSendsTheProfileAndCompletesTheLogin() throws Exception {
        // avatar from the gallery (read permission already given)
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.update_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.open_photo).performClick();
        // Pops the gallery intent the screen started, so the result can be sent back against it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = png(new File(screen.getCacheDir(), "photo.png"));
        // The picked 40 by 30 PNG becomes the avatar at its own size.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Bitmap avatar = ((BitmapDrawable) this.<ImageView>view(R.id.update_avatar).getDrawable()).getBitmap();
        assertEquals(40, avatar.getWidth());
        assertEquals(30, avatar.getHeight());

        // birthday from the picker, which opens at the date shown
        view(R.id.birthday).performClick();
        // Runs posted main-looper work so the date picker is shown.
        Game.idle();
        // The day field stays disabled while the picker is open and is enabled again once a date
        // is set.
        assertFalse(view(R.id.edit_day).isEnabled());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1970, picker.getDatePicker().getYear());
        // the screen as the system makes it again (a rotation, a restored process) shows the picker again
        Bundle state = new Bundle();
        // Saves the screen's state and builds a new activity from it with the same intent; a new
        // DatePickerDialog at 1970 shows the picker is restored. The original picker is still
        // driven afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        Robolectric.buildActivity(WebLoginActivity.class, screen.getIntent()).setup(state);
        assertTrue(ShadowDialog.getLatestDialog() != picker);
        assertEquals(1970, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        // DatePicker months are zero-based, so 2 is March: shown as 05/03/1990 and stored as
        // 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertEquals("05/03/1990", this.<TextView>view(R.id.birthday).getText().toString());
        assertTrue(view(R.id.edit_day).isEnabled());

        // Surrounding spaces are expected to be trimmed before sending, giving "Lan Anh" on the
        // server.
        this.<EditText>view(R.id.name).setText(" Lan Anh ");
        view(R.id.gender_female).performClick();
        view(R.id.update).performClick();
        // Waits until the update request's answer finishes the screen.
        settle();
        assertTrue(screen.isFinishing());
        ZaloLogin.finish(app, screen);
        // The uid in the fragment's arguments must reach the game through the login-complete
        // native callback.
        long uid = fragment().getArguments().getLong("uid");
        assertEquals(uid, ZaloLogin.await("nativeOnLoginCompleteCallback").arg(0));

        // Reads the profile back from the server with the fragment's uid and token to check what
        // the update stored.
        HttpClientRequest get = new HttpClientRequest(HttpClientRequest.Type.GET, "http://account.example/api/mobile/profile");
        get.addParams("uid", String.valueOf(uid));
        get.addParams("token", fragment().getArguments().getString("token"));
        JSONObject profile = get.getJSON().getJSONObject("data");
        assertEquals("Lan Anh", profile.getString("name"));
        assertEquals("female", profile.getString("gender"));
        assertEquals("1990-03-05", profile.getString("birthday"));
        // The avatar is stored as a base64 data URI.
        assertTrue(profile.getString("picture").startsWith("data:image;base64,/9j/"));
    }

    @Test
    public void updateShowsTheServersMessage() {
        // Uid 42 with token "not-registered" makes the server reject the update; its message is
        // shown as given.
        host("0911000000", 42, "", "", "not-registered");
        this.<EditText>view(R.id.name).setText("Lan Anh");
        view(R.id.update).performClick();
        settle();
        assertEquals("unknown account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the server stopped the request fails; resetting the shadow dialogs ensures the
        // latest dialog is the new one, which shows the no-internet string.
        ZaloServer.stop();
        ShadowAlertDialog.reset();
        view(R.id.update).performClick();
        settle();
        assertEquals(StringResource.getString("zalosdk_no_internet"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void skipCompletesTheLoginOrFailsForTheTestNumber() {
        long uid = fragment().getArguments().getLong("uid");
        // Skipping on an ordinary number still completes the login with the fragment's uid.
        view(R.id.next).performClick();
        ZaloLogin.finish(app, screen);
        assertEquals(uid, ZaloLogin.await("nativeOnLoginCompleteCallback").arg(0));

        screen = ZaloLogin.open(app);
        // With phone 0999666666, skipping ends in the login error callback with -1.
        host("0999666666", 7, "", "", "t");
        view(R.id.next).performClick();
        ZaloLogin.finish(app, screen);
        assertEquals(-1, ZaloLogin.await("nativeOnLoginErrorCallback").arg(0));
    }

    @Test
    public void avatarAsksForCameraAndGalleryPermissions() throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        // gallery: denied starts nothing, granted opens the picker
        chooseAvatar(R.id.open_photo);
        // Request code 11 is the gallery's storage request; refusing it starts no activity.
        answer(Manifest.permission.READ_EXTERNAL_STORAGE, 11, false);
        assertNull(shadow.getNextStartedActivityForResult());
        chooseAvatar(R.id.open_photo);
        answer(Manifest.permission.READ_EXTERNAL_STORAGE, 11, true);
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivityForResult().intent.getAction());

        // camera: CAMERA, then storage, then the camera app; its photo becomes the avatar
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an app for ACTION_IMAGE_CAPTURE so the camera intent resolves; storage is
        // revoked so the camera path must ask for it after CAMERA (codes 12 then 13).
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseAvatar(R.id.take_camera);
        answer(Manifest.permission.CAMERA, 12, true);
        answer(Manifest.permission.READ_EXTERNAL_STORAGE, 13, true);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the photo where the capture intent's EXTRA_OUTPUT points, as a camera app would,
        // before returning a result with no data.
        File photo = png(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(40, ((BitmapDrawable) this.<ImageView>view(R.id.update_avatar).getDrawable()).getBitmap().getWidth());
        // The camera's file is removed once the avatar is loaded from it.
        assertFalse(photo.exists());

        // a camera permission refused before leads to the app's settings
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A rationale flag set for CAMERA means it was refused before: no activity starts, and a
        // dialog offers the app's settings instead.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Clears earlier intents so the null check covers only this attempt.
        shadow.clearNextStartedActivities();
        chooseAvatar(R.id.take_camera);
        assertNull(shadow.getNextStartedActivity());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to Camera", shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    /**
     * Opens the avatar chooser, picks the given option, and runs posted work so any permission
     * request is made.
     */
    private void chooseAvatar(int action) {
        view(R.id.update_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        Game.idle();
    }

    /** The player's answer to the permission the screen asked for last, as Android delivers it. */
    private void answer(String permission, int code, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Each answer must match the permission the screen asked for last.
        assertEquals(permission, request.requestedPermissions[0]);
        // Only the low eight bits are compared, since the request code the activity records can
        // carry more than the fragment's own code there.
        assertEquals(code, request.requestCode & 0xff);
        shadowOf(screen).getNextStartedActivityForResult(); // the system's permission dialog
        // Granting in the shadow before the callback keeps later permission checks consistent with
        // the reply.
        if (grant) shadowOf(app.getApplication()).grantPermissions(permission);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Game.idle();
    }

    /** Shows the screen with these arguments in place of the one the login made. */
    private void host(String phone, long uid, String gender, String dob, String token) {
        // Replaces whatever fragment fills the content view with a new one built from these
        // arguments; executePendingTransactions applies the commit at once.
        screen.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                ZaloWebUpdateProfileFragment.newIstance(phone, "84", uid, "code", "", gender, dob, 0, "", token)).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        Game.idle();
    }

    private ZaloWebUpdateProfileFragment fragment() {
        // The fragment currently shown in the content view, which host may have replaced.
        return (ZaloWebUpdateProfileFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast to the caller's type; a wrong type fails with ClassCastException where
        // the result is used.
        return (T) screen.findViewById(id);
    }

    /** Waits (up to 10 s) for the server's answer: the screen finishes or shows a message. */
    private void settle() {
        // At most 500 rounds of 20 ms, about ten seconds; it returns silently on timeout, leaving
        // the caller's assertions to fail.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the loading dialog is skipped and only a real
            // message counts as the answer.
            if (dialog != null && !(dialog instanceof ProgressDialog)) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs main-looper callbacks each round so the request's result can be handled.
            Game.idle();
        }
    }

    private static File png(File file) throws Exception {
        // Creates the parent directory first, since the camera's output path may point into a
        // folder that does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes a blank 40 by 30 bitmap as PNG; the quality argument does not matter for this
        // lossless format.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
