/*
 * Keeps the app's subscription and trial records in a properties file in the app directory, stored
 * in encrypted form, through a single shared instance. Server JSON is parsed into Subscription
 * objects and compared with the decrypted local set. When they differ, the whole set is written
 * back as one JSON array. That array is cut into 200-character pieces, each RSA-encrypted with its
 * own Android Keystore key pair and stored under numbered property keys. Reads reverse this by
 * decrypting the keys in index order, joining the pieces and parsing the result into a map keyed
 * by product id, which every expiry check and deletion uses.
 */
package com.quanetix.android.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.Logr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Properties entries of this object are the encrypted pieces themselves, named PROP_NAME
 * followed by a zero-based index; load and store move them to and from the file.
 */
public class Trials extends Properties {
    /**
     * Shared instance; getInstance replaces it whenever the backing file no longer exists.
     */
    private static Trials instance;
    public static final String TAG = "ub-bi3";
    public static final String TRIALMESSAGE_IAA_PARCEL_NAME = "trial_message_iaa";

    /**
     * A SYNC value on any server subscription makes processTrialInfoFromGIAPS return true.
     */
    public enum DRMAction {
        NONE, CLEAR, SYNC
    }

    /**
     * isExpired always treats TRIAL_CANCELLED and EXPIRED as expired, and compares dates only for
     * TRIAL.
     */
    public enum SubStatus {
        LIVE, TRIAL, TRIAL_CANCELLED, EXPIRED
    }

    /**
     * Appended straight onto UBActivity.getAppDir with no separator added.
     */
    private static final String FILE_NAME = "kpro";
    /**
     * Piece keys run PROP_NAME0, PROP_NAME1 and so on, in the order the pieces must be joined back
     * together.
     */
    private static final String PROP_NAME = "kpprop";
    /**
     * Name of both the KeyStore type and the provider; the store must be loaded before any alias
     * call.
     */
    private static final String KS_NAME = "AndroidKeyStore";
    private static final String CERT_NAME = "CN=SampleApp, O=Sample Org";
    /**
     * Prefix of each key alias; getAliasName adds the package suffix and piece index.
     */
    private static final String ALIAS_NAME = "ubal";

    /**
     * Stays null if the keystore failed to load; the encrypt and decrypt paths then fail inside
     * their own catch blocks.
     */
    private KeyStore ks = null;
    /**
     * Last dot-separated part of the package name, which keeps alias names specific to the app
     * package.
     */
    private String aliasNameSuffix;

