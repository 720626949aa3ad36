/*
 * Runs a two-step arrival scan: camera frames are first searched for a CODE_39 or CODE_128 parcel
 * barcode, then read by Tesseract OCR for the receiver's phone number, and the confirmed pair is
 * posted to a server. Camera2Helper delivers YUV frames to onPreview, which crops the on-screen
 * box, cleans it up with OpenCV and hands the bitmap to a thread pool running getBarcode or
 * getPhone. Results return through runOnUiThread to fill the edit fields and flip scanType. The
 * camera callback, worker threads and UI thread all share scanType, currentIndex and the candidate
 * list, and the list is only ever replaced while holding the activity's monitor. Frames are
 * dropped until OpenCV has produced srcMat, and the camera starts only after the first layout pass
 * and a full permission grant.
 */
package com.talranor.ocr;

import android.Manifest;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
 * Implements the global-layout listener so the camera is built only once the preview view has a
 * measured size, and Camera2Listener to receive the opened-camera geometry and every preview
 * frame.
 */
public class ArriveActivity extends AppCompatActivityWithNetCheck implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {
    private static final String TAG = "ArriveActivity";
    /**
     * Scan mode: 0 looks for the parcel barcode, 1 reads the phone number. changeScanType only
     * reacts to these two values.
     */
    private int scanType = 0;
    /**
     * Frame counter used in phone mode to throttle OCR. onPreview resets it to 0 once it reaches
     * PROCESS_INTERVAL, and every mode switch zeroes it.
     */
    private int currentIndex = 0;

    private GlobData gd;
    private Camera2Helper camera2Helper;
    /**
     * In phone mode only every third frame is cropped and sent to OCR. Barcode mode processes
     * every frame.
     */
    private static final int PROCESS_INTERVAL = 3;
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Compiled from gd.getMobileReg(). Callers use find(), so a match anywhere in the tested
     * string counts.
     */
    public Pattern phonePattern;
    private ExecutorService imageProcessExecutor;
    private int displayOrientation;
    private boolean isMirrorPreview;
    private static final String CAMERA_ID = "0";
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Preview pixels per screen pixel along the preview's long axis. It is used to map the
     * dp-sized on-screen boxes into preview-frame coordinates.
     */
    private float scale = 0.0f;
    private TextureView textureView;
    private String openedCameraId;
    private SoundUtils soundUtils;
    private ImageView stepTipsView;
    private LoaderCallbackInterface mLoaderCallback;

    /**
     * Crop rectangle for the phone box, in preview-frame pixels, filled by onCameraOpened. Left
     * and right run along the screen's height because the preview frame is landscape while the
     * screen is portrait.
     */
    private int phoneCutLeft = 0;
    private int phoneCutRight = 0;
    private int phoneCutTop = 0;
    private int phoneCutBottom = 0;
    private int phoneCutMarginDp = 70;
    private int phoneBoxHeightDp = 50;
    /**
     * Horizontal crop bounds for the barcode box. Its vertical extent is always the full preview
     * height.
     */
    private int expressCutLeft = 0;
    private int expressCutRight = 0;
    private int expressBoxHeightDp = 120;
    private TextView phoneBox;
    private TextView expressBox;
    /**
     * Stays null until OpenCV reports a successful load, so onPreview uses it as a readiness flag.
     * After that it holds the latest processed frame, and each filter step replaces it.
     */
    public Mat srcMat;
    /**
     * Round-robin cursor into the Tesseract pool, advanced under the activity lock.
     */
    private int currTessApiIndex = 0;
    /**
     * Timestamps in milliseconds. They keep each mode from starting work too soon after the other
     * mode's last success.
     */
    private long nowTime = 0;
    private long getBarcodeTime = 0;
    private long getPhoneTime = 0;
    /**
     * Phone candidates with their sighting counts. It is replaced by a fresh list, never cleared
     * in place, and each replacement happens under the activity lock so it does not race with
     * ocrResultHandle.
     */
    private List<PhoneOCRTemp> list = new ArrayList<PhoneOCRTemp>();
    private EditText expressValueEdit;
    private EditText phoneValueEdit;
    public LoadingDialog loadingDialog;
    /**
     * Reusable NV21 buffer. It is allocated on the first processed frame and reused afterwards, so
     * all frames must share that frame's height and stride.
     */
    private byte[] nv21;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initPatterns must run before any keyboard-hide or OCR callback uses phonePattern, and
        // initView needs the content view already set.
        super.onCreate(savedInstanceState);
        //获取全局变量
        gd = ((GlobData) this.getApplication());
        setContentView(R.layout.activity_arrive);
        //不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //锁定屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        //定义线程池
        imageProcessExecutor = Executors.newCachedThreadPool();
        initSound();
        onKeyBoardListener();
        //扫描物流单号、收件人手机号所需要的对象
        initOpenCV();
        //初始化手机号正则
        initPatterns();
        // Registers the layout listener that later requests permissions and opens the camera, so
        // the camera never starts inside onCreate itself.
        initView();
        Utils.init(this);
        // Created here because onResume, which runs after onCreate, passes this dialog to the
        // Tesseract pool loader.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 初始化声音
     */
    private void initSound() {
        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }

