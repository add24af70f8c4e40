package ru.talrenia.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrenia.app.R;

/**
 * Экран «Коротко» для Android-виджета: textarea, кнопка добавления фото
 * и список фото с превью. Сохранение идёт через MomentUploadWorker.
 *
 * <p>После успешного сохранения экран остаётся открытым в режиме
 * read-only с кнопкой «Закрыть».
 */
public class MomentEntryActivity extends AppCompatActivity {

    private static final int MAX_PHOTOS = 20;
    private static final long SLOW_SAVE_THRESHOLD_MS = 20_000;

    private EditText textInput;
    private LinearLayout photosStrip;
    private View photosScroll;
    private View addPhotoButton;
    private TextView addPhotoLabel;
    private Button saveButton;
    private Button cancelButton;
    private View actionsRow;
    private View doneRow;
    private Button closeButton;
    private LinearLayout progressRow;
    private ProgressBar progressIndicator;
    private TextView statusText;
    private File pendingPhotoFile;

    private final List<File> attachedPhotos = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable slowSaveRunnable;
    private UUID pendingWorkId;
    private boolean readOnly;

    /**
     * Сколько фото реально разрешено прикрепить. Уточняется через
     * {@link #fetchDailyPhotoLimitAsync()}: если
     * /blog/uploads/limit-status/ ответил, берём
     * {@code min(20, limit - used_today)}; если 0 — кнопка задисейблена
     * с пояснением «использовано сегодня N из M».
     */
    private int effectiveMaxPhotos = MAX_PHOTOS;
    private int dailyLimitToday = -1;
    private int dailyUsedToday = -1;

    public static final String EXTRA_OPEN_CAMERA = "open_camera";
    private static final String DAILY_LIMIT_PATH = "/blog/uploads/limit-status/";

