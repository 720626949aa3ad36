/*
 * Drives a two-step camera scan that registers a parcel onto a shelf. First a one-dimensional
 * barcode read with ZXing fills the waybill field, then Tesseract OCR of a printed phone number
 * fills the phone field, and an upload posts both with the shelf and site held in the shared
 * GlobData application object. Camera frames arrive in onPreview, are cropped to the box for the
 * current step, rotated, filtered with OpenCV and handed to a thread pool; accepted reads hop back
 * to the UI thread to flip scanType and redraw the guide boxes. scanType, the frame counter, the
 * throttle timestamps and the candidate list are shared between the frame callback, worker threads
 * and the UI thread, and shelf and tag numbers are read and written through a remote service with
 * OkHttp.
 */
package com.talranor.ocr;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talranor.ocr.camera2.Camera2Helper;
import com.talranor.ocr.camera2.Camera2Listener;
import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;
import com.talranor.ocr.listener.SoftKeyBoardListener;
import com.talranor.ocr.model.PhoneOCRTemp;
import com.talranor.ocr.util.CommonUtil;
import com.talranor.ocr.util.ConvertUtils;
import com.talranor.ocr.util.ImageUtil;
import com.talranor.ocr.util.SoundUtils;
import com.talranor.ocr.util.TesseractUtil;
import com.talranor.ocr.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.hb.dialog.dialog.LoadingDialog;
import com.hb.dialog.myDialog.MyAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Registered as the global-layout listener on the preview, so the camera can be sized to the
 * laid-out TextureView, and as the Camera2Listener that receives open notifications and raw YUV
 * frames.
 */
public class NormalActivity extends AppCompatActivityWithNetCheck  implements  ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener{
    private static final String TAG = "NormalActivity";
    private boolean isMirrorPreview;
    private Camera2Helper camera2Helper;
    private static final String CAMERA_ID = "0";
    private String openedCameraId;
    private int displayOrientation;
    /**
     * Cached pool that runs barcode and OCR work off the frame callback; onDestroy shuts it down
     * and sets it to null.
     */
    private ExecutorService imageProcessExecutor;
    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's own
     * permission prompt.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private int scanType = 0; //0-物流单号 1-手机号
    /**
     * Frame counter used while reading phone numbers so that one frame in three is processed; it
     * is set back to zero whenever the step changes or the keyboard closes.
     */
    private int currentIndex = 0;

    private CheckBox batchUpCheckBox;

    /**
     * Application-wide state: shelf number, site, token, phone regex, barcode prefixes, the
     * Tesseract engine pool and speech output all come from here.
     */
    private GlobData gd;

    private SoundUtils soundUtils;

    private TextureView textureView;
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Ratio of preview width in pixels to screen height in pixels, set in onCameraOpened and used
     * to map on-screen box positions into preview-frame coordinates.
     */
    private float scale = 0f;

    //手机号识别区域
    private int phoneCutLeft = 0;
    private int phoneCutRight = 0;
    private int phoneCutTop = 0;
    private int phoneCutBottom = 0;
    /**
     * Gap in dp trimmed from each end of the phone crop along the screen's short side.
     */
    private int phoneCutMarginDp = 70;
    private int phoneBoxHeightDp = 50; //识别框高度

    //快递单号识别区域
    private int expressCutLeft = 0;
    private int expressCutRight = 0;

    private int expressBoxHeightDp = 120; //识别框高度

    private TextView expressBox;
    private TextView phoneBox;
    private ImageView stepTipsView;


    /**
     * Compiled from the regex GlobData supplies in initPatterns; used both for OCR candidates and
     * for checking typed or uploaded phone text.
     */
    public Pattern phonePattern;
    public Pattern tagPattern;
    public Pattern prevStoragePattern;
    /**
     * Stays null until OpenCV reports a successful load, and onPreview skips every frame while it
     * is null; each frame's filter chain replaces it with the final output Mat.
     */
    public Mat srcMat;

    private EditText expressValueEdit;
    private EditText phoneValueEdit;

    private TextView storageLabel;
    private TextView tagLabel;

    private SetStorageAndTag setStorageAndTag;
    public LoadingDialog loadingDialog;

    private View.OnClickListener onClickListener;