    private Trials(Context context) {
        String fileName = UBActivity.getAppDir(context) + FILE_NAME;
        File file = new File(fileName);

        try {
            // An existing file is loaded as it is; a missing one is created empty by save, so
            // later kFileExists checks pass.
            if (file.exists()) {
                InputStream inStream = new DataInputStream(new FileInputStream(fileName));
                this.load(inStream);
                inStream.close();
            }
            else {
                this.save(context);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // With the Android Keystore, load(null) is the required initialisation step before
            // aliases or keys can be read.
            ks = KeyStore.getInstance(KS_NAME);
            ks.load(null);
        }
        catch (KeyStoreException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        }
        catch (NoSuchAlgorithmException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        }
        catch (CertificateException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        }
        catch (IOException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        }

        String pkg = context.getPackageName();
        // For a package "a.b.app" the suffix is "app"; with no dot, lastIndexOf gives -1 and
        // substring(0) keeps the whole name.
        int i = pkg.lastIndexOf('.');
        this.aliasNameSuffix = pkg.substring(i+1);
    }

    public static Trials getInstance(Context context) {
        // A deleted file drops the cached instance, so the next instance starts from an empty
        // store instead of in-memory entries that no longer have a file.
        if (!kFileExists(context)) {
            instance = null;
        }
        if (instance == null) {
            instance = new Trials(context);
        }
        return instance;
    }

    private static boolean kFileExists(Context context) {
        String prefix = UBActivity.getAppDir(context);
        File file = new File(prefix +  FILE_NAME);
        return file.exists();
    }

    private static boolean kFileIsEmpty(Context context) {
        String prefix = UBActivity.getAppDir(context);
        File file = new File(prefix +  FILE_NAME);
        // Only a zero-byte file counts; a file written by save always holds at least the date
        // comment line that Properties.store writes.
        if (file.exists() && file.length() == 0) {
            return true;
        }
        return false;
    }

    public String getMessageIfExpired(final UBActivity ubActivity) {
        // getIsAnyTrialExpired reads this instance's in-memory entries, while the two file checks
        // look at disk. On any hit the caller gets the localized message with a trailing space;
        // otherwise it gets an empty string.
        if (getIsAnyTrialExpired() || !kFileExists(ubActivity) || kFileIsEmpty(ubActivity)) {
            String trialExpiredMessage = ubActivity.getString(R.string.query_purchase_fail_reason_6)+" ";
            return trialExpiredMessage;
        }
        return "";
    }

    public  boolean processTrialInfoFromGIAPS(UBActivity activity, String jstring) {
        // Returns true when any server subscription asks for SYNC, or when the server and local
        // sets differ in product ids, status or DRM action. The store is rewritten only when the
        // fuller toString comparison finds a difference.
        boolean forceSync = false;
        Trials trials = this;

        Message jhbtMessage = new Message();

        //subscriptions from the server, keyed by prodId
        HashMap<String, Subscription> serverSubsMap = new HashMap<String, Subscription>();
        //prodIds list, for TrialObj lookup table
        ArrayList<String> allProdIds = new ArrayList<>();
        ArrayList<String> allInvIds = new ArrayList<>();

        try {
            JSONObject jroot = new JSONObject(jstring);
            JSONArray subArray = jroot.optJSONArray("subscriptions");
            if (subArray != null) {
                int len = subArray.length();
                // The local map is read before anything is rewritten, so every comparison below is
                // made against the previously stored state.
                HashMap<String, Subscription> subMap = trials.getCurrentTBs();
                for (int i=0; i<len; i++) {
                    JSONObject subObj = subArray.getJSONObject(i);
                    // Each array element must be an object; a JSONException here stops the loop,
                    // and the method returns whatever forceSync has become without storing
                    // anything.
                    Subscription s = new Subscription(subObj);

                    SubStatus subStatus = s.getSubStatus();
                    DRMAction drmAction = s.getDrmAction();

                    String logStr = "processGIAPSJSON(), adding sub to encrypt: " + s.getProdId() + ", exp: " + s.getExpDate() + ", " + subStatus.toString();
                    Logr.i(TAG, logStr);

                    if (drmAction == DRMAction.SYNC) {
                        logStr = "drmAction: " + drmAction.name() + ", forcing sync";
                        Logr.i(TAG, logStr);
                        forceSync = true;
                    }

                    //populate hashmap to compare with stored list
                    serverSubsMap.put(s.getProdId(), s);
                    allProdIds.add(s.getProdId());
                }

                //firebase event
                logFirebaseEvent(activity, serverSubsMap, subMap);
                boolean forceSyncComp = compareLocalWithServer(serverSubsMap, subMap);
                //logr
                if (forceSyncComp) {
                    String logStr = "processGIAPSJSON(), serverProdIds are different from what's stored locally, forcing sync";
                    Logr.i(TAG, logStr);
                    forceSync = true;
                }

                //checking the properties-stored subs data with a deeper analysis
                if (compareLocalWithServerPlus(serverSubsMap, subMap)) {
                    String logStr = "processGIAPSJSON(), compareLocalWithServerPlus found subs were different";
                    Logr.i(TAG, logStr);
                    encryptAllSubs(activity, serverSubsMap);
                }
            }

            //sync flag on the message
            if (forceSync) {
                jhbtMessage.arg1 = 1;
            }
            else {
                jhbtMessage.arg1 = 0;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String logStr = "JSONException: "+e.getMessage();
            Logr.i(TAG, logStr);
        } finally {
            String logStr = "Trials.processGIAPSJSON(), finishing, sync: "+forceSync+", expInvIds: "+allInvIds.size();
            Logr.i(TAG, logStr);
        }

        return forceSync;
    }

    private static void callPurchaseServiceTest(final Handler customPostThreadHandler) {
        // Posts a canned JSON string from TrialsTesting, chosen by CUR_JSON, as the message obj on
        // a new thread. A null handler means nothing is posted.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String jstring = TrialsTesting.fakeJSONs[TrialsTesting.CUR_JSON];
                Message m = new Message();
                m.obj = jstring;
                if (customPostThreadHandler != null) {
                    customPostThreadHandler.sendMessage(m);
                }
            }
        });
        t.start();
    }

    /**
     * checks prodIds of serverSubList against log of stored subs
     * if any differences or missing stored sub is found, exit early and return true
     * means may need to sync
     */
    private boolean compareLocalWithServer(HashMap<String, Subscription> serverSubsMap, HashMap<String, Subscription> subMap) {
        // Returns on the first product id that is missing locally. Once the loop passes, every
        // server id exists locally, so a larger local map means the local side holds extra ids:
        // server {A} against local {A, B} gives true.
        for (String prodId : serverSubsMap.keySet()) {
            if (!subMap.containsKey(prodId)) {
                return true;
            }
            Subscription localSub = subMap.get(prodId);
            Subscription serverSub = serverSubsMap.get(prodId);

            // Only status and DRM action are compared here; a changed date alone does not count.
            if (!localSub.getSubStatus().equals(serverSub.getSubStatus()) ||
                    !localSub.getDrmAction().equals(serverSub.getDrmAction())) {
                return true;
            }
        }

        return ((subMap.size() > serverSubsMap.size()) ? true : false);
}

    private boolean compareLocalWithServerPlus(HashMap<String, Subscription> serverSubsMap, HashMap<String, Subscription> subMap) {
        // Same shape as compareLocalWithServer, but it compares the full toString text, so a
        // difference in any field that toString includes counts.
        for (String prodId : serverSubsMap.keySet()) {
            if (!subMap.containsKey(prodId)) {
                return true;
            }
            Subscription localSub = subMap.get(prodId);
            Subscription serverSub = serverSubsMap.get(prodId);
            String localSubJ = localSub.toString();
            String servcerSubJ = serverSub.toString();

            if (!localSubJ.equals(servcerSubJ)) {
                return true;
            }
        }

        return ((subMap.size() > serverSubsMap.size()) ? true : false);
    }

    public boolean getIsAnyTrialExpired() {
        HashMap<String, Subscription> allTrials = getCurrentTBs();

        for (String k : allTrials.keySet()) {
            Subscription tb = allTrials.get(k);
            // The name test matches both TRIAL and TRIAL_CANCELLED. TRIAL_CANCELLED is always
            // expired, while TRIAL depends on its date. An empty store returns false.
            boolean isTrial = tb.getSubStatus().name().toLowerCase().startsWith("trial");

            if (isTrial && isExpired(tb, true)) {
                    Logr.i(TAG, "getIsAnyTrialExpired(), tb is expired: " + tb.toString());
                    return true;
            }
            Logr.i(TAG, "getIsAnyTrialExpired(), isTrial: "+isTrial+", tb is not expired or is not a trial: " + tb.toString());
        }

        return false;
    }

    public boolean getAreAllTBsExpired() {
        HashMap<String, Subscription> allTrials = getCurrentTBs();

        // No stored subscriptions is reported as not all expired, so an empty store gives false
        // here.
        if (allTrials.keySet().size() == 0) {
            Logr.i(TAG, "getAreAllTBsExpired(), no trial objects");
            return false;
        }
        for (String k : allTrials.keySet()) {
            Subscription tb = allTrials.get(k);

            //any tb that is not expired returns false
            if (!isExpired(tb, true)) {
                Logr.i(TAG, "getAreAllTBsExpired(), tb is not expired: " + tb.toString());
                return false;
            }
            Logr.i(TAG, "getAreAllTBsExpired(), tb is expired: " + tb.toString());
        }
        return true;
    }

    private boolean isExpired(Subscription sub, boolean isCheckIfTrial) {
        SubStatus subStatus = sub.getSubStatus();
        // Cancelled trials and expired entries count as expired in both modes, before any date is
        // looked at.
        if (subStatus == SubStatus.TRIAL_CANCELLED || subStatus == SubStatus.EXPIRED) {
            return true;
        }

        // With the flag false, LIVE and TRIAL are never expired whatever their date. With it true,
        // only TRIAL is checked against the clock.
        if (isCheckIfTrial) {
            //not a trial
            if (subStatus != SubStatus.TRIAL) {
                return false;
            }

            String expStr = sub.getExpDate();
            Date expDate = strToDate(expStr);
            Date dateNow = Calendar.getInstance().getTime();

            // Expired only once the current time is strictly after the parsed expiry, which
            // strToDate builds in the default time zone.
            return dateNow.after(expDate);
        }
        else {
            return false;
        }
    }

    /**
     * deletes the local categories of every expired sub, then re-encrypts the subs
     * @param allExpiredInvIds   if null, don't populate
     * @return true if any categories deleted
     */
    public boolean deleteSubsIfExpired(Context context, HashMap<String, Subscription> subMap, ArrayList<String> allExpiredInvIds) {
        // A null map means the stored set is read. Whether or not anything expired, the given map
        // is re-encrypted and saved in full, expired entries included.
        if (subMap == null) {
            subMap = getCurrentTBs();
        }

        ArrayList<Subscription> newSubList = new ArrayList<>();

        boolean performedDelete = false;
        for (String prodId : subMap.keySet()) {
            Subscription sub = subMap.get(prodId);

            if (!isExpired(sub, true)) {
                Logr.i(TAG, "deleteSubsIfExpired(), tb is not expired: "+sub.toString());
            }
            else {
                Logr.i(TAG, "deleteSubsIfExpired(), tb is expired: "+sub.toString());
                // Categories are deleted for every expired entry, and the inventory id is
                // collected only when the caller supplied a list.
                if (deleteAllCatCodesInJSONArray(context, sub)) {
                    performedDelete = true;
                }
                if (allExpiredInvIds != null) allExpiredInvIds.add(sub.getInvId());
            }

            newSubList.add(sub);
        }
        encryptAllSubs(context, subMap);
        return performedDelete;
    }

    private boolean deleteAllCatCodesInJSONArray(Context context, Subscription sub) {
        boolean performedDelete = false;
        // Every category code is tried, even after one deletion fails; the result is true if any
        // single deletion reported success.
        for (Integer catCode : sub.getCatCodes()) {
            if (CategoriesDB.getCategoriesDB(context).deleteCatDB(context, catCode)) {
                performedDelete = true;
            }
        }
        return performedDelete;
    }

    /**
     * returns actual subscription objects from properties file, keyed by prodId
     */
    private HashMap<String, Subscription> getCurrentTBs() {
        //subMap used in this method
        HashMap<String, Subscription> subMap = new HashMap<>();

        // The property count is used only as a number of pieces. Keys PROP_NAME0 to PROP_NAMEn-1
        // are read in index order, because the decrypted pieces must be joined in the same order
        // they were split.
        String jsonStr = "";
        ArrayList<String> encryptedJsons = new ArrayList<>();

        int subCounter = 0;
        Enumeration<?> e = this.propertyNames();
        while (e.hasMoreElements()) {
            String key = PROP_NAME + subCounter;
            String strToEncrypt = this.getProperty(key);

            encryptedJsons.add(strToEncrypt);
            subCounter++;
            e.nextElement();  //internal ticker for propertyNames()
        }

        //decrypt
        if (encryptedJsons.size() > 0) {
            // A decryption failure yields a partial or empty string, so the parse below may throw.
            // The exception is logged, and the map returned holds only the entries added before
            // it.
            jsonStr = decryptString(encryptedJsons);
            Logr.i(TAG, "getCurrentTBs(), decryptedStr: "+jsonStr);
            if (jsonStr != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsub = jsonArray.getJSONObject(i);
                        Subscription s = new Subscription(jsub);
                        // Duplicate product ids overwrite one another, so the last one in the
                        // array wins.
                        subMap.put(s.getProdId(), s);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return subMap;
    }

    public void getExpiredSubs(ArrayList<String> expiredSubs, ArrayList<String> expiredUBCodes) {
        //TODO this isn't check trial validation
        HashMap<String, Subscription> subMap = getCurrentTBs();
        for (String prodId : subMap.keySet()) {
            Subscription sub = subMap.get(prodId);

            // With the flag false, only TRIAL_CANCELLED and EXPIRED statuses match, and the break
            // adds at most one entry to each list.
            if (isExpired(sub, false)) {
                expiredSubs.add(sub.getProdId());
                expiredUBCodes.add(sub.getInvId());
                break;
            }
        }
    }

    private void encryptAllSubs(Context context, HashMap<String, Subscription> subMap) {
        String strToEncrypt = "";
        // Builds the array by joining each toString with commas and then cutting the trailing
        // comma. getCurrentTBs parses this text back, so toString must produce a JSON object. A
        // null or empty map gives "", which clears all stored pieces.
        if (subMap != null && subMap.size() > 0) {
            String json = "[";
            for (String prodId : subMap.keySet()) {
                Subscription s = subMap.get(prodId);
                json += s.toString() + ",";
            }
            json = json.substring(0, json.length() - 1);
            json += "]";
            strToEncrypt = json;
        }

        encryptAllSubs(context, strToEncrypt);
    }

    /**
     * JSONArray version of encryptAllSubs
     */
    private void encryptAllSubs(Context context, JSONArray jsonArray) {
        encryptAllSubs(context, jsonArray.toString());
    }

    private void encryptAllSubs(Context context, String strToEncrypt) {
        // Encryption runs before the old entries are removed. A failure partway through therefore
        // still replaces the store, but with only the pieces that were produced.
        ArrayList<String> strAfterEncrypting = encryptString(context, strToEncrypt);

        Logr.i(TAG, "encryptAllSubs(). strToEncrypt: "+strToEncrypt);

        //clear out old properties strings, this is repopulated with current trials
        ArrayList<String> prevKeyNameList = new ArrayList<>();
        // All names are copied into a list first, so the properties are not changed while they are
        // being enumerated.
        Enumeration<?> e = this.propertyNames();
        while (e.hasMoreElements()) {
            //prepare for adding new ones
            prevKeyNameList.add(e.nextElement() + "");
        }
        for (String k : prevKeyNameList) {
            this.remove(k);
        }

        int subKeyCounter = 0;
        for (String encryptedStr : strAfterEncrypting) {
            String key = PROP_NAME + subKeyCounter;
            this.setProperty(key, encryptedStr);
            subKeyCounter++;
        }

        // The file is rewritten on every call, even when no pieces were produced.
        this.save(context);
    }

    private ArrayList<String> encryptString(Context context, String input) {
        ArrayList<String> allEncryptedStrings = new ArrayList<>();
        // Every alias in the app's keystore is deleted first, including any not made by this
        // class, so each piece index gets a fresh key pair.
        if (input != null && !input.isEmpty()) {
            try {
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    ks.deleteEntry(aliases.nextElement());
                }

                //break into pieces of max 200 chars
                int BYTE_SPLIT_SIZE = 200;
                //encrypt each string, and add to list
                ArrayList<String> inputStrList = new ArrayList<String>();
                // Splits on characters, not bytes: a 450-character input becomes pieces of 200,
                // 200 and 50. Each piece must fit in one RSA PKCS#1 block once encoded as UTF-8.
                while (input.length() > 0) {
                    int size = BYTE_SPLIT_SIZE > input.length() ? input.length() : BYTE_SPLIT_SIZE;
                    inputStrList.add(input.substring(0, size));
                    input = input.substring(size);
                }
                //encrypt here -----------------------------------------------------------
                int keyIndex = 0;
                for (String str : inputStrList) {

                    // Create a key pair and store it in the Android Keystore, so that it can be used with the key alias.

                    String alias = createAlias(context, keyIndex);
                    if (alias != null) {
                        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
                        RSAPublicKey publicKey = (RSAPublicKey) ks.getCertificate(alias).getPublicKey();

                        Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                        inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                                bytes, inCipher);
                        cipherOutputStream.write(str.getBytes("UTF-8"));
                        cipherOutputStream.close();

                        // DEFAULT Base64 adds line breaks, which Properties escapes on store and
                        // restores on load.
                        String encodedString = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
                        allEncryptedStrings.add(encodedString);
                        keyIndex++;
                    }
                }
            } catch (Exception e) {
                // Any failure ends encryption and returns only the pieces finished so far; an
                // empty or null input returns an empty list.
                Logr.e(TAG, "encryptString(), " + e.toString());
            }
        }

        return allEncryptedStrings;
    }

    private String createAlias(Context context, int keyIndex) {
        // Returns the alias only when it had to be generated; an existing alias gives null, and
        // the caller then skips that piece.
        String aliasName = getAliasName(keyIndex);

        try {
            if (!ks.containsAlias(aliasName)) {
                Logr.i(TAG, "Trials(), generating alias");

                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // A self-signed certificate valid for a thousand years from now, so the key never
                // lapses within any realistic date range.
                end.add(Calendar.YEAR, 1000);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(aliasName)
                        .setSubject(new X500Principal(CERT_NAME))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
                return aliasName;
            }
        } catch (KeyStoreException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        } catch (NoSuchAlgorithmException e) {
            Logr.e(TAG, "Trials(), "+e.toString());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * correlate each string to alias name so you can decrypt it
     */
    private String decryptString(ArrayList<String> encryptedStrings) {
        String output = "";
        try {
            int i = 0;
            for (String encryptedStr : encryptedStrings) {
                // Piece i is decrypted with the key at index i, the same numbering encryptString
                // used.
                String aliasName = getAliasName(i);

                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(aliasName, null);
                Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedStr, Base64.DEFAULT)), outCipher);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                // Reads the plaintext one byte at a time and then copies it into an array before
                // decoding it as UTF-8.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }
                byte[] bytes = new byte[values.size()];
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = values.get(j);
                }
                String str = new String(bytes, 0, bytes.length, "UTF-8");
                output += str;
                i++;
            }
        } catch (Exception e) {
            // The first failure stops the loop, returning the text decrypted up to that point, or
            // "" if the first piece failed.
            Logr.e(TAG, "decryptString(), " + e.toString());
        }
        return output;
    }

    private void save(Context context) {
        String fileName = UBActivity.getAppDir(context) + FILE_NAME;
        File file = new File(fileName);

        FileOutputStream fileOut = null;
        try {
            // The file is created if needed and then overwritten with every current property,
            // using an empty comment header.
            if (!file.exists()) {
                file.createNewFile();
            }
            if (file.exists()) {
                fileOut = new FileOutputStream(fileName);
                this.store(fileOut, "");
                fileOut.flush();
                fileOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static Date strToDate(String s) {
        //parse by space
        //expect: yyyy-MM-dd HH:mm:ss
        //        yyyy-MM-dd
        String[] pieces = s.split(" ");
        int hoff = 0;
        int moff = 0;
        int soff = 0;
        if (pieces.length == 2) {
            String[] hourPieces = pieces[1].split(":");
            try {
                hoff = Integer.parseInt(hourPieces[0]);
                moff = Integer.parseInt(hourPieces[1]);
                soff = Integer.parseInt(hourPieces[2]);
            }
            catch (NumberFormatException e) {
                // A time piece that is not a number makes the whole parse return null.
                return null;
            }
        }

        if (pieces.length > 0) {
            String[] dates = pieces[0].split("-");

            int yoff;
            int moff2;
            int doff;
            try {
                yoff = Integer.parseInt(dates[0]);
                moff2 = Integer.parseInt(dates[1]);
                doff = Integer.parseInt(dates[2]);
            }
            catch (NumberFormatException e) {
                return null;
            }

            Calendar c = Calendar.getInstance();
            // Calendar months start at zero, so a month field of 3 is set as index 2.
            c.set(yoff, moff2-1, doff, hoff, moff, soff);

            Date expDate = c.getTime();
            return expDate;
        }

        return null;
    }

    private String getAliasName(int keyIndex) {
        // For suffix "app" and index 2 this gives "ubal-app-2".
        String aliasName = ALIAS_NAME+"-"+aliasNameSuffix+"-" ;
        aliasName += keyIndex;
        return aliasName;
    }

    //firebase event related ------------------------------------------------------------------

    private void logFirebaseEvent(final UBActivity activity, HashMap<String, Subscription> serverSubMap, HashMap<String, Subscription> localSubMap) {
        //find if there are any new trials from server versus local
        ArrayList<String> newTrialIds = new ArrayList<>();
        // Collects the server entries that have TRIAL status and logs the trial-displayed
        // analytics event once if any of them is missing from the local map; the break stops a
        // second event.
        for (String prodId : serverSubMap.keySet()) {
            Subscription sub = serverSubMap.get(prodId);
            if (sub.getSubStatus() == SubStatus.TRIAL) {
                newTrialIds.add(prodId);
            }
        }

        Set<String> localSetRef = localSubMap.keySet();
        for (String newTrialId : newTrialIds) {
            if (!localSetRef.contains(newTrialId)) {
                //new trial was found that was not being stored locally
                ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.iap_trial, null, "displayed", Trials.class.getName(), "");
                break;
            }
        }
    }

    //tests-------------------------------------------------------------------

    public void testENCDEC(UBActivity context) {
        // Round-trips a fixed three-entry array through encryption and decryption. Two entries
        // share a product id, so only two subscriptions are logged.
        Context app = context.getApplicationContext();

        String jsonStr = "[\n" +
                "   {\n" +
                "     \"subscription_status\": \"TRIAL\",\n" +
                "     \"expiration_date\": \"2019-01-15 09:26:16\",\n" +
                "     \"product_id\": \"in_app_jhpsych_sub\",\n" +
                "     \"inv_id\": \"faf\",\n" +
                "     \"drm_action\": \"NONE\",\n" +
                "     \"catcode\": 546,\n" +
                "     \"catcodes\": [546]\n" +
                "   },\n" +
                "   {\n" +
                "     \"subscription_status\": \"TRIAL\",\n" +
                "     \"expiration_date\": \"2019-01-16 09:26:16\",\n" +
                "     \"product_id\": \"in_app_jhabx_sub\",\n" +
                "     \"inv_id\": \"xvs\",\n" +
                "     \"drm_action\": \"NONE\",\n" +
                "     \"catcode\": 479,\n" +
                "     \"catcodes\": [479]\n" +
                "   },\n" +
                "   {\n" +
                "     \"subscription_status\": \"TRIAL\",\n" +
                "     \"expiration_date\": \"2019-01-16 09:26:16\",\n" +
                "     \"product_id\": \"in_app_jhabx_sub\",\n" +
                "     \"inv_id\": \"xvs\",\n" +
                "     \"drm_action\": \"NONE\",\n" +
                "     \"catcode\": 479,\n" +
                "     \"catcodes\": [479]\n" +
                "   }\n" +
                " ]";

        try {
            JSONArray jarray = new JSONArray(jsonStr);
            encryptAllSubs(app, jarray);

            HashMap<String, Subscription> subMap = getCurrentTBs();
            for (String prodId : subMap.keySet()) {
                String logStr = subMap.get(prodId).toString();
                Logr.i(TAG, logStr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the stored set and logs each subscription's string form, without changing anything.
     */
    public void testDEC() {
        HashMap<String, Subscription> subMap = getCurrentTBs();
        for (String prodId : subMap.keySet()) {
            String logStr = subMap.get(prodId).toString();
            Logr.i(TAG, logStr);
        }
    }
}
