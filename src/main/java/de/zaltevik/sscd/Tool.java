/*
 * Activates a signature card from the command line through OpenCard Framework (OCF) card events.
 * main checks the arguments and builds a Tool. Its constructor builds a second Tool that registers
 * the card-service factories, starts SmartCard and creates a CardListener. On each insertion the
 * listener tries the CV service, falls back to the older service, and stores the result in the
 * shared sscdIfc/sscdCVIfc fields. activate then reaches startActivation, which runs the old flow
 * when sscdIfc is set and the new flow otherwise. Outcomes are reported as ToolEventConstants
 * codes, or printed when no listener exists.
 */
package de.zaltevik.sscd;

import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdException;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVException;
import de.zaltevik.customers.mne.mw.activation.util.MWUtil;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.MBSecureChannel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.APDUTracer;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

public class Tool {

	/**
	 * Assigned at the end of initializeOCF; stays null if SmartCard startup throws there, and then
	 * activate reports that no card connection was found.
	 */
	CardListener mbCardListener;

	/** The reference to the last terminal with the SSCD card */
	private CardTerminal egovTerminal;

	/** The last call to a terminal event. */
	private CardTerminalEvent lastTerminalEvent;

	/**
	 * Set when the SSCD factory is in the registry or a card was initialized; cleared in
	 * cardRemoved only when the card leaves egovTerminal.
	 */
	private boolean hasEgov;
	/**
	 * Set when the CV factory is present in the registry after registration.
	 */
	private boolean hasCV;

	/**
	 * Assigned only in the v1 fallback of initializeSscdCard and cleared when a card is removed;
	 * while non-null it makes startActivation pick activateOld even if sscdCVIfc is also set.
	 */
	private SscdCardServiceInterface sscdIfc;
	/**
	 * Assigned by the first attempt in initializeSscdCard on every insertion, before any check
	 * that the call succeeded.
	 */
	private SscdCVCardServiceInterface sscdCVIfc;

	/**
	 * Set only by the two-argument constructor with a non-null listener; while null, publishEvent
	 * prints to standard output instead.
	 */
	private ToolEventListener toolEventListener;

	private static Logger logger = Logger.getLogger("Tool");

	/**
	 * Replaced with the activation PIN's bytes by the four-argument constructor.
	 */
	private byte[] adminPinValue = { 0x39, 0x39, 0x39, 0x39, 0x39, 0x39 }; // Admin Pin value
	private byte[] adminPinValueDefault = { 0x39, 0x39, 0x39, 0x39, 0x39, 0x39 };
	/**
	 * Replaced with the user PIN's bytes by the four-argument constructor.
	 */
	private byte[] userPinValue = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

	public static final byte ADMIN_PIN_ID = (byte) 0x91;

	/**
	 * Two arguments mean PUK then user PIN, each 6 to 20 characters. Three arguments mean user
	 * PIN, PUK and CAN. In that case only the combined length of the first two is checked (10),
	 * and the string is split at the middle. Example: "12345" "67890" gives "1234567890", then p1
	 * "12345" and p2 "67890". But "1234" "567890" yields the same halves.
	 */
	public static void main(String[] args) {
		// Any other count prints both usage lines and does nothing else.
		if (args.length != 2 && args.length != 3) {
			System.out
					.println("Use this tool the following way: java -jar tool.jar PUK UserPin");
			System.out
					.println("Use this tool the following way: java -jar tool.jar UserPin PUK CAN");
		} else if (args.length == 2) {
			boolean pinsOk = true;
			String adminPinString = args[0];
			if (adminPinString.length() < 6 || adminPinString.length() > 20) {
				System.out.println("PUK too short/long.");
				pinsOk = false;
			}
			String userPinString = args[1];
			if (userPinString.length() < 6 || userPinString.length() > 20) {
				System.out.println("UserPin too short/long.");
				pinsOk = false;
			}
			if (pinsOk) {
				// Construction runs the whole activation; the object itself is not kept.
				new Tool(adminPinString, userPinString, null, false);
			}
		} else if (args.length == 3) {
			String userPinString = args[0] + args[1];
			String can = args[2];
			boolean pinsOk = true;
			if (userPinString.length() != 10) {
				System.out.println("UserPin+PUK too short/long.");
				pinsOk = false;
			}

			if (pinsOk) {
				String p1 = userPinString.substring(0,
						userPinString.length() / 2);
				String p2 = userPinString.substring(
						userPinString.length() / 2, userPinString.length());
				// The PUK half goes first as activationPin. Traced through activate,
				// startActivation and activateNew, pin + puk rebuilds the original ten-character
				// string.
				new Tool(p2, p1, can, false);
			}

		}

	}

