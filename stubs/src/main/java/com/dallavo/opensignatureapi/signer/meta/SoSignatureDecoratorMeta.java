/*
 * Stand-in for the pad maker's Windows signature SDK, which no registry serves: only the members
 * that the older backend (001_com) uses, on the stand-in pad of com.so.net.StandInPad.
 */
package com.dallavo.opensignatureapi.signer.meta;

import com.dallavo.opensignatureapi.signer.decorator.SignatureDecorator;

import org.jopensignature.sign.MetaInfoField;

/** Asks for the signature area to be decorated; the stand-in pad draws no page under it. */
public class SoSignatureDecoratorMeta implements MetaInfoField {

    public SoSignatureDecoratorMeta(SignatureDecorator decorator) {
    }
}
