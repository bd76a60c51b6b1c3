package com.alnolix.lar.bc;

import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for pinpad access. Concrete subclasses are found as Pinpad services and chosen by
 * build. The int methods return one of the PP_ codes below.
 */
public abstract class Pinpad {
    /**
     * Result codes are grouped by range: status 0x00-0x02, keys 0x04-0x08, call errors from 0x0A,
     * table errors from 0x14, communication from 0x1E, and pinpad, SAM, card and contactless
     * errors from 0x28 upward. The gaps between groups are unused.
     */
    public final static int PP_OK = 0x00;              // OK
    public final static int PP_PROCESSING = 0x01;              // In progress
    public final static int PP_NOTIFY = 0x02;       // Card is detected, request to read event
    // Function key
    public final static int PP_F1 = 0x04;              // F1
    public final static int PP_F2 = 0x05;              // F2
    public final static int PP_F3 = 0x06;              // F3
    public final static int PP_F4 = 0x07;              // F4
    public final static int PP_BACKSP = 0x08;       // Back space, can be used to cancel amount
    // error
    public final static int PP_INVCALL = 0x0A;              //Invalid call order
    public final static int PP_INVPARM = 0x0B;              //Invalid parameter(s)
    public final static int PP_TIMEOUT = 0x0C;              //Timeout expired
    public final static int PP_CANCEL = 0x0D;              //Request canceled
    public final static int PP_ALREADYOPEN = 0x0E; //Pinpad already open
    public final static int PP_NOTOPEN = 0x0F;              //Pinpad not open
    public final static int PP_EXECERR = 0x10;              //Undocumented error
    public final static int PP_INVMODEL = 0x11;              //Invalid model when enabling OMA
    public final static int PP_NOFUNC = 0x12;              //Unsupported function

    //error in table
    public final static int PP_TABEXP = 0x14;//table expired
    public final static int PP_TABERR = 0x15;//table error
    public final static int PP_NOAPPLIC = 0x16;              //no application to process

    // error in communication
    public final static int PP_PORTERR = 0x1E;        // Problem on the comm port (not locked, etc).
    public final static int PP_COMMERR = 0x1F;        // Communication problem
    public final static int PP_UNKNOWNSTAT = 0x20; //Unknown answer status from Pinpad
    public final static int PP_RSPERR = 0x21;              //Wrong Pinpad stat.
    public final static int PP_COMMTOUT = 0x22;       //Time out

    public final static int PP_INTERR = 0x28;              //Pinpad internal error
    public final static int PP_MCDATAERR = 0x29;        //Card: Bad Data in ATR
    public final static int PP_ERRPIN = 0x2A;              //Card: PIN error
    public final static int PP_NOCARD = 0x2B;              //Card: no present. timeout
    public final static int PP_PINBUSY = 0x2C;              //PIN entry already in progress

    // SAM error
    public final static int PP_SAMERR = 0x32; //Sam problem
    public final static int PP_NOSAM = 0x33;  //No SAM present
    public final static int PP_SAMINV = 0x34;     //Invalid SAM