    private LoaderCallbackInterface mLoaderCallback;
    /**
     * Time of the current frame, compared against the two stamps below.
     */
    private long nowTime = 0;
    /**
     * Time a barcode was last accepted; phone OCR is not scheduled until 1500 ms after it.
     */
    private long getBarcodeTime = 0;
    /**
     * Time a phone number was last accepted; barcode reading waits 2000 ms after it, which keeps
     * the waybill step idle on the frames right after the switch back.
     */
    private long getPhoneTime = 0;
    /**
     * Reusable NV21 buffer, sized from the first frame's height and stride.
     */
    private byte[] nv21;
    /**
     * Phone candidates with how many times each was seen. Reads and writes happen while holding
     * the activity's monitor, and the list is replaced with a new one every time the step changes.
     */
    private List<PhoneOCRTemp> list = new ArrayList<>();
    /**
     * Round-robin cursor into the Tesseract engine pool, advanced under the activity's monitor in
     * getPhone.
     */
    private int currTessApiIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be GlobData, or this cast fails at start-up.
        gd = (GlobData)getApplication();
        setContentView(R.layout.activity_normal);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //锁定当前屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        imageProcessExecutor = Executors.newCachedThreadPool();

        batchUpCheckBox = findViewById(R.id.batchUp);
        // The checkbox starts from the stored batch setting and writes back on every change
        // through the listener set in initView.
        batchUpCheckBox.setChecked(gd.getBatchUp());

        storageLabel = findViewById(R.id.storage_label);
        tagLabel = findViewById(R.id.tag_label);
        String currStorage = gd.getStorageNo();
        // The string "--" marks that no shelf is configured; in that case the label keeps its
        // layout text.
        if(!"--".equals(currStorage)){
            storageLabel.setText("架：" + currStorage);
        }

        //软键盘弹出隐藏事件监听
        onKeyBoardListener();

        initSound();

        initOpenCV();

        // Patterns are compiled before initView and before any keyboard or upload event can match
        // text against phonePattern.
        initPatterns();

        initView();

        Utils.init(this);

        // Created before any network call can show it; onResume also hands it to the engine-pool
        // loader.
        loadingDialog = new LoadingDialog(NormalActivity.this);
        loadingDialog.setCanceledOnTouchOutside(false); // 点击加载框以外的区域不关闭
        loadingDialog.setMessage("处理中...");

        // Shared by the shelf dialog's two buttons: confirm applies the entered values, cancel
        // only closes the dialog. setStorageNoAndTag passes it to each new dialog.
        onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.set_ok:
                        setHandle();
                        break;
                    case R.id.set_no:
                        setStorageAndTag.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Reads the dialog's two fields. A non-empty shelf is stored and its current tag fetched, and
     * a non-empty tag is sent as a reset request together with the shelf text as typed. Both
     * requests are asynchronous and the dialog closes at once without waiting for them; blank
     * fields leave the matching value untouched.
     */
    private void setHandle(){
        String prevStorage = setStorageAndTag.storageET.getText().toString().trim();
        String tag = setStorageAndTag.tagET.getText().toString().trim();
        if(prevStorage.length() > 0){
            storageLabel.setText("架：" + prevStorage);
            gd.setStorageNo(prevStorage);
            // Runs after setStorageNo, since getCurrTag builds its request path from the stored
            // shelf number.
            getCurrTag();
        }
        if(tag.length() > 0 ){
            setTagHandle(prevStorage,tag);
        }
        setStorageAndTag.dismiss();
    }

