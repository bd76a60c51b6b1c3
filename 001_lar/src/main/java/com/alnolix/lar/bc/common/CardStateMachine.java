/*
 * Tracks one card read through a fixed table of allowed status moves, from waiting for a card,
 * through optional chip steps, to a SUCCESS, ERROR or ABORT end that can only go back to NOT_INIT.
 * Each public step goes through to(), which checks the table for the current state, moves and then
 * notifies the listener. A refused move returns false and changes nothing. The card type from
 * gotCard() and the transaction type from wentOnChip() decide which success and abort paths are
 * open. success(), error() and abort() restore the default MAG and OFFLINE types when they
 * succeed.
 */
package com.alnolix.lar.bc.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State machine that verifies card interaction workflow.
 */
public class CardStateMachine {

    public interface CardStateMachineListener {
        /**
         * No-op listener put in place of a null constructor argument, so to() can call on() with
         * no null check.
         */
        CardStateMachineListener NOTHING = new CardStateMachineListener() {
            @Override
            public void on(CardStatus from, CardStatus to) {
            }
        };

        void on(CardStatus from, CardStatus to);
    }

    // @formatter:off
    public enum CardStatus { NOT_INIT, START_GET_CARD, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH,
        SUCCESS, ABORT, ERROR, EXPIRED }
    public enum CardType { MAG, CLESS, CHIP }
    public enum TransType { OFFLINE, ONLINE }
    // @formatter:on

    private Map<CardStatus, List<CardStatus>> map = new HashMap<>();

    /**
     * Always a key of the table, since every CardStatus has an entry, so can() never gets a null
     * list.
     */
    private CardStatus state;
    private CardType card;
    private TransType trans;
    private int err;

    private CardStateMachineListener listener;

    public CardStateMachine(CardStateMachineListener listener) {

        // NOT_INIT allows itself, so clear() succeeds when already cleared. From EXPIRED, clear()
        // returns false, because EXPIRED lists only START_GET_CARD and ABORT.
        map.put(CardStatus.NOT_INIT, Arrays.asList(CardStatus.START_GET_CARD, CardStatus.NOT_INIT));
        map.put(CardStatus.START_GET_CARD, Arrays.asList(CardStatus.GOT_CARD, CardStatus.NOT_INIT,
                CardStatus.EXPIRED, CardStatus.ABORT, CardStatus.ERROR));
        map.put(CardStatus.EXPIRED, Arrays.asList(CardStatus.START_GET_CARD, CardStatus.ABORT));
        // MAG: GOT_CARD -> SUCCESS || ERROR
        // CP_CHIP: GOT_CARD -> START_GO_ON_CHIP -> WENT_ON_CHIP -> FINISH || ERROR
        map.put(CardStatus.GOT_CARD, Arrays.asList(CardStatus.SUCCESS, CardStatus.ERROR, CardStatus.ABORT,
                CardStatus.NOT_INIT, CardStatus.START_GO_ON_CHIP));
        map.put(CardStatus.START_GO_ON_CHIP, Arrays.asList(CardStatus.WENT_ON_CHIP, CardStatus.NOT_INIT, CardStatus.ABORT, CardStatus.ERROR));
        map.put(CardStatus.WENT_ON_CHIP, Arrays.asList(CardStatus.SUCCESS, CardStatus.ERROR, CardStatus.NOT_INIT, CardStatus.FINISH));
        map.put(CardStatus.FINISH, Arrays.asList(CardStatus.SUCCESS, CardStatus.NOT_INIT, CardStatus.ERROR));
        map.put(CardStatus.SUCCESS, Collections.singletonList(CardStatus.NOT_INIT));
        map.put(CardStatus.ERROR, Collections.singletonList(CardStatus.NOT_INIT));
        map.put(CardStatus.ABORT, Collections.singletonList(CardStatus.NOT_INIT));

        this.trans = TransType.OFFLINE;
        this.card = CardType.MAG;
        this.state = CardStatus.NOT_INIT;
        this.listener = listener == null ? CardStateMachineListener.NOTHING : listener;
    }

    private boolean can(CardStatus n) {
        return map.get(state).contains(n);
    }

    /**
     * The state is updated before the listener runs, so getState() inside on() already returns the
     * new status.
     */
    private boolean to(CardStatus n) {
        if (can(n)) {
            CardStatus old = this.state;
            this.state = n;
            this.listener.on(old, state);
            return true;
        }
        return false;
    }

    private void reset() {
        card = CardType.MAG;
        trans = TransType.OFFLINE;
        err = 0;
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
        if (state == CardStatus.EXPIRED) {
            return to(CardStatus.START_GET_CARD);
        }
        return false;
    }

    public boolean expired() {
        return to(CardStatus.EXPIRED);
    }

    public boolean startGetCard() {
        return to(CardStatus.START_GET_CARD);
    }

    /**
     * The type is stored only when the move is allowed, and before to(), so the listener sees the
     * new card type.
     */
    public boolean gotCard(CardType card) {
        if (can(CardStatus.GOT_CARD)) {
            this.card = card;
            to(CardStatus.GOT_CARD);
            return true;
        }
        return false;
    }

    public boolean startGoOnChip() {
        // A MAG card is refused before the table is checked: a MAG card at GOT_CARD gets false and
        // the state stays put.
        return card != CardType.MAG && to(CardStatus.START_GO_ON_CHIP);
    }

    public boolean wentOnChip(TransType trans) {
        if (can(CardStatus.WENT_ON_CHIP)) {
            this.trans = trans;
            to(CardStatus.WENT_ON_CHIP);
            return true;
        }
        return false;
    }

    public boolean finish() {
        // CP_CHIP ONLINE: WENT_ON_CHIP -> FINISH
        return to(CardStatus.FINISH);
    }

    /**
     * The table allows SUCCESS from GOT_CARD and WENT_ON_CHIP for any card; this guard narrows
     * that. A chip card at GOT_CARD gets false, and an ONLINE chip read at WENT_ON_CHIP must call
     * finish() first.
     */
    public boolean success() {
        if (!(  (state == CardStatus.GOT_CARD && card == CardType.MAG) ||                // MSR: GOT_CARD Offline
                (state == CardStatus.WENT_ON_CHIP && card != CardType.MAG && trans == TransType.OFFLINE) ||    // CP_CHIP: WENT_ON_CHIP Offline
                (state == CardStatus.FINISH) ) ) {                                            // FINISH
            return false;
        }
        if (to(CardStatus.SUCCESS)) {
            reset();
            return true;
        }
        return false;
    }

    public boolean error(int err) {
        if (can(CardStatus.ERROR)) {
            this.err = err;
            to(CardStatus.ERROR);
            reset();
            return true;
        }
        return false;
    }

    public boolean abort() {
        // The table allows ABORT from GOT_CARD, but a MAG card there must end through success() or
        // error().
        if (state == CardStatus.GOT_CARD && card == CardType.MAG) {
            return false;
        }
        if (to(CardStatus.ABORT)) {
            reset();
            return true;
        }
        return false;
    }
}
