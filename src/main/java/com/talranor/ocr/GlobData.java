/*
 * Holds app-wide state in one Application instance: server-supplied settings such as validation
 * regexes and data versions, the logged-in user's session and box selection, a pool of Tesseract
 * engines, and the speech engine. Most fields are public and also have plain getters and setters,
 * so both routes read and write the same value. Speech starts in onCreate, which builds a
 * TextToSpeech with this class as its init listener. Only after onInit passes the language check
 * is the engine published to textToSpeech, and until then both say overloads do nothing.
 */
package com.talranor.ocr;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.hb.dialog.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the speech engine's init listener, which is why onInit is defined here rather
 * than in a screen.
 */
public class GlobData extends Application implements TextToSpeech.OnInitListener {

    public String dbName  = "xyt.db";
    public  Integer dbVersion    = 1;
    public String appVersion; // 客户端版本
    public Boolean forceUpdate; // 强制更新
    /**
     * This is the stored setting, not the engine's rate: onCreate maps it as value / 2 + 1.0, so
     * the default 4.0 gives an engine rate of 3.0.
     */
    public float  speechRate  = 4.0f;// 语率
    public boolean ttsAble; // 播报开关
    /**
     * Starts true and is cleared only when onInit finds the Chinese voice data missing or
     * unsupported. If init itself fails it stays true, but say is still silent because
     * textToSpeech is never set.
     */
    public boolean ttsSupport = true; // TTS服务是否可用
    public TextToSpeech textToSpeech;
    public String tessLibPath; // tesseract核心文件
    public String trainedDataVersion; // 训练库(trainedData)版本
    /**
     * Placeholder display text that stays until setLocalDataVersion is called.
     */
    public String localDataVersion = "读取中..."; // 本地trainedData版本
    public String tessFileFoldPath; // trainedData存放位置
    /**
     * Handed out by reference through getTessApiPool, so a caller adding or removing engines
     * changes the pool for every other user of it.
     */
    public List<TessBaseAPI> tessApiPool = new ArrayList<>(); // TessBaseAPI实例池
    public String mobileReg; // 手机号码校验正则
    public String storageNoReg; // 编码格式校验正则
    public List<String> storageNoPrefies = new ArrayList<>(); // 编码前缀列表
    public String phone; // 登录手机号码
    public String password; // 登录密码
    public String name; // 用户姓名
    public JSONArray boxes; // 全部药盒
    public JSONObject currBox; // 当前药盒
    public JSONArray subBoxes; // 子盒
    public JSONObject currSubBox; // 当前子盒
    public String token; // 请求身份凭证
    public String workSiteInfo; // 工作站名称
    public Boolean workSiteSmsAble;
    public String workSiteCode; // 工作站编码
    public String workSiteId; // 工作站id
    public String schoolCode; // 学校编码
    public LoadingDialog loading;
    /**
     * "--" is the value until a code is stored with setStorageNo.
     */
    public String storageNo = "--"; // 编码
    public String userId; // 用户id

    @Override
    public void onCreate() {
        super.onCreate();
        // Engine init is asynchronous: onInit runs later, so the language, progress listener and
        // welcome message are set there rather than here.
        tts = new TextToSpeech(GlobData.this, this);
        tts.setPitch(1.0f);
        // Applies the stored rate once at startup. Later calls to setSpeechRate only change the
        // field and do not reach the engine.
        float rate = getSpeechRate() / 2 + 1.0f;
        tts.setSpeechRate(rate);
    }

    public Boolean batchUp = true; // 是否批量打包
    public int cellAbleSum; // 药盒可用格子数量

