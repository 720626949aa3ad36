/*
 * Runs a camera-driven intake screen for one locker cabinet. It reads a parcel barcode from the
 * live preview, then gets a receiver phone number either by OCR or from a server lookup, and
 * submits both to the server, which later reports the outcome over a socket.io connection. The
 * field scanType carries the flow: 0 sends cropped, cleaned frames to the ZXing barcode reader, 1
 * sends every third frame to a pooled Tesseract engine whose text is voted on in ocrResultHandle,
 * and 2 stops frame processing until the fields are submitted or reset. Camera setup waits for the
 * first layout pass and the permission grant, and onCameraOpened must compute the crop rectangles
 * before onPreview uses them. Frame work runs on a thread pool, while the UI, HTTP callbacks and
 * socket listeners share scanType, prevExpressNo, expressId, isWaiting, isDelaying and the
 * candidate list.
 */
package com.talranor.ocr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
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
 * Acts as its own layout listener, to start the camera once the preview view has a size, and as
 * its own camera listener, to receive the open event and every preview frame.
 */
public class PutinActivity extends AppCompatActivityWithNetCheck implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {
    private static final String TAG = "PutinActivity";
    /**
     * Request code that onRequestPermissionsResult matches before it decides whether to start the
     * camera.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    /**
     * In the phone stage only frames where currentIndex is a multiple of this value are processed:
     * the counter goes 1, 2, 3, frame 3 is processed, and the counter is then reset to 0.
     */
    private static final int PROCESS_INTERVAL = 3;
    /**
     * All three must be granted before initCamera runs, whether checked up front or after the
     * request dialog.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Application object that supplies the login user id, work site id, token, phone regex,
     * express prefixes, the Tesseract pool and gd.say.
     */
    private GlobData gd;
    private SoundUtils soundUtils;
    /**
     * Cabinet identity from the launching intent; boxId is part of the socket event names and of
     * the submit and receipt requests, so it must be read before initSocket.
     */
    private String boxId;
    private Integer subBoxNo;
    private String subBoxId;
    private TextureView textureView;
    private TextView expressBox;
    private TextView phoneBox;

    private TextView ableCountLabel;
    private ImageView ableCountImg;
    /**
     * Remaining free cells in the cabinet: decremented by the success and close-cell socket
     * events, and the screen finishes once it reaches 0 or below.
     */
    private Integer ableCount;
    /**
     * When checked, an accepted barcode triggers a server lookup for the phone number instead of
     * going straight to phone OCR.
     */
    private CheckBox syncGetPhone;
    private ImageView stepTipsView;

    private Camera2Helper camera2Helper;
    /**
     * NV21 frame buffer, allocated on the first processed frame and reused for every later one.
     */
    private byte[] nv21;
    private String openedCameraId;
    /**
     * Stays null until OpenCV loads, and onPreview ignores frames until then; the image helpers
     * replace it with a new Mat at each step.
     */
    public Mat srcMat;
    /**
     * Compiled from gd.getMobileReg(); the keyboard listener, ocrResultHandle, up and doPutin all
     * test with find(), so a match anywhere in the text counts.
     */
    public Pattern phonePattern;
    private LoaderCallbackInterface mLoaderCallback;

    private EditText expressValueEdit;
    private EditText phoneValueEdit;

    public LoadingDialog loadingDialog;

    // socket-io
    private Handler mainHandler;
    /**
     * Subscribed in initSocket, and stripped of listeners and disconnected in onDestroy.
     */
    private Socket mSocket;
    private Boolean isConnected = false;
    private String companyId;
    /**
     * "-1" means no server record is linked; a successful phone lookup stores the record id here,
     * and putin sends the value as is. It is reset after a success event and by scanOtherExpress.
     */
    private String expressId = "-1";
    /**
     * True from a successful submit until a success or failure socket event for the same express
     * number; onPreview skips all frames while it is set.
     */
    private Boolean isWaiting = false;
    /**
     * Set for 3000 ms after the lookup supplies a phone, during which onPreview skips frames.
     */
    private Boolean isDelaying = false;



    /**
     * Stage of the flow: 0 barcode, 1 phone OCR, 2 both values present. Read by onPreview,
     * getPhone and ocrResultHandle on worker threads, and written from the UI thread and from
     * getBarcode.
     */
    private int scanType = 0;
    /**
     * Frame counter for the phone stage; reset to 0 whenever a stage changes so the
     * every-third-frame cadence restarts.
     */
    private int currentIndex = 0;
    private int displayOrientation;
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Preview pixels per screen pixel, set in onCameraOpened; it maps the on-screen boxes into
     * preview-frame coordinates.
     */
    private float scale = 0;
    private boolean isMirrorPreview;
    /**
     * Phone crop rectangle in preview-frame coordinates, computed from the dp sizes below in
     * onCameraOpened.
     */
    private int phoneCutLeft = 0;
    private int phoneCutRight = 0;
    private int phoneCutTop = 0;
    private int phoneCutBottom = 0;
    private int phoneCutMarginDp = 70;
    private int phoneBoxHeightDp = 50;
    /**
     * Horizontal bounds of the express crop in preview-frame coordinates; it spans the full frame
     * height.
     */
    private int expressCutLeft = 0;
    private int expressCutRight = 0;
    private int expressBoxHeightDp = 120;

