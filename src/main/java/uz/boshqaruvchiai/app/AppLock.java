/*
 * Hides the activity behind a full-screen view added on top of the window and removes it only
 * after a BiometricPrompt succeeds with biometrics or the device credential. The on/off flag lives
 * in shared preferences, and MainActivity drives the rest through onCreate, onStop, onStart and
 * onResume. onStop records elapsed realtime, onStart shows the cover again once 60 s have passed,
 * and onResume asks again while the cover is up and no dialog is open. Changing the flag through
 * setEnabled also needs a successful prompt, and the result comes back as one of the state()
 * strings. The prompting flag stops resume and taps from stacking a second dialog.
 */
package uz.boshqaruvchiai.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * Ilova qulfi — faqat shu qurilmada BiometricPrompt orqali tekshiramiz (biometriya yoki qurilma
 * PIN-kodi). Qulfni yoqish va o'chirish ham tasdiq talab qiladi.
 *
 * Hayot sikli: onCreate — qulf yoqilgan bo'lsa darhol ko'rsatamiz; onStop — fonga ketgan vaqtni
 * yozamiz, 60s o'tgan bo'lsa keyingi onStart yana qulflaydi; onResume — qulf ekrani hali ko'rinib
 * turgan bo'lsa, tasdiqni qayta so'raymiz.
 */
final class AppLock {
    /**
     * The same preferences file also holds CrashReporter's stored crash, so both classes share one
     * file.
     */
    static final String PREFS = "boshqaruvchi_app";
    private static final String KEY_ON = "lock_on";
    /** Shuncha vaqt fonda turib qolsa, qaytganda yana qulflaymiz */
    private static final long RELOCK_MS = 60_000;

    /**
     * Receives "none", "on" or "off", as produced by state().
     */
    interface Done { void accept(String state); }
    private interface Result { void accept(boolean ok); }

    private final MainActivity activity;
    private View overlay;          // null bo'lsa — qulf ochiq yoki hali kerak emas
    /**
     * Mirrors overlay != null. It is volatile, so locked() sees the latest write even when read
     * off the main thread.
     */
    private volatile boolean shown = false;
    /**
     * Zero means the activity has not stopped since this object was made, so the first onStart
     * never relocks.
     */
    private long stoppedAt = 0;
    /**
     * True from the start of authenticate until its success or error callback, or until the prompt
     * call throws.
     */
    private boolean prompting = false;

    AppLock(MainActivity a) { activity = a; }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * available() and the prompt both use this value, so the availability check matches what the
     * prompt will accept.
     */
    private static int authenticators() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /* BIOMETRIC_STRONG | DEVICE_CREDENTIAL */
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    /** "none" — qurilmada na biometrik iz, na qurilma paroli bor, 'on' — yoqilgan, 'off' — o'chirilgan */
    String state() {
        // Availability is checked first, so a device whose credential was removed reports "none"
        // even if the stored flag is still true.
        if(!available()) return "none";
        return enabled() ? "on" : "off";
    }

    boolean available() {
        return BiometricManager.from(activity).canAuthenticate(authenticators())
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    boolean enabled() {
        return prefs().getBoolean(KEY_ON, false);
    }

    /** hozir qulf ekrani ko'rsatilayaptimi */
    boolean locked() { return shown; }

    void onCreate() {
        applyRecents();
        // On creation the cover is shown at once, whatever stoppedAt holds.
        if(enabled()) show();
    }

    void onStop() { stoppedAt = SystemClock.elapsedRealtime(); }

    void onStart() {
        // Example: stopped at 100000 ms and started at 150000 gives 50000 < 60000, so there is no
        // lock. Started at 170000 gives 70000 ≥ 60000, so the cover is shown. The overlay == null
        // check prevents a second cover.
        if(enabled() && overlay == null && stoppedAt > 0
                && SystemClock.elapsedRealtime() - stoppedAt >= RELOCK_MS) show();
    }

    void onResume() {
        // qulf ekrani hali ko'rinib turibdi, lekin tasdiq oynasi ochiq emas — tasdiqni qayta so'raymiz
        if(overlay != null && !prompting) prompt();
    }

    /** Qulfni yoqish yoki o'chirishdan oldin albatta tasdiqlaymiz */
    void setEnabled(boolean on, Done done) {
        if(!available()) {
            // qurilmada na biometrik, na qurilma paroli yo'q — yoqib bo'lmaydi
            prefs().edit().putBoolean(KEY_ON, false).apply();
            // The callback gets "none" straight away, with no prompt shown.
            done.accept("none"); return;
        }
        // The requested value is written only on success. On cancel, error or a thrown prompt the
        // flag stays as it was, and done gets the unchanged state.
        authenticate(on ? "Ilova qulfini yoqish" : "Ilova qulfini o'chirish", ok -> {
            if(ok) {
                prefs().edit().putBoolean(KEY_ON, on).apply();
                // apply() updates the in-memory preferences at once, so enabled() inside
                // applyRecents already sees the new value.
                applyRecents();
            }
            done.accept(state());
        });
    }

    /** Qulf yoqilganda — Recents ekranida oxirgi ekran ko'rinmasin */
    private void applyRecents() {
        // On API 33 and above the recents thumbnail is turned off while the lock flag is on.
        // Earlier versions are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.setRecentsScreenshotEnabled(!enabled());
    }

    private void show() {
        // Keeps a second call from stacking a second cover.
        if(overlay != null) return;
        // Only the night bit of the current configuration picks between the two palettes.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int bg = dark ? 0xFF0A111E : 0xFFF4F6F9;
        int titleColor = dark ? 0xFFE6EAF0 : 0xFF0A1530;
        int subColor = dark ? 0xFF9AA6B8 : 0xFF5B6678;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(bg);
        // A clickable root takes every touch, so views under the cover can't be reached, and a tap
        // opens the prompt when none is open.
        root.setClickable(true); root.setFocusable(true);
        root.setOnClickListener(v -> { if(!prompting) prompt(); });

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        col.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(88)));

