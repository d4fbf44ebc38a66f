/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessageReply;
import com.dallavo.opensignatureapi.jna.sopad.BioData;
import com.dallavo.opensignatureapi.jna.sopad.Sopadd2cLibrary;
import com.dallavo.opensignatureapi.signer.SoDefaultSigner;
import com.so.net.StandInPad;

import org.jopensignature.sign.ApplyDocumentRenderer;
import org.jopensignature.sign.BaseMessage;
import org.jopensignature.sign.DocumentRenderer;
import org.jopensignature.sign.Signer;
import org.jopensignature.sign.SigningDevice;

/** A pad, known by its serial, and what it has been sent. */
public class SoSigningDevice implements SigningDevice {

    private final String identifier;

    private volatile SoDeviceConfiguration configuration = new SoDeviceConfiguration();

    private volatile DocumentRenderer renderer;

    private volatile BioData bioData;

    private SoDefaultSigner signer;

    public SoSigningDevice(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public synchronized Signer getSigner() {
        if (signer == null) signer = new SoDefaultSigner(this);
        return signer;
    }

    public SoDeviceConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * A configuration replaces the last; a document renderer is kept and viewed, a null one ends
     * the viewing; bio data is asked for with a reply.
     */
    public void send(BaseMessage message) {
        if (message instanceof ConfigurationMessage) {
            configuration = ((ConfigurationMessage) message).getConfiguration();
        } else if (message instanceof ApplyDocumentRenderer) {
            DocumentRenderer applied = ((ApplyDocumentRenderer) message).getRenderer();
            if (applied != null) renderer = applied;
            Sopadd2cLibrary.INSTANCE.view(applied);
        } else if (message instanceof GetBioDataMessage) {
            ((GetBioDataMessage) message).reply(new GetBioDataMessageReply(bioData));
        }
    }

    public DocumentRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(DocumentRenderer renderer) {
        this.renderer = renderer;
    }

    /** The stand-in pad has no viewer apart from its renderer. */
    public void setDocumentViewer(Object viewer) {
    }

    public void setBioData(BioData bioData) {
        this.bioData = bioData;
    }

    public boolean isGeneration(int generation) {
        return Sopadd2cLibrary.INSTANCE.pad().map(p -> p.generation() == generation).orElse(false);
    }

    public SoDeviceCapabilities getCapabilities() {
        return new SoDeviceCapabilities(Sopadd2cLibrary.INSTANCE.pad().map(StandInPad::isColor).orElse(false));
    }
}
