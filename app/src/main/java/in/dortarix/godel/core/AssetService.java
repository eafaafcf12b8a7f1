package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.EncryptionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The payment browser's files: a copy in internal storage (downloaded or generated) or the one bundled under
 * assets/dortarix/, decrypted as needed.
 */
public class AssetService {
    private static final String TAG = "AssetService";
    private static AssetService instance;

    public static synchronized AssetService getInstance() {
        if (instance == null) {
            instance = new AssetService();
        }
        return instance;
    }

    /** The internal copy when there is one, else the bundled file; "" when neither can be read. */
    public String readFromFile(String fileName, Context ctx) {
        return readFromFile(fileName, ctx, true);
    }

    /** As readFromFile(fileName, ctx), but only the bundled file is read when internalFirst is false. */
    public String readFromFile(String fileName, Context ctx, boolean internalFirst) {
        File file = new File(ctx.getDir("dortarix", Context.MODE_PRIVATE), fileName);
        try (InputStream in = internalFirst && file.exists() ? new FileInputStream(file) : ctx.getAssets().open("dortarix/" + fileName)) {
            return new String(EncryptionHelper.getInstance().decrypt(in.readAllBytes()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DortarixLogger.logException(TAG, "Cannot read " + fileName, e);
            return "";
        }
    }

    public void writeToFile(String fileName, byte[] content, Context ctx) {
        try (OutputStream out = new FileOutputStream(new File(ctx.getDir("dortarix", Context.MODE_PRIVATE), fileName))) {
            out.write(content);
        } catch (IOException e) {
            DortarixLogger.logException(TAG, "Cannot write " + fileName, e);
        }
    }
}
