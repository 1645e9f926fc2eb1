/*
 * Writes an HTTP response body to a target file through a temporary file in the app cache, and
 * resumes a partial download when the server supports byte ranges. The request converter calls
 * downloadRange before sending, which builds the same temp path, so the Range offset it sends
 * matches the temp length that handleResponse later seeks to. Each response gets its own instance,
 * whose constructor creates both files. handleResponse then streams the bytes into the temp file,
 * reports progress to an optional FileCallback, and renames the temp file onto the target.
 */
package com.yy.grace.converter.file;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Grace;
import com.yy.grace.ResponseBody;
import com.yy.grace.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

public class FileRequest<T> {

    private static final String TAG = "FileRequest";

    private final File mStoreFile;

    private final File mTemporaryFile;

    private final Call<T> mCall;

    private final ResponseBody mResponseBody;

    private final AbstractResponse mResponse;

    /**
     * Set only when the caller's callback is a FileCallback; otherwise progress and user cancel
     * are not seen.
     */
    private FileCallback<File> mFileCallback = null;

    /**
     * A plain string prefix test against the absolute path of the external storage root; a null
     * path counts as internal.
     */
    public static boolean isExternalFile(String storeFilePath) {
        File externalFilesDir = Environment.getExternalStorageDirectory();
        if (storeFilePath != null) {
            return storeFilePath.startsWith(externalFilesDir.getAbsolutePath());
        }
        return false;
    }


    /**
     * Also creates the target file; the returned temp length becomes the start offset of the Range
     * header, or 0 if the temp file does not exist.
     */
    public static long downloadRange(String storeFilePath, String url) {

        createNewFile(storeFilePath);

        //创建临时文件
        File temporaryFile = createTmpFile(storeFilePath, url);

        return temporaryFile.exists() ? temporaryFile.length() : 0;
    }

    /**
     * Creates missing parent folders and the file itself, printing and ignoring IO errors, so the
     * returned File may still not exist. The permissions are widened to all users.
     */
    private static File createNewFile(String storeFilePath) {
        File storeFile = new File(storeFilePath);
        File folder = storeFile.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }

