package com.obledor.customkeykeyboard.manager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the permission requests.
 */
public class PermissionManager
{
	/** The resource id map of explanation text per permission. */
	private static final Map<String,Integer> mPermissionExplained = new HashMap<>()
	{{
		// Every permission passed to ask must have an entry here. Otherwise the unboxing in ask
		// throws NullPointerException.
		put(Manifest.permission.READ_CONTACTS, R.string.settings_read_permission_explained);
		put(Manifest.permission.VIBRATE, R.string.settings_vibrate_permission_explained);
	}};

	/** The resource id map of post denial text per permission. */
	private static final Map<String,Integer> mPermissionPostDenial = new HashMap<>()
	{{
		// Every permission passed to showPostDenialRationale needs an entry here for the same
		// reason.
		put(Manifest.permission.READ_CONTACTS, R.string.settings_read_permission_post_denial);
		put(Manifest.permission.VIBRATE, R.string.settings_vibrate_permission_post_denial);
	}};

	private static final String[] mAllRequiredPermission = {
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.VIBRATE
	};

	/** The associated dialog utility (assuming there can be only one at a time. */
	private CustomDialog mDialog;

	/** The associated activity. */
	private final AppCompatActivity mActivity;

	private ActivityResultLauncher<String> mSinglePermissionReq;
	private ActivityResultLauncher<String[]> mMultiplePermissionReq;

	/**
	 * Constructor.
	 *
	 * @param activity the associated activity.
	 */
	public PermissionManager(@NonNull final AppCompatActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * Sets the activity to register the request permission mechanism.
	 * @param callback the callback for the resulting request.
	 */
	public void register(@NonNull final ActivityResultCallback<Boolean> callback)
	{
		// registerForActivityResult must be called before the activity is started. Until it is,
		// ask returns without doing anything.
		mSinglePermissionReq = mActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), callback);
	}

	/**
	 * Sets the activity to register the request multiple permissions mechanism.
	 * @param callback the callback for the resulting request.
	 */
	public void registerMultiple(@NonNull final ActivityResultCallback<Map<String,Boolean>> callback)
	{
		mMultiplePermissionReq = mActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), callback);
	}

	/**
	 * Checks a permission.
	 * @param permission the permission to check.
	 * @return true, if permission is granted.
	 */
	public static boolean checkPermission(String permission)
	{
		// Below API 23 permissions are granted at install time, so this reports granted without
		// asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Below SDK 23 the permission is granted at installation time.
			return true;
		}

		//noinspection ConstantConditions
		return ContextCompat.checkSelfPermission(ContextHolder.get(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks all permissions required.
	 *
	 * @return true, if all required permission are given.
	 */
	public static boolean checkAllPermission()
	{
		for (String permission : mAllRequiredPermission) {
			if (! checkPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks, if a permission is granted. If not, we provide a rationale screen
	 * to ask the user.
	 * @param permission the permission to check.
	 */
	public void ask(@NonNull final String permission)
	{

		// Catch wrong lifecycle situation.
		if (mSinglePermissionReq == null) {
			return;
		}

		if (showPermissionRationale(permission)) {

			//noinspection ConstantConditions
			int permissionExplainedId = mPermissionExplained.get(permission);
			// Any earlier dialog is dismissed first, because only one dialog reference is kept.
			dismiss();

			final View.OnClickListener okListener = new View.OnClickListener()
			{
				// The asked flag is set only when the user confirms, so closing the dialog another
				// way shows the explanation again on the next request.
				@Override
				public void onClick(View v)
				{
					// The asked shared pref.
					KeyMaster.setPrefUpdateFlag("PermissionAsked", true);

					// Permission is not given, then ask now with a special dialog for that.
					mSinglePermissionReq.launch(permission);

				}
			};

			mDialog = DialogUtil.createOkDialog(mActivity, R.string.settings_permission_title, permissionExplainedId, okListener);
			mDialog.show();

		} else {
			// The asked shared pref.
			KeyMaster.setPrefUpdateFlag("PermissionAsked", true);
			mSinglePermissionReq.launch(permission);
		}
	}

	/**
	 * Checks, if a permissions is granted. If not, we provide a rationale screen
	 * to ask the user.
	 */
	public void askAll()
	{

		// Catch wrong lifecycle situation.
		if (mMultiplePermissionReq == null) {
			return;
		}

		final String[] permissions = mAllRequiredPermission;

		if (showPermissionRationale(permissions)) {

			dismiss();

			final View.OnClickListener okListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The asked shared pref.
					KeyMaster.setPrefUpdateFlag("PermissionAsked", true);

					// Permission is not given, then ask now with a special dialog for that.
					mMultiplePermissionReq.launch(mAllRequiredPermission);
				}
			};

			// The explanation shown is always the contacts text, even though the request also
			// includes vibrate.
			mDialog = DialogUtil.createOkDialog(mActivity, R.string.settings_permission_title, R.string.settings_read_permission_explained, okListener);
			mDialog.show();

		} else {
			// The asked shared pref.
			KeyMaster.setPrefUpdateFlag("PermissionAsked", true);
			mMultiplePermissionReq.launch(permissions);
		}
	}

	/**
	 * Shows a rationale, why we need the permission post denial.
	 *
	 * @param permission permission string.
	 */
	public void showPostDenialRationale(@NonNull String permission)
	{
		//noinspection ConstantConditions
		int postDenialReason = mPermissionPostDenial.get(permission);
		dismiss();

		mDialog = DialogUtil.createInfoDialog(mActivity, R.string.settings_permission_title, postDenialReason);
		mDialog.show();
	}

	/**
	 * Checks, if we have to provide any rationale for the request.
	 *
	 * @param permission the permission name.
	 *
	 * @return true, if we have to provide any rationale for the request.
	 */
	public boolean showPermissionRationale(String permission)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			   && (! KeyMaster.getPrefUpdateFlag("PermissionAsked") || mActivity.shouldShowRequestPermissionRationale(permission));
	}

	/**
	 * Checks, if we have to provide any rationale for the requests.
	 *
	 * @param permissions the array of permissions.
	 *
	 * @return true, if we have to provide any rationale for the request.
	 */
	public boolean showPermissionRationale(String[] permissions)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// No request until now, provide initial explanation.
			if (! KeyMaster.getPrefUpdateFlag("PermissionAsked")) {
				return true;
			}

			for (final String permission : permissions) {
				if (mActivity.shouldShowRequestPermissionRationale(permission)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Dismisses the associated dialog.
	 */
	public void dismiss()
	{
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

}
