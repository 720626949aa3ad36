/*
 * Plays short feedback sounds from raw resources through one SoundPool held by a lazily created
 * singleton. Callers must call init with a Context before any play method, because init builds the
 * pool and loads every raw resource. Loading stores the pool's sample id next to each resource id.
 * Each play method plays its sample once at a fixed volume of 0.8 on both channels. release frees
 * the pool and sets it to null, so a later init call builds it again and reloads all sounds.
 */
package com.talranor.ocr.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.talranor.ocr.R;

/**
 * 声音控制
 *
 */
public final class SoundUtils
{
    /**
     * 声音池
     */
    private SoundPool mSoundPool;

    /**
     * Context
     */
    private Context mContext;

    /**
     * 警告声音Id(mp3)
     */
    private int mWarningId = R.raw.warning;

    /**
     * 警告声音Id(soundpool)
     */
    private int mSoundWarningId;

    /**
     * 成功声音Id(mp3)
     */
    private int mSuccessId = R.raw.success_new;

    /**
     * 成功声音Id(soundpool)
     */
    private int mSoundSuccessId;

    /**
     * 查询声音Id(mp3)
     */
    private int mQueryId = R.raw.query;

    /**
     * Each mSound...Id field holds the sample id that SoundPool.load returned for the resource
     * field declared just above it. It stays 0 until loadSoundResources runs and is replaced on
     * every reload.
     */
    private int mSoundQueryId;

    /**
     * This resource differs from mSuccessId, which points at success_new, so success() and
     * handleSuccess() play different files.
     */
    private int mHandleSuccessId = R.raw.success;

    private int mSoundHandleSuccessId;

    private int mHandleFailId = R.raw.fail;

    private int mSoundHandleFailId;

    private int mNetErrorId = R.raw.net_error;

    private int mSoundNetErrorId;

    private int mLoginErrorId = R.raw.login_error;

    private int mSoundLoginErrorId;

    private int mOkId = R.raw.ok;

    private int mSoundOkId;

    private int mScanId = R.raw.scan;

    private int mSoundScanId;

    private int mToPutinId = R.raw.to_putin;

    private int mSoundToPutinId;

    private int mCellNoneId = R.raw.cell_none;

    private int mSoundCellNoneId;

    private int mCommonErrId = R.raw.common_err;

    private int mSoundCommonErrId;

    private int mArriveEx01Id = R.raw.arrive_ex01;

    private int mSoundArriveEx01Id;

    private int mArriveEx02Id = R.raw.arrive_ex02;

    private int mSoundArriveEx02Id;

    private int mArriveEx03Id = R.raw.arrive_ex03;

    private int mSoundArriveEx03Id;

    private int mArriveEx04Id = R.raw.arrive_ex04;

    private int mSoundArriveEx04Id;


    private int mShopUpErr01Id = R.raw.shopup_err01;

    private int mSoundShopUpErr01Id;

    private int mShopUpErr02Id = R.raw.shopup_err02;

    private int mSoundShopUpErr02Id;

    private int mVersionUpdateId = R.raw.version_update;

    private int mSoundVersionUpdateId;

    private int mExpressErrId = R.raw.express_err;

    private int mSoundExpressErrId;

    private int mExpressExistId = R.raw.express_exist;

    private int mSoundExpressExistId;

    private int mDoorId = R.raw.door;

    private int mSoundDoorId;

    private int mPhoneId = R.raw.phone;

    private int mSoundPhoneId;

    private int mNotArrivedId = R.raw.not_arrive;

    private int mSoundNotArrivedId;

    private int mOrderNoId = R.raw.order_no;

    private int mSoundOrderNoId;

    private int mStorageNoId = R.raw.storage_no;

    private int mSoundStorageNoId;

    private int mWaimaiId = R.raw.waimai;

    private int mSoundWaimaiId;

    private int mDeleteId = R.raw.delete;

    private int mSoundDeleteId;

    /**
     * SoundUtils
     */
    private static SoundUtils sManager;

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private SoundUtils()
    {

    }

    /**
     * The instance is created on the first call and returned on every later call, so the pool and
     * all sample ids are shared by every caller in the process.
     */
    public static SoundUtils getInstance()
    {
        // The null check is unsynchronized; creation happens only when no instance exists yet.
        if (sManager == null)
        {
            sManager = new SoundUtils();
        }
        return sManager;
    }

    /**
     * 初始化
     */
    public void init(Context context)
    {
        // Loading runs only when no context is stored or the pool is null. A second init after a
        // successful one does nothing and keeps the first context. After release() the pool is
        // null, so the next init reloads with the new context.
        if (mContext == null || mSoundPool == null)
        {
            // The context is kept in the singleton for as long as the instance lives.
            mContext = context;
            // 加载声音资源
            loadSoundResources(context);
        }
    }

