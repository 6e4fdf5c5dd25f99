/*
 * Tracks one command exchange as a state machine: each event method, called on the current
 * constant, returns the next constant, so the caller keeps the returned value as its state. A send
 * moves IDLE to WAIT_FOR_ACK, an ack moves on to WAIT_FOR_RESPONSE, and a response returns to IDLE
 * after every error counter is reset. Nacks, broken responses and timeouts trigger resends or
 * nacks through the TransportController singleton until a Counter reaches its limit, and then
 * CommunicationFailedException ends the exchange.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.android.logging.Log;

/**
 * Finite state machine for communication state.
 */
public enum TransportState {
	/**
	 * Initial state
	 */
	NOT_READY {
		// Only NOT_READY overrides transportReady, so this is the only way out of the initial
		// state.
		@Override
		public final TransportState transportReady() {
			return IDLE;
		}

		// An initialization error keeps the machine in NOT_READY, so a later transportReady can
		// still move it to IDLE.
		@Override
		public final TransportState initializationError() {
			return NOT_READY;
		}
	},

	/**
	 * Waiting for commands from the upper layer to send out.
	 */
	IDLE {
		// Only IDLE accepts send, so a second command cannot start while one is waiting for an ack
		// or a response.
		@Override
		public final TransportState send() {
			return WAIT_FOR_ACK;
		}
		
		// Unexpected acks, nacks, broken responses and responses in IDLE are logged and dropped
		// without touching any counter, unlike the two timeouts, which throw.
		@Override
		public final TransportState ackReceived() {
			Log.w("Ignoring unexpected Ack in IDLE");
			return IDLE;
		}
		
		@Override
		public final TransportState nackReceived() {
			Log.w("Ignoring unexpected Nack in IDLE");
			return IDLE;
		}

		@Override
		public final TransportState brokenResponseReceived() {
			Log.w("Ignoring unexpected broken response in IDLE");
			return IDLE;
		}
		
		@Override
		public final TransportState acknowledgeTimeout() throws CommunicationFailedException {
			throw new CommunicationFailedException("acknowledgeTimeout in IDLE");
		}
		
		@Override
		public final TransportState responseTimeout() throws CommunicationFailedException {
			throw new CommunicationFailedException("responseTimeout in IDLE");
		}
		
		@Override
		public final TransportState responseReceived() {
			Log.w("Ignoring unexpected response.");
			return IDLE;
		}
	},

	WAIT_FOR_ACK {		
		@Override
		public final TransportState ackReceived() {
			// Resets the resend counter of every constant, so each acknowledged command starts
			// with a fresh resend budget; the nack and broken-response counters carry on until a
			// response arrives.
			resetNumberOfCommandResends();
			return WAIT_FOR_RESPONSE;
		}
		
		@Override
		public final TransportState nackReceived() throws CommunicationFailedException {
			// The nack count grows here but is checked only in WAIT_FOR_RESPONSE, so in this state
			// the resend limit alone decides when to give up.
			mNumberOfNacksReceived.increase();
			resendCommand();
			
			return WAIT_FOR_ACK;
		}
		
		/**
		 * Try to resend a command.
		 * 
		 * @return always true
		 * @throws CommunicationFailedException when too many commands have been resent
		 */
		private boolean resendCommand() throws CommunicationFailedException {
			Log.e("resendCommand() -> getNumberOfCommandResends(): " + mNumberCommandsResent.getCounterValue());
			if (mNumberCommandsResent.isMaxValueReached()) {
				Log.e("Too many command resends. Bailing out.");
				throw new CommunicationFailedException("Too many resends necessary. Communication impossible");
			}
			
			TransportController.getInstance().resendCommand();
			mNumberCommandsResent.increase();
			return true;
		}

		@Override
		public final TransportState responseReceived() {
			// Called on IDLE, but each reset loops over all constants, so the counters of every
			// state are cleared before IDLE is returned.
			return IDLE.resetCommunicationErrorCounters();
		}

		@Override
		public final TransportState brokenResponseReceived() throws CommunicationFailedException {
			// Increases before checking, so with a limit of 3 the first two broken responses each
			// cause a resend and the third throws; the resend limit can end the exchange earlier.
			mBrokenResponsesReceived.increase();
			if (mBrokenResponsesReceived.isMaxValueReached()) {
				throw new CommunicationFailedException("Too many broken responses. Communication impossible");
			}
			
			resendCommand();
			
			return WAIT_FOR_ACK;
		}

		@Override
		public final TransportState acknowledgeTimeout() throws CommunicationFailedException {
			// Both timeouts resend the command and share the resend counter with nacks and broken
			// responses.
			resendCommand();
			return WAIT_FOR_ACK;
		}

		@Override
		public final TransportState responseTimeout() throws CommunicationFailedException {
			resendCommand();
			return WAIT_FOR_ACK;
		}
	},