    /**
     * Express number accepted for the current parcel; getPhone drops OCR results whose captured
     * number no longer matches it.
     */
    public String prevExpressNo = "";
    /**
     * Round-robin cursor into the Tesseract pool; advanced under the activity lock in getPhone.
     */
    private int currTessApiIndex = 0;

    private long nowTime = 0;
    /**
     * Time a barcode was accepted; phone OCR waits 1500 ms after it.
     */
    private long getBarcodeTime =0;
    /**
     * Time a phone was confirmed or looked up; barcode decoding waits 2000 ms after it.
     */
    private long getPhoneTime =0;
    /**
     * Cached pool, so recognition for successive frames may run in parallel on separate workers.
     */
    private ExecutorService imageProcessExecutor;

    /**
     * Candidate phone numbers with sighting counts; replaced with a new list under the activity
     * lock each time a barcode is accepted or a phone is confirmed.
     */
    private List<PhoneOCRTemp> list = new ArrayList<>();
    private int phoneOCRTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // gd must be set before initSocket and initPatterns, which read ids and the regex from it.
        super.onCreate(savedInstanceState);

        gd = (GlobData) getApplication();

        setContentView(R.layout.activity_putin);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Locks the current orientation, because the crop rectangles are computed only once, in
        // onCameraOpened.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        imageProcessExecutor = Executors.newCachedThreadPool();

        Intent intent = this.getIntent();
        boxId = intent.getStringExtra("boxId");
        subBoxId = intent.getStringExtra("subBoxId");
        // A missing subBoxNo or ableCount extra defaults to 0; with ableCount 0 the cell label
        // shows the exhausted state right away.
        subBoxNo = intent.getIntExtra("subBoxNo", 0);
        ableCount = intent.getIntExtra("ableCount", 0);

        // Runs after the extras are read, since the event names include boxId.
        initSocket();
        onKeyBoardListener();
        initSound();
        initOpenCV();
        initPatterns();
        // initView ends with changeScanType, so the barcode stage visuals are set before the
        // camera starts.
        initView();

        Utils.init(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        mainHandler = new Handler(getApplicationContext().getMainLooper());

        // Must follow initView, as it writes to the label and image found there.
        initAbleTips(ableCount);

    }

