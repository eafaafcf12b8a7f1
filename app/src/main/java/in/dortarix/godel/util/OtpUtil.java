package in.dortarix.godel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.OtpSms;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Finds the bank's OTP in the SMS inbox (needs READ_SMS) and remembers the messages whose OTP was used.
 */
public class OtpUtil {
    private static final Uri INBOX = Uri.parse("content://sms/inbox");
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b(\\d{4,8})\\b");

    private final Context context;

    public static boolean isNotNull(JSONObject val) {
        return val != null && val != JSONObject.NULL;
    }

    public OtpUtil(Context context) {
        this.context = context;
    }

    /** The newest inbox SMS of the bank received after since that carries an OTP not used before, or null. */
    public OtpSms findOtpSms(String bank, long since) {
        SharedPreferences used = context.getSharedPreferences(Constants.MGS_ID_PREFERENCES, Context.MODE_PRIVATE);
        try (Cursor cursor = context.getContentResolver().query(INBOX, new String[]{"_id", "address", "body", "date"},
                "date > ?", new String[]{String.valueOf(since)}, "date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                if (used.contains(id) || address == null || body == null
                        || !address.toUpperCase(Locale.ROOT).contains(bank.toUpperCase(Locale.ROOT))) {
                    continue;
                }
                OtpSms sms = parse(bank, body);
                if (sms != null) {
                    sms.setId(id);
                    sms.setReceivedTime(new Date(cursor.getLong(3)));
                    return sms;
                }
            }
        } catch (SecurityException e) {
            DortarixLogger.logException("OtpUtil", "no READ_SMS permission", e);
        }
        return null;
    }

    /** Remembers that the SMS's OTP was used, so the inbox read skips it. */
    public void markUsed(OtpSms sms) {
        if (sms != null && sms.getId() != null) {
            context.getSharedPreferences(Constants.MGS_ID_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean(sms.getId(), true).apply();
        }
    }

    /** The OTP of a bank message, or null when it carries none or tells that the request was declined. */
    public static OtpSms parse(String bank, String body) {
        if (body.contains(Constants.CITIBANK_DECLINE_MESSAGE_STRING.replace("\\", ""))
                || !body.toUpperCase(Locale.ROOT).contains("OTP")) {
            return null;
        }
        Matcher matcher = OTP_PATTERN.matcher(body);
        if (!matcher.find()) {
            return null;
        }
        OtpSms sms = new OtpSms();
        sms.setBank(bank);
        sms.setOtp(matcher.group(1));
        sms.setReceivedTime(new Date());
        return sms;
    }
}
