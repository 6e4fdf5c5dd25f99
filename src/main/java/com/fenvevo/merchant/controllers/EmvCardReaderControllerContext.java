/*
 * Runs an EMV card-reader transaction as a state machine for an owning controller. Each public
 * event method records the event name, hands the call to the current state object, then clears the
 * name. The states are shared singletons in TransactionFSM, and each one overrides only the events
 * it accepts. An accepted event runs the current state's exit, installs the target state, then
 * runs the new state's entry. Any event a state does not override falls through to Default and
 * throws TransitionUndefinedException, naming the state and the event. UnPlug is accepted in every
 * state and always leads to ReaderUnplugged.
 */
package com.fenvevo.merchant.controllers;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * The inherited fields mState and mTransition hold the current state and the name of the event
 * being dispatched; getState and Default read them.
 */
public class EmvCardReaderControllerContext extends FSMContext {
    //
    //
    // ------------------------------------------------------
    // Member variables.
    //
    // ------------------------------------------------------

    private static final long serialVersionUID = 1L;

    /**
     * The owner this FSM context calls into.
     */
    private transient EmvCardReaderController mOwner;

    //
    //
    // ------------------------------------------------------
    // Constructors
    //
    // ------------------------------------------------------

    /**
     * Create a new FSMContext instance.
     *
     * @param owner The owner this FSM talks to.
     */
    public EmvCardReaderControllerContext(EmvCardReaderController owner) {
        // Without an explicit start state, a new context assumes the reader is already connected.
        // The first UnPlug then moves it to ReaderUnplugged, and a PlugIn at this point is ignored
        // rather than rejected.
        this(owner, TransactionFSM.READER_PLUGGED_IN);
    }

    /**
     * Create a new FSMContext instance
     * with the specified starting state.
     *
     * @param owner        The owner this FSM talks to.
     * @param initialState The starting state for the FSM.
     */
    public EmvCardReaderControllerContext(EmvCardReaderController owner, EmvCardReaderControllerState initialState) {
        // The superclass stores the start state but does not run its entry hook; that only happens
        // when enterStartState is called.
        super(initialState);
        // Unlike setOwner, this does no null check, so a null owner passed in is stored as is.
        mOwner = owner;
    }

    //
    //
    // ------------------------------------------------------
    // Transitions, getters and setters
    //
    // ------------------------------------------------------

    @Override
    public void enterStartState() {
        (getState()).entry(this);

        // No exit hook runs because there is no previous state; calling this again runs the entry
        // of whatever state is current at that time.
        return;
    }

    /**
     * Every event method follows these same three steps. Recording the name first lets Default
     * build its exception message from getTransition, and clearing it afterwards keeps the name
     * out of later messages. Cancel moves ReaderUnplugged, ReaderPluggedIn, WaitForUserInput,
     * WaitForCardInsertion and WaitForReaderResponse to PrepareServerRequest, and moves
     * PrepareServerRequest to ExitEmv. It throws in InProtectedMode, WaitForServerResponse and
     * ExitEmv.
     */
    public void Cancel() {
        mTransition = "Cancel";
        (getState()).Cancel(this);
        // If the state's handler throws, as Default does, this line is skipped and mTransition
        // keeps the event name.
        mTransition = "";
        return;
    }

    /**
     * Done is accepted only in WaitForUserInput, which moves to ExitEmv; in every other state it
     * throws TransitionUndefinedException.
     */
    public void Done() {
        mTransition = "Done";
        (getState()).Done(this);
        mTransition = "";
        return;
    }

    /**
     * EnterProtectedMode leads to InProtectedMode from ReaderPluggedIn and from
     * WaitForReaderResponse; the other seven states throw.
     */
    public void EnterProtectedMode() {
        mTransition = "EnterProtectedMode";
        (getState()).EnterProtectedMode(this);
        mTransition = "";
        return;
    }

    /**
     * HandleError leads to ExitEmv from ReaderPluggedIn, InProtectedMode and
     * WaitForServerResponse; the other six states throw.
     */
    public void HandleError() {
        mTransition = "HandleError";
        (getState()).HandleError(this);
        mTransition = "";
        return;
    }

    /**
     * HandleStop leads to ExitEmv from InProtectedMode, WaitForServerResponse,
     * WaitForCardInsertion and WaitForReaderResponse. ReaderUnplugged and ExitEmv re-enter
     * themselves, and ReaderPluggedIn, PrepareServerRequest and WaitForUserInput throw.
     */
    public void HandleStop() {
        mTransition = "HandleStop";
        (getState()).HandleStop(this);
        mTransition = "";
        return;
    }

    /**
     * PlugIn moves ReaderUnplugged to ReaderPluggedIn. It is ignored in ReaderPluggedIn itself,
     * where no exit or entry runs, and the other seven states throw.
     */
    public void PlugIn() {
        mTransition = "PlugIn";
        (getState()).PlugIn(this);
        mTransition = "";
        return;
    }

