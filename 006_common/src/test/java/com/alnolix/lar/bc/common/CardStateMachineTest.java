package com.alnolix.lar.bc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.common.CardStateMachine.CardStatus;
import com.alnolix.lar.bc.common.CardStateMachine.CardType;
import com.alnolix.lar.bc.common.CardStateMachine.TransType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CardStateMachineTest {

    private final List<String> moves = new ArrayList<>();
    private final CardStateMachine state = new CardStateMachine((from, to) -> moves.add(from + ">" + to));

    @Test
    public void chipCardRunsGetCardGoOnChipAndFinish() {
        assertFalse(state.startGoOnChip());
        assertTrue(state.startGetCard());
        assertTrue(state.gotCard(CardType.CHIP));
        assertTrue(state.canGoOnChip());
        assertTrue(state.startGoOnChip());
        assertTrue(state.wentOnChip(TransType.ONLINE));
        // an online result needs the host: no success before finish
        assertFalse(state.success());
        assertTrue(state.finish());
        assertTrue(state.success());
        assertEquals(CardType.MAG, state.getCardType());
        assertEquals("[NOT_INIT>START_GET_CARD, START_GET_CARD>GOT_CARD, GOT_CARD>START_GO_ON_CHIP, "
                + "START_GO_ON_CHIP>WENT_ON_CHIP, WENT_ON_CHIP>FINISH, FINISH>SUCCESS]", moves.toString());
    }

    @Test
    public void swipedCardEndsAtOnceAndCannotBeAborted() {
        state.startGetCard();
        state.gotCard(CardType.MAG);
        assertFalse(state.canGoOnChip());
        assertFalse(state.abort());
        assertTrue(state.success());
        assertFalse(state.error(40));
    }

    @Test
    public void expiredTablesWaitForResume() {
        state.startGetCard();
        assertTrue(state.expired());
        assertFalse(state.clear());
        assertTrue(state.canResume());
        assertTrue(state.resume());
        assertTrue(state.error(70));
        assertFalse(state.resume());
        assertTrue(state.clear());
    }
}
