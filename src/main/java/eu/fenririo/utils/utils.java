/*
 * Connects the Cocos2d-x JavaScript game to Android. init stores the single instance, covers the
 * window with a splash image, and starts NotificationService, install tracking, the Facebook event
 * logger and a Play Billing client; the static helpers then reach the activity through that
 * instance. Results go back into JavaScript as expressions evaluated on the GL thread, through
 * either the configurable callback object or fixed cc.gameControl functions. Image picking and
 * sharing tag their permission and activity requests with PICK_IMAGE_ID or SHARE_FACEBOOK_ID, and
 * the matching result handlers resume the work. Daily word scheduling writes the default
 * preferences that NotificationService polls.
 */
package eu.fenririo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import eu.fenririo.installtracker.InstallTracker;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import lv.fubla.wb.R;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConsumeResponseListener so the instance itself can be passed to consumeAsync.
 */
public class utils extends SDKClass implements ConsumeResponseListener {
    /**
     * Cached by getPrefs after first use.
     */
    private static SharedPreferences _prefs;
    static AppEventsLogger mFBEventLogger;

    /**
     * Set in init and removed from the window by hide_splash; it is not cleared afterwards.
     */
    static View splash_view;
    /**
     * Becomes true in hide_splash; until then onPause and onResume send nothing to JavaScript.
     */
    public static boolean js_ready = false;
    static String appKey = "";

    /**
     * Object path placed in front of every callCallback function name; initCallbackString replaces
     * it.
     */
    public static String callback = "cc.FenririoUtils.callback";

    /**
     * Set at the start of init. The static methods that reach the context dereference it directly,
     * and only commitPurchaseByToken checks it for null first, so the others throw if they are
     * called before init.
     */
    public static utils instance;
    public static final String TAG = "eu.fenririo.utils";


    private PurchasesUpdatedListener purchasesUpdatedListener;
    public BillingClient billingClient;
    /**
     * Counts startBilling attempts over the object's life; it is never reset, so reconnects after
     * a disconnect use up the same cap.
     */
    public int billingRetries = 0;
    /**
     * True only between a successful setup callback and the next disconnect.
     */
    public boolean billingActive = false;
    /**
     * Guards startBilling against a nested call while startConnection is running.
     */
    public boolean billingInStack = false;

    /**
     * These codes tag both the permission request and the activity request, and onActivityResult
     * and onRequestPermissionsResult dispatch on them.
     */
    private static final int PICK_IMAGE_ID = 12341;
    private static final int SHARE_FACEBOOK_ID = 12342;
    /**
     * File name inside the app's private files directory, which shareImageFacebook reads.
     */
    private static final String SHARE_IMAGE_PATH = "game_screenshot.png";