	/**
	 * Constructor for Tool
	 */
	public Tool(String activationPin, String userPin, String can, boolean sampler) {
		// for Mac OSX
		if ("Mac OS X".equals(this.getOperatingSystem())) {
			// Tells the JDK smartcardio PC/SC provider where the native library lives; it must be
			// set before OCF opens any terminal.
			System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
		}
		
		// These bytes are stored on this instance, while activation runs on the inner Tool built
		// on the next line.
		adminPinValue = activationPin.getBytes();
		userPinValue = userPin.getBytes();
		// The inner Tool has no listener, so every event of this run is printed. Its CardListener,
		// not this object's, holds the card services.
		Tool t = new Tool(null, true);
		try {
			// Works only if a card was already in a reader when the inner Tool was built, because
			// its listener then initialized the card synchronously. Otherwise startActivation
			// throws "No card connection found".
			t.activate(activationPin, userPin, can, sampler);
		} catch (CardTerminalException | SscdException | SscdCVException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor for Tool
	 */
	public Tool(ToolEventListener listener, boolean activate) {
		if (listener != null) {
			this.toolEventListener = listener;
		}

		// Set the SystemAccess class of our Application
		initializeOCF(activate);

	}

	/**
	 * Argument order is puk, pin; startActivation swaps them when calling activateNew.
	 */
	public void activate(String puk, String pin, String can, boolean sampler)
			throws CardTerminalException, SscdException, SscdCVException {
		if (mbCardListener == null) {
			throw new SscdException("No card connection found");
		}
		mbCardListener.startActivation(puk, pin, can, sampler);
	}

	/**
	 * SystemAccess must be installed before SmartCard.start. The first pass only looks for
	 * SscdCardServiceFactory. Both factories are added only when it is absent, so a registry that
	 * already holds it never receives the CV factory here. The second pass sets hasEgov and hasCV
	 * from what is finally registered.
	 */
	private void initializeOCF(boolean activate) {
		SystemAccess.setSystemAccess(new MBSystemAccess());

		Enumeration<?> csf = CardServiceRegistry.getRegistry()
				.getCardServiceFactories();
		boolean foundEgov = false;
		while (csf.hasMoreElements()) {
			// Compares exact classes, so a subclass of the factory does not count as found.
			if (csf.nextElement().getClass() == SscdCardServiceFactory.class) {
				foundEgov = true;
				logger.log(Level.FINE, "Found SSCD middleware!");
				if (this.toolEventListener != null) {
					this.toolEventListener
							.eventOccured(ToolEventConstants.SMARTCARD_INSERTED,
									"SSCD available", null);
				}
				hasEgov = true;
			}
		}
		// register the card service factories if they are not yet known
		if (!foundEgov) {
			// Added in this order; OCF asks the factories in registry order when getCardService is
			// called.
			CardServiceRegistry.getRegistry().add(
					new SscdCardServiceFactory());
			CardServiceRegistry.getRegistry().add(
					new SscdCVCardServiceFactory());
		}
		Enumeration<?> csf2 = CardServiceRegistry.getRegistry()
				.getCardServiceFactories();
		while (csf2.hasMoreElements()) {
			Object factory = csf2.nextElement();
			if (factory.getClass() == SscdCardServiceFactory.class) {
				foundEgov = true;
				logger.log(Level.FINE, "Finally found SSCD middleware!");
				hasEgov = true;
			}
			if (factory.getClass() == SscdCVCardServiceFactory.class) {
				foundEgov = true;
				logger.log(Level.FINE, "Finally found SSCD CV middleware!");
				hasCV = true;
			}
		}
		try {
			// OCF is started once per JVM; a later Tool reuses the running instance and registers
			// another listener.
			if (!SmartCard.isStarted())
				SmartCard.start();
			mbCardListener = new CardListener(activate);
		} catch (CardTerminalException | OpenCardPropertyLoadingException
				| CardServiceException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Class that listens to Card Insertion/Removal Events.
	 */
	private class CardListener extends Observable implements
			CTListener {

		/**
		 * The Listener has to be registered to get new events about any card
		 * insert/removal. Any cards present during this call will produce
		 * initial events.
		 */
		protected CardListener() throws CardTerminalException {
			super();
			EventGenerator.getGenerator().addCTListener(this);

			// Produce an event for every card which is already inserted
			EventGenerator.getGenerator().createEventsForPresentCards(this);

		}

		/**
		 * removes the eventGenerator from observing the smartcard terminals.
		 */
		private void release() {
			// Detaches this listener so OCF stops delivering insert and remove events to it.
			EventGenerator.getGenerator().removeCTListener(this);
		}

		/**
		 * Release the card channel.
		 */
		private void releaseChannel() throws SscdException {
			// Releases only the v1 service, when there is one; the CV service is released in
			// cardRemoved.
			if (sscdIfc != null) {
				sscdIfc.release();
			}
		}

		/**
		 * The Listener has to be registered to get new events about any card
		 * insert/removal. Any cards present during this call will produce
		 * initial events.
		 */
		public CardListener(boolean startActivation)
				throws CardTerminalException {
			super();
			EventGenerator.getGenerator().addCTListener(this);

			// Produce an event for every card which is already inserted
			EventGenerator.getGenerator().createEventsForPresentCards(this);
		}

		/**
		 * Set from selectApplet in the v1 branch of initializeSscdCard; activateOld runs its main
		 * activation block only when this is true.
		 */
		Boolean appletSelected = false;

		/**
		 * Old-card flow. It reads the serial number, resets the card and verifies the user PIN and
		 * PUK. It then selects the ADF and EF token info, comparing the first byte of each
		 * response with fixed values, and activates that file. If the card reports itself not yet
		 * activated, it performs IAS-ECC authentication and verifies the PUK as admin PIN. Last
		 * come activating a file and unblocking and verifying the RAD PIN with the user PIN. A
		 * false result in the last chain ends the method silently; only full success publishes
		 * SSCD_PROCESS_FINISHED.
		 */
		private void activateOld(String puk, String pin)
				throws CardTerminalException, SscdException, SscdCVException {

			if (sscdIfc == null) {
				throw new SscdException("No card connection found");
			}

			byte[] pukValue = puk.getBytes();
			byte[] pinValue = pin.getBytes();

			String cardSn = MWUtil.byteToHex(sscdIfc.readSerialNumber());
			logger.log(Level.FINE, "SerialNumber: " + cardSn);

			// The SmartCard comes from lastTerminalEvent, so this relies on the most recent OCF
			// event being the insertion of this card.
			SmartCard sc = SmartCard.getSmartCard(lastTerminalEvent,
					new CardRequest(1, null, null));

			sc.reset(false);

			boolean pinOk = false;
			boolean pukOk = false;
			try {
				// An exception only publishes an event; pinOk stays false, so the else branch
				// below then throws.
				pinOk = sscdIfc.verifyUserPin(pin.getBytes());
			} catch (SscdException e1) {
				System.out.println("PIN could not be verified!");
				publishEvent(ToolEventConstants.SSCD_PIN_VERIFICATION_FAILED,
						"PIN verification failed!.", e1.getSwHex(),
						toolEventListener);
			}
			if (pinOk) {
				boolean tokenInfoActivated = false;
				boolean pukVerified = false;
				try {
					pukVerified = sscdIfc.verifyUserPuk(pukValue);
				} catch (SscdException e) {
					publishEvent(
							ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED,
							"PUK verification failed!.", e.getSwHex(),
							toolEventListener);
				}
				if (pukVerified) {
					// Only the first byte of the returned response is compared.
					if (sscdIfc.selectADF()[0] == (byte) 0x90) {
						if (sscdIfc.selectEfTokenInfo()[0] == (byte) 0x62) {
							tokenInfoActivated = sscdIfc.activateFile();
							if (!tokenInfoActivated) {
								logger.log(Level.FINE,
										"Ef.Token Info activation failed.");
								publishEvent(
										ToolEventConstants.SSCD_PROCESS_FAILED,
										"Activation failed.",
										null,
										toolEventListener);
							} else {
								sscdIfc.selectApplet();
							}
						} else {
							logger.log(Level.FINE,
									"Ef.Token Info selection failed.");
							publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,
									"Activation failed.",
									null,
									toolEventListener);
						}
					} else {
						logger.log(Level.FINE, "ADF selection failed.");
						publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,
								"Activation failed.", null, toolEventListener);
					}

					// Runs whether or not the token-info steps above succeeded; it depends only on
					// the applet selection made at insertion time.
					if (appletSelected) {

						sscdIfc.selectApplet();
						// Check if already activated
						boolean activated = sscdIfc.isSscdActivated();

						if (activated) {
							logger.log(Level.INFO, "Already activated!");
							publishEvent(
									ToolEventConstants.SSCD_STATUS_ACTIVATED,
									"SSCD already activated.", null,
									toolEventListener);
						} else {
							logger.log(Level.FINE,
									"Not yet activated! Starting process ...");
							// SSCD needs to be activated

							publishEvent(
									ToolEventConstants.SSCD_PROCESS_START,
									"Activation initiated.", null,
									toolEventListener);

							// Authenticate
							boolean authenticated = sscdIfc
									.authIasEcc();
							if (authenticated) {
								logger.log(Level.FINE,
										"Authenticated against SSCD with IAS-ECC.");

								// Verify PUK
								try {
									// The PUK bytes are presented to the admin PIN check, not the
									// user PUK check used earlier.
									pukOk = sscdIfc.verifyAdminPin(pukValue);
								} catch (SscdException e) {
									logger.log(Level.WARNING,
											"PUK could not be verified!");
									publishEvent(
											ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED,
											"PUK verification failed!.",
											e.getSwHex(), toolEventListener);

								}
								if (pukOk) {
									logger.log(Level.FINE,
											"Verified for activation");

									boolean activateRad = sscdIfc.activateFile();
									if (activateRad) {
										logger.log(Level.FINE,
												"DS_DF activated");
										boolean unblocked = sscdIfc
												.unblockRadPin(pinValue);
										if (unblocked) {
											logger.log(Level.FINE,
													"RAD PIN unblocked");
											boolean pinVerified = sscdIfc
													.verifyRadPin(pinValue);
											if (pinVerified) {
												logger.log(Level.FINE,
														"RAD PIN verified");
												System.out
														.println("SSCD activated. Now fully operational.");
												publishEvent(
														ToolEventConstants.SSCD_PROCESS_FINISHED,
														"Activation finished.",
														null, toolEventListener);
											}
										}
									}

								}
							}
						}
					}
				} else {
					throw new SscdException("PUK verification failed!");
				}
			} else {
				throw new SscdException("PIN verification failed!");
			}

		}

		/**
		 * Runs PACE over sscdCVIfc with the CAN; "can" names the password type passed to the
		 * service.
		 */
		private PACEInfo establishPace(String can) throws IOException {
			return sscdCVIfc.authenticate(can, "can");
		}

		private PACEInfo authenticate(String can) throws IOException {
			return establishPace(can);
		}

		/**
		 * New-card flow. When the card requires PACE it first authenticates with the CAN, then
		 * verifies pin + puk as one user PIN. If the card is not yet activated, it activates the
		 * files, repeats PACE when required, and activates the user PIN, signature PIN and key
		 * with the PIN part alone. Example: pin "12345" and puk "67890" verify "1234567890", then
		 * activate with "12345". An already activated card returns without any event.
		 */
		private void activateNew(String pin, String puk, String can, boolean sampler)
				throws CardTerminalException, SscdException, SscdCVException {

			// The sampler flag is passed through unchanged to every sscdCVIfc call that takes it.
			boolean needsPace = sscdCVIfc.isPaceRequired(sampler);
			if (needsPace) {
				try {
					authenticate(can);
				} catch (IOException e) {
					publishEvent(
							ToolEventConstants.SSCD_CAN_VERIFICATION_FAILED,
							"CAN Verification failed.", null,
							toolEventListener);
					throw new SscdException("CAN verification failed!");
				}
			}

			// getBytes uses the platform default charset.
			String pinpuk = pin + puk;
			byte[] pinValue = pinpuk.getBytes();

			boolean pinOk = false;
			try {
				pinOk = sscdCVIfc.verifyUserPin(pinValue, sampler);
			} catch (SscdCVException ex) {
				// pinOk stays false after this event, so the method still throws below.
				publishEvent(ToolEventConstants.SSCD_PINPUK_VERIFICATION_FAILED,
						"PIN/PUK verification failed!.", ex.getSwHex(),
						toolEventListener);
			}

			if (pinOk) {

				// check, if already activated
				if (!Tool.this.sscdCVIfc.isSscdActivated()) {
					// if not activated, try activating the files
					boolean activated = Tool.this.sscdCVIfc.activateFiles();

					if (activated) {
						// PACE is repeated after activateFiles, reusing the needsPace answer
						// obtained at the start.
						if (needsPace) {
							try {
								authenticate(can);
							} catch (IOException e) {
								publishEvent(
										ToolEventConstants.SSCD_CAN_VERIFICATION_FAILED,
										"CAN Verification failed.", null,
										toolEventListener);
								throw new SscdException(
										"CAN verification failed!");
							}
						}

						boolean activated2 = Tool.this.sscdCVIfc
								.activateUserPinSigPinSigKey(pin.getBytes(),
										sampler);

						if (activated2) {
							publishEvent(
									ToolEventConstants.SSCD_PROCESS_FINISHED,
									"Activation finished.", null,
									toolEventListener);
						} else {
							publishEvent(
									ToolEventConstants.SSCD_PROCESS_FAILED,
									"Activation failed.", null,
									toolEventListener);
						}

					} else {
						publishEvent(ToolEventConstants.SSCD_PROCESS_FAILED,
								"Activation failed.", null, toolEventListener);
					}
				}
			} else {
				throw new SscdException("PIN verification failed!");
			}

		}

		/**
		 * Neither service means no card was initialized since startup, and the method throws.
		 */
		public void startActivation(String puk, String pin, String can,
				boolean sampler)
				throws CardTerminalException, SscdException, SscdCVException {
			// check if ssci or ssci2 cardService is available
			if (sscdIfc == null && sscdCVIfc == null) {
				throw new SscdException("No card connection found");
			}

			// Start activation process
			if (sscdIfc != null) { // old card
				activateOld(puk, pin);
			} else {
				activateNew(pin, puk, can, sampler);
			}

		}

		/**
		 * The third argument is forwarded to the listener. The printed fallback contains only the
		 * code and the first message.
		 */
		private void publishEvent(int eventCode, String message,
				String message2, ToolEventListener listener) {
			if (listener != null) {
				listener.eventOccured(eventCode, message, message2);
			} else {
				System.out.println("No listener registered! (" + eventCode
						+ "/" + message + ")");
			}
		}

		/**
		 * All callbacks are empty, so installing it records no APDU traffic.
		 */
		private class MbTracer implements APDUTracer {
			public void traceAnswerToReset(SlotChannel arg0, CardID arg1) {
			}

			public void traceCommandAPDU(SlotChannel arg0, CommandAPDU arg1) {
			}

			public void traceResponseAPDU(SlotChannel arg0, ResponseAPDU arg1) {
			}
		}

		/**
		 * Called on every insertion. It resets an open secure channel, then asks for the CV
		 * service with blocking. If that lookup or isSscdActivated throws, the exception is
		 * printed and the v1 service is tried on a fresh request. Any exception in either attempt
		 * is caught, so the caller never sees a failure here.
		 */
		private void initializeSscdCard() throws CardTerminalException {
			boolean foundMatchingCard = false;
			try {
				if (MBSecureChannel.getInstance().isOpened()) {
					MBSecureChannel.getInstance().reset();
				}

				SmartCard sc = SmartCard.getSmartCard(lastTerminalEvent,
						new CardRequest(1, null, null));
				logger.log(Level.FINE, "Initializing MBMiddleWare ...");
				MbTracer mbTracer = new MbTracer();
				sc.setAPDUTracer(mbTracer);
				// Resets the card before the service lookup so the service starts from a fresh
				// card state.
				sc.reset(true);

				sscdCVIfc = (SscdCVCardServiceInterface) sc.getCardService(
						SscdCVCardServiceInterface.class, true);

				boolean activated = sscdCVIfc.isSscdActivated();

				if (activated) {
					logger.log(Level.INFO, "Already activated!");
					publishEvent(ToolEventConstants.SSCD_STATUS_ACTIVATED,
							"SSCD already activated.", null, toolEventListener);
				} else {
					logger.log(Level.INFO, "Card not activated!");
					publishEvent(ToolEventConstants.SSCD_STATUS_DEACTIVATED,
							"SSCD not yet activated.", null, toolEventListener);
					// The V2 and PACE events are sent only for a card that is not yet activated.
					publishEvent(ToolEventConstants.SSCD_CARD_V2,
							"Found V2 card", "", toolEventListener);
					publishEvent(ToolEventConstants.SSCD_WITH_PACE, "", null,
							toolEventListener);
				}
				hasEgov = true;
				foundMatchingCard = true;
			} catch (NullPointerException npe) {
				System.out.println(npe.getMessage());
			} catch (CardTerminalException ctex) {
				System.out.println(ctex.getMessage());
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}

			if (!foundMatchingCard) {
				logger.log(Level.FINE, "Trying next (v1) card type");
				// This is a v1 card
				try {
					SmartCard sc = SmartCard.getSmartCard(lastTerminalEvent,
							new CardRequest(1, null, null));
					logger.log(Level.FINE, "Initializing MBMiddleWare ...");
					MbTracer mbTracer = new MbTracer();
					sc.setAPDUTracer(mbTracer);
					sc.reset(true);
					// Reached only after the CV attempt threw; sscdCVIfc may still hold the value
					// assigned before that failure.
					sscdIfc = (SscdCardServiceInterface) sc.getCardService(
							SscdCardServiceInterface.class, true);
					// The result is kept in appletSelected for activateOld.
					appletSelected = sscdIfc.selectApplet();
					if (appletSelected) {
						// Check if already activated
						boolean activated = sscdIfc.isSscdActivated();

						if (activated) {
							logger.log(Level.INFO, "Already activated!");
							publishEvent(
									ToolEventConstants.SSCD_STATUS_ACTIVATED,
									"SSCD already activated.", null,
									toolEventListener);
						} else {
							logger.log(Level.INFO, "Card not activated!");
							publishEvent(ToolEventConstants.SSCD_CARD_V1,
									"Found V1 card", "", toolEventListener);
							publishEvent(
									ToolEventConstants.SSCD_STATUS_DEACTIVATED,
									"SSCD not yet activated.", null,
									toolEventListener);
						}
					}

					// Reached even when selectApplet returned false. For a non-activated v1 card,
					// SSCD_CARD_V1 is thus published twice.
					hasEgov = true;
					publishEvent(ToolEventConstants.SSCD_CARD_V1,
							"Found V1 card", "", toolEventListener);
				} catch (NullPointerException npe) {
					System.out.println(npe.getMessage());
				} catch (CardTerminalException ctex) {
					System.out.println(ctex.getMessage());
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}
			}
		}

		/**
		 * Invoked when a card is inserted in a terminal
		 */
		public void cardInserted(CardTerminalEvent ev)
				throws CardTerminalException {
			// Every insertion, in any terminal, replaces egovTerminal and lastTerminalEvent before
			// the card is examined.
			String tn = ev.getCardTerminal().getName();

			logger.log(Level.FINE, "Card inserted! " + tn + "  "
					+ System.currentTimeMillis() + " ev: " + ev.toString());

			
			Tool.this.egovTerminal = ev.getCardTerminal();
			lastTerminalEvent = ev;
			if (toolEventListener != null) {
				toolEventListener.eventOccured(
						ToolEventConstants.SMARTCARD_INSERTED, "Selected", null);
			}
			// Initialization runs on the OCF event thread that delivered the insertion.
			initializeSscdCard();
		}

		/**
		 * Invoked when a card is removed from a terminal
		 */
		public void cardRemoved(CardTerminalEvent ev)
				throws CardTerminalException {
			// Both services are released and dropped regardless of which terminal the card left.
			logger.log(Level.INFO, "Card removed!");

			// Save as last terminal event
			lastTerminalEvent = ev;

			try {
				if (sscdIfc != null) {
					sscdIfc.release();
				}
				if (sscdCVIfc != null) {
					sscdCVIfc.release();
				}
			} catch (SscdException e) {
				e.printStackTrace();
			} catch (SscdCVException e) {
				e.printStackTrace();
			}
			// Released services are dropped, so the next card gets its own.
			sscdIfc = null;
			sscdCVIfc = null;
			// Notify the listener that the card is removed
			if (egovTerminal == ev.getCardTerminal()) {
				egovTerminal = null;
				hasEgov = false;
				if (toolEventListener != null) {
					toolEventListener.eventOccured(
							ToolEventConstants.SSCD_REMOVED, "Removed", null);
				}

			}
		}
	}

	/**
	 * Delegates to the listener, so it covers only the v1 service.
	 */
	public void release() throws SscdException {
		mbCardListener.releaseChannel();
	}

	/**
	 * Returns the os.name system property; the constructor compares it with "Mac OS X".
	 */
	public String getOperatingSystem() {
		return System.getProperty("os.name");
	}
}