    /**
     * SendRequestToServer is accepted only in PrepareServerRequest, which moves to
     * WaitForServerResponse.
     */
    public void SendRequestToServer() {
        mTransition = "SendRequestToServer";
        (getState()).SendRequestToServer(this);
        mTransition = "";
        return;
    }

    /**
     * SendResponseToReader leads to WaitForReaderResponse from ReaderPluggedIn, InProtectedMode,
     * WaitForServerResponse and WaitForUserInput; the other five states, WaitForReaderResponse
     * among them, throw.
     */
    public void SendResponseToReader() {
        mTransition = "SendResponseToReader";
        (getState()).SendResponseToReader(this);
        mTransition = "";
        return;
    }

    /**
     * SendResponseToServer returns WaitForUserInput, WaitForCardInsertion and
     * WaitForReaderResponse to PrepareServerRequest; the other six states throw.
     */
    public void SendResponseToServer() {
        mTransition = "SendResponseToServer";
        (getState()).SendResponseToServer(this);
        mTransition = "";
        return;
    }

    /**
     * ShowCheckoutScreen leads to WaitForUserInput, and only from InProtectedMode and
     * WaitForServerResponse.
     */
    public void ShowCheckoutScreen() {
        mTransition = "ShowCheckoutScreen";
        (getState()).ShowCheckoutScreen(this);
        mTransition = "";
        return;
    }

    /**
     * This is accepted only in WaitForServerResponse. Within this state machine it reaches the
     * same target, WaitForReaderResponse, as SendResponseToReader does from that state.
     */
    public void ShowStaticScreenAndSendResponseToReader() {
        mTransition = "ShowStaticScreenAndSendResponseToReader";
        (getState()).ShowStaticScreenAndSendResponseToReader(this);
        mTransition = "";
        return;
    }

    /**
     * StartEmvFlow is accepted only in InProtectedMode, which moves to PrepareServerRequest.
     */
    public void StartEmvFlow() {
        mTransition = "StartEmvFlow";
        (getState()).StartEmvFlow(this);
        mTransition = "";
        return;
    }

    /**
     * StartPollingCard moves WaitForServerResponse to WaitForCardInsertion and re-enters
     * WaitForCardInsertion, running its exit and entry again; the other seven states throw.
     */
    public void StartPollingCard() {
        mTransition = "StartPollingCard";
        (getState()).StartPollingCard(this);
        mTransition = "";
        return;
    }

    /**
     * UnPlug is handled by all nine states and always ends in ReaderUnplugged; it is the one event
     * no state rejects.
     */
    public void UnPlug() {
        mTransition = "UnPlug";
        (getState()).UnPlug(this);
        mTransition = "";
        return;
    }

    public EmvCardReaderControllerState getState() {
        // Throwing here means that dispatching with no state set fails with
        // StateUndefinedException rather than a NullPointerException.
        if (mState == null) {
            throw (new StateUndefinedException());
        }

        // The cast relies on every state installed in this file being an
        // EmvCardReaderControllerState.
        return ((EmvCardReaderControllerState) mState);
    }

    /**
     * Because mOwner is transient, this returns null for a context restored by Java serialization
     * until setOwner is called.
     */
    protected EmvCardReaderController getOwner() {
        return mOwner;
    }

    public void setOwner(EmvCardReaderController owner) {
        // A null owner is rejected and the previous owner is kept.
        if (owner == null) {
            throw (new NullPointerException("null owner"));
        } else {
            mOwner = owner;
        }

        return;
    }



    //
    //
    // ------------------------------------------------------
    // Inner state classes.
    //
    // ------------------------------------------------------