    private boolean pendingAutoCamera = false;

    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // createTempFile already made an empty file before the camera opened, so a
                // zero-length file means nothing was captured even if the result is RESULT_OK;
                // such files are deleted instead of attached.
                if (result.getResultCode() == RESULT_OK
                        && pendingPhotoFile != null
                        && pendingPhotoFile.exists()
                        && pendingPhotoFile.length() > 0) {
                    attachedPhotos.add(pendingPhotoFile);
                    renderPhotos();
                } else {
                    cleanupPendingPhoto();
                }
                pendingPhotoFile = null;
            }
    );

    /**
     * Ключи состояния для {@code onSaveInstanceState}: прикреплённые фото,
     * файл для снимка открытой камеры и id текущей задачи сохранения.
     */
    private static final String STATE_PHOTO_PATHS = "photo_paths";
    private static final String STATE_PENDING_PHOTO = "pending_photo";
    private static final String STATE_PENDING_WORK_ID = "pending_work_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes for the keyboard so the buttons stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Виджет доступен только авторизованным пользователям. Если токен
        // пропал между тапом и запуском — закрываем сразу.
        WidgetState state = new WidgetState(this);
        if (!state.isLoggedIn()) {
            Toast.makeText(this, R.string.widget_moment_requires_login, Toast.LENGTH_SHORT).show();
            // finishAndRemoveTask also drops the task from recents, so the widget screen doesn't
            // linger there.
            finishAndRemoveTask();
            return;
        }

        // Чистим кэш временных фото старше 7 дней.
        cleanupStaleCacheFiles();
        // Узнаём реальный лимит / used_today сразу при открытии экрана,
        // чтобы к моменту как пользователь дойдёт до тапа «+», кнопка
        // уже знала про {@link #effectiveMaxPhotos} с учётом уже
        // загруженных сегодня фото.
        fetchDailyPhotoLimitAsync();

        setContentView(R.layout.moment_entry_activity);

        textInput = findViewById(R.id.moment_entry_text);
        photosStrip = findViewById(R.id.moment_entry_photos_strip);
        photosScroll = findViewById(R.id.moment_entry_photos_scroll);
        addPhotoButton = findViewById(R.id.moment_entry_add_photo);
        addPhotoLabel = findViewById(R.id.moment_entry_add_photo_label);
        saveButton = findViewById(R.id.moment_entry_save);
        cancelButton = findViewById(R.id.moment_entry_cancel);
        actionsRow = findViewById(R.id.moment_entry_actions_row);
        doneRow = findViewById(R.id.moment_entry_done_row);
        closeButton = findViewById(R.id.moment_entry_close);
        progressRow = findViewById(R.id.moment_entry_progress_row);
        progressIndicator = findViewById(R.id.moment_entry_progress);
        statusText = findViewById(R.id.moment_entry_status);

        addPhotoButton.setOnClickListener(v -> {
            // effectiveMaxPhotos is 20 until the server answers, and stays 20 if the request
            // fails.
            if (attachedPhotos.size() >= effectiveMaxPhotos) {
                Toast.makeText(this,
                        getString(R.string.moment_entry_photo_limit, effectiveMaxPhotos),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            launchCamera();
        });

        cancelButton.setOnClickListener(v -> finishAndRemoveTask());
        saveButton.setOnClickListener(v -> onSavePressed());
        closeButton.setOnClickListener(v -> finishAndRemoveTask());

        // Если пользователь ткнул мимо формы — закрываемся. В режиме
        // «Готово» этого не делаем, чтобы он случайно не закрыл
        // экран до того, как прочитал подтверждение.
        findViewById(android.R.id.content).setOnClickListener(v -> {
            // Only taps that no child view consumes reach the content view; in read-only mode they
            // are ignored.
            if (!readOnly) {
                finishAndRemoveTask();
            }
        });

        if (savedInstanceState != null) {
            // Пользователь повернул экран — восстанавливаем прикреплённые
            // фото и текущий workId.
            ArrayList<String> photoPaths = savedInstanceState.getStringArrayList(STATE_PHOTO_PATHS);
            if (photoPaths != null) {
                for (String path : photoPaths) {
                    File f = new File(path);
                    // Photos whose files no longer exist are dropped on restore.
                    if (f.exists()) attachedPhotos.add(f);
                }
                renderPhotos();
            }
            // The camera's result may arrive in this new instance, so it needs the file it wrote to.
            String pendingPhotoPath = savedInstanceState.getString(STATE_PENDING_PHOTO);
            if (pendingPhotoPath != null) pendingPhotoFile = new File(pendingPhotoPath);
            String savedWorkId = savedInstanceState.getString(STATE_PENDING_WORK_ID);
            if (savedWorkId != null) {
                // Re-observing the saved id lets the new instance pick up the result of work
                // queued before the rotation.
                pendingWorkId = UUID.fromString(savedWorkId);
                setUiBusy(true);
                showStatus(getString(R.string.moment_entry_saving), false);
                observeWorkProgress();
            }
            // A restored instance returns here, so the camera isn't reopened and the keyboard
            // isn't raised again after a rotation.
            return;
        }

        // Если экран запущен с EXTRA_OPEN_CAMERA — открываем камеру
        // автоматически после того как текущий лимит фото уже подтянут.
        // Fallback-таймер: если сервер не ответил за 2.5 сек, всё равно
        // пытаемся открыть камеру.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_CAMERA, false)) {
            pendingAutoCamera = true;
            mainHandler.postDelayed(this::maybeLaunchAutoCamera, AUTO_CAMERA_FALLBACK_MS);
            return;
        }
        // Обычный путь — ставим фокус и поднимаем клавиатуру, чтобы юзер
        // сразу начал вводить текст.
        textInput.requestFocus();
        // Posted so it runs after onCreate, once the window is attached; a request made directly
        // in onCreate usually has no window to target.
        mainHandler.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> photoPaths = new ArrayList<>();
        for (File f : attachedPhotos) {
            photoPaths.add(f.getAbsolutePath());
        }
        outState.putStringArrayList(STATE_PHOTO_PATHS, photoPaths);
        if (pendingPhotoFile != null) {
            outState.putString(STATE_PENDING_PHOTO, pendingPhotoFile.getAbsolutePath());
        }
        if (pendingWorkId != null) {
            outState.putString(STATE_PENDING_WORK_ID, pendingWorkId.toString());
        }
    }

    private static final long AUTO_CAMERA_FALLBACK_MS = 2500;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending slow-save message and the auto-camera fallback so neither fires after
        // the screen is destroyed.
        cancelSlowSaveTimer();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void launchCamera() {
        try {
            pendingPhotoFile = createPendingPhotoFile();
        } catch (IOException e) {
            Toast.makeText(this, R.string.widget_moment_camera_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match a FileProvider declared for this package, and the moment_widget
        // cache directory must be among its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", pendingPhotoFile);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app writes the photo straight into this app's cache file through the granted
        // URI.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (camera.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.widget_moment_camera_unavailable, Toast.LENGTH_SHORT).show();
            // The temp file was created before the check, so it is removed when no camera app can
            // handle the intent.
            cleanupPendingPhoto();
            return;
        }
        cameraLauncher.launch(camera);
    }

    private void updateAddPhotoButtonLabel() {
        // After a successful save the button is gone; a late limit response must not re-enable or
        // relabel it.
        if (readOnly) return;
        if (effectiveMaxPhotos <= 0) {
            // Сегодня фото больше прикрепить нельзя: кнопка disabled,
            // label объясняет почему.
            if (dailyLimitToday >= 0) {
                addPhotoLabel.setText(getString(
                        R.string.moment_entry_photo_quota_done_detailed,
                        dailyUsedToday, dailyLimitToday));
            } else {
                addPhotoLabel.setText(R.string.moment_entry_photo_quota_done);
            }
            addPhotoButton.setEnabled(false);
            addPhotoButton.setAlpha(0.5f);
            return;
        }
        // The save button is disabled only while a save is busy; the add button stays locked then.
        addPhotoButton.setEnabled(saveButton.isEnabled());
        addPhotoButton.setAlpha(1.0f);
        if (attachedPhotos.isEmpty()) {
            addPhotoLabel.setText(R.string.moment_entry_add_photo);
        } else {
            addPhotoLabel.setText(getString(R.string.moment_entry_add_photo_counter,
                    attachedPhotos.size(), effectiveMaxPhotos));
        }
    }

    /**
     * Одноразовый GET на /blog/uploads/limit-status/ — нужен чтобы
     * UI сразу понимал сколько фото сегодня ещё можно прикрепить.
     * Без ретраев, таймаут 8 сек. При ошибке сети или ответе не 200
     * оставляем исходный MAX_PHOTOS.
     */
    private void fetchDailyPhotoLimitAsync() {
        WidgetState ws = new WidgetState(this);
        String token = ws.getAuthToken();
        String baseUrl = ws.getBaseUrl();
        if (token == null || baseUrl == null) return;

        // Trailing slashes are stripped from the base, so a base ending in "/" or "//" doesn't
        // produce a doubled slash before the path.
        String url = baseUrl.replaceAll("/+$", "") + DAILY_LIMIT_PATH;
        new Thread(() -> {
            try {
                Request req = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + token)
                        .get()
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .callTimeout(8, TimeUnit.SECONDS)
                        .build();
                Response resp = client.newCall(req).execute();
                if (resp.code() != 200 || resp.body() == null) {
                    resp.close();
                    return;
                }
                String body = resp.body().string();
                JSONObject json = new JSONObject(body);
                final int limit = json.optInt("limit", MAX_PHOTOS);
                final int used = json.optInt("used_today", 0);
                // Worked numbers: limit 30, used_today 25 gives remaining 5 and effective 5;
                // used_today 35 gives remaining 0, which disables the add button. A missing
                // "limit" counts as 20 and a missing "used_today" as 0.
                final int remaining = Math.max(0, limit - used);
                final int effective = Math.min(MAX_PHOTOS, remaining);
                runOnUiThread(() -> {
                    // The request may finish after the screen has closed; the fields and views are
                    // not touched then.
                    if (isFinishing() || isDestroyed()) return;
                    effectiveMaxPhotos = effective;
                    dailyLimitToday = limit;
                    dailyUsedToday = used;
                    updateAddPhotoButtonLabel();
                    // Если ждали авто-открытия камеры — запускаем её
                    // теперь, когда лимит известен.
                    maybeLaunchAutoCamera();
                });
                resp.close();
            } catch (Exception ignored) {
                // Silent — остаётся лимит по умолчанию.
            }
        }).start();
    }

    /** Запускает камеру если экран открыт с EXTRA_OPEN_CAMERA и
     * камеру ещё не запускали. Вызывается из двух мест:
     *   - fetchDailyPhotoLimitAsync после получения лимита
     *   - postDelayed fallback (если запрос лимита завис)
     */
    private void maybeLaunchAutoCamera() {
        // Both the limit response and the 2500 ms fallback timer call this; clearing the flag
        // first means whichever arrives first opens the camera and the other does nothing.
        if (!pendingAutoCamera) return;
        pendingAutoCamera = false;
        if (effectiveMaxPhotos > 0) {
            launchCamera();
        }
        // effectiveMaxPhotos == 0 — юзер увидит задисейбленную кнопку
        // с пояснением про исчерпанный лимит, камеру не открываем.
    }

    private static final long STALE_CACHE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private void cleanupStaleCacheFiles() {
        File cacheDir = new File(getCacheDir(), "moment_widget");
        if (!cacheDir.isDirectory()) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        // 7 days = 604,800,000 ms. Only plain files older than this are removed, so photos taken
        // within the week stay, and delete failures are ignored.
        long cutoff = System.currentTimeMillis() - STALE_CACHE_MAX_AGE_MS;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    private File createPendingPhotoFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File cacheDir = new File(getCacheDir(), "moment_widget");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("cache dir create failed");
        }
        // createTempFile adds a unique suffix, so two shots in the same second get different
        // names; Locale.US keeps the timestamp in ASCII digits.
        return File.createTempFile("moment_" + timestamp + "_", ".jpg", cacheDir);
    }

    private void cleanupPendingPhoto() {
        if (pendingPhotoFile != null && pendingPhotoFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pendingPhotoFile.delete();
        }
    }

    private void renderPhotos() {
        photosStrip.removeAllViews();
        // Синхронизируем состояние кнопки «добавить фото» с реальным
        // количеством прикреплённых фото.
        updateAddPhotoButtonLabel();
        if (attachedPhotos.isEmpty()) {
            photosScroll.setVisibility(View.GONE);
            return;
        }
        photosScroll.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < attachedPhotos.size(); i++) {
            final int index = i;
            File photo = attachedPhotos.get(i);
            View thumb = inflater.inflate(R.layout.moment_entry_photo_thumb, photosStrip, false);
            ImageView img = thumb.findViewById(R.id.moment_entry_thumb_image);
            ImageButton remove = thumb.findViewById(R.id.moment_entry_thumb_remove);
            Bitmap preview = decodeSampled(photo.getAbsolutePath(), 400);
            if (preview != null) {
                img.setImageBitmap(preview);
            }
            if (readOnly) {
                remove.setVisibility(View.GONE);
            } else {
                remove.setOnClickListener(v -> {
                    // The captured index matches the list because every removal re-renders the
                    // strip and rebinds all indexes.
                    File removed = attachedPhotos.remove(index);
                    if (removed.exists()) removed.delete();
                    renderPhotos();
                });
            }
            photosStrip.addView(thumb);
        }
    }

    private Bitmap decodeSampled(String path, int targetPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sample > targetPx * 2) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    private void onSavePressed() {
        // Whitespace-only text counts as empty, so a post needs real text or at least one photo.
        String text = textInput.getText() == null ? "" : textInput.getText().toString().trim();
        boolean hasPhotos = !attachedPhotos.isEmpty();
        if (text.isEmpty() && !hasPhotos) {
            showStatus(getString(R.string.moment_entry_empty), true);
            return;
        }

        // Убираем клавиатуру сразу; дальше за ввод отвечает
        // статус-плашка, не поле.
        hideKeyboard();

        Data.Builder inputData = new Data.Builder();
        // Keys are left out of the input Data when there is nothing for them: no photo_paths
        // without photos, no text when it is empty.
        if (hasPhotos) {
            String[] paths = new String[attachedPhotos.size()];
            for (int i = 0; i < attachedPhotos.size(); i++) {
                paths[i] = attachedPhotos.get(i).getAbsolutePath();
            }
            inputData.putStringArray(MomentUploadWorker.INPUT_PHOTO_PATHS, paths);
        }
        if (!text.isEmpty()) {
            inputData.putString(MomentUploadWorker.INPUT_TEXT, text);
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MomentUploadWorker.class)
                .setInputData(inputData.build())
                .setConstraints(MomentUploadWorker.networkConstraints())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build();
        // The id is taken before enqueue so it can be saved across rotation and observed by id.
        pendingWorkId = request.getId();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);

        setUiBusy(true);
        showStatus(getString(R.string.moment_entry_saving), false);
        startSlowSaveTimer();
        observeWorkProgress();
    }

    /**
     * Ждём результата именно от конкретного workId, который мы
     * enqueue-или в {@link #onSavePressed()}. Остальные задачи
     * {@link MomentUploadWorker} не влияют на UI текущего «сохранения».
     */
    private void observeWorkProgress() {
        if (pendingWorkId == null) return;
        WorkManager.getInstance(getApplicationContext())
                .getWorkInfoByIdLiveData(pendingWorkId)
                .observe(this, workInfo -> {
                    if (workInfo == null) return;
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        onSaveSucceeded();
                    } else if (workInfo.getState() == WorkInfo.State.FAILED
                            || workInfo.getState() == WorkInfo.State.CANCELLED) {
                        // Вид ошибки и, для bad_request, текст от сервера
                        // из error_detail.
                        String errorKind = workInfo.getOutputData()
                                .getString(MomentUploadWorker.OUTPUT_ERROR);
                        String detail = workInfo.getOutputData()
                                .getString(MomentUploadWorker.OUTPUT_ERROR_DETAIL);
                        onSaveFailed(errorKind, detail);
                    }
                });
    }

    private void startSlowSaveTimer() {
        // Cancelling first keeps at most one slow-save message queued; the text depends on whether
        // photos are attached.
        cancelSlowSaveTimer();
        final int slowResId = attachedPhotos.isEmpty()
                ? R.string.moment_entry_slow
                : R.string.moment_entry_slow_photos;
        slowSaveRunnable = () -> showStatus(getString(slowResId), false);
        mainHandler.postDelayed(slowSaveRunnable, SLOW_SAVE_THRESHOLD_MS);
    }

    private void cancelSlowSaveTimer() {
        if (slowSaveRunnable != null) {
            mainHandler.removeCallbacks(slowSaveRunnable);
            slowSaveRunnable = null;
        }
    }

    private void onSaveSucceeded() {
        cancelSlowSaveTimer();
        readOnly = true;
        // The field is disabled and made unfocusable, so the saved text can't be edited or brought
        // up with the keyboard.
        textInput.setEnabled(false);
        textInput.setFocusable(false);
        textInput.setFocusableInTouchMode(false);
        addPhotoButton.setVisibility(View.GONE);
        actionsRow.setVisibility(View.GONE);
        doneRow.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.GONE);
        showStatus(getString(R.string.moment_entry_saved), false);
        // Перерисовываем превью в режиме read-only: без крестиков
        // удаления, сами превью остаются видны.
        renderPhotos();
    }

    /**
     * @param errorKind  ключ ошибки (bad_request / auth / network / прочее).
     * @param errorDetail для {@code bad_request} — текст ответа
     *     сервера, его показываем как есть; иначе может быть пустым/null.
     */
    private void onSaveFailed(String errorKind, String errorDetail) {
        cancelSlowSaveTimer();
        setUiBusy(false);
        // Only bad_request with a non-empty detail shows the server text as is; bad_request
        // without detail falls through to the generic message.
        if (MomentUploadWorker.ERROR_BAD_REQUEST.equals(errorKind)
                && errorDetail != null && !errorDetail.isEmpty()) {
            showStatus(errorDetail, true);
            return;
        }
        int resId;
        if (MomentUploadWorker.ERROR_AUTH.equals(errorKind)) {
            resId = R.string.moment_entry_error_auth;
        } else if (MomentUploadWorker.ERROR_NETWORK.equals(errorKind)) {
            resId = R.string.moment_entry_error_network;
        } else {
            resId = R.string.moment_entry_error_generic;
        }
        showStatus(getString(resId), true);
    }

    /**
     * Единая точка блокировки/разблокировки UI-элементов во время
     * отправки. Используется и для нового сохранения, и при
     * восстановлении {@link #pendingWorkId} после поворота экрана.
     */
    private void setUiBusy(boolean busy) {
        saveButton.setEnabled(!busy);
        textInput.setEnabled(!busy);
        addPhotoButton.setEnabled(!busy);
        progressRow.setVisibility(busy ? View.VISIBLE : View.GONE);
        // onSaveSucceeded hides the spinner, so it is shown again here for the next time the
        // progress row appears.
        if (!busy) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void showStatus(String text, boolean isError) {
        statusText.setText(text);
        // Errors use the primary button color, normal status uses the muted text color.
        statusText.setTextColor(getResources().getColor(
                isError ? R.color.widget_moment_button_primary : R.color.widget_moment_text_muted));
        // The row is made visible even when not busy, so validation errors like an empty post are
        // shown too.
        progressRow.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
    }

    /** Прячем software-клавиатуру через InputMethodManager. */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is null when the field isn't attached, and then there is no keyboard to
        // hide.
        if (imm != null && textInput != null && textInput.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }
    }
}
