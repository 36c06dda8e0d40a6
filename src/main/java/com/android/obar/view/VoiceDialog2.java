/*
 * Records a voice message while a plain prompt dialog is open, with one instance per caller.
 * startRecord shows the dialog and starts the recorder helper writing a new .enc file under the
 * cache folder. stopRecord closes the dialog, finishes the helper and reports the file and the
 * duration in milliseconds to the callback.
 */
package com.android.obar.view;

import android.content.Context;
import android.media.AudioRecord;
import android.view.LayoutInflater;
import android.view.View;

import com.android.obar.R;
import com.android.obar.cons.Constants;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.AudioRecorder2Mp3Util;
import com.android.obar.util.MyLog;

import java.io.File;

public class VoiceDialog2 {
    private Context context;
    private CustomDialog dialog;
    private static final int SAMPLE_RATE = 8000;
    private AudioRecord mRecorder;
    private short[] mBuffer;
    private File voiceFile;
    private long mBeginTimeMillis;
    private static final String TAG = "VoiceDialog";
    private boolean  canClean=false;
    AudioRecorder2Mp3Util util=null;

    /**
     * 构造函数
     */
    public VoiceDialog2(Context context) {
        this.context = context;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        try {

            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            View conView = LayoutInflater.from(context).inflate(R.layout.voice, null);
            builder.setContentView(conView);
            builder.setTitle("提示");
            dialog = builder.create();
            dialog.show();
            
            voiceFile = new File(Constants.CAHCE_FILE + TimeTool.getOnlyKeyStr() + ".enc");

            
            startRecordByAaron();


            mBeginTimeMillis = System.currentTimeMillis();
            
        } catch (Exception e) {
            dialog.dismiss();
            MyLog.e(TAG, e.getMessage(), e);
        }
    }
    
    private void startRecordByAaron(){
    	// A helper is made only when none exists. canClean becomes true after the first start, so
    	// later starts on this object call cleanFile(3) before recording.
    	if(util==null){
    		util =new AudioRecorder2Mp3Util(null,"/sdcard/temp.raw",voiceFile.getAbsolutePath());            	
    	}
    	if(canClean){
    		util.cleanFile(3);
    	}
    	util.startRecording();
    	    	
    	canClean=true;
    }
    private void stopRecordByAaron(){
    
    	// Unlike the start path, this does not check util, so it needs a prior successful
    	// startRecord. Afterwards util is null, and the next start builds a new helper.
    	util.stopRecordingAndConvertFile();
        util.cleanFile(1);
        util.close();
        util=null;
    }

    /**
     * 停止录音
     */
    public void stopRecord(VoiceCallBack callBack) {
    	
        dialog.dismiss();
        long mEndTimeMillis = System.currentTimeMillis();
        // The duration is measured before the helper finishes converting, so conversion time is
        // not counted.
        long mDeltaTimeMillis = mEndTimeMillis - mBeginTimeMillis;
                
        stopRecordByAaron();

        callBack.onFinish(voiceFile, mDeltaTimeMillis + "");
    }

    /**
     * 回调函数
     * 
     */
    public interface VoiceCallBack {
        public void onFinish(File file, String time);
    }
}