	WAIT_FOR_RESPONSE {
		@Override
		public final TransportState responseReceived() {
			return IDLE.resetCommunicationErrorCounters();
		}
		
		@Override
		public final TransportState brokenResponseReceived() throws CommunicationFailedException {
			// The broken-response count is raised, but the nack-sent limit decides. It is checked
			// before increasing, so with MAX_NACKS_SENT of 3 three nacks go out and the fourth
			// broken response or response timeout throws, because both paths share that counter.
			mBrokenResponsesReceived.increase();
			if (mNumberOfNacksSent.isMaxValueReached()) {
				throw new CommunicationFailedException("Too many NACKs send. Communication impossible");
			}

			mNumberOfNacksSent.increase();
			TransportController.getInstance().sendNack();
			return WAIT_FOR_RESPONSE;
		}
		
		@Override
		public final TransportState nackReceived() throws CommunicationFailedException {
			// Raised before checking, so with MAX_NACKS_RECEIVED of 3 the third nack throws; the
			// count may already include nacks received in WAIT_FOR_ACK, because only a response
			// resets it.
			mNumberOfNacksReceived.increase();
			
			if (mNumberOfNacksReceived.isMaxValueReached()) {
				throw new CommunicationFailedException("Received too many Nacks. Communication impossible");
			}
			TransportController.getInstance().sendNack();
			return WAIT_FOR_RESPONSE;
		}
		
		@Override
		public final TransportState responseTimeout() throws CommunicationFailedException {
			Log.w("responseTimeout received in WAIT_FOR_RESPONSE");
			if (mNumberOfNacksSent.isMaxValueReached()) {
				throw new CommunicationFailedException("Sent too many Nacks. Communication impossible");
			}
			mNumberOfNacksSent.increase();
			TransportController.getInstance().sendNack();
			return WAIT_FOR_RESPONSE;
		}
		
		// Once an ack has been seen, a late acknowledge timeout or a repeated ack just keeps
		// waiting.
		@Override
		public final TransportState acknowledgeTimeout() {
			return WAIT_FOR_RESPONSE;
		}
		
		@Override
		public final TransportState ackReceived() {
			return WAIT_FOR_RESPONSE;
		}
	},

	/**
	 * STOPPED overrides no event, so every transition from it throws IllegalStateException.
	 */
	STOPPED {};

	/**
	 * Counts failures toward a fixed limit; it cannot be cleared, so every reset creates a fresh
	 * Counter instead.
	 */
	class Counter {
		/** 
		 * Maximum counter value before giving up communication
		 */
		private final int mAllowedMax;

		/**
		 * Current counter value.
		 */
		private int mCounterValue = 0;
		
		public Counter(int allowedMaxValue) {
			this.mAllowedMax = allowedMaxValue;
		}
		
		public void increase() {
			mCounterValue++;
		}
		
		public int getCounterValue() {
			return mCounterValue;
		}

