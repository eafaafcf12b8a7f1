/*
 * Handles a settings response: only on status 200 does it parse the body as JSON, store its string
 * form, and store the first Settingversion header value when that value is present and non-empty.
 */
package com.razorpay;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

final class SettingsResponseHandler implements ResponseCallback
{
    private Context context;

    SettingsResponseHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public final void onResponse(ApiResponse receivedResponse)
    {
        try {
        if (receivedResponse.getStatusCode() == 200) {
            // Parsing comes before saving, so a non-JSON body throws here and nothing is stored;
            // the catch below swallows that and any other exception.
            JSONObject httpResponseJsonObject = new JSONObject(receivedResponse.getBody());
            StorageHelper.saveSettings(context, httpResponseJsonObject.toString());

            List<String> headerList = (List<String>) receivedResponse.getHeaders().get("Settingversion");
            if ( headerList != null && headerList.size() > 0) {

                String settingsVersionId = headerList.get(0);
                if (settingsVersionId != null && settingsVersionId.isEmpty() == false) {
                    StorageHelper.saveSettingsVersion(context, settingsVersionId);
                }
            }
        }
    }catch (Exception err)
        {

        }

    }
}
