/*
 * Connects the game to the EgamePay payment SDK as a purchase-only game center, where the login,
 * account and show/hide methods only trigger setup and return false or empty values. Construction
 * reads a channel id from an asset file and runs initPlatform, which reads the order URL from app
 * metadata, initializes EgamePay, loads the bundled product XML and calls queryProducts. purchase
 * looks up the product's price, packs the purchase details as Base64 JSON, and then calls buy.
 * When an order URL is configured, it first posts an order through OrderInfoTask, and that task's
 * callback, onGotOrderInfo, continues to buy. The listener receives each outcome as an onPay code
 * of 0, 1 or -1, followed by onLeave.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.velmenex.mobile.ui.ProgressHUD;
import com.velmenex.mobile.ui.ProgressUtil;
import com.velmenex.mobile.util.Base64Helper;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;
import com.velmenex.mobile.util.OrderInfoTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CTGameCenter extends BaseGameCenter implements OrderInfoListener {
    final static String TAG = "CTGameCenter";

    private static final String CHANNEL_FILE = "egame_channel.txt";

    /**
     * Captured at construction so that initPlatform can refuse to run on any other thread.
     */
    private Thread               mMainThread      = Thread.currentThread();
    /**
     * Guards against a second SDK init, and is the value canMakePurchase reports.
     */
    private boolean              mPlatformInited  = false;
    /**
     * Set together with mPlatformInited; purchase returns false while it is unset.
     */
    private boolean              mInited          = false;

    private Listener             mListener;
    /**
     * Stays empty unless the channel asset has content; it is exposed as the "Channel" property
     * and sent as channel_id with server orders.
     */
    private String               mChannel         = "";
    /**
     * When empty, purchase skips the server order step and calls buy directly.
     */
    private String               mOrderURL        = "";

    /**
     * Replaced wholesale by load and onProductCfg, and read by getProducts and purchase.
     */
    private ArrayList<ProductConfig> mProducts   = new ArrayList<ProductConfig>();

    /**
     * Kept so the progress dialog's cancel listener can cancel the running request; onGotOrderInfo
     * clears it.
     */
    private OrderInfoTask        mOrderInfoTask;
    private ProgressHUD          mProgressHUD;
    	
    private MainActivity         mActivity;

		
    public CTGameCenter(Activity activity) {
    	super(activity);

    	// The host activity must be a MainActivity, or this cast throws ClassCastException.
    	mActivity = (MainActivity) activity;

    	String channel = loadChannelId(mActivity);

    	if (!TextUtils.isEmpty(channel)) {
            mChannel = channel;
    	}

    	initPlatform();
    }

    @Override
    public boolean isAvailabe() {
        return true;	
    }
    
    @Override
	public String getName() {
		return "ChinaTelcomSMS";
	}

	@Override
	public int getFeatures() {
		return 16;
	}

    /**
     * Calls after the first do nothing, so every public entry point can call it freely.
     */
    void initPlatform() {
    	// only initializes on the thread that created this instance
    	if (Thread.currentThread() != mMainThread) {
    		return;
    	}
    	
        if (!mPlatformInited) {
        	// Both flags are set before the SDK calls, so if a later step throws, later calls do
        	// not retry.
        	mPlatformInited = true;
        	mInited = true;

        	mOrderURL = mActivity.getAppMetaData("CTOrderURL", "");
        	
            EgamePay.init(mActivity);

            this.setupProductCfgURL("CTCfgURL");

            load("CTProductCfg.xml", mActivity);

            this.queryProducts();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public boolean login() {
        Log.i(TAG, "login()");
        
        initPlatform();

    	return false;
    }
    
    @Override
    public boolean logout() {
        Log.i(TAG, "logout()");
        
        initPlatform();
       
        return false;
    }

    @Override
    public boolean switchAccount() {
    	Log.i(TAG, "switchAccount()");

    	// Always returns false, because login always does.
    	logout();
    	
    	return login();
	}

	@Override
    public String getSessionId() {
    	initPlatform();
        return "";
    }

    @Override
    public String getAuthToken() {
    	initPlatform();
        return "";
    }

    /* (non-Javadoc)
	 * @see com.velmenex.mobile.GameCenter#getUserName()
	 */
    @Override
	public String getUserName() {
    	initPlatform();
		return "";
	}

	/* (non-Javadoc)
	 * @see com.velmenex.mobile.GameCenter#getUserId()
	 */
    @Override
	public String getUserId() {
    	initPlatform();
		return "";
	}

	/* (non-Javadoc)
	 * @see com.velmenex.mobile.GameCenter#getUserTag()
	 */
    @Override
	public String getUserTag() {
		return "CT";
	}

	@Override
    public boolean show(String what) {
        initPlatform();

        return false;
    }

    @Override
    public boolean hide(String what) {
    	initPlatform();
        return false;
    }

	@Override
	public void setListener(GameCenter.Listener listener) {
		mListener = listener;
	}

	@Override
	public String generateOrderId() {
		// A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
		// 123e4567e89b12d3a456426614174000.
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public boolean recharge(GameCenter.RechargeArgs args) {
		initPlatform();
		
		return false;
	}

	@Override
	public int getPurchaseFeatures() {
		return 6;
	}

	@Override
	public boolean canMakePurchase() {
        return mPlatformInited;
	}

	@Override
	public List<Product> getProducts() {
		ArrayList<Product> products = new ArrayList<Product>();

		for (ProductConfig pc : mProducts) {
			Product p = new Product();
			p.identifier = pc.id;
			p.price = pc.price;
			p.description = pc.description;
			// The amount is carried as its decimal string; for example, 60 becomes "60".
			p.detail = String.valueOf(pc.amount);
			p.currency = pc.currency;
			p.source = getName();
			p.features = getPurchaseFeatures();
			p.priority = pc.priority;
			p.ext1 = pc.ext1;
			p.ext2 = pc.ext2;
			products.add(p);
		}

		return products;
	}

	@Override
	public boolean purchase(Payment data) {
		// A null payment or identifier returns false before any platform setup.
		if (data == null || data.identifier == null)
			return false;

		initPlatform();

        if (!mInited) {
			return false;
		}

		String itemName = "";
		float price = 0;

		// The first product with a matching id wins; an unknown id leaves price at 0, so the check
		// below returns false.
		for (ProductConfig pc : mProducts) {
			if (pc.id.equals(data.identifier)) {
				price = pc.price;
				itemName = pc.description;
				break;
			}
		}

		// This also rejects products configured with a zero or negative price.
		if (price <= 0)
			return false;

		String orderId = generateOrderId();

    	Log.i(TAG, "purchase: " + data.identifier + " " + orderId);

    	// base64 encoded extra data
    	String extra = "";
    	
    	// A JSONException leaves extra empty and the purchase still proceeds.
    	JSONObject json = new JSONObject();
    	try {
			json.put("id", data.identifier);
			json.put("uid", data.userId);
			json.put("zid", data.zoneId);
			if (!TextUtils.isEmpty(data.description))
	    	    json.put("desc", data.description);
			// For example, {"id":"gold1","uid":"u1","zid":"z1"} is passed through Base64Helper's
			// URL encoding and sent as the order's data field.
			extra = Base64Helper.base64URLEncode(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		// The cast truncates any fraction, so a price of 6.99 is sent as "6".
		String amt = String.valueOf((int) price);
    	
        if (!TextUtils.isEmpty(mOrderURL)) {
        	order(orderId, data.identifier, amt, itemName, extra, data);
        }
        else {
		   buy(amt, itemName, orderId);
        }

		// True means the payment flow started, not that it succeeded; the result arrives later
		// through the listener.
		return true;
	}

	@Override
	public String getProperty(String key) {
		// Only "Channel" is answered here; every other key goes to the base class.
		return key.equals("Channel") ? mChannel : super.getProperty(key);
	}

	@Override
	public boolean hasProperty(String key) {
		return key.equals("Channel") || super.hasProperty(key);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
    	// Re-queries the product list each time the activity resumes.
    	this.queryProducts();
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

    /**
     * On success, replaces the product list and records the config's source; a null config keeps
     * the current list and returns false.
     */
    private boolean load(String file, Context context) {
        ProductCfg cfg = this.loadProductCfg(file, context);

		if (cfg != null) {
			mProducts = cfg.mProducts;
			this.setProductCfgSource(cfg.mSource);
			return true;
		}
   
		return false;
	}

	@Override
	protected void onProductCfg(ProductCfg cfg) {
		if (cfg != null) {
			// A null config leaves the current list untouched.
			mProducts = cfg.mProducts;
		}
	}

    /**
     * Returns an empty string when the asset cannot be opened, and joins lines with no separator,
     * so a multi-line file becomes a single string.
     */
    public static String getResFileContent(String name, Context context) {

        InputStream is = AssetLoader.readFromAsset(name, context);
        if (is == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while (reader.ready()) {
                String line = reader.readLine();
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // a read error yields null rather than partial content
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder.toString().trim();
    }


    /**
     * A null result from a read error is handled by the constructor's isEmpty check, which keeps
     * mChannel as "".
     */
    public static String loadChannelId(Context context) {
        return getResFileContent(CHANNEL_FILE, context);
    }

	/**
	 * Falls back to the fixed default string when there is no WifiManager or connection info.
	 * Otherwise, each byte is formatted as three digits, low byte first; for example, 0x0100A8C0
	 * yields "192168000001".
	 */
	private String getIpAddress() {
		String ret = "010203040506";

		WifiManager manager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		if (manager == null) {
			return ret;
		}

		WifiInfo wifiinfo = manager.getConnectionInfo();
		if (wifiinfo == null) {
			return ret;
		}

		int ip=wifiinfo.getIpAddress();
		int ipLow0= ip & 0x000000FF;
		int ipHigh0=(ip >> 8) & 0x000000FF;
		int ipLow1=(ip >> 16)& 0x000000FF;
		int ipHigh1=(ip >> 24)& 0x000000FF;

		ret = String.format(Locale.US, "%03d%03d%03d%03d", ipLow0,ipHigh0,ipLow1,ipHigh1);
		return ret ;
	}
   
	/**
	 * Shows a progress dialog whose cancel action cancels the request, then posts the order fields
	 * to mOrderURL with this object as the listener, so the reply arrives in onGotOrderInfo.
	 */
	protected void order(String orderId, String paycode, String price, String desc, String extra,
	                    GameCenter.Payment data) {
		Log.i(TAG, String.format("OrderId: %s", orderId));
		this.mOrderInfoTask = OrderInfoTask.newInstance();
		this.mProgressHUD = ProgressUtil.show(mActivity, com.velmenex.mobile.ctsms.base.R.string.ct_ordering, false, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mOrderInfoTask != null) {
					mOrderInfoTask.doCancel();
				}
			}
		});
		Date nowTime = new Date();
		// Produces a 14-digit local timestamp running from year to seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		String orderTime = dateFormat.format(nowTime);
		// Requires the application to declare a label resource.
		String name = mActivity.getText(mActivity.getApplicationInfo().labelRes).toString();

		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", data.identifier);
		params.put("order_id", orderId);
		params.put("service_id", paycode);
		params.put("price", price);
		params.put("desc", desc);
		params.put("user_id", data.userId);
		// Colons are stripped so the MAC is sent as plain hex digits.
		params.put("macaddr", mActivity.getMacAddress().replace(":", ""));
		params.put("ipaddr", getIpAddress());
		params.put("channel_id", mChannel);
		params.put("imei", mActivity.getPhoneDeviceId());
		params.put("order_time", orderTime);
		params.put("app_name", name);
		params.put("app_version", mActivity.getVersionName());
		params.put("data", extra);
		mOrderInfoTask.doRequest(mActivity, mOrderURL, params, data, this);
	}

	@Override
	public void onGotOrderInfo(OrderInfo orderInfo) {
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
		}
		this.mProgressHUD = null;
		this.mOrderInfoTask = null;

		if (orderInfo == null) {
	            if (mListener != null) {
	                mListener.onPay(mActivity, this, 1);
	            }
	            if (mListener != null) {
	                mListener.onLeave(mActivity, this);
	            }
			Toast.makeText(mActivity, com.velmenex.mobile.ctsms.base.R.string.ct_order_error, Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = orderInfo.getParams();
			String price = params.get("price");
			String desc = params.get("desc");
			String orderId = params.get("order_id");
			buy(price, desc, orderId);
		}
	}
    
	/**
	 * The order id travels to EgamePay as cpParams. Each SDK callback reports onPay with 0 for
	 * success, 1 for failure or -1 for cancel, and then onLeave.
	 */
	void buy(String price, String desc, String orderId) {
		Log.i(TAG, "Buy: " + orderId + " " + price);
       
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("toolsPrice", price);
        params.put("cpParams",     orderId);
        params.put("toolsDesc", desc);
        
        EgamePay.pay(mActivity, params, new EgamePayListener() {

            @Override
            public void paySuccess(Map<String, String> params) {
                if (mListener != null) {
                    mListener.onPay(mActivity, CTGameCenter.this, 0);
                }
                if (mListener != null) {
                    mListener.onLeave(mActivity, CTGameCenter.this);
                }
            }

            @Override
            public void payFailed(Map<String, String> params, int errorInt) {
        	   Log.i(TAG, "onPayFailed: "+ errorInt);
                if (mListener != null) {
                    mListener.onPay(mActivity, CTGameCenter.this, 1);
                }
                if (mListener != null) {
                    mListener.onLeave(mActivity, CTGameCenter.this);
                }
            }
            
            @Override
            public void payCancel(Map<String, String> params) {
                if (mListener != null) {
                    mListener.onPay(mActivity, CTGameCenter.this, -1);
                }
                if(mListener != null) {
                    mListener.onLeave(mActivity, CTGameCenter.this);
                }
            }
        });
    }
}
