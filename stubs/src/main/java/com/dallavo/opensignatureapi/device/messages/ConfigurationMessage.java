/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device.messages;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;

import org.jopensignature.sign.BaseMessage;

public class ConfigurationMessage extends BaseMessage {

    private final SoDeviceConfiguration configuration;

    public ConfigurationMessage(SoDeviceConfiguration configuration) {
        this.configuration = configuration;
    }

    public SoDeviceConfiguration getConfiguration() {
        return configuration;
    }
}
