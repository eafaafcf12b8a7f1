package in.dortarix.godel.core;

import android.content.Context;
import android.net.Uri;

import in.dortarix.godel.util.KeyValueStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a remote file of the payment browser into internal storage, under the last segment of its URL, where
 * AssetService reads it; a copy younger than the TTL is not downloaded again.
 */
public class RemoteAssetService {
    private static RemoteAssetService instance;

    public static synchronized RemoteAssetService getInstance() {
        if (instance == null) {
            instance = new RemoteAssetService();
        }
        return instance;
    }

    public String getContent(String url, Context ctx, long ttlMillis) throws IOException {
        String fileName = Uri.parse(url).getLastPathSegment();
        KeyValueStore store = new KeyValueStore(ctx);
        if (System.currentTimeMillis() - store.getLong("downloaded_" + url, 0) < ttlMillis) {
            return AssetService.getInstance().readFromFile(fileName, ctx);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] content = in.readAllBytes();
            AssetService.getInstance().writeToFile(fileName, content, ctx);
            store.putLong("downloaded_" + url, System.currentTimeMillis());
            return new String(content, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
