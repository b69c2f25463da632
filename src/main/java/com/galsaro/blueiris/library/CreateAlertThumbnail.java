/*
 * Fetches one image over HTTP on a background thread and shows it in the ImageView given at
 * construction. The URL also comes from the constructor, and doInBackground ignores its varargs.
 * An empty URL, a network or URL-parsing exception, an unsuccessful response, a decode failure or
 * a cancellation all yield null. In that case onPostExecute, which runs on the UI thread, leaves
 * the view unchanged.
 */
package com.galsaro.blueiris.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class CreateAlertThumbnail extends AsyncTask<String, Integer, Bitmap> {
    private static final String TAG = "CreateAlertThumbnail";
    //==================================================================================================
    private ImageView view;
    private String URL = "";
    //==================================================================================================

    public CreateAlertThumbnail(ImageView imageView, String path){
        this.view = imageView;
        this.URL = path;
    }

    @Override
    protected Bitmap doInBackground(String... params){
        Bitmap result = null;
        Response response = null;

        //to catch empty thumb URLs
        if(!URL.equals("")) {
            //create connections/request
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request;

            //create a request
            try {
                // Request.Builder.url throws IllegalArgumentException for a string it cannot parse
                // as an HTTP or HTTPS URL; that is caught below and leaves response null.
                request = new Request.Builder()
                        .url(URL)
                        .build();

                // execute() blocks this worker thread until the response arrives or one of the
                // 30-second timeouts fires, which throws IOException.
                response = client.newCall(request).execute();
            } catch (IOException ioex) {
                Log.d(TAG, "IOException");
                ioex.printStackTrace();
            } catch (IllegalArgumentException iaex) {
                iaex.printStackTrace();
            }

            //only continue if we got a response back from Blue Iris
            if(response != null && response.isSuccessful()) {
                try {
                    //unpack the data and return
                    if (response.body() != null) {
                        if(BlueIris.DEBUG_WIDGET) Log.d(TAG, "doInBackground: contentType = " + response.body().contentType());
                            // BitmapFactory.decodeStream returns null when the bytes are not a
                            // decodable image, and onPostExecute then ignores that result.
                            result = BitmapFactory.decodeStream(response.body().byteStream());
                    } else {
                        Log.d(TAG, "doInBackground: body is null");
                    }
                    response.body().close();
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    ex.printStackTrace();
                    return null;
                }

                //don't update UI if we've had a forced cancellation
                if(isCancelled()) {
                    // A task cancelled while downloading discards its bitmap rather than handing
                    // it to the view.
                    return null;
                } else {
                    return result;
                }
            }
        }
        //request failed do not send any data to UI
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Null covers every failure path, so the view keeps whatever image it already had.
        if (result != null) {
            view.setImageBitmap(result);
        }
    }
}
