/*
 * Runs an ffmpeg binary shipped in the app's assets on a background thread. The context given to
 * the constructor supplies both the assets and the private files directory, and onPreExecute and
 * doInBackground both expect the binary at "/ffmpeg" inside that directory. On the UI thread,
 * onPreExecute copies the asset out with FileMover and runs chmod 755 on it. Then doInBackground
 * builds the command line, starts the process with stderr merged into stdout, and logs each output
 * line until the stream ends. Errors are printed and not rethrown, so a failed step does not stop
 * the later ones.
 */
package com.galsaro.blueiris.library.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class FFMPEGUtil {

    private Context mContext;

    public FFMPEGUtil(Context context){
        this.mContext=context;
    }

    /**
     * AsyncTask runs onPreExecute to completion before doInBackground starts, so the binary is
     * copied and made executable before it is launched.
     */
    private class ProcessVideo extends AsyncTask<String,Integer,String>
    {
        Date currentTime_1= new Date();
        @Override
        protected void onPreExecute() {
            // Copy the bundled ffmpeg binary into app storage and make it executable
            try{
                AssetManager assetManager= mContext.getAssets();
                InputStream in= assetManager.open("ffmpeg");
                FileMover fm = new FileMover(in,mContext.getFilesDir().toString()+"/ffmpeg");
                fm.moveIt();
            }catch(Exception e){
                e.printStackTrace();
            }

            try {
                // Mode 755 gives the owner read, write and execute, and gives others read and
                // execute; without execute permission ProcessBuilder.start would fail.
                String []args={"/system/bin/chmod","755",mContext.getFilesDir().toString()+"/ffmpeg"};
                ProcessBuilder pb = new ProcessBuilder(args);
                Process process1=pb.start();

                try{
                    // Blocks until chmod exits, so the permission change is finished before the
                    // background step runs.
                    process1.waitFor();
                    process1.destroy();

                }catch(InterruptedException e){
                    e.printStackTrace();
                }

            }catch(Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // ProcessBuilder takes element 0 as the executable and the remaining elements as
                // its arguments, in order.
                ArrayList<String> ffmpegParameters= new ArrayList<String>();

                String outputVideoPath="DIRECTORY_TO_SAVE_TO" +"OUTPUT";
                String inputVideoPath ="DIRECTORY_TO_SAVE_TO"+ "funkin_test_1.mp4";
                String inputSubtitlePath="DIRECTORY_TO_SAVE_TO"+"test.mp4";
                String fFmpegPath=mContext.getFilesDir().toString() +"/ffmpeg";

                ffmpegParameters.add(fFmpegPath);
                ffmpegParameters.add("-i");
                ffmpegParameters.add(inputVideoPath);
                ffmpegParameters.add("-i");
                ffmpegParameters.add(inputSubtitlePath);
                // Copy codecs pass the video and audio streams through without re-encoding them.
                ffmpegParameters.add("-vcodec");
                ffmpegParameters.add("copy");
                ffmpegParameters.add("-acodec");
                ffmpegParameters.add("copy");
                // "-y" overwrites an existing output file without prompting, so ffmpeg never waits
                // on input.
                ffmpegParameters.add("-y");
                ffmpegParameters.add(outputVideoPath);

                // ffmpeg writes its progress to stderr, and merging it lets one reader drain
                // everything so the pipe cannot fill and stall the process.
                Process process=new ProcessBuilder(ffmpegParameters).redirectErrorStream(true).start();

                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                Log.v("V1","***Starting FFMPEG***");
                // readLine returns null once ffmpeg closes its output, normally when it exits.
                while ((line=in.readLine()) != null){

                    Log.v("V1","***"+line+"***");
                }
                Log.v("V1","***Ending FFMPEG***");
                if(process != null){
                    process.destroy();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

}
