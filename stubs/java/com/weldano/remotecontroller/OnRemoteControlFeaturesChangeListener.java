package com.weldano.remotecontroller;

import java.util.List;

/**
 * Stands in for the remote-control library's listener of what the playing app can be asked to do.
 */
public interface OnRemoteControlFeaturesChangeListener {

    /** The commands and reports that the player now supports. */
    void onFeaturesChanged(List<RemoteControlFeature> usesFeatures);
}
