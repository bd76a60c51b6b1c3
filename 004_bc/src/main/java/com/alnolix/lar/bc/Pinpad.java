/*
 * Picks one pinpad driver for the caller and stores the caller's parameter map and callbacks in
 * it. build() either takes a ready instance from the parameter map or searches ServiceLoader
 * providers, passes the chosen object the map and callbacks through init(), and accepts it only if
 * check() returns true. The provider loader is static and shared by every build() call and can be
 * replaced during one. A class loader passed once therefore stays in use by later calls that pass
 * none, until a build() that finds nothing resets it. Subclasses read the stored map through
 * getProperties() and getPropertiesBoolean(). Every device operation is abstract and returns an
 * int status or a PinpadOutput, apart from abort() and check().
 */
package com.alnolix.lar.bc;

import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Pinpad {

  /**
   * Status codes fall into bands that start at multiples of ten, with gaps between the bands;
   * PP_LOCKED sits apart at 777.
   */
  public static final int PP_OK = 0;

  public static final int PP_PROCESSING = 1;

  public static final int PP_NOTIFY = 2;

  public static final int PP_F1 = 4;

  public static final int PP_F2 = 5;

  public static final int PP_F3 = 6;

  public static final int PP_F4 = 7;

  public static final int PP_BACKSP = 8;

  public static final int PP_INVCALL = 10;

  public static final int PP_INVPARM = 11;

  public static final int PP_TIMEOUT = 12;

  public static final int PP_CANCEL = 13;

  public static final int PP_ALREADYOPEN = 14;

  public static final int PP_NOTOPEN = 15;

  public static final int PP_EXECERR = 16;

  public static final int PP_INVMODEL = 17;

  public static final int PP_NOFUNC = 18;

  public static final int PP_TABEXP = 20;

  public static final int PP_TABERR = 21;

  public static final int PP_NOAPPLIC = 22;

  public static final int PP_PORTERR = 30;

  public static final int PP_COMMERR = 31;

  public static final int PP_UNKNOWNSTAT = 32;

  public static final int PP_RSPERR = 33;

  public static final int PP_COMMTOUT = 34;

  public static final int PP_INTERR = 40;

  public static final int PP_MCDATAERR = 41;

  public static final int PP_ERRPIN = 42;

  public static final int PP_NOCARD = 43;

  public static final int PP_PINBUSY = 44;

  public static final int PP_SAMERR = 50;

  public static final int PP_NOSAM = 51;

  public static final int PP_SAMINV = 52;

  public static final int PP_DUMBCARD = 60;

  public static final int PP_ERRCARD = 61;

  public static final int PP_CARDINV = 62;

  public static final int PP_CARDBLOCKED = 63;

  public static final int PP_CARDNAUTH = 64;

  public static final int PP_CARDEXPIRED = 65;

  public static final int PP_CARDERRSTRUCT = 66;

  public static final int PP_CARDINVALIDAT = 67;

  public static final int PP_CARDPROBLEMS = 68;

  public static final int PP_CARDINVDATA = 69;

  public static final int PP_CARDAPPNAV = 70;

  public static final int PP_CARDAPPNAUT = 71;

  public static final int PP_NOBALANCE = 72;

  public static final int PP_LIMITEXC = 73;

  public static final int PP_CARDNOTEFFECT = 74;

  public static final int PP_VCINVCURR = 75;

  public static final int PP_ERRFALBACK = 76;

  public static final int PP_CTLSSMULTIPLE = 80;

  public static final int PP_ERRCTLSS = 81;

  public static final int PP_CTLSSINVALIDAT = 82;

  public static final int PP_CTLSSPROBLEMS = 83;

  public static final int PP_CTLSSAPPNAV = 84;

  public static final int PP_CTLSSAPPNAUT = 85;

  public static final int PP_CTLSSEXTCVM = 86;

  public static final int PP_CTLSFALLBACK = 87;

  public static final int PP_LOCKED = 777;

  /**
   * Key names for the map given to build(); this class itself reads only PARAM_CLASSLOADER and
   * PARAM_IMPLEMENTATION.
   */
  public static final String PARAM_CONTEXT = "context";

  public static final String PARAM_DEVICE_TYPE = "device-type";

  public static final String PARAM_CLASSLOADER = "class-loader";

  public static final int TYPE_AUTO = 0;

  public static final int TYPE_APOS = 1;

  public static final int TYPE_MPOS = 2;

  public static final String PARAM_KAP = "kap";

  public static final String PARAM_REGION = "region";

  public static final String PARAM_PIN_EXTRA_CONFIG = "pin-extra-config";

  public static final String PARAM_KEYMAP = "keymap";

  public static final String PARAM_BYPASS_ALLOWED = "bypass-allowed";

  public static final String PARAM_CLSS_MS_DISABLED = "clss-ms-disabled";

  /**
   * If this key maps to a Pinpad instance, build() tries that instance before any provider search;
   * any other value, or no value, goes straight to the search.
   */
  public static final String PARAM_IMPLEMENTATION = "pin-impl";

  private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

  /**
   * Starts on the default class loader; build() replaces it when a class loader is passed, and
   * again when even the fallback search finds nothing.
   */
  private static ServiceLoader<Pinpad> pinpadLoader = ServiceLoader.load(Pinpad.class);

  private PinpadCallbacks mCallbacks = null;

  /**
   * Holds the caller's map itself, not a copy, so writes made by setProperties() show up in the
   * map passed to build().
   */
  private Map<String, Object> mProps;

  /**
   * Returns null when no candidate passes check(). For example, if an explicit instance fails
   * check(), it is dropped and the next search uses the default-loader providers, not the custom
   * loader's.
   */
  public static Pinpad build(final Map<String, Object> params, final PinpadCallbacks callbacks) {
    LOG.info("Pinpad.build(params = [{}], callbacks = [{}])", params, callbacks);
    LOG.info("Pinpad.build: ppLoader = [{}]", pinpadLoader);
    // The value is cast directly, so a non-ClassLoader value here throws ClassCastException; a
    // missing key leaves the current shared loader unchanged.
    final ClassLoader classLoader = (ClassLoader) params.get(PARAM_CLASSLOADER);
    if (classLoader != null) {
      // The replacement is static, so later build() calls keep searching this class loader.
      pinpadLoader = ServiceLoader.load(Pinpad.class, classLoader);
      LOG.info("Pinpad.build: received ppLoader = [{}]", pinpadLoader);
    }
    Pinpad pp = null;
    final Object implementation = params.get(PARAM_IMPLEMENTATION);
    if (implementation instanceof Pinpad) {
      pp = (Pinpad) implementation;
      // The object returned by init() is kept, so an override of init() may hand back a different
      // instance.
      pp = pp.init(params, callbacks);
      LOG.info("Pinpad.build: PARAM_IMPLEMENTATION = {}", pp);
      if (pp.check()) {
        LOG.info("Pinpad.build: pinpad = {}, check OK", pp);
      } else {
        LOG.info("Pinpad.build: pinpad = {}, check FAILED", pp);
        pp = null;
      }
    } else {
      LOG.info("Pinpad.build: PARAM_IMPLEMENTATION is null");
      pp = Pinpad.getPinpadImplementation(pinpadLoader, params, callbacks);
    }
    if (pp == null) {
      // ServiceLoader.load(Class) uses the thread's context class loader, so this can find
      // providers that the custom loader did not see.
      final ServiceLoader<Pinpad> auxPinpadLoader = ServiceLoader.load(Pinpad.class);
      pp = Pinpad.getPinpadImplementation(auxPinpadLoader, params, callbacks);
      // The shared loader is switched only when the fallback also fails; a fallback that succeeds
      // leaves a custom loader in place for later calls.
      if (pp == null) {
        pinpadLoader = auxPinpadLoader;
      }
    }
    if (pp != null) {
      LOG.info("Pinpad.build: found {}", pp);
    } else {
      LOG.info("Pinpad.build: no Pinpad implemantation found");
    }
    return pp;
  }

  /**
   * Returns the first provider whose check() is true, or null. Providers are created lazily while
   * iterating, so those after the winner are never instantiated. Each rejected candidate has still
   * had init() called with the params and callbacks. An Exception thrown while iterating, in
   * init() or in check() ends the whole search with null, even if later providers exist.
   */
  private static Pinpad getPinpadImplementation(final ServiceLoader<Pinpad> loader,
      final Map<String, Object> params, final PinpadCallbacks callbacks) {
    LOG.info("Pinpad.getPinpadImplementation(params = [{}], callbacks = [{}], loader = [{}])",
        params, callbacks, loader);
    Pinpad pp = null;
    try {
      // Clears the loader's cached providers, so each search creates fresh instances instead of
      // reusing ones built by an earlier call.
      loader.reload();
      for (final Pinpad candidate : loader) {
        LOG.info("Pinpad.getPinpadImplementation: candidate = {}", candidate);
        pp = candidate.init(params, callbacks);
        LOG.info("Pinpad.getPinpadImplementation: candidate = {}, pp = {}", candidate, pp);
        if (pp.check()) {
          LOG.info("Pinpad.getPinpadImplementation: candidate = {}, check OK", candidate);
          break;
        } else {
          LOG.info("Pinpad.getPinpadImplementation: candidate = {}, check FAILED", candidate);
          pp = null;
        }
      }
    } catch (final Exception e) {
      LOG.error("Pinpad.getPinpadImplementation: ", e);
      pp = null;
    }
    LOG.info("Pinpad.getPinpadImplementation: found {}", pp);
    return pp;
  }

  /**
   * Keeps references to both arguments and returns this; build() uses the returned value as the
   * pinpad.
   */
  protected Pinpad init(final Map<String, Object> params, final PinpadCallbacks callbacks) {
    mProps = params;
    mCallbacks = callbacks;
    return this;
  }

  protected Map<String, Object> getProperties() {
    return mProps;
  }

  protected PinpadCallbacks getCallbacks() {
    return mCallbacks;
  }

  public abstract int open();

  public abstract void abort();

  public abstract PinpadOutput getInfo(String cmd);

  public abstract int removeCard(String cmd, PinpadOutputHandler handler);

  public abstract int resumeGetCard();

  public abstract int getCard(String cmd, PinpadOutputHandler handler);

  public abstract int goOnChip(String cmd, PinpadOutputHandler handler);

  public abstract int goOnChip(String cmd, String arg1, String arg2, PinpadOutputHandler handler);

  public abstract PinpadOutput finishChip(String cmd);

  public abstract PinpadOutput finishChip(String cmd, String scripts);

  public abstract int getPIN(String cmd, PinpadOutputHandler handler);

  public abstract int display(String message);

  public abstract int displayEx(String message);

  public abstract int checkEvent(String cmd, PinpadOutputHandler handler);

  public abstract PinpadOutput encryptBuffer(String cmd);

  public abstract PinpadOutput getDUKPT(String cmd);

  public abstract PinpadOutput getTimeStamp(String cmd);

  public abstract int tableLoadInit(String command);

  public abstract int tableLoadRec(String command);

  public abstract int tableLoadEnd();

  public abstract PinpadOutput defineWKPAN(String cmd);

  public abstract int genericCmd(String cmd, PinpadOutputHandler handler);

  public abstract int chipDirect(String cmd, PinpadOutputHandler handler);

  public abstract int getKey(PinpadOutputHandler handler);

  public abstract int changeParameter(String param);

  public abstract int close();

  public abstract int close(String cmd);

  public abstract int ownerLock1(String id);

  public abstract int ownerLock2(PinpadOutputHandler handler);

  public abstract int ownerLock3(String id);

  // Tells build() whether this implementation can be used
  public abstract boolean check();

  /**
   * Writes into the map shared with the caller and always returns 0, the same value as PP_OK.
   */
  public int setProperties(final String param, final Object value) {
    mProps.put(param, value);
    return 0;
  }

  /**
   * Returns the default when the key is missing or its value is not a Boolean. For example,
   * "bypass-allowed" mapped to the String "true" throws ClassCastException, which is caught, so
   * defaultValue is returned.
   */
  public boolean getPropertiesBoolean(final String param, final boolean defaultValue) {
    try {
      if (!mProps.containsKey(param)) {
        return defaultValue;
      }
      // The cast to primitive boolean unboxes the stored Boolean.
      return (boolean) mProps.get(param);
    } catch (final ClassCastException ex) {
      LOG.error("Accessing parameter '" + param + "'", ex);
      return defaultValue;
    }
  }

}
