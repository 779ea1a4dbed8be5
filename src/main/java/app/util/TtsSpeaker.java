/*
 * Speaks text through Android TextToSpeech, creating the engine lazily and expanding the %t, %d
 * and %w placeholders into the current time, date and weekday. The first speak call starts engine
 * setup; the onInit callback then picks a language, installs a progress listener and speaks the
 * pending text. Later calls speak directly. lastSpokeTime is set when the latest utterance
 * finishes, and speak uses it to shut down and recreate the engine once it has been idle for 30
 * seconds.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TtsSpeaker implements AppConstants {
    private TextToSpeech tts = null;
    private final Context context;
    /**
     * Set only after a language is accepted; until then speakNow does nothing.
     */
    private boolean ready = false;
    private Locale locale = null;
    /**
     * Incremented for each utterance so that each one gets a distinct id that onDone can match.
     */
    private int utteranceCounter = 0;
    private String lastUtteranceId = null;
    /**
     * Uptime at which the latest utterance finished; 0 while an utterance is pending or before any
     * has finished.
     */
    private long lastSpokeTime = 0;

    public TtsSpeaker(Context context) {
        this.context = context;
    }

    private static String formatWithLocale(String text, Locale locale, Context context) {
        // 24-hour output is used only for Chinese locales with the system 24-hour setting on; all
        // other cases use the locale's short time format.
        return expandPlaceholders(text, locale, locale.getLanguage().startsWith("zh") && is24HourFormat(context));
    }

    public static String formatTemplate(String text, Context context) {
        return expandPlaceholders(text, Locale.getDefault(), is24HourFormat(context));
    }

    /**
     * 把模板字符串中的占位符替换成实际值。
     * %t 时间；%d 日期；%w 星期。
     *
     * twentyFour 为 true 时，时间不以本地化格式输出，而格式化为 "17:11" 的样式。
     * */
    private static String expandPlaceholders(String text, Locale locale, boolean twentyFour) {
        if (text == null) { return null; }
        // Every placeholder is two characters long, so a shorter string cannot contain one.
        if (text.length() < 2) { return text; }

        Calendar calendar = Calendar.getInstance();
        Date date = new Date(calendar.getTimeInMillis());

        if (text.contains("%t")) {
            String formattedTime = null;

            if (twentyFour) {
                int hh = calendar.get(Calendar.HOUR_OF_DAY);
                int mm = calendar.get(Calendar.MINUTE);
                String hhText = hh > 9 ? Integer.toString(hh) : "0" + hh;
                // Pads both parts to two digits: 9 hours and 5 minutes give "09:05", and 17 and 11
                // give "17:11".
                formattedTime = (mm > 9 ? hhText + ':' : hhText + ":0") + mm;
            }

            text = text.replace("%t", formattedTime != null ? formattedTime : DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date));
        }

        if (text.contains("%d")) {
            text = text.replace("%d", DateFormat.getDateInstance(DateFormat.LONG, locale).format(date));
        }

        if (text.contains("%w")) {
            // getWeekdays is indexed by Calendar DAY_OF_WEEK values starting at 1, so the day
            // constant indexes it directly.
            text = text.replace("%w", new DateFormatSymbols(locale).getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);
        }

        return text;
    }

    @SuppressWarnings("deprecation")
    private void initTts(final String text, final boolean formatText) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Tries the engine's default language, then English; if neither is available,
                    // ready stays false and the pending text is dropped.
                    locale = tts.getDefaultLanguage();

                    int result = tts.setLanguage(locale);

                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        locale = Locale.ENGLISH;
                        result = tts.setLanguage(locale);

                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            DebugLog.info("Failed to set locale of text to speech.");
                            return;
                        }
                    }

                    ready = true;
                    lastSpokeTime = 0;
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {
                            // Only the last queued utterance counts; when an older one finishes,
                            // the time is reset to 0 so the idle timer does not start early.
                            lastSpokeTime = lastUtteranceId != null && lastUtteranceId.equals(utteranceId) ? SystemClock.uptimeMillis() : 0;
                        }

                        @Override
                        public void onStart(String utteranceId) {}

                        @Override
                        public void onError(String utteranceId) {}
                    });

                    try {
                        // The text that triggered initialization is queued rather than flushing,
                        // since nothing else has spoken on this engine yet.
                        speakNow(text, formatText, true);
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                } else {
                    DebugLog.info("Failed to init TextToSpeech.");
                }
            }
        });
    }

    private static boolean is24HourFormat(Context context) {
        // Reads the system 12/24-hour setting; any value other than "24", including an unset one,
        // counts as 12-hour.
        return "24".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));
    }

    private void speakNow(String text, boolean formatText, boolean queueAdd) {
        if (ready && text != null && text.length() != 0) {
            if (formatText) {
                text = formatWithLocale(text, locale, context);
            }

            String utteranceId = Integer.toString(++utteranceCounter);
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, queueAdd ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                tts.speak(text, queueAdd ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, params);
            }

            lastUtteranceId = utteranceId;
            // Reset so that the idle check in speak treats the engine as busy until onDone fires.
            lastSpokeTime = 0;
        }
    }

    public boolean isSpeaking() {
        return tts != null && tts.isSpeaking();
    }

    public void shutdown() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }

            tts = null;
        }
    }

    /**
     * If the last utterance finished 30 seconds or more ago, the engine is recreated before
     * speaking. queueAdd is not passed along on that path, so the recreated engine's first
     * utterance is always queued.
     */
    public void speak(String text, boolean formatText, boolean queueAdd) {
        if (tts == null) {
            initTts(text, formatText);
        } else {
            if (lastSpokeTime == 0 || SystemClock.uptimeMillis() - lastSpokeTime < 30000L) {
                speakNow(text, formatText, queueAdd);
            } else {
                shutdown();
                initTts(text, formatText);
            }
        }
    }
}