    /**
     * Fetches the tag number for the stored site and shelf and shows it in the tag label. OkHttp
     * runs the callbacks on a worker thread, so every UI change is posted back to the main thread.
     */
    public void getCurrTag() {
        String url = "https://api.shelf-service.example/api/expressTosend/getCurrTag/"+gd.getWorkSiteCode()+"/"+gd.getStorageNo();
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("获取当前库位快递编号失败，请联系系统管理员");
                        alertMsg( "获取当前库位快递编号失败，请联系系统管理员");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both logging and
                // parsing.
                String res = response.body().string();
                Log.e("onResponse",res);
                try {
                    JSONObject retObj = JSON.parseObject(res);
                    Boolean success = retObj.getBoolean("success");
                    String message = retObj.getString("message");
                    // A Handler on the main looper posts work the same way runOnUiThread does from
                    // this background thread.
                    Handler handler = new Handler(getApplicationContext().getMainLooper());

                    // On success the "data" field holds the tag text; otherwise the server's
                    // message is spoken and shown in a dialog.
                    if (success) {
                        String tag = retObj.getString("data");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tagLabel.setText("号：" + tag);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                gd.say(message);
                                alertMsg(message);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON gets the same spoken and shown message as a
                    // network failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("获取当前库位快递编号失败，请联系系统管理员");
                            alertMsg( "获取当前库位快递编号失败，请联系系统管理员");
                        }
                    });
                }
            }
        });
    }


    /**
     * Sends site, shelf and tag as a JSON body with a PUT and shows the loading dialog until a
     * response or failure arrives. On success the label shows the tag that was sent, not a value
     * from the response.
     */
    public void setTagHandle(String prevStorage, final String tag){
        loadingDialog.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject params = new JSONObject();
        params.put("siteCode", gd.getWorkSiteCode());
        params.put("prevStorage", prevStorage);
        params.put("tag", tag);
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url("https://api.shelf-service.example/api/expressTosend/resetTag")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .put(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        gd.say("设置快递编号失败，请联系系统管理员");
                        alertMsg( "设置快递编号失败，请联系系统管理员");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before parsing, so it closes for success, error and
                // unparsable responses alike.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                String res = response.body().string();
                Log.e("onResponse",res);
                try {
                    JSONObject retObj = JSON.parseObject(res);
                    Boolean success = retObj.getBoolean("success");
                    String message = retObj.getString("message");
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tagLabel.setText("号：" + tag);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gd.say(message);
                                alertMsg(message);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("设置快递编号失败，请联系系统管理员");
                            alertMsg( "设置快递编号失败，请联系系统管理员");
                        }
                    });
                }
            }
        });
    }

    /**
     * Reacts only to the keyboard closing: focus moves to a placeholder view, then the step is
     * chosen from the two fields. Example: a 9-character waybill returns to the barcode step; a
     * 12-character waybill with phone text that fails the pattern moves to the phone step with an
     * empty candidate list; if both are valid the step stays as it is.
     */
    private void onKeyBoardListener() {
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                LinearLayout focusTag = findViewById(R.id.focus_tag);
                focusTag.requestFocus();
                String expressNo = expressValueEdit.getText().toString();
                String phoneNo = phoneValueEdit.getText().toString();
                Matcher phoneMatcher = phonePattern.matcher(phoneNo);
                // The frame counter restarts whichever step follows.
                currentIndex = 0;
                if(expressNo.length() < 10){
                    scanType = 0;
                    changeScanType();
                }else {
                    if(!phoneMatcher.find()){
                        scanType = 1;
                        // The list is replaced while holding the activity's monitor, the same lock
                        // ocrResultHandle holds while it reads and adds.
                        synchronized (NormalActivity.this) {
                            list = new ArrayList<>();
                        }
                        changeScanType();
                    }
                }
            }
        });
    }

    private void initSound(){
        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }

    private void initPatterns(){
        phonePattern = Pattern.compile(gd.getMobileReg());
        tagPattern = Pattern.compile("\\d+");
        // Accepts an uppercase letter, optional digits, exactly one hyphen, then one or more
        // digits, for example A12-3 or B-7.
        prevStoragePattern = Pattern.compile("^[A-Z][0-9]*-{1}[0-9]+$");
    }

    /**
     * 初始化OpenCV
     */
    public void initOpenCV() {
        // On success the callback creates the working Mat that onPreview waits for; any other
        // status goes to the base class handling.
        mLoaderCallback = new BaseLoaderCallback(getApplicationContext()) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                        // OpenCV初始化正常
                        srcMat = new Mat();
                        Log.e(TAG, "OpenCV loaded successfully");
                        break;
                    default:
                        super.onManagerConnected(status);
                        break;
                }
            }

            @Override
            public void onPackageInstall(int operation, InstallCallbackInterface callback) {
            }
        };

        // If the library is bundled, initDebug loads it and the callback is invoked directly on
        // this thread, so srcMat exists before onCreate returns; otherwise loading is asynchronous
        // and frames are skipped until it completes.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.2.0", getApplicationContext(), mLoaderCallback);
        } else {
            Log.e(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private void initView(){
        textureView = findViewById(R.id.texture_preview);
        // onGlobalLayout fires once the TextureView has real dimensions, which initCamera passes
        // on as the preview view size.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        phoneBox = findViewById(R.id.phone_box);
        expressBox = findViewById(R.id.express_box);
        stepTipsView = findViewById(R.id.step_tips);
        expressValueEdit = findViewById(R.id.express_value);
        phoneValueEdit = findViewById(R.id.phone_value);
        batchUpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gd.setBatchUp(isChecked);
            }
        });

        //快递单号编辑事件监听
        expressValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done or a hardware Enter key-down close the keyboard, which then triggers
                // the step check in onKeyBoardListener; any other action returns false and falls
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(expressValueEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        phoneValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(phoneValueEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // scanType is still 0 here, so the waybill box and the first tip image are shown.
        changeScanType();
    }

    /**
     * 设置库位
     */
    public void setStorageNoAndTag(View view) {
        // A new dialog is built on every tap and prefilled with the current shelf unless it is the
        // "--" marker.
        setStorageAndTag = new SetStorageAndTag(NormalActivity.this,onClickListener);
        setStorageAndTag.show();
        String currStorage = gd.getStorageNo();
        if(!"--".equals(currStorage)){
            setStorageAndTag.storageET.setText(currStorage);
        }
    }

    /**
     * 扫描其它快递
     */
    public void scanOtherExpress(View view) {
        // Returns to the waybill step with both fields cleared; the phone candidate list is not
        // touched here and is replaced when the next barcode is accepted.
        soundUtils.delete();
        currentIndex = 0;
        scanType = 0;
        expressValueEdit.setText("");
        phoneValueEdit.setText("");
        changeScanType();
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes this run once, even though global layout passes
        // repeat.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Without every permission the user is asked, and the camera is then started from
        // onRequestPermissionsResult instead.
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            Log.i("onGlobalLayout","checkPermissions(NEEDED_PERMISSIONS) true");
            initCamera();
        }
    }

    /**
     * Returns true for a null or empty array; otherwise true only when every permission is
     * granted, and the &= form checks all entries rather than stopping at the first denial.
     */
    private boolean checkPermissions(String[] neededPermissions) {
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    /**
     * Asks for camera "0" with a preview between 1280x720 and 1920x1080, drawn into the
     * TextureView at its laid-out size and the current display rotation; this activity receives
     * the open, frame and error callbacks.
     */
    private void initCamera() {
        String brand = Build.BRAND;
        camera2Helper = new Camera2Helper.Builder()
                .brand(brand)
                .cameraListener(this)
                .maxPreviewSize(new Point(1920, 1080))
                .minPreviewSize(new Point(1280, 720))
                .specificCameraId(CAMERA_ID)
                .context(getApplicationContext())
                .previewOn(textureView)
                .previewViewSize(new Point(textureView.getWidth(), textureView.getHeight()))
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();
        camera2Helper.start();
    }

    /**
     * Starts the camera only when every entry in grantResults is granted; an empty grantResults
     * array leaves isAllGranted true, so the camera is started in that case too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            for (int grantedResult : grantResults) {
                isAllGranted &= (grantedResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllGranted) {
                initCamera();
            } else {
                Toast.makeText(NormalActivity.this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Computes the two crop regions in preview-frame pixels once the preview size is known. The
     * boxes are centred vertically on screen, and the code maps screen Y to frame X through scale
     * and screen X to frame Y, which is why onPreview later rotates each crop by 90 degrees.
     */
    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirror;
        this.openedCameraId = cameraId;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //预览图片尺寸比例
        scale = previewSize.getWidth()/(float)screenHeight;

        //screenWidth若分辨率为：1920*1080  宽是横向的
        //screenHeight若分辨率为：1920*1080  高是纵向的

        //screenWidth若分辨率为：1920*1200  宽是横向的
        //screenHeight若分辨率为：1920*1200  高是纵向的

        int boxCenterY = screenHeight / 2;

        // Worked example: a 1080x1920 screen with preview width 1920 gives scale 1.0 and a centre
        // of 960. If dp2px turns 50 dp into 150 px and 70 dp into 210 px, the phone crop spans x
        // 885 to 1035 and y 210 to 870.
        int phoneBoxHalfHeight = ConvertUtils.dp2px(phoneBoxHeightDp) / 2;
        int phoneMargin = ConvertUtils.dp2px(phoneCutMarginDp);
        int expressBoxHalfHeight = ConvertUtils.dp2px(expressBoxHeightDp) / 2;

        //手机识别区域
        phoneCutLeft = (int)((boxCenterY - phoneBoxHalfHeight)*scale);
        phoneCutRight = (int)((boxCenterY + phoneBoxHalfHeight)*scale);
        phoneCutTop = (int)(phoneMargin * scale);
        phoneCutBottom = (int)((screenWidth - phoneMargin) * scale);

        //快递识别区域
        expressCutLeft = (int)((boxCenterY - expressBoxHalfHeight)*scale);
        // Continuing that example, if 120 dp is 360 px the waybill crop spans x 780 to 1140 over
        // the full frame height, since onPreview uses 0 and the preview height as its top and
        // bottom.
        expressCutRight = (int)((boxCenterY + expressBoxHalfHeight)*scale);
    }


    /**
     * Handles each preview frame. In the waybill step every frame is processed; in the phone step
     * currentIndex counts 1, 2, 3, and only the frame where it reaches 3 is processed, after which
     * the counter returns to 0.
     */
    @Override
    public void onPreview(final byte[] y, final byte[] u, final byte[] v, final Size previewSize, final int stride) {

        if(srcMat == null){
            return;
        }

        int splitIndex = 3;

        if(scanType == 1){
            currentIndex ++;
        }

        if(scanType == 0 || (scanType == 1 && currentIndex%splitIndex==0)){
            // Allocated once from the first frame; the factor 3/2 covers the full Y plane plus the
            // interleaved chroma plane of NV21. For height 1080 and stride 1920 that is 3,110,400
            // bytes.
            if(nv21 == null){
                nv21 = new byte[previewSize.getHeight() * stride * 3 / 2];
            }
            // The Y-to-U length ratio picks the converter: 2 means chroma at half width, 4 means
            // half width and half height, and anything else goes to the generic converter.
            if((y.length/u.length) == 2){
                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            }else if((y.length/u.length) == 4){
                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            }else{
                ImageUtil.yuvToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            }
            // The stride is used as the image width, so each row of nv21 is read with its padding.
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Only the crop for the current step is encoded, at JPEG quality 100, which limits the
            // pixels that are decoded and filtered afterwards.
            if(scanType == 0){
                yuvImage.compressToJpeg(new Rect(expressCutLeft,0, expressCutRight, previewSize.getHeight()), 100, bos);
            }else if(scanType == 1){
                yuvImage.compressToJpeg(new Rect(phoneCutLeft,phoneCutTop, phoneCutRight, phoneCutBottom), 100, bos);
            }


            byte[] jpegByteArray = bos.toByteArray();

            final Bitmap bitmapImage = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);

            // The crop is enlarged by a factor of 2 and then turned 90 degrees to match the axis
            // swap used when the crop regions were computed.
            Bitmap scaleBitmap = ImageUtil.scaleBitmap(bitmapImage,2);

            Bitmap currBitmap = TesseractUtil.rotateToDegrees(scaleBitmap, 90);

            org.opencv.android.Utils.bitmapToMat(currBitmap, srcMat);
            // Each filter releases its input and returns a new Mat, so srcMat must be reassigned
            // at every step. The waybill step stops after grey and blur, while the phone step adds
            // thresholding, erosion and dilation before OCR.
            srcMat = doGray(srcMat);
            srcMat = doBlur(srcMat);
            if(scanType == 1){
                srcMat = doBinary(srcMat);
                srcMat = doErode(srcMat);
                srcMat = doDilate(srcMat);
            }

            // The filtered result is written back into the same bitmap, which is then handed to a
            // worker task.
            org.opencv.android.Utils.matToBitmap(srcMat,currBitmap);

            nowTime = new Date().getTime();
            // Scheduling is throttled by the last accepted read of the other kind: a barcode task
            // needs 2000 ms since the last phone, and a phone task needs 1500 ms since the last
            // barcode. Frames inside those windows are filtered but never handed on.
            if(scanType == 0
                    && (nowTime - getPhoneTime) >= 2000
            ){
                imageProcessExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getBarcode(currBitmap);
                    }
                });
            }else if(scanType ==1 && (nowTime - getBarcodeTime) >= 1500){
                imageProcessExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getPhone(currBitmap);
                    }
                });
            }
        }

        // Wraps the counter once it reaches splitIndex, so the modulo test keeps firing on every
        // third frame.
        if(currentIndex>=splitIndex){
            currentIndex = 0;
        }
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraError(Exception e) {
    }

    /**
     * 获取条形码
     */
    public void getBarcode(Bitmap mBitmap) {
        // Reads CODE_39 or CODE_128 only. Pixels are copied into an int array for ZXing's RGB
        // source, and a global histogram binarizer turns them into black and white. A decoded text
        // is used only if CommonUtil.validateExpressNo passes with the GlobData prefixes; the UI
        // thread then fills the waybill field, stamps getBarcodeTime, clears the phone field and
        // candidates, and moves to the phone step.
        if(mBitmap != null){
            int width  = mBitmap.getWidth();
            int height  = mBitmap.getHeight();
            int[] pixels = new int[width * height];
            mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.CODE_128);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置条码内容的编码
            final MultiFormatOneDReader reader = new MultiFormatOneDReader(hints);
            try {
                // NotFoundException, the usual outcome for frames without a barcode, is ignored; a
                // FormatException is only logged.
                Result result = reader.decode(binaryBitmap);
                final String barcode = result.getText();
                if(CommonUtil.validateExpressNo(gd.getStorageNoPrefies(),barcode)){
                    soundUtils.scan();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentIndex = 0;
                            expressValueEdit.setText(barcode);
                            getBarcodeTime = new Date().getTime();

                            scanType = 1;
                            synchronized (NormalActivity.this) {
                                list = new ArrayList<>();
                            }
                            phoneValueEdit.setText("");
                            changeScanType();
                        }
                    });
                }
            } catch (NotFoundException e) {
            } catch (FormatException e) {
                e.printStackTrace();
            }
        }
    }

    public void getPhone(Bitmap mBitmap){

        // The step is checked again because it may have changed between scheduling this task and
        // running it.
        if (scanType == 1) {
           TessBaseAPI tessApi;
           // The cursor is advanced before use under the activity's monitor, so parallel tasks
           // spread over the pool; with a pool of 3 it visits 1, 2, 0, 1 and so on.
           synchronized (this) {
               currTessApiIndex = currTessApiIndex + 1;
               if(currTessApiIndex >= Utils.TESS_POOL_SIZE){
                   currTessApiIndex = 0;
               }
               tessApi = gd.getTessApiPool().get(currTessApiIndex);
           }
            String result;
            // An engine reads one image at a time; a task that gets a busy engine waits for it.
            synchronized (tessApi) {
                tessApi.setImage(mBitmap);
                result = tessApi.getUTF8Text();
                tessApi.clear();
            }
            // Newlines and tabs become spaces before splitting, so each space-separated token is a
            // candidate; runs of spaces yield empty tokens, which the length checks below pass
            // over.
            String[] strs = result.replaceAll("\\n"," ").replaceAll("\\t"," ").split(" ");
            // split returns an empty array only when the text consists entirely of separators.
            if(strs.length == 0){
                return;
            }
            List<String> resultList = new ArrayList<>();
            for(int i=0;i < strs.length;i++){
                resultList.add(strs[i]);
            }

            // Numbers printed in groups are rebuilt from three neighbouring tokens: the last 3
            // characters of the first, a 4-character middle and the first 4 of the third. Example:
            // 138 1234 56789 gives 13812345678.
            if(strs.length >= 3){
                for(int i=0;i<strs.length - 2;i++){
                    if(strs[i].length()>=3
                            && strs[i+1].length() == 4
                            && strs[i+2].length() >= 4){
                        resultList.add(strs[i].substring(strs[i].length() - 3) + strs[i+1] + strs[i+2].substring(0,4));
                    }
                }
            }

            // Each candidate of 11 or more characters is tested by its first and last 11
            // characters, so extra text on one side is tolerated. Example: 8613812345678 gives
            // 86138123456 and 13812345678; an exact 11-character token is tested once.
            for(int j=0; j< resultList.size();j++){
                String tempStr = resultList.get(j);
                if(tempStr.length()>=11){
                    String headStr = tempStr.substring(0,11);
                    String endStr = tempStr.substring(tempStr.length() - 11);
                    ocrResultHandle(headStr);
                    if(!headStr.equals(endStr)){
                        ocrResultHandle(endStr);
                    }

                }
            }
        }
    }

    /**
     * Needs three sightings of the same number before accepting it: the first adds an entry with
     * count 1, the second raises it to 2, and the third finds 2 and schedules the switch.
     * Synchronised on the activity, the same monitor held whenever the list is replaced.
     */
    public synchronized void ocrResultHandle(String phoneNo){
        Matcher phoneMatcher = phonePattern.matcher(phoneNo);
        if (scanType == 1 && phoneMatcher.find()) {
            boolean need = true;
            for(int i=0; i< list.size(); i++){
                final PhoneOCRTemp temp = list.get(i);
                if(temp.getPhone().equals(phoneNo)){
                    need = false;
                    // Only the sighting that finds exactly 2 accepts; on the UI thread it fills
                    // the field, speaks the number when speech is enabled, stamps getPhoneTime,
                    // clears the candidates and returns to the waybill step.
                    if(temp.getSum() == 2){
                        // Counted past 2, so a later sighting before the switch confirms nothing.
                        temp.setSum(temp.getSum() + 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundUtils.scan();
                                currentIndex = 0;
                                phoneValueEdit.setText(temp.getPhone());
                                getPhoneTime = new Date().getTime();
                                if(gd.isTtsAble()){
                                    gd.say(temp.getPhone().trim());
                                }
                                scanType = 0;
                                synchronized (NormalActivity.this) {
                                    list = new ArrayList<>();
                                }
                                changeScanType();
                            }
                        });
                    }else{
                        temp.setSum(temp.getSum() +1);
                    }
                    break;
                }
            }

            if(need){
                PhoneOCRTemp temp = new PhoneOCRTemp();
                temp.setPhone(phoneNo);
                temp.setSum(1);
                list.add(temp);
            }
        }
    }

    private Mat doGray(Mat src) {
        Mat gray = new Mat();
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGRA2GRAY);
        src.release();
        return gray;
    }

    /**
     * A 3x3 Gaussian with sigma 0, which OpenCV derives from the kernel size, smooths noise before
     * thresholding or barcode reading.
     */
    private Mat doBlur(Mat src) {
        Mat blur = new Mat();
        Imgproc.GaussianBlur(src, blur, new org.opencv.core.Size(3, 3), 0);
        src.release();
        return blur;
    }

    private Mat doBinary(Mat src) {
        Mat binary = new Mat();
        // Mean-based adaptive threshold over a 225-pixel block with an offset of 40, inverted so
        // pixels at least 40 below their local mean become 255 and the rest 0.
        Imgproc.adaptiveThreshold(src, binary, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 225, 40);
        src.release();
        return binary;
    }

    /**
     * Three erosion passes with a 1x1 rectangle at the default anchor; the kernel and the input
     * are both released before returning.
     */
    public Mat doErode(Mat src) {
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1, 1), new org.opencv.core.Point(-1, -1));
        Mat eroded = new Mat();
        Imgproc.erode(src, eroded, element, new org.opencv.core.Point(-1, -1), 3);
        element.release();
        src.release();
        return eroded;
    }

    /**
     * Three dilation passes with a 1x1 rectangle at the default anchor, releasing the kernel and
     * the input like doErode.
     */
    public Mat doDilate(Mat src) {
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1, 1), new org.opencv.core.Point(-1, -1));
        Mat dilated = new Mat();
        Imgproc.dilate(src, dilated, element, new org.opencv.core.Point(-1, -1), 3);
        element.release();
        src.release();
        return dilated;
    }

    /**
     * Shows the guide box and tip image for the current step; it touches views, so it runs on the
     * UI thread, and each caller sets scanType before calling it.
     */
    private void changeScanType(){
        if(scanType == 0){
            phoneBox.setVisibility(View.INVISIBLE);
            expressBox.setVisibility(View.VISIBLE);
            stepTipsView.setImageResource(R.drawable.scan_1);
        }else if(scanType == 1){
            phoneBox.setVisibility(View.VISIBLE);
            expressBox.setVisibility(View.INVISIBLE);
            stepTipsView.setImageResource(R.drawable.scan_2);
        }
    }


    public void toastMsg(String msg){
        Toast toast = Toast.makeText(NormalActivity.this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }

    /**
     * Shows a dialog with a single confirm button whose click handler is empty.
     */
    public void alertMsg(final String msg){
        new MyAlertDialog(this)
                .builder()
                .setTitle("温馨提示")
                .setMsg(msg)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                }).show();
    }

    /**
     * Checks in order: a configured shelf, both fields filled (returning silently if not), a
     * waybill of 10 to 30 characters inclusive, then the phone pattern, speaking and showing the
     * first failure. Example: a 9-character waybill fails the length check before the phone is
     * examined.
     */
    public void upHandle(View view) {
        String expressNo = expressValueEdit.getText().toString();
        String phoneNo = phoneValueEdit.getText().toString();

        String storageNo = gd.getStorageNo();
        if("--".equals(storageNo) || TextUtils.isEmpty(storageNo)){
            gd.say("请先配置您的货架编号");
            alertMsg("请先配置您的货架编号");
            return;
        }

        if(TextUtils.isEmpty(expressNo) || TextUtils.isEmpty(phoneNo)){
            return;
        }
        if(expressNo.length() < 10 || expressNo.length() > 30){
            gd.say("请扫描或输入正确的物流单号");
            alertMsg("请扫描或输入正确的物流单号");
            return;
        }

        Matcher phoneMatcher = phonePattern.matcher(phoneNo);
        if(!phoneMatcher.find()){
            gd.say("请识别或输入正确的手机号码");
            alertMsg("请识别或输入正确的手机号码");
            return;
        }
        upExpress(expressNo,phoneNo);
    }

    /**
     * POSTs the waybill, shelf, site id and code, phone and batch flag as JSON. On success it
     * plays the OK sound, shows and speaks the returned number and clears both fields; scanType is
     * left as it was.
     */
    private void upExpress(final String expressNo, final String phoneNo){
        loadingDialog.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject params = new JSONObject();
        params.put("expressNo", expressNo);
        params.put("storageNo", gd.getStorageNo());
        params.put("worksite", gd.getWorkSiteId());
        params.put("worksiteCode", gd.getWorkSiteCode());
        params.put("receiverPhone", phoneNo);
        // The batch flag is read from the checkbox at send time rather than from GlobData.
        params.put("batchIn", batchUpCheckBox.isChecked());
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url("https://api.shelf-service.example/api/expressTosend/simpleIn")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        gd.say("上架失败，请联系系统管理员");
                        alertMsg( "上架失败，请联系系统管理员");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                String res = response.body().string();
                try {
                    JSONObject retObj = JSON.parseObject(res);
                    // Success, message and number are read together on the worker thread; the UI
                    // thread then shows the number as the new tag.
                    final Boolean status = retObj.getBoolean("success");
                    final String message = retObj.getString("message");
                    final String tag = retObj.getString("number");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(status){
                                soundUtils.ok();
                                tagLabel.setText("号：" + tag);
                                gd.say("成功，编号 " + tag);
                                expressValueEdit.setText("");
                                phoneValueEdit.setText("");
                            }else{
                                gd.say(message);
                                alertMsg( message);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("上架失败，请联系系统管理员");
                            alertMsg( "上架失败，请联系系统管理员");
                        }
                    });
                }
            }
        });
    }

    /**
     * The camera is stopped before the base onPause runs.
     */
    @Override
    protected void onPause() {
        if (camera2Helper != null) {
            camera2Helper.stop();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume camera2Helper is still null, so the camera is started from
        // onGlobalLayout instead; later resumes restart it here.
        if (camera2Helper != null) {
            camera2Helper.start();
        }

        // The tag label is refreshed from the server on every resume while a shelf is set.
        String currStorage = gd.getStorageNo();
        if(!"--".equals(currStorage)){
           getCurrTag();
        }

        // Called on every resume with the loading dialog and this activity; getPhone takes its
        // engines from gd.getTessApiPool().
        Utils.loadTessApiPool(gd, loadingDialog, NormalActivity.this);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued recognition tasks finish but accepts no new ones, and the camera
        // helper is released before the base class tears down.
        if (imageProcessExecutor != null) {
            imageProcessExecutor.shutdown();
            imageProcessExecutor = null;
        }
        if (camera2Helper != null) {
            camera2Helper.release();
        }
        super.onDestroy();
    }
}
