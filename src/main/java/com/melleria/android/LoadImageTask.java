/*
 * Background task that reads an image stream, downscales it to a maximum size and re-encodes it as
 * PNG bytes while a modal progress dialog is shown. onPreExecute marks the task in progress and
 * shows the dialog, doInBackground reads and encodes off the UI thread, and onPostExecute hands
 * the bytes to the OnImageLoaded callback and closes the dialog. setOwner lets a new Context take
 * over the dialog while the task runs.
 */
package com.melleria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LoadImageTask extends AsyncTask<LoadImageTask.LoadImageTaskParam, Void, byte[]> {
    Context owner;
    AlertDialog dialog;
    boolean inProcess = false;
    public OnImageLoaded imageLoaded;

    public interface OnImageLoaded {
        public void imageLoaded(byte[] image);
    }

    /**
     * Rebinds the dialog to a new owner: null dismisses it, and a non-null owner gets a fresh
     * dialog only while a load is in progress.
     */
    public void setOwner(Context owner) {
        this.owner = owner;
        if (owner == null) {
            closeDialog();
        } else if (inProcess) {
            showDialog();
        }
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // AsyncTask calls onCancelled instead of this after a cancel, so the callback only sees
        // runs that were not cancelled; result is null when loading failed.
        super.onPostExecute(result);
        if (imageLoaded != null) {
            imageLoaded.imageLoaded(result);
        }
        closeDialog();
        inProcess = false;
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setMessage("Loading image please wait")
                .setTitle("")
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Requests cancellation; doInBackground checks isCancelled between reads
                        // and before decoding.
                        cancel(true);
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProcess = true;
        showDialog();
    }


    @Override
    protected byte[] doInBackground(LoadImageTaskParam... taskParams) {
        byte[] content = null;
        // Only the first parameter is used, and the task closes that parameter's stream in the
        // finally block.
        LoadImageTaskParam taskParam = taskParams[0];
        InputStream inStream = taskParam.imageStream;
        // Any exception here, such as a null bitmap from decoding, is swallowed and the task
        // returns null.
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4194304);
            int bytesRead;
            byte[] fileBuffer = new byte[4096];
            // Stops at end of stream, when read returns -1, or once cancelled; the output buffer
            // grows past its initial capacity when needed.
            while((bytesRead = inStream.read(fileBuffer)) > 0 && !isCancelled()) {
                byteStream.write(fileBuffer, 0, bytesRead);
            }
            if(!isCancelled()) {
                Bitmap resizedImage = ImageUtils.decodeSampledBitmapFromBytes(byteStream.toByteArray(), taskParam.maxWidth, taskParam.maxHeight);
                byteStream.reset();
                // PNG is lossless, so the quality argument 0 does not lower the image quality.
                resizedImage.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
                content = byteStream.toByteArray();
            }
            byteStream.close();
        } catch (Exception ignored) {
        } finally {
            try {
                inStream.close();
            } catch (Exception ignored) {
            }
        }
        return content;
    }

    public static class LoadImageTaskParam {
        InputStream imageStream;
        int maxWidth;
        int maxHeight;

        public InputStream getImageStream() {
            return imageStream;
        }

        public void setImageStream(InputStream imageStream) {
            this.imageStream = imageStream;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }
    }
}
