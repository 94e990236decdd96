/*
 * Account settings screen for the signed-in user: it shows the nickname, the avatar and a Wi-Fi
 * auto-approve checkbox, and lets the user change the nickname, change the avatar or log out.
 * Changing the avatar is a chain of activity results. Camera or gallery yields an image,
 * updateImage hands it to a system crop activity that writes to a fresh file, and the crop result
 * is loaded by Picasso into cropImageTarget, which rescales, saves and uploads it. imageUri is the
 * state shared across these steps and is kept in the saved instance state. The Wi-Fi flag is read
 * from the server and written back on each toggle, with UserCenter caching it.
 */
package com.veltenia.ulike.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.base.RequestLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import roboguice.util.Ln;

public class UserAdminFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	@Inject
	private UserCenter userCenter;

	/**
	 * Output file of the latest camera or crop request; the camera and crop branches of
	 * onActivityResult read the result from this path rather than from the returned Intent.
	 */
	private Uri imageUri;
	public static final String STATE_IMAGE_URI = "imageUri";

	private static final int NICKNAME_REQUEST = 1;

	private static final int CAMERA_REQUEST = 5;
	private static final int GALLERY_REQUEST = 6;
	private static final int CROP_REQUEST = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the pending output URI so that a result arriving after the fragment was
		// recreated, for example while the camera activity covered it, can still find its file.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_IMAGE_URI)) {
				imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only written while a capture or crop is pending; onCreate checks containsKey, so an
		// absent key leaves imageUri null.
		if (imageUri != null) {
			outState.putParcelable(STATE_IMAGE_URI, imageUri);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_admin, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.change_avatar).setOnClickListener(this);
		view.findViewById(R.id.change_nickname).setOnClickListener(this);
		view.findViewById(R.id.logout).setOnClickListener(this);

		// Initial values come from the cached UserCenter state. The checkbox gets its listener
		// only after its initial setChecked, so showing the cached value sends no change request.
		String nickname = userCenter.getNickname();
		String avatarUrl = userCenter.getAvatarUrl();
		// With no stored avatar URL, the layout's default image stays in place.
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageView avatarImg = (ImageView) view.findViewById(R.id.avatar);
			Picasso.with(getActivity()).load(avatarUrl).fit().centerCrop()
					.into(avatarImg);
		}

		((TextView) view.findViewById(R.id.nickname)).setText(nickname);
		((CheckBox) view.findViewById(R.id.wifi_automaticly_approve))
				.setChecked(userCenter.isWifiAutomaticlyApprove());
		((CheckBox) view.findViewById(R.id.wifi_automaticly_approve))
				.setOnCheckedChangeListener(this);
	}

	/**
	 * Loader ids are distinct within this fragment's LoaderManager: 0 reads the config, 1 writes
	 * the Wi-Fi flag, 2 uploads the avatar.
	 */
	private static final int LOADER_ID_USER_CONFIG = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id, so a recreated fragment receives the
		// existing result instead of building a new request.
		getLoaderManager().initLoader(LOADER_ID_USER_CONFIG, null,
				new LoaderManager.LoaderCallbacks<UserConfigRequest.Config>() {

					@Override
					public Loader<UserConfigRequest.Config> onCreateLoader(int id, Bundle args) {
						UserConfigRequest request = new UserConfigRequest(
								userCenter.getToken());
						return new RequestLoader<UserConfigRequest.Config>(
								getActivity(), request);
					}

					@Override
					public void onLoadFinished(Loader<UserConfigRequest.Config> loader,
							UserConfigRequest.Config config) {

						RequestLoader<UserConfigRequest.Config> requestLoader = (RequestLoader<UserConfigRequest.Config>) loader;
						Exception exception = requestLoader.getException();

						// On an exception or a null config, the cached flag and the checkbox stay
						// as they are.
						if (exception == null && config != null) {
							userCenter
									.setWifiAutomaticlyApprove(config.autoApprove);
							// The view may already be gone when the load finishes, hence the null
							// checks before touching the checkbox.
							if (getView() != null
									&& getView().findViewById(
											R.id.wifi_automaticly_approve) != null) {
								((CheckBox) getView().findViewById(
										R.id.wifi_automaticly_approve))
										.setChecked(config.autoApprove);
							}
						}
					}

					@Override
					public void onLoaderReset(Loader<UserConfigRequest.Config> loader) {

					}
				});
	}

	private static final int LOADER_ID_CHANGE_WIFI_CONFIG = 1;

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			final boolean isChecked) {
		// Disabled until the server answers, so a further toggle cannot start an overlapping
		// request.
		getView().findViewById(R.id.wifi_automaticly_approve)
				.setEnabled(false);
		// restartLoader drops any earlier loader with id 1, so each toggle builds a new request
		// from the isChecked captured here.
		getLoaderManager().restartLoader(LOADER_ID_CHANGE_WIFI_CONFIG, null,
				new LoaderManager.LoaderCallbacks<Boolean>() {
					@Override
					public Loader<Boolean> onCreateLoader(int id, Bundle args) {
						SetWifiAutomaticlyApproveRequest request = new SetWifiAutomaticlyApproveRequest(
								isChecked, userCenter.getToken());
						return new RequestLoader<Boolean>(getActivity(),
								request);
					}

					@Override
					public void onLoadFinished(Loader<Boolean> loader,
							Boolean success) {
						RequestLoader<Boolean> requestLoader = (RequestLoader<Boolean>) loader;
						Exception exception = requestLoader.getException();

						// The local flag is stored only after the server confirms; a false result
						// or an exception reverts the checkbox instead.
						if (exception == null && success) {
							userCenter.setWifiAutomaticlyApprove(isChecked);
						} else if (getView() != null) {
							CheckBox checkBox = (CheckBox) getView().findViewById(R.id.wifi_automaticly_approve);
							// The listener is detached while reverting, otherwise
							// setChecked(!isChecked) would call onCheckedChanged again and send a
							// request for the old value.
							checkBox.setOnCheckedChangeListener(null);
							checkBox.setChecked(!isChecked);
							checkBox.setOnCheckedChangeListener(UserAdminFragment.this);
						}

						// Re-enabled in every outcome, as long as the view still exists.
						if (getView() != null
								&& getView().findViewById(
										R.id.wifi_automaticly_approve) != null) {
							getView().findViewById(R.id.wifi_automaticly_approve)
									.setEnabled(true);
						}
					}

					@Override
					public void onLoaderReset(Loader<Boolean> loader) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		// The nickname text is refreshed from UserCenter in onActivityResult. Logout clears the
		// session and closes the hosting activity.
		if (v.getId() == R.id.change_avatar) {
			changeAvatar();
		} else if (v.getId() == R.id.change_nickname) {
			Intent intent = new Intent(getActivity(),
					ChangeNicknameActivity.class);
			startActivityForResult(intent, NICKNAME_REQUEST);
		} else if (v.getId() == R.id.logout) {
			userCenter.logout();
			getActivity().finish();
		}
	}

	private void changeAvatar() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_change_avatar, null);
		// Each of the two source buttons starts its request and then dismisses this dialog.
		final Dialog dialog = new AlertDialog.Builder(getActivity()).setView(
				layout).show();
		layout.findViewById(R.id.choose_from_camera).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFromCamera();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		layout.findViewById(R.id.choose_from_gallery).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFromGallery();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
	}

	private void getFromCamera() {
		// The camera writes its picture to this file, so when no file URI can be built, no capture
		// is started.
		imageUri = getOutputMediaFileUri();
		if (imageUri != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, CAMERA_REQUEST);
		}
	}

	private void getFromGallery() {
		imageUri = getOutputMediaFileUri();

		Intent intent;
		// Before KitKat a generic content picker filtered to images is used; from KitKat on, the
		// image is picked directly from the external images media store.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		startActivityForResult(intent, GALLERY_REQUEST);
	}

	private void updateImage(Uri imgPath) {
		if (imgPath != null) {
			// Asks the system crop activity for a 1:1 square scaled to 360 by 360 pixels and
			// written as JPEG to a new file, not returned as data in the result; a null source
			// does nothing.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(imgPath, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 360);
			intent.putExtra("outputY", 360);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("return-data", false);

			// A fresh output URI replaces the previous one, so the crop branch of onActivityResult
			// falls back to this path; it is null when storage is unavailable.
			imageUri = getOutputMediaFileUri();

			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, CROP_REQUEST);
		}
	}

	/**
	 * Builds a file URI in the pictures directory's mishu folder, named by the current time to the
	 * second, and creates the folder if needed. Returns null when external storage is not mounted
	 * or the folder cannot be made; the file itself is not created.
	 */
	private Uri getOutputMediaFileUri() {
		Uri fileUri = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"mishu");
			if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				File mediaFile = new File(mediaStorageDir.getPath()
						+ File.separator + timeStamp);
				fileUri = Uri.fromFile(mediaFile);
			}
		}
		return fileUri;
	}

	/**
	 * Receives the cropped bitmap from Picasso, writes a scaled square JPEG at quality 90 to a
	 * fixed file on external storage and uploads it; on success the returned URL becomes the
	 * cached avatar.
	 */
	private Target cropImageTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			float density = getResources().getDisplayMetrics().density;
			// At density 2.0 this gives 240 by 240 pixels; a non-square input would be stretched,
			// since only the size is forced.
			int squareSize = (int) (120 * density);
			Bitmap squareBitmap = Bitmap.createScaledBitmap(bitmap, squareSize,
					squareSize, false);

			FileOutputStream fos = null;
			String path = Environment.getExternalStorageDirectory().toString();
			String fileName = "imishu_avatar.jpg";
			final File file = new File(path, fileName);
			try {
				fos = new FileOutputStream(file);
				squareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write deletes the partial file, so the exists check below skips the
				// upload.
				file.delete();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.getStackTrace();
				}
			}

			if (file.exists()) {
				// Each new avatar restarts loader 2 with this file's path.
				getLoaderManager().restartLoader(LOADER_ID_CHANGE_AVATAR,
						null, new LoaderManager.LoaderCallbacks<String>() {

							@Override
							public Loader<String> onCreateLoader(int id,
									Bundle args) {
								UpdateAvatarRequest request = new UpdateAvatarRequest(
										file.getPath(), userCenter.getToken());
								return new RequestLoader<String>(
										getActivity(), request);
							}

							@Override
							public void onLoadFinished(Loader<String> loader,
									String url) {
								RequestLoader<String> requestLoader = (RequestLoader<String>) loader;
								Exception exception = requestLoader
										.getException();

								// An empty URL changes nothing; any other outcome is logged and
								// the old avatar stays.
								if (exception == null && getView() != null) {
									ImageView avatarImg = (ImageView) getView()
											.findViewById(R.id.avatar);

									if (!TextUtils.isEmpty(url)) {
										// Storing through UserCenter also notifies login
										// observers, so other screens redraw the avatar.
										userCenter.changeAvatar(url);
										Picasso.with(getActivity()).load(url)
												.fit().centerCrop()
												.into(avatarImg);
									}

								} else {
									Ln.e(exception);
								}
							}

							@Override
							public void onLoaderReset(Loader<String> loader) {

							}
						});
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}

	};

	private static final int LOADER_ID_CHANGE_AVATAR = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored and leave imageUri as it was.
		if (resultCode == Activity.RESULT_OK) {
			// The camera result carries no image of its own; the picture is in the file passed as
			// EXTRA_OUTPUT.
			if (requestCode == CAMERA_REQUEST && imageUri != null) {
				updateImage(imageUri);
			} else if (requestCode == GALLERY_REQUEST && data != null) {
				updateImage(data.getData());
			} else if (requestCode == CROP_REQUEST) {
				// The cropped image is looked for in order: the Intent's data URI, then its action
				// parsed as a URI, then the requested output file.
				boolean hasImage = false;
				if (data != null) {
					if (data.getData() != null) {
						Picasso.with(getActivity()).load(data.getData())
								.into(cropImageTarget);
						hasImage = true;
					} else if (data.getAction() != null
							&& !TextUtils.isEmpty(data.getAction())) {
						Picasso.with(getActivity())
								.load(Uri.parse(data.getAction()))
								.into(cropImageTarget);
						hasImage = true;
					}
				}

				// Fall back to the output file passed to the crop activity
				if (!hasImage && imageUri != null
						&& isFileExist(imageUri.getSchemeSpecificPart())) {
					Picasso.with(getActivity()).load(imageUri)
							.into(cropImageTarget);
				}
			} else if (requestCode == NICKNAME_REQUEST) {
				((TextView) getView().findViewById(R.id.nickname))
						.setText(userCenter.getNickname());
			}
		}
	}

	/**
	 * Reports whether the path names an existing file, turning any exception, a SecurityException
	 * included, into false.
	 */
	private boolean isFileExist(String filePath) {
		boolean flag = false;
		try {
			File f = new File(filePath);
			if (f.exists()) {
				flag = true;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

}
