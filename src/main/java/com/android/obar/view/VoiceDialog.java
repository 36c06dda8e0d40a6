/*
 * Records a voice message through one shared instance while a dialog shows the elapsed seconds.
 * newInstance stores the context and refreshes the inflater, so it must be called before
 * startRecord. startRecord shows the dialog, starts a background ticker and begins recording into
 * a new .enc file under the cache folder. stopRecord or cancelRecord then ends the recording and
 * closes the dialog. The loop flag, the start time and the recorder helper are shared between
 * these calls and the ticker thread.
 */
package com.android.obar.view;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.cons.Constants;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.AudioRecorder2Mp3Util;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceDialog {
    private static Context mContext;
    private CustomDialog2 dialog;
    private static final int SAMPLE_RATE = 8000;
    private AudioRecord mRecorder;
    private short[] mBuffer;
    private File voiceFile;
    private LayoutInflater inflater;
    private long mBeginTimeMillis;
    private TextView timeView;
    private boolean isLoop = false;
    /**
     * This handler is bound to the looper of the thread that creates the singleton, so tick
     * updates run on that thread.
     */
    private Handler mHandler = new Handler();
    private ExecutorService executor;
    
    private int recordState;
    
    private boolean  canClean=false;
    private AudioRecorder2Mp3Util util=null;
    
    /**
     * Runs once, when the holder class is first loaded inside newInstance, which happens after
     * mContext has been set there. The single-thread executor is reused by every recording.
     */
    private VoiceDialog(){
    	inflater=LayoutInflater.from(mContext);
    	executor=Executors.newSingleThreadExecutor();
    }
    
    private static class VoiceDialogInstance{
        private final static VoiceDialog instance = new VoiceDialog();
    }
    
    public static VoiceDialog newInstance(Context context){
    	mContext=context;
    	VoiceDialogInstance.instance.inflater=LayoutInflater.from(context);
        return VoiceDialogInstance.instance;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        try {
        	isLoop=true;

            CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
            View conView=inflater.inflate(R.layout.dialogchat_voice, null);
            timeView=(TextView)conView.findViewById(R.id.dialogchat_voice_time);
            builder.setContentView(conView);
            builder.setTitle("提示");
            dialog = builder.create();
            dialog.show();
            executor.execute(new Runnable(){

                @Override
                public void run() {
                    // The loop ends within about one second of stopRecord clearing isLoop. Because
                    // the executor has one thread, a new ticker waits until the previous loop
                    // exits.
                    while(isLoop){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                // For example, 3500 ms after the start this shows "3 s", because
                                // the division is on whole numbers.
                                long interval=System.currentTimeMillis()-mBeginTimeMillis;
                                timeView.setText(interval/1000+" s");
                            }
                        });
                    }
                }
                
            });
            
            voiceFile = new File(Constants.CAHCE_FILE + TimeTool.getOnlyKeyStr() + ".enc");


            startRecordByAaron();


            mBeginTimeMillis = System.currentTimeMillis();

        } catch (Exception e) {
            dialog.dismiss();
        	e.printStackTrace();
        }
    }
    
    private void startRecordByAaron(){
    	// The helper keeps the output path it was created with, so it is built only when none
    	// exists. canClean stays true after the first start, so every later start calls
    	// cleanFile(3) first, including a start after a stop has nulled the helper.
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
    	if(util!=null){
            util.stopRecordingAndConvertFile();
            util.cleanFile(1);
            util.close();
            util=null;
    	}
    }

    /**
     * 停止录音
     */
    public void stopRecord(VoiceCallBack callBack) {
    	recordState=AudioRecord.STATE_UNINITIALIZED;
    	isLoop=false;
        dialog.dismiss();
        long mEndTimeMillis = System.currentTimeMillis();
        long mDeltaTimeMillis = mEndTimeMillis - mBeginTimeMillis;
        
       
        stopRecordByAaron();

        // The duration is passed in milliseconds as text; for example, a 4200 ms recording gives
        // "4200". cancelRecord never reaches this callback.
        callBack.onFinish(voiceFile, mDeltaTimeMillis + "");
    }

    public void cancelRecord() {
        stopRecordByAaron();
        dialog.dismiss();
    }

    /**
     * 回调函数
     * 
     */
    public interface VoiceCallBack {
        public void onFinish(File file, String time);
    }
}
