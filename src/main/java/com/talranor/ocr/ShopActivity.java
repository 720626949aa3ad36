/*
 * Drives a three-step shelving flow on a live camera preview: read a Code 39/128 parcel barcode,
 * then a phone number by OCR, then a storage-location barcode, and finally submit the form over
 * HTTP. Camera frames arrive in onPreview, which crops the strip for the current step, turns it
 * into a rotated grey OpenCV image and hands it to a worker pool. From there getBarcode, getPhone
 * and getStorageNo fill the form and advance scanType on the UI thread through changeScanType.
 * scanType, currentIndex, prevExpressNo and the phone vote list are shared between the camera
 * callback, the pool threads and the UI thread; the vote list is replaced and counted only under
 * the activity's own lock. The camera starts only after the first layout pass and granted
 * permissions, and no frame is processed until OpenCV has created srcMat.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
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
 * <p>
 * 进程 ： ShopActivity(上架)
 * 扫描快递单条码 → OCR识别手机号码 → 扫描库位码
 */
public class ShopActivity extends AppCompatActivityWithNetCheck implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {
    private static final String TAG = "ShopActivity";

    private GlobData gd;
    private SoundUtils soundUtils; // 播放资源对象

    /**
     * Visible only in step 0. When checked, a decoded parcel number is first looked up on the
     * server, and a phone found there skips the OCR step.
     */
    private CheckBox syncGetPhone; //查询匹配是否联网
    private ImageView stepTipsView; // 操作提示
    private EditText expressValueEdit;
    private EditText phoneValueEdit;
    private EditText storageValueEdit;
    private TextView phoneBox;     // 手机号扫描区域
    private TextView expressBox;   // 快递单号扫描区域
    private TextView storageBox;   // 库位码扫描区域
    private int displayOrientation;
    private boolean isMirrorPreview;
    private String openedCameraId;

    /**
     * Request code that onRequestPermissionsResult matches before it acts on the grant results.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TextureView textureView;
    // 相机辅助类
    private Camera2Helper camera2Helper;
    // 0->快递号识别, 1->手机识别, 2->库位码识别
    private int scanType = 0;
    /**
     * Frame counter for the throttled steps 1 and 2. It is set back to 0 on every step change, so
     * each new step starts counting from its first frame.
     */
    private int currentIndex = 0;
    /**
     * Passed to the helper as the specific camera to open.
     */
    private static final String CAMERA_ID = "0";
    private static final int PROCESS_INTERVAL = 3;
    /**
     * A cached pool, so each frame handed off may get its own thread and several decodes or OCR
     * passes can overlap. It is shut down in onDestroy.
     */
    private ExecutorService imageProcessExecutor;
    /**
     * NV21 buffer allocated on the first processed frame from that frame's height and stride, then
     * reused for every later frame.
     */
    private byte[] nv21;
    private LoaderCallbackInterface mLoaderCallback;

    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Preview pixels per screen pixel. It maps the portrait screen's height onto the landscape
     * preview's width and is used to place both crop rectangles.
     */
    private float scale = 0f;
    // 手机识别区域
    private int phoneCutLeft = 0;
    private int phoneCutRight = 0;
    private int phoneCutTop = 0;
    private int phoneCutBottom = 0;
    private int phoneCutMarginDp = 70; // 距左右边距(默认他们一样)
    /**
     * Height of the on-screen phone box in dp. In preview coordinates it becomes the width of the
     * crop along x, because the preview is rotated against the screen.
     */
    private int phoneBoxHeightDp = 50;

    // 快递号识别区域
    private int expressCutLeft = 0;
    private int expressCutRight = 0;
    /**
     * Height of the on-screen parcel box in dp. It becomes the x range of the strip used by both
     * barcode steps.
     */
    private int expressBoxHeightDp = 120;

