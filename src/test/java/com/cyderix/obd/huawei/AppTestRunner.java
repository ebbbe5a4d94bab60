package com.cyderix.obd.huawei;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with MotordataCore left as it is: in the classes that Robolectric instruments,
 * System.loadLibrary does nothing and native methods are emptied, so the core's own static block
 * could not load libMDHCore. Every test runs with this runner, so that all share one sandbox (a
 * native library can be loaded by one class loader only).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("com.cyderix.obd.huawei.MotordataCore")
                .build();
    }
}
