/*
 * Uploads a "moment" built from optional photos and text to the server as a WorkManager job.
 * doWork reads the auth token and base URL from WidgetState and fails at once if either is empty.
 * It then turns each existing photo into a rotated, shrunk JPEG beside the source and posts the
 * JPEGs with the text as one multipart request. The HTTP status is mapped to success, retry or
 * failure, with an error code under OUTPUT_ERROR. The temporary JPEGs are deleted on every exit
 * path. Whoever enqueues the job is expected to apply networkConstraints().
 */
package ru.talrenia.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запускать только при CONNECTED.
 */
public class MomentUploadWorker extends Worker {

    private static final String TAG = "MomentUploadWorker";
    /**
     * Input keys: a string array of local file paths and an optional text; both may be absent.
     */
    public static final String INPUT_PHOTO_PATHS = "photo_paths";
    public static final String INPUT_TEXT = "text";

    /**
     * Values written under OUTPUT_ERROR, so the caller can tell an auth or configuration problem
     * from a transient one.
     */
    public static final String ERROR_AUTH = "auth";
    public static final String ERROR_BAD_REQUEST = "bad_request";
    public static final String ERROR_SERVER = "server";
    public static final String ERROR_NETWORK = "network";
    public static final String ERROR_NO_BASE_URL = "no_base_url";

    public static final String OUTPUT_ERROR = "error";
    public static final String OUTPUT_ERROR_DETAIL = "error_detail";

    /**
     * Appended to the base URL after its trailing slashes are removed.
     */
    private static final String UPLOAD_PATH = "/blog/moments-of-day/quick/";
    private static final long REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * Upper bound for the longer side of an uploaded image; the decode step allows up to twice
     * this before the final scaling.
     */
    private static final int MAX_DIMENSION_PX = 1920;
    private static final int JPEG_QUALITY = 85;

    private static final int MAX_ATTEMPTS = 2;

    public MomentUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static Constraints networkConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        WidgetState state = new WidgetState(ctx);
        String token = state.getAuthToken();
        String baseUrl = state.getBaseUrl();

        // Missing credentials or URL end the job as failure without retry, before any image is
        // touched.
        if (TextUtils.isEmpty(token)) return failure(ERROR_AUTH, null);
        if (TextUtils.isEmpty(baseUrl)) return failure(ERROR_NO_BASE_URL, null);

        Data input = getInputData();
        String[] photoPaths = input.getStringArray(INPUT_PHOTO_PATHS);
        String text = input.getString(INPUT_TEXT);