        if (!storeFile.exists()) {
            try {
                storeFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        storeFile.setReadable(true, false);
        storeFile.setWritable(true, false);
        storeFile.setExecutable(true, false);
        return storeFile;
    }


    @NotNull
    private static String getCacheDir(String storePath) {
        // External targets use the external cache, and fall back to the internal cache when
        // getExternalCacheDir returns null.
        if (isExternalFile(storePath)) {
            File externalFile = Grace.getContext().getExternalCacheDir();
            if (externalFile != null) {
                return externalFile.getAbsolutePath();
            }
        }
        return Grace.getContext().getCacheDir().getAbsolutePath();
    }

    private static File createTmpFile(String storeFilePath, String url) {

        // The temp name is built from this id, the cache dir and a fixed suffix; when generateId
        // gives the same id for the same url and path, a retry reopens the same partial file.
        int id = DownloadUtils.INSTANCE.generateId(url, storeFilePath);
        String cacheDir = getCacheDir(storeFilePath);
        String tmpPath = cacheDir + "/download/" + id + "_temp.tmp";

        //创建临时文件
        return createNewFile(tmpPath);
    }


    public FileRequest(Call<T> call, ResponseBody value, Callback<T> callback, AbstractResponse abstractResponse) {
        mCall = call;
        mResponseBody = value;
        mResponse = abstractResponse;
        if (callback instanceof FileCallback) {
            mFileCallback = (FileCallback<File>) callback;
        }

        String storeFilePath = call.request().filePath();
        if (TextUtils.isEmpty(storeFilePath)) {
            throw new RuntimeException("File path is null");
        }

        mStoreFile = createNewFile(storeFilePath);

        //创建临时文件
        mTemporaryFile = createTmpFile(storeFilePath, mCall.request().url().toString());
        if (!mTemporaryFile.exists()) {
            try {
                boolean isSuccess = mTemporaryFile.createNewFile();
                Grace.getILog().i(TAG, "create temp file isSuccess " + isSuccess);
            } catch (IOException e) {
                Grace.getILog().i(TAG, "create temp file exception " + e);
            }
        }
        Grace.getILog().i(TAG, "create file origin exist " + mStoreFile.exists() + " temp exist " + mTemporaryFile.exists());
    }


    public T handleResponse() throws IOException {
        long fileSize = mResponseBody.contentLength();
        // Content-Length may be missing; fileSize then stays non-positive, the already-complete
        // shortcut is skipped, and progress is reported against that value.
        if (fileSize <= 0) {
            Log.d(TAG, "Response doesn't present Content-Length!");
        }

        long downloadedSize = mTemporaryFile.length();

        boolean isSupportRange = isSupportRange(mResponse);
        if (isSupportRange) {
            // With ranges the body holds only the remainder, so the total is the remainder plus
            // what is on disk: 1000 bytes in temp and a Content-Length of 4000 give 5000, and the
            // expected header is "bytes 1000-4999".
            fileSize += downloadedSize;
            final String realRangeValue = mResponse.header("Content-Range");
            if (!TextUtils.isEmpty(realRangeValue)) {
                final String assumeRangeValue = "bytes " + downloadedSize + "-" + (fileSize - 1);
                // A mismatch is only logged, and writing still continues at the local offset.
                if (TextUtils.indexOf(realRangeValue, assumeRangeValue) == -1) {
                    Log.d(TAG, "The Content-Range Header is invalid Assume[" + assumeRangeValue + "] vs Real[" + realRangeValue + "], please remove the temporary file [" + mTemporaryFile + "].");
                }
            }
        }


        // Do we have an downloaded file available?
        if (fileSize > 0 && mStoreFile.length() == fileSize) {
            // A target that already holds exactly fileSize bytes counts as finished, so the body
            // is closed unread, the temp file is deleted and full progress is reported.
            Grace.getILog().i(TAG, "file is exist");
            mResponseBody.close();
            mTemporaryFile.delete();
            if (mFileCallback != null) {
                mFileCallback.onProgress(fileSize, fileSize);
            }
            return (T) mStoreFile;
        }
        Grace.getILog().i(TAG, "file Download Start! Temp: %s %d Dest: %d \n Range:%d ",
                mTemporaryFile.getAbsolutePath(), mTemporaryFile.length(), mStoreFile.length(), downloadedSize);
        RandomAccessFile tmpFileRaf = new RandomAccessFile(mTemporaryFile, "rw");
        if (isSupportRange) {
            tmpFileRaf.seek(downloadedSize);
        } else {
            // Without range support the whole body is sent, so the partial temp data is discarded
            // and counting restarts at 0.
            tmpFileRaf.setLength(0L);
            downloadedSize = 0L;
        }

        // Start download from http network stream.
        InputStream in = mResponseBody.byteStream();
        // Gzip-encoded bodies are wrapped for decompression unless the stream already is a
        // GZIPInputStream.
        try {
            // For gzip compressed body. we need to use GZIPInputStream.
            if (isGzipContent(mResponse) && !(in instanceof GZIPInputStream)) {
                in = new GZIPInputStream(in);
            }

            // Read bytes from http stream.
            final byte[] buffer = new byte[6144];
            for (int len; (len = in.read(buffer)) != -1; ) {
                tmpFileRaf.write(buffer, 0, len);
                downloadedSize += len;
                if (mFileCallback != null) {
                    mFileCallback.onProgress(downloadedSize, fileSize);
                }
                // A library cancel aborts with an IOException after the current chunk is written.
                // A cancel flag on the FileCallback is turned into a call cancel, which takes
                // effect after the next chunk, if one arrives.
                if (mCall.isCanceled()) {
                    Grace.getILog().i(TAG, "file download cancel!");
                    throw new IOException("Canceled");
                } else {
                    if (mFileCallback != null && mFileCallback.isCancel()) {
                        mCall.cancel();
                    }
                }
            }
        } finally {
            // The streams are closed on every path, including cancel, and the partial temp file is
            // left on disk for a later resume.
            Utils.closeQuietly(in);
            mResponseBody.close();
            Utils.closeQuietly(tmpFileRaf);
        }
        Grace.getILog().i(TAG, "file Download Finish! Temp: %s %d Dest: %d", mTemporaryFile.getAbsolutePath(), mTemporaryFile.length(), mStoreFile.length());
        if (mTemporaryFile.renameTo(mStoreFile)) {
            Grace.getILog().i(TAG, "temp file rename success! ");
            mTemporaryFile.delete();
            return (T) mStoreFile;
        } else {
            Grace.getILog().i(TAG, "temp file rename fail!");
        }
        // If the first rename fails, the existing target, such as the empty file made in the
        // constructor, is deleted and the rename is tried once more.
        if (mStoreFile.exists()) {
            mStoreFile.delete();
        }
        Grace.getILog().i(TAG, "temp file rename again!");
        if (mTemporaryFile.renameTo(mStoreFile)) {
            Grace.getILog().i(TAG, "temp file rename again success!");
            mTemporaryFile.delete();
            return (T) mStoreFile;
        } else {
            Grace.getILog().i(TAG, "temp file rename again fail!");
        }

        // Otherwise, the file was not downloaded successfully.
        throw new IOException("Can't rename the download temporary file!");
    }


    /**
     * True when Accept-Ranges is exactly "bytes" or Content-Range starts with "bytes", as a ranged
     * reply carries.
     */
    public static boolean isSupportRange(AbstractResponse response) {
        if (TextUtils.equals(getHeader(response, "Accept-Ranges"), "bytes"))
            return true;
        String value = getHeader(response, "Content-Range");
        return value != null && value.startsWith("bytes");
    }

    public static String getHeader(AbstractResponse response, String key) {
        return response.header(key);
    }

    public static boolean isGzipContent(AbstractResponse response) {
        return TextUtils.equals(getHeader(response, "Content-Encoding"), "gzip");
    }

}