    /**
     * Compiled in initPatterns and always used with find(), so a match anywhere in the text
     * passes.
     */
    public Pattern phonePattern; // 手机号匹配规则
    public Pattern storagePattern; // 库位号正则
    public LoadingDialog loadingDialog;
    // 保存提交项信息
    private String expressId;
    /**
     * Either 0 or 1; it picks which submit endpoint upExpress calls.
     */
    private int upType;
    /**
     * Parcel number of the current cycle. Each OCR task carries the value seen when it was queued,
     * and getPhone drops the task if this field has changed since. It is emptied when a storage
     * code is accepted.
     */
    public String prevExpressNo = "";
    /**
     * Set when a storage barcode is accepted; upExpress reads the storage edit text instead.
     */
    private String storageNo;
    /**
     * Stays null until OpenCV reports success, and onPreview skips every frame until then. Each
     * processing stage reassigns it and releases the Mat it was given.
     */
    public Mat srcMat;
    /**
     * Position in the OCR engine pool. It is advanced under the activity lock so that concurrent
     * tasks spread over the engines.
     */
    private int currTessApiIndex = 0;
    private long nowTime = 0;
    /**
     * Time the parcel number was accepted without a phone from the server. Step 1 ignores frames
     * until 1500 ms after it.
     */
    private long getBarcodeTime = 0;
    /**
     * Vote counts per OCR'd phone string. It is read and updated under the activity lock in
     * ocrResultHandle, and it is replaced rather than cleared whenever a new vote round starts.
     */
    private List<PhoneOCRTemp> list = new ArrayList<>();

