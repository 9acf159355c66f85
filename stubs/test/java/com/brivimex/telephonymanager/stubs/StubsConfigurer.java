/*
 * Part of the stand-ins (stubs/): the sandbox loads the stand-in ITelephony, which has endCall(),
 * instead of android-all's, and shares one CarrierServer across sandboxes.
 */
package com.brivimex.telephonymanager.stubs;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class StubsConfigurer extends AndroidConfigurer {

    public StubsConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquireClass("com.android.internal.telephony.ITelephony");
        builder.doNotAcquireClass(CarrierServer.class);
    }
}
