/*
 * DialogFragment that builds one of several custom dialogs from its argument Bundle. The integer
 * under dialog_id picks a builder for a photo picker, a loading spinner, an alert, an update
 * prompt or a silent login prompt. Any case that yields no dialog falls back to the default
 * DialogFragment dialog. Button views carry a DialogInterface button constant as their tag and
 * report to this fragment's onClick, which forwards the constant to the click listener given
 * through setListeners. Cancel and dismiss events pass on to optional listeners, and any AsyncTask
 * stored in task is cancelled on destroy.
 */
package com.baidu.lifenote.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.widget.CircularImageView;
import com.baidu.sapi2.SapiAccountManager;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = CustomDialogFragment.class.getSimpleName();
    /**
     * Copied from the arguments in onCreateDialog; 0 or any unmapped value selects no builder.
     */
    private int dialogId;
    /**
     * Set by createUpdateDialog when the update info marks a forced update, even if no dialog was
     * built.
     */
    private boolean forceUpdate = false;

    /**
     * Whatever task is stored here is cancelled, with interruption allowed, in onDestroy.
     */
    AsyncTask task;

    /**
     * The dialog that onCreateDialog returned; onClick passes it to the click listener as the
     * DialogInterface.
     */
    private Dialog dialog = null;
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * The Bundle is stored as the fragment's arguments, so dialog_id and the builder values
     * survive the framework recreating the fragment.
     */
    public static CustomDialogFragment newInstance(Bundle args) {
        CustomDialogFragment instance = new CustomDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Listeners by index: 0 click, 1 cancel, 2 dismiss.
     */
    public void setListeners(Object[] listeners) {
        // A null array does nothing. Null entries, and entries of the wrong type for their slot,
        // are skipped. A non-null entry at index 3 or above throws IllegalArgumentException.
        // Example: {null, myCancel} sets only the cancel listener and leaves the others unchanged.
        // These listeners are not put into the arguments, so a fragment recreated by the framework
        // starts with none.
        if (listeners != null) {
            for (int i = 0, N = listeners.length; i < N; i++) {
                final Object listener = listeners[i];
                if (listener != null) {
                    switch (i) {
                        case 0:
                            if (listener instanceof DialogInterface.OnClickListener) {
                                positiveListener = (DialogInterface.OnClickListener) listener;
                            }
                            break;
                        case 1:
                            if (listener instanceof DialogInterface.OnCancelListener) {
                                cancelListener = (DialogInterface.OnCancelListener) listener;
                            }
                            break;
                        case 2:
                            if (listener instanceof DialogInterface.OnDismissListener) {
                                dismissListener = (DialogInterface.OnDismissListener) listener;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("Dialog listener " + listener
                                        + " with wrong index" + i);
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final FragmentActivity activity = getActivity();

        // Without an attached activity or arguments, no builder runs and the default dialog is
        // used.
        if (activity != null && args != null) {
            // getInt yields 0 when dialog_id is missing, which reaches the empty default case.
            dialogId = args.getInt("dialog_id");
            switch (dialogId) {
                default:
                    break;
                case 1:
                    // Returns null when photo_uri is absent, leaving the fallback below to supply
                    // a dialog; canceled_outside defaults to true here and in cases 2 to 4.
                    dialog = createPhotoDialog(activity,
                                               (Uri) args.getParcelable("photo_uri"),
                                               args.getBoolean("canceled_outside", true));
                    break;
                case 2:
                    dialog = createLoadingDialog(activity,
                                                 args.getString("msg"),
                                                 args.getBoolean("canceled_outside", true));
                    break;
                case 3:
                    // need_guide defaults to false, and the message is centred.
                    dialog = createAlertDialog(activity,
                                               args.getString("title"),
                                               args.getString("msg"),
                                               args.getString("positive"),
                                               args.getString("negative"),
                                               args.getBoolean("canceled_outside", true),
                                               args.getBoolean("need_guide", false),
                                               Gravity.CENTER);
                    break;
                case 4:
                    // May return null when the update status is not 1; see createUpdateDialog.
                    dialog = createUpdateDialog(activity,
                                                (ClientUpdateInfo) args.get("update_info"),
                                                args.getBoolean("canceled_outside", true));
                    break;
                case 5:
                    // Cases 5 and 6 differ only in the login type, 0 here and 1 below, which picks
                    // the message text. Neither case reads canceled_outside.
                    dialog = createSilentLoginDialog(activity,
                                                     args.getString("social_type"),
                                                     args.getString("user_name"),
                                                     args.getString("bduss"),
                                                     0);


                    break;
                case 6:
                    dialog = createSilentLoginDialog(activity,
                                                     args.getString("social_type"),
                                                     args.getString("user_name"),
                                                     args.getString("bduss"), 
                                                     1);
                    break;
            }
        }

        // The fallback means a dialog is always returned, using the plain one from DialogFragment.
        if (dialog == null) {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (task != null) {
            // Passing true lets a running task be interrupted; a finished task is unaffected.
            task.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (forceUpdate) {
        }
    }

    private Dialog createPhotoDialog(FragmentActivity activity, Uri photoUri, boolean cancelable) {
        // The camera listener needs this URI, so without it no dialog is built and onCreateDialog
        // falls back.
        if (photoUri == null) {
            return null;
        }

        final Dialog dialog = new Dialog(activity, R.style.PickDialog);
        final View contentView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_pick_photo_new, null);

        final TextView titleText = (TextView) contentView.findViewById(R.id.titleTextview);
        final TextView cameraText = (TextView) contentView.findViewById(R.id.cameraTextview);
        final TextView galleryText = (TextView) contentView.findViewById(R.id.albumTextview);
        final ImageView cameraImageView = (ImageView) contentView.findViewById(R.id.leftImageview);
        final ImageView galleryImageView = (ImageView) contentView.findViewById(R.id.rightImageview);
        final RelativeLayout galleryBg = (RelativeLayout) contentView.findViewById(R.id.bottomRelativelayout);

        final Resources res = getResources();
        final String title = res.getString(R.string.image_source_title);
        final String camera = res.getString(R.string.image_source_camera);
        final String gallery = res.getString(R.string.image_source_gallery);
        final String chooseTitle = res.getString(R.string.image_picker_title);
        final CharSequence[] itemNames = {
            camera, gallery
        };

        titleText.setText(title);
        cameraText.setText(itemNames[0]);
        galleryText.setText(itemNames[1]);

        // The camera text and the gallery background each get a click listener holding the dialog,
        // plus a touch listener holding the views it acts on. The gallery listener also gets the
        // chooser title.
        cameraText.setOnClickListener(new PhotoCaptureClickListener(this,
                photoUri, dialog));
        cameraText.setOnTouchListener(new PressFeedbackTouchListener(this, cameraText));

        galleryBg.setOnClickListener(new ImagePickerClickListener(this, chooseTitle, dialog));
        galleryBg.setOnTouchListener(new DualImageButtonTouchListener(this, cameraImageView, galleryImageView));

        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setContentView(contentView);

        return dialog;
    }

    private Dialog createLoadingDialog(FragmentActivity activity, String msg, boolean cancelable) {
        final Dialog dialog = new Dialog(activity, R.style.LoadingDialog);
        // cancelable governs only touches outside the dialog.
        dialog.setCanceledOnTouchOutside(cancelable);

        final View contentView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_loading, null);

        final TextView loadingTip = (TextView) contentView.findViewById(R.id.loading_dialog_tip);

        // A null msg shows an empty tip.
        loadingTip.setText(msg);
        // The content is wrapped rather than filled, so the loading box keeps its own size.
        dialog.setContentView(contentView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    private Dialog createAlertDialog(FragmentActivity activity, String title, String msg,
            String positive, String negative, boolean cancelable, boolean need_guide, int gravity) {
        final Dialog dialog = new Dialog(activity, R.style.AlertDialog);
        final View contentView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_alert_new, null);
        TextView titleTextview = (TextView) contentView.findViewById(R.id.titleTextview);
        TextView msgTextview = (TextView) contentView.findViewById(R.id.msgTextview);
        TextView negativeButton = (TextView) contentView.findViewById(R.id.negativeButton);
        TextView positiveButton = (TextView) contentView.findViewById(R.id.positiveButton);
        ImageView breakImageview = (ImageView) contentView.findViewById(R.id.breakImageview);
        RelativeLayout bottomRelativelayout = (RelativeLayout) contentView.findViewById(R.id.bottomRelativelayout);
        TextView singleButtonTextview = (TextView) contentView.findViewById(R.id.singleButtonTextview);

        // A null or blank title falls back to the generic notice string.
        if (title == null || title.trim().length() == 0) {
            titleTextview.setText(getString(R.string.dialog_notice));
        } else {
            titleTextview.setText(title);
        }

        // need_guide only recolours the positive button; it does not change which buttons appear.
        if(need_guide){
            positiveButton.setTextColor(activity.getResources().getColor(R.color.pl_selected_red));
        }
        msgTextview.setText(msg);
        msgTextview.setGravity(gravity);

        // The one-button layout is used when either label is blank. The negative label is used
        // when the positive one is blank, so if both are blank the single button shows the blank
        // negative text and reports BUTTON_NEGATIVE.
        if (positive == null || positive.trim().length() == 0
                || negative == null || negative.trim().length() == 0) {
            //只有一个按钮的情况下
            if (positive == null || positive.trim().length() == 0) {
                singleButtonTextview.setText(negative);
                bottomRelativelayout.setTag(DialogInterface.BUTTON_NEGATIVE);
                bottomRelativelayout.setOnClickListener(this);
            } else {
                singleButtonTextview.setText(positive);
                // Tags are boxed Integers; onClick unboxes them to choose the button constant.
                bottomRelativelayout.setTag(DialogInterface.BUTTON_POSITIVE);
                bottomRelativelayout.setOnClickListener(this);
            }
            breakImageview.setVisibility(View.GONE);
            // The touch listener receives both two-button views, which get no labels in this path.
            bottomRelativelayout.setOnTouchListener(new SwappedDualTextButtonTouchListener(this, positiveButton, negativeButton));
        } else {
            // Both labels are non-blank in this branch, so both buttons get text, a button tag,
            // this fragment as click listener and a touch listener.
            if (positive != null && positive.trim().length() != 0) {
                positiveButton.setText(positive);
                positiveButton.setTag(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(this);
                positiveButton.setOnTouchListener(new RightButtonTouchListener(this, positiveButton));
            }
            if (negative != null && negative.trim().length() != 0) {
                negativeButton.setText(negative);
                negativeButton.setTag(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(this);
                negativeButton.setOnTouchListener(new LeftButtonTouchListener(this, negativeButton));
            }
        }
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    private Dialog createUpdateDialog(FragmentActivity activity, ClientUpdateInfo updateInfo,
                                      boolean cancelable) {
        Dialog dialog = null;

        // A null info yields no dialog, and the fallback in onCreateDialog applies.
        if (updateInfo != null) {

            // Only status 1 builds a prompt; Integer.valueOf throws NumberFormatException if the
            // status is non-empty but not numeric.
            if (!TextUtils.isEmpty(updateInfo.mStatus)
                && Integer.valueOf(updateInfo.mStatus) == 1) {
                final String content = updateInfo.mChangelog;
                final String msg2 = getString(R.string.dialog_2g_content);
                final String negative = getString(R.string.dialog_update_delay);
                // The changelog is followed by a blank line and a fixed notice, and is shown
                // left-aligned. A null changelog appears as the text null.
                String msg = content + "\n\n" + msg2;

                dialog = createAlertDialog(activity, getString(R.string.dialog_update_title), msg,
                    getString(R.string.dialog_update_confirm), negative, cancelable, false, Gravity.LEFT);
            }

            // This is checked whether or not a dialog was built, so forceUpdate can be set with no
            // prompt shown.
            if (Integer.valueOf(updateInfo.mIsForceUpdate) != 0) {
                forceUpdate = true;
            }
        }

        return dialog;
    }

    private Dialog createSilentLoginDialog(FragmentActivity activity, String socialType, String userName, String bduss, int loginType) {
        final Dialog dialog = new Dialog(activity, R.style.AlertDialog);
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_silent_login_new, null);
        CircularImageView userPortrait = (CircularImageView) contentView.findViewById(R.id.user_portrait);
        TextView socialTypeView = (TextView) contentView.findViewById(R.id.social_type);
        TextView userNameView = (TextView) contentView.findViewById(R.id.user_name);
        TextView msg = (TextView) contentView.findViewById(R.id.msgTextview);
        TextView cancel = (TextView) contentView.findViewById(R.id.negativeButton);
        TextView confirm = (TextView) contentView.findViewById(R.id.positiveButton);

        socialTypeView.setText(socialType);
        userNameView.setText(userName);
        // Type 0 selects the plain silent-login message; any other value selects the pattern
        // message.
        if(loginType == 0){
            msg.setText(R.string.dialog_msg_silent_login);
        }else {
            msg.setText(R.string.dialog_msg_silent_pattern_login);
        }
        confirm.setText(R.string.dialog_button_confirm);
        confirm.setTag(DialogInterface.BUTTON_POSITIVE);
        confirm.setOnClickListener(this);
        confirm.setOnTouchListener(new RightButtonHighlightTouchListener(this, confirm));
        cancel.setText(R.string.dialog_button_cancel);
        cancel.setTag(DialogInterface.BUTTON_NEGATIVE);
        cancel.setOnClickListener(this);
        cancel.setOnTouchListener(new LeftButtonHighlightTouchListener(this, cancel));
        dialog.setContentView(contentView);
        // Outside touches never close this dialog, whatever the arguments say.
        dialog.setCanceledOnTouchOutside(false);
        // The portrait is requested asynchronously through the SAPI account service only when a
        // bduss is given; the callback receives the view to fill.
        if(!TextUtils.isEmpty(bduss)){
            SapiAccountManager accountManager = SapiAccountManager.getInstance();
            accountManager.getAccountService().getUserInfo(new PortraitLoadCallback(this, userPortrait), bduss);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only views that the builders tagged with a DialogInterface button constant register this
        // listener, so the Integer unboxing has a value.
        final int id = (Integer)v.getTag();
        // Every button constant goes to the one click listener from setListeners, which tells
        // buttons apart by its which argument. Nothing happens if no listener was set.
        final DialogInterface.OnClickListener listener = positiveListener;
        switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onClick(dialog, id);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onClick(dialog, id);
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (listener != null) {
                    listener.onClick(dialog, id);
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The framework's handling runs first, then the optional listener from setListeners.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Same order as onCancel: the framework first, then the optional dismiss listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
