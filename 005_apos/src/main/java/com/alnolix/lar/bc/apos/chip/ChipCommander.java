/*
 * Gives callers one interface for talking to the contact reader, the contactless reader or a
 * numbered SAM slot. Each is reached through a static factory that returns a shared instance for
 * that reader. Subclasses drive the reader and record its last return code in status. build turns
 * a raw APDU response into the response data followed by the two status bytes.
 */
package com.alnolix.lar.bc.apos.chip;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.data.ApduResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChipCommander {
    private static final Logger LOG = LoggerFactory.getLogger("ChipCommander");

    public static ChipCommander getICC() {
        return ICCCommander.getInstance();
    }

    public static ChipCommander getRF() {
        return RFCommander.getInstance();
    }

    /**
     * Slots are numbered from 1, so target 1 maps to index 0 of the SAM table.
     */
    public static ChipCommander getSAM(int target) {
        return SAMCommander.getInstance(target - 1);
    }

    int status = 0;

    public int getStatus() {
        return status;
    }
    public abstract byte[] powerOn();
    public abstract void powerOff();
    public abstract byte[] command(byte[] command);
    public abstract void stop();

    protected byte[] build(ApduResponse response) {
        byte[] output;
        if (response == null) {
            return null;
        }
        status = response.getAPDURet();
        LOG.trace("build#response.getAPDURet() = {}", Integer.toHexString(status));
        if (response.getData() == null) {
            output = new byte[]{(byte) response.getSW1(), (byte) response.getSW2()};
        }
        else {
            output = BytesUtil.merge(response.getData(),
                    new byte[]{(byte) response.getSW1(), (byte) response.getSW2()});
        }
        return output;
    }
}
