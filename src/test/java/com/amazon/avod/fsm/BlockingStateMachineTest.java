/*
 * Drives the blocking state machine through states that log each enter and exit into a shared
 * list, so the tests can check the order of calls. States are registered with setupState,
 * optionally under a parent, and each registration adds transitions by trigger. A trigger
 * registered on a parent applies from all of its children. The first test covers start, a refused
 * trigger, a move between siblings, a move registered on the parent and shutdown. The second shows
 * that an enter that throws does not stop later triggers.
 */
package com.amazon.avod.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Transitions of the engine's blocking state machine, with a parent state. */
public class BlockingStateMachineTest {
    enum S { PLAYBACK, PLAYING, PAUSED, IDLE }

    enum T { PAUSE, RESUME, STOP }

    /**
     * Shared by every Recording of the test instance; each test clears it before the step it
     * checks.
     */
    private final List<String> mLog = new ArrayList<>();

    /**
     * Appends "enter X" or "exit X" to the log on every call and ignores the trigger.
     */
    private class Recording extends StateBase<S, T> {
        final S mType;

        Recording(final StateMachine<S, T> machine, final S type) {
            super(machine);
            mType = type;
        }

        @Override
        public S getType() {
            return mType;
        }

        @Override
        public void enter(final Trigger<T> trigger) {
            mLog.add("enter " + mType);
        }

        @Override
        public void exit(final Trigger<T> trigger) {
            mLog.add("exit " + mType);
        }
    }

    @Test
    public void triggersMoveBetweenRegisteredStatesOnly() {
        final BlockingStateMachine<S, T> machine = new BlockingStateMachine<>("test");
        final Recording playback = new Recording(machine, S.PLAYBACK);
        final Recording playing = new Recording(machine, S.PLAYING);
        final Recording paused = new Recording(machine, S.PAUSED);
        final Recording idle = new Recording(machine, S.IDLE);
        machine.setupState(playback).registerTransition(T.STOP, idle);
        // PLAYING and PAUSED are children of PLAYBACK, so PLAYBACK is exited only when the machine
        // moves to a state outside it.
        machine.setupState(playing, playback).registerTransition(T.PAUSE, paused);
        machine.setupState(paused, playback).registerTransition(T.RESUME, playing);
        machine.setupState(idle);

        // Starting in a child enters its parent first, then the child.
        machine.start(playing);
        assertEquals(List.of("enter PLAYBACK", "enter PLAYING"), mLog);

        mLog.clear();
        // RESUME is registered only on PAUSED, so from PLAYING it returns false and logs nothing.
        assertFalse(playing.doTrigger(new SimpleTrigger<>(T.RESUME)));
        assertTrue(playing.doTrigger(new SimpleTrigger<>(T.PAUSE)));
        assertSame(paused, machine.getCurrentState());
        // Moving between siblings exits and enters only the children; PLAYBACK stays entered.
        assertEquals(List.of("exit PLAYING", "enter PAUSED"), mLog);

        // STOP is registered on the parent, so it applies from every child.
        mLog.clear();
        assertTrue(machine.doTrigger(new SimpleTrigger<>(T.STOP)));
        assertSame(idle, machine.getCurrentState());
        // Exits run child first, then parent, before IDLE is entered.
        assertEquals(List.of("exit PAUSED", "exit PLAYBACK", "enter IDLE"), mLog);

        machine.shutdown();
        // After shutdown, a trigger that moved the machine before is refused.
        assertFalse(machine.doTrigger(new SimpleTrigger<>(T.STOP)));
    }

    /** A state whose enter throws once does not leave the machine stuck: a later trigger still moves it. */
    @Test
    public void triggerAfterFailedEnterStillTransitions() {
        final BlockingStateMachine<S, T> machine = new BlockingStateMachine<>("test");
        // Throws on its first enter only; later enters succeed and, without calling super, log
        // nothing.
        final Recording playback = new Recording(machine, S.PLAYBACK) {
            private boolean mFailed;

            @Override
            public void enter(final Trigger<T> trigger) {
                if (!mFailed) {
                    mFailed = true;
                    throw new IllegalStateException("enter failed");
                }
            }
        };
        final Recording playing = new Recording(machine, S.PLAYING);
        final Recording idle = new Recording(machine, S.IDLE);
        // IDLE moves to PLAYING on RESUME; PLAYING sits under PLAYBACK, so that move enters
        // PLAYBACK first, and that enter throws.
        machine.setupState(idle).registerTransition(T.RESUME, playing);
        machine.setupState(playback).registerTransition(T.STOP, idle);
        machine.setupState(playing, playback);
        machine.start(idle);

        // The trigger still reports success, and the machine is left in PLAYBACK, the parent whose
        // enter threw, rather than in PLAYING.
        assertTrue(machine.doTrigger(new SimpleTrigger<>(T.RESUME)));
        assertSame(playback, machine.getCurrentState());

        // STOP, registered on PLAYBACK, still moves the machine to IDLE.
        assertTrue(machine.doTrigger(new SimpleTrigger<>(T.STOP)));
        assertSame(idle, machine.getCurrentState());
    }
}
