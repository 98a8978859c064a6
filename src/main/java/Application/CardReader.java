package Application;

import Application.v2.TM;
import Application.v2.exceptions.CardNotFoundException;
import Application.v2.exceptions.CardTerminalDriverException;
import Application.v2.exceptions.TerminalNotFoundException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Class designed to avoid smart card driver errors - errors that
 * cause freeze of an application that cannot be normally detected or
 * solved in Java - related with smartcardIO TerminalFactory getDefault method
 * 
 * Operations are guarded by a mutex and limited in waiting time to avoid infinite calls and deadlocks
 *
 */
class CardReader {
	
	
	public static boolean requireCompanyCard = true;
	
	/**
	 * 60 polls of 50 ms give a wait limit of about 3 s per operation.
	 */
	private static final int operationWaitTime = 50;
	private static final int operationWaitCounter = 60;
	
	private static final Object mutex = new Object();
	/**
	 * Volatile because these fields are written by the worker thread and polled by the caller.
	 */
	private static volatile boolean operationComplete = true;
	private static volatile CardTerminals terminalsAvailable = null;
	private static volatile CardTerminal terminalWithCard = null;
	private static volatile CardException cardException = null;
	
	private static void waitInterval() {
		
		try { Thread.sleep(operationWaitTime); } catch(InterruptedException e) {}
	}
	/**
	 * Method kills request thread properly; a thread that hangs in the driver is left behind after
	 * one more wait interval
	 */
	private static void endThread(Thread thread) {
		
		if(thread.isAlive()) {
			
			thread.interrupt();
		}
		try {
			thread.join(operationWaitTime);
		} catch(InterruptedException e) {}
		
	}
	
	
	/**
	 * Method perform request for smartcardio library
	 * to find available card readers
	 * @throws CardTerminalDriverException if prolonged time of process was captured
	 * @throws TerminalNotFoundException when driver failed or not any reader found
	 */
	public static CardTerminals getAvailableTerminals() throws CardTerminalDriverException, TerminalNotFoundException {
		
		Thread retrieveTerminalsList = new Thread() {
			
			public void run() {
				
				TerminalFactory factory = TerminalFactory.getDefault();
				
				try {
					
					terminalsAvailable = factory.terminals();
				} catch(Exception e) {
					
					new TM().prayToMachineSpirit();			
					
				} finally {
					
					operationComplete = true;
				}
				
			}
		};
		
		synchronized(mutex) {
		
			// The result is cleared before the worker starts, so a stale result is never returned.
			operationComplete = false;
			terminalsAvailable = null;
			
			retrieveTerminalsList.start();
			
			for(int i = operationWaitCounter; i > 0; i--) {
				
				// successfull
				if(terminalsAvailable != null) {
					
					endThread(retrieveTerminalsList);
					return terminalsAvailable;
				}
				
				// operation still in progress
				if(!operationComplete)
					waitInterval();
			}
			
			// hanging
			endThread(retrieveTerminalsList);
			// error
			if(operationComplete)
				throw new TerminalNotFoundException();
			// totally hanging
			throw new CardTerminalDriverException();
		}
	}
	
	
	/**
	 * Returns normally only when the terminal holds a card accepted by hasCompanyCard. A
	 * CardException is rethrown, no card gives CardNotFoundException, and an unfinished check
	 * gives CardTerminalDriverException.
	 */
	public static void lookForCard(final CardTerminal terminal) throws CardException, CardNotFoundException, CardTerminalDriverException {
		
		Thread checkCardPresence = new Thread() {
			
			public void run() {
				
				try {
					
					boolean result = new TM().hasCompanyCard(terminal, CardReader.requireCompanyCard);
					
					if(!result) {
						
						return;
					}
					terminalWithCard = terminal;
				} catch(CardException e) {
					
					new TM().prayToMachineSpirit();
					cardException = e;
					
				} finally {
					
					operationComplete = true;
				}
				
			}
		};
		
		synchronized(mutex) {
			
			// All results are reset so the checks below only see this call's outcome.
			operationComplete = false;
			terminalWithCard = null;
			cardException = null;
			
			checkCardPresence.start();
			
			for(int i = operationWaitCounter; i > 0; i--) {
				
				// successful
				if(terminalWithCard != null) {
					
					endThread(checkCardPresence);
					return;
				}
				
				// operation still in progress
				if(!operationComplete)
					waitInterval();
			}
			
			// operation thread is hanging on the I/O operation
			endThread(checkCardPresence);
			
			// throw card exception
			if(cardException != null)
				throw cardException;
			// throw general exception
			if(operationComplete)
				throw new CardNotFoundException();
			// throw timeout exception
			throw new CardTerminalDriverException();
		}
	}
	
}
