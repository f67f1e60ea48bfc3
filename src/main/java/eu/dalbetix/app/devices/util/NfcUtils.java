/*
 * Wraps Android NFC to read device identifiers from NDEF tags. enableForegroundDispatch routes
 * NDEF intents whose MIME type matches a DEVICE_TYPES entry to the given activity, and
 * disableForegroundDispatch undoes this. parseDeviceId then takes such an intent, finds the first
 * MIME record of a known type and lets that type turn its payload into an id. Each NFCDeviceType
 * pairs a MIME type with its own payload parser, so supporting another tag format means adding an
 * entry to DEVICE_TYPES.
 */
package eu.dalbetix.app.devices.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NfcUtils {
    private static final NFCDeviceType[] DEVICE_TYPES = new NFCDeviceType[] {
            new NKEDeviceType()
    };

    /**
     * Returns false and registers nothing when the device has no NFC adapter. Android requires
     * foreground dispatch to be enabled while the activity is in the foreground and disabled
     * before it leaves.
     */
    public static boolean enableForegroundDispatch(Activity activity, PendingIntent pendingIntent) {
        boolean result = false;
        NfcAdapter adapter = getAdapter(activity);
        if (adapter != null) {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (NFCDeviceType type : DEVICE_TYPES) {
                try {
                    // A type whose MIME string is rejected is simply left out of the filter; the
                    // other types still apply.
                    filter.addDataType(type.mimeType);
                } catch (IntentFilter.MalformedMimeTypeException ignored) {
                    // Nothing to do here...
                }
            }

            adapter.enableForegroundDispatch(activity, pendingIntent,
                    new IntentFilter[] { filter }, null);
            result = true;
        }

        return result;
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = getAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    public static String parseDeviceId(Intent intent) {
        String result = null;
        // Returns null for any intent that is not an NDEF discovery or that carries no messages.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null) {
                loop:
                for (Parcelable parcelable : messages) {
                    NdefMessage message = (NdefMessage) parcelable;
                    for (NdefRecord rec : message.getRecords()) {
                        for (NFCDeviceType type : DEVICE_TYPES) {
                            if (rec.getTnf() == NdefRecord.TNF_MIME_MEDIA &&
                                    Arrays.equals(rec.getType(), type.mimeType.getBytes())) {
                                String record = new String(rec.getPayload());
                                result = type.parseDeviceId(record);
                                // Scanning stops at the first record with a matching MIME type,
                                // even when that type's parser returns null, so later records are
                                // never tried.
                                break loop;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static boolean isNfcAvailable(Context context) {
        return (getAdapter(context) != null);
    }

    /**
     * isNfcAvailable checks only that adapter hardware exists, while this method also requires NFC
     * to be switched on.
     */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = getAdapter(context);
        return (adapter != null && adapter.isEnabled());
    }

    private static NfcAdapter getAdapter(Context context) {
        NfcAdapter adapter = null;
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) { adapter = manager.getDefaultAdapter(); }
        return adapter;
    }

    static abstract class NFCDeviceType {
        public String mimeType;

        public NFCDeviceType(String mimeType) {
            this.mimeType = mimeType;
        }

        public abstract String parseDeviceId(String record);
    }

    static class NKEDeviceType extends NFCDeviceType {
        private static final String[] PATTERNS = new String[] {
                "^urn:intent:[0-9]{3}_[0-9]{6}$",
                "^urn:intent:[0-9]{3}_[0-9A-Fa-f]{8}$",
                "^urn:atim:[0-9A-Fa-f]{8}$"
        };
        /**
         * The leading [\s\S]* lets the text before "type" span several lines, but the trailing .*
         * does not match line breaks, so nothing after the id may start a new line. Each keyword
         * may be followed by up to three spaces or = signs, and up to three spaces or semicolons
         * may separate the two fields.
         */
        private static final String REGEX_DEVICE_ID = "[\\s\\S]*type[\\s=]{0,3}([0-9]{3})[\\s;]{0,3}id[\\s=]{0,3}([0-9a-fA-F]{8}|[0-9]{6}).*";

        public NKEDeviceType() {
            super("text/nkedevice");
        }

        @Override
        public String parseDeviceId(String record) {
            String deviceId = null;
            if (!TextUtils.isEmpty(record) && record.matches(REGEX_DEVICE_ID)) {
                Pattern pattern = Pattern.compile(REGEX_DEVICE_ID);
                Matcher matcher = pattern.matcher(record);
                if (matcher.matches()) {
                    // For "type=012;id=0A1B2C3D", group 1 is 012 and group 2 is 0A1B2C3D. That
                    // gives urn:intent:012_0A1B2C3D, which then passes the second entry of
                    // PATTERNS. An 8-character hex id is tried before a 6-digit one.
                    deviceId = "urn:intent:" + matcher.group(1) + "_" + matcher.group(2);
                    if (!isDeviceIdValid(deviceId)) { deviceId = null; }
                }
            }

            return deviceId;
        }

        /**
         * Returns true as soon as one pattern matches the whole id; null or empty ids are
         * rejected.
         */
        private boolean isDeviceIdValid(String deviceId) {
            boolean result = false;
            if (!TextUtils.isEmpty(deviceId)) {
                for (String pattern : PATTERNS) {
                    if (deviceId.matches(pattern)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
