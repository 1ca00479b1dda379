/*
 * Combines several payment modules behind one GameCenter. loadFactoryCfg reads Module elements
 * into factory entries, each holding a class name, a carrier mask and a default flag. The first
 * call that needs a pay module builds every entry by reflection, and getPayModule then chooses one
 * for the detected carrier. Payment, product and property calls go to that module, while account
 * calls go to the base class. After a local config loads, a remote copy may be requested: a reply
 * that parses replaces the factory list only while modules are unbuilt, and it is saved to the
 * files directory with the app version stored in preferences.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velmenex.mobile.util.CarrierHelper;
import com.velmenex.mobile.util.ConfigInfoListener;
import com.velmenex.mobile.util.ConfigInfoTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FusionBaseGameCenter extends GameCenterFactory.DefaultGameCenter {
    static final String TAG = "FusionBaseGameCenter";
    /**
     * Name passed to AssetLoader for the local config and used for the copy kept in the app's
     * files directory.
     */
    static final String FUSION_MODULES = "FusionModules.xml";

    private Activity mActivity;
    private SharedPreferences mPreference;
    private ConfigInfoTask mConfigInfoTask;
    private GameCenter.Listener mListener;
    /**
     * Set on every built module, so module events reach mListener with this center as their source
     * even if mListener is set or replaced later.
     */
    private GameCenter.Listener mProxyListener;
    /**
     * Modules built by initPayModules, used to pass on lifecycle calls; it stays empty until the
     * first getPayModule call.
     */
    private Set<GameCenter> mPayModules = new HashSet<GameCenter>();
    private CarrierHelper.Carrier mCarrier = CarrierHelper.Carrier.Unknown;
    /**
     * Keyed by module.getName(), so when two modules share a name only the later one can be
     * chosen, though both still get lifecycle calls.
     */
    private HashMap<String, PayModuleEntry> mPayModuleMap = new HashMap<String, PayModuleEntry>();
    /**
     * Set once modules are built; after that a server reply can no longer replace mFactories.
     */
    private boolean mPayModulesInited = false;
    private List<FactoryEntry> mFactories = new ArrayList<FactoryEntry>();
    /**
     * Source label returned by AssetLoader with the loaded document, or "server"; when it is empty
     * or "test", queryLatestModulesCfg sends no request.
     */
    private String mModulesCfgSource = "";
    private String mModulesCfgURL = "";

    public FusionBaseGameCenter(Activity activity) {
        mActivity = activity;
        mPreference = mActivity.getSharedPreferences("com.velmenex.mobile.fusion", Context.MODE_PRIVATE);
        // An empty value here means queryModulesCfg never starts a request.
        mModulesCfgURL = MetadataHelper.getAppMetaData(mActivity, "FusionModulesCfgURL", "");

        mProxyListener = new GameCenter.Listener() {
            @Override
            public void onEvent(Activity activity, GameCenter gameCenter, int code, int extra, String data) {
                if (mListener != null) {
                    mListener.onEvent(activity, FusionBaseGameCenter.this, code, extra, data);
                }
            }
        };

        // Done in the constructor so carrier masks and the query's "carrier" parameter use the
        // detected carrier rather than Unknown.
        detectCarrier();
    }

    /**
     * The steps run in this order because the query reads mModulesCfgSource, which only the load
     * sets; on a first run the stored version is empty, differs from a value such as "1.2 12", and
     * so the saved copy is removed too.
     */
    public void loadFactoryCfg() {
        // When the version of modules were changed, the cached modules need to be removed in order to
        // load the new modules from assets folder. At the same time, it also needs to check whether
        // a new version of modules exist remotely.
        if (!getLastModulesCfgVersion().equals(getModulesCfgVersion())) {
            removeSavedModulesCfg();
        }
        
        // Load FusionModules.xml firstly from cache and assets to initialize the factories.
        loadFactoryCfg(FUSION_MODULES);
        
        // Query the remote server for a new FusionModules.xml.
        queryLatestModulesCfg();
    }

    /**
     * If AssetLoader returns nothing or no document, the factory list and mModulesCfgSource stay
     * unchanged.
     */
    public void loadFactoryCfg(String cfgName) {
        Pair<String, Document> xmlInfo = AssetLoader.loadXMLDocument(cfgName, mActivity);
        if (xmlInfo != null && xmlInfo.second != null) {
            mModulesCfgSource = xmlInfo.first;
            loadFactoryCfg(xmlInfo.second);
        }
    }

    /**
     * Appends one factory entry per Module element that has a non-empty mask and a non-empty name;
     * other elements are skipped.
     */
    public void loadFactoryCfg(Document doc) {
        NodeList rules = doc.getElementsByTagName("Module");
        // Iterate all the modules.
        if (rules != null && rules.getLength() != 0) {
            for (int i = 0; i < rules.getLength(); i++) {
                Element element = (Element)rules.item(i);
                String mask = element.getAttribute("mask");
                String name = element.getAttribute("name");
                if (!TextUtils.isEmpty(mask) && !TextUtils.isEmpty(name)) {
                    int carrierMask = 0;
                    // Names are split on '|'; for example "X|Y", with X at ordinal 1 and Y at
                    // ordinal 3, gives 2 | 8 = 10. Names fromName maps to Unknown add no bit, so a
                    // mask of only such names gives 0, which getPayModule treats as a fallback
                    // module.
                    String[] carrierNames = mask.split("\\|");
                    for (String carrierName : carrierNames) {
                        CarrierHelper.Carrier carrier = CarrierHelper.fromName(carrierName);
                        if (carrier != CarrierHelper.Carrier.Unknown) {
                            carrierMask |= 1 << carrier.ordinal();
                        }
                    }
                    
                    boolean isDefault = false;
                    String defaultAttr = element.getAttribute("default");
                    // getAttribute returns an empty string for a missing attribute, so an absent
                    // "default" means not default; "yes" or "true" in any letter case means
                    // default.
                    if (defaultAttr.equalsIgnoreCase("yes") || defaultAttr.equalsIgnoreCase("true")) {
                        isDefault = true;
                    }
                    
                    // Entries are not checked for duplicates, so a name listed twice is built
                    // twice.
                    addFactory(carrierMask, isDefault, name);
                }
            }
        }        
    }
    
    /**
     * Appends to mFactories; entries added after initPayModules has run are never built.
     */
    protected void addFactory(int mask, boolean bDefault, String name) {
        FactoryEntry e = new FactoryEntry();
        e.mMask = mask;
        e.mDefault = bDefault;
        e.mName = name;
        mFactories.add(e);
    }

    protected void addFactory(int mask, String name) {
        addFactory(mask, false, name);
    }

    /**
     * Builds one module per factory entry, in list order, through the named class's no-argument
     * constructor; an entry whose class is missing, is not a GameCenterFactory or cannot be
     * instantiated is skipped.
     */
    void initPayModules() {
        if (!mPayModulesInited) {
            // The flag is set before the loop, so a later call never retries entries that failed
            // here.
            mPayModulesInited = true;

            for (FactoryEntry entry : mFactories) {
                String className = entry.mName;
                Class<?> cls = null;
                GameCenterFactory factory = null;

                try {
                    // Loads without running static initializers; these run when newInstance below
                    // creates the object.
                    cls = Class.forName(className, false, FusionBaseGameCenter.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                if (!GameCenterFactory.class.isAssignableFrom(cls)) {
                    Log.w(TAG, "Skipped the module " + className + ": not a GameCenterFactory.");
                    continue;
                }

                try {
                    factory = (GameCenterFactory)cls.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    continue;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    continue;
                }

                GameCenter module = factory.create(mActivity);
                // Module events go through the proxy, so the outer listener sees this center as
                // their source.
                module.setListener(mProxyListener);
                mPayModules.add(module);

                // Fill the pay module map.
                PayModuleEntry payModuleEntry = new PayModuleEntry();
                payModuleEntry.mMask = entry.mMask;
                payModuleEntry.mDefault = entry.mDefault;
                payModuleEntry.mPayModule = module;
                mPayModuleMap.put(module.getName(), payModuleEntry);
            }
        }
    }

    void detectCarrier() {
        mCarrier = CarrierHelper.detectCarrier(mActivity);
    }

    /**
     * Tries three passes over the map: modules whose mask holds the carrier bit and that can
     * purchase, then mask-0 modules that can purchase, then any default module. HashMap order
     * decides between several matches, not config order.
     */
    GameCenter getPayModule() {
        initPayModules();

        GameCenter foundPayModule = null;
        // For example, a carrier at ordinal 2 gives mask 4, which matches an entry with mask 6 but
        // not one with mask 8.
        int mask = 1 << mCarrier.ordinal();
        
        // Looking for a recommended payment module first.
        for (Map.Entry<String, PayModuleEntry> entry : mPayModuleMap.entrySet()) {
            PayModuleEntry payModuleEntry = entry.getValue();
            if (payModuleEntry.mMask != 0 && (payModuleEntry.mMask & mask) != 0) {
                GameCenter payModule = payModuleEntry.mPayModule;
                if (payModule.canMakePurchase()) {
                    foundPayModule = payModule;
                    break;
                }
            }
        }
        
        if (foundPayModule != null) {
            return foundPayModule;
        }
        
        // Now to looking for a fallback payment module.
        for (Map.Entry<String, PayModuleEntry> entry : mPayModuleMap.entrySet()) {
            PayModuleEntry payModuleEntry = entry.getValue();
            // A zero mask means no carrier was recognized for the entry, so it serves as a
            // fallback for any carrier.
            if (payModuleEntry.mMask == 0) {
                GameCenter payModule = payModuleEntry.mPayModule;
                if (payModule.canMakePurchase()) {
                    foundPayModule = payModule;
                    break;
                }
            }
        }
        
        if (foundPayModule != null) {
            return foundPayModule;
        }
        
        // Now to looking for a default payment module for the last.
        for (Map.Entry<String, PayModuleEntry> entry : mPayModuleMap.entrySet()) {
            PayModuleEntry payModuleEntry = entry.getValue();
            // This pass ignores canMakePurchase, so the result may be unable to purchase; it is
            // null when no module is a default.
            if (payModuleEntry.mDefault) {
                GameCenter payModule = payModuleEntry.mPayModule;
                foundPayModule = payModule;
                break;
            }
        }

        return foundPayModule;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getVersionName() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public int getVersionCode() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // Query the latest FusionModules.xml
    public void queryLatestModulesCfg() {
        // For the test
        final String TEST = "test";
        // Sends no request when no config was loaded or the loaded one is labelled "test".
        if (!TextUtils.isEmpty(mModulesCfgSource) && !mModulesCfgSource.equals(TEST)) {
            queryModulesCfg();
        }
    }

    /**
     * Request parameters: package name, version code and name, detected carrier name, and the
     * subscriber id and phone number from CarrierHelper.
     */
    protected void fillModulesCfgParams(Map<String, String> params) {
        params.put("app_name", mActivity.getPackageName());
        params.put("version", String.valueOf(getVersionCode()));
        params.put("version_name", getVersionName());

        params.put("carrier", mCarrier.name());
        params.put("imsi", CarrierHelper.getSubscriberId(mActivity));
        params.put("number", CarrierHelper.getPhoneNumber(mActivity));
    }

    public void queryModulesCfg() {
        Map<String, String> parameter = new HashMap<String, String>();
        fillModulesCfgParams(parameter);
        queryModulesCfg(parameter);
    }

    public void queryModulesCfg(Map<String, String> params) {
        // A non-null task means a request is still pending, so at most one runs at a time; an
        // empty URL starts none.
        if (mConfigInfoTask == null) {
            final String url = mModulesCfgURL;
            if (!TextUtils.isEmpty(url)) {
                mConfigInfoTask = ConfigInfoTask.newInstance();
                mConfigInfoTask.doRequest(mActivity, url, params, new ConfigInfoListener() {
                    @Override
                    public void onGotConfigInfo(String configInfo) {
                        int statusCode = 0;
                        if (mConfigInfoTask != null) {
                            // The status is read before the task reference is cleared below.
                            statusCode = mConfigInfoTask.getStatusCode();
                        }
                        
                        // Cleared so a later onResume can start a new query.
                        mConfigInfoTask = null;
                        
                        // A 404 status drops the cached FusionModules.xml.
                        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            removeSavedModulesCfg();
                        }
                        
                        if (!TextUtils.isEmpty(configInfo)) {
                            Document doc = AssetLoader.getDomElement(configInfo);
                            // Once modules are built the reply is only saved, not applied to the
                            // running modules.
                            if (!mPayModulesInited && doc != null) {
                                // Cleared so the server list replaces the local entries instead of
                                // adding to them.
                                mFactories.clear();
                                loadFactoryCfg(doc);
                                mModulesCfgSource = "server";
                                Log.i(TAG, "Loaded the " + FUSION_MODULES + " from server.");
                            }
                            
                            // Only a reply that parses is kept for the next start.
                            if (doc != null) {
                                saveModulesCfg(configInfo);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The log line is written whether or not a file existed.
     */
    void removeSavedModulesCfg() {
        final File dir = mActivity.getFilesDir();
        if (dir != null) {
            final File file = new File(dir, FUSION_MODULES);
            if (file.exists()) {
                file.delete();
            }
            
            Log.i(TAG, "Removed the cached " + FUSION_MODULES + ": " + file.getAbsolutePath());
        }
    }

    /**
     * Writes the text as UTF-8; on success it records the current app version, so loadFactoryCfg
     * keeps this copy until the version changes.
     */
    void saveModulesCfg(String data) {
        final File dir = mActivity.getFilesDir();
        if (dir != null) {
            final File file = new File(dir, FUSION_MODULES);
            Log.i(TAG, "Saving the " + FUSION_MODULES + " to " + file.getAbsolutePath());
            
            OutputStream os = null;
            boolean saved = false;
            try {
                os = new FileOutputStream(file);
                os.write(data.getBytes("UTF-8"));
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A file that was written only in part is removed, so the next start reads the assets.
            if (saved) {
                setLastModulesCfgVersion();
            } else {
                removeSavedModulesCfg();
            }
        }
    }

    String getModulesCfgVersion() {
        // For example, versionName "1.2" and versionCode 12 give "1.2 12".
        return getVersionName() + " " + getVersionCode();
    }
    
    String getLastModulesCfgVersion() {
        return mPreference == null ? "" : mPreference.getString("LastModulesCfgVersion", "");
    }

    void setLastModulesCfgVersion() {
        setLastModulesCfgVersion(getModulesCfgVersion());
    }

    /**
     * Writes only when the value changes; apply saves in the background on API 9 and above, and
     * commit is used on older levels.
     */
    void setLastModulesCfgVersion(String version) {
        // Save the new version
        if (mPreference != null && !getLastModulesCfgVersion().equals(version)) {
            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString("LastModulesCfgVersion", version);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

    @Override
    public boolean isAvailabe() {
        return true;
    }

    @Override
    public String getName() {
        return "FusionBase";
    }

    @Override
    public int getFeatures() {
        // Combines the base features with those of the chosen pay module, if there is one.
        int features = super.getFeatures();
        GameCenter payModule = getPayModule();
        if (payModule != null) {
            features |= payModule.getFeatures();
        }

        return features;
    }

    @Override
    public boolean isLoggedIn() {
        return super.isLoggedIn();
    }

    @Override
    public boolean login() {
        // The result is discarded: the call only makes sure modules are built, with their
        // listeners set, before the base class handles the account call; logout, switchAccount and
        // the user getters do the same.
        getPayModule();
        return super.login();
    }

    @Override
    public boolean logout() {
        getPayModule();
        return super.logout();
    }

    @Override
    public boolean switchAccount() {
        getPayModule();
        return super.switchAccount();
    }

    @Override
    public String getSessionId() {
        return super.getSessionId();
    }

    @Override
    public String getAuthToken() {
        getPayModule();
        return super.getAuthToken();
    }

    @Override
    public String getUserName() {
        getPayModule();
        return super.getUserName();
    }

    @Override
    public String getUserId() {
        getPayModule();
        return super.getUserId();
    }

    @Override
    public String getUserTag() {
        return super.getUserTag();
    }

    @Override
    public boolean show(String what) {
        return super.show(what);
    }

    @Override
    public boolean hide(String what) {
        return super.hide(what);
    }

    @Override
    public void setListener(GameCenter.Listener listener) {
        // Only stored; modules report through mProxyListener, so the listener can be replaced at
        // any time.
        mListener = listener;
    }

    @Override
    public String generateOrderId() {
        return super.generateOrderId();
    }

    @Override
    public boolean recharge(GameCenter.RechargeArgs rechargeArgs) {
        return super.recharge(rechargeArgs);
    }

    @Override
    public boolean canMakePurchase() {
        GameCenter payModule = getPayModule();
        // False when no module was chosen.
        return payModule != null && payModule.canMakePurchase();
    }

    @Override
    public List<GameCenter.Product> getProducts() {
        GameCenter payModule = getPayModule();
        // An empty list when no module was chosen.
        return payModule == null ? new ArrayList<GameCenter.Product>() : payModule.getProducts();
    }

    @Override
    public boolean purchase(GameCenter.Payment payment) {
        GameCenter payModule = getPayModule();
        return payModule != null && payModule.purchase(payment);
    }

    @Override
    public boolean setProperty(String key, String value) {
        // The base class gets the property first, then the chosen module; the result is true if
        // either accepts it.
        boolean accepted = super.setProperty(key, value);

        GameCenter payModule = getPayModule();
        if (payModule != null) {
            accepted |= payModule.setProperty(key, value);
        }

        return accepted;
    }

    @Override
    public String getProperty(String key) {
        String ret = null;
        GameCenter payModule = getPayModule();
        if (payModule != null) {
            // The module's value takes precedence; the base class is asked only when the module
            // returns null.
            ret = payModule.getProperty(key);
        }

        if (ret == null) {
            ret = super.getProperty(key);
        }

        return ret;
    }

    @Override
    public boolean hasProperty(String key) {
        boolean found = super.hasProperty(key);
        GameCenter payModule = getPayModule();
        if (payModule != null) {
            // True if either the base class or the chosen module has the key.
            found |= payModule.hasProperty(key);
        }

        return found;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reaches only modules already built; before the first getPayModule call the set is empty.
        for (GameCenter module : mPayModules) {
            module.onStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (GameCenter module : mPayModules) {
            module.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (GameCenter module : mPayModules) {
            module.onResume();
        }
        
        // Retries the remote query on each resume while modules are unbuilt; queryModulesCfg skips
        // the request when one is already pending.
        if (!mPayModulesInited) {
            queryLatestModulesCfg();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (GameCenter module : mPayModules) {
            module.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mConfigInfoTask != null) {
            // Cancels a pending config request.
            mConfigInfoTask.doCancel();
            mConfigInfoTask = null;
        }
        
        for (GameCenter module : mPayModules) {
            module.onDestroy();
        }
    }

    /**
     * Parsed config entry: mMask holds one bit per carrier ordinal, and 0 marks a fallback entry.
     */
    static class FactoryEntry {
        public int mMask = 0;
        public String mName;
        public boolean mDefault = false;
    }
    
    /**
     * Built module together with the mask and default flag of the entry that produced it.
     */
    static class PayModuleEntry {
        public int mMask = 0;
        public GameCenter mPayModule;
        public boolean mDefault = false;
    }
}
