/*
 * On creation, the example screen gives the SDK a fixed push token and tracks a view_home event.
 * On demand, it builds an inbox for user "1" as a customer audience, asks for page 1 of its
 * notifications and prints each message or the error. ExampleRun calls loadInbox and polls the
 * returned inbox for a successful load.
 */
package com.fenvalor.example;

import android.app.Activity;
import android.os.Bundle;

import com.fenvalor.APICallback;
import com.fenvalor.AppInbox.AppInbox;
import com.fenvalor.AppInbox.MessageInbox;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorTrackEvent;

import java.util.ArrayList;
import java.util.List;

/** The example app's screen: hands the SDK the push token, tracks a view, and loads the inbox */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on FenvalorSdk.init having run in ExampleApp, because setPushToken uses the
        // helpers package and context stored there.
        FenvalorSdk.getInstance().setPushToken("example-push-token");
        FenvalorSdk.getInstance().track(new FenvalorTrackEvent("view_home"));
    }

    public AppInbox loadInbox() {
        AppInbox inbox = new AppInbox(FenvalorSdk.getInstance().getHelpersPackage(), ExampleApp.PORTAL_ID);
        inbox.init("1", AppInbox.AUDIENCE_TYPE_CUSTOMER);
        // Results arrive later through the callback, so the inbox returned below is not yet loaded
        // and callers must poll isLoadSuccess.
        inbox.getListNotification(new ArrayList<>(), 1, new APICallback<List<MessageInbox>>() {
            @Override
            public void onResponse(List<MessageInbox> messages) {
                for (MessageInbox message : messages) {
                    System.out.println("inbox: " + message.getHeading() + " - " + message.getContent());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                System.out.println("inbox failed: " + error);
            }
        });
        return inbox;
    }
}