    /**
     * When the soft keyboard closes, the screen re-decides which step to scan from what is
     * currently typed in the two fields.
     */
    private void onKeyBoardListener() {
        SoftKeyBoardListener.setListener(ArriveActivity.this,
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                    @Override
                    public void keyBoardShow(int height) {

                    }
                    @Override
                    public void keyBoardHide(int height) {
                        // Moves focus to a neutral view so neither edit field keeps the cursor
                        // after the keyboard hides.
                        LinearLayout focusTag = findViewById(R.id.focus_tag);
                        focusTag.requestFocus();
                        String expressValue = expressValueEdit.getText().toString();
                        String phoneValue = phoneValueEdit.getText().toString();
                        Matcher m = phonePattern.matcher(phoneValue);
                        currentIndex = 0;
                        // Fewer than 10 express characters returns to barcode mode. A valid
                        // express number without a matching phone goes to phone mode with fresh
                        // candidates. If both are present, the mode is left unchanged.
                        if (expressValue.length() < 10) {
                            scanType = 0;
                            changeScanType();
                        }else if(!m.find()){
                            scanType = 1;
                            synchronized (ArriveActivity.this) {
                                list = new ArrayList<PhoneOCRTemp>();
                            }
                            changeScanType();
                        }
                    }
                });
    }

    /**
     * 初始化收件人手机号匹配规则
     */
    private void initPatterns() {
        phonePattern = Pattern.compile(gd.getMobileReg());
    }

    /**
     * 引用opencv
     */
    public void initOpenCV(){
        // On SUCCESS the callback allocates srcMat, which unblocks frame processing. Other
        // statuses go to the base class handling.
        mLoaderCallback = new BaseLoaderCallback(getApplicationContext()) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS:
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

        // If the native library is bundled, the callback is invoked synchronously with SUCCESS, so
        // srcMat exists before onCreate returns. Otherwise it is set whenever the asynchronous
        // manager load finishes.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.2.0", this.getApplicationContext(), mLoaderCallback);
        } else {
            Log.e(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }


    /**
     * 初始化组件
     */
    private void initView() {
        textureView = findViewById(R.id.texture_preview);
        // The listener removes itself on its first call, so camera setup runs only once per
        // activity instance.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        phoneBox = findViewById(R.id.phone_box);
        expressBox = findViewById(R.id.express_box);
        stepTipsView = findViewById(R.id.step_tips);
        expressValueEdit = findViewById(R.id.express_value);
        phoneValueEdit = findViewById(R.id.phone_value);
        // Done, Send, or an Enter key-down only hides the keyboard and consumes the event. The
        // mode decision then happens in keyBoardHide.
        expressValueEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_SEND
                                || (event != null
                                && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
                                .getAction() == KeyEvent.ACTION_DOWN)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(expressValueEdit.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
        phoneValueEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_SEND
                                || (event != null
                                && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
                                .getAction() == KeyEvent.ACTION_DOWN)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(phoneValueEdit.getWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
        // Shows the box and tip image for the starting mode, scanType 0.
        changeScanType();
    }


    /**
     * 监听屏幕加载事件
     */
    @Override
    public void onGlobalLayout() {
        // The texture view now has a real width and height, which initCamera passes as the preview
        // view size.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            initCamera();
        }
    }

    /**
     * A null or empty array counts as granted. Otherwise the result is true only if every
     * permission is granted; &= keeps checking the rest after a denial.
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
     * 初始化相机
     */
    private void initCamera() {
        String brand = Build.BRAND;

        // The preview size is limited to between 1280x720 and 1920x1080.
        Camera2Helper.Builder cameraBuilder = new Camera2Helper.Builder()
                .brand(brand)
                .cameraListener(this)
                .maxPreviewSize(new Point(1920, 1080))
                .minPreviewSize(new Point(1280, 720))
                .specificCameraId(CAMERA_ID)
                .context(getApplicationContext())
                .previewOn(textureView)
                .previewViewSize(new Point(textureView.getWidth(), textureView.getHeight()))
                .rotation(getWindowManager().getDefaultDisplay().getRotation());
        // start() opens camera "0". The helper later calls onCameraOpened and then onPreview for
        // each frame.
        camera2Helper = cameraBuilder.build();
        camera2Helper.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSIONS:
                // The grant flags are ANDed together, so a single denial shows the toast and
                // leaves the camera unstarted. An empty grant array keeps the flag true.
                boolean isAllGranted = true;
                for (int grantedResult : grantResults) {
                    isAllGranted &= (grantedResult == PackageManager.PERMISSION_GRANTED);
                }
                if (isAllGranted) {
                    initCamera();
                } else {
                    Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        // The fields saved here are not read elsewhere in this class; the crop rectangles below
        // are derived from the screen metrics.
        this.displayOrientation = displayOrientation;
        this.isMirrorPreview = isMirror;
        this.openedCameraId = cameraId;
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        screenWidth = m.widthPixels;
        screenHeight = m.heightPixels;
        // Example: a 1920x1080 preview on a 1080x1920 screen gives scale 1920/1920 = 1.0. On a
        // 1080x2160 screen it would be about 0.889.
        scale = ((float) previewSize.getWidth()) / screenHeight;//截图预览比例
//手机号码位置
        int screenCenterY = screenHeight / 2;
        int phoneBoxPx = ConvertUtils.dp2px(phoneBoxHeightDp);
        int phoneCutMarginPx = ConvertUtils.dp2px(phoneCutMarginDp);
        int expressBoxPx = ConvertUtils.dp2px(expressBoxHeightDp);
        int phoneBoxHalfPx =  phoneBoxPx / 2;
        int expressBoxHalfPx =  expressBoxPx / 2;

        // With scale 1.0, a 1920 px tall screen, and 3 px per dp: centre 960, phone box
        // half-height 75, so left is 885 and right is 1035.
        phoneCutLeft = (int)((screenCenterY - phoneBoxHalfPx) * scale);
        phoneCutRight = (int)((screenCenterY + phoneBoxHalfPx) * scale);
        // Same example: a 70 dp margin is 210 px, so top is 210 and bottom is (1080 - 210) = 870,
        // trimming both ends of the box across the screen's width.
        phoneCutTop = (int)(phoneCutMarginPx * scale);
        phoneCutBottom = (int)((screenWidth - phoneCutMarginPx) * scale);

        // Same example: the 120 dp box is 360 px with half 180, giving 780 to 1140.
        expressCutLeft = (int)((screenCenterY - expressBoxHalfPx) * scale);
        expressCutRight = (int)((screenCenterY + expressBoxHalfPx) * scale);
    }

    /**
     * 扫描其他物流单号
     */
    public void scanOtherExpress(View v){
        // Resets both fields and returns to barcode mode for the next parcel.
        soundUtils.delete();
        currentIndex = 0;
        scanType = 0;
        expressValueEdit.setText("");
        phoneValueEdit.setText("");
        changeScanType();
    }

    @Override
    public void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride) {
        // OpenCV is not ready yet, so the frame is skipped.
        if(srcMat == null){
            return;
        }
        Bitmap bitmap = null;
        // In phone mode the counter advances before the check. Frames 1 and 2 are skipped, frame 3
        // is processed, and then the counter is reset below.
        if(scanType == 1){
            currentIndex ++;
        }
        //判断是否需要截图
        if(scanType == 0 || (scanType == 1 && currentIndex % PROCESS_INTERVAL == 0)){
            //初始化分配空间
            if (nv21 == null) {
                // Example: stride 1920 and height 1080 give 1920*1080*3/2 = 3110400 bytes. The
                // converter is chosen by the Y-to-U length ratio: 2 means 4:2:2 input, 4 means
                // 4:2:0, and anything else is treated as 4:4:4.
                nv21 = new byte[previewSize.getHeight() * stride * 3 / 2];
            }
            //格式转nv21
            if (y.length / u.length == 2) {
                // YUV_422_888
                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            } else if (y.length / u.length == 4) {
                // YUV_420_888
                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            } else {
                // YUV_444_888
                ImageUtil.yuvToYuv420sp(y, u, v, nv21, stride, previewSize.getHeight());
            }
            // 压缩图像
            final YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.getHeight(), null);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Only the box for the current mode is JPEG-compressed at quality 100, so later steps
            // work on the crop rather than the whole frame.
            if(scanType == 0){
                yuvImage.compressToJpeg(new Rect(expressCutLeft, 0, expressCutRight, previewSize.getHeight()), 100, stream);
            }else if(scanType == 1){
                yuvImage.compressToJpeg(new Rect(phoneCutLeft, phoneCutTop, phoneCutRight, phoneCutBottom), 100, stream);
            }
            byte[] imageData = stream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // The crop is enlarged twice, then turned 90 degrees so text in the landscape frame
            // reads upright.
            bitmap = ImageUtil.scaleBitmap(bitmap, 2f);//放大两倍
            //改变图片方向
            final Bitmap rotateBitmap = TesseractUtil.rotateToDegrees(bitmap, 90);

            // Each filter returns a new Mat and releases its input, so srcMat always points at the
            // newest stage.
            org.opencv.android.Utils.bitmapToMat(rotateBitmap, srcMat);//转换格式
            srcMat = doGray(srcMat);
            srcMat = doBlur(srcMat);//处理后的图片
            // OCR mode adds inverted adaptive thresholding followed by erode and dilate. Barcode
            // mode stops at grey plus blur and leaves binarisation to ZXing.
            if(scanType == 1){
                srcMat = doBinary(srcMat);
                srcMat = doErode(srcMat);
                srcMat = doDilate(srcMat);
            }
            // The processed pixels are written back into rotateBitmap, which is the bitmap the
            // worker task receives.
            org.opencv.android.Utils.matToBitmap(srcMat, rotateBitmap);
            nowTime = (new Date()).getTime();
            // Barcode decoding waits 2 s after a phone was confirmed, and OCR waits 1.5 s after a
            // barcode was accepted, so the label just read is not picked up again at once.
            if(scanType == 0 && (nowTime - getPhoneTime) >= 2*1000){
                imageProcessExecutor.execute(new Runnable() {
                    public void run() {
                        getBarcode(rotateBitmap);
                    }
                });
            }else if(scanType == 1 && (nowTime - getBarcodeTime) >= 1.5*1000){
                imageProcessExecutor.execute(new Runnable() {
                    public void run() {
                        getPhone(rotateBitmap);
                    }
                });
            }
        }
        // Keeps the counter between 0 and PROCESS_INTERVAL. In barcode mode it never increments
        // here, so only mode switches or this reset change it.
        if(currentIndex >= PROCESS_INTERVAL){
            currentIndex = 0;
        }
    }

    /**
     * 扫描物流单号
     */
    public void getBarcode(Bitmap bitmap) {
        // Runs on a pool thread. The bitmap's ARGB pixels feed a luminance source that a
        // global-histogram binarizer turns into black and white for the 1D reader.
        if(bitmap == null){
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width,
                height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new GlobalHistogramBinarizer(source));

        // Limits decoding to CODE_39 and CODE_128, which cuts work and avoids false hits from
        // other 1D formats.
        Hashtable<DecodeHintType, Object> tmpHintMap =
                new Hashtable<DecodeHintType, Object>(2);
        Vector<BarcodeFormat> tmpFormats = new Vector<BarcodeFormat>();
        tmpFormats.add(BarcodeFormat.CODE_39);
        tmpFormats.add(BarcodeFormat.CODE_128);
        tmpHintMap.put(DecodeHintType.POSSIBLE_FORMATS, tmpFormats);
        tmpHintMap.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置条码内容的编码
        MultiFormatOneDReader multiRead = new MultiFormatOneDReader(tmpHintMap);
        try {
            // NotFoundException is the normal outcome for most frames and is caught silently
            // below.
            Result result = multiRead.decode(binaryBitmap);
            final String barcode = result.getText();
            // scanType is rechecked because the mode may have changed while this task waited in
            // the pool. The text is accepted only if CommonUtil.validateExpressNo passes it
            // against gd.getStorageNoPrefies().
            if(scanType == 0 && CommonUtil.validateExpressNo(gd.getStorageNoPrefies(), barcode)){
                soundUtils.scan();
                // The switch to phone mode runs on the UI thread. The candidate list is replaced
                // there so that counts from an earlier parcel cannot confirm a number for this
                // one.
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentIndex = 0;
                        expressValueEdit.setText(barcode);
                        getBarcodeTime = (new Date()).getTime();
                        scanType = 1;
                        synchronized (ArriveActivity.this) {
                            list = new ArrayList<PhoneOCRTemp>();
                        }
                        phoneValueEdit.setText("");
                        changeScanType();
                    }
                });
            }
        } catch (NotFoundException e) {
            // 本帧未识别到条码
        } catch (FormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 扫描收件人手机号
     */
    public void getPhone(Bitmap bitmap) {
        // Drops tasks queued before the mode left phone reading.
        if(scanType != 1){
            return;
        }
        TessBaseAPI tesseractOCR;
        synchronized (this) {
            // Increments before reading, so with a pool of 3 successive calls use engines 1, 2, 0,
            // 1 and so on.
            currTessApiIndex ++;
            if(currTessApiIndex >= Utils.TESS_POOL_SIZE){
                currTessApiIndex = 0;
            }
            tesseractOCR = gd.getTessApiPool().get(currTessApiIndex);
        }

        String text;
        // An engine reads one image at a time; a task that gets a busy engine waits for it.
        synchronized (tesseractOCR) {
            //设置
            tesseractOCR.setImage(bitmap);
            //识别
            text = tesseractOCR.getUTF8Text();
            tesseractOCR.clear();
        }
        // Newlines and tabs become spaces before splitting. Text made only of separators yields an
        // empty array, while empty text yields one empty token that the length checks below
        // ignore.
        String ocrArrStr[] = text.replaceAll("\\n"," ").replaceAll("\\t"," ").split(" ");
        if(ocrArrStr.length == 0){
            return;
        }
        List<String> ocrList = new ArrayList<String>();
        for(int i = 0; i < ocrArrStr.length; i ++){
            ocrList.add(ocrArrStr[i]);
        }
        // Joins a number printed in 3-4-4 groups. Tokens "Tel138", "1234", "5678" add "138" +
        // "1234" + "5678" = "13812345678" as an extra candidate.
        if(ocrArrStr.length >= 3){
            for(int i = 0; i < ocrArrStr.length - 2; i ++){
                if(ocrArrStr[i].length() >= 3 && ocrArrStr[i+1].length() == 4 && ocrArrStr[i+2].length() >= 4){
                    ocrList.add(ocrArrStr[i].substring(ocrArrStr[i].length() - 3) + ocrArrStr[i+1] + ocrArrStr[i+2].substring(0, 4));
                }
            }
        }
        for(int i = 0; i < ocrList.size(); i ++){
            String ocrStr = ocrList.get(i);
            // Only tokens of at least 11 characters are tried. Both the first and the last 11
            // characters are tested, so "13812345678xx" tries "13812345678" and "812345678xx".
            if(ocrStr.length() >= 11){
                String headStr = ocrStr.substring(0, 11);
                String endStr = ocrStr.substring(ocrStr.length() - 11);
                ocrResultHandle(headStr);
                // A token of exactly 11 characters has equal head and tail, so it is counted once,
                // not twice.
                if(!headStr.equals(endStr)){
                    ocrResultHandle(endStr);
                }
            }
        }
    }
    /**
     * Synchronized on the activity, the same monitor used wherever list is replaced, so counting
     * never overlaps a reset.
     */
    public synchronized void ocrResultHandle(final String phone){
        Matcher m = phonePattern.matcher(phone);
        if(scanType == 1 && m.find()){
            boolean pass = false;
            //同一手机号第3次识别到时确认为收件人手机号
            for(int j =0; j < list.size(); j ++){
                PhoneOCRTemp temp = list.get(j);
                if(temp.getPhone().equals(phone)){
                    pass = true;
                    if(temp.getSum() == 2){
                        // Counted past 2, so a later sighting before the switch confirms nothing.
                        temp.setSum(temp.getSum() + 1);
                        // Confirmation fills the phone field, optionally speaks it through gd.say
                        // when gd.isTtsAble() is true, records getPhoneTime, and returns to
                        // barcode mode with an empty list.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                soundUtils.scan();
                                currentIndex = 0;
                                phoneValueEdit.setText(temp.getPhone());
                                getPhoneTime = (new Date()).getTime();
                                if(gd.isTtsAble()){
                                    gd.say(temp.getPhone().trim());
                                }
                                scanType = 0;
                                synchronized (ArriveActivity.this) {
                                    list = new ArrayList<PhoneOCRTemp>();
                                }
                                changeScanType();
                            }
                        });
                        return;
                    }else{
                        temp.setSum(temp.getSum() + 1);
                        break;
                    }
                }
            }
            // A matching number not yet in the list becomes a new candidate with one sighting.
            if(!pass){
                PhoneOCRTemp temp = new PhoneOCRTemp();
                temp.setPhone(phone);
                temp.setSum(1);
                list.add(temp);
            }
        }
    }

    /**
     * OpenCV：灰度化
     */
    private Mat doGray(Mat src) {
        // COLOR_BGRA2GRAY expects the four-channel Mat produced by bitmapToMat. Each helper here
        // releases its input Mat and hands ownership of the returned one to the caller.
        Mat grayMat = new Mat();
        //颜色空间转换函数
        Imgproc.cvtColor(src, grayMat, Imgproc.COLOR_BGRA2GRAY);//转化为灰度图像
        src.release();
        return grayMat;
    }
    /**
     * OpenCV：高斯模糊
     */
    private Mat doBlur(Mat src) {
        // The 3x3 kernel with sigma 0 lets OpenCV derive sigma from the kernel size.
        Mat blurMat = new Mat();
        //高斯函数提供高斯模糊
        Imgproc.GaussianBlur(src, blurMat, new org.opencv.core.Size(3, 3), 0);//高斯模糊处理，模板大小决定模糊程度
        src.release();
        return blurMat;
    }
    /**
     * OpenCV：二值化
     */
    private Mat doBinary(Mat src) {
        Mat binaryMat = new Mat();
        //自适应阈值转二值化
        Imgproc.adaptiveThreshold(src, binaryMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY_INV, 225, 40);
        src.release();
        return binaryMat;//处理后的图片
    }
    /**
     * OpenCV：腐蚀
     */
    public Mat doErode(Mat src) {
        // The structuring element is released here, and so is the input Mat, so callers must not
        // reuse src afterwards.
        Mat erodeElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1, 1),new org.opencv.core.Point(-1,-1));
        Mat erodMat = new Mat();
        Imgproc.erode(src, erodMat, erodeElement, new org.opencv.core.Point(-1,-1), 3);
        erodeElement.release();
        src.release();
        return erodMat;
    }
    /**
     * OpenCV：膨胀
     */
    public Mat doDilate(Mat src) {
        // Runs after doErode with the same element shape and 3 iterations.
        Mat dilateElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(1, 1),new org.opencv.core.Point(-1,-1));
        Mat dilateMat = new Mat();
        Imgproc.dilate(src, dilateMat, dilateElement, new org.opencv.core.Point(-1,-1), 3);
        dilateElement.release();
        src.release();
        return dilateMat;
    }
    /**
     * 切换扫描状态
     */
    private void changeScanType(){
        // INVISIBLE rather than GONE keeps both boxes' layout space, so the positions the crop
        // rectangles were computed for stay put.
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

    public void alertMsg(String msg){
        // Shows the server message with a single confirm button whose listener does nothing
        // itself.
        MyAlertDialog myAlertDialog = new MyAlertDialog(this).builder();
        myAlertDialog.setTitle("温馨提示").setMsg(msg)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }).show();
    }

    /**
     * 到站点击确认按钮
     */
    public void arrive(View v){
        String expNo = expressValueEdit.getText().toString();
        String receiverPhone = phoneValueEdit.getText().toString();
        Matcher m = phonePattern.matcher(receiverPhone);
        // The express number must be 10 to 30 characters inclusive, and the phone must match the
        // pattern. Each failure is reported by voice through gd.say instead of submitting.
        if(expNo.length() >= 10 && expNo.length() <= 30){
            if(!m.find()){
                gd.say("请识别或输入正确的手机号码");
            }else{
                this.arrvieHandle(expNo, receiverPhone);
            }
        }else{
            gd.say("请扫描或输入正确的物流单号");
        }
    }
    /**
     * 到站处理
     * @param expNo 物流单号
     * @param receiverPhone 收件人手机号
     */
    public void arrvieHandle(String expNo, String receiverPhone) {
        // The loading dialog stays up until one of the network callbacks dismisses it.
        loadingDialog.setMessage("处理中...");
        loadingDialog.show();
        OkHttpClient okHttpClient = new OkHttpClient();

        // The JSON body carries the express number, the receiver phone, gd.getWorkSiteId() and the
        // string "true" for worksiteSmsAble.
        JSONObject jo = new JSONObject();
        jo.put("expressNo", expNo);
        jo.put("worksiteSmsAble", "true");
        jo.put("worksite", gd.getWorkSiteId());
        jo.put("receiverPhone", receiverPhone);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, jo.toString());

        // The token from gd.getToken() is sent as a Bearer Authorization header on a POST.
        final Request request = new Request.Builder()
                .url("https://api.parcelhub.example/api/expressTosend/arrive")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .post(requestBody)
                .build();

        Call call = okHttpClient.newCall(request);
        // enqueue runs the callbacks on an OkHttp background thread, so every view change is
        // posted with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        gd.say("网络请求失败，请重试或联系系统管理员");
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response, whatever its status, first dismisses the dialog before the
                // body is read.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                String result = response.body().string();
                final String message;
                final Boolean success;
                try {
                    // The body is expected to be JSON with a boolean "success" and a "message". On
                    // success the fields are cleared for the next parcel; otherwise the message is
                    // both spoken and shown in a dialog.
                    JSONObject jsonResponse = JSON.parseObject(result);
                    success = jsonResponse.getBoolean("success");
                    message = jsonResponse.getString("message");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(success){
                                expressValueEdit.setText("");
                                phoneValueEdit.setText("");
                                soundUtils.ok();
                                gd.say("到站成功");
                            }else{
                                gd.say(message);
                                alertMsg(message);
                            }
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    gd.say("网络请求失败，请重试或联系系统管理员");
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

    protected void onPause() {
        // Stops the preview while the activity is not in the foreground. onResume restarts it.
        if (camera2Helper != null) {
            camera2Helper.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // camera2Helper is still null on the first resume, because the camera is built after
        // layout. The Tesseract pool loader is then called on every resume.
        super.onResume();
        if (null != camera2Helper) {
            camera2Helper.start();
        }
        //初始化tess-two对象
        Utils.loadTessApiPool(gd, loadingDialog, this);
    }

    protected void onDestroy() {
        //关闭线程池
        if (imageProcessExecutor != null) {
            // shutdown lets already queued tasks finish but accepts no new ones. The field is then
            // set to null.
            imageProcessExecutor.shutdown();
            imageProcessExecutor = null;
        }
        if (camera2Helper != null) {
            camera2Helper.release();
        }
        super.onDestroy();
    }

}
