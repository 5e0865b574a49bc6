// Host adjustment: android-all carries old copies of a few org.apache.http classes that do not mix with the
// httpclient 4.5 the app is built with (a device's http stack is whole); this runner leaves org.apache.http
// to the app's class path. The replacement servers (package server) are outside the device: one copy serves
// every test, whatever sandbox it runs in.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("server.").build();
    }
}
