/*
 * Adapts the ShareSDK OnekeyShare dialog to the program's share-manager interface. Each share
 * overload starts the SDK if it is not running, then fills a ShareView with the caller's text and
 * image plus defaults read from app metadata keys beginning with "ShareSDK". It tags the view with
 * a fresh id, shows it on the held NativeActivity and returns that id. SDK outcomes reach the
 * ShareView overrides, which forward them to a per-share ActionListener; that listener reposts
 * them through mHandler to the registered ShareManager.Listener with the same id, so callers can
 * match results to requests. Because onDestroy stops the SDK and clears the started flag, a later
 * share starts the SDK again.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.HashMap;

public class ShareSDKShareManager extends ShareManagerFactory.DefaultShareManager {

	/**
	 * True from the first share call until onDestroy; it keeps ShareSDK.initSDK and stopSDK
	 * paired.
	 */
	private boolean mInited = false;
	/**
	 * Typed as NativeActivity because share reads settings through its getAppMetaData; setActivity
	 * casts, so any other Activity throws ClassCastException.
	 */
	private NativeActivity mActivity = null;
	/**
	 * Zero means unset; the site name needs only this id, while the notification also needs
	 * mAppIconId.
	 */
	private int mAppNameId = 0;
	private int mAppIconId = 0;
	private ShareManager.Listener mListener = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
	 * listener calls run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Each share takes the current value and then advances it, so the first share returns 0x1000
	 * (4096) and the next returns 4097.
	 */
	private int mNextId = 0x1000;

	/**
	 * Extends OnekeyShare so that a share can carry its own id and its outcome can be forwarded to
	 * an ActionListener.
	 */
	static class ShareView extends OnekeyShare {
		public interface ActionListener {
			public void onComplete(ShareView view, Platform platform, int action, HashMap<String, Object> res);
			public void onError(ShareView view, Platform platform, int action, Throwable t);
			public void onCancel(ShareView view, Platform platform, int action);
		}

		private ActionListener mActionListener = null;
		/**
		 * Stays -1 until share assigns an id with setId before showing the view.
		 */
		private int mId = -1;

		public void setActionCallback(ActionListener callback) {
			mActionListener = callback;
		}

		public void setId(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Log.d("ShareView", "onComplete()");
			// The OnekeyShare handling runs first; the listener is told afterwards, and only if
			// one was set.
			super.onComplete(platform, action, res);
			if (mActionListener != null) {
				mActionListener.onComplete(this, platform, action, res);
			}
		}
		
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Log.d("ShareView", "onError()");
			super.onError(platform, action, t);
			if (mActionListener != null) {
				mActionListener.onError(this, platform, action, t);
			}
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
			Log.d("ShareView", "onCancel()");
			super.onCancel(platform, action);
			if (mActionListener != null) {
				mActionListener.onCancel(this, platform, action);
			}
		}
	}

	public ShareSDKShareManager(Activity activity) {
		setActivity(activity);
	}

	@Override
    public String getName() {
		return "ShareSDK";
	}

	@Override
    public int getFeatures() {
		return 3;
	}

	@Override
	public int share(final String msg, final String imgPath) {
		// The SDK must be started with the activity before the dialog is built and shown.
		init();

		final ShareView oks = new ShareView();
		final ShareSDKShareManager manager = this;

		// The notification is set only when both the icon id and the name id are nonzero.
		if (mAppNameId != 0 && mAppIconId != 0) {
			oks.setNotification(mAppIconId, mActivity.getString(mAppNameId));
		}

		// Missing keys give empty strings, and the emptiness checks below skip those values, so
		// the dialog keeps its own defaults.
		String title = mActivity.getAppMetaData("ShareSDKTitle", "");
		String titleURL = mActivity.getAppMetaData("ShareSDKTitleURL", "");
		// Boolean.valueOf is true only for "true", ignoring case; any other value, including the
		// default "false", disables SSO below.
		boolean sso = Boolean.valueOf(mActivity.getAppMetaData("ShareSDKSSO", "false"));
		String URL = mActivity.getAppMetaData("ShareSDKURL", "");
		String siteURL = mActivity.getAppMetaData("ShareSDKSiteURL", "");
		String venueName = mActivity.getAppMetaData("ShareSDKVenueName", "");
		
		if (!TextUtils.isEmpty(title)) {
			oks.setTitle(title);
		}
		if (!TextUtils.isEmpty(titleURL)) {
			oks.setTitleUrl(titleURL);
		}
		oks.setText(msg);
		// A null or empty path leaves the share without an image.
		if (imgPath != null && imgPath.length() > 0) {
			oks.setImagePath(imgPath);
		}
		if (!TextUtils.isEmpty(URL)) {
			oks.setUrl(URL);
		}
		oks.setComment("");
		if (mAppNameId != 0) {
			oks.setSite(mActivity.getString(mAppNameId));
		}
		if (!TextUtils.isEmpty(siteURL)) {
			oks.setSiteUrl(siteURL);
		}
		// This overload sets the venue name even when it is empty; the other two overloads skip an
		// empty name.
		oks.setVenueName(venueName);
		oks.setVenueDescription("");

		oks.setSilent(false); 
		if (!sso) {
			oks.disableSSOWhenAuthorize();
		}

		// Send
		oks.setId(mNextId++);
		// Each outcome is posted to mHandler rather than delivered directly. mListener is read
		// when the runnable runs, so a listener replaced before then gets the result, and a null
		// listener means the result is dropped.
		oks.setActionCallback(new ShareView.ActionListener() {
			@Override
			public void onComplete(final ShareView view, final Platform platform, final int action, HashMap<String, Object> res) {
				Log.d("ShareSDK", "onComplete()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareComplete(mActivity, manager, view.getId());
						}
					}
				});
			}
			@Override
			public void onError(final ShareView view, final Platform platform, final int action, final Throwable t) {
				Log.d("ShareSDK", "onError()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareError(mActivity, manager, view.getId());
						}
					}
				});
			}		
			@Override
			public void onCancel(final ShareView view, final Platform platform, final int action) {
				Log.d("ShareSDK", "onCancel()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareCancel(mActivity, manager, view.getId());
						}
					}
				});
			}
		});
		oks.show(mActivity);

		// This is the same id that the listener receives for this share, read back from the view.
		return oks.getId();
	}

	@Override
	public int share(final String msg, final Bitmap bitmap) {
		init();

		final ShareView oks = new ShareView();
		final ShareSDKShareManager manager = this;

		String title = mActivity.getAppMetaData("ShareSDKTitle", "");
		String titleURL = mActivity.getAppMetaData("ShareSDKTitleURL", "");
		boolean sso = Boolean.valueOf(mActivity.getAppMetaData("ShareSDKSSO", "false"));
		String URL = mActivity.getAppMetaData("ShareSDKURL", "");
		String siteURL = mActivity.getAppMetaData("ShareSDKSiteURL", "");
		String venueName = mActivity.getAppMetaData("ShareSDKVenueName", "");
		
		if (mAppNameId != 0 && mAppIconId != 0) {
			oks.setNotification(mAppIconId, mActivity.getString(mAppNameId));
		}
		if (!TextUtils.isEmpty(title)) {
			oks.setTitle(title);
		}
		if (!TextUtils.isEmpty(titleURL)) {
			oks.setTitleUrl(titleURL);
		}
		oks.setText(msg);
		// The bitmap is passed on as given; the path overload checks its image path for emptiness,
		// but this one does not check the bitmap.
		oks.setImageData(bitmap);
		if (!TextUtils.isEmpty(URL)) {
			oks.setUrl(URL);
		}
		oks.setComment("");
		if (mAppNameId != 0) {
			oks.setSite(mActivity.getString(mAppNameId));
		}
		if (!TextUtils.isEmpty(siteURL)) {
			oks.setSiteUrl(siteURL);
		}
		// Unlike the path overload, an empty venue name is not set here.
		if (!TextUtils.isEmpty(venueName)) {
			oks.setVenueName(venueName);
		}
		oks.setVenueDescription("");
		oks.setSilent(false);
		if (!sso) {
			oks.disableSSOWhenAuthorize();
		}

		oks.setId(mNextId++);
		oks.setActionCallback(new ShareView.ActionListener() {
			@Override
			public void onComplete(final ShareView view, final Platform platform, final int action, HashMap<String, Object> res) {
				Log.d("ShareSDK", "onComplete()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareComplete(mActivity, manager, view.getId());
						}
					}
				});
			}
			@Override
			public void onError(final ShareView view, final Platform platform, final int action, final Throwable t) {
				Log.d("ShareSDK", "onError()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareError(mActivity, manager, view.getId());
						}
					}
				});
			}		
			@Override
			public void onCancel(final ShareView view, final Platform platform, final int action) {
				Log.d("ShareSDK", "onCancel()");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onShareCancel(mActivity, manager, view.getId());
						}
					}
				});
			}
		});
		oks.show(mActivity);

		return oks.getId();
	}

	@Override
	public int share(final ShareManager.Post post) {
		init();

			final ShareView oks = new ShareView();
			final ShareSDKShareManager manager = this;

			String title = mActivity.getAppMetaData("ShareSDKTitle", "");
			String titleURL = mActivity.getAppMetaData("ShareSDKTitleURL", "");
			boolean sso = Boolean.valueOf(mActivity.getAppMetaData("ShareSDKSSO", "false"));
			String URL = mActivity.getAppMetaData("ShareSDKURL", "");
			String siteURL = mActivity.getAppMetaData("ShareSDKSiteURL", "");
			String venueName = mActivity.getAppMetaData("ShareSDKVenueName", "");
			// No metadata key supplies an image, so only post.image can fill this, and an empty
			// value leaves the share without an image.
			String image = "";
			
			// post values override the manifest defaults
			if (!TextUtils.isEmpty(post.title))		{ title = post.title; }
			if (!TextUtils.isEmpty(post.titleURL)) 	{ titleURL = post.titleURL; }
			if (!TextUtils.isEmpty(post.image))		{ image = post.image; }
			// For example, if post.targetURL is empty and the ShareSDKURL metadata key holds a
			// link, that link is still used.
			if (!TextUtils.isEmpty(post.targetURL))	{ URL = post.targetURL; }
			
			if (mAppNameId != 0 && mAppIconId != 0) {
				oks.setNotification(mAppIconId, mActivity.getString(mAppNameId));
			}
			if (!TextUtils.isEmpty(title)) {
				oks.setTitle(title);
			}
			if (!TextUtils.isEmpty(titleURL)) {
				oks.setTitleUrl(titleURL);
			}
			// post.content is set as given, with no emptiness check.
			oks.setText(post.content); 
			if (!TextUtils.isEmpty(URL)) {
				oks.setUrl(URL);
			}
			if (image != null && image.length() > 0) {
				oks.setImagePath(image);
			}
			oks.setComment("");
			if (mAppNameId != 0) {
				oks.setSite(mActivity.getString(mAppNameId));
			}
			if (!TextUtils.isEmpty(siteURL)) {
				oks.setSiteUrl(siteURL);
			}
			if (!TextUtils.isEmpty(venueName)) {
				oks.setVenueName(venueName);
			}
			
			oks.setVenueDescription("");
			oks.setSilent(false); 
			if (!sso) {
				oks.disableSSOWhenAuthorize();
			}

			// callback
			oks.setId(mNextId++);
			// Same forwarding as the other overloads: each outcome is posted to mHandler and
			// reported with this view's id.
			oks.setActionCallback(new ShareView.ActionListener() {
				@Override
				public void onComplete(final ShareView view, final Platform platform, final int action, HashMap<String, Object> res) {
					Log.d("ShareSDK", "onComplete()");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onShareComplete(mActivity, manager, view.getId());
							}
						}
					});
				}
				@Override
				public void onError(final ShareView view, final Platform platform, final int action, final Throwable t) {
					Log.d("ShareSDK", "onError()");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onShareError(mActivity, manager, view.getId());
							}
						}
					});
				}		
				@Override
				public void onCancel(final ShareView view, final Platform platform, final int action) {
					Log.d("ShareSDK", "onCancel()");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onShareCancel(mActivity, manager, view.getId());
							}
						}
					});
				}
			});
			
			// display
			oks.show(mActivity);
			// The caller gets this id back and can match it against the id in later listener
			// calls.
			return oks.getId();
	}

	public Activity getActivity() {
        return mActivity;
    }
	
	public void setActivity(Activity activity) {
        // The cast fails at construction time if the activity is not a NativeActivity.
        mActivity = (NativeActivity) activity;
	}

	/**
	 * Calling this more than once is harmless, because the flag limits it to one initSDK call
	 * until onDestroy resets the flag.
	 */
	void init() {
		if (!mInited) {
			mInited = true;
			ShareSDK.initSDK(mActivity);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		// The SDK is stopped only if it was started; clearing the flag lets the next share call
		// initSDK again.
		if (mInited) {
			mInited = false;
			ShareSDK.stopSDK(mActivity);
		}
	}

	@Override
	public void setAppName(int id) {
		mAppNameId = id;
	}

	@Override
	public void setAppIcon(int id) {
		mAppIconId = id;
	}

	@Override
	public void setListener(ShareManager.Listener listener) {
		// Setting null silences results from shares that are still pending, because each posted
		// runnable checks the field when it runs.
		mListener = listener;
	}

}