    /**
     * Registers every listener before connect() so no early event is missed. The success and
     * close-cell event names are scoped to this cabinet and the logged-in user, and the failure
     * event to the work site and user, so events for other cabinets never reach this screen. A
     * malformed URI is rethrown unchecked, which ends onCreate with an exception.
     */
    public void initSocket() {
        try {
            mSocket = IO.socket("https://socket.lockerapp.example/");
            mSocket.on(
                    Socket.EVENT_CONNECT, onConnect
            );
            mSocket.on(
                    Socket.EVENT_DISCONNECT, onDisconnect
            );
            mSocket.on(
                    Socket.EVENT_CONNECT_ERROR, onConnectError
            );
            mSocket.on(
                    "connect_timeout",  onConnectError
            );
            String  successEvent = "batchPutinSuccess-" + boxId + "-" + gd.getLoginUserId();
            mSocket.on(
                    successEvent, onSuccessMessage
            );
            String justCloseCellEvent = "batchPutinJustCloseCell-" + boxId + "-" + gd.getLoginUserId();
            mSocket.on(
                    justCloseCellEvent, onJustCloseCellMessage
            );
            String  failEvent = "handleErr-" + gd.getWorkSiteId() + "-" + gd.getLoginUserId();
            mSocket.on(
                    failEvent, onFailMessage
            );
            // 最后连接
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * socket.io calls listeners off the main thread, so every listener here moves its work to the
     * UI thread.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!PutinActivity.this.isConnected) {
                        PutinActivity.this.isConnected = true;
                    }
                    Log.e("socket", "socket connected...");
                }
            });
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PutinActivity.this.isConnected = false;
                    Toast.makeText(PutinActivity.this, "SOCKET连接断开...", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Shared by the connect-error and connect-timeout events.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PutinActivity.this, "SOCKET连接失败...", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * args[0] is cast to a String express number; the event is acted on only when it equals the
     * express field's current text, so reports for another parcel change nothing. While cells
     * remain, the screen sends a receipt and resets to the barcode stage; otherwise it clears the
     * fields and finishes 2000 ms later. Example: ableCount 1 becomes 0, so the finishing branch
     * runs.
     */
    private Emitter.Listener onSuccessMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String targetExpressNo = (String) args[0];
                    if (targetExpressNo.equals(expressValueEdit.getText().toString())) {
                        // Clearing isWaiting lets onPreview process frames again.
                        PutinActivity.this.isWaiting = false;
                        ableCount--;

                        initAbleTips(ableCount);

                        expressId = "-1";

                        if (ableCount > 0) {
                            // Already on the UI thread; posting runs the reset after the current
                            // runnable returns.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends the delivery receipt for this express number before
                                    // the fields are cleared.
                                    socketMsgFeedback(targetExpressNo);

                                    gd.say("投柜成功");

                                    PutinActivity.this.loadingDialog.hide();

                                    // Resets counters, the accepted number and both fields so the
                                    // next parcel starts at the barcode stage.
                                    currentIndex = 0;
                                    prevExpressNo = "";
                                    scanType = 0;
                                    expressValueEdit.setText("");
                                    phoneValueEdit.setText("");

                                    PutinActivity.this.changeScanType();
                                }
                            });
                        } else if (ableCount <= 0) {
                            expressValueEdit.setText("");
                            phoneValueEdit.setText("");
                            gd.say("投柜成功，本柜箱已无可用格口");
                            PutinActivity.this.loadingDialog.dismiss();
                            // The Handler is created on the UI thread, so finish() runs there 2000
                            // ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PutinActivity.this.finish();
                                }
                            }, 2000);
                        }
                    }

                }
            });
        }
    };

    /**
     * Decrements the free-cell count without checking any express number, and finishes the screen
     * 2000 ms after the count reaches 0 or below.
     */
    private Emitter.Listener onJustCloseCellMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ableCount--;

                    initAbleTips(ableCount);
                    if (ableCount <= 0) {
                        expressValueEdit.setText("");
                        phoneValueEdit.setText("");
                        gd.say("本柜箱所有格口都已关闭");
                        PutinActivity.this.loadingDialog.dismiss();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PutinActivity.this.finish();
                            }
                        }, 2000);
                    }
                }
            });
        }
    };

    /**
     * Matches the current express number the same way as the success event; it clears isWaiting so
     * scanning resumes, but keeps both fields so the user can submit again.
     */
    private Emitter.Listener onFailMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            PutinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String targetExpressNo = (String) args[0];
                    if (targetExpressNo.equals(expressValueEdit.getText().toString())) {
                        PutinActivity.this.isWaiting = false;
                        gd.say("投柜失败");
                        PutinActivity.this.loadingDialog.hide();
                    }
                }
            });
        }
    };

    /**
     * Only the hide event has work: it moves focus to a placeholder layout so neither field keeps
     * it, and if the phone field now matches the pattern it resets to the barcode stage. Clearing
     * prevExpressNo makes any OCR task still in flight discard its result.
     */
    private void onKeyBoardListener() {
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

            @Override
            public void keyBoardShow(int height) {

            }

            @Override
            public void keyBoardHide(int height) {
                LinearLayout focusTag =findViewById(R.id.focus_tag);
                focusTag.requestFocus();

                // 键盘收起后
                final String phone = phoneValueEdit.getText().toString();
                if (phonePattern.matcher(phone).find()) {
                    PutinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentIndex = 0;
                            prevExpressNo = "";

                            phoneValueEdit.setText(phone);

                            scanType = 0;
                            PutinActivity.this.changeScanType();
                        }
                    });
                }
            }
        });
    }

    private void initSound() {
        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }

    private void initPatterns() {
        phonePattern = Pattern.compile(gd.getMobileReg());
    }

    /**
     * If the bundled library loads, the callback is invoked directly and srcMat exists before
     * onCreate returns; otherwise loading goes through OpenCV Manager and srcMat stays null, so
     * preview frames are ignored, until the callback reports SUCCESS.
     */
    public void initOpenCV() {
        mLoaderCallback = new BaseLoaderCallback(this.getApplicationContext()) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS: {
                        // The Mat is created here only, and onPreview checks it to know OpenCV is
                        // ready.
                        srcMat = new Mat();
                        Log.e(TAG, "OpenCV loaded successfully");
                    }
                    break;
                    default: {
                        // Non-success statuses go to the base class handling.
                        super.onManagerConnected(status);
                    }
                    break;
                }
            }

            @Override
            public void onPackageInstall(int operation, InstallCallbackInterface callback) {
            }
        };
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.2.0", this.getApplicationContext(), mLoaderCallback);
        } else {
            Log.e(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * The layout listener defers camera start until textureView has been measured, because
     * initCamera passes its width and height to the camera helper.
     */
    private void initView() {

        textureView = findViewById(R.id.texture_preview);

        //在这里我们给TextureView对象添加了一个全局Layout监听
        ViewTreeObserver vto = textureView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);

        ableCountImg = findViewById(R.id.able_count_img);
        ableCountLabel = findViewById(R.id.able_count_label);

        phoneBox = findViewById(R.id.phone_box);
        expressBox = findViewById(R.id.express_box);

        syncGetPhone = findViewById(R.id.syncGetPhone);
        stepTipsView = findViewById(R.id.step_tips);

        expressValueEdit = findViewById(R.id.express_value);
        phoneValueEdit = findViewById(R.id.phone_value);

        changeScanType();
    }

    /**
     * Three bands: 0 shows the error icon and text; from 1 to 3, and any negative value, show the
     * warning style; above 3 shows the info style. Example: 2 gives the warning style with the
     * count in the text.
     */
    public void initAbleTips(Integer ableCount) {
        if (ableCount == 0) {
            ableCountImg.setImageResource(R.drawable.error);
            ableCountLabel.setText(subBoxNo + "号箱所有格口已用完");
            ableCountLabel.setTextColor(Color.parseColor("#ff0000"));
        } else if (ableCount <= 3) {
            ableCountImg.setImageResource(R.drawable.warn);
            ableCountLabel.setText(subBoxNo + "号箱剩下 " + ableCount + " 个可用格口");
            ableCountLabel.setTextColor(Color.parseColor("#ffc900"));
        } else {
            ableCountImg.setImageResource(R.drawable.info);
            ableCountLabel.setText(subBoxNo + "号箱还有 " + ableCount + " 个可用格口");
            ableCountLabel.setTextColor(Color.parseColor("#15ff63"));
        }
    }

    /**
     * Button handler that abandons the current parcel: it resets counters, both fields and the
     * stage, and sets expressId back to "-1" so a later submit is not linked to the previous
     * lookup.
     */
    public void scanOtherExpress(View view) {
        soundUtils.delete();
        currentIndex = 0;
        prevExpressNo = "";
        scanType = 0;
        expressValueEdit.setText("");
        phoneValueEdit.setText("");

        expressId = "-1";

        changeScanType();
    }

    /**
     * Runs on the first layout pass; removing the listener first keeps the permission request and
     * camera start from repeating on later layouts.
     */
    @Override
    public void onGlobalLayout() {
        //为了保证只调用一次，调用完后马上将这个Activity对textureView的Layout监听移除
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
     * @return 是否全部被授权
     */
    private boolean checkPermissions(String[] neededPermissions) {
        // An empty or null list counts as granted; otherwise the result is the AND of each
        // permission check, so one missing grant returns false.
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
     * 初始化摄像头
     */
    private void initCamera() {
        // Asks for a preview between 1280x720 and 1920x1080, sized to the measured textureView and
        // rotated for the current display; the helper reports back through onCameraOpened and
        // onPreview on this activity.
        String brand = Build.BRAND;
        camera2Helper = new Camera2Helper.Builder()         // 链式调用，初始化一些属性
                .brand(brand)
                .cameraListener(this)
                .maxPreviewSize(new Point(1920, 1080))
                .minPreviewSize(new Point(1280, 720))
                .specificCameraId(CAMERA_ID)                     // 指定摄像头ID
                .context(getApplicationContext())
                .previewOn(textureView)
                .previewViewSize(new Point(textureView.getWidth(), textureView.getHeight()))
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();

        camera2Helper.start();

    }

    /**
     * 打开摄像头的ID，默认是0
     */
    private static final String CAMERA_ID = "0";

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera starts only if every returned grant is PERMISSION_GRANTED; any denial shows a
        // toast and leaves the camera off.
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

    /**
     * Maps the on-screen boxes into preview-frame coordinates. Frames are landscape while the
     * screen is locked upright, so the preview width runs along the screen height: scale =
     * previewWidth / screenHeight, and the box's vertical position on screen becomes an x range in
     * the frame. Example: preview 1920, screen 1080x2160, so scale is about 0.889; if dp2px gives
     * 360 px for 120 dp, the express range is (1080-180)*0.889 = 800 to 1260*0.889 = 1120.
     */
    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirrorPreview) {
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirrorPreview;
        openedCameraId = cameraId;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
        display.getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        scale = (float) previewSize.getWidth() / (float) screenHeight;

        // dp转像素
        int phoneBoxHeight = ConvertUtils.dp2px(phoneBoxHeightDp);
        int phoneCutMargin = ConvertUtils.dp2px(phoneCutMarginDp);

        int expressBoxHeight = ConvertUtils.dp2px(expressBoxHeightDp);

        // Phone box centred vertically on screen: with a 150 px box height, left = (1080-75)*0.889
        // = 893 and right = 1155*0.889 = 1026.
        phoneCutLeft = (int) (((screenHeight / 2) - (phoneBoxHeight / 2)) * scale);
        phoneCutRight = (int) (((screenHeight / 2) + (phoneBoxHeight / 2)) * scale);
        // The phone crop's frame y range is the screen width minus a margin on each side; with a
        // 210 px margin and a 1080 px wide screen, top = 186 and bottom = (1080-210)*0.889 = 773.
        phoneCutTop = (int) (phoneCutMargin * scale);
        phoneCutBottom = (int) ((screenWidth - phoneCutMargin) * scale);

        expressCutLeft = (int) (((screenHeight / 2) - (expressBoxHeight / 2)) * scale);
        expressCutRight = (int) (((screenHeight / 2) + (expressBoxHeight / 2)) * scale);
    }

    /**
     * For each frame that passes the gates, converts the planes to NV21, JPEG-crops the active
     * box, doubles its size, rotates it upright, grayscales and blurs it, and in the phone stage
     * also thresholds and applies morphology. It then hands the bitmap to a worker for barcode or
     * OCR recognition. In stage 2 no frame is processed.
     */
    @Override
    public void onPreview(byte[] y, byte[] u, byte[] v, final Size previewSize, int stride) {
        if (srcMat == null) {
            return;
        }

        // Skips frames while a submit awaits its socket event, or during the 3000 ms after a phone
        // lookup.
        if (isWaiting || isDelaying) {
            return;
        }

        if (scanType == 1) {
            this.currentIndex += 1;
        }

        // Stage 0 processes every frame; stage 1 processes only frames where the counter reaches a
        // multiple of PROCESS_INTERVAL.
        if (scanType == 0 || (scanType == 1 && (currentIndex % PROCESS_INTERVAL) == 0)) {

            if (nv21 == null) {
                // NV21 takes 12 bits per pixel: a full Y plane of stride*height plus half that
                // again for interleaved chroma. Example: stride 1920, height 1080 gives 3,110,400
                // bytes. The size is fixed at the first frame.
                nv21 = new byte[stride * previewSize.getHeight() * 3 / 2];
            }

            // The ratio of Y to U plane length picks the converter: 2, 4, or any other ratio.
            if (y.length / u.length == 2) {
                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            } else if (y.length / u.length == 4) {
                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            } else {
                ImageUtil.yuvToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            }

            // Uses stride as the image width, so the crop coordinates refer to the padded row
            // layout.
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if (scanType == 0) {
                // The express crop keeps the full frame height, which is the full screen width,
                // within the box's x range.
                image.compressToJpeg(new Rect(expressCutLeft, 0, expressCutRight, previewSize.getHeight()), 100, bos);
            } else if (scanType == 1) {
                image.compressToJpeg(new Rect(phoneCutLeft, phoneCutTop, phoneCutRight, phoneCutBottom), 100, bos);
            }

            byte[] jpgBytes = bos.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
            Bitmap scaleBitmap = ImageUtil.scaleBitmap(bitmap, 2.0f);

            // Rotating 90 degrees turns the landscape crop upright to match the on-screen box.
            Bitmap rotateBitmap = TesseractUtil.rotateToDegrees(scaleBitmap, 90);

            // Each helper below releases its input Mat and returns a new one, so the field must be
            // reassigned at every step.
            org.opencv.android.Utils.bitmapToMat(rotateBitmap, this.srcMat);

            this.srcMat = this.doGray(srcMat);

            this.srcMat = this.doBlur(srcMat);

            if (scanType == 1) {
                this.srcMat = this.doBinary(srcMat);
                this.srcMat = this.doErode(srcMat);
                this.srcMat = this.doDilate(srcMat);
            }

            // Writes the processed single-channel result back into rotateBitmap, so the
            // recognizers see the cleaned image, not the camera colours.
            org.opencv.android.Utils.matToBitmap(this.srcMat, rotateBitmap);

            nowTime = (new Date()).getTime();
            // 按时间间隔控制识别频率
            if (scanType == 0 && (nowTime -getPhoneTime >= 2000)) {
                imageProcessExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PutinActivity.this.getBarcode(rotateBitmap);
                    }
                });
            } else if (scanType == 1 && (nowTime - getBarcodeTime >= 1500)) {
                //getPhone
                final String expressNo = prevExpressNo;
                imageProcessExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PutinActivity.this.getPhone(expressNo, rotateBitmap);
                    }
                });
            }

        }

        // Keeps the counter within 0..PROCESS_INTERVAL, so the modulo test above fires on every
        // third phone-stage frame.
        if (currentIndex >= PROCESS_INTERVAL) {
            currentIndex = 0;
        }
    }

    // 识别快递单号条码
    public void getBarcode(Bitmap rotateBitmap) {
        if (rotateBitmap == null) {
            return;
        }

        int width = rotateBitmap.getWidth();
        int height = rotateBitmap.getHeight();
        int[] pixels = new int[width * height];
        rotateBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));

        // 解码的参数
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);

        // 可以解析的编码类型
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.CODE_39);
        decodeFormats.add(BarcodeFormat.CODE_128);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        // 设置解析的字符编码格式为UTF8
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8");

        MultiFormatOneDReader reader = new MultiFormatOneDReader(hints);
        Result result;

        try {
            result = reader.decode(bitmap);
            String expressNo = result.getText();

            if (CommonUtil.validateExpressNo(gd.getStorageNoPrefies(), expressNo)) {
                // 自定义校验规则

                soundUtils.scan();

                currentIndex = 0;
                // Set on the worker thread, so the frames that follow already follow the
                // phone-stage path.
                scanType = 1;
                // Same lock as ocrResultHandle, so candidate counting never runs against a list
                // being replaced.
                synchronized (this) {
                    list = new ArrayList<>();
                }
                phoneOCRTimes = 0;

                getBarcodeTime = (new Date()).getTime();

                // 同步获取手机号码

                if (syncGetPhone.isChecked()) {
                    String url = "https://api.lockerapp.example/api/expressTosend/getPhoneByExpressNo/" + expressNo;

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Bearer " + gd.getToken())
                            .get()
                            .build();

                    Call call = client.newCall(request);
                    // A network failure returns to the barcode stage; prevExpressNo is left as it
                    // was.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scanType = 0;
                                    gd.say("网络请求失败，请重试或联系系统管理员");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            PutinActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PutinActivity.this.loadingDialog.dismiss();
                                }
                            });

                            // The body is read on the OkHttp thread; only the UI updates are
                            // posted to the main thread.
                            String resStr = response.body().string();

                            try {
                                JSONObject res = JSON.parseObject(resStr);

                                Boolean status = res.getBoolean("success");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // On success the number and phone fill both fields, the
                                        // returned record id becomes expressId, and the flow jumps
                                        // to stage 2 with frames paused for 3000 ms.
                                        if (status) {
                                            final String phone = res.getString("phone");
                                            expressId = res.getString("_id");

                                            expressValueEdit.setText(expressNo);
                                            phoneValueEdit.setText(phone);

                                            prevExpressNo = expressNo;

                                            getPhoneTime = (new Date()).getTime();

                                            scanType = 2;
                                            isDelaying = true;

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isDelaying = false;
                                                }
                                            }, 3000);
                                        } else {
                                            // When the server has no phone, the flow falls back to
                                            // OCR for this express number.
                                            scanType = 1;

                                            expressValueEdit.setText(expressNo);
                                            prevExpressNo = expressNo;
                                            phoneValueEdit.setText("");

                                            isDelaying = false;
                                        }
                                        PutinActivity.this.changeScanType();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not valid JSON returns to the barcode stage.
                                scanType = 0;
                                gd.say("网络请求失败，请重试或联系系统管理员");
                            }
                        }
                    });
                } else {
                    // Without the lookup, the UI thread records the number and enters stage 1 for
                    // OCR.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanType = 1;

                            expressValueEdit.setText(expressNo);
                            prevExpressNo = expressNo;
                            phoneValueEdit.setText("");

                            isDelaying = false;
                            PutinActivity.this.changeScanType();
                        }
                    });
                }
            }

        } catch (NotFoundException ignored) {

        } catch (FormatException e) {
            e.printStackTrace();
        }
    }

    // for  ocr results
    public void getPhone(String currExpressNo, Bitmap rotateBitmap) {
        if (scanType != 1 || !currExpressNo.equals(this.prevExpressNo)) return;

        // 快递单号与抓到前一样，且还在同一个快递单号分支上
        TessBaseAPI tessBaseAPI;
        // Engine selection is serialized on the activity so concurrent workers step through the
        // pool in turn.
        synchronized (this) {
            currTessApiIndex += 1;

            if (currTessApiIndex >= Utils.TESS_POOL_SIZE) {
                currTessApiIndex = 0;
            }

            tessBaseAPI = gd.getTessApiPool().get(currTessApiIndex);
        }
        String recognizedText;
        // An engine reads one image at a time; a task that gets a busy engine waits for it.
        synchronized (tessBaseAPI) {
            tessBaseAPI.setImage(rotateBitmap);
            recognizedText = tessBaseAPI.getUTF8Text();
            tessBaseAPI.clear();
        }
        List<String> textList = new ArrayList<>();

        // Tabs and newlines become spaces so one split covers all separators; runs of spaces give
        // empty tokens, which the length checks below skip.
        recognizedText = recognizedText.replaceAll("\\n", " ");
        recognizedText = recognizedText.replaceAll("\\t", " ");

        String[] parts = recognizedText.split(" ");

        // split drops trailing empty strings, so this happens only when the text is made entirely
        // of separators.
        if (parts.length == 0) {
            return;
        }

        // 追加原始值
        for (int r = 0; r < parts.length; r++) {
             textList.add(parts[r]);
        }

        // 拼接被空格分开的号码片段（3+4+4）
        if (parts.length >= 3) {
            for (int t = 0; t < parts.length - 2; t++) {
                // Rebuilds a number printed in 3-4-4 groups, keeping the last 3 characters of the
                // first token and the first 4 of the third. Example: ["X123", "4567", "89012"]
                // gives "123" + "4567" + "8901" = "12345678901".
                if (parts[t].length() >= 3 && parts[t + 1].length() == 4 && parts[t + 2].length() >= 4) {
                    // 去掉前面多余的 仓号数据
                    String recognized = parts[t].substring(parts[t].length() - 3) + parts[t + 1] + parts[t + 2].substring(0, 4);
                    textList.add(recognized);
                }
            }
        }

        for (int i = 0; i < textList.size(); i++) {
            String text = textList.get(i);

            if (text.length() >= 11) {
                // 分别取前11位和后11位
                String headText = text.substring(0, 11);
                String endText = text.substring(text.length() - 11);

                this.ocrResultHandle(headText);

                // For a token of exactly 11 characters head and end are the same, so the candidate
                // is counted only once. Example: "a12345678901" gives head "a1234567890" and end
                // "12345678901".
                if (!headText.equals(endText)) {
                    this.ocrResultHandle(endText);
                }
            }
        }
    }

    /**
     * Synchronized on the activity, the same lock that guards list replacement and engine
     * selection. A candidate counts only in stage 1 and when the phone pattern is found in it. A
     * number is confirmed on its third sighting: sum goes 1, then 2, and on the next match it
     * becomes 3 and the UI thread fills the phone field and switches to stage 2.
     */
    public synchronized void ocrResultHandle(String phone) {
        Matcher matcher = this.phonePattern.matcher(phone);

        if (scanType != 1 || !matcher.find()) {
            return;
        }

        // 同一号码第三次识别到时才确认
        boolean isFound = false;
        for (int j = 0; j < list.size(); j++) {
            final PhoneOCRTemp temp = list.get(j);

            if (temp.getPhone().equals(phone)) {
                if (temp.getSum() == 2) {
                    // Counted past 2, so a later sighting before the switch confirms nothing.
                    temp.setSum(temp.getSum() + 1);
                    PutinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundUtils.scan();
                            currentIndex = 0;

                            phoneValueEdit.setText(temp.getPhone());

                            getPhoneTime = (new Date()).getTime();
                            if (gd.isTtsAble()) gd.say(temp.getPhone().trim());

                            // Stage 2 stops further frame processing, and the list is replaced so
                            // stale counts do not carry over.
                            scanType = 2;

                            synchronized (PutinActivity.this) {
                                list = new ArrayList<>();
                            }
                            PutinActivity.this.changeScanType();
                        }
                    });
                    return;
                }

                temp.setSum(temp.getSum() + 1);
                isFound = true;
                break;
            }
        }

        // A first sighting starts a new entry at 1.
        if (!isFound) {
            PhoneOCRTemp newTemp = new PhoneOCRTemp();
            newTemp.setPhone(phone);
            newTemp.setSum(1);
            list.add(newTemp);
        }
    }

    // 灰度处理
    private Mat doGray(Mat src) {
        Mat dst = new Mat();
        Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY);
        src.release();
        return dst;

    }

    // 平滑处理
    private Mat doBlur(Mat src) {
        Mat dst = new Mat();
        Imgproc.GaussianBlur(src, dst, new org.opencv.core.Size(3.0, 3.0), 0.0);
        src.release();
        return dst;
    }

    /**
     * Adaptive mean threshold over a 225-pixel block with constant 40, inverted: pixels darker
     * than the local mean minus 40 become 255 and all others 0. The input is released.
     */
    private Mat doBinary(Mat src) {
        Mat dst;
        dst = new Mat();
        Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 225, 40);
        src.release();
        return dst;
    }

    /**
     * Erodes 3 times with a 1x1 rectangle anchored at its centre; the kernel and the input are
     * both released.
     */
    public Mat doErode(Mat src) {
        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1.0, 1.0), new org.opencv.core.Point(-1.0, -1.0));
        Mat dst = new Mat();
        Imgproc.erode(src, dst, structureElement, new org.opencv.core.Point(-1.0, -1.0), 3);
        structureElement.release();
        src.release();
        return dst;
    }

    /**
     * Dilates 3 times with the same 1x1 kernel as doErode, releasing the kernel and the input.
     */
    public Mat doDilate(Mat src) {
        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1.0, 1.0), new org.opencv.core.Point(-1.0, -1.0));
        Mat dst = new Mat();
        Imgproc.dilate(src, dst, structureElement, new org.opencv.core.Point(-1.0, -1.0), 3);
        structureElement.release();
        src.release();
        return dst;
    }

    // 改变识别类型
    private void changeScanType() {
        if (scanType == 0) {
            phoneBox.setVisibility(View.INVISIBLE);
            expressBox.setVisibility(View.VISIBLE);
            syncGetPhone.setVisibility(View.VISIBLE);

            stepTipsView.setImageResource(R.drawable.box_1);
        } else if (scanType == 1) {
            phoneBox.setVisibility(View.VISIBLE);
            expressBox.setVisibility(View.INVISIBLE);
            syncGetPhone.setVisibility(View.INVISIBLE);

            stepTipsView.setImageResource(R.drawable.box_2);
        } else if (scanType == 2) {
            phoneBox.setVisibility(View.INVISIBLE);
            expressBox.setVisibility(View.INVISIBLE);
            syncGetPhone.setVisibility(View.INVISIBLE);

            stepTipsView.setImageResource(R.drawable.box_3);
        }
    }

    // 确定
    public void up(View view) {
        String expressNoVal = expressValueEdit.getText().toString();
        String receivePhoneVal = phoneValueEdit.getText().toString();

        if (TextUtils.isEmpty(expressNoVal) || TextUtils.isEmpty(receivePhoneVal)) return;
        if (expressNoVal.length() < 10 || expressNoVal.length() > 30) {
            gd.say("请扫描或输入正确的物流单号");
            return;
        }

        if (!phonePattern.matcher(receivePhoneVal).find()) {
            gd.say("请识别或输入正确的手机号码");
            return;
        }

        initCompanyId(expressNoVal, receivePhoneVal);
    }

    // 立即投递
    public void doPutin(View view) {
        String expressNoVal = expressValueEdit.getText().toString();
        String receivePhoneVal = phoneValueEdit.getText().toString();

        Matcher matcher = phonePattern.matcher(receivePhoneVal);
        if (expressNoVal.length() < 10 || expressNoVal.length() > 30) {
            gd.say("请扫描或输入正确的物流单号");
            return;
        }

        if (!matcher.find()) {
            gd.say("请识别或输入正确的手机号码");
        } else {
            initCompanyId(expressNoVal, receivePhoneVal);
        }
    }

    /**
     * Asks the server whether the express number can be handled. Any HTTP response first shows the
     * waiting dialog; a success stores companyId and calls putin on the UI thread, while a refusal
     * or bad JSON dismisses the dialog and speaks the server message or a generic error.
     */
    public void initCompanyId(final String expressNoVal, final String receivePhoneVal) {
        String url = "https://api.lockerapp.example//api/expressTosend/checkExpressNoCanHandleOrNot/" + expressNoVal;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                PutinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("网络请求失败，请重试或联系系统管理员");
                        PutinActivity.this.loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PutinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("待投柜并关门");
                        PutinActivity.this.loadingDialog.setMessage("待投柜并关门");
                        PutinActivity.this.loadingDialog.show();
                    }
                });

                String resStr = response.body().string();

                try {
                    JSONObject res = JSON.parseObject(resStr);

                    Boolean status = res.getBoolean("success");
                    String msg = res.getString("message");

                    if (status) {
                        // Written on the OkHttp thread and read by putin, which is posted to the
                        // UI thread after this write.
                        PutinActivity.this.companyId = res.getString("companyId");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PutinActivity.this.putin(expressNoVal, receivePhoneVal);
                            }
                        });
                    } else {
                        PutinActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PutinActivity.this.loadingDialog.dismiss();
                                gd.say(msg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PutinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("网络请求失败，请重试或联系系统管理员");
                            PutinActivity.this.loadingDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    // 投柜
    private void putin(String expressNoVal, String receivePhoneVal) {
        OkHttpClient client = new OkHttpClient();

        JSONObject json = new JSONObject();
        json.put("boxId", boxId);
        json.put("platform", "android");
        json.put("subBoxNo", subBoxNo);
        json.put("expressNo", expressNoVal);
        json.put("companyId", companyId);
        json.put("phone", receivePhoneVal);
        json.put("boxType", 0);
        json.put("expressId", expressId);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json.toString());

        Request request = new Request.Builder()
                .url("https://api.lockerapp.example/api/box/toPutin")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .post(body)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PutinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("网络请求失败，请重试或联系系统管理员");
                        PutinActivity.this.loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resStr = response.body().string();

                try {
                    JSONObject res = JSON.parseObject(resStr);

                    Boolean status = res.getBoolean("success");
                    String msg = res.getString("message");
                    if (status) {
                        PutinActivity.this.isWaiting = true;
                        PutinActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PutinActivity.this.loadingDialog.setMessage("待投柜并关门");
                                PutinActivity.this.loadingDialog.show();
                            }
                        });
                    } else {
                        gd.say(msg);
                        PutinActivity.this.loadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("网络请求失败，请重试或联系系统管理员");
                    PutinActivity.this.loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {

    }

    /**
     * Stops the camera before the activity pauses; onResume restarts it.
     */
    @Override
    protected void onPause() {
        // 针对界面上的Camera的unbind
        if (null != camera2Helper) {
            camera2Helper.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The helper exists only after the first initCamera, so the first start comes from
        // onGlobalLayout, not here.
        super.onResume();

        // 针对界面上的Camera的bind
        if (null != camera2Helper) {
            camera2Helper.start();
        }

        // Called on every resume; getPhone takes its engines from gd.getTessApiPool().
        Utils.loadTessApiPool(gd, loadingDialog, this);
    }

    // 投递成功回执
    private void socketMsgFeedback(String expressNo) {
        String url = "https://api.lockerapp.example/api/box/socketMsgFeedback?" + "boxId=" + boxId + "&expressNo=" + expressNo;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PutinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("回执发送失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Shutdown lets tasks already queued finish but takes no new ones.
        if (imageProcessExecutor != null) {
            imageProcessExecutor.shutdown();
            imageProcessExecutor = null;
        }

        if (camera2Helper != null) {
            camera2Helper.release();
        }

        // off() removes every listener, so the disconnect that follows no longer reaches
        // onDisconnect.
        mSocket.off();
        mSocket.disconnect();
        super.onDestroy();
    }
}
