/*
 * A manual test screen for the OblenexService API that writes calls and callbacks to a monospaced,
 * scrollable text view. onResume gets the service instance and registers NFC callbacks. A
 * successful registration runs the resource-info test and then the user-profile round trip, and a
 * successful connect repeats that chain. Buttons clear the output, toggle connect and disconnect,
 * run a one-off scan, and start or stop a background scan, which onPause also stops. The callback
 * handlers near the end log what they receive; onMultipleResources also selects the first
 * resource.
 */
package fi.oblenex.bitwardskeyapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.Device;
import app.res.Resource;
import app.res.ResourceException;
import app.res.OblenexService;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.resource.communication.tlv.Tlv;
import fi.stanley.stanleyapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TestActivity extends AppCompatActivity {

    /**
     * Timestamp prefix for each on-screen log line, for example 14:03:07.125.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Both must be non-null before connect will try to connect. Otherwise connect raises a
     * ResourceException that its own catch block logs.
     */
    public static final String USERNAME = null;
    public static final String PASSWORD = null;
    TextView outputText;
    /**
     * Null until onResume obtains the instance. onPause checks for null before using it.
     */
    private OblenexService resourceManager = null;

    public void onResourceLost(Resource resource) {
        // Resource ids are shown in their ASCII form in lower case, followed by the MAC address in
        // brackets.
        log("resource lost: " + Tlv.toAscii(resource.getResourceIdBytes()).toLowerCase() + " [" + resource.getMacAddress() + "]");
        log(resource.toString());
    }

    public void onResourceNotFound(Resource resource) {
        if (resource != null)
            log("resource not found " + Tlv.toAscii(resource.getResourceIdBytes()).toLowerCase());
        else
            log("no resources found");
    }

    void connect() {
        try {
            if(USERNAME==null || PASSWORD==null) throw new ResourceException ("Username and password needs to be set (programmatically)");
            if (!resourceManager.isConnected()) {
                log("connecting...");
                resourceManager.connect("",USERNAME, PASSWORD, new OblenexService.ConnectCallback() {
                    @Override
                    public void onSuccess() {
                        // A successful connect registers the NFC callbacks again, which also
                        // reruns the resource-info and profile tests.
                        onConnected();
                    }

                    @Override
                    public void onError(int errorCode) {
                        onConnectFailed();
                    }
                });
            } else
                log("already connected");
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    /**
     * Mirrors connect: it checks the current state first and only logs, without calling the
     * service, when already disconnected.
     */
    void disconnect() {
        try {
            if (resourceManager.isConnected()) {
                log("disconnecting...");
                resourceManager.disconnect(new OblenexService.ConnectCallback() {
                    @Override
                    public void onSuccess() {
                        onDisconnected();
                    }

                    @Override
                    public void onError(int errorCode) {
                        onDisconnectFailed();
                    }
                });
            } else
                log("already disconnected");
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        outputText = findViewById(R.id.textView);
        outputText.setTypeface(Typeface.MONOSPACE);
        outputText.setTextSize(10);
        outputText.setMovementMethod(new ScrollingMovementMethod());
        outputText.setHorizontallyScrolling(true);
        Button clearButton = findViewById(R.id.clearButton);
        // Scrolling back to 0, 0 matters because log scrolls the view down; without it the emptied
        // text could stay scrolled out of view.
        clearButton.setOnClickListener(view -> {
            outputText.setText("");
            outputText.scrollTo(0, 0);
        });
        Button connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(view -> {
                // One button toggles between connect and disconnect based on the current
                // connection state.
                if (resourceManager.isConnected()) disconnect();
                else connect();
        });
        Button scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForResources();
            }
        });
        Button backgroundScanButton = findViewById(R.id.backgroundScanButton);
        backgroundScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the service's background-scan state. Found and lost resources are
                // routed to this activity's own onResourceFound and onResourceLost.
                if (resourceManager.isBackgroundScanning()) {
                    try {
                        log("Stopping background scan...");
                        resourceManager.stopBackgroundScan();
                    } catch (ResourceException e) {
                        AppUtil.logError("TestActivity", e.getMessage(), e);
                        log("background scan error: " + e.getMessage());
                    }
                } else {
                    try {
                        log("Starting background scan...");
                        resourceManager.startBackgroundScan(new OblenexService.BackgroundScanCallback() {
                            @Override
                            public void onResourceLost(Resource resource) {
                                TestActivity.this.onResourceLost(resource);
                            }

                            @Override
                            public void onResourceFound(Resource resource) {
                                TestActivity.this.onResourceFound(resource);
                            }

                            @Override
                            public void onError(int reason) {
                                log("background scan error: " + reason);
                            }
                        });
                    } catch (ResourceException e) {
                        AppUtil.logError("TestActivity", e.getMessage(), e);
                        log("background scan error: " + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops any running background scan when the screen leaves the foreground. The null
            // check covers the case where getInstance in onResume threw.
            if (resourceManager != null && resourceManager.isBackgroundScanning())
                resourceManager.stopBackgroundScan();
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the previous output each time the screen resumes.
        outputText.setText("Testing OblenexService API:");
        try {
            resourceManager = OblenexService.getInstance(this,"Example Company");
            // Starts the test chain: setNfcCallbacks, then testResourceInfo, then testUserProfile.
            setNfcCallbacks();
        } catch (ResourceException e) {
            AppUtil.logError("TestActivity", e.getMessage(), e);
            log("onResume(): ServiceException: " + e.getMessage());
        }
    }

    public void testResourceInfo() {
        try {
            log(resourceManager.getResourceInfo(true).toString());
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
        // Called outside the try block, so the profile test runs even when the resource-info call
        // threw.
        testUserProfile();
    }

    public void onConnectFailed() {
        log("connect failed");
    }

    public void onConnected() {
        log("connected");
        setNfcCallbacks();
    }

    public void onDisconnectFailed() {
        log("disconnect failed");
    }

    public void onDisconnected() {
        log("disconnected");
    }

    /**
     * Registers access callbacks that forward to this activity's handlers, then runs
     * testResourceInfo. If registration throws, the tests are skipped and the error is logged.
     */
    void setNfcCallbacks() {
        try {
            log("setting nfc callbacks...");
            resourceManager.setNfcCallbacks(new OblenexService.AccessCallback() {
                @Override
                public void onAccessGranted(Resource resource){
                    TestActivity.this.onAccessGranted(resource);
                }

                @Override
                public void onAccessDenied(Resource resource, int reason) {
                    TestActivity.this.onAccessDenied(resource, reason);
                }

                @Override
                public void onAccessError(Resource resource, int reason) {
                    TestActivity.this.onAccessError(resource, reason);
                }

            });
            testResourceInfo();
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    /**
     * Forwards each scan outcome to the matching handler below. An exception thrown while starting
     * the scan is logged, not rethrown.
     */
    public void scanForResources() {
        log("scanning for known resources...");
        try {
            resourceManager.scanForResources(new OblenexService.ScanCallback() {
                @Override
                public void onResourceNotFound(Resource resource){
                    TestActivity.this.onResourceNotFound(resource);
                }

                @Override
                public void onMultipleResources(List<Resource> resourceList, OblenexService.ResourceSelector resourceSelector) {
                    TestActivity.this.onMultipleResources(resourceList, resourceSelector);
                }

                @Override
                public void onAccessGranted(Resource resource) {
                    TestActivity.this.onAccessGranted(resource);
                }

                @Override
                public void onAccessDenied(Resource resource, int reason) {
                    TestActivity.this.onAccessDenied(resource, reason);
                }

                @Override
                public void onAccessError(Resource resource, int reason) {
                    TestActivity.this.onAccessError(resource, reason);
                }
            });
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    public void testUserProfile() {
        try {
            // Reads the profile and writes it back unchanged. "User profile tests ok" is logged
            // only if neither call throws.
            Device profile = resourceManager.getUserProfile();
            resourceManager.updateUserProfile(profile);
            log("User profile tests ok");
        } catch (ResourceException e) {
            log("error: " + e.getMessage());
            AppUtil.logError("TestActivity", e.getMessage(), e);
        }
    }

    public void onMultipleResources(List<Resource> resourceList, OblenexService.ResourceSelector resourceSelector) {
        // Always takes the resource at index 0 of resourceList and hands it to the selector.
        log("found multiple resources, selecting " + Tlv.toAscii(resourceList.get(0).getResourceIdBytes()).toLowerCase());
        resourceSelector.select(resourceList.get(0));
    }

    public void onAccessError(Resource resource, int reason) {
        if (resource != null) {
            log("error while accessing " + Tlv.toAscii(resource.getResourceIdBytes()).toLowerCase() + ", reason: " + reason + ")");
            log(resource.toString());
            AppUtil.log("TestActivity", resource.toString());
        } else {
            log("error while accessing a resource, reason: " + reason + ")");
        }
    }

    public void onAccessGranted(Resource resource){
        log("access granted for resource "+ Tlv.toAscii(resource.getResourceIdBytes()).toLowerCase());
        log(resource.toString());
        AppUtil.log("TestActivity", resource.toString());
    }

    public void onResourceFound(Resource resource) {
        log("resource found: " + Tlv.toAscii(resource.getResourceIdBytes()).toLowerCase() + " [" + resource.getMacAddress() + "]");
        log(resource.toString());
        AppUtil.log("TestActivity", resource.toString());
    }

    public void onAccessDenied(Resource resource, int reason) {
        log("access denied for resource "+ Tlv.toAscii(resource.getResourceIdBytes()) + ", reason: " + reason);
        log(resource.toString());
        AppUtil.log("TestActivity", resource.toString());
    }

    /**
     * Sends the text to AppUtil.log without the timestamp, then appends it to the view with the
     * timestamp.
     */
    public void log(String text) {
        AppUtil.log("TestActivity", text);
        text = TIME_FORMAT.format(new Date())+" "+text;
        outputText.append("\n" + text);
        // getLayout is null until the view has been laid out, and the scroll calculation below
        // needs it. The text has already been appended either way.
        if (outputText.getLayout() == null) return;
        // Keep the newest line visible
        int offset = outputText.getLayout().getLineTop(outputText.getLineCount()) - outputText.getHeight();
        // getLineTop(getLineCount()) is the bottom of the last line. Example: text 1200 px tall in
        // an 800 px view gives an offset of 400, so the view scrolls down 400. Text 500 px tall
        // gives -300, so the view stays at the top.
        if (offset > 0) outputText.scrollTo(0, offset);
        else outputText.scrollTo(0, 0);
    }
}