		/**
		 * True once the value equals or exceeds the limit, so a limit of 0 counts as reached from
		 * the start.
		 */
		public boolean isMaxValueReached() {
			if (mCounterValue < mAllowedMax) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Each reset replaces the counter in all constants and returns this for chaining; the counter
	 * fields have no initializer, so resetCommunicationErrorCounters must run before any
	 * transition that uses a counter.
	 */
	protected TransportState resetNumberOfNacksReceived() {
		for (TransportState state : TransportState.values()) {
			state.mNumberOfNacksReceived = new Counter(Constants.MAX_NACKS_RECEIVED);
		}
		return this;
	}
	
	protected TransportState resetNumberOfCommandResends() {
		for (TransportState state : TransportState.values()) {
			state.mNumberCommandsResent = new Counter(Constants.MAX_COMMAND_RESENDS);
		}
		return this;
	}
	
	public TransportState resetNumberOfBrokenResponses() {
		for(TransportState state : TransportState.values()) {
			state.mBrokenResponsesReceived = new Counter(Constants.MAX_BROKEN_RESPONSE_RECEIVED);
		}
		return this;
	}
	
	public TransportState resetNumberOfNacksSent() {
		for(TransportState state : TransportState.values()) {
			state.mNumberOfNacksSent = new Counter(Constants.MAX_NACKS_SENT);
		}
		return this;
	}

	/**
	 * The constant it is called on matters only as the return value, because each chained reset
	 * covers every constant.
	 */
	public TransportState resetCommunicationErrorCounters() {
		return resetNumberOfCommandResends().resetNumberOfNacksReceived().
				resetNumberOfBrokenResponses().resetNumberOfNacksSent();
	}

	/**
	 * Default for every event: a transition a state does not override throws
	 * IllegalStateException, which is separate from CommunicationFailedException.
	 */
	public TransportState transportReady() {
		throw new IllegalStateException("Illegal transition: transportReady() in " + this);
	}
	
	public TransportState send() {
		throw new IllegalStateException("Illegal transition: send() in " + this);
	}
	
	public TransportState ackReceived() {
		throw new IllegalStateException("Illegal transition: ackReceived() in " + this);
	}
	
	public TransportState nackReceived() throws CommunicationFailedException {
		throw new IllegalStateException("Illegal transition: nackReceived() in " + this);
	}
	
	public TransportState responseReceived() {
		throw new IllegalStateException("Illegal transition: responseReceived() in " + this);
	}

	public TransportState brokenResponseReceived() throws CommunicationFailedException {
		throw new IllegalStateException("Illegal transition: brokenResponseReceived() in " + this);
	}
	
	public TransportState responseTimeout() throws CommunicationFailedException {
		throw new IllegalStateException("Illegal transition: responseTimeout() in " + this);
	}
	
	public TransportState acknowledgeTimeout() throws CommunicationFailedException {
		throw new IllegalStateException("Illegal transition: acknowledgeTimeout() in " + this);
	}
	
	public TransportState initializationError() {
		throw new IllegalStateException("Illegal transition: initializationError() in " + this);
	}

	/**
	 * Number of received negative acknowledgements
	 */
	protected Counter mNumberOfNacksReceived;
	
	/**
	 * Number of commands resent
	 */
	protected Counter mNumberCommandsResent;
	
	/**
	 * Number of times a broken response has been received (in sequence)
	 */
	protected Counter mBrokenResponsesReceived;
	
	/**
	 * Number of nacks sent on response timeouts and broken responses.
	 */
	protected Counter mNumberOfNacksSent;
	
	/**
	 * How many attempts each limit allows depends on whether the caller increases the counter
	 * before or after isMaxValueReached.
	 */
	static class Constants {
		private Constants() {		
		}

		public static final int MAX_NACKS_RECEIVED = 3;
		public static final int MAX_COMMAND_RESENDS = 2;

		public static final int MAX_NACKS_SENT = 3;

		public static final int MAX_BROKEN_RESPONSE_RECEIVED = 3;
	}
}
