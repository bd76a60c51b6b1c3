/*
 * Arms the terminal's magnetic, chip and contactless readers from a four-digit check request and
 * turns the first reader event into one CKE result for the handler passed to check. Reader
 * callbacks, the chip-removal polling thread and the contactless timeout thread all end in
 * protect, which, under the shared lock, stops every search, delivers the result and swaps the
 * handler for the NOTHING proxy so later events are dropped. remove reuses the removal path but
 * rewraps its result as an RMC answer, and enableSecure makes swiped tracks carry secured PANs in
 * a different field layout.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSEventController
		implements Abortable {

	/** The Constant LOG. */
	private final static Logger LOG = LoggerFactory
			.getLogger("APOSEventController"); //$NON-NLS-1$

	/** The Constant TIMEOUT. */
	private static final int TIMEOUT = 120; // seconds

	static final int MAGNETIC_DATA_INVALID = 1;

	static final int CONTACLESS_MULTI_CARD = 4;

	/**
	 * Used only by remove, to show the removal prompt or the caller's text.
	 */
	private final PinpadCallbacks mCallbacks;

	/**
	 * Supplies the secured form of each PAN found in swiped tracks while secure is set.
	 */
	private final APOSPinpadController pin;

	/**
	 * Set by enableSecure and never cleared here; it widens track 2 from 37 to 40 and makes track
	 * 3 a FixedField instead of a SizedField.
	 */
	private boolean secure = false;

	/**
	 * Latest chip-removal poller; stop only raises its flag, so it ends after its current sleep.
	 */
	private ICCardRemovalThread removal;

	/**
	 * Contactless timeout thread; stop interrupts it so it exits without reporting.
	 */
	private Thread timeout;

	private UICCpuReader ic = DeviceHelper.me().getICReader();

	private URFReader rf = DeviceHelper.me().getRFReader();

	private UMagReader ms = DeviceHelper.me().getMagCardReader();

	/**
	 * Receiver of the next result; NOTHING means no request is waiting, which is what abort tests.
	 */
	private PinpadOutputHandler handler = PinpadOutputHandlerProtectorProxy.NOTHING;

	/**
	 * Shared by check, every listener callback, the removal thread and protect; being reentrant
	 * lets protect lock again when called from a callback that already holds it.
	 */
	private ReentrantLock lock = new ReentrantLock();

	APOSEventController(final APOSPinpadController pin,
			final PinpadCallbacks callbacks) {
		mCallbacks = callbacks;
		this.pin = pin;
	}

	/**
	 * Reads input as four one-digit flags in the order keys, swipes, inserts, passes; for example
	 * "0110" arms the stripe reader and waits for chip insertion. PP_OK means the searches
	 * started, and the event itself arrives later through handler.
	 */
	int check(final String input, final PinpadOutputHandler outputHandler) {

		try {
			lock.lock();
			// Returns before handler is replaced, so a request already waiting keeps its handler.
			if (input.isEmpty()) {
				LOG.error("No parameters for check"); //$NON-NLS-1$
				return Pinpad.PP_INVPARM;
			}

			handler = outputHandler;

			final DataNumber keys = DataNumber.N(1);
			final DataNumber swipes = DataNumber.N(1);
			final DataNumber inserts = DataNumber.N(1);
			final DataNumber passes = DataNumber.N(1);

			final Format check = new Format(new FormatField[] {
					FixedField.field(keys, '0'),
					FixedField.field(swipes, '0'),
					FixedField.field(inserts, '0'),
					FixedField.field('0', passes)});

			try {
				// Handler is already replaced here, so a parse failure leaves the new handler
				// installed while returning PP_INVPARM.
				check.feed(input);
			} catch (final Exception e) {
				LOG.error(
						"Invalid parameters ({}) for check, threw {}", input, e); //$NON-NLS-1$
				return Pinpad.PP_INVPARM;
			}

			// "1000" asks only for keys, which no reader here serves; in any other mix the keys
			// flag is ignored.
			if ((keys.getInt() == 1) && (swipes.getInt() == 0)
					&& (inserts.getInt() == 0) && (passes.getInt() == 0)) {
				LOG.error(
						"Tried to check for 'keys' only on APOS, therefore, PP_INVMODEL"); //$NON-NLS-1$
				return Pinpad.PP_INVMODEL;
			}

			if (swipes.getInt() == 1) {
				try {
					LOG.trace("MagStripe enabled"); //$NON-NLS-1$
					ms.setTrackType(1);
					ms.enableTrack(7);

					ms.retainControlChar(true);
					ms.setLRCCheckEnabled(false);
					ms.setTrackStatesChecked(false);

					// Waits TIMEOUT seconds; onTimeout starts the same search again, so the stripe
					// stays armed until another event or stop.
					ms.searchCard(TIMEOUT, msListener);
				} catch (final RemoteException e) {
					LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, //$NON-NLS-1$
							msListener,
							e);
					return Pinpad.PP_EXECERR;
				}
			}
			// 1 waits for insertion, 2 polls for removal, any other nonzero value arms nothing.
			if (inserts.getInt() != 0) {
				if (inserts.getInt() == 1) {
					try {
						LOG.trace("ICC enabled"); //$NON-NLS-1$
						ic.searchCard(icListener);
					} catch (final RemoteException e) {
						LOG.error("ic.searchCard({}): {}", icListener, e); //$NON-NLS-1$
						stop();
						handler = PinpadOutputHandlerProtectorProxy.NOTHING;
						return Pinpad.PP_EXECERR;
					}
				} else {
					if (inserts.getInt() == 2) {
						LOG.trace("ICC removal enabled"); //$NON-NLS-1$

						removal = new ICCardRemovalThread();
						removal.startEvent();
					}
				}
			}

			if (passes.getInt() == 1) {
				try {
					LOG.trace("RF enabled"); //$NON-NLS-1$
					// The contactless search takes no timeout, so this thread sleeps 120 × 1000 =
					// 120000 ms and then reports event 3 with result 0.
					timeout = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(TIMEOUT * 1000);
								timeout();
							} catch (final InterruptedException e) {
								LOG.debug("timeout interrupted ", e); //$NON-NLS-1$
							}
						}
					});
					timeout.start();

					rf.searchCard(rfListener);
				} catch (final RemoteException e) {
					LOG.error("rf.searchCard({}): {}", rfListener, e); //$NON-NLS-1$
					stop();
					handler = PinpadOutputHandlerProtectorProxy.NOTHING;
					return Pinpad.PP_EXECERR;
				}
			}

			return Pinpad.PP_OK;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Answers with RMC: PP_OK at once if no card is in, otherwise after the polling thread sees
	 * the card gone. Unlike check it does not take the lock.
	 */
	int remove(final String input, final PinpadOutputHandler outputHandler) {
		try {
			if (input == null) {
				mCallbacks.onShowMessage(PinpadCallbacks.REMOVE_CARD, null);
			} else {
				mCallbacks.onShowMessage(PinpadCallbacks.TEXT_S, input);
			}
			if (!ic.isCardIn()) {
				outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
			} else {
				// The removal event arrives as a CKE output through protect(); this wrapper
				// answers RMC with its result code instead.
				handler = new PinpadOutputHandler() {
					@Override
					public void onPinpadResult(final PinpadOutput output) {
						outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC,
								output.getResultCode()));
					}
				};
				ic.powerDown();
				removal = new ICCardRemovalThread();
				removal.startEvent();
			}
			return Pinpad.PP_OK;
		} catch (final RemoteException e) {
			LOG.error("remove\n", e); //$NON-NLS-1$
			outputHandler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_INTERR));
			return Pinpad.PP_EXECERR;
		}
	}

	void enableSecure() {
		secure = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alnolix.lar.bc.common.Abortable#abort()
	 */
	@Override
	public boolean abort() {
		// Read before stop, since a result is pending only while handler is not NOTHING.
		final boolean ret = handler != PinpadOutputHandlerProtectorProxy.NOTHING;
		stop();
		return ret;
	}

	/**
	 * Each reader is stopped in its own try so one failing call does not skip the rest; it runs
	 * before every result is delivered and on abort.
	 */
	private void stop() {
		try {
			ms.stopSearch();
		} catch (final RemoteException e) {
			LOG.error("stop:", e); //$NON-NLS-1$
		}

		try {
			ms.setTrackType(0);
		} catch (final RemoteException e) {
			LOG.error("ms.setTrackType(TrackType.BANK_CARD) ", e); //$NON-NLS-1$
		}

		try {
			ic.stopSearch();
		} catch (final RemoteException e) {
			LOG.error("stop:", e); //$NON-NLS-1$
		}

		try {
			rf.stopSearch();
			rf.halt();
		} catch (final RemoteException e) {
			LOG.error("stop:", e); //$NON-NLS-1$
		}

		if (timeout != null) {
			timeout.interrupt();
		}

		if (removal != null) {
			removal.stopSearch();
		}
	}

	private void swiped(final String trk1, final String trk2,
			final String trk3) {
		// Result layout is the event digit 1 followed by the three tracks.
		final DataNumber event = DataNumber.N(1).putInt(1);

		final DataAlphaNumeric track1 = DataAlphaNumeric.A(76);
		final DataAlphaNumeric track2 = DataAlphaNumeric.A(secure
				? 40
				: 37);
		final DataAlphaNumeric track3 = DataAlphaNumeric.A(104);

		// A track that fails to fit is logged and left as built, so the swipe is still reported.
		try {
			track1.putString(trk1);
		} catch (final Exception e) {
			LOG.error("track1.putString(trk1) threw ", e); //$NON-NLS-1$
		}
		try {
			track2.putString(trk2);
		} catch (final Exception e) {
			LOG.error("track2.putString(trk2) threw ", e); //$NON-NLS-1$
		}
		try {
			track3.putString(trk3);
		} catch (final Exception e) {
			LOG.error("track3.putString(trk3) threw ", e); //$NON-NLS-1$
		}

		final Format res = new Format(new FormatField[] {
				FixedField.field(event),
				SizedField.fieldWithSize(track1, ' '),
				SizedField.fieldWithSize(track2, ' '),
				secure
						? FixedField.field(track3, ' ')
						: SizedField.fieldWithSize(track3, ' ')});

		protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
	}

	/**
	 * Event 2 is chip presence, with result 0 for removed and 1 for inserted.
	 */
	private void removed() {
		final DataNumber event = DataNumber.N(1).putInt(2);
		final DataNumber result = DataNumber.N(1).putInt(0);

		final Format res = new Format(new FormatField[] {
				FixedField.field(event), FixedField.field(result)});

		protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
	}

	private void inserted() {
		final DataNumber event = DataNumber.N(1).putInt(2);
		final DataNumber result = DataNumber.N(1).putInt(1);

		final Format res = new Format(new FormatField[] {
				FixedField.field(event), FixedField.field(result)});

		protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
	}

	/**
	 * Event 3 is contactless, with result 0 for timeout and 1 for a card passed.
	 */
	private void timeout() {
		final DataNumber event = DataNumber.N(1).putInt(3);
		final DataNumber result = DataNumber.N(1).putInt(0);

		final Format res = new Format(new FormatField[] {
				FixedField.field(event), FixedField.field(result)});

		protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
	}

	private void passed() {
		final DataNumber event = DataNumber.N(1).putInt(3);
		final DataNumber result = DataNumber.N(1).putInt(1);

		final Format res = new Format(new FormatField[] {
				FixedField.field(event), FixedField.field(result)});

		protect(new PinpadOutput(PinpadOutput.CKE, res.toString(), Pinpad.PP_OK));
	}

	private void error() {
		error(Pinpad.PP_INTERR);
	}

	/**
	 * Carries only a result code and no data field.
	 */
	private void error(final int err) {
		protect(new PinpadOutput(PinpadOutput.CKE, err));
	}

	/**
	 * Makes every delivery one-shot: searches stop first, then the handler runs once and is
	 * replaced by NOTHING, so later events go nowhere.
	 */
	private void protect(final PinpadOutput result) {
		try {
			lock.lock();
			stop();
			handler.onPinpadResult(result);
			handler = PinpadOutputHandlerProtectorProxy.NOTHING;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Polls isCardIn every 100 ms; a card already out at the first check is reported at once, and
	 * stop takes effect only after a sleep.
	 */
	private class ICCardRemovalThread
			extends Thread {

		private boolean stop = false;

		@Override
		public void run() {
			try {
				while (true) {
					if (!ic.isCardIn()) {
						try {
							lock.lock();
							LOG.trace("removed"); //$NON-NLS-1$
							removed();
						} finally {
							lock.unlock();
						}
						return;
					} else {
						Thread.sleep(100);
						if (stop) {
							return;
						}
					}
				}
			} catch (final RemoteException e) {
				LOG.error("removal\n", e); //$NON-NLS-1$
				// Reported through error(), so the handler gets PP_INTERR.
				error();
			} catch (final InterruptedException e) {
				LOG.error("removal\n", e); //$NON-NLS-1$
				// Restores the interrupt flag; nothing is delivered to the handler.
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * A Thread can start only once, so check and remove each build a new instance.
		 */
		void startEvent() {
			stop = false;
			this.start();
		}

		void stopSearch() {
			stop = true;
		}
	}

	private OnSwipeListener.Stub msListener = new OnSwipeListener.Stub() {

		@Override
		public void onSuccess(final Bundle data) {
			try {
				lock.lock();
				LOG.trace("swiped"); //$NON-NLS-1$
				final String TRACK1 = "TRACK1"; //$NON-NLS-1$
				final String TRACK2 = "TRACK2"; //$NON-NLS-1$
				final String TRACK3 = "TRACK3"; //$NON-NLS-1$

				String track1 = data.getString(TRACK1);
				String track2 = data.getString(TRACK2);
				String track3 = data.getString(TRACK3);

				if (secure) {

					// extractPAN is given the track number, and each PAN it finds is replaced
					// within its track by pin.secure's result.
					String pan = StringUtils.extractPAN(track1, 1);
					if ((pan != null) && (track1 != null)) {
						final String securedPan = pin.secure(pan, true);
						track1 = track1.replace(pan, securedPan);
					}
					pan = StringUtils.extractPAN(track2, 2);
					if ((secure) && (pan != null) && (track2 != null)) {
						final String securedPan = pin.secure(pan, true);
						track2 = track2.replace(pan, securedPan);
					}
					pan = StringUtils.extractPAN(track3, 3);
					if ((pan != null) && (track3 != null)) {
						final String securedPan = pin.secure(pan, true);
						track3 = track3.replace(pan, securedPan);
					}
				}

				swiped(track1, track2, track3);
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onTimeout() {
			try {
				lock.lock();
				LOG.trace("timing out ms"); //$NON-NLS-1$
				try {
					// Rearms with the same listener rather than reporting a timeout.
					ms.searchCard(TIMEOUT, msListener);
				} catch (final RemoteException e) {
					LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, //$NON-NLS-1$
							msListener,
							e);
					error(Pinpad.PP_EXECERR);
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onError(final int errid) {
			try {
				lock.lock();
				LOG.error("msListener.onError({})", errid); //$NON-NLS-1$
				// Any reader error id is reported as PP_MCDATAERR.
				error(Pinpad.PP_MCDATAERR);
			} finally {
				lock.unlock();
			}
		}
	};

	private OnInsertListener.Stub icListener = new OnInsertListener.Stub() {

		@Override
		public void onCardInsert() {
			try {
				lock.lock();
				LOG.trace("inserted"); //$NON-NLS-1$
				inserted();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onFail(final int errid) {
			try {
				lock.lock();
				LOG.error("icListener.onFail({})", errid); //$NON-NLS-1$
				error();
			} finally {
				lock.unlock();
			}
		}
	};

	private OnPassListener.Stub rfListener = new OnPassListener.Stub() {

		@Override
		public void onCardPass(final int cardType) {
			try {
				lock.lock();
				LOG.trace("passed({})", cardType); //$NON-NLS-1$
				passed();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onFail(final int errid) {
			try {
				lock.lock();
				LOG.error("rfListener.onFail({})", errid); //$NON-NLS-1$
				// Error 164 maps to PP_CTLSSMULTIPLE; every other failure maps to PP_INTERR.
				if (errid == 164) {
					error(Pinpad.PP_CTLSSMULTIPLE);
				} else {
					error();
				}
			} finally {
				lock.unlock();
			}
		}
	};

}