        List<File> compressed = new ArrayList<>();
        try {
            if (photoPaths != null) {
                for (String p : photoPaths) {
                    File src = new File(p);
                    // Paths that no longer exist are skipped; the request is still sent with the
                    // remaining photos and the text.
                    if (!src.exists()) continue;
                    // An undecodable image throws IOException and is handled below like a network
                    // error; files compressed so far are still removed in finally.
                    compressed.add(compressImage(src));
                }
            }

            Response response = postQuickMoment(baseUrl, token, compressed, text);
            int code = response.code();
            // The body is read before close, because closing releases the response and its stream.
            String bodyStr = response.body() != null ? response.body().string() : "";
            response.close();

            // Rejected credentials are final; retrying with the same token would get the same
            // answer.
            if (code == 401 || code == 403) {
                return failure(ERROR_AUTH, null);
            }
            if (code == 400) {
                return failureWithDetail(ERROR_BAD_REQUEST, extractDetail(bodyStr));
            }
            if (code >= 200 && code < 300) {
                return Result.success();
            }
            // Any other status, such as 5xx or an unlisted 4xx, gets one retry and then fails.
            return retryOrFail(ERROR_SERVER, null);
        } catch (IOException e) {
            Log.w(TAG, "IO error during upload", e);
            return retryOrFail(ERROR_NETWORK, null);
        } finally {
            // Runs after every return and after the catch, so temporary JPEGs never outlive the
            // job.
            for (File f : compressed) {
                if (f.exists() && !f.delete()) {
                    Log.w(TAG, "Failed to delete compressed file");
                }
            }
        }
    }

    private Result retryOrFail(String error, String detail) {
        // getRunAttemptCount() is 0 on the first run. With MAX_ATTEMPTS 2, run 1 returns retry and
        // run 2 always returns failure.
        int attempt = getRunAttemptCount() + 1;
        if (attempt >= MAX_ATTEMPTS) {
            return failure(error, detail);
        }
        return Result.retry();
    }

    private Result failure(String error, String detail) {
        Data.Builder b = new Data.Builder().putString(OUTPUT_ERROR, error);
        if (detail != null && !detail.isEmpty()) {
            b.putString(OUTPUT_ERROR_DETAIL, detail);
        }
        return Result.failure(b.build());
    }

    private Result failureWithDetail(String error, String detail) {
        return failure(error, detail);
    }

    /** Извлечь поле detail из JSON. */
    private String extractDetail(String body) {
        // Returns the string "detail" of a JSON object body; e.g. {"detail":"Text too long"}
        // yields "Text too long". An empty body, non-JSON text or a missing or empty field yields
        // null, and failure then omits OUTPUT_ERROR_DETAIL.
        if (body == null || body.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(body);
            String detail = json.optString("detail", null);
            if (detail != null && !detail.isEmpty()) return detail;
        } catch (JSONException ignored) {}
        return null;
    }

    private Response postQuickMoment(String baseUrl, String token, List<File> photos, String text) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        for (File f : photos) {
            // Each photo becomes its own part under the repeated field name "photos", sent as
            // image/jpeg.
            if (f.exists()) {
                body.addFormDataPart(
                        "photos",
                        f.getName(),
                        RequestBody.create(f, MediaType.parse("image/jpeg"))
                );
            }
        }
        // Whitespace-only text is left out of the form.
        if (text != null && !text.trim().isEmpty()) {
            body.addFormDataPart("text", text);
        }

        String cleanBase = baseUrl.replaceAll("/+$", "");
        String url = cleanBase + UPLOAD_PATH;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(body.build())
                .build();

        // A new client is built for each upload; callTimeout caps the whole exchange at 30 s, on
        // top of the per-phase timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        return client.newCall(request).execute();
    }

    /** EXIF-поворот + resize, временный файл рядом с оригиналом. */
    private File compressImage(File src) throws IOException {
        // The first pass reads only the image dimensions, so a large photo is never fully decoded
        // at full size.
        BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
        boundsOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), boundsOpts);

        // E.g. 8000x6000: 8000 > 3840 gives 2, 4000 > 3840 gives 4, and 2000 stops the loop, so
        // the photo decodes at 2000x1500.
        int inSampleSize = calculateInSampleSize(boundsOpts.outWidth, boundsOpts.outHeight);
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), decodeOpts);
        if (bitmap == null) {
            throw new IOException("Cannot decode image");
        }

        // EXIF-поворот (IOException здесь не пробрасывается — обёртка в try/catch)
        bitmap = applyExifRotation(bitmap, src);

        bitmap = scaleToMaxDimension(bitmap);

        // The output sits next to the source, its extension replaced by _c.jpg, so it never is the
        // source. doWork deletes it after the upload.
        File out = new File(src.getParentFile(), src.getName().replaceFirst("(\\.[^.]*)?$", "_c.jpg"));
        // The JPEG is built in memory and then written out; the finally block recycles the bitmap
        // even when writing fails.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            stream.writeTo(fos);
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    /**
     * Doubles the sample size while the longer side would still exceed twice MAX_DIMENSION_PX.
     * Powers of two are what BitmapFactory honours exactly. A 0x0 size from a failed bounds read
     * gives 1.
     */
    private int calculateInSampleSize(int w, int h) {
        int sampleSize = 1;
        int max = Math.max(w, h);
        while (max / sampleSize > MAX_DIMENSION_PX * 2) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** EXIF-поворот. */
    private Bitmap applyExifRotation(Bitmap bitmap, File src) {
        try {
            ExifInterface exif = new ExifInterface(src.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotation;
            // Only the three pure rotations are applied; normal, mirrored and transposed
            // orientations return the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                default: return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Returns a new rotated bitmap; the filter flag smooths the result.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException ignored) {
            return bitmap;
        }
    }

    private Bitmap scaleToMaxDimension(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max <= MAX_DIMENSION_PX) return bitmap;
        // The aspect ratio is kept; e.g. 2000x1500 gives scale 0.96 and 1920x1440.
        float scale = (float) MAX_DIMENSION_PX / max;
        int nw = Math.round(w * scale);
        int nh = Math.round(h * scale);
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }
}