    /**
     * 加载声音资源
     */
    private void loadSoundResources(Context context)
    {
        // 释放播放资源
        release();

        // release() has just set mSoundPool to null, so this branch is always taken when reached
        // from loadSoundResources.
        if (mSoundPool == null)
        {

            // Arguments: up to 6 streams may play at the same time, on AudioManager.STREAM_MUSIC,
            // with source quality 0.
            mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
            // 加载
            mSoundWarningId = mSoundPool.load(context, mWarningId, 1);
            // SoundPool.load decodes asynchronously, so a play call made right after init may find
            // its sample not yet ready and stay silent. The final argument 1 is the load priority.
            mSoundSuccessId = mSoundPool.load(context, mSuccessId, 1);
            mSoundQueryId = mSoundPool.load(context, mQueryId, 1);
            mSoundHandleSuccessId = mSoundPool.load(context, mHandleSuccessId, 1);
            mSoundHandleFailId = mSoundPool.load(context, mHandleFailId, 1);
            mSoundNetErrorId = mSoundPool.load(context, mNetErrorId, 1);
            mSoundLoginErrorId = mSoundPool.load(context, mLoginErrorId, 1);
            mSoundOkId = mSoundPool.load(context, mOkId, 1);
            mSoundScanId = mSoundPool.load(context, mScanId, 1);
            mSoundToPutinId = mSoundPool.load(context, mToPutinId, 1);
            mSoundCellNoneId = mSoundPool.load(context, mCellNoneId, 1);
            mSoundCommonErrId = mSoundPool.load(context, mCommonErrId, 1);
            mSoundArriveEx01Id = mSoundPool.load(context, mArriveEx01Id, 1);
            mSoundArriveEx02Id = mSoundPool.load(context, mArriveEx02Id, 1);
            mSoundArriveEx03Id = mSoundPool.load(context, mArriveEx03Id, 1);
            mSoundArriveEx04Id = mSoundPool.load(context, mArriveEx04Id, 1);
            mSoundShopUpErr01Id = mSoundPool.load(context, mShopUpErr01Id, 1);
            mSoundShopUpErr02Id = mSoundPool.load(context, mShopUpErr02Id, 1);
            mSoundVersionUpdateId = mSoundPool.load(context, mVersionUpdateId, 1);
            mSoundExpressErrId = mSoundPool.load(context, mExpressErrId, 1);
            mSoundExpressExistId = mSoundPool.load(context, mExpressExistId, 1);
            mSoundDoorId = mSoundPool.load(context, mDoorId, 1);
            mSoundPhoneId = mSoundPool.load(context, mPhoneId, 1);
            mSoundNotArrivedId = mSoundPool.load(context, mNotArrivedId, 1);
            mSoundOrderNoId = mSoundPool.load(context, mOrderNoId, 1);
            mSoundStorageNoId = mSoundPool.load(context, mStorageNoId, 1);
            mSoundWaimaiId = mSoundPool.load(context, mWaimaiId, 1);
            mSoundDeleteId = mSoundPool.load(context, mDeleteId, 1);
        }
    }

    /**
     * 提示音
     */
    public void warn()
    {
        // play arguments: the left and right volume both come from getVolume (0.8), stream
        // priority is 1, loop 0 plays the sound once, and rate 1f is normal speed. Every play
        // method below uses the same arguments and differs only in the sample id. All of them
        // dereference mSoundPool, so they require init first and must not run after release().
        mSoundPool.play(mSoundWarningId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * 成功
     */
    public void success()
    {
        mSoundPool.play(mSoundSuccessId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * 查询
     */
    public void query()
    {
        mSoundPool.play(mSoundQueryId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * Plays the sample loaded from R.raw.success, not the success_new sample used by success().
     */
    public void handleSuccess()
    {
        mSoundPool.play(mSoundHandleSuccessId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void handleFail()
    {
        mSoundPool.play(mSoundHandleFailId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void netError()
    {
        mSoundPool.play(mSoundNetErrorId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void loginError()
    {
        mSoundPool.play(mSoundLoginErrorId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void ok()
    {
        mSoundPool.play(mSoundOkId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void scan()
    {
        mSoundPool.play(mSoundScanId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void toPutin()
    {
        mSoundPool.play(mSoundToPutinId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * This method and those after it follow the same one-line pattern as warn(). Each pairs with
     * the mSound...Id field of the same name.
     */
    public void cellNone(){
        mSoundPool.play(mSoundCellNoneId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void commonErr(){
        mSoundPool.play(mSoundCommonErrId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void arriveEx01(){
        mSoundPool.play(mSoundArriveEx01Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void arriveEx02(){
        mSoundPool.play(mSoundArriveEx02Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void arriveEx03(){
        mSoundPool.play(mSoundArriveEx03Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void arriveEx04(){
        mSoundPool.play(mSoundArriveEx04Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void shopUpErr01(){
        mSoundPool.play(mSoundShopUpErr01Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void shopUpErr02(){
        mSoundPool.play(mSoundShopUpErr02Id, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void expressErr(){
        mSoundPool.play(mSoundExpressErrId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void expressExist(){
        mSoundPool.play(mSoundExpressExistId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void door(){
        mSoundPool.play(mSoundDoorId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void phone(){
        mSoundPool.play(mSoundPhoneId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void notArrived(){
        mSoundPool.play(mSoundNotArrivedId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void orderNo(){
        mSoundPool.play(mSoundOrderNoId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void storageNo(){
        mSoundPool.play(mSoundStorageNoId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * Plays the sample loaded from R.raw.waimai.
     */
    public void waimai(){
        mSoundPool.play(mSoundWaimaiId, getVolume(), getVolume(), 1, 0, 1f);
    }

    /**
     * versionUpdate is loaded in the middle of the load sequence but is placed here among the play
     * methods. Its order has no effect, because every sample is addressed by its own stored id.
     */
    public void versionUpdate(){
        mSoundPool.play(mSoundVersionUpdateId, getVolume(), getVolume(), 1, 0, 1f);
    }

    public void delete(){
        mSoundPool.play(mSoundDeleteId, getVolume(), getVolume(), 1, 0, 1f);
    }




    /**
     * 释放声音池
     */
    public void release()
    {
        // The null check lets release() be called before init or twice in a row without touching a
        // pool that does not exist.
        if (mSoundPool != null)
        {
            // 释放
            mSoundPool.release();
        }
        // Setting the field to null is what allows init and loadSoundResources to build a new
        // pool. Once released, the old sample ids no longer refer to anything until the next
        // reload.
        mSoundPool = null;
    }

    /**
     * 返回音量
     * 
     */
    private float getVolume()
    {
        // 暂定0.8f
        return 0.8f;
    }

}