    /**
     * Holds the engine from creation on. The public textToSpeech is assigned from it only after
     * the language check passes, and say uses that field to tell whether the engine is ready.
     */
    private TextToSpeech tts;

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // setLanguage returns a status code. Only the missing-data and not-supported results
            // disable speech; every other result counts as usable.
            int result = tts.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsSupport = false;
                // Language data is missing or the language is not supported.
                Toast.makeText(GlobData.this,
                    "对不起，您的手机暂不支持语音播报，请安装并设置好讯飞语音引擎后再重试语音播报功能",
                    Toast.LENGTH_LONG).show();
            } else {
                ttsSupport = true;
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Only an utterance queued with the id "initTTS" through say(String,
                        // String) hides the loading dialog. say(String) uses a timestamp id, which
                        // never matches.
                        if ("initTTS".equals(utteranceId)) {
                            loading.dismiss();
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });
                // Publishing the engine here is what turns say from a no-op into real speech, so
                // the welcome line that follows is the first thing heard.
                setTextToSpeech(tts);
                say("欢迎使用校圆通助手");
            }
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Speaks with QUEUE_FLUSH, so any text still queued or playing is dropped in favour of this
     * one. It checks ttsSupport but not ttsAble, which leaves the on/off switch to callers.
     */
    public void say(String say) {
        if (textToSpeech != null && ttsSupport) {
            // The utterance id is the current time in milliseconds as text. It reaches the
            // progress listener, whose onStart ignores it.
            textToSpeech.speak(say, TextToSpeech.QUEUE_FLUSH, null, new Date().getTime() + "");
        }
    }

    /**
     * Flushes the queue the same way as say(String), but takes a caller-chosen id so the progress
     * listener can recognise it, as it does with "initTTS".
     */
    public void say(String say, String utteranceId) {
        if (textToSpeech != null && ttsSupport) {
            textToSpeech.speak(say, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
    }

    public String getStorageNo() {
        return storageNo;
    }

    public void setStorageNo(String storageNo) {
        this.storageNo = storageNo;
    }

    public LoadingDialog getLoading() {
        return loading;
    }

    public void setLoading(LoadingDialog loading) {
        this.loading = loading;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public Integer getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(Integer dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    /**
     * Changes only the stored value; the engine's rate was set from it once, in onCreate.
     */
    public void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    public boolean isTtsAble() {
        return ttsAble;
    }

    public void setTtsAble(boolean ttsAble) {
        this.ttsAble = ttsAble;
    }

    public boolean isTtsSupport() {
        return ttsSupport;
    }

    public void setTtsSupport(boolean ttsSupport) {
        this.ttsSupport = ttsSupport;
    }

    public TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    /**
     * Setting this to null makes both say overloads silent, since each one checks for null before
     * speaking.
     */
    public void setTextToSpeech(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    public String getTessLibPath() {
        return tessLibPath;
    }

    public void setTessLibPath(String tessLibPath) {
        this.tessLibPath = tessLibPath;
    }

    public String getTrainedDataVersion() {
        return trainedDataVersion;
    }

    public void setTrainedDataVersion(String trainedDataVersion) {
        this.trainedDataVersion = trainedDataVersion;
    }

    public String getLocalDataVersion() {
        return localDataVersion;
    }

    public void setLocalDataVersion(String localDataVersion) {
        this.localDataVersion = localDataVersion;
    }

    public String getTessFileFoldPath() {
        return tessFileFoldPath;
    }

    public void setTessFileFoldPath(String tessFileFoldPath) {
        this.tessFileFoldPath = tessFileFoldPath;
    }

    public List<TessBaseAPI> getTessApiPool() {
        return tessApiPool;
    }

    /**
     * Replaces the list reference. Anyone still holding the old list from getTessApiPool keeps
     * working with the old one.
     */
    public void setTessApiPool(List<TessBaseAPI> tessApiPool) {
        this.tessApiPool = tessApiPool;
    }

    public String getMobileReg() {
        return mobileReg;
    }

    public void setMobileReg(String mobileReg) {
        this.mobileReg = mobileReg;
    }

    public String getStorageNoReg() {
        return storageNoReg;
    }

    public void setStorageNoReg(String storageNoReg) {
        this.storageNoReg = storageNoReg;
    }

    public List<String> getStorageNoPrefies() {
        return storageNoPrefies;
    }

    public void setStorageNoPrefies(List<String> storageNoPrefies) {
        this.storageNoPrefies = storageNoPrefies;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public String getWorkSiteCode() {
        return workSiteCode;
    }

    public void setWorkSiteCode(String workSiteCode) {
        this.workSiteCode = workSiteCode;
    }

    public Boolean getBatchUp() {
        return batchUp;
    }

    public void setBatchUp(Boolean batchUp) {
        this.batchUp = batchUp;
    }

    public int getCellAbleSum() {
        return cellAbleSum;
    }

    public void setCellAbleSum(int cellAbleSum) {
        this.cellAbleSum = cellAbleSum;
    }

    public JSONObject getCurrSubBox() {
        return currSubBox;
    }

    // 登录用户id (getUserId() is taken: Context has its own, returning an int)
    public String getLoginUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCurrSubBox(JSONObject currSubBox) {
        this.currSubBox = currSubBox;
    }

    public JSONArray getSubBoxes() {
        return subBoxes;
    }

    public void setSubBoxes(JSONArray subBoxes) {
        this.subBoxes = subBoxes;
    }

    public JSONObject getCurrBox() {
        return currBox;
    }

    public void setCurrBox(JSONObject currBox) {
        this.currBox = currBox;
    }

    public JSONArray getBoxes() {
        return boxes;
    }

    public void setBoxes(JSONArray boxes) {
        this.boxes = boxes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkSiteInfo() {
        return workSiteInfo;
    }

    public void setWorkSiteInfo(String workSiteInfo) {
        this.workSiteInfo = workSiteInfo;
    }

    public String getWorkSiteId() {
        return workSiteId;
    }

    public void setWorkSiteId(String workSiteId) {
        this.workSiteId = workSiteId;
    }

    public Boolean getWorkSiteSmsAble() {
        return workSiteSmsAble;
    }

    public void setWorkSiteSmsAble(Boolean workSiteSmsAble) {
        this.workSiteSmsAble = workSiteSmsAble;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
