/*
 * Shows a profile form with name, gender, birthday and avatar, prefilled from the fragment
 * arguments, and sends the edited values through UpdateProfileAsyncTask before finishing the login
 * flow with onLoginCompleted. The update button is enabled only while the name is longer than two
 * characters. Birthday edits go through the nested DatePickerFragment, which writes the chosen
 * date back as dd/MM/yyyy text in the birthday view. Avatar selection asks for the needed runtime
 * permissions first, then starts the gallery or camera; onActivityResult loads the returned image
 * into avatarBitmap. The skip button ends the flow without sending an update.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.R;
import com.ralravel.zalo.zalosdk.core.helper.BitmapHelper;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Must be created through newIstance, because onCreateView reads every field from the arguments
 * bundle. Its listener is the base-class listener, cast in onAttach.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ZaloWebUpdateProfileFragment extends ZaloWebLoginBaseFragment
        implements View.OnClickListener, View.OnTouchListener {

    /**
     * Activity request codes. onActivityResult never checks the code, so any RESULT_OK result is
     * treated as an image.
     */
    static final int SELECT_PICTURE = 1;
    static final int REQUEST_IMAGE_CAPTURE = 2;
    static final int REQUEST_CROP = 3;
    /**
     * Permission request codes. REQUEST_PERMISSION_READ_FOR_CAMERA marks the storage request made
     * after camera permission was granted, so granting it leads to capture rather than the
     * gallery.
     */
    final static int REQUEST_PERMISSION_READ = 11;
    final static int REQUEST_PERMISSION_CAMERA = 12;
    final static int REQUEST_PERMISSION_READ_FOR_CAMERA = 13;
    private String phoneNumber;
    private String countryCode;
    private long uid;
    private String oauthCode;

    private String gender;

    private String displayName;
    private String token;
    private String dob;
    private int zprotect = 0;

    private ImageView update_avatar;
    /**
     * Stays null until an image is loaded; updateProfile passes it to BitmapHelper.toByteArray
     * whether or not one was chosen.
     */
    private Bitmap avatarBitmap;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private EditText nameInput;
    private TextView birthday;
    private View next;
    private View update, edit_day;
    private LayoutInflater inflater;
    /**
     * File URI under external storage, set just before the picker or camera is launched.
     * onActivityResult falls back to it when the result intent carries no data URI.
     */
    private Uri mImageCaptureUri;
    protected ZaloWebUpdateProfileFragmentListener listener;

    public interface ZaloWebUpdateProfileFragmentListener extends ZaloWebLoginBaseFragmentListener {
    }

    /**
     * The bundle keys written here must match the ones read back in onCreateView.
     */
    public static ZaloWebUpdateProfileFragment newIstance(String phoneNumber, String countryCode, long uid, String oauthCode, String displayName, String gender, String dob, int zprotect, String email, String token) {
        ZaloWebUpdateProfileFragment fragment = new ZaloWebUpdateProfileFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        args.putString("countryCode", countryCode);
        args.putLong("uid", uid);
        args.putString("oauthCode", oauthCode);
        args.putString("displayName", displayName);
        args.putString("gender", gender);
        args.putString("dob", dob);
        args.putInt("zprotect", zprotect);
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are looked up by name at runtime through
        // Utils.getResourceId.
        int layoutId = Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_update_profile", "layout");

        // getArguments is non-null only when the fragment was built by newIstance.
        Bundle bundle = getArguments();
        phoneNumber = bundle.getString("phoneNumber");
        countryCode = bundle.getString("countryCode");
        uid = bundle.getLong("uid");
        oauthCode = bundle.getString("oauthCode");
        displayName = bundle.getString("displayName");
        gender = bundle.getString("gender");
        dob = bundle.getString("dob");
        zprotect = bundle.getInt("zprotect");
        token = bundle.getString("token");
        this.inflater = inflater;
        View view = inflater.inflate(layoutId, container, false);

        nameInput = (EditText) view.findViewById(Utils.getResourceId(getContext(), "name", "id"));
        nameInput.setOnTouchListener(this);
        nameInput.requestFocus();
        if (!TextUtils.isEmpty(displayName)) {
            nameInput.setText(displayName);
        }

        // A gender of "2" or "female" checks the female button; any other value, including an
        // empty string, checks male.
        boolean male = true;
        if (gender.equals("2") || gender.equals("female")) {
            male = false;
        }
        maleButton = (RadioButton) view.findViewById(Utils.getResourceId(getContext(), "gender_male", "id"));
        maleButton.setOnClickListener(this);
        maleButton.setChecked(male);

        femaleButton = (RadioButton) view.findViewById(Utils.getResourceId(getContext(), "gender_female", "id"));
        femaleButton.setOnClickListener(this);
        femaleButton.setChecked(!male);

        edit_day = view.findViewById(Utils.getResourceId(getContext(), "edit_day", "id"));
        edit_day.setOnClickListener(this);

        update = view.findViewById(Utils.getResourceId(getContext(), "update", "id"));
        update.setOnClickListener(this);

        update_avatar = (ImageView) view.findViewById(Utils.getResourceId(getContext(), "update_avatar", "id"));
        update_avatar.setOnClickListener(this);

        birthday = (TextView) view.findViewById(Utils.getResourceId(getContext(), "birthday", "id"));
        // Parsing and reformatting with the same pattern normalises lenient input, for example
        // "5/3/1990" becomes "05/03/1990". Text that cannot be parsed falls back to the default
        // date.
        if (TextUtils.isEmpty(dob)) {
            birthday.setText("01/01/1970");
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date = simpleDateFormat.parse(dob);
                birthday.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
            } catch (Exception e) {
                e.printStackTrace();
                birthday.setText("01/01/1970");
            }
        }
        birthday.setOnClickListener(this);

        next = view.findViewById(Utils.getResourceId(getContext(), "next", "id"));
        next.setOnClickListener(this);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the untrimmed length, so "Ann" (3) enables the button and "Al" (2) disables
                // it, and spaces count. validate later rejects names that are only whitespace.
                if (s.toString().length() > 2) {
                    displayClearImage();
                    enableBtnContinue();
                } else {
                    hideClearImage();
                    disableBtnContinue();
                }
            }
        });
        // The prefilled name was set before the watcher was attached, so the button starts
        // disabled until the user edits the name.
        hideClearImage();
        disableBtnContinue();
        setTouchHide(view, "parent0");
        // Keeps the keyboard hidden at first even though the name field requested focus, and pans
        // the window instead of resizing it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    /**
     * An alpha of 51 out of 255 dims the background to about a fifth of full opacity.
     */
    private void disableBtnContinue() {
        update.setEnabled(false);
        update.getBackground().setAlpha(51);
    }

    private void enableBtnContinue() {
        update.setEnabled(true);
        update.getBackground().setAlpha(255);
    }

    /**
     * Puts the icon in the right-hand compound slot, index 2, which is the slot onTouch checks.
     */
    private void displayClearImage() {
        int x_icon = Utils.getResourceId(getActivity(), "zalosdk_icon_x", "drawable");
        nameInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, x_icon, 0);
    }

    private void hideClearImage() {
        nameInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * If the cast fails, the error is logged and listener stays null, so the update callback
     * returns early without finishing login.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            this.listener = (ZaloWebUpdateProfileFragmentListener) super.listener;
        } catch (ClassCastException e) {
            Log.e(activity.getClass().getSimpleName()
                    + " must implement "
                    + ZaloWebLoginFragment.ZaloWebLoginFragmentListener.class
                    .getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes an update that finishes after detach show nothing and report
        // nothing.
        this.listener = null;
    }

    /**
     * Runs on every resume, so the title and the hidden back button are restored after returning
     * from the gallery, the camera or settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(Utils.getResourceId(getActivity(), "txt_update_info", "string")));
        hideBackButton();

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    /**
     * The gender buttons are kept mutually exclusive here by unchecking the other one. edit_day is
     * disabled while the picker is open so a second tap cannot open another; the picker callbacks
     * enable it again.
     */
    @Override
    public void onClick(View v) {
        if (maleButton == v) {
            hideKeyboard();
            femaleButton.setChecked(false);
        } else if (femaleButton == v) {
            hideKeyboard();
            maleButton.setChecked(false);
        } else if ((edit_day == v) || (birthday == v)) {
            hideKeyboard();
            edit_day.setEnabled(false);
            openDatePicker();
        } else if (update == v) {
            updateProfile();
        } else if (v == update_avatar) {
            hideKeyboard();
            getPhotoAction();
        } else if (v == next) {
            skipUpdateProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture keeps the current avatar.
        if (resultCode != Activity.RESULT_OK) return;
        Uri filePath = null;
        // The gallery returns a content URI in the intent. A camera writing to EXTRA_OUTPUT may
        // return no data, so the stored capture URI is used instead.
        if ((data != null) && (data.getData() != null)) {
            filePath = data.getData();
        } else {
            filePath = mImageCaptureUri;
        }
        try {
            // Passes 512 by 512 as the requested size. Any exception is logged and avatarBitmap is
            // left as the helper left it.
            avatarBitmap = BitmapHelper.handleSamplingAndRotationBitmap(getContext(), filePath, 512, 512);
            update_avatar.setImageBitmap(avatarBitmap);
            // Removes the file at the URI's path if it exists. For the temporary capture file this
            // deletes it once decoded; a content URI's path generally names no local file.
            File f = new File(filePath.getPath());
            if (f.exists()) f.delete();
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Inflates with the inflater saved in onCreateView, so it can only run after the view was
     * created.
     */
    private void getPhotoAction() {
        int layoutId = Utils.getResourceId(getContext(), "custom_photo_action_dialog", "layout");
        View contentView = inflater.inflate(layoutId, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contentView);

        // action select photo
        dialog.findViewById(Utils.getResourceId(getContext(), "open_photo", "id")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkOpenPhotoPermission(REQUEST_PERMISSION_READ);
                        dialog.dismiss();
                    }
                });

        // action take camera
        dialog.findViewById(Utils.getResourceId(getContext(), "take_camera", "id")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkOpenCameraPermission();
                        dialog.dismiss();
                    }
                });

        dialog.show();

    }

    /**
     * Shared by the gallery and camera paths. requestCode selects both the rationale text and the
     * action taken once the permission is held. For example, REQUEST_PERMISSION_READ_FOR_CAMERA
     * with storage already granted goes straight to openCameraCapture.
     */
    private void checkOpenPhotoPermission(final int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user is sent to the app settings instead of being asked
            // again, and must tap the avatar again after coming back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String msg = "You need to allow access to Photo Gallery";
                if (requestCode != REQUEST_PERMISSION_READ)
                    msg = "Camera need to store photo to your sd card.";
                showMessageOKCancel(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoSettings();
                            }
                        });

            } else {
                // Requesting through the fragment routes the answer to onRequestPermissionsResult
                // below with the same code.
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            if (requestCode == REQUEST_PERMISSION_READ) {
                openImageIntentPicker();
            } else {
                openCameraCapture();
            }
        }
    }

    private void openImageIntentPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The current time in milliseconds keeps each temporary file name distinct, for example
        // tmp_avatar_1700000000000.jpg.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, SELECT_PICTURE);
    }

    private void openCameraCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // The URI is stored before launch so onActivityResult can read the photo when the
            // camera returns no data.
            mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                    "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Checks the trimmed name. "   " passes the length check that enables the button but fails
     * here and shows a notice.
     */
    private boolean validate() {

        if (nameInput.getText().toString().trim().length() == 0) {
            showMessageDialog(getString(R.string.txt_thong_bao_upper), getString(R.string.txt_input_name));
            return false;
        }
        return true;
    }

    /**
     * The flag is true when CAMERA is not granted. Capture starts at once if the manifest does not
     * declare CAMERA or the permission is already held. Otherwise it shows the settings rationale
     * or requests the permission.
     */
    private void checkOpenCameraPermission() {
        boolean permission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        if ((!Utils.hasPermissionInManifest(getContext(), Manifest.permission.CAMERA)) ||
                (!permission)) {
            openCameraCapture();

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
                showMessageOKCancel("You need to allow access to Camera",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoSettings();
                            }
                        });

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA
                );
            }
        }
    }

    /**
     * A granted camera request goes on to the storage check tagged READ_FOR_CAMERA, and a grant of
     * that check starts capture. Denials and empty result arrays do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_READ_FOR_CAMERA) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraCapture();
            }
        } else if (requestCode == REQUEST_PERMISSION_READ) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImageIntentPicker();
            }
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkOpenPhotoPermission(REQUEST_PERMISSION_READ_FOR_CAMERA);
            }
        }
    }

    /**
     * "Go Settings" runs the given listener; "Cancel" only closes the dialog.
     */
    private void showMessageOKCancel(String message,
                                            DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("Go Settings", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant permissions
     * by hand.
     */
    private void gotoSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        i.setData(uri);
        getContext().startActivity(i);
    }

    /**
     * Gender is sent as 1 for male and 2 for female, the same codes onCreateView reads.
     */
    private void updateProfile() {

        if (!validate()) return;

        UpdateProfileAsyncTask.Request updateProfileRequest = new UpdateProfileAsyncTask.Request();

        // Stored back into the field so the completion callback, and a later skip, report the
        // trimmed name.
        displayName = nameInput.getText().toString().trim();

        updateProfileRequest.token = token;
        updateProfileRequest.phone = phoneNumber;
        updateProfileRequest.uid = uid;
        updateProfileRequest.displayName = displayName;
        updateProfileRequest.gender = (maleButton.isChecked()) ? 1 : 2;
        updateProfileRequest.avatar = BitmapHelper.toByteArray(avatarBitmap);
        updateProfileRequest.countryCode = countryCode;

        // Converts display text to the request format, for example "05/03/1990" becomes
        // "1990-03-05". If parsing fails, the exception is printed and the request's dob is never
        // assigned.
        String dob = birthday.getText().toString();
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date date = inputFormat.parse(dob);
            updateProfileRequest.dob = new SimpleDateFormat("yyyy-MM-dd").format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hideLoading in the callback runs before the listener check, so the spinner is cleared
        // even after detach.
        showLoading();
        new UpdateProfileAsyncTask(getContext(), new UpdateProfileAsyncTask.Callback() {

            @Override
            public void onCompleted(UpdateProfileAsyncTask.Response updateProfileResponse) {
                hideLoading();

                if (listener == null) return;

                // A nonzero code shows the server message and keeps the form open for another try.
                if (updateProfileResponse.code != 0) {
                    showMessageDialog(
                            getString(Utils.getResourceId(getActivity(), "txt_thong_bao_upper", "string")),
                            updateProfileResponse.message
                    );
                    return;
                }
                // Success reports code 0 with the uid, oauthCode and zprotect from the arguments
                // and the trimmed name.
                onLoginCompleted(0, uid, oauthCode, zprotect, displayName, true);
            }
        }).execute(updateProfileRequest);
    }

    /**
     * A phoneNumber equal to the fixed number reports -1 with zero and empty values. Any other
     * number reports success with the current displayName.
     */
    private void skipUpdateProfile() {
        if ("0999666666".equalsIgnoreCase(phoneNumber)) {
            //login error
            onLoginCompleted(-1, 0, "", 0, "", true);
        } else {
            onLoginCompleted(0, uid, oauthCode, zprotect, displayName, true);
        }
    }

    private void clearNameInput() {
        nameInput.setText("");
    }

    /**
     * On ACTION_UP, a touch at or beyond the clear icon's width from the field's right edge
     * empties the field. When the icon is hidden, slot 2 is null and nothing happens. Returning
     * false lets the EditText still handle the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == nameInput) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (nameInput.getCompoundDrawables() == null) return false;
                if (nameInput.getCompoundDrawables()[2] == null) return false;
                if (event.getRawX() >=
                        (nameInput.getRight()
                                - nameInput.getCompoundDrawables()[2].getBounds().width())) {
                    clearNameInput();
                }
            }
        }
        return false;
    }

    /**
     * Opens the picker at the date shown in the birthday view, or at today if that text cannot be
     * parsed.
     */
    private void openDatePicker() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try {
            date = inputFormat.parse(birthday.getText().toString());
        } catch (Exception e) {
            date = new Date();
        }

        // The month from the picker is zero-based and day and month are padded to two digits. For
        // example, year 1990, month 2, day 5 becomes "05/03/1990".
        DialogFragment newFragment = new DatePickerFragment(date, new DatePickerFragment.DatePickerListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String sday = String.valueOf(day);
                if (sday.length() == 1) sday = "0" + sday;
                String sMonth = String.valueOf(month + 1);
                if (sMonth.length() == 1) sMonth = "0" + sMonth;
                String sYear = String.valueOf(year);
                birthday.setText(sday + "/" + sMonth + "/" + sYear);
                edit_day.setEnabled(true);
            }

            @Override
            public void onDismiss() {
                // Re-enables edit_day when the picker closes without a date being set.
                edit_day.setEnabled(true);
            }
        });
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Wraps a DatePickerDialog and forwards the chosen date, and any cancel or dismiss, to the
     * DatePickerListener given at construction.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener,
            DialogInterface.OnCancelListener {

        DatePickerListener listener;

        interface DatePickerListener {
            void onDateSet(DatePicker view, int year, int month, int day);

            void onDismiss();
        }

        /**
         * The system recreates a picker that was showing with this constructor: the date comes
         * back from the arguments, but the listener is held only in a field, so that picker
         * reports nothing.
         */
        public DatePickerFragment() {
        }

        /**
         * The default date goes into the arguments so it survives recreation; the listener does
         * not.
         */
        public DatePickerFragment(Date defaultDate, DatePickerListener listener) {
            this.listener = listener;
            Bundle arguments = new Bundle();
            arguments.putSerializable("defaultDate", defaultDate);
            setArguments(arguments);
        }

        /**
         * The first dialog uses the traditional theme. It is replaced by a Material light alert
         * dialog on Lollipop and later, and by Holo light from Ice Cream Sandwich up to Lollipop.
         */
        @Override
        @SuppressWarnings("deprecation")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the given default date
            final Calendar c = Calendar.getInstance();
            c.setTime((Date) getArguments().getSerializable("defaultDate"));
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_TRADITIONAL, this, year, month, day);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert, this, year, month, day);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
            }
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime()); // set max date = today
            // Both cancel and dismiss end in listener.onDismiss, so one cancel may call it twice.
            // That only re-enables edit_day again.
            datePickerDialog.setOnCancelListener(this);
            datePickerDialog.setOnDismissListener(this);
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (listener != null) listener.onDateSet(view, year, month, day);
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (listener != null) listener.onDismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (listener != null) listener.onDismiss();
        }
    }
}