    /**
     * The order of the init calls matters. The patterns need the application object read first,
     * the keyboard and view callbacks use the patterns and views, and the loading dialog must
     * exist before onResume passes it to the engine pool loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gd = (GlobData) getApplication();
        setContentView(R.layout.activity_shop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // SCREEN_ORIENTATION_LOCKED keeps the current rotation, so the crop geometry taken from
        // the display metrics stays valid while the activity runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        imageProcessExecutor = Executors.newCachedThreadPool();
        onKeyBoardListener();
        initSound();
        initOpenCV();
        initPatterns();
        initView();

        Utils.init(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("处理中...");
    }

    /**
     * 监听键盘的弹出与隐藏
     */
    private void onKeyBoardListener() {
        // Only the hide event matters. Closing the keyboard after editing a field re-derives the
        // current step from what the form holds, so hand-typed values steer the scanning flow.
        SoftKeyBoardListener.setListener(ShopActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                // Moving focus to a neutral view takes it off the edit field before the three
                // values are read.
                findViewById(R.id.focus_tag).requestFocus();
                String expressValue = expressValueEdit.getText().toString();
                String phoneValue = phoneValueEdit.getText().toString();
                String storageNo = storageValueEdit.getText().toString();
                Matcher phoneM = phonePattern.matcher(phoneValue);
                Matcher storageNoM = storagePattern.matcher(storageNo);
                currentIndex = 0;
                // The first gap wins. A parcel under 10 characters goes to step 0. Otherwise a
                // non-matching phone goes to step 1 with fresh votes. Otherwise a matching storage
                // code means the form is complete, and the flow returns to step 0. Otherwise it
                // goes to step 2. Example: valid parcel and phone with an empty storage field
                // gives step 2.
                if (expressValue.length() < 10) {
                    scanType = 0;
                    changeScanType();
                } else if (!phoneM.find()) {
                    scanType = 1;
                    synchronized (ShopActivity.this) {
                        list = new ArrayList<>();
                    }
                    changeScanType();
                } else if (storageNoM.find()) {
                    scanType = 0;
                    changeScanType();
                } else {
                    scanType = 2;
                    changeScanType();
                }
            }
        });
    }

    // 初始化语音
    private void initSound() {
        // Gets the shared sound player and binds it to this activity before any scan can play a
        // sound.
        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }

    private void initPatterns() {
        // 手机，库位号规则
        phonePattern = Pattern.compile(gd.getMobileReg());
        // Storage codes are an uppercase letter, optional digits, then two dash-separated groups
        // of 1 to 4 digits. The pattern is anchored only at the start, so "A12-3-45" and
        // "A12-3-45X" both match, while "a12-3-45" does not.
        storagePattern = Pattern.compile("^[A-Z][0-9]*-{1}[0-9]{1,4}-{1}[0-9]{1,4}");
    }

    public void initOpenCV() {
        // On success this creates the shared srcMat, which is the signal onPreview waits for; any
        // other status goes to the base callback's handling.
        mLoaderCallback = new BaseLoaderCallback(getApplicationContext()) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
                    {
                        srcMat = new Mat();
                        Log.e(TAG, "OpenCV loaded successfully");
                    } break;
                    default:
                    {
                        super.onManagerConnected(status);
                    } break;
                }
            }
            @Override
            public void onPackageInstall(final int operation, InstallCallbackInterface callback) {
            }
        };
        // When the library is bundled, the success path runs synchronously right here. Otherwise
        // loading goes through the OpenCV manager asynchronously, and srcMat stays null until it
        // reports back.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.2.0", getApplicationContext(), mLoaderCallback);
        } else {
            Log.e(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        // The global-layout listener is what starts the camera, because the texture view has its
        // final size only after layout.
        textureView = findViewById(R.id.texture_preview);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        phoneBox = findViewById(R.id.phone_box);
        expressBox = findViewById(R.id.express_box);
        storageBox = findViewById(R.id.storage_box);
        syncGetPhone = findViewById(R.id.syncGetPhone);
        stepTipsView = findViewById(R.id.step_tips);
        expressValueEdit = findViewById(R.id.express_value);
        phoneValueEdit = findViewById(R.id.phone_value);
        storageValueEdit = findViewById(R.id.storage_value);

        // Each of the three fields closes the soft keyboard on Send, Done or an Enter key-down,
        // which triggers the keyboard-hide step logic. Returning true marks the action as
        // consumed.
        expressValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(expressValueEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        phoneValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneValueEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        storageValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(storageValueEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Shows the boxes and hint image for the starting step 0.
        changeScanType();
    }

    /**
     * 扫描新的快递
     *
     * @param v
     */
    public void scanOtherExpress(View v) {
        // Button handler for a new parcel. Only the sound, the three fields, the frame counter and
        // the step are reset here.
        soundUtils.delete();
        currentIndex = 0;
        scanType = 0;
        expressValueEdit.setText("");
        phoneValueEdit.setText("");
        storageValueEdit.setText("");
        changeScanType();
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes this run only once. By now textureView's width and
        // height are known, and initCamera passes them as the preview view size.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            Log.i("onGlobalLayout", "checkPermissions(NEEDED_PERMISSIONS) true");
            initCamera();
        }
    }

    /**
     * 检查权限
     *
     * @param neededPermissions 需要的权限
     * @return 是否都允许
     */
    private boolean checkPermissions(String[] neededPermissions) {
        // Having no permissions to check counts as all granted.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            // The &= keeps checking every permission, and a single denial leaves the result false.
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    private void initCamera() {
        String brand = Build.BRAND; //手机厂商

        // The preview size is bounded between 1280×720 and 1920×1080. Frames come back through
        // onPreview and the open event through onCameraOpened, both on this activity.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array leaves isAllGranted true, and the camera starts.
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllGranted) {
                initCamera();
            } else {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        // The orientation, mirror flag and camera id are only stored. The crop rectangles below
        // are derived from the preview size against the screen size.
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirror;
        this.openedCameraId = cameraId;
        // 设备的分辨率，与相机获取的分辨率不同
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // 比例
        scale = (float) previewSize.getWidth() / screenHeight;
        int screenCenterY = screenHeight / 2;
        int phoneBoxPx = ConvertUtils.dp2px(phoneBoxHeightDp);
        int phoneCutMarginPx = ConvertUtils.dp2px(phoneCutMarginDp);
        int expressBoxPx = ConvertUtils.dp2px(expressBoxHeightDp);
        // The phone box is centred on screenCenterY and reaches half its height to each side, in
        // preview x units. If dp2px returns 150 and screenCenterY is 1080, the cut runs from
        // 1005 * 0.889 = 893 to 1155 * 0.889 = 1026.
        phoneCutLeft = (int) ((screenCenterY - (phoneBoxPx / 2)) * scale);
        phoneCutRight = (int) ((screenCenterY + (phoneBoxPx / 2)) * scale);
        // The top and bottom of the phone crop are the side margins, mapped to preview y. If dp2px
        // returns 210 on a 1080-wide screen, the crop runs from 210 * 0.889 = 186 to 870 * 0.889 =
        // 773.
        phoneCutTop = (int) (phoneCutMarginPx * scale);
        phoneCutBottom = (int) ((screenWidth - phoneCutMarginPx) * scale);

        // The parcel strip uses the same centre with the taller box and spans the whole preview
        // height. If dp2px returns 360, it runs from 900 * 0.889 = 800 to 1260 * 0.889 = 1120.
        expressCutLeft = (int) ((screenCenterY - (expressBoxPx / 2)) * scale);
        expressCutRight = (int) ((screenCenterY + (expressBoxPx / 2)) * scale);
    }

    /**
     * Runs on the camera callback thread for each frame. It crops the region for the current step,
     * converts it into a grey OpenCV image, and queues the matching decoder on the pool. Nothing
     * happens until OpenCV has created srcMat.
     */
    @Override
    public void onPreview(final byte[] y, byte[] u, byte[] v, final Size previewSize, final int stride) {
        if (srcMat != null) {
            // In steps 1 and 2 only every third frame is processed. currentIndex counts 1, 2, 3,
            // the frame at 3 is used, and it is then reset to 0 below. Step 0 decodes every frame.
            if (scanType == 1 || scanType == 2) {
                currentIndex++;
            }
            if (scanType == 0 || (scanType == 2 && currentIndex % PROCESS_INTERVAL == 0) || (scanType == 1 && currentIndex % PROCESS_INTERVAL == 0)) {
                // The buffer length is fixed by the first processed frame: height × stride × 3/2,
                // which is the NV21 size for a stride-wide luma plane plus its interleaved chroma.
                if (nv21 == null) {
                    // 数据只会被创建一次
                    nv21 = new byte[previewSize.getHeight() * stride * 3 / 2];
                }
                // 根据 Y 与 U 平面的长度比选择转换方式
                if (y.length / u.length == 2) {
                    // Integer division decides the branch. A 2,073,600-byte Y plane with a
                    // 1,036,799-byte U plane gives 2 and takes this path; a 518,400-byte U plane
                    // gives 4 and takes the next one.
                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                } else if (y.length / u.length == 4) {
                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                } else {
                    ImageUtil.yuvToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
                }
                // The JPEG round trip does the cropping: compressToJpeg encodes only the given
                // rectangle, in the preview coordinates computed in onCameraOpened, at quality
                // 100.
                YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Both barcode steps use the parcel strip over the full height; the phone step
                // uses its own narrower rectangle.
                if (scanType == 0 || scanType == 2) {
                    yuv.compressToJpeg(new Rect(expressCutLeft, 0, expressCutRight, previewSize.getHeight()), 100, bos);
                } else if (scanType == 1) {
                    yuv.compressToJpeg(new Rect(phoneCutLeft, phoneCutTop, phoneCutRight, phoneCutBottom), 100, bos);
                }

                byte[] bytes = bos.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The crop is scaled by 2 and turned 90 degrees before recognition.
                bmp = ImageUtil.scaleBitmap(bmp, 2f);
                bmp = TesseractUtil.rotateToDegrees(bmp, 90);
                // bitmapToMat fills the shared srcMat. Each stage then returns a new Mat and
                // releases its input, so srcMat always ends up holding the last stage's result.
                org.opencv.android.Utils.bitmapToMat(bmp, srcMat);
                srcMat = doGray(srcMat);
                srcMat = doBlur(srcMat);
                // Only the OCR step adds thresholding and morphology; the barcode steps decode
                // from the blurred grey image.
                if (scanType == 1) {
                    srcMat = doBinary(srcMat);
                    srcMat = doErode(srcMat);
                    srcMat = doDilate(srcMat);
                }
                // The processed Mat is written back into the same bitmap, and that bitmap is what
                // the queued task reads.
                org.opencv.android.Utils.matToBitmap(srcMat, bmp);
                final Bitmap finalBmp = bmp;

                nowTime = new Date().getTime();

                if (scanType == 0) {
                    imageProcessExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getBarcode(finalBmp);
                        }
                    });
                } else if (scanType == 1) {
                    // 识别快递单号1.5秒后再扫描手机
                    if (nowTime - getBarcodeTime >= 1500) {
                        // prevExpressNo is captured now, so getPhone can drop this frame if the
                        // parcel has changed by the time the task runs.
                        final String expressNo = prevExpressNo;
                        imageProcessExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getPhone(expressNo, finalBmp);
                            }
                        });
                    }
                } else if (scanType == 2) {
                    imageProcessExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getStorageNo(finalBmp);
                        }
                    });
                }
            }
            // Wrapping the counter at 3 keeps currentIndex within 0 to 3 across the throttled
            // steps.
            if (currentIndex >= PROCESS_INTERVAL) {
                currentIndex = 0;
            }
        }
    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {

    }

    /**
     * 识别快递单条码
     *
     * @param bitmap
     */
    public void getBarcode(Bitmap bitmap) {
        // Decodes a Code 39 or Code 128 barcode from the grey strip with a global-histogram
        // binarizer. A decoded text counts as a parcel number only when CommonUtil accepts it
        // against the configured prefixes and it does not also match the storage pattern. A
        // NotFoundException, the usual result on frames without a barcode, is ignored.
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
            Vector<BarcodeFormat> vector = new Vector<BarcodeFormat>();
            vector.add(BarcodeFormat.CODE_39); // 设置需要解析的条码类型
            vector.add(BarcodeFormat.CODE_128);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
            // 设置默认编码格式 用于条形码识别后的数据格式为中文时得以格式化
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
            MultiFormatOneDReader reader = new MultiFormatOneDReader(hints);
            try {
                Result result = reader.decode(binaryBitmap);
                final String barcode = result.getText();
                Matcher storageNoM = storagePattern.matcher(barcode);
                if (CommonUtil.validateExpressNo(gd.getStorageNoPrefies(), barcode) && !storageNoM.find()) {  // 匹配物流单
                    soundUtils.scan();
                    // Switching to step 1 here, on the pool thread, stops later frames from going
                    // to barcode decoding while the lookup or the UI update is pending.
                    scanType = 1;
                    synchronized (this) {
                        list = new ArrayList<>();
                    }
                    // With the checkbox on, the number is looked up with a GET that carries the
                    // bearer token; a phone found there skips OCR.
                    if (syncGetPhone.isChecked()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.show();
                            }
                        });
                        String url = "https://wx.parcel-service.example/api/expressTosend/getPhoneByExpressNo/" + barcode;
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + gd.getToken())
                                .get()
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network failure returns to step 0, so the barcode gets scanned
                                // again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                        scanType = 0;
                                        gd.say("网络请求失败，请重试或联系系统管理员");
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
                                // The body is read on the OkHttp thread; only the dialog and view
                                // changes are posted to the UI thread.
                                String result = response.body().string();
                                try {
                                    final JSONObject data = JSON.parseObject(result);
                                    final Boolean status = data.getBoolean("success");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When success is true, the phone and record id come
                                            // from the server, upType 1 selects the second submit
                                            // endpoint, and the flow jumps to step 2. Otherwise
                                            // the phone must be read by OCR, starting 1.5 s after
                                            // getBarcodeTime.
                                            if (status) {
                                                String mobile = data.getString("phone");
                                                expressId = data.getString("_id");
                                                currentIndex = 0;
                                                expressValueEdit.setText(barcode);
                                                phoneValueEdit.setText(mobile);
                                                upType = 1;
                                                scanType = 2;
                                                prevExpressNo = barcode;
                                                changeScanType();
                                            } else {
                                                currentIndex = 0;
                                                expressValueEdit.setText(barcode);
                                                phoneValueEdit.setText("");
                                                storageValueEdit.setText("");
                                                upType = 0;
                                                scanType = 1;
                                                prevExpressNo = barcode;
                                                getBarcodeTime = new Date().getTime();
                                                changeScanType();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    // An unparseable JSON response also returns to step 0.
                                    e.printStackTrace();
                                    scanType = 0;
                                    gd.say("网络请求失败，请重试或联系系统管理员");
                                }
                            }
                        });
                    } else {
                        // Without the lookup, the same step-1 setup is applied directly, and
                        // getBarcodeTime starts the 1.5 s delay before OCR.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentIndex = 0;
                                expressValueEdit.setText(barcode);
                                phoneValueEdit.setText("");
                                storageValueEdit.setText("");
                                upType = 0;
                                scanType = 1;
                                prevExpressNo = barcode;
                                getBarcodeTime = new Date().getTime();
                                changeScanType();
                            }
                        });
                    }
                }
            } catch (NotFoundException e) {
            } catch (FormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OCR识别手机号码
     *
     * @param bitmap
     */
    public void getPhone(String currExpressNo, Bitmap bitmap) {
        // Runs on a pool thread. It reads all text in the phone crop with one engine from the
        // shared pool, splits it into tokens, and adds joins of numbers printed in groups. Every
        // 11-character window from each candidate's start and end then goes to ocrResultHandle for
        // voting. Frames that arrive after the step or the parcel changed are dropped.
        if (scanType == 1) {
            // 快递单号已切换时不再识别
            if (!currExpressNo.equals(this.prevExpressNo)) {
                return;
            }

            final TessBaseAPI tessBaseAPI;
            synchronized (this) {
                // Round-robin under the activity lock. The index is advanced before use, so with a
                // pool of 3, successive tasks get engines 1, 2, 0, 1.
                currTessApiIndex++;
                if (currTessApiIndex >= Utils.TESS_POOL_SIZE) {
                    currTessApiIndex = 0;
                }
                tessBaseAPI = gd.getTessApiPool().get(currTessApiIndex);
            }
            final String finalRes;
            // An engine reads one image at a time; a task that gets a busy engine waits for it.
            synchronized (tessBaseAPI) {
                tessBaseAPI.setImage(bitmap);
                finalRes = tessBaseAPI.getUTF8Text();
                tessBaseAPI.clear();
            }
            // 分解，过滤
            String[] resList = finalRes.replaceAll("\\n", " ").replaceAll("\\t", " ").split(" ");
            if (resList.length == 0) {
                return;
            }

            List<String> arr = new ArrayList<>();
            for (int i=0; i<resList.length; i++) {
                arr.add(resList[i]);
            }

            // Recovers numbers printed in 3-4-4 groups: the last 3 characters of a token, a
            // 4-character token, then the first 4 characters of the next token. Example: "No123",
            // "4567", "8901x" gives "12345678901".
            if (resList.length >= 3) {
                for (int i=0; i<resList.length - 2; i++) {
                    if (resList[i].length() >= 3 && (resList[i+1].length() == 4) && (resList[i+2].length() >= 4)) {
                        String r1 = resList[i].substring(resList[i].length() - 3) + resList[i+1] + resList[i+2].substring(0, 4);
                        arr.add(r1);
                    }
                }
            }

            // Candidates shorter than 11 characters are skipped. For a longer one, both its first
            // and last 11 characters are voted: "012345678901" yields "01234567890" and
            // "12345678901". An exact 11-character candidate is voted once.
            for (int j=0; j<arr.size(); j++) {
                final String phone = arr.get(j);
                if (phone.length() >= 11) {
                    String phone_left = phone.substring(0,11);
                    String phone_right = phone.substring(phone.length() - 11);
                    ocrResultHandle(phone_left);
                    if (!phone_left.equals(phone_right)) {
                        ocrResultHandle(phone_right);
                    }
                }
            }
        }
    }

    /**
     * Needs three sightings of the same matching number in one round before it accepts that
     * number. It is synchronized on the activity, the same lock used wherever list is replaced.
     * Trace: the first sighting adds sum 1, the second raises it to 2, and the third finds 2 and
     * posts the switch.
     */
    public synchronized void ocrResultHandle(final String phone) {
        Matcher m = phonePattern.matcher(phone);
        if (scanType == 1 && m.find()) {
            boolean find = false;
            for (int i=0; i<list.size(); i++) {
                final PhoneOCRTemp temp = list.get(i);
                if (temp.getPhone().equals(phone)) {
                    find = true;
                    if (temp.getSum() == 2) {
                        // Counted past 2, so a later sighting before the switch confirms nothing.
                        temp.setSum(temp.getSum() + 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundUtils.scan();
                                currentIndex = 0;
                                phoneValueEdit.setText(temp.getPhone());
                                if (gd.isTtsAble()) {
                                    gd.say(temp.getPhone().trim());
                                }
                                // Step 2 and a fresh vote list start together, so votes never
                                // carry over to the next parcel.
                                scanType = 2;
                                synchronized (ShopActivity.this) {
                                    list = new ArrayList<>();
                                }
                                changeScanType();
                            }
                        });
                        return;
                    } else {
                        temp.setSum(temp.getSum() + 1);
                    }
                    break;
                }
            }
            // A string not yet in the list starts at 1; strings are compared exactly.
            if (!find) {
                final PhoneOCRTemp temp = new PhoneOCRTemp();
                temp.setPhone(phone);
                temp.setSum(1);
                list.add(temp);
            }
        }
    }

    /**
     * Same Code 39/128 decode as getBarcode, but only text matching the storage pattern is
     * accepted. On a match it fills the storage field, empties prevExpressNo, and returns to step
     * 0 with the form still filled, ready for upShopHandle.
     */
    public void getStorageNo(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
            Vector<BarcodeFormat> vector = new Vector<BarcodeFormat>();
            vector.add(BarcodeFormat.CODE_39); // 设置需要解析的条码类型
            vector.add(BarcodeFormat.CODE_128);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
            // 设置默认编码格式 用于条形码识别后的数据格式为中文时得以格式化
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
            MultiFormatOneDReader reader = new MultiFormatOneDReader(hints);
            try {
                Result result = reader.decode(binaryBitmap);
                final String storageBarcode = result.getText();
                Matcher m = storagePattern.matcher(storageBarcode);
                if (m.find()) {
                    soundUtils.scan();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentIndex = 0;
                            prevExpressNo = "";
                            storageNo = storageBarcode;
                            storageValueEdit.setText(storageBarcode);
                            scanType = 0;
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

    /**
     * Submit button handler. A first submission never sets needSetOthersOut.
     */
    public void upShopHandle(View v) {
        upExpress(false);
    }

    /**
     * Reads the three fields fresh, so any hand edits are what gets sent. The checks run in order:
     * parcel length 10 to 30, then phone pattern, then storage pattern, stopping at the first
     * failure before any request is made.
     */
    private void upExpress(Boolean needSetOthersOut) {
        final String expressValue = expressValueEdit.getText().toString();
        String phoneValue = phoneValueEdit.getText().toString();
        String storageNo = storageValueEdit.getText().toString();
        Matcher phoneM = phonePattern.matcher(phoneValue);
        Matcher storageNoM = storagePattern.matcher(storageNo);

        if ((expressValue.length() < 10) || (expressValue.length() > 30)) {
            gd.say("请扫描或输入正确的物流单号");
            return;
        } else if (!phoneM.find()) {
            gd.say("请识别或输入正确的手机号码");
            return;
        } else if (!storageNoM.find()) {
            gd.say("请扫描或输入正确的库位编号");
            return;
        } else {
            loadingDialog.show();
        }

        // 链接
        String api_express_net_target = "https://wx.parcel-service.example/api/expressTosend/upCompatible0";
        // upType 1 is set only after a successful server lookup, which is also the only place
        // expressId is assigned. Both are cleared with the form.
        if (upType != 0) {
            api_express_net_target = "https://wx.parcel-service.example/api/expressTosend/upCompatible1";
        }

        // The body always carries expressId, which stays null unless the server lookup set it, and
        // needSetOthersOut. It is sent as a JSON PUT with the bearer token.
        OkHttpClient client = new OkHttpClient();
        JSONObject json_param = new JSONObject();
        json_param.put("expressNo", expressValue);
        json_param.put("storageNo", storageNo);
        json_param.put("worksite", gd.getWorkSiteId());
        json_param.put("receiverPhone", phoneValue);
        json_param.put("expressId", expressId);
        json_param.put("needSetOthersOut", needSetOthersOut);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_param.toString());
        Request request = new Request.Builder()
                .url(api_express_net_target)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .put(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("网络请求失败，请重试或联系系统管理员");
                        loadingDialog.dismiss(); // 取消加载提示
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
                final String result = response.body().string();
                try {
                    final JSONObject json_obj = JSON.parseObject(result);
                    final Boolean has_success = json_obj.getBoolean("success");
                    final String errCode = json_obj.getString("errCode");
                    final String msg = json_obj.getString("message");
                    // On success the ok sound plays, every piece of cycle state is reset
                    // (including upType and expressId), and the flow returns to step 0.
                    if (has_success) {
                        // 播放成功标识语音、重置环境
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundUtils.ok();
                                gd.say("上架成功");
                                currentIndex = 0;
                                scanType = 0;
                                upType = 0;
                                expressId = null;
                                expressValueEdit.setText("");
                                phoneValueEdit.setText("");
                                storageValueEdit.setText("");
                                changeScanType();
                            }
                        });
                    } else {
                        gd.say(msg);

                        // errCode shopUpErr02 offers a forced resubmission and keeps the form. Any
                        // other failure clears the form and shows the message in a dialog.
                        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ("shopUpErr02".equals(errCode)) {
                                    forceUp(msg);
                                } else {
                                    currentIndex = 0;
                                    scanType = 0;
                                    upType = 0;
                                    expressId = null;
                                    expressValueEdit.setText("");
                                    phoneValueEdit.setText("");
                                    storageValueEdit.setText("");
                                    changeScanType();
                                    alertMsg(msg);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // An unparseable response leaves the form and the step unchanged.
                    e.printStackTrace();
                    gd.say("网络请求失败，请重试或联系系统管理员");
                }
            }
        });
    }

    /**
     * Confirm resends the same fields with needSetOthersOut true. Cancel returns to step 2 with
     * the form intact, so the storage code can be scanned again. Dialog errors are only logged.
     */
    public void forceUp(String msg) {
        try {
            new MyAlertDialog(this).builder().setTitle("温馨提示")
                    .setMsg(msg)
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            upExpress(true);
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gd.say("");

                            scanType = 2;
                            changeScanType();
                        }
                    }).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***********************************************************************************************
     ** OpenCV 核心处理函数
     ***********************************************************************************************/
    private Mat doGray(Mat input) {
        // 1.转化成灰色
        Mat gray = new Mat();
        // Converts the 4-channel bitmap Mat to a single grey channel and releases the input.
        Imgproc.cvtColor(input, gray, Imgproc.COLOR_BGRA2GRAY);
        input.release();
        return gray;
    }

    /**
     * 3×3 Gaussian blur; a sigma of 0 makes OpenCV derive it from the kernel size.
     */
    private Mat doBlur(Mat input) {
        Mat blurImage = new Mat();
        Imgproc.GaussianBlur(input, blurImage, new org.opencv.core.Size(3, 3), 0);
        input.release();
        return blurImage;
    }

    /**
     * Adaptive mean threshold over a 225×225 neighbourhood, inverted, so a pixel becomes 255 only
     * when it is at least 40 below its local mean. Example: a mean of 180 gives a threshold of
     * 140, so 100 turns white and 170 turns black, and dark text ends up white on black.
     */
    private Mat doBinary(Mat input) {
        Mat dest = new Mat();
        double max_value = 255d;
        int adaptive_method = Imgproc.ADAPTIVE_THRESH_MEAN_C;
        int threshold_type = Imgproc.THRESH_BINARY_INV;
        int block_size = 225;
        double C = 40d;
        Imgproc.adaptiveThreshold(input, dest, max_value, adaptive_method, threshold_type, block_size, C);
        input.release();
        return dest;
    }

    /**
     * Erodes with a 1×1 rectangular kernel anchored at its centre for three iterations, then
     * releases both the kernel and the input.
     */
    public Mat doErode(Mat src) {
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1f, 1f), new org.opencv.core.Point(-1, -1));
        Mat erodeImg = new Mat();
        Imgproc.erode(src, erodeImg, kernel, new org.opencv.core.Point(-1, -1), 3);
        kernel.release();
        src.release();
        return erodeImg;
    }

    /**
     * Dilates with the same 1×1 kernel and three iterations as doErode, releasing the kernel and
     * the input.
     */
    public Mat doDilate(Mat src) {
        //获取自定义核
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1, 1), new org.opencv.core.Point(-1, -1));
        Mat dilateImg = new Mat();
        //膨胀操作
        Imgproc.dilate(src, dilateImg, kernel, new org.opencv.core.Point(-1, -1), 3);
        kernel.release();
        src.release();

        return dilateImg;
    }

    /**
     * 配置状态，此处没有提示、仅仅通过照片引导操作、减少页面干扰数据
     */
    private void changeScanType() {
        // Shows only the box and hint image for the current step; the lookup checkbox is visible
        // only in step 0. Values outside 0 to 2 change nothing. It touches views, so pool threads
        // reach it through runOnUiThread.
        if (this.scanType == 0) {
            phoneBox.setVisibility(View.INVISIBLE);
            expressBox.setVisibility(View.VISIBLE);
            syncGetPhone.setVisibility(View.VISIBLE);
            storageBox.setVisibility(View.INVISIBLE);
            stepTipsView.setImageResource(R.drawable.storage_1);
        } else if (this.scanType == 1) {
            phoneBox.setVisibility(View.VISIBLE);
            expressBox.setVisibility(View.INVISIBLE);
            syncGetPhone.setVisibility(View.INVISIBLE);
            storageBox.setVisibility(View.INVISIBLE);
            stepTipsView.setImageResource(R.drawable.storage_2);
        } else if (this.scanType == 2) {
            phoneBox.setVisibility(View.INVISIBLE);
            expressBox.setVisibility(View.INVISIBLE);
            syncGetPhone.setVisibility(View.INVISIBLE);
            storageBox.setVisibility(View.VISIBLE);
            stepTipsView.setImageResource(R.drawable.storage_3);
        }
    }

    /**
     * 信息提示窗
     *
     * @param msg
     */
    public void alertMsg(String msg) {
        // The confirm listener does nothing further.
        new MyAlertDialog(this).builder().setTitle("温馨提示")
                .setMsg(msg)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    /**
     * Stops the camera so no frames arrive while paused. The helper is kept and started again in
     * onResume.
     */
    @Override
    protected void onPause() {
        if (camera2Helper != null) {
            camera2Helper.stop();
        }
        super.onPause();
    }

    /**
     * On the first resume the helper does not exist yet, since it is built after layout and
     * permissions. The OCR engine pool is loaded on every resume, using the loading dialog made in
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (camera2Helper != null) {
            camera2Helper.start();
        }
        // 加载解析池
        Utils.loadTessApiPool(gd, loadingDialog, this);
    }

    /**
     * shutdown lets tasks already queued run to the end but accepts no new ones; the camera helper
     * is then released.
     */
    @Override
    protected void onDestroy() {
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