    //
    //
    // ------------------------------------------------------
    // Top-most state for state map.
    //
    // The other states will derive from this state.
    //
    // ------------------------------------------------------
    public abstract static class EmvCardReaderControllerState extends State {
        /**
         * The name appears in the TransitionUndefinedException message, and the id is handed on to
         * State.
         */
        protected EmvCardReaderControllerState(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void Cancel(EmvCardReaderControllerContext context) {
            // Every event in this base class delegates to Default, so a state accepts an event
            // only by overriding it; the concrete states below declare their accepted events
            // final.
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void Done(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void EnterProtectedMode(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void HandleError(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void HandleStop(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void PlugIn(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void SendRequestToServer(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void SendResponseToReader(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void SendResponseToServer(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void ShowStaticScreenAndSendResponseToReader(
                EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void StartEmvFlow(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void StartPollingCard(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // State Transitions.
        // ----------------------------------------------------------------
        //
        protected void UnPlug(EmvCardReaderControllerContext context) {
            Default(context);
        }



        //
        // ----------------------------------------------------------------
        // Default transition to be used when current state does not
        // know anything about this transition.
        // Throws a TransitionUndefinedException.
        // ----------------------------------------------------------------
        //
        protected void Default(EmvCardReaderControllerContext context) {
            // With the context in ExitEmv and Cancel dispatched, the message reads "State:
            // TransactionFSM.ExitEmv, Transition: Cancel"; the transition name is available
            // because the event method set mTransition before dispatching.
            throw (new TransitionUndefinedException("State: "
                    + context.getState().getName() + ", Transition: "
                    + context.getTransition()));
        }



        //
        // ----------------------------------------------------------------
        // Enter class.
        // ----------------------------------------------------------------
        //
        protected void entry(EmvCardReaderControllerContext context) {
        }

        //
        //
        // ----------------------------------------------------------------
        // Exit class.
        // ----------------------------------------------------------------
        //
        //
        protected void exit(EmvCardReaderControllerContext context) {
        }
    }

    //
    //
    // ------------------------------------------------------
    // Start of state map.
    //
    // ------------------------------------------------------
    abstract static class TransactionFSM {
        //
        // ----------------------------------------------------------------
        // States of the state map.
        // ----------------------------------------------------------------
        //
        public static final TransactionFSM_ReaderUnplugged READER_UNPLUGGED = new TransactionFSM_ReaderUnplugged("TransactionFSM.ReaderUnplugged", 0);
        /**
         * The nine states are created once, when TransactionFSM is initialised, and are shared by
         * every context. They keep no per-context fields, so each handler works only through the
         * context passed in. Ids run from 0 to 8 in declaration order, starting with
         * ReaderUnplugged on the line above.
         */
        public static final TransactionFSM_ReaderPluggedIn READER_PLUGGED_IN = new TransactionFSM_ReaderPluggedIn("TransactionFSM.ReaderPluggedIn", 1);
        public static final TransactionFSM_InProtectedMode IN_PROTECTED_MODE = new TransactionFSM_InProtectedMode("TransactionFSM.InProtectedMode", 2);
        public static final TransactionFSM_PrepareServerRequest PREPARE_SERVER_REQUEST = new TransactionFSM_PrepareServerRequest("TransactionFSM.PrepareServerRequest", 3);
        public static final TransactionFSM_WaitForServerResponse WAIT_FOR_SERVER_RESPONSE = new TransactionFSM_WaitForServerResponse("TransactionFSM.WaitForServerResponse", 4);
        public static final TransactionFSM_WaitForUserInput WAIT_FOR_USER_INPUT = new TransactionFSM_WaitForUserInput("TransactionFSM.WaitForUserInput", 5);
        public static final TransactionFSM_WaitForCardInsertion WAIT_FOR_CARD_INSERTION = new TransactionFSM_WaitForCardInsertion("TransactionFSM.WaitForCardInsertion", 6);
        public static final TransactionFSM_WaitForReaderResponse WAIT_FOR_READER_RESPONSE = new TransactionFSM_WaitForReaderResponse("TransactionFSM.WaitForReaderResponse", 7);
        public static final TransactionFSM_ExitEmv EXIT_EMV = new TransactionFSM_ExitEmv("TransactionFSM.ExitEmv", 8);
    }

    //
    //
    // ------------------------------------------------------
    // Default State.
    //
    // ------------------------------------------------------
    protected static class TransactionFSM_Default extends EmvCardReaderControllerState {

        private static final long serialVersionUID = 1L;

        /**
         * Adds no handlers; every concrete state extends it and so inherits the base-class
         * fallback to Default.
         */
        protected TransactionFSM_Default(String name, int id) {
            super(name, id);
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.ReaderUnplugged
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_ReaderUnplugged extends TransactionFSM_Default {

        private static final long serialVersionUID = 1L;

        /**
         * Accepts Cancel, HandleStop, PlugIn and UnPlug; any other event throws.
         */
        private TransactionFSM_ReaderUnplugged(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            // The exit hook runs while getState still returns the state being left, and entry runs
            // only after setState, so each hook sees its own state as current. Every handler in
            // this file keeps this order.
            context.getState().exit(context);
            // Cancel from here goes to PrepareServerRequest, not to ExitEmv.
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // This is a self-transition: the state stays ReaderUnplugged, but its exit and entry
            // hooks still run.
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void PlugIn(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_PLUGGED_IN);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // An UnPlug while already unplugged re-enters the state in the same way.
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.ReaderPluggedIn
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_ReaderPluggedIn extends TransactionFSM_Default {

        private static final long serialVersionUID = 1L;

        /**
         * Accepts Cancel, EnterProtectedMode, HandleError, SendResponseToReader, UnPlug and
         * PlugIn; HandleStop and the remaining events throw.
         */
        private TransactionFSM_ReaderPluggedIn(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // From a connected reader the chain runs EnterProtectedMode to InProtectedMode, then
            // StartEmvFlow to PrepareServerRequest, then SendRequestToServer to
            // WaitForServerResponse.
            context.setState(TransactionFSM.IN_PROTECTED_MODE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleError(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // In ExitEmv only HandleStop and UnPlug are accepted afterwards.
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        /**
         * The empty PlugIn override below keeps a repeated PlugIn from reaching Default and
         * throwing.
         */
        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

        // Already plugged in: ignore the transition.
        @Override
        protected final void PlugIn(EmvCardReaderControllerContext context) {
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.InProtectedMode
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_InProtectedMode extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts HandleError, HandleStop, SendResponseToReader, ShowCheckoutScreen, StartEmvFlow
         * and UnPlug; Cancel is not accepted here and throws.
         */
        private TransactionFSM_InProtectedMode(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void HandleError(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // HandleError and HandleStop both end in ExitEmv from this state.
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_USER_INPUT);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void StartEmvFlow(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Other than Cancel or SendResponseToServer, StartEmvFlow is the only way into
            // PrepareServerRequest.
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.PrepareServerRequest
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_PrepareServerRequest extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts only Cancel, SendRequestToServer and UnPlug; HandleError and HandleStop throw
         * here.
         */
        private TransactionFSM_PrepareServerRequest(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Here Cancel ends in ExitEmv, whereas Cancel from the other accepting states comes
            // back to this state. A second Cancel after arriving here therefore leads to ExitEmv.
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendRequestToServer(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Only this event advances the flow toward the server reply.
            context.setState(TransactionFSM.WAIT_FOR_SERVER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.WaitForServerResponse
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_WaitForServerResponse extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts seven events: HandleError, HandleStop, SendResponseToReader, ShowCheckoutScreen,
         * ShowStaticScreenAndSendResponseToReader, StartPollingCard and UnPlug. Cancel throws.
         */
        private TransactionFSM_WaitForServerResponse(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void HandleError(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_USER_INPUT);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void ShowStaticScreenAndSendResponseToReader(
                EmvCardReaderControllerContext context) {
            // This has the same target as SendResponseToReader above.
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void StartPollingCard(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // After this, further StartPollingCard events re-enter WaitForCardInsertion instead of
            // throwing.
            context.setState(TransactionFSM.WAIT_FOR_CARD_INSERTION);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.WaitForUserInput
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_WaitForUserInput extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts Cancel, Done, SendResponseToReader, SendResponseToServer and UnPlug; HandleError
         * and HandleStop throw here.
         */
        private TransactionFSM_WaitForUserInput(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void Done(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.WAIT_FOR_READER_RESPONSE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // SendResponseToServer and Cancel both lead back to PrepareServerRequest from this
            // state, so the next server round starts with SendRequestToServer.
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.WaitForCardInsertion
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_WaitForCardInsertion extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts Cancel, HandleStop, SendResponseToServer, StartPollingCard and UnPlug.
         */
        private TransactionFSM_WaitForCardInsertion(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void StartPollingCard(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Polling again re-runs this state's exit and entry without changing the state.
            context.setState(TransactionFSM.WAIT_FOR_CARD_INSERTION);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.WaitForReaderResponse
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_WaitForReaderResponse extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Accepts Cancel, EnterProtectedMode, HandleStop, SendResponseToServer and UnPlug.
         */
        private TransactionFSM_WaitForReaderResponse(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void Cancel(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Going back to InProtectedMode allows SendResponseToReader to return here, so the two
            // states can alternate.
            context.setState(TransactionFSM.IN_PROTECTED_MODE);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.PREPARE_SERVER_REQUEST);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

    //
    //
    // ------------------------------------------------------
    // State: TransactionFSM.ExitEmv
    //
    // ------------------------------------------------------
    private static final class TransactionFSM_ExitEmv extends TransactionFSM_Default {


        private static final long serialVersionUID = 1L;

        /**
         * Only HandleStop, which re-enters ExitEmv, and UnPlug are accepted here, so the only way
         * out is UnPlug to ReaderUnplugged.
         */
        private TransactionFSM_ExitEmv(String name, int id) {
            super(name, id);
        }



        //
        // ----------------------------------------------------------------
        // State transitions.
        // ----------------------------------------------------------------
        //
        @Override
        protected final void HandleStop(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            // Repeated HandleStop events keep the state at ExitEmv, running its exit and entry
            // each time.
            context.setState(TransactionFSM.EXIT_EMV);
            context.getState().entry(context);
            return;
        }

        @Override
        protected final void UnPlug(EmvCardReaderControllerContext context) {
            context.getState().exit(context);
            context.setState(TransactionFSM.READER_UNPLUGGED);
            context.getState().entry(context);
            return;
        }

    }

}