    /**
     * Builds callback + "." + functionName + "()" and evaluates it on the GL thread, e.g.
     * functionName "onReady" with the default path runs cc.FenririoUtils.callback.onReady().
     */
    static void callCallback(final String functionName) {
        ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + functionName + "()");
            }
        });
    }

    public static void initCallbackString(String s){
        callback = s;
    }

    public static void lockOrientationLandscape(){
        ((Cocos2dxActivity) instance.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Lets the sensor choose the orientation again instead of holding landscape.
     */
    public static void unlockOrientationLandscape(){
        ((Cocos2dxActivity) instance.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void lockOrientationPortrait(){
        ((Cocos2dxActivity) instance.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void hide_splash(){

        // Set before the removal, so pause and resume forwarding starts even when no splash was
        // added.
        js_ready = true;

        if(splash_view != null){
            ((Activity) instance.getContext()).getWindowManager().removeView(splash_view);
        }
    }

    public static boolean hasNotch(){

        // Below API 28 there is no cutout mode, so the result is false. Above that, it reports
        // whether this window asks to extend into short-edge cutouts, not whether the device has
        // one; any exception also yields false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            try{
                Window window = ((Cocos2dxActivity) instance.getContext()).getWindow();
                return window.getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            catch (Exception exc){
                exc.printStackTrace();
            }

            return false;
        }
        else return false;
    }

    /**
     * Lazily opens the private "fenririo" file. This is a different file from the default preferences
     * that hold the daily word.
     */
    private static SharedPreferences getPrefs(){

        // Opened on first use through instance, so init must already have run.
        if(_prefs == null){
            _prefs = instance.getContext().getSharedPreferences("fenririo", Context.MODE_PRIVATE);
        }

        return _prefs;
    }

    public static String getItem(String key){

        // A missing key and a read error both yield an empty string, so callers cannot tell either
        // apart from a stored empty value.
        String result = "";

        try{
            SharedPreferences prefs = getPrefs();
            result = prefs.getString(key, "");
        }
        catch (Exception exc){
            exc.printStackTrace();
        }

        return result;
    }

    public static boolean setItem(String key, String item){

        boolean result = false;

        try{
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(key, item);
            // commit writes synchronously; the returned flag reflects only whether an exception
            // was thrown.
            editor.commit();

            result = true;
        }
        catch (Exception exc){
            exc.printStackTrace();
            result = false;
        }

        return result;
    }

    public static boolean removeItem(String key){

        boolean result = false;

        try{
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();

            // Removing a key that is not present still returns true.
            editor.remove(key);
            editor.commit();
            result = true;
        }
        catch (Exception exc){
            exc.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Stores the word in the default preferences that NotificationService polls; a second call
     * before it fires overwrites the pending word and its due time.
     */
    public static void scheduleDailyWordNotification(String word){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance.getContext());

        // the notification service shows the word once this moment has passed
        Calendar calendar = Calendar.getInstance();
        // Adds two calendar days and keeps the time of day, e.g. 09:15 on 30 January becomes 09:15
        // on 1 February.
        calendar.add(Calendar.DATE, 2);

        sharedPreferences.edit().putString("dailyWord", word).putLong("dailyWordTimestamp", calendar.getTimeInMillis()).commit();
    }

    public static void cancelDailyWordNotification(){

        // Removing both keys makes the service's null check skip it, so nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(instance.getContext()).edit().remove("dailyWord").remove("dailyWordTimestamp").commit();
    }


    public static void showIAPReview(){

        final ReviewManager reviewManager = ReviewManagerFactory.create(instance.getContext());

        // Review info is requested first, and the flow is launched only if that request succeeds.
        // Only a failed request reaches JavaScript, through a fixed cc.FenririoUtils path rather
        // than the callback field.
        Task<ReviewInfo> flow = reviewManager.requestReviewFlow();
        flow.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    final ReviewInfo reviewInfo = task.getResult();

                    Log.d(TAG, "#IVARS review info: " + reviewInfo.toString());

                    // Launching needs the activity, so the context is cast to Cocos2dxActivity.
                    Task<Void> flow = reviewManager.launchReviewFlow((Cocos2dxActivity) instance.getContext(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            Log.d(TAG, "#IVARS review flow FINISHED");
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                        }
                    });
                }
                else{

                    Log.d(TAG, "#IVARS review flow FAILED");

                    ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("cc.FenririoUtils.onIAPReviewFailed()");
                        }
                    });

                }
            }
        });
    }

    @Override
    public void init(Context ctx){

        // Assigned first, so the later steps and any static helper see this object.
        instance = this;

        super.init(ctx);

        Log.d(TAG, "init");

        // The splash covers the game until JavaScript calls hide_splash.
        ImageView splash = new ImageView(ctx);
        // The image is added below straight to the window manager with default layout params, so
        // it sits over the activity; ctx must be an Activity for that cast to work.
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((Activity) ctx).getWindowManager().addView(splash, new WindowManager.LayoutParams());
        splash_view = splash;

        // Runs on every init; the service's onStartCommand replaces its timer rather than adding a
        // second one.
        ctx.startService(new Intent(ctx, NotificationService.class));

        InstallTracker.StartConnecting(ctx);

        try
        {
            //facebook event logger
            mFBEventLogger = AppEventsLogger.newLogger(ctx);

        }
        catch (Exception exc)
        {
            // If the logger cannot be created it stays null, and every logEvent and logPurchase
            // call then does nothing.
            exc.printStackTrace();
        }

        purchasesUpdatedListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
                Log.d(TAG, "onPurchasesUpdated");
            }
        };

        Log.d(TAG, "creating billing client");
        billingClient = BillingClient.newBuilder(ctx).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        startBilling();
    }

    public static void logEvent(final String eventName){

        if(mFBEventLogger != null) {
            mFBEventLogger.logEvent(eventName);
        }
    }

    public static  void logEvent(final String eventName, final float val){

        if(mFBEventLogger != null) {
            mFBEventLogger.logEvent(eventName, val);
        }
    }

    /**
     * params must be a JSON object string; if it does not parse, the event is still logged,
     * without parameters.
     */
    public static  void logEvent(final String eventName, final String params){

        if(mFBEventLogger != null) {
            Bundle objParams = jsonStringToBundle(params);
            if(objParams != null) {
                mFBEventLogger.logEvent(eventName, objParams);
            }else{
                mFBEventLogger.logEvent(eventName);
            }
        }
    }

    public static  void logEvent(final String eventName, final float point, final String params){

        if(mFBEventLogger != null) {
            Bundle objParams = jsonStringToBundle(params);
            if(objParams != null) {
                mFBEventLogger.logEvent(eventName, point, objParams);
            }else{
                mFBEventLogger.logEvent(eventName, point);
            }
        }
    }

    public static void logPurchase(final float amount, final String currencyStr){

        try {
            if (mFBEventLogger != null) {
                // An unknown currency code throws IllegalArgumentException, which is caught, so
                // the purchase is not logged.
                Currency currency = Currency.getInstance(currencyStr);
                mFBEventLogger.logPurchase(BigDecimal.valueOf(amount), currency);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each argument is placed verbatim inside double quotes, e.g. ("show", "42") evaluates
     * cc.FenririoUtils.callback.show("42") with the default path.
     */
    static void callCallback(final String functionName, final String arg){
        ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + functionName + "(\"" + arg + "\")");
            }
        });
    }

    static void callCallback(final String functionName, final String arg1, final String arg2){
        ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + functionName + "(\"" + arg1 + "\",\"" + arg2 + "\")");
            }
        });
    }

    static void callCallback(final String functionName, final String arg1, final String arg2, final String arg3){
        ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + functionName + "(\"" + arg1 + "\",\"" + arg2 + "\", \"" + arg3 + "\")");
            }
        });
    }

    public static JSONObject toJsonObject(String source) throws JSONException{
        return new JSONObject(source);
    }

    /**
     * Every value is stored as a string through getString, so numbers become text, e.g.
     * {"level":3} puts "level" with value "3".
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {

        Bundle bundle = new Bundle();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            String value = json.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON; the logEvent overloads
     * rely on that to fall back.
     */
    public static Bundle jsonStringToBundle(String json){

        try {
            JSONObject jsonObj = toJsonObject(json);
            return jsonToBundle(jsonObj);
        }
        catch (JSONException exc){
            return null;
        }
    }

    /**
     * Scale factors are target over source on each axis, so the aspect ratio changes unless the
     * two match, e.g. 400x300 to 200x150 uses 0.5 and 0.5. A null bitmap is returned as null.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float newWidth, float newHeight) {

        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(newWidth / width, newHeight / height);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }


    private void startBilling() {

        if (billingInStack) return;

        // Post-increment compares the old count, so attempts with counts 0 to 20 proceed, 21 in
        // all, and every later call returns at once.
        if (billingRetries++ > 20) return;

        billingInStack = true;

        Log.d(TAG, "start billing client");

        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult){

                Log.d(TAG, "billing client connected");

                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingActive = true;
                }
                else{
                    // Any non-OK setup result retries straight away and counts toward the cap.
                    startBilling();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                Log.d(TAG, "billing client disconnected");

                // Consumes must wait for a new successful setup after a disconnect.
                billingActive = false;

                startBilling();
            }
        });

        // Cleared as soon as startConnection returns, so the flag blocks only a nested call made
        // during that call, not later calls from the listener.
        billingInStack = false;
    }

    public static boolean commitPurchaseByToken(String token){

        if(instance == null) return false;

        // billingActive is set only in the setup callback, so after startBilling this still
        // returns false unless that callback has already run.
        if(!instance.billingActive){
            instance.startBilling();
            if(!instance.billingActive) return false;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        instance.billingClient.consumeAsync(consumeParams, instance);

        // true means the consume was requested, not that it succeeded; the outcome arrives in
        // onConsumeResponse.
        return true;
    }

    /**
     * Receives the result of consumeAsync; nothing is done with it.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String s){
    }




    /**
     * With read permission, this opens a chooser offering a gallery pick plus camera capture, and
     * the result returns through onActivityResult with PICK_IMAGE_ID. Without it, the permission
     * is requested with the same code, and onRequestPermissionsResult calls this again when it is
     * granted.
     */
    public static void pickImage(){

        if (ContextCompat.checkSelfPermission(instance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");

            Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            List<Intent> initialIntents = new ArrayList<Intent>();
            initialIntents.add(camera);

            Intent chooserIntent = Intent.createChooser(gallery, "Choose photo");
            // The camera intent is offered as an extra entry alongside the gallery apps.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[]{}));

            ((Cocos2dxActivity) instance.getContext()).startActivityForResult(chooserIntent, utils.PICK_IMAGE_ID);

        }else {

            ActivityCompat.requestPermissions((Cocos2dxActivity) instance.getContext(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, utils.PICK_IMAGE_ID);
        }
    }

    public static void shareImageFacebook(){

        // Read permission is asked for first and write permission only on a later pass, so sharing
        // can take two prompts; each grant re-enters this method through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(instance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(instance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // decodeFile yields null if the screenshot file is missing or cannot be decoded.
                Bitmap image = BitmapFactory.decodeFile(instance.getContext().getFilesDir().getAbsolutePath() + "/" + SHARE_IMAGE_PATH);

                SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                ShareDialog shareDialog = new ShareDialog((Cocos2dxActivity) instance.getContext());

                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

            }else {

                ActivityCompat.requestPermissions((Cocos2dxActivity) instance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, utils.SHARE_FACEBOOK_ID);
            }

        }else {

            ActivityCompat.requestPermissions((Cocos2dxActivity) instance.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, utils.SHARE_FACEBOOK_ID);
        }
    }

    /**
     * Handles only a successful pick. The image comes from the gallery file path or, failing that,
     * from the camera's extras; it is then cropped, scaled to 200x200 and sent to JavaScript as
     * base64 PNG.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_ID && resultCode == Activity.RESULT_OK && null != data) {

            Bitmap bm = null;

            try {

                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Resolves the content URI to a file path through the DATA column; any failure in
                // this block is caught and keeps whatever bm holds at that point.
                Cursor cursor = instance.getContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                bm = BitmapFactory.decodeFile(picturePath, options);

                // A second query reads the stored rotation in degrees; a positive value, e.g. 90,
                // rotates the bitmap by that amount.
                Cursor cur = instance.getContext().getContentResolver().query(selectedImage, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

                if (cur.getCount() == 1) {
                    cur.moveToFirst();
                    int orientation = cur.getInt(0);

                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    }
                }
                cur.close();
            }
            catch (Exception exc){
                exc.printStackTrace();
            }

            try {
                // A camera capture without an output file returns a small bitmap under the "data"
                // extra, which is used when nothing was decoded from a path.
                if (bm == null) bm = (Bitmap) data.getExtras().get("data");
            }
            catch(Exception exc){
                exc.printStackTrace();
            }

            try {
                if (bm != null) {

                    // crop to a square
                    int width = bm.getWidth();
                    int height = bm.getHeight();

                    Log.d(TAG, "Bitmap: " + width + "x" + height);

                    if(height != width){

                        if(height > width){

                            // Keeps the centre square, e.g. 300x500 starts at y = (500 - 300) / 2
                            // = 100 and takes 300x300.
                            bm = Bitmap.createBitmap(bm, 0, (height - width) / 2, width, width);
                            height = width;

                        }else{

                            bm = Bitmap.createBitmap(bm, (width - height) / 2, 0, height, height);
                            width = height;
                        }

                    }

                    int newSize = 200;
                    // After the crop, width equals height, so the ratio is width / 200 and both
                    // sides come out as 200, e.g. 300 gives a ratio of 1.5, while 100 gives 0.5
                    // and is scaled up.
                    float ratio = Math.max((float) width / newSize, (float) height / newSize);

                    float newWidth = width / ratio;
                    float newHeight = height / ratio;

                    bm = scaleBitmap(bm, newWidth, newHeight);


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    // NO_WRAP keeps the output on one line, and base64 contains no quote
                    // characters, so it fits inside the single-quoted JavaScript string.
                    final String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                    ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {

                            Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.profileImageSelectCallback('" + base64 + "')");
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case PICK_IMAGE_ID:
            {
                // grantResults is empty when the request is interrupted, and that case is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pickImage();
                }
                else if (Build.VERSION.SDK_INT >= 23)
                {
                    // On API 23 and above, when shouldShowRequestPermissionRationale is true,
                    // JavaScript is asked to explain the need; otherwise the app details settings
                    // screen opens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Cocos2dxActivity) instance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.profileImageSelectPermissions()");
                            }
                        });
                    }
                    else
                    {
                        // Request code 1 matches neither handled code, so returning from settings
                        // triggers nothing here.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", instance.getContext().getPackageName(), null);
                        intent.setData(uri);
                        ((Cocos2dxActivity) instance.getContext()).startActivityForResult(intent, 1);
                    }
                }
                break;
            }
            case SHARE_FACEBOOK_ID:
            {
                // Only a grant is acted on; a denial is dropped without telling JavaScript.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    shareImageFacebook();
                }
                break;
            }
        }
    }

    @Override
    public void onPause(){

        Log.d(TAG, "onPause");

        // The pause notice is queued before super.onPause runs.
        if(js_ready){
            ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.onAppPause()");
                }
            });
        }

        super.onPause();
    }

    @Override
    public void onResume(){

        Log.d(TAG, "onResume");

        super.onResume();

        // The resume notice is queued only after super.onResume has run.
        if(js_ready){
            ((Cocos2dxActivity) instance.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.onAppResume()");
                }
            });
        }
    }
}
