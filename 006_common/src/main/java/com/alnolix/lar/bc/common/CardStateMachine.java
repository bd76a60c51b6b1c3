/*
 * Tracks one card read through a fixed transition table. Each public action checks whether the
 * current status lists the target status, switches if it does, and reports the old and new status
 * to a listener. The magnetic path runs NOT_INIT, START_GET_CARD, GOT_CARD, SUCCESS; chip and
 * contactless cards go from GOT_CARD through START_GO_ON_CHIP, WENT_ON_CHIP and optionally FINISH.
 * Card type and transaction type gate later moves. SUCCESS, ERROR and ABORT reset them and lead
 * only back to NOT_INIT through clear().
 */
package com.alnolix.lar.bc.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardStateMachine {

	public enum CardStatus {
		NOT_INIT, START_GET_CARD, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH, SUCCESS, ABORT, ERROR, EXPIRED
	}

	public enum CardType {
		MAG, CLESS, CHIP;
	}

	public enum TransType {
		OFFLINE, ONLINE
	}

	private CardStatus state;
	private int err;
	private CardType card;
	private TransType trans;
	private boolean waiting = false;

	public interface CardStateMachineListener {
		public static final CardStateMachineListener NOTHING = new CardStateMachineListener() {
			public void on(CardStatus from, CardStatus to) {
			}
		};

		public void on(CardStatus from, CardStatus to);
	}

	private CardStateMachineListener listener;

	/**
	 * Every CardStatus has an entry, so can() never looks up a missing key.
	 */
	private Map<CardStatus, List<CardStatus>> map = new HashMap<CardStatus, List<CardStatus>>();


	public CardStateMachine(CardStateMachineListener listener) {
		map.put(CardStatus.NOT_INIT, Arrays.asList(CardStatus.START_GET_CARD, CardStatus.NOT_INIT));
		map.put(CardStatus.START_GET_CARD, Arrays.asList(CardStatus.GOT_CARD, CardStatus.NOT_INIT, CardStatus.EXPIRED, CardStatus.ABORT, CardStatus.ERROR));
		map.put(CardStatus.EXPIRED, Arrays.asList(CardStatus.START_GET_CARD, CardStatus.ABORT));
		map.put(CardStatus.GOT_CARD, Arrays.asList(CardStatus.SUCCESS, CardStatus.ERROR, CardStatus.ABORT, CardStatus.NOT_INIT, CardStatus.START_GO_ON_CHIP));
		map.put(CardStatus.START_GO_ON_CHIP, Arrays.asList(CardStatus.WENT_ON_CHIP, CardStatus.NOT_INIT, CardStatus.ABORT, CardStatus.ERROR));
		map.put(CardStatus.WENT_ON_CHIP, Arrays.asList(CardStatus.SUCCESS, CardStatus.ERROR, CardStatus.NOT_INIT, CardStatus.FINISH));
		map.put(CardStatus.FINISH, Arrays.asList(CardStatus.SUCCESS, CardStatus.NOT_INIT, CardStatus.ERROR));
		map.put(CardStatus.SUCCESS, Collections.singletonList(CardStatus.NOT_INIT));
		map.put(CardStatus.ERROR, Collections.singletonList(CardStatus.NOT_INIT));
		map.put(CardStatus.ABORT, Collections.singletonList(CardStatus.NOT_INIT));
		this.trans = TransType.OFFLINE;
		this.card = CardType.MAG;
		this.state = CardStatus.NOT_INIT;
		// A null listener becomes the no-op instance, so to() can notify without a null check.
		this.listener = listener != null ? listener : CardStateMachineListener.NOTHING;
	}

	private boolean can(CardStatus n) {
		// For example, in GOT_CARD can(FINISH) is false because FINISH is not in that status's
		// list.
		return map.get(state).contains(n);
	}

	private boolean to(CardStatus n) {
		if(can(n)) {
			CardStatus old = state;
			state = n;
			listener.on(old, state);
			return true;
		}
		return false;
	}

	private void reset() {
		card = CardType.MAG;
		trans = TransType.OFFLINE;
		err = 0;
		waiting = false;
	}

	public void awaitOnline() {
		// The flag does not depend on the status and is cleared only by reset().
		waiting = true;
	}

	public boolean isWaitingOnline() {
		return waiting;
	}

	public CardStatus getState() {
		return state;
	}

	public CardType getCardType() {
		return card;
	}

	public TransType getTransType() {
		return trans;
	}

	public int getError() {
		return err;
	}

	public boolean clear() {
		return to(CardStatus.NOT_INIT);
	}

	public boolean canResume() {
		return state == CardStatus.EXPIRED;
	}

	public boolean resume() {
		// NOT_INIT also allows START_GET_CARD, so this check keeps resume() from starting a fresh
		// read.
		if(state == CardStatus.EXPIRED) {
			return to(CardStatus.START_GET_CARD);
		}
		return false;
	}

	public boolean expired() {
		return to(CardStatus.EXPIRED);
	}

	public boolean isGettingCard() {
		// True only in START_GET_CARD, the one status whose list contains GOT_CARD.
		return can(CardStatus.GOT_CARD);
	}

	public boolean startGetCard() {
		return to(CardStatus.START_GET_CARD);
	}

	public boolean gotCard(CardType card) {
		if(can(CardStatus.GOT_CARD)) {
			// The type is stored before the transition, so the listener already sees the new card
			// type.
			this.card = card;
			to(CardStatus.GOT_CARD);
			return true;
		}
		return false;
	}

	public boolean isOnline() {
		return trans == TransType.ONLINE;
	}

	public boolean canGoOnChip() {
		return card != CardType.MAG && can(CardStatus.START_GO_ON_CHIP);
	}

	public boolean isGoingChip() {
		return state == CardStatus.START_GO_ON_CHIP;
	}

	public boolean startGoOnChip() {
		// The short-circuit means a magnetic card never reaches to(), so the status stays put and
		// the listener is not called.
		return card != CardType.MAG && to(CardStatus.START_GO_ON_CHIP);
	}

	public boolean wentOnChip(TransType trans) {
		if(can(CardStatus.WENT_ON_CHIP)) {
			this.trans = trans;
			to(CardStatus.WENT_ON_CHIP);
			return true;
		}
		return false;
	}

	public boolean canFinish() {
		return can(CardStatus.FINISH);
	}

	public boolean finish() {
		return to(CardStatus.FINISH);
	}

	public boolean success() {
		// Three cases are accepted. A magnetic card just read, a non-magnetic card gone on chip
		// offline, or any card in FINISH. A chip card in WENT_ON_CHIP with ONLINE returns false
		// until finish() is called.
		if(((state == CardStatus.GOT_CARD && card == CardType.MAG) || (state == CardStatus.WENT_ON_CHIP && card != CardType.MAG && trans == TransType.OFFLINE) || (state == CardStatus.FINISH))
				&& to(CardStatus.SUCCESS)) {
			reset();
			return true;
		}
		return false;
	}

	public boolean error(int err) {
		if(can(CardStatus.ERROR)) {
			this.err = err;
			to(CardStatus.ERROR);
			reset();
			return true;
		}
		return false;
	}

	public boolean abort() {
		// A magnetic card already read cannot be aborted, even though the table allows GOT_CARD to
		// ABORT. It must end through success(), error() or clear().
		if(!(state == CardStatus.GOT_CARD && card == CardType.MAG) && to(CardStatus.ABORT)) {
			reset();
			return true;
		}
		return false;
	}
}
