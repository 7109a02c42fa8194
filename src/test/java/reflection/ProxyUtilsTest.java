/*
 * Tests ProxyUtils. createProxy builds an interface proxy whose calls go through the handler that
 * toInvocationHandler makes around a delegate. The delegate's own exception reaches the caller
 * unwrapped, a null delegate yields no proxy, and a ":dev" feature counts only on non-user builds.
 */
package reflection;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {
    @Test
    public void proxyForwardsToTheTargetAndRethrowsItsException() throws Exception {
        Callable<?> answering = ProxyUtils.createProxy(Callable.class,
                ProxyUtils.toInvocationHandler((Callable<String>) () -> "answer"));
        assertEquals("answer", answering.call());

        IOException failure = new IOException("target");
        Callable<?> throwing = ProxyUtils.createProxy(Callable.class,
                ProxyUtils.toInvocationHandler((Callable<String>) () -> { throw failure; }));
        // assertSame proves that the exact thrown instance arrives, not a wrapper.
        assertSame(failure, assertThrows(IOException.class, throwing::call));
    }

    @Test
    public void nullDelegateGivesNoProxy() {
        assertNull(ProxyUtils.createProxy(Callable.class, ProxyUtils.toInvocationHandler(null)));
    }

    @Test
    public void devFeatureCountsOnlyOnDebugBuilds() {
        // A plain "on" counts on any build type, while "beta:dev" needs "userdebug".
        List<String> features = Arrays.asList("on", "beta:dev");
        ShadowBuild.setType("user");
        assertTrue(ProxyUtils.isFeatureEnabled(features, "on"));
        assertFalse(ProxyUtils.isFeatureEnabled(features, "beta"));
        ShadowBuild.setType("userdebug");
        assertTrue(ProxyUtils.isFeatureEnabled(features, "beta"));
    }
}