        TextView t = new TextView(activity);
        t.setText("Boshqaruvchi AI");
        t.setTextColor(titleColor); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.topMargin = dp(18); col.addView(t, tl);

        TextView s = new TextView(activity);
        s.setText("Ilova qulflangan");
        s.setTextColor(subColor); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        s.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sl.topMargin = dp(6); col.addView(s, sl);

        Button b = new Button(activity);
        b.setText("Ochish");
        b.setAllCaps(false); b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFF16A34A);
        btnBg.setCornerRadius(dp(14));
        b.setBackground(btnBg);
        b.setOnClickListener(v -> { if(!prompting) prompt(); });
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(220), dp(52));
        bl.topMargin = dp(32); col.addView(b, bl);

        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(col, cl);

        // The cover is added to the decor view at match-parent size, so it sits above the
        // activity's content view.
        ViewGroup deco = (ViewGroup) activity.getWindow().getDecorView();
        deco.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = root;
        shown = true;
        // The system bars take the cover's background colour; unlock() calls restoreBars() to undo
        // this.
        activity.tintBars(bg, bg);
    }

    private void unlock() {
        // Kept in a local because the field is cleared before the fade ends, and the end action
        // still needs the view.
        View v = overlay;
        if(v == null) return;
        // State is cleared before the 160 ms fade, so locked(), onStart and onResume treat the app
        // as open at once. The view leaves the decor only when the animation ends.
        overlay = null;
        shown = false;
        activity.restoreBars();
        v.animate().alpha(0f).setDuration(160)
                .withEndAction(() -> ((ViewGroup) activity.getWindow().getDecorView()).removeView(v))
                .start();
    }

    private void prompt() {
        // This happens when the credential was removed after the lock was turned on. The flag is
        // cleared so onStart and onCreate stop locking.
        if(!available()) {
            // tasdiqlash imkoni yo'q — qulfni o'chirib, ekranni ochamiz
            prefs().edit().putBoolean(KEY_ON, false).apply();
            applyRecents();
            unlock();
            return;
        }
        authenticate("Ilovani ochish uchun tasdiqlang", ok -> {
            if(ok) unlock();
            // muvaffaqiyatsiz bo'lsa — ekran turaveradi, Ochish tugmasi bor
        });
    }

    /**
     * Callbacks run on the main executor. Both callbacks clear prompting before calling res, and
     * an error (including the user cancelling) counts as false. Only these two callbacks are
     * overridden, so a single rejected biometric attempt does not reach res.
     */
    private void authenticate(String subtitle, Result res) {
        prompting = true;
        BiometricPrompt p = new BiometricPrompt(activity,
                ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        prompting = false; res.accept(true);
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        prompting = false; res.accept(false);
                    }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Boshqaruvchi AI")
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators())
                .build();
        // A throw is handled like a failure, so prompting does not stay true and block later
        // prompts.
        try { p.authenticate(info); }
        catch(Exception e) { prompting = false; res.accept(false); }
    }

    /**
     * Rounds dp to pixels: at density 2.625, dp(88) = round(231.0) = 231 px; at 2.0 it is 176.
     */
    private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
