/*
 * Stateless static helpers that the rest of the app calls directly; the only mutable shared state
 * is the lazily created tone generator, which a synchronized method guards. The arithmetic helpers
 * pass doubles through BigDecimal.valueOf, so they work on each double's shortest decimal text
 * rather than its binary value. Server-dependent choices read the device preferences and the
 * downloaded device data through the DatabaseHelper singleton on every call instead of caching
 * them. UI helpers take the caller's activity or views, and message display moves itself onto the
 * UI thread.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.ksoap2.serialization.SoapObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Static helpers used app-wide: string and number checks, SOAP/REST attribute readers, Base64,
 * server version checks, the pre-UTC ("Old") date longs, dialogs and keyboard handling.
 */
public final class Utils {
    private static final String TAG = Utils.class.getName();
    /** Date longs: digits of these patterns (same as ABSDateUtils). */
    private static final String DATE_LONG_PATTERN = "yyyyMMdd";
    private static final String TIMESTAMP_LONG_PATTERN = "yyyyMMddHHmmss";
    /**
     * Matches an optional sign, then digits with an optional fraction or a fraction that starts
     * with a dot: "-3", "+.5" and "12." match, while "1e3", "." and "" do not.
     */
    private static final String NUMBER_REGEX = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)";
    /**
     * Created on the first playScanningSound call and reused after that; it stays null while
     * creation keeps failing.
     */
    private static ToneGenerator toneGenerator;

    private Utils() {
    }

    // ---- strings, numbers, lists

    public static boolean isEmptyString(String value) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmptyCharSequence(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isEmptyList(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNumber(String value) {
        // Surrounding whitespace is ignored (" 4.2 " passes), and an exponent form is rejected by
        // NUMBER_REGEX.
        return value != null && value.trim().matches(NUMBER_REGEX);
    }

    public static boolean isValidValueAdded(String value) {
        return isNumber(value);
    }

    public static boolean isValueFilledAndDifferentThanDash(String value) {
        return !isEmptyString(value) && !"-".equals(value.trim());
    }

    public static boolean containsJustDigits(String value) {
        return value != null && value.matches("\\d+");
    }

    public static boolean isHexaNumeric(String value) {
        return value != null && value.matches("[0-9A-Fa-f]+");
    }

    public static boolean getBooleanValue(String value) {
        // Case-insensitive after trimming, so " yes" and "y" give true, while "false", "", null
        // and any unknown word give false.
        return value != null && Arrays.asList("TRUE", "Y", "YES", "1").contains(value.trim().toUpperCase(Locale.ROOT));
    }

    public static int getInteger(String value) {
        return getInteger(value, 0);
    }

    public static int getInteger(String value, int defaultValue) {
        try {
            // A null value throws NullPointerException, which the catch below also turns into the
            // default. " 42 " gives 42, while "4.2" or "abc" give defaultValue.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static double getDouble(String value) {
        // Only NUMBER_REGEX shapes are parsed, so "1e3" gives 0 here even though
        // Double.parseDouble would accept it.
        return isNumber(value) ? Double.parseDouble(value.trim()) : 0d;
    }

    public static Long tryParseLong(String value) {
        try {
            // Null or non-numeric input gives null, so callers can tell an absent value from zero.
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Pads value on the right with count characters of fill (a space when fill is empty). */
    public static String fillStringWithChars(String value, String fill, int count) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        String pad = fill == null || fill.isEmpty() ? " " : fill;
        for (int i = 0; i < count; i++) {
            // Cycles through the characters of fill and adds exactly count characters, not up to a
            // target length: ("ab", "xy", 3) gives "abxyx". A count of zero or less adds nothing.
            sb.append(pad.charAt(i % pad.length()));
        }
        return sb.toString();
    }

    /** Comma separated values of the list, for an SQL "in (...)". */
    public static String getInStatementForList(List<?> list) {
        return list == null ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** One "?" per value of the list, for an SQL "in (...)" whose values are bound (getArgumentsWithList). */
    public static String getInPlaceholdersForList(List<?> list) {
        // A null list throws NullPointerException; an empty list gives "", which yields "in ()" in
        // the caller's SQL.
        return String.join(",", Collections.nCopies(list.size(), "?"));
    }

    /** The leading arguments, then each value of the list, bound in that order. */
    public static String[] getArgumentsWithList(List<?> list, String... leading) {
        // The leading values come first, so the bound arguments line up with the SQL only when the
        // placeholders for those values come before the list's placeholders.
        List<String> args = new ArrayList<>(Arrays.asList(leading));
        for (Object value : list) {
            args.add(String.valueOf(value));
        }
        return args.toArray(new String[0]);
    }

    public static int compareIntegers(int first, int second) {
        return Integer.compare(first, second);
    }

    public static int compareLongs(long first, long second) {
        return Long.compare(first, second);
    }

    public static int compareStrings(String first, String second) {
        // Case-insensitive, with null after every non-null string and equal to another null.
        return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(first, second);
    }

    public static void orderStopsByNumber(List<StopDTO> stops) {
        if (stops != null) {
            // Sorts in place by stop number ascending; a null list is left alone.
            stops.sort(Comparator.comparingInt(StopDTO::getStopmumber));
        }
    }

    public static String getDayOfTheWeek(String dayNumber) {
        try {
            // Uses ISO numbering, where "1" is Monday and "7" is Sunday, and the device locale for
            // the name. A number outside 1 to 7, non-digits or null throw, and the catch returns
            // the input unchanged.
            String name = DayOfWeek.of(Integer.parseInt(dayNumber.trim())).getDisplayName(TextStyle.FULL, Locale.getDefault());
            // Capitalizes the first letter, for locales whose day names are lower case.
            return name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
        } catch (RuntimeException e) {
            return dayNumber;
        }
    }

    // ---- arithmetic and formatting

    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // BigDecimal.valueOf uses the double's decimal text, so 2.675 at two places gives 2.68,
        // where rounding its binary value would give 2.67.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundDownWithMaxFractionDigits(double value, int digits) {
        // DOWN truncates toward zero: 1.239 gives 1.23 and -1.239 gives -1.23. NaN or infinite
        // input throws NumberFormatException from BigDecimal.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.DOWN).doubleValue();
    }

    /** Auto replacement quantities are rounded up to the next whole piece. */
    public static long roundUpAutoReplQty(double quantity) {
        // The six-place rounding first removes floating noise, so 2.0000000001 gives 2 instead of
        // 3, while 2.1 still gives 3.
        return (long) Math.ceil(round(quantity, 6));
    }

    /** Fixed number of decimals, '.' separator, no grouping (callers parse it back). */
    public static String formatDouble(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // toPlainString never uses exponent notation: (1234.5, 2) gives "1234.50", (0.0000001, 2)
        // gives "0.00", and (2.5, 0) gives "3".
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static double sumDoubles(double... values) {
        // Adding the decimal forms keeps sums exact, so 0.1 plus 0.2 gives 0.3 rather than
        // 0.30000000000000004. With no arguments the result is 0.0.
        BigDecimal sum = BigDecimal.ZERO;
        for (double value : values) {
            sum = sum.add(BigDecimal.valueOf(value));
        }
        return sum.doubleValue();
    }

    public static double subtractDoubles(double first, double second) {
        return BigDecimal.valueOf(first).subtract(BigDecimal.valueOf(second)).doubleValue();
    }

    public static double multiplyDoubles(double first, double second) {
        return BigDecimal.valueOf(first).multiply(BigDecimal.valueOf(second)).doubleValue();
    }

    // ---- SOAP attribute readers: "safely" gives a default when absent, the others throw

    public static String safelyParseStringAttr(SoapObject obj, String name) {
        // A null object gives "", so every safely reader below treats a missing object like a
        // missing attribute.
        return obj == null ? "" : obj.getAttributeSafelyAsString(name);
    }

    public static String safelyParseStringWithNullAttr(SoapObject obj, String name) {
        // Unlike safelyParseStringAttr, this distinguishes an absent attribute (null) from a
        // present one.
        return obj != null && obj.hasAttribute(name) ? obj.getAttributeAsString(name) : null;
    }

    public static long safelyParseLongAttr(SoapObject obj, String name) {
        try {
            // An empty or non-numeric value throws NumberFormatException here, which becomes 0, so
            // 0 can mean absent as well as zero.
            return Long.parseLong(safelyParseStringAttr(obj, name).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int safelyParseIntAttr(SoapObject obj, String name) {
        try {
            return Integer.parseInt(safelyParseStringAttr(obj, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double safelyParseDoubleAttr(SoapObject obj, String name) {
        Double value = safelyParseDoubleObjWithNullAttr(obj, name);
        return value == null ? 0d : value;
    }

    public static Double safelyParseDoubleObjWithNullAttr(SoapObject obj, String name) {
        try {
            // Double.valueOf also accepts forms such as "1e3" and "NaN", which isNumber rejects.
            return Double.valueOf(safelyParseStringAttr(obj, name).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean safelyParseBooleanAttr(SoapObject obj, String name) {
        // Any value outside TRUE, Y, YES and 1 counts as false, so an absent attribute is false.
        return getBooleanValue(safelyParseStringAttr(obj, name));
    }

    public static String parseStringAttr(SoapObject obj, String name) {
        return obj.getAttributeAsString(name);
    }

    public static Long parseLongAttr(SoapObject obj, String name) {
        // A non-numeric value throws NumberFormatException to the caller instead of using a
        // default.
        return Long.valueOf(obj.getAttributeAsString(name).trim());
    }

    public static Integer parseIntAttr(SoapObject obj, String name) {
        return Integer.valueOf(obj.getAttributeAsString(name).trim());
    }

    public static Double parseDoubleAttr(SoapObject obj, String name) {
        return Double.valueOf(obj.getAttributeAsString(name).trim());
    }

    public static Boolean parseBooleanAttr(SoapObject obj, String name) {
        return getBooleanValue(obj.getAttributeAsString(name));
    }

    /** True when the named child is absent, not an element, or has no items. */
    public static boolean isEmptySOAPList(SoapObject obj, String name) {
        // A child that is present but not a SoapObject, such as a plain value, also counts as
        // empty.
        if (obj == null || !obj.hasProperty(name) || !(obj.getProperty(name) instanceof SoapObject)) {
            return true;
        }
        return ((SoapObject) obj.getProperty(name)).getPropertyCount() == 0;
    }

    /** REST strings: null becomes "". */
    public static String safelyParseRestStringAttr(String value) {
        return value == null ? "" : value;
    }

    // ---- Base64

    public static String encodeBase64(byte[] data) {
        // NO_WRAP produces one line with no line breaks; null passes through as null.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodedeBase64(String data) {
        // Input that is not valid Base64 throws IllegalArgumentException from Android's decoder.
        return data == null ? null : Base64.decode(data, Base64.DEFAULT);
    }

    public static byte[] getByteArrayFromFile(File file) {
        try {
            // Reads the whole file into memory. A null file, a missing file or a read error is
            // logged and gives null.
            return Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            RaLog.e(TAG, e);
            return null;
        }
    }

    // ---- configuration and server version

    public static boolean isRestWebservice() {
        DevicePreferences preferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        // With no preferences row yet, the SOAP path is assumed.
        return preferences != null && preferences.isRestWebService();
    }

    /** "9.9.3.0" (major.minor.release.patch, any non-digit separators) gives 90903. */
    public static int getAbssoluteServerVersionNoReleaseOrPatch(String version) {
        int[] parts = versionParts(version);
        // The patch, the fourth part, is dropped; null gives 0.
        return parts[0] * 10000 + parts[1] * 100 + parts[2];
    }

    /** "9.8.0.29" gives 9080029. */
    public static int getAbssoluteServerVersionWithPatch(String version) {
        // Parses the string a second time to add the patch as two more decimal digits; values
        // above 99 run into the release digits.
        return getAbssoluteServerVersionNoReleaseOrPatch(version) * 100 + versionParts(version)[3];
    }

    private static int[] versionParts(String version) {
        int[] parts = new int[4];
        if (version != null) {
            // Splitting on runs of non-digits accepts any separators. A leading non-digit yields
            // an empty first token, which the emptiness check skips, so "v9.4.3" gives 9, 4, 3 and
            // 0.
            String[] tokens = version.trim().split("\\D+");
            int index = 0;
            for (String token : tokens) {
                if (!token.isEmpty() && index < parts.length) {
                    // Keeping at most six leading digits keeps Integer.parseInt within int range.
                    // Tokens after the fourth are ignored, and missing parts stay 0, so null or ""
                    // give all zeros.
                    parts[index++] = Integer.parseInt(token.length() > 6 ? token.substring(0, 6) : token);
                }
            }
        }
        return parts;
    }

    /** Compares the server version stored with the downloaded device data. */
    public static boolean isABSSoluteVersionGreaterThan(int version) {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Device data is read only when device preferences exist; with neither, the result is
        // false.
        MobileDeviceDataDTO data = db.getDevicePreferencesDbManager().getDevicePreferences() == null ? null
                : db.getMobileDeviceDataDbManager().getMobileDeviceData();
        // Strictly greater: a server at exactly the given version gives false.
        return data != null && getAbssoluteServerVersionNoReleaseOrPatch(data.getAbssoluteVersion()) > version;
    }

    public static boolean isInvoiceSettled() {
        // Counts settled invoices only for the stop that RouteAssistantApp currently holds as
        // selected.
        return DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesSettledByStop(RouteAssistantApp.getCurrentStopID()) > 0;
    }

    // ---- dates: servers from 90404 on get UTC java.time longs, older ones local "Old" longs

    public static boolean useDateTimeAPI() {
        // Example: "9.4.3.x" gives 90403 and therefore false, so the Old longs are used; "9.4.4"
        // gives true.
        return isABSSoluteVersionGreaterThan(90403);
    }

    public static DateTimeFormatter getDateTimeFormatter(String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.getDefault());
    }

    public static long getTsLongOldTimeFormat() {
        // Formats in the device's default time zone, so a moment at 14:05:09 gives a long ending
        // in 140509.
        return fromTimestampToLongOld(new Timestamp(System.currentTimeMillis()));
    }

    public static long getSysDateLongOld() {
        return fromDateToLongOld(new java.util.Date());
    }

    public static long getMaxDateLongOld() {
        return 20991231L;
    }

    public static long fromDateToLongOld(java.util.Date date) {
        // The output digits depend on the default time zone, since SimpleDateFormat uses it unless
        // told otherwise.
        return Long.parseLong(new SimpleDateFormat(DATE_LONG_PATTERN, Locale.ROOT).format(date));
    }

    public static java.sql.Date fromLongToDateOld(long dateLong) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls into
            // the next month or year instead of failing. Only digits that cannot be parsed at all
            // raise the IllegalArgumentException below.
            return new java.sql.Date(new SimpleDateFormat(DATE_LONG_PATTERN, Locale.ROOT).parse(String.valueOf(dateLong)).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date long " + dateLong, e);
        }
    }

    public static long fromTimestampToLongOld(Timestamp timestamp) {
        return Long.parseLong(new SimpleDateFormat(TIMESTAMP_LONG_PATTERN, Locale.ROOT).format(timestamp));
    }

    public static Timestamp fromLongToTimestampOld(long timestampLong) {
        try {
            // Lenient parsing as in fromLongToDateOld; seconds or minutes above 59 carry over into
            // the next unit.
            return new Timestamp(new SimpleDateFormat(TIMESTAMP_LONG_PATTERN, Locale.ROOT).parse(String.valueOf(timestampLong)).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid timestamp long " + timestampLong, e);
        }
    }

    public static String formatMonthDayYearTimeFormatOld(Timestamp timestamp) {
        // Uses device-locale month abbreviations and a 12-hour clock with an AM/PM marker.
        return new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.getDefault()).format(timestamp);
    }

    // ---- resources, dialogs, sound

    public static int getColor(int colorId) {
        // Resolved against the application context rather than any screen's context.
        return ContextCompat.getColor(RouteAssistantApp.getContext(), colorId);
    }

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(RouteAssistantApp.getContext(), drawableId);
    }

    public static void setColorFilter(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_ATOP paints the color over the drawable's visible pixels and keeps its
            // transparency; a null drawable is ignored.
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /** Shows messageId (or message when messageId is -1); with both, messageId is the title. */
    public static void showSimpleMessageDialog(AppCompatActivity activity, int messageId, String message) {
        String title = activity.getString(R.string.titleInfo);
        // Cases: (-1, text) shows the Info title with the text; (id, text) shows the id's string
        // as title with the text; (id, null) shows the Info title with the id's string as message.
        if (messageId != -1 && message != null) {
            title = activity.getString(messageId);
        } else if (messageId != -1) {
            message = activity.getString(messageId);
        }
        showMessage(activity, title, message);
    }

    public static void showMessage(AppCompatActivity activity, String title, String message) {
        // Posting to the UI thread lets background tasks call this method directly.
        activity.runOnUiThread(() -> {
            // Showing a dialog fragment after the activity has saved its state throws
            // IllegalStateException, so a long toast carries the message instead and the title is
            // dropped.
            if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
                CustomToast.showLong(activity.getApplicationContext(), message);
                return;
            }
            SimpleMessageDialog dialog = new SimpleMessageDialog();
            Bundle bundle = new Bundle();
            bundle.putString(SimpleMessageDialog.PARAM_TITLE, title);
            bundle.putString(SimpleMessageDialog.PARAM_MESSAGE, message);
            dialog.setArguments(bundle);
            // The empty tag means this dialog cannot be looked up by tag later.
            dialog.show(activity.getSupportFragmentManager(), "");
        });
    }

    public static boolean isDefaultSmsAppEnabled(Context context) {
        // True whenever the system reports any default SMS package, whichever app it is.
        return Telephony.Sms.getDefaultSmsPackage(context) != null;
    }

    /**
     * synchronized so that concurrent scans create only one shared ToneGenerator.
     */
    public static synchronized void playScanningSound() {
        try {
            if (toneGenerator == null) {
                // Creation can throw when audio resources are unavailable; the catch logs it and
                // the next call tries again.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            }
            // Plays a 150 ms beep on the music stream at full volume (100).
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            RaLog.e(TAG, e);
        }
    }

    // ---- views and keyboard

    /** Enabled fields must not be empty; the first empty one gets its message as error. */
    public static boolean areAllRequiredFieldsFilled(Map<EditText, String> requiredFields) {
        // The map's iteration order decides which empty field gets the error and focus; null and
        // disabled fields are skipped.
        for (Map.Entry<EditText, String> entry : requiredFields.entrySet()) {
            EditText field = entry.getKey();
            if (field != null && field.isEnabled() && isEmptyString(field.getText().toString())) {
                return markRequired(field, entry.getValue());
            }
        }
        return true;
    }

    public static boolean areAllRequiredNumberFieldsFilledWithMinimumValue(Map<EditText, String> requiredFields, int minimum) {
        for (Map.Entry<EditText, String> entry : requiredFields.entrySet()) {
            EditText field = entry.getKey();
            // Unparseable text falls back to minimum - 1 and so always fails: with minimum 1, ""
            // or "2.5" fail and "3" passes.
            if (field != null && field.isEnabled() && getInteger(field.getText().toString(), minimum - 1) < minimum) {
                return markRequired(field, entry.getValue());
            }
        }
        return true;
    }

    /**
     * Returns false so that callers can return its result directly; only the first failing field
     * is marked.
     */
    private static boolean markRequired(EditText field, String message) {
        field.setError(message);
        field.requestFocus();
        return false;
    }

    public static void forceCapitalLetters(EditText editText) {
        InputFilter[] filters = editText.getFilters();
        // Appends to the existing filters, so limits such as a maximum length stay in force;
        // calling it twice adds a second AllCaps filter.
        InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
        newFilters[filters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    public static int getIndex(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Exact, case-sensitive match on each item's string form. When nothing matches,
            // including a null value, 0 is returned, which selects the first item.
            if (Objects.equals(String.valueOf(spinner.getItemAtPosition(i)), value)) {
                return i;
            }
        }
        return 0;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus dividers between rows: 3 rows of 48 px with a 2 px divider give 148 px, so the
        // list shows every row without scrolling. getLayoutParams must be non-null, so the list
        // has to belong to a layout.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void closeKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With nothing focused, the decor view still supplies the window token the hide call
        // needs.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        inputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        closeKeyboard(activity);
    }

    public static void showKeyboardForced(Activity activity) {
        // toggleSoftInput flips the keyboard's state, so if it is already shown this call may hide
        // it.
        inputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void showKeyboardForcedForEditText(Activity activity, EditText editText) {
        editText.requestFocus();
        // Focus has to come first, since showSoftInput only works for the view that holds input
        // focus.
        inputMethodManager(activity).showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void focusAndShowKeyboard(EditText editText, Activity activity) {
        editText.requestFocus();
        // Posting waits until the view has been laid out and its window can take focus.
        // SHOW_IMPLICIT lets the system decline, for example when a hardware keyboard is present.
        editText.post(() -> inputMethodManager(activity).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
