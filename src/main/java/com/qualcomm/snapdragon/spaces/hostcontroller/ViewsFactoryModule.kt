/*
 * Tells Hilt to supply HostControllerViewsFactory wherever an activity component injects
 * SpacesInputViewsFactory; Binds needs only the abstract declaration.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller

import com.qualcomm.qti.openxr.input.spaces.client.SpacesInputViewsFactory
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent

@Module
@InstallIn(ActivityComponent::class)
abstract class ViewsFactoryModule {
    @Binds
    abstract fun bindViewsFactory(factory: HostControllerViewsFactory): SpacesInputViewsFactory
}