    // Card error
    public final static int PP_DUMBCARD = 0x3C;                                                // Card: card is mute
    public final static int PP_ERRCARD = 0x3D;            // Card: transmission error
    public final static int PP_CARDINV = 0x3E;                                              // Card: No card inserted in open card, MSR, or RF reader
    public final static int PP_CARDBLOCKED = 0x3F;                                        // Card blocked
    public final static int PP_CARDNAUTH = 0x40;
    public final static int PP_CARDEXPIRED = 0x41;
    public final static int PP_CARDERRSTRUCT = 0x42;
    public final static int PP_CARDINVALIDAT = 0x43;
    public final static int PP_CARDPROBLEMS = 0x44;
    public final static int PP_CARDINVDATA = 0x45;
    public final static int PP_CARDAPPNAV = 0x46;
    public final static int PP_CARDAPPNAUT = 0x47;
    public final static int PP_NOBALANCE = 0x48;
    public final static int PP_LIMITEXC = 0x49;
    public final static int PPC_CARDNOTEFFECT = 0x4A;
    public final static int PPC_VCINVCURR = 0x4B;
    public final static int PPC_ERRFALBACK = 0x4C;
    public final static int PP_CTLSSMULTIPLE = 0x50;         // RF: Multiple contactless cards
    public final static int PP_ERRCTLSS = 0x51;                   // RF: Contactless cards errors
    public final static int PP_CTLSSINVALIDAT = 0x52;
    public final static int PP_CTLSSPROBLEMS = 0x53;
    public final static int PP_CTLSSAPPNAV = 0x54;
    public final static int PP_CTLSSAPPNAUT = 0x55;
    public final static int PP_CTLSSEXTCVM = 0x56;

    private final static Logger LOG = LoggerFactory.getLogger(Pinpad.class);
    /**
     * Every build call shares this loader. ServiceLoader keeps the providers it has created, so
     * repeated builds return the same instance, re-initialised with the new parameters. The loader
     * is not safe for concurrent iteration.
     */
    private static ServiceLoader<Pinpad> pinpadLoader = ServiceLoader.load(Pinpad.class);
    private Map<String, Object> mParams;
    private PinpadCallbacks mCallbacks = PinpadCallbacks.NOTHING;

    /**
     * Returns null when no provider accepts the parameters, or when one throws. An exception ends
     * the search, so providers after it are never tried. Rejected candidates keep holding these
     * parameters.
     */
    public static Pinpad build(Map<String, Object> params, PinpadCallbacks callbacks) {
        Pinpad pp = null;
        try {
            // first implementation that accepts the parameters wins
            for (Pinpad current : pinpadLoader) {
                // init must run before check, so that check can read getParameters and
                // getCallbacks.
                if (current.init(params, callbacks).check()) {
                    pp = current;
                    break;
                }
            }
        } catch (Exception ex) {
            LOG.error("build: ", ex);
        }
        return pp;
    }

    protected Pinpad init(Map<String, Object> params, PinpadCallbacks callbacks) {
        // The map is stored as given, and null is stored as is.
        mParams = params;
        // Null callbacks become the no-op set, so subclasses never need a null check.
        mCallbacks = (callbacks == null ? PinpadCallbacks.NOTHING : callbacks);
        return this;
    }

    protected Map<String, Object> getParameters() {
        return mParams;
    }

    protected PinpadCallbacks getCallbacks(){
        return mCallbacks;
    }

    /**
     * Returns true when this implementation can serve the parameters passed to init.
     */
    protected abstract boolean check();

    public abstract int open();

    public abstract void abort();

    public abstract PinpadOutput getInfo(final String cmd);

    public abstract int removeCard(String msg, PinpadOutputHandler handler);

    public abstract int resumeGetCard();

    public abstract int getCard(final String in, PinpadOutputHandler handler);

    public abstract int goOnChip(final String in, PinpadOutputHandler handler);

    public abstract int goOnChip(final String in, final String tags, final String tagsOpt, PinpadOutputHandler handler);

    public abstract PinpadOutput finishChip(final String in);

    public abstract PinpadOutput finishChip(final String in, final String file);

    public abstract int getPIN(final String in, PinpadOutputHandler handler);

    public abstract int display(final String in);

    public abstract int displayEx(final String in);

    public abstract int checkEvent(final String in, PinpadOutputHandler handler);

    public abstract PinpadOutput encryptBuffer(final String in);

    public abstract PinpadOutput getDUKPT(final String in);

    public abstract PinpadOutput getTimeStamp(final String in);

    public abstract int tableLoadInit(final String in);

    public abstract int tableLoadRec(final String in);

    public abstract int tableLoadEnd();

    public abstract PinpadOutput defineWKPAN(final String in);

    public abstract int close();
}
