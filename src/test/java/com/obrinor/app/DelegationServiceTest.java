/*
 * Checks DelegationService's Trusted Web Activity binder. Only a caller whose UID maps to the
 * package in the stored Token may use it, and that caller can query and post a notification and
 * then cancel it. SigningPackageManager supplies the signature check that Token verification
 * needs, computing it from the installed package's signing info. The token is stored through one
 * service instance and read by freshly bound ones, so it must be shared through the service's
 * persistent store.
 */
package com.obrinor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DelegationServiceTest.SigningPackageManager.class)
public class DelegationServiceTest {
    /** Plays the system's signature check, which Robolectric's package manager lacks. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SigningPackageManager extends ShadowApplicationPackageManager {
        /**
         * The type argument is ignored: the given certificate is always compared with the SHA-256
         * digest of the package's first APK signer. getPackageInfo throws for a package that isn't
         * installed.
         */
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
                throws Exception {
            Signature signer = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners()[0];
            return Arrays.equals(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()), certificate);
        }
    }

    /**
     * This is the prefix of every bundle key in the trusted service protocol.
     */
    private static final String KEY = "android.support.customtabs.trusted.";

    /**
     * Each call creates and binds a new service instance. The binder lives in this process, so
     * calls reach the service directly and see the calling UID set through ShadowBinder.
     */
    private static ITrustedWebActivityService bind() {
        DelegationService service = Robolectric.buildService(DelegationService.class).create().get();
        return ITrustedWebActivityService.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void onlyTheStoredBrowserMayPostNotifications() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.browser";
        browser.signingInfo = new SigningInfo();
        // This signer's bytes are what Token.create records and what the shadow later hashes
        // again.
        shadowOf(browser.signingInfo).setSignatures(new Signature[]{new Signature("0a0b")});
        shadowOf(packageManager).installPackage(browser);
        shadowOf(packageManager).setPackagesForUid(10001, "org.browser");
        // UID 10002 maps to a package that is never installed and doesn't match the token.
        shadowOf(packageManager).setPackagesForUid(10002, "org.other");
        // Stored through one service instance, read by the ones bound below.
        Robolectric.buildService(DelegationService.class).create().get().getTokenStore()
                .store(Token.create("org.browser", packageManager));
        Bundle channel = new Bundle();
        channel.putString(KEY + "CHANNEL_NAME", "news");

        ShadowBinder.setCallingUid(10002);
        // The other UID is refused with SecurityException on its first call.
        assertThrows(SecurityException.class, () -> bind().areNotificationsEnabled(channel));

        ShadowBinder.setCallingUid(10001);
        ITrustedWebActivityService service = bind();
        assertTrue(service.areNotificationsEnabled(channel).getBoolean(KEY + "NOTIFICATION_SUCCESS"));
        Bundle notify = new Bundle(channel);
        notify.putString(KEY + "PLATFORM_TAG", "tag");
        notify.putInt(KEY + "PLATFORM_ID", 7);
        // The notification uses the "news" channel that CHANNEL_NAME names.
        notify.putParcelable(KEY + "NOTIFICATION",
                new Notification.Builder(RuntimeEnvironment.getApplication(), "news").build());
        assertTrue(service.notifyNotificationWithChannel(notify).getBoolean(KEY + "NOTIFICATION_SUCCESS"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The cancel reuses the tag and id from the post bundle, which removes that one
        // notification.
        service.cancelNotification(notify);
        assertEquals(0, shadowOf(notifications).size());
    }
}
